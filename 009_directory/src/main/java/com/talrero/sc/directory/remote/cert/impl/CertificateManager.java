/*
 * Stores and finds certificates by sending commands over the remote directory session. Each lookup
 * asks for candidates under an alias prefix (issuer and serial, subject DN, subject key identifier
 * or SHA-1 thumbprint) and wraps each returned map as a Certificate. It then re-checks every
 * candidate locally against the type and the requested value. Create and update build a property
 * map from an iaik copy of the certificate, and the certificate mapper is created lazily and bound
 * to the same session.
 */
package com.talrero.sc.directory.remote.cert.impl;

import com.entrust.toolkit.security.provider.Initializer;
import com.talrero.sc.codec.encode.BASE64Encoder;
import com.talrero.sc.directory.DirectoryException;
import com.talrero.sc.directory.cert.ICertificate;
import com.talrero.sc.directory.cert.ICertificateManager;
import com.talrero.sc.directory.cert.ICertificateMapper;
import com.talrero.sc.directory.remote.impl.AbstractDirectorySession;

import iaik.utils.Util;
import iaik.x509.extensions.SubjectKeyIdentifier;

import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.xml.security.utils.RFC2253Parser;

/**
 * The CertificateManager implements the ICertificateManager on top of a remote
 * directory session. The session is used for invoking the remote commands.
 */
public class CertificateManager implements ICertificateManager 
{
	public static String CERTIFICATE_XTYPE = "wm_xt_x509_cert";
	
	static String STORAGE_FOLDER_ALIAS = "certificates.storage.folder.default";
	/**
	 * Prefix arguments for lookupcertificatesbyalias; each lookup method pairs one with the alias
	 * value it builds, e.g. ISSUER_SERIAL_ALIAS_PREFIX with "normalizedIssuerDN_serial".
	 */
	static String SUBJECT_DN_ALIAS_PREFIX = "cert.subjectDN.";
	static String ISSUER_SERIAL_ALIAS_PREFIX = "cert.issuerSerial.";
	static String SKI_ALIAS_PREFIX = "cert.ski.";
	static String THUMPRINT_ALIAS_PREFIX = "cert.thumbprint.";
	
	static {
		// Runs once at class load, before any certificate is handled here. The toolkit providers
		// and iaik string encoding are set only when the initializer reports mode 0; any other
		// mode is left untouched.
		if(Initializer.getInstance().getMode() == 0) {
			Initializer.getInstance().setProviders(4);
			Util.setEncoding("ISO8859_1");
		}
	}
	
	AbstractDirectorySession session;
	/**
	 * Created by the first getCertificateMapper call and reused afterwards.
	 */
	ICertificateMapper mapper;
	
	public CertificateManager(AbstractDirectorySession directorySession) 
	{
		session = directorySession;
	}

	/**
	 * Sends prefix, alias and type to lookupcertificatesbyalias and wraps each returned map; a
	 * null reply yields an empty list, so callers never get null.
	 */
	protected List<ICertificate> lookupCertificatesByAlias(String prefix, String alias, String type) 
	{
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("prefix", prefix);
		args.put("alias", alias);
		args.put("type", type);
		
		List<Map<String, Object>> listOfMap = session.invokeCommand("lookupcertificatesbyalias", args, List.class);
		List<ICertificate> certList = new ArrayList<ICertificate>();
		if (listOfMap != null) {
			for (Map<String, Object> map : listOfMap) {
				ICertificate cert = new Certificate(session, map);
				certList.add(cert);
			}
		}
		return certList;
	}

	/**
	 * Returns null when the remote side returns no map for the id.
	 */
	protected ICertificate lookupCertificateByURI(String uri) 
	{
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("certificateID", uri);
		
		Map<String, Object> map = session.invokeCommand("lookupcertificatebyid", args, Map.class);
		if (map == null) {
			return null;
		}
		return new Certificate(session, map);
	}
		
	/**
	 * Uses "ssl", the same default createCertificate applies to a null type.
	 */
	public ICertificate getCertificateByX509(X509Certificate x509Certificate) throws DirectoryException 
	{
		return getCertificateByX509(x509Certificate, "ssl");
	}

	public ICertificate getCertificateByX509(X509Certificate x509Certificate, String type) throws DirectoryException 
	{
		try{
			iaik.x509.X509Certificate iaikCert = getIAIKCertificate(x509Certificate);
			String alias = getCertificateKey(iaikCert);
			List<ICertificate> certificates = lookupCertificatesByAlias(ISSUER_SERIAL_ALIAS_PREFIX, alias, type);
			if (certificates != null) {
				for (ICertificate certificate : certificates) {
					// Several stored entries can share the issuer-serial alias. The first whose
					// type matches (any type when type is null) and whose parsed certificate
					// equals the given one is returned; otherwise the result is null.
					if (((type == null) 
							|| type.equals(certificate.getType())) && iaikCert.equals(certificate.getX509Certificate())
							)
						return certificate;
				}
			}
			return null;
		}catch(Exception e){
			throw new DirectoryException(e);
		}
	}


	public ICertificate getCertificateByID(String certificateID) throws DirectoryException 
	{
		try{
			return lookupCertificateByURI(certificateID);
		}catch(Exception e){
			throw new DirectoryException(e);
		}
	}
	
	public List<ICertificate> getCertificatesByIssuerSerial(String issuerDN, String serialNumber, String type) throws DirectoryException 
	{
		List<ICertificate> result = new ArrayList<ICertificate>();
		try{
			issuerDN = normalizeDN(issuerDN);
			// The serial must be in the decimal form getCertificateKey uses, since the alias joins
			// it as given and the later check compares it exactly. Issuer DNs are compared after
			// RFC 2253 normalization, ignoring case.
			String alias = getCertificateKey(issuerDN, serialNumber);			
			List<ICertificate> certificates = lookupCertificatesByAlias(ISSUER_SERIAL_ALIAS_PREFIX, alias, type);
			if (certificates != null) {
				for (ICertificate certificate : certificates) {
					if ((type != null) && (!type.equals(certificate.getType())))
						continue;

					String testIssuerDN = normalizeDN(certificate.getIssuerDN());
					if (!testIssuerDN.equalsIgnoreCase(issuerDN))
						continue;

					if (!certificate.getSerialNumber().equals(serialNumber))
						continue;
					
					result.add(certificate);
				}
			}
		}catch(Exception e){
			throw new DirectoryException(e);
		}
		return result;
	}

	public List<ICertificate> getCertificatesBySubjectDN(String subjectDN, String type) throws DirectoryException 
	{
		List<ICertificate> result = new ArrayList<ICertificate>();
		try{
			// Each stored subject DN is normalized too, so different spellings of one name,
			// including case, still match the query.
			subjectDN = normalizeDN(subjectDN);
			List<ICertificate> certificates = lookupCertificatesByAlias(SUBJECT_DN_ALIAS_PREFIX, subjectDN, type);
			if (certificates != null) {
				for (ICertificate certificate : certificates) {
					if ((type != null) && (!type.equals(certificate.getType())))
						continue;

					String testSubjectDN = normalizeDN(certificate.getSubjectDN());
					if (!testSubjectDN.equalsIgnoreCase(subjectDN))
						continue;

					result.add(certificate);
				}
			}
		}catch(Exception e){
			throw new DirectoryException(e);
		}
		return result;
	}
	
	public List<ICertificate> getCertificatesBySKI(byte[] ski, String type) throws DirectoryException 
	{
		List<ICertificate> result = new ArrayList<ICertificate>();
		try{
			// SKI and thumbprint aliases are the Base64 text of the given bytes; each candidate's
			// value is recomputed from its parsed certificate and compared with that text.
			String skiValue = new String(new BASE64Encoder().encodeFromBytes(ski));
			List<ICertificate> certificates = lookupCertificatesByAlias(SKI_ALIAS_PREFIX, skiValue, type);
			if (certificates != null) {
				for (ICertificate certificate : certificates) {
					if ((type != null) && (!type.equals(certificate.getType())))
						continue;
					
					String checkSki = getCertificateSKI((iaik.x509.X509Certificate)certificate.getX509Certificate());
					if (!checkSki.equals(skiValue))
						continue;
					
					result.add(certificate);
				}
			}
		}catch(Exception e){
			throw new DirectoryException(e);
		}
		return result;
	}
	
	public List<ICertificate> getCertificatesByThumbprint(byte[] thumbprint, String type) throws DirectoryException 
	{
		List<ICertificate> result = new ArrayList<ICertificate>();
		try{
			String thumbprintValue = new String(new BASE64Encoder().encodeFromBytes(thumbprint));
			List<ICertificate> certificates = lookupCertificatesByAlias(THUMPRINT_ALIAS_PREFIX, thumbprintValue, type);
			if (certificates != null) {
				for (ICertificate certificate : certificates) {
					if ((type != null) && (!type.equals(certificate.getType())))
						continue;
					
					// The recomputed thumbprint is a SHA-1 digest of the encoded certificate, so
					// the bytes passed in must be the same kind of digest to match.
					String checkThumbprint = getCertificateThumbprint((iaik.x509.X509Certificate)certificate.getX509Certificate());
					if (!checkThumbprint.equals(thumbprintValue))
						continue;
					
					result.add(certificate);
				}
			}
		}catch(Exception e){
			throw new DirectoryException(e);
		}
		return result;
	}
	
	/**
	 * Lists every stored certificate with no arguments; a null reply yields an empty list.
	 */
	public List<ICertificate> listCertificates() throws DirectoryException 
	{		
		List<Map<String, Object>> listOfMap = session.invokeCommand("listcertificates", Collections.emptyMap(), List.class);
		List<ICertificate> certList = new ArrayList<ICertificate>();
		if (listOfMap != null) {
			for (Map<String, Object> map : listOfMap) {
				ICertificate cert = new Certificate(session, map);
				certList.add(cert);
			}
		}
		return certList;
	}

	public ICertificate createCertificate(X509Certificate x509Certificate, String type) throws DirectoryException 
	{	
		if(type == null) type = "ssl";
		Map<String, Object> certificateProperties = new HashMap<String, Object>();
		try{
			iaik.x509.X509Certificate iaikCert = getIAIKCertificate(x509Certificate);
			getCertificateProperties(iaikCert, certificateProperties);
			// Put after getCertificateProperties, so the caller's type overwrites the
			// certificate's own X.509 type stored under the same key.
			certificateProperties.put("certificateType", type);
			String certificateKey = getCertificateKey(iaikCert);
			// The name is the issuer-serial key plus a random int in 0 to Integer.MAX_VALUE - 1;
			// issuer "CN=CA" and serial 42 give "CN=CA_42_" followed by that number.
			certificateProperties.put("name", certificateKey + "_" + (int) (Math.random() * Integer.MAX_VALUE));
		}catch(Exception e){
			throw new DirectoryException(e);  
		}
		
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("certificateProperties", certificateProperties);
		
		// Only errors while building the properties are wrapped here; the remote call runs after
		// the try, and a null reply returns null.
		Map<String, Object> map = session.invokeCommand("createcertificate", args, Map.class);
		if (map == null) {
			return null;
		}
		return new Certificate(session, map);
	}

	/**
	 * Unlike createCertificate, a null type is not replaced by "ssl" and is sent as given.
	 */
	public void updateCertificate(String certificateID, X509Certificate x509Certificate, String type) throws DirectoryException 
	{
		Map<String, Object> certificateProperties = new HashMap<String, Object>();
		try{
			iaik.x509.X509Certificate iaikCert = getIAIKCertificate(x509Certificate);
			getCertificateProperties(iaikCert, certificateProperties);
		}catch(Exception e){
			throw new DirectoryException(e);
		}

		certificateProperties.put("certificateType", type);

		Map<String, Object> args = new HashMap<String, Object>();
		args.put("certificateID", certificateID);
		args.put("certificateProperties", certificateProperties);
		
		session.invokeCommand("updatecertificate", args, String.class);
	}


	public void deleteCertificate(String certificateID) throws DirectoryException 
	{
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("certificateID", certificateID);
			
		session.invokeCommand("deletecertificate", args, String.class);				
	}
	
	public ICertificateMapper getCertificateMapper() throws DirectoryException 
	{
		String className = null; 
		try{
			if(mapper == null) {
				// The class comes from the system property com.talrero.sc.directory.cert.mapper
				// and defaults to CertificateMapper. Only that default class receives
				// init(session); any other class is used as created.
				className = System.getProperty("com.talrero.sc.directory.cert.mapper", com.talrero.sc.directory.remote.cert.impl.CertificateMapper.class.getName());
				mapper = (ICertificateMapper)Class.forName(className).newInstance();
				if(mapper instanceof com.talrero.sc.directory.remote.cert.impl.CertificateMapper) {
					((com.talrero.sc.directory.remote.cert.impl.CertificateMapper)mapper).init(session);
				}
			}
			return mapper;
		}catch(Exception e){
			// Any failure, including a bad class name or a failed cast, surfaces as a
			// DirectoryException naming the class.
			throw new DirectoryException("Unable to instantiate certificate mapper: "+className);
		}
	}
	

	/**
	 * Returns the argument when it already is an iaik certificate; otherwise it re-parses the
	 * encoded bytes so that iaik-only calls such as getExtension work.
	 */
	private static iaik.x509.X509Certificate getIAIKCertificate(X509Certificate certificate) throws CertificateException 
	{
		if(certificate instanceof iaik.x509.X509Certificate) {
			return (iaik.x509.X509Certificate) certificate;
		} 
		else {
			return new iaik.x509.X509Certificate(certificate.getEncoded());
		}
	}

	/**
	 * Issuer-serial key: normalized issuer DN, an underscore, then the decimal serial, e.g.
	 * "CN=CA_42".
	 */
	private static String getCertificateKey(X509Certificate certificate) 
	{
		return getCertificateKey(normalizeDN(certificate.getIssuerDN().getName()), String
				.valueOf(certificate.getSerialNumber()));
	}

	private static String getCertificateKey(String issuerDN, String serialNumber) 
	{
		return issuerDN + "_" + serialNumber;
	}
	
	private static void getCertificateProperties(X509Certificate certificate, Map<String, Object> properties) throws Exception
	{ 
		String certType = certificate.getType();
		String serialNumber = certificate.getSerialNumber().toString();
		String issuerDN = certificate.getIssuerDN().getName(); 
		String subjectDN = certificate.getSubjectDN().getName();
		// The validity bounds are stored as epoch milliseconds, 0 when absent, and the encoded
		// form as Base64 text, which Certificate.getX509Certificate decodes.
		long notBefore = (certificate.getNotBefore() != null) ? certificate.getNotBefore().getTime(): 0;
		long notAfter = (certificate.getNotAfter() != null) ? certificate.getNotAfter().getTime() : 0;
		String encoded = new String(new BASE64Encoder().encodeFromBytes(certificate.getEncoded()));
		
		properties.put("certificateType", certType);
		properties.put("serialNumber", serialNumber);
		properties.put("issuerDN", issuerDN);
		properties.put("subjectDN", subjectDN);
		properties.put("notBefore", notBefore);
		properties.put("notAfter", notAfter);
		properties.put("encoded", encoded);
	}
	
	private static String getCertificateSKI(iaik.x509.X509Certificate icert) throws Exception
	{
		SubjectKeyIdentifier ski = (SubjectKeyIdentifier)icert.getExtension(SubjectKeyIdentifier.oid);
		// Returns null when the certificate has no subject key identifier extension.
		return ski != null ? new String(new BASE64Encoder().encodeFromBytes(ski.get())) : null;
	}
	
	private static String getCertificateThumbprint(iaik.x509.X509Certificate icert) throws Exception
	{
		MessageDigest sha = MessageDigest.getInstance("SHA-1");
		sha.update(icert.getEncoded());
		return new String(new BASE64Encoder().encodeFromBytes(sha.digest()));
	}

	private static String normalizeDN(String dn)
	{
		// Null and empty DNs become "" instead of reaching the parser.
		if(dn == null || dn.length() == 0) return ""; 
		
		return RFC2253Parser.normalize(dn);
	}
	
}
