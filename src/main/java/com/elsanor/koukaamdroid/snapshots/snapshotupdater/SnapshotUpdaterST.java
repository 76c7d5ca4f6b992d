/*
 * Refreshes gallery snapshots on one low-priority background thread that cycles through the camera
 * ids in the active list and runs each camera's frame provider when it is due. Providers sit in a
 * holder list indexed by the same id as the base class camera frames, so add appends and update
 * replaces by id. The thread writes actId before it runs a provider, and onSuccess, onFail and
 * onWorkerThreadRequest all act on that actId. A scaled bitmap goes to the base class and the
 * listener is told its id. Providers that keep failing are retried after a growing delay.
 */
package com.elsanor.koukaamdroid.snapshots.snapshotupdater;

import android.graphics.Bitmap;

import com.elsanor.koukaamdroid.cameraconfig.CameraFrame;
import com.elsanor.koukaamdroid.common.Coordinate;
import com.elsanor.koukaamdroid.common.Messenger;
import com.elsanor.koukaamdroid.common.MyTime;
import com.elsanor.koukaamdroid.mjpegplayer.render.SDEStatus;
import com.elsanor.koukaamdroid.snapshots.frameprovider.FrameProvider;
import com.elsanor.koukaamdroid.snapshots.frameprovider.FrameProviderAdapter;
import com.elsanor.koukaamdroid.snapshots.frameprovider.IFrameProviderAdapterListener;

import java.util.ArrayList;

/**
 * Class for updating snapshots in single threaded mode
 */
public class SnapshotUpdaterST extends SnapshotUpdater implements IFrameProviderAdapterListener {

    /**
     * Guarded by mThreadSynchro; it is null while stopped, so start creates a thread only when
     * none is running.
     */
    private SnapshotUpdaterSTThread mThread;                        // snapshot update thread
    private Coordinate<Integer> snapshotSize;                       // dimension of the snapshot

    private ArrayList<SnapshotUpdaterSTFrameProviderHolder> mFrameProviderHolder;   // collection of the frame providers

    /**
     * Replaced as a whole by setActiveList under activeListLock, and the thread reads it under the
     * same lock.
     */
    private SnapshotUpdaterActiveListHolder activeList;             // gallery cameras' id
    /**
     * Cleared by the thread at the end of each pass; while it is true, the end-of-pass wait drops
     * to 20 ms so a new list is picked up quickly.
     */
    private volatile boolean activeListChanged;                 // is the active list new, or not

    private final Object mThreadSynchro = new Object();             // sync object for thread
    private final Object activeListLock = new Object();             // sync object for the active list, which is replaced

    /**
     * Id of the camera the thread is handling now, written by the thread and read by the provider
     * callbacks.
     */
    private int actId;

    public SnapshotUpdaterST(ISnapshotUpdaterListener callback, Coordinate<Integer> snapshotSize) {
        super(callback);
        this.snapshotSize = snapshotSize;
        initialize();
    }

    /**
     * init the object
     */
    private void initialize() {
        // An empty list makes the thread idle until setActiveList supplies ids.
        activeList = new SnapshotUpdaterActiveListHolder();

        // Create holder
        if (mFrameProviderHolder == null) {
            createFrameProviderHolder();
        } else {
            // Locking the old list first lets any add, update or refresh-time call that holds it
            // finish before the field is replaced.
            synchronized (mFrameProviderHolder) {
                createFrameProviderHolder();
            }
        }
    }

    /**
     * Create holder for recreate objects
     */
    private void createFrameProviderHolder() {
        mFrameProviderHolder = new ArrayList<SnapshotUpdaterSTFrameProviderHolder>();
    }

    @Override
    public void start() {
        synchronized (mThreadSynchro) {
            if (mThread == null) {
                mThread = new SnapshotUpdaterSTThread();
                // Minimum priority and daemon status keep snapshot work from competing with the UI
                // or keeping the process alive.
                mThread.setPriority(Thread.MIN_PRIORITY);
                mThread.setDaemon(true);
                mThread.start();
            }
        }
    }

    @Override
    public void stop() {
        synchronized (mThreadSynchro) {
            if (mThread != null) {
                // finish only asks the thread to end and does not wait for it, so it may still be
                // finishing providers after mThread is null.
                mThread.finish();
                mThread = null;
            }
        }
    }

    /**
     * add a new frame provider to the storage
     */
    public void add(FrameProvider frameProvider, CameraFrame pCameraFrame) {
        // The new holder's index is the id later used for mCameraFrame lookups and for actId.
        super.add(pCameraFrame);
        synchronized (mFrameProviderHolder) {
            SnapshotUpdaterSTFrameProviderHolder holder = new SnapshotUpdaterSTFrameProviderHolder();
            holder.frameProvider = frameProvider;
            mFrameProviderHolder.add(holder);
        }

    }

    public void update(int id, FrameProvider frameProvider, CameraFrame pCameraFrame) {
        super.update(id, pCameraFrame);
        synchronized (mFrameProviderHolder) {
            SnapshotUpdaterSTFrameProviderHolder holder = new SnapshotUpdaterSTFrameProviderHolder();
            holder.frameProvider = frameProvider;
            // A fresh holder resets fails, lastTime and isInit, so the new provider is initialised
            // and run at its next visit; id must already exist or set throws.
            mFrameProviderHolder.set(id, holder);
        }
    }


    /**
     * init all storages
     */
    public void clear() {
        // The lock is held across stop, reset and start so no other start or stop can interleave;
        // both re-enter the same lock.
        boolean running = false;
        synchronized (mThreadSynchro) {
            if (mThread != null) {
                running = true;
            }
            stop();
            super.clear(false);
            initialize();
            if (running) {
                start();
            }
        }

    }

    /**
     * set the active list from the caller
     */
    @Override
    public void setActiveList(SnapshotUpdaterActiveListHolder pActiveList) {
        synchronized (activeListLock) {
            this.activeList = pActiveList;
            activeListChanged = true;
        }
    }

    @Override
    public void onSuccess(Bitmap bmp) {
        Bitmap scaledBmp;
        try {
            // If scaling runs out of memory the snapshot is dropped and lastTime stays unchanged,
            // so the camera is due again on a later pass.
            scaledBmp = Bitmap.createScaledBitmap(bmp, snapshotSize.x, snapshotSize.y, true);
        } catch (OutOfMemoryError e) {
            Messenger.warning("SnapshotUpdaterSTThread:onSuccess", "Out of memory, unable to scale the bitmap. " + e.getMessage());
            return;
        }
        super.updateBitmap(actId, scaledBmp);
        // A success resets fails so the normal refreshDelay applies again.
        mFrameProviderHolder.get(actId).fails = 0;
        mFrameProviderHolder.get(actId).lastTime = MyTime.getTime();
        mCallback.updateSnapshot(actId);
    }

    @Override
    public void onFail() {
        mFrameProviderHolder.get(actId).fails++;
        mFrameProviderHolder.get(actId).lastTime = MyTime.getTime();
        // Capping fails at 18 caps the back-off in run() at 18 * 5000 = 90000 ms.
        if (mFrameProviderHolder.get(actId).fails > 18)
            mFrameProviderHolder.get(actId).fails = 18;
    }

    @Override
    public void reportProblem(SDEStatus.EStatus status) {
    }

    @Override
    public void onWorkerThreadRequest() {
        // Only FrameProviderAdapter offers doWork; other providers ignore the request.
        if (mFrameProviderHolder.get(actId).frameProvider instanceof FrameProviderAdapter) {
            ((FrameProviderAdapter) mFrameProviderHolder.get(actId).frameProvider).doWork();
        }
    }

    /**
     * get the last refresh time of the frame provider, 0 if there is none
     */
    public long getLastRefreshTime(int id) {
        synchronized (mFrameProviderHolder) {
            long lastRefreshTime;
            // An id beyond the list reads as 0, as if never refreshed.
            if (mFrameProviderHolder.size() <= id) {
                lastRefreshTime = 0L;
            } else {
                lastRefreshTime = mFrameProviderHolder.get(id).lastTime;
            }
            return lastRefreshTime;
        }
    }

    /**
     * set the last refresh time of the frame provider
     */
    public void setLastRefreshTime(int id, long lastRefreshTime) {
        synchronized (mFrameProviderHolder) {
            if (mFrameProviderHolder.size() > id) {
                mFrameProviderHolder.get(id).lastTime = lastRefreshTime;
            }
        }
    }

    /**
     * Thread class for snapshot update
     */
    private class SnapshotUpdaterSTThread extends Thread {
        /**
         * Milliseconds: the longest pause between passes, and the wait while the active list is
         * empty.
         */
        private static final int MAX_REDRAW_WAIT = 500;

        // Thread run condition
        private Boolean mRun = false;

        // The holder list this thread was started with; clear() puts a new one in place before
        // this thread has ended.
        private final ArrayList<SnapshotUpdaterSTFrameProviderHolder> mHolders = mFrameProviderHolder;

        /**
         * The "main" of this thread
         */
        @Override
        public void run() {
            mRun = true;
            // Wraps to 0 once it passes the list end, which marks the end of a full pass.
            int idActId = 0;                                                      // position in the active list
            long nextTimeToRedraw = MyTime.getTime() + MAX_REDRAW_WAIT;

            // Thread cycle
            while (mRun) {
                long actTime;
                Boolean doRedraw;

                // sync block
                synchronized (activeListLock) {
                    mCallback.updateVisibleRange();

                    // Check the valid data in list of image id
                    if (!isValidDataWithWait()) {
                        // Skips the increment, so the same position is tried again after the 500
                        // ms wait.
                        continue;
                    }

                    // Cycle execute
                    doRedraw = idActId >= activeList.list.size();
                    if (doRedraw) {
                        idActId = 0;
                    }
                    actId = activeList.list.get(idActId).intValue();
                }

                // Init frame provider if necessary
                initFrameProviderIfNecessary(actId);

                SnapshotUpdaterSTFrameProviderHolder  actFrpHolder = mFrameProviderHolder.get(actId);
                if (actFrpHolder != null) {
                    actTime = MyTime.getTime();
                    // Fewer than 3 fails: refresh once refreshDelay has passed; 3 or more: wait
                    // fails * 5000 ms, e.g. 4 fails waits 20000 ms since the last attempt.
                    if (((actFrpHolder.fails < 3) && (actTime - actFrpHolder.lastTime > mCameraFrame.get(actId).refreshDelay)) || ((actFrpHolder.fails >= 3) && (actTime - actFrpHolder.lastTime > actFrpHolder.fails * 5000))) {
                        try {
                            // Run the provider
                            actFrpHolder.frameProvider.run();
                            // Each provider is finished after its run and marked uninitialised, so
                            // it is set up again on its next visit.
                            actFrpHolder.frameProvider.finish();
                            actFrpHolder.isInit = false;
                            // Pulls the end-of-pass deadline forward to the soonest refresh that
                            // will be due.
                            if ((mCameraFrame.get(actId).refreshDelay + actTime < nextTimeToRedraw)) {
                                nextTimeToRedraw = (actTime + mCameraFrame.get(actId).refreshDelay);
                            }
                        } catch (Exception e) {
                            Messenger.error("SnapshotUpdaterSTThread:run", "Frame provider failed to run. " + e.getMessage());
                            // An exception counts as a failure, feeding the back-off.
                            onFail();
                        }
                    }
                }

                // Do sleep if necessary
                int sleepTime = 20;
                if (doRedraw) {
                    actTime = MyTime.getTime();

                    // Example: actTime 1000 and nextTimeToRedraw 1300 give a 300 ms sleep and a
                    // new deadline of 1000 + 500 + 300 = 1800.
                    if (actTime < nextTimeToRedraw && !activeListChanged) {
                        sleepTime = (int) (nextTimeToRedraw - actTime);
                    }

                    nextTimeToRedraw = actTime + MAX_REDRAW_WAIT + sleepTime;
                    activeListChanged = false;
                }

                // sleep if necessary
                try {
                    // finish interrupts this sleep; the exception is ignored because mRun is
                    // checked at the top of the loop.
                    Thread.sleep(sleepTime);
                } catch (InterruptedException ex) {
                } finally {
                    yield();
                }
                idActId++;
            }

            // Finish
            synchronized (mHolders) {
                // After the loop, every provider in the list the thread started with is finished.
                for (int i = 0; i < mHolders.size(); i++) {
                    if (mHolders.get(i) != null && mHolders.get(i).frameProvider != null) {
                        mHolders.get(i).frameProvider.finish();
                        mHolders.get(i).isInit = false;
                    }
                }
            }
        }

        /**
         * finish the thread
         */
        public void finish() {
            mRun = false;
            // Interrupting wakes the thread from its sleep so it sees mRun false without waiting
            // out the delay.
            interrupt();
        }

        /**
         * check is active list is valid
         * @return whether the list is valid or not
         */
        private Boolean isValidDataWithWait() {
            // An empty list costs a 500 ms sleep before reporting false.
            Boolean ret = activeList.list.size() != 0;
            if (!ret) {
                try {
                    Thread.sleep(MAX_REDRAW_WAIT);
                    Thread.yield();
                } catch (InterruptedException ex) {
                }
            }
            return ret;
        }

        /**
         * init the framprovider class if necessary
         * @param actId the actual frame provider id
         */
        private void initFrameProviderIfNecessary(int actId) {
            // Initialises lazily on the first visit or after a run reset isInit.
            if ((mFrameProviderHolder.size() > 0) && (mFrameProviderHolder.get(actId) != null) && (!(mFrameProviderHolder.get(actId).isInit))) {
                synchronized (mFrameProviderHolder) {
                    mFrameProviderHolder.get(actId).frameProvider.init();
                    mFrameProviderHolder.get(actId).isInit = true;
                }
            }
        }
    }

}
