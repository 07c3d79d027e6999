package adfilter;

/**
 * Thread group that captures uncaught exceptions for bug reporting.
 */
class LogThreadGroup extends ThreadGroup {
  /**
   * Threads created in this shared group report uncaught exceptions through BugReport.
   */
  public static LogThreadGroup group = new LogThreadGroup("VS-group");

  public void uncaughtException(Thread t, Throwable e) {
    // The wrapped exception is reported, since it is the real failure inside a static initializer.
    if (e instanceof ExceptionInInitializerError)
      BugReport.logBugReport(e, "Uncaught ExceptionInInitializerError: " + 
          ((ExceptionInInitializerError)e).getException(), t.getName());
    else
      BugReport.logBugReport(e, "Uncaught exception: " + e, t.getName());
    // Calling super still prints the standard stack trace after the report.
    super.uncaughtException(t,e);
  }

  public LogThreadGroup(String name) {
    super(name);
  }

  public LogThreadGroup(ThreadGroup tg, String name) {
    super(tg,name);
  }
}
