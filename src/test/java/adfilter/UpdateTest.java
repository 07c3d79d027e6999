/*
 * Starts the program as edition "4" through TestHost, then runs UpdateServer on a temporary folder
 * that supplies update answers and database files, plus a /seen/ context that records request
 * headers per path and answers "ok". Cop.updateUrl and AppConfig.configUrl are pointed at that
 * server, so the update check and the database download read files the tests write with serve.
 * checkWith resets the beacon flag and the last query time so the next proxied page triggers a
 * fresh check.
 */
package adfilter;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.awt.Button;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Hashtable;
import org.junit.BeforeClass;
import org.junit.Test;
import updateserver.UpdateServer;

/** J19 and J20 against the update server stand-in on this machine (PRO, which saves the custom database). */
public class UpdateTest
{
	/**
	 * UpdateServer answers a path with the file at the same relative path in this folder.
	 */
	static File folder;
	static String base;
	/**
	 * Overwritten per path, so a test reads the headers of the latest request to that path.
	 */
	static Hashtable seen = new Hashtable();	// path -> the headers of its last request

	@BeforeClass
	public static void setUp() throws Exception {
		TestHost.start("4");
		folder = Files.createTempDirectory("updates").toFile();
		HttpServer server = UpdateServer.start(folder, 0);
		server.createContext("/seen/", ex -> {
			seen.put(ex.getRequestURI().getPath(), ex.getRequestHeaders());
			ex.sendResponseHeaders(200, 2);
			OutputStream out = ex.getResponseBody();
			out.write("ok".getBytes());
			out.close();
		});
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		// Both URLs must be set before any proxied request, because the first one starts the
		// update check.
		Cop.updateUrl = base + "/cgi-bin/asupdate.pl";
		AppConfig.configUrl = base + "/config.adfilt.org";
	}

	static void serve(String path, String text) throws Exception {
		File f = new File(folder, path);
		// Creates the folders for nested paths such as cgi-bin.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes("ISO-8859-1"));
	}

	/** The update check runs with the first proxied request, and then not for hours. */
	static void checkWith(String answer) throws Exception {
		serve("cgi-bin/asupdate.pl", answer);
		// Both values gate the check; lastQueryTime is private, so reflection sets it to 0, which
		// makes the last check look long past.
		ConnectionHandler.beaconSent = false;
		Field f = UpdateChecker.class.getDeclaredField("lastQueryTime");
		f.setAccessible(true);
		f.setLong(null, 0);
		String r = TestHost.get(base + "/seen/page.html");
		// The page still passes through, with the body "ok" after the headers.
		assertTrue(r, r.endsWith("\r\n\r\nok"));
	}

	@Test
	public void updateAnswerIsAppliedAndPromptBlinks() throws Exception {
		// Deleted so that the only saved prompt is the one from this answer.
		new File(AppConfig.messageFile).delete();
		// The answer holds a prompt format with two buttons, a message with title, URL and two
		// lines, a byte block of 10 bytes ("version: 7" is 10 characters) and a key-value pair.
		checkWith("[Format]\nA new version\nGet it=http://www.product.example/get\nLater=\n"
			+ "[Message URL]\nUpdate ready\nhttp://www.product.example/new\nFirst line\nSecond line\n"
			+ "[cClub Bytes]\n10\nversion: 7\n"
			+ "[KeyValue]\nnowarn-w98upd\ntrue\n[End]\n");
		assertTrue(TestHost.waitForLog("SetUpdate 1"));
		assertTrue(AppConfig.noWarnW98Upd);
		assertEquals("version: 7", TestHost.read(new File(AppConfig.cclubFileAlt)));
		UpdatePrompt p = UpdatePrompt.load();
		assertEquals("A new version", p.getHeader());
		assertEquals("Update ready", p.getTitle());
		assertEquals("First line\nSecond line", p.getMessage());
		assertArrayEquals(new String[] { "Get it", "Later" }, p.getButtonLabels());
		// Later and the null close action keep the prompt saved; only Get it opens its URL and
		// removes the prompt.
		p.runAction("Later");
		assertNotNull("later keeps the prompt", UpdatePrompt.load());
		p.runAction(null);
		assertNotNull("the format's close action keeps it too", UpdatePrompt.load());
		p.runAction("Get it");
		assertTrue(TestHost.waitForLog("open http://www.product.example/get"));
		assertNull("answered prompts are dropped", UpdatePrompt.load());

		// a db message applies the database bytes sent before it
		String rules = "dbpush.example: /pushed-ads/\n";
		// The length line counts the rule's characters including its newline: 29 here.
		checkWith("[db Bytes]\n" + rules.length() + "\n" + rules + "[Message db]\nNew rules\nThe ad database was updated.\n[End]\n");
		// The rules are applied on another thread, so this polls for the site's entry for up to
		// ten seconds.
		for (int i = 0; i < 100 && HtmlFilter.siteRuleTable.get("dbpush.example") == null; i++)
			Thread.sleep(100);
		String ad = "http://dbpush.example/pushed-ads/a.gif";
		assertTrue(HtmlFilter.isAd(new java.net.URL(ad), ad, null));
		// its prompt has no URL: "Now" and icon command 1035 open nothing and drop it
		BugReport.pendingReports.removeAllElements();
		UpdateChecker.currentUpdate.runAction(Cop.getLocalizedString("Update.now"));
		assertNull(UpdatePrompt.load());
		// Saved again so that command 1035 has a prompt to drop; requestStatus follows so its log
		// line shows that 1035 was handled.
		UpdateChecker.currentUpdate.save();
		TestHost.command("requestStatus", 1035, "requestStatus");
		assertNull(UpdatePrompt.load());
		assertTrue(BugReport.pendingReports.isEmpty());
	}

	@Test
	public void noblinkMessageShowsTheDialog() throws Exception {
		// With noblink the dialog shows, and with no format section it carries the default
		// buttons.
		checkWith("[Message URL noblink]\nRead this\nhttp://www.product.example/news\nNews text\n[End]\n");
		Button later = null;
		for (int i = 0; i < 100 && later == null; i++) {
			Thread.sleep(100);
			for (Window w : Window.getWindows())
				if (w instanceof MessageDialog && w.isShowing())
					for (java.awt.Component c : ((MessageDialog) w).getComponents())
						if (c instanceof Button && ((Button) c).getLabel().equals("Later"))
							later = (Button) c;
		}
		assertNotNull("the dialog shows the default buttons", later);
		assertEquals("News text", UpdateChecker.currentUpdate.getMessage());
		// Later keeps the prompt saved, as in the first test.
		later.dispatchEvent(new ActionEvent(later, ActionEvent.ACTION_PERFORMED, "Later"));
		assertNotNull(UpdatePrompt.load());
	}

	@Test
	public void databaseUpdateIsMergedAndSaved() throws Exception {
		serve("config.adfilt.org", "#version 2099\n*: /fresh-ads/\nupdated.example: /spot/\n");
		// The update runs within this request and answers with a redirect to the save page.
		String r = TestHost.get("/adfilter/update");
		assertTrue(r, r.startsWith("HTTP/1.0 302") && r.contains("/adfilter/save/config.adfilt"));
		assertNotNull(HtmlFilter.siteRuleTable.get("updated.example"));
		// the ad editor's Save writes the user's rules into the custom database, XOR-encoded
		TestHost.post("/config/adconf.htm", "ad-site=mine.example&addad=%2Fmy-ads%2F&addString=Add");
		TestHost.post("/config/adconf.htm", "ad-site=All+sites&command=Save+Changes");
		TestHost.get("/adfilter/save/config.adfilt");
		File db = new File(AppConfig.adFilterFileAlt);
		assertFalse("saved XOR-encoded", TestHost.read(db).contains("/my-ads/"));
		assertTrue(TestHost.readAll(new XorInputStream(new FileInputStream(db))).contains("mine.example:\t/my-ads/"));

		// the vendor's _udb.html page runs the same update, and vendor pages get the product headers
		serve("config.adfilt.org", "later.example: /spot/\n");
		// The same server port, addressed as localhost; the page must come back before its headers
		// are checked.
		TestHost.get("http://localhost:" + base.substring(base.lastIndexOf(':') + 1) + "/seen/x_udb.html");
		com.sun.net.httpserver.Headers h = (com.sun.net.httpserver.Headers) seen.get("/seen/x_udb.html");
		assertNotNull(h.getFirst("Im-running"));
		assertTrue(h.getFirst("Update-state").contains("version="));
		// The merge happens on another thread, so this polls for up to ten seconds.
		for (int i = 0; i < 100 && HtmlFilter.siteRuleTable.get("later.example") == null; i++)
			Thread.sleep(100);
		assertNotNull(HtmlFilter.siteRuleTable.get("later.example"));
	}
}
