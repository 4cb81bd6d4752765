/**
 * A browser resource could not be connected: status is the HTTP status of the answer, or -1 for a
 * timeout, -2 for other failures and -3 for I/O errors (as in Connection2.statusCode).
 */
public final class ResourceException extends Exception {
	/**
	 * Negative values are never HTTP statuses, so the sign tells the two kinds of failure apart.
	 */
	public int status;

	public ResourceException(int status, String message) {
		super(message);
		this.status = status;
	}
}
