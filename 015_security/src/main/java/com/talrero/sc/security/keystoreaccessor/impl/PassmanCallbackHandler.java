/*
 * Answers password callbacks by looking up passwords in a PasswordManager by handle. The handle
 * comes from the callback's prompt when it starts with HANDLE_LABEL, and otherwise from the handle
 * given at construction.
 */
package com.talrero.sc.security.keystoreaccessor.impl;

import com.talrero.sc.WmSecureString;
import com.talrero.sc.security.passman.PasswordManager;
import com.talrero.sc.security.passman.PasswordManagerException;

import java.util.Arrays;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;

public class PassmanCallbackHandler implements CallbackHandler {

	/**
	 * This prompt prefix is shared with KeyStoreWrapperImpl, which builds its prompts as this
	 * label followed by the handle.
	 */
	public static final String HANDLE_LABEL = "WEBM HANDLE: ";
	private static final int HANDLE_LABEL_LEN = PassmanCallbackHandler.HANDLE_LABEL.length();
	
	private String defaultHandle;
	private PasswordManager passman;

	public PassmanCallbackHandler(final String inHandle, final PasswordManager inPm) {
		this.defaultHandle = inHandle;
		this.passman = inPm; 
	}

	/* (non-Javadoc)
	 * @see javax.security.auth.callback.CallbackHandler#handle(javax.security.auth.callback.Callback[])
	 */
	public void handle(final Callback[] inCalls) {
		// A null array and callbacks of other types are ignored; PasswordManagerException escapes
		// unchecked.
		if (inCalls != null)
		{
			for(final Callback nextCall : inCalls)
			{
			  if (nextCall instanceof PasswordCallback)
			  {
				  final PasswordCallback pwCall = (PasswordCallback)nextCall;
				  this.handlePwCallback(pwCall);
			  }
			}
		}
	}

	private void handlePwCallback(final PasswordCallback inCallback) throws PasswordManagerException {
		
		String handle = this.defaultHandle;
		final String prompt = inCallback.getPrompt();
		// For example, the prompt "WEBM HANDLE: ks1" yields the handle "ks1" by cutting off the
		// 13-character label. The prompt is consulted only when a default handle exists, and an
		// empty remainder falls back to the default.
		if ((prompt != null) && 
			  (handle != null) &&
	        prompt.startsWith(PassmanCallbackHandler.HANDLE_LABEL))
		{
			handle = prompt.substring(PassmanCallbackHandler.HANDLE_LABEL_LEN);
		}
		
	  if ((handle == null) || (handle.length() == 0))
	  {
	    	handle = this.defaultHandle; 	
	  }
		
	  final WmSecureString secPw = this.lookupPassword(handle);
		char[] pwChars = null;
		if (secPw != null)
		{
			pwChars = secPw.getChars();
		}
		
		// The callback receives null when no password was found. After handing the chars over, the
		// local array is overwritten with spaces and the secure string erased, relying on
		// PasswordCallback.setPassword keeping its own copy.
		inCallback.setPassword(pwChars);
		if (secPw != null)
		{
			Arrays.fill(pwChars, ' ');
			secPw.erase();
		}
	}

	private WmSecureString lookupPassword(final String inHandle) throws PasswordManagerException {
		WmSecureString returnPw = null;
		// Without a password manager, every lookup returns null.
		if (this.passman != null)
		{
			returnPw = this.passman.retrievePassword(inHandle);
		}
		
		return returnPw;
	}

}
