/*
 * Supplies key managers, trust managers, SSL contexts and socket factories built from a security
 * configuration; HelperFactory creates the implementation after registering any configured
 * security provider.
 */
package com.talrero.sc.security.keystoreaccessor.api;

import java.security.SecureRandom;

import javax.net.ServerSocketFactory;
import javax.net.SocketFactory;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public interface SecureSocketHelper
  {
  /**
   * Protocol name for callers that don't choose one; the getContext overloads below take a name
   * and optionally a SecureRandom.
   */
  static final String DEFAULT_TYPE = "SSL";
  
  KeyManager[] getKeyManagers()
    throws KeyStoreAccessorException;
  
  TrustManager[] getTrustManagers()
    throws KeyStoreAccessorException;
  
  SSLContext getContext()
    throws KeyStoreAccessorException;
  
  SSLContext getContext(String inType)
    throws KeyStoreAccessorException;
  
  SSLContext getContext(String inType, SecureRandom inRandom)
    throws KeyStoreAccessorException;
  
  SocketFactory getSocketFactory()
    throws KeyStoreAccessorException; 
  
  ServerSocketFactory getServerSocketFactory()
    throws KeyStoreAccessorException;
  
  void close();
  }
