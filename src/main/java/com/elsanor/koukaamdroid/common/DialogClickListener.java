/*
 * Dismisses whichever dialog was last passed to manageDialog when the view is clicked; until then,
 * clicks do nothing.
 */
package com.elsanor.koukaamdroid.common;

import android.app.Dialog;
import android.view.View;

//Click listener of a dialog button: dismisses the managed dialog
public class DialogClickListener implements View.OnClickListener
{
	private Dialog dialog;

	public void manageDialog(Dialog dialog)
	{
		this.dialog = dialog;
	}

	public void onClick(View v)
	{
		if(dialog != null)
			dialog.dismiss();
	}
}
