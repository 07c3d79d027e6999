/*
 * Shows a non-modal dialog with a header, wrapped body text, an opt-out checkbox and an OK button,
 * all from localized strings. showIfNeeded opens it at most once per run, gated by
 * AppConfig.showAnonCipherWarning and cipherWarningShown. finish hides it, turns the warning off
 * and saves the config when the box is ticked, then disposes it. runAndExit shows it and ends the
 * process five seconds later.
 */
package adfilter;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Toolkit;

public class TrialDialog extends Dialog {

	private static Font plainFont = new Font ("Dialog", Font.PLAIN, 11);
	private static Font boldFont = new Font ("Dialog", Font.BOLD, 11);

	/**
	 * Guards the check and set of cipherWarningShown in showIfNeeded.
	 */
	private static Object openLock = new Object();
	
	private SmileyIcon iconPanel;
	private Label headerLabel;
	private WrappedTextCanvas bodyText;
	private Button okButton;
	private Checkbox optOutBox;

	private void buildLayout() {
	
		this.iconPanel = new SmileyIcon();
		this.headerLabel = new Label (
			Cop.getLocalizedString ("CipherDialog.header"));
		this.headerLabel.setFont (boldFont);
		this.bodyText = new WrappedTextCanvas (
			Cop.getLocalizedString ("CipherDialog.body"));
		this.bodyText.setFont (plainFont);

		setLayout (new GridBagLayout());
				
		setResizable (false);
		setFont (plainFont);
		
		setTitle ("AdSubtract: "
			+ Cop.getLocalizedString ("CipherDialog.header"));

		addWindowListener (new WindowCloseListener (this));

		GridBagConstraints gbc1 = new GridBagConstraints();
		gbc1.insets = new Insets (12, 12, 0, 0);
		gbc1.anchor = GridBagConstraints.NORTHWEST;
		add (this.iconPanel, gbc1);

		GridBagConstraints gbc2 = new GridBagConstraints();
		gbc2.gridwidth = GridBagConstraints.REMAINDER;
		gbc2.gridheight = 2;
		gbc2.anchor = GridBagConstraints.NORTHWEST;
		gbc2.insets = new Insets (12, 12, 0, 12);
		add (this.headerLabel, gbc2);

		GridBagConstraints gbc3 = new GridBagConstraints();
		gbc3.gridx = 1;
		gbc3.gridwidth = GridBagConstraints.REMAINDER;
		gbc3.anchor = GridBagConstraints.NORTHWEST;
		gbc3.insets = new Insets (0, 12, 6, 12);
		add (this.bodyText, gbc3);

		this.optOutBox = new Checkbox (
			Cop.getLocalizedString ("CipherDialog.optout"), false);
		GridBagConstraints gbc5 = new GridBagConstraints();
		gbc5.gridwidth = GridBagConstraints.REMAINDER;
		gbc5.anchor = GridBagConstraints.NORTHWEST;
		gbc5.insets = new Insets (12, 12, 6, 12);
		add (this.optOutBox, gbc5);
		
		EnterKeyListener ekl = new EnterKeyListener ();

		this.okButton = new SizedButton (
			Cop.getLocalizedString ("AdDbDialog.ok"));
		GridBagConstraints gbc6 = new GridBagConstraints ();
		// The OK button sits in column 1, row 4, anchored east; weightx 1 gives that column the
		// spare width, and index 0 puts it first in the container's component list.
		gbc6.gridx = 1;
		gbc6.gridy = 4;
		gbc6.anchor = GridBagConstraints.EAST;
		gbc6.weightx = 1;
		gbc6.insets = new Insets (16, 11, 12, 12);
		this.okButton.addKeyListener (ekl);
		this.okButton.addActionListener (new OkButtonListener (this));
		add (this.okButton, gbc6, 0);
		
	}

	public void finish() {
		this.setVisible (false);
		// The opt-out is saved only when ticked; a failed save is ignored, leaving the warning off
		// for this run only.
		if (this.optOutBox.getState()) {
			AppConfig.showAnonCipherWarning = false;
			try {
				AppConfig.saveConfig();
			} catch (Exception e) {}
		}
		this.dispose();
	}

	public static void showIfNeeded() {
		// The check and the flag update happen under one lock, so concurrent callers open at most
		// one dialog. After that cipherWarningShown stays true and later calls return at once.
		// Nothing opens while showAnonCipherWarning is off.
		synchronized (openLock) {
			if (AppConfig.cipherWarningShown || !AppConfig.showAnonCipherWarning) {
				return;
			}
			AppConfig.cipherWarningShown = true;
		}
		// Built and shown after the lock is released, with a new Frame as owner; being non-modal,
		// show returns without waiting for the user.
		new TrialDialog (new Frame(), false).show();
	}

/**********************************************************************
*	Show the dialog, then exit after five seconds.
************************************************************************/

	public static void runAndExit (String[] args) {
		TrialDialog.showIfNeeded();

		try {
			// Since show does not block, this sleep is what keeps the dialog on screen before
			// exit; the process also waits and exits when no dialog was opened.
			Thread.sleep (5000);
		} catch (InterruptedException ex) {}

		System.exit(0);
	}

	private TrialDialog (Frame parent, boolean modal) {
		super (parent, modal);
		this.buildLayout();
		this.pack();

		// Centers the packed dialog: a 1024x768 screen and a 400x200 dialog give position (312,
		// 284).
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		this.setLocation (
			(screen.width - this.getSize().width) / 2,
			(screen.height - this.getSize().height) / 2
		);
	
	}


}
