package adfilter;

/**
 * Interface for classes encapsulating option state
 */

interface OptionsListener {

	/** Responds to changes of the verbose logging option */
	public void setVerbose(boolean b);

	/** Responds to changes of the notify-ads option */
	public void setNotifyAds(boolean b);

	/** Responds to changes of the notify-update option */
	public void setNotifyUpdate(boolean b);

	/** Responds to changes of the notify-cclub option */
	public void setNotifyCclub(boolean b);

	/** Responds to changes of the notify-oem option */
	public void setNotifyOem(boolean b);

	/** Responds to changes of the sound scheme */
	public void setSoundScheme(String s);

	/** Responds to changes of the stats balloon delta */
	public void setStatsBalloonDelta(int p);

	/** Resets options to defaults */
	public void reset();
}
