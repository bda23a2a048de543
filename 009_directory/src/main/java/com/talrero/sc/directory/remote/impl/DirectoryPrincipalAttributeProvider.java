/*
 * Wraps an attribute provider's data map, adding only a name lookup on top of the session and
 * backing map passed to the superclass.
 */
package com.talrero.sc.directory.remote.impl;

import com.talrero.sc.directory.DirectoryException;
import com.talrero.sc.directory.IDirectoryPrincipalAttributeProvider;
import com.talrero.sc.directory.IDirectorySession;

import java.util.Map;

public class DirectoryPrincipalAttributeProvider extends DirectoryObject implements IDirectoryPrincipalAttributeProvider {
   
   public DirectoryPrincipalAttributeProvider(IDirectorySession dirSession, Map<String,Object> backingData) {
      super(dirSession, backingData);
   }

   @Override
   public String getName() throws DirectoryException {
      // Returns null when the map has no name; a non-String value fails the cast.
      return (String) backingData.get("name");
   }

}
