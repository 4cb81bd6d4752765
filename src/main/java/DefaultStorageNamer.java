/**
 * Turns a file name, path and suffix into a storage name: the hashCode of their concatenation,
 * which can be negative, followed by ".sdc". The root and suffix lookups return empty strings, and
 * the length limit reported is 128.
 */
public final class DefaultStorageNamer extends HttpHelper {
    public final String findMusicRoot(long timestamp, int flags, String prefix) {
        return "";
    }

    public final String getSuffix() {
        return "";
    }

    public final int maxNameLength() {
        return 128;
    }

    public final String buildPath(String fileName, String path, String suffix) {
        fileName = new StringBuffer().append(fileName).append(path).append(suffix).toString();
        path = new StringBuffer().append(fileName.hashCode()).append(".sdc").toString();
        return path;
    }
}
