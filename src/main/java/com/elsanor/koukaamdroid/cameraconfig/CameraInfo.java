/*
 * Immutable, Serializable description of a camera: its device name, its description and the
 * description of its parent NVR, all fixed at construction.
 */
package com.elsanor.koukaamdroid.cameraconfig;

import java.io.Serializable;

public class CameraInfo implements Serializable
{
    public static final long serialVersionUID = 1L;

    public final String deviceName;

    public final String deviceDescription;

    public final String parentNvrDescription;

    public CameraInfo(String deviceName, String deviceDescription, String parentNvrDescription)
    {
        this.deviceName = deviceName;
        this.deviceDescription = deviceDescription;
        this.parentNvrDescription = parentNvrDescription;
    }
}
