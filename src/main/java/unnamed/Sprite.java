/*
 * Base game object: it has a world x, a y that scrolls with the world, an image picked by type
 * code, and half sizes for a box centred on x, y. The type code drives the rest: direction and
 * start position in the constructor, speed in applySpeed, spawn limit, first stage and score from
 * Config or fixed tables, and the target, scenery and mobile tests. x moves only by whole pixels,
 * and the fraction is kept in subPixel. Images are static and shared, so loadImages, plus the
 * Road, Tank and Missile loaders for their types, must run before a typed sprite is built.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {
    public int x;
    public int y;
    public int type;
    /**
     * Sign of movement along x: -1, 0 or +1. flip negates it together with the mirroring.
     */
    private int direction;
    public int counter = 0;
    /**
     * The part of a pixel not yet applied to x; it keeps its sign.
     */
    private float subPixel = 0.0f;
    /**
     * Half sizes are rounded down by the shift, so a 15-pixel image gives 7.
     */
    public int halfWidth;
    public int halfHeight;
    private boolean flipped;
    protected Image image;
    protected final GameScreen world;
    private static Image fastPlaneImage;
    private static Image ammoImage;
    public static Image fuelImage;
    private static Image heli1Image;
    private static Image heli2Image;
    private static Image uboatImage;
    private static Image ship1Image;
    private static Image ship2Image;
    private static Image springTreeImage;
    private static Image springTree1Image;
    private static Image desertCactusImage;
    private static Image desertBushImage;
    private static Image autumnPineImage;
    private static Image autumnRockImage;
    private static Image winterPineImage;
    private static Image winterFirImage;
    private static Image signImage;
    public static final int[] TYPE_ORDER = { 5, 6, 10, 11, 9, 4, 2, 1 };

    public static void loadImages() {
        fastPlaneImage = SubscriptionMidlet.loadImage("samolot_szybki");
        ammoImage = SubscriptionMidlet.loadImage("naboje");
        signImage = SubscriptionMidlet.loadImage("znak");
        desertBushImage = SubscriptionMidlet.loadImage("pustynia_krzak");
        desertCactusImage = SubscriptionMidlet.loadImage("pustynia_kaktus");
        heli1Image = SubscriptionMidlet.loadImage("heli1_RotA");
        heli2Image = SubscriptionMidlet.loadImage("heli2_RotA");
        fuelImage = SubscriptionMidlet.loadImage("paliwo");
        winterFirImage = SubscriptionMidlet.loadImage("zima_iglo");
        autumnPineImage = SubscriptionMidlet.loadImage("jesien_sosna");
        autumnRockImage = SubscriptionMidlet.loadImage("jesien_skala");
        springTreeImage = SubscriptionMidlet.loadImage("wiosna_drzewo");
        springTree1Image = SubscriptionMidlet.loadImage("wiosna_drzewo1");
        uboatImage = SubscriptionMidlet.loadImage("uboot");
        ship1Image = SubscriptionMidlet.loadImage("statek1");
        ship2Image = SubscriptionMidlet.loadImage("statek2");
        winterPineImage = SubscriptionMidlet.loadImage("zima_sosna");
    }

    public Sprite(final GameScreen world) {
        this.world = world;
    }

    /**
     * Reads the image size at once, so the type's image must already be loaded.
     */
    public Sprite(final GameScreen world, final int type, final int x, final int y) {
        this.world = world;
        this.type = type;
        this.x = x;
        this.y = y;
        this.flipped = false;
        this.image = getTypeImage(type);
        this.halfHeight = this.image.getHeight() >> 1;
        this.halfWidth = this.image.getWidth() >> 1;
        // Type 1 starts left of the playfield: at -88 - halfWidth, then a further scaled 30 and a
        // random amount up to 88 beyond that.
        if (type == 1) {
            this.x = -88 - this.halfWidth;
            this.x -= GameScreen.scaleLarge(30);
            this.x -= SubscriptionMidlet.randomInt(88);
        }
        switch (type) {
            case 2:
            case 3:
            case 4:
            case 8:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 22:
            case 23: {
                this.direction = 0;
                break;
            }
            // Type 1 starts at -1 and is flipped, so it travels at +1 and is drawn mirrored.
            case 1: {
                this.direction = -1;
                this.flip();
                break;
            }
            // About half of these are flipped, so they move at +1 and are drawn mirrored; the rest
            // move at -1.
            case 5:
            case 6:
            case 9:
            case 10:
            case 11: {
                this.direction = -1;
                if (SubscriptionMidlet.randomInt(2) == 0) {
                    this.flip();
                    break;
                }
                break;
            }
            case 7: {
                this.direction = 1;
                break;
            }
        }
    }

    /**
     * The copy takes every field, image reference included, so both sprites draw the same shared
     * Image.
     */
    public Sprite(final Sprite other) {
        this.world = other.world;
        this.x = other.x;
        this.y = other.y;
        this.type = other.type;
        this.direction = other.direction;
        this.subPixel = other.subPixel;
        this.image = other.image;
        this.flipped = other.flipped;
        this.counter = other.counter;
        this.halfHeight = other.halfHeight;
        this.halfWidth = other.halfWidth;
    }

    /**
     * Mirroring and the direction of motion always change together.
     */
    public final void flip() {
        this.flipped = !this.flipped;
        this.direction = -this.direction;
    }

    public final void applySpeed(final int delta, final Config config) {
        float baseSpeed = 0.0f;
        // Types not listed keep speed 0; the listed ones are exactly the types isMobile accepts.
        switch (this.type) {
            case 1: {
                baseSpeed = GameScreen.scaleLarge(config.fastPlaneSpeed);
                break;
            }
            case 5: {
                baseSpeed = GameScreen.scaleLarge(config.heli1Speed);
                break;
            }
            case 6: {
                baseSpeed = GameScreen.scaleLarge(config.heli2Speed);
                break;
            }
            case 10: {
                baseSpeed = GameScreen.scaleLarge(config.ship1Speed);
                break;
            }
            case 11: {
                baseSpeed = GameScreen.scaleLarge(config.ship2Speed);
                break;
            }
            case 9: {
                baseSpeed = GameScreen.scaleLarge(config.uboatSpeed);
                break;
            }
            case 7: {
                baseSpeed = GameScreen.scaleLarge(config.tankSpeed);
                break;
            }
        }
        // fractional movement accumulates; whole pixels are moved into x
        this.subPixel += baseSpeed * delta * this.direction;
        // Example: speed 0.03, delta 20 and direction -1 give -0.6, so x does not move. The next
        // call reaches -1.2, x drops by 1, and % keeps -0.2, with the sign, for later calls.
        if (Math.abs(this.subPixel) >= 1.0) {
            this.x += (int) this.subPixel;
            this.subPixel %= 1.0;
        }
    }

    /**
     * Scenery types 12, 14, 16 and 18, the left-slot types, share treeLimitA, and the right-slot
     * types share treeLimitB; unlisted types get 0.
     */
    public static int getSpawnLimit(final int type, final Config config) {
        switch (type) {
            case 1: {
                return config.fastPlaneLimit;
            }
            case 2: {
                return config.ammoLimit;
            }
            case 5: {
                return config.heli1Limit;
            }
            case 6: {
                return config.heli2Limit;
            }
            case 10: {
                return config.ship1Limit;
            }
            case 11: {
                return config.ship2Limit;
            }
            case 9: {
                return config.uboatLimit;
            }
            case 4: {
                return config.fuelLimit;
            }
            case 12:
            case 14:
            case 16:
            case 18: {
                return config.treeLimitA;
            }
            case 13:
            case 15:
            case 17:
            case 19: {
                return config.treeLimitB;
            }
            default: {
                return 0;
            }
        }
    }

    /**
     * Types are grouped the same way as in getSpawnLimit, and unlisted types get -1.
     */
    public static int getFirstStage(final int type, final Config config) {
        switch (type) {
            case 1: {
                return config.fastPlaneFirstStage;
            }
            case 2: {
                return config.ammoFirstStage;
            }
            case 5: {
                return config.heli1FirstStage;
            }
            case 6: {
                return config.heli2FirstStage;
            }
            case 10: {
                return config.ship1FirstStage;
            }
            case 11: {
                return config.ship2FirstStage;
            }
            case 9: {
                return config.uboatFirstStage;
            }
            case 4: {
                return config.fuelFirstStage;
            }
            case 12:
            case 14:
            case 16:
            case 18: {
                return config.treeFirstStageA;
            }
            case 13:
            case 15:
            case 17:
            case 19: {
                return config.treeFirstStageB;
            }
            default: {
                return -1;
            }
        }
    }

    /**
     * Types with no score, such as scenery, return -1.
     */
    public final int getScore() {
        switch (this.type) {
            case 1: {
                return 100;
            }
            case 2: {
                return 80;
            }
            case 3: {
                return 300;
            }
            case 5:
            case 6: {
                return 60;
            }
            case 7: {
                return 700;
            }
            case 10:
            case 11: {
                return 30;
            }
            case 9: {
                return 45;
            }
            case 4: {
                return 150;
            }
            default: {
                return -1;
            }
        }
    }

    /**
     * Unlisted types return null. The images for types 3, 7, 8 and 23 come from the Road, Tank and
     * Missile statics, not from loadImages.
     */
    public static Image getTypeImage(final int type) {
        switch (type) {
            case 1: {
                return fastPlaneImage;
            }
            case 2: {
                return ammoImage;
            }
            case 22: {
                return signImage;
            }
            case 15: {
                return desertBushImage;
            }
            case 14: {
                return desertCactusImage;
            }
            case 5: {
                return heli1Image;
            }
            case 6: {
                return heli2Image;
            }
            case 3: {
                return Road.bridgeImage;
            }
            case 4: {
                return fuelImage;
            }
            case 19: {
                return winterFirImage;
            }
            case 16: {
                return autumnPineImage;
            }
            case 17: {
                return autumnRockImage;
            }
            case 12: {
                return springTreeImage;
            }
            case 13: {
                return springTree1Image;
            }
            case 9: {
                return uboatImage;
            }
            case 10: {
                return ship1Image;
            }
            case 11: {
                return ship2Image;
            }
            case 18: {
                return winterPineImage;
            }
            case 7: {
                return Tank.tankImage;
            }
            case 8:
            case 23: {
                return Missile.missileImage;
            }
            default: {
                return null;
            }
        }
    }

    public final boolean isTarget() {
        // Targets are types 1..11 and scenery is 12..23, so no type is both.
        return this.type > 0 && this.type <= 11;
    }

    public final boolean isScenery() {
        return this.type >= 12 && this.type <= 23;
    }

    /**
     * Terrain 0..3 maps to the even scenery types here and to the odd ones in getRightSlot; any
     * other terrain gives -1.
     */
    public static int getLeftSlot(final int terrain) {
        switch (terrain) {
            case 0: {
                return 12;
            }
            case 1: {
                return 14;
            }
            case 2: {
                return 16;
            }
            case 3: {
                return 18;
            }
            default: {
                return -1;
            }
        }
    }

    public static int getRightSlot(final int terrain) {
        switch (terrain) {
            case 0: {
                return 13;
            }
            case 1: {
                return 15;
            }
            case 2: {
                return 17;
            }
            case 3: {
                return 19;
            }
            default: {
                return -1;
            }
        }
    }

    /**
     * Box overlap with inclusive edges, so boxes that only touch still collide. x is compared as
     * stored, while y goes through each sprite's getScreenY, so Hero's screen y lines up with
     * scrolled sprites.
     */
    public boolean collidesWith(final Sprite other) {
        final int ax1 = this.x - this.halfWidth;
        final int ax2 = this.x + this.halfWidth;
        final int bx1 = other.x - other.halfWidth;
        final int bx2 = other.x + other.halfWidth;
        if (ax1 > bx2 || ax2 < bx1) {
            return false;
        }
        final int ay1 = this.getScreenY() - this.halfHeight;
        final int ay2 = this.getScreenY() + this.halfHeight;
        final int by1 = other.getScreenY() - other.halfHeight;
        final int by2 = other.getScreenY() + other.halfHeight;
        return ay1 <= by2 && ay2 >= by1;
    }

    public final boolean isMobile() {
        switch (this.type) {
            case 1:
            case 5:
            case 6:
            case 7:
            case 9:
            case 10:
            case 11: {
                return true;
            }
            default: {
                return false;
            }
        }
    }

    public final boolean isTypeIn(final int[] types) {
        for (int i = 0; i < types.length; ++i) {
            if (this.type == types[i]) {
                return true;
            }
        }
        return false;
    }

    public final int getX() {
        return this.x;
    }

    public final void setX(final int x) {
        this.x = x;
    }

    public int getScreenY() {
        // Adding the world's scrollOffset turns the stored y into a screen y.
        return this.y + this.world.scrollOffset;
    }

    public final int getScreenBottom() {
        return this.getScreenY() + this.halfHeight;
    }

    public final int getScreenTop() {
        return this.getScreenY() - this.halfHeight;
    }

    public final int getBottom() {
        // Unlike the screen variants, this uses the stored y without scroll.
        return this.y + this.halfHeight;
    }

    public final int getTop() {
        return this.y - this.halfHeight;
    }

    public final int getHalfWidth() {
        return this.halfWidth;
    }

    public final int getHalfHeight() {
        return this.halfHeight;
    }

    public void draw(final Graphics g) {
        // The image is drawn centred on the stored x and y, not on getScreenY.
        final int transform = this.flipped ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR : javax.microedition.lcdui.game.Sprite.TRANS_NONE;
        g.drawRegion(this.image, 0, 0, this.image.getWidth(), this.image.getHeight(), transform, this.x - this.halfWidth, this.y - this.halfHeight, Graphics.TOP | Graphics.LEFT);
    }
}
