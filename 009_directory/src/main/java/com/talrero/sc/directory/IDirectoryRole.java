/*
 * Extends the principal contract for roles with int role type codes, string role type aliases, and
 * attribute name keys for LDAP query, database query, dynamic attribute and rule roles.
 */
package com.talrero.sc.directory;

public interface IDirectoryRole extends IDirectoryPrincipal
{
	/**
	 * Int role kind codes 0 to 3; the rule role alias below has no matching int code here.
	 */
	int ROLE_TYPE_UNKNOWN = 0;
	int ROLE_TYPE_STATIC = 1;
	int ROLE_TYPE_LDAP_QUERY = 2;
	int ROLE_TYPE_DATABASE_QUERY = 3;

	// Role Type Alias 
	String STATIC_ROLE_TYPE =  "role.static.provider";
	
	String LDAP_QUERY_ROLE_TYPE = "role.ldap.query.provider";

	String DB_QUERY_ROLE_TYPE = "role.db.provider";

	// Role attributes for LDAP
	String LDAP_ROLE_ATTR_LDAP_QUERY = "ldapQuery";
	String LDAP_ROLE_ATTR_IS_SIMPLE_QUERY = "isSimpleQuery";
	String LDAP_ROLE_ATTR_LDAP_DIR_SERVICE = "ldapDirServiceID";
	String LDAP_ROLE_ATTR_LDAP_PRINCIPAL_TYPE = "principalType";

	// DB query role attributes
	String DB_ROLE_ATTR_DATASOURCE = "datasource";
	String DB_ROLE_ATTR_USER_QUERY = "queryUser";
	String DB_ROLE_ATTR_GROUP_QUERY = "queryGroup";

	/**
	 * Key names for the dynamic attribute value, type, name and display lists.
	 */
	String DYNAMIC_ATTR_VALUES = "valueList";
	String DYNAMIC_ATTR_TYPES = "typeList";
	String DYNAMIC_ATTR_NAMES = "nameList";
	String DYNAMIC_ATTR_DISPLAY = "displayList";

	// Role type alias
	String RULE_ROLE_TYPE = "role.rule.provider";

	// Role attributes for rule role
	String RULE_ROLE_ATTR_DOANDQUERY = "doAndQuery";
	String RULE_ROLE_ATTR_USER_DN = "userDnExpression";
	String RULE_ROLE_ATTR_DOMAIN = "domainNameExpression";
	String RULE_ROLE_ATTR_GROUP_DN = "groupDnExpression";
	String RULE_ROLE_ATTR_USER_ATTR_EXPR = "userAttributeExpressions";
	String RULE_ROLE_ATTR_PARENT_RESOURCE_ID = "parentResourceID";
	String RULE_ROLE_ATTR_REQUEST_HEADERS_EXPR = "requestHeaderExpressions";
	String RULE_ROLE_ATTR_RESOURCE_TYPE = "resourceType";
	String RULE_ROLE_ATTR_RESOURCE_PROP = "resourceProperty";
	
	/**
	 * Deprecated int role kind; getRoleTypeAlias returns a string alias instead.
	 */
	@Deprecated
	int getRoleType() throws DirectoryException;
	
	String getRoleTypeAlias() throws DirectoryException;
}
