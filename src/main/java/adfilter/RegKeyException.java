package adfilter;

/**
 * Exception for registry key errors.
 */
public class RegKeyException extends Exception 
{

	/** error code from underlying API */
	int code = 0;

//---------- Implementation ----------

	public RegKeyException(String msg)
	{	super (msg); 
	}
    
	/**
	 * code is the native status. It is 0 when the one-argument constructor is used.
	 */
	public RegKeyException(int code, String msg)
	{	super(msg);
		this.code = code;
	};
}
