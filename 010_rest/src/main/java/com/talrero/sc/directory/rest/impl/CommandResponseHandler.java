/*
 * Turns an HTTP response from the command endpoint into its body text for 2xx statuses, or into an
 * exception for any other status. For failures it first tries to read a JSON body into a string
 * map, whose "message" entry becomes the exception message. An "axsrftTokenInvalid" header yields
 * an AuthorizeException flagged as an XSRF failure, 401 yields a plain AuthorizeException, and any
 * other status yields a RemoteException. The ObjectMapper is exposed so DirectorySession
 * serializes requests and parses bodies with this same instance.
 */
package com.talrero.sc.directory.rest.impl;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrero.sc.directory.rest.exceptions.AuthorizeException;
import com.talrero.sc.directory.rest.exceptions.RemoteException;
import com.talrero.sc.logging.log4j2.logger.WmJournalLogger;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.entity.ContentType;
import org.apache.http.util.EntityUtils;

public class CommandResponseHandler implements ResponseHandler<String> {
    private ObjectMapper mapper;
    private WmJournalLogger journalLogger = null;

    public CommandResponseHandler(WmJournalLogger journalLogger) {
        mapper = new ObjectMapper();
        this.journalLogger = journalLogger;
    }

    public ObjectMapper getMapper( ) {
        return mapper;
    }

    /**
     * Compares only the MIME type, so a header such as "application/json; charset=UTF-8" still
     * counts as JSON. Non-JSON types give an empty map. A body that cannot be read as a
     * string-to-string map also gives an empty map, and the exception and raw text are logged.
     */
    private Map<String,String> getErrorInfo(String messageText, ContentType contentType) {
        try {
            if (ContentType.APPLICATION_JSON.getMimeType().equals(contentType.getMimeType())) {
                return mapper.readValue(messageText, new TypeReference<HashMap<String, String>>() {});
            }
        }
        catch (Exception e) {
            journalLogger.warn( "001", e );
            journalLogger.warnString( "failed getting error info map from: " + messageText );
        }
        return Collections.emptyMap();
    }

    @Override
    public String handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
        HttpEntity entity = response.getEntity();
        // The body is read before the status check because both the success path and the error-map
        // parsing need it. With no entity the text is null, and a 2xx response then returns null
        // as is.
        String messageText = (entity != null) ? EntityUtils.toString(entity) : null;

        int status = response.getStatusLine().getStatusCode();
        if (status >= 200 && status < 300) {
            return messageText;
        }
        // Without an entity or a Content-Type header no parsing is attempted, and callers fall
        // back to status-line messages.
        Map<String, String> errorInfo = (entity != null && entity.getContentType() != null)
                ? getErrorInfo(messageText, ContentType.parse(entity.getContentType().getValue()))
                : Collections.<String, String>emptyMap();
        // This header is checked before the status code, so it wins even on a 401.
        if (response.getFirstHeader("axsrftTokenInvalid") != null ) {
            AuthorizeException axsrftEx = new AuthorizeException("XSRF token expired " + response.getStatusLine());
            axsrftEx.setAxsrft(true);
            throw axsrftEx;
        }
        else if (status == 401) {
            // An empty map means no usable JSON body, so the status line, e.g. "HTTP/1.1 401
            // Unauthorized", becomes the message.
            if (errorInfo.isEmpty()) {
                throw new AuthorizeException(response.getStatusLine().toString());
            }
            else {
                throw new AuthorizeException(errorInfo);
            }
        }
        else {
            // Example: a 500 with Content-Type application/json and body {"message":"boom"} throws
            // RemoteException("boom"), while the same body sent as text/plain gives a message
            // built from the status line.
            if (errorInfo.isEmpty()) {
                throw new RemoteException("Forbidden due to: " + response.getStatusLine());
            }
            else {
                throw new RemoteException(errorInfo);
            }
        }
    }
}
