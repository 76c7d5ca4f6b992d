/*
 * Holds a context, text and duration, and builds and shows the toast only when run, which
 * Messenger does through runOnUiThread.
 */
package com.elsanor.koukaamdroid.common;

import android.content.Context;
import android.widget.Toast;

//Runnable for displaying toast messages
class MessageRunnable implements Runnable
{
	Context context;
	String message;
	int toastLength;

	MessageRunnable(Context context, String message, int toastLength)
	{
		this.context = context;
		this.message = message;
		this.toastLength = toastLength;
	}

	public void run()
	{
		Toast toast = Toast.makeText(context, message, toastLength);
		toast.show();
	}
}
