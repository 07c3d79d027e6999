package app.listeners;

import adfilter.DatabaseUpdater;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

// Triggers a no-argument update of the DBU when the action fires
class NoArgActionListener implements ActionListener
{
     private final DatabaseUpdater dbu;

     public void actionPerformed(ActionEvent e)
     {
          DatabaseUpdater.update();
     }

     NoArgActionListener(DatabaseUpdater dbu)
     {
          this.dbu = dbu;
          bind(dbu);
     }

    private final void bind(DatabaseUpdater dbu) {}
}
