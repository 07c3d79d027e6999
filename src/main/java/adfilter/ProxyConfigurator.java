/*
 * Points the browsers on a Windows machine, and the hosts file, at a local proxy at
 * localAddr:proxy_port, and later puts the earlier settings back. installProxies copies its
 * options from AppConfig and edits the hosts file first, because that step can change localAddr.
 * It then runs one install routine per enabled browser family (ie, ns3, ns4, aol, op); each saves
 * what it needs to undo itself in static fields or tables and sets a *_changed flag. When no
 * upstream proxy is known, the first manual proxy found in a browser's old settings is copied into
 * AppConfig and saved, and use_proxy then blocks later imports. uninstall depends on that static
 * state from the same process: it optionally closes browsers, then restores only the flagged
 * families.
 */
package adfilter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

class ProxyConfigurator {
   /**
    * Only uninstall reads this flag, to print progress lines to standard output.
    */
   static boolean debug = false;
   /**
    * Starting hosts path. installHosts replaces it from the Windows directory before any other
    * step, and the aol routines and readLines' error report all use the replaced value.
    */
   static String hosts_path = "C:\\WINDOWS\\HOSTS";

   static String localAddr = "127.0.0.1";

   /**
    * Appended as a "// " comment to each prefs.js line configureNs4Profile writes, so a later read
    * of that file can tell those lines from the user's own; it is also the host name added to the
    * hosts file.
    */
   static final String productName = "AdSubtract";

   /**
    * Four-byte binary ProxyEnable values. Only element 0 is ever tested; oneBytes is written to
    * switch the proxy on, and zeroBytes is the restore value when the old one could not be read.
    */
   static final byte [] zeroBytes = {0, 0, 0, 0};
   static final byte [] oneBytes = {1, 0, 0, 0};

   /**
    * Per-family switches copied from AppConfig by installProxies, which clears the ns and op ones
    * when the browser cannot be closed so those installs are skipped.
    */
   static boolean install_ie = false;
   static boolean install_ns3 = false;
   static boolean install_ns4 = false;
   static boolean install_aol = false;
   static boolean install_op = false;
   
   /**
    * Set once a family's settings are being overwritten. uninstall restores only flagged families,
    * so a flag also means the matching saved state has been filled in.
    */
   static boolean ie_changed = false;
   static boolean ns3_changed = false;
   static boolean ns4_changed = false;
   static boolean aol_changed = false;
   static boolean op_changed = false;

   /**
    * True once an upstream proxy is known, from AppConfig or from an import. Every import path
    * checks it first, so at most the first browser proxy found is taken.
    */
   static boolean use_proxy;
   static int proxy_port;

   static String ieNotes = "";
   /**
    * Restore table filled by installIE. Keys "subkey\ValueName" hold registry values and keys
    * "subkey|n" hold per-connection option n; values are String, Integer or byte[]. uninstallIE
    * picks the write call from the separator and the value's type.
    */
   static Hashtable ie_settings;

   static String ns3Notes = "";
   /**
    * Old ns3 registry values, read by installNs3 and written back by uninstallNs3; a value that
    * could not be read keeps its earlier content (null or 0 at start).
    */
   static String ns3_proxy = null;
   static int ns3_type = 0;
   static int ns3_port = 0;

   static String ns4Notes = "";
   /**
    * ns4_dirs and ns4_profiles are used as sets keyed by directory path, with ns4_placeholder as
    * every value; ns4_files maps a prefs.js path to the text uninstallNs4 appends to it.
    */
   static Hashtable ns4_dirs;
   static Hashtable ns4_profiles;
   static Hashtable ns4_files;
   static Object ns4_placeholder = new Object();

   /**
    * Holds the bare file name until installOpera finds the "Last Directory" registry value; after
    * that it is that directory plus "\OPERA.INI". uninstallOpera writes to whichever path
    * installOpera used.
    */
   static String op_ini = "OPERA.INI";
   static String opNotes = "";
   /**
    * Old op profile strings, read with "" as the default before anything is written, and written
    * back by uninstallOpera.
    */
   static String op_usehttp, op_proxy, op_bypass, op_local;

   static String aolNotes = "";

   /**
    * Builds a plain-text dump of localAddr and of the notes and saved values the install routines
    * left in the static fields, so it says most after installProxies; fields never set print as
    * "null" or empty.
    */
   public static String generateReport() {
      StringBuffer sb = new StringBuffer();

      sb.append("Internet Settings:\n");
      sb.append("\tlocalAddr = " + localAddr + "\n");

      sb.append("Internet Explorer:\n");
      sb.append(ieNotes);
      sb.append("\n");

      sb.append("Netscape 3:\n");
      sb.append("\tns3_notes = " + ns3Notes + "\n");
      sb.append("\tns3_proxy = " + ns3_proxy + "\n");
      sb.append("\tns3_type = " + ns3_type + "\n");
      sb.append("\tns3_port = " + ns3_port + "\n");
      sb.append("\n");

      sb.append("Netscape 4:\n");
      sb.append(ns4Notes);
      sb.append("\n");

      sb.append("Opera:\n");
      sb.append("\topera_notes = " + opNotes + "\n");
      sb.append("\topera_usehttp = " + op_usehttp + "\n");
      sb.append("\topera_proxy = " + op_proxy + "\n");
      sb.append("\topera_local = " + op_local + "\n");
      sb.append("\topera_bypass = " + op_bypass + "\n");
      sb.append("\n");

      sb.append("AOL:\n"+aolNotes+"\n\n");

      return sb.toString();
   }

   /**
    * Same as installProxies(true): browsers are asked to close before the ns and op settings are
    * edited.
    */
   public static void installAll() {
      installProxies(true);
   }

   /**
    * Does nothing off Windows. Closing guards only the ns3, ns4 and op steps; the hosts file and
    * ie are handled whatever close_browsers says.
    */
   public static void installProxies(boolean close_browsers) {
      if (!AppConfig.isWindows) {
         return;
      }

      // use_proxy starts true when AppConfig already names an upstream, by flag or by a non-null
      // host, and that turns off every import below.
      use_proxy = AppConfig.useProxy;
      use_proxy |= (AppConfig.proxyHost != null);
      proxy_port = AppConfig.listenPort;
      install_ie = AppConfig.installIe;
      install_ns3 = AppConfig.installNs3;
      install_ns4 = AppConfig.installNs4;
      install_aol = AppConfig.installAol;
      install_op = AppConfig.installOpera;

      // An exception escaping any step ends the run there and goes to BugReport; steps already
      // done keep their changes and *_changed flags.
      try {
	 // Must run first: a successful hosts write changes localAddr, which every later routine
	 // embeds in the settings it writes.
	 installHosts();

	 if (install_ie) {
	    configureAllIE();
	 }

	 if (close_browsers) {
	    // 3.x and 4.x share one close check, so a failed close skips both installs. With close_browsers
	    // false no browser is closed, yet the installs below still run for every flag that is set.
	    if ((install_ns3 || install_ns4) && !closeNetscape()) {
	       WinExt.messageBox(Cop.getLocalizedString("Install.conf_header"),
				   Cop.getFormattedMessage("Install.no_close_init", "Netscape Navigator 3.x/4.x") + "\n\n" +
				   Cop.getFormattedMessage("Install.assist", Cop.supportEmail),
				   WinExt.OPT_ICON_EXCLAMATION | WinExt.OPT_SERVICE_NOTIFICATION);
	       // With the flags cleared, ns3_changed and ns4_changed stay false, so uninstall also
	       // leaves these browsers alone.
	       install_ns4 = false;
	       install_ns3 = false;
	    }
	    if (install_op && !closeOpera()) {
	       WinExt.messageBox(Cop.getLocalizedString("Install.conf_header"),
				   Cop.getFormattedMessage("Install.no_close_init", "Opera") + "\n\n" +
				   Cop.getFormattedMessage("Install.assist", Cop.supportEmail),
				   WinExt.OPT_ICON_EXCLAMATION | WinExt.OPT_SERVICE_NOTIFICATION);
	       install_op = false;
	    }
	 }

	 if (install_ns3) {
	    installNs3();
	 }
	 if (install_ns4) {
	    installNs4();
	 }
	 if (install_aol) {
	    installAol();
	 }
	 if (install_op) {
	    installOpera();
	 }
      }
      catch (Exception e) {
	 BugReport.reportError(e, "installing");
      }
   }

   /**
    * Runs the whole uninstall with close warnings on, not just a check. When it returns true every
    * flagged family has already been restored and stats recorded; false means the user stopped it
    * before any setting was restored.
    */
   public static boolean canUninstall(boolean suppress_messages) {
      return uninstall(suppress_messages, true);
   }

   /**
    * Returns true at once off Windows. The closing phase runs only when warn_about_close is set
    * and ns3, ns4 or op was changed; every false return comes from that phase, before any restore.
    */
   public static boolean uninstall(boolean suppress_messages, boolean warn_about_close) {
      if (!AppConfig.isWindows) {
	 return true;
      }

      if (warn_about_close && (ns3_changed || ns4_changed || op_changed)) {
	 if (debug) System.out.println("Checking if any browsers are running");
	 // Asks up front only when messages are not suppressed and a changed ns4 or op browser is
	 // open; ns3_changed alone does not prompt. Any dialog result other than 1 aborts.
	 if (!suppress_messages && (ns4_changed && isNetscapeOpen() || op_changed && isOperaOpen())) {
	    if (WinExt.messageBox(Cop.getLocalizedString("Install.exit_header"),
				  Cop.getLocalizedString("Install.exit_body"),
				  WinExt.OPT_OK_CANCEL | WinExt.OPT_ICON_EXCLAMATION | WinExt.OPT_SERVICE_NOTIFICATION)
		!= 1) {
	       return false;
	    }
	 }

	 if (debug) System.out.println("closing Netscape");
	 // When the browser will not close, the message is formatted with the browser name, localAddr
	 // and proxy_port. Unless suppress_messages is set, 1 is added to the dialog options and the
	 // exit_anyway text is shown; a result of 1 goes on restoring anyway.
	 if ((ns3_changed || ns4_changed) && !closeNetscape()) {
	    Object oa[] = { "Netscape Navigator 3.x/4.x", localAddr, proxy_port + "" };

	    if (WinExt.messageBox(Cop.getLocalizedString("Install.conf_header"),
				  Cop.formatMessage("Install.no_close_exit", oa) +
				  (suppress_messages ? "" : Cop.getLocalizedString("Install.exit_anyway")) +
				  Cop.getLocalizedString("Install.assist"),
				  WinExt.OPT_ICON_EXCLAMATION | WinExt.OPT_SERVICE_NOTIFICATION | (suppress_messages ? 0 : 1))
		!= 1) {
	       return false;
	    }
	 }

	 if (debug) System.out.println("closing Opera");
	 if (op_changed && !closeOpera()) {
	    Object oa[] = { "Opera", localAddr, proxy_port + "" };
	    if (WinExt.messageBox(Cop.getLocalizedString("Install.conf_header"),
				  Cop.formatMessage("Install.no_close_exit", oa) +
				  (suppress_messages ? "" : Cop.getLocalizedString("Install.exit_anyway")) +
				  Cop.getLocalizedString("Install.assist"),
				  WinExt.OPT_ICON_EXCLAMATION | WinExt.OPT_SERVICE_NOTIFICATION | (suppress_messages ? 0 : 1))
		!= 1) {
	       return false;
	    }
	 }
      }

      // Each flagged family is restored on its own; the restore methods report their own failures,
      // so one failing does not stop the rest.
      if (ie_changed) {
	 if (debug) System.out.println("uninstalling ie");
	 uninstallIE();
      }
      if (ns3_changed) {
	 if (debug) System.out.println("uninstalling ns3");
	 uninstallNs3();
      }
      if (ns4_changed) {
	 if (debug) System.out.println("uninstalling ns4");
	 uninstallNs4();
      }
      if (aol_changed) {
	 if (debug) System.out.println("uninstalling aol");
	 uninstallAol();
      }
      if (op_changed) {
	 if (debug) System.out.println("uninstalling opera");
	 uninstallOpera();
      }

      // Stats are recorded, and saved when persistentStats is on, only on this path after the
      // settings are restored.
      AdCounters.recordStats();
      if (AppConfig.persistentStats) {
	 StatsStore.save();
      }

      return true;
   }

   public static void uninstallAndExitQuietly() {
      // Passes suppress_messages=false, so the dialogs in uninstall still appear.
      uninstallAndExit(false);
   }

   /**
    * Returns and leaves the process running when canUninstall refuses; otherwise the settings are
    * already restored, the tray icon is removed and the JVM exits with status 0.
    */
   public static void uninstallAndExit(boolean suppress_messages) {
      if (!canUninstall(suppress_messages)) {
	 return;
      }

      WinExt.RemoveIcon();
      System.exit(0);
   }

   /**
    * Uses the one name for both slots of the confirmation text.
    */
   private static boolean confirmProxy(String name) {
      return confirmPac(name, name);
   }
   
   /**
    * With noWarnPac set no dialog appears and the answer is simply the opposite of noOverridePac.
    * Otherwise a yes/no dialog is shown, and only a result of 6 counts as consent.
    */
   private static boolean confirmPac(String name, String short_name) {
      if (AppConfig.noWarnPac) {
	 return (!AppConfig.noOverridePac);
      }
      else {
	 Object oa[] = { name, short_name };
	 int answer = WinExt.messageBox(Cop.getLocalizedString("Install.conf_header"),
				  Cop.formatMessage("Install.pac", oa),
				  WinExt.OPT_YES_NO | WinExt.OPT_ICON_EXCLAMATION | WinExt.OPT_SERVICE_NOTIFICATION);
	 return (answer == 6);
      }
   }

   /**
    * Points one ie settings location at the local proxy. With use_conn_options the subkey is a
    * connection name for the per-connection option calls; otherwise it is a registry path under
    * HKEY_CURRENT_USER. Old values are read, the user is asked when an autoconfig script is
    * active, and a new proxy string is built from "http=localAddr:proxy_port" plus the kept
    * non-http entries. Restore values go into settings before the new values are written. A
    * declined prompt or an unopenable key returns with nothing recorded.
    */
   private static void installIE(Hashtable settings, String subkey,
	  String name, String short_name, boolean use_conn_options) {
      logIE("installIE root=" + subkey + " pacVer=" + name + " pacShortVer=" + short_name + " inetOpt=" + use_conn_options);

      // Defaults kept when a read fails; they become the restore values.
      String oldProxyOverride = null;
      String oldAutoConfig = null;
      int oldProxyHttp11 = 0;
      int oldProxyFlags = 0;
      byte oldProxyEnable[] = null;
      String oldProxyServer = null;

      try {
	 RegKey key = null;

	 if (!use_conn_options) {
	    logIE("[HKEY_CURRENT_USER\\" + subkey + "]");
	    try {
	       // Opened without create rights. If the key is missing the method returns before
	       // anything is stored, and ie_changed keeps its value.
	       key = new RegKey(RegKey.HKEY_CURRENT_USER, subkey, RegKey.KEY_ALL_ACCESS_SANS_CREATE);
	    }
	    catch (RegKeyException e) {
	       logError("open failed", e);
	       return;
	    }

	    // Each value is read in its own try, so a missing one only leaves its default and the
	    // others are still read.
	    try {
	       oldProxyOverride = key.getString("ProxyOverride");
	       logIE("ie_proxy_override = " + oldProxyOverride);
	    }
	    catch (RegKeyException e) {
	       logError("couldn't get ProxyOverride", e);
	    }

	    try {
	       oldAutoConfig = key.getString("AutoConfigURL");
	       logIE("ie_auto_config = " + oldAutoConfig);
	    }
	    catch (RegKeyException e) {
	       logError("couldn't get AutoConfigURL", e);
	    }

	    try {
	       oldProxyHttp11 = key.getInt("ProxyHttp1.1");
	       logIE("ie_proxy_http11 = " + oldProxyHttp11);
	    }
	    catch (RegKeyException e) {
	       logError("couldn't get ProxyHttp1.1", e);
	    }

	    try {
	       oldProxyEnable = key.getBinary("ProxyEnable");
	       logIE("ie_proxy_enable[0] = " + (oldProxyEnable != null ? oldProxyEnable[0]+"" : "null"));
	    }
	    catch (RegKeyException e) {
	       logError("couldn't get ProxyEnable", e);
	       // A ProxyEnable stored as a DWORD makes getBinary fail with a message containing "is
	       // type 4". It is then read as an int and mapped to oneBytes when above 0, else
	       // zeroBytes, so later code can still test element 0.
	       if (e.getMessage().indexOf("is type 4") >= 0) {
		  logIE("dealing with ProxyEnable of type REG_DWORD");
		  try {
		     oldProxyEnable = key.getInt("ProxyEnable") > 0 ? oneBytes : zeroBytes;
		     logIE("ie_proxy_enable[0] = " + (oldProxyEnable != null ? oldProxyEnable[0]+"" : "null"));
		  }
		  catch (RegKeyException e2) {
		     logError("couldn't get ProxyHttp1.1", e2);
		  }
	       }
	    }

	    try {
	       oldProxyServer = key.getString("ProxyServer");
	       logIE("ie_proxy_server = " + (oldProxyServer != null ? URLEncoder.encode(oldProxyServer) : "null") + " (reg)");
	    }
	    catch (RegKeyException e) {
	       logError("couldn't get ProxyServer", e);
	    }
	 }
	 else {
	    // Connection options: 1 = flags, 2 = proxy server, 3 = bypass list, 4 = autoconfig URL
	    logIE("Connection: " + subkey);
	    oldProxyServer = WinExt.queryConnectionOption(subkey, WinExt.INTERNET_PER_CONN_PROXY_SERVER);
	    logIE("ie_proxy_server = " + (oldProxyServer != null ? URLEncoder.encode(oldProxyServer) : "null") + " (iqp)");
	    if (oldProxyServer != null) {
	       // Option strings can come back with trailing NUL characters; e.g. "up:3128\0\0" becomes
	       // "up:3128" before any comparison.
	       while (oldProxyServer.endsWith("\0")) {
		  oldProxyServer = oldProxyServer.substring(0, oldProxyServer.length() - 1);
	       }
	    }
	    logIE("ie_proxy_server (after trimming)= " + (oldProxyServer != null ? URLEncoder.encode(oldProxyServer) : "null") + " (iqp)");

	    oldProxyOverride = WinExt.queryConnectionOption(subkey, WinExt.INTERNET_PER_CONN_PROXY_BYPASS);
	    logIE("ie_proxy_override = " + oldProxyOverride);
	    oldAutoConfig = WinExt.queryConnectionOption(subkey, WinExt.INTERNET_PER_CONN_AUTOCONFIG_URL);
	    logIE("ie_auto_config = " + oldAutoConfig);

	    // This mode has no HTTP 1.1 value to save.
	    oldProxyHttp11 = 0;

	    oldProxyFlags = WinExt.queryConnectionOptionLength(subkey, WinExt.INTERNET_PER_CONN_FLAGS);
	    logIE("flags = " + oldProxyFlags);

	    // Flag 2: proxy enabled; ignore it when it already points at us.
	    if (((oldProxyFlags & WinExt.CONN_FLAG_PROXY) != 0) &&
		(oldProxyServer == null ||
		 oldProxyServer.indexOf(localAddr + ":" + AppConfig.listenPort) != -1)) {
	       // E.g. flags with the proxy bit set and a server containing localAddr + ":" +
	       // listenPort (the value installProxies copied into proxy_port) lose that bit. The
	       // server is then treated as unused below, neither imported nor carried over; a null
	       // server gets the same treatment.
	       oldProxyFlags &= ~WinExt.CONN_FLAG_PROXY;
	       logIE("(changed to " + oldProxyFlags);
	    }

	    // A synthetic four-byte enable array, so both modes share the checks that follow.
	    oldProxyEnable = new byte[4];
	    oldProxyEnable[0] = ((oldProxyFlags & WinExt.CONN_FLAG_PROXY) != 0) ? (byte) 1 : (byte) 0;
	    logIE("ie_proxy_enable[0] = " + (oldProxyEnable != null ? oldProxyEnable[0]+"" : "null"));
	 }

	 // If either autoconfig script or PAC is set, get permission to override.
	 if ((!use_conn_options && (oldAutoConfig != null && !oldAutoConfig.equals("")))
	     ||
	     (use_conn_options &&
	      (oldProxyFlags & 0xc) != 0)) {
	    // In connection mode the test above looks at the 0xc bits of the flags. A refusal returns
	    // with nothing stored, so this location is neither changed nor later restored; key is null
	    // in connection mode, hence the check before close.
	    if (!confirmPac(name, short_name)) {
	       logIE("exiting ie install");
	       if (key != null) key.close();
	       return;
	    }
	 }

	 String p = oldProxyServer;
	 String new_proxy = "http=" + localAddr + ":" + proxy_port;
	 // A blank server string counts as none.
	 if ((p != null) && (p.trim().equals(""))) {
	    p = null;
	 }

	 if (p != null) {
	    // A configured but disabled proxy is dropped, so it is neither imported nor copied into
	    // new_proxy.
	    if ((oldProxyEnable == null) || (oldProxyEnable[0] == 0)) {
	       logIE("ignored unused proxy setting");
	       p = null;
	    }
	 }

	 if (p != null) {
	    // E.g. "up:3128" becomes "ftp=up:3128;gopher=up:3128;http=up:3128;https=up:3128": the http
	    // part may be imported and the other three kept.
	    if (p.indexOf('=') == -1) {
	       // A single proxy for all protocols: spell it out per protocol.
	       p = "ftp=" + p + ";gopher=" + p + ";http=" + p + ";https=" + p;
	    }

	    // Entries are ";"-separated. An http entry never goes into new_proxy; a non-http entry is
	    // appended unless it names the local listener on proxy_port or 4444 in any loopback form.
	    StringTokenizer st = new StringTokenizer(p, ";");

	    while (st.hasMoreElements()) {
	       p = (String)st.nextElement();
	       logIE("handling [" + URLEncoder.encode(p) + "]");

	       logIE("use_proxy = " + use_proxy);
	       if (p.indexOf("http=") != -1) {
		  // Imports only when no upstream is known yet, the entry is none of the local forms, and
		  // the proxy was enabled.
		  if (!use_proxy && 
		      (p.indexOf("localhost:4444") == -1) &&
		      (p.indexOf("127.0.0.1:4444") == -1) &&
		      (p.indexOf(localAddr + ":4444") == -1) &&
		      (p.indexOf("localhost:" + proxy_port) == -1) &&
		      (p.indexOf("127.0.0.1:" + proxy_port) == -1) &&
		      (p.indexOf(localAddr + ":" + proxy_port) == -1) &&
		      oldProxyEnable != null &&
		      (oldProxyEnable[0] == 1)) {
		     String old_config = p.substring(5);
		     int proxy_end;

		     if (old_config.startsWith("http://")) {
			old_config = old_config.substring(7);
		     }

		     if ((proxy_end = old_config.indexOf(':')) > 0) {
			AppConfig.proxyHost = old_config.substring(0, proxy_end);
			try {
			   AppConfig.proxyPort =
			      Integer.parseInt(old_config.substring(proxy_end + 1));
			}
			catch (NumberFormatException e) {
			   logError("Integerizing Config.proxy_port", e);
			   AppConfig.proxyPort = 80;
			}
			// Setting use_proxy here keeps later entries and later browsers from importing a
			// second proxy.
			AppConfig.useProxy = true;
			use_proxy = true;
			logIE("Set proxy to " + AppConfig.proxyHost + ":" + AppConfig.proxyPort);
		     }
		     else if (proxy_end == -1) {
			logIE("No colon");
			AppConfig.proxyHost = old_config;
			AppConfig.proxyPort = 80;
			AppConfig.useProxy = true;
			use_proxy = true;
			logIE("Set proxy to " + AppConfig.proxyHost + ":" + AppConfig.proxyPort);
		     }
		     else {
			logIE("Starts with colon");
		     }

		     logIE("Calling setRegistry");
		     RegistryConfig.saveConfig();
		     logIE("Back from setRegistry");
		  }
	       }
	       else if ((p.indexOf("localhost:4444") == -1) &&
		  (p.indexOf("127.0.0.1:4444") == -1) &&
		  (p.indexOf(localAddr + ":4444") == -1) &&
		  (p.indexOf("localhost:" + proxy_port) == -1) &&
		  (p.indexOf("127.0.0.1:" + proxy_port) == -1) &&
		  (p.indexOf(localAddr + ":" + proxy_port) == -1)) {
		  logIE("No http= in p");
		  new_proxy += ";" + p;
	       }
	       else {
		  logIE("Removed " + p);
	       }
	    }
	 }

	 logIE("new_proxy = " + new_proxy);

	 String new_proxy_override;
	 // The "<local>" token leaves the new bypass list, first together with its ";" so no empty
	 // entry is left; the old list is kept whole for restore. Only the first occurrence of each
	 // pattern is removed.
	 if (oldProxyOverride == null) oldProxyOverride = "";
	 new_proxy_override = removeSubstring(oldProxyOverride, ";<local>");
	 new_proxy_override = removeSubstring(new_proxy_override, "<local>");

	 if (oldProxyServer == null) oldProxyServer = "";
	 String newProxyServer = oldProxyServer;
	 newProxyServer = removeSubstring(newProxyServer, "http="+localAddr+":4444;");
	 newProxyServer = removeSubstring(newProxyServer, "http=127.0.0.1:4444;");
	 newProxyServer = removeSubstring(newProxyServer, "http=localhost:4444;");
	 newProxyServer = removeSubstring(newProxyServer, "http="+localAddr+":4444");
	 newProxyServer = removeSubstring(newProxyServer, "http=127.0.0.1:4444");
	 newProxyServer = removeSubstring(newProxyServer, "http=localhost:4444");
	 newProxyServer = removeSubstring(newProxyServer, "localhost:4444");
	 newProxyServer = removeSubstring(newProxyServer, "127.0.0.1:4444");
	 newProxyServer = removeSubstring(newProxyServer, localAddr+":4444");
	 newProxyServer = removeSubstring(newProxyServer, "http="+localAddr+":"+proxy_port+";");
	 newProxyServer = removeSubstring(newProxyServer, "http=127.0.0.1:"+proxy_port+";");
	 newProxyServer = removeSubstring(newProxyServer, "http=localhost:"+proxy_port+";");
	 newProxyServer = removeSubstring(newProxyServer, "http="+localAddr+":"+proxy_port);
	 newProxyServer = removeSubstring(newProxyServer, "http=127.0.0.1:"+proxy_port);
	 newProxyServer = removeSubstring(newProxyServer, "http=localhost:"+proxy_port);
	 newProxyServer = removeSubstring(newProxyServer, "localhost:"+proxy_port);
	 newProxyServer = removeSubstring(newProxyServer, localAddr+":"+proxy_port);
	 newProxyServer = removeSubstring(newProxyServer, "127.0.0.1:"+proxy_port);

	 if (!use_conn_options) {
	    logIE("Writing uninst keys for !inetOpt");
	    // These five entries are what uninstallIE writes back under the same registry key.
	    settings.put(subkey + "\\ProxyOverride", oldProxyOverride != null ? oldProxyOverride : "");
	    settings.put(subkey + "\\AutoConfigURL", oldAutoConfig != null ? oldAutoConfig : "");
	    settings.put(subkey + "\\ProxyHttp1.1", new Integer(oldProxyHttp11));
	    settings.put(subkey + "\\ProxyEnable", oldProxyEnable != null ? oldProxyEnable : zeroBytes);
	    settings.put(subkey + "\\ProxyServer", newProxyServer != null ? newProxyServer : "");
	    ie_changed = true;

	    // Both original values are cached in AppConfig for uninstallIE. If either is missing,
	    // silenceScriptErrors is cleared so uninstall writes neither. Only registry mode reaches this,
	    // and configureAllIE makes one such call; a second run would cache the values written
	    // here. Registry errors are ignored.
	    if (AppConfig.silenceScriptErrors) {
	       try {
		  RegKey ie_main_key = new RegKey(RegKey.HKEY_CURRENT_USER,
					   "SOFTWARE\\Microsoft\\Internet Explorer\\Main",
					   RegKey.KEY_ALL_ACCESS_SANS_CREATE);
		  AppConfig.savedScriptDebugger = ie_main_key.getString("Disable Script Debugger");
		  AppConfig.savedScriptErrorDialog = ie_main_key.getString("Error Dlg Displayed On Every Error");
		  if ((AppConfig.savedScriptDebugger != null) && (AppConfig.savedScriptErrorDialog != null)) {
		     ie_main_key.setString("Disable Script Debugger", "yes");
		     ie_main_key.setString("Error Dlg Displayed On Every Error", "no");
		  }
		  else {
		     AppConfig.silenceScriptErrors=false;
		  }
		  ie_main_key.close();
	       }
	       catch (RegKeyException ree) {}
	    }

	    logIE("Writing ProxyOverride = " + new_proxy_override);
	    // The writes come after the restore data is stored; if one fails, the catch below reports
	    // it while settings and ie_changed already cover this location.
	    key.setString("ProxyOverride", new_proxy_override);
	    logIE("Writing AutoConfigURL = ");
	    key.setString("AutoConfigURL", "");
	    logIE("Writing ProxyHttp1.1 = 0");
	    key.setInt("ProxyHttp1.1", 0);
	    logIE("Writing ProxyEnable = [onebytes]");
	    key.setBinary("ProxyEnable", oneBytes);
	    logIE("Writing ProxyServer = " + new_proxy);
	    key.setString("ProxyServer", new_proxy);

	    logIE("Closing ie");
	    key.close();
	 }
	 else {
	    logIE("Writing uninst keys for inetOpt");
	    // Option numbers follow the list noted above; uninstallIE parses the number after "|" and
	    // picks the String or Integer setter from the value.
	    settings.put(subkey + "|" + "2", newProxyServer != null ? newProxyServer : "");
	    settings.put(subkey + "|" + "3", oldProxyOverride != null ? oldProxyOverride : "");
	    settings.put(subkey + "|" + "4", oldAutoConfig != null ? oldAutoConfig : "");
	    settings.put(subkey + "|" + "1", new Integer(oldProxyFlags));
	    ie_changed = true;

	    logIE("Writing ProxyServer = " + new_proxy);
	    WinExt.setConnectionOption(subkey, WinExt.INTERNET_PER_CONN_PROXY_SERVER, new_proxy);
	    logIE("Writing ProxyOverride = " + new_proxy_override);
	    WinExt.setConnectionOption(subkey, WinExt.INTERNET_PER_CONN_PROXY_BYPASS, new_proxy_override);
	    logIE("Writing AutoConfigURL = ");
	    WinExt.setConnectionOption(subkey, WinExt.INTERNET_PER_CONN_AUTOCONFIG_URL, "");
	    logIE("Writing ProxyFlags = " + oldProxyFlags);
	    // The flags are set to 3 whatever oldProxyFlags held; the old value only matters as the
	    // restore entry.
	    WinExt.setConnectionOptionInt(subkey, WinExt.INTERNET_PER_CONN_FLAGS, 3);
	    logIE("Writing OptionSettingsChanged");
	    // Option 39 notifies that the settings have changed.
	    WinExt.setConnectionOption(subkey, WinExt.INTERNET_OPTION_SETTINGS_CHANGED, "");
	 }
      }
      catch (RegKeyException e) {
	 logError("configuring ie to use AS", e);
	 BugReport.reportError(e, "configure IE to use AdSubtract");
      }
   }

   /**
    * Closes a key and ignores any close error.
    */
   private static void closeKey(RegKey rk) {
      try {
	 rk.close();
      }
      catch (RegKeyException e) {}
   }

   /**
    * ie diagnostics go to standard error only; they are not collected into ieNotes.
    */
   private static void logIE(String s) {
      System.err.println("ie: " + s);
   }

   private static void logError(String s, Throwable e) {
      System.err.println("ie: " + s + ": " + e.getMessage());
   }

   /**
    * Starts a fresh restore table on each call, so an earlier run's ie restore data is dropped.
    * Order: the connection named "" via per-connection options, then the registry location, then
    * one connection per subkey of RemoteAccess\Profile.
    */
   private static void configureAllIE() {
      ie_settings = new Hashtable();

      installIE(ie_settings, "",
	     "Internet Explorer 5.0 (LAN settings)", "Internet Explorer 5.0", true);
      installIE(ie_settings, "Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings",
	     "Internet Explorer", "Internet Explorer", false);

      RegKey rk;
      logIE("[HKEY_CURRENT_USER\\RemoteAccess\\Profile]");
      try {
	 // Without that key the method returns early and InternetSettingsChanged is not called.
	 rk = new RegKey(RegKey.HKEY_CURRENT_USER, "RemoteAccess\\Profile", RegKey.KEY_ALL_ACCESS_SANS_CREATE);
      }
      catch (RegKeyException e) {
	 logError("not found", e);
	 return;
      }
      int i = 0;
      try {
	 i = rk.getSubKeyCount();
      }
      catch (RegKeyException e) {
	 logError("enumerating", e);
	 closeKey(rk);
	 return;
      }
      logIE(i + " subkeys");
      // A subkey whose name cannot be read is logged and skipped.
      for (int j = 0; j < i; ++j) {
	 String subkey;
	 try {
	    subkey = rk.getSubKeyName(j);
	    logIE(j + ": " + rk.getSubKeyName(j));
	 }
	 catch (RegKeyException e) {
	    logError("enumerating " + j, e);
	    continue;
	 }
	 installIE(ie_settings, subkey,
		"Internet Explorer 5.0 (" + subkey + " settings)", "Internet Explorer 5.0", true);
      }
      closeKey(rk);

      // The result is only logged here; uninstallIE reports a nonzero one.
      int inetChge = WinExt.InternetSettingsChanged();
      logIE("InternetSettingsChanged returned " + inetChge);
   }

   /**
    * Writes every saved ie value back. A path with no backslash is a per-connection option: the
    * text before "|" is the connection name, with "" passed as null, and the number after it is
    * the option, so "|2" restores the proxy server of the null connection. Any other path splits
    * at its last backslash into key and value name.
    */
   private static void uninstallIE() {
      for (Enumeration e = ie_settings.keys(); e.hasMoreElements(); ) {
	 String path = (String)e.nextElement();
	 Object value = ie_settings.get(path);

	 int bpos = path.lastIndexOf('\\');
	 if (bpos < 0) {
	    // Set INTERNET_PER_CONN_OPTION

	    int ppos = path.indexOf('|');
	    String subkey = path.substring(0, ppos);
	    if (subkey.equals("")) subkey = null;

	    try {
	       int option = Integer.parseInt(path.substring(ppos + 1));

	       if (value instanceof String) {
		  WinExt.setConnectionOption(subkey, option, (String)value);
	       }
	       else if (value instanceof Integer) {
		  WinExt.setConnectionOptionInt(subkey, option, ((Integer)value).intValue());
	       }
	    }
	    catch (NumberFormatException numEx) {
	       // A non-numeric option number is reported and only that entry is skipped.
	       BugReport.reportError(numEx, "while parsing uninstall entry " + path + ":" + value);
	    }
	 }
	 else {
	    // Set registry key
	    String subkey = path.substring(0, bpos);
	    String value_name = path.substring(bpos + 1);

	    try {
	       // Opened with full access here, unlike the install side; a failure is reported for that
	       // entry and the loop goes on.
	       RegKey rk = new RegKey(RegKey.HKEY_CURRENT_USER, subkey, RegKey.KEY_ALL_ACCESS);
	       if (value instanceof String) {
		  rk.setString(value_name, (String)value);
	       }
	       else if (value instanceof Integer) {
		  rk.setInt(value_name, ((Integer)value).intValue());
	       }
	       else if (value instanceof byte[]) {
		  rk.setBinary(value_name, (byte [])value);
	       }
	       rk.close();
	    }
	    catch (RegKeyException rke) {
	       BugReport.reportError(rke, "configuring IE not to use AdSubtract (" + path + ", " + value + ")");
	    }
	 }
      }

      // silenceScriptErrors is still true only when installIE read both values, so this writes
      // back what was there before.
      if (AppConfig.silenceScriptErrors) {
	 try {
	    RegKey ie_main_key = new RegKey(RegKey.HKEY_CURRENT_USER,
				     "SOFTWARE\\Microsoft\\Internet Explorer\\Main",
				     RegKey.KEY_ALL_ACCESS_SANS_CREATE);
	    if (AppConfig.savedScriptDebugger != null) {
	       ie_main_key.setString("Disable Script Debugger", AppConfig.savedScriptDebugger);
	    }
	    if (AppConfig.savedScriptErrorDialog != null) {
	       ie_main_key.setString("Error Dlg Displayed On Every Error", AppConfig.savedScriptErrorDialog);
	    }
	    ie_main_key.close();
	 }
	 catch (RegKeyException ree) {}
      }

      int inetChge;
      // Reported as an error when the notification call returns nonzero.
      if ((inetChge = WinExt.InternetSettingsChanged()) != 0) {
	 BugReport.reportError(new Exception(),
			       "InternetSettingsChanged returned " + inetChge + " configuring IE not to use AdSubtract");
      }
   }

   /**
    * Polls for the dispatch window with the name and class given here; waitForNetscapeClose loops
    * on it.
    */
   private static final boolean isNetscapeRunning() {
      return WinExt.windowExistsWithClass("NetscapeDispatchWnd", "nsToolkitClass");
   }

   /**
    * True when any of the three windows checked here exists.
    */
   private static boolean isNetscapeOpen() {
      return
	 WinExt.windowExistsWithClass("Netscape's Hidden Frame", "aHiddenFrameClass") ||
	 isNetscapeRunning() ||
	 WinExt.windowExistsWithClass("Netscape's Hidden Frame", "AfxFrameOrView40");
   }

   /**
    * True when a window of the class given here exists, whatever its name.
    */
   private static boolean isOperaOpen() {
      return
	 WinExt.windowExistsWithClass(null, "BLDOPERA");
   }
   
   /**
    * Each pass asks windows of the given class to close, then checks again. It returns true as
    * soon as the window is gone; after 51 sleeps of 100 ms cur passes 50 and it gives up with
    * false, about 5.1 seconds in.
    */
   private static final boolean waitForNetscapeClose() {
      int cur = 0;
      while (isNetscapeRunning()) {
	 WinExt.closeWindowClass("MozillaWindowClass");
	 if (cur++ > 50) {
	    return false;
	 }
	 else {
	    try {
	       Thread.sleep(100);
	    }
	    catch (InterruptedException e) {}
	 }
      }
      return true;
   }

   /**
    * Three steps in order, stopping at the first failure: close the hidden frame of one class if
    * present, wait for the dispatch window to go, then close the hidden frame of the other class
    * if present. Also returns true when nothing was running.
    */
   private static boolean closeNetscape() {
      if (WinExt.windowExistsWithClass("Netscape's Hidden Frame", "aHiddenFrameClass") &&
	  !closeBrowser("Netscape Navigator 3.x or 4.x", "Netscape",
		     "Netscape's Hidden Frame", "aHiddenFrameClass", true)) {
	 return false;
      }
      if (!waitForNetscapeClose()) {
	 return false;
      }
      if (WinExt.windowExistsWithClass("Netscape's Hidden Frame", "AfxFrameOrView40") &&
	  !closeBrowser("Netscape Navigator 3.x or 4.x", "Netscape",
		     "Netscape's Hidden Frame", "AfxFrameOrView40", true)) {
	 return false;
      }
      return true;
   }

   /**
    * True when no such window exists or closeBrowser gets it closed.
    */
   private static boolean closeOpera() {
      if (WinExt.windowExistsWithClass(null, "BLDOPERA") &&
	  !closeBrowser("Opera", "Opera", null, "BLDOPERA", false)) {
	 return false;
      }
      return true;
   }
   
   /**
    * Sends a DDE request with the service name and "WWW_Exit" twice. Without require_classdead it
    * is sent once and the loop waits for the window to go; with it, the request is resent on every
    * pass until DDECmd returns nonzero and the window is gone. The limit is the same as in
    * waitForNetscapeClose: about 5.1 seconds, then false.
    */
   private static boolean closeBrowser(String name, String service,
				       String mainwin, String mainclass, boolean require_classdead) {
      if (!require_classdead) {
	 WinExt.DDECmd(16528, WinExt.toBytes(service),
		       WinExt.toBytes("WWW_Exit"), WinExt.toBytes("WWW_Exit"), 0);
      }
      int cur = 0;
      while ((require_classdead &&
	      (WinExt.DDECmd(16528, WinExt.toBytes(service),
			     WinExt.toBytes("WWW_Exit"), WinExt.toBytes("WWW_Exit"), 0) == 0)) ||
	     WinExt.windowExistsWithClass(mainwin, mainclass)) {
	 if (cur++ > 50) {
	    return false;
	 }
	 else {
	    try {
	       Thread.sleep(100);
	    }
	    catch (InterruptedException e) {}
	 }
      }
      return true;
   }

   /**
    * Saves the old ns3 proxy values, asks before replacing a type-2 setting, then writes
    * localAddr, proxy_port and type 1. Reads that fail keep the fields' earlier values. A refused
    * prompt leaves the key untouched and ns3_changed false.
    */
   private static void installNs3() {
      try {
	 RegKey rk =
	    new RegKey(RegKey.HKEY_CURRENT_USER, "Software\\Netscape\\Netscape Navigator\\Proxy Information",
		  RegKey.KEY_ALL_ACCESS);
	 try {
	    ns3_proxy = rk.getString("HTTP_Proxy");
	 }
	 catch (RegKeyException e) {
	 }
	 try {
	    ns3_port = rk.getInt("HTTP_ProxyPort");
	 }
	 catch (RegKeyException e) {
	 }
	 try {
	    ns3_type = rk.getInt("Proxy Type");
	 }
	 catch (RegKeyException e) {
	 }

	 if ((ns3_type == 2) && !confirmProxy("Netscape Navigator 3.x"))
	 {
	    rk.close();
	    return;
	 }

	 // Set before the writes, so if a write fails uninstall still restores the saved values; the
	 // exception text lands in ns3Notes.
	 ns3_changed = true;
	 rk.setString("HTTP_Proxy", localAddr);
	 rk.setInt("HTTP_ProxyPort", proxy_port);
	 rk.setInt("Proxy Type", 1);
	 rk.close();

	 if (!use_proxy &&
	     (ns3_type == 1) &&
	     (ns3_proxy != null) &&
	     !ns3_proxy.trim().equals("") &&
	     (!(ns3_proxy.equals("localhost") ||
	      ns3_proxy.equals("127.0.0.1") ||
	      ns3_proxy.equals(localAddr)) ||
	      (ns3_port != proxy_port &&
	       ns3_port != 4444))) {
	    AppConfig.proxyHost = ns3_proxy;
	    AppConfig.proxyPort = ns3_port;
	    AppConfig.useProxy = true;
	    use_proxy = true;
	    ns3Notes = "Set proxy to " + AppConfig.proxyHost + ":" + AppConfig.proxyPort;
	    RegistryConfig.saveConfig();
	 }
      }
      catch (RegKeyException e) {
	 ns3Notes = e.toString();
      }
   }

   /**
    * A saved value that already pointed at the local listener becomes an empty host and port 0, so
    * no pointer to this proxy is restored. The type goes back as saved.
    */
   private static void uninstallNs3() {
      try {
	 RegKey rk = new RegKey(RegKey.HKEY_CURRENT_USER, "Software\\Netscape\\Netscape Navigator\\Proxy Information",
	       RegKey.KEY_ALL_ACCESS);
	 if (ns3_proxy != null &&
	     (ns3_proxy.equals("localhost") ||
	      ns3_proxy.equals("127.0.0.1") ||
	      ns3_proxy.equals(localAddr)) &&
	     (ns3_port == proxy_port || ns3_port == 4444)) {
	    ns3_proxy = null;
	    ns3_port = 0;
	 }
	 rk.setString("HTTP_Proxy", ns3_proxy != null ? ns3_proxy : "");
	 rk.setInt("HTTP_ProxyPort", ns3_port);
	 rk.setInt("Proxy Type", ns3_type);
	 rk.close();
      }
      catch (RegKeyException e) {
	 BugReport.reportError(e, "configure NS3 not to use AdSubtract");
      }
   }

   /**
    * Repeats until no doubled backslash remains, so a run of any length shrinks to one: three
    * backslashes in a row become one. Index errors are rethrown with i and the string added.
    */
   private static String collapseBackslashes(String s)
   {
      int i = -1;
      try {
	 while ((i = s.indexOf("\\\\")) >= 0) {
	    s = s.substring(0, i) + s.substring(i + 1);
	 }
      }
      catch (StringIndexOutOfBoundsException e)
      {
	 throw new StringIndexOutOfBoundsException(e.getMessage() + ", i=" + i + " s=\"" + s + "\"");
      }
      return s;
   }

   /**
    * Returns the text between the first comma and the first ")" when the ")" comes after the
    * comma, trimmed and with one leading and one trailing quote removed; otherwise "". E.g.
    * user_pref("network.proxy.http_port", 3128); gives "3128", and user_pref("network.proxy.http",
    * "up"); gives "up".
    */
   private static String extractValue(String s) {
      String r = s;
      int comma = -2, paren = -2;
      try {
	 comma = s.indexOf(',');
	 paren = s.indexOf(')');

	 if ((comma >= 0) && (paren >= 0) && paren >= comma) {
	    String v = s.substring(comma + 1, paren);
	    v = v.trim();
	    if (v.startsWith("\"")) {
	       v = v.substring(1);
	    }
	    if (v.endsWith("\"")) {
	       v = v.substring(0, v.length() - 1);
	    }
	    return v;
	 }
      }
      catch (StringIndexOutOfBoundsException e)
      {
	 throw new StringIndexOutOfBoundsException(e.getMessage() +
						   " extracting value from \"" + r + "\"" +
						   ", length = " + r.length() +
						   ", c = " + comma +
						   ", p = " + paren);
      }
      return "";
   }

   /**
    * Lists every subkey of the HKEY_LOCAL_MACHINE root into ns4Notes. Then for each subkey whose
    * name contains "4." it reads Main\Install Directory, collapses doubled backslashes, lowercases
    * it and adds it to set. Errors go to ns4Notes and never stop the scan; a missing root just
    * returns.
    */
   private static void scanNs4Registry(String root, Hashtable set) {
      ns4Notes += "[HKEY_LOCAL_MACHINE\\" + root + "]:\n";

      RegKey rk;
      try {
	 rk = new RegKey(RegKey.HKEY_LOCAL_MACHINE, root, RegKey.KEY_ALL_ACCESS_SANS_CREATE);
      }
      catch (RegKeyException e) {
	 ns4Notes += "\t" + e.getMessage() + "\n";
	 return;
      }
      int i = 0;
      try {
	 i = rk.getSubKeyCount();
      }
      catch (RegKeyException e) {
	 ns4Notes += "\tenumerating: " + e.getMessage() + "\n";
	 closeKey(rk);
	 return;
      }
      ns4Notes += "\t" + i + " subkeys: ";
      for (int j = 0; j < i; ++j) {
	 try {
	    ns4Notes += rk.getSubKeyName(j) + ", ";
	 }
	 catch (RegKeyException e) {
	    ns4Notes += "\n  enumerating " + j + ": " + e.getMessage() + "\n";
	 }
      }
      ns4Notes += "\n";

      for (int j = 0; j < i; ++j) {
	 String subkey;
	 try {
	    subkey = rk.getSubKeyName(j);
	 }
	 catch (RegKeyException e) {
	    ns4Notes += "\tenumerating " + j + ": " + e.getMessage() + "\n";
	    continue;
	 }

	 if (subkey.indexOf("4.") == -1) {
	    continue;
	 }

	 try {
	    RegKey skrk = new RegKey(rk, subkey + "\\Main", RegKey.KEY_ALL_ACCESS_SANS_CREATE);
	    String id = collapseBackslashes(skrk.getString("Install Directory")).toLowerCase();

	    skrk.close();

	    set.put(id, ns4_placeholder);
	    ns4Notes += "\t" + subkey + ": added " + id + "\n";
	 }
	 catch (RegKeyException e) {
	    ns4Notes += "\t" + subkey + ": " + e.getMessage() + "\n";
	 }
      }
      closeKey(rk);
   }

   /**
    * Same walk as scanNs4Registry, but every subkey counts and DirRoot is read directly from it,
    * so the results are profile directories rather than install directories.
    */
   private static void scanNs4UserRegistry(String root, Hashtable set) {
      ns4Notes += "[HKEY_LOCAL_MACHINE\\" + root + "]:\n";

      RegKey rk;
      try {
	 rk = new RegKey(RegKey.HKEY_LOCAL_MACHINE, root, RegKey.KEY_ALL_ACCESS_SANS_CREATE);
      }
      catch (RegKeyException e) {
	 ns4Notes += "\t" + e.getMessage() + "\n";
	 return;
      }
      int i = 0;
      try {
	 i = rk.getSubKeyCount();
      }
      catch (RegKeyException e) {
	 ns4Notes += "\tenumerating: " + e.getMessage() + "\n";
	 closeKey(rk);
	 return;
      }
      ns4Notes += "\t" + i + " subkeys: ";
      for (int j = 0; j < i; ++j) {
	 try {
	    ns4Notes += rk.getSubKeyName(j) + ", ";
	 }
	 catch (RegKeyException e) {
	    ns4Notes += "\n  enumerating " + j + ": " + e.getMessage() + "\n";
	 }
      }
      ns4Notes += "\n";

      for (int j = 0; j < i; ++j) {
	 String subkey;
	 try {
	    subkey = rk.getSubKeyName(j);
	 }
	 catch (RegKeyException e) {
	    ns4Notes += "\tenumerating " + j + ": " + e.getMessage() + "\n";
	    continue;
	 }

	 try {
	    RegKey skrk = new RegKey(rk, subkey, RegKey.KEY_ALL_ACCESS_SANS_CREATE);
	    String id = collapseBackslashes(skrk.getString("DirRoot")).toLowerCase();

	    skrk.close();

	    set.put(id, ns4_placeholder);
	    ns4Notes += "\t" + subkey + ": added " + id + "\n";
	 }
	 catch (RegKeyException e) {
	    ns4Notes += "\t" + subkey + ": " + e.getMessage() + "\n";
	 }
      }
      closeKey(rk);
   }

   /**
    * Rewrites profile\prefs.js through profile\temp-prefs.js. Every line is copied except the
    * http, http_port and type proxy lines, which are all dropped; three new lines pointing at
    * localAddr:proxy_port are appended, and the temp file replaces the original. The first user
    * http and http_port lines and the last user type line form the restore text stored in changed.
    * A missing prefs.js throws before the temp file exists, and the caller skips the profile.
    */
   private static void configureNs4Profile(String profile, Hashtable changed) throws IOException {
      File original = new File(profile + "\\" + "prefs.js");
      File temporary = new File(profile + "\\" + "temp-prefs.js");

      LineReader lr = new LineReader(new FileInputStream(original));
      CrlfOutputStream os = new CrlfOutputStream(new FileOutputStream(temporary));

      String line;

      String proxy_port = null;
      String proxy_server = null;
      String proxy_type = null;

      String old_proxy_port = null;
      String old_proxy_server = null;
      String old_proxy_type = null;

      while ((line = lr.readLine()) != null) {
	 if (line.indexOf("\"network.proxy.http_port\"") != -1) {
	    // Lines carrying productName were written by an earlier install; they are dropped and
	    // never saved for restore.
	    if (old_proxy_port == null &&
		line.indexOf(productName) == -1) {
	       ns4Notes += "\t" + line + "\n";
	       old_proxy_port = line;
	       proxy_port = extractValue(line);
	    }
	    else {
	       ns4Notes += "\t  ignored: " + line + "\n";
	    }
	 }
	 else if (line.indexOf("\"network.proxy.http\"") != -1) {
	    if (old_proxy_server == null &&
		line.indexOf(productName) == -1) {
	       ns4Notes += "\t" + line + "\n";
	       old_proxy_server = line;
	       proxy_server = extractValue(line);
	    }
	    else {
	       ns4Notes += "\t  ignored: " + line + "\n";
	    }
	 }
	 else if (line.indexOf("\"network.proxy.type\"") != -1) {
	    // There is no null check here, so the last type line in the file wins, unlike the
	    // first-wins rule for the other two keys.
	    if (line.indexOf(productName) == -1) {
	       ns4Notes += "\t" + line + "\n";
	       old_proxy_type = line;
	       proxy_type = extractValue(line);
	    }
	    else {
	       ns4Notes += "\t  ignored: " + line + "\n";
	    }
	 }
	 else {
	    if (line.indexOf("\"network.proxy") != -1) {
	       ns4Notes += "\t  other: " + line + "\n";
	    }
	    // Only lines outside the three proxy keys reach the temp file; other network.proxy lines
	    // are kept and just noted.
	    os.writeLineAndNewline(line);
	 }
      }
      lr.close();

      if (old_proxy_type == null) {
	 // Make sure we don't skip the uninstall string
	 old_proxy_type = "user_pref(\"network.proxy.type\", 0);";
	 proxy_type = "0";
      }

      // A type "2" profile asks first. Declining deletes the temp file and leaves prefs.js and
      // changed untouched.
      if (proxy_type.equals("2") &&
	  !confirmPac("Netscape Navigator 4.x (profile \""+profile+"\")", "Netscape Navigator 4.x")) {
	 os.close();
	 temporary.delete();
	 return;
      }

      // If the remembered server is a loopback name, localAddr or absent, and the port line is
      // absent or holds "4444" or proxy_port, the restore lines become empty host, port 0,
      // and type 0 in place of a manual type 1.
      if (((old_proxy_server != null && old_proxy_server.indexOf("127.0.0.1") != -1) ||
	   (old_proxy_server != null && old_proxy_server.indexOf(localAddr) != -1) ||
	   (old_proxy_server != null && (old_proxy_server.indexOf("localhost") != -1)) ||
	   old_proxy_server == null) &&
	  (old_proxy_port != null && (old_proxy_port.indexOf("4444") != -1
	   || old_proxy_port.indexOf(String.valueOf(ProxyConfigurator.proxy_port)) != -1) ||
	   old_proxy_port == null)) {
	 old_proxy_port = "user_pref(\"network.proxy.http_port\", 0);";
	 old_proxy_server = "user_pref(\"network.proxy.http\", \"\");";

	 // Clearing the extracted values also rules out importing this profile's proxy below.
	 proxy_port = null;
	 proxy_server = null;
	 if (old_proxy_type.endsWith("1);"))
	    old_proxy_type = "user_pref(\"network.proxy.type\", 0);";
      }

      // E.g. kept lines with "up", 3128 and type 1 set AppConfig to up:3128 when no upstream was
      // known; an unparsable port becomes 80.
      if (!use_proxy &&
	  proxy_type.equals("1") &&
	  proxy_server != null &&
	  !proxy_server.trim().equals("") &&
	  proxy_port != null) {
	 AppConfig.proxyHost = proxy_server;
	 try {
	    AppConfig.proxyPort =
	       Integer.parseInt(proxy_port);
	 }
	 catch (NumberFormatException e) {
	    AppConfig.proxyPort = 80;
	 }
	 AppConfig.useProxy = true;
	 use_proxy = true;
	 ns4Notes += "\tSet proxy_server to " + AppConfig.proxyHost + ":" + AppConfig.proxyPort;
	 RegistryConfig.saveConfig();
      }

      // Server, port and type lines in that order, each ending in CRLF. The type line is always
      // present, since old_proxy_type was given a default above.
      String restoreText = (old_proxy_server != null ? (old_proxy_server + "\r\n") : "") +
	 (old_proxy_port != null ? (old_proxy_port + "\r\n") : "") +
	 (old_proxy_type != null ? (old_proxy_type + "\r\n") : "");
      changed.put(original.getPath(),
		  restoreText);

      ns4Notes += "Uninstall string for " + original + ":\n" + restoreText;

      // Set before the file swap, so if the delete or rename below fails the restore entry is
      // still there for uninstallNs4.
      ns4_changed = true;

      // Each new line ends in "// " plus productName, so the next run skips it.
      os.writeLineAndNewline("user_pref(\"network.proxy.http\", \"" +
			     localAddr + "\"); // " + productName);
      os.writeLineAndNewline("user_pref(\"network.proxy.http_port\", " +
			     ProxyConfigurator.proxy_port + "); // " + productName);
      os.writeLineAndNewline("user_pref(\"network.proxy.type\", 1); // " + productName);

      os.close();

      // The original is deleted first because File.renameTo on Windows does not replace an
      // existing file. If the rename then fails, the new content exists only in temp-prefs.js.
      if (!original.delete())
	 throw new IOException("cannot delete " + original);

      if (!temporary.renameTo(original)) {
	 IOException e = new IOException("cannot rename " + temporary + " to "
			     + original);
	 BugReport.logException(e);
	 throw e;
      }
   }

   /**
    * Collects install directories and profile directories from several sources into the two sets,
    * then runs configureNs4Profile on every profile. Profiles from Users folders are lowercased,
    * but those from the two locators are added as returned.
    */
   private static void installNs4() {
      ns4_dirs = new Hashtable();
      ns4_profiles = new Hashtable();

      // This dummy entry makes the loop below always probe the Users folder beside this default
      // path.
      ns4_dirs.put("c:\\program files\\netscape\\dummy", ns4_placeholder);

      scanNs4Registry("Software\\Netscape\\Netscape Navigator", ns4_dirs);
      scanNs4Registry("Software\\Corel\\Corel Netscape\\Netscape Navigator", ns4_dirs);

      scanNs4UserRegistry("Software\\Netscape\\Netscape Navigator\\Users", ns4_profiles);
      scanNs4UserRegistry("Software\\Corel\\Corel Netscape\\Netscape Navigator\\Users", ns4_profiles);

      for (Enumeration e = ns4_dirs.keys(); e.hasMoreElements(); ) {
	 String dir = (String)e.nextElement();

	 ns4Notes += "Adding User subdirectories of " + dir + "\n";

	 // For each install directory, its parent plus "\Users" is listed; e.g. "c:\a\b" gives
	 // "c:\a\Users", and each entry there becomes a lowercased profile path.
	 int bpos = dir.lastIndexOf("\\");
	 if (bpos != -1) {
	    String user_dir = dir.substring(0, bpos) + "\\Users";
	    File user_f = new File(user_dir);
	    if (user_f.isDirectory()) {
	       String user_list[] = user_f.list();

	       for (int i = 0; i < user_list.length; ++i) {
		  String profile = user_dir + "\\" + user_list[i];
		  profile = profile.toLowerCase();
		  ns4_profiles.put(profile, ns4_placeholder);
		  ns4Notes += "\tadded " + profile + "\n";
	       }
	    }
	    else {
	       ns4Notes += "\t" + user_dir + " is not a directory\n";
	    }
	 }
      }

      try {
	 // A RegistryException from either locator is noted, and the other sources still count.
	 String profiles[] = (new ProfileLocator()).getProfilePaths();
	 for (int i = 0; i < profiles.length; ++i) {
	    ns4_profiles.put(profiles[i], ns4_placeholder);
	 }
      }
      catch (NetscapeProfileLocator.RegistryException rex) {
	 ns4Notes += "Parsing NS4 registry:\n" + rex.getMessage() + "\n";
      }

      try {
	 String profiles[] = (new MozillaReg()).getProfilePaths();
	 for (int i = 0; i < profiles.length; ++i) {
	    ns4_profiles.put(profiles[i], ns4_placeholder);
	 }
      }
      catch (NetscapeProfileLocator.RegistryException rex) {
	 ns4Notes += "Parsing NS6 registry:\n" + rex.getMessage() + "\n";
      }

      // Fresh table per run. An IOException for one profile is noted and the rest are still
      // configured.
      ns4_files = new Hashtable();
      for (Enumeration e = ns4_profiles.keys(); e.hasMoreElements(); ) {
	 String profile = (String)e.nextElement();
	 ns4Notes += "Configuring NS4 file in: " + profile + "\n";
	 try {
	    configureNs4Profile(profile, ns4_files);
	 }
	 catch (IOException ioe) {
	    ns4Notes += ioe.toString() + "\n";
	 }
      }
   }

   /**
    * For each recorded prefs.js, copies it line by line to path + "-temp", appends the saved
    * restore text after the last line (so after the marker lines install wrote), then swaps the
    * files. An IOException skips that file with a stack trace and the loop goes on.
    */
   private static void uninstallNs4() {
      for (Enumeration e = ns4_files.keys(); e.hasMoreElements(); ) {
	 try {
	    String profile = (String)e.nextElement();
	    String restoreText = (String)ns4_files.get(profile);

	    File f = new File(profile);
	    File tf = new File(profile + "-temp");

	    LineReader lr = new LineReader(new FileInputStream(f));
	    CrlfOutputStream os = new CrlfOutputStream(new FileOutputStream(tf));

	    String line;
	    // finally closes both streams even when a read or write fails.
	    try {
	       while ((line = lr.readLine()) != null) {
		  os.writeLineAndNewline(line);
	       }
	       os.writeLine(restoreText);
	    }
	    finally {
	       lr.close();
	       os.close();
	    }

	    if (!f.delete())
	       throw new IOException("cannot delete " + f);

	    if (!tf.renameTo(f))
	       throw new IOException("cannot rename " + tf + " to " + f);
	 }
	 catch (IOException ioe) {
	    ioe.printStackTrace();
	 }
      }
   }

   private static void installAol() {
      ConnectionListener acl;

      try {
	 acl = new ConnectionListener(11523);
      }
      catch (IOException ioe) {
	 aolNotes += "Cannot listen for AOL requests: " + ioe + "\n";
	 AppConfig.stdout.println("Cannot listen for AOL requests: " + ioe);
	 return;
      }

      Vector lines = new Vector(4, 0);
      readLines(hosts_path, lines);

      for (int i = 0; i < lines.size(); ++i) {
	 String line = (String)lines.elementAt(i);
	 if (line.indexOf("Added by AdSubtract for AOL") != -1) {
	    // i-- makes the loop re-test the element that slid into slot i after the removal.
	    lines.removeElementAt(i--);
	 }
      }

      lines.addElement("127.0.0.1\tie3.proxy.aol.com\t# Added by " + productName + " for AOL support.");

      String aol_key = "Software\\America Online\\AOL\\CurrentVersion";
      aolNotes += "[HKEY_CURRENT_USER\\" + aol_key + "]:\n";
      try {
	 RegKey rk = new RegKey(RegKey.HKEY_CURRENT_USER, aol_key, RegKey.KEY_ALL_ACCESS_SANS_CREATE);
	 String aol_path = rk.getString("AppPath");
	 rk.close();
	 aolNotes += "\tAppPath = \"" + aol_path + "\"\n";

	 FileInputStream fis = null;
	 try {
	    // Tried first in the AppPath folder, then in its idb subfolder. If both are missing the
	    // scan is skipped, but the hosts write still happens.
	    fis = new FileInputStream(aol_path + "\\main.idx");
	    aolNotes += "Opened " + aol_path + "\\main.idx\n";
	 }
	 catch (FileNotFoundException e1) {
	    try {
	       fis = new FileInputStream(aol_path + "\\idb\\main.idx");
	       aolNotes += "Opened " + aol_path + "\\idx\\main.idx\n";
	    }
	    catch (FileNotFoundException e2) {
	       aolNotes += e1 + "\n" + e2 + "\n";
	    }
	 }

	 try {
	    if (fis != null) {
	       byte buf[] = new byte[8192];
	       ByteSearchBuffer bsb = new ByteSearchBuffer(buf, buf.length, false);
	       String search = "proxHTTP";
	       int bread;

	       while ((bread = fis.read(buf, 0, buf.length)) > 0) {
		  int start = 0;
		  // Each search resumes from the position just past the previous key, within the current
		  // chunk only.
		  while ((start = bsb.indexOf(search, start)) >= 0) {
		     // Skip the key and the byte that follows it.
		     start += 9;
		     // A value starting at or past the bytes read ends this chunk's search. The host then
		     // runs over letters, digits, "-" and "."; e.g. "a-b.c" followed by a zero byte gives
		     // "a-b.c".
		     if (start >= bread) {
			break;
		     }
		     int end = start;
		     while (
			   end < bread &&
			   ((buf[end] >= 'A' && buf[end] <= 'Z') ||
			     (buf[end] >= 'a' && buf[end] <= 'z') ||
			     (buf[end] >= '0' && buf[end] <= '9') ||
			     buf[end] == '-' || buf[end] == '.')) {
			++end;
		     }
		     // An empty run, where the first byte is not a host character, adds nothing.
		     if (start != end) {
			lines.addElement
			   ("127.0.0.1\t" + new String(buf, 0, start, end - start) +
			      "\t# Added by " + productName + " for AOL support.");
		     }
		  }
	       }

	       fis.close();
	    }
	 }
	 catch (IOException ioe) {
	    // On a read failure the error is noted and the stream closed; lines found so far are still
	    // written.
	    aolNotes += ioe + " reading AOL database\n";
	    try {
	       fis.close();
	    }
	    catch (IOException e) {}
	 }
      }
      catch (RegKeyException e) {
	 aolNotes += "\t" + e.getMessage() + "\n";
	 aolNotes += "\tskipped main.idx\n";
      }

      // Set whether or not the hosts write below succeeds.
      aol_changed = true;
      writeLines(hosts_path, lines);

      new Thread(LogThreadGroup.group, acl).start();
   }

   /**
    * Drops every aol marker line from the hosts file at hosts_path and rewrites it; the auto-dial
    * line from installHosts stays.
    */
   private static void uninstallAol() {
      Vector lines = new Vector(4, 0);
      readLines(hosts_path, lines);

      for (int i = 0; i < lines.size(); ++i) {
	 String line = (String)lines.elementAt(i);
	 if (line.indexOf("Added by AdSubtract for AOL") != -1) {
	    lines.removeElementAt(i--);
	 }
      }

      writeLines(hosts_path, lines);
   }

   /**
    * Picks the hosts path from the Windows directory (SYSTEM32\DRIVERS\ETC on NT, the Windows
    * directory itself otherwise). It swaps any earlier auto-dial marker line for one mapping
    * productName to 127.0.0.1. localAddr becomes productName only if the write succeeds, so a
    * failed write keeps the literal address in use.
    */
   private static void installHosts() {
      Vector lines = new Vector(4, 0);

      String windows_dir = WinExt.getWindowsDirectory();
      if (windows_dir == null) {
	 windows_dir = "C:\\WINDOWS";
      }

      if (WinExt.isNT()) {
	 hosts_path = windows_dir + "\\SYSTEM32\\DRIVERS\\ETC\\HOSTS";
      }
      else {
	 hosts_path = windows_dir + "\\HOSTS";
      }

      readLines(hosts_path, lines);

      for (int i = 0; i < lines.size(); ++i) {
	 String line = (String)lines.elementAt(i);
	 if (line.indexOf("Added by AdSubtract for auto-dial") != -1) {
	    lines.removeElementAt(i--);
	 }
      }

      lines.addElement("127.0.0.1\t" + productName + "\t# Added by " + productName + " for auto-dial.");

      if (writeLines(hosts_path, lines)) {
	 localAddr = productName;
      }
   }

   /**
    * Appends each line of path to lines; on an I/O error it reports it and the lines read so far
    * stay.
    */
   private static void readLines(String path, Vector lines) {
      try {
	 String line;
	 LineReader lr = new LineReader(new FileInputStream(path));
	 while ((line = lr.readLine()) != null) {
	    lines.addElement(line);
	 }
	 lr.close();
      }
      catch (FileNotFoundException e) {
	 // A missing file leaves the list empty.
      }
      catch (IOException e) {
	 BugReport.reportError(e, "reading " + hosts_path);
      }
   }

   /**
    * Overwrites path with lines, each ending in CRLF. makeWriteable's code decides: 3 is noted as
    * a missing path, 0 or 2 go ahead, and any other code fails, with all but 5 also logged. Notes
    * go to aolNotes even for the installHosts write. Returns true only after a full write.
    */
   private static boolean writeLines(String path, Vector lines) {
      try {
	 int rc;
	 if ((rc = WinExt.makeWriteable(path)) == 3) {
	    aolNotes += "Path of " + path + " does not exist.\n";
	    return false;
	 }
	 else if (rc != 0 && rc != 2) {
	    if (rc != 5) {
	       BugReport.logException(new IOException("error " + rc + " making " + path + " writeable"));
	    }
	    aolNotes += "Error " + rc + " making " + path + " writeable\n";
	    return false;
	 }
	 else {
	    aolNotes += "Writing new " + path + "\n";
	    CrlfOutputStream cos = new CrlfOutputStream(new FileOutputStream(path));
	    for (int i = 0; i < lines.size(); ++i) {
	       cos.writeLineAndNewline((String)lines.elementAt(i));
	    }
	    cos.close();
	 }
      }
      catch (IOException e) {
	 aolNotes += "\t" + e + "\n";
	 return false;
      }
      return true;
   }

   /**
    * Removes only the first occurrence: "a;b;a" without "a" gives ";b;a". An empty pattern matches
    * at 0 and returns orig unchanged. Index errors are rethrown with both strings.
    */
   private static String removeSubstring(String orig, String pattern) {
      try {
	 int i = orig.indexOf(pattern);
	 if (i != -1) {
	    return
	       orig.substring(0, i) +
		  orig.substring(i + pattern.length());
	 }
	 else {
	    return orig;
	 }
      }
      catch (StringIndexOutOfBoundsException e)
      {
	 throw new StringIndexOutOfBoundsException(e.getMessage()
						   + " cutting "
						   + pattern + " from "
						   + orig);
      }
   }

   /**
    * Finds the ini path from the registry, saves the four old profile strings, then writes
    * localAddr:proxy_port as the server and "1" to three switches. The writes stop at the first
    * failure; op_changed then stays false and opNotes holds only the failure text. An old manual
    * upstream server is imported afterwards.
    */
   private static void installOpera() {
      opNotes += "[HKEY_CURRENT_USER\\Software\\Opera Software]:\n";

      try {
	 RegKey rk = new RegKey(RegKey.HKEY_CURRENT_USER,
			 "Software\\Opera Software", RegKey.KEY_ALL_ACCESS_SANS_CREATE);
	 op_ini = rk.getString("Last Directory");
	 if (op_ini != null) {
	    opNotes += "\tLast Directory = " + op_ini;
	    op_ini = op_ini + "\\" + "OPERA.INI";
	 }
	 rk.close();
      }
      catch (RegKeyException rke) {
	 opNotes += "\t" + rke.getMessage() + "\n";
      }

      op_usehttp = WinExt.readPrivateProfile("PROXY", "USE HTTP", "", op_ini);
      op_proxy = WinExt.readPrivateProfile("PROXY", "HTTP SERVER", "", op_ini);
      op_bypass = WinExt.readPrivateProfile("PROXY", "USE PROXY ON LOCAL NAMES CHECK", "", op_ini);
      op_local = WinExt.readPrivateProfile("ADV USER PREFS", "CHECK LOCAL HOSTNAME", "", op_ini);

      if (WinExt.writePrivateProfile("PROXY", "HTTP SERVER", localAddr + ":" + proxy_port, op_ini) &&
	  WinExt.writePrivateProfile("PROXY", "USE HTTP", "1", op_ini) &&
	  WinExt.writePrivateProfile("PROXY", "USE PROXY ON LOCAL NAMES CHECK", "1", op_ini) &&
	  WinExt.writePrivateProfile("ADV USER PREFS", "CHECK LOCAL HOSTNAME", "1", op_ini)) {
	 op_changed = true;
      } else {
	 opNotes = "Failed writing Opera profile strings.";
	 return;
      }

      // An old server that already points at the local listener is blanked, so uninstallOpera
      // writes "" back rather than this proxy.
      if (op_proxy.equals("127.0.0.1:4444") ||
	  op_proxy.equals(localAddr + ":4444") ||
	  op_proxy.equals("localhost:4444") ||
	  op_proxy.equals("127.0.0.1:" + proxy_port) ||
	  op_proxy.equals(localAddr + ":" + proxy_port) ||
	  op_proxy.equals("localhost:" + proxy_port)) {
	 op_proxy = "";
      }

      // Import needs no known upstream and USE HTTP "1". E.g. "up:3128" gives host up and port
      // 3128, and a bad port gives 80; a server with no colon or a leading colon imports nothing.
      if (!use_proxy && (op_usehttp != null) && (op_proxy != null) &&
	  op_usehttp.equals("1") &&
	  !(op_proxy.equals("127.0.0.1:4444") ||
      	    op_proxy.equals(localAddr + ":4444") ||
	    op_proxy.equals("localhost:4444") ||
	    op_proxy.equals("127.0.0.1:" + proxy_port) ||
      	    op_proxy.equals(localAddr + ":" + proxy_port) ||
	    op_proxy.equals("localhost:" + proxy_port))) {
	 int proxy_end;
	 if ((proxy_end = op_proxy.indexOf(':')) > 0) {
	    AppConfig.proxyHost = op_proxy.substring(0, proxy_end);
	    try {
	       AppConfig.proxyPort =
		  Integer.parseInt(op_proxy.substring(proxy_end + 1));
	    }
	    catch (NumberFormatException e) {
	       AppConfig.proxyPort = 80;
	    }
	    AppConfig.useProxy = true;
	    use_proxy = true;
	    opNotes = "Set proxy to " + AppConfig.proxyHost + ":" + AppConfig.proxyPort;
	    RegistryConfig.saveConfig();
	 }
      }
   }

   /**
    * Writes back every saved value that is not null, without checking the write results.
    */
   private static void uninstallOpera() {
      if (op_proxy != null) {
	 WinExt.writePrivateProfile("PROXY", "HTTP SERVER", op_proxy, op_ini);
      }
      if (op_usehttp != null) {
	 WinExt.writePrivateProfile("PROXY", "USE HTTP", op_usehttp, op_ini);
      }
      if (op_bypass != null) {
	 WinExt.writePrivateProfile("PROXY", "USE PROXY ON LOCAL NAMES CHECK", op_bypass, op_ini);
      }
      if (op_local != null) {
	 WinExt.writePrivateProfile("ADV USER PREFS", "CHECK LOCAL HOSTNAME", op_local, op_ini);
      }
   }

   /**
    * Applies the same removal list installIE uses for the restore server: null becomes "", and the
    * first occurrence of each loopback or localAddr reference to port 4444 or proxy_port goes.
    * E.g. "http=localhost:4444;ftp=up:21" gives "ftp=up:21".
    */
   private static String stripProxyStrings(String proxyServer) {
      if (proxyServer == null) proxyServer = "";
      String newProxyServer = proxyServer;
      newProxyServer = removeSubstring(newProxyServer, "http="+localAddr+":4444;");
      newProxyServer = removeSubstring(newProxyServer, "http=127.0.0.1:4444;");
      newProxyServer = removeSubstring(newProxyServer, "http=localhost:4444;");
      newProxyServer = removeSubstring(newProxyServer, "http="+localAddr+":4444");
      newProxyServer = removeSubstring(newProxyServer, "http=127.0.0.1:4444");
      newProxyServer = removeSubstring(newProxyServer, "http=localhost:4444");
      newProxyServer = removeSubstring(newProxyServer, "localhost:4444");
      newProxyServer = removeSubstring(newProxyServer, "127.0.0.1:4444");
      newProxyServer = removeSubstring(newProxyServer, localAddr+":4444");
      newProxyServer = removeSubstring(newProxyServer, "http="+localAddr+":"+proxy_port+";");
      newProxyServer = removeSubstring(newProxyServer, "http=127.0.0.1:"+proxy_port+";");
      newProxyServer = removeSubstring(newProxyServer, "http=localhost:"+proxy_port+";");
      newProxyServer = removeSubstring(newProxyServer, "http="+localAddr+":"+proxy_port);
      newProxyServer = removeSubstring(newProxyServer, "http=127.0.0.1:"+proxy_port);
      newProxyServer = removeSubstring(newProxyServer, "http=localhost:"+proxy_port);
      newProxyServer = removeSubstring(newProxyServer, "localhost:"+proxy_port);
      newProxyServer = removeSubstring(newProxyServer, localAddr+":"+proxy_port);
      newProxyServer = removeSubstring(newProxyServer, "127.0.0.1:"+proxy_port);

      return newProxyServer;
   }
}
