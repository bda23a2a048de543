package com.talrero.sc.directory.rest.impl;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrero.caf.common.CipherUtil;
import com.talrero.caf.common.StringTools;
import com.talrero.sc.directory.DirectoryException;
import com.talrero.sc.directory.IDirectoryPrincipalListener;
import com.talrero.sc.directory.IDirectoryRoleResolver;
import com.talrero.sc.directory.IDirectorySession;
import com.talrero.sc.directory.IDirectorySystem;
import com.talrero.sc.directory.IDirectoryUser;
import com.talrero.sc.directory.Transport;

import java.net.URI;
import java.nio.charset.Charset;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketConnect;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketError;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;
import org.eclipse.jetty.websocket.client.ClientUpgradeRequest;
import org.eclipse.jetty.websocket.client.WebSocketClient;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;

/**
 * An implementation of {@link com.talrero.sc.directory.IDirectorySystem} that updates the Cluster Directory
 * Service (CDS) using the CDS REST API.
 * <br/>
 * The {@link #getTransport()} for this class is
 * {@link com.talrero.sc.directory.Transport#REST}.
 * <br/>
 * Note that it is instantiated, started and activated using the OSGI framework.
 * <br/>
 * The following system properties are specific to this implementation:
 * <ul>
 *     <li>{@link #SYSTEM_PROP_MWS_FRONTENDURL} : the front-end url of the MWS.
 *     default is "http://localhost:8585".</li>
 *     <li>{@link #SYSTEM_PROP_MWS_SSL_KEYSTORE_PATH} : the key store is needed for wss URLs.  This configures
 *     the location of the key store.</li>
 *     <li>{@link #SYSTEM_PROP_MWS_SSL_KEYSTORE_TYPE} : the key store is needed for wss URLs.  This configures
 *     the keystore type.</li>
 *     <li>{@link #SYSTEM_PROP_MWS_SSL_KEYSTORE_PASSWORD} : the key store is needed for wss URLs.  This configures
 *     the encrypted password used when accessing the key store.</li>
 *     <li>{@link #SYSTEM_PROP_MWS_SSL_SUPPORTED_PROTOCOLS} : the supported protocols for SSL, as a CSV list.
 *     This defaults to "TLSv1,TLSv1.1,TLSv1.2".</li>
 *     <li>{@link #SYSTEM_PROP_MWS_SSL_SUPPORTED_CIPHER_SUITES} : the supported cipher suites for SSL.  This is a
 *     CSV list; if it is not set, the defaults of the SSL implementation are used.</li>
 *     <li>{@link #SYSTEM_PROP_MWS_CLIENT_USERNAME} : the username the REST API will use to authenticate itself
 *     to the MWS front-end.  The default is "WEBM_CLUSTERUSER".</li>
 *     <li>{@link #SYSTEM_PROP_MWS_CLIENT_PASSWORD} : the encrypted password for the user which the REST API will
 *     use to authenticate itself to the MWS front-end.</li>
 * </ul>
 */
@Component(immediate = true, service = { IDirectorySystem.class })
public class DirectorySystem extends com.talrero.sc.directory.impl.DirectorySystem {
	
	/**
	 * The system property that can be set to change the MWS front end url.  The default value will be "http://localhost:8585".
	 */
	public static final String SYSTEM_PROP_MWS_FRONTENDURL =
			"com.talrero.sc.mws.frontEndUrl";
	
	/**
	 * The system property that can be set to change the MWS SSL keystore path.
	 */
	public static final String SYSTEM_PROP_MWS_SSL_KEYSTORE_PATH =
			"com.talrero.sc.mws.ssl.keyStorePath";
	
	/**
	 * The system property that can be set to change the MWS SSL keystore type.
	 */
	public static final String SYSTEM_PROP_MWS_SSL_KEYSTORE_TYPE =
			"com.talrero.sc.mws.ssl.keyStoreType";
	
	/**
	 * The system property that can be set to change the encrypted MWS SSL keystore password.
	 */
	public static final String SYSTEM_PROP_MWS_SSL_KEYSTORE_PASSWORD =
			"com.talrero.sc.mws.ssl.keyStorePassword";
	
	/**
	 * The system property that can be set to change the MWS SSL supported protocols.  The default value will be
	 * {@link #DEFAULT_MWS_SSL_CLIENT_ENABLED_PROTOCOLS}.
	 */
	public static final String SYSTEM_PROP_MWS_SSL_SUPPORTED_PROTOCOLS =
			"com.talrero.sc.mws.ssl.supportedProtocols";
	
	// Used when SYSTEM_PROP_MWS_SSL_SUPPORTED_PROTOCOLS is unset or parses to an empty list.
	public static final String[] DEFAULT_MWS_SSL_CLIENT_ENABLED_PROTOCOLS =
			new String[] {"TLSv1", "TLSv1.1", "TLSv1.2"};
	
	/**
	 * The system property that can be set to change the MWS SSL supported cipher suites.  The default value will be nothing, meaning leave it up to the defaults enabled by whatever the implementation is.
	 */
	public static final String SYSTEM_PROP_MWS_SSL_SUPPORTED_CIPHER_SUITES =
			"com.talrero.sc.mws.ssl.supportedCipherSuites";
		
	/**
	 * The system property that can be set to change the MWS clustered user credentials.  The default value will be "WEBM_CLUSTERUSER".
	 */
	public static final String SYSTEM_PROP_MWS_CLIENT_USERNAME =
			"com.talrero.sc.mws.clientUser";
	
	/**
	 * The system property that can be set to change the encrypted password of the MWS clustered user.
	 */
	public static final String SYSTEM_PROP_MWS_CLIENT_PASSWORD =
			"com.talrero.sc.mws.clientPassword";
	
	
	// the websocket client
	private WebSocketClient websocketClient;
	
	@Override
	@Activate
	protected void activate(Map<String, Object> config) {
		super.activate(config);
	}
	
	@Override
	@Deactivate
	protected void deactivate() {
		super.deactivate();
	}
	
	@Override
	public void close() {
		// Clearing under the same lock that addDirectoryPrincipalListener holds means no listener
		// is added halfway through a close.
		synchronized(listeners) {
			listeners.clear();
			
			// stop the web socket client
			try {
				// Setting the client to null is what lets the next addDirectoryPrincipalListener build
				// and connect a new one.
				if(this.websocketClient != null) {
					stopInBackground(this.websocketClient);
					this.websocketClient = null;
				}
			} catch(Exception e) {
				this.journalLogger.error("003", e.getMessage(), e);
			}
		}
	}
	
	// stops a web socket client on a thread of its own, so the caller never waits on the client's threads
	private void stopInBackground(final WebSocketClient client) {
		new Thread(() -> {
			try {
				client.stop();
			} catch(Exception e) {
				this.journalLogger.error("003", e.getMessage(), e);
			}
		}).start();
	}
	
	@Override
	public Transport getTransport() {
		return Transport.REST;
	}
	
	@Override
	public void addDirectoryPrincipalListener(IDirectoryPrincipalListener listener) {
		
		try {
			// This lock guards both the listener list and creation of websocketClient, so
			// concurrent first registrations create only one client.
			synchronized (this.listeners) {
				this.listeners.add(listener);
				
				// connect the websocket client when it is not yet running
				if(this.websocketClient == null) {
					try {
						// determine the front-end url
						String frontEndUrl = System.getProperty(SYSTEM_PROP_MWS_FRONTENDURL, "http://localhost:8585");
						
						// make it into ws or wss
						frontEndUrl = frontEndUrl.replace("http:", "ws:");
						frontEndUrl = frontEndUrl.replace("https:", "wss:");
						
						// create the destination URI.
						String destUri = String.format("%s/api/cds/listener", frontEndUrl);
						
						// Any failure from here on, including a malformed URI, is caught by the
						// Throwable handler below and logged. The listener stays registered.
						URI endpointURI = new URI(destUri);
						
						// create the web socket client
						if("wss".equals(endpointURI.getScheme())) {
							// if wss, setup the SSL configuration.
							String keyStorePath = System.getProperty(SYSTEM_PROP_MWS_SSL_KEYSTORE_PATH);
							String keyStoreType = System.getProperty(SYSTEM_PROP_MWS_SSL_KEYSTORE_TYPE);
							String keyStorePassword = CipherUtil.decrypt(
									System.getProperty(SYSTEM_PROP_MWS_SSL_KEYSTORE_PASSWORD));
							
							List<String> supportedSslProtocolsList =
									StringTools.getListFromCsv(
											System.getProperty(SYSTEM_PROP_MWS_SSL_SUPPORTED_PROTOCOLS),
											false);
							
							String[] supportedSslProtocols = null;
							// An unset or empty property falls back to the default protocol list.
							if(supportedSslProtocolsList != null && !supportedSslProtocolsList.isEmpty()) {
								supportedSslProtocols = supportedSslProtocolsList.toArray(
										new String[supportedSslProtocolsList.size()]);
							} else {
								supportedSslProtocols = DEFAULT_MWS_SSL_CLIENT_ENABLED_PROTOCOLS;
							}
							
							List<String> supportedSslCipherSuitesList =
									StringTools.getListFromCsv(
											System.getProperty(SYSTEM_PROP_MWS_SSL_SUPPORTED_CIPHER_SUITES),
											false);
							
							String[] supportedSslCipherSuites = null;
							// A null value leaves the cipher suites to the SSL implementation's
							// defaults. It is only applied when it is non-null.
							if(supportedSslCipherSuitesList != null && !supportedSslCipherSuitesList.isEmpty()) {
								supportedSslCipherSuites = supportedSslCipherSuitesList.toArray(new String[supportedSslCipherSuitesList.size()]);
							} else {
								supportedSslCipherSuites = null;
							}
									 
							SslContextFactory sslContextFactory = new SslContextFactory();
							sslContextFactory.setKeyStoreType(keyStoreType);
							sslContextFactory.setKeyStorePath(keyStorePath);
							sslContextFactory.setKeyStorePassword(keyStorePassword);
							sslContextFactory.setIncludeProtocols(supportedSslProtocols);
							
							if(supportedSslCipherSuites != null) {
								sslContextFactory.setIncludeCipherSuites(supportedSslCipherSuites);
							}
							
							this.websocketClient = new WebSocketClient(sslContextFactory);
						} else {
							this.websocketClient = new WebSocketClient();
						}
						
						PrincipalListenerWebSocket socket = new PrincipalListenerWebSocket();
						socket.client = this.websocketClient;
						
						// The client must be started before connect is called on it.
						this.websocketClient.start();
						ClientUpgradeRequest request = new ClientUpgradeRequest();
						
						// setup request headers for authentication to the destination
						String username = System.getProperty(SYSTEM_PROP_MWS_CLIENT_USERNAME, "WEBM_CLUSTERUSER");
						String password = null;
						
						try {
							// A decrypt failure is wrapped as a DirectoryException. The catch
							// below then logs it rather than letting it reach the caller.
							password = CipherUtil.decrypt(System.getProperty(SYSTEM_PROP_MWS_CLIENT_PASSWORD,
									"{AES}ENCRYPTED_PASSWORD_PLACEHOLDER"));
						} catch(Exception e) {
							throw new DirectoryException(e);
						}
						
						// The header is Basic with Base64 of UTF-8 "user:password". For example,
						// "user:pw" gives "Basic dXNlcjpwdw==".
						String basicAuth = "Basic " + Base64.getEncoder().encodeToString(
								String.format("%s:%s", username, password).getBytes(Charset.forName("UTF-8")));
						
						request.setHeader("Authorization", basicAuth);
						
						Future<Session> connect = this.websocketClient.connect(socket, endpointURI, request);
						// This waits at most 30 seconds for the handshake. A timeout or a refused
						// connection is logged below, and the call still returns normally.
						connect.get(30L, TimeUnit.SECONDS);
						if (this.journalLogger.isDebugEnabled()) {
							this.journalLogger.debugString(String.format("Connecting to : %s", endpointURI));
						}
					} catch (Throwable t) {
						this.journalLogger.error("003", t.getMessage(), t);
						// drop a client that did not connect, so that a later registration tries again
						if(this.websocketClient != null) {
							stopInBackground(this.websocketClient);
							this.websocketClient = null;
						}
					}
				}
			}
		} catch (NoClassDefFoundError e) {
			// This rethrows a NoClassDefFoundError raised outside the inner try with a classpath
			// hint, keeping the original as its cause.
			NoClassDefFoundError noClassDefFoundError = new NoClassDefFoundError("A required class was missing from the classpath.  Please ensure that the common/lib/cds/*.jar files are in your classpath.");
			noClassDefFoundError.initCause(e);
			throw noClassDefFoundError;
		}
	}
	
	@Override
	public void removeDirectoryPrincipalListener(IDirectoryPrincipalListener listener) {
		synchronized (this.listeners) {
			this.listeners.remove(listener);
			// Removing the last listener shuts down the websocket. Calling close re-enters the
			// listeners monitor, which Java allows for the same thread.
			if (this.listeners.isEmpty()) {
				close();
			}
		}
	}
	
	@Override
	public void addDirectoryRoleResolver(IDirectoryRoleResolver resolver) {
		// Role resolvers are not supported by the REST transport.
		throw new UnsupportedOperationException();
	}
	
	@Override
	public void removeDirectoryRoleResolver(IDirectoryRoleResolver resolver) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public IDirectorySession createSession() throws DirectoryException {
		// This creates a session with no directory user.
		return createSession(null);
	}
	
	@Override
	public IDirectorySession createSession(IDirectoryUser directoryUser) {
		return new DirectorySession(directoryUser, this.journalLogger);
	}
	
	@Override
	@Deprecated
	public void destroySession(IDirectorySession session) {
		try {
			// Close failures are logged as warnings, never thrown.
			session.close();
		} catch (Exception e) {
			this.journalLogger.warn("001", e.getMessage(), e);
		}
	}
	
	// This does nothing for the REST transport.
	@Override
	public void refreshPrincipal(String principalID) throws DirectoryException {
	}
	
	@Override
	public void checkPrerequisites() throws DirectoryException {
		// check for the system properties specified.
		//     {@link #SYSTEM_PROP_MWS_FRONTENDURL}
		//     {@link #SYSTEM_PROP_MWS_SSL_KEYSTORE_PATH}
		//     {@link #SYSTEM_PROP_MWS_SSL_KEYSTORE_TYPE}
		//     {@link #SYSTEM_PROP_MWS_SSL_KEYSTORE_PASSWORD}
		String property = System.getProperty(SYSTEM_PROP_MWS_FRONTENDURL);
		
		if((property == null) || (property.isEmpty())) {
			throw new DirectoryException("010", new Object[] {SYSTEM_PROP_MWS_FRONTENDURL});
		}
		
		// The keystore properties are only required when the front-end URL uses https.
		if(property.startsWith("https://")) {
			property = System.getProperty(SYSTEM_PROP_MWS_SSL_KEYSTORE_PATH);
			
			if((property == null) || (property.isEmpty())) {
				throw new DirectoryException("010",
						new Object[] {SYSTEM_PROP_MWS_SSL_KEYSTORE_PATH});
			}
			
			property = System.getProperty(SYSTEM_PROP_MWS_SSL_KEYSTORE_TYPE);
			
			if((property == null) || (property.isEmpty())) {
				throw new DirectoryException("010", new Object[] {SYSTEM_PROP_MWS_SSL_KEYSTORE_TYPE});
			}
			
			property = System.getProperty(SYSTEM_PROP_MWS_SSL_KEYSTORE_PASSWORD);
			
			if((property == null) || (property.isEmpty())) {
				throw new DirectoryException("010",
						new Object[] {SYSTEM_PROP_MWS_SSL_KEYSTORE_PASSWORD});
			}
		}
	}
	
	// Text messages are limited to 64 * 1024 = 65536 characters.
	@WebSocket(maxTextMessageSize = 64 * 1024)
	public class PrincipalListenerWebSocket {
		private Session session;
		private WebSocketClient client;
		
		@OnWebSocketClose
		public void onClose(int statusCode, String reason) {
			if (journalLogger.isDebugEnabled()) {
				journalLogger.debugString(String.format("Connection closed: %d - %s", statusCode, reason));
			}
			// When the server closes the connection, the whole client is stopped and cleared so
			// that a later listener registration reconnects.
			this.session = null;
			
			// stop the web socket client
			try {
				synchronized (listeners) {
					if(websocketClient == this.client) {
						websocketClient = null;
					}
				}
				if(this.client != null) {
					stopInBackground(this.client);
				}
			} catch(Exception e) {
				journalLogger.error("003", e.getMessage(), e);
			}
		}
		
		@OnWebSocketConnect
		public void onConnect(Session session) {
			if (journalLogger.isDebugEnabled()) {
				journalLogger.debugString(String.format("Got connect: %s", session));
			}
			this.session = session;
		}
		
		/**
		 * Parse the message JSON and pass the principal action to the listeners.
		 * @param json
		 */
		@OnWebSocketMessage
		public void onMessage(String json) {
			try {
				if (journalLogger.isDebugEnabled()) {
					journalLogger.debugString(String.format("Recieved message: %s", json));
				}
				
				// parse the incoming JSON
				ObjectMapper mapper = new ObjectMapper();
				// The anonymous subclass keeps the generic type HashMap<String,Object> for
				// Jackson.
				TypeReference<HashMap<String,Object>> typeRef = new TypeReference<HashMap<String,Object>>() {};
				HashMap<String,Object> o = mapper.readValue(json, typeRef);
				
				String principalID = (String) o.get("principalID");
				// The message is expected to look like {"principalID":"p","action":1}. A missing
				// or non-integer action throws, so the message is logged and dropped without
				// reaching any listener.
				int action = (Integer) o.get("action");
				
				// send to listeners.
				synchronized (listeners) {
					// Listeners are called while holding the lock, so add and remove calls block
					// until dispatch finishes.
					for (IDirectoryPrincipalListener listener : listeners) {
						listener.onAction(principalID, action);
					}
				}
			} catch (Exception e) {
				journalLogger.error("003", e.getMessage(), e);
			}
		}
		
		@OnWebSocketError
		public void onError(Session session, Throwable e) {
			// Errors are only logged. Reconnection relies on onClose clearing the client.
			journalLogger.error("003", e.getMessage(), e);
		}
	}
}
