/*
 * Represents a configured directory service, reading its type, enabled flag, name and property map
 * from the backing map. The numeric type is turned into a name by matching it against the
 * DIRECTORY_XTYPES constants.
 */
package com.talrero.sc.directory.remote.impl;

import com.talrero.sc.directory.DirectoryException;
import com.talrero.sc.directory.IDirectoryService;
import com.talrero.sc.directory.IDirectorySession;

import java.util.Map;

public class DirectoryService extends DirectoryObject implements IDirectoryService {
   
   public DirectoryService(IDirectorySession dirSession, Map<String,Object> backingData) {
      super(dirSession, backingData);
   }
   

   @Override
   public int getType() throws DirectoryException {
      // A missing or non-Integer value reads as 0, which getTypeName then matches like any other
      // number.
      Object object = backingData.get("type");
      if (object instanceof Integer)
         return ((Integer) object).intValue();
      else
         return 0;
   }

   @Override
   public boolean isEnabled() throws DirectoryException {
      Object object = backingData.get("enabled");
      // A missing or non-Boolean flag means disabled.
      if (object instanceof Boolean)
         return ((Boolean) object).booleanValue();
      else
         return false;
   }

   @Override
   public String getName() throws DirectoryException {
      return (String) backingData.get("name");
   }

   @Override
   public Map<String,Object> getProperties() throws DirectoryException {
      // Unchecked cast; a non-Map value under the properties key throws ClassCastException, and a
      // missing key gives null.
      return (Map<String,Object>) backingData.get("properties");
   }
   
   @Override
   public String getTypeName() {
      int intType = getType();
      // Returns the name of the first constant whose type number equals getType(), or UNKNOWN if
      // none match.
      for (DIRECTORY_XTYPES dirType : DIRECTORY_XTYPES.values()) {
         if (intType == dirType.getTypeNumber()) {
            return dirType.name();
         }
      }
      return "UNKNOWN";
   }
}
