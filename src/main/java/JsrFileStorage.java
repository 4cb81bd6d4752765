import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

/**
 * Provides jsr-75 filesystem releted services.
 */
public class JsrFileStorage extends HttpHelper {
    /**
     * Resolves requested path: rms paths are kept, @-prefixed paths are expanded,
     * paths not on any filesystem root fall back to the first root.
     */
    public final String resolvePath(String _path) {
       // Null is replaced with a placeholder that normally matches no root, so it resolves to the
       // first root.
       if (_path == null) _path = "anyPath";

       // for accessing rms, never be overridden
       if (_path.startsWith("@rms/")) return _path;

       // resolve better path if usable
       if (_path.startsWith("@")) {
          if ((_path = expandPath(_path)) == null) _path = "anyPath";
       }

       // check if path lies on one of the roots
       String fallback = null;
       // Returns the path unchanged if it starts with any root; otherwise the first listed root,
       // or null when there are no roots.
       for (final Enumeration root = FileSystemRegistry.listRoots(); root.hasMoreElements(); ) {
          final String r = root.nextElement().toString();
          if (_path.startsWith(r)) {
             return _path;
          }
          // first root = feasible fallback
          if (fallback == null) {
             fallback = r;
          }
       }

       return fallback;
    }

    /**
     * Expands "@property/subpath" to the value of the system property followed by the subpath.
     */
    public static String expandPath(String path) {
       if (path != null && path.startsWith("@")) {
          // property name
          final String mark = path.substring(1);
          // part after the first slash
          String sub = null;
          int idx;
          if ((idx = mark.indexOf('/')) != -1) {
             sub = mark.substring(idx + 1);
             path = mark.substring(0, idx);
          } else {
             path = mark;
          }
          // load prop value
          path = System.getProperty(path);

          if (path != null) {
             // strip the file URL prefix
             if (path.startsWith("file:///")) {
                path = path.substring(8);
             }
             // ensure trailing slash
             if (!path.endsWith("/")) {
                path = path + "/";
             }
             if (sub != null) {
                path = path + sub;
             }
          }
       }
       return path;
    }

    /**
     * resolves folder containing music, considering preferences, free storage space and available roots
     * @return null if no usable location
     */
    public String findMusicRoot(final long minFreeSpace, final int maxPaths, final String osVersion) {
       // najdi vsechny roots - {rootUri: rootUri}
       final Hashtable roots = new Hashtable();
       final Enumeration rs = FileSystemRegistry.listRoots();
       while (rs.hasMoreElements()) {
          String l = rs.nextElement().toString();
          roots.put(l, l);
       }

       // configured preferred paths, in order
       final Preferences config = Application.getInstance().config;
       final String newDefVal = "PATH_NOT_CONFIGURED";
       final Vector prefs = new Vector();
       // Reads jsr75.musicPath.0 up to .99; index 0 may be missing, but the first gap after it
       // stops the scan.
       for (int i = 0; i < 100; i++) {
          String par;
          // Identity comparison with the default object detects a missing key, so a stored value
          // spelled the same still counts as set.
          if ((par = config.getString("jsr75.musicPath." + i, newDefVal)) == newDefVal) {
             // stop at first missing entry after index 0
             if (i > 0) break;
          } else {
             prefs.addElement(par);
          }
       }

       // preferred paths which are also roots
       final Vector matches = new Vector();
       for (int i = 0; i < prefs.size(); i++) {
          // Only preferred paths spelled exactly as a root match; their order is kept, and
          // remaining roots follow in Hashtable key order.
          if (roots.get(prefs.elementAt(i)) != null) {
             matches.addElement(prefs.elementAt(i));
          }
       }

       // remove them from the roots
       for (int i = 0; i < matches.size(); i++) {
          roots.remove(matches.elementAt(i));
       }

       // then append the remaining roots
       final Enumeration leftovers = roots.keys();
       while (leftovers.hasMoreElements()) {
          matches.addElement(leftovers.nextElement());
       }

       final String[] choice = new String[matches.size()];
       matches.copyInto(choice);
       
       return chooseMusicFolder(choice, minFreeSpace);
    }

    /**
     * Takes the first candidate, checks its free space and creates the music subdirectory.
     * @return null when location failing
     */
    public final String chooseMusicFolder(final String[] folderCandidates, final long minFreeSpace) {
       if (folderCandidates.length == 0) return null;

       try {
          // Could be performance-critical timeout-consuming method
          String first = folderCandidates[0];
		  if (!first.startsWith("//")) {
             first = "//" + first;
          }
          // freeSpace returns -1 on error, so any positive minimum also rejects a folder that
          // cannot be queried.
          if (freeSpace(first) < minFreeSpace) {
             // not enough free space
             return null;
          }

          String fragment = Application.getInstance().config.getString("jsr75.musicSubdirectory");

          // fixed subdirectory on SonyEricsson devices
          String os = "" + System.getProperty("microedition.platform");
          // On SonyEricsson platforms "music/" replaces the configured subdirectory, even when
          // none is configured.
          if (os.startsWith("SonyEricsson")) {
             fragment = "music/";
          }

          if (fragment == null) return folderCandidates[0];

          // create directory if needed.
          FileConnection dir = (FileConnection) Connector.open("file:/" + first + fragment, Connector.READ_WRITE);
          if (!dir.exists()) {
             dir.mkdir();
          }
          dir.close();

          // return full path to music root
          return folderCandidates[0] + fragment;
       } catch (IOException e) {
          Application.reportException(78232, e);
          return null;
       }
    }

    public final String settingsPath() {
       return resolvePath(Application.getInstance().config.getString("jsr75.settings.path", "@rms/"));
    }

    public final int maxNameLength() {
       return Application.getInstance().config.getInt("jsr75.fname.maxlen", 128);
    }

    /**
     * Returns free space of the folder, or -1 on error
     */
    public static long freeSpace(String folder) {
          if (!folder.startsWith("//")) folder = "//" + folder;
          try {
             FileConnection file = (FileConnection) Connector.open("file:/" + folder, Connector.READ);
             long freeSpace = file.availableSize();
             file.close();
             return freeSpace;
          } catch (Exception e) {
             Application.reportException(78233, e);
             return -1;
          }
    }
}
