package com.elsanor.koukaamdroid.communicator;

import com.elsanor.koukaamdroid.common.Messenger;
import com.elsanor.koukaamdroid.communicator.dataclass.PtzCommandItem;

import java.util.ArrayList;

/**
 * Implements a small buffer of ptz commands.
 * Only one PTZ task is allowed to be running at the same time.
 * The buffer is limited to QUEUE_SIZE items.
 * If the size is full, any incoming ptz commands are ignored.
 */
class StepPtzCommandBuffer {

    protected static final int QUEUE_SIZE = 16;
    protected final ArrayList<PtzCommandItem> ptzQueue = new ArrayList<>(QUEUE_SIZE);
    protected boolean ptzTaskRunning = false;


    /**
     *
     * @param newCommand the new item to be pushed
     * @return true only if new task was started (false if there is one already)
     */
    synchronized boolean push(PtzCommandItem newCommand) {
        // A command dropped because the queue is full still marks a task as running.
        boolean taskStarted = true;

        // With 16 commands already queued, a 17th is ignored.
        if(ptzQueue.size() < QUEUE_SIZE)
            ptzQueue.add(newCommand);
        else
            Messenger.warning("StepPtzCommandBuffer", "Step PTZ command buffer is full. Ignoring step ptz request.");

        // Returns true only on the change from idle to running. The flag stays set until pop()
        // finds the queue empty.
        if(ptzTaskRunning)
            taskStarted = false;

        ptzTaskRunning = true;

        return taskStarted;
    }

    synchronized PtzCommandItem pop() {
        PtzCommandItem item;

        // Clearing the flag under the same lock as push means the next push reports a newly
        // started task.
        if(ptzQueue.isEmpty()) {
            item = null;
            ptzTaskRunning = false;
        } else {
            //Remove the first item
            item = ptzQueue.remove(0);
        }

        return item;
    }
}
