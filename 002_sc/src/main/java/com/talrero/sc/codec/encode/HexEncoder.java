package com.talrero.sc.codec.encode;

import java.io.IOException;
import java.io.Writer;

public class HexEncoder extends Encoder {

  /////////////////////////////////////////////////////////
  //
  //  Data
  //
  /////////////////////////////////////////////////////////
  
  protected static Encoder encoder = new HexEncoder();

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
    
    len += soff;
    
    for(int i=soff; i<len; i++) {
      int ch = (int)src[i];
      
      // Splits the char into four nibbles, high first, so 'A' (0x41) is written as "0041".
      int ch0 = (ch & 0xF000) >>> 12;
      int ch1 = (ch & 0xF00 ) >>> 8;
      int ch2 = (ch & 0xF0  ) >>> 4;
      int ch3 = (ch & 0xF   );
      
      // A nibble above 9 becomes 0x60 plus its excess, so 10 gives 'a' and 15 gives 'f'.
      if(ch0 > 0x9) ch0 = 0x60|(ch0 - 0x9); else ch0 = 0x30|ch0; dst.write(ch0);
      if(ch1 > 0x9) ch1 = 0x60|(ch1 - 0x9); else ch1 = 0x30|ch1; dst.write(ch1);
      if(ch2 > 0x9) ch2 = 0x60|(ch2 - 0x9); else ch2 = 0x30|ch2; dst.write(ch2);
      if(ch3 > 0x9) ch3 = 0x60|(ch3 - 0x9); else ch3 = 0x30|ch3; dst.write(ch3);
    }

    // Four digits are written per input char, so this is the original len times four.
    return (len - soff)<<2;

  }
  
  public int decode(char[] src, int soff, int len, Writer dst)
    throws IOException {
  
    int num = 0;
    
    int m = len%4;
    
    // Leading digits that don't fill a group of four make up one character.
    if(m > 0) {
      int hex_sum = 0;
      
      // The shift starts at (m-1)*4, so "41" with len 2 gives (4<<4)+1 = 0x41. A char that isn't a
      // hex digit adds nothing to the sum.
      for(int i=(m-1)<<2; i>=0; i-=4) {
        int hex = (int)src[soff++];
        
        if(hex <= '9' && hex >= '0') {
          hex_sum += (hex & 0xf) << i;
        } else
        if((hex >= 'a' && hex <= 'f') || (hex >= 'A' && hex <= 'F')) {
          hex_sum += ((hex & 0xf)+9) << i;
        }
      }
      
      dst.write(hex_sum);
      num++;
    }
    
    len -= m;
    
    // Each remaining group of four gives one char, so num ends as the count of chars written.
    m = len>>>2;
    num += m;
    
    for(int x=m; x>0; x--) {
      int hex_sum = 0;
      
      for(int i=12; i>=0; i-=4) {
        int hex = (int)src[soff++];
        
        if(hex <= '9' && hex >= '0') {
          hex_sum += (hex & 0xf) << i;
        } else
        if((hex >= 'a' && hex <= 'f') || (hex >= 'A' && hex <= 'F')) {
          hex_sum += ((hex & 0xf)+9) << i;
        }
      }
      
      dst.write(hex_sum);
    }
    
    return num;

  }

}
