package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Hero extends Sprite {
    public byte state;
    public static final float baseSpeed;
    public static final float speedAccel;
    public static final float turboSpeed;
    public static final float lateralAccel;
    public static final float maxLateralSpeed;
    private int health;
    public int baseX;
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

    public final int getHealth() {
        return this.health;
    }

    public final void setHealth(final int health) {
        if (health > 2000) {
            this.health = 2000;
        } else {
            this.health = health;
        }
    }

    public final void takeDamage(final int amount) {
        this.health -= Math.abs(amount);
    }

    public final void moveRight() {
        this.world.leftMotion = 10;
        this.x += GameScreen.scaleLarge(2);
        final int lastX = this.x;
        this.baseX = lastX;
    }

    public final void moveLeft() {
        this.world.rightMotion = 20;
        this.x -= GameScreen.scaleLarge(2);
        final int lastX = this.x;
        this.baseX = lastX;
    }

    @Override
    public final boolean collidesWith(final Sprite object) {
        if (super.collidesWith(object)) {
            final Sprite target = object;
            final Hero self = this;
            final boolean verticalOverlap = self.y - 3 < target.getScreenY() + target.halfHeight && self.y > target.getScreenY() - target.halfHeight;
            final Hero player = this;
            final Sprite obstacle = target;
            final boolean nearby = verticalOverlap || (player.x - 2 < obstacle.x + obstacle.halfWidth && player.x + 2 > obstacle.x - obstacle.halfWidth);
            if (nearby) {
                // pixel-level test on the overlapping rectangle; regions outside an image count as a hit
                try {
                    final Sprite other = target;
                    final Hero hero = this;
                    final int ax1 = this.x - hero.halfWidth;
                    final int bx1 = other.x - other.halfWidth;
                    final int left = (ax1 > bx1) ? ax1 : bx1;
                    final int ax2 = hero.x + hero.halfWidth;
                    final int bx2 = other.x + other.halfWidth;
                    final int right = (ax2 < bx2) ? ax2 : bx2;
                    final int heroTop = hero.y - hero.halfHeight;
                    final int otherTop = other.getScreenY() - other.halfHeight;
                    final int ay1 = heroTop;
                    final int by1 = otherTop;
                    final int top = (ay1 > by1) ? ay1 : by1;
                    final int ay2 = hero.y + hero.halfHeight;
                    final int by2 = other.getScreenY() + other.halfHeight;
                    final int bottom = (ay2 < by2) ? ay2 : by2;
                    final int width = Math.abs(right - left);
                    final int height = Math.abs(bottom - top);
                    final int size = width * height;
                    boolean pixelHit;
                    if (size == 0) {
                        pixelHit = false;
                    } else {
                        final Image image = hero.image;
                        final int absDeltaX1 = Math.abs(left - (this.x - hero.halfWidth));
                        final int absDeltaY1 = Math.abs(top - (this.y - hero.halfHeight));
                        boolean hit = true;
                        if (width + absDeltaX1 <= image.getWidth() && height + absDeltaY1 <= image.getHeight()) {
                            hit = false;
                            final int[] prgbData = new int[size];
                            image.getRGB(prgbData, 0, width, absDeltaX1, absDeltaY1, width, height);
                            final Image image2 = other.image;
                            final int otherOffsetX = left - (other.x - other.halfWidth) >= 0 ? left - (other.x - other.halfWidth) : (other.x - other.halfWidth) - left;
                            final int otherOffsetY = top - (other.getScreenY() - other.halfHeight) >= 0 ? top - (other.getScreenY() - other.halfHeight) : (other.getScreenY() - other.halfHeight) - top;
                            if (otherOffsetX + width > image2.getWidth() || otherOffsetY + height > image2.getHeight()) {
                                hit = true;
                            } else {
                                final int[] prgbData2 = new int[size];
                                image2.getRGB(prgbData2, 0, width, otherOffsetX, otherOffsetY, width, height);
                                int i = 0;
                                while (i < size) {
                                    if ((prgbData[i] & 0xFF000000) != 0x0 && (prgbData2[i] & 0xFF000000) != 0x0) {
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

    public final void drawHero(final Graphics g, final byte imgNr) {
        if (imgNr != 2) {
            final Hero hero = this;
            final byte tilt = (hero.world.leftMotion == 12 || (hero.world.leftMotion == 11 && hero.world.rightMotion != 22)) ? ((byte)1) : ((hero.world.rightMotion == 22 || (hero.world.rightMotion == 21 && hero.world.leftMotion != 12)) ? ((byte)2) : ((byte)0));
            final Hero target = this;
            final Hero source = this;
            byte frame;
            if (imgNr == 1 && source.health / 200 % 2 == 0) {
                frame = 2;
            }
            else {
                frame = 0;
            }
            target.image = Hero.heroImages[tilt][frame];
            super.draw(g);
        }
    }

    static {
        baseSpeed = GameScreen.scaleSmall(0.04f);
        speedAccel = ((turboSpeed = GameScreen.scaleSmall(0.1f)) - Hero.baseSpeed) / 500.0f;
        lateralAccel = (maxLateralSpeed = GameScreen.scaleLarge(0.07f)) / 300.0f;
        Hero.heroImages = new Image[3][];
        for (int i = 0; i < Hero.heroImages.length; ++i) {
            Hero.heroImages[i] = new Image[3];
        }
    }
}
