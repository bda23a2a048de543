/*
 * Wraps one certificate record stored as a portal thing and exposes it as an ICertificate. The
 * constructor loads the record's view through the business-policy manager. Type, DNs, serial
 * number and validity times are then read from that view on each call. The encoded form is
 * Base64-decoded into an IAIK X.509 object only once and cached; common names, version, signature
 * algorithm, equals and hashCode all work on that object. getUser goes from the certificate's ID
 * through a session's certificate mapper to the mapped user.
 */
package com.talrero.sc.directory.cert.impl;

import com.talrero.caf.common.ObjectUtil;
import com.talrero.portal.PortalException;
import com.talrero.portal.bizPolicy.IContext;
import com.talrero.portal.bizPolicy.biz.IBizPolicyManager;
import com.talrero.portal.bizPolicy.biz.view.IViewablePolicy;
import com.talrero.portal.service.meta2.thing.IThingID;
import com.talrero.portal.service.view.IView;
import com.talrero.portal.system.PortalSystem;
import com.talrero.rtl.encode.Base64;
import com.talrero.sc.directory.DirectoryException;
import com.talrero.sc.directory.DirectorySystemFactory;
import com.talrero.sc.directory.IDirectoryPrincipal;
import com.talrero.sc.directory.IDirectorySession;
import com.talrero.sc.directory.IDirectoryUser;
import com.talrero.sc.directory.Transport;
import com.talrero.sc.directory.cert.ICertificate;
import com.talrero.sc.directory.cert.ICertificateManager;
import com.talrero.sc.directory.impl.DirectoryObject;
import com.talrero.sc.directory.impl.DirectorySession;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.Name;
import iaik.x509.X509Certificate;

import java.util.Date;

/**
 * This class represents a PKI Certificate.
 *
 */
public class Certificate extends DirectoryObject implements ICertificate {

   /**
    * Same property names as in ICertificate, redeclared here; these are the keys read from the
    * certificate view.
    */
   public static final String FIELD_CERTIFICATE_TYPE = "certificateType";
   public static final String FIELD_SERIAL_NUMBER = "serialNumber";
   public static final String FIELD_ISSUER_DN = "issuerDN";
   public static final String FIELD_SUBJECT_DN = "subjectDN";
   public static final String FIELD_NOT_BEFORE = "notBefore";
   public static final String FIELD_NOT_AFTER = "notAfter";
   public static final String FIELD_ENCODED = "encoded";

   /**
    * View of the stored certificate record, loaded once by the constructor; every field getter
    * reads from it.
    */
   IView certificateView;

   IThingID certificateID;

   String type;

   /**
    * Cache for the decoded certificate; null until the first getX509Certificate call fills it.
    */
   X509Certificate iaikCertificate;

   /**
    * The session goes to the superclass, where getUser later finds it, and its context is used to
    * load the view; a policy that is not an IViewablePolicy fails the cast with
    * ClassCastException.
    */
   public Certificate(DirectorySession session, IThingID certificateID) throws Exception {
      super(session);
      this.certificateID = certificateID;
      IBizPolicyManager bpm = (IBizPolicyManager)PortalSystem.getComponentProvider(IBizPolicyManager.class);
      IViewablePolicy vp = (IViewablePolicy)bpm.getBizPolicy(certificateID);
      this.certificateView = vp.view(session.getContext(), certificateID);
   }

   /**
    * No directory session is passed to the superclass; only the context is used to load the view.
    * getUser then looks up the mapped user in a session of its own.
    */
   public Certificate(IContext context, IThingID certificateID) throws Exception {
      super(null);
      this.certificateID = certificateID;
      IBizPolicyManager bpm = (IBizPolicyManager)PortalSystem.getComponentProvider(IBizPolicyManager.class);
      IViewablePolicy vp = (IViewablePolicy)bpm.getBizPolicy(certificateID);
      this.certificateView = vp.view(context, certificateID);
   }

   public String getID() throws DirectoryException {
      return certificateID.toString();
   }

   public String getType() throws DirectoryException {
      try {
         // The cast expects a String property; a PortalException from the view is rethrown as
         // DirectoryException, as in the other field getters.
         return (String)certificateView.getProperty(FIELD_CERTIFICATE_TYPE);
      } catch (PortalException pe) {
         throw new DirectoryException(pe);
      }
   }

   public java.security.cert.X509Certificate getX509Certificate() throws DirectoryException {
      // Decoded only on first use; once the cache is set, later calls return the same object
      // without rereading the view.
      if (iaikCertificate == null) {
         try {
            String encoded = (String)certificateView.getProperty(FIELD_ENCODED);
            // The stored field is Base64 text. Its bytes are decoded and parsed by the IAIK
            // X509Certificate constructor, and any failure, including a missing field, surfaces as
            // a DirectoryException wrapping the cause.
            byte[] bytes = Base64.decode(encoded.getBytes());
            iaikCertificate = new X509Certificate(bytes);
         } catch (Exception e) {
            throw new DirectoryException(e);
         }
      }
      return iaikCertificate;
   }

   public String getIssuerCommonName() throws  DirectoryException {
      // The cast relies on the IAIK certificate returning its issuer as an IAIK Name. getRDN picks
      // out the common-name attribute, whereas getIssuerDN returns the stored DN string.
      Name name = (Name)getX509Certificate().getIssuerDN();
      return name.getRDN(ObjectID.commonName);
   }

   public String getIssuerDN() throws DirectoryException {
      try {
           return (String) certificateView.getProperty(FIELD_ISSUER_DN);
      }
      catch (PortalException pe) {
         throw new DirectoryException(pe);
      }
   }

   public Date getNotAfter()  throws DirectoryException {
      Long time = null;
      try {
          // The stored Long is read as milliseconds since the epoch, which is what the Date
          // constructor expects; getNotBefore works the same way.
          time = (Long)certificateView.getProperty(FIELD_NOT_AFTER);
      }
      catch (PortalException pe) {
         throw new DirectoryException(pe);
      }
      return new Date(time.longValue());
   }

   public Date getNotBefore()  throws DirectoryException {
      Long time = null;
      try {
          time = (Long) certificateView.getProperty(FIELD_NOT_BEFORE);
      }
      catch (PortalException pe) {
         throw new DirectoryException(pe);
      }
      return new Date(time.longValue());
   }

   public String getSerialNumber() throws DirectoryException {
      try {
            return (String) certificateView.getProperty(FIELD_SERIAL_NUMBER);
      }
      catch (PortalException pe) {
         throw new DirectoryException(pe);
      }
   }

   public String getSubjectCommonName() throws DirectoryException {
      // Same as getIssuerCommonName, but on the subject DN of the decoded certificate.
      Name name = (Name)getX509Certificate().getSubjectDN();
      return name.getRDN(ObjectID.commonName);
   }

   public String getSubjectDN() throws DirectoryException {
      try {
            return (String)certificateView.getProperty(FIELD_SUBJECT_DN);
      }
      catch (PortalException pe) {
         throw new DirectoryException(pe);
      }
   }

   public boolean equals(Object cert) {
       if (!(cert instanceof Certificate))
           return false;
       else {
            // Two certificates are equal when their decoded X.509 objects are equal and their
            // stored types match. Any DirectoryException raised while decoding either one passes
            // out of equals.
            return (getX509Certificate().equals(((Certificate)cert).getX509Certificate()) && ObjectUtil.equal(this.getType(), ((Certificate)cert).getType()));
       }
   }

   public int hashCode() {
       // Hashes only the decoded X.509 object. This stays consistent with equals, because
       // certificates that are equal must have equal X.509 parts.
       return getX509Certificate().hashCode();
   }

    @Override
    public String getVersion() throws DirectoryException {
        // The version number from the decoded certificate as a decimal string; for example, 3
        // gives "3".
        return String.valueOf(this.getX509Certificate().getVersion());
    }

    @Override
    public String getSigAlgName() throws DirectoryException {
        return getX509Certificate().getSigAlgName();
    }

    @Override
    public String getUser() throws DirectoryException {
        // Stays empty when the mapper finds no principal for this certificate.
        String userFullName = "";
        // A certificate made from a context alone has no session. Its lookup then runs in a
        // sysadmin session of the in-process directory system; a lookup opens no paging cookie, so
        // that session holds nothing to close.
        IDirectorySession dirSession = getDirectorySession() != null ? getDirectorySession()
                : DirectorySystemFactory.getDirectorySystem(Transport.INPROC).createSession();
        ICertificateManager cm = dirSession.getCertificateManager();
        // The certificate ID string is the mapping key and the mapping type is passed as null. A
        // principal that is found is read as an IDirectoryUser for its full name.
        IDirectoryPrincipal usr = cm.getCertificateMapper().getMappingByCertificateID(certificateID.toString(), null);
        if (usr != null) {
            userFullName = ((IDirectoryUser)usr).getFullName();
        }
        return userFullName;
    }
}
