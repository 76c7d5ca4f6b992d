/*
 * Drives a logo bar with a title, a message, an optional group icon, and either a logo icon or an
 * animated spinner. Spinner changes are posted to the bar's message queue, so they run on the UI
 * thread in call order; hiding the spinner can cross-fade it with the logo, and the shared fadeOut
 * listener then stops its frame animation. Hiding the whole bar hides the spinner first, and
 * setBarState and setSpinnerState synchronize on this handler.
 */
package com.elsanor.koukaamdroid.common;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.elsanor.koukaamdroid.R;

public class LogoBarHandler
{
	/**
	 * Duration in milliseconds of every fade here.
	 */
	private static final int ANIMATION_TIME = 300;
	private FrameLayout logoBar;
	private TextView titleText;
	private TextView messageText;
	private ImageView logoIcon;
	private ImageView spinner;
	private ImageView logoIconGroup;
	private Animation fadeIn;
	private Animation fadeOut;

	public LogoBarHandler(Activity activity, boolean group)
	{
		logoBar = (FrameLayout) activity.findViewById(R.id.logo_bar);
		titleText = (TextView) logoBar.findViewById(R.id.logo_title_text);
		messageText = (TextView) logoBar.findViewById(R.id.logo_message_text);
		logoIcon = (ImageView) logoBar.findViewById(R.id.logo_icon);
		spinner = (ImageView) logoBar.findViewById(R.id.spinner);
		logoIconGroup = (ImageView) logoBar.findViewById(R.id.logo_icon_group);
		fadeIn = new AlphaAnimation(0, 1);
		fadeOut = new AlphaAnimation(1, 0);
		fadeIn.setDuration(ANIMATION_TIME);
		fadeOut.setDuration(ANIMATION_TIME);

		if (group)
		{
			logoIconGroup.setVisibility(View.VISIBLE);
		}

		// The spinner drawable must be an AnimationDrawable, or these casts throw
		// ClassCastException; fadeIn and fadeOut are built once and reused by every spinner
		// change.
		fadeOut.setAnimationListener(new StopSpinnerAnimationListener((AnimationDrawable) spinner.getDrawable()));
	}

	public synchronized void setBarState(boolean visible, boolean animate)
	{
		// Showing the bar does not start the spinner; setSpinnerState(true, ...) does that.
		if (visible)
			logoBar.setVisibility(View.VISIBLE);
		else
		{
			// Called from the UI thread, the posted runnable runs after the bar below is already
			// GONE, so isShown is false and the spinner is stopped without its fade.
			setSpinnerState(false, animate);
			if (animate)
			{
				AlphaAnimation animAlpha = new AlphaAnimation(1, 0);
				animAlpha.setDuration(ANIMATION_TIME);
				logoBar.startAnimation(animAlpha);
			}
			// Set GONE after the fade starts, so the bar is still drawn while it fades.
			logoBar.setVisibility(View.GONE);
		}
	}

	public synchronized void setSpinnerState(boolean visible, boolean animate)
	{
		if (visible)
		{
			logoBar.post(new VisibilityInRunnable());
		}
		else
		{
			logoBar.post(new VisibilityOutRunnable(animate));
		}
	}

	public void setGroup()
	{
		// Fades the group icon in the first time only; later calls do nothing while it is visible.
		if (logoIconGroup.getVisibility() != View.VISIBLE)
		{
			logoIconGroup.setVisibility(View.VISIBLE);
			AlphaAnimation animation = new AlphaAnimation(0, 1);
			animation.setDuration(ANIMATION_TIME);
			logoIconGroup.startAnimation(animation);
		}
	}

	public void setTitle(String title)
	{
		titleText.setText(title);
		setVisibility(titleText, title);
	}

	public void setMessage(String message)
	{
		messageText.setText(message);
		setVisibility(messageText, message);
	}

	private void setVisibility(TextView textView, String text)
	{
		// Empty text hides the view so it takes no space; null text throws on equals, so callers
		// must pass a string.
		if (text.equals(""))
			textView.setVisibility(View.GONE);
		else
			textView.setVisibility(View.VISIBLE);
	}

	private class VisibilityOutRunnable implements Runnable
	{
		private boolean animate;

		VisibilityOutRunnable(boolean animate)
		{
			this.animate = animate;
		}

		public void run()
		{
			logoIcon.setVisibility(View.VISIBLE);
			// Without a visible fade, the spinner is stopped at once. It is set GONE after its
			// fade starts, so the fade is drawn and its listener stops the spinner.
			if (animate && (logoIcon.isShown() || spinner.isShown()))
			{
				logoIcon.startAnimation(fadeIn);
				spinner.startAnimation(fadeOut);
			}
			else
				((AnimationDrawable) spinner.getDrawable()).stop();
			spinner.setVisibility(View.GONE);
		}
	}

	private class VisibilityInRunnable implements Runnable
	{
		public void run()
		{
			// INVISIBLE keeps the logo's layout space while the spinner shows and runs.
			logoIcon.setVisibility(View.INVISIBLE);
			spinner.setVisibility(View.VISIBLE);
			AnimationDrawable spinnerAnimation = (AnimationDrawable) spinner.getDrawable();
			spinnerAnimation.start();
		}
	}
	
	private class StopSpinnerAnimationListener implements Animation.AnimationListener
	{

		private AnimationDrawable animationDrawable;

		private StopSpinnerAnimationListener(AnimationDrawable animationDrawable)
		{
			this.animationDrawable = animationDrawable;
		}

		public void onAnimationEnd(Animation animation)
		{
			animationDrawable.stop();
		}

		public void onAnimationRepeat(Animation animation)
		{

		}

		public void onAnimationStart(Animation animation)
		{

		}
	}

}
