/*
 * Defines a directory principal: a directory object that reports a directory service, its DN, an
 * int type, a name, an email and attributes, either singly or as a map, and may offer a URI.
 */
package com.talrero.sc.directory;

import com.talrero.portal.system.IURI;

import java.util.Map;

public interface IDirectoryPrincipal extends IDirectoryObject
{
	/**
	 * Int codes for the three principal kinds (user, group and role), numbered 0 to 2.
	 */
	int TYPE_USER = 0;
	int TYPE_GROUP = 1;
	int TYPE_ROLE = 2;

	/**
	 * Attribute name strings, grouped by prefix into core, preference, profile and calendar names.
	 */
	class ATTR_NAMES
	{
		public static final String CORE_ID = "name";
		public static final String CORE_DN = "dn";
		public static final String CORE_FIRST_NAME = "firstName";
		public static final String CORE_LAST_NAME = "lastName";
		public static final String CORE_EMAIL = "email";
		public static final String CORE_PASSWORD = "password";
		public static final String PREFS_START_PAGE = "startPage";
		public static final String PREFS_PORTAL_SKIN = "portalSkin";
		public static final String PREFS_PAGE_SIZE = "pageSize";
		
		/**
		 * Alias of CORE_EMAIL, so the profile and core email names are the same string.
		 */
		public static final String PROFILE_EMAIL = CORE_EMAIL;
		public static final String PROFILE_PHONE1_AREACODE = "phone1_areacode";
		public static final String PROFILE_PHONE1_EXTENSION = "phone1_extension";
		public static final String PROFILE_MIDDLE_NAME = "middle_name";
		public static final String PROFILE_ADDRESS1 = "address1";
		public static final String PROFILE_ADDRESS2 = "address2";
		public static final String PROFILE_CITY = "city";
		public static final String PROFILE_ADDRESS_STATE = "address_state";
		public static final String PROFILE_POSTAL_CODE =  "postal_code";
		public static final String PROFILE_PHONE1_COUNTRY_CODE = "phone1_country_code";
		public static final String PROFILE_ADDRESS_CUSTOM = "address_custom";
		public static final String PROFILE_PHONE1 = "phone1";
		public static final String PROFILE_USER_TITLE = "user_title";
		public static final String PROFILE_NAME_SUFFIX = "name_suffix";
		public static final String PROFILE_LOCALE = "locale"; 
		public static final String PROFILE_COUNTRY_REGION_ID = "country_region_id";
		
		public static final String CALENDAR_USER_BUSINESS = "userCorporateCalendar";
		public static final String CALENDAR_USER_PERSONAL = "userPersonalCalendar";
	}
	
	IDirectoryService getDirectoryService() throws DirectoryException;
	
	String getDN() throws DirectoryException;
	
	int getType() throws DirectoryException;
	
	String getName() throws DirectoryException;
	
	String getEmail() throws DirectoryException;

	/**
	 * Looks up one attribute by name; the result is an untyped Object.
	 */
	Object getAttribute(String attributeName) throws DirectoryException;

	Map<String,Object> getAllAttributes() throws DirectoryException;
	
	/**
	 * The default returns null, so implementations that do not override it report no URI.
	 */
	default IURI getURI() throws DirectoryException
	{
		return null;
	}
}
