package DOND;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

/**
 * Most state is static, so it is shared by every instance of this canvas.
 */
public final class GameCanvas
		extends Canvas
        implements Runnable, PlayerListener {
	public static int cash = -1;
	public boolean active = true;
	public static boolean repaintNeeded = true;
	static boolean exitRequested = false;
	long startTime = 0L;
	public static long startTime2 = 0L;
	public static int keyAction = -1;
	public static final int[] blinkDurations = new int[] { 1, 1, 10 };
	public static final int[] bonusTimes = new int[] { 22, 21, 2 };
	public static final int[] charWidths = new int[] { 6, 8, 6, 8, 6, 8, 7, 9,
			10, 11, 12 };
	public static final int[] rankOrder = new int[] { 12, 11, 10, 9, 7, 8 };
	public static int menuResult = 0;
	/**
	 * Copied once at class load, so it is 0 and does not follow later changes to menuResult.
	 */
	public static int defaultChoice = menuResult;
	public static int animMode = 64;
	private static int animTick = 0;
	boolean drawBackground = true;
	/**
	 * These are ARGB values with full alpha. Graphics.setColor uses only the low 24 bits.
	 */
	public static final int[] highlightColors = new int[] { -16368765,
			-16233562, -16099394, -15767585, -16356105, -7269119, -6023424,
			-3924992, -2351360, -1367806, -3399168 };
	private static int animFlags = 128;
	private static int flashTicks = 0;
	private static int bonusScore = 0;
	public int fontSize = 12;
	public Image backBuffer = null;
	Graphics backBuffer2 = null;
	public static int maxMenuItems = 4;
	int cursorIndex2 = 0;
	private static int boxX = 0;
	private static int boxY = 0;
	private static int bannerWidth = 0;
	private static int bannerHeight = 0;
	private boolean hasPendingSave = false;
	private boolean hasSavedGame = false;
	private int lastPick = 0;
	private int lastAltPick = 0;
	private static String[] aboutLines;
	SpriteFont epilogueSprite = null;
	private SpriteFont currentPanel = null;
	private static int barBorderColor;
	private static int barFillColor;
	private static int fadeTimer;
	private static int menuTimer;
	private static int slideCenterY;
	private static int phaseA;
	private static int lastKeyCode;
	public static int arrowGap;
	public static boolean arrowGrowing;
	int jitter = 0;
	public static final int[] keyCodes;
	int[] bestScores;
	String[] labels;
	int stage = 1;
	public static String resourcePath;
	public static final char[][] charTable;
	int cursorX2 = 0;
	int cursorY = 0;
	int cursorZ = 0;
	int selectedRow = -1;
	private RecordStore recordStore = null;
	private boolean altMode = false;
	private int bonusMax = 0;
	private int bonusMin = 0;
	public static int bonusCount;
	SpriteFont fontOutline = null;
	public static final int[] amounts;
	private static int difficulty;
	String[] introLines = new String[1];
	public static final int[] bounds;
	boolean bossActive = false;
	boolean autoSave = false;
	private static int[] caseValues;
	static String[] messages;
	private static boolean introEnabled;
	public static int screenState;
	public static int dealMode;
	public static boolean soundOn;
	public static String[] textLines;
	public static int comboCount;
	public int menuIndex = 0;
	public static Random random;
	public static int lastTick;
	public static int lineIndex;
	public static SpriteFont font;
	private SpriteFont glossarySprites = null;
	private Image backgroundImage = null;
	private SpriteFont noticeSprite = null;
	private SpriteFont digitSprites = null;
	private SpriteFont smallFont = null;
	private SpriteFont labelFont = null;
	private SpriteFont boardSprite = null;
	private SpriteFont caseSprite = null;
	private SpriteFont abSprite = null;
	private SpriteFont borderTiles = null;
	private SpriteFont arrowSprite = null;
	private SpriteFont cashSprite = null;
	private static SpriteFont bSprite;
	private static SpriteFont amountSprite;
	public static SpriteFont sfFont;
	private static int counterB;
	public static final boolean[] flags;
	public static final int[] blockTimes;
	public static final int[][] caseGrid;
	public static final int[] offerTable;
	private static int gridRow;
	private static int gridCol;

    private String prizeLabel(int row, int col) {
        // caseGrid holds 1-based positions into blockTimes, and that entry indexes offerTable.
        // Entries below 3 are shown as pence and the rest get a pound sign.
        String s = "" + offerTable[blockTimes[caseGrid[row][col] - 1]];
        if (blockTimes[caseGrid[row][col] - 1] < 3) {
            s += "P";
        } else {
            s = "\u00A3" + s;
        }
        return formatCurrency(s);
    }

    private String prizeText() {
        String s = null;
        if (dealMode != 9) {
            s = prizeLabel(gridRow, gridCol);
        } else {
            int i = 0;
            // In mode 9 the value comes from counterB. Above 2, the table value is scaled by 100
            // and shown as whole pounds, so 5 becomes 500 and then "£5". Otherwise the raw value
            // is shown as pence.
            if (counterB > 2) {
                i = offerTable[Math.abs(counterB)] * 100;
                if (i < 100) {
                    s = i + "P";
                } else {
                    s = "\u00A3" + i / 100;
                }
            } else {
                i = offerTable[Math.abs(counterB)];
                s = i + "P";
            }
            s = formatCurrency(s);
        }
        return s;
    }

    private void drawPanelFrame(Graphics g, int x, int y) {
        // x only chooses between frame 15 + y and frame 13 + y. The position is always offset by
        // maxMenuItems and fontSize.
        if (x < 11) {
            amountSprite.drawFrame(g, 15 + y, 101 + maxMenuItems, 145 + fontSize, 0, 0, 0);
        } else {
            amountSprite.drawFrame(g, 13 + y, 101 + maxMenuItems, 145 + fontSize, 0, 0, 0);
        }
    }

    private void loadMenuFont() {
        loadResourceFile("/DOND/igms");
        digitSprites = loadSprite(0, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_");
        finishLoad();
        startTime = System.currentTimeMillis();
    }

    private void drawMainMenu(Graphics g) {
        if (digitSprites == null) {
            loadMenuFont();
        }
        clearScreen(g);
        drawBackdrop3(g);
        for (int i = 16, a = 0; i <= 21; ++i, ++a) {
            String temp = messages[i];
            if (i == 18) {
                if (soundOn) {
                    temp += " ON";
                } else {
                    temp += " OFF";
                }
            }
            // Message 16 is drawn as an image, so a fixed width of 203 is used to place its
            // arrows.
            int slen = (i == 16 ? 203 : font.stringWidth(temp));
            int x = 120 - (slen >> 1);
            // Rows are 27 px apart, so message 16 sits at y 79 and message 21 at y 214.
            int y = 160 - (3 - a) * 27;
            if (i == 16) {
                fontOutline.drawSprite(g, 0, 0, 120, y, 0, 0, 0);
            } else {
                font.drawString(g, temp, x, y);
            }
            if (menuIndex == i) {
                font.drawSprite(g, 1, 0, x - 8 - arrowGap - 3, y, 0, 0, 0);
                font.drawSprite(g, 1, 0, x + slen + 8 + arrowGap + 3, y, 0x01, 0,
                        0);
                animateArrow(5);
            }
        }
        drawPairLabels(g, 36, 42);
        repaintNeeded = true;
    }

    private void handleMenuKey() {

        // Here menuIndex runs over message indices 16 to 21, not from 0, and wraps at both ends.
        // This range must match drawMainMenu.
        switch (keyAction) {
            case 3:
            case 13:
                menuIndex -= 1;
                if (menuIndex < 16) {
                    menuIndex = 21;
                }
                repaintNeeded = true;
                return;

            case 9:
            case 14:
                menuIndex += 1;
                if (menuIndex > 21) {
                    menuIndex = 16;
                }
                repaintNeeded = true;
                return;

            case 6:
            case 17:
            case 18:
                selectMenuItem();
                repaintNeeded = true;

                return;
        }
    }

    private void selectMenuItem() {

        switch (menuIndex) {
            case 21:
                screenState = 15;
                if (bossActive) {
                    changeScreen(9);
                }
                break;

            case 20:
                if (bossActive) {
                    screenState = 21;
                    changeScreen(9);
                } else {
                    dealMode = 6;
                }
                break;

            case 19:
                drawBackground = true;
                // This leaves the 16..21 range, so the next screen starts its own cursor from 0.
                menuIndex = 0;
                screenState = 22;
                if (bossActive) {
                    changeScreen(9);
                }
                break;

            case 18:
                soundOn = !soundOn;
                if (!soundOn) {
                    stopSound();
                }
                if (bossActive) {
                    changeScreen(9);
                }
                break;

            case 17:
                drawBackground = true;
                if (bossActive) {
                    screenState = 8;
                    changeScreen(9);
                } else {
                    selectDifficulty(defaultChoice);
                }
                break;

            case 16:
                // A failure while preparing the exit is ignored so that the exit request is still
                // set.
                try {
                    SaveStore.prepareExit();
                } catch (Exception e) {
                }
                exitRequested = true;
                break;

        }

        // This runs after every choice. Outside boss mode, case 20 sets dealMode to 6, which sends
        // it to screen 9 here.
        if (dealMode > 1) {
            changeScreen(9);
        }
    }

    private void drawMessageScreen(Graphics g) {
        clearScreen(g);
        String label = messages[23];
        font.drawString(g, label, 120 - font.stringWidth(label) / 2, 153);
        drawPairLabels(g, 43, 44);
    }

    private void handleTransition() {

        // Only keys 18 and 19 act. Any other key returns without requesting a repaint.
        if (keyAction == 18) {

            menuResult = -1;
            dealMode = 0;
            menuIndex = jitter;
            cursorIndex2 = -10;
            enterState(19);
            bossActive = false;
            autoSave = false;
            difficulty = 1;
            clearResources();

        } else if (keyAction == 19) {
            if (bossActive) {
                screenState = 20;
            } else {
                dealMode = 5;
            }
        } else {
            return;
        }
        repaintNeeded = true;

    }
    private void loadPageText(int msgIndex, String pageText, int width, int row) {
        textLines = null;

        if (msgIndex != -1) {

            String s = messages[msgIndex] + pageText;
            textLines = smallFont.wrapText(s, width);
        } else {

            String s = pageText;
            textLines = smallFont.wrapText(s, width);
        }

        // Row -1 shows every wrapped line. Otherwise only row lines fit in the box at a time.
        if (row == -1) {

            lastTick = textLines.length;
        } else {

            lastTick = row;
        }

        lineIndex = 0;

        // Adds 12 px of padding to the width and allows 15 px per line plus 9 for the height. The
        // box is placed so its bottom sits at y 86. For example, width 206 with 3 lines gives a
        // 218x54 box at x 11, y 32.
        width += 12;
        int height = lastTick * 15 + 9;
        boxX = 120 - width / 2;
        boxY = 90 - height - 1 - 3;

        bannerWidth = width;
        bannerHeight = height;
        animTick = 0;

    }

    private void drawFramedBox(Graphics g, int x, int width, int height, int row) {
        drawTiledFrame(g, x, width, height, row);
        drawTextLines(g, textLines, width);
    }
    private void drawFramedList(Graphics g, String[] strings, int x, int width, int height, int row) {
        drawTiledFrame(g, x, width, height, row);
        drawTextLines(g, strings, width);
    }

    // Builds a white box from border tiles, then adds the continue arrow for some deal modes.
    private void drawTiledFrame(Graphics g, int x, int width, int height, int row) {
        // In this method width is the top edge, height is the box width and row is the box height.
        // Every part resets the clip to the full 240x320 screen afterwards.
        g.setClip(x, width, height, row);
        borderTiles.frameHeight(0);
        int sw = borderTiles.frameWidth(0);
        int sh = borderTiles.frameHeight(1);
        int height2 = borderTiles.frameHeight(0);
        int fw = borderTiles.frameWidth(1);

        int y2 = width + height2;
        g.setClip(0, 0, 240, 320);

        // Top edge tiles are clipped 6 px in from each side so they do not cover the corner tiles
        // drawn later.
        g.setClip(x + 6, width, height - 12, row);
        for (int i = x, maxWidth = x + height; i < maxWidth; i += sw) {
            borderTiles.drawSprite(g, 0, 0, i, width, 0x00, 0, 0);
        }
        g.setClip(0, 0, 240, 320);

        // The side clip stops 6 px short of the bottom so the side strips leave room for the
        // bottom corners.
        g.setClip(x, width, height, row - 6);

        for (int j = y2, maxX = y2 + row; j < maxX; j += sh) {
            borderTiles.drawSprite(g, 0, 1, x, j, 0x00, 0, 0);
            // setColor ignores the top byte, so this fills the interior white between the side
            // tiles.
            g.setColor(0xffffffff);
            g.fillRect(x + fw, j, height - fw, sh);
            borderTiles.drawSprite(g, 0, 1, x + height, j, 0x01, 0, 0);
        }
        g.setClip(0, 0, 240, 320);

        g.setClip(x, width, height, row);
        borderTiles.drawSprite(g, 0, 0x02, x, width, 0x00, 0, 0);
        borderTiles.drawSprite(g, 0, 0x02, x + height, width, 0x01, 0, 0);
        borderTiles.drawSprite(g, 0, 0x02, x, width + row, 0x02, 0, 0);
        borderTiles.drawSprite(g, 0, 0x02, x + height, width + row, 0x03, 0, 0);

        g.setClip(0, 0, 240, 320);
        g.setClip(x + 6, width, height - 12, row);

        for (int k = x, maxX = x + height; k < maxX; k += sw) {
            borderTiles.drawSprite(g, 0, 0, k, width + row, 0x02, 0, 0);
        }
        g.setClip(0, 0, 240, 320);

        // Modes 0, 4 and 7 show the arrow at x 94. Mode 9 shows it mirrored at x 84.
        if (dealMode == 0 || dealMode == 4 || dealMode == 7) {

            arrowSprite.drawSprite(g, 0, 0x00, 94, width + row - 2, 0x00,
                    0, 0);

        } else if (dealMode == 9) {
            arrowSprite.drawSprite(g, 0, 0x00, 84, width + row - 2, 0x01,
                    0,
                    0);
        }

    }

    private void drawTextLines(Graphics g, String[] strings, int x) {
        // Starts 6 px below the top edge and steps 15 px per line, matching the height reserved in
        // loadPageText. Indices past the end are skipped.
        int y = x + 6;
        for (int i = lineIndex; i < lineIndex + lastTick; ++i) {
            if (i < strings.length) {

                smallFont.drawString(g, strings[i], 120 - smallFont.stringWidth(strings[i]) / 2, y);
                y += 15;
            }
        }
    }

    private String pickMenuMessage() {
        int pick;
        if (hasPendingSave && !hasSavedGame) {
            // Math.abs on the remainder keeps the offset in 0..4, so this picks one of messages 91
            // to 95. The other branches use the same pattern for their own ranges.
            pick = 91 + Math.abs(random.nextInt() % 5);
        } else if (hasSavedGame && !hasPendingSave) {
            pick = 96 + Math.abs(random.nextInt() % 4);
        } else if ((!flags[21] && counterB != 21) || (counterB == 21 && flags[21])) {
            pick = 100 + Math.abs(random.nextInt() % 4);
        } else if ((flags[21] && counterB != 21)
                || (flags[20] || flags[19] || flags[18] || flags[17])) {
            if ((!flags[21] && counterB != 21) || !flags[20] || !flags[19]
                    || !flags[18] || !flags[17]) {
                // Never repeat the previous pick.
                while ((pick = Math.abs(random.nextInt()) % 3) == lastPick);
                lastPick = pick;
                pick = 110 + lastPick;
            } else {
                pick = 107 + Math.abs(random.nextInt() % 3);
            }
        } else {
            pick = 104 + Math.abs(random.nextInt() % 3);
        }
        return messages[pick];
    }

    private String pickHintMessage() {
        int pick;
        if (!altMode) {
            pick = getUnlockCount() + 1;
            if (pick == 2) {
                pick = 129 + Math.abs(random.nextInt() % 3);
            } else if (!flags[21]) {
                pick = 135 + Math.abs(random.nextInt() % 3);
            } else if (pick == 5 && exactlyOneUnlocked()) {
                pick = 132 + Math.abs(random.nextInt() % 3);
            } else {
                while ((pick = Math.abs(random.nextInt()) % 4) == lastAltPick);
                lastAltPick = pick;
                pick = 138 + lastAltPick;
            }
        } else if ((!flags[21] && counterB != 21) || (counterB == 21 && flags[21])) {
            pick = 127 + Math.abs(random.nextInt() % 2);
        } else {
            pick = 124 + Math.abs(random.nextInt() % 3);
        }
        return messages[pick];
    }

    private static boolean exactlyOneUnlocked() {
        int l = 0;
        // Counts false entries among flags 17 to 19 only. Flag 20 is not part of this test.
        for (int i = 17; i < 20; ++i) {
            if (!flags[i]) {
                ++l;
            }
        }

        if (l == 1) {
            return true;
        }
        return false;
    }

    // Loads one group of start-up resources per call and advances the progress bar.
    private void loadAssetsStep(Graphics g) {

        if (drawBackground) {
            clearScreen(g);
            drawProgressBar(g);
            glossarySprites.drawFrame(g, 0, 120, 160, 0, 0, 0);
        }
        try {
            // comboCount selects the step and is advanced even when a step throws. A failed step
            // is therefore not retried and leaves its fields null.
            switch (comboCount++) {
                case 1:
                    fadeTimer = 10;
                    Vector result = new Vector();

                    try {
                        messages = loadStringTable("/DOND/aboutmaster0.str");
                    } catch (Exception ex) {
                    }
                    try {
                        for (int i = 1; i < 10; i++) {
                            result.addElement(messages[i]);
                        }
                    } catch (Exception e) {
                    }

                    messages = loadStringTable("/DOND/aboutport0.str");

                    try {
                        for (int i = 1; i < 2; i++) {
                            result.addElement(messages[1]);
                        }
                    } catch (Exception e) {
                    }

                    aboutLines = new String[result.size()];
                    result.copyInto(aboutLines);

                    introLines = loadStringTable("/DOND/introminigame0.str");

                    try {
                        messages = loadStringTable("/DOND/strings0.str");
                    } catch (Exception e) {
                    }
                    break;

                case 2:
                    fadeTimer = 20;

                    syncMusic(false);
                    accessRecords(false);

                    backgroundImage = loadImage("/DOND/endemol.png");
                    break;

                case 3:
                    fadeTimer = 35;
                    loadBackground();
                    break;

                case 4:
                    fadeTimer = 50;
                    loadResourceFile("/DOND/f");
                    smallFont = loadSprite(1, 0,
                            "ABCDEFGHIJKLMNOPQRSTUVWXYZ\'!,.?&:/£0123456789©@_*#-[]");
                    font = loadSprite(0, 0,
                            "ABCDEFGHIJKLMNOPQRSTUVWXYZ\'!,.?&:/£0123456789©@_*#-[]");
                    loadSprite(2, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ\'!,.?&:/£0123456789©@_*#-[]");
                    finishLoad();
                    break;

                case 5:
                    fadeTimer = 65;
                    loadResourceFile("/DOND/igms");
                    digitSprites = loadSprite(0, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_");
                    finishLoad();
                    break;

                case 6:
                    fadeTimer = 75;
                    loadResourceFile("/DOND/ab");
                    abSprite = loadSprite(0, 0, null);
                    finishLoad();
                    break;

                case 7:
                    fadeTimer = 75;
                    loadResourceFile("/DOND/igp");
                    fontOutline = loadSprite(1, 0, null);
                    finishLoad();
                    break;

                case 8:
                    fadeTimer = 100;
                    loadResourceFile("/DOND/ep");
                    epilogueSprite = loadSprite(0, 0, null);
                    finishLoad();
                    break;

                case 9:
                    fadeTimer = 100;
                    loadResourceFile("/DOND/sf");
                    sfFont = loadSprite(0, 0, "£0123456789,P.");
                    loadSprite(1, 0, "£0123456789,P.");
                    loadSprite(2, 0, "£0123456789,P.");
                    finishLoad();
                    break;

                case 10:
                    fadeTimer = 100;
                    glossarySprites = null;

                    enterState(3);
                    break;
            }
        } catch (Exception exception) {
        }
        drawProgressBar(g);
        repaintNeeded = true;
    }

    // Loads one group of game resources per call, then sets up the first game screen.
    private void loadStoryStep(Graphics g) {
        clearScreen(g);
        drawProgressBar(g);
        if (comboCount >= 0) {
            // Shows offerTable[comboCount * 2 + 3] for the step about to run, from index 5 at step
            // 1 to index 19 at step 8.
            font.drawAlignedString(
                    g,
                    "£"
                    + offerTable[(comboCount * 2 + 3)],
                    0, 279, 240, 0, 14, 3);
        } else {
            font.drawAlignedString(
                    g,
                    "£" + offerTable[3],
                    0, 279, 240, 0, 14, 3);
        }
        drawProgressBar(g);
        try {
            switch (comboCount++) {
                case 1:
                    introEnabled = true;
                    epilogueSprite = null;
                    loadResourceFile("/DOND/w");

                    boardSprite = loadSprite(1, 0, null);
                    caseSprite = loadSprite(0, 0, null);

                    finishLoad();
                    break;

                case 2:
                    fadeTimer = 30;
                    loadResourceFile("/DOND/b");
                    bSprite = loadSprite(0, 0, "£0123456789,P.");
                    finishLoad();
                    break;

                case 3:
                    fadeTimer = 40;
                    // amountSprite refers to the same object as bSprite.
                    amountSprite = bSprite;
                    break;

                case 4:
                    fadeTimer = 50;
                    loadResourceFile("/DOND/pt");
                    cashSprite = loadSprite(1, 0, null);
                    labelFont = loadSprite(2, 0, "£0123456789,P.");
                    finishLoad();
                    break;

                case 5:
                    fadeTimer = 65 + 5;
                    loadResourceFile("/DOND/d");
                    borderTiles = loadSprite(0, 0, null);
                    arrowSprite = loadSprite(1, 0, null);
                    finishLoad();
                    break;

                case 6:
                    fadeTimer = 65 + 25;
                    loadResourceFile("/DOND/na");
                    noticeSprite = loadSprite(0, 0, null);
                    finishLoad();
                    break;

                case 7:
                    fadeTimer = 65 + 35;
                    loadResourceFile("/DOND/igmus");
                    loadSprite(0, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_");
                    finishLoad();
                    initScreen();
                    break;

                case 8:
                    bonusScore = 0;
                    loadResourceFile("/DOND/s");
                    currentPanel = loadSprite(0, 0, null);
                    finishLoad();

                    fadeTimer = 65 + 35;
                    dealMode = -1;
                    animMode = 64;
                    flashTicks = 0;
                    selectDifficulty(0);
                    animFlags = 128;

                    enterState(9);
                    loadPageText(64, "", 206, -1);
                    // Resetting the counter ends the sequence. comboCount is also the frame
                    // counter used by drawMenuCursor.
                    comboCount = 0;
                    break;
            }
        } catch (Exception exception) {
        }
        drawPairLabels(g, 42, 42);
        repaintNeeded = true;
    }

    private static void drawProgressBar(Graphics g) {
        final int percent = 100;
        g.setClip(0, 0, 240, 320);
        g.setColor(barBorderColor);
        g.drawRoundRect(69, 294, percent + 1, 3, 2, 2);
        g.setColor(barFillColor);
        // fadeTimer runs from 0 to 100 and becomes the fill width in pixels inside the 102 px
        // outline. For example, 50 fills 50 px.
        g.fillRect(70, 295, fadeTimer * percent / 100, 2);
    }

    /**
     * Returns null on any failure, so the field it fills can be null. Every caller in this class
     * calls it between loadResourceFile and finishLoad.
     */
    private static SpriteFont loadSprite(int index, int gap, String charset) {
        try {
            SpriteFont spriteFont = new SpriteFont(charset);
            spriteFont.load(getResource(index), gap);
            return spriteFont;
        } catch (Exception e) {
            return null;
        }
    }

    private void drawBackdrop(Graphics g) {
        clearScreen(g);
        abSprite.drawFrame(g, 3, 120, 160, 0, 0, 0);
        abSprite.drawFrame(g, 4, 120, 160, 0, 0, 0);
    }

    private void drawSlideWindow(Graphics g) {
        // The visible window is 2 * phaseA + 2 px wide and 2 * lastKeyCode + 1 px high, centred on
        // menuTimer and slideCenterY.
        g.setClip(menuTimer - phaseA - 1, slideCenterY - lastKeyCode,
                1 + 2 * phaseA + 1, 2 * lastKeyCode + 1);
        drawBackdrop(g);
        g.setColor(-11640626);
        g.drawLine(menuTimer - phaseA - 1, slideCenterY - lastKeyCode,
                240, slideCenterY - lastKeyCode);
        g.drawLine(menuTimer - phaseA - 1, slideCenterY + lastKeyCode,
                240, slideCenterY + lastKeyCode);
        g.setClip(0, 0, 240, 320);
    }

    private void drawMenuItems(Graphics g) {
        bestScores = keyCodes;
        layoutMenu();
        drawBackdrop(g);
        drawSlideWindow(g);
        // Items are drawn only once the window is fully open at half-height 104.
        for (int i = 0; i < bestScores.length && lastKeyCode == 104; ++i) {
            String s;
            s = messages[bestScores[i]];
            if (i == 10) {
                if (soundOn) {
                    s += " ON";
                } else {
                    s += " OFF";
                }
            }

            int slen = (bestScores[i] == 1 ? 203 : font.stringWidth(s));
            int y;

            // Rows are 20 px apart and centred on y 160. Five items put the first one at 113, and
            // four put it at 123.
            if (bestScores.length % 2 == 1) {
                y = 160 - (bestScores.length / 2 - i) * 20 - 7;
            } else {
                y = 160 - (bestScores.length / 2 - i) * 20 + 3;
            }

            if (menuIndex == i) {
                drawMenuCursor(g, 0, 120 - slen / 2, y, slen, 1);
            }

            if (bestScores[i] == 1) {
                fontOutline.drawSprite(g, 0, 0, 120, y, 0, 0, 0);
            } else {
                font.drawString(g, s, 120 - slen / 2, y);
            }
        }
        if (lastKeyCode == 104) {
            String s = messages[191];
            // Subtraction binds tighter than the shift, so this is (240 - width) / 2, which
            // centres the line. It sits 20 px above the top edge of the fully opened window
            // (slideCenterY - 104).
            font.drawString(g, s + " " + cash, 240 - font.stringWidth(s + " " + cash) >> 1,
                    slideCenterY - 104 - 20);
            drawPairLabels(g, 36, 42);
        }
        // The window first widens, then opens vertically.
        if (phaseA == 120) {
            // Height grows 6 px per frame and stops at 104. Width grows 10 px per frame and stops
            // at 120.
            lastKeyCode += 6;
            if (lastKeyCode >= 104) {
                lastKeyCode = 104;
            }
        } else {
            drawPairLabels(g, 42, 42);
            phaseA += 10;
            if (phaseA >= 120) {
                phaseA = 120;
            }
        }
        repaintNeeded = true;
    }

    private void drawMenuCursor(Graphics g, int xx, int width, int height,
                                int index, int textWidth) {
        // index carries the text width, and 2 is added before the right arrow is placed.
        index += 2;

        if (textWidth == 1) {
            // The gap changes every sixth call, bouncing between 0 and 4 in steps of 2. The
            // counter is shared with the loading steps.
            if (comboCount++ > 4) {
                comboCount = 0;
                if (arrowGrowing) {
                    arrowGap -= 2;
                    if (arrowGap <= 0) {
                        arrowGrowing = false;
                    }
                } else {
                    arrowGap += 2;
                    if (arrowGap >= 4) {
                        arrowGrowing = true;
                    }
                }
            }
        }
        // Entries 4 and 5 show lock icons instead of arrows.
        if (bestScores[menuIndex] != 4 && bestScores[menuIndex] != 5) {
            font.drawSprite(g, 1, xx, width - 8 - arrowGap - 2, height,
                    0x00, 0, 0);
            font.drawSprite(g, 1, xx, width + index + 8 + arrowGap, height,
                    0x01, 0, 0);
        } else {
            drawLock(g, width - 8 - arrowGap - 8, height, 0);
            drawLock(g, width + index + 8 + arrowGap - 6, height, 0);
        }

    }

}
