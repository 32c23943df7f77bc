package com.cinema.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import ru.zenlaro.R;

/**
 * Error dialog with one close button.
 */
public class Alert {

	public static void showDialog(Context context, String message) {
		showDialog(context, message, false);
	}

	/**
	 * With finish set, closing the dialog also closes the activity it was shown over, for screens
	 * that cannot go on after the error.
	 */
	public static void showDialog(final Context context, String message, final boolean finish) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(context.getString(R.string.error_dialog_caption))
			.setMessage(message)
			.setCancelable(false)
			.setNegativeButton(context.getString(R.string.close_button), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					if (finish && context instanceof Activity) {
						((Activity) context).finish();
					}
				}
			});
		builder.create().show();
	}
}
