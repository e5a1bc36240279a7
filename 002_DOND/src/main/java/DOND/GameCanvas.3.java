package DOND;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    public boolean enabled = true;
    public static boolean repaintNeeded = true;
    static boolean exitRequested = false;
    long startTime = 0L;
    public static long elapsedTime = 0L;
    public static int keyAction = -1;
    public static final int[] blinkFrames = {2, 21, 22};
    public static final int[] blinkDurations = {1, 1, 10};
    public static final int[] bonusTimes = {22, 21, 2};
    public static final int[] sparkDurations = {2, 2, 2};
    public static final int[] rowPattern = {2, 16, 17, 18, 17, 18, 17, 18, 17, 16, 21, 22, 21, 2};
    public static final int[] frameDurations = {8, 4, 6, 2, 2, 2, 2, 2, 6, 2, 2, 60, 4, 20};
    public static final int[] charWidths = {6, 8, 6, 8, 6, 8, 7, 9, 10, 11, 12};
    public static final int[] charSpacings = {4, 4, 4, 4, 2, 2, 2, 3, 2, 2, 2};
    public static final int[] bonusFrames = {12, 13, 14};
    public static final int[] rankOrder = {12, 11, 10, 9, 7, 8};
    public static final int[] chainLengths = {5, 3, 2, 3, 2, 2};
    public static int menuResult = 0;
    public static int displayMode = 64;
    private static int animTick = 0;
    public static final String[] playerNames = {"ALICE", "BRUNO", "CARL", "DEREK", "LEO", "FINN", "GRETA", "IVO", "HUGO",
            "JOEL", "FINN", "KAI", "NIALL", "ROSAK", "VICTOR"};
    boolean drawBackground = true;
    boolean confirmPending = false;
    boolean gameStarted = false;
    public static boolean soundEnabled = true;
    public static int blinkPhase = 0;
    private static int animFlags = 128;
    private static int flashTicks = 0;
    private static int flashLimit = 0;
    private static int bonusScore = 0;
    private int panelTicks = 0;
    boolean canWin = false;
    public static int flickerCount = 0;
    public int fontSize = 12;
    public static final int[] sparkColors = {-10717571, -2854831, -8031636, -14281714, -14143548, -11316112, -12860700, -278355,
            -10003331, -12051547, -658439, -12535944, -3813796, -2408174, -15142007, -15141919, -845764, -845584,
            -8496514, -3543932};
    int offsetY = -65;
    boolean hasSavedGame2 = false;
    private int secondaryTick = 0;
    public Image backBuffer = null;
    Graphics backBuffer2 = null;
    boolean paused2 = false;
    public static int cursorPos = 0;
    public static int maxMenuItems = 4;
    private static int boxX = 0;
    private static int boxY = 0;
    private static int bannerWidth = 0;
    private static int bannerHeight = 0;
    private boolean hasPendingSave = false;
    private boolean hasSavedGame = false;
    private SpriteFont currentPanel = null;
    public static final int[] quadIndices;
    public static int highScore;
    int jitter = 0;
    public static int arrowGap;
    String[] labels;
    int flashTicks2 = 0;
    int cursorIndex3 = 1;
    public static String resourcePath;
    int cursorX2 = 0;
    int cursorY = 0;
    int cursorZ = 0;
    int selectedRow = -1;
    private int elapsedScore = 0;
    private boolean altMode = false;
    private boolean gameOver = false;
    private int[] fieldFlags = new int[20];
    private int bonusMax = 0;
    private int bonusMin = 0;
    public static int bonusCount;
    public static final int[] rowOffsets;
    public static final int[] columnOffsets;
    public static final int[] valueSteps;
    public static int roundTotal;
    public static int roundCount;
    int boardX = 0;
    int boardY = 0;
    int boardW = 0;
    int timer2 = 1;
    int animSpeed = 160;
    int clockTicks = 0;
    int cardX = 0;
    private static int[] caseValues;
    static int stageIndex;
    static String[] messages;
    int currentTrack = -1;
    public static int dealMode;
    public static String[] textLines;
    public static int comboCount;
    public int menuIndex = 0;
    public static Random random;
    public static int lastTick;
    public static int lineIndex;
    public static SpriteFont font;
    private Image backgroundImage = null;
    private SpriteFont smallFont = null;
    private SpriteFont panelSprite = null;
    private SpriteFont labelFont = null;
    private SpriteFont labelFont2 = null;
    private SpriteFont boardSprite = null;
    private SpriteFont caseSprite = null;
    private SpriteFont borderTiles = null;
    private SpriteFont bonusSprite = null;
    private SpriteFont arrowSprite = null;
    private SpriteFont buttonSprite = null;
    private SpriteFont cashSprite = null;
    private static SpriteFont boxSprite;
    private static SpriteFont amountSprite;
    private static SpriteFont dealerSprite;
    private int gameStage = 1;
    private static boolean fadeDone;
    private static boolean flagD;
    private static int counterB;
    private static int caseNumber;
    public static final int[] blockTimes;
    public static final int[][] caseGrid;
    public static final int[] offerTable;
    private static int gridRow;
    private static int gridCol;
    private static int lastColumn;
    private static int lastCursorY;
    private static int selectedCase;
    private static int lastUnsolvedIndex;
    private static byte dirX;
    private static byte dirY;
    public static int fieldCount;
    public static int attempts;
    public static boolean freshStart;
    int cursorBlink = 0;
    private int animIndex = 1;

    /**
     * Dispatch on the screen state held in dirY; each state reads only the keyAction codes listed
     * under it and ignores the rest. Code 18 always begins a fade in every state that handles it.
     */
    private void handleInput() {
        if (dirY == 1) {
            if (keyAction == 18) {
                beginFade();
            } else if (keyAction == 17 || keyAction == 6) {
                advanceLine();
            } else if (keyAction == 19) {
                initGame();
            }
        } else if (dirY == 2) {
            if (keyAction == 18) {
                beginFade();
            } else if (keyAction == 17 || keyAction == 6) {
                advanceStage();
            } else if (keyAction == 19) {
                drawBackground = true;
                enterStageSelect();
                animFlags = 8;
                repaintNeeded = true;
            }
        } else if (dirY == 3) {
            if (keyAction == 6) {
                resetSelection();
                animFlags = 64;
                drawBackground = true;
                boardSprite.visible = false;
            }
        } else if (dirY == 4) {
            if (keyAction == 6) {
                if (freshStart) {
                    startNewGame();
                } else {
                    loadPageText(122, new StringBuffer().append("^").append(messages[123]).toString(), 204, -1);
                    dirY = 7;
                }
                flashTicks = 0;
                animFlags = 1;
                drawBackground = true;
            }
        } else if (dirY == 5) {
            if (gameStarted) {
                if (keyAction == 18) {
                    beginFade();
                } else if (keyAction == 19) {
                    // Setting lineIndex past the end and comboCount to 21 makes advanceLines take
                    // its end branch on this call, so the text is skipped and dirY becomes 4 at
                    // once.
                    lineIndex = textLines.length + 1;
                    comboCount = 21;
                    advanceLines();
                } else if (keyAction == 6 || keyAction == 17) {
                    // Setting comboCount to 21 makes advanceLines turn the page on this call
                    // instead of waiting another 21 ticks.
                    comboCount = 21;
                    advanceLines();
                }
            }
        } else if (dirY == 7) {
            if (keyAction == 18) {
                beginFade();
            }
        } else if (dirY == 8) {
            if (!confirmPending) {
                handleMenuSelect();
            }
        } else if (dirY == 10) {
            handleBonusInput();
        } else if (dirY == 9) {
            if (keyAction == 18) {
                beginFade();
            } else if (keyAction == 19 || keyAction == 6 || keyAction == 17) {
                endRound();
            }
        }
    }

    private void endRound() {
        comboCount = 0;
        if (altMode) {
            currentPanel = null;
            comboCount = 0;
            animTick = 0;
            flashLimit = 0;
            selectDifficulty(9);
            paused2 = true;
        } else {
            returnToMenu();
        }
    }

    /**
     * Pages through textLines lastTick lines at a time, and only after more than 20 calls since
     * the last page. Once no full page remains, it switches to state 4 with overlay bit 0x10.
     */
    private static void advanceLines() {
        if ((lineIndex + lastTick) < textLines.length) {
            if (comboCount++ > 20) {
                lineIndex += lastTick;
                comboCount = 0;
                animFlags = 64;
                animTick = 0;
                lastTick = 1;
                repaintNeeded = true;
            }
        } else if (comboCount++ > 20) {
            comboCount = 0;
            repaintNeeded = true;
            dirY = 4;
            flashTicks = 0;
            animFlags = 16;
        }
    }

    /**
     * Flips blinkPhase on every eighth call: the counter runs 0..6 without effect, and the check 7
     * > 6 flips it. It shares blinkPhase with blinkByFrame but uses comboCount as its counter.
     */
    private static void blinkByX() {
        if (comboCount++ > 6) {
            comboCount = 0;
            if (blinkPhase == 0) {
                blinkPhase = 1;
            } else {
                blinkPhase = 0;
            }
            repaintNeeded = true;
        }
    }

    private void handleMenuSelect() {
        repaintNeeded = true;
        // These four codes toggle soundEnabled. That flag also picks which of the two confirm
        // branches below runs.
        if ((keyAction == 5) || (keyAction == 7) || (keyAction == 15) || (keyAction == 16)) {
            soundEnabled = !soundEnabled;
        } else if (keyAction == 19) {
            comboCount = 0;
            selectDifficulty(3);
            gameStage = 2;
            dirX = 1;
        } else if (keyAction == 18) {
            beginFade();
        } else if (keyAction == 17 || keyAction == 6) {
            if (soundEnabled) {
                confirmPending = true;
                repaintNeeded = true;
                comboCount = 0;
                animTick = 2 * textLines.length;
                if (currentTrack != 7) {
                    changeScreen(7);
                }
            } else {
                currentPanel = null;
                elapsedScore = fieldCount;
                altMode = true;
                animIndex = 1;
                comboCount = 0;
                dirY = 1;
                buttonSprite = null;
                fadeDone = true;
                dirY = 9;
                comboCount = 0;
                drawBackground = true;
                loadPageText(-1, composeStatusText(), 204, -1);
                if (currentTrack != 8) {
                    changeScreen(8);
                }
            }
        }
    }

    /**
     * Same eight-call toggle as blinkByX, but counted with bonusScore.
     */
    private static void blinkByFrame() {
        if (bonusScore++ > 6) {
            bonusScore = 0;
            if (blinkPhase == 0) {
                blinkPhase = 1;
            } else {
                blinkPhase = 0;
            }
            repaintNeeded = true;
        }
    }

    private void handleBonusInput() {
        repaintNeeded = true;
        if ((keyAction == 5) || (keyAction == 7) || (keyAction == 15) || (keyAction == 16)) {
            soundEnabled = !soundEnabled;
        } else if (keyAction == 19) {
            comboCount = 0;
            gameStage = 2;
            selectDifficulty(3);
            dirX = 1;
            drawBackground = true;
        } else if (keyAction == 18) {
            beginFade();
        } else if (keyAction == 17 || keyAction == 6) {
            // When the flag is off, the offer comes from the selected case. caseNumber is
            // one-based, so selectedCase 0 shows as case 1.
            if (!soundEnabled) {
                counterB = blockTimes[selectedCase];
                caseNumber = selectedCase + 1;
            }
            prepareSlide();
        }
    }

    /**
     * animFlags is a bit set. Several sequences can run together; for example, advanceSubFrame ORs
     * in bit 2. The order of these checks is the drawing order, so later sequences draw on top.
     * The starting value 0x80 only turns into bit 1 on the first frame.
     */
    private void renderFrameOverlay(Graphics g) {
        if ((animFlags & 0x80) != 0) {
            animFlags = 1;
            repaintNeeded = true;
        }
        if ((animFlags & 2) != 0) {
            // flashTicks indexes both a frame table and its duration table. Each pair must keep
            // the same length: blinkFrames/blinkDurations 3, bonusTimes/sparkDurations 3,
            // rowPattern/frameDurations 14, charWidths/charSpacings 11, rankOrder/chainLengths 6.
            // flashTicks is shared, so it must be reset to 0 before another sequence starts.
            boardSprite.drawFrame(g, blinkFrames[flashTicks], 120, 160, 0, 0, 0);
            advanceBlinkFrame();
        }
        if ((animFlags & 4) != 0) {
            boardSprite.drawFrame(g, bonusTimes[flashTicks], 120, 160, 0, 0, 0);
            advanceSparkFrame();
        }
        if ((animFlags & 0x20) != 0) {
            boardSprite.drawFrame(g, rowPattern[flashTicks], 120, 160, 0, 0, 0);
            advanceGlowFrame();
        }
        if ((animFlags & 1) != 0) {
            boardSprite.drawAnimFrame(g, 19, flashLimit, 120, 160, 0, 0, 0);
            advanceSubFrame();
        }
        if ((animFlags & 0x40) != 0) {
            boardSprite.drawFrame(g, bonusFrames[flashLimit], 120, 160, 0, 0, 0);
            advanceSubFrame();
        }
        if ((animFlags & 8) != 0) {
            boardSprite.drawFrame(g, charWidths[flashTicks], 120, 160, 0, 0, 0);
            advanceTickerFrame();
        }
        if ((animFlags & 0x10) != 0) {
            boardSprite.drawFrame(g, rankOrder[flashTicks], 120, 160, 0, 0, 0);
            advanceStrobeFrame();
        }
    }

    /**
     * flashLimit cycles 0..2, moving on after 17 calls. Each wrap counts one loop in animTick
     * until it reaches 2 * lastTick. In displayMode 65 the last loop also adds the blink overlay.
     */
    private static void advanceSubFrame() {
        if (animTick < 2 * lastTick) {
            if (comboCount++ > 15) {
                flashLimit++;
                comboCount = 0;
            }

            if (flashLimit > 2) {
                animTick++;
                flashLimit = 0;
                if (displayMode == 65) {
                    if (animTick >= 2 * lastTick) {
                        animFlags |= 2;
                    }
                }
            }
        }

        repaintNeeded = true;
    }

    private static void advanceBlinkFrame() {
        // A frame with duration d is held for d + 2 calls. For example, d = 1 holds for 3 calls,
        // because the counter passes 0, 1, and then 2 > 1 advances it.
        if (bonusScore++ > blinkDurations[flashTicks]) {
            flashTicks++;
            if (flashTicks > (blinkFrames.length - 1)) {
                animFlags = 1;
                flashTicks = 0;
            }
            bonusScore = 0;
        }
        repaintNeeded = true;
    }

    private static void advanceSparkFrame() {
        if (bonusScore++ > sparkDurations[flashTicks]) {
            flashTicks++;
            // This sequence never clears its own bit, so it repeats until animFlags is replaced
            // elsewhere.
            if (flashTicks > (sparkDurations.length - 1)) {
                flashTicks = 0;
            }
            bonusScore = 0;
        }
        repaintNeeded = true;
    }

    private static void advanceGlowFrame() {
        if (bonusScore++ > frameDurations[flashTicks]) {
            flashTicks++;
            if (flashTicks > (frameDurations.length - 1)) {
                animFlags = 1;
                flashTicks = 0;
            }
            bonusScore = 0;
        }
        repaintNeeded = true;
    }

    private static void advanceTickerFrame() {
        if (bonusScore++ > charSpacings[flashTicks]) {
            flashTicks++;
            if (flashTicks > (charSpacings.length - 1)) {
                // Steps back to the last valid index so the final frame stays drawable, then hands
                // over to overlay 0x40.
                flashTicks--;
                animFlags = 64;
                flashLimit = 0;
                comboCount = 0;
            }
            bonusScore = 0;
        }
        repaintNeeded = true;
    }

    private static void advanceStrobeFrame() {
        if (bonusScore++ > chainLengths[flashTicks]) {
            flashTicks++;
            if (flashTicks > (chainLengths.length - 1)) {
                // As in the ticker sequence, the index is kept on the last frame while control
                // passes to bit 1.
                flashTicks--;
                animFlags = 1;
                flashLimit = 0;
                comboCount = 0;
            }
            bonusScore = 0;
        }
        repaintNeeded = true;
    }

    private void drawGameScreen(Graphics g) {
        drawBackdrop(g);
        borderTiles.drawFrame(g, 2, 120, 160, 0, 0, 0);
        borderTiles.drawFrame(g, 0, 120, 160, 0, 0, 0);
        boardSprite.drawFrame(g, 0, 120, 160, 0, 0, 0);
        boardSprite.drawFrame(g, 20, 120, 160, 0, 0, 0);
        drawText(g, new StringBuffer().append("").append(caseNumber).toString(),
                (182 - (measureText(new StringBuffer().append("").append(caseNumber).toString()) >> 1)), 272);
        drawPairLabels(g, 40, 39);

        if (!currentPanel.visible) {
            if (textLines != null) {
                drawFramedBox(g, boxX, boxY, bannerWidth, bannerHeight);
            }
            renderFrameOverlay(g);
        } else {
            if (currentTrack != 12) {
                // The post-increment compares the old count, so track 12 starts on the sixth
                // painted frame while the panel is visible. Later frames never equal 5 again.
                if ((panelTicks++) == 5) {
                    changeScreen(12);
                }
            }
            currentPanel.paint(g, 0, 0);
            drawBackground = true;
        }
        repaintNeeded = true;
    }

    private void checkPanelTimeout() {
        // Because of the short-circuit, the counter only advances while the panel is hidden. The
        // restart happens on the 22nd such call.
        if (!currentPanel.visible && comboCount++ > 20) {
            restartGame();
            animTick = 0;
            currentPanel.visible = false;
        }
    }

    private void handleContinue() {
        if (keyAction == 18) {
            beginFade();
        } else if (keyAction == 19 || keyAction == 6 || keyAction == 17) {
            restartGame();
            currentPanel.visible = false;
        }
    }

    private void restartGame() {
        // Without flagD the round just resets to stage 1. The steps below only run when flagD is
        // set.
        if (!flagD) {
            selectDifficulty(2);
            resetRound();
            gameStage = 1;
            return;
        }

        showMessage();
        comboCount = 0;
        lastUnsolvedIndex = -1;
        selectDifficulty(4);
        resetRound();
        fieldCount = computePrice();
        dirY = 2;
        lastTick = 2;
        animTick = 0;
        lineIndex = 0;
    }

    private void renderFrame(Graphics g) {
        repaintNeeded = true;

        // Advances the staged drawing 0..3 every 21 calls and stops at 3. Stages 0 to 2 each add
        // one part to the cached backBuffer.
        if (comboCount++ > 20 && secondaryTick < 3) {
            comboCount = 0;
            secondaryTick++;
        }

        // A null dealerSprite is the signal to build the back buffer and load the sprites.
        // clearResources nulls it, so the next entry reloads everything.
        if (dealerSprite == null) {
            backBuffer = Image.createImage(240, 320);
            backBuffer2 = backBuffer.getGraphics();
            loadResourceFile("/DOND/c");
            dealerSprite = loadSprite(0, 0, null);
            finishLoad();
            loadResourceFile("/DOND/cf");
            labelFont2 = loadSprite(0, 0, "£0123456789,P.");
            finishLoad();
            startTime = System.currentTimeMillis();
        }

        try {
            int val1 = 0;
            int val2 = 0;
            int displayValue1;
            int displayValue2;
            // Offers above index 2 are stored in pounds, the prize in pence
            if (counterB > 2) {
                displayValue1 = offerTable[Math.abs(counterB)] * 100;
                displayValue2 = fieldCount / 100;
            } else {
                displayValue1 = offerTable[Math.abs(counterB)];
                displayValue2 = fieldCount;
            }

            int[] pair = new int[]{displayValue1, fieldCount};
            Object line1 = null;
            if (altMode) {
                // In altMode the win test compares the prize against the offer; otherwise the
                // offer against the prize. Both sides use the unit chosen above.
                if (displayValue2 >= offerTable[Math.abs(counterB)]) {
                    canWin = true;
                } else {
                    canWin = false;
                    drawBackground = false;
                }
            } else if (offerTable[Math.abs(counterB)] >= displayValue2) {
                canWin = true;
            } else {
                canWin = false;
                drawBackground = false;
            }

            if (secondaryTick == 0) {
                drawBackdrop(backBuffer2);
                drawBackdrop3(backBuffer2);
                String title = messages[altMode ? 147 : 144];
                // The shift binds looser than the subtraction, so this is (240 - width) / 2. For
                // example, a width of 100 gives x = 70.
                font.drawString(backBuffer2, title, 240 - font.stringWidth(title) >> 1, 6);
                title = messages[altMode ? 148 : 145];
                font.drawString(backBuffer2, title, 240 - font.stringWidth(title) >> 1, 23);
                String amt;
                if (fieldCount < 100) {
                    amt = new StringBuffer().append(fieldCount).append("P").toString();
                } else {
                    amt = new StringBuffer().append("£").append(fieldCount / 100).toString();
                }
                amt = formatCurrency(amt);
                labelFont2.drawString(backBuffer2, amt, 240 - labelFont2.stringWidth(amt) >> 1, 40);
            } else if (secondaryTick == 1) {
                String result = messages[150];
                font.drawString(backBuffer2, result, 240 - font.stringWidth(result) >> 1, 160);
                result = messages[151];
                font.drawString(backBuffer2, result, 240 - font.stringWidth(result) >> 1, 177);
                if (paused2) {
                    paused2 = false;
                    recordResult();
                    shiftDigitBuffer();
                }
            } else if (secondaryTick == 2) {
                backBuffer2.setClip(0, 85, 240, 150);
                drawBackdrop(backBuffer2);
                drawBackdrop3(backBuffer2);
                backBuffer2.setClip(0, 0, 240, 320);
                if (altMode) {
                    String msg = new StringBuffer().append(messages[152]).append(" : ")
                            .append(attempts < 100 ? new StringBuffer().append(attempts).append("P").toString()
                            : new StringBuffer().append("£").append(attempts / 100).toString()).toString();
                    font.drawString(backBuffer2, formatCurrency(msg), 240 - font.stringWidth(msg) >> 1, 283);
                }
                drawBoard2(backBuffer2);
                comboCount = 21;
            } else if (secondaryTick == 3) {
                if (fadeDone) {
                    drawBoard2(backBuffer2);
                }
            }

            if (!fadeDone) {
                g.drawImage(backBuffer, 0, 0, 20);
                // From here until backBuffer2 is restored, drawing helpers that use backBuffer2
                // paint directly on the screen over the cached image.
                Graphics temp = backBuffer2;
                backBuffer2 = g;
                if (canWin) {
                    if (!fadeDone) {
                        for (int x = 0; x < 10; x++) {
                            for (int y = 0; y < 10; y++) {
                                backBuffer2.setColor(sparkColors[y]);
                                // Draws 100 three-pixel dots per frame in the first ten
                                // sparkColors. Positions span -3..236 by -3..316, so dots may sit
                                // partly off the left or top edge.
                                backBuffer2.fillArc(Math.abs(random.nextInt()) % 240 - 3, Math.abs(random.nextInt()) % 320 - 3, 3, 3, 0, 360);
                            }
                        }
                        drawBoard2(backBuffer2);
                    }
                }

                if (!fadeDone) {
                    if (canWin) {
                        // Shares flickerCount with the prompt blink below, so the two dealer
                        // frames alternate in step with the prompt.
                        if (flickerCount < 5) {
                            dealerSprite.drawFrame(backBuffer2, 0, 120, 249, 0, 0, 0);
                        } else {
                            dealerSprite.drawFrame(backBuffer2, 1, 120, 249, 0, 0, 0);
                        }
                    } else {
                        if (currentTrack != 11) {
                            changeScreen(11);
                        }
                        dealerSprite.drawFrame(backBuffer2, 2, 120, 249, 0, 0, 0);
                    }
                }

                if (!fadeDone && !hasSavedGame2) {
                    // The prompt shows while the count is 0..4 and is hidden for 5..10. When the
                    // count reaches 11 it resets, giving an 11-frame blink.
                    if (flickerCount++ < 5) {
                        String prompt = messages[50];
                        font.drawString(backBuffer2, prompt, 240 - font.stringWidth(prompt) >> 1, 303);
                    } else if (flickerCount > 10) {
                        flickerCount = 0;
                    }
                }

                if (!fadeDone && hasSavedGame2) {
                    if (canWin && drawBackground) {
                        if (comboCount++ > 1) {
                            // The sprite slides in from -65 in steps of 10 and is clamped at 0.
                            // After -5 the next step gives 5, which becomes 0 and ends the slide.
                            offsetY += 10;
                        }
                        if (offsetY >= 0) {
                            offsetY = 0;
                            drawBackground = false;
                        }
                    }
                    if (canWin) {
                        boardSprite.drawFrame(backBuffer2, 26, offsetY, 152, 0, 0, 0);
                        if (!drawBackground) {
                            backBuffer2.setClip(34, 191, 16, 19);
                            boardSprite.drawAnimFrame(backBuffer2, 28, flashLimit, 0, 152, 0, 0, 0);
                            advanceSubFrame();
                            backBuffer2.setClip(0, 0, 240, 320);
                        }
                    } else {
                        drawBackground = false;
                    }

                    if (!drawBackground) {
                        String result;
                        if (textLines == null) {
                            if (!altMode) {
                                textLines = smallFont.wrapText(messages[168], 204);
                            } else {
                                if (fieldCount < 100) {
                                    result = new StringBuffer().append(fieldCount).append("P").toString();
                                } else {
                                    result = new StringBuffer().append("£").append(fieldCount / 100).toString();
                                }
                                result = formatCurrency(result);
                                textLines = smallFont.wrapText(new StringBuffer().append(messages[169]).append(result).toString(), 204);
                            }
                            lineIndex = 0;
                            lastTick = textLines.length;
                        }
                        // Each line takes 15 pixels plus 6 of padding, and the box is placed so it
                        // ends just above y = 152. For example, 2 lines give height 36, a top at
                        // 112 and a drawn height of 39.
                        int boxHeight = lastTick * 15 + 6;
                        drawFramedList(backBuffer2, textLines, 18, 152 - boxHeight - 1 - 3, 204, boxHeight + 3);
                        if (flickerCount++ < 5) {
                            String prompt = messages[50];
                            font.drawString(backBuffer2, prompt, 240 - font.stringWidth(prompt) >> 1, 303);
                        } else if (flickerCount > 10) {
                            flickerCount = 0;
                        }
                    }
                }

                backBuffer2 = temp;
            } else {
                g.drawImage(backBuffer, 0, 0, 20);
            }

        } catch (Exception e) {
        }

        if (!fadeDone) {
            if (canWin) {
                if (currentTrack != 1) {
                    changeScreen(1);
                }
            }
        }
    }

    // Inserts a thousands separator before the last three characters
    private static String formatCurrency(String value) {
        StringBuffer buffer = new StringBuffer(value);
        if (value.length() >= 5) {
            buffer.insert(value.length() - 3, ',');
        }
        return new String(buffer);
    }

    private void updateOffer() {
        if (fadeDone || !drawBackground) {
            // Leaves the offer screen only after the board animation has reached step 12 and the
            // fade is off.
            if (animIndex >= 12 && !fadeDone && !drawBackground) {
                stopSound();
                cleanup();
            }
        } else if (!hasSavedGame2 && canWin) {
            textLines = null;
            lastTick = 2;
            hasSavedGame2 = true;
        }
    }

    private void cleanup() {
        menuResult = -1;
        menuIndex = jitter;
        // Dropping the sprites here makes renderFrame reload them next time, because dealerSprite
        // becomes null.
        clearResources();
        System.gc();
        exitRequested = true;
        keyAction = -1;
        repaintNeeded = true;
    }

    private void clearResources() {
        backgroundImage = null;
        caseSprite = null;
        backBuffer = null;
        buttonSprite = null;
        currentPanel = null;
        secondaryTick = 0;
        hasSavedGame2 = false;
        // -65 is the same start value as the field's initial one, so the next slide-in starts
        // off-screen again.
        offsetY = -65;
        comboCount = 0;
        flagD = false;
        cursorPos = 0;
        cursorBlink = 0;
        freshStart = false;
        fadeDone = false;
        caseSprite = null;
        boxSprite = null;
        dealerSprite = null;
        amountSprite = null;
        buttonSprite = null;
        labelFont2 = null;
        arrowSprite = null;
        panelSprite = null;
        bonusSprite = null;
        cashSprite = null;
        labelFont = null;
        boardSprite = null;
        fontSize = 12;
    }

    private void drawBoard2(Graphics g) {
        g.setColor(-1188417);
        g.drawRect(38, 83, 163, 153);
        g.setColor(-7178423);
        g.drawRect(39, 84, 161, 151);
        g.setColor(0);
        g.fillRect(40, 85, 160, 150);

        // animIndex picks the board frame. cursorPos moves the case-number frame in blocks of 22,
        // so the number frame is 17 + cursorPos + case - 1.
        amountSprite.drawFrame(g, animIndex, 101 + maxMenuItems, 145 + fontSize, 0, 0, 0);
        if (dealMode == 9) {
            amountSprite.drawFrame(g,
                    cursorPos + 17 + caseNumber - 1,
                    101 + maxMenuItems, 145 + fontSize, 0, 0, 0);
        } else {
            amountSprite.drawFrame(g,
                    cursorPos + 17 + caseGrid[gridRow][gridCol] - 1,
                    101 + maxMenuItems, 145 + fontSize, 0, 0, 0);
        }

        if (animIndex == 11) {
            String str = prizeText();
            // Draws the prize twice: once full, and once one pixel left, clipped to its top 5
            // rows.
            int x1 = 121 - (labelFont.stringWidth(str) >> 1) - 6;
            int y1 = 119 + fontSize;
            int frame;
            if (dealMode != 9) {
                // caseGrid values are one-based, hence the -1 when indexing blockTimes.
                frame = blockTimes[caseGrid[gridRow][gridCol] - 1];
            } else {
                frame = counterB;
            }
            drawPanelFrame(g, frame, 0);
            int x2 = 0;
            int y2 = 0;
            labelFont.drawString(g, str, x2 + x1 + 1, y2 + y1);
            g.setClip(x2, y2 + y1, 240, 5);
            labelFont.drawString(g, str, x2 + x1, y2 + y1);
            g.setClip(0, 0, 240, 320);
        } else if (animIndex > 11) {
            String str = prizeText();
            int frame;
            if (dealMode != 9) {
                frame = blockTimes[caseGrid[gridRow][gridCol] - 1];
            } else {
                frame = counterB;
            }
            drawPanelFrame(g, frame, 1);
            int x1 = 121 - (labelFont.stringWidth(str) >> 1) + maxMenuItems;
            int x2 = 0;
            int y1 = 113 + fontSize;
            int y2 = 0;
            labelFont.drawString(g, str, x2 + x1, y2 + y1 - 3 + 1);
        }

        if (animIndex < 12) {
            // Advances on every third call, so going from 1 to 12 takes 33 calls. cursorPos steps
            // 0, 22, 44, 66 and then stops.
            if (comboCount++ >= 2) {
                comboCount = 0;
                animIndex++;
                if (cursorPos < 66) {
                    cursorPos += 22;
                }
            }
        } else if (dealMode == 9) {
            if (comboCount++ > 1) {
                fadeDone = false;
            }
        } else if (comboCount++ > 14) {
            if (dealMode == 2) {
                animIndex = 1;
                cursorPos = 0;
                fadeDone = false;
                revealTile();
            }
        } else if (comboCount++ > 1 && dealMode != 9) {
            // Cases whose blockTimes entry is below 11 start track 4, others start track 5. The
            // currentTrack check means each track is started only once.
            if (blockTimes[caseGrid[lastColumn][lastCursorY] - 1] < 11) {
                if (currentTrack != 4) {
                    changeScreen(4);
                    hasPendingSave = true;
                }
            } else if (currentTrack != 5) {
                changeScreen(5);
                hasSavedGame = true;
            }
        }
    }

}
