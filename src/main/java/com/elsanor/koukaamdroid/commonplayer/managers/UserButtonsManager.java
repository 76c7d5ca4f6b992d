/*
 * Shows and hides a slider holding the user button grid with alpha fades, and fills the grid from
 * the rules held by the session data manager. setVisibility records the requested state and starts
 * a fade only when no fade is running and the state differs. onAnimationEnd then starts another
 * fade if the request changed in the meantime, so rapid toggles end in the last requested state.
 * The two animations are built once, on first use, and reused. populateUserButtons rebuilds the
 * adapter's names separately from the visibility logic.
 */
package com.elsanor.koukaamdroid.commonplayer.managers;

import android.app.Activity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.elsanor.koukaamdroid.IPCorderHome;
import com.elsanor.koukaamdroid.R;
import com.elsanor.koukaamdroid.communicator.xml.ResponseParser;
import com.elsanor.koukaamdroid.communicator.xml.RuleGet;

public class UserButtonsManager implements Animation.AnimationListener
{
    private static final int ANIMATION_TIME = 300;
    private final UserButtonListAdapter userButtonListAdapter;
    private LinearLayout slider;
    private Animation animationIn = null;
    private Animation animationOut = null;
    private boolean animating = false;
    /**
     * The last requested state; actualVisibility is the state the current or last fade moves
     * toward.
     */
    private boolean desiredVisibility;
    private boolean actualVisibility;

    public UserButtonsManager(Activity activity, final IUserButtonsClickListener userButtonsClickListener)
    {
        // The userButtonsList (sliders grid view) - set its empty view
        GridView userButtonsList = (GridView)activity.findViewById(R.id.userButtonList);
        userButtonsList.setEmptyView(activity.findViewById(android.R.id.empty));

        // Create the adapter using clickListener and set it to the list
        userButtonListAdapter = new UserButtonListAdapter(activity, userButtonsClickListener);
        userButtonsList.setAdapter(userButtonListAdapter);

        // The slider whose visibility is animated
        slider = (LinearLayout)activity.findViewById(R.id.user_buttons_slider);

        // Both states start from the slider's layout visibility, so a first setVisibility with
        // that same value does nothing.
        desiredVisibility = (slider.getVisibility() == View.VISIBLE);
        actualVisibility = slider.getVisibility() == View.VISIBLE;
    }

    public void populateUserButtons()
    {
        // Clearing first means missing or failed rules leave an empty grid rather than old
        // buttons.
        userButtonListAdapter.clearList();

        RuleGet rg = IPCorderHome.getSessionDataManager().getRules();
        // Names are added in rule list order, so each button's position equals its rule index.
        if(rg != null && !rg.isError())
            for(ResponseParser.RuleItem userButtonItem: rg.getRuleList())
                userButtonListAdapter.addView(userButtonItem.name);
    }

    synchronized public void setVisibility(boolean visibilityToSet)
    {
        desiredVisibility = visibilityToSet;
        // While a fade is running, only the request is stored for onAnimationEnd. Calling show and
        // then hide during the fade-in stores the hide, and a fade-out starts when the fade-in
        // ends.
        if (animating || desiredVisibility == actualVisibility) {
            return;
        }
        actualVisibility = desiredVisibility;
        startAppropriateAnimation();
    }

    private void startAppropriateAnimation()
    {
        if (animationIn == null || animationOut == null)
        {
            initializeAnimations();
        }

        animating = true;
        // Hiding uses INVISIBLE, not GONE, so the slider keeps its space in the layout.
        slider.setVisibility(getDesiredVisibility());

        if(desiredVisibility)
        {
            slider.startAnimation(animationIn);
        }
        else
        {
            slider.startAnimation(animationOut);
        }
    }

    /**
     * Both fades last ANIMATION_TIME milliseconds and report to this manager, which clears the
     * animating flag when each one ends.
     */
    private void initializeAnimations()
    {
        // this should only be initialized once
        // and as an effect it won't work properly if animations
        // are used for other objects at the same time
        animationIn = new AlphaAnimation(0.0f, 1.0f);
        animationOut = new AlphaAnimation(1.0f, 0.0f);

        animationIn.setDuration(ANIMATION_TIME);
        animationOut.setDuration(ANIMATION_TIME);

        animationIn.setAnimationListener(this);
        animationOut.setAnimationListener(this);
    }


    @Override
    public void onAnimationStart(Animation animation)
    {

    }


    @Override
    public void onAnimationEnd(Animation animation)
    {
         synchronized (this) {
             // This runs under the same lock as setVisibility, so a request that arrives as a fade
             // ends is not lost.
             animating = false;
             if (desiredVisibility != actualVisibility) {
                 actualVisibility = desiredVisibility;
                 startAppropriateAnimation();
             }
         }
    }


    @Override
    public void onAnimationRepeat(Animation animation)
    {

    }


    private int getDesiredVisibility()
    {
        return desiredVisibility ? View.VISIBLE : View.INVISIBLE;
    }

    /**
     * Top edge of the slider relative to its parent, in pixels, from the last layout pass.
     */
    public int getSliderTop()
    {
        return slider.getTop();
    }
}
