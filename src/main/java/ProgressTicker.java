/**
	 * Periodically refreshes the progress bar for audio playback.
	 */
	public final class ProgressTicker implements Runnable {
		private final RecordedSample owner;
		
		ProgressTicker(RecordedSample owner) {
			this.owner = owner;
			this.stopped = false;
		}
		
		/**
		 * Set from another thread by requestStop and read by the loop below.
		 */
		private boolean stopped;

		public void requestStop() {
			stopped = true;
		}

		public void run() {
			try {
				// Refreshes and repaints until stopped; the flag is checked again before sleeping,
				// and a stop during the sleep takes effect only when it ends.
				while (!stopped) {
					owner.refresh();
					owner.repaint();

					if (!stopped) {
						try {
							Thread.sleep(RecordedSample.getUpdateInterval(owner));
						} catch (final Exception ex) {
						}
					}
				}
			} catch (final Exception ex) {
			}
			// One last repaint after the loop shows the final state.
			owner.repaint();
	 		owner.serviceRepaints();
		}

	}
