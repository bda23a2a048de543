// Stand-in for the CAF cipher helper (com.talrero.caf.common.CipherUtil), which can't be had here.
// Plain text passes through; values in the maker's encrypted form ({AES}...) are refused, since
// its key is not available here: runs set plain passwords.
package com.talrero.caf.common;

public class CipherUtil {
    public static String decrypt(String s) throws Exception {
        if (s != null && s.startsWith("{AES}")) {
            throw new IllegalArgumentException("Encrypted values ({AES}...) can't be decrypted here; set the plain value");
        }
        return s;
    }
}
