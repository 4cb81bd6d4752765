import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Loads the browser's pages, style sheets and images, over HTTP through the application's
 * connections, from the MIDlet's jar ("jar:") or from files ("file:"), and keeps what it loaded in
 * one cache shared by all pages. Each page also keeps the resources it used in its own table (the
 * page attributes), which the next page gets as its image cache.
 */
public final class ResourceResolver {
	/** connect flag: the page is loaded anew, so a kept copy is taken only while it is fresh */
	public static final int RELOAD = 4;
	/** connect flag: the body is not kept, the caller keeps what it makes of it (a decoded image) */
	public static final int NO_STORE = 1;

	/**
	 * put drops the oldest keys once more than this many are kept.
	 */
	private static final int MAX_ENTRIES = 48;

	/**
	 * When false, connect neither reads nor reserves entries, and store fills only the page's
	 * table.
	 */
	public static boolean useCache = true;
	public static final Object cacheLock = new Object();
	// key (keyOf) -> CacheEntry
	public static Hashtable cache = new Hashtable();
	// the keys of the cache, oldest first
	private static Vector order = new Vector();

	private static ResourceResolver instance;

	// the connections waiting for an answer or reading their body
	private final Vector open = new Vector();

	public static synchronized ResourceResolver getInstance() {
		if (instance == null)
			instance = new ResourceResolver();
		return instance;
	}

	/**
	 * Connects to url: a page posts body, or the stored file postFile with the request headers;
	 * referrer is sent as Referer and subscriptionInfo as the subscription header. While it waits
	 * for the answer, the connection is in connections, so that the page can close it.
	 *
	 * @throws ResourceException when there is no answer or an error status
	 */
	public final DateParser connect(String url, String postFile, Hashtable headers, String subscriptionInfo,
			String referrer, byte[] body, int flags, Vector connections) throws ResourceException {
		String key = keyOf(url);
		// Posted requests are never taken from or put into the cache.
		boolean keep = useCache && postFile == null && body == null;
		CacheEntry entry = null;
		if (keep) {
			synchronized (cacheLock) {
				entry = (CacheEntry) cache.get(key);
			}
			if (entry != null) {
				// another connection may be loading the same resource
				entry.isBusy(true);
				// A null copy falls through to a new connection below.
				DateParser copy = DateParser.fromCache(url, entry, (flags & RELOAD) != 0);
				if (copy != null)
					return copy;
			}
			// No entry with NO_STORE; reserve also gives null while another connection fills the
			// key, and this one then loads without storing.
			entry = (flags & NO_STORE) == 0 ? reserve(key) : null;
		}
		DateParser c = new DateParser(url, entry, open);
		boolean connected = false;
		try {
			if (url.startsWith("jar:") || url.startsWith("file:")) {
				c.openLocal();
			} else {
				if (referrer != null) {
					// A copy, so the caller's table never gets the Referer.
					Hashtable h = new Hashtable();
					if (headers != null)
						for (Enumeration e = headers.keys(); e.hasMoreElements();) {
							Object name = e.nextElement();
							h.put(name, headers.get(name));
						}
					h.put("Referer", referrer);
					headers = h;
				}
				Application app = Application.getInstance();
				Connection2 request = postFile != null ? app.openResource(url, postFile, headers)
						: app.openConnection(url, body, headers, true);
				if (request == null)
					throw new ResourceException(-2, Application.getString("con.err.couldNotCon"));
				// On RELOAD the request may not be answered from a kept copy.
				request.cacheAllowed = useCache && (flags & RELOAD) == 0;
				request.subscriptionInfo = subscriptionInfo;
				// Added before the request starts, so the page can close it while it waits.
				if (connections != null)
					connections.addElement(c);
				c.request(request);
			}
			connected = true;
			return c;
		} finally {
			// On any failure the connection is closed and taken out again. On success it stays in
			// connections for the caller to remove, as read does.
			if (!connected) {
				c.close(false);
				if (connections != null)
					connections.removeElement(c);
			}
		}
	}

	/**
	 * The body of url, read through connect and open: the page's connections hold the connection
	 * while it runs.
	 */
	public final byte[] fetch(String url, String referrer, Vector connections, byte[] body, int flags)
			throws ResourceException {
		return read(url, referrer, connections, body, flags).data;
	}

	private DateParser read(String url, String referrer, Vector connections, byte[] body, int flags)
			throws ResourceException {
		DateParser c = connect(url, null, null, null, referrer, body, flags, connections);
		try {
			c.open();
			if (c.stream == null)
				throw new ResourceException(c.statusCode, c.statusMessage);
			return c;
		} finally {
			// Runs on success too: fetch takes c.data after this close.
			c.close(false);
			if (connections != null)
				connections.removeElement(c);
		}
	}

	/**
	 * Gives the widget the image at url (index tells which of its images): at once when it is
	 * kept, else through an ImageLoader in the background.
	 */
	public final void load(Widget widget, String url, int index, String referrer, Vector connections,
			Hashtable attrs) {
		String key = keyOf(url);
		if (!ImageLoader.deliverCached(attrs, key, widget, index))
			new ImageLoader(this, widget, url, key, index, referrer, connections, attrs);
	}

	/**
	 * The text at url (a style sheet), or null when it cannot be loaded. It is kept in attrs and
	 * in the cache.
	 */
	public final String loadText(String url, String referrer, Vector connections, Hashtable attrs) {
		if (url == null)
			return null;
		String key = keyOf(url);
		// Order of lookup: the page's table, then the shared cache, then the network.
		Object text = getCached(attrs, key);
		if (text instanceof String)
			return (String) text;
		Resource res = null;
		synchronized (cacheLock) {
			CacheEntry entry = (CacheEntry) cache.get(key);
			if (entry != null && entry.value instanceof Resource)
				res = (Resource) entry.value;
		}
		if (res == null) {
			try {
				// NO_STORE keeps connect from reserving an entry; the decoded text is kept through
				// store below instead.
				DateParser c = read(url, referrer, connections, null, NO_STORE);
				res = new Resource(decodeText(c.data, c.getEncoding()), useCache);
			} catch (Exception e) {
				Application.reportFailure(5001, e, url);
				return null;
			}
			if (res.cached)
				store(null, key, res);
		}
		putCached(attrs, key, res.getContent());
		return res.getContent();
	}

	// Text in the given charset; without one (or an unknown one) in Resource.getEncoding().
	private static String decodeText(byte[] data, String encoding) throws UnsupportedEncodingException {
		if (encoding != null) {
			try {
				return new String(data, encoding);
			} catch (UnsupportedEncodingException e) {
			}
		}
		return new String(data, Resource.getEncoding());
	}

	/**
	 * Stops the image loads of a page that are still waiting (its connections are closed by the
	 * page).
	 */
	public static void release(Vector connections) {
		AsyncTask.cancelAll(connections);
	}

	// Closes every connection that is still waiting or reading.
	public final void release() {
		DateParser[] list;
		synchronized (open) {
			// Copied and emptied under the lock, while close runs outside it.
			list = new DateParser[open.size()];
			open.copyInto(list);
			open.removeAllElements();
		}
		for (int i = 0; i < list.length; i++)
			list[i].close(true);
	}

	/**
	 * Drops the kept pages and texts; with images set, the images too.
	 */
	public final void clear(boolean images) {
		synchronized (cacheLock) {
			// Backwards, so that removeElementAt does not shift the indexes still to be visited.
			for (int i = order.size() - 1; i >= 0; i--) {
				Object key = order.elementAt(i);
				CacheEntry entry = (CacheEntry) cache.get(key);
				// Keys without an entry are dropped as well.
				if (images || entry == null || !(entry.value instanceof Image || entry.value instanceof Component)) {
					cache.remove(key);
					order.removeElementAt(i);
				}
			}
		}
	}

	// The browser closes: everything kept is dropped.
	public static synchronized void clearAll() {
		synchronized (cacheLock) {
			cache.clear();
			order.removeAllElements();
		}
		// The next getInstance makes a new resolver.
		instance = null;
	}

	/**
	 * The address without query and fragment, with scheme and host in lower case and "/" for an
	 * empty path: "HTTP://Host?a=1" gives "http://host/".
	 */
	public static String normalize(String url) {
		if (url == null)
			return null;
		int end = url.length();
		int i;
		if ((i = url.indexOf('#')) != -1)
			end = i;
		if ((i = url.indexOf('?')) != -1 && i < end)
			end = i;
		return canonical(url.substring(0, end));
	}

	// The cache key: the address without a "popup:" prefix and without fragment.
	public static String keyOf(String url) {
		if (url == null)
			return null;
		if (url.startsWith("popup:"))
			url = url.substring(6);
		int i;
		if ((i = url.indexOf('#')) != -1)
			url = url.substring(0, i);
		if ((i = url.indexOf('?')) != -1)
			return canonical(url.substring(0, i)) + url.substring(i);
		return canonical(url);
	}

	private static String canonical(String url) {
		int colon = url.indexOf(':');
		if (colon == -1 || !url.startsWith("//", colon + 1))
			return url;
		// colon + 3 skips the "//".
		int slash = url.indexOf('/', colon + 3);
		if (slash == -1)
			return url.toLowerCase() + '/';
		return url.substring(0, slash).toLowerCase() + url.substring(slash);
	}

	public static boolean isCached(String url) {
		String key = keyOf(url);
		if (key == null)
			return false;
		CacheEntry entry;
		synchronized (cacheLock) {
			entry = (CacheEntry) cache.get(key);
		}
		return entry != null && entry.value != null;
	}

	public static void invalidate(String url) {
		String key = keyOf(url);
		if (key == null)
			return;
		synchronized (cacheLock) {
			cache.remove(key);
			order.removeElement(key);
		}
	}

	// Removes the entry when key still stands for it.
	static void remove(String key, CacheEntry entry) {
		synchronized (cacheLock) {
			// Compared by identity, so a newer entry under the same key stays.
			if (cache.get(key) == entry) {
				cache.remove(key);
				order.removeElement(key);
			}
		}
	}

	// Keeps the entry under a second key as well (the address a request was redirected to).
	static void alias(String key, CacheEntry entry) {
		synchronized (cacheLock) {
			put(key, entry);
		}
	}

	// A busy entry that a connection fills; null while another connection is loading the key.
	private static CacheEntry reserve(String key) {
		// An idle entry is marked busy and handed to the caller to be filled again.
		synchronized (cacheLock) {
			CacheEntry entry = (CacheEntry) cache.get(key);
			if (entry == null) {
				entry = new CacheEntry(true);
				put(key, entry);
			} else if (entry.isBusy(false)) {
				return null;
			} else {
				entry.setBusy(true);
			}
			return entry;
		}
	}

	// Adds under cacheLock; past MAX_ENTRIES the oldest entries go.
	private static void put(String key, CacheEntry entry) {
		// Only a new key is appended, so replacing an entry keeps its old place in the age order.
		if (cache.put(key, entry) == null)
			order.addElement(key);
		while (order.size() > MAX_ENTRIES) {
			cache.remove(order.elementAt(0));
			order.removeElementAt(0);
		}
	}

	public static Object getCached(Hashtable table, String key) {
		return table != null && key != null ? table.get(key) : null;
	}

	public static void putCached(Hashtable table, String key, Object value) {
		if (table != null && key != null && value != null)
			table.put(key, value);
	}

	/**
	 * The image (Image or Component) kept for key in the page's table or in the cache; one from
	 * the cache is added to the table.
	 */
	public static Object lookup(Hashtable table, String key) {
		Object value = getCached(table, key);
		if (value == null && key != null) {
			synchronized (cacheLock) {
				CacheEntry entry = (CacheEntry) cache.get(key);
				// Only images: a text kept under the same key is not returned here.
				if (entry != null && (entry.value instanceof Image || entry.value instanceof Component))
					value = entry.value;
			}
			putCached(table, key, value);
		}
		return value;
	}

	// Keeps a loaded image or text in the page's table and in the cache.
	public static void store(Hashtable table, String key, Object value) {
		putCached(table, key, value);
		// The page's table is filled even when useCache is off.
		if (useCache && key != null && value != null) {
			CacheEntry entry = new CacheEntry(false);
			entry.value = value;
			// A stored value never expires.
			entry.expires = Long.MAX_VALUE;
			synchronized (cacheLock) {
				put(key, entry);
			}
		}
	}

	/**
	 * An image from its bytes: an animated MNG as MngImage, a nine-patch PNG (".9.png") as
	 * NinePatchImage, any other as Image.
	 */
	public static Object decode(String url, byte[] data) throws Exception {
		if (data == null)
			return null;
		// The signature decides first, whatever the url says.
		if (MngImage.isMngSignature(data))
			return new MngImage(data);
		Image image = Image.createImage(data, 0, data.length);
		// normalize drops the query, so "a.9.png?v=2" still counts as nine-patch.
		String path = normalize(url);
		if (path != null && path.endsWith(".9.png"))
			return new NinePatchImage(image);
		return image;
	}
}
