package com.talrero.sc.directory.rest.exceptions;

import java.util.Collections;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;

public class RemoteException extends ClientProtocolException {
    private static final long serialVersionUID = -3742763481814475969L;

    private Map<String, String> errorInfo;

    /**
     * The map's "message" entry becomes the exception message; a null map throws
     * NullPointerException here.
     */
    public RemoteException(Map<String, String> errorInfo) {
        super(errorInfo.get("message"));
        this.errorInfo = errorInfo;
    }

    public RemoteException(String message) {
        super(message);
        // Kept non-null so getErrorInfo always has a map to wrap.
        this.errorInfo = Collections.emptyMap();
    }

    /**
     * Returns error info map or an empty unmodifiable map if the info map is not available.
     */
    public Map<String, String> getErrorInfo( ) {
        return Collections.unmodifiableMap(errorInfo);
    }

}
