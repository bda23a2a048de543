/*
 * Read-only view of a directory certificate: its ID and type, issuer and subject both as full DNs
 * and as common names, validity dates, the X.509 form with its version and signature algorithm,
 * and the user it is mapped to. Certificate uses DirectoryException to wrap storage and decoding
 * failures.
 */
package com.talrero.sc.directory.cert;

import com.talrero.sc.directory.DirectoryException;
import com.talrero.sc.directory.IDirectoryObject;

import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * This interface represents a generic Directory Certificate.
 */
public interface ICertificate extends IDirectoryObject {
   
   /**
    * Property names of a stored certificate record; Certificate reads its fields from its view
    * under these keys.
    */
   public static final String FIELD_CERTIFICATE_TYPE     = "certificateType";
   public static final String FIELD_SERIAL_NUMBER        = "serialNumber";
   public static final String FIELD_ISSUER_DN            = "issuerDN";
   public static final String FIELD_SUBJECT_DN           = "subjectDN";
   public static final String FIELD_NOT_BEFORE           = "notBefore";
   public static final String FIELD_NOT_AFTER            = "notAfter";
   public static final String FIELD_ENCODED              = "encoded";

   /**
    * Certificate type names; getType returns a String that can be compared with these.
    */
   public static final String CERTIFICATE_TYPE_SSL = "ssl";

   public static final String CERTIFICATE_TYPE_VERIFY = "verify";

   public static final String CERTIFICATE_TYPE_ENCRYPT = "encrypt";

   public static final String CERTIFICATE_TYPE_VERIFY_ENCRYPT = "verify_encrypt";

   public static final String CERTIFICATE_TYPE_MESSAGE_AUTH = "message_authentication";

   String getID() throws DirectoryException;

   String getType() throws DirectoryException;

   String getSerialNumber() throws DirectoryException;

   String getIssuerDN() throws DirectoryException;

   String getIssuerCommonName() throws DirectoryException;

   String getSubjectDN() throws DirectoryException;

   String getSubjectCommonName() throws DirectoryException;

   Date getNotBefore() throws DirectoryException;

   Date getNotAfter() throws DirectoryException;

   X509Certificate getX509Certificate() throws DirectoryException;

   String getVersion() throws DirectoryException;

   String getSigAlgName() throws DirectoryException;

   /**
    * In Certificate this is the mapped user's full name, or an empty string when no user is
    * mapped.
    */
   String getUser() throws DirectoryException;
}
