/*
 * Reads a sequence of streams as if they were one stream. It moves to the next stream each time
 * the current one reports end of stream, until the array is used up. Skipping either goes through
 * the shared discard helper or asks the current stream directly, moving on when that stream skips
 * nothing. Closing closes every stream, and only the first call does so.
 */
import java.io.IOException;
import java.io.InputStream;

public final class ConcatenatedInputStream extends InputStream
{
    private byte[] singleByte = new byte[1];
    private InputStream[] streams = null;
    /**
     * Index of the stream being read; it equals streams.length once every stream is exhausted.
     */
    private int index = 0;
    private boolean delegateSkip;
    private boolean closed = false;
    
    public ConcatenatedInputStream
        (InputStream[] streams, boolean delegateSkip)
    {
        this.streams      = streams;
        this.delegateSkip = delegateSkip;
    }
    
    public final int read() throws IOException
    {
        int n; 
        // A result below one (end of stream or zero bytes) is passed through as is, not turned
        // into a byte value.
        if ((n = read(singleByte)) < 1) return n;
        return ((int) singleByte[0]) & 0xff;
    }
    
    public final int read (byte[] b) throws IOException
    {
        return read (b, 0, b.length);
    }
    
    public final int read (byte b[], int off, int len)
        throws IOException
    {
        if (closed != false || index == streams.length)
        {
            return -1;
        }
            
        int n;
        
        // an exhausted stream moves on to the next one
        if ((n = streams[index].read(b, off, len)) > -1)
        {
            return n;
        }
        else
        {
            index++;
            // Recurses past any number of empty streams; a zero-length result from a live stream
            // is returned without advancing.
            return read (b, off, len);
        }
    }
    
    public final long skip (long n) throws IOException
    {
        if (delegateSkip)
        {
            return BaseInputStream.discard(this, n);
        }
        else
        {
            if (closed != false || index == streams.length || n <= 0) return 0;
            
            long skipped = streams[index].skip (n);
            
            if (skipped > 0)
            {
                return skipped;
            }
            else
            {
                // A stream that skips nothing is treated as exhausted, so the skip goes on in the
                // next stream.
                index++;
                return skip (n);
            }
        }
    }
    
    public final void close() throws IOException
    {
        if (closed == false)
        {
            closed = true;
            for (int i = 0; i < streams.length; i++) streams[i].close();
        }
    }
}
