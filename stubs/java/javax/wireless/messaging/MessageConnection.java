/*
 * Stand-in for JSR-120's javax.wireless.messaging.MessageConnection (see Message.java).
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * Unlike JSR-120, this stub declares no receive, listener or binary-message members.
 */
public interface MessageConnection extends Connection {
	String TEXT_MESSAGE = "text";

	Message newMessage(String type);

	void send(Message message) throws IOException;
}
