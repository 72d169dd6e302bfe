/*
 * Stand-in for the Autobahn Android websocket library's de.tavendo.autobahn.WebSocketConnection (the
 * library is not served by any registry). A small working client that hands on to Java-WebSocket's
 * WebSocketClient and delivers its events to the handler on the main thread. Each connect makes a new
 * client; events of a client that has been replaced are dropped.
 */
package de.tavendo.autobahn;

import android.os.Handler;
import android.os.Looper;

import java.net.URI;
import java.net.URISyntaxException;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ServerHandshake;

public class WebSocketConnection {

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private volatile WebSocketClient client;

	/**
	 * Starts connecting to a ws:// or wss:// URI; the handler hears how it goes.
	 * 
	 * @throws WebSocketException for a URI that is not a websocket URI
	 */
	public synchronized void connect(String wsUri, final WebSocketConnectionHandler handler) throws WebSocketException {
		URI uri;
		try {
			uri = new URI(wsUri);
		} catch (URISyntaxException e) {
			throw new WebSocketException("invalid websocket URI: " + wsUri);
		}
		if (!"ws".equals(uri.getScheme()) && !"wss".equals(uri.getScheme()) || uri.getHost() == null) {
			throw new WebSocketException("invalid websocket URI: " + wsUri);
		}
		if (client != null) {
			client.close();
		}
		client = new WebSocketClient(uri) {
			private volatile boolean opened;

			@Override
			public void onOpen(ServerHandshake handshake) {
				opened = true;
				deliver(this, new Runnable() {
					@Override
					public void run() {
						handler.onOpen();
					}
				});
			}

			@Override
			public void onMessage(final String message) {
				deliver(this, new Runnable() {
					@Override
					public void run() {
						handler.onTextMessage(message);
					}
				});
			}

			@Override
			public void onClose(int code, final String reason, boolean remote) {
				final int closeCode = opened ? WebSocketConnectionHandler.CLOSE_CONNECTION_LOST
						: WebSocketConnectionHandler.CLOSE_CANNOT_CONNECT;
				deliver(this, new Runnable() {
					@Override
					public void run() {
						handler.onClose(closeCode, reason);
					}
				});
			}

			@Override
			public void onError(Exception e) {
				// onClose follows every error that ends the connection.
			}
		};
		client.connect();
	}

	/**
	 * Runs the event on the main thread if it still comes from the current client.
	 */
	private void deliver(final WebSocketClient from, final Runnable event) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (from == client) {
					event.run();
				}
			}
		});
	}

	public boolean isConnected() {
		WebSocketClient current = client;
		return current != null && current.isOpen();
	}

	/**
	 * Closes the connection; the handler then gets onClose.
	 */
	public void disconnect() {
		WebSocketClient current = client;
		if (current != null) {
			current.close();
		}
	}

	/**
	 * Sends the text if connected; otherwise it is dropped.
	 */
	public void sendTextMessage(String payload) {
		WebSocketClient current = client;
		if (current != null && current.isOpen()) {
			try {
				current.send(payload);
			} catch (WebsocketNotConnectedException e) {
				// closed meanwhile: onClose is on its way
			}
		}
	}
}
