/*
 * Saves and restores the program's settings, filter switches, ad database, ad server list and
 * per-host stats as string values under a per-user registry key, and builds a URL-encoded summary
 * of a machine-wide user info key. saveConfig, saveStats, loadConfig and getStringSetting each
 * synchronize on the shared lock, open the current-config key, call lock on it, and in a finally
 * block unlock and close it, reporting registry errors instead of throwing them. Saving first
 * removes each subtree with deleteKeyTree and then rewrites it, so entries dropped in memory also
 * disappear from the registry. All values are stored as text, and the put and get helpers convert
 * booleans, ints and nulls to and from that form.
 */
package adfilter;

import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;

/**
 * Persistent config storage in the Windows registry.
 */

class RegistryConfig {

/**
 * Shared monitor for the methods below that open the current-config key, so that a save, stats
 * save, load, lock clear or single read in one thread never interleaves with another thread's
 * access.
 */
static Object lock = new Object();

/**
 * Remove the "Locked" subkey from the current config area of the registry.
 */

static void clearConfigLock()
{
RegKey key=null;

synchronized (lock) {
  try {
    // If opening the key or deleting the subkey fails, the RegKeyException is swallowed, so
    // calling this when no Locked subkey exists leaves the registry unchanged and raises nothing.
    key = new RegKey(RegKey.HKEY_CURRENT_USER,
                     "SOFTWARE\\AdSubtract\\interMute\\Current Config",
                     RegKey.KEY_ALL_ACCESS);
    try {
      key.deleteSubKey("Locked");
    } finally {
      // Closing in finally releases the handle even when deleteSubKey throws; a failure from close
      // is also caught by the outer handler.
      key.close();
    }
  } catch (RegKeyException re) {
    // nothing altered
  }
}
}

/**
 * Write the current config to the registry.
 */

static void saveConfig()
{
RegKey key, skey;
String configKeyPath = "SOFTWARE\\AdSubtract\\interMute\\Current Config";
Enumeration e;
String name;
Integer val;
Cop cop = Cop.getInstance();

// Starts as null so the finally block can tell whether the key was ever opened before trying to
// unlock it.
key = null;
synchronized (lock) {
  try {

    key = new RegKey(RegKey.HKEY_CURRENT_USER, configKeyPath, RegKey.KEY_ALL_ACCESS);
    // The lock is held until the finally block, which every exit reaches, including a
    // RegKeyException partway through the writes.
    key.lock();

    // ad database entries go into "Ad Database\domain" keys
    deleteKeyTree(key, "Ad Database");

    // Ad Servers rules
    deleteKeyTree(key, "Ad Servers");

    // Site Exceptions rules
    deleteKeyTree(key, "Site Excepts");

    // filter switches go into "Filters" key
    deleteKeyTree(key, "Filters");

    // General values go into main "Current Config" key
    putString(key, "licensee", AppConfig.licensee);
    // loadConfig reads back none of licensee, version, expires, license-state, days-left,
    // filter-controls, install-days or the oem values.
    putString(key, "version",
              Cop.version + Cop.buildNumber);
    putString(key, "expires", AppConfig.expiryText);
    putInt(key, "license-state", AppConfig.refreshLicenseStatus());
    putInt(key, "days-left", AppConfig.daysLeft);
    putBoolean(key, "filter-controls",
                    AppConfig.filterControlsEnabled &&
                    !AppConfig.isFullyLicensed());
    putInt(key, "install-days", AppConfig.daysSinceInstall);
    putString(key, "oem-text", AppConfig.oemText);
    putString(key, "oem-url", AppConfig.oemUrl);
    putString(key, "oem-name", AppConfig.oemName);
    putBoolean(key, "show-splash", AppConfig.showSplash);
    putBoolean(key, "show-welcome", AppConfig.showWelcome);
    putBoolean(key, "show-console", AppConfig.showConsole);
    putBoolean(key, "toolbar-frameset", AppConfig.toolbarFrameset);
    putBoolean(key, "toolbar-filtering", AppConfig.toolbarFiltering);
    putBoolean(key, "toolbar-stats", AppConfig.toolbarStats);
    putBoolean(key, "disp-headers", AppConfig.dispHeaders);
    putBoolean(key, "multi-threaded", AppConfig.multiThreaded);
    putBoolean(key, "disp-request", AppConfig.dispRequest);
    putBoolean(key, "disp-filtered", AppConfig.dispFiltered);

    // General settings
    putBoolean(key, "notify-ads", cop.notifyAds);
    putBoolean(key, "notify-update", cop.notifyUpdate);
    putBoolean(key, "notify-oem", cop.notifyOem);
    putBoolean(key, "install-ie", AppConfig.installIe);
    putBoolean(key, "install-ns4", AppConfig.installNs4);
    putBoolean(key, "install-aol", AppConfig.installAol);
    putBoolean(key, "install-opera", AppConfig.installOpera);
    putBoolean(key, "nowarn-pac", AppConfig.noWarnPac);
    putBoolean(key, "nooverride-pac", AppConfig.noOverridePac);
    putBoolean(key, "nowarn-w98upd", AppConfig.noWarnW98Upd);
    // Stored inverted, and loadConfig negates it again on read, so a missing value (which
    // getBoolean reads as false) loads as persistentStats true.
    putBoolean(key, "persistent-stats", !AppConfig.persistentStats);
    putInt(key, "cookie-trials", AppConfig.cookieTrials);
    putBoolean(key, "sound-ad", AppConfig.soundFlags[0]);
    putBoolean(key, "sound-anim", AppConfig.soundFlags[1]);
    putBoolean(key, "sound-refresh", AppConfig.soundFlags[2]);
    putBoolean(key, "sound-bgimage", AppConfig.soundFlags[3]);
    putBoolean(key, "sound-java", AppConfig.soundFlags[4]);
    putBoolean(key, "sound-jscript", AppConfig.soundFlags[5]);
    putBoolean(key, "sound-cookie", AppConfig.soundFlags[6]);
    putBoolean(key, "sound-popup", AppConfig.soundFlags[7]);
    putString(key, "sound-scheme", cop.soundScheme);
    putBoolean(key, "use-aol-proxy", AppConfig.useAolProxy);
    putString(key, "aol-proxy-server", AppConfig.aolProxyHost);
    putInt(key, "aol-proxy-port", AppConfig.aolProxyPort);
    putBoolean(key, "use-proxy", AppConfig.useProxy);
    putString(key, "proxy-server", AppConfig.proxyHost);
    putInt(key, "proxy-port", AppConfig.proxyPort);
    putInt(key, "port", AppConfig.listenPort);
    putBoolean(key, "use-authz", AppConfig.proxyAuthz);
    putString(key, "proxy-user", AppConfig.proxyUser);
    putString(key, "proxy-pass", AppConfig.proxyPass);
    // Written as true for any regCodeType above zero, so the exact code type cannot be recovered
    // from this value.
    putBoolean(key, "trial-state", AppConfig.regCodeType > 0);
    putBoolean(key, "eval-state", AppConfig.trialFlagSet);
    // Saved as localized display text rather than as a plain number, unlike persistent-ads-blocked
    // just below.
    putString(key, "total-ads", Cop.localizeNumber(AppConfig.totalAdsBlocked));
    putInt(key, "persistent-ads-blocked", AppConfig.persistentAdsBlocked);

    // filter switches
    skey = new RegKey(key, "Filters", RegKey.KEY_ALL_ACCESS);
    // The Filters subtree was deleted above, so it now holds only the current switches, one value
    // per filter name; each map value must be an Integer for the cast to succeed.
    for (e = AppConfig.filterSet.siteFilters.keys(); e.hasMoreElements(); ) {
      name = (String) e.nextElement();
      val = (Integer) AppConfig.filterSet.siteFilters.get(name);
      putInt(skey, name, val.intValue());
    }
    skey.close();

    // db entries
    saveAdDatabase(key);
    // Both helpers recreate their subtrees, and both return early when their source table is null,
    // which leaves that subtree deleted.
    saveAdServers(key);

  } catch (RegKeyException re) {
    // Values written before the failure stay in place, and subtrees already deleted above are not
    // restored.
    BugReport.reportError(re, "while setting registry");
  } finally {
    try {
      if (key != null) {
        try {
          // Nested finally makes close run even when unlock throws.
          key.unlock();
        } finally {
          key.close();
        }
      }
    } catch (RegKeyException re) {
      BugReport.reportError(re, "while finally unlocking");
    }
  }
}
}

/**
 * Store the current stats in the registry.
 */

static void saveStats()
{
RegKey key;
Enumeration e1;
String hostname;
Hashtable hostRow;
String name;
RegKey hostKey;
int i;

key = null;
synchronized (lock) {
  try {

    key = new RegKey(RegKey.HKEY_CURRENT_USER,
                     "SOFTWARE\\AdSubtract\\interMute\\Current Config",
                     RegKey.KEY_ALL_ACCESS);
    key.lock();

    // delete previous stats
    try {
      // The localized totals subtree is removed on its own first, and a failure there is ignored
      // so the full Stats delete below still runs.
      deleteKeyTree(key, "Stats\\"+Cop.getLocalizedString("RegConfig.totals"));
    } catch (RegKeyException re) {
      // nothing altered
    }
    deleteKeyTree(key, "Stats");

    // save current stats
    if (AdStats.hostStats != null) {
      for (e1 = AdStats.hostStats.keys(); e1.hasMoreElements(); ) {
        hostname = (String) e1.nextElement();
        hostRow = (Hashtable) AdStats.hostStats.get(hostname);
        if (hostRow == null) {
          System.out.println("Host table for "+hostname+" is null");
          continue;
        }
        // A name containing Totals: becomes the localized totals label, so it passes the colon
        // test below; every other name containing a colon gets no subkey.
        if (hostname.indexOf("Totals:") != -1)
          hostname = Cop.getLocalizedString("RegConfig.totals");
        if (hostname.indexOf(':') == -1) {
          // Writes one value per type name that has a matching -count entry; types with no count
          // are left out rather than stored as zero.
          hostKey = new RegKey(key, "Stats\\"+hostname, RegKey.KEY_ALL_ACCESS);
          for (i=0; i < AdStats.typeNames.length; i++) {
            name = AdStats.typeNames[i];
            Integer val = (Integer) hostRow.get(name+"-count");
            if (val != null) {
              hostKey.setString(AdStats.typeNames[i], val.toString());
            }
          }
          hostKey.close();
        }
      }
    }

  } catch (NoSuchElementException nee) {
  } catch (RegKeyException re) {
    BugReport.reportError(re, "while setting stats");
  } finally {
    try {
      if (key != null) {
        try {
          key.unlock();
        } finally {
          key.close();
        }
      }
    } catch (RegKeyException e) {
      BugReport.reportError(e, "while finally unlocking");
    }
  }
}
}

/**
 * Recursively delete subkeys/values from the registry.
 * No exception thrown if key/path doesn't exist.
 * @param key Base key.
 * @param path Subkey(s) to remove from basekey.
 */
static void deleteKeyTree(RegKey key, String path)
  throws RegKeyException
{
RegKey rkey;
String[] subKeyNames;
int i;

// A null base key or path is a no-op, and so is a path that does not open below.
if (key == null || path == null)
  return;

// open the key to delete
try {
  // Opening without create access fails when the path is absent, in which case there is nothing to
  // delete and the method returns.
  rkey = new RegKey(key, path, RegKey.KEY_ALL_ACCESS_SANS_CREATE);
} catch (RegKeyException re) {
  return;
}

try {
  // All child names are gathered before any deletion, so the recursive deletes below do not
  // disturb the index-based enumeration.
  subKeyNames = new String[rkey.getSubKeyCount()];
  for (i = 0; i < subKeyNames.length; i++) {
    subKeyNames[i] = rkey.getSubKeyName(i);
  }
} catch (RegKeyException re) {
  rkey.close();
  if (re.code == 1018) {
    // key already marked for deletion
    return;
  } else {
    // Any other error is rethrown after the handle is closed.
    throw re;
  }
}

// delete its sub-keys
try {
  for (i = 0; i < subKeyNames.length; i++) {
    // Depth first: each child's own subtree is emptied and the child removed from rkey before rkey
    // itself is removed at the end.
    deleteKeyTree(rkey, subKeyNames[i]);
  }
} catch (RegKeyException re) {
  rkey.close();
  // The new message names the full path and the failing child's position; for example, the third
  // of five children gives 2/5.
  throw new RegKeyException(re+" while recursively deleting "+key+"\\"+
                            path+"\\"+subKeyNames[i]+" ("+i+"/"+
                            subKeyNames.length+")");
}

// Closed before the parent's deleteSubKey call so that no handle to this key is still open during
// its deletion.
rkey.close();

// FINALLY, delete the key specified in the top-level call
key.deleteSubKey(path);

}

static void putBoolean(RegKey key, String name, boolean val)
  throws RegKeyException
{
// Stored as the text true or false; getBoolean treats anything but exactly true, including a
// missing value, as false.
key.setString(name, (val ? "true" : "false"));

}

static void putString(RegKey key, String name, String val)
  throws RegKeyException
{
// A null is stored as an empty string, which is why loadConfig maps an empty proxy host back to
// null.
key.setString(name, (val != null ? val : ""));

}

static void putInt(RegKey key, String name, int val)
  throws RegKeyException
{
// Stored as decimal text; getInt maps unparsable text back to 0.
key.setString(name, String.valueOf(val));

}

static void saveAdDatabase(RegKey parent)
  throws RegKeyException
{
String[] columns;
RegKey siteKey;
Enumeration sites;
String sitename;
int i;

// not saved in upsell builds
if (Cop.showUpsell || HtmlFilter.siteRuleTableRaw == null)
  return;

// Each site becomes a subkey whose value names are its columns, each with an empty value. When
// this loop is skipped, Ad Database stays empty, since saveConfig has already deleted it.
for (sites = HtmlFilter.siteRuleTableRaw.keys(); sites.hasMoreElements(); ) {
  sitename = (String)sites.nextElement();
  columns = (String[])HtmlFilter.siteRuleTableRaw.get(sitename);
  siteKey = new RegKey(parent, "Ad Database\\"+sitename, RegKey.KEY_ALL_ACCESS);
  for (i = 0; i < columns.length; i++) {
    siteKey.setString(columns[i], "");
  }
  siteKey.close();
}

}

static void saveAdServers(RegKey parent)
  throws RegKeyException
{
RegKey serversKey;
int i;

if (HtmlFilter.adServers == null)
  return;

serversKey = new RegKey(parent, "Ad Servers", RegKey.KEY_ALL_ACCESS);
for (i = 0; i < HtmlFilter.adServers.length; i++) {
  // Each server is a value name with an empty value, so a duplicate server name overwrites the
  // earlier value and is stored once.
  serversKey.setString(HtmlFilter.adServers[i], "");
}
serversKey.close();

}

/**
 * Build a URL-encoded string of the values under the user info key.
 * @return URL encoded string of reg info.
 */

static String encodeRegistryValues()
{
RegKey key = null;
String name, val;
String args = "";
int max, i;

try {
  // Opened without create access; if the key is absent or any read fails, the result is the empty
  // string and pairs already built are discarded.
  key = new RegKey(RegKey.HKEY_LOCAL_MACHINE,
                   Cop.userInfoKey,
                   RegKey.KEY_ALL_ACCESS_SANS_CREATE);
  for (max = key.getValueCount(), i = 0; i < max; i++) {
    name = key.getValueName(i);
    val = key.getString(name);
    // As a side effect, ConnectionType is copied to connectionType with spaces turned into underscores,
    // so "Dial up" becomes "Dial_up".
    if ("ConnectionType".equals(name))
      AppConfig.connectionType = val.replace(' ', '_');
    // Pairs are joined as name=value with an ampersand between them, so values A=1 and B=x y give
    // A=1&B=x+y.
    args += ((i > 0 ? "&" : "") +
             URLEncoder.encode(name) + "=" +
             URLEncoder.encode(val));
  }
  return(args);
} catch (RegKeyException re) {
  return("");
} finally {
  // A close failure is ignored so it does not replace the string already being returned.
  try {
    if (key != null)
      key.close();
  } catch (RegKeyException re) {
  }
}

}

/**
 * Reads each setting back into AppConfig, the settings listener and HtmlFilter, then applies them
 * through settings.reset and re-saves the configuration and ad database.
 */
static void loadConfig()
{
RegKey key;
boolean val;
OptionsListener settings;

key = null;
synchronized (lock) {
  // Notify and sound settings go through this listener instead of being assigned directly.
  settings = Cop.createSettings();
  try {

    key = new RegKey(RegKey.HKEY_CURRENT_USER,
                     "SOFTWARE\\AdSubtract\\interMute\\Current Config",
                     RegKey.KEY_ALL_ACCESS_SANS_CREATE);
    // Opened without create access, so a missing key makes the constructor throw, the error is
    // reported, and the fields assigned below keep their old values.
    key.lock();

    AppConfig.showSplash = getBoolean(key, "show-splash");
    AppConfig.showWelcome = getBoolean(key, "show-welcome");
    AppConfig.showConsole = getBoolean(key, "show-console");
    AppConfig.toolbarFrameset = getBoolean(key, "toolbar-frameset");
    AppConfig.toolbarFiltering = getBoolean(key, "toolbar-filtering");
    AppConfig.toolbarStats = getBoolean(key, "toolbar-stats");
    AppConfig.dispHeaders = getBoolean(key, "disp-headers");
    AppConfig.multiThreaded = getBoolean(key, "multi-threaded");
    AppConfig.dispRequest = getBoolean(key, "disp-request");
    AppConfig.dispFiltered = getBoolean(key, "disp-filtered");
    settings.setNotifyAds(getBoolean(key, "notify-ads"));
    settings.setNotifyUpdate(getBoolean(key, "notify-update"));
    settings.setNotifyOem(getBoolean(key, "notify-oem"));
    AppConfig.installIe = getBoolean(key, "install-ie");
    AppConfig.installNs3 = getBoolean(key, "install-ns4");
    AppConfig.installNs4 = getBoolean(key, "install-ns4");
    AppConfig.installAol = getBoolean(key, "install-aol");
    AppConfig.installOpera = getBoolean(key, "install-opera");
    AppConfig.noWarnPac = getBoolean(key, "nowarn-pac");
    AppConfig.noOverridePac = getBoolean(key, "nooverride-pac");
    AppConfig.noWarnW98Upd = getBoolean(key, "nowarn-w98upd");
    // The previous value is kept so that switching persistent stats from on to off deletes the
    // stats file.
    val = AppConfig.persistentStats;
    AppConfig.persistentStats = !getBoolean(key, "persistent-stats");
    if (val == true && AppConfig.persistentStats == false)
      StatsStore.deleteFile();
    AppConfig.cookieTrials = getInt(key, "cookie-trials");
    AppConfig.soundFlags[0] = getBoolean(key, "sound-ad");
    AppConfig.soundFlags[1] = getBoolean(key, "sound-anim");
    AppConfig.soundFlags[2] = getBoolean(key, "sound-refresh");
    AppConfig.soundFlags[3] = getBoolean(key, "sound-bgimage");
    AppConfig.soundFlags[4] = getBoolean(key, "sound-java");
    AppConfig.soundFlags[5] = getBoolean(key, "sound-jscript");
    AppConfig.soundFlags[6] = getBoolean(key, "sound-cookie");
    AppConfig.soundFlags[7] = getBoolean(key, "sound-popup");
    settings.setSoundScheme(getString(key, "sound-scheme").trim());
    // Replaces the whole filter map, so switches not present in the registry are dropped.
    AppConfig.filterSet.siteFilters = readFilters(key);
    if (!Cop.showUpsell)
      HtmlFilter.siteRuleTableRaw = readAdDatabase(key);
    AppConfig.useProxy = getBoolean(key, "use-proxy");
    AppConfig.proxyHost = getString(key, "proxy-server").trim();
    if (AppConfig.proxyHost.equals(""))
      AppConfig.proxyHost = null;
    AppConfig.proxyPort = getInt(key, "proxy-port");
    // listenPort has to be loaded before the two loopback checks, which compare against it.
    AppConfig.listenPort = getInt(key, "port");
    // clear proxy server info if set to one's on listen port
    if (AppConfig.proxyHost != null &&
        (AppConfig.proxyHost.equals("127.0.0.1") ||
         AppConfig.proxyHost.equals("localhost")) &&
        AppConfig.proxyPort == AppConfig.listenPort) {
      // For example, localhost with proxy port 8080 and listen port 8080 clears the host to null
      // and the port to 0; localhost on port 8081 is kept.
      AppConfig.proxyHost = null;
      AppConfig.proxyPort = 0;
    }
    AppConfig.proxyAuthz = getBoolean(key, "use-authz");
    AppConfig.proxyUser = getString(key, "proxy-user").trim();
    AppConfig.proxyPass = getString(key, "proxy-pass").trim();
    // The header is built even when use-authz is false; user a and password b encode the text a:b.
    AppConfig.proxyAuthHeader = "Basic " +
      Base64Encoder.encode(AppConfig.proxyUser + ":" + AppConfig.proxyPass);
    AppConfig.useAolProxy = getBoolean(key, "use-aol-proxy");
    AppConfig.aolProxyHost = getString(key, "aol-proxy-server").trim();
    if (AppConfig.aolProxyHost.equals(""))
      AppConfig.aolProxyHost = null;
    AppConfig.aolProxyPort = getInt(key, "aol-proxy-port");
    // Same loopback check as for the ordinary proxy, applied to the AOL proxy settings.
    if (AppConfig.aolProxyHost != null &&
        (AppConfig.aolProxyHost.equals("127.0.0.1") ||
         AppConfig.aolProxyHost.equals("localhost")) &&
        AppConfig.aolProxyPort == AppConfig.listenPort) {
      AppConfig.aolProxyHost = null;
      AppConfig.aolProxyPort = 0;
    }

    key.unlock();
    key.close();

    // Failures while applying or re-saving are reported with their own message and never reach the
    // RegKeyException handler below.
    try {
      settings.reset();
      AppConfig.saveConfig();
      HtmlFilter.saveDatabase();
      HtmlFilter.loadDatabase();
    } catch (Exception e) {
      BugReport.reportError(e, "while saving configuration information");
    }

  } catch (RegKeyException re) {
    BugReport.reportError(re, "while getting registry");
  } finally {
    try {
      if (key != null) {
        try {
          key.unlock();
        } finally {
          key.close();
        }
      }
    } catch (RegKeyException e) {
      BugReport.reportError(e, "while finally unlocking");
    }
  }

}
}

static Hashtable readAdDatabase(RegKey parent)
  throws RegKeyException
{
Hashtable db = new Hashtable();
RegKey key, siteKey;
String[] columns;
String[] sitenames;
int i, j, max, max_values;

// The result always holds a "*" entry mapped to an empty column array, even when the Ad Database
// key is missing.
db.put("*", new String[0]);
try {
  key = new RegKey(parent, "Ad Database", RegKey.KEY_ALL_ACCESS_SANS_CREATE);
} catch (RegKeyException re) {
  return(db);
}

// read sitenames stored as subkeys
max = key.getSubKeyCount();
// Site names are gathered and the parent closed before each site is reopened by its full path from
// parent.
sitenames = new String[max];
for (i = 0; i < max; i++) {
  sitenames[i] = key.getSubKeyName(i);
}
key.close();

try {
  for (i = 0; i < sitenames.length; i++) {

    // get columns keys and store them in hashtable
    siteKey = new RegKey(parent, "Ad Database\\"+sitenames[i], RegKey.KEY_ALL_ACCESS_SANS_CREATE);
    // Only value names are read; the empty values that saveAdDatabase writes are ignored.
    max_values = siteKey.getValueCount();
    columns = new String[max_values];
    for (j = 0; j < max_values; j++) {
      columns[j] = siteKey.getValueName(j);
    }
    siteKey.close();
    db.put(sitenames[i], columns);
  }
} catch (RegKeyException re) {
  // The rethrown message adds the site and position, for example idx 3 of 10.
  throw new RegKeyException(re.getMessage()+", sitename "+sitenames[i]+" idx "+i+" of "+sitenames.length);
}
return(db);

}

static boolean getBoolean(RegKey key, String name)
  throws RegKeyException
{
String s;

s = key.getString(name);
// Exact, case-sensitive match, so a stored True reads as false.
return(s != null && s.equals("true"));

}

/**
 * Two passes used: Get list of filters from Windows registry, then read them
 * one by one.
 * @return List of filters from registry, in Hashtable.
 */

static Hashtable readFilters(RegKey parent)
  throws RegKeyException
{
RegKey key;
Hashtable h;
int max, i;
String name;

h = new Hashtable();

// get count
try {
  key = new RegKey(parent, "Filters", RegKey.KEY_ALL_ACCESS_SANS_CREATE);
} catch (RegKeyException re) {
  // A missing Filters key yields an empty table rather than an error.
  return(h);
}
max = key.getValueCount();

// read each value
for (i = 0; i < max; i++) {
  name = key.getValueName(i);
  // Each stored value must be decimal text, as saveConfig writes it; a non-numeric value makes the
  // Integer constructor throw NumberFormatException out of this method.
  h.put(name, new Integer(key.getString(name)));
}
key.close();
return(h);

}

static String getString(RegKey key, String name)
  throws RegKeyException
{
return(key.getString(name));

}

static int getInt(RegKey key, String name)
  throws RegKeyException
{
try {
  // A missing value or text such as 12a makes parseInt throw NumberFormatException, and the result
  // is then 0.
  return(Integer.parseInt(key.getString(name)));
} catch (NumberFormatException nfe) {
  return(0);
}

}

static String getStringSetting(String name)
{
RegKey key;
String val;

// Stays null when opening or reading fails, so callers get null after the error has been reported.
val = null;
key = null;
synchronized (lock) {
  try {

    key = new RegKey(RegKey.HKEY_CURRENT_USER,
                     "SOFTWARE\\AdSubtract\\interMute\\Current Config",
                     RegKey.KEY_ALL_ACCESS_SANS_CREATE);
    key.lock();

    val = getString(key, name);

  } catch (RegKeyException re) {
    BugReport.reportError(re, "while getting string");
  } finally {
    try {
      if (key != null) {
        try {
          key.unlock();
        } finally {
          key.close();
        }
      }
    } catch (RegKeyException e) {
      BugReport.reportError(e, "while finally unlocking");
    }
  }
}
return(val);
}
}
