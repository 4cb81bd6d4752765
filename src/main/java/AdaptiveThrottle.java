/**
 * Throttle whose interval adapts to the measured rate.
 */
public final class AdaptiveThrottle {
	private long lastTime;
	/**
	 * Replaced by the constructor argument; interval itself keeps 60000 until the first
	 * adjustment.
	 */
	private int maxInterval = 60000;
	private int mode;
	private int scale;
	public int interval = maxInterval;
	private boolean fixed;

	public AdaptiveThrottle(int increase, int newMode, int amount, boolean noAdjust) {
		maxInterval = increase;
		mode = newMode;
		scale = amount;
		fixed = noAdjust;
	}

	public final void setMode(int newMode) {
		mode = newMode;
		lastTime = 0;
	}

	/**
	 * Determine whether the throttle should apply new value.
	 *
	 * @param connectionCount requesting entity
	 * @param requestCount the number of allowed connections
	 *
	 * @return true when window can be shifted, false otherwise.
	 */
	public final boolean shouldAdjust(int connectionCount, int requestCount) {
		if(fixed)
			return false;

		// Mode 0 always adjusts, mode -1 adjusts once the count reaches requestCount, and any
		// other mode is a rate-based period.
		if(mode == 0)
			return true;

		if(mode == -1) {
			if(connectionCount >= requestCount)
				return true;
			else return false;
		}

		if(lastTime == 0) {
			// Initialize timer
			lastTime = System.currentTimeMillis();
			return false;
		}

		// The +1 keeps the divisor above zero when called within the same millisecond.
		long elapsed = System.currentTimeMillis() - lastTime + 1;
		// Connections per second, for example 30 connections over 1500 ms gives 20.
		long usage = (connectionCount * 1000) / elapsed;
		// Adjust the throttling interval according to 'usage'
		interval = (int)(mode - (mode * usage)/scale);
		if(interval > requestCount)
			interval = requestCount;
		if(interval < maxInterval)
			interval = maxInterval;
		if(interval > mode)
			interval = mode;

		if( (interval < connectionCount) || (connectionCount >= requestCount) ) return true;

		return false;
	}
}
