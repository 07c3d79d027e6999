package adfilter;

import java.net.MalformedURLException;
import java.net.URL;

/**
  * Extend <code>java.net.URL</code> with user and password fields.
  */
class ProxyUrl {

   URL url;

   String user;

   String password;

   /**
     * A test driver.
     */
   public static void main(String[] args)  {
      try {
         LineReader in = new LineReader(System.in);
         for (String s; (s = in.readLine()) != null; ) {
            try {
               System.out.println("URL: " + new URL(s).toString());
               System.out.println("MyURL: " +  
                     (new ProxyUrl(s)).toString());
               URL me = (new ProxyUrl(s)).getUrl();
               System.out.println("   proto = " + me.getProtocol());
               System.out.println("   host = " + me.getHost());
               System.out.println("   port = " + me.getPort());
               System.out.println("   file = " + me.getFile());
               System.out.println("   ref = " + me.getRef());
            } catch (MalformedURLException e) {
               e.printStackTrace();
            }
         }
      } catch (Exception e) { 
         e.printStackTrace();
      }
   }

  /**
    * Return the parsed URL with user data removed.
    * @see #user
    * @see #password
    */
   public URL getUrl() {
      return url;
   }

  /**
    * Return <code>user</code> as typed in the URL.
  * @return <code>user</code>, if not <code>null</code>.
    */
   public String getUser() {
      return user;
   }

  /**
    * Do not convert <code>password</code>, but return it as typed
    * in the URL.
  * @return <code>password</code>, if not <code>null</code>.
    */
   public String getPassword() {
      return password;
   }
   
   /**
     * Return the url, reconstructed with the user and password.
     * Currently, no case translation is performed.
     */
   public String toString() {
      String ret = url.toString();
      if (user != null && password != null) {
         ret = "http://" + user + ":" + password
             + "@" + (ret.length() > 6 ? ret.substring(7) : "");
      }
      return ret;
   }

  /**
    * Parse a potential proxy url, perform simple sanity checks.
    * @throws MalformedURLException error
    */
   public ProxyUrl(String s) throws MalformedURLException {
      s = s.trim();
      int start, end, slash;
      try {
         if (!s.toLowerCase().startsWith("http://")
            || (start = s.indexOf(':', 7)) == -1
            || (end = s.indexOf('@', start)) == -1
            || (slash = s.indexOf('/', 7)) != -1 && slash < end) {
            ;
         } else {
            // The user ends at the first colon; the password runs to the first following '@', so
            // it may hold colons but not '@'.
            user = s.substring(7, start);
            password = s.substring(start+1, end);
            // The scheme keeps the case it was typed in.
            s = s.substring(0, 7) + s.substring(end+1);
         }
         url = new URL(s);
      } catch (StringIndexOutOfBoundsException e) {
         throw new MalformedURLException("invalid user/pass: " + s);
      }
   }
}
