/*
 * Immutable description of one IPCorder connection: title, host, port, credentials and
 * remote-access mode are set once by the constructor into public final fields. It is Serializable,
 * so an instance can be put into an Android Bundle, as SessionManager and ContextPackageDataItem
 * do.
 */
package com.elsanor.koukaamdroid.dataconfig;

import com.elsanor.koukaamdroid.communicator.xml.RemoteAccess;

import java.io.Serializable;

/**
 * The class is used for storing IPCorder data item
 */
public class IPCorderDataItem implements Serializable
{
  /**
   * Version number compared when a serialized instance is read back; changing it makes earlier
   * serialized forms unreadable.
   */
  public static final long serialVersionUID = 1L;

  public final String title;
  public final String host;
  public final Integer port;
  public final String username;
  public final String password;
  public final RemoteAccess.ERemoteAccess remoteAccess;

  /**
   * Constructor
   * @param title IPCorder title
   * @param host IPCorder host address
   * @param port IPCorder port
   * @param username IPCorder username
   * @param password IPCorder password
   * @param remoteAccess IPCorder remote access
   */
  public IPCorderDataItem( String title, String host, Integer port,
                           String username, String password, RemoteAccess.ERemoteAccess remoteAccess)
  {
    this.title = title;
    this.host = host;
    this.port = port;
    this.username = username;
    this.password = password;
    this.remoteAccess = remoteAccess;
  }
}
