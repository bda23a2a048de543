package com.talrero.sc.security.passman.impl.masterpw.entrust;

import com.talrero.sc.security.passman.encryption.Encryptor;
import com.talrero.sc.security.passman.impl.encryption.entrust.EntrustEncryptor;
import com.talrero.sc.security.passman.impl.masterpw.CryptBaseMasterPassword;

/**
 * EntrustMasterPassword - persists and retrieves the master password to a file,
 * using the Entrust encryptor.
 */
public class EntrustMasterPassword extends CryptBaseMasterPassword {
    /** Name of the default file; can be overridden by setFileName */
    private static final String DEFAULT_MPW_FILE = "config/empwd.dat";


    /**
     * Initialize the object with the default file name
     */
    public EntrustMasterPassword() {
        // This default file name is the same one used by Ent2JceMasterPassword.
        super(DEFAULT_MPW_FILE);
    }

    /**
     * Returns a new encryptor for this master password type.
     *
     * @return a new Entrust encryptor
     */
    protected Encryptor getEncryptor() {
        // A new encryptor is created on every call, and no instance is cached.
        return new EntrustEncryptor();
    }
}
