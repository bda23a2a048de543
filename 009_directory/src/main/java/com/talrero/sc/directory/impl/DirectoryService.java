/*
 * Wraps one directory service, identified by its thing ID, for the directory API. The underlying
 * service is resolved once in the constructor and backs the name and enabled queries. Type, type
 * name and properties are derived from the ID string and the thing it points to.
 */
package com.talrero.sc.directory.impl;

import com.talrero.caf.common.ObjectUtil;
import com.talrero.portal.PortalException;
import com.talrero.portal.service.dir.IDirService;
import com.talrero.portal.service.dir.IDirServiceThing;
import com.talrero.portal.service.meta2.thing.IThing;
import com.talrero.portal.service.meta2.thing.IThingID;
import com.talrero.sc.directory.DirectoryException;
import com.talrero.sc.directory.IDirectoryService;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

public class DirectoryService extends DirectoryObject
    implements IDirectoryService {

    IThingID directoryThingID;
    IDirService dirService;
    private Map<String, Object> allProps = new HashMap<>();

    /**
     * Lookup failures are thrown from the constructor as a DirectoryException rather than deferred
     * to later calls.
     */
    public DirectoryService(DirectorySession session, IThingID directoryThingID)
        throws DirectoryException {
        super(session);
        this.directoryThingID = directoryThingID;
        try {
            dirService = session.directorySystem.getDirectoryServiceFromThingID(directoryThingID, true);
        } catch (PortalException e) {
            throw new DirectoryException(e);
        }
    }

    public IDirService getDirServiceImpl () {
        return dirService;
    }

	@Override
    public String getID() throws DirectoryException {
        return directoryThingID.toString();
    }

	@Override
    public String getName() throws DirectoryException {
        try {
            return dirService.getDirConfig().getDirectoryName();
        } catch (PortalException e) {
            throw new DirectoryException(e);
        }
    }

	/**
	 * Returns the number of the first DIRECTORY_XTYPES constant, in declaration order, whose type
	 * name occurs anywhere in the ID string, or 0 when none occurs.
	 */
	@Override
    public int getType() throws DirectoryException {
        for(DIRECTORY_XTYPES dirType : DIRECTORY_XTYPES.values()) {
            if (directoryThingID.toString().contains(dirType.getTypeName())) {
                return dirType.getTypeNumber();
            }
        }
        return 0;
    }

	/**
	 * Fills the map once and returns the same instance on later calls, so callers share the cached
	 * map and can alter it. If loading fails the map is cleared so the next call retries. If the
	 * thing is not a directory-service thing, the map stays empty and every call tries again.
	 */
	@Override
    public Map<String, Object> getProperties() throws DirectoryException {
        if (allProps.isEmpty()) {
            try {
                IThing dirThing = directoryThingID.getThing();
                if (dirThing instanceof IDirServiceThing) {
                    for (String prop : ((IDirServiceThing) dirThing).readDirServicePropertyNames()) {
                        allProps.put(prop, ObjectUtil.getPropertyValue(directoryThingID.getThing(), prop));
                    }
                    allProps.put("description", dirThing.getDescription(session.getContext().getLocale().toString()));
                    allProps.put("lastModified", dirThing.getLastModifiedDate());
                    allProps.put("keywords", dirThing.getKeywords());
                    allProps.put("createdDate", dirThing.getCreationDate());
                }
            } catch (Exception e) {
                allProps.clear();
                throw new DirectoryException(e);
            }
        }
        return allProps;
    }

	@Override
    public boolean isEnabled() throws DirectoryException {
        return dirService.isEnabled();
    }

	/**
	 * Uses the same substring test as getType, but findAny may pick any matching constant, and
	 * UNKNOWN stands in for 0 when none matches.
	 */
	@Override
	public String getTypeName() {
		return Stream.of(IDirectoryService.DIRECTORY_XTYPES.values())
				.filter(e -> directoryThingID.toString().contains(e.getTypeName())).findAny()
				.map(IDirectoryService.DIRECTORY_XTYPES::getTypeName).orElse("UNKNOWN");
	}
}
