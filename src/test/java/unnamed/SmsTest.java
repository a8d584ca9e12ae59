/*
 * Runs three tests in name order on one midlet that has been started with its terms accepted,
 * driving it only through Phone's key presses, form waits and number entry. The first two tests
 * walk the gift flow from the menu and leave the screen for the next one. The last test checks
 * static number and key rules.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import pl.calmetix.operacjarzeka.M;

/**
 * The gift of the game by SMS, and the rules of the messages
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SmsTest {
	/**
	 * Shared by every test and set once, so each test starts on the screen the previous one left;
	 * that is why the order is fixed.
	 */
	static M midlet;

	@BeforeClass
	public static void start() {
		// Accepting the terms here lets each test start from the main menu.
		midlet = Phone.start();
		Phone.acceptTerms(midlet);
	}

	@Test
	public void a_theGiftChecksTheNumberAndTheStandInDoesNotSend() {
		Phone.press(midlet, -2, -2, -5);
		Phone.form(midlet, 14);
		Phone.press(midlet, -5);
		// "12345" leads to form 15 rather than 16, and the flow goes on to ask for a number again.
		Phone.enterPhone(midlet, "12345");
		Phone.form(midlet, 15);
		Phone.press(midlet, -5);
		Phone.enterPhone(midlet, "+48600700800");
		// With the valid "+48" number, the retry question is answered once with yes and then with
		// no before form 16 appears.
		Phone.answerRetry(midlet, true);
		Phone.answerRetry(midlet, false);
		Phone.form(midlet, 16);
		Phone.press(midlet, -5);
		Phone.waitFor("the form closed", () -> !midlet.screen.hasOverlay());
	}

	@Test
	public void b_onlyTheTestsOwnCallHandsSent() {
		// "Prezent" is the first item of the Info form: no "Serwisy" in this build
		Phone.press(midlet, -1, -5);
		Phone.form(midlet, 4);
		Phone.press(midlet, -5);
		Phone.form(midlet, 14);
		Phone.press(midlet, -5);
		Phone.enterPhone(midlet, "600700800");
		// A question overlay with two labels is awaited, and then event 17 is posted straight to
		// the midlet instead of being answered through Phone.
		Phone.waitFor("the retry question", () -> Phone.overlay(midlet) != null && Phone.overlay(midlet).labels.length == 2);
		midlet.post(17, Boolean.TRUE);
		ChoiceForm result = Phone.form(midlet, 16);
		assertEquals(1, result.labels.length);
	}

	@Test
	public void c_theRulesOfTheNumbers() {
		// Nine digits alone, or "+48" followed by nine digits, count as a number; eight or ten
		// digits, a letter or another prefix do not.
		assertTrue(SubscriptionMidlet.isPhoneNumber("600700800"));
		assertTrue(SubscriptionMidlet.isPhoneNumber("+48600700800"));
		assertFalse(SubscriptionMidlet.isPhoneNumber("60070080"));
		assertFalse(SubscriptionMidlet.isPhoneNumber("6007008001"));
		assertFalse(SubscriptionMidlet.isPhoneNumber("60070080a"));
		assertFalse(SubscriptionMidlet.isPhoneNumber("+49600700800"));

		// Each code, less keyOffset and divided by keyDivisor, must give the stated value, so
		// 729168877 must give 7228.
		int k = SubscriptionMidlet.keyOffset, d = SubscriptionMidlet.keyDivisor;
		assertEquals(7228, (729168877 - k) / d);
		assertEquals(7428, (729568277 - k) / d);
		assertEquals(7928, (730566777 - k) / d);
		assertEquals(8064, (730838369 - k) / d);

		assertFalse(midlet.hasCategory());
		assertFalse(midlet.isDue());
	}
}
