package com.talrero.sc.codec.encode;

import java.io.IOException;
import java.io.Writer;

public class JavaEncoder extends Encoder {

    /////////////////////////////////////////////////////////
    //
    //  Fields
    //
    /////////////////////////////////////////////////////////

  protected final static char [] LINE_FEED        = "\\n".toCharArray();
  protected final static char [] CARRIAGE_RETURN  = "\\r".toCharArray();
  protected final static char [] UNICODE          = "\\u".toCharArray();
  protected static Encoder       encoder          = new JavaEncoder();
    
    /////////////////////////////////////////////////////////
    //
    //  Operations
    //
    /////////////////////////////////////////////////////////

  public static Encoder encoder() {
    return encoder;
  }
    
  public int encode(char[] src, int soff, int len, Writer dst)
    throws IOException {
    
    int num = 0;    
    len += soff;
    
    for(int i=soff; i<len; i++) {
      char ch = src[i]; 
      
      // So a"b becomes a\"b: three chars are read and four are counted.
      if(ch == '"' || ch == '\'' || ch == '\\') {
       dst.write((int)'\\'); dst.write((int)ch); num += 2;
      } else
      if (ch == '\n') { 
	dst.write(LINE_FEED);
	num += LINE_FEED.length;
      }
      else if(ch == '\r') {
	dst.write(CARRIAGE_RETURN);
	num += LINE_FEED.length;
      }
      else { dst.write((int)ch); num++; }
    }
    
    return num;
    
  }

  public int decode(char[] src, int soff, int len, Writer dst)
    throws IOException {
      
    int num = 0;
    Encoder hex_decoder = HexEncoder.encoder();
    len += soff;
    
    for(int i=soff; i<len; i++) {
      char ch = src[i];

      // The char after the backslash picks the escape, and each escape counts as one written char.
      if(ch == '\\') {
        ch = src[++i];
        if(ch == 'n') {
          dst.write((int)'\n');
        } else 
        if(ch == 'r') {
          dst.write((int)'\r');
        } else 
        if(ch == 't') {
          dst.write((int)'\t');
        } else 
        if(ch == 'b') {
          dst.write((int)'\b');
        } else 
        if(ch == 'x') {
          // HexEncoder reads exactly these two digits and writes one char; i then skips past them.
          hex_decoder.decode(src, i+1, 2, dst);
          i += 2;
        } else 
        if(ch == 'u') {
          hex_decoder.decode(src, i+1, 4, dst);
          i += 4;
        } else 
      	if(ch <= '9' && ch >= '0') {
      	  // Decode as an octal three-digit number.
      	  char dig1 = src[++i];
      	  char dig2 = src[++i];
      	  // Each digit's low four bits are its value, so \101 gives 1<<6 | 0<<3 | 1 = 65, which is
      	  // 'A'.
      	  dst.write(  (ch  & 0xf) << 0x6  |   
      		      (dig1 & 0xf) << 0x3  | 
      		      (dig2 & 0xf)  	 );
      		     
        } else  {
        	// Any other escaped char is written as itself, so encode's \" and \\ come back as one
        	// char each.
        	dst.write((int)ch);
        }
      } else {
	  dst.write((int)ch);
      }

      num++;
    }

    return num;
    
  }
    
}
