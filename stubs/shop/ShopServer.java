/*
 * Stand-in for the shop's servers: the shop/content server, its licence server and the upload target
 * (song recognition), as one small HTTP server on the loopback address. The licence part always refuses.
 * Start: java -cp <classes> shop.ShopServer [port (8380)] [pages folder (stubs/shop/pages)]
 */
package shop;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Serves a small fixed shop over HTTP: main or start calls listen, which stores the pages folder
 * and builds the three sine-tone WAV tracks into the static TRACKS array, and then accept hands
 * each incoming connection to a new ShopServer running on its own thread. run reads the request
 * line, the headers and any Content-Length body, sending 100 Continue first when it is expected,
 * and appends a summary of the request to the static requests vector. The path prefix then picks
 * the answer: a page file, a form echo, an XML push document, a WAV track with byte ranges and
 * optional deliberate cuts, the pending list, an upload report or a licence refusal. Every answer
 * carries Connection: close, and run closes the socket afterwards.
 */
public final class ShopServer implements Runnable {
    private static final String[] TITLES = {"Morning Tone", "Second Bell", "Third Chime"};
    private static final String[] ARTISTS = {"Test Signal", "Test Signal", "The Oscillators"};
    private static final int[] FREQUENCIES = {440, 554, 659};
    private static final int RATE = 16000, SECONDS = 3;
    private static final byte[][] TRACKS = new byte[TITLES.length][];
    private static final String XHTML = "application/vnd.wap.xhtml+xml; charset=utf-8";
    private static File pages;

    private final Socket socket;
    private String requestLine;

    private ShopServer(Socket socket) {
        this.socket = socket;
    }

    /** "METHOD target" of every request answered, oldest first; a POST's body follows after a space, a Range header as " Range: bytes=...". */
    public static final Vector requests = new Vector();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8380;
        File folder = new File(args.length > 1 ? args[1] : "stubs/shop/pages");
        if (!new File(folder, "home.xhtml").isFile()) {
            System.err.println("no pages in " + folder.getAbsolutePath() + " (second argument: the pages folder)");
            System.exit(1);
        }
        accept(listen(port, folder));
    }

    /** Starts the server in the background (port 0: any free port, as tests do) and returns its port. */
    public static int start(int port, File folder) throws IOException {
        final ServerSocket server = listen(port, folder);
        Thread t = new Thread() {
            public void run() {
                try {
                    accept(server);
                } catch (IOException e) {
                    System.out.println("shop stand-in stopped: " + e);
                }
            }
        };
        t.setDaemon(true);
        t.start();
        return server.getLocalPort();
    }

    private static ServerSocket listen(int port, File folder) throws IOException {
        pages = folder;
        for (int i = 0; i < TRACKS.length; i++)
            TRACKS[i] = wav(FREQUENCIES[i]);
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        System.out.println("shop stand-in on http://127.0.0.1:" + server.getLocalPort() + "/shop, pages from " + pages.getPath());
        return server;
    }

    private static void accept(ServerSocket server) throws IOException {
        while (true)
            new Thread(new ShopServer(server.accept())).start();
    }

    public void run() {
        try {
            handle(new BufferedInputStream(socket.getInputStream()), socket.getOutputStream());
        } catch (IOException e) {
            System.out.println(requestLine + " -> " + e);
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }

    private void handle(InputStream in, OutputStream out) throws IOException {
        requestLine = readLine(in);
        if (requestLine == null || requestLine.length() == 0)
            return;
        Hashtable headers = new Hashtable(); // names in lower case
        String line;
        while ((line = readLine(in)) != null && line.length() > 0) {
            int colon = line.indexOf(':');
            if (colon > 0)
                headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
        }
        String[] parts = requestLine.split(" ");
        String method = parts[0], target = parts.length > 1 ? parts[1] : "/";
        int q = target.indexOf('?');
        String path = q < 0 ? target : target.substring(0, q), query = q < 0 ? "" : target.substring(q + 1);
        byte[] body = new byte[0];
        String length = (String) headers.get("content-length");
        if (length != null) {
            if ("100-continue".equalsIgnoreCase((String) headers.get("expect"))) {
                out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes("ISO-8859-1"));
                out.flush();
            }
            body = readBody(in, Integer.parseInt(length.trim()));
        }
        String range = (String) headers.get("range");
        requests.addElement(method + " " + target + (method.equals("POST") && path.startsWith("/shop/") ? " " + new String(body, "ISO-8859-1") : "")
                + (range != null ? " Range: " + range : ""));

        if (path.equals("/shop") || path.equals("/shop/"))
            sendFile(out, "home.xhtml");
        else if (path.equals("/shop/echo"))
            echo(out, method, method.equals("POST") ? new String(body, "ISO-8859-1") : query);
        else if (path.startsWith("/shop/"))
            sendFile(out, path.substring(6));
        else if (path.startsWith("/push/"))
            push(out, path.substring(6), query);
        else if (path.startsWith("/track/"))
            track(out, path.substring(7), query, (String) headers.get("range"));
        else if (path.startsWith("/license"))
            // the licence server refuses every request: no licence and no key ever leave here
            send(out, 403, "Licence refused", "text/plain", "Licence refused: no licences are issued here.".getBytes("UTF-8"), "");
        else if (path.equals("/pending"))
            pending(out, headers);
        else if (path.equals("/recognize"))
            recognize(out, method, headers, body);
        else
            notFound(out, path);
    }

    private void sendFile(OutputStream out, String name) throws IOException {
        File file = new File(pages, name);
        if (name.indexOf('/') >= 0 || name.indexOf('\\') >= 0 || name.startsWith(".") || !file.isFile()) {
            notFound(out, "/shop/" + name);
            return;
        }
        String type = name.endsWith(".xhtml") ? XHTML : name.endsWith(".wml") ? "text/vnd.wap.wml; charset=utf-8"
                : name.endsWith(".css") ? "text/css" : "text/plain; charset=utf-8";
        FileInputStream in = new FileInputStream(file);
        try {
            send(out, 200, "OK", type, readBody(in, (int) file.length()), "");
        } finally {
            in.close();
        }
    }

    /** Answers a form submission with the fields it carried, in the order sent. */
    private void echo(OutputStream out, String method, String fields) throws IOException {
        StringBuffer sb = new StringBuffer("<p>Submitted by ").append(esc(method)).append(":</p>\n<ul>\n");
        String[] pairs = fields.length() == 0 ? new String[0] : fields.split("&");
        for (int i = 0; i < pairs.length; i++) {
            int eq = pairs[i].indexOf('=');
            String name = eq < 0 ? pairs[i] : pairs[i].substring(0, eq), value = eq < 0 ? "" : pairs[i].substring(eq + 1);
            sb.append("<li>").append(esc(decode(name))).append(" = ").append(esc(decode(value))).append("</li>\n");
        }
        if (pairs.length == 0)
            sb.append("<li>(no fields)</li>\n");
        sb.append("</ul>\n<p><a href=\"form.xhtml\">Back to the form</a><br/><a href=\"/shop\">Shop home</a></p>");
        sendPage(out, 200, "OK", "Submitted", sb.toString());
    }

    /** Push documents that start a download, a preview, a licence request, a subscription or an update. */
    private void push(OutputStream out, String what, String query) throws IOException {
        int slash = what.indexOf('/');
        String action = slash < 0 ? what : what.substring(0, slash);
        int n = slash < 0 ? 1 : number(what.substring(slash + 1));
        if (n < 1 || n > TRACKS.length) {
            notFound(out, "/push/" + what);
            return;
        }
        String url = "/track/" + n + ".wav" + (query.startsWith("cut=") ? "?" + query : "");
        String file = " title=\"" + TITLES[n - 1] + "\" artist=\"" + ARTISTS[n - 1] + "\" album=\"Test Tones\" track=\"" + n
                + "\" duration=\"" + SECONDS + "\" length=\"" + TRACKS[n - 1].length + "\"";
        String entries;
        if (action.equals("download") || action.equals("stream"))
            entries = "<file url=\"" + url + "\" name=\"track" + n + "\" extension=\".wav\"" + file + " action=\"" + action + "\"/>\n"
                    + "<link name=\"Back to the catalogue\" href=\"/shop/catalogue.xhtml\"/>\n";
        else if (action.equals("license"))
            entries = "<file url=\"/license/track" + n + "\"" + file + " action=\"license\"/>\n";
        else if (action.equals("subscription"))
            entries = "<subscription url=\"/license/subscription\" href=\"/shop/catalogue.xhtml\" renew=\"true\"/>\n";
        else if (action.equals("open"))
            entries = "<open url=\"/shop/catalogue.xhtml\"/>\n";
        else if (action.equals("update"))
            // a new version of the application: its descriptor's address is handed to the phone
            entries = "<update url=\"/update/digicont.jad\"/>\n";
        else {
            notFound(out, "/push/" + what);
            return;
        }
        send(out, 200, "OK", "text/xml; charset=utf-8",
                ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<push>\n" + entries + "</push>\n").getBytes("UTF-8"), "");
    }

    /** A track as WAV; a Range request (bytes=a-b, a- or the suffix -n) gets 206. cut=N drops the connection after N bytes, cut=N,M a 206 after M. */
    private void track(OutputStream out, String name, String query, String range) throws IOException {
        int comma = query.indexOf(',');
        int recut = comma < 0 ? -1 : number(query.substring(comma + 1));
        query = comma < 0 ? query : query.substring(0, comma);
        int n = name.endsWith(".wav") ? number(name.substring(0, name.length() - 4)) : -1;
        if (n < 1 || n > TRACKS.length) {
            notFound(out, "/track/" + name);
            return;
        }
        byte[] wav = TRACKS[n - 1];
        int total = wav.length, start = 0, end = total - 1;
        if (range != null && range.startsWith("bytes=") && range.indexOf(',') < 0) {
            String r = range.substring(6).trim();
            int dash = r.indexOf('-');
            try {
                if (dash == 0) {
                    start = Math.max(0, total - Integer.parseInt(r.substring(1)));
                } else {
                    start = Integer.parseInt(r.substring(0, dash));
                    if (dash < r.length() - 1)
                        end = Math.min(end, Integer.parseInt(r.substring(dash + 1)));
                }
            } catch (RuntimeException e) {
                range = null; // not understood: the whole track
                start = 0;
                end = total - 1;
            }
            if (range != null && (start >= total || start > end)) {
                send(out, 416, "Range Not Satisfiable", "text/plain", new byte[0], "Content-Range: bytes */" + total + "\r\n");
                return;
            }
        } else {
            range = null;
        }
        if (range != null) {
            byte[] part = new byte[end - start + 1];
            System.arraycopy(wav, start, part, 0, part.length);
            String extra = "Accept-Ranges: bytes\r\nContent-Range: bytes " + start + "-" + end + "/" + total + "\r\n";
            if (recut < 0 || recut >= part.length) {
                send(out, 206, "Partial Content", "audio/x-wav", part, extra);
                return;
            }
            // a resumed download that breaks again
            sendCut(out, 206, "Partial Content", part, extra, recut);
            return;
        }
        int cut = query.startsWith("cut=") ? number(query.substring(4)) : -1;
        if (cut < 0 || cut >= total) {
            send(out, 200, "OK", "audio/x-wav", wav, "Accept-Ranges: bytes\r\n");
            return;
        }
        // a broken download: the full length is announced, then the connection ends early
        sendCut(out, 200, "OK", wav, "Accept-Ranges: bytes\r\n", cut);
    }

    /** A WAV answer that announces the whole body and ends the connection after cut bytes of it. */
    private void sendCut(OutputStream out, int status, String reason, byte[] body, String extra, int cut) throws IOException {
        System.out.println(requestLine + " -> " + status + ", connection dropped after " + cut + " of " + body.length + " bytes");
        out.write(("HTTP/1.1 " + status + " " + reason + "\r\nContent-Type: audio/x-wav\r\nContent-Length: " + body.length
                + "\r\n" + extra + "Connection: close\r\n\r\n").getBytes("ISO-8859-1"));
        out.write(body, 0, cut);
        out.flush();
    }

    /** Downloads bought but not yet fetched; says which registration headers came with the request. */
    private void pending(OutputStream out, Hashtable headers) throws IOException {
        StringBuffer sb = new StringBuffer("<p>Bought, not yet downloaded:</p>\n<p>");
        for (int i = 0; i < TITLES.length; i++)
            sb.append("<a href=\"/push/download/").append(i + 1).append("\">").append(TITLES[i]).append(" - ")
                    .append(ARTISTS[i]).append("</a><br/>\n");
        sb.append("</p>\n<p class=\"note\">Headers received:");
        for (Enumeration e = headers.keys(); e.hasMoreElements();) {
            String name = (String) e.nextElement();
            if (name.startsWith("x-"))
                sb.append(' ').append(esc(name));
        }
        sb.append("</p>\n<p><a href=\"/shop\">Shop home</a></p>");
        sendPage(out, 200, "OK", "Pending downloads", sb.toString());
    }

    /** The upload target of the song recognition: says what arrived; it recognises no song. */
    private void recognize(OutputStream out, String method, Hashtable headers, byte[] body) throws IOException {
        String type = (String) headers.get("content-type"), encoding = (String) headers.get("x-encoding");
        String said = (String) headers.get("x-content-length");
        String text = "<p>" + body.length + " bytes arrived by " + esc(method) + ", content type "
                + (type == null ? "(none)" : esc(type)) + ", X-Encoding " + (encoding == null ? "(none)" : esc(encoding))
                + (said == null ? "" : ", X-Content-Length " + esc(said)) + ".</p>\n"
                + "<p>No song recognised: this stand-in matches nothing.</p>\n<p><a href=\"/shop\">Shop home</a></p>";
        sendPage(out, 200, "OK", "Song recognition", text);
    }

    private void notFound(OutputStream out, String path) throws IOException {
        sendPage(out, 404, "Not Found", "Not found", "<p>Nothing at " + esc(path) + ".</p>\n<p><a href=\"/shop\">Shop home</a></p>");
    }

    private void sendPage(OutputStream out, int status, String reason, String title, String body) throws IOException {
        String page = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                + "<!DOCTYPE html PUBLIC \"-//WAPFORUM//DTD XHTML Mobile 1.0//EN\" \"http://www.wapforum.org/DTD/xhtml-mobile10.dtd\">\n"
                + "<html xmlns=\"http://www.w3.org/1999/xhtml\">\n<head><title>" + title + "</title>"
                + "<link rel=\"stylesheet\" type=\"text/css\" href=\"/shop/shop.css\"/></head>\n<body>\n<h1>" + title + "</h1>\n"
                + body + "\n</body>\n</html>\n";
        send(out, status, reason, XHTML, page.getBytes("UTF-8"), "");
    }

    private void send(OutputStream out, int status, String reason, String type, byte[] body, String extra) throws IOException {
        System.out.println(requestLine + " -> " + status + " (" + body.length + " bytes)");
        out.write(("HTTP/1.1 " + status + " " + reason + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
                + "\r\n" + extra + "Connection: close\r\n\r\n").getBytes("ISO-8859-1"));
        out.write(body);
        out.flush();
    }

    /** 16-bit mono PCM WAV: a sine tone with short fades, SECONDS long. */
    private static byte[] wav(int frequency) {
        int samples = RATE * SECONDS, data = samples * 2;
        ByteArrayOutputStream b = new ByteArrayOutputStream(44 + data);
        ascii(b, "RIFF");
        le(b, 36 + data, 4);
        ascii(b, "WAVEfmt ");
        le(b, 16, 4);
        le(b, 1, 2); // PCM
        le(b, 1, 2); // mono
        le(b, RATE, 4);
        le(b, RATE * 2, 4);
        le(b, 2, 2);
        le(b, 16, 2);
        ascii(b, "data");
        le(b, data, 4);
        for (int i = 0; i < samples; i++) {
            double fade = Math.min(1.0, Math.min(i, samples - 1 - i) / 800.0);
            le(b, (int) (Math.sin(2 * Math.PI * frequency * i / RATE) * 12000 * fade), 2);
        }
        return b.toByteArray();
    }

    private static void ascii(ByteArrayOutputStream b, String s) {
        for (int i = 0; i < s.length(); i++)
            b.write(s.charAt(i));
    }

    private static void le(ByteArrayOutputStream b, int value, int bytes) {
        for (int i = 0; i < bytes; i++)
            b.write(value >> (8 * i));
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuffer sb = new StringBuffer();
        int c;
        while ((c = in.read()) != -1 && c != '\n')
            if (c != '\r')
                sb.append((char) c);
        return c == -1 && sb.length() == 0 ? null : sb.toString();
    }

    private static byte[] readBody(InputStream in, int length) throws IOException {
        byte[] body = new byte[length];
        int read = 0, n;
        while (read < length && (n = in.read(body, read, length - read)) > 0)
            read += n;
        if (read < length)
            throw new IOException("body ended after " + read + " of " + length + " bytes");
        return body;
    }

    private static int number(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static String esc(String s) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '<')
                sb.append("&lt;");
            else if (c == '>')
                sb.append("&gt;");
            else if (c == '&')
                sb.append("&amp;");
            else if (c == '"')
                sb.append("&quot;");
            else
                sb.append(c);
        }
        return sb.toString();
    }
}
