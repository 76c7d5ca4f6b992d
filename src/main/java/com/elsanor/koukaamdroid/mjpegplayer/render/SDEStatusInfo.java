/*
 * Serializable holder pairing a status value with whether its description is shown.
 */
package com.elsanor.koukaamdroid.mjpegplayer.render;

import java.io.Serializable;

public class SDEStatusInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	boolean showDescription;
	SDEStatus.EStatus status;
}
