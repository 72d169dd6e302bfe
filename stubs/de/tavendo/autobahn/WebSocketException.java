/*
 * Stand-in for the Autobahn Android websocket library's de.tavendo.autobahn.WebSocketException (the
 * library is not served by any registry): a connection that cannot be started.
 */
package de.tavendo.autobahn;

public class WebSocketException extends Exception {

	private static final long serialVersionUID = 1L;

	public WebSocketException(String message) {
		super(message);
	}
}
