// Stand-in for the IAIK toolkit's X.509 v3 extensions (iaik.x509.V3Extension), which can't be had
// here.
package iaik.x509;

import iaik.asn1.ObjectID;

public abstract class V3Extension {
    public abstract ObjectID getObjectID();
}
