/*
 * Directory object with a name. Its string constants name attribute provider kinds for user and
 * group database and LDAP attributes, role membership, role attribute maps, preferences, profile
 * and calendar.
 */
package com.talrero.sc.directory;

public interface IDirectoryPrincipalAttributeProvider extends IDirectoryObject
{
	String PAP_USER_DATABASE_ATTRS = "pap.user.db";
	String PAP_GROUP_DATABASE_ATTRS = "pap.group.db";
	String PAP_USER_LDAP_ATTRS = "pap.user.ldap";
	String PAP_GROUP_LDAP_ATTRS = "pap.group.ldap";
	String PAP_USER_ROLES = "pap.user.role.member";
	String PAP_ROLE_DYNAMIC_ATTRS = "pap.role.attribmap";
	String PAP_USER_PREFERENCES_ATTRS = "pap.user.prefs";
	String PAP_USER_PROFILE_ATTRS = "pap.user.profile";
	String PAP_USER_CALENDAR_ATTRS = "pap.user.calendar";
	
	String getName() throws DirectoryException;
}
