/*
 * Stand-in for the Autobahn Android websocket library's de.tavendo.autobahn.WebSocketConnectionHandler
 * (the library is not served by any registry): the events of a connection, all delivered on the main
 * thread. Override the ones wanted; the others do nothing.
 */
package de.tavendo.autobahn;

public class WebSocketConnectionHandler {

	/** onClose code: the connection could not be made. */
	public static final int CLOSE_CANNOT_CONNECT = 2;
	/** onClose code: an open connection has ended (closed by either side, or dropped). */
	public static final int CLOSE_CONNECTION_LOST = 3;

	public void onOpen() {
	}

	public void onTextMessage(String payload) {
	}

	public void onClose(int code, String reason) {
	}
}
