/*
 * Checks the shop list reached from the menu: opening it, wrapping and scrolling, an app's page,
 * an order and a gift that ask through dialogs, and going back. Tests run in name order on one
 * phone and one GiftScreen, each starting where the last one stopped.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import pl.calmetix.operacjarzeka.M;

/**
 * The shop of other games, opened from the menu's "Inne gry"
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest {
	static M midlet;
	static GiftScreen shop;

	@BeforeClass
	public static void start() {
		midlet = Phone.start();
		Phone.acceptTerms(midlet);
	}

	static int selected() {
		return ((Integer) Phone.field(shop, "selected")).intValue();
	}

	static int scrollOffset() {
		return ((Integer) Phone.field(shop, "scrollOffset")).intValue();
	}

	static boolean orderMode() {
		return ((Boolean) Phone.field(shop, "orderMode")).booleanValue();
	}

	/**
	 * The overlay must also be the shop's pendingDialog, so only a dialog the shop itself is
	 * waiting on counts.
	 */
	static ChoiceForm dialog(int type) {
		Phone.waitFor("dialog " + type, () -> Phone.overlay(midlet) != null && Phone.overlay(midlet).type == type
				&& Phone.overlay(midlet) == Phone.field(shop, "pendingDialog"));
		return Phone.overlay(midlet);
	}

	@Test
	public void a_inneGryOpensTheList() {
		// Three presses of -2 and then fire reach the shop, in state 4.
		Phone.press(midlet, -2, -2, -2, -5);
		Phone.waitFor("the shop", () -> SubscriptionMidlet.state == 4 && Phone.scene(midlet) instanceof GiftScreen);
		shop = (GiftScreen) Phone.scene(midlet);
		assertEquals(0, selected());
	}

	@Test
	public void b_theListWrapsAndScrollsAtBothEnds() {
		Phone.press(midlet, -1);
		Phone.waitFor("the last app", () -> selected() == 27);
		// Rows are 30 high from y 25, so the last one, index 27, starts at 25 - scroll + 810 and
		// must end exactly at the bar, 1.5 line heights above the bottom.
		int rowTop = 25 - scrollOffset() + 27 * 30;
		int barY = shop.height - midlet.labelFont.lineHeight * 3 / 2;
		assertEquals(barY, rowTop + 30);
		Phone.press(midlet, -2);
		Phone.waitFor("the first app", () -> selected() == 0);
		assertEquals(0, scrollOffset());
	}

	/**
	 * Runs before c_, since 1 sorts before _. With the first icon removed, the page must still
	 * draw its panel beside it.
	 */
	@Test
	public void c1_aPageWithNoIconIsDrawnAndAFrameThatThrowsIsDropped() throws Exception {
		Field icons = GiftScreen.class.getDeclaredField("itemImages");
		icons.setAccessible(true);
		Image[] loaded = (Image[]) icons.get(shop);
		Image first = loaded[0];
		loaded[0] = null;
		Phone.press(midlet, -5);
		Phone.waitFor("the page", ShopTest::orderMode);
		Phone.waitFor("the panel beside the icon", () -> (GameTest.pixel((Image) Phone.field(midlet.screen, "backBuffer"), 34, 50) & 0xFFFFFF) == 0xDDDDDD);

		// the screen goes on drawing after a frame that throws
		icons.set(shop, null);
		// Removing the whole icon array makes frames fail; after a new repaintToken, more than
		// three further frames show that drawing goes on.
		shop.repaintToken = new Object();
		int frames = shop.frameCounter;
		Phone.waitFor("the frames after", () -> shop.frameCounter > frames + 3);
		icons.set(shop, loaded);
		loaded[0] = first;
		Phone.press(midlet, -7);
		Phone.waitFor("the list", () -> !orderMode());
	}

	@Test
	public void c_fireOpensTheAppPageAndWrocGoesBack() {
		// Down and then fire opens the second app, and going back keeps it selected.
		Phone.press(midlet, -2, -5);
		Phone.waitFor("the page", ShopTest::orderMode);
		ScrollPanel description = (ScrollPanel) Phone.field(shop, "detailPanel");
		assertTrue(description.height > 0);
		Phone.press(midlet, -7);
		Phone.waitFor("the list", () -> !orderMode());
		assertEquals(1, selected());
	}

	@Test
	public void d_anOrderIsNotPaidByTheStandIn() {
		Phone.press(midlet, -5);
		Phone.waitFor("the page", ShopTest::orderMode);
		Phone.press(midlet, -5);
		dialog(1);
		Phone.press(midlet, -5);
		// The order's message fails and the retry is declined, which leads to dialog 3.
		Phone.answerRetry(midlet, false);
		dialog(3);
		Phone.press(midlet, -5);
		Phone.waitFor("the dialog closed", () -> !midlet.screen.hasOverlay());
	}

	@Test
	public void e_aGiftAsksForAPhoneNumber() {
		Phone.press(midlet, -5);
		dialog(1);
		Phone.press(midlet, -4, -5);
		// A five-digit number brings up dialog 2 and a new box, while the nine-digit one goes
		// through to the order.
		Phone.enterPhone(midlet, "12345");
		dialog(2);
		Phone.press(midlet, -5);
		Phone.enterPhone(midlet, "600700800");
		Phone.answerRetry(midlet, false);
		dialog(3);
		Phone.press(midlet, -5);
		Phone.waitFor("the dialog closed", () -> !midlet.screen.hasOverlay());
	}

	@Test
	public void f_wrocFromThePageThenTheListReturnsToTheMenu() {
		Phone.press(midlet, -7);
		Phone.waitFor("the list", () -> !orderMode());
		Phone.press(midlet, -7);
		Phone.waitFor("the menu", () -> SubscriptionMidlet.state == 3 && Phone.scene(midlet) instanceof MainMenu);
	}
}
