/*
 * Collects a camera's streams in three lists by type and answers whether any exist and which one
 * matches a database ID. The lists themselves are final, but callers fill their contents.
 */
package com.elsanor.koukaamdroid.cameraconfig;

import com.elsanor.koukaamdroid.commonplayer.streaminfo.JpegStreamInfo;
import com.elsanor.koukaamdroid.commonplayer.streaminfo.MjpegStreamInfo;
import com.elsanor.koukaamdroid.commonplayer.streaminfo.RtspStreamInfo;
import com.elsanor.koukaamdroid.commonplayer.streaminfo.StreamInfoBase;

import java.io.Serializable;
import java.util.ArrayList;

public class CameraStreams implements Serializable
{
    public static final long serialVersionUID = 1L;

    @SuppressWarnings("unused")
	public final ArrayList<JpegStreamInfo> jpegStreams = new ArrayList<JpegStreamInfo>();

    @SuppressWarnings("unused")
	public final ArrayList<MjpegStreamInfo> mjpegStreams = new ArrayList<MjpegStreamInfo>();

    @SuppressWarnings("unused")
	public final ArrayList<RtspStreamInfo> rtspStreams = new ArrayList<RtspStreamInfo>();

    public boolean isAnyStreamPresent()
    {
        // False only when all three lists are empty.
        return !(rtspStreams.isEmpty() && mjpegStreams.isEmpty() && jpegStreams.isEmpty());
    }

    public boolean isNonRtspStreamPresent()
    {
        // True when at least one JPEG or MJPEG stream exists, whatever the RTSP list holds.
        return !(mjpegStreams.isEmpty() && jpegStreams.isEmpty());
    }

    /*
     * Returns stream, if found, or null.
     */
    public StreamInfoBase getStreamFromDbId(String dbId)
    {
        // A null ID matches nothing and returns before any equals call is made on it.
        if (dbId == null)
            return null;

        // The search order is JPEG, then MJPEG, then RTSP, so if one ID were in two lists, the
        // earlier list's stream would be returned.
        for (JpegStreamInfo stream : jpegStreams)
            if (dbId.equals(stream.getDbId()))
                return stream;

        for (MjpegStreamInfo stream : mjpegStreams)
            if (dbId.equals(stream.getDbId()))
                return stream;

        for (RtspStreamInfo stream : rtspStreams)
            if (dbId.equals(stream.getDbId()))
                return stream;

        return null;
    }
}
