package adfilter;

import java.io.IOException;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
  * Read the advertising counter configuration file.  Keep and update
  * running totals for counted advertising.
  */
class AdCounters {

   /**
    * Empty until loadConfig succeeds, so the totals then carry no per-entry counts.
    */
   private static String[] entries = new String[0];

   private static String version = "";

  /**
    * Initialize {@link #entries} to the counter entries read from the
    * counter configuration file, and {@link #version} to the version
    * of the configuration.  Nothing is changed unless the file has a
    * version line and at least five entries.
    */
   static void loadConfig() {
      // Any failure to open the file leaves the previous entries and version untouched.
      String fileName = AppConfig.cclubFile;
      LineReader in;
      try {
         in = new LineReader(AppConfig.openConfigFile(fileName));
      } catch (IOException io) {
         return;
      }
      Vector list = new Vector(35);
      String ver = "";
      String s;
      try {
         while ((s = in.readLine()) != null) {
            s = s.trim();

            if (s.startsWith("version:")) {
               // Drops "version:" and the blanks after it, e.g. "version: 3.1" gives "3.1".
               ver = s.substring(8).trim();
               continue;
            }

            // skip blank lines and comments
            if (s.length() <= 1 || s.startsWith("#")) continue;

            // File order is kept; entry i matches the (i+2)-th token of AppConfig.cclubTotals.
            list.addElement(s);
         }
         // done reading
         in.close();
      } catch (IOException e) {
         // A read error also leaves the previous configuration in place.
         try { in.close(); } catch (IOException ce) { }
         return;
      }

      // Too few entries or no version line: keep what was loaded before.
      if (list.size() < 5 ||
                        ver.length() <= 0)  return;
      entries = new String[list.size()];

      for (int i = 0; i < list.size(); i++)
         entries[i] = (String) list.elementAt(i);
      version = ver;
   }

  /**
    * Establish or update {@link AppConfig#cclubTotals}.  Use persistent
    * counters unless {@link AppConfig#persistentStats} is <code>false</code>.
    * After updating the totals, save the configuration file.
    */
   static void recordStats() {

      // Without persistent stats a fresh store is used.
      StatsStore store = AppConfig.persistentStats ? StatsStore.load() : new StatsStore();

      int newContacts = 0,
            contacts[] = new int[entries.length];

      StringTokenizer tok = new StringTokenizer(AppConfig.cclubTotals);

      // The "<b>Totals:</b>" key is counted apart from the per-entry counts.
      newContacts = store.getUnsavedCount("<b>Totals:</b>", "Ads");

      for (int i = 0; i < entries.length; i++) {
         contacts[i] = store.getUnsavedCount(entries[i], "Ads");
     }

     if (AppConfig.cclubTotals.length() > 0) {
        try {
           // Totals must be "version total c0 ... cN-1", e.g. "3.1 12 4 7" for version 3.1 with
           // two entries.
           if (!version.equals(tok.nextToken())) throw new NumberFormatException();

           newContacts += Integer.parseInt(tok.nextToken());

           for (int i = 0; i < entries.length; i++) {
              contacts[i] += Integer.parseInt(tok.nextToken());
            }

            // Extra tokens mean a different entry count, which is handled as a mismatch.
            if (tok.hasMoreTokens()) throw new NoSuchElementException();
            // we exactly matched the config version
        } catch (NoSuchElementException e) {
            // not exactly matched;  reset total
            AppConfig.cclubTotals = "";
            // With cclubTotals now empty the length check fails, so this recursion goes only one
            // level deep.
            recordStats();
            return;
        } catch (NumberFormatException e) {
            // again, not exactly matched;  reset total
            AppConfig.cclubTotals = "";
            recordStats();
            return;
        }
     }

     // version and number of contacts all set

     AppConfig.cclubTotals = version + " " + newContacts;
     for (int i = 0; i < entries.length; i++) {
        // Without notifyCclub every per-entry count is written as 0, but the overall total
        // still grows.
        if (Cop.getInstance().notifyCclub) {
           AppConfig.cclubTotals += " " + contacts[i];
        } else {
           AppConfig.cclubTotals += " 0";
        }
     }
      try {
         // Save failures are ignored; the updated totals stay in memory.
         AppConfig.saveConfig();
      } catch (IOException | HttpException e) { }
   }


  /**
    * Write the loaded configuration to the standard output.
    * Useful for debugging.
    */
   static void printStats() {
      System.out.println("CounterClub: version \"" + version +
         "\"; " + entries.length + " entries");
      for (int i = 0; i < entries.length; i++) {
         System.out.println(entries[i]);
      }
      System.out.println();
   }


  /**
    * Reset the running counters, but leave the initial counters
    * untouched.  The running counters currently cannot be reset
    * individually.
    */
   static void resetStats() {
      // Keeps the second token, the initial total; fewer than two tokens give "0". The version is
      // replaced by the current one.
      StringTokenizer tok = new StringTokenizer(AppConfig.cclubTotals);
      String initTotal;
      try {
         tok.nextToken();
         initTotal = tok.nextToken();
      } catch (NoSuchElementException e) {
         initTotal = "0";
      }
      String totals = version + " " + initTotal;
      for (int i = 0; i < entries.length; i++) {
         totals += " 0";
      }
      AppConfig.cclubTotals = totals;
   }
}
