/*
 * Stores certificates read from test resources in the certificate manager, checks each lookup key,
 * then maps certificates to principals through the mapper. The two tests work on different files,
 * alice.cer and bob.cer, and each deletes or unmaps what it made wherever later assertions depend
 * on it. The last step points the mapper property at a class that does not exist and clears it in
 * finally, so later tests get the default mapper again.
 */
package com.talrero.sc.directory;

import static org.junit.Assert.*;

import com.talrero.portal.service.meta2.thing.IThingID;
import com.talrero.portal.system.PortalSystem;
import com.talrero.sc.directory.cert.CertificateMapping;
import com.talrero.sc.directory.cert.ICertificate;
import com.talrero.sc.directory.cert.ICertificateManager;
import com.talrero.sc.directory.cert.ICertificateMapper;
import com.talrero.sc.directory.cert.impl.Certificate;
import com.talrero.sc.directory.impl.DirectorySession;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import org.junit.Test;

/** The certificate manager and mapper on certificates made with keytool (INPROC). */
public class CertificateManagerTest extends DirectoryTestBase {

    /**
     * Reads one X.509 certificate from the test classpath root; try-with-resources closes the
     * stream.
     */
    private static X509Certificate load(String name) throws Exception {
        try (InputStream in = CertificateManagerTest.class.getResourceAsStream("/" + name)) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

    @Test
    public void storesAndFindsCertificatesByEachKey() throws Exception {
        ICertificateManager cm = admin.getCertificateManager();
        X509Certificate a = load("alice.cer");
        // A null type yields the type ssl.
        ICertificate ca = cm.createCertificate(a, null);
        assertEquals("ssl", ca.getType());
        assertEquals("alice", ca.getSubjectCommonName());
        assertEquals("alice", ca.getIssuerCommonName());
        assertEquals(a.getSerialNumber().toString(), ca.getSerialNumber());
        assertEquals(a.getNotAfter(), ca.getNotAfter());
        // The X.509 version comes back as a string.
        assertEquals("3", ca.getVersion());
        assertEquals(a.getSigAlgName(), ca.getSigAlgName());
        assertEquals(ca, cm.getCertificateByID(ca.getID()));
        // equal certificates are one key in a set
        assertEquals(1, new HashSet<>(Arrays.asList(ca, cm.getCertificateByID(ca.getID()))).size());
        assertEquals(ca, cm.getCertificateByX509(a));
        // Lookup with type smime finds nothing because the only stored entry is ssl.
        assertNull(cm.getCertificateByX509(a, "smime"));
        String subject = a.getSubjectX500Principal().getName();
        assertEquals(Arrays.asList(ca), cm.getCertificatesByIssuerSerial(a.getIssuerX500Principal().getName(),
                ca.getSerialNumber(), null));
        assertEquals(Arrays.asList(ca), cm.getCertificatesBySubjectDN(subject, "ssl"));
        byte[] ext = a.getExtensionValue("2.5.29.14");
        // The extension value is a DER OCTET STRING wrapping the key identifier's own OCTET
        // STRING; skipping the two 2-byte headers leaves the raw identifier, which holds when both
        // lengths fit in one byte.
        assertEquals(Arrays.asList(ca), cm.getCertificatesBySKI(Arrays.copyOfRange(ext, 4, ext.length), null));
        byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(a.getEncoded());
        // The thumbprint key is the SHA-1 digest of the DER encoding.
        assertEquals(Arrays.asList(ca), cm.getCertificatesByThumbprint(sha1, null));

        // a second copy of the same certificate is still found once the first is deleted
        ICertificate copy = cm.createCertificate(a, "smime");
        // A second entry made from the same X.509 with another type is allowed, so subject and
        // thumbprint lookups return lists, and deleting the first leaves the copy findable.
        assertEquals(2, cm.getCertificatesBySubjectDN(subject, null).size());
        cm.deleteCertificate(ca.getID());
        assertNull(cm.getCertificateByID(ca.getID()));
        assertEquals(Arrays.asList(copy), cm.getCertificatesBySubjectDN(subject, null));
        assertEquals(Arrays.asList(copy), cm.getCertificatesByThumbprint(sha1, null));
        // updateCertificate changes the type while the ID stays the same.
        cm.updateCertificate(copy.getID(), a, "email");
        assertEquals("email", cm.getCertificateByID(copy.getID()).getType());
        assertTrue(cm.listCertificates().contains(cm.getCertificateByID(copy.getID())));
        // Deleted so the store is as it was for other tests.
        cm.deleteCertificate(copy.getID());
    }

    @Test
    public void mapsCertificatesToPrincipals() throws Exception {
        ICertificateManager cm = admin.getCertificateManager();
        ICertificate cb = cm.createCertificate(load("bob.cer"), null);
        String bob = id("bob", 0), carol = id("carol", 0);
        ICertificateMapper mapper = cm.getCertificateMapper();
        mapper.addMapping(new CertificateMapping(cb.getID(), bob));
        assertEquals("bob", mapper.getMappingByCertificateID(cb.getID(), null).getName());
        assertEquals(Arrays.asList(cb), mapper.getMappingsByPrincipalID(bob, null));
        // getUser reports the mapped user's name, Bob Baker here, and an empty string once the
        // mapping is removed.
        assertEquals("Bob Baker", cb.getUser());
        // a certificate made from a context alone, without a session, finds its user too
        IThingID thing = (IThingID) PortalSystem.getPortalSystem().acquireURI(cb.getID());
        // Built from the admin session's context and the thing acquired by URI from the
        // certificate ID, with no session passed in.
        assertEquals("Bob Baker", new Certificate(((DirectorySession) admin).getContext(), thing).getUser());
        // one principal per certificate: a new mapping replaces the old one
        mapper.addMapping(new CertificateMapping(cb.getID(), carol));
        // bob no longer appears once carol's mapping replaces his.
        assertEquals(Collections.emptyList(), mapper.getMappingsByPrincipalID(bob, null));
        // Removal names the exact pair, the certificate and carol.
        mapper.removeMapping(new CertificateMapping(cb.getID(), carol));
        assertNull(mapper.getMappingByCertificateID(cb.getID(), null));
        assertEquals("", cb.getUser());

        // An unknown class name in this property makes getCertificateMapper throw
        // DirectoryException; finally clears it even when the assertion fails.
        System.setProperty(ICertificateManager.CERTIFICATE_MAPPER_IMPL, "no.such.Mapper");
        try {
            admin.getCertificateManager().getCertificateMapper();
            fail();
        } catch (DirectoryException expected) {
        } finally {
            System.clearProperty(ICertificateManager.CERTIFICATE_MAPPER_IMPL);
        }
    }
}
