// Stand-in for the IAIK toolkit's X.500 names (iaik.asn1.structures.Name), which can't be had
// here: over javax.security.auth.x500.X500Principal.
package iaik.asn1.structures;

import iaik.asn1.ObjectID;
import java.security.Principal;
import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

public class Name implements Principal {
    private final X500Principal principal;

    public Name(X500Principal principal) {
        this.principal = principal;
    }

    /** The name in the form java.security.cert.X509Certificate.getIssuerDN().getName() gives. */
    @Override
    public String getName() {
        return principal.toString();
    }

    /** The value of the first relative name of that type (e.g. the common name), or null. */
    public String getRDN(ObjectID oid) {
        try {
            String rfc = principal.getName(X500Principal.RFC2253, java.util.Collections.singletonMap(oid.getID(), "X"));
            for (Rdn rdn : new LdapName(rfc).getRdns()) {
                if (rdn.getType().equalsIgnoreCase("X") || rdn.getType().equals(oid.getID())
                        || (oid.equals(ObjectID.commonName) && rdn.getType().equalsIgnoreCase("CN"))) {
                    return rdn.getValue().toString();
                }
            }
            return null;
        } catch (InvalidNameException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Name && ((Name) o).principal.equals(principal);
    }

    @Override
    public int hashCode() {
        return principal.hashCode();
    }

    @Override
    public String toString() {
        return getName();
    }
}
