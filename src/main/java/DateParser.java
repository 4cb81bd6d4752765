import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.io.Connector;

/**
 * The connection of a browser resource, as ResourceResolver.connect returns it: the answer of the
 * network, of the MIDlet's jar or of a file, or a copy kept in the cache. The answer's Expires and
 * Date give the time the copy stays fresh; the static part parses such HTTP dates (always GMT) in
 * the three forms of RFC 2616: "Sun, 06 Nov 1994 08:49:37 GMT", "Sunday, 06-Nov-94 08:49:37 GMT"
 * and "Sun Nov  6 08:49:37 1994".
 */
public final class DateParser {
	/**
	 * Three letters per month in calendar order, so a match at index i is month i / 3, with 0
	 * being January.
	 */
	private static final String MONTHS = "janfebmaraprmayjunjulaugsepoctnovdec";

	// how long a request may take before it counts as timed out (as in ConnectionTimeout)
	public static final long TIMEOUT = 30000L;

	// the body once open() has read it; null before, or after a failure
	public InputStream stream;
	public int statusCode = -1;
	public String statusMessage;

	private final String url;
	private String finalUrl; // after redirects
	private String encoding;
	private int length = -1;
	byte[] data;
	private long expires; // until then the kept copy is fresh
	private Connection2 request;
	private InputStream source;
	private CacheEntry entry; // filled by this connection once its body is read
	private CacheEntry kept; // the entry that holds the body
	private Vector owner; // the resolver's connections in progress
	private boolean answered, closed;

	DateParser(String url, CacheEntry entry, Vector owner) {
		this.url = url;
		this.finalUrl = url;
		this.entry = entry;
		this.owner = owner;
	}

	/**
	 * A connection over the body kept in the entry; null when the entry holds no page or text, or,
	 * with fresh set, when its copy has expired.
	 */
	static DateParser fromCache(String url, CacheEntry entry, boolean fresh) {
		DateParser c = new DateParser(url, null, null);
		// Locked on the entry because settle writes value, url, encoding and expires under the
		// same lock, so they are read together as one set.
		synchronized (entry) {
			// An expiry of 0 (no lifetime was given, or a meta expires such as "0") always counts
			// as stale here.
			if (fresh && entry.expires <= System.currentTimeMillis())
				return null;
			if (entry.value instanceof byte[]) {
				c.data = (byte[]) entry.value;
				c.encoding = entry.encoding;
			} else if (entry.value instanceof Resource) {
				try {
					// The page text is turned back into bytes in Resource's encoding, and that
					// encoding is reported along with them.
					c.data = ((Resource) entry.value).getContent().getBytes(Resource.getEncoding());
				} catch (UnsupportedEncodingException e) {
					return null;
				}
				c.encoding = Resource.getEncoding();
			} else {
				return null;
			}
			if (entry.url != null)
				c.finalUrl = entry.url;
			c.expires = entry.expires;
		}
		c.statusCode = 200;
		c.statusMessage = "OK";
		return c;
	}

	// A resource of the MIDlet's jar ("jar:///xhtml.css") or a file ("file:///...").
	final void openLocal() throws ResourceException {
		try {
			if (url.startsWith("jar:")) {
				String path = url.substring(4);
				while (path.startsWith("//"))
					path = path.substring(1);
				source = getClass().getResourceAsStream(path.startsWith("/") ? path : "/" + path);
				// the jar's resources do not change while the MIDlet runs
				expires = Long.MAX_VALUE;
			} else {
				source = Connector.openInputStream(url);
			}
		} catch (Exception e) {
			// A failure is reported and leaves source null, so it ends in the ResourceException
			// below, as does a missing jar resource.
			Application.reportFailure(5003, e, url);
		}
		if (source == null)
			throw new ResourceException(-3, Application.getString("con.err.noOpen"));
		statusCode = 200;
		statusMessage = "OK";
	}

	/**
	 * Runs the request on its own thread and waits for its answer, at most TIMEOUT. A failed
	 * answer is thrown with its status.
	 */
	final void request(final Connection2 connection) throws ResourceException {
		request = connection;
		// Joined to the resolver's list before the thread starts; open() or close() takes it out
		// again.
		owner.addElement(this);
		new Thread() {
			public void run() {
				try {
					connection.run();
				} finally {
					// In finally, so the waiter is woken even when run() throws.
					answer();
				}
			}
		}.start();
		synchronized (this) {
			long deadline = System.currentTimeMillis() + TIMEOUT;
			long left;
			// The deadline is fixed once and the time left is recomputed after each wake-up, so an
			// early or spurious wake-up cannot stretch the wait past TIMEOUT. close() also ends
			// the wait.
			while (!answered && !closed && (left = deadline - System.currentTimeMillis()) > 0) {
				try {
					wait(left);
				} catch (InterruptedException e) {
					// An interrupt ends the wait; with no answer yet, it is then reported as a
					// timeout.
					break;
				}
			}
		}
		// close() wins over an answer that arrives at the same time.
		if (closed)
			throw new ResourceException(-2, Application.getString("con.err.unknown"));
		if (!answered)
			throw new ResourceException(-1, Application.getString("con.err.timeout"));
		if (connection.stream == null) {
			// the answer of an error has no body; its connection is closed here
			connection.onComplete();
			// A status of -1 means no HTTP status came back; it is reported as -2.
			throw new ResourceException(connection.statusCode == -1 ? -2 : connection.statusCode,
					connection.errorMessage);
		}
		statusCode = 200;
		statusMessage = "OK";
		length = connection.getContentLength();
		encoding = connection.contentEncoding;
		finalUrl = connection.url;
		long expiration = connection.getExpiration();
		// Without an Expires value, expires stays 0 and the kept copy is stale at once.
		if (expiration > 0) {
			long now = System.currentTimeMillis();
			// Date 08:00:00 with Expires 08:05:00 gives now plus five minutes, whatever the
			// phone's clock says; without a Date, Expires is used as it stands.
			long date = connection.getDate();
			// the lifetime the server gives, counted from now
			expires = now + expiration - (date > 0 ? date : now);
		}
	}

	/**
	 * A page's <meta http-equiv="expires">: an HTTP date; anything else (such as "0") means the
	 * kept copy is expired at once.
	 */
	public final void setExpiry(String value) {
		long date = parseDate(value.trim());
		// The -1 of a text that is not a date becomes 0, which is earlier than any now.
		expires = date > 0 ? date : 0;
		// settle sets kept only once the body is in the entry; before that, settle copies this
		// expires over itself.
		CacheEntry e = kept;
		if (e != null) {
			synchronized (e) {
				e.expires = expires;
			}
		}
	}

	private synchronized void answer() {
		answered = true;
		notifyAll();
	}

	public final int getLength() {
		// Before open() reads the body, this is the announced content length, or -1 when it is
		// unknown.
		return data != null ? data.length : length;
	}

	public final String getEncoding() {
		return encoding;
	}

	// The address the resource came from when the server redirected the request, else null.
	public final String getRedirectUrl() {
		return finalUrl != null && !finalUrl.equals(url) ? finalUrl : null;
	}

	/**
	 * Reads the body and gives it as stream; on a failure the stream stays null and the status
	 * tells why. A body read from the network is kept in the cache entry.
	 */
	public final void open() {
		// Once the body has been read, another call does nothing.
		if (stream != null)
			return;
		try {
			if (closed)
				throw new IOException(Application.getString("con.err.unknown"));
			// A connection from fromCache already holds its bytes; only a network or local source
			// is read here, and it is closed afterwards.
			if (data == null) {
				data = CodecUtil.readFully(request != null ? request.stream : source, length);
				if (request != null)
					request.close(false);
				else
					source.close();
			}
			stream = new ByteArrayInputStream(data);
			// The body goes into the cache entry, so a later close() finds no entry and leaves the
			// cache alone.
			settle(data);
		} catch (Throwable e) {
			statusCode = -3;
			statusMessage = CodecUtil.errorMessage(e, 5002);
			// Frees the request and, through settle(null), drops the entry that would have held
			// this body.
			close(false);
		}
		if (owner != null)
			owner.removeElement(this);
	}

	public final void close(boolean async) {
		synchronized (this) {
			// This runs once; a second close, or a close after a failed open, returns here.
			if (closed)
				return;
			closed = true;
			// Wakes request() so it stops waiting and throws.
			notifyAll();
		}
		if (request != null) {
			request.close(async);
		} else if (source != null) {
			try {
				source.close();
			} catch (IOException e) {
			}
		}
		settle(null);
		if (owner != null)
			owner.removeElement(this);
	}

	// Hands the body (null after a failure) to the entry this connection fills, and frees it.
	private void settle(byte[] body) {
		CacheEntry e;
		synchronized (this) {
			// The entry is taken and cleared under this lock, so it is settled only once even when
			// open() and close() race.
			e = entry;
			entry = null;
		}
		if (e == null)
			return;
		synchronized (e) {
			if (body != null) {
				e.value = body;
				e.url = finalUrl;
				e.encoding = encoding;
				e.expires = expires;
				kept = e;
			}
		}
		// The entry is released whether or not a body was stored.
		e.setBusy(false);
		// An entry that still holds nothing leaves the cache, so a later request fetches the
		// resource again.
		if (e.value == null)
			ResourceResolver.remove(ResourceResolver.keyOf(url), e);
		else if (!finalUrl.equals(url))
			ResourceResolver.alias(ResourceResolver.keyOf(finalUrl), e); // the page goes on under its new address
	}

	// Milliseconds since 1970 (GMT), or -1 when the text is no such date.
	public static long parseDate(String text) {
		int day = -1, month = -1, year = -1, hour = -1, minute = 0, second = 0;
		int length = text.length();
		int pos = 0;
		while (pos < length) {
			char c = text.charAt(pos);
			if (!isAlphaNumeric(c)) {
				pos++;
				continue;
			}
			int start = pos;
			// Colons stay inside a token, so a time such as 08:49:37 comes as one token.
			while (pos < length && (isAlphaNumeric(text.charAt(pos)) || text.charAt(pos) == ':'))
				pos++;
			String token = text.substring(start, pos);
			try {
				if (token.indexOf(':') != -1) {
					// hh:mm[:ss]
					int colon = token.indexOf(':');
					int colon2 = token.indexOf(':', colon + 1);
					hour = Integer.parseInt(token.substring(0, colon));
					if (colon2 == -1) {
						minute = Integer.parseInt(token.substring(colon + 1));
					} else {
						minute = Integer.parseInt(token.substring(colon + 1, colon2));
						second = Integer.parseInt(token.substring(colon2 + 1));
					}
				} else if (Character.isDigit(token.charAt(0))) {
					int value = Integer.parseInt(token);
					// The first number of up to two digits is the day, so "06" and "6" both fit;
					// any other number is the year. "94" gives 1994 and "05" gives 2005.
					if (day == -1 && token.length() <= 2) {
						day = value;
					} else {
						// two-digit years of RFC 850
						year = token.length() > 2 ? value : value < 70 ? 2000 + value : 1900 + value;
					}
				} else if (token.length() >= 3 && month == -1) {
					int index = MONTHS.indexOf(token.substring(0, 3).toLowerCase());
					// Only a match at the start of a month entry counts; "Sun", "Sunday" and "GMT"
					// find nothing.
					if (index != -1 && index % 3 == 0)
						month = index / 3;
				}
			} catch (NumberFormatException e) {
				// A malformed number, as in "08:x9", makes the whole text no date.
				return -1;
			}
		}
		// The hour is required, while minute and second default to 0; a second of 60 lets a leap
		// second through.
		if (day < 1 || day > 31 || month == -1 || year < 1970 || hour < 0 || hour > 23 || minute > 59
				|| second > 60)
			return -1;
		// "Sun, 06 Nov 1994 08:49:37 GMT" gives 9075 days and 784111777000 ms.
		return (((daysSinceEpoch(year, month, day) * 24 + hour) * 60 + minute) * 60 + second) * 1000L;
	}

	private static boolean isAlphaNumeric(char c) {
		// ASCII letters and digits only; every other character separates tokens.
		return c >= '0' && c <= '9' || c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z';
	}

	// Days from 1970-01-01 to the date (month 0..11) in the proleptic Gregorian calendar.
	private static long daysSinceEpoch(int year, int month, int day) {
		// January and February count as months 13 and 14 of the year before, so a leap day falls
		// at the end of the counted year.
		int y = month < 2 ? year - 1 : year;
		int m = month < 2 ? month + 13 : month + 1; // March = 3 ... February = 14
		long days = 365L * y + y / 4 - y / 100 + y / 400 + (153 * (m + 1)) / 5 + day;
		// The constant is the count this formula gives for 1970-01-01, which makes that day 0;
		// 1970-03-01 then gives 59.
		return days - 719591L;
	}
}
