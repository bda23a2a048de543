package com.talrero.sc.security.passman.logging;

/**
 * Shared constants.
 */
public interface PasswordLogConstants
{
  /*
   * Values for component attribute
   */
  
  /**
   * static component id 
   */  
  public static final String COMPONENT_ID = "OPM";
  
  /**
   * password manager container id
   */
  public static final String PASSMAN_ID = "passMan";
  
  /**
   * container id for password data store
   */
  public static final String DATA_STORE_ID = "Datastore";
  
  /**
   * container id for master password support
   */
  public static final String MASTER_ID = "Master Password";
  
  /**
   * container id for encryptor service
   */
  public static final String ENCRYPTOR_ID = "Encryptor";
}
