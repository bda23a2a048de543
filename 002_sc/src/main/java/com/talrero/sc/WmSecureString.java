package com.talrero.sc;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * implements a string that attempts to mitigate in memory security risks
 * 
 */
public class WmSecureString {
	/**
	 * A null _data marks the string as erased; every read goes through wasErased() first.
	 */
	private char[] _data;
	
	/** constructs a secure string from an input char array */
	public WmSecureString(char[] inArray) {
		initFromCharArray(inArray);
	}
	/**
	 * constructs a secure string from a byte array using the platform default encoding
	 */
	public WmSecureString(byte[] inArray) {
		// Decodes with the platform default charset, so the same bytes can give different chars on
		// different JVMs.
		initFromString(new String(inArray));
	}
	/**
	 * @param inArray byte array
	 * @param enc encoding used to convert from byte array
	 */
	public WmSecureString(byte[] inArray, String enc) throws UnsupportedEncodingException {
		initFromByteArray(inArray, enc);
	}
	
	public WmSecureString(WmSecureString inBuff) {
		if (inBuff == null) initFromCharArray(null);
		else initFromCharArray(inBuff._data);
	}
	
	public WmSecureString(String inStr) {
		initFromString(inStr);
	}
	
	/** get the length of the buffer */
	public int length() { return wasErased() ? 0 : _data.length; }
	
	/*
	* get the bytes that represents this SecureString using the platform default encoding.
	* @return byte array
	*/
	public byte[] toByteArray() { return toString().getBytes(); }
	
	/**
	 * get the bytes that represents using the specified encoding
	 * @param enc Encoding (ex: UTF-8)
	 * @return byte array
	 * @throws UnsupportedEncodingException if encoding not supported
	 */
	public byte[] toByteArray(String enc) throws UnsupportedEncodingException {
		return enc == null ? toString().getBytes() : toString().getBytes(enc);
	}
	
	/** get the clear text data as a char array */
	public char[] getChars() {
		// After erase() this throws instead of returning an empty array, unlike length(), which
		// returns 0.
		if (wasErased()) throw new NullPointerException("erased");
		// Returns a copy, so clearing the result leaves this string intact.
		char[] returnArray = new char[_data.length];
		System.arraycopy(_data, 0, returnArray, 0, _data.length);
		return returnArray;
	}
	
	/** get a clear text string. USE RESPECTFULLY. Clear text can be intercepted! */
	public String toString() {
		if (wasErased()) throw new NullPointerException("erased");
		return new String(_data);
	}
	
	/** erase the underling data */
	public void erase() {
		if (! wasErased()) {
			// Overwrites the chars with spaces before dropping the reference, so this array no
			// longer holds the clear text.
			for (int ndx=0; ndx<_data.length; ndx++) _data[ndx] = ' ';
			_data = null;
		}
	}
	
	/**
	 * checks for equality between <code>this</code> and an object
	 * @param inObj object to compare to
	 * @return true if <code>inObj</code> is a SecureString that matches the 
	 * underling data, or if <code>inObj</code> is a String that matches the underling data.
	 */
	public boolean equals(Object inObj) {
		boolean rc = false;
		if (inObj != null) {
			if (inObj.getClass() == this.getClass()) {
				WmSecureString inBuff = (WmSecureString) inObj;
				// Two erased strings are equal, but an erased string never equals an unerased
				// empty one, even though both report length 0.
				if (wasErased() && inBuff.wasErased()) rc = true;
				else if (wasErased() || inBuff.wasErased()) rc = false;
				else rc = Arrays.equals(_data, inBuff._data);
			} else if (inObj.getClass() == String.class) {
				String str = (String) inObj;
				// An erased string equals only the empty String.
				if (wasErased()) rc = str.length() == 0;
				else {
					rc = this.toString().equals(str);
				}
			}
		}
		return rc;
	}
	
	/** get a hash code for the underling data */
	public int hashCode() {
		// Once erased the hash switches to the identity hash, so erasing a string that sits in a
		// hash set or map key changes its hash.
		int hash = wasErased() ? super.hashCode() : Arrays.hashCode(_data);
		return hash;
	}
	
	private boolean wasErased() {
		return _data == null;
	}
		
	/**
	 * Copies the input, so later changes to the caller's array do not reach _data; null input
	 * throws.
	 */
	private void initFromCharArray(char[] inArray) {
		if (inArray == null) throw new NullPointerException("null input");
		int inLen = inArray.length;
		_data = new char[inLen];
		if (inLen > 0) {
			System.arraycopy(inArray, 0, _data, 0, inLen);
		}
	}
	
	private void initFromString(String inStr) {
		if (inStr == null) throw new NullPointerException("null input");
		int inLen = inStr.length();
		_data = new char[inLen];
		if (inLen > 0) {
			inStr.getChars(0, inLen, _data, 0);
		}
	}
	
	/** initialize from a byte array using the encoding as passed in, or the platform default encoding if inEncoding is null */
	public final void initFromByteArray(byte[] inArray, String inEncoding) throws UnsupportedEncodingException {
		if (inArray == null) throw new NullPointerException("null input");
		// An empty array gives an empty, not erased, string whatever the encoding.
		if (inArray.length == 0) _data = new char[0];
		else if (inEncoding == null) initFromString(new String(inArray));
		else initFromString(new String(inArray, inEncoding));
	}
}
