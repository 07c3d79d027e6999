/*
 * An IOException subtype with an optional message; it adds no fields.
 */
package adfilter;

import java.io.IOException;

class StreamException extends IOException
{
	StreamException()
	{
	}

	StreamException(String s)
	{
		super(s);
	}
}
