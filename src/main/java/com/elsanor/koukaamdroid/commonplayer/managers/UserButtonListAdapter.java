/*
 * Backs the user button grid with button names and passes each click to an
 * IUserButtonsClickListener as the clicked position. The name list changes under the adapter's
 * lock, while notifyDataSetChanged runs after the lock is released. getView tags each button with
 * its position so onClick can report it. Unlike the preset adapter, clicks are always forwarded.
 */
package com.elsanor.koukaamdroid.commonplayer.managers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.elsanor.koukaamdroid.R;

import java.util.ArrayList;

public class UserButtonListAdapter extends BaseAdapter implements View.OnClickListener
{
    private final ArrayList<String> userButtonNames = new ArrayList<String>();
    private LayoutInflater inflater;
    private IUserButtonsClickListener callbacks;

    public UserButtonListAdapter(Context context, IUserButtonsClickListener callback)
    {
        inflater = LayoutInflater.from(context);
        callbacks = callback;
    }

    public void addView (String viewName)
    {
        synchronized(this)
        {
            userButtonNames.add(viewName);
        }

        // Notification runs outside the lock, so the view rereads the count and names under their
        // own locking.
        notifyDataSetChanged();
    }

    public void clearList ()
    {
        synchronized(this)
        {
            userButtonNames.clear();
        }

        notifyDataSetChanged();
    }

    @Override
    public Object getItem(int i) {
        // Returns the position, not the button name.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public int getCount() {
        synchronized(this)
        {
            return userButtonNames.size();
        }
    }

    @Override
    public void onClick(View view)
    {
        callbacks.onUserButtonClick((Integer)view.getTag());
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup)
    {
        if(view == null)
            view = inflater.inflate(R.layout.user_button_list_item, null);

        Button v = (Button)view.findViewById(R.id.user_button_item_button);
        v.setOnClickListener(this);
        // onClick hands this position tag to the listener, so the third button reports 2.
        v.setTag(i);

        synchronized (this)
        {
            v.setText(userButtonNames.get(i));
        }

        return view;
    }
}
