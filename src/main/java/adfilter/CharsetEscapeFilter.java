/*
 * Tracks a three-byte escape state in a byte stream so that matchesChar can refuse matches while
 * the stream is inside an escaped run. The constructor reads the charset from a Content-Type
 * value. feed must then be called with each byte in order, and it tracks state only when
 * Cop.isJapanese is set or the charset is iso-2022-jp.
 */
package adfilter;

import java.util.StringTokenizer;

class CharsetEscapeFilter {

	private static final int PLAIN = 0;
	private static final int ESCAPED = 1;
	
	private String charset = null;
	private boolean isIso2022Jp = false;
	
	private int inJisMode = PLAIN;
	private int escapeBytes[] = new int[3];
	private int escapeIndex = 0;

	/**
	 * Returns false for every byte while in ESCAPED mode, so callers see no single-byte matches
	 * inside an escaped run.
	 */
	boolean matchesChar(int b, int chr) {
		if (inJisMode != PLAIN) return false;
		return b == chr;
	}
	
	/**
	 * Lower-cases the whole value and keeps the last charset= parameter among the
	 * semicolon-separated parts; e.g. "text/html; Charset=ISO-2022-JP" gives "iso-2022-jp".
	 * Without a charset parameter the field keeps its earlier value.
	 */
	void parseCharset(String contentType) {
		contentType = contentType.toLowerCase();
		String attr = null;
		int i;
		StringTokenizer t = new StringTokenizer(contentType, ";");
		while (t.hasMoreTokens()) {
			attr = t.nextToken();
			if ((i = attr.indexOf('=')) >= 0) {
				if (attr.substring(0, i).trim().equals("charset")) {
					charset = attr.substring(i + 1).trim();
				}
			}
		}
		isIso2022Jp = false;
		if ("iso-2022-jp".equals(charset)) {
			isIso2022Jp = true;
		}
	}
	
	/**
	 * The sequence 27, 36, then 64 or 66 enters ESCAPED, and 27, 40, then 66 or 74 returns to
	 * PLAIN. A wrong second byte restarts the match, and step three always resets escapeIndex,
	 * with escapeBytes[1] holding the middle byte.
	 */
	void feed(int i) {
		if (!Cop.isJapanese && !isIso2022Jp) return;
		switch (escapeIndex) {
			case 0:
				if (i == 27) escapeIndex++;
				break;
			case 1:
				if (i == 36 || i == 40) { escapeBytes[escapeIndex++] = i; }
				else escapeIndex = 0;
				break;
			case 2:
				if (escapeBytes[1] == 36 && (i == 64 || i == 66)) {
					inJisMode = ESCAPED;
				}
				else if (escapeBytes[1] == 40 && (i == 66 || i == 74)) {
					inJisMode = PLAIN;
				}
				escapeIndex = 0;
		}
	}

	/**
	 * A null content type leaves charset null and isIso2022Jp false.
	 */
	CharsetEscapeFilter(String contentType) {
		if (contentType == null) return;
		parseCharset(contentType);
	}
}
