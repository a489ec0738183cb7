// Stand-in for the CAN bridge TCP server: accepts the app's connection, sends server messages
// (type 0x02: ignition on, ignition off, text in chunks) and CAN frames (type 0x01), all 18 bytes
// starting 0x55 0xAA with the 8-bit sum of bytes 2..16 in byte 17, and keeps the CAN frames it receives.
package standins;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class BridgeServerStandIn implements Closeable {
	public static final int CMD_IGNITION_ON = 1, CMD_IGNITION_OFF = 2, CMD_TEXT = 3;
	private static final int MORE = 0x40, LAST = 0x80;
	private final ServerSocket server;
	private volatile Socket client;
	private volatile boolean connected;
	private final List<byte[]> received = new ArrayList<>();
	/** When set: the text sent to each new connection. */
	public volatile String greeting;
	/** When above 0: a CAN request (id 0x7E0, 02 01 0C) is sent this often while connected. */
	public volatile int pollMs;

	public BridgeServerStandIn() throws IOException {
		server = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
		Thread t = new Thread(this::accept, "bridge-server-stand-in");
		t.setDaemon(true);
		t.start();
	}

	public int port() {
		return server.getLocalPort();
	}

	/** Whether the app's connection is open: its end of the stream has not been read yet. */
	public boolean connected() {
		return connected;
	}

	public synchronized List<byte[]> received() {
		return new ArrayList<>(received);
	}

	static boolean valid(byte[] f) {
		return f.length == 18 && (f[0] & 0xFF) == 0x55 && (f[1] & 0xFF) == 0xAA
				&& (f[17] & 0xFF) == DeviceStandIn.sum8(f, 2, 17);
	}

	/** An 18-byte frame of the given type with up to 15 content bytes from byte 3 on. */
	public static byte[] frame(int type, byte... content) {
		byte[] f = new byte[18];
		f[0] = 0x55;
		f[1] = (byte) 0xAA;
		f[2] = (byte) type;
		System.arraycopy(content, 0, f, 3, content.length);
		f[17] = (byte) DeviceStandIn.sum8(f, 2, 17);
		return f;
	}

	public synchronized void send(byte[] data) throws IOException {
		client.getOutputStream().write(data);
		client.getOutputStream().flush();
	}

	public void sendIgnition(boolean on) throws IOException {
		send(frame(0x02, (byte) (LAST | (on ? CMD_IGNITION_ON : CMD_IGNITION_OFF))));
	}

	/** The text in chunks of 8 bytes: count in byte 8, bytes from 9 on, the last chunk flagged. */
	public void sendText(String text) throws IOException {
		byte[] t = text.getBytes(StandardCharsets.ISO_8859_1);
		for (int pos = 0; pos < t.length || pos == 0; pos += 8) {
			int n = Math.min(8, t.length - pos);
			byte[] content = new byte[14];
			content[0] = (byte) (CMD_TEXT | (pos + 8 >= t.length ? LAST : MORE));
			content[5] = (byte) n;
			System.arraycopy(t, pos, content, 6, n);
			send(frame(0x02, content));
		}
	}

	private void accept() {
		try {
			while (true) {
				Socket s = server.accept();
				client = s;
				connected = true;
				Thread t = new Thread(() -> read(s), "bridge-server-connection");
				t.setDaemon(true);
				t.start();
				if (greeting != null)
					sendText(greeting);
				if (pollMs > 0) {
					Thread p = new Thread(() -> poll(s), "bridge-server-poll");
					p.setDaemon(true);
					p.start();
				}
			}
		} catch (IOException e) {
			// closed
		}
	}

	private void poll(Socket s) {
		try {
			while (!s.isClosed()) {
				send(frame(0x01, (byte) 0, (byte) 0, (byte) 0x07, (byte) 0xE0, (byte) 8, (byte) 2, (byte) 1, (byte) 0x0C));
				Thread.sleep(pollMs);
			}
		} catch (IOException | InterruptedException e) {
			// the connection ended
		}
	}

	/** Keeps each checksum-valid CAN frame; the reader resynchronises on 0x55 0xAA. */
	private void read(Socket s) {
		try (InputStream in = s.getInputStream()) {
			byte[] f = new byte[18];
			int n = 0;
			for (int b; (b = in.read()) >= 0;) {
				f[n++] = (byte) b;
				if (n == 1 && b != 0x55 || n == 2 && b != 0xAA) {
					n = b == 0x55 ? 1 : 0;
					f[0] = 0x55;
				} else if (n == 18) {
					n = 0;
					if (valid(f) && f[2] == 0x01) {
						synchronized (this) {
							received.add(f.clone());
						}
					}
				}
			}
		} catch (IOException e) {
			// the connection ended
		}
		connected = false;
	}

	/** Closes the app's connection, as the server does when it ends a session. */
	public void disconnect() throws IOException {
		Socket c = client;
		if (c != null)
			c.close();
	}

	public void close() throws IOException {
		disconnect();
		server.close();
	}
}
