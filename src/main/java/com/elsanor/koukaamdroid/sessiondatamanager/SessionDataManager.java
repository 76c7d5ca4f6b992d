/*
 * Caches one session's server data (login, layouts, rules, devices, presets) and asks the
 * Communicator for an item only when it is missing or failed and no request for it is pending.
 * Getters return whatever is cached at once, possibly null, and the answer arrives later through
 * the overridden callbacks, which store it, clear the matching pending flag and pass it on to the
 * superclass callbacks. handleCommunicationState turns the pending flags into one active/idle
 * signal that is sent only when it changes. A SessionRefreshScheduler calls refresh periodically,
 * and a refresh that reports a lost connection or finds no usable device list makes the devices
 * reload. saveState and restoreState carry the cached data through a Bundle.
 */
package com.elsanor.koukaamdroid.sessiondatamanager;

import android.os.Bundle;

import com.elsanor.koukaamdroid.IPCorderHome;
import com.elsanor.koukaamdroid.IPCorderList;
import com.elsanor.koukaamdroid.cameraconfig.CameraConfigHolder;
import com.elsanor.koukaamdroid.cameraconfig.CameraPreference;
import com.elsanor.koukaamdroid.common.ISaveState;
import com.elsanor.koukaamdroid.common.Messenger;
import com.elsanor.koukaamdroid.commonplayer.CameraSelection;
import com.elsanor.koukaamdroid.communicator.Communicator;
import com.elsanor.koukaamdroid.communicator.CommunicatorCallbacks;
import com.elsanor.koukaamdroid.communicator.dataclass.PtzCommandItem;
import com.elsanor.koukaamdroid.communicator.xml.DeviceGet;
import com.elsanor.koukaamdroid.communicator.xml.GroupDeviceGet;
import com.elsanor.koukaamdroid.communicator.xml.LayoutGet;
import com.elsanor.koukaamdroid.communicator.xml.Login;
import com.elsanor.koukaamdroid.communicator.xml.PresetGet;
import com.elsanor.koukaamdroid.communicator.xml.Refresh;
import com.elsanor.koukaamdroid.communicator.xml.ResponseParser;
import com.elsanor.koukaamdroid.communicator.xml.RuleGet;
import com.elsanor.koukaamdroid.communicator.xml.UserButton;
import com.elsanor.koukaamdroid.sessiondatamanager.callbacks.GroupListener;
import com.elsanor.koukaamdroid.sessiondatamanager.callbacks.ISessionRefreshController;
import com.elsanor.koukaamdroid.sessiondatamanager.dataholders.CameraListSnapshotHolder;
import com.elsanor.koukaamdroid.sessiondatamanager.dataholders.ConfigDataHolder;
import com.elsanor.koukaamdroid.sessiondatamanager.dataholders.PresetHolder;

import java.util.LinkedList;
import java.util.List;

public class SessionDataManager extends CommunicatorCallbacks implements ISaveState {

	private static final String IPCORDER_GROUP = "ipcorder_group";
	private static final String LOGIN = "login";
	private static final String LAYOUT_GET = "layout_get";
	private static final String RULE_GET = "rule_get";
	private static final String DEVICE_GET = "device_get";
	/**
	 * Each pending flag is set when its request is sent and cleared in the matching callback, so
	 * repeated getter calls while an answer is outstanding send no duplicate requests.
	 */
	private boolean loginInProgress = false;
	private boolean layoutInProgress = false;
	private boolean ruleInProgress = false;
	private boolean deviceInProgress = false;
	private boolean refreshInProgress = false;
	/**
	 * Set once any data has been stored, received or restored; saveState writes only when it is
	 * true and restoreState reads only when it is false, so a restore never overwrites data this
	 * instance already holds.
	 */
	private boolean alive = false;
	private boolean communicationActive = false;
	private Communicator communicator;
	private Login login;
	private LayoutGet layoutGet;
	private RuleGet ruleGet;
	private DeviceGet deviceGet;
	private ConfigDataHolder configDataHolder;
	private LayoutManager layoutManager;
	private CameraListSnapshotHolder snapshotHolder;
	private PresetHolder presetHolder;
	/**
	 * True only while onRefresh runs onDevicesRefreshRequired, so any activateDevices call made
	 * during that time re-requests every selected device, even those whose streams are already
	 * loaded.
	 */
	private boolean forceDeviceActivationTicket = false;
	
	//Session refresh support
	private static final int SESSION_REFRESH = 180;
	SessionRefreshScheduler refreshScheduler;
	private GroupListener groupListenerCallback;
	/**
	 * Set when a device list contains an IPCORDER-type entry; only restoreState can set it back to
	 * false.
	 */
	private boolean isGroup = false;
	/**
	 * Non-null only while group device requests are outstanding.
	 */
	private GroupDeviceAggregator groupAggregator;

	public SessionDataManager() {
		Messenger.info("SessionDataManager", "creating new SessionDataManager");
		// Refresh does not start here; the scheduler starts its timer only when a controller
		// registers through setSessionRefreshState.
		communicator = new Communicator(this, this, IPCorderList.getSessionManager().getActualIPCorderDataItem());
		configDataHolder = new ConfigDataHolder();
		layoutManager = new LayoutManager();
		snapshotHolder = new CameraListSnapshotHolder();
		presetHolder = new PresetHolder();
		refreshScheduler = new SessionRefreshScheduler(new OnSessionRefreshRunnable(),
					SESSION_REFRESH);
		groupAggregator = null;
	}

	/**
	 * After this the scheduler's executor is shut down, so a later attempt to enable refresh would
	 * have its scheduling rejected.
	 */
	public synchronized void finish() {
		Messenger.info("SessionDataManager", "finish");
		communicator.cancelTasks();
		refreshScheduler.finish();
	}


	public CameraConfigHolder getConfig(int index) {
		return configDataHolder.get(index);
	}

	public LayoutManager getLayoutManager() {
		return layoutManager;
	}

	public CameraListSnapshotHolder getSnapshotHolder() {
		return snapshotHolder;
	}

	public PresetHolder getPresetHolder() {
		return presetHolder;
	}


	public synchronized boolean isLoginReady() {
		return login != null && !login.isError();
	}

	public synchronized boolean isLayoutReady() {
		return layoutGet != null && !layoutGet.isError();
	}

	public synchronized boolean isDeviceReady() {
		return deviceGet != null && !deviceGet.isError();
	}

	public synchronized boolean isRuleReady() {
		return ruleGet != null && !ruleGet.isError();
	}

	/**
	 * Needs a cache entry for the device that holds a PresetGet with no error; a missing entry or
	 * a missing PresetGet both count as not ready.
	 */
	public synchronized boolean isPresetReady(String deviceId) {
		return (presetHolder.getPresetCacheItem(deviceId) != null && presetHolder.getPresetCacheItem(deviceId).presetGet!=null && !presetHolder.getPresetCacheItem(deviceId).presetGet.isError());
	}

	public synchronized boolean isRefreshTime() {
		return refreshScheduler.isRefreshTime();
	}

	public synchronized boolean isDeviceInProgress() {
		return deviceInProgress;
	}

	public synchronized boolean isCommunicationInProgress() {
		return communicationActive;
	}

	public synchronized boolean isGroup() {
		return isGroup;
	}

	public void setGroupListener(GroupListener groupListener) {
		groupListenerCallback = groupListener;
	}

	/**
	 * The login may still be null or carry an error when it is returned; the caller gets the new
	 * value later through onLoggedIn.
	 */
	public synchronized Login getLogin() {
		if(!isLoginReady() && !loginInProgress) {
			Messenger.info("SessionDataManager", "getLogin: calling communicator.login()");
			loginInProgress = true;
			communicator.login();
		}
		handleCommunicationState();
		return login;
	}

	public synchronized LayoutGet getLayouts() {
		if((layoutGet == null || layoutGet.isError()) && !layoutInProgress) {
			Messenger.info("SessionDataManager", "getLayouts: calling communicator.getLayouts()");
			layoutInProgress = true;
			communicator.getLayouts();
		}
		handleCommunicationState();
		return layoutGet;
	}

	public synchronized RuleGet getRules() {
		// A null login means the rights are unknown, so rules are fetched anyway; a logged-in user
		// without the user-button right gets null and no request is sent.
		if(login == null || login.isRightCanControlUserButtons()) {
			if((ruleGet == null || ruleGet.isError()) && !ruleInProgress) {
				Messenger.info("SessionDataManager", "getRules: calling communicator.getRules()");
				ruleInProgress = true;
				communicator.getRules();
			}
			handleCommunicationState();
			return ruleGet;
		} else {
			return null;
		}
	}

	public synchronized DeviceGet getDevices() {
		if((deviceGet == null || deviceGet.isError()) && !deviceInProgress) {
			Messenger.info("SessionDataManager", "getForcedDevices: calling communicator.getDevices()");
			deviceInProgress = true;
			communicator.getDevices(null);
		}
		handleCommunicationState();
		return deviceGet;
	}

	/**
	 * Returns true when nothing needs to be waited for: either no device list is loaded (logged as
	 * an error) or every selected device already has its streams. Example: selection [0, 2], where
	 * device 0 has streams loaded and device 2 does not; a request goes out for device 2's name
	 * and the method returns false. Selection indices index the cached device list directly, so
	 * they must be in range.
	 */
	public synchronized boolean activateDevices(CameraSelection selection) {
		if(deviceGet == null) {
			Messenger.error("SessionDataManager", "activateDevices: deviceGet not yet loaded.");
			return true;
		} else {
			if(deviceInProgress) {
				return false;
			} else {
				List<String> activateDevice = new LinkedList<String>();
				for(int index : selection.list) {
					if(!deviceGet.getDeviceList().get(index).streamsLoaded || forceDeviceActivationTicket) {
						activateDevice.add(deviceGet.getDeviceList().get(index).name);
					}
				}
				if (!activateDevice.isEmpty()) {
					deviceInProgress = true;
					communicator.getDevices(activateDevice);
				}
				handleCommunicationState();
				return activateDevice.isEmpty();
			}
		}
	}

	/**
	 * Three cases: an entry with an errored PresetGet is re-requested and the errored value is
	 * returned; an entry with a valid PresetGet is returned as it is; no entry at all sends a
	 * request and returns null.
	 */
	public synchronized PresetGet getPresets(String deviceId) {
		PresetGet retVal;

		if(presetHolder.getPresetCacheItem(deviceId)!=null)//If device exist in holder
		{
			if(presetHolder.getPresetCacheItem(deviceId).presetGet!=null)//If device has preset
				if(presetHolder.getPresetCacheItem(deviceId).presetGet.isError())//If preset has error flag
					communicator.getPresets(deviceId);//ReCall presetGet routine
			retVal = presetHolder.getPresetCacheItem(deviceId).presetGet;
		}else{
			if(presetHolder.getPresetCacheItem(deviceId) == null)
				communicator.getPresets(deviceId);
			retVal = null;
		}

		return retVal;
	}
	
	/**
	 * The position indexes the rule list from the last getRules result, and the rule's id is what
	 * gets sent.
	 */
	public synchronized void runUserButtonCommand(int position) {
		Messenger.info("SessionDataManager", "runUserButtonCommand: calling communicator.runUserButtonCommand(), position:" + position);
		communicator.runUserButtonCommand(ruleGet.getRuleList().get(position).id);
		handleCommunicationState();
	}
	
	public synchronized void runPtzCommand(PtzCommandItem ptzCommandItem) {
		// No command (as for a preset whose list is not loaded yet) sends nothing.
		if(ptzCommandItem == null)
			return;
		Messenger.info("SessionDataManager", "runPresetCommand: calling communicator.runPresetCommand() on device: "
																  + ptzCommandItem.deviceId + ", command: " + ptzCommandItem.command + ", param: " + ptzCommandItem.param);
		communicator.runPtzCommand(ptzCommandItem);
		handleCommunicationState();
	}

	/**
	 * Stores the login without clearing loginInProgress and without notifying listeners.
	 */
	public synchronized void setLogin(Login login) {
		this.login = login;
		alive = true;
	}

	public synchronized void setRules(RuleGet ruleGet) {
		this.ruleGet = ruleGet;
		alive = true;
	}

	public synchronized void setSessionRefreshState(ISessionRefreshController refreshController, boolean enabled){
		Messenger.info("SessionDataManager", "setSessionRefreshState: " + enabled);
		refreshScheduler.setSessionRefreshState(refreshController, enabled);
	}

	@Override
	public synchronized void onLoggedIn(Login login) {
		if(login != null && login.getError() != null)
			Messenger.info("SessionDataManager", "onLoggedIn, error code: " + login.getError().code);
		this.login = login;
		loginInProgress = false;
		super.onLoggedIn(login);
		refreshScheduler.setRefreshedNow();
		alive = true;
		handleCommunicationState();
	}

	@Override
	public synchronized void onRefresh(Refresh refresh) {
		if(refresh != null && refresh.getError() != null)
			Messenger.info("SessionDataManager", "onRefresh, error code: " + refresh.getError().code + ", connectionLost: " + refresh.isConnectionLost());
		super.onRefresh(refresh);
		refreshScheduler.setRefreshedNow();
		//device and stream refresh
		if((refresh != null && refresh.isConnectionLost()) || !isDeviceReady()) {
			refreshInProgress = true;
			forceDeviceActivationTicket = true;
			super.onDevicesRefreshRequired();
			forceDeviceActivationTicket = false;
		}
		handleCommunicationState();
	}

	@Override
	public synchronized void onGotDevices(DeviceGet devices) {
		if(devices != null && !devices.isError()) {
			for (ResponseParser.DeviceItem dev : devices.getDeviceList()) {
				if (dev.deviceType == ResponseParser.EDeviceType.IPCORDER) {
					isGroup = true;
					if(groupListenerCallback != null){
						groupListenerCallback.onIsGroup();
					}

					handleIpcorderGroup(devices);

					return;
				}
			}
			updateDevices(devices);
		}
		else
		{
			if(devices != null && devices.getError() != null) {
				Messenger.info("SessionDataManager", "onGotDevices, error code: " + devices.getError().code);
			}
			// Null or failed lists also go through updateDevices, so the pending flags are still
			// cleared.
			updateDevices(devices);
		}
	}

	@Override
	public synchronized void onGotGroupDevices(GroupDeviceGet groupDevices) {
		if (groupAggregator.addIsAll(groupDevices)) {
			DeviceGet devices = groupAggregator.getMergedDevices();
			groupAggregator = null;
			updateDevices(devices);
		}
	}

	/**
	 * Listeners are notified only for the first list, a list after a failed one, or when adaptTo
	 * reports a change. Otherwise the existing deviceGet object is kept. The pending flags are
	 * cleared either way.
	 */
	private void updateDevices(DeviceGet devices) {
		boolean notify = false;
		// A null or failed incoming list replaces a failed or missing one, so deviceGet can become
		// null or errored again here.
		if(deviceGet == null || deviceGet.isError()) {
			notify = true;
		} else {
			if(devices != null && devices.adaptTo(deviceGet)) {
				notify = true;
			}
		}

		deviceInProgress = false;
		alive = true;
		if(refreshInProgress) {
			Messenger.info("SessionDataManager", "onGotDevices, devices updated on Refresh request");
			refreshInProgress = false;
		}
		// Listeners hear the idle state before they are told about the new devices.
		handleCommunicationState();

		if(notify) {
			// The pre-update callback runs before deviceGet is replaced, and the config is rebuilt
			// after the new list is stored but before onGotDevices is forwarded.
			super.onPreDeviceUpdate();
			deviceGet = devices;
			configDataHolder.populateConfig();
			super.onGotDevices(devices);
		}
	}

	@Override
	public synchronized void onGotRules(RuleGet rules) {
		if(rules != null && rules.getError() != null)
			Messenger.info("SessionDataManager", "onGotRules, error code: " + rules.getError().code);
		ruleGet = rules;
		ruleInProgress = false;
		super.onGotRules(rules);
		alive = true;
		handleCommunicationState();
	}

	@Override
	public synchronized void onGotLayouts(LayoutGet layouts) {
		if(layouts != null && layouts.getError() != null)
			Messenger.info("SessionDataManager", "onGotLayouts, error code: " + layouts.getError().code);
		layoutGet = layouts;
		layoutInProgress = false;
		super.onGotLayouts(layouts);
		alive = true;
		handleCommunicationState();
	}

	@Override
	public synchronized void onUserButtonTriggered(UserButton userButton) {	
		if(userButton != null && userButton.getError() != null)
			Messenger.info("SessionDataManager", "onUserButtonTriggered, error code: " + userButton.getError().code);
		super.onUserButtonTriggered(userButton);
		handleCommunicationState();
	}

	@Override
	public synchronized void onGotPresets(PresetGet presets) {
		if(presets!= null && presets.getError() != null) {
			Messenger.info("SessionDataManager", "onGotPresets, id: " + presets.getDevideId() + ", error code: " + presets.getError().code);
			presetHolder.addPresetCacheItem(presets.getDevideId(), presets);
		}
		super.onGotPresets(presets);
		alive = true;
		handleCommunicationState();
	}

	/**
	 * Presence AUTO means present only when the camera's device name is in the layout; YES means
	 * always present; any other value means absent.
	 */
	public synchronized boolean isCameraPresent(int streamPosition) {
		boolean present = false;

		if(getConfig(streamPosition).cameraPreference.presence == CameraPreference.EPresence.AUTO) {
			present = IPCorderHome.getSessionDataManager().getLayoutManager().isCameraInLayout(getConfig(streamPosition).cameraInfo.deviceName);
		} else if (getConfig(streamPosition).cameraPreference.presence == CameraPreference.EPresence.YES) {
			present = true;
		} else {
			present = false;
		}
		return present;
	}

    public synchronized boolean isCameraInLayout(int streamPosition) {
        return IPCorderHome.getSessionDataManager().getLayoutManager().isCameraInLayout(getConfig(streamPosition).cameraInfo.deviceName);
    }

	/**
	 * The config is rebuilt only when a usable device list exists.
	 */
	public synchronized void onLayoutSet() {
		if(isDeviceReady()) {
			configDataHolder.populateConfig();
		}
	}


	/**
	 * The sub-holders write their own entries into the same Bundle.
	 */
	@Override
	public synchronized void saveState(Bundle outState) {
		Messenger.info("SessionDataManager", "saveState");
		if(outState != null && alive) {
			outState.putSerializable(LOGIN, login);
			outState.putSerializable(RULE_GET, ruleGet);
			outState.putSerializable(LAYOUT_GET, layoutGet);
			outState.putSerializable(DEVICE_GET, deviceGet);
			outState.putSerializable(IPCORDER_GROUP, isGroup);
			snapshotHolder.saveState(outState);
			layoutManager.saveState(outState);
			configDataHolder.saveState(outState);
			presetHolder.saveState(outState);
		}
	}

	@Override
	public synchronized void restoreState(Bundle inState) {
		Messenger.info("SessionDataManager", "restoreState");
		if(inState != null && !alive) {
			inState.containsKey(null);

			login = (Login) inState.getSerializable(LOGIN);
			ruleGet = (RuleGet) inState.getSerializable(RULE_GET);
			layoutGet = (LayoutGet) inState.getSerializable(LAYOUT_GET);
			deviceGet = (DeviceGet) inState.getSerializable(DEVICE_GET);
			isGroup = inState.getBoolean(IPCORDER_GROUP, false);
			snapshotHolder.restoreState(inState);
			layoutManager.restoreState(inState);
			configDataHolder.restoreState(inState);
			presetHolder.restoreState(inState);
			alive = true;
		}
	}

	/**
	 * Example: a login request makes the state active and listeners are told once; further
	 * requests while it is active report nothing, and inactive is reported only when all five
	 * flags are clear. The stored value is updated after the callback runs.
	 */
	private void handleCommunicationState() {
		boolean active = loginInProgress || layoutInProgress || ruleInProgress || deviceInProgress || refreshInProgress;
		if(communicationActive != active) {
			super.onCommunicationStateChanged(active);
			communicationActive = active;
		}
	}

	/**
	 * One group request is sent for every entry in the list, not only for the IPCORDER ones. A
	 * list that arrives while an aggregation is still running is dropped.
	 */
	private void handleIpcorderGroup(DeviceGet devices) {
		if (groupAggregator != null) {
			Messenger.warning("SessionDataManager", "GroupDeviceAggregator still running. Ignoring device update.");
		} else {
			groupAggregator = new GroupDeviceAggregator(devices);
			for (ResponseParser.DeviceItem dev : devices.getDeviceList()) {
				communicator.getGroupDevices(dev.name);
			}
		}
	}

	/**
	 * Runs on the scheduler's executor thread; being synchronized keeps it in order with the
	 * callbacks and getters.
	 */
	private synchronized void refresh() {
		Messenger.info("SessionDataManager", "refresh");
		communicator.refresh();
	}

	private class OnSessionRefreshRunnable implements Runnable {
		@Override
		public void run() {
			refresh();
		}
	}

}
