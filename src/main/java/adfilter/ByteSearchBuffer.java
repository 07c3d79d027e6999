/*
 * Searches the first length bytes of a byte array for a byte sequence, either forward, backward,
 * or with ASCII case folded, and finds the nearest non-whitespace byte on either side of a
 * position. The String overloads turn the text into bytes through ByteArrayBuilder and hand them
 * to the byte-array forms, which do all the matching. Each search returns the start index of the
 * match, or -1 when there is none.
 */
package adfilter;

public class ByteSearchBuffer
{
	byte[] data;
	/**
	 * Forward searches stop at this bound, which may be smaller than data.length.
	 */
	int length;

	public byte nextNonWhitespace(int offset)
	{
		for (int i = offset; i < length; i++)
			if (data[i] != ' '
			&& data[i] != '\t'
			&& data[i] != '\r'
			&& data[i] != '\n')
			return data[i];
		// Returned when only space, tab, CR or LF lie from offset up to length.
		return (byte) -1;
	}

	public byte previousNonWhitespace(int offset)
	{
		for (int i = offset - 1; i >= 0; i--)
			if (data[i] != ' '
			&& data[i] != '\t'
			&& data[i] != '\r'
			&& data[i] != '\n')
			return data[i];
		return (byte) -1;
	}

	public int indexOf(byte[] search)
	{
		return indexOf(search, 0);
	}

	public int indexOf(String search)
	{
		return indexOf((new ByteArrayBuilder(search)).toByteArray(), 0);
	}

	public int indexOf(String search, int offset)
	{
		return indexOf((new ByteArrayBuilder(search)).toByteArray(), offset);
	}

	public int indexOf(byte[] search, int offset)
	{
		// The last start tried is length - search.length, so data[i + j] stays below length; for
		// example, length 10 and a 3-byte search try starts 0 through 7.
		for (int i = offset; i < length - search.length + 1; i++)
		{
			if (data[i] != search[0])
			{
				continue;
			}
			int j;
			for (j = 1; j < search.length; j++)
			{
				if (data[i + j] != search[j])
				{
					// mismatch; keep looking
					break;
				}
			}
			if (j >= search.length)
			{
				// match
				return i;
			}
		}
		return -1;
	}

	public int lastIndexOf(byte[] search)
	{
		return lastIndexOf(search, search.length);
	}

	public int lastIndexOf(String search)
	{
		return lastIndexOf((new ByteArrayBuilder(search)).toByteArray(), search.length());
	}

	public int lastIndexOf(String search, int offset)
	{
		return lastIndexOf((new ByteArrayBuilder(search)).toByteArray(), offset);
	}

	public int lastIndexOf(byte[] search, int offset)
	{
		// An offset too close to the end is pulled back to length - search.length - 1; for
		// example, length 10 and a 3-byte search start at 6.
		if (offset + search.length >= length)
			offset = length - search.length - 1;

		// offset = the last point at which search could possibly
		// begin while remaining within our buffer
		// (indexed by data byte number);
		// in other words, we can hit an array bounds error if we
		// begin trying to match bytes after this point
		int i, j;
		for (i = offset; i > 0; i--)
		{
			if (data[i] != search[0])
			{
				continue;
			}
			for (j = 1; j < search.length; j++)
			{
				if (data[i + j] != search[j])
				{
					// mismatch; keep looking
					break;
				}
			}
			if (j >= search.length)
			{
				// match
				return i;
			}
		}
		return -1;
	}

	public int indexOfIgnoreCase(byte[] search)
	{
		return indexOfIgnoreCase(search, 0);
	}

	public int indexOfIgnoreCase(String search)
	{
		return indexOfIgnoreCase((new ByteArrayBuilder(search)).toByteArray(), 0);
	}

	public int indexOfIgnoreCase(String search, int offset)
	{
		return indexOfIgnoreCase((new ByteArrayBuilder(search)).toByteArray(), offset);
	}

	public int indexOfIgnoreCase(byte[] search, int offset)
	{
		for (int i = offset; i < length - search.length + 1; i++)
		{
			// Masking with 0xDF clears bit 5, so 'a' (0x61) and 'A' (0x41) compare equal; any
			// other byte pair that differs only in that bit matches too.
			if ((data[i] & (byte) 0xDF) != (search[0] & (byte) 0xDF))
			{
				continue;
			}
			int j;
			for (j = 1; j < search.length; j++)
			{
				if ((data[i + j] & (byte) 0xDF) != (search[j] & (byte) 0xDF))
				{
					// mismatch; keep looking
					break;
				}
			}
			if (j >= search.length)
			{
				// match
				return i;
			}
		}
		return -1;
	}

	/**
	 * With copy false the caller's array is shared, so later writes to it show up in searches.
	 * With copy true, only the first length bytes are copied.
	 */
	public ByteSearchBuffer(byte[] data, int length, boolean copy)
	{
		this.length = length;

		if (copy)
		{
			this.data = new byte[length];
			System.arraycopy(data, 0, this.data, 0, length);
		}
		else
			this.data = data;
	}

	public static void runSearchTest(String[] args)
	{
		try
		{
			// The first stdin line is the text to search; each later line is looked up
			// case-insensitively and its index is printed.
			LineReader reader = new LineReader(System.in);
			byte[] b = new ByteArrayBuilder(reader.readLine()).toByteArray();
			ByteSearchBuffer ssb = new ByteSearchBuffer(b, b.length, false);
			String s;

			while ((s = reader.readLine()) != null)
			{
				System.out.println(ssb.indexOfIgnoreCase(s));
			}
		}
		catch (Exception e)
		{
			e.printStackTrace(System.out);
		}
	}
}
