package adfilter;

/**
 * Growable byte buffer, optimised for incremental appending of data
 * without knowledge of the final length.
 */
public final class ByteArrayBuilder {
    // index of the first byte equal to val in buf[start..len), or -1
    public static int indexOf(byte[] buf, int start, int len, int val) {
        // Narrowing makes val 255 and -1 both match byte 0xff; len is an end index, not a count.
        byte bval = (byte)val;
        for (int i = start; i < len; i++) {
            if (buf[i] == bval)
                return i;
        }
        return -1;
    }
    
    // decodes buf[start..end) as 8-bit characters
    public static String decodeRange(byte[] buf, int start, int end)
                                                    throws  StringIndexOutOfBoundsException {
        // Uses the high-byte constructor with 0, so each char equals its byte value 0 to 255; end
        // must not be below start.
        return new String(buf, 0, start, end - start);
    }
   
    private static final int INITIAL_CAPACITY = 4;
    private byte[] buffer;
    private int capacity;
    private int count;
    
    private void allocate(int initialCapacity) {
        capacity = initialCapacity;
        buffer = new byte[capacity];
        count = 0;
    }
    
    private void ensureCapacity(int expected) {
        if (expected <= capacity)
            return;
        // doubling never grows an empty buffer
        if (capacity < 1)
            capacity = 1;
        // Doubles until large enough: capacity 4 needing 9 becomes 8, then 16.
        while (capacity < expected)
            capacity = capacity * 2;
        byte[] b = new byte[capacity];
        // Only the count bytes in use are copied; the rest of the new array stays zero.
        System.arraycopy(buffer, 0, b, 0, count);
        this.buffer = b;
    }
    
    public int size() {
        return count;
    }
    
    // append a subset of bytes from an array
    public ByteArrayBuilder appendRange(byte[] buf, int offset, int len) {
        ensureCapacity(count + len);
        System.arraycopy(buf, offset, buffer, count, len);
        count += len;
        return this;
    }
    
    // append a single byte
    public ByteArrayBuilder appendByte(byte b) {
        ensureCapacity(count + 1);
        buffer[count++] = b;
        return this;
    }
    
    // append an entire array
    public ByteArrayBuilder appendArray(byte[] buf) {
        ensureCapacity(count + buf.length);
        System.arraycopy(buf, 0, buffer, count, buf.length);
        count += buf.length;
        return this;
    }
    
    // append the low 8 bits of each character.  returns ourselves.
    public ByteArrayBuilder appendString(String str) {
        int len = str.length();
        ensureCapacity(count + len);
        try {
            // Copies the low 8 bits of each char straight into buffer at count; capacity was
            // ensured above.
            str.getBytes(0, len, buffer, count);
        }
        catch (ArrayIndexOutOfBoundsException ex) {
            throw new ArrayIndexOutOfBoundsException("len=" + len + " length=" + count + "size=" + capacity);
        }
        count += len;
        return this;
    }
    
    // append bytes from another ByteArrayBuilder
    public ByteArrayBuilder appendBuilder(ByteArrayBuilder bab) {
        // The source array is captured as an argument before any growth, so appending a builder to
        // itself copies its old contents once.
        return appendRange(bab.buffer, 0, bab.count);
    }
    
    // return a copy of the bytes we have appended
    public byte[] toByteArray() {
        // A copy, so later appends do not show in the returned array.
        byte[] b = new byte[count];
        System.arraycopy(buffer, 0, b, 0, count);
        return b;
    }
    
    // the bytes as 8-bit characters
    public String toString() {
        return new String(buffer, 0, 0, count);
    }
    
    // Constructors
    
    public ByteArrayBuilder() {
        allocate(INITIAL_CAPACITY);
    }
    
    public ByteArrayBuilder(int initialCapacity) {
        allocate(initialCapacity);
    }
    
    public ByteArrayBuilder(String initialContents) {
        // Exact fit, so the initial string is appended without growth.
        allocate(initialContents.length());
        appendString(initialContents);
    }
    
    public ByteArrayBuilder(String initialContents, int minimumSize) {
        // If minimumSize is below the string length, appendString grows the buffer.
        allocate(minimumSize);
        appendString(initialContents);
    }
    
}
