package adfilter;

import java.util.Vector;

/**
 * Manages a queue of alert requests and plays them one after the other.
 */
public class QueuedAlertThread extends Thread {
	private static Vector pending = null;

	/** Adds an alert request to the end of the queue */
	public static synchronized void enqueue(int type) {
		// A null queue means no player thread is running, so the first request starts one.
		if (pending == null) {
			pending = new Vector();
			pending.addElement(new Integer(type));
			new QueuedAlertThread().start();
		} else
			pending.addElement(new Integer(type));
	}

	/** Plays queued alerts until the queue is empty. */
	public void run() {
		int type;
		while (!isQueueEmpty()) {
			type = ((Integer) pending.elementAt(0)).intValue();
			pending.removeElementAt(0); // discard the item we're about to play
			if (!pending.isEmpty()) // if there are items behind this one,
				type += 8; // then use the variant offset by 8.
			WinExt.playAlert(type);
		}
	}

	// When the queue is empty, clears it so that enqueue() starts a new thread
	private static synchronized boolean isQueueEmpty() {
		// The check and the reset happen under the class lock, so an enqueue either joins this
		// thread's queue or starts a new thread.
		boolean b = pending.isEmpty();
		if (b)
			pending = null;
		return b;
	}
}
