package DOND;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Test helper: starts DONDMidlet in MicroEmulator's headless host and presses keys through the
 * emulator's display as the device does. The emulator loads the game with its own class loader
 * (it serves the game's resources to it), so the running GameCanvas is reached by reflection.
 */
class Emu {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, STAR = '*', POUND = '#';
    static MIDlet midlet;
    static Canvas canvas;

    /** A new emulator with empty record stores, at the start of the game. */
    static void start() throws Exception {
        stop();
        Headless.main(new String[] {"--resizableDevice", "240", "320", "--rms", "memory", "DOND.DONDMidlet"});
        attach();
    }

    /** The MIDlet ends and starts again in the same emulator, keeping the record stores. */
    static void restart() throws Exception {
        stop();
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        attach();
    }

    static void stop() throws Exception {
        if (midlet != null && MIDletBridge.getMIDletContext(midlet) != null) {
            set("exitRequested", true);
            set("screenState", 0);
            // The loop ends and the MIDlet calls notifyDestroyed, which must be done before a new
            // start, or it would end the new MIDlet instead.
            for (int i = 0; i < 100 && (thread().isAlive() || MIDletBridge.getMIDletContext(midlet) != null); i++) {
                Thread.sleep(20);
            }
            if (MIDletBridge.getMIDletContext(midlet) != null) {
                MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
            }
        }
        midlet = null;
    }

    private static void attach() throws Exception {
        // Waits for the new MIDlet's canvas: until it shows, the emulator may still hold the old one.
        Canvas old = canvas;
        for (int i = 0; i < 100 && canvas == old; i++) {
            Thread.sleep(20);
            midlet = MIDletBridge.getCurrentMIDlet();
            Object current = midlet == null ? null : Display.getDisplay(midlet).getCurrent();
            if (current instanceof Canvas) {
                canvas = (Canvas) current;
            }
        }
        // Shorter ticks; the game counts ticks, not milliseconds, except for its timed screens.
        set("frameDelay", 1);
    }

    /** True once the game has asked to quit and its loop has ended. */
    static boolean ended() throws Exception {
        return MIDletBridge.getMIDletContext(midlet) == null || !thread().isAlive();
    }

    private static Thread thread() throws Exception {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement e : t.getStackTrace()) {
                if (e.getClassName().equals("DOND.GameCanvas") && e.getMethodName().equals("run")) {
                    return t;
                }
            }
        }
        return new Thread();
    }

    static Field field(String name) throws Exception {
        Field f = canvas.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(String name) throws Exception {
        return field(name).get(canvas);
    }

    static int i(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    static void set(String name, Object value) throws Exception {
        field(name).set(canvas, value);
    }

    /** Calls the game's own method by name. */
    static Object call(String name, Object... args) throws Exception {
        for (Method m : canvas.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(canvas, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Presses keys: digits and '*', '#' as characters, arrows as Canvas.UP etc., soft keys as above. */
    static void keys(int... codes) throws Exception {
        for (int code : codes) {
            if (code > 0 && code < 10) {
                code = canvas.getKeyCode(code);
            }
            MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(code);
            MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(code);
            // The emulator queues key events; a call queued after them runs once they are delivered.
            final boolean[] delivered = {false};
            Display.getDisplay(midlet).callSerially(new Runnable() {
                public void run() {
                    delivered[0] = true;
                }
            });
            for (int i = 0; i < 500 && !delivered[0]; i++) {
                Thread.sleep(2);
            }
            // The loop handles the key on its next tick, and one tick more lets the screen settle.
            waitFor("keyAction", -1);
            Thread.sleep(60);
        }
    }

    /** Waits, up to 10 s, until the field holds the value. */
    static void waitFor(String name, Object value) throws Exception {
        String now = null;
        // One read per check: a second read for the assertion could see a key that arrived since.
        for (int i = 0; i < 500 && !String.valueOf(value).equals(now = String.valueOf(get(name))); i++) {
            Thread.sleep(20);
        }
        org.junit.Assert.assertEquals(name, String.valueOf(value), now);
    }

    /** Runs the start-up screens without their waits, then opens the main menu with a key. */
    static void toMenu() throws Exception {
        for (int i = 0; i < 1000 && i("screenState") != 6; i++) {
            // The logo screen is cut short only once it has been drawn.
            if (i("screenState") != 0 || get("logoSprite") != null) {
                set("timerStart", 0L);
            }
            if (i("screenState") == 3) {
                set("tickCount", 100);
            }
            Thread.sleep(10);
        }
        keys(Canvas.FIRE);
        waitFor("screenState", 7);
        waitFor("slideHalfHeight", 104);
    }

    /** Presses one key on the canvas and returns once the game has handled it; ticks run at full speed. */
    static void tap(int... codes) throws Throwable {
        for (int code : codes) {
            set("frameDelay", 0);
            // Through a method handle: Method.invoke fails once the JDK generates an accessor inside
            // the emulator's class loader.
            Method pressed = canvas.getClass().getDeclaredMethod("keyPressed", int.class);
            pressed.setAccessible(true);
            MethodHandles.lookup().unreflect(pressed).invoke(canvas, code > 0 && code < 10 ? canvas.getKeyCode(code) : code);
            for (int i = 0; i < 500 && i("keyAction") != -1; i++) {
                Thread.sleep(1);
            }
            Thread.sleep(2);
        }
    }

    /**
     * The texts the current screen draws, as the canvas paints them now: a line per row of
     * characters, a space where a gap is. Fails on a character drawn off the 240x320 screen.
     */
    static String screen() throws Throwable {
        final StringBuffer text = new StringBuffer();
        Graphics g = new Graphics() {
            Font font = Font.getDefaultFont();
            int nextX, lastY = -1;

            public void setFont(Font f) {
                font = f;
            }

            public Font getFont() {
                return font;
            }

            // The rest draws nothing here.
            public int getColor() {
                return 0;
            }

            public void setColor(int rgb) {}

            public void setColor(int r, int g, int b) {}

            public void setClip(int x, int y, int w, int h) {}

            public void drawLine(int x1, int y1, int x2, int y2) {}

            public void drawRect(int x, int y, int w, int h) {}

            public void fillRect(int x, int y, int w, int h) {}

            public void drawRoundRect(int x, int y, int w, int h, int aw, int ah) {}

            public void fillArc(int x, int y, int w, int h, int start, int arc) {}

            public void drawImage(Image img, int x, int y, int anchor) {}

            public void drawString(String s, int x, int y, int anchor) {}

            public void drawChar(char c, int x, int y, int anchor) {
                int w = font.charWidth(c);
                org.junit.Assert.assertTrue("'" + c + "' at " + x + "," + y + " in " + text,
                        x >= 0 && y >= 0 && x + w <= 240 && y + font.getHeight() <= 320);
                text.append(y != lastY ? "\n" : x > nextX ? " " : "").append(c);
                nextX = x + w;
                lastY = y;
            }
        };
        // Through a method handle: Method.invoke fails once the JDK makes an accessor for a method
        // called often, inside the emulator's class loader.
        Method paint = canvas.getClass().getDeclaredMethod("paint", Graphics.class);
        paint.setAccessible(true);
        MethodHandles.lookup().unreflect(paint).invoke(canvas, g);
        return text.toString();
    }
}
