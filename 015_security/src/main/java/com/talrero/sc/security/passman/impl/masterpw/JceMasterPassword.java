package com.talrero.sc.security.passman.impl.masterpw;

import com.talrero.sc.security.passman.encryption.Encryptor;
import com.talrero.sc.security.passman.impl.encryption.JceEncryptor;

/**
 * This class implements the Passman Master Password component
 * by storing the master password in a file using JCE
 * encryption.
 *
 * @see com.talrero.sc.security.passman.masterpw.MasterPassword
 */

public class JceMasterPassword extends CryptBaseMasterPassword
    {
    /**
     * Separate from Jce256MasterPassword's config/j256mpwd.dat and the base default
     * config/mpw.dat.
     */
    private static final String DEFAULT_MPW_FILE = "config/jmpwd.dat"; //$NON-NLS-1$


    /**
     * Standard constructor from the Passman implementation
     * This version hard-codes our file constant.
     */
    public JceMasterPassword()
        {
        super( DEFAULT_MPW_FILE );
        }


    /**
     * Get object to use for encrypting &amp; decrypting the master password data.
     */
    @Override
	protected Encryptor getEncryptor()
        {
        // A new JceEncryptor on each call; nothing is cached here.
        return new JceEncryptor();
        }
    }
