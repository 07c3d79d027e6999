/*
 * Starts the whole program once in this JVM as edition "4", with an installer command line waiting
 * in the registry, and runs a local HttpServer as the origin that records each request it gets
 * into seen. The tests then send raw proxy requests through TestHost and check the replies, the
 * origin's view, the host log and the saved configuration. setUp records the licence status, a
 * first page and the paused flag before it writes a 15-day evaluation licence and restarts
 * filtering, so the tests see both states. All tests share the program's static AppConfig state,
 * and the tests that switch proxy, keep-alive or per-site settings put them back in finally
 * blocks.
 */
package adfilter;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.awt.AWTEvent;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Hashtable;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The program started in this JVM (PRO, where every filter can be set), against an origin server
 * on this machine: the start (J2, J4), forwarding and its error pages (J5), header filtering (J8),
 * the Windows Update prompt (J10), the anonymizer warning (J11) and the icon commands that do not
 * end the program (J18).
 */
public class ProgramTest
{
	static HttpServer origin;
	static String base;		// http://127.0.0.1:PORT of the origin server
	/**
	 * Each request the origin handles overwrites these entries before the reply is sent, so right
	 * after send returns they describe that request.
	 */
	static Hashtable seen = new Hashtable();	// the origin's last request: "line", "headers", "body"
	/**
	 * Set by the AWT listener to the first window that opens, which is the splash because the
	 * listener is installed before main runs.
	 */
	static Window splash;
	/**
	 * Taken in setUp before the evaluation licence is written, so the first test can still check
	 * the unlicensed state afterwards.
	 */
	static boolean pausedUnlicensed;
	static int statusAtStart;
	static String unlicensedPage;

	@BeforeClass
	public static void setUp() throws Exception {
		// Only installs and initializes the host for edition "4"; this class starts the program
		// itself so that the splash screen is shown.
		TestHost.init("4");
		RegKey k = new RegKey(RegKey.HKEY_LOCAL_MACHINE, Cop.registryKey, RegKey.KEY_ALL_ACCESS);
		// The installer's command line: /N a name, /R a registration code, /F filter flags; the
		// start is expected to apply it and then clear the value.
		k.setString("CmdLine", "/S /N Tester /R ABCD-EFGH /F +ad +cookie +refer");
		k.close();
		// started as TestHost.start does, but with the splash screen, which closes itself after
		// two seconds: it is caught as it opens
		Toolkit.getDefaultToolkit().addAWTEventListener(e -> {
			// Only the first WINDOW_OPENED is kept, so dialogs opened later never replace the
			// splash reference.
			if (e.getID() == WindowEvent.WINDOW_OPENED && splash == null)
				splash = (Window) e.getSource();
		}, AWTEvent.WINDOW_EVENT_MASK);
		// Set before main because TestHost.send and get connect to TestHost.port.
		TestHost.port = TestHost.freePort();
		// Unlike TestHost.start, there is no -nosplash, and it does not poll the port until the
		// listener is open.
		interMute.main(new String[] { "-port", "" + TestHost.port });
		// An empty task run with invokeAndWait returns only after the event queue has handled what
		// was queued before it.
		EventQueue.invokeAndWait(() -> { });

		origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		origin.createContext("/", ex -> {
			seen.put("line", ex.getRequestMethod() + " " + ex.getRequestURI());
			seen.put("headers", ex.getRequestHeaders().entrySet().toString());
			seen.put("body", new String(ex.getRequestBody().readAllBytes(), "ISO-8859-1"));
			String path = ex.getRequestURI().getPath();
			// HTML paths get a page with an ad image under /ads/ for the filter to remove; other
			// paths echo "plain " and the path, which the tests match at the end of replies.
			byte[] b = (path.endsWith(".html") ? "<html><body><p>news</p><img src=\"http://img.example.net/ads/b.gif\"></body></html>"
				: "plain " + path).getBytes();
			ex.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "text/plain");
			// Every reply sets a cookie, so the tests can see whether Set-Cookie reaches the
			// client.
			ex.getResponseHeaders().set("Set-Cookie", "id=1");
			// A length of 0 tells HttpServer the size is not known in advance, so paths ending in
			// nolen come back without a Content-Length.
			ex.sendResponseHeaders(200, path.endsWith("nolen") ? 0 : b.length);
			if (!ex.getRequestMethod().equals("HEAD"))
				ex.getResponseBody().write(b);
			ex.close();
		});
		origin.start();
		base = "http://127.0.0.1:" + origin.getAddress().getPort();

		// This edition's first run writes an evaluation licence with no days in it.
		statusAtStart = AppConfig.refreshLicenseStatus();
		// Fetched while the licence has run out, so the ad image is expected to remain in the
		// page.
		unlicensedPage = TestHost.get(base + "/page.html");
		pausedUnlicensed = AppConfig.filteringPaused;
		// Valid for 15 days; parse_license then makes the program read it and startfilter starts
		// filtering again, in that order.
		LicenseManager.writeEvaluationLicense("Tester", 15, AppConfig.licenseSaveFile);
		TestHost.get("/config/parse_license");
		TestHost.get("/config/startfilter?url=/");
	}

	/**
	 * The saved configuration as 8-bit text, or an empty string while no file exists.
	 */
	static String config() throws Exception {
		return TestHost.read(new File(AppConfig.configFilePath));
	}

	static RegKey regKey(int root, String path) throws Exception {
		return new RegKey(root, path, RegKey.KEY_ALL_ACCESS);
	}

	@Test
	public void startAppliesTheInstallerCommandLineAndTheLicence() throws Exception {
		// the splash screen's hot area, inside it, opens its page
		assertNotNull(splash);
		// The hot area is at x 0, y 177, 60 wide and 207 high, and the splash must be large enough
		// to hold it.
		assertTrue(splash.getBounds().toString(), new Rectangle(splash.getSize()).contains(new Rectangle(0, 177, 60, 207)));
		MouseListener l = splash.getMouseListeners()[0];
		// The click at (30, 10) lies outside the area and must open nothing; the click at (30,
		// 200) lies inside it, so exactly one open is logged.
		l.mouseClicked(new MouseEvent(splash, MouseEvent.MOUSE_CLICKED, 0, 0, 30, 10, 1, false));
		l.mouseClicked(new MouseEvent(splash, MouseEvent.MOUSE_CLICKED, 0, 0, 30, 200, 1, false));
		assertTrue(TestHost.waitForLog("open http://www.vendor.example/\n"));
		// split gives one more piece than there are matches, so one logged open yields 2 pieces
		// and a count of 1.
		assertEquals(1, TestHost.hostLog().split("open http://www.vendor.example/").length - 1);

		RegKey k = regKey(RegKey.HKEY_LOCAL_MACHINE, Cop.registryKey);
		assertEquals("", k.getString("CmdLine"));
		assertTrue(TestHost.hostLog().contains("SetInstallInfo Tester ABCD-EFGH   false"));
		// The +cookie and +refer of /F become default filters, so a host with no rule of its own
		// is filtered for both.
		assertTrue(AppConfig.filterSet.isFilteredHost("any.example", FilterRules.COOKIE_FLAG)
			&& AppConfig.filterSet.isFilteredHost("any.example", FilterRules.REFER_FLAG));
		// A second command line with no name or code; on reload it is logged as malformed and
		// still cleared.
		k.setString("CmdLine", "/S /Q");
		AppConfig.reloadConfig();
		assertTrue(TestHost.hostLog().contains("Malformed command line"));
		assertEquals("", k.getString("CmdLine"));
		k.close();

		// the licence verifies (else it would be invalid) but has run out: pages pass unfiltered
		// and filtering stays paused until a valid one is read
		assertEquals(AppConfig.LICENSE_EXPIRED, statusAtStart);
		assertTrue(unlicensedPage, unlicensedPage.contains("/ads/b.gif"));
		assertTrue(pausedUnlicensed);
		// statusAtStart held the expired state; after setUp wrote and reread the new licence, the
		// status is evaluation.
		assertEquals(AppConfig.LICENSE_EVALUATION, AppConfig.licenseStatus);
		String r = TestHost.get(base + "/page.html");
		assertTrue(r, r.contains("<p>news</p>") && !r.contains("/ads/b.gif"));
	}

	@Test
	public void forwardingAndErrorPages() throws Exception {
		// An absolute URL as a browser sends it to a proxy; only path and query may reach the
		// origin, and Proxy-Authorization is dropped, which HttpServer lists under the name
		// Proxy-authorization.
		String r = TestHost.send("GET " + base + "/a?q=1 HTTP/1.0\r\nProxy-Authorization: Basic dTpw\r\n\r\n");
		assertTrue(r, r.startsWith("HTTP/1.1 200") && r.endsWith("plain /a"));
		assertEquals("GET /a?q=1", seen.get("line"));
		assertFalse((String) seen.get("headers"), ((String) seen.get("headers")).contains("Proxy-authorization"));
		// Content-Length 5 covers exactly x=1&y, so the whole body must be forwarded.
		r = TestHost.send("POST " + base + "/form HTTP/1.0\r\nContent-Length: 5\r\n\r\nx=1&y");
		assertTrue(r, r.endsWith("plain /form") && seen.get("body").equals("x=1&y"));
		r = TestHost.send("HEAD " + base + "/h HTTP/1.0\r\n\r\n");
		// A HEAD reply ends at the blank line after its headers, with no body.
		assertTrue(r, r.startsWith("HTTP/1.1 200") && r.endsWith("\r\n\r\n") && seen.get("line").equals("HEAD /h"));
		// a server that closes right after its headers
		ServerSocket bare = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		new Thread(() -> {
			try (Socket c = bare.accept()) {
				c.getInputStream().read(new byte[4096]);
				c.getOutputStream().write("HTTP/1.0 304 Not Modified\r\nETag: \"1\"\r\n".getBytes());
			} catch (Exception e) { }
		}).start();
		r = TestHost.get("http://127.0.0.1:" + bare.getLocalPort() + "/n");
		bare.close();
		// The proxy ends the header block itself, so the reply still closes with a blank line.
		assertTrue(r, r.startsWith("HTTP/1.0 304") && r.endsWith("\r\n\r\n"));

		// upstream proxy with its password set on the configuration form (with a notice turned
		// off there), and the AOL proxy for AOL browsers
		r = TestHost.post("/config/config.htm", "command=Apply&use-proxy=true&proxy-server=127.0.0.1&proxy-port="
			+ origin.getAddress().getPort() + "&proxy-authz=true&proxy-user=u&proxy-pass=p&notify-ads=false");
		try {
			assertTrue(r, r.contains("name=notify-ads value=true>"));
			assertTrue(TestHost.get("http://far.example/up").endsWith("plain /up"));
			assertEquals("GET http://far.example/up", seen.get("line"));
			// The credentials set on the form go out as the same header value that the first
			// request of this test sent by itself.
			assertTrue((String) seen.get("headers"), ((String) seen.get("headers")).contains("Proxy-authorization=[Basic dTpw]"));
		} finally {
			// Restores direct connections even if an assertion fails, because every later request
			// goes through the same program.
			TestHost.post("/config/config.htm", "command=Apply&use-proxy=false&proxy-server=&proxy-authz=false&notify-ads=true");
		}
		String aol = AppConfig.aolProxyHost;
		int aolPort = AppConfig.aolProxyPort;
		// The proxy used for the user agent sent below is pointed at the origin; the real host and
		// port are put back afterwards.
		AppConfig.aolProxyHost = "127.0.0.1";
		AppConfig.aolProxyPort = origin.getAddress().getPort();
		try {
			TestHost.send("GET http://aol.example/aol HTTP/1.0\r\nUser-Agent: AOL 9.0\r\n\r\n");
			assertEquals("GET http://aol.example/aol", seen.get("line"));
		} finally {
			AppConfig.aolProxyHost = aol;
			AppConfig.aolProxyPort = aolPort;
		}

		// two requests on one connection only when keep-alive is configured
		String two = "GET " + base + "/one HTTP/1.0\r\n\r\nGET " + base + "/nolen HTTP/1.0\r\n\r\n";
		// Without client keep-alive the proxy closes after the first reply, so the second request
		// is never answered.
		assertFalse(TestHost.send(two).contains("plain /nolen"));
		AppConfig.clientKeepAlive = true;
		try {
			r = TestHost.send(two);
			assertTrue(r, r.contains("plain /one") && r.endsWith("plain /nolen"));
		} finally {
			AppConfig.clientKeepAlive = false;
		}

		// CONNECT tunnels and ftp URLs are answered with 501 by the proxy itself.
		assertTrue(TestHost.send("CONNECT 127.0.0.1:443 HTTP/1.0\r\n\r\n").startsWith("HTTP/1.0 501"));
		assertTrue(TestHost.get("ftp://127.0.0.1/f").startsWith("HTTP/1.0 501"));
		r = TestHost.send("NONSENSE\r\n\r\n");
		assertTrue(r, r.startsWith("HTTP/1.0 400") && r.contains("too few fields"));
		r = TestHost.send("POST " + base + "/p HTTP/1.0\r\nContent-Length: 5x\r\n\r\n");
		assertTrue(r, r.startsWith("HTTP/1.0 400") && r.contains("Invalid Content-Length"));
		r = TestHost.get("http://nohost.invalid/");
		assertTrue(r, r.startsWith("HTTP/1.0 400") && r.contains("nohost.invalid cannot be found"));
		assertTrue(TestHost.get("http://nohost/x").contains("\r\nLocation: http://www.nohost.com/x\r\n"));
		assertTrue(TestHost.get("http://nohost.test/").contains("\r\nLocation: http://www.nohost.test/\r\n"));
		// The port was free a moment earlier, so the connection is refused and the proxy answers
		// 502.
		r = TestHost.get("http://127.0.0.1:" + TestHost.freePort() + "/");
		assertTrue(r, r.startsWith("HTTP/1.0 502"));
		// A version above HTTP/1.x gets 505, and an Expect header gets 417.
		assertTrue(TestHost.send("GET " + base + "/v HTTP/2.0\r\n\r\n").startsWith("HTTP/1.0 505"));
		assertTrue(TestHost.send("GET " + base + "/e HTTP/1.0\r\nExpect: 100-continue\r\n\r\n").startsWith("HTTP/1.0 417"));
	}

	@Test
	public void cookiesAndReferrersAreStrippedWhereFiltered() throws Exception {
		// Cookie and referrer filtering applies to all hosts through the /F flags of the installer
		// command line.
		String request = "GET " + base + "/c HTTP/1.0\r\nCookie: id=1\r\nReferer: http://from.example/\r\n\r\n";
		String r = TestHost.send(request);
		String h = (String) seen.get("headers");
		assertTrue(h, !h.contains("Cookie") && !h.contains("Referer"));
		// The origin's Set-Cookie is removed on the way back too.
		assertFalse(r, r.contains("Set-Cookie"));

		// A rule for the origin's host turns both filters off over the default and is removed in
		// finally.
		AppConfig.filterSet.addFilter("127.0.0.1", "-cookie -refer");
		try {
			r = TestHost.send(request);
			h = (String) seen.get("headers");
			assertTrue(h, h.contains("Cookie=[id=1]") && h.contains("Referer=[http://from.example/]"));
			assertTrue(r, r.contains("Set-Cookie: id=1"));
		} finally {
			AppConfig.filterSet.removeSite("127.0.0.1");
		}
	}

	@Test
	public void windowsUpdateAsksOnceAndYesWhitelists() throws Exception {
		// The host's next message box is answered with 6, the value of IDYES in the Windows
		// message-box API.
		Files.write(new File(TestHost.home, "answers").toPath(), "6\n".getBytes());
		String url = "http://windowsupdate.test:" + origin.getAddress().getPort() + "/w";
		assertTrue(TestHost.get(url).endsWith("plain /w"));
		assertTrue(TestHost.hostLog().contains("MessageBox caption=Windows Update"));
		// Yes whitelists the host that was asked about and the whole windowsupdate.com domain, so
		// other hosts in that domain pass unfiltered too.
		assertFalse(AppConfig.filterSet.isFilteredHost("windowsupdate.test", FilterRules.AD_FLAG));
		assertFalse(AppConfig.filterSet.isFilteredHost("v4.windowsupdate.com", FilterRules.AD_FLAG));
		// The whitelist entry is saved with an empty flag list.
		assertTrue(config().contains("filter windowsupdate.com = "));
	}

	@Test
	public void anonymizerCipherWarningCanBeTurnedOff() throws Exception {
		// The warning opens on another thread; the loop looks for it up to 50 times, 100 ms apart,
		// about five seconds in all.
		TestHost.get("http://anonymizer.com/cipher:x");
		TrialDialog d = null;
		for (int i = 0; i < 50 && d == null; i++, Thread.sleep(100))
			for (int j = 0; j < Window.getWindows().length; j++)
				if (Window.getWindows()[j] instanceof TrialDialog && Window.getWindows()[j].isShowing())
					d = (TrialDialog) Window.getWindows()[j];
		assertNotNull(d);
		Component[] c = d.getComponents();
		// Every checkbox is ticked, among them the one that turns the warning off.
		for (int i = 0; i < c.length; i++)
			if (c[i] instanceof Checkbox)
				((Checkbox) c[i]).setState(true);
		// Each button's first listener is called directly on this thread instead of through the
		// event queue.
		for (int i = 0; i < c.length; i++)
			if (c[i] instanceof Button)
				((Button) c[i]).getActionListeners()[0].actionPerformed(new ActionEvent(c[i], ActionEvent.ACTION_PERFORMED, ""));
		assertFalse(d.isShowing());
		assertFalse(AppConfig.showAnonCipherWarning);
		assertTrue(config().contains("set show-anon-cipher-warning = false"));
	}

	@Test
	public void blockedAdsBringBalloonAndAlertSound() throws Exception {
		OptionsListener o = Cop.createSettings();
		o.setStatsBalloonDelta(2);	// what -statsballoondelta 2 sets: a balloon every second ad of a site
		o.setSoundScheme("Guns");	// the sound-scheme setting; this edition's is "None"
		o.reset();
		AppConfig.soundFlags[0] = true;
		// Three blocked ads from one site: with a delta of 2 the second brings a balloon.
		for (int i = 0; i < 3; i++)
			TestHost.getAd("news.example");
		assertTrue(TestHost.waitForLog("ShowBalloon "));
		assertTrue(TestHost.waitForLog("PlaySound "));
	}

	@Test
	public void iconCommands() throws Exception {
		// 1002 pauses filtering; the host logs SetState 1002 once it has been handled.
		TestHost.command("SetState 1002", 1002);
		assertTrue(AppConfig.filteringPaused);

		// J2's oem.ini gives the custom URL
		File oem = Files.createTempDirectory("oem").toFile();
		Files.write(new File(oem, "oem.ini").toPath(), "[oem]\nurl=http://oem.example/\nname=Partner\n".getBytes());
		String installPath = AppConfig.installPath;
		// installPath points at the temporary folder only while loadOemSettings reads oem.ini, and
		// is restored right after.
		AppConfig.installPath = oem.getPath();
		AppConfig.loadOemSettings();
		AppConfig.installPath = installPath;
		assertEquals("Partner", AppConfig.oemName);

		TestHost.get(base + "/page.html");
		// The reply is logged as get_total_ads followed by a count, which is at least 1 after the
		// ad page above.
		TestHost.command("get_total_ads ", "get_total_ads");
		assertTrue(TestHost.hostLog().matches("(?s).*\nget_total_ads [1-9][0-9]*\n.*"));
		String current = Cop.registryKey + "\\interMute\\Current Config";
		RegKey k = regKey(RegKey.HKEY_CURRENT_USER, current);
		// Registry values the next commands read: a name and code that the program rejects, and a
		// console flag.
		k.setString("regname", "Tester");
		k.setString("regcode", "ABCD-EFGH");
		k.setString("show-console", "true");
		k.close();
		// Codes above 65535 carry a second value in the high 16 bits: 1 << 16 | 1005 is 66541 and
		// 2 << 16 | 1031 is 132103; the batch counts as done once SetState 1010 is logged, and
		// filtering runs again.
		TestHost.command("SetState 1010", 1003, 1004, 1 << 16 | 1005, 1012, 1018, 2 << 16 | 1031, 1032, 1036, 1015, 1021, 1009, 1010);
		assertFalse(AppConfig.filteringPaused);
		String log = TestHost.hostLog();
		// Each URL must appear on a line of its own, so a longer URL that only starts with one of
		// these does not match.
		String[] opened = { "http://127.0.0.1:" + TestHost.port, "file:///" + AppConfig.installDir + "/root/manual/help-main.htm",
			Cop.homeUrl, Cop.supportUrl, Cop.productUrl + "/upgrade2", "http://oem.example/",
			Cop.productUrl + "/test/pro.html", "http://127.0.0.1:" + TestHost.port + "/bugs/submit" };
		for (int i = 0; i < opened.length; i++)
			assertTrue(opened[i], log.contains("\nopen " + opened[i] + "\n"));
		// 0x80000000 | 1027 sets the top bit, so as an int it is -2147482621 and is logged as that
		// negative number.
		assertTrue(log.contains("MessageBox caption=Invalid registration code") && log.contains("SetState " + (0x80000000 | 1027)));
		assertTrue(AppConfig.showConsole);
		k = regKey(RegKey.HKEY_CURRENT_USER, current + "\\Stats\\Totals");
		assertTrue(Integer.parseInt(k.getString("Ads")) > 0);

		// 1026 and 1023 clear the statistics; the batch ends when SetState 1024 is logged.
		TestHost.command("SetState 1024", 1026, 1023);
		assertEquals(0, WinExt.get_total_ads());
		try {
			// Reading a removed value throws RegKeyException; reaching fail means the totals were
			// kept.
			regKey(RegKey.HKEY_CURRENT_USER, current + "\\Stats\\Totals").getString("Ads");
			fail("stats cleared");
		} catch (RegKeyException e) { }

		WinExt.requestStatus();
		WinExt.setEnabled(false);
		// The status request is answered with 1025, and disabling reports 1002, logged one right
		// after the other.
		assertTrue(TestHost.hostLog().contains("SetState 1025\nSetState 1002\n"));
		WinExt.setEnabled(true);
	}
}
