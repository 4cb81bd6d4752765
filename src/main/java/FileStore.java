import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemListener;
import javax.microedition.io.file.FileSystemRegistry;

public final class FileStore implements ResourceStore, FileSystemListener {
    private String path;
    /**
     * Set once, so only one listener is registered with the registry however many instances are
     * made.
     */
    private static boolean listenerRegistered;
    private static String logUrl;
    private static int logMaxSize;
    private static final Object logLock = new Object();
    
    private static PlayerController rootListener;
    /**
     * Reset at the start of each getEntries run; holds the first error that run meets.
     */
    private static Exception lastError;

    public static void setRootListener(PlayerController playerController) {
        rootListener = playerController;
    }

    public FileStore(String path) {
        if (!listenerRegistered) {
            listenerRegistered = true;
            // A path-less instance serves as the listener, since rootChanged uses only static
            // state.
            FileSystemRegistry.addFileSystemListener(new FileStore());
        }

        this.path = path;
        if (!this.path.startsWith("//")) {
            this.path = "//" + this.path;
        }

    }

    public FileStore() {
    }

    public final String getName() {
        return "file:/" + this.path;
    }

    public final InputStream openInput() throws Exception {
        return new BaseInputStream(Connector.openInputStream(this.getName()), BaseInputStream.isBuffered());
    }

    public final OutputStream openAppendOutput() throws Exception {
        return this.openStream(true);
    }

    public final OutputStream openOutput() throws Exception {
        return this.openStream(false);
    }

    /**
     * Append mode creates a missing file and writes from its current end; otherwise an existing
     * file is deleted and recreated, so output starts empty.
     */
    private OutputStream openStream(boolean append) throws Exception {
        FileConnection connection = (FileConnection)Connector.open(this.getName(), Connector.READ_WRITE);

        OutputStream out;
        try {
            if (append) {
                if (!connection.exists()) {
                    connection.create();
                }

                out = connection.openOutputStream(connection.fileSize());
            } else {
                if (connection.exists()) {
                    connection.delete();
                }

                connection.create();
                out = connection.openOutputStream();
            }
        } catch (Exception e) {
            // The connection is closed here only on failure; on success the returned
            // FileConnectionOutput owns it and closes it.
            connection.close();
            throw e;
        }

        return new FileConnectionOutput(connection, out);
    }

    /**
     * Deletes the file if it exists and returns true when that succeeds. A failed delete is
     * reported with the path and rethrown, and the connection is closed in every case.
     */
    public final boolean isReadOnly() throws Exception {
        FileConnection fileConnection = (FileConnection)Connector.open(this.getName(), Connector.READ_WRITE);
        try {
	        try {
	            if (fileConnection.exists()) {
	                fileConnection.delete();
	            }
	        } catch (Exception e) {
	        	Application.reportFailure(100, e , this.path);
	        	throw e;
	        }
        } finally {
        	fileConnection.close();
        }
        return true;
    }

    
    
    /**
     * Each root the filter accepts is scanned; a failing root is reported and skipped. Partial
     * results win over errors: the first stored error is thrown only when no path at all was
     * collected. With no roots or no matches and no error, the array is empty.
     */
    public final String[] getEntries(FileFilter filter) throws Exception {
    	Vector results = new Vector();
    	lastError = null;
        Enumeration roots = FileSystemRegistry.listRoots();
        while (roots.hasMoreElements()) {
            String root = roots.nextElement().toString();
            try {
                if (filter.acceptFile(root)) {
                    collectFiles("//" + root, results, filter);
                }
            }
            catch (Exception e) {
                Application.reportException(76363, e);
                if (lastError == null) {
                    lastError = e;
                }
            }
        }
        String[] array = new String[results.size()];
        results.copyInto(array);
        if (results.size() == 0 && lastError != null) {
        	throw lastError;
        }
		return array;
    }
    /**
     * The listing is read before the finally block closes the directory connection. A directory
     * that cannot be opened is reported and skipped, and its error is kept if it is the first.
     */
    private void collectFiles(String path, Vector results, FileFilter filter) throws Exception {
        Connection fc = null;
        Enumeration files;
        try {
            FileConnection dir = (FileConnection) Connector.open("file:/" + path, Connector.READ);
            fc = dir;
            files = dir.list();
        }
        catch (Exception e) {
            Application.reportException(76364, e);
            if (lastError == null) {
            	lastError = e;
            }
            return;
        }
        finally {
            if (fc != null) {
            	fc.close();
            }
        }
        while (files.hasMoreElements()) {
            String name = files.nextElement().toString();
            String full = path + name;
            // Directory entries end with "/", so path plus name stays a well-formed path for the
            // next level; only folders accepted by acceptFolder are entered.
            if (name.endsWith("/")) {
                if (filter.acceptFolder(full)) {
                    collectFiles(full, results, filter);
                }
            }
            else if (filter.acceptExtension(full)) {
                results.addElement(full);
            }
        }
    }
    
    public final long getSize() throws Exception {
        FileConnection fc = (FileConnection) Connector.open(this.getName(), Connector.READ);

        try {
			return fc.fileSize();
		} finally {
        	fc.close();
        }
    }

    /**
     * Output stream that owns its FileConnection, so closing the stream also closes the connection
     * and any input stream opened through openStream.
     */
    final class FileConnectionOutput extends DelegatingOutputStream implements StreamSource {
    	private FileConnection connection;
    	private InputStream inputStream;
    	private final FileStore owner;
        public FileConnectionOutput(FileConnection connection, OutputStream out) throws Exception {
            super(out);
            owner = FileStore.this;
            this.connection = null;
            this.inputStream = null;
            this.connection = connection;
        }

        public final void close() throws IOException {
            // A null connection marks the stream as closed, so a second close does nothing.
            if (this.connection != null) {
                if (this.inputStream != null) {
                    try {
                        // Failures closing the input and the output are reported and swallowed, so
                        // the connection still gets closed.
                        this.inputStream.close();
                    } catch (Exception e) {
                        Application.reportFailure(102, e, FileStore.getPath(this.owner));
                    }
                }
                try {
                    super.close();
                } catch (Exception e) {
                    Application.reportFailure(103, e, FileStore.getPath(this.owner));
                }
                try {
                    this.connection.close();
                } catch (IOException e) {
                    // Cleared before rethrowing, so a later close does not retry.
                    this.connection = null;
                    Application.reportFailure(104, e, FileStore.getPath(this.owner));
                    throw e;
                }
                this.connection = null;
            }
        }

        /**
         * Must be called before close, which clears the connection; the stream is remembered so
         * close can shut it.
         */
        public final InputStream openStream() throws IOException {
            return this.inputStream = this.connection.openInputStream();
        }
    }

    /**
     * Forwards the state and root name to the registered controller's onError; with none
     * registered, only an error code is reported.
     */
    public final void rootChanged(int state, String rootName) {
        if (rootListener != null) {
            rootListener.onError(state, rootName);
        } else {
            Application.reportError(8332);
        }

    }

    /**
     * True when the file exists; any failure, such as a missing root, yields false.
     */
    public final boolean isWritable() {
        try {
            FileConnection connection = (FileConnection)Connector.open(this.getName(), Connector.READ);

            try {
                return connection.exists();
            } finally {
                connection.close();
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * True only when the path names an existing directory; errors give false.
     */
    public final boolean exists2() {
        try {
            FileConnection connection = (FileConnection)Connector.open(this.getName());

            try {
                return connection.isDirectory();
            } finally {
                connection.close();
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Tries to create the path as a directory and returns true when no exception occurs.
     */
    public final boolean isLocked() {
        try {
            FileConnection connection = (FileConnection)Connector.open(this.getName());
            try {
                connection.mkdir();
            } finally {
                connection.close();
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Best effort: errors go to System.err and are never thrown, and a null message is ignored.
     * The lock serialises writers so appends and trims do not interleave.
     */
    public static void writeLog(String message) {
        if (message != null) {
            synchronized(logLock) {
                FileConnection connection = null;
                OutputStream out = null;
                InputStream in = null;
                try {
                    // The log location and size cap are resolved on first use and cached; if
                    // resolution fails, logUrl stays null and is tried again on the next call.
                    if (logUrl == null) {
                        String tag;
                        String name;
                        // The default value of "log.path" is a marker that means searching for the
                        // music root; any other value is resolved as a path.
                        if ((tag = Application.getInstance().config.getString("log.path", "jsr75.musicSubdirectory")).equals("jsr75.musicSubdirectory")) {
                            name = Application.getInstance().createDisplay().findMusicRoot(150000L, 1, null);
                        } else {
                            name = Application.getInstance().createDisplay().resolvePath(tag);
                        }

                        if (!name.startsWith("//")) {
                            name = "//" + name;
                        }

                        logUrl = "file:/" + name + Application.getInstance().config.getString("log.file", "MMPlog") + ".txt";
                        logMaxSize = Application.getInstance().config.getInt("log.maxSize", 65536);
                    }

                    connection = (FileConnection)Connector.open(logUrl, Connector.READ_WRITE);
                    if (!connection.exists()) {
                        connection.create();
                    }

                    out = connection.openOutputStream(connection.fileSize());
                    out.write(message.getBytes("ISO8859_1"));
                    out.write("\r\n".getBytes());
                    out.close();
                    // Nulled so the cleanup below does not close it a second time.
                    out = null;
                    // keep only the newest part of the log once it exceeds the limit
                    if (connection.fileSize() > logMaxSize) {
                        in = connection.openInputStream();
                        // Skips the excess plus a further quarter of the cap, leaving about three
                        // quarters. For example, a cap of 65536 and a size of 70000 skip 4464 +
                        // 16384 bytes and keep 49152, so trimming runs again only after roughly 16
                        // KB more.
                        in.skip(connection.fileSize() - logMaxSize);
                        in.skip(logMaxSize / 4);
                        byte[] tail = CodecUtil.readFully(in, -1);
                        in.close();
                        connection.delete();
                        // Deleting and recreating empties the file before the kept tail is written
                        // back.
                        connection.create();
                        out = connection.openOutputStream();
                        out.write(tail);
                        out.close();
                        out = null;
                    }

                    connection.close();
                    connection = null;
                } catch (Throwable e) {
                    System.err.println("Log error: " + e);
                    System.err.println("Log msg: " + message);
                }

                try {
                    // Closes whatever the try block left open after a failure; on success
                    // everything is already closed and nulled.
                    if (out != null) {
                        out.close();
                    }

                    if (in != null) {
                        in.close();
                    }

                    if (connection != null) {
                        connection.close();
                    }
                } catch (Throwable e) {
                    System.err.println("Log error: " + e);
                }

            }
        }
    }
    /**
     * Renames within the same directory via FileConnection.rename; any failure is reported and
     * rethrown as an IOException naming both the old and new names.
     */
    public final void setName(String name) throws Exception {
        try {
            FileConnection connection = (FileConnection) Connector.open(
                    this.getName(), Connector.READ_WRITE);
            try {
                connection.rename(name);
            }
            finally {
                connection.close();
            }
        }
        catch (Exception e) {
            Application.reportException(105, e);
            throw new IOException("Cannot rename from " + this.getName() + " to " + name);
        }
    }
    
    /**
     * Static accessor that lets the inner output class report the owner's path.
     */
    public static String getPath(FileStore file) {
        return file.path;
    }
}
