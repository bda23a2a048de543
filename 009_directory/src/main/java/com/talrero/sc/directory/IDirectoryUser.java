/*
 * A directory principal that is a user, adding its first, last and full names.
 */
package com.talrero.sc.directory;

public interface IDirectoryUser extends IDirectoryPrincipal {
    String getFirstName() throws DirectoryException;

    String getLastName() throws DirectoryException;

    String getFullName() throws DirectoryException;
}
