/*
 * Builds a text listing of the threads under the root thread group, with each thread's group,
 * name, priority and alive and daemon state, and can print it to AppConfig.stdout.
 */
package adfilter;

final class ThreadDump {
  
  public static void printThreadDump() {
    AppConfig.stdout.println(threadDump());
  }
  
  
  public static String threadDump() {
    ThreadGroup group;
  	StringBuffer buffer = new StringBuffer();
  	int size, nullCount = 0;
  	Thread[] threads;
  	try {
      // Walk up to the root thread group
      for (group = Thread.currentThread().getThreadGroup(); group.getParent() != null; group = group.getParent()) {}
  	  // The array is ten times activeCount(), because that count is only an estimate; unused slots
  	  // stay null and are counted below.
  	  size = group.activeCount()*10;
  	  threads = new Thread[size];
  	  group.enumerate(threads,true);
  	  buffer.append("Thread group: " + group.getName() + ", " + 
  	  	size + " threads, max prio " + group.getMaxPriority() + "\n");
  	  for (int i = 0; i < size; ++i) {
    		if (threads[i] == null) // unused slot of the array
    			++nullCount; 
    		else
    			buffer.append("" + i + ": " +threads[i].getThreadGroup().
    			getName() + ":" + threads[i].getName() + 
    			", priority " + threads[i].getPriority() + ", " + 
    			(threads[i].isAlive() ? "alive" : "not alive") + ", " + 
    			(threads[i].isDaemon() ? "daemon" : "not daemon") + "\n");	
    	}
    	buffer.append(nullCount + " null threads");
    } catch (Exception e) {
      // Any exception yields a short message in place of the dump, so callers always get a string.
      return e + " while dumping thread state";
    }
  	return buffer.toString();	
  }
}
