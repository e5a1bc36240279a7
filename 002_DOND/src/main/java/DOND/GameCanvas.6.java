package DOND;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {

    private boolean stopRequested = false;
    public Image backBuffer = null;
    /**
     * Set after a screen has been drawn
     */
    public static boolean repaintNeeded = true;
    public boolean active = true;
    /**
     * Last key action code
     */
    public static int keyAction = -1;
    public static final int rankOrder[] = {12, 11, 10, 9, 7, 8};
    boolean drawBackground = true;
    /**
     * Highlight colours cycled behind the selected answer
     */
    public static final int highlightColors[] = {
        -16368765, -16233562, -16099394, -15767585, -16356105,
        -7269119, -6023424, -3924992, -2351360, -1367806, -3399168
    };
    public static int highlightIndex = 0;
    public static int blinkPhase = 0;
    public static int flickerCount = 0;
    /**
     * Colours of the sparkles drawn on the winning screen
     */
    public static final int amountColors[] = {
        -10717571, -2854831, -8031636, -14281714, -14143548,
        -11316112, -12860700, -278355, -10003331, -12051547, -658439, -12535944,
        -3813796, -2408174, -15142007, -15141919, -845764, -845584, -8496514, -3543932
    };

    private static int fadeTimer;
    private static int menuTimer;
    private static int slideCenterY;
    private static int phaseA;
    private static int lastKeyCode;
    public static String resourcePath;
    public static final char[][] charTable;
    private RecordStore recordStore = null;
    private int elapsedScore = 0;
    private int pendingX = 0;
    private int pendingY = 0;
    private int bonusMax = 0;
    private int bonusMin = 0;
    public static int bonusCount;
    SpriteFont fontTiny = null;
    public static final int prices[];
    public static final int boxOffsetsA[];
    public static final int boxOffsetsB[];
    public static final int boxOffsetsC[];
    public static final int boxOffsetsD[];
    public static final int amounts[];

    private static int difficulty;
    public static int coinsCollected;
    /**
     * Kept within 0..3 by processKey; it is the step passed to costIndex.
     */
    public static int enemiesKilled;
    /**
     * Kept within 0..4 by processKey; it is the base passed to costIndex.
     */
    public static int bossesKilled;
    public static int cost;
    SpriteFont fontMenu = null;
    SpriteFont fontHud = null;
    boolean bossActive = false;
    boolean bossEntering = false;
    boolean cheatOneDone = false;
    boolean bonusUnlocked = false;
    int[] bonusWeightsA = {2, 2, 10, 8, 4, 12};
    int[] bonusWeightsB = {2, 10, 8, 4, 12, 4};
    int cameraX = 0;
    int cameraY = 0;
    int boardX = 0;
    int boardY = 0;
    int boardW = 0;
    String[][] cellTexts;
    String[][][] answerLines;
    int[] cellValue;
    int cellStep = 1;
    boolean answering = true;
    boolean answeredRight = false;
    Image clusterImage = null;
    boolean dialogOpen = false;
    int animSpeed = 160;
    int bandHalfHeight = 0;
    boolean finished = false;
    int colIndex = 0;
    public static final int colorsC[];
    public static final int colorsD[];
    private static int[] caseValues;
    private static int cellIndex;
    public String introText = null;
    public String messageLine2 = null;
    static int bonusTimer;
    static int[] resourceOffsets;
    static byte[][] resourceBytes;
    static InputStream resourceStream;
    static String[] messages;
    static String[] levelText;
    public static final int audioTypes[];
    private Player musicPlayer = null;
    int currentTrack = -1;
    public static boolean demoMode;
    public static int screenState;
    public static boolean soundOn;
    public static String[] textLines;

    public static int comboCount;
    public int menuIndex = 0;
    public static Random random;
    public static int lastTick;
    public static int lineIndex;
    public static SpriteFont font;
    private SpriteFont abSprite = null;
    private static SpriteFont dealerSprite;
    public static final int columnCount;
    public static int cursorX;
    public static int bgColor;
    private static int animStep;

    /**
     * Wraps step into 0..3, then maps step and base to a 1-based episode number. For example, step
     * 0 with base 0 gives 20 - 20 + 0 + 1 = 1, and step 3 with base 4 gives 20 - 5 + 4 + 1 = 20.
     * With base in 0..4 the result stays in 1..20, which drawPriceScreen uses as prices[cost - 1].
     */
    private static int costIndex(int step, int base) {
        if (step > 3) {
            step = 0;
        } else if (step < 0) {
            step = 3;
        }
        return ((20 - (4 - step) * 5) + base + 1);
    }

    private void processKey() {
        switch (keyAction) {
            case 1:
            case 2:
            case 4:
            case 8:
            case 10:
            case 11:
            case 12:
                // two key sequences: one shows the right answer, the other unlocks the episodes
                if (!cheatOneDone) {
                    // cameraX and cameraY count how far each key sequence has been matched. Any
                    // key that breaks a sequence resets its counter to 0, and both sequences are
                    // checked against the same key.
                    if (bonusWeightsA[cameraX] == keyAction) {
                        cameraX++;
                        if (cameraX >= bonusWeightsA.length) {
                            cheatOneDone = true;
                        }
                    } else {
                        cameraX = 0;
                    }
                }
                if (!bonusUnlocked) {
                    if (bonusWeightsB[cameraY] == keyAction) {
                        cameraY++;
                        if (cameraY >= bonusWeightsB.length) {
                            bonusUnlocked = true;
                            coinsCollected = 3;
                            return;
                        }
                        return;
                    }
                    // A mismatch leaves the switch so the reset of cameraY at the end runs; a
                    // match returns before it.
                    break;
                }
                return;
            case 3:
            case 13:
                cost = costIndex(enemiesKilled - 1, bossesKilled);
                // The episode index runs from 1 to 20 and must not exceed five per coin plus five.
                // With coinsCollected 0 the limit is 5, so only step 0 (costs 1 to 5) can be
                // chosen; with 3 the limit is 20 and every episode is open. A move into a locked
                // episode is refused without changing enemiesKilled.
                if (cost > (coinsCollected + 1) * 5) {
                    return;
                }
                enemiesKilled--;
                if (enemiesKilled < 0) {
                    enemiesKilled = 3;
                }
                cameraX = 0;
                break;
            case 5:
            case 15:
                bossesKilled--;
                if (bossesKilled < 0) {
                    bossesKilled = 4;
                }
                cameraX = 0;
                break;
            case 6:
            case 17:
            case 18:
                cost = costIndex(enemiesKilled, bossesKilled);
                if (cost <= (coinsCollected + 1) * 5) {
                    comboCount = 0;
                    fadeTimer = 0;
                    textLines = null;
                    difficulty = 3;
                    cameraX = 0;
                    break;
                }
                return;
            case 7:
            case 16:
                bossesKilled++;
                if (bossesKilled > 4) {
                    bossesKilled = 0;
                }
                cameraX = 0;
                break;
            case 9:
            case 14:
                cost = costIndex(enemiesKilled + 1, bossesKilled);
                if (cost > (coinsCollected + 1) * 5) {
                    return;
                }
                enemiesKilled++;
                if (enemiesKilled > 3) {
                    enemiesKilled = 0;
                }
                cameraX = 0;
                break;
            case 19:
                enemiesKilled = 0;
                bossesKilled = 0;
                enterState(7);
                cameraX = 0;
                break;
            default:
                return;
        }
        cameraY = 0;
    }

    /**
     * Returns count distinct values in [0, range) that are not in the first excludedCount entries
     * of excluded. The remainder lies in (-range, range), so abs gives [0, range). count must be
     * at least 1 and at most the number of allowed values, otherwise the loop cannot finish; range
     * must be non-zero.
     */
    private static int[] pickDistinct(int count, int range, int[] excluded, int excludedCount) {
        int[] picked = new int[count];
        int filled = 0;
        int extra = 0;
        int finished = 0;
        while (finished == 0) {
            int ok = 1;
            int value = Math.abs(random.nextInt() % range);
            if (filled != 0) {
                for (int slot = 0; slot < filled; slot++) {
                    if (picked[slot] == value) {
                        ok = 0;
                        break;
                    }
                    for (int other = 0; other < excludedCount; other++) {
                        if (excluded[other] == value) {
                            ok = 0;
                            break;
                        }
                    }
                }
            } else {
                for (int slot = 0; slot < excludedCount; slot++) {
                    if (excluded[slot] == value) {
                        ok = 0;
                        break;
                    }
                }
            }
            if (ok != 0) {
                picked[filled] = value;
                filled++;
                if (filled > (count - 1)) {
                    finished = 1;
                }
            }
        }
        return picked;
    }

    private void drawHudBar(Graphics graphics) {
        clearScreen(graphics);
        if (clusterImage != null) {
            graphics.drawImage(clusterImage, 0, 0, 20);
        } else {
            drawBackdrop(graphics);
        }

        if (!bossEntering) {
            graphics.setColor(0xc42100);
            graphics.fillRect(19, 14, 208, 84);

            fontMenu.drawFrame(graphics, 0, 19, 14, 0, 0, 0);
            drawBoxedText(graphics, cellTexts[boardX], 26, 19);
            if (cheatOneDone) {
                graphics.setColor(0xffffff);
                graphics.drawString(cellValue[boardX] + "", 1, 1, 20);
            }
            int step = this.cellStep;
            int boardIndex = this.boardX;

            if (this.answering) {

                this.highlightIndex = cycleBlinkPhase(this.highlightIndex);
                // highlightIndex is used 1-based here, so it must stay within
                // 1..highlightColors.length.
                graphics.setColor(highlightColors[this.highlightIndex - 1]);
                // cellStep is the selected box, 1..4, so every offset table is read at cellStep -
                // 1.
                graphics.fillRect(boxOffsetsC[step - 1], boxOffsetsB[step - 1], 106, 46);

            } else {

                graphics.setColor(0x0044c4);
                graphics.fillRect(boxOffsetsC[step - 1], boxOffsetsB[step - 1], 106, 46);
                updateAnswerFlash(graphics);

            }

            for (int i = 0; i < 4; i++) {
                if ((step - 1) != i) {
                    graphics.setColor(0x0044c4);
                    graphics.fillRect(boxOffsetsC[i], boxOffsetsB[i], 106, 46);
                }
                // Even boxes use frame 2 and odd boxes frame 1. The selected box's frame below
                // adds 4 or 6 on the same parity, so it replaces its box's plain frame.
                fontMenu.drawFrame(graphics, i % 2 == 0 ? 2 : 1, boxOffsetsA[i], boxOffsetsB[i],
                        0, 0, 0);
                drawWrappedText(graphics, answerLines[boardIndex][i], boxOffsetsD[i], amounts[i]);
            }
            fontMenu.drawFrame(graphics, blinkPhase + (step % 2 == 1 ? 4 : 6), boxOffsetsA[step - 1], boxOffsetsB[step - 1],
                    0, 0, 0);

            drawPairLabels(graphics, 36, 40);
            blinkByFrame();
        } else {
            graphics.setColor(0x000000);
            // A band centred on animSpeed opens by 2 pixels a frame: halfHeight goes 0, 2, ... 12,
            // 14, and the next frame clears dialogOpen. This leaves a band 28 pixels high.
            graphics.fillRect(0, this.animSpeed - bandHalfHeight, 240, bandHalfHeight * 2);

            graphics.setColor(0xf2c24c);
            graphics.drawLine(0, this.animSpeed - bandHalfHeight, 240, this.animSpeed - bandHalfHeight);
            graphics.drawLine(0, this.animSpeed + bandHalfHeight, 240, this.animSpeed + bandHalfHeight);

            if (!this.dialogOpen) {
                this.font.drawString(graphics, "QUESTION " + (this.boardX + 1),
                        240 - this.font.stringWidth("QUESTION " + this.boardX) >> 1, 153);
                drawPairLabels(graphics, 38, 40);
            } else if (bandHalfHeight < 13) {
                bandHalfHeight += 2;
            } else {
                this.dialogOpen = false;
            }
        }
        repaintNeeded = true;
    }

    private void drawWrappedText(Graphics g, String[] lines, int x, int y) {
        int length;
        // An entry with an empty second line is drawn as one line at y + 15. Two lines start at y
        // + 8, 12 pixels apart. Each line is centred on x + 47.
        if ((length = lines.length) == 2) {
            int lineY;
            if (lines[1].length() < 1) {
                length = 1;
                lineY = (y + 15) - (0);
            } else {
                lineY = y + 8;
            }

            for (int i = 0; i < length; i++) {
                fontHud.drawString(g, lines[i].trim(), x + (47 - (fontHud.stringWidth(lines[i].trim()) >> 1)), lineY);
                lineY += 12;
            }
        } else {
            fontHud.drawString(g, lines[0].trim(), x + (47 - (fontHud.stringWidth(lines[0].trim()) >> 1)), (y + 15) - (0));
        }
    }

    private void drawBoxedText(Graphics graphics, String[] lines, int x, int y) {
        drawPagedText(graphics, lines, new int[]{x, y, 192, 76}, 8, 3, fontHud);
    }

    private void handleAction() {
        if (answering && !dialogOpen) {
            if (bossEntering && !dialogOpen) {
                // While the question band is showing, only confirm closes it and 19 leaves to the
                // menu.
                if (keyAction != 6 && keyAction != 17 && keyAction != 18) {
                    if (keyAction == 19) {
                        menuIndex = 16;
                        screenState = 20;
                    }
                    return;
                }

                bossEntering = false;
                return;
            }

            switch (keyAction) {
                case 3:
                case 13:
                case 9:
                case 14: {
                    toggleHorizontal();
                    break;
                }
                case 4: {
                    // scroll up
                    if (colIndex > 0) {
                        colIndex--;
                    }
                    break;
                }
                case 5:
                case 15:
                case 7:
                case 16: {
                    toggleVertical();
                    break;
                }
                case 17:
                case 18:
                case 6: {
                    int value = cellValue[boardX];
                    answering = false;
                    comboCount = 0;

                    // cellValue holds the right box number (1..4) for each question. The choice
                    // also picks the flash colours and plays track 4 or 5.
                    if (value == cellStep) {
                        answeredRight = true;
                        caseValues = colorsC;
                        changeScreen(4);
                    } else {
                        caseValues = colorsD;
                        changeScreen(5);
                        answeredRight = false;
                    }

                    System.out.println("" + value);
                    break;
                }

                case 10: {
                    // scroll down
                    if (colIndex + 5 < cellTexts[boardX].length) {
                        colIndex++;
                    }
                    break;
                }

                case 19: {
                    menuIndex = 16;
                    screenState = 20;
                    break;
                }
            }
            repaintNeeded = true;
        }
    }

    /**
     * The boxes form a 2x2 grid: this swaps 1 with 2 and 3 with 4. Any other value is left
     * unchanged.
     */
    private void toggleVertical() {
        if(cellStep==1){
            cellStep = 2;
        }else if(cellStep==2){
            cellStep = 1;
        }        
        else if(cellStep==3){
            cellStep = 4;
        }else if(cellStep==4){
            cellStep = 3;
        }
    }

    /**
     * This swaps 1 with 3 and 2 with 4.
     */
    private void toggleHorizontal() {
        if(cellStep==1){
            cellStep = 3;
        }else if(cellStep==3){
            cellStep = 1;
        }        
        else if(cellStep==2){
            cellStep = 4;
        }else if(cellStep==4){
            cellStep = 2;
        }
    }

    private void drawPagedText(Graphics graphics, String[] lines, int[] box, int lineGap, int gap, SpriteFont sf) {
        int idx;
        int boxX = box[0];
        int boxY = box[1];
        int length;
        int visible;
        int lineY;

        // At most 5 lines starting at colIndex are shown, centred in box[3]. For example, with a
        // box height of 76, lineGap 8 and gap 3, three lines start at boxY + 38 - 11 - 4 = boxY +
        // 23, and four lines start at boxY + 38 - 22 + 1 = boxY + 17. colIndex + visible must not
        // exceed lines.length; the scroll limit in handleAction keeps that.
        if ((visible = (length = lines.length) > 5 ? 5 : length) % 2 == 1) {
            lineY = boxY + ((box[3] >> 1) - (((visible - 1) * (lineGap + gap)) >> 1) - (lineGap >> 1));
        } else {
            lineY = boxY + ((box[3] >> 1) - ((visible * (lineGap + gap)) >> 1) + (gap >> 1));
        }

        for (idx = colIndex; idx < colIndex + visible; idx++) {
            sf.drawStringInBox(graphics, lines[idx], boxX, lineY, box[2], box[3], lineGap, 17);
            lineY += lineGap + gap;
        }

        // more lines below
        if (colIndex + 5 < lines.length) {
            fontHud.drawSetFrame(graphics, 1, 0, 115, 82, 0, 0, 0);
        }
        // more lines above
        if (colIndex > 0) {
            fontHud.drawSetFrame(graphics, 1, 1, 115, 17, 0, 0, 0);
        }
    }

    private void updateAnswerFlash(Graphics graphics) {
        int color;

        // animStep 0..5 alternates the two flash colours, with even steps using caseValues[1]. At
        // step 6 the answer is resolved once, and the question starts again at box 1 with the text
        // scrolled to the top.
        if (animStep <= 5) {
            color = caseValues[0];

            if (animStep % 2 == 0) {
                color = caseValues[1];
            }

            graphics.setColor(color);
            graphics.fillRect(boxOffsetsC[cellStep - 1], boxOffsetsB[cellStep - 1], 106, 46);

        } else {
            cellStep = 1;
            animStep = 0;
            answering = true;
            colIndex = 0;
            // A right answer counts toward boardW and the game is won once boardW reaches boardY -
            // 1. Reaching the last question first ends the game unwon.
            if (answeredRight) {
                boardW++;
                if (boardW >= (boardY - 1)) {
                    finished = true;
                    difficulty = 6;
                } else if (boardX >= (boardY - 1)) {
                    finished = false;
                    difficulty = 6;
                } else {
                    boardX++;
                    bossEntering = true;
                    dialogOpen = true;
                    this.bandHalfHeight = 0;
                }
            } else {
                // The second wrong answer, or a wrong answer on the last question, ends the game
                // unwon.
                cellIndex++;
                if (boardX >= (boardY - 1) || cellIndex >= 2) {
                    finished = false;
                    difficulty = 6;
                } else {
                    boardX++;
                    bossEntering = true;
                    dialogOpen = true;
                    bandHalfHeight = 0;

                }
            }

            answeredRight = false;
        }

        // Post-increment makes animStep advance once every 7 calls: comboCount takes the values 0
        // to 6, and only 6 > 5 is true.
        if (comboCount++ > 5) {
            animStep++;
            comboCount = 0;
        }
        blinkPhase = 0;
    }

    private void drawIntro2(Graphics graphics) {
        if (textLines == null) {
            String text;

            if (finished) {
                text = introText;
                clearSprites();
                // The sprite is loaded from the resource table, and finishLoad then drops the
                // table to free its memory.
                loadResourceFile("/DOND/c");
                dealerSprite = loadSprite(0, 0, null);
                finishLoad();
            } else {
                text = messageLine2;
            }
            // The wrapped text is cached in textLines; handlers set it to null to force a new
            // wrap.
            textLines = font.wrapText(text, 240);
        }

        clearScreen(graphics);
        drawBackdrop3(graphics);

        if (finished) {
            // Each frame scatters 100 three-pixel dots at random places, using the first 10
            // colours.
            for (int row = 0; row < 10; row++) {
                for (int col = 0; col < 10; col++) {
                    graphics.setColor(amountColors[col]);
                    graphics.fillArc(Math.abs(random.nextInt()) % 240 - 3,
                            Math.abs(random.nextInt()) % 320 - 3, 3, 3, 0, 360);
                }
            }
            if (flickerCount++ > 10) {
                flickerCount = 0;
            }
        }

        drawTextLines(graphics, textLines, 14, 3, font, false);
        drawPairLabels(graphics, 38, 40);
        repaintNeeded = true;
    }

    private void handleBack() {
        switch (keyAction) {
            case 6:
            case 17:
            case 18: {
                textLines = null;
                if (finished) {
                    difficulty = 7;
                    dealerSprite = null;
                    clearSprites();
                } else {
                    difficulty = 1;
                    drawBackground = true;
                    dealerSprite = null;
                    abSprite = null;
                    clearSprites();
                }
                break;
            }
            case 19: {
                menuIndex = 16;
                screenState = 20;
                break;
            }
        }
        repaintNeeded = true;
    }

    private void clearSprites() {
        clusterImage = null;
        fontMenu = null;
        levelText = null;
        fontHud = null;
    }

    private void drawPriceScreen(Graphics graphics) {
        if (textLines == null) {
            String ruleText = "EARN "
                    + formatCurrency("" + ("\u00a3") + (prices[cost - 1]))
                    + " OR MORE TO WIN THIS EPISODE";
            textLines = font.wrapText(ruleText, 240);
        }
        clearScreen(graphics);
        drawBackdrop3(graphics);
        drawTextLines(graphics, textLines, 14, 3, font, false);
        drawPairLabels(graphics, 38, 40);
    }

    private void startGame() {
        switch (keyAction) {
            case 17:
            case 18:
            case 6: {
                // fadeTimer is cleared before enterState(16) and set to 10 only after it returns.
                fadeTimer = 0;
                clusterImage = null;
                fontMenu = null;
                levelText = null;
                fontHud = null;
                this.enterState(16);
                fadeTimer = 10;
                bossActive = false;
            }
            break;
            case 19: {
                menuIndex = 16;
                screenState = 20;
            }
            break;
        }
        repaintNeeded = true;
    }

    private void drawTitle(Graphics graphics) {
        clearScreen(graphics);
        fontTiny.drawFrame(graphics, 0, 120, 160, 0, 0, 0);
        // - binds tighter than >>, so this is (240 - width) >> 1, which centres the text on the
        // 240-pixel screen.
        this.font.drawString(graphics, messages[177], 240 - this.font.stringWidth(messages[177]) >> 1, 133);
        this.font.drawString(graphics, messages[178], 240 - this.font.stringWidth(messages[178]) >> 1, 153);
        this.font.drawString(graphics, messages[179], 240 - this.font.stringWidth(messages[179]) >> 1, 173);
        repaintNeeded = true;
    }

    /**
     * The file holds a 2-byte little-endian count, then count 4-byte little-endian offsets, then
     * the data blobs. Entry i spans offsets[i+1] - offsets[i] bytes. For example, offsets 0, 10,
     * 25 give entries of 10 and 15 bytes. The last offset only closes the previous entry, so its
     * slot stays null, as do zero-size entries. Any exception leaves the tables partly filled.
     */
    private static void loadResourceFile(String path) {
        try {
            resourceStream = "".getClass().getResourceAsStream(path);
            bonusTimer = resourceStream.read() & 0xff;
            bonusTimer += (resourceStream.read() & 0xff) << 8;
            resourceOffsets = new int[bonusTimer];

            for (int i = 0; i < bonusTimer; i++) {
                resourceOffsets[i] = resourceStream.read() & 0xff;
                resourceOffsets[i] += (resourceStream.read() & 0xff) << 8;
                resourceOffsets[i] += (resourceStream.read() & 0xff) << 16;
                resourceOffsets[i] += (resourceStream.read() & 0xff) << 24;
            }

            resourceBytes = new byte[bonusTimer][];
            for (int i = 0; i < bonusTimer - 1; i++) {
                int size;
                if ((size = resourceOffsets[i + 1] - resourceOffsets[i]) > 0) {
                    resourceBytes[i] = new byte[size];
                    resourceStream.read(resourceBytes[i]);
                }
            }
            resourceStream.close();
            resourceStream = null;
        } catch (Exception e) {
        }
    }

    private static void finishLoad() {
        resourceOffsets = null;
        resourceBytes = null;
        bonusTimer = 0;
    }

    /**
     * Only valid between loadResourceFile and finishLoad; afterwards the table is null.
     */
    private static byte[] getResource(int index) {
        return resourceBytes[index];
    }

    /**
     * Format: a 2-byte little-endian count, then for each string a 2-byte length and that many
     * bytes. Each byte is taken as a char 0..255. On any failure the result is null or partly
     * filled.
     */
    private static String[] loadStringTable(String path) {
        String[] lines = null;
        int i;
        try {
            byte[] lengthBuffer;
            InputStream stream = null;
            try {
                stream = "a".getClass().getResourceAsStream(path);
            } catch (Exception e) {
            }
            lengthBuffer = new byte[2];
            stream.read(lengthBuffer);
            int count;
            lines = new String[count = readUShort(lengthBuffer)];

            for (i = 0; i < count; i++) {
                lengthBuffer = new byte[2];
                stream.read(lengthBuffer);
                int len;
                byte[] data = new byte[len = readUShortAt(lengthBuffer, 0)];
                stream.read(data);
                StringBuffer buffer;
                (buffer = new StringBuffer()).setLength(len);
                for (int j = 0; j < len; j++) {
                    buffer.setCharAt(j, (char) (data[j] & 0xff));
                }
                lines[i] = buffer.toString();
            }
            stream.close();
        } catch (Exception e) {
        }
        return lines;
    }

    /**
     * Little-endian: the bytes {0x34, 0x12} give 0x1234 = 4660.
     */
    private static int readUShort(byte[] data) {
        return (data[0] & 0xff) | ((data[1] & 0xff) << 8);
    }

    private static int readUShortAt(byte[] data, int offset) {
        return (data[offset] & 0xff) | ((data[offset + 1] & 0xff) << 8);
    }

    /**
     * Plays the resource "/DOND/<track>". audioTypes selects MIDI (0) or WAV (1). Nothing plays
     * when sound is off. Any failure stops the player, and currentTrack is set only after a
     * successful start.
     */
    private void changeScreen(int track) {
        if (!soundOn) {
            return;
        }
        this.stopSound();
        try {
            InputStream resourceAsStream;
            String resourceName = new StringBuffer().append("/DOND/")
                    .append(track).toString();
            if ((resourceAsStream = "a".getClass()
                    .getResourceAsStream(resourceName)) != null) {
                if (audioTypes[track] == 0) {
                    this.musicPlayer = Manager.createPlayer(resourceAsStream,
                            "audio/midi");
                }
                if (audioTypes[track] == 1) {
                    this.musicPlayer = Manager.createPlayer(resourceAsStream,
                            "audio/x-wav");
                }
                this.musicPlayer.addPlayerListener(this);
                if (this.musicPlayer != null) {
                    this.musicPlayer.realize();
                    this.musicPlayer.prefetch();
                }
            }
            if (this.musicPlayer != null) {
                this.musicPlayer.start();
                this.currentTrack = track;
            }
        } catch (Exception e) {
            this.stopSound();
        }

    }

    private void stopSound() {
        // State 0 is Player.CLOSED, so an already closed player is not stopped again.
        if (this.musicPlayer == null || this.musicPlayer.getState() == 0) {
            return;
        }
        try {
            // The player is stopped, then deallocated, then closed; its reference is dropped even
            // if one of these throws.
            this.musicPlayer.stop();
            this.musicPlayer.deallocate();
            this.musicPlayer.close();
            this.currentTrack = -1;
            this.musicPlayer = null;
        } catch (Exception ex) {
        }
        this.musicPlayer = null;
    }

    public final void playerUpdate(Player player, String eventType, Object data) {
        // The end of track 3 switches demoMode on.
        if (eventType == "endOfMedia") {
            if (this.currentTrack == 3) {
                demoMode = true;
            }
        }
    }
}
