package adfilter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Stored gzip-serialised in AppConfig.messageFile. It expires EXPIRY_PERIOD after creation.
 */
public final class UpdatePrompt implements Serializable
{
	/**
	 * 14 * 24 * 60 * 60 = 1,209,600 seconds.
	 */
	private static final long EXPIRY_PERIOD = 14 * 24 * 60 * 60;	// 2 weeks (seconds)
	/**
	 * 60 * 60 * 60 = 216,000 seconds, which is 60 hours.
	 */
	private static final long SNOOZE_PERIOD = 60 * 60 * 60;		// 60 hours (seconds)

	private String url;
	private String message;
	private long createdTime;
	private String header;
	private String title;
	private boolean enabled = true;
	private Vector buttonLabels = new Vector();
	private Vector buttonActions = new Vector();

	private static final String CLOSE_ACTION_KEY = "WINDOW_CLOSE";
	// action for closing the window, kept apart from the button vectors
	private String closeAction = "";


	private static String unescape(String s)
	{
		char c;
		for (int i = 0; i < s.length() && (i = s.indexOf('\\', i)) >= 0 && i < s.length() - 1; i++)
		{
			if ((c = s.charAt(i + 1)) == '\\')
			{
				s = s.substring(0, i) + s.substring(i + 1);
			}
			else if (i < s.length() - 5 && (c == 'u' || c == 'U'))
			{
				try
				{
					s = s.substring(0, i) + (char) Integer.parseInt(s.substring(i + 2, i + 6), 16) + (i < s.length() - 6 ? s.substring(i + 6) : "");
				}
				catch (NumberFormatException nfe)
				{
				}
			}
		}
		return s;
	}

	/**
	 * Stores the update prompt to persistent storage.
	 */
	public final void save()
	{
		// The old file is deleted before writing, and IOExceptions are ignored, so a failed write
		// leaves no stored prompt.
		delete();

		try (ObjectOutputStream oos = new ObjectOutputStream(new GZIPOutputStream(new FileOutputStream(AppConfig.messageFile))))
		{
			// write the prompt itself
			oos.writeObject(this);
			oos.flush();
			oos.close();

			// now go modify the configuration to reflect its storage
			AppConfig.messageTimestamp = 0;
			try
			{
				AppConfig.saveConfig();
			}
			catch (Exception ex)
			{
			}
		}
		catch (IOException ioex)
		{
		}
	}

	/**
	 * Returns the update prompt from persistent storage.
	 */
	public final static UpdatePrompt load()
	{
		UpdatePrompt up = null;

		// Any failure, such as a missing or unreadable file, yields null.
		try (ObjectInputStream ois = new ObjectInputStream(new GZIPInputStream(new FileInputStream(AppConfig.messageFile))))
		{
			// read the prompt
			up = (UpdatePrompt) ois.readObject();
			ois.close();
			
			if (up.isExpired())
			{
				delete();

				up = null;
			}
		}
		catch (Exception ex)
		{
		}

		return up;
	}

	/**
	 * Deletes the stored update prompt.
	 */
	public final static void delete()
	{
		// delete the stored prompt file
		(new File(AppConfig.messageFile)).delete();
	}

	/**
	 * Sets or modifies a button in the prompt.
	 */
	public final void setButton(String label, String action)
	{
		if (CLOSE_ACTION_KEY.equals(label))
		{
			// set the window closing 'button'
			closeAction = action;
			return;
		}

		int i;

		// Labels and actions are parallel vectors. The same index must be used in both.
		if ((i = buttonLabels.indexOf(unescape(label))) >= 0)
		{
			// modify action for this label
			buttonActions.setElementAt(action, i);
		}
		else
		{
			// add new button
			buttonLabels.addElement(unescape(label));
			buttonActions.addElement(action);
		}
	}

	/**
	 * Retrieves an array of the button labels in this prompt.
	 */
	public final String[] getButtonLabels()
	{
		String[] labels = new String[buttonLabels.size()];

		buttonLabels.copyInto(labels);

		return labels;
	}

	/**
	 * A null label means the window was closed. Any other label must be one from getButtonLabels,
	 * since a missing one gives index -1. Only "http...", "kill" and the missing action of a
	 * prompt without a URL delete the stored prompt; other actions, such as "", leave it.
	 */
	public final void runAction(String buttonLabel)
	{
		String action = null;

		if (buttonLabel == null)
			action = closeAction;
		else
			action = (String) buttonActions.elementAt(buttonLabels.indexOf(buttonLabel));

		if (action == null)
		{
			// a prompt without a URL (a db message): the user has answered it
			delete();
		}
		else if (action.startsWith("http"))
		{
			// open URL
			WinExt.openUrl(action);

			// the user has responded!  delete the stored prompt
			delete();
		}
		else if (action.equals("kill"))
		{
			// the user has told us to 'kill' it!
			delete();
		}
	}

	private final boolean isExpired()
	{
		// All times are in whole seconds.
		return (System.currentTimeMillis() / 1000) > (createdTime + EXPIRY_PERIOD);
	}

	public final boolean isSnoozed()
	{
		return (System.currentTimeMillis() / 1000) < (AppConfig.messageTimestamp + SNOOZE_PERIOD);
	}

	public final void setEnabled(boolean state)
	{
		enabled = state;
	}

	public final String getHeader()
	{
		return header;
	}

	public final String getTitle()
	{
		return title;
	}

	public final String getUrl()
	{
		return url;
	}

	public final String getMessage()
	{
		return message;
	}

	public final boolean isEnabled()
	{
		return enabled;
	}


	/**
	 * Returns a default <I>update</I> prompt.
	 * This constructor uses localisation to obtain strings for the
	 * prompt, including button labels.
	 */
	public UpdatePrompt()
	{
		// create a new, standard prompt
		this(Cop.getLocalizedString("Update.header"),
			 Cop.getLocalizedString("Update.available"),
			 Cop.updateInfoUrl,
			 Cop.getLocalizedString("Update.message"));

		// "Now" opens the info URL, "later" keeps the prompt, and closing the window deletes it.
		setButton(Cop.getLocalizedString("Update.now"), Cop.updateInfoUrl);
		setButton(Cop.getLocalizedString("Update.later"), "");
		setButton(CLOSE_ACTION_KEY, "kill");
	}

	/**
	 * Creates a new prompt.
	 * The <CODE><B>message</B></CODE> parameter MAY contain <CODE>"\"</CODE><I>char sequence</I> escapes, such as are returned by <CODE><A HREF="java.util.Properties.html">Properties</A>.<B>getProperty</B></CODE>.
	 *
	 * @param header		message header
	 * @param title			window title
	 * @param url			destination URL
	 * @param message		message contents
	 */
	public UpdatePrompt(String header, String title, String url, String message)
	{
		this.title = unescape(title);
		this.header = unescape(header);
		this.url = url;
		this.message = unescape(message);
		createdTime = System.currentTimeMillis() / 1000;
		// set no-action 'close' button
		setButton(CLOSE_ACTION_KEY, "");
	}

	/**
	 * Creates a new prompt reusing the header, buttons and close action of a previous UpdatePrompt instance.
	 * The <CODE><B>message</B></CODE> parameter MAY contain <CODE>"\"</CODE><I>char sequence</I> escapes, such as are returned by <CODE><A HREF="java.util.Properties.html">Properties</A>.<B>getProperty</B></CODE>.
	 *
	 * @param title			window title
	 * @param url			destination URL
	 * @param message		message contents
	 */
	public UpdatePrompt(UpdatePrompt baseUp, String title, String url, String message)
	{
		// clone what we can
		
		header = baseUp.header;
		// The vectors are cloned so that changing this prompt's buttons leaves baseUp untouched.
		// createdTime is fresh, so expiry restarts.
		buttonLabels = (Vector) baseUp.buttonLabels.clone();
		buttonActions = (Vector) baseUp.buttonActions.clone();
		closeAction = baseUp.closeAction;

		// create our own private instances
		this.title = unescape(title);
		this.url = url;
		this.message = unescape(message);
		createdTime = System.currentTimeMillis() / 1000;
	}
}
