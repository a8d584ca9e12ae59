/*
 * Checks that M's player state survives writeState followed by readState through a byte array, and
 * that older record formats convert on reading. It also checks that resetting the start flags
 * brings the terms form back. Both tests share one midlet started with its terms accepted, and
 * their order is not fixed.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

import pl.calmetix.operacjarzeka.M;

/**
 * M's record of the player state, and the terms form of a later start
 */
public class StoreTest {
	static M midlet;

	@BeforeClass
	public static void start() {
		midlet = Phone.start();
		Phone.acceptTerms(midlet);
	}

	/**
	 * Installs a fresh PlayerState before each read, so every value checked comes from the record.
	 * Returns the midlet's field because readState fills that field.
	 */
	static PlayerState read(byte[] record) {
		midlet.playerState = new PlayerState();
		((SubscriptionMidlet) midlet).readState("", 1, new ByteArrayInputStream(record));
		return midlet.playerState;
	}

	@Test
	public void aPlayedStateComesBackAndTheOldFormatConvertsTheRefuelLevel() {
		PlayerState played = midlet.playerState;
		played.isNew = false;
		played.autoSave = true;
		played.hasSave = true;
		played.stage = 5;
		played.savedStage = 3;
		played.lives = 2;
		played.fuel = 54321;
		played.score = 1234;
		played.ammo = 9;
		played.bombs = 4;
		played.maxLives = 4;
		played.magazineSize = 7;
		played.refuelLevel = 2;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		((SubscriptionMidlet) midlet).writeState("", 1, out);
		byte[] record = out.toByteArray();

		PlayerState back = read(record);
		assertEquals(false, back.isNew);
		assertEquals(true, back.autoSave);
		assertEquals(true, back.hasSave);
		assertEquals(5, back.stage);
		assertEquals(3, back.savedStage);
		assertEquals(2, back.lives);
		assertEquals(54321, back.fuel);
		assertEquals(1234, back.score);
		assertEquals(9, back.ammo);
		assertEquals(4, back.bombs);
		assertEquals(4, back.maxLives);
		assertEquals(7, back.magazineSize);
		assertEquals(2, back.refuelLevel);

		// format 1 kept the refuelling speed itself: over 48 it becomes the number of 10% steps
		record[0] = 1;
		record[47] = 100;
		assertEquals(9, read(record).refuelLevel);
		record[47] = 30;
		assertEquals(0, read(record).refuelLevel);

		// Format 3 is unknown, and the catch takes the Error that reading it is expected to raise.
		record[0] = 3;
		try {
			read(record);
			fail("an unknown format was read");
		} catch (Error expected) {
		}
	}

	@Test
	public void aLaterStartShowsTheTermsWithOkOnly() {
		assertTrue(midlet.recordStoreReady);
		// Clearing both flags and returning to screen 3 repeats the start check. Because the
		// record store is already ready, form 1 shows with OK only.
		midlet.ready = false;
		midlet.startChecked = false;
		midlet.changeScreen(3);
		Phone.form(midlet, 1);
		// with "OK" alone, right stays on it: no "Regulamin" download starts
		Phone.press(midlet, -4, -5);
		Phone.waitFor("the terms taken away", () -> !midlet.screen.hasOverlay());
		assertTrue(Phone.scene(midlet) instanceof MainMenu);
	}
}
