package adfilter;

/**
 * Wrapper for the Windows registry through native calls.
 *
 * - key and value names are strings
 *
 * - constructors create or open keys
 *
 * - get and set wrappers for string, binary and int values
 *
 * - failures throw RegKeyException
 *
 * - a key can be locked by creating a "Locked" subkey under it
 */

public class RegKey
{
	
	/**
	 * Predefined Windows root key handles. rootName accepts only these four, so the root-key
	 * constructors reject any other handle.
	 */
	public final static int
	HKEY_CLASSES_ROOT = 0x80000000,
	HKEY_CURRENT_USER = 0x80000001,
	HKEY_LOCAL_MACHINE = 0x80000002,
	HKEY_USERS = 0x80000003;
    
	/**
	 * A get call that sees this status retries once with dataBuf grown to the length the native
	 * call reported.
	 */
	public static final int ERROR_MORE_DATA = 234;
	public static final int READ_CONTROL = 0x00020000;
	public static final int SYNCHRONIZE = 0x00100000;
	public static final int STANDARD_RIGHTS_REQUIRED = 0x000F0000;
	public static final int STANDARD_RIGHTS_READ = READ_CONTROL;
	public static final int STANDARD_RIGHTS_WRITE = READ_CONTROL;
	public static final int STANDARD_RIGHTS_EXECUTE = READ_CONTROL;
	public static final int KEY_ALL_ACCESS_STANDARD = (STANDARD_RIGHTS_REQUIRED | SYNCHRONIZE);
	public static final int KEY_QUERY_VALUE = (0x0001);
	public static final int KEY_SET_VALUE = (0x0002);
	public static final int KEY_CREATE_SUB_KEY = (0x0004);
	public static final int KEY_ENUMERATE_SUB_KEYS = (0x0008);
	public static final int KEY_NOTIFY = (0x0010);
	public static final int KEY_CREATE_LINK = (0x0020);
	/**
	 * These mirror the Win32 access rights. Clearing SYNCHRONIZE keeps it out of the combined
	 * masks.
	 */
	public static final int KEY_READ = ((STANDARD_RIGHTS_READ |
                                      KEY_QUERY_VALUE |
                                      KEY_ENUMERATE_SUB_KEYS |
                                      KEY_NOTIFY)
                                      &
                                     (~SYNCHRONIZE));

	public static final int KEY_WRITE = ((STANDARD_RIGHTS_WRITE |
                                       KEY_SET_VALUE |
                                       KEY_CREATE_SUB_KEY)
                                      &
                                      (~SYNCHRONIZE));

	public static final int KEY_EXECUTE = (KEY_READ);

	public static final int KEY_ALL_ACCESS = ((STANDARD_RIGHTS_REQUIRED |
                                        KEY_QUERY_VALUE |
                                        KEY_SET_VALUE |
                                        KEY_CREATE_SUB_KEY |
                                        KEY_ENUMERATE_SUB_KEYS |
                                        KEY_NOTIFY |
                                        KEY_CREATE_LINK)
                                       &
                                       (~SYNCHRONIZE));

	public static final int REG_SZ = 1;
	public static final int REG_BINARY = 3;
	public static final int REG_DWORD = 4;
	
	public final static int REG_STRING_VALUE = 1,
	REG_EXPAND_SZ = 2;
    
	/**
	 * Any mask with KEY_CREATE_SUB_KEY makes openKey create the key, and any mask without it only
	 * opens one. KEY_ALL_ACCESS_SANS_CREATE gives full access to an existing key without creating
	 * it.
	 */
	public static final int KEY_READ_ALT = KEY_READ,
	    KEY_WRITE_ALT = KEY_WRITE,
	    KEY_ALL_ACCESS_SANS_CREATE = KEY_ALL_ACCESS & ~KEY_CREATE_SUB_KEY,
	    KEY_ALL_ACCESS_ALT = KEY_ALL_ACCESS;
	
	/** full path to registry key */ 
	String keyPath;

	/** the handle */ 
	int handle = 0;
	
	/** # subkeys, as accessed */
	int subKeyCount = -1;
	
	/** # values, as accessed */
	int valueCount = -1;

	/** access mask — to help replicate ourselves in constructor. */
	int accessMask;	
	
	/** true if key is open */
	boolean open;	
	
	/** true if key is locked */
	boolean locked;	

	// buffers reused across native calls
	int[] outResult = new int[1], lengthBuf = new int[1];
	/**
	 * Shared buffer for names and values. It starts at 512 bytes and is replaced by a larger one
	 * whenever a call needs more room.
	 */
	byte[] dataBuf = new byte[512];
	// empty arrays for unused native arguments
	byte[] noBytes = new byte[0];
	int[] noInts = new int[0];
	
	/**
	 * The handle comes back in the first out array. The creation result goes to the second one: 1
	 * if the key was new.
	 */
	private static native int RegCreateKeyEx (int k, String path, byte[] className,
		int ignored, int access, int[] out, int[] result);
		
	private static native int RegOpenKeyEx (int k, String path, int access, int[] out);
	
	private static native int RegCloseKey (int k);
	
	/**
	 * Deletes only keys that have no subkeys.
	 */
	private static native int RegDeleteKey (int subHandle, String path);
	
	private static native int RegQueryInfoKey (int handle, byte[] className, int[] classLen,
			int[] subKeyCount, int[] maxKeyLen, int[] maxClassLen,
			int[] valuesCount, int[] maxValNameLen, int[] maxValLen
		);
	
	private static native int RegEnumKeyEx (int handle, int index, byte[] name, int[] nameLen,
		byte[] className, int[] classLen);
	
	private static native int RegEnumValueEx (int handle, int index,
		byte[] name, int[] namelen,
		int[] reserved, byte[] type, int[] storedLen);
	
	private static native int RegSetValueEx (int handle, byte[] key, 
		int type, byte[] data, int len);
		
	private static native int RegQueryValueEx (int handle, byte[] key, 
		int[] type, byte[] data, int[] len);

	// XXX wrappers for:
	// RegFlushKey;
	// RegQueryMultipleValues;
	// RegSaveKey;
	// RegLoadKey;
	// RegUnLoadKey;
	// RegReplaceKey;


//---------- Implementation ----------

	/**
	 * Debug representation of key
	 */
	public String toString()
	{	return "[" +
			keyPath + 
			" (0x" +
				Integer.toHexString (handle) +
				",0x" +
				Integer.toHexString (accessMask) +
				"," +
				subKeyCount + "," + valueCount + "," + 
				dataBuf.length + 
				")" +
			"]";
	}

	/**
	 * convert a string into a null-terminate byte array.
	 */
	private byte[] toNullTerminatedBytes (String s)
	{	if (s == null) s = "";
		ByteArrayBuilder b = new ByteArrayBuilder (s, s.length() + 1);
		// The trailing zero byte ends the string for the native call. A null string becomes that
		// single byte.
		return b.appendByte ((byte) 0).toByteArray();
	}
	
	/**
	 * convert an int to a byte array.
	 */
	private byte[] intToBytes (int i)
	{	byte[] result = new byte[4];
		// Little-endian, as REG_DWORD is stored: 0x12345678 becomes {0x78, 0x56, 0x34, 0x12}.
		result[3] = (byte) ((i >>> 24) & 0xff);
		result[2] = (byte) ((i >>> 16) & 0xff);
		result[1] = (byte) ((i >>> 8) & 0xff);
		result[0] = (byte) (i & 0xff);
		return result;
	}
	
	/**
	 * convert a little-endian byte array of length 4 to an int.
	 */
	private int bytesToInt (byte[] buf)
	{	int temp = buf[3];
			// The sign of buf[3] is shifted out, so {0xff, 0xff, 0xff, 0xff} gives -1 and {0x78,
			// 0x56, 0x34, 0x12} gives 0x12345678.
			temp = (temp << 8) | (buf[2] & 0xff);
			temp = (temp << 8) | (buf[1] & 0xff);
			temp = (temp << 8) | (buf[0] & 0xff);
		return temp;
	}
	
	/**
	 * fail by throwing an exception
	 */
	private void fail (int code, String message)
		throws RegKeyException
	{	throw new RegKeyException (code, "" + this + ": error " + code + " " + message);
	}
	
	private String rootName (int handle)
		throws RegKeyException
    {	switch (handle)
	{ case HKEY_CLASSES_ROOT: return "HKEY_CLASSES_ROOT";
	  case HKEY_CURRENT_USER  : return "HKEY_CURRENT_USER";
	  case HKEY_LOCAL_MACHINE : return "HKEY_LOCAL_MACHINE";
	  case HKEY_USERS         : return "HKEY_USERS";
	  default:
		throw new RegKeyException ("Unknown root key " + handle);
	}
    }
    
    /**
     * Map nulls to empty strings for certain calls.
     */
    private static final String orEmpty (String s)
	{	return (s == null) ? "" : s;
	}
        
    /**
     * open or create a registry key.
     * @param parentHandle basis key handle
     * @param parentPath full path to basis key (for error messages)
     * @param parentMask access mask of basis key (for later opens)
     * @param subKey the subkey to open, relative to the basis parent.
     * @param request the access parameter for new or opened subkey
     * @param out result of possible open/create.
     */
   private void openKey
	(int parentHandle, 
        String parentPath,
        int parentMask,
		String subKey,
		int request, int[] out)
	throws RegKeyException
	{	this.keyPath = parentPath;
	    // The fields hold the parent's values until the call succeeds, so a failure message names
	    // the parent key.
	    this.handle = parentHandle;
	    this.accessMask = parentMask;
	
	    int result;
        // Create opens the key if it already exists. Only this branch fills out; the open branch
        // leaves out untouched.
        if ((request & KEY_CREATE_SUB_KEY) != 0)
		{	if ((result = RegCreateKeyEx (parentHandle, orEmpty(subKey), noBytes, 0,
				request, outResult, out)) != 0)
				fail (result, "creating subkey " + subKey + " access 0x" + 
					Integer.toHexString (request));
		} else {
			if ((result = RegOpenKeyEx (parentHandle, orEmpty(subKey), request, outResult)) != 0)
				fail (result, "opening subkey " + subKey + " access 0x" + 
					Integer.toHexString (request));
		}

		// Reached only on success, because fail always throws.
		this.handle = outResult[0];
		// For example, HKEY_CURRENT_USER plus "Software" gives HKEY_CURRENT_USER\Software.
		this.keyPath += "\\" + subKey;
		this.accessMask = request;
		this.open = true;		
	}
	
	/**
	 * lock key with no reason
	 */
	public void lock ()
		throws RegKeyException
	{	this.acquireLock (null);
	}

	/**
	 * acquire a lock by creating a temporary "Locked" key.
	 * gives up and reports an exception if can't lock.
	 */
	public void acquireLock (String reason)
		throws RegKeyException
	{	
		String oldReason = null;
		// Calling this again while this instance already holds the lock does nothing.
		if (this.locked) return;
		
		// By default the reason is the thread name plus the StackTrace.currentStackTrace text, so a
		// waiter can see who holds the lock.
		if (reason == null)
				reason =
					Thread.currentThread().getName() + ":\n" +
		StackTrace.currentStackTrace();
				
		// 30 tries with a 100 ms sleep after each failed one gives a wait of about 3 seconds.
		int limitTries = 30;
		int i;
		for (i = 0; i < limitTries; i++)
		{	RegKey lockKey =
				new RegKey (this, "Locked", KEY_ALL_ACCESS, lengthBuf);
			// openKey writes the creation result here. Any value other than 1 means another holder
			// already created "Locked".
			int status = lengthBuf[0];
			
			// status is 1 if the key was newly created
			if (status == 1)
			{	this.locked = true;
				lockKey.setString ("reason", reason);
				lockKey.close();
				break;
			} else {
				try {
				// The holder's reason is read only for the wait message. If it can't be read, a
				// placeholder is used.
				oldReason = lockKey.getString ("reason");
				} catch (RegKeyException ignore) {
					if (oldReason == null)
						oldReason = "not new, but no reason!";
				} finally {
					lockKey.close();
				}
			}
			
			AppConfig.stdout.println ("Wait to lock " + this + ", reason = " + oldReason);
			try { Thread.sleep(100); } catch (InterruptedException e) {}
		}
		
		// Failing to lock is logged, not thrown. The caller carries on with locked still false.
		if (!this.locked)
			BugReport.logException (
			  new RegKeyException (this + ": cannot lock, reason = " + oldReason));
	}

	
	/**
	 * unlock key by deleting "Locked" key.
	 * only works if this.locked is true.
	 */
	public void unlock ()
	  throws RegKeyException
	{	int r;
		// "Locked" is deleted only if this instance created it. The flag is cleared either way.
		if (this.locked &&
			(r = RegDeleteKey (handle, "Locked")) != 0)
			fail (r, "deleting lock key to unlock");
		this.locked = false;
	}
	
	/**
	 * close key and free resources.
	 */
	public void close()
		throws RegKeyException
	{	if (this.open == false) return;
	
		// unlock key if we locked it.
		try {
			if (this.locked)
				unlock();
		} finally {
			int r;
			// unlock runs first because it needs the handle that is closed here.
			if ((r = RegCloseKey (handle)) != 0)
				fail (r, "closing key");
			// With the buffers gone, any later get or set on this key throws NullPointerException. A
			// second close returns early.
			this.lengthBuf = null;
			this.outResult = null;
			this.dataBuf = null;
			this.open = false;
		}
	}
	
	/**
	 * delete a subkey by path relative to this key
	 * only deletes keys with no subkeys.
	 */
	public void deleteSubKey(String path)
		throws RegKeyException
	{	
	    int r;
		if ((r = RegDeleteKey (handle, orEmpty(path))) != 0)
			fail (r, "deleting subkey " + path);
	}
	
	public int getSubKeyCount()
		throws RegKeyException
	{	int r;
		// noInts stands for outputs not needed. lengthBuf receives the longest subkey name, and
		// dataBuf grows to fit it.
		if ((r = RegQueryInfoKey (handle, noBytes, noInts, outResult, lengthBuf,
			noInts, noInts, noInts, noInts)) != 0)
			fail (r, "querying # of keys");
	    this.subKeyCount = outResult[0];
	    if (lengthBuf[0] > dataBuf.length)
			  dataBuf = new byte[lengthBuf[0]];
		return this.subKeyCount;
	}
	
	public int getValueCount()
		throws RegKeyException
	{	int r;
		// lengthBuf receives the longest value name, and dataBuf grows to fit it.
		if ((r = RegQueryInfoKey (handle, noBytes, noInts, noInts, noInts,
			noInts, outResult, lengthBuf, noInts)) != 0)
			fail (r, "querying # of values");
	    this.valueCount = outResult[0];
	    if (lengthBuf[0] > dataBuf.length)
	    	  dataBuf = new byte[lengthBuf[0]];
		return this.valueCount;
	}
	
	/**
	 * return subkey #i, relative to this key
	 * name is kept in dataBuf before conversion to String
	 */	  
	public String getSubKeyName (int i)
		throws RegKeyException
	{	
	    
	    // lengthBuf holds the buffer size on the way in and the name length on the way out.
	    lengthBuf[0] = dataBuf.length;
		int r;
	    if ((r = RegEnumKeyEx (handle, i, dataBuf, lengthBuf, noBytes, noInts)) != 0)
	    {		if (r == ERROR_MORE_DATA && lengthBuf[0] > dataBuf.length)
				{	
					dataBuf = new byte[lengthBuf[0]];
					r = RegEnumKeyEx (handle, i, dataBuf,
					   lengthBuf, noBytes, noInts);
				}
				if (r != 0)
				{	
					if (r == ERROR_MORE_DATA)
						fail (r,
						  "enumerating subkey " + i + "/" + subKeyCount +
					  " [" + lengthBuf[0] + "/" + dataBuf.length + "]");
					else
						fail (r, "enumerating subkey " + i + "/" + subKeyCount);
				}
		}
		// With a high byte of 0, each byte maps to the char of the same value (0–255), with no
		// charset decoding.
		return new String (dataBuf, 0, 0, lengthBuf[0]);
	}
	

	/**
	 * return name of value #i, relative to this key
	 */	  
	public String getValueName(int i)
		throws RegKeyException
	{	lengthBuf[0] = dataBuf.length;
		int r;
	    if ((r = RegEnumValueEx (handle, i, dataBuf, lengthBuf, noInts, noBytes, noInts)) != 0)
    		{	if (r == ERROR_MORE_DATA && lengthBuf[0] > dataBuf.length)
				{	
					dataBuf = new byte[lengthBuf[0]];
					r = RegEnumValueEx (handle, i, dataBuf, lengthBuf, noInts, noBytes, noInts);
				}
				if (r != 0)
					fail (r, "enumerating value " + i + "/" + valueCount + ", maxlen = " + lengthBuf[0]);
		}		
		return new String (dataBuf, 0, 0, lengthBuf[0]);
	}
	

	/**
	 * set value of key to String
	 */
	public void setString (String key, String data)
	  throws RegKeyException
	{	byte[] bytes = toNullTerminatedBytes(data);
		int r;
	    // The stored length counts the terminator: "abc" is written as 4 bytes.
	    if ((r = RegSetValueEx (handle, toNullTerminatedBytes(key),
			REG_SZ, bytes, bytes.length)) != 0)
			fail (r, "setting value " + key + " to " + data);
	}

	/**
	 * set value of key to binary data
	 */
	public void setBinary (String key, byte[] data)
	  throws RegKeyException
	{	int r;
	    // A null data array throws NullPointerException here.
	    if ((r = RegSetValueEx (handle, toNullTerminatedBytes(key),
			REG_BINARY, data, data.length)) != 0)
			fail (r, "setting value " + key + " to binary data (" + data.length + ")");
	}

	/**
	 * set value of key to int data
	 */	
	public void setInt (String key, int data)
		throws RegKeyException
	{	byte[] bytes = intToBytes(data);	
		int r;
	    if ((r = RegSetValueEx (handle, toNullTerminatedBytes(key),
			REG_DWORD, bytes, bytes.length)) != 0)
			fail (r, "setting value " + key + " to int " + data);
	}
		
	/**
	 * get value of key as string
	 */
	public String getString (String key)
		throws RegKeyException
	{	
	    
		// Same size-then-retry pattern as the enumeration calls. outResult receives the value
		// type.
		lengthBuf[0] = dataBuf.length;
		int r;
	    if ((r = RegQueryValueEx (handle,
			toNullTerminatedBytes(key), outResult, dataBuf, lengthBuf)) != 0)
  		{	
	    	if (r == ERROR_MORE_DATA && lengthBuf[0] > dataBuf.length)
			  {	
				dataBuf = new byte[lengthBuf[0]];
				r = RegQueryValueEx (handle, toNullTerminatedBytes(key),
					outResult, dataBuf, lengthBuf);
			  }
			  if (r != 0)
				fail (r, "querying string value " + key);
		}
		// r is 0 at this point, so type and length failures carry code 0.
		if (outResult[0] != REG_SZ)
			fail (r, "value " + key + " is type " + outResult[0] + ", not REG_SZ");
		else if (lengthBuf[0] < 1)
			fail (r, "REG_SZ value is length " + lengthBuf[0]);
			
		// drop the terminating null byte
		return new String (dataBuf, 0, 0, lengthBuf[0] - 1);
	}

	/**
	 * get value of key as numeric
	 */
	public int getInt (String key)
		throws RegKeyException
	{
		lengthBuf[0] = dataBuf.length;

		int r;
    	if ((r = RegQueryValueEx (handle,
			toNullTerminatedBytes(key), outResult, dataBuf, lengthBuf)) != 0)
  		{	if (r == ERROR_MORE_DATA && lengthBuf[0] > dataBuf.length)
				{	
					dataBuf = new byte[lengthBuf[0]];		
					r = RegQueryValueEx (handle,
						toNullTerminatedBytes(key), outResult, dataBuf, lengthBuf);
				}
				if (r != 0)
					fail (r, "querying number value " + key);
		}		
		// A REG_DWORD must be exactly 4 bytes, so bytesToInt reads only the first 4 bytes of
		// dataBuf.
		if (outResult[0] != REG_DWORD)
			fail (r, "value " + key + " is type " + outResult[0] + ", not REG_DWORD");
		else if (lengthBuf[0] != 4)
			fail (r, "value " + key + " has " + lengthBuf[0] + " bytes of data");
		return bytesToInt(dataBuf);
	}
	
	/**
	 * get value of key as binary data
	 */
	public byte[] getBinary (String key)
		throws RegKeyException
	{	
		lengthBuf[0] = dataBuf.length;
		int r;
    	if ((r = RegQueryValueEx (handle,
			toNullTerminatedBytes(key), outResult, dataBuf, lengthBuf)) != 0)
  		{	if (r == ERROR_MORE_DATA && lengthBuf[0] > dataBuf.length)
				{	
					dataBuf = new byte[lengthBuf[0]];		
					r = RegQueryValueEx (handle,
						toNullTerminatedBytes(key), outResult, dataBuf, lengthBuf);
				}
				if (r != 0)
					fail (r, "querying number value " + key);
		}		
		if (outResult[0] != REG_BINARY)
			fail (r, "value " + key + " is type " + outResult[0] + ", not REG_BINARY");

		// A copy is returned because dataBuf is reused by later calls.
		byte[] result = new byte [lengthBuf[0]];
		System.arraycopy (dataBuf, 0, result, 0, lengthBuf[0]);
		return result;
	}
	

	/**
	 * Closes a key still open at collection, which also releases its lock. On a closed key this
	 * does nothing.
	 */
	public void finalize()
	  throws Throwable
	{	close();
	}

	/**
	 * Create or open a subkey of a root key
	 */
	public RegKey (int rootHandle, String path, int access)
	  throws RegKeyException
	{	openKey (rootHandle, rootName(rootHandle), 0, path, access, noInts);
	}

	/**
	 * Create or open a subkey of a root key, reporting the create result in out
	 */
	public RegKey (int rootHandle, String path, int access, int[] out)
	  throws RegKeyException
	{	openKey (rootHandle, rootName(rootHandle), 0, path, access, out);
	}

	/**
	 * Create or open a subkey of key
	 */
	public RegKey (RegKey other, String path, int access)
		throws RegKeyException
	{	this.openKey (other.handle, other.keyPath, other.accessMask, path, access, noInts);
	}

	/**
	 * Create or open a subkey of key, reporting the create result in out
	 */
	public RegKey (RegKey other, String path, int access, int[] out)
		throws RegKeyException
	{	this.openKey (other.handle, other.keyPath, other.accessMask, path, access, out);
	}
}
