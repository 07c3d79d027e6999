package adfilter;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Test side of the Windows host stand-in: each test JVM (one a test class) gets a fresh
 * WINHOST_HOME and initializes through the launcher, as the program's start does.
 */
final class TestHost
{
	static File home;
	static int port;

	/** Installs and initializes; edition null for the default (SE), "4" for PRO. */
	static synchronized void init(String edition) throws Exception {
		if (home != null)
			return;
		home = Files.createTempDirectory("winhost").toFile();
		System.setProperty("winhost.home", home.getPath());
		if (edition != null)
			System.setProperty("winhost.edition", edition);
		winhost.Launcher.init();
	}

	/** Starts the program in this JVM on a free port, as its main does. */
	static synchronized void start(String edition) throws Exception {
		init(edition);
		if (port != 0)
			return;
		port = freePort();
		interMute.main(new String[] { "-nosplash", "-port", "" + port });
		// the listener thread opens the port a moment later
		for (int i = 0; i < 100; i++) {
			try {
				new Socket("127.0.0.1", port).close();
				return;
			} catch (java.io.IOException e) {
				Thread.sleep(100);
			}
		}
	}

	static int freePort() throws Exception {
		ServerSocket s = new ServerSocket(0);
		int p = s.getLocalPort();
		s.close();
		return p;
	}

	/** Sends raw request bytes to the listener and returns the whole response as 8-bit text. */
	static String send(String request) throws Exception {
		Socket s = new Socket("127.0.0.1", port);
		s.setSoTimeout(20000);
		OutputStream out = s.getOutputStream();
		out.write(request.getBytes("ISO-8859-1"));
		out.flush();
		String r = readAll(s.getInputStream());
		s.close();
		return r;
	}

	/** A GET of url through the proxy, closing the connection after it. */
	static String get(String url) throws Exception {
		return send("GET " + url + " HTTP/1.0\r\n\r\n");
	}

	/** A form POST of body to a control panel path. */
	static String post(String path, String body) throws Exception {
		return send("POST " + path + " HTTP/1.0\r\nContent-Type: application/x-www-form-urlencoded\r\n"
			+ "Content-Length: " + body.length() + "\r\n\r\n" + body);
	}

	/** An ad image a page of host shows, blocked by the database's global "/ads/" rule while filtering */
	static String getAd(String host) throws Exception {
		return send("GET http://img.example.net/ads/b.gif HTTP/1.0\r\nReferer: http://" + host + "/\r\n\r\n");
	}

	static String readAll(InputStream in) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0; )
			b.write(buf, 0, n);
		return b.toString("ISO-8859-1");
	}

	static String read(File f) throws Exception {
		return f.exists() ? new String(Files.readAllBytes(f.toPath()), "ISO-8859-1") : "";
	}

	static String hostLog() throws Exception {
		return read(new File(home, "host.log"));
	}

	/** Waits up to twenty seconds for the file to hold the text (host calls come from other threads). */
	static boolean waitFor(File f, String text) throws Exception {
		for (int i = 0; i < 200 && !read(f).contains(text); i++)
			Thread.sleep(100);
		return read(f).contains(text);
	}

	static boolean waitForLog(String text) throws Exception {
		return waitFor(new File(home, "host.log"), text);
	}

	/** Gives icon commands (or the host's calls) to the program and waits until host.log holds text. */
	static void command(String text, Object... codes) throws Exception {
		String s = "";
		for (int i = 0; i < codes.length; i++)
			s += codes[i] + "\n";
		Files.write(new File(home, "commands").toPath(), s.getBytes());
		assertTrue(text, waitForLog(text));
	}

	/** Runs the launcher in a process of its own with the named main (for starts that end in System.exit). */
	static Process launch(File wh, String main, String... args) throws Exception {
		List<String> cmd = new ArrayList<>(Arrays.asList(
			new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path"),
			"-Djava.library.path=" + System.getProperty("java.library.path"),
			"-Djdk.net.hosts.file=" + System.getProperty("jdk.net.hosts.file"),
			"-Dwinhost.main=" + main, "winhost.Launcher"));
		cmd.addAll(Arrays.asList(args));
		ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
		pb.environment().put("WINHOST_HOME", wh.getPath());
		return pb.start();
	}
}
