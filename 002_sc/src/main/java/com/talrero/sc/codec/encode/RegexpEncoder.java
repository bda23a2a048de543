/*
 * Escapes regular-expression metacharacters, '/', CR and LF with a backslash on encode, and
 * reverses that on decode. Callers share the single static instance returned by encoder(). Both
 * methods walk src from soff for len chars, write to dst and return the number of chars written.
 */
package com.talrero.sc.codec.encode;

import java.io.IOException;
import java.io.Writer;

/**
 * This class implements the Encoder contract for regular expresion encoding.
 */

public class RegexpEncoder extends Encoder {

	protected static Encoder encoder = new RegexpEncoder();

	public static Encoder encoder() {
		return encoder;
	}	

	/**
	 * Each listed char becomes a two-char escape and every other char passes through, so "a.b"
	 * writes "a\.b" and returns 4.
	 */
	public int encode(char[] src, int soff, int len, Writer dst) throws IOException {
		int written = 0;

		// len becomes the exclusive end index; for example, soff 2 and len 3 scan indices 2 to 4.
		len += soff;
		for (int i = soff; i < len; i++) {
			char ch = src[i];
			switch(ch) {
			case '\\':
				dst.write("\\\\");
				written += 2;
				break;
			case '.':
				dst.write("\\.");
				written += 2;
				break;
			case '?':
				dst.write("\\?");
				written += 2;
				break;
			case '+':
				dst.write("\\+");
				written += 2;
				break;
			case '*':
				dst.write("\\*");
				written += 2;
				break;
			case '[':
				dst.write("\\[");
				written += 2;
				break;
			case ']':
				dst.write("\\]");
				written += 2;
				break;
			case '|':
				dst.write("\\|");
				written += 2;
				break;
			case '(':
				dst.write("\\(");
				written += 2;
				break;
			case ')':
				dst.write("\\)");
				written += 2;
				break;
			case '{':
				dst.write("\\{");
				written += 2;
				break;
			case '}':
				dst.write("\\}");
				written += 2;
				break;
			case '^':
				dst.write("\\^");
				written += 2;
				break;
			case '$':
				dst.write("\\$");
				written += 2;
				break;
			case '/':
				dst.write("\\/");
				written += 2;
				break;
			case '\r':
				dst.write("\\r");
				written += 2;
				break;
			case '\n':
				dst.write("\\n");
				written += 2;
				break;
			default:
				dst.write(ch);
				written++;
			}
		}
		return written;
	}

	public int decode(char[] src, int soff, int len, Writer dst) throws IOException {
		int written = 0;

		len += soff;
		for (int i = soff; i < len; i++) {
			char ch = src[i];
			if (ch == '\\') {

				// Consumes the char after the backslash: 'n' and 'r' map back to LF and CR, and
				// any other char is written as itself.
				ch = src[++i];
				if (ch == 'n') {
					dst.write('\n');
				}
				else if (ch == 'r') {
					dst.write('\r');
				}
				else {
					/* escape the ch char */
					dst.write(ch);
				}
			} else {
				/* when the ch is not escaped */
				dst.write(ch);
			}
			// Counts one per output char, so the two-char input "\n" adds 1.
			written++;
		}
		return written;
	}

}
/* EOF */
