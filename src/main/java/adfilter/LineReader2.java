/*
 * Splits a byte array into lines: readLine() gathers bytes up to each LF, drops one trailing CR,
 * and returns null once the array is used up.
 */
package adfilter;

import java.io.ByteArrayInputStream;
import java.io.IOException;

class LineReader2 extends ByteArrayInputStream {
	// Prints the lines of a small sample buffer
	public static void runDemo(String[] args) {
		// The leading 0xA gives an empty first line, the bytes up to the next 0xA form the second
		// line, and a third call returns null.
		byte[] textBuffer = { 0xA, 0x41, 0x41, 0x41, 0xA };
		LineReader2 in;
		String s;

		try {
			in = new LineReader2(textBuffer);
			while ((s = in.readLine()) != null)
				System.out.println(s);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	String readLine() throws IOException {
		StringBuffer buffer = new StringBuffer(100);
		int i;

		// Null is returned only when no byte remains, so a final LF does not add an extra empty
		// line.
		if ((i = read()) < 0)
			return null;
		while (i != '\n') {
			// Each byte becomes one char directly, with no charset decoding.
			buffer.append((char) i);
			if ((i = read()) < 0)
				break;
		}
		String s = buffer.toString();
		if (s.length() > 0 && s.charAt(s.length() - 1) == '\r')
			s = s.substring(0, s.length() - 1);
		return s;
	}

	LineReader2(byte[] buffer) {
		super(buffer);
	}
}
