/*
 * Drives GameMIDlet through Emu as a player would, with one test for each menu job. Results are
 * checked through what Emu.frame records, MenuScreen.cursor, the GameState statics, the record
 * stores and the player states. Each test begins in a fresh emulator with empty record stores;
 * progress saves a level and restarts the MIDlet so that startApp reads it. A frame entry is
 * either a drawn string or a region in Emu's "x,y wxh" form.
 */
import static java.util.Arrays.asList;
import static javax.microedition.lcdui.Canvas.DOWN;
import static javax.microedition.lcdui.Canvas.FIRE;
import static javax.microedition.lcdui.Canvas.UP;
import static javax.microedition.media.Player.STARTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/** One test a job, each from a fresh start of GameMIDlet. */
public class JobsTest {
    /**
     * These are regions drawn above and below the visible rows: at cursor 0 only the down one
     * shows, and at cursor 5 only the up one.
     */
    static final String UP_MARKER = "112,73 16x6", DOWN_MARKER = "112,209 16x6";

    @Before
    public void start() throws Exception {
        Emu.start();
    }

    /**
     * Saves level as record 1 and restarts, so loadRecord(1) in startApp sets maxUnlockedLevel
     * from it; restart keeps the record stores, which start would empty.
     */
    static void progress(int level) throws Exception {
        GameCanvas.writeRecord(1, new byte[] {(byte) level});
        Emu.restart();
    }

    @Test
    public void mainMenuScrollsWithMarkersAndIcons() throws Exception {
        List<String> f = Emu.frame();
        assertTrue(f.containsAll(asList("Play", "Sound On", "More games", "Main menu", DOWN_MARKER, "4,300 48x16", "112,300 16x16")));
        assertFalse(f.contains("Reset") || f.contains(UP_MARKER));
        // With five visible rows holding entries 0 to 4, the fifth DOWN brings Reset (entry 5)
        // into view and scrolls Play out. The 16x16 region at x 112 sits at y 300 for cursor 0,
        // 304 for cursor 5 and 296 for cursor 3.
        Emu.keys(DOWN, DOWN, DOWN, DOWN, DOWN);
        f = Emu.frame();
        assertEquals(5, MenuScreen.cursor);
        assertTrue(f.containsAll(asList("Reset", UP_MARKER, "112,304 16x16")));
        assertFalse(f.contains("Play") || f.contains(DOWN_MARKER));
        Emu.keys(UP, UP);
        assertEquals(3, MenuScreen.cursor);
        assertTrue(Emu.frame().contains("112,296 16x16"));
    }

    @Test
    public void entryOpensItsGroupAndBackReturns() throws Exception {
        // Progress 2 unlocks levels 0 to 2, labelled Level 1 to Level 3. Play moves to the group
        // at entry 8, and BACK returns to entry 0 even after a DOWN inside it.
        progress(2);
        Emu.keys(FIRE);
        List<String> f = Emu.frame();
        assertEquals(8, MenuScreen.cursor);
        assertTrue(f.containsAll(asList("Level 1", "Level 3", "Select level")));
        assertFalse(f.contains("Level 4") || f.contains("Play"));
        Emu.keys(DOWN, Emu.BACK);
        assertEquals(0, MenuScreen.cursor);
        assertTrue(Emu.frame().contains("Play"));
    }

    @Test
    public void soundEntryTurnsSoundOffAndOn() throws Exception {
        Emu.keys(DOWN, FIRE);
        assertFalse(Emu.canvas.soundManager.isEnabled());
        assertTrue(Emu.frame().contains("Sound Off"));
        // The left soft key maps to 27, the same select as FIRE, so it toggles the setting back.
        Emu.keys(Emu.SELECT);
        assertTrue(Emu.canvas.soundManager.isEnabled());
        assertTrue(Emu.frame().contains("Sound On"));
    }

    @Test
    public void helpAndAboutOpenTextScreensThatOkCloses() throws Exception {
        Emu.keys(DOWN, DOWN, FIRE);
        List<String> f = Emu.frame();
        // paint splits the text at each newline, so every line is logged as its own string.
        assertTrue(f.containsAll(asList("Help", "OK", "UP and DOWN choose,", "the right soft key goes back.")));
        assertFalse(f.contains("Play"));
        // OK closes the screen, and keyPressed puts the cursor back on the entry that opened it: 2
        // for Help and 3 for About.
        Emu.keys(FIRE);
        assertEquals(2, MenuScreen.cursor);
        f = Emu.frame();
        assertTrue(f.contains("Play") && !f.contains("OK"));
        Emu.keys(DOWN, FIRE);
        assertTrue(Emu.frame().containsAll(asList("About", "Placeholder texts and art.")));
        Emu.keys(FIRE);
        assertEquals(3, MenuScreen.cursor);
        assertFalse(Emu.frame().contains("Placeholder texts and art."));
    }

    @Test
    public void levelSelectStartsTheChosenUnlockedLevel() throws Exception {
        // With nothing saved, Play skips the level list and starts level 0; the level screen draws
        // only its text.
        Emu.keys(FIRE);
        assertEquals(1, GameState.state);
        assertEquals(asList("Level 1"), Emu.frame());
        progress(2);
        // From entry 8 the third DOWN finds no unlocked entry below 10 and stays there, so FIRE
        // starts level 2, drawn as Level 3.
        Emu.keys(FIRE, DOWN, DOWN, DOWN, FIRE);
        assertEquals(1, GameState.state);
        assertEquals(2, GameState.currentLevel);
        assertEquals(asList("Level 3"), Emu.frame());
    }

    @Test
    public void backInALevelOpensTheInGameMenuAndResumeReturns() throws Exception {
        // BACK in a level keeps state 1 as previousState and opens the pause group in state 102;
        // Resume brings back state 1.
        Emu.keys(FIRE, Emu.BACK);
        assertEquals(102, GameState.state);
        assertTrue(Emu.frame().containsAll(asList("Level 1", "Resume", "Paused")));
        Emu.keys(FIRE);
        assertEquals(1, GameState.state);
        assertEquals(asList("Level 1"), Emu.frame());
    }

    @Test
    public void moreGamesOpensTheLinkThroughPlatformRequest() throws Exception {
        final List<String> urls = new ArrayList<String>();
        final MicroEmulator host = MIDletBridge.getMicroEmulator();
        // The proxy records each platformRequest URL and forwards every other call to the real
        // host, which the finally block restores so that later tests use it.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {MicroEmulator.class}, (p, m, a) -> m.getName().equals("platformRequest") ? urls.add((String) a[0]) : m.invoke(host, a)));
        try {
            Emu.keys(DOWN, DOWN, DOWN, DOWN, FIRE);
            assertTrue(Emu.frame().containsAll(asList("Open the web page?", "OK")));
            Emu.keys(FIRE);
            // Exactly one request is made, with the secondary URL, and the menu returns to entry
            // 0.
            assertEquals(asList("http://localhost/secondary"), urls);
            assertEquals(0, MenuScreen.cursor);
        } finally {
            MIDletBridge.setMicroEmulator(host);
        }
    }

    @Test
    public void resetWritesZeroRecordsAndRelocksLevels() throws Exception {
        progress(3);
        assertEquals(3, GameState.maxUnlockedLevel);
        // Entry 5 asks for confirmation; Yes zeroes maxUnlockedLevel and writes 12 zero bytes to
        // record store r2.
        Emu.keys(DOWN, DOWN, DOWN, DOWN, DOWN, FIRE);
        assertTrue(Emu.frame().containsAll(asList("Reset progress?", "Yes")));
        Emu.keys(FIRE);
        assertEquals(0, GameState.maxUnlockedLevel);
        assertArrayEquals(new byte[12], RecordStore.openRecordStore("r2", false).getRecord(1));
        // The zeroed record survives the restart, so Play again starts level 0 directly.
        Emu.restart();
        Emu.keys(FIRE);
        assertEquals("Play starts level 0 at once", 1, GameState.state);
    }

    @Test
    public void soundsLoadIntoSlotsAndPlayOneAtATime() throws Exception {
        MediaPlayerManager sounds = Emu.canvas.soundManager;
        // startApp loads players only into slots 0 and 1 and requests slot 0; Emu.player waits 200
        // ms so that the 50 ms loop has started it.
        assertTrue(sounds.hasLoadedPlayer(0) && sounds.hasLoadedPlayer(1));
        assertFalse(sounds.hasLoadedPlayer(2));
        assertEquals(STARTED, Emu.player(0));
        assertTrue(Emu.player(1) != STARTED);
        // Starting the level requests slot 1, and slot 0 is no longer started once slot 1 is.
        Emu.keys(FIRE);
        assertEquals(STARTED, Emu.player(1));
        assertTrue(Emu.player(0) != STARTED);
    }

    @Test
    public void framesDrawMirroredFromOneSharedImage() throws Exception {
        Emu.frame();
        // Every region of a menu frame is cut from one Image.
        assertEquals(1, Emu.images.size());
        SpriteFrame cursorBar = Emu.canvas.menuSprites[1];
        // Frame 1 drawn at x 0 spans 16 to 224; TRANS_MIRROR (2) flips it about x to span -224 to
        // -16, keeping y 98 and the size.
        assertEquals(asList("16,98 208x20"), Emu.record(g -> cursorBar.draw(g, 0, 100, 0)));
        assertEquals(asList("-224,98 208x20 t2"), Emu.record(g -> cursorBar.draw(g, 0, 100, Sprite.TRANS_MIRROR)));
    }
}
