/*
 * Runs the launcher as a separate process in a fresh temporary home and checks what that process
 * leaves behind: its exit code, host.log, init.log and the files in the home. The home's
 * registry.txt, browser files, HOSTS and config files are prepared first, and the program reads
 * and rewrites them. While the program runs, the test drives it by writing command numbers to the
 * home's commands file. It also polls TestHost.port until the program listens. After exit, the
 * same files are read again to check that every setting the program changed has been put back.
 */
package adfilter;

import static org.junit.Assert.*;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import org.junit.Test;

/**
 * Starts that end the process, each run by the launcher in a process of its own (SE, the default
 * edition): the arguments and a port in use (J1), the first run (J1, J2) and the browsers set up
 * at start and restored at exit (J3, J18's exit).
 */
public class ProgramStartTest
{
	static final String IE = "HKEY_CURRENT_USER\\Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings";
	static final String NS3 = "HKEY_CURRENT_USER\\Software\\Netscape\\Netscape Navigator\\Proxy Information";
	static final String MAIN = "HKEY_CURRENT_USER\\SOFTWARE\\Microsoft\\Internet Explorer\\Main";
	static final String CONFIG = "HKEY_CURRENT_USER\\" + Cop.registryKey + "\\interMute\\Current Config";

	static File home() throws Exception {
		return Files.createTempDirectory("winhost").toFile();
	}

	static String read(File home, String name) throws Exception {
		return TestHost.read(new File(home, name));
	}

	static void write(File home, String name, String text) throws Exception {
		File f = new File(home, name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes("ISO-8859-1"));
	}

	/** A value of a key in registry.txt as written there ("\"text\"", "dword:...", "hex(3):..."), or null. */
	static String reg(File home, String key, String name) throws Exception {
		// Finds the section header without regard to case, then scans that section's lines up to
		// the first blank one; the value starts after the quoted name and "=", so for
		// "ProxyServer" (11 letters) it starts at offset 14.
		String[] lines = read(home, "registry.txt").split("\n");
		for (int i = 0; i < lines.length; i++)
			if (lines[i].equalsIgnoreCase("[" + key + "]"))
				for (int j = i + 1; j < lines.length && lines[j].length() > 0; j++)
					if (lines[j].startsWith("\"" + name + "\"="))
						return lines[j].substring(name.length() + 3);
		return null;
	}

	/** Runs the launcher; its output is kept so a failure can show it. */
	static Process launch(File home, StringBuffer out, String... args) throws Exception {
		// The output is drained on a thread of its own so the child is never blocked on a full
		// pipe; StringBuffer is used because this thread and the test thread both touch it, and a
		// read error just leaves out shorter.
		final Process p = TestHost.launch(home, "adfilter.interMute", args);
		new Thread(() -> {
			try {
				out.append(TestHost.readAll(p.getInputStream()));
			} catch (Exception e) { }
		}).start();
		return p;
	}

	/** Waits until the program listens on TestHost.port. */
	static Process started(Process p) throws Exception {
		// Tries every 100 ms, up to 300 times (about 30 s), and stops once a connection succeeds
		// or the process has died; it returns in either case, so a failed start only shows up
		// later in exitCode or in an assertion.
		for (int i = 0; i < 300 && p.isAlive(); i++, Thread.sleep(100)) {
			try {
				new Socket("127.0.0.1", TestHost.port).close();
				break;
			} catch (Exception e) { }
		}
		return p;
	}

	static int exitCode(Process p, StringBuffer out) throws Exception {
		// Fails with the collected output if the process is still running after 60 seconds.
		assertTrue(out.toString(), p.waitFor(60, TimeUnit.SECONDS));
		return p.exitValue();
	}

	@Test
	public void badArgumentsAndAPortInUse() throws Exception {
		File home = home();
		StringBuffer out = new StringBuffer();
		// An unknown option and a -port with no value each end the process with exit code 1, and
		// the usage line is written to init.log.
		assertEquals(1, exitCode(launch(home, out, "-nosplash", "-bogus"), out));
		assertTrue(read(home, "config/init.log").contains("Usage: java interMute [-port port] [-base url]"));
		assertEquals(1, exitCode(launch(home, out, "-port"), out));

		// Keeping this port bound makes the program's listen fail; that start still exits with 0,
		// after a "Port in use" message box and with the icon removed.
		ServerSocket taken = new ServerSocket(0);
		try {
			assertEquals(0, exitCode(launch(home, out, "-nosplash", "-port", "" + taken.getLocalPort()), out));
		} finally {
			taken.close();
		}
		String log = read(home, "host.log");
		assertTrue(log, log.contains("MessageBox caption=Port in use") && log.endsWith("RemoveIcon\n"));
		assertFalse(read(home, "windows\\HOSTS").contains("for AOL"));
	}

	@Test
	public void firstRunSetsUpTheBrowsersAndExitRestoresThem() throws Exception {
		File home = home();
		// The registry before the first run holds an enabled upstream proxy with overrides, two
		// script-debugger values, a dial-up profile, older NS3 proxy settings, two user profile
		// roots and one more browser directory, all of them under home.
		write(home, "registry.txt", "[" + IE + "]\n\"ProxyServer\"=\"gw.example:3128\"\n\"ProxyEnable\"=hex:01,00,00,00\n"
			+ "\"ProxyOverride\"=\"intra;<local>\"\n\n[" + MAIN + "]\n\"Disable Script Debugger\"=\"no\"\n"
			+ "\"Error Dlg Displayed On Every Error\"=\"yes\"\n\n[HKEY_CURRENT_USER\\RemoteAccess\\Profile\\Dialup]\n\n"
			+ "[" + NS3 + "]\n\"HTTP_Proxy\"=\"old.example\"\n\"HTTP_ProxyPort\"=dword:00001f90\n\"Proxy Type\"=dword:00000001\n\n"
			+ "[HKEY_LOCAL_MACHINE\\Software\\Netscape\\Netscape Navigator\\Users\\joe]\n\"DirRoot\"=\"" + home + "/ns4\"\n\n"
			+ "[HKEY_LOCAL_MACHINE\\Software\\Netscape\\Netscape Navigator\\Users\\ann]\n\"DirRoot\"=\"" + home + "/ns4b\"\n\n"
			+ "[HKEY_CURRENT_USER\\Software\\Opera Software]\n\"Last Directory\"=\"" + home + "/opera\"\n");
		String opera = "[PROXY]\nHTTP SERVER=old.example:8080\nUSE HTTP=1\n";
		write(home, "opera\\OPERA.INI", opera);
		write(home, "inet.properties", "Dialup|1=3\nDialup|2=dial.example:8080\n");
		String prefs = "user_pref(\"browser.startup.homepage\", \"http://home.example/\");\r\n"
			+ "user_pref(\"network.proxy.http\", \"old.example\");\r\nuser_pref(\"network.proxy.http_port\", 8080);\r\n"
			+ "user_pref(\"network.proxy.type\", 1);\r\n";
		write(home, "ns4\\prefs.js", prefs);
		write(home, "windows\\HOSTS", "127.0.0.1\tlocalhost\r\n");
		write(home, "config/config.tmp", "set default-page = http://tmp.example/\n");
		// Whether port 11523 can be bound decides if the HOSTS check below expects the "for AOL"
		// entry.
		boolean aolFree = true;
		try {
			new ServerSocket(11523).close();
		} catch (Exception e) {
			aolFree = false;
		}

		StringBuffer out = new StringBuffer();
		// started() and every port check below use this free port, and the ns4b profile written
		// next already names it.
		TestHost.port = TestHost.freePort();
		// a Netscape 4 profile already pointing at the listen port (not 4444) on the loopback address
		write(home, "ns4b\\prefs.js", "user_pref(\"network.proxy.http\", \"127.0.0.1\");\r\nuser_pref(\"network.proxy.http_port\", "
			+ TestHost.port + ");\r\nuser_pref(\"network.proxy.type\", 1);\r\n");
		// With -openctl, host.log shows the control panel being opened right after StartUI.
		Process p = started(launch(home, out, "-nosplash", "-openctl", "-statsballoondelta", "5", "-port", "" + TestHost.port));
		String ours = "http=" + ProxyConfigurator.productName + ":" + TestHost.port;
		try {
			// J1, J2: config.tmp read and saved, the licence written, the database loaded, the icon up
			assertTrue(read(home, "config/config").contains("set default-page = http://tmp.example/"));
			assertTrue(read(home, "config/LICENSE").contains("License Type: STANDARD"));
			assertFalse(new File(home, "config/install.tmp").exists());
			assertEquals("\"4\"", reg(home, CONFIG, "license-state"));
			String r = TestHost.getAd("news.example");
			assertTrue(r, r.contains("GIF89a"));
			assertTrue(read(home, "host.log").contains("StartUI\nOpenControlPanel openctl\n"));

			// J3: every browser points here; the enabled IE proxy becomes the upstream proxy
			assertEquals("\"" + ours + ";ftp=gw.example:3128;gopher=gw.example:3128;https=gw.example:3128\"", reg(home, IE, "ProxyServer"));
			// While the program runs, the "<local>" entry is dropped from the override list.
			assertEquals("\"intra\"", reg(home, IE, "ProxyOverride"));
			assertEquals("\"yes\"", reg(home, MAIN, "Disable Script Debugger"));
			// The proxy that was enabled before the run is kept in the program's own key as the
			// upstream server and port.
			assertEquals("\"gw.example\"", reg(home, CONFIG, "proxy-server"));
			assertEquals("\"3128\"", reg(home, CONFIG, "proxy-port"));
			String inet = read(home, "inet.properties");
			// In inet.properties the "=" and ":" of the proxy string are escaped with a backslash,
			// as properties files require.
			assertTrue(inet, inet.contains("|2=" + ours.replace("=", "\\=").replace(":", "\\:") + "\n")
				&& inet.contains("Dialup|2=" + ours.replace("=", "\\=").replace(":", "\\:") + ";"));
			assertEquals("\"" + ProxyConfigurator.productName + "\"", reg(home, NS3, "HTTP_Proxy"));
			// The NS3 port is stored as an eight-digit hex dword, in the way that 8080 appears as
			// dword:00001f90.
			assertEquals(String.format("dword:%08x", TestHost.port), reg(home, NS3, "HTTP_ProxyPort"));
			assertTrue(read(home, "ns4\\prefs.js").contains("user_pref(\"network.proxy.http_port\", " + TestHost.port + ");"));
			String hosts = read(home, "windows\\HOSTS");
			assertTrue(hosts, hosts.startsWith("127.0.0.1\tlocalhost\r\n") && hosts.contains("for auto-dial.")
				&& (!aolFree || hosts.contains("ie3.proxy.aol.com")));
		} finally {
			// Writing 1014 to the commands file makes the running program exit; this step is in
			// finally so the process ends even when a check above fails.
			write(home, "commands", "1014\n");
			assertEquals(0, exitCode(p, out));
		}

		// exit restores what was changed, and opens the buy page
		assertTrue(read(home, "host.log").endsWith("open http://www.product.example/se/buy.html\nRemoveIcon\n"));
		// Exit puts each value back as it was, though ProxyEnable, first written as hex:, comes
		// back written as hex(3):.
		assertEquals("\"gw.example:3128\"", reg(home, IE, "ProxyServer"));
		assertEquals("hex(3):01,00,00,00", reg(home, IE, "ProxyEnable"));
		assertEquals("\"intra;<local>\"", reg(home, IE, "ProxyOverride"));
		assertEquals("\"no\"", reg(home, MAIN, "Disable Script Debugger"));
		String inet = read(home, "inet.properties");
		// The |2 entry is emptied, and the dial-up proxy comes back with its colon escaped.
		assertTrue(inet, inet.contains("\n|2=\n") && inet.contains("Dialup|2=dial.example\\:8080\n") && inet.contains("Dialup|1=3\n"));
		assertEquals("\"old.example\"", reg(home, NS3, "HTTP_Proxy"));
		assertEquals("dword:00001f90", reg(home, NS3, "HTTP_ProxyPort"));
		// prefs.js has to end with every line of the original that follows its first line.
		assertTrue(read(home, "ns4\\prefs.js").endsWith(prefs.substring(prefs.indexOf("\r\n") + 2)));
		// ns4b, which already pointed at the listen port before the run, has its loopback proxy
		// taken away at exit.
		assertFalse(read(home, "ns4b\\prefs.js").contains("\"127.0.0.1\""));
		String hosts = read(home, "windows\\HOSTS");
		assertTrue(hosts, hosts.contains("for auto-dial.") && !hosts.contains("for AOL"));

		// A second start: the native control panel turns Opera on and Netscape off in the
		// registry, has the settings read (1009) and the browsers set up again.
		p = started(launch(home, out, "-nosplash", "-port", "" + TestHost.port));
		try {
			// Two install flags are swapped while the program runs; it then gets 1009 and
			// installAll through the commands file, and the installAll line in host.log shows that
			// both were handled.
			write(home, "registry.txt", read(home, "registry.txt").replace("\"install-opera\"=\"false\"", "\"install-opera\"=\"true\"")
				.replace("\"install-ns4\"=\"true\"", "\"install-ns4\"=\"false\""));
			write(home, "commands", "1009\ninstallAll\n");
			assertTrue(TestHost.waitFor(new File(home, "host.log"), "\ninstallAll\n"));
			assertTrue(read(home, "opera\\OPERA.INI").contains("HTTP SERVER=" + ProxyConfigurator.productName + ":" + TestHost.port + "\n"));
		} finally {
			write(home, "commands", "1014\n");
			assertEquals(0, exitCode(p, out));
		}
		// the user's own settings come back again, not those of the first start
		assertTrue(read(home, "opera\\OPERA.INI").startsWith(opera));
		assertTrue(read(home, "ns4\\prefs.js").endsWith(prefs.substring(prefs.indexOf("\r\n") + 2)));
	}
}
