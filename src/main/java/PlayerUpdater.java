/**
 * Drives the player screen from its own thread. Each cycle calls updateControls, shows "prefix N%"
 * volume text within the volume window or clears it otherwise, repaints, and sleeps refreshDelay
 * ms. stop sets a volatile flag checked between steps, and a final repaint follows the loop;
 * exceptions end the loop quietly.
 */
public final class PlayerUpdater implements Runnable {
	private final PlayerScreen screen;

	private volatile boolean stopRequested;

	PlayerUpdater(PlayerScreen screen) {
		this.screen = screen;
		this.stopRequested = false;
	}

	public final void stop() {
		stopRequested = true;
	}

	public final void run() {
		try {
			while (!stopRequested) {
				screen.updateControls();

				if (System.currentTimeMillis() <= PlayerScreen.lastInteractionOf(screen)) {
					int currentVolume = MediaPlayback.getVolume();
					String volumeText = Application.getString("player.volume.prefix") + " "
							+ currentVolume + "%";
					screen.setStatusText(volumeText);
				} else {
					screen.setStatusText(null);
				}

				screen.repaintScreen(false);

				if (!stopRequested) {
					screen.serviceRepaints();
				}

				if (!stopRequested) {
					try {
						Thread.sleep(PlayerScreen.refreshDelayOf(screen));
					} catch (Exception e) {
					}
				}
			}
		} catch (Exception e) {
		}

		screen.repaintScreen(false);
		screen.serviceRepaints();
	}
}
