/*
 * Signals an authorization failure from the remote command endpoint and carries two flags that
 * default to false. CommandResponseHandler sets the XSRF flag when the server marks the token
 * invalid, and DirectorySession then refreshes the token.
 */
package com.talrero.sc.directory.rest.exceptions;

import java.util.Map;

public class AuthorizeException extends RemoteException {
    private static final long serialVersionUID = -3742763481814475969L;

    private boolean isConn;

    public boolean isConn() {
        return isConn;
    }

    public void setConn(boolean isConn) {
        this.isConn = isConn;
    }

    private boolean axsrft;

    public boolean isAxsrft() {
        return axsrft;
    }

    public void setAxsrft(boolean axsrft) {
        this.axsrft = axsrft;
    }

    public AuthorizeException(Map<String, String> errorInfo) {
        super(errorInfo);
    }

    public AuthorizeException(String message) {
        super(message);
    }

}
