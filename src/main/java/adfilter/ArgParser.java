package adfilter;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
  * Simple parser for DOS-style commands with flags and arguments.
  */
public class ArgParser {
   private Hashtable table = new Hashtable();
   /**
    * A private sentinel matched by identity, so no flag name can collide with it; it holds any
    * text before the first flag.
    */
   private Object defaultKey = new Object();
   private char delimiter;
   private boolean ignoreCase;


   /**
     * Parse the command-line argument into a hashtable indexed on the
     * flag name, without any leading delimiter (e.g., "/").
     */
   private void parse(String arg) {
      Object key = defaultKey;
      String value = "";
      // Spaces come back as tokens and are appended, so spacing inside a value is kept.
      StringTokenizer tok = new StringTokenizer(arg, " ", true);
      while (tok.hasMoreTokens()) {
         final String word = tok.nextToken();
         // Only a leading delimiter starts a flag. The first one also stores the text so far under
         // defaultKey, which is therefore always present. A repeated flag overwrites the earlier
         // value.
         if (word.charAt(0) == delimiter) {
            // in a DOS command, the switch affects the next token.
            table.put(key, unquote(value.trim()));
            key = word.substring(1);
            value = "";
            // Flag names are lowercased only when ignoreCase is false; get and checkFlags follow
            // the same rule.
            if (!ignoreCase) {
               key = ((String)key).toLowerCase();
            }
            continue;
         }
         // turn escaped separators into themselves
         int k = 0;
         String newWord = word;
         // Removes the backslash, e.g. "a\/b" gives "a/b"; a word starting with "\/" is not taken
         // as a flag.
         while ((k = newWord.indexOf("\\" + delimiter, k)) >= 0) {
            newWord = newWord.substring(0, k) + newWord.substring(k+1);
         }
         value += newWord;
      }
      table.put(key, unquote(value.trim()));
   }

   /**
     * Remove a matched pair of quotes (", ') around an argument.
     */
   private static String unquote(String s) {
      final int length = s.length();
      // Strings of one character or less stay as they are, and only one matching pair is stripped.
      if (length > 1) {
         char c;
         if ((c = s.charAt(0)) == s.charAt(length-1) &&
                   (c == '"' || c== '\'')) {
            s = s.substring(1, length-1);
         }
      }
      return s;
   }

   public class ArgException extends Exception {
      ArgException(String message) { super(message); }
   }

   /**
     * Check the parsed flags against a specification such as "S N=s P:s":
     * a name ending in "=s" requires an argument, one ending in ":s"
     * allows one, and a bare name is a boolean flag.
     */
   private void checkFlags(String flags) throws ArgException {
      Hashtable flagTypes = new Hashtable();
      String rest;
      // Never null, since parse always stores a value under defaultKey.
      if ((rest = (String)table.get(defaultKey)).length() > 0) {
         throw new ArgException("Unexpected arguments: " + rest);
      }
      StringTokenizer tok = new StringTokenizer(flags);
      while (tok.hasMoreTokens()) {
         final String theFlag = tok.nextToken();
         String flag, flagType;
         // E.g. "N=s" gives flag "N" and type "=s"; "S" gives a boolean flag.
         if (!theFlag.endsWith(":s") && !theFlag.endsWith("=s")) {
            flagType = "";  flag = theFlag; // boolean flag
         } else {
            // requires/supports arguments
            flagType = theFlag.substring(theFlag.length()-2);
            flag = theFlag.substring(0, theFlag.length()-2);
         }
         // Must lowercase exactly as parse does, or the lookups below miss.
         if (!ignoreCase) {
            flag = flag.toLowerCase();
         }
         flagTypes.put(flag, flagType);
      }

      for (Enumeration e = table.keys(); e.hasMoreElements(); ) {
         Object key = e.nextElement();
         if (key == defaultKey) continue;
         String value = (String) table.get(key);
         // Unlisted flags are rejected; listed flags may be absent.
         String flagReq = (String) flagTypes.get(key);
         if (flagReq == null) {
            throw new ArgException("Invalid flag: "
                  + delimiter+key + " " + value);
         }

         // A ":s" flag passes both checks, with or without a value.
         if (flagReq.length() == 0 && value.length() > 0) {
            throw new ArgException("Boolean flag " + delimiter+key +
                  " has unexpected argument: " + value);
         }
         if (flagReq.startsWith("=") && value.length() == 0) {
            throw new ArgException("Flag " + delimiter+key +
                  " is missing its required argument");
         }
      }
   }

   /**
     * Returns the command-line argument associated with the flag.
     * @return the argument; null if the flag was not set.  An empty
     *   string is returned if the flag argument was specified, 
     *   but was empty or a boolean flag was specified
     */
   public String get(String name) {
      if (!ignoreCase) {
         name = name.toLowerCase();
      }
      return (String) table.get(name);
   }


   /**
     * An ArgParser test driver.  Reads command-line arguments, and prints
     * the table of flag/value pairs.
     */
   public static void main(String[] args) {
      ArgParser parser = null;
      String arg = "";
      for (int i = 0; i < args.length; i++) {
         arg += args[i] + " ";
      }
      try {
         parser = new ArgParser(arg, '/', false,
                               "S N=s R=s A=s P:s H:s F:s");
      } catch (ArgException e) {
         System.err.println(e.getMessage());
         return;
      } 

      for (Enumeration e = parser.table.keys(); e.hasMoreElements(); ) {
         Object key = e.nextElement();
         System.out.println("Key: |" + key + "|   Value: |" + parser.table.get(key) + "|");
      }
   }


   /**
     * Default parse:  separate at space, break on /, keep the case
     * of flag names.
     * @see #ArgParser(String arg, char del, boolean ignorecase)
     */
   public ArgParser(String arg) {
      // ignoreCase true here means flag names keep the case they were typed in.
      this(arg, '/', true); 
   } 

   /**
     * Create an argument table.
     * @param arg  argument string to parse
     * @param del  delimiter character
     * @param ignorecase  when false, flag names are converted to lower case
     */
   public ArgParser(String arg, char del, boolean ignorecase) {
      delimiter = del;
      ignoreCase = ignorecase;
      parse(arg);
   }

   /**
     * Create an argument table, and check validity.
     * @param arg  argument string to parse
     * @param del  delimiter character
     * @param ignorecase  when false, flag names are converted to lower case
     * @throws ArgException if the command line is invalid.
     */
   public ArgParser(String arg, char del, boolean ignorecase, 
         String flags) throws ArgException {
      this(arg, del, ignorecase);
      checkFlags(flags);
   }
} // end ArgParser
