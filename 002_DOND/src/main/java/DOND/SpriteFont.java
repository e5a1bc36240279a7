package DOND;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A sprite from one entry of a resource pack: frames (a size and the anchor's offset inside it)
 * and animations (lists of frames, each shown for a number of ticks). With a charset it is also a
 * font: frame k of animation 0 is the glyph of charset character k.
 *
 * Entry format: the colour as 3 bytes (R, G, B), then 16-bit little-endian signed values: the
 * frame count, then width, height, anchor x, anchor y of each frame; the animation count, then
 * for each animation its length and a frame number and a tick count per step.
 *
 * The art is missing, so a frame draws as an outline of its size in the entry's colour, and a
 * glyph frame draws its character in the device font, which also gives the glyph's size.
 */
public class SpriteFont {

    private static final Font DEVICE_FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    private final String charset;
    private int colour;
    private int spacing;
    // width, height, anchor x, anchor y of each frame
    private int[] frames;
    // the character a glyph frame shows, 0 for the other frames
    private char[] frameChars;
    // frame and ticks of each step
    private int[][] animations;

    // The animation started by startAnimation; visible while it plays.
    public boolean visible = false;
    private int animation;
    private int step;
    private int ticks;
    private int animX;
    private int animY;

    public SpriteFont(String charset) {
        this.charset = charset;
    }

    public void load(byte[] data, int gap) {
        spacing = gap;
        colour = (data[0] & 0xff) << 16 | (data[1] & 0xff) << 8 | data[2] & 0xff;
        int p = 3;
        int count = word(data, p);
        p += 2;
        frames = new int[count * 4];
        frameChars = new char[count];
        for (int i = 0; i < frames.length; i++, p += 2) {
            frames[i] = word(data, p);
        }
        animations = new int[word(data, p)][];
        p += 2;
        for (int a = 0; a < animations.length; a++) {
            animations[a] = new int[word(data, p) * 2];
            p += 2;
            for (int i = 0; i < animations[a].length; i++, p += 2) {
                animations[a][i] = word(data, p);
            }
        }
        if (charset != null) {
            for (int k = 0; k < charset.length(); k++) {
                int f = animations[0][k * 2];
                frameChars[f] = charset.charAt(k);
                frames[f * 4] = DEVICE_FONT.charWidth(frameChars[f]);
                frames[f * 4 + 1] = DEVICE_FONT.getHeight();
                frames[f * 4 + 2] = 0;
                frames[f * 4 + 3] = 0;
            }
        }
    }

    private static int word(byte[] data, int p) {
        return (short) ((data[p] & 0xff) | data[p + 1] << 8);
    }

    public int frameWidth(int frame) {
        return frames[frame * 4];
    }

    public int frameHeight(int frame) {
        return frames[frame * 4 + 1];
    }

    /**
     * Draws a frame with its anchor at x + dx, y + dy. Transform bit 0x01 mirrors it left to
     * right, bit 0x02 top to bottom, about the anchor.
     */
    public void drawFrame(Graphics g, int frame, int x, int y, int transform, int dx, int dy) {
        int w = frames[frame * 4];
        int h = frames[frame * 4 + 1];
        int left = (transform & 1) != 0 ? x + frames[frame * 4 + 2] - w : x - frames[frame * 4 + 2];
        int top = (transform & 2) != 0 ? y + frames[frame * 4 + 3] - h : y - frames[frame * 4 + 3];
        int oldColour = g.getColor();
        g.setColor(colour);
        if (frameChars[frame] != 0) {
            Font oldFont = g.getFont();
            g.setFont(DEVICE_FONT);
            g.drawChar(frameChars[frame], left + dx, top + dy, Graphics.TOP | Graphics.LEFT);
            g.setFont(oldFont);
        } else if (w > 0 && h > 0) {
            g.drawRect(left + dx, top + dy, w - 1, h - 1);
        }
        g.setColor(oldColour);
    }

    // Draws frame number frame of animation animation.
    public void drawSprite(Graphics g, int animation, int frame, int x, int y, int transform, int dx, int dy) {
        drawFrame(g, animations[animation][frame * 2], x, y, transform, dx, dy);
    }

    // Index of the character's glyph in animation 0, -1 if the font has none. Letters are taken
    // in upper case, as the fonts hold only capitals.
    public int charIndex(char c) {
        return charset.indexOf(Character.toUpperCase(c));
    }

    // Characters without a glyph, the space among them, take the device font's space width.
    private int advance(char c) {
        int k = charIndex(c);
        return (k < 0 ? DEVICE_FONT.charWidth(' ') : frames[animations[0][k * 2] * 4]) + spacing;
    }

    public int stringWidth(String s) {
        int width = 0;
        for (int i = 0; i < s.length(); i++) {
            width += advance(s.charAt(i));
        }
        return width;
    }

    // Draws the string with its top left corner at x, y.
    public void drawString(Graphics g, String s, int x, int y) {
        for (int i = 0; i < s.length(); i++) {
            int k = charIndex(s.charAt(i));
            if (k >= 0) {
                drawSprite(g, 0, k, x, y, 0, 0, 0);
            }
            x += advance(s.charAt(i));
        }
    }

    /**
     * Splits the text into lines no wider than width, breaking at spaces and at every '^'. A word
     * wider than width gets a line of its own. A '^' at the end gives an empty last line.
     */
    public String[] wrapText(String text, int width) {
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        int start = 0;
        for (int i = 0; i <= text.length(); i++) {
            char c = i < text.length() ? text.charAt(i) : '^';
            if (c != ' ' && c != '^') {
                continue;
            }
            String word = text.substring(start, i);
            start = i + 1;
            if (line.length() > 0 && stringWidth(line.toString() + " " + word) > width) {
                lines.addElement(line.toString());
                line.setLength(0);
            }
            if (line.length() > 0) {
                line.append(' ');
            }
            line.append(word);
            if (c == '^') {
                lines.addElement(line.toString());
                line.setLength(0);
            }
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Draws the text wrapped to width w, lineHeight apart, placed by the Graphics anchor bits:
     * HCENTER centres each line on x + w / 2, else it starts at x; VCENTER centres the block on
     * y + h / 2, BOTTOM ends it at y, else it starts at y.
     */
    public void drawTextInBox(Graphics g, String text, int x, int y, int w, int h, int lineHeight, int anchor) {
        String[] lines = wrapText(text, w);
        int top = y;
        if ((anchor & Graphics.VCENTER) != 0) {
            top = y + (h - lines.length * lineHeight) / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            top = y - lines.length * lineHeight;
        }
        for (int i = 0; i < lines.length; i++) {
            int left = x;
            if ((anchor & Graphics.HCENTER) != 0) {
                left = x + (w - stringWidth(lines[i])) / 2;
            }
            drawString(g, lines[i], left, top + i * lineHeight);
        }
    }

    // Starts the animation with its anchor at x, y; paint then draws and advances it.
    public void startAnimation(int animation, int x, int y) {
        this.animation = animation;
        animX = x;
        animY = y;
        step = 0;
        ticks = 0;
        visible = true;
    }

    // Draws the playing animation moved by x, y, and clears visible after its last step.
    public void paint(Graphics g, int x, int y) {
        if (!visible) {
            return;
        }
        int[] steps = animations[animation];
        drawFrame(g, steps[step * 2], animX + x, animY + y, 0, 0, 0);
        if (++ticks >= steps[step * 2 + 1]) {
            ticks = 0;
            step++;
            visible = step * 2 < steps.length;
        }
    }
}
