package adfilter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Vector;

/**
 * Reads a Netscape-style profiles registry once, at construction. It keeps the current profile
 * name and every distinct profile path that holds a prefs.js file.
 */
abstract class NetscapeProfileLocator
{
	private String registryPath;		// path to registry
	private String profileKey;			// registry key which retrieves profile
	private String currentKey;			// registry key which retrieves currently open profile
	private String currentProfile = null;	// currently open profile (may be null)
	private String[] profilePaths = null;	// paths to all profiles (guaranteed not to contain duplicates)
	private int searchOffset = 0;		// position from which the next value search starts

	/**
	 * Locates the Netscape-style profiles file.
	 *
	 * @return		path to profiles file, or null on failure
	 */
	abstract String locateRegistryFile();

	/**
	 * The file is scanned in windows of 8196 bytes. Every window after the first begins with the
	 * tail of the previous one, so a key and value split across a boundary are still found whole.
	 */
	private void parseRegistry()
		throws RegistryException, IOException
	{
		Vector paths = new Vector();
		FileInputStream reginStr;
		try
		{
			reginStr = new FileInputStream(registryPath);
		}
		catch (FileNotFoundException ex)
		{
			throw new RegistryException("File not found: " + registryPath);
		}
		LineReader regin = new LineReader(reginStr);

		byte[] regbuf = new byte[8196];
		ByteSearchBuffer regbsb = new ByteSearchBuffer(regbuf, regbuf.length, false);
		String line;

		// Chunked reading is fast only if the buffer
		// is large in relation to path length.
		// Therefore keep the buffer large!
		final int LONGEST_POSSIBLE_PATHLINE_IN_PROFILES_DAT =
			260 + 2 + profileKey.length();
		// The overlap is the longest path line plus the key. With a 10-character key it is 260 + 2
		// + 10 = 272 bytes.
		int offset = 0;
		int readCount = regbuf.length;
		int readRC;

		while ((readRC = regin.readBlock(regbuf, offset, readCount)) > 0)
		{
			// A short read means end of stream. The search is then narrowed to the bytes actually
			// filled, so stale bytes left from an earlier window are never matched.
			if (readRC < readCount)
			{
				// this is the last bufferfull -
				// create a search buffer consisting of only
				// the bytes actually read
				regbsb = new ByteSearchBuffer(regbuf, offset + readRC, false);
			}
			
			// Each window is searched from its start, so values lying in the overlap are read
			// again in the next window.
			resetOffset();

			// A later window that also holds the key overwrites an earlier find.
			if (currentKey != null)
			{
				if ((line = readValue(regbsb, currentKey)) != null)
				{
					currentProfile = line;
				}
			}

			resetOffset();

			while ((line = readValue(regbsb, profileKey)) != null)
			{
				// Values repeated through the overlap are dropped here, which keeps profilePaths
				// free of duplicates. Values are already lowercased, so case differences cannot
				// slip through.
				if (paths.indexOf(line) >= 0)
				{
					// already registered: skip
					continue;
				}

				// A path without prefs.js is not kept.
				if ((new File(line + "\\prefs.js")).exists())
				{
					// prefs.js file exists in profile
					paths.addElement(line);
				}
			}
			
			if (readRC < readCount)
			{
				// this is the last bufferfull; stop now
				break;
			}
			
			// load next buffer, starting with last LONGEST_POSSIBLE_PATHLINE_IN_PROFILES_DAT bytes of previous
			// and read in enough to refill buffer
			offset = LONGEST_POSSIBLE_PATHLINE_IN_PROFILES_DAT;
			// Moves the last overlap bytes to the front and refills the rest. With a 272-byte
			// overlap, 7924 new bytes are read in at offset 272.
			readCount = regbuf.length - LONGEST_POSSIBLE_PATHLINE_IN_PROFILES_DAT;
			System.arraycopy(regbuf, readCount, regbuf, 0, LONGEST_POSSIBLE_PATHLINE_IN_PROFILES_DAT);
		}

		regin.close();

		profilePaths = new String[paths.size()];
		paths.copyInto(profilePaths);
	}

	private void resetOffset()
	{
		searchOffset = 0;
	}

	/**
	 * Returns the text after the key and one separator byte, up to the next NUL, lowercased. It
	 * returns null if the key or the NUL is missing from this window. On success the next search
	 * starts after the NUL.
	 */
	private String readValue(ByteSearchBuffer regbsb, String key)
	{
		int offset, endOfLine;

		if ((offset = regbsb.indexOf(key, searchOffset)) < 0)
		{
			// key does not exist
			return null;
		}
		offset += key.length() + 1;

		if ((endOfLine = regbsb.indexOf("\0", offset)) < 0)
		{
			// EOL does not exist
			return null;
		}

		// With a high byte of 0, each byte becomes exactly one char.
		String value = new String(regbsb.data, 0, offset, endOfLine - offset).toLowerCase();

		searchOffset = endOfLine + 1;

		return value;
	}

	/**
	 * Finds current profile name.
	 *
	 * @return	name of current profile, or null if not found
	 */
	String getCurrentProfile()
	{
		return currentProfile;
	}

	/**
	 * Finds all profiles contained in registry.
	 *
	 * @return	array of all profiles, or a zero-length array if not found
	 */
	String[] getProfilePaths()
	{
		// Returns a copy so callers cannot alter the stored list. The constructor throws unless
		// parsing succeeded, so profilePaths is set on any built instance.
		return profilePaths.clone();
	}

	/**
	 * Resolves a profile name into a path.
	 */
	String findProfilePath(String name)
	{
		// Searches from the last path back. A path matches if it ends in "\name" or if its parent
		// does. For example, "default" matches both "c:\p\default" and "c:\p\default\x.slt".
		if (name == null)
			return null;

		name = "\\" + name;

		int lastSlash;
		for (int i = profilePaths.length - 1; i >= 0; i--)
		{
			if (profilePaths[i].endsWith(name))
				return profilePaths[i];

			if ((lastSlash = profilePaths[i].lastIndexOf('\\')) > 0
				&& profilePaths[i].substring(0, lastSlash).endsWith(name))
			{
				return profilePaths[i];
			}
		}

		return null;
	}

	/**
	 * locateRegistryFile runs before a subclass's own field initialisers, so an implementation
	 * must not rely on them.
	 */
	protected NetscapeProfileLocator(String currentKey, String profileKey)
		throws RegistryException
	{
		registryPath = locateRegistryFile();
		if (registryPath == null)
			throw new RegistryException("Cannot find registry file");
		this.currentKey = currentKey;
		this.profileKey = profileKey;

		try
		{
			// An IOException gets one retry after 200 ms. A missing file is reported as
			// RegistryException and is not retried.
			parseRegistry();
		}
		catch (IOException ex1)
		{
			// try again
			try
			{
				Thread.sleep(200);
			}
			catch (InterruptedException ex2)
			{
			}
			try
			{
				parseRegistry();
			}
			catch (IOException ex3)
			{
				BugReport.reportError(ex3, "parsing netscape registry");
				throw new RegistryException("IOException parsing nsreg: " + registryPath);
			}
		}
	}

	class RegistryException extends Exception
	{
		RegistryException(String msg)
		{
			super(msg);
		}
	}
}
