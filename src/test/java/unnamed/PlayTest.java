/*
 * Checks the game's options, purchases, lives, save points and stored game on one phone started
 * for the class, with tests run in name order on the shared GameScreen. Billing answers are fed
 * one per order through a synchronous queue, and order() watches the item appear in state2 and go
 * back to 0. Some tests call onMenuItem directly with a paid result, skipping the dialogs and the
 * queue. The stored record is read back through stored().
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.cldc.sms.Connection;

import pl.calmetix.operacjarzeka.M;

/**
 * Issue 7, in the game: the options, the purchases, the lives and save points, and the saved game
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
	static M midlet;
	static GameScreen game;

	@BeforeClass
	public static void start() {
		game = Game.start();
		midlet = Game.midlet;
		// A SynchronousQueue makes each put in order() wait until the other side takes it, so
		// every answer goes to the order that is pending.
		Connection.billing = new SynchronousQueue<Boolean>();
	}

	static boolean flag(String name) {
		return ((Boolean) Phone.field(game, name)).booleanValue();
	}

	static void set(String name, Object value) {
		try {
			Field field = GameScreen.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(game, value);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * The numbers of the stored player state: stage, saved stage, lives, fuel, score, ammo, bombs,
	 * max lives, magazine, refuelling level
	 */
	static int[] stored() throws Exception {
		RecordStore store = RecordStore.openRecordStore("", false);
		ByteArrayInputStream in = new ByteArrayInputStream(store.getRecord(1));
		store.closeRecordStore();
		// Skipping eight bytes puts the stream at the stage, the first of the ten numbers.
		in.skip(8);
		int[] numbers = new int[10];
		for (int i = 0; i < numbers.length; i++) {
			numbers[i] = (int) SubscriptionMidlet.readNumber(in, 4);
		}
		return numbers;
	}

	/**
	 * Waits for the purchase of the dialog's choice to be ordered, has the billing answer
	 * and waits for the result
	 */
	static void order(int dialog, int choice, int item, boolean paid) {
		Game.answer(dialog, choice);
		// state2 holds the item while its order is pending and goes back to 0 once the answer is
		// handled, so the answer is put only after the order exists.
		Phone.waitFor("the order " + item, () -> midlet.state2 == item);
		try {
			Connection.billing.put(Boolean.valueOf(paid));
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		Phone.waitFor("the result of " + item, () -> midlet.state2 == 0);
	}

	static void unpaid(int dialog, int choice, int item) {
		order(dialog, choice, item, false);
	}

	static void crash() {
		int line = game.scrollOffset - game.currentLevel.offset;
		// Math.max keeps the index at 0 or above when the view is still short of the section
		// start; a shore set 2 past the plane makes it crash and bring up dialog 11.
		for (int ahead = Math.max(0, line); ahead < line + 100; ahead++) {
			game.currentLevel.leftLimit[ahead] = game.hero.x + 2;
		}
		Game.dialog(11);
	}

	static void fly() {
		Game.clear(game.currentLevel);
		Phone.press(midlet, -4);
		Game.flying();
	}

	@Test
	public void a_theOptionsResumeSwitchTheSoundAndResetTheGame() {
		// Answering dialog 30 with its first button leaves the sound on; option 3 then switches it
		// off and option 0 resumes the flight.
		Game.answer(30, 0);
		assertTrue(flag("soundOn"));
		Phone.press(midlet, -6);
		Game.answer(1, 3);
		assertFalse(flag("soundOn"));
		Phone.press(midlet, -6);
		Game.answer(1, 0);
		Phone.waitFor("the game again", () -> ((Byte) Phone.field(game, "activeGamePhase")).intValue() == 13);

		game.playerState.score = 500;
		game.playerState.stage = 4;
		Phone.press(midlet, -6);
		// Option 2 brings up dialog 3, whose second button resets the game to stage 1 with score
		// 0, in both the screen and M.
		Game.answer(1, 2);
		Game.answer(3, 1);
		assertEquals(1, game.playerState.stage);
		assertEquals(0, game.playerState.score);
		assertEquals("1", game.currentLevel.label);
		assertEquals(0, midlet.playerState.score);
		Game.answer(30, 1);
	}

	@Test
	public void b_unpaidPurchasesGoTheirDeclinePaths() {
		fly();
		PlayerState player = game.playerState;
		// With no ammo, fire brings up dialog 23, and declining it leaves the magazine at 6; bombs
		// at 0 and the -1 key open dialogs 22 and 20 the same way.
		player.ammo = 0;
		Phone.press(midlet, -5);
		unpaid(23, 0, 24);
		assertEquals(0, player.ammo);
		assertEquals(6, player.magazineSize);
		player.bombs = 0;
		Phone.press(midlet, -7);
		unpaid(22, 0, 21);
		assertEquals(0, player.bombs);
		Phone.press(midlet, -1);
		unpaid(20, 0, 20);
		assertFalse(player.turboUnlocked);
		Game.flying();

		// out of fuel: the plane crashes, and the crash goes back to the saved stage
		player.stage = 2;
		player.fuel = 0;
		Game.dialog(10);
		assertEquals(2, player.lives);
		unpaid(10, 0, 11);
		assertEquals(2, game.hero.state);
		unpaid(11, 0, 12);
		Phone.waitFor("the saved stage", () -> game.playerState.stage == 1 && game.currentLevel != null && Game.mode() == 10);
		assertEquals("1", game.currentLevel.label);
		assertEquals(2, game.playerState.lives);
		assertEquals(100000, game.playerState.fuel);
	}

	@Test
	public void c_paidPurchasesGiveWhatWasBought() {
		PlayerState player = game.playerState;
		set("dialogPending", Boolean.FALSE);
		// Called directly with a paid result; starting from the 0 left by b, bombs go to 1, 5 and
		// 10 over items 23, 22 and 21.
		game.onMenuItem(23, true);
		assertEquals(1, player.bombs);
		game.onMenuItem(22, true);
		assertEquals(5, player.bombs);
		game.onMenuItem(21, true);
		assertEquals(10, player.bombs);
		game.onMenuItem(24, true);
		assertEquals(7, player.magazineSize);
		assertEquals(7, player.ammo);
		game.onMenuItem(20, true);
		assertTrue(player.turboUnlocked);

		player.fuel = 1000;
		game.onMenuItem(11, true);
		assertEquals(100000, player.fuel);
		assertEquals(1, player.refuelLevel);
		// Refuel level 1 gives a speed of 1.1, and level 2, checked in e, gives 1.21.
		assertEquals(1.1f, ((Float) Phone.field(game, "refuelSpeed")).floatValue(), 0.0001f);
		assertEquals(3, player.lives);
		game.onMenuItem(12, true);
		assertEquals(4, player.lives);

		game.onMenuItem(25, true);
		assertTrue(player.autoSave);
		assertEquals(player.stage, player.savedStage);
		Phone.waitFor("M holds what was bought", () -> midlet.playerState.lives == 4 && midlet.playerState.bombs == 10 && midlet.playerState.autoSave);
	}

	@Test
	public void d_theSavePointsComeAsAnnounced() throws Exception {
		game.playerState.autoSave = false;
		fly();
		// Passing four section ends moves the stage from 2 to 5. With autoSave off, savedStage
		// goes 1, 3, 3, 5, so save points fall at stages 3 and 5, and from the second notice on
		// the text names the next one.
		int[] dialogs = {24, 25, 26, 25};
		int[] saved = {1, 3, 3, 5};
		for (int passed = 1; passed <= 4; passed++) {
			Phone.waitFor("the next section", () -> game.nextLevel != null);
			game.hero.x = 0;
			game.hero.baseX = 0;
			Game.jump(game.currentLevel.endY);
			ChoiceForm notice = Game.dialog(dialogs[passed - 1]);
			assertEquals(passed + 1, game.playerState.stage);
			assertEquals(saved[passed - 1], game.playerState.savedStage);
			if (passed > 1) {
				String next = "po " + PlayerState.nextSavePoint(passed) + " etapie";
				assertTrue(Game.text(notice), Game.text(notice).contains(next));
			}
			Game.answer(notice.type, notice.type == 26 ? 1 : 0);
			Game.clear(game.currentLevel);
			Phone.press(midlet, -4);
		}
		// The pause gives the record time to be written before stored() reads it.
		Phone.waitFor("the save point stored", () -> midlet.playerState.savedStage == 5);
		Phone.pause(300);
		assertEquals(5, stored()[1]);
	}

	@Test
	public void f_aCrashGoesBackToTheSavedStageOffersALongReturnAndNoLivesRestart() {
		// four stages back: the return is offered; unpaid it stays, paid it goes back
		fly();
		game.playerState.stage = 5;
		game.playerState.savedStage = 1;
		crash();
		Game.answer(11, 1);
		ChoiceForm offer = Game.dialog(13);
		assertTrue(Game.text(offer).contains("do 1 etapu") && Game.text(offer).contains("w 5 etapie"));
		unpaid(13, 0, 14);
		assertEquals(1, game.playerState.stage);
		game.onMenuItem(14, true);
		assertEquals(5, game.playerState.stage);
		assertEquals("5", game.currentLevel.label);

		// no lives left: the saved game can be bought back with a life more
		fly();
		game.playerState.lives = 1;
		crash();
		Game.answer(11, 1);
		Game.dialog(12);
		assertEquals(1, game.playerState.stage);
		order(12, 0, 13, true);
		Phone.waitFor("the saved game back", () -> game.playerState.stage == 1 && game.playerState.lives == 4 && Game.mode() == 10);
		assertEquals(4, game.playerState.maxLives);
		Game.answer(13, 1);

		// declined, the game starts again from the first stage
		fly();
		game.playerState.lives = 1;
		game.playerState.stage = 3;
		crash();
		Game.answer(11, 1);
		unpaid(12, 0, 13);
		Phone.waitFor("the first stage", () -> game.playerState.stage == 1 && Game.mode() == 10);
		assertEquals(3, game.playerState.lives);
		assertEquals(0, game.playerState.score);
		assertEquals(1, game.playerState.savedStage);
	}

	@Test
	public void e_theGameIsStoredAndContinuedFromTheSavedStage() throws Exception {
		// Runs before f, as the names sort. Stage 6 with saved stage 4 must be stored as stage 4,
		// the saved one, with the other numbers kept.
		PlayerState player = game.playerState;
		player.stage = 6;
		player.savedStage = 4;
		player.ammo = 11;
		player.bombs = 7;
		player.lives = 2;
		player.refuelLevel = 2;
		Phone.press(midlet, -6);
		Game.answer(1, 1);
		ChoiceForm notice = Game.dialog(27);
		assertTrue(Game.text(notice).contains("po 3 etapie"));
		Game.answer(27, 1);
		// Dialog 2 must open with Tak selected; its second button is then chosen and the game
		// returns to the menu.
		assertEquals("Tak", Game.dialog(2).labels[Game.dialog(2).selectedIndex()]);
		Game.answer(2, 1);
		Phone.waitFor("the menu", () -> SubscriptionMidlet.state == 3 && Phone.scene(midlet) instanceof MainMenu);
		int[] stored = stored();
		assertEquals(4, stored[0]);
		assertEquals(2, stored[2]);
		assertEquals(11, stored[5]);
		assertEquals(7, stored[6]);
		assertEquals(2, stored[9]);

		// the next start
		((SubscriptionMidlet) midlet).onInit();
		// After onInit runs again as the next start, the menu's first item must be Kontynuuj, and
		// entering the game restores the stored numbers.
		Phone.waitFor("the menu", () -> Phone.scene(midlet) instanceof MainMenu && Phone.scene(midlet).active);
		assertEquals("Kontynuuj", ((String[]) Phone.field(Phone.scene(midlet), "items"))[0]);
		game = Game.enter();
		Game.answer(30, 1);
		player = game.playerState;
		assertEquals(4, player.stage);
		assertEquals(11, player.ammo);
		assertEquals(7, player.bombs);
		assertEquals(2, player.lives);
		assertEquals(1.21f, ((Float) Phone.field(game, "refuelSpeed")).floatValue(), 0.001f);
		assertEquals("4", game.currentLevel.label);

		// a pause stores M's state and stops the flight
		fly();
		// The score is set only in M's copy, so finding 777 at index 4 of the record shows that
		// pauseApp stored M's state.
		midlet.playerState.score = 777;
		((SubscriptionMidlet) midlet).pauseApp();
		Phone.waitFor("the flight stopped", () -> Game.mode() == 10);
		assertEquals(777, stored()[4]);
	}

	@Test
	public void g_aTrackChosenWhileAnotherStartsIsPlayedAndStopsTheOther() throws Exception {
		// Each mocked Player reports 400 once started and 300 once stopped. Track 0's start blocks
		// until track 1 is chosen, so the second choice arrives while the first start is still
		// running.
		SoundPlayer sound = new SoundPlayer(new String[] {"", ""});
		final int[] state = {300, 300};
		final CountDownLatch starting = new CountDownLatch(1);
		final CountDownLatch started = new CountDownLatch(1);
		Player[] players = new Player[2];
		for (int i = 0; i < 2; i++) {
			final int track = i;
			players[i] = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] {Player.class}, (proxy, method, args) -> {
				if (method.getName().equals("start")) {
					starting.countDown();
					started.await();
					state[track] = 400;
				} else if (method.getName().equals("stop")) {
					state[track] = 300;
				} else if (method.getName().equals("getState")) {
					return Integer.valueOf(state[track]);
				}
				return method.getReturnType() == long.class ? Long.valueOf(0) : null;
			});
		}
		Field field = SoundPlayer.class.getDeclaredField("players");
		field.setAccessible(true);
		field.set(sound, players);
		sound.selectTrack(0);
		assertTrue(starting.await(10, TimeUnit.SECONDS));
		sound.selectTrack(1);
		started.countDown();
		Phone.waitFor("the second track", () -> state[1] == 400);
		assertEquals(300, state[0]);
		sound.requestStop();
	}
}
