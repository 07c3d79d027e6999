/*
 * Exception carrying optional bytes: none, one byte cut from an int, or a buffer's first bytes.
 */
package adfilter;

final class PayloadException extends Exception {
	/**
	*	Additional bytes about the exception, or null.
	*/
	byte[] payload;
	
	public PayloadException (String message) {
		super (message);
		payload = null;
	}

	public PayloadException (String message, int pchar) {
		super (message);
		payload = new byte[1];
		payload[0] = (byte) pchar;
	}

	public PayloadException (String message, byte[] buffer, int context) {
		super (message);
		// Negative context leaves payload null.
		if (context >= 0) {
			payload = new byte[context];
			System.arraycopy (buffer, 0, payload, 0, context);
		}
	}
}
