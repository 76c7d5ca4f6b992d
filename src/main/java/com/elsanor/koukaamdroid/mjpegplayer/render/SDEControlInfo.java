/*
 * Serializable holder of a control's center, scale factor, last stream size and zoom-adjust flag;
 * its fields are package-private, with no accessors.
 */
package com.elsanor.koukaamdroid.mjpegplayer.render;

import com.elsanor.koukaamdroid.common.Coordinate;

import java.io.Serializable;

public class SDEControlInfo implements Serializable
{
	private static final long serialVersionUID = 1L;

	Coordinate<Integer> center;
	double              scaleFactor;
	Coordinate<Integer> lastStreamSize;
	boolean             adjustZoom;
}
