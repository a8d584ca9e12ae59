package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * A screen drawn by the GameScreen2 canvas: keeps the frame state and hands the events of the
 * event thread on to the hooks of the subclass
 */
public abstract class BaseScreen {
	/**
	 * Event posted by the canvas when the screen or an overlay has been shown
	 */
	public static final Object SHOWN_EVENT = new Object();

	public final GameScreen2 gameScreen;
	public Graphics graphics;
	public final int screenWidth;
	public final int screenHeight;
	public final int height;

	// Time and number of the frame being drawn
	public long currentTime;
	public int frameCounter;

	// Shown at least once; the frame must be drawn; an overlay may be set now
	public volatile boolean active;
	public boolean mustDraw;
	public volatile boolean overlayPending;

	// Set false by the canvas when the screen is (re)shown: its next frame is drawn whole
	public volatile boolean finished;
	public volatile boolean dirty;
	public long deadline;

	// Changing repaintToken (or transitionToken) asks for a redraw; drawnToken is the token drawn
	public Object drawnToken;
	public volatile Object repaintToken = new Object();
	public volatile Object transitionToken;
	private Object drawnTransition;
	private boolean animating;
	private boolean paused;

	private int clipX, clipY, clipWidth, clipHeight, translateX, translateY;

	public BaseScreen(GameScreen2 gameScreen) {
		this.gameScreen = gameScreen;
		screenWidth = 176;
		screenHeight = 220;
		height = screenHeight;
	}

	/**
	 * Draws one frame of the screen
	 */
	public final void paint(long time, Graphics g) {
		currentTime = time;
		graphics = g;
		frameCounter++;
		animating = tick();
	}

	/**
	 * Starts a frame: decides whether it must be drawn and resets the clip
	 */
	public final void beginFrame() {
		// A redraw is asked for by putting a new object into repaintToken or transitionToken;
		// tokens are compared by reference, so reassigning the same object asks for nothing.
		mustDraw = !finished || dirty || animating || drawnToken != repaintToken || drawnTransition != transitionToken;
		drawnToken = repaintToken;
		drawnTransition = transitionToken;
		dirty = false;
		// Graphics.translate is relative, so moving by the negated current translation puts the
		// origin back at 0,0.
		graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
		resetClip();
	}

	/**
	 * Ends a frame
	 *
	 * @return true if another frame was asked for while drawing this one
	 */
	public final boolean endFrame() {
		finished = true;
		resetClip();
		// dirty was cleared in beginFrame, so it is true here only if something asked for a frame
		// while this one was drawn.
		return dirty;
	}

	/**
	 * Keeps the clip and the translation, to be put back by restoreClip
	 */
	public final void saveClip() {
		translateX = graphics.getTranslateX();
		translateY = graphics.getTranslateY();
		clipX = graphics.getClipX();
		clipY = graphics.getClipY();
		clipWidth = graphics.getClipWidth();
		clipHeight = graphics.getClipHeight();
	}

	public final void restoreClip() {
		// translate is relative: moving by the difference brings back the saved absolute
		// translation.
		graphics.translate(translateX - graphics.getTranslateX(), translateY - graphics.getTranslateY());
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	public final void resetClip() {
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Asks for the area from top, of the given height, to be drawn anew on the next frame
	 */
	public final void repaintArea(int edge, int top, int areaHeight) {
		// The next frame is drawn whole, whatever area is given.
		dirty = true;
	}

	/**
	 * The time of the frame that shows the given play time
	 */
	public final long frameTime(long time) {
		// Never earlier than the frame being drawn: time 500 with currentTime 800 gives 800.
		return Math.max(time, currentTime);
	}

	/**
	 * Draws the line under the top bar
	 */
	public final void drawTopBar() {
		graphics.setColor(0x777777);
		graphics.fillRect(0, 24, screenWidth, 1);
	}

	/**
	 * Draws the line over the soft key bar
	 */
	public final void drawSoftKeys() {
		resetClip();
		graphics.setColor(0x777777);
		// The line is one and a half label lines plus one pixel above the bottom: lineHeight 10
		// puts it at y 204.
		graphics.fillRect(0, height - gameScreen.controller.labelFont.lineHeight * 3 / 2 - 1, screenWidth, 1);
	}

	public void pause() {
		paused = true;
	}

	public void resume() {
		paused = false;
		// The first frame after resuming is always drawn.
		dirty = true;
	}

	public final boolean isPaused() {
		return paused;
	}

	/**
	 * Hands an event of the event thread to its hook
	 *
	 * @return true if the event was used
	 */
	public boolean handleEvent(Object event) {
		if (event == SHOWN_EVENT) {
			active = true;
			// From now on an overlay may be shown over the screen.
			overlayPending = true;
			dirty = true;
			return true;
		}
		if (event instanceof int[]) {
			int[] key = (int[]) event;
			// A key event is {mode, code} as queued by postKey.
			onKeyPressed(key[0], key[1]);
			return true;
		}
		if (event instanceof ChoiceForm) {
			onFormResult(event);
			return true;
		}
		if (event instanceof Boolean) {
			onResult(((Boolean) event).booleanValue());
			return true;
		}
		return false;
	}

	public boolean handlePointer(int x, int y) {
		return false;
	}

	public void handleCustom(Object object) {
	}

	// _____ HOOKS _________________________________________________________________________________

	/**
	 * Draws a frame
	 *
	 * @return true if the next frame must be drawn too
	 */
	public abstract boolean tick();

	/**
	 * A key was pressed (mode 0) or released (mode 1)
	 */
	public boolean onKeyPressed(int mode, int key) {
		return false;
	}

	/**
	 * The shown ChoiceForm was answered
	 */
	public void onFormResult(Object result) {
	}

	/**
	 * A message was sent (true) or not
	 */
	public void onResult(boolean sent) {
	}

	/**
	 * A command of the text box was chosen
	 */
	public void onCommand(Command command) {
	}

	/**
	 * The screen is left
	 */
	public void release() {
	}
}
