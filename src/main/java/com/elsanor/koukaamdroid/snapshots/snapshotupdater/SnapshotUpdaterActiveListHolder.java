package com.elsanor.koukaamdroid.snapshots.snapshotupdater;

import java.util.ArrayList;

//Class holding a list of active cameras. It is used to notify snapshotUpdater which
//cameras should be updated.
public class SnapshotUpdaterActiveListHolder
{
    //Array list
    public ArrayList<Integer> list;

    //Class constructor
    public SnapshotUpdaterActiveListHolder()
    {
        // Entries are camera indexes. Each running thread is set active exactly when its index is
        // present.
        list = new ArrayList<Integer>();
    }
}
