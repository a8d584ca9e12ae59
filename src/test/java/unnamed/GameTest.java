/*
 * Checks the running game on one phone started for the class: river sections and tiles, spawned
 * sprites, steering, fire, the bomb, fuel, the bridge, a late section and a crash. Methods run in
 * name order on the shared GameScreen, and each takes over the view and player state the one
 * before left. They poll with Phone.waitFor while the MIDlet's own thread moves the game on.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import pl.calmetix.operacjarzeka.M;

/**
 * Issue 6, the game: the river in sections, the enemies, the flight and the stage changes
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
	static M midlet;
	static GameScreen game;

	@BeforeClass
	public static void start() {
		game = Game.start();
		midlet = Game.midlet;
		// Dialog 30 shows on entering the game, and its second button is chosen here.
		Game.answer(30, 1);
	}

	/**
	 * A scan length of 1 copies the one ARGB pixel at (x, y) into the array.
	 */
	static int pixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0];
	}

	@Test
	public void a_theRiverIsLoadedInSectionsAndItsTilesFollowTheView() {
		Level first = game.currentLevel;
		assertEquals(0, first.offset);
		assertEquals("1", first.label);
		Phone.waitFor("the next section", () -> game.nextLevel != null);
		Level next = game.nextLevel;
		// The next section starts exactly where the first ends, so there is no gap between them.
		assertEquals(first.endY, next.offset);
		assertEquals("2", next.label);
		assertEquals(1, next.terrain);

		// the first tile row: shore at the left edge, water in the middle
		Image[] row = game.tileImages[0];
		int water = pixel(Level.waterTexture, 0, 0);
		assertEquals(pixel(Level.grassTexture, 0, 0), pixel(row[0], 0, 0));
		assertEquals(water, pixel(row[5], 8, 0));

		Game.clear(first);
		Phone.press(midlet, -5);
		Game.flying();
		// After the view moves past two tile heights, the prepared row must be at least two
		// further on, so rows are drawn ahead of the view.
		int row0 = GameScreen.getPreparedRow(game);
		Phone.waitFor("the view scrolled two tiles", () -> game.scrollOffset > 2 * game.tileHeight);
		Phone.waitFor("the rows ahead rendered", () -> GameScreen.getPreparedRow(game) >= row0 + 2);
	}

	@Test
	public void b_spritesSpawnOnTheWaterTurnAtTheShoresAndAreKeptInYOrder() {
		// A fresh section with its own Config, so its spawned sprites are seen before anything
		// moves them.
		Level level = new Level(game, 1, 0, new Config());
		Vector items = Game.sprites(level);
		Config config = level.config;
		int[] count = new int[24];
		for (int i = 0; i < items.size(); i++) {
			Sprite sprite = (Sprite) items.elementAt(i);
			count[sprite.type]++;
			int from = game.screenHeight - sprite.getBottom();
			int to = game.screenHeight - sprite.getTop();
			if (sprite.type == 1) {
				assertTrue(sprite.x + sprite.halfWidth < -88);
			} else if (sprite.type >= 12) {
				assertTrue("a tree on the shore", sprite.x + sprite.halfWidth < level.leftLimit[from] || sprite.x - sprite.halfWidth > level.rightLimit[from]);
			} else {
				assertFalse("type " + sprite.type + " on the water", level.checkCollision(sprite, from, to));
			}
			if (i > 0) {
				Sprite before = (Sprite) items.elementAt(i - 1);
				// Order is by falling y, but a sprite may sit above the one before it if they
				// overlap: y 10 then 15 with half-heights 4 and 4 gives -5, which is above -8, so
				// it passes.
				assertTrue("y order", before.y >= sprite.y || before.y - sprite.y > -(before.halfHeight + sprite.halfHeight));
			}
		}
		assertEquals(0, count[6] + count[11]);
		assertTrue(count[5] <= config.heli1Limit && count[10] <= config.ship1Limit && count[4] <= config.fuelLimit);
		assertTrue(count[5] + count[10] + count[9] > 0);

		// a ship on the view turns back at both shores
		for (int line = 0; line < level.length; line++) {
			level.leftLimit[line] = -40;
			level.rightLimit[line] = 40;
			level.gapLeft[line] = 0;
			level.gapRight[line] = 0;
		}
		items.removeAllElements();
		Sprite ship = new Sprite(game, 10, 0, 0);
		ship.y = 110 - game.scrollOffset;
		items.addElement(ship);
		int min = 0;
		int max = 0;
		// Over 300 updates the ship must stay between the shores at every step, yet come within 3
		// of both, which it can only do by turning.
		for (int step = 0; step < 300; step++) {
			level.objects.updateBounds();
			level.update(100);
			assertTrue(ship.x - ship.halfWidth > -40 && ship.x + ship.halfWidth < 40);
			min = Math.min(min, ship.x);
			max = Math.max(max, ship.x);
		}
		assertTrue(min < -40 + ship.halfWidth + 3 && max > 40 - ship.halfWidth - 3);
	}

	@Test
	public void c_theArrowsSteerFireScoresTheBombClearsTheViewAndFuelDrainsAndFills() {
		Level level = game.currentLevel;
		Game.clear(level);
		int x = game.hero.x;
		Game.hold(-3, 300);
		assertTrue(game.hero.x < x - 3);
		int left = game.hero.x;
		Game.hold(-4, 600);
		assertTrue(game.hero.x > left + 3);

		// a shot hits the ship ahead and scores
		PlayerState player = game.playerState;
		int ammo = player.ammo;
		int score = player.score;
		// Put at the plane's x, 100 down the screen, in the line of the shot; firing costs a round
		// at once and the hit scores 30.
		Sprite ship = Game.put(10, game.hero.x, 100);
		Phone.press(midlet, -5);
		assertEquals(ammo - 1, player.ammo);
		Phone.waitFor("the ship hit", () -> !Game.sprites(level).contains(ship));
		assertEquals(score + 30, player.score);
		assertNull(game.missile);

		// the bomb, after its hint, clears the enemies in view but not the items
		Sprite heli = Game.put(5, -50, 60);
		Sprite plane = Game.put(9, 50, 40);
		Sprite fuel = Game.put(4, 60, 80);
		int bombs = player.bombs;
		Phone.press(midlet, -7);
		Game.answer(21, 0);
		Phone.waitFor("the bomb", () -> player.bombs == bombs - 1);
		Vector items = Game.sprites(level);
		assertFalse(items.contains(heli) || items.contains(plane));
		assertTrue(items.contains(fuel));
		// The heli and the plane add 60 and 45 on top of the ship's 30, while the fuel depot
		// stays.
		assertEquals(score + 30 + 60 + 45, player.score);
		assertTrue(Game.explosions().size() >= 2);

		// fuel drains in flight and fills over a depot; an ammo pack adds six rounds
		int drained = player.fuel;
		assertTrue(drained < 100000);
		// Set low so that refilling over a depot put under the plane shows as a rise past 40000.
		player.fuel = 30000;
		Game.put(4, game.hero.x, game.hero.y);
		Phone.waitFor("fuel filled over the depot", () -> player.fuel > 40000);
		player.ammo = 3;
		Sprite pack = Game.put(2, game.hero.x, game.hero.y - 30);
		Phone.waitFor("the ammo pack taken", () -> !Game.sprites(level).contains(pack));
		assertEquals(9, player.ammo);
	}

	@Test
	public void d_theBridgeIsShotAndFlyingPastItRaisesTheStage() {
		Level first = game.currentLevel;
		Game.clear(first);
		game.hero.x = 0;
		game.hero.baseX = 0;
		Game.jump(first.endY - game.screenHeight + 20);
		Phone.waitFor("the bridge over the road", () -> first.road != null);
		Road bridge = first.road;
		assertTrue(bridge.startX < 0 && bridge.endX > 0);
		assertTrue(first.sign.x + first.sign.halfWidth < bridge.startX);
		int score = game.playerState.score;
		Phone.press(midlet, -5);
		Phone.waitFor("the bridge shot", () -> bridge.done);
		assertTrue(game.playerState.score >= score + 300);

		Level next = game.nextLevel;
		// Jumping to 30 lines before the first section's end flies past it: dialog 24 shows, the
		// stage becomes 2, the loaded next section becomes current and a third one is loaded after
		// it.
		Game.jump(first.endY - 30);
		Game.dialog(24);
		assertEquals(2, game.playerState.stage);
		assertTrue(game.currentLevel == next);
		Phone.waitFor("the section after", () -> game.nextLevel != null);
		assertEquals(next.endY, game.nextLevel.offset);
		assertEquals("3", game.nextLevel.label);
		Game.answer(24, 0);
	}

	@Test
	public void e_aLateSectionIsAwaitedWithTheWaitText() {
		Level current = game.currentLevel;
		Game.clear(current);
		Level next = game.nextLevel;
		// With no next section, flying to three tile heights short of where it is needed makes the
		// game wait in phase 14, with input blocked and the view held still.
		game.nextLevel = null;
		Phone.press(midlet, -5);
		Game.jump(current.endY - game.screenHeight - 3 * game.tileHeight);
		Phone.waitFor("the wait text", () -> ((Byte) Phone.field(game, "activeGamePhase")).intValue() == 14);
		assertTrue(midlet.screen.inputBlocked);
		int scroll = game.scrollOffset;
		Phone.pause(300);
		assertEquals(scroll, game.scrollOffset);
		game.nextLevel = next;
		Phone.waitFor("the flight goes on", () -> ((Byte) Phone.field(game, "activeGamePhase")).intValue() == 13 && Game.mode() == 10);
		assertFalse(midlet.screen.inputBlocked);
	}

	@Test
	public void f_theShoreCostsALifeWithAnExplosion() {
		Level current = game.currentLevel;
		Phone.press(midlet, -5);
		Game.flying();
		int lives = game.playerState.lives;
		// From the line under the view, counted from the section start, 100 lines get a left shore
		// 2 past the plane, so the plane flies over land and crashes.
		int line = game.scrollOffset - current.offset;
		for (int ahead = line; ahead < line + 100; ahead++) {
			current.leftLimit[ahead] = game.hero.x + 2;
		}
		Phone.waitFor("the crash", () -> Game.mode() == 12);
		assertEquals(lives - 1, game.playerState.lives);
		assertEquals(lives - 1, midlet.playerState.lives);
		assertEquals(2, game.hero.state);
		Game.dialog(11);
	}

	/**
	 * The timeout fails the test if the sort never returns; an empty list must sort, and
	 * afterwards the plane must come first and the tank second.
	 */
	@Test(timeout = 10000)
	public void g_theSortMovesTheSpritesThemselvesAndAnEmptyListIsSorted() {
		SpriteList list = new SpriteList(game, game.currentLevel);
		list.sortItems();
		Tank tank = new Tank(game, 100);
		Sprite plane = new Sprite(game, 1, 0, 100);
		list.items.addElement(tank);
		list.items.addElement(plane);
		list.sortItems();
		assertSame(plane, list.getItem(0));
		assertSame(tank, list.getItem(1));
	}
}
