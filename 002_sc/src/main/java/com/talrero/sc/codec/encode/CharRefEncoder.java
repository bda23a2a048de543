package com.talrero.sc.codec.encode;

import java.io.IOException;
import java.io.Writer;

/**
 * Using the character reference format: &#NNN; this will encode and decode entities.
 * <br>
 *
 * the decoding also accepts the hex form &#xXX; and translates it to a straight forward character encoding.
 *
 */
public class CharRefEncoder extends Encoder {

    /**
     * get an instance of the encoder, can be shared across threads
     * @return Encoder associated with this type
     */
    public static Encoder encoder() {
        return encoder;
    }

    /** the actual instance of the encoder */
    protected static Encoder encoder = new CharRefEncoder();

    /** a no array allocation for the char_ref start characters */
    protected static final char[] CHAR_REF_START = {'&','#'};

    public int encode(char[] src, int soff, int len, Writer dst) throws IOException {
        int written = 0;
        for (int i=soff,sc=(soff + len);i<sc;i++) {
            char ch = src[i];
            // Only printable ASCII 0x20-0x7E passes through; everything else, including tab and
            // newline, becomes &#N; in decimal.
            if (ch <= (char) 0x7E && ch >= ' ') {
                // nominal range
                dst.write(ch);
                written++;
            }
            else {
                dst.write(CHAR_REF_START);
                written += CHAR_REF_START.length;
                // Digits are written most significant first without leading zeros; a char is at
                // most 65535, so five digits always suffice. Example: char 233 gives "&#233;" and
                // adds 6 to written.
                if (ch < 0xA) {
                    dst.write(ch + 0x30);
                    written++;
                }
                else if (ch < 0x64) {
                    dst.write((ch/0xA) + 0x30);
                    dst.write((ch%0xA) + 0x30);
                    written+=2;
                }
                else if (ch < 0x3E8) {
                    dst.write((ch/0x64) + 0x30);
                    dst.write(((ch%0x64)/0xA) + 0x30);
                    dst.write(((ch%0x64)%0xA) + 0x30);
                    written+=3;
                }
                else if (ch < 0x2710) {
                    dst.write((ch/0x3E8) + 0x30);
                    dst.write((((ch%0x3E8)/0x64) + 0x30));
                    dst.write((((ch%0x3E8)%0x64)/0xA) + 0x30);
                    dst.write((((ch%0x3E8)%0x64)%0xA) + 0x30);
                    written+=4;
                }
                else {
                    dst.write((ch/0x2710) + 0x30);
                    dst.write((((ch%0x2710)/0x3E8) + 0x30));
                    dst.write(((((ch%0x2710)%0x3E8)/0x64) + 0x30));
                    dst.write((((((ch%0x2710)%0x3E8)%0x64)/0xA) + 0x30));
                    dst.write(((((ch%0x2710)%0x3E8)%0x64)%0xA) + 0x30);
                    written+=5;
                }
                dst.write(';');
                written++;
            }
        }
        // The count is of chars written to dst, not of input chars.
        return written;
    }

    public int decode(char[] src, int soff, int len, Writer dst) throws IOException {
        int written = 0;
        Encoder hexEncoder = HexEncoder.encoder();
        for (int i=soff,sc=(soff+len);i<sc;i++) {
            char ch = src[i];
            if (ch == '&' && fits(src, i, sc)) {
                char ch1 = src[i+1];
                if (ch1 == '#') {
                    char ch2 = src[i+2];
                    if (ch2 == 'x') {
                        // find where the terminating ';' is
                        char ch5 = src[i+5];
                        // Only 2 and 4 digit hex forms are recognised, chosen by whether the ';'
                        // sits at i+5; the digits are decoded by HexEncoder.
                        if (ch5 == ';') {
                            // 2 digit hex string
                            written+= hexEncoder.decode(src, i+3, 2, dst);
                            // Leaves i on the ';', so the loop increment steps past it. Example:
                            // "&#x41;" has its ';' at i+5.
                            i+=5;
                        }
                        else {
                            // 4 digit hex string
                            written+= hexEncoder.decode(src, i+3, 4, dst);
                            i+=7;
                        }
                    }
                    else {
                        // decimal character expected
                        // find where the terminating ';' is
                        char ch3 = src[i+3];
                        // The decimal length is taken from where the first ';' appears; if none is
                        // found by i+6, exactly five digits are assumed. Example: "&#65;" has its
                        // ';' at i+4, giving 65 and i+=4.
                        if (ch3 == ';') {
                            // one digit string
                            dst.write(ch2 - 0x30);
                            // Each reference counts as one decoded char.
                            written++;
                            i+=3;
                        }
                        else {
                            char ch4 = src[i+4];
                            if (ch4 == ';') {
                                // two digit string
                                dst.write(((ch2-0x30)*0xA) + ((ch3-0x30)));
                                written++;
                                i+=4;
                            }
                            else {
                                char ch5 = src[i+5];
                                if (ch5 == ';') {
                                    // 3 digit string
                                    dst.write(((ch2-0x30)*0x64) + ((ch3-0x30)*0xA) + ((ch4-0x30)));
                                    written++;
                                    i+=5;
                                }
                                else {
                                    char ch6 = src[i+6];
                                    if (ch6 == ';') {
                                        // 4 digit string
                                        dst.write(((ch2-0x30)*0x3E8) + ((ch3-0x30)*0x64) + ((ch4-0x30)*0xA) + ((ch5-0x30)));
                                        written++;
                                        i+=6;
                                    }
                                    else {
                                        // 5 digit string
                                        dst.write(((ch2-0x30)*0x2710) + ((ch3-0x30)*0x3E8) + ((ch4-0x30)*0x64) + ((ch5-0x30)*0xA) + ((ch6-0x30)));
                                        written++;
                                        i+=7;
                                    }
                                }
                            }
                        }
                    }
                }
                else {
                    dst.write(ch);
                    written++;
                }
            }
            else {
                dst.write(ch);
                written++;
            }
        }
        return written;
    }

    /** whether every char read for a reference starting at i lies before end */
    private static boolean fits(char[] src, int i, int end) {
        if (i + 2 >= end) {
            return false;
        }
        int k = (src[i + 2] == 'x') ? i + 5 : i + 3;
        while (k < i + 6 && k < end && src[k] != ';') {
            k++;
        }
        return k < end;
    }
}
