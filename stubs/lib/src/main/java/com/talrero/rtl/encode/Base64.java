// Stand-in for the runtime library's Base64 codec (com.talrero.rtl.encode.Base64), which can't be
// had here: over java.util.Base64 (the decoder also takes line-wrapped MIME text).
package com.talrero.rtl.encode;

public class Base64 {
    public static byte[] encode(byte[] b) {
        return java.util.Base64.getEncoder().encode(b);
    }

    public static byte[] decode(byte[] b) {
        return java.util.Base64.getMimeDecoder().decode(b);
    }
}
