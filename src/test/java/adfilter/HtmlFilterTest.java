package adfilter;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J6, J7 and J21 to J23: pages, GIFs and scripts from an origin server on this machine, fetched
 * through the running proxy (PRO, which has all the filters) with a test ad database loaded.
 */
public class HtmlFilterTest
{
	static String origin;
	static Hashtable pages = new Hashtable();	// path -> { content type, body }

	// a 10x10 GIF with a 2-colour table; a frame (graphic control, descriptor, data); a loop block
	static final String HEAD = "GIF89a\n\0\n\0\u0080\0\0\0\0\0\u00ff\u00ff\u00ff";
	static final String FRAME = "!\u00f9\u0004\0\n\0\0\0,\0\0\0\0\n\0\n\0\0\u0002\u0002D\u0001\0";
	static final String LOOP = "!\u00ff\u000bNETSCAPE2.0\u0003\u0001\0\0\0";
	static final String ANIMATED = HEAD + LOOP + FRAME + FRAME.replace(",\0\0", ",\u0001\0") + ";";
	static final String BANNER = HEAD.replace("\n\0\n\0", "\u00d4\u0001<\0") + FRAME + ";";
	static final String SCRIPT = "var w = window.open(\"/pop.html\", \"p\");\ndocument.cookie = \"a=1\"; r = document.referrer;\n";

	@BeforeClass
	public static void setUp() throws Exception {
		TestHost.start("4");
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			String[] p = (String[]) pages.get(ex.getRequestURI().getPath());
			if (p == null) {
				ex.getResponseHeaders().set("Location", "/img/x.gif");
				ex.getResponseHeaders().set("Content-Type", "text/html");
				ex.sendResponseHeaders(302, -1);
				return;
			}
			byte[] b = p[1].getBytes("ISO-8859-1");
			ex.getResponseHeaders().set("Content-Type", p[0]);
			ex.sendResponseHeaders(200, b.length);
			OutputStream out = ex.getResponseBody();
			out.write(b);
			out.close();
		});
		server.start();
		origin = "http://127.0.0.1:" + server.getAddress().getPort();
		// the first run's PRO licence has expired: activating a trial resumes filtering
		TestHost.post("/config/activate", "name=A+Tester&code=EVAL-D25G-692P-TR15&command=Activate");

		// the site's rules go into the custom database, then the database is reloaded
		Files.write(new File(AppConfig.adFilterFile).toPath(), "127.0.0.1: /promo/ js:popunder sub-http\nain.example: /kept/\n".getBytes());
		assertTrue(TestHost.get("/adfilter/reload").startsWith("HTTP/1.0 302"));
		assertTrue(HtmlFilter.getSiteRules("127.0.0.1").length == 3 && HtmlFilter.getSiteRules("*").length > 1);
		AppConfig.filterSet.addFilter("127.0.0.1", "+ad +anim +java +sound +popup +cookie");
		// the mains' pages and scripts come from hosts under example
		AppConfig.filterSet.addFilter("example", "+ad +anim +popup");
	}

	/**
	 * The body of page (with filters for its URL, if given) fetched through the proxy; a length
	 * the reply announces is the length of its body.
	 */
	static String fetch(String path, String type, String page, String filters) throws Exception {
		pages.put(path, new String[] { type, page });
		if (filters != null)
			AppConfig.filterSet.addFilter(origin + path, filters);
		String r = TestHost.get(origin + path);
		String body = r.substring(r.indexOf("\r\n\r\n") + 4);
		Matcher m = Pattern.compile("\r\nContent-Length: (\\d+)\r\n").matcher(r.substring(0, r.indexOf("\r\n\r\n") + 2));
		assertTrue(r, !m.find() || Integer.parseInt(m.group(1)) == body.length());
		return body;
	}

	static String html(String path, String page, String filters) throws Exception {
		return fetch(path, "text/html", page, filters);
	}

	@Test
	public void adsRemovedBySiteAndGlobalRulesPerAdMode() throws Exception {
		String page = "<html><body>\n<p>News</p>\n<img src=\"/ads/b1.gif\" alt=\"Sponsor\">\n"
			+ "<a href=\"/promo/x.html\"><img src=\"p.gif\">Buy now</a>\n"
			+ "<iframe src=\"/ads/frame.html\">inner</iframe>\n"
			+ "<form action=\"/banners/f\"><input type=submit value=Go><button>Win</button>text</form>\n"
			+ "<a href=\"/r?u=http://other.example/\">away</a>\n"
			+ "<a href=\"http://127.0.0.1/@0123456789abcdefghijklmnop?\">at</a>\n"
			+ "<a href=\"next.html\" onClick=\"go('/promo/')\">next</a>\n"
			+ "<script>window.popunder('x')</script><script>var ok = 1;</script>\n"
			+ "<img src=\"keep.gif\">\n</body></html>\n";
		AppConfig.adMode = AppConfig.AD_MODE_NONE;
		String out = html("/ads.html", page, "+ad");
		assertEquals("<html><body>\n<p>News</p>\n\n<a href=\"/promo/x.html\"></a>\n\n"
			+ "<input type=submit value=Go>text\n<a href=\"/r?u=http://other.example/\"></a>\n"
			+ "<a href=\"http://127.0.0.1/@0123456789abcdefghijklmnop?\"></a>\n<a href=\"next.html\">next</a>\n"
			+ "<script></script><script>var ok = 1;</script>\n<img src=\"keep.gif\">\n</body></html>\n", out);

		AppConfig.adMode = AppConfig.AD_MODE_TEXT;
		out = html("/ads.html", page, null);
		assertTrue(out, out.contains("<p>News</p>\nSponsor\n<a href=\"/promo/x.html\">ADBuy now</a>\nAD\n"));
		assertTrue(out, out.contains("<script>AD</script>"));
		AppConfig.adMode = AppConfig.AD_MODE_TRANSPARENT;
		out = html("/ads.html", page, null);
		assertTrue(out, out.contains("-local/t.gif\"") && !out.contains("b1.gif") && !out.contains("inner"));
		AppConfig.adMode = AppConfig.AD_MODE_NONE;
	}

	@Test
	public void scriptsHandlersAppletsAndRefreshStripped() throws Exception {
		String out = html("/scripts.html", "<html><head><title>Shop</title><meta http-equiv=\"Refresh\" content=\"5; url=/next.html\">"
			+ "<script type=\"text/javascript\">alert(1)</script></head>\n"
			+ "<body onLoad=\"init()\"><a href=\"javascript:go()\">js</a> <a href=\"a.html\" onmouseover=\"x()\">a</a>\n"
			+ "<applet code=A.class>no java</applet><object data=x.ocx></object><input type=text name=q>\n"
			+ "<p>Text</p></body></html>\n", "+jscript +java +refresh");
		assertEquals("<html><head><title>Shop</title></script></head>\n<body>"
			+ "<a href=\"/next.html\">" + Cop.getLocalizedString("HtmlFilter.auto_refresh") + "</a>"
			+ "<a>js</a> <a href=\"a.html\">a</a>\nno java</object>\n<p>Text</p></body></html>\n", out);
	}

	@Test
	public void pageFurnitureAndScriptRewrites() throws Exception {
		String out = html("/furniture.html", "<html><body bgcolor=\"#ff0000\" background=\"bg.jpg\" text=\"black\">\n"
			+ "<blink>Sale</blink><marquee>Moving</marquee><bgsound src=\"tune.mid\"><bgsound src=\"talk.mp3\">\n"
			+ "<script>" + SCRIPT + "</script><a href=\"x.html\" onclick=\"window.open('u.html')\">x</a>\n"
			+ "<meta http-equiv=\"Set-Cookie\" content=\"a=b\"></body></html>\n",
			"+bg +color +anim +sound +popup +cookie +refer");
		String script = new String(JsFilter.wrappedBytes, "ISO-8859-1");
		assertTrue(out, out.startsWith(script + "<html><body text=\"black\">\nSaleMoving<bgsound src=\"talk.mp3\">\n"));
		assertTrue(out, out.contains("<script>var w = new iMwin()" + " ".repeat(18) + ";\n"
			+ "document.iMokie = \"a=1\"; r = document.iMferrer;\n</script>"));
		assertTrue(out, out.contains(" onclick=\"new iMwin()" + " ".repeat(10) + "\"") && out.endsWith(">x</a>\n</body></html>\n"));
	}

	@Test
	public void unchangedPageComesOutByteForByte() throws Exception {
		String page = "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.0//EN\">\r\n<HTML><HEAD><TITLE>a < b</TITLE>\r\n"
			+ "<STYLE>p { color: red }</STYLE><!-- <img src=\"/ads/c.gif\"> --></HEAD>\r\n"
			+ "<BODY BGCOLOR=white><P ALIGN=center>caf\u00e9 &amp; 3<4 > 2</P><A HREF='b.html' TITLE=\"x > y\">b</A>\r\n"
			+ "<SCRIPT>if (a<b) document.write(\"<b>x</b>\");</SCRIPT><IMG SRC=pic.gif WIDTH=10>\r\n</BODY></HTML>";
		assertEquals(page, html("/plain.html", page, "+ad +bg"));
	}

	@Test
	public void japanesePagesLeftWhole() throws Exception {
		// Shift-JIS: two-byte text in the title, the text and attributes of links and images
		String sjis = new String(("<html><head><title>\u65e5\u672c\u8a9e</title></head><body><p>\u8868\u793a\u30c6\u30b9\u30c8</p>"
			+ "<a href=\"b.html\" title=\"\u8868\">\u30ea\u30f3\u30af</a><img src=\"k.gif\" alt=\"\u5199\u771f\">"
			+ "<img src=\"/ads/j.gif\"></body></html>").getBytes("Shift_JIS"), "ISO-8859-1");
		assertEquals(sjis.replace("<img src=\"/ads/j.gif\">", ""), fetch("/sjis.html", "text/html; charset=Shift_JIS", sjis, "+ad"));

		// ISO-2022-JP, named by a meta tag: "<B" in two-byte text does not open a tag
		String jis = new String(("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=iso-2022-jp\"></head>"
			+ "<body><p>\u5b9f\u884c<img src=\"/ads/j.gif\"></p><a href=\"c.html\">\u6b21</a></body></html>").getBytes("ISO-2022-JP"), "ISO-8859-1");
		assertTrue(jis.contains("<B9T"));
		assertEquals(jis.replace("<img src=\"/ads/j.gif\">", ""), html("/jis.html", jis, "+ad"));
	}

	@Test
	public void blockingImagesFlashJavaMusicAndScripts() throws Exception {
		String gif = new String(ResourceLoader.transparentGif, "ISO-8859-1"), r;
		assertEquals(gif, fetch("/ads/b.gif", "image/gif", ANIMATED, null));
		pages.put("/ads/b.jpg", new String[] { "image/jpeg", "JFIF".repeat(70) });
		r = TestHost.get(origin + "/ads/b.jpg");
		assertTrue(r, r.contains("\r\nContent-Type: image/gif\r\n") && !r.contains("Content-Length") && r.endsWith(gif));
		r = TestHost.get(origin + "/ads/f.swf");
		assertTrue(r, r.contains("Content-Type: application/x-shockwave-flash") && !r.contains("origin"));
		r = TestHost.get(origin + "/banners/click");
		assertTrue(r, r.startsWith("HTTP/1.0 200 ") && r.endsWith(gif));

		assertEquals(gif, fetch("/img/banner.gif", "image/gif", BANNER, null));
		assertEquals(HEAD + FRAME + ";", fetch("/img/anim.gif", "image/gif", ANIMATED, null));

		pages.put("/app/A.class", new String[] { "application/octet-stream", "origin" });
		r = TestHost.get(origin + "/app/A.class");
		assertTrue(r, r.startsWith("HTTP/1.0 403") && r.contains(Cop.getLocalizedString("Config.block_java")));
		r = TestHost.get(origin + "/tune.mid");
		assertTrue(r, r.startsWith("HTTP/1.0 403") && r.contains(Cop.getLocalizedString("Config.block_music")));

		String js = fetch("/js/s.js", "application/x-javascript", SCRIPT, null);
		assertEquals(new String(JsFilter.headerBytes, "ISO-8859-1") + "var w = new iMwin()" + " ".repeat(18)
			+ ";\ndocument.iMokie = \"a=1\"; r = document.referrer;\n", js);
	}

	interface Job { void run() throws Exception; }

	/** Runs job with in as standard input; returns what it printed to AppConfig.stdout. */
	static String run(String in, Job job) throws Exception {
		InputStream oldIn = System.in;
		PrintStream oldStd = AppConfig.stdout;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		System.setIn(new ByteArrayInputStream(in.getBytes("ISO-8859-1")));
		AppConfig.stdout = new PrintStream(b, true);
		try {
			job.run();
		} finally {
			System.setIn(oldIn);
			AppConfig.stdout = oldStd;
		}
		return b.toString("ISO-8859-1").replace("\r", "");
	}

	@Test
	public void htmlFilterMainFiltersStandardInput() throws Exception {
		// the rules of ain.example, whose name only ends the page's host name, are not the page's
		String page = "<html><body>\n<img src=\"/ads/m.gif\">\n<p>kept</p><img src=\"/kept/k.gif\">\n</body></html>\n";
		String out = run(page, () -> HtmlFilter.main(new String[] { "http://www.main.example/" }));
		// popups are filtered there, so the page gets the head script
		assertEquals(new String(JsFilter.wrappedBytes, "ISO-8859-1") + "<html><body>\n\n<p>kept</p><img src=\"/kept/k.gif\">\n</body></html>\n", out);

		// read a byte at a time, the same page comes out, then the end
		HtmlFilter f = new HtmlFilter(new URL("http://www.main.example/"), "", new ByteArrayInputStream(page.getBytes()), null, false);
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int c; (c = f.read()) != -1; )
			b.write(c);
		assertEquals(out, b.toString("ISO-8859-1").replace("\r", ""));
	}

	@Test
	public void jsFilterMainFiltersStandardInput() throws Exception {
		String out = run(SCRIPT, () -> JsFilter.main(new String[0]));
		assertEquals(new String(JsFilter.headerBytes, "ISO-8859-1") + "var w = new iMwin()" + " ".repeat(18)
			+ ";\ndocument.cookie = \"a=1\"; r = document.referrer;\n", out);
	}

	@Test
	public void gifFilterStreamMainReplacesABanner() throws Exception {
		// run by the launcher in a new installation, whose configuration it loads
		File dir = Files.createTempDirectory("winhost").toFile(), in = new File(dir, "in.gif"), out = new File(dir, "out.gif");
		new File(dir, "config").mkdir();
		new File(dir, "config/config").createNewFile();
		Files.write(in.toPath(), BANNER.getBytes("ISO-8859-1"));
		Process p = TestHost.launch(dir, "adfilter.GifFilterStream", in.getPath(), out.getPath());
		String log = TestHost.readAll(p.getInputStream());
		assertEquals(log, 0, p.waitFor());
		assertEquals(new String(ResourceLoader.transparentGif, "ISO-8859-1"), TestHost.read(out));
	}
}
