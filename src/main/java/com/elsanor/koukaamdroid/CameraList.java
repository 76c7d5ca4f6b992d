/*
 * Shows the session's devices as a list, one row per device, each with a snapshot thumbnail, a
 * presence flag and a hint about which streams it has. From the list the user can open a player
 * for one camera, open a grid player for every present camera, or edit per-camera codec and stream
 * preferences in a context dialog. The session data manager supplies the device tree and the
 * per-index configs. populateCameraList and updateCameraList copy them into the adapter and the
 * snapshot updater using the same index i. Presence choices are pushed back to the session through
 * a debounced runnable. On pause, preferences that changed are written to the camera database for
 * the current layout, and stream snapshots go to the session snapshot holder, from which the next
 * populate restores them.
 */
package com.elsanor.koukaamdroid;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.elsanor.koukaamdroid.assets.InitBitmapAssets;
import com.elsanor.koukaamdroid.cameraconfig.CameraFrame;
import com.elsanor.koukaamdroid.cameraconfig.CameraPreference;
import com.elsanor.koukaamdroid.cameraconfig.CameraStreams;
import com.elsanor.koukaamdroid.cameralist.CameraListAdapter;
import com.elsanor.koukaamdroid.cameralist.CameraListSortedStreams;
import com.elsanor.koukaamdroid.cameralist.CodecSpinnerAdapter;
import com.elsanor.koukaamdroid.cameralist.ICameraListCallbacks;
import com.elsanor.koukaamdroid.cameralist.UpdateSnapshotRunnable;
import com.elsanor.koukaamdroid.common.Coordinate;
import com.elsanor.koukaamdroid.common.DialogClickListener;
import com.elsanor.koukaamdroid.common.DialogFactory;
import com.elsanor.koukaamdroid.common.LogoBarHandler;
import com.elsanor.koukaamdroid.common.Messenger;
import com.elsanor.koukaamdroid.common.MyStrings;
import com.elsanor.koukaamdroid.commonplayer.CameraSelection;
import com.elsanor.koukaamdroid.commonplayer.streaminfo.JpegStreamInfo;
import com.elsanor.koukaamdroid.commonplayer.streaminfo.MjpegStreamInfo;
import com.elsanor.koukaamdroid.commonplayer.streaminfo.RtspStreamInfo;
import com.elsanor.koukaamdroid.commonplayer.streaminfo.StreamInfoBase;
import com.elsanor.koukaamdroid.commonplayer.streamselection.IdentityRenderSizeTransformer;
import com.elsanor.koukaamdroid.communicator.xml.DeviceGet;
import com.elsanor.koukaamdroid.communicator.xml.ResponseParser;
import com.elsanor.koukaamdroid.dataconfig.CameraDataItem;
import com.elsanor.koukaamdroid.mjpegplayer.render.SDEStatus;
import com.elsanor.koukaamdroid.sessiondatamanager.callbacks.CommunicationListener;
import com.elsanor.koukaamdroid.sessiondatamanager.callbacks.DeviceListener;
import com.elsanor.koukaamdroid.sessiondatamanager.callbacks.ISessionRefreshController;
import com.elsanor.koukaamdroid.snapshots.frameprovider.FrameProviderAdapter;
import com.elsanor.koukaamdroid.snapshots.snapshotupdater.ISnapshotUpdaterListener;
import com.elsanor.koukaamdroid.snapshots.snapshotupdater.SnapshotUpdaterActiveListHolder;
import com.elsanor.koukaamdroid.snapshots.snapshotupdater.SnapshotUpdaterST;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CameraList extends Activity
  implements DeviceListener, CommunicationListener, ISnapshotUpdaterListener, ICameraListCallbacks,
             ISessionRefreshController
{
  // --------------------------------------------------------------------------------------
  // Constants
  // --------------------------------------------------------------------------------------
  private static final int CAMERA_LIST_ITEM_HEIGHT_DP = 110;
  private static final int SNAPSHOT_WIDTH_DP = 100;
  private static final int SNAPSHOT_HEIGHT_DP = 75;
  /**
   * Pixel height of a list row, computed in onCreate from the display density; it stays 0 until
   * the first onCreate runs. At density 1.5: 110 * 1.5 + 0.5 = 165.5, truncated to 165.
   */
  public static int CAMERA_LIST_ITEM_HEIGHT_PX;
  // --------------------------------------------------------------------------------------
  // Variables
  // --------------------------------------------------------------------------------------
  private DeviceGet mDevices;
  private ListView mCameraList;
  private CameraListAdapter mCameraListAdapter;
  private SnapshotUpdaterST mSnapshotUpdater;
  private CameraSelection presenceCameraSelection;
  /**
   * Snapshot size in pixels, set in onCreate. It is passed to the snapshot updater and to every
   * per-camera stream provider, so all of them use the same thumbnail size.
   */
  private Coordinate<Integer> snapshotSize;
  /**
   * Reused holder for the data positions that are both visible and present; updateVisibleRange
   * refills its list on each change and hands it to the snapshot updater.
   */
  private SnapshotUpdaterActiveListHolder activeListHolder;
  /**
   * Last visible range seen by updateVisibleRange. -1 never matches a real position, so setting it
   * to -1 forces the next call to rebuild the active list.
   */
  private int lastFirstVisiblePos = -1;
  private int lastLastVisiblePos = -1;
  private LogoBarHandler logoBarHandler;

  /**
   * Created on the thread that builds the activity, so the runnable below runs on that thread's
   * looper.
   */
  final Handler handler = new Handler();
  /**
   * Pushes the current presence selection to the session. It is only scheduled through
   * activateSelectedDevices, which removes any pending copy first, so at most one run is queued at
   * a time.
   */
  private Runnable runnable = new Runnable() 
  {
    @Override
    public void run() 
    {
      IPCorderHome.getSessionDataManager().activateDevices(presenceCameraSelection);
    }
  };
  
  // --------------------------------------------------------------------------------------
  // Activity life cycle
  // --------------------------------------------------------------------------------------
  /** Called when the activity is first created. */
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // Static session state is restored from the bundle before any session manager is read further
    // down.
    Messenger.register(this);
    Messenger.info("CameraList", "onCreate");
    IPCorderList.restoreState(savedInstanceState);
    IPCorderHome.restoreState(savedInstanceState);
    
    // Called here with this activity as the argument; every later call in this class passes null.
    Koukaamdroid.getDatabaseManager(this);
    
    setContentView(R.layout.camera_list);
    getWindow().setFormat(PixelFormat.RGBA_8888);
    
    // Converts dp to px with rounding: value * density + 0.5, truncated. At density 2.0 the
    // snapshot becomes 200 x 150 px.
    float density = getResources().getDisplayMetrics().density;
    CAMERA_LIST_ITEM_HEIGHT_PX = (int)(CAMERA_LIST_ITEM_HEIGHT_DP*density + 0.5f);
    snapshotSize = new Coordinate<Integer> ((int)(SNAPSHOT_WIDTH_DP*density + 0.5f), (int)(SNAPSHOT_HEIGHT_DP*density + 0.5f));
    InitBitmapAssets.init(getAssets(), getResources().getDisplayMetrics().densityDpi);
    
    // The updater is created before the adapter because the adapter constructor receives it.
    mSnapshotUpdater = new SnapshotUpdaterST(this, snapshotSize);
    mCameraList = (ListView)findViewById(R.id.cameraList);
    mCameraList.setEmptyView(findViewById(android.R.id.empty));
    View animatedCameraListItem = findViewById(R.id.camera_list_item);
    // The trailing this routes row clicks, checkbox changes and status-icon taps back to the
    // ICameraListCallbacks methods in this class.
    mCameraListAdapter = new CameraListAdapter(this, mSnapshotUpdater, mCameraList, animatedCameraListItem, this);
    activeListHolder = new SnapshotUpdaterActiveListHolder();
    
    // The list is cleared before it is attached, so the empty view shows until populateCameraList
    // runs.
    mCameraListAdapter.clearList();
    mCameraList.setAdapter(mCameraListAdapter);
    // A long press on a row goes to onCreateContextMenu.
    registerForContextMenu(mCameraList);
    mCameraList.setOnItemClickListener (new AdapterView.OnItemClickListener() 
    {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
      {
        // The row id is translated to a data position by the adapter; that position indexes the
        // device list and the session configs.
        onCameraListClick(mCameraListAdapter.getDataPosition((int)id));
      }
     });
    
    logoBarHandler = new LogoBarHandler(this, IPCorderHome.getSessionDataManager().isGroup());
    String titleText = getString(R.string.cameraList_title);
    // The layout manager is initialized before getLayoutName is read. A title "A" with layout name
    // "B" is shown as "A - B"; with a null name it stays "A".
    IPCorderHome.getSessionDataManager().getLayoutManager().initialize(getResources());
    String layoutName = IPCorderHome.getSessionDataManager().getLayoutManager().getLayoutName();
    if (layoutName != null)
      titleText += " - " + layoutName;
    logoBarHandler.setTitle(titleText);
    logoBarHandler.setMessage(IPCorderList.getSessionManager().getActualIPCorderDataItem().title);
    
    // Must exist before populateCameraList, which refills its list.
    presenceCameraSelection = new CameraSelection();
    
    // Both listeners stay registered until onDestroy, so device updates also arrive while the
    // activity is paused.
    IPCorderHome.getSessionDataManager().registerDeviceListener(this);
    IPCorderHome.getSessionDataManager().registerCommunicationListener(this);
    
    mDevices = IPCorderHome.getSessionDataManager().getDevices();
    // With no devices, or with devices in error, the list stays empty until onUpdateDevice
    // delivers a tree.
    if (mDevices != null && mDevices.isError() == false)
      populateCameraList();
    
    Messenger.info("CameraList", "created");
  }
  
  @Override
  protected void onPause()
  {
    Messenger.info("CameraList", "onPause");
    super.onPause();
    
    // The updater is stopped before snapshots are saved, so the saved bitmaps match what the list
    // showed.
    mSnapshotUpdater.stop();
    
    // storeCamerasSettings walks mDevices, so it is skipped while there is no device tree.
    if (mDevices != null)
      storeCamerasSettings();
    saveSnapshots();
    
    logoBarHandler.setSpinnerState(false, false);
    
    // Runs after the per-camera writes above.
    Koukaamdroid.getDatabaseManager(null).saveAll();
    Messenger.unregister(this);
  }
  
  @Override
  protected void onResume()
  {
    // Matches the unregister in onPause. The spinner starts from the session's current state
    // because onCommunicationState calls can be missed while paused.
    Messenger.register(this);
    Messenger.info("CameraList", "onResume");
    super.onResume();
    
    logoBarHandler.setSpinnerState(IPCorderHome.getSessionDataManager().isCommunicationInProgress(), false);
    // Session refresh is switched on here and switched off in onStop.
    IPCorderHome.getSessionDataManager().setSessionRefreshState(this, true);
    mSnapshotUpdater.start();
  }
  
  @Override
  protected void onStop()
  {
    Messenger.info("CameraList", "onStop");
    IPCorderHome.getSessionDataManager().setSessionRefreshState(this, false);
    super.onStop();
  }
  
  @Override
  protected void onDestroy()
  {
    Messenger.info("CameraList", "onDestroy");
    IPCorderHome.getSessionDataManager().unregisterCommunicationListener(this);
    IPCorderHome.getSessionDataManager().unregisterDeviceListener(this);
    
    super.onDestroy();
  }
  
  @Override
  protected void onSaveInstanceState(Bundle outState)
  {
    Messenger.info("CameraList", "onSaveInstanceState");
    super.onSaveInstanceState(outState);
    // Snapshots are moved into the session holder before the static state is written to the
    // bundle.
    saveSnapshots();
    IPCorderList.saveState(outState);
    IPCorderHome.saveState(outState);
  }
  
  // --------------------------------------------------------------------------------------
  // DeviceListener implementation
  // --------------------------------------------------------------------------------------
  @Override
  public void onPreUpdateDevice()
  {
    Messenger.info("CameraList", "onPreUpdateDevice");
    // The new tree rebuilds the configs from the stored settings, so the user's changes are stored first.
    if (mDevices != null)
      storeCamerasSettings();
  }

  @Override
  public void onUpdateDevice(DeviceGet newDevice)
  {
    Messenger.info("CameraList", "onUpdateDevice");
    
    // With the same device count, rows are updated in place and keep their adapter presence state.
    // Any other count rebuilds the whole list. updateCameraList reads the new list from its
    // argument, so mDevices is replaced only after it returns.
    if (mDevices != null && mDevices.getDeviceList().size() == newDevice.getDeviceList().size())
    {
      updateCameraList(newDevice);
      mDevices = newDevice;
    }
    else
    {
      mDevices = newDevice;
      // Forces updateVisibleRange to recompute after the rebuild.
      lastFirstVisiblePos = -1;
      // Saves the first visible position and its pixel offset so the scroll position can be put
      // back after the rebuild. For example, with a first row at position 4 and top -30, row 4 is
      // shown again 30 px above the list's top edge.
      int firstVisiblePosition = mCameraList.getFirstVisiblePosition();
      View firstView = mCameraList.getChildAt(0);
      int top = 0;
      if (firstView != null)
        top = firstView.getTop();
      
      populateCameraList();
      
      mCameraList.setSelectionFromTop(firstVisiblePosition, top);
    }
  }
  
  @Override
  public void onDevicesRefreshRequired()
  {
    // Unlike activateSelectedDevices, this re-sends the selection at once, without the handler
    // delay.
    IPCorderHome.getSessionDataManager().activateDevices(presenceCameraSelection);
  }
  
  // --------------------------------------------------------------------------------------
  // CommunicationListener implementation
  // --------------------------------------------------------------------------------------
  @Override
  public void onCommunicationState(boolean inProgress)
  {
    Messenger.info("CameraList", "onCommunicationState: " + inProgress);
    logoBarHandler.setSpinnerState(inProgress, true);
  }
  
  // --------------------------------------------------------------------------------------
  // Menu
  // --------------------------------------------------------------------------------------
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    boolean res = true;
    
    // The menu is inflated only when there is at least one device. Otherwise an error dialog is
    // shown and false is returned, so no options menu appears.
    if (mDevices == null || mDevices.getDeviceList() == null || mDevices.getDeviceList().size() == 0)
    {
      DialogFactory.showErrorMessageDialog(this, getResources().getString(R.string.cameraList_create_menu_failed_title),
          getResources().getString(R.string.cameraList_create_menu_failed_message), true);
      res = false;
    }
    else
    {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.camera_list_options_menu, menu);
    }
    return res;
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean ret = true;
    switch (item.getItemId())
    {
      case R.id.grid_view:
        startGridPlayer();
        break;
        
      case R.id.restore_view:
        restoreView();
        break;
        
      default:
        ret = super.onOptionsItemSelected(item);
        break;
    }
    return ret;
  }
  
  // --------------------------------------------------------------------------------------
  // Context
  // --------------------------------------------------------------------------------------
  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
  {
    // For a ListView context menu the info is an AdapterContextMenuInfo whose id is the row id.
    AdapterView.AdapterContextMenuInfo cmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
    
    int index = mCameraListAdapter.getDataPosition((int) cmi.id);

    // Uses the session's device list, not mDevices; IPCORDER entries get no context menu.
    if (IPCorderHome.getSessionDataManager().getDevices().getDeviceList().get(index).deviceType == ResponseParser.EDeviceType.IPCORDER)
      return;
    
    // The codec and stream dialog opens only when the config lists at least one stream of any
    // type.
    if (IPCorderHome.getSessionDataManager().getConfig(index).cameraStreams.isAnyStreamPresent())
    {
      CameraListContext contextMenu = new CameraListContext(index);
      contextMenu.show();
    }
    else
      DialogFactory.showErrorMessageDialog(this, getResources().getString(R.string.cameraList_no_stream_available_title),
          getResources().getString(R.string.cameraList_no_stream_available_message), true);
  }
  
  // --------------------------------------------------------------------------------------
  // UpdateSnapshotInterface
  // --------------------------------------------------------------------------------------
  @Override
  public void updateSnapshot(int index)
  {
    // Posted through runOnUiThread so the row and bitmap work happens on the UI thread, whatever
    // thread calls this.
    UpdateSnapshotRunnable runnable = new UpdateSnapshotRunnable(mCameraList, mCameraListAdapter, mSnapshotUpdater, index);
    runOnUiThread(runnable);
  }
  
  // --------------------------------------------------------------------------------------
  // SnapshotUpdaterListener implementation
  // --------------------------------------------------------------------------------------
  @Override
  public void updateVisibleRange()
  {
    // Returns early when the visible range has not changed, so the updater is only told about new
    // ranges. If rows 3 to 7 are visible and only positions 5 and 6 are present, the active list
    // becomes their two data positions.
    int firstPos = mCameraList.getFirstVisiblePosition();
    int lastPos = mCameraList.getLastVisiblePosition();
    if (firstPos == lastFirstVisiblePos && lastPos == lastLastVisiblePos)
      return;
    
    lastFirstVisiblePos = firstPos;
    lastLastVisiblePos = lastPos;
    
    activeListHolder.list.clear();
    for (int i=firstPos; i<=lastPos; i++)
    {
      try
      {
        // A visible position past the end of the adapter data throws IndexOutOfBoundsException,
        // which ends the scan early.
        if (mCameraListAdapter.isPresent(mCameraListAdapter.getDataPosition(i)) == true)
          activeListHolder.list.add(mCameraListAdapter.getDataPosition(i));
      }
      catch (IndexOutOfBoundsException e)
      {
        break;
      }
    }
    
    mSnapshotUpdater.setActiveList(activeListHolder);
  }

  @Override
  public void updateStatus(int snapShotIndex, SDEStatus.EStatus status)
  {
  }
  
  // --------------------------------------------------------------------------------------
  // Private methods
  // --------------------------------------------------------------------------------------
  private void populateCameraList()
  {
    // Rebuilds everything from mDevices. The adapter, the updater and the presence selection are
    // all cleared and refilled in device order, so index i refers to the same camera in each of
    // them.
    Messenger.info("CameraList", "populateCameraList");
    List<ResponseParser.DeviceItem> list = mDevices.getDeviceList();

    mCameraListAdapter.clearList();
    mSnapshotUpdater.clear();
    presenceCameraSelection.list.clear();
    
    for (int i=0; i<list.size(); i++)
    {
      // Each camera gets a stream provider sized to the thumbnail and wrapped as the frame source
      // the updater polls. The frame starts from the config's initial bitmap.
      CameraListSortedStreams deviceStreamsProvider = new CameraListSortedStreams(IPCorderHome.getSessionDataManager().getConfig(i).cameraStreams, snapshotSize.x, snapshotSize.y, new IdentityRenderSizeTransformer());
      FrameProviderAdapter frameProvider = new FrameProviderAdapter(mSnapshotUpdater, deviceStreamsProvider);
      CameraFrame frame = new CameraFrame(IPCorderHome.getSessionDataManager().getConfig(i).cameraFrame.initBitmap, 60000);
      mSnapshotUpdater.add(frameProvider, frame);
      // The fourth flag is true when the login has the config-view right or the camera is in the
      // current layout; onCameraListClick applies the same test.
      mCameraListAdapter.addCamera(list.get(i).description, list.get(i).status, 
                                   IPCorderHome.getSessionDataManager().isCameraPresent(i), 
                                   IPCorderHome.getSessionDataManager().getLogin().isRightCanConfigView() || IPCorderHome.getSessionDataManager().isCameraInLayout(i),
                                   getStreamState(list.get(i), IPCorderHome.getSessionDataManager().getConfig(i).cameraStreams),
                                   list.get(i).deviceType);
      // Restores the snapshot and refresh time that saveSnapshots stored under this device's name,
      // so thumbnails survive a pause or a recreation.
      if (IPCorderHome.getSessionDataManager().getSnapshotHolder().get(list.get(i).name) != null)
      {
        mSnapshotUpdater.updateBitmap(i, IPCorderHome.getSessionDataManager().getSnapshotHolder().get(list.get(i).name));
        mSnapshotUpdater.setLastRefreshTime(i, IPCorderHome.getSessionDataManager().getSnapshotHolder().getLastRefreshTime(list.get(i).name));
      }
      // The initial presence selection comes from the session, not from the adapter rows.
      if (IPCorderHome.getSessionDataManager().isCameraPresent(i))
        presenceCameraSelection.list.add(i);
    }
    // The adapter is notified once, after every row has been added.
    mCameraListAdapter.notifyDataUpdated();
    
    // A full rebuild activates the selection without delay.
    activateSelectedDevices(false);
  }
  
  /**
   * Updates rows in place; the caller has checked that the device count equals the adapter's row
   * count. Presence is taken from the adapter rows, so checkbox changes the user made are kept.
   */
  private void updateCameraList(DeviceGet newDevice)
  {
    Messenger.info("CameraList", "updateCameraList");
    List<ResponseParser.DeviceItem> list = newDevice.getDeviceList();
    
    // Loop through the cameras.
    for (int i=0; i<list.size(); i++)
    {
      // This camera is already in the list, only update its values.
      CameraListSortedStreams deviceStreamsProvider = new CameraListSortedStreams(IPCorderHome.getSessionDataManager().getConfig(i).cameraStreams, snapshotSize.x, snapshotSize.y, new IdentityRenderSizeTransformer());
      FrameProviderAdapter frameProvider = new FrameProviderAdapter(mSnapshotUpdater, deviceStreamsProvider);
      CameraFrame frame = new CameraFrame(IPCorderHome.getSessionDataManager().getConfig(i).cameraFrame.initBitmap, 60000);
      mSnapshotUpdater.update(i, frameProvider, frame);
      // Only the adapter's presence value is passed back unchanged; description, status, flag,
      // stream state and type come from the new tree and the session configs.
      mCameraListAdapter.updateCamera(i, list.get(i).description, list.get(i).status, mCameraListAdapter.isPresent(i), 
                                      IPCorderHome.getSessionDataManager().getLogin().isRightCanConfigView() || IPCorderHome.getSessionDataManager().isCameraInLayout(i),
                                      getStreamState(list.get(i), IPCorderHome.getSessionDataManager().getConfig(i).cameraStreams),
                                      list.get(i).deviceType);
    }
    
    mCameraListAdapter.notifyDataUpdated();
    // Delayed, so a burst of updates or checkbox toggles results in one activation.
    activateSelectedDevices(true);
  }

  /**
   * Debounces activation: any pending run is cancelled, then the runnable is posted after 0 or
   * 1200 ms. For example, three checkbox toggles within 1.2 s lead to a single activateDevices
   * call, 1200 ms after the last toggle.
   */
  private void activateSelectedDevices(boolean delayed)
  {
    handler.removeCallbacks(runnable);
    int delay = 0;
    if (delayed)
      delay = 1200;
    handler.postDelayed(runnable, delay);
  }
  
  /**
   * Streams that are not loaded yet are treated as M_JPEG. Once loaded, any non-RTSP stream gives
   * M_JPEG, RTSP streams only give RTSP_ONLY, and no streams give NONE. This mirrors the player
   * choice in onCameraListClick.
   */
  private CameraListAdapter.EStreamState getStreamState(ResponseParser.DeviceItem deviceItem, CameraStreams cameraStreams)
  {
    CameraListAdapter.EStreamState ret;
    if (deviceItem.streamsLoaded == false)
      ret = CameraListAdapter.EStreamState.M_JPEG;
    else
    {
      ret = CameraListAdapter.EStreamState.NONE;
      if (cameraStreams.isNonRtspStreamPresent())
        ret = CameraListAdapter.EStreamState.M_JPEG;
      else if (cameraStreams.isAnyStreamPresent())
        ret = CameraListAdapter.EStreamState.RTSP_ONLY;
    }
    
    return ret;
  }
  
  /**
   * Collects every row the adapter marks present. An empty selection and a selection larger than
   * MjpegPlayer.MAX_DEVICES each show an error; otherwise the indices go to MjpegPlayer under
   * "camera_selection".
   */
  private void startGridPlayer()
  {
    Messenger.info("CameraList", "startGridPlayer");
    CameraSelection cameraSelection = new CameraSelection();
    for (int i=0; i<mDevices.getDeviceList().size(); i++)
      if (mCameraListAdapter.isPresent(i) == true)
        cameraSelection.list.add(i);
    
    if (cameraSelection.list.size() == 0)
      DialogFactory.showErrorMessageDialog(this, getResources().getString(R.string.cameraList_no_camera_selected_title), 
            getResources().getString(R.string.cameraList_no_camera_selected_message), true);
    else if (cameraSelection.list.size() > MjpegPlayer.MAX_DEVICES)
      DialogFactory.showErrorMessageDialog(this, getResources().getString(R.string.cameraList_too_many_cameras_selected_title), 
          getResources().getString(R.string.cameraList_too_many_cameras_selected_message), true);
    else
    {
      Intent mjpegPlayerIntent = new Intent(this, MjpegPlayer.class);
      mjpegPlayerIntent.putExtra("camera_selection", cameraSelection);
      startActivity(mjpegPlayerIntent);
    }
  }
  
  /**
   * Deletes the stored settings of the current layout and calls onLayoutSet before the question is
   * shown, so these run whichever button is pressed. Yes closes the activity; No only runs the
   * base click handling.
   */
  private void restoreView()
  {
    Messenger.info("CameraList", "restoreView");
    Koukaamdroid.getDatabaseManager(null).getCameraDatabaseManager().deleteLayout(IPCorderHome.getSessionDataManager().getLayoutManager().getLayoutId());
    IPCorderHome.getSessionDataManager().onLayoutSet();
    DialogFactory.showYesNoQuestionDialog(this, getResources().getString(R.string.cameraList_forget_view_changes), 
    new DialogClickListener() 
    {
      @Override
      public void onClick(View v) 
      {
        super.onClick(v);
        finish();
      }} ,
    new DialogClickListener() 
    {
      @Override
      public void onClick(View v) 
      {
        super.onClick(v);
      }});
  }

  @Override
  public void onCameraListClick(int index)
  {
    if (IPCorderHome.getSessionDataManager().getDevices().getDeviceList().get(index).deviceType == ResponseParser.EDeviceType.IPCORDER)
      return; // IPCorder devices cannot be streamed here.

    // Without the config-view right, only cameras in the current layout can be opened; the check
    // matches the flag given to the adapter rows.
    if (IPCorderHome.getSessionDataManager().getLogin().isRightCanConfigView() == false && IPCorderHome.getSessionDataManager().isCameraInLayout(index) == false)
      DialogFactory.showErrorMessageDialog(this, getResources().getString(R.string.cameraList_missing_right_manage_layouts_title),
          getResources().getString(R.string.cameraList_missing_right_manage_layouts_message), true);
    else
    {
      Intent intent = null;
      
      // Is there a stream constraint?
      if (IPCorderHome.getSessionDataManager().getConfig(index).cameraPreference.forcedStreamDbId != null)
      {
        // A forced stream picks the player by its type: RTSP goes to RtspPlayer, M-JPEG and JPEG
        // go to MjpegPlayer. If the lookup returns null, no instanceof test matches, intent stays
        // null and the fallbacks below decide.
        StreamInfoBase stream = IPCorderHome.getSessionDataManager().getConfig(index).cameraStreams.getStreamFromDbId(IPCorderHome.getSessionDataManager().getConfig(index).cameraPreference.forcedStreamDbId);
        if (stream instanceof RtspStreamInfo)
          intent = new Intent(this, RtspPlayer.class);
        if (stream instanceof MjpegStreamInfo)
          intent = new Intent(this, MjpegPlayer.class);
        if (stream instanceof JpegStreamInfo)
          intent = new Intent(this, MjpegPlayer.class);
      }
      
      // Streams not loaded: use M-JPEG.
      if (intent == null && IPCorderHome.getSessionDataManager().getDevices().getDeviceList().get(index).streamsLoaded == false)
        intent = new Intent(this, MjpegPlayer.class);
        
      // JPEG or M-JPEG streams are available.
      if (intent == null && (IPCorderHome.getSessionDataManager().getConfig(index).cameraStreams.jpegStreams.size() > 0 ||
          IPCorderHome.getSessionDataManager().getConfig(index).cameraStreams.mjpegStreams.size() > 0))
        intent = new Intent(this, MjpegPlayer.class);
        
      // Reached when there is no forced stream, the streams are loaded and no JPEG or M-JPEG
      // stream exists. For example, a camera with only RTSP streams and AUTO settings shows this
      // error instead of opening a player.
      if (intent == null)
        DialogFactory.showErrorMessageDialog(this, getResources().getString(R.string.cameraList_unsupported_stream_title),
            getResources().getString(R.string.cameraList_unsupported_stream_message), true);
      else
      {
        // A single-camera selection holding only this index.
        CameraSelection cameraSelection = new CameraSelection();
        cameraSelection.list.add(index);
        intent.putExtra("camera_selection", cameraSelection);
        startActivity(intent);
      }
    }
  }
  
  @Override
  public void onCameraListCheck(int index)
  {
    // Presence is stored as AUTO when the checkbox agrees with layout membership; otherwise it is
    // stored as an explicit YES or NO. For example, a camera in the layout that is left checked
    // becomes AUTO, and the same camera unchecked becomes NO.
    if (IPCorderHome.getSessionDataManager().getLayoutManager().isCameraInLayout(IPCorderHome.getSessionDataManager().getConfig(index).cameraInfo.deviceName) ==
        mCameraListAdapter.isPresent(index))
      IPCorderHome.getSessionDataManager().getConfig(index).cameraPreference.presence = CameraPreference.EPresence.AUTO;
    else
      IPCorderHome.getSessionDataManager().getConfig(index).cameraPreference.presence = mCameraListAdapter.isPresent(index) ? CameraPreference.EPresence.YES : CameraPreference.EPresence.NO;
    
    // Presence affects which rows are active, so the next updateVisibleRange call is forced to
    // rebuild the list.
    lastFirstVisiblePos = -1;
    
    if (mCameraListAdapter.isPresent(index))
    {
      // The contains check keeps each index at most once. Integer.valueOf makes remove use
      // List.remove(Object), which removes the value rather than the element at that position.
      if (presenceCameraSelection.list.contains(Integer.valueOf(index)) == false)
        presenceCameraSelection.list.add(Integer.valueOf(index));
    }
    else
      presenceCameraSelection.list.remove(Integer.valueOf(index));
    
    activateSelectedDevices(true);
  }
  
  @Override
  public void onStatusIconClick()
  {
    // A cancelable help dialog that closes on an outside touch; no state is read or written.
    Dialog dialog = new Dialog(this, R.style.FullHeightDialogDark);
    dialog.setContentView(R.layout.camera_list_status_help);
    dialog.setCancelable(true);
    dialog.setCanceledOnTouchOutside(true);
    dialog.show();
  }
  
  /**
   * Looks up each device's stored row by layout id and device name, and writes only when something
   * changed. With no row, any non-AUTO codec, presence or forced stream triggers a write. With a
   * row, a differing codec, presence or stream id does. compareNullStrings lets a null stream id
   * on either side be compared.
   */
  private void storeCamerasSettings()
  {
    Messenger.info("CameraList", "storeCamerasSettings");
    for (int i=0; i<mDevices.getDeviceList().size(); i++)
    {
      CameraDataItem dataItem = Koukaamdroid.getDatabaseManager(null).getCameraDatabaseManager().getCamera(
          IPCorderHome.getSessionDataManager().getLayoutManager().getLayoutId(),
          mDevices.getDeviceList().get(i).name);
      
      String conf = IPCorderHome.getSessionDataManager().getConfig(i).cameraPreference.forcedStreamDbId;
      String data = null;
      if (dataItem != null)
        data = dataItem.stream;
    
      CameraPreference.EPresence presence = IPCorderHome.getSessionDataManager().getConfig(i).cameraPreference.presence;
      if (
          // Camera not found in database and there is a change in codec (from AUTO)
          (dataItem == null && (IPCorderHome.getSessionDataManager().getConfig(i).cameraPreference.codec != CameraPreference.ECodec.AUTO ||
              // or there is a change in stream (from AUTO)
              conf != null ||
              // or there is a change in presence (from AUTO)
              IPCorderHome.getSessionDataManager().getConfig(i).cameraPreference.presence != CameraPreference.EPresence.AUTO)) ||

          // or the camera is in the database and there is a change of settings.
          (dataItem != null && (
              // Change of codec.
              dataItem.codec != IPCorderHome.getSessionDataManager().getConfig(i).cameraPreference.codec ||
              // Change of stream.
              (MyStrings.compareNullStrings(conf, data) == false) ||
              // Change of presence.
              dataItem.presence != presence)))
        storeCameraSettings(i);
    }
  }
  
  /**
   * From storeCamerasSettings, an all-AUTO camera arrives here only when a row exists, so it is
   * deleted. Every other case replaces the row with the current codec, forced stream and presence.
   */
  private void storeCameraSettings(int index)
  {
    String conf = IPCorderHome.getSessionDataManager().getConfig(index).cameraPreference.forcedStreamDbId;
    
    // Stored information is only "AUTO" and the camera is in the database: remove it.
    if (IPCorderHome.getSessionDataManager().getConfig(index).cameraPreference.codec == CameraPreference.ECodec.AUTO && conf == null &&
        IPCorderHome.getSessionDataManager().getConfig(index).cameraPreference.presence == CameraPreference.EPresence.AUTO &&
        Koukaamdroid.getDatabaseManager(null).getCameraDatabaseManager().getCamera(IPCorderHome.getSessionDataManager().getLayoutManager().getLayoutId(),
          mDevices.getDeviceList().get(index).name) != null)
      Koukaamdroid.getDatabaseManager(null).getCameraDatabaseManager().deleteCamera(IPCorderHome.getSessionDataManager().getLayoutManager().getLayoutId(),
          mDevices.getDeviceList().get(index).name);
    // Otherwise store the information (replace if necessary).
    else
      Koukaamdroid.getDatabaseManager(null).getCameraDatabaseManager().setCamera(
          IPCorderHome.getSessionDataManager().getLayoutManager().getLayoutId(), 
          new CameraDataItem(IPCorderHome.getSessionDataManager().getConfig(index).cameraInfo.deviceName, 
                              IPCorderHome.getSessionDataManager().getConfig(index).cameraPreference.codec, 
                              conf, 
                              IPCorderHome.getSessionDataManager().getConfig(index).cameraPreference.presence));
  }
  
  /**
   * The holder is cleared first, so it ends up holding only this list's snapshots, and nothing at
   * all when mDevices is null. Only bitmaps that came from a stream are kept, keyed by device name
   * with their refresh time.
   */
  private void saveSnapshots()
  {
    Messenger.info("CameraList", "saveSnapshots");
    IPCorderHome.getSessionDataManager().getSnapshotHolder().clear();
    if (mDevices == null)
      return;
    for (int i=0; i<mDevices.getDeviceList().size(); i++)
    {
      if (mSnapshotUpdater.isBitmapFromStream(i))
        IPCorderHome.getSessionDataManager().getSnapshotHolder().put(mDevices.getDeviceList().get(i).name, mSnapshotUpdater.getBitmap(i), mSnapshotUpdater.getLastRefreshTime(i));
    }
  }
  
  // --------------------------------------------------------------------------------------
  // Inner class
  // --------------------------------------------------------------------------------------
  private class CameraListContext
  {
    private int index;
    Dialog dialog;
    private Spinner streamSpinner = null;
    private TextView streamTextView = null;
    
    private CameraListContext(int index)
    {
      this.index = index;
    }
    
    private void show()
    {
      dialog = new Dialog(CameraList.this, R.style.FullHeightDialogDark);
      dialog.setContentView(R.layout.camera_list_context);
      TextView title = (TextView) dialog.findViewById(R.id.title);
      title.setText(mDevices.getDeviceList().get(index).description);
      dialog.setCancelable(true);
      dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

      // These views are found before the spinners are set up; handleStreamSpinnerEnabled returns
      // without doing anything while either one is null.
      streamTextView = (TextView)dialog.findViewById(R.id.camera_list_stream_text_view);
      streamSpinner = (Spinner) dialog.findViewById(R.id.camera_list_stream_spinner);
      Spinner codecSpinner = (Spinner) dialog.findViewById(R.id.camera_list_codec_spinner);
      initCodecSpinner(codecSpinner);
      handleStreamSpinnerEnabled();
      Button okButton = (Button) dialog.findViewById(R.id.camera_list_ok_button);
      okButton.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View view)
        {
          // OK only closes the dialog, because each spinner selection has already been applied to
          // the config.
          dialog.dismiss();
        }
      });
      
      dialog.show();
    }
    
    /**
     * Entries are added in the order AUTO, H264_MPEG4, MJPEG, JPEG. The initial selection uses the
     * codec's ordinal and the listener's switch maps positions 0 to 3 back to these values, so the
     * two must stay in step.
     */
    private void initCodecSpinner(Spinner codecSpinner)
    {
      ArrayAdapter<CharSequence> codecAdapterSpinner = new ArrayAdapter<CharSequence>(CameraList.this, R.layout.spinner_item);
      codecAdapterSpinner.setDropDownViewResource(R.layout.spinner_dropdown_item);
      codecAdapterSpinner.add(getCodecString(CameraPreference.ECodec.AUTO));
      // Each codec label ends with the number of streams of that kind; for example, two RTSP
      // streams add " (2)".
      codecAdapterSpinner.add(getCodecString(CameraPreference.ECodec.H264_MPEG4) + " (" + IPCorderHome.getSessionDataManager().getConfig(index).cameraStreams.rtspStreams.size() + ")");
      codecAdapterSpinner.add(getCodecString(CameraPreference.ECodec.MJPEG) + " (" + IPCorderHome.getSessionDataManager().getConfig(index).cameraStreams.mjpegStreams.size() + ")");
      codecAdapterSpinner.add(getCodecString(CameraPreference.ECodec.JPEG) + " (" + IPCorderHome.getSessionDataManager().getConfig(index).cameraStreams.jpegStreams.size() + ")");
      codecSpinner.setAdapter(new CodecSpinnerAdapter(codecAdapterSpinner));
      codecSpinner.setSelection(IPCorderHome.getSessionDataManager().getConfig(index).cameraPreference.codec.ordinal());
      codecSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
      {
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
        {
          switch (position)
          {
          case 0:
            // Only the AUTO choice clears the forced stream; switching between the other codecs
            // keeps the id until the stream spinner changes it.
            IPCorderHome.getSessionDataManager().getConfig(index).cameraPreference.codec = CameraPreference.ECodec.AUTO;
            IPCorderHome.getSessionDataManager().getConfig(index).cameraPreference.forcedStreamDbId = null;
            break;
          case 1:
            IPCorderHome.getSessionDataManager().getConfig(index).cameraPreference.codec = CameraPreference.ECodec.H264_MPEG4;
            break;
          case 2:
            IPCorderHome.getSessionDataManager().getConfig(index).cameraPreference.codec = CameraPreference.ECodec.MJPEG;
            break;
          case 3:
            IPCorderHome.getSessionDataManager().getConfig(index).cameraPreference.codec = CameraPreference.ECodec.JPEG;
            break;
          }
          // Any codec change shows or hides the stream controls and rebuilds the stream list for
          // the new codec.
          handleStreamSpinnerEnabled();
        }
        
        public void onNothingSelected(AdapterView<?> parent) {
          // Do nothing.
        }
      });
    }
    
    private void handleStreamSpinnerEnabled()
    {
      if (streamSpinner == null || streamTextView == null)
        return;
      
      // AUTO hides the stream controls; every other codec shows them. The stream spinner is
      // rebuilt in both cases.
      if (IPCorderHome.getSessionDataManager().getConfig(index).cameraPreference.codec == CameraPreference.ECodec.AUTO)
      {
        streamSpinner.setVisibility(View.GONE);
        streamTextView.setVisibility(View.GONE);
      }
      else
      {
        streamSpinner.setVisibility(View.VISIBLE);
        streamTextView.setVisibility(View.VISIBLE);
      }
      
      initStreamSpinner();
    }
    
    /**
     * Position 0 is always the AUTO entry, and position p > 0 maps to element p - 1 of the stream
     * list for the current codec. The initial selection is the forced stream's position, or 0 when
     * none matches.
     */
    private void initStreamSpinner()
    {
      ArrayAdapter<CharSequence> streamAdapterSpinner = new ArrayAdapter<CharSequence>(CameraList.this, R.layout.spinner_item);
      streamAdapterSpinner.setDropDownViewResource(R.layout.spinner_dropdown_item);
      streamAdapterSpinner.add(getCodecString(CameraPreference.ECodec.AUTO));
      
      int selected = 0;
      // Fill the stream list and select the current one.
      if (IPCorderHome.getSessionDataManager().getConfig(index).cameraPreference.codec == CameraPreference.ECodec.H264_MPEG4)
      {
        StreamIteration<RtspStreamInfo> iteration = new StreamIteration<RtspStreamInfo>();
        selected = iteration.fillStreamSpinnerAndGetSelected(streamAdapterSpinner, IPCorderHome.getSessionDataManager().getConfig(index).cameraStreams.rtspStreams, CameraPreference.ECodec.H264_MPEG4);
      }
      else if (IPCorderHome.getSessionDataManager().getConfig(index).cameraPreference.codec == CameraPreference.ECodec.MJPEG)
      {
        StreamIteration<MjpegStreamInfo> iteration = new StreamIteration<MjpegStreamInfo>();
        selected = iteration.fillStreamSpinnerAndGetSelected(streamAdapterSpinner, IPCorderHome.getSessionDataManager().getConfig(index).cameraStreams.mjpegStreams, CameraPreference.ECodec.MJPEG);
      }
      else if (IPCorderHome.getSessionDataManager().getConfig(index).cameraPreference.codec == CameraPreference.ECodec.JPEG)
      {
        StreamIteration<JpegStreamInfo> iteration = new StreamIteration<JpegStreamInfo>();
        selected = iteration.fillStreamSpinnerAndGetSelected(streamAdapterSpinner, IPCorderHome.getSessionDataManager().getConfig(index).cameraStreams.jpegStreams, CameraPreference.ECodec.JPEG);
      }
      
      streamSpinner.setAdapter(streamAdapterSpinner);
      streamSpinner.setSelection(selected);
      streamSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
      {
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
        {
          if (position == 0)
            IPCorderHome.getSessionDataManager().getConfig(index).cameraPreference.forcedStreamDbId = null;
          else
          {
            CameraStreams cameraStreams = IPCorderHome.getSessionDataManager().getConfig(index).cameraStreams;
            if (IPCorderHome.getSessionDataManager().getConfig(index).cameraPreference.codec == CameraPreference.ECodec.H264_MPEG4)
            {
              // Shifted by one for the AUTO entry; for example, position 2 selects
              // rtspStreams.get(1).
              IPCorderHome.getSessionDataManager().getConfig(index).cameraPreference.forcedStreamDbId = cameraStreams.rtspStreams.get(position - 1).getDbId();
            }
            else if (IPCorderHome.getSessionDataManager().getConfig(index).cameraPreference.codec == CameraPreference.ECodec.MJPEG)
            {
              IPCorderHome.getSessionDataManager().getConfig(index).cameraPreference.forcedStreamDbId = cameraStreams.mjpegStreams.get(position - 1).getDbId();
            }
            else if (IPCorderHome.getSessionDataManager().getConfig(index).cameraPreference.codec == CameraPreference.ECodec.JPEG)
            {
              IPCorderHome.getSessionDataManager().getConfig(index).cameraPreference.forcedStreamDbId = cameraStreams.jpegStreams.get(position - 1).getDbId();
            }
          }
        }
        
        public void onNothingSelected(AdapterView<?> parent)
        {
          // Do nothing.
        }
      });
    }
    
    /**
     * Unknown streams are labelled as codec, number and the unknown text; known ones as codec and
     * width x height, for example 640 x 480.
     */
    private String createStreamDescription(int index, int width, int height, boolean unknown, CameraPreference.ECodec codec)
    {
      String description;
      if (unknown)
        description = String.format("%s %s %s", getCodecString(codec), index, getResources().getString(R.string.cameraList_unknown_stream));
      else
        description = String.format("%s %s x %s", getCodecString(codec), width, height);
      return description;
    }
    
    /**
     * Returns null for any codec value not handled by the switch.
     */
    private String getCodecString(CameraPreference.ECodec codec)
    {
      String ret = null;
      switch (codec)
      {
      case AUTO:
        ret = getResources().getString(R.string.cameraList_context_codec_auto);
        break;
      case H264_MPEG4:
        ret = getResources().getString(R.string.cameraList_context_codec_h264_mpeg4);
        break;
      case MJPEG:
        ret = getResources().getString(R.string.cameraList_context_codec_mjpeg);
        break;
      case JPEG:
        ret = getResources().getString(R.string.cameraList_context_codec_jpeg);
        break;
      }
      
      return ret;
    }
    
    /**
     * Each element is cast to StreamInfoBase, so the lists passed in must hold StreamInfoBase
     * subclasses.
     */
    private class StreamIteration<E>
    {
      private int fillStreamSpinnerAndGetSelected(ArrayAdapter<CharSequence> streamAdapterSpinner, ArrayList<E> streamList, CameraPreference.ECodec codec)
      {
        int pos = 0;
        int selected = 0;
        Iterator<E> iterator = streamList.iterator();
        StreamInfoBase stream;
        // The forced stream is looked up once and then compared by reference with each list
        // element.
        StreamInfoBase forcedStream = IPCorderHome.getSessionDataManager().getConfig(index).cameraStreams.getStreamFromDbId(IPCorderHome.getSessionDataManager().getConfig(index).cameraPreference.forcedStreamDbId);
        while (iterator.hasNext())
        {
          stream = (StreamInfoBase)iterator.next();
          // pos is 1-based to match the spinner positions that follow the AUTO entry.
          pos++;
          // A stream without a resolution item is described as unknown.
          if (stream.resolutionItem != null)
            streamAdapterSpinner.add(createStreamDescription(pos, stream.resolutionItem.width, stream.resolutionItem.height, stream.resolutionItem.unknown, codec));
          else
            streamAdapterSpinner.add(createStreamDescription(pos, 0, 0, true, codec));
          // selected keeps the position of the last reference match and stays 0 when the forced
          // stream is not in this codec's list.
          if (stream == forcedStream)
            selected = pos;
        }
        return selected;
      }
    }
  }
}
