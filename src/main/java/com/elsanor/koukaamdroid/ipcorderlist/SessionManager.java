/*
 * Holds the current session's IPCorder data item, IPCorder id and crypto manager, and carries them
 * across Android state saves through a Bundle. Every accessor and both state methods lock the same
 * instance monitor, so a save never sees a half-updated session. The checking getters log an
 * internal error through Messenger when a value is missing but still return what is held.
 * getCryptoManager skips that report, so callers can test it for null.
 */
package com.elsanor.koukaamdroid.ipcorderlist;

import android.os.Bundle;

import com.elsanor.koukaamdroid.common.ISaveState;
import com.elsanor.koukaamdroid.common.Messenger;
import com.elsanor.koukaamdroid.communicator.CommunicatorCallbacks;
import com.elsanor.koukaamdroid.crypto.CryptoManager;
import com.elsanor.koukaamdroid.crypto.ICryptoModule;
import com.elsanor.koukaamdroid.dataconfig.IPCorderDataItem;

/**
 * The class is responsible for storing session data.
 */
public class SessionManager extends CommunicatorCallbacks
                            implements ISaveState
{
  /** IPCorder data item key */
  private static final String IPCORDER_DATA_ITEM = "ipcorder_data_item";
  /** IPCorder id key */
  private static final String IPCORDER_ID = "ipcorder_id";
  /** IPCorder crypto module key */
  private static final String CRYPTO_MANAGER = "crypto_module";

  /** IPCorder data item */
  private IPCorderDataItem actualDataItem = null;
  /** IPCorder id */
  private Long actualIPCorderId = null;
  /** Cryptography manager */
  private CryptoManager cryptoManager = null;

  /**
   * Returns actual ipcorder data item
   * @return actual ipcorder data item
   */
  public synchronized IPCorderDataItem getActualIPCorderDataItem()
  {
    // A missing item is only reported, not thrown; the caller receives null.
    if( actualDataItem == null) reportUninitializedError( "IPCorderDataItem");
    return actualDataItem;
  }

  /**
   * Returns actual ipcorder id
   * @return actual ipcorder id
   */
  public synchronized long getActualIPCorderId()
  {
    if( actualIPCorderId == null) reportUninitializedError( "IPCorderId");
    return actualIPCorderId;
  }

  /**
   * Returns cryptography module
   * @return cryptography module
   */
  public synchronized ICryptoModule getCryptoModule()
  {
    // The CryptoManager is handed out through its ICryptoModule type; a missing one is logged and
    // null is returned.
    if( cryptoManager == null) reportUninitializedError( "Cryptography module");
    return cryptoManager;
  }

  /**
   * Returns crypto manager
   * @return crypto manager
   */
  public synchronized CryptoManager getCryptoManager()
  {
    return cryptoManager;
  }

  /**
   * Set actual ipcorder data item
   * @param dataItem actual ipcorder data item
   */
  public synchronized void setActualIPCorderDataItem( IPCorderDataItem dataItem)
  {
    actualDataItem = dataItem;
  }

  /**
   * Set actual ipcorder id
   * @param id actual ipcorder id
   */
  public synchronized void setActualIPCorderId( long id)
  {
    actualIPCorderId = id;
  }

  /**
   * Set cryptography manager
   * @param cModule actual cryptography manager
   */
  public synchronized void setCryptoManager( CryptoManager cModule)
  {
    cryptoManager = cModule;
  }

  /**
   * Write an error message to the MessageQueue in case of attempt to get not
   * initialized component
   * @param component component name
   */
  private void reportUninitializedError( String component)
  {Messenger.error( "SessionManager", "Internal error. "+component+" is not initialized.");}

  @Override
  public void saveState( Bundle outState)
  {
    synchronized( this)
    {
      // Only non-null fields are written, so restoreState treats every key as optional; the crypto
      // manager goes in as a Serializable object.
      if( actualDataItem != null) outState.putSerializable( IPCORDER_DATA_ITEM, actualDataItem);
      if( actualIPCorderId != null) outState.putLong( IPCORDER_ID, actualIPCorderId);
      if( cryptoManager != null) outState.putSerializable( CRYPTO_MANAGER, cryptoManager);
    }
  }

  @Override
  public void restoreState( Bundle inState)
  {
    synchronized( this)
    {
      if( inState != null)
      {
        inState.containsKey( null);
        // Fields set before restoring are kept, so a restored Bundle only fills gaps;
        // getSerializable yields null for an absent key, which leaves the field null.
        if( actualDataItem == null)
          actualDataItem = (IPCorderDataItem) inState.getSerializable( IPCORDER_DATA_ITEM);
        // containsKey is checked first because getLong returns 0 for an absent key, which would
        // otherwise become a stored id of 0.
        if( actualIPCorderId == null && inState.containsKey( IPCORDER_ID))
          actualIPCorderId = inState.getLong( IPCORDER_ID);
        if( cryptoManager == null)
          cryptoManager = (CryptoManager)inState.getSerializable( CRYPTO_MANAGER);
      }
    }
  }

}
