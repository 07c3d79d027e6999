package adfilter;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

/** 
 * Makes Enter act like Space on a component, and sends the component
 * an action event when Enter is typed.
 */
public class EnterKeyListener implements KeyListener {
  public void keyPressed(KeyEvent ev) {
    if (ev.getKeyCode() == KeyEvent.VK_ENTER) {
      // Re-dispatching as Space makes Enter press the button the way Space does.
      ev.setKeyCode(KeyEvent.VK_SPACE);
      ev.getComponent().dispatchEvent(ev);
    }
  }
  public void keyReleased(KeyEvent ev) {
    // Release is converted too, so the component sees a matching Space press and release.
    keyPressed(ev);
  }
  public void keyTyped(KeyEvent ev) {
    // Either a CR or an LF character fires the component's action directly.
    if (ev.getKeyChar() == '\r' || ev.getKeyChar() == '\n')
      ev.getComponent().dispatchEvent
          (new ActionEvent(ev.getComponent(), ActionEvent.ACTION_PERFORMED, null));
  }
}
