package adfilter;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/** listener for closes */
class WindowCloseListener extends WindowAdapter {
    TrialDialog owner;
    
    public void windowClosing(WindowEvent e) {
        // Frame closes go through owner.finish(); owner must be set before events arrive.
        owner.finish();
    }
    
    /** Creates a listener for the given dialog. */
    WindowCloseListener(TrialDialog owner) {
        this.owner = owner;
    }
}
