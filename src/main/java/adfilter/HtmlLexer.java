package adfilter;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Splits an HTML page into text, tags, comments, directives and script text.
 * The raw bytes of all tokens together are the page exactly as read.
 */
final class HtmlLexer {

	/** Token types */
	static final int TEXT = 1, TAG = 2, COMMENT = 3, DIRECTIVE = 4, SCRIPT_TEXT = 5, END = 6;

	/** Set in the tag type of an end tag */
	static final int MASK = 0x80000000;

	/** Tag type of a SCRIPT_TEXT token */
	static final int SCRIPT_BODY = 0x7fffffff;

	/** Tag types; each is the index of its name in NAMES */
	static final int ANCHOR = 1, IFRAME = 2, LAYER = 3, ILAYER = 4, APPLET = 5, FORM = 6, TEXTAREA = 7,
		BUTTON = 8, LABEL = 9, STYLE = 10, FRAMESET = 11, SPAN = 12, IMAGE = 13, BLINK = 14,
		MARQUEE = 15, IMG = 16, META = 17, BASE = 18, INPUT = 19, SELECT = 20, SCRIPT_TAG = 21,
		OBJECT = 22, EMBED = 23, BODY = 24, BASEFONT = 25, VIDEO = 26, SOUND = 27, FRAME = 28,
		NOFRAMES = 29, HEAD = 30, TITLE = 31, XMP = 32, TOOLBAR = 33, NOSCRIPT = 34, CENTER = 35,
		HTML = 36, TABLE = 37, TABLE_ROW = 38, LINK = 39, OPTION = 40, DIV = 41, HR = 42, ISINDEX = 43,
		INPUT_IMAGE = 44, OTHER = 45;

	/*
	 * BASEFONT, a body-wide setting, is placed before the toolbar; the literal content of XMP is
	 * copied through like a style section; INPUT_IMAGE is <input type=image>, which HtmlFilter
	 * checks as an image.
	 */
	private static final String NAMES[] = { null, "a", "iframe", "layer", "ilayer", "applet", "form",
		"textarea", "button", "label", "style", "frameset", "span", "image", "blink", "marquee", "img",
		"meta", "base", "input", "select", "script", "object", "embed", "body", "basefont", "video",
		"bgsound", "frame", "noframes", "head", "title", "xmp", "toolbar", "noscript", "center", "html",
		"table", "tr", "link", "option", "div", "hr", "isindex" };

	/** End tag types */
	static final int ANCHOR_END = ANCHOR | MASK, ANCHOR_CLOSE = ANCHOR | MASK, IFRAME_END = IFRAME | MASK,
		LAYER_END = LAYER | MASK, ILAYER_END = ILAYER | MASK, APPLET_END = APPLET | MASK,
		FORM_END = FORM | MASK, TEXTAREA_END = TEXTAREA | MASK, BUTTON_END = BUTTON | MASK,
		LABEL_END = LABEL | MASK, STYLE_END = STYLE | MASK, FRAMESET_END = FRAMESET | MASK,
		SPAN_END = SPAN | MASK, IMAGE_END = IMAGE | MASK, BLINK_END = BLINK | MASK,
		MARQUEE_END = MARQUEE | MASK, XMP_END = XMP | MASK;

	private static Hashtable tagCodes = new Hashtable();
	static {
		for (int i = 1; i < NAMES.length; i++)
			tagCodes.put(NAMES[i], new Integer(i));
	}

	/** Escape tracker fed with every byte read */
	CharsetEscapeFilter charsetFilter;

	/** Current token type, and tag type (0 if neither a tag nor script text) */
	int tokenType, tagType;

	/** Text between < and > and lower-case name of the current tag, else null */
	String tagText, tagName;

	/** Bytes of the current token as read, or as rebuilt by setAttributes */
	byte rawBytes[];
	int rawLength;

	private InputStream in;
	private boolean eof;

	/** Bytes read ahead (already fed to charsetFilter), last in first out */
	private int back[] = new int[8];
	private int backCount;

	/** A tag's < has been read; the tag is the next token */
	private boolean tagOpen;

	/** The last tag opened a script; script text comes next */
	private boolean inScript;

	HtmlLexer(InputStream in, CharsetEscapeFilter filter) {
		this.in = in;
		this.charsetFilter = filter;
	}

	private int read() throws IOException {
		if (backCount > 0)
			return back[--backCount];
		int b = eof ? -1 : in.read();
		if (b == -1)
			eof = true;
		else
			charsetFilter.feed(b);
		return b;
	}

	private static boolean isSpace(int c) {
		return c == ' ' || c == '\t' || c == '\r' || c == '\n' || c == '\f';
	}

	/**
	 * True if the given bytes are all white space (or there are none).
	 */
	static boolean isWhitespace(byte b[], int off, int len) {
		for (int i = off; i < off + len; i++)
			if (!isSpace(b[i]))
				return false;
		return true;
	}

	/**
	 * Reads the next token.
	 *
	 * @return the token type, END once the input is used up
	 */
	int nextToken() throws IOException {
		ByteArrayBuilder raw = new ByteArrayBuilder();
		tagText = tagName = null;
		tagType = 0;
		if (inScript) {
			inScript = false;
			tokenType = SCRIPT_TEXT;
			tagType = SCRIPT_BODY;
			readScript(raw);
		} else {
			if (!tagOpen)
				readText(raw);
			if (raw.size() > 0)
				tokenType = TEXT;
			else if (tagOpen) {
				tagOpen = false;
				readTag(raw);
			} else
				tokenType = END;
		}
		rawBytes = raw.toByteArray();
		rawLength = rawBytes.length;
		return tokenType;
	}

	// text up to a < followed by a letter, /, ! or ?
	private void readText(ByteArrayBuilder raw) throws IOException {
		int b;
		while ((b = read()) != -1) {
			if (charsetFilter.matchesChar(b, '<')) {
				int c = read();
				if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c == '/' || c == '!' || c == '?') {
					back[backCount++] = c;
					tagOpen = true;
					return;
				}
				if (c != -1)
					back[backCount++] = c;
			}
			raw.appendByte((byte) b);
		}
	}

	// script text up to its </script
	private void readScript(ByteArrayBuilder raw) throws IOException {
		int b;
		while ((b = read()) != -1) {
			if (charsetFilter.matchesChar(b, '<')) {
				String s = "";
				int c = -1;
				while (s.length() < 7 && (c = read()) != -1 && Character.toLowerCase((char) c) == "/script".charAt(s.length()))
					s += (char) c;
				if (s.length() == 7) {
					for (int i = 6; i >= 0; i--)
						back[backCount++] = s.charAt(i);
					tagOpen = true;
					return;
				}
				if (c != -1)
					back[backCount++] = c;
				raw.appendByte((byte) b).appendString(s);
				continue;
			}
			raw.appendByte((byte) b);
		}
	}

	// a tag, comment or directive, whose < has been read
	private void readTag(ByteArrayBuilder raw) throws IOException {
		raw.appendByte((byte) '<');
		int b = read();
		boolean markup = (b == '!' || b == '?');
		boolean closed = false;
		int quote = 0, last = 0;
		for (; b != -1; b = read()) {
			raw.appendByte((byte) b);
			if (quote != 0) {
				if (charsetFilter.matchesChar(b, quote))
					quote = 0;
			} else if (charsetFilter.matchesChar(b, '>')) {
				// a comment ends only with -->
				String s = raw.toString();
				if (!s.startsWith("<!--") || s.length() >= 7 && s.endsWith("-->")) {
					closed = true;
					break;
				}
			} else if (!markup && last == '=' && (charsetFilter.matchesChar(b, '"') || charsetFilter.matchesChar(b, '\'')))
				quote = b;
			if (!isSpace(b))
				last = b;
		}
		String s = raw.toString();
		if (markup) {
			tokenType = s.startsWith("<!--") ? COMMENT : DIRECTIVE;
			return;
		}
		tokenType = TAG;
		tagText = s.substring(1, closed ? s.length() - 1 : s.length());
		int start = tagText.startsWith("/") ? 1 : 0;
		tagName = tagText.substring(start, nameEnd(tagText)).toLowerCase();
		Integer code = (Integer) tagCodes.get(tagName);
		tagType = (code == null ? OTHER : code.intValue());
		if (tagType == INPUT && "image".equalsIgnoreCase((String) getAttributes().get("type")))
			tagType = INPUT_IMAGE;
		if (start == 1)
			tagType |= MASK;
		else if (tagType == SCRIPT_TAG)
			inScript = true;
	}

	// index just past the (optionally /-prefixed) tag name
	private static int nameEnd(String t) {
		int i = t.startsWith("/") ? 1 : 0;
		while (i < t.length() && !isSpace(t.charAt(i)) && t.charAt(i) != '/')
			i++;
		return i;
	}

	/**
	 * Returns the current tag's attributes: lower-case names mapped to
	 * values without quotes, "" for a bare attribute.
	 */
	Hashtable getAttributes() {
		Hashtable h = new Hashtable();
		if (tagText == null)
			return h;
		String t = tagText;
		int n = t.length();
		int i = nameEnd(t);
		while (true) {
			while (i < n && (isSpace(t.charAt(i)) || t.charAt(i) == '/'))
				i++;
			if (i >= n)
				break;
			int s = i;
			while (i < n && !isSpace(t.charAt(i)) && t.charAt(i) != '=' && t.charAt(i) != '/')
				i++;
			String name = t.substring(s, i).toLowerCase();
			while (i < n && isSpace(t.charAt(i)))
				i++;
			String val = "";
			if (i < n && t.charAt(i) == '=') {
				for (i++; i < n && isSpace(t.charAt(i)); i++)
					;
				char c;
				if (i < n && ((c = t.charAt(i)) == '"' || c == '\'')) {
					int e = t.indexOf(c, i + 1);
					if (e == -1)
						e = n;
					val = t.substring(i + 1, e);
					i = e + 1;
				} else {
					for (s = i; i < n && !isSpace(t.charAt(i)); i++)
						;
					val = t.substring(s, i);
				}
			}
			if (name.length() > 0 && !h.containsKey(name))
				h.put(name, val);
		}
		return h;
	}

	/**
	 * Rebuilds the current tag from its name and the given attributes;
	 * a tag whose attributes are unchanged keeps its bytes as read.
	 */
	void setAttributes(Hashtable attrs) {
		if (attrs.equals(getAttributes()))
			return;
		StringBuffer sb = new StringBuffer(tagText.substring(0, nameEnd(tagText)));
		for (Enumeration e = attrs.keys(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			String val = (String) attrs.get(key);
			sb.append(' ').append(key);
			if (val.length() > 0)
				sb.append(val.indexOf('"') == -1 ? "=\"" + val + "\"" : "='" + val + "'");
		}
		tagText = sb.toString();
		rawBytes = new ByteArrayBuilder("<" + tagText + ">").toByteArray();
		rawLength = rawBytes.length;
	}
}
