/*
 * Writes log lines under one tag and shows toasts through a registered activity; each log and
 * toast call does nothing while no activity is registered. Logs are filtered by a level that
 * defaults to ERROR, and all static state is guarded by one lock.
 */
package com.elsanor.koukaamdroid.common;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

//Class for handling messages and logs
public class Messenger
{
	public static enum MessageLevel
	{
		NONE("none"), ERROR("error"), WARNING("warning"), INFO("info");

		private final String text;

		private MessageLevel(String text)
		{
			this.text = text;
		}

		public static MessageLevel getMessageLevel(String level)
		{
			// Matches the exact lowercase texts; any other string gives NONE, and null throws
			// NullPointerException.
			return level.equals(NONE.getText()) ? NONE : level.equals(INFO.getText()) ? INFO : level.equals(WARNING.getText()) ? WARNING : level.equals(ERROR.getText()) ? ERROR : NONE;
		}

		public String getText()
		{
			return this.text;
		}
	}

	public static final String LOG_TAG = "koukaamdroid";

	private static Activity activity = null;
	private static MessageLevel level = MessageLevel.ERROR;
	private static Object lock = new Object();

	// Register activity for displaying messages;
	public static void register(Activity activity)
	{
		synchronized (lock)
		{
			Messenger.activity = activity;
		}
	}

	// Unregister activity. Works only if activity is currently registered.
	public static void unregister(Activity activity)
	{
		synchronized (lock)
		{
			if (activity == Messenger.activity)
			{
				Messenger.activity = null;
			}
		}
	}

	// Set filter level, only logs at least as severe as this level are written
	public static void setMessageLevel(MessageLevel level)
	{
		synchronized (lock)
		{
			Messenger.level = level;
		}
	}

	public static void error(String title, String message)
	{
		synchronized (lock)
		{
			if (activity != null)
			{
				String msg = "Error: " + title + "; " + message;
				if (isInLevel(MessageLevel.ERROR))
				{
					Log.e(LOG_TAG, msg);
				}
			}
		}
	}

	public static void warning(String title, String message)
	{
		synchronized (lock)
		{
			if (activity != null)
			{
				String msg = "Warning: " + title + "; " + message;
				if (isInLevel(MessageLevel.WARNING))
				{
					Log.w(LOG_TAG, msg);
				}
			}
		}
	}

	public static void info(String title, String message)
	{
		synchronized (lock)
		{
			if (activity != null)
			{
				String msg = "Info: " + title + "; " + message;
				if (isInLevel(MessageLevel.INFO))
				{
					Log.i(LOG_TAG, msg);
				}
			}
		}
	}

	public static void shortMessage(String message)
	{
		synchronized (lock)
		{
			if (activity != null)
			{
				display(message, Toast.LENGTH_SHORT);
			}
		}
	}

	public static void longMessage(String message)
	{
		synchronized (lock)
		{
			if (activity != null)
			{
				display(message, Toast.LENGTH_LONG);
			}
		}
	}

	private static void display(String message, int toastLength)
	{
		// Runs under the lock with activity non-null; the toast is shown later on the UI thread
		// with the activity captured now, even if it is unregistered meanwhile.
		activity.runOnUiThread(new MessageRunnable(activity, message, toastLength));
	}

	private static boolean isInLevel(MessageLevel l)
	{
		// Ordinals go NONE 0, ERROR 1, WARNING 2, INFO 3; at level WARNING, ERROR (1 <= 2) and
		// WARNING pass but INFO (3) is dropped, and at NONE nothing is logged.
		return (l.ordinal() <= level.ordinal());
	}

}
