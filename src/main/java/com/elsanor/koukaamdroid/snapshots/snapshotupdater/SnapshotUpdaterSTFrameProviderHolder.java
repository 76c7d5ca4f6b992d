package com.elsanor.koukaamdroid.snapshots.snapshotupdater;

import com.elsanor.koukaamdroid.snapshots.frameprovider.FrameProvider;

/**
 * Helper class to hold the frame providers for the SnapshotUpdaterST class
 */
public class SnapshotUpdaterSTFrameProviderHolder {
    public FrameProvider frameProvider;
    /**
     * Zero fails and a lastTime of 0 make a new provider due on its first turn; isInit false makes
     * it initialise first.
     */
    public Boolean isInit = false;
    public int fails = 0;
    public long lastTime = 0;
}
