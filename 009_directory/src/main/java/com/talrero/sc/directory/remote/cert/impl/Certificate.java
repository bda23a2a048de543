/*
 * Wraps a map of certificate fields returned by the remote directory as an ICertificate. Type,
 * issuer and subject DN and serial number are read straight from the map. The X.509 object is
 * decoded lazily from the Base64 "encoded" entry and cached; the name, version, algorithm,
 * equality and hash methods all use it. Validity dates arrive as strings, which getData and
 * getDataFormat reshape before parsing them with one shared, lock-guarded format.
 */
package com.talrero.sc.directory.remote.cert.impl;

import com.talrero.caf.common.ObjectUtil;
import com.talrero.rtl.encode.Base64;
import com.talrero.sc.directory.DirectoryException;
import com.talrero.sc.directory.IDirectoryPrincipal;
import com.talrero.sc.directory.IDirectorySession;
import com.talrero.sc.directory.IDirectoryUser;
import com.talrero.sc.directory.cert.ICertificate;
import com.talrero.sc.directory.cert.ICertificateManager;
import com.talrero.sc.directory.remote.impl.DirectoryObject;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.Name;
import iaik.x509.X509Certificate;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class Certificate extends DirectoryObject implements ICertificate 
{
	/**
	 * SimpleDateFormat is not thread-safe, so every parse of this shared instance runs inside
	 * synchronized(DATE_FORMAT). Its Z accepts offsets like +hhmm, which is why the stored strings
	 * lose their offset colon first.
	 */
	private final static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
	
	/**
	 * Filled on first use by getX509Certificate; being transient, it is null after deserialization
	 * and is rebuilt lazily.
	 */
	private transient X509Certificate iaikCertificate;
	
	public Certificate(IDirectorySession session, Map<String, Object> backingData) 
	{
		super(session, backingData);
	}
	
	public String getType() throws DirectoryException 
	{
		return (String) backingData.get("certificateType");
	}

	public java.security.cert.X509Certificate getX509Certificate() throws DirectoryException 
	{
		if(iaikCertificate == null) {
			try {
				Object object = backingData.get("encoded");
				// When "encoded" is missing or not a String, the cache stays null and null is
				// returned; decode or parse errors are wrapped in a DirectoryException.
				if(object instanceof String) {
					byte[] encoded = Base64.decode(((String)object).getBytes());
					iaikCertificate = new X509Certificate(encoded);
				}
			} catch(Exception e) {
				throw new DirectoryException(e);
			}
		}
		return iaikCertificate;
	}

	public String getIssuerCommonName() throws DirectoryException 
	{
		java.security.cert.X509Certificate cert = getX509Certificate();
		if(cert == null)
			return null;
		Name name = (Name)cert.getIssuerDN();
		return name.getRDN(ObjectID.commonName); 
	}

	public String getIssuerDN() throws DirectoryException 
	{
		return (String) backingData.get("issuerDN");
	}

	public Date getNotAfter() throws DirectoryException 
	{
		String value = (String)backingData.get("notAfter");
		if(value != null) {	
			try {					
				synchronized(DATE_FORMAT) {
					return DATE_FORMAT.parse(getData(value));
				}
			} catch(ParseException e) {
				throw new DirectoryException(e);
			}
		}
		return null;
	}

	public Date getNotBefore() throws DirectoryException 
	{
		String value = (String)backingData.get("notBefore");
		if(value != null) {				
			try {
				synchronized(DATE_FORMAT) {
					return DATE_FORMAT.parse(getData(value));
				}
			} catch(ParseException e) {
				throw new DirectoryException(e);
			}
		}
		return null;
	}


	public String getSerialNumber() throws DirectoryException 
	{
		return (String) backingData.get("serialNumber");
	}

	public String getSubjectCommonName() throws DirectoryException 
	{
		java.security.cert.X509Certificate cert = getX509Certificate();
		if(cert == null)
			return null;
		Name name = (Name)cert.getSubjectDN();
		return name.getRDN(ObjectID.commonName); 
	}

	public String getSubjectDN() throws DirectoryException 
	{
		return (String) backingData.get("subjectDN"); 
	}

	/**
	 * Implements Java.lang.Object.equals method for Certificate
	 * @param obj The object being compared for equality
	 * @return Boolean value to indicate equality or inequality 
	 */
	@Override
	public boolean equals(Object obj) 
	{
		if (!(obj instanceof Certificate)) 
			return false;
		
		// Two certificates are equal when the parsed X.509 certificates and the type strings both
		// match. Without the encoded entry there is nothing to parse, so the ids are compared.
		java.security.cert.X509Certificate cert = this.getX509Certificate();
		// equals declares no exception, so DirectoryException must be unchecked; a malformed
		// encoded entry makes equals and hashCode throw rather than return.
		if(cert == null)
			return super.equals(obj);
		return cert.equals(((Certificate)obj).getX509Certificate()) &&
		ObjectUtil.equal(this.getType(),((Certificate)obj).getType());
	}

	@Override
	public int hashCode() 
	{
		java.security.cert.X509Certificate cert = this.getX509Certificate();
		// The type plays no part here, so instances that equals accepts (same parsed certificate
		// and type) share a hash.
		return cert == null ? super.hashCode() : cert.hashCode();
	}

	public String getVersion() throws DirectoryException 
	{
		return String.valueOf(getX509Certificate().getVersion()); 
	}

	public String getSigAlgName() throws DirectoryException 
	{
		return getX509Certificate().getSigAlgName();
	}

	public String getUser() throws DirectoryException 
	{
		ICertificateManager cm = getDirectorySession().getCertificateManager();	
		// Asks the session's certificate mapper for the principal mapped to this certificate's id,
		// with a null mapping type. It returns that user's full name, or an empty string when
		// nothing is mapped.
		IDirectoryPrincipal principal = cm.getCertificateMapper().getMappingByCertificateID(backingData.get("certificateID").toString(),null);
		if(principal != null){		
			IDirectoryUser usr = (IDirectoryUser) principal; 
			return usr.getFullName();
		}
		return "";
	}
	
	/**
	 * Tries getDataFormat first. If that throws, for example a StringIndexOutOfBoundsException
	 * because the value has no '.', a '.' is inserted at index 19, just after the seconds, and the
	 * formatting is retried. So "yyyy-MM-ddTHH:mm:ss+hh:mm" becomes "...ss.+hh:mm" for the retry.
	 */
	private String getData(String value) {
		String data;
		try {
			data = getDataFormat(value);
		} catch (RuntimeException ex) {
			value = value.substring(0, 19) + "." + value.substring(19, value.length());
			data = getDataFormat(value);
		}
		return data;
	}

	/**
	 * Drops the last '.' into data. If the text after the last zone sign (whichever of '+' or '-'
	 * comes last) holds a ':', it rebuilds data from value without its last ':'. Traced on
	 * "yyyy-MM-ddTHH:mm:ss.SSS+hh:mm": the first step gives "...ssSSS+hh:mm", the colon rule gives
	 * "...ss.SSS+hhmm", and index 19 is '.', so that is returned.
	 */
	private String getDataFormat(String value) {
		String data;
		data = value.substring(0, value.lastIndexOf(".")) + value.substring(value.lastIndexOf(".") + 1, value.length());
		boolean condition = data.lastIndexOf("+") > data.lastIndexOf("-");
		if (condition) {
			if (data.substring(data.lastIndexOf("+") + 1).contains(":"))
				data = value.substring(0, value.lastIndexOf(":")) + value.substring(value.lastIndexOf(":") + 1, value.length());
			// For "...ss.SSS+hhmm" the colon rule never applies, so data keeps a digit at 19. A
			// second '.' is inserted ("ss..SSS") and the recursion strips one, returning
			// "ss.SSS+hhmm".
			if (data.charAt(19) != '.') {
				value = value.substring(0, 19) + "." + value.substring(19, value.length());
				data = getDataFormat(value);
			}
		} else {
			if (data.substring(data.lastIndexOf("-") + 1).contains(":"))
				data = value.substring(0, value.lastIndexOf(":")) + value.substring(value.lastIndexOf(":") + 1, value.length());
			if (data.charAt(19) != '.') {
				value = value.substring(0, 19) + "." + value.substring(19, value.length());
				data = getDataFormat(value);
			}
		}
		return data;
	}
		
}
