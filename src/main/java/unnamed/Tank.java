/*
 * Type-7 sprite that starts off the left edge, with a random start distance. startDistance is
 * either playHeight minus up to half of playHeight, or playHeight plus up to another playHeight,
 * each with even odds.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class Tank extends Sprite {
    public final short startDistance;
    public boolean started;
    protected static Image tankImage;
    public byte flag;

    public static void loadTankImage() {
        Tank.tankImage = SubscriptionMidlet.loadImage("czolg");
    }

    public Tank(final GameScreen world, final int y) {
        super(world, 7, 0, y);
        this.started = false;
        this.flag = 0;
        if (SubscriptionMidlet.randomInt(2) == 0) {
            this.startDistance = (short)(this.world.playHeight - SubscriptionMidlet.randomInt(this.world.playHeight / 2));
        }
        else {
            this.startDistance = (short)(this.world.playHeight + SubscriptionMidlet.randomInt(this.world.playHeight));
        }
        // This overrides the x of 0 passed to the parent, placing the tank just left of -88.
        this.x = -88 - this.halfWidth;
    }
}
