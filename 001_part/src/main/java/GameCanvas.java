import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The full-screen Canvas: loads the resources, draws the menu, the text screens and the level,
 * and hands keys to the menu. Resource n is the file /n.
 */
public final class GameCanvas extends GameState {
    static final int PAUSE_MENU = 21;

    private MIDlet midlet;
    private String[] strings;
    private Font font = Font.getDefaultFont();
    private Hashtable animations = new Hashtable();
    private int[] iconAnim = new int[4];
    private int[] iconFrame = new int[4];
    private int[] iconDelay = new int[4];
    private long[] iconTime = new long[4];

    public boolean interrupted;
    public boolean interruptedSoundEnabled;
    public boolean soundEnabled = true;
    // Sound type by file index (fileId & 1023) for 2048 (menu) and 2049 (level): both MIDI.
    public byte[] resourceTypes = {0, 0};

    public GameCanvas(MIDlet midlet) throws IOException {
        this.midlet = midlet;
        setFullScreenMode(true);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(readResource(12289)));
        strings = new String[in.readUnsignedShort()];
        for (int i = 0; i < strings.length; i++) {
            strings[i] = in.readUTF();
        }
        byte[] data = readResource(12288);
        Image image = Image.createImage(data, 0, data.length);
        in = new DataInputStream(new ByteArrayInputStream(readResource(12291)));
        backgrounds = readFrames(in, image);
        menuSprites = readFrames(in, image);
        primaryUrl = getString(103);
        secondaryUrl = getString(104);
        MenuScreen.visibleRows = 5;
        // Everything is loaded in this one step.
        progress = progressMax = 1;
    }

    private static SpriteFrame[] readFrames(DataInputStream in, Image image) throws IOException {
        SpriteFrame[] frames = new SpriteFrame[in.readUnsignedShort()];
        for (int i = 0; i < frames.length; i++) {
            SpriteFrame f = frames[i] = new SpriteFrame(image);
            f.srcX = in.readShort();
            f.srcY = in.readShort();
            f.width = in.readShort();
            f.height = in.readShort();
            f.offsetX = in.readShort();
            f.offsetY = in.readShort();
        }
        return frames;
    }

    protected void paint(Graphics g) {
        if (!inMenu) {
            paintBackground(g);
            return;
        }
        menu.paint(g);
        if (showTextScreen) {
            String text = getString(helpMode ? 101 : 102);
            int y = 120;
            int start = 0;
            int end;
            while ((end = text.indexOf('\n', start)) >= 0) {
                drawText(g, text.substring(start, end), 16, y, 20);
                start = end + 1;
                y += lineHeight;
            }
            drawText(g, text.substring(start), 16, y, 20);
        }
        long now = System.currentTimeMillis();
        for (int i = 0; i < 4; i++) {
            // An icon with a delay shows for that long after it is set; one without shows always.
            if (iconDelay[i] == 0 || now - iconTime[i] < iconDelay[i]) {
                drawAnimatedSprite(g, menuSprites, iconAnim[i], iconFrame[i], 0, 0, 0);
            }
        }
    }

    /**
     * The soft keys give 27 (left, select) and 29 (right, back); other keys give their game action.
     */
    protected void keyPressed(int keyCode) {
        int key = keyCode == -6 ? 27 : keyCode == -7 ? 29 : getGameAction(keyCode);
        lastKey = key;
        if (!inMenu) {
            // The level's play is not part of this program; back opens the in-game menu.
            if (key == 29) {
                previousState = state;
                showMenu(102, PAUSE_MENU);
            }
            return;
        }
        boolean textShown = showTextScreen;
        menu.handleCommand(key);
        menu.handleKey(key);
        if (textShown && key == 29) {
            closeTextBox();
        } else if (textShown != showTextScreen) {
            // Help and about move to the text group their entry targets; closing moves back.
            int entry = MenuScreen.cursor;
            MenuScreen.cursor = textShown ? textReturn : (MenuScreen.menuData[entry] >> 8) & 0xff;
            textReturn = entry;
        }
    }

    protected void showNotify() {
        interrupted = false;
    }

    protected void hideNotify() {
        interrupted = true;
    }

    /**
     * Clears the screen and, in a level or its menu, draws the level's screen.
     */
    public final void paintBackground(Graphics g) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, getWidth(), getHeight());
        if (state == 1 || state == 102) {
            g.setColor(0);
            drawText(g, levelText, getWidth() >> 1, 8, Graphics.TOP | Graphics.HCENTER);
        }
    }

    public final void drawSprite(Graphics g, SpriteFrame[] sprites, int frame, int x, int y, int transform) {
        sprites[frame].draw(g, x, y, transform);
    }

    /**
     * Animation anim is a resource that gives the sprite frame of each of its frames.
     */
    public final void drawAnimatedSprite(Graphics g, SpriteFrame[] sprites, int anim, int frame, int x, int y, int transform) {
        Integer id = new Integer(anim);
        byte[] frames = (byte[]) animations.get(id);
        if (frames == null) {
            frames = readResource(anim);
            animations.put(id, frames);
        }
        drawSprite(g, sprites, frames[frame], x, y, transform);
    }

    public final String getString(int id) {
        return strings[id];
    }

    public final void drawText(Graphics g, String text, int x, int y, int anchor) {
        g.setFont(font);
        g.drawString(text, x, y, anchor);
    }

    /**
     * The style is a Font style (0 plain).
     */
    public final void setTextStyle(int style) {
        font = Font.getFont(Font.FACE_SYSTEM, style, Font.SIZE_MEDIUM);
    }

    public final void setIcon(int slot, int anim, int frame) {
        iconAnim[slot] = anim;
        iconFrame[slot] = frame;
        iconTime[slot] = System.currentTimeMillis();
    }

    public final void setIconDelay(int slot, int ms) {
        iconDelay[slot] = ms;
    }

    public final byte[] readResource(int id) {
        try {
            InputStream in = getClass().getResourceAsStream(new StringBuffer("/").append(id).toString());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) >= 0) {
                out.write(b);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    public final byte[] readSoundData(int fileId) {
        return readResource(fileId);
    }

    public final void openUrl(String url) {
        try {
            midlet.platformRequest(url);
        } catch (ConnectionNotFoundException e) {
        }
    }

    /**
     * Record slot n is the one record of the record store "rn".
     */
    public static void writeRecord(int slot, byte[] data) {
        try {
            RecordStore rs = RecordStore.openRecordStore(new StringBuffer("r").append(slot).toString(), true);
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public final void onSelectionChanged() {
        repaint();
    }

    /**
     * Shows the setting in force, the interrupted one while interrupted, as the menu's on/off.
     */
    public final void syncSettings() {
        soundOn = interrupted ? interruptedSoundEnabled : soundEnabled;
    }
}
