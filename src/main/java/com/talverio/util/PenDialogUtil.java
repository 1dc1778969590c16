/*
 * A static helper that shows a plain message dialog from AppUtils' builder, whose OK button only
 * dismisses it.
 */
package com.talverio.util;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.talverio.view.BaseActivity;

public class PenDialogUtil {

	/**
	 * Shows the server's message in a dialog with one OK button. Nothing is shown without an
	 * activity or a message.
	 */
	public static void showMessage(BaseActivity activity, String message) {
		if (activity == null || TextUtils.isEmpty(message)) {
			return;
		}
		AlertDialog.Builder builder = AppUtils.newAlertDialogBuilder(activity);
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		// The dialog is not kept, so callers cannot dismiss it later.
		builder.show();
	}
}
