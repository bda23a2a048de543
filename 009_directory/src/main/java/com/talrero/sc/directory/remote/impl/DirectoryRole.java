/*
 * Represents a role principal: it never has an owning directory service, reports type 2, and
 * derives a numeric role type from the alias string stored in its backing map. Equality adds the
 * alias to the principal fields.
 */
package com.talrero.sc.directory.remote.impl;

import com.talrero.sc.directory.DirectoryException;
import com.talrero.sc.directory.IDirectoryRole;
import com.talrero.sc.directory.IDirectoryService;
import com.talrero.sc.directory.IDirectorySession;

import java.util.Map;

public class DirectoryRole extends DirectoryPrincipal implements IDirectoryRole {
   
   public DirectoryRole(IDirectorySession dirSession, Map<String,Object> backingData) {
      super(dirSession, backingData);
   }
   
   /**
    * Overrides the principal lookup, so a role returns null even when its map holds a directory
    * service ID.
    */
   @Override
   public IDirectoryService getDirectoryService() throws DirectoryException {
      return null;
   }
   
   @Override
   public int getType() throws DirectoryException {
      return 2;
   }

   @Override
   @Deprecated
   public int getRoleType() throws DirectoryException {
      // The LDAP query alias maps to 2, the static and db aliases both map to 1, and any other or
      // missing alias falls through to 0.
      String roleTypeAlias=getRoleTypeAlias();
      if(roleTypeAlias!=null) {
    	  if("role.ldap.query.provider".equals(roleTypeAlias)) {    		  
    		  return 2;
    	  } else if("role.static.provider".equals(roleTypeAlias)) {
    		  return 1;
    	  } else if("role.db.provider".equals(roleTypeAlias)) {
    		  return 1;
    	  }
      }
	  return 0;
   }
   
   @Override
   public String getRoleTypeAlias() throws DirectoryException {
	   Object value=backingData.get("roleTypeAlias");
	   // A non-String value is reported as null rather than failing on a cast.
	   if (value instanceof String) {
			  return (String) value;
	   } else {
		   return null;
	   }
   }

   @Override
   public String toString() {
      return "DirectoryRole [getName()=" + getName() + ", getID()=" + getID() + ", getRoleTypeAlias()="
      		+ getRoleTypeAlias() + "]";
   }

   @Override
   public boolean equals(Object obj) {
      if (!super.equals(obj))
         return false;
      DirectoryRole other = (DirectoryRole) obj;
      if (!equals(getRoleTypeAlias(), other.getRoleTypeAlias()))
         return false;
      return true;
   }
}
