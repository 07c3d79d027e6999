package adfilter;

import java.io.IOException;

/**
 * One run of the ad database update from AppConfig.configUrl: the downloaded rules are merged
 * into the database, which is then saved. Errors go to BugReport.
 */
public final class DatabaseUpdater implements Runnable
{
	private LineReader download;	// the download this run reads, while it is open

	/** Runs one update in the caller's thread. */
	public static void update() {
		new DatabaseUpdater().run();
	}

	/** Runs one update in the background, for a request of the vendor's _udb.html page. */
	static void runUpdate() {
		new Thread(LogThreadGroup.group, new DatabaseUpdater(), "Database update").start();
	}

	/** Runs one update in the background, once the user accepted the offer of one. */
	static void offerUpdate() {
		runUpdate();
	}

	/** Closes the run's download, so that the run stops. */
	public static void close(DatabaseUpdater dbu) {
		LineReader in = dbu.download;
		if (in != null) {
			try { in.close(); } catch (IOException e) {}
		}
	}

	public void run() {
		try {
			download = new LineReader(AppConfig.openConfigFile(AppConfig.configUrl));
			HtmlFilter.updateDatabase(AppConfig.configUrl, download);
			HtmlFilter.saveDatabase();
		} catch (Exception e) {
			BugReport.logException(e);
		} finally {
			close(this);
		}
	}
}
