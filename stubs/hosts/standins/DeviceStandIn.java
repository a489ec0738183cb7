// Stand-in for the USB devices: the CAN-QUERY controller and the USB CAN-bridge adapter, played by one
// loopback TCP server that felUsbSerial's stand-in connects to. It holds a 517-byte EEPROM image, answers
// the read handshake (0xC8 0xC8), runs the bootloader (INIT 0x7B for firmware, 0x7C for the EEPROM) and,
// after 0xFE, bridge mode, where it answers CAN frames with CAN frames.
package standins;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DeviceStandIn implements Closeable {
	public static final int EEPROM_SIZE = 517;
	static final int SOH = 0x01, EOT = 0x04, ACK = 0x06, NAK = 0x15, CAN = 0x18, C8 = 0xC8;
	static final int INIT_FIRMWARE = 0x7B, INIT_EEPROM = 0x7C, BRIDGE_MODE = 0xFE;

	private final ServerSocket server;
	private final List<Connection> connections = new ArrayList<>();
	private byte[] eeprom;
	private byte[] flashed;
	/** The next this many image reads are sent with a wrong checksum. */
	public volatile int badChecksums;
	/** The next this many good bootloader frames are answered with NAK, as after a transmission error. */
	public volatile int nakFrames;
	/** The bootloader does not answer INIT. */
	public volatile boolean silentBootloader;
	/** How often the app sent the abort byte (CAN) to the bootloader. */
	public volatile int aborts;
	/** CAN frames received in bridge mode. */
	private final List<byte[]> canFrames = new ArrayList<>();

	/** serial: 4 bytes; hwRev, type and ecu: EEPROM bytes 500, 501, 502; fwId: bytes 512..513, little-endian. */
	public DeviceStandIn(byte[] serial, int hwRev, int type, int ecu, int fwId) throws IOException {
		eeprom = new byte[EEPROM_SIZE];
		System.arraycopy(serial, 0, eeprom, 496, 4);
		eeprom[500] = (byte) hwRev;
		eeprom[501] = (byte) type;
		eeprom[502] = (byte) ecu;
		eeprom[512] = (byte) fwId;
		eeprom[513] = (byte) (fwId >> 8);
		server = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
		Thread t = new Thread(this::accept, "device-stand-in");
		t.setDaemon(true);
		t.start();
	}

	public String address() {
		return "127.0.0.1:" + server.getLocalPort();
	}

	public synchronized byte[] eeprom() {
		return eeprom.clone();
	}

	public synchronized void setEeprom(int index, int value) {
		eeprom[index] = (byte) value;
	}

	public synchronized byte[] flashed() {
		return flashed;
	}

	public synchronized List<byte[]> canFrames() {
		return new ArrayList<>(canFrames);
	}

	/** Sends a frame to every connection in bridge mode (status frames such as 0x7B 0x64). */
	public void sendToBridge(byte[] frame) throws IOException {
		List<Connection> list;
		synchronized (this) {
			list = new ArrayList<>(connections);
		}
		for (Connection c : list) {
			if (c.bridge)
				c.send(frame);
		}
	}

	private void accept() {
		try {
			while (true) {
				Connection c = new Connection(server.accept());
				synchronized (this) {
					connections.add(c);
				}
				Thread t = new Thread(c, "device-connection");
				t.setDaemon(true);
				t.start();
			}
		} catch (IOException e) {
			// closed
		}
	}

	/** The bootloader's block checksum: it counts down from 254 to 0 within each run of 255 blocks. */
	static int blockChecksum(int block) {
		return 254 - (block - 1) % 255;
	}

	static int sum8(byte[] data, int from, int to) {
		int s = 0;
		for (int i = from; i < to; i++)
			s += data[i] & 0xFF;
		return s & 0xFF;
	}

	private synchronized byte[] readImage() {
		byte[] out = new byte[EEPROM_SIZE + 1];
		out[0] = (byte) C8;
		System.arraycopy(eeprom, 0, out, 1, EEPROM_SIZE);
		int sum = sum8(eeprom, 0, EEPROM_SIZE - 1);
		if (badChecksums > 0) {
			badChecksums--;
			sum++;
		}
		out[EEPROM_SIZE] = (byte) sum;
		return out;
	}

	private synchronized void store(boolean toEeprom, byte[] data) {
		if (toEeprom)
			eeprom = Arrays.copyOf(data, EEPROM_SIZE);
		else
			flashed = data;
	}

	private class Connection implements Runnable {
		private final Socket socket;
		private OutputStream out;
		volatile boolean bridge;

		Connection(Socket socket) {
			this.socket = socket;
		}

		synchronized void send(byte[] data) throws IOException {
			out.write(data);
			out.flush();
		}

		public void run() {
			try (Socket s = socket; InputStream in = s.getInputStream()) {
				out = s.getOutputStream();
				int c8Count = 0;
				for (int b; (b = in.read()) >= 0;) {
					if (b == C8 && ++c8Count == 2) {
						c8Count = 0;
						send(readImage());
					} else if ((b == INIT_FIRMWARE || b == INIT_EEPROM) && !silentBootloader) {
						send(new byte[] {(byte) b, NAK});
						bootloader(in, b == INIT_EEPROM);
					} else if (b == CAN) {
						aborts++;
					} else if (b == BRIDGE_MODE) {
						bridge = true;
						bridge(in);
						return;
					}
				}
			} catch (IOException e) {
				// the app closed the port
			} finally {
				synchronized (DeviceStandIn.this) {
					connections.remove(this);
				}
			}
		}

		/** Frames until EOT; then the controller restarts and answers reads again. */
		private void bootloader(InputStream in, boolean toEeprom) throws IOException {
			java.io.ByteArrayOutputStream data = new java.io.ByteArrayOutputStream();
			int block = 1;
			for (int b; (b = in.read()) >= 0;) {
				if (b == EOT) {
					send(new byte[] {ACK});
					store(toEeprom, data.toByteArray());
					return;
				}
				if (b == CAN) {
					aborts++;
					return;
				}
				if (b != SOH)
					continue;
				byte[] frame = new byte[132];
				frame[0] = SOH;
				readFully(in, frame, 1);
				boolean good = (frame[1] & 0xFF) == block % 256 && (frame[2] & 0xFF) == blockChecksum(block)
						&& (frame[131] & 0xFF) == sum8(frame, 0, 131);
				if (good && nakFrames > 0) {
					nakFrames--;
					good = false;
				}
				if (good) {
					data.write(frame, 3, 128);
					block++;
				}
				send(new byte[] {(byte) (good ? ACK : NAK)});
			}
		}

		/** Each checksum-valid CAN frame is kept and answered: the reply's CAN id (bytes 3..6) is the request's plus 8. */
		private void bridge(InputStream in) throws IOException {
			byte[] frame = new byte[18];
			while (readFully(in, frame, 0)) {
				if (!BridgeServerStandIn.valid(frame) || frame[2] != 0x01)
					continue;
				synchronized (DeviceStandIn.this) {
					canFrames.add(frame.clone());
				}
				byte[] reply = frame.clone();
				int id = ((reply[3] & 0xFF) << 24 | (reply[4] & 0xFF) << 16 | (reply[5] & 0xFF) << 8 | (reply[6] & 0xFF)) + 8;
				reply[3] = (byte) (id >> 24);
				reply[4] = (byte) (id >> 16);
				reply[5] = (byte) (id >> 8);
				reply[6] = (byte) id;
				reply[17] = (byte) sum8(reply, 2, 17);
				send(reply);
			}
		}

		private boolean readFully(InputStream in, byte[] buffer, int from) throws IOException {
			for (int i = from; i < buffer.length; i++) {
				int b = in.read();
				if (b < 0)
					return false;
				buffer[i] = (byte) b;
			}
			return true;
		}
	}

	public void close() throws IOException {
		server.close();
		synchronized (this) {
			for (Connection c : connections)
				c.socket.close();
		}
	}
}
