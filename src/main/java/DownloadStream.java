/*
 * Copies a download from a source stream into a local output on a writer thread, while a reader
 * consumes the same data through a stream opened on that output. currentPos counts bytes written
 * and startBlock counts bytes read, and the reader is never allowed past currentPos. When the
 * reader gets within 9000 bytes of the writer, it waits until the pacer lets it go on. The shared
 * lock keeps writes that advance currentPos apart from reader reads, skips and stream swaps.
 * Errors are kept in readError, writerError and streamError, and reconnect starts the writer again
 * on a new source.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class DownloadStream
{
    private int chunk;
    private BaseInputStream readStream;
    public IOException readError;
    /**
     * Value of currentPos when the reader's current stream was opened.
     */
    private int mark = 0;
    public IOException writerError;
    public IOException streamError;
    private StreamSource connection;
    /**
     * Number of bytes the reader has consumed so far.
     */
    private int startBlock;
    private boolean closed;
    private String url;
    private InputStream source;
    private int length;
    private boolean sequential;
    /**
     * Number of bytes written to sink, including any size already stored when an append is
     * resumed.
     */
    public int currentPos;
    private int blockSize;
    public boolean started = false;
    private int initialChunk;
    /**
     * Time before which no progress report is sent; setting it to zero forces the next report.
     */
    private long lastReportTime;
    private DownloadListener listener;
    private boolean running;
    private WriterTask writerTask;
    private OutputStream sink;
    public boolean seeking;
    private boolean syncing;
    private int windowSize;
    private AdaptiveThrottle pacer;
    private final boolean useLocalStreams;
    /**
     * Guards sink writes together with the currentPos update, as well as the reader's reads, skips
     * and stream replacement.
     */
    private final Object lock = new Object();

    public DownloadStream
        (InputStream source, String url, int length, int blockSize,
        DownloadListener listener, int initialChunk, int windowSize,
        boolean sequential)
    {
        this.source = source;
        this.url = url;
        this.chunk = initialChunk;
        this.length = length;
        this.blockSize = blockSize;
        this.listener = listener;
        this.initialChunk = initialChunk;
        this.windowSize = windowSize;
        this.sequential = sequential;
        
        this.useLocalStreams =
            Application.getInstance().config.getBoolean
                ("download.reopen.local.streams", false);
    }

    /**
     * Reports at most once per 100 ms, but always once currentPos has reached length. For example,
     * a report at time 1000 sets the gate to 1100, so calls up to 1100 send nothing. An exception
     * from the listener is reported and otherwise ignored.
     */
    private void updateProgress()
    {
        long now = System.currentTimeMillis();
        
        if (listener != null &&
            (lastReportTime < now || currentPos == length))
        {
            lastReportTime = now + 100;
            
            try
            {
                listener.setProgress
                    (startBlock, currentPos, length, chunk, syncing);
            }
            catch (Exception e)
            {
                Application.reportException(311, e);
            }
        }
        
        return;
    }
    
    /**
     * Returns the exception from closing the sink, if there was one. A temporary close only closes
     * the source, so a new one can be supplied through reconnect. A permanent close also marks the
     * stream closed and closes the sink and the reader. Both kinds drop the connection and the
     * listener.
     */
    public final IOException closeStreams (boolean closePermanent)
    {
        IOException ioe = null;
        
        if (closed == false)
        {
            if (closePermanent)
            {
                closed = true;
            }
            
            try
            {
                // Waits through at most two 200 ms pauses while a wait loop is still syncing.
                if (syncing)
                {
                    Thread.sleep(200);
                }
                if (syncing)
                {
                    Thread.sleep(200);
                }
            }
            catch (Exception e) {}
            
            if (closePermanent && sink != null)
            {
                try
                {
                    sink.close();
                }
                catch (IOException e)
                {
                    ioe = e;
                    Application.reportException(314, e);
                }
                sink = null;
            }
            
            if (source != null)
            {
                try
                {
                    source.close();
                }
                catch (IOException e)
                {
                    Application.reportException(315, e);
                }
                source = null;
            }
            
            if (closePermanent && readStream != null)
            {
                try
                {
                    readStream.close();
                }
                catch (IOException e)
                {
                    Application.reportException(316, e);
                }
                readStream = null;
            }
            
            connection = null;
            listener = null;
        }
        
        return ioe;
    }

    /**
     * Needs connection, which is set when the writer task is created. It opens the written data
     * for reading and wraps it so that every read is bounded by the writer's progress.
     */
    public final InputStream getInputStream() throws IOException
    {
        InputStream is = connection.openStream();
        mark = currentPos;
        
        readStream = new BaseInputStream(is, BaseInputStream.isBuffered())
        {
            // Reopens the stream at the read position once reading gets
            // close to the point where the current stream was opened
            private void seekAhead() throws IOException
            {
                // For example, with mark 50000, reading at startBlock 41001 reopens (41000 <
                // 41001) but reading at 41000 does not. Nothing is reopened once mark equals
                // length. The writer's sink is reopened in append mode first, and the new stream
                // is skipped to startBlock so that reading resumes at the same byte.
                if (useLocalStreams &&
                    mark - 9000 < startBlock && 
                    mark != length)
                {
                    try
                    {
                        synchronized (lock)
                        {
                            writerTask.reconnect();
                            
                            InputStream is =
                                connection.openStream();

                            // mark moves to the current write position, so the next reopen happens
                            // only when the reader nears this new point.
                            mark = currentPos;

                            if (startBlock != is.skip(startBlock))
                            {
                                throw new IOException
                                    ("couldn't seek to desired position ");
                            }
                            
                            replaceStream(is, true);
                        }
                    }
                    catch (IOException e)
                    {
                        // Only the first read error is kept.
                        if (readError == null)
                        {
                            readError = e;
                        }
                        
                        throw e;
                    }
                }
            }
            
            // Returns -1 once any error is recorded or the stream is closed. It returns 0 when a
            // wait ends with nothing new to read while the writer is still running.
            public final int read (byte[] b, int offset, int len)
                throws IOException
            {
                // block on seeking
                while (seeking && closed == false)
                {
                    try { Thread.sleep(200); } catch (Exception e) {}
                }
                
                if (readError != null ||
                    streamError != null ||
                    closed != false)
                {
                    return -1;
                }
                else if (currentPos - startBlock < 9000)
                {
                    // Reading has caught up with the download;
                    // wait until enough data is available
                    syncing = true;
                    // The pacer is given the number of bytes still to download, or -1 when the
                    // length is unknown.
                    pacer.setMode
                        ((length == -1) ? -1 : length - currentPos);
                    
                    while
                        (running        == true  &&
                         closed         == false &&
                         pacer.shouldAdjust
                            (currentPos - startBlock, windowSize) == false)
                    {
                        updateProgress();
                        try { Thread.sleep(200); } catch (Exception e) {}
                    }
                    
                    syncing = false;
                    // Clearing the gate forces a progress report right after the wait.
                    lastReportTime = 0;
                    updateProgress();
                    
                    if (currentPos == startBlock)
                    {
                        // End of stream is reported only after the writer has stopped.
                        return (running == true ? 0 : -1);
                    }
                }
                
                if (closed == true)
                {
                    return -1;
                }
                
                try
                {
                    // Caps the read at the bytes already written. For example, with currentPos
                    // 20000, startBlock 15000 and len 8192, at most 5000 bytes are read.
                    len = Math.min(len, currentPos - startBlock);

                    int n;
                    
                    synchronized (lock)
                    {
                        // Reopening and reading under the lock stops the writer from writing or
                        // swapping the sink in between.
                        seekAhead();
                        n = super.read(b, offset, len);
                    }
                    
                    if (n > 0)
                    {
                        startBlock += n;
                        updateProgress();
                    }
                    
                    return n;
                }
                catch (IOException e)
                {
                    if (readError == null)
                    {
                        readError = e;
                    }

                    throw e;
                }
                catch (Throwable t)
                {
                    // Any other failure is reported and looks like end of stream to the caller.
                    Application.reportException(312, t);
                    return -1;
                }
            }

            public final long skip (long offset) throws IOException
            {
                synchronized (lock)
                {
                    seekAhead();
                    
                    long n = super.skip(offset);
                    // Unlike read, skip is not capped by currentPos.
                    startBlock += n;
                    return n;
                }
            }
            
            public final int available() throws IOException
            {
                synchronized (lock)
                {
                    seekAhead();
                    return super.available();
                }
            }
        };
        
        return readStream;
    }
    
    /**
     * Creates the writer task unless prefetch already did, builds the pacer and starts the writer
     * thread. It then blocks until pacer.shouldAdjust returns true for the written but unread
     * bytes, the writer stops, or the stream closes. While waiting, it copies pacer.interval into
     * chunk for progress reports.
     */
    public final void download() throws Exception
    {
        running = true;
        
        if (writerTask == null)
        {
            prefetch(0);
        }

        pacer = new AdaptiveThrottle
            (initialChunk, length, blockSize, sequential);
        
        Thread writerThread = new Thread (writerTask);
        writerThread.start();
        
        syncing = true;
        
        while (running && closed == false &&
               pacer.shouldAdjust(currentPos - startBlock, windowSize) == false)
        {
            try
            {
                updateProgress();
                yieldThread();
                chunk = pacer.interval;
            }
            catch (Exception e) {}
        }
        
        syncing = false;
        updateProgress();
    }
    
    /**
     * Creates the writer task, which opens the output, and writes data on the calling thread until
     * preloadWindow bytes are stored. A value of zero only opens the output.
     */
    public final void prefetch (int preloadWindow) throws Exception
    {
        writerTask = new WriterTask();

        writerTask.prefetch(preloadWindow);
    }

    /**
     * Runnable that moves data from source into sink in blocks of up to 8192 bytes and advances
     * currentPos.
     */
    private final class WriterTask implements Runnable
    {
        public byte[] buffer = new byte[8192];
        
        /**
         * When started is set, the output is opened for append, and currentPos begins at the size
         * already stored if the URL is supported. Otherwise a new output is opened. The connection
         * must be both a StreamSource and an OutputStream, since it is the reader's source and the
         * writer's sink.
         */
        WriterTask() throws Exception
        {
            try
            {
                if (started)
                {
                    if (Application.getInstance().isSupported(url))
                    {
                        currentPos = (int)
                            Application.getInstance().createSource(url).getSize();
                    }
                    
                    connection = (StreamSource)
                        Application.getInstance().createSource(url).openAppendOutput();
                }
                else
                {
                    connection = (StreamSource)
                        Application.getInstance().createSource(url).openOutput();
                }

                sink = (OutputStream) connection;
            }
            catch (Exception e)
            {
                Exception ex = e;
                // An exception whose text is only its class name, which is what Throwable.toString
                // gives without a message, is replaced by one that names the URL.
                throw (e.toString().equals
                        (ex.getClass().getName()) ?
                            new IOException
                                ("cannot open: " + url) : ex);
            }
        }
        
        /**
         * Closes the sink and opens a new append output, so data already written is kept and new
         * writes follow it. Any failure is raised as an IOException.
         */
        public void reconnect() throws IOException
        {
            try
            {
                if (sink != null)
                {
                    connection = null;
                    sink.close();
                }
                
                connection = (StreamSource)
                    Application.getInstance().createSource(url).openAppendOutput();
                sink = (OutputStream) connection;
            }
            catch (IOException e)
            {
                throw (e.toString().equals
                        (e.getClass().getName()) ?
                            new IOException
                                ("cannot open: " + url) : e);
            }
            catch (Exception e)
            {
                throw new IOException
                    (e.getMessage() + " " + e.getClass());
            }
        }
        
        /**
         * Fills and writes blocks until fill returns -1, an exception occurs or the stream closes.
         * running is cleared at the end only when no writerError was recorded.
         */
        public void run()
        {
            while (closed == false)
            {
                try
                {
                    int total;
                    if ((total = fill()) != -1) continue;
                }
                catch (Exception e)
                {
                    if (closed == false)
                    {
                        Application.reportException(310, e);
                        lastReportTime = 0;
                        updateProgress();
                    }
                }
                break;
            }
            
            if (writerError == null)
            {
                running = false;
            }
        }
        
        /**
         * Reads from source into buffer until the buffer is full, the source ends, the known
         * length is reached, or one read returns exactly the remaining bytes. It then writes the
         * block under the lock and returns its size. It returns -1 when closed or when nothing was
         * read.
         */
        private int fill() throws IOException
        {
            if (closed)
            {
                return -1;
            }
            
            int totalRead = 0;
            int lengthToRead, read = 0;
            
            try
            {
                while (read != -1 &&
                    totalRead != buffer.length &&
                    closed == false)
                {
                    // For example, with length 10000, currentPos 8192 and nothing read yet,
                    // remaining is 1808 and at most 1808 bytes are requested. With an unknown
                    // length, the request is whatever space is left in buffer.
                    int remaining = (length == -1 ?
                        buffer.length - totalRead :
                        length - currentPos - totalRead);

                    lengthToRead = Math.min
                        (buffer.length - totalRead, remaining);
                    
                    if (lengthToRead == 0)
                    {
                        break;
                    }
                    else
                    {
                        yieldThread();
                        
                        read = source.read
                            (buffer, totalRead, lengthToRead);
                        
                        if (read == -1 && length != -1)
                        {
                            // For a known length, the source ending before length is reached
                            // counts as an error.
                            throw new IOException ("EOS");
                        }
                        
                        if (read > 0)
                        {
                            totalRead += read;
                        }
                        
                        // try to fill the buffer completely
                        // if we're downloading data of
                        // unknown length
                        if (read == remaining &&
                            length != -1)
                        {
                            break;
                        }
                        
                        yieldThread();
                    }
                }
            }
            catch (IOException e)
            {
                Application.reportException(317, e);
                
                // Only the first writer error is kept.
                if (writerError == null)
                {
                    writerError = e;
                }
                
                throw e;
            }

            if (closed)
            {
                return -1;
            }
            
            if (totalRead > 0)
            {
                try
                {
                    yieldThread();

                    synchronized (lock)
                    {
                        // Writing, flushing and advancing currentPos together under the lock means
                        // the reader never sees a currentPos ahead of flushed data.
                        sink.write (buffer, 0, totalRead);
                        sink.flush();
                        currentPos += totalRead;
                    }
                
                    yieldThread();
                    updateProgress();
                    return totalRead;
                }
                catch (IOException e)
                {
                    Application.reportException(318, e);
                    
                    if (streamError == null)
                    {
                        streamError = e;
                    }
                    
                    throw e;
                }
            }
            else
            {
                return -1;
            }
        }
        
        /**
         * Fills on the calling thread until at least preloadSize bytes are written, with running
         * set only for that time. Ending short of preloadSize throws, unless the stream was
         * closed.
         */
        public void prefetch (int preloadSize)
            throws IOException
        {
            if (preloadSize == 0)
            {
                return;
            }
            
            running = true;
            
            while (closed == false &&
                   currentPos < preloadSize)
            {
                int result = fill();
                updateProgress();
                    
                if (result == -1)
                {
                    running = false;
                
                    if (closed == false)
                    {
                        throw new IOException
                            ("EOS at " + currentPos);
                    }
                    else
                    {
                        break;
                    }
                }
            }
            
            running = false;
        }
    }
    
    /**
     * Uses pacer, which download creates, so it is only valid after download. The pacer gets the
     * remaining size, and then the same writer task runs again on a new thread reading the new
     * source.
     */
    public final void reconnect (InputStream is)
    {
        pacer.setMode
            ((length == -1) ? -1 : length - currentPos);
        
        this.source = is;

        // Clear the errors of the broken connection before the new writer starts, so that an
        // error of its own reaches the reader and the retry prompt.
        writerError  = null;
        readError    = null;
        streamError  = null;
        seeking      = false;

        Thread writerThread = new Thread (writerTask);
        writerThread.start();
    }
    
    /**
     * Gives other threads, such as the reader and the writer, a chance to run between steps.
     */
    private static final void yieldThread()
    {
        Thread.yield();
    }
}
