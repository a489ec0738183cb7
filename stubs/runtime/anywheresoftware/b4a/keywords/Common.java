// Stand-in for the B4A runtime's Common keywords: the members that this app calls.
package anywheresoftware.b4a.keywords;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.Toast;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.BALayout;

public class Common {
	public static final boolean True = true;
	public static final boolean False = false;
	public static final Object Null = null;
	public static final String CRLF = "\n";
	public static final String QUOTE = "\"";
	public static float Density = 1;

	public static class DateTime extends anywheresoftware.b4a.keywords.DateTime {
	}

	public static class Regex extends anywheresoftware.b4a.keywords.Regex {
	}

	public static class File extends anywheresoftware.b4a.objects.streams.File {
	}

	public static class DialogResponse extends anywheresoftware.b4a.keywords.constants.DialogResponse {
	}

	public static class Colors {
		public static final int Black = android.graphics.Color.BLACK;
		public static final int White = android.graphics.Color.WHITE;
		public static final int Red = android.graphics.Color.RED;

		public static int RGB(int r, int g, int b) {
			return android.graphics.Color.rgb(r, g, b);
		}
	}

	public static class Gravity {
		public static final int CENTER = android.view.Gravity.CENTER;
		public static final int CENTER_HORIZONTAL = android.view.Gravity.CENTER_HORIZONTAL;
		public static final int CENTER_VERTICAL = android.view.Gravity.CENTER_VERTICAL;
		public static final int TOP = android.view.Gravity.TOP;
		public static final int LEFT = android.view.Gravity.LEFT;
	}

	public static class Typeface {
		public static final android.graphics.Typeface DEFAULT_BOLD = android.graphics.Typeface.DEFAULT_BOLD;
	}

	public static class Bit {
		public static int And(int a, int b) {
			return a & b;
		}

		public static int Or(int a, int b) {
			return a | b;
		}

		public static int ShiftLeft(int n, int shift) {
			return n << shift;
		}

		public static int ShiftRight(int n, int shift) {
			return n >> shift;
		}

		public static String ToHexString(int n) {
			return Integer.toHexString(n);
		}
	}

	public static class Application {
		public static int getVersionCode() throws PackageManager.NameNotFoundException {
			return BA.applicationContext.getPackageManager().getPackageInfo(BA.applicationContext.getPackageName(), 0).versionCode;
		}
	}

	public static boolean Not(boolean value) {
		return !value;
	}

	public static double Floor(double value) {
		return Math.floor(value);
	}

	public static char Chr(int code) {
		return (char) code;
	}

	public static int DipToCurrent(int dip) {
		return (int) (dip * BALayout.getDeviceScale());
	}

	public static int PerXToCurrent(float percent, BA ba) {
		return (int) (percent / 100 * ba.vg.getWidth());
	}

	public static int PerYToCurrent(float percent, BA ba) {
		return (int) (percent / 100 * ba.vg.getHeight());
	}

	/** With an empty format the value is printed as B4A prints it: whole numbers without ".0". */
	public static String SmartStringFormatter(String format, Object value) {
		// The format argument is ignored in this stub, so every value prints as with an empty
		// format; B4A applies a non-empty format, such as a number of decimal places, to numbers.
		return BA.ObjectToString(value);
	}

	public static void LogImpl(String id, String message, int color) {
		Log.i("B4A", message);
	}

	public static void ToastMessageShow(CharSequence message, boolean longDuration) {
		Toast.makeText(BA.applicationContext, message, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
	}

	/** Starts an activity class or an Intent. */
	public static void StartActivity(BA ba, Object activity) {
		Intent intent = activity instanceof Intent ? (Intent) activity : new Intent(ba.context, (Class<?>) activity);
		if (!(ba.context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ba.context.startActivity(intent);
	}

	/** Modal like Msgbox2, with the one button OK: returns once it is pressed or the dialog is dismissed. */
	public static void Msgbox(CharSequence message, CharSequence title, BA ba) {
		anywheresoftware.b4a.Msgbox.showModal(new AlertDialog.Builder(ba.context).setTitle(title).setMessage(message), "OK", "", "",
				DialogResponse.CANCEL);
	}

	/** Modal: returns POSITIVE, CANCEL or NEGATIVE once a button is pressed; empty button texts are left out. */
	public static int Msgbox2(CharSequence message, CharSequence title, String positive, String cancel, String negative,
			Bitmap icon, BA ba) {
		// The icon argument is ignored in this stub; B4A shows it as the dialog's icon when one is
		// given.
		AlertDialog.Builder builder = new AlertDialog.Builder(ba.context).setTitle(title).setMessage(message);
		return anywheresoftware.b4a.Msgbox.showModal(builder, positive, cancel, negative, DialogResponse.CANCEL);
	}
}
