/*
 * Listens for SMS on a given port and, on each incoming-message notification, runs one worker
 * thread that receives a single message. Text starting with a supported URL scheme is opened as an
 * SMS browse event. Empty text, or the first message when autoStart is set, goes to the current
 * controller's shutdown. A worker starts only once a PlaylistScreen2 exists and none is already
 * running.
 */
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.PushRegistry;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

public final class SmsListener implements Runnable, MessageListener {
	
	private MessageConnection connection;
	
	public boolean autoStart = false;
	
	private int messageCount = 0;
	
	private Thread worker;
	
	public SmsListener(String port) throws IOException, SecurityException {
		this.connection
				= (MessageConnection) Connector.open("sms://:" + port);
		if (this.connection == null) {
			throw new IOException("no connection");
		}
		this.connection.setMessageListener(this);
		String[] connections;
		// Connections with input already waiting mean a message arrived before the listener was
		// set, so it is read at once with autoStart set.
		if ((connections = PushRegistry.listConnections(true)) != null
				&& connections.length > 0) {
			this.startWorker(true);
		}
	}
	private void startWorker(boolean fromPush) {
		// Without a created PlaylistScreen2, the notification is dropped.
		if (this.worker == null && PlaylistScreen2.isCreated()) {
			if (fromPush) {
				this.autoStart = true;
			}
			(this.worker = new Thread(this)).start();
		}
	}
	public final void run() {
		try {
			Message message;
			// receive blocks until a message arrives.
			if ((message = this.connection.receive()) != null) {
				if (message instanceof TextMessage) {
					String text = ((TextMessage) message)
							.getPayloadText();
					++this.messageCount;
					text = text == null ? "" : text.trim();
					if (text.startsWith("http:")
							|| text.startsWith("sdc:")
							|| text.startsWith("file:")
							|| text.startsWith("jar:")) {
						Connection2.prepare(text);
						BrowseEvent event = new BrowseEvent("SMS", false, text);
						PlayerController.current().enqueueAndPlay(event);
					} else if (text.length() == 0 || this.autoStart
							&& this.messageCount == 1) {
						PlayerController.current().shutdown();
					}
				}
			}
		} catch (IOException e) {
			Application.reportException(43123634, e);
		} finally {
			// Cleared in every case, so the next notification can start a new worker.
			this.worker = null;
		}
	}
	public final void notifyIncomingMessage(MessageConnection messageConnection) {
		this.startWorker(false);
	}
}
