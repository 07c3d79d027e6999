package adfilter;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/** listener for closes */
class AdWindowCloseListener extends WindowAdapter {
    MessageDialog target;
    
    public void windowClosing(WindowEvent e) {
        // handled like a button press without a source
        target.onButton(null);
    }
    
    /** Creates a listener for the given dialog. */
    AdWindowCloseListener(MessageDialog target) {
        // target must be non-null: windowClosing calls onButton on it without checking.
        this.target = target;
    }
    
}
