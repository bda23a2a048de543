/*
 * Stores X.509 certificates as child objects of one portal storage folder and finds them again
 * through numbered alias chains keyed by hashes of the subject DN, issuer/serial key, SKI and
 * SHA-1 thumbprint. createCertificate converts the certificate to the IAIK type, builds a property
 * map, has the folder's business policy create the child, and then registers one alias per index
 * through createAlias. The lookup methods hash the search value the same way, walk the chain with
 * lookupByAlias, and re-check each hit against the stored certificate, because different values
 * can share a hash. deleteCertificate reads the index values first, deletes the object, and then
 * compacts each chain with adjustAliases, since lookupByAlias stops at the first missing number.
 */
package com.talrero.sc.directory.cert.impl;

import com.entrust.toolkit.security.provider.Initializer;
import com.talrero.caf.common.ObjectUtil;
import com.talrero.caf.common.StringTools;
import com.talrero.portal.bizPolicy.biz.IBizPolicyManager;
import com.talrero.portal.bizPolicy.biz.meta.IBasicPolicy;
import com.talrero.portal.bizPolicy.biz.meta.IContainerPolicy;
import com.talrero.portal.mech.IMechanicsManager;
import com.talrero.portal.mech.alias.IAliasMechanics;
import com.talrero.portal.mech.storage.IContainerMechanics;
import com.talrero.portal.service.cache.caches.IAliasValue;
import com.talrero.portal.service.meta2.thing.IThingID;
import com.talrero.portal.service.meta2.thing.IThingIDList;
import com.talrero.portal.system.IURI;
import com.talrero.portal.system.PortalSystem;
import com.talrero.sc.codec.encode.BASE64Encoder;
import com.talrero.sc.directory.DirectoryException;
import com.talrero.sc.directory.cert.ICertificate;
import com.talrero.sc.directory.cert.ICertificateManager;
import com.talrero.sc.directory.cert.ICertificateMapper;
import com.talrero.sc.directory.impl.DirectorySession;
import com.talrero.sc.directory.impl.DirectorySystem;
import com.talrero.sc.logging.log4j2.logger.WmJournalLogger;

import iaik.utils.Util;
import iaik.x509.extensions.SubjectKeyIdentifier;

import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.xml.security.utils.RFC2253Parser;

/**
 * Certificate manager.
 */
public class CertificateManager
    implements ICertificateManager
{
    /**
     * Runs once when the class loads. Providers and the IAIK string encoding are set only when the
     * toolkit initializer reports mode 0; any other mode is left unchanged.
     */
    static
    {
        //	
        //	Set up Entrust/IAIK cert provider if needed.
        //
        if (Initializer.getInstance().getMode() == 0)
        {
            Initializer.getInstance().setProviders(4);
            Util.setEncoding("ISO8859_1");
        }
    }

    /**
     * The XTYPE of the certificate.
     */
    public static String CERTIFICATE_XTYPE = "wm_xt_x509_cert";
    /**
     * The system alias of the global certificate storage folder.
     */
    static String STORAGE_FOLDER_ALIAS = "certificates.storage.folder.default";
    /**
     * Subject dn alias prefix.
     */
    static String SUBJECT_DN_ALIAS_PREFIX = "cert.subjectDN.";
    /**
     * Issuer serial alias prefix.
     */
    static String ISSUER_SERIAL_ALIAS_PREFIX = "cert.issuerSerial.";
    /**
     * SKI alias prefix.
     */
    static String SKI_ALIAS_PREFIX = "cert.ski.";
    /**
     * Thumbprint alias prefix.
     */
    static String THUMPRINT_ALIAS_PREFIX = "cert.thumbprint.";

    /**
     * Taken from the directory system in the constructor; every public method logs through it
     * before wrapping a failure in DirectoryException.
     */
    private WmJournalLogger logger;

    DirectorySystem dirSystem;

    /**
     * Supplies the context for create, delete and update calls, and is handed to every Certificate
     * this class builds.
     */
    DirectorySession session;

    /**
     * Null until the first getCertificateMapper call, which builds it and caches it for the life
     * of this manager.
     */
    ICertificateMapper mapper;

    /**
     * Ctor.
     * 
     * @param session
     *            directory session.
     */
    public CertificateManager(DirectorySession session)
    {
        // Order matters: the directory system comes from the session and the logger from the
        // directory system, so the session must not be null.
        this.session = session;
        this.dirSystem = session.getDirectorySystem();
        this.logger = this.dirSystem.getJournalLogger();
    }

    /**
     * Create a certificate.
     */
    public ICertificate createCertificate(X509Certificate x509Certificate, String type)
        throws DirectoryException
    {
        try
        {
            //
            //	Convert certificate to IAIK cert.
            //
            if (type == null)
            {
                // A null type becomes "ssl", the same default that the one-argument
                // getCertificateByX509 searches with, so certificates created without a type are
                // still found that way.
                type = "ssl";
            }
            // The SKI and thumbprint helpers take the IAIK class, so a certificate from another
            // provider is re-parsed from its encoding first.
            iaik.x509.X509Certificate iaikCert = getIAIKCertificate(x509Certificate);
            //	
            //	Get the storage folder.
            //
            IThingID folderID = obtainTypeStorageFolder();

            //
            //	Set certificate properties.
            //
            Map<String, Object> properties = new HashMap<String, Object>();
            // This puts the certificate's own type (for example "X.509") under "certificateType";
            // the put below overwrites it with the caller's type, so the two steps must stay in
            // this order.
            getCertificateProperties(iaikCert, properties);
            // The key is the normalized issuer DN, an underscore and the decimal serial; for
            // issuer "CN=Root" and serial 42 it is "CN=Root_42". The same key later becomes the
            // issuer/serial alias.
            String certificateKey = getCertificateKey(iaikCert);

            //
            //	Other properties.
            //
            properties.put("certificateType", type);
            //	
            //	Generate arbitrary name.
            //
            properties.put("xtype", CERTIFICATE_XTYPE);
            // Math.random() lies in [0,1), so the suffix runs from 0 to Integer.MAX_VALUE - 1.
            // Storing the same certificate twice therefore usually produces two different names,
            // although the suffix does not guarantee it.
            properties.put("name", certificateKey + "_" + ((int) (Math.random() * Integer.MAX_VALUE)));

            //
            //	Create certificate object as a child of the storage folder.
            //
            IBizPolicyManager bpm = (IBizPolicyManager) PortalSystem.getComponentProvider(IBizPolicyManager.class);
            IContainerPolicy cp = (IContainerPolicy) bpm.getBizPolicy(folderID);
            // The child is created through the folder's policy with the session context. The
            // returned ID is what every alias below points to.
            IThingID certificateID = cp.createChild(session.getContext(), folderID, properties);

            //
            //	Create UNIQUE aliasses for the certificate.
            //
            String subjectDN = normalizeDN((String) properties.get("subjectDN"));
            // normalizeDN turns a missing subject into "", so certificates without a subject get
            // no subject alias. The issuer/serial and thumbprint aliases are created in every
            // case.
            if (StringTools.notEmpty(subjectDN))
            {
                createAlias(certificateID, SUBJECT_DN_ALIAS_PREFIX, subjectDN);
            }
            createAlias(certificateID, ISSUER_SERIAL_ALIAS_PREFIX, certificateKey);
            String ski = getCertificateSKI(iaikCert);
            // getCertificateSKI returns null when the certificate has no Subject Key Identifier
            // extension, and then no SKI alias is registered.
            if (ski != null)
            {
                createAlias(certificateID, SKI_ALIAS_PREFIX, ski);
            }
            String thumbprint = getCertificateThumbprint(iaikCert);
            createAlias(certificateID, THUMPRINT_ALIAS_PREFIX, thumbprint);
            return new Certificate(session, certificateID);
        }
        catch (Exception ex)
        {
            // Any failure is logged and wrapped. Work already done before the failure, such as the
            // created child or aliases registered earlier, is not undone here.
            logger.warn("001", ex);
            throw new DirectoryException(ex);
        }
    }

    /**
     * Retrieve certificates by issuer/serial.
     */
    public List<ICertificate> getCertificatesByIssuerSerial(String issuerDN, String serialNumber, String type)
        throws DirectoryException
    {
        try
        {
            // The issuer is normalized and combined exactly as createCertificate did. The serial
            // must be in decimal form: the stored key uses BigInteger's decimal text, so "255"
            // reaches the chain and "ff" hashes elsewhere and finds nothing.
            issuerDN = normalizeDN(issuerDN);
            String alias = getCertificateKey(issuerDN, serialNumber);
            // The chain holds every certificate whose lowercased key has the same hashCode, so
            // each candidate is checked below.
            List<IThingID> list = lookupByAlias(ISSUER_SERIAL_ALIAS_PREFIX, alias);
            List<ICertificate> result = new ArrayList<ICertificate>(list.size());
            for (IThingID thingID : list)
            {
                Certificate cert = new Certificate(session, thingID);
                // A null type accepts every certificate; otherwise the stored type must match
                // exactly.
                if (type != null && !type.equals(cert.getType()))
                {
                    continue;
                }
                String testIssuerDN = normalizeDN(cert.getIssuerDN());
                // Case is ignored because alias keys are hashed from lowercased values; the
                // serial, however, must match as an exact string.
                if (testIssuerDN.equalsIgnoreCase(issuerDN))
                {
                    if (cert.getSerialNumber().equals(serialNumber))
                    {
                        result.add(new Certificate(session, thingID));
                    }
                }
            }
            return result;
        }
        catch (Exception ex)
        {
            logger.warn("001", ex);
            throw new DirectoryException(ex);
        }
    }

    /**
     * Retrieve certificates by subject dn.
     */
    public List<ICertificate> getCertificatesBySubjectDN(String subjectDN, String type)
        throws DirectoryException
    {
        try
        {
            // The same normalization as at creation, so that a DN written with different spacing
            // can still hit the stored chain.
            subjectDN = normalizeDN(subjectDN);
            List<IThingID> list = lookupByAlias(SUBJECT_DN_ALIAS_PREFIX, subjectDN);
            List<ICertificate> result = new ArrayList<ICertificate>(list.size());
            for (IThingID thingID : list)
            {
                Certificate cert = new Certificate(session, thingID);
                if (type != null && !type.equals(cert.getType()))
                {
                    continue;
                }
                String testSubjectDN = normalizeDN(cert.getSubjectDN());
                // This confirms a real match after the hash-based lookup, comparing both DNs in
                // normalized form and ignoring case.
                if (testSubjectDN.equalsIgnoreCase(subjectDN))
                {
                    result.add(cert);
                }
            }
            return result;
        }
        catch (Exception ex)
        {
            logger.warn("001", ex);
            throw new DirectoryException(ex);
        }
    }

    /**
     * Lists all certificates.
     */
    public List<ICertificate> listCertificates()
        throws DirectoryException
    {
        try
        {
            // Lists the children of the global storage folder directly rather than going through
            // aliases, so objects stored without aliases are included too.
            IThingID folderID = obtainTypeStorageFolder();
            IMechanicsManager mm = (IMechanicsManager) PortalSystem.getComponentProvider(IMechanicsManager.class);
            IContainerMechanics cm = (IContainerMechanics) mm.getMechanics(folderID);
            IThingIDList list = cm.listChildren(folderID, session.getContext().getUserID(), 0, -1);
            List<ICertificate> result = new ArrayList<ICertificate>(list.size());
            for (int i = 0; i < list.size(); i++)
            {
                IThingID thingID = list.getThingID(i);
                // Only children whose state equals 1 are returned, the same test that
                // getCertificateByID applies.
                if (thingID != null && thingID.getThing().getState() == 1)
                {
                    result.add(new Certificate(session, thingID));
                }
            }
            return result;
        }
        catch (Exception ex)
        {
            logger.warn("001", ex);
            throw new DirectoryException(ex);
        }
    }

    /**
     * Delete a certificoate.
     */
    public void deleteCertificate(String certificateID)
        throws DirectoryException
    {
        try
        {
            // The ID is resolved as a portal URI. An unknown ID makes the method return without
            // logging anything.
            IThingID thingID = (IThingID) PortalSystem.getPortalSystem().acquireURI(certificateID);
            if (thingID != null)
            {
                // Returns null when the object's state is not 1, which leads to the warning branch
                // below.
                ICertificate certificate = getCertificateByID(certificateID);
                if (certificate != null)
                {
                    // The index values are read before the delete because they are needed
                    // afterwards to rebuild the alias keys of each chain.
                    String subjectDN = normalizeDN(certificate.getSubjectDN());
                    String issuerDN = normalizeDN(certificate.getIssuerDN());
                    String serialNumber = certificate.getSerialNumber();
                    // The SKI and thumbprint helpers need the IAIK class. If the stored
                    // certificate is of another class, the cast fails and the failure is wrapped
                    // as a DirectoryException.
                    iaik.x509.X509Certificate icert = (iaik.x509.X509Certificate) certificate.getX509Certificate();
                    String ski = getCertificateSKI(icert);
                    String thumbprint = getCertificateThumbprint(icert);
                    // The policy used is that of the object's actual parent, not the folder
                    // resolved from the global storage alias.
                    IThingID folderID = thingID.getThing().getParentID();

                    //
                    //	Delete the certificate.
                    //
                    IBizPolicyManager bpm = (IBizPolicyManager) PortalSystem.getComponentProvider(IBizPolicyManager.class);
                    IContainerPolicy cp = (IContainerPolicy) bpm.getBizPolicy(folderID);
                    cp.delete(session.getContext(), thingID);

                    //
                    //	Adjust aliases.
                    //		
                    adjustAliases(SUBJECT_DN_ALIAS_PREFIX, subjectDN);
                    adjustAliases(ISSUER_SERIAL_ALIAS_PREFIX, getCertificateKey(issuerDN, serialNumber));
                    adjustAliases(SKI_ALIAS_PREFIX, ski);
                    adjustAliases(THUMPRINT_ALIAS_PREFIX, thumbprint);
                }
                else
                {
                    logger.warn("Attempted to delete certificate that doesn't exist, ID=" + certificateID);
                }
            }
        }
        catch (Exception ex)
        {
            logger.warn("001", ex);
            throw new DirectoryException(ex);
        }
    }

    /**
     * Retrieve the certificate by ID.
     */
    public ICertificate getCertificateByID(String certificateID)
        throws DirectoryException
    {
        try
        {
            IThingID thingID = (IThingID) PortalSystem.getPortalSystem().acquireURI(certificateID);
            // Objects whose state is not 1 are reported as absent (null), just like unknown IDs.
            if (thingID != null && thingID.getThing().getState() == 1)
            {
                return new Certificate(session, thingID);
            }
            return null;
        }
        catch (Exception ex)
        {
            logger.warn("001", ex);
            throw new DirectoryException(ex);
        }
    }

    /**
     * Retrieve certificate by X509 certificate.
     * 
     * @param x509Certificate
     *            the certificate.
     * @return directory certificate.
     */
    public ICertificate getCertificateByX509(X509Certificate x509Certificate)
        throws DirectoryException
    {
        // Only certificates stored with type "ssl" are found here. Use the two-argument form with
        // a null type to ignore the type.
        return getCertificateByX509(x509Certificate, "ssl");
    }

    /**
     * Retrieve certificate by X509 certificate.
     * 
     * @param x509Certificate
     *            the certificate.
     * @param type
     *            certificate type (optional)
     * @return directory certificate.
     */
    public ICertificate getCertificateByX509(X509Certificate x509Certificate, String type)
        throws DirectoryException
    {
        try
        {
            iaik.x509.X509Certificate iaikCert = getIAIKCertificate(x509Certificate);
            String alias = getCertificateKey(iaikCert);
            // Candidates come from the issuer/serial chain; the checks below filter out hash
            // collisions.
            List<IThingID> list = lookupByAlias(ISSUER_SERIAL_ALIAS_PREFIX, alias);
            for (IThingID thingID : list)
            {
                // Unlike the list-returning lookups, this lookup skips objects whose state is not
                // 1.
                if (thingID.getThing().getState() == 1)
                {
                    ICertificate certificate = new Certificate(session, thingID);
                    if (type == null || type.equals(certificate.getType()))
                    {
                        // The stored certificate must equal the given one, which excludes
                        // different certificates that merely share issuer and serial. The first
                        // match is returned.
                        if (certificate.getX509Certificate().equals(iaikCert))
                        {
                            return certificate;
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
            logger.warn("001", ex);
            throw new DirectoryException(ex);
        }
        // Null when no candidate passes all three checks.
        return null;

    }

    /**
     * Retrieve certificates by SKI.
     */
    public List<ICertificate> getCertificatesBySKI(byte[] ski, String type)
        throws DirectoryException
    {
        try
        {
            // The caller supplies raw key identifier bytes, which are encoded the same way
            // getCertificateSKI encodes a stored extension, so the two strings are comparable.
            String skiValue = new String(new BASE64Encoder().encodeFromBytes(ski));
            List<IThingID> list = lookupByAlias(SKI_ALIAS_PREFIX, skiValue);
            List<ICertificate> result = new ArrayList<ICertificate>(list.size());
            for (IThingID thingID : list)
            {
                Certificate cert = new Certificate(session, thingID);
                if (type != null && !type.equals(cert.getType()))
                {
                    continue;
                }
                String checkSki = getCertificateSKI((iaik.x509.X509Certificate) cert.getX509Certificate());
                // The exact base64 string is compared here (case-sensitive), unlike the alias
                // hash, which lowercases.
                if (checkSki.equals(skiValue))
                {
                    result.add(cert);
                }
            }
            return result;
        }
        catch (Exception ex)
        {
            logger.warn("001", ex);
            throw new DirectoryException(ex);
        }
    }

    /**
     * Retrieve certificates by thumbprint.
     */
    public List<ICertificate> getCertificatesByThumbprint(byte[] thumbprint, String type)
        throws DirectoryException
    {
        try
        {
            // The caller must pass a SHA-1 digest of the DER encoding (20 bytes), because that is
            // what getCertificateThumbprint computes for stored certificates.
            String thumbprintValue = new String(new BASE64Encoder().encodeFromBytes(thumbprint));
            List<IThingID> list = lookupByAlias(THUMPRINT_ALIAS_PREFIX, thumbprintValue);
            List<ICertificate> result = new ArrayList<ICertificate>(list.size());
            for (IThingID thingID : list)
            {
                Certificate cert = new Certificate(session, thingID);
                if (type != null && !type.equals(cert.getType()))
                {
                    continue;
                }
                String checkThumbprint = getCertificateThumbprint((iaik.x509.X509Certificate) cert.getX509Certificate());
                // Exact comparison of the recomputed thumbprint; it removes other certificates
                // that share the chain's hash.
                if (checkThumbprint.equals(thumbprintValue))
                {
                    result.add(cert);
                }
            }
            return result;
        }
        catch (Exception ex)
        {
            logger.warn("001", ex);
            throw new DirectoryException(ex);
        }
    }

    /**
     * Retrieve the certificate mapper component for this system.
     * 
     * @return certificate mapper component.
     */
    public ICertificateMapper getCertificateMapper()
        throws DirectoryException
    {
        // Declared outside the try block so that the error message can name the class that failed
        // to load.
        String className = null;
        try
        {
            //
            //	Retrieve.
            //
            if (mapper == null)
            {
                // The system property can name another mapper class; CertificateMapper is the
                // default.
                className = System.getProperty("com.talrero.sc.directory.cert.mapper", CertificateMapper.class.getName());
                // Needs a public no-argument constructor. A class that does not implement
                // ICertificateMapper fails the cast and ends up in the catch block.
                mapper = (ICertificateMapper) Class.forName(className).newInstance();

                //
                //	If we detect that this is in fact one of OURS, give the mapper access to the underlying session.
                //
                if (mapper instanceof CertificateMapper)
                {
                    ((CertificateMapper) mapper).init(session);
                }
            }
            // Cached: once a mapper is built, later calls return it, even if the system property
            // has changed since.
            return mapper;
        }
        catch (Exception ex)
        {
            this.dirSystem.getJournalLogger().warn("001", ex);
            // The cause is logged above but not attached; the thrown exception carries only the
            // class name.
            throw new DirectoryException("Unable to instantiate certificate mapper: " + className);
        }
    }

    /**
     * Update given certificate.
     * 
     * @param certificateID
     *            certificate ID.
     * @param x509Certificate
     *            new certificate.
     * @param type
     *            new certificate type.
     */
    public void updateCertificate(String certificateID, X509Certificate x509Certificate, String type)
        throws DirectoryException
    {
        try
        {
            IThingID thingID = (IThingID) PortalSystem.getPortalSystem().acquireURI(certificateID);
            // An unknown ID is ignored without error.
            if (thingID == null)
            {
                return;
            }
            iaik.x509.X509Certificate iaikCert = getIAIKCertificate(x509Certificate);
            Map<String, Object> properties = new HashMap<String, Object>();
            getCertificateProperties(iaikCert, properties);
            // Unlike createCertificate, a null type is not replaced with "ssl" and is stored as
            // given.
            properties.put("certificateType", type);
            String subjectDN = (String) properties.get("subjectDN");
            String issuerDN = (String) properties.get("issuerDN");
            if (ObjectUtil.equal(iaikCert.getIssuerDN().getName(), issuerDN)
                    && ObjectUtil.equal(iaikCert.getSubjectDN().getName(), subjectDN))
            {
                IBizPolicyManager bpm = (IBizPolicyManager) PortalSystem.getComponentProvider(IBizPolicyManager.class);
                IBasicPolicy cp = (IBasicPolicy) bpm.getBizPolicy(thingID);
                // Only the stored properties change. The aliases registered at creation are not
                // touched, so alias lookups still use the hashes of the values recorded then.
                cp.updateProperties(session.getContext(), thingID, properties);
            }
        }
        catch (Exception ex)
        {
            logger.warn("001", ex);
            throw new DirectoryException(ex);
        }
    }

    /**
     * Retrieve ID of the certificate storage folder.
     * 
     * @throws Exception
     *             if the storage folder can't be found.
     */
    private static IThingID obtainTypeStorageFolder()
        throws Exception
    {
        // The folder is found through the system alias; without it, creating and listing
        // certificates both fail.
        IThingID folderID = (IThingID) PortalSystem.getPortalSystem().acquireURI(STORAGE_FOLDER_ALIAS);
        if (folderID == null)
        {
            throw new DirectoryException("Invalid certificate storage folder");
        }
        return folderID;
    }

    /**
     * Create alias for a certificate, with the specified prefix.
     * 
     * @param thingID
     *            certificate object.
     * @param prefix
     *            prefix to use.
     * @param alias
     *            alias name.
     */
    private static void createAlias(IThingID thingID, String prefix, String alias)
        throws Exception
    {
        IMechanicsManager mm = (IMechanicsManager) PortalSystem.getComponentProvider(IMechanicsManager.class);
        IAliasMechanics am = (IAliasMechanics) mm.getMechanics("alias");
        // The key is the prefix plus the decimal hashCode of the lowercased value, so values
        // differing only in case, or colliding in hash, share one chain such as "cert.ski.-12345".
        alias = prefix + String.valueOf(alias.toLowerCase().hashCode());
        // Probes "_1", "_2", ... and takes the first free number, which keeps each chain
        // contiguous from 1 as long as nothing is removed from the middle.
        int i = 1;
        while (true)
        {
            String aliasKey = alias + "_" + i++;
            IAliasValue av = am.lookupAlias(aliasKey);
            if (av == null)
            {
                am.createAlias(aliasKey, thingID, true);
                return;
            }
        }
    }

    /**
     * Lookup aliasses for the given prefix and alias.
     * 
     * @param prefix
     *            alias prefix.
     * @param alias
     *            alias value.
     * @return list of (potential) matches.
     */
    private static List<IThingID> lookupByAlias(String prefix, String alias)
        throws Exception
    {
        IMechanicsManager mm = (IMechanicsManager) PortalSystem.getComponentProvider(IMechanicsManager.class);
        IAliasMechanics am = (IAliasMechanics) mm.getMechanics("alias");
        // This must build the key exactly as createAlias does, or no stored entry is ever found.
        alias = prefix + String.valueOf(alias.toLowerCase().hashCode());
        List<IThingID> result = new ArrayList<IThingID>(4);
        int i = 1;
        // Stops at the first missing number. With entries _1, _2 and _4 only the first two are
        // read, which is why deleteCertificate compacts the chains.
        while (true)
        {
            String aliasKey = alias + "_" + i++;
            IAliasValue av = am.lookupAlias(aliasKey);
            if (av == null)
            {
                return result;
            }
            IURI uri = av.getUri();
            // Several entries may point to the same object (for example, two values that collide
            // in one chain), so each URI is added only once.
            if (!result.contains(uri))
            {
                result.add((IThingID) uri);
            }
        }
    }

    /**
     * "Fix" the aliasses for a particular hash (thumbprint, subject, etc.)
     * 
     * @param prefix
     *            alias prefix.
     * @param alias
     *            alias value.
     */
    private static void adjustAliases(String prefix, String alias)
        throws Exception
    {
        // A null value means the certificate was never indexed under this prefix (no SKI), so
        // there is nothing to compact.
        if (alias == null)
        {
            return;
        }
        IMechanicsManager mm = (IMechanicsManager) PortalSystem.getComponentProvider(IMechanicsManager.class);
        IAliasMechanics am = (IAliasMechanics) mm.getMechanics("alias");
        alias = prefix + String.valueOf(alias.toLowerCase().hashCode());
        int seq = 1;
        // seq is the next free slot, and i - seq counts missing slots seen so far; the loop ends
        // at the second one. Trace for _1, _3, _4: _1 stays, _2 is missing, _3 moves to _2, _4
        // moves to _3, then _4 and _5 are missing and the scan stops. A chain with two separate
        // gaps is therefore only partly compacted.
        for (int i = 1; (i - seq) < 2; i++)
        {
            String aliasKey = alias + "_" + i;
            IAliasValue av = am.lookupAlias(aliasKey);
            if (av != null)
            {
                if (i != seq)
                {
                    String newAlias = alias + "_" + seq;
                    // The entry is re-created under the lower number before the old key is
                    // removed, so it is always reachable under at least one key.
                    am.createAlias(newAlias, av.getUri(), true);
                    am.removeAlias(aliasKey);
                }
                seq++;
            }
        }
    }

    //
    //	Certificate utils.
    //

    /**
     * Retrieve an IAIK certiificate implementation.
     * 
     * @param cert
     *            certificate.
     */
    private static iaik.x509.X509Certificate getIAIKCertificate(X509Certificate cert)
        throws CertificateException
    {
        if (cert instanceof iaik.x509.X509Certificate)
        {
            // An IAIK instance is returned as is; any other implementation is rebuilt from its DER
            // encoding below.
            return (iaik.x509.X509Certificate) cert;
        }
        return new iaik.x509.X509Certificate(cert.getEncoded());
    }

    /**
     * Retrieve certificate key.
     * 
     * @param cert
     *            certificate.
     */
    private static String getCertificateKey(X509Certificate cert)
    {
        // String.valueOf on the BigInteger serial gives decimal text; getCertificateProperties
        // stores the same text under "serialNumber".
        return getCertificateKey(normalizeDN(cert.getIssuerDN().getName()), String.valueOf(cert.getSerialNumber()));
    }

    /**
     * Retrieve certificate key.
     * 
     * @param issuerDN
     *            issuer dn.
     * @param serialNumber
     *            serial number.
     */
    private static String getCertificateKey(String issuerDN, String serialNumber)
    {
        // Plain concatenation. An underscore inside a DN can make two different pairs produce the
        // same key, which the lookups' field checks then tell apart.
        return issuerDN + "_" + serialNumber;
    }

    /**
     * Retrieve all certificate properties.
     * 
     * @param cert
     *            certificate.
     * @param properties
     *            destination map.
     * @throws Exception
     *             on failure.
     */
    private static void getCertificateProperties(X509Certificate cert, Map<String, Object> properties)
        throws Exception
    {
        String certType = cert.getType();
        String serialNumber = cert.getSerialNumber().toString();
        String issuerDN = cert.getIssuerDN().getName();
        String subjectDN = cert.getSubjectDN().getName();
        // A missing validity date is stored as 0.
        long notBefore = cert.getNotBefore() != null ? cert.getNotBefore().getTime() : 0;
        long notAfter = cert.getNotAfter() != null ? cert.getNotAfter().getTime() : 0;
        // The full DER encoding is kept as base64 under "encoded".
        String encoded = new String(new BASE64Encoder().encodeFromBytes(cert.getEncoded()));
        properties.put("certificateType", certType);
        properties.put("serialNumber", serialNumber);
        // The DNs are stored as the certificate reports them, not normalized; the lookups
        // normalize both sides before comparing.
        properties.put("issuerDN", issuerDN);
        properties.put("subjectDN", subjectDN);
        properties.put("notBefore", notBefore);
        properties.put("notAfter", notAfter);
        properties.put("encoded", encoded);
    }

    /**
     * Retrieve certificate SKI.
     * 
     * @param icert
     *            certificate.
     * @return base64 encoded SKI, or null if the certificate has none.
     * @throws Exception
     *             on failure.
     */
    private static String getCertificateSKI(iaik.x509.X509Certificate icert)
        throws Exception
    {
        SubjectKeyIdentifier ski = (SubjectKeyIdentifier) icert.getExtension(SubjectKeyIdentifier.oid);
        // Base64 of the identifier bytes; this string is both the SKI alias value and what
        // getCertificatesBySKI compares against.
        return ski != null ? new String(new BASE64Encoder().encodeFromBytes(ski.get())) : null;
    }

    /**
     * Retrieve certificate thumbprint.
     * 
     * @param icert
     *            certificate.
     * @throws Exception
     *             on failure.
     */
    private static String getCertificateThumbprint(iaik.x509.X509Certificate icert)
        throws Exception
    {
        // SHA-1 over the DER encoding gives a 20-byte digest, base64-encoded so that it can serve
        // as an alias value and be compared as a string.
        MessageDigest sha = MessageDigest.getInstance("SHA-1");
        sha.update(icert.getEncoded());
        return new String(new BASE64Encoder().encodeFromBytes(sha.digest()));
    }

    /**
     * Normalize a dn.
     * 
     * @param dn
     *            dn in question.
     * @return normalized dn.
     */
    private static String normalizeDN(String dn)
    {
        // Null or empty input yields "", so callers can hash and compare the result without null
        // checks.
        if (StringTools.isEmpty(dn))
        {
            return "";
        }
        // RFC 2253 normalization from Apache XML Security makes DNs written in different but
        // equivalent forms produce the same string.
        return RFC2253Parser.normalize(dn);
    }
}
