/*
 * Represents a group principal whose data lives in the backing map handled by DirectoryPrincipal;
 * it adds only a fixed type code and a readable string form.
 */
package com.talrero.sc.directory.remote.impl;

import com.talrero.sc.directory.DirectoryException;
import com.talrero.sc.directory.IDirectoryGroup;
import com.talrero.sc.directory.IDirectorySession;

import java.util.Map;

public class DirectoryGroup extends DirectoryPrincipal implements IDirectoryGroup {
   
   public DirectoryGroup(IDirectorySession dirSession, Map<String,Object> backingData) {
      super(dirSession, backingData);
   }
   
   /**
    * Returns 1, unlike DirectoryUser (0) and DirectoryRole (2), so principal equality, which
    * compares types, keeps groups apart.
    */
   @Override
   public int getType() throws DirectoryException {
      return 1;
   }
   
   /**
    * {@inheritDoc}
    */
   @Override
   public String toString() {
      return "DirectoryGroup [getName()=" + getName() + ", getID()=" + getID() + "]";
   }
}
