package com.elsanor.koukaamdroid.commonplayer.managers;

import android.app.Activity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.elsanor.koukaamdroid.IPCorderHome;
import com.elsanor.koukaamdroid.R;
import com.elsanor.koukaamdroid.communicator.dataclass.PresetItem;
import com.elsanor.koukaamdroid.communicator.dataclass.PtzCommandItem;
import com.elsanor.koukaamdroid.communicator.xml.PresetGet;

/**
 * Shows and hides the preset slider with a fade, and keeps its list matched to the current device.
 */
public class PresetsManager implements Animation.AnimationListener {
    private static final int ANIMATION_TIME = 300;

    private final PresetListAdapter presetListAdapter;
    private LinearLayout slider;
    private Animation animationIn = null;
    private Animation animationOut = null;
    private boolean animating = false;
    private boolean desiredVisibility;
    private boolean actualVisibility;

    private String populatedDeviceId;
    private String actDeviceId;

    public PresetsManager(Activity activity, final IPresetsClickListener presetsClickListener) {
        //xml presetList - set its empty view
        ListView presetsList = (ListView) activity.findViewById(R.id.presetList);
        presetsList.setEmptyView(activity.findViewById(android.R.id.empty));

        //create my preset adapter with clickListener and set it to the list
        this.presetListAdapter = new PresetListAdapter(activity, presetsClickListener);
        presetsList.setAdapter(this.presetListAdapter);

        //the slider whose visibility is animated
        slider = (LinearLayout) activity.findViewById(R.id.preset_slider);

        // Both visibility flags start from the layout's initial state, so the first setVisibility
        // call only animates on a real change.
        this.desiredVisibility = slider.getVisibility() == View.VISIBLE;
        this.actualVisibility = slider.getVisibility() == View.VISIBLE;
    }

    public synchronized void setDeviceId(String deviceId)
    {
        actDeviceId = deviceId;
    }

    // adds views - preset names from the presetList of given device id
    synchronized public void populatePresets() {
        // Skips the work when no device is set or its presets are already shown.
        if(actDeviceId == null || actDeviceId.equals(populatedDeviceId))
            return;

        // add presets to the presetsListAdapter which comeFrom presetedDeviceId
        PresetGet pg = IPCorderHome.getSessionDataManager().getPresets(actDeviceId);
        // Do it only if data avaliable
        if (pg != null)
        {
            presetListAdapter.clearList();

            if (pg.isPresetHome()){
                // Home is always inserted first, which shifts every stored preset down by one
                // position.
                presetListAdapter.addView("Home");
            }
            for(PresetItem presetItem: pg.getPresetList())
            {
                presetListAdapter.addView(presetItem.description);
            }

            populatedDeviceId = actDeviceId;

            // Hides the slider. startAppropriateAnimation sets its visibility afterwards, so that
            // call must run after population.
            slider.setVisibility(View.GONE);
        }
    }

    synchronized public PtzCommandItem getOnPresetClickPtzCommand(final int pos)
    {
        if(actDeviceId == null)
            return null;

        PresetGet pg = IPCorderHome.getSessionDataManager().getPresets(actDeviceId);
        // The device's presets are not loaded yet, so the shown list is not theirs.
        if(pg == null)
            return null;

        if(pos == 0 && pg.isPresetHome())
            return getMoveHomeCommand();
        else
        {
            // Undoes the Home offset. For example, with Home present, position 2 recalls stored
            // preset 1.
            return getRecallPresetCommand(pos - (pg.isPresetHome()?1:0));
        }
    }

    synchronized public void setVisibility(boolean showOptionView) {
        desiredVisibility = showOptionView;
        // Clicks follow the requested visibility even while an animation is still running.
        presetListAdapter.enableCallbacks(desiredVisibility);
        // During an animation only the wish is recorded. onAnimationEnd then catches up with the
        // latest value.
        if (animating || desiredVisibility == actualVisibility)
            return;
        actualVisibility = desiredVisibility;
        if (showOptionView) {
            // recreate the animations so the presets get populated again
            this.animationIn = null;
            this.animationOut = null;
        }
        startAppropriateAnimation();
    }

    private void startAppropriateAnimation() {
        // This must come before setVisibility, because initializeAnimations may repopulate and set
        // the slider GONE.
        if (this.animationIn == null || this.animationOut == null)
            initializeAnimations();

        animating = true;

        slider.setVisibility(getDesiredVisibility());

        if (desiredVisibility)
            slider.startAnimation(animationIn);
        else
            slider.startAnimation(animationOut);
    }

    private void initializeAnimations() {
        // it wont work properly if animations
        // are used for other objects at the same time

        // populate one more time in case when new presetList is added later
        populatePresets();

        animationIn = new AlphaAnimation(0f, 1f);
        animationOut = new AlphaAnimation(1f, 0f);

        animationIn.setDuration(ANIMATION_TIME);
        animationOut.setDuration(ANIMATION_TIME);

        animationIn.setAnimationListener(this);
        animationOut.setAnimationListener(this);
    }


    @Override
    public void onAnimationStart(Animation animation) {
    }


    @Override
    public void onAnimationEnd(Animation animation) {
         synchronized (this) {
             animating = false;
             // Handles requests that arrived mid-animation, so rapid toggles end in the last
             // requested state.
             if (desiredVisibility != actualVisibility) {
                 actualVisibility = desiredVisibility;
                 startAppropriateAnimation();
             }
         }
    }


    @Override
    public void onAnimationRepeat(Animation animation) {
    }


    private int getDesiredVisibility() {
        // Hidden means INVISIBLE, not GONE, so the slider keeps its layout space.
        return this.desiredVisibility ? View.VISIBLE : View.INVISIBLE;
    }

    private PtzCommandItem getMoveHomeCommand() {
        // return command for recalling home position.
        return new PtzCommandItem(actDeviceId, "Move", "direction", "home", false);
    }

    // create the command item for recalling the preset at the given position
    private PtzCommandItem getRecallPresetCommand(int pos) {
        PresetGet pg = IPCorderHome.getSessionDataManager().getPresets(actDeviceId);
        return new PtzCommandItem(actDeviceId, "Recall", "preset", pg.getPresetList().get(pos).name, false);
    }

}
