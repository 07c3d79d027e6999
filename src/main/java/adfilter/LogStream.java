package adfilter;

import java.io.IOException;
import java.io.OutputStream;
import java.util.StringTokenizer;

/**
 * This log stream passes its text line by line to WinExt.logLine().
 */
public class LogStream extends OutputStream implements Runnable {
  /**
   * Text accumulates here until flush(); the background thread then splits it into lines and
   * empties it.
   */
  String buffer = "";
  boolean idle = true;

  /**
   * Once flush() has been called, writes the buffered text line by line
   * from this background thread; checks once a second.
   */
  public void run() {
    // Minimum priority keeps log output from competing with request handling.
    Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
    while (true) {
      if (!idle) {
        // "\r\n" as delimiters means empty lines are dropped rather than logged.
        StringTokenizer tokenizer = new StringTokenizer(buffer, "\r\n");
        while (tokenizer.hasMoreTokens())
          WinExt.logLine(tokenizer.nextToken());
        idle = true;
        buffer = "";
      }
      // Regardless of whether buffer was flushed,
      // sleep for a second before checking again.
      try { Thread.sleep(1000); }
      catch (InterruptedException ex) {}
    }
  }

  // ==== OutputStream stuff ====

  /**
   * Marks the buffered text as ready to be written by the background thread.
   */
  public void flush() throws IOException {
    idle = false;
  }

  public void write(int c) throws IOException {
    buffer += (char)c;
  }

  public void write(byte[] b) throws IOException {
    // This constructor maps each byte to one char with a zero high byte.
    buffer += new String(b, 0);
  }

  public void write(byte[] b, int off, int len) throws IOException {
    buffer += new String(b, 0, off, len);
  }

  /** Creates the stream and starts its background writer thread. */
  public LogStream() {
    // The thread is started in the constructor, so each LogStream gets exactly one writer thread
    // in the shared group.
    Thread th = new Thread(LogThreadGroup.group, this, "Filter log");
    th.start();
  }
}
