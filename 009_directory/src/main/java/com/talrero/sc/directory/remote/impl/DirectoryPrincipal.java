/*
 * Serves as the base for user, group and role principals: common fields such as name, DN and email
 * are read from the inherited backing map, while the full attribute set is fetched from the
 * session only when a requested attribute is not in that map. The fetched attributes are cached
 * per instance. Equality adds name, DN, type and email to the superclass check, and the URI is
 * resolved through the portal system from a stored string.
 */
package com.talrero.sc.directory.remote.impl;

import com.talrero.portal.PortalException;
import com.talrero.portal.system.IURI;
import com.talrero.portal.system.PortalSystem;
import com.talrero.sc.directory.DirectoryException;
import com.talrero.sc.directory.IDirectoryPrincipal;
import com.talrero.sc.directory.IDirectoryService;
import com.talrero.sc.directory.IDirectorySession;

import java.util.Map;

public abstract class DirectoryPrincipal extends DirectoryObject implements IDirectoryPrincipal {

   // Loaded lazily from the session on first use
   private transient Map<String,Object> allAttributes = null;

   public DirectoryPrincipal(IDirectorySession dirSession, Map<String,Object> backingData) {
      super(dirSession, backingData);
   }
   
   @Override
   public IDirectoryService getDirectoryService() throws DirectoryException {
      // A missing service ID returns null without asking the session.
      String directoryServiceID = (String) backingData.get("directoryServiceID");
      if (directoryServiceID != null) {
         return dirSession.getDirectoryService(directoryServiceID);
      } else {
         return null;
      }
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public String getDN() throws DirectoryException {
      return (String) backingData.get("dn");
   }

   @Override
   public String getName() throws DirectoryException {
      return (String) backingData.get("name");
   }

   @Override
   public String getEmail() throws DirectoryException {
      return (String) backingData.get("email");
   }
   
   /**
    * {@inheritDoc}
    */
   @Override
   public Object getAttribute(String attributeName) throws DirectoryException {
      // A key stored with a null value is treated like an absent one and falls through to the full
      // attribute set, which may trigger the session fetch.
      Object object = backingData.get(attributeName);
      if (object != null) {
         return object;
      } else {
         return getAllAttributes().get(attributeName);
      }
   }
   
   /**
    * {@inheritDoc}
    */
   @Override
   public Map<String,Object> getAllAttributes() throws DirectoryException {
      // The cast requires the session to be an AbstractDirectorySession, otherwise a
      // ClassCastException is thrown. If the fetch returns null, the cache stays empty and the
      // next call fetches again; since the field is transient, a deserialized instance also
      // fetches again.
      if (allAttributes == null) {
         allAttributes = ((AbstractDirectorySession) getDirectorySession()).getAllAttributes(getID());
      }
      return allAttributes;
   }
   
   /**
    * {@inheritDoc}
    */
   @Override
   public boolean equals(Object obj) {
      if (!super.equals(obj))
         return false;
      DirectoryPrincipal other = (DirectoryPrincipal)obj;
      // Compares name, DN, type and email in turn, returning false at the first difference.
      if (!equals(getName(), other.getName()))
         return false;
      if (!equals(getDN(), other.getDN()))
         return false;
      if (!equals(Integer.valueOf(getType()), Integer.valueOf(other.getType())))
         return false;
      if (!equals(getEmail(), other.getEmail()))
         return false;
      return true;
   }
   
   /**
    * {@inheritDoc}
    */
   @Override
   public String toString() {
      return "DirectoryPrincipal [getName()=" + getName() + ", getID()=" + getID() + "]";
   }
   
   @Override
   public IURI getURI() throws DirectoryException {
	   try {
		   String backingUri=(String)backingData.get("uri");
		   // The stored uri string is passed to the portal system; a null result becomes
		   // DirectoryException code 005 carrying that string, and any PortalException is wrapped
		   // in a DirectoryException.
		   IURI uri = PortalSystem.getPortalSystem().acquireURI(backingUri);
		   if (uri == null) {
			   throw new DirectoryException("005",new Object[]{backingUri});
		   }
		   return uri;
	   } catch(PortalException pe) {
		   throw new DirectoryException(pe);
	   }      
   }
}
