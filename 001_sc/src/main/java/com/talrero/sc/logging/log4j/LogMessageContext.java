/*
 * Holds string properties for one log message in a map. Three well-known keys have typed
 * accessors, and any other key goes through the general accessors.
 */
package com.talrero.sc.logging.log4j;

import java.util.HashMap;
import java.util.Map;

public class LogMessageContext {
	// optional property names
	public static final String USER_ID_PROP_KEY = "webm.logger.user.id";
	public static final String SESSION_ID_PROP_KEY = "webm.logger.session.id";
	public static final String REQUEST_ID_PROP_KEY = "webm.logger.request.id";

	// optional properties
	private Map<String, String> optionalProps = new HashMap<String, String>();

	private LogMessageContext() {
	}

	/**
	 * Each call returns a new, empty context; nothing is shared between callers.
	 */
	public static final LogMessageContext getInstance() {
		return new LogMessageContext();
	}

	// ////////////////////////////////////
	// Well-known optional properties
	// ////////////////////////////////////

	public final String getUserId() {
		return optionalProps.get(USER_ID_PROP_KEY);
	}

	public final void setUserId(final String inId) {
		setOptionalProperty(USER_ID_PROP_KEY, inId);
	}

	public final String getSessionId() {
		return optionalProps.get(SESSION_ID_PROP_KEY);
	}

	public final void setSessionId(final String inId) {
		setOptionalProperty(SESSION_ID_PROP_KEY, inId);
	}

	public final String getRequestId() {
		return optionalProps.get(REQUEST_ID_PROP_KEY);
	}

	public final void setRequestId(final String inId) {
		setOptionalProperty(REQUEST_ID_PROP_KEY, inId);
	}

	// ///////////////////////////////////
	// General optional properties
	// ///////////////////////////////////

	public final String getOptionalProperty(final String inKey) {
		return optionalProps.get(inKey);
	}

	/**
	 * Returns a snapshot array of the current keys. getOptionalProperties, by contrast, hands out
	 * the internal map itself, so changes made through it show up in every getter.
	 */
	public final String[] getOptionalPropertyKeys() {
		return optionalProps.keySet().toArray(new String[optionalProps.size()]);
	}

	public final Map<String, String> getOptionalProperties() {
		return this.optionalProps;
	}

	/**
	 * A null value removes the key instead of storing null, so getters return null for both
	 * never-set and cleared properties.
	 */
	public final void setOptionalProperty(final String inKey, final String inValue) {
		if (inValue == null) {
			if (optionalProps.containsKey(inKey))
				optionalProps.remove(inKey);
		} else {
			optionalProps.put(inKey, inValue);
		}
	}

}
