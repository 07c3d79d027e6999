/*
 * Saves and restores AdStats' hit tables as a gzip-compressed serialized object at
 * AppConfig.statsFile. save builds a fresh instance from a shallow clone of AdStats.hostStats and
 * writes it. load reads it back, or returns an empty instance on any failure, and snapshot gives
 * AdStats a shallow clone of the stored map.
 */
package adfilter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

class StatsStore
implements Serializable
{
	private Hashtable statsByHost = new Hashtable();
	private Hashtable totals = null;

	Hashtable snapshot()
	{
		return (Hashtable) statsByHost.clone();
	}

	static void deleteFile()
	{
		new File(AppConfig.statsFile).delete();
	}

	static synchronized void save()
	{
		StatsStore newStats = new StatsStore();
		newStats.copyFromStats();
		try (ObjectOutputStream oos =
					new ObjectOutputStream(
							new GZIPOutputStream(
									new FileOutputStream(AppConfig.statsFile)))) {
			oos.writeObject(newStats);
			oos.flush();
		} catch (IOException e) {
		} //TODO: add proper exception handling
	}

	static synchronized StatsStore load()
	{
		try (ObjectInputStream ois =
					new ObjectInputStream(
							new GZIPInputStream(
									new FileInputStream(AppConfig.statsFile))))
		{
			return (StatsStore) ois.readObject();
		} catch (Exception e) {
			return new StatsStore();
		}
	}

	int getCount(String proxiedHost, String type)
	{
		if(statsByHost == null)
			return 0;
		Hashtable h = (Hashtable) statsByHost.get(proxiedHost);
		if(h == null)
			return 0;
		Integer count = (Integer) h.get(type+"-count");
			if(count == null)
				return 0;
			return count.intValue();
	}

	int getUnsavedCount(String proxiedHost, String type)
	{
		int total = 0;
		total = AdStats.getCount(proxiedHost, type);
		// Live count minus stored count, floored at zero: 12 live and 9 saved gives 3, while a
		// cleared live count of 0 against 9 saved gives 0.
		return Math.max(total - getCount(proxiedHost, type), 0);
	}

	private void copyFromStats()
	{
		statsByHost = (Hashtable)AdStats.hostStats.clone();
		totals = (Hashtable)statsByHost.get(AdStats.TOTALS_KEY);
	}

}
