/*
 * Drives the control panel through TestHost as HTTP requests and checks the raw response text
 * together with its side effects on AppConfig fields, the config file on disk and the host log.
 * One TestHost, started once in setUp, serves every test, so what one test leaves behind (config
 * file lines, paused filtering, a control panel password) is still there for the next. Several
 * tests therefore undo their changes before they end. Responses are whole strings with the status
 * line first, so checks use startsWith on the status and location() to pull out a redirect target.
 * Forms are posted as url-encoded strings, the way a browser submits them.
 */
package adfilter;

import static org.junit.Assert.*;

import java.io.File;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.BeforeClass;
import org.junit.Test;

/** The control panel pages (J9's pages, J12-J17), asked for over the listener as a browser would (SE). */
public class ControlPanelTest
{
	@BeforeClass
	public static void setUp() throws Exception {
		TestHost.start(null);
	}

	/**
	 * Reads the file again on each call, so an assertion sees whatever the last request wrote.
	 */
	static String config() throws Exception {
		return TestHost.read(new File(AppConfig.configFilePath));
	}

	/** The Location header of a redirect, or null */
	static String location(String r) {
		// The search string is 12 chars long, so i + 12 is where the value starts. The search for
		// the closing CRLF begins at i + 2, past the CRLF in front of the header, so it finds the
		// one that ends this line. For "...\r\nLocation: /x\r\n\r\n" it returns "/x".
		int i = r.indexOf("\r\nLocation: ");
		return i < 0 ? null : r.substring(i + 12, r.indexOf("\r\n", i + 2));
	}

	@Test
	public void configurationForm() throws Exception {
		String r = TestHost.get("/config/config.htm");
		assertTrue(r, r.startsWith("HTTP/1.0 200") && r.contains("name=default-page") && !r.contains("DEFAULT-PAGE"));

		// show-welcome is sent twice, false then true, and the file ends up with true, so the
		// later field of the same name wins.
		r = TestHost.post("/config/config.htm", "command=Apply&default-page=http%3A%2F%2Fhome.example%2F&show-welcome=false&show-welcome=true");
		assertTrue(r, r.startsWith("HTTP/1.0 200") && r.contains("value=\"http://home.example/\""));
		assertTrue(config().contains("set default-page = http://home.example/"));
		assertTrue(config().contains("set show-welcome = true"));
		assertTrue(TestHost.get("/config/show/config").contains("set default-page = http://home.example/"));
		// read back, an unset proxy user and password stay empty
		AppConfig.reloadConfig();
		r = TestHost.get("/config/config.htm");
		assertTrue(r, r.contains("name=proxy-user value=\"\"") && r.contains("name=proxy-pass value=\"\""));

		// A form that fails validation is answered with an error page and leaves the saved
		// default-page as it was.
		r = TestHost.post("/config/config.htm", "command=OK&default-page=not+a+url");
		assertTrue(r, r.contains("Configuration Error!") && r.contains("Home Page URL not a url is malformed"));
		assertTrue(config().contains("set default-page = http://home.example/"));
		// "8o" has a letter o in place of a zero, so the port is not a number.
		r = TestHost.post("/config/config.htm", "command=OK&proxy-server=127.0.0.1&proxy-port=8o");
		assertTrue(r, r.contains("HTTP Proxy port number 8o is invalid"));
		// the whole form as the browser sends it, with a port and no server
		String form = "command=OK", saved = config();
		// Picks out the name and value of each text, password or hidden input, quoted or not. The
		// loop sets proxy-port to 3128, empties proxy-server and UTF-8-encodes the rest, so the
		// post is the page's own form with just that conflict.
		Matcher m = Pattern.compile("type=(?:text|password|hidden) name=(\\S+)(?: size=\\d+)? value=\"?([^\">]*)")
			.matcher(TestHost.get("/config/config.htm"));
		while (m.find())
			form += "&" + m.group(1) + "=" + (m.group(1).equals("proxy-port") ? "3128" : m.group(1).equals("proxy-server") ? "" : URLEncoder.encode(m.group(2), "UTF-8"));
		r = TestHost.post("/config/config.htm", form);
		assertTrue(form + r, r.contains("Cannot specify HTTP Proxy port without HTTP Proxy server"));
		// The rejected form must write nothing at all, not even the fields that were valid.
		assertEquals(saved, config());

		// Cancel redirects to the panel root and drops its fields, so defaultPage keeps the value
		// applied earlier.
		r = TestHost.post("/config/config.htm", "command=Cancel&default-page=http%3A%2F%2Fother.example%2F");
		assertTrue(r, r.startsWith("HTTP/1.0 302") && location(r).endsWith("-local/"));
		assertEquals("http://home.example/", AppConfig.defaultPage);
		r = TestHost.post("/config/config.htm", "command=OK&toolbar-stats=false");
		assertTrue(r, r.startsWith("HTTP/1.0 302") && config().contains("set toolbar-stats = false"));

		// stopfilter redirects to its url parameter, sets filteringPaused and sends SetState 1002
		// to the host. startfilter then resumes filtering so that later tests are filtered again.
		r = TestHost.get("/config/stopfilter?url=/info/stats");
		assertEquals("/info/stats", location(r));
		assertTrue(AppConfig.filteringPaused);
		assertTrue(TestHost.hostLog().contains("SetState 1002"));
		TestHost.get("/config/startfilter?url=/");
		assertFalse(AppConfig.filteringPaused);
	}

	@Test
	public void siteFilters() throws Exception {
		String r = TestHost.get("/config/siteconf.htm");
		assertTrue(r, r.contains("Filters for All Sites") && !r.contains("SITECONF") && !r.contains("FILTER-SITE-"));
		r = TestHost.post("/config/siteconf.htm", "site=shop.example&command=New");
		assertTrue(r, r.contains("Filters for shop.example") && r.contains("name=filter-site-cookie value=true>"));
		r = TestHost.post("/config/siteconf.htm", "site=a%26b.example&command=New");
		// The site name comes back HTML-escaped, with its quotes backslash-escaped, so a & in the
		// name cannot break the option markup.
		assertTrue(r, r.contains("selected value=\\\"a&amp;b.example\\\">a&amp;b.example</option>"));
		// The ad box is sent as false, so it is drawn without checked, but its value attribute
		// stays true.
		r = TestHost.post("/config/siteconf.htm", "site=shop.example&command=Apply&filter-site-cookie=true&filter-site-ad=false");
		assertTrue(r, r.contains("name=filter-site-cookie value=true checked>") && r.contains("name=filter-site-ad value=true>"));
		assertTrue(config().matches("(?s).*filter shop.example = [^\n]*\\+cookie.*"));

		r = TestHost.get("/config/getsite.htm");
		assertTrue(r, r.contains("<option value=\"shop.example\">"));
		r = TestHost.post("/config/siteconf.htm", "site=shop.example&command=Edit");
		assertTrue(r, r.contains("selected value=\\\"shop.example\\\"") && r.contains("name=filter-site-cookie value=true checked>"));
		// Add redirects to the site picker and Cancel to the panel root.
		assertTrue(location(TestHost.post("/config/siteconf.htm", "site=shop.example&command=Add")).endsWith("-local/config/getsite.htm"));
		assertTrue(location(TestHost.post("/config/siteconf.htm", "site=shop.example&command=Cancel")).endsWith("-local"));

		r = TestHost.post("/config/siteconf.htm", "site=shop.example&command=Remove");
		assertTrue(r, r.contains("Filters for All Sites") && !r.contains("shop.example"));
		// OK on the default site saves and redirects, and the removed site is gone from the file
		// as well.
		r = TestHost.post("/config/siteconf.htm", "site=default&command=OK&filter-site-ad=true");
		assertTrue(r, r.startsWith("HTTP/1.0 302") && !config().contains("shop.example"));
	}

	@Test
	public void adDatabaseEditor() throws Exception {
		String r = TestHost.post("/config/adconf.htm", "ad-site=All+sites&addsite=ads.shop.example&addSite=Add+site");
		assertTrue(r, r.contains("Strings for ads.shop.example") && r.contains("<option selected value=\"ads.shop.example\">"));
		r = TestHost.post("/config/adconf.htm", "ad-site=ads.shop.example&addad=%2Fpromo-&addString=Add");
		assertTrue(r, r.contains("<option selected value=\"/promo-\">"));
		// Once /promo- is listed for ads.shop.example, a request for an image under that path is
		// answered with a GIF in place of the ad.
		assertTrue(TestHost.get("http://ads.shop.example/promo-1.gif").contains("GIF89a"));

		// "+" decodes to a single space, so the string is treated as empty and rejected.
		r = TestHost.post("/config/adconf.htm", "ad-site=ads.shop.example&addad=+&addString=Add");
		assertTrue(r, r.contains("Cannot perform requested operation") && r.contains("Type the new string"));
		r = TestHost.post("/config/adconf.htm", "ad-site=ads.shop.example&addsite=&addSite=Add+site");
		assertTrue(r, r.contains("Type the new site name"));
		r = TestHost.post("/config/adconf.htm", "ad-site=ads.shop.example&removeString=Remove");
		assertTrue(r, r.contains("Select the string to be removed"));

		r = TestHost.post("/config/adconf.htm", "ad-site=ads.shop.example&ad-select=%2Fpromo-&removeString=Remove");
		assertTrue(r, r.contains("Strings for ads.shop.example") && !r.contains("/promo-"));
		// a string with quotes: the browser sends back the option's value as the page gives it
		r = TestHost.post("/config/adconf.htm", "ad-site=ads.shop.example&addad=%22top%22&addString=Add");
		// Captures the option's value attribute as the page escapes it. &quot; is turned back into
		// a quote and the value is encoded as ISO-8859-1 before posting, as a browser would send
		// it.
		Matcher m = Pattern.compile("value=\"([^\"]*)\">\"top\"</option>").matcher(r);
		assertTrue(r, m.find());
		r = TestHost.post("/config/adconf.htm", "ad-site=ads.shop.example&ad-select="
			+ URLEncoder.encode(m.group(1).replace("&quot;", "\""), "ISO-8859-1") + "&removeString=Remove");
		assertFalse(r, r.contains("\"top\""));
		r = TestHost.post("/config/adconf.htm", "ad-site=ads.shop.example&new-ad-site=ads.shop.example&removeSite=Remove+site");
		assertTrue(r, r.contains("Strings for All sites") && !r.contains("ads.shop.example"));

		// Save goes on to the save page, which in this edition writes nothing
		r = TestHost.post("/config/adconf.htm", "ad-site=All+sites&command=Save+Changes");
		assertTrue(r, location(r).endsWith("/adfilter/save/config.adfilt"));
		assertTrue(location(TestHost.get("/adfilter/save/config.adfilt")).endsWith("-local/"));
		// The alternate ad filter file must not be created by the save.
		assertFalse(new File(AppConfig.adFilterFileAlt).exists());

		// reload reads the database files again, dropping unsaved changes
		TestHost.post("/config/adconf.htm", "ad-site=All+sites&addsite=gone.example&addSite=Add+site");
		assertTrue(TestHost.get("/adfilter/reload").startsWith("HTTP/1.0 302"));
		assertFalse(TestHost.get("/config/adconf.htm").contains("gone.example"));

		// With skip the request redirects straight to the url parameter. Without skip the same
		// request is a 400.
		r = TestHost.get("/htmlfilter?url=http%3A%2F%2Fmusic.example%2F&skip=sound");
		assertEquals("http://music.example/", location(r));
		assertTrue(TestHost.get("/htmlfilter?url=http%3A%2F%2Fmusic.example%2F").startsWith("HTTP/1.0 400"));
	}

	@Test
	public void activation() throws Exception {
		String r = TestHost.get("/config/activate");
		assertTrue(r, r.startsWith("HTTP/1.0 200") && r.contains("name=code") && !r.contains("TRIAL_MSG"));
		r = TestHost.post("/config/activate", "name=A+Tester&code=ABCD-1234&command=Activate");
		assertTrue(r, r.contains("The registration code is not valid.") && r.contains("value=\"A Tester\""));
		// the built-in trial codes work only in the edition with unlimited use
		r = TestHost.post("/config/activate", "name=A+Tester&code=EVAL-D25G-692P-TR15&command=Activate");
		assertTrue(r, r.contains("The registration code is not valid."));
		// With no accepted licence, show/LICENSE is a 400 and parse_license only redirects.
		assertTrue(TestHost.get("/config/show/LICENSE").startsWith("HTTP/1.0 400"));
		assertTrue(TestHost.get("/config/parse_license").startsWith("HTTP/1.0 302"));
	}

	@Test
	public void statisticsAndLogPages() throws Exception {
		TestHost.post("/info/stats", "command=Clear");
		String r = TestHost.getAd("www.news.example.com");
		assertTrue(r, r.contains("GIF89a"));
		r = TestHost.get("/info/stats");
		assertTrue(r, r.contains("<nobr>example.com</nobr></td>\n\t<td><a href=\"stats?example.com-Ads-detail=on\">1</a></td>"));
		// The detail view names the matching rule, (URL global: /ads/), next to the blocked image
		// URL.
		assertTrue(TestHost.get("/info/stats?example.com-Ads-detail=on").contains(">(URL global: /ads/) http://img.example.net/ads/b.gif</td>"));
		assertTrue(TestHost.post("/info/stats", "command=Refresh").contains("<nobr>example.com</nobr>"));
		r = TestHost.post("/info/stats", "command=Clear");
		assertTrue(r, r.contains("<h2>Statistics</h2>") && !r.contains("example.com"));

		// disp-filtered must be on for filtered items to be written to the log page. OK with false
		// redirects and clears AppConfig.dispFiltered.
		r = TestHost.post("/info/log", "command=Apply&disp-filtered=true");
		assertTrue(r, r.contains("name=disp-filtered value=true checked>") && config().contains("set disp-filtered = true"));
		TestHost.getAd("www.news.example.com");
		assertTrue(TestHost.get("/info/log").contains("example.com: Ads: (URL global: /ads/)"));
		r = TestHost.post("/info/log", "command=Clear");
		assertFalse(r, r.contains("example.com: Ads"));
		r = TestHost.post("/info/log", "command=OK&disp-filtered=false");
		assertTrue(r, r.startsWith("HTTP/1.0 302") && !AppConfig.dispFiltered);
	}

	@Test
	public void bugReports() throws Exception {
		// Emptying the queue first means only the reports made by this test can be shown.
		BugReport.pendingReports.removeAllElements();
		String r = TestHost.get("/bugs/submit");
		assertTrue(r, r.startsWith("HTTP/1.0 200") && r.contains("Support request") && r.contains("name=threads value=\"Thread+group"));
		// With nothing queued, the show page is a 400.
		assertTrue(TestHost.get("/bugs/show").startsWith("HTTP/1.0 400"));

		// an internal error is queued, the browser is sent to it, and it is shown once
		assertTrue(TestHost.get("/bugs/log").startsWith("HTTP/1.0 200"));
		assertTrue(TestHost.waitForLog("/bugs/show"));
		r = TestHost.get("/bugs/show");
		assertTrue(r, r.startsWith("HTTP/1.0 200") && r.contains("Internal error") && r.contains("StackTrace"));
		// A second show after the first is a 400, because a report is removed once it has been
		// shown.
		assertTrue(TestHost.get("/bugs/show").startsWith("HTTP/1.0 400"));

		// Each of these paths answers with the status shown: make gives 500, make502 gives 502 and
		// any other /bugs/ path gives 403.
		assertTrue(TestHost.get("/bugs/make").startsWith("HTTP/1.0 500"));
		assertTrue(TestHost.get("/bugs/make502").startsWith("HTTP/1.0 502"));
		assertTrue(TestHost.get("/bugs/other").startsWith("HTTP/1.0 403"));
		// a page's own error is answered, and its report queued
		r = TestHost.get("/bugs/null");
		assertTrue(r, r.startsWith("HTTP/1.0 500") && r.contains("NullPointerException"));
		assertTrue(TestHost.get("/bugs/show").contains("Internal error"));
	}

	@Test
	public void controlPanelPassword() throws Exception {
		String form = "command=Apply&user-authz=true&user-user=admin&user-pass=secret";
		assertTrue(TestHost.post("/config/config.htm", form).startsWith("HTTP/1.0 200"));
		// The header value is the Base64 of "admin:secret", the Basic scheme's user:password pair.
		String good = "Proxy-Authorization: Basic " + java.util.Base64.getEncoder().encodeToString("admin:secret".getBytes()) + "\r\n";
		try {
			String r = TestHost.get("/config/config.htm");
			assertTrue(r, r.startsWith("HTTP/1.0 407") && r.contains("Proxy-Authenticate: Basic"));
			// Wrong credentials get the same 407 as no credentials.
			r = TestHost.send("GET / HTTP/1.0\r\nProxy-Authorization: Basic YWRtaW46d3Jvbmc=\r\n\r\n");
			assertTrue(r, r.startsWith("HTTP/1.0 407"));
			r = TestHost.send("GET / HTTP/1.0\r\n" + good + "\r\n");
			assertTrue(r, r.startsWith("HTTP/1.0 200") && r.contains("Control panel"));
			assertTrue(config().contains("set user-authz = true"));
		} finally {
			// The password is switched off with a request that carries the good credentials. A
			// plain get would itself be refused with 407, and every later test would then fail.
			form = "command=Apply&user-authz=false";
			TestHost.send("POST /config/config.htm HTTP/1.0\r\n" + good + "Content-Type: application/x-www-form-urlencoded\r\n"
				+ "Content-Length: " + form.length() + "\r\n\r\n" + form);
		}
		// Without credentials the panel answers 200 again, so authorization is off for the tests
		// that follow.
		assertTrue(TestHost.get("/").startsWith("HTTP/1.0 200"));
	}
}
