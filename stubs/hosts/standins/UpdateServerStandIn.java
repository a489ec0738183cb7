// Stand-in for the update server (https://updates.example/fwupdate/...) and the provider
// (https://provider.example/CAN/connect.php): one small HTTP/1.1 server on loopback. It serves the files
// of a folder under /fwupdate/ (query strings ignored, a missing file is 404, Range "bytes=a-b" and
// "bytes=a-" answered with 206 and Content-Range), and answers /CAN/connect.php?SERIAL=... with the
// bridge server's address "127,0,0,1,<port>,921600". Each answer has a Content-Length and closes the
// connection.
package standins;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UpdateServerStandIn implements Closeable {
	private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
	private final ServerSocket server;
	private final Path folder;
	/** Port named in the provider's answer. */
	public volatile int bridgePort;
	/** Answer given by the provider instead of the bridge server's address, if set. */
	public volatile String providerAnswer;
	/** When above 0: each file answer stops after this many body bytes, as if the connection dropped. */
	public volatile int cutAfter;
	/** Every request: path and query, with " Range: ..." when it asked for a range. */
	private final List<String> requests = new ArrayList<>();

	public UpdateServerStandIn(Path folder) throws IOException {
		this.folder = folder;
		server = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
		Thread t = new Thread(this::accept, "update-server-stand-in");
		t.setDaemon(true);
		t.start();
	}

	public String origin() {
		return "http://127.0.0.1:" + server.getLocalPort();
	}

	public synchronized List<String> requests() {
		return new ArrayList<>(requests);
	}

	private void accept() {
		try {
			while (true) {
				Socket s = server.accept();
				Thread t = new Thread(() -> answer(s), "update-server-request");
				t.setDaemon(true);
				t.start();
			}
		} catch (IOException e) {
			// closed
		}
	}

	private void answer(Socket s) {
		try (Socket socket = s) {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
			String[] request = in.readLine().split(" ");
			String range = null;
			for (String h; (h = in.readLine()) != null && !h.isEmpty();) {
				if (h.toLowerCase().startsWith("range:"))
					range = h.substring(6).trim();
			}
			synchronized (this) {
				requests.add(request[1] + (range == null ? "" : " Range: " + range));
			}
			// The method in request[0] is never looked at, so a HEAD request also gets the body,
			// unlike an HTTP server, which sends only the head for HEAD.
			String path = URI.create(request[1]).getPath();
			OutputStream out = socket.getOutputStream();
			if (path.equals("/CAN/connect.php")) {
				String answer = providerAnswer != null ? providerAnswer : "127,0,0,1," + bridgePort + ",921600";
				send(out, "200 OK", "", answer.getBytes(StandardCharsets.UTF_8), Integer.MAX_VALUE);
			} else {
				file(out, path, range);
			}
		} catch (IOException | RuntimeException e) {
			// the client went away or sent no request
		}
	}

	private void file(OutputStream out, String path, String range) throws IOException {
		Path p = path.startsWith("/fwupdate/") ? folder.resolve(path.substring("/fwupdate/".length())).normalize() : folder;
		if (!p.startsWith(folder) || !Files.isRegularFile(p)) {
			send(out, "404 Not Found", "", "not found".getBytes(StandardCharsets.UTF_8), Integer.MAX_VALUE);
			return;
		}
		byte[] data = Files.readAllBytes(p);
		int limit = cutAfter > 0 ? cutAfter : Integer.MAX_VALUE;
		Matcher m = range == null ? null : RANGE.matcher(range);
		// A Range header this pattern does not match, such as a suffix range or several ranges,
		// gets the whole file with 200, which HTTP allows a server to do.
		if (m == null || !m.matches()) {
			send(out, "200 OK", "", data, limit);
			return;
		}
		int from = Integer.parseInt(m.group(1));
		int to = m.group(2).isEmpty() ? data.length - 1 : Math.min(Integer.parseInt(m.group(2)), data.length - 1);
		if (from > to) {
			send(out, "416 Range Not Satisfiable", "Content-Range: bytes */" + data.length + "\r\n", new byte[0], limit);
			return;
		}
		send(out, "206 Partial Content", "Content-Range: bytes " + from + "-" + to + "/" + data.length + "\r\n",
				Arrays.copyOfRange(data, from, to + 1), limit);
	}

	private static void send(OutputStream out, String status, String headers, byte[] body, int limit) throws IOException {
		String head = "HTTP/1.1 " + status + "\r\nContent-Length: " + body.length + "\r\n" + headers
				+ "Connection: close\r\n\r\n";
		out.write(head.getBytes(StandardCharsets.ISO_8859_1));
		out.write(body, 0, Math.min(limit, body.length));
		out.flush();
	}

	public void close() throws IOException {
		server.close();
	}
}
