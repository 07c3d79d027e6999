package adfilter;

import java.io.File;

/**
 * Profile locator for Mozilla and Netscape 6, whose profiles are listed in registry.dat under
 * the application data folder.
 */
class MozillaReg extends NetscapeProfileLocator
{
	String locateRegistryFile()
	{
		// Returns null when there is no application data folder or no registry file in it.
		String appData = WinExt.getAppDataPath();
		if (appData == null)
			return null;
		String filename = appData + "\\Mozilla\\registry.dat";
		return new File(filename).exists() ? filename : null;
	}

	MozillaReg() throws NetscapeProfileLocator.RegistryException
	{
		super("CurrentProfile", "directory");
	}

}
