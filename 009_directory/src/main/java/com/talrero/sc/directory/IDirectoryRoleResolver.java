/*
 * Resolves role membership for a principal given as a DN string.
 */
package com.talrero.sc.directory;

public interface IDirectoryRoleResolver
{
	boolean canResolvePrincipal(String dn);
	String[] getRoleMembership(String dn);
}
