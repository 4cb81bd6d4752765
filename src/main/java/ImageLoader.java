/*
 * Loads a resource for one indexed slot of a widget in the background and hands it to that widget
 * as its background, sharing decoded results through a cache table. The constructor starts the
 * task at once. execute first tries the cache, and only on a miss fetches, decodes and delivers
 * the result, then caches it. Any failure is reported and clears that slot's background.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ImageLoader extends AsyncTask {
	private Widget callback;
	private int index;
	private Hashtable cache;
	
	public ImageLoader(ResourceResolver resolver, Widget callback, String language, String url, int index, String referrer, Vector searchDirs, Hashtable cache) {
		super(resolver, language, url, referrer, searchDirs);
		
		this.callback = callback;
		this.index = index;
		this.cache = cache;
		
		// The task starts only after callback, index and cache are set, since execute reads all
		// three.
		start2();
	}

	/**
	 * True when the cache already holds an entry for this key.
	 */
	public final boolean canRun() {
		boolean bPendingJob;
		bPendingJob = ResourceResolver.lookup(this.cache, this.key) != null;

		return bPendingJob;
	}

	public final void execute() {
		// A cache hit is delivered directly and skips the fetch.
		if(deliverCached(this.cache, this.key, this.callback, this.index)) {
			return;
		}

		// Counts completed stages for the failure report: 0 fetch, 1 decode, 2 delivery, 3
		// caching.
		int step = 0;

		try {
			byte[] data = this.manager.fetch(this.title, this.description, this.cmds, null, ResourceResolver.NO_STORE);
			step++;
			
			Component exc = null;
			Image img = null;
			Object e = ResourceResolver.decode(this.title, data);
			if(e instanceof Component) {
				exc = (Component)e;
			}
			else {
				img = (Image)e;
			}
			step++;
			this.callback.setBackground(img, exc, this.index);

			step++;
			// Only a non-null decode result is cached, so a null result is fetched again next
			// time.
			if(e != null) {
				ResourceResolver.store(this.cache, this.key, e);
			}
		}
		catch(Throwable e2) {
			Application.reportMessage(5011, new StringBuffer().append(e2).append(" ").append(title).append(" ").append(step).append(" ").append(this.callback).toString());
			// Clears the background slot so the widget is not left waiting after an error.
			cancel();
		}
	}
	
	public final void cancel() {
		this.callback.setBackground(null, null, this.index);
	}
	
	public static boolean deliverCached(Hashtable cache, String url, Widget callback, int index) {
		Object imgCache = ResourceResolver.lookup(cache, url);
		if(imgCache != null) {
			Image img = null;
			Component cmp = null;
			if(imgCache instanceof Image) {
				img = (Image)imgCache;
			}
			else {
				// For a cached component, the component's parent is passed to the callback, not
				// the component itself.
				cmp = ((Component)imgCache).getParent();
			}
			callback.setBackground(img, cmp, index);
			return true;
		}
		
		return false;
	}
}
