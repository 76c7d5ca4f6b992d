/*
 * Picks, from a list of candidates, the stream whose resolution best fits a display area.
 * selectStream asks the IRenderSizeTransformer for a render size per stream. getIneffectivness
 * then scores each pair by the area covered by only one of the two rectangles, and the lowest
 * score wins.
 */
package com.elsanor.koukaamdroid.commonplayer.streamselection;

import com.elsanor.koukaamdroid.common.Coordinate;
import com.elsanor.koukaamdroid.commonplayer.streaminfo.StreamInfoBase;

import java.util.ArrayList;

public class StreamSelection
{
    /**
     * The first StreamInfoBase found is kept as a fallback even when its resolution is unknown,
     * and unknown streams are never scored. After that only known-resolution streams can replace
     * it, each needing a strictly lower score, so ties keep the earlier stream. Elements that are
     * not StreamInfoBase are skipped, and an empty list or one without any StreamInfoBase gives
     * null.
     */
    public static <T> StreamInfoBase selectStream(ArrayList<T> streams, int dispWidth, int dispHeight, IRenderSizeTransformer renderSizeTransformer, int considerDownScale)
    {
        StreamInfoBase ret = null;
        if (streams.size() == 0)
            return null;
        int selectedIneff = Integer.MAX_VALUE;
                
        for(int i = 0 ; i < streams.size() ; i++)
        {
            StreamInfoBase streamInfo = streams.get(i) instanceof StreamInfoBase ? (StreamInfoBase) streams.get(i) : null;
            if (streamInfo == null)
                continue;
            
            Coordinate<Integer> renderSize = renderSizeTransformer.transformRenderSize(dispWidth, dispHeight, streamInfo.resolutionItem.width, streamInfo.resolutionItem.height);
            if (ret == null || selectedIneff >  getIneffectivness(renderSize.x, renderSize.y, streamInfo.resolutionItem.width, streamInfo.resolutionItem.height, considerDownScale))
            {
                if (ret == null)
                    ret = streamInfo;
                
                if(!streamInfo.resolutionItem.unknown)
                {
                    ret = streamInfo;
                    selectedIneff = getIneffectivness(renderSize.x, renderSize.y, streamInfo.resolutionItem.width, streamInfo.resolutionItem.height, considerDownScale);   
                }
            }
        }
        return ret;
    }
    
    // Ineffectivness is a number showing the screen area which is being used by streaming only (i.e - not used by the display or used by a streaming overflow):
    private static int getIneffectivness(int dispWidth, int dispHeight, int streamWidth, int streamHeight, int considerDownScale)
    {
        // The stream size is multiplied by considerDownScale first. With an 800x480 display and
        // factor 1, a 640x480 stream scores 384000 + 307200 - 2*307200 = 76800, while 1280x720
        // scores 384000 + 921600 - 2*384000 = 537600, so the smaller stream wins.
        int intX = Math.min(dispWidth, streamWidth * considerDownScale);
        int intY = Math.min(dispHeight, streamHeight * considerDownScale);
        return dispWidth * dispHeight + streamWidth * considerDownScale * streamHeight * considerDownScale - 2 * intX * intY;
    }
}
