/*
 * Runs the home screen of a connected recorder: a list of views (an optional all-devices row plus
 * one row per layout) and a slider of user buttons. The SessionDataManager, the failure holder and
 * the connection notifier live in static fields, so they outlive recreation of the activity. The
 * activity registers as listener for login, layout, rule, device, communication and group updates.
 * Successful results fill the list and the buttons. Failures go through handleConnectionFailure: a
 * failed login ends the activity with a result package, and other failures show retry panels or
 * request the data again. callFinish clears all shared state before finishing.
 */
package com.elsanor.koukaamdroid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import com.elsanor.koukaamdroid.common.DialogClickListener;
import com.elsanor.koukaamdroid.common.DialogFactory;
import com.elsanor.koukaamdroid.common.LogoBarHandler;
import com.elsanor.koukaamdroid.common.Messenger;
import com.elsanor.koukaamdroid.commonplayer.CameraSelection;
import com.elsanor.koukaamdroid.commonplayer.managers.IUserButtonsClickListener;
import com.elsanor.koukaamdroid.commonplayer.managers.UserButtonsManager;
import com.elsanor.koukaamdroid.commonplayer.optionsmenu.ControlButton;
import com.elsanor.koukaamdroid.commonplayer.optionsmenu.ControlHolder;
import com.elsanor.koukaamdroid.commonplayer.optionsmenu.IControlButtonListener;
import com.elsanor.koukaamdroid.commonplayer.optionsmenu.MyHorizontalScrollView;
import com.elsanor.koukaamdroid.commonplayer.optionsmenu.OptionsMenuManager;
import com.elsanor.koukaamdroid.communicator.xml.DeviceGet;
import com.elsanor.koukaamdroid.communicator.xml.LayoutGet;
import com.elsanor.koukaamdroid.communicator.xml.Login;
import com.elsanor.koukaamdroid.communicator.xml.ResponseParser;
import com.elsanor.koukaamdroid.communicator.xml.RuleGet;
import com.elsanor.koukaamdroid.communicator.xml.UserButton;
import com.elsanor.koukaamdroid.connectionnotiffier.ConnectionNotiffier;
import com.elsanor.koukaamdroid.connectionnotiffier.IConnectionNotiffier;
import com.elsanor.koukaamdroid.ipcorderhome.ConnectionFailureHolder;
import com.elsanor.koukaamdroid.ipcorderhome.IIPCorderHomeCallbacks;
import com.elsanor.koukaamdroid.ipcorderhome.ViewListAdapter;
import com.elsanor.koukaamdroid.ipcorderlist.ContextPackageDisconnect;
import com.elsanor.koukaamdroid.ipcorderlist.ContextPackageMessage;
import com.elsanor.koukaamdroid.ipcorderlist.ContextPackageResult;
import com.elsanor.koukaamdroid.sessiondatamanager.SessionDataManager;
import com.elsanor.koukaamdroid.sessiondatamanager.callbacks.CommunicationListener;
import com.elsanor.koukaamdroid.sessiondatamanager.callbacks.DeviceListener;
import com.elsanor.koukaamdroid.sessiondatamanager.callbacks.GroupListener;
import com.elsanor.koukaamdroid.sessiondatamanager.callbacks.LayoutListener;
import com.elsanor.koukaamdroid.sessiondatamanager.callbacks.LoginListener;
import com.elsanor.koukaamdroid.sessiondatamanager.callbacks.RuleListener;
import com.elsanor.koukaamdroid.sessiondatamanager.callbacks.UserButtonListener;

public class IPCorderHome extends Activity implements 
	IIPCorderHomeCallbacks, IControlButtonListener, LoginListener, 
	IUserButtonsClickListener, LayoutListener, RuleListener, DeviceListener,
	UserButtonListener, CommunicationListener, GroupListener
{
	/**
	 * Retry panels. This one is shown while layouts or devices are not ready; userButtonsFail is
	 * shown while rules are not ready. Both retry buttons call onRetryDownloads.
	 */
	private FrameLayout viewListFail;
	private FrameLayout userButtonsFail;
	
	private ListView viewList;
	private ViewListAdapter viewListAdapter;
	private OptionsMenuManager optionsMenuManager;
	private ControlHolder controlHolder;
	private UserButtonsManager userButtonsManager;
	
	private LogoBarHandler logoBarHandler;

	/**
	 * Set by the startActivity override and cleared in onResume and by the next
	 * onCommunicationState, so the first communication change after launching another activity
	 * leaves the spinner alone.
	 */
	private boolean afterActivityStart;

	/**
	 * Copied from the login's configure-view right by populateViewList. When true, row 0 is "all
	 * devices" and row n is layout n-1. When false, row n is layout n, so the click handlers add 1
	 * to the position.
	 */
	private boolean isAllDevicesView;
	
	/**
	 * Created lazily by restoreState or getSessionDataManager and set to null only in callFinish,
	 * so a recreated activity finds the same session.
	 */
	private static SessionDataManager sdm;
	/**
	 * Non-null after a non-fatal failure until onRetryDownloads or callFinish clears it. When it
	 * is not in retry mode, onCreate and onResume show its panels again.
	 */
	private static ConnectionFailureHolder connectionFailure;
	
	private static ConnectionNotiffier connectionNotiffier;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		Messenger.register(this);
		Messenger.info("IPCorderHome", "onCreate");
		
		// Must run before getDatabaseManager, which reads the actual recorder id from
		// IPCorderList's session manager.
		IPCorderList.restoreState(savedInstanceState);

		Koukaamdroid.getDatabaseManager(this);	
		restoreState(savedInstanceState);
        
		setContentView(R.layout.ipcorder_home);
		getWindow().setFormat(PixelFormat.RGBA_8888);
		
		viewList = (ListView) findViewById(R.id.viewList);
		viewList.setEmptyView(findViewById(android.R.id.empty));	
		viewListAdapter = new ViewListAdapter(this, this);
		viewList.setAdapter(viewListAdapter);
		viewList.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
	        @Override
	        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
	        	// onViewListClick shifts this value itself when there is no all-devices row.
	        	onViewListClick((int)id);
	        }
		});

		optionsMenuManager = new OptionsMenuManager(
				(MyHorizontalScrollView) findViewById(R.id.menuPanel));
		
		controlHolder = new ControlHolder(this);
		controlHolder.getControlUserButtons().initialize(this);
		optionsMenuManager.addMenuItem(controlHolder.getControlGroupUserButtons());
		
		userButtonsManager = new UserButtonsManager(this, this);
		
		SessionDataManager sessionDataManager = getSessionDataManager();
		logoBarHandler = new LogoBarHandler(this, sessionDataManager.isGroup());
		logoBarHandler.setTitle(getString(R.string.ipcHome_title));
		logoBarHandler.setMessage(IPCorderList.getSessionManager().getActualIPCorderDataItem().title);
		
		viewListFail = (FrameLayout) findViewById(R.id.retry_download_layout);
		ImageView viewListFailButton = (ImageView) viewListFail.findViewById(R.id.retry_download_button);
		viewListFailButton.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				onRetryDownloads();
			}
		});	

		// Both panels use the same layout id, so this lookup is scoped to the slider to reach its
		// own copy and not the list's panel.
		userButtonsFail = (FrameLayout) findViewById(R.id.user_buttons_slider).findViewById(R.id.retry_download_layout);
		ImageView userButtonsFailButton = (ImageView) userButtonsFail.findViewById(R.id.retry_download_button);
		userButtonsFailButton.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				onRetryDownloads();
			}
		});
		
		registerTouchHandling();
		
		sessionDataManager.registerLoginListener(this);
		sessionDataManager.registerCommunicationListener(this);
		sessionDataManager.registerLayoutListener(this);
		sessionDataManager.registerRuleListener(this);
		sessionDataManager.registerDeviceListener(this);
		// The user button listener is registered separately in onResume.
		sessionDataManager.setGroupListener(this);
		
		// A failure kept from an earlier instance is shown again; null title and message keep the
		// stored texts. Otherwise, after a successful login, cached layouts and rules are applied
		// again.
		if(connectionFailure != null && !connectionFailure.isRetry())
			handleConnectionFailure(null, null, false);
		else
		{
			Login login = getSessionDataManager().getLogin();
			if(login != null && !login.isError())
			{
				setLoggedIn();
			}
			Messenger.info("IPCorderHome", "created");
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
		Messenger.info("IPCorderHome", "onSaveInstanceState");
		super.onSaveInstanceState(outState);
		IPCorderList.saveState(outState);
		saveState(outState);
	}
	
	@Override
	protected void onPause() 
	{
		Messenger.info("IPCorderHome", "onPause");
		// Stops the spinner while the screen is hidden; onResume sets it again from the manager's
		// real state.
		logoBarHandler.setSpinnerState(false, false);
		super.onPause();
		Messenger.unregister(this);
	}

	@Override
	protected void onResume() 
	{
		Messenger.info("IPCorderHome", "onResume");
		super.onResume();
		Messenger.register(this);
		
		afterActivityStart = false;
		// Shows the spinner if a request is still running, since communication events may have
		// been missed while paused.
		logoBarHandler.setSpinnerState(getSessionDataManager().isCommunicationInProgress(), false);
		if (connectionFailure != null && !connectionFailure.isRetry())
			handleConnectionFailure(null, null, false);
		
		// Registered on every resume but removed only in unregisterSessionDataManagerListeners.
		getSessionDataManager().registerUserButtonListener(this);
	}
	
	@Override
	protected void onDestroy() 
	{
		Messenger.info("IPCorderHome", "onDestroy");
		synchronized (this) 
		{
			if(connectionNotiffier != null)
			{
				connectionNotiffier.stopListening();
				// The next getConnectionNotiffier creates a notifier that listens again.
				connectionNotiffier = null;
			}
		}
		// Removes this activity from the static manager so the manager does not call back into a
		// destroyed screen.
		unregisterSessionDataManagerListeners();
		super.onDestroy();
	}
	
	/**
	 * Ends the whole session. The listeners must be unregistered before sdm becomes null, because
	 * the unregister method skips its work when sdm is null. Clearing the statics makes the next
	 * launch build a fresh manager and failure state.
	 */
	private void callFinish()
	{
		Messenger.info("IPCorderHome", "callFinish");
		
		sdm.finish();
		unregisterSessionDataManagerListeners();
		
		sdm = null;
		connectionFailure = null;
		
		synchronized (this) 
		{
			Koukaamdroid.destroyDatabaseManager(); 
		}
		finish();
	}

	private void unregisterSessionDataManagerListeners()
	{
		Messenger.info("IPCorderHome", "unregisterSessionDataManagerListeners");
		if(sdm != null)
		{
			sdm.unregisterLoginListener(this);
			sdm.unregisterCommunicationListener(this);
			sdm.unregisterLayoutListener(this);
			sdm.unregisterRuleListener(this);
			sdm.unregisterDeviceListener(this);
			sdm.unregisterUserButtonListener(this);
		}
	}

	/**
	 * Static, so it can be called when no activity exists; it does nothing while no manager has
	 * been created.
	 */
	public static synchronized void saveState(Bundle outState)
	{
		Messenger.info("IPCorderHome", "saveState");
		if(sdm != null)
			sdm.saveState(outState);
	}
	
	/**
	 * Creates the manager first if needed, so restoring always has a target.
	 */
	public static synchronized void restoreState(Bundle inState)
	{
		Messenger.info("IPCorderHome", "restoreState");
		if(sdm == null)
			sdm = new SessionDataManager();
		sdm.restoreState(inState);
	}
	
	public static synchronized SessionDataManager getSessionDataManager()
	{
		if(sdm == null)
			sdm = new SessionDataManager();
		return sdm;
	}

	
	
	/**
	 * The notifier is created on first use, and again after onDestroy has stopped it, and starts
	 * listening on creation. Calls while it exists ignore the context.
	 */
	public static synchronized IConnectionNotiffier getConnectionNotiffier(Context context)
	{
		if(connectionNotiffier == null)
		{
			if(context == null)
				Messenger.error("IPCorderHome:getConnectionNotiffier", "Context not provided. Internal error.");
			
			connectionNotiffier = new ConnectionNotiffier(context);
			connectionNotiffier.startListening();
		}
		return connectionNotiffier;
	}

	
	// Hides the user buttons slider while the last visible list item reaches under it
	@SuppressLint("ClickableViewAccessibility") 
	private void registerTouchHandling() 
	{
		// Compares the last visible row with the slider top. Child index = last visible position
		// minus first visible position; for example, rows 3 to 7 visible gives child 4. If that
		// row reaches the slider, a press hides the slider and a release shows it again only when
		// the user buttons control is selected.
		viewList.setOnTouchListener(new View.OnTouchListener() 
		{
			public boolean onTouch(View v, MotionEvent event) 
			{
				ListView viewList = (ListView) v;
				View viewItem = viewList.getChildAt(viewList.getLastVisiblePosition() - viewList.getFirstVisiblePosition());
				if (viewItem != null) 
				{
					int bottom = viewItem.getBottom();
					int sliderTop = IPCorderHome.this.userButtonsManager.getSliderTop();
					if (bottom >= sliderTop) 
					{
						switch (event.getAction() & MotionEvent.ACTION_MASK) 
						{
							case MotionEvent.ACTION_DOWN:
								IPCorderHome.this.userButtonsManager.setVisibility(false);
								break;
							case MotionEvent.ACTION_UP:
								if(IPCorderHome.this.controlHolder.getControlUserButtons().getSelect()) 
									IPCorderHome.this.userButtonsManager.setVisibility(true);
								break;
						}
					}
				}
		        // Returns false so the list still scrolls and handles item clicks.
		        return false;
			}
		});
	}
	
	
	@Override
	public void onUpdateLogin(Login login) 
	{
		// A rejected or missing login is fatal: the activity finishes and passes the message back.
		// Login without the view right still proceeds but shows a dialog.
		if(login != null && !login.isError())
		{
			setLoggedIn();
			if (!login.isRightCanView())
				DialogFactory.showErrorMessageDialog(this,
						getResources().getString(R.string.ipcHome_missing_right_can_view_title),
						getResources().getString(R.string.ipcHome_missing_right_can_view_message), true);
		}
		else
		{
			handleConnectionFailure(
					getResources().getString(R.string.ipcHome_login_failed_title),
					String.format(getResources().getString(R.string.ipcHome_login_failed_message),
							login != null ? login.getError().message : ""),
					true);
		}
	}

	private void setLoggedIn()
	{
		// Applies layouts and rules only when they are cached without error. The returned devices
		// are not used here.
		LayoutGet layouts = getSessionDataManager().getLayouts();
		if (layouts != null && !layouts.isError()) 
			setLayout(layouts);

		RuleGet rules = getSessionDataManager().getRules();
		if (rules != null && !rules.isError()) 
			setRule(rules);

		getSessionDataManager().getDevices();
	}

	@Override
	public void onUpdateLayout(LayoutGet layout) 
	{
		if(layout != null && !layout.isError())
			setLayout(layout);
		else
		{
			// handleConnectionFailure returns true only when the failure holder is in retry mode.
			// In that case the layouts are requested again and the failure count is increased.
			if(handleConnectionFailure(
					getResources().getString(R.string.ipcHome_layout_failed_title),
					String.format(getResources().getString(R.string.ipcHome_layout_failed_message), 
							layout != null ? layout.getError().message : ""),
					false))
			{
				getSessionDataManager().getLayouts();
				connectionFailure.incFailures();
			}
			if (layout != null && layout.getError() != null)
				Messenger.warning("Update layout failed", "Code: " + layout.getError().code + ", " + layout.getError().message);
		}
			
	} 
	private void setLayout(LayoutGet layout)
	{
		Koukaamdroid.getDatabaseManager(this).getCameraDatabaseManager().updateLayoutDatabase(layout);
		populateViewList();
	}
	
	@Override
	public void onUpdateRule(RuleGet rule) 
	{
		if(rule != null && !rule.isError())
			setRule(rule);
		else
		{
			// Same retry pattern as layouts: request again and count the failure only when
			// handleConnectionFailure reports retry mode.
			if(handleConnectionFailure(
					getResources().getString(R.string.ipcHome_user_buttons_failed_title),
					String.format(getResources().getString(R.string.ipcHome_user_buttons_failed_message),
							rule != null ? rule.getError().message : ""),
					false))
			{
				getSessionDataManager().getRules();
				connectionFailure.incFailures();
			}
			if (rule != null && rule.getError() != null)
				Messenger.warning("Update rule failed", "Code: " + rule.getError().code + ", " + rule.getError().message);
		}
	}
	private void setRule(RuleGet rule)
	{		
		// Reads the rule list from the manager, not from the argument.
		userButtonsManager.populateUserButtons();	

		// The options menu appears only when there is at least one rule. The runnable then sets
		// the list's bottom margin to the menu height once the menu is created.
		if(getSessionDataManager().getRules().getRuleList().size() != 0)
		{
			optionsMenuManager.setVisibility(true);
			optionsMenuManager.registerOnCreatedRunnable(new AdjustViewListRunnable(viewList));
		}
	}

	@Override
	public void onPreUpdateDevice() 
	{}

	@Override
	public void onUpdateDevice(DeviceGet device) 
	{
		// Only failures are handled here; successful device results need no action in this screen.
		if(device == null || device.isError())
		{
			if(handleConnectionFailure(getResources().getString(R.string.ipcHome_device_failed_title),
					String.format(getResources().getString(R.string.ipcHome_device_failed_message), 
							device != null ? device.getError().message : ""),
					false))
			{
				getSessionDataManager().getDevices();
				connectionFailure.incFailures();
			}
			if (device != null && device.getError() != null)
				Messenger.warning("Update device failed", "Code: " + device.getError().code + ", " + device.getError().message);
		}
	} 

	@Override
	public void onDevicesRefreshRequired() 
	{}
	
	
	@Override
	public void onUserButtonClick(int position) 
	{
		getSessionDataManager().runUserButtonCommand(position);
	}

	@Override
	public void onUserButtonResult(UserButton userButton) 
	{
		// Any code other than noerr counts as failure, and so does a null result.
		if(userButton == null || userButton.getError().code != ResponseParser.ErrorCode.noerr.getCode())
			DialogFactory.showErrorMessageDialog(this, 
					getResources().getString(R.string.ipcHome_trigger_user_buttons_failed_title),
					String.format(getResources().getString(R.string.ipcHome_trigger_user_buttons_failed_message),
							userButton != null ? userButton.getError().message : ""),
					true);
	}

	@Override
	public void onCommunicationState(boolean state) 
	{
		Messenger.info("CameraList", "onCommunicationState: " + state );
		// Skips the spinner for the one event after an activity start, then clears the flag either
		// way.
		if(!afterActivityStart)
			logoBarHandler.setSpinnerState(state, true);
		afterActivityStart = false;
		
		handleFailureButtons();
	}

	@Override
	public void onIsGroup() 
	{
		logoBarHandler.setGroup();
	}
	
	@Override
	public void onControlButtonSwitched(ControlButton button) 
	{
		// Only the user buttons control is handled: its selection is toggled and the slider
		// follows it.
		if(button == controlHolder.getControlUserButtons())
		{
			button.setSelect(!button.getSelect());
			userButtonsManager.setVisibility(button.getSelect());
		}
	}
	
	/**
	 * Collects indices in the device list of camera-type devices that isCameraPresent accepts. For
	 * example, devices [camera, other, camera] with both cameras present give [0, 2].
	 */
	private CameraSelection getCameraSelectionForLayout()
	{
		CameraSelection cameraSelection = new CameraSelection();
		SessionDataManager sessionDataManager = getSessionDataManager();
		for(int i = 0; i < sessionDataManager.getDevices().getDeviceList().size(); i++)
			if(sessionDataManager.getDevices().getDeviceList().get(i).deviceType == ResponseParser.EDeviceType.CAMERA)
				if (sessionDataManager.isCameraPresent(i))
					cameraSelection.list.add(i);
		return cameraSelection; 
	}

	public void onViewListClick(int position)
	{
		// Normalizes the position so that 0 means all devices and n means layout n-1. Example:
		// with no all-devices row, tapping row 0 gives 1, which selects layout index 0.
		if (!isAllDevicesView)
			position++;
		SessionDataManager sessionDataManager = getSessionDataManager();
		// Devices must be ready before a camera selection can be built; otherwise a loading dialog
		// is shown.
		if (!sessionDataManager.isDeviceReady())
			DialogFactory.showErrorMessageDialog(this,
					getResources().getString(R.string.ipcHome_loading_title),
					getResources().getString(R.string.ipcHome_loading_message),
					true);
		else
		{
			Intent intent = new Intent(this, MjpegPlayer.class);
			// Layout id 0 is used for the all-devices view.
			if(position == 0)
				sessionDataManager.getLayoutManager().setLayoutId(0);
			else
				sessionDataManager.getLayoutManager().setLayoutId(sessionDataManager.getLayouts().getLayoutList().get(position-1).id);

			CameraSelection cameraSelection = getCameraSelectionForLayout();
			// The player opens only with at least one camera and no more than
			// MjpegPlayer.MAX_DEVICES.
			if(cameraSelection.list.size() == 0)
				DialogFactory.showErrorMessageDialog(this,
						getResources().getString(R.string.ipcHome_no_camera_title),
						getResources().getString(R.string.ipcHome_no_camera_message),
						true);
			else if(cameraSelection.list.size() > MjpegPlayer.MAX_DEVICES)
				DialogFactory.showErrorMessageDialog(this,
						getResources().getString(R.string.cameraList_too_many_cameras_selected_title),
						getResources().getString(R.string.cameraList_too_many_cameras_selected_message),
						true);
			else
			{
				intent.putExtra("camera_selection", cameraSelection);
				startActivity(intent);
			}
		}
	}
	
	public void onViewListButtonClick(int position)
	{
		// Same row-to-layout mapping as onViewListClick, but it opens CameraList and does not wait
		// for devices.
		if (!isAllDevicesView)
			position++;
		Intent intent = new Intent(this, CameraList.class);
		SessionDataManager sessionDataManager = getSessionDataManager();
		if(position == 0)
			sessionDataManager.getLayoutManager().setLayoutId(0);
		else
			sessionDataManager.getLayoutManager().setLayoutId(sessionDataManager.getLayouts().getLayoutList().get(position-1).id);
		startActivity(intent);
	}
	
	@Override
	public void startActivity(Intent intent)
	{
		// Marks the launch so that onCommunicationState ignores one spinner update.
		afterActivityStart = true;
		super.startActivity(intent);
	}

	@Override
	public void onBackPressed() 
	{
		// Without a finished login the screen closes at once. Otherwise the user must confirm, and
		// a confirmed disconnect returns a disconnect package (only if still logged in) before
		// finishing.
		if(!getSessionDataManager().isLoginReady())
			callFinish();
		else
			DialogFactory.showYesNoQuestionDialog(this, String.format(
					getResources().getString(R.string.ipcHome_disconnect_ipcorder),
					IPCorderList.getSessionManager().getActualIPCorderDataItem().title), 
				new DialogClickListener()
				{
					@Override
					public void onClick(View v) 
					{
						super.onClick(v);
						ContextPackageResult disconnectPackage = getContextPackageDisconnect();
						if(disconnectPackage != null)
							setResultPackage(disconnectPackage);
						callFinish();
					}
				}, 
				new DialogClickListener()
				{
					@Override
					public void onClick(View v) 
					{
						super.onClick(v);
					}
				});
	}
	
	private synchronized void onRetryDownloads() 
	{
		// Clearing the holder makes the next failure start a fresh holder, so its title is
		// reported again.
		connectionFailure = null;
		
		viewListFail.setVisibility(View.GONE);
		userButtonsFail.setVisibility(View.GONE);
		controlHolder.getControlUserButtons().setSelect(false);
		userButtonsManager.setVisibility(false);
		optionsMenuManager.setVisibility(false);
		
		// Applies cached data again; the hidden panels come back only if a new failure arrives.
		setLoggedIn();
	}
	
	/**
	 * Hides each retry panel once its data is ready; panels are never shown here.
	 */
	private void handleFailureButtons()
	{
		SessionDataManager sessionDataManager = getSessionDataManager();
		if(	sessionDataManager.isLayoutReady() &&
			sessionDataManager.isDeviceReady())
			viewListFail.setVisibility(View.GONE);
		if(sessionDataManager.isRuleReady())
			userButtonsFail.setVisibility(View.GONE);
	}

	/**
	 * Fatal failures chain a message package with a disconnect package (when logged in), set the
	 * activity result and finish, returning false. Non-fatal failures keep one holder: null texts
	 * keep the stored ones, and cached layouts and rules are applied again. Outside retry mode,
	 * the title is shown once per holder and the panels for missing data become visible. In retry
	 * mode only a warning is logged and true is returned, which tells callers to request the data
	 * again.
	 */
	private synchronized boolean handleConnectionFailure(String title, String message, boolean fatal)
	{
		boolean isOnlyMessage = false;
		
		Messenger.info("IPCorderHome", "handleConnectionFailure, " + title + ": " + message + ", fatal: " + fatal);
		
		if(fatal)
		{
			ContextPackageMessage messagePackage = new ContextPackageMessage(title, message);
			ContextPackageDisconnect disconnectPackage = getContextPackageDisconnect();
			if(disconnectPackage != null)
				messagePackage.next = disconnectPackage;
			
			setResultPackage(messagePackage);
			
			callFinish();
		}
		else
		{
			if(connectionFailure == null)
				connectionFailure = new ConnectionFailureHolder();
			if(title != null)
				connectionFailure.title = title;
			if(message != null)
				connectionFailure.message = message;
			
			SessionDataManager sessionDataManager = getSessionDataManager();
			//Recover last data:
			if(sessionDataManager.isLayoutReady())
				setLayout(getSessionDataManager().getLayouts());
			if(sessionDataManager.isRuleReady())
				setRule(getSessionDataManager().getRules());
			
			if(!connectionFailure.isRetry())
			{
				if (!connectionFailure.reported)
				{
					Messenger.longMessage(connectionFailure.title);
					connectionFailure.reported = true;
				}

				if(!sessionDataManager.isLayoutReady() || !sessionDataManager.isDeviceReady())
					viewListFail.setVisibility(View.VISIBLE);
				if(!sessionDataManager.isRuleReady())
				{
					userButtonsFail.setVisibility(View.VISIBLE);
					// The options menu is made visible so the user buttons retry panel in the
					// slider can be reached.
					optionsMenuManager.setVisibility(true);
				}
			}
			else
			{
				Messenger.warning(connectionFailure.title, connectionFailure.message);
				isOnlyMessage = true;
			}
		}
		
		return isOnlyMessage;
	}

	/**
	 * Returns null when no login is ready. Otherwise it packages the current recorder item with
	 * the session id.
	 */
	private ContextPackageDisconnect getContextPackageDisconnect()
	{
		ContextPackageDisconnect disconnectPackage = null;
		if(getSessionDataManager().isLoginReady())
		{
			disconnectPackage = new ContextPackageDisconnect();
			disconnectPackage.dataItem = IPCorderList.getSessionManager().getActualIPCorderDataItem();
			disconnectPackage.sessionId = getSessionDataManager().getLogin().getSessionId();
		}
		return disconnectPackage; 
	}

	private void setResultPackage(ContextPackageResult resultPackage) 
	{
		Intent resultIntent = new Intent();
		resultIntent.putExtra("result_package", resultPackage);
		setResult(RESULT_OK, resultIntent);
	}

	/**
	 * Rebuilds the list from scratch. The row order must match the position mapping in both click
	 * handlers.
	 */
	private void populateViewList() 
	{
		SessionDataManager sessionDataManager = getSessionDataManager();
		
		isAllDevicesView = sessionDataManager.getLogin().isRightCanConfigView();
		viewListAdapter.clearList();
		if (isAllDevicesView)
			viewListAdapter.addView(getResources().getString(R.string.ipcHome_view_all_devices));
		for (ResponseParser.LayoutItem layoutItem : sessionDataManager.getLayouts().getLayoutList())
			viewListAdapter.addView(layoutItem.description);
	}

	/**
	 * Sets the list's bottom margin to the menu height so the last rows are not covered by the
	 * options menu.
	 */
	private class AdjustViewListRunnable implements Runnable 
	{
		private ListView viewList;

		private AdjustViewListRunnable(ListView viewList) 
		{
			this.viewList = viewList;
		}

		public void run()
		{
			ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) viewList.getLayoutParams();
			mlp.bottomMargin = optionsMenuManager.getMenuHeight();
			viewList.setLayoutParams(mlp);
		}
	}
}
