// Stand-in for the IAIK toolkit's subject key identifier extension
// (iaik.x509.extensions.SubjectKeyIdentifier), which can't be had here.
package iaik.x509.extensions;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;

public class SubjectKeyIdentifier extends V3Extension {
    public static final ObjectID oid = new ObjectID("2.5.29.14");

    private final byte[] keyIdentifier;

    public SubjectKeyIdentifier(byte[] keyIdentifier) {
        this.keyIdentifier = keyIdentifier.clone();
    }

    public byte[] get() {
        return keyIdentifier.clone();
    }

    @Override
    public ObjectID getObjectID() {
        return oid;
    }
}
