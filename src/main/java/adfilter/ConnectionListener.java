/*
 * Accepts TCP connections on one local port and hands each accepted socket to its own
 * ConnectionHandler thread in LogThreadGroup.group. The constructor binds the socket,
 * startListener then runs the accept loop on a separate thread, and getError returns the
 * IOException that ended that loop.
 */
package adfilter;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

class ConnectionListener implements Runnable
{
   private int port = 0;
   private ServerSocket serverSocket = null;
   private Thread listenerThread = null;
   private IOException lastError = null;

   IOException getError()
   {
      return lastError;
   }

   public void startListener()
   {
      listenerThread = new Thread(LogThreadGroup.group, this,
                          "NetQuiet listener (" + port + ")");
      listenerThread.start();
   }

   public void run()
   {
      Socket socket = null;

      for (;;) {
         try {
            socket = serverSocket.accept();
         }
         catch (IOException e) {
            lastError = e;
            break;
         }
         new Thread(LogThreadGroup.group, new ConnectionHandler(socket),
                    "unnamed connection, port " + port).start();
      }
   }

   /**
    * Binds with a backlog of 50 and retries each SocketException after 500 ms. The 22nd failure
    * (tries 21 > 20) is rethrown, after about 10.5 s in all.
    */
   ConnectionListener(int port) throws IOException
   {
      this.port = port;

      for (int tries = 0; serverSocket == null;) {
         try {
            serverSocket = new ServerSocket(port, 50);
         }
         catch (SocketException e) {
            if (tries++ > 20) {
              throw e;
            }
            AppConfig.stdout.println(e.getMessage() + " trying to create socket; retrying");
            try {
              Thread.sleep(500L);
            }
            catch (InterruptedException ie) {
            }
         }
      }
   }
}
