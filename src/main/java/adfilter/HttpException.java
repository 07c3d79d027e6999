/*
 * Exception that carries an HTTP response: a status code and, optionally, a content type and body.
 * A message alone gives status 500. The content-type/body constructor builds a 200 response with
 * no message, so throwing it delivers a ready page.
 */
package adfilter;

/****************************************************************
 * Special type of exception with additional information for
 * the http response.
 ***************************************************************/
final class HttpException extends ChainedException
{
	final public static int NO_STATUS = -1;

	public int statusCode;
	public String contentType;
	public byte[] body;

	/*-------------------------------------------------------------
	 * constructors
	 *-----------------------------------------------------------*/
	public HttpException(String message)
	{
		this(500, message);
	}

	public HttpException(int statusCode, String message)
	{
		super(message);
		this.statusCode = statusCode;
	}

	public HttpException(int code, String message, Exception cause)
	{
		super(cause, message);
		statusCode = code;
	}

	public HttpException(String contentType, byte[] body)
	{
		this.statusCode = 200;
		this.contentType = contentType;
		this.body = body;
	}
}
