/*
 * Performs one HTTP request over a MIDP HttpConnection: run resets redirect tracking and calls
 * fetch, which opens the connection, adds client headers, writes any body, follows 301/302/303
 * redirects by recursion, checks status and resume length, picks up the text encoding, and hands
 * the input stream to readBody. The done flag is checked again between network steps, so a request
 * marked done stops before the next one starts. Failures do not throw; they leave statusCode and
 * errorMessage set instead. A private constructor builds a helper whose run only closes a
 * connection that a redirect has left behind.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

public class HttpRequest
extends Connection2 {
    /**
     * Set once a redirect is followed; prepareRequest then no longer forces POST, so later hops
     * keep the connection's default method.
     */
    private boolean redirected;
    public HttpConnection connection;
    private Hashtable headers;
    public byte[] body;
    /**
     * Byte count requested through the Range header; -1 when no resume is in progress. fetch
     * compares it with the response's content length.
     */
    private int rangeStart = -1;
    /**
     * URLs already requested in this run, used to stop redirect loops; run clears it before each
     * fetch.
     */
    private Hashtable visited;

    public HttpRequest(String url, byte[] body, Hashtable headers, boolean flag) {
        super(url, flag);
        this.headers = headers;
        this.body = body;
    }

    private HttpRequest(HttpConnection httpConnection, String url) {
        super(url, false);
        this.connection = httpConnection;
        // done is true from the start, so this helper's run skips fetch and only closes the stream
        // and the connection.
        this.done = true;
    }

    public final int getState() {
        return this.statusCode;
    }

    public final void onComplete() {
        if (this.connection != null) {
            try {
                // A failing close is ignored; connection is then left non-null.
                this.connection.close();
                this.connection = null;
                return;
            }
            catch (Throwable throwable) {}
        }
    }

    public void run() {
        // Redirect tracking starts fresh for every run.
        this.visited = null;
        this.fetch();
        // Only a request marked done releases its stream and connection here; otherwise they stay
        // open for the code that reads them.
        if (this.done) {
            Connection2.closeQuietly(this.stream);
            this.onComplete();
        }
    }

    public Connection openConnection(boolean needsRegistration) throws Exception {
        // READ_WRITE is needed only when a body has to be written; the third argument asks
        // Connector for timeout exceptions.
        int mode = this.body != null ? Connector.READ_WRITE : Connector.READ;
        return Connector.open(this.url, mode, true);
    }

    public boolean needsRegistration() {
        // True when ServerInfo lists the URL, when it is the tracked originalUrl, or when the URL
        // carries registrationNeeded=1.
        return ServerInfo.isRegistered(this.url) || Connection2.originalUrl != null && this.url.equals(Connection2.originalUrl) || this.url.indexOf("registrationNeeded=1") != -1;
    }

    public void prepareRequest(HttpConnection httpConnection, boolean needsRegistration) throws Exception {
        if (this.body != null) {
            if (!this.redirected) {
                // POST is set only on the first hop; a redirected request keeps the body length
                // headers but not the method.
                httpConnection.setRequestMethod("POST");
            }
            // The same byte count is sent twice, as Content-Length and X-Content-Length.
            httpConnection.setRequestProperty("Content-Length", new StringBuffer().append("").append(this.body.length).toString());
            httpConnection.setRequestProperty("X-Content-Length", new StringBuffer().append("").append(this.body.length).toString());
        }
    }

    public void writeBody(HttpConnection httpConnection) throws Exception {
        if (this.body != null) {
            // The stream is opened, written in full, flushed and closed before getResponseCode is
            // called in fetch.
            OutputStream outputStream = ((OutputConnection)httpConnection).openOutputStream();
            outputStream.write(this.body, 0, this.body.length);
            outputStream.flush();
            outputStream.close();
        }
    }

    private void addHeaders(boolean needsRegistration) throws Exception {
        MediaBase mediaBase = MediaBase.getInstance();
        // Device identity headers go out only for registration requests, and only when
        // mediaBase.needsAccess() is false.
        if (needsRegistration && !mediaBase.needsAccess()) {
            this.setHeader("X-PUBLIC-KEY", mediaBase.getStatus());
            this.setHeader("X-IMEI", mediaBase.getDescription());
            this.setHeader("X-deviceType", Connection2.userAgent);
        }
        if (needsRegistration && Application.getInstance().config.getBoolean("subscription", false)) {
            this.setHeader("X-DATETIME", new StringBuffer().append("").append(System.currentTimeMillis()).toString());
            this.setHeader("X-SUBSCRSTATUS", new StringBuffer().append("").append(mediaBase.getState()).toString());
            boolean subscribed = Application.getInstance().config.getSavedBoolean("isSubscribed", false);
            if (Application.getInstance().config.getBoolean("showSubscriptionStatusInMenu", false)) {
                // The header carries 0 when the saved isSubscribed flag is true and 1 when it is
                // false.
                this.setHeader("X-SUBSCRIBER", new StringBuffer().append("").append(subscribed ? 0 : 1).toString());
            }
            if (this.subscriptionInfo != null) {
                this.setHeader("X-SUBSCRINFO", this.subscriptionInfo);
            }
        }
        this.setHeader("X-DMP-MD5", mediaBase.getAuthor());
        String userAgent = this.getUserAgent();
        this.setHeader("User-Agent", userAgent);
        this.setHeader("X-SDC-User-Agent", new StringBuffer().append("Java-Browser/").append(userAgent).toString());
        this.setHeader("X-ACCEPT-CONTENT", ContentTypes.getInstance().getAcceptTypes());
        this.setHeader("X-LANG", Application.getInstance().getLanguage());
        // resumeOffset is consumed here and reset to -1, so on a redirect the next hop sends no
        // Range header while rangeStart keeps its value for the length check in fetch.
        if (this.resumeOffset != -1) {
            this.rangeStart = this.resumeOffset;
            this.setHeader("Range", new StringBuffer().append("bytes=-").append(this.resumeOffset).toString());
            this.resumeOffset = -1;
        }
        // Caller headers are set last, so a caller value replaces a built-in header of the same
        // name; Hashtable order decides among the caller's own keys.
        if (this.headers != null) {
            Enumeration enumeration = this.headers.keys();
            while (enumeration.hasMoreElements()) {
                String key = (String)enumeration.nextElement();
                this.setHeader(key, (String)this.headers.get(key));
            }
        }
    }

    private boolean fetch() {
        // A request already marked done, including the redirect helper, does nothing and reports
        // false.
        if (this.done) {
            return false;
        }
        try {
            boolean registration = this.needsRegistration();
            Connection connection = this.openConnection(registration);
            // The " a" and " b" suffixes tell a null connection apart from a connection that is
            // not HTTP.
            if (connection == null) {
                throw new IOException(new StringBuffer().append(Application.getString("con.err.couldNotCon")).append(" a").toString());
            }
            if (!(connection instanceof HttpConnection)) {
                throw new IOException(new StringBuffer().append(Application.getString("con.err.couldNotCon")).append(" b").toString());
            }
            this.connection = (HttpConnection)connection;
            if (this.done) {
                return false;
            }
            // autoClose decides whether the client headers are added at all.
            if (this.autoClose) {
                this.addHeaders(registration);
            }
            // The method and length of a body go out even without the client headers.
            this.prepareRequest(this.connection, registration);
            if (this.done) {
                return false;
            }
            if (!this.cacheAllowed) {
                this.setHeader("Pragma", "no-cache");
                this.setHeader("Cache-Control", "no-cache");
            }
            if (this.done) {
                return false;
            }
            this.writeBody(this.connection);
            if (this.done) {
                return false;
            }
            int responseCode = this.connection.getResponseCode();
            // A redirect to a new Location not yet visited in this run restarts fetch on that URL;
            // the tracked originalUrl follows it. A redirect with no new location is treated as 200.
            if (responseCode == 301 || responseCode == 302 || responseCode == 303) {
                String location = this.connection.getHeaderField("Location");
                // The current URL is recorded before the Location is checked, so a chain A to B to
                // A stops at the second A instead of looping.
                if (this.visited == null) {
                    this.visited = new Hashtable();
                }
                this.visited.put(this.url, this.url);
                if (location != null && !this.visited.containsKey(location)) {
                    this.redirected = true;
                    // the old connection is closed on its own thread
                    Thread thread = new Thread(new HttpRequest(this.connection, this.url));
                    thread.start();
                    this.connection = null;
                    if (Connection2.originalUrl != null && this.url.equals(Connection2.originalUrl)) {
                        Connection2.originalUrl = location;
                    }
                    this.url = location;
                    // The recursive call repeats every step against the new URL, including headers
                    // and body, and its result becomes this call's result.
                    return this.fetch();
                }
                // A Location that was already visited but differs from the current URL keeps its
                // 3xx code and ends as an error just below.
                if (location == null || location.equals(this.url)) {
                    responseCode = 200;
                }
            }
            if (responseCode != 200 && responseCode != 206) {
                // Any status other than 200 or 206 is reported with code 500, and the HTTP code
                // and message are kept for the caller.
                Application.reportMessage(500, new StringBuffer().append(this.connection.getResponseMessage()).append(" ").append(responseCode).toString());
                this.statusCode = responseCode;
                this.errorMessage = this.connection.getResponseMessage();
                return false;
            }
            if (this.done) {
                return false;
            }
            this.contentLength = ((ContentConnection)this.connection).getLength();
            // For a resumed request the content length must equal rangeStart exactly; any other
            // length ends with statusCode 416. For example, a requested range of 4000 with a
            // reported length of 3500 fails.
            if (this.rangeStart != -1 && this.rangeStart != this.contentLength) {
                this.statusCode = 416;
                this.errorMessage = new StringBuffer().append("Content range error:\nexpected: ").append(this.rangeStart).append('\n').append("received: ").append(this.contentLength).toString();
                Application.reportMessage(503, this.errorMessage);
                return false;
            }
            this.contentEncoding = this.connection.getHeaderField("Content-Encoding");
            // Without a Content-Encoding header the charset parameter of Content-Type is used
            // instead.
            if (this.contentEncoding == null) {
                int index;
                String contentType = this.connection.getHeaderField("Content-Type");
                if (contentType != null && (index = contentType.indexOf("charset=")) != -1) {
                    int length = contentType.length();
                    int start = index + 8;
                    int end = start;
                    // The value runs from just after "charset=" up to the next space or the end of
                    // the header; "text/html; charset=UTF-8" yields UTF-8, and an empty value
                    // leaves contentEncoding null.
                    while (end < length && contentType.charAt(end) != ' ') {
                        ++end;
                    }
                    if (end > start) {
                        this.contentEncoding = contentType.substring(start, end);
                    }
                }
            }
            if (this.done) {
                return false;
            }
            InputStream inputStream = ((InputConnection)this.connection).openInputStream();
            if (inputStream != null) {
                // Reading the body is left to readBody; true means only that the stream was opened
                // and handed over.
                this.readBody(inputStream);
                return true;
            }
            this.errorMessage = Application.getString("con.err.noIO");
            // -3 stands both for a missing input stream and for an IOException below; -2 stands
            // for other exceptions.
            this.statusCode = -3;
            return false;
        }
        catch(DrmException ex) {
            if (ex.message != null) {
                this.errorMessage = ex.message;
            } else {
                this.errorMessage = Application.getString("con.err.noOpen");
            }
            // A DrmException supplies its own status code, and its message when it has one.
            this.statusCode = ex.code;
        }
        catch(IOException e) {
            Application.reportFailure(501, e, new StringBuffer().append("").append(this.url).toString());
            this.errorMessage = CodecUtil.errorMessage(e, 501);
            this.statusCode = -3;
        }
        catch(Exception e) {
            Application.reportFailure(502, e, new StringBuffer().append("").append(this.url).toString());
            this.errorMessage = Application.getString("con.err.unknown");
            if (e.getMessage() != null && e.getMessage().length() > 0) {
                // The "# #" separator joins the localized text to the exception's message, or to
                // its class name when the message is empty.
                this.errorMessage = new StringBuffer().append(this.errorMessage).append("# #").append(e.getMessage()).toString();
            } else {
                this.errorMessage = new StringBuffer().append(this.errorMessage).append("# #").append(e.getClass().getName()).toString();
            }
            this.statusCode = -2;
        }
        return false;
    }

    /**
     * Default implementation reads a config property and returns its value.
     * @return null to reveal that the transport library's default value shall be used,
     *         or a non-null string otherwise
     */
    public String getUserAgent() {
        Preferences preferences = Application.getInstance().config;

        // See if the project specifies that platform should be used as user agent
        boolean userPlatform = preferences.getBoolean("micro.platform.as.useragent", false);
        if (userPlatform) {
            // The platform property is returned even when it is null, which means no custom
            // User-Agent is set.
            return System.getProperty("microedition.platform");
        }

        String userAgent = preferences.getString("con.user.agent");
        if (userAgent != null) {
            return userAgent;
        }

        // Default to no custom user agent
        return null;
    }

    /**
     * Finished only once the body has arrived on a connection that is still open.
     */
    public final boolean isFinished() {
        if (!super.isFinished() || this.connection == null) {
            return false;
        }
        return true;
    }

    private void setHeader(String name, String value) throws IOException {
        // Null values are skipped, so an absent config value or a null user agent never becomes a
        // header.
        if (value != null) {
            this.connection.setRequestProperty(name, value);
        }
    }

    public final long getExpiration() {
        long l;
        try {
            // 0 is returned when no connection is open or when the connection throws.
            l = this.connection != null ? this.connection.getExpiration() : 0L;
        }
        catch (Exception exception) {
            l = 0L;
        }
        return l;
    }

    public final long getDate() {
        long l;
        try {
            l = this.connection != null ? this.connection.getDate() : 0L;
        }
        catch (Exception exception) {
            l = 0L;
        }
        return l;
    }

}
