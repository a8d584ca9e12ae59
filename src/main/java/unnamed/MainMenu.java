/*
 * Main menu screen: it draws a background and a column of buttons, and the item at actionIndex is
 * drawn with an orange-tinted copy of the default font. The first item is "Graj" for a new player
 * with no save, otherwise "Kontynuuj", and four fixed entries follow. Selection itself comes from
 * AgreementScreen. This class sets transitionEdge before leaving through onWake or openShop, and
 * it closes form type 0 and then leaves the same way as onWake.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import pl.calmetix.operacjarzeka.M;

public final class MainMenu extends AgreementScreen
{
    private final M midlet;
    private final Image menuBackground;
    private final BitmapFont font;
    private final BitmapFont selectedFont;
    private String[] items;
    private final Image buttonImage;
    private final int lineHeight;
    /**
     * Horizontal shift for each item, applied as a translation in tick; onStart sets every one to
     * 0.
     */
    private int[] itemOffsets;
    
    public MainMenu(final M midlet) {
        super(midlet.screen, new int[] { 0, 1, 2, 3, 4 });
        this.midlet = midlet;
        this.menuBackground = SubscriptionMidlet.loadImage("menu");
        this.buttonImage = SubscriptionMidlet.loadImage("button");
        final String[] otherItems = new String[] { "Info", "Wy\u015blij gr\u0119", "Inne gry", "Wyj\u015bcie" };
        // "Kontynuuj" is chosen in every case except isNew without hasSave.
        final String[] primary = this.midlet.playerState.isNew ? (this.midlet.playerState.hasSave ? new String[] { "Kontynuuj" } : new String[] { "Graj" }) : new String[] { "Kontynuuj" };
        this.items = new String[otherItems.length + primary.length];
        System.arraycopy(primary, 0, this.items, 0, primary.length);
        System.arraycopy(otherItems, 0, this.items, primary.length, otherItems.length);
        this.font = this.gameScreen.controller.defaultFont;
        this.selectedFont = this.font.withPalette(0xFEAB06);
        this.lineHeight = this.font.lineHeight;
        this.itemOffsets = new int[this.items.length];
    }
    
    @Override
    public final void onWake() {
        // The transition edge is set before changeScreen so the switch uses it; openShop uses edge
        // 1 instead.
        this.gameScreen.transitionEdge = 2;
        this.midlet.changeScreen(101);
    }
    
    @Override
    public final void openShop() {
        this.gameScreen.transitionEdge = 1;
        super.openShop();
    }
    
    @Override
    public final void onFormResult(final Object result) {
        if (this.activeForm != null) {
            switch (this.activeForm.type) {
                case 0: {
                    // The form is cleared, a null event is dispatched, and then the menu is left
                    // exactly as in onWake.
                    this.activeForm = null;
                    this.gameScreen.dispatchEvent(null);
                    this.onWake();
                    break;
                }
                default: {
                    super.onFormResult(result);
                    break;
                }
            }
        }
    }
    
    @Override
    public final void onStart() {
        for (int i = 0; i < this.itemOffsets.length; ++i) {
            this.itemOffsets[i] = 0;
        }
        if (this.actionIndex != -1) {
            this.itemOffsets[this.actionIndex] = 0;
        }
    }
    
    @Override
    public final void onFrame() {
        // Each frame resets all item offsets to 0.
        this.onStart();
    }
    
    @Override
    public final boolean tick() {
        this.beginFrame();
        // The parent's tick runs before any menu art is drawn.
        super.tick();
        this.graphics.setColor(0xAAAAAA);
        // A 1-pixel gray column at x 0 covers the full height before the background is drawn.
        this.graphics.fillRect(0, 0, 1, this.screenHeight);
        this.graphics.drawImage(this.menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
        int itemY = 82;
        for (int i = 0, len = this.items.length; i < len; ++i) {
            final BitmapFont targetFont = (i == this.actionIndex) ? this.selectedFont : this.font;
            // The translation is undone after each item, so the offsets never add up from row to
            // row.
            this.graphics.translate(this.itemOffsets[i], 0);
            this.graphics.drawImage(this.buttonImage, 51, itemY - 7, Graphics.TOP | Graphics.LEFT);
            // Alignment 2 centers the label on the button's middle, 4 pixels lower than the
            // button's top.
            targetFont.drawText(this.graphics, this.items[i], 51 + this.buttonImage.getWidth() / 2, itemY - 3, 2);
            this.graphics.translate(-this.itemOffsets[i], 0);
            // Rows start at 82 and are spaced by the font's line height plus 14; with lineHeight
            // 10 they fall at 82, 106 and 130.
            itemY += this.lineHeight + 14;
        }
        this.endFrame();
        return true;
    }
}
