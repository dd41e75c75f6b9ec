package tw.quanerio.uniform.app;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

/**
 * Error messages. Callers may be on a worker thread, so the dialog is always shown from the main
 * thread.
 */
public class ErrorDialog {

	public static void show(final Context context, final String title, final String message) {
		show(context, title, message, null);
	}

	/**
	 * Shows the message and finishes the activity once the dialog is closed.
	 */
	public static void showAndClose(final Activity activity, final String title, final String message) {
		show(activity, title, message, new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				activity.finish();
			}
		});
	}

	private static void show(final Context context, final String title, final String message,
							 final DialogInterface.OnDismissListener onDismiss) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(context)
						.setTitle(title)
						.setMessage(message)
						.setPositiveButton(android.R.string.ok, null)
						.setOnDismissListener(onDismiss)
						.show();
			}
		});
	}
}
