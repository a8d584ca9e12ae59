/*
 * Drives the midlet through its terms and update-check dialogs by key presses, with the HTTP
 * answers written as files under a directory handed to Phone.serve. The tests run in name order
 * and share one midlet, so each one starts on the form the previous test left showing. In the
 * presses, -4 moves right, -2 moves down and -5 answers the shown form.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import pl.calmetix.operacjarzeka.M;

/**
 * The terms text and the update check, fetched from the stand-in web server
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DownloadTest {
	/**
	 * Shared by every test; a test leaving a different form showing breaks the ones after it.
	 */
	static M midlet;
	static File www;

	@BeforeClass
	public static void start() throws Exception {
		// The nanoTime suffix gives each run an empty directory, so no file written by an earlier
		// run is served.
		www = new File("target/www-" + System.nanoTime());
		Phone.serve(www);
		midlet = Phone.start();
	}

	/**
	 * Writes the content as UTF-8 to www/host/path, making the folders first; a later write to the
	 * same path replaces the answer.
	 */
	static void answer(String host, String path, String content) throws IOException {
		File file = new File(www, host + "/" + path);
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(content.getBytes("UTF-8"));
		out.close();
	}

	static void update(String content) throws IOException {
		answer("www.update-catalogue.example", "catalogue/IsUpdate.aspx", content);
	}

	@Test
	public void a_aFailedDownloadAsksAgainAndDeclinedSaysSo() {
		Phone.form(midlet, 1);
		Phone.press(midlet, -4, -5);
		Phone.answerRetry(midlet, true);
		Phone.answerRetry(midlet, false);
		Phone.form(midlet, 3);
		Phone.press(midlet, -5);
		Phone.form(midlet, 1);
	}

	@Test
	public void b_regulaminShowsTheTextAndReturnsToTheTerms() throws Exception {
		answer("www.game-rules.example", "regulamin.txt", "REGULAMIN");
		Phone.press(midlet, -4, -5);
		Phone.form(midlet, 2);
		Phone.press(midlet, -5);
		Phone.form(midlet, 1);
		Phone.press(midlet, -5);
		Phone.waitFor("the terms taken away", () -> !midlet.screen.hasOverlay());
	}

	@Test
	public void c_noNewVersionSaysSoAndPutsTheNextCheckOff() throws Exception {
		// An empty answer is the no-new-version case; the text without a hash at 1176 gives the
		// error form instead.
		update("");
		Phone.press(midlet, -2, -5);
		Phone.form(midlet, 4);
		Phone.press(midlet, -4, -4, -4, -5);
		Phone.form(midlet, 7);
		Phone.press(midlet, -5);
		Phone.form(midlet, 9);
		// The next check must be over 29 days off, and the same time must be in record 1 of the
		// settings store, read with readNumber(…, 8).
		assertTrue(midlet.expiryTime > SubscriptionMidlet.now() + 29L * 24 * 60 * 60 * 1000);
		RecordStore store = RecordStore.openRecordStore("settings", false);
		assertEquals(midlet.expiryTime, SubscriptionMidlet.readNumber(new java.io.ByteArrayInputStream(store.getRecord(1)), 8));
		store.closeRecordStore();
		Phone.press(midlet, -5);
		Phone.form(midlet, 4);
	}

	@Test
	public void d_aNewVersionIsOrderedBySmsAndNotSentOffersThePage() throws Exception {
		update("http://new.example/rzeka.jad#RZEKA2#8064");
		Phone.press(midlet, -5);
		Phone.form(midlet, 7);
		Phone.press(midlet, -5);
		Phone.form(midlet, 10);
		Phone.press(midlet, -5);
		Phone.answerRetry(midlet, false);
		Phone.form(midlet, 12);
	}

	@Test
	public void e_anAnswerWithoutHashIsAnError() throws Exception {
		update("nothing new");
		Phone.press(midlet, -4, -5);
		Phone.form(midlet, 4);
		Phone.press(midlet, -5);
		Phone.form(midlet, 7);
		Phone.press(midlet, -5);
		Phone.form(midlet, 8);
		Phone.press(midlet, -5);
		Phone.form(midlet, 4);
	}

	@Test
	public void f_noConnectionIsAnErrorAndPutsTheNextCheckOffADay() throws Exception {
		// Binding port 0 and closing it yields a port with no listener, so routing requests there
		// as the proxy makes the check fail.
		ServerSocket free = new ServerSocket(0);
		String port = System.getProperty("http.proxyPort");
		System.setProperty("http.proxyPort", String.valueOf(free.getLocalPort()));
		free.close();
		Phone.press(midlet, -5);
		Phone.form(midlet, 7);
		Phone.press(midlet, -5);
		Phone.answerRetry(midlet, false);
		Phone.form(midlet, 8);
		// The proxy port is put back before the assertion, so a failed assertion still leaves it
		// restored for later tests.
		System.setProperty("http.proxyPort", port);
		assertTrue(midlet.expiryTime < SubscriptionMidlet.now() + 2L * 24 * 60 * 60 * 1000);
		Phone.press(midlet, -5);
		Phone.form(midlet, 4);
		Phone.press(midlet, -4, -4, -4, -5);
		Phone.waitFor("the form closed", () -> !midlet.screen.hasOverlay());
	}

	@Test
	public void g_aDueCheckIsOfferedByItself() {
		// An expiry of 0 makes the check due, so entering screen 3 shows form 7 with no key
		// pressed.
		midlet.expiryTime = 0;
		midlet.changeScreen(3);
		Phone.form(midlet, 7);
	}
}
