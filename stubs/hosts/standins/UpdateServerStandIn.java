// Stand-in for the update server (https://updates.example/fwupdate/...) and the provider
// (https://provider.example/CAN/connect.php): one HTTP server on loopback. It serves the files of a
// folder under /fwupdate/ (query strings ignored, a missing file is 404, Range "bytes=a-b" and
// "bytes=a-" answered with 206), and answers /CAN/connect.php?SERIAL=... with the bridge server's
// address "127,0,0,1,<port>,921600".
package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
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
	private final HttpServer server;
	private final Path folder;
	/** Port named in the provider's answer. */
	public volatile int bridgePort;
	/** Answer given by the provider instead of the bridge server's address, if set. */
	public volatile String providerAnswer;
	/** When above 0: each file answer stops after this many body bytes, as if the connection dropped. */
	public volatile int cutAfter;
	/** Every request: path and query, with " Range: ..." when it asked for a range. */
	public final List<String> requests = new ArrayList<>();

	public UpdateServerStandIn(Path folder) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 10);
		server.createContext("/fwupdate/", this::file);
		server.createContext("/CAN/connect.php", this::provider);
		server.start();
	}

	public String origin() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public synchronized List<String> requests() {
		return new ArrayList<>(requests);
	}

	private synchronized void log(HttpExchange ex) {
		String range = ex.getRequestHeaders().getFirst("Range");
		requests.add(ex.getRequestURI() + (range == null ? "" : " Range: " + range));
	}

	private void provider(HttpExchange ex) throws IOException {
		log(ex);
		String answer = providerAnswer != null ? providerAnswer : "127,0,0,1," + bridgePort + ",921600";
		send(ex, 200, answer.getBytes(StandardCharsets.UTF_8), Integer.MAX_VALUE);
	}

	private void file(HttpExchange ex) throws IOException {
		log(ex);
		Path p = folder.resolve(ex.getRequestURI().getPath().substring("/fwupdate/".length())).normalize();
		if (!p.startsWith(folder) || !Files.isRegularFile(p)) {
			send(ex, 404, "not found".getBytes(StandardCharsets.UTF_8), Integer.MAX_VALUE);
			return;
		}
		byte[] data = Files.readAllBytes(p);
		int limit = cutAfter > 0 ? cutAfter : Integer.MAX_VALUE;
		String range = ex.getRequestHeaders().getFirst("Range");
		Matcher m = range == null ? null : RANGE.matcher(range);
		if (m == null || !m.matches()) {
			send(ex, 200, data, limit);
			return;
		}
		int from = Integer.parseInt(m.group(1));
		int to = m.group(2).isEmpty() ? data.length - 1 : Math.min(Integer.parseInt(m.group(2)), data.length - 1);
		if (from > to) {
			ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
			send(ex, 416, new byte[0], limit);
			return;
		}
		ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
		send(ex, 206, Arrays.copyOfRange(data, from, to + 1), limit);
	}

	private static void send(HttpExchange ex, int code, byte[] body, int limit) throws IOException {
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body, 0, Math.min(limit, body.length));
		} catch (IOException e) {
			// the answer was cut short on purpose
		}
	}

	public void close() {
		server.stop(0);
	}
}
