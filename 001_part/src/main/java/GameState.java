import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

/**
 * The game's state and the menu actions MenuScreen calls; GameCanvas is the Canvas that draws it.
 * States: 80 the main menu, 1 a level, 102 the in-game menu.
 */
public abstract class GameState extends Canvas {
    public static int state;
    public static int maxUnlockedLevel;
    public static int currentLevel;
    // Resource ids of levels 0 to 11; consecutive, since a skipped level steps levelId by one.
    public static int[] levelIds = {4096, 4097, 4098, 4099, 4100, 4101, 4102, 4103, 4104, 4105, 4106, 4107};
    public static int defaultTransition;
    public static boolean soundOn;
    public static int lineHeight = 24;
    public static int lastKey;
    public static int heldKey;
    public static boolean useSecondaryUrl;

    public boolean menuDirty;
    public int progress;
    public int progressMax;
    public boolean fullRedraw;
    public SpriteFrame[] backgrounds;
    public SpriteFrame[] menuSprites;
    public int scrollLimit;
    public int textStyle;
    public boolean moreGamesMode;
    public String customLabel;
    public String primaryUrl;
    public String secondaryUrl;
    public int levelId;
    public MediaPlayerManager soundManager;
    public boolean inMenu;
    public boolean firstStart;
    public boolean returnToGame;
    public boolean helpMode;
    public boolean showTextScreen;
    public boolean resumeGame;
    public int previousState;
    public boolean resumed;
    public boolean skipLevel;
    public boolean levelChanged;

    MenuScreen menu;
    String levelText;
    int textReturn;

    /**
     * Puts the x and y of a menu row into pos: row 0 is the centred title, rows 1 and on the items.
     */
    public final void layoutMenuItem(int x, int y, int width, short[] pos, boolean menuRow, int row) {
        pos[0] = (short) (row == 0 ? x + (getWidth() >> 1) : x + 32);
        pos[1] = (short) (row == 0 ? y + 40 : y + 56 + row * lineHeight);
    }

    /**
     * Transition 0, the only one, is a cut: the next paint draws the whole screen.
     */
    public final void startTransition(int from, int to, int outTime, int inTime) {
        fullRedraw = true;
    }

    public final void initLevel() {
        levelText = new String(((GameCanvas) this).readResource(levelId));
    }

    /**
     * Keeps the progress in record 1 and asks for the level's sound.
     */
    public final void startLevel() {
        GameCanvas.writeRecord(1, new byte[] {(byte) maxUnlockedLevel});
        soundManager.requestPlay(1);
    }

    public final void refreshMenu(int first, int full) {
        menuDirty = true;
    }

    public final void closeTextBox() {
        showTextScreen = false;
        if (returnToGame) {
            returnToGame = false;
            setRunning(false);
            state = previousState;
        }
    }

    /**
     * Runs or leaves the menu; while it does not run, keys go to the level.
     */
    public final void setRunning(boolean running) {
        inMenu = running;
    }

    final void showMenu(int menuState, int group) {
        state = menuState;
        menu.resetMenu();
        menu.visible = true;
        menu.defaultItem = MenuScreen.cursor = group;
        setRunning(true);
    }

    public final void resetRecord(int slot) {
        GameCanvas.writeRecord(slot, new byte[1]);
    }

    /**
     * Reads the progress from record 1 (none yet is level 0) and unlocks the menu's levels.
     */
    public final void loadRecord(int slot) {
        try {
            RecordStore rs = RecordStore.openRecordStore(new StringBuffer("r").append(slot).toString(), true);
            maxUnlockedLevel = rs.getNumRecords() == 0 ? 0 : rs.getRecord(1)[0];
            rs.closeRecordStore();
        } catch (Exception e) {
        }
        MenuScreen.updateUnlockState();
    }
}
