/**
 * Exception class to signal VM problems.
 *
 */
public final class VmException extends Exception {
	/** 
	 * The integer code of the error, for easier identification.
	 */
	public int code;
	
	/**
	 * Additional information about what caused the exception.
	 */
	private String detail = null;
	
	/**
	 * Creates a new VmException with the given code and no detail.
	 */
	public VmException(int code) {
		// The detail is null, so toString shows only the code.
		this(code, null);
	}
	
	/** 
	 * Creates a new VmException with the given code and detail.
	 * 
	 * @param code	The error code.
	 * @param detail	Additional text appended to the string form.
	 */
	public VmException(int code, String detail) {
		this.code = code;
		this.detail = detail;
	}
	
	public final String toString() {
		// Gives "VMException <code>", followed by a space and the detail when one is set.
		String rval = "VMException " + this.code;
		if(detail != null) {
			rval += ' ';
			rval += detail;
		}
		return rval;
	}
}
