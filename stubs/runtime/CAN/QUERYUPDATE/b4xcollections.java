// Stand-in for the B4XCollections library module's code module: it has no process globals of its own.
package CAN.QUERYUPDATE;

public class b4xcollections {
	public static String _process_globals() throws Exception {
		return "";
	}
}
