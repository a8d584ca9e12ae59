/*
 * Runs a full-screen canvas on its own thread and draws every frame into a fixed 176×220 back
 * buffer. The buffer is then copied to the screen, centred on black and rotated 270° when the
 * canvas is wider than tall and too small to hold it upright. Other threads change what is drawn
 * by requesting a state (0 intro spinner, 1 scene or loading view, 2 slide transition) or an
 * overlay form, and block on a lock until the loop applies the change between frames. While the
 * canvas is hidden, the loop pauses the scene and waits on the canvas monitor until showNotify or
 * resume wakes it. Key, pointer and command input goes to the controller or is routed to the
 * overlay first, then the scene.
 */
package unnamed;

import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen2 extends GameCanvas implements Runnable, CommandListener {
	public final SubscriptionMidlet controller;
	public final Display display;
	private int canvasWidth;
	private int canvasHeight;
	/**
	 * Screen size in portrait order: the constructor swaps so baseWidth is the smaller side, and
	 * the loop picks which order becomes canvasWidth/canvasHeight from landscape.
	 */
	private int baseWidth;
	private int baseHeight;
	private volatile boolean visible;
	public volatile boolean inputBlocked;
	private Image backBuffer = null;
	public int rotation;
	private Graphics backGraphics;
	private int offsetX;
	private int offsetY;
	/**
	 * A new Boolean is stored on every change and the loop compares references, so each store
	 * forces a relayout; lastLandscape starts null, so the first frame always lays out.
	 */
	private volatile Boolean landscape;
	private Boolean lastLandscape;
	/**
	 * Only the render thread writes this; other threads go through requestedState, where -1 means
	 * nothing is pending.
	 */
	private int state = 1;
	private volatile int requestedState = -1;
	private final Object stateLock = new Object();
	public volatile BaseScreen scene;
	private long introStartTime;
	/**
	 * Bit 0 picks the slide sign (clear gives -1) and bit 1 picks vertical over horizontal; -1
	 * makes the next state change immediate, and the loop resets it after starting a slide.
	 */
	public int transitionEdge = -1;
	private int nextState = -1;
	private long transitionEnd;
	private int regionWidth;
	private int regionHeight;
	private int transitionDx;
	private int transitionDy;
	private int transitionSign;
	/**
	 * Looked up by progress 0..1000 scaled onto its length, and each entry is multiplied by the
	 * slide distance and shifted right by 10.
	 */
	public int[] easeTable;
	private int lastShiftX;
	private int lastShiftY;
	public Command confirmCommand;
	public TextBox textBox;
	private static final String[] SPINNER_FRAMES = {"-", "\\", "|", "/"};
	private int frameDelay = 30;
	/**
	 * Eight shades; dot k of the ring takes entry (phase + k) mod 8, so the shading appears to
	 * rotate as the phase advances.
	 */
	private final int[] spinnerColors = new int[]{0xF58926, 0xDB7C23, 0xC26E1F, 0xA85F1B, 0x8F5117, 0x754213, 0x5C340F, 0x42260B};
	private final int spinnerColorCount = this.spinnerColors.length;
	private int spinnerPhase;
	private long nextSpinnerStep;
	private static int[] patternPixels;
	private static int patternSize;
	private Object overlayLock = new Object();
	private volatile ChoiceForm overlay;
	/**
	 * Written by other threads; the loop copies it into overlay when the two differ and no slide
	 * is running.
	 */
	private volatile ChoiceForm pendingOverlay;
	/**
	 * Set when an overlay appears, recording whether the scene was running and must be resumed
	 * once the overlay is removed.
	 */
	private boolean resumeAfterOverlay;
	public Image overlayImage;
	public static final ChoiceForm emptyOverlay = ChoiceForm.create(null, 0, 0, 0, null, null, 0);

	public GameScreen2 (SubscriptionMidlet controller) {
		super(false);
		this.setFullScreenMode(true);
		this.controller = controller;
		this.display = Display.getDisplay(controller);
		this.baseWidth = this.getWidth();
		this.baseHeight = this.getHeight();
		// Records the size before the swap, so the canvas dimensions match the real screen from
		// the start.
		this.setSize(this.baseWidth, this.baseHeight);
		if (this.baseWidth > this.baseHeight) {
			int temp = this.baseWidth;
			this.baseWidth = this.baseHeight;
			this.baseHeight = temp;
			this.landscape = new Boolean(true);
		} else {
			this.landscape = new Boolean(false);
		}
		// All drawing uses this fixed 176×220 space, whatever the screen size; layoutCanvas only
		// positions and rotates the finished buffer.
		this.backBuffer = Image.createImage(176, 220);
		this.backGraphics = this.backBuffer.getGraphics();
		this.backGraphics.setClip(0, 0, 176, 220);
		this.inputBlocked = true;
		// visible starts false, so the thread lays out once and then waits on this monitor until
		// showNotify or resume.
		new Thread(this).start();
	}

	/**
	 * Example: a 240×320 canvas fits, so there is no rotation and the offsets are (240-176)>>1 =
	 * 32 and (320-220)>>1 = 50; a 220×176 canvas does not fit and is wider, so it uses ROT270 with
	 * offsets 0 and 0.
	 */
	private void layoutCanvas (Graphics graphics) {
		if (176 <= this.canvasWidth && 220 <= this.canvasHeight) {
			this.rotation = javax.microedition.lcdui.game.Sprite.TRANS_NONE;
		} else if (this.canvasWidth <= this.canvasHeight) {
			this.rotation = javax.microedition.lcdui.game.Sprite.TRANS_NONE;
		} else {
			this.rotation = javax.microedition.lcdui.game.Sprite.TRANS_ROT270;
		}
		this.offsetX = this.canvasWidth - 176 >> 1;
		this.offsetY = this.canvasHeight - 220 >> 1;
		if (this.rotation != javax.microedition.lcdui.game.Sprite.TRANS_NONE) {
			this.offsetX = this.canvasWidth - 220 >> 1;
			this.offsetY = this.canvasHeight - 176 >> 1;
		}
		// Clears any translation left on the Graphics, so the black fill and clip are in canvas
		// coordinates.
		graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
		graphics.setClip(0, 0, this.canvasWidth, this.canvasHeight);
		graphics.setColor(0);
		graphics.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
		if (this.rotation != javax.microedition.lcdui.game.Sprite.TRANS_NONE) {
			graphics.setClip(this.offsetX, this.offsetY, 220, 176);
		} else {
			graphics.setClip(this.offsetX, this.offsetY, 176, 220);
		}
	}

	private final void setSize (int width, int height) {
		this.canvasWidth = width;
		this.canvasHeight = height;
	}

	/**
	 * Only the two orders of the base size are accepted; any other size leaves landscape
	 * unchanged. Example: base 176×208 with a callback of 208×176 sets landscape to true.
	 */
	public final void sizeChanged (int width, int height) {
		boolean invert = false;
		if (width == this.baseHeight && height == this.baseWidth) {
			invert = true;
		}
		if (width == this.baseWidth && height == this.baseHeight || invert) {
			this.landscape = new Boolean(invert);
		}
	}

	/**
	 * Blocks the caller until the render loop applies the request, or ends the slide it started,
	 * and notifies stateLock; only the loop notifies, so calling this from the render thread would
	 * never return. Interruption returns early.
	 */
	private void requestState (int state) {
		synchronized (this.stateLock) {
			this.requestedState = state;
			try {
				this.stateLock.wait();
			} catch (InterruptedException interruptedException) {
			}
		}
	}

	public final void setScene (BaseScreen scene) {
		if (this.overlay != null) {
			// With an overlay up, the scene is resumed after the overlay only if it is the same
			// scene that was paused for it.
			this.resumeAfterOverlay = this.scene == scene;
		}
		this.scene = scene;
		this.scene.finished = false;
		this.requestState(1);
	}

	public final void beginIntro () {
		// State 0 is applied at once even when transitionEdge is set; the spinner then stays blank
		// for 500 ms of play time.
		this.requestState(0);
		this.introStartTime = this.controller.playTime() + 500L;
		this.scene = null;
	}

	public final void resume () {
		this.display.setCurrent(this);
		this.setFullScreenMode(true);
		this.inputBlocked = false;
		this.visible = true;
		synchronized (this) {
			// Wakes the render loop, which waits on this monitor while hidden.
			this.notifyAll();
		}
		// Each call blocks until the loop handles a request after its frame flush, so the second
		// return means the loop is running and has drawn since waking.
		this.requestState(this.state);
		this.requestState(this.state);
	}

	public final void showTextInput(String title, String defaultText, String confirmLabel, String cancelLabel) {
		// At most 12 characters, with phone-number input constraints.
		this.textBox = new TextBox(title, defaultText, 12, TextField.PHONENUMBER);
		this.textBox.addCommand(this.confirmCommand = new Command(confirmLabel, Command.OK, 0));
		this.textBox.addCommand(new Command(cancelLabel, Command.CANCEL, 1));
		this.textBox.setCommandListener(this);
		this.display.setCurrent(this.textBox);
		// visible false makes the render loop leave its frame loop and wait until the canvas is
		// shown again.
		this.inputBlocked = true;
		this.visible = false;
	}

	public final void commandAction (Command command, Displayable displayable) {
		// Message 16 carries the command and its source screen, so the receiver can compare it
		// with confirmCommand.
		this.controller.post(16, new Object[]{command, displayable});
	}

	public final void showNotify () {
		// Notifies only on a hidden-to-shown change.
		if (!this.visible) {
			this.visible = true;
			synchronized (this) {
				this.notifyAll();
			}
		}
	}

	public final void hideNotify () {
		this.visible = false;
	}

	public final void run () {
		long frameTimer = SubscriptionMidlet.now();
		// a frame that throws is dropped and the loop starts again
		while (true) try {
			while (true) {
				// A fresh Graphics and layout on each outer pass, including after waking from a
				// hide.
				Graphics graphics = this.getGraphics();
				this.layoutCanvas(graphics);
				while (this.visible) {
					long currentTime = SubscriptionMidlet.now();
					int delay = this.frameDelay;
					// Sleeps the rest of the frame delay only when the elapsed time is within [0,
					// delay). Example: delay 30 and 12 ms elapsed gives an 18 ms sleep, while
					// overdue or negative elapsed time draws at once.
					if (0 <= currentTime - frameTimer && currentTime - frameTimer < delay) {
						try {
							Thread.sleep(delay - currentTime + frameTimer);
						} catch (InterruptedException interruptedException) {
						}
						frameTimer = SubscriptionMidlet.now();
						if (!this.visible) break;
					} else {
						frameTimer = currentTime;
					}
					// From here on, animation uses the controller's play time, not the wall clock
					// used for pacing.
					currentTime = this.controller.playTime();
					BaseScreen currentScene = this.scene;
					switch (this.state) {
						case 0: {
							if (currentTime < this.introStartTime) break;
							// The phase advances every 150 ms and wraps at the colour count.
							if (currentTime >= this.nextSpinnerStep) {
								this.nextSpinnerStep = currentTime + 150L;
								++this.spinnerPhase;
								if (this.spinnerPhase >= this.spinnerColorCount) {
									this.spinnerPhase %= this.spinnerColorCount;
								}
							}
							// Centres the eight-dot ring at (88,199), about 10 pixels in radius,
							// and the translation is undone after the last dot.
							this.backGraphics.translate(88, 199);
							this.backGraphics.setColor(this.spinnerColors[(this.spinnerPhase + 1) % this.spinnerColorCount]);
							this.backGraphics.fillRoundRect(0, -10, 7, 7, 7, 7);
							this.backGraphics.setColor(this.spinnerColors[(this.spinnerPhase + 2) % this.spinnerColorCount]);
							this.backGraphics.fillRoundRect(7, -7, 7, 7, 7, 7);
							this.backGraphics.setColor(this.spinnerColors[(this.spinnerPhase + 3) % this.spinnerColorCount]);
							this.backGraphics.fillRoundRect(10, 0, 7, 7, 7, 7);
							this.backGraphics.setColor(this.spinnerColors[(this.spinnerPhase + 4) % this.spinnerColorCount]);
							this.backGraphics.fillRoundRect(7, 7, 7, 7, 7, 7);
							this.backGraphics.setColor(this.spinnerColors[(this.spinnerPhase + 5) % this.spinnerColorCount]);
							this.backGraphics.fillRoundRect(0, 10, 7, 7, 7, 7);
							this.backGraphics.setColor(this.spinnerColors[(this.spinnerPhase + 6) % this.spinnerColorCount]);
							this.backGraphics.fillRoundRect(-7, 7, 7, 7, 7, 7);
							this.backGraphics.setColor(this.spinnerColors[(this.spinnerPhase + 7) % this.spinnerColorCount]);
							this.backGraphics.fillRoundRect(-10, 0, 7, 7, 7, 7);
							this.backGraphics.setColor(this.spinnerColors[(this.spinnerPhase + 8) % this.spinnerColorCount]);
							this.backGraphics.fillRoundRect(-7, -7, 7, 7, 7, 7);
							this.backGraphics.translate(-88, -199);
							break;
						}
						case 1: {
							switch (this.controller.state) {
								case 1: {
									this.backGraphics.setColor(0);
									this.backGraphics.fillRect(0, 0, 176, 220);
									this.backGraphics.setColor(0xFFFFFF);
									this.backGraphics.drawString("Momencik, wgrywam", 88, 90, Graphics.BASELINE | Graphics.HCENTER);
									// The spinner character cycles through four frames, chosen by
									// the controller's progress count.
									this.backGraphics.drawString(SPINNER_FRAMES[this.controller.progress % SPINNER_FRAMES.length], 88, 110, Graphics.BASELINE | Graphics.HCENTER);
									break;
								}
								case 2: {
									this.controller.drawTransition(this.backGraphics);
									break;
								}
								default: {
									// While an overlay is installed it is painted instead of the
									// scene.
									if (this.overlay != null) {
										this.overlay.paint(currentTime, this.backGraphics);
										break;
									}
									if (currentScene == null) break;
									currentScene.paint(currentTime, this.backGraphics);
									break;
								}
							}
							break;
						}
						case 2: {
							// slide transition: scroll the old frame and draw the new scene shifted in
							int progress = 1000 - Math.max(0, (int)(this.transitionEnd - currentTime));
							int shiftX = this.transitionDx == 0 ? 0 : this.easeTable[(this.easeTable.length - 1) * progress / 1000] * this.transitionDx >> 10;
							int shiftY = this.transitionDy == 0 ? 0 : this.easeTable[(this.easeTable.length - 1) * progress / 1000] * this.transitionDy >> 10;
							int deltaX = this.lastShiftX - shiftX;
							this.lastShiftX = shiftX;
							int deltaY = this.lastShiftY - shiftY;
							this.lastShiftY = shiftY;
							// Scrolls the old pixels by how far the shift moved since the last
							// frame, so the previous frame slides out without being redrawn.
							this.backGraphics.copyArea(0, 0, this.regionWidth, this.regionHeight, this.transitionSign * deltaX, this.transitionSign * deltaY, Graphics.TOP | Graphics.LEFT);
							if (currentScene == null) break;
							this.backGraphics.setClip(0, 0, this.regionWidth, this.regionHeight);
							// Paints the new scene offset by the distance still to cover, clipped
							// to the buffer, then undoes the offset and restores the clip.
							this.backGraphics.translate(this.transitionSign * (this.transitionDx - shiftX), this.transitionSign * (this.transitionDy - shiftY));
							currentScene.paint(currentTime, this.backGraphics);
							this.backGraphics.translate(this.transitionSign * (shiftX - this.transitionDx), this.transitionSign * (shiftY - this.transitionDy));
							this.backGraphics.setClip(0, 0, 176, 220);
						}
					}
					// Rotation and centring are applied only here, when the buffer is copied to
					// the screen.
					graphics.drawRegion(this.backBuffer, 0, 0, 176, 220, this.rotation, this.offsetX, this.offsetY, Graphics.TOP | Graphics.LEFT);
					this.flushGraphics();
					try {
						DeviceControl.setLights(0, 100);
					} catch (Throwable throwable) {
					}
					// A cheap volatile check first, then a re-check under the lock, since the
					// requester writes it under the same lock.
					if (this.requestedState != -1) {
						synchronized (this.stateLock) {
							if (this.requestedState != -1) {
								// Without a slide edge the switch is immediate and the waiting
								// requester is released; otherwise a one-second slide starts and
								// the requester stays blocked until it ends. Example: edge 0 gives
								// sign -1, dx 176 and dy 0, while edge 3 gives sign 1, dx 0 and dy
								// 220.
								if (this.requestedState == 0 || this.transitionEdge == -1) {
									this.state = this.requestedState;
									this.requestedState = -1;
									if (this.state != 0) {
										this.controller.post(17, BaseScreen.SHOWN_EVENT);
									}
									this.stateLock.notifyAll();
								} else {
									this.state = 2;
									this.nextState = this.requestedState;
									this.requestedState = -1;
									this.transitionSign = ((this.transitionEdge & 1) == 0 ? -1 : 1);
									this.transitionDx = ((this.transitionEdge & 2) == 0 ? 176 : 0);
									this.transitionDy = ((this.transitionEdge & 2) == 2 ? 220 : 0);
									this.regionWidth = 176;
									this.regionHeight = 220;
									this.transitionEnd = this.controller.playTime() + 1000L;
									this.lastShiftY = 0;
									this.lastShiftX = 0;
									this.transitionEdge = -1;
								}
							}
						}
					}
					// The slide finishes once play time reaches transitionEnd: the loop applies
					// the target state, posts the shown event, replaces the scene's token and
					// releases the requester.
					if (this.nextState != -1 && this.controller.playTime() >= this.transitionEnd) {
						synchronized (this.stateLock) {
							this.state = this.nextState;
							this.nextState = -1;
							this.controller.post(17, BaseScreen.SHOWN_EVENT);
							currentScene.transitionToken = new Object();
							this.stateLock.notifyAll();
						}
					}
					// Overlay changes wait until no slide is running.
					if (!(this.overlay == this.pendingOverlay || this.state == 2)) {
						synchronized (this.overlayLock) {
							if (this.overlay != this.pendingOverlay) {
								if (currentScene != null) {
									// Removal marks the scene dirty and resumes it if it was
									// running; a replacement repaints the scene over the old
									// overlay; a first overlay pauses a running scene and
									// remembers to resume it.
									if (this.pendingOverlay == null) {
										currentScene.dirty = true;
										if (this.resumeAfterOverlay) {
											currentScene.resume();
										}
									} else if (this.overlay != null) {
										currentScene.dirty = true;
										currentScene.paint(this.controller.playTime(), this.backGraphics);
									} else {
										this.resumeAfterOverlay = !currentScene.isPaused();
										if (this.resumeAfterOverlay) {
											currentScene.pause();
										}
									}
								}
								// Darkens the current buffer, and for a new overlay that dimmed
								// frame is captured as its background; on removal the image is
								// dropped.
								GameScreen2.drawPattern(this.backGraphics);
								if (this.pendingOverlay != null) {
									this.overlayImage = ChoiceForm.captureBackground(this.pendingOverlay, this.overlayImage);
								} else {
									this.overlayImage = null;
									System.gc();
								}
								this.overlay = this.pendingOverlay;
								if (this.overlay != null) {
									this.controller.post(17, BaseScreen.SHOWN_EVENT);
								}
								// Releases a caller blocked in setOverlay.
								this.overlayLock.notifyAll();
							}
						}
					}
					// Swaps the canvas dimensions and lays out again whenever sizeChanged has
					// stored a new value.
					Boolean landscapeNow = this.landscape;
					if (this.lastLandscape != landscapeNow) {
						this.lastLandscape = landscapeNow;
						if (this.lastLandscape.booleanValue()) {
							this.setSize(this.baseHeight, this.baseWidth);
						} else {
							this.setSize(this.baseWidth, this.baseHeight);
						}
						this.layoutCanvas(graphics);
					}
					Thread.yield();
				}
				BaseScreen hiddenScene = this.scene;
				boolean wasPaused = false;
				if (hiddenScene != null) {
					wasPaused = hiddenScene.isPaused();
					if (!wasPaused) {
						hiddenScene.pause();
					}
				}
				synchronized (this) {
					try {
						this.wait();
					} catch (InterruptedException interruptedException) {
					}
				}
				// The scene is resumed only if it was running before the hide and is still the
				// current scene.
				if (wasPaused || hiddenScene == null || hiddenScene != this.scene) continue;
				hiddenScene.resume();
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Reuses target when it is at least width×height and otherwise allocates one; the buffer area
	 * at (x, y) lands at the target's top-left.
	 */
	public final Image captureRegion (int x, int y, int width, int height, Image target) {
		if (target == null || target.getWidth() < width || target.getHeight() < height) {
			target = Image.createImage(width, height);
		}
		Graphics graphics = target.getGraphics();
		graphics.setClip(0, 0, width, height);
		graphics.drawImage(this.backBuffer, -x, -y, Graphics.TOP | Graphics.LEFT);
		return target;
	}

	private static void drawPattern (Graphics graphics) {
		if (GameScreen2.patternPixels == null) {
			// 125 per mille of 176 is 22, raised to 24 so the size is a multiple of 3 and the
			// (x+y)%3 diagonals join across tile edges. Built once and shared across instances.
			GameScreen2.patternSize = 125 * Math.min(176, 220) / 1000;
			while (GameScreen2.patternSize % 3 != 0) {
				++GameScreen2.patternSize;
			}
			GameScreen2.patternPixels = new int[GameScreen2.patternSize * GameScreen2.patternSize];
			int index = 0;
			for (int y = 0; y < GameScreen2.patternSize; ++y) {
				for (int x = 0; x < GameScreen2.patternSize; ++x, ++index) {
					// Opaque black on every third diagonal and alpha 0 elsewhere, so a third of
					// the pixels darken the buffer.
					GameScreen2.patternPixels[index] = (x + y) % 3 == 0 ? 0xFF000000 : 0;
				}
			}
		}
		int tileSize = GameScreen2.patternSize;
		// With 24-pixel tiles this draws 8 columns and 10 rows; tiles past the 176×220 edge are
		// clipped.
		for (int posX = 0; posX < 176; posX += tileSize) {
			for (int posY = 0; posY < 220; posY += tileSize) {
				GraphicsUtil.drawRgb(graphics, patternPixels, 0, tileSize, posX, posY, tileSize, tileSize);
			}
		}
	}

	/**
	 * Blocks until the render loop installs the form; null requests removal.
	 */
	public final void setOverlay (ChoiceForm form) {
		synchronized (this.overlayLock) {
			this.pendingOverlay = form;
			try {
				this.overlayLock.wait();
			} catch (InterruptedException interruptedException) {
			}
		}
	}

	public final void setOverlayAsync (ChoiceForm form) {
		this.pendingOverlay = form;
	}

	public final boolean hasOverlay () {
		return this.overlay != null;
	}

	/**
	 * The overlay's handlePointer returns true to let the scene also receive the pointer.
	 */
	public final void dispatchPointer (int x, int y) {
		boolean forward = true;
		ChoiceForm choiceForm = this.overlay;
		if (choiceForm != null) {
			forward = choiceForm.handlePointer(x, y);
		}
		BaseScreen currentScene = this.scene;
		if (forward && currentScene != null) {
			currentScene.handlePointer(x, y);
		}
	}

	public final void dispatchEvent (Object event) {
		boolean forward = true;
		ChoiceForm choiceForm = this.overlay;
		if (choiceForm != null) {
			// Here the convention is reversed: handleEvent returning true means the overlay
			// consumed the event.
			forward = !choiceForm.handleEvent(event);
		}
		BaseScreen currentScene = this.scene;
		if (forward && currentScene != null) {
			currentScene.handleEvent(event);
		}
	}

	public final void dispatchCustom (Object object) {
		BaseScreen currentScene = this.scene;
		if (currentScene != null) {
			currentScene.handleCustom(object);
		}
	}

	public final void keyPressed (int keyCode) {
		if (!this.inputBlocked && this.isShown()) {
			// Code 0 posts a press and 1 a release, and both are dropped while input is blocked or
			// the canvas is not shown.
			this.controller.postKey(0, keyCode);
		}
	}

	public final void keyReleased (int keyCode) {
		if (!this.inputBlocked && this.isShown()) {
			this.controller.postKey(1, keyCode);
		}
	}
}
