package com.talrero.sc.security.passman.impl.masterpw.entrust;

import com.talrero.sc.security.passman.encryption.Encryptor;
import com.talrero.sc.security.passman.impl.encryption.entrust.EntrustAesEcbEncryptor;
import com.talrero.sc.security.passman.impl.masterpw.CryptBaseMasterPassword;

/**
 * EntrustAesEcbMasterPassword - persists and retrieves the master password to a
 * file, using the Entrust AES ECB encryptor.
 */
public class EntrustAesEcbMasterPassword extends CryptBaseMasterPassword {
    /** Name of the default file; can be overridden by setFileName */
    private static final String DEFAULT_MPW_FILE = "config/eaesecbmpwd.dat";

    /**
     * Initialize the object with the default file name
     */
    public EntrustAesEcbMasterPassword() {
        // The file name is passed to CryptBaseMasterPassword, which handles saving and loading.
        super(DEFAULT_MPW_FILE);
    }

    /**
     * Returns a new encryptor for this master password type.
     *
     * @return a new Entrust AES ECB encryptor
     */
    protected Encryptor getEncryptor() {
        // A new encryptor is created on every call, and no instance is cached.
        return new EntrustAesEcbEncryptor();
    }
}
