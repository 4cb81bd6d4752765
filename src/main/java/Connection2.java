/*
 * Holds the state of one request (URL, status, length, encoding and response stream) for
 * subclasses that supply run, getState and onComplete. A body is attached through readBody or
 * setStream, and close releases it either inline or on a StreamCloser thread, which then calls
 * onComplete. initialState records getState() at construction so isStateChanged can compare it
 * later. The constructor calls getState before any subclass constructor runs, so subclass fields
 * are still at their defaults then.
 */
import java.io.IOException;
import java.io.InputStream;

public abstract class Connection2 implements Runnable {
	public String url;

	public int statusCode = -1;
	 
	public String errorMessage = "OK";
	 
	/**
	 * -1 means the length is unknown.
	 */
	public long contentLength = -1;

	public String contentEncoding;

	public boolean done;
	 
	public String errorDetail;
	
	public InputStream stream;

	public final int getContentLength() {
		// Lengths above Integer.MAX_VALUE wrap when cast; -1 stays -1.
		return (int) contentLength;
	}

	public abstract long getExpiration();
	public abstract long getDate();
	
	public int initialState; // see getState()

	public abstract int getState();
	
	public final void setStream(InputStream stream) {
		// A null argument is ignored, so this never clears an attached stream.
		if (stream != null)
			this.stream = stream;
	}

	public final boolean isStateChanged() {
		return initialState != getState();
	}

	public final boolean hasStream() {
		return stream != null;
	}

	public boolean hasData() {
		return stream != null;
	} 

	public final void close(boolean async) {
		// The flag is set before closing, so only the first call does anything, even when no
		// stream is attached.
		if (done) return; else done = true;

		if (hasData()) {
			if (async) {
				// The stream is handed to the closer and the field is cleared before the thread
				// starts; onComplete then runs on that thread.
				Thread th = new Thread(new StreamCloser(this, stream));
				this.stream = null;
				th.start();
			} else {
				closeQuietly(stream);
				onComplete();
			}
		}
	}

 
	public Connection2(String url, boolean autoClose) {
		this.initialState = getState();
		this.url = url;
		this.autoClose = autoClose;
	}

	public boolean autoClose;

	public static void setUserAgent(String ua) {
		userAgent = ua;
	}

	public static void closeQuietly(InputStream is)  {
		if (is != null)
			try {
				is.close();
			} catch (IOException ex) {
			}
	}

	public abstract void onComplete();


	public abstract void run();

	public static String userAgent;
	public static String originalUrl;

	/**
	 * Only the status is stored; len is ignored.
	 */
	public final void setStatus(int status, int len) {
		this.statusCode = status;
	}

   public boolean finished;

	public boolean isFinished() {
		return finished;
	}

	// The response body has arrived: the job may hand it on.
	public final void readBody(InputStream body) {
		setStream(body);
		finished = true;
	}

	// The next request to this URL (a pushed or pending-downloads page) carries the registration headers.
	public static void prepare(String url) {
		originalUrl = url;
	}

	public int resumeOffset = -1; // when set, only the last resumeOffset bytes are asked for
	public boolean cacheAllowed;
	public String subscriptionInfo;
}
