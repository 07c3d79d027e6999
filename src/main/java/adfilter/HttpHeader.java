package adfilter;

/**
  * A class representing one HTTP header.  Instances of this class
  * represent a single HTTP header.
  */

final class HttpHeader {

   /**
     * Name of the http-header.  Note that the http-status-line 
     * is treated as a header by parsing.
     */
   public String name;

   /**
     * Value of the http-header, with no leading or trailing 
     * whitespace retained.
     */
   public String value;
 
   /**
     * Test driver.  Read lines from standard input, and print them as if they
     * were HTTP headers on standard out.
     */
   public static void main(String[] args) {
      try {
         LineReader in = new LineReader(System.in);
         for (String s; (s = in.readLine()) != null; ) {
            System.out.println((new HttpHeader(s)).toString());
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

  /** 
    * Convert a potentially dashed sequence of words to capitalize each word.
    */
   static String capitalize(String s) {
      // E.g. "content-TYPE" becomes "Content-Type".
      StringBuffer sb = new StringBuffer(s);
      int len = s.length();
      boolean upperNext = true;
      for (int i = 0; i < len; i++) {
         char c = sb.charAt(i);
         c = upperNext ? Character.toUpperCase(c)
               : Character.toLowerCase(c);
         // Only the first character and each character after a dash are uppercased.
         upperNext = c == '-';
         sb.setCharAt(i, c);
      }
      return sb.toString();
   }
         
   /**
     * Return "header-name: header-value", not ending in CRLF.
     */
   public String toString() { 
      return name + ": " + value;
   }

   /**
     * Parse the argument as an HTTP-header;
     * perform syntactic but not semantic analysis.
     * @param header  the line of text (not ending in CRLF or LF) 
     *                representing the header
     */
   public HttpHeader(String header) {
      int k = -1;
      try {
         k = header.indexOf(":");
      } catch (ArrayIndexOutOfBoundsException e) {
         throw new ArrayIndexOutOfBoundsException("header [" + header + "]");
      }

     // Checked before the colon split, so a status line is kept whole even if it holds a colon.
     if (header.startsWith("HTTP/")) {
        name = "http-status-line";
        value = header;
     } else if (k == -1) {
        name = "data";
        value = header;
     } else {
         // Split at the first colon only, e.g. "host: a:80" gives "Host" and "a:80".
         name = HttpHeader.capitalize(header.substring(0, k).trim());
         value = header.substring(k+1).trim();
         // One trailing semicolon is removed, e.g. "text/html;" gives "text/html".
         if (value.endsWith(";")) {
            value = value.substring(0, value.length() - 1).trim();
         }
    }
  } // constructor ..
}
