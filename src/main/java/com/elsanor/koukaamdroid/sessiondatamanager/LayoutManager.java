/*
 * Tracks the chosen layout id and answers which cameras belong to it. DEFAULT_LAYOUT_ID stands for
 * the default layout, named by a localized string loaded in initialize and containing every
 * camera. Other ids are looked up in the session data manager's layout list. Changing the id
 * notifies the session data manager, and saveState and restoreState keep the id in a Bundle.
 */
package com.elsanor.koukaamdroid.sessiondatamanager;

import android.content.res.Resources;
import android.os.Bundle;

import com.elsanor.koukaamdroid.IPCorderHome;
import com.elsanor.koukaamdroid.R;
import com.elsanor.koukaamdroid.common.ISaveState;
import com.elsanor.koukaamdroid.communicator.xml.LayoutGet;
import com.elsanor.koukaamdroid.communicator.xml.ResponseParser;

public class LayoutManager implements ISaveState {
	public static final long DEFAULT_LAYOUT_ID = 0;
	private static final String ACTUAL_LAYOUT_ID = "actual_layout_id";
	private String localizedDefaultLayoutName;
	private long actLayoutId = DEFAULT_LAYOUT_ID;

	/**
	 * The name is loaded once; later calls keep the first value.
	 */
	public void initialize(Resources resources) {
		if(localizedDefaultLayoutName == null)
			localizedDefaultLayoutName = resources
					.getString(R.string.cameraList_default_layout_name);
	}

	public void setLayoutId(long id) {
		synchronized (this) {
			// Notification happens only on a real change, so setting the same id twice notifies
			// once.
			boolean changed = actLayoutId != id;
			actLayoutId = id;
			if(changed)
				IPCorderHome.getSessionDataManager().onLayoutSet();
		}
	}

	public long getLayoutId() {
		synchronized (this) {
			return actLayoutId;
		}
	}

	public String getLayoutName() {
		if(actLayoutId == DEFAULT_LAYOUT_ID)
			return localizedDefaultLayoutName;
		LayoutGet layouts = IPCorderHome.getSessionDataManager().getLayouts();
		for(ResponseParser.LayoutItem layout : layouts.getLayoutList()) {
			if(layout.id == actLayoutId)
				return layout.description;
		}
		// Null when the id is not in the current layout list.
		return null;
	}

	public boolean isCameraInLayout(String cameraName) {
		synchronized (this) {
			if(actLayoutId == DEFAULT_LAYOUT_ID)
				return true;
			LayoutGet layouts = IPCorderHome.getSessionDataManager()
					.getLayouts();
			for(ResponseParser.LayoutItem layout : layouts.getLayoutList()) {
				if(layout.id == actLayoutId) {
					for(ResponseParser.CellItem cell : layout.cells) {
						// A camera belongs to the layout when its name equals a cell's deviceId.
						if(cameraName.equals(cell.deviceId))
							return true;
					}
				}
			}
			return false;
		}
	}

	@Override
	public void saveState(Bundle bundle) {
		bundle.putLong(ACTUAL_LAYOUT_ID, actLayoutId);

	}

	@Override
	public void restoreState(Bundle savedInstanceState) {
		// Bundle.getLong yields 0 for a missing key, which equals DEFAULT_LAYOUT_ID; restoring
		// does not notify the session data manager.
		actLayoutId = savedInstanceState.getLong(ACTUAL_LAYOUT_ID);

	}
}
