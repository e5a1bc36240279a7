/*
 * Describes one frame as a rectangle of a shared image plus an offset from the sprite's anchor,
 * and draws it with a MIDP transform.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SpriteFrame {
    private Image image;

    public short offsetX;
    public short offsetY;

    public short width;
    public short height;
    public short reservedE;
    public short reservedF;

    public short reservedG;
    public short reservedH;
    short srcX;
    short srcY;

    SpriteFrame(Image image) {
        this.image = image;
    }

    public final void draw(Graphics g, int x, int y, int transform) {
        // A transform with the TRANS_MIRROR bit flips the x offset and one with the
        // TRANS_MIRROR_ROT180 bit flips the y offset, as TRANS_ROT180 does with both. For example,
        // offsetX 3 and width 10 with TRANS_MIRROR draw from x - 13; empty frames draw nothing.
        int drawX = x + ((transform & Sprite.TRANS_MIRROR) != 0 ? -(offsetX + width) : offsetX);
        int drawY = y + ((transform & Sprite.TRANS_MIRROR_ROT180) != 0 ? -(offsetY + height) : offsetY);
        if (width <= 0 || height <= 0) {
            return;
        }
        g.drawRegion(image, srcX, srcY, width, height, transform, drawX, drawY, Graphics.TOP | Graphics.LEFT);
    }

    public final int getAnchoredX(int transform) {
        return (transform & Sprite.TRANS_MIRROR) != 0 ? -(offsetX + width) : offsetX;
    }

    public final int getAnchoredY(int transform) {
        return (transform & Sprite.TRANS_MIRROR_ROT180) != 0 ? -(offsetY + height) : offsetY;
    }
}
