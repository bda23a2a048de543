package com.talrero.sc.codec.encode;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * Instances of subclasses of this abstract class implement a particular encoding scheme.
 *
 */
public abstract class Encoder
{
  /**
   * The default encoding name.
   */
  public static final String DEFAULT_ENCODING="UTF-8";

  /**
   * Returns the encoding name.
   * @return                       encoding name
   */
  public static String encoding()
  {
    // Static, so a subclass cannot override it; it always reports DEFAULT_ENCODING.
    return DEFAULT_ENCODING;
  }

  /**
   * Encodes the characters of the string as a string.
   * @param src                    string of characters to encode
   * @return                       string containing encoded chars
   */
  public String encode(String src)
  {
    // No null check: a null src throws NullPointerException.
    return new String(encode(src.toCharArray()));
  }

  /**
   * Decodes the characters of the string as a string.
   * @param src                    string of characters to decode
   * @return                       string containing decoded chars
   */
  public String decode(String src)
  {
    return new String(decode(src.toCharArray()));
  }

  /**
   * Encodes the characters of the array as an array.
   * @param src                    array of characters to encode
   * @return                       array of encoded chars
   */
  public char[] encode(char[] src)
  {
    // Covers the whole array; a null src throws NullPointerException.
    return encode(src, 0, src.length);
  }

  /**
   * Decodes the characters of the array as an array.
   * @param src                    array of characters to decode
   * @return                       array of decoded chars
   */
  public char[] decode(char[] src)
  {
    return decode(src, 0, src.length);
  }

  /**
   * Encodes the characters of the source array, and place the results in the destination array starting at the given offset.
   * @param src                    array of characters to encode
   * @param dst                    array to put read chars
   * @param doffset                position that result starts in dst
   * @return                       length of maximum size encoded result
   */
  public int encode(char[] src, char[] dst, int doffset)
  {
    // Output goes straight into dst from doffset on. dst must have room for the whole result: once
    // it is full, CharArrayWriter copies to a larger array of its own and later chars never reach
    // dst.
    CharArrayWriter writer = new FixedCharArrayWriter(dst, doffset);
    int length = 0;
    // try to encode the string
    try
    {
      // The subclass decides what this count means; it is passed back unchanged.
      length = this.encode(src, 0, src.length, writer);
    }
    catch (IOException ie)
    {
      // this should never happen, writer doesn't throw IOException
    }
    // Stays 0 when the subclass throws an IOException, since the exception is swallowed above, and
    // when dst had no room for the whole result.
    if (writer.size() > dst.length)
    {
      length = 0;
    }
    return length;
  }

  /**
   * Decodes the  characters of the source array, and place the results in the destination array starting at the given offset.
   * @param src                    array of characters to decode
   * @param dst                    array to put read chars
   * @param doffset                position that result starts in dst
   * @return                       length of maximum size decoded result
   */
  public int decode(char[] src, char[] dst, int doffset)
  {
    // Same rule as encode: dst must have room from doffset for the full decoded result, or the
    // tail goes to a private copy.
    CharArrayWriter writer = new FixedCharArrayWriter(dst, doffset);
    int length = 0;
    // try to decode the string
    try
    {
      length = this.decode(src, 0, src.length, writer);
    }
    catch (IOException ie)
    {
      // this should never happen, writer doesn't throw IOException
    }
    if (writer.size() > dst.length)
    {
      length = 0;
    }
    return length;
  }

  /**
   * Encodes the characters of the string to the given Writer.
   * @param src                    String of characters to encode
   * @param dst                    Writer into which result is written
   * @return                       length of encoded result
   */
  public int encode(String src, Writer dst) throws IOException
  {
    // Null or empty input writes nothing to dst and returns 0, whereas encode(String) throws
    // NullPointerException on null.
    if (src == null || src.length() <= 0)
    {
      return 0;
    }
    // invoke method that takes character array
    return encode(src.toCharArray(), dst);
  }

  /**
   * Decodes the characters of the string to the given Writer.
   * @param src                    String of characters to decode.
   * @param dst                    Writer into which result is written
   * @return                       length of decoded result
   */
  public int decode(String src, Writer dst) throws IOException
  {
    // Null or empty input writes nothing and returns 0 without touching dst.
    if (src == null || src.length() <= 0)
    {
      return 0;
    }
    // invoke method that takes character array
    return decode(src.toCharArray(), dst);
  }

  /**
   * Encodes the characters of the array to the given Writer.
   * @param src                    array of characters to encode
   * @param dst                    Writer into which result is written
   * @return                       length of encoded result
   */
  public int encode(char[] src, Writer dst) throws IOException
  {
    return encode(src, 0, src.length, dst);
  }

  /**
   * Decodes the characters of the array to the given Writer.
   * @param src                    array of characters to decode
   * @param dst                    Writer into which result is written
   * @return                       length of decoded result
   */
  public int decode(char[] src, Writer dst) throws IOException
  {
    return decode(src, 0, src.length, dst);
  }

  /**
   * Encodes the characters of the string as a character array.
   * @param src                    array of characters to encode
   * @param soffset                offset into source array
   * @param length                 length of substring to encode
   * @return                       substring encoded chars
   */
  public char[] encode(char[] src, int soffset, int length)
  {
    // Initial capacity only; the writer grows as needed. For length 10 it starts with room for 266
    // chars. A length below -256 makes the constructor throw IllegalArgumentException.
    CharArrayWriter writer = new CharArrayWriter(length + 256);

    // try to encode the string
    try
    {
      // write out the encoded string, ignore the length
      this.encode(src, soffset, length, writer);
    }
    catch (IOException ie)
    {
      // this should never happen, writer doesn't throw IOException
    }

    // return the new encoded string
    return writer.toCharArray();
  }

  /**
   * Decodes the characters of the string as a character array.
   * @param src                    array of characters to decode
   * @param soffset                offset into source array
   * @param length                 length of character array to decode
   * @return                       substring decoded chars
   */
  public char[] decode(char[] src, int soffset, int length)
  {
    // Same sizing as encode: extra room beyond length, growing on demand.
    CharArrayWriter writer = new CharArrayWriter(length + 256);

    // try to decode the string
    try
    {
      // write out the character array, ignore the length
      this.decode(src, soffset, length, writer);
    }
    catch (IOException ie)
    {
      // this should never happen, writer doesn't throw IOException
    }

    // return the decoded character array
    return writer.toCharArray();
  }

  /**
   * Encodes the characters the chars in the source array to a Writer.
   * @param src                    array of characters to encode
   * @param soffset                offset into array
   * @param length                 length of characters to encode in array
   * @param dst                    Writer into which result is written
   * @return                       length of encoded output
   * @exception                    IOException thrown due to Writer
   */
  public abstract int encode(char[] src, int soffset, int length, Writer dst) throws IOException;

  /**
   * Decodes the characters the chars in the source array to a Writer.
   * @param src                    array of characters to decode
   * @param soffset                offset into array
   * @param length                 length of characters to decode in array
   * @param dst                    Writer into which result is written
   * @return                       length of decoded output
   * @exception                    IOException thrown due to Writer
   */
  public abstract int decode(char[] src, int soffset, int length, Writer dst) throws IOException;

  /**
   * Internal class for buffer to write into.
   */
  protected class FixedCharArrayWriter extends CharArrayWriter
  {
    /**
     * Constructs a writer with supplied character array, starting at current offset
     * @param buf                    internal buffer
     * @param offset                 offset in buf
     */
    public FixedCharArrayWriter(char[] buf, int offset)
    {
      // The 16-char buffer is only a placeholder; it is replaced by the caller's array straight
      // away.
      super(16);
      // buf and count are protected fields of CharArrayWriter, so writes land in the caller's
      // array with no copy.
      this.buf = buf;
      // Starting count at offset makes the first write go to buf[offset] and leaves earlier chars
      // untouched. For offset 5, writing 3 chars fills buf[5..7] and count becomes 8.
      this.count = offset;
    }
  }
}
