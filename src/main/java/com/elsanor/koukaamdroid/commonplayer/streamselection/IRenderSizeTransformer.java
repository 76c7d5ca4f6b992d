/*
 * Gives the render size that StreamSelection compares a stream of the given size against.
 */
package com.elsanor.koukaamdroid.commonplayer.streamselection;

import com.elsanor.koukaamdroid.common.Coordinate;

public interface IRenderSizeTransformer
{
    public Coordinate<Integer> transformRenderSize(int dispWidth, int dispHeight, int streamWidth, int streamHeight);
}
