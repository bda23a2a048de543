/*
 * Wraps one loaded key store or trust store, pairing the JDK KeyStore with its password and
 * configuration and offering per-alias lookups of keys, certificates, chains and alias passwords.
 */
package com.talrero.sc.security.keystoreaccessor.api;

import com.talrero.sc.WmSecureString;
import com.talrero.sc.security.keystoreaccessor.api.config.TrustStoreConfig;

import java.security.Key;
import java.security.KeyStore;
import java.security.cert.Certificate;

public interface KeyStoreWrapper
  {
  KeyStore getKeyStore();
  WmSecureString getPassword();
  TrustStoreConfig getConfig();
  WmSecureString lookupAliasPassword(String inAlias)
    throws KeyStoreAccessorException;
  String[] getAliases();
  Key getKey(String inAlias);
  Certificate getCertificate(String inAlias);
  Certificate[] getCertificateChain(String inAlias);
  }
