package com.talrero.sc.directory;

import java.util.Collections;
import java.util.Map;

public interface IDirectoryService extends IDirectoryObject
{
	static final String SYSTEM_DIRECTORY_SERVICE_ID = "system.directory.service";
	
	/**
	 * Type codes returned by getType. UNKNOWN (0) has no entry in DIRECTORY_XTYPES.
	 */
	public static final int DIRECTORY_TYPE_UNKNOWN = 0;
	public static final int DIRECTORY_TYPE_SYSTEM = 1;
	public static final int DIRECTORY_TYPE_LDAP = 2;
	public static final int DIRECTORY_TYPE_DATABASE = 3;
	public static final int DIRECTORY_TYPE_EXT = 4; // Extended directory
	
	String getTypeName();
	
	/**
	 * Get type of directory service that is associated with the dir service.
	 * 
	 * @return type of directory service.
	 * @throws DirectoryException if the operation fails
	 */
	int getType() throws DirectoryException;
	
	/**
	 * Get status of directory service that is associated with the dir service.
	 * 
	 * @return status of directory service.
	 * @throws DirectoryException if the operation fails
	 */
	boolean isEnabled() throws DirectoryException;
	
	/**
	 * Get name of directory service that is associated with the dir service.
	 * 
	 * @return name of directory service.
	 * @throws DirectoryException if the operation fails
	 */
	String getName() throws DirectoryException;
	
	/**
	 * Defaults to an immutable empty map, so callers must not add to the returned map.
	 */
	default Map<String, Object> getProperties() throws DirectoryException
	{
		return Collections.emptyMap();
	}
	
	/**
	 * The enum of directory XTypes (SYSTEM, LDAP, DB, EXT) with their type names.
	 * It is also used to fetch directory XType number 
	 */
	public static enum DIRECTORY_XTYPES {
		/**
		 * Each entry pairs a type name with its DIRECTORY_TYPE code. For example, LDAP maps to 2,
		 * and no entry maps to 0.
		 */
		SYSTEM("wm_xt_sysdirsvc", DIRECTORY_TYPE_SYSTEM), 
		LDAP("wm_xt_ldapdirsvc", DIRECTORY_TYPE_LDAP), 
		DB("wm_xt_dbdirsvc", DIRECTORY_TYPE_DATABASE),
		EXT("wm_xt_extdirsvc", DIRECTORY_TYPE_EXT);

		/**
		 * Both fields are set only in the constructor, and nothing here changes them afterwards.
		 */
		private String typeName;
		private int typeNumber;

		DIRECTORY_XTYPES(String typeName, int typeNumber) {
			this.typeName = typeName;
			this.typeNumber = typeNumber;
		}

		public String getTypeName() {
			return this.typeName;
		}
		
		public int getTypeNumber() {
			return this.typeNumber;
		}
	}
}
