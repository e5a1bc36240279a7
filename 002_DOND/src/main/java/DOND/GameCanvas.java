/*
 * Runs a whole phone game on one canvas. run loops on a timed tick: it hands at most one pending
 * key action per tick to handlePendingKey, steps timers in updateTimers and repaints when
 * repaintNeeded is set, while paint draws whatever screenState selects. Screen 9 holds the case
 * game, split by dealMode and then by dirX for the amount board and dirY for the offer screens: 22
 * shuffled cases, an own case picked first, rounds sized by roundLengths, and a bank offer cut
 * from the mean of the amounts still in play. Screen 8 holds a quiz over 20 levels in a 4 by 5
 * grid, and a won quiz round leads into a case game judged against the level's target. Many
 * counters are shared statics, tickCount above all, so each screen change through enterState or
 * enterDealMode restarts them, and sprites must be sliced by loadSprite between loadResourceFile
 * and finishLoad.
 */
package DOND;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

/**
 * Canvas that draws and steps one game of 22 amounts shown as two columns of 11. Most state is
 * static and shared. dirX picks the amount-board screen and dirY the case-and-offer screen; each
 * draw and tick method branches on them.
 * Most state is static, so it is shared by every instance of this canvas.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
	/**
	 * Read from jukebox.MusicSettings.readValue by refreshSoundSetting(false) and drawn after
	 * messages[191] above the main menu. When it is 0 and elapsedTime is still 0, menu items 2 and
	 * 3 set exitRequested instead of opening name entry.
	 */
	public static int cash = -1;
    public boolean active = true;
    /**
     * Set after a screen has been drawn
     */
    public static boolean repaintNeeded = true;
    /**
     * Checked at the top of every tick in run. Outside screen 9 with dealMode 9 it ends the loop;
     * inside that pair it is cleared and the game returns through screen 19 instead.
     */
    static boolean exitRequested = false;
    long startTime = 0L;
    public static long startTime2 = 0L;
    /**
     * Play time in milliseconds, grown by run on every tick spent on screen 9 (sleep included) and
     * clamped to maxPlayTime.
     */
    public static long elapsedTime = 0L;
    /**
     * Cap in milliseconds on elapsedTime. paintDealMode draws the whole seconds left, so with
     * 45500 ms played it shows (120000 - 45500) / 1000 = 74.
     */
    public static long maxPlayTime = 120000L;
    /**
     * Last key action code
     */
    public static int keyAction = -1;
    /**
     * Frame numbers for overlay bit 2, with blinkDurations giving how long each is held. A frame
     * with duration d is drawn d + 2 times, because advanceBlinkFrame moves on only when
     * frameTicks, counted from 0, exceeds d: here 3, 3 and 12 draws.
     */
    public static final int[] blinkFrames = {2, 21, 22};
    public static final int[] blinkDurations =
    {
        1, 1, 10
    };
    /**
     * Reverse order of blinkFrames, for overlay bit 4. advanceSparkFrame loops it without clearing
     * the bit, and with duration 2 each frame is drawn 4 times.
     */
    public static final int[] sparkFrames =
    {
        22, 21, 2
    };
    public static final int[] sparkDurations = {2, 2, 2};
    /**
     * Frames for overlay bit 0x20, which handleKey sets right after the own case is picked. When
     * the last entry has been held, advanceGlowFrame sets animFlags back to 1.
     */
    public static final int[] glowFrames = {2, 16, 17, 18, 17, 18, 17, 18, 17, 16, 21, 22, 21, 2};
    public static final int[] glowDurations =
    {
        8, 4, 6, 2, 2, 2, 2, 2, 6, 2,
        2, 60, 4, 20
    };
    /**
     * Frames for overlay bit 8, which starts with the bank call. After the last entry
     * advanceTickerFrame leaves overlayFrame on it and switches animFlags to 0x40, the loop frames
     * below.
     */
    public static final int[] tickerFrames =
    {
        6, 8,
        6, 8,
        6, 8,
        7, 9,
        10, 11,
        12
    };
    public static final int[] tickerDurations = {4, 4, 4, 4, 2, 2, 2, 3, 2, 2, 2};
    /**
     * Frames for overlay bit 0x40. They are indexed by loopFrame 0..2 from advanceSubFrame, not by
     * overlayFrame.
     */
    public static final int[] loopFrames = {12, 13, 14};
    /**
     * Frames for overlay bit 0x10, set by advanceBankCallText once the call text ends. After the
     * last one animFlags returns to 1, and drawGame in dirY 4 then moves on to the offer or the
     * swap choice.
     */
    public static final int[] strobeFrames =
    {
        12, 11, 10, 9, 7, 8
    };
    public static final int[] strobeDurations = {5, 3, 2, 3, 2, 2};
    public static int previousDealMode = 0;
	/**
	 * Copied once at class load, so it is 0 and does not follow later changes to previousDealMode.
	 */
	public static int resumeDealMode = previousDealMode;
    /**
     * Doubles as the message index of the intro page: 64 is loaded first, advanceIntro steps it up
     * to 68, and 69 tells tickIntroWait and handleIntroKey that the intro is done.
     */
    public static int introPage = 64;
    /**
     * Counts full 0..2 cycles of loopFrame in advanceSubFrame. Text screens wait until it reaches
     * 2 * pageLines before moving on, and loadPageText resets it.
     */
    private static int animTick = 0;
    private int promptTick = 0;
    /**
     * Pool for the six random names drawNameCycle flashes before the player's own. Each is picked
     * with Math.abs(random.nextInt() % playerNames.length).
     */
    public static final String[] playerNames = {
        "ALICE", "BRUNO", "CLARA", "DENIS", "ELLA", 
        "FINN", "GRETA", "HUGO", "IVY", "JONAS", 
        "FINN", "KAI", "LENA", "MILO", "NORA"
    };
    boolean nameCyclePending = true;
    int nameIndex = 0;
    int namesShown = 0;
    /**
     * nameFont width of lastName, measured before mode 1 starts. Below 164 drawNameCycle draws the
     * name in nameFont, otherwise in the regular font.
     */
    int lastNameWidth = 0;
    /**
     * Set on many transitions as a redraw hint. In dealMode 9 it also tracks the host slide:
     * drawFinalReveal clears it when the player lost or when the slide reaches x 0, and
     * handleFinalRevealKey only leaves the game once it is false.
     */
    boolean drawBackground = true;
    boolean boardTrackReady = true;
    /**
     * Whole percentage taken off the next offer by computePrice, which adds 1 after each use.
     * beginGame starts it at 5, so the first offer of a game is cut by 5 % and the second by 6 %.
     */
    private int offerCutPercent = 1;
    /**
     * One bar colour per amount index 0..21 for drawAmountTag, so the length must stay 22. dirY 8
     * also borrows entries 11 and 21 for the confirm flash.
     */
    public static final int[] palette = {
        -12567916, -12764007, -12828519, -12692059, 
        -13087328, -13087328, -11967058, -10650954, 
        -10650954, -9597245, -9071164, -1679839, 
        -2663902, -2467802, -4764889, -4764889, 
        -6082782, -5622492, -5557469, -5689566, 
        -6149088, -6937315
    };
    /**
     * Highlight colours cycled behind the selected answer
     */
    public static final int highlightColors[] = {
        -16368765, -16233562, -16099394, -15767585, -16356105,
        -7269119, -6023424, -3924992, -2351360, -1367806, -3399168
    };
    /**
     * Kept in 1..5 by nextBlinkColor after its first call, so highlightColors[highlightIndex - 1]
     * reads entries 0..4 and highlightColors[highlightIndex + 5 - 1] entries 5..9. The five-entry
     * completedColors and levelHighlightColors tables are read at highlightIndex - 1 the same way.
     */
    public static int highlightIndex = 0;
    /**
     * Direction of nextBlinkColor: false counts up, true counts down.
     */
    boolean blinkDown = false;
    /**
     * Set when the player confirms with declineSelected true. While set, dirY 8 ignores keys and
     * flashes the button until animStep passes 5, then moves to the comment in dirY 9.
     */
    boolean confirmPending = false;
    /**
     * Set by the first dirY 5 draw and cleared by dirY 1 and 2 draws. handleInput ignores dirY 5
     * keys until it is set, so keys count only once the call text is on screen.
     */
    boolean tipShown = false;
    /**
     * Which of the two buttons is selected in dirY 8 and 10; startRound sets it true. Confirming
     * with true plays on in dirY 8 or keeps the own case in dirY 10; confirming with false takes
     * the offer or swaps.
     */
    public static boolean declineSelected = true;
    /**
     * 0 or 1, flipped every eighth call by blinkDealButtons or blinkByFrame and added to button
     * and answer-frame numbers so the selection blinks.
     */
    public static int blinkPhase = 0;
    /**
     * Bit set read by renderFrameOverlay: 1 loops sprite 19, 2 blink, 4 spark, 0x20 glow, 0x40
     * loop frames, 8 ticker, 0x10 strobe; 0x80 is replaced by 1 on the next overlay draw. Most
     * code assigns it whole instead of setting bits, so a new value stops the sequences running.
     */
    private static int animFlags = 128;
    /**
     * Shared index into whichever frame table is running. Each sequence end resets or parks it,
     * and code that starts a sequence sets it to 0 first.
     */
    private static int overlayFrame = 0;
    private static int loopFrame = 0;
    /**
     * Shared hold counter for advanceBlinkFrame and its siblings and for blinkByFrame;
     * enterDealMode resets it.
     */
    private static int frameTicks = 0;
    /**
     * Counter that delays a track start: mode 0 plays track 1 when it reaches 1, dirY 1 plays
     * track 0 from its second tick and then holds it at 2, and drawPanelScreen plays track 12 when
     * it reaches 5.
     */
    private int trackDelay = 0;
    /**
     * Recomputed on every drawFinalReveal call: true when the chosen side paid at least as much as
     * the other. It picks the dealer frames, confetti, host slide and track 1.
     */
    boolean canWin = false;
    /**
     * Short repeating count shared by the flashing prompt and the dealer frame on the result
     * screens; drawFinalReveal and paintQuizResult both advance it.
     */
    public static int flickerCount = 0;
    /**
     * Vertical offset of the case-opening panel in drawCaseOpening; clearResources restores 12.
     */
    public int panelOffsetY = 12;
    /**
     * Colours of the sparkles drawn on the winning screen
     */
    public static final int confettiColors[] = {
        -10717571, -2854831, -8031636, -14281714, -14143548,
        -11316112, -12860700, -278355, -10003331, -12051547, -658439, -12535944,
        -3813796, -2408174, -15142007, -15141919, -845764, -845584, -8496514, -3543932
    };
    /**
     * Host picture x on the final screen. It starts 65 px left of the edge and moves 10 px per
     * step to 0.
     */
    int hostSlideX = -65;
    boolean hostSlideStarted = false;
    /**
     * Stage 0..3 of the result screen in drawFinalReveal; clearResources sets it back to 0.
     */
    private int resultStage = 0;
    /**
     * Off-screen image for the result screens, created together with dealerSprite on the first
     * drawFinalReveal call and dropped by clearResources.
     */
    public Image backBuffer = null;
    Graphics bufferGraphics = null;
    /**
     * Set on entering dealMode 9. drawFinalReveal clears it at stage 1 after recording the
     * winnings once, and handleDealModeKey ignores keys while it is set.
     */
    boolean recordPending = false;
    /**
     * Added to the case-number frame in drawCaseOpening. It steps 0, 22, 44, 66 as the opening
     * animation advances.
     */
    public static int numberFrameOffset = 0;
    public static int panelOffsetX = 4;
   /**
    * Frame count before paintReturnFromGame starts loading. It is set to -10, so ten frames pass
    * first.
    */
   int startupDelay = 0;
    /**
     * Position and size of the framed text box, all computed by loadPageText and drawn by
     * drawFramedBox.
     */
    private static int boxX = 0;
    private static int boxY = 0;
    private static int bannerWidth = 0;
    private static int bannerHeight = 0;
    /**
     * Set by drawCaseOpening when an opened case starts track 4 (amount index below 11) or track
     * 5. pickRoundComment reads both, and showMessage clears them at each round end.
     */
    private boolean lowAmountOpened = false;
    private boolean highAmountOpened = false;
	/**
	 * Last picks of pickRoundComment and pickDecisionComment, kept so the next pick in those
	 * branches differs.
	 */
	private int lastPick = 0;
	private int lastDecisionPick = 0;
	/**
	 * About screen lines, built in loadAssetsStep from two string tables and paged by
	 * paintScrollList.
	 */
	private static String[] aboutLines;
	SpriteFont epilogueSprite = null;
    /**
     * Panel sprite from /DOND/s for mode 7. Setting it to null makes revealTile load it again
     * before the next panel.
     */
    private SpriteFont currentPanel = null;
    private static int barBorderColor;
    private static int barFillColor;
	/**
	 * Progress bar fill 0..100, drawn by drawProgressBar as that many pixels.
	 */
	private static int loadProgress;
	/**
	 * Centre and half sizes of the main menu window that drawMenuItems grows frame by frame.
	 */
	private static int slideCenterX;
	private static int slideCenterY;
	private static int slideHalfWidth;

    /**
     * Message indices of the settings rows, read at menuIndex - 10.
     */
    public static final int[] settingsItems;

    /**
     * Message indices of the two help menu rows.
     */
    public static final int[] helpMenuItems;
    /**
     * Message indices of the keep-name and new-name options.
     */
    public static final int[] nameChoiceItems;
    /**
     * Loop variable of drawStripes, kept as a field.
     */
    public static int stripOffsetY;
    public static final int[] stripFrames;
    /**
     * Index into stripFrames that keeps counting across frames, so the stripes shift between
     * draws.
     */
    public static int stripFrameIndex;
	private static int slideHalfHeight;
    /**
     * Gap in pixels between the selection arrows and their text, swinging 0, 2, 4 and back.
     * arrowGrowing is true while the gap shrinks.
     */
    public static int arrowGap;
	public static boolean arrowGrowing;
    /**
     * Main menu row saved by activateSelection and restored when a sub-screen or a game returns.
     */
    int savedMenuIndex = 0;
	/**
	 * Entries are message indices for the row labels and also the action codes that
	 * activateSelection switches on.
	 */
	public static final int[] mainMenuItems;
	int[] menuItems;
    /**
     * Index of the first aboutLines entry on screen, moved in steps of 11.
     */
    public static int aboutTopLine;
    boolean canScrollUp = false;
    boolean canScrollDown = true;
   /**
    * Flipped by updateMenuMusic so track 3 is only requested on every second call.
    */
   boolean musicPlaying = true;
    /**
     * Wrapped text of the current how-to-play page; null means it must be wrapped again.
     */
    String[] helpLines;
    /**
     * Scroll offset read by drawWrappedText and changed by handleListKey and handleMessageKey.
     */
    int scrollLine = 0;

    /**
     * Last 20 winnings, oldest first, in pounds, or in pence for wins under one pound.
     * accessRecords stores them as one 160-byte record.
     */
    public static int[] recentWinnings;
    /**
     * 0 keeps the previous name, 1 types a new one; openNameEntry starts on 1.
     */
    int nameChoice = 1;
    /**
     * True while the keep-or-new choice is shown instead of the typing view.
     */
    boolean inNameChoice = false;
    /**
     * Set once nine characters are committed. pressDigitKey then ignores taps until a delete
     * clears it.
     */
    boolean nameFull = false;
    /**
     * Multi-tap character shown after enteredName and not yet committed.
     */
    char pendingChar = ' ';
    /**
     * Name being typed. On confirm it is copied to lastName, which the next start offers again.
     */
    public static String enteredName;
    public static String stashedName;
	/**
	 * Multi-tap rows indexed by keyAction - 1, so the 0 key (action 1) cycles '_' and '0' and the
	 * 2 key (action 3) cycles A, B, C and 2.
	 */
	public static final char[][] charTable;
    /**
     * Length of the current key's row and the position within it.
     */
    int tapCycleLength = 0;
    int tapCycleIndex = 0;
    /**
     * Characters committed to enteredName; the typing view shows its confirm label once this
     * passes 2.
     */
    int committedChars = 0;
    /**
     * Key action of the character being cycled, or -1 when none is pending.
     */
    int pendingKey = -1;
   /**
    * Loaded on first use by drawLock and cleared again if loading or drawing fails.
    */
   public static Image lockImage;
	/**
	 * Open only inside accessRecords.
	 */
	private RecordStore recordStore = null;
    /**
     * Final prize in pence: the own case amount, or the taken offer.
     */
    private int winnings = 0;
    private boolean dealTaken = false;
    private boolean nameConfirmed = false;
    /**
     * Result in pounds per level at index selectedLevel - 1, written when a game meets the level
     * target; 0 means not won yet.
     */
    private int[] levelBests = new int[20];
    /**
     * Highest and lowest winnings with and without a deal, updated by recordWinnings.
     */
    private int highestCaseWin = 0;
    private int lowestCaseWin = 0;
    private int highestDealWin = 0;
    private int lowestDealWin = 0;
    /**
     * Last confirmed name, offered again at the next start.
     */
    private String lastName = "";
   /**
    * Running total of winnings in pounds. bankPence collects wins under one pound and carries into
    * it at 100.
    */
   public static long bankTotal;
   public static int bankPence;
	SpriteFont igpSprite = null;
   /**
    * Per level, the question types 1..3 in order; the array length is the level's question count.
    */
   public static final int[][] levelQuestions;
    /**
     * Target in pounds per level, 1000 times the level number.
     */
    public static final int levelTargets[];
    public static final int answerFrameX[];
    public static final int answerBoxY[];
    public static final int answerBoxX[];
    public static final int answerTextX[];
    public static final int[] answerTextY;
   public static final int[] levelHighlightColors;
   public static final int[] completedColors;
   /**
    * Quiz screen inside screenState 8: 1 level grid, 2 message, 3 level info, 4 loading, 5
    * question, 6 result, 7 target, 8 complete.
    */
   private static int subState;
   boolean sessionStarted = false;
	String[] introLines = new String[1];
   /**
    * Rolling lists of the last 40 picks per question type. pickDistinct avoids them so recent
    * questions are not asked again, and the first initSession fills them with -1.
    */
   public static final int[] typeOneHistory;
   public static final int[] typeTwoHistory;
    public static final int[] typeThreeHistory;
   /**
    * How many entries of each history are filled, up to 40.
    */
   int typeOneHistoryCount = 0;
   int typeTwoHistoryCount = 0;
   int typeThreeHistoryCount = 0;
    /**
     * Number of leading level rows that are fully won, from countFilledRows or the unlock
     * sequence. Rows up to and including filledRows are open.
     */
    public static int filledRows;
    /**
     * Kept within 0..3 by handleLevelSelectKey; it is the row passed to levelNumber.
     */
    public static int levelGridRow;
    /**
     * Kept within 0..4 by handleLevelSelectKey; it is the column passed to levelNumber.
     */
    public static int levelGridCol;
    /**
     * Chosen level, 1-based, read at selectedLevel - 1 in levelTargets, levelQuestions and
     * levelBests.
     */
    public static int selectedLevel;
    SpriteFont quizSprite = null;
   SpriteFont quizFont = null;
	/**
	 * True from the first quiz question until the case game starts or the quiz is quit. While set,
	 * pause menu choices and Back lead to quiz screens instead of dealMode.
	 */
	boolean inQuiz = false;
	/**
	 * Set when the game was started from menu item 3. recordWinnings then scores the level and
	 * paintReturnFromGame returns to the level grid.
	 */
	boolean quizMode = false;
    /**
     * True while the black question-number band is shown; the next confirm key hides it.
     */
    boolean questionBandShown = false;
    /**
     * Set by the first key sequence; paintQuestion then prints the correct box number in the
     * corner.
     */
    boolean answerCheatOn = false;
    /**
     * Set by the second key sequence; filledRows is then forced to 3.
     */
    boolean unlockCheatOn = false;
    /**
     * Key action sequences matched one key at a time by handleLevelSelectKey; the actions are the
     * digit plus 1, and 12 is pound.
     */
    int[] answerCheatKeys = {2, 2, 10, 8, 4, 12};
    int[] unlockCheatKeys = {2, 10, 8, 4, 12, 4};
    /**
     * How many keys of each sequence have matched so far.
     */
    int answerCheatStep = 0;
    int unlockCheatStep = 0;
   int roundResult = 0;
   /**
    * Call counter and current value of cycleIndex, which animates the selected level cell.
    */
   private int cycleTimer = 0;
   private int cycleFrame = 0;
    /**
     * Current question index, question count, and right answers in this round.
     */
    int currentQuestion = 0;
    int questionCount = 0;
    int rightAnswers = 0;
   /**
    * Per question: wrapped question, four wrapped answers, text indices, and the correct box 1..4.
    */
   String[][] questionLines;
   String[][][] answerLines;
   int[] questionIndex;
   int[] textIndexStart;
   int[] correctAnswer;
    /**
     * Selected answer box 1..4, laid out 1 2 over 3 4.
     */
    int selectedBox = 1;
   int[] questionIds;
    /**
     * True while waiting for an answer; false while updateAnswerFlash shows the result.
     */
    boolean answering = true;
    boolean answeredRight = false;
    /**
     * Quiz backdrop for levels up to 15; later levels fall back to drawBackdrop.
     */
    Image clusterImage = null;
    /**
     * Question-number band: opening flag, centre y and half height.
     */
    boolean bandOpening = false;
    int bandCenterY = 160;
    int bandHalfHeight = 0;
    /**
     * Result of the quiz round, read by paintQuizResult and handleQuizResultKey.
     */
    boolean quizWon = false;
    /**
     * First visible line of the question text.
     */
    int questionScroll = 0;
    /**
     * Flash colour pairs for a right or a wrong answer; flashColors points at one of them.
     */
    public static final int rightFlashColors[];
    public static final int wrongFlashColors[];
    private static int[] flashColors;
    /**
     * Wrong answers this round; the second one ends it.
     */
    private static int wrongAnswers;
    /**
     * Result texts taken from minigameTexts while it is loaded, since the table is dropped before
     * the round.
     */
    public String quizWonText = null;
    public String quizLostText = null;
    /**
     * Packed resource state filled by loadResourceFile: entry count, offsets and entry bytes,
     * valid until finishLoad.
     */
    static int resourceCount;
    static int[] resourceOffsets;
    static byte[][] resourceBytes;
    static InputStream resourceStream;
    /**
     * Main string table, indexed by fixed numbers throughout.
     */
    static String[] messages;
   /**
    * Quiz text table, loaded only while questions are built.
    */
   static String[] minigameTexts;
    /**
     * Per track number 0..12: 0 plays the file as MIDI, 1 as WAV.
     */
    public static final int audioTypes[];
    private Player musicPlayer = null;
    /**
     * Track started by playTrack, or -1 after stopSound. Many screens compare it so a track is
     * started only once.
     */
    int currentTrack = -1;
    /**
     * Start time in ms for splash timeouts and multi-tap commits; -1 marks no tap pending.
     */
    public static long timerStart;
   public static boolean demoMode;
	private static boolean introEnabled;
    /**
     * Top-level screen; paint, handlePendingKey and updateTimers all switch on it.
     */
    public static int screenState;
    /**
     * Sub-screen of screen 9: 0 intro, 1 name cycle, 2 board, 3 amount board, 4 offer screens, 5
     * pause menu, 6 quit confirm, 7 panel, 9 final result.
     */
    public static int dealMode;
    /**
     * Sound switch; playTrack returns at once while it is false.
     */
    public static boolean soundOn;
    /**
     * Shared wrapped lines for the current text box. Many screens set it to null so their painter
     * wraps fresh text.
     */
    public static String[] textLines;
   public static String promptText;
    /**
     * Shared counter used as timer or step index by nearly every screen. enterState resets it, and
     * any method that resets it changes the timing of others running at the same moment.
     */
    public static int tickCount;
    /**
     * Meaning depends on the screen: a row of menuItems, a message index 16..21 in the pause menu,
     * 10 or 11 in settings, 0 or 1 in the help menu, or a page 0..4 in how to play.
     */
    public int menuIndex = 0;
    public static Random random;
    /**
     * How many text box lines are shown at once, starting at lineIndex.
     */
    public static int pageLines;
    public static int lineIndex;
    /**
     * Main font; its sprite 1 also supplies the arrow marks.
     */
    public static SpriteFont font;
    public static String appVersion;
    private SpriteFont backgroundSprite = null;
   private SpriteFont logoSprite = null;
    private Image backgroundImage = null;
    private SpriteFont stripeSprite = null;
    private SpriteFont nameFont = null;
    private SpriteFont smallFont = null;
    private SpriteFont offerFont = null;
    private SpriteFont labelFont = null;
    private SpriteFont resultFont = null;
    private SpriteFont boardSprite = null;
    private SpriteFont caseSprite = null;
    private SpriteFont abSprite = null;
    private SpriteFont borderTiles = null;
    private SpriteFont arrowSprite = null;
    private SpriteFont buttonSprite = null;
    private SpriteFont cashSprite = null;
    private static SpriteFont boxSprite;
    private static SpriteFont amountSprite;
    private static SpriteFont dealerSprite;
	public static SpriteFont sfFont;
    /**
     * Board stage: 1 until the headline slide stops and the labels are drawn, 2 waiting for keys,
     * 3 opening a case.
     */
    private int gameStage = 1;
    /**
     * True while drawHeadlineSlide moves the round title in; handleKey ignores keys meanwhile.
     */
    private static boolean headlineSliding;
    /**
     * Whether the cursor pulse frames are stepping; false while waiting between pulses.
     */
    private static boolean pulseRunning;
    /**
     * True while drawCaseOpening runs an opening; board keys are ignored meanwhile.
     */
    private static boolean caseOpening;
    /**
     * Set by revealTile when a round's last case is opened, so the next step is the bank offer.
     */
    private static boolean roundOver;
    /**
     * Pulse overlay frame 0..6, added to 151.
     */
    private static int pulseFrame;
    /**
     * Amount index of the player's own case, or -1 before it is chosen.
     */
    private static int ownAmountIndex;
    /**
     * One-based number of the own case, drawn on the offer screens.
     */
    private static int caseNumber;
    /**
     * Round number, 1-based; it is also the next index into roundLengths.
     */
    private static int roundNumber;
    private static final int[] roundLengths;
    /**
     * Cases still to open in this round.
     */
    private static int casesToOpen;
    /**
     * Round title lines on the board; the widths and x positions below centre and slide them.
     */
    private static String headline;
    private static String subHeadline;
    private int headlineX = 0;
    private int headlineWidth = 0;
    private int subHeadlineX = 0;
    private int subHeadlineWidth = 0;
    /**
     * Indexed by case number - 1; the own case is marked too once chosen.
     */
    public static final boolean[] caseOpened;
    /**
     * Indexed by amount index; the own amount is marked too.
     */
    public static final boolean[] amountOpened;
    /**
     * Amount index held by each case; shuffleTileValues makes it a permutation of 0..21.
     */
    public static final int[] caseAmountIndex;
    /**
     * Top-left corner of each case on the board, set by layoutTilePositions.
     */
    public static final int[] caseX;
    public static final int[] caseY;
    /**
     * Row shift: 0 none, an odd n gives n * 19 px, an even n gives n / 2 * 47 px.
     */
    public static final int[] rowIndents;
    /**
     * Case numbers 1..22 by row.
     */
    public static final int[][] caseGrid;
    public static final int[] prizeAmounts;
    public static final int rowCount;
    /**
     * Longest row length, and its width at 47 px per case.
     */
    public static int maxRowLength;
    private static int maxRowWidth;
    /**
     * Board cursor and its place before the last key; handleKey saves the previous one.
     */
    private static int gridRow;
    private static int gridCol;
    private static int previousRow;
    private static int previousCol;
    /**
     * Lowest unopened case index from the last countUnopenedCases call.
     */
    private static int lowestClosedCase;
    /**
     * Slide distance 0..95 px of the amount being removed.
     */
    public static int slideOffset;
    /**
     * Flash step 0..6 shared by the amount slide, the confirm flash and the answer flash.
     */
    private static int animStep;
    /**
     * y of the row whose amount is sliding, saved by drawAmountGrid.
     */
    private static int slideY;
    /**
     * Amount index being slid off, or -1 for none.
     */
    private static int slidingAmount;
    /**
     * Offer reveal stage 0..3 in dirY 7, and the index of the offer text's last character.
     */
    private static int offerRevealStep;
    private static int offerLastChar;

    /**
     * Amount board view: 1 still, 2 with the opened amount flashing and sliding.
     */
    private static byte dirX;
    /**
     * Offer screen stage in dealMode 4: 1 own case text, 2 round summary, 3 bank call, 5 call
     * text, 4 after the call, 7 offer reveal, 8 deal choice, 9 comment, 10 swap choice.
     */
    private static byte dirY;
    /**
     * 0..5 choice of the own-case remark; 1 also shrinks its last page to one line.
     */
    public static int remarkIndex;
    /**
     * Current offer in pence from computePrice.
     */
    public static int bankOffer;
    /**
     * Largest offer of the game, shown on the result screen after a deal.
     */
    public static int bestOffer;
    /**
     * Set when only the own case and one other remain, so the call ends in the swap choice.
     */
    public static boolean twoBoxesLeft;
    /**
     * Characters of the offer revealed so far, counted from the right.
     */
    int offerRevealIndex = 0;
    /**
     * Case opening frame 1..12 in drawCaseOpening.
     */
    private int animIndex = 1;

    /**
     * Routes the pending key action to the handler of the current screen. run clears keyAction
     * right after, so each press is handled once.
     */
    private void handlePendingKey() {
        if (screenState == 9) {
            handleDealModeKey();
        } else if (screenState == 8) {
            updateMinigame();
        } else if (screenState == 20) {
            handlePauseMenuKey();
        } else if (screenState == 21) {
            handleQuitConfirmKey();
        } else if (screenState == 7) {
            handleMainMenuKey();
        } else if (screenState == 17) {
            handleNameEntryKey();
        } else if (screenState == 14) {
            handleScrollKey();
        } else if (screenState == 25) {
            handleToggleKey();
        } else if (screenState == 27) {
            handleResetConfirmKey();
        } else if (screenState == 22) {
            handleNavigationKey();
        } else if (screenState == 23) {
            handleListKey();
        } else if (screenState == 24) {
            handleControlsKey();
        } else if (screenState == 6) {
            // Any key on the title screen opens the main menu at its first row.
            enterState(7);
            menuIndex = 0;
            keyAction = -1;
        } else if (screenState == 5) {
            // Screen 5 picks the sound setting with action 18 or 19; every key there also sets the
            // bar colours.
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
            handleExitConfirmKey();
        }
    }

    /**
     * Advances screens that change on time rather than keys. Start-up runs 0 (logo, 3 s) to 1
     * (loading), whose last step enters 3; 3 moves to 2 after 77 ticks, 2 to 4 after 5 s, and 4 to
     * the title screen 6 after another 5 s.
     */
    private void updateTimers() {
        if (screenState == 9) {
            tickDealMode();
        } else if (screenState == 17) {
            commitPendingChar();
        } else if (screenState == 3) {
            // tickCount runs 0..76 here, so the screen stays 77 ticks; logo.png replaces the image
            // for the title screen before the next screen is entered.
            if (tickCount++ > 75) {
                backgroundImage = loadImage("/DOND/logo.png");
                enterState(2);
            }
        } else if (screenState == 4) {
            // Each splash stays up 5 seconds. timerStart is reset so the next screen gets its
            // own 5 seconds.
            if (System.currentTimeMillis() - timerStart > 5000L) {
                textLines = null;
                enterState(6);
                soundOn = jukebox.MusicSettings.soundEnabled;
                if (soundOn) {
                    playTrack(3);
                }
                timerStart = System.currentTimeMillis();
            }
        } else if (screenState == 2) {
            if (System.currentTimeMillis() - timerStart > 5000L) {
                textLines = null;
                enterState(4);
                timerStart = System.currentTimeMillis();
            }
        } else if (screenState == 0 && System.currentTimeMillis() - timerStart > 3000L) {
            enterState(1);
        }
    }

    /**
     * Draws the dealMode sub-screen, then redraws the play-time countdown in modes 0, 2, 4 and 7.
     */
    private void paintDealMode(Graphics graphics) {
        switch (dealMode) {
            case 0:
                drawIntro(graphics);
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
                drawPauseMenu(graphics);
                break;
            case 6:
                drawMessageScreen(graphics);
                break;
            case 7:
                drawPanelScreen(graphics);
                break;
            case 9:
                drawFinalReveal(graphics);
                break;
        }
        
        // The clip set here is not reset, so in modes 0, 4 and 7 both the partial redraw and the
        // countdown below are confined to the 40 by 20 area at 100, 300.
        if (dealMode == 0) {
            graphics.setClip(100, 300, 40, 20);
            drawBackground(graphics);
        }
        
        if (dealMode == 4 || dealMode == 7) {
            graphics.setClip(100, 300, 40, 20);
            drawStudioBackdrop(graphics);
        }
        
        if (dealMode == 2 || dealMode == 0 || dealMode == 4 || dealMode == 7) {
            font.drawTextInBox(graphics, (maxPlayTime - elapsedTime) / 1000L + "", 0, 320, 240, 320, 14, 33);
        }
    }

    /**
     * Switches dealMode and keeps the old mode in previousDealMode. Mode 5 leaves resumeDealMode
     * unchanged, and entering 5 with sound on stops the sound. Entering 2 drops the button and
     * bonus sprites. Mode 0 restarts the trackDelay frame count.
     */
    private void enterDealMode(int mode) {
        if (mode != 5) {
            resumeDealMode = mode;
        }
        
        if (mode == 0) {
            trackDelay = 0;
        }
        
        // Each mode switch restores the default 60 ms sleep per tick (3 times 20 ms).
        setRepaintDelay(3);
        frameTicks = 0;
        drawBackground = true;
        repaintNeeded = true;
        // Drops any key that arrived before the switch, so it cannot act on the new mode.
        keyAction = -1;
        
        previousDealMode = dealMode;
        dealMode = mode;
        
        if (soundOn && dealMode == 5) {
            stopSound();
        }
        
        if (dealMode == 2) {
            buttonSprite = null;
            offerFont = null;
        }
    }

    /**
     * Opens the in-game pause menu on its first entry, message 16, with the running mode kept for
     * Resume.
     */
    private void openPauseMenu() {
        menuIndex = 16;
        repaintNeeded = true;
        enterDealMode(5);
    }

    /**
     * Per-tick work for the time-driven modes; the other modes advance from their draw methods or
     * from keys.
     */
    private void tickDealMode() {
        if (dealMode == 4) {
            tickOfferScreen();
        } else if (dealMode == 3) {
            updateRound();
        } else if (dealMode == 0) {
            tickIntroWait();
        } else if (dealMode == 7) {
            checkPanelTimeout();
        }
    }

    /**
     * Routes keys by dealMode; the name cycle in mode 1 takes none.
     */
    private void handleDealModeKey() {
        if (dealMode == 2) {
            handleKey();
        } else if (dealMode == 4) {
            handleInput();
        } else if (dealMode == 3) {
            updateInput();
        } else if (dealMode == 5) {
            handlePauseMenuKey();
        } else if (dealMode == 6) {
            handleQuitConfirmKey();
        } else if (dealMode == 9) {
            // Keys wait until stage 1 of the result screen has recorded the winnings.
            if (!recordPending) {
                handleFinalRevealKey();
            }
        } else if (dealMode == 0) {
            handleIntroKey();
        } else if (dealMode == 7) {
            handleContinue();
        }
    }

    /**
     * Intro page: backdrop, board sprite, the paged text box, the overlay sequence and the
     * blinking prompt, then track 1.
     */
    private void drawIntro(Graphics graphics) {
        drawBackground(graphics);
        
        // && binds tighter than ||. The last blink frame shows at mode 65 once animTick reaches
        // twice pageLines, and throughout modes 66 to 68.
        if (introPage == 65 && animTick >= 2 * pageLines || introPage > 65 && introPage < 69) {
            boardSprite.drawFrame(graphics, blinkFrames[blinkFrames.length - 1], 120, 160, 0, 0, 0);
        } else {
            boardSprite.drawFrame(graphics, 0, 120, 160, 0, 0, 0);
        }
        
        drawSoftKeyLabels(graphics, 40, 39);
        
        if (textLines != null) {
            drawFramedBox(graphics, boxX, boxY, bannerWidth, bannerHeight);
        }
        
        renderFrameOverlay(graphics);
        drawBlinkPrompt(graphics);
        
        // trackDelay counts frames from 0 after enterDealMode(0), so track 1 starts once, on the
        // second frame.
        if (currentTrack != 1 && trackDelay++ == 1) {
            playTrack(1);
        }
    }

    private void drawBackground(Graphics graphics) {
        clearScreen(graphics);
        caseSprite.drawFrame(graphics, 0, 120, 160, 0, 0, 0);
    }

    /**
     * Blink cycle of 52 calls: 49 draw nothing, the next two draw frame 0 of sprite 15, and the
     * 52nd draws frame 1 and restarts the count.
     */
    private void drawBlinkPrompt(Graphics graphics) {
        if (promptTick++ > 50) {
            promptTick = 0;
            boardSprite.drawSprite(graphics, 15, 1, 120, 160, 0, 0, 0);
        } else if (promptTick >= 50) {
            boardSprite.drawSprite(graphics, 15, 0, 120, 160, 0, 0, 0);
        }
        
        // Keeps the intro repainting every tick so the prompt and overlays move.
        repaintNeeded = true;
    }

    /**
     * Moves to the next intro page, or after page 68 to the name cycle. Page 67 shows a random one
     * of messages 68..71 and page 68 shows message 67.
     */
    private void advanceIntro() {
        tickCount = 0;
        if (introPage < 68) {
            ++introPage;
            textLines = null;
            
            if (introPage == 67) {
                loadPageText(68 + Math.abs(random.nextInt()) % 4, "", 206, -1);
            } else if (introPage == 68) {
                loadPageText(67, "", 206, -1);
            } else {
                loadPageText(introPage, "", 206, -1);
            }
            
            repaintNeeded = true;
        } else {
            // The width chooses the font used for the name in drawNameCycle.
            lastNameWidth = nameFont.stringWidth(lastName);
            introPage = 69;
            nameFull = false;
            enterDealMode(1);
            tickCount = 0;
        }
    }

    /**
     * Resets the per-game round state and starts the board. The game begins at round 1 with
     * roundLengths[0] cases to open, no own case yet (ownAmountIndex is -1), and the cursor on a random
     * unopened case.
     */
    private void beginGame() {
        trackDelay = 0;
        dirY = 1;
        bestOffer = 0;
        dealTaken = false;
        roundNumber = 1;
        casesToOpen = roundLengths[0];
        gridRow = gridCol = 0;
        tickCount = 0;
        offerRevealIndex = 0;
        offerRevealStep = 0;
        offerLastChar = 0;
        offerCutPercent = 5;
        ownAmountIndex = -1;
        enterDealMode(2);
        pickRandomTile();
        pageLines = 2;
        lineIndex = 0;
        textLines = null;
        // drawBoardGrid reads textLines while ownAmountIndex is -1, so it must be set here.
        textLines = smallFont.wrapText(messages[76], 214);
        // Drops the intro backdrop sprite; loadGameStep loads it again for the next game.
        caseSprite = null;
        gameStage = 1;
        
        if (dealMode == 2) {
            playTrack(2);
        }
        
        keyAction = -1;
        repaintNeeded = true;
    }

    private void tickIntroWait() {
        if (introPage < 69) {
            // With no key pressed, the intro advances each time tickCount passes 30, which is
            // every 32 ticks. After the last page the board starts the same way.
            if (tickCount++ > 30) {
                advanceIntro();
                tickCount = 0;
            }
        } else if (tickCount++ > 30) {
            tickCount = 0;
            beginGame();
        }
    }

    /**
     * During the intro, key 18 leaves through openPauseMenu, 17 and 6 advance, and 19 skips to the
     * name cycle. After the intro, 19, 17 or 6 start the board.
     */
    private void handleIntroKey() {
        if (introPage < 69) {
            if (keyAction == 18) {
                openPauseMenu();
                return;
            }
            
            if (keyAction == 17 || keyAction == 6) {
                advanceIntro();
                return;
            }
            
            if (keyAction == 19) {
                introPage = 69;
                lastNameWidth = nameFont.stringWidth(lastName);
                enterDealMode(1);
                return;
            }
        } else {
            if (keyAction == 19 || keyAction == 17 || keyAction == 6) {
                beginGame();
                return;
            }
            
            if (keyAction == 18) {
                openPauseMenu();
                return;
            }
        }
    }

    /**
     * Flashes six random names for three frames each, then the player's name for 16 frames, and
     * returns to mode 0 with introPage 69, where the next wait or key starts the board.
     */
    private void drawNameCycle(Graphics graphics) {
        drawBackground(graphics);
        
        try {
            drawStripes(graphics);
            
            // A fresh random name is picked for each of the first six steps. Each stays up until
            // tickCount passes 1, which takes three frames.
            if (nameCyclePending && namesShown < 6) {
                nameIndex = Math.abs(random.nextInt() % playerNames.length);
                nameCyclePending = false;
                tickCount = 0;
            }
            
            if (namesShown < 6) {
                nameFont.drawTextInBox(graphics, playerNames[nameIndex], 0, 0, 240, 320, 14, 3);
                if (tickCount++ > 1) {
                    namesShown++;
                    nameCyclePending = true;
                }
            } else {
                // Wide names fall back to the regular font
                if (lastNameWidth < 164) {
                    nameFont.drawTextInBox(graphics, lastName, 0, 0, 240, 320, 14, 3);
                } else {
                    font.drawTextInBox(graphics, lastName, 0, 0, 240, 320, 14, 3);
                }
                
                if (tickCount++ > 14) {
                    namesShown = 0;
                    nameCyclePending = true;
                    // The page text is one of messages 72..75 followed by the name and a question
                    // mark.
                    loadPageText(72 + Math.abs(random.nextInt()) % 4, lastName + " ?", 206, -1);
                    // Releases the name-cycle resources before returning to mode 0.
                    backgroundImage = null;
                    stripeSprite = null;
                    boardSprite.visible = false;
                    enterDealMode(0);
                    tickCount = 0;
                }
            }
        } catch (Exception exception) {
            namesShown = 0;
            nameCyclePending = true;
            backgroundImage = null;
            stripeSprite = null;
            enterDealMode(0);
        }
        
        repaintNeeded = true;
    }

    private void drawStripes(Graphics graphics) {
        graphics.setColor(2775070);
        graphics.fillRect(0, 0, 240, 320);
        
        // Strips are 49 pixels tall and are drawn bottom up from y 271 to -23, seven rows covering
        // all 320 lines. Each row is drawn at x 0 and again at x 240 with transform 1. stripFrameIndex
        // carries over between frames, so the pattern shifts from frame to frame.
        for (stripOffsetY = 320 - 49; stripOffsetY > -49; stripOffsetY -= 49) {
            if (stripFrameIndex >= stripFrames.length) {
                stripFrameIndex = 0;
            }
            
            stripeSprite.drawSprite(graphics, 0, stripFrames[stripFrameIndex], 0, stripOffsetY, 0, 0, 0);
            stripeSprite.drawSprite(graphics, 0, stripFrames[stripFrameIndex], 240, stripOffsetY, 1, 0, 0);
            ++stripFrameIndex;
        }
    }

    /**
     * Runs once per game load, at step 7 of loadGameStep: measures the grid, shuffles the amounts
     * and places the cases.
     */
    private void initScreen() {
        maxRowLength = computeMaxColumn();
        // With rows of at most 5 cases this is 235 px, the starting best distance in
        // moveSelectionY.
        maxRowWidth = maxRowLength * 47;
        shuffleTileValues();
        layoutTilePositions();
    }

    /**
     * Length of the longest row of caseGrid, or 0 if rowCount is 0.
     */
    private static int computeMaxColumn() {
        int maxColumn = 0;
        
        for (int row = rowCount - 1; row >= 0; --row) {
            if (caseGrid[row].length > maxColumn) {
                maxColumn = caseGrid[row].length;
            }
        }
        
        return maxColumn;
    }

    // Gives each of the 22 cases a distinct random value index
    private static void shuffleTileValues() {
        // Clears the own case number of the previous game.
        caseNumber = -1;
        int index = 0;
        // Draws in 0..21 are retried until unused, so caseAmountIndex[0..21] ends as a permutation of
        // 0..21. The loop stops once the 22nd value is placed.
        int amountIndex = Math.abs(random.nextInt() % 22);
        caseAmountIndex[0] = amountIndex;
        caseOpened[0] = false;
        amountOpened[0] = false;
        ++index;
        
        boolean done = false;
        
        while (!done) {
            boolean isUnique = true;
            amountIndex = Math.abs(random.nextInt() % 22);
            
            for (int j = 0; j < index; ++j) {
                if (caseAmountIndex[j] == amountIndex) {
                    isUnique = false;
                    break;
                }
            }
            
            if (isUnique) {
                caseAmountIndex[index] = amountIndex;
                caseOpened[index] = false;
                amountOpened[index] = false;
                
                if (++index > 21) {
                    done = true;
                }
            }
        }
    }

    // Computes the on-screen position of every case on the board
    private static void layoutTilePositions() {
        // Row shift; with rowIndents {1, 0, 1, 0, 1} the four-case rows sit 19 px right of the
        // five-case rows, so case 1 lands at 25, 24 and case 5 at 6, 67.
        int xOffset = 0;
        
        for (int row = rowCount - 1; row >= 0; --row) {
            if (rowIndents[row] == 0) {
                xOffset = 0;
            } else if (rowIndents[row] % 2 == 0) {
                xOffset = (rowIndents[row] >> 1) * 47;
            } else {
                xOffset = rowIndents[row] * 19;
            }
            
            for (int tile = caseGrid[row].length - 1; tile >= 0; --tile) {
                // caseGrid holds 1-based case numbers, hence the -1 into the 22-entry position
                // arrays. Cases are 47 pixels apart across and rows are 43 apart. With rowIndents
                // 4 the offset is 94, so tile 1 of row index 2 lands at x 147, y 110.
                caseX[caseGrid[row][tile] - 1] = 6 + xOffset + tile * 47;
                caseY[caseGrid[row][tile] - 1] = 24 + row * 43;
            }
        }
    }

    /**
     * Loads the standard backdrop sprite from /DOND/sb, which drawStandardBackdrop needs.
     */
    private void loadBackground() {
        loadResourceFile("/DOND/sb");
        backgroundSprite = loadSprite(0, 0, null);
        finishLoad();
    }

    /**
     * Board screen: the grid plus either the cursor pulse or the running case opening. Stage 1
     * ends once the headline slide has stopped.
     */
    private void drawBoard(Graphics graphics) {
        if (backgroundSprite == null) {
            loadBackground();
        }
        
        if (gameStage == 1) {
            if (!headlineSliding) {
                drawSoftKeyLabels(graphics, 40, 41);
                gameStage = 2;
            }
            
            setRepaintDelay(3);
            drawBoardGrid(graphics);
        } else if (gameStage == 3) {
            drawBoardGrid(graphics);
            drawCaseOpening(graphics);
            repaintNeeded = true;
        } else {
            drawBoardGrid(graphics);
            
            if (gameStage != 3) {
                drawCursorPulse(graphics);
            } else {
                drawCaseOpening(graphics);
            }
            
            // boardTrackReady lets playTrack(2) run only once per headline slide.
            if (currentTrack != 2 && boardTrackReady) {
                boardTrackReady = false;
                playTrack(2);
            }
        }
        
        repaintNeeded = true;
    }

    /**
     * Draws the unopened cases except the one under the cursor, the round title or the first-pick
     * instructions, and last the cursor case itself.
     */
    private void drawBoardGrid(Graphics graphics) {
        clearScreen(graphics);
        drawStandardBackdrop(graphics);
        
        for (int tile = 0; tile < 22; ++tile) {
            // The case under the cursor is left out here. It is drawn by drawCursorPulse, or after
            // the slide while headlineSliding is set.
            if (!caseOpened[tile] && tile != caseGrid[gridRow][gridCol] - 1) {
                boxSprite.drawFrame(graphics, 107 + tile, caseX[tile], caseY[tile], 0, 0, 0);
            }
        }
        
        if (!headlineSliding) {
            drawSoftKeyLabels(graphics, 40, 41);
        }
        
        if (!headlineSliding) {
            if (ownAmountIndex != -1) {
                // 240 - width >> 1 parses as (240 - width) / 2, since - binds before >>, which
                // centres the text on the 240-pixel screen.
                font.drawString(graphics, headline, 240 - headlineWidth >> 1, 266);
                font.drawString(graphics, subHeadline, 240 - subHeadlineWidth >> 1, 283);
            } else {
                // Before the own case is chosen the instructions box sits above the soft keys:
                // with 2 lines its top is 320 - 30 - 9 - 14 - 3 - 1 = 263 and its height 39.
                drawFramedList(graphics, textLines, 13, 320 - textLines.length * 15 - 9 - 14 - 3 - 1, 214, textLines.length * 15 + 9);
            }
        }
        
        if (headlineSliding) {
            drawHeadlineSlide(graphics);
            boxSprite.drawFrame(graphics, 107 + (caseGrid[gridRow][gridCol] - 1), caseX[caseGrid[gridRow][gridCol] - 1], caseY[caseGrid[gridRow][gridCol] - 1], 0, 0, 0);
        } else if (!caseOpening) {
            drawCursorPulse(graphics);
        } else {
            drawCaseOpening(graphics);
        }
    }

    /**
     * Slides the headline in from the left and the second line in from the right, 8 pixels per
     * frame each. At the centre it snaps both lines there, clears headlineSliding and sets boardTrackReady.
     */
    private void drawHeadlineSlide(Graphics graphics) {
        font.drawString(graphics, headline, headlineX, 266);
        font.drawString(graphics, subHeadline, subHeadlineX, 283);
        
        if (headlineX < 240 - headlineWidth >> 1) {
            headlineX += 8;
            subHeadlineX -= 8;
        } else {
            headlineSliding = false;
            boardTrackReady = true;
        }
        
        if (headlineX > 240 - headlineWidth >> 1 || !headlineSliding) {
            headlineX = 240 - headlineWidth >> 1;
            subHeadlineX = 240 - subHeadlineWidth >> 1;
            headlineSliding = false;
            boardTrackReady = true;
        }
    }

    /**
     * Draws the cursor case with frame 129 + index, 22 frames on from the plain case frames used
     * by drawBoardGrid, and pulse frame 151 + pulseFrame over it.
     */
    private static void drawCursorPulse(Graphics graphics) {
        boxSprite.drawFrame(graphics, 129 + (caseGrid[gridRow][gridCol] - 1), caseX[caseGrid[gridRow][gridCol] - 1], caseY[caseGrid[gridRow][gridCol] - 1], 0, 0, 0);
        boxSprite.drawFrame(graphics, 151 + pulseFrame, caseX[caseGrid[gridRow][gridCol] - 1], caseY[caseGrid[gridRow][gridCol] - 1], 0, 0, 0);
        
        // While pulseRunning is set, the overlay frame advances from 151 on every second call. When
        // pulseFrame reaches 6, it resets and waits until tickCount passes 10 before pulsing again.
        // tickCount is shared with other timers, so resetting it elsewhere changes that wait.
        if (151 + pulseFrame < 157 && pulseRunning) {
            if (tickCount++ >= 1) {
                tickCount = 0;
                ++pulseFrame;
            }
        } else {
            pulseRunning = false;
            pulseFrame = 0;
            
            if (tickCount++ > 10) {
                tickCount = 0;
                pulseRunning = true;
            }
        }
    }

    /**
     * Marks the case under the cursor opened. The first call makes it the own case and opens the
     * own-case text; later calls count the round down and go to the panel for the two lowest and
     * two highest amounts, or to the amount board otherwise.
     */
    private void revealTile() {
        tickCount = 0;
        slideOffset = 0;
        caseOpened[caseGrid[gridRow][gridCol] - 1] = true;
        // caseOpened is indexed by case number, while amountOpened is indexed by the value the case
        // holds.
        amountOpened[caseAmountIndex[caseGrid[gridRow][gridCol] - 1]] = true;
        
        // ownAmountIndex stays -1 until the first pick, so the first opened case becomes the player's
        // own. Its value goes to ownAmountIndex and its number to caseNumber, and remarkIndex 0..5 chooses
        // one of messages 83 to 88.
        if (ownAmountIndex == -1) {
            enterDealMode(4);
            ownAmountIndex = caseAmountIndex[caseGrid[gridRow][gridCol] - 1];
            caseNumber = caseGrid[gridRow][gridCol];
            textLines = null;
            
            remarkIndex = Math.abs(random.nextInt() % 6);
            // The remark is message 81, the case number and message 82, then '^' and message 83 +
            // remarkIndex, shown two lines at a time.
            loadPageText(81, caseGrid[gridRow][gridCol] + messages[82] + " ^ " + messages[83 + remarkIndex], 204, 2);
            tickCount = 0;
            onCaseChosen();
        } else {
            pageLines = 2;
            animTick = 0;
            lineIndex = 0;
            
            // Counting stops once roundNumber reaches 7. From the own case on, rounds open 5, 3,
            // 3, 3, 3 and 3 cases, 20 in all, which leaves the own case and one other.
            if (roundNumber < roundLengths.length) {
                --casesToOpen;
                
                // When the round's count runs out, the next length is loaded and roundOver marks the
                // round end. Otherwise the remaining-count title is rebuilt and measured for
                // centring, using message 79 for more than one case and 80 for exactly one.
                if (casesToOpen < 1) {
                    casesToOpen = roundLengths[roundNumber];
                    ++roundNumber;
                    roundOver = true;
                } else {
                    roundOver = false;
                    subHeadline = messages[78] + " " + casesToOpen + messages[casesToOpen > 1 ? 79 : 80];
                    subHeadlineWidth = font.stringWidth(subHeadline);
                }
                
                int type;
                // Amount indices 0 and 1 (1P and 10P) and 20 and 21 (£50000 and £100000) go to the
                // panel screen with a matching remark.
                if ((type = caseAmountIndex[caseGrid[gridRow][gridCol] - 1]) == 0 || type == 1 || type == 20 || type == 21) {
                    if (currentPanel == null) {
                        loadResourceFile("/DOND/s");
                        currentPanel = loadSprite(0, 0, null);
                        finishLoad();
                    }
                    
                    int msgIndex = 0;
                    enterDealMode(7);
                    
                    if (type == 21) {
                        // Only the top amount starts the panel animation at 120, 236;
                        // drawPanelScreen paints the panel while its visible flag is set.
                        currentPanel.startAnimation(0, 120, 236);
                    }
                    
                    if (type >= 20) {
                        msgIndex = 158 + Math.abs(random.nextInt() % 4);
                    } else if (type == 0) {
                        msgIndex = 162 + Math.abs(random.nextInt() % 3);
                    } else if (type == 1) {
                        msgIndex = 165 + Math.abs(random.nextInt() % 3);
                    }
                    
                    // Remark wrapped 216 px wide with every line shown.
                    loadPageText(msgIndex, "", 216, -1);
                } else {
                    enterDealMode(3);
                }
            }
        }
    }

    /**
     * Restarts the cursor pulse after a move.
     */
    private static void resetCursorPulse() {
        pulseFrame = 0;
        pulseRunning = true;
        tickCount = 0;
        repaintNeeded = true;
    }

    /**
     * Moves the cursor along its row by delta, wrapping at both ends and stepping over opened
     * cases by recursing with the same delta.
     */
    private void moveSelectionX(int delta) {
        resetCursorPulse();
        
        if (gridCol + delta > caseGrid[gridRow].length - 1) {
            gridCol = 0;
        } else if (gridCol + delta < 0) {
            gridCol = caseGrid[gridRow].length - 1;
        } else {
            gridCol += delta;
        }
        
        if (caseOpened[caseGrid[gridRow][gridCol] - 1]) {
            moveSelectionX(delta);
        } else {
            // Landing on the position held in previousRow and previousCol moves the cursor
            // vertically instead.
            if (previousRow == gridRow && previousCol == gridCol) {
                moveSelectionY(delta);
            }
        }
    }

    /**
     * Moves the cursor to another row by delta, wrapping top and bottom. A cursor on its row's
     * last case tries the new row's last case, then the one before; otherwise it takes the
     * unopened case nearest the old x. Rows with no unopened case are passed over by recursing.
     */
    private void moveSelectionY(int delta) {
        resetCursorPulse();
        int previousX = caseX[caseGrid[gridRow][gridCol] - 1];
        int rowLength = caseGrid[gridRow].length;
        boolean columnFound = true;
        
        if (gridRow + delta > rowCount - 1) {
            gridRow = 0;
        } else if (gridRow + delta < 0) {
            gridRow = rowCount - 1;
        } else {
            gridRow += delta;
        }
        
        // rowLength is the old row's length, read before gridRow changed.
        if (rowLength == gridCol + 1) {
            gridCol = caseGrid[gridRow].length - 1;
            
            if (caseOpened[caseGrid[gridRow][gridCol] - 1]) {
                gridCol--;
                
                if (caseOpened[caseGrid[gridRow][gridCol] - 1]) {
                    columnFound = false;
                }
            }
        } else {
            columnFound = false;
        }
        
        if (!rowHasUnopenedCase()) {
            // Before a fully opened row is skipped the column is clamped into it, using
            // previousCol when that fits, so the recursion reads a valid position.
            gridCol = caseGrid[gridRow].length - 1;
            
            if (previousCol < gridCol) {
                gridCol = previousCol;
            }
            
            moveSelectionY(delta);
        } else if (!columnFound) {
            // Pick the unopened case in the new row closest to the previous x position
            int bestDistance = maxRowWidth;
            
            for (int i = caseGrid[gridRow].length - 1; i >= 0; --i) {
                if (Math.abs(previousX - caseX[caseGrid[gridRow][i] - 1]) < bestDistance && !caseOpened[caseGrid[gridRow][i] - 1]) {
                    bestDistance = Math.abs(previousX - caseX[caseGrid[gridRow][i] - 1]);
                    gridCol = i;
                }
            }
        }
    }

    private static boolean rowHasUnopenedCase() {
        for (int x = 0; x < caseGrid[gridRow].length; ++x) {
            if (!caseOpened[caseGrid[gridRow][x] - 1]) {
                return true;
            }
        }
        
        return false;
    }

    /**
     * Picks a random unopened case for the cursor, retrying until it finds one; at least one case
     * must be unopened.
     */
    private static void pickRandomTile() {
        int row;
        int col;
        
        do {
            row = Math.abs(random.nextInt() % caseGrid.length);
            col = Math.abs(random.nextInt() % caseGrid[row].length);
        } while (caseOpened[caseGrid[row][col] - 1]);
        
        gridRow = row;
        gridCol = col;
    }

    private static int countUnopenedCases() {
        int unopened = 0;
        
        // Counting downward leaves lowestClosedCase at the lowest unopened index. With no case
        // left, it keeps its old value.
        for (int i = 21; i >= 0; --i) {
            if (!caseOpened[i]) {
                lowestClosedCase = i;
                ++unopened;
            }
        }
        
        return unopened;
    }

    /**
     * Offer from the remaining amounts, cut by a percentage that grows with each call.
     */
    private int computePrice()
    {
        // The own case is marked in caseOpened, so adding 1 counts it back among the cases still
        // in play.
        int casesLeft = (countUnopenedCases() + 1);

        // Amounts below index 3 are already in P. The rest are in pounds and are multiplied by 100
        // so the whole sum is in P. Each term is divided by casesLeft separately, so every term
        // truncates on its own.
        int offer = (prizeAmounts[(Math.abs(ownAmountIndex))] * (ownAmountIndex > 2 ? 100
                : 1)) / (casesLeft);

        // Covers all 22 entries, 0x15 down to 0, to match the two columns drawn by drawAmountGrid.
        // Entries set in amountOpened add 0.
        for (int i = 0x15; i >= 0; i--)
        {
            // Opened amounts multiply by 0. The own amount is marked in amountOpened too, which is
            // why the first term adds it. With £1 and £10 left and £10 in the own case: 1000 / 2 +
            // 100 / 2 = 550.
            offer += prizeAmounts[i] * (i < 3 ? 1 : 100) * (amountOpened[i] ? 0 : 1)
                    / (casesLeft);
        }

        // offerCutPercent is a whole percentage. With offer 10000 and offerCutPercent 1 the result is 9900;
        // the next call cuts 2%.
        int result = offer - (offer * offerCutPercent / 100);

        offerCutPercent++;
        // Offers above 100P are rounded down to whole pounds. Continuing the example with
        // offerCutPercent 5: 550 - 27 = 523, rounded to 500, shown as £5.
        if (result > 100)
        {
            result -= result % 100;
        }
        if (result == 0)
        {
            // A zero offer becomes 1P.
            result = 1;
        }
        // bestOffer keeps the largest offer returned so far.
        if (bestOffer < result)
        {
            bestOffer = result;
        }
        return result;
    }

    /**
     * Board keys: 2, 4, 6, 8 or the arrows move, 5 or fire selects, 18 pauses and 19 shows the
     * amount board. Action values are the digit plus 1, so action 5 is the 4 key.
     */
    private void handleKey()
    {
        // Keys are ignored while a reveal is running, while headlineSliding is set, or before stage 2.
        if (caseOpening || headlineSliding || gameStage <= 1)
        {
            return;
        }

        // Saved before the move; moveSelectionX compares against it, and drawCaseOpening reads it
        // to choose the track.
        previousRow = gridRow;
        previousCol = gridCol;

        switch (keyAction)
        {
            case 5:
            case 15:
                moveSelectionX(-1);
                return;

            case 3:
            case 13:
                moveSelectionY(-1);
                return;

            case 6:
            case 17:

                if (ownAmountIndex != -1)
                {
                    // Once the own case exists, selecting starts the opening in drawCaseOpening,
                    // which calls revealTile when it ends; the amount is also marked for the slide
                    // on the amount board.
                    caseOpening = true;
                    animIndex = 1;
                    tickCount = 0;
                    gameStage = 3;
                    dirX = 1;
                    // caseGrid holds 1-based values, hence the -1 before indexing caseAmountIndex.
                    slidingAmount = caseAmountIndex[caseGrid[gridRow][gridCol] - 1];
                    playTrack(10);
                } else
                {
                    // The first pick is revealed at once as the own case, with the glow overlay
                    // added and the current track stopped.
                    revealTile();
                    animFlags |= 0x20;
                    drawBackground = true;
                    stopSound();
                }

                previousRow = gridRow;
                previousCol = gridCol;
                repaintNeeded = true;
                return;

            case 9:
            case 14:
                moveSelectionY(1);
                return;

            case 7:
            case 16:
                moveSelectionX(1);
                return;

            case 18:
                openPauseMenu();
                return;

            case 19:
                // Shows the amount board with nothing sliding; updateInput returns from it on
                // action 19.
                slidingAmount = -1;
                tickCount = 0;
                enterDealMode(3);
                dirX = 1;
                slidingAmount = -1;
                break;

            default:
                break;
        }
    }

    /**
     * Amount board: dirX 1 still, dirX 2 with the opened amount animating on top and repainting
     * every tick.
     */
    private void drawScene(Graphics graphics)
    {
        if (dirX == 1)
        {
            clearScreen(graphics);
            drawAmountGrid(graphics);
        }

        if (dirX == 2)
        {
            clearScreen(graphics);
            drawAmountGrid(graphics);
            drawOpenedAmount(graphics);
            repaintNeeded = true;
        }
    }

    /**
     * Draws 11 rows of two tags, 27 px apart from y 7: amounts 0..10 on the left with bars at x
     * 14..103, amounts 11..21 on the right with bars at 136..225. Opened amounts are pushed 95 px
     * outward, and the amount being slid is left for drawOpenedAmount.
     */
    private void drawAmountGrid(Graphics graphics)
    {
        int xOffset;
        int y = 7;

        drawStandardBackdrop(graphics);

        for (int idx = 0; idx < 0x0b; idx++)
        {
            xOffset = 0;

            if (idx != slidingAmount)
            {
                // Opened amounts, other than ownAmountIndex, are drawn shifted 95 pixels outward. This
                // is the same distance the selected amount slides in drawOpenedAmount.
                if (amountOpened[idx] && idx != ownAmountIndex)
                {
                    xOffset = -0x5f;
                }

                // Amounts below index 3 are in pence; the right column holds only pound amounts.
                String label = idx < 3
                        ? new StringBuffer().append(prizeAmounts[idx]).append(
                        "P").toString()
                        : new StringBuffer().append("\u00A3").append(
                                prizeAmounts[idx]).toString();

                drawAmountTag(graphics, idx, xOffset, y, xOffset + 14,
                        label, 0);
            } else
            {
                // The selected amount is not drawn here. Its row is stored in slideY so
                // drawOpenedAmount can draw it at the same height afterwards in the same frame.
                slideY = y;
            }

            int rightOffset = 0xf0;

            if ((idx + 0x0b) != slidingAmount)
            {
                if (amountOpened[(idx + 0x0b)] && ((idx + 0x0b) != ownAmountIndex))
                {
                    // 335 is 95 px right of 240, matching the left column's -95.
                    rightOffset = 0x14f;
                }

                String label = new StringBuffer().append("\u00A3").append(
                        prizeAmounts[(idx + 0x0b)]).toString();

                drawAmountTag(graphics, (idx + 0x0b), rightOffset, y,
                        rightOffset - 0x5a - 14, label, 1);
            } else
            {
                slideY = y;
            }

            y += 0x1b;
        }

        // A case opened from the board (stage 3) switches to dirX 2 so the next draw starts the
        // slide; stages 1 and 2 mean the board is only being viewed and show its soft keys.
        if (gameStage != 2 && gameStage != 1)
        {
            if (gameStage == 3)
            {
                dirX = 2;
                repaintNeeded = true;
            }
        } else
        {
            drawSoftKeyLabels(graphics, 0x2a, 0x25);
        }
    }

    /**
     * Draws the opened amount: through animStep 5 its bar alternates between the column's end
     * colours, then it moves out by slideOffset, capped at 95 px. At 50 px a left tag sits at -50
     * with its bar at -36; a right one at 290.
     */
    private void drawOpenedAmount(Graphics graphics)
    {
        int bgIndex = slidingAmount;
        int xOffset;

        if ((xOffset = slideOffset) > 0x5f)
        {
            xOffset = 0x5f;
        }

        if (animStep <= 5)
        {
            if (slidingAmount < 0x0b)
            {
                bgIndex =
                        animStep % 2 == 0 ? 0 : 10;
            } else
            {
                bgIndex =
                        animStep % 2 == 0 ? 0x0b : 0x15;
            }
        }

        if (slidingAmount < 0x0b)
        {
            String label = slidingAmount < 3
                    ? new StringBuffer().append(prizeAmounts[slidingAmount])
                    .append("P").toString()
                    : new StringBuffer().append("\u00A3").append(
                            prizeAmounts[slidingAmount]).toString();

            drawAmountTag(graphics, bgIndex, -xOffset, slideY,
                    -xOffset + 14, label, 0);
        } else
        {
            String label = new StringBuffer().append("\u00A3").append(
                    prizeAmounts[slidingAmount]).toString();

            drawAmountTag(graphics, bgIndex, 0xf0 + xOffset, slideY,
                    0xf0 + xOffset - 0x5a - 14, label, 1);
        }
    }

    /**
     * Draws one tag: a 90 by 15 bar in the amount's palette colour at barX, the cash sprite at
     * tagX with side 0 for the left column and 1 for the right, and the formatted label.
     */
    private void drawAmountTag(Graphics graphics, int bgIndex, int
            tagX, int tagY, int barX, String label, int side)
    {
        graphics.setColor(palette[bgIndex]);
        graphics.fillRect(barX, tagY + 3, 0x5a, 15);
        cashSprite.drawFrame(graphics, 0, tagX, tagY, side, 0, 0);

        // The label is centred on the 90-pixel bar at barX + 45.
        labelFont.drawString(graphics, formatCurrency(label), barX + 45
                - (labelFont.stringWidth(formatCurrency(label)) >> 1), tagY + 10 - 5);
    }

    /**
     * Loads the round summary: opened count, message 90 and a remark from pickRoundComment, two
     * lines at a time. After round one 16 cases are unopened besides the own, so casesLeft is 17
     * and the count reads 5.
     */
    private void showMessage()
    {
        int casesLeft = (countUnopenedCases() + 1);
        int casesOpened = (0x16 - casesLeft);
        loadPageText(0x59, new StringBuffer().append(casesOpened).append(
                messages[90]).append("^").append(pickRoundComment()).toString(), 0xcc, 2);
        lowAmountOpened = false;
        highAmountOpened = false;
    }

    /**
     * Runs the amount slide: animStep 0..5 advance every 4 ticks for the flash, then the tag moves
     * 5 px a tick to 95 (19 ticks), waits 12 ticks, and leaves for the board or, at a round end,
     * the offer screen.
     */
    private void updateRound()
    {
        if (dirX == 2)
        {
            if (animStep > 5)
            {
                if (slideOffset < 0x5f)
                {
                    slideOffset += 5;
                    tickCount = 0;
                } else if (tickCount++ > 10)
                {
                    slideOffset = 0;
                    tickCount = 0;
                    slideY = 0;
                    animStep = 0;
                    // roundOver picks the next step: either back to case selection, or the offer
                    // screen with a freshly computed price. computePrice also raises the cut for
                    // the following offer.
                    if (!roundOver)
                    {
                        enterDealMode(2);
                        prepareNextPick();
                        gameStage = 1;
                    } else
                    {
                        showMessage();
                        tickCount = 0;
                        slidingAmount = -1;
                        enterDealMode(4);
                        prepareNextPick();
                        dirY = 2;
                        bankOffer = computePrice();
                    }
                }
            } else if (tickCount++ > 2)
            {
                animStep++;
                tickCount = 0;
            }
        }
    }

    /**
     * Resets the opening animation and puts the cursor on a random unopened case for the next
     * pick.
     */
    private void prepareNextPick()
    {
        animIndex = 1;
        numberFrameOffset = 0;
        pickRandomTile();
    }

    /**
     * Amount board keys: during the slide a confirm skips the flash; on the still board action 19
     * returns to the offer in dirY 8 or 10, or to the case board.
     */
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
            tickCount = 0;
            slideY = 0;

            if (dirY == 8 || dirY == 10)
            {
                enterDealMode(4);
                return;
            }

            if (gameStage == 2 || gameStage == 1)
            {
                enterDealMode(2);
                gameStage = 1;
            }
        }
    }

    /**
     * Draws upper-cased text with boxSprite glyphs, 1 px apart, widths read from frame 46 + glyph.
     * Spaces and '^' are skipped without moving x.
     */
    private static void drawText(Graphics graphics, String string, int x,
                                 int y)
    {
        char[] chars = string.toUpperCase().toCharArray();

        for (int idx = 0; idx < string.length(); idx++)
        {
            int glyph = boxSprite.charIndex(chars[idx]);

            if (chars[idx] != ' ' && chars[idx] != '^')
            {
                int width = boxSprite.frameWidth(46 + glyph);
                boxSprite.drawSprite(graphics, 0, glyph, x, y, 0, 0, 0);
                x += width + 1;
            }
        }
    }

    /**
     * Sum of glyph widths plus 1 for every character, spaces included.
     */
    private static int measureText(String string)
    {
        char[] chars = string.toUpperCase().toCharArray();
        int width = 0;

        for (int idx = 0; idx < string.length(); idx++)
        {
            width += boxSprite.frameWidth(46 + boxSprite.charIndex(chars[idx]))
                    + 1;
        }

        return width;
    }

    /**
     * Offer screens of dealMode 4, chosen by dirY; every branch ends with the blinking prompt.
     */
    private void drawGame(Graphics graphics)
    {
        // The "/DOND/ab" sprite is loaded on first draw only and then kept.
        if (abSprite == null)
        {
            loadResourceFile("/DOND/ab");
            abSprite = loadSprite(0, 0, null);
            finishLoad();
        }

        drawStudioBackdrop(graphics);
        // The own case number is centred on x 182 at y 272; the dirY 1 and 2 branch draws it again
        // after the overlay so it stays on top.
        drawText(graphics, new StringBuffer().append("").append(caseNumber).toString(),
                0xb6 - (measureText(new StringBuffer().append("").append(caseNumber).toString()) >> 1), 0x110);

        if (dirY == 1 || dirY == 2)
        {
            tipShown = false;

            if (textLines != null)
            {
                drawFramedBox(graphics, boxX, boxY, bannerWidth, bannerHeight);
            }

            // animFlags == 1 compares the whole value, not just bit 1.
            if (dirY == 2 || animFlags == 1)
            {
                boardSprite.drawFrame(graphics, 0, 0x78, 0xa0, 0, 0, 0);
            }

            boardSprite.drawFrame(graphics, 0x14, 0x78, 0xa0, 0, 0, 0);
            renderFrameOverlay(graphics);
            drawText(graphics, new StringBuffer().append("").append(caseNumber).toString(),
                    0xb6 - (measureText(new StringBuffer().append("").append(caseNumber).toString()) >> 1), 0x110);
            drawSoftKeyLabels(graphics, 0x28, 0x27);
        } else if (dirY == 3)
        {
            renderFrameOverlay(graphics);

            // animFlags is exactly 0x40 after the ticker ends or after the 5 key answers the call,
            // so the call text loads on the first draw after that.
            if (animFlags == 0x40)
            {
                showBankCallText();
            }

            repaintNeeded = true;
        } else if (dirY == 4)
        {
            renderFrameOverlay(graphics);

            // The strobe ends with animFlags 1; only then does the screen move on to the swap
            // choice or the offer reveal. The 5 key jumps there early in handleInput.
            if (animFlags == 1)
            {
                if (twoBoxesLeft)
                {
                    startSwapChoice();
                } else
                {
                    loadPageText(0x7a, new StringBuffer().append("^").append(
                            messages[123]).toString(), 0xcc, -1);
                    dirY = 7;
                }

                overlayFrame = 0;
                animFlags = 1;
            }

            repaintNeeded = true;
        } else if (dirY == 7)
        {
            boardSprite.drawFrame(graphics, 0, 0x78, 0xa0, 0, 0, 0);
            boardSprite.drawFrame(graphics, 0x14, 0x78, 0xa0, 0, 0, 0);
            drawSoftKeyLabels(graphics, 0x28, 0x2a);
            renderFrameOverlay(graphics);

            if (offerRevealStep < 1)
            {
                if (textLines != null)
                {
                    drawFramedBox(graphics, boxX, boxY, bannerWidth, bannerHeight);
                }
            } else
            {
                drawTiledFrame(graphics, 0x12, 0x24, 0xcc, 0x36);
                String label;

                // Offers under 100P are shown in pence, others in whole pounds.
                label = bankOffer < 100 ? new StringBuffer().append(
                        bankOffer).append("P").toString()
                        : new StringBuffer().append("\u00A3").append(
                                bankOffer / 100).toString();

                String text = formatCurrency(label);
                int last;
                int x;

                // offerLastChar is the last character index. tickOfferScreen reveals one more character
                // from the right every 30 ticks until offerRevealIndex passes this.
                offerLastChar = last = text.length() - 1;
                // (240 + width) >> 1 is the right edge of the centred label, since + binds before
                // >>; characters are drawn leftward from there, last one first.
                x = 0xf0 + measureText(label) >> 1;

                for (int idx = 0; idx <= offerRevealIndex; idx++)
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

            drawSoftKeyLabels(graphics, 0x28, 0x27);
            boardSprite.drawFrame(graphics, 0, 0x78, 0xa0, 0, 0, 0);
            boardSprite.drawFrame(graphics, 0x14, 0x78, 0xa0, 0, 0, 0);
            renderFrameOverlay(graphics);

            // Waits until the comment's loops have played, then 62 more draws, before endRound.
            if (animTick >= 2 * pageLines && tickCount++ > 60)
            {
                endRound();
            }

            repaintNeeded = true;
        } else if (dirY == 5)
        {
            tipShown = true;

            if (textLines != null)
            {
                drawFramedBox(graphics, boxX, boxY, bannerWidth, bannerHeight);
            }

            boardSprite.drawFrame(graphics, tickerFrames[
                    tickerFrames.length - 1], 0x78, 0xa0, 0, 0, 0);
            // overlayFrame is left at the last index of tickerFrames, matching the frame just drawn.
            overlayFrame = tickerFrames.length - 1;
            drawSoftKeyLabels(graphics, 0x28, 0x27);
            renderFrameOverlay(graphics);
        } else if (dirY == 8)
        {
            boardSprite.drawFrame(graphics, 0, 0x78, 0xa0, 0, 0, 0);
            boardSprite.drawFrame(graphics, 0x14, 0x78, 0xa0, 0, 0, 0);
            // Offer panel: a filled band behind the button sprite, with the offer right-aligned to
            // x 215.
            graphics.setColor(highlightColors[10]);
            graphics.fillRect(7, 0x1e, 0xd1, 0x34);
            buttonSprite.drawFrame(graphics, 0, 7, 0x1e, 0, 0, 0);

            String label;

            label = bankOffer < 100 ? new StringBuffer().append(bankOffer)
                    .append("P").toString() : new StringBuffer().append(
                    "\u00A3").append(bankOffer / 100).toString();

            String text = formatCurrency(label);
            offerFont.drawString(graphics, text, 0xd7
                            - offerFont.stringWidth(text), 0x31);
            buttonSprite.drawFrame(graphics, 7, 0x5d, 0xc1, 0, 0, 0);
            buttonSprite.drawFrame(graphics, 0x0e, 0x69, 0xa5, 0, 0, 0);
            drawSoftKeyLabels(graphics, 0x28, 0x29);
            highlightIndex = nextBlinkColor(highlightIndex);

            // The selected button gets the cycling colour and its blink frame; the other stays
            // plain.
            if (declineSelected)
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
                    // After a confirm to play on, the button alternates palette 11 and 21 with
                    // animStep advancing every 7 draws; at step 6 the decision comment loads in
                    // dirY 9.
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
                        tickCount = 0;
                        drawBackground = true;
                        loadPageText(-1, pickDecisionComment(), 0xcc, -1);
                    }

                    if (tickCount++ > 5)
                    {
                        animStep++;
                        tickCount = 0;
                    }

                    blinkPhase = 0;
                    repaintNeeded = true;
                }

                buttonSprite.drawFrame(graphics, 3, 0, 0xa0, 0, 0, 0);
                buttonSprite.drawFrame(graphics, 5 + blinkPhase, 0x90, 0xa0, 0,
                        0, 0);
            } else
            {
                graphics.setColor(highlightColors[7]);
                graphics.fillRect(0x91, 0xa1, 0x58, 25);
                graphics.setColor(highlightColors[highlightIndex - 1]);
                graphics.fillRect(7, 0xa1, 0x58, 25);
                buttonSprite.drawFrame(graphics, 1 + blinkPhase, 0, 0xa0, 0, 0, 0);
                buttonSprite.drawFrame(graphics, 4, 0x90, 0xa0, 0, 0, 0);
            }

            // Restarts track 2 unless a confirm is pending or track 7 is playing.
            if (currentTrack != 2 && !confirmPending && dirY != 10 && currentTrack != 7)
            {
                playTrack(2);
            }
        } else if (dirY == 10)
        {
            if (textLines != null)
            {
                drawFramedBox(graphics, boxX, boxY, bannerWidth, bannerHeight);
            }

            boardSprite.drawFrame(graphics, 0, 0x78, 0xa0, 0, 0, 0);
            boardSprite.drawFrame(graphics, 0x14, 0x78, 0xa0, 0, 0, 0);
            highlightIndex = nextBlinkColor(highlightIndex);
            renderFrameOverlay(graphics);

            // Same layout as dirY 8 with narrower buttons at x 7 and 172.
            if (declineSelected)
            {
                graphics.setColor(highlightColors[1]);
                graphics.fillRect(7, 0xa1, 0x3d, 25);
                graphics.setColor(highlightColors[highlightIndex + 5 - 1]);
                graphics.fillRect(0xac, 0xa1, 0x3d, 25);
                buttonSprite.drawFrame(graphics, 0x0a, 0, 0xa0, 0, 0, 0);
                buttonSprite.drawFrame(graphics, 0x0c + blinkPhase, 0xac,
                        0xa0, 0, 0, 0);
            } else
            {
                graphics.setColor(highlightColors[7]);
                graphics.fillRect(0xac, 0xa1, 0x3d, 25);
                graphics.setColor(highlightColors[highlightIndex - 1]);
                graphics.fillRect(7, 0xa1, 0x3d, 25);
                buttonSprite.drawFrame(graphics, 8 + blinkPhase, 0, 0xa0, 0, 0, 0);
                buttonSprite.drawFrame(graphics, 0x0b, 0xac, 0xa0, 0, 0, 0);
            }

            buttonSprite.drawFrame(graphics, 0x0e, 0x69, 0xa5, 0, 0, 0);
            drawSoftKeyLabels(graphics, 0x28, 0x29);
        }

        drawBlinkPrompt(graphics);
    }

    /**
     * Studio background: frame 1 from dirY 3 on except dirY 9, frame 2 otherwise, and frame 0 over
     * it.
     */
    private void drawStudioBackdrop(Graphics graphics)
    {
        clearScreen(graphics);

        if (dirY >= 3 && dirY != 9)
        {
            abSprite.drawFrame(graphics, 1, 0x78, 0xa0, 0, 0, 0);
        } else
        {
            abSprite.drawFrame(graphics, 2, 0x78, 0xa0, 0, 0, 0);
        }

        abSprite.drawFrame(graphics, 0, 0x78, 0xa0, 0, 0, 0);
    }

    private void continueAfterNoDeal()
    {
        animStep = 0;
        confirmPending = false;
        int casesLeft = (countUnopenedCases() + 1);

        // With two cases left, the player's and one other, the bank calls with twoBoxesLeft set; any
        // other count starts the next round at once.
        if (casesLeft == 2)
        {
            currentPanel = null;
            drawBackground = true;
            twoBoxesLeft = true;
            startBankCall();
            overlayFrame = 0;
            animFlags = 8;
            repaintNeeded = true;
        } else
        {
            startRound();
        }
    }

    /**
     * Starts the bank call stage with track 6; callers set the overlay bits.
     */
    private void startBankCall()
    {
        dirY = 3;
        playTrack(6);
    }

    /**
     * Enters the swap choice, dirY 10, with message 142 and the bit-1 loop overlay.
     */
    private void startSwapChoice()
    {
        animFlags = 1;
        tickCount = 0;
        loopFrame = 0;
        animTick = 0;
        frameTicks = 0;
        dirY = 10;
        drawBackground = true;
        loadPageText(0x8e, "", 0xcc, -1);
    }

    /**
     * Returns the next value of a 1..5 ping-pong: 1, 2, 3, 4, 5, 4, 3, 2, 1, 1, 2 and on. The
     * bottom value shows twice because the downward test fires one call after reaching 1.
     */
    private int nextBlinkColor(int highlight)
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

    private void advanceOwnCaseText()
    {
        tickCount = 0;

        // Shows the next page of pageLines lines if one remains; otherwise it starts the game.
        // textLines must not be null here.
        if (lineIndex + pageLines < textLines.length)
        {
            lineIndex += pageLines;
            animTick = 0;

            // For remark 1 the last page is one line and the box is shrunk to fit, keeping its
            // bottom at y 86.
            if (remarkIndex == 1 && (lineIndex + pageLines >= textLines.length))
            {
                pageLines = 1;
                bannerHeight = pageLines * 15 + 9;
                boxY = 90 - bannerHeight - 1 - 3;
            }
        } else
        {
            trackDelay = 0;
            startRound();
        }

        repaintNeeded = true;
    }

    /**
     * Pages the round summary every 32 ticks or on a key; after the last page the bank call
     * starts.
     */
    private void advanceRoundSummary()
    {
        tickCount = 0;

        if (lineIndex + pageLines < textLines.length)
        {
            animTick = 0;
            lineIndex += pageLines;

            // A five-line summary shows its last three lines together after the first two.
            if (textLines.length == 5)
            {
                pageLines = 3;
                bannerHeight = pageLines * 15 + 9;
                boxY = 90 - bannerHeight - 1 - 3;
            }
        } else
        {
            drawBackground = true;
            startBankCall();
            animFlags = 8;
        }

        repaintNeeded = true;
    }

    /**
     * Loads one of messages 113..121 shown one line at a time and switches to dirY 5; tickCount
     * starts at 1 for advanceBankCallText's wait.
     */
    private void showBankCallText()
    {
        tickCount = 1;
        loadPageText(0x71 + Math.abs(random.nextInt()) % 9, "", 0xcc, 1);
        dirY = 5;
        stopSound();
        overlayFrame = 0;
        repaintNeeded = true;
    }

    /**
     * Starts a round on the board: the title enters from the left and the count line from x 250 on
     * the right, and board keys wait until drawHeadlineSlide centres them.
     */
    private void startRound()
    {
        trackDelay = 0;
        animFlags = 1;
        overlayFrame = 0;
        frameTicks = 0;
        headlineSliding = true;
        gameStage = 1;
        enterDealMode(2);
        subHeadline = new StringBuffer().append(messages[78]).append(" ").append(
                casesToOpen).append(messages[79]).toString();
        subHeadlineWidth = font.stringWidth(subHeadline);
        subHeadlineX = 250;
        headline = new StringBuffer().append(messages[77]).append(" ").append(
                roundNumber).toString();
        headlineWidth = font.stringWidth(headline);
        // Worked example: with subHeadlineWidth 100 and headlineWidth 60 this gives -10 - 40 - 30 = -80.
        headlineX = -10 - (subHeadlineWidth - headlineWidth) - headlineWidth / 2;
        textLines = null;
        blinkPhase = 0;
        pulseFrame = 0;
        declineSelected = true;
        dirY = 2;
        boardSprite.visible = false;
        repaintNeeded = true;
    }

    /**
     * Goes to the result screen without a deal: winnings become the own amount in pence, and the
     * final case opening runs in dealMode 9.
     */
    private void startFinalReveal()
    {
        if (ownAmountIndex > 2)
        {
            winnings = prizeAmounts[ownAmountIndex] * 100;
        } else
        {
            winnings = prizeAmounts[ownAmountIndex];
        }

        twoBoxesLeft = false;
        roundOver = false;
        animIndex = 1;
        caseOpening = true;
        loopFrame = 0;
        animTick = 0;
        tickCount = 0;
        enterDealMode(9);
        recordPending = true;
        buttonSprite = null;
        dirY = 1;
        tickCount = 0;
    }

    /**
     * Per-tick side of the offer screens: text paging in dirY 1 and 2, the call text in 5, the
     * offer reveal in 7 and button blinking in 8 and 10.
     */
    private void tickOfferScreen()
    {
        if (dirY == 1)
        {
            if (tickCount++ > 30)
            {
                // The own-case text turns a page every 32 ticks.
                advanceOwnCaseText();
            }

            // The track switch starts from the second tick of dirY 1. trackDelay is then held at 2.
            if (trackDelay++ >= 1 && currentTrack != 0)
            {
                playTrack(0);
                trackDelay = 2;
            }
        } else if (dirY == 2)
        {
            if (tickCount++ > 30)
            {
                advanceRoundSummary();
            }
        } else if (dirY == 5)
        {
            advanceBankCallText();
        } else if (dirY == 7)
        {
            // Offer reveal in four steps: more than 20 ticks on message 122 with 123, then message
            // 124 replaces it, then one more offer character every 30 ticks from the right, and 30
            // ticks after the last the deal buttons load and dirY 8 begins.
            if (offerRevealStep < 1)
            {
                if (tickCount++ > 20)
                {
                    tickCount = 1;
                    offerRevealStep++;
                    textLines = null;
                    textLines = smallFont.wrapText(messages[123 + offerRevealStep],
                            0xcc);
                    animTick = 0;
                    pageLines = textLines.length;
                    repaintNeeded = true;
                }
            } else if (offerRevealStep == 1)
            {
                tickCount = 1;
                animTick = 0;
                offerRevealStep++;
                repaintNeeded = true;
            } else if (offerRevealStep == 2)
            {
                // tickCount restarts at 1, so this fires once every 30 ticks.
                if (tickCount++ % 30 == 0)
                {
                    offerRevealIndex++;
                    tickCount = 1;

                    if (offerRevealIndex > offerLastChar)
                    {
                        offerRevealStep++;
                        offerRevealIndex--;
                    }

                    repaintNeeded = true;
                }
            } else if (tickCount++ % 30 == 0)
            {
                offerRevealIndex = 0;
                offerRevealStep = 0;
                offerLastChar = 0;
                dirY = 8;
                drawBackground = true;
                // The sprites must be read between loadResourceFile and finishLoad. offerFont
                // only has the glyphs listed in its string.
                loadResourceFile("/DOND/bo");
                buttonSprite = loadSprite(0, 0, null);
                offerFont = loadSprite(1, 0, "\u00A30123456789,P.");
                finishLoad();
                setRepaintDelay(3);
                repaintNeeded = true;
            }
        } else if (dirY == 8)
        {
            blinkDealButtons();
        } else if (dirY == 10)
        {
            blinkByFrame();
        }
    }

    /**
     * Keys of the offer screens by dirY; action 18 opens the pause menu in most stages.
     */
    private void handleInput() {
        if (dirY == 1) {
            if (keyAction == 18) {
                openPauseMenu();
            } else if (keyAction == 17 || keyAction == 6) {
                advanceOwnCaseText();
            } else if (keyAction == 19) {
                startRound();
            }
        } else if (dirY == 2) {
            if (keyAction == 18) {
                openPauseMenu();
            } else if (keyAction == 17 || keyAction == 6) {
                advanceRoundSummary();
            } else if (keyAction == 19) {
                drawBackground = true;
                startBankCall();
                animFlags = 8;
                repaintNeeded = true;
            }
        } else if (dirY == 3) {
            // The call is answered only with the 5 key (action 6), not with fire.
            if (keyAction == 6) {
                resetSubFrame();
                animFlags = 64;
                drawBackground = true;
                boardSprite.visible = false;
            }
        } else if (dirY == 4) {
            // Also the 5 key only: it skips the rest of the strobe.
            if (keyAction == 6) {
                if (twoBoxesLeft) {
                    startSwapChoice();
                } else {
                    loadPageText(122, new StringBuffer().append("^").append(messages[123]).toString(), 204, -1);
                    dirY = 7;
                }
                overlayFrame = 0;
                animFlags = 1;
                drawBackground = true;
            }
        } else if (dirY == 5) {
            if (tipShown) {
                if (keyAction == 18) {
                    openPauseMenu();
                } else if (keyAction == 19) {
                    // Setting lineIndex past the end and tickCount to 21 makes advanceBankCallText take
                    // its end branch on this call, so the text is skipped and dirY becomes 4 at
                    // once.
                    lineIndex = textLines.length + 1;
                    tickCount = 21;
                    advanceBankCallText();
                } else if (keyAction == 6 || keyAction == 17) {
                    // Setting tickCount to 21 makes advanceBankCallText turn the page on this call
                    // instead of waiting another 21 ticks.
                    tickCount = 21;
                    advanceBankCallText();
                }
            }
        } else if (dirY == 7) {
            if (keyAction == 18) {
                openPauseMenu();
            }
        } else if (dirY == 8) {
            if (!confirmPending) {
                handleDealChoiceKey();
            }
        } else if (dirY == 10) {
            handleSwapChoiceKey();
        } else if (dirY == 9) {
            if (keyAction == 18) {
                openPauseMenu();
            } else if (keyAction == 19 || keyAction == 6 || keyAction == 17) {
                endRound();
            }
        }
    }

    /**
     * After the decision comment: a taken deal goes to the result screen, otherwise play
     * continues.
     */
    private void endRound() {
        tickCount = 0;
        if (dealTaken) {
            currentPanel = null;
            tickCount = 0;
            animTick = 0;
            loopFrame = 0;
            enterDealMode(9);
            recordPending = true;
        } else {
            continueAfterNoDeal();
        }
    }

    /**
     * Pages through textLines pageLines lines at a time, and only after more than 20 calls since
     * the last page. Once no full page remains, it switches to state 4 with overlay bit 0x10.
     */
    private static void advanceBankCallText() {
        if ((lineIndex + pageLines) < textLines.length) {
            if (tickCount++ > 20) {
                lineIndex += pageLines;
                tickCount = 0;
                animFlags = 64;
                animTick = 0;
                pageLines = 1;
                repaintNeeded = true;
            }
        } else if (tickCount++ > 20) {
            tickCount = 0;
            repaintNeeded = true;
            dirY = 4;
            overlayFrame = 0;
            animFlags = 16;
        }
    }

    /**
     * Flips blinkPhase on every eighth call: the counter runs 0..6 without effect, and the check 7
     * > 6 flips it. It shares blinkPhase with blinkByFrame but uses tickCount as its counter.
     */
    private static void blinkDealButtons() {
        if (tickCount++ > 6) {
            tickCount = 0;
            if (blinkPhase == 0) {
                blinkPhase = 1;
            } else {
                blinkPhase = 0;
            }
            repaintNeeded = true;
        }
    }

    private void handleDealChoiceKey() {
        repaintNeeded = true;
        // These four codes toggle declineSelected. That flag also picks which of the two confirm
        // branches below runs.
        if ((keyAction == 5) || (keyAction == 7) || (keyAction == 15) || (keyAction == 16)) {
            declineSelected = !declineSelected;
        } else if (keyAction == 19) {
            // Action 19 shows the amount board; updateInput brings it back to dirY 8.
            tickCount = 0;
            enterDealMode(3);
            gameStage = 2;
            dirX = 1;
        } else if (keyAction == 18) {
            openPauseMenu();
        } else if (keyAction == 17 || keyAction == 6) {
            if (declineSelected) {
                confirmPending = true;
                repaintNeeded = true;
                tickCount = 0;
                animTick = 2 * textLines.length;
                if (currentTrack != 7) {
                    playTrack(7);
                }
            } else {
                currentPanel = null;
                // Taking the deal stores the offer as winnings and moves to the comment in dirY 9
                // with track 8.
                winnings = bankOffer;
                dealTaken = true;
                animIndex = 1;
                tickCount = 0;
                dirY = 1;
                buttonSprite = null;
                caseOpening = true;
                dirY = 9;
                tickCount = 0;
                drawBackground = true;
                loadPageText(-1, pickDecisionComment(), 204, -1);
                if (currentTrack != 8) {
                    playTrack(8);
                }
            }
        }
    }

    /**
     * Same eight-call toggle as blinkDealButtons, but counted with frameTicks.
     */
    private static void blinkByFrame() {
        if (frameTicks++ > 6) {
            frameTicks = 0;
            if (blinkPhase == 0) {
                blinkPhase = 1;
            } else {
                blinkPhase = 0;
            }
            repaintNeeded = true;
        }
    }

    /**
     * Swap choice keys: the same toggle as the deal buttons, 19 for the amount board, and confirm
     * for the final reveal.
     */
    private void handleSwapChoiceKey() {
        repaintNeeded = true;
        if ((keyAction == 5) || (keyAction == 7) || (keyAction == 15) || (keyAction == 16)) {
            declineSelected = !declineSelected;
        } else if (keyAction == 19) {
            tickCount = 0;
            gameStage = 2;
            enterDealMode(3);
            dirX = 1;
            drawBackground = true;
        } else if (keyAction == 18) {
            openPauseMenu();
        } else if (keyAction == 17 || keyAction == 6) {
            // When the flag is off, the offer comes from the selected case. caseNumber is
            // one-based, so lowestClosedCase 0 shows as case 1.
            if (!declineSelected) {
                // Here lowestClosedCase is the only unopened case besides the own one, set by
                // countUnopenedCases in continueAfterNoDeal.
                ownAmountIndex = caseAmountIndex[lowestClosedCase];
                caseNumber = lowestClosedCase + 1;
            }
            startFinalReveal();
        }
    }

    /**
     * Plays every overlay sequence whose bit is set, in a fixed order, each stepping its own
     * index; sequences that end change animFlags for the next call.
     */
    private void renderFrameOverlay(Graphics g) {
        if ((animFlags & 0x80) != 0) {
            animFlags = 1;
            repaintNeeded = true;
        }
        if ((animFlags & 2) != 0) {
            // overlayFrame indexes both a frame table and its duration table. Each pair must keep
            // the same length: blinkFrames/blinkDurations 3, sparkFrames/sparkDurations 3,
            // glowFrames/glowDurations 14, tickerFrames/tickerDurations 11, strobeFrames/strobeDurations 6.
            // overlayFrame is shared, so it must be reset to 0 before another sequence starts.
            boardSprite.drawFrame(g, blinkFrames[overlayFrame], 120, 160, 0, 0, 0);
            advanceBlinkFrame();
        }
        if ((animFlags & 4) != 0) {
            boardSprite.drawFrame(g, sparkFrames[overlayFrame], 120, 160, 0, 0, 0);
            advanceSparkFrame();
        }
        if ((animFlags & 0x20) != 0) {
            boardSprite.drawFrame(g, glowFrames[overlayFrame], 120, 160, 0, 0, 0);
            advanceGlowFrame();
        }
        if ((animFlags & 1) != 0) {
            boardSprite.drawSprite(g, 19, loopFrame, 120, 160, 0, 0, 0);
            advanceSubFrame();
        }
        if ((animFlags & 0x40) != 0) {
            boardSprite.drawFrame(g, loopFrames[loopFrame], 120, 160, 0, 0, 0);
            advanceSubFrame();
        }
        if ((animFlags & 8) != 0) {
            boardSprite.drawFrame(g, tickerFrames[overlayFrame], 120, 160, 0, 0, 0);
            advanceTickerFrame();
        }
        if ((animFlags & 0x10) != 0) {
            boardSprite.drawFrame(g, strobeFrames[overlayFrame], 120, 160, 0, 0, 0);
            advanceStrobeFrame();
        }
    }

    /**
     * loopFrame cycles 0..2, moving on after 17 calls. Each wrap counts one loop in animTick
     * until it reaches 2 * pageLines. In introPage 65 the last loop also adds the blink overlay.
     */
    private static void advanceSubFrame() {
        if (animTick < 2 * pageLines) {
            if (tickCount++ > 15) {
                loopFrame++;
                tickCount = 0;
            }

            if (loopFrame > 2) {
                animTick++;
                loopFrame = 0;
                if (introPage == 65) {
                    if (animTick >= 2 * pageLines) {
                        animFlags |= 2;
                    }
                }
            }
        }

        repaintNeeded = true;
    }

    private static void advanceBlinkFrame() {
        if (frameTicks++ > blinkDurations[overlayFrame]) {
            overlayFrame++;
            if (overlayFrame > (blinkFrames.length - 1)) {
                animFlags = 1;
                overlayFrame = 0;
            }
            frameTicks = 0;
        }
        repaintNeeded = true;
    }

    /**
     * Loops the spark frames until another value replaces animFlags.
     */
    private static void advanceSparkFrame() {
        if (frameTicks++ > sparkDurations[overlayFrame]) {
            overlayFrame++;
            if (overlayFrame > (sparkDurations.length - 1)) {
                overlayFrame = 0;
            }
            frameTicks = 0;
        }
        repaintNeeded = true;
    }

    /**
     * Plays the glow frames once, then returns to the bit-1 loop.
     */
    private static void advanceGlowFrame() {
        if (frameTicks++ > glowDurations[overlayFrame]) {
            overlayFrame++;
            if (overlayFrame > (glowDurations.length - 1)) {
                animFlags = 1;
                overlayFrame = 0;
            }
            frameTicks = 0;
        }
        repaintNeeded = true;
    }

    /**
     * Plays the ticker once and parks on its last frame, handing over to the loop frames with
     * fresh loopFrame and tickCount.
     */
    private static void advanceTickerFrame() {
        if (frameTicks++ > tickerDurations[overlayFrame]) {
            overlayFrame++;
            if (overlayFrame > (tickerDurations.length - 1)) {
                overlayFrame--;
                animFlags = 64;
                loopFrame = 0;
                tickCount = 0;
            }
            frameTicks = 0;
        }
        repaintNeeded = true;
    }

    /**
     * Plays the strobe once, then returns to the bit-1 loop.
     */
    private static void advanceStrobeFrame() {
        if (frameTicks++ > strobeDurations[overlayFrame]) {
            overlayFrame++;
            if (overlayFrame > (strobeDurations.length - 1)) {
                overlayFrame--;
                animFlags = 1;
                loopFrame = 0;
                tickCount = 0;
            }
            frameTicks = 0;
        }
        repaintNeeded = true;
    }

    /**
     * Panel screen of mode 7: studio backdrop and case number. While the panel's visible flag is
     * set it paints the panel and starts track 12 when trackDelay reaches 5; otherwise it shows
     * the remark box and overlay.
     */
    private void drawPanelScreen(Graphics g) {
        drawBackdrop(g);
        abSprite.drawFrame(g, 2, 120, 160, 0, 0, 0);
        abSprite.drawFrame(g, 0, 120, 160, 0, 0, 0);
        boardSprite.drawFrame(g, 0, 120, 160, 0, 0, 0);
        boardSprite.drawFrame(g, 20, 120, 160, 0, 0, 0);
        drawText(g, new StringBuffer().append("").append(caseNumber).toString(),
                (182 - (measureText(new StringBuffer().append("").append(caseNumber).toString()) >> 1)), 272);
        drawSoftKeyLabels(g, 40, 39);

        if (!currentPanel.visible) {
            if (textLines != null) {
                drawFramedBox(g, boxX, boxY, bannerWidth, bannerHeight);
            }
            renderFrameOverlay(g);
        } else {
            if (currentTrack != 12) {
                if ((trackDelay++) == 5) {
                    playTrack(12);
                }
            }
            currentPanel.paint(g, 0, 0);
            drawBackground = true;
        }
        repaintNeeded = true;
    }

    /**
     * Once the panel is hidden, leaves after 22 ticks.
     */
    private void checkPanelTimeout() {
        if (!currentPanel.visible && tickCount++ > 20) {
            leavePanelScreen();
            animTick = 0;
            currentPanel.visible = false;
        }
    }

    /**
     * A key ends the panel at once.
     */
    private void handleContinue() {
        if (keyAction == 18) {
            openPauseMenu();
        } else if (keyAction == 19 || keyAction == 6 || keyAction == 17) {
            leavePanelScreen();
            currentPanel.visible = false;
        }
    }

    private void leavePanelScreen() {
        // Without roundOver the round just resets to stage 1. The steps below only run when roundOver is
        // set.
        if (!roundOver) {
            enterDealMode(2);
            prepareNextPick();
            gameStage = 1;
            return;
        }

        showMessage();
        tickCount = 0;
        slidingAmount = -1;
        enterDealMode(4);
        prepareNextPick();
        bankOffer = computePrice();
        dirY = 2;
        pageLines = 2;
        animTick = 0;
        lineIndex = 0;
    }

    /**
     * Final result screen: stages build up in the back buffer, one every 22 draws; once the case
     * opening finishes, the buffer is copied to the screen and the win or loss extras are drawn
     * over it.
     */
    private void drawFinalReveal(Graphics g) {
        repaintNeeded = true;

        // Stage 2 sets tickCount to 21, so stage 3 follows on the next call.
        if (tickCount++ > 20 && resultStage < 3) {
            tickCount = 0;
            resultStage++;
        }

        // dealerSprite doubles as the loaded flag, so the back buffer and result font are set up
        // once per game until clearResources.
        if (dealerSprite == null) {
            backBuffer = Image.createImage(240, 320);
            bufferGraphics = backBuffer.getGraphics();
            loadResourceFile("/DOND/c");
            dealerSprite = loadSprite(0, 0, null);
            finishLoad();
            loadResourceFile("/DOND/cf");
            resultFont = loadSprite(0, 0, "£0123456789,P.");
            finishLoad();
            startTime = System.currentTimeMillis();
        }

        Graphics savedGraphics = bufferGraphics;
        try {
            int offer;
            // Amounts above index 2 are in pounds and the offer is in pence, so for them the offer
            // is compared in whole pounds.
            if (ownAmountIndex > 2) {
                offer = bankOffer / 100;
            } else {
                offer = bankOffer;
            }

            if (dealTaken) {
                // In dealTaken the win test compares the prize against the offer; otherwise the
                // offer against the prize. Both sides use the unit chosen above.
                if (offer >= prizeAmounts[Math.abs(ownAmountIndex)]) {
                    // Example: a deal at 500P with £10 in the own case compares 5 >= 10, so canWin
                    // is false.
                    canWin = true;
                } else {
                    canWin = false;
                    drawBackground = false;
                }
            } else if (prizeAmounts[Math.abs(ownAmountIndex)] >= offer) {
                canWin = true;
            } else {
                canWin = false;
                drawBackground = false;
            }

            // Stage 0: titles from messages 147 and 148 after a deal, 144 and 145 without, and the
            // final offer.
            if (resultStage == 0) {
                drawBackdrop(bufferGraphics);
                drawStandardBackdrop(bufferGraphics);
                String title = messages[dealTaken ? 147 : 144];
                font.drawString(bufferGraphics, title, 240 - font.stringWidth(title) >> 1, 6);
                title = messages[dealTaken ? 148 : 145];
                font.drawString(bufferGraphics, title, 240 - font.stringWidth(title) >> 1, 23);
                String amt;
                if (bankOffer < 100) {
                    amt = new StringBuffer().append(bankOffer).append("P").toString();
                } else {
                    amt = new StringBuffer().append("£").append(bankOffer / 100).toString();
                }
                amt = formatCurrency(amt);
                resultFont.drawString(bufferGraphics, amt, 240 - resultFont.stringWidth(amt) >> 1, 40);
            } else if (resultStage == 1) {
                // Stage 1 adds messages 150 and 151 and records the winnings once.
                String result = messages[150];
                font.drawString(bufferGraphics, result, 240 - font.stringWidth(result) >> 1, 160);
                result = messages[151];
                font.drawString(bufferGraphics, result, 240 - font.stringWidth(result) >> 1, 177);
                if (recordPending) {
                    recordPending = false;
                    recordWinnings();
                    appendRecentWinnings();
                }
            } else if (resultStage == 2) {
                // Stage 2 repaints the middle band, shows the best offer after a deal, and starts
                // the own case opening.
                bufferGraphics.setClip(0, 85, 240, 150);
                drawBackdrop(bufferGraphics);
                drawStandardBackdrop(bufferGraphics);
                bufferGraphics.setClip(0, 0, 240, 320);
                if (dealTaken) {
                    String msg = new StringBuffer().append(messages[152]).append(" : ")
                            .append(formatCurrency(bestOffer < 100 ? new StringBuffer().append(bestOffer).append("P").toString()
                            : new StringBuffer().append("£").append(bestOffer / 100).toString())).toString();
                    font.drawString(bufferGraphics, msg, 240 - font.stringWidth(msg) >> 1, 283);
                }
                drawCaseOpening(bufferGraphics);
                tickCount = 21;
            } else if (resultStage == 3) {
                if (caseOpening) {
                    drawCaseOpening(bufferGraphics);
                }
            }

            // While the opening runs, the buffer is copied as it is.
            if (!caseOpening) {
                g.drawImage(backBuffer, 0, 0, 20);
                // From here until bufferGraphics is restored, drawing helpers that use bufferGraphics
                // paint directly on the screen over the cached image.
                bufferGraphics = g;
                if (canWin) {
                    if (!caseOpening) {
                        for (int x = 0; x < 10; x++) {
                            for (int y = 0; y < 10; y++) {
                                bufferGraphics.setColor(confettiColors[y]);
                                // Draws 100 three-pixel dots per frame in the first ten
                                // confettiColors. Positions span -3..236 by -3..316, so dots may sit
                                // partly off the left or top edge.
                                bufferGraphics.fillArc(Math.abs(random.nextInt()) % 240 - 3, Math.abs(random.nextInt()) % 320 - 3, 3, 3, 0, 360);
                            }
                        }
                        drawCaseOpening(bufferGraphics);
                    }
                }

                if (!caseOpening) {
                    if (canWin) {
                        if (flickerCount < 5) {
                            dealerSprite.drawFrame(bufferGraphics, 0, 120, 249, 0, 0, 0);
                        } else {
                            dealerSprite.drawFrame(bufferGraphics, 1, 120, 249, 0, 0, 0);
                        }
                    } else {
                        if (currentTrack != 11) {
                            playTrack(11);
                        }
                        dealerSprite.drawFrame(bufferGraphics, 2, 120, 249, 0, 0, 0);
                    }
                }

                if (!caseOpening && !hostSlideStarted) {
                    // Prompt message 50 shows on 5 of every 11 calls: flickerCount 0..4 draws,
                    // 5..9 skip, and 10 resets to 0.
                    if (flickerCount++ < 5) {
                        String prompt = messages[50];
                        font.drawString(bufferGraphics, prompt, 240 - font.stringWidth(prompt) >> 1, 303);
                    } else if (flickerCount > 10) {
                        flickerCount = 0;
                    }
                }

                if (!caseOpening && hostSlideStarted) {
                    if (canWin && drawBackground) {
                        // Each call with tickCount past 1 moves the host 10 px; from -65 it passes
                        // 0 on the seventh step and is clamped there, which ends the slide.
                        if (tickCount++ > 1) {
                            hostSlideX += 10;
                        }
                        if (hostSlideX >= 0) {
                            hostSlideX = 0;
                            drawBackground = false;
                        }
                    }
                    if (canWin) {
                        boardSprite.drawFrame(bufferGraphics, 26, hostSlideX, 152, 0, 0, 0);
                        if (!drawBackground) {
                            bufferGraphics.setClip(34, 191, 16, 19);
                            boardSprite.drawSprite(bufferGraphics, 28, loopFrame, 0, 152, 0, 0, 0);
                            advanceSubFrame();
                            bufferGraphics.setClip(0, 0, 240, 320);
                        }
                    } else {
                        drawBackground = false;
                    }

                    if (!drawBackground) {
                        String result;
                        // The closing text is wrapped once: message 168 without a deal, message
                        // 169 with the offer after one.
                        if (textLines == null) {
                            if (!dealTaken) {
                                textLines = smallFont.wrapText(messages[168], 204);
                            } else {
                                if (bankOffer < 100) {
                                    result = new StringBuffer().append(bankOffer).append("P").toString();
                                } else {
                                    result = new StringBuffer().append("£").append(bankOffer / 100).toString();
                                }
                                result = formatCurrency(result);
                                textLines = smallFont.wrapText(new StringBuffer().append(messages[169]).append(result).toString(), 204);
                            }
                            lineIndex = 0;
                            pageLines = textLines.length;
                        }
                        int boxHeight = pageLines * 15 + 6;
                        drawFramedList(bufferGraphics, textLines, 18, 152 - boxHeight - 1 - 3, 204, boxHeight + 3);
                        if (flickerCount++ < 5) {
                            String prompt = messages[50];
                            font.drawString(bufferGraphics, prompt, 240 - font.stringWidth(prompt) >> 1, 303);
                        } else if (flickerCount > 10) {
                            flickerCount = 0;
                        }
                    }
                }

                bufferGraphics = savedGraphics;
            } else {
                g.drawImage(backBuffer, 0, 0, 20);
            }

        } catch (Exception e) {
            // An error while drawing on the screen still gives bufferGraphics back to the back buffer.
            bufferGraphics = savedGraphics;
        }

        // Track 1 plays on a win once the opening is done.
        if (!caseOpening) {
            if (canWin) {
                if (currentTrack != 1) {
                    playTrack(1);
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

    /**
     * Result keys: the first key after a win starts the host slide; once the opening has finished
     * and the slide is done or not needed, a key leaves the game.
     */
    private void handleFinalRevealKey() {
        if (caseOpening || !drawBackground) {
            if (animIndex >= 12 && !caseOpening && !drawBackground) {
                stopSound();
                cleanup();
            }
        } else if (!hostSlideStarted && canWin) {
            textLines = null;
            pageLines = 2;
            hostSlideStarted = true;
        }
    }

    /**
     * Ends a game: drops its resources and sets exitRequested, which run turns into screen 19
     * because dealMode is 9.
     */
    private void cleanup() {
        previousDealMode = -1;
        menuIndex = savedMenuIndex;
        // Dropping the sprites here makes drawFinalReveal reload them next time, because dealerSprite
        // becomes null.
        clearResources();
        System.gc();
        exitRequested = true;
        keyAction = -1;
        repaintNeeded = true;
    }

    /**
     * Clears the game sprites and per-game result state so the next game loads them again.
     */
    private void clearResources() {
        backgroundImage = null;
        caseSprite = null;
        backBuffer = null;
        buttonSprite = null;
        currentPanel = null;
        resultStage = 0;
        hostSlideStarted = false;
        hostSlideX = -65;
        tickCount = 0;
        roundOver = false;
        numberFrameOffset = 0;
        offerRevealIndex = 0;
        twoBoxesLeft = false;
        caseOpening = false;
        caseSprite = null;
        boxSprite = null;
        dealerSprite = null;
        amountSprite = null;
        buttonSprite = null;
        resultFont = null;
        arrowSprite = null;
        offerFont = null;
        borderTiles = null;
        cashSprite = null;
        labelFont = null;
        boardSprite = null;
        panelOffsetY = 12;
    }

    /**
     * Draws the case-opening panel: black box with a two-colour border, case frame animIndex and
     * the case number frame; frames 11 and 12 add the amount plate and label.
     */
    private void drawCaseOpening(Graphics g) {
        g.setColor(-1188417);
        g.drawRect(38, 83, 163, 153);
        g.setColor(-7178423);
        g.drawRect(39, 84, 161, 151);
        g.setColor(0);
        g.fillRect(40, 85, 160, 150);

        // animIndex picks the board frame. numberFrameOffset moves the case-number frame in blocks of 22,
        // so the number frame is 17 + numberFrameOffset + case - 1.
        amountSprite.drawFrame(g, animIndex, 101 + panelOffsetX, 145 + panelOffsetY, 0, 0, 0);
        if (dealMode == 9) {
            amountSprite.drawFrame(g,
                    numberFrameOffset + 17 + caseNumber - 1,
                    101 + panelOffsetX, 145 + panelOffsetY, 0, 0, 0);
        } else {
            amountSprite.drawFrame(g,
                    numberFrameOffset + 17 + caseGrid[gridRow][gridCol] - 1,
                    101 + panelOffsetX, 145 + panelOffsetY, 0, 0, 0);
        }

        if (animIndex == 11) {
            String str = prizeText();
            int x = 121 - (labelFont.stringWidth(str) >> 1) - 6;
            int y = 119 + panelOffsetY;
            int amountIndex;
            if (dealMode != 9) {
                // caseGrid values are one-based, hence the -1 when indexing caseAmountIndex.
                amountIndex = caseAmountIndex[caseGrid[gridRow][gridCol] - 1];
            } else {
                amountIndex = ownAmountIndex;
            }
            drawAmountPlate(g, amountIndex, 0);
            labelFont.drawString(g, str, x + 1, y);
            g.setClip(0, y, 240, 5);
            // The label is drawn once 1 px right, then again at x clipped to a 5-px band starting
            // at y.
            labelFont.drawString(g, str, x, y);
            g.setClip(0, 0, 240, 320);
        } else if (animIndex > 11) {
            String str = prizeText();
            int amountIndex;
            if (dealMode != 9) {
                amountIndex = caseAmountIndex[caseGrid[gridRow][gridCol] - 1];
            } else {
                amountIndex = ownAmountIndex;
            }
            drawAmountPlate(g, amountIndex, 1);
            int x = 121 - (labelFont.stringWidth(str) >> 1) + panelOffsetX;
            int y = 113 + panelOffsetY;
            labelFont.drawString(g, str, x, y - 3 + 1);
        }

        if (animIndex < 12) {
            // Advances on every third call, so going from 1 to 12 takes 33 calls. numberFrameOffset steps
            // 0, 22, 44, 66 and then stops.
            if (tickCount++ >= 2) {
                tickCount = 0;
                animIndex++;
                if (numberFrameOffset < 66) {
                    numberFrameOffset += 22;
                }
            }
        } else if (dealMode == 9) {
            if (tickCount++ > 1) {
                caseOpening = false;
            }
        } else if (tickCount++ > 14) {
            if (dealMode == 2) {
                animIndex = 1;
                numberFrameOffset = 0;
                caseOpening = false;
                revealTile();
            }
        } else if (tickCount++ > 1 && dealMode != 9) {
            // Cases whose caseAmountIndex entry is below 11 start track 4, others start track 5. The
            // currentTrack check means each track is started only once.
            if (caseAmountIndex[caseGrid[previousRow][previousCol] - 1] < 11) {
                if (currentTrack != 4) {
                    playTrack(4);
                    lowAmountOpened = true;
                }
            } else if (currentTrack != 5) {
                playTrack(5);
                highAmountOpened = true;
            }
        }
    }

    private String prizeLabel(int row, int col) {
        // caseGrid holds 1-based positions into caseAmountIndex, and that entry indexes prizeAmounts.
        // Entries below 3 are shown as pence and the rest get a pound sign.
        String s = "" + prizeAmounts[caseAmountIndex[caseGrid[row][col] - 1]];
        if (caseAmountIndex[caseGrid[row][col] - 1] < 3) {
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
            int pence = 0;
            // In mode 9 the value comes from ownAmountIndex. Above 2, the table value is scaled by 100
            // and shown as whole pounds, so 5 becomes 500 and then "£5". Otherwise the raw value
            // is shown as pence.
            if (ownAmountIndex > 2) {
                pence = prizeAmounts[Math.abs(ownAmountIndex)] * 100;
                if (pence < 100) {
                    s = pence + "P";
                } else {
                    s = "\u00A3" + pence / 100;
                }
            } else {
                pence = prizeAmounts[Math.abs(ownAmountIndex)];
                s = pence + "P";
            }
            s = formatCurrency(s);
        }
        return s;
    }

    private void drawAmountPlate(Graphics g, int amountIndex, int frameStep) {
        // amountIndex only chooses between frame 15 + frameStep and frame 13 + frameStep. The position
        // is always offset by panelOffsetX and panelOffsetY.
        if (amountIndex < 11) {
            amountSprite.drawFrame(g, 15 + frameStep, 101 + panelOffsetX, 145 + panelOffsetY, 0, 0, 0);
        } else {
            amountSprite.drawFrame(g, 13 + frameStep, 101 + panelOffsetX, 145 + panelOffsetY, 0, 0, 0);
        }
    }

    /**
     * Loads the name font from /DOND/igms.
     */
    private void loadNameFont() {
        loadResourceFile("/DOND/igms");
        nameFont = loadSprite(0, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_");
        finishLoad();
        startTime = System.currentTimeMillis();
    }

    /**
     * Pause menu: messages 16..21 at y 79 to 214, 27 px apart. Entry 16 is the igpSprite image
     * counted as 203 px wide, entry 18 shows the sound state, and the selected entry gets the
     * moving arrows.
     */
    private void drawPauseMenu(Graphics g) {
        if (nameFont == null) {
            loadNameFont();
        }
        clearScreen(g);
        drawStandardBackdrop(g);
        for (int i = 16, row = 0; i <= 21; ++i, ++row) {
            String label = messages[i];
            if (i == 18) {
                if (soundOn) {
                    label += " ON";
                } else {
                    label += " OFF";
                }
            }
            int slen = (i == 16 ? 203 : font.stringWidth(label));
            int x = 120 - (slen >> 1);
            int y = 160 - (3 - row) * 27;
            if (i == 16) {
                igpSprite.drawSprite(g, 0, 0, 120, y, 0, 0, 0);
            } else {
                font.drawString(g, label, x, y);
            }
            if (menuIndex == i) {
                font.drawSprite(g, 1, 0, x - 8 - arrowGap - 3, y, 0, 0, 0);
                font.drawSprite(g, 1, 0, x + slen + 8 + arrowGap + 3, y, 0x01, 0,
                        0);
                animateArrow(5);
            }
        }
        drawSoftKeyLabels(g, 36, 42);
        repaintNeeded = true;
    }

    private void handlePauseMenuKey() {

        // Here menuIndex runs over message indices 16 to 21, not from 0, and wraps at both ends.
        // This range must match drawPauseMenu.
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

    /**
     * Acts on the pause entry: 21 exit confirm, 20 quit confirm, 19 help menu, 18 sound toggle, 17
     * resume, 16 SaveStore.prepareExit and exit.
     */
    private void selectMenuItem() {

        switch (menuIndex) {
            case 21:
                screenState = 15;
                if (inQuiz) {
                    playTrack(9);
                }
                break;

            case 20:
                if (inQuiz) {
                    screenState = 21;
                    playTrack(9);
                } else {
                    dealMode = 6;
                }
                break;

            case 19:
                drawBackground = true;
                menuIndex = 0;
                screenState = 22;
                if (inQuiz) {
                    playTrack(9);
                }
                break;

            case 18:
                soundOn = !soundOn;
                if (!soundOn) {
                    stopSound();
                }
                if (inQuiz) {
                    playTrack(9);
                }
                break;

            case 17:
                drawBackground = true;
                if (inQuiz) {
                    screenState = 8;
                    playTrack(9);
                } else {
                    // resumeDealMode still holds the mode that was running when openPauseMenu
                    // switched to 5.
                    enterDealMode(resumeDealMode);
                }
                break;

            case 16:
                try {
                    SaveStore.prepareExit();
                } catch (Exception e) {
                }
                exitRequested = true;
                break;

        }

        // This runs after every choice. Outside the quiz, case 20 sets dealMode to 6, so track 9
        // plays here.
        if (dealMode > 1) {
            playTrack(9);
        }
    }

    /**
     * Quit confirm in mode 6: message 23 with soft keys 43 and 44.
     */
    private void drawMessageScreen(Graphics g) {
        clearScreen(g);
        String label = messages[23];
        font.drawString(g, label, 120 - font.stringWidth(label) / 2, 153);
        drawSoftKeyLabels(g, 43, 44);
    }

    /**
     * Quit confirm keys: 18 leaves the game through screen 19 after ten skipped frames, 19 goes
     * back to the pause menu.
     */
    private void handleQuitConfirmKey() {

        if (keyAction == 18) {

            previousDealMode = -1;
            dealMode = 0;
            menuIndex = savedMenuIndex;
            startupDelay = -10;
            enterState(19);
            inQuiz = false;
            quizMode = false;
            subState = 1;
            clearResources();

        } else if (keyAction == 19) {
            if (inQuiz) {
                screenState = 20;
            } else {
                dealMode = 5;
            }
        } else {
            return;
        }
        repaintNeeded = true;

    }
    /**
     * Wraps message msgIndex plus pageText, or pageText alone for -1, and sizes the box: width +
     * 12 wide centred on x 120, bottom at y 86. With width 204 and 2 visible lines it is 216 by 39
     * at 12, 47.
     */
    private void loadPageText(int msgIndex, String pageText, int width, int visibleLines) {
        textLines = null;

        if (msgIndex != -1) {

            textLines = smallFont.wrapText(messages[msgIndex] + pageText, width);
        } else {

            textLines = smallFont.wrapText(pageText, width);
        }

        // visibleLines -1 shows every wrapped line. Otherwise only that many lines fit in the box at
        // a time.
        if (visibleLines == -1) {

            pageLines = textLines.length;
        } else {

            pageLines = visibleLines;
        }

        lineIndex = 0;

        width += 12;
        int height = pageLines * 15 + 9;
        boxX = 120 - width / 2;
        boxY = 90 - height - 1 - 3;

        bannerWidth = width;
        bannerHeight = height;
        animTick = 0;

    }

    private void drawFramedBox(Graphics g, int x, int top, int width, int height) {
        drawTiledFrame(g, x, top, width, height);
        drawTextLines(g, textLines, top);
    }
    private void drawFramedList(Graphics g, String[] strings, int x, int top, int width, int height) {
        drawTiledFrame(g, x, top, width, height);
        drawTextLines(g, strings, top);
    }

    // Builds a white box from border tiles, then adds the continue arrow for some deal modes.
    private void drawTiledFrame(Graphics g, int x, int top, int width, int height) {
        // Every part resets the clip to the full 240x320 screen afterwards.
        g.setClip(x, top, width, height);
        // Frame 0 is the top and bottom edge tile, frame 1 the side tile and frame 2 the corner,
        // drawn with transform arguments 0 to 3 for the four corners.
        int sw = borderTiles.frameWidth(0);
        int sh = borderTiles.frameHeight(1);
        int topTileHeight = borderTiles.frameHeight(0);
        int fw = borderTiles.frameWidth(1);

        int sideTop = top + topTileHeight;
        g.setClip(0, 0, 240, 320);

        // The top edge is clipped 6 px short at each end, where the corners go.
        g.setClip(x + 6, top, width - 12, height);
        for (int i = x, maxX = x + width; i < maxX; i += sw) {
            borderTiles.drawSprite(g, 0, 0, i, top, 0x00, 0, 0);
        }
        g.setClip(0, 0, 240, 320);

        // Side tiles with a white fill between them, clipped 6 px above the bottom edge.
        g.setClip(x, top, width, height - 6);

        for (int j = sideTop, maxY = sideTop + height; j < maxY; j += sh) {
            borderTiles.drawSprite(g, 0, 1, x, j, 0x00, 0, 0);
            g.setColor(0xffffffff);
            g.fillRect(x + fw, j, width - fw, sh);
            borderTiles.drawSprite(g, 0, 1, x + width, j, 0x01, 0, 0);
        }
        g.setClip(0, 0, 240, 320);

        g.setClip(x, top, width, height);
        borderTiles.drawSprite(g, 0, 0x02, x, top, 0x00, 0, 0);
        borderTiles.drawSprite(g, 0, 0x02, x + width, top, 0x01, 0, 0);
        borderTiles.drawSprite(g, 0, 0x02, x, top + height, 0x02, 0, 0);
        borderTiles.drawSprite(g, 0, 0x02, x + width, top + height, 0x03, 0, 0);

        g.setClip(0, 0, 240, 320);
        g.setClip(x + 6, top, width - 12, height);

        for (int k = x, maxX = x + width; k < maxX; k += sw) {
            borderTiles.drawSprite(g, 0, 0, k, top + height, 0x02, 0, 0);
        }
        g.setClip(0, 0, 240, 320);

        // The continue arrow sits under the box at x 94 in modes 0, 4 and 7, and at x 84 with
        // transform 1 in mode 9.
        if (dealMode == 0 || dealMode == 4 || dealMode == 7) {

            arrowSprite.drawSprite(g, 0, 0x00, 94, top + height - 2, 0x00,
                    0, 0);

        } else if (dealMode == 9) {
            arrowSprite.drawSprite(g, 0, 0x00, 84, top + height - 2, 0x01,
                    0,
                    0);
        }

    }

    /**
     * Draws lines lineIndex to lineIndex + pageLines - 1 centred, 15 px apart from top + 6; lines
     * past the array end are skipped.
     */
    private void drawTextLines(Graphics g, String[] strings, int top) {
        int y = top + 6;
        for (int i = lineIndex; i < lineIndex + pageLines; ++i) {
            if (i < strings.length) {

                smallFont.drawString(g, strings[i], 120 - smallFont.stringWidth(strings[i]) / 2, y);
                y += 15;
            }
        }
    }

    private String pickRoundComment() {
        int pick;
        if (lowAmountOpened && !highAmountOpened) {
            pick = 91 + Math.abs(random.nextInt() % 5);
        } else if (highAmountOpened && !lowAmountOpened) {
            pick = 96 + Math.abs(random.nextInt() % 4);
        } else if ((!amountOpened[21] && ownAmountIndex != 21) || (ownAmountIndex == 21 && amountOpened[21])) {
            pick = 100 + Math.abs(random.nextInt() % 4);
        } else if ((amountOpened[21] && ownAmountIndex != 21)
                || (amountOpened[20] || amountOpened[19] || amountOpened[18] || amountOpened[17])) {
            if ((!amountOpened[21] && ownAmountIndex != 21) || !amountOpened[20] || !amountOpened[19]
                    || !amountOpened[18] || !amountOpened[17]) {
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

    private String pickDecisionComment() {
        int pick;
        if (!dealTaken) {
            pick = countUnopenedCases() + 1;
            if (pick == 2) {
                pick = 129 + Math.abs(random.nextInt() % 3);
            } else if (!amountOpened[21]) {
                pick = 135 + Math.abs(random.nextInt() % 3);
            } else if (pick == 5 && oneBigAmountLeft()) {
                pick = 132 + Math.abs(random.nextInt() % 3);
            } else {
                while ((pick = Math.abs(random.nextInt()) % 4) == lastDecisionPick);
                lastDecisionPick = pick;
                pick = 138 + lastDecisionPick;
            }
        } else if ((!amountOpened[21] && ownAmountIndex != 21) || (ownAmountIndex == 21 && amountOpened[21])) {
            pick = 127 + Math.abs(random.nextInt() % 2);
        } else {
            pick = 124 + Math.abs(random.nextInt() % 3);
        }
        return messages[pick];
    }

    private static boolean oneBigAmountLeft() {
        int unopened = 0;
        // Counts false entries among amountOpened 17 to 19 only. Entry 20 is not part of this test.
        for (int i = 17; i < 20; ++i) {
            if (!amountOpened[i]) {
                ++unopened;
            }
        }

        if (unopened == 1) {
            return true;
        }
        return false;
    }

    // Loads one group of start-up resources per call and advances the progress bar.
    private void loadAssetsStep(Graphics g) {

        if (drawBackground) {
            clearScreen(g);
            drawProgressBar(g);
            logoSprite.drawFrame(g, 0, 120, 160, 0, 0, 0);
        }
        try {
            // tickCount selects the step and is advanced even when a step throws. A failed step
            // is therefore not retried and leaves its fields null.
            switch (tickCount++) {
                case 1:
                    loadProgress = 10;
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
                    loadProgress = 20;

                    refreshSoundSetting(false);
                    accessRecords(false);

                    backgroundImage = loadImage("/DOND/endemol.png");
                    break;

                case 3:
                    loadProgress = 35;
                    loadBackground();
                    break;

                case 4:
                    loadProgress = 50;
                    loadResourceFile("/DOND/f");
                    smallFont = loadSprite(1, 0,
                            "ABCDEFGHIJKLMNOPQRSTUVWXYZ\'!,.?&:/£0123456789©@_*#-[]");
                    font = loadSprite(0, 0,
                            "ABCDEFGHIJKLMNOPQRSTUVWXYZ\'!,.?&:/£0123456789©@_*#-[]");
                    loadSprite(2, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ\'!,.?&:/£0123456789©@_*#-[]");
                    finishLoad();
                    break;

                case 5:
                    loadProgress = 65;
                    loadResourceFile("/DOND/igms");
                    nameFont = loadSprite(0, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_");
                    finishLoad();
                    break;

                case 6:
                    loadProgress = 75;
                    loadResourceFile("/DOND/ab");
                    abSprite = loadSprite(0, 0, null);
                    finishLoad();
                    break;

                case 7:
                    loadProgress = 75;
                    loadResourceFile("/DOND/igp");
                    igpSprite = loadSprite(1, 0, null);
                    finishLoad();
                    break;

                case 8:
                    loadProgress = 100;
                    loadResourceFile("/DOND/ep");
                    epilogueSprite = loadSprite(0, 0, null);
                    finishLoad();
                    break;

                case 9:
                    loadProgress = 100;
                    loadResourceFile("/DOND/sf");
                    sfFont = loadSprite(0, 0, "£0123456789,P.");
                    loadSprite(1, 0, "£0123456789,P.");
                    loadSprite(2, 0, "£0123456789,P.");
                    finishLoad();
                    break;

                case 10:
                    loadProgress = 100;
                    logoSprite = null;

                    enterState(3);
                    break;
            }
        } catch (Exception exception) {
        }
        drawProgressBar(g);
        repaintNeeded = true;
    }

    // Loads one group of game resources per call, then sets up the first game screen.
    private void loadGameStep(Graphics g) {
        clearScreen(g);
        drawProgressBar(g);
        if (tickCount >= 0) {
            // Shows prizeAmounts[tickCount * 2 + 3] for the step about to run, from index 5 at step
            // 1 to index 19 at step 8.
            font.drawTextInBox(
                    g,
                    "£"
                    + prizeAmounts[(tickCount * 2 + 3)],
                    0, 279, 240, 0, 14, 3);
        } else {
            font.drawTextInBox(
                    g,
                    "£" + prizeAmounts[3],
                    0, 279, 240, 0, 14, 3);
        }
        drawProgressBar(g);
        try {
            switch (tickCount++) {
                case 1:
                    introEnabled = true;
                    epilogueSprite = null;
                    loadResourceFile("/DOND/w");

                    boardSprite = loadSprite(1, 0, null);
                    caseSprite = loadSprite(0, 0, null);

                    finishLoad();
                    break;

                case 2:
                    loadProgress = 30;
                    loadResourceFile("/DOND/b");
                    boxSprite = loadSprite(0, 0, "£0123456789,P.");
                    finishLoad();
                    break;

                case 3:
                    loadProgress = 40;
                    // amountSprite refers to the same object as boxSprite.
                    amountSprite = boxSprite;
                    break;

                case 4:
                    loadProgress = 50;
                    loadResourceFile("/DOND/pt");
                    cashSprite = loadSprite(1, 0, null);
                    labelFont = loadSprite(2, 0, "£0123456789,P.");
                    finishLoad();
                    break;

                case 5:
                    loadProgress = 65 + 5;
                    loadResourceFile("/DOND/d");
                    borderTiles = loadSprite(0, 0, null);
                    arrowSprite = loadSprite(1, 0, null);
                    finishLoad();
                    break;

                case 6:
                    loadProgress = 65 + 25;
                    loadResourceFile("/DOND/na");
                    stripeSprite = loadSprite(0, 0, null);
                    finishLoad();
                    break;

                case 7:
                    loadProgress = 65 + 35;
                    loadResourceFile("/DOND/igmus");
                    loadSprite(0, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_");
                    finishLoad();
                    initScreen();
                    break;

                case 8:
                    frameTicks = 0;
                    loadResourceFile("/DOND/s");
                    currentPanel = loadSprite(0, 0, null);
                    finishLoad();

                    loadProgress = 65 + 35;
                    dealMode = -1;
                    introPage = 64;
                    overlayFrame = 0;
                    enterDealMode(0);
                    animFlags = 128;

                    enterState(9);
                    loadPageText(64, "", 206, -1);
                    // Resetting the counter ends the sequence. tickCount is also the frame
                    // counter used by drawMenuCursor.
                    tickCount = 0;
                    break;
            }
        } catch (Exception exception) {
        }
        drawSoftKeyLabels(g, 42, 42);
        repaintNeeded = true;
    }

    private static void drawProgressBar(Graphics g) {
        final int barWidth = 100;
        g.setClip(0, 0, 240, 320);
        g.setColor(barBorderColor);
        g.drawRoundRect(69, 294, barWidth + 1, 3, 2, 2);
        g.setColor(barFillColor);
        // loadProgress runs from 0 to 100 and becomes the fill width in pixels inside the 102 px
        // outline. For example, 50 fills 50 px.
        g.fillRect(70, 295, loadProgress * barWidth / 100, 2);
    }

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
        // The visible window is 2 * slideHalfWidth + 2 px wide and 2 * slideHalfHeight + 1 px high, centred on
        // slideCenterX and slideCenterY.
        g.setClip(slideCenterX - slideHalfWidth - 1, slideCenterY - slideHalfHeight,
                1 + 2 * slideHalfWidth + 1, 2 * slideHalfHeight + 1);
        drawBackdrop(g);
        g.setColor(-11640626);
        g.drawLine(slideCenterX - slideHalfWidth - 1, slideCenterY - slideHalfHeight,
                240, slideCenterY - slideHalfHeight);
        g.drawLine(slideCenterX - slideHalfWidth - 1, slideCenterY + slideHalfHeight,
                240, slideCenterY + slideHalfHeight);
        g.setClip(0, 0, 240, 320);
    }

    private void drawMenuItems(Graphics g) {
        menuItems = mainMenuItems;
        layoutMenu();
        drawBackdrop(g);
        drawSlideWindow(g);
        for (int i = 0; i < menuItems.length && slideHalfHeight == 104; ++i) {
            String s;
            s = messages[menuItems[i]];
            if (i == 10) {
                if (soundOn) {
                    s += " ON";
                } else {
                    s += " OFF";
                }
            }

            int slen = (menuItems[i] == 1 ? 203 : font.stringWidth(s));
            int y;

            if (menuItems.length % 2 == 1) {
                y = 160 - (menuItems.length / 2 - i) * 20 - 7;
            } else {
                y = 160 - (menuItems.length / 2 - i) * 20 + 3;
            }

            if (menuIndex == i) {
                drawMenuCursor(g, 0, 120 - slen / 2, y, slen, 1);
            }

            if (menuItems[i] == 1) {
                igpSprite.drawSprite(g, 0, 0, 120, y, 0, 0, 0);
            } else {
                font.drawString(g, s, 120 - slen / 2, y);
            }
        }
        if (slideHalfHeight == 104) {
            String s = messages[191];
            font.drawString(g, s + " " + cash, 240 - font.stringWidth(s + " " + cash) >> 1,
                    slideCenterY - 104 - 20);
            drawSoftKeyLabels(g, 36, 42);
        }
        // The window first widens, then opens vertically.
        if (slideHalfWidth == 120) {
            slideHalfHeight += 6;
            if (slideHalfHeight >= 104) {
                slideHalfHeight = 104;
            }
        } else {
            drawSoftKeyLabels(g, 42, 42);
            slideHalfWidth += 10;
            if (slideHalfWidth >= 120) {
                slideHalfWidth = 120;
            }
        }
        repaintNeeded = true;
    }

    private void drawMenuCursor(Graphics g, int frame, int x, int y,
                                int textWidth, int animate) {
        // 2 is added to the text width before the right arrow is placed.
        textWidth += 2;

        if (animate == 1) {
            if (tickCount++ > 4) {
                tickCount = 0;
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
        if (menuItems[menuIndex] != 4 && menuItems[menuIndex] != 5) {
            font.drawSprite(g, 1, frame, x - 8 - arrowGap - 2, y,
                    0x00, 0, 0);
            font.drawSprite(g, 1, frame, x + textWidth + 8 + arrowGap, y,
                    0x01, 0, 0);
        } else {
            drawLock(g, x - 8 - arrowGap - 8, y, 0);
            drawLock(g, x + textWidth + 8 + arrowGap - 6, y, 0);
        }

    }

   private void initSession() {
      if (this.sessionStarted) {
         subState = 1;
      } else {
         subState = 2;

         for (int i = 0; i < 40; ++i) {
            typeOneHistory[i] = -1;
            typeTwoHistory[i] = -1;
            typeThreeHistory[i] = -1;
         }

         this.sessionStarted = true;
         textLines = null;
      }

      enterState(8);
   }

   private void paintReturnFromGame(Graphics g) {
      clearScreen(g);
      font.drawTextInBox(g, messages[51], 0, 279, 240, 0, 14, 3);
      drawSoftKeyLabels(g, 42, 42);
      // Frames are skipped while startupDelay is still negative. After that, fonts load at tick 2 and
      // the epilogue sprite at tick 4.
      if (this.startupDelay++ < 0) {
         repaintNeeded = true;
      } else {
         ++tickCount;
         if (tickCount < 2) {
            repaintNeeded = true;
         } else {
            if (tickCount == 2) {
               this.loadFonts();
            } else if (tickCount == 4) {
               loadResourceFile("/DOND/ep");
               this.epilogueSprite = loadSprite(0, 0, null);
               finishLoad();
               if (this.quizMode) {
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
      if (sfFont == null) {
         loadResourceFile("/DOND/sf");
         sfFont = loadSprite(0, 0, "£0123456789,P.");
         loadSprite(1, 0, "£0123456789,P.");
         loadSprite(2, 0, "£0123456789,P.");
         finishLoad();
         loadResourceFile("/DOND/igms");
         this.nameFont = loadSprite(0, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_");
         finishLoad();
      }

      if (this.backgroundSprite == null) {
         this.loadBackground();
      }

   }

   private void loadAnswerBoxes() {
      if (this.abSprite == null) {
         this.loadFonts();
         loadResourceFile("/DOND/ab");
         this.abSprite = loadSprite(0, 0, null);
         finishLoad();
      }

   }

   private static void drawLock(Graphics g, int x, int y, int anchor) {
      try {
         if (lockImage == null) {
            lockImage = Image.createImage("/lock.png");
         }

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
         lockImage = null;
      }

   }

   private static void refreshSoundSetting(boolean skip) {
      if (!skip) {
         cash = jukebox.MusicSettings.readValue();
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

      if (this.levelBests[next + row * 5] == 0) {
         selectedLevel = (row + 1) * next;
         levelGridCol = next;
         levelGridRow = row;
      } else if (levelGridRow == row && levelGridCol == next) {
         if (row == 3) {
            selectedLevel = 20;
            levelGridCol = 4;
            levelGridRow = 3;
         } else {
            selectedLevel = (row + 1) * 5 + 1;
            levelGridCol = 0;
            levelGridRow = row + 1;
         }
      } else {
         this.advanceSelection(row, next);
      }

   }

   private void recordWinnings() {
      if (this.quizMode) {
         if (this.winnings / 100 >= levelTargets[selectedLevel - 1]) {
            this.levelBests[selectedLevel - 1] = this.winnings / 100;
            System.out.println("" + this.levelBests[selectedLevel - 1]);
         }

         if (this.levelBests[selectedLevel - 1] != 0 && this.roundResult != 20) {
            this.advanceSelection(levelGridRow, levelGridCol);
         }
      }

      if (this.winnings >= 100) {
         bankTotal += this.winnings / 100;
      } else {
         bankPence += this.winnings;
         if (bankPence >= 100) {
            bankPence -= 100;
            ++bankTotal;
         }
      }

      if (this.dealTaken) {
         if (this.lowestDealWin == 0 && this.lowestDealWin == 0) {
            this.highestDealWin = this.winnings;
            this.lowestDealWin = this.winnings;
         } else if (this.winnings > this.highestDealWin) {
            this.highestDealWin = this.winnings;
         } else if (this.winnings < this.lowestDealWin) {
            this.lowestDealWin = this.winnings;
         }
      } else if (this.highestCaseWin == 0 && this.highestCaseWin == 0) {
         this.highestCaseWin = this.winnings;
         this.lowestCaseWin = this.winnings;
      } else if (this.winnings > this.highestCaseWin) {
         this.highestCaseWin = this.winnings;
      } else if (this.winnings < this.lowestCaseWin) {
         this.lowestCaseWin = this.winnings;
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
      return data[offset++] & 255 | (data[offset++] & 255) << 8 | (data[offset++] & 255) << 16 | (data[offset++] & 255) << 24 | (data[offset++] & 255) << 32 | (data[offset++] & 255) << 40 | (data[offset++] & 255) << 48 | (data[offset] & 255) << 56;
   }

   void accessRecords(boolean save) {
      try {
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
         byte[] data = new byte[160];
         int offset = 0;

         for(int i = 0; i < 20; ++i) {
            offset = writeValue(data, offset, recentWinnings[i]);
         }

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
         // With no saved record, recentWinnings keep their current values.
         if (this.recordStore.getNumRecords() == 0) {
            return;
         }

         byte[] record = this.recordStore.getRecord(1);
         int offset = 0;

         // A record shorter than 160 bytes stops the loop by exception, and the remaining entries
         // keep their previous values.
         for(int i = 0; i < 20; ++i) {
            recentWinnings[i] = readValue(record, offset);
            offset += 8;
         }
      } catch (Exception e) {
      }

   }

   private void paintLogo(Graphics g) {
      clearScreen(g);
      if (this.logoSprite == null) {
         loadResourceFile("/DOND/gl");
         this.logoSprite = loadSprite(0, 0, null);
         finishLoad();
      }

      this.logoSprite.drawFrame(g, 0, 120, 160, 0, 0, 0);
      repaintNeeded = true;
   }

   private void paintTitleImage(Graphics g) {
      clearScreen(g);
      if (this.backgroundImage != null) {
         g.drawImage(this.backgroundImage, 120, 160, 3);
      }

   }

   private void paintInfoText(Graphics g) {
      clearScreen(g);
      if (textLines == null) {
         textLines = font.wrapText(messages[53], 240);
         timerStart = System.currentTimeMillis();
      }

      this.drawLines(g, textLines, 14, 3, font, false);
   }

   // Draws the lines vertically centred around y = 160.
   private void drawLines(Graphics g, String[] lines, int lineHeight, int spacing, SpriteFont lineFont, boolean leftAligned) {
      int y;
      if (lines.length % 2 == 1) {
         y = 160 - ((lines.length - 1) * (lineHeight + spacing) >> 1) - (lineHeight >> 1);
      } else {
         y = 160 - (lines.length * (lineHeight + spacing) >> 1);
      }

      for(int index = 0; index < lines.length; ++index) {
         if (screenState == 8 && subState == 6 && this.quizWon && index == 0) {
            // The banner alternates between two frames as flickerCount crosses 5.
            if (flickerCount < 5) {
               dealerSprite.drawFrame(g, 0, 120, y - 5, 0, 0, 0);
            } else {
               dealerSprite.drawFrame(g, 1, 120, y - 5, 0, 0, 0);
            }
         } else {
            lineFont.drawTextInBox(g, lines[index], leftAligned ? 4 : 0, y, 240, 320, lineHeight, leftAligned ? 20 : 17);
         }

         y += 14 + spacing;
      }

   }

   private void paintDisclaimer(Graphics g) {
      clearScreen(g);
      if (textLines == null) {
         try {
            textLines = font.wrapText(messages[52], 240);
         } catch (Exception e) {
         }

         timerStart = System.currentTimeMillis();
      }

      try {
         this.drawLines(g, textLines, 14, 3, font, false);
      } catch (Exception e) {
      }

   }

   private void paintConfirm(Graphics g) {
      clearScreen(g);
      font.drawTextInBox(g, messages[24], 0, 0, 240, 320, 14, 3);
      drawSoftKeyLabels(g, 43, 44);
   }

   private void paintTitle(Graphics g) {
      g.drawImage(this.backgroundImage, 120, 320, 33);
      if (tickCount++ < 5) {
         if (promptText == null) {
            promptText = messages[50];
         }

         font.drawString(g, promptText, 120 - (font.stringWidth(promptText) >> 1), 292);
      } else if (tickCount > 10) {
         tickCount = 0;
      }

      drawSoftKeyLabels(g, 42, 42);
      this.updateMenuMusic();
      repaintNeeded = true;
   }

   private void updateMenuMusic() {
      if ((screenState == 7 || screenState == 6) && this.currentTrack != 3 && introEnabled) {
         // The flag flips on every call, so playTrack(3) is requested only on every second call
         // while these conditions hold.
         if (this.musicPlaying) {
            demoMode = false;
            this.musicPlaying = false;
            playTrack(3);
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
            this.paintQuizResult(g);
            break;
         case 7:
            this.paintEpisodeTarget(g);
            break;
         case 8:
            this.paintQuizComplete(g);
            break;
         default:
            break;
      }

   }

   private void updateMinigame() {
      switch (subState) {
         case 1:
            this.handleLevelSelectKey();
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
            this.handleQuestionKey();
            break;
         case 6:
            this.handleQuizResultKey();
            break;
         case 7:
            this.startGame();
      }

   }

   private void paintMessage(Graphics g) {
      clearScreen(g);
      this.drawStandardBackdrop(g);
      if (textLines == null) {
         textLines = font.wrapText(this.introLines[0], 240);
      }

      this.drawLines(g, textLines, 14, 3, font, false);
      drawSoftKeyLabels(g, 38, 37);
   }

   private void handleMessageKey() {
      if (keyAction != 18 && keyAction != 17 && keyAction != 6) {
         if (keyAction == 19) {
            enterState(7);
            repaintNeeded = true;
            this.introLines = null;
            this.scrollLine = 0;
         } else if (keyAction == 9 || keyAction == 14) {
            if (this.scrollLine + 16 < textLines.length) {
               ++this.scrollLine;
            }

            repaintNeeded = true;
         } else if (keyAction == 3 || keyAction == 13) {
            if (this.scrollLine > 0) {
               --this.scrollLine;
            }

            repaintNeeded = true;
         }

      } else {
         subState = 1;
         repaintNeeded = true;
         this.introLines = null;
         this.scrollLine = 0;
      }
   }

   private void drawLevelInfo(Graphics g) {
      if (textLines == null) {
         int length = levelQuestions[selectedLevel - 1].length;
         textLines = font.wrapText(messages[180] + " " + (length - 1) + " " + messages[181] + " " + length + " " + messages[182], 240);
      }

      clearScreen(g);
      this.drawStandardBackdrop(g);
      this.drawLines(g, textLines, 14, 3, font, false);
      drawSoftKeyLabels(g, 38, 37);
   }

   private static void updateInfoScreen() {
      if (keyAction != 18 && keyAction != 17 && keyAction != 6) {
         if (keyAction == 19) {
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
      font.drawTextInBox(g, "LOADING...", 0, 279, 240, 0, 14, 3);
      repaintNeeded = true;
      switch (tickCount++) {
         case 2:
            textLines = null;
            loadProgress = 40;
            this.clearSprites();
            minigameTexts = loadStringTable("/DOND/minigame_0.str");
            break;
         case 3:
            loadProgress = 50;
            loadResourceFile("/DOND/mf");
            this.quizFont = loadSprite(0, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789'!,.?&:/£_*#-\"");
            finishLoad();
            this.quizWonText = minigameTexts[1200];
            this.quizLostText = minigameTexts[1201 + (selectedLevel - 1)];
            break;
         case 4: {
            loadProgress = 60;
            this.answering = true;
            this.answeredRight = false;
            int level = selectedLevel - 1;
            int length = levelQuestions[level].length;
            this.questionIds = new int[length];
            this.questionCount = length;
            this.currentQuestion = 0;
            this.rightAnswers = 0;
            wrongAnswers = 0;
            this.selectedBox = 1;
            this.questionLines = new String[this.questionCount][];
            this.answerLines = new String[this.questionCount][4][];
            int[] picksA = pickDistinct(length, 80, typeOneHistory, this.typeOneHistoryCount);
            int[] picksB = pickDistinct(length, 64, typeTwoHistory, this.typeTwoHistoryCount);
            int[] picksC = pickDistinct(length, 56, typeThreeHistory, this.typeThreeHistoryCount);
            int usedA = 0;
            int usedB = 0;
            int usedC = 0;

            for(int q = 0; q < length; ++q) {
               if (levelQuestions[level][q] == 1) {
                  this.questionIds[q] = picksA[usedA] / 10 * 150 + picksA[usedA] % 10;
                  System.out.println("" + picksA[usedA]);
                  if (this.typeOneHistoryCount < 40) {
                     typeOneHistory[this.typeOneHistoryCount] = picksA[usedA];
                     ++this.typeOneHistoryCount;
                  } else {
                     for(int k = 0; k < 39; ++k) {
                        typeOneHistory[k] = typeOneHistory[k + 1];
                     }

                     typeOneHistory[39] = picksA[usedA];
                  }

                  ++usedA;
               } else if (levelQuestions[level][q] == 2) {
                  this.questionIds[q] = picksB[usedB] / 8 * 150 + picksB[usedB] % 8 + 10;
                  System.out.println("" + picksB[usedB]);
                  if (this.typeTwoHistoryCount < 40) {
                     typeTwoHistory[this.typeTwoHistoryCount] = picksB[usedB];
                     ++this.typeTwoHistoryCount;
                  } else {
                     for(int k = 0; k < 39; ++k) {
                        typeTwoHistory[k] = typeTwoHistory[k + 1];
                     }

                     typeTwoHistory[39] = picksB[usedB];
                  }

                  ++usedB;
               } else if (levelQuestions[level][q] == 3) {
                  this.questionIds[q] = picksC[usedC] / 7 * 150 + picksC[usedC] % 7 + 10 + 8;
                  if (this.typeThreeHistoryCount < 40) {
                     typeThreeHistory[this.typeThreeHistoryCount] = picksC[usedC];
                     ++this.typeThreeHistoryCount;
                  } else {
                     for(int k = 0; k < 39; ++k) {
                        typeThreeHistory[k] = typeThreeHistory[k + 1];
                     }

                     typeThreeHistory[39] = picksC[usedC];
                  }

                  ++usedC;
               }
            }

            this.questionIndex = new int[length];
            this.textIndexStart = new int[length];
            this.correctAnswer = new int[length];

            for(int q = 0; q < length; ++q) {
               this.questionIndex[q] = 0 + this.questionIds[q];
               int offset = this.questionIds[q] % 150;
               this.textIndexStart[q] = 25 + this.questionIds[q] - offset + offset * 5;
               this.correctAnswer[q] = Integer.parseInt(minigameTexts[this.textIndexStart[q] + 4].trim());
               System.out.println(this.questionIds[q] + "   " + this.questionIndex[q] + "   " + this.textIndexStart[q] + "   " + this.correctAnswer[q]);
               this.questionLines[q] = this.quizFont.wrapText(minigameTexts[this.questionIndex[q]], 192);
               this.answerLines[q][0] = this.quizFont.wrapText(minigameTexts[this.textIndexStart[q]], 94);
               this.answerLines[q][1] = this.quizFont.wrapText(minigameTexts[this.textIndexStart[q] + 1], 94);
               this.answerLines[q][2] = this.quizFont.wrapText(minigameTexts[this.textIndexStart[q] + 2], 94);
               this.answerLines[q][3] = this.quizFont.wrapText(minigameTexts[this.textIndexStart[q] + 3], 94);
            }
            break;
         }
         case 5:
            loadProgress = 70;
            minigameTexts = null;
            loadResourceFile("/DOND/qu");
            this.quizSprite = loadSprite(0, 0, null);
            finishLoad();
            break;
         case 6:
            loadProgress = 80;
            loadResourceFile("/DOND/igmus");
            loadSprite(0, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_");
            finishLoad();
            textLines = null;
            break;
         case 7:
            loadProgress = 100;
            if (selectedLevel <= 15) {
               this.clusterImage = loadImage("/Cluster.png");
            } else {
               loadResourceFile("/DOND/ab");
               this.abSprite = loadSprite(0, 0, null);
               finishLoad();
            }
            break;
         case 8:
            loadProgress = 100;
            subState = 5;
            this.inQuiz = true;
            this.questionBandShown = true;
            this.bandOpening = true;
            this.bandHalfHeight = 0;
            break;
         default:
            break;
      }

      drawProgressBar(g);
      drawSoftKeyLabels(g, 42, 42);
   }

   private void drawLevelGrid(Graphics g) {
      if (this.epilogueSprite == null) {
         loadResourceFile("/DOND/ep");
         this.epilogueSprite = loadSprite(0, 0, null);
         finishLoad();
      }

      int cellX = 0; // Drawing X offset for each cell
      int cellY = 0; // Drawing Y offset for each cell

      clearScreen(g);
      this.drawStandardBackdrop(g);

      String levelText = messages[175];
      font.drawString(g, levelText, 120 - (font.stringWidth(levelText) >> 1), 37);
      if (this.levelBests[levelNumber(levelGridRow, levelGridCol) - 1] != 0) {
         String trophyText = messages[176];
         font.drawString(g, trophyText, 120 - font.stringWidth(trophyText), 269);
         String priceText = formatCurrency("£" + this.levelBests[levelNumber(levelGridRow, levelGridCol) - 1]);
         font.drawString(g, priceText, 122, 269);
      }

      this.drawBackground = false;

      // Render Level Table
      for (int row = 0; row < 4; ++row) {
         // Rows up to and including filledRows are open. Later rows are drawn as one locked bar.
         if (filledRows >= row) {
            for (int col = 0; col < 5; ++col) {
               if (this.levelBests[col + row * 5] != 0) {
                  // Completed level: fill inset by 2 inside the cell frame
                  g.setColor(completedColors[0]);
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

      if (levelNumber(levelGridRow, levelGridCol) - 1 <= (filledRows + 1) * 5) {
         drawSoftKeyLabels(g, 36, 37);
      } else {
         drawSoftKeyLabels(g, 42, 37);
      }

      // Render Blinking Cell
      int blinkX = levelGridCol * 32;
      int blinkY = levelGridRow * 38;
      this.cycleFrame = this.cycleIndex(6, 9, this.cycleFrame);
      highlightIndex = this.nextBlinkColor(highlightIndex);
      if (this.levelBests[levelNumber(levelGridRow, levelGridCol) - 1] != 0) {
         g.setColor(completedColors[highlightIndex - 1]);
         g.fillRect(41 + blinkX + 2, 88 + blinkY + 2, 26, 26);
         this.epilogueSprite.drawFrame(g, 2, 41 + blinkX, 88 + blinkY, 0, 0, 0);
      } else {
         g.setColor(levelHighlightColors[highlightIndex - 1]);
         g.fillRect(41 + blinkX + 2, 88 + blinkY + 2, 26, 26);
      }
      this.epilogueSprite.drawFrame(g, 6 + this.cycleFrame, 41 + blinkX, 88 + blinkY, 0, 0, 0);
      this.epilogueSprite.drawFrame(g, 10 + levelNumber(levelGridRow, levelGridCol) - 1, 41 + blinkX, 88 + blinkY, 0, 0, 0);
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

    /**
     * Wraps row into 0..3, then maps row and column to a 1-based episode number. For example, row
     * 0 with column 0 gives 20 - 20 + 0 + 1 = 1, and row 3 with column 4 gives 20 - 5 + 4 + 1 = 20.
     * With column in 0..4 the result stays in 1..20, which paintEpisodeTarget uses as levelTargets[selectedLevel - 1].
     */
    private static int levelNumber(int row, int column) {
        if (row > 3) {
            row = 0;
        } else if (row < 0) {
            row = 3;
        }
        return ((20 - (4 - row) * 5) + column + 1);
    }

    private void handleLevelSelectKey() {
        switch (keyAction) {
            case 1:
            case 2:
            case 4:
            case 8:
            case 10:
            case 11:
            case 12:
                // two key sequences: one shows the right answer, the other unlocks the episodes
                if (!answerCheatOn) {
                    // answerCheatStep and unlockCheatStep count how far each key sequence has been matched. Any
                    // key that breaks a sequence resets its counter to 0, and both sequences are
                    // checked against the same key.
                    if (answerCheatKeys[answerCheatStep] == keyAction) {
                        answerCheatStep++;
                        if (answerCheatStep >= answerCheatKeys.length) {
                            answerCheatOn = true;
                        }
                    } else {
                        answerCheatStep = 0;
                    }
                }
                if (!unlockCheatOn) {
                    if (unlockCheatKeys[unlockCheatStep] == keyAction) {
                        unlockCheatStep++;
                        if (unlockCheatStep >= unlockCheatKeys.length) {
                            unlockCheatOn = true;
                            filledRows = 3;
                            return;
                        }
                        return;
                    }
                    // A mismatch leaves the switch so the reset of unlockCheatStep at the end runs; a
                    // match returns before it.
                    break;
                }
                return;
            case 3:
            case 13:
                selectedLevel = levelNumber(levelGridRow - 1, levelGridCol);
                // The episode index runs from 1 to 20 and must not exceed five per filled row plus five.
                // With filledRows 0 the limit is 5, so only row 0 (levels 1 to 5) can be
                // chosen; with 3 the limit is 20 and every episode is open. A move into a locked
                // episode is refused without changing levelGridRow.
                if (selectedLevel > (filledRows + 1) * 5) {
                    return;
                }
                levelGridRow--;
                if (levelGridRow < 0) {
                    levelGridRow = 3;
                }
                answerCheatStep = 0;
                break;
            case 5:
            case 15:
                levelGridCol--;
                if (levelGridCol < 0) {
                    levelGridCol = 4;
                }
                answerCheatStep = 0;
                break;
            case 6:
            case 17:
            case 18:
                selectedLevel = levelNumber(levelGridRow, levelGridCol);
                if (selectedLevel <= (filledRows + 1) * 5) {
                    tickCount = 0;
                    loadProgress = 0;
                    textLines = null;
                    subState = 3;
                    answerCheatStep = 0;
                    break;
                }
                return;
            case 7:
            case 16:
                levelGridCol++;
                if (levelGridCol > 4) {
                    levelGridCol = 0;
                }
                answerCheatStep = 0;
                break;
            case 9:
            case 14:
                selectedLevel = levelNumber(levelGridRow + 1, levelGridCol);
                if (selectedLevel > (filledRows + 1) * 5) {
                    return;
                }
                levelGridRow++;
                if (levelGridRow > 3) {
                    levelGridRow = 0;
                }
                answerCheatStep = 0;
                break;
            case 19:
                levelGridRow = 0;
                levelGridCol = 0;
                enterState(7);
                answerCheatStep = 0;
                break;
            default:
                return;
        }
        unlockCheatStep = 0;
    }

    private static int[] pickDistinct(int count, int range, int[] excluded, int excludedCount) {
        int[] picked = new int[count];
        int filled = 0;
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

    private void paintQuestion(Graphics graphics) {
        clearScreen(graphics);
        if (clusterImage != null) {
            graphics.drawImage(clusterImage, 0, 0, 20);
        } else {
            drawBackdrop(graphics);
        }

        if (!questionBandShown) {
            graphics.setColor(0xc42100);
            graphics.fillRect(19, 14, 208, 84);

            quizSprite.drawFrame(graphics, 0, 19, 14, 0, 0, 0);
            drawBoxedText(graphics, questionLines[currentQuestion], 26, 19);
            if (answerCheatOn) {
                graphics.setColor(0xffffff);
                graphics.drawString(correctAnswer[currentQuestion] + "", 1, 1, 20);
            }
            int box = this.selectedBox;
            int question = this.currentQuestion;

            if (this.answering) {

                this.highlightIndex = nextBlinkColor(this.highlightIndex);
                graphics.setColor(highlightColors[this.highlightIndex - 1]);
                // selectedBox is the selected box, 1..4, so every offset table is read at selectedBox -
                // 1.
                graphics.fillRect(answerBoxX[box - 1], answerBoxY[box - 1], 106, 46);

            } else {

                graphics.setColor(0x0044c4);
                graphics.fillRect(answerBoxX[box - 1], answerBoxY[box - 1], 106, 46);
                updateAnswerFlash(graphics);

            }

            for (int i = 0; i < 4; i++) {
                if ((box - 1) != i) {
                    graphics.setColor(0x0044c4);
                    graphics.fillRect(answerBoxX[i], answerBoxY[i], 106, 46);
                }
                quizSprite.drawFrame(graphics, i % 2 == 0 ? 2 : 1, answerFrameX[i], answerBoxY[i],
                        0, 0, 0);
                drawAnswerText(graphics, answerLines[question][i], answerTextX[i], answerTextY[i]);
            }
            quizSprite.drawFrame(graphics, blinkPhase + (box % 2 == 1 ? 4 : 6), answerFrameX[box - 1], answerBoxY[box - 1],
                    0, 0, 0);

            drawSoftKeyLabels(graphics, 36, 40);
            blinkByFrame();
        } else {
            graphics.setColor(0x000000);
            // A band centred on bandCenterY opens by 2 pixels a frame: bandHalfHeight goes 0, 2, ... 12,
            // 14, and the next frame clears bandOpening. This leaves a band 28 pixels high.
            graphics.fillRect(0, this.bandCenterY - bandHalfHeight, 240, bandHalfHeight * 2);

            graphics.setColor(0xf2c24c);
            graphics.drawLine(0, this.bandCenterY - bandHalfHeight, 240, this.bandCenterY - bandHalfHeight);
            graphics.drawLine(0, this.bandCenterY + bandHalfHeight, 240, this.bandCenterY + bandHalfHeight);

            if (!this.bandOpening) {
                this.font.drawString(graphics, "QUESTION " + (this.currentQuestion + 1),
                        240 - this.font.stringWidth("QUESTION " + (this.currentQuestion + 1)) >> 1, 153);
                drawSoftKeyLabels(graphics, 38, 40);
            } else if (bandHalfHeight < 13) {
                bandHalfHeight += 2;
            } else {
                this.bandOpening = false;
            }
        }
        repaintNeeded = true;
    }

    private void drawAnswerText(Graphics g, String[] lines, int x, int y) {
        int length;
        if ((length = lines.length) == 2) {
            int lineY;
            if (lines[1].length() < 1) {
                length = 1;
                lineY = y + 15;
            } else {
                lineY = y + 8;
            }

            for (int i = 0; i < length; i++) {
                quizFont.drawString(g, lines[i].trim(), x + (47 - (quizFont.stringWidth(lines[i].trim()) >> 1)), lineY);
                lineY += 12;
            }
        } else {
            quizFont.drawString(g, lines[0].trim(), x + (47 - (quizFont.stringWidth(lines[0].trim()) >> 1)), y + 15);
        }
    }

    private void drawBoxedText(Graphics graphics, String[] lines, int x, int y) {
        drawPagedText(graphics, lines, new int[]{x, y, 192, 76}, 8, 3, quizFont);
    }

    private void handleQuestionKey() {
        if (answering && !bandOpening) {
            if (questionBandShown && !bandOpening) {
                if (keyAction != 6 && keyAction != 17 && keyAction != 18) {
                    if (keyAction == 19) {
                        menuIndex = 16;
                        screenState = 20;
                    }
                    return;
                }

                questionBandShown = false;
                return;
            }

            switch (keyAction) {
                case 3:
                case 13:
                case 9:
                case 14: {
                    switchAnswerRow();
                    break;
                }
                case 4: {
                    // scroll up
                    if (questionScroll > 0) {
                        questionScroll--;
                    }
                    break;
                }
                case 5:
                case 15:
                case 7:
                case 16: {
                    switchAnswerColumn();
                    break;
                }
                case 17:
                case 18:
                case 6: {
                    int value = correctAnswer[currentQuestion];
                    answering = false;
                    tickCount = 0;

                    // correctAnswer holds the right box number (1..4) for each question. The choice
                    // also picks the flash colours and plays track 4 or 5.
                    if (value == selectedBox) {
                        answeredRight = true;
                        flashColors = rightFlashColors;
                        playTrack(4);
                    } else {
                        flashColors = wrongFlashColors;
                        playTrack(5);
                        answeredRight = false;
                    }

                    System.out.println("" + value);
                    break;
                }

                case 10: {
                    // scroll down
                    if (questionScroll + 5 < questionLines[currentQuestion].length) {
                        questionScroll++;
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

    private void switchAnswerColumn() {
        if(selectedBox==1){
            selectedBox = 2;
        }else if(selectedBox==2){
            selectedBox = 1;
        }        
        else if(selectedBox==3){
            selectedBox = 4;
        }else if(selectedBox==4){
            selectedBox = 3;
        }
    }

    private void switchAnswerRow() {
        if(selectedBox==1){
            selectedBox = 3;
        }else if(selectedBox==3){
            selectedBox = 1;
        }        
        else if(selectedBox==2){
            selectedBox = 4;
        }else if(selectedBox==4){
            selectedBox = 2;
        }
    }

    private void drawPagedText(Graphics graphics, String[] lines, int[] box, int lineHeight, int gap, SpriteFont sf) {
        int idx;
        int boxX = box[0];
        int boxY = box[1];
        int length;
        int visible;
        int lineY;

        // At most 5 lines starting at questionScroll are shown, centred in box[3]. For example, with a
        // box height of 76, lineHeight 8 and gap 3, three lines start at boxY + 38 - 11 - 4 = boxY +
        // 23, and four lines start at boxY + 38 - 22 + 1 = boxY + 17. questionScroll + visible must not
        // exceed lines.length; the scroll limit in handleQuestionKey keeps that.
        if ((visible = (length = lines.length) > 5 ? 5 : length) % 2 == 1) {
            lineY = boxY + ((box[3] >> 1) - (((visible - 1) * (lineHeight + gap)) >> 1) - (lineHeight >> 1));
        } else {
            lineY = boxY + ((box[3] >> 1) - ((visible * (lineHeight + gap)) >> 1) + (gap >> 1));
        }

        for (idx = questionScroll; idx < questionScroll + visible; idx++) {
            sf.drawTextInBox(graphics, lines[idx], boxX, lineY, box[2], box[3], lineHeight, 17);
            lineY += lineHeight + gap;
        }

        // more lines below
        if (questionScroll + 5 < lines.length) {
            quizFont.drawSprite(graphics, 1, 0, 115, 82, 0, 0, 0);
        }
        // more lines above
        if (questionScroll > 0) {
            quizFont.drawSprite(graphics, 1, 1, 115, 17, 0, 0, 0);
        }
    }

    private void updateAnswerFlash(Graphics graphics) {
        int color;

        // animStep 0..5 alternates the two flash colours, with even steps using flashColors[1]. At
        // step 6 the answer is resolved once, and the question starts again at box 1 with the text
        // scrolled to the top.
        if (animStep <= 5) {
            color = flashColors[0];

            if (animStep % 2 == 0) {
                color = flashColors[1];
            }

            graphics.setColor(color);
            graphics.fillRect(answerBoxX[selectedBox - 1], answerBoxY[selectedBox - 1], 106, 46);

        } else {
            selectedBox = 1;
            animStep = 0;
            answering = true;
            questionScroll = 0;
            // A right answer counts toward rightAnswers and the game is won once rightAnswers reaches questionCount -
            // 1. Reaching the last question first ends the game unwon.
            if (answeredRight) {
                rightAnswers++;
                if (rightAnswers >= (questionCount - 1)) {
                    quizWon = true;
                    subState = 6;
                } else if (currentQuestion >= (questionCount - 1)) {
                    quizWon = false;
                    subState = 6;
                } else {
                    currentQuestion++;
                    questionBandShown = true;
                    bandOpening = true;
                    this.bandHalfHeight = 0;
                }
            } else {
                wrongAnswers++;
                if (currentQuestion >= (questionCount - 1) || wrongAnswers >= 2) {
                    quizWon = false;
                    subState = 6;
                } else {
                    currentQuestion++;
                    questionBandShown = true;
                    bandOpening = true;
                    bandHalfHeight = 0;

                }
            }

            answeredRight = false;
        }

        // Post-increment makes animStep advance once every 7 calls: tickCount takes the values 0
        // to 6, and only 6 > 5 is true.
        if (tickCount++ > 5) {
            animStep++;
            tickCount = 0;
        }
        blinkPhase = 0;
    }

    private void paintQuizResult(Graphics graphics) {
        if (textLines == null) {
            String text;

            if (quizWon) {
                text = quizWonText;
                clearSprites();
                loadResourceFile("/DOND/c");
                dealerSprite = loadSprite(0, 0, null);
                finishLoad();
            } else {
                text = quizLostText;
            }
            textLines = font.wrapText(text, 240);
        }

        clearScreen(graphics);
        drawStandardBackdrop(graphics);

        if (quizWon) {
            for (int row = 0; row < 10; row++) {
                for (int col = 0; col < 10; col++) {
                    graphics.setColor(confettiColors[col]);
                    graphics.fillArc(Math.abs(random.nextInt()) % 240 - 3,
                            Math.abs(random.nextInt()) % 320 - 3, 3, 3, 0, 360);
                }
            }
            if (flickerCount++ > 10) {
                flickerCount = 0;
            }
        }

        drawLines(graphics, textLines, 14, 3, font, false);
        drawSoftKeyLabels(graphics, 38, 40);
        repaintNeeded = true;
    }

    private void handleQuizResultKey() {
        switch (keyAction) {
            case 6:
            case 17:
            case 18: {
                textLines = null;
                if (quizWon) {
                    subState = 7;
                    dealerSprite = null;
                    clearSprites();
                } else {
                    subState = 1;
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
        quizSprite = null;
        minigameTexts = null;
        quizFont = null;
    }

    private void paintEpisodeTarget(Graphics graphics) {
        if (textLines == null) {
            String ruleText = "EARN "
                    + formatCurrency("" + ("\u00a3") + (levelTargets[selectedLevel - 1]))
                    + " OR MORE TO WIN THIS EPISODE";
            textLines = font.wrapText(ruleText, 240);
        }
        clearScreen(graphics);
        drawStandardBackdrop(graphics);
        drawLines(graphics, textLines, 14, 3, font, false);
        drawSoftKeyLabels(graphics, 38, 40);
    }

    private void startGame() {
        switch (keyAction) {
            case 17:
            case 18:
            case 6: {
                // loadProgress is cleared before enterState(16) and set to 10 only after it returns.
                loadProgress = 0;
                clusterImage = null;
                quizSprite = null;
                minigameTexts = null;
                quizFont = null;
                this.enterState(16);
                loadProgress = 10;
                inQuiz = false;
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

    private void paintQuizComplete(Graphics graphics) {
        clearScreen(graphics);
        igpSprite.drawFrame(graphics, 0, 120, 160, 0, 0, 0);
        this.font.drawString(graphics, messages[177], 240 - this.font.stringWidth(messages[177]) >> 1, 133);
        this.font.drawString(graphics, messages[178], 240 - this.font.stringWidth(messages[178]) >> 1, 153);
        this.font.drawString(graphics, messages[179], 240 - this.font.stringWidth(messages[179]) >> 1, 173);
        repaintNeeded = true;
    }

    private static void loadResourceFile(String path) {
        try {
            resourceStream = "".getClass().getResourceAsStream(path);
            resourceCount = resourceStream.read() & 0xff;
            resourceCount += (resourceStream.read() & 0xff) << 8;
            resourceOffsets = new int[resourceCount];

            for (int i = 0; i < resourceCount; i++) {
                resourceOffsets[i] = resourceStream.read() & 0xff;
                resourceOffsets[i] += (resourceStream.read() & 0xff) << 8;
                resourceOffsets[i] += (resourceStream.read() & 0xff) << 16;
                resourceOffsets[i] += (resourceStream.read() & 0xff) << 24;
            }

            resourceBytes = new byte[resourceCount][];
            for (int i = 0; i < resourceCount - 1; i++) {
                int size;
                if ((size = resourceOffsets[i + 1] - resourceOffsets[i]) > 0) {
                    resourceBytes[i] = new byte[size];
                    new DataInputStream(resourceStream).readFully(resourceBytes[i]);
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
        resourceCount = 0;
    }

    private static byte[] getResource(int index) {
        return resourceBytes[index];
    }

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
            new DataInputStream(stream).readFully(lengthBuffer);
            int count;
            lines = new String[count = readUShort(lengthBuffer)];

            for (i = 0; i < count; i++) {
                lengthBuffer = new byte[2];
                new DataInputStream(stream).readFully(lengthBuffer);
                int len;
                byte[] data = new byte[len = readUShortAt(lengthBuffer, 0)];
                new DataInputStream(stream).readFully(data);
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

    private static int readUShort(byte[] data) {
        return (data[0] & 0xff) | ((data[1] & 0xff) << 8);
    }

    private static int readUShortAt(byte[] data, int offset) {
        return (data[offset] & 0xff) | ((data[offset + 1] & 0xff) << 8);
    }

    private void playTrack(int track) {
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

    void stopSound() {
        if (this.musicPlayer == null || this.musicPlayer.getState() == 0) {
            return;
        }
        try {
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
        if (eventType == "endOfMedia") {
            if (this.currentTrack == 3) {
                demoMode = true;
            }
        }
    }

    private void handleMainMenuKey() {
        // Navigation here reacts only while slideHalfHeight is 104.
        if (slideHalfHeight != 104) {
            return;
        }
        switch (keyAction) {
            case 17:
            case 6:
            case 18:
                activateSelection();
                repaintNeeded = true;
                break;
            case 3:
            case 13:
                menuIndex--;
                if (menuIndex < 0) {
                    // Selection wraps within menuItems, whose entries choose the action in
                    // activateSelection.
                    menuIndex = menuItems.length - 1;
                }
                repaintNeeded = true;
                break;
            case 14:
            case 9:
                menuIndex++;
                if (menuIndex > menuItems.length - 1) {
                    menuIndex = 0;
                }
                repaintNeeded = true;
                break;
        }
    }

    private void openNameEntry() {
        refreshSoundSetting(false);
        inNameChoice = nameConfirmed;
        nameChoice = 1;
        enterState(17);
        loadProgress = 5;
        // Starting at -1 makes the first increment of tickCount yield 0.
        tickCount = -1;
        tapCycleLength = 0;
        tapCycleIndex = 0;
        committedChars = 0;
        namesShown = 0;
        pendingKey = -1;
        nameFull = false;
    }

    private void activateSelection() {
        demoMode = true;
        introEnabled = false;
        // savedMenuIndex remembers the menu row so the back handlers can restore it.
        savedMenuIndex = menuIndex;
        switch (menuItems[menuIndex]) {
            case 1:
                try {
                    SaveStore.saveProgress();
                } catch (Exception ex) {
                }
                exitRequested = true;
                break;
            // The quiz item (3) starts through the same credit check as New game.
            case 3:
            case 2:
                if (cash == 0 && elapsedTime == 0L) {
                    exitRequested = true;
                    break;
                }
                openNameEntry();
                quizMode = menuItems[menuIndex] == 3;
                playTrack(9);
                break;
            case 8:
                enterState(14);
                playTrack(9);
                break;
            case 9:
                enterState(15);
                playTrack(9);
                break;
            case 7:
                menuIndex = 0;
                enterState(22);
                playTrack(9);
                break;
            case 6:
                enterState(25);
                menuIndex = 10;
                playTrack(9);
                break;
        }
    }

    // Counts the leading rows of five flags that are all set.
    private void countFilledRows() {
        filledRows = 0;
        for (int i = 0; i < 4; i++) {
            boolean full = true;
            for (int j = 0; j < 5; j++) {
                if (levelBests[j + i * 5] != 0) {
                    continue;
                }
                full = false;
                break;
            }

            if (!full) {
                break;
            }
            filledRows++;
        }

        // unlockCheatOn overrides the count with 3, whatever the flags hold.
        if (unlockCheatOn) {
            filledRows = 3;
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
        // aboutTopLine is the index of the first line shown; pages are 11 lines, matching the steps
        // of 11 in handleScrollKey.
        for (int i = aboutTopLine; i < aboutTopLine + 11; i++) {
            String text;
            if (i == 1) {
                text = new StringBuffer().append(aboutLines[i]).append(appVersion).toString();
            } else {
                text = aboutLines[i];
            }
            if (!text.equals("^")) {
                font.drawTextInBox(g, text, x, y, 240, 320, 14, 17);
            }
            y += lineHeight;
            if (i + 1 >= aboutLines.length) {
                break;
            }
        }
        canScrollUp = true;
        canScrollDown = true;
        if (aboutTopLine <= 0) {
            canScrollUp = false;
        }
        if (aboutTopLine + 11 >= aboutLines.length) {
            canScrollDown = false;
        }
        g.setColor(0xffffff);
        drawDiagonalLines(g, 125, 288, 125, 288, 10, canScrollDown, canScrollUp, 4);
        drawSoftKeyLabels(g, 42, 37);
    }

    private void handleScrollKey() {
        switch (keyAction) {
            case 5:
            case 15:
                if (canScrollUp) {
                    aboutTopLine -= 11;
                    repaintNeeded = true;
                }
                break;
            case 7:
            case 16:
                if (canScrollDown) {
                    aboutTopLine += 11;
                    repaintNeeded = true;
                }
                break;
            case 19:
                aboutTopLine = 0;
                enterState(7);
                break;
        }
        keyAction = -1;
    }

    private void paintSettings(Graphics g) {
        drawBackground = false;
        clearScreen(g);
        drawStandardBackdrop(g);
        drawCenteredText(g, messages[6], 2);
        drawSoftKeyLabels(g, 36, 37);
        int y = computeRowY(0, 2);
        // Rows use indices 10 and 11, the menuIndex values handleToggleKey switches between;
        // settingsItems is indexed from 0.
        for (int i = 10; i < 12; i++) {
            int optWidth;
            String text;
            if (i == 10) {
                optWidth = font.stringWidth(new StringBuffer().append(messages[settingsItems[i - 10]]).append("OFF").toString());
                text = new StringBuffer().append(messages[settingsItems[i - 10]]).append(soundOn ? " ON" : " OFF").toString();
            } else {
                optWidth = font.stringWidth(messages[settingsItems[i - 10]]);
                text = messages[settingsItems[i - 10]];
            }
            font.drawString(g, text, 120 - (optWidth >> 1), y);
            if (menuIndex == i && i == 10) {
                drawSideArrows(g, 0, (240 - optWidth >> 1) - 16, y, (240 + optWidth >> 1) + 16);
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
            // Row 10 toggles the sound; confirming row 11 asks to confirm the reset.
            if (menuIndex == 10) {
                soundOn = !soundOn;
                if (soundOn) {
                    playTrack(9);
                } else {
                    stopSound();
                }
            } else {
                enterState(27);
            }
        } else if (keyAction == 19) {
            enterState(7);
            menuIndex = savedMenuIndex;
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
        drawSoftKeyLabels(g, 42, 42);
        font.drawTextInBox(g, messages[51], 0, 279, 240, 0, 14, 3);
        // tickCount counts paints: after the increment, 0 to 2 only repaint, 3 and 4 clear and
        // write the stored progress, and anything above 4 moves to state 25 with menuIndex 11.
        tickCount++;
        if (tickCount <= 2) {
            repaintNeeded = true;
            return;
        }
        if (tickCount > 4) {
            enterState(25);
            menuIndex = 11;
        } else if (tickCount > 2) {
            lastName = "";
            enteredName = "";
            nameConfirmed = false;
            highestCaseWin = 0;
            lowestCaseWin = 0;
            highestDealWin = 0;
            lowestDealWin = 0;
            bankTotal = 0L;
            bankPence = 0;
            // recentWinnings must hold at least 20 entries, the same count as levelBests.
            for (int i = 0; i < 20; i++) {
                recentWinnings[i] = 0;
            }

            for (int i = 0; i < 20; i++) {
                levelBests[i] = 0;
            }

            refreshSoundSetting(true);
            accessRecords(true);
        }
        repaintNeeded = true;
    }

    private void paintQuitConfirm(Graphics g) {
        clearScreen(g);
        drawStandardBackdrop(g);
        String text = messages[23];
        font.drawString(g, text, 240 - font.stringWidth(text) >> 1, 153);
        drawSoftKeyLabels(g, 43, 44);
    }

    private void handleResetConfirmKey() {
        if (keyAction == 18) {
            enterState(26);
            repaintNeeded = true;
        } else if (keyAction == 19) {
            enterState(25);
            menuIndex = 11;
            repaintNeeded = true;
        }
    }

    private void paintChoiceMenu(Graphics g) {
        drawBackground = false;
        clearScreen(g);
        drawStandardBackdrop(g);
        drawCenteredText(g, messages[7], 2);
        drawSoftKeyLabels(g, 36, 37);
        int y = computeRowY(0, 2);
        for (int i = 0; i < 2; i++) {
            int optWidth = font.stringWidth(messages[helpMenuItems[i]]);
            font.drawString(g, messages[helpMenuItems[i]], 120 - (optWidth >> 1), y);
            if (menuIndex == i) {
                drawSideArrows(g, 0, (240 - optWidth >> 1) - 16, y, (240 + optWidth >> 1) + 16);
            }
            y = computeRowY(i + 1, 2);
        }
        animateArrow(5);
        repaintNeeded = true;
    }

    // Y position of a menu row when count rows are centred on the screen.
    private static int computeRowY(int slot, int count) {
        int y;
        if (count % 2 == 1) {
            y = 160 - ((count >> 1) - slot) * 20 - 7;
        } else {
            y = 160 - ((count >> 1) - slot) * 20 + 3;
        }
        return y;
    }

    private static void drawSideArrows(Graphics g, int frame, int x, int y, int x2) {
        // The two copies sit arrowGap outside x and x2 and face opposite ways; frame 1 swaps
        // which side is flipped.
        font.drawSprite(g, 1, frame, x - arrowGap, y, frame == 1 ? 1 : 0, 0, 0);
        font.drawSprite(g, 1, frame, x2 + arrowGap, y, frame == 1 ? 0 : 1, 0, 0);
    }

    // Moves the selection arrows back and forth every few frames.
    private static void animateArrow(int delay) {
        if (tickCount++ > delay) {
            tickCount = 0;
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
                // Clearing helpLines forces the page text to be rewrapped.
                helpLines = null;
            } else {
                screenState = 24;
            }
        } else if (keyAction == 19) {
            // Back leads to state 9 when dealMode is 5, to state 20 while inQuiz, and
            // otherwise to state 7 with the remembered row.
            if (dealMode == 5) {
                enterState(9);
                menuIndex = 19;
                dealMode = 5;
            } else if (inQuiz) {
                menuIndex = 19;
                enterState(20);
            } else {
                enterState(7);
                menuIndex = savedMenuIndex;
            }
        } else if (keyAction == 9 || keyAction == 3 || keyAction == 14 || keyAction == 13) {
            if (menuIndex == 0) {
                menuIndex = 1;
            } else if (menuIndex == 1) {
                menuIndex = 0;
            }
        }
    }

    private void paintHowToPlay(Graphics g) {
        clearScreen(g);
        drawStandardBackdrop(g);
        drawCenteredText(g, messages[14], 2);
        String text = new StringBuffer().append("[").append(menuIndex + 1).append("/").append(5).append("]").toString();
        int y = 26;
        font.drawString(g, text, 120 - (font.stringWidth(text) >> 1), y);
        drawSideArrows(g, 1, 69, 2, 171);
        animateArrow(5);
        // The wrapped lines are cached in helpLines and rebuilt only after helpLines is cleared.
        if (helpLines == null) {
            helpLines = font.wrapText(messages[170 + menuIndex], 240);
        }
        int[] bounds = {0, 31, 240, 264};
        drawWrappedText(g, helpLines, bounds, 14, 3, 12, font, true);
        drawSoftKeyLabels(g, 38, 37);
        repaintNeeded = true;
    }

    private void handleListKey() {
        if (keyAction == 18 || keyAction == 7 || keyAction == 16 || keyAction == 17 || keyAction == 6) {
            moveMenuIndex(1);
        } else if (keyAction == 5 || keyAction == 15) {
            moveMenuIndex(-1);
        } else if (keyAction == 19) {
            enterState(22);
            helpLines = null;
            menuIndex = 0;
            scrollLine = 0;
        } else if (keyAction == 9 || keyAction == 14) {
            // 12 is the maxLines paintHowToPlay passes to drawWrappedText, so scrolling stops
            // once the last line is visible.
            if (scrollLine + 12 < helpLines.length) {
                scrollLine++;
            }
        } else if (keyAction == 3 || keyAction == 13) {
            if (scrollLine > 0) {
                scrollLine--;
            }
        }
    }

    private void moveMenuIndex(int delta) {
        // Clearing helpLines makes paintHowToPlay rewrap the new page, and the scroll offset
        // restarts at the top.
        helpLines = null;
        menuIndex += delta;
        if (menuIndex > 4) {
            menuIndex = 0;
        } else if (menuIndex < 0) {
            menuIndex = 4;
        }
        scrollLine = 0;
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
        if (lineCount % 2 == 1) {
            y = top + ((bounds[3] >> 1) - ((lineCount - 1) * (lineHeight + lineGap) >> 1) - (lineHeight >> 1));
        } else {
            y = top + ((bounds[3] >> 1) - (lineCount * (lineHeight + lineGap) >> 1) + (lineGap >> 1));
        }
        // The scroll offset comes from scrollLine, not a parameter, and lines must hold at least
        // scrollLine + lineCount entries.
        for (int i = scrollLine; i < scrollLine + lineCount; i++) {
            if (centered) {
                textFont.drawTextInBox(g, lines[i].trim(), x, y, bounds[2], bounds[3], lineHeight, 17);
            } else {
                textFont.drawTextInBox(g, lines[i].trim(), x, y, bounds[2], bounds[3], lineHeight, 20);
            }
            if (i + 1 > lines.length) {
                break;
            }
            y += lineHeight + lineGap;
        }
        if (scrollLine + maxLines < lines.length) {
            font.drawSprite(g, 1, 4, 116, 305, 0, 0, 0);
        }
        if (scrollLine > 0) {
            font.drawSprite(g, 1, 4, 116, 304, 2, 0, 0);
        }
    }

    private void paintControls(Graphics g) {
        int y = 0;
        clearScreen(g);
        drawStandardBackdrop(g);
        g.setColor(204, 204, 204);
        drawCenteredText(g, messages[15], 2);
        y += 32;
        String text = messages[60];
        int w = font.stringWidth(text);
        int textX = 240 - w >> 1;
        y += 2;
        font.drawString(g, text, textX, y);
        y = 67 - 18;
        g.drawLine(textX, y, textX + w, y);
        y += 13;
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
        font.drawString(g, text, textX, rowY);
        rowY += 16 - 2;
        g.drawLine(textX, rowY + 1, textX + w, rowY + 1);
        rowY += 18 - 1;
        int upperWidth = font.stringWidth(messages[62]);
        int lowerWidth = font.stringWidth(messages[63]);
        int maxWidth;
        if (upperWidth > lowerWidth) {
            maxWidth = upperWidth;
        } else {
            maxWidth = lowerWidth;
        }
        textX = 218 - maxWidth >> 1;
        textX -= 3;
        drawKeyButton(g, "5", textX, rowY, null);
        textX += 25;
        rowY += 11;
        rowY -= 14;
        rowY--;
        font.drawString(g, messages[62], textX, rowY);
        rowY += 18 - 1;
        font.drawString(g, messages[63], textX, rowY);
        drawSoftKeyLabels(g, 42, 37);
    }

    // Draws a framed key with its label and an optional caption below; returns the last y used.
    private static int drawKeyButton(Graphics g, String label, int x, int y, String caption) {
        g.setColor(0x888888);
        g.drawRect(x - 1, y - 1, 24, 24);
        g.setColor(0xcccccc);
        g.drawRect(x, y, 22, 22);
        font.drawString(g, label, x + 11 - (font.stringWidth(label) >> 1), y + 11 - 7);
        if (caption != null) {
            y += 25;
            font.drawString(g, caption, x + 11 - (font.stringWidth(caption) >> 1), y);
        }
        return y;
    }

    private void handleControlsKey() {
        if (keyAction == 19) {
            enterState(22);
            menuIndex = 1;
        }
    }

    private void appendRecentWinnings() {
        int[] temp = new int[recentWinnings.length];
        System.arraycopy(recentWinnings, 1, temp, 0, temp.length - 1);
        if (winnings >= 100) {
            temp[temp.length - 1] = winnings / 100;
        } else {
            temp[temp.length - 1] = winnings;
        }
        System.arraycopy(temp, 0, recentWinnings, 0, recentWinnings.length);
        accessRecords(true);
    }

    private void paintExitConfirm(Graphics g) {
        clearScreen(g);
        String[] lines = font.wrapText(messages[22], 240);
        drawLines(g, lines, 14, 3, font, false);
        drawSoftKeyLabels(g, 43, 44);
    }

    private void handleExitConfirmKey() {
        if (keyAction == 18) {
            exitRequested = true;
            repaintNeeded = true;
        } else if (keyAction == 19) {
            if (inQuiz) {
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
        drawStandardBackdrop(g);
        g.setColor(0xffffff);
        int x = 240;
        int y = 129;
        String title = messages[inNameChoice ? 48 : 45];
        font.drawString(g, title, 120 - (font.stringWidth(title) >> 1), y);
        y += 21;
        String prompt = messages[inNameChoice ? 49 : 46];
        int promptWidth = font.stringWidth(prompt);
        font.drawString(g, prompt, 120 - (promptWidth >> 1), y);
        y += 19;
        if (!inNameChoice) {
            int inputWidth = font.stringWidth(enteredName);

            x = 120 - (inputWidth >> 1);
            if (enteredName.length() > 0) {
                font.drawString(g, enteredName, x, y);
            }
            if (!nameFull) {
                font.drawString(g, new StringBuffer().append("").append(pendingChar).toString(), x + inputWidth, y);
                g.drawLine(x + inputWidth, y + 16, x + inputWidth + font.stringWidth(new StringBuffer().append("").append(pendingChar).toString()), y + 16);
            }

            y = 269;
            String text = new StringBuffer().append("3 - 9 ").append(messages[47]).toString();
            int width = font.stringWidth(text);
            g.drawLine(120 - (width >> 1), y, 120 + (width >> 1), y);
            y += 3;
            font.drawString(g, text, 120 - (font.stringWidth(text) >> 1), y);
            // The soft-key labels change once more than two characters are committed, the same
            // minimum handleNameEntryKey requires to confirm.
            drawSoftKeyLabels(g, committedChars > 2 ? 36 : 42, 37);
        } else {
            String entered = new StringBuffer().append("''").append(enteredName).append("''").toString();
            int entryWidth = font.stringWidth(entered);
            font.drawString(g, entered, 120 - (entryWidth >> 1), y);
            y += 40;
            for (int i = 0; i < 2; i++) {
                int optionWidth = font.stringWidth(messages[nameChoiceItems[i]]);
                font.drawString(g, messages[nameChoiceItems[i]], 120 - (optionWidth >> 1), y);
                if (nameChoice == i) {
                    drawSideArrows(g, 0, (240 - optionWidth >> 1) - 16, y, (240 + optionWidth >> 1) + 16);
                }
                y += 20;
            }
            animateArrow(5);
            drawSoftKeyLabels(g, 36, 37);
        }
        repaintNeeded = true;
    }

    // Accepts the pending multi-tap character once a second has passed without another press.
    private void commitPendingChar() {
        // Commits only while a character is pending (pendingKey above -1), more than 1000 ms have
        // passed since its last tap, and the name is not yet 9 characters long.
        if (pendingKey > -1 && System.currentTimeMillis() - timerStart > 1000L && enteredName.length() != 9) {
            tapCycleIndex = 0;
            tapCycleLength = 0;
            enteredName = new StringBuffer().append(enteredName).append(pendingChar).toString();
            pendingChar = ' ';
            committedChars++;
            pendingKey = -1;
            // committedChars counts committed characters; after the ninth, nameFull makes further
            // taps return at once until a delete clears it.
            if (committedChars > 8) {
                nameFull = true;
            }
            // Clearing pendingKey stops a second commit of the same character, and timerStart
            // -1 marks that no tap is in progress.
            timerStart = -1L;
            repaintNeeded = true;
        }
    }

    private void handleNameEntryKey() {
        repaintNeeded = true;
        if (!inNameChoice) {
            if (keyAction == 12) {
                if (enteredName.length() > 0) {
                    nameFull = false;
                    if (pendingKey == -1) {
                        enteredName = enteredName.substring(0, enteredName.length() - 1);
                        committedChars--;
                    }
                    pendingKey = -1;
                    pendingChar = ' ';
                    tapCycleIndex = 0;
                    tapCycleLength = 0;
                }
            } else if (keyAction == 18) {
                if (enteredName.length() > 2) {
                    if (pendingKey != -1) {
                        tapCycleIndex = 0;
                        tapCycleLength = 0;
                        enteredName = new StringBuffer().append(enteredName).append(pendingChar).toString();
                    }
                    pendingChar = ' ';
                    nameConfirmed = true;
                    refreshSoundSetting(true);
                    // Kept for the quiz too: "keep this name" at the next start restores it.
                    lastName = enteredName;
                    if (quizMode) {
                        initSession();
                    } else {
                        clearCachedImage();
                        enterState(16);
                    }
                }
            } else if (keyAction == 19) {
                setRepaintDelay(3);
                // Restores lastName when it is set, otherwise the text stashed in stashedName when
                // a new name was started from the confirm view.
                enteredName = !lastName.equals("") ? lastName : stashedName.equals("") ? lastName : stashedName;
                tapCycleIndex = 0;
                tapCycleLength = 0;
                pendingChar = ' ';
                committedChars = 0;
                pendingKey = -1;
                nameFull = false;
                if (nameConfirmed) {
                    inNameChoice = true;
                    drawBackground = true;
                } else {
                    enterState(7);
                }
            } else {
                pressDigitKey(keyAction);
            }
        } else if (keyAction == 18 || keyAction == 17 || keyAction == 6) {
            // Option 0 keeps the previous name; option 1 starts typing a new one and stashes the
            // current text in stashedName.
            if (nameChoice == 0) {
                nameConfirmed = true;
                enteredName = lastName;
                refreshSoundSetting(true);
                if (quizMode) {
                    initSession();
                } else {
                    clearCachedImage();
                    enterState(16);
                }
            } else {
                setRepaintDelay(3);
                stashedName = enteredName;
                enteredName = "";
                inNameChoice = false;
                nameFull = false;
                drawBackground = true;
            }
        } else if (keyAction == 19) {
            enterState(7);
        } else if (keyAction == 13 || keyAction == 14 || keyAction == 3 || keyAction == 9) {
            if (nameChoice == 0) {
                nameChoice = 1;
            } else {
                nameChoice = 0;
            }
        }
    }

    // Multi-tap entry: repeated presses of one key cycle through its characters,
    // a different key commits the pending character first.
    private void pressDigitKey(int key) {
        if (nameFull) {
            return;
        }
        // A tap on a different key first commits the pending character; resetting tapCycleLength makes
        // the new key's cycle length load below.
        if (pendingKey != key && pendingKey > -1 && key >= 1 && key <= 10) {
            tapCycleLength = 0;
            enteredName = new StringBuffer().append(enteredName).append(pendingChar).toString();
            committedChars++;
            tapCycleIndex = 0;
            timerStart = -1L;
        }
        if (enteredName.length() >= 9) {
            pendingKey = -1;
            nameFull = true;
            return;
        }
        if (key >= 1 && key <= 10) {
            pendingKey = key;
            timerStart = System.currentTimeMillis();
            if (tapCycleLength == 0) {
                // tapCycleLength holds how many characters the key cycles through, and tapCycleIndex is the
                // position within that cycle.
                tapCycleLength = charTable[key - 1].length;
                // tickCount is the same counter animateArrow and paintResetProgress use, so this
                // restarts it.
                tickCount = 0;
            }
            // If tapCycleIndex lies past the end of this key's row, the row's first character is used
            // instead.
            try {
                pendingChar = charTable[key - 1][tapCycleIndex];
            } catch (Exception ex) {
                pendingChar = charTable[key - 1][0];
            }
            tapCycleIndex++;
            if (tapCycleIndex >= tapCycleLength) {
                tapCycleIndex = 0;
            }
        }
    }

    private void clearCachedImage() {
        backgroundImage = null;
    }

    static {
        // Amounts in ascending order: the first three in pence, the rest in pounds.
        prizeAmounts = new int[] { 1, 10, 50, 1, 5, 10, 25, 50, 75, 100, 200, 300, 400, 500, 750,
                1000, 2500, 5000, 10000, 25000, 50000, 100000 };
        // The first six rounds open the 20 cases that leave the player's own and one other.
        roundLengths = new int[] { 5, 3, 3, 3, 3, 3, 1 };
        caseGrid = new int[][] { { 1, 2, 3, 4 }, { 5, 6, 7, 8, 9 }, { 10, 11, 12, 13 },
                { 14, 15, 16, 17, 18 }, { 19, 20, 21, 22 } };
        rowCount = caseGrid.length;
        rowIndents = new int[] { 1, 0, 1, 0, 1 };
        caseOpened = new boolean[22];
        amountOpened = new boolean[22];
        caseAmountIndex = new int[22];
        caseX = new int[22];
        caseY = new int[22];
        mainMenuItems = new int[] { 2, 3, 6, 7, 8, 1, 9 };
        settingsItems = new int[] { 18, 10 };
        helpMenuItems = new int[] { 14, 15 };
        nameChoiceItems = new int[] { 11, 12 };
        charTable = new char[][] { { '_', '0' }, { '1' }, { 'A', 'B', 'C', '2' },
                { 'D', 'E', 'F', '3' }, { 'G', 'H', 'I', '4' }, { 'J', 'K', 'L', '5' },
                { 'M', 'N', 'O', '6' }, { 'P', 'Q', 'R', 'S', '7' }, { 'T', 'U', 'V', '8' },
                { 'W', 'X', 'Y', 'Z', '9' } };
        stripFrames = new int[] { 0, 1, 2, 3 };
        // Levels run in rows of five; each row asks one question more, and harder types come later.
        levelQuestions = new int[20][];
        levelTargets = new int[20];
        for (int level = 0; level < 20; level++) {
            levelQuestions[level] = new int[5 + level / 5];
            for (int q = 0; q < levelQuestions[level].length; q++) {
                levelQuestions[level][q] = 1 + (q + level % 5) * 3 / (levelQuestions[level].length + 4);
            }
            levelTargets[level] = 1000 * (level + 1);
        }
        // The four answer boxes form a 2x2 grid, 1 2 over 3 4: up and down swap 1 and 3, 2 and 4.
        answerBoxX = new int[] { 12, 122, 12, 122 };
        answerBoxY = new int[] { 112, 112, 170, 170 };
        answerFrameX = answerBoxX;
        answerTextX = answerBoxX;
        answerTextY = answerBoxY;
        rightFlashColors = new int[] { 0xff00a000, 0xff006000 };
        wrongFlashColors = new int[] { 0xffc00000, 0xff600000 };
        levelHighlightColors = new int[] { 0xff2040c0, 0xff3050d0, 0xff4060e0, 0xff3050d0, 0xff2040c0 };
        completedColors = new int[] { 0xffc0a000, 0xffd0b010, 0xffe0c020, 0xffd0b010, 0xffc0a000 };
        typeOneHistory = new int[40];
        typeTwoHistory = new int[40];
        typeThreeHistory = new int[40];
        audioTypes = new int[] { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 };
        recentWinnings = new int[20];
        random = new Random();
        // No name has been typed or stashed yet.
        enteredName = "";
        stashedName = "";
        // The loading bar's colours; screen 5, which sets them too, is never entered.
        barBorderColor = -65536;
        barFillColor = -30929;
    }

    private int frameDelay = 3;

    public GameCanvas() {
        setFullScreenMode(true);
        SaveStore.game = this;
    }

    protected void paint(Graphics g) {
        switch (screenState) {
            case 0:
                paintLogo(g);
                break;
            case 1:
                loadAssetsStep(g);
                break;
            case 2:
                paintDisclaimer(g);
                break;
            case 3:
                paintTitleImage(g);
                break;
            case 4:
                paintInfoText(g);
                break;
            case 6:
                paintTitle(g);
                break;
            case 7:
                drawMenuItems(g);
                break;
            case 8:
                paintMinigame(g);
                break;
            case 9:
                paintDealMode(g);
                break;
            case 14:
                paintScrollList(g);
                break;
            case 15:
                paintExitConfirm(g);
                break;
            case 16:
                loadGameStep(g);
                break;
            case 17:
                paintNameEntry(g);
                break;
            case 19:
                paintReturnFromGame(g);
                break;
            case 20:
                drawPauseMenu(g);
                break;
            case 21:
                paintQuitConfirm(g);
                break;
            case 22:
                paintChoiceMenu(g);
                break;
            case 23:
                paintHowToPlay(g);
                break;
            case 24:
                paintControls(g);
                break;
            case 25:
                paintSettings(g);
                break;
            case 26:
                paintResetProgress(g);
                break;
            case 27:
                paintConfirm(g);
                break;
        }
    }

    /**
     * The tick loop. A pending key is handled once by handlePendingKey, the timers run every tick,
     * and the screen is repainted when asked. It returns when the game asks to quit.
     */
    public void run() {
        timerStart = System.currentTimeMillis();
        while (true) {
            long tickStart = System.currentTimeMillis();
            if (exitRequested) {
                // The end of a game (cleanup in dealMode 9) returns through screen 19; any other
                // exit request quits.
                if (screenState != 9 || dealMode != 9) {
                    break;
                }
                exitRequested = false;
                startupDelay = -10;
                enterState(19);
            }
            if (keyAction != -1) {
                handlePendingKey();
                keyAction = -1;
            }
            updateTimers();
            if (repaintNeeded) {
                repaintNeeded = false;
                repaint();
                serviceRepaints();
            }
            try {
                Thread.sleep(frameDelay * 20);
            } catch (InterruptedException e) {
            }
            // The countdown of paintDealMode runs while a game is played, up to maxPlayTime.
            if (screenState == 9) {
                elapsedTime = Math.min(maxPlayTime, elapsedTime + System.currentTimeMillis() - tickStart);
            }
        }
        stopSound();
    }

    protected void keyPressed(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            keyAction = keyCode - KEY_NUM0 + 1;
        } else if (keyCode == KEY_STAR) {
            keyAction = 11;
        } else if (keyCode == KEY_POUND) {
            keyAction = 12;
        } else if (keyCode == -6) {
            keyAction = 18;
        } else if (keyCode == -7) {
            keyAction = 19;
        } else {
            switch (getGameAction(keyCode)) {
                case UP:
                    keyAction = 13;
                    break;
                case DOWN:
                    keyAction = 14;
                    break;
                case LEFT:
                    keyAction = 15;
                    break;
                case RIGHT:
                    keyAction = 16;
                    break;
                case FIRE:
                    keyAction = 17;
                    break;
            }
        }
    }

    /**
     * Switches the screen; the shared tick counter restarts from 0 for the new screen.
     */
    private void enterState(int state) {
        screenState = state;
        tickCount = 0;
        repaintNeeded = true;
    }

    private void setRepaintDelay(int delay) {
        frameDelay = delay;
    }

    private static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }

    private static void clearScreen(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
    }

    private void drawStandardBackdrop(Graphics g) {
        backgroundSprite.drawFrame(g, 0, 120, 160, 0, 0, 0);
    }

    // Soft-key labels: messages[left] in the bottom-left corner, messages[right] in the bottom-right.
    private static void drawSoftKeyLabels(Graphics g, int left, int right) {
        font.drawString(g, messages[left], 2, 304);
        font.drawString(g, messages[right], 238 - font.stringWidth(messages[right]), 304);
    }

    private static void drawCenteredText(Graphics g, String text, int y) {
        font.drawString(g, text, 120 - (font.stringWidth(text) >> 1), y);
    }

    // Scroll arrows: an up arrow left of (x1, y1) when up is set, a down arrow right of (x2, y2)
    // when down is set, each size px wide and gap px from the point.
    private static void drawDiagonalLines(Graphics g, int x1, int y1, int x2, int y2, int size,
            boolean down, boolean up, int gap) {
        if (up) {
            g.drawLine(x1 - gap - size, y1, x1 - gap - size / 2, y1 - size / 2);
            g.drawLine(x1 - gap - size / 2, y1 - size / 2, x1 - gap, y1);
        }
        if (down) {
            g.drawLine(x2 + gap, y2 - size / 2, x2 + gap + size / 2, y2);
            g.drawLine(x2 + gap + size / 2, y2, x2 + gap + size, y2 - size / 2);
        }
    }

    // The main menu's window opens around the centre of the screen.
    private static void layoutMenu() {
        slideCenterX = 120;
        slideCenterY = 160;
    }

    // The chosen case is now the player's own, so the cursor moves on to an unopened one.
    private static void onCaseChosen() {
        pickRandomTile();
        repaintNeeded = true;
    }

    // Hands the host animation over to the next sequence from its first frame.
    private static void resetSubFrame() {
        loopFrame = 0;
        tickCount = 0;
    }
}
