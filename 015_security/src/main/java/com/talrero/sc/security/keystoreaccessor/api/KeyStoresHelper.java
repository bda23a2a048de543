/*
 * Obtained from HelperFactory, lists named key and trust stores and returns each as a
 * KeyStoreWrapper.
 */
package com.talrero.sc.security.keystoreaccessor.api;

public interface KeyStoresHelper
  {
  String[] listKeyStoreNames();
  KeyStoreWrapper getKeyStoreWrapper(String inName);
  String[] listTrustStoreNames();
  String[] listAllStoreNames();
  KeyStoreWrapper getTrustStoreWrapper(String inName);
  void close();
  }
