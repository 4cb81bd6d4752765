/**
 * Checked exception carrying a numeric code, an optional message and an optional wrapped
 * exception, with the shorter constructors passing null for what they omit. toString appends the
 * message in parentheses only when it is non-empty, so code 5 with message "x" gives
 * "DRMException: 5 (x)".
 */
public final class DrmException extends Exception {
	public int code = 0;
    public String message = null;
    public Exception myException = null;

    public DrmException(int code) {
        this(code, null, null);
    }

    public DrmException(int code, String message) {
        this(code, message, null);
    }

    public DrmException(int code, String message, Exception e) {
        this.code = code;
        this.message = message;
        this.myException = e;
    }

    public final String toString() {
        String ret = "DRMException: " + code;
        if(message != null && message.length() > 0) {
            ret += " (" + message + ")";
        }
        return ret;
    }

}
