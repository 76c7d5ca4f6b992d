package com.elsanor.koukaamdroid.communicator;

import com.elsanor.koukaamdroid.communicator.dataclass.PtzCommandItem;

/**
 * Similar to its parent, but drops the queued commands of another device
 * when a command for a new device arrives.
 */
class PushPtzCommandBuffer extends StepPtzCommandBuffer {

    /**
     * Before pushing to the queue we check if the current device id is different
     * from the last one.
     *
     * @param command item to be pushed
     * @return true only if new task was started (false if there is one already)
     */
    @Override
    synchronized boolean push(PtzCommandItem command) {
        // This must run before super.push so that the new command is queued after the purge and
        // the size check sees the reduced queue.
        handleNewDeviceId(command);

        return super.push(command);
    }

    private void handleNewDeviceId(PtzCommandItem newCommand) {
        // Nothing is dropped while the newest queued command targets the same device.
        if(ptzQueue.isEmpty() || ptzQueue.get(ptzQueue.size() - 1).deviceId.equals(newCommand.deviceId))
            return;

        // Only the head is checked for a pending stop. Stops further back are discarded with the
        // rest.
        PtzCommandItem firstCommand = ptzQueue.remove(0);

        //The previous ptz commands for other devices are dropped
        ptzQueue.clear();

        //Copy the first command to the new list only if it was a stop command.
        // This way we make sure ptz stops are done
        if(firstCommand.isPushPtzStop)
            ptzQueue.add(firstCommand);
    }
}
