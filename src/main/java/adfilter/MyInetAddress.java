/*
 * Resolves host names through static wrappers around java.net.InetAddress, and main is a
 * command-line check that prints the addresses for each line of standard input. A static
 * initializer sets a flag from the JVM vendor and version when the class loads.
 */
package adfilter;

import java.net.InetAddress;
import java.net.UnknownHostException;

// Special things for Netscape 4
public final class MyInetAddress
{
	/**
	 * Reads one host name per line until readLine returns null; an exception other than
	 * UnknownHostException ends the whole loop.
	 */
	public static void main(String[] args) {
		try {
			LineReader in = new LineReader(System.in);
			String l;
			while (null != (l = in.readLine())) {
				try {
					InetAddress[] a = getAllByName(l);
					for (int i=0; i<a.length; i++) {
						System.out.println(a[i]);
					}
				} catch (UnknownHostException uhe) {
					// A bad name is reported and reading continues.
					uhe.printStackTrace();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	static boolean netscape_40;
	static {
		String vendor = System.getProperty("java.vendor");
		String version = System.getProperty("java.version");
		// Set for Netscape vendors whose version string lacks "1.02".
		netscape_40 = (vendor.indexOf("Netscape") != -1 && version.indexOf("1.02") == -1);
	}

	public static InetAddress createByAddr(String h, byte[] addr) throws UnknownHostException {
		return InetAddress.getByAddress(h, addr);
	}

	public static InetAddress[] getAllByName(String host) throws UnknownHostException {
		return InetAddress.getAllByName(host);
	}

	public static InetAddress getByName(String host) throws UnknownHostException {
		// Takes the first resolved address, since getAllByName throws rather than returning an
		// empty array.
		return getAllByName(host)[0];
	}
}
