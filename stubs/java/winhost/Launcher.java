/*
 * Stands in for the Windows host: starts the program on Linux. Like the host it has the native
 * libraries loaded before any class of the program runs, reports a Windows os.name only while
 * AppConfig initializes, does what the installer did (once per WINHOST_HOME), then calls the main
 * named by the system property winhost.main (adfilter.interMute by default) with the arguments.
 */
package winhost;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import adfilter.RegKey;
import adfilter.RegKeyException;

public class Launcher {
	private static boolean started = false;

	public static void main(String[] args) throws Throwable {
		init();
		Method m = Class.forName(System.getProperty("winhost.main", "adfilter.interMute"))
			.getDeclaredMethod("main", new Class[] { String[].class });
		m.setAccessible(true);
		try {
			m.invoke(null, new Object[] { args });
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}

	/**
	 * The entry for the launcher and for tests; only the first call does anything. Needs
	 * -Djava.library.path=target/native.
	 */
	public static synchronized void init() throws Exception {
		if (started) return;
		started = true;
		System.loadLibrary("winext");
		System.loadLibrary("ctlpanel");
		String os = System.getProperty("os.name");
		System.setProperty("os.name", "Windows 98");
		try {
			Class.forName("adfilter.AppConfig");
		} finally {
			System.setProperty("os.name", os);
		}
		install();
	}

	/**
	 * The installer's work: the key holding InstallDir (src/main/install of the working folder)
	 * and ConfigDir (WINHOST_HOME/config), the config folder with the shipped data files, and
	 * install.tmp in it. Skipped when InstallDir is already there.
	 */
	static void install() throws Exception {
		Field f = Class.forName("adfilter.Cop").getDeclaredField("registryKey");
		f.setAccessible(true);
		RegKey k = new RegKey(RegKey.HKEY_LOCAL_MACHINE, (String) f.get(null), RegKey.KEY_ALL_ACCESS);
		try {
			k.getString("InstallDir");
		} catch (RegKeyException e) {
			File install = new File("src/main/install").getAbsoluteFile();
			File config = new File(Host.dir("config"));
			String[] files = { "config.adfilt.org", "config.cclub", "config.aliases" };
			for (int i = 0; i < files.length; i++)
				Files.copy(new File(install, files[i]).toPath(), new File(config, files[i]).toPath(),
					StandardCopyOption.REPLACE_EXISTING);
			new File(config, "install.tmp").createNewFile();
			k.setString("InstallDir", install.getPath());
			k.setString("ConfigDir", config.getPath());
		}
		k.close();
	}
}
