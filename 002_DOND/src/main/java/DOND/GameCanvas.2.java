package DOND;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

/**
 * Canvas that draws and steps one game of 22 amounts shown as two columns of 11. Most state is
 * static and shared. dirX picks the amount-board screen and dirY the case-and-offer screen; each
 * draw and tick method branches on them.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener
{
    public boolean active = true;
    public static boolean repaintNeeded = true;
    static boolean paused = false;
    public static long startTime2 = 0L;
    public static long elapsedTime = 0L;
    public static int keyAction = -1;
    public static final int[] blinkDurations =
    {
        1, 1, 10
    };
    public static final int[] bonusTimes =
    {
        22, 21, 2
    };
    public static final int[] frameDurations =
    {
        8, 4, 6, 2, 2, 2, 2, 2, 6, 2,
        2, 60, 4, 20
    };
    public static final int[] charWidths =
    {
        6, 8,
        6, 8,
        6, 8,
        7, 9,
        10, 11,
        12
    };
    public static final int[] rankOrder =
    {
        12, 11, 10, 9, 7, 8
    };
    private static int animTick = 0;
    public static final String[] playerNames =
    {
        "ALICE", "BORIS", "CARL",
        "DEREK", "EDDY", "FRANK",
        "GRETA", "HAL", "IVAN",
        "JOEL", "FRANK", "KAI", "LEON",
        "NINAC", "OSCAR"
    };
    boolean drawBackground = true;
    private int offerCount = 1;
    public static final int[] palette =
    {
        -12567916, -12764007, -12828519, -12692059, -13087328, -13087328,
        -11967058, -10650954, -10650954, -9597245, -9071164, -1679839,
        -2663902, -2467802, -4764889, -4764889, -6082782, -5622492, -5557469,
        -5689566, -6149088, -6937315
    };
    public static final int[] highlightColors =
    {
        -16368765, -16233562, -16099394, -15767585, -16356105, -7269119,
        -6023424, -3924992, -2351360, -1367806, -3399168
    };
    public static int highlightIndex = 0;
    boolean blinkDown = false;
    boolean confirmPending = false;
    boolean offerActive = false;
    public static boolean soundEnabled = true;
    public static int blinkPhase = 0;
    private static int animFlags = 128;
    private static int flashTicks = 0;
    private static int flashLimit = 0;
    private static int bonusScore = 0;
    private int fadeLevel = 0;
    public static final int[] amountColors =
    {
        -10717571, -2854831, -8031636, -14281714, -14143548, -11316112,
        -12860700, -278355, -10003331, -12051547, -658439, -12535944,
        -3813796, -2408174, -15142007, -15141919, -845764, -845584, -8496514,
        -3543932
    };
    public Image backBuffer = null;
    boolean paused2 = false;
    public static int cursorPos = 0;
    int tickCount = 0;
    private static int boxX = 0;
    private static int boxY = 0;
    private static int bannerWidth = 0;
    private static int bannerHeight = 0;
    private boolean hasPendingSave = false;
    private boolean hasSavedGame = false;
    private SpriteFont currentPanel = null;
    public static final int[] iconIdsC;
    public static final int[] quadIndices;
    public static int arrowGap;
    int jitter = 0;
    public static int highScore;
    int flashTicks2 = 0;
    int cursorIndex3 = 1;
    public static String resourcePath;
    int cursorX2 = 0;
    int cursorY = 0;
    int cursorZ = 0;
    int selectedRow = -1;
    private int elapsedScore = 0;
    private int bonusMax = 0;
    private int bonusMin = 0;
    public static int bonusCount;
    public static final int[] amounts;
    public static final int[] bounds;
    public static final int[] historyC;
    public static int enemiesKilled;
    public static int bossesKilled;
    static String[] messages;
    int currentTrack = -1;
    public static String[] textLines;
    public static int comboCount;
    public static Random random;
    public static int lastTick;
    public static int lineIndex;
    public static SpriteFont font;
    private SpriteFont smallFont = null;
    private SpriteFont bonusSprite = null;
    private SpriteFont labelFont = null;
    private SpriteFont boardSprite = null;
    private SpriteFont abSprite = null;
    private SpriteFont buttonSprite = null;
    private SpriteFont cashSprite = null;
    private static SpriteFont bSprite;
    private int gameStage = 1;
    private static boolean flagA;
    private static boolean fadeDone;
    private static boolean flagD;
    private static int counterA;
    private static int counterB;
    private static int caseNumber;
    private static int bestRound;
    private static int currentLevel;
    private static String pendingTitle;

    private static String headline;
    private int headlineX = 0;
    private int headlineWidth = 0;
    private int offsetC = 0;
    private int offsetD = 0;

    public static final boolean[] flags;
    public static final int[] blockTimes;
    public static final int[][] caseGrid;
    public static final int[] offerTable;

    private static int gridRow;
    private static int gridCol;
    private static int lastColumn;
    private static int lastCursorY;
    public static int bgColor;
    private static int animStep;
    private static int menuY;
    private static int selectedCase;
    private static int helpPage;
    private static int maxLetters;

    private static byte dirX;
    private static byte dirY;
    public static int bonusMode;
    public static int fieldCount;
    public static int attempts;
    public static boolean freshStart;
    int cursorBlink = 0;
    private int animIndex = 1;

    /**
     * Offer from the remaining amounts, cut by a percentage that grows with each call.
     */
    private int computePrice()
    {
        int cmp = (getUnlockCount() + 1);

        // Amounts below index 3 are already in P. The rest are in pounds and are multiplied by 100
        // so the whole sum is in P. Each term is divided by cmp separately, so every term
        // truncates on its own.
        int offer = (offerTable[(Math.abs(counterB))] * (counterB > 2 ? 100
                : 1)) / (cmp);

        // Covers all 22 entries, 0x15 down to 0, to match the two columns drawn by drawPriceGrid.
        // Entries whose flags are set add 0.
        for (int i = 0x15; i >= 0; i--)
        {
            offer += offerTable[i] * (i < 3 ? 1 : 100) * (flags[i] ? 0 : 1)
                    / (cmp);
        }

        // offerCount is a whole percentage. With offer 10000 and offerCount 1 the result is 9900;
        // the next call cuts 2%.
        int result = offer - (offer * offerCount / 100);

        offerCount++;
        if (result > 100)
        {
            // Above 100 the offer is rounded down to a whole pound, for example 9950 becomes 9900.
            result -= result % 100;
        }
        if (result == 0)
        {
            // A truncated offer of 0 is raised to 1.
            result = 1;
        }
        // attempts keeps the largest offer returned so far.
        if (attempts < result)
        {
            attempts = result;
        }
        return result;
    }

    private void handleKey()
    {
        // Keys are ignored while a reveal is running, while flagA is set, or before stage 2.
        if (fadeDone || flagA || gameStage <= 1)
        {
            return;
        }

        // The cell before any move is saved so the previous selection is still known after
        // moveSelectionX or moveSelectionY.
        lastColumn = gridRow;
        lastCursorY = gridCol;

        switch (keyAction)
        {
            case 3:
            case 13:
                moveSelectionX(-1);
                return;

            case 5:
            case 15:
                moveSelectionY(-1);
                return;

            case 6:
            case 17:

                if (counterB != -1)
                {
                    fadeDone = true;
                    animIndex = 1;
                    comboCount = 0;
                    gameStage = 3;
                    dirX = 1;
                    // caseGrid holds 1-based values, hence the -1 before indexing blockTimes.
                    selectedCase = blockTimes[caseGrid[gridRow][gridCol] - 1];
                    changeScreen(10);
                } else
                {
                    revealTile();
                    animFlags |= 0x20;
                    drawBackground = true;
                    stopSound();
                }

                lastColumn = gridRow;
                lastCursorY = gridCol;
                repaintNeeded = true;
                return;

            case 7:
            case 16:
                moveSelectionY(1);
                return;

            case 9:
            case 14:
                moveSelectionX(1);
                return;

            case 18:
                beginFade();
                return;

            case 19:
                selectedCase = -1;
                comboCount = 0;
                selectDifficulty(3);
                dirX = 1;
                selectedCase = -1;
                break;

            default:
                break;
        }
    }

    private void drawScene(Graphics graphics)
    {
        // dirX 2 draws the grid and then the moving selected tag. It keeps requesting repaints
        // while the slide runs.
        if (dirX == 1)
        {
            clearScreen(graphics);
            drawPriceGrid(graphics);
        }

        if (dirX == 2)
        {
            clearScreen(graphics);
            drawPriceGrid(graphics);
            drawSelectedPrice(graphics);
            repaintNeeded = true;
        }
    }

    private void drawPriceGrid(Graphics graphics)
    {
        int xOffset;
        int y = 7;

        drawBackdrop3(graphics);

        // Row idx draws amount idx on the left and idx + 11 on the right, 27 pixels apart starting
        // at y 7. The last row is at 7 + 10 * 27 = 277.
        for (int idx = 0; idx < 0x0b; idx++)
        {
            xOffset = 0;

            if (idx != selectedCase)
            {
                // Opened amounts, other than counterB, are drawn shifted 95 pixels outward. This
                // is the same distance the selected amount slides in drawSelectedPrice.
                if (flags[idx] && idx != counterB)
                {
                    xOffset = -0x5f;
                }

                String label = idx < 3
                        ? new StringBuffer().append(offerTable[idx]).append(
                        "P").toString()
                        : new StringBuffer().append("\u00A3").append(
                                offerTable[idx]).toString();

                drawPriceTag(graphics, idx, xOffset, y, xOffset + 14,
                        label, 0);
            } else
            {
                // The selected amount is not drawn here. Its row is stored in menuY so
                // drawSelectedPrice can draw it at the same height afterwards in the same frame.
                menuY = y;
            }

            int rightOffset = 0xf0;

            if ((idx + 0x0b) != selectedCase)
            {
                if (flags[(idx + 0x0b)] && ((idx + 0x0b) != counterB))
                {
                    rightOffset = 0x14f;
                }

                String label = new StringBuffer().append("\u00A3").append(
                        offerTable[(idx + 0x0b)]).toString();

                drawPriceTag(graphics, (idx + 0x0b), rightOffset, y,
                        rightOffset - 0x5a - 14, label, 1);
            } else
            {
                menuY = y;
            }

            y += 0x1b;
        }

        // Drawing has a side effect: in stage 3 it switches dirX to 2, which starts the reveal
        // sequence in updateRound.
        if (gameStage != 2 && gameStage != 1)
        {
            if (gameStage == 3)
            {
                dirX = 2;
                repaintNeeded = true;
            }
        } else
        {
            drawPairLabels(graphics, 0x2a, 0x25);
        }
    }

    private void drawSelectedPrice(Graphics graphics)
    {
        int bgIndex = selectedCase;
        int xOffset;

        if ((xOffset = bgColor) > 0x5f)
        {
            xOffset = 0x5f;
        }

        // For the first six animStep values the tag alternates between two palette colours, 0/10
        // on the left and 11/21 on the right. After that it uses the amount's own colour.
        if (animStep <= 5)
        {
            if (selectedCase < 0x0b)
            {
                bgIndex =
                        animStep % 2 == 0 ? 0 : 10;
            } else
            {
                bgIndex =
                        animStep % 2 == 0 ? 0x0b : 0x15;
            }
        }

        Object panelRef = null;

        if (selectedCase < 0x0b)
        {
            String label = selectedCase < 3
                    ? new StringBuffer().append(offerTable[selectedCase])
                    .append("P").toString()
                    : new StringBuffer().append("\u00A3").append(
                            offerTable[selectedCase]).toString();

            drawPriceTag(graphics, bgIndex, -xOffset, menuY,
                    -xOffset + 14, label, 0);
        } else
        {
            String label = new StringBuffer().append("\u00A3").append(
                    offerTable[selectedCase]).toString();

            drawPriceTag(graphics, bgIndex, 0xf0 + xOffset, menuY,
                    0xf0 + xOffset - 0x5a - 14, label, 1);
        }
    }

    private void drawPriceTag(Graphics graphics, int bgIndex, int
            bannerX, int bannerY, int barX, String label, int side)
    {
        // bgIndex indexes the 22-entry palette, so it must be 0 to 21.
        graphics.setColor(palette[bgIndex]);
        graphics.fillRect(barX, bannerY + 3, 0x5a, 15);
        cashSprite.paintFrame(graphics, 0, bannerX, bannerY, side, 0, 0);

        // The label is centred on the 90-pixel bar at barX + 45, using the width of the
        // unformatted label.
        labelFont.drawString(graphics, formatCurrency(label), barX + 45
                - (labelFont.stringWidth(label) >> 1), bannerY + 10 - 5);
    }

    private void showMessage()
    {
        int nearMisses = (getUnlockCount() + 1);
        // 22 is the total number of amounts.
        int roundCost = (0x16 - nearMisses);
        loadPageText(0x59, new StringBuffer().append(roundCost).append(
                messages[90]).append("^").append(pickMenuMessage()).toString(), 0xcc, 2);
        hasPendingSave = false;
        hasSavedGame = false;
    }

    private void updateRound()
    {
        if (dirX == 2)
        {
            if (animStep > 5)
            {
                if (bgColor < 0x5f)
                {
                    bgColor += 5;
                    comboCount = 0;
                } else if (comboCount++ > 10)
                {
                    bgColor = 0;
                    comboCount = 0;
                    menuY = 0;
                    animStep = 0;
                    // flagD picks the next step: either back to case selection, or the offer
                    // screen with a freshly computed price. computePrice also raises the cut for
                    // the following offer.
                    if (!flagD)
                    {
                        selectDifficulty(2);
                        resetRound();
                        gameStage = 1;
                    } else
                    {
                        showMessage();
                        comboCount = 0;
                        selectedCase = -1;
                        selectDifficulty(4);
                        resetRound();
                        dirY = 2;
                        fieldCount = computePrice();
                    }
                }
            } else if (comboCount++ > 2)
            {
                animStep++;
                comboCount = 0;
            }
        }
    }

    private void resetRound()
    {
        animIndex = 1;
        cursorPos = 0;
        pickRandomTile();
    }

    private void updateInput()
    {
        if (dirX == 2)
        {
            if (keyAction == 6 || keyAction == 17)
            {
                animStep = 6;
                return;
            }
        } else if (dirX == 1 && keyAction == 19)
        {
            comboCount = 0;
            menuY = 0;

            if (dirY == 8 || dirY == 10)
            {
                selectDifficulty(4);
                return;
            }

            if (gameStage == 2 || gameStage == 1)
            {
                selectDifficulty(2);
                gameStage = 1;
            }
        }
    }

    private static void drawText(Graphics graphics, String string, int x,
                                 int y)
    {
        // Spaces and '^' are neither drawn nor given any width, unlike in measureText. Each drawn
        // glyph is followed by a 1-pixel gap.
        char[] chars = string.toUpperCase().toCharArray();

        for (int idx = 0; idx < string.length(); idx++)
        {
            int glyph = bSprite.charIndex(chars[idx]);

            if (chars[idx] != ' ' && chars[idx] != '^')
            {
                int width = bSprite.charWidth(46 + glyph);
                bSprite.paintFrame(graphics, 0, glyph, x, y, 0, 0, 0);
                x += width + 1;
            }
        }
    }

    private static int measureText(String string)
    {
        char[] chars = string.toUpperCase().toCharArray();
        int width = 0;

        for (int idx = 0; idx < string.length(); idx++)
        {
            width += bSprite.charWidth(46 + bSprite.charIndex(chars[idx]))
                    + 1;
        }

        return width;
    }

    private void drawGame(Graphics graphics)
    {
        // The "/ab" sprite is loaded on first draw only and then kept.
        if (abSprite == null)
        {
            loadResourceFile("/ab");
            abSprite = loadSprite(0, 0, null);
            finishLoad();
        }

        drawBackground2(graphics);
        drawText(graphics, new StringBuffer().append("").append(caseNumber).toString(),
                0xb6 - (measureText(new StringBuffer().append("").append(caseNumber).toString()) >> 1), 0x110);

        if (dirY == 1 || dirY == 2)
        {
            offerActive = false;

            if (textLines != null)
            {
                drawFramedBox(graphics, boxX, boxY, bannerWidth, bannerHeight);
            }

            if (dirY == 2 || animFlags == 1)
            {
                boardSprite.paintFrame(graphics, 0, 0x78, 0xa0, 0, 0, 0);
            }

            boardSprite.paintFrame(graphics, 0x14, 0x78, 0xa0, 0, 0, 0);
            drawAnimations(graphics);
            drawText(graphics, new StringBuffer().append("").append(caseNumber).toString(),
                    0xb6 - (measureText(new StringBuffer().append("").append(caseNumber).toString()) >> 1), 0x110);
            drawPairLabels(graphics, 0x28, 0x27);
        } else if (dirY == 3)
        {
            drawAnimations(graphics);

            if (animFlags == 0x40)
            {
                showRandomTip();
            }

            repaintNeeded = true;
        } else if (dirY == 4)
        {
            drawAnimations(graphics);

            if (animFlags == 1)
            {
                if (freshStart)
                {
                    startNewGame();
                } else
                {
                    loadPageText(0x7a, new StringBuffer().append("^").append(
                            messages[123]).toString(), 0xcc, -1);
                    dirY = 7;
                }

                flashTicks = 0;
                animFlags = 1;
            }

            repaintNeeded = true;
        } else if (dirY == 7)
        {
            boardSprite.paintFrame(graphics, 0, 0x78, 0xa0, 0, 0, 0);
            boardSprite.paintFrame(graphics, 0x14, 0x78, 0xa0, 0, 0, 0);
            drawPairLabels(graphics, 0x28, 0x2a);
            drawAnimations(graphics);

            if (helpPage < 1)
            {
                if (textLines != null)
                {
                    drawFramedBox(graphics, boxX, boxY, bannerWidth, bannerHeight);
                }
            } else
            {
                int pad = 0;
                drawTiledFrame(graphics, 0x12, 0x24, 0xcc, 0x36);
                String label;

                label = fieldCount < 100 ? new StringBuffer().append(
                        fieldCount).append("P").toString()
                        : new StringBuffer().append("\u00A3").append(
                                fieldCount / 100).toString();

                String text = formatCurrency(label);
                int last;
                int x;

                // maxLetters is the last character index. updateTimers reveals one more character
                // from the right every 30 ticks until cursorBlink passes this.
                maxLetters = last = text.length() - 1;
                // Addition binds tighter than the shift, so this is (240 + width) / 2, the right
                // edge of the text centred in 240. For a width of 40 that gives 140, and
                // characters are then drawn leftwards from there.
                x = 0xf0 + measureText(label) >> 1;

                for (int idx = 0; idx <= cursorBlink; idx++)
                {
                    int charWidth = measureText(new StringBuffer().append("").append(
                            text.charAt(last - idx)).toString());
                    drawText(graphics, new StringBuffer().append("").append(
                            text.charAt(last - idx)).toString(), x - charWidth, 0x36);
                    x -= charWidth;
                }
            }
        } else if (dirY == 9)
        {
            if (textLines != null)
            {
                drawFramedBox(graphics, boxX, boxY, bannerWidth, bannerHeight);
            }

            drawPairLabels(graphics, 0x28, 0x27);
            boardSprite.paintFrame(graphics, 0, 0x78, 0xa0, 0, 0, 0);
            boardSprite.paintFrame(graphics, 0x14, 0x78, 0xa0, 0, 0, 0);
            drawAnimations(graphics);

            // The round ends only after two full text pages have ticked and another 60 ticks have
            // passed.
            if (animTick >= 2 * lastTick && comboCount++ > 60)
            {
                endRound();
            }

            repaintNeeded = true;
        } else if (dirY == 5)
        {
            offerActive = true;

            if (textLines != null)
            {
                drawFramedBox(graphics, boxX, boxY, bannerWidth, bannerHeight);
            }

            boardSprite.paintFrame(graphics, charWidths[
                    charWidths.length - 1], 0x78, 0xa0, 0, 0, 0);
            // flashTicks is left at the last index of charWidths, matching the frame just drawn.
            flashTicks = charWidths.length - 1;
            drawPairLabels(graphics, 0x28, 0x27);
            drawAnimations(graphics);
        } else if (dirY == 8)
        {
            boardSprite.paintFrame(graphics, 0, 0x78, 0xa0, 0, 0, 0);
            boardSprite.paintFrame(graphics, 0x14, 0x78, 0xa0, 0, 0, 0);
            graphics.setColor(highlightColors[10]);
            graphics.fillRect(7, 0x1e, 0xd1, 0x34);
            buttonSprite.paintFrame(graphics, 0, 7, 0x1e, 0, 0, 0);

            String label;

            label = fieldCount < 100 ? new StringBuffer().append(fieldCount)
                    .append("P").toString() : new StringBuffer().append(
                    "\u00A3").append(fieldCount / 100).toString();

            String text = formatCurrency(label);
            bonusSprite.drawString(graphics, text, 0xd7
                            - bonusSprite.stringWidth(text), 0x31);
            buttonSprite.paintFrame(graphics, 7, 0x5d, 0xc1, 0, 0, 0);
            buttonSprite.paintFrame(graphics, 0x0e, 0x69, 0xa5, 0, 0, 0);
            drawPairLabels(graphics, 0x28, 0x29);
            // Cycled before use, so highlightIndex is at least 1 here. The -1 and +5-1 offsets
            // then stay in 0..4 and 5..9 of highlightColors.
            highlightIndex = cycleBlinkPhase(highlightIndex);

            if (soundEnabled)
            {
                graphics.setColor(highlightColors[1]);
                graphics.fillRect(7, 0xa1, 0x58, 25);
                graphics.setColor(highlightColors[highlightIndex + 5 - 1]);
                graphics.fillRect(0x91, 0xa1, 0x58, 25);

                if (!confirmPending)
                {
                    graphics.setColor(highlightColors[highlightIndex + 5 - 1]);
                    graphics.fillRect(0x91, 0xa1, 0x58, 25);
                } else
                {
                    // After confirmation the right button flashes between palette 11 and 21.
                    // animStep advances every 7 ticks; past 5, the screen moves on to dirY 9 with
                    // a hint.
                    if (animStep <= 5)
                    {
                        int index = 0x15;

                        if (animStep % 2 == 0)
                        {
                            index = 0x0b;
                        }

                        graphics.setColor(palette[index]);
                        graphics.fillRect(0x91, 0xa1, 0x58, 25);
                    } else
                    {
                        dirY = 9;
                        comboCount = 0;
                        drawBackground = true;
                        loadPageText(-1, pickHintMessage(), 0xcc, -1);
                    }

                    if (comboCount++ > 5)
                    {
                        animStep++;
                        comboCount = 0;
                    }

                    blinkPhase = 0;
                    repaintNeeded = true;
                }

                buttonSprite.paintFrame(graphics, 3, 0, 0xa0, 0, 0, 0);
                buttonSprite.paintFrame(graphics, 5 + blinkPhase, 0x90, 0xa0, 0,
                        0, 0);
            } else
            {
                graphics.setColor(highlightColors[7]);
                graphics.fillRect(0x91, 0xa1, 0x58, 25);
                graphics.setColor(highlightColors[highlightIndex - 1]);
                graphics.fillRect(7, 0xa1, 0x58, 25);
                buttonSprite.paintFrame(graphics, 1 + blinkPhase, 0, 0xa0, 0, 0, 0);
                buttonSprite.paintFrame(graphics, 4, 0x90, 0xa0, 0, 0, 0);
            }

            if (currentTrack != 2 && !confirmPending && dirY != 10 && currentTrack != 7)
            {
                changeScreen(2);
            }
        } else if (dirY == 10)
        {
            if (textLines != null)
            {
                drawFramedBox(graphics, boxX, boxY, bannerWidth, bannerHeight);
            }

            boardSprite.paintFrame(graphics, 0, 0x78, 0xa0, 0, 0, 0);
            boardSprite.paintFrame(graphics, 0x14, 0x78, 0xa0, 0, 0, 0);
            highlightIndex = cycleBlinkPhase(highlightIndex);
            drawAnimations(graphics);

            if (soundEnabled)
            {
                graphics.setColor(highlightColors[1]);
                graphics.fillRect(7, 0xa1, 0x3d, 25);
                graphics.setColor(highlightColors[highlightIndex + 5 - 1]);
                graphics.fillRect(0xac, 0xa1, 0x3d, 25);
                buttonSprite.paintFrame(graphics, 0x0a, 0, 0xa0, 0, 0, 0);
                buttonSprite.paintFrame(graphics, 0x0c + blinkPhase, 0xac,
                        0xa0, 0, 0, 0);
            } else
            {
                graphics.setColor(highlightColors[7]);
                graphics.fillRect(0xac, 0xa1, 0x3d, 25);
                graphics.setColor(highlightColors[highlightIndex - 1]);
                graphics.fillRect(7, 0xa1, 0x3d, 25);
                buttonSprite.paintFrame(graphics, 8 + blinkPhase, 0, 0xa0, 0, 0, 0);
                buttonSprite.paintFrame(graphics, 0x0b, 0xac, 0xa0, 0, 0, 0);
            }

            buttonSprite.paintFrame(graphics, 0x0e, 0x69, 0xa5, 0, 0, 0);
            drawPairLabels(graphics, 0x28, 0x29);
        }

        drawBlinkPrompt(graphics);
    }

    private void drawBackground2(Graphics graphics)
    {
        clearScreen(graphics);

        if (dirY >= 3 && dirY != 9)
        {
            abSprite.paintFrame(graphics, 1, 0x78, 0xa0, 0, 0, 0);
        } else
        {
            abSprite.paintFrame(graphics, 2, 0x78, 0xa0, 0, 0, 0);
        }

        abSprite.paintFrame(graphics, 0, 0x78, 0xa0, 0, 0, 0);
    }

    private void selectOption()
    {
        animStep = 0;
        confirmPending = false;
        int unlocked = (getUnlockCount() + 1);

        // An unlock count of 1 takes the stage-select path with freshStart set; any other count
        // starts the game at once.
        if (unlocked == 2)
        {
            currentPanel = null;
            drawBackground = true;
            freshStart = true;
            enterStageSelect();
            flashTicks = 0;
            animFlags = 8;
            repaintNeeded = true;
        } else
        {
            initGame();
        }
    }

    private void enterStageSelect()
    {
        dirY = 3;
        changeScreen(6);
    }

    private void startNewGame()
    {
        animFlags = 1;
        comboCount = 0;
        flashLimit = 0;
        animTick = 0;
        bonusScore = 0;
        dirY = 10;
        drawBackground = true;
        loadPageText(0x8e, "", 0xcc, -1);
    }

    private int cycleBlinkPhase(int highlight)
    {
        if (!blinkDown)
        {
            if (highlight++ > 3)
            {
                highlight = 5;
                blinkDown = true;
            }
        } else if (highlight-- < 2)
        {
            highlight = 1;
            blinkDown = false;
        }

        return highlight;
    }

    private void advanceLine()
    {
        comboCount = 0;

        // Shows the next page of lastTick lines if one remains; otherwise it starts the game.
        // textLines must not be null here.
        if (lineIndex + lastTick < textLines.length)
        {
            lineIndex += lastTick;
            animTick = 0;

            // Checked after the increment: if the new page is the last one, the box shrinks to one
            // line. Height is 1 * 15 + 9 = 24 and boxY is 90 - 24 - 4 = 62, so the bottom stays at
            // 86.
            if (bonusMode == 1 && (lineIndex + lastTick >= textLines.length))
            {
                lastTick = 1;
                bannerHeight = lastTick * 15 + 9;
                boxY = 90 - bannerHeight - 1 - 3;
            }
        } else
        {
            fadeLevel = 0;
            initGame();
        }

        repaintNeeded = true;
    }

    private void advanceStage()
    {
        comboCount = 0;

        if (lineIndex + lastTick < textLines.length)
        {
            animTick = 0;
            lineIndex += lastTick;

            // A five-line text shows its rest as three lines. Height is 3 * 15 + 9 = 54 and boxY
            // is 32, so the bottom again stays at 86.
            if (textLines.length == 5)
            {
                lastTick = 3;
                bannerHeight = lastTick * 15 + 9;
                boxY = 90 - bannerHeight - 1 - 3;
            }
        } else
        {
            drawBackground = true;
            enterStageSelect();
            animFlags = 8;
        }

        repaintNeeded = true;
    }

    private void showRandomTip()
    {
        comboCount = 1;
        // Picks one of nine texts, 0x71 to 0x79.
        loadPageText(0x71 + Math.abs(random.nextInt()) % 9, "", 0xcc, 1);
        dirY = 5;
        stopSound();
        flashTicks = 0;
        repaintNeeded = true;
    }

    private void initGame()
    {
        fadeLevel = 0;
        animFlags = 1;
        flashTicks = 0;
        bonusScore = 0;
        flagA = true;
        gameStage = 1;
        selectDifficulty(2);
        pendingTitle = new StringBuffer().append(messages[78]).append(" ").append(
                currentLevel).append(messages[79]).toString();
        offsetD = font.stringWidth(pendingTitle);
        offsetC = 250;
        headline = new StringBuffer().append(messages[77]).append(" ").append(
                bestRound).toString();
        headlineWidth = font.stringWidth(headline);
        // Worked example: with offsetD 100 and headlineWidth 60 this gives -10 - 40 - 30 = -80.
        headlineX = -10 - (offsetD - headlineWidth) - headlineWidth / 2;
        textLines = null;
        blinkPhase = 0;
        counterA = 0;
        soundEnabled = true;
        dirY = 2;
        boardSprite.visible = false;
        repaintNeeded = true;
    }

    private void prepareSlide()
    {
        if (counterB > 2)
        {
            // Stores the amount in P, scaled the same way as in computePrice.
            elapsedScore = offerTable[counterB] * 100;
        } else
        {
            elapsedScore = offerTable[counterB];
        }

        freshStart = false;
        flagD = false;
        animIndex = 1;
        fadeDone = true;
        flashLimit = 0;
        animTick = 0;
        comboCount = 0;
        selectDifficulty(9);
        paused2 = true;
        // buttonSprite is dropped here and loaded again when dirY 7 hands over to dirY 8.
        buttonSprite = null;
        dirY = 1;
        comboCount = 0;
    }

    private void updateTimers()
    {
        if (dirY == 1)
        {
            if (comboCount++ > 30)
            {
                advanceLine();
            }

            // The track switch starts from the second tick of dirY 1. fadeLevel is then held at 2.
            if (fadeLevel++ >= 1 && currentTrack != 0)
            {
                changeScreen(0);
                fadeLevel = 2;
            }
        } else if (dirY == 2)
        {
            if (comboCount++ > 30)
            {
                advanceStage();
            }
        } else if (dirY == 5)
        {
            advanceLines();
        } else if (dirY == 7)
        {
            if (helpPage < 1)
            {
                if (comboCount++ > 20)
                {
                    comboCount = 1;
                    helpPage++;
                    textLines = null;
                    textLines = smallFont.wrapText(messages[123 + helpPage],
                            0xcc);
                    animTick = 0;
                    lastTick = textLines.length;
                    repaintNeeded = true;
                }
            } else if (helpPage == 1)
            {
                comboCount = 1;
                animTick = 0;
                helpPage++;
                repaintNeeded = true;
            } else if (helpPage == 2)
            {
                // comboCount restarts at 1, so this fires once every 30 ticks.
                if (comboCount++ % 30 == 0)
                {
                    cursorBlink++;
                    comboCount = 1;

                    if (cursorBlink > maxLetters)
                    {
                        helpPage++;
                        cursorBlink--;
                    }

                    repaintNeeded = true;
                }
            } else if (comboCount++ % 30 == 0)
            {
                cursorBlink = 0;
                helpPage = 0;
                maxLetters = 0;
                dirY = 8;
                drawBackground = true;
                // The sprites must be read between loadResourceFile and finishLoad. bonusSprite
                // only has the glyphs listed in its string.
                loadResourceFile("/DOND/bo");
                buttonSprite = loadSprite(0, 0, null);
                bonusSprite = loadSprite(1, 0, "\u00A30123456789,P.");
                finishLoad();
                setRepaintDelay(3);
                repaintNeeded = true;
            }
        } else if (dirY == 8)
        {
            blinkByX();
        } else if (dirY == 10)
        {
            blinkByFrame();
        }
    }
}
