import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: creates the full-screen GameCanvas with its MenuScreen and MediaPlayerManager,
 * shows the main menu and runs the loop that starts queued sounds and repaints. Keys reach the
 * menu through GameCanvas.keyPressed.
 */
public class GameMIDlet extends MIDlet implements Runnable {
    private GameCanvas canvas;
    private volatile boolean destroyed;

    protected void startApp() {
        if (canvas == null) {
            try {
                canvas = new GameCanvas(this);
            } catch (Exception e) {
                throw new RuntimeException(e.toString());
            }
            canvas.menu = new MenuScreen(canvas);
            canvas.menu.loadMenuData();
            canvas.loadRecord(1);
            new MediaPlayerManager(canvas, 12);
            canvas.soundManager.loadPlayer(0, 2048, 0, 0);
            canvas.soundManager.loadPlayer(1, 2049, 0, 0);
            canvas.showMenu(80, 0);
            canvas.soundManager.requestPlay(0);
            new Thread(this).start();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        destroyed = true;
        canvas.soundManager.shutdown();
    }

    public void run() {
        while (!destroyed) {
            // Play with no level unlocked starts level 0 at once; its start follows here.
            if (canvas.firstStart) {
                canvas.firstStart = false;
                canvas.startLevel();
            }
            canvas.soundManager.run();
            canvas.repaint();
            canvas.serviceRepaints();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
            }
        }
    }
}
