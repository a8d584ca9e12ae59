package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.concurrent.SynchronousQueue;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

/**
 * The tests' SMS centre: MicroEmulator has none of its own, and opens sms:// addresses here.
 * No message is sent until a test opens the billing; then each one waits for the test's answer,
 * sent (paid) or not.
 */
public class Connection implements ClosedConnection, MessageConnection {
	/**
	 * Null fails every send at once; otherwise each send blocks until the test puts true (sent) or
	 * false (not sent).
	 */
	public static SynchronousQueue<Boolean> billing;

	public javax.microedition.io.Connection open(String name) {
		return this;
	}

	public Message newMessage(String type) {
		return new TextMessage() {
			public void setPayloadText(String data) {
			}
		};
	}

	public void send(Message message) throws IOException {
		try {
			// The null check must come first, since take() on an unset queue would throw instead
			// of reporting a failed send.
			if (billing == null || !billing.take().booleanValue()) {
				throw new IOException("not sent");
			}
		} catch (InterruptedException e) {
			// An interrupted wait counts as a failed send.
			throw new IOException(e.toString());
		}
	}

	public void close() {
	}
}
