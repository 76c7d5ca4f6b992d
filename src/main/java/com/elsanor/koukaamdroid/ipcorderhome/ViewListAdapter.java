/*
 * Backs a list widget with a growing list of view names, each row showing a name and a button.
 * Rows are inflated once and then recycled. Each button carries its row position as a tag, and the
 * adapter, set as the click listener, forwards that position to the callbacks object. The name
 * list is only touched inside the adapter's monitor, while notifyDataSetChanged runs after the
 * lock is released so the widget re-queries getCount and getView.
 */
package com.elsanor.koukaamdroid.ipcorderhome;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.elsanor.koukaamdroid.R;

import java.util.ArrayList;

/**
 * Custom adapter to display a view names and view list buttons
 */
public class ViewListAdapter extends BaseAdapter
                             implements View.OnClickListener
{
  private IIPCorderHomeCallbacks callbacks;
  private LayoutInflater inflater;
  /**
   * Names in row order; the index in this list is the row position.
   */
  private final ArrayList<String> viewNames = new ArrayList<String>();

  /**
   * Constructor.
   * @param context context used for inflating list item layouts
   * @param callbacks callbacks object reference
   */
  public ViewListAdapter( Context context, IIPCorderHomeCallbacks callbacks)
  {
    inflater = LayoutInflater.from( context);
    this.callbacks = callbacks;
  }
  /**
   * Adds view name
   * @param viewName view name
   */
  public void addView( String viewName)

  {
    synchronized( this) {viewNames.add( viewName);}
    notifyDataSetChanged();
  }

  /**
   * Removes all view names
   */
  public void clearList()
  {
    synchronized( this) {viewNames.clear();}
    notifyDataSetChanged();
  }

  /**
   * Returns item with a given position in list
   */
  @Override public Object getItem( int position) {return position;}

  /**
   * Returns item ID with a given position in list
   */
  @Override public long getItemId( int position) {return position;}

  /** Returns list size*/
  @Override public int getCount()
  {
    synchronized( this) {return viewNames.size();}
  }

  /** Called when view list button is clicked */
  @Override
  public void onClick( View v)
  {
    callbacks.onViewListButtonClick( (Integer)v.getTag());
  }

  @Override
  public View getView( int position, View convertView, ViewGroup parent)
  {
    if( convertView == null)
    {
      convertView = inflater.inflate( R.layout.ipchome_view_list_item, null);
    }
    TextView viewName =
        (TextView)convertView.findViewById( R.id.view_list_item_name);
    Button viewListButton =
        (Button)convertView.findViewById( R.id.view_list_item_list);
    // The tag is set on every call because a recycled row may have shown another position before;
    // onClick casts it back to Integer.
    viewListButton.setTag( position);
    viewListButton.setOnClickListener( this);
    synchronized( this){ viewName.setText( viewNames.get( position));}
    return convertView;
  }
}
