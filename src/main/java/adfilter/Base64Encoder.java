package adfilter;

import java.util.Base64;

/** Base64 of a string's 8-bit chars, as the Basic authorization value needs it. */
final class Base64Encoder
{
	static String encode(String s) {
		byte[] b = new byte[s.length()];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) s.charAt(i);
		return Base64.getEncoder().encodeToString(b);
	}
}
