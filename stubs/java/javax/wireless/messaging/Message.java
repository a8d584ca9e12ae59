/*
 * Stand-in for the JSR-120 Wireless Messaging API (javax.wireless.messaging), which no registry
 * serves: the members the game calls, nothing else. The phone's own implementation sends; in
 * MicroEmulator no "sms://" connection exists, so Connector.open fails and no message is sent.
 */
package javax.wireless.messaging;

public interface Message {
}
