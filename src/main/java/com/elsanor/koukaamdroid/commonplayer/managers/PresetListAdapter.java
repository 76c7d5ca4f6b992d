/*
 * Backs a list view with preset names and forwards taps to an IPresetsClickListener as list
 * positions. Names are added and cleared under the adapter's lock, and each change notifies the
 * view. getView binds the name at a position and tags the row's text view with that position so
 * onClick can report it. Callbacks can be switched off, and clearing the list switches them back
 * on.
 */
package com.elsanor.koukaamdroid.commonplayer.managers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elsanor.koukaamdroid.R;

import java.util.ArrayList;

public class PresetListAdapter extends BaseAdapter implements View.OnClickListener{
    private final ArrayList<String> presetNames = new ArrayList<String>();
    private LayoutInflater inflater;
    private IPresetsClickListener callbacks;
    private boolean enabledCallbacks;


    public PresetListAdapter(Context context, IPresetsClickListener callback) {
        inflater = LayoutInflater.from(context);
        callbacks = callback;
        enabledCallbacks = true;
    }

    public synchronized void addView(String viewName) {
        presetNames.add(viewName);
        notifyDataSetChanged();
    }

    public synchronized void clearList() {
        presetNames.clear();
        enabledCallbacks = true;
        notifyDataSetChanged();
    }

    @Override
    public Object getItem(int i) {
        // Returns the position itself, not the name.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public synchronized int getCount() {
        return presetNames.size();
    }

    @Override
    public void onClick(View v) {
        // While callbacks are disabled, taps are ignored rather than reported.
        if(enabledCallbacks)
            callbacks.onPresetClick((Integer)v.getTag());
    }

    public synchronized void enableCallbacks(boolean enabled)
    {
        enabledCallbacks = enabled;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // Rows are recycled, so only a null view is inflated anew.
        if(view == null)
            view = inflater.inflate(R.layout.preset_list_item, null);

        TextView v = (TextView)view.findViewById(R.id.preset_item);
        v.setOnClickListener(this);
        // The tag carries the current row position, so a recycled view reports the preset it now
        // shows.
        v.setTag(i);

        synchronized (this) {
            v.setText(presetNames.get(i));
            return view;
        }
    }
}
