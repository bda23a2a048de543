/*
 * Checks each encryptor class in two ways: it must decrypt what it encrypted with the same master
 * password and IV, and it must refuse bad input. The two PBE classes, EntrustEncryptor and
 * JcePbeEncryptor, must also give identical ciphertext and read each other's output. There is one
 * roundTrip overload per encryptor class, and only the CBC and Entrust AES overloads also assert
 * isUseAllowed.
 */
package com.talrero.sc.security.encryption;

import static org.junit.Assert.*;

import com.talrero.sc.WmSecureString;
import java.security.GeneralSecurityException;
import org.junit.Test;

public class EncryptorsTest {
    private static final WmSecureString MASTER = new WmSecureString("master-1");
    /**
     * The same 16 bytes go to every encrypt and decrypt call, so each decryption sees the IV its
     * encryption used.
     */
    private static final byte[] IV = "0123456789abcdef".getBytes();

    private static WmSecureString s(String v) {
        return new WmSecureString(v);
    }

    @Test
    public void everyEncryptorRoundTrips() throws Exception {
        // Holds a non-ASCII letter and a space, so an encryptor that lost non-ASCII characters or
        // whitespace would fail the comparison.
        WmSecureString plain = s("p\u00e4ss word");
        assertEquals(plain.toString(), roundTrip(new AesCbcPkcs5Encryptor(MASTER), plain));
        assertEquals(plain.toString(), roundTrip(new AesEcbPkcs5Encryptor(MASTER), plain));
        assertEquals(plain.toString(), roundTrip(new RealAesEcbPkcs5Encryptor(MASTER), plain));
        assertEquals(plain.toString(), roundTrip(new EntrustAesEncryptor(MASTER), plain));
        assertEquals(plain.toString(), roundTrip(new EntrustAesEcbEncryptor(MASTER), plain));
        JcePbe256Encryptor j256 = new JcePbe256Encryptor(MASTER);
        assertTrue(j256.isUseAllowed());
        // The last argument must be the same in encrypt and decrypt; here it is 1000 in both.
        assertEquals(plain.toString(), j256.decrypt(j256.encrypt(plain, IV, 1000), IV, 1000).toString());
        // the Entrust PBE cipher and the JDK's PBEWithSHA1AndDESede read each other's data
        WmSecureString byEntrust = new EntrustEncryptor(MASTER).encrypt(plain, IV, 2048);
        assertEquals(plain.toString(), new JcePbeEncryptor(MASTER).decrypt(byEntrust, IV, 2048).toString());
        WmSecureString byJce = new JcePbeEncryptor(MASTER).encrypt(plain, IV, 2048);
        // Equal ciphertexts show the two produce the same bytes for the same master, IV and count,
        // not just output the other can read.
        assertEquals(byEntrust.toString(), byJce.toString());
        assertEquals(plain.toString(), new EntrustEncryptor(MASTER).decrypt(byJce, IV, 2048).toString());
    }

    private static String roundTrip(AesCbcPkcs5Encryptor e, WmSecureString p) throws Exception {
        assertTrue(e.isUseAllowed());
        return e.decrypt(e.encrypt(p, IV), IV).toString();
    }

    private static String roundTrip(AesEcbPkcs5Encryptor e, WmSecureString p) throws Exception {
        return e.decrypt(e.encrypt(p, IV), IV).toString();
    }

    private static String roundTrip(RealAesEcbPkcs5Encryptor e, WmSecureString p) throws Exception {
        return e.decrypt(e.encrypt(p, IV), IV).toString();
    }

    private static String roundTrip(EntrustAesEncryptor e, WmSecureString p) throws Exception {
        assertTrue(e.isUseAllowed());
        return e.decrypt(e.encrypt(p, IV), IV).toString();
    }

    private static String roundTrip(EntrustAesEcbEncryptor e, WmSecureString p) throws Exception {
        return e.decrypt(e.encrypt(p, IV), IV).toString();
    }

    @Test
    public void refusesMissingInputAndWrongMaster() throws Exception {
        try {
            // An empty master is refused when the encryptor is built; only the end of the message
            // is checked.
            new EntrustAesEncryptor(s(""));
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage(), e.getMessage().endsWith("the master password is null"));
        }
        try {
            new JcePbeEncryptor(MASTER).encrypt(null, IV, 2048);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            // Decrypting an empty string fails with IllegalArgumentException, not a crypto
            // exception.
            new AesCbcPkcs5Encryptor(MASTER).decrypt(s(""), IV);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        WmSecureString enc = new EntrustAesEcbEncryptor(MASTER).encrypt(s("x"), IV);
        try {
            // A different master must make decryption throw GeneralSecurityException rather than
            // return wrong text.
            new EntrustAesEcbEncryptor(s("other")).decrypt(enc, IV);
            fail();
        } catch (GeneralSecurityException expected) {
        }
    }
}
