/*
 * Calls the owning TrialDialog's finish() on every action event, whatever its command.
 */
package adfilter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class OkButtonListener implements ActionListener {
	TrialDialog owner;

	public void actionPerformed(ActionEvent ev) {
		owner.finish();
	}

	OkButtonListener(TrialDialog d) {
		owner = d;
	}
}
