// Stand-in for the B4X HttpUtils2 library's HttpJob: one GET request off the main thread; jobdone(job)
// is then raised on the target module. The system property httpjob.origin (for example
// http://127.0.0.1:8080) sends each request to that origin instead, keeping path and query.
package CAN.QUERYUPDATE;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.TreeMap;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.objects.collections.Map;
import anywheresoftware.b4a.objects.streams.File;

public class httpjob {
	public String _jobname = "";
	public boolean _success;
	public String _errormessage = "";
	public Response _response = new Response();
	private BA ba;
	private Object target;
	private byte[] body = new byte[0];

	/** The answer's headers, looked up without regard to case as HTTP does. */
	public static class Response {
		private final java.util.Map<Object, Object> headers = new TreeMap<>((a, b) -> String.CASE_INSENSITIVE_ORDER.compare(a.toString(), b.toString()));

		public Map GetHeaders() {
			Map m = new Map();
			m.setObject(headers);
			return m;
		}
	}

	public String _initialize(BA ba, String name, Object target) {
		this.ba = ba;
		this._jobname = name;
		this.target = target;
		return "";
	}

	public String _download(String url) {
		return _download2(url, new String[0]);
	}

	/** headerPairs: name, value, name, value... */
	public String _download2(final String url, final String[] headerPairs) {
		// The pairs become request headers in run, unlike HttpUtils2's Download2, which escapes
		// them and appends them to the link as a query string.
		new Thread(() -> {
			run(url, headerPairs);
			try {
				BA module = (BA) ((Class<?>) target).getField("processBA").get(null);
				module.raiseEventFromDifferentThread(this, null, 0, "jobdone", true, new Object[] {this});
			} catch (ReflectiveOperationException e) {
				ba.setLastException(e);
			}
		}, "httpjob-" + _jobname).start();
		return "";
	}

	private void run(String url, String[] headerPairs) {
		try {
			URL u = new URL(url);
			String origin = System.getProperty("httpjob.origin", "");
			if (origin.length() > 0)
				u = new URL(origin + u.getFile());
			HttpURLConnection c = (HttpURLConnection) u.openConnection();
			c.setConnectTimeout(30000);
			c.setReadTimeout(30000);
			for (int i = 0; i + 1 < headerPairs.length; i += 2)
				c.setRequestProperty(headerPairs[i], headerPairs[i + 1]);
			int code = c.getResponseCode();
			for (java.util.Map.Entry<String, List<String>> h : c.getHeaderFields().entrySet()) {
				if (h.getKey() != null)
					_response.headers.put(h.getKey(), String.join(",", h.getValue()));
			}
			InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			if (in != null) {
				File.Copy2(in, out);
				in.close();
			}
			body = out.toByteArray();
			_success = code >= 200 && code < 300;
			if (!_success)
				_errormessage = "HTTP " + code + " " + c.getResponseMessage() + (body.length > 0 ? ": " + _getstring() : "");
			c.disconnect();
		} catch (IOException e) {
			_success = false;
			_errormessage = e.toString();
		}
	}

	public String _getstring() {
		return new String(body, StandardCharsets.UTF_8);
	}

	public File.InputStreamWrapper _getinputstream() {
		File.InputStreamWrapper in = new File.InputStreamWrapper();
		in.setObject(new ByteArrayInputStream(body));
		return in;
	}

	public String _release() {
		// Does nothing in this stub, because the body stays in memory. HttpUtils2's Release
		// deletes the temporary file the response was saved to.
		return "";
	}
}
