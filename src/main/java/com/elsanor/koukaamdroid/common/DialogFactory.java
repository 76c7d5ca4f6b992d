/*
 * Builds error and yes/no dialogs from their layouts in the FullHeightDialog style and attaches
 * DialogClickListener objects to their buttons. The get methods only build and return the dialog;
 * the show methods also hand the dialog to each listener through manageDialog and then show it.
 */
package com.elsanor.koukaamdroid.common;

import android.app.Dialog;
import android.content.Context;
import android.widget.Button;
import android.widget.TextView;

import com.elsanor.koukaamdroid.R;

public class DialogFactory
{
	public static void showErrorMessageDialog(Context context, String title, String message, boolean cancelable)
	{
		DialogClickListener clickHandler = new DialogClickListener();
		Dialog dialog = getErrorMessageDialog(context, title, message, cancelable, clickHandler);
		// manageDialog runs before show, so the listener has been given the dialog before any
		// click can arrive.
		clickHandler.manageDialog(dialog);
		dialog.show();
	}

	public static Dialog getErrorMessageDialog(Context context, String title, String message,
			boolean cancelable, DialogClickListener clicknHandlerOk)
	{
		Dialog dialog = new Dialog(context, R.style.FullHeightDialog);
		dialog.setContentView(R.layout.dialog_error);

		TextView titleView = (TextView) dialog.findViewById(R.id.title);
		titleView.setText(title);

		TextView messageView = (TextView) dialog.findViewById(R.id.message);
		messageView.setText(message);

		// When cancelable, a back-key cancel closes the dialog without calling the OK listener.
		dialog.setCancelable(cancelable);

		Button buttonOk = (Button) dialog.findViewById(R.id.button_ok);
		buttonOk.setOnClickListener(clicknHandlerOk);

		return dialog;
	}

	public static void showYesNoQuestionDialog(Context context, String message, DialogClickListener clickHandlerYes, DialogClickListener clickHandlerNo)
	{
		Dialog dialog = getYesNoQuestionDialog(context, message, clickHandlerYes, clickHandlerNo);
		clickHandlerYes.manageDialog(dialog);
		clickHandlerNo.manageDialog(dialog);

		dialog.show();
	}

	public static Dialog getYesNoQuestionDialog(Context context, String message, DialogClickListener clickHandlerYes, DialogClickListener clickHandlerNo)
	{
		Dialog dialog = new Dialog(context, R.style.FullHeightDialog);
		dialog.setContentView(R.layout.dialog_yes_no);

		TextView messageView = (TextView) dialog.findViewById(R.id.message);
		messageView.setText(message);

		// Yes/no dialogs are always cancelable, so they can close with neither listener called.
		dialog.setCancelable(true);

		Button buttonYes = (Button) dialog.findViewById(R.id.button_yes);
		buttonYes.setOnClickListener(clickHandlerYes);

		Button buttonNo = (Button) dialog.findViewById(R.id.button_no);
		buttonNo.setOnClickListener(clickHandlerNo);

		return dialog;
	}

}
