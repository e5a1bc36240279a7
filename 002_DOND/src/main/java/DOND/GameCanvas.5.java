package DOND;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
   public static int soundSetting = -1;
   public boolean enabled = true;
   public static boolean repaintNeeded = true;
   public static int lastKey = -1;
   public static final int[] ImmunityTable = new int[]{12, 11, 10, 9, 7, 8};
   boolean gridFirstShow = true;
   public static final int[] palette = new int[]{-16368765, -16233562, -16099394, -15767585, -16356105, -7269119, -6023424, -3924992, -2351360, -1367806, -3399168};
   public static int blinkColorIndex = 0;
   private int usedFlags = 0;
   public static int flashCounter = 0;
   private int auxCounter = 0;
   public Image logoImage = null;
   int offsetX = 0;
   private static int scoreX = 0;
   private static int scoreY = 0;
   private static int barWidth = 0;
   private static int barHeight = 0;
   private int panelX = 0;
   private int unusedOffset = 0;
   SpriteFont epilogueSprite = null;
   private static int fadeLevel;
   private static int fadeStep;
   private static int loadProgress;
   private static int boxX;
   private static int boxY;
   boolean musicPlaying = true;
   int scrollLine = 0;
   public static int[] flags;
   char inputChar = ' ';
   public static String statusText;
   int selection = -1;
   public static Image lockImage;
   private RecordStore recordStore = null;
   private int winnings = 0;
   private boolean alternateStats = false;
   private int[] levelBest = new int[20];
   private int highestWin = 0;
   private int lowestWin = 0;
   private int altHighestWin = 0;
   private int altLowestWin = 0;
   public static long bankTotal;
   public static int bankPence;
   public static final int[][] levelQuestions;
   public static final int[] levelTargets;
   public static final int[] highlightColors;
   public static final int[] completedColors;
   private static int subState;
   boolean sessionStarted = false;
   String[] messageText = new String[1];
   public static final int[] historyA;
   public static final int[] historyB;
   public static final int[] historyC;
   int historyCountA = 0;
   int historyCountB = 0;
   int historyCountC = 0;
   public static int unlockedRows;
   public static int selectedRow;
   public static int selectedCol;
   public static int currentLevel;
   SpriteFont quizSprite = null;
   SpriteFont quizFont = null;
   boolean showQuestion = false;
   boolean challengeMode = false;
   boolean resetTimer = false;
   int roundResult = 0;
   private int cycleTimer = 0;
   private int cycleFrame = 0;
   int currentQuestion = 0;
   int questionCount = 0;
   int correctAnswers = 0;
   String[][] cellTexts;
   String[][][] answerLines;
   int[] questionIndex;
   int[] textIndexStart;
   int[] correctAnswer;
   int questionNumber = 1;
   int[] questionIds;
   boolean canAnswer = true;
   boolean answered = false;
   Image image = null;
   boolean firstQuestion = false;
   int panelY = 160;
   int roundTimer = 0;
   boolean showBanner = false;
   int animStep = 0;
   private static int[] savedScores;
   private static int streak;
   public String minigameTitle = null;
   public String levelDescription = null;
   static int textCount;
   static String[] texts;
   static String[] minigameTexts;
   int nextScreen = -1;
   public static long textShownAt;
   public static boolean demoMode;
   private static boolean introEnabled;
   public static int gameState;
   public static String[] textLines;
   public static String promptText;
   public static int timerTick;
   public int menuIndex = 0;
   public static int highlightIndex;
   public static SpriteFont font;
   private SpriteFont backgroundSprite = null;
   private SpriteFont logoSprite = null;
   private Image titleImage = null;
   private SpriteFont digits = null;
   private SpriteFont answerBoxSprite = null;
   private static SpriteFont bannerSprite;
   public static SpriteFont sfFont;
   public static final int baseOffset;
   public static int cursorX;
   public static int cursorY;
   public static int cursorStep;

   private void initSession() {
      // Only the first call clears the pick histories to -1 and shows the opening message. Later
      // calls go straight to the level grid.
      if (this.sessionStarted) {
         subState = 1;
      } else {
         subState = 2;

         for (int i = 0; i < 40; ++i) {
            historyA[i] = -1;
            historyB[i] = -1;
            historyC[i] = -1;
         }

         this.sessionStarted = true;
         // Clearing the lines makes the next text screen wrap its own text.
         textLines = null;
      }

      enterState(8);
   }

   private void paintStartup(Graphics g) {
      clearScreen(g);
      font.drawText(g, texts[51], 0, 279, 240, 0, 14, 3);
      drawPairLabels(g, 42, 42);
      // Frames are skipped while offsetX is still negative. After that, fonts load at tick 2 and
      // the epilogue sprite at tick 4.
      if (this.offsetX++ < 0) {
         repaintNeeded = true;
      } else {
         ++timerTick;
         if (timerTick < 2) {
            repaintNeeded = true;
         } else {
            if (timerTick == 2) {
               this.loadFonts();
            } else if (timerTick == 4) {
               openResource("/DOND/ep");
               this.epilogueSprite = createSprite(0, 0, null);
               closeResource();
               // In challenge mode the grid opens directly and its filled rows are counted.
               if (this.challengeMode) {
                  subState = 1;
                  enterState(8);
                  this.countFilledRows();
               } else {
                  enterState(7);
               }
            }

            demoMode = false;
            introEnabled = true;
            this.musicPlaying = true;
            repaintNeeded = true;
         }
      }
   }

   private void loadFonts() {
      // sfFont doubles as the loaded marker, so the fonts load once per run.
      if (sfFont == null) {
         openResource("/DOND/sf");
         sfFont = createSprite(0, 0, "£0123456789,P.");
         createSprite(1, 0, "£0123456789,P.");
         createSprite(2, 0, "£0123456789,P.");
         closeResource();
         openResource("/DOND/igms");
         this.digits = createSprite(0, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_");
         closeResource();
      }

      if (this.backgroundSprite == null) {
         this.loadBackground();
      }

   }

   private void loadAnswerBoxes() {
      // Fonts are loaded first, and the boxes load only once.
      if (this.answerBoxSprite == null) {
         this.loadFonts();
         openResource("/DOND/ab");
         this.answerBoxSprite = createSprite(0, 0, null);
         closeResource();
      }

   }

   private static void drawLock(Graphics g, int x, int y, int anchor) {
      try {
         if (lockImage == null) {
            lockImage = Image.createImage("/lock.png");
         }

         // The bits follow the Graphics anchor constants: 1 horizontal centre, 8 right, 2 vertical
         // centre, 32 bottom. The position is adjusted here, so the image is drawn with anchor 0.
         if ((anchor & 1) != 0) {
            x -= lockImage.getWidth() >> 1;
         }

         if ((anchor & 8) != 0) {
            x -= lockImage.getWidth();
         }

         if ((anchor & 2) != 0) {
            y -= lockImage.getHeight() >> 1;
         }

         if ((anchor & 32) != 0) {
            y -= lockImage.getHeight();
         }

         if (lockImage != null) {
            g.drawImage(lockImage, x, y, 0);
         }
      } catch (Exception e) {
         // Clearing the image makes the next call try to load it again.
         lockImage = null;
      }

   }

   private static void refreshSoundSetting(boolean skip) {
      if (!skip) {
         soundSetting = jukebox.MusicSettings.readValue();
      }

   }

   // Moves the selection to the next level in the row that has no prize yet,
   // or to the start of the next row once the row has been walked through.
   private void advanceSelection(int row, int col) {
      int next;
      int nextIndex = col + row * 5 + 1;
      if (nextIndex > row * 5 + 4) {
         next = 0;
      } else {
         next = col + 1;
      }

      // Cells whose best is 0 have no prize yet and can be selected.
      if (this.levelBest[next + row * 5] == 0) {
         // The walk starts at the selected cell, which already holds a prize. It therefore ends
         // after at most five steps, either at an empty cell or back at the start.
         currentLevel = (row + 1) * next;
         selectedCol = next;
         selectedRow = row;
      } else if (selectedRow == row && selectedCol == next) {
         // Row 3 is the last row, so selection stays on level 20.
         if (row == 3) {
            currentLevel = 20;
            selectedCol = 4;
            selectedRow = 3;
         } else {
            // The first level of the next row: row 0 gives 6, row 1 gives 11.
            currentLevel = (row + 1) * 5 + 1;
            selectedCol = 0;
            selectedRow = row + 1;
         }
      } else {
         this.advanceSelection(row, next);
      }

   }

   private void recordWinnings() {
      if (this.challengeMode) {
         // Winnings are in pence, while targets and best scores are in whole pounds. A best is
         // recorded only when the target is met.
         if (this.winnings / 100 >= levelTargets[currentLevel - 1]) {
            this.levelBest[currentLevel - 1] = this.winnings / 100;
            System.out.println("" + this.levelBest[currentLevel - 1]);
         }

         if (this.levelBest[currentLevel - 1] != 0 && this.roundResult != 20) {
            this.advanceSelection(selectedRow, selectedCol);
         }
      }

      // Amounts of at least 100 pence add only their whole pounds. Smaller amounts collect in
      // bankPence. Both values are below 100 before the add, so one carry is enough. For example,
      // 80 + 50 = 130 leaves 30 and adds 1 pound.
      if (this.winnings >= 100) {
         bankTotal += (long)(this.winnings / 100);
      } else {
         bankPence += this.winnings;
         if (bankPence >= 100) {
            bankPence -= 100;
            ++bankTotal;
         }
      }

      if (this.alternateStats) {
         if (this.altLowestWin == 0 && this.altLowestWin == 0) {
            this.altHighestWin = this.winnings;
            this.altLowestWin = this.winnings;
         } else if (this.winnings > this.altHighestWin) {
            this.altHighestWin = this.winnings;
         } else if (this.winnings < this.altLowestWin) {
            this.altLowestWin = this.winnings;
         }
      } else if (this.highestWin == 0 && this.highestWin == 0) {
         this.highestWin = this.winnings;
         this.lowestWin = this.winnings;
      } else if (this.winnings > this.highestWin) {
         this.highestWin = this.winnings;
      } else if (this.winnings < this.lowestWin) {
         this.lowestWin = this.winnings;
      }

      refreshSoundSetting(true);
   }

   // Writes the value as 8 little-endian bytes; int shifts wrap at 32, so the last four repeat the first four.
   private static int writeValue(byte[] data, int offset, int value) {
      data[offset++] = (byte)(value & 255);
      data[offset++] = (byte)(value >>> 8 & 255);
      data[offset++] = (byte)(value >>> 16 & 255);
      data[offset++] = (byte)(value >>> 24 & 255);
      data[offset++] = (byte)(value >>> 32 & 255);
      data[offset++] = (byte)(value >>> 40 & 255);
      data[offset++] = (byte)(value >>> 48 & 255);
      data[offset++] = (byte)(value >>> 56 & 255);
      return offset;
   }

   // Reads back a value stored by writeValue.
   private static int readValue(byte[] data, int offset) {
      // Shifts of 32 and above wrap in int arithmetic, so the upper four bytes are ORed onto the
      // same bits as the lower four. The value comes back unchanged because writeValue stores the
      // same bytes twice.
      return data[offset++] & 255 | (data[offset++] & 255) << 8 | (data[offset++] & 255) << 16 | (data[offset++] & 255) << 24 | (data[offset++] & 255) << 32 | (data[offset++] & 255) << 40 | (data[offset++] & 255) << 48 | (data[offset] & 255) << 56;
   }

   private void accessRecords(boolean save) {
      try {
         // If opening fails, recordStore stays null. The save or load then throws inside its own
         // try and does nothing.
         this.recordStore = RecordStore.openRecordStore("AMT", true);
      } catch (Exception e) {
      }

      if (save) {
         this.saveRecords();
      } else {
         this.loadRecords();
      }

      try {
         if (this.recordStore != null) {
            this.recordStore.closeRecordStore();
            this.recordStore = null;
         }
      } catch (Exception e) {
      }

   }

   private void saveRecords() {
      try {
         // Twenty values at 8 bytes each, matching the read loop's stride of 8.
         byte[] data = new byte[160];
         int offset = 0;

         for(int i = 0; i < 20; ++i) {
            offset = writeValue(data, offset, flags[i]);
         }

         // The first record added is record 1, which later saves overwrite.
         if (this.recordStore.getNumRecords() == 0) {
            this.recordStore.addRecord(data, 0, data.length);
         } else {
            this.recordStore.setRecord(1, data, 0, data.length);
         }
      } catch (Exception e) {
      }

   }

   private void loadRecords() {
      try {
         // With no saved record, flags keep their current values.
         if (this.recordStore.getNumRecords() == 0) {
            return;
         }

         byte[] record = this.recordStore.getRecord(1);
         int offset = 0;

         // A record shorter than 160 bytes stops the loop by exception, and the remaining flags
         // keep their previous values.
         for(int i = 0; i < 20; ++i) {
            flags[i] = readValue(record, offset);
            offset += 8;
         }
      } catch (Exception e) {
      }

   }

   private void paintLogo(Graphics g) {
      clearScreen(g);
      if (this.logoSprite == null) {
         openResource("/DOND/gl");
         this.logoSprite = createSprite(0, 0, null);
         closeResource();
      }

      this.logoSprite.drawFrame(g, 0, 120, 160, 0, 0, 0);
      repaintNeeded = true;
   }

   private void paintTitleImage(Graphics g) {
      clearScreen(g);
      if (this.titleImage != null) {
         g.drawImage(this.titleImage, 120, 160, 3);
      }

   }

   private void paintInfoText(Graphics g) {
      clearScreen(g);
      if (textLines == null) {
         textLines = font.wrapText(texts[53], 240);
         textShownAt = System.currentTimeMillis();
      }

      this.drawLines(g, textLines, 14, 3, font, false);
   }

   // Draws the lines vertically centred around y = 160.
   private void drawLines(Graphics g, String[] lines, int lineHeight, int spacing, SpriteFont lineFont, boolean leftAligned) {
      int y;
      if (lines.length % 2 == 1) {
         // For example, 3 lines of height 14 with spacing 3 start at 160 - 17 - 7 = 136. 4 lines
         // start at 160 - 34 = 126.
         y = 160 - ((lines.length - 1) * (lineHeight + spacing) >> 1) - (lineHeight >> 1);
      } else {
         y = 160 - (lines.length * (lineHeight + spacing) >> 1);
      }

      for(int index = 0; index < lines.length; ++index) {
         if (gameState == 8 && subState == 6 && this.showBanner && index == 0) {
            // The banner alternates between two frames as flashCounter crosses 5.
            if (flashCounter < 5) {
               bannerSprite.drawFrame(g, 0, 120, y - 5, 0, 0, 0);
            } else {
               bannerSprite.drawFrame(g, 1, 120, y - 5, 0, 0, 0);
            }
         } else {
            lineFont.drawText(g, lines[index], leftAligned ? 4 : 0, y, 240, 320, lineHeight, leftAligned ? 20 : 17);
         }

         y += 14 + spacing;
      }

   }

   private void paintAboutText(Graphics g) {
      clearScreen(g);
      if (textLines == null) {
         try {
            textLines = font.wrapText(texts[52], 240);
         } catch (Exception e) {
         }

         textShownAt = System.currentTimeMillis();
      }

      try {
         this.drawLines(g, textLines, 14, 3, font, false);
      } catch (Exception e) {
      }

   }

   private void paintConfirm(Graphics g) {
      clearScreen(g);
      font.drawText(g, texts[24], 0, 0, 240, 320, 14, 3);
      drawPairLabels(g, 43, 44);
   }

   private void paintTitle(Graphics g) {
      g.drawImage(this.titleImage, 120, 320, 33);
      // The prompt shows while the tick is 0..4 and is hidden for ticks 5..10. It resets after 10,
      // so it is visible for 5 frames out of every 11.
      if (timerTick++ < 5) {
         if (promptText == null) {
            promptText = texts[50];
         }

         font.drawString(g, promptText, 120 - (font.stringWidth(promptText) >> 1), 292);
      } else if (timerTick > 10) {
         timerTick = 0;
      }

      drawPairLabels(g, 42, 42);
      this.updateIdle();
      repaintNeeded = true;
   }

   private void updateIdle() {
      if ((gameState == 7 || gameState == 6) && this.nextScreen != 3 && introEnabled) {
         // The flag flips on every call, so changeScreen(3) is requested only on every second call
         // while these conditions hold.
         if (this.musicPlaying) {
            demoMode = false;
            this.musicPlaying = false;
            changeScreen(3);
         } else {
            this.musicPlaying = true;
         }
      }

   }

   private void paintMinigame(Graphics g) {
      switch (subState) {
         case 1:
            this.drawLevelGrid(g);
            break;
         case 2:
            this.paintMessage(g);
            break;
         case 3:
            this.drawLevelInfo(g);
            break;
         case 4:
            this.paintLoading(g);
            break;
         case 5:
            this.paintQuestion(g);
            break;
         case 6:
            this.paintAnswer(g);
            break;
         case 7:
            this.paintResult(g);
            break;
         case 8:
            this.paintSummary(g);
            break;
         default:
            break;
      }

   }

   private void updateMinigame() {
      switch (subState) {
         case 1:
            this.updateLevelSelect();
            break;
         case 2:
            this.handleMessageKey();
            break;
         case 3:
            updateInfoScreen();
            break;
         case 4:
         default:
            break;
         case 5:
            this.updateQuestion();
            break;
         case 6:
            this.updateAnswer();
            break;
         case 7:
            this.updateResult();
      }

   }

   private void paintMessage(Graphics g) {
      clearScreen(g);
      this.paintBackdrop(g);
      if (textLines == null) {
         textLines = font.wrapText(this.messageText[0], 240);
      }

      this.drawLines(g, textLines, 14, 3, font, false);
      drawPairLabels(g, 38, 37);
   }

   private void handleMessageKey() {
      if (lastKey != 18 && lastKey != 17 && lastKey != 6) {
         if (lastKey == 19) {
            enterState(7);
            repaintNeeded = true;
            this.messageText = null;
            this.scrollLine = 0;
         } else if (lastKey == 9 || lastKey == 14) {
            // Scrolling stops once the last 16 lines are on screen.
            if (this.scrollLine + 16 < textLines.length) {
               ++this.scrollLine;
            }

            repaintNeeded = true;
         } else if (lastKey == 3 || lastKey == 13) {
            if (this.scrollLine > 0) {
               --this.scrollLine;
            }

            repaintNeeded = true;
         }

      } else {
         subState = 1;
         repaintNeeded = true;
         this.messageText = null;
         this.scrollLine = 0;
      }
   }

   private void drawLevelInfo(Graphics g) {
      if (textLines == null) {
         int length = levelQuestions[currentLevel - 1].length;
         textLines = font.wrapText(texts[180] + " " + (length - 1) + " " + texts[181] + " " + length + " " + texts[182], 240);
      }

      clearScreen(g);
      this.paintBackdrop(g);
      this.drawLines(g, textLines, 14, 3, font, false);
      drawPairLabels(g, 38, 37);
   }

   private static void updateInfoScreen() {
      if (lastKey != 18 && lastKey != 17 && lastKey != 6) {
         if (lastKey == 19) {
            subState = 1;
            repaintNeeded = true;
         }

      } else {
         textLines = null;
         subState = 4;
         repaintNeeded = true;
      }
   }

   // Loads the minigame step by step, one step per frame.
   private void paintLoading(Graphics g) {
      clearScreen(g);
      font.drawText(g, "LOADING...", 0, 279, 240, 0, 14, 3);
      repaintNeeded = true;
      // Each frame runs one loading step. Ticks 0 and 1 only draw. minigameTexts is read in steps
      // 2 to 4 and dropped in step 5. quizFont is loaded in step 3 because step 4 wraps text with
      // it.
      switch (timerTick++) {
         case 2:
            textLines = null;
            loadProgress = 40;
            this.prepareLoading();
            minigameTexts = loadStrings("/DOND/minigame_0.str");
            break;
         case 3:
            loadProgress = 50;
            openResource("/DOND/mf");
            this.quizFont = createSprite(0, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789'!,.?&:/£_*#-\"");
            closeResource();
            // Eight blocks of 150 end at index 1199, so the title sits at 1200 and the per-level
            // descriptions start at 1201.
            this.minigameTitle = minigameTexts[1200];
            this.levelDescription = minigameTexts[1201 + (currentLevel - 1)];
            break;
         case 4: {
            loadProgress = 60;
            this.canAnswer = true;
            this.answered = false;
            int level = currentLevel - 1;
            int length = levelQuestions[level].length;
            this.questionIds = new int[length];
            this.questionCount = length;
            this.currentQuestion = 0;
            this.correctAnswers = 0;
            streak = 0;
            this.questionNumber = 1;
            this.cellTexts = new String[this.questionCount][];
            this.answerLines = new String[this.questionCount][4][];
            // Each pick array must hold at least as many entries as the level has questions of
            // that type. Otherwise the used counters below run past its end.
            int[] picksA = nonRepeatingNumber(length, 80, historyA, this.historyCountA);
            int[] picksB = nonRepeatingNumber(length, 64, historyB, this.historyCountB);
            int[] picksC = nonRepeatingNumber(length, 56, historyC, this.historyCountC);
            int usedA = 0;
            int usedB = 0;
            int usedC = 0;

            for(int q = 0; q < length; ++q) {
               if (levelQuestions[level][q] == 1) {
                  // The 80 type-1 picks map to 8 blocks of 10 questions at block offsets 0..9. For
                  // example, pick 23 gives 2 * 150 + 3 = 303.
                  this.questionIds[q] = picksA[usedA] / 10 * 150 + picksA[usedA] % 10;
                  System.out.println("" + picksA[usedA]);
                  // The history keeps the last 40 picks. Once full, the oldest is shifted out and
                  // the new pick goes into the last slot.
                  if (this.historyCountA < 40) {
                     historyA[this.historyCountA] = picksA[usedA];
                     ++this.historyCountA;
                  } else {
                     for(int k = 0; k < 39; ++k) {
                        historyA[k] = historyA[k + 1];
                     }

                     historyA[39] = picksA[usedA];
                  }

                  ++usedA;
               } else if (levelQuestions[level][q] == 2) {
                  // The 64 type-2 picks map to 8 blocks of 8 at offsets 10..17. For example, pick
                  // 13 gives 1 * 150 + 5 + 10 = 165.
                  this.questionIds[q] = picksB[usedB] / 8 * 150 + picksB[usedB] % 8 + 10;
                  System.out.println("" + picksB[usedB]);
                  if (this.historyCountB < 40) {
                     historyB[this.historyCountB] = picksB[usedB];
                     ++this.historyCountB;
                  } else {
                     for(int k = 0; k < 39; ++k) {
                        historyB[k] = historyB[k + 1];
                     }

                     historyB[39] = picksB[usedB];
                  }

                  ++usedB;
               } else if (levelQuestions[level][q] == 3) {
                  // The 56 type-3 picks map to 8 blocks of 7 at offsets 18..24. For example, pick
                  // 55 gives 7 * 150 + 6 + 18 = 1074. Together the three types fill exactly the 25
                  // question slots per block.
                  this.questionIds[q] = picksC[usedC] / 7 * 150 + picksC[usedC] % 7 + 10 + 8;
                  if (this.historyCountC < 40) {
                     historyC[this.historyCountC] = picksC[usedC];
                     ++this.historyCountC;
                  } else {
                     for(int k = 0; k < 39; ++k) {
                        historyC[k] = historyC[k + 1];
                     }

                     historyC[39] = picksC[usedC];
                  }

                  ++usedC;
               }
            }

            this.questionIndex = new int[length];
            this.textIndexStart = new int[length];
            this.correctAnswer = new int[length];

            for(int q = 0; q < length; ++q) {
               this.questionIndex[q] = 0 + this.questionIds[q];
               // Each 150-entry block holds 25 question texts followed by 5 entries per question:
               // four answers, then the correct answer number. For id 303 the offset is 3, the
               // block base is 300, and the answers start at 300 + 25 + 3 * 5 = 340, with the
               // correct answer at 344.
               int offset = this.questionIds[q] % 150;
               this.textIndexStart[q] = 25 + this.questionIds[q] - offset + offset * 5;
               // The stored correct-answer entry must parse as an integer. Padding is trimmed
               // first.
               this.correctAnswer[q] = Integer.parseInt(minigameTexts[this.textIndexStart[q] + 4].trim());
               System.out.println(this.questionIds[q] + "   " + this.questionIndex[q] + "   " + this.textIndexStart[q] + "   " + this.correctAnswer[q]);
               this.cellTexts[q] = this.quizFont.wrapText(minigameTexts[this.questionIndex[q]], 192);
               this.answerLines[q][0] = this.quizFont.wrapText(minigameTexts[this.textIndexStart[q]], 94);
               this.answerLines[q][1] = this.quizFont.wrapText(minigameTexts[this.textIndexStart[q] + 1], 94);
               this.answerLines[q][2] = this.quizFont.wrapText(minigameTexts[this.textIndexStart[q] + 2], 94);
               this.answerLines[q][3] = this.quizFont.wrapText(minigameTexts[this.textIndexStart[q] + 3], 94);
            }
            break;
         }
         case 5:
            loadProgress = 70;
            // Releases the string table once step 4 has copied out every string the round needs.
            minigameTexts = null;
            openResource("/DOND/qu");
            this.quizSprite = createSprite(0, 0, null);
            closeResource();
            break;
         case 6:
            loadProgress = 80;
            openResource("/DOND/igmus");
            createSprite(0, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_");
            closeResource();
            textLines = null;
            break;
         case 7:
            loadProgress = 100;
            // Levels 1 to 15 use the cluster image, and later levels use the answer box sprite.
            if (currentLevel <= 15) {
               this.image = loadImage("/Cluster.png");
            } else {
               openResource("/DOND/ab");
               this.answerBoxSprite = createSprite(0, 0, null);
               closeResource();
            }
            break;
         case 8:
            loadProgress = 100;
            // Hands control to the question screen. Later ticks fall to the default case.
            subState = 5;
            this.showQuestion = true;
            this.resetTimer = true;
            this.firstQuestion = true;
            this.roundTimer = 0;
            break;
         default:
            break;
      }

      drawLoadingBar(g);
      drawPairLabels(g, 42, 42);
   }

   private void drawLevelGrid(Graphics g) {
      if (this.epilogueSprite == null) {
         openResource("/DOND/ep");
         this.epilogueSprite = createSprite(0, 0, null);
         closeResource();
      }

      int cellX = 0; // Drawing X offset for each cell
      int cellY = 0; // Drawing Y offset for each cell

      clearScreen(g);
      this.paintBackdrop(g);

      String levelText = texts[175];
      font.drawString(g, levelText, 120 - (font.stringWidth(levelText) >> 1), 37);
      if (this.levelBest[levelNumber(selectedRow, selectedCol) - 1] != 0) {
         String trophyText = texts[176];
         font.drawString(g, trophyText, 120 - font.stringWidth(trophyText), 269);
         String priceText = formatCurrency("£" + this.levelBest[levelNumber(selectedRow, selectedCol) - 1]);
         font.drawString(g, priceText, 122, 269);
      }

      this.gridFirstShow = false;

      // Render Level Table
      for (int row = 0; row < 4; ++row) {
         // Rows up to and including unlockedRows are open. Later rows are drawn as one locked bar.
         if (unlockedRows >= row) {
            for (int col = 0; col < 5; ++col) {
               if (this.levelBest[col + row * 5] != 0) {
                  // Completed level: fill inset by 2 inside the cell frame
                  g.setColor(completedColors[0]);
                  // The cell pitch is 32 across and 38 down from origin (41, 88). Cells are 30
                  // pixels wide, and completed fills are 26 pixels, inset by 2.
                  g.fillRect(41 + cellX + 2, 88 + cellY + 2, 26, 26);
                  this.epilogueSprite.drawFrame(g, 2, 41 + cellX, 88 + cellY, 0, 0, 0);
               } else {
                  g.setColor(-13429941);
                  g.fillRect(41 + cellX, 88 + cellY, 30, 30);
               }
               // Cell frame
               this.epilogueSprite.drawFrame(g, 1, 41 + cellX, 88 + cellY, 0, 0, 0);
               // Level number
               this.epilogueSprite.drawFrame(g, 10 + levelNumber(row, col) - 1, 41 + cellX, 88 + cellY, 0, 0, 0);

               cellX += 32;
            }
         } else {
            // Locked row
            g.setColor(-13364404);
            g.fillRect(43, 88 + cellY, 154, 30);
            this.epilogueSprite.drawFrame(g, 0, 120, 88 + cellY, 0, 0, 0);
         }

         cellX = 0;
         cellY += 38;
      }

      if (levelNumber(selectedRow, selectedCol) - 1 <= (unlockedRows + 1) * 5) {
         drawPairLabels(g, 36, 37);
      } else {
         drawPairLabels(g, 42, 37);
      }

      // Render Blinking Cell
      int blinkX = selectedCol * 32;
      int blinkY = selectedRow * 38;
      // The value runs 0..3, giving highlight frames 6..9. After 3, the next step reaches 6 + 4 =
      // 10, which exceeds 9 and wraps to 0.
      this.cycleFrame = this.cycleIndex(6, 9, this.cycleFrame);
      blinkColorIndex = this.nextBlinkColor(blinkColorIndex);
      if (this.levelBest[levelNumber(selectedRow, selectedCol) - 1] != 0) {
         // The colour tables are read at index - 1, so nextBlinkColor must return at least 1.
         g.setColor(completedColors[blinkColorIndex - 1]);
         g.fillRect(41 + blinkX + 2, 88 + blinkY + 2, 26, 26);
         this.epilogueSprite.drawFrame(g, 2, 41 + blinkX, 88 + blinkY, 0, 0, 0);
      } else {
         g.setColor(highlightColors[blinkColorIndex - 1]);
         g.fillRect(41 + blinkX + 2, 88 + blinkY + 2, 26, 26);
      }
      this.epilogueSprite.drawFrame(g, 6 + this.cycleFrame, 41 + blinkX, 88 + blinkY, 0, 0, 0);
      this.epilogueSprite.drawFrame(g, 10 + levelNumber(selectedRow, selectedCol) - 1, 41 + blinkX, 88 + blinkY, 0, 0, 0);
      repaintNeeded = true;
   }

   // Steps the value every third call and wraps it to 0 once offset + value exceeds max.
   private int cycleIndex(int offset, int max, int value) {
      if (this.cycleTimer++ > 1) {
         this.cycleTimer = 0;
         ++value;
         if (offset + value > max) {
            value = 0;
         }
      }

      return value;
   }
}
