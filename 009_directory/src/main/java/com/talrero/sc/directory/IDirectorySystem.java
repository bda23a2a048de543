package com.talrero.sc.directory;

/**
 * Core interface which must be used as entry point for directory service clients.
 *
 * Reference to IDirectorySystem got from PortalSystem.getComponentProvider(IDirectorySystem.class)
 * Any Directory session must be created with this interface.
 Usage of this interface hides implementation details (inProc or cross process) from directory clients.
 */
public interface IDirectorySystem extends AutoCloseable {

    Transport getTransport();

    void addDirectoryPrincipalListener(IDirectoryPrincipalListener directoryPrincipalListener);

    void removeDirectoryPrincipalListener(IDirectoryPrincipalListener directoryPrincipalListener);

    void addDirectoryRoleResolver(IDirectoryRoleResolver directoryRoleResolver);

    void removeDirectoryRoleResolver(IDirectoryRoleResolver directoryRoleResolver);

    IDirectorySession createSession() throws DirectoryException;

    /**
     * Unlike the no-argument form, this declares no checked DirectoryException.
     */
    IDirectorySession createSession(IDirectoryUser user);

    /**
     * A session can be closed directly through its own close method.
     */
    @Deprecated
    void destroySession(IDirectorySession directorySession);

    void refreshPrincipal(String principalUUID) throws DirectoryException;

    /**
     * Does nothing by default, so the check passes unless an implementation overrides it.
     */
    default void checkPrerequisites() throws DirectoryException {
    };

    /**
     * No-op default that also drops "throws Exception" from AutoCloseable.
     */
    @Override
    default void close() {
    }
}
