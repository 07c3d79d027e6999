package adfilter;

import java.io.IOException;
import java.io.InputStream;

/**
 * Buffered, line-oriented reader over an <CODE>InputStream</CODE>.
 * This class is not synchronized; its methods are not thread-safe.
 */

public final class LineReader extends PeekInputStream
{
	byte[] lineBuffer = new byte[4096];

	/**
	 * Doubles the size until it reaches len, keeping the existing content.
	 */
	private void growBuffer(int len)
	{
		int growTo;

		for (growTo = lineBuffer.length; growTo < len; growTo *= 2);

		byte[] growBuffer = new byte[growTo];
		System.arraycopy(lineBuffer, 0, growBuffer, 0, lineBuffer.length);
		lineBuffer = growBuffer;
	}

	/**
	 * Reads a line without its terminator; returns null at end of stream.
	 */
	public String readLine()
		throws IOException
	{
		return readLine(false);
	}

	/**
	 * Accepts LF, CR-LF or a bare CR as the terminator. A final line with no terminator is still
	 * returned. It returns null only at end of stream with nothing collected.
	 */
	public String readLine(boolean includeTerminator)
		throws IOException
	{
		int offset = 0;

		for (;;)
		{
			// ensure we have at least one character - if EOF, ignore trailing line (no EOL to signify full line)
			if (count <= pos)
			{
				fill();
				if (count <= pos)
					return offset > 0 ? new String(lineBuffer, 0, 0, offset) : null;
			}

			int start = pos;
			// here, we MUST have at least one character
			while (true)
			{
				if (pos >= count)
				{
					if ((offset + pos - start) >= lineBuffer.length + 1)
						growBuffer(offset + pos - start);
					// The partial line is saved before fill() overwrites buf.
					System.arraycopy(buf, start, lineBuffer, offset, pos - start);
					offset += (pos - start);
					// terminating end-of-line was not found; get another buffer
					break;
				}
				if (buf[pos] == '\n' || buf[pos] == '\r')
				{
					// we have found terminating end-of-line
					if (includeTerminator)
					{
						// CR must be followed by LF for netasc end-of-line -
						// check for this before testing for CR;
						// if LF is not present, "peek" will return -1
						if (buf[++pos - 1] == '\r' && peek() == '\n')
							// CR-LF: include both
							pos++;
						if ((offset + pos - start) >= lineBuffer.length + 1)
							growBuffer(offset + pos - start);
						System.arraycopy(buf, start, lineBuffer, offset, pos - start);
						offset += (pos - start);
						// A high byte of 0 maps each byte to one char.
						return new String(lineBuffer, 0, 0, offset);
					}
					if ((offset + pos - start) >= lineBuffer.length + 1)
						growBuffer(offset + pos - start);
					System.arraycopy(buf, start, lineBuffer, offset, pos - start);
					offset += pos - start;
					// location `pos' MUST contains CR or LF -
					// now test for CR-LF sequence, CR end-of-line
					// (invalid), or LF end-of-line; `peek' returns
					// -1 if EOF
					pos++;
					// peek() returns -1 at end of stream, so a CR at the very end still ends the
					// line. CR-LF is consumed as one terminator.
					if (buf[pos - 1] == '\r' && peek() == '\n')
						// CR-LF
						pos++;
					return new String(lineBuffer, 0, 0, offset);
				}
				else
				{
					pos++;
					// continue outer iteration
					// (kept separate for readability)
					continue;
				}
			} // end inner loop
		} // end outer loop
	}

	/**
	 * Repeatedly calls <CODE><B>read(buf, offset + nread, length - nread)</B></CODE> until <CODE>length</CODE> bytes have been read or all bytes in the input stream have been exhausted (that is, until end-of-stream has been reached).
	 */
	public int readBlock(byte[] buf, int offset, int length)
		throws IOException
	{
		// Returns length, or fewer bytes at end of stream, or -1 if nothing was read. A length of
		// 0 also yields -1. An IOException after some bytes is swallowed and the count returned.
		int nread = 0, last;

		try
		{
			for (;;)
			{
				last = read(buf, offset + nread, length - nread);

				// check return code
				if (last <= 0)
				{
					// end-of-stream (or error) reached:  return total read or -1
					return nread > 0 ? nread : -1;
				}

				if ((nread += last) == length)
				{
					// sufficient length read:  return length
					return length;
				}
			}
		}
		catch (IOException e)
		{
			// return total read, if it exceeds 0
			if (nread > 0)
				return nread;

			// otherwise, rethrow the exception
			throw e;
		}
	}

	public LineReader(InputStream delegate)
	{
		super(delegate);
	}

	public LineReader(InputStream delegate, int bufsize)
	{
		super(delegate, bufsize);
	}

	public static void runDemo(String[] args)
	{
		try
		{
			// The 4-byte buffer makes most lines span several fills, exercising the copy path.
			LineReader lr = new LineReader(System.in, 4);
			String s;

			while ((s = lr.readLine()) != null)
			{
				System.out.println("\"" + s + "\"");
			}

			lr.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
