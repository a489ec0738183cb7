// Stand-in for the B4A runtime's SocketWrapper: a TCP client socket that connects off the main thread
// and raises <name>_connected(success).
package anywheresoftware.b4a.objects;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.BA;

/**
 * This stub offers only plain connections; B4A's Socket also has InitializeSSL and a read TimeOut
 * property.
 */
public class SocketWrapper extends AbsObjectWrapper<Socket> {
	private String event;

	public void Initialize(String eventName) {
		event = eventName.toLowerCase(BA.cul) + "_connected";
		setObject(new Socket());
	}

	public void Connect(final BA ba, final String host, final int port, final int timeoutMs) {
		final Socket socket = getObject();
		new Thread(() -> {
			boolean success;
			try {
				socket.connect(new InetSocketAddress(host, port), timeoutMs);
				success = true;
			} catch (IOException e) {
				ba.setLastException(e);
				success = false;
			}
			ba.raiseEventFromDifferentThread(SocketWrapper.this, null, 0, event, false, new Object[] {success});
		}, "socket-connect").start();
	}

	public boolean getConnected() {
		return getObject().isConnected() && !getObject().isClosed();
	}

	public InputStream getInputStream() throws IOException {
		return getObject().getInputStream();
	}

	public OutputStream getOutputStream() throws IOException {
		return getObject().getOutputStream();
	}

	public void Close() throws IOException {
		getObject().close();
	}
}
