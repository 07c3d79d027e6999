/*
 * Builds a dialog from UpdateChecker.currentUpdate, with an icon, a bold heading, a wrapped
 * message and one button per label, and centers it on screen. Each button press goes through
 * DialogButtonListener to onButton(), which closes the dialog and then runs the update's action
 * for that label. currentUpdate must be set before construction, because buildLayout() reads it.
 */
package adfilter;

import java.awt.Button;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Toolkit;

/**
 * Shows the current update's heading, message and buttons.
 */
public class MessageDialog extends Dialog {
  private static Font
      plainFont = new Font("Dialog", Font.PLAIN, 11),
      boldFont = new Font("Dialog", Font.BOLD, 11);
  
  private SmileyIcon  iconPanel;
  private Label       messageLabel;
  private WrappedTextCanvas messageField;

  
  private void buildLayout() {
    iconPanel    = new SmileyIcon();
    messageLabel = new Label(UpdateChecker.currentUpdate.getHeader());
    messageLabel.setFont(boldFont);
    messageField = new WrappedTextCanvas(UpdateChecker.currentUpdate.getMessage());
    messageField.setFont(plainFont);
    setLayout(new GridBagLayout());
    setResizable(false);
    setFont(plainFont);
    setTitle(UpdateChecker.currentUpdate.getTitle());
    addWindowListener(new AdWindowCloseListener(this));
    GridBagConstraints c = new GridBagConstraints();
    c.insets = new Insets(12,12,0,0);
    c.anchor = GridBagConstraints.NORTHWEST;
    add(iconPanel, c);
    c = new GridBagConstraints();
    c.gridwidth = GridBagConstraints.REMAINDER;
    c.gridheight = 2;
    c.anchor = GridBagConstraints.NORTHWEST;
    c.insets = new Insets(12,12,0,12);
    add(messageLabel, c);
    c = new GridBagConstraints();
    // Column 1 puts the message under the heading, beside the icon in column 0.
    c.gridx = 1;
    c.gridwidth = GridBagConstraints.REMAINDER;
    c.anchor = GridBagConstraints.NORTHWEST;
    c.insets = new Insets(0,12,6,12);
    add(messageField, c);
    
    EnterKeyListener keyListener = new EnterKeyListener();
    String[] buttons = UpdateChecker.currentUpdate.getButtonLabels();
    for (int i = 0; i < buttons.length; ++i) {
      Button b = new Button(buttons[i]);
      c = new GridBagConstraints();
      // Buttons fill row 3 from column 1; the first one is anchored EAST and takes all the extra
      // width, which pushes the whole group to the right edge.
      c.gridx = i + 1;
      c.gridy = 3;
      if (i == 0) {
        c.anchor = GridBagConstraints.EAST;
        c.weightx = 1;
      }
      // The first button gets a left inset of 11 and later ones 5, and only the last gets a right
      // inset of 12; with two buttons this gives (16,11,12,0) and (16,5,12,12).
      c.insets = new Insets(16, (i == 0)? 11 : 5, 12, 
          (i == buttons.length - 1)? 12 : 0);
      b.addKeyListener(keyListener);
      b.addActionListener(new DialogButtonListener(this));
      add(b, c);
    }
  }
  
  
  public void onButton(String which) {
    setVisible(false);
    // The dialog is closed before the action runs, so an action that opens another window does not
    // sit behind this one.
    dispose();
    UpdateChecker.currentUpdate.runAction(which);
  }
  
  
  public static void showDialog(String[] args) {
    MessageDialog dlg = new MessageDialog(new Frame(), true);
    // The dialog is modal, so show() blocks until a button or the close listener hides it; then
    // the process exits.
    dlg.show();
    System.exit(0);
  }
  
  public MessageDialog(Frame parent, boolean modal) {
    super(parent, modal);
    buildLayout();
    pack();
    // Centering example: on a screen 1024 wide, a dialog 400 wide is placed at x = (1024 - 400) /
    // 2 = 312.
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    setLocation((screenSize.width - getSize().width) / 2, 
      (screenSize.height - getSize().height) / 2);
  }
}
