// Stand-in for the B4A runtime's Msgbox: message dialogs, and the modal one that waits in a nested
// message loop until a button is pressed.
package anywheresoftware.b4a;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;

import java.lang.reflect.Method;

public class Msgbox {
	public static boolean isDismissing;
	/** The modal dialog that is waiting for an answer, if any. */
	public static volatile AlertDialog modal;

	public static void dismiss(boolean closeModal) {
		AlertDialog d = modal;
		if (closeModal && d != null) {
			isDismissing = true;
			d.dismiss();
		}
	}

	/** Shows the dialog and runs the main thread's messages until it is answered or dismissed. */
	public static int showModal(AlertDialog.Builder builder, String positive, String cancel, String negative, int cancelResult) {
		final int[] result = {cancelResult};
		final boolean[] done = {false};
		DialogInterface.OnClickListener click = (dialog, which) -> {
			result[0] = which;
			done[0] = true;
		};
		if (positive.length() > 0)
			builder.setPositiveButton(positive, click);
		if (cancel.length() > 0)
			builder.setNeutralButton(cancel, click);
		if (negative.length() > 0)
			builder.setNegativeButton(negative, click);
		builder.setCancelable(false);
		AlertDialog dialog = builder.create();
		dialog.setOnDismissListener(d -> done[0] = true);
		AlertDialog outer = modal;
		modal = dialog;
		dialog.show();
		try {
			Method next = MessageQueue.class.getDeclaredMethod("next");
			next.setAccessible(true);
			MessageQueue queue = Looper.myQueue();
			while (!done[0]) {
				Message m = (Message) next.invoke(queue);
				if (m == null)
					break;
				m.getTarget().dispatchMessage(m);
			}
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		} finally {
			modal = outer;
			isDismissing = false;
		}
		if (dialog.isShowing())
			dialog.dismiss();
		return result[0];
	}
}
