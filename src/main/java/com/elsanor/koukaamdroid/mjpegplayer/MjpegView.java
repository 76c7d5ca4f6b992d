/*
 * Plays live MJPEG snapshots from one or more cameras on a SurfaceView, laid out as a grid of
 * tiles with selection, full screen, zoom, info and PTZ overlays. Callers set the camera selection
 * and overlay managers first, then call startPlayback. That call registers session listeners and
 * starts a render thread. The thread waits until a surface of positive size exists, builds every
 * component on its first pass, and then redraws about every 20 ms. Touch events, surface resizes,
 * device updates and overlay buttons all change the shared per-camera lists under surfaceLock.
 * stopPlayback finishes the thread and joins it.
 */
package com.elsanor.koukaamdroid.mjpegplayer;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.elsanor.koukaamdroid.IPCorderHome;
import com.elsanor.koukaamdroid.IPCorderList;
import com.elsanor.koukaamdroid.R;
import com.elsanor.koukaamdroid.cameraconfig.CameraConfigHolder;
import com.elsanor.koukaamdroid.common.IContextProvider;
import com.elsanor.koukaamdroid.common.ISaveState;
import com.elsanor.koukaamdroid.common.Messenger;
import com.elsanor.koukaamdroid.commonplayer.CameraSelection;
import com.elsanor.koukaamdroid.commonplayer.managers.ControlManager;
import com.elsanor.koukaamdroid.commonplayer.managers.IPresetsClickListener;
import com.elsanor.koukaamdroid.commonplayer.managers.IPtzMoveClickListener;
import com.elsanor.koukaamdroid.commonplayer.managers.IPtzZoomClickListener;
import com.elsanor.koukaamdroid.commonplayer.managers.IUserButtonsClickListener;
import com.elsanor.koukaamdroid.commonplayer.managers.PresetsManager;
import com.elsanor.koukaamdroid.commonplayer.managers.UserButtonsManager;
import com.elsanor.koukaamdroid.commonplayer.optionsmenu.ControlButton;
import com.elsanor.koukaamdroid.commonplayer.optionsmenu.ControlHolder;
import com.elsanor.koukaamdroid.commonplayer.optionsmenu.IControlButtonListener;
import com.elsanor.koukaamdroid.commonplayer.optionsmenu.IOptionsMenuRefreshListener;
import com.elsanor.koukaamdroid.commonplayer.optionsmenu.OptionsMenuManager;
import com.elsanor.koukaamdroid.commonplayer.streamselection.IRenderSizeTransformer;
import com.elsanor.koukaamdroid.commonplayer.touch.EventHolder;
import com.elsanor.koukaamdroid.commonplayer.touch.ITouchCallbacks;
import com.elsanor.koukaamdroid.commonplayer.touch.TouchProcessor;
import com.elsanor.koukaamdroid.communicator.xml.DeviceGet;
import com.elsanor.koukaamdroid.communicator.xml.PresetGet;
import com.elsanor.koukaamdroid.communicator.xml.Ptz;
import com.elsanor.koukaamdroid.communicator.xml.ResponseParser;
import com.elsanor.koukaamdroid.communicator.xml.RuleGet;
import com.elsanor.koukaamdroid.communicator.xml.UserButton;
import com.elsanor.koukaamdroid.connectionnotiffier.ConnectionListener;
import com.elsanor.koukaamdroid.mjpegplayer.render.FrameRenderer;
import com.elsanor.koukaamdroid.mjpegplayer.render.SDEAnimation;
import com.elsanor.koukaamdroid.mjpegplayer.render.SDEControl;
import com.elsanor.koukaamdroid.mjpegplayer.render.SDEControlKeepRatio;
import com.elsanor.koukaamdroid.mjpegplayer.render.SDEControlSmartZoom;
import com.elsanor.koukaamdroid.mjpegplayer.render.SDEInfo;
import com.elsanor.koukaamdroid.mjpegplayer.render.SDESelect;
import com.elsanor.koukaamdroid.mjpegplayer.render.SDEStatus;
import com.elsanor.koukaamdroid.mjpegplayer.render.SnapshotDrawer;
import com.elsanor.koukaamdroid.sessiondatamanager.callbacks.DeviceListener;
import com.elsanor.koukaamdroid.sessiondatamanager.callbacks.ISessionRefreshController;
import com.elsanor.koukaamdroid.sessiondatamanager.callbacks.PresetListener;
import com.elsanor.koukaamdroid.sessiondatamanager.callbacks.PtzCommandListener;
import com.elsanor.koukaamdroid.sessiondatamanager.callbacks.RuleListener;
import com.elsanor.koukaamdroid.sessiondatamanager.callbacks.UserButtonListener;
import com.elsanor.koukaamdroid.sessiondatamanager.dataholders.PreferencesDataHolder;
import com.elsanor.koukaamdroid.snapshots.frameprovider.FrameProviderAdapter;
import com.elsanor.koukaamdroid.snapshots.snapshotupdater.ISnapshotUpdaterListener;
import com.elsanor.koukaamdroid.snapshots.snapshotupdater.SnapshotUpdaterActiveListHolder;
import com.elsanor.koukaamdroid.snapshots.snapshotupdater.SnapshotUpdaterMT;

import java.util.ArrayList;

/**
 * Component that plays Mjpeg stream. It provides UI for the full screen and stream selection
 * and touch feedback. Screen rendering is carried out in a separate thread.
 */
public class MjpegView extends SurfaceView implements SurfaceHolder.Callback, IContextProvider, IOptionsMenuRefreshListener,
                                                        ISessionRefreshController, IUserButtonsClickListener, IPtzMoveClickListener,
                                                        IPtzZoomClickListener, IPresetsClickListener, RuleListener, UserButtonListener{

    /**
     * Guards the surface holder, the renderer and the per-camera overlay lists. The UI thread
     * (touch, resize, buttons) and the render loop both take it, so a redraw never sees lists that
     * are half rebuilt.
     */
    private final Object surfaceLock = new Object();
    /**
     * Null until surfaceCreated runs. The render loop reads it outside surfaceLock to decide
     * whether to wait, so it is volatile.
     */
    private volatile SurfaceHolder surfaceHolder;
    /**
     * Holds the cameras the caller asked for. The render thread builds its own filtered copy from
     * it on each init, and a device refresh reactivates exactly this selection.
     */
    private CameraSelection requestedCameraSelection;
    /**
     * Null while nothing plays. startPlayback creates it and stopPlayback clears it, both under
     * this view's monitor.
     */
    private MjpegViewThread thread;
    /**
     * Pixel scale factor from the display metrics. The grid layout, the overlay elements and the
     * touch processor all use it to scale sizes.
     */
    private float                displayDensity;
    /**
     * These four are set through setObjectReferences and must be set before startPlayback, because
     * thread init and stopPlayback call them without null checks.
     */
    private OptionsMenuManager   optionsMenuManager;
    private UserButtonsManager   userButtonsManager;
    private PresetsManager       presetsManager;
    private IPreferencesStarter  preferencesStarter;
    /**
     * Only passed on to each new TouchProcessor.
     */
    private PackageManager packageManager;

    /**
     * Read from getWidth/getHeight at construction, then overwritten by surfaceChanged. The render
     * loop idles while either value is zero or negative.
     */
    private int dispWidth;
    private int dispHeight;

    /**
     * Holds the overlay buttons. Their select flags decide whether the user-button and preset
     * panels may be shown.
     */
    ControlHolder controlHolder;

    /**
     * Both constructors share init(context), so the density, the control holder and the package
     * manager are ready whichever one the layout inflater uses.
     */
    public MjpegView(Context context) {
        super(context);
        init(context);
    }
    public MjpegView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Initilize camera selection.
     * @param selection camera selection.
     */
    public void setCameraSelection(CameraSelection selection) {
        // Only stores the selection. It takes effect the next time the render thread runs init,
        // which happens on its first pass or after a device update.
        requestedCameraSelection = selection;
    }

    /** Set UI overlay managers.
     */
    public void setObjectReferences(OptionsMenuManager optionsMenuManager
                                    , UserButtonsManager userButtonsManager
                                    , PresetsManager presetsManager
                                    , IPreferencesStarter preferencesStarter){
        // Stored as given. The render thread reads the menu height and visibility from
        // optionsMenuManager during init.
        this.optionsMenuManager = optionsMenuManager;
        this.userButtonsManager = userButtonsManager;
        this.presetsManager     = presetsManager;
        this.preferencesStarter = preferencesStarter;
    }

    /**
     * Does nothing when the selection is null or empty. Otherwise it clears the overlay buttons,
     * reuses or starts the render thread, registers listeners and asks the session manager to
     * activate the devices.
     */
    public void startPlayback() {
        synchronized (this) {
            Messenger.info("MjpegView", "startPlayback");
            if( requestedCameraSelection != null
                    && requestedCameraSelection.list != null
                    && requestedCameraSelection.list.size() != 0)
            {
                // Unselecting these four buttons makes a new session start with the full screen,
                // info, user-button and preset panels off.
                controlHolder.getControlFS().setSelect(false);
                controlHolder.getControlInfo().setSelect(false);
                controlHolder.getControlUserButtons().setSelect(false);
                controlHolder.getControlPresets().setSelect(false);
                // A second startPlayback while a thread exists does not start another one. It only
                // registers the listeners again and reactivates the devices.
                if (thread == null) {
                    thread = new MjpegViewThread();
                    thread.setPriority(Thread.NORM_PRIORITY);
                    thread.start();
                }

                // The render thread receives device, preset and PTZ results. The view itself
                // receives user-button and rule results, because those only touch view-level
                // managers.
                IPCorderHome.getSessionDataManager().registerDeviceListener(thread);
                IPCorderHome.getSessionDataManager().registerPresetListener(thread);
                IPCorderHome.getSessionDataManager().registerPtzCommandListener(thread);
                IPCorderHome.getSessionDataManager().registerUserButtonListener(this);
                IPCorderHome.getSessionDataManager().registerRuleListener(this);
                // Paired with the false call in stopPlayback. While true, the session manager can
                // call back into this view as its refresh controller.
                IPCorderHome.getSessionDataManager().setSessionRefreshState(this, true);

                // The devices answer asynchronously. Their data reaches the thread through
                // onUpdateDevice, which rebuilds the tiles with the fresh configuration.
                IPCorderHome.getSessionDataManager().activateDevices(requestedCameraSelection);
            }
        }
    }

    /**
     * Stop currently playing session.
     */
    public void stopPlayback() {
        // Synchronized on the view like startPlayback, so a start and a stop cannot interleave. It
        // first detaches every listener that startPlayback registered.
        synchronized (this) {
            Messenger.info("MjpegView", "stopPlayback");
            if (thread != null) {

                IPCorderHome.getSessionDataManager().setSessionRefreshState(this, false);

                IPCorderHome.getSessionDataManager().unregisterPresetListener(thread);
                IPCorderHome.getSessionDataManager().unregisterDeviceListener(thread);
                IPCorderHome.getSessionDataManager().unregisterPtzCommandListener(thread);
                IPCorderHome.getSessionDataManager().unregisterUserButtonListener(this);
                IPCorderHome.getSessionDataManager().unregisterRuleListener(this);
                // mRun is true from the thread's creation until finish, so a thread whose run has
                // not begun yet is finished and joined too.
                if (!thread.mRun) {
                    // mRun is false only after finish has already run, so the components are
                    // already torn down. The reference is simply dropped.
                    thread = null;
                } else {
                    // finish clears mRun and tears the components down under surfaceLock. join
                    // then waits for the run loop to leave its current pass and exit.
                    thread.finish();
                    boolean retry = true;
                    // join is repeated after an interruption, so this method returns only once the
                    // render thread has ended.
                    while (retry) {
                        try {
                            thread.join();
                            retry = false;
                        } catch (InterruptedException e) {
                            Messenger.warning("MjpegView:stopPlayback", "Interrupted during thread join: " + e.getMessage());
                        }
                    }
                    thread = null;
                    // The overlay panels belong to the stopped session, so they are hidden in the
                    // branch that ended a running thread.
                    optionsMenuManager.setVisibility(false);
                    userButtonsManager.setVisibility(false);
                    presetsManager.setVisibility(false);
                }
            }
        }
    }

    /**
     * Refresh the options menu controls for the current selection.
     */
    public void refreshOptionsMenu() {
        // Takes the view monitor and then surfaceLock. This is the same order stopPlayback uses
        // when it calls finish, so the two cannot block each other.
        synchronized (this) {
            Messenger.info("MjpegView", "refreshOptionsMenu");
            if(thread != null) {
                synchronized (surfaceLock) {
                    if(thread.uIManager != null
                            && thread.controlManager != null)
                    {
                        // Sends the current selection to the control manager again so it rebuilds
                        // the options menu buttons for that camera. Nothing happens before the
                        // thread's first init has created both managers.
                        thread.controlManager.setSelection(thread.uIManager.getSelected());
                    }
                }
            }
        }
    }

    /* ------------------------------------------------------------------------------------------------- */
    /*   SurfaceHolder callbacks                                                                         */
    /* ------------------------------------------------------------------------------------------------- */

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {

        // Always clears the surface to black. Only a real size change stores the new size and
        // rebuilds the layout.
        synchronized (surfaceLock) {
            Messenger.info("MjpegView", "surfaceChanged");
            Canvas cnv = surfaceHolder.lockCanvas();
            if (cnv != null) {
                cnv.drawColor(Color.BLACK);
                surfaceHolder.unlockCanvasAndPost(cnv);
            }
            // For example, rotating from 1080x1920 to 1920x1080 triggers a rebuild, while a
            // repeated callback with the same size only clears the screen.
            if (!((dispWidth == width) && (dispHeight == height))) {
                dispWidth = width;
                dispHeight = height;
                if (thread != null) {
                    // Runs on the calling UI thread, not on the render thread. It re-enters
                    // surfaceLock, which Java monitors allow, and it rebuilds only if the thread
                    // has already initialised. Otherwise the first init picks up the new size.
                    thread.updateSurfaceSize();
                    this.surfaceHolder = holder;
                }
            }
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
                // Only logs. surfaceHolder is kept, and the render loop skips a pass whenever
                // lockCanvas returns null.
                Messenger.info("MjpegView", "surfaceDestroyed");
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
                // Stores the holder under surfaceLock. The render loop starts drawing once the
                // holder is set, it is no longer creating, and both sizes are positive.
                Messenger.info("MjpegView", "surfaceCreated");
        synchronized (surfaceLock) {
            this.surfaceHolder = holder;
        }
    }

    /* ------------------------------------------------------------------------------------------------- */
    /*   MjpegView callbacks                                                                             */
    /* ------------------------------------------------------------------------------------------------- */

    /**
     * Propagate the options menu visibility to the player and to the selected overlay panels.
     * @param visible
     */
    public void setOptionsMenuState(boolean visible) {
        // Forwards the menu state to the render thread. It also shows or hides the user-button and
        // preset panels, but only those whose control button is currently selected.
        synchronized (this) {
            Messenger.info("MjpegView", "setOptionsMenuState; visible: " + visible);
            if( thread != null) {
                // Runs on the caller's thread. Before init it only records the flag.
                thread.setOptionsMenuState(visible);
                if(controlHolder.getControlUserButtons().getSelect()) {
                    userButtonsManager.setVisibility(visible);
                }
                if(controlHolder.getControlPresets().getSelect()) {
                    presetsManager.setVisibility(visible);
                }
            }
        }
    }

    /**
     * User pressed Back button
     *
     */
    public boolean onBackPressed() {
        // Returns false while nothing plays. Otherwise the UI manager decides, and only a grid
        // manager leaving full screen consumes the press.
        synchronized (this) {
            Messenger.info("MjpegView", "onBackPressed");
            return thread == null ? false : thread.onBackPressed();
        }
    }

    /* ------------------------------------------------------------------------------------------------- */
    /*   MjpegViewThread                                                                                 */
    /* ------------------------------------------------------------------------------------------------- */

    private class MjpegViewThread extends Thread implements  ISnapshotUpdaterListener,
                                                             IControlButtonListener,
                                                             DeviceListener, PresetListener, PtzCommandListener,
                                                             ConnectionListener {

        /**
         * The filtered selection built by initCameraSelection. Every per-camera list and every
         * tile position below indexes into it.
         */
        private CameraSelection cameraSelection;
        /**
         * True from construction, and only finish sets it false. It is volatile because finish
         * runs on the thread calling stopPlayback.
         */
        protected volatile boolean mRun = true;

        /**
         * Recreated on every init and nulled by teardown, which is why the snapshot callbacks
         * check it for null.
         */
        private FrameRenderer frameRenderer;
        /**
         * Created only on a hard init. It fetches frames for each camera and reports back through
         * updateSnapshot and updateStatus.
         */
        private SnapshotUpdaterMT snapshotUpdater;
        private ControlManager    controlManager;
        /**
         * Created lazily and reconfigured on every init. finish and onUpdateDevice drop it so that
         * the next init starts from a fresh instance.
         */
        private GridCalculator    gridCalculator;
        private InfoManager       infoManager;
        private TouchProcessor    touchProcessor;
        /**
         * One instance per init. A single camera gets UIManagerOneVideo and any other count gets
         * UIManager.
         */
        private UIManagerBase     uIManager;

        /**
         * Parallel lists with one entry per camera position, rebuilt on each init.
         * frameProviderAdapters is rebuilt only on a hard init, so the stream adapters survive a
         * resize.
         */
        ArrayList<SnapshotDrawer> drawers;
        ArrayList<SDEAnimation> animations;
        ArrayList<SDEControl> controls;
        ArrayList<SDEInfo> infos;
        ArrayList<SDESelect> selects;
        ArrayList<FrameProviderAdapter> frameProviderAdapters;
        ArrayList <SDEStatus> statuses;

        /**
         * Copied from the options menu manager at init and updated by setOptionsMenuState. It
         * decides whether a selected tile is enlarged with or without room for the menu.
         */
        boolean optionsMenuVisible;

        /**
         * Set only at the very end of init and cleared by finish. Callbacks that touch the
         * components check it first.
         */
        private boolean isInit = false;

        public MjpegViewThread(){
        }

        @Override
        public void updateVisibleRange() {
        }

        /**
         * Called by the snapshot updater when a new frame for this position arrives. It marks that
         * tile for redraw.
         */
        @Override
        public void updateSnapshot(int position) {
            if(frameRenderer != null)
                frameRenderer.update(position);
        }

        @Override
        public void updateStatus(int position, SDEStatus.EStatus status) {
            // NO_SUPPORTED_STREAM is applied only to a camera that does have some stream; every
            // other status is always applied. position indexes the filtered cameraSelection.
            // surfaceLock keeps a soft init from swapping the statuses list in the middle.
            synchronized (surfaceLock) {
                if( status != SDEStatus.EStatus.NO_SUPPORTED_STREAM
                        || IPCorderHome.getSessionDataManager().getConfig(cameraSelection.list.get(position)).cameraStreams.isAnyStreamPresent())
                {
                    statuses.get(position).setStatus(status);
                    if(frameRenderer != null) {
                        frameRenderer.update(position);
                    }
                }
            }
        }

        /**
         * Registers for connectivity changes, then loops until mRun is cleared. Each pass either
         * waits for a usable surface or locks a canvas, builds everything on the first usable
         * pass, renders, and posts the frame.
         */
        public void run() {
            Canvas canvas = null;
            IPCorderHome.getConnectionNotiffier(null).registerConnectionListener(this);
            while (mRun) {
                // Polls every 100 ms until the surface exists, is no longer being created, and has
                // a positive size. This keeps init from running with a zero-sized grid.
                if(surfaceHolder == null || surfaceHolder.isCreating() || dispWidth <=0 || dispHeight <=0) {
                    safeSleep(100);
                    continue;
                }
                synchronized (surfaceLock) {
                    try {
                        // The canvas is locked while surfaceLock is held, so touch and resize
                        // handlers wait until the frame is posted.
                        canvas = surfaceHolder.lockCanvas();
                        if (canvas == null) {
                            safeSleep(20);
                            // The continue still passes through finally, where the null canvas is
                            // skipped. The 20 ms sleep just before it keeps the loop from
                            // spinning.
                            continue;
                        }
                        if(!isInit) {
                            // The first init is a hard one: it creates the snapshot updater and
                            // the stream adapters. It runs here because only now are the display
                            // sizes known to be positive.
                            init(true, null);
                        }
                        frameRenderer.render(canvas);

                    } catch (Exception e) {
                        // A failure in init or render is logged and the loop goes on. If it
                        // happened before isInit was set, init is tried again on the next pass.
                        Messenger.error("MjpegView:MjpegViewThread", "Frame rendering failed: " + e.getMessage());
                    } finally {
                        // Posting in finally ensures the surface is never left locked after an
                        // exception.
                        if (canvas != null)
                            surfaceHolder.unlockCanvasAndPost(canvas);
                    }
                }
                // Sleeping outside surfaceLock lets the UI thread take the lock between frames.
                // This caps the loop at roughly 50 passes a second, less the render time.
                safeSleep(20);
            }
            // Dropped here as well, in case finish ran before this run registered it.
            IPCorderHome.getConnectionNotiffier(null).unregisterConnectionListener(this);
        }

        /**
         * Clears the settings mark and lets the UI manager move the selected tile between its
         * plain and with-menu positions. Before init only the flag changes, and init then reads
         * the visibility again from the manager.
         */
        public void setOptionsMenuState(boolean visible) {
            optionsMenuVisible = visible;
            if(isInit) {
                controlManager.setSettings(false);
                uIManager.onOptionsMenuChange();
            }
        }

        boolean onBackPressed(){
            return !isInit ? false : uIManager.onBackPressed();
        }

        /**
         * An interruption just ends the sleep early. The loops that call this recheck their own
         * conditions anyway.
         */
        private void safeSleep(long millis) {
            try {
                sleep(millis);
            } catch (InterruptedException e) {
            }
        }

        /**
         * Initilize overlay components and renderes
         */
        private void init(boolean hardInit, Bundle savedState) {
            // Callers in run, updateSurfaceSize and onUpdateDevice already hold surfaceLock. The
            // reentrant lock here also covers direct calls.
            synchronized(surfaceLock) {
                Messenger.info("MjpegViewThread", "init; hardInit: " + hardInit);

                int border = 2;
                float gridRatio = IPCorderList.getPreferencesDataHolder().gridRatio.getRatio(); //general preferences grid ratio

                if (gridCalculator == null) {
                    gridCalculator = new GridCalculator();
                }
                // The selection is refreshed before the grid is configured, because the number of
                // tiles comes from it.
                initCameraSelection();
                gridCalculator.setConfiguration(dispWidth, dispHeight, cameraSelection.list.size(),
                                                gridRatio, 65000.0, displayDensity,
                                                optionsMenuManager.getMenuHeight(), border);


                // A hard init replaces the updater and the adapters. A soft init keeps them, so
                // the stream connections go on and only the drawing elements are rebuilt. A soft
                // init therefore relies on the selection having as many cameras as at the last
                // hard init, because frameProviderAdapters.get(i) is indexed by it below.
                if (hardInit) {
                    snapshotUpdater = new SnapshotUpdaterMT(this);
                    frameProviderAdapters = new ArrayList<FrameProviderAdapter>();
                }

                drawers = new ArrayList<SnapshotDrawer>();
                animations = new ArrayList<SDEAnimation>();
                controls = new ArrayList<SDEControl>();
                infos = new ArrayList<SDEInfo>();
                selects = new ArrayList<SDESelect>();
                statuses = new ArrayList<SDEStatus>();
                optionsMenuVisible = optionsMenuManager.getVisibility();

                // With one camera the UI manager always treats position 0 as selected. With
                // several, nothing is selected until the user touches a tile.
                uIManager = cameraSelection.list.size() == 1
                             ? new UIManagerOneVideo(gridCalculator)
                             : new UIManager(gridCalculator);
                // The saved state is restored before the loop, so getSelected below already
                // reports the restored selection when the render sizes are chosen.
                if(savedState != null) {
                    uIManager.restoreState(savedState);
                }

                for (int i = 0; i < cameraSelection.list.size(); i++) {
                    CameraConfigHolder cfg = IPCorderHome.getSessionDataManager()
                                                            .getConfig(cameraSelection.list.get(i));
                    if (hardInit) {
                        // Each camera's streams are ordered together with its preference. The
                        // adapter gets its listener delegate from the updater so that its frames
                        // reach the right position.
                        MjpegSortedStreams streamProvider = new MjpegSortedStreams(cfg.cameraStreams
                                ,cfg.cameraPreference);
                        SnapshotUpdaterMT.FrameProviderAdapterListenerDelegate fpal = snapshotUpdater.getNextFrameProviderAdapterListener();
                        FrameProviderAdapter adapter = new FrameProviderAdapter(fpal, streamProvider);
                        snapshotUpdater.add(adapter, fpal, cfg.cameraFrame);
                        frameProviderAdapters.add(adapter);

                    }
                    // Every overlay element wraps the same drawer for position i. The animation
                    // knows the tile's grid, selected, selected-with-menu and full screen
                    // rectangles.
                    drawers.add(new SnapshotDrawer(snapshotUpdater, i, gridCalculator.getRect(i)));
                    animations.add(new SDEAnimation( drawers.get(i)
                                                   , snapshotUpdater
                                                   , gridCalculator.getRect(i)
                                                   , gridCalculator.getSelectedRect(i)
                                                   , gridCalculator.getSelectedRectWithMenu(i)
                                                   , gridCalculator.getFullScreenRect()
                                                   , 300));
                    SDEControl sdeControl;
                    // The zoom mode comes from the preferences. SMART_ZOOM selects the smart zoom
                    // control; any other mode keeps the aspect ratio, and CROP_EDGES makes it
                    // crop.
                    if(IPCorderList.getPreferencesDataHolder().zooming == PreferencesDataHolder.EZooming.SMART_ZOOM)
                    {
                        sdeControl = new SDEControlSmartZoom(drawers.get(i));
                    }else {
                        sdeControl = new SDEControlKeepRatio(drawers.get(i), IPCorderList.getPreferencesDataHolder().zooming== PreferencesDataHolder.EZooming.CROP_EDGES);
                    }
                    // Restoring the controls keeps each tile's zoom and pan across a resize or a
                    // device update.
                    if(savedState != null) {
                        sdeControl.restoreState(savedState);
                    }
                    controls.add(sdeControl);
                    infos.add(new SDEInfo(drawers.get(i), displayDensity, cfg.cameraInfo.deviceDescription, cfg.cameraInfo.parentNvrDescription));
                    selects.add(new SDESelect(drawers.get(i), displayDensity));
                    SDEStatus status = new SDEStatus(drawers.get(i), displayDensity);
                    if(savedState != null) {
                        status.restoreState(savedState);
                    }
                    statuses.add(status);

                    // All five extensions are attached to the drawer in one call.
                    drawers.get(i).setExtensionsAtomic( animations.get(i)
                                                       ,controls.get(i)
                                                       ,infos.get(i)
                                                       ,selects.get(i)
                                                       ,statuses.get(i));

                    // Each adapter is told the size it will be drawn at. For example, in a 2x2
                    // grid with position 1 selected, adapter 1 gets the selected rectangle's size
                    // and the others get their grid cell size.
                    Rect rect = i == uIManager.getSelected() ? gridCalculator.getSelectedRect(i) : gridCalculator.getRect(i);
                    frameProviderAdapters.get(i).setRenderRect(rect.width(), rect.height(), sdeControl);
                }
                // The old renderer is finished before a replacement is built.
                if(frameRenderer != null){
                    frameRenderer.finish();
                }
                frameRenderer = null;
                // Tries up to 11 times, while tries counts from 10 down to 0. Each try requests a
                // garbage collection, and an out-of-memory failure is followed by a 20 ms pause.
                // If every try fails, frameRenderer stays null.
                int tries = 10;
                while (tries>=0) {
                    try {
                        System.gc();
                        frameRenderer = new FrameRenderer(new Rect(0, 0, dispWidth, dispHeight)
                                , drawers
                                , gridCalculator);
                        break;
                    } catch (OutOfMemoryError oomE) {
                        Messenger.error("MjpegView", "Out of memory! Unable to create frame renderer. Will retry " + tries + " times.");
                        // The user is told only after the final failed attempt. Even that message
                        // is guarded, because it may also run out of memory.
                        if (tries == 0 && frameRenderer == null) {
                            try {
                                Messenger.longMessage("Out of memory! Unable to create core components.");
                            } catch (OutOfMemoryError internaloomE) {}
                        }
                    }
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {}
                    tries--;
                }

                // Only a hard init starts the updater, after all adapters have been added. It also
                // creates the control manager, the info manager and the button bindings.
                if (hardInit) {
                    snapshotUpdater.start();
                    // Full screen is added only when the selection holds other than one camera.
                    int typeMask = ControlManager.CONTROL_INFO | ControlManager.CONTROL_PTZ
                            | ControlManager.CONTROL_USERBUTTONS | ControlManager.CONTROL_SETTINGS;
                    if (cameraSelection.list.size() != 1) {
                        typeMask |= ControlManager.CONTROL_FS;
                    }

                    // Built from the filtered selection. For a single camera the mask leaves out
                    // the full screen button, because that camera is always enlarged.
                    controlManager = new ControlManager(cameraSelection, controlHolder, optionsMenuManager, typeMask);
                    infoManager = new InfoManager();
                    // The full screen, info, user-button, settings and preset buttons report to
                    // this thread's onControlButtonSwitched. The PTZ move and zoom buttons report
                    // to the view, which sends PTZ commands directly.
                    controlHolder.getControlFS().initialize(this);
                    controlHolder.getControlInfo().initialize(this);
                    controlHolder.getControlUserButtons().initialize(this);
                    controlHolder.getControlSettings().initialize(this);
                    controlHolder.getControlPtzMove().initialize(MjpegView.this);
                    controlHolder.getControlPtzZoom().initialize(MjpegView.this);
                    controlHolder.getControlPresets().initialize(this);

                }
                // Must follow renderer creation, because applying the state moves tiles to the
                // front through frameRenderer.
                uIManager.applyState();
                if (savedState != null) {
                    // Needs frameRenderer and controlManager, because it works through handleInfo.
                    // On a soft init it uses the infoManager kept from the last hard init.
                    infoManager.restoreState(savedState);
                }
                // A new touch processor is built each time, because it holds this init's UI
                // manager and display size.
                touchProcessor = new TouchProcessor(uIManager, displayDensity, dispWidth, dispHeight, packageManager);
                setOnTouchListener(touchProcessor);
                // Set last, so callbacks gated on isInit never see a partly built set of
                // components.
                isInit = true;
            }
        }

        /** Called on thread finish. Unregister lesteners and stop components.
         */
        private void finish() {
            Messenger.info("MjpegViewThread", "finish");
            // Cleared first, so the run loop exits after the pass it may be in.
            mRun = false;
            IPCorderHome.getConnectionNotiffier(null).unregisterConnectionListener(this);
            // Waits for any frame being drawn to finish before the components are torn down.
            synchronized (surfaceLock) {
                if (surfaceHolder != null) {
                    // Detaching the touch listener stops touch events from reaching the UI manager
                    // of this session.
                    setOnTouchListener(null);
                    if (frameRenderer != null) {
                        frameRenderer.finish();
                        frameRenderer = null;
                    }
                    if (snapshotUpdater != null) {
                        snapshotUpdater.stop();
                        snapshotUpdater = null;
                    }
                    if (gridCalculator != null) {
                        gridCalculator = null;
                    }
                    isInit = false;
                    IPCorderHome.getSessionDataManager().unregisterPresetListener(this);
                    IPCorderHome.getSessionDataManager().unregisterDeviceListener(this);

                }
            }
        }

        @Override
        public void onConnected() {
            synchronized (surfaceLock) {
                if (isInit) {
                    snapshotUpdater.resetFails();
                }
            }
        }

        /**
         * Called when the surface size changes. Rebuilds the interface components
         * for the new surface size while keeping their state.
         */
        private void updateSurfaceSize() {
            // Saves the UI selection, the info visibility and each tile status into a Bundle, then
            // runs a soft init that restores them. A selected or full-screen camera therefore
            // stays so after a rotation.
            synchronized(surfaceLock) {
                Messenger.info("MjpegViewThread", "updateSurfaceSize");
                if(isInit) {
                    Bundle savedState = new Bundle();
                    uIManager.saveState(savedState);
                    infoManager.saveState(savedState);
                    for (SDEStatus status : statuses) {
                        status.saveState(savedState);
                    }
                    init(false, savedState);
                }
            }
        }

        @Override
        public void onPreUpdateDevice() {
            Messenger.info("MjpegViewThread", "onPreUpdateDevice");
        }

        @Override
        public void onUpdateDevice(DeviceGet device) {
            // Rebuilds everything with the new device data. The renderer and the updater are
            // stopped and the grid is dropped, then a hard init recreates the streams and restores
            // the saved UI state.
            Messenger.info("MjpegViewThread", "onUpdateDevice");
            Bundle savedState = new Bundle();
            synchronized (surfaceLock) {
                if (isInit) {
                    if (frameRenderer != null) {
                        frameRenderer.finish();
                        frameRenderer = null;
                    }
                    if (snapshotUpdater != null) {
                        snapshotUpdater.stop();
                        snapshotUpdater = null;
                    }
                    if (gridCalculator != null) {
                        gridCalculator = null;
                    }
                    uIManager.saveState(savedState);
                    infoManager.saveState(savedState);
                    for (SDEStatus status : statuses) {
                        status.saveState(savedState);
                    }
                    init(true, savedState);
                    // After the rebuild the controls and presets for the selected camera are
                    // refreshed, but only while the menu is shown. With one camera, getSelected is
                    // always 0.
                    if (uIManager.getSelected() != -1 && optionsMenuVisible) {
                        handleNewCameraSelection(uIManager.getSelected());
                    }
                }
            }
        }

        @Override
        public void onDevicesRefreshRequired() {
            // Reactivates the unfiltered requested selection. Camera filtering happens again at
            // the next init.
            IPCorderHome.getSessionDataManager().activateDevices(requestedCameraSelection);
        }

        @Override
        public void onUpdatePreset(PresetGet preset) {
            // Error responses are ignored. A successful preset list only refreshes the options
            // menu when it belongs to the selected camera's device.
            if( !preset.isError()) {
                synchronized (surfaceLock) {
                    if (isInit) {
                        int position;
                        if ((position = uIManager.getSelected()) != -1) {
                            if (IPCorderHome.getSessionDataManager().getConfig(cameraSelection.list.get(position)).cameraInfo.deviceName.equals(preset.getDevideId())) {
                                controlManager.setSelection(position);
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void onPtzCommandResult(Ptz ptz) {
            // A null result counts as a failure. The toast then shows an empty reason instead of
            // an error message.
            if( ptz == null
                    || ptz.isError())
            {
                Messenger.warning("MjpegViewThread:onPtzCommandResult", "Ptz command failed.");
                Messenger.shortMessage(String.format(getResources().getString(R.string.live_trigger_ptz_failed), ptz != null ? ptz.getError().message : ""));
            }
        }

        /**
         * Keep only the requested cameras that have any stream; fall back to the requested
         * selection when none has or the devices are not ready.
         */
        private void initCameraSelection() {
            Messenger.info("MjpegViewThread", "initCameraSelection");
            // activateDevices is called again here, and its result decides whether filtering
            // applies. For example, requested [A,B,C] with B lacking any stream gives [A,C]. If
            // none has a stream, or the devices are not ready, the requested selection is used as
            // it is.
            if(IPCorderHome.getSessionDataManager().isDeviceReady()
                    && IPCorderHome.getSessionDataManager().activateDevices(requestedCameraSelection))
            {
                cameraSelection = new CameraSelection();
                for(int  i = 0; i < requestedCameraSelection.list.size(); i++) {
                    CameraConfigHolder config = IPCorderHome.getSessionDataManager().getConfig(requestedCameraSelection.list.get(i));
                    if(config.cameraStreams.isAnyStreamPresent()) {
                        cameraSelection.list.add(requestedCameraSelection.list.get(i));
                    }
                }
                if(cameraSelection.list.size() == 0) {
                    // The fallback uses the requested object itself, not a copy.
                    cameraSelection = requestedCameraSelection;
                }
            }else {
                cameraSelection = requestedCameraSelection;
            }
        }

        /**
         * Setup Control Overlay.
         * Enable Presets.
         * @param selection position from 0 to size of selected devices. -1 no selection.
         */
        private void handleNewCameraSelection(int selection) {
            // Updates the control buttons and points the presets panel at the new device, then
            // closes that panel. Presets are requested only when the device supports PTZ move,
            // move home or zoom. A selection of -1 clears the device.
            controlManager.setSelection(selection);
            String deviceId = selection == -1 ? null : IPCorderHome.getSessionDataManager().getConfig(cameraSelection.list.get(selection)).cameraInfo.deviceName;
            MjpegView.this.presetsManager.setDeviceId(deviceId);
            MjpegView.this.controlHolder.getControlPresets().setSelect(false);
            MjpegView.this.presetsManager.setVisibility(false);
            if( deviceId != null ) {
                ResponseParser.PtzItem ptzFunctions = IPCorderHome.getSessionDataManager().getConfig(cameraSelection.list.get(selection)).cameraControl.ptz;
                if( ptzFunctions != null // device have ptz
                        && (ptzFunctions.move
                        || ptzFunctions.moveHome
                        || ptzFunctions.zoom
                ))
                {
                    IPCorderHome.getSessionDataManager().getPresets(deviceId);
                }
            }
        }

        /** Apply a new render size.
         * @param fpa FrameProviderAdapter to apply new parameters.
         * @param width required width.
         * @param height required height.
         * @param renderSizeCalculator
         */
        private void handleStreamChange( FrameProviderAdapter fpa
                , int width
                , int height
                , IRenderSizeTransformer renderSizeCalculator)
        {
            // The size transformer, which is the tile's SDEControl, goes along with the size so
            // that the adapter can pick a stream fitting the zoomed area.
            fpa.setRenderRect(width, height, renderSizeCalculator);
        }

        /**
         * Toggles the info overlay on every tile at once and mirrors it on the info button. The
         * visibility survives a rebuild through the INFOMANAGER key.
         */
        private class InfoManager implements ISaveState{
            protected static final String INFOMANAGER = "infomanager";
            private boolean visible = false;

            public void handleInfo(){
                synchronized (surfaceLock) {
                    // Each call flips the state. Callers that want a fixed value must account for
                    // that.
                    visible = !visible;
                    for (int i = 0; i < infos.size(); i++) {
                        infos.get(i).setVisibility(visible);
                        frameRenderer.update(i);
                    }
                    controlManager.setInfo(visible);
                }
            }

            @Override
            public void saveState(Bundle state) {
                synchronized(surfaceLock) {
                    state.putBoolean(INFOMANAGER, visible);
                }
            }

            @Override
            public void restoreState(Bundle savedInstanceState) {
                synchronized(surfaceLock) {
                    // Stores the inverse and then toggles, so the tiles and the button are updated
                    // through the same path. A saved true becomes false here and is flipped back
                    // to true.
                    visible = !savedInstanceState.getBoolean(INFOMANAGER);
                    handleInfo();
                }
            }
        }

        /**
         * Shared contract for the single and grid UI managers. A selected position of -1 means no
         * tile is selected.
         */
        private abstract class UIManagerBase implements ITouchCallbacks, ISaveState {
            static final int NOSELECTION = -1;

            /** When options menu state changes
             */
            public abstract void onOptionsMenuChange();
            public abstract boolean onBackPressed();
            abstract void applyState();

            abstract int getSelected();
            abstract void handleFullScreen();
        }

        /**
         * Handles a single camera, which is always selected at position 0. The constructor points
         * the presets panel at that device and requests presets when the device supports PTZ.
         */
        private class UIManagerOneVideo extends UIManagerBase implements ITouchCallbacks, ISaveState {
            private boolean optionsMenuFirstUpdate = false;
            private final GridCalculator gridCalculator;

            private UIManagerOneVideo(GridCalculator gridCalculator) {
                this.gridCalculator = gridCalculator;
                String deviceId = IPCorderHome.getSessionDataManager().getConfig(cameraSelection.list.get(0)).cameraInfo.deviceName;
                MjpegView.this.presetsManager.setDeviceId(deviceId);
                ResponseParser.PtzItem ptzFunctions =  IPCorderHome.getSessionDataManager().getConfig(cameraSelection.list.get(0)).cameraControl.ptz;
                if( ptzFunctions != null // device have ptz
                        && (ptzFunctions.move
                        || ptzFunctions.moveHome
                        || ptzFunctions.zoom
                ))
                {
                    IPCorderHome.getSessionDataManager().getPresets(deviceId);
                }
            }
            @Override
            public boolean onTouchEvent(EventHolder.EventBase event) {
                // Every event goes to camera 0's control. When a compound gesture such as a pinch
                // ends, the stream size is requested again with the new zoom.
                controls.get(0).touchEvent(event);
                if( event.getType() == EventHolder.EventType.COMPOUNDDONE) {
                    Rect rect = gridCalculator.getRect(0);
                    handleStreamChange(frameProviderAdapters.get(0), rect.width(), rect.height(), controls.get(0));
                }
                // Pauses the calling thread 15 ms after each event.
                safeSleep(15);
                return true;
            }

            @Override
            public void onOptionsMenuChange() {
                // Only the first menu change pushes selection 0 to the control manager. Later
                // changes leave the menu as it is.
                if(!optionsMenuFirstUpdate) {
                    controlManager.setSelection(0);
                    optionsMenuFirstUpdate = true;
                }
            }

            @Override
            public boolean onBackPressed() {
                // There is no full screen mode here, so back is never consumed.
                return false;
            }

            @Override
            void applyState() {
                // Brings the only tile to the front and shows its status description.
                frameRenderer.moveToFront(0);
                statuses.get(0).setDescription(true);
            }

            @Override
            public void saveState(Bundle state) {
                // Only the zoom state of the controls is saved. init restores the controls
                // directly, so restoreState has nothing left to do.
                for (SDEControl sdeControl : controls) {
                    sdeControl.saveState(state);
                }
            }

            @Override
            public void restoreState(Bundle savedInstanceState) {
            }

            @Override
            int getSelected() {
                return 0;
            }
            @Override
            void handleFullScreen() {
            }
        }

        /**
         * Handles a grid of cameras. One tile can be selected and enlarged, and a selected tile
         * can go full screen, where only its snapshots are fetched.
         */
        private class UIManager extends UIManagerBase implements ITouchCallbacks, ISaveState {
            protected static final String FULLSCREEN = "fs";
            protected static final String UIMANAGER = "uimanager";
            protected static final String SELECTION = "selection";
            private int selected;
            /**
             * Set when an INTERACTION event selected a tile. It stops the following CLICK from
             * selecting again until a different event type arrives.
             */
            private boolean interactionSelection = false;
            /**
             * The position that was just deselected, or -1. Its control keeps receiving events so
             * that a gesture begun on the enlarged tile can continue.
             */
            private int lastDeselectClick = -1;
            private boolean fullScreen = false;
            private final SnapshotUpdaterActiveListHolder allSnapshotUpdates = new SnapshotUpdaterActiveListHolder();
            private final SnapshotUpdaterActiveListHolder oneSnapshotUpdates = new SnapshotUpdaterActiveListHolder();
            private final GridCalculator gridCalculator;

            /**
             * The active list for grid mode holds every position. For example, 3 cameras give
             * [0,1,2].
             */
            public UIManager(GridCalculator gridCalculator) {
                this.gridCalculator = gridCalculator;
                selected = NOSELECTION;
                for (int i = 0; i < cameraSelection.list.size(); i++) {
                    allSnapshotUpdates.list.add(i);
                }
            }

            @Override
            public boolean onTouchEvent(EventHolder.EventBase event) {
                synchronized(surfaceLock) {
                    // The tile that was just deselected gets the first chance at the event. If its
                    // control consumes it, the event still counts as belonging to that tile.
                    boolean lastProcessed = lastDeselectClick == -1
                            ? false
                            : controls.get(lastDeselectClick).touchEvent(event);


                    // An interaction with nothing selected selects the touched tile. If the
                    // deselected tile's control took the event, that tile is selected again
                    // instead.
                    if( selected == -1
                            && event.getType() == EventHolder.EventType.INTERACTION
                            ){
                        interactionSelection = true;
                        handleSelect(event, true, lastProcessed);
                    }
                    // Once the deselected tile's control declines an event, later events stop
                    // going to it.
                    if(!lastProcessed){
                        lastDeselectClick = -1;
                    }
                    boolean processed = false;
                    if (selected != -1) {
                        processed = controls.get(selected).touchEvent(event);
                        // After a compound gesture on the selected tile, the stream is resized to
                        // the tile's current rectangle: full screen if in full screen, else the
                        // selected rectangle.
                        if( processed
                                && event.getType() == EventHolder.EventType.COMPOUNDDONE) {
                            Rect rect = fullScreen
                                    ? gridCalculator.getFullScreenRect()
                                    : gridCalculator.getSelectedRect(selected);
                            handleStreamChange(frameProviderAdapters.get(selected), rect.width(), rect.height(), controls.get(selected));
                        }
                    }
                    // In grid mode every click reselects. A click the selected control consumed
                    // only deselects, because selectNew is then false. In full screen, only clicks
                    // the control did not consume change the selection.
                    if(event.getType() == EventHolder.EventType.CLICK
                            && !interactionSelection
                            && ((!fullScreen)
                            ||(fullScreen && !processed))
                    ){
                        handleSelect(event, !processed, lastProcessed);
                    }
                    // A double click toggles full screen on the selected tile, or on the tile just
                    // deselected.
                    if(event.getType() == EventHolder.EventType.DOUBLECLICK){
                        handleFullScreen();
                    }
                    if(event.getType() != EventHolder.EventType.INTERACTION){
                        interactionSelection = false;
                    }
                }
                safeSleep(15);
                return true;
            }

            @Override
            public void onOptionsMenuChange() {
                // Locks this UI manager, not surfaceLock. The animation follows the menu only when
                // a tile is selected and not in full screen.
                synchronized(this) {
                    if(selected != -1 && !fullScreen){
                        if(optionsMenuVisible){
                            animations.get(selected).sendToFrontWithMenu(null);
                        }else{
                            animations.get(selected).sendToFront(null);
                        }
                    }
                }
                controlManager.setSelection(selected);
            }

            @Override
            /** Leave full screen mode if a camera is shown in full screen.
             * @return true if state changed, otherwise false.
             */
            public boolean onBackPressed() {
                // Only leaving full screen consumes back. Pressing back in grid mode with a
                // selection returns false.
                boolean res = false;
                if( selected != -1
                        && fullScreen )
                {
                    handleFullScreen();
                    res = true;
                }
                return res;
            }

            int getSelected() {
                return selected;
            }

            /**
             * Deselect the current camera and optionally select the touched one.
             * @param event
             * @param selectNew should new selection be performed.
             */
            private void handleSelect(EventHolder.EventBase event, boolean selectNew, boolean processed) {
                // First deselects any selected tile: its stream is sized back to the grid cell, it
                // is animated back and remembered as lastDeselectClick. Then it optionally selects
                // a new tile. The control manager is always told the outcome, even -1.
                int clickPosition;
                int oldSelection = selected;

                if( selected != -1 ){
                    Rect rect = gridCalculator.getRect(selected);
                    handleStreamChange(frameProviderAdapters.get(selected), rect.width(), rect.height(), controls.get(selected));
                    animations.get(selected).sendToBack(frameRenderer);
                    lastDeselectClick = selected;
                    selects.get(selected).setVisibility(false);
                    statuses.get(selected).setDescription(false);
                    selected = -1;
                    fullScreen = false;
                }
                if(selectNew) {
                    // If the deselected tile consumed the event, it is the target. Otherwise the
                    // event's coordinates are hit-tested against the grid, so such events must be
                    // coordinate events.
                    clickPosition = processed
                            ? lastDeselectClick
                            : gridCalculator.getContainingRectIndex(((EventHolder.CoordinateEvent) event).x, ((EventHolder.CoordinateEvent) event).y);

                    // A click on the tile that was just selected leaves nothing selected. For
                    // example, with tile 2 selected, a click on tile 2 deselects it, while a click
                    // on tile 3 sends 2 back and selects 3.
                    if (clickPosition != -1
                            && clickPosition != oldSelection) {
                        selectCamera(clickPosition);
                        Rect rect = gridCalculator.getSelectedRect(selected);
                        handleStreamChange(frameProviderAdapters.get(selected), rect.width(), rect.height(), controls.get(selected));
                    }
                }
                MjpegViewThread.this.handleNewCameraSelection(selected);

            }

            /**
             * Draws the tile on top, enlarges it with or without room for the menu, and shows the
             * selection frame and description. lastDeselectClick is cleared because the tile is
             * now selected.
             */
            private void selectCamera(int clickPosition) {
                frameRenderer.moveToFront(clickPosition);
                if(optionsMenuVisible && animations.get(clickPosition) != null){
                    animations.get(clickPosition).sendToFrontWithMenu(null);
                }else{
                    animations.get(clickPosition).sendToFront(null);
                }
                selected = clickPosition;
                selects.get(selected).setVisibility(true);
                statuses.get(selected).setDescription(true);
                lastDeselectClick = -1;
            }

            void handleFullScreen(){
                // When a click has just deselected a tile, full screen acts on that tile. For
                // example, a click that deselected tile 1 followed by a DOUBLECLICK sets selected
                // back to 1 and enters full screen.
                if(lastDeselectClick != -1){
                    selected = lastDeselectClick;
                }
                if (selected != -1){
                    toggleFullScreen();
                }
            }

            private void toggleFullScreen() {
                // Leaving full screen returns the tile to its grid cell, resizes its stream and
                // clears the selection. The presets panel is closed, because no camera remains
                // selected.
                selects.get(selected).setVisibility(false);
                statuses.get(selected).setDescription(!fullScreen);
                if(fullScreen){
                    animations.get(selected).sendToBack(frameRenderer);
                    lastDeselectClick = selected;
                    Rect rect = gridCalculator.getRect(selected);
                    handleStreamChange(frameProviderAdapters.get(selected), rect.width(), rect.height(), controls.get(selected));
                    selected = -1;
                    if(controlHolder.getControlPresets().getSelect()) {
                        controlHolder.getControlPresets().setSelect(false);
                        presetsManager.setVisibility(false);
                    }
                }else{
                    // Entering full screen draws the tile on top, animates it to the full screen
                    // rectangle and requests a stream of that size.
                    frameRenderer.moveToFront(selected);
                    animations.get(selected).sendToFullScreen(null);
                    Rect rect = gridCalculator.getFullScreenRect();
                    handleStreamChange(frameProviderAdapters.get(selected), rect.width(), rect.height(), controls.get(selected));
                }
                // The mode is flipped only after the branches, so getActualSnapshotUpdates and the
                // control manager see the new mode.
                fullScreen = fullScreen ? false : true;
                snapshotUpdater.setActiveList(getActualSnapshotUpdates());
                controlManager.setSelection(selected);
                controlManager.setFullScreen(fullScreen);
            }

            /**
             * In full screen only the selected position is fetched, using the reused single-entry
             * list. In the grid every position is fetched.
             */
            private SnapshotUpdaterActiveListHolder getActualSnapshotUpdates() {
                SnapshotUpdaterActiveListHolder activeList;
                if(fullScreen) {
                    oneSnapshotUpdates.list.clear();
                    oneSnapshotUpdates.list.add(selected);
                    activeList = oneSnapshotUpdates;
                }else {
                    activeList = allSnapshotUpdates;
                }
                return activeList;
            }
            @Override
            public void saveState(Bundle state) {
                // The selection is saved as the camera id, not the position. For example, list
                // [5,7,9] with position 1 selected saves 7. After an update to [7,9] it restores
                // to position 0, and if 7 is gone, to NOSELECTION.
                for (SDEControl sdeControl : controls) {
                    sdeControl.saveState(state);
                }
                if(selected != NOSELECTION){
                    int deviceId = cameraSelection.list.get(selected);
                    state.putInt(UIMANAGER + SELECTION, deviceId);
                }
                state.putBoolean(UIMANAGER + FULLSCREEN, fullScreen);
            }


            @Override
            public void restoreState(Bundle savedInstanceState) {
                int deviceId = savedInstanceState.getInt(UIMANAGER + SELECTION, NOSELECTION);
                selected = cameraSelection.list.contains(deviceId) ? cameraSelection.list.indexOf(deviceId) : NOSELECTION;
                fullScreen = savedInstanceState.getBoolean(UIMANAGER + FULLSCREEN);
            }

            @Override
            void applyState() {
                if( selected != NOSELECTION) {
                    if (fullScreen) {
                        fullScreen = !fullScreen;
                        toggleFullScreen();
                        if (animations.get(selected) != null) {
                            animations.get(selected).setForcedState(SDEAnimation.State.FULLSCREEN);
                        }
                    } else {
                        selectCamera(selected);
                        if (animations.get(selected) != null) {
                            if (optionsMenuVisible) {
                                animations.get(selected).setForcedState(SDEAnimation.State.FRONTMENU);
                            } else {
                                animations.get(selected).setForcedState(SDEAnimation.State.FRONT);
                            }
                        }
                    }
                }
            }
        }
        @Override
        public void onControlButtonSwitched(ControlButton controlButton) {
            if(controlButton == controlHolder.getControlFS()){
                uIManager.handleFullScreen();
            }
            if(controlButton == controlHolder.getControlUserButtons()) {
                controlButton.setSelect(!controlButton.getSelect());
                userButtonsManager.setVisibility(controlButton.getSelect() && optionsMenuVisible);
                if(controlButton.getSelect() && controlHolder.getControlPresets().getSelect()){
                    controlHolder.getControlPresets().setSelect(false);
                    presetsManager.setVisibility(false);
                }
            }
            if(controlButton == controlHolder.getControlPresets()) {
                controlButton.setSelect(!controlButton.getSelect());
                presetsManager.setVisibility(controlButton.getSelect() && optionsMenuVisible);
                if(controlButton.getSelect() && controlHolder.getControlUserButtons().getSelect()){
                    controlHolder.getControlUserButtons().setSelect(false);
                    userButtonsManager.setVisibility(false);
                }
            }
            if(controlButton == controlHolder.getControlInfo()){
                infoManager.handleInfo();
            }
            if(controlButton == controlHolder.getControlSettings()){
                controlManager.setSettings(true);
                MjpegView.this.preferencesStarter.startPreferences();
            }
        }
    }

    /**
     * Width and height are read here, before layout, and surfaceChanged overwrites them. The
     * density, the button holder and the package manager are fixed for the view's lifetime.
     */
    private void init(Context context) {
        Messenger.info("MjpegView", "init");
        setFocusable(true);
        dispWidth = this.getWidth();
        dispHeight = this.getHeight();

        displayDensity = context.getResources().getDisplayMetrics().density;
        controlHolder = new ControlHolder(this.getContext());
        packageManager = context.getPackageManager();
    }

    /**
     * The position is passed unchanged to the session manager, which runs that user button's
     * command.
     */
    @Override
    public void onUserButtonClick(int position) {
        IPCorderHome.getSessionDataManager().runUserButtonCommand(position);
    }

    @Override
    public void onPresetClick(int position) {
        // Picking a preset closes the presets panel before the preset's PTZ command is sent.
        if(controlHolder.getControlPresets().getSelect()) {
            controlHolder.getControlPresets().setSelect(false);
            presetsManager.setVisibility(false);
        }
        IPCorderHome.getSessionDataManager().runPtzCommand(presetsManager.getOnPresetClickPtzCommand(position));
    }

    @Override
    public void onPtzMoveButtonClick(ControlButton controlButton) {
        // The pressed button is mapped to its PTZ command item and sent through the session
        // manager. The result comes back through onPtzCommandResult.
        IPCorderHome.getSessionDataManager().runPtzCommand(
                controlHolder.getControlPtzMove().getPtzCommandItem(controlButton));
    }

    @Override
    public void onPtzZoomButtonClick(ControlButton controlButton) {
        IPCorderHome.getSessionDataManager().runPtzCommand(
                controlHolder.getControlPtzZoom().getPtzCommandItem(controlButton));
    }

    @Override
    public void onUpdateRule(RuleGet ruleGet) {
        // A successful rule update rebuilds the user buttons and refreshes the options menu for
        // the selected camera. A null or error result shows a long message instead.
        if (ruleGet != null
                && !ruleGet.isError()) {
            userButtonsManager.populateUserButtons();
            refreshOptionsMenu();
        } else {
            Messenger.warning("MjpegView:onUpdateRule", "Update rule failed.");
            Messenger.longMessage(getResources().getString(R.string.ipcHome_user_buttons_failed_title));
        }
    }

    @Override
    public void onUserButtonResult(UserButton userButton) {
        // A null result counts as a failure, and its toast shows an empty reason.
        if( userButton == null
                || userButton.isError() )
        {
            Messenger.warning("MjpegView:onUpdateRule", "User button triggering failed.");
            Messenger.shortMessage(String.format(getResources().getString(R.string.live_trigger_user_button_failed), userButton != null ? userButton.getError().message : ""));
        }
    }

}
