package adfilter;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Answers a request for the local host: a file under the install folder's
 * root/ or a control panel page, as a whole HTTP response (status line,
 * headers, blank line, body) for ConnectionHandler to read.
 */
final class ResourceLoader {

	/** A 1x1 transparent GIF */
	public static final byte[] transparentGif = {
		'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, (byte) 0x80, 0, 0, 0, 0, 0, -1, -1, -1,
		0x21, (byte) 0xf9, 4, 1, 0, 0, 0, 0, 0x2c, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x44, 1, 0, 0x3b };

	/** File suffixes served from root/, each followed by its content type */
	private static final String fileTypes[] = { ".htm", "text/html", ".html", "text/html",
		".gif", "image/gif", ".jpg", "image/jpeg", ".css", "text/css",
		".swf", "application/x-shockwave-flash" };

	private URL url;
	private byte[] data;
	private byte[] response;

	public ResourceLoader(String verb, URL url, Hashtable requestHeaders, byte[] data) {
		this.url = url;
		this.data = data;
	}

	/**
	 * Builds the response for the request path. The query of a GET is the
	 * form data when there is no request body.
	 */
	public void run() {
		String path = url.getFile();
		byte[] form = data;
		int q = path.indexOf('?');
		if (q != -1) {
			if (form == null)
				form = new ByteArrayBuilder(path.substring(q + 1)).toByteArray();
			path = path.substring(0, q);
		}
		try {
			String type = "text/html";
			byte[] body;
			if (path.equals("") || path.equals("/"))
				body = new ByteArrayBuilder(loadResource("/index.htm")).toByteArray();
			else if (path.startsWith("/config/"))
				body = form == null ? AppConfig.renderPage(path) : AppConfig.handleForm(path, form);
			else if (path.startsWith("/info/"))
				body = AdStats.handleStatsRequest(path, form);
			else if (path.startsWith("/bugs/"))
				body = BugReport.getResponse(path);
			else if (path.startsWith("/adfilter/"))
				body = HtmlFilter.serveAdminPage(path);
			else if (path.equals("/htmlfilter"))
				body = HtmlFilter.serveHtmlFilterRequest(path, form == null ? new byte[0] : form);
			else {
				type = null;
				for (int i = 0; i < fileTypes.length; i += 2)
					if (path.endsWith(fileTypes[i]))
						type = fileTypes[i + 1];
				if (type == null)
					throw new HttpException(404, "URL " + path + " not found.");
				body = new ByteArrayBuilder(loadResource(path)).toByteArray();
			}
			response = buildResponse(200, "Content-Type: " + type, body);
		} catch (HttpException e) {
			if (e.statusCode == 302)
				response = buildResponse(302, "Location: " + e.getMessage(), null);
			else if (e.statusCode == 200)
				response = buildResponse(200, "Content-Type: " + e.contentType, e.body);
			else
				response = buildResponse(e.statusCode, "Content-Type: text/html",
					buildErrorBody(e, url.toString()));
		} catch (RuntimeException e) {
			BugReport.logException(e);
			response = buildResponse(500, "Content-Type: text/html",
				buildErrorBody(new HttpException(500, e.toString()), url.toString()));
		}
	}

	/** Returns the response built by run() */
	public InputStream getStream() {
		return new ByteArrayInputStream(response);
	}

	/**
	 * Returns the file under root/ as a string of 8-bit characters; a
	 * missing file is a 404.
	 */
	public static String loadResource(String path) throws HttpException {
		try {
			File f = new File(AppConfig.installPath + "/root" + path);
			DataInputStream in = new DataInputStream(new FileInputStream(f));
			byte[] b = new byte[(int) f.length()];
			in.readFully(b);
			in.close();
			return new String(b, 0);
		} catch (IOException e) {
			throw new HttpException(404, "URL " + path + " not found.");
		}
	}

	public static String getResource(String path) throws HttpException { return loadResource(path); }

	public static String readResource(String path) throws HttpException { return loadResource(path); }

	public static String open(String path) throws HttpException { return loadResource(path); }

	/**
	 * Decodes application/x-www-form-urlencoded data; a later field of the
	 * same name replaces an earlier one.
	 */
	public static Hashtable parseForm(String form) throws HttpException {
		Hashtable fields = new Hashtable();
		StringTokenizer st = new StringTokenizer(form, "&");
		while (st.hasMoreTokens()) {
			String field = st.nextToken();
			int eq = field.indexOf('=');
			try {
				fields.put(UrlDecoder.decode(eq == -1 ? field : field.substring(0, eq)),
					UrlDecoder.decode(eq == -1 ? "" : field.substring(eq + 1)));
			} catch (MalformedURLException e) {
				throw new HttpException(400, e.getMessage());
			}
		}
		return fields;
	}

	public static Hashtable parseParams(String params) throws HttpException { return parseForm(params); }

	/** Encodes the fields as application/x-www-form-urlencoded data */
	public static String encodeForm(Hashtable form) {
		StringBuffer sb = new StringBuffer();
		for (Enumeration e = form.keys(); e.hasMoreElements();) {
			String name = (String) e.nextElement();
			if (sb.length() > 0)
				sb.append('&');
			sb.append(URLEncoder.encode(name)).append('=').append(URLEncoder.encode((String) form.get(name)));
		}
		return sb.toString();
	}

	/**
	 * Returns the response bytes; the header lines may end with CRLF or
	 * not, and may be null, as may the body.
	 */
	public static byte[] buildResponse(int status, String headerLines, byte[] body) {
		ByteArrayBuilder b = new ByteArrayBuilder("HTTP/1.0 " + status + " " + reason(status) + "\r\n");
		if (headerLines != null && headerLines.length() > 0)
			b.appendString(headerLines.endsWith("\r\n") ? headerLines : headerLines + "\r\n");
		b.appendString("\r\n");
		if (body != null)
			b.appendArray(body);
		return b.toByteArray();
	}

	/** Returns the HTML error page for the exception, naming the URL if given */
	public static byte[] buildErrorBody(HttpException x, String url) {
		String title = x.statusCode + " " + reason(x.statusCode);
		return new ByteArrayBuilder("<html><head><title>" + title + "</title></head><body>\n<h2>"
			+ title + "</h2>\n" + (url != null ? "<p>URL: <code>" + url + "</code></p>\n" : "")
			+ "<p>" + x.getMessage() + "</p>\n</body></html>\n").toByteArray();
	}

	private static String reason(int status) {
		switch (status) {
		case 200: return "OK";
		case 302: return "Moved Temporarily";
		case 400: return "Bad Request";
		case 403: return "Forbidden";
		case 404: return "Not Found";
		case 407: return "Proxy Authentication Required";
		case 500: return "Internal Server Error";
		case 501: return "Not Implemented";
		case 502: return "Bad Gateway";
		}
		return "Error";
	}
}
