/*
 * Decides, once when the class loads, the interface locale, message bundle, per-language web
 * addresses and product edition, then fills the public static edition fields (version strings,
 * trial and nag rules, help pages, splash screen, licence labels) from that edition code. A single
 * Cop instance carries the user options; its fields are final, so a change is applied by building
 * a replacement. createSettings hands out an edition-specific ProductSettings collector whose
 * overriding setters ignore or redirect options. Its reset() then merges the recorded options onto
 * the current instance through the synchronized replaceInstance. The message helpers return null
 * when the bundle or key is absent.
 */
package adfilter;

import java.awt.Rectangle;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.TimeZone;

final class Cop
{
    /**
     * Set by the edition branch of the static block; being public and non-final, any caller may
     * still overwrite these after loading.
     */
    public static String version;
    public static String buildNumber;
    public static String edition;
    public static String releaseVersion;
    public static boolean legacyBuild;
    public static String supportEmail;
    public static String executableName;
    public static String websiteUrl;
    public static String productUrl;
    public static String updateUrl;
    /**
     * Assigned at the end of the static block, after the edition branch, because the non-Japanese
     * values are built from productUrl, which that branch sets.
     */
    public static final String homeUrl;
    public static final String reportUrl;
    public static final String supportUrl;
    public static final String updateInfoUrl;
    public static final String buyUrl;

    /**
     * Chosen from the language alone, with one name for Japanese and another for all other
     * languages.
     */
    public static final String appName;

    /**
     * Same registry path the static block reads the Language value from; userInfoKey is this path
     * plus a UserInfo subkey in all three edition branches.
     */
    public static final String registryKey = "SOFTWARE\\" + "AdSubtract";

    // Feature flags
    public static int          trialDays;       // Number of days trial lasts (-1 if none)
    public static int          nagInterval;         // Nagscreen every x times (-1 if no nagscreen)
    public static boolean         unlimitedUse;    // No timeout?
    public static boolean         hasTrialTimer;    // Is this SE trial?
    public static boolean         showSplash;
    public static String         userInfoKey;    // Location to store user details
    public static boolean         showUpsell;

    public static String adMarker;
    public static boolean         isSplashStatic;  // Static splash screen?
    public static SplashScreen splashScreen;  // Splash screen info
    public static int splashDelay;       // How long to display the splash screen
    /**
     * These four flags compare only the language part of the locale, so Locale.US and a default
     * en_GB locale both give isEnglish true.
     */
    public static final boolean isEnglish;      // Current language is English?
    public static final boolean isJapanese;      // Current language is Japanese?
    public static final boolean isNotJapanese;      // Current language is not Japanese?
    public static final boolean isEnglishOrJapanese;      // Current language is English or Japanese?

    /**
     * Help page paths indexed by getManualPage; the PRO list has 11 entries and the CE and SE
     * lists 8, and the array is private so callers reach it only through that bounds-checked
     * method.
     */
    private static String[] manualPages;            // holds the web pages for help throughout the app
    public static int manualPageCount;

    public static String licenseType;
    public static String licenseHolder;
    public static int trialPeriod;
    public static String seatType;
    /**
     * Eight values per edition, kept private so getKeyHashes can hand out clones and callers
     * cannot alter the stored array.
     */
    private static long[] keyHashes;
    public static String editionName;
    public static int freeLimit;
    /**
     * Built as language, then _country and _variant when those are non-empty; Locale.FRANCE gives
     * fr_FR, the Spanish locale built in the static block gives es_ES, and a locale with only a
     * language gives just that code.
     */
    public static final String languageTag;
    /**
     * Raw offset of the default time zone in seconds, without daylight saving; a zone one hour
     * east of UTC gives 3600000 / 1000 = 3600.
     */
    public static final int timezoneOffset = TimeZone.getDefault().getRawOffset()  / 1000;

    /**
     * Values expected from the native getProductCode; the static block, the constructor and
     * createSettings test only for PRO and CE, so CODE_SE_PLUS and any unrecognised value fall
     * through to the SE handling.
     */
    private static final int CODE_SE = 1;
    private static final int CODE_SE_PLUS = 2;
    private static final int CODE_CE = 3;
    private static final int CODE_PRO = 4;

    private static int productCode;
    private static Locale  locale;
    private static final ResourceBundle messages;
    /**
     * Replaced as a whole rather than changed; getInstance and replaceInstance are both static
     * synchronized, so they lock the same class object.
     */
    private static Cop instance;
    /**
     * Final user options; a Cop built by the private no-arg constructor holds the edition
     * defaults, and later ones come from merging a ProductSettings onto their predecessor.
     */
    public final boolean blockPopups;
    public final boolean notifyAds;
    public final boolean notifyUpdate;
    public final boolean notifyCclub;
    public final boolean notifyOem;
    public final String soundScheme;
    public final boolean soundsEnabled;
    public final int statsBalloonDelta;

    /**
     * Steps depend on their order: the locale must be set before the bundle lookup and the URL
     * choice, websiteUrl before the edition branch builds productUrl and splash links, productCode
     * before that branch, and the final URLs plus the instance last.
     */
    static
    {
        // Read the configured language from the registry (HKEY_LOCAL_MACHINE, KEY_READ)
        String lang = "";
        // Any exception while opening or reading the registry value is swallowed and leaves lang
        // empty, which falls through to the JVM default locale below.
        try
        {
            lang = new RegKey(RegKey.HKEY_LOCAL_MACHINE, "SOFTWARE\\" + "AdSubtract", RegKey.KEY_READ).getString("Language");
        }
        catch (Exception e){}

        // Only these six exact, case-sensitive names map to fixed locales; "english" or an empty
        // string both take Locale.getDefault().
        if(lang.equals("English"))
            locale = Locale.US;
        else if(lang.equals("French"))
            locale = Locale.FRANCE;
        else if(lang.equals("Italian"))
            locale = Locale.ITALY;
        else if(lang.equals("German"))
            locale = Locale.GERMANY;
        else if(lang.equals("Spanish"))
            locale = new Locale("es", "ES", "");
        else if(lang.equals("Japanese"))
            locale = Locale.JAPAN;
        else
            locale = Locale.getDefault();

        Locale.setDefault(locale); // Makes this the default locale for the whole JVM, including MessageFormat

        // Calculate the languageTag value
        lang = locale.getLanguage();
        if(locale.getCountry().length() > 0) lang += "_" + locale.getCountry();
        if(locale.getVariant().length() > 0) lang += "_" + locale.getVariant();
        languageTag = lang;

        // Load the message bundle, if present
        ResourceBundle temp = null;
        try
        {
            // getBundle without a locale argument uses Locale.getDefault(), which was just set, so
            // the chosen language picks the matching localized properties with the usual
            // ResourceBundle fallback to less specific ones.
            temp = ResourceBundle.getBundle("properties/AS");
        }
        catch (MissingResourceException e) {}
        // Going through temp lets the final field be assigned exactly once whether or not the
        // bundle was found; null here makes the message helpers return null.
        messages = temp;

        // Convenience values
        isEnglish = "en".equals(locale.getLanguage());
        isJapanese = "ja".equals(locale.getLanguage());
        isNotJapanese  = !("ja".equals(locale.getLanguage()));
        isEnglishOrJapanese = "en".equals(locale.getLanguage()) || "ja".equals(locale.getLanguage());

        // Web site and update URLs per language
        if("fr".equals(locale.getLanguage()))
        {
            websiteUrl = "http://www.fr.product.example";
            updateUrl = "http://update.fr.product.example/cgi-bin/asupdate.pl";
        }
        else if("it".equals(locale.getLanguage()))
        {
            websiteUrl = "http://www.it.product.example";
            updateUrl = "http://update.it.product.example/cgi-bin/asupdate.pl";
        }
        else if("de".equals(locale.getLanguage()))
        {
            websiteUrl = "http://www.de.product.example";
            updateUrl = "http://update.de.product.example/cgi-bin/asupdate.pl";
        }
        else if("es".equals(locale.getLanguage()))
        {
            websiteUrl = "http://www.es.product.example";
            updateUrl = "http://update.es.product.example/cgi-bin/asupdate.pl";
        }
        else if("ja".equals(locale.getLanguage()))
        {
            websiteUrl = "http://www.jp.vendor.example";
            updateUrl = "http://update.jp.vendor.example/cgi-bin/asupdate.pl";
        }
        else
        {
            // Any language not matched above, English included, uses this default site and update
            // address.
            websiteUrl = "http://www.product.example";
            updateUrl = "http://update.product.example/cgi-bin/asupdate.pl";
        }

        // Edition code comes from native code when the native library is available
        if(NativeLoader.loadNativeLibraries())
            productCode = getProductCode();
        else
            productCode = CODE_SE; // Without the native library, assume SE

        // The three branches set the same group of fields, so a field added to one must be added
        // to the others or it keeps its Java default for those editions; the last branch covers
        // SE, SE+ and any other code.
        if(productCode == CODE_PRO)
        {
            version = "2.5";
            buildNumber = "2";
            edition = "PRO";
            releaseVersion = "2.0";
            legacyBuild = false;
            // Japanese users get a separate support address in every edition; the non-Japanese
            // address in the SE branch differs from the one in PRO and CE.
            if("ja".equals(locale.getLanguage()))
                supportEmail = "support@distributor.example";
            else
                supportEmail = "support@product.example";
            executableName = "adsub.exe";
            // Built from websiteUrl, already chosen by language, so a German PRO install gets the
            // German site with /pro appended.
            productUrl = websiteUrl + "/" + "pro";
            trialDays = -1;
            nagInterval = -1;
            unlimitedUse = true;
            hasTrialTimer = false;
            showSplash = true;
            userInfoKey = "SOFTWARE\\" + "AdSubtract" + "\\UserInfo";
            showUpsell = false;
            manualPages = new String[] { "/manual/help.htm",
                                         "/manual/help-main.htm",
                                         "/manual/help-filters.htm",
                                         "/manual/help-addb.htm",
                                         "/manual/help-advanced.htm",
                                         "/manual/help-browsers.htm",
                                         "/manual/help-cookies.htm",
                                         "/manual/help-stats.htm",
                                         "/manual/help-log.htm",
                                         "/manual/help-sounds.htm",
                                         "/manual/help-updates.htm" };
            manualPageCount = 10;

            licenseType = "EVALUATION";
            licenseHolder = "Evaluation User";
            trialPeriod = -1;
            seatType = "SINGLE USER";
            keyHashes = new long[] {
                0x00000000L,
                0x00000000L,
                0x00000000L,
                0x00000000L,
                0x00000000L,
                0x00000000L,
                0x00000000L,
                0x00000000L};
            editionName = "STANDARD";
            freeLimit = 0;
            adMarker = "+ad";
            isSplashStatic = true;
            // PRO picks its splash image by language, whereas the CE branch uses the same image
            // for all languages.
            String splashFileName = "ja".equals(locale.getLanguage()) ? "images/splash_ja.gif" : "images/splash.gif";
            splashScreen = new SplashScreen(splashFileName, new Rectangle(0,177,60,207), websiteUrl + "/");
            splashDelay = 3000;
        }
        else if(productCode == CODE_CE)
        {
            version = "2.5";
            buildNumber = "0";
            edition = "CE";
            releaseVersion = "2.0";
            legacyBuild = false;
            if("ja".equals(locale.getLanguage()))
                supportEmail = "support@distributor.example";
            else
                supportEmail = "support@product.example";
            executableName = "adsub.exe";
            productUrl = websiteUrl + "/" + "ce";
            trialDays = -1;
            nagInterval = 5;
            unlimitedUse = false;
            hasTrialTimer = false;
            showSplash = false;
            userInfoKey = "SOFTWARE\\" + "AdSubtract" + "\\UserInfo";
            showUpsell = true;
            manualPages = new String[] { "/manual/help.htm",
                                         "/manual/help-main.htm",
                                         "/manual/help-filters.htm",
                                         "/manual/help-cookies.htm",
                                         "/manual/help-browsers.htm",
                                         "/manual/help-proxy.htm",
                                         "/manual/help-updates.htm",
                                         "/manual/help-stats.htm" };
            manualPageCount = 6;
            licenseType = "EVALUATION";
            licenseHolder = "Evaluation User";
            trialPeriod = 30;
            seatType = "STANDARDCE";
            keyHashes = new long[] {
                0x00000000L,
                0x00000000L,
                0x00000000L,
                0x00000000L,
                0x00000000L,
                0x00000000L,
                0x00000000L,
                0x00000000L};
            editionName = "STANDARDCE";
            freeLimit = 0;
            adMarker = "+ad";
            isSplashStatic = true;
            splashScreen = new SplashScreen("images/splash.gif", new Rectangle(0,177,60,207), websiteUrl + "/");
            splashDelay = 3000;
        }
        else
        {
            // Settings for Standard Edition
            version = "2.5";
            buildNumber = "0";
            // SE+ and SE share this branch and differ only in the edition label, trialDays and
            // hasTrialTimer; an unknown code is labelled SE.
            edition = (productCode == CODE_SE_PLUS) ? "SE+" : "SE";
            releaseVersion = "2.10";
            legacyBuild = true;
            if("ja".equals(locale.getLanguage()))
                supportEmail = "support@distributor.example";
            else
                supportEmail = "help@product.example";
            executableName = "adsub.exe";
            productUrl = websiteUrl + "/" + "se";
            trialDays = (productCode == CODE_SE_PLUS) ? -1 : 15; // 15 days for SE, none for SE+
            nagInterval = 5;
            unlimitedUse = false;
            // True for plain SE and unknown codes, false for SE+, matching the trialDays split
            // above.
            hasTrialTimer = (productCode == CODE_SE_PLUS) ? false : true;
            showSplash = true;
            userInfoKey = "SOFTWARE\\" + "AdSubtract" + "\\UserInfo";
            showUpsell = true;
            manualPages = new String[] { "/manual/help.htm",
                                         "/manual/help-main.htm",
                                         "/manual/help-filters.htm",
                                         "/manual/help-cookies.htm",
                                         "/manual/help-browsers.htm",
                                         "/manual/help-advanced.htm",
                                         "/manual/help-updates.htm",
                                         "/manual/help-stats.htm" };
            manualPageCount = 6;
            licenseType = "STANDARD";
            licenseHolder = "Standard User";
            trialPeriod = 0;
            seatType = "SINGLE USER";
            keyHashes = new long[] {
                0x00000000L,
                0x00000000L,
                0x00000000L,
                0x00000000L,
                0x00000000L,
                0x00000000L,
                0x00000000L,
                0x00000000L };
            editionName = "STANDARD";
            // Only this branch gives a non-zero freeLimit; PRO and CE set 0.
            freeLimit = 10;
            adMarker = "+ad";
            // Not static because the image is drawn at random below, unlike the fixed PRO and CE
            // splash.
            isSplashStatic = false;

            // Pick a random splash image
            int splashNum = (int)(Math.random() * 6);
            // Math.random() is in [0, 1), so splashNum is 0 to 5; a draw of 0.83 gives 4.98,
            // truncated to 4, which selects splash4.gif and the splash4.html page under the /se/
            // path of the language site.
            splashScreen = new SplashScreen("images/splash" + splashNum + ".gif", new Rectangle(0,190,60,220), websiteUrl + "/se/" + "splash" + splashNum + ".html");
            splashDelay = 4000;
        }

        // Add extra path to create the proper URL here:
        homeUrl = "ja".equals(locale.getLanguage()) ? "http://www.distributor.example/soft/app/" : websiteUrl + "/";
        // Japanese locales use fixed pages on a separate site; other languages derive these from
        // productUrl, so the address depends on both language and edition, for example the French
        // site plus /ce/report.html for CE.
        reportUrl = "ja".equals(locale.getLanguage()) ? "http://www.distributor.example/soft/app/report.html" : productUrl + "/" + "report.html";
        supportUrl = "ja".equals(locale.getLanguage()) ? "http://www.distributor.example/soft/app/" : productUrl + "/" + "support.html";
        updateInfoUrl = "ja".equals(locale.getLanguage()) ? "http://www.jp.vendor.example/update/update_upd.html" : productUrl + "/" + "update/update_upd.html";
        buyUrl = "ja".equals(locale.getLanguage()) ? "http://www.distributor.example/soft/app/buy.html" : productUrl + "/" + "buy.html";

        appName = "ja".equals(locale.getLanguage()) ? "AdQuiet" : "AdSubtract";

        // Must stay last: the constructor reads productCode, and if built before that field is set
        // it would see 0 and take the SE defaults.
        instance = new Cop();
    }

    // Method to retrieve the Ith manual page, or null if it is not valid
    public static final String getManualPage(int page)
    {
        String ans = null;
          // Checks against the array length, not manualPageCount; a negative index or one at or
          // past the end, such as 8 for the 8-entry SE list, yields null.
          if(page >= 0 && page < manualPages.length)
            ans = manualPages[page];
        return(ans);
    }

    // Copy of the key hashes for this edition
    public static final long[] getKeyHashes() { return((long[])(keyHashes.clone())); }

    // Edition code supplied by the native library
    private static final native int getProductCode();

    // Localized string for the tag, or null if the bundle has none
    public static String getLocalizedString(String tag)
    {
        try
        {
            // A null bundle and a missing key both give null, so callers must handle null rather
            // than an exception.
            return messages != null ? messages.getString(tag) : null;
        }
        catch (MissingResourceException e)
        {
            return null;
        }
    }

    /**
     * Wraps one argument for formatMessage; with a pattern such as Blocked {0} ads and argument 12
     * it returns Blocked 12 ads, and null when the bundle or tag is missing.
     */
    public static String getFormattedMessage(String tag, String object)
    {
        Object[] asArray = new Object[] { object };
        return formatMessage(tag, asArray);
    }

    public static String formatMessage(String tag, Object[] objects)
    {
        try
        {
            if (messages == null)
                return null;
            // MessageFormat uses the default locale set in the static block, so number and date
            // placeholders follow the chosen language; only MissingResourceException is mapped to
            // null, while other exceptions such as one for a malformed pattern propagate.
            MessageFormat mf = new MessageFormat(messages.getString(tag));
            return mf.format(objects);
        }
        catch (MissingResourceException e)
        {
            return null;
        }
    }

    // Certain localizations use ',' as decimal separator; replace it with '.'
    public static String localizeNumber(String numStr)
    {
        // Checks the language only; for French, Italian, German or Spanish every comma becomes a
        // dot, so 12,5 turns into 12.5, while other languages return the string unchanged.
        if("fr".equals(locale.getLanguage()) ||
            "it".equals(locale.getLanguage()) ||
            "de".equals(locale.getLanguage()) ||
            "es".equals(locale.getLanguage()))
        {
            return numStr.replace(',', '.');
        }
        else
        {
            return numStr;
        }
    }

    public static boolean isPro()
    {
        // productCode is assigned only in the static block, so isPro and isCe give the same answer
        // for the life of the JVM.
        return productCode == CODE_PRO;
    }

    public static boolean isCe()
    {
        return productCode == CODE_CE;
    }

    /**
     * Synchronized on the class like replaceInstance, so a caller sees the latest replacement; the
     * returned Cop is immutable, so holding it gives a consistent snapshot that later changes do
     * not alter.
     */
    public static final synchronized Cop getInstance()
    {
        return instance;
    }

    public static final OptionsListener createSettings()
    {
        // Each call returns a new collector with no option marked set; the subclass decides which
        // setters take effect for this edition.
        if(productCode == CODE_PRO)
            return(new ProSettings());
        else if(productCode == CODE_CE)
            return(new CeSettings());
        else
            return(new SeSettings());
    }

    private static final synchronized void replaceInstance(ProductSettings pSettings)
    {
        // Reads the current instance as the base, so options not recorded in pSettings carry over
        // unchanged; running under the class lock keeps two concurrent replacements from both
        // starting from the same old instance.
        instance = new Cop(instance, pSettings);
    }

    // Settings for an edition
    private static class ProductSettings implements OptionsListener
    {
        // Value and 'have a value' flag for each of the settings we may need to change
        private boolean blockPopups;
        private boolean notifyAds;
        private boolean notifyUpdate;
        private boolean notifyCclub;
        private boolean notifyOem;
        private String soundScheme;
        private boolean soundsEnabled;
        private int statsBalloonDelta;

        /**
         * The *Set flags start false and no code resets them, so a collector reused after reset()
         * applies its earlier values again along with any new ones.
         */
        private boolean blockPopupsSet;
        private boolean notifyAdsSet;
        private boolean notifyUpdateSet;
        private boolean notifyCclubSet;
        private boolean notifyOemSet;
        private boolean soundSchemeSet;
        private boolean soundsEnabledSet;
        private boolean statsBalloonDeltaSet;

        // Implementations of OptionsListener
        public void setVerbose(boolean value)
        {
            // The verbose option is recorded as the blockPopups value.
            blockPopups = value;
            blockPopupsSet = true;
        }

        public void setNotifyAds(boolean value)
        {
            notifyAds = value;
            notifyAdsSet = true;
        }

        public void setNotifyUpdate(boolean value)
        {
            notifyUpdate = value;
            notifyUpdateSet = true;
        }

        public void setNotifyCclub(boolean value)
        {
            notifyCclub = value;
            notifyCclubSet = true;
        }

        public void setNotifyOem(boolean value)
        {
        }

        public void setSoundScheme(String value)
        {
            soundScheme = value;
            soundSchemeSet = true;
            // Any scheme name other than None, including null, turns sounds on; setting None turns
            // them off, and both values are marked set together.
            soundsEnabled = !"None".equals(soundScheme);
            soundsEnabledSet = true;
        }

        public void setStatsBalloonDelta(int value)
        {
            statsBalloonDelta = value;
            statsBalloonDeltaSet = true;
        }

        // Applies the collected settings by replacing the current instance
        public void reset()
        {
            // Goes through setInstance and replaceInstance, so the merge happens under the class
            // lock; the setters alone change nothing visible until this is called.
            setInstance(this);
        }

        // Called by Cop constructor
        static boolean isBlockPopupsSet(ProductSettings settings) { return settings.blockPopupsSet; }
        static boolean getBlockPopups(ProductSettings settings) { return settings.blockPopups;  }
        static boolean isNotifyAdsSet(ProductSettings settings) { return settings.notifyAdsSet; }
        static boolean getNotifyAds(ProductSettings settings) { return settings.notifyAds;  }
        static boolean isNotifyUpdateSet(ProductSettings settings) { return settings.notifyUpdateSet; }
        static boolean getNotifyUpdate(ProductSettings settings) { return settings.notifyUpdate;  }
        static boolean isNotifyCclubSet(ProductSettings settings) { return settings.notifyCclubSet; }
        static boolean getNotifyCclub(ProductSettings settings) { return settings.notifyCclub;  }
        static boolean isNotifyOemSet(ProductSettings settings) { return settings.notifyOemSet; }
        static boolean getNotifyOem(ProductSettings settings) { return settings.notifyOem;  }
        static boolean isSoundSchemeSet(ProductSettings settings) { return settings.soundSchemeSet; }
        static String getSoundScheme(ProductSettings settings) { return settings.soundScheme;  }
        static boolean isSoundsEnabledSet(ProductSettings settings) { return settings.soundsEnabledSet; }
        static boolean isSoundsEnabled(ProductSettings settings) { return settings.soundsEnabled;  }
        static boolean isStatsBalloonDeltaSet(ProductSettings settings) { return settings.statsBalloonDeltaSet; }
        static int getStatsBalloonDelta(ProductSettings settings) { return settings.statsBalloonDelta;  }
    }

    // Settings filter for the PRO edition
    private static class ProSettings extends ProductSettings
    {
        /**
         * PRO ties update notices to ad notices: setNotifyAds(false) records both as false through
         * the parent setters, since this class's own setNotifyUpdate ignores its argument.
         */
        public void setNotifyAds(boolean value)
        {
            super.setNotifyAds(value);
            super.setNotifyUpdate(value);
        }

        /**
         * Ignored so that PRO update notices follow setNotifyAds alone.
         */
        public void setNotifyUpdate(boolean value)
        {
        }
    }

    // Settings filter for the CE edition
    private static class CeSettings extends ProductSettings
    {
        /**
         * CE ignores scheme changes, so soundScheme and soundsEnabled stay as in the previous
         * instance, Guns and true by default.
         */
        public void setSoundScheme(String value)
        {
        }
    }

    // Settings filter for the SE editions
    private static class SeSettings extends ProductSettings
    {
        /**
         * SE editions ignore ad, update and sound scheme changes, so these keep their previous
         * values, by default true, true and Guns with sounds on; the other setters are inherited
         * and still record.
         */
        public void setNotifyAds(boolean value)
        {
        }

        public void setNotifyUpdate(boolean value)
        {
        }

        public void setSoundScheme(String value)
        {
        }
    }

    /**
     * Package-level route used by reset() to install a merged instance.
     */
    static void setInstance(ProductSettings pSettings)
    {
        replaceInstance(pSettings);
    }

    /**
     * Edition defaults: all editions start with blockPopups and three notice flags true; PRO
     * starts silent with a zero balloon delta, CE with Guns sounds, and SE and unknown codes also
     * enable OEM notices and a statsBalloonDelta of 1000.
     */
    private Cop()
    {
        blockPopups = true;
        notifyAds = true;
        notifyUpdate = true;
        notifyCclub = true;
        if(productCode == CODE_PRO)
        {
            notifyOem = false;
            soundScheme = "None";
            soundsEnabled = false;
            statsBalloonDelta = 0;
        }
        else if(productCode == CODE_CE)
        {
            notifyOem = false;
            soundScheme = "Guns";
            soundsEnabled = true;
            statsBalloonDelta = 0;
        }
        else
        {
            notifyOem = true;
            soundScheme = "Guns";
            soundsEnabled = true;
            statsBalloonDelta = 1000;
        }
    }

    private Cop(Cop oldSetting, ProductSettings pSettings)
    {
        // Each option takes the collector's value when its flag is set and the old instance's
        // otherwise; for example, an SeSettings with only setNotifyCclub(false) called yields a
        // copy of the old instance differing only in notifyCclub.
        blockPopups = ProductSettings.isBlockPopupsSet(pSettings) ? ProductSettings.getBlockPopups(pSettings) : oldSetting.blockPopups;
        notifyAds = ProductSettings.isNotifyAdsSet(pSettings) ? ProductSettings.getNotifyAds(pSettings) : oldSetting.notifyAds;
        notifyUpdate = ProductSettings.isNotifyUpdateSet(pSettings) ? ProductSettings.getNotifyUpdate(pSettings) : oldSetting.notifyUpdate;
        notifyCclub = ProductSettings.isNotifyCclubSet(pSettings) ? ProductSettings.getNotifyCclub(pSettings) : oldSetting.notifyCclub;
        notifyOem = ProductSettings.isNotifyOemSet(pSettings) ? ProductSettings.getNotifyOem(pSettings) : oldSetting.notifyOem;
        soundScheme = ProductSettings.isSoundSchemeSet(pSettings) ? ProductSettings.getSoundScheme(pSettings) : oldSetting.soundScheme;
        // soundsEnabled has its own flag but setSoundScheme is its only writer, so it changes
        // together with soundScheme.
        soundsEnabled = ProductSettings.isSoundsEnabledSet(pSettings) ? ProductSettings.isSoundsEnabled(pSettings) : oldSetting.soundsEnabled;
        statsBalloonDelta = ProductSettings.isStatsBalloonDeltaSet(pSettings) ? ProductSettings.getStatsBalloonDelta(pSettings) : oldSetting.statsBalloonDelta;
    }
}
