/*
 * Exception for transaction failures, declared by the DataStore methods beginTransaction,
 * commitTransaction and rollbackTransaction. Because it extends DataStorageException, a handler
 * for that type also catches this one, so catch this type first when the two need different
 * handling. Each constructor forwards its arguments unchanged.
 */
package com.talrero.sc.security.passman.datastore;

/**
 * Signals an error during Datastore transaction handling.
 */
public class DataStoreTransactionException
  extends DataStorageException
{
  private static final long serialVersionUID = -5736238218109904679L;

  public DataStoreTransactionException
    (
    final String  inKey,
    final String  inBundleName,
    final ClassLoader inLoader
    )
  {
    super(inKey, inBundleName, inLoader);
  }

  public DataStoreTransactionException
    (
    final String  inKey,
    final String  inBundleName,
    final Object  inParam,
    final ClassLoader inLoader
    )
  {
    super(inKey, inBundleName, inParam, inLoader);
  }

  public DataStoreTransactionException
    (
    final String    inKey,
    final String    inBundleName,
    final Object[]  inParams,
    final ClassLoader inLoader
    )
  {
    super(inKey, inBundleName, inParams, inLoader);
  }

  /**
   * Only constructor here that also passes an underlying Throwable on to the superclass.
   */
  public DataStoreTransactionException
    (
    final String    inKey,
    final String    inBundleName,
    final Object[]  inParams,
    final Throwable inThrow,
    final ClassLoader inLoader
    )
  {
    super(inKey, inBundleName, inParams, inThrow, inLoader);
  }
}
