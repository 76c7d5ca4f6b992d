/*
 * Runs a periodic session refresh while at least one controller is registered. The first
 * registration starts a fixed-rate task whose first run waits only for the time left since the
 * last recorded refresh, and removing the last controller cancels that task. setRefreshedNow
 * records when a refresh or login was answered, and both that first delay and isRefreshTime are
 * measured from it. Its methods are not synchronized themselves; in SessionDataManager every call
 * to them is made from inside synchronized methods.
 */
package com.elsanor.koukaamdroid.sessiondatamanager;

import com.elsanor.koukaamdroid.common.Messenger;
import com.elsanor.koukaamdroid.common.MyTime;
import com.elsanor.koukaamdroid.sessiondatamanager.callbacks.ISessionRefreshController;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

class SessionRefreshScheduler {

    private final int refreshIntervalSec;
    private ScheduledExecutorService executorService;
    private ScheduledFuture<?> refreshTask;
    /**
     * In the MyTime clock's milliseconds; 0 means nothing has been recorded yet, so the first
     * delay works out to 0.
     */
    private long lastSessionRefreshTime;
    private Runnable onRefreshTime;
    /**
     * Duplicates are rejected, so the list size counts distinct controllers.
     */
    private ArrayList<ISessionRefreshController> controllers;

    SessionRefreshScheduler(Runnable onRefreshTime,
                            int refreshIntervalSec){
        this.onRefreshTime = onRefreshTime;
        this.refreshIntervalSec = refreshIntervalSec;
        executorService = Executors.newScheduledThreadPool(1);
        refreshTask = null;
        lastSessionRefreshTime = 0;
        controllers = new ArrayList<>();
    }

    /*
    Keep track of currently existing session refresh controllers,
    add if needed,
    remove if needed,
    start or stop executor service,
    accordingly.
    */
    void setSessionRefreshState(ISessionRefreshController refreshController, boolean enabled){
        // The timer starts only when the list is empty, and this happens before the duplicate
        // check.
        if (enabled) {
            // Add this controller if it doesn't already exist in our list.
            if (controllers.size() == 0) {
                // Start session refresh timer.
                refreshTask = executorService.scheduleAtFixedRate(onRefreshTime, getNextRefreshSec(),
                        refreshIntervalSec, TimeUnit.SECONDS);
            }
            if (controllers.contains(refreshController)) {
                Messenger.warning("SessionRefreshScheduler:setSessionRefreshState",
                        "Failed to register a refresh controller. The controller is already registered.");
            } else {
                controllers.add(refreshController);
            }
        } else {
            // Remove this controller if it exists in our list.
            if (!controllers.contains(refreshController)) {
                Messenger.warning("SessionRefreshScheduler:setSessionRefreshState",
                        "Failed to remove a refresh controller. The controller is not registered.");
            }
            // Removing an absent controller changes nothing.
            controllers.remove(refreshController);

            if (controllers.size() == 0 && refreshTask != null) {
                // Stop session refresh timer.
                refreshTask.cancel(true);
                refreshTask = null;
            }
        }
        Messenger.info("SessionRefreshScheduler:setSessionRefreshState",
                "Registered refresh controllers: "+controllers.size());
    }

    void setRefreshedNow() {
        lastSessionRefreshTime = MyTime.getTime();
    }

    /**
     * True once a full interval has passed since the last recorded refresh, or when none has been
     * recorded.
     */
    boolean isRefreshTime() {
        return getNextRefreshSec() == 0;
    }

    void finish() {
        if (refreshTask != null) {
            refreshTask.cancel(true);
        }
        // Interrupts a refresh that is running; the executor cannot be used again afterwards.
        executorService.shutdownNow();
    }

    /**
     * Example with a 180 s interval: a last refresh 50.9 s ago truncates to 50 and gives 130; one
     * 200 s ago gives 0.
     */
    private int getNextRefreshSec() {
        long timeDiff = (MyTime.getTime() - lastSessionRefreshTime) / 1000;

        return (timeDiff < refreshIntervalSec) ? (int) (refreshIntervalSec - timeDiff) : 0;
    }
}
