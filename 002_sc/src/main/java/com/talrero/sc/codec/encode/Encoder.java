package com.talrero.sc.codec.encode;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * encodes a char stream into some encoded stream.
 *
 */
public abstract class Encoder {

    /** constant holding the default encoding type (UTF-8). */
    public final static String DEFAULT_ENCODING = "UTF-8";

    /** get the encoding type. this will generally be DEFAULT_ENCODING unless extended */
    public static String encoding() {
        // Static, so calling it through Encoder always returns DEFAULT_ENCODING whatever the
        // subclass.
        return DEFAULT_ENCODING;
    }
    
    /** encode an input java string to an encoded Java string */
    public String encode(String src) {
        // A null src throws NullPointerException from toCharArray.
        return new String(encode(src.toCharArray()));
    }

    /** decode an input java string to a decoded Java string (if possible) */
    public String decode(String src) {
        return new String(decode(src.toCharArray()));
    }
    
    /** encode a char array. must return a char array */
    public char[] encode(char[] src) {
        return encode(src, 0, src.length);
    }
    
    /** decode a char array. must return a char array */
    public char[] decode(char[] src) {
        return decode(src, 0, src.length);
    }
    
    /**
     * encodes the <code>src</code> into the specified <code>dst[doffset]</code>
     * @return 0 on error, the number of chars in the encoded string on success.
     */
    public int encode(char[] src, char[] dst, int doffset) {
    	int length = 0;
    	// Writes straight into dst from doffset. dst must hold the whole output: once it is full,
    	// CharArrayWriter moves to a grown copy and later chars never reach dst.
    	CharArrayWriter writer = new FixedCharArrayWriter(dst, doffset);
    	try {
    		length = encode(src, 0, src.length, writer);
    	}
    	catch (IOException x) {
    		// An IOException returns 0, the same as an empty result.
    		length = 0;
    	}
    	if (writer.size() > dst.length) length = 0;
    	return length;
    }
    
    /**
     * decodes the <code>src</code> into the specified <code>dst[doffset]</code>
     * @return 0 on error, the number of chars in the decoded string on success.
     */
    public int decode(char[] src, char[] dst, int doffset) {
    	int length = 0;
    	CharArrayWriter writer = new FixedCharArrayWriter(dst, doffset);
    	try {
    		length = decode(src, 0, src.length, writer);
    	}
    	catch (IOException x) {
    		length = 0;
    	}
    	if (writer.size() > dst.length) length = 0;
        return length;
    }
    
    public int encode(String src, Writer dst) throws IOException {
        // Null or empty input returns 0 without touching dst.
        if (src != null && src.length() > 0) return encode(src.toCharArray(), dst);
        else return 0;
    }
    
    /**
     * decode a string, but do not alter the original 
     */
    public int decode(String src, Writer dst) throws IOException {
        if (src != null && src.length() > 0) return decode(src.toCharArray(), dst); 
        else return 0;
    }
    /**
     * encode the src converting all invalid entities to HTML / XML / XHTML escaped entities.
     */
    public int encode(char[] src, Writer dst) throws IOException {
        return encode(src, 0, src.length, dst);
    }
    
    /**
     * decode an encoded/escaped stream. for each encoded section, iterate through 
     * and replace the entity with an unescaped entity equivilent.
     */
    public int decode(char[] src, Writer dst) throws IOException {
        return decode(src, 0, src.length, dst);
    }
    
    /**
     * encode the src converting all invalid entities to HTML / XML / XHTML escaped entities.
     */
    public char[] encode(char[] src, int soffset, int length) {
        // Allocate for the output buffer.
        CharArrayWriter writer = new CharArrayWriter(length+256);
        
        try {
        	encode(src, soffset, length, writer);
        }
        catch (IOException x) {}
        
        // Convert the stream buffer to char array.
        return writer.toCharArray();
    }

    /**
     * decode an encoded/escaped stream. for each encoded section, iterate through 
     * and replace the entity with an unescaped entity equivilent.
     */
    public char[] decode(char[] src, int soffset, int length) {
        // Allocate for the output buffer.
        CharArrayWriter writer = new CharArrayWriter(length+256);
        
        try {
        	decode(src, soffset, length, writer);
        }
        catch (IOException x) {}
        
        // Convert the stream buffer to char array.
        return writer.toCharArray();
    }

    /** encode a char array, converting it as necessary */
    public abstract int encode(char[] src, int soffset, int length, Writer dst) throws IOException;
    
    /** decode a char array, converting it as necessary */
    public abstract int decode(char[] src, int soffset, int length, Writer dst) throws IOException;

    /** writer that writes straight into a caller supplied buffer, starting at the given offset */
    protected static class FixedCharArrayWriter extends CharArrayWriter {
    	
    	public FixedCharArrayWriter(char[] buf, int offset) {
    		// The 16-char buffer is replaced at once. count starts at offset, so writes begin
    		// there, and toCharArray() also returns the chars before offset.
    		super(16);
    		
    		this.buf = buf;
    		count = offset;
    	}
    }
}
