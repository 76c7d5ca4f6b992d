package com.elsanor.koukaamdroid.ipcorderhome;

/**
 * The interface is used for callbacks from view list items
 */
public interface IIPCorderHomeCallbacks
{
  /**
   * Notification about view name click
   * @param position row position
   */
  void onViewListClick( int position);

  /**
   * Notification about view list button click
   * @param position row position
   */
  void onViewListButtonClick( int position);
}
