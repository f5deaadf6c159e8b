/*
 * One lazily created instance keeps at most one progress dialog in progressDialog.
 * showProgressDialog replaces it and closeProgressDialog dismisses and forgets it, while toasts
 * and alert boxes are shown and left to themselves.
 */
package org.dordarix.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.widget.Toast;

import org.dordarix.ttkdclient.R;

/**
 * The app's progress dialog, toasts and message boxes.
 */
public class DialogUtil {
	private static DialogUtil instance;
	private Dialog progressDialog;

	public static synchronized DialogUtil getInstance() {
		if (instance == null) {
			instance = new DialogUtil();
		}
		return instance;
	}

	public static Dialog getLoginDialog(Context context) {
		Dialog dialog = new Dialog(context, R.style.DialogStyle);
		dialog.setContentView(R.layout.custom_progress_dialog);
		// A back press cannot dismiss it, so it stays until dismissed in code.
		dialog.setCancelable(false);
		return dialog;
	}

	public void showProgressDialog(Context context) {
		// Closing first means a second call never leaves an earlier dialog on screen untracked.
		closeProgressDialog();
		progressDialog = getLoginDialog(context);
		progressDialog.show();
	}

	public void closeProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		progressDialog = null;
	}

	public void ToastShow(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	public void Alertdialog(Context context, String message) {
		new AlertDialog.Builder(context).setTitle("提示").setMessage(message)
				.setPositiveButton("确定", null).show();
	}
}
