package adfilter;

import java.io.FileInputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
	Stores filtering data for AdSubtract.  The core data structure is a
	Hashtable (siteFilters) that maps site names to Integers.  Each bit
	tells whether to filter a particular kind of content from the site.
*/

final class FilterRules {

	/**
	 * Each flag is a separate bit. A site's Integer is the OR of the flags to filter for it.
	 */
	public static final int AD_FLAG       =  1;
	public static final int ANIM_FLAG     =  2;
	public static final int COOKIE_FLAG   =  4;
	public static final int JAVA_FLAG     =  8;
	public static final int JSCRIPT_FLAG  = 16;
	public static final int BG_FLAG       = 32;
	public static final int COLOR_FLAG    = 64;
	public static final int REFRESH_FLAG  =128;
	public static final int TOOLBAR_FLAG  =256;
	public static final int SOUND_FLAG    =512;
	public static final int POPUP_FLAG    = 1024;
	public static final int REFER_FLAG    = 2048;

	private static final int FLAG_SHIFT = 6;

	/**
		Map names to the AD_FLAG, ANIM_FLAG, COOKIE_FLAG, etc. bits.
	*/
	static Hashtable filterBits = new Hashtable();


	/**
		A Hashtable (perhaps with only one key, "default"), that maps site
		names to filtering patterns stored as Integers containing flags.
	*/
	Hashtable siteFilters = new Hashtable();


	static {
		filterBits.put ("ad"      , new Integer (AD_FLAG     ));
		filterBits.put ("anim"    , new Integer (ANIM_FLAG   ));
		filterBits.put ("cookie"  , new Integer (COOKIE_FLAG ));
		filterBits.put ("java"    , new Integer (JAVA_FLAG   ));
		filterBits.put ("jscript" , new Integer (JSCRIPT_FLAG));
		filterBits.put ("bg"      , new Integer (BG_FLAG     ));
		filterBits.put ("color"   , new Integer (COLOR_FLAG  ));
		filterBits.put ("refresh" , new Integer (REFRESH_FLAG));
		filterBits.put ("toolbar" , new Integer (TOOLBAR_FLAG));
		filterBits.put ("sound"   , new Integer (SOUND_FLAG  ));
		filterBits.put ("popup"   , new Integer (POPUP_FLAG  ));
		filterBits.put ("refer"   , new Integer (REFER_FLAG  ));
	}


	public static void main(String[] args) {
		LineReader in = new LineReader(System.in);
		FilterRules filterRules = new FilterRules();
		try {
			LineReader f = new LineReader(new FileInputStream(args[0]));
			String command;
			while ( (command = f.readLine()) != null) {
				if (command.startsWith("filter ")) {
					// Only lines starting with "filter " are read, in the same form toString
					// writes. A line without '=' aborts the whole run through the catch below.
					int equalPos = command.indexOf('=');
					if (equalPos == -1) {
						throw new Exception ("too few fields");
					}
					String hostSet  = command.substring (7, equalPos).trim();
					String filterSet = command.substring (equalPos + 1).trim();
					filterRules.addFilter(hostSet, filterSet);
				}
			}
			f.close();
			System.out.println(filterRules.toString());
			String host;
			// Standard input is read in pairs: a host line, then a filter name line.
			while ( (host = in.readLine()) != null) {
				int filterBits = filterRules.bitFor(in.readLine());
				System.out.println(filterRules.isFilteredHost(host,filterBits));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


/**************************************************************************
 *	Map the name of a filter to the corresponding bit.  If the name is not
 *	recognized, throw a RuntimeException.
 *************************************************************************/

	private int bitFor (String name) {
		Integer bit;
		// An unknown name throws before any rule is changed.
		if ((bit = (Integer) filterBits.get (name)) != null) {
			return bit.intValue();
		} else {
			throw new RuntimeException ("invalid filter name " + name);
		}
	}


/**************************************************************************
 *	Remove a site rule.
 *************************************************************************/

	public void removeSite (String siteName) {
		siteFilters.remove (siteName);
	}


/**************************************************************************
 *	Turn a filter off for each listed site, if the default rule has it
 *	on.  Stops at "only"; "except" is skipped.
 *************************************************************************/

	public void applyFilterSites (String filterName, String siteSet) {
		int filterBit = bitFor (filterName);
		
		StringTokenizer toks = new StringTokenizer (siteSet);
		while (toks.hasMoreTokens()) {
			String site = toks.nextToken().toLowerCase();
			
			// "only" ends processing of the remaining sites; "except" is skipped as a word.
			if (site.equals("only")) {
				return;
			} else if (site.equals("except")) {
				continue;
			} else if (isFilteredHost ("default", filterBit)) {
				if (siteFilters.get(site) == null) {
					siteFilters.put (site, siteFilters.get("default"));
				}
				setFilterBits (site.toLowerCase(), filterBit, false);
			}
		}
	}


/**************************************************************************
 *	Add a rule for a site; may throw exceptions.
 *************************************************************************/

	public void addFilter (String site, String filterSet) {
		StringTokenizer toks = new StringTokenizer (filterSet);
		while (toks.hasMoreElements()) {
			modifySiteFilter (site, (String) toks.nextElement());
		}
	}


/**************************************************************************
 *	Turn one filter of a site on or off.
 *	<filter-set> ::= [ + | - ] <filter-name>
 **************************************************************************/

	public void modifySiteFilter (String siteString, String line) {
		siteString = siteString.toLowerCase();

		Integer filterBits;
		int bitStream = 0; // start filter empty for unfound urls
		if ((filterBits = (Integer) siteFilters.get(siteString)) != null) {
			bitStream = filterBits.intValue();
		}

		// A name with no sign sets the bit, like '+'. The bits are computed before the size check,
		// so a bad name throws even for a site that would then be ignored.
		if (line.startsWith("+")) {
		// add this filter.
			bitStream = bitStream | bitFor (line.substring(1));
		} else if (line.startsWith("-")) {
		// remove this filter.
			bitStream = bitStream & (~ bitFor (line.substring(1)));		
		} else {
		// set this filter.
			bitStream = bitStream | bitFor (line);
		}

		// Once the table holds trialDays + 1 entries, new sites are silently ignored, while
		// existing sites can still change. A negative trialDays means no limit.
		if (Cop.trialDays >= 0 
			&& siteFilters.size() >= Cop.trialDays + 1
			&& !siteFilters.containsKey(siteString)) {
			return;
		}
	
	    // Bits outside nagInterval are always cleared, and TOOLBAR_FLAG is always cleared below.
	    bitStream = bitStream & Cop.nagInterval;
		if (AppConfig.filterControlsEnabled && !AppConfig.isFullyLicensed()) {
			// 0x267 is 1+2+4+32+64+512, so only AD, ANIM, COOKIE, BG, COLOR and SOUND remain.
			bitStream = bitStream & 0x267;
		}
		bitStream = bitStream & ~TOOLBAR_FLAG;
		siteFilters.put (siteString, new Integer (bitStream));
	}


/**************************************************************************
 *	Set the filtering state for a site.
 *************************************************************************/

	public void setFilter (String site, String name, boolean value) {
		setFilterBits (site,bitFor (name),value);
	}


/**************************************************************************
 *	Set the filtering state for a site, by deconstructed bits.
 *************************************************************************/

	public void setFilterBits (String site, int bitMask, boolean value) {
		site = site.toLowerCase();

		Integer filterBits;
		int bitStream = 0; // start all unfound filters as empty bitstreams.
		if ((filterBits = (Integer) siteFilters.get(site)) != null) {
			bitStream = filterBits.intValue();
		}
		if (value) {
			bitStream = (bitStream | bitMask);
		} else {
			bitStream = (bitStream & ~bitMask);
		}

		// These are the same limits and masks as in modifySiteFilter; keep the two in step.
		if (Cop.trialDays >= 0 
			&& siteFilters.size() >= Cop.trialDays + 1
			&& !siteFilters.containsKey(site)) {
			return;
		}

	    bitStream = bitStream & Cop.nagInterval;
		if (AppConfig.filterControlsEnabled && !AppConfig.isFullyLicensed()) {
			bitStream = bitStream & 0x267;
		}
		bitStream = bitStream & ~TOOLBAR_FLAG;
		siteFilters.put (site, new Integer (bitStream));
	}


/**************************************************************************
 *	Set a default site value.
 *************************************************************************/

	public void setDefaultFilter (int select, boolean value) {
		setFilterBits ("default", select, value);
	}


/**************************************************************************
 *	Is a page filtered?
 *************************************************************************/

	public boolean isFiltered (URL url, String type) {
		return isFilteredUrl (url, bitFor(type));
	}

/**************************************************************************
 *	Check for filtering on the full url.
 *************************************************************************/	


	public boolean isFilteredUrl (URL url, int select) {
		Integer bit;
		// The full URL string is tried first, as given and without lowercasing; only then the
		// lowercased host.
		if ((bit = ((Integer) siteFilters.get(url.toString()))) != null) {
			return ((bit.intValue() & select) != 0);
		} else {
			return isFilteredHost (url.getHost().toLowerCase(), select);
		}
	}

/**************************************************************************
 *	Is a host filtered?
 *************************************************************************/

	public boolean isFilteredHost (String host, int select) {


		/* 
		 * with this OEM id, the OEM's own site is never filtered.
		 */
		if ( "netzero".equals(AppConfig.oemIdFallback) && host.endsWith("netzero.net") ){
			return false;
		}

		Integer filterBits;

		/* try all combinations of suffixes of the host name from
		   longest to shortest.  If one is found, then return the
		   value.
		*/


		for (int suffixStart = 0; suffixStart != -1 && suffixStart < host.length();
		    suffixStart = (host.indexOf('.',suffixStart) > 0 ? suffixStart + 1 : -1)) {
			if ((filterBits = (Integer) siteFilters.get(host.substring(suffixStart))) != null) {
				return ((filterBits.intValue() & select) != 0);
			}
		}


		// This is checked after the suffix rules, so a stored rule for this name still decides.
		if (host.equals("AdSubtract-local")){
			return false;
		}
		
		// otherwise, try the default filtering for this host.
		if ((filterBits = (Integer) siteFilters.get("default")) != null) {
			return ((filterBits.intValue() & select) != 0);
		}

		return false;
	}

	/**
		Format one filter bit as "+name" or "-name".
	*/
	private String formatFilterEntry (String name, int value) {
		if (value != 0) {
			return "+" + name;
		} else {
			return "-" + name;
		}
	}


/*
 * toString writes a text version of the filter database.
 */

	public String toString() {
		StringBuffer result = new StringBuffer();
		// Hashtable order is unspecified, so line and entry order vary. Each line has the form
		// "filter site = +ad -anim ..." that main reads back.
		Enumeration keys = siteFilters.keys();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			int value = ((Integer) siteFilters.get(key)).intValue();
			result.append("filter " + key + " = ");
			Enumeration names = filterBits.keys();
			while (names.hasMoreElements()) {
				String name = (String) names.nextElement();
				result.append(formatFilterEntry(name,value & bitFor(name)) + " ");
			}
			result.append("\n");
		}
		return result.toString();
	}


	public FilterRules() {
	}
}
