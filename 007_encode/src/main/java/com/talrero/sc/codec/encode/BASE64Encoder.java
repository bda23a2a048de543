/*
 * Encodes text and bytes as Base64 and decodes them back with java.util.Base64, filling the
 * Encoder hooks that write a char range to a Writer. Text becomes bytes through DEFAULT_ENCODING
 * before encoding, and decoded bytes become text through the same charset, so a round trip keeps
 * non-ASCII characters. encoder() hands out one shared instance.
 */
package com.talrero.sc.codec.encode;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.Base64;

/**
 * Base64 (standard alphabet, padded, no line breaks). Characters are encoded as their
 * DEFAULT_ENCODING bytes; decoding ignores whitespace.
 */
public class BASE64Encoder extends Encoder {

  protected static Encoder encoder = new BASE64Encoder();

  public static Encoder encoder() {
    return encoder;
  }

  public char[] encodeFromBytes(byte[] src) {
    return Base64.getEncoder().encodeToString(src).toCharArray();
  }

  public byte[] decodeToBytes(char[] src) {
    return decodeToBytes(src, 0, src.length);
  }

  private byte[] decodeToBytes(char[] src, int soff, int len) {
    // Whitespace is dropped first because the JDK decoder rejects it; any other character outside
    // the alphabet still makes decode throw IllegalArgumentException.
    StringBuilder sb = new StringBuilder(len);
    for (int i = soff; i < soff + len; i++) {
      if (!Character.isWhitespace(src[i])) {
        sb.append(src[i]);
      }
    }
    return Base64.getDecoder().decode(sb.toString());
  }

  public int encode(char[] src, int soff, int len, Writer dst) throws IOException {
    byte[] bytes = new String(src, soff, len).getBytes(Charset.forName(DEFAULT_ENCODING));
    char[] out = encodeFromBytes(bytes);
    dst.write(out);
    // Returns the number of Base64 characters written, not the number of input characters: "hi"
    // gives 4.
    return out.length;
  }

  public int decode(char[] src, int soff, int len, Writer dst) throws IOException {
    String out = new String(decodeToBytes(src, soff, len), Charset.forName(DEFAULT_ENCODING));
    dst.write(out);
    // Returns the number of decoded characters, so "aGk=" gives 2.
    return out.length();
  }
}
