package adfilter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Button;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/** J24 to J30: the command-line tools and public drivers, fed through standard input. */
public class ToolsTest
{
	interface Job { void run() throws Exception; }

	@BeforeClass
	public static void setUp() throws Exception {
		TestHost.init(null);
	}

	/** Runs job with in as standard input; returns what it printed (out, err and AppConfig.stdout). */
	static String run(String in, Job job) throws Exception {
		InputStream oldIn = System.in;
		PrintStream oldOut = System.out, oldErr = System.err, oldStd = AppConfig.stdout;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		PrintStream p = new PrintStream(b, true);
		System.setIn(new ByteArrayInputStream(in.getBytes("ISO-8859-1")));
		System.setOut(p);
		System.setErr(p);
		AppConfig.stdout = p;
		try {
			job.run();
		} finally {
			p.flush();
			System.setIn(oldIn);
			System.setOut(oldOut);
			System.setErr(oldErr);
			AppConfig.stdout = oldStd;
		}
		return b.toString("ISO-8859-1").replace("\r", "");
	}

	static File temp(String name, String text) throws Exception {
		File f = new File(Files.createTempDirectory("tools").toFile(), name);
		Files.write(f.toPath(), text.getBytes("ISO-8859-1"));
		return f;
	}

	@Test
	public void filterRulesMainReadsRulesAndAnswersHostQueries() throws Exception {
		File rules = temp("rules", "# comment\nfilter default = +ad +cookie\nfilter ads.example.com = -ad\n");
		String out = run("www.example.org\nad\nbanner.ads.example.com\nad\nbanner.ads.example.com\ncookie\n",
			() -> FilterRules.main(new String[] { rules.getPath() }));
		assertTrue(out, out.contains("filter ads.example.com = ") && out.contains("filter default = "));
		assertTrue(out, out.matches("(?s).*filter default = [^\n]*\\+ad .*"));
		assertTrue(out, out.endsWith("\ntrue\nfalse\nfalse\n"));
	}

	@Test
	public void headerUrlAndArgumentParsers() throws Exception {
		assertEquals("Content-Type: text/html\ndata: no colon\nhttp-status-line: HTTP/1.0 200 OK\n",
			run("content-TYPE:   text/html;\nno colon\nHTTP/1.0 200 OK\n", () -> HttpHeader.main(new String[0])));

		String out = run("http://joe:se:cret@www.example.com:8080/a/b.html#top\n", () -> ProxyUrl.main(new String[0]));
		assertTrue(out, out.contains("MyURL: http://joe:se:cret@www.example.com:8080/a/b.html#top\n"));
		assertTrue(out, out.contains("   host = www.example.com\n   port = 8080\n   file = /a/b.html\n   ref = top\n"));

		out = run("", () -> ArgParser.main(new String[] { "/N", "'John  Smith'", "/s", "/P" }));
		assertTrue(out, out.contains("Key: |n|   Value: |John  Smith|") && out.contains("Key: |s|   Value: ||")
			&& out.contains("Key: |p|   Value: ||"));
		assertEquals("Flag /n is missing its required argument\n", run("", () -> ArgParser.main(new String[] { "/N" })));
		assertEquals("Invalid flag: /x 1\n", run("", () -> ArgParser.main(new String[] { "/x", "1" })));
	}

	@Test
	public void xorFileRoundTripsThroughXorInputStreamMain() throws Exception {
		String text = "password=secret\nline two\n";
		File plain = temp("plain", text), coded = new File(plain.getParent(), "coded");
		XorOutputStream.xorFile(new String[] { plain.getPath(), coded.getPath() });
		String c = new String(Files.readAllBytes(coded.toPath()), "ISO-8859-1");
		assertEquals("\u0006\u0017M", c.substring(0, 3));
		assertTrue(!c.contains("secret"));
		assertEquals(text, run(c, () -> XorInputStream.main(new String[0])));
		assertEquals(text, run(text, () -> XorInputStream.main(new String[0])));
		// a block read that ends on a byte of 128 or more, then a byte read
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		XorOutputStream o = new XorOutputStream(b);
		o.write("\u00e9x".getBytes("ISO-8859-1"), 0, 2);
		XorInputStream in = new XorInputStream(new ByteArrayInputStream(b.toByteArray()));
		assertEquals(1, in.read(new byte[1], 0, 1));
		assertEquals('x', in.read());
		// run on its own, it writes a last line without a newline too
		Process p = TestHost.launch(TestHost.home, "adfilter.XorInputStream");
		p.getOutputStream().write((text + "no newline").getBytes());
		p.getOutputStream().close();
		assertEquals(text + "no newline", TestHost.readAll(p.getInputStream()));
	}

	@Test
	public void myInetAddressMainResolvesNames() throws Exception {
		String out = run("127.0.0.1\n", () -> MyInetAddress.main(new String[0]));
		assertEquals("/127.0.0.1\n", out);
	}

	@Test
	public void lineAndSearchDrivers() throws Exception {
		assertEquals("\"first line\"\n\"\"\n\"third\"\n",
			run("first line\r\n\nthird", () -> LineReader.runDemo(new String[0])));
		assertEquals("\nAAA\n", run("", () -> LineReader2.runDemo(new String[0])));
		assertEquals("5\n-1\n0\n", run("Some Text Here\ntext\nnone\nsome\n",
			() -> ByteSearchBuffer.runSearchTest(new String[0])));
		assertEquals("a-b-c\nno match\n", run("a, b, c\nno match\n",
			() -> StringReplacer.replaceStdin(new String[] { ", ", "-" })));
	}

	@Test
	public void testTransformFiltersAPage() throws Exception {
		String page = "<html><body>\n<img src=\"http://ad.doubleclick.net/ad/banner.gif\" width=468 height=60>\n"
			+ "<p>Some text</p>\n</body></html>\n";
		String install = new File("src/main/install").getAbsolutePath();
		// As at the program's start: a config file is there.
		new File(TestHost.home, "config/config").createNewFile();
		String out = run(page, () -> AppConfig.testTransform(new String[] {
			install, "http://www.example.com/index.html", "text/html" }));
		assertTrue(out, out.contains("filter default = ") && out.contains("transformed: <p>Some text</p>\n"));
		assertTrue(out, out.contains("transformed: <html><body>\n") && !out.contains("doubleclick"));
	}

	@Test
	public void dialogsShowAndCloseOnTheirButtons() throws Exception {
		String out = dialog("message", Cop.getLocalizedString("Update.later"));
		assertTrue(out, out.contains("shown: " + new UpdatePrompt().getTitle() + "\n"));
		long t = System.currentTimeMillis();
		out = dialog("trial", Cop.getLocalizedString("AdDbDialog.ok"));
		assertTrue(out, out.contains(": " + Cop.getLocalizedString("CipherDialog.header") + "\nclosed\n"));
		assertTrue(System.currentTimeMillis() - t >= 5000);
	}

	/** Runs Dialogs in a process of its own; returns its output once it has exited with 0. */
	static String dialog(String which, String button) throws Exception {
		Process p = TestHost.launch(TestHost.home, "adfilter.ToolsTest$Dialogs", which, button);
		p.getOutputStream().close();
		boolean done = p.waitFor(60, TimeUnit.SECONDS);
		if (!done)
			p.destroyForcibly();
		String out = done ? TestHost.readAll(p.getInputStream()) : "timed out";
		assertTrue(out, done && p.exitValue() == 0);
		return out;
	}

	/** The dialog drivers end in System.exit: this main runs one and presses a button of the dialog it shows. */
	public static class Dialogs {
		public static void main(String[] a) throws Exception {
			new Thread(() -> press(a[1])).start();
			if (a[0].equals("message"))
				MessageDialog.showDialog(a);
			else
				TrialDialog.runAndExit(a);
		}

		static void press(String label) {
			try {
				for (;;) {
					Thread.sleep(200);
					for (Window w : Window.getWindows())
						if (w instanceof Dialog && w.isShowing()) {
							System.out.println("shown: " + ((Dialog) w).getTitle());
							for (Component c : w.getComponents())
								if (c instanceof Button && label.equals(((Button) c).getLabel()))
									EventQueue.invokeLater(() -> c.dispatchEvent(new ActionEvent(c, ActionEvent.ACTION_PERFORMED, label)));
							while (w.isShowing())
								Thread.sleep(100);
							System.out.println("closed");
							return;
						}
				}
			} catch (InterruptedException e) {
			}
		}
	}
}
