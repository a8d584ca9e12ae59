/*
 * Runs the in-game screen of a vertically scrolling game. A hero moves sideways while the view
 * scrolls through tiled levels; along the way it picks up fuel and ammo, fires missiles, drops
 * bombs and crashes into banks, objects and bridges. Worker threads load the current level,
 * preload the next one and fill rows of tile images. Key and form callbacks never change the
 * simulation directly: they store fresh Byte, Boolean or Integer objects in volatile fields. Once
 * per frame, tick compares each of these with a last-seen copy by reference, so every request is
 * acted on once. Each tick maps a command to a phase, and the phase decides which of three steps
 * run: simulate, open a queued dialog, or render. Within the simulation, a mode value separates
 * resting, playing, crashing and game-over behaviour.
 */
package unnamed;

import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import pl.calmetix.operacjarzeka.M;

/**
 * Most volatile request fields come paired with an unsynchronized last* field. Writers always
 * store a newly constructed wrapper, because new never returns a shared instance, so tick sees a
 * change even when the same value is sent twice. Setting both halves to null, as resetState does,
 * makes them compare equal again, so no stale request is replayed.
 */
public final class GameScreen extends BaseScreen {

   /**
    * The owner's controller cast to M. This class calls it to receive copies of playerState
    * through copyFrom, to save, to post messages back to handleEvent, to vibrate and to forward
    * offer choices.
    */
   private M model;
   /**
    * Static images are assigned in the constructor, so every new instance reloads them and they
    * are shared across instances.
    */
   private static Image fuelIcon;
   private static Image fuelWarningIcon;
   private static Image redLineIcon;
   private static Image topBarImage;
   private static Image buttonBar;
   /**
    * Instance initializers run after super(owner) returns, so this reads the inherited gameScreen
    * field only after the base constructor has finished.
    */
   public final long startTime = gameScreen.controller.startTime;
   /**
    * Working copy of the player's progress. It is handed to model.playerState.copyFrom whenever
    * progress should be kept, and it is replaced outright (not edited) on restart and game over.
    */
   public PlayerState playerState;
   /**
    * Holds the player state taken away at the end of game-over covering (mode 13), so a successful
    * item 13 in onMenuItem can bring it back.
    */
   private PlayerState spareState;
   public volatile Level currentLevel;
   public volatile Level nextLevel;
   private final int topHeight;
   public final int hudHeight;
   public final int baseY;
   public final int playHeight;
   /**
    * Phase derived from command while commandDirty is set. lastGamePhase spots a new object, and
    * activeGamePhase keeps the byte that picks the phase block on every frame.
    */
   private volatile Byte gamePhase;
   private Byte lastGamePhase;
   private byte activeGamePhase;
   /**
    * flags[0] runs the simulation and flags[1] allows a queued dialog to be opened; when flags[1]
    * is false, tick returns true. flags[2] renders the frame. Every phase block writes all three
    * flags each frame.
    */
   private boolean[] flags = new boolean[3];
   private volatile Byte pendingEvent;
   private Byte lastEvent;
   private volatile Byte command;
   private Byte lastCommand;
   /**
    * Mode 10 rests until a key resumes play, 11 is active play, 12 plays out a crash, and 13
    * covers the screen row by row before the game-over offer. A queued 111 never stays in mode; it
    * turns into 10 with previousMode 11.
    */
   private volatile byte mode;
   private byte previousMode;
   private volatile Byte queuedMode;
   private Byte lastQueuedMode;
   /**
    * Each new Integer written here, in mode 10 or 11, gives the hero immunity (state 1) for that
    * many milliseconds. The countdown only runs in mode 11.
    */
   private volatile Integer immunityMs;
   private Integer lastImmunityMs;
   private volatile ChoiceForm currentDialog;
   private boolean dialogPending;
   /**
    * Left-side motion state: 10 idle, 11 accelerating left, 12 sliding left to a stop. rightMotion
    * uses 20, 21 and 22 for the same stages to the right.
    */
   public int leftMotion = 10;
   private volatile Boolean leftRequest;
   private Boolean lastLeft;
   /**
    * Right-side counterpart of leftMotion, read together with it in the movement code of tick,
    * because a press on one side can interrupt motion on the other.
    */
   public int rightMotion = 20;
   private volatile Boolean rightRequest;
   private Boolean lastRight;
   /**
    * Forward speed state: 30 cruising at base speed, 31 accelerating toward or holding turbo
    * speed, 32 slowing from turbo back to base.
    */
   private int speedState = 30;
   private volatile Boolean speedUpRequest;
   private Boolean lastSpeedUp;
   private volatile boolean accelerating = false;
   private boolean firing = false;
   private volatile Boolean fireRequest;
   private Boolean lastFire;
   private volatile Boolean fireRelease;
   private Boolean lastFireRelease;
   private volatile Boolean bombRequest;
   private Boolean lastBomb;
   private volatile Boolean bombRelease;
   private Boolean lastBombRelease;
   private volatile int frameCounter = 0;
   public final Hero hero;
   /**
    * Pixel gap kept between the hero's lower edge and baseY when the hero is placed in the
    * constructor.
    */
   private static int margin = 2;
   /**
    * Distance scrolled since the stage started, in pixels. render translates world drawing by this
    * amount, and collision tests add it to convert screen rows into level rows.
    */
   public volatile int scrollOffset;
   private int previousScroll = -1;
   /**
    * Forward step of the last scroll update. It is left unchanged when the computed position goes
    * backwards, and tileTick accumulates it.
    */
   private int scrollDelta;
   /**
    * distanceOffset and speedBase anchor the piecewise scroll formula: position is distanceOffset
    * plus the distance covered since the anchor time. resetMotion re-anchors both whenever play is
    * not active.
    */
   private int distanceOffset = 0;
   private long speedStart;
   private long brakeStart;
   private long slideStart;
   private long motionStart;
   private long speedBase = 0L;
   /**
    * speedLimit, brakeLimit, slideLimit and accelLimit are durations in milliseconds. Each marks
    * when a quadratic (accelerating) segment of motion gives way to a constant-speed segment, or
    * when a slide ends.
    */
   private int speedLimit;
   private int brakeLimit;
   private float velocity;
   private float speed;
   private int slideLimit;
   private int accelLimit;
   /**
    * -1 marks that no frame has run yet. tick then seeds now from currentTime so the first
    * frameDelta is 0.
    */
   private long now = -1L;
   private long previousNow;
   private int frameDelta;
   /**
    * The constructor and goToStage wait on pauseLock while the tile thread starts up. Frame code
    * never takes it.
    */
   public final Object pauseLock = new Object();
   public volatile boolean paused;
   public final Object tileLock = new Object();
   public final Object levelLock = new Object();
   public final Object nextLock = new Object();
   /**
    * Cleared on each level load and set to null by release.
    */
   public volatile Stack savedStates = new Stack();
   /**
    * Ring buffer of tile image rows: tilesVisible + extraRows rows, with tile row r stored in slot
    * r modulo that size. drawTile also locks on each row array while reading it.
    */
   public volatile Image[][] tileImages;
   /**
    * Rows prepared beyond the visible ones, so that scrolling a little further does not reach rows
    * that have not been prepared yet.
    */
   public static int extraRows = 3;
   /**
    * RGB pixels of the water texture, tileWidth × tileHeight ints in row-major order, read in the
    * constructor. tilePixelsBuffer has the same size.
    */
   public volatile int[] tilePixels;
   public volatile int[] tilePixelsBuffer;
   public final int tileHeight;
   public final int tileWidth;
   public final int tilesVisible;
   public final int tilesAcross;
   private static final Object dialogLock = new Object();
   private static final Object redrawLock = new Object();
   /**
    * Live explosions. addExplosion appends to it, updateExplosions removes finished ones, and
    * drawExplosions paints them.
    */
   private Vector explosions = new Vector();
   /**
    * Scroll distance accumulated since the last removeOffscreen sweep of the current level's
    * objects.
    */
   private short tileTick;
   /**
    * Fuel per millisecond while the hero overlaps a fuel sprite, before scaling by refuelSpeed.
    * The derivation is given in the constructor.
    */
   private final float refuelRate;
   /**
    * 1.1 raised to refuelLevel. It rises with each refuel upgrade bought through offers 10 or -10.
    */
   private volatile float refuelSpeed;
   /**
    * Scroll distance during which the hero overlaps a fuel sprite: the sprite's height plus the
    * hero's height.
    */
   private final int depotPassLength;
   private byte explosionCount;
   private SoundPlayer soundPlayer;
   private volatile boolean soundOn;
   /**
    * Minimum time in milliseconds between two refuel sounds, at least 600.
    */
   private final short refuelSoundGap;
   private long lastSoundTime;
   private boolean startedOnce;
   /**
    * Stage the player was on when a crash or game over happened. Phase 12 compares it with the
    * stage that was reloaded, and offer 14 returns to it.
    */
   private volatile Integer targetStage;
   private Integer lastTargetStage;
   private volatile Boolean loaded;
   private Boolean lastLoaded;
   /**
    * Highest tile row requested so far. render only notifies tileLock when the row it needs is
    * beyond this value.
    */
   private volatile int maxTile;
   public Missile missile;
   /**
    * Presses of key -6 counted in mode 13 while lives remain. The fifth press opens the options
    * dialog and resets the count.
    */
   private byte keyCount = 0;
   /**
    * 0 when only the current level is on screen, 1 when the next level also shows. It selects what
    * gets drawn, bombed and hit-tested.
    */
   private byte levelPhase;
   /**
    * The flags below are recomputed on every phase-13 frame from scrollOffset and the current
    * level's endY.
    */
   private boolean passingBridge;
   private boolean nearLevelEnd;
   private boolean signInView;
   private boolean bridgeInRange;
   private boolean hudChecked;
   /**
    * False on the first frame after any phase change, so that frame redraws the whole HUD; true
    * from the next play frame onward.
    */
   private boolean firstFrame;
   /**
    * Last HUD values seen by drawHud, used to decide whether the full top bar needs redrawing.
    */
   private int lastAmmo;
   private int lastBombs;
   private int lastScore;
   private int lastLives;
   private int lastStage;
   private boolean drawBehindDialog;
   private boolean commandDirty;
   /**
    * Number of tile rows hidden from the top of the drawn range. It grows by one per frame in mode
    * 13 until no tile rows are drawn.
    */
   private volatile int hiddenRows;
   /**
    * Three dialog slots, each with its last-seen copy. When several are pending, slot A wins over
    * B and B over C, and one dialog opens per tick.
    */
   private volatile Byte dialogCodeA;
   private Byte lastDialogCodeA;
   private volatile Byte dialogCodeB;
   private Byte lastDialogCodeB;
   private volatile Byte dialogCodeC;
   private Byte lastDialogCodeC;
   /**
    * Tile row the tile thread is asked to prepare. goToStage writes -1 before waking that thread
    * and waiting for it to end.
    */
   public volatile Integer requestedRow;
   private Integer handledRow;
   /**
    * Row at which the next level begins. It starts at the current level's height and grows by each
    * passed level's height.
    */
   private volatile int nextLevelRow;
   /**
    * Set to -1 whenever a tile thread is started.
    */
   private volatile int preparedRow;
   private Thread tileThread;
   /**
    * The eight colours of the loading spinner. Command 53 fills this array and command -53 drops
    * it.
    */
   private int[] colorCycle;
   private int colorCount;
   private int colorIndex;
   private long nextColorTime;

   /**
    * Copies the controller's player state field by field, so changes made during play reach the
    * model only through copyFrom. It then loads all images, derives the layout, and starts loading
    * the level. The constructor blocks twice: first until currentLevel is set, then on pauseLock
    * after starting the tile thread. It does not return until both waits end or are interrupted.
    */
   public GameScreen(GameScreen2 owner) {
      super(owner);
      this.model = (M)owner.controller;
      PlayerState saved = this.model.playerState;
      PlayerState copy;
      (copy = new PlayerState()).isNew = saved.isNew;
      copy.turboUnlocked = saved.turboUnlocked;
      copy.autoSave = saved.autoSave;
      copy.bombHintShown = saved.bombHintShown;
      copy.hasSave = saved.hasSave;
      copy.storedFlag = saved.storedFlag;
      copy.storedOption = saved.storedOption;
      copy.stage = saved.stage;
      copy.savedStage = saved.savedStage;
      copy.lives = saved.lives;
      copy.fuel = saved.fuel;
      copy.score = saved.score;
      copy.ammo = saved.ammo;
      copy.bombs = saved.bombs;
      copy.maxLives = saved.maxLives;
      copy.magazineSize = saved.magazineSize;
      copy.refuelLevel = saved.refuelLevel;
      copy.storedCounter = saved.storedCounter;
      copy.storedData = saved.storedData;
      this.playerState = copy;
      this.playerState.isNew = false;
      Config config = new Config();
      fuelIcon = SubscriptionMidlet.loadImage("fuel");
      fuelWarningIcon = SubscriptionMidlet.loadImage("fuelRed2");
      redLineIcon = SubscriptionMidlet.loadImage("redLine");
      topBarImage = SubscriptionMidlet.loadImage("top");
      buttonBar = SubscriptionMidlet.loadImage("soft");
      Hero.loadHeroImages();
      Level.grassTexture = SubscriptionMidlet.loadImage("wiosna_trawa");
      Level.sandTexture = SubscriptionMidlet.loadImage("pustynia_piach");
      Level.rockTexture = SubscriptionMidlet.loadImage("jesien_skaly");
      Level.snowTexture = SubscriptionMidlet.loadImage("zima_snieg");
      Level.waterTexture = SubscriptionMidlet.loadImage("woda");
      Explosion.loadFrames();
      Sprite.loadImages();
      Missile.loadMissileImage();
      Road.loadBridgeImages();
      Tank.loadTankImage();
      // The HUD is the height of the top bar image; the play area is the rest of the screen below
      // it, and baseY is the bottom edge.
      this.topHeight = topBarImage.getHeight();
      this.playHeight = this.screenHeight - this.topHeight;
      this.hudHeight = this.topHeight;
      this.baseY = this.screenHeight;
      this.tileHeight = Level.waterTexture.getHeight();
      this.tileWidth = Level.waterTexture.getWidth();
      // Ceiling division. For example, with a play height of 200 and 16-pixel tiles, (200 + 15) /
      // 16 gives 13 rows, the last one partly visible.
      this.tilesVisible = (this.playHeight + this.tileHeight - 1) / this.tileHeight;
      this.tilesAcross = (this.screenWidth + this.tileWidth - 1) / this.tileWidth;
      this.depotPassLength = Sprite.fuelImage.getHeight() + Hero.defaultHeroImage.getHeight();
      // Passing a depot takes depotPassLength / baseSpeed milliseconds, since scrolling advances
      // baseSpeed pixels per millisecond. At refuelSpeed 1 that gains 50000 fuel (half of the
      // 100000 full tank) plus 4 per millisecond, and the extra 4 per millisecond cancels the burn
      // tick applies in modes 11 and 12.
      this.refuelRate = Hero.baseSpeed * 50000.0F / this.depotPassLength + 4.0F;
      this.hero = new Hero(this);
      // hero.y is measured from the top of the screen, so the hero's bottom sits margin pixels
      // above baseY.
      this.hero.y = this.baseY - this.hero.halfHeight - margin;
      this.currentLevel = null;
      // The loader runs on its own thread, so the buffers below are allocated while the level is
      // still loading. currentLevel stays null until the wait further down ends.
      this.startLoader(this.playerState.stage, config);
      this.tilePixels = new int[this.tileHeight * this.tileWidth];
      // Reads the whole water texture into tilePixels, with the scan length equal to the tile
      // width.
      Level.waterTexture.getRGB(this.tilePixels, 0, this.tileWidth, 0, 0, this.tileWidth, this.tileHeight);
      this.tilePixelsBuffer = new int[this.tileHeight * this.tileWidth];
      this.tileImages = new Image[this.tilesVisible + extraRows][this.tilesAcross];
      // Must come after the hero exists, because it writes hero fields. It also sets command -50,
      // so the first tick enters phase 10.
      this.resetState();
      // The second check, under the lock, skips the wait if the level was set between the first
      // check and taking the lock. An interrupt simply ends the wait.
      if(this.currentLevel == null) {
         synchronized(this.levelLock) {
            if(this.currentLevel == null) {
               try {
                  this.levelLock.wait();
               } catch (InterruptedException e) {
               }
            }
         }
      }

      this.nextLevelRow = this.currentLevel.height;
      this.savedStates.removeAllElements();
      this.nextLevel = null;
      this.levelPhase = 0;
      // The following stage is preloaded while this one is played, so the switch at the bridge has
      // a level to swap in.
      this.startPreload(this.playerState.stage + 1);
      this.soundOn = false;
      short gap;
      // Gap in milliseconds for one depot pass, with a floor of 600. For example, 90 px at 0.1
      // px/ms gives 900. The cast to short wraps for passes longer than 32767 ms.
      if((gap = (short)(this.depotPassLength / Hero.baseSpeed)) <= 600) {
         this.refuelSoundGap = 600;
      } else {
         this.refuelSoundGap = gap;
      }

      // The wait happens while pauseLock is held. Any thread that notifies it must first take the
      // monitor, which only becomes possible once wait releases it, so a notify cannot arrive
      // before the wait starts. paused is true for that whole span.
      synchronized(this.pauseLock) {
         try {
            this.paused = true;
            this.startTileThread(this.scrollOffset);
            this.pauseLock.wait();
            this.paused = false;
         } catch (InterruptedException e) {
         }
      }
   }

   /**
    * Replaces progress with a brand-new PlayerState, hands it to the model and saves, then
    * restarts at that fresh state's savedStage. It is used for the reset dialog and for a declined
    * offer 12.
    */
   private void restartStage() {
      this.playerState = null;
      this.playerState = new PlayerState();
      this.model.playerState.copyFrom(this.playerState);
      this.model.saveGame();
      this.goToStage(this.playerState.savedStage);
   }

   /**
    * Reloads the game at the given stage. The order of steps matters: stop the tile thread, load
    * the level, wait until currentLevel is set, preload the following stage, restart the tile
    * thread, and finally mark loaded. tileThread must already exist. The method blocks the calling
    * thread for the whole load.
    */
   private void goToStage(int stage) {
      // The new false object is seen once by phase 10 without effect. The true object written at
      // the end is what makes phase 10 issue -51.
      this.loaded = new Boolean(false);
      this.gameScreen.inputBlocked = true;
      // -1 plus notifyAll wakes any thread waiting on tileLock so it can see the request; the loop
      // below then polls in 30 ms steps. After the ten seconds it carries on even if the thread is
      // still alive.
      this.requestedRow = new Integer(-1);
      int waitLeft;
      synchronized(this.tileLock) {
         this.tileLock.notifyAll();
         waitLeft = 10000;
      }

      // give the tile thread up to ten seconds to finish
      for(; this.tileThread.isAlive() && waitLeft > 0; waitLeft -= 30) {
         try {
            Thread.sleep(30L);
         } catch (InterruptedException e) {
            e.printStackTrace();
         }
      }

      // currentLevel is cleared before the loader starts, so the wait below cannot pass on the old
      // level.
      this.playerState.stage = stage;
      this.currentLevel = null;
      System.gc();
      this.startLoader(stage, new Config());
      this.resetState();
      // Full tank is 100000, the scale drawHud maps onto the gauge.
      this.playerState.fuel = 100000;
      this.explosions.removeAllElements();
      if(this.currentLevel == null) {
         synchronized(this.levelLock) {
            if(this.currentLevel == null) {
               try {
                  this.levelLock.wait();
               } catch (InterruptedException e) {
               }
            }
         }
      }

      this.nextLevelRow = this.currentLevel.height;
      this.savedStates.removeAllElements();
      this.nextLevel = null;
      System.gc();
      this.startPreload(stage + 1);
      // Same pauseLock handshake as in the constructor, around a new tile thread that starts from
      // the reset scrollOffset of 0.
      synchronized(this.pauseLock) {
         try {
            this.paused = true;
            this.startTileThread(this.scrollOffset);
            this.pauseLock.wait();
            this.paused = false;
         } catch (InterruptedException e) {
         }
      }

      // Repaints from two pixels above the play area down to the bottom of the screen.
      this.repaintArea(0, this.topHeight - 2, this.screenHeight - (this.topHeight - 2));
      this.loaded = new Boolean(true);
   }

   /**
    * Returns scrolling, motion, mode and input to a stage start. Command -50 sends tick to phase
    * 10, and queuedMode 10 with previousMode 11 means the first resume key starts play. Request
    * fields and their last-seen copies are both nulled, so no press is carried over.
    */
   private void resetState() {
      this.hiddenRows = 0;
      this.maxTile = 0;
      this.levelPhase = 0;
      this.scrollOffset = 0;
      this.commandDirty = true;
      this.command = new Byte((byte)-50);
      this.queuedMode = new Byte((byte)10);
      this.mode = 10;
      this.previousMode = 11;
      this.hero.state = 0;
      // Both the cruise anchor and the turbo start take the base clock, so scrolling restarts from
      // 0 at base speed.
      this.speedBase = this.currentTime;
      this.distanceOffset = 0;
      this.hero.x = 0;
      this.hero.baseX = 0;
      this.velocity = 0.0F;
      this.speed = Hero.baseSpeed;
      this.speedLimit = 500;
      this.speedStart = this.currentTime;
      this.missile = null;
      this.accelerating = false;
      this.speedUpRequest = null;
      this.lastSpeedUp = null;
      this.fireRequest = null;
      this.lastFire = null;
      this.bombRequest = null;
      this.lastBomb = null;
      // refuelSpeed is derived from the player's upgrade level, which survives stage changes.
      this.refuelSpeed = speedMultiplier(this.playerState.refuelLevel);
   }

   /**
    * Truncates toward zero: scaleSmall(160) gives 110, and scaleSmall(10) gives 6 from 6.875.
    */
   public static int scaleSmall(int value) {
      return (int)(value * 0.6875F);
   }

   public static float scaleSmall(float value) {
      return value * 0.6875F;
   }

   /**
    * Truncates toward zero: scaleLarge(150) gives 109, because 150 × 0.7333 is 109.995.
    */
   public static int scaleLarge(int value) {
      return (int)(value * 0.7333F);
   }

   public static float scaleLarge(float value) {
      return value * 0.7333F;
   }

   // 1.1 raised to the given power
   private static float speedMultiplier(int level) {
      // The loop runs once per level, so level 2 gives 1.21, and level 0 or any negative level
      // gives 1.
      float result = 1.0F;

      for(int step = 0; step < level; ++step) {
         result *= 1.1F;
      }

      return result;
   }

   /**
    * Called every frame that is not active play. It re-anchors forward and sideways motion on the
    * current scroll position and hero x, so resuming continues from where the hero stands. There
    * is no jump by the time spent resting.
    */
   private void resetMotion() {
      this.speedBase = this.now;
      this.distanceOffset = this.scrollOffset;
      this.hero.baseX = this.hero.x;
      this.slideStart = 0L;
      this.motionStart = 0L;
      this.slideLimit = 0;
      this.accelLimit = 0;
      this.velocity = 0.0F;
   }

   /**
    * Drops every held input. Press fields get fresh false objects, and the release fields get
    * fresh true objects, which stop firing on the next play frame. Motion states go back to idle.
    */
   private void resetFlags() {
      this.speedUpRequest = new Boolean(false);
      this.speedState = 30;
      this.accelerating = false;
      this.leftRequest = new Boolean(false);
      this.leftMotion = 10;
      this.rightRequest = new Boolean(false);
      this.rightMotion = 20;
      this.fireRelease = new Boolean(true);
      this.firing = false;
      this.bombRelease = new Boolean(true);
   }

   /**
    * Uses one bomb. It blasts the current level, plus the next one when levelPhase is 1, and
    * destroys an intact bridge once it is in range. The destroyed bridge adds its score and an
    * explosion at its centre.
    */
   private void detonateBomb(byte phase) {
      this.playerState.addBombs(-1);
      switch(phase) {
      case 0:
         this.blastLevel(this.currentLevel);
         break;
      case 1:
         this.blastLevel(this.currentLevel);
         this.blastLevel(this.nextLevel);
         break;
      default:
         break;
      }

      Road bridge;
      // The explosion y adds scrollOffset, placing it in the same shifted coordinates that
      // drawExplosions uses.
      if(this.bridgeInRange && (bridge = this.currentLevel.road) != null && !bridge.done) {
         this.addExplosion(bridge.startX + bridge.roadWidth / 2, bridge.groundY + bridge.tileHeight / 2 + this.scrollOffset);
         this.playerState.score += bridge.getScore();
         bridge.destroy();
      }
   }

   /**
    * Ends an acceleration to the right. It folds the distance covered since slideStart into baseX
    * and sets velocity and slideLimit for the slide that follows. Example: velocity 0, accelLimit
    * 300 and elapsed 100 add lateralAccel × 5000 to baseX; velocity becomes 100 × lateralAccel,
    * and slideLimit becomes 100, so stopping takes as long as speeding up did.
    */
   private void accelerate(long time) {
      this.motionStart = time;
      long elapsed;
      if((elapsed = Math.abs(this.motionStart - this.slideStart)) < this.accelLimit) {
         this.hero.baseX = (int)(this.hero.baseX + this.velocity * elapsed + Hero.lateralAccel * elapsed * elapsed / 2.0F);
         this.velocity += Hero.lateralAccel * elapsed;
         this.slideLimit = (int)(this.velocity / Hero.lateralAccel);
         return;
      }

      // Past accelLimit the hero was already at full lateral speed, so the extra time is covered
      // at maxLateralSpeed and the slide lasts the full 300 ms.
      this.hero.baseX = (int)(this.hero.baseX + this.velocity * this.accelLimit + Hero.lateralAccel * this.accelLimit * this.accelLimit / 2.0F + Hero.maxLateralSpeed * (elapsed - this.accelLimit));
      this.slideLimit = 300;
      this.velocity = Hero.maxLateralSpeed;
   }

   /**
    * Mirror of accelerate for the leftward push. Distances are subtracted from baseX, while
    * velocity stays a positive magnitude.
    */
   private void decelerate(long time) {
      this.motionStart = time;
      long elapsed;
      if((elapsed = Math.abs(this.motionStart - this.slideStart)) < this.accelLimit) {
         this.hero.baseX = (int)(this.hero.baseX - this.velocity * elapsed - Hero.lateralAccel * elapsed * elapsed / 2.0F);
         this.velocity += Hero.lateralAccel * elapsed;
         this.slideLimit = (int)(this.velocity / Hero.lateralAccel);
         return;
      }

      this.hero.baseX = (int)(this.hero.baseX - this.velocity * this.accelLimit - Hero.lateralAccel * this.accelLimit * this.accelLimit / 2.0F - Hero.maxLateralSpeed * (elapsed - this.accelLimit));
      this.slideLimit = 300;
      this.velocity = Hero.maxLateralSpeed;
   }

   /**
    * Interrupts a rightward slide when right is pressed again. It folds the slide so far into
    * baseX, lowers velocity by the deceleration, and sets accelLimit to the time needed to climb
    * from the new velocity back to maxLateralSpeed.
    */
   private void brake(long time) {
      long elapsed = Math.abs(time - this.motionStart);
      this.hero.baseX = (int)(this.hero.baseX + this.velocity * elapsed - Hero.lateralAccel * elapsed * elapsed / 2.0F);
      this.velocity -= Hero.lateralAccel * elapsed;
      this.accelLimit = (int)((Hero.maxLateralSpeed - this.velocity) / Hero.lateralAccel);
   }

   /**
    * Mirror of brake for a leftward slide that is interrupted by pressing left again.
    */
   private void reverseBrake(long time) {
      long elapsed = Math.abs(time - this.motionStart);
      this.hero.baseX = (int)(this.hero.baseX - this.velocity * elapsed + Hero.lateralAccel * elapsed * elapsed / 2.0F);
      this.velocity -= Hero.lateralAccel * elapsed;
      this.accelLimit = (int)((Hero.maxLateralSpeed - this.velocity) / Hero.lateralAccel);
   }

   /**
    * For a finished screen only: savedStates and tileImages become null, and goToStage and render
    * both dereference them. Sound playback is stopped as well.
    */
   public final void release() {
      if(this.currentLevel != null) {
         this.currentLevel = null;
      }

      if(this.nextLevel != null) {
         this.nextLevel = null;
      }

      this.savedStates.removeAllElements();
      this.savedStates = null;
      this.tileImages = null;
      this.stopSound();
   }

   /**
    * Handles a choice in currentDialog. Purchases are passed to model.onChoice and the dialog
    * stays up (next is emptyOverlay) until onMenuItem clears it. Other answers act here, and the
    * dialog closes at the end with pendingEvent -42.
    */
   public final void onFormResult(Object source) {
      ChoiceForm dialog;
      byte choice = (byte)(dialog = this.currentDialog).selectedIndex();
      // Keys held when the dialog opened are released, so the hero does not keep turning or firing
      // after it closes.
      this.resetFlags();
      if(this.soundOn && this.soundPlayer != null) {
         this.soundPlayer.selectTrack(0);
      }

      ChoiceForm next = null;
      // Negative types are the same offers opened from the options menu. Only the positive types
      // set dialogPending, so only they replay the key that raised the offer.
      switch(dialog.type) {
      case -23:
      case 23:
         switch(choice) {
         case 0:
            this.model.onChoice(24);
            next = GameScreen2.emptyOverlay;
            // After a successful purchase, onMenuItem sees dialogPending and replays the
            // triggering key: -7 for the bomb items 21–23, -5 for the ammo item 24.
            if(dialog.type == 23) {
               this.dialogPending = true;
            }
            break;
         default:
            next = null;
         }
         break;
      case -22:
      case 22:
         switch(choice) {
         case 0:
            this.model.onChoice(21);
            next = GameScreen2.emptyOverlay;
            if(dialog.type == 22) {
               this.dialogPending = true;
            }
            break;
         case 1:
            this.model.onChoice(22);
            next = GameScreen2.emptyOverlay;
            if(dialog.type == 22) {
               this.dialogPending = true;
            }
            break;
         case 2:
            this.model.onChoice(23);
            next = GameScreen2.emptyOverlay;
            if(dialog.type == 22) {
               this.dialogPending = true;
            }
            break;
         default:
            next = null;
         }
         break;
      case -10:
         switch(choice) {
         case 0:
            this.model.onChoice(-11);
            next = GameScreen2.emptyOverlay;
            break;
         case 1:
            this.model.onChoice(-10);
            next = GameScreen2.emptyOverlay;
            break;
         default:
            next = null;
         }
         break;
      // Options menu. Choice 1 asks to quit, through dialog 2 when autoSave is on and dialog 27
      // when it is off. Choice 2 asks to reset, and choice 3 toggles sound. Every other choice
      // just closes the menu.
      case 1:
         switch(choice) {
         case 1:
            if(this.playerState.autoSave) {
               this.queueDialog((byte)2, (byte)0);
            } else {
               this.queueDialog((byte)27, (byte)0);
            }
            break;
         case 2:
            this.queueDialog((byte)3, (byte)0);
            break;
         case 3:
            if(this.soundOn) {
               this.soundOn = false;
               this.stopSound();
            } else {
               this.startSound();
            }
            break;
         default:
            break;
         }
         next = null;
         break;
      // Dialog 2 uses noYesLabels, so choice 1 means yes. It rewinds the stage to the last saved
      // one, saves, and asks the model to switch screens.
      case 2:
         if(choice == 1) {
            this.playerState.stage = this.playerState.savedStage;
            this.model.playerState.copyFrom(this.playerState);
            this.model.saveGame();
            this.model.changeScreen(3);
         }
         next = null;
         break;
      case 3:
         if(choice == 1) {
            this.startedOnce = false;
            this.restartStage();
         }
         next = null;
         break;
      // Out-of-fuel offer: the first two choices are purchases, and the third declines, which
      // turns the stall into a crash.
      case 10:
         switch(choice) {
         case 0:
            this.model.onChoice(11);
            next = GameScreen2.emptyOverlay;
            break;
         case 1:
            this.model.onChoice(10);
            next = GameScreen2.emptyOverlay;
            break;
         case 2:
            this.onOfferDeclined((byte)10);
            next = null;
            break;
         default:
            next = null;
         }
         break;
      case 11:
         switch(choice) {
         case 0:
            this.model.onChoice(12);
            next = GameScreen2.emptyOverlay;
            break;
         case 1:
            this.onOfferDeclined((byte)11);
            next = null;
            break;
         default:
            next = null;
         }
         break;
      case 12:
         switch(choice) {
         case 0:
            this.model.onChoice(13);
            next = GameScreen2.emptyOverlay;
            break;
         case 1:
            this.onOfferDeclined((byte)12);
            next = null;
            break;
         default:
            next = null;
         }
         break;
      case 13:
         if(choice == 0) {
            this.model.onChoice(14);
            next = GameScreen2.emptyOverlay;
         } else {
            next = null;
         }
         break;
      case 20:
         if(choice == 0) {
            this.model.onChoice(20);
            next = GameScreen2.emptyOverlay;
         } else {
            next = null;
         }
         break;
      // Confirms the first-bomb hint. Because bombHintShown is now true, the replayed key goes
      // straight to bombRequest.
      case 21:
         if(choice == 0) {
            this.playerState.bombHintShown = true;
            this.onKeyPressed(0, -7);
         }
         next = null;
         break;
      // Resumes after an info dialog in rest mode, with 1.5 seconds of immunity, so play restarts
      // on the next key.
      case 24:
      case 25:
         if(choice == 0) {
            this.queuedMode = new Byte((byte)10);
            this.immunityMs = new Integer(1500);
         }
         next = null;
         break;
      case 26:
         if(choice == 0) {
            this.model.onChoice(25);
            next = GameScreen2.emptyOverlay;
         } else {
            next = null;
         }
         break;
      case 27:
         switch(choice) {
         case 0:
            this.model.onChoice(26);
            next = GameScreen2.emptyOverlay;
            break;
         case 1:
            this.queueDialog((byte)2, (byte)0);
            next = null;
            break;
         default:
            next = null;
         }
         break;
      case 30:
         if(choice == 0) {
            this.startSound();
         }
         next = null;
         break;
      default:
         next = null;
         break;
      }

      // True exactly when next is null. The dialog is dropped, setOverlay receives null, and -42
      // tells phase 15 to return to play unless another command was queued meanwhile.
      if(next != GameScreen2.emptyOverlay && next == null) {
         this.pendingEvent = new Byte((byte)-42);
         this.currentDialog = null;
         this.gameScreen.setOverlay(this.currentDialog);
      }
   }

   /**
    * The outcome belongs to the item number stored in model.state2; onMenuItem resets that to 0
    * afterwards.
    */
   public final void onResult(boolean success) {
      this.onMenuItem(this.model.state2, success);
   }

   /**
    * Applies the outcome of an offer item. Success grants the reward, copies state to the model
    * and posts redrawLock, which saves. A failure on the life-saving items 10–13 falls back to
    * onOfferDeclined. Every path ends with pendingEvent -42 and currentDialog cleared, which
    * closes the dialog.
    */
   public final void onMenuItem(int item, boolean success) {
      switch(item) {
      case -11:
      case -10:
         if(success) {
            this.queuedMode = new Byte((byte)10);
            this.immunityMs = new Integer(1500);
            this.playerState.fuel = 100000;
            if(item == -11) {
               ++this.playerState.refuelLevel;
               this.refuelSpeed = speedMultiplier(this.playerState.refuelLevel);
            }
         }
         break;
      // Queued mode 111 resumes into rest mode with previousMode 11, so the next key restarts play
      // with one more life and a full tank.
      case 10:
      case 11:
         if(success) {
            this.queuedMode = new Byte((byte)111);
            this.immunityMs = new Integer(1500);
            this.playerState.addLives(1);
            this.playerState.fuel = 100000;
            if(item == 11) {
               ++this.playerState.refuelLevel;
               this.refuelSpeed = speedMultiplier(this.playerState.refuelLevel);
            }
            break;
         }
         this.onOfferDeclined((byte)10);
         break;
      case 12:
         if(success) {
            this.queuedMode = new Byte((byte)111);
            this.immunityMs = new Integer(1500);
            this.playerState.addLives(1);
            this.playerState.fuel = 100000;
            break;
         }
         this.onOfferDeclined((byte)11);
         break;
      case 13:
         if(success) {
            this.queuedMode = new Byte((byte)111);
            this.immunityMs = new Integer(1500);
            // Brings back the state taken away when game-over covering finished, then reloads its
            // saved stage. maxLives grows by one and lives are refilled to it.
            this.playerState = this.spareState;
            this.spareState = null;
            this.goToStage(this.playerState.savedStage);
            ++this.playerState.maxLives;
            this.playerState.lives = this.playerState.maxLives;
            if(this.playerState.fuel <= 0) {
               this.playerState.fuel = 100000;
            }
            break;
         }
         this.onOfferDeclined((byte)12);
         break;
      case 14:
         if(success) {
            this.queuedMode = new Byte((byte)111);
            this.immunityMs = new Integer(1500);
            this.goToStage(this.targetStage.intValue());
         }
         break;
      case 20:
         if(success) {
            this.playerState.turboUnlocked = true;
         }
         break;
      case 21:
      case 22:
      case 23:
         if(success) {
            switch(item) {
            case 21:
               this.playerState.addBombs(10);
               break;
            case 22:
               this.playerState.addBombs(4);
               break;
            case 23:
               this.playerState.addBombs(1);
               break;
            default:
               break;
            }

            if(this.dialogPending) {
               this.dialogPending = false;
               this.onKeyPressed(0, -7);
            }
         }
         break;
      case 24:
         if(success) {
            this.immunityMs = new Integer(500);
            PlayerState state;
            int size;
            // Grows the magazine by one, within 0 to 18, then adds the new size as ammo. For
            // example, a magazine of 6 becomes 7 and gives 7 rounds; at 18 it stays 18.
            if((size = (state = this.playerState).magazineSize + 1) > 18) {
               state.magazineSize = 18;
            } else if(size < 0) {
               state.magazineSize = 0;
            } else {
               state.magazineSize = size;
            }

            this.playerState.addAmmo(this.playerState.magazineSize);
            if(this.dialogPending) {
               this.dialogPending = false;
               this.onKeyPressed(0, -5);
            }
         }
         break;
      case 25:
         if(success) {
            this.queuedMode = new Byte((byte)10);
            this.immunityMs = new Integer(1500);
            this.playerState.autoSave = true;
            this.playerState.savedStage = this.playerState.stage;
         }
         break;
      case 26:
         if(success) {
            this.playerState.autoSave = true;
            this.playerState.savedStage = this.playerState.stage;
            this.queueDialog((byte)2, (byte)0);
            break;
         }
         this.queueDialog((byte)2, (byte)0);
         break;
      default:
         break;
      }

      // Only successful outcomes are published and saved. A fresh sound selection on track 0
      // follows when sound is on.
      if(success) {
         this.model.playerState.copyFrom(this.playerState);
         this.model.post(17, redrawLock);
         if(this.soundOn && this.soundPlayer != null) {
            this.soundPlayer.selectTrack(0);
         }
      }

      this.pendingEvent = new Byte((byte)-42);
      this.currentDialog = null;
      this.model.state2 = 0;
   }

   /**
    * type 0 is a press and type 1 a release. It returns false on every path and only stores
    * requests or queues dialogs; tick does the actual work. In mode 10, the listed keys first
    * queue a resume to previousMode and are then handled like play keys below.
    */
   public final boolean onKeyPressed(int type, int key) {
      if(!this.active) {
         return false;
      }

      // Mode 12 ignores keys. Mode 13 only handles key -6 and always returns before the key map.
      switch(this.mode) {
      case 10:
         if(type == 0) {
            switch(key) {
            case -7:
            case -5:
            case -4:
            case -3:
            case -1:
               this.queuedMode = new Byte(this.previousMode);
               break;
            case -6:
               this.queueDialog((byte)1, (byte)0);
               break;
            default:
               break;
            }
         }
         break;
      case 11:
         break;
      case 13:
         // While lives remain, the options menu needs five presses of -6; other keys do not reset
         // the count. Without lives, one press of -6 opens it.
         if(this.playerState.lives > 0) {
            if(type != 0 || key != -6) {
               return false;
            }

            ++this.keyCount;
            if(this.keyCount < 5) {
               return false;
            }

            this.keyCount = 0;
         } else {
            if(type != 0) {
               return false;
            }

            switch(key) {
            case -6:
               break;
            default:
               return false;
            }
         }

         this.queueDialog((byte)1, (byte)0);
         return false;
      default:
         return false;
      }

      // Key map: -7 bomb, -6 options, -5 fire, -4 right, -3 left, -1 turbo. On release only the
      // held actions end; releasing -6 does nothing.
      if(type == 0) {
         switch(key) {
         case -7:
            // With bombs left, the first use shows the hint dialog and later uses request a blast.
            // Exactly zero opens the bomb offer, and a negative count does nothing. Fire works the
            // same way with ammo.
            if(this.playerState.bombs > 0) {
               if(this.playerState.bombHintShown) {
                  this.bombRequest = new Boolean(true);
                  break;
               }
               this.queueDialog((byte)21, (byte)2);
               break;
            }
            if(this.playerState.bombs == 0) {
               this.queueDialog((byte)22, (byte)2);
            }
            break;
         case -6:
            this.queueDialog((byte)1, (byte)0);
            break;
         case -5:
            if(this.playerState.ammo > 0) {
               this.fireRequest = new Boolean(true);
               break;
            }
            if(this.playerState.ammo == 0) {
               this.queueDialog((byte)23, (byte)2);
            }
            break;
         case -4:
            this.rightRequest = new Boolean(true);
            break;
         case -3:
            this.leftRequest = new Boolean(true);
            break;
         case -1:
            if(this.playerState.turboUnlocked) {
               this.speedUpRequest = new Boolean(true);
               break;
            }
            this.queueDialog((byte)20, (byte)2);
            break;
         default:
            break;
         }
      } else if(type == 1) {
         switch(key) {
         case -7:
            this.bombRelease = new Boolean(true);
            break;
         case -5:
            this.fireRelease = new Boolean(true);
            break;
         case -4:
            this.rightRequest = new Boolean(false);
            break;
         case -3:
            this.leftRequest = new Boolean(false);
            break;
         case -1:
            this.speedUpRequest = new Boolean(false);
            break;
         default:
            break;
         }
      }

      return false;
   }

   /**
    * Reacts only to messages the base class did not handle, matching them by identity against
    * three lock objects. Posting redrawLock or dialogLock through model.post lets saving and
    * overlay changes run wherever handleEvent is called.
    */
   public final boolean handleEvent(Object message) {
      if(!super.handleEvent(message)) {
         // Pause: marks and writes a save, releases held keys, and drops active play into rest
         // mode. It then wakes every thread waiting on M.pauseLock.
         if(message == M.pauseLock) {
            this.playerState.hasSave = true;
            this.model.saveGame();
            this.resetFlags();
            if(this.mode == 11) {
               this.queuedMode = new Byte((byte)10);
            }

            synchronized(M.pauseLock) {
               M.pauseLock.notifyAll();
            }

            return true;
         }

         // tick posts this after storing a new currentDialog; here it becomes the overlay and
         // input is unblocked.
         if(message == dialogLock) {
            this.gameScreen.setOverlay(this.currentDialog);
            this.gameScreen.inputBlocked = false;
            return true;
         }

         if(message == redrawLock) {
            this.playerState.hasSave = true;
            this.model.saveGame();
            return true;
         }
      }

      return false;
   }

   /**
    * Tests a 3-pixel band at the hero's level row against the river banks. The band is converted
    * to rows within the current level and split across the seam when it straddles the start of the
    * next one. Index or null errors count as no hit, so a missing nextLevel never crashes the
    * hero.
    */
   private boolean checkBankCollision() {
      int top;
      // baseY - hero.y is the hero's height above the screen bottom; adding scrollOffset gives its
      // distance into the stage.
      int bottom = (top = this.baseY - this.hero.y + this.scrollOffset) + 3;
      int from = top - this.currentLevel.offset;
      int to = bottom - this.currentLevel.offset;
      // Example: with a current level 1000 rows long, a band of 1002–1005 tests next-level rows
      // 2–5, 990–993 stays in the current level, and 998–1001 splits into 998–999 and 0–1.
      if(from >= this.currentLevel.length) {
         boolean hit;
         try {
            hit = this.nextLevel.checkCollision(this.hero, from - this.currentLevel.length, to - this.currentLevel.length);
         } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
            return false;
         } catch (NullPointerException e) {
            e.printStackTrace();
            return false;
         }

         if(hit) {
            return true;
         }
      } else if(to < this.currentLevel.length) {
         boolean hit;
         try {
            hit = this.currentLevel.checkCollision(this.hero, from, to);
         } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
            return false;
         }

         if(hit) {
            return true;
         }
      } else {
         // the hero spans the seam between the current and the next level
         boolean hit;
         try {
            hit = this.currentLevel.checkCollision(this.hero, from, this.currentLevel.length - 1);
         } catch (ArrayIndexOutOfBoundsException e) {
            hit = false;
            e.printStackTrace();
         }

         if(hit) {
            return true;
         }

         try {
            hit = this.nextLevel.checkCollision(this.hero, 0, to - this.currentLevel.length);
         } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
            return false;
         } catch (NullPointerException e) {
            e.printStackTrace();
            return false;
         }

         if(hit) {
            return true;
         }
      }

      return false;
   }

   /**
    * Walks the current level's objects with the shared cursor (begin, isDone, current, advance).
    * Tanks are skipped. Fuel depots add fuel for as long as they overlap, ammo boxes give 6 rounds
    * and vanish, and anything else explodes. Returns true for a crash: a hostile object or an
    * intact bridge hit while the hero is not immune.
    */
   private boolean checkHeroCollision() {
      this.currentLevel.objects.begin();

      while(!this.currentLevel.objects.isDone()) {
         Sprite sprite;
         if((sprite = this.currentLevel.objects.current()).isTarget() && !(sprite instanceof Tank) && this.hero.collidesWith(sprite)) {
            // Fuel per frame is frameDelta × refuelRate × refuelSpeed. The depot stays in place,
            // so overlapping on following frames keeps refuelling.
            if(sprite.type == 4) {
               this.playerState.addFuel((int)(this.frameDelta * this.refuelRate * this.refuelSpeed));
               if(this.soundOn && this.soundPlayer != null && this.lastSoundTime + this.refuelSoundGap < this.now) {
                  this.lastSoundTime = this.now;
                  this.soundPlayer.selectTrack(3);
               }
            } else if(sprite.type == 2) {
               this.playerState.addAmmo(6);
               this.currentLevel.objects.removeCurrent();
               if(this.soundOn && this.soundPlayer != null) {
                  this.soundPlayer.selectTrack(4);
               }
            } else {
               this.addExplosion(sprite.getX(), sprite.getScreenY());
               this.currentLevel.objects.removeCurrent();
               if(this.hero.state != 1) {
                  return true;
               }
            }
         }

         this.currentLevel.objects.advance();
      }

      Road bridge;
      // The bridge counts as hit when the hero is between its ends and its screen y is above the
      // bridge's lower edge shifted by scrollOffset.
      if(this.bridgeInRange && (bridge = this.currentLevel.road) != null && !bridge.done && this.hero.state != 1 && this.hero.x > bridge.startX && this.hero.x < bridge.endX && this.hero.getScreenY() < bridge.groundY + bridge.tileHeight + this.scrollOffset) {
         this.addExplosion(bridge.startX + bridge.roadWidth / 2, bridge.groundY + bridge.tileHeight / 2 + this.scrollOffset);
         this.playerState.score += bridge.getScore();
         bridge.destroy();
         return true;
      }

      return false;
   }

   /**
    * Same seam-splitting band test as checkBankCollision, covering the missile's full height. The
    * missile's y is used without scrollOffset.
    */
   private boolean checkMissileBankCollision() {
      int top = this.baseY - this.missile.y - this.missile.halfHeight;
      int bottom = this.baseY - this.missile.y + this.missile.halfHeight;
      int from = top - this.currentLevel.offset;
      int to = bottom - this.currentLevel.offset;
      if(from >= this.currentLevel.length) {
         boolean hit;
         try {
            hit = this.nextLevel.checkCollision(this.missile, from - this.currentLevel.length, to - this.currentLevel.length);
         } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
            return false;
         } catch (NullPointerException e) {
            e.printStackTrace();
            return false;
         }

         if(hit) {
            return true;
         }
      } else if(to < this.currentLevel.length) {
         boolean hit;
         try {
            hit = this.currentLevel.checkCollision(this.missile, from, to);
         } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
            return false;
         }

         if(hit) {
            return true;
         }
      } else {
         boolean hit;
         try {
            hit = this.currentLevel.checkCollision(this.missile, from, this.currentLevel.length - 1);
         } catch (ArrayIndexOutOfBoundsException e) {
            hit = false;
            e.printStackTrace();
         }

         if(hit) {
            return true;
         }

         try {
            hit = this.nextLevel.checkCollision(this.missile, 0, to - this.currentLevel.length);
         } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
            return false;
         } catch (NullPointerException e) {
            e.printStackTrace();
            return false;
         }

         if(hit) {
            return true;
         }
      }

      return false;
   }

   /**
    * Hit-tests the missile against objects in the visible levels and then against an intact bridge
    * in range. The first hit ends the missile, since checkMissileHitIn clears it, and adds that
    * target's score.
    */
   private boolean checkMissileHits(byte phase) {
      switch(phase) {
      case 0:
         if(this.checkMissileHitIn(this.currentLevel)) {
            return true;
         }
         break;
      case 1:
         if(this.checkMissileHitIn(this.currentLevel)) {
            return true;
         }

         if(this.checkMissileHitIn(this.nextLevel)) {
            return true;
         }
         break;
      default:
         break;
      }

      Road bridge;
      // Bridge test for the missile, with the same bounds as the hero's bridge test.
      if(this.bridgeInRange && (bridge = this.currentLevel.road) != null && !bridge.done && this.missile.x > bridge.startX && this.missile.x < bridge.endX && this.missile.getScreenY() < bridge.groundY + bridge.tileHeight + this.scrollOffset) {
         this.addExplosion(bridge.startX + bridge.roadWidth / 2, bridge.groundY + bridge.tileHeight / 2 + this.scrollOffset);
         this.missile = null;
         this.playerState.score += bridge.getScore();
         bridge.destroy();
         return true;
      }

      return false;
   }

   /**
    * Stops at the first overlapping non-tank target: explodes it, scores it, removes it and clears
    * the missile. Tanks can only be destroyed by bombs.
    */
   private boolean checkMissileHitIn(Level level) {
      level.objects.begin();

      while(!level.objects.isDone()) {
         Sprite sprite;
         if((sprite = level.objects.current()).isTarget() && !(sprite instanceof Tank) && this.missile.collidesWith(sprite)) {
            this.addExplosion(sprite.getX(), sprite.getScreenY());
            this.missile = null;
            this.playerState.score += sprite.getScore();
            // Type 1 targets are also moved to x = 88 + halfWidth + 1 before removal.
            if(sprite.type == 1) {
               sprite.setX(88 + sprite.halfWidth + 1);
               level.objects.removeCurrent();
               return true;
            }

            level.objects.removeCurrent();
            return true;
         }

         level.objects.advance();
      }

      return false;
   }

   /**
    * Explodes and scores every target within screenHeight of the hero's y, including tanks. Types
    * 2 and 4, the ammo and fuel pickups of checkHeroCollision, are left alone.
    */
   private void blastLevel(Level level) {
      level.objects.begin();

      while(!level.objects.isDone()) {
         Sprite sprite;
         switch((sprite = level.objects.current()).type) {
         case 2:
         case 4:
            break;
         default:
            if(sprite.isTarget() && Math.abs(sprite.getScreenY() - this.hero.y) < this.screenHeight) {
               this.addExplosion(sprite.getX(), sprite.getScreenY());
               level.objects.removeCurrent();
               this.playerState.score += sprite.getScore();
            }
            break;
         }

         level.objects.advance();
      }
   }

   /**
    * Records the current scrollOffset with the explosion. explosionCount counts explosions added
    * in this frame and drives vibration and sound.
    */
   public final void addExplosion(int x, int y) {
      this.explosions.addElement(new Explosion(x, y, this.scrollOffset));
      ++this.explosionCount;
   }

   /**
    * The frame index is taken before the timer advances: with lifetime 700 and timer 350, state is
    * 3. An explosion is removed once its index reaches 7, i.e. its timer had reached its lifetime.
    * index-- keeps the loop from skipping the element shifted into the freed slot.
    */
   private void updateExplosions(int elapsed) {
      for(int index = 0; index < this.explosions.size(); index++) {
         Explosion explosion = (Explosion)this.explosions.elementAt(index);
         explosion.state = (byte)(explosion.timer * 7 / explosion.lifetime);
         explosion.timer += elapsed;
         if(!(explosion.state >= 0 && explosion.state < 7)) {
            this.explosions.removeElementAt(index);
            index--;
         }
      }
   }

   /**
    * Counts as loading while the screen is inactive or before the base class deadline.
    */
   private boolean isLoading() {
      if(!this.active) {
         return true;
      }

      if(this.currentTime < this.deadline) {
         return true;
      }

      return false;
   }

   /**
    * The bridge is drawn first, so the levels are painted over it; the sign and its label are
    * drawn last.
    */
   private void drawLevels(byte phase) {
      if(this.bridgeInRange && this.currentLevel.road != null) {
         this.currentLevel.road.draw(this.graphics);
      }

      switch(phase) {
      case 0:
         this.currentLevel.draw(this.graphics);
         break;
      case 1:
         this.currentLevel.draw(this.graphics);
         this.nextLevel.draw(this.graphics);
         break;
      default:
         break;
      }

      if(this.signInView) {
         this.currentLevel.sign.draw(this.graphics);
         Level level = this.currentLevel;
         level.game.model.smallFont.drawText(this.graphics, level.label, level.sign.x - level.sign.halfWidth + 3, level.sign.getTop() + 2, 0);
      }
   }

   /**
    * When hudChecked is false, it records one changed value (ammo, bombs, score, lives, then
    * stage) and redraws the whole bar. With no change it redraws only the fuel gauge region. When
    * hudChecked is already true, it always redraws the whole bar. If several values change at
    * once, the rest are picked up on the following frames.
    */
   private void drawHud() {
      boolean unchanged;
      if(this.hudChecked) {
         unchanged = false;
      } else {
         this.hudChecked = true;
         if(this.playerState.ammo != this.lastAmmo) {
            this.lastAmmo = this.playerState.ammo;
            unchanged = false;
         } else if(this.playerState.bombs != this.lastBombs) {
            this.lastBombs = this.playerState.bombs;
            unchanged = false;
         } else if(this.playerState.score != this.lastScore) {
            this.lastScore = this.playerState.score;
            unchanged = false;
         } else if(this.playerState.lives != this.lastLives) {
            this.lastLives = this.playerState.lives;
            unchanged = false;
         } else if(this.playerState.stage != this.lastStage) {
            this.lastStage = this.playerState.stage;
            unchanged = false;
         } else {
            unchanged = true;
         }
      }

      if(unchanged) {
         // only the fuel gauge part of the bar is redrawn
         this.graphics.drawRegion(topBarImage, 0, 0, 80, topBarImage.getHeight(), 0, 0, 0, Graphics.TOP | Graphics.LEFT);
         // The fuel icon moves across 56 px: a full 100000 puts it at x 72 and 50000 at x 44.
         // Below 33333, about one third, the warning icon is added.
         this.graphics.drawImage(fuelIcon, 16 + 56 * this.playerState.fuel / 100000, 4, Graphics.TOP | Graphics.LEFT);
         if(this.playerState.fuel < 33333) {
            this.graphics.drawImage(fuelWarningIcon, 15, 1, Graphics.TOP | Graphics.LEFT);
         }
         return;
      }

      this.graphics.drawImage(topBarImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      this.graphics.drawImage(fuelIcon, 16 + 56 * this.playerState.fuel / 100000, 4, Graphics.TOP | Graphics.LEFT);
      if(this.playerState.fuel < 33333) {
         this.graphics.drawImage(fuelWarningIcon, 15, 1, Graphics.TOP | Graphics.LEFT);
      }

      // One line per pixel of bar: ammo uses 58 px for 18 rounds, the magazine cap, so 9 rounds
      // draw 29 lines. Bombs use 14 px for 10 bombs, so 5 draw 7.
      for(int offset = 0; offset < 58 * this.playerState.ammo / 18; offset++) {
         this.graphics.drawImage(redLineIcon, offset + 88, 4, Graphics.TOP | Graphics.LEFT);
      }

      for(int offset = 0; offset < 14 * this.playerState.bombs / 10; offset++) {
         this.graphics.drawImage(redLineIcon, offset + 160, 4, Graphics.TOP | Graphics.LEFT);
      }

      this.model.smallFont.drawText(this.graphics, new StringBuffer().append(this.playerState.ammo).toString(), 146, 4, 1);
      this.model.smallFont.drawText(this.graphics, new StringBuffer().append(this.playerState.bombs).toString(), 174, 4, 1);
      String scoreText = Integer.toString(this.playerState.score);
      int shift = 0;
      // Right-aligns the score by drawing digits from last to first, each 7 px further left: for
      // 345, '5' goes at 122, '4' at 115 and '3' at 108.
      for(int position = scoreText.length() - 1; position >= 0; position--) {
         this.model.tightFont.drawText(this.graphics, new StringBuffer().append(scoreText.charAt(position)).toString(), 122 - shift, 12, 1);
         shift += 7;
      }

      this.model.tightFont.drawText(this.graphics, new StringBuffer().append(this.playerState.lives).toString(), 146, 12, 1);
      this.model.tightFont.drawText(this.graphics, new StringBuffer().append(this.playerState.stage).toString(), 174, 12, 1);
   }

   /**
    * Two soft-key plates at y 203, left and right, each with its label.
    */
   private void drawButtons() {
      this.graphics.drawImage(buttonBar, 0, 203, Graphics.TOP | Graphics.LEFT);
      this.graphics.drawImage(buttonBar, 136, 203, Graphics.TOP | Graphics.LEFT);
      this.model.tightFont.drawText(this.graphics, "Opcje", 4, 205, 0);
      this.model.tightFont.drawText(this.graphics, "Bomba", 138, 205, 0);
   }

   /**
    * Draws one tile row from its ring-buffer slot. Example: 13 visible rows plus 3 extra give 16
    * slots, so row 20 uses slot 4. bottom is the row's lower edge in stage coordinates; render's
    * translation by scrollOffset turns that into screen position.
    */
   private void drawTile(int row) {
      int slot = row % (this.tilesVisible + extraRows);
      int bottom = this.baseY - row * this.tileHeight + 1;

      for(int column = 0; column < this.tilesAcross; ++column) {
         Image image;
         synchronized(this.tileImages[slot]) {
            image = this.tileImages[slot][column];
         }

         int x = column % this.tilesAcross * this.tileWidth;

         // A slot the tile thread has not filled yet is null; drawImage then throws, and
         // redLineIcon is drawn in its place.
         try {
            this.graphics.drawImage(image, x, bottom - this.tileHeight, Graphics.TOP | Graphics.LEFT);
         } catch (NullPointerException e) {
            this.graphics.drawImage(redLineIcon, x, bottom - this.tileHeight, Graphics.TOP | Graphics.LEFT);
         }
      }
   }

   /**
    * Explosion coordinates are centres; each frame image is offset by half its size.
    */
   private void drawExplosions() {
      for(int index = 0; index < this.explosions.size(); ++index) {
         Explosion explosion = (Explosion)this.explosions.elementAt(index);
         this.graphics.drawImage(Explosion.explosionFrames[explosion.state], explosion.x - Explosion.explosionFrames[explosion.state].getWidth() / 2, explosion.y - Explosion.explosionFrames[explosion.state].getHeight() / 2, Graphics.TOP | Graphics.LEFT);
      }
   }

   /**
    * Runs one frame in four guarded steps: phase control, simulation, dialog opening and
    * rendering. Each step catches its own exceptions, so a failure in one does not skip the
    * others. The return value is endFrame() while dialogs may open (flags[1]) and true otherwise.
    * Null and index errors escaping the steps also end the frame and return true.
    */
   public final boolean tick() {
      // Snapshots taken at frame start: a dialog cleared during this frame still blocks opening
      // another until the next tick, and the dirty state decides whether the game is drawn behind
      // a new dialog.
      ChoiceForm shownDialog = this.currentDialog;
      boolean backdrop = this.dirty;

      try {
         this.beginFrame();
         if(this.now == -1L) {
            this.now = this.currentTime;
         }

         this.previousNow = this.now;
         this.now = this.currentTime;
         // Nothing runs until a level is loaded, apart from the frame bracket and clock update.
         if(this.currentLevel == null) {
            this.endFrame();
            return false;
         }

         try {
            // Commands only take effect while commandDirty is true; phase 15 clears it so nothing
            // interrupts an open dialog. -54, -53 and -52 return to play, -51 runs post-load
            // checks, -50 waits for loading, 51 marks loading, 53 shows the next-level spinner,
            // and 54 opens dialogs.
            if(this.commandDirty) {
               Byte currentCommand = this.command;
               if(this.lastCommand != currentCommand) {
                  this.lastCommand = currentCommand;
                  switch(currentCommand.byteValue()) {
                  case -54:
                     this.gamePhase = new Byte((byte)13);
                     this.gameScreen.inputBlocked = false;
                     break;
                  case -53:
                     this.gamePhase = new Byte((byte)13);
                     this.gameScreen.inputBlocked = false;
                     this.colorCycle = null;
                     break;
                  case -52:
                     this.gamePhase = new Byte((byte)13);
                     this.gameScreen.inputBlocked = false;
                     break;
                  case -51:
                     this.gamePhase = new Byte((byte)12);
                     break;
                  case -50:
                     this.gamePhase = new Byte((byte)10);
                     break;
                  case 51:
                     this.gamePhase = new Byte((byte)11);
                     break;
                  case 53:
                     this.gamePhase = new Byte((byte)14);
                     this.colorCycle = new int[]{0xF58926, 0xDB7C23, 0xC26E1F, 0xA85F1B, 0x8F5117, 0x754213, 0x5C340F, 0x42260B};
                     this.colorCount = this.colorCycle.length;
                     break;
                  case 54:
                     this.gamePhase = new Byte((byte)15);
                     break;
                  default:
                     break;
                  }
               }

               Byte phase = this.gamePhase;
               if(this.lastGamePhase != phase) {
                  this.lastGamePhase = phase;
                  this.activeGamePhase = phase.byteValue();
                  // Entering the dialog phase queues -40, which phase 15 handles in this same tick
                  // and which clears commandDirty.
                  if(this.activeGamePhase == 15) {
                     this.pendingEvent = new Byte((byte)-40);
                  }

                  this.firstFrame = false;
               }
            }

            switch(this.activeGamePhase) {
            case 10: {
               this.flags[0] = false;
               this.flags[1] = false;
               this.flags[2] = false;
               // While loading, command 51 moves to phase 11. Otherwise only a new true object in
               // loaded, written at the end of goToStage, moves on to phase 12.
               if(this.isLoading()) {
                  this.command = new Byte((byte)51);
                  break;
               }

               Boolean isLoaded = this.loaded;
               if(this.lastLoaded != isLoaded) {
                  this.lastLoaded = isLoaded;
                  if(isLoaded.booleanValue()) {
                     this.command = new Byte((byte)-51);
                  }
               }
               break;
            }
            case 11:
               this.flags[0] = false;
               this.flags[1] = false;
               this.flags[2] = true;
               if(this.isLoading()) {
                  this.levelPhase = 0;
                  break;
               }

               this.command = new Byte((byte)-51);
               break;
            // Post-load checks: a fresh state when no lives remain, then the comeback offer, then
            // play. When targetStage has changed it breaks first, so -52 is issued on the next
            // tick.
            case 12: {
               this.flags[0] = false;
               this.flags[1] = false;
               this.flags[2] = true;
               if(this.playerState.lives <= 0) {
                  this.playerState = null;
                  this.playerState = new PlayerState();
                  this.model.playerState.copyFrom(this.playerState);
                  this.model.post(17, redrawLock);
               }

               Integer target = this.targetStage;
               if(this.lastTargetStage != target) {
                  this.lastTargetStage = target;
                  // Example: crashing on stage 9 with stage 5 saved reloads 5, and 9 >= 5 + 4
                  // offers the way back; a crash on stage 8 gives no offer.
                  if(target.intValue() >= this.playerState.stage + 4) {
                     this.queueDialog((byte)13, (byte)1);
                  }
                  break;
               }

               // The first time play starts in this screen, sound is offered unless already on;
               // queueDialog then replaces -52 with 54.
               this.command = new Byte((byte)-52);
               if(!this.startedOnce) {
                  this.startedOnce = true;
                  if(!this.soundOn) {
                     this.queueDialog((byte)30, (byte)2);
                  }
               }
               break;
            }
            // Active play. Example with a play height of 200, 16-pixel tiles and endY 1000:
            // levelPhase is 0 below an offset of 800 and 1 from 800 to 999, and the bridge pass
            // starts at 1000. nearLevelEnd turns true above 736, which is four tile rows before
            // the next level shows.
            case 13: {
               this.flags[0] = true;
               this.flags[1] = false;
               this.flags[2] = true;
               long offset = this.scrollOffset;
               Level level = this.currentLevel;
               this.passingBridge = false;
               if(offset + this.playHeight < level.endY) {
                  this.levelPhase = 0;
               } else if(offset < level.endY) {
                  this.levelPhase = 1;
               } else {
                  this.passingBridge = true;
                  this.levelPhase = 1;
               }

               if(offset + this.playHeight + (this.tileHeight << 2) > this.currentLevel.endY) {
                  this.nearLevelEnd = true;
               } else {
                  this.nearLevelEnd = false;
               }

               // signInView compares the hero's y with a point 29 px past endY, converted to
               // screen rows, and is true within one play height.
               if(Math.abs(this.baseY - this.currentLevel.endY + 29 + offset - this.hero.y) < this.playHeight) {
                  this.signInView = true;
               } else {
                  this.signInView = false;
               }

               if(offset > this.currentLevel.endY - this.screenHeight) {
                  this.bridgeInRange = true;
               } else {
                  this.bridgeInRange = false;
               }

               // If the next level is not ready near the end of this one, play stops and phase 14
               // shows the spinner until it arrives.
               if(this.nearLevelEnd && this.nextLevel == null) {
                  this.flags[0] = false;
                  this.flags[1] = false;
                  this.flags[2] = true;
                  this.gameScreen.inputBlocked = true;
                  this.command = new Byte((byte)53);
               }

               if(this.firstFrame) {
                  this.hudChecked = false;
               }

               this.firstFrame = true;
               break;
            }
            // Loading spinner. The colour index advances every 150 ms, wrapping at colorCount, and
            // the eight dots get successive colours, which makes the colours rotate. When
            // nextLevel appears, play resumes in rest mode with 1.5 seconds of immunity.
            case 14: {
               this.flags[0] = false;
               this.flags[1] = false;
               this.flags[2] = false;
               this.model.smallFont.drawText(this.graphics, "Czekaj, wczytuj\u0119 nast\u0119pny etap...", this.screenWidth >> 1, this.screenHeight >> 1, 2);
               Graphics g = this.graphics;
               long time = this.model.now();
               if(time >= this.nextColorTime) {
                  this.nextColorTime = time + 150L;
                  ++this.colorIndex;
                  if(this.colorIndex >= this.colorCount) {
                     this.colorIndex %= this.colorCount;
                  }
               }

               // spinning loading indicator
               g.translate(this.screenWidth >> 1, this.screenHeight - 21);
               g.setColor(this.colorCycle[(this.colorIndex + 1) % this.colorCount]);
               g.fillRoundRect(0, -10, 7, 7, 7, 7);
               g.setColor(this.colorCycle[(this.colorIndex + 2) % this.colorCount]);
               g.fillRoundRect(-7, -7, 7, 7, 7, 7);
               g.setColor(this.colorCycle[(this.colorIndex + 3) % this.colorCount]);
               g.fillRoundRect(-10, 0, 7, 7, 7, 7);
               g.setColor(this.colorCycle[(this.colorIndex + 4) % this.colorCount]);
               g.fillRoundRect(-7, 7, 7, 7, 7, 7);
               g.setColor(this.colorCycle[(this.colorIndex + 5) % this.colorCount]);
               g.fillRoundRect(0, 10, 7, 7, 7, 7);
               g.setColor(this.colorCycle[(this.colorIndex + 6) % this.colorCount]);
               g.fillRoundRect(7, 7, 7, 7, 7, 7);
               g.setColor(this.colorCycle[(this.colorIndex + 7) % this.colorCount]);
               g.fillRoundRect(10, 0, 7, 7, 7, 7);
               g.setColor(this.colorCycle[(this.colorIndex + 8) % this.colorCount]);
               g.fillRoundRect(7, -7, 7, 7, 7, 7);
               g.translate(-this.screenWidth >> 1, -this.screenHeight + 21);
               if(this.nextLevel != null) {
                  this.gameScreen.inputBlocked = false;
                  this.resetFlags();
                  this.queuedMode = new Byte((byte)10);
                  this.immunityMs = new Integer(1500);
                  this.command = new Byte((byte)-53);
               }
               break;
            }
            // Dialog phase. -43 (nothing to show) returns to play. -42 (dialog closed) returns to
            // play unless a different command was written meanwhile, in which case that command is
            // processed next. -41 (dialog just opened) chooses whether to draw the game behind it.
            case 15: {
               this.drawBehindDialog = false;
               Byte event = this.pendingEvent;
               if(this.lastEvent != event) {
                  this.lastEvent = event;
                  switch(event.byteValue()) {
                  case -43:
                     this.commandDirty = true;
                     this.command = new Byte((byte)-54);
                     break;
                  case -42: {
                     Byte currentCommand = this.command;
                     if(this.lastCommand != currentCommand) {
                        this.commandDirty = true;
                        break;
                     }

                     this.command = new Byte((byte)-54);
                     this.commandDirty = true;
                     break;
                  }
                  case -41:
                     this.drawBehindDialog = backdrop;
                     break;
                  case -40:
                     this.commandDirty = false;
                     break;
                  default:
                     break;
                  }
               }

               this.flags[0] = false;
               this.flags[1] = true;
               this.flags[2] = this.drawBehindDialog;
               break;
            }
            default:
               break;
            }
         } catch (Exception e) {
            e.printStackTrace();
         }

         try {
            if(this.flags[0]) {
               // Milliseconds since the previous frame; every time-based update below is scaled by
               // it.
               this.frameDelta = (int)(this.now - this.previousNow);
               // A resume to 10 from another mode remembers that mode in previousMode. A queued
               // 111 becomes 10 with previousMode 11, so the next key restarts active play.
               Byte queued = this.queuedMode;
               if(this.lastQueuedMode != queued) {
                  this.lastQueuedMode = queued;
                  if(queued.byteValue() == 10 && this.mode != 10) {
                     this.previousMode = this.mode;
                  }

                  this.mode = queued.byteValue();
                  if(this.mode == 111) {
                     this.mode = 10;
                     this.previousMode = 11;
                  }
               }

               // Hands over to the preloaded level once the bridge has scrolled past: the stage
               // number rises, the next level becomes current and the stage after it starts
               // preloading.
               if(this.passingBridge) {
                  this.passingBridge = false;
                  this.levelPhase = 0;
                  int passed;
                  int newStage = (passed = this.playerState.stage) + 1;
                  this.playerState.stage = newStage;
                  int passedHeight = this.currentLevel.height;
                  this.currentLevel = null;
                  this.currentLevel = this.nextLevel;
                  this.nextLevel = null;
                  this.startPreload(newStage + 1);
                  this.nextLevelRow += passedHeight;
                  // Leaving stage 1 shows an info dialog. With autoSave on, every new stage is
                  // saved. Otherwise a save only happens at save points, recognised when
                  // nextSavePoint(passed - 1) equals the stage just passed; any other stage shows
                  // a warning naming nextSaveStage.
                  if(passed == 1) {
                     this.queueDialog((byte)24, (byte)2);
                  } else if(this.playerState.autoSave) {
                     this.playerState.savedStage = newStage;
                     this.model.playerState.copyFrom(this.playerState);
                     this.model.post(17, redrawLock);
                  } else {
                     this.playerState.nextSaveStage = PlayerState.nextSavePoint(passed);
                     if(PlayerState.nextSavePoint(passed - 1) == passed) {
                        this.playerState.savedStage = newStage;
                        this.model.playerState.copyFrom(this.playerState);
                        this.model.post(17, redrawLock);
                        this.queueDialog((byte)25, (byte)2);
                     } else {
                        this.queueDialog((byte)26, (byte)2);
                     }
                  }
               }

               // Sweeps off-screen objects once per eighth of the level length scrolled: with a
               // length of 800, about every 100 px.
               this.tileTick += this.scrollDelta;
               if(this.tileTick >= this.currentLevel.length >> 3) {
                  this.tileTick = 0;
                  this.currentLevel.objects.removeOffscreen();
               }

               this.currentLevel.objects.updateBounds();
               if(this.nextLevel != null) {
                  this.nextLevel.objects.updateBounds();
               }

               // Counts only explosions added during this frame's simulation.
               this.explosionCount = 0;
               boolean running;
               switch(this.mode) {
               case 10:
               case 11:
               case 12:
               case 13:
                  running = true;
                  break;
               default:
                  running = false;
                  break;
               }

               if(running) {
                  this.currentLevel.update(this.frameDelta);
                  this.currentLevel.update();
               }

               // Outside active play the motion anchors follow the current position, so nothing
               // jumps when play resumes.
               if(this.mode != 11) {
                  this.resetMotion();
               }

               // Objects near the bridge are populated once, when it comes into range and the
               // current level has no road yet.
               if(this.bridgeInRange && this.currentLevel.road == null) {
                  this.currentLevel.populate();
               }

               // A new bomb request object triggers exactly one blast per press; release objects
               // are only recorded.
               if(this.mode == 11) {
                  Boolean bomb = this.bombRequest;
                  if(this.lastBomb != bomb) {
                     this.lastBomb = bomb;
                     this.detonateBomb(this.levelPhase);
                  } else {
                     Boolean released = this.bombRelease;
                     if(this.lastBombRelease != released) {
                        this.lastBombRelease = released;
                     }
                  }
               }

               // A new fire request starts continuous fire and a new release stops it and resets
               // the cooldown. Only one missile is in flight at a time, spawned when the cooldown
               // has run out and ammo remains.
               if(this.mode == 11) {
                  Boolean fire = this.fireRequest;
                  if(this.lastFire != fire) {
                     this.lastFire = fire;
                     this.firing = true;
                  } else {
                     Boolean released = this.fireRelease;
                     if(this.lastFireRelease != released) {
                        this.lastFireRelease = released;
                        this.firing = false;
                        Missile.resetCooldown();
                     }
                  }

                  if(this.firing && this.missile == null && Missile.getCooldown() <= 0) {
                     if(this.playerState.ammo > 0) {
                        this.missile = new Missile(this, this.hero, this.scrollOffset);
                        this.playerState.addAmmo(-1);
                     }
                  }
               }

               // The missile is checked again after move before hit tests. A bank hit just removes
               // it; otherwise objects and the bridge are tested.
               if((this.mode == 11 || this.mode == 12) && this.missile != null) {
                  this.missile.move(this.frameDelta);
                  if(this.missile != null) {
                     if(this.checkMissileBankCollision()) {
                        this.missile = null;
                     }

                     if(this.missile != null) {
                        this.checkMissileHits(this.levelPhase);
                     }
                  }
               }

               if(this.mode == 11 && Missile.getCooldown() > 0) {
                  Missile.reduceCooldown(this.frameDelta);
               }

               if(this.mode == 10 || this.mode == 11 || this.mode == 12) {
                  this.updateExplosions(this.frameDelta);
               }

               // Fuel drops 4 per millisecond while playing or crashing, so a full 100000 tank
               // lasts 25 seconds without refuelling.
               if(this.mode == 11 || this.mode == 12) {
                  this.playerState.addFuel(this.frameDelta * -4);
               }

               // Running dry costs a life and opens the fuel offer. Hero state 3 holds mode 12
               // until that offer is resolved; declining sets state 2, and the crash then plays
               // out.
               if(this.mode == 11 && this.playerState.fuel <= 0) {
                  this.playerState.addLives(-1);
                  this.model.playerState.copyFrom(this.playerState);
                  this.model.post(17, redrawLock);
                  this.hero.state = 3;
                  this.queuedMode = new Byte((byte)12);
                  this.queueDialog((byte)10, (byte)1);
               }

               // A new immunity object restarts the hero's immunity timer and makes it immune
               // (state 1).
               if(this.mode == 10 || this.mode == 11) {
                  Integer delay = this.immunityMs;
                  if(this.lastImmunityMs != delay) {
                     this.lastImmunityMs = delay;
                     this.hero.setImmunityTime(delay.intValue());
                     this.hero.state = 1;
                  }
               }

               if(this.mode == 11 && this.hero.state == 1) {
                  this.hero.reduceImmunityTime(this.frameDelta);
                  if(this.hero.getImmunityTime() <= 0) {
                     this.hero.state = 0;
                  }
               }

               if(this.mode == 11) {
                  // sideways movement
                  Boolean left = this.leftRequest;
                  // A left change is handled before a right change. When both change in the same
                  // frame, the right one is seen on the next frame because lastRight is still
                  // stale.
                  if(this.lastLeft != left) {
                     this.lastLeft = left;
                     // Left press. From rest it starts accelerating left from zero with a 300 ms
                     // ramp. During a left slide it brakes the slide and accelerates again. While
                     // pushing right it turns the push into a slide; during a right slide it
                     // brakes that slide and ramps up again.
                     if(left.booleanValue()) {
                        switch(this.leftMotion) {
                        case 10:
                        case 12:
                           switch(this.rightMotion) {
                           case 20:
                              if(this.leftMotion == 10) {
                                 this.accelLimit = 300;
                                 this.velocity = 0.0F;
                              } else if(this.leftMotion == 12) {
                                 this.reverseBrake(this.now);
                              }

                              this.slideStart = this.now;
                              break;
                           case 21:
                              if(this.leftMotion == 10) {
                                 this.accelerate(this.now);
                                 this.rightMotion = 22;
                                 break;
                              }

                              if(this.leftMotion == 12) {
                                 this.reverseBrake(this.now);
                                 this.slideStart = this.now;
                                 this.rightMotion = 20;
                              }
                              break;
                           default:
                              break;
                           }

                           this.leftMotion = 11;
                           break;
                        default:
                           break;
                        }
                     } else {
                        // Left release: an active left push becomes a leftward slide, unless a
                        // rightward slide is in progress.
                        switch(this.rightMotion) {
                        case 20:
                           if(this.leftMotion == 11) {
                              this.decelerate(this.now);
                              this.leftMotion = 12;
                           }
                           break;
                        case 22:
                           this.leftMotion = 10;
                           break;
                        default:
                           break;
                        }
                     }
                  } else {
                     Boolean right = this.rightRequest;
                     if(this.lastRight != right) {
                        this.lastRight = right;
                        // Right press, mirroring the left press with brake and decelerate in place
                        // of reverseBrake and accelerate.
                        if(right.booleanValue()) {
                           switch(this.rightMotion) {
                           case 20:
                           case 22:
                              switch(this.leftMotion) {
                              case 10:
                                 if(this.rightMotion == 20) {
                                    this.accelLimit = 300;
                                    this.velocity = 0.0F;
                                 } else if(this.rightMotion == 22) {
                                    this.brake(this.now);
                                 }

                                 this.slideStart = this.now;
                                 break;
                              case 11:
                                 if(this.rightMotion == 20) {
                                    this.decelerate(this.now);
                                    this.leftMotion = 12;
                                    break;
                                 }

                                 if(this.rightMotion == 22) {
                                    this.brake(this.now);
                                    this.slideStart = this.now;
                                    this.leftMotion = 10;
                                 }
                                 break;
                              default:
                                 break;
                              }

                              this.rightMotion = 21;
                              break;
                           default:
                              break;
                           }
                        } else {
                           switch(this.leftMotion) {
                           case 10:
                              if(this.rightMotion == 21) {
                                 this.accelerate(this.now);
                                 this.rightMotion = 22;
                              }
                              break;
                           case 12:
                              this.rightMotion = 20;
                              break;
                           default:
                              break;
                           }
                        }
                     }
                  }

                  // Applies rightward motion to hero.x from the anchors. Example with velocity 0
                  // and accelLimit 300: at 100 ms x is baseX + lateralAccel × 5000, and after 300
                  // ms it grows linearly at maxLateralSpeed.
                  switch(this.rightMotion) {
                  case 21:
                     if(this.leftMotion != 12) {
                        long elapsed;
                        if((elapsed = this.now - this.slideStart) < this.accelLimit) {
                           this.hero.x = (int)(this.hero.baseX + this.velocity * elapsed + Hero.lateralAccel * elapsed * elapsed / 2.0F);
                           break;
                        }

                        this.hero.x = (int)(this.hero.baseX + this.velocity * this.accelLimit + Hero.lateralAccel * this.accelLimit * this.accelLimit / 2.0F + Hero.maxLateralSpeed * (elapsed - this.accelLimit));
                     }
                     break;
                  case 22: {
                     long elapsed;
                     // During a slide, x follows a decelerating curve. Once slideLimit passes,
                     // baseX takes the stop point and the state returns to idle; if left is held,
                     // its ramp restarts from rest at the moment the slide ended.
                     if((elapsed = this.now - this.motionStart) < this.slideLimit) {
                        this.hero.x = (int)(this.hero.baseX + this.velocity * elapsed - Hero.lateralAccel * elapsed * elapsed / 2.0F);
                        break;
                     }

                     this.hero.baseX = (int)(this.hero.baseX + this.velocity * this.slideLimit - Hero.lateralAccel * this.slideLimit * this.slideLimit / 2.0F);
                     this.rightMotion = 20;
                     if(this.leftMotion == 11) {
                        this.slideStart = this.motionStart + this.slideLimit;
                        this.velocity = 0.0F;
                        this.accelLimit = 300;
                     }
                     break;
                  }
                  default:
                     break;
                  }

                  // Same two-stage rule for leftward motion, with the signs reversed.
                  switch(this.leftMotion) {
                  case 11:
                     if(this.rightMotion != 22) {
                        long elapsed;
                        if((elapsed = this.now - this.slideStart) < this.accelLimit) {
                           this.hero.x = (int)(this.hero.baseX - this.velocity * elapsed - Hero.lateralAccel * elapsed * elapsed / 2.0F);
                           break;
                        }

                        this.hero.x = (int)(this.hero.baseX - this.velocity * this.accelLimit - Hero.lateralAccel * this.accelLimit * this.accelLimit / 2.0F - Hero.maxLateralSpeed * (elapsed - this.accelLimit));
                     }
                     break;
                  case 12: {
                     long elapsed;
                     if((elapsed = this.now - this.motionStart) < this.slideLimit) {
                        this.hero.x = (int)(this.hero.baseX - this.velocity * elapsed + Hero.lateralAccel * elapsed * elapsed / 2.0F);
                        break;
                     }

                     this.hero.baseX = (int)(this.hero.baseX - this.velocity * this.slideLimit + Hero.lateralAccel * this.slideLimit * this.slideLimit / 2.0F);
                     this.leftMotion = 10;
                     if(this.rightMotion == 21) {
                        this.slideStart = this.motionStart + this.slideLimit;
                        this.velocity = 0.0F;
                        this.accelLimit = 300;
                     }
                     break;
                  }
                  default:
                     break;
                  }

                  // forward speed and turbo
                  Boolean turbo = this.speedUpRequest;
                  // On a turbo press, the distance covered in the current segment is folded into
                  // distanceOffset and a ramp toward turbo speed begins. From cruise the ramp
                  // takes 500 ms. When braking, it restarts from the reduced speed, with
                  // speedLimit set to the time needed to reach turbo. Repeated presses while
                  // already accelerating are ignored.
                  if(this.lastSpeedUp != turbo) {
                     this.lastSpeedUp = turbo;
                     if(turbo.booleanValue()) {
                        if(!this.accelerating) {
                           this.accelerating = true;
                           if(this.speedState == 30) {
                              long elapsed = Math.abs(this.now - this.speedBase);
                              this.distanceOffset += (int)Math.abs(Hero.baseSpeed * elapsed);
                              this.speed = Hero.baseSpeed;
                              this.speedLimit = 500;
                           } else if(this.speedState == 32) {
                              long elapsed = Math.abs(this.now - this.brakeStart);
                              this.distanceOffset += (int)Math.abs(this.speed * elapsed - Hero.speedAccel * elapsed * elapsed / 2.0F);
                              this.speed -= Math.abs(Hero.speedAccel * elapsed);
                              this.speedLimit = (int)Math.abs((Hero.turboSpeed - this.speed) / Hero.speedAccel);
                           }

                           this.speedStart = this.now;
                           this.speedState = 31;
                        }
                     } else {
                        this.accelerating = false;
                        // On release, the turbo segment covered so far is folded into
                        // distanceOffset and braking toward base speed begins. brakeLimit is the
                        // time needed to lose the extra speed: 500 ms from full turbo.
                        if(this.speedState == 31) {
                           long elapsed;
                           if((elapsed = Math.abs(this.now - this.speedStart)) < this.speedLimit) {
                              this.distanceOffset += (int)Math.abs(this.speed * elapsed + Hero.speedAccel * elapsed * elapsed / 2.0F);
                              this.speed += Math.abs(Hero.speedAccel * elapsed);
                              this.brakeLimit = (int)Math.abs((this.speed - Hero.baseSpeed) / Hero.speedAccel);
                           } else {
                              this.distanceOffset += (int)Math.abs(this.speed * this.speedLimit + Hero.speedAccel * this.speedLimit * this.speedLimit / 2.0F + Hero.turboSpeed * (elapsed - this.speedLimit));
                              this.speed = Hero.turboSpeed;
                              this.brakeLimit = 500;
                           }

                           this.brakeStart = this.now;
                           this.speedState = 32;
                        }
                     }
                  }

                  int position = 5;
                  switch(this.speedState) {
                  // Example of the cruise formula: with distanceOffset 50, speedBase 1000 and now
                  // 1400, position is 50 + 400 × baseSpeed. When braking ends, distanceOffset and
                  // speedBase move to the end of braking, so cruising continues seamlessly in the
                  // next case.
                  case 32: {
                     long elapsed;
                     if((elapsed = Math.abs(this.now - this.brakeStart)) < this.brakeLimit) {
                        position = (int)Math.abs(this.distanceOffset + this.speed * elapsed - Hero.speedAccel * elapsed * elapsed / 2.0F);
                        break;
                     }

                     this.distanceOffset = (int)Math.abs(this.distanceOffset + this.speed * this.brakeLimit - Hero.speedAccel * this.brakeLimit * this.brakeLimit / 2.0F);
                     this.speedBase = Math.abs(this.brakeStart + this.brakeLimit);
                     this.speedState = 30;
                  }
                  // slowing down is over, continue at base speed
                  case 30: {
                     long elapsed = Math.abs(this.now - this.speedBase);
                     position = (int)Math.abs(this.distanceOffset + elapsed * Hero.baseSpeed);
                     break;
                  }
                  case 31: {
                     long elapsed;
                     if((elapsed = Math.abs(this.now - this.speedStart)) < this.speedLimit) {
                        position = (int)Math.abs(this.distanceOffset + this.speed * elapsed + Hero.speedAccel * elapsed * elapsed / 2.0F);
                        break;
                     }

                     position = (int)Math.abs(this.distanceOffset + this.speed * this.speedLimit + Hero.speedAccel * this.speedLimit * this.speedLimit / 2.0F + Hero.turboSpeed * (elapsed - this.speedLimit));
                     break;
                  }
                  default:
                     break;
                  }

                  // scrollOffset always takes the new position; scrollDelta is only updated when
                  // that position has not gone backwards.
                  if(position >= this.scrollOffset) {
                     this.previousScroll = this.scrollOffset;
                     this.scrollOffset = position;
                     this.scrollDelta = this.scrollOffset - this.previousScroll;
                  } else {
                     this.previousScroll = this.scrollOffset;
                     this.scrollOffset = position;
                  }
               }

               // Bank collision is tested before object collision; a crash costs a life, saves,
               // starts mode 12 with hero state 2, and explodes the hero.
               if(this.mode == 11) {
                  boolean crashed;
                  if(this.checkBankCollision()) {
                     crashed = true;
                  } else if(this.checkHeroCollision()) {
                     crashed = true;
                  } else {
                     crashed = false;
                  }

                  if(crashed) {
                     this.playerState.addLives(-1);
                     this.model.playerState.copyFrom(this.playerState);
                     this.model.post(17, redrawLock);
                     this.queuedMode = new Byte((byte)12);
                     this.hero.state = 2;
                     this.addExplosion(this.hero.x, this.hero.y);
                     this.model.vibrate(500);
                  }
               }

               // Two or more explosions in one frame vibrate for 250 ms each, e.g. 750 ms for
               // three, and play track 2 instead of track 1.
               if(this.explosionCount >= 2) {
                  this.model.vibrate(250 * this.explosionCount);
               }

               if(this.soundOn) {
                  if(this.explosionCount >= 2) {
                     if(this.soundPlayer != null) {
                        this.soundPlayer.selectTrack(2);
                     }
                  } else if(this.explosionCount > 0 && this.soundPlayer != null) {
                     this.soundPlayer.selectTrack(1);
                  }
               }

               // Input is open while resting or playing and blocked while a crash or game over
               // plays out.
               switch(this.mode) {
               case 10:
                  this.gameScreen.inputBlocked = false;
                  break;
               case 11:
                  this.gameScreen.inputBlocked = false;
                  break;
               case 12: {
                  this.gameScreen.inputBlocked = true;
                  boolean explosionsDone = true;
                  if(!this.explosions.isEmpty()) {
                     explosionsDone = false;
                  }

                  // The crash ends once hero state is 2 and every explosion has finished: mode 13
                  // begins and the undo offer (dialog 11) is queued.
                  if(this.hero.state != 3 && this.hero.state == 2 && explosionsDone) {
                     this.queuedMode = new Byte((byte)13);
                     this.targetStage = new Integer(this.playerState.stage);
                     this.queueDialog((byte)11, (byte)1);
                  }
                  break;
               }
               // Game-over covering: hiddenRows rises once per frame until it reaches tilesVisible
               // + 1, when render draws no tile rows. Then the last-chance offer is queued, and
               // the current state is kept in spareState while the player gets a fresh one.
               case 13: {
                  this.gameScreen.inputBlocked = true;
                  boolean covered = true;
                  if(this.hiddenRows <= this.tilesVisible) {
                     covered = false;
                     ++this.hiddenRows;
                  }

                  if(covered) {
                     this.targetStage = new Integer(this.playerState.stage);
                     this.queueDialog((byte)12, (byte)1);
                     this.spareState = this.playerState;
                     this.playerState = null;
                     this.playerState = new PlayerState();
                     this.model.playerState.copyFrom(this.playerState);
                     this.model.post(17, redrawLock);
                  }
                  break;
               }
               default:
                  break;
               }
            } else {
               this.resetMotion();
            }
         } catch (Exception e) {
            e.printStackTrace();
         }

         try {
            // At most one dialog opens per tick, and none opens if one was showing when the frame
            // began. Slots are read in priority order A, B, C, and each consumes its pending
            // object when read.
            if(this.flags[1] && shownDialog == null) {
               byte code;
               Byte codeA = this.dialogCodeA;
               if(this.lastDialogCodeA != codeA) {
                  this.lastDialogCodeA = codeA;
                  code = codeA.byteValue();
               } else {
                  Byte codeB = this.dialogCodeB;
                  if(this.lastDialogCodeB != codeB) {
                     this.lastDialogCodeB = codeB;
                     code = codeB.byteValue();
                  } else {
                     Byte codeC = this.dialogCodeC;
                     if(this.lastDialogCodeC != codeC) {
                        this.lastDialogCodeC = codeC;
                        code = codeC.byteValue();
                     } else {
                        code = 0;
                     }
                  }
               }

               // Code 0 means nothing was queued, so -43 sends the dialog phase straight back to
               // play.
               if(code != 0) {
                  ChoiceForm created;
                  switch(code) {
                  case -23: {
                     String text = "Czy doda\u0107 do magazynka dodatkowe " + this.playerState.magazineSize + " naboj\u00f3w?";
                     if(this.playerState.magazineSize < 18) {
                        text = text + " Jako bonus dostaniesz dodatkowy nab\u00f3j!";
                     }

                     created = ChoiceForm.create(this.gameScreen, code, text, M.yesNoLabels);
                     break;
                  }
                  case -22:
                     created = ChoiceForm.create(this.gameScreen, code, "Sir, ile bomb potrzeba?", M.bombOfferLabels);
                     break;
                  case -10:
                     created = ChoiceForm.create(this.gameScreen, code, "Podes\u0142a\u0107 cystern\u0119 Boeing KC-135, kt\u00f3ra uzupe\u0142ni paliwo pod sam korek?", M.fuelOfferLabels);
                     break;
                  case 1:
                     // The fourth options entry is relabelled each time to match the current sound
                     // state.
                     M.optionLabels[3] = this.soundOn ? "Wy\u0142\u0105cz d\u017awi\u0119ki" : "W\u0142\u0105cz d\u017awi\u0119ki";
                     created = ChoiceForm.create(this.gameScreen, code, "", M.optionLabels);
                     break;
                  case 2:
                     created = ChoiceForm.create(this.gameScreen, code, "Czy na pewno chcesz przerwa\u0107 gr\u0119? Po wznowieniu cofniesz si\u0119 do pocz\u0105tku ostatnio zapisanego etapu.", M.noYesLabels, 1);
                     break;
                  case 3:
                     created = ChoiceForm.create(this.gameScreen, code, "Czy na pewno chcesz zresetowa\u0107 gr\u0119? Utracisz zapisan\u0105 gr\u0119 i znowu rozpoczniesz w delcie Rzeki!", M.noYesLabels);
                     break;
                  case 4:
                     created = ChoiceForm.create(this.gameScreen, code, "\u0141aduj\u0119 kolejny etap. Czekaj...", null);
                     break;
                  case 10:
                     created = ChoiceForm.create(this.gameScreen, code, "Koniec paliwa! Zatankowa\u0107 awaryjnie do pe\u0142na? Bonusowo dostaniesz 10% wi\u0119ksz\u0105 szybko\u015b\u0107 tankowania!", M.fuelOfferLabels);
                     break;
                  case 11:
                     created = ChoiceForm.create(this.gameScreen, code, "Giniesz! Chcesz to cofn\u0105\u0107 i zacz\u0105\u0107 od tego miejsca? Odzyskasz \u017cycie i powr\u00f3cisz z pe\u0142nym bakiem paliwa!", M.yesNoLabels);
                     break;
                  case 12:
                     created = ChoiceForm.create(this.gameScreen, code, "Koniec \u017cy\u0107, cofasz si\u0119 do pocz\u0105tku! Na szcz\u0119\u015bcie chwil\u0119 przed \u015bmierci\u0105 gra zosta\u0142a zapisana. Chcesz j\u0105 wczyta\u0107 i gra\u0107 dalej? Otrzymasz nowe \u017cycia (+1 bonusowo).", M.yesNoLabels);
                     break;
                  case 13: {
                     String text = "Cofa Ci\u0119 do " + this.playerState.stage + " etapu! Czy chcesz z powrotem znale\u017a\u0107 si\u0119 w " + this.targetStage.intValue() + " etapie?";
                     created = ChoiceForm.create(this.gameScreen, code, text, M.yesNoLabels);
                     break;
                  }
                  case 20:
                     created = ChoiceForm.create(this.gameScreen, code, "Chcesz lata\u0107 jak po RedBullu? Uaktywni\u0107 Turbo?", M.yesNoLabels);
                     break;
                  case 21:
                     created = ChoiceForm.create(this.gameScreen, code, "W\u0142a\u015bnie chcesz u\u017cy\u0107 bomby pierwszy raz. Pami\u0119taj: jej eksplozja zabija wszystkich wrog\u00f3w kt\u00f3rych teraz widzisz, a nawet kilku poza horyzontem.", M.okLabels);
                     break;
                  case 22:
                     created = ChoiceForm.create(this.gameScreen, code, "Koniec bomb! Chcesz zdoby\u0107 bomby atomowe nim zrobi to Iran? Ile bomb chcesz dosta\u0107?", M.bombOfferLabels);
                     break;
                  case 23: {
                     String text = "Koniec amunicji! Czy chcesz dosta\u0107 " + this.playerState.magazineSize + " naboj\u00f3w?";
                     if(this.playerState.magazineSize < 18) {
                        text = text + " Jako bonus dostaniesz dodatkowy nab\u00f3j!";
                     }

                     created = ChoiceForm.create(this.gameScreen, code, text, M.yesNoLabels);
                     break;
                  }
                  case 24:
                     created = ChoiceForm.create(this.gameScreen, code, "To pocz\u0105tek drugiego etapu. Delta Rzeki za Tob\u0105, kieruj si\u0119 ku \u017ar\u00f3d\u0142om! Gdy dolecisz do trzeciego etapu, gra zostanie zapisana.", M.okLabels);
                     break;
                  case 25: {
                     String text = "Gra zapisana. Kolejny zapis dopiero po " + this.playerState.nextSaveStage + " etapie!";
                     created = ChoiceForm.create(this.gameScreen, code, text, M.okLabels);
                     break;
                  }
                  case 26: {
                     String text = "Uwaga! Kolejny zapis gry dopiero po " + this.playerState.nextSaveStage + " etapie. Uniknij tego, w\u0142\u0105cz AutoZapis po ka\u017cdym etapie!";
                     created = ChoiceForm.create(this.gameScreen, code, text, M.yesNoLabels);
                     break;
                  }
                  case 27: {
                     String text = "";
                     if(this.playerState.savedStage == 1) {
                        text = "Uwaga! Gra nie zosta\u0142a jeszcze zapisana. Czy chcesz w\u0142\u0105czy\u0107 AutoZapis?";
                     } else if(this.playerState.savedStage > 1) {
                        text = "Uwaga! Ostatnio zapisano gr\u0119 po " + (this.playerState.savedStage - 1) + " etapie. W\u0142\u0105cz AutoZapis, aby zapami\u0119ta\u0107 aktualny etap.";
                     }

                     created = ChoiceForm.create(this.gameScreen, code, text, M.yesNoLabels);
                     break;
                  }
                  case 30:
                     created = ChoiceForm.create(this.gameScreen, code, "Czy chcesz w\u0142\u0105czy\u0107 d\u017awi\u0119ki? W ka\u017cdej chwili mo\u017cesz to zmieni\u0107 w opcjach gry.", M.yesNoLabels);
                     break;
                  default:
                     created = null;
                     break;
                  }

                  // The dialog is only shown once handleEvent receives dialogLock; -41 lets phase
                  // 15 decide on drawing the game behind it.
                  this.currentDialog = created;
                  this.model.post(17, dialogLock);
                  this.pendingEvent = new Byte((byte)-41);
               } else {
                  this.pendingEvent = new Byte((byte)-43);
               }
            }
         } catch (Exception e) {
            e.printStackTrace();
         }

         try {
            if(this.flags[2]) {
               this.render();
            }
         } catch (Exception e) {
            e.printStackTrace();
         }

         // Rendering and dialog opening have already run; endFrame is always called on this path.
         return this.endFrame() || !this.flags[1];
      } catch (NullPointerException e) {
         e.printStackTrace();
         this.endFrame();
         return true;
      } catch (ArrayIndexOutOfBoundsException e) {
         e.printStackTrace();
         this.endFrame();
         return true;
      }
   }

   /**
    * Clears the play area, asks for new tile rows, and draws in layers: tiles in stage
    * coordinates, then level objects and missile, the hero in screen coordinates, explosions, and
    * finally the HUD and buttons outside the clip.
    */
   private void render() {
      int top = this.hudHeight;
      int height = this.screenHeight;
      this.graphics.setColor(0);
      this.graphics.fillRect(0, top, this.screenWidth, height);
      if(this.mode != 13) {
         int row;
         // Needed row is the first visible row plus tilesVisible + extraRows - 1: with
         // scrollOffset 100, 16-pixel tiles, 13 visible rows and 3 extra, 6 + 13 + 2 = 21. No rows
         // are requested during game-over covering.
         if((row = this.scrollOffset / this.tileHeight + this.tilesVisible + (extraRows - 1)) > this.maxTile) {
            this.maxTile = row;
            this.requestedRow = new Integer(row);
            synchronized(this.tileLock) {
               this.tileLock.notifyAll();
            }
         }
      }

      this.saveClip();
      this.graphics.clipRect(0, this.hudHeight, this.screenWidth, this.playHeight + 1);
      // The net shift for tiles is (0, scrollOffset). Objects, missile, hero and explosions are
      // drawn with the origin 88 px further right, so their x values are measured from that
      // column.
      this.graphics.translate(88, this.scrollOffset);
      this.graphics.translate(-88, 0);
      int firstRow;
      // Draws tilesVisible + 1 rows so a partly visible row is covered; each hidden row removes
      // one from the top of that range.
      for(int row = firstRow = this.scrollOffset / this.tileHeight; row <= firstRow + this.tilesVisible - this.hiddenRows; ++row) {
         this.drawTile(row);
      }

      this.graphics.translate(88, 0);
      this.currentLevel.objects.updateBounds();
      if(this.nextLevel != null) {
         this.nextLevel.objects.updateBounds();
      }

      this.drawLevels(this.levelPhase);
      if(this.missile != null) {
         this.missile.draw(this.graphics);
      }

      // The hero is drawn without the scroll shift, since hero.y is a screen position; hero state
      // 2 (crashed) is not drawn.
      this.graphics.translate(0, -this.scrollOffset);
      if(this.mode == 10 || this.mode == 11 || this.mode == 12) {
         byte heroState = this.hero.state;
         if(heroState != 2) {
            this.hero.drawHero(this.graphics, heroState);
         }
      }

      this.graphics.translate(0, this.scrollOffset);
      this.drawExplosions();
      this.restoreClip();
      this.drawHud();
      this.drawButtons();
   }

   /**
    * Loads the given stage on a new thread; the constructor and goToStage wait on levelLock until
    * currentLevel is set.
    */
   private void startLoader(int stage, Config config) {
      new Thread(new WorldLoader(this, stage, config)).start();
   }

   /**
    * Preloads the given stage on a new thread; phase 14 waits until nextLevel is set.
    */
   private void startPreload(int stage) {
      new Thread(new StepAdvancer(this, stage)).start();
   }

   /**
    * Declining the fuel offer turns the stall into a crash. Declining the undo offer reloads the
    * saved stage while lives remain, otherwise it starts game-over covering. Declining the
    * last-chance offer restarts from a fresh state.
    */
   private void onOfferDeclined(byte event) {
      switch(event) {
      case 10:
         this.queuedMode = new Byte((byte)12);
         this.hero.state = 2;
         return;
      case 11:
         if(this.playerState.lives > 0) {
            this.goToStage(this.playerState.savedStage);
            return;
         }
         this.queuedMode = new Byte((byte)13);
         return;
      case 12:
         this.restartStage();
         break;
      default:
         break;
      }
   }

   /**
    * Blocks input, and command 54 moves tick to the dialog phase. Slot 0 holds menu dialogs, slot
    * 1 crash and game-over offers, and slot 2 hints and purchases; a new object in a slot makes
    * the same code show again.
    */
   private void queueDialog(byte code, byte slot) {
      this.gameScreen.inputBlocked = true;
      this.command = new Byte((byte)54);
      switch(slot) {
      case 0:
         this.dialogCodeA = new Byte(code);
         return;
      case 1:
         this.dialogCodeB = new Byte(code);
         return;
      case 2:
         this.dialogCodeC = new Byte(code);
         break;
      default:
         break;
      }
   }

   /**
    * Seeds requestedRow with the same formula render uses, so the new worker starts with the rows
    * needed for the current offset.
    */
   private void startTileThread(int offset) {
      int row = offset / this.tileHeight + this.tilesVisible + (extraRows - 1);
      this.requestedRow = new Integer(row);
      this.preparedRow = -1;
      this.tileThread = new Thread(new RequestWorker(this));
      this.tileThread.start();
   }

   /**
    * Starts sound with five clips. Elsewhere, track 0 is selected after dialogs, 1 and 2 on
    * explosions, 3 on refuelling and 4 on ammo pickup.
    */
   private void startSound() {
      this.soundOn = true;
      String[] names;
      (names = new String[5])[0] = "stick";
      names[1] = "sexpl1";
      names[2] = "sexpls";
      names[3] = "sfuel";
      names[4] = "sreload";
      this.soundPlayer = new SoundPlayer(names);
      this.soundPlayer.raiseExplosionsVolume();
      if(this.soundPlayer != null) {
         this.soundPlayer.selectTrack(0);
      }
   }

   /**
    * Stops and drops the player; soundOn is left to the caller.
    */
   private void stopSound() {
      if(this.soundPlayer != null) {
         this.soundPlayer.requestStop();
         this.soundPlayer = null;
      }
   }

   /**
    * Static accessors give code outside this class access to the level factory and the private
    * row-tracking fields.
    */
   static Level createLevel(GameScreen game, int stage, Config config) {
      return new Level(game, stage, 0, config);
   }

   static Integer getHandledRow(GameScreen game) {
      return game.handledRow;
   }

   static Integer setHandledRow(GameScreen game, Integer value) {
      game.handledRow = value;
      return value;
   }

   static int getPreparedRow(GameScreen game) {
      return game.preparedRow;
   }

   static int getNextLevelRow(GameScreen game) {
      return game.nextLevelRow;
   }

   static int setPreparedRow(GameScreen game, int value) {
      game.preparedRow = value;
      return value;
   }
}
