/*
 * Bundles the five per-camera configuration parts into one Serializable object; the no-argument
 * constructor leaves every part null, and the other assigns each part as given.
 */
package com.elsanor.koukaamdroid.cameraconfig;

import java.io.Serializable;

public class CameraConfigHolder implements Serializable
{
    /**
     * Fixed serialization version; changing it makes previously serialized holders fail to
     * deserialize.
     */
    public static final long serialVersionUID = 1L;

    public CameraControl cameraControl;

    public CameraFrame cameraFrame;

    public CameraInfo cameraInfo;

    public CameraPreference cameraPreference;

    public CameraStreams cameraStreams;

    public CameraConfigHolder()
    {
    }

    public CameraConfigHolder(
    		CameraControl cameraControl,
    		CameraFrame cameraFrame,
    		CameraInfo cameraInfo,
    		CameraPreference cameraPreference,
    		CameraStreams cameraStreams)
    {
        this.cameraControl = cameraControl;
        this.cameraFrame = cameraFrame;
        this.cameraInfo = cameraInfo;
        this.cameraPreference = cameraPreference;
        this.cameraStreams = cameraStreams;
    }
}
