// Stand-in for the B4X HttpUtils2 library's service module: httpjob does its own requests here, so the
// service keeps no state.
package CAN.QUERYUPDATE;

public class httputils2service {
	public static String _process_globals() throws Exception {
		return "";
	}
}
