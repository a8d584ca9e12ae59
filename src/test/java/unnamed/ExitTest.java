/*
 * Starts the phone, accepts the terms, sets the stage to 7, then opens the exit form, confirms its
 * second button and waits for the MIDlet to end, reading the stage back from the record store to
 * show the exit saved it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

import pl.calmetix.operacjarzeka.M;

public class ExitTest {
	@Test
	public void wyjscieAsksThenTakSavesTheStoreAndEndsTheMidlet() throws Exception {
		M midlet = Phone.start();
		Phone.acceptTerms(midlet);
		// Set directly, so a stored stage of 7 can only come from a save made after this point.
		midlet.playerState.stage = 7;

		Phone.press(midlet, -1, -5);
		Phone.form(midlet, 5);
		Phone.press(midlet, -4, -5);
		Phone.waitFor("the MIDlet ended", () -> MIDletBridge.getCurrentMIDlet() != midlet);

		RecordStore store = RecordStore.openRecordStore("", false);
		ByteArrayInputStream in = new ByteArrayInputStream(store.getRecord(1));
		store.closeRecordStore();
		assertEquals(2, SubscriptionMidlet.readNumber(in, 1));
		in.skip(7);
		assertEquals(7, SubscriptionMidlet.readNumber(in, 4));
	}
}
