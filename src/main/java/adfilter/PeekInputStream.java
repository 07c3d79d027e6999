package adfilter;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * InputStream that can peek at the next char.
 * The underlying stream is wrapped.
 */

class PeekInputStream extends FilterInputStream {

/** Look-ahead buffer. */
protected byte[] buf;
/** Number of bytes filled in look-ahead buffer. */
protected int count;
/** Index of next byte to send in look-ahead buffer. */
protected int pos;
/** If underlying stream at EOF. */
protected boolean eof;

/**
 * Replace the default InputStream.  Only possible when peek buffer
 * is exhausted.
 * @param is New Input stream.
 */

protected void setInputStream(InputStream is)
  throws IOException
{
// Swapping is allowed only after the buffer is drained and the old stream has hit EOF, so bytes
// from the two streams never mix.
if (pos < count || !eof) {
  throw new IOException("setInputStream called on non-empty stream ("+
                        pos+" < "+count+", eof "+eof+")");
}
setWrappedStream(this, is);
eof = false;

}

/**
 * Read stream into buffer.
 */

protected void fill()
  throws IOException
{
if (pos < count)
  throw new IOException("not empty ("+pos+" < "+count+")");
if (eof)
  return;
try {
  count = in.read(buf, 0, buf.length - 1);
} catch (IOException ioe) {
  String errmsg = ioe.getMessage();
  // Only this exact message is treated as end of stream instead of an error.
  if (errmsg != null && errmsg.equals("Socket closed")) {
    count = -1;
  } else {
    throw ioe;
  }
}
pos = 0;
// EOF is sticky, and a read of 0 bytes also counts as EOF.
eof = eof || count <= 0;

}

/**
 * Return the next byte in the stream without consuming it.
 */

public int peek()
  throws IOException
{
int i;

if (pos < count)
  return(buf[pos] & 0xff);
if (count >= buf.length)
  throw new IOException("peek buffer full");
// When the buffer is drained, one byte is read from the wrapped stream and appended. A value of -1
// is not stored and does not set eof.
i = in.read();
if (i != -1)
  buf[count++] = (byte)(i & 0xff);
return(i);

}

/**
 * Fills buffer if empty.
 */

public int read()
  throws IOException
{
if (pos >= count) {
  fill();
  if (pos >= count)
    return(-1);
}
return(buf[pos++]&0xff);

}

/**
 * Reads chars from buffer if possible, fills buffer if necessary and
 * possible.
 */

public int read(byte[] b, int off, int len)
  throws IOException
{
if (pos >= count) {
  fill();
  if (pos >= count)
    return(-1);
}
// Returns only buffered bytes and may give fewer than len. The wrapped stream is not read while
// the buffer holds data.
if (len > count - pos)
  len = count - pos;
System.arraycopy(buf, pos, b, off, len);
pos += len;
return(len);

}

public boolean isExhausted()
{
return(eof && pos >= count);

}

/**
 * Not possible to skip with peek buffer.
 */

public long skip(long n)
  throws IOException
{
throw new IOException("not supported");

}

/**
 * @return Bytes left in the buffer plus those available from the wrapped stream.
 */

public int available()
  throws IOException
{
return count - pos + in.available();

}

public void mark(int readlimit)
{
}

public void reset()
  throws IOException
{
throw new IOException("not supported");

}

public boolean markSupported()
{
return(false);

}

/**
 * Direct access to the wrapped stream.
 */

static InputStream getWrappedStream(PeekInputStream pi)
{
return(pi.in);

}

/**
 * Direct access to the wrapped stream.
 */

static void setWrappedStream(PeekInputStream pi, InputStream in)
{
pi.in = in;

}

public PeekInputStream(InputStream in)
{
this(in, 2048);

}

public PeekInputStream(InputStream in, int per_buffer_size)
{
super(in);
// One byte larger than requested. fill reads at most buf.length - 1 bytes (2048 of 2049 by
// default), which leaves room for a peeked byte.
buf = new byte[per_buffer_size + 1];
count = 0;
pos = 0;
eof = false;

}
}
