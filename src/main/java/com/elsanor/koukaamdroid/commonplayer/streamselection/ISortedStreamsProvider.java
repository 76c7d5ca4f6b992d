/*
 * Indexed access to stream descriptions; setRenderRect passes in the render size and the
 * IRenderSizeTransformer to use with them.
 */
package com.elsanor.koukaamdroid.commonplayer.streamselection;

import com.elsanor.koukaamdroid.commonplayer.streaminfo.StreamInfoBase;

public interface ISortedStreamsProvider
{
    void setRenderRect(int renderWidth, int renderHeight, IRenderSizeTransformer renderSizeTransformer);
    int getStreamsNum();
    StreamInfoBase getStream(int index);
}
