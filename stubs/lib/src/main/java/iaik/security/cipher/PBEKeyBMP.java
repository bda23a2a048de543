/*
 * Stand-in for the IAIK JCE PBEKeyBMP (commercial, not available): a password-based key whose
 * encoded form is the password in BMP (big-endian UTF-16) with two closing zero bytes, as PKCS#12
 * PBE uses it. The JDK's PKCS#12 PBE ciphers read the password through javax.crypto PBEKey.
 */
package iaik.security.cipher;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.interfaces.PBEKey;

public class PBEKeyBMP implements PBEKey {
    private static final long serialVersionUID = 1L;

    private final char[] password;

    public PBEKeyBMP(char[] inPassword) {
        password = inPassword.clone();
    }

    @Override
    public char[] getPassword() {
        return password.clone();
    }

    @Override
    public byte[] getSalt() {
        return null;
    }

    @Override
    public int getIterationCount() {
        return 0;
    }

    @Override
    public String getAlgorithm() {
        return "PBE";
    }

    @Override
    public String getFormat() {
        return "RAW";
    }

    @Override
    public byte[] getEncoded() {
        return Arrays.copyOf(new String(password).getBytes(StandardCharsets.UTF_16BE), password.length * 2 + 2);
    }
}
