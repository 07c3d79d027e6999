package adfilter;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Graphics;

/** 
  * A 32x32 canvas which draws a simple smiley face.
  */

public class SmileyIcon extends Canvas {

  /** 
    * Drawing function to redraw the canvas.
    */
   public void paint(Graphics g) {
      g.setColor(Color.yellow); 
      // A 31-pixel oval from the origin fills the 32x32 canvas.
      g.fillOval(0, 0, 31, 31); 
      g.setColor(Color.black);
      // These two bars cross at x 8 to 10, y 15 to 17.
      g.fillRect(5, 15, 9, 3);
      g.fillRect(8, 12, 3, 9);
      g.fillRect(18, 15, 9, 3);
   }

  /** 
    * Set the appropriate dimensions for the canvas.
    */
   public SmileyIcon() {
      // Matches the 0..31 pixel extent drawn in paint.
      setSize(32, 32);
   }
}
