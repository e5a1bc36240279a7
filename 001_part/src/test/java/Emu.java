import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Test helper: starts GameMIDlet in MicroEmulator's headless host, presses keys through the
 * display as the device does, and records what the canvas draws.
 */
class Emu {
    static final int SELECT = -6, BACK = -7;
    static GameMIDlet midlet;
    static GameCanvas canvas;
    static Set<Image> images = new HashSet<Image>();

    /** A new emulator with empty record stores. */
    static void start() throws Exception {
        stop();
        Headless.main(new String[] {"--resizableDevice", "240", "320", "--appclassloader", "system", "GameMIDlet"});
        attach();
    }

    /** The MIDlet ends and starts again in the same emulator, keeping the record stores. */
    static void restart() throws Exception {
        stop();
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        attach();
    }

    private static void stop() throws Exception {
        if (midlet != null) {
            MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        }
    }

    private static void attach() throws Exception {
        midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
        sync(() -> { });
        canvas = (GameCanvas) Display.getDisplay(midlet).getCurrent();
    }

    /** Presses and releases keys: game actions as Canvas.UP etc., soft keys as SELECT and BACK. */
    static void keys(int... codes) throws Exception {
        for (int code : codes) {
            code = code > 0 ? canvas.getKeyCode(code) : code;
            MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(code);
            MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(code);
            // The menu works out its group's top as it paints, so a paint follows each key.
            sync(() -> { });
            canvas.repaint();
            canvas.serviceRepaints();
        }
    }

    /** Runs r on the event thread once it has handled everything posted before. */
    static void sync(Runnable r) throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        final Throwable[] failure = new Throwable[1];
        Display.getDisplay(midlet).callSerially(() -> {
            try {
                r.run();
            } catch (Throwable t) {
                failure[0] = t;
            }
            done.countDown();
        });
        if (!done.await(5, TimeUnit.SECONDS) || failure[0] != null) {
            throw new AssertionError(failure[0]);
        }
    }

    /** What draw does: the strings drawn, and each region as "x,y wxh" (" t" and the transform). */
    static List<String> record(Consumer<Graphics> draw) throws Exception {
        final List<String> log = new ArrayList<String>();
        images.clear();
        final Graphics g = new Graphics() {
            public void setColor(int rgb) {
            }

            public void setColor(int r, int gr, int b) {
            }

            public void setFont(Font f) {
            }

            public void fillRect(int x, int y, int w, int h) {
            }

            public void drawString(String s, int x, int y, int anchor) {
                log.add(s);
            }

            public void drawRegion(Image src, int sx, int sy, int w, int h, int t, int x, int y, int anchor) {
                images.add(src);
                log.add(x + "," + y + " " + w + "x" + h + (t == 0 ? "" : " t" + t));
            }
        };
        sync(() -> draw.accept(g));
        return log;
    }

    static List<String> frame() throws Exception {
        return record(g -> canvas.paint(g));
    }

    /** The state of the player in a MediaPlayerManager slot, once the loop has run. */
    static int player(int slot) throws Exception {
        Thread.sleep(200);
        Field players = MediaPlayerManager.class.getDeclaredField("players");
        players.setAccessible(true);
        return ((Player[]) players.get(canvas.soundManager))[slot].getState();
    }
}
