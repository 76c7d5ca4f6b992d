/*
 * Holds one preallocated instance of each gesture event that TouchProcessor hands to its callback.
 * The set methods overwrite the fields of that shared instance and return it, so every delivery of
 * a given kind reuses one object. A receiver that keeps a reference will see it change with the
 * next event of that kind. The event classes are inner classes, so they exist only through an
 * EventHolder and are reached through its package-private fields.
 */
package com.elsanor.koukaamdroid.commonplayer.touch;

public class EventHolder
{
    CompoundActionDone    compoundDone    = new CompoundActionDone();
    InteractionStart      interactionStart = new InteractionStart();
    ClickEvent            click    = new ClickEvent();
    DoubleClickEvent      doubleClick    = new DoubleClickEvent();
    LongClickEvent        longClick    = new LongClickEvent();
    MoveEvent             move    = new MoveEvent();
    ScaleEvent            scale    = new ScaleEvent();
    
    public enum EventType
    {
        INTERACTION,
        COMPOUNDDONE,
        CLICK,
        DOUBLECLICK,
        LONGCLICK,
        MOVE,
        SCALE        
    }
    
    public abstract class EventBase
    {
        public abstract EventType getType();
    }
    
    public abstract class CoordinateEvent extends EventBase
    {
        public int x,y;
        /**
         * Returns the same instance it was called on, so a caller can set it and pass it on in one
         * expression.
         */
        public EventBase set(int x, int y)
        {
            this.x = x;
            this.y = y;
            return this;
        }
    }
    
    public class CompoundActionDone extends EventBase
    {
        @Override
        public EventType getType()
        {
            return EventType.COMPOUNDDONE;
        }
    }
    
    public class InteractionStart extends CoordinateEvent
    {
        @Override
        public EventType getType()
        {
            return EventType.INTERACTION;
        }
    }
    
    public class ClickEvent extends CoordinateEvent
    {        
        @Override
        public EventType getType()
        {
            return EventType.CLICK;
        }
    }
    
    public class DoubleClickEvent extends CoordinateEvent
    {        
        @Override
        public EventType getType()
        {
            return EventType.DOUBLECLICK;
        }
    }
    
    public class LongClickEvent extends CoordinateEvent
    {        
        @Override
        public EventType getType()
        {
            return EventType.LONGCLICK;
        }
    }
    
    public class MoveEvent extends CoordinateEvent
    {        
        @Override
        public EventType getType()
        {
            return EventType.MOVE;
        }

    }
    
    /**
     * Because ScaleEvent extends MoveEvent, instanceof checks for MoveEvent or CoordinateEvent
     * also match it; only getType tells the two apart.
     */
    public class ScaleEvent extends MoveEvent
    {        
        public double zoom;
        
        /**
         * As TouchProcessor fills it, x and y carry the shift of the gesture's centre, not a
         * position. zoom is a size ratio where 1 means unchanged.
         */
        public EventBase set(int x, int y, double zoom)
        {
            super.set(x, y);
            this.zoom = zoom;
            return this;
        }
        @Override
        public EventType getType()
        {
            return EventType.SCALE;
        }
    }
}
