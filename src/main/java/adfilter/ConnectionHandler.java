package adfilter;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import netscape.security.PrivilegeManager;

final class ConnectionHandler implements Runnable {

  // Globals
  public static boolean beaconSent = false;
  public static boolean activationShown = true;
  public static boolean windowsUpdateChecked = false;
  public static boolean proxyWarningShown = false;
  public static int connectionCount = 0;
  public static long lastBeaconTime = 0;
  public static long lastBeaconAttempt = 0;

  // Structure definitions
  LineReader clientReader; // stream from user agent
  LineReader serverReader; // stream from webserver
  CrlfOutputStream clientWriter; // stream to user agent
  CrlfOutputStream serverWriter; // stream to webserver
  InputStream responseBody; // Stream through which filtered filter
                            // response flows.
  Socket clientSocket; // Active connection to user agent
  Socket serverSocket; // Active connection to url host

  String requestUrl;
  String lowerRequestUrl;

  int requestCount;
  int connectionId;

  // Constructor
  public ConnectionHandler(Socket clientSocket) {
    this.clientSocket = clientSocket;
    this.serverReader = null;
    this.clientReader = null;
    this.clientWriter = null;
    this.serverWriter = null;
    this.responseBody = null;
    this.serverSocket = null;

    this.lowerRequestUrl = "";
    this.requestUrl = "";

    this.requestCount = 0;
    this.connectionId = connectionCount++;
  }

  // Destructor
  public void finalize() {
    try {
      if (clientReader != null)
        clientReader.close();
    } catch (Exception e) {
    }
    try {
      if (serverReader != null)
        serverReader.close();
    } catch (Exception e) {
    }
    try {
      if (responseBody != null)
        responseBody.close();
    } catch (Exception e) {
    }
    try {
      if (serverWriter != null)
        serverWriter.close();
    } catch (Exception e) {
    }
    try {
      if (clientSocket != null)
        clientSocket.close();
    } catch (Exception e) {
    }
    try {
      if (serverSocket != null)
        serverSocket.close();
    } catch (Exception e) {
    }
  }

  public void run() {
    if (AppConfig.isNetscape) {
      PrivilegeManager.enablePrivilege("TerminalEmulator");
      PrivilegeManager.enablePrivilege("UniversalFileRead");
      PrivilegeManager.enablePrivilege("UniversalThreadAccess");
      PrivilegeManager.enablePrivilege("UniversalThreadGroupAccess");
      PrivilegeManager.enablePrivilege("30Capabilities");
    }

    // Coming into this function, we have a destructor that will clean
    // up all of these for us if we need it.
    try {
      // get streams from client
      if (AppConfig.clientKeepAlive)
        clientSocket.setSoTimeout(30000);
      clientReader = new LineReader(clientSocket.getInputStream());
      clientWriter = new CrlfOutputStream(clientSocket.getOutputStream());
    } catch (java.io.IOException e) {
      BugReport.reportError(e, "while setting up connection streams");
      return;
    }

    // The first thing we do when we get here is look for a request.
    // If there isn't one, we shutdown the thread.
    while (handleRequest()) {

      // The connection is kept alive: clean up only the server
      // objects and continue the main loop here.
      try {
        // cleanup server streams so we don't leave out of order stuff
        if (serverReader != null)
          serverReader.close();
        serverReader = null;
        if (responseBody != null)
          responseBody.close();
        responseBody = null;
        if (serverWriter != null)
          serverWriter.close();
        serverWriter = null;
        if (serverSocket != null)
          serverSocket.close();
        serverSocket = null;
      } catch (java.io.IOException e) {
        // A broken pipe is not logged
        if (!e.getMessage().equals("Broken pipe"))
          BugReport.logBugReport(e, "while closing server connection streams",
              requestUrl);
      }
    }

    try {
      // close streams from client
      if (clientWriter != null)
        clientWriter.close();
      clientWriter = null;
    } catch (java.io.IOException e) {
    }

    try {

      // done -- close all remaining streams
      if (clientReader != null)
        clientReader.close();
      clientReader = null;
      if (serverReader != null)
        serverReader.close();
      serverReader = null;
      if (responseBody != null)
        responseBody.close();
      responseBody = null;
      if (serverWriter != null)
        serverWriter.close();
      serverWriter = null;
      if (clientSocket != null)
        clientSocket.close();
      clientSocket = null;
      if (serverSocket != null)
        serverSocket.close();
      serverSocket = null;
    } catch (java.io.IOException e) {
      // A broken pipe is not logged
      if (!e.getMessage().equals("Broken pipe"))
        BugReport.logBugReport(e, "while closing connection streams",
            requestUrl);
    }
  }

  public static void readHeaders(LineReader reader, // LineReader to fetch data
                                                    // from
      Hashtable headers, // Hashtable to put headers into
      boolean show) // Whether to show headers
      throws IOException {
    // read headers
    String line; // Line contents
    while (((line = reader.readLine()) != null) && !line.equals("")) {
      HttpHeader h = new HttpHeader(line);
      String v = (headers != null) ? (String) headers.get(h.name) : null; // Any
                                                                          // prior
                                                                          // value
      if (v == null) {
        if (headers != null)
          headers.put(h.name, h.value);
      } else {
        if (headers != null)
          headers.put(h.name, v + "\r\n" + h.name + ": " + h.value);
      }
      if (show)
        AppConfig.stdout.println("   " + h);
    }
  }

  // Resolves all addresses of a host, trying a second time if the
  // first lookup fails.
  public static InetAddress[] resolveAddresses(String host)
      throws UnknownHostException {
    InetAddress[] addr;
    try {
      addr = MyInetAddress.getAllByName(host);
    } catch (UnknownHostException e) {
      // Retry once
      addr = MyInetAddress.getAllByName(host);
    }
    return addr;
  }

  // Connects to a host (proxy or server). Has proper fallback for
  // multiple IP addresses.
  public static Socket connectToHost(String server, int port, String type)
      throws UnknownHostException, IOException {

    String failures = "tried all of the " + type
        + "'s addresses:\n<ol>\n";

    // Resolve all of our IP addresses for the server
    InetAddress[] addr = resolveAddresses(server);

    // Normalize the port
    if (port < 0)
      port = 80;
    if (port > 65535)
      port %= 65536;

    // Try out each IP address, in order. The first one that works
    // wins.
    Socket server_socket = null;
    int i;
    for (i = 0; i < addr.length; i++) {
      try {
        server_socket = new Socket(addr[i], port);
        break;
      } catch (SocketException e) {
        if (addr.length == 1)
          throw e;
        else
          failures += "<li><b>" + addr[i].toString() + "</b>: "
              + e.getMessage() + "\n";
      }
    }

    // Throw on failure, including all of our previous exceptions.
    if (i == addr.length) {
      throw new SocketException(failures + "</ol>");
    }

    return server_socket;
  }

  // Figure out if a host is resolvable.
  private boolean isResolvable(String hostname) {
    try {
      resolveAddresses(hostname);
      return true;
    } catch (UnknownHostException e) {
      return false;
    }
  }

  // Reads a request body of the announced length from the client,
  // growing the buffer only as data actually arrives.
  private byte[] readRequestBody(int length) throws IOException {
    byte[] buf = new byte[Math.min(length, 8192)];
    ByteArrayOutputStream out = new ByteArrayOutputStream(buf.length);
    int remaining = length;
    while (remaining > 0) {
      int n = clientReader.read(buf, 0, Math.min(buf.length, remaining));
      if (n < 0)
        throw new EOFException("end of stream after "
            + (length - remaining) + " of " + length + " bytes");
      out.write(buf, 0, n);
      remaining -= n;
    }
    return out.toByteArray();
  }

  // Handle a single HTTP request. Returns true if the connection is
  // kept alive for another request and false otherwise.
  public boolean handleRequest() {
    requestCount++;
    Thread.currentThread().setName(
        (connectionId + ": Waiting for request #" + requestCount));

    if (AppConfig.debugRequest) {
      AppConfig.stdout.println(Thread.currentThread().getName());
    }

    // Determine the instruction from the web browser
    String anonymizerHost = null;
    String verb;
    String referer;
    URL url = null;

    String s;
    try {
      try {
        s = clientReader.readLine();
      } catch (IOException e) {
        // The client connection is gone, so we are done with it.
        if (AppConfig.debugRequest) {
          AppConfig.stdout
              .println(connectionId + ": KEEP-ALIVE: done after request #"
                  + (requestCount - 1));
        }
        return false;
      }
      if (s == null) {
        sendError(clientWriter, HttpURLConnection.HTTP_BAD_REQUEST,
            "Invalid request -- well, actually, no request at all.");
        return false;
      }

      Thread.currentThread().setName(s);

      int i = s.indexOf("http://");
      int j = s.indexOf("anonymizer.com/http://");
      if (j > i) {
        anonymizerHost = s.substring(i + 7, j + 14);
        s = s.substring(0, i) + s.substring(j + 15);
      }
      if (s.indexOf("anonymizer.com/cipher:") >= 0) {
        TrialDialog.showIfNeeded();
      }

      if (AppConfig.dispRequest) {
        AppConfig.stdout.println(s);
        if (s.toLowerCase().indexOf("adsubtract-local") == -1)
          AdStats.appendLog(s);
      }

      // While a bug report is pending, requests on non-Windows systems
      // are redirected to the bug report page.
      if (!AppConfig.isWindows) {
        if (BugReport.hasPendingReports()) {
          if (s.toLowerCase()
              .indexOf("http://adsubtract-local/bugs/show") == -1) {
            sendHeaders(clientWriter, HttpURLConnection.HTTP_MOVED_TEMP,
                "Location: http://AdSubtract-local/bugs/show");
            return false;
          }
        }
      }

      s = s.trim();
      i = s.indexOf(' ');
      j = s.lastIndexOf(' ');

      // Check the request for syntax -- there should be two spaces
      if ((i <= 0) || (j <= 0)) {
        sendError(clientWriter, HttpURLConnection.HTTP_BAD_REQUEST,
            "Invalid request -- too few fields in " + "\"" + s + "\"" + " ("
                + "i=" + (i) + " " + "j=" + (j) + ")");
        return false;
      }

      verb = s.substring(0, i).toUpperCase();

      // If there are two spaces, then there is a URL and a protocol
      if (i != j) {
        requestUrl = s.substring(i + 1, j);
        s = s.substring(j + 1);
      }

      // If there are only one space, there is no protocol
      else {
        requestUrl = s.substring(i + 1);
        s = "HTTP/0.9";
      }

      lowerRequestUrl = requestUrl.toLowerCase();

      // Relative URLs are coerced to absolute URLs on
      // AdSubtract-local.

      if (verb.equals("CONNECT")) {
        sendError(clientWriter, HttpURLConnection.HTTP_NOT_IMPLEMENTED, Cop
            .getFormattedMessage("Config.https",
                (AppConfig.listenPort + "")) + " "
            + Cop
                .getFormattedMessage("Config.correct_proxy",
                    Cop.supportEmail));
        return false;
      } else if (lowerRequestUrl.startsWith("ftp://")) {
        sendError(clientWriter, HttpURLConnection.HTTP_NOT_IMPLEMENTED, Cop
            .getFormattedMessage("Config.ftp",
                (AppConfig.listenPort + "")) + " "
            + Cop
                .getFormattedMessage("Config.correct_proxy",
                    Cop.supportEmail));
        return false;
      } else if (lowerRequestUrl.startsWith("http://127.0.0.1:"
          + AppConfig.listenPort)) {
        requestUrl = "http://AdSubtract-local" + requestUrl.substring(("http://127.0.0.1:" + AppConfig.listenPort).length());
        lowerRequestUrl = requestUrl.toLowerCase(); // fixup
      } else if (!lowerRequestUrl.startsWith("http://")) {
        if (requestUrl.startsWith("/"))
          requestUrl = "http://AdSubtract-local" + requestUrl;
        else
          requestUrl = "http://AdSubtract-local/" + requestUrl;
        lowerRequestUrl = requestUrl.toLowerCase(); // fixup
      }

      // OK, we have our URL. Let's try and create a URL object from
      // it.
      url = (new ProxyUrl(requestUrl)).getUrl();

      // We only understand HTTP protocol.
      if (url.getProtocol().equalsIgnoreCase("http") == false) {
        sendError(clientWriter, HttpURLConnection.HTTP_NOT_IMPLEMENTED,
            "Invalid request -- protocol " + url.getProtocol()
                + " not supported.");
        return false;
      }

      // Do we have a valid host field?
      else if (url.getHost() == null) {
        sendError(clientWriter, HttpURLConnection.HTTP_BAD_REQUEST,
            "Invalid request -- URL " + requestUrl + " does not contain "
                + "a valid host name.");
        return false;
      }

      // HTTP/1.1 requests are handled as HTTP/1.0. Remote requests
      // must be HTTP/1.0 or HTTP/0.9.
      if (s.equals("HTTP/1.1"))
        s = "HTTP/1.0";
      if (s.equals("HTTP/1.0") == false && s.equals("HTTP/0.9") == false
          && url.getHost().equalsIgnoreCase("AdSubtract-local") == false) {
        sendError(clientWriter, HttpURLConnection.HTTP_VERSION, Cop
            .getFormattedMessage("Config.bad_version", s)
            + " "
            + Cop
                .getFormattedMessage("Config.correct_version",
                    Cop.supportEmail));
        return false;
      }
    } catch (MalformedURLException e) {
      sendError(clientWriter, HttpURLConnection.HTTP_BAD_REQUEST,
          "Invalid request -- malformed URL " + requestUrl);
      return false;
    }

    // Number of header lines read from the client
    int headerLineCount = 0;

    // Read headers
    Hashtable requestHeaders;
    try {
      requestHeaders = new Hashtable();
      String line; // Line contents
      while ((line = clientReader.readLine()) != null) {
        headerLineCount++;
        if (line.equals(""))
          break;
        HttpHeader h = new HttpHeader(line);
        String v = (String) requestHeaders.get(h.name); // Any prior value
        if (v != null) {
          requestHeaders.put(h.name, v + "," + h.value);
        } else {
          requestHeaders.put(h.name, h.value);
        }
        if (AppConfig.dispHeaders)
          AppConfig.stdout.println("   " + h);
      }
      if (AppConfig.dispHeaders)
        AppConfig.stdout.println();
    } catch (IOException e) {
      sendError(clientWriter, HttpURLConnection.HTTP_INTERNAL_ERROR,
          "Cannot read HTTP headers from browser (" + headerLineCount + "): " + e);
      return false;
    }

    // Client is supposed to send content which we have to read as
    // well to maintain their side of the TCP connection
    byte[] data = null; // Data to send on
    int contentLength = 0;
    {
      String clength = (String) requestHeaders.get("Content-Length");

      if (clength != null) {
        try {
          contentLength = Integer.parseInt(clength.trim());
        } catch (NumberFormatException e) {
          sendError(clientWriter, HttpURLConnection.HTTP_BAD_REQUEST,
              "Invalid Content-Length header from web browser: [" + clength.trim() + "]");
          return false;
        }
      } else if (verb.equals("POST")) {
        sendError(clientWriter, HttpURLConnection.HTTP_BAD_REQUEST,
            "Invalid request -- POST with no content");
        return false;
      }
    }

    // if set, require user local to us
    if (AppConfig.onlyLocal) {
      if (clientSocket.getInetAddress().toString().indexOf("127.0.0.1") == -1) {

        String sell_msg = (AppConfig.trialOnly) ? Cop
            .getFormattedMessage("Config.sell_remote",
                Cop.supportEmail) : "";

        sendError(clientWriter, HttpURLConnection.HTTP_FORBIDDEN,
            Cop
                .getFormattedMessage("Config.bad_remote",
                    (clientSocket.getInetAddress() + ""))
                + " " + sell_msg);
        return false;
      }
    }

    // Check out user request url.

    // On non-Windows systems without a sufficient license, the first
    // request is redirected to the activation page.
    int licenseStatus = AppConfig.refreshLicenseStatus();
    boolean macActivation = ((AppConfig.isWindows == false) // isMac
        && (licenseStatus < AppConfig.LICENSE_STANDARD) && (activationShown == false));

    if (macActivation == true) {
      String postData = "";
      String contentType = (String) requestHeaders.get("Content-Type");
      int contentSemi;
      if ((contentType != null)
          && ((contentSemi = contentType.indexOf(';')) >= 0)) {
        contentType = contentType.substring(0, contentSemi).trim();
      }

      // Read the request body so it can be passed on to the
      // activation page.
      if (contentLength > 0) {
        try {
          data = readRequestBody(contentLength);
        } catch (IOException e) {
          sendError(clientWriter, HttpURLConnection.HTTP_INTERNAL_ERROR,
              "Cannot read HTTP content from browser: " + e);
          return false;
        } catch (OutOfMemoryError e) {
          sendError(clientWriter, HttpURLConnection.HTTP_INTERNAL_ERROR,
              "Cannot read HTTP content from browser (" + contentLength + "): "
                  + e);
          return false;
        }
      }

      if ((data != null) && verb.equals("POST")
          && ((contentType != null) && contentType.equals("application/x-www-form-urlencoded"))) {
        // POST case
        postData = "&method=POST&" + "data="
            + URLEncoder.encode(new String(data, 0));
      } else {
        // GET case
        int ques; // question mark index
        if ((ques = requestUrl.indexOf('?')) != -1) {
          postData = "&method=GET&" + "data="
              + URLEncoder.encode(requestUrl.substring(ques + 1));
          requestUrl = requestUrl.substring(0, ques);
        }
      }

      // Redirect the browser to the activation page
      sendHeaders(clientWriter, HttpURLConnection.HTTP_MOVED_TEMP,
          "Location: http://AdSubtract-local/config/activate?url="
              + URLEncoder.encode(requestUrl) + postData);
      activationShown = true;
      return false;
    } else if (licenseStatus < AppConfig.LICENSE_EVALUATION) {
      AppConfig.filteringPaused = true;
    }

    // The referer is used when deciding whether a request is an ad.
    referer = (String) requestHeaders.get("Referer");

    String urlPath;

    if (AppConfig.filteringPaused == false) {

      urlPath = url.getFile().toLowerCase();
      int qindex = urlPath.indexOf('?');
      if (qindex != -1)
        urlPath = urlPath.substring(0, qindex);

      // Handle transparent gifs, swf's, class files, etc. specially

      if (urlPath.endsWith(".gif")
          && HtmlFilter.isAd(url, requestUrl, referer)) {
        String contentTypeHeader = "Content-Type: image/gif\r\n";
        String trans_gif = "/t.gif";
        sendResource(clientWriter, HttpURLConnection.HTTP_OK,
            contentTypeHeader, trans_gif);
        // Remove any info about this from internal stats -- it's
        // not worth persisting.
        AdStats.clearStatsFor(url);
        return false;
      } else if (urlPath.endsWith(".swf")
          && HtmlFilter.isAd(url, requestUrl, ((referer != null)
              ? referer : requestUrl))) {
        String contentTypeHeader = "Content-Type: application/x-shockwave-flash\r\n";
        String trans_swf = "/t.swf";
        sendResource(clientWriter, HttpURLConnection.HTTP_OK,
            contentTypeHeader, trans_swf);
        // Remove any info about this from internal stats -- it's
        // not worth persisting.
        AdStats.clearStatsFor(url);
        return false;
      } else if (urlPath.endsWith(".class")
          && AppConfig.filterSet.isFilteredUrl(url, FilterRules.JAVA_FLAG)) {
        AdStats.logRequest(url, "Java",
            ("(URL .class) " + requestUrl));
        String message = Cop.getLocalizedString("Config.block_java");
        sendError(clientWriter, HttpURLConnection.HTTP_FORBIDDEN,
            message);
        // Remove any info about this from internal stats -- it's
        // not worth persisting.
        AdStats.clearStatsFor(url);
        return false;
      } else if (urlPath.endsWith(".mid")
          && AppConfig.filterSet.isFilteredUrl(url, FilterRules.SOUND_FLAG)) {
        AdStats.logRequest(url, "Backgrounds",
            ("(URL .mid) " + requestUrl));
        String body = Cop.getLocalizedString("Config.block_music");
        sendError(clientWriter, HttpURLConnection.HTTP_FORBIDDEN,
            body);
        // Remove any info about this from internal stats -- it's
        // not worth persisting.
        AdStats.clearStatsFor(url);
        return false;
      }
    }

    // Check if this is a windows update attempt
    if (AppConfig.isWindows) {
      if ((windowsUpdateChecked == false)
          && (AppConfig.noWarnW98Upd == false)
          && (url.getHost().toLowerCase()
              .indexOf("windowsupdate") >= 0)) {
        windowsUpdateChecked = true;
        int defaultRule = 3839;

        if (AppConfig.filterSet.isFilteredUrl(url, defaultRule) == true) {
          int result = WinExt.messageBox(
              Cop.getLocalizedString("Config.winupd_header"),
              Cop.getLocalizedString("Config.winupd_body"),
              WinExt.OPT_YES_NO | WinExt.OPT_ICON_EXCLAMATION | WinExt.OPT_SERVICE_NOTIFICATION);
          if (result == 6) {
            AppConfig.filterSet.setFilterBits("windowsupdate.microsoft.com", -1,
                false);
            AppConfig.filterSet.setFilterBits("windowsupdate.com", -1, false);
            if (AppConfig.filterSet.isFilteredUrl(url, defaultRule) == true) {
              AppConfig.filterSet.setFilterBits(url.getHost(), -1, false);
            }
            try {
              AppConfig.saveConfig();
              RegistryConfig.saveConfig();
            } catch (IOException e) {
              sendError(clientWriter, HttpURLConnection.HTTP_INTERNAL_ERROR,
                  "Cannot save configuration file while updating settings for microsoft.com.");
              return false;
            } catch (HttpException e) {
              BugReport.reportError(e,
                  "while saving config file for microsoft.com");
            }
          }
        }
      }
    }

    // Requests with an Expect header are refused.
    if (requestHeaders.get("Expect") != null) {
      sendError(clientWriter, 417, "Expectation Failed");
      return false;
    }

    // Filter Request Headers

    AppConfig.filterRequestHeaders(url, requestUrl, requestHeaders, null);

    // Remove headers that are not forwarded to the server.

    requestHeaders.remove("Proxy-Connection");
    stripHopHeaders(requestHeaders);
    requestHeaders.remove("Content-MD5");

    requestHeaders.remove("Upgrade");

    // Accept-Encoding is overridden only if the client sent one.

    if (requestHeaders.get("Accept-Encoding") != null)
      requestHeaders.put("Accept-Encoding", "gzip, deflate");

    // AOL clients may be sent through the AOL proxy
    String userAgent = (String) requestHeaders.get("User-Agent");
    boolean useAOLProxy = ((userAgent != null) && (userAgent.indexOf("AOL") >= 0));

    // Requests to the vendor's domains or to 'localhost' carry the
    // product's version and status in the request headers.

    if ((url.getHost().toLowerCase().endsWith("product.example"))
        || (url.getHost().toLowerCase().endsWith("vendor.example"))
        || (url.getHost().equals("localhost"))) {

      requestHeaders.put("iM-Running", (Cop.version
          + Cop.buildNumber + Cop.edition));
      String header = (String) requestHeaders.get("User-Agent");
      if (header == null)
        header = "";
      requestHeaders.put("User-Agent", header + " AdSubtract "
          + Cop.version + Cop.buildNumber
          + Cop.edition + AppConfig.platformTag + " " + "oem:"
          + AppConfig.oemId + " " + "license:"
          + AppConfig.licenseStatusNames[AppConfig.refreshLicenseStatus()]
          + " " + "install_time:" + AppConfig.installTime + " "
          + "gmt_offset:" + Cop.timezoneOffset + " " + "as_id:"
          + AppConfig.asId + " " + "locale:" + Cop.languageTag
          + " " + "activation_time:" + AppConfig.activationTime
          + (Cop.freeLimit == 0 ? "" : " cook:" + AppConfig.cookieTrials)
          + " " + "push_count:" + AppConfig.pushCount + " " + "days_left:"
          + AppConfig.daysLeft + " default_filters:"
          + AppConfig.filterSet.siteFilters.get("default")
          + ("".equals(AppConfig.regCode) ? "" : " regcode:" + AppConfig.regCode)
          + " " + "conn:" + AppConfig.connectionType
          + (Cop.edition.equals("PRO")
            && AppConfig.trialFlagSet ? " trial:" + AppConfig.trialFlag : ""));

      if (requestUrl.endsWith("_upd.html")) {
        requestHeaders.put("Update-State", UpdateChecker.buildQueryString());
      } else if (requestUrl.endsWith("_udb.html")) {
        requestHeaders.put("Update-State", UpdateChecker.buildQueryString());
        DatabaseUpdater.runUpdate();
      }
    }

    // If we get here, we have the info about the connection

    try {

      // Local requests are answered here; all others are forwarded.

      if (url.getHost().equalsIgnoreCase("AdSubtract-local")) {

        // Local content may require proxy authorization.

        if (AppConfig.userAuthz) {
          String authz = (String) requestHeaders.get("Proxy-Authorization");
          if (authz == null) {
            sendHeaders(clientWriter,
                HttpURLConnection.HTTP_PROXY_AUTH,
                "Proxy-Authenticate: Basic realm=\"AdSubtract\"");
            return false;
          } else if (authz.equals(AppConfig.userAuthHeader) == false) {
            AppConfig.stdout
                .println("Authorization failed");
            sendHeaders(clientWriter,
                HttpURLConnection.HTTP_PROXY_AUTH,
                "Proxy-Authenticate: Basic realm=\"AdSubtract\"");
            return false;
          }
        }

        // Read the request body so it can be passed on to the local
        // resource handler.

        if (contentLength > 0) {
          try {
            data = readRequestBody(contentLength);
          } catch (IOException e) {
            sendError(clientWriter,
                HttpURLConnection.HTTP_INTERNAL_ERROR,
                "Cannot read HTTP content from browser: " + e);
            return false;
          } catch (OutOfMemoryError e) {
            sendError(clientWriter,
                HttpURLConnection.HTTP_INTERNAL_ERROR,
                "Cannot read HTTP content from browser (" + contentLength
                    + "): " + e);
            return false;
          }
        }

        // Local requests are answered by the resource loader.

        ResourceLoader resource = new ResourceLoader(verb, url, requestHeaders, data);

        resource.run();

        // Read the response from the resource loader's stream
        serverReader = new LineReader(resource.getStream());

      } else {
        // Connect through the AOL proxy, the configured proxy, or
        // directly to the host.
        if (useAOLProxy && AppConfig.useAolProxy && (AppConfig.aolProxyHost != null)) {
          serverSocket = connectToHost(AppConfig.aolProxyHost,
              AppConfig.aolProxyPort, "aol proxy server");
        } else if (!AppConfig.useProxy || (AppConfig.proxyHost == null)) {
          if (anonymizerHost != null) {
            serverSocket = connectToHost(anonymizerHost, 80, "anonymizer host");
          } else {
            serverSocket = connectToHost(url.getHost(), url.getPort(), "host");
          }
        } else {
          try {
            serverSocket = connectToHost(AppConfig.proxyHost,
                AppConfig.proxyPort, "proxy server");
            String authCredential;

            // Handle reuse of an already-set proxy password
            if ((authCredential = (String) requestHeaders
                .get("Proxy-Authorization")) != null) {
              HttpConnection.setAuthorization(authCredential);
            }
            // Set the authorization required to access the proxy
            else if (AppConfig.proxyAuthz) {
              requestHeaders.put("Proxy-Authorization",
                  AppConfig.proxyAuthHeader);
            }
          } catch (IOException e) {
            int result = 6;
            String serverString = AppConfig.proxyHost + ":" + AppConfig.proxyPort;

            // On Windows, ask once whether to abandon the proxy; after
            // that the failure is passed on. Elsewhere the proxy is
            // abandoned without asking.
            if (proxyWarningShown == true)
              result = 7;
            else if (AppConfig.isWindows == false)
              result = 6;
            else {
              proxyWarningShown = true;
              result = WinExt
                  .messageBox(
                      Cop.getLocalizedString("Config.as_warning"),
                      Cop.getFormattedMessage("Config.proxy_query",
                          serverString),
                      WinExt.OPT_YES_NO | WinExt.OPT_ICON_EXCLAMATION | WinExt.OPT_SERVICE_NOTIFICATION);
            }

            if (result != 6)
              throw e;
            else {
              AppConfig.stdout
                  .println(Cop.getLocalizedString("Config.warning")
                      + " " + Cop
                          .getFormattedMessage("Config.abandon", serverString));
              AppConfig.useProxy = false;
              if (AppConfig.isWindows)
                RegistryConfig.saveConfig();
              if (anonymizerHost != null) {
                serverSocket = connectToHost(anonymizerHost, 80,
                    "anonymizer host");
              } else {
                serverSocket = connectToHost(url.getHost(), url.getPort(),
                    "host");
              }
            }
          }
        }

        // Get server i/o
        serverReader = new LineReader(serverSocket.getInputStream());
        serverWriter = new CrlfOutputStream(new BufferedOutputStream(
            serverSocket.getOutputStream()));

        // Through a proxy the full URL is sent
        if ((useAOLProxy && AppConfig.useAolProxy && (AppConfig.aolProxyHost != null))
            || (AppConfig.useProxy && (AppConfig.proxyHost) != null)) {
          if (anonymizerHost != null) {
            serverWriter.writeLineAndNewline(verb + " " + "http://"
                + anonymizerHost + "/" + url + " " + s);
          } else {
            serverWriter.writeLineAndNewline(verb + " " + url + " " + s);
          }
        } else {
          // the browser's proxy credentials are for this proxy only
          requestHeaders.remove("Proxy-Authorization");
          if (anonymizerHost != null) {
            serverWriter.writeLineAndNewline(verb + " " + url + " " + s);
          } else {
            serverWriter.writeLineAndNewline(verb + " " + url.getFile() + " " + s);
          }
        }
        Enumeration headerNames = requestHeaders.keys();
        while (headerNames.hasMoreElements()) {
          String name = (String) headerNames.nextElement();
          serverWriter.writeLineAndNewline(name + ": "
              + requestHeaders.get(name));
        }
        serverWriter.newLine();

        // Copy content to server:
        if (contentLength > 0) {
          int c;
          int b;

          byte[] buf = new byte[Math.min(contentLength, 8192)];
          c = 0;

          while (c < contentLength) {
            try {
              b = clientReader.read(buf, 0, Math.min(buf.length, contentLength - c));
            } catch (IOException e) {
              if (e.getMessage().indexOf("Connection reset by peer") != -1) {
                sendError(clientWriter, HttpURLConnection.HTTP_BAD_GATEWAY,
                    "AdSubtract received a network error (" + e.getMessage()
                        + ") " + "while reading HTTP content from your browser ("
                        + c + " read).  Please try your request " + "again.");
              } else {
                sendError(clientWriter, HttpURLConnection.HTTP_INTERNAL_ERROR,
                    "Cannot read HTTP content from browser (" + c + " read): "
                        + e);
              }
              return false;
            }

            if (b < 0)
              break;
            c += b;
            try {
              serverWriter.write(buf, 0, b);
            } catch (IOException e) {
              sendError(clientWriter, HttpURLConnection.HTTP_BAD_GATEWAY,
                  "AdSubtract encountered a network error (" + e.getMessage() + ") "
                      + "after sending " + c + " bytes to the "
                      + "web server " + url.getHost()
                      + ":" + ((url.getPort() != -1)
                        ? url.getPort()
                        : 80)
                      + ((AppConfig.useProxy
                        && (AppConfig.proxyHost != null))
                          ? " through proxy server " + AppConfig.proxyHost
                          + ":" + AppConfig.proxyPort
                          : "")
                      + ".  Please try your request again.");
              return false;
            }

          }
        }

        serverWriter.flush();

        long now = System.currentTimeMillis() / 1000;
        boolean shouldSendBeacon = true;

        // The update check runs on the first request; afterwards only
        // once 20 hours have passed since the last check and 3 hours
        // since the previous request.

        if (beaconSent == true) {
          if (((now - lastBeaconTime) <= 72000)
              || ((now - lastBeaconAttempt) <= (3600 * 3))) {
            shouldSendBeacon = false;
          }
        }

        beaconSent = true;
        lastBeaconAttempt = now;

        if (shouldSendBeacon == true) {
          lastBeaconTime = now;

          // For rejected registration codes the code is cleared, the
          // register page is opened, an evaluation license is written
          // and the program exits.
          StringReplacer replacer = new StringReplacer(AppConfig.regCode.toLowerCase());
          replacer.replaceAllOccurrences("-", "");
          String limitedRegCode = replacer.toString();
          if (((limitedRegCode.startsWith("xdamn") == true) ||
              (limitedRegCode.startsWith("xegis") == true) ||
              (limitedRegCode.compareTo("xadzg4bw5pzavm7r3") == 0) ||
              (limitedRegCode.length() > 20)) && (AppConfig.pushCount > 15)) {
            AppConfig.regCode = "";
            ProxyConfigurator.canUninstall(true);
            WinExt.openUrl(Cop.productUrl + "/register.html", true);
            LicenseManager
                .writeEvaluationLicense(Cop.licenseHolder, -1L, (AppConfig.configDir
                    + "/" + "LICENSE"));
            WinExt.RemoveIcon();
            System.exit(0);
          }

          Thread checker = new Thread(LogThreadGroup.group, new UpdateChecker(),
              "Product updater");
          checker.start();
        }

      }
    } catch (UnknownHostException e) {
      if (AppConfig.useProxy && (AppConfig.proxyHost != null)) {
        // Couldn't find the proxy?
        sendError(clientWriter, HttpURLConnection.HTTP_BAD_GATEWAY,
            Cop.getFormattedMessage("Config.bad_nexthop",
                AppConfig.proxyHost) + "</p>");
      } else if (url.getHost().indexOf('.') < 0) {
        sendHeaders(clientWriter, HttpURLConnection.HTTP_MOVED_TEMP,
            "Location: http://www." + url.getHost() + ".com"
                + (url.getFile().startsWith("/")
                    ? url.getFile()
                    : ("/" + url.getFile())));
      } else if (!Character.isDigit(url.getHost().charAt(0))
          && isResolvable("www." + url.getHost())) {
        sendHeaders(clientWriter, HttpURLConnection.HTTP_MOVED_TEMP,
            "Location: http://www." + url.getHost()
                + (url.getFile().startsWith("/")
                    ? url.getFile()
                    : ("/" + url.getFile())));
      } else {
        sendError(clientWriter, HttpURLConnection.HTTP_BAD_REQUEST,
            Cop
                .getFormattedMessage("Config.no_address", url.getHost()));
      }
      return false;
    } catch (IOException e) {
      String host_dest = url.getHost() + ":"
          + ((url.getPort() != -1) ? url.getPort() : 80);

      String proxy_dest = AppConfig.proxyHost + ":" + AppConfig.proxyPort;
      String reason = "";
      if (AppConfig.useProxy && (AppConfig.proxyHost != null)) {
        reason = Cop.formatMessage("Config.no_connect_proxy",new Object[] {host_dest, proxy_dest});
      } else {
        reason = Cop.getFormattedMessage("Config.no_connect",
            host_dest);
      }

      reason = reason + ": ";

      if (e.getMessage().indexOf("Invalid argument") != -1) {
        sendError(clientWriter, HttpURLConnection.HTTP_BAD_GATEWAY, reason
            + Cop.getLocalizedString("Config.timeout")
            + " (\"" + e.getMessage() + "\")");
      } else if (e.getMessage().equals("No error")) {
        sendError(clientWriter, HttpURLConnection.HTTP_BAD_GATEWAY,
            reason + Cop.getLocalizedString("Config.no_explain"));
      } else {
        sendError(clientWriter, HttpURLConnection.HTTP_BAD_GATEWAY,
            reason + e.getMessage());
      }
      return false;
    } catch (IllegalArgumentException e) {
      if (e.getMessage().indexOf("port") != -1) {
        sendError(clientWriter, HttpURLConnection.HTTP_BAD_REQUEST,
            "Invalid request -- " + e.getMessage() + " (illegal argument)");
      } else {
        throw e;
      }
      return false;
    }

    // Now, we get the response headers. 'responseHeaders' contains
    // the headers.

    Hashtable responseHeaders;
    boolean noData;
    int httpStatus;
    try {
      // Read headers as name/value pairs into the hashtable. A "data"
      // entry holds leading body content; it is only taken before any
      // regular header has been read, and it ends the header block.

      int regularHeaderSeen = 0; // set once a regular header has been read
      responseHeaders = new Hashtable();
      s = serverReader.readLine(true);
      if ((s != null) && (s.startsWith("HTTP/") == true)) {
        responseHeaders.put("http-status-line", s.trim());

        while (((s = serverReader.readLine()) != null) // Get next header...
        && (s.equals("") == false)) { // ...and check for end-of-header
          HttpHeader h = new HttpHeader(s);
          if (h.name.equals("data")) {
            if (regularHeaderSeen != 0) {
              // data after regular headers is discarded
              continue;
            }
          } else {
            regularHeaderSeen = 1;
          }
          String v = ((String) responseHeaders.get(h.name));
          if (v == null) {
            responseHeaders.put(h.name, h.value);
          } else if ("Connection".equals(h.name)) {
            responseHeaders.put(h.name, v + "," + h.value);
          } else {
            responseHeaders.put(h.name, v + "\r\n" + h.name + ": " + h.value);
          }
          if (h.name.equals("data") == true) {
            break;
          }
        }
      } else if (s != null) {
        responseHeaders.put("http-status-line",
            "HTTP/0.9 200 Added by AdSubtract");
        responseHeaders.put("data", s);
      } else {
        throw new IOException("no response from server");
      }

      noData = serverReader.isExhausted();

      // Some filtering of the response headers
      AppConfig.filterRequestHeaders(url, requestUrl, responseHeaders, null);
      stripHopHeaders(responseHeaders);

      // These are definitely gone
      responseHeaders.remove("Content-MD5");
      responseHeaders.remove("Upgrade");

      if (responseHeaders.get("http-status-line") != null) {

        // Maintain the connection, or not, as our
        // configuration directs.
        if (AppConfig.clientKeepAlive) {
          responseHeaders.remove("Connection");
          responseHeaders.put("Proxy-Connection", "Keep-Alive");
        } else {
          responseHeaders.put("Connection", "close");
          responseHeaders.put("Proxy-Connection", "close");
        }
      }

      long contentRead;
      String contentLengthHeader = (String) responseHeaders.get("Content-Length");
      int slashr;
      if (contentLengthHeader != null) {
        if ((slashr = contentLengthHeader.indexOf("\r")) != -1) {
          contentLengthHeader = contentLengthHeader.substring(0, slashr).trim();
          responseHeaders.put("Content-Length", contentLengthHeader); // replace bad header
        }

        try {
          contentRead = Long.parseLong(contentLengthHeader);
        } catch (NumberFormatException e) {
          contentRead = -1;
        }
      } else {
        contentRead = -1;
      }

      try {
        s = (String) responseHeaders.get("http-status-line");

        // Without a status line, a response for a directory or an
        // HTML page is given a made-up status line and content type.
        if ((s == null)
            && (requestUrl.endsWith("/") == true
                || lowerRequestUrl.endsWith(".htm") == true
                || lowerRequestUrl.endsWith(".html") == true)) {
          s = "HTTP/1.0 200 Remote server is broken";
          responseHeaders.put("http-status-line", s);
          responseHeaders.put("Content-Type", "text/html");
        }
        httpStatus = ((s != null) ? Integer.parseInt(s.substring(9, 12)) : 0);
      } catch (NumberFormatException e) {
        httpStatus = 0;
      } catch (StringIndexOutOfBoundsException e) {
        // Status line too short to hold a status code
        httpStatus = 0;
      }

      if ((verb.equals("HEAD")) || (noData) || (httpStatus == 204)
          || (httpStatus == 304)) {
        if (AppConfig.debugRequest) {
          AppConfig.stdout.println("   no content (" + contentRead + " " + verb
              + " " + httpStatus + " " + noData + ")");
        }
        responseBody = serverReader;
      } else {
        responseBody = AppConfig.filterResponse(url, requestUrl, responseHeaders,
            serverReader, referer, httpStatus);
      }

    } catch (IOException e) {
      String msg = "Unable to read URL from host " + url.getHost() + ": ";

      sendError(clientWriter, HttpURLConnection.HTTP_BAD_GATEWAY,
          msg + e.getMessage());
      AdStats.clearStatsFor(url);
      return false;
    }

    // Send the filtered response to the user agent.

    int count = 0;
    try {
      byte[] buf;

      buf = new byte[8192];

      // A "data" entry holds leading body content
      String dataLine;
      if ((dataLine = (String) (responseHeaders.get("data"))) != null) {
        responseHeaders.remove("data");
      }
      String statusLine;
      if ((statusLine = (String) (responseHeaders.get("http-status-line")))
          != null) {
        clientWriter.writeLineAndNewline(statusLine);
        if (AppConfig.debugRequest)
          AppConfig.stdout.println("   " + statusLine);
      }

      // Loop through and send out the hashtable we have generated
      Enumeration names = responseHeaders.keys();
      while (names.hasMoreElements()) {
        String name = (String) names.nextElement();
        if (name.equals("http-status-line")) {
          // already sent
          continue;
        }
        clientWriter.writeLineAndNewline(name + ": "
            + responseHeaders.get(name));
        if (AppConfig.dispHeaders)
          AppConfig.stdout.println("   " + name + ": "
              + responseHeaders.get(name));
      }
      clientWriter.newLine();

      // Leading body content
      if (dataLine != null) {
        clientWriter.writeLine(dataLine);
        count += dataLine.length();
      }

      // main data
      int b;
      while (true) {
        try {
          b = responseBody.read(buf, 0, buf.length);
        } catch (java.io.IOException e) {
          clientWriter.write(ResourceLoader.buildErrorBody(
              new HttpException(HttpURLConnection.HTTP_BAD_GATEWAY,
                  e.getMessage() + " in transfer loop"), requestUrl));
          break;
        }
        if (b == -1)
          break;
        clientWriter.write(buf, 0, b);
        count += b;
      }

      clientWriter.flush();

    } catch (java.io.IOException e) {
      if (AppConfig.debugRequest) {
        AppConfig.stderr
            .println("AdSubtract warning: Java exception while writing "
                + requestUrl + " to client (" + count + " bytes written)");
        e.printStackTrace(AppConfig.stderr);
      }
    }

    if (AppConfig.debugRequest) {
      AppConfig.stdout.println(" done with " + requestUrl);
    }

    // Clear all stats associated with this URL.

    AdStats.clearStatsFor(url);

    // The connection is kept alive only if the whole announced
    // content length was sent (or the response was 304).

    String lengthHeader = (String) responseHeaders.get("Content-Length");
    long maxbytes = -1;
    try {
      if (lengthHeader != null && !lengthHeader.equals("")) {
        int semicolon;
        if ((semicolon = lengthHeader.indexOf(";")) > 0) {
          lengthHeader = lengthHeader.substring(0, semicolon);
        }
        if (lengthHeader.endsWith("L") || lengthHeader.endsWith("l")) {
          lengthHeader = lengthHeader.substring(0, lengthHeader.length() - 1);
        }
        maxbytes = Long.parseLong(lengthHeader);
      }
    } catch (NumberFormatException e) {
      maxbytes = -1;
    }

    if ((AppConfig.clientKeepAlive == true)
        && ((httpStatus == HttpURLConnection.HTTP_NOT_MODIFIED)
            || (maxbytes == count))) {
      if (AppConfig.debugRequest) {
        AppConfig.stdout.println(connectionId + ": KEEP-ALIVE: keeping alive");
      }
      return true;
    }

    if (AppConfig.debugRequest) {
      AppConfig.stdout
          .println(connectionId + ": KEEP-ALIVE: dying, " + httpStatus + " "
              + lengthHeader + "!=" + count);
    }
    return false;
  }

  // Send out simple headers
  void sendHeaders(CrlfOutputStream clientWriter,
      int httpStatus, String body) {
    byte[] message_data = ResourceLoader.buildResponse(httpStatus, body, null);

    try {
      clientWriter.write(message_data);
      clientWriter.flush();
    } catch (Exception e) {
    }
  }

  void sendResource(CrlfOutputStream clientWriter, int httpStatus, String headers,
      String sourceResourceName) {
    try {
      ByteArrayBuilder body = new ByteArrayBuilder(ResourceLoader.getResource(sourceResourceName));
      byte[] message_data = ResourceLoader.buildResponse(httpStatus, headers, body.toByteArray());

      clientWriter.write(message_data);
      clientWriter.flush();
    } catch (HttpException e) {
      sendError(clientWriter, HttpURLConnection.HTTP_INTERNAL_ERROR,
          e.getMessage());
    } catch (Exception e) {
    }
  }

  // Send out an error page.
  void sendError(CrlfOutputStream clientWriter, int httpStatus,
      String message) {
    byte[] message_body_bytes = null;

    HttpException x = new HttpException(httpStatus, message);
    message_body_bytes = ResourceLoader.buildErrorBody(x, null);
    byte[] message_data = ResourceLoader.buildResponse(httpStatus, null,
        message_body_bytes);

    try {
      clientWriter.write(message_data);
      clientWriter.flush();
    } catch (Exception e) {
    }
  }

  // Remove the headers named in the Connection header and force
  // "Connection: close".
  void stripHopHeaders(Hashtable responseHeaders) {
    String connection_header = (String) responseHeaders.get("Connection");
    if (connection_header != null) {
      StringTokenizer t = new StringTokenizer(connection_header, ",");
      while (t.hasMoreElements()) {
        responseHeaders
            .remove(HttpHeader.capitalize(t.nextToken().trim()));
      }
    }
    responseHeaders.put("Connection", "close");
  }

  // End class
}
