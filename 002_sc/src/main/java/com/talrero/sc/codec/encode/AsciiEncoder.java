/*
 * Writes only the ASCII digits and letters of a char range to the writer and returns how many it
 * wrote, while decoding copies the range unchanged; one shared instance is returned by encoder().
 */
package com.talrero.sc.codec.encode;

import java.io.IOException;
import java.io.Writer;

/**
 * filters out all non alpha numeric values, does not change encoding
 *
 */
public class AsciiEncoder extends Encoder {
	
	protected static Encoder encoder = new AsciiEncoder();
	
	public static Encoder encoder() {
		return encoder;
	}
    
	public int encode(char[] src, int soffset, int length, Writer dst) throws IOException {
		int charCount = 0;
		for (int index=soffset; index < soffset + length; index++) {
			char c = src[index];
            // Only codes 48–57, 65–90 and 97–122 are kept, and the rest are dropped; for example,
            // "a-1" writes "a1" and returns 2.
            if (c >= 48) {
                if (c < 58) {
                    dst.write(c);
                    charCount++;
                }
                else if (c >= 65) {
                    if (c < 91) {
                        dst.write(c);
                        charCount++;
                    }
                    else if (c >= 97 && c < 123) {
                    	dst.write(c);
                        charCount++;
                    }
                }
            }
		}
		return charCount;
	}
	
	public int decode(char[] src, int soffset, int length, Writer dst) throws IOException {
        // Decoding copies every char, so the returned count equals length.
        dst.write(src, soffset, length);
        return length;
	}

}
