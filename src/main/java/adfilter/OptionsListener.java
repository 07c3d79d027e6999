package adfilter;

/**
 * Interface for classes encapsulating option state
 */

interface OptionsListener {

	/** Responds to changes of the verbose logging option */
	public void setVerbose(boolean b);

	/** Responds to changes of the logging option */
	public void setLogging(boolean b);

	/** Responds to changes of the blocking option */
	public void setBlocking(boolean b);

	/** Responds to changes of the caching option */
	public void setCaching(boolean b);

	/** Responds to changes of the compression option */
	public void setCompression(boolean b);

	/** Responds to changes of the proxy host */
	public void setProxyHost(String s);

	/** Responds to changes of the proxy port */
	public void setProxyPort(int p);

	/** Resets options to defaults */
	public void reset();
}
