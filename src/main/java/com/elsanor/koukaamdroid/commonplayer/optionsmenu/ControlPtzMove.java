/*
 * A layout holding four direction buttons for pan and tilt that turns a button release into a
 * camera move command. initialize finds the buttons in the inflated children and registers this
 * view as their listener. A release on a button is forwarded to the outer callback with that
 * button. The callback can then ask getPtzCommandItem for the matching command. setConfig supplies
 * the device id and chooses between plain and push-style commands.
 */
package com.elsanor.koukaamdroid.commonplayer.optionsmenu;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.elsanor.koukaamdroid.R;
import com.elsanor.koukaamdroid.commonplayer.managers.IPtzMoveClickListener;
import com.elsanor.koukaamdroid.communicator.dataclass.PtzCommandItem;

public class ControlPtzMove extends LinearLayout implements IControlButtonListener{
	private static final int buttonNum=4;
	private final ControlButton[] controlButton=new ControlButton[buttonNum];
	
	private String deviceId;
	private boolean pushPtz;
	
	private IPtzMoveClickListener callback;
	
	public ControlPtzMove(Context context) {
		super(context);		
	}
	
	public ControlPtzMove(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
		
	/**
	 * Passes the released button on unchanged, so the callback can hand it back to
	 * getPtzCommandItem.
	 */
	public void onControlButtonSwitched(ControlButton controlButton) {
		callback.onPtzMoveButtonClick(controlButton);
	}
	
	
	/**
	 * Must run after inflation, since it looks up the child buttons by id; a missing id leaves a
	 * null entry and fails in the loop below.
	 */
	public void initialize(IPtzMoveClickListener callback) {
		this.callback = callback;
		
		controlButton[0]=(ControlButton) findViewById(R.id.controlPtzMoveLeft);
		controlButton[1]=(ControlButton) findViewById(R.id.controlPtzMoveRight);
		controlButton[2]=(ControlButton) findViewById(R.id.controlPtzMoveUp);
		controlButton[3]=(ControlButton) findViewById(R.id.controlPtzMoveDown);
		
		for (int i=0; i<buttonNum; i++) {
			controlButton[i].initialize(this);
		}
	}
	
	public void setConfig(String deviceId, boolean pushPtz) {
		synchronized (this) {
			this.deviceId = deviceId;
			this.pushPtz = pushPtz;
		}
	}
	
	public PtzCommandItem getPtzCommandItem(ControlButton controlButton) {
		PtzCommandItem stopItem=null;
		
		// The button's tag must be a decimal string from 0 to 3 that indexes param, matching left,
		// right, up and down.
		int num = Integer.parseInt((String) (controlButton.getTag()));
		
		// Example: with push mode on and tag "2", the result is PushMove with direction up,
		// carrying a paired PushMove stop item. With push mode off, it is Move up with no stop
		// item.
		if (pushPtz){
			stopItem=new PtzCommandItem(deviceId, pushCommand, paramName, pushStopParam, pushPtz, true);
		}
		return new PtzCommandItem(deviceId, pushPtz ? pushCommand : command, paramName, param[num], pushPtz, stopItem, false);
	}

	private final String command="Move";
	private final String pushCommand="PushMove";
	private final String paramName="direction";
	private final String[] param={"left", "right", "up", "down"};
	private final String pushStopParam="stop";

		
}
