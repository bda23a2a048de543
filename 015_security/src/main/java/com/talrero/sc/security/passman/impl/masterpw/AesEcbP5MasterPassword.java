package com.talrero.sc.security.passman.impl.masterpw;

import com.talrero.sc.security.passman.encryption.Encryptor;
import com.talrero.sc.security.passman.impl.encryption.AesEcbP5Encryptor;

/**
 * A {@link FileMasterPassword} class that uses the
 * {@link AesEcbP5Encryptor} to store the internal password.
 *
 */

public class AesEcbP5MasterPassword extends CryptBaseMasterPassword {

    /**
     * Default name of the file that holds the encrypted master pw, etc.
     */
    private static final String DEFAULT_MPW_FILE = "config/ae256mpwd.dat";

    /**
     * A constructor that uses the default file name.
     */
    public AesEcbP5MasterPassword() {
        // A relative path. It differs from the CBC variant's file, so the two stores stay
        // separate.
        super( DEFAULT_MPW_FILE );
    }

    protected Encryptor getEncryptor() {
        // A new encryptor per call. CryptBaseMasterPassword.saveToFile casts this to
        // BaseEncryptor, so the type must stay compatible.
        return (Encryptor) new AesEcbP5Encryptor();
    }
}
