package adfilter;

import java.io.ByteArrayOutputStream;
import java.net.MalformedURLException;

final class UrlDecoder
{
	/**
	 * '+' becomes a space and "%XY" becomes one byte. An escape cut short at the end, or one
	 * without two hex digits, raises MalformedURLException with its position. The bytes are
	 * turned into text with the platform default charset.
	 */
	public static String decode(String s)
		throws MalformedURLException
	{
		ByteArrayOutputStream decodeBAOS = new ByteArrayOutputStream(s.length());
		char char1, char2, char3;
		int i = 0, decodeOffset = 0;

		try
		{
			for (i = 0; i < s.length(); i++)
			{
				char3 = s.charAt(i);

				if (char3 == '+')
					char3 = ' ';
				else if (char3 == '%')
				{
					// decode three-char sequence
					char1 = s.charAt(i + 1);
					char2 = s.charAt(i + 2);
					if (Character.digit(char1, 16) < 0 || Character.digit(char2, 16) < 0)
						throw new MalformedURLException("syntax error decoding " + s + " at position " + i);
					char3 = (char) ((((Character.digit(char1, 16)) & 0x0F) << 4)
						+ ((Character.digit(char2, 16)) & 0x0F));
					i += 2;
				}

				// Chars above 0xFF keep only their low byte.
				decodeBAOS.write(char3 & 0xFF);
			}
		}
		catch (StringIndexOutOfBoundsException siooblex)
		{
			throw new MalformedURLException("syntax error decoding " + s + " at position " + i);
		}

		return decodeBAOS.toString();
	}

	private UrlDecoder()
	{
	}
}
