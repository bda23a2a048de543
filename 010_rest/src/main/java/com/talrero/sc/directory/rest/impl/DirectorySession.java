/*
 * Runs named commands against a remote REST API by POSTing to the detected base URL plus
 * "/api/command/" and the command name. The first call lazily builds an HTTP client with a cookie
 * store, using the configured keystore for https URLs. It then obtains an XSRF token through an
 * impersonation command posted as a form with credentials. Every later command carries that token
 * in a JSON body. When a response is rejected for authorization, the token is refreshed or the
 * session is torn down, and the command is retried once. The public entry point ties availability
 * to OnlineServerDetector and reports failures as DirectoryUnavailableException.
 */
package com.talrero.sc.directory.rest.impl;

import com.fasterxml.jackson.core.type.TypeReference;
import com.talrero.caf.common.CipherUtil;
import com.talrero.caf.common.StringTools;
import com.talrero.portal.system.PortalSystem;
import com.talrero.sc.directory.DirectoryException;
import com.talrero.sc.directory.DirectoryUnavailableException;
import com.talrero.sc.directory.IDirectoryUser;
import com.talrero.sc.directory.remote.impl.AbstractDirectorySession;
import com.talrero.sc.directory.rest.exceptions.AuthorizeException;
import com.talrero.sc.logging.log4j2.logger.WmJournalLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.EntityBuilder;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.ssl.SSLContexts;

public class DirectorySession extends AbstractDirectorySession {
    /**
     * Serves both for the first token fetch in establishConnection and for refreshing an invalid
     * token in invokeCommand.
     */
    private static final String AXSRFT_COMMAND_NAME = "impersonateandgetaxsrft";

    private static enum HttpPostBodyStyle {
        FORM, JSON
    }

    /**
     * Added as the "axsrft" argument of every command; it stays null until establishConnection
     * fetches it.
     */
    private String axsrft = null;
    /**
     * Null means no connection yet: invokeCommand calls establishConnection when it sees null, and
     * close resets it to null.
     */
    private CloseableHttpClient httpclient = null;
    WmJournalLogger journalLogger = null;
    private CommandResponseHandler responseHandler = null;

    public DirectorySession(IDirectoryUser directoryUser, WmJournalLogger journalLogger) {
        super(directoryUser);
        this.journalLogger = journalLogger;
        this.responseHandler = new CommandResponseHandler(journalLogger);
        // A session created while no server is known starts the detector, so a base URL can appear
        // before the first command.
        if (!isOnline()) {
            OnlineServerDetector.startServerDetector();
        }
    }

    @Override
    public void close() {
        super.close();
        releaseCookies();
        // Nulling the client makes the next invokeCommand rebuild the connection and fetch a fresh
        // token.
        if (httpclient != null) {
            try {
                httpclient.close();
            }
            catch (IOException e) {
                journalLogger.warn("001", e);
            }
            httpclient = null;
        }
    }

    /**
     * Sets the request's Content-Type header to match the chosen style and returns the body
     * entity.
     */
    private HttpEntity createRequestEntity(Map<String, Object> commandArgs,
                    HttpPostBodyStyle postStyle, HttpPost webResource) {
        switch (postStyle) {
        case FORM:
            webResource.addHeader("Content-Type", ContentType.APPLICATION_FORM_URLENCODED.toString());
            List<NameValuePair> nvps = new ArrayList<>();
            Set<Map.Entry<String, Object>> entrySet = commandArgs.entrySet();
            for (Map.Entry<String, Object> entry : entrySet) {
                String key = entry.getKey();
                Object value = entry.getValue();
                // Only String values can be form fields; any other value, such as an Integer, is
                // left out of the request and only logged.
                if (entry.getValue() instanceof String) {
                    nvps.add(new BasicNameValuePair(key, (String) value));
                }
                else {
                    journalLogger.warn("001","The value for command argument " + key + "is not a string");
                }

            }
            return EntityBuilder.create().setParameters(nvps).build();
        // Every style other than FORM is sent as JSON, so all argument values are serialized, not
        // just strings.
        default:
            webResource.addHeader("Content-Type", ContentType.APPLICATION_JSON.toString());
            String jsonReqBody;
            try {
                jsonReqBody = responseHandler.getMapper().writeValueAsString(commandArgs);
            }
            catch (Exception e) {
                throw new DirectoryException(e);
            }
            return EntityBuilder.create().setContentType(ContentType.APPLICATION_JSON).setText(jsonReqBody).build();
        }
    }

    @Override
    protected void establishConnection() throws DirectoryException, DirectoryUnavailableException {
        RequestConfig globalConfig = RequestConfig.custom()
                        .setCookieSpec(CookieSpecs.DEFAULT)
                        .build();

        CookieStore cookieStore = new BasicCookieStore();
        HttpClientContext context = HttpClientContext.create();
        context.setCookieStore(cookieStore);
        // For https the keystore path, type and encrypted password come from system properties,
        // and the loaded keystore is used as trust material for server certificates.
        if (OnlineServerDetector.getCurrentBaseUrl().startsWith("https:")) {
            try {
                    String
                    keyStorePath =
                                    System.getProperty("com.talrero.sc.mws.ssl.keyStorePath");
                String
                    keyStoreType =
                                    System.getProperty("com.talrero.sc.mws.ssl.keyStoreType");
                String keyStorePassword = CipherUtil.decrypt(System.getProperty("com.talrero.sc.mws.ssl.keyStorePassword"));
                List<String> supportedSslProtocolsList =
                                StringTools.getListFromCsv(System.getProperty("com.talrero.sc.mws.ssl.supportedProtocols"), false);
                String[] supportedSslProtocols = null;
                if (supportedSslProtocolsList != null && !supportedSslProtocolsList.isEmpty()) {
                    supportedSslProtocols = supportedSslProtocolsList.toArray(new String[supportedSslProtocolsList.size()]);
                }
                else {
                    // A missing or empty protocol list falls back to DirectorySystem's default
                    // protocols.
                    supportedSslProtocols = DirectorySystem.DEFAULT_MWS_SSL_CLIENT_ENABLED_PROTOCOLS;
                }
                List<String> supportedSslCipherSuitesList =
                                StringTools.getListFromCsv(System.getProperty("com.talrero.sc.mws.ssl.supportedCipherSuites"), false);
                String[] supportedSslCipherSuites = null;
                if (supportedSslCipherSuitesList != null && !supportedSslCipherSuitesList.isEmpty()) {
                    supportedSslCipherSuites = supportedSslCipherSuitesList.toArray(new String[supportedSslCipherSuitesList.size()]);
                }
                else {
                    // Null lets the socket factory keep the JVM's default cipher suites.
                    supportedSslCipherSuites = null;
                }
                KeyStore trustStore = KeyStore.getInstance(keyStoreType);
                File keystoreFile = new File(keyStorePath);
                try (FileInputStream instream = new FileInputStream(keystoreFile)) {
                    trustStore.load(instream, keyStorePassword.toCharArray());
                }
                SSLContext sslcontext =
                                SSLContexts.custom().loadTrustMaterial(trustStore, null).build();

                HostnameVerifier hostnameVerifier = SSLConnectionSocketFactory.getDefaultHostnameVerifier();

                SSLConnectionSocketFactory sslsf =
                                new SSLConnectionSocketFactory(sslcontext, supportedSslProtocols, supportedSslCipherSuites, hostnameVerifier);

                httpclient = HttpClients.custom().setDefaultRequestConfig(globalConfig)
                                                        .setDefaultCookieStore(cookieStore)
                                                        .setSSLSocketFactory(sslsf)
                                                        .build();
            }
            catch (Exception e) {
                // Any failure while setting up TLS, such as an unreadable keystore or bad
                // password, is wrapped as DirectoryException and leaves httpclient null.
                throw new DirectoryException(e);
            }
        }
        else {
            httpclient = HttpClients.custom().setDefaultRequestConfig(globalConfig)
                    .setDefaultCookieStore(cookieStore)
                    .build();
        }

        Map<String, Object> commandArgs = getAuthArgs();
        // Retry is off, so an authorization failure here becomes a DirectoryException instead of
        // recursing into another token fetch.
        axsrft = invokeCommand(AXSRFT_COMMAND_NAME, commandArgs, String.class, HttpPostBodyStyle.FORM, false);
    }

    /**
     * Builds the login form fields j_username, j_password and remoteUserID, impersonating the
     * session's directory user or "sysadmin" when there is none.
     */
    private Map<String, Object> getAuthArgs() {
        String remoteUserID = "sysadmin";
        if (directoryUser != null) {
            remoteUserID = directoryUser.getID();
        }
        Map<String, Object> commandArgs = new HashMap<>();
        String
            username =
                            System.getProperty("com.talrero.sc.mws.clientUser",
                                               "WEBM_CLUSTERUSER");
        commandArgs.put("j_username", username);
        try {
            String pwdProp = null;
            String
                persistentSystemPropsLocation =
                                PortalSystem.getSystemProperty("portal.systemProperties.config",
                                                               "config:/systemProperties.properties");
            Properties props = null;
            
            // The password lookup loads the persistent system properties file by reflection and
            // reads the entry keyed by the username. If the class or file cannot be loaded, the
            // lookup falls through to the system property.
            try {
                Class<?> fileUtilClass = Class.forName("com.talrero.rtl.util.FileUtil");
                Method loadPropsMethod = fileUtilClass.getMethod("loadPropertiesFile", String.class, boolean.class);
                props = (Properties) loadPropsMethod.invoke(null, persistentSystemPropsLocation, true);
                pwdProp = props.getProperty(username);
            } catch (Exception exp){
                props = new Properties();
            }
            if (pwdProp == null) {
                pwdProp =
                                System.getProperty("com.talrero.sc.mws.clientPassword",
                                                   "{AES}Y5IgMqjfvkgbg7p5VUZztw==");
            }
            // The chosen value is always treated as encrypted and decrypted here; a decryption
            // failure surfaces as DirectoryException.
            commandArgs.put("j_password", CipherUtil.decrypt(pwdProp));
        }
        catch (Exception e) {
            throw new DirectoryException(e);
        }
        commandArgs.put("remoteUserID", remoteUserID);
        return commandArgs;
    }

    /**
     * Parses the response text with the shared mapper into the requested type, wrapping any parse
     * failure as DirectoryException.
     */
    private <T> T getResponseValue(Class<T> returnType, String s) {
        try {
            T value;
            // This is true only when returnType is Map or Object, and a JSON object is then read
            // as a HashMap of String to Object.
            if (returnType.isAssignableFrom(Map.class)) {
                TypeReference<HashMap<String, Object>> typeRef =
                                new TypeReference<HashMap<String, Object>>() {
                                };
                HashMap<String, Object> o = responseHandler.getMapper().readValue(s, typeRef);
                @SuppressWarnings("unchecked")
                T m = (T) o;
                value = m;
            }
            else {
                // For other types the body must be JSON of that type. For String.class, for
                // example, the token body must be a quoted literal such as "abc" with its quotes.
                value = responseHandler.getMapper().readValue(s, returnType);
            }
            return value;
        }
        catch (Exception e) {
            throw new DirectoryException(e);
        }
    }

    @Override
    public <T> T invokeCommand(String commandName, Map<String, Object> commandArgs, Class<T> returnType)
            throws DirectoryException, DirectoryUnavailableException {
        if (OnlineServerDetector.getCurrentBaseUrl() != null) {
            try {
                return invokeCommand(commandName, commandArgs, returnType, HttpPostBodyStyle.JSON, true);
            }
            catch (Exception e) {
                // An unreachable host while the detector is stopped only restarts detection and
                // logs at debug level; control then reaches the final throw.
                if (e instanceof DirectoryUnavailableException && OnlineServerDetector.isDetectorStopped()) {
                    journalLogger.debug( "001", e );
                    OnlineServerDetector.startServerDetector();
                }
                else {
                    journalLogger.warn( "001", e );
                    // Every other failure, including a DirectoryException from a rejected command,
                    // is logged and rethrown as DirectoryUnavailableException.
                    throw new DirectoryUnavailableException(e);
                }
            }
        }
        else if (!OnlineServerDetector.isDetectorStopped()) {
            OnlineServerDetector.startServerDetector();
        }
        throw new DirectoryUnavailableException();
    }

    protected <T> T invokeCommand(String commandName, Map<String, Object> commandArgs, Class<T> returnType,
                    HttpPostBodyStyle postStyle, boolean retryOnAuthFailure) throws DirectoryException,
                    DirectoryUnavailableException {
        // A null client triggers connection setup and authentication before the request is built.
        if (httpclient == null) {
            establishConnection();
        }
        HttpPost webResource =
                        new HttpPost(OnlineServerDetector.getCurrentBaseUrl() + "/api/command/" + commandName);
        webResource.addHeader("Accept", ContentType.APPLICATION_JSON.getMimeType());
        // Copies the arguments so the caller's map is not changed by adding the token.
        commandArgs = new HashMap<>(commandArgs);
        commandArgs.put("axsrft", axsrft);
        webResource.setEntity(createRequestEntity(commandArgs, postStyle, webResource));
        try {
            String s = httpclient.execute(webResource, responseHandler);
            return getResponseValue(returnType, s);
        }
        catch (AuthorizeException e) {
            if (e.isAxsrft()) {
                // An invalid token is replaced in place while the client and its cookies are kept.
                axsrft = invokeCommand(AXSRFT_COMMAND_NAME, getAuthArgs(), String.class, HttpPostBodyStyle.FORM, false);
            }
            else {
                // For other authorization failures close() nulls the client, so the retry below
                // rebuilds the connection and fetches a new token.
                close();
            }
            if (retryOnAuthFailure) {
                // The retry passes false, so at most one retry happens. The old token still in the
                // copied arguments is overwritten with the current one.
                return invokeCommand(commandName, commandArgs, returnType, postStyle, false);
            }
            throw new DirectoryException(e);
        }
        catch (IOException e) {
            // A refused or unreachable host counts as unavailability; every other I/O error is
            // wrapped as DirectoryException.
            if (e instanceof HttpHostConnectException) {
                throw new DirectoryUnavailableException();
            }
            throw new DirectoryException(e);
        }

    }

    @Override
    public boolean isOnline() {
        // True only when the detector is stopped and a base URL is known; with no base URL the
        // session is never online.
        return OnlineServerDetector.isDetectorStopped() && OnlineServerDetector.getCurrentBaseUrl() != null;
    }

}
