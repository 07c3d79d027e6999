package adfilter;

import java.io.IOException;
import java.net.Socket;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

/** 
 * This class can act as a rudimentary HTTP client, retrieving content and then
 * writing its raw stream back with writeTo().
 */
class HttpConnection {
	/** The URL to retrieve. */
	URL url;
	/** The HTTP method; defaults to GET */
	String method;
	/** The Content-Type value sent with POST data */
	String contentType;
	/** The POST data to send if the "POST" method is used */
	byte[] postData;
	/** The byte-length of the POST data to send */
	int contentLength;
	/** The value to be passed in an "If-Modified-Since:" header */
	String ifModifiedSince;

	/**
	 * When true, connect() skips the host list check and any host may be contacted.
	 */
	boolean allowAnyHost = false;

	/**
	 * Every public getter calls connect() first while connected is false; the setters refuse
	 * changes once it is true.
	 */
	boolean hasPostData, connected;
	LineReader input;
	CrlfOutputStream output;
	Socket socket;
	Hashtable headers, // Parsed headers
			rawHeaders; // Unparsed headers
	/**
	 * Static, so one Proxy-Authorization value is shared by every connection. It takes precedence
	 * over the configured proxy header.
	 */
	static String authorization = null;

	/**
	 * Sets the value sent in the Proxy-Authorization header; only the first
	 * call takes effect.
	 */
	public static void setAuthorization(String authzHeaderValue) {
		if (authorization == null)
			authorization = authzHeaderValue;
	}

	/** HTTP method for future requests will be HEAD instead of GET. */
	public void setHeadMethod() throws IOException {
		method = "HEAD";
	}

	/** Adds an If-Modified-Since header to the request. */
	public void setIfModifiedSince(String dateString) throws IOException {
		if (connected)
			throw new IOException(
					"Cannot set If-Modified after URLConn is connected");
		ifModifiedSince = dateString;
	}

	/** Sends the given data to the remote server with the HTTP POST method */
	public void setPostData(String contentTypeHeader, String postDatum)
			throws IOException {
		if (connected)
			throw new IOException("Cannot post data after URLConn is connected");
		// hasPostData, not the method name, decides whether Content-Type, Content-Length and the
		// body are sent.
		hasPostData = true;
		method = "POST";
		this.contentType = contentTypeHeader;
		postData = new ByteArrayBuilder(postDatum).toByteArray();
		// Content-Length counts bytes, so it is taken from the built array and not from the
		// string.
		contentLength = postData.length;
	}

	/**
	 * Adds a form to the request with the HTTP POST method; see setPostData()
	 */
	public void setPostForm(Hashtable params) throws IOException {
		setPostData("application/x-www-form-urlencoded",
				ResourceLoader.encodeForm(params));
	}

	/** Connect to host, send request, and read response headers. */
	private void connect() throws IOException {
		boolean useProxy;
		String authzHeader = null;

		if (connected)
			return;
		useProxy = AppConfig.useProxy
				&& AppConfig.proxyHost != null
				&& !(url.getHost().equals("127.0.0.1") && url.getPort() == AppConfig.listenPort);

		if (authorization != null)
			authzHeader = authorization;
		else if (AppConfig.useProxy && AppConfig.proxyAuthz)
			authzHeader = AppConfig.proxyAuthHeader;

		if (!url.getProtocol().equalsIgnoreCase("http"))
			throw new IOException("Class URLConn does not support "
					+ url.getProtocol() + " URLs.");
		// Unless allowAnyHost is set, only the listed hosts may be contacted
		if (!(allowAnyHost || url.getHost().endsWith("product.example")
				|| url.getHost().endsWith("vendor.example")
				|| url.getHost().equalsIgnoreCase("localhost") ||
				url.getHost().equalsIgnoreCase("127.0.0.1")))
			throw new IOException("Connections to host " + url.getHost()
					+ " not allowed.");

		if (!useProxy)
			socket = ConnectionHandler.connectToHost(url.getHost(),
					url.getPort(), "host");
		else
			socket = ConnectionHandler.connectToHost(AppConfig.proxyHost,
					AppConfig.proxyPort, "proxy server");

		input = new LineReader(socket.getInputStream());
		output = new CrlfOutputStream(socket.getOutputStream());

		// A direct request names only the path; a proxy needs the absolute URL in the request
		// line.
		if (!useProxy)
			output.writeLineAndNewline(method + " " + url.getFile()
					+ " HTTP/1.0");
		else {
			output.writeLineAndNewline(method + " " + url + " HTTP/1.0");
			if (authzHeader != null)
				output.writeLineAndNewline("Proxy-Authorization: "
						+ authzHeader);
		}
		output.writeLineAndNewline("Host: " + url.getHost());
		output.writeLineAndNewline("User-Agent: BannerBlock "
				+ Cop.version + Cop.buildNumber
				+ Cop.edition + AppConfig.platformTag);
		if (ifModifiedSince != null)
			output.writeLineAndNewline("If-Modified-Since: " + ifModifiedSince);
		if (hasPostData) {
			output.writeLineAndNewline("Content-Type: " + contentType);
			output.writeLineAndNewline("Content-Length: " + contentLength);
		}
		// The blank line ends the headers. POST bytes must follow it and nothing else.
		output.newLine();
		if (hasPostData)
			output.write(postData);

		headers = new Hashtable();
		rawHeaders = new Hashtable();
		String line, oldvalue;
		// Read header lines until end of stream or the blank line; repeated
		// headers are joined with CRLF
		while ((line = input.readLine()) != null && !line.equals("")) {
			HttpHeader header = new HttpHeader(line);
			oldvalue = (String) headers.get(header.name);
			if (oldvalue == null) {
				headers.put(header.name, header.value);
				rawHeaders.put(header.name, line);
			} else {
				// A repeated header is stored as one value that carries the extra "Name: value"
				// lines. For example, Set-Cookie a then b gives "a\r\nSet-Cookie: b", so writing
				// "key: value" reproduces both lines.
				headers.put(header.name, oldvalue + "\r\n" + header.name + ": "
						+ header.value);
				rawHeaders.put(header.name, oldvalue + "\r\n" + line);
			}
		}
		connected = true;
	}

	/** Returns the response stream, connecting first if needed. */
	public LineReader getInputStream() throws IOException {
		if (!connected)
			connect();
		return input;
	}

	public int getResponseCode() throws IOException {
		if (!connected)
			connect();
		String status = (String) headers.get("http-status-line");
		if (status == null)
			throw new IOException("no response code for URL " + url);
		try {
			// Takes the three status digits: in "HTTP/1.0 200 OK", characters 9 to 11 are "200".
			return Integer.parseInt(status.substring(9, 12));
		} catch (NumberFormatException e) {
			throw new IOException("invalid HTTP status line " + status);
		}
	}

	public String getHeader(String key) throws IOException {
		if (!connected)
			connect();
		return (String) headers.get(key);
	}

	public Hashtable getHeaders() throws IOException {
		if (!connected)
			connect();
		return headers;
	}

	public String getContentType() throws IOException {
		if (!connected)
			connect();
		return (String) headers.get("Content-Type");
	}

	/**
	 * Reads the response body; reads exactly Content-Length bytes when that
	 * header is present, else reads until end of stream.
	 */
	public byte[] getContent() throws IOException {
		if (!connected)
			connect();
		if (method.equals("HEAD"))
			throw new IOException("Cannot retrieve content from HEAD request");
		String contentLengthValue = ((String) headers.get("Content-Length"));
		// Without Content-Length, the body ends only when the server closes the stream.
		if (contentLengthValue == null) {
			ByteArrayBuilder baos = new ByteArrayBuilder();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = input.read(buffer, 0, buffer.length)) > -1)
				baos.appendRange(buffer, 0, n);
			return baos.toByteArray();
		} else {
			int contentLength = Integer.parseInt(contentLengthValue.trim());
			if (contentLength < 0)
				throw new IOException("invalid Content-Length "
						+ contentLengthValue);
			ByteArrayBuilder baos = new ByteArrayBuilder();
			byte[] buffer = new byte[8192];
			int n, total = 0;
			// Math.min stops the read at the body end, so nothing past Content-Length is consumed.
			// A short stream ends the loop and fails the check below.
			while (total < contentLength
					&& (n = input.read(buffer, 0,
							Math.min(buffer.length, contentLength - total))) > 0) {
				baos.appendRange(buffer, 0, n);
				total += n;
			}
			if (total != contentLength)
				throw new IOException("failed reading all " + contentLength
						+ " bytes of content");
			return baos.toByteArray();
		}
	}

	/**
	 * Writes the status line, the headers, a blank line and the body to the
	 * given stream.
	 */
	public void writeTo(CrlfOutputStream output) throws IOException {
		String key, line, dataValue;
		// contentLength -1 means no Content-Length header, so the body is copied until end of
		// stream.
		int n, bytesRead = 0, contentLength = -1;

		byte[] buffer = new byte[8192];
		if (!connected)
			connect();

		// Status line comes before the headers
		if ((line = (String) headers.get("http-status-line")) != null) {
			output.writeLineAndNewline(line);
			if (AppConfig.debugRequest)
				AppConfig.stdout.println("   " + line);
		}
		// A "data" pseudo-header is written after the blank line, not as a header
		if ((dataValue = (String) headers.get("data")) != null)
			headers.remove("data");
		for (Enumeration e = headers.keys(); e.hasMoreElements();) {
			key = (String) e.nextElement();
			// The status line was already written first, so it is not repeated as a header.
			if (key.equals("http-status-line"))
				continue;
			output.writeLineAndNewline(key + ": " + headers.get(key));
			if (AppConfig.dispHeaders)
				AppConfig.stdout.println("   " + key + ": "
						+ headers.get(key));
		}
		// blank line between headers and data
		output.newLine();
		if (dataValue != null) {
			output.writeLineAndNewline(dataValue);
		}
		// Content-Length is read after the header loop, but from the same table, so the value
		// matches what was forwarded.
		if ((line = (String) headers.get("Content-Length")) != null)
			contentLength = Integer.parseInt(line.trim());

		while (contentLength == -1 || bytesRead < contentLength) {
			if ((n = input.read(buffer, 0, buffer.length)) == -1)
				break;
			output.write(buffer, 0, n);
			bytesRead += n;
		}
	}

	/**
	 * The method defaults to GET; the setters must run before the first getter triggers connect().
	 */
	public HttpConnection(URL url) {
		this.url = url;
		input = null;
		output = null;
		rawHeaders = headers = null;
		hasPostData = connected = false;
		method = "GET";
		ifModifiedSince = null;
	}
} // end class HttpConnection
