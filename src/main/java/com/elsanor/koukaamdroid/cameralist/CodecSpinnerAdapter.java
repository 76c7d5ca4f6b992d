/*
 * Wraps an ArrayAdapter of codec names for a spinner and passes each call through unchanged,
 * except for dropdown rows, whose enabled and clickable flags are set per position.
 */
package com.elsanor.koukaamdroid.cameralist;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;

public class CodecSpinnerAdapter implements SpinnerAdapter
{
	ArrayAdapter<CharSequence> codecAdapter;

	public CodecSpinnerAdapter(ArrayAdapter<CharSequence> codecAdapter)
	{
		this.codecAdapter = codecAdapter;
	}

	@Override
	public int getCount()
	{
		return codecAdapter.getCount();
	}

	@Override
	public Object getItem(int position)
	{
		return codecAdapter.getItem(position);
	}

	@Override
	public long getItemId(int position)
	{
		return codecAdapter.getItemId(position);
	}

	@Override
	public int getItemViewType(int position)
	{
		return codecAdapter.getItemViewType(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		return codecAdapter.getView(position, convertView, parent);
	}

	@Override
	public int getViewTypeCount()
	{
		return codecAdapter.getViewTypeCount();
	}

	@Override
	public boolean hasStableIds()
	{
		return codecAdapter.hasStableIds();
	}

	@Override
	public boolean isEmpty()
	{
		return codecAdapter.isEmpty();
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer)
	{
		codecAdapter.registerDataSetObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer)
	{
		codecAdapter.unregisterDataSetObserver(observer);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent)
	{
		// Both flags are set for every position because dropdown views are recycled, and a view
		// reused from position 1 would otherwise stay disabled.
		View result = codecAdapter.getDropDownView(position, convertView, parent);
		result.setEnabled(position != 1); // second entry is shown disabled and cannot be selected
		// A clickable row handles its own taps, so they don't reach the dropdown list; the other
		// rows stay non-clickable so the list receives their taps.
		result.setClickable(position == 1);
		return result;
	}

}
