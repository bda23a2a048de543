/*
 * Subtype of IDirectoryPrincipal that adds no members of its own.
 */
package com.talrero.sc.directory;

public interface IDirectoryGroup extends IDirectoryPrincipal
{
}
