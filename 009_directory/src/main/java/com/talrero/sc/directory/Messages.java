/*
 * Holds the directory module's message keys as string constants, each a distinct three-digit code
 * running from 001 to 016 in declaration order. The values are keys, not message text.
 */
package com.talrero.sc.directory;

/**
 * Catalog of portal messages
 */
public class Messages {
    /**
     * General keys for errors, plain messages and unexpected failures.
     */
    public static final String ERROR_KEY = "001";
    public static final String MESSAGE_KEY = "002";
    public static final String UnexpectedErrorMsg = "003";
    public static final String UnexpectedError = "004";

    public static final String InvalidObjectID = "005";
    public static final String InvalidRoleTypeToCreate = "006";
    public static final String MWServerNotInitialized = "007";
    public static final String CannotPageBackward = "008";
    public static final String CannotPageForward = "009";
    public static final String RequiredSystemPropertyIsMissing = "010";
    public static final String TransportSelected = "011";
    public static final String NoTransportFound = "012";

    /**
     * Keys for problems with finding, typing or ordering directory services.
     */
    public static final String DirSvcNotFoundOrdering = "013";
    public static final String DirSvcsNotFoundOrdering = "014";
    public static final String DirSvcNotFound = "015";
    public static final String DirSvcTypeInvalid = "016";
}
