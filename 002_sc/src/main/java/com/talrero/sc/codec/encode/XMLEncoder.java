package com.talrero.sc.codec.encode;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

/**
 * This class implements the Encoder contract for encoding of
 * Strings not to be treated as XML.
 */

public class XMLEncoder extends Encoder {

	protected static final char[] AMP_REF = "&amp;".toCharArray();
	protected static final char[] APOS_REF = "&apos;".toCharArray();
	protected static final char[] GT_REF = "&gt;".toCharArray();
	protected static final char[] LT_REF = "&lt;".toCharArray();
	protected static final char[] QUOT_REF = "&quot;".toCharArray();
	protected static final char[] CHAR_REF_START = "&#".toCharArray();

	protected static Encoder encoder = new XMLEncoder();

	public static Encoder encoder() {
		return encoder;
	}

	/**
	 * Replaces the five XML-special chars with predefined entity references and copies the rest,
	 * e.g. "a<b" gives "a&lt;b" and returns 6.
	 */
	public int encode(char[] src, int soff, int len, Writer dst) throws IOException {
		int written = 0;

		len += soff;
		for (int i = soff; i < len; i++) {
			char ch = src[i];
			if (ch == '&') {
				dst.write(AMP_REF);
				written += AMP_REF.length;
			} else if (ch == '\'') {
				dst.write(APOS_REF);
				written += APOS_REF.length;
			} else if (ch == '>') {
				dst.write(GT_REF);
				written += GT_REF.length;
			} else if (ch == '<') {
				dst.write(LT_REF);
				written += LT_REF.length;
			} else if (ch == '"') {
				dst.write(QUOT_REF);
				written += QUOT_REF.length;
			} else {
				dst.write(ch);
				written++;
			}
		}
		return written;
	}

	public int decode(char[] src, int soff, int len, Writer dst) throws IOException {
		// With no extra entities, an unknown named reference keeps its '&' and its following
		// chars.
		return decode(src, soff, len, dst, null);
	}

	/**
	 * Character references go to CharRefEncoder. Named references are looked up in XMLEntities
	 * first, then in the caller's map.
	 */
	public int decode(char[] src, int soff, int len, Writer dst, Map entities) throws IOException {
		int written = 0;

		Encoder charRefEncoder = CharRefEncoder.encoder();
		len += soff;
		for (int i = soff; i < len; i++) {
			char ch = src[i];
			if (ch == '&' && i + 1 < len) {
				char nextCh = src[i+1];
				if (nextCh == '#') {
					int sColonIdx;
					// Scans to the ';' that ends the reference, or to the end of the range. The
					// whole reference from '&' through the ';' is decoded, and i lands on the ';' so the loop step
					// moves past it.
					for (sColonIdx = i+3; sColonIdx < len && src[sColonIdx] != ';'; sColonIdx++);
					written += charRefEncoder.decode(src, i, (Math.min(sColonIdx + 1, len) - i), dst);
					i = sColonIdx;
				}
				else {
					// not a character reference, just a real entity reference
					int start = i + 1;
					int end = start+1;
					for (; end < len && src[end] != ';'; end++);
          String entity = new String(src, start, end-start);
					String entityValue = XMLEntities.get(entity);
					if (entityValue == null) {
						// The '&' is written alone; the entity name is then copied as plain chars
						// on the following iterations.
						if (entities == null) {
							dst.write(ch);
							written++;
							continue;
						}
						entityValue = (String)entities.get(entity);
					}
					// A name missing from both maps writes nothing, and the reference through ';'
					// is skipped.
					if (entityValue != null) {
						dst.write(entityValue);
						written++;
					}
					i = end;
				}
			} else {
				dst.write(ch);
				written++;
			}
		}
		return written;
	}
	
	/**
	 * Predefined XML entity names mapped to their characters; checked before any caller-supplied
	 * map.
	 */
	public static final Map<String,String> XMLEntities = new HashMap();
	
	static {
		XMLEntities.put("amp", "&");
		XMLEntities.put("apos", "'");
		XMLEntities.put("gt", ">");
		XMLEntities.put("lt", "<");
		XMLEntities.put("quot", "\"");
	}
}
/* EOF */
