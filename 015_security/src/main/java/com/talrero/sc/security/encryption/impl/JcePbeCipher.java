package com.talrero.sc.security.encryption.impl;

import com.talrero.sc.WmSecureString;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * A WmSecureString wrapper for the JCE PBEWithSHA1AndDESede cipher.
 */
public class JcePbeCipher implements CipherWrapper
   {

   /** The JCE name of the cipher algorithm */
   private static final String CIPHER = "PBEWithSHA1AndDESede";

   private WmSecureString master;


   public JcePbeCipher (WmSecureString inMaster)
      {
      this.master = inMaster;
      }
   public WmSecureString getMasterPassword ()
      {
      return master;
      }
   public String getCipherName ()
      {
      return CIPHER;
      }
   public static boolean isUseAllowed ()
	  throws NoSuchAlgorithmException
      {
      // Used to check code base, it's always available as long as it loads and can be instantiated
      return true;
      }
   
   public byte[] encrypt (byte[] inRawBytes, Object...inParams)
	  throws GeneralSecurityException
      {
      return convert(Cipher.ENCRYPT_MODE, inRawBytes, (byte[])inParams[0], (Integer)inParams[1]);
      }
   
   public byte[] decrypt (byte[] inEncryptedBytes, Object...inParams)
	  throws GeneralSecurityException
      {
      return convert(Cipher.DECRYPT_MODE, inEncryptedBytes, (byte[])inParams[0], (Integer)inParams[1]);
      }

   private byte[] convert (int inMode, byte[] inDataBytes, byte[] inSalt, int inIters)
	  throws GeneralSecurityException
      {
      Cipher cipher = getCipher(inMode, inSalt, inIters);
      return cipher.doFinal(inDataBytes);
      }

   private Cipher getCipher (int inMode, byte[] inSalt, int inIters)
	  throws GeneralSecurityException
      {
      // Password based encryption spec
      KeySpec theSpec = new PBEKeySpec(master.getChars());

      // Generate a key using the defined spec
      SecretKeyFactory theFactory = SecretKeyFactory.getInstance(CIPHER);
      SecretKey theKey = theFactory.generateSecret(theSpec);

      // Create parameters for the key
      PBEParameterSpec pbeParamSpec = new PBEParameterSpec (inSalt, inIters);

      Cipher cipher = Cipher.getInstance(CIPHER);
      cipher.init(inMode, theKey, pbeParamSpec);

      return cipher;
      }
   }
