/*
 * Prompts for a password in a new dialog on each getPassword call and reports to the listener with
 * the caller's id: OK passes the typed text, and a cancel passes only the id.
 */
package com.elsanor.koukaamdroid.common;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.elsanor.koukaamdroid.R;

public class PasswordDialog
{
	private IPasswordDialogListener callback;
	private Dialog dialog;

	public PasswordDialog(IPasswordDialogListener callback)
	{
		this.callback = callback;
	}

	public void getPassword(Context context, int theme, String title, final long id)
	{
		dialog = new Dialog(context, theme);
		dialog.setContentView(R.layout.password_dialog);

		TextView titleText = (TextView) dialog.findViewById(R.id.title);
		titleText.setText(title);

		dialog.setCancelable(true);

		//Resize the dialog when the soft keyboard is shown
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		// A cancel, such as the back key, reports here; the dismiss() below does not count as a
		// cancel, so OK never also calls onPasswordCanceled.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{

			@Override
			public void onCancel(DialogInterface dialog)
			{
				callback.onPasswordCanceled(id);
			}
		});

		Button okButton = (Button) dialog.findViewById(R.id.password_dialog_ok_button);
		okButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				EditText corderPassword = (EditText) dialog.findViewById(R.id.password_dialog_password);
				// An empty field is passed as an empty string.
				String password = corderPassword.getText().toString();

				dialog.dismiss();
				callback.onPasswordProvided(id, password);
			}
		});

		dialog.show();

	}
}
