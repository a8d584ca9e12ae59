package unnamed;

import javax.microedition.lcdui.Image;

public final class Tank extends Sprite {
    public final short spawnX;
    public boolean fired;
    protected static Image tankImage;
    public byte flag;

    public static void loadTankImage() {
        Tank.tankImage = SubscriptionMidlet.loadImage("czolg");
    }

    public Tank(final GameScreen world, final int y) {
        super(world, 7, 0, y);
        this.fired = false;
        this.flag = 0;
        if (SubscriptionMidlet.randomInt(2) == 0) {
            this.spawnX = (short)(this.world.playHeight - SubscriptionMidlet.randomInt(this.world.playHeight / 2));
        }
        else {
            this.spawnX = (short)(this.world.playHeight + SubscriptionMidlet.randomInt(this.world.playHeight));
        }
        this.x = -88 - this.halfWidth;
    }

    static {
        GameScreen.scaleLarge(13);
        GameScreen.scaleSmall(-1);
    }
}
