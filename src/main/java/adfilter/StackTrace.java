package adfilter;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Made where the current stack is wanted; also turns a Throwable's trace into text.
 */
final class StackTrace extends Throwable
{
	StackTrace() {
		super("stack trace");
	}

	static String getStackTrace(Throwable t) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		t.printStackTrace(pw);
		pw.flush();
		return sw.toString();
	}

	/** The current thread's stack as text. */
	static String currentStackTrace() {
		return getStackTrace(new StackTrace());
	}
}
