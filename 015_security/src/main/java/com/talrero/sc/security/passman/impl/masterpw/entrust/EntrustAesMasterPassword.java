package com.talrero.sc.security.passman.impl.masterpw.entrust;

import com.talrero.sc.security.passman.encryption.Encryptor;
import com.talrero.sc.security.passman.impl.encryption.entrust.EntrustAesEncryptor;
import com.talrero.sc.security.passman.impl.masterpw.CryptBaseMasterPassword;

/**
 * EntrustAesMasterPassword - persists and retrieves the master password to a
 * file, using the Entrust AES encryptor.
 */
public class EntrustAesMasterPassword extends CryptBaseMasterPassword {
    /** Name of the default file; can be overridden by setFileName */
    private static final String DEFAULT_MPW_FILE = "config/eaescbcmpwd.dat";


    /**
     * Initialize the object with the default file name
     */
    public EntrustAesMasterPassword() {
        // The file name is passed to CryptBaseMasterPassword, which handles saving and loading.
        super(DEFAULT_MPW_FILE);
    }

    /**
     * Returns a new encryptor for this master password type.
     *
     * @return a new Entrust AES encryptor
     */
    protected Encryptor getEncryptor() {
        // A new encryptor is created on every call, and no instance is cached.
        return new EntrustAesEncryptor();
    }
}
