/*
 * Each radio button is stored at the index given by its numeric tag, and every click writes the
 * matching enum value into the shared PreferencesDataHolder, sets the changed flag and calls
 * populateFields, which redraws all controls from that holder. Grid ratio combines a radio button
 * with the invert checkbox into one enum value, whose second half holds the inverted ratios. The
 * database adapter is opened in onCreate and closed in onDestroy, and saveStateToDB writes only
 * when something changed. The activity also listens for communication state to drive the logo bar
 * spinner.
 */
package com.elsanor.koukaamdroid;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.elsanor.koukaamdroid.common.LogoBarHandler;
import com.elsanor.koukaamdroid.common.Messenger;
import com.elsanor.koukaamdroid.database.IPCorderDbAdapter;
import com.elsanor.koukaamdroid.sessiondatamanager.callbacks.CommunicationListener;
import com.elsanor.koukaamdroid.sessiondatamanager.dataholders.PreferencesDataHolder;
import com.elsanor.koukaamdroid.sessiondatamanager.dataholders.PreferencesDataHolder.EGridRatio;

/**
 * Editor of the application-level preferences: auto resolution, zooming and
 * grid ratio. Changes are saved to the database when the activity is paused.
 */
public class Preferences extends Activity implements CommunicationListener {

	private LogoBarHandler logoBarHandler;

	/**
	 * Opened in onCreate and closed in onDestroy; only saveStateToDB uses it.
	 */
	private IPCorderDbAdapter mDbHelper;
	
	
	/**
	 * Each icon's drawable level is set to the ordinal of the current value, so the drawable can
	 * show a different image per setting.
	 */
	private ImageView autoResolutionIcon;		
	private ImageView zoomingIcon;
	private ImageView gridRatioIcon;
	
	/**
	 * Indexed by each button's tag, not by its position inside the RadioGroup.
	 */
	private RadioButton[] autoResolutionButtons;	
	private RadioButton[] zoomingButtons;	
	private RadioButton[] gridRatioButtons;		
	
	private CheckBox gridRatioInvert;	
	
	
	/**
	 * Set by every click handler and cleared after a save, so pausing without edits writes
	 * nothing.
	 */
	private boolean changed;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Messenger.register(this);
		
		IPCorderList.restoreState(savedInstanceState);
		IPCorderHome.restoreState(savedInstanceState);
		
		Koukaamdroid.getDatabaseManager(this);		

		mDbHelper = new IPCorderDbAdapter(this);
		mDbHelper.open();

		setContentView(R.layout.preferences);
		
		getWindow().setFormat(PixelFormat.RGBA_8888);
		
		logoBarHandler = new LogoBarHandler(this, IPCorderHome.getSessionDataManager().isGroup());
		logoBarHandler.setTitle(getString(R.string.preferences_title));
		
		// Registered here and removed in onDestroy, so spinner updates keep arriving while the
		// activity is paused.
		IPCorderHome.getSessionDataManager().registerCommunicationListener(this);
		
		// Auto resolution
		RadioGroup tmpAutoResRG = ((RadioGroup) findViewById(R.id.auto_resolution_group));
		// Sized to the group's child count, so button tags must be distinct integers from 0 up to
		// count minus one or initializeRadioGroup throws.
		autoResolutionButtons = new RadioButton[tmpAutoResRG.getChildCount()];
		initializeRadioGroup(tmpAutoResRG, autoResolutionButtons);
		
		OnClickListener whenAutoResolutionClicked = new View.OnClickListener() {			
			@Override
			public void onClick(View v) {

				// The tag string is parsed to the integer used directly as the enum ordinal.
				onAutoResolutionClick(Integer.parseInt((String)v.getTag()));
			}
		};
		for (RadioButton item : autoResolutionButtons)
			item.setOnClickListener(whenAutoResolutionClicked);
		
		// Zooming
		RadioGroup tmpZoomingRG = ((RadioGroup) findViewById(R.id.zooming_group));
		zoomingButtons = new RadioButton[tmpZoomingRG.getChildCount()];
		initializeRadioGroup(tmpZoomingRG, zoomingButtons);
		
		OnClickListener whenZoomingClicked = new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				onZoomingClick(Integer.parseInt((String)v.getTag()));
			}
		};
		
		for (RadioButton item : zoomingButtons)
			item.setOnClickListener(whenZoomingClicked);
		
		// Grid ratio		
		RadioGroup tmpGridRatioRG = (RadioGroup)findViewById(R.id.grid_ratio_group);
		gridRatioButtons = new RadioButton[tmpGridRatioRG.getChildCount()];
		initializeRadioGroup(tmpGridRatioRG, gridRatioButtons);
		
		OnClickListener whenGridRatioClicked = new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				onGridRatioClick(Integer.parseInt((String)v.getTag()));				
			}
		};
		
		for (RadioButton item : gridRatioButtons)
			item.setOnClickListener(whenGridRatioClicked);		
		
		// Grid ratio invert
		gridRatioInvert = (CheckBox)findViewById(R.id.grid_ratio_invert);
		
		OnClickListener whenGridRatioInvertClicked = new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				
				CheckBox checkBox = (CheckBox)v;
				
				onGridRatioInvertClick(checkBox.isChecked());
			}
		};		
		
		gridRatioInvert.setOnClickListener(whenGridRatioInvertClicked);
		
		autoResolutionIcon = (ImageView) findViewById(R.id.auto_resolution_icon);
		zoomingIcon = (ImageView) findViewById(R.id.zooming_icon);
		gridRatioIcon = (ImageView) findViewById(R.id.grid_ratio_icon);
		
		// Populate fields with the correct data
		populateFields();
	}
	
	

	/**
	 * Places each RadioButton child at the index of its tag, e.g. a button tagged "2" at child 0
	 * lands in buttons[2]; other child views are skipped and leave their slot null, and a
	 * non-numeric tag throws NumberFormatException.
	 */
	private void initializeRadioGroup(RadioGroup radioGroup, RadioButton[] buttons) {
		
		for (int index = 0; index < radioGroup.getChildCount(); index++)
			if (radioGroup.getChildAt(index) instanceof RadioButton)
			{
				RadioButton btn = (RadioButton)radioGroup.getChildAt(index);
				
				int ofs = Integer.parseInt((String)btn.getTag());
				buttons[ofs] = btn;
			}
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// Edits are written when leaving the screen, before the adapter is closed in onDestroy.
		saveStateToDB();
		logoBarHandler.setSpinnerState(false, false);
		Messenger.unregister(this);
	}

	public void onResume() {
		super.onResume();
		Messenger.register(this);
		
		// Only the spinner is refreshed on resume; the controls already reflect the holder.
		logoBarHandler.setSpinnerState(IPCorderHome.getSessionDataManager().isCommunicationInProgress(), false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		IPCorderHome.getSessionDataManager().unregisterCommunicationListener(this);
		
		// Closed after the last save, since onPause always runs before onDestroy.
		mDbHelper.close();
		
	}
	
	@Override
	public void onCommunicationState(boolean communicationInProgress) {

		Messenger.info("Preferences", "onCommunicationState: " + communicationInProgress);
		
		logoBarHandler.setSpinnerState(communicationInProgress, true);
	}	
	
	private void populateFields() {
		
		// Rewrites every control from the holder, which is why each click handler calls it after
		// changing a value.
		PreferencesDataHolder prefs = IPCorderList.getPreferencesDataHolder();
		
		// The checked button is found by ordinal, so button tags must follow the enum order.
		autoResolutionButtons[prefs.autoResolution.ordinal()].setChecked(true);
		autoResolutionIcon.getDrawable().setLevel(prefs.autoResolution.ordinal());
		
		zoomingButtons[prefs.zooming.ordinal()].setChecked(true);
		zoomingIcon.getDrawable().setLevel(prefs.zooming.ordinal());
		
		// EGridRatio is laid out as normal ratios first and then their inverted counterparts. For
		// example, with 6 values halfCount is 3, so ordinal 4 selects button 1 with invert checked.
		int halfCount = EGridRatio.values().length / 2;
		
		int ofs = prefs.gridRatio.ordinal() % halfCount;

		gridRatioButtons[ofs].setChecked(true);
		gridRatioInvert.setChecked(prefs.gridRatio.ordinal() >= halfCount);
		// The icon uses the full ordinal, e.g. 4 rather than 1, so normal and inverted ratios can
		// have separate images.
		gridRatioIcon.getDrawable().setLevel(prefs.gridRatio.ordinal());
	}

	/**
	 * Restore default Preferences
	 */
	public void setDefaultPreferences() {
		// Only the holder is reset here; the controls and the changed flag keep their current
		// state.
		PreferencesDataHolder prefs = IPCorderList.getPreferencesDataHolder();
		prefs.restoreDefaults();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
    	IPCorderList.saveState(outState);
    	IPCorderHome.saveState(outState);		
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////
	private void onAutoResolutionClick(int tag) {
		
		changed = true;
		// The tag indexes values() directly, so it must be a valid ordinal of EAutoResolution.
		IPCorderList.getPreferencesDataHolder().autoResolution = PreferencesDataHolder.EAutoResolution.values()[tag];
		
		populateFields();
	}
	
	private void onZoomingClick(int tag) {
			
		changed = true;
		IPCorderList.getPreferencesDataHolder().zooming = PreferencesDataHolder.EZooming.values()[tag];
		
		populateFields();		
	}	
	
	private void onGridRatioClick(int tag) {
		
		changed = true;
		// First half is normal, second is inverted so compute value accordingly
		int halfCount = EGridRatio.values().length / 2;
		// For example, with 6 ratios and invert checked, button 1 gives 1 + 3 = 4, the inverted
		// form of ratio 1.
		tag += gridRatioInvert.isChecked() ? halfCount : 0;
		IPCorderList.getPreferencesDataHolder().gridRatio = PreferencesDataHolder.EGridRatio.values()[tag];
		populateFields();		
	}
		
	private void onGridRatioInvertClick(boolean checked) {
		
		changed = true;
		
		// Keeps the selected ratio and only changes the half: ordinal 4 unchecked gives 4 % 3 = 1,
		// while ordinal 1 checked gives 1 + 3 = 4.
		int tag = IPCorderList.getPreferencesDataHolder().gridRatio.ordinal() % (EGridRatio.values().length / 2);
		tag += checked ? (EGridRatio.values().length / 2) : 0;
		
		IPCorderList.getPreferencesDataHolder().gridRatio = PreferencesDataHolder.EGridRatio.values()[tag];
		populateFields();
	}
	//////////////////////////////////////////////////////////////////////////////////////////////////////
	private void saveStateToDB() {
		// Writes the whole holder through the adapter and resets the flag so that a later pause
		// does not write again.
		if (changed) {
			IPCorderList.getPreferencesDataHolder().saveToDb(mDbHelper);
			changed = false;
		}		
	}
}
