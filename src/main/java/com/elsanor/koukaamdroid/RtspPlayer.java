/*
 * Plays the RTSP stream of the first camera in the intent's selection through an Android
 * MediaPlayer that draws into a SurfaceView, with an RtspView holding the options menu, control,
 * user button and preset managers. Playback needs both a resumed activity and an existing surface:
 * the surface callbacks set a synchronized flag, and startPlayback, called from onResume and
 * surfaceChanged, returns early while the flag is false. The stream is the camera's forced stream
 * if that is RTSP, otherwise the best RTSP stream for the view size. The player is prepared
 * asynchronously and started in onPrepared; it is released on pause and destroy.
 */
package com.elsanor.koukaamdroid;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Bundle;
import android.view.Menu;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.elsanor.koukaamdroid.cameraconfig.CameraConfigHolder;
import com.elsanor.koukaamdroid.common.DialogClickListener;
import com.elsanor.koukaamdroid.common.DialogFactory;
import com.elsanor.koukaamdroid.common.IContextProvider;
import com.elsanor.koukaamdroid.common.LogoBarHandler;
import com.elsanor.koukaamdroid.common.Messenger;
import com.elsanor.koukaamdroid.commonplayer.CameraSelection;
import com.elsanor.koukaamdroid.commonplayer.managers.PresetsManager;
import com.elsanor.koukaamdroid.commonplayer.managers.UserButtonsManager;
import com.elsanor.koukaamdroid.commonplayer.optionsmenu.ControlHolder;
import com.elsanor.koukaamdroid.commonplayer.optionsmenu.MyHorizontalScrollView;
import com.elsanor.koukaamdroid.commonplayer.optionsmenu.OptionsMenuManager;
import com.elsanor.koukaamdroid.commonplayer.streaminfo.RtspStreamInfo;
import com.elsanor.koukaamdroid.commonplayer.streaminfo.StreamInfoBase;
import com.elsanor.koukaamdroid.commonplayer.streamselection.IdentityRenderSizeTransformer;
import com.elsanor.koukaamdroid.commonplayer.streamselection.StreamSelection;
import com.elsanor.koukaamdroid.rtspplayer.RtspView;

import java.io.IOException;

public class RtspPlayer extends Activity implements SurfaceHolder.Callback, OnBufferingUpdateListener, OnCompletionListener, OnPreparedListener, OnInfoListener, IContextProvider {

	/**
	 * Only the first entry of its list is played.
	 */
	private CameraSelection cameraSelection;

	private SurfaceView mPreview;
    private SurfaceHolder mHolder;
	/**
	 * Null until the first playStream call and again after each release; otherwise it is reused
	 * through stop and reset.
	 */
	private MediaPlayer mMediaPlayer;
	private RtspView mView;	
	
	private LogoBarHandler logoBarHandler;
	
	private OptionsMenuManager optionsMenuManager;
	
	/**
	 * Written by the synchronized surface callbacks and read under the same lock in startPlayback.
	 */
	private boolean surfaceCreated;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Messenger.register(this);
		
		IPCorderList.restoreState(savedInstanceState);
		IPCorderHome.restoreState(savedInstanceState);
		
		Koukaamdroid.getDatabaseManager(this);

		setContentView(R.layout.rtsp_player);
	
		getWindow().setFormat(PixelFormat.RGBA_8888);
		
		// Create preview where player view will appear
		mPreview = (SurfaceView) findViewById(R.id.surface);				
		mHolder = mPreview.getHolder();				
		mHolder.addCallback(this);
	    // Push buffers are required for MediaPlayer video output on older Android versions; newer
	    // versions set this automatically and ignore the call.
	    mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS); 
	    
	    surfaceCreated = false;
	    
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null)
			cameraSelection = (CameraSelection)bundle.get("camera_selection");
		
		// If the camera selection is missing or empty show a dialog
		if (cameraSelection == null || cameraSelection.list == null || cameraSelection.list.size() == 0)
		{
			DialogClickListener clickHandler = new FatalErrorClickOk();
			
			Dialog dialog = DialogFactory.getErrorMessageDialog(this, 
						"Missing configuration.", 
						"The rtsp configuration was not provided.", 
						false,
						clickHandler);
			clickHandler.manageDialog(dialog);
			dialog.show();
		}
		else
		{		
			// Create player
			mView = new RtspView();   		
			
			mView.setCameraSelection(cameraSelection);
			
			optionsMenuManager = new OptionsMenuManager((MyHorizontalScrollView)findViewById(R.id.menuPanel));
			logoBarHandler = new LogoBarHandler(this,false);
			logoBarHandler.setTitle(getString(R.string.rtspLive_title));
			ControlHolder controlHolder = new ControlHolder(this);
			
			UserButtonsManager userButtonsManager = new UserButtonsManager(this, mView);
			userButtonsManager.populateUserButtons();
			PresetsManager presetManager = new PresetsManager(this, mView);
			
			mView.setObjectReferences(optionsMenuManager, controlHolder, userButtonsManager, presetManager);
			
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Shown on every start, including a return from another activity.
		Messenger.longMessage("HW accelerated video. Some features will be disabled.");
	}
	
	@Override
	protected void onPause() {
		super.onPause();

		// mView stays null when the selection was missing and only the error dialog exists.
		if (mView != null)
			mView.stopPlayback();
		// The player is released on every pause; the next playStream call creates a fresh one.
		releaseMediaPlayer();
		Messenger.unregister(this);
	}

	public void onResume() {
		super.onResume();
		Messenger.register(this);
		// Without a camera selection there is no view and nothing to play, only the dialog.
		if (mView == null)
			return;
		
		// If the surface does not exist yet, startPlayback returns early and surfaceChanged starts
		// the stream once it does.
		mView.startPlayback();
        startPlayback();
	}

	@Override
	protected void onDestroy() {	
		// Does nothing if onPause already released the player, because the field is then null.
		releaseMediaPlayer();
		super.onDestroy();
		
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
    	IPCorderList.saveState(outState);
    	IPCorderHome.saveState(outState);    	
	}


	public void surfaceChanged(SurfaceHolder holder, int f, int w, int h) {
		// Also runs on every size change, so the stream is chosen again for the new size and the
		// player is reset.
		if (mView != null)
			startPlayback();
	}

	private void startPlayback() {
		// The busy indicators are switched on before the surface check and are cleared only in
		// onPrepared.
		logoBarHandler.setBarState(true, false);
		logoBarHandler.setSpinnerState(true, false);
		
    	synchronized(this) {
    		if (!surfaceCreated)
    			return;
    	}
    	
    	// The view size in pixels drives stream selection; before layout both values can be zero.
    	int width = mPreview.getWidth();
        int height = mPreview.getHeight();
		
    	CameraConfigHolder config = IPCorderHome.getSessionDataManager().getConfig(cameraSelection.list.get(0));
				
    	// The forced stream is looked up by database id and may be null or of a non-RTSP type.
    	StreamInfoBase sib = config.cameraStreams.getStreamFromDbId(config.cameraPreference.forcedStreamDbId);
    	// Use the forced stream if it is an rtsp stream, otherwise select the best rtsp stream
    	RtspStreamInfo bestRtspStreamInfo;
    	
    	if (sib != null && sib instanceof RtspStreamInfo)
    		bestRtspStreamInfo = (RtspStreamInfo)sib;
    	else
    		bestRtspStreamInfo = (RtspStreamInfo) StreamSelection.selectStream(config.cameraStreams.rtspStreams, width, height, 
    				new IdentityRenderSizeTransformer(),
    				IPCorderList.getPreferencesDataHolder().autoResolution.getRatio());
    		
    	
    	// When no RTSP stream qualifies, nothing is played.
    	if (bestRtspStreamInfo != null)
    		playStream(bestRtspStreamInfo.url);	
	}

	public synchronized void surfaceCreated(SurfaceHolder holder) {
		surfaceCreated = true;
	}

	public synchronized void surfaceDestroyed(SurfaceHolder holder) {
		surfaceCreated = false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Change the camera options menu visibility
		optionsMenuManager.setVisibility(!optionsMenuManager.getVisibility());
		mView.setOptionsMenuState(optionsMenuManager.getVisibility());
		return false;
	}
	
	
	@Override
	public void onPrepared(MediaPlayer mp) {
		logoBarHandler.setBarState(false, true);
		logoBarHandler.setSpinnerState(false, true);
		
		mMediaPlayer.start();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		logoBarHandler.setSpinnerState(false, true);
		
		DialogClickListener clickHandler = new FatalErrorClickOk();
		
		Dialog dialog = DialogFactory.getErrorMessageDialog(this, 
					"Stream completed.", 
					"All data were played. (This should not happen during a live stream. In such a case check the camera connection and restart the stream.)", 
					false,
					clickHandler);
		clickHandler.manageDialog(dialog);
		dialog.show();
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		return false;
	}
	
	/**
	 * Stops and releases the native player, then clears the field so playStream will build a new
	 * instance.
	 */
	private void releaseMediaPlayer() {
	    if (mMediaPlayer != null) {
	        mMediaPlayer.stop();
	        mMediaPlayer.release();
	        mMediaPlayer = null;
	    }
	}
	
	private void playStream(String url) {
        
        if (mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setScreenOnWhilePlaying(true);
        } else {
            mMediaPlayer.stop();
            mMediaPlayer.reset();
        }

        // On any of the three exceptions the error is logged and the method returns before
        // prepareAsync, so nothing plays.
        try {
            // Tell the MediaPlayer the URI of the video to play.
            mMediaPlayer.setDataSource(url);
            
            // Tell the MediaPlayer to use the SurfaceHolder to display the
            // video.
            mMediaPlayer.setDisplay(mHolder);

            // Tell the MediaPlayer to do certain actions when it's ready to
            // progress or complete.
            mMediaPlayer.setOnBufferingUpdateListener(this);
            mMediaPlayer.setOnInfoListener(this);
            mMediaPlayer.setOnCompletionListener(this);
            mMediaPlayer.setOnPreparedListener(this);
            
        } catch (IllegalArgumentException e) {
			Messenger.error("RtspPlayer:playStream", "Illegal argument: " + e.getMessage());
			return;
        } catch (IllegalStateException e) {
			Messenger.error("RtspPlayer:playStream", "Illegal state: " + e.getMessage());
			return;
        } catch (IOException e) {
			Messenger.error("RtspPlayer:playStream", "I/O error: " + e.getMessage());
			return;
        }
        
        // Returns immediately; the connection is made in the background and onPrepared starts
        // playback.
        mMediaPlayer.prepareAsync();
	}
	
	@Override
	public Context getContext() {

		// The activity itself is the context handed to users of IContextProvider.
		return this;
	}
	//////////////////////////////////////////////////////////////////////////////////////////////////////
	private class FatalErrorClickOk extends DialogClickListener
	{
		/**
		 * Runs the base click handling first and then closes the player.
		 */
		@Override
		public void onClick(View v) {
			super.onClick(v);
			
			RtspPlayer.this.finish();
		}
	};
}
