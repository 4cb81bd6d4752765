/*
 * Serves canned HTTP replies over loopback: the constructor binds a free port and starts a daemon
 * thread in run, which takes one connection at a time, reads one request into the public fields
 * and writes back the reply stored for its path, or a 404.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;

/**
 * A tiny HTTP server on 127.0.0.1 (ephemeral port) for the tests: each path answers with the raw
 * reply put in {@link #replies}; the last request is kept. One request per connection.
 */
public final class TestHttpServer implements Runnable {

    public final Hashtable replies = new Hashtable();
    public volatile String method, path, body;
    public final Hashtable headers = new Hashtable();
    private final ServerSocket server;

    public TestHttpServer() throws IOException {
        // Port 0 has the system choose a free port, which url reads back.
        server = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(this);
        thread.setDaemon(true);
        thread.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getLocalPort() + path;
    }

    public void close() throws IOException {
        server.close();
    }

    public void run() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                InputStream in = socket.getInputStream();
                String[] request = readLine(in).split(" ");
                String line;
                int length = 0;
                while ((line = readLine(in)).length() > 0) {
                    int colon = line.indexOf(':');
                    headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
                    // The prefix "content-length:" is 15 characters long; without that header the
                    // body is read as empty.
                    if (line.toLowerCase().startsWith("content-length:"))
                        length = Integer.parseInt(line.substring(15).trim());
                }
                byte[] data = new byte[length];
                for (int n = 0; n < length; ) {
                    int r = in.read(data, n, length - n);
                    if (r < 0) break;
                    n += r;
                }
                // These are set before the reply is written, so a client holding its reply sees
                // its own request here.
                method = request[0];
                body = new String(data, "ISO-8859-1");
                path = request[1];
                String reply = (String) replies.get(path);
                if (reply == null)
                    reply = "HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n";
                OutputStream out = socket.getOutputStream();
                out.write(reply.replace("$BASE", url("")).getBytes("ISO-8859-1"));
                out.flush();
            } catch (IOException e) {
                // closed, or a client gave up
            }
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        // CR bytes are dropped; end of stream also ends the line, so a closed stream gives an
        // empty line and ends the header loop.
        while ((c = in.read()) != -1 && c != '\n')
            if (c != '\r') line.write(c);
        return line.toString("ISO-8859-1");
    }
}
