/*
 * Stand-in for the phone's SMS service (the JSR-120 "sms" protocol), which MicroEmulator lacks. The
 * emulator's Connector opens a protocol through the class org.microemu.cldc.<protocol>.Connection, so
 * this class is found for "sms://". Only the server form "sms://:PORT" is served: its text messages
 * come from outside the emulator through the loopback TCP port of the same number. Each line sent
 * there, in UTF-8, arrives as one text message (an empty line as an empty message), e.g.
 *   printf 'http://127.0.0.1:8380/shop\n' > /dev/tcp/127.0.0.1/5000
 */
package org.microemu.cldc.sms;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection {

    public javax.microedition.io.Connection open(String name) throws IOException {
        // sms://:5000 listens on port 5000; sms://+123456789:5000 would send, which no one here does
        if (!name.startsWith("sms://:")) {
            throw new IOException("only server connections (sms://:port) are served: " + name);
        }
        int port;
        try {
            port = Integer.parseInt(name.substring(7).trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("no port in " + name);
        }
        return new Inbox(port);
    }

    /** The server connection: messages are queued as they arrive and taken by receive(). */
    static final class Inbox implements MessageConnection, Runnable {
        private final ServerSocket server;
        private final Vector queue = new Vector();
        private MessageListener listener;
        private boolean closed;

        Inbox(int port) throws IOException {
            server = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"));
            Thread t = new Thread(this, "sms:" + port);
            t.setDaemon(true);
            t.start();
            System.out.println("SMS stand-in: text messages for sms://:" + port + " are taken on 127.0.0.1:" + port);
        }

        public void run() {
            while (!isClosed()) {
                try {
                    Socket socket = server.accept();
                    try {
                        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
                        String line;
                        while ((line = in.readLine()) != null) {
                            deliver(line);
                        }
                    } finally {
                        socket.close();
                    }
                } catch (IOException e) {
                    if (!isClosed()) {
                        System.out.println("SMS stand-in: " + e);
                    }
                }
            }
        }

        private void deliver(final String text) {
            MessageListener l;
            synchronized (this) {
                queue.addElement(new TextMessage() {
                    public String getPayloadText() {
                        return text;
                    }
                });
                notifyAll();
                l = listener;
            }
            if (l != null) {
                l.notifyIncomingMessage(this);
            }
        }

        private synchronized boolean isClosed() {
            return closed;
        }

        public void setMessageListener(MessageListener l) throws IOException {
            int waiting;
            synchronized (this) {
                if (closed) {
                    throw new IOException("connection closed");
                }
                listener = l;
                waiting = queue.size();
            }
            // messages that came before the listener are announced to it once each
            for (int i = 0; l != null && i < waiting; i++) {
                l.notifyIncomingMessage(this);
            }
        }

        public synchronized Message receive() throws IOException {
            while (queue.isEmpty() && !closed) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    throw new InterruptedIOException();
                }
            }
            if (queue.isEmpty()) {
                throw new InterruptedIOException("connection closed");
            }
            Message m = (Message) queue.elementAt(0);
            queue.removeElementAt(0);
            return m;
        }

        public void close() throws IOException {
            synchronized (this) {
                closed = true;
                notifyAll();
            }
            server.close();
        }
    }
}
