/*
 * Plain mutable holder for one camera's name, codec, stream and presence. The constructor only
 * copies its four arguments into public fields, which callers then read and overwrite directly,
 * with no checks or copying.
 */
package com.elsanor.koukaamdroid.dataconfig;

import com.elsanor.koukaamdroid.cameraconfig.CameraPreference;

/**
 * The class is used for storing camera data item
 */
public class CameraDataItem
{
  public String _name;
  public CameraPreference.ECodec codec;
  public String stream;
  public CameraPreference.EPresence presence;

  /**
   * Constructor
   * @param name camera name
   * @param codec camera codec
   * @param stream camera stream
   * @param presence camera presence
   */
  public CameraDataItem( String name, CameraPreference.ECodec codec, String stream,
                         CameraPreference.EPresence presence)
  {
    this._name = name;
    this.codec = codec;
    this.stream = stream;
    this.presence = presence;
  }
}
