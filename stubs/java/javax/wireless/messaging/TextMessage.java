/*
 * Stand-in for JSR-120's javax.wireless.messaging.TextMessage (see Message.java).
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {
	void setPayloadText(String data);
}
