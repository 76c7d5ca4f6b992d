/*
 * An image button that shows its state through its drawable's level and reports each touch release
 * to one listener. The selected flag is set from outside with setSelect. The pressed flag follows
 * the touch events. After either changes, the drawable's level is recomputed. initialize must be
 * called before the first release reaches onTouchEvent, because the release calls the listener.
 */
package com.elsanor.koukaamdroid.commonplayer.optionsmenu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class ControlButton extends ImageView {
	private static final int SELECTED = 1;
	private static final int PRESSED = 2;
		
	private boolean pressed = false;
	private boolean selected = false;
	
	private IControlButtonListener callback;
	
	public ControlButton(Context context) {
		super(context);
	}
	
	public ControlButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public ControlButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void initialize(IControlButtonListener callback) {
		this.callback = callback;
	}
	
	public boolean getSelect() {
		return selected;
	}
	
	public void setSelect(boolean select) {
		selected = select;
		updateState();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		synchronized (this) {
			if(ev.getAction() == MotionEvent.ACTION_DOWN) {
				pressed = true;
				updateState();
			} 
			
			if(ev.getAction() == MotionEvent.ACTION_UP) {
				pressed = false;
				updateState();
				
				// Only a release reports the button; a cancel just clears the pressed look without
				// notifying anyone.
				callback.onControlButtonSwitched(this);							
			}
			
			if(ev.getAction() == MotionEvent.ACTION_CANCEL) {
				pressed = false;
				updateState();
			}
			
			// Consumes every event, so the parent view never gets the touch stream for this
			// button.
			return true;
		}
	}

	/**
	 * Adds the two flags into a value from 0 to 3: selected alone gives 1, pressed alone gives 2,
	 * and selected while pressed gives 3.
	 */
	private int getLevel() {
		int level = 0;
		if (selected) {
			level += SELECTED;
		}
		if (pressed) {
			level += PRESSED;
		}
		return level;
	}
	
	private void updateState() {
		// Requires a drawable to be set on the view.
		getDrawable().setLevel(getLevel());
	}

	
	
}
