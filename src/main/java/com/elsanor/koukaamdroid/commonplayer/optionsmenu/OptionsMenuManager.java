/*
 * Drives an options menu held in a MyHorizontalScrollView. The constructor picks the menu's first
 * LinearLayout child as the container for items. If there is none, it throws an InternalError. It
 * also gives the menu 300 ms alpha fades. setVisibility forwards only real changes to the animated
 * view. The item methods add, remove or clear views in the container.
 */
package com.elsanor.koukaamdroid.commonplayer.optionsmenu;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.LinearLayout;

public class OptionsMenuManager {	
	/**
	 * Fade length in milliseconds, used for both fade-in and fade-out.
	 */
	private static final int ANIMATION_TIME=300;
	
	private LinearLayout menuItems;
	private MyHorizontalScrollView menu;
	private boolean menuVisible;
	
	
	public OptionsMenuManager(MyHorizontalScrollView menu) {
		this.menu=menu;
		// A HorizontalScrollView holds at most one direct child, so this normally finds that
		// single layout.
		for (int i=0; i<menu.getChildCount(); i++) {
			if (menu.getChildAt(i) instanceof LinearLayout) {
				menuItems=(LinearLayout)menu.getChildAt(i);
				break;
			}
		}
		if (menuItems == null) {
			throw new InternalError("Linear layout not found in the options menu.");
		}
		
		// Starts hidden, matching the scroll view's own initial state.
		menuVisible=false;
		
		AlphaAnimation animationIn = new AlphaAnimation(0, 1);
		animationIn.setDuration(ANIMATION_TIME);
		AlphaAnimation animationOut = new AlphaAnimation(1, 0);
		animationOut.setDuration(ANIMATION_TIME);		
		menu.setVisibilityAnimations(animationIn, animationOut);
	}
	
	
	public void setVisibility(boolean visible) {
		synchronized (this) {
			if (menuVisible != visible) {
				// Flips the flag only when it differs, so repeated requests for the same state
				// start no animation.
				menuVisible=!menuVisible;
				
				menu.setAnimatedVisibility(menuVisible);
			}
		}
	}
	
	public boolean getVisibility() {
		return menuVisible;
	}
	
	public void addMenuItem(View viewItem) {
		synchronized (menuItems) {
			menuItems.addView(viewItem);
		}
	}	
	
	public void removeMenuItem(View viewItem) {
		synchronized (menuItems) {
			menuItems.removeView(viewItem);
		}
	}
	
	public void clearMenuItems() {
		synchronized (menuItems) {
			menuItems.removeAllViews();
		}
	}
	
	public int getMenuHeight() {
		synchronized (this) {
			// Returns 0 until the menu has been laid out.
			return menu.getHeight();
		}
	}
	
	public void registerOnCreatedRunnable(Runnable r) {
		// Queues the runnable on the view's message queue, so it runs later on the UI thread
		// rather than inside this call.
		menu.post(r);
	}
	
	
	
	
	
}
