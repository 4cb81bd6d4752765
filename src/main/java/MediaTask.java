/**
 * A session run by the PlayerController: it is started once made current, paused when the
 * application comes back, and released when another session replaces it.
 */
public abstract class MediaTask implements CommandListener2 {

	public abstract void start();

	public abstract void release();

	public void pause() {
	}

	/**
	 * Commands the session does not handle itself go to the controller, with this as the sender.
	 */
	public void onCommand(Object command) {
		// Passes this so the controller sees which session the command came from.
		PlayerController.current().handleCommand(command, this);
	}
}
