/*
 * Implements HttpConnection by writing an HTTP/1.1 request over a raw socket and parsing the reply
 * itself. The constructor splits the URL, and the method and headers can be changed only until
 * connect sends the request. getResponseCode, openInputStream and the other response getters call
 * connect(true), which sends the request if needed and reads the status line and headers.
 * openOutputStream calls connect(false) and leaves reading the response to
 * ConnectionOutputStream.close. state moves from 0 to 1 once the response is read, or to 2 on
 * close, and a chunked reply is decoded through ChunkedInputStream.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.SocketConnection;

public final class SocketConnection2 implements HttpConnection {
    /**
     * 0 while the request may be built, sent or awaiting its response, 1 once headers are parsed,
     * 2 after close.
     */
    private int state = -1;
    private int responseCode;
    private String responseMessage;
    private String requestMethod = "GET";
    private Hashtable requestHeaders;
    private Hashtable responseHeaders;
    private boolean requestSent;
    private boolean chunked;
    private String url;
    private String host;
    private String path;
    private int port = 80;
    private InputStream inputStream;
    private OutputStream outputStream;
    private SocketConnection socket;
    /**
     * Set by setProxy for all connections; when proxyHost is non-null every socket goes to the
     * proxy, while the Host header still names the target.
     */
    private static String proxyHost;
    private static int proxyPort;
    /**
     * When true the request line carries the absolute http URL instead of just the path.
     */
    private static boolean useAbsoluteUrl;

    public SocketConnection2(String url) throws IOException {
        this.url = url;
        this.state = 0;
        this.requestHeaders = new Hashtable();
        this.responseHeaders = new Hashtable();
        this.parseUrl(url);
    }

    public static void setProxy(String host, int port, boolean useAbsolute) {
        proxyHost = host;
        proxyPort = port;
        useAbsoluteUrl = useAbsolute;
    }

    private void parseUrl(String url) throws IOException {
        // Only plain http URLs are accepted; the 7-character scheme prefix is cut off next.
        if (url == null || !url.startsWith("http://")) {
            throw new IOException("invalid URL " + url);
        }

        String afterScheme = url.substring(7);
        int slashIndex = afterScheme.indexOf("/");
        if (slashIndex == -1) {
            this.host = afterScheme;
            this.path = "/";
        } else {
            this.host = afterScheme.substring(0, slashIndex);
            this.path = (slashIndex < afterScheme.length()) ? afterScheme.substring(slashIndex) : "/";
        }
        this.parsePort();
    }

    private void parsePort() {
        if (this.host == null) return;
        int colonIndex = this.host.indexOf(':');
        // A trailing ":port" is split off the host; an unparsable port, such as the empty one
        // after "h:", keeps the default 80.
        if (colonIndex != -1) {
            String portPart = this.host.substring(colonIndex + 1);
            this.host = this.host.substring(0, colonIndex);
            try {
                this.port = Integer.parseInt(portPart);
            } catch (Exception e) {
                // ignore invalid port
            }
        }
    }

    public final void setRequestProperty(String key, String value) throws IOException {
        // Headers are frozen once the connection has left state 0 or the request has been written.
        if (this.state != 0 || this.requestSent) {
            throw new IOException("21112");
        }
        this.requestHeaders.put(key, value);
    }

    public final int getResponseCode() throws IOException {
        this.connect(true);
        return this.responseCode;
    }

    public final String getResponseMessage() throws IOException {
        this.connect(true);
        return this.responseMessage;
    }

    public final String getEncoding() {
        try {
            this.connect(true);
        } catch (Exception e) {
            Application.reportException(24930, e);
            return null;
        }
        return (String) this.responseHeaders.get("content-encoding");
    }

    public final long getLength() {
        try {
            this.connect(true);
        } catch (Exception e) {
            Application.reportException(24931, e);
            return -1L;
        }
        String contentLength = (String) this.responseHeaders.get("content-length");
        // A missing header gives -1; the value is parsed as an int and then widened.
        return contentLength != null ? (long)Integer.parseInt(contentLength) : -1L;
    }

    public final InputStream openInputStream() throws IOException {
        this.connect(true);
        // Chunked bodies are wrapped so callers see only the data; each call creates a fresh
        // wrapper over the same socket stream.
        return this.chunked ? new ChunkedInputStream(this, this.inputStream) : this.inputStream;
    }

    public final void close() throws IOException {
        // Each stream and the socket is closed even if an earlier close fails; only the first
        // exception is rethrown, after state has been set to 2.
        IOException error = null;

        try {
            if (this.outputStream != null) {
                this.outputStream.close();
            }
        } catch (IOException e) {
            error = e;
        }

        try {
            if (this.inputStream != null) {
                this.inputStream.close();
            }
        } catch (IOException e) {
            if (error == null) error = e;
        }

        try {
            if (this.socket != null) {
                ((Connection) this.socket).close();
            }
        } catch (IOException e) {
            if (error == null) error = e;
        }

        this.state = 2;
        if (error != null) {
            throw error;
        }
    }

    private void connect(boolean isResponse) throws IOException {
        // Once the response is read or the connection closed, this does nothing; after a failure
        // close has set state 2, so later getters return the stored values without reconnecting.
        if (this.state != 0) {
            return;
        }

        // The request was already written by openOutputStream; only the response remains to be
        // read, and only when asked.
        if (this.requestSent) {
            if (isResponse) {
                this.readResponse();
            }
            return;
        }

        StringBuffer requestBuilder = new StringBuffer();
        String path = this.path;

        if (useAbsoluteUrl) {
            path = "http://" + this.host + path;
        }

        requestBuilder.append(this.requestMethod + " " + path + " HTTP/1.1\r\n");
        requestBuilder.append("Host: " + this.host + "\r\n");
        // A missing Content-Length is added as "0" to requestHeaders itself, so getRequestProperty
        // shows it afterwards; headers follow in Hashtable enumeration order.
        if (this.requestHeaders.get("Content-Length") == null) {
            this.requestHeaders.put("Content-Length", "0");
        }

        Enumeration keys = this.requestHeaders.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            requestBuilder.append(key + ": " + this.requestHeaders.get(key) + "\r\n");
        }

        requestBuilder.append("\r\n");

        try {
            String connectTarget = "socket://";
            if (proxyHost != null) {
                connectTarget = connectTarget + proxyHost + ":" + proxyPort;
            } else {
                connectTarget = connectTarget + this.host + ":" + this.port;
            }

            // The socket goes to the proxy when one is set, otherwise to the URL's host and port.
            Connection connection = Connector.open(connectTarget);
            if (connection == null) {
                throw new IOException("no connection");
            }

            this.socket = (SocketConnection) connection;
            this.socket.setSocketOption((byte) 1, 5);
            this.inputStream = ((InputConnection) this.socket).openInputStream();
            this.outputStream = ((OutputConnection) this.socket).openOutputStream();

            // The request text is encoded with the platform default charset.
            this.outputStream.write(requestBuilder.toString().getBytes());
            this.requestSent = true;

            if (isResponse) {
                this.readResponse();
            }
        } catch (IOException e) {
            Application.reportMessage(21116, "IOException in HttpSocketConnection");
            try {
                this.close();
            } catch (Exception ex) {
                // ignore close error
            }
            throw e;
        }
    }

    private void readResponse() throws IOException {
        if (this.state == 1) {
            return;
        }

        StringBuffer responseBuilder = new StringBuffer();
        boolean endOfHeaders = false;
        // Tracks progress through CRLF CRLF: each matching byte advances it, and any other byte
        // resets it to 0.
        int crlfState = 0;

        // read until the blank line (CRLF CRLF) that ends the header block
        while (!endOfHeaders) {
            int nextByte = this.inputStream.read();
            if (nextByte == -1) {
                throw new IOException("no response header");
            }

            char character = (char) nextByte;
            if (crlfState == 0 && character == '\r') {
                crlfState = 1;
            } else if (crlfState == 1 && character == '\n') {
                crlfState = 2;
            } else if (crlfState == 2 && character == '\r') {
                crlfState = 3;
            } else if (crlfState == 3 && character == '\n') {
                endOfHeaders = true;
            } else {
                crlfState = 0;
            }

            // Every byte, including the final CRLF pair, is kept as one char.
            responseBuilder.append(character);
        }

        String response = responseBuilder.toString();
        int firstSpace = response.indexOf(" ");
        if (firstSpace == -1 || firstSpace + 4 > response.length()) {
            throw new IOException("response code missing");
        }

        // The code is the three characters after the first space, e.g. "HTTP/1.1 200 OK" yields
        // 200, and the message "OK" runs from after the code and its following space to the line
        // end.
        this.responseCode = Integer.parseInt(response.substring(firstSpace + 1, firstSpace + 4));

        int lineEnd = response.indexOf("\r\n");
        if (lineEnd == -1) {
            throw new IOException("response message missing");
        }

        this.responseMessage = response.substring(firstSpace + 5, lineEnd);
        response = response.substring(response.indexOf("\r\n") + 2);

        // Each header line is split at its first colon and stored under a lowercased name with a
        // trimmed value; the loop stops at the final empty line, which has no colon.
        while (response.indexOf(":") != -1) {
            String headerName = response.substring(0, response.indexOf(":"));
            String headerValue = response.substring(response.indexOf(":") + 1, response.indexOf("\r\n")).trim();
            this.responseHeaders.put(headerName.toLowerCase(), headerValue);
            response = response.substring(response.indexOf("\r\n") + 2);
        }

        String transferEncoding = (String) this.responseHeaders.get("transfer-encoding");
        // Only the exact value "chunked" switches on decoding.
        if (transferEncoding != null && transferEncoding.equals("chunked")) {
            this.chunked = true;
        }

        this.state = 1;
    }

    public final String getHeaderField(String field) throws IOException {
        // Looks up the lowercased name, so matching ignores case; it does not connect, so it
        // returns null until the response has been read.
        return (String) this.responseHeaders.get(field.toLowerCase());
    }

    private static void unsupported() {
        // Index-based header access and the URL parts file, ref and query throw
        // IllegalArgumentException instead of returning a value.
        throw new IllegalArgumentException("21111");
    }

    public final long getExpiration() throws IOException {
        return this.getHeaderFieldDate("Expires", 0L);
    }

    public final long getDate() throws IOException {
        return this.getHeaderFieldDate("Date", 0L);
    }

    public final long getLastModified() throws IOException {
        return this.getHeaderFieldDate("Last-Modified", 0L);
    }

    public final int getHeaderFieldInt(String field, int defaultValue) throws IOException {
        String value = this.getHeaderField(field);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public final long getHeaderFieldDate(String field, long defaultValue) throws IOException {
        String value = this.getHeaderField(field);
        if (value == null) {
            return defaultValue;
        }
        long date = DateParser.parseDate(value);
        // A non-positive parse result counts as absent and yields the default.
        return date > 0L ? date : defaultValue;
    }

    public final String getHeaderField(int index) throws IOException {
        unsupported();
        return null;
    }

    public final String getHeaderFieldKey(int index) throws IOException {
        unsupported();
        return null;
    }

    public final String getType() {
        try {
            return this.getHeaderField("Content-Type");
        } catch (IOException e) {
            return null;
        }
    }

    public final DataInputStream openDataInputStream() throws IOException {
        return new DataInputStream(this.openInputStream());
    }

    public final OutputStream openOutputStream() throws IOException {
        // Must be called before any response is read; it writes the request headers at once and
        // leaves the response to ConnectionOutputStream.close.
        if (this.state != 0) {
            throw new IOException("already connected");
        }
        this.connect(false);
        return this.outputStream != null ? new ConnectionOutputStream(this, this.outputStream) : null;
    }

    public final DataOutputStream openDataOutputStream() throws IOException {
        return new DataOutputStream(this.openOutputStream());
    }

    public final String getURL() {
        return this.url;
    }

    public final String getProtocol() {
        return "http";
    }

    public final String getHost() {
        return this.host;
    }

    public final String getFile() {
        unsupported();
        return null;
    }

    public final String getRef() {
        unsupported();
        return null;
    }

    public final String getQuery() {
        unsupported();
        return null;
    }

    public final int getPort() {
        return this.port;
    }

    public final String getRequestMethod() {
        return this.requestMethod;
    }

    public final void setRequestMethod(String method) throws IOException {
        if (this.state != 0 || this.requestSent) {
            throw new IOException("6365");
        }
        this.requestMethod = method;
    }

    public final String getRequestProperty(String key) {
        return (String) this.requestHeaders.get(key);
    }

    // Accessors used by the stream wrappers
    public static int stateOf(SocketConnection2 conn) {
        // Lets the stream wrappers see the private state; ConnectionOutputStream.close expects 0
        // here.
        return conn.state;
    }

    public static void readResponseOf(SocketConnection2 conn) throws IOException {
        conn.readResponse();
    }
}
