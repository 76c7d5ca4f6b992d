/*
 * Shows a live MJPEG stream for the camera selection passed in the intent extra
 * "camera_selection", with MjpegView doing the drawing and this activity acting as its host.
 * onCreate restores shared static state, loads bitmap assets, builds the options menu, logo bar,
 * user button and preset managers, and hands them with the selection to the view. Playback runs
 * only between onResume and onPause, the same span in which the activity is registered as a
 * communication listener. Surface callbacks, the menu key and back presses are forwarded to the
 * view. A missing selection or a surface error shows a dialog whose OK button finishes the
 * activity.
 */
package com.elsanor.koukaamdroid;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.Menu;
import android.view.SurfaceHolder;
import android.view.View;

import com.elsanor.koukaamdroid.assets.InitBitmapAssets;
import com.elsanor.koukaamdroid.assets.StatusBitmapAssets;
import com.elsanor.koukaamdroid.common.DialogClickListener;
import com.elsanor.koukaamdroid.common.DialogFactory;
import com.elsanor.koukaamdroid.common.LogoBarHandler;
import com.elsanor.koukaamdroid.common.Messenger;
import com.elsanor.koukaamdroid.commonplayer.CameraSelection;
import com.elsanor.koukaamdroid.commonplayer.managers.PresetsManager;
import com.elsanor.koukaamdroid.commonplayer.managers.UserButtonsManager;
import com.elsanor.koukaamdroid.commonplayer.optionsmenu.MyHorizontalScrollView;
import com.elsanor.koukaamdroid.commonplayer.optionsmenu.OptionsMenuManager;
import com.elsanor.koukaamdroid.mjpegplayer.IPreferencesStarter;
import com.elsanor.koukaamdroid.mjpegplayer.MjpegView;
import com.elsanor.koukaamdroid.mjpegplayer.render.SDEStatus;
import com.elsanor.koukaamdroid.sessiondatamanager.callbacks.CommunicationListener;

public class MjpegPlayer extends Activity implements SurfaceHolder.Callback, IPreferencesStarter, CommunicationListener {

	
	public final static int MAX_DEVICES = 50;


	/**
	 * Surface view that receives the surface callbacks, back presses and options menu state
	 * forwarded by this activity.
	 */
	private MjpegView mView;	
	
	private LogoBarHandler logoBarHandler;
	private OptionsMenuManager optionsMenuManager;
	
	
	
	

	public MjpegPlayer()
	{
	}



	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Paired with the unregister call in onPause; onResume registers again after each pause.
		Messenger.register(this);
		Messenger.info("MjpegPlayer", "onCreate");
		
		
		// Restored before the session data manager is queried for the group flag further down.
		IPCorderList.restoreState(savedInstanceState);
		IPCorderHome.restoreState(savedInstanceState);

		// Called for its side effect only; the return value is not kept.
		Koukaamdroid.getDatabaseManager(this);
		IPCorderHome.getConnectionNotiffier(this);



		// Both asset sets get the asset manager together with the screen density in dpi.
		InitBitmapAssets.init(getAssets(), getResources().getDisplayMetrics().densityDpi);
		StatusBitmapAssets.init(getAssets(), getResources().getDisplayMetrics().densityDpi);
		
		setContentView(R.layout.mjpeg_player);	
		getWindow().setFormat(PixelFormat.RGBA_8888);
		
		mView = (MjpegView) findViewById(R.id.surface);				
		// This activity is the surface callback; its three surface methods below pass each event
		// straight to the view.
		mView.getHolder().addCallback(this);
		
		optionsMenuManager = new OptionsMenuManager((MyHorizontalScrollView)findViewById(R.id.menuPanel));
		logoBarHandler = new LogoBarHandler(this, IPCorderHome.getSessionDataManager().isGroup());
		logoBarHandler.setTitle(getString(R.string.live_title));
		

		UserButtonsManager userButtonsManager = new UserButtonsManager(this, mView);
		userButtonsManager.populateUserButtons();
		
		PresetsManager presetManager = new PresetsManager(this, mView);
		
		// Get camera selection from intent
		CameraSelection cameraSelection = null;
		Bundle bundle = this.getIntent().getExtras();
		// Extras are null when the intent carries none; the selection then stays null and the
		// error dialog is shown.
		if (bundle != null)
			cameraSelection = (CameraSelection)bundle.get("camera_selection");
		
		// If camera selection is missing show error
		if (cameraSelection == null || cameraSelection.list == null)
		{
			// Only a null selection or a null list is rejected here; an empty list goes on to the
			// view.
			DialogClickListener clickHandler = new FatalErrorClickOk();
			
			Dialog dialog = DialogFactory.getErrorMessageDialog(this, 
						getResources().getString(R.string.live_missing_config_title), 
						getResources().getString(R.string.live_missing_config_message),
						false,
						clickHandler);
			clickHandler.manageDialog(dialog);
			dialog.show();
		}
		else
		{
			// Initialize SDE statuses
			SDEStatus.EStatus.initialize(getResources());
			
			// The managers built above are only handed to the view on this branch, so on the error
			// path nothing is playing.
			mView.setObjectReferences(optionsMenuManager, userButtonsManager, presetManager, this);

			mView.setCameraSelection(cameraSelection);

			Messenger.info("MjpegPlayer", "created");
		}
	}

	public void onPause() {
		
		Messenger.info("MjpegPlayer", "onPause");
		
		super.onPause();		
		mView.stopPlayback();
		// While paused no communication state changes arrive, because the listener is removed here
		// and re-added in onResume.
		IPCorderHome.getSessionDataManager().unregisterCommunicationListener(this);
				
		logoBarHandler.setSpinnerState(false, false);
		System.gc();
		
		Messenger.unregister(this);
	}

	public void onResume() {
		Messenger.info("MjpegPlayer", "onResume");
		
		super.onResume();
		Messenger.register(this);
		
		// The bar and spinner are set from the current state because changes that happened while
		// paused were not delivered.
		boolean communicationState = IPCorderHome.getSessionDataManager().isCommunicationInProgress();
		logoBarHandler.setBarState(communicationState, false);
		if (communicationState)
		logoBarHandler.setSpinnerState(communicationState, false);
		
		
		IPCorderHome.getSessionDataManager().registerCommunicationListener(this);
		
		// Playback starts only after the listener is registered again.
		mView.startPlayback();		
	}
	
	@Override
	public void onDestroy() {
		Messenger.info("MjpegPlayer", "onDestroy");
	
		super.onDestroy();
		
	}


	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Messenger.info("MjpegPlayer", "onSaveInstanceState");
		
		super.onSaveInstanceState(outState);
		
    	// Written here so that restoreState in onCreate can rebuild the same static state after
    	// the activity is recreated.
    	IPCorderList.saveState(outState);
    	IPCorderHome.saveState(outState);
    	
    	
	}

	public void surfaceChanged(SurfaceHolder holder, int f, int w, int h) {
		// Any exception from the view's surface handling is logged and turned into a fatal dialog;
		// pressing OK closes the player.
		try {
			mView.surfaceChanged(holder, f, w, h);
		} catch (Exception e) {
			Messenger.error("MjpegView:surfaceChanged", "Exception during surface change: " + e.getMessage());
			
			DialogClickListener clickHandler = new FatalErrorClickOk();
			
			Dialog dialog = DialogFactory.getErrorMessageDialog(this, 
						getResources().getString(R.string.live_internal_error_title), 
						getResources().getString(R.string.live_internal_error_message),
						false,
						clickHandler);
			clickHandler.manageDialog(dialog);
			dialog.show();
		}
	}

	public void surfaceCreated(SurfaceHolder holder) {
		mView.surfaceCreated(holder);
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		mView.surfaceDestroyed(holder);
	}



	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Change the camera options menu visibility
		optionsMenuManager.setVisibility(!optionsMenuManager.getVisibility());
		// Each call flips the panel's visibility and tells the view the new state; returning false
		// keeps the system options menu from being shown.
		mView.setOptionsMenuState(optionsMenuManager.getVisibility());
		return false;
	}	
	
	
	@Override
	public void startPreferences() {
		
		// Opens the Preferences activity on top of the player; onPause will stop playback while it
		// is in front.
		Intent i = new Intent(this, Preferences.class);
        startActivity(i);		
	}



	@Override
	public void onCommunicationState(boolean communicationInProgress) {
		Messenger.info("MjpegPlayer", "onCommunicationState: " + communicationInProgress);
		
		// Called while resumed, so both indicators follow communication progress live.
		logoBarHandler.setSpinnerState(communicationInProgress,true);
		logoBarHandler.setBarState(communicationInProgress,true);
	}
	
	
	@Override
	public void onBackPressed() {
		// Handled in MjpegView
		boolean handled = mView.onBackPressed();
		
		// If event is not handled in MjpegView call super methods  
		if (!handled)
			super.onBackPressed();
		
	}	
	
	//////////////////////////////////////////////////////////////////////////////////////////////////////
	private class FatalErrorClickOk extends DialogClickListener
	{
		/**
		 * Runs the base click handling first and then closes the player, used for errors it cannot
		 * recover from.
		 */
		@Override
		public void onClick(View v) {
			super.onClick(v);
			
			MjpegPlayer.this.finish();
		}
	};

}
