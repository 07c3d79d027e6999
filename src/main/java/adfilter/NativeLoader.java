package adfilter;

final class NativeLoader
{
	private static boolean loaded = false;
	private static Throwable loadError = null;

	/*****
	 * try to load the native code
	 */
	static final synchronized boolean loadNativeLibraries()
	{
		if(!loaded)
		{
			// This is set before trying, so a failed load is not retried and later calls return
			// the first result. If winext fails, ctlpanel is not attempted.
			loaded = true;
			try
			{
				Runtime rt = Runtime.getRuntime();
				rt.loadLibrary("winext");
				rt.loadLibrary("ctlpanel");
			}
			catch(Throwable t)
			{
				// Throwable is caught because a missing library raises UnsatisfiedLinkError, which
				// is not an Exception.
				loadError = t;
			}
		}
		return loadError == null;
	}

	/*****
	 * if loading the libraries was not successful or loadNativeLibraries()
	 * hasn't been called at all, this will return the most likely reason.
	 */
	static final synchronized Throwable getLoadError()
	{
		return loadError;
	}

}
