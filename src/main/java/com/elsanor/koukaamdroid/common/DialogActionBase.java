/*
 * Base for dialog actions: subclasses supply onClick, and onDismiss is a no-op they may override.
 */
package com.elsanor.koukaamdroid.common;

import android.content.DialogInterface;

public abstract class DialogActionBase implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener
{
	@Override
	public void onDismiss(DialogInterface dialog)
	{
		//Nothing or overwrite
	}
}
