// Stand-in for the B4A runtime's DateTime keywords: the current time and its time-of-day text.
package anywheresoftware.b4a.keywords;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateTime {
	public static long getNow() {
		return System.currentTimeMillis();
	}

	public static String Time(long ticks) {
		// Fixed pattern; B4A uses DateTime.TimeFormat.
		return new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date(ticks));
	}
}
