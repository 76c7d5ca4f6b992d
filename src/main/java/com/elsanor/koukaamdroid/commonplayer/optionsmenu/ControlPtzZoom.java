/*
 * A layout with zoom-in and zoom-out buttons that turns a button release into a camera zoom
 * command. It works like the move control. initialize finds the two buttons and makes this view
 * their listener. A release is forwarded to the outer callback. getPtzCommandItem builds the
 * command from the button's tag and the device settings given to setConfig. Push mode adds a
 * paired stop command.
 */
package com.elsanor.koukaamdroid.commonplayer.optionsmenu;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.elsanor.koukaamdroid.R;
import com.elsanor.koukaamdroid.commonplayer.managers.IPtzZoomClickListener;
import com.elsanor.koukaamdroid.communicator.dataclass.PtzCommandItem;

public class ControlPtzZoom extends LinearLayout implements IControlButtonListener{
	private static final int buttonNum=2;
	private final ControlButton[] controlButton=new ControlButton[buttonNum];
	
	private String deviceId;
	private boolean pushPtz;
	
	private IPtzZoomClickListener callback;
	
	public ControlPtzZoom(Context context) {
		super(context);		
	}
	
	public ControlPtzZoom(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
		
	/**
	 * Forwards the released button itself, which the callback can pass to getPtzCommandItem.
	 */
	public void onControlButtonSwitched(ControlButton controlButton) {
		callback.onPtzZoomButtonClick(controlButton);
	}
	
	
	/**
	 * Must run after the child buttons are inflated, because they are found by id.
	 */
	public void initialize(IPtzZoomClickListener callback) {
		this.callback = callback;
		
		controlButton[0]=(ControlButton) findViewById(R.id.controlPtzZoomIn);
		controlButton[1]=(ControlButton) findViewById(R.id.controlPtzZoomOut);
		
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
	
	/**
	 * Returns the internal array itself, so changes by the caller affect this control.
	 */
	public ControlButton[] getControlButtons() {
		return controlButton;
	}
	
	public PtzCommandItem getPtzCommandItem(ControlButton controlButton) {
		PtzCommandItem stopItem=null;
		
		// The tag must be "0" or "1", indexing param: 0 is tele and 1 is wide.
		int num = Integer.parseInt((String) (controlButton.getTag()));
		
		// Example: push mode with tag "1" gives PushZoom wide plus a PushZoom stop item; without
		// push mode it gives Zoom wide and no stop item.
		if (pushPtz){
			stopItem=new PtzCommandItem(deviceId, pushCommand, paramName, pushStopParam, pushPtz, true);
		}
		return new PtzCommandItem(deviceId, pushPtz ? pushCommand : command, paramName, param[num], pushPtz, stopItem, false);
	}

	
	private final String command="Zoom";
	private final String pushCommand="PushZoom";
	private final String paramName="direction";
	private final String[] param={"tele", "wide"};
	private final String pushStopParam="stop";
	
	
	
}
