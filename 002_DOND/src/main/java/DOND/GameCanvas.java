package DOND;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    public boolean active = true;
    public static boolean repaintNeeded = true;
    static boolean exitRequested = false;
    long startTime = 0L;
    public static long startTime2 = 0L;
    public static long elapsedTime = 0L;
    public static long maxPlayTime = 120000L;
    public static int keyAction = -1;
    public static final int[] blinkFrames = {2, 21, 22};
    public static final int[] frameDurations = {8, 4, 6, 2, 2, 2, 2, 2, 6, 2, 2, 60, 4, 20};
    public static final int[] charWidths = {6, 8, 6, 8, 6, 8, 7, 9, 10, 11, 12};
    public static final int[] charSpacings = {4, 4, 4, 4, 2, 2, 2, 3, 2, 2, 2};
    public static final int[] bonusFrames = {12, 13, 14};
    public static final int[] rankOrder = {12, 11, 10, 9, 7, 8};
    public static final int[] chainLengths = {5, 3, 2, 3, 2, 2};
    public static int menuResult = 0;
    /**
     * Reads the static menuResult through a null-typed expression. Static access never
     * dereferences the reference, so this yields 0 when the class initialises.
     */
    public static int defaultChoice = ((DOND.GameCanvas) null).menuResult;
    public static int animMode = 64;
    private static int animTick = 0;
    private int animTick2 = 0;
    public static final String[] playerNames = {
        "ALICE", "BRUNO", "CLARA", "DENIS", "ELLA", 
        "FINN", "GRETA", "HUGO", "IVY", "JONAS", 
        "FINN", "KAI", "LENA", "MILO", "NORA"
    };
    boolean nameCyclePending = true;
    int nameIndex = 0;
    int cursorIndex = 0;
    int resultValue = 0;
    boolean drawBackground = true;
    boolean menuReady = true;
    private int cursorStep = 1;
    public static final int[] palette = {
        -12567916, -12764007, -12828519, -12692059, 
        -13087328, -13087328, -11967058, -10650954, 
        -10650954, -9597245, -9071164, -1679839, 
        -2663902, -2467802, -4764889, -4764889, 
        -6082782, -5622492, -5557469, -5689566, 
        -6149088, -6937315
    };
    public static final int[] highlightColors = {
        -16368765, -16233562, -16099394, -15767585, 
        -16356105, -7269119, -6023424, -3924992, 
        -2351360, -1367806, -3399168
    };
    private static int flashTicks = 0;
    private static int flashLimit = 0;
    private static int bonusScore = 0;
    private int fadeLevel = 0;
    public static final int[] amountColors = {
        -10717571, -2854831, -8031636, -14281714, 
        -14143548, -11316112, -12860700, -278355, 
        -10003331, -12051547, -658439, -12535944, 
        -3813796, -2408174, -15142007, -15141919, 
        -845764, -845584, -8496514, -3543932
    };
    boolean paused2 = false;
    int cursorIndex2 = 0;
    private static int boxX = 0;
    private static int boxY = 0;
    private static int bannerWidth = 0;
    private static int bannerHeight = 0;
    private SpriteFont currentPanel = null;
    private static int barBorderColor;
    private static int barFillColor;
    public static final int[] iconIdsC;
    public static int stripOffsetY;
    public static final int[] quadIndices;
    public static int quadIndex;
    public static int arrowGap;
    int jitter = 0;
    public static int highScore;
    int cursorBlink = 0;
    String[] labels;
    int flashTicks2 = 0;
    int cursorIndex3 = 1;
    boolean awaitingInput = false;
    public static String resourcePath;
    int cursorX2 = 0;
    private boolean altMode = false;
    private int bonusMax = 0;
    private int bonusMin = 0;
    private String lastName = "";
    public static final int[] bounds;
    public static final int[] cardY;
    int rowIndex = 0;
    int colIndex = 0;
    static String[] messages;
    int currentTrack = -1;
    public static long lastFrameTime;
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
    private SpriteFont backgroundSprite = null;
    private Image backgroundImage = null;
    private SpriteFont noticeSprite = null;
    private SpriteFont nameFont = null;
    private SpriteFont smallFont = null;
    private SpriteFont bonusSprite = null;
    private SpriteFont boardSprite = null;
    private SpriteFont caseSprite = null;
    private SpriteFont buttonSprite = null;
    private static SpriteFont bSprite;
    private int gameStage = 1;
    private static boolean flagA;
    private static boolean flagB;
    private static boolean fadeDone;
    private static boolean flagD;
    private static int counterA;
    private static int counterB;
    private static int caseNumber;
    private static int bestRound;
    private static final int[] roundLengths;
    private static int currentLevel;
    private static String headline;
    private static String pendingTitle;
    private int headlineX = 0;
    private int headlineWidth = 0;
    private int offsetC = 0;
    private int offsetD = 0;
    public static final boolean[] tileSolved;
    public static final boolean[] flags;
    public static final int[] blockTimes;
    public static final int[] slotFlags;
    public static final int[] slotTimes;
    public static final int[] columnSizes;
    public static final int[][] caseGrid;
    public static final int columnCount;
    public static int cursorX;
    private static int cellSpacing;
    private static int gridRow;
    private static int gridCol;
    private static int lastColumn;
    private static int lastCursorY;
    private static int lastUnsolvedIndex;
    public static int bgColor;
    private static int helpPage;
    private static int maxLetters;
    private static byte dirY;
    public static int bonusMode;
    public static int fieldCount;
    public static int attempts;

    /**
     * Dispatches key handling on screenState. Timed transitions live in updateTimers.
     */
    private void updateGamePhase() {
        if (screenState == 9) {
            updateLogic();
        } else if (screenState == 8) {
            updateCurrentState();
        } else if (screenState == 20) {
            handleMenuKey();
        } else if (screenState == 21) {
            handleTransition();
        } else if (screenState == 7) {
            handleMenuKey2();
        } else if (screenState == 17) {
            commitPendingChar();
        } else if (screenState == 14) {
            handleScrollKey();
        } else if (screenState == 25) {
            handleToggleKey();
        } else if (screenState == 27) {
            handleBackKey();
        } else if (screenState == 22) {
            handleNavigationKey();
        } else if (screenState == 23) {
            handleListKey();
        } else if (screenState == 24) {
            handleStartKey();
        } else if (screenState == 6) {
            // Screen 6 only forwards to 7 with the menu on its first item. Clearing keyAction
            // keeps the key that led here from acting on the menu.
            enterState(7);
            menuIndex = 0;
            keyAction = -1;
        } else if (screenState == 5) {
            // Key 18 turns sound on and 19 turns it off; any other key leaves the screen as it is.
            // The bar colours are set on every tick.
            if (keyAction == 18) {
                soundOn = true;
                enterState(6);
            } else if (keyAction == 19) {
                soundOn = false;
                enterState(6);
            }
            barBorderColor = -65536;
            barFillColor = -30929;
        } else if (screenState == 15) {
            handleFinishKey();
        }
    }

    private void updateTimers() {
        if (screenState == 9) {
            nextStep();
        } else if (screenState == 17) {
            handleSoftKey();
        } else if (screenState == 3) {
            // The comparison sees the value before the increment, so the logo loads on the 77th
            // tick counting from 0.
            if (comboCount++ > 75) {
                backgroundImage = loadImage("/DOND/logo.png");
                enterState(2);
            }
        } else if (screenState == 4) {
            // Each splash stays up 5 seconds. lastFrameTime is reset so the next screen gets its
            // own 5 seconds.
            if (System.currentTimeMillis() - lastFrameTime > 5000L) {
                textLines = null;
                enterState(6);
                // Sound follows the saved setting, and track 3 starts only when it is on.
                soundOn = jukebox.MusicSettings.soundEnabled;
                if (soundOn) {
                    changeScreen(3);
                }
                lastFrameTime = System.currentTimeMillis();
            }
        } else if (screenState == 2) {
            if (System.currentTimeMillis() - lastFrameTime > 5000L) {
                textLines = null;
                enterState(4);
                lastFrameTime = System.currentTimeMillis();
            }
        } else if (screenState == 0 && System.currentTimeMillis() - lastFrameTime > 3000L) {
            enterState(1);
        }
    }

    private void drawMenuItems(Graphics graphics) {
        switch (dealMode) {
            case 0:
                drawIntro3(graphics);
                break;
            case 1:
                drawNameCycle(graphics);
                break;
            case 2:
                drawBoard(graphics);
                break;
            case 3:
                drawScene(graphics);
                break;
            case 4:
                drawGame(graphics);
                break;
            case 5:
                drawMainMenu(graphics);
                break;
            case 6:
                drawMessageScreen(graphics);
                break;
            case 7:
                drawGameScreen(graphics);
                break;
            case 9:
                renderFrame(graphics);
                break;
        }
        
        if (dealMode == 0) {
            // Redraws only the 40x20 area at (100, 300). The clip is still in force when the
            // countdown below is drawn.
            graphics.setClip(100, 300, 40, 20);
            drawBackground(graphics);
        }
        
        if (dealMode == 4 || dealMode == 7) {
            graphics.setClip(100, 300, 40, 20);
            drawBackground2(graphics);
        }
        
        if (dealMode == 2 || dealMode == 0 || dealMode == 4 || dealMode == 7) {
            // Remaining seconds by integer division: with 45500 ms elapsed of 120000, it shows 74.
            font.drawTextInBox(graphics, (maxPlayTime - elapsedTime) / 1000L + "", 0, 320, 240, 320, 14, 33);
        }
    }

    /**
     * Switches dealMode and keeps the old mode in menuResult. Mode 5 leaves defaultChoice
     * unchanged, and entering 5 with sound on stops the sound. Entering 2 drops the button and
     * bonus sprites. Mode 0 restarts the fadeLevel frame count.
     */
    private void selectDifficulty(int mode) {
        if (mode != 5) {
            defaultChoice = mode;
        }
        
        if (mode == 0) {
            fadeLevel = 0;
        }
        
        setRepaintDelay(3);
        bonusScore = 0;
        drawBackground = true;
        repaintNeeded = true;
        keyAction = -1;
        
        menuResult = dealMode;
        dealMode = mode;
        
        if (soundOn && dealMode == 5) {
            stopSound();
        }
        
        if (dealMode == 2) {
            buttonSprite = null;
            bonusSprite = null;
        }
    }

    private void beginFade() {
        menuIndex = 16;
        repaintNeeded = true;
        selectDifficulty(5);
    }

    private void nextStep() {
        if (dealMode == 4) {
            updateTimers2();
        } else if (dealMode == 3) {
            updateRound();
        } else if (dealMode == 0) {
            tickIntroWait();
        } else if (dealMode == 7) {
            tickGameScreen();
        }
    }

    private void updateLogic() {
        if (dealMode == 2) {
            handleKey();
        } else if (dealMode == 4) {
            handleInput();
        } else if (dealMode == 3) {
            updateInput();
        } else if (dealMode == 5) {
            handleMenuKey();
        } else if (dealMode == 6) {
            handleTransition();
        } else if (dealMode == 9) {
            if (!paused2) {
                updateOffer();
            }
        } else if (dealMode == 0) {
            updateNameEntry();
        } else if (dealMode == 7) {
            handleContinue();
        }
    }

    private void drawIntro3(Graphics graphics) {
        drawBackground(graphics);
        
        // && binds tighter than ||. The last blink frame shows at mode 65 once animTick reaches
        // twice lastTick, and throughout modes 66 to 68.
        if (animMode == 65 && animTick >= 2 * lastTick || animMode > 65 && animMode < 69) {
            boardSprite.drawFrame(graphics, blinkFrames[blinkFrames.length - 1], 120, 160, 0, 0, 0);
        } else {
            boardSprite.drawFrame(graphics, 0, 120, 160, 0, 0, 0);
        }
        
        drawPairLabels(graphics, 40, 39);
        
        if (textLines != null) {
            drawFramedBox(graphics, boxX, boxY, bannerWidth, bannerHeight);
        }
        
        drawAnimations(graphics);
        drawBlinkPrompt(graphics);
        
        // fadeLevel counts frames from 0 after selectDifficulty(0), so track 1 starts once, on the
        // second frame.
        if (currentTrack != 1 && fadeLevel++ == 1) {
            changeScreen(1);
        }
    }

    private void drawBackground(Graphics graphics) {
        clearScreen(graphics);
        caseSprite.drawFrame(graphics, 0, 120, 160, 0, 0, 0);
    }

    private void drawBlinkPrompt(Graphics graphics) {
        // Over every 52 frames, prompt frame 0 shows on two frames and frame 1 on one.
        // repaintNeeded is always set so the count keeps running.
        if (animTick2++ > 50) {
            animTick2 = 0;
            boardSprite.drawAnimationFrame(graphics, 15, 1, 120, 160, 0, 0, 0);
        } else if (animTick2 >= 50) {
            boardSprite.drawAnimationFrame(graphics, 15, 0, 120, 160, 0, 0, 0);
        }
        
        repaintNeeded = true;
    }

    private void advanceIntro() {
        comboCount = 0;
        if (animMode < 68) {
            ++animMode;
            textLines = null;
            
            // Mode 67 shows a random text from 68 to 71 and mode 68 shows text 67. Earlier modes
            // show the text numbered like the mode.
            if (animMode == 67) {
                loadPageText(68 + Math.abs(random.nextInt()) % 4, "", 206, -1);
            } else if (animMode == 68) {
                loadPageText(67, "", 206, -1);
            } else {
                loadPageText(animMode, "", 206, -1);
            }
            
            repaintNeeded = true;
        } else {
            // Past mode 68 the intro ends. lastName's width is stored for the font choice in the
            // name cycle.
            resultValue = nameFont.stringWidth(lastName);
            animMode = 69;
            awaitingInput = false;
            selectDifficulty(1);
            comboCount = 0;
        }
    }

    /**
     * Resets the per-game round state and starts the board. The game begins at round 1 with
     * roundLengths[0] cases to open, no own case yet (counterB is -1), and the cursor on a random
     * unopened case.
     */
    private void clearNotice() {
        fadeLevel = 0;
        dirY = 1;
        attempts = 0;
        altMode = false;
        bestRound = 1;
        currentLevel = roundLengths[0];
        gridRow = gridCol = 0;
        comboCount = 0;
        cursorBlink = 0;
        helpPage = 0;
        maxLetters = 0;
        cursorStep = 5;
        counterB = -1;
        selectDifficulty(2);
        pickRandomTile();
        lastTick = 2;
        lineIndex = 0;
        textLines = null;
        // drawBoardGrid reads textLines while counterB is -1, so it must be set here.
        textLines = smallFont.wrapText(messages[76], 214);
        caseSprite = null;
        gameStage = 1;
        
        if (dealMode == 2) {
            changeScreen(2);
        }
        
        keyAction = -1;
        repaintNeeded = true;
    }

    private void tickIntroWait() {
        if (animMode < 69) {
            // With no key pressed, the intro advances each time comboCount passes 30, which is
            // every 32 ticks. After the last page the board starts the same way.
            if (comboCount++ > 30) {
                advanceIntro();
                comboCount = 0;
            }
        } else if (comboCount++ > 30) {
            comboCount = 0;
            clearNotice();
        }
    }

    /**
     * During the intro, key 18 leaves through beginFade, 17 and 6 advance, and 19 skips to the
     * name cycle. After the intro, 19, 17 or 6 start the board.
     */
    private void updateNameEntry() {
        if (animMode < 69) {
            if (keyAction == 18) {
                beginFade();
                return;
            }
            
            if (keyAction == 17 || keyAction == 6) {
                advanceIntro();
                return;
            }
            
            if (keyAction == 19) {
                animMode = 69;
                resultValue = nameFont.stringWidth(lastName);
                selectDifficulty(1);
                return;
            }
        } else {
            if (keyAction == 19 || keyAction == 17 || keyAction == 6) {
                clearNotice();
                return;
            }
            
            if (keyAction == 18) {
                beginFade();
                return;
            }
        }
    }

    private void drawNameCycle(Graphics graphics) {
        drawBackground(graphics);
        
        try {
            drawStripes(graphics);
            
            // A fresh random name is picked for each of the first six steps. Each stays up until
            // comboCount passes 1, which takes three frames.
            if (nameCyclePending && cursorIndex < 6) {
                nameIndex = Math.abs(random.nextInt() % playerNames.length);
                nameCyclePending = false;
                comboCount = 0;
            }
            
            if (cursorIndex < 6) {
                nameFont.drawTextInBox(graphics, playerNames[nameIndex], 0, 0, 240, 320, 14, 3);
                if (comboCount++ > 1) {
                    cursorIndex++;
                    nameCyclePending = true;
                }
            } else {
                // Wide names fall back to the regular font
                if (resultValue < 164) {
                    nameFont.drawTextInBox(graphics, resourcePath, 0, 0, 240, 320, 14, 3);
                } else {
                    font.drawTextInBox(graphics, lastName, 0, 0, 240, 320, 14, 3);
                }
                
                // After the final name, this loads one of texts 72 to 75 with lastName + " ?",
                // frees the images and hands over to mode 0.
                if (comboCount++ > 14) {
                    cursorIndex = 0;
                    nameCyclePending = true;
                    loadPageText(72 + Math.abs(random.nextInt()) % 4, lastName + " ?", 206, -1);
                    backgroundImage = null;
                    noticeSprite = null;
                    boardSprite.animating = false;
                    selectDifficulty(0);
                    comboCount = 0;
                }
            }
        } catch (Exception exception) {
            cursorIndex = 0;
            nameCyclePending = true;
            backgroundImage = null;
            noticeSprite = null;
            selectDifficulty(0);
        }
        
        repaintNeeded = true;
    }

    private void drawStripes(Graphics graphics) {
        graphics.setColor(2775070);
        graphics.fillRect(0, 0, 240, 320);
        
        // Strips are 49 pixels tall and are drawn bottom up from y 271 to -23, seven rows covering
        // all 320 lines. Each row is drawn at x 0 and again at x 240 with transform 1. quadIndex
        // carries over between frames, so the pattern shifts from frame to frame.
        for (stripOffsetY = 320 - 49; stripOffsetY > -49; stripOffsetY -= 49) {
            if (quadIndex >= quadIndices.length) {
                quadIndex = 0;
            }
            
            noticeSprite.drawAnimationFrame(graphics, 0, quadIndices[quadIndex], 0, stripOffsetY, 0, 0, 0);
            noticeSprite.drawAnimationFrame(graphics, 0, quadIndices[quadIndex], 240, stripOffsetY, 1, 0, 0);
            ++quadIndex;
        }
    }

    private void initScreen() {
        cursorX = computeMaxColumn();
        // This is 47 pixels per case times the longest row. moveSelectionY starts its nearest-case
        // search from it, and no distance within a row reaches it.
        cellSpacing = cursorX * 47;
        shuffleTileValues();
        layoutTilePositions();
    }

    /**
     * Length of the longest row of caseGrid, or 0 if columnCount is 0.
     */
    private static int computeMaxColumn() {
        int maxColumn = 0;
        
        for (int column = columnCount - 1; column >= 0; --column) {
            if (caseGrid[column].length > maxColumn) {
                maxColumn = caseGrid[column].length;
            }
        }
        
        return maxColumn;
    }

    // Gives each of the 22 cases a distinct random value index
    private static void shuffleTileValues() {
        caseNumber = -1;
        int index = 0;
        // Draws in 0..21 are retried until unused, so blockTimes[0..21] ends as a permutation of
        // 0..21. The loop stops once the 22nd value is placed.
        int tileIndex = Math.abs(random.nextInt() % 22);
        blockTimes[0] = tileIndex;
        tileSolved[0] = false;
        flags[0] = false;
        ++index;
        
        boolean done = false;
        
        while (!done) {
            boolean isUnique = true;
            tileIndex = Math.abs(random.nextInt() % 22);
            
            for (int j = 0; j < index; ++j) {
                if (blockTimes[j] == tileIndex) {
                    isUnique = false;
                    break;
                }
            }
            
            if (isUnique) {
                blockTimes[index] = tileIndex;
                tileSolved[index] = false;
                flags[index] = false;
                
                if (++index > 21) {
                    done = true;
                }
            }
        }
    }

    // Computes the on-screen position of every case on the board
    private static void layoutTilePositions() {
        int xOffset = 0;
        
        for (int column = columnCount - 1; column >= 0; --column) {
            if (columnSizes[column] == 0) {
                xOffset = 0;
            } else if (columnSizes[column] % 2 == 0) {
                xOffset = (columnSizes[column] >> 1) * 47;
            } else {
                xOffset = columnSizes[column] * 19;
            }
            
            for (int tile = caseGrid[column].length - 1; tile >= 0; --tile) {
                // caseGrid holds 1-based case numbers, hence the -1 into the 22-entry position
                // arrays. Cases are 47 pixels apart across and rows are 43 apart. With columnSizes
                // 4 the offset is 94, so tile 1 of row index 2 lands at x 147, y 110.
                slotFlags[caseGrid[column][tile] - 1] = 6 + xOffset + tile * 47;
                slotTimes[caseGrid[column][tile] - 1] = 24 + column * 43;
            }
        }
    }

    private void loadBackground() {
        loadResourceFile("/DOND/sb");
        backgroundSprite = loadSprite(0, 0, null);
        finishLoad();
    }

    private void drawBoard(Graphics graphics) {
        if (backgroundSprite == null) {
            loadBackground();
        }
        
        if (gameStage == 1) {
            // The labels are drawn once when the board opens, and stage 2 follows.
            if (!flagA) {
                drawPairLabels(graphics, 40, 41);
                gameStage = 2;
            }
            
            setRepaintDelay(3);
            drawBoardGrid(graphics);
        } else if (gameStage == 3) {
            drawBoardGrid(graphics);
            drawBoard2(graphics);
            repaintNeeded = true;
        } else {
            drawBoardGrid(graphics);
            
            if (gameStage != 3) {
                drawCursorPulse(graphics);
            } else {
                drawBoard2(graphics);
            }
            
            // menuReady lets changeScreen(2) run only once per headline slide.
            if (currentTrack != 2 && menuReady) {
                menuReady = false;
                changeScreen(2);
            }
        }
        
        repaintNeeded = true;
    }

    private void drawBoardGrid(Graphics graphics) {
        clearScreen(graphics);
        drawBackdrop3(graphics);
        
        for (int tile = 0; tile < 22; ++tile) {
            // The case under the cursor is left out here. It is drawn by drawCursorPulse, or after
            // the slide while flagA is set.
            if (!tileSolved[tile] && tile != caseGrid[gridRow][gridCol] - 1) {
                bSprite.drawFrame(graphics, 107 + tile, slotFlags[tile], slotTimes[tile], 0, 0, 0);
            }
        }
        
        if (!flagA) {
            drawPairLabels(graphics, 40, 41);
        }
        
        if (!flagA) {
            if (counterB != -1) {
                font.drawText(graphics, headline, 240 - headlineWidth >> 1, 266);
                font.drawText(graphics, pendingTitle, 240 - offsetD >> 1, 283);
            } else {
                // The box is 15 pixels per line plus 9, and it sits 18 pixels above the bottom
                // edge. With 2 lines it is 39 high at y 263. textLines must be non-null here.
                drawFramedList(graphics, textLines, 13, 320 - textLines.length * 15 - 9 - 14 - 3 - 1, 214, textLines.length * 15 + 9);
            }
        }
        
        if (flagA) {
            drawHeadlineSlide(graphics);
            bSprite.drawFrame(graphics, 107 + (caseGrid[gridRow][gridCol] - 1), slotFlags[caseGrid[gridRow][gridCol] - 1], slotTimes[caseGrid[gridRow][gridCol] - 1], 0, 0, 0);
        } else if (!fadeDone) {
            drawCursorPulse(graphics);
        } else {
            drawBoard2(graphics);
        }
    }

    /**
     * Slides the headline in from the left and the second line in from the right, 8 pixels per
     * frame each. At the centre it snaps both lines there, clears flagA and sets menuReady.
     */
    private void drawHeadlineSlide(Graphics graphics) {
        font.drawText(graphics, headline, headlineX, 266);
        font.drawText(graphics, pendingTitle, offsetC, 283);
        
        // The shift binds looser than the subtraction, so this is (240 - headlineWidth) >> 1, the
        // centred x. A 100-pixel headline centres at 70.
        if (headlineX < 240 - headlineWidth >> 1) {
            headlineX += 8;
            offsetC -= 8;
        } else {
            flagA = false;
            menuReady = true;
        }
        
        // Catches an overshoot on the last 8-pixel step and pins both lines exactly to the centre.
        if (headlineX > 240 - headlineWidth >> 1 || !flagA) {
            headlineX = 240 - headlineWidth >> 1;
            offsetC = 240 - offsetD >> 1;
            flagA = false;
            menuReady = true;
        }
    }

    private static void drawCursorPulse(Graphics graphics) {
        bSprite.drawFrame(graphics, 129 + (caseGrid[gridRow][gridCol] - 1), slotFlags[caseGrid[gridRow][gridCol] - 1], slotTimes[caseGrid[gridRow][gridCol] - 1], 0, 0, 0);
        bSprite.drawFrame(graphics, 151 + counterA, slotFlags[caseGrid[gridRow][gridCol] - 1], slotTimes[caseGrid[gridRow][gridCol] - 1], 0, 0, 0);
        
        // While flagB is set, the overlay frame advances from 151 on every second call. When
        // counterA reaches 6, it resets and waits until comboCount passes 10 before pulsing again.
        // comboCount is shared with other timers, so resetting it elsewhere changes that wait.
        if (151 + counterA < 157 && flagB) {
            if (comboCount++ >= 1) {
                comboCount = 0;
                ++counterA;
            }
        } else {
            flagB = false;
            counterA = 0;
            
            if (comboCount++ > 10) {
                comboCount = 0;
                flagB = true;
            }
        }
    }

    private void revealTile() {
        comboCount = 0;
        bgColor = 0;
        tileSolved[caseGrid[gridRow][gridCol] - 1] = true;
        // tileSolved is indexed by case number, while flags is indexed by the value the case
        // holds.
        flags[blockTimes[caseGrid[gridRow][gridCol] - 1]] = true;
        
        // counterB stays -1 until the first pick, so the first opened case becomes the player's
        // own. Its value goes to counterB and its number to caseNumber, and bonusMode 0..5 chooses
        // one of messages 83 to 88.
        if (counterB == -1) {
            selectDifficulty(4);
            counterB = blockTimes[caseGrid[gridRow][gridCol] - 1];
            caseNumber = caseGrid[gridRow][gridCol];
            textLines = null;
            
            int type = 0;
            bonusMode = Math.abs(random.nextInt() % 6);
            loadPageText(81, caseGrid[gridRow][gridCol] + messages[82] + " ^ " + messages[83 + bonusMode], 204, 2);
            comboCount = 0;
            onCaseChosen();
        } else {
            lastTick = 2;
            animTick = 0;
            lineIndex = 0;
            
            // Once every round length has been used, opening a case only marks it.
            if (bestRound < roundLengths.length) {
                --currentLevel;
                
                // When the round's count runs out, the next length is loaded and flagD marks the
                // round end. Otherwise the remaining-count title is rebuilt and measured for
                // centring, using message 79 for more than one case and 80 for exactly one.
                if (currentLevel < 1) {
                    currentLevel = roundLengths[bestRound];
                    ++bestRound;
                    flagD = true;
                } else {
                    flagD = false;
                    pendingTitle = messages[78] + " " + currentLevel + messages[currentLevel > 1 ? 79 : 80];
                    offsetD = font.stringWidth(pendingTitle);
                }
                
                int type;
                // Values 0, 1, 20 and 21 get the panel screen (mode 7) with a random text: 158 to
                // 161 for 20 and 21, 162 to 164 for 0, and 165 to 167 for 1. Every other value
                // goes to mode 3.
                if ((type = blockTimes[caseGrid[gridRow][gridCol] - 1]) == 0 || type == 1 || type == 20 || type == 21) {
                    if (currentPanel == null) {
                        loadResourceFile("/s");
                        currentPanel = loadSprite(0, 0, null);
                        finishLoad();
                    }
                    
                    int delay = 0;
                    selectDifficulty(7);
                    
                    if (type == 21) {
                        currentPanel.positionAnimation(0, 120, 236);
                    }
                    
                    if (type >= 20) {
                        delay = 158 + Math.abs(random.nextInt() % 4);
                    } else if (type == 0) {
                        delay = 162 + Math.abs(random.nextInt() % 3);
                    } else if (type == 1) {
                        delay = 165 + Math.abs(random.nextInt() % 3);
                    }
                    
                    loadPageText(delay, "", 216, -1);
                } else {
                    selectDifficulty(3);
                    System.currentTimeMillis();
                }
            }
        }
    }

    /**
     * Restarts the pulse at its first frame after each cursor move.
     */
    private static void resetCursorPulse() {
        counterA = 0;
        flagB = true;
        comboCount = 0;
        repaintNeeded = true;
    }

    private void moveSelectionX(int delta) {
        resetCursorPulse();
        
        if (gridCol + delta > caseGrid[gridRow].length - 1) {
            gridCol = 0;
        } else if (gridCol + delta < 0) {
            gridCol = caseGrid[gridRow].length - 1;
        } else {
            gridCol += delta;
        }
        
        // Skips opened cases by recursing in the same direction. The row must hold at least one
        // unopened case, or this never returns.
        if (tileSolved[caseGrid[gridRow][gridCol] - 1]) {
            moveSelectionX(delta);
        } else {
            // Landing on the position held in lastColumn and lastCursorY moves the cursor
            // vertically instead.
            if (lastColumn == gridRow && lastCursorY == gridCol) {
                moveSelectionY(delta);
            }
        }
    }

    private void moveSelectionY(int delta) {
        resetCursorPulse();
        // Taken before the row changes, so the nearest case in the new row can be measured against
        // it.
        int previousX = slotFlags[caseGrid[gridRow][gridCol] - 1];
        int rowWidth = caseGrid[gridRow].length;
        boolean needsReset = true;
        
        if (gridRow + delta > columnCount - 1) {
            gridRow = 0;
        } else if (gridRow + delta < 0) {
            gridRow = columnCount - 1;
        } else {
            gridRow += delta;
        }
        
        // A cursor on the last case of its row goes to the last case of the new row, stepping back
        // one if that case is opened. Otherwise the search below picks the nearest unopened case.
        if (rowWidth == gridCol + 1) {
            gridCol = caseGrid[gridRow].length - 1;
            
            if (tileSolved[caseGrid[gridRow][gridCol] - 1]) {
                gridCol--;
                
                if (tileSolved[caseGrid[gridRow][gridCol] - 1]) {
                    needsReset = false;
                }
            }
        } else {
            needsReset = false;
        }
        
        // A row with nothing left to open is passed over by recursing in the same direction. Some
        // row must still hold an unopened case.
        if (!hasUnsolvedInColumn()) {
            gridCol = caseGrid[gridRow].length - 1;
            
            if (lastCursorY < gridCol) {
                gridCol = lastCursorY;
            }
            
            moveSelectionY(delta);
        } else if (!needsReset) {
            // Pick the unopened case in the new row closest to the previous x position
            int bestDistance = cellSpacing;
            
            for (int i = caseGrid[gridRow].length - 1; i >= 0; --i) {
                if (Math.abs(previousX - slotFlags[caseGrid[gridRow][i] - 1]) < bestDistance && !tileSolved[caseGrid[gridRow][i] - 1]) {
                    bestDistance = Math.abs(previousX - slotFlags[caseGrid[gridRow][i] - 1]);
                    gridCol = i;
                }
            }
        }
    }

    private static boolean hasUnsolvedInColumn() {
        for (int x = 0; x < caseGrid[gridRow].length; ++x) {
            if (!tileSolved[caseGrid[gridRow][x] - 1]) {
                return true;
            }
        }
        
        return false;
    }

    private static void pickRandomTile() {
        int x;
        int y;
        
        // Retries until it hits an unopened case, so at least one case must remain unopened.
        do {
            x = Math.abs(random.nextInt() % caseGrid.length);
            y = Math.abs(random.nextInt() % caseGrid[x].length);
        } while (tileSolved[caseGrid[x][y] - 1]);
        
        gridRow = x;
        gridCol = y;
    }

    private static int getUnlockCount() {
        int unlocked = 0;
        
        // Counting downward leaves lastUnsolvedIndex at the lowest unopened index. With no case
        // left, it keeps its old value.
        for (int i = 21; i >= 0; --i) {
            if (!tileSolved[i]) {
                lastUnsolvedIndex = i;
                ++unlocked;
            }
        }
        
        return unlocked;
    }
}
