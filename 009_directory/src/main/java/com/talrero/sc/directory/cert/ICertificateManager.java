/*
 * Finds directory certificates by X.509 object, by ID, by issuer common name plus serial number,
 * by subject DN, by subject key identifier or by thumbprint. It also lists, creates, updates and
 * deletes them, and hands out the mapper that links certificates to principals.
 * Certificate.getUser takes a manager from a directory session and asks its mapper for the
 * principal behind a certificate ID.
 */
package com.talrero.sc.directory.cert;

import com.talrero.sc.directory.DirectoryException;

import java.security.cert.X509Certificate;
import java.util.List;

/**
 * This interface represents a generic Verifiable Certificate Manager.
 *
 */
public interface ICertificateManager {

    public static final String CERTIFICATE_MAPPER_IMPL = "com.talrero.sc.directory.cert.mapper";

   ICertificate getCertificateByX509(X509Certificate x509Certificate) throws DirectoryException;

    ICertificate getCertificateByX509(X509Certificate x509Certificate, String directoryServiceID) throws DirectoryException;

    ICertificate getCertificateByID(String certificateID) throws DirectoryException;

    /**
     * The issuer is given by its common name, not its full DN, and the result is a list of every
     * certificate that matches.
     */
    List<ICertificate> getCertificatesByIssuerSerial(String issuerCommonName, String serialNumber, String directoryServiceID)
        throws DirectoryException;

    List<ICertificate> getCertificatesBySubjectDN(String subjectDN, String directoryServiceID)
           throws DirectoryException;

    List<ICertificate> getCertificatesBySKI(byte[] subjectKeyID, String directoryServiceID)
           throws DirectoryException;

    List<ICertificate> getCertificatesByThumbprint(byte[] thumbprint, String directoryServiceID)
           throws DirectoryException;

    List<ICertificate> listCertificates() throws DirectoryException;

     ICertificate createCertificate(X509Certificate x509Certificate, String directoryServiceID) throws DirectoryException;

    void updateCertificate(String certificateID, X509Certificate x509Certificate, String directoryServiceID)
       throws DirectoryException;

    void deleteCertificate(String certificateID) throws DirectoryException;

    ICertificateMapper getCertificateMapper() throws DirectoryException;
}
