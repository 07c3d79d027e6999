package adfilter;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import netscape.security.PrivilegeManager;

/**
 * A filter by which advertisements may be removed from an HTML file.
 * It is read through read(), read(byte[],int,int) and close().
 */

final class HtmlFilter extends FilterInputStream {

	// mapping of lower-case host names to array of filter strings
	static Hashtable siteRuleTable;

	// rules read from the custom database only, as they are saved
	static Hashtable siteRuleTableRaw;
	
	// mapping of framed URLs to markers
	static Hashtable framedUrls;
	
	// print a message for each blocked item
	static boolean verbose = false;

	static Object framedMarker = new Object();

	// ad servers listed in the database
	static String adServers[] = null;

	static boolean headerWarned = false;
	
	/**
	 * Test driver which reads a page from standard input and
	 * prints the filtered page to standard output. The (optional) first
	 * argument is the URL of the page to process; the
	 * optional second argument turns on verbose messages
	 * about each item being blocked. If no URL is given
	 * as an argument, http://www.filtertest.example is used.
	 */

	public static void main(String argv[]) {
		try {
			System.loadLibrary("winext");
			System.loadLibrary("ctlpanel");
		} catch (Throwable e) {
			e.printStackTrace(AppConfig.stdout);
			AppConfig.isWindows = false;
		}
		try {
			AppConfig.initInstallPaths(null);
			AppConfig.reloadConfig();
			loadDatabase();

			// get URL to read, if given
			String urlText = "http://www.filtertest.example";
			if (argv.length > 0)
				urlText = argv[0];
			
			verbose = (argv.length > 1);
			LineReader r = new LineReader(new HtmlFilter(new URL(urlText), urlText, System.in, null, false));
			String line;
			while((line = r.readLine()) != null)
				AppConfig.stdout.println(line);
			
		} catch (Exception e) {
			e.printStackTrace(AppConfig.stdout);
		}
	}
	
	/**
	 * Build a filtering table from the database files.
	 */

	public static void loadDatabase() throws IOException, FileNotFoundException, ConfigException {
		siteRuleTable = new Hashtable();
		siteRuleTable.put("*", new String[] { }); // construct default table
		siteRuleTableRaw = new Hashtable();
		siteRuleTableRaw.put("*", new String[] { } );
		framedUrls = new Hashtable();
		adServers = null;

		String loc = AppConfig.adFilterFile;

		// update the database from our custom changes file
		try {
			parseDatabase(loc, new LineReader(AppConfig.openConfigStream(loc, true)), true);
		} catch (IOException ioe) {
			// ignore missing custom database
		}

		// update the database from the original database file
		try {
			loc = AppConfig.adFilterOrgFile;
			parseDatabase(loc, new LineReader(AppConfig.openConfigStream(loc, true)), false);
		} catch (IOException ioe) {
			// ignore missing original database
		}

		// if database seems short, offer an update
		if ((siteRuleTable.size() < 2 || HtmlFilter.adServers.length < 1) && !HtmlFilter.headerWarned) {
			HtmlFilter.headerWarned = true;
			int rc = WinExt.messageBox(Cop.getLocalizedString("HtmlFilter.add_missing_header"),
					Cop.getFormattedMessage("HtmlFilter.addb_missing_body", Cop.supportEmail),
					WinExt.OPT_OK_CANCEL | WinExt.OPT_ICON_EXCLAMATION | WinExt.OPT_SERVICE_NOTIFICATION);
			if (rc == 1)
				DatabaseUpdater.offerUpdate();
		}
	}
	
	static void updateDatabase(String adDbUrl, LineReader adDbStream) throws IOException,
			ConfigException {
		parseDatabase(adDbUrl, adDbStream, false);
	}
	
	static void parseDatabase(String adDbUrl, LineReader adDbStream, boolean isCustom) throws IOException, ConfigException {

		// construct new server table
		Vector newAdServers = new Vector();
		if (HtmlFilter.adServers != null)
			for (int i = 0; i < HtmlFilter.adServers.length; i++)
				newAdServers.addElement(HtmlFilter.adServers[i]);
		
		String line;
		int adDbLineNum = 0;
		Vector targets;
		Vector targetsRaw = null;
		String key;
		
		if (HtmlFilter.siteRuleTable == null) { // construct default table
			BugReport.logException(new NullPointerException("HtmlFilter accessed before initialization"));
			HtmlFilter.siteRuleTable = new Hashtable();
			HtmlFilter.siteRuleTable.put("*", new String[] { });
		}
		
		try {
			while ((line = adDbStream.readLine()) != null) {
				// skip blank lines and comments
				++adDbLineNum;
				if (line.trim().equals("") || line.startsWith("#")) {
				
					// process special comments
					if (line.startsWith("#adserver: "))
						newAdServers.addElement(line.substring(11).trim());
			
					if (line.startsWith("#version ") && !isCustom)
						AppConfig.adDbVersion = line.substring(9);
				
					continue;
				}
			
				// get any continuation lines
				String addLine;
				while (line.endsWith("\\") && (addLine = adDbStream.readLine()) != null) {
					line = line.substring(0, line.length() - 1) + addLine;
					++adDbLineNum;
				}
			
				// add to encoded table
				int colon;
				if ((colon = line.indexOf(':')) == -1)
					if (AppConfig.useProxy && AppConfig.proxyHost != null) {
						AppConfig.stdout.println("Trying to update ad database:");
						AppConfig.stdout.println("   URL " + adDbUrl);
						AppConfig.stdout.println("   Missing ':' at line " + adDbLineNum + " (" + line + ").");
						AppConfig.stdout.println("   Perhaps your proxy server (" + AppConfig.proxyHost + ") is interfering.");
						AppConfig.stdout.println("   update failed; contact " + Cop.supportEmail);
						return;
					} else
						throw new ConfigException("missing : at " + adDbUrl + " line " + adDbLineNum + " (len " + line.length() + ", " + line + ")");
				key = line.substring(0, colon).toLowerCase();
				targets = new Vector(4, 0);
				String[] t;
				// copy existing targets
				if ((t = (String[]) HtmlFilter.siteRuleTable.get(key)) != null)
					for (int i = 0; i < t.length; i++)
						targets.addElement(t[i]);
				if (isCustom) {
					targetsRaw = new Vector(4, 0);
					// copy existing raw targets
					if ((t = (String[]) HtmlFilter.siteRuleTableRaw.get(key)) != null)
						for (int i = 0; i < t.length; i++)
							targetsRaw.addElement(t[i]);
				}
				// add any new targets
				if (isCustom || !targets.contains("no-updates")) {
					StringTokenizer st = new StringTokenizer(line.substring(colon + 1));
					while (st.hasMoreElements()) {
						String target = st.nextToken();
						// make sure the excluded target does not add the real target back in
						if (!targets.contains(target) && !targets.contains("dont-add:" + target))
							targets.addElement(target);
						if (isCustom)
							if (!targetsRaw.contains(target) && !targetsRaw.contains("dont-add:" + target))
								targetsRaw.addElement(target);
					}
				}
				String[] newTargets = new String[targets.size()];
				targets.copyInto(newTargets);
				HtmlFilter.siteRuleTable.put(key, newTargets);
				if (isCustom) {
					newTargets = new String[targetsRaw.size()];
					targetsRaw.copyInto(newTargets);
					HtmlFilter.siteRuleTableRaw.put(key, newTargets);
				}
			}
		
			// update other invariants
			HtmlFilter.adServers = new String[newAdServers.size()];
			newAdServers.copyInto(HtmlFilter.adServers);
		} finally {
			adDbStream.close();
		}
	}
	
	/**
	 * Adds the specified host name as a www site to be filtered
	 *
	 * @param host the host name
	 */
	public static void addSite(String host) {
		if (HtmlFilter.siteRuleTable == null) { // construct default table
			BugReport.logException(new NullPointerException("HtmlFilter accessed before initialization"));
			HtmlFilter.siteRuleTable = new Hashtable();
			HtmlFilter.siteRuleTable.put("*", new String[] { });
		}
		host = host.toLowerCase();
		if (host.equals("all sites"))
			host = "*";
		// only add new site if not present
		if (HtmlFilter.siteRuleTable.get(host) == null)
			HtmlFilter.siteRuleTable.put(host, new String[] {});
	}
	
	/**
	 * Removes the specified host name from those being filtered.
	 *
	 * @param host the host name
	 */
	public static void removeSite(String host) {
		if (HtmlFilter.siteRuleTable == null) { // construct default table
			BugReport.logException(new NullPointerException("HtmlFilter accessed before initialization"));
			HtmlFilter.siteRuleTable = new Hashtable();
			HtmlFilter.siteRuleTable.put("*", new String[] { });
		}
		HtmlFilter.siteRuleTable.remove(host.toLowerCase());
		HtmlFilter.siteRuleTableRaw.remove(host.toLowerCase());
	}
	
	/**
	 * Returns an array of host names that are being filtered.
	 *
	 * @return the array of hosts
	 */
	
	
	public static String[] getSites() {

		if (HtmlFilter.siteRuleTable == null) { // construct default table
			BugReport.logException(new NullPointerException("HtmlFilter accessed before initialization"));
			HtmlFilter.siteRuleTable = new Hashtable();
			HtmlFilter.siteRuleTable.put("*", new String[] { });
		}
		String[] result = new String[HtmlFilter.siteRuleTable.size()];
		int i = 0;
		
		// put *, if present, first
		if (HtmlFilter.siteRuleTable.get("*") != null)
			result[i++] = "All sites";
		Enumeration e = HtmlFilter.siteRuleTable.keys();
		while (e.hasMoreElements()) {
			String s = (String) e.nextElement();
			if (!s.equals("*"))
			result[i++] = s;
		}
		return(result);
	}

	/**
	 * Returns the filter rules for the specified host,
	 * or null if the host isn't present.
	 *
	 * @param host the host's name, with * for default rules
	 */
	
	public static String[] getSiteRules(String host) {
		if (HtmlFilter.siteRuleTable == null) { // construct default table
			BugReport.logException(new NullPointerException("HtmlFilter accessed before initialization"));
			HtmlFilter.siteRuleTable = new Hashtable();
			HtmlFilter.siteRuleTable.put("*", new String[] { });
		}
		host = host.toLowerCase();
		if (host.equals("all sites"))
			host = "*";
		return (String[]) HtmlFilter.siteRuleTable.get(host);
	}

	/**
	 * Add the specified string to the list of strings filtered
	 * for this site.
	 *
	 * @param host the hostname to filter
	 * @param rule the rule to add
	 */
	
	public static String[] addSiteRule(String host, String rule) {
		if (HtmlFilter.siteRuleTable == null) { // construct default table
			BugReport.logException(new NullPointerException("HtmlFilter accessed before initialization"));
			HtmlFilter.siteRuleTable = new Hashtable();
			HtmlFilter.siteRuleTable.put("*", new String[] { });
		}
		host = host.toLowerCase();
		if (host.equalsIgnoreCase("all sites"))
			host = "*";
		
		String[] rules = (String[]) HtmlFilter.siteRuleTable.get(host);
		if (rules == null)
			rules = new String[] { rule };

		else { // create new longer array
			String tmp[] = new String[rules.length + 1];
			System.arraycopy(rules, 0, tmp, 0, rules.length); // copy old entries out
			tmp[tmp.length - 1] = rule; // add new last entry
			rules = tmp;
		}
		HtmlFilter.siteRuleTable.put(host, rules);
		editCustomRules(host, rule, true);
		return getSiteRules(host);
	}

	/**
	 * Keeps the custom rules, which saveDatabase writes, in step with a rule the user adds or
	 * removes.
	 */
	private static void editCustomRules(String host, String rule, boolean add) {
		Vector rules = new Vector(4, 0);
		String[] t = (String[]) HtmlFilter.siteRuleTableRaw.get(host);
		for (int i = 0; t != null && i < t.length; i++)
			if (!t[i].equals(rule))
				rules.addElement(t[i]);
		if (add)
			rules.addElement(rule);
		t = new String[rules.size()];
		rules.copyInto(t);
		HtmlFilter.siteRuleTableRaw.put(host, t);
	}

	/** Remove the given rule from the site.  If not present,
	 * this is a no-op (and not an error).
	 *
	 * @param host the hostname
	 * @param rule the rule to find and remove.
	 */
	
	public static void removeSiteRule(String host, String rule) {

		if (HtmlFilter.siteRuleTable == null) { // construct default table
			BugReport.logException(new NullPointerException("HtmlFilter accessed before initialization"));
			HtmlFilter.siteRuleTable = new Hashtable();
			HtmlFilter.siteRuleTable.put("*", new String[] { });
		}
		host = host.toLowerCase();
		if (host.equals("all sites"))
			host = "*";
		
		String[] rules = (String[]) HtmlFilter.siteRuleTable.get(host);
		if (rules == null)
			return; // no rules present
		// check for rule to remove
		for (int i = 0; i < rules.length; i++) {
			if (rules[i].equals(rule)) {
				// this rule matches, remove it
				String[] tmp = new String[rules.length - 1];
				int j = 0;
				for (int k = 0; k < rules.length; k++) {
					if (i != k)
						tmp[j++] = rules[k];
				}
				rules = tmp; // update for next iteration
				i--; // so next iteration starts on the same i
			}
		}
		HtmlFilter.siteRuleTable.put(host, rules); // update array
		editCustomRules(host, rule, false);
	}

	/**
	 * Records a redirection from one Url to another,
	 * for framed page support only.
	 *
	 * @param oldUrl the old URL
	 * @param newUrl the new URL
	 */
	public static void recordRedirect(URL oldUrl, String newUrl) {		
		if (HtmlFilter.siteRuleTable == null || HtmlFilter.framedUrls == null) {
			BugReport.logException(new NullPointerException("HtmlFilter accessed before initialization"));
			HtmlFilter.siteRuleTable = new Hashtable();
			HtmlFilter.siteRuleTable.put("*", new String[] { });
			HtmlFilter.framedUrls = new Hashtable();
		}

		// resolve the new URL against the old one
		try {
			newUrl = new URL(oldUrl, newUrl).toString();
		} catch (MalformedURLException mue) {
			// keep it as given
		}
		if (HtmlFilter.framedUrls.get(oldUrl.toString()) != null) {
			if (AppConfig.debugHtmlFilter)
				AppConfig.stdout.println("  duping " + oldUrl.toString() + " to " + newUrl);
			framedUrls.put(newUrl, framedMarker);
			framedUrls.remove(oldUrl.toString());
		}
	}    	
	
	/**
	 * Our local scratchpad.
	 */
	
	byte singleByte[];
	
	/** Read a single character from the filtered stream.
	 *
	 * @return the value read, or -1 if EOF
	 */
	
	public int read() throws IOException {
		int rc = read(singleByte, 0, 1);
		if (rc == -1)
			return rc;
		else
			return singleByte[0] & 0xFF;
	}
	
	/**
	 * Escapes a string for use in an HTML attribute value.
	 */
	
	private static String htmlAttr(String s) {
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&' : sb.append("&amp;"); break;
				case '<' : sb.append("&lt;"); break;
				case '>' : sb.append("&gt;"); break;
				case '"' : sb.append("&quot;"); break;
				case '\'' : sb.append("&#39;"); break;
				default : sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Builds a link to the given target with the given text,
	 * dropping any quotes around the target.
	 */
	
	private static String refreshAnchor(String target, String text) {
		target = target.trim();
		if (target.length() > 1 && (target.charAt(0) == '\'' || target.charAt(0) == '"')
				&& target.charAt(target.length() - 1) == target.charAt(0))
			target = target.substring(1, target.length() - 1);
		return "<a href=\"" + htmlAttr(target) + "\">" + text + "</a>";
	}
	
	/**
	 * Resolves a relative URL against a base URL without trailing slash,
	 * removing one directory for each leading "../".
	 */
	
	private String resolveRelative(String base, String rel) {
		while (rel.startsWith("../")) {
			rel = rel.substring(3);
			int p;
			if ((p = base.lastIndexOf('/')) != -1 && p > 6)
				base = base.substring(0, p);
		}
		return base + "/" + rel;
	}
	
	/**
	 * Returns true if both URLs have hosts that share the last two
	 * name parts, such as www.a.example and ads.a.example.
	 */
	
	private static boolean sameDomain(String url1, String url2) {
		try {
			String host1 = new URL(url1).getHost();
			String host2 = new URL(url2).getHost();
			int lastDot1;
			if ((lastDot1 = host1.lastIndexOf('.')) == -1)
				return false;
			int domainStart1;
			if ((domainStart1 = host1.lastIndexOf('.', lastDot1 - 1)) == -1)
				return false;
			int lastDot2;
			if ((lastDot2 = host2.lastIndexOf('.')) == -1)
				return false;
			int domainStart2;
			if ((domainStart2 = host2.lastIndexOf('.', lastDot2 - 1)) == -1)
				return false;
			return host1.substring(domainStart1).equalsIgnoreCase(host2.substring(domainStart2));
		} catch (MalformedURLException e) {
			return false;
		}
	}
	
	/**
	 * Marks the head script as written, and writes the JavaScript
	 * wrapper if the content is changed.
	 *
	 * @param bao output stream
	 */
	
	private void writeHeadScript(ByteArrayBuilder bao) {
		this.headWritten = true;
		if (this.contentChanged)
			bao.appendArray(JsFilter.wrappedBytes);
	}
	
	/**
	 * Marks the toolbar as written, and writes any refresh link
	 * and the toolbar itself if shown.
	 *
	 * @param bao output stream
	 */
	
	private void writeToolbar(ByteArrayBuilder bao) {
		this.toolbarWritten = true;
		if (this.refreshLink != null)
			bao.appendString(this.refreshLink);
		if (this.showToolbar)
			bao.appendString(this.toolbarHtml);
	}
	
	/** Filter enable flags */
	
	boolean filterAds;
	boolean filterJava;
	boolean filterScripts;
	boolean filterRefresh;
	boolean filterBgColor;
	boolean filterBackground;
	boolean filterAnimations;
	boolean filterMedia;
	
	
	/** toolbar HTML and JavaScript text */
	
	String toolbarHtml;
	
	/** Toolbar mode */
	
	boolean showToolbar;
	
	/** Meta refresh link */
	
	String refreshLink;
	
	/** True if the content of this page is not filtered. */
	
	boolean passThrough;
	
	/**
	 * URL the page was loaded from
	 */
	
	URL pageUrl;
	/**
	 * text of the page URL, and base URL for page
	 * (may be different from the page URL)
	 */
	
	String pageUrlText, baseUrl;
	/**
	 * target of current frame link
	 */
	
	String linkTarget;
	/**
	 * URL string for our page's host.
	 * Used for turning server-relative
	 * URL strings into fully-qualified URL strings
	 * for checking framed pages.
	 */
	
	String hostUrl;
	
	/** Are we a frameset document? */
	
	boolean framesetMode;


	/**
	 * Are we a target frame document?
	 */
	
	boolean framedDocument;
	/**
	 * Matched site rules
	 */
	
	String siteRules[];
	
	/**
	 * Applicable global rules
	 */
	
	String globalRules[];
	
	/** Lexical analyzer for document */
	HtmlLexer lex;
	
	/**
	 * Buffer data before returning?
	 * Required if we need to compute
	 * ad statistics for the toolbar.
	 */
	
	boolean bufferContent;
	
	/**
	 * Any blocking as of sub-http:?
	 */
	
	boolean subHttpBlock;
	
	/** Skip global rules */
	
	boolean skipGlobals;
	
	/**
	 * Has the head script been written?
	 */
	
	boolean headWritten;
	
	/**
	 * Has the toolbar been written?
	 */
	
	boolean toolbarWritten;
	
	/**
	 * Are we filtering cookies?
	 */
	
	boolean filterCookies;
	
	/**
	 * Are we filtering popups?
	 */
	
	boolean filterPopups;
	
	/**
	 * Are we filtering referrers?
	 */
	
	boolean filterReferrers;
	
	/**
	 * Is the JavaScript wrapper added to the page?
	 */
	
	boolean contentChanged;
	
	/**
	 * Not read by this class.
	 */
	
	boolean unusedFlag;
	
	/**
	 * The filtered bytes waiting to be read.
	 */
	
	byte[] outBytes;
	
	/**
	 * current read pointer
	 */
	
	int outPos;

	/**
	 * Constructs a filter that removes the specified advertisements,
	 * and if specified also removes or skips over applet (Java) entries,
	 * JavaScript, META refresh entries, and background or
	 * animations.
	 *
	 * @param pageUrl the WWW page that this file's from
	 * @param pageUrlText the text of this URL
	 * @param is the input file
	 * @param replyHeaders the reply headers of this page, if known
	 * @param passThrough true if the content of this page is not to be filtered
	 */
	
	public HtmlFilter(URL pageUrl, String pageUrlText, InputStream is, Hashtable replyHeaders, boolean passThrough) throws IOException {
		super(is);
		HtmlFilter.verbose = HtmlFilter.verbose || AppConfig.debugHtmlFilter;
		if (HtmlFilter.verbose)
			AppConfig.stdout.println("Creating HtmlFilter for " + pageUrlText);
		
		if (HtmlFilter.siteRuleTable == null) {
			BugReport.logException(new NullPointerException("HtmlFilter accessed before initialization"));
			HtmlFilter.siteRuleTable = new Hashtable();
			HtmlFilter.siteRuleTable.put("*", new String[] { });
		}
		
		// set HTML lexical analyzer
		this.lex = new HtmlLexer(is, new CharsetEscapeFilter((replyHeaders == null ? null : (String) replyHeaders.get("Content-Type"))));
		this.source = is;
		
		// set page url info
		this.pageUrl = pageUrl;
		this.pageUrlText = pageUrlText;
		
		// no content yet
		this.outBytes = null;
		// no pointer into content
		this.outPos = -1;
		// byte array for read() to return from
		this.singleByte = new byte[1];
		
		// no unclosed applets seen
		this.javaDepth = 0;
		
		// base url for page, before any <base href>
		this.hostUrl = "http://" + this.pageUrl.getHost();
		if (this.pageUrlText.endsWith("/"))
			this.baseUrl = this.pageUrlText.substring(0, this.pageUrlText.length() - 1);
		else {
			int p;
			if ((p = this.pageUrlText.lastIndexOf('/')) > 6)
				this.baseUrl = this.pageUrlText.substring(0, p);
			else
				this.baseUrl = this.pageUrlText;
		}
		this.linkTarget = null; // no targets yet
		this.toolbarWritten = this.headWritten = false;
		
		// initialize filter flags
		this.passThrough = passThrough;
		if (!this.passThrough) {
			this.filterAds = AppConfig.filterSet.isFilteredUrl(pageUrl, FilterRules.AD_FLAG);
			this.filterJava = AppConfig.filterSet.isFilteredUrl(pageUrl, FilterRules.JAVA_FLAG);
			this.filterAnimations = AppConfig.filterSet.isFilteredUrl(pageUrl, FilterRules.ANIM_FLAG);
			this.filterBackground = AppConfig.filterSet.isFilteredUrl(pageUrl, FilterRules.BG_FLAG);
			this.filterBgColor = AppConfig.filterSet.isFilteredUrl(pageUrl, FilterRules.COLOR_FLAG);
			this.filterCookies = AppConfig.filterSet.isFilteredUrl(pageUrl, FilterRules.COOKIE_FLAG);
			this.filterRefresh = AppConfig.filterSet.isFilteredUrl(pageUrl, FilterRules.REFRESH_FLAG);
			this.filterScripts = AppConfig.filterSet.isFilteredUrl(pageUrl, FilterRules.JSCRIPT_FLAG);
			this.filterMedia = AppConfig.filterSet.isFilteredUrl(pageUrl, FilterRules.SOUND_FLAG);
			this.filterPopups = AppConfig.filterSet.isFilteredUrl(pageUrl, FilterRules.POPUP_FLAG);
			this.filterReferrers = AppConfig.filterSet.isFilteredUrl(pageUrl, FilterRules.REFER_FLAG);
			this.contentChanged = !filterScripts && (this.filterCookies || this.filterPopups || this.filterReferrers);
		} else {
			// initialize filters but don't change content
			this.contentChanged = false;
			this.filterPopups = false;
			this.filterCookies = false;
			this.filterReferrers = false;
			this.filterMedia = false;
			this.filterScripts = false;
			this.filterBackground = false;
			this.filterAnimations = false;
			this.filterRefresh = false;
			this.filterBgColor = false;
			this.filterJava = false;
			this.filterAds = false;
		}

		// is the toolbar enabled for this page?
		this.showToolbar = AppConfig.filterSet.isFilteredUrl(pageUrl, FilterRules.TOOLBAR_FLAG);
		
		// check for special generated pages
		if (pageUrl.getHost().equalsIgnoreCase("AdSubtract-local")
			&& (pageUrl.getFile().startsWith("/demo")
				|| pageUrl.getFile().endsWith("/LICENSE")
				|| pageUrl.getFile().equals("/adfilter/update")
				|| pageUrl.getFile().equals("/adfilter/save/config.adfilt")
				|| pageUrl.getFile().equals("/config/show/config"))) {
			this.contentChanged = false;
			this.showToolbar = false;
		}
		
		// start off in frameset mode if we are configured
		// as one
		this.framesetMode = this.showToolbar && AppConfig.toolbarFrameset;
		// check to see if we are the target of a frame;
		// in this case, be a regular page
		if (this.framesetMode && HtmlFilter.framedUrls.get(this.pageUrlText) != null) {
			if (AppConfig.debugHtmlFilter)
				AppConfig.stdout.println("   Framed document");
			this.framedDocument = true;
		} else
			this.framedDocument = false;
		
		// turn off toolbars for framed documents
		if (this.framedDocument && this.showToolbar)
			this.showToolbar = false;
		
		// get content-length header
		String contentLength = null;
		
		if (replyHeaders != null)
			contentLength = (String) replyHeaders.get("Content-Length");
		
		// if contentLength contains CRLFs, it also contains further header data,
		// and we must remove it
		if (contentLength != null) {
			int restartIndex;
			if ((restartIndex = contentLength.lastIndexOf("\r\nContent-Length: ")) != -1
				&& restartIndex + 18 < contentLength.length())
				contentLength = contentLength.substring(restartIndex + 18);
		}

		// set up to buffer data in memory only for
		// toolbar mode, so we can create stats
		this.bufferContent = this.showToolbar && AppConfig.toolbarStats;

		// only buffer pages less than 10k
		try {
			if (contentLength != null && Integer.parseInt(contentLength.trim()) > 10240)
				this.bufferContent = false;
		} catch (NumberFormatException e) {
			if (AppConfig.debugRequest)
				AppConfig.stdout.println("Invalid content-length \"" + contentLength + "\" in " + pageUrl);
			// if invalid content length, don't buffer content
			this.bufferContent = false;
		}
		
		// extract rules for this site
		if (this.filterAds) {
			String host = pageUrl.getHost();
			for (int p = 0; p != -1 && p < host.length() && (this.siteRules = (String[]) HtmlFilter.siteRuleTable.get(host.substring(p))) == null; p = (p = host.indexOf('.', p)) > 0 ? p + 1 : -1)
				;
			this.globalRules = (String[]) HtmlFilter.siteRuleTable.get("*");
			this.skipGlobals = this.subHttpBlock = false;
			if (this.siteRules != null) // remove described items
				for (int k = 0; k < this.siteRules.length; k++)
					if (this.siteRules[k].equals("sub-http"))
							this.subHttpBlock = true;
					else if (this.siteRules[k].equals("skip-globals"))
							this.skipGlobals = true;
		}
		
		// extract refresh info from the reply header
		this.refreshLink = null;
		if (this.filterRefresh && replyHeaders != null) {

			String s = (String) replyHeaders.get("Refresh");
			if (s != null) {
				int p;
				if (s != null && (p = s.indexOf('=')) != -1)
					this.refreshLink = refreshAnchor(s.substring(p + 1), Cop.getLocalizedString("HtmlFilter.auto_refresh"));
				else
					this.refreshLink = refreshAnchor(this.pageUrlText, Cop.getLocalizedString("HtmlFilter.auto_reload"));
				AdStats.logRequest(pageUrl, "Refresh", s);
				
				// filter the Refresh field out of the header
				replyHeaders.remove("Refresh");
			}
		}
		
		// a filtered page may change length: send none, so the reply ends when the connection closes
		if (!this.passThrough && replyHeaders != null && contentLength != null) {
			replyHeaders.remove("Content-Length");
			contentLength = null;
		}
		
		// if we are buffering, replace the toolbar with the placeholder string
		if (this.bufferContent) {
			// read in up to 10k
			ByteArrayBuilder bao = new ByteArrayBuilder();
			byte buf[] = new byte[8192];
			int rc;
			
			// force placeholder text
			this.toolbarHtml = "::INTERMUTE_TOOLBAR_TEXT::";
			
			for (int i = 0; i < 10240 && (rc = read(buf, 0, buf.length)) != -1; i += rc)
				bao.appendRange(buf, 0, rc);
			
			/* Patch up the output page to restore our interrupted read's data */
			if (this.outPos != -1 && this.outPos < this.outBytes.length)
				bao.appendRange(this.outBytes, this.outPos, this.outBytes.length - this.outPos);
			this.outBytes = bao.toByteArray();
			this.outPos = 0; // start at the beginning
		}
		
		AppConfig.refreshToolbarSettings();

		// one big HTML table to make various browsers happy
		this.toolbarHtml = "<table border=0 cellspacing=0 cellpadding=0 width=100%>"
		+ "<tr>"
			+ "\n<td>"
				+ "\n<table border=1 cellspacing=0 cellpadding=0 bgcolor=\"#CCCCCC\" width=100%>"
					+ "<tr>"
						+ "\n<td>"
							+ "\n<table border=0 cellspacing=0 cellpadding=0 width=100%>"
								+ "<tr>"
									+ "\n<td>"
										+ "\n<table border=0 cellspacing=0 cellpadding=0>"
											+ "<tr>"
												+ "\n<td>"
												+ "\n<a target=\"_top\" href=\"http://AdSubtract-local\">"
												+ "\n<img border=0 alt=\"Sievex Toolbar\" src=\"http://AdSubtract-local/im.gif\"></a></td>"
												+ "\n<td><font size=2>&nbsp;&nbsp;</font></td>"
												+ "\n<td align=left><a target=_top href=\"http://AdSubtract-local\">"
												+ "<font size=2 color=black>Control Panel</font></a></td>\n";
		// stop/start filtering buttons for main toolbar
		if (AppConfig.toolbarFiltering && AppConfig.filteringPaused)
				this.toolbarHtml += "<td><font size=2>&nbsp;&nbsp;</font></td>\n"
					+ "<td align=left><a target=_top href=\"http://AdSubtract-local/config/startfilter?url="
					+ htmlAttr(pageUrlText) + "\">"
					+ "<font size=2 color=black>" + "Start Filtering</font></a></font></td>\n";
			else if (AppConfig.toolbarFiltering && !AppConfig.filteringPaused)
				this.toolbarHtml += "<td><font size=2>&nbsp;&nbsp;</font></td>\n"
					+ "<td align=left><a target=_top href=\"http://AdSubtract-local/config/stopfilter?url="
					+ htmlAttr(pageUrlText) + "\">"
					+ "<font size=2 color=black>" + "Stop Filtering</font></a></font></td>\n";

		// statistics are only available for buffered contents
		if (this.bufferContent) {
			// add statistics string, if any
			String s = AdStats.buildHostSummary(pageUrl);
			if (!s.equals(""))

				this.toolbarHtml += "<td><font size=2>&nbsp;&nbsp;</font></td>\n"
					+ "<td align=left>" + s + "</td>\n";
		}
				
		this.toolbarHtml += "</tr></table>\n"
					+ "</td>\n"
					+ "<td align=right><a target=\"help-window\" href=\"http://AdSubtract-local/manual/help.htm\"><font size=2 color=black>"
					+ "Help" + "</font></a></td>\n"
				+ "</td></tr></table>\n"
			+ "</td></tr></table>\n";
		
		// add spacer row for non-framed toolbar documents
		if (!this.pageUrl.getFile().startsWith("/framebar.htm"))
			this.toolbarHtml += "<tr><td>" + "<img src=\"http://AdSubtract-local/t.gif\" height=\"5\" border=0>" + "</td></tr>\n";
		
		this.toolbarHtml += "</table>\n";
		
		// protect "
		StringReplacer quote = new StringReplacer(this.toolbarHtml);
		quote.replaceAllOccurrences("\"", "\\\"");
		// protect newline
		quote.replaceAllOccurrences("\n", "\\n");
		// strip cr
		quote.replaceAllOccurrences("\r", "");
		
		// surround toolbar with conditional JavaScript for top-level documents
		this.toolbarHtml =
			"\n<!-- Start of Sievex toolbar -->\n"
			+ "<script language=\"JavaScript\">\n<!--//\n"
			+ "if (parent.frames.length == 0 || window.name == \"iM.frameBar\")\n"
			// insert toolbar text as quoted string to document.write
			+ "\tdocument.write(\"" + quote.toString() + "\");\n"
			+ "// -->\n</script>\n"
			// insert toolbar text again in NOSCRIPT section for browsers
			// with JavaScript disabled
			+ "<noscript>\n"
			+ this.toolbarHtml
			+ "</noscript>\n<!-- End of Sievex toolbar -->\n\n";
		
		// adjust content header if we are being a toolbar
		if (replyHeaders != null && this.showToolbar && contentLength != null) {
			try {
				contentLength = Integer.toString(Integer.parseInt(contentLength.trim()) + this.toolbarHtml.length());
				replyHeaders.put("Content-Length", contentLength);
			} catch (NumberFormatException nfe) {
				// do nothing
			}
		}
		
		/* If we buffered data for stats, replace the placeholder with the final toolbar. */
		
		if (this.bufferContent) {
				StringReplacer replacer = new StringReplacer(this.outBytes);
				replacer.replaceFirst("::INTERMUTE_TOOLBAR_TEXT::", this.toolbarHtml);
				this.outBytes = new ByteArrayBuilder(replacer.toString()).toByteArray();
		}

	}
	
	/**
	 * Number of unclosed applet tags seen while filtering Java.
	 */
	
	int javaDepth;
	
	/** Checks whether a URL is an ad, using the rules of the
	 * referring site, of the URL's own site, and the global rules.
	 *
	 * @param pageurl the URL of the file
	 * @param urlstr the text of the URL of the file
	 * @param refurlstr the URL of the referring page, or null
	 * @return true if the URL matches one of the patterns
	 */
	
	
	public static boolean isAd(URL pageurl, String urlstr, String refurlstr) {
		// things we want to keep track of when handling rules
		boolean isAd = false; // have we found a matching ad?
		boolean skipGlobals = false; // skip the global filters?
		String urlrule = "bug";
		String sitelist[] = null; // site rules for ad
		String refRules[] = null; // site rules for framing document
		URL refUrl = null;

		if (urlstr == null) {
			BugReport.logException(new NullPointerException("isAd: urlstr = null"));
			return false;
		}
		if (pageurl == null) {
			BugReport.logException(new NullPointerException("isAd: url = null"));
			return false;
		}

		if (HtmlFilter.siteRuleTable == null) {
			BugReport.logException(new NullPointerException("isAd: siteinfo = null"));
			return false;
		}

		try {
			if (refurlstr == null)
				refurlstr = "http://local"; // use fake URL
			else if (refurlstr.startsWith("file:")) {
				// local files use the fake URL too
				refurlstr = "http://local"; // use fake URL
			} else if (refurlstr.startsWith("wysiwyg://")) {
				// chop off wysiwyg decoration
				int p;
				if ((p = refurlstr.indexOf("http://")) == -1)
					return false;
				refurlstr = refurlstr.substring(p);
			}
			refUrl = new URL(refurlstr);
		} catch (MalformedURLException mue) {
			return false;
		}
		
		// check referring page against whitelist
		if (!AppConfig.filterSet.isFilteredUrl(refUrl, FilterRules.AD_FLAG))
			return false;
		
		try {
			urlstr = UrlDecoder.decode(urlstr);
		} catch (MalformedURLException e) {
			// do nothing, decode as well as possible
		}
		// result of the URL lowercase, for compares
		String lowerUrl = urlstr.toLowerCase();
		
		// find the referrer url in our siteinfo table
		String refHost = refUrl.getHost();
		if (refHost == null) {
			BugReport.logException(new NullPointerException("isAd: refurl.getHost = null"));
			return false;
		}
		
		for (int p = 0; p != -1 && p < refHost.length() && (refRules = (String[]) HtmlFilter.siteRuleTable.get(refHost.substring(p))) == null; p = (p = refHost.indexOf('.', p)) > 0 ? p + 1 : -1)
			;
		
		// get url server, and any match of whole server strings
		String host = pageurl.getHost();
		if (host == null) {
			BugReport.logException(new NullPointerException("isAd: url.getHost = null"));
			return false;
		}

		// find the longest host name suffix present in our table
		for (int p = 0; p != -1 && p < host.length() && (sitelist = (String[]) HtmlFilter.siteRuleTable.get(host.substring(p))) == null; p = (p = host.indexOf('.', p)) > 0 ? p + 1 : -1)
			;
		
		// if no ad found yet, check for site-specific patterns
		if (!isAd && refRules != null)
			for (int k = 0; k < refRules.length; k++)
				if (lowerUrl.indexOf(refRules[k]) > -1) {
					isAd = true;
					urlrule = "refsite: " + refRules[k];
				}
				else if (refRules[k].equals("skip-globals"))
					skipGlobals = true;
		
		if (!isAd && sitelist != null && sitelist != refRules)
			for (int k = 0; k < sitelist.length; k++)
				if (lowerUrl.indexOf(sitelist[k]) > -1) {
					isAd = true;
					urlrule = "urlsite: " + sitelist[k];
				}
				else if (sitelist[k].equals("skip-globals"))
					skipGlobals = true;
		
		// if no ad found yet, check for global-type patterns
		String[] globalRules = (String[]) HtmlFilter.siteRuleTable.get("*");
		if (!isAd && !skipGlobals && globalRules != null)
			for (int k = 0; k < globalRules.length; k++)
				if (lowerUrl.indexOf(globalRules[k]) > -1) {
					isAd = true;
					urlrule = "global: " + globalRules[k];
				}
		
		// if ad, print out message
		if (isAd) {
			AdStats.logRequest(refUrl, "Ads", "(URL " + urlrule + ") " + lowerUrl);
			AdStats.clearStatsFor(refUrl);
			if (HtmlFilter.verbose)
				AppConfig.stdout.println("   " + lowerUrl + ": URL " + urlrule);
		}
		return isAd;
	}
	
	/**
	 * Filters the current HTML tag or script text and writes
	 * whatever remains of it to the output.
	 *
	 * @param bao output stream
	 */
	
	private void filterTag(ByteArrayBuilder bao) throws IOException {
		// lower-case tag text, reset to null once the tag is rewritten
		String tagLowerCase = null;
		// cached attributes
		Hashtable attrs = null;
		// has this tag been found to be an ad?
		boolean filterOne = false;
		boolean isJavaScriptItem = false;
		
		// Identify if this is an item containing javascript event which should be handled.
		if (this.lex.tagText != null
				// check for javascript event
				&& (((tagLowerCase = this.lex.tagText.toLowerCase()).indexOf(" on") != -1)
				|| tagLowerCase.startsWith("on") || (tagLowerCase.indexOf("\non") != -1)
				|| (tagLowerCase.indexOf("\ton") != -1)
				// check for javascript links
				|| (tagLowerCase.indexOf("&{") != -1)
				|| tagLowerCase.indexOf("javas") != -1))
			isJavaScriptItem = true;

		/*
		 * Remove all JavaScript event handlers and links from the tag.
		 */
		if (this.filterScripts && isJavaScriptItem) {

			if (attrs == null)
				attrs = this.lex.getAttributes();

			// remove javascript reference
			String s;
			if ((s = (String) attrs.get("href")) != null && s.toLowerCase().indexOf("javascript:") != -1)
			  attrs.remove("href");
			
			// remove all event handlers (these are compared to lower case)
			attrs.remove("onabort");
			attrs.remove("onblur");
			attrs.remove("onchange");
			attrs.remove("onclick");
			attrs.remove("onerror");
			attrs.remove("onfocus");
			attrs.remove("onkeydown");
			attrs.remove("onkeyup");
			attrs.remove("onload");
			attrs.remove("onmousedown");
			attrs.remove("onmouseout");
			attrs.remove("onmouseover");
			attrs.remove("onmouseup");
			attrs.remove("onreset");
			attrs.remove("onresize");
			attrs.remove("onselect");
			attrs.remove("onsubmit");
			attrs.remove("onunload");

			for (Enumeration e = attrs.keys(); e.hasMoreElements();) {
				String key = (String) e.nextElement();
				String val = (String) attrs.get(key);
				if (val.indexOf("&{") != -1 && val.indexOf("};") != -1) {
					if (key.equals("href") || key.equals("action"))
						attrs.put(key, "http://AdSubtract-local/jslink.htm");
					else
						attrs.remove(key);
				}
			}
			
			// write out stripped tag by falling through
			this.lex.setAttributes(attrs);
			// fake out remainder of ad check
			tagLowerCase = null;
		} else if (this.filterPopups && isJavaScriptItem) {
			/*
			 * Rewrite event handlers that open windows.
			 */
			if (attrs == null)
				attrs = this.lex.getAttributes();
			for (Enumeration e = attrs.keys(); e.hasMoreElements(); ) {
				String key = (String) e.nextElement();
				if (key.startsWith("on")) {
					String val = (String) attrs.get(key);
					if (val.indexOf("open") != -1) {
						byte[] b = new ByteArrayBuilder(val).toByteArray();
						ByteSearchBuffer sb = new ByteSearchBuffer(b, b.length, false);
						JsFilter.filterPopups(this.pageUrl, sb);
						val = new String(b, 0, 0, b.length);
						attrs.put(key, val);
					}
				}
			}
			this.lex.setAttributes(attrs);
			// fake out remainder of ad check
			tagLowerCase = null;
		}
		
		/*
		 * If we have a tag anywhere involving
		 * JavaScript, check its onClick handler
		 * against the ad rules.
		 */

		if (!this.filterScripts && this.filterAds && this.lex.tagText != null) {
			if (tagLowerCase == null)
				tagLowerCase = this.lex.tagText.toLowerCase();

			if (tagLowerCase.indexOf("on") != -1) {
				// check any onClick entries if present
				attrs = this.lex.getAttributes();
				String s = (String) attrs.get("onclick");
				if (s != null && this.siteRules != null)
					for (int k = 0; k < this.siteRules.length; k++)
						if (s.indexOf(this.siteRules[k]) > -1) {
							String rule = "site: " + this.siteRules[k];
							AdStats.logRequest(this.pageUrl, "Ads", "(" + rule + ") onClick = " + s);
							s = null; // as found, do not process global rules
							attrs.remove("onclick"); // remove attribute
							this.lex.setAttributes(attrs);
							// fake out remainder of ad check
							tagLowerCase = null;
							break; // no need to test more rules
						}
				// no more processing if already detected ad
				if (s != null && !this.skipGlobals && this.globalRules != null)
					// test for global rules
					for (int k = 0; k < this.globalRules.length; k++)
						if (tagLowerCase.indexOf(this.globalRules[k]) > -1) {
							String rule = "global: " + this.globalRules[k];
							AdStats.logRequest(this.pageUrl, "Ads", "(" + rule + ") onClick = " + s);
							s = null;
							attrs.remove("onclick"); // remove attribute
							this.lex.setAttributes(attrs);
							// fake out remainder of ad check
							tagLowerCase = null;
							break; // no need to test more rules
						}
			}
		}
		
		/*
		 * In a framed document, record the links
		 * that stay in the frame: get the
		 * <code>TARGET</code> attribute or the
		 * target of <code>base</code>, and
		 * if it is not <code>_top</code> or <code>_blank</code>,
		 * add the URL to <code>framedUrls</code>.
		 */
		
		if (this.framedDocument && this.lex.tagText != null && (this.lex.tagType == this.lex.ANCHOR || this.lex.tagType == this.lex.ANCHOR_END)) {
			// get target, if any, or use outer-level target
			attrs = this.lex.getAttributes();
			String tv = (String) attrs.get("target");
			if (tv == null)
				tv = this.linkTarget;
			if (tv == null || !(tv.equals("_top") || tv.equals("_blank"))) {
				String ahref = (String) attrs.get("href");
				int p;
				// don't worry about local-page anchors
				if ((p = (ahref == null ? 
					0 : ahref.indexOf('#'))) > 0)
					ahref = ahref.substring(0, p);
				if (p != 0 && !ahref.equals("")) {
					if (AppConfig.debugHtmlFilter)
						AppConfig.stdout.println("  Framed link: " + ahref + " (target=" + attrs.get("target") + ")");
					if (ahref.startsWith("http://"))
						HtmlFilter.framedUrls.put(ahref, HtmlFilter.framedMarker);
					else if (ahref.charAt(0) == '/')
						HtmlFilter.framedUrls.put(this.hostUrl + ahref, HtmlFilter.framedMarker);
					else if (ahref.startsWith("http:") && ahref.length() > 5 && ahref.charAt(5) != '/')
						// strip schema for relative parsing
						HtmlFilter.framedUrls.put(resolveRelative(this.baseUrl, ahref.substring(5)), HtmlFilter.framedMarker);
					else
						HtmlFilter.framedUrls.put(resolveRelative(this.baseUrl, ahref), HtmlFilter.framedMarker);
				}
			}
		}
		
		/*
		 * Record the src of any internal
		 * frame-like object (iframe, layer
		 * or ilayer) as framed, without any
		 * local anchor.
		 */
		if (this.lex.tagText != null && (this.lex.tagType == this.lex.IFRAME || this.lex.tagType == this.lex.LAYER || this.lex.tagType == this.lex.ILAYER)) {
			String ahref = (String) this.lex.getAttributes().get("src");
			int p;
			// don't worry about local-page anchors
			if ((p = (ahref == null 
				? 0 : ahref.indexOf('#'))) > 0)
				ahref = ahref.substring(0, p);
			if (p != 0 && !ahref.equals("")) {
				if (AppConfig.debugHtmlFilter)
					AppConfig.stdout.println("  <" + this.lex.tagName + "> link: " + ahref);
				if (ahref.startsWith("http://"))
					HtmlFilter.framedUrls.put(ahref, HtmlFilter.framedMarker);
				else if (ahref.charAt(0) == '/')
					HtmlFilter.framedUrls.put(this.hostUrl + ahref, HtmlFilter.framedMarker);
				else
					HtmlFilter.framedUrls.put(resolveRelative(this.baseUrl, ahref), HtmlFilter.framedMarker);
			}
		}
		
		// rewrite the JavaScript in SCRIPT_BODY sections
		if (this.lex.tagType == this.lex.SCRIPT_BODY && (this.filterJava || this.filterPopups || this.filterCookies || this.filterReferrers)) {
			ByteSearchBuffer sb = new ByteSearchBuffer(this.lex.rawBytes, this.lex.rawLength, false);
			if (this.filterJava)
				JsFilter.filterApplets(this.pageUrl, sb);
			if (this.filterPopups)
				JsFilter.filterPopups(this.pageUrl, sb);
			if (this.filterCookies)
				JsFilter.filterCookies(this.pageUrl, sb);
			if (this.filterReferrers)
				JsFilter.filterReferrers(this.pageUrl, sb);
		}
		
		// pick up a charset from a content-type <meta> tag
		if (this.lex.tagType == this.lex.META) {
			attrs = this.lex.getAttributes();
			String httpEquiv = (String) attrs.get("http-equiv");
			if (httpEquiv != null && httpEquiv.equalsIgnoreCase("content-type")) {
				String metaContent = (String) attrs.get("content");
				if (metaContent != null)
					this.lex.charsetFilter.parseCharset(metaContent);
			}
		}
		
		// if base URL stated in document, use it
		if (this.lex.tagType == this.lex.BASE) {
			attrs = this.lex.getAttributes();
			String s;
			if ((s = (String) attrs.get("href")) != null) {
				this.baseUrl = s;
				// strip trailing slash if necessary
				if (this.baseUrl.endsWith("/"))
					this.baseUrl = this.baseUrl.substring(0, this.baseUrl.length() - 1);
			}
			this.linkTarget = (String) attrs.get("target");
			bao.appendRange(this.lex.rawBytes, 0, this.lex.rawLength);
		} else if (this.filterScripts && (this.lex.tagType == this.lex.INPUT || this.lex.tagType == this.lex.SELECT))
			; // skip entire INPUT or SELECT form tag
		else if (this.filterScripts && this.lex.tagType == this.lex.SCRIPT_TAG) {
			// keep scripts that are not declared as text/javascript
			String s = (String) this.lex.getAttributes().get("type");
			if (s == null || !s.equals("text/javascript"))
				bao.appendRange(this.lex.rawBytes, 0, this.lex.rawLength);
		} else if (this.filterJava && this.lex.tagType == this.lex.APPLET) {
			// log and drop the applet tag
			AdStats.logEntry(this.pageUrl, "Java", this.lex.rawBytes, this.lex.rawLength);
			++this.javaDepth;
		} else if (this.filterJava && this.lex.tagType == this.lex.APPLET_END && this.javaDepth > 0)
			--this.javaDepth;
		else if (this.filterJava && this.lex.tagType == this.lex.OBJECT)
			; // drop OBJECT tags
		else if ((this.filterRefresh || this.filterCookies) && this.lex.tagType == this.lex.META) {
			// write out meta entries
			boolean fShowMeta = true;
			// get attributes for http-equiv analysis
			attrs = this.lex.getAttributes();
			String s = (String) attrs.get("http-equiv");
			// if doing refresh and this is refresh, delete it
			if (this.filterRefresh && s != null && s.equalsIgnoreCase("refresh")) {
				s = (String) attrs.get("content");
				int p;
				if (s != null && (p = s.indexOf('=')) != -1)
					this.refreshLink = refreshAnchor(s.substring(p + 1), Cop.getLocalizedString("HtmlFilter.auto_refresh"));
				else
					this.refreshLink = refreshAnchor(this.pageUrlText, Cop.getLocalizedString("HtmlFilter.auto_reload"));
				AdStats.logRequest(this.pageUrl, "Refresh", s);
				fShowMeta = false;
			}
			// if doing cookies and this is setting a cookie, delete it
			if (this.filterCookies && s != null && s.equalsIgnoreCase("set-cookie")) {
				AdStats.logEntry(this.pageUrl, "Cookies", this.lex.rawBytes, this.lex.rawLength);
				fShowMeta = false;
			}
			
			// write out the <meta> tag
			if (fShowMeta)
				bao.appendRange(this.lex.rawBytes, 0, this.lex.rawLength);
		} else if ((this.filterBgColor || this.filterBackground) && this.lex.tagType == this.lex.BODY) {
			// delete bgcolor and background, if requested
			attrs = this.lex.getAttributes();
			String s;
			if (this.filterBgColor)
				if ((s = (String) attrs.get("bgcolor")) != null) {
					AdStats.logRequest(this.pageUrl, "Backgrounds", "bgcolor=" + s);
					attrs.remove("bgcolor");
				}
			if (this.filterBackground)
				if ((s = (String) attrs.get("background")) != null) {
					AdStats.logRequest(this.pageUrl, "Backgrounds", "background=" + s);
					attrs.remove("background");
				}
			this.lex.setAttributes(attrs);

			bao.appendRange(this.lex.rawBytes, 0, this.lex.rawLength);
		} else if (this.filterAnimations && this.lex.tagType == this.lex.BLINK)
			AdStats.logEntry(this.pageUrl, "Anims", this.lex.rawBytes, this.lex.rawLength);
		
		else if (this.filterAnimations && this.lex.tagType == this.lex.BLINK_END)
			; // omit the close
		else if (this.filterAnimations && this.lex.tagType == this.lex.MARQUEE)
			AdStats.logEntry(this.pageUrl, "Anims", this.lex.rawBytes, this.lex.rawLength);
		
		else if (this.filterAnimations && this.lex.tagType == this.lex.MARQUEE_END)
			; // omit the close
		else if (this.filterMedia && (this.lex.tagType == this.lex.VIDEO || this.lex.tagType == this.lex.SOUND)) {
			// filter video and certain sound types to backgrounds class
			boolean fbg = true;
			if (this.lex.tagType == this.lex.SOUND) {
				String s;
				if ((s = (String) this.lex.getAttributes().get("src")) == null)
					fbg = false;
				else {
					s = s.toLowerCase();
					fbg = s.endsWith(".mid") || s.endsWith(".wav") || s.endsWith(".au");
				}
			}
			if (fbg)
				AdStats.logEntry(this.pageUrl, "Backgrounds", this.lex.rawBytes, this.lex.rawLength);
			else
				bao.appendRange(this.lex.rawBytes, 0, this.lex.rawLength);
		} else if (this.framesetMode && this.lex.tagType == this.lex.FRAMESET)
			writeFrameset(bao);
		
		else if (this.filterAds && this.lex.tagType == this.lex.SCRIPT_BODY) {
			// block SCRIPT_BODY sections matching the site's js: rules
			ByteSearchBuffer sb = new ByteSearchBuffer(this.lex.rawBytes, this.lex.rawLength, false);
			boolean fblock = false;
			String rule = "bug";
			
			// check for blocking rules
			if (this.siteRules != null)
				for (int k = 0; k < this.siteRules.length; k++)
					if (this.siteRules[k].startsWith("js:") && this.siteRules[k].length() > 3 && sb.indexOfIgnoreCase(this.siteRules[k].substring(3)) > -1) {
						fblock = true;
						rule = "site: " + this.siteRules[k];
					}
			// if fblock, don't write out the tag.
			if (fblock) {
				AdStats.logRequest(this.pageUrl, "Ads", "(" + rule + ") JavaScript");
				if (HtmlFilter.verbose)
					AppConfig.stdout.println("   JavaScript: " + rule);
				if (this.toolbarWritten)
					switch (AppConfig.adMode) {
						case AppConfig.AD_MODE_VERT :
						case AppConfig.AD_MODE_TEXT :
							bao.appendString("AD");
							break;
						default :
							break;
					}
			} else
				bao.appendRange(this.lex.rawBytes, 0, this.lex.rawLength);
			
		} else if (this.filterAds && (this.lex.tagType == this.lex.ANCHOR || this.lex.tagType == this.lex.APPLET || this.lex.tagType == this.lex.IMG || this.lex.tagType == this.lex.INPUT_IMAGE || this.lex.tagType == this.lex.FORM || this.lex.tagType == this.lex.LAYER || this.lex.tagType == this.lex.ILAYER || this.lex.tagType == this.lex.IFRAME)) {
			/*
			 * Check linked items against the ad rules. An ad
			 * is dropped together with its content up to its
			 * end tag; anchors keep their text.
			 */

			if (this.lex.tagType == this.lex.INPUT_IMAGE)
				// process INPUT_IMAGE as if it were IMG
				this.lex.tagType = this.lex.IMG;

			boolean anchor = (this.lex.tagType == this.lex.ANCHOR);
			boolean form = (this.lex.tagType == this.lex.FORM);
			boolean iframe = (this.lex.tagType == this.lex.IFRAME);
			boolean layer = (this.lex.tagType == this.lex.LAYER ||
					this.lex.tagType == this.lex.ILAYER);
			boolean applet = (this.lex.tagType == this.lex.APPLET);

			attrs = null;
			// raw text of the tag
			String rawText = new String(this.lex.rawBytes, 0, 0, this.lex.rawLength);

			// only compute tagLowerCase if we have tag text
			if (tagLowerCase == null && this.lex.tagText != null)
				tagLowerCase = this.lex.tagText.toLowerCase();
			if (tagLowerCase == null)
				tagLowerCase = "";

			// text to use in ad statistics for the matching rule
			String rule = "bug";
			if (!filterOne && this.siteRules != null)
				for (int k = 0; k < this.siteRules.length; k++)
					if (tagLowerCase.indexOf(this.siteRules[k]) > -1) {
						filterOne = true;
						rule = "site: " + this.siteRules[k];
					}
			if (!filterOne && !this.skipGlobals && this.globalRules != null)
				for (int k = 0; k < this.globalRules.length; k++)
					if (tagLowerCase.indexOf(this.globalRules[k]) > -1) {
						filterOne = true;
						rule = "global: " + this.globalRules[k];
						break;
					}

			// block links to another domain embedded in the URL
			if (!filterOne && this.subHttpBlock) {
				attrs = this.lex.getAttributes();
				String href;
				if (anchor)
					href = (String) attrs.get("href");
				else if (form)
					href = (String) attrs.get("action");
				else
					href = (String) attrs.get("src");
				if (href == null)
					href = rawText;
				if (href != null) {
					try {
						href = UrlDecoder.decode(href);
					} catch (MalformedURLException e) {
						// decode as well as possible
					}
					int last = href.length() - 2;
					int start;
					for (start = 0; start < last && href.charAt(start) == ' '; start++)
						;
					int p;
					if ((p = href.indexOf("http:", start + 1)) != -1
							&& !sameDomain(this.pageUrlText, href.substring(p))) {
						filterOne = true;
						rule = "sub-http";
					}
				}
			}

			// block links of the form http://host/@...?
			if (!filterOne) {
				if (attrs == null)
					attrs = this.lex.getAttributes();
				String href;
				if (anchor)
					href = (String) attrs.get("href");
				else
					href = (String) attrs.get("src");
				if (href != null && href.indexOf('@') != -1 && href.endsWith("?")) {
					try {
						String file = new URL(href).getFile();
						if (file.startsWith("/@") && file.endsWith("?") && file.length() > 25
								&& file.indexOf(' ') == -1) {
							filterOne = true;
							rule = "@?";
						}
					} catch (MalformedURLException e) {
						// not an ad by this rule
					}
				}
			}

			if (filterOne) {
				if (attrs == null)
					attrs = this.lex.getAttributes();
				// description of the ad for the statistics
				String url = null;
				if (url == null && anchor)
					url = (String) attrs.get("href");
				if (url == null && form)
					url = "form: " + attrs.get("action");
				if (url == null && layer)
					url = "layer: " + attrs.get("src");
				if (url == null && iframe)
					url = "iframe: " + attrs.get("src");
				if (url == null && applet)
					url = "applet: " + attrs.get("codebase") + "/" + attrs.get("code");
				if (url == null)
					url = (String) attrs.get("src");
				if (url == null)
					url = rawText;
				if (anchor)
					bao.appendString(rawText);

				// inside a form, drop text within these tags
				boolean hideText = false;
				while (!anchor && !form && !layer && !iframe && !applet
						|| this.lex.nextToken() != this.lex.END) {
					if (this.lex.tagType == this.lex.INPUT_IMAGE)
						this.lex.tagType = this.lex.IMG;
					if (this.lex.tagType == this.lex.SCRIPT_BODY && (this.filterJava || this.filterPopups || this.filterCookies || this.filterReferrers)) {
						ByteSearchBuffer sb = new ByteSearchBuffer(this.lex.rawBytes, this.lex.rawLength, false);
						if (this.filterJava)
							JsFilter.filterApplets(this.pageUrl, sb);
						if (this.filterPopups)
							JsFilter.filterPopups(this.pageUrl, sb);
						if (this.filterCookies)
							JsFilter.filterCookies(this.pageUrl, sb);
						if (this.filterReferrers)
							JsFilter.filterReferrers(this.pageUrl, sb);
					}
					if (anchor) {
						// end of the anchor: keep it and stop
						if (this.lex.tokenType == this.lex.TAG && this.lex.tagType == this.lex.ANCHOR_CLOSE) {
							bao.appendRange(this.lex.rawBytes, 0, this.lex.rawLength);
							return;
						}
						// keep everything but images and, in mode 2, text
						if ((this.lex.tokenType != this.lex.TAG || this.lex.tagType != this.lex.IMG)
								&& (this.lex.tokenType != this.lex.TEXT || AppConfig.adMode != AppConfig.AD_MODE_NONE
								|| HtmlLexer.isWhitespace(this.lex.rawBytes, 0, this.lex.rawLength))) {
							bao.appendRange(this.lex.rawBytes, 0, this.lex.rawLength);
							continue;
						}
					} else if (applet) {
						if (this.lex.tokenType != this.lex.TAG || this.lex.tagType != this.lex.APPLET_END)
							continue;
					} else if (form) {
						if (this.lex.tokenType != this.lex.TAG) {
							if (this.lex.tokenType == this.lex.TEXT && hideText
									&& !HtmlLexer.isWhitespace(this.lex.rawBytes, 0, this.lex.rawLength))
								continue;
							bao.appendRange(this.lex.rawBytes, 0, this.lex.rawLength);
							continue;
						}
						if (this.lex.tagType == this.lex.IMG || this.lex.tagType == this.lex.IMAGE)
							continue;
						if (this.lex.tagType == this.lex.TEXTAREA || this.lex.tagType == this.lex.BUTTON || this.lex.tagType == this.lex.LABEL) {
							hideText = true;
							continue;
						}
						if (this.lex.tagType == this.lex.TEXTAREA_END || this.lex.tagType == this.lex.BUTTON_END || this.lex.tagType == this.lex.LABEL_END) {
							hideText = false;
							continue;
						}
						if (this.lex.tagType != this.lex.FORM_END) {
							bao.appendRange(this.lex.rawBytes, 0, this.lex.rawLength);
							continue;
						}
					} else if (iframe ? this.lex.tokenType != this.lex.TAG || this.lex.tagType != this.lex.IFRAME_END
							: layer && (this.lex.tokenType != this.lex.TAG
							|| this.lex.tagType != this.lex.LAYER_END && this.lex.tagType != this.lex.ILAYER_END)) {
						continue;
					}
					AdStats.logRequest(this.pageUrl, "Ads", "(" + rule + ") " + url);
					if (HtmlFilter.verbose)
						AppConfig.stdout.println(this.pageUrl.getHost() + ": (" + rule + ") " + url);
					if (this.toolbarWritten) {
						switch (AppConfig.adMode) {
							case AppConfig.AD_MODE_VERT :
								if (layer && this.lex.tagType == this.lex.LAYER_END)
									break;
								bao.appendString("AD");
								break;
							case AppConfig.AD_MODE_TEXT :
								if (this.lex.tagType == this.lex.IMG) {
									String alt = (String) this.lex.getAttributes().get("alt");
									if (alt != null) {
										bao.appendString(alt);
										break;
									}
								}
								bao.appendString("AD");
								break;
							case AppConfig.AD_MODE_TRANSPARENT :
								// replace the image by a transparent one
								if (this.lex.tagType == this.lex.IMG) {
									Hashtable imgAttrs = this.lex.getAttributes();
									imgAttrs.put("src", "http://AdSubtract-local/t.gif");
									this.lex.setAttributes(imgAttrs);
									bao.appendRange(this.lex.rawBytes, 0, this.lex.rawLength);
								}
								break;
							default :
								break;
						}
					}
					if (!anchor)
						return;
				}
				return;
			}
			bao.appendString(rawText);
		} else
			bao.appendRange(this.lex.rawBytes, 0, this.lex.rawLength);
	}

	/**
	 * Writes the current FRAMESET up to its end, recording
	 * the frame contents, and wraps it in a frameset
	 * with the toolbar frame.
	 *
	 * @param bao output stream
	 */
	private void writeFrameset(ByteArrayBuilder bao) throws IOException {
		
		// number of unclosed FRAMESET tags
		int framesetdepth = 1;
		
		String s = (String) this.lex.getAttributes().get("border");
		
		if (!this.framedDocument) // add frame bar before the frameset
			bao.appendString("<FRAMESET ROWS=\"" + AppConfig.toolbarHeight + ",*\"" + (s == null ? "" : " BORDER=\"" + s + "\"") + "> "
				+ "<!-- Start of Sievex frameset -->\n"
				+ "<FRAME NAME=\"iM.frameBar\" scrolling=no marginheight=1 marginwidth=1 "
				+ "SRC=\"http://AdSubtract-local/framebar.htm?" + htmlAttr(this.pageUrlText) + "\">\n");

		// write out the FRAMESET tag itself
		bao.appendRange(this.lex.rawBytes, 0, this.lex.rawLength);

		while (framesetdepth != 0 && this.lex.nextToken() != this.lex.END) {
			if (this.lex.tokenType != this.lex.TAG)
				bao.appendRange(this.lex.rawBytes, 0, this.lex.rawLength);
			
			else {
				if (this.lex.tagType == this.lex.FRAMESET)
					++framesetdepth;
				else if (this.lex.tagType == this.lex.FRAMESET_END)
					--framesetdepth;
				else if (this.lex.tagType == this.lex.FRAME) {
					s = null;
					if ((s = (String) this.lex.getAttributes().get("src")) != null && !s.equals("")) {
						if (s.startsWith("http://")) {
							if (HtmlFilter.verbose)
								AppConfig.stdout.println("   Frame content: " + s);
							HtmlFilter.framedUrls.put(s, HtmlFilter.framedMarker);
						// resolve server-relative reference
						} else if (s.charAt(0) == '/') {
							if (HtmlFilter.verbose)
								AppConfig.stdout.println("   Frame content: " + this.hostUrl + s);
							HtmlFilter.framedUrls.put(this.hostUrl + s, HtmlFilter.framedMarker);
						// resolve http:urls
						} else if (s.startsWith("http:") && s.length() > 5 && s.charAt(5) != '/') {
							if (HtmlFilter.verbose)
								AppConfig.stdout.println("   Frame content: " + resolveRelative(this.baseUrl, s.substring(5)));
							HtmlFilter.framedUrls.put(resolveRelative(this.baseUrl, s.substring(5)), HtmlFilter.framedMarker);
						} else {
							if (HtmlFilter.verbose)
								AppConfig.stdout.println("   Frame content: " + resolveRelative(this.baseUrl, s));
							HtmlFilter.framedUrls.put(resolveRelative(this.baseUrl, s), HtmlFilter.framedMarker);
						}
					}
				}
			
				bao.appendRange(this.lex.rawBytes, 0, this.lex.rawLength);
			}
		}
		
		/*
		 * Add as many FRAMESET ENDs as are
		 * still open.
		 */
		while (framesetdepth-- != 0)
			bao.appendString("</FRAMESET> <!-- Supplied by Sievex! -->\n");
		
		// close our own frameset
		if (!this.framedDocument)
			bao.appendString("\n</FRAMESET> <!-- End of Sievex frameset -->\n");
	}
	
	/**
	 * Our current source stream.
	 */
	
	InputStream source;
	
	/**
	 * Filter our content if necessary, and copy it
	 * to appropriate buffer and adjust variables so
	 * it's ready for read() or read(byte[],int,int).
	 *
	 * @return the number of bytes copied, or -1 at the end of the page
	 */
	
	public int read(byte[] b, int off, int len) throws IOException {
		// if no filtered content is waiting, filter the next part
		if (this.outPos == -1) {
			
			if (this.lex.tokenType == this.lex.END) {
				return -1;
			}

			// buffer output
			ByteArrayBuilder bao = new ByteArrayBuilder();

			tokens:
			while (bao.size() < len) {
				this.lex.nextToken();
				// handles the current token; repeated when a STYLE or XMP section ends
				while (true) {
					if (this.lex.tokenType == this.lex.END) {
						if (!this.headWritten)
							writeHeadScript(bao);
						if (!this.toolbarWritten)
							writeToolbar(bao);
						break tokens;
					}

					if (this.lex.tokenType == this.lex.TAG) {
						// check if this is a preamble entry, and
						// add the head script if need be
						if (!this.headWritten && this.lex.tagType != this.lex.HEAD && (this.lex.tagType & ~this.lex.MASK) != this.lex.TITLE && this.lex.tagType != this.lex.META) {
							writeHeadScript(bao);
						}
						if (!this.toolbarWritten) {
							if (this.lex.tagType == this.lex.STYLE || this.lex.tagType == this.lex.XMP || this.lex.tagType == this.lex.TITLE) {
								int tagtype = this.lex.tagType;

								bao.appendRange(this.lex.rawBytes, 0, this.lex.rawLength);
								// copy everything up to the end tag
								while (this.lex.nextToken() != this.lex.END && (this.lex.tokenType != this.lex.TAG || this.lex.tagType != (tagtype | this.lex.MASK)))
									bao.appendRange(this.lex.rawBytes, 0, this.lex.rawLength);
								continue;
							}
							/*
							 * A TOOLBAR tag with notoolbar turns the toolbar off.
							 */
							else if (this.lex.tagType == this.lex.TOOLBAR) {
								if (this.lex.tagText.indexOf("notoolbar") != -1)
									this.showToolbar = false;
							// the toolbar is written before the first tag not in this list
							} else if (this.lex.tagType != this.lex.HEAD && this.lex.tagType != this.lex.TITLE && this.lex.tagType != this.lex.NOSCRIPT && this.lex.tagType != this.lex.META && this.lex.tagType != this.lex.SCRIPT_TAG && this.lex.tagType != this.lex.CENTER && this.lex.tagType != this.lex.BASE && this.lex.tagType != this.lex.FRAMESET && this.lex.tagType != this.lex.FRAMESET_END && this.lex.tagType != this.lex.FRAME && this.lex.tagType != this.lex.NOFRAMES && this.lex.tagType != this.lex.HTML && this.lex.tagType != this.lex.BASEFONT && this.lex.tagType != this.lex.TABLE && this.lex.tagType != this.lex.TABLE_ROW && this.lex.tagType != this.lex.OBJECT && this.lex.tagType != this.lex.EMBED && this.lex.tagType != this.lex.LINK && this.lex.tagType != this.lex.OPTION
									&& this.lex.tagType != this.lex.BODY && this.lex.tagType != this.lex.DIV && this.lex.tagType != this.lex.STYLE_END && this.lex.tagType != this.lex.XMP_END && this.lex.tagType != this.lex.INPUT && this.lex.tagType != this.lex.SELECT && this.lex.tagType != this.lex.SPAN && this.lex.tagType != this.lex.SPAN_END && this.lex.tagType != this.lex.HR && this.lex.tagType != this.lex.FORM && this.lex.tagType != this.lex.FORM_END && this.lex.tagType != this.lex.IMAGE && this.lex.tagType != this.lex.IMAGE_END
									&& this.lex.tagType != this.lex.ISINDEX && ((this.lex.tagType & this.lex.MASK) != this.lex.MASK))
								writeToolbar(bao);
						}
					
						// filter tag, if necessary
						filterTag(bao);
						continue tokens;
					}
						
					if (this.lex.tokenType == this.lex.SCRIPT_TEXT) {
						if (!this.headWritten)
							writeHeadScript(bao);
						if (this.filterScripts) {
							AdStats.logRequest(this.pageUrl, "JavaScript", null);
							continue tokens;
						}
						// valid piece of script text, write it out if not stripping it
						filterTag(bao);
						continue tokens;
					}
					
					if (this.lex.tokenType == this.lex.COMMENT) {
						/* Comment data */
						bao.appendRange(this.lex.rawBytes, 0, this.lex.rawLength);
						continue tokens;
					}
					
					if (this.lex.tokenType == this.lex.DIRECTIVE) {
						this.showToolbar = false;
						this.refreshLink = null;
						bao.appendRange(this.lex.rawBytes, 0, this.lex.rawLength);
						continue tokens;
					}
				
					// text: write the toolbar before the first visible text
					if (!this.toolbarWritten && !HtmlLexer.isWhitespace(this.lex.rawBytes, 0, this.lex.rawLength)
							&& !this.toolbarWritten) {
						if (!this.headWritten)
							writeHeadScript(bao);
						if (!this.toolbarWritten)
							writeToolbar(bao);
					}

					bao.appendRange(this.lex.rawBytes, 0, this.lex.rawLength);
					continue tokens;
				}
			}

			// set up reading from converted string
			this.outBytes = bao.toByteArray();
			this.outPos = 0;
			// the end of the page may add nothing more
			if (this.outBytes.length == 0 && this.lex.tokenType == this.lex.END) {
				this.outPos = -1;
				return -1;
			}
		}
		
		
		// restrict read to the actual len we contain
		if (len > this.outBytes.length - this.outPos)
			len = this.outBytes.length - this.outPos;
		
		System.arraycopy(this.outBytes, this.outPos, b, off, len);
		this.outPos += len;
		// signal EOF
		if (this.outPos >= this.outBytes.length)
			this.outPos = -1;
		
		return len;
	}
	
	/**
	 * Closes this stream and the source stream.
	 */
	
	public void close() throws IOException {
		super.close();
		this.source.close();
	}
	
	/**
	 * Returns the rules read from the custom database
	 * as database text.
	 *
	 * @return a String representing the database file
	 */
	
	public static String getDatabaseText() {
		if (HtmlFilter.siteRuleTable == null)
			return "ad configuration database not yet initialized";

		StringBuffer sb = new StringBuffer();
		for (Enumeration e = HtmlFilter.siteRuleTableRaw.keys(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			String t[] = (String[]) HtmlFilter.siteRuleTableRaw.get(key);
			if (t.length == 0)
				continue;
			
			sb.append(key + ":");
			for (int i = 0; i < t.length - 1; i++)
				sb.append("\t" + t[i] + " \\\n");
			sb.append("\t" + t[t.length - 1] + "\n");
		}
		
		return sb.toString();
	}
	
	/**
	 * Handles the /adfilter pages for reloading, updating
	 * and saving the ad database.
	 *
	 * @param url the requested path
	 * @return never returns normally
	 * @throws HttpException with a redirection or an error status
	 */
	
	public static byte[] serveAdminPage(String url) throws HttpException {
		// location of the current ad database
		String ahref = AppConfig.configUrl;
		
		/* user interface to explicitly reload the URL adfilter cache */
		
		if (url.equals("/adfilter/reload")) {
			try {
				HtmlFilter.loadDatabase();
			} catch (FileNotFoundException fnfe) {
				throw new HttpException(500, "Advertisement configuration file " + AppConfig.adFilterFile + " not found.");
			} catch (IOException ioe) {
				throw new HttpException(500, "while reading advertisement configuration file " + AppConfig.adFilterFile, ioe);
			} catch (ConfigException ce) {
				throw new HttpException(500, ce.getMessage());
			}
			// send redirect to now-updated control panel
			throw new HttpException(302, "http://AdSubtract-local/");
		}
		
		if (url.equals("/adfilter/update")) {
			try {
				HtmlFilter.updateDatabase(ahref, new LineReader(AppConfig.openConfigFile(ahref)));
				// Send redirect to save the text of the database
				throw new HttpException(302, "/adfilter/save/config.adfilt");
			} catch (MalformedURLException mue) {
				throw new HttpException(400, "URL " + ahref + " is malformed");
			} catch (IOException ioe) {
				throw new HttpException(502, "Cannot download current advertising database (URL " + ahref + ")", ioe);
			} catch (ConfigException ce) {
				throw new HttpException(500, ce.getMessage());
			}
		}
		
		if (url.equals("/adfilter/save/config.adfilt")) {
			// build form and database text
			StringBuffer data = new StringBuffer();
			String href = AppConfig.adFilterFile;
			if (href.startsWith("file:"))
				href = "the file <code>" + href.substring(5) + "</code>";
			else
				href = "<code>" + href + "</code>";
			data.append("# <html><head><title>Update Advertising Database</title></head><body>"
					+ "<center><h2>Update Advertising Database</h2></center>"
					+ "<p>Please save this page to " + href + " <b>As HTML or As Source</b> (not As Text), then press the button below.<br>"
					+ "<center><form action=/><input type=submit value=\"File Saved\"></form></center>"
					+ "<pre>\n");
			data.append(getDatabaseText());
			data.append("# </pre></body></html>\n");
			
			String result = data.toString();
			try {
				HtmlFilter.saveDatabase();
			} catch (IOException ioe) {
				throw new HttpException(500, "Cannot save advertising database", ioe);
			}
			
			throw new HttpException(302, "http://AdSubtract-local/");
		}
		throw new HttpException(404, "URL " + url + " not found");
	}
	
	/**
	 * Handles the /htmlfilter command. Currently
	 * only turning off sound filtering is supported.
	 *
	 * @param url the URL, starting with /htmlfilter
	 * @param args the query part, with url and skip values
	 * @return never returns normally
	 * @throws HttpException with a redirection to the given url,
	 * or an error status
	 */
	
	public static byte[] serveHtmlFilterRequest(String url, byte args[]) throws HttpException {
		
		// find param indexes
		String urlstr = new String(args, 0);
		String valStr = null;

		if (!url.equals("/htmlfilter")) {
			throw new HttpException(404, "URL " + url + " not found");
		} else {
			Hashtable h = ResourceLoader.parseParams(urlstr);
			if ((url = (String) h.get("url")) == null)
				throw new HttpException(400, "Missing url value in " + urlstr);
			if ((valStr = (String) h.get("skip")) == null)
				throw new HttpException(400, "Missing skip value in " + urlstr);

			if (valStr.equals("sound"))
				AppConfig.filterSet.setFilter(url, "sound", false);
			
			// always redirect back to the page
			throw new HttpException(302, url);
		}
	}
	
	/**
	 * Saves the adfilter database contents to the output file identified
	 * by AppConfig.adFilterFileAlt
	 *
	 * @throws IOException if error
	 */
	
	
	public static void saveDatabase() throws IOException {
		
		// nothing is saved in this edition
		if (Cop.showUpsell)
			return;

		// configuration location
		String href = AppConfig.adFilterFileAlt;
		if (AppConfig.isNetscape)
			PrivilegeManager.enablePrivilege("UniversalFileWrite");
	
		// default ro file status
		int rc = 0;
		if (AppConfig.isWindows && (rc = WinExt.makeWriteable(href)) != 0 && rc != 2) {
			BugReport.logException(new IOException("error " + rc + " making ad database " + "file " + href + " writeable"));
			return;
		}

		CrlfOutputStream crlfOut =
			AppConfig.encryptCustomAdDb
			? new CrlfOutputStream(new XorOutputStream(new FileOutputStream(href)))
			: new CrlfOutputStream(new FileOutputStream(href));

		crlfOut.writeLine("# Do not edit this file! It is updated automatically.\n\n");

		// overwrite existing database
		crlfOut.writeLine(getDatabaseText());
		crlfOut.close();
		
		if (AppConfig.isWindows)
			RegistryConfig.saveConfig();
	}
}
