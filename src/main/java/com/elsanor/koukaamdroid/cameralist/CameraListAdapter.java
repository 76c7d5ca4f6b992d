/*
 * Backs a camera list view with six parallel lists indexed by data position, one entry per device:
 * name, status, presence, whether presence may be toggled, stream state and device type. View
 * positions are translated to data positions through CameraListHelper, so the row order on screen
 * can differ from the storage order. Callers add or update entries and then call
 * notifyDataUpdated, which updates the helper before the list redraws. Clicking a camera's check
 * box flips its presence, tells the helper, and reports the data position to the callbacks.
 * Clicking either status icon reports a status-icon click. Access to the lists is synchronized on
 * the adapter.
 */
package com.elsanor.koukaamdroid.cameralist;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elsanor.koukaamdroid.R;
import com.elsanor.koukaamdroid.communicator.xml.ResponseParser;
import com.elsanor.koukaamdroid.snapshots.snapshotupdater.SnapshotUpdater;

import java.util.ArrayList;

public class CameraListAdapter extends BaseAdapter implements View.OnClickListener
{
	/**
	 * Static public members
	 */
	public enum EStreamState
	{
		NONE(0),
        RTSP_ONLY(1),
		M_JPEG(2);

        /**
         * Numeric rank rising from NONE (0) through RTSP_ONLY (1) to M_JPEG (2).
         */
        public int level;

		EStreamState(int level) { this.level = level; }
	}

    private ICameraListCallbacks callbacks;

	/**
	 * Data holders
	 */
	private final ArrayList<String> mCameraNames = new ArrayList<String>();
	/**
	 * All six lists share indexes and are changed together by addCamera, updateCamera and
	 * clearList, so one data position refers to the same device in each of them.
	 */
	private final ArrayList<ResponseParser.StatusType> mCameraStatuses = new ArrayList<ResponseParser.StatusType>();
	private final ArrayList<Boolean> mCameraPresence = new ArrayList<Boolean>();
	private final ArrayList<Boolean> mCameraCanChangePresence = new ArrayList<Boolean>();
    private final ArrayList<EStreamState> mCameraStreamState = new ArrayList<EStreamState>();
	private final ArrayList<ResponseParser.EDeviceType> mDeviceType = new ArrayList<ResponseParser.EDeviceType>();

	/**
	 * External resources
	 */
	private SnapshotUpdater mSnapshotUpdater;
	private LayoutInflater mInflater;

    private CameraListHelper helper;

	private ListView listView;

	/**
	 * Colors
	 */
	private final int COLOR_CAMERA_NAME_PRESENT;
	private final int COLOR_CAMERA_NAME_REMOVED;
	private final int COLOR_BACKGROUND;

	public CameraListAdapter(Context context, SnapshotUpdater snapshotUpdater, ListView listView, View animatedCameraListItem, ICameraListCallbacks callbacks)
	{
		mInflater = LayoutInflater.from(context);
		mSnapshotUpdater = snapshotUpdater;

        this.callbacks = callbacks;

		this.listView = listView;

        // The helper gets this adapter and the list and provides the view-to-data position mapping
        // used by setViewData, onClick and the public position getters.
        helper = new CameraListHelper(listView, animatedCameraListItem, this);

		Resources resources = context.getResources();

		// Resolved once here: present cameras and IPCORDER rows use the bold color, while unticked
		// cameras and every NETIO row use the inactive one.
		COLOR_CAMERA_NAME_PRESENT = resources.getColor(R.color.text_color_bold);
		COLOR_CAMERA_NAME_REMOVED = resources.getColor(R.color.text_color_bold_inactive);
		COLOR_BACKGROUND = resources.getColor(R.color.transparent);
	}

	/**
	 * Appends one device at the end of every list; nothing is redrawn until notifyDataUpdated is
	 * called.
	 */
	public void addCamera(String cameraName, ResponseParser.StatusType cameraStatus, boolean isPresent, boolean canChangePresence, EStreamState streamState, ResponseParser.EDeviceType deviceType)
	{
		synchronized (this)
		{
            mCameraNames.add(cameraName);
            mCameraStatuses.add(cameraStatus);
            mCameraPresence.add(isPresent);
            mCameraCanChangePresence.add(canChangePresence);
            mCameraStreamState.add(streamState);
            mDeviceType.add(deviceType);
		}
	}

	/**
	 * Replaces the device at cameraPosition in every list; the position must already exist, or
	 * ArrayList.set throws IndexOutOfBoundsException.
	 */
	public void updateCamera(int cameraPosition, String cameraName, ResponseParser.StatusType cameraStatus, boolean isPresent, boolean canChangePresence, EStreamState streamState, ResponseParser.EDeviceType deviceType)
	{
		synchronized (this)
		{
            mCameraNames.set(cameraPosition, cameraName);
            mCameraStatuses.set(cameraPosition, cameraStatus);
            mCameraPresence.set(cameraPosition, isPresent);
            mCameraCanChangePresence.set(cameraPosition, canChangePresence);
            mCameraStreamState.set(cameraPosition, streamState);
            mDeviceType.set(cameraPosition, deviceType);
		}
	}

	public void notifyDataUpdated()
	{
		synchronized (this)
		{
            // The helper is updated first so that the redraw started by notifyDataSetChanged reads
            // its new state.
            helper.notifyDataChanged();

			notifyDataSetChanged();
		}
	}

	public void clearList()
	{
		synchronized (this)
		{
			mCameraNames.clear();
			mCameraStatuses.clear();
			mCameraPresence.clear();
			mCameraCanChangePresence.clear();
			mCameraStreamState.clear();
			mDeviceType.clear();
		}

		// Unlike addCamera and updateCamera, clearing triggers a redraw at once.
		notifyDataSetChanged();
	}

	public ArrayList<String> getCameraNames()
	{
		// Returns the adapter's own list rather than a copy, so any change the caller makes alters
		// the rows.
		return mCameraNames;
	}

	public boolean isPresent(int cameraPosition)
	{
		synchronized (this)
		{
			return mCameraPresence.get(cameraPosition);
		}
	}

    private void setPresent(int cameraPosition, boolean isPresent)
    {
        synchronized (this)
        {
            // Only an actual change is stored and passed to notifyCheck, so setting the same value
            // twice notifies the helper once.
            if (mCameraPresence.get(cameraPosition) != isPresent)
            {
                mCameraPresence.set(cameraPosition, isPresent);

                helper.notifyCheck(cameraPosition);
            }
        }
    }

    @Override
    public int getCount()
    {
		synchronized (this)
		{
			return mCameraNames.size();
		}
    }

    @Override
    public Object getItem(int position)
    {
        // Items are identified only by their view position; callers map it to data through
        // getDataPosition.
        return position;
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

	public int getDataPosition(int viewPosition)
	{
		return helper.getDataPosition(viewPosition);
	}

    public int getViewPosition(int dataPosition)
    {
        return helper.getViewPosition(dataPosition);
    }

	@Override
    public void onClick(View v)
    {
        // The tag holds the view position stored by setViewData, and it is mapped to a data
        // position before toggling.
        int viewPosition = (Integer) v.getTag();

		int dataPosition = helper.getDataPosition(viewPosition);

		synchronized (this)
		{
			// Reading and flipping presence under one lock keeps the two steps together; the
			// callback runs afterwards, outside the lock.
			setPresent(dataPosition, !isPresent(dataPosition));
		}

		callbacks.onCameraListCheck(dataPosition);
    }

	public void updateCameraList()
	{
		synchronized (this)
		{
			/*
			 * getChildAt(
			 * int index)
			 * 
			 * Returns the view at the specified position in the group.
			 * Parameters
			 * index	int: the position at which to get the view from
			 * 			Range: 0 to getChildCount()-1
			 * Returns
			 * View	The view at the specified position or null if the position does not exist within the group
			 */
			for(int i = 0; i < listView.getChildCount(); ++i)
			{
				// The first visible position plus the child index gives each on-screen child's
				// adapter position, and every row is rebound with its check box listener set
				// again.
				setViewData(listView.getFirstVisiblePosition() + i, listView.getChildAt(i), true);
			}
		}
	}

	void setViewData(int viewPosition, View view, boolean setListener)
	{
		synchronized (this)
		{
			// Reference to text view containing the camera name
			TextView textView = (TextView) view.findViewById(R.id.camera_list_item_text);

			ImageView imageView = (ImageView) view.findViewById(R.id.camera_list_item_image);
			LinearLayout statusLayout = (LinearLayout) view.findViewById(R.id.camera_list_item_status);
			CheckBox checkBox = (CheckBox) view.findViewById(R.id.camera_list_item_check);
			FrameLayout cameraListImageLayout = (FrameLayout) view.findViewById(R.id.camera_list_image_layout);
            ImageView status = (ImageView) view.findViewById(R.id.camera_list_status);
            ImageView streamState = (ImageView) view.findViewById(R.id.camera_list_stream_state);

			// Every list below is read at the data position, not at viewPosition, because the two
			// can differ.
			int dataPosition = helper.getDataPosition(viewPosition);

			textView.setText(mCameraNames.get(dataPosition));
			
			// A device type not listed in this switch leaves the background, image and text color
			// as the reused view last had them.
			switch(mDeviceType.get(dataPosition))
			{
				case IPCORDER:
				{
					// Nvr
					view.setBackgroundResource(R.drawable.camera_list_nvr_background);

					// Set image and its visibility
					imageView.setImageBitmap(null);
					cameraListImageLayout.setVisibility(View.GONE);

					// Text color is bold and placed to the left
					textView.setTextColor(COLOR_CAMERA_NAME_PRESENT);
				}
				break;

                case NETIO:
				case CAMERA:
				{
					// Camera and NETIO rows share a transparent background; only a present CAMERA
					// shows a snapshot, fetched by data position from the snapshot updater.
					view.setBackgroundColor(COLOR_BACKGROUND);

					/*
					 * For camera you should set its snapshot if it is present
					 * and corresponding text color to
					 * COLOR_CAMERA_NAME_PRESENT or COLOR_CAMERA_NAME_REMOVED accordingly
					 */
					if(isPresent(dataPosition) && (mDeviceType.get(dataPosition) == ResponseParser.EDeviceType.CAMERA))
					{
						// Snapshot is taken from the snapshot updater
						imageView.setImageBitmap(mSnapshotUpdater.getBitmap(dataPosition));
						cameraListImageLayout.setVisibility(View.VISIBLE);
						
						textView.setTextColor(COLOR_CAMERA_NAME_PRESENT);
					}
					else
					{
						// Set image and its visibility
						imageView.setImageBitmap(null);
						cameraListImageLayout.setVisibility(View.GONE);

						textView.setTextColor(COLOR_CAMERA_NAME_REMOVED);
					}
				}
				break;
			}

            // NVR/camera status

            ResponseParser.StatusType cameraStatus = mCameraStatuses.get(dataPosition);

            // Hide device status if everything is OK and camera is MJPEG
            EStreamState camState = mCameraStreamState.get(dataPosition);
			// Example: status ok with M_JPEG hides the whole status area, while status ok with
			// RTSP_ONLY or NONE still shows it so that the stream-state icon is visible.
			if((cameraStatus == ResponseParser.StatusType.ok) && (camState == EStreamState.M_JPEG))
			{
				statusLayout.setVisibility(View.GONE);
			}
			else
			{
                StatusIconMapping.setStatusIcon(status, cameraStatus);

                // set camera stream state mark (M_JPEG, RTSP, no supported stream)
                StreamIconMapping.setStreamIcon(streamState, camState);

                statusLayout.setVisibility(View.VISIBLE);
			}

			/*
			 * Add listener to handle checking/unchecking
			 */
			if (mDeviceType.get(dataPosition) == ResponseParser.EDeviceType.CAMERA)
			{
                checkBox.setVisibility(View.VISIBLE);

				// The view position is stored as the tag on every bind, because reused views move
				// between positions and onClick relies on this tag.
				checkBox.setTag(viewPosition);

				// The animator passes false when it fills its overlay item, so that item's check
				// box is not given this adapter as a click listener.
				if (setListener)
				{
					checkBox.setOnClickListener(this);
				}

                // setChecked does not fire OnClickListener, so rebinding a row never toggles
                // presence.
                checkBox.setChecked(isPresent(dataPosition));

				// A camera whose presence may not change keeps the check box's layout space but
				// hides it, because INVISIBLE is used rather than GONE.
				if(!mCameraCanChangePresence.get(dataPosition))
				{
					checkBox.setVisibility(View.INVISIBLE);
				}
			}
			else
			{
                checkBox.setVisibility(View.INVISIBLE);
			}
		}
	}

	@Override
	public View getView(int position, View view, ViewGroup parent)
	{
        // Status icon listeners are attached only to newly inflated rows; reused rows already have
        // them, and setViewData rebinds everything else.
        if (view == null)
        {
            view = mInflater.inflate(R.layout.camera_list_item, null);

            ImageView statusView = (ImageView) view.findViewById(R.id.camera_list_status);
            ImageView streamStateView = (ImageView) view.findViewById(R.id.camera_list_stream_state);

            statusView.setOnClickListener(statusClickListener);
            streamStateView.setOnClickListener(statusClickListener);
        }

        setViewData(position, view, true);

        return view;
	}

    /**
     * One shared listener serves both status icons of every row and does not look at which view
     * was clicked.
     */
    private StatusIconClickListener statusClickListener = new StatusIconClickListener();

    class StatusIconClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            callbacks.onStatusIconClick();
        }
    }
}
