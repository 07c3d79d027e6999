/*
 * Passes each button's action command, which for an AWT Button defaults to its label, to the
 * owning dialog's onButton().
 */
package adfilter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * ActionListener for button presses of MessageDialog 
 */
class DialogButtonListener implements ActionListener {
	
	MessageDialog dialog;
	
	public void actionPerformed(ActionEvent ev) {
		dialog.onButton(ev.getActionCommand());
	}
	
	DialogButtonListener(MessageDialog d) {
		dialog = d;
	}
}
