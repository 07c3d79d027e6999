package adfilter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import netscape.security.PrivilegeManager;

final class AppConfig {
	// Command-line args: config
	public static int listenPort = 0;
	public static int defaultPort = 4444;
	public static boolean logUrlOpens = false;

	// Machine status
	public static boolean isNetscape = false;
	public static boolean isMicrosoftVm = false;
	public static boolean isWindows = false;
	public static boolean noSplash = false;
	public static boolean noExitSplash = false;
	public static int LICENSE_NONE = 0;
	public static int LICENSE_INVALID = 1;
	public static int LICENSE_EXPIRED = 2;
	public static int LICENSE_EVALUATION = 3;
	public static int LICENSE_STANDARD = 4;
	public static int LICENSE_REGISTERED = 5;
	public static int licenseStatus = LICENSE_NONE;
	public static String regCode = "";
	public static String licenseMessage = null;
	public static String licensee = null;
	public static String expiryText = null;
	public static String licenseVersion = null;
	public static int daysLeft = 0;
	public static long expiresEpoch = 0;
	private static byte[] licenseData = null;
	public static String[] licenseStatusNames = { "None", "Invalid", "Expired", "Evaluation", "Standard", "Registered" };
	public static boolean trialOnly = false;
	public static boolean filterControlsEnabled = false;
	public static int regCodeType = 0;
	public static boolean trialFlagSet = false;
	public static int trialFlag = 0;
	public static boolean showMailIdNotice = false;

	// OEM configuration
	public static String oemIniPath;
	public static String oemText = "";
	public static String oemUrl = "";
	public static String oemName = "";
	public static String oemId = "default";
	public static String oemIdFallback = "default";
	public static String connectionType = "";

	// Ad statistics
	public static String totalAdsBlocked = "5,000,000,000";
	public static int persistentAdsBlocked = 0;
	public static String asId = "0";
	public static interMute interMuteInstance = null;

	// Console settings
	public static PrintStream stdout = System.out;
	public static PrintStream stderr = System.err;

	// User Interface settings
	public static final int AD_MODE_VERT = 0;
	public static final int AD_MODE_TEXT = 1;
	public static final int AD_MODE_NONE = 2;
	public static final int AD_MODE_TRANSPARENT = 3;

	public static boolean showSplash = true;
	public static boolean showWelcome = false;
	public static boolean showConsole = false;
	public static String viewUrlCommand = null;
	public static String viewUrlBackup = null;
	public static boolean showAnonCipherWarning = true;
	public static boolean cipherWarningShown = false;

	public static boolean silenceScriptErrors = true;
	public static String savedScriptDebugger = null;
	public static String savedScriptErrorDialog = null;

	public static boolean soundFlags[] = new boolean[8];

	static {
		if (Cop.isPro())
			for (int i = 0; i < 8; i++)
				soundFlags[i] = true;
	}

	public static String platformTag = "";

	// Configuration file settings
	public static String installDir;
	public static String installPath = null;
	public static String configDir = null;
	public static String configFile = null;
	public static String adFilterFile = null;
	public static String adFilterOrgFile = null;
	public static String licenseFile = null;
	public static String configFilePath = null;
	public static String adFilterFileAlt = null;
	public static String adFilterOrgFileAlt = null;
	public static String licenseSaveFile = null;
	public static String transparentGifPath = null;
	public static String transparentGifFileUrl = null;
	public static String statsFile = null;
	public static String messageFile = null;
	public static FilterRules filterSet = new FilterRules();
	private static String defaultFilters = Cop.adMarker;

	public static long lastNotifyAds = 0;
	public static boolean fallbackLogged = false;

	public static String lastLoadedFile = "";
	public static String adDbVersion = "";
	public static boolean filteringPaused = false;
	public static boolean onlyLocal = true;
	public static boolean toolbarFrameset = true;
	public static int toolbarHeight = -1;
	public static boolean toolbarFiltering = false;
	public static boolean toolbarStats = true;
	public static int adMode = AD_MODE_NONE;
	public static long startPushoff = 0;
	public static boolean sentUserInfo = false;
	public static long messageTimestamp = 0;

	public static String cclubFile = null;
	public static String cclubFileAlt = null;
	public static String cclubTotals = "";
	public static String aliasesFile = null;
	public static String aliasesFileAlt = null;
	private static Hashtable siteSettings = new Hashtable();

	// Install time in seconds
	public static long installTime = System.currentTimeMillis()/1000;
	public static boolean hasMailId = false;
	public static int daysSinceInstall = 0;
	public static long activationTime = 0;

	public static long lastNotifyUpdate = 0;
	public static int updateState = 0;
	public static boolean offlineMode = false;
	public static String pendingHost = null;
	public static long lastNotifyOem = 0;
	public static int pushCount = 0;
	public static long lastUpdate = 0;
	public static long serverPushoff = 0;

	// Standard gateway/browser configuration
	public static String configUrl = "http://www.vendor.example/config.adfilt.org";
	public static String defaultPage = "http://AdSubtract-local/defhome.htm";
	public static boolean useProxy = false;
	static boolean proxyExplicit = false;
	public static String proxyHost = null;
	public static int proxyPort = 0;
	public static boolean proxyAuthz = false;
	public static String proxyUser = null;
	public static String proxyPass = null;
	public static String proxyAuthHeader = null;
	public static boolean useAolProxy = true;
	public static String aolProxyHost = "www.proxy.aol.com";
	public static int aolProxyPort = 11523;
	public static boolean userAuthz = false;
	public static String userName = "";
	public static String userPassword = "";
	public static String userAuthHeader = null;
	public static boolean dispHeaders = false;
	public static boolean dispRequest = false;
	public static boolean debugRequest = false;
	public static boolean multiThreaded = true;
	public static boolean debugHtmlFilter = false;
	public static boolean dispFiltered = false;
	public static boolean encryptCustomAdDb = true;
	public static boolean clientKeepAlive = false;
	public static boolean installIe = true;
	public static boolean installNs3 = true;
	public static boolean installNs4 = true;
	public static boolean installAol = true;
	public static boolean installOpera = false;
	public static boolean noWarnPac = true;
	public static boolean noOverridePac = false;
	public static boolean noWarnW98Upd = false;
	public static boolean persistentStats = false;
	public static int cookieTrials = 0;
	private static Hashtable adRedirects = new Hashtable();
	private static Object redirectMarker = new Object();

	public static String licenseAgreementText =
		"The AdSubtract license agreement specific forbids reverse-engineering\n" +
		"or de-compiling AdSubtract's source code.  If you are reading this message,\n" +
		"then you have violated the license agreement and are guilty of software\n" +
		"theft.  If you use any information acquired by reading AdSubtract's\n" +
		"source code, you will also be guilty of copyright infringement.\n" +
		"\n" +
		"Stop reading AdSubtract's source code immediately, and we'll pretend\n" +
		"this never happened.";

	// Words hashed into the license verifier
	private final static long hashKey[] = Cop.getKeyHashes();

	static {
		String osName = System.getProperty("os.name");
		String vendor = System.getProperty("java.vendor");
		String javaVersion = System.getProperty("java.version");

		isNetscape=(vendor.indexOf("Netscape")!=-1 && javaVersion.indexOf("1.02")==-1);
		isMicrosoftVm = vendor.indexOf("Microsoft") != -1;
		isWindows=(osName.indexOf("Windows")!=-1);
	}

	static {
		platformTag = " p:Win";
		if (!isWindows) {
			System.err.println("Sorry, AdSubtract only runs under Microsoft Windows.");
			System.exit(4);
		}
	}

	public static boolean isFullyLicensed() {
		return (Cop.isCe() && licenseStatus == LICENSE_STANDARD) ||
			(Cop.isPro() && licenseStatus == LICENSE_REGISTERED);
	}

	public static void testTransform(String args[]) {
		try {
			initInstallPaths(args[0]);
			reloadConfig();
			HtmlFilter.loadDatabase();
			stdout.println(buildConfigText());

			Hashtable responseHeaders = new Hashtable();
			responseHeaders.put("Content-Type", args[2]);

			LineReader lr = new LineReader(filterResponse(new URL(args[1]), args[1], responseHeaders,
				System.in, null, 200));
			String line;
			while ((line = lr.readLine()) != null)
				stdout.println("transformed: "+line);
			lr.close();
		} catch (Exception e) {
			e.printStackTrace(stdout);
		}
	}

	public static int refreshLicenseStatus() {
		if (licenseStatus == LICENSE_EVALUATION) {
			long currTime = new Date().getTime()/1000;
			if (expiresEpoch < currTime) {
				licenseStatus = LICENSE_EXPIRED;
				daysLeft = 0;
			} else
				daysLeft = (int)((expiresEpoch-currTime)/(24*3600));
		}
		return licenseStatus;
	}

	// Determine proper location of installation directory
	public static void initInstallPaths(String installDirArg) {
		String separator = System.getProperty("file.separator");

		installDir = null;
		if (installDirArg != null)
			installDir = installDirArg;
		if (installDir == null) {
			// First check to see if AdSubtract is running from a directory
			// that contains the expected directory structure for run-time
			// configuration files.
			installDir = System.getProperty("user.dir");
			if (installDir.endsWith("/"))
				installDir = installDir.substring(0, installDir.length() - 1);
			try {
				openConfigFile(installDir + "/" +
					"root" + "/" + "index.htm").close();
			} catch (Exception e) {
				installDir = null;
			}
		}
		if (installDir==null && isWindows) {
			// Ask the Windows extension for the installation directory.
			installDir = WinExt.getInstallDir();
			if (installDir != null) {
				if (installDir.endsWith("/"))
					installDir = installDir.substring(0, installDir.length() - 1);
				try {
					openConfigFile(installDir + "/" +
						"root" + "/" + "index.htm").close();
				} catch (Exception e) {
					installDir = null;
				}
			}
		}
		if (installDir==null) {
			// Fall back to the home directory
			installDir = System.getProperty("user.home");
			if (installDir.endsWith("/"))
				installDir = installDir.substring(0, installDir.length() - 1);
			if (!isWindows)
				installDir = "file:"+installDir+"/"+".AdSubtract";
			// Verify that the files exist for real
			try {
				openConfigFile(installDir +
					"/" + "root" + "/" + "index.htm").close();
			} catch (Exception e) {
				if (isWindows) {
					String txt1 = Cop.getLocalizedString("Config.startup_error");
					String txt2 = Cop.getLocalizedString("Config.bad_install");
					String msg = txt2+" "+Cop.getFormattedMessage("Config.bad_install_reason",
						Cop.supportEmail);
					WinExt.messageBox(txt1, msg, WinExt.OPT_ICON_STOP | WinExt.OPT_SERVICE_NOTIFICATION);
					ProxyConfigurator.uninstallAndExit(true);
				}
				String txt1 = Cop.getLocalizedString("Config.warning");
				String txt2 = Cop.getLocalizedString("Config.bad_install");
				stdout.println(txt1+" "+txt2);
			}
		}

		// Strip any "file:" URL prefix and any trailing separator.
		if (installDir.startsWith("file:///"))
			installPath = installDir.substring(7);
		else if (installDir.startsWith("file://"))
			installPath = installDir.substring(6);
		else if (installDir.startsWith("file:/"))
			installPath = installDir.substring(5);
		else
			installPath = installDir;
		if (installPath.length()>2 && installPath.charAt(0)=='/' &&
				(installPath.charAt(2)=='|' || installPath.charAt(2)==':'))
			installPath=installPath.substring(1,2)+":"+installPath.substring(3);
		if (installPath.length()>0 && (installPath.endsWith("/") || installPath.endsWith("\\")))
			installPath=installPath.substring(0, installPath.length()-1);

		// Determine paths for configuration file, license, and filter database
		configDir = WinExt.getConfigDir();
		if (configDir.startsWith("\"") && configDir.endsWith("\""))
			configDir = configDir.substring(1, configDir.length() - 1);

		configFile = configDir + "/" + "config";
		configFilePath = configDir + separator + "config";
		adFilterFile = configDir + "/" + "config.adfilt";
		adFilterFileAlt = configDir + separator + "config.adfilt";
		adFilterOrgFile = configDir + "/" + "config.adfilt.org";
		adFilterOrgFileAlt = configDir + "/" + "config.adfilt.org";
		cclubFile = configDir + "/" + "config.cclub";
		cclubFileAlt = configDir + separator + "config.cclub";
		aliasesFile = configDir + "/" + "config.aliases";
		aliasesFileAlt = configDir + separator + "config.aliases";
		transparentGifPath = installDir + "/" + "root/t.gif";
		transparentGifFileUrl = installPath + "/" + "root/t.gif";
		statsFile = configDir + separator + "config.stats";
		messageFile = configDir + separator + "config.message";
		trialOnly = Cop.isPro();
		if (toolbarHeight==-1 || toolbarHeight==55 || toolbarHeight==40)
			toolbarHeight = 28;

		licenseFile = configDir + "/" + "LICENSE";
		licenseSaveFile = configDir + "/" + "LICENSE";
		loadOemSettings();
		RegistryConfig.encodeRegistryValues();
		finishInstall();
		parseLicense();
		if (trialOnly && licenseStatus!=LICENSE_REGISTERED)
			licenseStatus = LICENSE_EVALUATION;
	}

	static void loadOemSettings() {
		if (!isWindows)
			return;

		// Read OEM configuration from the oem.ini file
		oemIniPath = installPath + "/" + "oem.ini";
		oemText = WinExt.readPrivateProfile("oem", "text", "", oemIniPath);
		oemUrl = WinExt.readPrivateProfile("oem", "url", "", oemIniPath);
		oemName = WinExt.readPrivateProfile("oem", "name", "", oemIniPath);
		oemIdFallback = oemId = WinExt.readPrivateProfile("oem", "id", "adsubtract", oemIniPath);

		// Read optional registry flags (HKEY_LOCAL_MACHINE, read access)
		try {
			RegKey key0 = new RegKey(-2147483646, "SOFTWARE\\AdSubtract",
				131097);
			String oemLicenseStr = "";
			oemLicenseStr=key0.getString("filter-controls");
			if ("true".equals(oemLicenseStr))
				filterControlsEnabled = true;
		} catch (Exception e) {}
		try {
			RegKey key0 = new RegKey(-2147483646, "SOFTWARE\\AdSubtract",
				131097);
			String trialFlagStr = "";
			trialFlagStr=key0.getString("trial-flag");
			trialFlag = Integer.parseInt(trialFlagStr);
			if (trialFlag>0)
				trialFlagSet = true;
		} catch (Exception e) {}

		// Store OEM settings in the registry unless an OEM id is already there
		try {
			RegKey key0 = new RegKey(RegKey.HKEY_LOCAL_MACHINE, "SOFTWARE\\AdSubtract",
				RegKey.KEY_ALL_ACCESS);
			try {
				oemId = key0.getString("oem-id");
			} catch (RegKeyException e) {
				key0.setString("oem-text", oemText);
				key0.setString("oem-url", oemUrl);
				key0.setString("oem-name", oemName);
				key0.setString("oem-id", oemId);
			} finally {
				key0.close();
			}
		} catch (RegKeyException e) {}
	}

	static void finishInstall() {
		File installTmp = new File(configDir + "/" + "install.tmp");
		if (!installTmp.exists())
			return;

		// Delete the install marker file
		installTmp.delete();
		File licenseSaveFileObj = new File(licenseSaveFile);
		if (Cop.legacyBuild) {
			parseLicense();
			if (!Cop.releaseVersion.equals(licenseVersion))
				licenseSaveFileObj.delete();
		}
		if (licenseSaveFileObj.exists())
			return;

		// Initialize the LICENSE file during installation.
		String type = "EVALUATION";
		String licensee = null;
		if (isWindows)
			licensee = WinExt.getRegisteredOwner();
		if (licensee == null)
			licensee = Cop.licenseHolder;
		int expires = Cop.trialPeriod;
		if (trialFlagSet)
			expires = trialFlag;
		LicenseManager.writeLicenseFile(Cop.licenseType,
			licensee, expires, licenseSaveFile);
		cookieTrials = Cop.freeLimit;
	}

	static void parseLicense() {
		expiresEpoch = 0;
		expiryText = null;
		licenseMessage = null;
		licenseStatus = LICENSE_NONE;
		try {
			LineReader lr;
			try {
				lr = new LineReader(openConfigFile(licenseFile));
			} catch (FileNotFoundException e) {
				try {
					lr = new LineReader(openConfigFile(licenseFile+".htm"));
					licenseFile += ".htm";
					licenseSaveFile += ".htm";
				} catch (FileNotFoundException e2) {
					try {
						lr = new LineReader(openConfigFile(licenseFile+".html"));
						licenseFile += ".html";
						licenseSaveFile += ".html";
					} catch (FileNotFoundException e3) {
						stdout.println("You have not yet acquired an AdSubtract license.");
						throw e;
					}
				}
			}

			Hashtable properties = new Hashtable();
			String line, lastKey = null, lastValue = null;
			MD5 md5 = new MD5();
			md5.reset();
			byte constant[] = new byte[hashKey.length*4];
			md5.encodeWords(constant, hashKey, constant.length);
			md5.transform(constant, constant.length);
			boolean readingPublicKey = false;
			while ((line = lr.readLine())!=null) {
				if (line.startsWith("Authenticator:"))
					continue;
				else if (line.equals("-----BEGIN PGP SIGNED MESSAGE-----"))
					continue;
				else if (line.equals("-----BEGIN PGP SIGNATURE-----"))
					break;
				else if (line.equals("") && lastValue != null) {
					properties.put(lastKey, lastValue);
					lastKey = lastValue = null;
				}
				int i = line.indexOf(':');
				if (i!=-1) {
					lastKey = line.substring(0, i);
					try {
						lastValue = line.substring(i + 2);
					} catch (StringIndexOutOfBoundsException e) {
						lastValue = null;
					}
				} else if (lastValue != null)
					lastValue += "\n" + line;
				if (lastKey!=null && lastKey.equals("Verifier"))
					readingPublicKey = true;
				if (!readingPublicKey)
					md5.addLine(line);
			}
			if (lastValue != null)
				properties.put(lastKey, lastValue);
			md5.transform(constant, constant.length);
			lr.close();

			String verifier2 = md5.finish(null);
			String verifier = (String)properties.get("Verifier");
			String type = (String)properties.get("License Type");
			String expires = (String)properties.get("Expires");
			String issued = (String)properties.get("Issued");
			licensee = (String)properties.get("Licensee");
			licenseVersion = (String)properties.get("Version");

			int i;
			if (type == null) {
				licenseStatus = LICENSE_INVALID;
				licenseMessage = "license file is missing type";
			} else if (verifier == null) {
				licenseStatus = LICENSE_INVALID;
				licenseMessage = "license file is missing verifier";
			} else if (licensee == null) {
				licenseStatus = LICENSE_INVALID;
				licenseMessage = "license file is missing licensee";
			} else if (!verifier.equals(verifier2)) {
				licenseStatus = LICENSE_INVALID;
				licenseMessage = "license verifier mismatch";
			} else if (type.equals("EVALUATION")) {
				if (expires!=null && (i=expires.indexOf(' '))!=-1) {
					try {
						expiresEpoch = Integer.parseInt(expires.substring(0, i));
						if (expiresEpoch < new Date().getTime()/1000) {
							licenseMessage = "eval license has expired";
							licenseStatus = LICENSE_EXPIRED;
						} else {
							daysLeft = (int)((expiresEpoch - new Date().getTime()/1000)/(24*3600));
							licenseStatus = LICENSE_EVALUATION;
							licenseMessage = licensee;
							expiryText = expires.substring(expires.indexOf('(') + 1,
								expires.length() - 1);
						}
					} catch (NumberFormatException e) {
						licenseStatus = LICENSE_INVALID;
						licenseMessage = "invalid expiration date";
					}
				} else {
					licenseMessage = "license file is missing expiration space";
					licenseStatus = LICENSE_INVALID;
				}
			} else if (type.equals(Cop.editionName)) {
				licenseStatus = LICENSE_STANDARD;
				licenseMessage = licensee;
				expiryText = "never";
			} else if (type.equals("SINGLE USER")) {
				try {
					if (issued==null || (i=issued.indexOf(' '))<0 ||
							!licenseVersion.equals(Cop.releaseVersion))
						throw new NumberFormatException();
					expiryText = null;
					int j;
					if (expires!=null && (j=expires.indexOf(' '))>=-1) {
						try {
							expiresEpoch = Integer.parseInt(expires.substring(0, j));
							if (expiresEpoch < new Date().getTime()/1000) {
								licenseMessage = "eval license has expired";
								licenseStatus = LICENSE_EXPIRED;
								return;
							} else {
								daysLeft = (int)((expiresEpoch - new Date().getTime()/1000)/(24*3600));
								expiryText = expires.substring(expires.indexOf('(') + 1,
									expires.length() - 1);
							}
						} catch (NumberFormatException ef) {}
					}
					licenseStatus = LICENSE_REGISTERED;
					licenseMessage = licensee;
					if (expiryText==null)
						expiryText = "never";
				} catch (NumberFormatException e) {
					licenseStatus = LICENSE_INVALID;
					licenseMessage = "invalid for this version";
				}
			} else {
				licenseStatus = LICENSE_INVALID;
				licenseMessage = "unknown license type " + type;
			}
		} catch (FileNotFoundException e) {
			licenseMessage = "you have not yet downloaded a license";
			licenseStatus = LICENSE_NONE;
		} catch (Exception e) {
			licenseMessage = "cannot parse license file: " + e.toString();
			licenseStatus = LICENSE_NONE;
			BugReport.logBugReport(e, "while parsing license file", licenseFile);
		}

		if (licenseStatus < LICENSE_EVALUATION)
			licenseMessage = "<font color=\"red\">Unlicensed.</font><WHY why=\"" + licenseMessage + "\">";
		if (licenseStatus == LICENSE_EVALUATION && daysLeft > 30) {
			LicenseManager.writeEvaluationLicense(licensee, 30L, licenseSaveFile);
			parseLicense();
		}
	}

	// Apply one configuration setting by name
	static void applySetting(OptionsListener options, String name, String value)
			throws ConfigException {
		try {
			if (name.equals("filter-ads"))
				filterSet.setDefaultFilter(FilterRules.AD_FLAG, Boolean.valueOf(value));
			else if (name.equals("ad-mode")) {
				adMode = Integer.parseInt(value);
				if (adMode!=AD_MODE_TEXT && adMode!=AD_MODE_VERT &&
						adMode!=AD_MODE_NONE && adMode!=AD_MODE_TRANSPARENT) {
					stderr.println("Unknown ad filter mode " + adMode);
					adMode = AD_MODE_VERT;
				}
			} else if (name.equals("ad-text"))
				adMode = Boolean.valueOf(value).booleanValue()
					? AD_MODE_TEXT : AD_MODE_VERT;
			else if (name.endsWith("-sites"))
				siteSettings.put(name.substring(0, name.length()-6), value);
			else if (name.equals("filter-anim"))
				filterSet.setDefaultFilter(FilterRules.ANIM_FLAG, Boolean.valueOf(value));
			else if (name.equals("filter-java"))
				filterSet.setDefaultFilter(FilterRules.JAVA_FLAG, Boolean.valueOf(value));
			else if (name.equals("filter-jscript"))
				filterSet.setDefaultFilter(FilterRules.JSCRIPT_FLAG, Boolean.valueOf(value));
			else if (name.equals("filter-refresh"))
				filterSet.setDefaultFilter(FilterRules.REFRESH_FLAG, Boolean.valueOf(value));
			else if (name.equals("filter-cookie"))
				filterSet.setDefaultFilter(FilterRules.COOKIE_FLAG, Boolean.valueOf(value));
			else if (name.equals("filter-refer"))
				filterSet.setDefaultFilter(FilterRules.REFER_FLAG, Boolean.valueOf(value));
			else if (name.equals("filter-bg"))
				filterSet.setDefaultFilter(FilterRules.BG_FLAG, Boolean.valueOf(value));
			else if (name.equals("filter-color"))
				filterSet.setDefaultFilter(FilterRules.COLOR_FLAG, Boolean.valueOf(value));
			else if (name.equals("filter-sound"))
				filterSet.setDefaultFilter(FilterRules.SOUND_FLAG, Boolean.valueOf(value));
			else if (name.equals("filter-popup"))
				filterSet.setDefaultFilter(FilterRules.POPUP_FLAG, Boolean.valueOf(value));
			else if (name.equals("disp-toolbar"))
				filterSet.setDefaultFilter(FilterRules.TOOLBAR_FLAG, Boolean.valueOf(value));
			else if (name.equals("toolbar-frameset"))
				toolbarFrameset = Boolean.valueOf(value).booleanValue();
			else if (name.equals("toolbar-filtering"))
				toolbarFiltering = Boolean.valueOf(value).booleanValue();
			else if (name.equals("toolbar-stats"))
				toolbarStats = Boolean.valueOf(value).booleanValue();
			else if (name.equals("toolbar-height")) {
				toolbarHeight = Integer.parseInt(value);
				if (toolbarHeight==-1 || toolbarHeight==55 ||
						toolbarHeight==40 || toolbarHeight==36)
					toolbarHeight = 28;
			} else if (name.equals("only-local"))
				onlyLocal = (licenseStatus < LICENSE_REGISTERED) ||
					Boolean.valueOf(value).booleanValue();
			else if (name.equals("sent-user-info"))
				sentUserInfo = Boolean.valueOf(value).booleanValue();
			else if (name.equals("port"))
				listenPort = Integer.parseInt(value);
			else if (name.equals("show-splash"))
				showSplash = Boolean.valueOf(value).booleanValue();
			else if (name.equals("show-welcome"))
				showWelcome = (licenseStatus < LICENSE_STANDARD) ||
					Boolean.valueOf(value).booleanValue();
			else if (name.equals("show-console"))
				showConsole = Boolean.valueOf(value).booleanValue();
			else if (name.equals("view-url-cmd")) {
				if (value.equals("none") || value.trim().equals(""))
					viewUrlCommand = null;
				else
					viewUrlCommand = value;
			} else if (name.equals("show-anon-cipher-warning"))
				showAnonCipherWarning = Boolean.valueOf(value).booleanValue();
			else if (name.equals("disp-headers"))
				dispHeaders = Boolean.valueOf(value).booleanValue();
			else if (name.equals("multi-threaded"))
				multiThreaded = Boolean.valueOf(value).booleanValue();
			else if (name.equals("debug-htmlfilt"))
				debugHtmlFilter = Boolean.valueOf(value).booleanValue();
			else if (name.equals("disp-request"))
				dispRequest = Boolean.valueOf(value).booleanValue();
			else if (name.equals("debug-request"))
				debugRequest = Boolean.valueOf(value).booleanValue();
			else if (name.equals("disp-filtered"))
				dispFiltered = Boolean.valueOf(value).booleanValue();
			else if (name.equals("encrypt-custom-addb"))
				encryptCustomAdDb = Boolean.valueOf(value).booleanValue();
			else if (name.equals("clnt-keepalive"))
				clientKeepAlive = Boolean.valueOf(value).booleanValue();
			else if (name.equals("sound-ad") || name.equals("ad-sounds"))
				soundFlags[0] = Boolean.valueOf(value).booleanValue();
			else if (name.equals("sound-anim") || name.equals("anim-sounds"))
				soundFlags[1] = Boolean.valueOf(value).booleanValue();
			else if (name.equals("sound-refresh") || name.equals("refresh-sounds"))
				soundFlags[2] = Boolean.valueOf(value).booleanValue();
			else if (name.equals("sound-bgimage") || name.equals("bg-sounds"))
				soundFlags[3] = Boolean.valueOf(value).booleanValue();
			else if (name.equals("sound-java") || name.equals("java-sounds"))
				soundFlags[4] = Boolean.valueOf(value).booleanValue();
			else if (name.equals("sound-jscript") || name.equals("jscript-sounds"))
				soundFlags[5] = Boolean.valueOf(value).booleanValue();
			else if (name.equals("sound-cookie") || name.equals("cookie-sounds"))
				soundFlags[6] = Boolean.valueOf(value).booleanValue();
			else if (name.equals("sound-popup") || name.equals("popup-sounds"))
				soundFlags[7] = Boolean.valueOf(value).booleanValue();
			else if (name.equals("sound-scheme"))
				options.setSoundScheme(value);
			else if (name.equals("install-ie"))
				installIe = Boolean.valueOf(value).booleanValue();
			else if (name.equals("install-ns3"))
				installNs3 = Boolean.valueOf(value).booleanValue();
			else if (name.equals("install-ns4"))
				installNs4 = Boolean.valueOf(value).booleanValue();
			else if (name.equals("install-aol"))
				installAol = Boolean.valueOf(value).booleanValue();
			else if (name.equals("install-opera"))
				;								// ignored
			else if (name.equals("nowarn-pac"))
				noWarnPac = Boolean.valueOf(value).booleanValue();
			else if (name.equals("nooverride-pac"))
				noOverridePac = Boolean.valueOf(value).booleanValue();
			else if (name.equals("nowarn-w98upd"))
				noWarnW98Upd = Boolean.valueOf(value).booleanValue();
			else if (name.equals("persistent-stats"))
				persistentStats = Boolean.valueOf(value).booleanValue();
			else if (name.equals("cookie-trials"))
				cookieTrials = Integer.parseInt(value);

			else if (name.equals("default-page"))
				defaultPage = value.equals("none") ? null : value;
			else if (name.equals("use-aol-proxy"))
				useAolProxy = Boolean.valueOf(value).booleanValue();
			else if (name.equals("aol-proxy-server")) {
				value = value.trim();
				if (value.toLowerCase().startsWith("http://"))
					value = value.substring("http://".length(), value.length());
				if (value.equals("none") || value.trim().equals("")) {
					aolProxyHost = null;
				} else {
					int colon;
					if ((colon = value.indexOf(':'))>0) {
						aolProxyHost = value.substring(0, colon);
						aolProxyPort = Integer.parseInt(value.substring(colon+1));
					} else if (colon==-1) {
						aolProxyHost = value;
						aolProxyPort = 11523;
					}
				}
				if (aolProxyHost!=null && aolProxyPort==listenPort &&
						(aolProxyHost.equals("localhost") || aolProxyHost.equals("127.0.0.1"))) {
					stdout.println(Cop.getLocalizedString("Config.warning") + " " +
						Cop.getLocalizedString("Config.recurse"));
					aolProxyHost = null; aolProxyPort = 0;
				}

			} else if (name.equals("use-proxy")) {
				useProxy = Boolean.valueOf(value).booleanValue();
				proxyExplicit = true;
			} else if (name.equals("proxy-server")) {
				value = value.trim();
				if (value.toLowerCase().startsWith("http://"))
					value = value.substring("http://".length(), value.length());
				if (value.equals("none") || value.trim().equals("")) {
					proxyHost = null;
				} else {
					int colon;
					if ((colon = value.indexOf(':'))>0) {
						proxyHost = value.substring(0, colon);
						proxyPort = Integer.parseInt(value.substring(colon+1));
					} else if (colon==-1) {
						proxyHost = value;
						proxyPort = 80;
					}
				}
				if (proxyHost!=null && proxyPort==listenPort &&
						(proxyHost.equals("localhost") || proxyHost.equals("127.0.0.1"))) {
					stdout.println(Cop.getLocalizedString("Config.warning") + " " +
						Cop.getLocalizedString("Config.recurse"));
					proxyHost = null; proxyPort = 0;
				}
			} else if (name.equals("proxy-authz"))
				proxyAuthz = Boolean.valueOf(value).booleanValue();
			else if (name.equals("use-authz"))
				proxyAuthz = Boolean.valueOf(value).booleanValue();
			else if (name.equals("proxy-user")) {
				proxyUser = value;
				if (proxyUser == null || proxyUser.equals("null"))
					proxyUser = "";
			}
			else if (name.equals("proxy-pass")) {
				proxyPass = value;
				if (proxyPass == null || proxyPass.equals("null"))
					proxyPass = "";
			}
			else if (name.equals("user-authz"))
				userAuthz = Boolean.valueOf(value).booleanValue();
			else if (name.equals("user-user")) {
				userName = value;
				if (userName == null || userName.equals("null"))
					userName = "";
			}
			else if (name.equals("user-pass")) {
				userPassword = value;
				if (userPassword == null || userPassword.equals("null"))
					userPassword = "";
			} else if (name.equals("notify-ads"))
				options.setNotifyAds(Boolean.valueOf(value).booleanValue());
			else if (name.equals("notify-update"))
				options.setNotifyUpdate(Boolean.valueOf(value).booleanValue());
			else if (name.equals("notify-oem"))
				options.setNotifyOem(Boolean.valueOf(value).booleanValue());
			else if (name.equals("notify-cclub"))
				options.setNotifyCclub(Boolean.valueOf(value).booleanValue());
			else if (name.equals("start-pushoff"))
				startPushoff = Long.parseLong(value);
			else if (name.equals("message-timestamp"))
				messageTimestamp = Long.parseLong(value);
			else if (name.equals("update-state"))
				updateState = Integer.parseInt(value);
			else if (name.equals("update-delta"))
				;								// ignored
			else if (name.equals("regcode"))
				regCode = value;
			else if (name.equals("ad-db-version"))
				adDbVersion = value;
			else if (name.equals("total-ads"))
				totalAdsBlocked = value;
			else if (name.equals("persistent-ads-blocked"))
				persistentAdsBlocked = Integer.parseInt(value);
			else if (name.equals("as-id"))
				asId = value;
			else if (name.equals("cclub-totals"))
				cclubTotals = value;
			else if (name.equals("last-notify-ads"))
				lastNotifyAds = Long.parseLong(value);
			else if (name.equals("last-notify-update"))
				lastNotifyUpdate = Long.parseLong(value);
			else if (name.equals("install-time"))
				installTime = Long.parseLong(value);
			else if (name.equals("activation-time"))
				activationTime = Long.parseLong(value);
			else if (name.equals("last-notify-oem"))
				lastNotifyOem = Long.parseLong(value);
			else if (name.equals("push-count"))
				pushCount = Integer.parseInt(value);
			else if (name.equals("last-update"))
				lastUpdate = Long.parseLong(value);
			else if (name.equals("server-pushoff"))
				serverPushoff = Long.parseLong(value);
			else
				throw new ConfigException("unknown variable name " + name);
		} catch (Exception e) {
			throw new ConfigException(e.getMessage()+" setting variable "+name);
		}
	}

	// Create string form of unset configuration variable
	public static String orNone(String str) {
		return (str != null) ? str : "none";
	}

	private static String proxyServerString() {
		return proxyHost != null
			? (proxyPort == 80) ? proxyHost : (proxyHost + ":" + proxyPort)
			: null;
	}

	private static String proxyHostName() {
		return proxyHost != null ? proxyHost : null;
	}

	private static String proxyPortString() {
		return proxyHost != null ? String.valueOf(proxyPort) : null;
	}

	// Generate form equivalent of current configuration
	public static String buildConfigText() {
		Cop ecfg = Cop.getInstance();
		return filterSet.toString() +
			"set show-splash = " + showSplash + "\n" +
			"set show-welcome = " + showWelcome + "\n" +
			"set show-console = " + showConsole + "\n" +
			"set view-url-cmd = " + orNone(viewUrlCommand) + "\n" +
			"set show-anon-cipher-warning = " + showAnonCipherWarning + "\n" +
			"set ad-mode = " + adMode + "\n" +
			"set toolbar-frameset = " + toolbarFrameset + "\n" +
			"set toolbar-filtering = " + toolbarFiltering + "\n" +
			"set toolbar-stats = " + toolbarStats + "\n" +
			"set toolbar-height = " + toolbarHeight + "\n" +
			"set only-local = " + onlyLocal + "\n" +
			"set sent-user-info = " + sentUserInfo + "\n" +
			"set port = " + listenPort + "\n" +
			"set default-page = " + orNone(defaultPage) + "\n" +
			"set use-proxy = " + useProxy + "\n" +
			"set proxy-server = " + orNone(proxyServerString()) + "\n" +
			"set proxy-authz = " + proxyAuthz + "\n" +
			"set proxy-user = " + proxyUser + "\n" +
			"set proxy-pass = " + proxyPass + "\n" +
			"set use-aol-proxy = " + useAolProxy + "\n" +
			"set aol-proxy-server = " + orNone((aolProxyHost != null)
				? ((aolProxyPort==11523) ? aolProxyHost : (aolProxyHost+":"+aolProxyPort))
				: null) + "\n" +
			"set user-authz = " + userAuthz + "\n" +
			"set user-user = " + userName + "\n" +
			"set user-pass = " + userPassword + "\n" +

			"set disp-headers = " + dispHeaders + "\n" +
			"set multi-threaded = " + multiThreaded + "\n" +
			"set debug-htmlfilt = " + debugHtmlFilter + "\n" +
			"set disp-request = " + dispRequest + "\n" +
			"set disp-filtered = " + dispFiltered + "\n" +
			(encryptCustomAdDb ? ""
				: ("set encrypt-custom-addb = " + encryptCustomAdDb + "\n")) +
			"set clnt-keepalive = " + clientKeepAlive + "\n" +

			"set install-ie = " + installIe + "\n" +
			"set install-ns3 = " + installNs4 + "\n" +
			"set install-ns4 = " + installNs4 + "\n" +
			"set install-aol = " + installAol + "\n" +
			"set nowarn-pac = " + noWarnPac + "\n" +
			"set nooverride-pac = " + noOverridePac + "\n" +
			"set nowarn-w98upd = " + noWarnW98Upd + "\n" +

			"set persistent-stats = " + persistentStats + "\n" +
			"set cookie-trials = " + cookieTrials + "\n" +
			"set update-state = " + updateState + "\n" +
			"set notify-update = " + ecfg.notifyUpdate + "\n" +
			"set notify-ads = " + ecfg.notifyAds + "\n" +
			"set notify-oem = " + ecfg.notifyOem + "\n" +
			"set regcode = " + regCode + "\n" +

			"set sound-ad = " + soundFlags[0] + "\n" +
			"set sound-anim = " + soundFlags[1] + "\n" +
			"set sound-refresh = " + soundFlags[2] + "\n" +
			"set sound-bgimage = " + soundFlags[3] + "\n" +
			"set sound-java = " + soundFlags[4] + "\n" +
			"set sound-jscript = " + soundFlags[5] + "\n" +
			"set sound-cookie = " + soundFlags[6] + "\n" +
			"set sound-popup = " + soundFlags[7] + "\n" +
			"set sound-scheme = " + ecfg.soundScheme + "\n" +

			"set notify-cclub = " + ecfg.notifyCclub + "\n" +
			"set ad-db-version = " + adDbVersion + "\n" +
			"set total-ads = " + totalAdsBlocked + "\n" +
			"set as-id = " + asId + "\n" +
			"set persistent-ads-blocked = " + persistentAdsBlocked + "\n" +
			"set last-notify-ads = " + lastNotifyAds + "\n" +
			"set last-notify-update = " + lastNotifyUpdate + "\n" +
			"set install-time = " + installTime + "\n" +
			"set activation-time = " + activationTime + "\n" +
			"set last-notify-oem = " + lastNotifyOem + "\n" +
			"set push-count = " + pushCount + "\n" +
			"set last-update = " + lastUpdate + "\n" +
			"set server-pushoff = " + serverPushoff + "\n" +
			"set start-pushoff = " + startPushoff + "\n" +
			"set message-timestamp = " + messageTimestamp + "\n" +
			"set cclub-totals = " + cclubTotals + "\n";
	}

	public static InputStream openConfigFile(String path) throws IOException {
		return openConfigStream(path, false);
	}

	/**
	 * Open a configuration or resource file by path or URL.  Only known
	 * configuration names and web resource suffixes may be opened.
	*/
	public static InputStream openConfigStream(String path, boolean wrap) throws IOException {
		if (path.equals(transparentGifFileUrl) || path.equals(transparentGifPath))
			return new ByteArrayInputStream(ResourceLoader.transparentGif);

		if (!path.endsWith("/LICENSE") && !path.endsWith("\\LICENSE") && !path.endsWith("/config.adfilt")
				&& !path.endsWith("/config.adfilt.org") && !path.endsWith("/config.cclub")
				&& !path.endsWith("/config.aliases") && !path.endsWith("/config") && !path.endsWith("/config.tmp")
				&& !path.endsWith(".htm") && !path.endsWith(".html") && !path.endsWith(".css") && !path.endsWith(".jpg")
				&& !path.endsWith(".gif"))
			throw new FileNotFoundException("Configuration file " + path + " cannot be opened.");

		InputStream stream;
		try {
			// A colon other than a drive letter separator means a URL
			if (path.indexOf(':') != -1 && path.indexOf(':') != 1) {
				if (logUrlOpens && debugRequest)
					stdout.println("Opening URL " + path);
				URL url = new URL(path);
				if (url.getProtocol().equalsIgnoreCase("http"))
					stream = new HttpConnection(url).getInputStream();
				else {
					if (!url.getProtocol().equals("file"))
						throw new IOException("Configuration file " + path + " cannot be opened.");
					stream = url.openConnection().getInputStream();
				}
			} else {
				if (debugRequest)
					stdout.println("Opening file " + path);
				stream = new FileInputStream(path);
			}
		} catch (IOException e) {
			String message = e.getMessage();
			int firstNewline, secondNewline;
			if (message.startsWith("Netscape is unable to find the file") &&
					(firstNewline = message.indexOf('\n')) != -1 &&
					(secondNewline = message.indexOf('\n', firstNewline + 1)) != -1)
				throw new FileNotFoundException(message.substring(firstNewline + 2, secondNewline - 1));
			throw e;
		}
		return wrap ? new XorInputStream(stream, true) : stream;
	}

	/**
	 * Return the last modification time of a file or URL.
	*/
	public static long getLastModified(String path) throws IOException {
		try {
			if (path.indexOf(':') != -1 && path.indexOf(':') != 1) {
				URL url = new URL(path);
				if (url.getProtocol().equalsIgnoreCase("http")) {
					HttpConnection request = new HttpConnection(url);
					return Date.parse(request.getHeader("last-modified"));
				}
				return url.openConnection().getLastModified();
			}
			return new File(path).lastModified();
		} catch (IOException e) {
			String message = e.getMessage();
			int firstNewline, secondNewline;
			if (message.startsWith("Netscape is unable to find the file") &&
					(firstNewline = message.indexOf('\n')) != -1 &&
					(secondNewline = message.indexOf('\n', firstNewline + 1)) != -1)
				throw new FileNotFoundException(message.substring(firstNewline + 2, secondNewline - 1));
			throw e;
		}
	}

	// Load remaining configuration settings from configuration script.
	public static void reloadConfig() throws IOException, ConfigException {
		loadConfigFile(configFile);
	}

	public static void loadConfigFile(String configFile)
			throws IOException, ConfigException {
		int lineNumber = 0;
		OptionsListener options = Cop.createSettings();
		loadCommandLine();
		filterSet.addFilter("default", defaultFilters);
		if (!isWindows)
			filterSet.setDefaultFilter(FilterRules.TOOLBAR_FLAG, true);

		String line;
		LineReader lr = new LineReader(openConfigFile(configFile));
		try {
			while (lr != null && (line = lr.readLine()) != null) {
				lineNumber++;
				if (line.equals(""))
					continue;
				if (line.startsWith("#"))	// comment
					continue;
				if (line.startsWith("\032"))	// EOF marker
					continue;

				// Parse configuration settings
				if (line.startsWith("set ")) {
					int i;
					if ((i=line.indexOf('='))==-1)
						throw new ConfigException("too few fields at "+
							configFile+":"+lineNumber);
					String name = line.substring(4, i).trim();
					String value = line.substring(i+1).trim();
					applySetting(options, name, value);
				}
				else if (line.startsWith("filter ")) {
					int i = line.lastIndexOf('=');
					if (i==-1)
						throw new ConfigException("too few fields at "+
							configFile+":"+lineNumber);
					String urlPattern = line.substring(7, i).trim();
					String filterType = line.substring(i+1).trim();
					filterSet.addFilter(urlPattern, filterType);
				} else
					throw new ConfigException("unknown keyword "+line);
			}
			options.reset();
			installNs3 = installNs4 = installNs3 || installNs4;
			daysSinceInstall = (int)((System.currentTimeMillis()/1000-
				installTime)/(24*3600));
			hasMailId = RegistryConfig.encodeRegistryValues().indexOf("Mail-ID")>=0;
			if (Cop.hasTrialTimer && hasMailId && daysSinceInstall>=30)
				showMailIdNotice = true;

			if (regCode.startsWith("x")) {
				int rct = LicenseManager.trialType(regCode.substring(1));
				if (rct==1 || rct==2)
					regCodeType = 1;
				else if (rct==3)
					regCodeType = 2;
			}
			if (!proxyExplicit)
				useProxy = proxyHost!=null;
			userAuthHeader = "Basic " +
				Base64Encoder.encode(userName + ":" + userPassword);
			proxyAuthHeader = "Basic " +
				Base64Encoder.encode(proxyUser + ":" + proxyPass);

			// Turn off the notify-cclub option for fully licensed copies
			if (Cop.getInstance().notifyCclub && isFullyLicensed()) {
				options = Cop.createSettings();
				options.setNotifyCclub(false);
				options.reset();
			}

			// Merge site-specific filter settings into global filter list
			Enumeration e = siteSettings.keys();
			while (e.hasMoreElements()) {
				String siteAddress = (String)e.nextElement();
				filterSet.applyFilterSites(siteAddress,
					(String)siteSettings.get(siteAddress));
			}
		} catch (StringIndexOutOfBoundsException e) {
			throw new ConfigException("too few fields at "+
				configFile+":"+lineNumber);
		} catch (ConfigException e) {
			throw new ConfigException(e.getMessage()+" at "+
				configFile+":"+lineNumber);
		} finally {
			lr.close();
		}
	}

	/**
	 * Strip cookie and referer headers where those filters are enabled
	 * and record redirect locations.
	*/
	public static void filterRequestHeaders(URL url, String line,
			Hashtable requestHeaders, Hashtable responseHeaders) {
		if (filteringPaused)
			return;

		if (filterSet.isFilteredUrl(url, FilterRules.COOKIE_FLAG) &&
				(Cop.isSplashStatic ||
					!url.getHost().equalsIgnoreCase("www.vendor.example"))) {
			if (requestHeaders.get("Cookie") != null) {
				requestHeaders.remove("Cookie");
				if (dispFiltered)
					stdout.println(url.getHost()+": Cookies (outgoing): "+url);
			}
			if (requestHeaders.get("Set-Cookie") != null) {
				requestHeaders.remove("Set-Cookie");
				AdStats.logRequest(url, "Cookies", null);
			}
			if (responseHeaders != null) {
				responseHeaders.remove("Cookie");
				responseHeaders.remove("Set-Cookie");
			}
		}

		if (filterSet.isFilteredUrl(url, FilterRules.REFER_FLAG)) {
			requestHeaders.remove("Referer");
			if (responseHeaders != null)
				responseHeaders.remove("Referer");
		}

		String destination = (String) requestHeaders.get("Location");
		if (destination != null) {
			AdStats.copyStats(url, destination);
			HtmlFilter.recordRedirect(url, destination);
		}
	}

	/**
	 * Passed a filled HTTP response header table.  Return a filter stream
	 * that will filter the input stream if necessary or input stream itself
	 * if no filtering is needed.
	*/
	public static InputStream filterResponse(URL url, String urlString,
			Hashtable responseHeaders, InputStream contentStream,
			String referer, int status) throws IOException {
		String contentType;

		// Handle compressed content encodings
		String contentEncoding = (String) responseHeaders.get("Content-Encoding");
		if (contentEncoding!=null) {
			if (debugRequest)
				stdout.println("   Content-Encoding: "+contentEncoding);
			if (contentEncoding.equalsIgnoreCase("gzip"))
				contentStream = new GZIPInputStream(contentStream);
			else if (contentEncoding.equalsIgnoreCase("deflate"))
				contentStream = new InflaterInputStream(contentStream, new Inflater(true));
			else
				return contentStream;
			responseHeaders.remove("Content-Encoding");
			responseHeaders.remove("Content-Length");
		}

		// Remove query string from URL
		String file = url.getFile();
		int queryIndex = file.indexOf('?');
		if (queryIndex!=-1)
			file = file.substring(0, queryIndex);

		// Determine content type based on file of underlying URL
		contentType = (String) responseHeaders.get("Content-Type");
		if (contentType != null) {
			int semicolon;
			if ((semicolon = contentType.indexOf(';')) >= 0)
				contentType = contentType.substring(0, semicolon).trim();
			contentType = contentType.toLowerCase();
		}
		if (file.endsWith(".htm") || file.endsWith(".html")) {
			if (contentType!=null &&
					(contentType.equals("image/gif") || contentType.equals("image/jpeg"))) {
				contentStream = new BlockPeekInputStream(contentStream, 4);
				if (((BlockPeekInputStream)contentStream).peekString(4).equals("GIF8"))
					contentType = "image/gif";
				else
					contentType = "text/html";
			} else
				contentType = "text/html";
		} else if (file.endsWith(".gif"))
			contentType = "image/gif";
		else if (file.endsWith(".jpeg") || file.endsWith(".jpg"))
			contentType = "image/jpeg";
		else if (file.endsWith(".js"))
			contentType = "application/x-javascript";
		else if (file.endsWith(".js.psp"))
			contentType = "application/x-javascript";
		if (contentType==null &&
				(file.endsWith(".htm") || file.endsWith(".html") ||
					file.endsWith("/") || file.endsWith(".cgi") ||
					file.endsWith(".pl") || file.endsWith(".asp") ||
					file.endsWith(".exe")))
			contentType = "text/html";
		else if (contentType==null && file.endsWith(".js"))
			contentType = "application/x-javascript";
		else if (contentType==null && file.endsWith(".js.psp"))
			contentType = "application/x-javascript";
		if (contentType == null)
			return contentStream;

		// Apply content-type dependent filtering to the content
		boolean isHtmlContentType, isImageContentType;
		isHtmlContentType = contentType.indexOf("text/html") != -1;
		isImageContentType = contentType.indexOf("image/gif") != -1 || contentType.indexOf("image/jpeg") != -1;
		if (filteringPaused) {
			if (debugRequest)
				stdout.println("   not filtering");
			if (isHtmlContentType) {
				if (!(isWindows && (licenseStatus >= LICENSE_EXPIRED)))
					return new HtmlFilter(url, urlString, contentStream, responseHeaders, filteringPaused);
				else
					return contentStream;
			} else
				return contentStream;
		} else if (status == 302 &&
				HtmlFilter.isAd(url, urlString, referer)) {
			// Modify redirect messages that tie to an ad query
			if (debugRequest)
				stdout.println("   " + contentType + " (" + status +
					") " + "--> Advertisement Redirect");
			String location = (String) responseHeaders.get("Location");
			if (location != null) {
				if (location.startsWith("/"))
					location = "http://" + url.getHost() +
						((url.getPort() == -1) ? "" : (":" + url.getPort())) + location;
				if (location.indexOf(".gif") != -1) {
					AdStats.logRequest(url, "Ads", "(Ad redir .gif) " + location);
					responseHeaders.put("http-status-line", "HTTP/1.0 200 Blocked by AdSubtract");
					responseHeaders.put("Content-Type", "image/gif");
					responseHeaders.remove("Content-Length");
					responseHeaders.remove("Location");
					return openConfigFile(transparentGifPath);
				} else {
					AdStats.logRequest(url, "Ads", "(Ad redir) " + location);
					adRedirects.put(location, redirectMarker);
				}
			}
			return contentStream;
		} else if (isImageContentType && (HtmlFilter.isAd(url, urlString, referer) ||
				adRedirects.get(urlString) != null)) {
			if (debugRequest)
				stdout.println("   " + contentType + " (" + status +
					") " + "--> Advertisement");
			adRedirects.remove(urlString);
			responseHeaders.put("Content-Type", "image/gif");
			responseHeaders.remove("Content-Length");
			return openConfigFile(transparentGifPath);
		} else if (isHtmlContentType) {
			if (debugRequest)
				stdout.println("   " + contentType + " --> HtmlFilter");
			return new HtmlFilter(url, urlString, contentStream, responseHeaders,
				filteringPaused);
		} else if (contentType.equals("application/x-javascript")) {
			if (debugRequest)
				stdout.println("   " + contentType + " --> JSFilter");
			return new JsFilter(url, urlString, contentStream, responseHeaders);
		} else if (status == 200 && isImageContentType) {
			String saveLengthValue = null;
			if (debugRequest)
				saveLengthValue = (String)responseHeaders.get("Content-Length");
			GifFilterStream gifStream = new GifFilterStream(url, urlString, contentStream,
				responseHeaders);
			if (debugRequest)
				stdout.println("   " + contentType +
					" --> AnimFilter (" +saveLengthValue+" --> "+
					responseHeaders.get("Content-Length")+
					")");
			return gifStream;
		} else
			return contentStream;
	}

	/**
	 * Return text with HTML special characters replaced by entities.
	*/
	private static String htmlEscape(String text) {
		if (text == null)
			return null;
		StringBuffer sb = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Return HTML text that can also stand in a script's double-quoted string.
	*/
	private static String scriptHtmlEscape(String text) {
		return htmlEscape(text).replace("\\", "&#92;");
	}

	/**
	 * Return string for checked indicator of radio button/checkbox.
	*/
	public static String checkedAttr(boolean sense) {
		return "value=true" + (sense ? " checked" : "");
	}


	/**
	 * Return string for option of 'only'/'except' select menu
	*/
	static private String scopeOption(boolean sense) {
		return (sense ? "<option selected>only<option>except" :
			"<option selected>except<option>only");
	}


	/**
	 * Return string for radio, checked or unchekced.
	*/
	static private String radioOption(String control, int ordinal, boolean sense) {
		return radioInput(control, String.valueOf(ordinal), sense);
	}


	/**
	 * Return string for radio, checked or unchekced.
	*/
	static private String radioInput(String control, String arg, boolean sense) {
		return "<input type=radio name=\"" + control + "\" value=\"" + arg + "\"" +
			(sense ? " checked" : "") + ">";
	}

	/**
	 * Return string with HTML option lines, marking the given option selected.
	*/
	static private String selectOptions(String filterList[], String selectedOption) {
		if (filterList==null)
			return "";

		StringBuffer rv = new StringBuffer();
		for (int i = 0; i < filterList.length; i++) {
			rv.append("<option " +
				(selectedOption != null && filterList[i].equalsIgnoreCase(selectedOption) ?
					"selected " : "") +
				"value=\"" + htmlEscape(filterList[i]) + "\">" +
				filterList[i] + "</option>\n");
		}

		return rv.toString();
	}

	/**
	 * Return byte array buffer with filtering web options.
	*/
	public static byte[] renderPage(String requestPage)
			throws HttpException {
		return renderPageWithError(requestPage, null);
	}

	/**
	 * Return byte array buffer with filtering web options.
	*/
	public static byte[] renderPageWithError(String requestPage, String errorMessage)
			throws HttpException {

		// Handle special case of configuration file display
		Cop ecfg = Cop.getInstance();
		if (requestPage.equals("/config/show/config")) {
			StringBuffer messageBuf;
			if (configFile.startsWith("file:"))
				messageBuf = new StringBuffer("the file <code>").append(
					configFile.substring(5)).append("</code>");
			else
				messageBuf = new StringBuffer("<code>").append(configFile).append("</code>");
			return new ByteArrayBuilder(
				"# <html><head><title>" +
					"Save Configuration Information</title></head><body>" +
					"<center><h2>Save Configuration Information</h2></center>" +
					"<p>Please save this page to " + messageBuf + " <b>As HTML or As Source</b> (not As Text), " +
					"then press the button below.<br>" +
					"<center><form action=/>" +
					"<input type=submit value=\"File Saved\"></form></center>" +
					"<pre>\n\n" +
					AppConfig.buildConfigText() +
					"# </pre></body></html>").toByteArray();
		} else if (requestPage.equals("/config/show/LICENSE")) {
			if (licenseData == null)
				throw new HttpException(400, "Cannot show license data before registration.");
			return licenseData;
		} else if (requestPage.equals("/config/parse_license")) {
			parseLicense();
			throw new HttpException(302, "http://AdSubtract-local");
		} else if (requestPage.equals("/config/getsite.htm"))
			return renderSiteList(requestPage, null);
		else if (requestPage.equals("/config/siteconf.htm"))
			return renderSiteConf(requestPage, new Hashtable());
		else if (requestPage.equals("/config/adconf.htm"))
			return renderAdConf(requestPage, null, null);
		else if (requestPage.equals("/config/activate"))
			return renderActivate(requestPage, null);

		StringReplacer rv = new StringReplacer(
			ResourceLoader.open(requestPage));
		rv.replaceFirst("ERROR-PREFIX", errorMessage != null ?
			("<center><h2>Configuration Error!</h2><p>" +
				errorMessage + "</p></center>") :
			"");

		rv.replaceFirst("DEFAULT-PAGE", defaultPage);

		rv.replaceFirst("USE-PROXY", checkedAttr(useProxy));
		rv.replaceFirst("PROXY-SERVER", proxyHostName());
		rv.replaceFirst("PROXY-PORT", proxyPortString());
		rv.replaceFirst("PROXY-AUTHZ", checkedAttr(proxyAuthz));
		rv.replaceFirst("PROXY-USER", proxyUser);
		rv.replaceFirst("PROXY-PASS", proxyPass);

		rv.replaceFirst("USER-AUTHZ", checkedAttr(userAuthz));
		rv.replaceFirst("USER-USER", userName);
		rv.replaceFirst("USER-PASS", userPassword);
		rv.replaceFirst("NOTIFY-ADS", checkedAttr(ecfg.notifyAds));
		rv.replaceFirst("NOTIFY-UPDATE", checkedAttr(ecfg.notifyUpdate));
		rv.replaceFirst("NOTIFY-OEM", checkedAttr(ecfg.notifyOem));
		rv.replaceFirst("AD-VERT", radioOption("ad-mode", AD_MODE_VERT, adMode==AD_MODE_VERT));
		rv.replaceFirst("AD-TEXT", radioOption("ad-mode", AD_MODE_TEXT, adMode==AD_MODE_TEXT));
		rv.replaceFirst("AD-NONE", radioOption("ad-mode", AD_MODE_NONE, adMode==AD_MODE_NONE));
		rv.replaceFirst("AD-TRANSP", radioOption("ad-mode", AD_MODE_TRANSPARENT, adMode==AD_MODE_TRANSPARENT));
		rv.replaceFirst("TOOLBAR-FRAMESET", checkedAttr(toolbarFrameset));
		rv.replaceFirst("TOOLBAR-FILTERING", checkedAttr(toolbarFiltering));
		rv.replaceFirst("TOOLBAR-STATS", checkedAttr(toolbarStats));
		rv.replaceFirst("TOOLBAR-HEIGHT", Integer.toString(toolbarHeight));
		rv.replaceFirst("ONLY-LOCAL", checkedAttr(onlyLocal));

		rv.replaceFirst("MULTI-THREADED", checkedAttr(multiThreaded));
		rv.replaceFirst("DISP-HEADERS", checkedAttr(dispHeaders));
		rv.replaceFirst("DISP-REQUEST", checkedAttr(dispRequest));
		rv.replaceFirst("DEBUG-HTMLFILT", checkedAttr(debugHtmlFilter));
		rv.replaceFirst("DISP-FILTERED", checkedAttr(dispFiltered));

		rv.replaceFirst("SHOW-WELCOME", checkedAttr(showWelcome));
		rv.replaceFirst("SHOW-CONSOLE", checkedAttr(showConsole));

		return new ByteArrayBuilder(rv.toString()).toByteArray();
	}

	private static String filterSiteCheckbox(String filterName, URL siteUrl) {
		return "<input type=hidden name=filter-site-" + filterName + " value=false>" +
			"<input type=checkbox name=filter-site-" + filterName + " " +
			(checkedAttr(filterSet.isFiltered(siteUrl, filterName))) + ">";
	}

	private static String siteOptions(String selectedSite) {
		StringBuffer rv = new StringBuffer();
		rv.append("\"<option " + (selectedSite.equals("default") ? "selected " : "") +
			"value=\\\"default\\\">All sites</option>\" + \n");

		Enumeration e = filterSet.siteFilters.keys();
		while (e.hasMoreElements()) {
			String site = (String) e.nextElement();
			if (site.equals("default"))
				continue;
			rv.append("\"<option " + (selectedSite.equals(site) ?
					"selected " : "") +
				"value=\\\"" + scriptHtmlEscape(site) + "\\\">" +
				scriptHtmlEscape(site) + "</option>\" + \n");
		}
		if (filterSet.siteFilters.get(selectedSite)==null)
			rv.append("\"<option selected value=\\\""+scriptHtmlEscape(selectedSite)+"\\\">" +
				scriptHtmlEscape(selectedSite) + "</option>\" + \n");
		rv.append("\"\"");
		return rv.toString();
	}

	/**
	 * Return byte array buffer with site list options.
	*/
	public static byte[] renderSiteList(String requestPage,
			Hashtable requestFields) throws HttpException {
		StringReplacer rv = new StringReplacer(
			ResourceLoader.open(requestPage));

		StringBuffer optionBuf = new StringBuffer();
		optionBuf.append("<option selected value=\"default\">All sites</option>\n");
		Enumeration e = filterSet.siteFilters.keys();
		while (e.hasMoreElements()) {
			String site = (String) e.nextElement();
			if (site.equals("default"))
				continue;
			optionBuf.append("<option value=\""+htmlEscape(site)+"\">"+htmlEscape(site)+"</option>\n");
		}
		rv.replaceFirst("SITE-LIST", optionBuf.toString());
		return new ByteArrayBuilder(rv.toString()).toByteArray();
	}

	/**
	 * Return byte array buffer with site configuration options.
	*/
	public static byte[] renderSiteConf(String requestPage,
			Hashtable fields) throws HttpException {
		String site = (String) fields.get("site");
		String command = (String) fields.get("command");
		if (site == null || site.trim().equals("") ||
				site.toLowerCase().equals("all sites"))
			site = "default";
		URL siteUrl;
		try {
			siteUrl = new URL("http://" + site);
		} catch (MalformedURLException e) {
			throw new HttpException(400, "Invalid host/domain name " + site);
		}

		if (command == null || command.indexOf("New") != -1 || command.indexOf("Edit") != -1) {
			StringReplacer rv = new StringReplacer(
				ResourceLoader.open(requestPage));
			if (site.equals("default")) {
				rv.replaceAllOccurrences("JSSITELIST", siteOptions("default"));
				rv.replaceAllOccurrences("SITECONF", "All Sites");

			} else {
				rv.replaceAllOccurrences("JSSITELIST", siteOptions(site));
				rv.replaceAllOccurrences("SITECONF", htmlEscape(site));

			}
			rv.replaceFirst("FILTER-SITE-AD", filterSiteCheckbox("ad", siteUrl));
			rv.replaceFirst("FILTER-SITE-ANIM", filterSiteCheckbox("anim", siteUrl));
			rv.replaceFirst("FILTER-SITE-JAVA", filterSiteCheckbox("java", siteUrl));
			rv.replaceFirst("FILTER-SITE-JSCRIPT", filterSiteCheckbox("jscript", siteUrl));
			rv.replaceFirst("FILTER-SITE-REFRESH", filterSiteCheckbox("refresh", siteUrl));
			rv.replaceFirst("FILTER-SITE-COOKIE", filterSiteCheckbox("cookie", siteUrl));
			rv.replaceFirst("FILTER-SITE-REFER", filterSiteCheckbox("refer", siteUrl));
			rv.replaceFirst("FILTER-SITE-BG", filterSiteCheckbox("bg", siteUrl));
			rv.replaceFirst("FILTER-SITE-COLOR", filterSiteCheckbox("color", siteUrl));
			rv.replaceFirst("FILTER-SITE-SOUND", filterSiteCheckbox("sound", siteUrl));
			rv.replaceFirst("FILTER-SITE-POPUP", filterSiteCheckbox("popup", siteUrl));
			rv.replaceFirst("DISP-SITE-TOOLBAR", filterSiteCheckbox("toolbar", siteUrl));

			return new ByteArrayBuilder(rv.toString()).toByteArray();
		} else if (command.indexOf("Cancel") != -1)
			throw new HttpException(302, "http://AdSubtract-local");
		else if (command.indexOf("Add") != -1)
			throw new HttpException(302, "http://AdSubtract-local/config/getsite.htm");
		else if (command.indexOf("Remove") != -1) {
			if (!site.equals("default"))
				filterSet.removeSite(site);
			fields.remove("site");
			fields.remove("command");
			return renderSiteConf(requestPage, fields);
		} else if (command.indexOf("OK") != -1 || command.indexOf("Apply") != -1) {
			Enumeration e2 = fields.keys();
			while (e2.hasMoreElements()) {
				String fieldName = (String) e2.nextElement();
				if (!fieldName.startsWith("filter-site-"))
					continue;
				String filterName = fieldName.substring("filter-site-".length());
				boolean filterSense = Boolean.valueOf((String)fields.get(fieldName)).booleanValue();
				filterSet.setFilter(site, filterName, filterSense);
			}
			try {
				saveConfig();
			} catch (IOException ioe) {
				throw new HttpException(500, "Cannot save configuration file "+
					configFile, ioe);
			}
			if (command.indexOf("Apply") != -1) {
				fields.remove("command");
				return renderSiteConf(requestPage, fields);
			}
		}
		throw new HttpException(302, "http://AdSubtract-local");
	}

	/**
	 * Return byte array buffer with advertisement configuration options.
	*/
	public static byte[] renderAdConf(String requestPage,
			String theSite, String errorMessage) throws HttpException {
		StringReplacer rv = new StringReplacer(
			ResourceLoader.open(requestPage));
		rv.replaceFirst("ERROR-PREFIX", errorMessage != null ?
			("<blockquote><hr>" +
				"<center><h2>Cannot perform requested operation</h2></center>" +
				"<p>" + errorMessage + "</p>" +
				"<hr></blockquote>") :
			"");
		if (theSite==null)
			theSite = "All sites";

		rv.replaceFirst("AD-SITE-LIST", selectOptions(HtmlFilter.getSites(), theSite));
		rv.replaceAllOccurrences("AD-SITE", htmlEscape(theSite));

		String texts[];
		rv.replaceFirst("AD-TEXTS", selectOptions((texts=HtmlFilter.getSiteRules(theSite)),
			(texts!=null && texts.length>0) ? texts[0] : null));

		return new ByteArrayBuilder(rv.toString()).toByteArray();
	}

	/**
	 * Handle the advertisement configuration form.
	*/
	public static byte[] handleAdConf(String requestPage,
			Hashtable fields) throws HttpException {
		String command = (String) fields.get("command");
		String theSite = (String) fields.get("ad-site");
		if (theSite==null)
			theSite = "all sites";

		if (fields.get("addString")!=null) {
			String addString = (String) fields.get("addad");
			if (addString==null || addString.trim().equals(""))
				return renderAdConf(requestPage, theSite,
					"Type the new string to add to the advertising filter list " +
					"before pressing the Add button."
				);

			HtmlFilter.addSiteRule(theSite, addString);
			return renderAdConf(requestPage, theSite, null);
		} else if (fields.get("removeString")!=null) {
			String removeString = (String) fields.get("ad-select");
			if (removeString==null)
				return renderAdConf(requestPage, theSite,
					"Select the string to be removed from the advertising filter " +
					"list before pressing the Remove button."
				);

			HtmlFilter.removeSiteRule(theSite, removeString);
			return renderAdConf(requestPage, theSite, null);
		} else if (fields.get("removeSite")!=null) {
			String removeSite = (String) fields.get("new-ad-site");
			if (removeSite==null)
				return renderAdConf(requestPage, theSite,
					"Select the site to be removed before pressing the " +
					"Remove site button"
				);

			HtmlFilter.removeSite(removeSite);
			return renderAdConf(requestPage, "All sites", null);
		} else if (fields.get("addSite")!=null) {
			String addSite = (String) fields.get("addsite");
			if (addSite==null || addSite.trim().equals(""))
				return renderAdConf(requestPage, theSite,
					"Type the new site name to add " +
					"before pressing the Add site button"
				);

			HtmlFilter.addSite(addSite);
			return renderAdConf(requestPage, addSite, null);
		} else if (command != null && command.equals("Save Changes"))
			throw new HttpException(302, "http://AdSubtract-local/adfilter/save/config.adfilt");
		else {
			String newSite = (String) fields.get("new-ad-site");
			if (newSite!=null && newSite.trim().equals(""))
				newSite = null;
			return renderAdConf(requestPage, newSite, null);
		}
	}

	public static byte[] renderActivate(String requestPage,
			Hashtable fields) throws HttpException {

		if (fields==null)
			fields = new Hashtable();
		String command = (String) fields.get("command");
		String name = (String) fields.get("name");
		if (name==null)
			name = "";
		String code = (String) fields.get("code");
		if (code==null)
			code = "";
		String buyLaterUrl = (String) fields.get("url");
		if (buyLaterUrl==null)
			buyLaterUrl = "http://www.vendor.example";
		String buyLaterMethod = (String) fields.get("method");
		if (buyLaterMethod==null)
			buyLaterMethod = "GET";
		String buyLaterData = (String) fields.get("data");

		StringReplacer rv = new StringReplacer(
			ResourceLoader.open("/config/activate.htm"));
		rv.replaceFirst("NAME", htmlEscape(name));
		rv.replaceFirst("CODE", htmlEscape(code));
		rv.replaceFirst("BUYLATER-URL", htmlEscape(buyLaterUrl));
		rv.replaceFirst("BUYLATER-METHOD", htmlEscape(buyLaterMethod));
		rv.replaceFirst("BUYLATER-DATA", htmlEscape(buyLaterData));

		StringBuffer sb = new StringBuffer();
		sb.append("<form method=\"" + htmlEscape(buyLaterMethod) + "\" action=\"" +
			htmlEscape(buyLaterUrl) + "\">\n" +
			"\t<input type=\"submit\" value=\"   Buy Later  \">\n");
		if (buyLaterData!=null) {
			Hashtable buyLaterFields = ResourceLoader.parseForm(buyLaterData);
			Enumeration e = buyLaterFields.keys();
			while (e.hasMoreElements()) {
				String fieldName = (String) e.nextElement();
				String fieldValue = (String) buyLaterFields.get(fieldName);
				sb.append("\t<input type=\"hidden\" name=\"" + htmlEscape(fieldName) + "\" " +
				"value=\"" + htmlEscape(fieldValue) + "\">\n");
			}
		}
		sb.append("\t</form>\n");
		rv.replaceAllOccurrences("BUYLATER-FORM", sb.toString());

		if (refreshLicenseStatus() < LICENSE_EVALUATION)
			rv.replaceFirst("TRIAL_MSG", "Your AdSubtract trial period has expired and <font color=\"red\">all filtering is disabled</font>.  Please purchase AdSubtract now, or <a href=\"http://AdSubtract-local/manual/install.htm\">uninstall it from your computer</a>.");
		else if (daysLeft > 0)
			rv.replaceFirst("TRIAL_MSG",
				"Thank you for trying AdSubtract!  You have " + daysLeft +
				" days left in your trial period.");
		else
			rv.replaceFirst("TRIAL_MSG",
				"Thank you for trying AdSubtract!  " +
				"Your evaluation period ends today.");

		if (command!=null && command.indexOf("Activate")!=-1) {
			String errStr = LicenseManager.validateLicense(name, code);
			if (errStr==null) {
				try {
					saveLicense(Files.readAllBytes(new File(licenseSaveFile).toPath()));
				} catch (IOException e) {
					throw new HttpException(500, "Cannot save license file " + licenseSaveFile, e);
				}
				throw new HttpException(302, "http://AdSubtract-local");
			} else {
				rv.replaceFirst("ERROR_MESSAGE",
					errStr);
				return new ByteArrayBuilder(rv.toString()).toByteArray();
			}
		} else {
			rv.replaceFirst("ERROR_MESSAGE", "");
			return new ByteArrayBuilder(rv.toString()).toByteArray();
		}
	}


	/**
	 * Return byte array buffer with filtering web options.
	*/
	public static byte[] handleForm(String requestPage,
			byte optionsMessage[]) throws HttpException {

		OptionsListener options = Cop.createSettings();
		String name = "";
		String asciiMessage = new String(optionsMessage, 0);
		Hashtable fields = ResourceLoader.parseForm(asciiMessage);

		// Handle enable/disable filter configuration options page links
		if (requestPage.equals("/config/startfilter") ||
				requestPage.equals("/config/stopfilter")) {
			String url;
			if ((url = (String) fields.get("url")) == null)
				throw new HttpException(400, "Missing value for 'url' in no-filter request");
			filteringPaused = requestPage.equals("/config/stopfilter");
			if (isWindows)
				WinExt.setEnabled(!filteringPaused);
			throw new HttpException(302, url);
		}

		// Handle site configuration options page links
		if (requestPage.equals("/config/siteconf.htm"))
			return renderSiteConf(requestPage, fields);
		else if (requestPage.equals("/config/getsite.htm"))
			return renderSiteList(requestPage, fields);
		else if (requestPage.equals("/config/adconf.htm"))
			return handleAdConf(requestPage, fields);
		else if (requestPage.equals("/config/activate"))
			return renderActivate(requestPage, fields);
		else if (requestPage.equals("/config/bad_config")) {
			String errorMessage = (String) fields.get("error");
			return renderPageWithError("/config/config.htm", htmlEscape(errorMessage));
		}

		String value, command = (String) fields.get("command");
		if (command == null)
			command = (String) fields.get("submit");
		if (command == null) {
			throw new HttpException(400,
				"Missing value for 'submit' in form: " +
				new String(optionsMessage, 0));
		}
		if (command.indexOf("Cancel") != -1)
			throw new HttpException(302, "http://AdSubtract-local/");
		fields.remove("command");
		fields.remove("submit");

		try {
			// Check for malformed proxy server URL names
			if (command.indexOf("OK") != -1 || command.indexOf("Apply") != -1 ||
					command.indexOf("Accept") != -1) {
				Enumeration e = fields.keys();
				while (true) {
					try {
						if (!e.hasMoreElements())
							break;
						name = (String) e.nextElement();
					} catch (NoSuchElementException e2) {
						throw new NoSuchElementException("Fixing up: "+asciiMessage);
					}
					value = (String) fields.get(name);
					if (name.equals("default-page")) {
						if (value.equals(""))
							value = "none";
						else try {
							new URL(value);
						} catch (MalformedURLException e2) {
							return renderPageWithError(requestPage,
								"Home Page URL " + htmlEscape(value) + " is malformed; try again.");
						}
						fields.put(name, value);
					} else if (name.equals("proxy-server")) {
						if (value.equals(""))
							value = "none";
						else {
							int i = value.indexOf(':');
							try {
								if (i > -1) {
									ConnectionHandler.resolveAddresses(value.substring(0, i));
									Integer.valueOf(value.substring(i+1));
								} else
									ConnectionHandler.resolveAddresses(value);
							} catch (UnknownHostException e2) {
								return renderPageWithError(requestPage,
									"HTTP Proxy host name " + htmlEscape(value) + " does not exist; try again.");
							} catch (NumberFormatException e2) {
								return renderPageWithError(requestPage,
									"HTTP Proxy port number " + htmlEscape(value.substring(i + 1)) +
									" is invalid; try again.");
							}
						}
						fields.put(name, value);
					} else if (name.equals("proxy-port")) {
						try {
							if (!value.trim().equals("")) {
								String mainHost = (String) fields.get("proxy-server");
								if (mainHost == null || mainHost.trim().equals("") || mainHost.equals("none"))
									return renderPageWithError(requestPage,
										"Cannot specify HTTP Proxy port without HTTP Proxy server; try again.");
								else if (mainHost.indexOf(':') != -1)
									return renderPageWithError(requestPage,
										"Cannot specify HTTP Proxy port along with port in server name; try again.");
								Integer.valueOf(value);
								fields.put("proxy-server", mainHost+":"+value);
							}
						} catch (NumberFormatException e2) {
							return renderPageWithError(requestPage,
								"HTTP Proxy port number " + htmlEscape(value) + " is invalid; try again.");
						}
					}
				}

				// The proxy port has been merged into proxy-server above
				fields.remove("proxy-port");

				// Now do all of the fields present
				Enumeration e2 = fields.keys();
				while (e2.hasMoreElements()) {
					name = (String) e2.nextElement();
					if (name.endsWith("-sense"))
						continue;
					applySetting(options, name, (String) fields.get(name));
				}
				options.reset();
				userAuthHeader = "Basic " + Base64Encoder.encode(
					userName + ":" + userPassword);
				proxyAuthHeader = "Basic " + Base64Encoder.encode(
					proxyUser + ":" + proxyPass);
			}

			if (command.indexOf("Save") != -1 || command.indexOf("OK") != -1 ||
					command.indexOf("Apply") != -1)
				saveConfig();
		} catch (IOException e) {
			throw new HttpException(500, "Cannot save configuration file "+
				configFile, e);
		} catch (ConfigException e) {
			throw new HttpException(400, e.getMessage()+" in configuration form: "+
				new String(optionsMessage, 0));
		}

		// Possibly redisplay the form
		if (command.indexOf("Return") == -1 && command.indexOf("Apply") == -1)
			throw new HttpException(302, "http://AdSubtract-local/");
		else
			return renderPage(requestPage);
	}

	/**
	 * Save configuration file.
	*/
	static void saveConfig() throws IOException, HttpException {
		if (configFilePath == null)
			return;
		if (isNetscape)
			PrivilegeManager.enablePrivilege("UniversalFileWrite");
		int rc;
		if (isWindows && ((rc = WinExt.makeWriteable(configFilePath)) != 0 &&
				rc != 2 &&
				rc != 161)) {
			BugReport.logException(new IOException(
				"error " + rc + " making config file " +
				configFilePath + " writeable"));
			return;
		}

		String tempPath = configFilePath + ".tmp";
		if (isWindows && ((rc = WinExt.makeWriteable(tempPath)) != 0 &&
				rc != 2 &&
				rc != 161)) {
			BugReport.logException(new IOException(
				"error " + rc + " making config file " +
				tempPath + " writeable"));
			return;
		}

		CrlfOutputStream cos = new CrlfOutputStream(
			new FileOutputStream(tempPath));
		cos.writeLineAndNewline("# Do not edit this file!  It is updated automatically.\n");
		cos.writeLine(AppConfig.buildConfigText());
		cos.close();

		// Replace the configuration file with the temporary one
		File oldFile = new File(configFilePath);
		if (oldFile.exists() && !oldFile.delete()) {
			BugReport.logException(new IOException("error unlinking config file "+
				configFilePath));
		}
		if (!new File(tempPath).renameTo(oldFile)) {
			BugReport.logException(new IOException("error writing temporary config file "+
				tempPath+" to "+configFilePath));
		}
	}

	public static void saveLicense(byte[] licenseBytes)
			throws IOException, HttpException {
		if (licenseSaveFile == null)
			return;
		if (isNetscape)
			PrivilegeManager.enablePrivilege("UniversalFileWrite");
		FilterOutputStream cos = new CrlfOutputStream(
			new FileOutputStream(licenseSaveFile));
		cos.write(licenseBytes);
		cos.close();
		licenseData = licenseBytes;

		parseLicense();
		filteringPaused = false;
		if (isWindows) {
			WinExt.setEnabled(!filteringPaused);
			RegistryConfig.saveConfig();
		}
		try { reloadConfig(); } catch (Exception e) {}
	}

	private static void loadCommandLine() {
		// Windows only
		if (!isWindows) 
			return;
		RegKey key0 = null;
		String regCmdLine;

		// Read and clear a pending installer command line (HKEY_LOCAL_MACHINE)
		try {
			key0 = new RegKey(RegKey.HKEY_LOCAL_MACHINE, "SOFTWARE\\AdSubtract",
				RegKey.KEY_ALL_ACCESS);
			regCmdLine = key0.getString("CmdLine");
			if (regCmdLine.length() == 0)
				return;
			key0.setString("CmdLine", "");
		} catch (RegKeyException e) {
			return;
		} finally {
			if (key0!=null)
				try { key0.close(); } catch (RegKeyException e) { BugReport.logException(e); }
		}

		ArgParser ap;
		try {
			ap = new ArgParser(regCmdLine, '/', false,
				"S N=s R=s A=s P=s H=s F:s");
		} catch (ArgParser.ArgException e) {
			WinExt.messageBox("AdSubtract warning: Malformed command line",
					"The command line given to the AdSubtract installer cannot be parsed.\n"+
					"Command line options will be ignored.\n"+
					"\n" +
					"Usage: ad-pro.exe [/S] [/N NAME] [/R REGCODE] [/F FILTER_SETTINGS]\n"+
					"[/A UNLOCK|FILTER|LOCK [/P PASSWORD] [/H HASHED-PASSWORD]]",
					WinExt.OPT_ICON_EXCLAMATION | WinExt.OPT_SERVICE_NOTIFICATION);
			return;
		}
		String filterOptions = ap.get("F");
		if (filterOptions != null)
			defaultFilters = filterOptions;
		String hashedPassword = ap.get("H");
		WinExt.SetInstallInfo(getOptionOrEmpty(ap, "N"),
			getOptionOrEmpty(ap, "R"), getOptionOrEmpty(ap, "A"),
			(hashedPassword != null) ? hashedPassword : getOptionOrEmpty(ap, "P"),
			hashedPassword != null);
	}

	/**
	 * Re-read the toolbar settings that the native control panel keeps in the registry; a
	 * missing value keeps the current one.
	 */
	static void refreshToolbarSettings() {
		if (!isWindows)
			return;
		synchronized (RegistryConfig.lock) {
			RegKey key = null;
			try {
				key = new RegKey(RegKey.HKEY_CURRENT_USER, Cop.registryKey + "\\interMute\\Current Config",
					RegKey.KEY_READ);
				try { toolbarFrameset = RegistryConfig.getBoolean(key, "toolbar-frameset"); } catch (RegKeyException e) {}
				try { toolbarFiltering = RegistryConfig.getBoolean(key, "toolbar-filtering"); } catch (RegKeyException e) {}
				try { toolbarStats = RegistryConfig.getBoolean(key, "toolbar-stats"); } catch (RegKeyException e) {}
			} catch (RegKeyException e) {
			} finally {
				if (key!=null)
					try { key.close(); } catch (RegKeyException e) {}
			}
		}
	}

	private static String getOptionOrEmpty(ArgParser ap, String option) {
		String val = ap.get(option);
		return (val != null) ? val : "";
	}
}
