/*
 * Receives each recognised gesture event; TouchProcessor usually returns the boolean answer to
 * Android as the touch listener's result.
 */
package com.elsanor.koukaamdroid.commonplayer.touch;

public interface ITouchCallbacks
{
    boolean onTouchEvent(EventHolder.EventBase event);
}
