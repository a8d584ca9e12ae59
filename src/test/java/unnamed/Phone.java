package unnamed;

import static org.junit.Assert.fail;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import pl.calmetix.operacjarzeka.M;

/**
 * Runs M in MicroEmulator's headless phone inside the test JVM (one start per test class: the
 * build forks a JVM for each) and drives it through the MIDlet's own key and event path
 */
final class Phone {
	interface Condition {
		boolean holds();
	}

	static M start() {
		Headless.main(new String[] {"--usesystemclassloader", M.class.getName()});
		final M midlet = (M) MIDletBridge.getCurrentMIDlet();
		waitFor("the menu", new Condition() {
			public boolean holds() {
				return SubscriptionMidlet.state == 3 && midlet.screen.scene != null && midlet.screen.scene.active;
			}
		});
		return midlet;
	}

	static void waitFor(String what, Condition condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Presses and releases the keys, one after another
	 */
	static void press(M midlet, int... keys) {
		for (int key : keys) {
			midlet.postKey(0, key);
			midlet.postKey(1, key);
			pause(150);
		}
	}

	static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	static BaseScreen scene(M midlet) {
		return midlet.screen.scene;
	}

	/**
	 * The form of the menu's screen, once it is shown with the given type
	 */
	static ChoiceForm form(final M midlet, final int type) {
		waitFor("form " + type, new Condition() {
			public boolean holds() {
				BaseScreen scene = scene(midlet);
				return scene instanceof AgreementScreen && ((AgreementScreen) scene).nextForm != null
						&& ((AgreementScreen) scene).nextForm.type == type && midlet.screen.hasOverlay();
			}
		});
		return ((AgreementScreen) scene(midlet)).nextForm;
	}
}
