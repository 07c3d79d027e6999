package adfilter;

import java.io.BufferedInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/***********************************************************************
* This filter does a simple decryption of its input, it's useful if you *
* want to store some information (such as passwords) in a configuration
* file, without being seen by everybody, viewing the file.
* The decryption is only carried out if the input stream starts with a
* specific 3 byte signature, i.e. this filter can be used on either
* encrypted or plain files.
**********************************************************************/

class XorInputStream extends FilterInputStream
{
	private static int XOR_KEY = 223;

	private int keyState;
	private byte[] HEADER = { 6, 23, 77 };
	private boolean decoding;

	private void readHeader(boolean acceptPlain) throws IOException
	{
		// mark/reset works because the constructor wraps the input in a BufferedInputStream. The
		// limit covers just the header.
		in.mark(HEADER.length);
		for(int i = 0; i < HEADER.length; i++)
			if(in.read() != HEADER[i])
			{
				if(acceptPlain)
				{
					in.reset();
					decoding = false;
					return;
				}
				// Thrown with up to three header bytes already consumed, so the stream cannot be
				// reused.
				throw new StreamException();
			}

		decoding = true;
	}

	public int read() throws IOException
	{
		if(!decoding)
			return super.read();
		else
			return keyState =
					(in.read() ^ keyState);
	}

	public int read(byte[] b, int off, int len) throws IOException
	{
		if(!decoding)
			return super.read(b, off, len);
		else
		{
			// At end of stream count is -1, so the loop is skipped and -1 is returned.
			int count = in.read(b, off, len);
			for(int i = 0; i < count; i++)
			{
				keyState = (b[off + i] ^= keyState) & 0xFF;
			}
			return count;
		}
	}

	// test routine:
	public static void main(String[] args) throws Exception
	{
		XorInputStream xis =
				new XorInputStream(System.in, true);
		int r;
		while((r = xis.read()) >= 0)
			System.out.write(r);
		System.out.flush();
	}

	public XorInputStream(InputStream in) throws IOException
	{
		this(in, false);
	}

	/**
	 * you can determine whether plain input is accepted or an exception
	 * is thrown if this constructor detects, that the input doesn't start
	 * with the xor header.
	 */
	public XorInputStream(InputStream in, boolean acceptPlain)
			throws IOException
	{
		super(new BufferedInputStream(in));
		readHeader(acceptPlain);
		// This is set after the header check, so the header bytes never pass through the key.
		keyState = XOR_KEY;
	}
}
