/*
 * Walks a first start in name order on one midlet whose terms are not yet accepted: test a accepts
 * them, and each later test relies on the menu selection and screen the previous one left. Key
 * presses go through Phone, and progress is read back from the MainMenu's actionIndex or from the
 * midlet's fields.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import pl.calmetix.operacjarzeka.M;

/**
 * The first start, as a new user makes it: terms, menu, Info, Graj
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
	static M midlet;

	@BeforeClass
	public static void start() {
		midlet = Phone.start();
	}

	/**
	 * Throws ClassCastException if the current scene is not a MainMenu.
	 */
	static int selection() {
		return ((MainMenu) Phone.scene(midlet)).actionIndex;
	}

	@Test
	public void a_termsGateTheMenuUntilAccepted() throws Exception {
		assertNotNull(midlet.smallFont);
		assertTrue(midlet.progress >= 3);
		assertFalse(midlet.recordStoreReady);
		assertTrue(Phone.scene(midlet) instanceof MainMenu);
		Phone.form(midlet, 1);
		Phone.press(midlet, -2);
		assertEquals(0, selection());

		Phone.press(midlet, -5);
		Phone.waitFor("the terms taken away", () -> !midlet.screen.hasOverlay());
		assertTrue(midlet.recordStoreReady);
		// With createIfNecessary false, openRecordStore throws if the store is absent, so these
		// lines prove that acceptance created both stores.
		RecordStore.openRecordStore("", false).closeRecordStore();
		RecordStore.openRecordStore("settings", false).closeRecordStore();
	}

	@Test
	public void b_menuMovesWithTheArrowsAndTheNumberKeys() {
		// Four presses of -2 take index 1 back to 0, and KEY_NUM2 wraps 0 to 4. The menu therefore
		// has indexes 0 to 4: KEY_NUM8 and -2 move down, and KEY_NUM2 moves up.
		Phone.press(midlet, Canvas.KEY_NUM8);
		Phone.waitFor("the second item", () -> selection() == 1);
		Phone.press(midlet, -2, -2, -2, -2);
		Phone.waitFor("wrap to the first item", () -> selection() == 0);
		Phone.press(midlet, Canvas.KEY_NUM2);
		Phone.waitFor("wrap to the last item", () -> selection() == 4);
		Phone.press(midlet, -2);
		Phone.waitFor("the first item", () -> selection() == 0);
	}

	@Test
	public void c_infoOpensTheOptionsFormAndZamknijClosesIt() {
		// From index 0, one press of -2 selects index 1, whose -5 opens form 4.
		Phone.press(midlet, -2, -5);
		Phone.form(midlet, 4);
		Phone.press(midlet, -4, -4, -5);
		Phone.waitFor("the form closed", () -> !midlet.screen.hasOverlay());
		Phone.press(midlet, -1);
		Phone.waitFor("the first item", () -> selection() == 0);
	}

	@Test
	public void d_grajChangesToTheGame() {
		// The selection is back at index 0 here, so -5 starts the game.
		Phone.press(midlet, -5);
		Phone.waitFor("the game", () -> SubscriptionMidlet.state == 101 && Phone.scene(midlet) instanceof GameScreen);
	}
}
