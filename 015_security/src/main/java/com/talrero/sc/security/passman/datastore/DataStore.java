package com.talrero.sc.security.passman.datastore;

import com.talrero.sc.security.passman.PasswordWrapper;

/**
 * A storage for encoded password information.
 */
public interface DataStore
{
  /**
   * log/error message subcomponent name
   */
  final String  SUBCOMP_ID  = "Datastore";

  /**
   * Retrieves a password wrapper corresponding to the indicated handle.
   *
   * @param     inHandle    The handle for the wrapper to retrieve.
   * @return    The corresponding PasswordWrapper.
   * @throws    DataStorageException    Thrown if there are any problems
   *            accessing or finding the requested PasswordWrapper.
   */
  PasswordWrapper retrieve
    (
    String  inHandle
    )
    throws DataStorageException;

  /**
   * Stores a PasswordWrapper to the datastore.
   *
   * @param     inHandle    The handle to associate with the PasswordWrapper.
   * @param     inWrapper   The PasswordWrapper to store.
   * @throws    DataStorageException    Thrown if there is a problem
   *            storing the PasswordWrapper.
   */
    void  store
    (
    String          inHandle,
    PasswordWrapper inWrapper
    )
    throws DataStorageException;

  /**
   * Remove a PasswordWrapper from the datastore.
   *
   * @param     inHandle    The handle of the PasswordWrapper to remove.
   * @return    The removed PasswordWrapper.
   * @throws    DataStorageException    Thrown if there is a problem
   *            removing the PasswordWrapper.
   */
  PasswordWrapper remove
    (
    String  inHandle
    )
    throws DataStorageException;

  /**
   * Retrieve a list of all handles in the datastore.
   *
   * @return    The list of handles.
   * @throws    DataStorageException    Thrown if there is a problem
   *            retrieving the handles.
   */
  String[]  listHandles()
    throws DataStorageException;

  /**
   * Inform the DataStore to begin a new transaction. Transactions may be
   * nested. The implementation of DataPersistor determines the behaviour
   * of transaction nesting.
   *
   * @throws DataStoreTransactionException Thrown if occurs an problem with the existing transaction(s).
   * @throws DataStorageException Thrown if a data access problem occurs.
   */
  void beginTransaction()
    throws DataStoreTransactionException, DataStorageException;

  /**
   * Commits the current transaction. If there is more than one nested
   * transaction then the top is removed from the stack. The changes
   * do not become persistent until the transaction stack is empty.
   *
   * @throws DataStoreTransactionException Thrown if occurs an problem with the existing transaction(s).
   * @throws DataStorageException Thrown if a data access problem occurs.
   */
  void commitTransaction()
    throws DataStoreTransactionException, DataStorageException;

  /**
   * Rolls back the current transaction. If there is more than one nested
   * transaction then the top is removed from the stack and the changes
   * currently belonging to the transaction are undone.
   *
   * @throws DataStoreTransactionException Thrown if occurs an problem with the existing transaction(s).
   * @throws DataStorageException Thrown if a data access problem occurs.
   */
  void rollbackTransaction()
    throws DataStoreTransactionException, DataStorageException;
}
