package adfilter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.BindException;

/**
  * Main class of interMute.
  * This contains the code to read command-line arguments; read and write
  * configuration files; and start the connection listener of interMute.
  */

final class interMute implements Runnable {
   static Thread listener = null;
   String base;
   boolean restart;
   Exception configError = null;
   Exception adError = null;

   static {
      // Runs before main; without the native libraries the process exits with status 3.
      if (!NativeLoader.loadNativeLibraries()) {
         NativeLoader.getLoadError().printStackTrace();
         System.exit(3);
      }
   }

   
  /**
    * Use the given license file, and exit with status 2 if the license
    * is current; otherwise write an evaluation license and exit with
    * status 0 on success, or 4 (3 if the file did not exist) on failure.
    */
   private void exitWithStatus(String lang, long serial, String vfile) {
      if (new File(vfile).exists()) {
         AppConfig.licenseSaveFile = AppConfig.licenseFile = vfile;
         AppConfig.parseLicense();

         // Version strings are compared lexicographically, not numerically.
         if ((AppConfig.licenseVersion != null &&
               AppConfig.licenseVersion.compareTo(Cop.version) >= 0) ||
               AppConfig.refreshLicenseStatus() > AppConfig.LICENSE_EVALUATION) {
            System.exit(2);
         } else {
            System.exit(LicenseManager.writeEvaluationLicense(lang, serial, vfile) ? 0 : 4);
         }
      } else {
         System.exit(LicenseManager.writeEvaluationLicense(lang, serial, vfile) ? 0 : 3);
      }
   }


  /**
    * Handle command line arguments and I/O redirection.
    * No arguments are required.
    * <code>System.err</code> is diverted to init.log in the
    * configuration directory.
    * Command line arguments are as follows: <ul>
    * <li><object>-port port#</object> Listen on port other than the default.
    * <li><object>-base url</object> Set the base passed to
    *    {@link AppConfig#initInstallPaths}.
    * <li><object>-openctl</object>, <object>-restart</object>,
    *    <object>-nosplash</object>, <object>-noexitsplash</object>,
    *    <object>-noscript</object>, <object>-statsballoondelta n</object>
    * </ul>
    * @see WinExt#getConfigDir
    */

   public static void main(String[] args) {
      String base = null;
      boolean restart = false;
      boolean badArg = false;

      try {
         String dir = WinExt.getConfigDir();
         if (dir == null) {
            System.err.println("Cannot find configuration directory");
         } else {
            // Autoflush keeps log lines even on System.exit; the usage message below also lands
            // here.
            System.setErr(new PrintStream(
               new FileOutputStream(dir + "/init.log"), true));
         }
      } catch (Exception e) {
         System.err.println("Opening init.log: " + e.getMessage());
      }
   
      try {
         for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-port")) {
               // args[++i] takes the next argument; a missing one or a non-number sets badArg.
               AppConfig.listenPort = Integer.parseInt(args[++i].trim());
            } else if (args[i].equals("-base")) {
               base = args[++i];
            } else if (args[i].equals("-openctl")) {
               AppConfig.showMailIdNotice = true;
            } else if (args[i].equals("-restart")) {   
               restart = true;
            } else if (args[i].equals("-nosplash")) {   
               AppConfig.noSplash = true;
            } else if (args[i].equals("-noexitsplash")) {   
               AppConfig.noExitSplash = true;
            } else if (args[i].equals("-noscript")) {   
               AppConfig.silenceScriptErrors = false;
            } else if (args[i].equals("-statsballoondelta")) {   
               // The numeric argument is applied to a newly created settings object, which is then
               // reset.
               OptionsListener settings = Cop.createSettings();
               settings.setStatsBalloonDelta(Integer.parseInt(args[++i].trim()));
               settings.reset();
            } else {
               badArg = true;
            }
         }
      } catch (NumberFormatException e) {
         badArg = true;
      } catch (ArrayIndexOutOfBoundsException e) {
         badArg = true;
      }
      if (badArg) {
         System.err.println("Usage: java interMute [-port port] [-base url]");
         // Status 1 means bad arguments.
         System.exit(1);
      }
      // The constructor does all the work; main returns while the listener thread runs.
      new interMute(base, restart);


   } // end main

  /**
    * Read the configuration file, falling back to a temporary copy,
    * save it back, and load the advertising configuration files.
    * Missing or unreadable configuration files are logged; other
    * exceptions are kept in {@link #configError} and {@link #adError}
    * and reported once the listener has been started.
    */
   private void loadConfiguration() {


      AppConfig.initInstallPaths(base);

      try {
         try {
            // Only a missing primary file tries the .tmp copy; if that is missing too, defaults
            // are used.
            AppConfig.reloadConfig();
         } catch (FileNotFoundException e) {
            System.out.println("Looking for temp config file.");
            AppConfig.loadConfigFile(AppConfig.configFile + ".tmp");
         }
      } catch (FileNotFoundException e) {
         AppConfig.stdout.println("No configuration file " + 
            AppConfig.configFile + "; using defaults.");
      } catch (IOException e) {
         AppConfig.stderr.println("Unable to read configuration file " + 
            AppConfig.configFile + ": ");
         e.printStackTrace(AppConfig.stderr);
      } catch (Exception e) {
         configError = e;
      }

      try {
         // Runs even when loading failed, so the file is written with the current values, possibly
         // defaults.
         AppConfig.saveConfig();
      } catch (Exception e) {
         BugReport.reportError(e, "while saving configuration information");
      }

      try {
         // If an earlier load throws, the later ones are skipped; AdCounters then keeps its
         // previous, possibly empty, entries.
         HtmlFilter.loadDatabase();
         AdCounters.loadConfig();
         AdStats.loadAliases();
      } catch (FileNotFoundException e) {
         AppConfig.stderr.println("Cannot find advertising configuration file " +
               e.getMessage() + "; continuing.");
      } catch (Exception e) {
         adError = e;
      }
   }   // end loadConfiguration()

  /**
    * Create a ConnectionListener on the listen port and run it.
    * If we can't listen on the port, tell the user and uninstall.
    * If the listener stops with an error, start interMute again
    * with <code>-restart</code> and exit.
    */
   public void run() {
      ConnectionListener connectionListener = null;

      try {
         connectionListener = new ConnectionListener(AppConfig.listenPort);
      } catch (BindException e) {
         String body = WinExt.isXP() ? 
             Cop.getLocalizedString("interMute.port_xp")
           : Cop.getFormattedMessage("interMute.port_body",
              "" + AppConfig.listenPort);
         WinExt.messageBox(Cop.getLocalizedString("interMute.port_header"),
            body, WinExt.OPT_ICON_STOP | WinExt.OPT_SERVICE_NOTIFICATION);
         ProxyConfigurator.uninstallAndExit(true);
      } catch (IOException e) {
         AppConfig.stderr.println(e + " while creating or accepting connection");
         ProxyConfigurator.uninstallAndExit(true);
      }

      // accept connections until the listener stops
      connectionListener.run();

      // The icon and proxies are removed before the new process starts with -restart.
      if (connectionListener.getError() != null) {
         WinExt.messageBox(Cop.getLocalizedString("interMute.restart_header"), 
            Cop.getLocalizedString("interMute.restart_body"), 
            WinExt.OPT_ICON_STOP | WinExt.OPT_SERVICE_NOTIFICATION);
         System.err.println("restarting: " + AppConfig.installDir + "\\" +
            Cop.executableName);
         WinExt.RemoveIcon();
         ProxyConfigurator.uninstall(true, false);
         try {
            // A failed restart is ignored; the process still exits with status 0.
            Runtime.getRuntime().exec(AppConfig.installDir + "\\" +
                  Cop.executableName + " -restart");
         } catch (Throwable e) { }

         System.exit(0);
      }
   }

   /**
     * Read the configuration, install the icon and the proxies, and
     * start the listener thread.  Called on interMute startup.
     */
   private interMute(String base, boolean restart) {
      this.base = base;
      this.restart = restart;
      // Published before loading, so configuration code can reach this instance.
      AppConfig.interMuteInstance = this;
      loadConfiguration();

      // A port of 0, from neither config nor -port, or an explicit "-port 0", falls back to the
      // default.
      if (AppConfig.listenPort == 0) {
         AppConfig.listenPort = AppConfig.defaultPort;
      }

      try {
         // An installIcon result of 1 exits with status 0 before proxies or the listener start.
         if (WinExt.installIcon() == 1) System.exit(0);
         // Without a standard license both output streams go to the log stream.
         if (AppConfig.licenseStatus != AppConfig.LICENSE_STANDARD) {
            AppConfig.stdout = AppConfig.stderr = WinExt.getLogStream();
         }
         WinExt.initBaseUrls();
      } catch (Throwable t) {
         t.printStackTrace(AppConfig.stdout);
         // Status 5 means icon or URL setup failed.
         System.exit(5);
      }

      // A normal start passes true; a -restart start passes false.
      ProxyConfigurator.installProxies(restart ? false : true);
      listener = new Thread(LogThreadGroup.group, this,
          "interMute listener (" + AppConfig.listenPort + ")");
      listener.start(); 
      if (AppConfig.viewUrlBackup != null) {
         WinExt.openUrl(AppConfig.viewUrlBackup);
      }
      // Load errors are reported only after the listener has started.
      if (configError != null) {
         BugReport.logBugReport(configError, "while parsing config file",
            AppConfig.installDir);
      }
      if (adError != null) {
         BugReport.logBugReport(adError, "while parsing config.adfilt",
            AppConfig.installDir);
      }
   } // end constructor
}
