/*
 * Serializable wrapper that holds one camera's parsed PTZ item, fixed at construction.
 */
package com.elsanor.koukaamdroid.cameraconfig;

import com.elsanor.koukaamdroid.communicator.xml.ResponseParser;

import java.io.Serializable;

public class CameraControl implements Serializable
{
    public static final long serialVersionUID = 1L;

    public final ResponseParser.PtzItem ptz;

    public CameraControl(ResponseParser.PtzItem ptz)
    {
        this.ptz = ptz;
    }
}
