package adfilter;

import java.awt.Button;
import java.awt.Dimension;

/** button with a fixed preferred size */
class SizedButton extends Button {
    
    private Dimension preferredSize = new Dimension(60, 20);
    
    public Dimension getPreferredSize() {
        // Returns one shared Dimension; a caller mutating it resizes this button.
        return preferredSize;
    }
    
    /** Creates new SizedButton */
    public SizedButton(String label) {
        super(label);
    }
}
