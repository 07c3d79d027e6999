package adfilter;

import java.io.PrintStream;

/**
 * Represents an exceptional condition with an optional "cause" parameter
 * that's a reference to an exception object that was caught, processed,
 * and re-thrown as a more general exception type.
 */
public class ChainedException extends Exception {
	Exception cause = null;

	/**
	 * This message includes the error string provided by the cause parameter,
	 * if one was specified.
	 */
	public String getMessage() {
		// For example, "load failed" with a cause "file not found" gives "load failed: file not
		// found".
		return super.getMessage()
				+ ((cause != null) ? (": " + cause.getMessage()) : "");
	}

	/** Prints the stack backtrace */
	public void printStackTrace(PrintStream ps) {
		// The cause's trace is printed first, then this exception's own trace.
		if (cause != null)
			cause.printStackTrace(ps);
		super.printStackTrace(ps);
	}

	/** Prints the stack backtrace */
	public void printStackTrace() {
		if (cause != null)
			cause.printStackTrace();
		super.printStackTrace();
	}

	/** Returns the exception label and message, followed by the cause's */
	public String toString() {
		return super.toString()
				+ ((cause != null) ? (": " + cause.toString()) : "");
	}

	/** Creates a new exception with no cause of error */
	public ChainedException() {
	}

	/** Creates a new exception with a general cause of error */
	public ChainedException(String msg) {
		super(msg);
	}

	/** Creates a new exception with a specified cause of error */
	public ChainedException(Exception cause) {
		// With only a cause, no message of its own is set; getMessage() then starts from the super
		// value.
		this.cause = cause;
	}

	/** Creates a new exception with a general as well as a specified cause of error */
	public ChainedException(Exception cause, String msg) {
		super(msg);
		this.cause = cause;
	}
}
