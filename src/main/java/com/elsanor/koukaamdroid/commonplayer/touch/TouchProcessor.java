/*
 * Turns raw Android touch events into the gesture events of EventHolder and hands each one to the
 * ITouchCallbacks. A single state field, shared with two inner extensions, drives the recognition.
 * The outer onTouch handles taps and one-finger pans itself and defers other cases to whichever
 * extension the constructor kept. OneTouchExtension adds a hold-then-drag zoom and sees each event
 * first; MultiTouchExtension adds a two-finger pinch that can hand over to a pan. The info slots
 * hold the anchor points that these paths share.
 */
package com.elsanor.koukaamdroid.commonplayer.touch;

import android.annotation.TargetApi;
import android.content.pm.PackageManager;
import android.view.MotionEvent;
import android.view.View;

import com.elsanor.koukaamdroid.common.Messenger;
import com.elsanor.koukaamdroid.common.MyTime;

public class TouchProcessor implements View.OnTouchListener
{
    /**
     * SCALE is entered only from MultiTouchExtension, and SCALE_ONE_TOUCH only from
     * OneTouchExtension.
     */
    private enum State {IDDLE, SELECT, MOVE, SCALE, SCALE_ONE_TOUCH};
    private State state;
    private ITouchCallbacks callback;
    private EventHolder eventHolder;
    private OneTouchExtension oneTouch;
    private MultiTouchExtension multiTouch;
    private int dispWidth;
    private int dispHeight;
    /**
     * Scales only the double-click distance; the move threshold stays in raw pixels.
     */
    private float displayDensity;
    
    private final int const_doubleClickTimeTreshold = 500; // [ms]
    private final int const_doubleClickDistTreshold = 50; // [px]
    private final int const_longClickTimeTreshold = 500; // [ms]
    private final int const_moveDistTreshold = 20; // [px]
    
    // "Touch info" class - Provides info for interactions (single or multi touch):
    private class TouchInfo
    {
        public long time;
        public int x,y;
        public TouchInfo()
        {
            invalidate();
        }
        public void set(long time, int x, int y)
        {
            this.time = time;
            this.x = x;
            this.y = y;
        }
        public void set(TouchInfo touchInfo)
        {
            set(touchInfo.time, touchInfo.x, touchInfo.y);
        }
        public void invalidate()
        {
            time = 0;
            x = -50;
            y = -50;
        }
    }
    /**
     * Slot 0 holds the finger-down time and point, and slot 1 the last single click used for
     * double-click pairing. Slot 2 holds the pan anchor and first pinch finger, slot 3 the second
     * pinch finger, and slot 4 the one-touch zoom anchor.
     */
    private TouchInfo[] info = new TouchInfo[5];
    
    /**
     * Leaves exactly one of multiTouch and oneTouch non-null. It keeps multiTouch when that class
     * loads and the device reports multitouch, and oneTouch otherwise; onTouch relies on this when
     * it defers to either.
     */
    public TouchProcessor(ITouchCallbacks callback, float displayDensity, int dispWidth, int dispHeight, PackageManager packageManager)
    {
        this.callback = callback;
        this.state = State.IDDLE;
        this.eventHolder = new EventHolder();
        
        this.displayDensity = displayDensity;
        this.dispWidth = dispWidth;
        this.dispHeight = dispHeight;
        
        for(int i = 0 ; i < info.length ; i++)
            info[i] = new TouchInfo();
        
        try
        {
            // Trying to load MultiTouchExtension. Load fails with a VerifyError on platforms lacking the multitouch API (API level < 5):
            multiTouch = new MultiTouchExtension();
            this.oneTouch = null;
            Messenger.info("TouchProcessor", "MultiTouchExtension loaded.");
            if(!multiTouch.isMultiTouchAvailable(packageManager))
            {
                Messenger.warning("TouchProcessor", "Platform is missing FEATURE_TOUCHSCREEN_MULTITOUCH. MultiTouchExtension will be destroyed.");
                initOneTouch(); 
            }
        }
        catch(VerifyError ve)
        {
            Messenger.info("TouchProcessor", "MultiTouchExtension failed to load. " + ve.getMessage());
            initOneTouch();
        }
        
    }
    private void initOneTouch()
    {
        // Clearing multiTouch here keeps the rule that only one extension is active.
        this.multiTouch = null;
        this.oneTouch = new OneTouchExtension();
        Messenger.info("TouchProcessor", "OneTouchExtension loaded.");
    }

    /**
     * The one-touch extension consumes an event only while starting or running its zoom. Anything
     * it returns false for is still handled below, possibly with a state it has just changed.
     */
    public boolean onTouch(View v, MotionEvent event)
    {
        // Using single touch instead of multi touch (for devices not supporting mult touch):
        if(oneTouch != null && oneTouch.onTouch(v, event))
                return true;
        
        // Masking drops the pointer index bits, so a second finger's down or up compares equal to
        // ACTION_POINTER_DOWN or ACTION_POINTER_UP.
        int actionCode = event.getAction() & MotionEvent.ACTION_MASK;
        int x = Math.round(event.getX());
        int y = Math.round(event.getY());
        
        // On "CANCEL" we must cancel current state and go back to IDDLE:
        if(actionCode == MotionEvent.ACTION_CANCEL)
        {
            // Only the MOVE and SCALE states get a closing CompoundActionDone; SCALE_ONE_TOUCH
            // drops to IDDLE without one.
            if(state == State.MOVE || state == State.SCALE)
                callback.onTouchEvent(eventHolder.compoundDone);
            state = State.IDDLE;
            return true;
        }
        
        switch(state)
        {
        case IDDLE:

            switch(actionCode)
            {
            case MotionEvent.ACTION_DOWN:
                // This down time and point feed the long-click test, the move threshold and the
                // one-touch zoom test.
                info[0].set(MyTime.getTime(), x, y);
                state = State.SELECT;
                // Android treats a false answer to ACTION_DOWN as not wanting the rest of the
                // gesture, so the callback's answer here decides whether later events arrive.
                return callback.onTouchEvent(eventHolder.interactionStart.set(x,y));
            default:
                return multiTouch != null && multiTouch.onTouch(v, event);
            }

        case SELECT:

            // Check for "DoubleClick" or "LongClick" or "Move" (one touch):
            switch(actionCode)
            {
            case MotionEvent.ACTION_UP:
                long time = MyTime.getTime();
                // Long clicks are detected only on release: a down at 1000 ms and an up at 1600 ms
                // is 600 ms, over the 500 ms limit.
                if (!isInRange(info[0], time, const_longClickTimeTreshold))
                {
                    state = State.IDDLE;
                    return callback.onTouchEvent(eventHolder.longClick.set(x,y));
                }
                else if(isInRange(info[1], time, const_doubleClickTimeTreshold, x, y, (int)(const_doubleClickDistTreshold * displayDensity)))
                {
                    // A used click cannot start another double click.
                    info[1].invalidate();
                    state = State.IDDLE;
                    return callback.onTouchEvent(eventHolder.doubleClick.set(x,y));
                }
                // A second tap within 500 ms and within 50 px times density (100 px at density 2)
                // reports a double click. The first tap has already gone out as a plain click.
                info[1].set(time,x,y);
                state = State.IDDLE;
                return callback.onTouchEvent(eventHolder.click.set(x,y));
                
            case MotionEvent.ACTION_MOVE:
                // Motion inside a 20 px circle around the down point is treated as jitter and
                // ignored.
                if(isInRange(info[0], x, y, const_moveDistTreshold))
                    return true; // Do nothing
                // MOVE
                info[2].set(info[0]);
                // The down point becomes the pan anchor, and the event is re-run in MOVE so that
                // this same motion already reports its delta.
                state = State.MOVE;
                return onTouch(v, event);     
            default:
                break;
            }
            // Multitouch takes care:
            return multiTouch != null && multiTouch.onTouch(v, event);

        case MOVE:
            switch(actionCode)
            {
            case MotionEvent.ACTION_MOVE:
                // Deltas are measured from the anchor, not from the last event: a down at
                // (100,100) and a finger now at (130,140) gives a move of (30,40).
                return callback.onTouchEvent(eventHolder.move.set(x - info[2].x, y - info[2].y));
            case MotionEvent.ACTION_UP:
                state = State.IDDLE;
                return callback.onTouchEvent(eventHolder.compoundDone);
            default:
                break;
            }
            // Multitouch takes care:
            return multiTouch != null && multiTouch.onTouch(v, event);

        default: // Waiting nothing...

            // Multitouch takes care:
            return multiTouch != null && multiTouch.onTouch(v, event);
        }
    }

    // One Touch extension:
    private class OneTouchExtension
    {
        /**
         * Holding the finger at least this long before it moves turns the drag into a one-touch
         * zoom instead of a pan.
         */
        private final int const_scaleSWTimeTreshold = 500; // [ms]
        
        public boolean onTouch(View v, MotionEvent event)
        {
            int actionCode = event.getAction() & MotionEvent.ACTION_MASK;
            int x = Math.round(event.getX());
            int y = Math.round(event.getY());
            
            // MOVE is a "NOP" in this method:
            // Check for "SCALE" via "one touch":
            switch(state)
            {
            case SELECT:
                switch(actionCode)
                {
                case MotionEvent.ACTION_MOVE:
                    long time = MyTime.getTime();
                    // This is true when over 500 ms have passed or the finger has left the 20 px
                    // circle, and only the elapsed time then decides. An early drag returns false
                    // and becomes a pan in the outer method, while any motion later than 500 ms
                    // starts a zoom.
                    if (!isInRange(info[0], time, const_longClickTimeTreshold, x, y, const_moveDistTreshold))
                    {
                        if(time - info[0].time >= const_scaleSWTimeTreshold)
                        {
                            info[4].set(info[0]);
                            state = State.SCALE_ONE_TOUCH;
                            // Re-running the event in the new state makes this first motion
                            // already emit a scale event.
                            return onTouch(v, event);
                        }
                    }
                    // NOP
                    return false;
                case MotionEvent.ACTION_UP:
                	// NOP
                default:
                    return false;
                }
                
            case SCALE_ONE_TOUCH:
                switch(actionCode)
                {
                case MotionEvent.ACTION_UP:
                    state = State.IDDLE;
                    return callback.onTouchEvent(eventHolder.compoundDone);
                case MotionEvent.ACTION_MOVE:
                    // Vertical travel is set against the display height: no travel gives 1, and
                    // dragging up 160 px on a 480 px display gives e^1, about 2.72. A full-height
                    // drag up or down gives e^3 or e^-3.
                    double ratio = Math.pow(Math.E,3.0 * ((double)(info[4].y - y) / dispHeight));
                    // The horizontal offset from the anchor is passed as the shift, and the
                    // vertical shift is fixed at 0 because vertical travel drives the zoom.
                    return callback.onTouchEvent(eventHolder.scale.set(x - info[4].x, 0, ratio));
                default:
                    return false;
                }
                
            default: // Waiting nothing...)
                // NOP
                return false;
            }
        }
    }
    
    // Multi Touch extension - Will be loaded if the platform supports it (API level >= 5):
    @TargetApi(5)
    class MultiTouchExtension
    {
        /**
         * getX and getY without an index read pointer 0, the first finger.
         */
        public boolean onTouch(View v, MotionEvent event)
        {
            int actionCode =  event.getAction() & MotionEvent.ACTION_MASK;
            int x = Math.round(event.getX());
            int y = Math.round(event.getY());
            int p1x,p1y;
            double ratio;
            int pointerIndex;
            
            // Catches only "SCALE" and "CompoundMove+Scale" (two fingers touch mode):
            switch(state)
            {
            case SELECT:
                switch(actionCode)
                {
                case MotionEvent.ACTION_POINTER_DOWN:
                    // Only the first two fingers take part; a down of any finger at index 2 or
                    // above is swallowed.
                    if(((event.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT) >= 2)
                        return true;
                    
                    // The two finger positions form the baseline for later distance ratios and
                    // midpoint shifts; the time stored in these slots is not read.
                    info[2].set(0, x, y);
                    info[3].set(0, Math.round(event.getX(1)), Math.round(event.getY(1)));
                    state = State.SCALE;
                    // No event goes out until the fingers move.
                    return true;
                    
                default: // Waiting nothing (one touch will take care or will be hooked). NOP            
                    return false;
                }
                
            case MOVE:
                switch(actionCode)
                {
                case MotionEvent.ACTION_POINTER_DOWN:
                    if(((event.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT) >= 2)
                        return true;
                        
                    info[2].set(0, x, y);
                    info[3].set(0, Math.round(event.getX(1)), Math.round(event.getY(1)));
                    state = State.SCALE;
                    // The running pan is closed with CompoundActionDone before the pinch starts,
                    // so the callback never sees the two overlap.
                    callback.onTouchEvent(eventHolder.compoundDone);
                    return true;
                    
                default: // Waiting nothing (one touch will take care or will be hooked). NOP
                    return false;
                }
                
            case SCALE:
                switch(actionCode)
                {
                case MotionEvent.ACTION_POINTER_UP:
                    // If finger 0 lifts, finger 1's position becomes the anchor. Android then
                    // renumbers the remaining finger as index 0, which the MOVE state reads, so
                    // the pan resumes from where that finger stands without a jump.
                    pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
                    if(pointerIndex >= 2)
                        return true;
                    
                    // Will continue single touch:
                    if(pointerIndex == 0)
                        info[2].set(0, Math.round(event.getX(1)), Math.round(event.getY(1)));
                    if(pointerIndex == 1)
                        info[2].set(0, x, y);
                    
                    // A pinch ends in MOVE rather than IDDLE because one finger is still down; its
                    // later ACTION_UP closes that pan.
                    state = State.MOVE;
                    return callback.onTouchEvent(eventHolder.compoundDone);
                    
                case MotionEvent.ACTION_MOVE:                                   
                    
                    if (event.getPointerCount() <= 1) // Scale has completed, moving with one touch.
                        return true;
                    
                    p1x = Math.round(event.getX(1));
                    p1y = Math.round(event.getY(1));
                    // The ratio is the current finger distance over the starting distance, so
                    // fingers starting 200 px apart and now 260 px apart give 1.3.
                    ratio = Math.sqrt(pow2(x - p1x) + pow2(y - p1y)) / Math.sqrt(pow2(info[2].x - info[3].x) + pow2(info[2].y - info[3].y));
                    // The shift is the current midpoint minus the starting one: fingers that
                    // started at (100,200) and (300,200) and now sit at (80,200) and (340,210)
                    // give (210,205) - (200,200) = (10,5).
                    return callback.onTouchEvent(eventHolder.scale.set((x + p1x) / 2 - (info[2].x + info[3].x) / 2, (y + p1y) / 2 - (info[2].y + info[3].y) / 2, ratio));
                    
                default: // Waiting nothing... NOP
                    return false;
                }
                
            default: // Waiting nothing... NOP
                return false;
            }
        }
        
        public boolean isMultiTouchAvailable(PackageManager packageManager)
        {
            return packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH);
        }
    }
 
    /**
     * Squared distances let isInRange compare lengths without taking a square root.
     */
    private int pow2(int val)
    {
        return val * val;
    }
    
    private boolean isInRange(TouchInfo touchInfo, long curTime, int timeTreshold)
    {
        // Elapsed time exactly equal to the threshold still counts as in range.
        return curTime - touchInfo.time <= timeTreshold;
    }
    
    private boolean isInRange(TouchInfo touchInfo, int x, int y, int distTreshold)
    {
        return pow2(x - touchInfo.x) + pow2(y - touchInfo.y) <= pow2(distTreshold);
    }
    
    private boolean isInRange(TouchInfo touchInfo, long curTime, int timeTreshold, int x, int y, int distTreshold)
    {
        // True only when both the time and the distance are in range.
        return isInRange(touchInfo, curTime, timeTreshold) && isInRange(touchInfo, x, y, distTreshold);
    }
}
