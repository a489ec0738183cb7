// Stand-in for the B4XCollections library's B4XBytesBuilder: a growing byte array.
package CAN.QUERYUPDATE;

import java.util.Arrays;

import anywheresoftware.b4a.BA;

public class b4xbytesbuilder {
	private byte[] buffer = new byte[0];
	private int length;

	/** Empties the builder. */
	public String _initialize(BA ba) {
		buffer = new byte[64];
		length = 0;
		return "";
	}

	public b4xbytesbuilder _append(byte[] data) {
		if (length + data.length > buffer.length)
			buffer = Arrays.copyOf(buffer, Math.max(buffer.length * 2, length + data.length));
		System.arraycopy(data, 0, buffer, length, data.length);
		length += data.length;
		return this;
	}

	public int _getlength() {
		return length;
	}

	public byte[] _toarray() {
		return Arrays.copyOf(buffer, length);
	}

	/** Bytes from start up to end, end exclusive. */
	public byte[] _subarray2(int start, int end) {
		return Arrays.copyOfRange(buffer, start, end);
	}

	/** Removes the bytes from start up to end, end exclusive. */
	public b4xbytesbuilder _remove(int start, int end) {
		System.arraycopy(buffer, end, buffer, start, length - end);
		length -= end - start;
		return this;
	}
}
