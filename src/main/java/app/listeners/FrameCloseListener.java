/*
 * Window listener that keeps the DatabaseUpdater given at construction and, when the window is
 * closing, passes it to DatabaseUpdater.close; other window events use WindowAdapter's empty
 * defaults.
 */
package app.listeners;

import adfilter.DatabaseUpdater;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

// Closes the database updater when the window is closing
class FrameCloseListener extends WindowAdapter
{
     private final DatabaseUpdater dbu;

     public void windowClosing(WindowEvent e)
     {
          DatabaseUpdater.close(dbu);
     }

     FrameCloseListener(DatabaseUpdater dbu)
     {
          this.dbu = dbu;
          bind(dbu);
     }

    private final void bind(DatabaseUpdater dbu) {}
}
