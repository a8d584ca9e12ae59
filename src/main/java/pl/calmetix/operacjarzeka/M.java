package pl.calmetix.operacjarzeka;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unnamed.BaseScreen;
import unnamed.BitmapFont;
import unnamed.GameScreen;
import unnamed.MainMenu;
import unnamed.PlayerState;
import unnamed.SubscriptionMidlet;

/**
 * The game's MIDlet: loads the fonts, creates the screens, saves and loads the player state
 * and starts the message that belongs to a menu choice
 */
public class M extends SubscriptionMidlet {
	// _____ GAME STATE ____________________________________________________________________________
	//_______________________________________________________________________________________________

	// Instance references for the screens
	private GameScreen game;
	private MainMenu mainMenu;

	// The current player state
	public PlayerState playerState;

	// _____ FONTS AND STRINGS _____________________________________________________________________
	//_______________________________________________________________________________________________

	// Fonts
	public BitmapFont smallFont;
	public BitmapFont tightFont;
	/**
	 * Lock used by pauseApp to wait until it is notified
	 */
	public static final Object pauseLock = new Object();

	public static final String[] noYesLabels = {"Nie", "Tak"};

	public static final String[] okLabels = {"OK"};

	public static final String[] yesNoLabels = {"Tak", "Nie"};
	public static final String[] fuelOfferLabels = {"+10% 11,07z\u0142", "Do pe\u0142na 4,92z\u0142", "Nie"};

	public static final String[] bombOfferLabels = {"10 bomb 11,07z\u0142", "4 bomby 4,92z\u0142", "1 bomba 2,46z\u0142", "Nie"};
	public static String[] optionLabels = {"Powr\u00f3t do gry", "Przerwij gr\u0119", "Resetuj gr\u0119", ""};

	// Last chosen option
	public int state2;

	// _____ LOADING AND STORES ____________________________________________________________________
	//_______________________________________________________________________________________________

	/**
	 * Loads the fonts
	 */
	public final void onLoad() {
		tightFont = new BitmapFont(SubscriptionMidlet.loadImage("font_small"), "\u0505\u0505\u0505\u0505\u0505\u0505\u0505\u0505\u0505\u0505\u0505\u0505\u0505\u0505\u0505\u0505\u0505\u0505\u0505\u0505\u0505\u0505\u0505\u0505\u0505\u0505\u0505\u0505\u0505\u0505\u0505\u0505\u0505\u0505\u0505\u0505\u0505\u0505\u0505\u0505\u0505\u0505\u0505\u0505\u0505\u0505\u0505\u0505\u0505\u0505\u0505\u0505\u0505\u0505\u0505\u0505", 1);
		smallFont = new BitmapFont(SubscriptionMidlet.loadImage("font_small"), "\u0505\u0505\u0505\u0505\u0505\u0505\u0505\u0505\u0505\u0505\u0505\u0505\u0505\u0505\u0505\u0505\u0505\u0505\u0505\u0505\u0505\u0505\u0505\u0505\u0505\u0505\u0505\u0505\u0505\u0505\u0505\u0505\u0505\u0505\u0505\u0505\u0505\u0505\u0505\u0505\u0505\u0505\u0505\u0505\u0505\u0505\u0505\u0505\u0505\u0505\u0505\u0505\u0505\u0505\u0505\u0505", 3);
	}

	/**
	 * Resets the player state and, if the record store is ready, reads back the stored one
	 */
	protected final void onInit() {
		playerState = new PlayerState();

		// Restore game state from record stores
		if (recordStoreReady) {
			try {
				loadStore("");
			}
			// Discard the store if it cannot be read
			catch (RecordStoreException e) {
				try {
					RecordStore.deleteRecordStore("");
				} catch (RecordStoreException e1) {
					e1.printStackTrace();
				}
			}
		}

		// Finish initialization and display the first screen
		transitionImage = loadImage("splash");
		progress++;
		beginTransition();
		changeScreen(3);
	}

	/**
	 * Runs the superclass license check; on success creates and saves the default store
	 *
	 * @return false if the check failed or the store could not be written
	 */
	public final boolean initLicense() {
		if (super.initLicense()) {
			try {
				initRecordStore("");
				saveStore("");
			} catch (RecordStoreException e) {
				handleStoreError(e);
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * Creates the default records of the named store
	 */
	public final void initRecordStore(String name) {
		super.initRecordStore(name);

		if (name.equals("")) {
			writeRecords(name, new byte[1][]);
		}
	}

	/**
	 * Writes the player state into the stream
	 *
	 * @param name store name
	 * @param record record number
	 * @param out target stream
	 */
	protected final void writeState(String name, int record, ByteArrayOutputStream out) {
		super.writeState(name, record, out);

		if (name.equals("")) {

			// Write the player state; the first byte is the format version
			if (record == 1) {
				PlayerState player = playerState;
				writeNumber(out, 2L, 1);
				out.write(player.isNew ? 1 : 0);
				out.write(player.turboUnlocked ? 1 : 0);
				out.write(player.autoSave ? 1 : 0);
				out.write(player.bombHintShown ? 1 : 0);
				out.write(player.hasSave ? 1 : 0);
				out.write(player.storedFlag ? 1 : 0);
				out.write(player.storedOption ? 1 : 0);
				writeNumber(out, player.stage, 4);
				writeNumber(out, player.savedStage, 4);
				writeNumber(out, player.lives, 4);
				writeNumber(out, player.fuel, 4);
				writeNumber(out, player.score, 4);
				writeNumber(out, player.ammo, 4);
				writeNumber(out, player.bombs, 4);
				writeNumber(out, player.maxLives, 4);
				writeNumber(out, player.magazineSize, 4);
				writeNumber(out, player.refuelLevel, 4);
				writeNumber(out, player.storedCounter, 4);
			}
		}

		else if (name.equals("")) {
			// Nothing is written for this store
		}
	}

	/**
	 * Reads the player state from the stream
	 */
	protected final void readState(String name, int record, ByteArrayInputStream in) {
		super.readState(name, record, in);

		if (name.equals("")) {

			// Read in the player state
			if (record == 1) {
				PlayerState player = playerState;
				byte version = (byte) readNumber(in, 1);
				player.isNew = in.read() != 0;
				player.turboUnlocked = in.read() != 0;
				player.autoSave = in.read() != 0;
				player.bombHintShown = in.read() != 0;
				player.hasSave = in.read() != 0;
				player.storedFlag = in.read() != 0;
				player.storedOption = in.read() != 0;
				player.stage = (int) readNumber(in, 4);
				player.savedStage = (int) readNumber(in, 4);
				player.lives = (int) readNumber(in, 4);
				player.fuel = (int) readNumber(in, 4);
				player.score = (int) readNumber(in, 4);
				player.ammo = (int) readNumber(in, 4);
				player.bombs = (int) readNumber(in, 4);
				player.maxLives = (int) readNumber(in, 4);
				player.magazineSize = (int) readNumber(in, 4);
				player.refuelLevel = (int) readNumber(in, 4);
				player.storedCounter = (int) readNumber(in, 4);

				switch (version) {
					// Format 1: a distance over 48 becomes the number of divisions by 1.1
					// that bring it to 48 or below, plus one; otherwise 0
					case 1:
						int distance = player.refuelLevel;
						if (distance > 48) {
							float result = distance;
							int counter = 0;

							do {
								result /= 1.1f;
								counter++;
							} while (result > 48);

							player.refuelLevel = counter;
							player.refuelLevel++;
						} else {
							player.refuelLevel = 0;
						}
						break;

					case 2:
						break;

					default:
						throw new Error(""); //$NON-NLS-1$
				}
			}
		}

		else if (name.equals("")) {
			// Nothing is read for this store
		}
	}

	/**
	 * Saves the store when the superclass agrees to exit; a failed save is ignored
	 *
	 * @param parent
	 * @return the result of the superclass check
	 */
	protected final boolean saveOnExit(Thread parent) {
		if (super.saveOnExit(parent)) {
			try {
				saveStore("");
			} catch (RecordStoreException e) {
			}
			return true;
		}
		return false;
	}

	// _____ MIDP LIFECYCLE ________________________________________________________________________
	//_______________________________________________________________________________________________

	/**
	 * While screen 101 is active, posts event 17 and waits on the pause lock before pausing
	 */
	protected void pauseApp() {

		if (state == 101) {
			synchronized (M.pauseLock) {
				post(17, pauseLock);

				// Wait until notified
				try {
					pauseLock.wait();
				} catch (InterruptedException e) {
				}
			}
		}

		super.pauseApp();
	}

	// _____ SCREEN COORDINATION ___________________________________________________________________
	//_______________________________________________________________________________________________

	protected final Object[] createScreen(int state) {
		BaseScreen instance;
		switch (state) {
			// Game screen
			case 101:
				game = new GameScreen(screen);
				instance = game;
				break;

			case 3:
				mainMenu = new MainMenu(this);
				instance = mainMenu;
				break;

			default:
				return super.createScreen(state);
		}

		return new Object[] {instance, new Integer(state)};
	}

	protected final int beforeChange(int state) {
		switch (SubscriptionMidlet.state) {
			// Release the screen that is left
			case 101:
				game = null;
				break;

			case 3:
				mainMenu = null;
				break;

			default:
				return super.beforeChange(state);
		}

		return state;
	}

	// _____ UTILITY METHODS _______________________________________________________________________
	//_______________________________________________________________________________________________

	protected final String getPrompt() {
		return "Numer telefonu odbiorcy";
	}

	/**
	 * Passes the three texts on to sendSms with an empty last argument
	 */
	private void showMessage(String box, String item, String destination) {
		sendSms(box, item, destination, "");
	}

	/**
	 * Stores the chosen option and, for the options that have one, starts the matching message
	 */
	public final void onChoice(int selectedOption) {
		// Remember the last choice
		state2 = selectedOption;

		switch (selectedOption) {
			case 14:
				showMessage("", Integer.toString((730566777 - keyOffset) / keyDivisor), new StringBuffer("").append(prefix).toString());
				break;

			case 10:
			case -10:
				showMessage("", Integer.toString((729568277 - keyOffset) / keyDivisor), new StringBuffer("").append(prefix).toString());
				break;

			case 11:
			case -11:
				showMessage("", Integer.toString((730566777 - keyOffset) / keyDivisor), new StringBuffer("").append(prefix).toString());
				break;

			case 21:
				showMessage("", Integer.toString((730566777 - keyOffset) / keyDivisor), new StringBuffer("").append(prefix).toString());
				break;

			case 22:
				showMessage("", Integer.toString((729568277 - keyOffset) / keyDivisor), new StringBuffer("").append(prefix).toString());
				break;

			case 12:
				showMessage("", Integer.toString((729568277 - keyOffset) / keyDivisor), new StringBuffer("").append(prefix).toString());
				break;

			case 20:
				showMessage("", Integer.toString((729568277 - keyOffset) / keyDivisor), new StringBuffer("").append(prefix).toString());
				break;

			case 23:
				showMessage("", Integer.toString((729168877 - keyOffset) / keyDivisor), new StringBuffer("").append(prefix).toString());
				break;

			case 24:
				showMessage("", Integer.toString((729568277 - keyOffset) / keyDivisor), new StringBuffer("").append(prefix).toString());
				break;

			case 13:
				showMessage("", Integer.toString((730566777 - keyOffset) / keyDivisor), new StringBuffer("").append(prefix).toString());
				break;

			case 25:
			case 26:
				showMessage("", Integer.toString((730566777 - keyOffset) / keyDivisor), new StringBuffer("").append(prefix).toString());
				break;
		}
	}

	// _____ STORE ACCESS __________________________________________________________________________
	//_______________________________________________________________________________________________

	/**
	 * Saves the store; errors are ignored
	 */
	public final void saveGame() {
		try {
			saveStore("");
		} catch (RecordStoreException e) {
			return;
		}
	}

	// _____ DISPLAY LOGISTICS _____________________________________________________________________
	//_______________________________________________________________________________________________

	/**
	 * Vibrates the device; negative values give 10 ms and values over 2 seconds are clamped down
	 *
	 * @param ms time interval for vibration (milliseconds)
	 */
	public final void vibrate(int ms) {
		// Sanitize input
		if (ms < 0) {
			screen.display.vibrate(10);
		} else if (ms > 2000) {
			screen.display.vibrate(2000);
		}

		// Call vibrate and return
		else {
			screen.display.vibrate(ms);
		}
	}
}
