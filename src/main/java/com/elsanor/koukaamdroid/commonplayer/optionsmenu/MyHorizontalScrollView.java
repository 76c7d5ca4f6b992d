/*
 * A horizontal scroll view that fades itself in or out and never overlaps two fades. A caller
 * states the wanted visibility. Only one animation runs at a time. A request made during an
 * animation is only recorded. When the animation ends, the view settles to the wanted state and
 * starts another fade if the request differs from what was last animated. setVisibilityAnimations
 * must be called before the first visibility change.
 */
package com.elsanor.koukaamdroid.commonplayer.optionsmenu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.widget.HorizontalScrollView;

public class MyHorizontalScrollView extends HorizontalScrollView {
	private Animation animationIn;
	private Animation animationOut;
	
	/**
	 * desiredVisibility is the last requested state, and actualVisibility is the state the latest
	 * animation moved toward. When they differ while animating is true, the change is pending.
	 */
	private boolean desiredVisibility=false;
	private boolean actualVisibility=false;
	private boolean animating=false;
	
	
	public MyHorizontalScrollView(Context context) {
		super(context);
	}
	
	public MyHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public MyHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void setVisibilityAnimations(Animation animationIn, Animation animationOut){
		synchronized (this) {			
			this.animationIn = animationIn;
			this.animationOut = animationOut;		
		}
	}
	
	public void setAnimatedVisibility(boolean visible){
		synchronized (this) {
			desiredVisibility=visible;
			
			// Example: hiding during a fade-in sets desired to false while actual stays true.
			// Nothing starts now; onAnimationEnd then starts the fade-out.
			if (animating==false && desiredVisibility!=actualVisibility) {			
				actualVisibility=desiredVisibility;
				startAppropriateAnimation();
			}
		}
	}
	
	
	@Override
	protected void onAnimationEnd() {
		super.onAnimationEnd();
		synchronized (this) {
			animating=false;
			// Applies the latest request right away, even if another fade starts just below.
			setVisibility(getDesiredVisibility());
			
			if(desiredVisibility!=actualVisibility){
				actualVisibility=desiredVisibility;
				startAppropriateAnimation();
			}
		}
	}
	
	private void startAppropriateAnimation() {
		animating=true;
		// Made visible first so that a fade-out can be seen.
		setVisibility(VISIBLE);
		if (desiredVisibility==true) {
			startAnimation(animationIn);
		} else {
			startAnimation(animationOut);
		}		
	}
	
	private int getDesiredVisibility() {
		// INVISIBLE keeps the view's layout space, so hiding the menu does not reflow its
		// siblings.
		return desiredVisibility==true?VISIBLE:INVISIBLE;
	}
	
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return super.onTouchEvent(ev);
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return super.onInterceptTouchEvent(ev);
	}
}
