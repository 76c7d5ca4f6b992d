/*
 * Maps list rows to camera indices, with present cameras first and absent ones after, each group
 * in data order, and animates a row to its new place after a check. All map access locks the
 * adapter object, and the map stays empty until notifyDataChanged or notifyCheck fills it.
 */
package com.elsanor.koukaamdroid.cameralist;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.elsanor.koukaamdroid.R;

import java.util.ArrayList;

public class CameraListHelper
{
	private CameraListAdapter adapter;
	private ArrayList<Integer> map;
	private CameraListAnimator animator;
	private Object lock;

	public CameraListHelper(ListView list, View animatedCameraListItem, CameraListAdapter adapter)
	{
		this.adapter = adapter;
		this.lock = adapter;
		map = new ArrayList<Integer>(adapter.getCount());
		animator = new CameraListAnimator(list, animatedCameraListItem, adapter);

		// Make animated item invisible and non-interactive
		animatedCameraListItem.setVisibility(View.GONE);
		animatedCameraListItem.setFocusable(false);
		animatedCameraListItem.setClickable(false);

		// Reset these properties on the checkbox for cloned animation
		CheckBox checkBox = (CheckBox) animatedCameraListItem.findViewById(R.id.camera_list_item_check);
		checkBox.setFocusable(false);
		checkBox.setClickable(false);
	}

	public void notifyDataChanged()
	{
		synchronized (lock)
		{
			computeDeviceMapping();
		}
	}

	public int getDataPosition(int position)
	{
		synchronized (lock)
		{
			return map.get(position);
		}
	}

	public int getViewPosition(int position)
	{
		synchronized (lock)
		{
			// Returns -1 for a data index not in the map.
			return map.indexOf(position);
		}
	}

	public void notifyCheck(int position)
	{
		synchronized (lock)
		{
			// Read before the rebuild, so this is the row's old position.
			int fromListPos = getViewPosition(position);
			computeDeviceMapping();
			adapter.updateCameraList();
			int toListPos = getViewPosition(position);
			animator.animate(fromListPos, toListPos, position);
		}
	}

	/**
	 * Example: four cameras with only 1 and 3 present give [1, 3, 0, 2], so view row 0 shows
	 * camera 1 and camera 0 sits at row 2.
	 */
	private void computeDeviceMapping()
	{
		map.clear();
		for (int i = 0; i < adapter.getCount(); i++)
		{
			if (adapter.isPresent(i))
				map.add(i);
		}
		for (int i = 0; i < adapter.getCount(); i++)
		{
			if (!adapter.isPresent(i))
				map.add(i);
		}
	}

}
