package adfilter;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digest as the license code uses it. Two sets of names are in use for the same steps:
 * reset/init, encodeWords/encode, transform/update, addLine/updateString, and
 * finish/hexDigest/digest to read the result.
 */
final class MD5
{
	private final MessageDigest md;

	MD5() {
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e.toString());
		}
	}

	void reset() { md.reset(); }

	void init() { md.reset(); }

	/** Stores the low 32 bits of each word as four little-endian bytes, len bytes in all. */
	void encodeWords(byte[] out, long[] words, int len) {
		for (int i = 0; i < len; i++)
			out[i] = (byte) (words[i / 4] >>> (8 * (i % 4)));
	}

	void encode(byte[] out, long[] words, int len) { encodeWords(out, words, len); }

	void transform(byte[] b, int len) { md.update(b, 0, len); }

	void update(byte[] b, int len) { md.update(b, 0, len); }

	/** Adds the string as its 8-bit chars. */
	void addLine(String s) {
		for (int i = 0; i < s.length(); i++)
			md.update((byte) s.charAt(i));
	}

	void updateString(String s) { addLine(s); }

	/** Adds s, when there is one, and returns the lower-case hex digest. */
	String finish(String s) {
		if (s != null)
			addLine(s);
		return hexDigest(null);
	}

	/** The 16 digest bytes, also copied into buf when one is given. */
	byte[] digest(byte[] buf) {
		byte[] d = md.digest();
		if (buf != null)
			System.arraycopy(d, 0, buf, 0, d.length);
		return d;
	}

	/** The lower-case hex digest, also written into the 32-byte buf when one is given. */
	String hexDigest(byte[] buf) {
		byte[] d = md.digest();
		StringBuffer sb = new StringBuffer(32);
		for (int i = 0; i < d.length; i++) {
			sb.append(Character.forDigit((d[i] >> 4) & 15, 16));
			sb.append(Character.forDigit(d[i] & 15, 16));
		}
		String hex = sb.toString();
		if (buf != null)
			for (int i = 0; i < 32; i++)
				buf[i] = (byte) hex.charAt(i);
		return hex;
	}
}
