/*
 * Contacts an update server, sends install, license and notification counters as a query string,
 * and acts on the tagged text reply. run first calls checkForUpdate, which may save a new prompt,
 * write data files, replace the ad database or change settings. It then loads the saved prompt and
 * either flags it through WinExt or shows it in a dialog. The static copInfo set by checkForUpdate
 * is what markChecked reads. lastQueryTime, set whenever a query string is built, skips the
 * request if a query was built within the last hour.
 */
package adfilter;

import java.awt.Frame;
import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;

class UpdateChecker implements Runnable
{
   // Receive data from query
   private static final int IDLE = 1;   // initial
   private static final int AWAIT_PROMPT = 2;   // received [Message], no data yet
   private static final int AWAIT_URL = 3;   // awaiting URL line
   private static final int READ_MESSAGE = 4;   // reading message body
   private static final int AWAIT_BYTE_COUNT = 5;   // received [...Bytes], no data yet
   private static final int AWAIT_KEY = 6;   // received [KeyValue], no data yet
   private static final int AWAIT_VALUE = 7;   // received key, awaiting value
   private static final int AWAIT_HEADER = 8;   // received [Format], no header yet
   private static final int READ_BUTTONS = 9;   // reading button=value lines

   /**
    * The prompt the UI works from. run replaces it with the saved copy, and so does each message
    * block the server sends.
    */
   static UpdatePrompt currentUpdate = new UpdatePrompt();     // Current update prompt
   private static Cop copInfo = null;
   /**
    * Seconds since the epoch when buildQuery last ran. It starts at 0, so the first check is never
    * throttled.
    */
   private static long lastQueryTime = 0;

   /**
    * A null saved prompt clears the indicator and a snoozed one changes nothing. An enabled prompt
    * turns the indicator on; a disabled one is shown at once in a non-modal dialog, and a failed
    * config save is ignored.
    */
   public void run()
   {
      checkForUpdate();
      UpdatePrompt update = UpdatePrompt.load();
      if (update == null) {
         WinExt.SetUpdate(0);
      }
      else if (update.isSnoozed()) {
         ;
      }
      else {
         currentUpdate = update;
         if (currentUpdate.isEnabled()) {
            WinExt.SetUpdate(1);
         }
         else {
            WinExt.SetUpdate(0);
            (new MessageDialog(new Frame(), false)).show();
            // remove current message
            AppConfig.messageTimestamp = System.currentTimeMillis() / 1000;
            try {
               AppConfig.saveConfig();
            }
            catch (Exception ex) {
            }
         }
      }
   }

   //
   // checkForUpdate()
   //
   private void checkForUpdate()
   {
      // Must be set before markChecked runs, because markChecked reads the static copInfo.
      copInfo = Cop.getInstance();
      long start = System.currentTimeMillis() / 1000;

      // If last query was < 1 hour ago, don't do it again
      if (start - lastQueryTime < 60*60) {
         // Within the hour the notification stamps still advance to now, even though this call
         // sends nothing.
         markCheckedNow();
         return;
      }

      // Don't check server updates during "grace period"
      if (start - AppConfig.lastUpdate < AppConfig.serverPushoff)
        return;
      // Both grace checks compare seconds. No request is made until serverPushoff has passed since
      // the last successful contact, or until startPushoff has passed since install.
      if (start - AppConfig.installTime < AppConfig.startPushoff)
        return;

      // Allow early termination if there are no new notifications
      if (!copInfo.notifyAds && !copInfo.notifyUpdate &&
          !copInfo.notifyCclub && !copInfo.notifyOem)
         return;

      byte content[] = null;
      String query;

      try {
         // Syscheck is allowed here, so registry values can go out on a scheduled check.
         query = buildQuery(copInfo, false, true);

         URL url = new URL(Cop.updateUrl + "?" + query);
         HttpConnection conn = new HttpConnection(url);
         // A non-200 response leaves lastUpdate, pushCount and the notification stamps untouched.
         if (conn.getResponseCode() != 200) {
            return;
         }
         content = conn.getContent();
      }
      catch (Exception e) {
         System.out.println(e);
      }
      // After a failed request content stays null, so nothing below runs and no counters change.
      if (content == null)
         return;

      // Mark the fact that we've successfully contacted the server
      AppConfig.lastUpdate = start;
      // Counts successful contacts; the count is sent back as push_count on the next query.
      ++AppConfig.pushCount;

      // Mark that all the notifications we might have sent along have been
      // delivered, so we should clear the counts.
      markChecked(start);

      // Scan for messages from server
      LineReader2 reader = new LineReader2(content);
      String line = null;

      // Line-driven state machine. A [..] tag line picks the phase, and the lines after it are
      // read according to that phase until the next tag.
      int phase = IDLE;

      String currTag = null;
      // Kept across tags, so a message without its own URL reuses the last one.
      String currUrl = null;
      String msgText = null;
      String settingKey = null;
      StringBuffer message = null;
      // Kept across tags. Bytes from a Bytes block that were not written to a file stay here for a
      // later db message.
      byte bytes[] = null;
      // Template from the last Format block. It is kept across tags, so later messages reuse its
      // header and buttons.
      UpdatePrompt newUpdate = null;

      try {
         while ((line = reader.readLine()) != null) {
            // See if it's a tag
            if (line.startsWith("[") && line.endsWith("]")) {
               // Flush any pending data                  
               if (phase == READ_MESSAGE) {
                   // A message block is acted on only when the next tag line arrives; one still
                   // open at the end of the content is never saved. Tags containing URL give type
                   // 4. Tags containing db give 1 when bytes were received, otherwise -1, which
                   // skips saving.
                   int msgType = 0;
                   if (currTag.indexOf("URL") >= 0)
                      msgType = 4;
                   else if (currTag.indexOf("db") >= 0) {
                      msgType = bytes == null ? -1 : 1;
                   }

                   // If we're to save, do it
                   if (msgType != -1) {
                      // Without a Format block, the prompt gets a localized header and two
                      // buttons: one leading to currUrl and one with an empty value.
                      if (newUpdate == null) {
                        currentUpdate = new UpdatePrompt(
                          Cop.getLocalizedString("Update.header"),
                          msgText, currUrl, message.toString());
                        currentUpdate.setButton(
                          Cop.getLocalizedString("Update.now"),
                          currUrl);
                        currentUpdate.setButton(
                          Cop.getLocalizedString("Update.later"), "");
                      }
                      else {
                        currentUpdate = new UpdatePrompt(newUpdate,
                                                         msgText, currUrl,
                                                         message.toString());
                      }

                      // A noblink tag disables the prompt, which makes run show it in a dialog
                      // instead of flagging it.
                      if (currTag.indexOf("noblink") >= 0) {
                         currentUpdate.setEnabled(false);
                      }
                      currentUpdate.save();
                   }

                   // If we're to sound the prompt, do so
                   if (msgType == 6) {
                     WinExt.openUrl(currUrl);
                   }
                   else if (msgType == 1
                       && currTag.indexOf("db") > 0) {
                     // The database is updated from the bytes as read through XorInputStream and
                     // then saved. The bytes as received are also written to adFilterFileAlt.
                     try {
                        HtmlFilter.updateDatabase(
                          "AdDatabaseUpdate",
                          new LineReader(new XorInputStream(
                             new ByteArrayInputStream(bytes), true)));
                        HtmlFilter.saveDatabase();
                        FileOutputStream fos = new FileOutputStream(
                                          AppConfig.adFilterFileAlt);
                        fos.write(bytes);
                        fos.close();
                     }
                     catch (ConfigException e) {
                        System.out.println(e);
                     }
                     catch (IOException e) {
                        System.out.println(e);
                     }
                   }

                   try {
                     Thread.sleep(100L);
                   }
                   catch (InterruptedException e) {}
               }

               // note: if (phase == IDLE), we discard previous data
               phase = IDLE;

               // Switch tags
               currTag = line; msgText = null;
               message = new StringBuffer(512);

               // The substrings are checked in this order, so a tag containing both Message and
               // Bytes is treated as a message.
               if (currTag.indexOf("Message") >= 0) {
                  phase = AWAIT_PROMPT;
               }
               else if (currTag.indexOf("Bytes") >= 0) {      // binary data
                  phase = AWAIT_BYTE_COUNT;
               }
               else if (currTag.indexOf("KeyValue") >= 0) {   // Updating a key/value pair
                  phase = AWAIT_KEY;
               }
               else if (currTag.indexOf("Format") >= 0) {   // Getting display options
                  phase = AWAIT_HEADER;
               }

               continue;
            }

            switch (phase) {
            case IDLE:
               ;
               break;
            case AWAIT_PROMPT:      // got message, no key/values yet
               // line is the message prompt
               msgText = line;
               // URL tags expect one more line holding the link before the body lines.
               if (currTag.indexOf("URL") >= 0)
                  phase = AWAIT_URL;
               else
                  phase = READ_MESSAGE;
               break;
            case AWAIT_URL:      // pending URL
               // line is url
               if (line.indexOf("://") >= 0) {
                  // A line without :// drops the block to IDLE, so that message is never saved.
                  currUrl = line;
                  phase = READ_MESSAGE;
               }
               else
                  phase = IDLE;
               break;
            case READ_MESSAGE:      // got URL
               // line is message
               if (message.length() > 0)
                  message.append("\n");
               // Body lines are joined with newlines, with no trailing one.
               message.append(line);
               break;
            case AWAIT_BYTE_COUNT:      // binary data, no bytes yet
               // line is how many bytes to follow
               try {
                  // The count line is followed by exactly that many raw bytes. A short read sets
                  // bytes to null, and a non-numeric count leaves bytes as it was.
                  int count = Integer.parseInt(line);
                  bytes = new byte[count];
                  if (count != reader.read(bytes, 0, count)) {
                     bytes = null;
                  }
               }
               catch (NumberFormatException e) {
               }
               String whereUpdate = null;
               // Tags containing cClub or aliases go straight to their files, and the bytes are
               // cleared. Any other Bytes tag keeps them for a later db message.
               if (currTag.indexOf("cClub")> 0)
                   whereUpdate = AppConfig.cclubFileAlt;
               else if (currTag.indexOf("aliases") > 0)
                   whereUpdate = AppConfig.aliasesFileAlt;

               if (whereUpdate != null && bytes != null) {
                   try {
                       FileOutputStream fos = new FileOutputStream(whereUpdate);
                       fos.write(bytes);
                       fos.close();
                       bytes = null;
                   }
                   catch (IOException e) {
                       System.out.println(e);
                       bytes = null;
                   }
               }

               // One count and payload per tag; later lines are ignored until the next tag.
               phase = IDLE;
               break;
            case AWAIT_KEY:      // key/value pair to set, no key yet
               // One key line, then one value line, per tag.
               settingKey = line;
               phase = AWAIT_VALUE;
               break;
            case AWAIT_VALUE:      // key/value pair, we have key
               // If applySetting throws ConfigException, reset is skipped and the pair is dropped.
               try {
                 OptionsListener item = Cop.createSettings();
                 AppConfig.applySetting(item, settingKey.trim(), line.trim());
                 item.reset();
               }
               catch (ConfigException e) {
                 ;
               }
               phase = IDLE;
               break;
            case AWAIT_HEADER:      // prompt header, no buttons yet
               // The first line after a Format tag is the header. The message fields are filled in
               // when a later message block copies this template.
               newUpdate = new UpdatePrompt(line, "", "", "");
               phase = READ_BUTTONS;
               break;
            case READ_BUTTONS:      // button text=value
                // Splits at the first =, so Later=a=b gives text Later and value a=b. Lines
                // without = are skipped.
                int idx = line.indexOf('=');
                if (idx >= 0)
                  newUpdate.setButton(line.substring(0, idx),
                                      line.substring(idx + 1));
               break;
            }
         }
      }
      catch (IOException e) {
      }

      // Saves the counters and stamps set above, even when reading the reply stopped on an
      // IOException.
      try {
         AppConfig.saveConfig();
      }
      catch (IOException e) {
         System.out.println(e);
      }
      catch (HttpException e) {
         System.out.println(e);
      }

      return;
   }

   // Build a user-info query string
   public static String buildQueryString()
   {
      // On-demand query. It adds the ad and update fields whatever the notify flags are, never
      // adds registry values, and still restarts the hourly throttle.
      return buildQuery(Cop.getInstance(), true, false);
   }

   private static String buildQuery(Cop copInfo, boolean onDemand,
                                    boolean allowSyscheck)
   {
      String query;
      // Version, build number and edition are joined with no separator.
      String productName = Cop.version + Cop.buildNumber
                         + Cop.edition;
      // refreshLicenseStatus returns an index into licenseStatusNames.
      String licenseStatus = AppConfig.licenseStatusNames[
                                AppConfig.refreshLicenseStatus()];

      long now = System.currentTimeMillis() / 1000;
      lastQueryTime = now;     // so that even if call fails, we delay after this

      // Numeric fields are added raw and text fields are URL-encoded. cook appears only when
      // freeLimit is non-zero, and regcode only when regCode is non-empty.
      query = "version=" + URLEncoder.encode(productName)
                + "&oem=" + URLEncoder.encode(AppConfig.oemId)
                + "&license=" + URLEncoder.encode(licenseStatus)
                + "&install_time=" + AppConfig.installTime
                + "&gmt_offset=" + Cop.timezoneOffset
                + "&as_id=" + URLEncoder.encode(AppConfig.asId)
                + "&locale=" + Cop.languageTag
                + "&activation_time=" + AppConfig.activationTime
                + (Cop.freeLimit == 0
                      ? "" : "&cook=" + AppConfig.cookieTrials)
                + "&install_delta=" + formatElapsed(AppConfig.installTime)
                + "&last_update=" + formatElapsed(AppConfig.lastUpdate)
                + "&push_count=" + AppConfig.pushCount
                + "&days_left=" + AppConfig.daysLeft
                + "&default_filters=" + AppConfig.filterSet.siteFilters.get("default")
                + ("".equals(AppConfig.regCode)
                        ? "" : ("&regcode=" + URLEncoder.encode(AppConfig.regCode)))
                + "&connection_type=" + URLEncoder.encode(AppConfig.connectionType)
                ;

      // onDemand adds the ad and update fields even when their notify flags are off; the OEM and
      // cclub fields need their flags.
      if (copInfo.notifyAds || onDemand) {
         query += "&ad_db_version=" +
                            URLEncoder.encode(AppConfig.adDbVersion) +
                  "&last_notify_ads=" + formatElapsed(AppConfig.lastNotifyAds);
      }
      if (copInfo.notifyUpdate || onDemand) {
         query += "&last_notify_update=" + formatElapsed(AppConfig.lastNotifyUpdate);
      }
      if (copInfo.notifyOem) {
         query += "&last_notify_oem=" + formatElapsed(AppConfig.lastNotifyOem);
      }

      // Totals are sent only when non-empty; markChecked clears them after a contact.
      if (copInfo.notifyCclub && AppConfig.cclubTotals.length() > 0) {
         query += "&cclub_totals=" + URLEncoder.encode(AppConfig.cclubTotals);
      }

      if (Cop.edition.equals("PRO") && AppConfig.trialFlagSet) {
        query += "&trial=" + URLEncoder.encode(AppConfig.trialFlag + "");
      }

      // Registry values go out only while sentUserInfo is false, and markChecked sets it on every
      // call.
      if (Cop.showSplash && !AppConfig.sentUserInfo
          && allowSyscheck) {
         query += "&" + RegistryConfig.encodeRegistryValues();
      }

      return query;
   }

   private static void markCheckedNow()
   {
      markChecked(System.currentTimeMillis() / 1000);
   }

   private static void markChecked(long time)
   {
      // Stamps time for each enabled notification kind, so the next query reports elapsed seconds
      // from here.
      if (copInfo.notifyAds)
         AppConfig.lastNotifyAds = time;     // second precision is OK

      if (copInfo.notifyUpdate)
         AppConfig.lastNotifyUpdate = time;     // second precision is OK

      if (copInfo.notifyOem)
         AppConfig.lastNotifyOem = time;     // second precision is OK

      if (copInfo.notifyCclub && AppConfig.cclubTotals.length() > 0)
         AppConfig.cclubTotals = "";

      // Set on every call, including the throttled path in checkForUpdate.
      AppConfig.sentUserInfo = true;
   }

   private static String formatElapsed(long since)
   {
      // Returns the seconds since since as a string: 0 for an unset time, and 1 when since is now
      // or later. For example, since = now - 90 gives 90.
      long now = System.currentTimeMillis() / 1000;

      if (since <= 0)
         return "0";

      long diff = now - since;
      return diff > 0 ? URLEncoder.encode(diff + "") : "1";
   }
}
