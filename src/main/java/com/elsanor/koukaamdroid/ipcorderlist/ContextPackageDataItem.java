/*
 * Result package that carries one IPCorderDataItem; since that item is Serializable, the whole
 * package can travel in a Bundle.
 */
package com.elsanor.koukaamdroid.ipcorderlist;

import com.elsanor.koukaamdroid.dataconfig.IPCorderDataItem;

/**
 * The class is responsible for representing of ContextPackage implementation
 * with a data item
 */
public class ContextPackageDataItem extends ContextPackageResult
{
  private static final long serialVersionUID = 1L;

  public IPCorderDataItem dataItem;
}
