/*
 * Action listener that keeps the DatabaseUpdater given at construction and, on every action event,
 * passes it to the static DatabaseUpdater.close method.
 */
package app.listeners;

import adfilter.DatabaseUpdater;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

// Closes the database updater when the action fires
class FrameCloseActionListener implements ActionListener
{
     private final DatabaseUpdater dbu;

     public void actionPerformed(ActionEvent e)
     {
          DatabaseUpdater.close(dbu);

     }

     FrameCloseActionListener(DatabaseUpdater dbu)
     {
          this.dbu = dbu;
          bind(dbu);
     }

    private final void bind(DatabaseUpdater dbu) {}
}
