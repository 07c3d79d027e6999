package adfilter;

/** 
 * Represents a string of characters that can be easily modified.
 */
final class StringReplacer {
	protected String text;

	/** Creates an identical copy of the source string */
	public StringReplacer(String sourceString) {
		text = sourceString;
	}

	/** Builds the text from a byte array, using each byte as one character */
	public StringReplacer(byte[] sourceArray) {
		// Each byte becomes one char whose high byte is zero.
		text = new String(sourceArray, 0);
	}

	public StringReplacer(byte[] sourceArray, int offset, int length) {
		text = new String(sourceArray, 0, offset, length);
	}

	/**
	 * Needs two arguments: the text to find and its replacement, applied to every line of standard
	 * input.
	 */
	public static void replaceStdin(String[] args) {
		String line;
		LineReader rdr = new LineReader(System.in);
		try {
			while ((line = rdr.readLine()) != null) {
				StringReplacer replacer = new StringReplacer(line);
				replacer.replaceAllOccurrences(args[0], args[1]);
				System.out.println(replacer.toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static String replaceAll(String s, String a, String b) {
		StringReplacer r = new StringReplacer(s);
		r.replaceAllOccurrences(a, b);
		return r.toString();
	}

	/**
	 * Deletes length characters beginning at start, replacing them with data;
	 * returns the index just past the inserted data
	 */
	public int replaceRange(int startOffset, int length, String data) {
		try {
			// A null replacement just deletes the range and returns its start.
			if (data != null) {
				text = text.substring(0, startOffset)
						+ data
						+ text.substring(startOffset
								+ length);
				return startOffset + data.length();
			} else {
				text = text.substring(0, startOffset)
						+ text.substring(startOffset
								+ length);
				return startOffset;
			}
		} catch (StringIndexOutOfBoundsException e) {
			// Rethrown with the offsets and the current length so the failing call can be
			// identified.
			throw new StringIndexOutOfBoundsException(e.getMessage()
					+ " replacing " + length + " bytes at " + startOffset + " ("
					+ text.length() + ") with " + data);
		}
	}

	/** 
	 * Replaces the first occurrence of "a" with "b".
	 * Returns the index just past the replacement, or -1 if "a" was not found.
	 */
	public int replaceFirst(String a, String b) {
		int index;
		if ((index = text.indexOf(a)) != -1)
			return replaceRange(index, a.length(), b);
		else
			return -1;
	}

	/** 
	 * Replaces the first occurrence of "a" with "b", matching against the
	 * lower-cased text ("a" must be lower case).
	 * Returns the index just past the replacement, or -1 if "a" was not found.
	 */
	public int replaceFirstIgnoreCase(String a, String b) {
		int index;
		if ((index = text.toLowerCase().indexOf(a)) != -1)
			return replaceRange(index, a.length(), b);
		else
			return -1;
	}

	/** Searches for all occurrences of "a" and replaces them with "b" */
	public void replaceAllOccurrences(String a, String b) {
		int index, startingIndex = 0;

		// The search resumes after the inserted text, so a replacement containing "a" is not
		// rescanned. For example, "aa" with "a" to "ab" gives "abab".
		while ((index = text.indexOf(a, startingIndex)) != -1)
			startingIndex = replaceRange(index, a.length(), b);
	}

	/**
	 * Replaces the first occurrence of "s" with "true" or "false";
	 * returns as replaceFirst() does.
	 */
	public int replaceBoolean(String s, boolean b) {
		return replaceFirst(s, b ? "true" : "false");
	}

	/** Returns the current text */
	public String toString() {
		return text;
	}
}
