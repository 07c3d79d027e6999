/*
 * Counts filtered items (the types in typeNames) per host, per request URL and in a totals row,
 * and renders those counts as HTML pages. logRequest is the entry point. It shortens the host
 * name, applies aliases read by loadAliases, optionally echoes and buffers a log line, then calls
 * recordHit on three tables in the shared static hostStats map. handleStatsRequest and serveLog
 * turn that state into the /info/stats and /info/log pages. buildHostSummary gives a one-line
 * summary for a single URL. hostStats and totals are set at class load, optionally from
 * StatsStore, and clearStats replaces both together.
 */
package adfilter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

final class AdStats
{
	public final static String TYPE_ADS = "Ads",
			TYPE_ANIMS = "Anims",
			TYPE_COOKIES = "Cookies",
			TYPE_JAVA = "Java", TYPE_JAVASCRIPT = "JavaScript",
			TYPE_BACKGROUNDS = "Backgrounds",
			TYPE_REFRESH = "Refresh",
			TYPE_POPUPS = "Popups";

	/**
	 * Maps the totals key, shortened host names and full URL strings to inner tables, with Integer
	 * counts under "<type>-count" and Vectors of detail strings under "<type>-detail".
	 */
	static Hashtable hostStats;
	/**
	 * The inner table stored under TOTALS_KEY in hostStats; clearStats and the static block
	 * reassign both fields so they stay linked.
	 */
	static Hashtable totals;
	/**
	 * This order sets the column order of the stats table and the index used for soundFlags and
	 * alert sounds.
	 */
	static String[] typeNames =
	{
			TYPE_ADS, TYPE_ANIMS, TYPE_REFRESH, TYPE_BACKGROUNDS,
			TYPE_JAVA, TYPE_JAVASCRIPT, TYPE_COOKIES, TYPE_POPUPS
	};

	/**
	 * Key of the totals row; it holds markup, so it is written unescaped and skipped in the
	 * per-host loop.
	 */
	static final String TOTALS_KEY = "<b>Totals:</b>";

	// hashtable for mapping host names to more intuitive equivalents....
	static Hashtable hostAliases = new Hashtable();

	// public interface:

	public static void clearStats()
	{
		// A new map is created rather than the old one emptied, so tables already captured
		// elsewhere, such as a shallow clone in StatsStore, keep their counts.
		hostStats = new Hashtable();
		totals = getOrCreateTable(hostStats, TOTALS_KEY);
	}

	/**
	 * Declared after typeNames because static initializers run in textual order; placed above it,
	 * typeNames.length would be read while the array is still null.
	 */
	private static Hashtable typeIndexes = new Hashtable(typeNames.length);

	static
	{
		for(int i = 0; i < typeNames.length; ++i)
			typeIndexes.put(typeNames[i], new Integer(i));

		// if not persistent clear history from previous runs
		hostStats = AppConfig.persistentStats ?
				StatsStore.load().snapshot() : new Hashtable();
		// Adds a totals row if the restored map has none.
		totals = getOrCreateTable(hostStats, TOTALS_KEY);
	}

	/**
	 * Replaces the five HTML-special characters with entities, so host names and log lines show as
	 * text rather than as markup; for example, a<b becomes a&lt;b.
	 */
	private static String escapeHtml(String s)
	{
		StringBuffer out = new StringBuffer(s.length());
		for(int i = 0; i < s.length(); ++i)
		{
			char c = s.charAt(i);
			switch(c)
			{
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}

	/**
	 * Returns the inner table for keyStr and inserts an empty one first if it is absent, so
	 * callers that only read (buildHostSummary, the stats page) can still add empty entries.
	 */
	private static Hashtable getOrCreateTable(Hashtable hashTable,
			String keyStr)
	{
		Hashtable table = (Hashtable) hashTable.get(keyStr);
		if(null == table)
		{
			table = new Hashtable();
			hashTable.put(keyStr, table);
		}
		return table;
	}

	// count is the total number of that request
	public static int getCount(String proxiedHost, String type)
	{
		// Looks up by the full URL string, the form logRequest stores; a missing map, host or type
		// all read as zero.
		if(hostStats == null)
			return 0;

		Hashtable h = (Hashtable) hostStats.get(proxiedHost);
		if(h == null)
			return 0;

		Integer count = (Integer) h.get(type + "-count");
		if(count == null)
			return 0;
		return count;
	}

	/**
	 * Under Windows each recordHit moves this through 1, 2, 0, and the balloon and sound branch
	 * runs only at 2, which is every third hit across all tables.
	 */
	private static int tickCounter = 0;

	/**
	 * Increments the "<type>-count" entry of hitTable and, when detail is given, appends it to the
	 * "<type>-detail" Vector.
	 */
	private static void recordHit(Hashtable hitTable, String type,
			String detail)
	{
		String detailKey = type + "-detail";
		String countKey = type + "-count";

		Integer count = (Integer) hitTable.get(countKey);
		if(count == null)
			hitTable.put(countKey, new Integer(1));
		else
			hitTable.put(countKey, new Integer(1 + count.intValue()));

		// Only the totals table feeds the persistent ad counter, so each logged ad is counted
		// there once even though logRequest records it in three tables.
		if(hitTable == totals && type == TYPE_ADS)
			AppConfig.persistentAdsBlocked++;

		if(detail != null)
		{
			Vector detailVec = (Vector) hitTable.get(detailKey);
			if(detailVec == null)
			{
				// A capacity increment of 0 makes the Vector double in size when it grows.
				detailVec = new Vector(4, 0);
				detailVec.addElement(detail);
				hitTable.put(detailKey, detailVec);
			}
			else
				detailVec.addElement(detail);
		}

		if(AppConfig.isWindows && ((tickCounter = ++tickCounter % 3) == 2))
		{
			// count still holds the value from before this hit, so c is the new count. With a
			// delta of 50 the balloon fires at c = 50, 100 and so on. It never fires on the first
			// hit, because count is then null.
			if(type == TYPE_ADS && null != count)
			{
				int c = 1 + count.intValue();
				int maxBlocked =
						Cop.getInstance().statsBalloonDelta;
				if(maxBlocked > 0 && c % maxBlocked == 0)
					WinExt.ShowBalloon(Cop.getFormattedMessage(
							"Stats.subtracted", c + ""));
			}
			// A sound plays only for a known type whose soundFlags entry, at the same index as in
			// typeNames, is set.
			Integer typeIndex = (Integer) typeIndexes.get(type);
			if((Cop.getInstance().soundsEnabled) &&
					typeIndex != null &&
					AppConfig.soundFlags[typeIndex.intValue()])
				QueuedAlertThread.enqueue(typeIndex);
		}
	}

	public static void clearStatsFor(URL remoteURL)
	{
		String proxiedHost = remoteURL.toString();
		// remove counts for this URL
		try
		{
			// Removes only the full-URL entry; the shortened-host and totals rows keep their
			// counts.
			hostStats.remove(proxiedHost);
		}
		catch(NullPointerException e)
		{
			BugReport.reportError(e,
					"clearURL(" + proxiedHost + ")");
		}
	}

	public static void copyStats(URL toCopy, String copyTo)
	{
		try
		{
			// Resolves copyTo against toCopy; if that fails, the raw string is used as the key.
			copyTo = new URL(toCopy, copyTo).toString();
		}
		catch(MalformedURLException e)
		{
		}

		if(AppConfig.dispFiltered && AppConfig.debugRequest)
			AppConfig.stdout.println("  duping " + toCopy.toString()
					+ " to " + copyTo);

		// Puts the same inner table under the second key, so later hits recorded under either key
		// show under both.
		Object o = hostStats.get(toCopy.toString());
		if(o != null)
			hostStats.put(copyTo, o);
	}

	public static String buildHostSummary(URL remoteURL)
	{
		StringBuffer result = new StringBuffer();
		String proxiedHost = remoteURL.toString();
		// Looks up by full URL, so a URL never logged gets an empty entry that later appears as a
		// blank row in the stats page.
		Hashtable h = getOrCreateTable(hostStats, proxiedHost);
		String host = remoteURL.getHost();

		for(int i = 0; i < typeNames.length; ++i)
		{
			Integer count = (Integer) h.get(typeNames[i] + "-count");
			// Each counted type becomes a link asking the stats page to open that host's detail
			// list.
			if(null != count)
				result.append("<a href=\"http://AdSubtract-local/info/stats?")
						.append(escapeHtml(host)).append("-")
						.append(typeNames[i]).append("-detail=on\">")
						.append("<font color=black size=2>")
						.append(typeNames[i]).append(": ")
						.append(count).append("</font></a>")
						.append("<font size=2> </font>");
		}
		return result.toString();
	}

	/**
	 * Ring buffer of the last 50 log lines. logIndex is the slot written next, which is also the
	 * oldest entry once the buffer has wrapped.
	 */
	static String[] logLines = new String[50];
	static int logIndex = 0;

	public static void appendLog(String condensedLogEntry)
	{
		logLines[logIndex] = condensedLogEntry;
		// Wraps to 0 after slot 49, so the oldest line is overwritten.
		logIndex = (logIndex + 1) % logLines.length;
	}

	public static void logEntry(URL remURL, String type, byte[] bytes,
			int length)
	{
		// This uses the byte-to-char String constructor with high byte 0. Each of the first length
		// bytes becomes one char.
		logRequest(remURL, type, new String(bytes, 0, 0, length));
	}

	/*
	 * logRequest: Log a request. If dispFiltered, write a message to
	 * stdout. Increment all the counts, unconditionally, that is, with
	 * or without detail.
	 */
	public static void logRequest(URL remoteURL, String type,
			String detail)
	{
		String host = remoteURL.getHost();

		if(host.startsWith("www."))
			host = host.substring(4);

		// The suffix must match at a multiple of 4 in the packed string: ".com" (0) and ".edu"
		// (16) pass, while a fragment such as "m.or" found at 3 fails. For news.example.com
		// (length 16), lastIndexOf('.', 11) is 4, leaving example.com; for example.com it is -1,
		// and the name stays whole.
		if(host.length() > 4 &&
				".com.org.net.gov.edu"
						.indexOf(host.substring(host.length() - 4)) % 4 == 0)
			host = host
					.substring(1 + host.lastIndexOf('.',
							host.length() - 5));

		// Aliases are looked up after shortening, so the aliases file must use names in that
		// shortened form.
		String to_host = (String) hostAliases.get(host);
		if(to_host != null)
			host = to_host;

		if(AppConfig.dispFiltered)
		{
			String s = host + ": " + type
					+ (detail != null ? (": " + detail) : "");
			AppConfig.stdout.println(s);
			AdStats.appendLog(s);
		}

		// Totals get no detail, the shortened host gets the detail list, and the full URL gets
		// only the count that getCount and buildHostSummary read.
		recordHit(totals, type, null);
		recordHit(getOrCreateTable(hostStats, host), type,
				detail);
		recordHit(getOrCreateTable(hostStats, remoteURL.toString()), type,
				null);
	}

	/***********************************************************************
	 * accessing the log/stats *
	 ***********************************************************************/

	public static void printStats()
	{
		try
		{
			// Renders the stats page with no form data, so all detail lists are closed, writes it
			// to a file in the config directory and hands that file to the browser's print action.
			byte[] image = handleStatsRequest("/info/stats", null);

			String fileName = AppConfig.configDir + "\\printfile";
			File configFile = new File(fileName);

			FileOutputStream outStream = new FileOutputStream(configFile);

			outStream.write(image);
			outStream.close();

			WinExt.tryBrowsers(fileName, "print", null);
		}
		catch(HttpException e)
		{
			BugReport.reportError(e, "while printing stats log");
		}
		catch(IOException e)
		{
			BugReport.reportError(e, "while printing stats log");
		}
	}

	public static byte[] getStatsPage(String url) throws HttpException
	{
		return handleStatsRequest(url, null);
	}

	// url should always be /info/stats or /info/log....
	public static byte[] handleStatsRequest(String url, byte[] post)
			throws HttpException
	{
		// /info/log goes to serveLog; any path other than /info/stats is answered with 404.
		if(url.equals("/info/log"))
			return serveLog(url, post);

		if(!url.equals("/info/stats"))
			throw new HttpException(404, "URL " + url
					+ " not found.");

		Hashtable form;
		if(post != null)
			form = ResourceLoader.parseForm(new String(post, 0));
		else
			form = new Hashtable();

		// last parameter with name=value is the buttons' name ....
		String command = (String) form.get("command");
		if(command != null)
		{
			// Re-rendering without the post closes all open detail lists; Clear also resets every
			// count first.
			if(command.indexOf("Refresh") != -1)
				return getStatsPage(url);
			if(command.indexOf("Clear") != -1)
			{
				clearStats();
				return getStatsPage(url);
			}
		}

		// Collects every key=on pair from the form so each toggle link keeps the lists already
		// open, for example "a.com-Ads-detail=on&".
		String openDetails = "";

		Enumeration e = form.keys();
		while(e.hasMoreElements())
		{
			String k = (String) e.nextElement();
			String v = (String) form.get(k);
			if(v.equals("on"))
			{
				openDetails = openDetails + k + "=" + v + "&";
			}
		}

		StringReplacer sb = new StringReplacer(
				ResourceLoader.loadResource("/stats.htm"));
		StringBuffer body = new StringBuffer();

		// print the table header
		body.append("<table>\n" + "<tr align=right>\n"
				+ "\t<th align=center>Host</th>\n");
		for(int i = 0; i < typeNames.length; ++i)
			body.append("\t<th>").append(typeNames[i])
					.append("</th>\n");
		body.append("</tr>\n");

		// print the rows:
		String key;
		String disVal;
		// Hashtable enumeration order is unspecified, so host rows appear in no fixed order; the
		// totals row is skipped here and written last.
		e = hostStats.keys();
		while(e.hasMoreElements())
		{
			key = (String) e.nextElement();
			if(key.equals(TOTALS_KEY))
				continue;
			Hashtable table = getOrCreateTable(hostStats, key);

			body.append("<tr align=right>\n"
					+ "\t<td align=left><nobr>").append(escapeHtml(key))
					.append("</nobr></td>\n");

			for(int i = 0; i < typeNames.length; ++i)
			{
				Integer count =
						(Integer) table.get(typeNames[i] + "-count");

				if(count != null)
				{
					// prepare replaceText for hiding/expanding
					String replaceText;
					// A type with no detail list shows a plain count; otherwise the link opens the
					// list when it is closed and closes it when it is open.
					if(table.get(typeNames[i] + "-detail") == null)
						replaceText = "";
					else if((disVal = (String) form
							.get(key + "-" + typeNames[i] + "-detail")) == null
							|| disVal.equals("off"))
						replaceText =
								"<a href=\"stats?" + escapeHtml(openDetails + key)
										+ "-" + typeNames[i] +
										"-detail=on\">";
					else
						replaceText =
								"<a href=\"stats?" + escapeHtml(openDetails + key)
										+ "-" + typeNames[i] +
										"-detail=off\">";
					body.append("\t<td>").append(replaceText)
							.append(count.toString())
							.append("</a></td>\n");
				}
				else
					body.append("\t<td></td>\n");
			}
			body.append("</tr>\n");
			// end of this key....

			// dump each entry in detail-vectors for that host....
			for(int i = 0; i < typeNames.length; ++i)
			{
				Vector v;
				String detail = (String) form.get(key + "-"
						+ typeNames[i] + "-detail");
				if(detail != null &&
						detail.equals("on") &&
						null != (v = (Vector) table
								.get(typeNames[i] + "-detail")))
				{
					// Each detail line sits under its own type. The host column plus i blank
					// columns come first, then the line spans typeNames.length - i columns: for
					// Refresh (i = 2), 3 blank plus 6 fill all 9 columns.
					for(int j = 0; j < v.size(); ++j)
						body.append("<tr>\n" +
								"\t<td colspan=").append(i + 1)
								.append("></td>\n")
								.append("\t<td colspan=")
								.append(typeNames.length - i)
								.append(">").append(
										StringReplacer.replaceAll(
												StringReplacer.replaceAll(
														(String) v.elementAt(j),
														"<", "&lt;"),
												">", "&gt;"))
								.append("</td>\n")
								.append("</tr>\n");
				}
			}

			body.append("\n");
		}

		// The totals row is rendered last, with blank cells for types never counted.
		key = TOTALS_KEY;
		Hashtable table = getOrCreateTable(hostStats, key);

		body.append("<tr align=right>\n" + "\t<td align=left>")
				.append(key).append("</td>\n");
		for(int i = 0; i < typeNames.length; ++i)
		{
			Integer count =
					(Integer) table.get(typeNames[i] + "-count");
			body.append("\t<td>")
					.append(count != null ? count.toString() : "")
					.append("</td>\n");
		}
		body.append("</tr>\n");

		body.append("</table>\n");

		// Puts the table into the STATS-DATA placeholder of the stats.htm template.
		sb.replaceFirst("STATS-DATA", body.toString());
		return new ByteArrayBuilder(sb.toString())
				.toByteArray();
	}

	/**
	 * Reads "from to" pairs from the aliases file, one per line. Blank lines, lines starting with
	 * # and lines without exactly two tokens are skipped, and a later pair for the same name wins.
	 * A read failure keeps the aliases read so far.
	 */
	static void loadAliases()
	{
		String fname = AppConfig.aliasesFile;
		try
		{
			LineReader in = new LineReader(AppConfig.openConfigFile(fname));

			String line;
			while((line = in.readLine()) != null)
			{
				line = line.trim();
				if(line.length() > 1 && !line.startsWith("#"))
				{
					StringTokenizer st = new StringTokenizer(line,
							" \t\n\r", false);

					String from_host;
					String to_host;
					try
					{
						from_host = st.nextToken();
						to_host = st.nextToken();
					}
					catch(NoSuchElementException e)
					{
						// ignore malformed lines
						continue;
					}
					if(st.hasMoreElements())
					{
						// ignore malformed lines
						continue;
					}
					hostAliases.put(from_host, to_host);
				}
			}
			in.close();
		}
		catch(IOException e)
		{ // Don't save or report errors
		}
	}

	public static byte[] serveLog(String url, byte[] post)
			throws HttpException
	{
		Hashtable form;
		if(post != null)
			form = ResourceLoader.parseForm(new String(post, 0));
		else
			form = new Hashtable();

		// last parameter with name=value is the buttons' name ....
		String command = (String) form.get("command");
		if(command != null)
		{
			// Settings buttons pass the post to AppConfig.handleForm before the page is redrawn
			// with the updated checkbox states; Clear empties the buffer without moving logIndex.
			if(command.indexOf("OK") != -1
					|| command.indexOf("Apply") != -1 ||
					command.indexOf("Cancel") != -1)
				AppConfig.handleForm("/log.htm", post);
			else if(command.indexOf("Clear") != -1)
			{
				for(int i = 0; i < logLines.length; i++)
					logLines[i] = null;
			}
		}

		StringReplacer page = new StringReplacer(
				ResourceLoader.loadResource("/log.htm"));

		page.replaceFirst("DISP-REQUEST", AppConfig.checkedAttr(AppConfig.dispRequest));
		page.replaceFirst("DISP-FILTERED", AppConfig.checkedAttr(AppConfig.dispFiltered));
		page.replaceFirst("LOG_DATA", getLogText());

		return new ByteArrayBuilder(page.toString())
				.toByteArray();
	}

	/**
	 * Returns the buffered lines oldest first, each HTML-escaped and ending in a newline, and
	 * skips empty slots.
	 */
	static String getLogText()
	{
		StringBuffer body = new StringBuffer();
		// walk the ring buffer once, starting at the oldest entry
		int i = logIndex;
		do
		{
			if(logLines[i] != null)
				body.append(escapeHtml(logLines[i]) + "\n");
			i = (i + 1) % logLines.length;
		}
		while(i != logIndex);
		return body.toString();
	}
};
