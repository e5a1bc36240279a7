package DOND;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class MainCanvas extends Canvas implements Runnable, PlayerListener {
    public static int cash = -1;
    public boolean active = true;
    public static boolean repaintNeeded = true;
    static boolean exitRequested = false;

    public static long elapsedTime = 0L;

    public static int keyAction = -1;

    public static final int[] charWidths = {6, 8, 6, 8, 6, 8, 7, 9, 10, 11, 12};
    public static final int[] charSpacings = {4, 4, 4, 4, 2, 2, 2, 3, 2, 2, 2};

    public static final int[] bonusFrames = {12, 13, 14};

    public static final int[] rankOrder = {12, 11, 10, 9, 7, 8};

    private static int animTick = 0;

    private int animTick2 = 0;

    int cursorIndex = 0;

    boolean drawBackground = true;

    private int cursorStep = 1;

    private static int animFlags = 128;
    private static int flashTicks = 0;
    private static int flashLimit = 0;
    private static int bonusScore = 0;
    private int fadeLevel = 0;
    private int secondaryTick = 0;

    private boolean hasPendingSave = false;
    private boolean hasSavedGame = false;

    private static String[] aboutLines;

    SpriteFont epilogueSprite = null;

    private static int fadeTimer;

    public static final int[] iconIdsA;

    public static final int[] iconIdsB;

    public static final int[] iconIdsC;

    private static int lastKeyCode;
    public static int arrowGap;
    public static boolean arrowGrowing;
    int jitter = 0;
    int[] bestScores;
    public static int highScore;
    boolean canScrollUp = false;
    boolean canScrollDown = true;
    String[] labels;
    int flashTicks2 = 0;

    public static int[] digitValues;
    int cursorIndex3 = 1;
    boolean inNameEntry = false;
    boolean awaitingInput = false;
    char fillChar = ' ';
    public static String resourcePath;
    public static String messageText;

    public static final char[][] charTable;

    int cursorX2 = 0;
    int cursorY = 0;
    int cursorZ = 0;
    int selectedRow = -1;
    private int elapsedScore = 0;
    private boolean altMode = false;
    private boolean gameOver = false;
    private int[] fieldFlags = new int[20];
    private int pendingX = 0;
    private int pendingY = 0;
    private int bonusMax = 0;
    private int bonusMin = 0;
    private String lastName = "";

    public static long elapsedMillis;

    public static int bonusCount;

    public static final int[] cardY;

    public static final int[] historyC;

    public static int coinsCollected;

    public static int enemiesKilled;

    public static int bossesKilled;

    boolean bossActive = false;

    boolean autoSave = false;

    boolean bonusUnlocked = false;
    int boardX = 0;
    static String[] messages;

    public static long lastFrameTime;
    public static boolean demoMode;
    private static boolean introEnabled;
    public static int screenState;
    public static int dealMode;
    public static boolean soundOn;
    public static int comboCount;
    public int menuIndex = 0;
    public static SpriteFont font;
    public static String appVersion;
    private Image backgroundImage = null;
    public static final int columnCount;
    public static int cursorX;
    public static int bgColor;
    public static int bonusMode;
    public static int fieldCount;
    public static int attempts;
    int cursorBlink = 0;

    private void handleMenuKey2() {
        // Navigation here reacts only while lastKeyCode is 104.
        if (lastKeyCode != 104) {
            return;
        }
        switch (keyAction) {
            case 17: // '\021'
            case 6: // '\006'
            case 18: // '\022'
                activateSelection();
                repaintNeeded = true;
                break;
            case 3: // '\003'
            case 13: // '\r'
                menuIndex--;
                if (menuIndex < 0) {
                    // Selection wraps within bestScores, whose entries choose the action in
                    // activateSelection.
                    menuIndex = bestScores.length - 1;
                }
                repaintNeeded = true;
                break;
            case 14: // '\016'
            case 9: // '\t'
                menuIndex++;
                if (menuIndex > bestScores.length - 1) {
                    menuIndex = 0;
                }
                repaintNeeded = true;
                break;
        }
    }

    private void resetInput() {
        syncMusic(false);
        // Opens the confirm view directly when a name has already been confirmed.
        inNameEntry = gameOver;
        cursorIndex3 = 1;
        enterState(17);
        fadeTimer = 5;
        // Starting at -1 makes the first increment of comboCount yield 0.
        comboCount = -1;
        cursorX2 = 0;
        cursorY = 0;
        cursorZ = 0;
        cursorIndex = 0;
        selectedRow = -1;
        awaitingInput = false;
    }

    private void activateSelection() {
        demoMode = true;
        introEnabled = false;
        // jitter remembers the menu row so the back handlers can restore it.
        jitter = menuIndex;
        switch (bestScores[menuIndex]) {
            case 1: // '\001'
                // A failed save is ignored, and the exit still happens.
                try {
                    SaveStore.saveProgress();
                } catch (Exception ex) {
                }
                exitRequested = true;
                break;
            case 2: // '\002'
                // With cash 0 and no elapsed time, this option exits instead of starting.
                if (cash == 0 && elapsedTime == 0L) {
                    exitRequested = true;
                    break;
                }
                resetInput();
                autoSave = false;
                changeScreen(9);
                break;
            case 8: // '\b'
                enterState(14);
                changeScreen(9);
                break;
            case 9: // '\t'
                enterState(15);
                changeScreen(9);
                break;
            case 7: // '\007'
                menuIndex = 0;
                enterState(22);
                changeScreen(9);
                break;
            case 6: // '\006'
                enterState(25);
                menuIndex = 10;
                changeScreen(9);
                break;
        }
    }

    // Counts the leading rows of five flags that are all set.
    private void countFilledRows() {
        coinsCollected = 0;
        for (int i = 0; i < 4; i++) {
            boolean full = true;
            for (int j = 0; j < 5; j++) {
                if (fieldFlags[j + i * 5] != 0) {
                    continue;
                }
                full = false;
                break;
            }

            if (!full) {
                break;
            }
            coinsCollected++;
        }

        // bonusUnlocked overrides the count with 3, whatever the flags hold.
        if (bonusUnlocked) {
            coinsCollected = 3;
        }
    }

    private void paintScrollList(Graphics g) {
        clearScreen(g);
        int y = 2;
        int x = 0;
        int lineHeight = 17;
        drawCenteredText(g, messages[8], y);
        y = 38;
        y += 12;
        y += 17;
        // highScore is the index of the first line shown; pages are 11 lines, matching the steps
        // of 11 in handleScrollKey.
        for (int i = highScore; i < highScore + 11; i++) {
            String text;
            if (i == 1) {
                text = new StringBuffer().append(aboutLines[i]).append(appVersion).toString();
            } else {
                text = aboutLines[i];
            }
            // A "^" line is left blank but still takes up a row.
            if (!text.equals("^")) {
                font.drawClippedText(g, text, x, y, 240, 320, 14, 17);
            }
            y += lineHeight;
            // Stops at the last line when the final page is short.
            if (i + 1 >= aboutLines.length) {
                break;
            }
        }
        canScrollUp = true;
        canScrollDown = true;
        if (highScore <= 0) {
            canScrollUp = false;
        }
        if (highScore + 11 >= aboutLines.length) {
            canScrollDown = false;
        }
        g.setColor(0xffffff);
        drawDiagonalLines(g, 125, 288, 125, 288, 10, canScrollDown, canScrollUp, 4);
        drawPairLabels(g, 42, 37);
    }

    private void handleScrollKey() {
        switch (keyAction) {
            case 5: // '\005'
            case 15: // '\017'
                if (canScrollUp) {
                    highScore -= 11;
                    repaintNeeded = true;
                }
                break;
            case 7: // '\007'
            case 16: // '\020'
                if (canScrollDown) {
                    highScore += 11;
                    repaintNeeded = true;
                }
                break;
            case 19: // '\023'
                highScore = 0;
                enterState(7);
                break;
        }
        // Clears the action so the same press is not handled again.
        keyAction = -1;
    }

    private void paintSettings(Graphics g) {
        drawBackground = false;
        clearScreen(g);
        drawBackdrop3(g);
        drawCenteredText(g, messages[6], 2);
        drawPairLabels(g, 36, 37);
        int y = computeRowY(0, 2);
        int x = 0;
        // Rows use indices 10 and 11, the menuIndex values handleToggleKey switches between;
        // iconIdsA is indexed from 0.
        for (int i = 10; i < 12; i++) {
            int optWidth;
            String text;
            if (i == 10) {
                // The width is measured as the name plus "OFF" in both states, so the arrows stay
                // in place when the value toggles.
                optWidth = font.stringWidth(new StringBuffer().append(messages[iconIdsA[i - 10]]).append("OFF").toString());
                text = new StringBuffer().append(messages[iconIdsA[i - 10]]).append(soundOn ? " ON" : " OFF").toString();
            } else {
                optWidth = font.stringWidth(messages[iconIdsA[i - 10]]);
                text = messages[iconIdsA[i - 10]];
            }
            font.drawText(g, text, 120 - (optWidth >> 1), y);
            if (menuIndex == i && i == 10) {
                drawIconBox(g, 0, (240 - optWidth >> 1) - 16, y, (240 + optWidth >> 1) + 16);
            } else if (menuIndex == i && i != 10) {
                drawLock(g, (240 - optWidth >> 1) - 16 - arrowGap - 2, y, 0);
                drawLock(g, (240 + optWidth >> 1) + 16 + arrowGap + 2, y, 8);
            }
            y = computeRowY(i + 1 - 10, 2);
        }
        animateArrow(5);
        repaintNeeded = true;
    }

    private void handleToggleKey() {
        if (keyAction == 6 || keyAction == 18 || keyAction == 17) {
            // Only row 10 toggles; confirming row 11 does nothing here.
            if (menuIndex == 10) {
                soundOn = !soundOn;
                if (soundOn) {
                    changeScreen(9);
                } else {
                    stopSound();
                }
            }
        } else if (keyAction == 19) {
            enterState(7);
            menuIndex = jitter;
        } else if (keyAction == 3 || keyAction == 9 || keyAction == 14 || keyAction == 13) {
            if (menuIndex == 10) {
                menuIndex = 11;
            } else if (menuIndex == 11) {
                menuIndex = 10;
            }
        }
    }

    private void paintResetProgress(Graphics g) {
        clearScreen(g);
        drawPairLabels(g, 42, 42);
        font.drawClippedText(g, messages[51], 0, 279, 240, 0, 14, 3);
        // comboCount counts paints: after the increment, 0 to 2 only repaint, 3 and 4 clear and
        // write the stored progress, and anything above 4 moves to state 25 with menuIndex 11.
        comboCount++;
        if (comboCount <= 2) {
            repaintNeeded = true;
            return;
        }
        if (comboCount > 4) {
            enterState(25);
            menuIndex = 11;
        } else if (comboCount > 2) {
            lastName = "";
            resourcePath = "";
            gameOver = false;
            pendingX = 0;
            pendingY = 0;
            bonusMax = 0;
            bonusMin = 0;
            elapsedMillis = 0L;
            bonusCount = 0;
            // digitValues must hold at least 20 entries, the same count as fieldFlags.
            for (int i = 0; i < 20; i++) {
                digitValues[i] = 0;
            }

            for (int i = 0; i < 20; i++) {
                fieldFlags[i] = 0;
            }

            syncMusic(true);
            accessRecords(true);
        }
        repaintNeeded = true;
    }

    private void paintMessage(Graphics g) {
        clearScreen(g);
        drawBackdrop3(g);
        String text = messages[23];
        font.drawText(g, text, 240 - font.stringWidth(text) >> 1, 153);
        drawPairLabels(g, 43, 44);
    }

    private void handleBackKey() {
        if (keyAction == 18) {
            enterState(26);
            repaintNeeded = true;
        } else if (keyAction == 19) {
            enterState(25);
            // menuIndex 11 is the second of the two rows indexed 10 and 11 in paintSettings.
            menuIndex = 11;
            repaintNeeded = true;
        }
    }

    private void paintChoiceMenu(Graphics g) {
        drawBackground = false;
        clearScreen(g);
        drawBackdrop3(g);
        drawCenteredText(g, messages[7], 2);
        drawPairLabels(g, 36, 37);
        int y = computeRowY(0, 2);
        int x = 0;
        for (int i = 0; i < 2; i++) {
            int optWidth = font.stringWidth(messages[iconIdsB[i]]);
            font.drawText(g, messages[iconIdsB[i]], 120 - (optWidth >> 1), y);
            if (menuIndex == i) {
                drawIconBox(g, 0, (240 - optWidth >> 1) - 16, y, (240 + optWidth >> 1) + 16);
            }
            y = computeRowY(i + 1, 2);
        }
        animateArrow(5);
        repaintNeeded = true;
    }

    // Y position of a menu row when count rows are centred on the screen.
    private static int computeRowY(int slot, int count) {
        int y;
        // Rows are 20 px apart around y 160; odd counts shift up by 7 and even counts down by 3.
        // Count 2 gives 143 and 163, and count 3 gives 133, 153 and 173.
        if (count % 2 == 1) {
            y = 160 - ((count >> 1) - slot) * 20 - 7;
        } else {
            y = 160 - ((count >> 1) - slot) * 20 + 3;
        }
        return y;
    }

    private static void drawIconBox(Graphics g, int iconId, int x, int y, int x2) {
        // The two copies sit arrowGap outside x and x2 and face opposite ways; iconId 1 swaps
        // which side is flipped.
        font.drawSprite(g, 1, iconId, x - arrowGap, y, iconId == 1 ? 1 : 0, 0, 0);
        font.drawSprite(g, 1, iconId, x2 + arrowGap, y, iconId == 1 ? 0 : 1, 0, 0);
    }

    // Moves the selection arrows back and forth every few frames.
    private static void animateArrow(int delay) {
        // The post-increment compares the old value, so with delay 5 the gap changes on every 7th
        // call, stepping 0, 2, 4, 2, 0 pixels.
        if (comboCount++ > delay) {
            comboCount = 0;
            if (!arrowGrowing) {
                arrowGap += 2;
                if (arrowGap >= 4) {
                    arrowGrowing = true;
                }
            } else {
                arrowGap -= 2;
                if (arrowGap <= 0) {
                    arrowGrowing = false;
                }
            }
        }
    }

    private void handleNavigationKey() {
        if (keyAction == 6 || keyAction == 17 || keyAction == 18) {
            if (menuIndex == 0) {
                screenState = 23;
                // Clearing labels forces the page text to be rewrapped.
                labels = null;
            } else {
                screenState = 24;
            }
        } else if (keyAction == 19) {
            // Back leads to state 9 when dealMode is 5, to state 20 while bossActive, and
            // otherwise to state 7 with the remembered row.
            if (dealMode == 5) {
                enterState(9);
                menuIndex = 19;
                dealMode = 5;
            } else if (bossActive) {
                menuIndex = 19;
                enterState(20);
            } else {
                enterState(7);
                menuIndex = jitter;
            }
        } else if (keyAction == 9 || keyAction == 3 || keyAction == 14 || keyAction == 13) {
            if (menuIndex == 0) {
                menuIndex = 1;
            } else if (menuIndex == 1) {
                menuIndex = 0;
            }
        }
    }

    private void paintPageCounter(Graphics g) {
        clearScreen(g);
        drawBackdrop3(g);
        drawCenteredText(g, messages[14], 2);
        String text = new StringBuffer().append("[").append(menuIndex + 1).append("/").append(5).append("]").toString();
        int y = 26;
        font.drawText(g, text, 120 - (font.stringWidth(text) >> 1), y);
        drawIconBox(g, 1, 69, 2, 171);
        animateArrow(5);
        // The wrapped lines are cached in labels and rebuilt only after labels is cleared.
        if (labels == null) {
            labels = font.wrapText(messages[170 + menuIndex], 240);
        }
        int[] bounds = {0, 31, 240, 264};
        drawWrappedText(g, labels, bounds, 14, 3, 12, font, true);
        drawPairLabels(g, 38, 37);
        repaintNeeded = true;
    }

    private void handleListKey() {
        if (keyAction == 18 || keyAction == 7 || keyAction == 16 || keyAction == 17 || keyAction == 6) {
            moveMenuIndex(1);
        } else if (keyAction == 5 || keyAction == 15) {
            moveMenuIndex(-1);
        } else if (keyAction == 19) {
            enterState(22);
            labels = null;
            menuIndex = 0;
            flashTicks2 = 0;
        } else if (keyAction == 9 || keyAction == 14) {
            // 12 is the maxLines paintPageCounter passes to drawWrappedText, so scrolling stops
            // once the last line is visible.
            if (flashTicks2 + 12 < labels.length) {
                flashTicks2++;
            }
        } else if (keyAction == 3 || keyAction == 13) {
            if (flashTicks2 > 0) {
                flashTicks2--;
            }
        }
    }

    private void moveMenuIndex(int delta) {
        // Clearing labels makes paintPageCounter rewrap the new page, and the scroll offset
        // restarts at the top.
        labels = null;
        menuIndex += delta;
        // Pages wrap within 0 to 4, matching the "/5" counter and messages 170 to 174.
        if (menuIndex > 4) {
            menuIndex = 0;
        } else if (menuIndex < 0) {
            menuIndex = 4;
        }
        flashTicks2 = 0;
    }

    // Draws up to maxLines lines from the current scroll offset, vertically centred in bounds,
    // with scroll markers when more lines lie above or below.
    private void drawWrappedText(Graphics g, String[] lines, int[] bounds, int lineHeight, int lineGap, int maxLines, SpriteFont textFont, boolean centered) {
        int x = bounds[0];
        int top = bounds[1];
        int lineCount;
        if (lines.length > maxLines) {
            lineCount = maxLines;
        } else {
            lineCount = lines.length;
        }
        int y;
        // Centres the block on half of bounds[3] below top. For example, 3 lines of height 14 with
        // gap 3, top 31 and bounds[3] 264 start at y 139.
        if (lineCount % 2 == 1) {
            y = top + ((bounds[3] >> 1) - ((lineCount - 1) * (lineHeight + lineGap) >> 1) - (lineHeight >> 1));
        } else {
            y = top + ((bounds[3] >> 1) - (lineCount * (lineHeight + lineGap) >> 1) + (lineGap >> 1));
        }
        // The scroll offset comes from flashTicks2, not a parameter, and lines must hold at least
        // flashTicks2 + lineCount entries.
        for (int i = flashTicks2; i < flashTicks2 + lineCount; i++) {
            if (centered) {
                textFont.drawClippedText(g, lines[i].trim(), x, y, bounds[2], bounds[3], lineHeight, 17);
            } else {
                textFont.drawClippedText(g, lines[i].trim(), x, y, bounds[2], bounds[3], lineHeight, 20);
            }
            if (i + 1 > lines.length) {
                break;
            }
            y += lineHeight + lineGap;
        }
        // Down marker while lines remain below the window.
        if (flashTicks2 + maxLines < lines.length) {
            font.drawSprite(g, 1, 4, 116, 305, 0, 0, 0);
        }
        // Flipped marker while the window is scrolled past the first line.
        if (flashTicks2 > 0) {
            font.drawSprite(g, 1, 4, 116, 304, 2, 0, 0);
        }
    }

    private void paintCodeHelp(Graphics g) {
        int y = 0;
        int x = 0;
        int lineWidth = 0;
        clearScreen(g);
        drawBackdrop3(g);
        g.setColor(204, 204, 204);
        drawCenteredText(g, messages[15], 2);
        y += 32;
        String text = messages[60];
        int w = font.stringWidth(text);
        int textX = 240 - w >> 1;
        y += 2;
        font.drawText(g, text, textX, y);
        y = 67 - 18;
        g.drawLine(textX, y, textX + w, y);
        y += 13;
        // Keys 2, 4, 6 and 8 form a cross; the return of the "4" call is ignored so that "6" sits
        // on the same row.
        int rowY = drawKeyButton(g, "2", 109, y, messages[55]);
        rowY += 22;
        drawKeyButton(g, "4", 65, rowY, messages[56]);
        rowY = drawKeyButton(g, "6", 153, rowY, messages[57]);
        rowY += 22;
        rowY = drawKeyButton(g, "8", 109, rowY, messages[58]);
        rowY += 38 - 2;
        text = messages[61];
        w = font.stringWidth(text);
        textX = 240 - w >> 1;
        font.drawText(g, text, textX, rowY);
        rowY += 16 - 2;
        g.drawLine(textX, rowY + 1, textX + w, rowY + 1);
        rowY += 18 - 1;
        int width1 = font.stringWidth(messages[62]);
        int width2 = font.stringWidth(messages[63]);
        int maxWidth;
        if (width1 > width2) {
            maxWidth = width1;
        } else {
            maxWidth = width2;
        }
        // Centres key 5 and its two captions on the wider of the two caption widths.
        textX = 218 - maxWidth >> 1;
        textX -= 3;
        drawKeyButton(g, "5", textX, rowY, null);
        textX += 25;
        rowY += 11;
        rowY -= 14;
        rowY--;
        font.drawText(g, messages[62], textX, rowY);
        rowY += 18 - 1;
        font.drawText(g, messages[63], textX, rowY);
        drawPairLabels(g, 42, 37);
    }

    // Draws a framed key with its label and an optional caption below; returns the last y used.
    private static int drawKeyButton(Graphics g, String label, int x, int y, String caption) {
        g.setColor(0x888888);
        g.drawRect(x - 1, y - 1, 24, 24);
        g.setColor(0xcccccc);
        g.drawRect(x, y, 22, 22);
        // Centres the label horizontally in the 22-px box.
        font.drawText(g, label, x + 11 - (font.stringWidth(label) >> 1), y + 11 - 7);
        if (caption != null) {
            y += 25;
            font.drawText(g, caption, x + 11 - (font.stringWidth(caption) >> 1), y);
        }
        // Returns the caption's y when a caption is drawn, otherwise the box's top.
        return y;
    }

    private void handleStartKey() {
        if (keyAction == 19) {
            enterState(22);
            menuIndex = 1;
        }
    }

    private void shiftDigitBuffer() {
        int[] temp = new int[digitValues.length];
        // Drops the oldest entry at index 0 and puts the new value last; accessRecords then writes
        // the buffer out.
        System.arraycopy(digitValues, 1, temp, 0, temp.length - 1);
        // Values of 100 or more are stored divided by 100, so 2500 becomes 25 and 150 becomes 1;
        // smaller values are stored as they are.
        if (elapsedScore >= 100) {
            temp[temp.length - 1] = elapsedScore / 100;
        } else {
            temp[temp.length - 1] = elapsedScore;
        }
        System.arraycopy(temp, 0, digitValues, 0, digitValues.length);
        accessRecords(true);
    }

    private void paintCenteredText(Graphics g) {
        clearScreen(g);
        String[] lines = font.wrapText(messages[22], 240);
        drawTextLines(g, lines, 14, 3, font, false);
        drawPairLabels(g, 43, 44);
    }

    private void handleFinishKey() {
        if (keyAction == 18) {
            exitRequested = true;
            repaintNeeded = true;
        } else if (keyAction == 19) {
            if (bossActive) {
                enterState(20);
            } else if (dealMode == 5) {
                enterState(9);
                dealMode = 5;
                repaintNeeded = true;
            } else {
                enterState(7);
                repaintNeeded = true;
            }
        }
    }

    private void paintNameEntry(Graphics g) {
        clearScreen(g);
        drawBackdrop3(g);
        g.setColor(0xffffff);
        int x = 240;
        int y = 129;
        String title = messages[inNameEntry ? 48 : 45];
        font.drawText(g, title, 120 - (font.stringWidth(title) >> 1), y);
        y += 21;
        String prompt = messages[inNameEntry ? 49 : 46];
        int promptWidth = font.stringWidth(prompt);
        font.drawText(g, prompt, 120 - (promptWidth >> 1), y);
        y += 19;
        if (!inNameEntry) {
            int inputWidth = font.stringWidth(resourcePath);

            x = 120 - (inputWidth >> 1);
            if (resourcePath.length() > 0) {
                font.drawText(g, resourcePath, x, y);
            }
            if (!awaitingInput) {
                // The pending multi-tap character is drawn underlined after the typed text and is
                // hidden once the name is full.
                font.drawText(g, new StringBuffer().append("").append(fillChar).toString(), x + inputWidth, y);
                g.drawLine(x + inputWidth, y + 16, x + inputWidth + font.stringWidth(new StringBuffer().append("").append(fillChar).toString()), y + 16);
            }

            y = 269;
            String text = new StringBuffer().append("3 - 9 ").append(messages[47]).toString();
            int width = font.stringWidth(text);
            g.drawLine(120 - (width >> 1), y, 120 + (width >> 1), y);
            y += 3;
            font.drawText(g, text, 120 - (font.stringWidth(text) >> 1), y);
            // The soft-key labels change once more than two characters are committed, the same
            // minimum handleSoftKey requires to confirm.
            int keysY = cursorZ > 2 ? 36 : 42;
            drawPairLabels(g, keysY, 37);
        } else {
            String entered = new StringBuffer().append("''").append(resourcePath).append("''").toString();
            int entryWidth = font.stringWidth(entered);
            font.drawText(g, entered, 120 - (entryWidth >> 1), y);
            y += 40;
            for (int i = 0; i < 2; i++) {
                int optionWidth = font.stringWidth(messages[iconIdsC[i]]);
                font.drawText(g, messages[iconIdsC[i]], 120 - (optionWidth >> 1), y);
                if (cursorIndex3 == i) {
                    drawIconBox(g, 0, (240 - optionWidth >> 1) - 16, y, (240 + optionWidth >> 1) + 16);
                }
                y += 20;
            }
            animateArrow(5);
            drawPairLabels(g, 36, 37);
        }
        repaintNeeded = true;
    }

    // Accepts the pending multi-tap character once a second has passed without another press.
    private void commitPendingChar() {
        // Commits only while a character is pending (selectedRow above -1), more than 1000 ms have
        // passed since its last tap, and the name is not yet 9 characters long.
        if (selectedRow > -1 && System.currentTimeMillis() - lastFrameTime > 1000L && resourcePath.length() != 9) {
            cursorY = 0;
            cursorX2 = 0;
            resourcePath = new StringBuffer().append(resourcePath).append(fillChar).toString();
            fillChar = ' ';
            cursorZ++;
            selectedRow = -1;
            // cursorZ counts committed characters; after the ninth, awaitingInput makes further
            // taps return at once until a delete clears it.
            if (cursorZ > 8) {
                awaitingInput = true;
            }
            // Clearing selectedRow stops a second commit of the same character, and lastFrameTime
            // -1 marks that no tap is in progress.
            lastFrameTime = -1L;
            repaintNeeded = true;
        }
    }

    private void handleSoftKey() {
        repaintNeeded = true;
        if (!inNameEntry) {
            if (keyAction == 12) {
                if (resourcePath.length() > 0) {
                    awaitingInput = false;
                    // While a character is still pending, only that character is discarded;
                    // otherwise the last committed character is removed.
                    if (selectedRow == -1) {
                        resourcePath = resourcePath.substring(0, resourcePath.length() - 1);
                        cursorZ--;
                    }
                    selectedRow = -1;
                    fillChar = ' ';
                    cursorY = 0;
                }
            } else if (keyAction == 18) {
                // At least three committed characters are needed to confirm, and a pending
                // character is appended before the name is used.
                if (resourcePath.length() > 2) {
                    if (selectedRow != -1) {
                        cursorY = 0;
                        cursorX2 = 0;
                        resourcePath = new StringBuffer().append(resourcePath).append(fillChar).toString();
                    }
                    fillChar = ' ';
                    gameOver = true;
                    syncMusic(true);
                    if (autoSave) {
                        initSession();
                    } else {
                        lastName = resourcePath;
                        clearCachedImage();
                        enterState(16);
                    }
                }
            } else if (keyAction == 19) {
                setRepaintDelay(3);
                // Restores lastName when it is set, otherwise the text stashed in messageText when
                // a new name was started from the confirm view.
                resourcePath = !lastName.equals("") ? lastName : messageText.equals("") ? lastName : messageText;
                cursorY = 0;
                cursorX2 = 0;
                fillChar = ' ';
                cursorZ = 0;
                selectedRow = -1;
                awaitingInput = false;
                // Once a name has been confirmed, going back reopens the confirm view instead of
                // leaving.
                if (gameOver) {
                    inNameEntry = true;
                    drawBackground = true;
                } else {
                    enterState(7);
                }
            } else {
                pressDigitKey(keyAction);
            }
        } else if (keyAction == 18 || keyAction == 17 || keyAction == 6) {
            // Option 0 keeps the previous name; option 1 starts typing a new one and stashes the
            // current text in messageText.
            if (cursorIndex3 == 0) {
                gameOver = true;
                resourcePath = lastName;
                syncMusic(true);
                if (autoSave) {
                    initSession();
                } else {
                    clearCachedImage();
                    enterState(16);
                }
            } else {
                setRepaintDelay(3);
                messageText = resourcePath;
                resourcePath = "";
                inNameEntry = false;
                awaitingInput = false;
                drawBackground = true;
            }
        } else if (keyAction == 19) {
            enterState(7);
        } else if (keyAction == 13 || keyAction == 14 || keyAction == 3 || keyAction == 9) {
            if (cursorIndex3 == 0) {
                cursorIndex3 = 1;
            } else {
                cursorIndex3 = 0;
            }
        }
    }

    // Multi-tap entry: repeated presses of one key cycle through its characters,
    // a different key commits the pending character first.
    private void pressDigitKey(int key) {
        if (awaitingInput) {
            return;
        }
        // A tap on a different key first commits the pending character; resetting cursorX2 makes
        // the new key's cycle length load below.
        if (selectedRow != key && selectedRow > -1 && key >= 1 && key <= 10) {
            cursorX2 = 0;
            resourcePath = new StringBuffer().append(resourcePath).append(fillChar).toString();
            cursorZ++;
            cursorY = 0;
            lastFrameTime = -1L;
        }
        // Names are capped at 9 characters; reaching the cap drops this tap and blocks input.
        if (resourcePath.length() >= 9) {
            selectedRow = -1;
            awaitingInput = true;
            return;
        }
        if (key >= 1 && key <= 10) {
            selectedRow = key;
            lastFrameTime = System.currentTimeMillis();
            if (cursorX2 == 0) {
                // cursorX2 holds how many characters the key cycles through, and cursorY is the
                // position within that cycle.
                cursorX2 = charTable[key - 1].length;
                // comboCount is the same counter animateArrow and paintResetProgress use, so this
                // restarts it.
                comboCount = 0;
            }
            // If cursorY lies past the end of this key's row, the row's first character is used
            // instead.
            try {
                fillChar = charTable[key - 1][cursorY];
            } catch (Exception ex) {
                fillChar = charTable[key - 1][0];
            }
            cursorY++;
            // Wraps the cycle, so a key with 3 characters gives positions 0, 1, 2, 0 on four taps.
            if (cursorY >= cursorX2) {
                cursorY = 0;
            }
        }
    }

    private void clearCachedImage() {
        backgroundImage = null;
    }

}
