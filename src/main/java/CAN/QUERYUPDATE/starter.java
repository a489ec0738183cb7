/*
 * Starter module with no process globals: _process_globals always returns an empty string.
 */
package CAN.QUERYUPDATE;

/** The Starter module: main initializes its process globals with the others'; it keeps none. */
public class starter {
	public static String _process_globals() throws Exception {
		return "";
	}
}
