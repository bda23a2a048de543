/*
 * Talks to a remote front-end server's command API over HTTP or HTTPS on behalf of one directory
 * user. The first call to invokeCommand builds a client with a cookie store through
 * establishConnection, which logs in with a form post to the impersonateandgetaxsrft command and
 * keeps the returned token in axsrft. Every later command copies its arguments, adds that token
 * and posts them as JSON or form data. A response handler turns 401 into AuthorizeException and
 * other non-2xx statuses into RemoteException. An authorization failure closes the client, so the
 * next attempt reconnects and logs in again.
 */
package com.talrero.sc.calendar.rest.impl;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrero.caf.common.CipherUtil;
import com.talrero.caf.common.StringTools;
import com.talrero.sc.calendar.CalendarException;
import com.talrero.sc.calendar.remote.impl.AbstractCalendarManager;
import com.talrero.sc.logging.log4j2.logger.WmJournalLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.EntityBuilder;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;

public class CalendarManager extends AbstractCalendarManager {

	/**
	 * Chooses how invokeCommand encodes the argument map: JSON serializes every value, while FORM
	 * sends only String values as url-encoded pairs.
	 */
	private enum HttpPostBodyStyle {JSON, FORM};
	
	
	private String frontEndUrl = null;
	/**
	 * Null until establishConnection runs, and null again after close; invokeCommand treats null
	 * as the signal to reconnect.
	 */
	private CloseableHttpClient httpclient;
	private WmJournalLogger journalLogger; 
	/**
	 * User to impersonate at login; when null, establishConnection impersonates sysadmin instead.
	 */
	private String asDirectoryUserID;

	/**
	 * Token returned by the login command; once set, invokeCommand adds it to every request's
	 * arguments under the key axsrft.
	 */
	private String axsrft;

	public CalendarManager(
			String asDirectoryUserID, 
			WmJournalLogger journalLogger) {
		super(asDirectoryUserID);
		this.asDirectoryUserID = asDirectoryUserID;
		this.journalLogger = journalLogger;
	}
	
	protected void establishConnection() throws CalendarException {
		// Get the Front-end URL
		frontEndUrl = System.getProperty(CalendarSystem.SYSTEM_PROP_MWS_FRONTENDURL, 
				"http://localhost:8585");

		RequestConfig globalConfig = RequestConfig.custom()
				.setCookieSpec(CookieSpecs.DEFAULT)
				.build();
		
		CookieStore cookieStore = new BasicCookieStore();
		HttpClientContext context = HttpClientContext.create();
		context.setCookieStore(cookieStore);
		
		// Only https URLs load a keystore. Any failure while reading the SSL properties,
		// decrypting the password or opening the store surfaces as CalendarException.
		if (frontEndUrl.startsWith("https:")) {
			try {
				// Set up the HTTPS socket factory
				String keyStorePath = System.getProperty(CalendarSystem.SYSTEM_PROP_MWS_SSL_KEYSTORE_PATH);
				String keyStoreType = System.getProperty(CalendarSystem.SYSTEM_PROP_MWS_SSL_KEYSTORE_TYPE);
				String keyStorePassword = CipherUtil.decrypt(System.getProperty(CalendarSystem.SYSTEM_PROP_MWS_SSL_KEYSTORE_PASSWORD));
				List<String> supportedSslProtocolsList = StringTools.getListFromCsv(
						System.getProperty(CalendarSystem.SYSTEM_PROP_MWS_SSL_SUPPORTED_PROTOCOLS), false);
				
				String[] supportedSslProtocols = null;
				// An absent or empty protocol list falls back to the defaults held by
				// CalendarSystem.
				if (supportedSslProtocolsList != null && !supportedSslProtocolsList.isEmpty()) {
					supportedSslProtocols = supportedSslProtocolsList.toArray(new String[supportedSslProtocolsList.size()]);
				}
				else {
					supportedSslProtocols = CalendarSystem.DEFAULT_MWS_SSL_CLIENT_ENABLED_PROTOCOLS;
				}
				
				List<String> supportedSslCipherSuitesList = StringTools.getListFromCsv(
						System.getProperty(CalendarSystem.SYSTEM_PROP_MWS_SSL_SUPPORTED_CIPHER_SUITES), false);
				String[] supportedSslCipherSuites = null;
				if (supportedSslCipherSuitesList != null && !supportedSslCipherSuitesList.isEmpty()) {
					supportedSslCipherSuites = supportedSslCipherSuitesList.toArray(new String[supportedSslCipherSuitesList.size()]);
				}
				else {
					// Null leaves the cipher suites to the socket factory's defaults.
					supportedSslCipherSuites = null;
				}
				
				
				// The keystore serves only as trust material for the server certificate; no client
				// key is loaded from it.
				KeyStore trustStore  = KeyStore.getInstance(keyStoreType);
				File keystoreFile = new File(keyStorePath);
				try (FileInputStream instream = new FileInputStream(keystoreFile)) {
					trustStore.load(instream, keyStorePassword.toCharArray());
				}
				SSLContext sslcontext = SSLContexts.custom()
						.loadTrustMaterial(trustStore, null)
						.build();

				// Verify the server host name against its certificate.
				HostnameVerifier hostnameVerifier = SSLConnectionSocketFactory.getDefaultHostnameVerifier();
				SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(sslcontext, 
						supportedSslProtocols, supportedSslCipherSuites, hostnameVerifier);
				
				httpclient = HttpClients.custom()
						.setDefaultRequestConfig(globalConfig)
						.setDefaultCookieStore(cookieStore)
						.setSSLSocketFactory(sslsf)
						.build();
			}
			catch (Exception e) {
				throw new CalendarException(e);
			}
		}
		else {
			httpclient = HttpClients.custom()
					.setDefaultRequestConfig(globalConfig)
					.setDefaultCookieStore(cookieStore)
					.build();
		}
		
		// Login form fields: the client user name (default WEBM_CLUSTERUSER), the decrypted client
		// password and the user to impersonate.
		String remoteUserID = "sysadmin";
		if (asDirectoryUserID != null) {
			remoteUserID = asDirectoryUserID;
		}
		Map<String, Object> commandArgs = new HashMap<String, Object>();
		commandArgs.put("j_username", 
				System.getProperty(CalendarSystem.SYSTEM_PROP_MWS_CLIENT_USERNAME, "WEBM_CLUSTERUSER"));
		try {
			commandArgs.put("j_password",
					CipherUtil.decrypt(System.getProperty(CalendarSystem.SYSTEM_PROP_MWS_CLIENT_PASSWORD,
							"{AES}Y5IgMqjfvkgbg7p5VUZztw==")));
		}
		catch (Exception e) {
			throw new CalendarException(e);
		}
		commandArgs.put("remoteUserID", remoteUserID);
		// Sent as a form post without retry. The body must be a JSON string, because String.class
		// is read through the JSON mapper.
		axsrft = invokeCommand("impersonateandgetaxsrft", commandArgs, String.class, HttpPostBodyStyle.FORM, false);
	}

	protected String url(String relativePath) {
		return String.format("%s%s", frontEndUrl, relativePath);
	}

	/**
	 * Public entry point: posts JSON and allows one retry after an authorization failure.
	 */
	public <T> T invokeCommand(String commandName, Map<String, Object> commandArgs, Class<T> returnType) throws CalendarException {
		// Default is to use the mws REST command over JSON
		return invokeCommand(commandName, commandArgs, returnType, HttpPostBodyStyle.JSON, true);

	}
	
	protected <T> T invokeCommand(String commandName, Map<String, Object> commandArgs, Class<T> returnType, HttpPostBodyStyle postStyle, boolean retryOnAuthFailure) throws CalendarException {
		
		if(httpclient == null) {
			establishConnection();
		}

		// Copies the map so adding the token leaves the caller's map unchanged. On a retry, the
		// copy's old token is replaced by the fresh one from the new login.
		if (axsrft != null) {
			commandArgs = new HashMap<>(commandArgs);
			commandArgs.put("axsrft", axsrft);
		}

		ObjectMapper mapper = new ObjectMapper();

		HttpPost webResource = new HttpPost(url(
				String.format("/api/command/%s", commandName)));
		webResource.addHeader("Accept", ContentType.APPLICATION_JSON
				.getMimeType());
		HttpEntity entity = null;
		switch(postStyle) {
		case FORM:
			// Do a standard form post
			webResource.addHeader("Content-Type", ContentType.APPLICATION_FORM_URLENCODED.toString());
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			
			// Values that are not Strings are dropped with a warning, so {j_username: "u", count:
			// 5} posts only j_username=u.
			Set<Map.Entry<String, Object>> entrySet = commandArgs.entrySet();
			for(Map.Entry<String, Object> entry : entrySet) {
				String key = entry.getKey();
				Object value = entry.getValue();
				if(entry.getValue() instanceof String) {
					nvps.add(new BasicNameValuePair(key, (String)value));
				}
				else {
					journalLogger.warn("001", "The value for command argument " + key + "is not a string");
				}
			}
			
			entity = EntityBuilder.create().setParameters(nvps).build();
			break;
		default:
		case JSON:
			// default is to use JSON
			webResource.addHeader("Content-Type", ContentType.APPLICATION_JSON.toString());
			
			String jsonReqBody;
			try {
				jsonReqBody = mapper.writeValueAsString(commandArgs);
			} catch (JsonGenerationException e) {
				throw new CalendarException(e);
			} catch (JsonMappingException e) {
				throw new CalendarException(e);
			} catch (IOException e) {
				throw new CalendarException(e);
			}
			entity = EntityBuilder.create().setContentType(ContentType.APPLICATION_JSON).setText(jsonReqBody).build();
			break;
		}

		webResource.setEntity(entity);

		ResponseHandler<String> responseHandler = new ResponseHandler<String>() {
			@Override
			public String handleResponse(HttpResponse response)
					throws ClientProtocolException, IOException {
				
				HttpEntity entity = response.getEntity();
				ContentType responseContentType = ContentType.getOrDefault(entity);
				String messageText = entity != null ? EntityUtils.toString(entity) : null; 
				int status = response.getStatusLine().getStatusCode();
				// Any 2xx status returns the raw body, which is null when the response has no
				// entity.
				if (status >= 200 && status < 300) {
					return messageText;
				}
				// A 401 becomes AuthorizeException, which invokeCommand catches separately to
				// trigger the retry; a JSON body is parsed into the exception's error map.
				if (status == 401) {
					if (ContentType.APPLICATION_JSON.getMimeType().equals(responseContentType.getMimeType())) {
						// Process error response in JSON
						TypeReference<HashMap<String,String>> typeRef 
						= new TypeReference<HashMap<String,String>>() {};
						HashMap<String,String> errorInfo = mapper.readValue(messageText, typeRef);
						throw new AuthorizeException(errorInfo);
					}
					else {
						throw new AuthorizeException(response.getStatusLine().toString());
					}
				}
				// A 403 and every other non-2xx status become RemoteException. As
				// ClientProtocolException subtypes, these leave execute and end up wrapped in
				// CalendarException.
				if (status == 403) {
					if (ContentType.APPLICATION_JSON.getMimeType().equals(responseContentType.getMimeType())) {
						// Process error response in JSON
						TypeReference<HashMap<String,String>> typeRef 
						= new TypeReference<HashMap<String,String>>() {};
						HashMap<String,String> errorInfo = mapper.readValue(messageText, typeRef);
						throw new RemoteException(errorInfo);
					}
					else {
						throw new RemoteException("Forbidden due to: " + response.getStatusLine().toString());
					}
				}
				else {
					if (ContentType.APPLICATION_JSON.getMimeType().equals(responseContentType.getMimeType())) {
						// Process error response in JSON
						TypeReference<HashMap<String,String>> typeRef 
						= new TypeReference<HashMap<String,String>>() {};
						HashMap<String,String> errorInfo = mapper.readValue(messageText, typeRef);
						throw new RemoteException(errorInfo);
					}
					else {
						throw new RemoteException("Unexpected response status: " +
								response.getStatusLine().toString());
					}
				}
			}	
		};
		try {
			String s = httpclient.execute(webResource, responseHandler);
			
			try {
				// A success without a body is treated as an error.
				if (s == null) {
					throw new IOException("No response body for command " + commandName);
				}
				T value;
				// True for a Map or Object return type, and both receive a HashMap of the parsed
				// JSON object; other types are bound directly by the mapper.
				if (returnType.isAssignableFrom(Map.class)) {
					// Read maps through an explicit HashMap type reference
					TypeReference<HashMap<String,Object>> typeRef 
					= new TypeReference<HashMap<String,Object>>() {};
					HashMap<String,Object> o = mapper.readValue(s, typeRef);
					T m = (T) o; 
					value = m;
				}
				else {
					value = mapper.readValue(s, returnType);
				}

				return value;
			} catch (IOException e) {
				throw new CalendarException(e);
			}
		} 
		catch (AuthorizeException e) {
			// Clear client and retry once
			this.close();
			// The client is closed first so the recursive call reconnects and logs in again. The
			// recursion passes false, so at most one retry happens, and a second 401 becomes
			// CalendarException.
			if (retryOnAuthFailure) {
				return invokeCommand(commandName, commandArgs, returnType, postStyle, false);
			}
			else {
				throw new CalendarException(e);
			}
			
		}
		catch (ClientProtocolException e) {
			throw new CalendarException(e);
		} catch (IOException e) {
			throw new CalendarException(e);
		}
		
	}

	/**
	 * Setting the field to null after closing makes the next invokeCommand reconnect; a failure
	 * while closing is only logged.
	 */
	public void close() {
		if (httpclient != null) {
			try {
				httpclient.close();
			} catch (IOException e) {
				journalLogger.warn("001", e);
			}
			httpclient = null;
		}
	}
	
	/**
	 * Base class of exception for extracting error info from rest response
	 *
	 */
	public static class RemoteException extends ClientProtocolException {
		
		private static final long serialVersionUID = -3742763481814475969L;
		
		private Map<String, String> errorInfo;

		/**
		 * Uses the map's message entry as the exception message, which is null when that entry is
		 * absent.
		 */
		public RemoteException(Map<String, String> errorInfo) {
			super(errorInfo.get("message"));
			this.errorInfo = errorInfo;
		}
		
		/**
		 * Used when the body is not JSON; the error map is then empty rather than null.
		 */
		public RemoteException(String message) {
			super(message);
			errorInfo = Collections.emptyMap();
		}
		
		public Map<String, String> getErrorInfo() {
			return Collections.unmodifiableMap(errorInfo);
		}
	}
	
	/**
	 * Authorization exception extracted from rest response
	 *
	 */
	public static class AuthorizeException extends RemoteException {
		
		private static final long serialVersionUID = -3742763481814475969L;

		/**
		 * Same error handling as its parent. The separate type lets invokeCommand tell
		 * authorization failures apart from other remote errors.
		 */
		public AuthorizeException(Map<String, String> errorInfo) {
			super(errorInfo);
		}

		public AuthorizeException(String message) {
			super(message);
		}
	}
}
