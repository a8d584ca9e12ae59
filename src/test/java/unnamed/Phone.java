package unnamed;

import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;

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

	// The last retry question answered
	private static ChoiceForm answered;

	static M start() {
		// "--usesystemclassloader" loads the MIDlet through the test's own class loader. With a
		// class loader of its own, the cast to M below would fail.
		Headless.main(new String[] {"--usesystemclassloader", M.class.getName()});
		final M midlet = (M) MIDletBridge.getCurrentMIDlet();
		waitFor("the menu", new Condition() {
			public boolean holds() {
				// State 3 with an active scene is the menu ready to take keys.
				return SubscriptionMidlet.state == 3 && midlet.screen.scene != null && midlet.screen.scene.active;
			}
		});
		return midlet;
	}

	/**
	 * Accepts the terms of the first start
	 */
	static void acceptTerms(M midlet) {
		form(midlet, 1);
		press(midlet, -5);
		waitFor("the terms taken away", () -> !midlet.screen.hasOverlay());
	}

	static void waitFor(String what, Condition condition) {
		// Ten seconds in all, polled every 20 ms. fail throws, which ends the loop; a condition
		// that already holds returns without sleeping.
		long end = System.currentTimeMillis() + 10000;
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
			// A press followed by its release. The 150 ms pause does not check that the key was
			// handled, so callers wait for its effect with waitFor.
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

	/**
	 * The form shown over the screen, or null
	 */
	static ChoiceForm overlay(M midlet) {
		return (ChoiceForm) field(midlet.screen, "overlay");
	}

	/**
	 * A private field of the object, read as the screen sees it
	 */
	static Object field(Object owner, String name) {
		try {
			// getDeclaredField finds only fields declared on the owner's exact class, not
			// inherited ones. Any failure becomes an AssertionError, so callers need no throws
			// clause.
			Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Types the text into the phone-number box and chooses its OK command
	 */
	static void enterPhone(M midlet, String number) {
		waitFor("the number box", () -> midlet.screen.display.getCurrent() == midlet.screen.textBox);
		midlet.screen.textBox.setString(number);
		// Event 16 carries the command and the box, going through the MIDlet's own event path
		// instead of a soft key.
		midlet.post(16, new Object[] {midlet.screen.confirmCommand, midlet.screen.textBox});
	}

	/**
	 * Waits for the retry question of a failed message or download and answers it
	 */
	static void answerRetry(M midlet, boolean retry) {
		waitFor("the retry question", () -> {
			ChoiceForm form = overlay(midlet);
			// Skipping the form answered last lets two calls in a row wait for a new question
			// instead of answering the same one twice.
			return form != null && form != answered && form.type == 0 && form.labels.length == 2;
		});
		answered = overlay(midlet);
		// Declining moves right to the other choice before firing.
		press(midlet, retry ? -5 : -4);
		if (!retry) {
			press(midlet, -5);
		}
	}

	/**
	 * Serves the files of the folder as the publisher's web servers, through the JVM's proxy setting
	 */
	static void serve(File root) throws Exception {
		// Port 0 asks the system for a free port, which is closed again so StubServer can bind it.
		ServerSocket free = new ServerSocket(0);
		String port = String.valueOf(free.getLocalPort());
		free.close();
		// StubServer is in the unnamed package, which a named package cannot import, hence the
		// reflective call.
		Class.forName("StubServer").getMethod("main", String[].class).invoke(null, (Object) new String[] {port, root.getPath()});
		// Set after the server has started: HTTP connections opened in this JVM from then on go
		// through it.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", port);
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
				return scene instanceof AgreementScreen && ((AgreementScreen) scene).activeForm != null
						&& ((AgreementScreen) scene).activeForm.type == type && midlet.screen.hasOverlay();
			}
		});
		return ((AgreementScreen) scene(midlet)).activeForm;
	}
}
