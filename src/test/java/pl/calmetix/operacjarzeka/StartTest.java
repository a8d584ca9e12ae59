package pl.calmetix.operacjarzeka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.MainMenu;
import unnamed.SubscriptionMidlet;

public class StartTest {
	@Test
	public void firstStartShowsTheTermsOverTheMenuAndAcceptingOpensIt() {
		M midlet = Phone.start();
		assertTrue(Phone.scene(midlet) instanceof MainMenu);
		assertFalse(midlet.recordStoreReady);
		Phone.form(midlet, 1);
		Phone.press(midlet, -5);
		Phone.waitFor("the terms taken away", () -> !midlet.screen.hasOverlay());
		assertTrue(midlet.recordStoreReady);
		assertEquals(3, SubscriptionMidlet.state);
	}
}
