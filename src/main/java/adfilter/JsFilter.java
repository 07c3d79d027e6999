/*
 * Buffers a whole JavaScript response, puts a stub script in front of it, and rewrites cookie,
 * referrer, applet and window-opening code in place before serving the bytes back as a stream. The
 * constructor does all of the work: it reads and closes the underlying stream, then runs the Java,
 * popup, cookie and referrer filters over one ByteSearchBuffer, each one only when the filter set
 * reports its flag for the URL. Every rewrite keeps the byte count unchanged, so the stub header
 * is the only size change, and the constructor adds it to Content-Length.
 */
package adfilter;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;

class JsFilter extends FilterInputStream
{
   // Stub script prepended to every filtered script.  It defines the iM*
   // stand-ins that the filters below write in place of cookies, referrers
   // and popup windows.
   static String adSubtractScript =
       "<!-- // Start of PageScrub JavaScript block; you can ignore this.\n" +
       "     // It is used when PageScrub blocks cookies or pop-up windows.\n" +
       "document.iMokie = \"cookie blocked by PageScrub\";\n" +
       "document.iMferrer = \"referrer blocked by PageScrub\";\n" +
       "function iMwin() {\n"+
       "\tthis.location = \"\";\n" +   
       "\tthis.frames = new Array(9);\n" +   
       "\tthis.frames[0] = this;\n" +   
       "\tthis.frames[1] = this;\n" +   
       "\tthis.frames[2] = this;\n" +   
       "\tthis.frames[3] = this;\n" +   
       "\tthis.frames[4] = this;\n" +   
       "\tthis.frames[5] = this;\n" +   
       "\tthis.frames[6] = this;\n" +   
       "\tthis.frames[7] = this;\n" +   
       "\tthis.frames[8] = this;\n" +   
       "\tthis.length = 0;\n" +   
       "}\n" +    
       "// End of PageScrub JavaScript block. -->\n";

   /**
    * The same stub wrapped in a script element. The constructor below prepends only headerBytes.
    */
   static String wrappedScript =
         "<script language=\"JavaScript\">\n" + adSubtractScript + "</script>\n";

   static byte[] headerBytes = null;
   static byte[] wrappedBytes = null;
   static {
      headerBytes = (new ByteArrayBuilder(adSubtractScript)).toByteArray();
      wrappedBytes = (new ByteArrayBuilder(wrappedScript)).toByteArray();
   }

   /**
    * Command-line harness. The optional first argument is the install path. Standard input is
    * filtered as if it were fetched from a fixed example URL with no headers, and each resulting
    * line is printed.
    */
   public static void main(String arg[])
   {
      try {
        AppConfig.initInstallPaths(arg.length>0 ? arg[0] : null);
        AppConfig.reloadConfig();
        LineReader rdr = new LineReader(new JsFilter(
            new URL("http://www.pagescrub.example"),
            "http://www.pagescrub.example", System.in, null));
        String line;
        while ((line = rdr.readLine()) != null) {
           AppConfig.stdout.println(line);
        }
      }
      catch (Exception e) {
        e.printStackTrace(AppConfig.stdout);
      }
   }

   /**
    * Collects the header and the raw body during construction; read never uses it.
    */
   ByteArrayOutputStream buffer;
   /**
    * Holds a 1024-byte read chunk during construction, then the complete filtered content that
    * read serves.
    */
   byte[] data;
   /**
    * Index of the next byte that read returns; position == data.length means end of stream.
    */
   int position;
   /**
    * Scratch array that lets the one-byte read reuse the bulk read.
    */
   byte[] singleByte = new byte[1];

   /**
    * For each hit of document.cookie, bytes 9 and 10 (the 'c' and first 'o') are overwritten,
    * giving document.iMokie, which the stub script defines. The match no longer exists afterwards,
    * so searching again from the same idx moves on to the next hit and the loop ends after the
    * last one. Each hit is logged with its offset.
    */
   public static void filterCookies(URL url, ByteSearchBuffer searchBuf)
   {
      byte[] data = searchBuf.data;
      int idx = 0;
      while ((idx = searchBuf.indexOfIgnoreCase("document.cookie", idx)) >= 0) {
         data[idx + 9] = 'i';
         data[idx + 10] = 'M';
         AdStats.logRequest(url, "Cookies",
                            "embedded in JavaScript at offset " + idx);
      }
   }

   /**
    * Uses the same in-place trick on document.referrer. Bytes 9 and 10 become iM, leaving
    * document.iMferrer, which the stub defines. Unlike cookie hits, these are not logged.
    */
   public static void filterReferrers(URL url, ByteSearchBuffer searchBuf)
   {
      byte[] data = searchBuf.data;
      int idx = 0;
      while ((idx = searchBuf.indexOfIgnoreCase("document.referrer", idx)) >= 0) {
         data[idx + 9] = 'i';
         data[idx + 10] = 'M';
      }
   }

   /**
    * Turns <applet into <iMplet by overwriting bytes 1 and 2. This keeps the length the same, and
    * the tag can no longer match on the next search from idx.
    */
   public static void filterApplets(URL url, ByteSearchBuffer searchBuf)
   {
      byte[] data = searchBuf.data;
      int idx = 0;
      while ((idx = searchBuf.indexOfIgnoreCase("<applet", idx)) >= 0) {
         data[idx + 1] = 'i';
         data[idx + 2] = 'M';
         AdStats.logRequest(url, "Java",
                            "embedded in JavaScript at offset " + idx);
      }
   }

   private static final int min(int a, int b) { return a < b ? a : b; }

   /**
    * Works in two passes over the shared bytes. While idxWindowOpen is non-negative, it finds each
    * window.open. Once that search fails, idxWindowOpen stays -1 and bare open is searched
    * instead. Each call, from its name through its matching close paren, is overwritten with new
    * iMwin() padded with spaces, so the byte count is kept.
    */
   public static void filterPopups(URL url, ByteSearchBuffer searchBuf)
   {
      // Scan for window.open first, then for a bare open
      byte[] data = searchBuf.data;
      int idxWindowOpen = 0, idxOpen = 0;

      while (true) {
        int idx = -1;
        boolean found = false;
        if (idxWindowOpen >= 0) {
          idx = idxWindowOpen = searchBuf.indexOf("window.open", idxWindowOpen);
          // found is true exactly when a match exists. The pre-increment makes the next search
          // start one byte past the match, so the loop always advances.
          found = idx >= 0 && ++idxWindowOpen > 0;
        }
        if (!found) {
          if (idxOpen < 0)
             break;
          idx = idxOpen = searchBuf.indexOf("open", idxOpen);
          if (idx < 0 || ++idxOpen <= 0)
             break;
        }

        // A bare open must not be a member call and must be followed by
        // an open paren
        if (idxWindowOpen < 0
            && (searchBuf.previousNonWhitespace(idx) == '.'
                || searchBuf.nextNonWhitespace(idx + 4) != '(')) {
            continue;
        }

        // findClosingParen returns 0 when no balanced close paren exists. A real match can never
        // be 0, because the scan starts on a letter at idx.
        int endIdx = findClosingParen(searchBuf, idx);
        // With no close paren, scanning stops entirely and the rest of the buffer is left as it
        // is.
        if (endIdx == 0) {
          // Log the error
          AppConfig.stdout.println(url.getHost() + ": Popups: no close-paren "
                         + "starting at idx " + idx + ": "
                         + new String(data, 0, idx, min(60, searchBuf.length - idx)));
          break;
        }

        // The replacement new iMwin() takes 11 bytes, and spans shorter than 12 are logged and
        // skipped. For example, window.open(u) spans 14 bytes and is rewritten, while open(x)
        // spans 7 and stays.
        if (endIdx - idx + 1 < 12) {
          // Log the error: not enough space available
          AppConfig.stdout.println(url.getHost() + ": Popups: not enough space at "
                   + "idx " + idx + ": " + new String(data, 0, idx, endIdx - idx + 1));
          continue;
        }

      AdStats.logRequest(url, "Popups",
                            new String(data, 0, idx, min(60, endIdx - idx + 1)));

        // We're now positioned exactly on the first character of the
        // expression we want to overwrite.  We'll replace the
        // expression with new iMwin() and space out the remainder.
      data[idx + 0] = 'n';
      data[idx + 1] = 'e';
      data[idx + 2] = 'w';
      data[idx + 3] = ' ';
      data[idx + 4] = 'i';
      data[idx + 5] = 'M';
      data[idx + 6] = 'w';
      data[idx + 7] = 'i';
      data[idx + 8] = 'n';
      data[idx + 9] = '(';
      data[idx + 10] = ')';
      // Blanks the bytes from idx + 11 through endIdx. For window.open(u) at idx 0, endIdx is 13,
      // so bytes 11 to 13 become spaces, and the old arguments disappear without shifting
      // anything.
      for (int i = idx + 11; i <= endIdx; i++) {
          data[i] = ' ';
      }
      }
   }

   //
   // read()
   //
   // Basic method to read a byte.
   //
   public int read() throws IOException
   {
      // Masks the byte to 0..255, so a 0xFF byte is not confused with the -1 end marker.
      int res = read(singleByte, 0, 1);
      return res == -1 ? res : singleByte[0] & 0xff;
   }
   
   //
   // read()
   //
   // Basic method to read into a buffer.  Doesn't do any filtering.
   //
   public int read(byte buf[], int off, int len) throws IOException
   {
      if (AppConfig.debugHtmlFilter) {
        AppConfig.stderr.println("JSFilter.read(buf, " + off + ", " + len + "): ");
        AppConfig.stderr.println("   " + data.length + " avail, " + position + " read");
      }
      // Serves bytes that were already filtered in the constructor. It returns -1 at the end and
      // clamps len to what remains, so a call never copies past data.
      if (position == data.length)
         return -1;
      if (len > data.length - position)
         len = data.length - position;

      if (AppConfig.debugHtmlFilter)
        AppConfig.stderr.println("   " + len + " bytes from " + position);
      System.arraycopy(data, position, buf, off, len);
      position += len;
      return len;
   }

   /**
    * Parser states for findClosingParen: outside or inside a quoted literal.
    */
   private final static int STATE_NORMAL = 0;
   private final static int STATE_IN_STRING = 1;

   //
   // findClosingParen()
   //
   // Implements a very rudimentary Javascript parser so that we do the
   // right thing if there are close parens embedded within string literals
   // or within parentheticals.
   //
   private static int findClosingParen(ByteSearchBuffer searchBuf, int idx)
   {
      // Scans from idx, counting parens. It returns the index of the ')' that brings the count
      // back to zero. It returns 0 when a ')' comes before any '(', when a backslash is the last
      // byte, or when the buffer ends first. For example, open('a)b') returns the final ')',
      // because the quoted one is skipped.
      byte[] data = searchBuf.data;
      int parenCount = 0;
      int state = STATE_NORMAL;
      byte startChar = 0;
   
      for (int j = idx; j < searchBuf.length; j++) {
         if (state == STATE_NORMAL) {
           switch (data[j]) {
           case '(':
              parenCount++;
              break;
           case '\"':
           case '\'':
              state = STATE_IN_STRING;
              // The literal is closed only by the same quote character, so a ' inside "..." is
              // ignored.
              startChar = data[j];
              break;
            case ')':
              if (--parenCount < 0) {
                return 0;
              }
              else if (parenCount == 0)
                return j;
              break;
            // Outside strings, a backslash also skips the next byte; a trailing backslash counts
            // as no match.
            case '\\':
              if (j + 1 < searchBuf.length) {
                ++j;
              }
              else return 0;
              break;
           }
        }
        else if (state == STATE_IN_STRING) {
           switch (data[j]) {
           case '\"':
           case '\'':
              if (data[j] == startChar) {                 
                state = STATE_NORMAL;
              }
              break;
           case '\\':
              // Skip a character; so that if we have \" we don't
              // see the " and terminate the string.
              if (j + 1 < searchBuf.length) {
                ++j;
              }
              else return 0;
              break;
           default:
              break;
           }
        }
        else {
           // Unknown parser state
           BugReport.logException(new Exception("Unknown state " + state + " in JSFilter at offset " + idx + "/" + j));
           System.out.println("unknown state " + state);
        }
     }

     // We didn't match
     return 0;
   }

   public JsFilter(URL url,
                   String urlString,
                   InputStream is,
                   Hashtable headers)
                   throws IOException
   {
      // Reads the entire input eagerly, so construction blocks until the source stream ends.
      super(is);
      buffer = new ByteArrayOutputStream();
      // The header sits in the same buffer as the body, so the filters below scan it too, and
      // Content-Length must grow by its length.
      buffer.write(headerBytes);
      if (headers != null) {
         String length = (String)headers.get("Content-Length");
         if (length != null) {
            try {
               // Adds the header length to the declared length. Because the filters never change
               // the size, the result stays exact. A non-numeric value is left untouched.
               headers.put("Content-Length",
                            Integer.toString(
                              Integer.parseInt(length.trim()) +
                              headerBytes.length));
            }
            catch (NumberFormatException e) {
            }
         }
      }

      // Read raw bytes
      data = new byte[1024];
      int count;

      // Copies until read returns 0 or -1.
      while ((count = is.read(data, 0, data.length)) > 0) {
         buffer.write(data, 0, count);
      }
      is.close();

      // Filter
      data = buffer.toByteArray();
      position = 0;

      // Each flag is checked separately for this URL, so any combination of the four filters can
      // run.
      boolean enableApplets = AppConfig.filterSet.isFilteredUrl(url, FilterRules.JAVA_FLAG);
      boolean enablePopups = AppConfig.filterSet.isFilteredUrl(url, FilterRules.POPUP_FLAG);
      boolean enableCookies = AppConfig.filterSet.isFilteredUrl(url, FilterRules.COOKIE_FLAG);
      boolean enableReferrers =
                   AppConfig.filterSet.isFilteredUrl(url, FilterRules.REFER_FLAG);

      // The filters run in this order, and each one sees the edits of those before it through the
      // same searchBuf.
      ByteSearchBuffer searchBuf = new ByteSearchBuffer(data, data.length, false);

      if (enableApplets) {
         filterApplets(url, searchBuf);
      }
      if (enablePopups) {
         filterPopups(url, searchBuf);
      }
      if (enableCookies) {
         filterCookies(url, searchBuf);
      }
      if (enableReferrers) {
         filterReferrers(url, searchBuf);
      }
   }
}
