package adfilter;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Each byte written through this stream is XORed with the previous clear-text
 * byte; the first byte is XORed with KEY.
 */
class XorOutputStream extends FilterOutputStream {
	private static int KEY = 0xDF;
	/**
	 * Written once by the constructor, before any encoded byte.
	 */
	private byte[] header = { 6, 23, 77 };
	/**
	 * The previous clear-text byte; it starts as KEY.
	 */
	private int keyState;

	/** Write the lower 8 bits of the specified int to the encrypted stream. */
	public void write(int cleartext) throws IOException {
		// Only the low 8 bits reach the stream. For example, 0x41 then 0x42 becomes 0x9E
		// (0x41^0xDF) then 0x03 (0x42^0x41).
		out.write(cleartext ^ keyState);
		keyState = cleartext;
	}

	/** Encrypt len bytes of clear text data in place and write them to the encrypted stream */
	public void write(byte[] cleartext, int start, int len) throws IOException {
		byte b;
		for (int i = 0; i < len; i++) {
			b = cleartext[start + i];
			// The caller's array is overwritten with the encoded bytes.
			cleartext[start + i] ^= keyState;
			keyState = b;
		}
		// Write the encrypted data to the output stream.
		out.write(cleartext, start, len);
	}

	public static void xorFile(String[] args) throws Exception {
		FileInputStream s_in = new FileInputStream(args[0]);
		XorOutputStream s_out = new XorOutputStream(
				new FileOutputStream(args[1]));
		int b;
		while ((b = s_in.read()) >= 0)
			s_out.write(b);
		s_in.close();
		s_out.close();
	}

	/**
	 * Writes the format header to the specified stream and starts with KEY.
	 */
	public XorOutputStream(OutputStream out) throws IOException {
		super(out);
		out.write(header, 0, header.length);
		keyState = KEY;
	}
}
