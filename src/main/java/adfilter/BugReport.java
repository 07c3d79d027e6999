package adfilter;

import java.net.URLEncoder;
import java.util.Vector;

/**
	A queue of bug report pages, built from bugrep.htm and served under
	/bugs.
*/
class BugReport {

	/**
	 * Queue of finished report pages as bytes, shared by all threads: logBugReport appends at the
	 * end and /bugs/show removes from the front, so reports are shown oldest first.
	 */
	static Vector pendingReports = new Vector();

	/**
	 * Prints a notice on every call that finds the queue non-empty, so each poll while a report
	 * waits logs the message again.
	 */
	public static boolean hasPendingReports() {
		boolean hasReports = !pendingReports.isEmpty();

		if (hasReports) {
			System.err.println ("Reporting bug!");
			AppConfig.stdout.println ("Reporting bug!");
		}

		return hasReports;
	}


	private static String buildReportWithStack (String header, String details, String URL) {
		return buildReport (header, details, URL, new StackTrace());
	}


	private static String buildReport (String header, String details, String URL, Throwable err) {
		StringReplacer report;
		try {
			report = new StringReplacer (ResourceLoader.readResource ("/bugrep.htm"));
		} catch (HttpException e) {
			// Fallback page when the template cannot be read; the read error is prefixed to
			// details, which also makes details non-null, so STACK_TRACE is filled from err even
			// for a support request.
			report = new StringReplacer ("<p>Your AdSubtract distribution (directory <code>"
				+ AppConfig.installDir + "</code>) is incomplete; it is missing "
				+ "the file <code>bugrep.htm</code>.  This probably means "
				+ "that you started AdSubtract from a directory other than its "
				+ "installation directory.  Otherwise, reinstall AdSubtract "
				+ "to solve the problem.");

			details = e.toString() + " while trying to report message: " + details;
		}
		
		report.replaceFirst ("BUGHDR", header);
		
		if (AppConfig.licensee != null) {
			report.replaceAllOccurrences ("YOUR_NAME", AppConfig.licensee);
		} else {
			report.replaceAllOccurrences ("YOUR_NAME", "unknown");
		}
		
		report.replaceAllOccurrences ("LTYPE", AppConfig.licenseStatusNames[AppConfig.refreshLicenseStatus()]);

		// A null details marks a support request: ERROR_STRING becomes "Support request", SUMMARY
		// is empty and STACK_TRACE below is "n/a".
		if (details != null) {
			report.replaceAllOccurrences ("ERROR_STRING", details);
			report.replaceAllOccurrences ("SUMMARY", "Internal error");
		} else {
			report.replaceAllOccurrences ("ERROR_STRING", "Support request");
			report.replaceAllOccurrences ("SUMMARY", "");
		}

		if (URL != null) {
			report.replaceAllOccurrences ("WEB_PAGE", URL);
		} else {
			// Without a known URL the page gets a text field named user_url for the user to fill
			// in.
			report.replaceAllOccurrences ("WEB_PAGE", "<input type=text name=user_url size=40>");
		}

		report.replaceAllOccurrences ("VERSION",
			Cop.version + Cop.buildNumber
			+ Cop.edition);
		report.replaceAllOccurrences ("BASE", AppConfig.installDir);
		report.replaceAllOccurrences ("OPERATING_SYSTEM",
			System.getProperty("os.name") + " " + System.getProperty("os.version")
			+ " " + System.getProperty("os.arch"));
		report.replaceAllOccurrences ("JAVA_VENDOR",
			System.getProperty("java.vendor") + " "
			+ System.getProperty("java.version"));
		if (details != null) {
			report.replaceAllOccurrences ("STACK_TRACE", StackTrace.getStackTrace (err));
		} else {
			report.replaceAllOccurrences ("STACK_TRACE", "n/a");
		}
		// Only the thread dump and install report are URL-encoded before insertion; the other
		// values go in as plain text.
		report.replaceAllOccurrences ("THREADS", URLEncoder.encode (ThreadDump.threadDump()));
		report.replaceAllOccurrences ("INSTALL_LOG", URLEncoder.encode (ProxyConfigurator.generateReport()));

		return report.toString();
	}
	
	
	/**
		Log an unexpected exception, naming the current thread.
	*/

	public static void logException(Throwable e) {
		// The thread name goes in the URL slot, so WEB_PAGE in the report shows the thread rather
		// than a page.
		logBugReport (e, "Caught exception: " + e, Thread.currentThread().getName());
	}


	/**
		Place a bug report in pendingReports so a user can see if there's 
		anything that can be reported.
	*/

	public static void reportError (Throwable e, String clientDetails) {
		logBugReport (e, clientDetails, null);
	}


	public static void logBugReport (Throwable e, String clientDetails, String URL) {
		
		// reports are only made in the English edition.
		if (!Cop.isEnglish) {
			return;
		}
		
		// The details passed here are never null, since the message and clientDetails are
		// concatenated, so the report includes the stack trace of e; e itself must not be null.
		String briefReport = buildReport (
			"<center><h1>Internal AdSubtract Error</h1></center>"
			+ "<p>An unexpected error condition has occurred within AdSubtract.\n"
			+ "This may be the result of a bug in AdSubtract, Java, or your web\n"
			+ "browser; it might also be the result of a temporary network\n"
			+ "glitch.  You can probably continue to use AdSubtract to view web\n"
			+ "pages other than the one that caused this problem.\n"
			+ "<p>Please fill in the form below and press the Submit button.  Provide your email address in case we need additional information.\n",
			e.getMessage() + " " + clientDetails, URL, e
		);
		
		pendingReports.addElement (new ByteArrayBuilder(briefReport).toByteArray());
		
		if (AppConfig.isWindows) {
			System.err.println ("--- Logging bug!");
			System.err.println (briefReport);
			System.err.println ("--- End of HTML bug report.");
			AppConfig.stdout.println ("--- Logging bug!");
			AppConfig.stdout.println (briefReport);
			AppConfig.stdout.println ("--- End of HTML bug report.");
			
			// Only Windows gets the page echoed and opened; elsewhere the report stays queued
			// until /bugs/show is requested.
			WinExt.openUrl (WinExt.serverUrl + "/bugs/show");
		}
	}

	public static byte[] getResponse (String subURL) throws HttpException {
		if (subURL.equals ("/bugs/submit")) {
			return new ByteArrayBuilder(buildReportWithStack ("<center><h1>AdSubtract Technical Support Request Form</h1></center><p>Before submitting a request for technical support, <b>please</b> visit the <a href=\"http://www.vendor.example/support.html\">Support page of the AdSubtract web site</a>.  Questions that are already answered online will not receive a personal reply.  If your question is not answered online, and if you are using the most recent version of AdSubtract, fill in the form below with your question and press the Submit button.  Be sure to include your e-mail address if you want us to be able to get back to you.", null, null)).toByteArray();
		} else if (subURL.equals ("/bugs/show")) {
			try {
				// On an empty queue elementAt throws ArrayIndexOutOfBoundsException, which is
				// answered with a 400 error.
				byte [] buf = (byte[]) pendingReports.elementAt(0);
				pendingReports.removeElementAt(0);
				return buf;
			} catch (ArrayIndexOutOfBoundsException e) {
				throw new HttpException (400, "No bugs to report");
			}
		} else if (subURL.equals ("/bugs/log")) {
			// Queues a report for a fresh StackTrace and returns no body.
			logException(new StackTrace());
			return null;
		} else if (subURL.equals ("/bugs/make")) {
			throw new HttpException (500, "BugReport.httpGet(" + subURL + ")");
		} else if (subURL.equals ("/bugs/make502")) {
			throw new HttpException (502, "BugReport.httpGet(" + subURL + ")");
		} else if (subURL.equals ("/bugs/null")) {
			Object o = null;
			o.equals(o);
			return null;
		} else if (subURL.equals ("/bugs/make_sub")) {
			throw new HttpException (500, "BugReport.httpGet(/bugs/make502)",
				new Exception ("sub-exception in /bugs"));
		} else {
			// Any path not matched above is refused with 403.
			throw new HttpException (403, "Unknown URL " + subURL);
		}
	}
}
