package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Base of the game's MIDlet: starts the canvas and the event thread, changes the screens, keeps
 * the record stores, the terms gate and the update-check schedule, and sends the messages and
 * downloads that the screens ask for
 */
public abstract class SubscriptionMidlet extends MIDlet implements Runnable {
	// _____ STATE _________________________________________________________________________________

	// 1 loading, 2 transition, else the number of the screen shown
	public static int state = 1;

	public GameScreen2 screen;
	public volatile int progress;
	public long startTime;

	// The store of this class exists (the terms were accepted before); the start form was set up
	public boolean recordStoreReady;
	public boolean ready;
	public boolean startChecked;

	// When the update check is due
	public long expiryTime;

	public BitmapFont defaultFont;
	public BitmapFont textFont;
	public BitmapFont labelFont;
	public Image transitionImage;

	// Short numbers are kept coded: number = (code - keyOffset) / keyDivisor
	public static final int keyOffset = 714734561;
	/**
	 * number 1 is kept as 714736558.
	 */
	public static final int keyDivisor = 1997;
	public String prefix = "";
	public String suffix = "";

	// Subscription categories: none in this build
	public static String[] categoryNames = {};
	public static String[] categoryDescriptions = {};
	public static String[] categoryNotes = {};
	public static int[] emptyIntArray = {};
	public int currentCategory;
	private long categoryTime;

	private static final String STORE = "settings";
	/**
	 * 86,400,000 milliseconds.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;
	private static final Random random = new Random();

	private final Vector events = new Vector();
	private volatile boolean exiting;
	private ChoiceForm retryForm;
	private Transfer failedTransfer;

	// _____ HOOKS OF THE GAME _____________________________________________________________________

	/**
	 * Loads the game's fonts
	 */
	public abstract void onLoad();

	/**
	 * Reads the game's store and shows the first screen
	 */
	protected abstract void onInit();

	protected abstract String getPrompt();

	/**
	 * Releases the screen that is left
	 *
	 * @return the screen to change to
	 */
	protected int beforeChange(int next) {
		return next;
	}

	/**
	 * @return the new screen and its number
	 */
	protected Object[] createScreen(int next) {
		if (next == 4) {
			return new Object[] {new GiftScreen(screen), new Integer(next)};
		}
		return null;
	}

	// _____ MIDP LIFECYCLE ________________________________________________________________________

	protected void startApp() {
		if (screen == null) {
			startTime = now();
			screen = new GameScreen2(this);
			screen.easeTable = new int[33];
			for (int i = 0; i < screen.easeTable.length; i++) {
				// 33 steps of half a cosine from 0 to 1024: i 0 gives 0, 16 gives 512, 32 gives
				// 1024; slow at both ends.
				screen.easeTable[i] = (int) (512 - 512 * Math.cos(Math.PI * i / 32));
			}
			// The event thread starts only once; a later startApp after a pause only resumes the
			// canvas.
			new Thread(this).start();
		}
		screen.resume();
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		// exiting makes the save run once and ends the event loop.
		if (!exiting) {
			exiting = true;
			saveOnExit(Thread.currentThread());
		}
	}

	/**
	 * Saves what must outlive the MIDlet
	 *
	 * @return true if the MIDlet may exit
	 */
	protected boolean saveOnExit(Thread parent) {
		return true;
	}

	// _____ EVENT THREAD __________________________________________________________________________

	/**
	 * Starts the game, then hands the posted events on, one at a time
	 */
	public final void run() {
		progress++;
		onLoad();
		// loadImage throws if the font image is missing, ending this thread before the loop
		// starts.
		defaultFont = new BitmapFont(loadImage("font"), null, 7);
		textFont = defaultFont;
		labelFont = defaultFont;
		progress++;
		recordStoreReady = false;
		// listRecordStores gives null when the MIDlet has no stores.
		String[] stores = RecordStore.listRecordStores();
		for (int i = 0; stores != null && i < stores.length; i++) {
			// This store is only made when the terms are accepted.
			recordStoreReady |= stores[i].equals(STORE);
		}
		if (recordStoreReady) {
			try {
				loadStore(STORE);
			} catch (RecordStoreException e) {
				// An unreadable store is treated as terms never accepted.
				recordStoreReady = false;
			}
		}
		progress++;
		onInit();

		while (!exiting) {
			Object[] event;
			synchronized (events) {
				// Waits in a loop, so an interrupt or wakeup with nothing queued waits again.
				while (events.isEmpty()) {
					try {
						events.wait();
					} catch (InterruptedException e) {
					}
				}
				event = (Object[]) events.elementAt(0);
				// First in, first out.
				events.removeElementAt(0);
			}
			// Handled outside the lock so post never waits on a handler; a handler that throws is
			// logged and the loop goes on.
			try {
				handle(((Integer) event[0]).intValue(), event[1]);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	private void handle(int what, Object object) {
		switch (what) {
			// exit
			case 10:
				// When saveOnExit returns false the MIDlet keeps running.
				if (saveOnExit(Thread.currentThread())) {
					exiting = true;
					notifyDestroyed();
				}
				break;

			// a command of the text box
			case 16:
				// The object is an array whose first element is the command.
				screen.scene.onCommand((Command) ((Object[]) object)[0]);
				break;

			// an object for the screen, or the answer to the retry question
			case 17:
				// Answer to the retry question: the first button runs the same transfer again on a
				// new thread, the other one hands the failure on.
				if (object != null && object == retryForm) {
					retryForm = null;
					if (((ChoiceForm) object).selectedIndex() == 0) {
						new Thread(failedTransfer).start();
					} else {
						failedTransfer.finish(null);
					}
					break;
				}
				// Keys, forms and message results go to the screen.
				screen.dispatchEvent(object);
				break;

			// a finished download
			case 18:
				((AgreementScreen) screen.scene).onDownload((byte[]) ((Object[]) object)[0]);
				break;
		}
	}

	/**
	 * Queues an event for the event thread
	 */
	public final void post(int what, Object object) {
		synchronized (events) {
			events.addElement(new Object[] {new Integer(what), object});
			// Wakes the event thread.
			events.notifyAll();
		}
	}

	/**
	 * Queues a key for the overlay, then the screen; 2, 8, 4, 6, 5, 1 and 3 act as up, down,
	 * left, right, fire and the soft keys
	 */
	public final void postKey(int mode, int code) {
		// Other codes are queued unchanged; the mapped codes are the ones ChoiceForm reads: -1 up,
		// -2 down, -3 left, -4 right, -5 fire.
		switch (code) {
			case Canvas.KEY_NUM2:
				code = -1;
				break;
			case Canvas.KEY_NUM8:
				code = -2;
				break;
			case Canvas.KEY_NUM4:
				code = -3;
				break;
			case Canvas.KEY_NUM6:
				code = -4;
				break;
			case Canvas.KEY_NUM5:
				code = -5;
				break;
			case Canvas.KEY_NUM1:
				code = -6;
				break;
			case Canvas.KEY_NUM3:
				code = -7;
				break;
		}
		post(17, new int[] {mode, code});
	}

	// _____ SCREENS _______________________________________________________________________________

	/**
	 * Leaves the current screen (its release hook runs) for the given one
	 */
	public final void changeScreen(int next) {
		// The hook may send the change to another screen.
		next = beforeChange(next);
		BaseScreen left = screen.scene;
		if (left != null) {
			left.release();
		}
		// createScreen must return a screen for every number that reaches here; this class only
		// makes 4.
		Object[] created = createScreen(next);
		state = ((Integer) created[1]).intValue();
		screen.setScene((BaseScreen) created[0]);
	}

	/**
	 * Leaves the game's screens for the given one (4: the shop of other games)
	 */
	public final void quit(int next) {
		changeScreen(next);
	}

	public final void beginTransition() {
		state = 2;
	}

	/**
	 * Draws the picture shown between the loading screen and the first screen
	 */
	public final void drawTransition(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 176, 220);
		if (transitionImage != null) {
			// Centred on the 176×220 screen.
			g.drawImage(transitionImage, 88, 110, Graphics.HCENTER | Graphics.VCENTER);
		}
	}

	// _____ TIME __________________________________________________________________________________

	public static long now() {
		return System.currentTimeMillis();
	}

	/**
	 * Time since the start
	 */
	public final long playTime() {
		return now() - startTime;
	}

	// _____ RECORD STORES _________________________________________________________________________

	public final void loadStore(String name) throws RecordStoreException {
		RecordStore store = RecordStore.openRecordStore(name, false);
		try {
			// Record IDs run from 1 up to the next free one; each must still hold a record.
			for (int record = 1; record < store.getNextRecordID(); record++) {
				byte[] data = store.getRecord(record);
				/**
				 * A null record is read as empty.
				 */
				readState(name, record, new ByteArrayInputStream(data != null ? data : new byte[0]));
			}
		} finally {
			store.closeRecordStore();
		}
	}

	public final void saveStore(String name) throws RecordStoreException {
		// Only records already in the store are rewritten; none are added here.
		RecordStore store = RecordStore.openRecordStore(name, true);
		try {
			for (int record = 1; record < store.getNextRecordID(); record++) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				writeState(name, record, out);
				byte[] data = out.toByteArray();
				store.setRecord(record, data, 0, data.length);
			}
		} finally {
			store.closeRecordStore();
		}
	}

	/**
	 * Deletes the named store, so that its records can be written anew
	 */
	public void initRecordStore(String name) {
		try {
			// A store that does not exist is not an error here.
			RecordStore.deleteRecordStore(name);
		} catch (RecordStoreException e) {
		}
	}

	/**
	 * Adds the records to the named store
	 */
	public final void writeRecords(String name, byte[][] records) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, true);
			try {
				for (int i = 0; i < records.length; i++) {
					byte[] data = records[i] != null ? records[i] : new byte[0];
					store.addRecord(data, 0, data.length);
				}
			} finally {
				store.closeRecordStore();
			}
		} catch (RecordStoreException e) {
			handleStoreError(e);
		}
	}

	protected void readState(String name, int record, ByteArrayInputStream in) {
		if (name.equals(STORE) && record == 1) {
			// Record 1 of this store holds expiryTime in 8 bytes.
			expiryTime = readNumber(in, 8);
		}
	}

	protected void writeState(String name, int record, ByteArrayOutputStream out) {
		if (name.equals(STORE) && record == 1) {
			writeNumber(out, expiryTime, 8);
		}
	}

	/**
	 * Reads a big-endian number of the given length
	 */
	public static long readNumber(ByteArrayInputStream in, int length) {
		long value = 0;
		for (int i = 0; i < length; i++) {
			// Past the end read gives -1, which & 0xFF turns into 255: an empty record read as 8
			// bytes gives -1.
			value = value << 8 | in.read() & 0xFF;
		}
		return value;
	}

	public static void writeNumber(ByteArrayOutputStream out, long value, int length) {
		for (int i = length - 1; i >= 0; i--) {
			// High byte first, low 8 bits of each shift: 0x0102 in 2 bytes is 01 02.
			out.write((int) (value >> 8 * i));
		}
	}

	public final void handleStoreError(RecordStoreException e) {
		e.printStackTrace();
	}

	// _____ TERMS AND UPDATE CHECK ________________________________________________________________

	/**
	 * The terms were accepted: sets up the stores
	 *
	 * @return false if they could not be written
	 */
	public final boolean acceptTerms() {
		// recordStoreReady and startChecked only change when the store was written.
		if (initLicense()) {
			recordStoreReady = true;
			startChecked = true;
			return true;
		}
		return false;
	}

	/**
	 * Creates this class's store; the first update check is due in a week
	 */
	public boolean initLicense() {
		// Order matters: delete the store, add one empty record (ID 1), then saveStore fills that
		// record with expiryTime.
		expiryTime = now() + 7 * DAY;
		initRecordStore(STORE);
		writeRecords(STORE, new byte[1][]);
		try {
			saveStore(STORE);
		} catch (RecordStoreException e) {
			handleStoreError(e);
			return false;
		}
		return true;
	}

	/**
	 * Sets when the update check is due again: 0 failed (a day), 1 no new version and 2 new
	 * version ordered or declined (30 days), 3 put off (a week)
	 */
	public final boolean extendLicense(int code) {
		// Code 0 gives 1 day, 3 gives 7, any other code 30; true is returned even when saving
		// failed.
		expiryTime = now() + (code == 0 ? 1 : code == 3 ? 7 : 30) * DAY;
		try {
			saveStore(STORE);
		} catch (RecordStoreException e) {
			handleStoreError(e);
		}
		return true;
	}

	// _____ CATEGORIES ____________________________________________________________________________

	public final boolean hasCategory() {
		return categoryNames.length > 0;
	}

	public final boolean isDue() {
		return hasCategory() && categoryTime <= now();
	}

	/**
	 * Offers the category again tomorrow
	 */
	public final boolean scheduleDaily() {
		categoryTime = now() + DAY;
		return true;
	}

	/**
	 * The current category was taken: the next one is offered tomorrow
	 */
	public final boolean markShown() {
		// Wraps to the first category after the last.
		if (++currentCategory >= categoryNames.length) {
			currentCategory = 0;
		}
		return scheduleDaily();
	}

	// _____ MESSAGES AND DOWNLOADS ________________________________________________________________

	/**
	 * Shows the wait text and sends the message on a thread; a failure asks the retry question,
	 * if there is one. The result goes to the screen's SMS-result hook.
	 */
	public final void sendSms(String waitText, String number, String text, String retryText) {
		new Thread(new Transfer(waitText, "sms://" + number, text, null, retryText)).start();
	}

	/**
	 * Shows the wait text and fetches the address on a thread; a failure asks the retry question.
	 * The content (null if it could not be had) goes to the screen's onDownload.
	 */
	public final void startDownload(String waitText, String url, byte[] body, String retryText) {
		new Thread(new Transfer(waitText, url, null, body, retryText)).start();
	}

	private final class Transfer implements Runnable {
		private final String waitText;
		private final String address;
		private final String text;
		private final byte[] body;
		private final String retryText;

		Transfer(String waitText, String address, String text, byte[] body, String retryText) {
			this.waitText = waitText;
			this.address = address;
			this.text = text;
			this.body = body;
			this.retryText = retryText;
		}

		public void run() {
			screen.setOverlay(ChoiceForm.create(screen, 0, waitText, null));
			Object result = text != null ? send() : fetch();
			// retryText must not be null; an empty one means no retry question.
			if (result == null && retryText.length() > 0) {
				// Kept so that retrying runs this same transfer again from the start, wait text
				// included.
				failedTransfer = this;
				// The first button (index 0) is the retry.
				retryForm = ChoiceForm.create(screen, 0, retryText, new String[] {"Tak", "Nie"});
				screen.setOverlay(retryForm);
				return;
			}
			finish(result);
		}

		private Boolean send() {
			try {
				MessageConnection connection = (MessageConnection) Connector.open(address);
				try {
					TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
					message.setPayloadText(text);
					connection.send(message);
				} finally {
					connection.close();
				}
				return Boolean.TRUE;
			} catch (Throwable e) {
				return null;
			}
		}

		private byte[] fetch() {
			try {
				HttpConnection connection = (HttpConnection) Connector.open(address);
				try {
					if (body != null) {
						// POST only with a body; otherwise the connection's default GET.
						connection.setRequestMethod(HttpConnection.POST);
						OutputStream out = connection.openOutputStream();
						out.write(body);
						out.close();
					}
					// Any status but 200 counts as failed.
					if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
						return null;
					}
					InputStream in = connection.openInputStream();
					try {
						ByteArrayOutputStream content = new ByteArrayOutputStream();
						byte[] buffer = new byte[1024];
						// Reads until the stream ends.
						for (int read; (read = in.read(buffer)) > 0;) {
							content.write(buffer, 0, read);
						}
						return content.toByteArray();
					} finally {
						in.close();
					}
				} finally {
					connection.close();
				}
			} catch (Throwable e) {
				return null;
			}
		}

		/**
		 * Takes the wait text away and hands the result (null: failed) to the screen
		 */
		void finish(Object result) {
			screen.setOverlay(null);
			if (text != null) {
				// Message results go to the screen's result hook as a Boolean; a download goes as
				// an array to event 18, so a null content still arrives there.
				post(17, result != null ? Boolean.TRUE : Boolean.FALSE);
			} else {
				post(18, new Object[] {result});
			}
		}
	}

	/**
	 * Opens the text box for a phone number; its commands come back to the screen's command hook
	 */
	public final void askPhone() {
		screen.showTextInput(getPrompt(), "", "OK", "Anuluj");
	}

	/**
	 * A number of 9 digits, optionally after +48
	 */
	public static boolean isPhoneNumber(String number) {
		// "+48123456789" leaves 9 digits and passes.
		if (number.startsWith("+48")) {
			number = number.substring(3);
		}
		if (number.length() != 9) {
			return false;
		}
		for (int i = 0; i < number.length(); i++) {
			if (!Character.isDigit(number.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Asks the phone to open the address
	 *
	 * @return false if it cannot
	 */
	public final boolean openUrl(String url) {
		try {
			platformRequest(url);
			return true;
		} catch (ConnectionNotFoundException e) {
			return false;
		}
	}

	// _____ IMAGES ________________________________________________________________________________

	public static Image loadImage(String name) {
		Image image = loadImageOrNull(name);
		if (image == null) {
			throw new RuntimeException("No image " + name);
		}
		return image;
	}

	public static Image loadImageOrNull(String name) {
		try {
			// Images come from the root of the JAR as name.png.
			return Image.createImage("/" + name + ".png");
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * @return hue (0..359), saturation and value (0..255) of the colour
	 */
	public static int[] argbToHsv(int color) {
		int r = color >> 16 & 0xFF, g = color >> 8 & 0xFF, b = color & 0xFF;
		int max = Math.max(r, Math.max(g, b)), min = Math.min(r, Math.min(g, b));
		int delta = max - min;
		int hue = 0;
		if (delta != 0) {
			if (max == r) {
				// Can be negative, set right by the +360 below: r 255, g 0, b 128 gives -30, so
				// hue 330.
				hue = 60 * (g - b) / delta;
			} else if (max == g) {
				hue = 120 + 60 * (b - r) / delta;
			} else {
				hue = 240 + 60 * (r - g) / delta;
			}
		}
		// Same colour: delta 255 over max 255 gives saturation 255.
		return new int[] {(hue + 360) % 360, max == 0 ? 0 : delta * 255 / max, max};
	}

	/**
	 * A copy of the image in the given hue and saturation, each pixel's brightness scaled to the
	 * given value; the alpha is kept
	 */
	public static Image tintImage(Image image, int hue, int saturation, int value) {
		int width = image.getWidth(), height = image.getHeight();
		int[] pixels = new int[width * height];
		image.getRGB(pixels, 0, width, 0, 0, width, height);
		for (int i = 0; i < pixels.length; i++) {
			int pixel = pixels[i];
			// Brightness is the largest channel, the HSV value.
			int bright = Math.max(pixel >> 16 & 0xFF, Math.max(pixel >> 8 & 0xFF, pixel & 0xFF));
			int v = value * bright / 255;
			int chroma = v * saturation / 255;
			// For hue 90: 90 % 120 is 90, |90 - 60| is 30, so x is half the chroma.
			int x = chroma * (60 - Math.abs(hue % 120 - 60)) / 60;
			int m = v - chroma;
			int r, g, b;
			// hue must be 0..359: hue / 60 picks one of six sectors.
			switch (hue / 60) {
				case 0: r = chroma; g = x; b = 0; break;
				case 1: r = x; g = chroma; b = 0; break;
				case 2: r = 0; g = chroma; b = x; break;
				case 3: r = 0; g = x; b = chroma; break;
				case 4: r = x; g = 0; b = chroma; break;
				default: r = chroma; g = 0; b = x; break;
			}
			// + binds before << and << before |, so each channel is added to m before shifting;
			// the pixel's alpha is kept.
			pixels[i] = pixel & 0xFF000000 | r + m << 16 | g + m << 8 | b + m;
		}
		return Image.createRGBImage(pixels, width, height, true);
	}

	/**
	 * Rows of the given width in the edge, track and thumb colours of a scroll bar
	 */
	public static int[][] createTables(int width, int edge, int track, int thumb) {
		int[][] tables = new int[3][width];
		for (int i = 0; i < width; i++) {
			tables[0][i] = edge;
			tables[1][i] = track;
			tables[2][i] = thumb;
		}
		return tables;
	}

	/**
	 * Draws a scroll bar of a view of visible pixels over total, scrolled by offset
	 */
	public static void drawScrollbar(Graphics g, int total, int visible, int offset, int x, int y, int width,
			int minThumb, int[][] tables, int edge) {
		// Thumb in proportion: 100 visible of 400 gives 25, but at least minThumb.
		int thumb = Math.max(minThumb, visible * visible / total);
		// total must be larger than visible, or this divides by zero: offset 150, visible 100,
		// total 400, thumb 25 gives (75 × 150) / 300 = 37.
		int thumbTop = (visible - thumb) * Math.max(0, Math.min(offset, total - visible)) / (total - visible);
		// runs of rows: edge, track, thumb, track, edge; each run repeats its table's row
		int[] ends = {edge, Math.max(edge, thumbTop), Math.min(visible - edge, thumbTop + thumb), visible - edge, visible};
		int[][] runs = {tables[0], tables[1], tables[2], tables[1], tables[0]};
		// start moves to the furthest end so far, so empty or overlapping runs draw nothing.
		for (int i = 0, start = 0; i < ends.length; start = Math.max(start, ends[i++])) {
			if (ends[i] > start) {
				GraphicsUtil.drawRgb(g, runs[i], 0, 0, x, y + start, width, ends[i] - start);
			}
		}
	}

	// _____ UTILITY _______________________________________________________________________________

	public static int randomInt(int bound) {
		// bound must be positive; Random.nextInt throws otherwise.
		return random.nextInt(bound);
	}

	public static String bytesToString(byte[] bytes) {
		try {
			return new String(bytes, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Falls back to the platform's default encoding.
			return new String(bytes);
		}
	}

	public static String join(String first, String second) {
		return new StringBuffer(first).append(' ').append(second).toString();
	}
}
