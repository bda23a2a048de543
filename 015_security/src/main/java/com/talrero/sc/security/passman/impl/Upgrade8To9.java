package com.talrero.sc.security.passman.impl;

import com.talrero.sc.WmSecureString;
import com.talrero.sc.security.passman.PasswordManagerException;
import com.talrero.sc.security.passman.datastore.DataStore;
import com.talrero.sc.security.passman.encryption.Encryptor;
import com.talrero.sc.security.passman.impl.datastore.DefaultDataStore;
import com.talrero.sc.security.passman.impl.encryption.DefaultEncryptor;
import com.talrero.sc.security.passman.impl.encryption.EncryptorImpl;
import com.talrero.sc.security.passman.impl.encryption.entrust.Ent2JceEncryptor;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A single-purpose class that "upgrades" a 8.x password store file to
 * a 9.x (and later) format.
 */
public class Upgrade8To9 {

    private static Logger logger = Logger.getLogger(Upgrade8To9.class.getName());
    private DataStore ds;
    private MigratingMpw mpw;

    /**
     * Initializes the upgrader, by specifying where to look for the data
     * store and the master password.
     * 
     * @param inDsFileName String
     * @param inMpwFileName String
     * @throws PasswordManagerException
     */
    public Upgrade8To9(String inDsFileName, String inMpwFileName) throws PasswordManagerException {
        // Starts by making the data store and masterPassword references.
        ds = dsForFile(inDsFileName);
        // Both references are only wired here and nothing is read yet.
        // DefaultDataStore.setFileName rejects a null or empty name, so a bad store file name
        // fails construction before update() can run.
        mpw = mpwForFile(inMpwFileName);
    }

    /**
     * Construct the DataStore, based on the property setting for the
     * file to get
     * 
     * @param inFileName - name of data store file
     * @return DataStore implementation
     */
    private DataStore dsForFile(String inFileName) {
        // The store keeps no data until its first access, when readFile() loads the named file or
        // starts an empty map if the file is absent.
        DefaultDataStore returnDs = new DefaultDataStore();
        returnDs.setFileName(inFileName);
        return returnDs;
    }

    /**
     * Construct the master password holder, based on the property setting for the
     * file to get
     * 
     * @param inFileName - name of master password file
     * @return master password holder implementation
     */
    private MigratingMpw mpwForFile(String inFileName) {
        MigratingMpw returnMpw = new MigratingMpw();
        returnMpw.setFileName(inFileName);
        return returnMpw;
    }

    /**
     * Performs the upgrade, by reading all of the old <code>PasswordWrapper</code>s
     * from the data store, and using the normal <code>PasswordManager</code> methods to
     * re-write them to the store, which should make everything use the latest format.
     * 
     * @throws PasswordManagerException
     */
    public void update() throws PasswordManagerException {
        // init a special-case configuration of PassMan
        PassMan pm = initPassMan("MigratingConfiguration");

        // save the default master password
        saveMaster();

        // recycle through all of the known PasswordWrappers, for update
        recycleStoredPasswords(pm);
    }

    /**
     * Initialize PassMan, according to inConfigName, using the
     * specified DataStore and master password holder.
     * 
     * @param inConfigName String
     * @return PassMan configured according to the parameters
     */
    private PassMan initPassMan(String inConfigName) {
        // The same store and master password holder given to the constructor are handed to
        // PassMan, so the upgrade reads and writes exactly those files.
        PassMan returnPm = new PassMan( inConfigName, ds, mpw);
        addEncryptors(returnPm);
        // completeSetup() runs only after every encryptor and the default and sanity encryptors
        // are set.
        returnPm.completeSetup();
        return returnPm;
    }

    /**
     * Add all of the specified encryption implementations to inPm, and
     * set the default encryptor
     * 
     * @param inPm
     */
    private void addEncryptors( PassMan inPm) {
        // The two other encryptors are registered but never made default. Only Ent2JceEncryptor
        // becomes the default and sanity encryptor.
        inPm.addEncryptor( new EncryptorImpl());
        inPm.addEncryptor( new DefaultEncryptor());
        // make this one the default
        Encryptor enc = new Ent2JceEncryptor();
        inPm.addEncryptor( enc);
        // The same instance serves as default and sanity encryptor.
        inPm.setDefaultEncryptor( enc);
        inPm.setSanityEncryptor( enc);
    }

    /**
     * Read the password list, and rewrite every password encountered.
     * 
     * @param inPm
     */
    private void recycleStoredPasswords(PassMan inPm) {
        // use the normal sanity-check password to update it, as necessary
        recycleSanityPassword(inPm);

        // recycle through all known password objects
        WmSecureString oldPw;
        // Handles are listed only after the sanity entry was removed and recreated. Each handle is
        // retrieved and stored back with the same value, and the rewrite is what moves it to the
        // current format.
        String[] handles = inPm.listHandles();
        log(Level.INFO,"...found " + handles.length + " password handles");
        int updatedCount = 0;
        for (String nextHandle : handles) {
            // retrieve the password
            oldPw = inPm.retrievePassword( nextHandle);
            // put it back out to the data store
            inPm.storePassword( nextHandle, oldPw);
            // Only the handle name is logged, never the password value.
            log(Level.INFO,"...re-wrote password: " + nextHandle);
            // count the visits
            updatedCount++;
        }
        // This is reached only when every handle was re-written, so the count then equals
        // handles.length.
        log(Level.INFO,"...updated " + updatedCount + " password handles");
    }

    /**
     * Update the sanity check password information, by first removing it,
     * then performing a sanity check, which has PassMan re-create it.
     * 
     * @param inPm
     */
    private void recycleSanityPassword( PassMan inPm) {
        // remove the handle
        inPm.removePassword( "wm.passman.core.sanityCheck");
        // The removal must come before sanityCheck(), because the check is what writes a fresh
        // sanity entry.
        log(Level.INFO,"...removed sanity handle, then check sanity");
        // run a check.  The data store should now have an up-to-date sanity check
        // password
        inPm.sanityCheck();
    }

    /**
     * Reset the master password and save it to its file.
     */
    private void saveMaster() {
        // Reset first so the file written next holds the reset password.
        mpw.resetPassword();
        mpw.saveToFile();
        log(Level.INFO,"...master password saved");
    }

    /**
     * Local helper method, to pass messages to the debug logger
     * 
     * @param inString String
     */
    private static void log(Level inLevel, String inString) {
        logger.log( inLevel, inString);
    }
}
