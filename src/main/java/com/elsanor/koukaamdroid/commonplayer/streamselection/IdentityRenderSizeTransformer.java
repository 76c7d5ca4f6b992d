/*
 * Ignores the stream size and returns the display size unchanged, so StreamSelection scores every
 * stream against the raw display.
 */
package com.elsanor.koukaamdroid.commonplayer.streamselection;

import com.elsanor.koukaamdroid.common.Coordinate;

public class IdentityRenderSizeTransformer implements IRenderSizeTransformer
{
    public Coordinate<Integer> transformRenderSize(int dispWidth, int dispHeight, int streamWidth, int streamHeight)
    {
        return new Coordinate<Integer>(dispWidth, dispHeight);
    }
}
