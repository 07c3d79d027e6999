/*
 * Netscape profile locator that looks for the registry file at one fixed Windows path and returns
 * null if the file is absent.
 */
package adfilter;

import java.io.File;

class ProfileLocator extends NetscapeProfileLocator
{
	String locateRegistryFile()
	{
		String filename = "C:\\WINDOWS\\nsreg.dat";
		return new File(filename).exists() ? filename : null;
	}

	ProfileLocator() throws NetscapeProfileLocator.RegistryException
	{
		super(null, "ProfileLocation");
	}

}
