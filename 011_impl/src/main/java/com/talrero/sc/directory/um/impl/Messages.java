package com.talrero.sc.directory.um.impl;

/**
 * Contains the keys of localized messages for this UM plug-in.
 */
public class Messages 
{
    /**
     * These values are message keys. Each one must exist in the UM resource bundle.
     */
    public static final String ERROR_KEY = "001";
	public static final String MESSAGE_KEY = "002";	
	public static final String UnexpectedErrorMsg = "003";
	public static final String UnexpectedError = "004";
	public static final String MissingConnectionFactory = "005";
	public static final String ReplyMsgTimedout = "006";
	public static final String UnexpectedResponseMsgType = "007";
	
}
