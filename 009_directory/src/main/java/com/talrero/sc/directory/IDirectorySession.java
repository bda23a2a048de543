package com.talrero.sc.directory;

import com.talrero.portal.framework.auth.totp.ITOTPConfiguration;
import com.talrero.portal.service.dir.gdpr.IGdprConfig;
import com.talrero.portal.service.dir.impl.typed.TypedAttribute;
import com.talrero.sc.directory.cert.ICertificateManager;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Represents unified directory session.
 */

public interface IDirectorySession extends AutoCloseable {

    /**
     * Hint which passed to createSession method of IDirectorySystem.
     */
    public static final String CURRENT_USER = "current.user";

    /**
     * Value is used as a key name. Keep it unchanged so code that looks it up under this name
     * still finds it.
     */
    public static final String ROLE_COOKIE_ID = "role.provider.roles";

    List<IDirectoryService> listDirectoryServices() throws DirectoryException;

    List<IDirectoryService> listAllDirectoryServices() throws DirectoryException;

    /**
     * The list gives the new order of directory services, one string per service.
     */
    void updateDirectoryServicesOrder(List<String> list) throws DirectoryException;

    IDirectoryService getDirectoryService(String serviceName)  throws DirectoryException;

    IDirectoryService getDirectoryServiceByName(String serviceName)  throws DirectoryException;

    void deleteDirectoryService(String serviceName) throws DirectoryException;

    IDirectoryService createDirectoryService(String serviceName, IDirectoryService.DIRECTORY_XTYPES type,
                                             Map <String, Object> properties) throws DirectoryException;

    IDirectoryService updateDirectoryService(String serviceName,
                                             Map<String, Object> properties) throws DirectoryException;

    Map<String, Object> getDirectoryServiceDefaultValues(IDirectoryService.DIRECTORY_XTYPES type, String serviceName) throws DirectoryException;

    IDirectoryPrincipal lookupPrincipalByName(String principalName, int principalType) throws DirectoryException;

    IDirectoryPrincipal lookupPrincipalByDN(String principalDN, int principalType) throws DirectoryException;

    IDirectoryPrincipal lookupPrincipalByDN(String principalDN, int principalType, String serviceID)
            throws DirectoryException;

    IDirectoryPrincipal lookupPrincipalByID(String principalID) throws DirectoryException;

    IDirectoryPrincipal lookupUserByUUID(String principalUUID, String dirServiceName) throws DirectoryException;

    IDirectoryPrincipal lookupPrincipalByAlias(String principalAlias) throws DirectoryException;

    /**
     * Each cookie created here is handed back through destroyPagingCookie once paging is finished.
     */
    IDirectoryPagingCookie createPagingCookie(String directoryServiceID) throws DirectoryException;

    void destroyPagingCookie(IDirectoryPagingCookie pagingCookie);

    /**
     * @param serviceID Directory service ID which is containing required type principals. Or null, if search for
     *                  same type principals over all available directory services
     * @param PrincipalType Directory principal type. Allowed values of the type are IReadablePrincipal.TYPE_USER,
     *                      IReadablePrincipal.TYPE_GROUP. or IReadablePrincipal.TYPE_USER | IReadablePrincipal.TYPE_GROUP
     * @param searchQuery search query
     * @param pagingCookie paging cookie
     * @return List of same type directory objects
     * @throws DirectoryException
     */
    List<IDirectoryPrincipal> searchDirectory(String serviceID, int PrincipalType,
                                              DirectorySearchQuery searchQuery,
                                              IDirectoryPagingCookie pagingCookie) throws DirectoryException;

    List<IDirectoryRole> listRoles() throws DirectoryException;

    /**
     * The count is returned as an int.
     */
    int getUsersCount(IDirectoryService iDirectoryService) throws DirectoryException;

    List<IDirectoryRole> searchRoles(IDirectoryPagingCookie pagingCookie, int limit) throws DirectoryException;

    IDirectoryUser authenticateUser(String userName, String password) throws DirectoryException;

    /**
     * Authenticates a user with a password and a one-time password.
     * @param username
     * @param password
     * @param oneTimePassword
     * @return the authenticated user, or {@code null} by default
     * @throws DirectoryException
     */
    default IDirectoryUser authenticateUser(String username, String password, String oneTimePassword) throws DirectoryException {
        // Implementations that do not override this return null, so a one-time password check
        // fails here. Callers must treat null as "not authenticated".
        return null;
    }

    List<IDirectoryPrincipalAttributeProvider> listAttributeProviders(int principalType) throws DirectoryException;

    IDirectoryPrincipalAttributeProvider getAttributeProvider(String papID) throws DirectoryException;

    List<String> getAttributeNames(String papID, String objectType) throws DirectoryException;

    List<String> getAttributeTitles(String papID, String objectType, Locale locale) throws DirectoryException;

    Map<String, Object> getAttributeExtendedInfo(String papID, String objectType, String attributeTitle) throws DirectoryException;

    IDirectoryPrincipal createPrincipal(String serviceID, int principalType, String principalName,
                                        Map<String, ? extends Object> properties) throws DirectoryException;

    /**
     * The first argument is not used. The overload that takes a service ID says where the role is
     * created.
     */
    @Deprecated
    IDirectoryRole createRole(int ignore, String roleName, Map<String, ? extends Object> properties) throws DirectoryException;

    /**
     *
     * @param serviceID Directory service ID on which role will be created
     * @param roleName Service specific role name to create
     * @param properties Custom properties
     * @return IDirectoryRole object which corresponding to created role
     * @throws DirectoryException
     */
    IDirectoryRole createRole(String serviceID, String roleName, Map<String, ? extends Object> properties) throws DirectoryException;

    void deletePrincipal(String principalID) throws DirectoryException;

    void addPrincipalToGroup(String principalID, String groupID) throws DirectoryException;

    void addPrincipalToRole(String principalID, String roleID) throws DirectoryException;

    void removePrincipalFromGroup(String principalID, String groupID) throws DirectoryException;

    void removePrincipalFromRole(String principalID, String roleID) throws DirectoryException;

    List<IDirectoryGroup> getGroupMembership(String principalID) throws DirectoryException;

    List<IDirectoryRole> getRoleMembership(String principalID) throws DirectoryException;

    List<IDirectoryPrincipal> getMembers(String principalID) throws DirectoryException;

    void modifyPrincipal(String principalID, Map<String, ? extends Object> properties) throws DirectoryException;

    ICertificateManager getCertificateManager();

    /**
     * Redeclared without "throws Exception", so try-with-resources on a session does not force
     * callers to handle a checked Exception.
     */
    void close();

    /**
     * Marks the start of a conversation on this session.
     */
    default void beginConversation() {
    }

    /**
     * Marks the end of a conversation on this session.
     */
    default void endConversation() {
    }

    /**
     * The default begin and end methods do nothing, so a session that does not override them never
     * reports an open conversation.
     */
    default boolean isConversation() {
        return false;
    }

    void updateGdprConfig(IGdprConfig iGdprConfig);

    IGdprConfig getGdprConfig();

    /**
     * By default the configuration is dropped and getTotpConfig returns null. Override both
     * methods together.
     */
    default void updateTotpConfig(ITOTPConfiguration config){
    }

    default ITOTPConfiguration getTotpConfig(){
        return null;
    }

    /**
     * Get all custom attribute values in a typed format.
     *
     * @param papID The attribute provider ID.
     * @param principalURI A user or group identifier.
     * @return A {@link java.util.Map} of {@link TypedAttribute} values,
     * keyed with an attribute name. Can also be {@code null}.
     * @throws DirectoryException: In case of any errors.
     */
    default Map<String, TypedAttribute> getTypedAttributes(String papID, String principalURI) throws DirectoryException{
        // Without an override this always returns null, so callers must handle a null map.
        return null;
    }

    /**
     * Get a custom attribute value from user or group.
     *
     * @param principalID A user or group identifier.
     * @param papID The attribute provider ID.
     * @param attrName The custom attribute name.
     * @return An attribute value.
     * @throws DirectoryException: In case of any errors.
     */
    default Object getAttribute(String principalID, String papID, String attrName) throws DirectoryException {
        // Without an override this always returns null. A null value does not show whether the
        // attribute exists.
        return null;
    }
}
