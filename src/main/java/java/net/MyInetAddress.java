package java.net;

import adfilter.LineInputStream;

// Special things for Netscape 4
public final class MyInetAddress
{
	public static void main(String[] args) {
		try {
			LineInputStream in = new LineInputStream(System.in);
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

	public static InetAddress createByAddr(String h, byte[] addr) {
		return new InetAddress(h, addr);
	}

	public static InetAddress[] getAllByName(String host) throws UnknownHostException {
		try {
			return InetAddress.getAllByName(host);
		} catch (UnknownHostException ex) {
			// Forgets the failed host so the next lookup queries again instead of hitting the
			// cache; not done when netscape_40 is set.
			if (!netscape_40) InetAddress.addressCache.remove(host);
			throw ex;
		}
	}

	public static InetAddress getByName(String host) throws UnknownHostException {
		return getAllByName(host)[0];
	}
}
