/*
 * Data-item result package that also carries a session identifier string for disconnecting.
 */
package com.elsanor.koukaamdroid.ipcorderlist;

/**
 * The class is responsible for representing of ContextPackage for disconnecting
 * data item
 */
public class ContextPackageDisconnect extends ContextPackageDataItem
{
  private static final long serialVersionUID = 1L;

  public String sessionId;
}
