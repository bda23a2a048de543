/*
 * Stand-in for the Entrust Security Toolkit's provider Initializer (commercial, not available).
 * setProviders registers JCA providers named "Entrust" and "IAIK" whose cipher services hand the
 * work to the JDK's SunJCE: PKCS#12 PBE with SHA-1 and 3-key triple DES, AES/CBC and AES/ECB with
 * PKCS#5 padding.
 */
package com.entrust.toolkit.security.provider;

import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.NoSuchPaddingException;

public final class Initializer {

    private static final Initializer INSTANCE = new Initializer();

    /** Toolkit algorithm names and the SunJCE transformations doing the work. */
    private static final String[][] CIPHERS = {
        {"PbeWithSHAAnd3_KeyTripleDES_CBC", "PBEWithSHA1AndDESede"},
        {"AES/CBC/PKCS5Padding", "AES/CBC/PKCS5Padding"},
        {"AES/ECB/PKCS5Padding", "AES/ECB/PKCS5Padding"},
    };

    private int mode;

    public static Initializer getInstance() {
        return INSTANCE;
    }

    /** 0 until setProviders has run, then the mode it was given. */
    public synchronized int getMode() {
        return mode;
    }

    public synchronized void setProviders(int inMode) {
        for (String name : new String[] {"Entrust", "IAIK"}) {
            if (Security.getProvider(name) == null) {
                Security.addProvider(new JdkProvider(name));
            }
        }
        mode = inMode;
    }

    private static final class JdkProvider extends Provider {
        private static final long serialVersionUID = 1L;

        JdkProvider(String name) {
            super(name, "1.0", name + " stand-in: ciphers of the JDK's SunJCE");
            for (String[] c : CIPHERS) {
                final String jdkName = c[1];
                putService(new Service(this, "Cipher", c[0], JdkCipher.class.getName(), null, null) {
                    @Override
                    public Object newInstance(Object param) throws NoSuchAlgorithmException {
                        try {
                            return new JdkCipher(Cipher.getInstance(jdkName, "SunJCE"));
                        } catch (GeneralSecurityException e) {
                            throw new NoSuchAlgorithmException(jdkName, e);
                        }
                    }
                });
            }
        }
    }

    /** A cipher whose work is done by a JDK cipher of the same algorithm. */
    private static final class JdkCipher extends CipherSpi {
        private final Cipher jdk;

        JdkCipher(Cipher inJdk) {
            jdk = inJdk;
        }

        @Override
        protected void engineSetMode(String m) throws NoSuchAlgorithmException {
            throw new NoSuchAlgorithmException("mode is fixed by the algorithm name: " + m);
        }

        @Override
        protected void engineSetPadding(String p) throws NoSuchPaddingException {
            throw new NoSuchPaddingException("padding is fixed by the algorithm name: " + p);
        }

        @Override
        protected int engineGetBlockSize() {
            return jdk.getBlockSize();
        }

        @Override
        protected int engineGetOutputSize(int len) {
            return jdk.getOutputSize(len);
        }

        @Override
        protected byte[] engineGetIV() {
            return jdk.getIV();
        }

        @Override
        protected AlgorithmParameters engineGetParameters() {
            return jdk.getParameters();
        }

        @Override
        protected void engineInit(int opmode, Key key, SecureRandom random)
                throws java.security.InvalidKeyException {
            jdk.init(opmode, key, random);
        }

        @Override
        protected void engineInit(int opmode, Key key, AlgorithmParameterSpec spec, SecureRandom random)
                throws java.security.InvalidKeyException, java.security.InvalidAlgorithmParameterException {
            jdk.init(opmode, key, spec, random);
        }

        @Override
        protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
                throws java.security.InvalidKeyException, java.security.InvalidAlgorithmParameterException {
            jdk.init(opmode, key, params, random);
        }

        @Override
        protected byte[] engineUpdate(byte[] in, int off, int len) {
            return jdk.update(in, off, len);
        }

        @Override
        protected int engineUpdate(byte[] in, int off, int len, byte[] out, int outOff)
                throws javax.crypto.ShortBufferException {
            return jdk.update(in, off, len, out, outOff);
        }

        @Override
        protected byte[] engineDoFinal(byte[] in, int off, int len)
                throws javax.crypto.IllegalBlockSizeException, javax.crypto.BadPaddingException {
            return jdk.doFinal(in, off, len);
        }

        @Override
        protected int engineDoFinal(byte[] in, int off, int len, byte[] out, int outOff)
                throws javax.crypto.ShortBufferException, javax.crypto.IllegalBlockSizeException,
                javax.crypto.BadPaddingException {
            return jdk.doFinal(in, off, len, out, outOff);
        }
    }
}
