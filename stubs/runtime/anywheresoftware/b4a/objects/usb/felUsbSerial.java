// Stand-in for the B4A felUsbSerial library: the USB serial port. The device is a stand-in here, so the
// port is a byte stream to the loopback TCP address that the system property usbserial.address names
// (host:port). Like a full-speed USB device, it hands over at most one 64-byte bulk packet per event.
package anywheresoftware.b4a.objects.usb;

import android.hardware.usb.UsbDevice;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.Arrays;

import anywheresoftware.b4a.BA;

public class felUsbSerial {
	public int BUFFER_READ_SIZE = 16384;
	public int BUFFER_WRITE_SIZE = 16384;
	private String event;
	private Socket port;

	/** Opens the port of the device. */
	public void Initialize(String eventName, UsbDevice device, int interfaceIndex) throws IOException {
		event = eventName.toLowerCase(BA.cul) + "_dataavailable";
		String address = System.getProperty("usbserial.address", "");
		int colon = address.lastIndexOf(':');
		if (device == null || colon < 0)
			throw new IOException("USB serial port not available: usbserial.address is not set");
		port = new Socket(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1)));
		port.setTcpNoDelay(true);
	}

	/** The line settings: a loopback byte stream has no baud rate, framing or flow control to set. */
	public void setBaudRate(int baudRate) {
	}

	public void setDataBits(int dataBits) {
	}

	public void setStopBits(int stopBits) {
	}

	public void setParity(int parity) {
	}

	public void setFlowControl(int flowControl) {
	}

	public void setDebugMode(boolean debug) {
	}

	public boolean IsInitialized() {
		return port != null;
	}

	/** Raises <event>_dataavailable(bytes) on the main thread for what arrives. */
	public void StartReading(final BA ba) {
		final Socket socket = port;
		final int size = Math.min(64, BUFFER_READ_SIZE);
		new Thread(() -> {
			byte[] buffer = new byte[size];
			try (InputStream in = socket.getInputStream()) {
				for (int n; (n = in.read(buffer)) > 0;)
					ba.raiseEventFromDifferentThread(felUsbSerial.this, null, 0, event, false,
							new Object[] {Arrays.copyOf(buffer, n)});
			} catch (IOException e) {
				// the port was closed
			}
		}, "usb-serial-reader").start();
	}

	public void Write(byte[] data) throws IOException {
		port.getOutputStream().write(data);
		port.getOutputStream().flush();
	}

	public void Close() throws IOException {
		Socket socket = port;
		port = null;
		if (socket != null)
			socket.close();
	}
}
