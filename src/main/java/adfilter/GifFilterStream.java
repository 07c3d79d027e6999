package adfilter;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Hashtable;

/**
 * Filters GIF streams: discards Netscape loop blocks and every frame after
 * the first, moves the first frame to (0,0), and replaces (468x60) images
 * with a placeholder.
 */

final class GifFilterStream extends FilterInputStream {
    /* turn this on to dump parsing details. */
    private static boolean debug = false;
    
    /**
     * States are only compared: BLOCK reads top-level blocks, IMAGE_DATA one sub-block of the
     * first image per step, PASSTHROUGH copies source unparsed, DONE emits nothing more.
     */
    private static final int STATE_BLOCK = 0xf001;
    private static final int STATE_IMAGE_DATA = 0xf002;
    private static final int STATE_PASSTHROUGH = 0xf003;
    private static final int STATE_DONE = 0xf004;
    
    private static final int EXTENSION_APPLICATION = 0xff;
    private static final int EXTENSION_INTRODUCER = 0x21;
    private static final int EXTENSION_COMMENT = 0xfe;
    private static final int EXTENSION_GRAPHIC_CONTROL = 0xf9;
    private static final int IMAGE_SEPARATOR = 0x2c;
    private static final int TRAILER = 0x3b;
    
    /**
     * Set once the first image's data terminator is copied; after that, image bytes and graphic
     * control blocks are dropped.
     */
    private boolean imageDone = false;
    private boolean sawTrailer = false;
    
    private int state;
    private ByteArrayOutputStream out;
    private byte[] outBytes;
    private byte[] singleByte;
    private byte[] scratch;
    private int readPos;
    
    private int width, height;
    private int frameWidth, frameHeight;
    private boolean needsDimensionFix;
    
    private boolean closed;
    
    private InputStream source;
    
    // stream name used in log messages
    private String name;
    private String label;
    // URL
    private URL url;
    
    public static void main(String[] argv) {
        byte[] buf = new byte[8192];
        
        // Test harness: argv[0] is the input GIF, argv[1] the output file, with debug output on.
        try {
            debug = true;
            AppConfig.debugHtmlFilter = true;
            AppConfig.initInstallPaths(null);
            AppConfig.reloadConfig();
            
            GifFilterStream gf = new GifFilterStream(new URL("http://www.product.example"), "stdin", new FileInputStream(argv[0]), new Hashtable());
            OutputStream os = new FileOutputStream(argv[1]);
            int actual = 0;
            
            while ((actual = gf.read(buf, 0, buf.length)) > 0) {
                os.write(buf, 0, actual);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    // reads one top-level block
    private void readBlock() throws IOException, PayloadException {
        int b = source.read();
        
        switch (b) {
            case -1:    // EOF
                if (debug)
                    AppConfig.stderr.println("EOF");
                state = STATE_DONE;
                break;
            
            case 0:     // Block Terminator - should never occur
                if (debug)
                    AppConfig.stderr.println("Block type 0");
                out.write(b);
                break;
            
            case TRAILER:  // trailer
                if (debug)
                    AppConfig.stderr.println("Trailer block");
                out.write(b);
                state = STATE_DONE;
                break;
            
            case EXTENSION_INTRODUCER:  // extension introducer
                if (debug)
                    AppConfig.stderr.println("Extension block");
                readExtension();
                break;
            
            case IMAGE_SEPARATOR:  // image separator
                if (debug)
                    AppConfig.stderr.println("Image block");
                // A second image separator means an animation: a trailer replaces the separator,
                // so the output ends after the first frame.
                if (imageDone == true) {
                    // discard this and anything else, just to be safe
                    if (debug)
                        AppConfig.stderr.println("Finished, writing trailing block.");
                    AdStats.logRequest(this.url, "Anims", name);
                    // terminate it off.
                    out.write(TRAILER);
                    // and finish
                    state = STATE_DONE;
                    break;
                }
                // write image separator
                if (!imageDone)
                    out.write(b);
                // and just read the descriptor
                readImageDescriptor();
                state = STATE_IMAGE_DATA;
                break;
            
            default:
                // Unknown codes end parsing; the catch in read switches to passthrough for the
                // rest.
                throw new PayloadException("unknown block code " + b, b);
        }
    }
    
    private int readShort(byte[] buf, int offset) {
        // file is in Intel byte order
        return ((buf[offset+1] & 0xff) << 8) + (buf[offset] & 0xff);
    }
    
    private void writeShort(byte[] buf, int offset, int value) {
        // file is in Intel byte order
        buf[offset+1] = (byte) ((value >> 8) & 0xff);
        buf[offset] = (byte) (value & 0xff);
    }
    
    // header is magic, LSD [dims, flags, other], optional global color table
    private void readHeader() throws IOException, PayloadException {
        if (debug)
            AppConfig.stderr.println("Header / Logical Screen Descriptor");
        
        int avail = 0;
        // 13 bytes: 6 of signature and version plus the 7-byte logical screen descriptor, with
        // packed flags at 10.
        if ((avail = readFully(scratch, 0, 13)) != 13) {
            // The constructor's catch writes ex.payload out before passthrough, and warns for
            // every message except exactly "JPEG".
            throw new PayloadException("no header", scratch, avail);
        }
        
        // magic header?
        if (!(scratch[0] == 'G' && scratch[1] == 'I' && scratch[2] == 'F')) {
            // or jpeg?
            if ((scratch[0] & 0xff) == 0xff &&
                (scratch[1] & 0xff) == 0xd8) {
                // no JPEG
                throw new PayloadException("JPEG", scratch, avail);
            }
            else {
                // no header
                throw new PayloadException("invalid header", scratch, avail);
            }
        }
        
        // calculate size
        int gctbytes;
        // Bit 7 flags a global color table of 3 * 2^(N+1) bytes for low bits N; N = 7 gives 768,
        // within the 1024-byte scratch.
        if ((scratch[10] & 0x80) != 0)
            gctbytes = 3 * (1 << (1 + (scratch[10] & 7)));
        else
            gctbytes = 0;
        
        // logical screen size
        width = readShort(scratch, 6);
        height = readShort(scratch, 8);
        
        if (debug) {
            AppConfig.stderr.println("   width = " + width
                                     + ", height = " + height);
            AppConfig.stderr.println("   colorbytes = " + gctbytes);
        }
        
        // write header and screen descriptor out unchanged
        out.write(scratch, 0, 13);
        
        // and read the global color table, if we have one
        if (gctbytes > 0) {
            int len;
            if ((len = readFully(scratch, 0, gctbytes)) != gctbytes)
                throw new PayloadException("short global color table", scratch, len);
        }
        
        // and write it back
        out.write(scratch, 0, gctbytes);
    }
    
    private void readExtension() throws IOException, PayloadException {
        // read the type
        int type = source.read();
        
        switch (type) {
            case -1:
                if (debug)
                    AppConfig.stderr.println("EOF");
                state = STATE_DONE;
                break;
            
            case EXTENSION_GRAPHIC_CONTROL:
                if (debug)
                    AppConfig.stderr.println("   Graphic Control");
                // read the whole block in one go (6 bytes, including the block terminator)
                int len;
                // Size byte 4, four data bytes, then terminator 0.
                if ((len = readFully(scratch, 0, 6)) != 6)
                    throw new PayloadException("short grahpics control block");
                if (!(scratch[0] == 4 && scratch[5] == 0))
                    throw new PayloadException("incorrect graphics control block");
                // write it back out
                if (!imageDone) {
                    out.write(EXTENSION_INTRODUCER);
                    // Dropped after the first image, since any later image is cut at its separator
                    // anyway.
                    out.write(type);
                    out.write(scratch, 0, 6);
                }
                else if (debug) {
                    AppConfig.stderr.println("   skipped");
                }
                break;
            
            case EXTENSION_APPLICATION:
                if (debug)
                    AppConfig.stderr.println("   Application Extension");
                // read the whole block in one go (12 bytes)
                if (readFully(scratch, 0, 12) != 12) {
                    throw new PayloadException("short application extension");
                }
                // Size byte 11, then an 8-byte identifier and 3-byte authentication code, compared
                // as one 11-char string.
                if (scratch[0] != 11) {
                    throw new PayloadException("wrong application extension length " + scratch[0]);
                }
                String appType = new String(scratch, 0, 1, 11);
                if (appType.equals("NETSCAPE2.0")) {
                    // special case - it's only a loop block, discard it
                    if (readFully(scratch, 0, 5) != 5)
                        throw new PayloadException("short Netscape loop block");
                    // The loop sub-block is size 3, an id byte, a 2-byte loop count at offset 2
                    // and terminator 0; none of the extension is written.
                    if (scratch[0] != 3)
                        throw new PayloadException("wrong Netscape loop block length " + scratch[0]);
                    if (scratch[4] != 0)
                        throw new PayloadException("unterminated Netscape loop block");
                    if (debug)
                        AppConfig.stderr.println("   Netscape loop count "
                                                 + readShort(scratch, 2)
                                                 + "; discarded");
                }
                else {
                    // otherwise write it back out and just stream back the rest
                    out.write(EXTENSION_INTRODUCER);
                    out.write(EXTENSION_APPLICATION);
                    out.write(scratch, 0, 12);
                    
                    // and move along the datastream
                    int lenb;
                    while (true) {
                        // Each length byte, at most 255 and so within scratch, precedes its data;
                        // the 0 length ends the chain and is copied too. EOF just stops, and
                        // readBlock then sees -1.
                        lenb = source.read();
                        if (lenb < 0)
                            break;
                        out.write(lenb);
                        if (lenb == 0)
                            break;
                        len = readFully(scratch, 0, lenb);
                        if (len != lenb)
                            throw new PayloadException("short data block");
                        if (debug)
                            AppConfig.stderr.println("   read sub-block length " + lenb);
                        out.write(scratch, 0, len);
                    }
                }
                break;
            
            // an unknown application extension, a comment block,
            // or some other extension.  either way write it back
            default:
                if (debug)
                    AppConfig.stderr.println("   Comment or default (" + type + ")" );
                // write back the extension header
                out.write(EXTENSION_INTRODUCER);
                out.write(type);
                
                // move along the datastream
                int lenb;
                while (true) {
                    lenb = source.read();
                    if (lenb < 0)
                        break;
                    out.write(lenb);
                    
                    if (lenb == 0)
                        break;
                    int nrd = readFully(scratch, 0, lenb);
                    if (nrd != lenb)
                        throw new PayloadException("short data block");
                    
                    if (debug) {
                        if (type == EXTENSION_COMMENT) {
                            AppConfig.stderr.print("   ");
                            AppConfig.stderr.write(scratch, 0, lenb);
                            AppConfig.stderr.println();
                        }
                        else
                            AppConfig.stderr.println("   read sub-block length " + lenb);
                    }
                    out.write(scratch, 0, nrd);
                }
                break;
        }
    }
    
    private void readImageDescriptor() throws IOException, PayloadException {
        // read into scratch area, where we check width/height
        if (readFully(scratch, 0, 9) != 9)
            throw new PayloadException("short image descriptor");
        
        // zap out left and top
        if (debug)
            AppConfig.stderr.println("   setting image at (0,0)");
        
        // Left and top are zeroed before the descriptor is written, moving the frame to the
        // origin; readShort below therefore always yields 0.
        writeShort(scratch, 0, 0);
        writeShort(scratch, 2, 0);
        
        int left, top;
        left = readShort(scratch, 0);
        top = readShort(scratch, 2);
        // 9 bytes: left, top, width, height as little-endian shorts, then packed flags at 8.
        frameWidth = readShort(scratch, 4);
        frameHeight = readShort(scratch, 6);
        
        if (debug)
            AppConfig.stderr.println("   left = " + left + ", top = " + top
                                     + ", width = " + frameWidth + ", height = " + frameHeight);
        
        // first frame smaller or larger than the screen?
        if (!imageDone &&
            (frameWidth != width || frameHeight != height)) {
            if (debug)
                AppConfig.stderr.println("   fixup required");
            // The constructor later overwrites the screen size in outBytes with these frame
            // dimensions.
            needsDimensionFix = true;
        }
        
        // okay, write the descriptor we found back out
        if (!imageDone)
            out.write(scratch, 0, 9);
        
        // and read the local color table
        if ((scratch[8] & 0x80) == 0x80) {
            int  lctbytes = 3 * (1 << (1 + (scratch[8] & 7)));
            if (readFully(scratch, 0, lctbytes) != lctbytes) {
                throw new PayloadException("short local color table");
            }
            
            // and write it back, too
            if (!imageDone)
                out.write(scratch, 0, lctbytes);
        }
        
        // read/write the LZW minimum code size
        int lzw = source.read();
        // This code size byte precedes the data sub-blocks handled by readImageData.
        if (!imageDone)
            out.write(lzw);
    }
    
    private void readImageData() throws IOException, PayloadException {
        // One sub-block per call, so read() can hand out output as each block is copied.
        int len = source.read();
        if (len < 0) {
            state = STATE_DONE;
            return;
        }
        if (debug)
            AppConfig.stderr.println("   read sub-block length " + len);
        // write it back out
        if (!imageDone)
            out.write(len);
        // The zero terminator was written above while imageDone was still false, so the first
        // image stays closed.
        if (len == 0) {
            imageDone = true;
            state = STATE_BLOCK;
            return;
        }
        if (readFully(scratch, 0, len) != len)
            throw new PayloadException("short image data block");
        // write it back out
        if (!imageDone)
            out.write(scratch, 0, len);
    }
    
    private int readFully(byte[] buffer, int offset, int len) throws IOException {
        int actual = 0;
        do {
            int nrd;
            // Requires len > 0; a read of 0 reports -1. A short stream yields the count read, so
            // callers compare with len.
            if ((nrd = source.read(buffer, offset + actual, len - actual)) <= 0) {
                return actual > 0 ? actual : -1;
            }
            actual += nrd;
        } while (actual != len);
        return len;
    }
    
    public int read() throws IOException {
        int result = read(singleByte, 0, 1);
        if (result == -1)
            return result;
        // Masked to 0..255 so a data byte 0xff is not mistaken for EOF.
        return singleByte[0] & 0xff;
    }
    
    public int read(byte[] buf, int offset, int len) throws IOException {
        if (AppConfig.debugHtmlFilter) {
            AppConfig.stderr.println("GifFilter.read(buf, " + offset + ", " + len + "): ");
            AppConfig.stderr.println("   " + outBytes.length + " avail, " + readPos + " read");
        }
        
        if (readPos == outBytes.length) {
            // we've run out -- clear the stream and refill it
            out.reset();
            
            // Steps the state machine until a step yields output; steps such as a discarded loop
            // block yield none, so the loop runs again.
            while (true) {
                try {
                    switch(state) {
                        case STATE_BLOCK:
                            readBlock();
                            break;
                            
                        case STATE_IMAGE_DATA:
                            readImageData();
                            break;
                            
                        case STATE_PASSTHROUGH:
                            // earlier failures can mean that we have to read out to
                            // the end of the stream
                            int nf = source.read(buf, offset, len);
                            if (AppConfig.debugHtmlFilter)
                                AppConfig.stderr.println("   " + nf + " bytes from stream");
                            return nf;
                            
                        case STATE_DONE:
                            break;
                            
                        default:
                            throw new PayloadException("unknown state " + state);
                    }
                }
                catch (PayloadException ex) {
                    // keep the bytes read so far and pass the rest through
                    if (ex.payload != null) {
                        out.write(ex.payload);
                    }
                    state = STATE_PASSTHROUGH;
                }
                
                // and get the data
                outBytes = out.toByteArray();
                readPos = 0;
                
                // check whether we read more data
                if (outBytes.length != 0)
                    break;
                
                // nothing more to come
                if (state == STATE_DONE) {
                    // DONE with nothing buffered ends the stream; the source is closed and later
                    // calls return -1 again.
                    source.close();
                    return -1;
                }
            }
            
            if (AppConfig.debugHtmlFilter)
                AppConfig.stderr.println("   obtained " + outBytes.length + " bytes");
        }
        
        // now use up those bytes
        if (len > outBytes.length - readPos)
            len = outBytes.length - readPos;
        if (AppConfig.debugHtmlFilter)
            AppConfig.stderr.println("   " + len + " bytes from " + readPos);
        for (int i = 0; i < len; i++)
            buf[i + offset] = outBytes[i + readPos];
        readPos += len;
        
        return len;
    }
    
    public GifFilterStream(URL url, String name, InputStream s, Hashtable headers) throws IOException {
        super(s);
        
        if (AppConfig.debugHtmlFilter)
            AppConfig.stderr.println("Creating GifFilter for " + name);
        
        this.name = name;
        this.url = url;
        source = s;
        singleByte = new byte[1];
        // 1024 bytes covers the largest color table (768) and any sub-block (255).
        scratch = new byte[1024];
        state = STATE_BLOCK;
        out = new ByteArrayOutputStream();
        
        needsDimensionFix = false;
        
        try {
            // Everything up to the first image's data is parsed here, so outBytes holds the screen
            // descriptor when the size fix below runs.
            readHeader();
            
            // a 468x60 ad: overwrite it with our own version.
            if (width == 468 && height == 60 && AppConfig.filterSet.isFilteredUrl(this.url, FilterRules.AD_FLAG)) {
                // no more data...
                source.close();
                
                // now redo the image, overwriting the initial buffer.
                out = new ByteArrayOutputStream();
                // The replacement GIF stands in for the already closed source; state DONE means
                // nothing else follows.
                ByteArrayBuilder bb = new ByteArrayBuilder(ResourceLoader.loadResource("/t.gif"));
                out.write(bb.toByteArray());
                state = STATE_DONE;
                headers.put("Content-Length", "" + bb.size());
                
                AdStats.logRequest(this.url, "Ads", "(468x60) " + this.name);
            }
            else {
                // if we're in passthrough mode, just copy the first bytes
                if (!AppConfig.filterSet.isFilteredUrl(this.url, FilterRules.ANIM_FLAG)) {
                    // Only the header is parsed; the rest is copied from source once outBytes is
                    // drained.
                    state = STATE_PASSTHROUGH;
                }
                else {
                    // dropped loop blocks and frames change the length: send none
                    headers.remove("Content-Length");
                    // go for broke
                    while (state == STATE_BLOCK) {
                        // Stops once the first image descriptor switches state to IMAGE_DATA, or
                        // on DONE.
                        readBlock();
                    }
                }
            }
        }
        catch (HttpException ex) {
            BugReport.logBugReport(ex, "while blocking 468x60 ad", this.name);
            // DONE here emits whatever out already holds and nothing more.
            state = STATE_DONE;
        }
        catch (PayloadException ex) {
            // something failed.  dump the thing as-is
            // but only complain if it's not a JPEG
            if (!ex.getMessage().equals("JPEG"))
                AppConfig.stderr.println(Cop.getLocalizedString("GifFilter.malformed") + ": "+ ex.getMessage() + " in " + this.name);
            
            if (ex.payload != null)
                out.write(ex.payload);
            state = STATE_PASSTHROUGH;
        }
        
        // fill out rest of the buffer
        outBytes = out.toByteArray();
        readPos = 0;
        
        // finally, sort out broken images if we need to
        if (needsDimensionFix == true) {
            if (debug)
                AppConfig.stderr.println("   fixing dimens");
            // Offsets 6 and 8 are the logical screen width and height after the 6-byte signature;
            // a 100x50 first frame on a 120x90 screen makes the screen 100x50.
            writeShort(outBytes, 6, frameWidth);
            writeShort(outBytes, 8, frameHeight);
        }
    }
}
