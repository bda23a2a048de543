/*
 * Presents a directory user whose first, last and full names are each read as a list property
 * through the viewable mechanics registered for the user's URI.
 */
package com.talrero.sc.directory.impl;

import com.talrero.portal.PortalException;
import com.talrero.portal.mech.IMechanicsManager;
import com.talrero.portal.mech.view.IViewableMechanics;
import com.talrero.portal.service.dir.IDirPrincipal;
import com.talrero.portal.system.PortalSystem;
import com.talrero.sc.directory.DirectoryException;
import com.talrero.sc.directory.IDirectoryUser;

public class DirectoryUser extends DirectoryPrincipal implements IDirectoryUser
{
    public DirectoryUser(DirectorySession session, IDirPrincipal user)
    {
        super(session, user);
    }

	@Override
    public String getFirstName() throws DirectoryException
    {
        return getViewProperty("firstName");
    }

	@Override
    public String getFullName() throws DirectoryException
    {
        return getViewProperty("name");
    }

	@Override
    public String getLastName() throws DirectoryException
    {
        return getViewProperty("lastName");
    }

    /**
     * Resolves the mechanics manager and the viewable mechanics for the principal's URI anew on
     * each call and returns the list property's value as given. Portal failures are rethrown as
     * DirectoryException.
     */
    String getViewProperty(String propertyName) throws DirectoryException
    {
        try {
            IMechanicsManager mm = (IMechanicsManager) PortalSystem.getComponentProvider(IMechanicsManager.class);
            IViewableMechanics vm = (IViewableMechanics) mm.getMechanics(principal.getURI());
            return vm.getListProperty(principal, propertyName);
        } catch (PortalException e) {
            throw new DirectoryException(e);
        }
    }
}
