package adfilter;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class BlockPeekInputStream extends FilterInputStream {
	/**
	 * Bytes between peekReadPos and peekCount have been peeked but not yet returned by read().
	 */
	int peekSize, peekReadPos, peekCount;
	byte[] peekBuffer;

	/** Reads up to len bytes and returns them without consuming them. */
	public int peek(byte[] data, int offset, int len) throws IOException {
		// Peeked bytes are not released until read() drains them, so the total peeked may not
		// exceed the size given at construction.
		if (len > peekSize - peekCount)
			throw new IOException("peek buffer is full");
		int readCount = in.read(peekBuffer, peekCount, len);
		if (readCount > 0) {
			System.arraycopy(peekBuffer, peekCount, data, offset, len);
			peekCount += readCount;
		}
		return readCount;
	}

	/**
	 * Peeks up to len bytes and returns them as a String; returns an empty
	 * string at end of stream.
	 */
	public String peekString(int len) throws IOException {
		byte[] buffer = new byte[len];
		int n;
		if ((n = peek(buffer, 0, len)) < 0)
			return "";
		return new String(buffer, 0, 0, n); // hi-byte ignored
	}

	/** Reads bytes from the stream */
	public int read(byte[] data, int offset, int len) throws IOException {
		// Once all peeked bytes are returned, both counters reset to zero and reads go straight to
		// the wrapped stream.
		if (peekCount == 0)
			return in.read(data, offset, len);
		// Have peeked data that must be returned first
		if (len > peekCount - peekReadPos)
			len = peekCount - peekReadPos;
		System.arraycopy(peekBuffer, peekReadPos, data, offset, len);
		peekReadPos += len;
		if (peekReadPos == peekCount)
			peekCount = peekReadPos = 0;
		return len;
	}

	/** Create a stream over the specified input stream. */
	public BlockPeekInputStream(InputStream in, int len) {
		super(in);
		peekSize = len;
		peekBuffer = new byte[len];
		peekCount = peekReadPos = 0;
	}
}
