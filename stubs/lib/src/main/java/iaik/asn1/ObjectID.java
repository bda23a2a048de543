// Stand-in for the IAIK toolkit's ASN.1 object identifiers (iaik.asn1.ObjectID), which can't be
// had here.
package iaik.asn1;

public class ObjectID {
    public static final ObjectID commonName = new ObjectID("2.5.4.3");

    private final String id;

    public ObjectID(String id) {
        this.id = id;
    }

    public String getID() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ObjectID && ((ObjectID) o).id.equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id;
    }
}
