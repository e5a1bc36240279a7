package DOND;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: shows the game canvas full screen and runs its tick loop until the game asks to quit.
 */
public class DONDMidlet extends MIDlet implements Runnable {
    private GameCanvas canvas;

    protected void startApp() {
        if (canvas == null) {
            GameCanvas.appVersion = getAppProperty("MIDlet-Version");
            canvas = new GameCanvas();
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(this).start();
        }
    }

    public void run() {
        canvas.run();
        notifyDestroyed();
    }

    protected void pauseApp() {
        canvas.stopSound();
    }

    protected void destroyApp(boolean unconditional) {
        canvas.stopSound();
    }
}
