package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import pl.calmetix.operacjarzeka.M;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
	static M midlet;
	static GameScreen game;

	@BeforeClass
	public static void start() {
		midlet = Phone.start();
		Phone.form(midlet, 1);
		Phone.press(midlet, -5);
		Phone.waitFor("the terms taken away", () -> !midlet.screen.hasOverlay());
		Phone.press(midlet, -5);
		Phone.waitFor("the game", () -> SubscriptionMidlet.state == 101 && Phone.scene(midlet) instanceof GameScreen);
		game = (GameScreen) Phone.scene(midlet);
	}

	static Object get(String name) {
		try {
			Field f = GameScreen.class.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(game);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void a_explore() {
		for (int i = 0; i < 30; i++) {
			ChoiceForm o = Phone.overlay(midlet);
			System.out.println("t=" + i + " mode=" + get("mode") + " stage=" + get("activeStage") + " overlay=" + (o == null ? null : o.type) + " scroll=" + game.scrollOffset + " hero=" + game.hero.x + "," + game.hero.y + " fuel=" + game.playerState.fuel);
			if (o != null && o.type == 30) Phone.press(midlet, -4, -5);
			if (i == 8) Phone.press(midlet, -5);
			Phone.pause(200);
		}
		Level l = game.currentRoad;
		for (int line = 0; line < 140; line += 4) System.out.println(line + ": " + l.leftLimit[line] + " " + l.rightLimit[line] + " " + l.gapLeft[line] + " " + l.gapRight[line]);
		System.out.println("len=" + l.length + " offset=" + l.offset + " effects");
	}
}
