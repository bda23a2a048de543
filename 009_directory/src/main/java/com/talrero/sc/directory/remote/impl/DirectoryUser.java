/*
 * Represents a user principal with type 0 whose first, last and full names come straight from the
 * backing map; equality extends the principal check with those three names.
 */
package com.talrero.sc.directory.remote.impl;

import com.talrero.sc.directory.DirectoryException;
import com.talrero.sc.directory.IDirectorySession;
import com.talrero.sc.directory.IDirectoryUser;

import java.util.Map;

public class DirectoryUser extends DirectoryPrincipal implements IDirectoryUser {
   
   public DirectoryUser(IDirectorySession dirSession, Map<String,Object> backingData) {
      super(dirSession, backingData);
   }

   @Override
   public int getType() throws DirectoryException {
      return 0;
   }
   
   @Override
   public String getFirstName() throws DirectoryException {
      // Each name getter casts the stored value, so a non-String entry under its key throws
      // ClassCastException and a missing key gives null.
      return (String) backingData.get("firstName");
   }

   @Override
   public String getLastName() throws DirectoryException {
      return (String) backingData.get("lastName");
   }

   @Override
   public String getFullName() throws DirectoryException {
      return (String) backingData.get("fullName");
   }

   @Override
   public String toString() {
      return "DirectoryUser [getName()=" + getName() + ", getID()=" + getID() + "]";
   }

   @Override
   public boolean equals(Object obj) {
      if (!super.equals(obj))
         return false;
      DirectoryUser other = (DirectoryUser) obj;
      // Name fields are compared after the principal fields, in the order first, last, full,
      // stopping at the first mismatch.
      if (!equals(getFirstName(), other.getFirstName()))
         return false;
      if (!equals(getLastName(), other.getLastName()))
         return false;
      if (!equals(getFullName(), other.getFullName()))
         return false;      
      return true;
   }
}
