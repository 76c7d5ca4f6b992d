/*
 * Serializable list of integer values; ControlManager reads one by position and passes it to
 * getConfig.
 */
package com.elsanor.koukaamdroid.commonplayer;

import java.io.Serializable;
import java.util.ArrayList;

public class CameraSelection implements Serializable{
    public static final long serialVersionUID = 1L;

    public static final String CAMERA_SELECTION = "camera_selection";

    public ArrayList<Integer> list = new ArrayList<Integer>();

}
