/*
 * Bridges Java to native Windows code: static wrappers turn Java strings into zero-terminated byte
 * arrays for native calls covering message boxes, INI profiles, per-connection internet options,
 * window lookup, folders and logging. installIcon adds the tray icon, may show a splash, saves the
 * config and starts a thread running run. That thread polls GetState once a second and dispatches
 * each state code to pause, open a page, register a license, update the database, clear stats or
 * exit. Browser opening goes through UrlOpener, which tries DDE, then registry shell commands,
 * then the configured command.
 */
package adfilter;

import java.awt.Frame;
import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;

public class WinExt implements Runnable {
    /**
     * Base URL for local pages; initBaseUrls replaces it with the loopback address and listen
     * port, or restores this host name when the registry reports an Internet Explorer version
     * starting with 5.
     */
    static String serverUrl = "http://AdSubtract-local";
    /**
     * Set by initBaseUrls; openHelp appends manual page names to it, so it must be set first or
     * the URL starts with "null".
     */
    static String fileBaseUrl = null;
    /**
     * Shared empty arrays passed to native calls in place of an argument that is not supplied.
     */
    static byte[] emptyBytes = new byte[0];
    static int[] emptyInts = new int[0];
    private static final int HKEY_CLASSES_ROOT = 0x80000000;
    /**
     * Command codes exchanged with the native side through GetState and SetState; run reads the
     * low 16 bits as the code and the high 16 bits as an argument such as a help topic or upgrade
     * number.
     */
    private static final int       STATE_NONE=1001;
    private static final int               STATE_PAUSE=1002;
    private static final int               STATE_RESUME=1003;
    private static final int       STATE_OPEN_START=1004;
    private static final int       STATE_OPEN_HELP=1005; // + topic
    private static final int       STATE_HIDE_WINDOW=1006;
    private static final int       STATE_SHOW_DIALOG=1007;
    private static final int       STATE_RELOAD=1008;
    private static final int       STATE_REFRESH=1009;
    private static final int       STATE_RUNNING=1010;
    private static final int           STATE_CLOSE_WINDOW=1011;
    private static final int       STATE_OPEN_SITE=1012;
    private static final int       STATE_EXIT=1014;
    private static final int       STATE_OPEN_BUGS=1015;
    private static final int       STATE_RESERVED_1016=1016;
    private static final int       STATE_UPDATE_DATABASE=1017;
    private static final int       STATE_OPEN_SUPPORT=1018;
    private static final int       STATE_THREAD_DUMP=1020;
    private static final int       STATE_REGISTER=1021;
    private static final int               STATE_OPEN_REG=1022;
    private static final int               STATE_STOP=1023;
    private static final int               STATE_STOPPED=1024;
    private static final int               STATE_QUERY=1025;
    private static final int       STATE_CLEAR_STATS=1026;
    private static final int               STATE_DISPLAY_REG=1027;
    private static final int               STATE_PRINT_STATS=1028;
    private static final int               STATE_OPEN_FRIEND=1029;
    private static final int               STATE_OPEN_SIGNUP=1030;
    private static final int               STATE_OPEN_UPGRADE=1031;
    private static final int               STATE_OPEN_CUSTOM=1032;
    private static final int               STATE_OPEN_WHY=1033;
    private static final int               STATE_OPEN_CLUB=1034;
    private static final int               STATE_OPEN_UPDATE=1035;
    private static final int               STATE_OPEN_TEST=1036;

    /**
     * The wrappers below pass every byte[] argument in the zero-terminated form built by toBytes,
     * or as the shared empty arrays.
     */
    private static native int AddIcon();
    public static native int RemoveIcon();
    public static native int GetState();
    private static native int SetState(int mode);
    public static native int StartUI();
    public static native int OpenControlPanel(byte[] panel);
    public static native boolean ShowBalloon(String msg);
    public static native int DDECmd(int flags, byte[] app, byte[] cmd, byte[] args, int timeout);
    public static native int SetUpdate(int updateNum);
    private static native int MessageBox(String body, String header, int opts);
    private static native int WinTitleExists(byte[] title, byte[] clas);
    private static native int WinTitleClose(byte[] title);
    private static native int WinClassClose(byte[] clas);
    private static native boolean WritePrivateProfileString(byte[] append, byte[] key, byte[] value, byte[] file);
    private static native int GetPrivateProfileString(byte[] app, byte[] key, byte[] default_key, byte[] ans, int size, byte[] file);
    public static native int InternetSetPerConnectionOption(byte[] connId, int option, int qualifier, byte[] msg);
    public static native int InternetQueryPerConnectionOption(byte[] connId, int option, int[] length, byte[] buf, int[] buflen);
    public static native int MakeWriteable(byte[] file);
    public static native int InternetSettingsChanged();
    public static native boolean isNT();
    public static native boolean isXP();
    private static native int GetWindowsDirectory(byte[] winDir, int len);
    private static native int GetSpecialFolderPath(int csidl, byte[] folderPath);

    // Windows flags
    public static final int MAX_PATH = 260;
    /**
     * Option flags for messageBox; several names share a value, e.g. OPT_ICON_WARNING and
     * OPT_ICON_EXCLAMATION are both 0x030, and OPT_ICON_STOP, OPT_ICON_ERROR and OPT_ICON_HAND are
     * all 0x010.
     */
    public static final int OPT_NONE = 0;
    public static final int OPT_OK_CANCEL = 0x001;
    public static final int OPT_ABORT_RETRY_IGNORE = 0x002;
    public static final int OPT_YES_NO_CANCEL = 0x003;
    public static final int OPT_YES_NO = 0x004;
    public static final int OPT_RETRY_CANCEL = 0x005;
    public static final int OPT_ICON_STOP = 0x010;
    public static final int OPT_ICON_QUESTION = 0x020;
    public static final int OPT_ICON_EXCLAMATION = 0x030;
    public static final int OPT_ICON_INFORMATION = 0x040;
    public static final int OPT_DEFBUTTON2 = 0x080;
    public static final int OPT_ICON_WARNING = 0x030;
    public static final int OPT_ICON_ERROR = 0x010;
    public static final int OPT_ICON_ASTERISK = 0x040;
    public static final int OPT_ICON_HAND = 0x010;
    public static final int OPT_TOPMOST = 0x4000;
    public static final int OPT_SERVICE_NOTIFICATION = 0x40000;
    public static final int REG_SZ = 1;
    public static final int REG_EXPAND_SZ = 2;
    public static final int REG_BINARY = 3;
    public static final int REG_DWORD = 4;
    public static final int REG_DWORD_BIG_ENDIAN = 5;
    public static final int REG_LINK = 6;
    public static final int REG_MULTI_SZ = 7;
    public static final int REG_RESOURCE_LIST = 8;
    public static final int REG_FULL_RESOURCE_DESCRIPTOR = 9;
    public static final int FLAG_BIT_13 = 8192;
    public static final int FLAG_BIT_14 = 16384;
    public static final int FLAG_COMBINED_16528 = 16528;
    /**
     * Flags passed to every DDECmd call in UrlOpener.
     */
    public static final int DDE_CLIENT_FLAGS = 8368;
    public static final int INTERNET_PER_CONN_FLAGS = 1;
    public static final int INTERNET_PER_CONN_PROXY_SERVER = 2;
    public static final int INTERNET_PER_CONN_PROXY_BYPASS = 3;
    public static final int INTERNET_PER_CONN_AUTOCONFIG_URL = 4;
    public static final int INTERNET_PER_CONN_AUTODISCOVERY_FLAGS = 5;
    public static final int INTERNET_OPTION_PER_CONNECTION = 37;
    public static final int INTERNET_OPTION_SETTINGS_CHANGED = 39;
    public static final int PROFILE_FLAG_1 = 1;
    public static final int PROFILE_FLAG_2 = 2;
    public static final int PROFILE_FLAG_4 = 4;
    public static final int PROFILE_FLAG_8 = 8;
    public static final int CONN_FLAG_DIRECT = 1;
    public static final int CONN_FLAG_PROXY = 2;
    public static final int CONN_FLAG_BYPASS = 4;
    public static final int CONN_FLAG_AUTOCONFIG = 8;
    public static final int CONN_FLAG_AUTODETECT = 16;
    public static final int CONN_FLAG_SCRIPT = 32;
    /**
     * Folder id that getAppDataPath passes to GetSpecialFolderPath.
     */
    private static final int CSIDL_APPDATA        = 0x001A;

    /**
     * Always 0 with -noexitsplash; otherwise the "Ads" figure from the totals row of the stats.
     */
    public static int get_total_ads() {
        return AppConfig.noExitSplash ? 0 : AdStats.getCount("<b>Totals:</b>", "Ads");
    }

    /**
     * Created on first use by getLogStream and then reused.
     */
    static PrintStream logStream;

    /**
     * Must run before pages are opened, since run, openHelp and the menu cases read serverUrl and
     * fileBaseUrl.
     */
    public static void initBaseUrls() {
        serverUrl = "http://127.0.0.1:" + AppConfig.listenPort;
        try {
            // HKEY_LOCAL_MACHINE, KEY_READ
            RegKey k = new RegKey(RegKey.HKEY_LOCAL_MACHINE, "Software\\Microsoft\\Internet Explorer", RegKey.KEY_READ);
            // A RegKeyException from opening the key or reading Version keeps the loopback URL.
            if (k.getString("Version").startsWith("5")) {
                serverUrl = "http://AdSubtract-local";
            }
        }
        catch (RegKeyException e) { }
        // file URL of the local root directory
        fileBaseUrl = AppConfig.installDir + "/root";
        fileBaseUrl = StringReplacer.replaceAll(fileBaseUrl, ":", "|");
        fileBaseUrl = StringReplacer.replaceAll(fileBaseUrl, "\\", "/");
        fileBaseUrl = "file:///" + fileBaseUrl;
    }

    /**
     * Loops forever on the handler thread started by installIcon. Each pass reads one state word,
     * handles it, then sleeps a second. Any Throwable is reported and the loop carries on, and an
     * interrupt only cuts the sleep short.
     */
    public void run() {
        int iconState = 0;
        int i;
        for (;;) {
            try {
                // A zero state word means nothing is pending.
                if ((iconState = GetState()) != 0) {
                    int id = iconState & 0xFFFF;
                    // E.g. 0x000303ED gives id 1005 (STATE_OPEN_HELP) and i = 3, opening help
                    // topic 3; because >> keeps the sign, a word with the top bit set yields a
                    // negative i.
                    i = (iconState & 0xFFFF0000) >> 16;
                    switch(id) {
                        case STATE_NONE:
                            break;
                        case STATE_PAUSE:
                            AppConfig.filteringPaused = true;
                            // Pause and resume echo the same state word back to the native side
                            // after changing the flag.
                            SetState(iconState);
                            break;
                        case STATE_RESUME:
                            AppConfig.filteringPaused = false;
                            SetState(iconState);
                            break;
                        case STATE_OPEN_START:
                            openUrl(serverUrl);
                            break;
                        case STATE_OPEN_HELP:
                            openHelp(i);
                            break;
                        case STATE_HIDE_WINDOW:
                            ProxyConfigurator.uninstallAndExit(false);
                            break;
                        case STATE_SHOW_DIALOG:
                            new MessageDialog(new Frame(), false).show();
                            // The time is stored in seconds and the config saved; a failing save
                            // is ignored.
                            AppConfig.messageTimestamp = System.currentTimeMillis() / 1000;
                            try {
                                AppConfig.saveConfig();
                            } catch (Exception e) { }
                            break;
                        case STATE_REGISTER:
                        {
                            // A null result means the stored name and code are accepted; otherwise
                            // the returned text is shown as the message box body.
                            String resp = LicenseManager.validateLicense(RegistryConfig.getStringSetting("regname"), RegistryConfig.getStringSetting("regcode"));
                            if (resp != null)
                            {
                                messageBox(Cop.getLocalizedString("WinExt.invalid_regcode"), resp, OPT_ICON_EXCLAMATION | OPT_SERVICE_NOTIFICATION);
                                // high bit set on the state code
                                SetState(0x80000000 | STATE_DISPLAY_REG);
                            }
                            else {
                                // saveLicense takes the new license into use: it is parsed
                                // before the registry settings are saved, filtering resumes, and
                                // the activation time is set before the config is saved, so both
                                // saved copies reflect the new license.
                                try {
                                    AppConfig.saveLicense(Files.readAllBytes(new File(AppConfig.licenseSaveFile).toPath()));
                                } catch (Exception e) {
                                    BugReport.logException(e);
                                }
                                // A failure to read or save the license file is only logged; the
                                // activation time and config save still go ahead.
                                AppConfig.activationTime = System.currentTimeMillis() / 1000;
                                try {
                                    AppConfig.saveConfig();
                                } catch (Exception e) { }
                                // The native side is asked to reload only after a successful
                                // registration.
                                SetState(0x80000000 | STATE_RELOAD);
                            }
                        }
                        break;
                        case STATE_OPEN_UPDATE:
                            openUpdate();
                            break;
                        case STATE_OPEN_BUGS:
                            openUrl(serverUrl + "/bugs/submit");
                            break;
                        case STATE_OPEN_SUPPORT:
                            openUrl(Cop.supportUrl);
                            break;
                        case STATE_UPDATE_DATABASE:
                            try {
                                // Reads the config URL line by line, merges it into the filter
                                // database and saves the database; any failure is logged and the
                                // loop continues.
                                HtmlFilter.updateDatabase(AppConfig.configUrl, new LineReader(AppConfig.openConfigFile(AppConfig.configUrl)));
                                HtmlFilter.saveDatabase();
                            } catch (Exception e) { BugReport.logException(e); }
                            break;
                        case STATE_EXIT:
                            // Uninstall is allowed, the buy URL opens synchronously on this thread
                            // so it launches before the process ends, the icon is removed and the
                            // process exits; the break is never reached.
                            ProxyConfigurator.canUninstall(true);
                            openUrl(Cop.buyUrl, true);
                            RemoveIcon();
                            System.exit(0);
                            break;
                        case STATE_REFRESH:
                            RegistryConfig.loadConfig();
                            break;
                        case STATE_STOP:
                            // Stop allows uninstall and reports STATE_STOPPED without exiting.
                            ProxyConfigurator.canUninstall(true);
                            SetState(STATE_STOPPED);
                            break;
                        case STATE_RUNNING:
                            // Saves the stats, then echoes STATE_RUNNING.
                            RegistryConfig.saveStats();
                            SetState(STATE_RUNNING);
                            break;
                        case STATE_CLOSE_WINDOW:
                            ProxyConfigurator.uninstallAndExit(false);
                            break;
                        case STATE_CLEAR_STATS:
                            // Current counters are recorded before the stats are cleared, and the
                            // emptied stats are saved; with persistentStats the stored file is
                            // deleted as well.
                            AdCounters.recordStats();
                            AdStats.clearStats();
                            RegistryConfig.saveStats();
                            SetState(STATE_RUNNING);
                            if (AppConfig.persistentStats)
                                StatsStore.deleteFile();
                            break;
                        case STATE_THREAD_DUMP:
                            ThreadDump.printThreadDump();
                            break;
                        case STATE_OPEN_WHY:
                            openUrl(Cop.productUrl + "/whycount.html");
                            break;
                        case STATE_OPEN_FRIEND:
                            openUrl(Cop.productUrl + "/friend.html");
                            break;
                        case STATE_OPEN_CUSTOM:
                            if (!AppConfig.oemUrl.equals(""))
                                openUrl(AppConfig.oemUrl);
                            break;
                        case STATE_OPEN_SIGNUP:
                            openUrl(Cop.reportUrl);
                            break;
                        case STATE_OPEN_CLUB:
                            openUrl(Cop.productUrl + "/cclub.html");
                            break;
                        case STATE_OPEN_UPGRADE:
                            // The page name carries the high-16-bit argument, e.g. i = 2 opens
                            // /upgrade2.
                            openUrl(Cop.productUrl + "/upgrade" + i);
                            break;
                        case STATE_OPEN_TEST:
                            String page;
                            // A pro edition with the trial flag set and licenseStatus below 4 gets
                            // prot.html, CE with status 3 or less gets cet.html, and each other
                            // case its plain page; e.g. CE with status 4 gets ce.html.
                            if (Cop.isPro()) {
                                page = AppConfig.trialFlagSet && AppConfig.licenseStatus < 4 ?
                                    "prot.html" : "pro.html";
                            } else if (Cop.isCe()) {
                                page = AppConfig.licenseStatus <= 3 ? "cet.html" : "ce.html";
                            } else {
                                page = "se.html";
                            }
                            openUrl(Cop.productUrl + "/test/" + page);
                            break;
                        case STATE_OPEN_SITE:
                            openUrl(Cop.homeUrl);
                            break;
                        case STATE_PRINT_STATS:
                            AdStats.printStats();
                            break;
                        default:
                            // this should never happen
                            BugReport.logException(new Exception("Unknown state " + iconState));
                            break;
                    }
                }
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            } catch (Throwable e) {
                BugReport.reportError(e, "in Icon Handler; continuing");
            }
        }
    }

    /**
     * UpdatePrompt.delete runs whether or not a URL was opened.
     */
    public static void openUpdate() {
        // a prompt without a URL (a db message) opens nothing
        if (UpdateChecker.currentUpdate.getUrl() != null)
            openUrl(UpdateChecker.currentUpdate.getUrl());
        UpdatePrompt.delete();
    }

    /**
     * An unknown topic, signalled by a null page, is logged and nothing is opened.
     */
    public static void openHelp(int topic) {
        String manualPage = Cop.getManualPage(topic);
        if (manualPage == null) {
            BugReport.logException(new Exception("Unknown Help state " + topic));
        } else {
            openUrl(fileBaseUrl + manualPage);
        }
    }

    /**
     * Appends one zero byte after the string's content in a builder sized length+1; null maps to
     * the shared empty array, which has no terminator.
     */
    public static byte[] toBytes(String s) {
        return s != null ? new ByteArrayBuilder(s, s.length() + 1).appendByte((byte) 0).toByteArray() : emptyBytes;
    }

    private static final String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    /**
     * The arguments are swapped on the way to MessageBox, which takes the body first; null header
     * or body becomes an empty string.
     */
    public static int messageBox(String header, String body, int flags) {
        return MessageBox(nullToEmpty(body), nullToEmpty(header), flags);
    }
    public static boolean writePrivateProfile(String app, String key, String value, String file) {
        return WritePrivateProfileString(toBytes(app), toBytes(key), toBytes(value), toBytes(file));
    }
    /**
     * Reads at most 1024 bytes and uses the native return value as the length; this String
     * constructor sets each char's high byte to zero.
     */
    public static String readPrivateProfile(String app, String key, String defvalue, String file) {
        byte[] buf = new byte[1024];
        int sz = GetPrivateProfileString(toBytes(app), toBytes(key), toBytes(defvalue), buf, buf.length, toBytes(file));
        return new String(buf, 0, 0, sz);
    }

    /**
     * Passes a 128-byte buffer with its size in a one-element array. On a zero result the updated
     * size minus one drops the terminating zero, e.g. size 15 gives 14 chars; any nonzero result
     * gives null.
     */
    public static String queryConnectionOption(String connectionId, int option) {
        byte[] buf = new byte[128];
        int[] size = new int[1];
        size[0] = buf.length;
        return InternetQueryPerConnectionOption(toBytes(connectionId), option, emptyInts, buf, size) == 0 ? new String(buf,0,0,size[0] - 1) : null;
    }

    /**
     * Asks only for the length, which comes back through size; returns 0 when the call fails.
     */
    public static int queryConnectionOptionLength(String connectionId, int option) {
        int[] size = new int[1];
        return InternetQueryPerConnectionOption(toBytes(connectionId), option, size, emptyBytes, emptyInts) == 0 ? size[0] : 0;
    }

    /**
     * The value goes as a zero-terminated string with qualifier 0.
     */
    public static void setConnectionOption(String connectionId, int option, String value) {
        InternetSetPerConnectionOption(toBytes(connectionId), option, 0, toBytes(value));
    }

    /**
     * Here the integer travels in the qualifier slot and the byte argument is empty.
     */
    public static void setConnectionOptionInt(String connectionId, int option, int value) {
        InternetSetPerConnectionOption(toBytes(connectionId), option, value, emptyBytes);
    }

    public static int closeWindowTitle(String title) {
        return WinTitleClose(toBytes(title));
    }

    /**
     * Passes the shared empty array where the class name would go.
     */
    public static boolean windowExists(String title) {
        return WinTitleExists(toBytes(title), emptyBytes) != 0;
    }

    public static boolean windowExistsWithClass(String title, String clas) {
        return WinTitleExists(toBytes(title), toBytes(clas)) != 0;
    }

    public static final int closeWindowClass(String clas) {
        return WinClassClose(toBytes(clas));
    }

    /**
     * Only when AddIcon returns 0 are the splash, config lock clearing, config save, handler
     * thread and UI started. The mail-id control panel check and the return of AddIcon's result
     * follow in both cases.
     */
    public static int installIcon() {
        int i = AddIcon();
        if (0 == i) {
            // showSplash only serves to block runSplash below: it starts true for non-Japanese
            // installs with blocked ads, a pro edition also needs the trial flag, and CE needs
            // licenseStatus 3 or less. E.g. pro without the trial flag gives false, so the splash
            // may still run.
            boolean showSplash = Cop.isNotJapanese && AppConfig.persistentAdsBlocked > 0;
            if (Cop.isPro()) {
                showSplash &= AppConfig.trialFlagSet;
            }
            else if (Cop.isCe()) {
                showSplash &= AppConfig.licenseStatus <= 3;
            }
            boolean runSplash = !showSplash && AppConfig.showSplash && Cop.isEnglishOrJapanese && !AppConfig.noSplash;
            if (runSplash && (Cop.splashScreen != null)) {
                if (Cop.isNotJapanese) {
                    // 60*60*24*7 = 604800 seconds, so the first week after install shows the fixed
                    // splash for 2000 ms. A non-null Cop.splashScreen is required even
                    // then.
                    if ((System.currentTimeMillis() / 1000) - AppConfig.installTime < 60 * 60 * 24 * 7) {
                        SplashScreen splash = new SplashScreen("images/splash.gif", new Rectangle(0, 177, 60, 207),
                                "http://www.vendor.example/");
                        splash.show(2000);
                    } else {
                        Cop.splashScreen.show(Cop.splashDelay);
                    }
                } else {
                    Cop.splashScreen.show(Cop.splashDelay);
                }
            }
            // A leftover config lock is cleared before the config is saved; then the handler thread starts polling.
            RegistryConfig.clearConfigLock();
            RegistryConfig.saveConfig();
            (new Thread(LogThreadGroup.group, new WinExt(), "Icon handler")).start();
            StartUI();
        }
        // Runs even when AddIcon failed.
        if (AppConfig.showMailIdNotice) {
            OpenControlPanel(toBytes("openctl"));
        }
        return i;
    }

    public static int requestStatus() {
        // Returns SetState's result directly.
        return SetState(STATE_QUERY);
    }

    /**
     * enabled = true sends STATE_RESUME, which run answers by clearing filteringPaused; the two
     * mappings must stay in step.
     */
    public static int setEnabled(boolean enabled) {
        // Uses the same pause and resume codes that run reads back through GetState.
        return SetState(enabled ? STATE_RESUME : STATE_PAUSE);
    }

    /**
     * The length passed includes the trailing zero byte; a null string sends an empty array and
     * length 0.
     */
    public static void logLine(String str) {
        byte[] bytes = toBytes(str);
        LogLine(bytes, bytes.length);
    }

    private static native void LogLine(byte[] s, int length);

    /**
     * Wraps LogStream in an autoflushing PrintStream on the first call and returns the same stream
     * afterwards.
     */
    public static PrintStream getLogStream() {
        if (WinExt.logStream == null) {
            WinExt.logStream = new PrintStream(new LogStream(), true);
        }
        return WinExt.logStream;
    }

    public static int makeWriteable(String filename) {
        return MakeWriteable(toBytes(filename));
    }

    /**
     * Starts with MAX_PATH+1 bytes. A returned length larger than the buffer is taken as the
     * needed size and the call is retried once; a length of 0, or one still too large after the
     * retry, gives null.
     */
    public static String getWindowsDirectory() {
        byte[] buf = new byte[MAX_PATH + 1];
        int len = GetWindowsDirectory(buf, buf.length);
        if (len > buf.length) {
            buf = new byte[len];
            len = GetWindowsDirectory(buf, buf.length);
            if (len > buf.length) len = 0;
        }
        return len == 0 ? null : new String(buf,0,0,len);
    }

    /** Get a "special" Windows folder by its CSIDL. **/

    private final static String getSpecialFolderPath(int folder) {
        byte[] buf = new byte[MAX_PATH + 1];
        // A length of 0 or below gives null.
        int len = GetSpecialFolderPath(folder, buf);
        return ((len > 0) ? new String(buf,0,0,len) : null);
    }

    /** Get the "application data" folder. **/

    public final static String getAppDataPath() {
        return getSpecialFolderPath(CSIDL_APPDATA);
    }

    /**
     * A command mentioning opera and /e has /e replaced by the URL, one containing %1 gets the URL
     * there, and any other command gets it appended after a space. E.g. browser.exe "%1" runs with
     * the URL inside the quotes. A null command or an IOException returns false, the latter after
     * printing diagnostics.
     */
    private static boolean execBrowserCommand(String command, String url) {
        try {
            if (command != null) {
                if (command.toLowerCase().indexOf("opera") != -1
                        && command.toLowerCase().indexOf("/e") != -1) {
                    Runtime.getRuntime().exec(StringReplacer.replaceAll(command, "/e", url));
                } else if (command.indexOf("%1") != -1) {
                    Runtime.getRuntime().exec(StringReplacer.replaceAll(command, "%1", url));
                } else {
                    Runtime.getRuntime().exec(command + " " + url);
                }
                return true;
            }
        } catch (IOException ioe) {
            AppConfig.stdout.println("Trying to start web browser:");
            AppConfig.stdout.println("   URL: " + url);
            AppConfig.stdout.println("   Cmd: " + command);
            AppConfig.stdout.println("   This indicates an error in with your registry.");
        }
        return false;
    }

    /**
     * Default value of the .html association, falling back to .htm when that lookup throws or
     * gives null.
     */
    public static String getHtmlHandlerKey() {
        String res = null;
        try {
            res = new RegKey(HKEY_CLASSES_ROOT, ".html", RegKey.KEY_READ).
                getString("");
        }  catch (RegKeyException rke) { }
        if (res == null) {
            try {
                res = new RegKey(HKEY_CLASSES_ROOT, ".htm", RegKey.KEY_READ).
                    getString("");
            }  catch (RegKeyException rke) { }
        }
        return res;
    }

    /**
     * Tries the given or default handler's shell verb command, then htmlfile, NetscapeMarkup and
     * Opera.HTML, returning true at the first command that starts; each attempt is appended to
     * error.
     */
    public static boolean tryBrowsers(String url, String verb, String defaultKey) {
        String error = "";
        String key;
        String cmd;
        if (defaultKey == null) {
            defaultKey = getHtmlHandlerKey();
        }
        if (defaultKey != null) {
            try {
                key = defaultKey;
                cmd = new RegKey(HKEY_CLASSES_ROOT, key + "\\shell\\" + verb + "\\command", RegKey.KEY_READ).
                    getString("");
                error += key + ": " + cmd + "\n";
                if (execBrowserCommand(cmd, url)) return true;
            } catch (RegKeyException rke) {
                error += defaultKey + ": " + rke + "\n";
            }
        }
        try {
            key = "htmlfile";
            cmd = new RegKey(HKEY_CLASSES_ROOT, key + "\\shell\\" + verb + "\\command", RegKey.KEY_READ).
                getString("");
            error += "htmlfile: " + cmd + "\n";
            if (execBrowserCommand(cmd, url)) return true;
        } catch (RegKeyException rke) {
            error += "htmlfile: " + rke + "\n";
        }
        try {
            key = "NetscapeMarkup";
            cmd = new RegKey(HKEY_CLASSES_ROOT,  key + "\\shell\\" + verb + "\\command", RegKey.KEY_READ).
                getString("");
            error += "NetscapeMarkup: " + cmd + "\n";
            if (execBrowserCommand(cmd, url)) return true;
        } catch (RegKeyException rke) {
            error += "NetscapeMarkup: " + rke + "\n";
        }
        try {
            key = "Opera.HTML";
            cmd = new RegKey(HKEY_CLASSES_ROOT,  key + "\\shell\\" + verb + "\\command", RegKey.KEY_READ).
                getString("");
            error += "Opera.HTML: " + cmd + "\n";
            if (execBrowserCommand(cmd, url)) return true;
        } catch (RegKeyException rke) {
            error += "Opera.HTML: " + rke + "\n";
        }
        return false;
    }
    public static void openUrl(String url) {
        openUrl(url, false);
    }
    /**
     * With sync the opener runs on the caller's thread and skips the running-count limit;
     * otherwise it starts as its own thread.
     */
    public static void openUrl(String url, boolean sync) {
        UrlOpener uo = new UrlOpener(url);
        if (!sync)
            uo.start();
        else
            UrlOpener.openSynchronously(uo);
    }

    /**
     * Opens a URL in the default web browser, at most a few at a time.
     */
    private static class UrlOpener extends Thread {
        private String url;

        /**
         * cnt counts openers running as threads across all instances and is guarded by lock.
         */
        private static Object lock = new Object();
        private static int cnt = 0;

        public void run() {
            synchronized (lock) {
                // Once cnt exceeds 5 a new thread returns at once, so at most 6 run together; e.g.
                // with cnt at 6 a seventh returns without opening anything.
                if (cnt > 5) return;
                cnt++;
            }
            setName("viewURL \"" + url + "\" (" + cnt + ")");
            openInBrowser();
            synchronized (lock) {
                cnt--;
            }
        }

        private void openInBrowser() {
            String executable = null;
            String error = "";

            // URL-escape spaces
            int i;
            // Each space becomes %20, e.g. "a b" turns into "a%20b".
            while ((i = url.indexOf(' ')) >= 0)
                url = url.substring(0, i) + "%20" + url.substring(i+1);

            String defaultKey = getHtmlHandlerKey();

            byte[] app, cmd, args;

            cmd = toBytes("WWW_OpenURL");
            args = toBytes(url + ",,0,0,,,");

            // try the DDE application of the default HTML handler first
            if (defaultKey != null) {
                try {
                    String ddeAppKey = defaultKey + "\\shell\\open\\ddeexec\\Application";
                    // NSShell is renamed Netscape before the DDE call; a RegKeyException skips on
                    // to the fixed applications.
                    executable = new RegKey(HKEY_CLASSES_ROOT, ddeAppKey, RegKey.KEY_READ).getString("");
                    if (executable.equals("NSShell"))
                        executable = "Netscape";
                    app = toBytes(executable);
                    // A 0 return from DDECmd counts as success and ends the attempt.
                    if (0 == DDECmd(DDE_CLIENT_FLAGS, app, cmd, args, 0)) return;
                } catch (RegKeyException rke) {
                }
            }

            // IExplore, Netscape and Opera are tried over DDE, each only if the previous one
            // failed. After all three come the registry shell commands, then viewUrlCommand, and a
            // warning box when nothing starts.
            app = toBytes("IExplore");
            if (0 != DDECmd(DDE_CLIENT_FLAGS, app, cmd, args, 0)) {
                app = toBytes("Netscape");
                if (0 != DDECmd(DDE_CLIENT_FLAGS, app, cmd, args, 0)) {
                    app = toBytes("Opera");
                    if (0 != DDECmd(DDE_CLIENT_FLAGS, app, cmd, args, 0)) {
                        if (tryBrowsers(url, "open", defaultKey)) return;
                        if (AppConfig.viewUrlCommand == null || AppConfig.viewUrlCommand.trim().equals("")) {
                            messageBox(Cop.getLocalizedString("WinExt.no_wb_header"), Cop.getLocalizedString("WinExt.no_wb_body"), OPT_ICON_WARNING);
                        } else {
                            error += "Config: " + AppConfig.viewUrlCommand + "\n";
                            if (launchBrowser(AppConfig.viewUrlCommand, url)) return;
                            messageBox(Cop.getLocalizedString("WinExt.no_wb_header"), Cop.getLocalizedString("WinExt.no_wb_body"), OPT_ICON_WARNING);
                        }
                    }
                }
            }
        }

        /**
         * Calls openInBrowser directly, leaving cnt untouched.
         */
        static void openSynchronously(UrlOpener uo) {
            uo.openInBrowser();
        }

        private UrlOpener(String url) {
            this.url = url;
        }
    }

    /**
     * Returns null when the product key cannot be opened or InstallDir cannot be read.
     */
    public static String getInstallDir() {
        RegKey k;
        try {
            // HKEY_LOCAL_MACHINE
            k = new RegKey(RegKey.HKEY_LOCAL_MACHINE, "SOFTWARE\\AdSubtract", RegKey.KEY_READ);
        }
        catch (RegKeyException e1)
        {
            return null;
        }
        try
        {
            return k.getString("InstallDir");
        }
        catch (RegKeyException e)
        {
            return null;
        }
    }

    /**
     * Reads ConfigDir under the same key with the same null results on failure.
     */
    public static String getConfigDir() {
        RegKey k;
        try {
            // HKEY_LOCAL_MACHINE
            k = new RegKey(RegKey.HKEY_LOCAL_MACHINE, "SOFTWARE\\AdSubtract", RegKey.KEY_READ);
        }
        catch (RegKeyException e1)
        {
            return null;
        }
        try
        {
            return k.getString("ConfigDir");
        }
        catch (RegKeyException e)
        {
            return null;
        }
    }

    /**
     * Checks the Windows CurrentVersion key first, and the Windows NT one only when the first
     * throws or gives null.
     */
    public static String getRegisteredOwner() {
        String res = null;
        try {
            res = new RegKey(RegKey.HKEY_LOCAL_MACHINE, "SOFTWARE\\Microsoft\\Windows\\CurrentVersion", RegKey.KEY_READ).
                getString("RegisteredOwner");
        }  catch (RegKeyException rke) { }
        if (res == null) {
            try {
                res = new RegKey(RegKey.HKEY_LOCAL_MACHINE, "SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion", RegKey.KEY_READ).
                    getString("RegisteredOwner");
            }  catch (RegKeyException rke) { }
        }
        return res;
    }

    /**
     * Same insertion rules as execBrowserCommand; openInBrowser uses it for viewUrlCommand.
     */
    static boolean launchBrowser(String cmd, String url) {
        return execBrowserCommand(cmd, url);
    }

    /**
     * Sends the edition's soundScheme string along with the sound number.
     */
    public static int playAlert(int sound) {
        return PlaySound(toBytes(Cop.getInstance().soundScheme), sound);
    }

    public static native int PlaySound(byte[] mode, int sound);

    public static native void SetInstallInfo(String makeUrl, String regUrl, String trialUrl, String buyUrl, boolean statsConset);
}
