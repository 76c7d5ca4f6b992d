/*
 * Holds one camera's preferences: the codec to prefer, an optional stream database ID to force,
 * and the presence mode. The nested enums convert stored integers to values, and any integer they
 * do not list maps to AUTO.
 */
package com.elsanor.koukaamdroid.cameraconfig;

import java.io.Serializable;

public class CameraPreference implements Serializable
{
    public static final long serialVersionUID = 1L;

    public enum ECodec
    {
        AUTO,
        H264_MPEG4,
        MJPEG,
        JPEG;

        /**
         * Example: 2 gives MJPEG, while 0, 4 or -1 all fall back to AUTO.
         */
        public static ECodec getCodec(int i)
        {
            switch (i)
            {
                case 1:
                    return H264_MPEG4;
                case 2:
                    return MJPEG;
                case 3:
                    return JPEG;
                default:
                    return AUTO;
            }
        }
    }

    public ECodec codec;

    public String forcedStreamDbId; // stream database ID, see RtspStreamInfo

    public enum EPresence
    {
        AUTO,
        YES,
        NO;

        /**
         * Same scheme as getCodec: 1 is YES, 2 is NO, and every other value is AUTO.
         */
        public static EPresence getPresence(int i)
        {
            switch (i)
            {
                case 1:
                    return YES;
                case 2:
                    return NO;
                default:
                    return AUTO;
            }
        }
    }

    public EPresence presence;

    public CameraPreference(ECodec codec, String streamDbId, EPresence presence)
    {
        this.codec = codec;
        this.forcedStreamDbId = streamDbId;
        this.presence = presence;
    }
}
