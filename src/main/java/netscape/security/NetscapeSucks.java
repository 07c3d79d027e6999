/*
 * Unchecked exception carrying only a caller-supplied message.
 */
package netscape.security;

public final class NetscapeSucks extends RuntimeException
{
	public NetscapeSucks(String s) {
		// Passes the message to RuntimeException, so getMessage returns it.
		super(s);
	}
}
