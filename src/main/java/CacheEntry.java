/**
 * A value in ResourceResolver.cache: a resource that is kept, or is still on its way in (busy).
 * The value is the body (byte[]) of a page, a Resource text, or a decoded image (Image or
 * Component).
 */
public final class CacheEntry {
	public Object value;
	public String url; // where the value came from, after redirects
	public String encoding;
	public long expires; // until then a new load may take the value without asking the server
	private boolean busy;

	public CacheEntry(boolean busy) {
		this.busy = busy;
	}

	/**
	 * With wait set, waits (at most the connection timeout) until the loading connection is done.
	 */
	public final synchronized boolean isBusy(boolean wait) {
		// The deadline is fixed before the loop, so repeated wake-ups never stretch the total wait
		// past TIMEOUT.
		long deadline = System.currentTimeMillis() + DateParser.TIMEOUT;
		long left;
		while (wait && busy && (left = deadline - System.currentTimeMillis()) > 0) {
			try {
				wait(left);
			} catch (InterruptedException e) {
				// An interrupt ends the wait; the busy state at that moment is returned.
				break;
			}
		}
		return busy;
	}

	public final synchronized void setBusy(boolean busy) {
		this.busy = busy;
		// This wakes every thread waiting on this entry.
		if (!busy)
			notifyAll();
	}
}
