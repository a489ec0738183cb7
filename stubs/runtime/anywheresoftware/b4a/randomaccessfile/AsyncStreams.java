// Stand-in for the B4A RandomAccessFile library's AsyncStreams: reads on its own thread and raises
// <name>_newdata(bytes), <name>_terminated at the end of the stream and <name>_error on a read or
// write error; writes go out on a writer thread.
package anywheresoftware.b4a.randomaccessfile;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import anywheresoftware.b4a.BA;

public class AsyncStreams {
	private BA ba;
	private String prefix;
	private InputStream in;
	private OutputStream out;
	private ExecutorService writer;
	private volatile boolean open;

	public void Initialize(BA ba, InputStream in, OutputStream out, String eventName) {
		this.ba = ba;
		this.prefix = eventName.toLowerCase(BA.cul) + "_";
		this.in = in;
		this.out = out;
		this.writer = Executors.newSingleThreadExecutor();
		open = true;
		new Thread(() -> {
			byte[] buffer = new byte[8192];
			try {
				for (int n; (n = in.read(buffer)) > 0;)
					raise("newdata", Arrays.copyOf(buffer, n));
				if (open)
					raise("terminated");
			} catch (IOException e) {
				fail(e);
			}
		}, "asyncstreams-reader").start();
	}

	private void raise(String event, Object... params) {
		ba.raiseEventFromDifferentThread(this, null, 0, prefix + event, false, params);
	}

	private void fail(IOException e) {
		if (!open)
			return;
		ba.setLastException(e);
		raise("error");
	}

	public boolean IsInitialized() {
		return open;
	}

	public boolean Write(final byte[] data) {
		final OutputStream o = out;
		writer.execute(() -> {
			try {
				o.write(data);
				o.flush();
			} catch (IOException e) {
				fail(e);
			}
		});
		// Write always returns true in this stub, which queues every write on an unbounded
		// executor; the library's Write returns false when its output queue is full and the data
		// is dropped.
		return true;
	}

	public void Close() throws IOException {
		if (!open)
			return;
		open = false;
		writer.shutdown();
		in.close();
		out.close();
	}
}
