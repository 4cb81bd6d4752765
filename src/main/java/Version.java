/**
 * Holds a fixed version code, formatted from its first four digits as d.dd.d, so 1400 gives
 * "1.40.0". Also maps boolean values onto two shared Boolean constants.
 */
public final class Version {
    public static final Boolean TRUE = new Boolean(true);
    public static final Boolean FALSE = new Boolean(false);

    public static final int getVersionCode() {
        return 1400;
    }

    public static final String getVersionString() {
        String version = "" + getVersionCode();
        return "" + version.charAt(0) + "." + version.charAt(1) + version.charAt(2) + "." + version.charAt(3);
    }

    public static Boolean toBoolean(boolean value) {
        if (value) {
            return TRUE;
        }
        return FALSE;
    }
}
