package adfilter;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class CrlfOutputStream extends FilterOutputStream {
	static final byte[] CRLF = { 0x0d, 0x0a };
	/**
	 * With CRLF on, offset 0 and length 2 write both bytes. With it off, offset 1 and length 1
	 * write only the line feed.
	 */
	int crlfOffset;
	int crlfLength;


/**************************************************************************
*	Turn CRLF instead of LF on or off.
*************************************************************************/

	public void setCrlfEnabled (boolean value) {
		crlfOffset = (value ? 0 : 1);
		crlfLength = 2 - crlfOffset;
	}


/**************************************************************************
*	Write an array of bytes to the output stream but do not change them.
*************************************************************************/

	public void write (byte[] b, int offset, int length) throws IOException {
		// Passes the whole range to the wrapped stream in one call, instead of byte by byte as
		// FilterOutputStream does.
		out.write (b, offset, length);
	}


/**************************************************************************
*	Write a string to the output stream.
*************************************************************************/

	public void writeLine (String line) throws IOException {
		// Writes only the string's bytes, with no line ending added; a null line writes nothing.
		if (line != null) {
			byte [] buffer = new ByteArrayBuilder(line).toByteArray();
			out.write (buffer, 0, buffer.length);
		}
	}


/**************************************************************************
*	Write a carriage return / line feed combination, or only the line
*	feed when CRLF is turned off.
*************************************************************************/

	public void newLine () throws IOException {
		out.write(CRLF, crlfOffset, crlfLength);
	}


/**************************************************************************
*	Write a string plus a newline character.
*************************************************************************/

	public void writeLineAndNewline (String line) throws IOException {
		if (line != null) {
			byte [] buffer = new ByteArrayBuilder(line).toByteArray();
			out.write(buffer, 0, buffer.length);
		}
		out.write(CRLF, crlfOffset, crlfLength);
	}


/**************************************************************************
*	Constructor; CRLF is on by default.
*************************************************************************/

	public CrlfOutputStream (OutputStream out) {
		super (out);
		this.setCrlfEnabled (true);
	}

}
