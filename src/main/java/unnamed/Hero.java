/*
 * Player sprite: it picks its image from a 3-by-3 table by tilt and blink frame, moves in fixed
 * steps, keeps a capped immunity timer, and adds a per-pixel alpha check on top of the inherited
 * box test. Its y is held in screen coordinates, so getScreenY returns y without the world scroll
 * that other sprites add. The static speeds are scaled through GameScreen when the class loads.
 * loadHeroImages must run before the first Hero is built, because the constructor takes its size
 * from defaultHeroImage.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Hero extends Sprite {
    public byte state;
    /**
     * The speeds and accelerations are set once, in the static block at the end of the class.
     */
    public static final float baseSpeed;
    public static final float speedAccel;
    public static final float turboSpeed;
    public static final float lateralAccel;
    public static final float maxLateralSpeed;
    /**
     * Immunity time left; it is capped at 2000 when set, and counting down can take it below zero.
     */
    private int immunityTime;
    /**
     * baseX records x after each step move.
     */
    public int baseX;
    /**
     * Rows are indexed by tilt (0, 1, 2) and columns by frame; loadHeroImages fills only columns 0
     * and 2.
     */
    private static Image[][] heroImages;
    public static Image defaultHeroImage;

    public static void loadHeroImages() {
        Hero.heroImages[0][0] = SubscriptionMidlet.loadImage("hero_c_RotA");
        Hero.heroImages[0][2] = SubscriptionMidlet.loadImage("hero_c_imm");
        Hero.heroImages[1][0] = SubscriptionMidlet.loadImage("hero_l_RotA");
        Hero.heroImages[1][2] = SubscriptionMidlet.loadImage("hero_l_imm");
        Hero.heroImages[2][0] = SubscriptionMidlet.loadImage("hero_r_RotA");
        Hero.heroImages[2][2] = SubscriptionMidlet.loadImage("hero_r_imm");
        Hero.defaultHeroImage = Hero.heroImages[0][0];
    }

    public Hero(final GameScreen world) {
        super(world);
        this.state = 0;
        this.halfHeight = Hero.defaultHeroImage.getHeight() / 2;
        this.halfWidth = Hero.defaultHeroImage.getWidth() / 2;
    }

    public final int getImmunityTime() {
        return this.immunityTime;
    }

    public final void setImmunityTime(final int immunityTime) {
        // Values above 2000 are clamped, so 3500 is stored as 2000; smaller values, negatives
        // included, are stored as given.
        if (immunityTime > 2000) {
            this.immunityTime = 2000;
        } else {
            this.immunityTime = immunityTime;
        }
    }

    public final void reduceImmunityTime(final int elapsed) {
        // Math.abs makes a negative elapsed time count down as well.
        this.immunityTime -= Math.abs(elapsed);
    }

    public final void moveRight() {
        // Each step sets a motion marker in the world that drawHero reads to choose the tilted
        // image, then shifts x by the scaled 2-pixel step and copies x into baseX.
        this.world.leftMotion = 10;
        this.x += GameScreen.scaleLarge(2);
        this.baseX = this.x;
    }

    public final void moveLeft() {
        this.world.rightMotion = 20;
        this.x -= GameScreen.scaleLarge(2);
        this.baseX = this.x;
    }

    @Override
    public final boolean collidesWith(final Sprite other) {
        // The cheap box test runs first, and the pixel test runs only when the boxes touch.
        if (super.collidesWith(other)) {
            final boolean verticalOverlap = this.y - 3 < other.getScreenY() + other.halfHeight && this.y > other.getScreenY() - other.halfHeight;
            // This also needs vertical overlap with a 3-pixel margin at the top, or horizontal
            // overlap within 2 pixels of the hero's centre; otherwise the result is false even
            // though the boxes touch.
            final boolean nearby = verticalOverlap || (this.x - 2 < other.x + other.halfWidth && this.x + 2 > other.x - other.halfWidth);
            if (nearby) {
                // pixel-level test on the overlapping rectangle; regions outside an image count as a hit
                try {
                    // The overlap is the intersection of the two boxes. A hero at x 50 with half
                    // width 10 spans 40..60, and another sprite at x 65 with half width 10 spans
                    // 55..75, so left is 55, right is 60 and width is 5.
                    final int ax1 = this.x - this.halfWidth;
                    final int bx1 = other.x - other.halfWidth;
                    final int left = (ax1 > bx1) ? ax1 : bx1;
                    final int ax2 = this.x + this.halfWidth;
                    final int bx2 = other.x + other.halfWidth;
                    final int right = (ax2 < bx2) ? ax2 : bx2;
                    final int ay1 = this.y - this.halfHeight;
                    final int by1 = other.getScreenY() - other.halfHeight;
                    final int top = (ay1 > by1) ? ay1 : by1;
                    final int ay2 = this.y + this.halfHeight;
                    final int by2 = other.getScreenY() + other.halfHeight;
                    final int bottom = (ay2 < by2) ? ay2 : by2;
                    final int width = Math.abs(right - left);
                    final int height = Math.abs(bottom - top);
                    final int size = width * height;
                    boolean pixelHit;
                    // An overlap with zero width or height shares no pixels, so it is not a hit.
                    if (size == 0) {
                        pixelHit = false;
                    } else {
                        final Image heroImage = this.image;
                        // This is where the overlap starts inside the hero image; in the example,
                        // 55-40 gives 15.
                        final int absDeltaX1 = Math.abs(left - (this.x - this.halfWidth));
                        final int absDeltaY1 = Math.abs(top - (this.y - this.halfHeight));
                        boolean hit = true;
                        // If the overlap does not fit inside the hero image, hit stays true and no
                        // pixels are read.
                        if (width + absDeltaX1 <= heroImage.getWidth() && height + absDeltaY1 <= heroImage.getHeight()) {
                            hit = false;
                            final int[] heroPixels = new int[size];
                            // With the scan length equal to width, index i in both buffers refers
                            // to the same screen pixel.
                            heroImage.getRGB(heroPixels, 0, width, absDeltaX1, absDeltaY1, width, height);
                            final Image otherImage = other.image;
                            final int otherOffsetX = left - (other.x - other.halfWidth) >= 0 ? left - (other.x - other.halfWidth) : (other.x - other.halfWidth) - left;
                            final int otherOffsetY = top - (other.getScreenY() - other.halfHeight) >= 0 ? top - (other.getScreenY() - other.halfHeight) : (other.getScreenY() - other.halfHeight) - top;
                            if (otherOffsetX + width > otherImage.getWidth() || otherOffsetY + height > otherImage.getHeight()) {
                                hit = true;
                            } else {
                                final int[] otherPixels = new int[size];
                                otherImage.getRGB(otherPixels, 0, width, otherOffsetX, otherOffsetY, width, height);
                                int i = 0;
                                while (i < size) {
                                    // A hit needs one pixel that has any alpha bits set in both
                                    // images at the same spot.
                                    if ((heroPixels[i] & 0xFF000000) != 0x0 && (otherPixels[i] & 0xFF000000) != 0x0) {
                                        hit = true;
                                        break;
                                    }
                                    ++i;
                                }
                            }
                        }
                        pixelHit = hit;
                    }
                    if (pixelHit) {
                        return true;
                    }
                } catch (ArrayIndexOutOfBoundsException ex) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public final int getScreenY() {
        return this.y;
    }

    public final void drawHero(final Graphics g, final byte heroState) {
        // State 2 draws nothing.
        if (heroState != 2) {
            // Tilt is 1 when leftMotion is 12, or 11 with rightMotion not 22. It is 2 when
            // rightMotion is 22, or 21 with leftMotion not 12. Otherwise the hero is upright.
            final byte tilt = (this.world.leftMotion == 12 || (this.world.leftMotion == 11 && this.world.rightMotion != 22)) ? ((byte)1) : ((this.world.rightMotion == 22 || (this.world.rightMotion == 21 && this.world.leftMotion != 12)) ? ((byte)2) : ((byte)0));
            byte frame;
            // In state 1 the hero blinks: the immune frame shows when immunityTime/200 is even.
            // For example, 1750 gives 8, so the immune frame shows, while 1900 gives 9, so the
            // normal frame shows.
            if (heroState == 1 && this.immunityTime / 200 % 2 == 0) {
                frame = 2;
            }
            else {
                frame = 0;
            }
            this.image = Hero.heroImages[tilt][frame];
            super.draw(g);
        }
    }

    static {
        baseSpeed = GameScreen.scaleSmall(0.04f);
        turboSpeed = GameScreen.scaleSmall(0.1f);
        // speedAccel is the rate that goes from baseSpeed to turboSpeed over 500 time units;
        // lateralAccel reaches maxLateralSpeed over 300.
        speedAccel = (Hero.turboSpeed - Hero.baseSpeed) / 500.0f;
        maxLateralSpeed = GameScreen.scaleLarge(0.07f);
        lateralAccel = Hero.maxLateralSpeed / 300.0f;
        // The table is allocated here so that loadHeroImages has rows to fill.
        Hero.heroImages = new Image[3][];
        for (int i = 0; i < Hero.heroImages.length; ++i) {
            Hero.heroImages[i] = new Image[3];
        }
    }
}
