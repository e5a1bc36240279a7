/*
 * Checks the rules the menu jobs rest on by driving GameMIDlet through Emu. It covers where cursor
 * scans stop, which level entries unlock, how the interrupted sound setting stays apart from the
 * normal one, that BACK on a confirmation changes nothing, and how text screens close. Each test
 * starts from empty record stores.
 */
import static java.util.Arrays.asList;
import static javax.microedition.lcdui.Canvas.DOWN;
import static javax.microedition.lcdui.Canvas.FIRE;
import static javax.microedition.lcdui.Canvas.UP;
import static javax.microedition.media.Player.STARTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.Test;

/** The rules the jobs rest on: menu scans and unlocking, sound settings, records, text screens. */
public class RulesTest {
    @Before
    public void start() throws Exception {
        Emu.start();
    }

    @Test
    public void scansStopAtGroupEndsAndSkipLockedLevels() throws Exception {
        // UP at entry 0 and DOWN past entry 5 leave the cursor where it is, because scans stop at
        // the ends of a group.
        Emu.keys(UP);
        assertEquals(0, MenuScreen.cursor);
        Emu.keys(DOWN, DOWN, DOWN, DOWN, DOWN, DOWN);
        assertEquals(5, MenuScreen.cursor);
        Emu.keys(FIRE, DOWN, UP);
        assertEquals("the last group of the data", 31, MenuScreen.cursor);
        JobsTest.progress(2);
        // With progress 2, entry 11 has neither 0x3000000 bit set, so the third DOWN from 8 stops
        // at 10.
        Emu.keys(FIRE, DOWN, DOWN, DOWN);
        assertEquals(10, MenuScreen.cursor);
        assertEquals(0, MenuScreen.menuData[11] & 0x3000000);
        // lockedItems is static and would carry into later tests, so the finally block restores
        // it. Listing 1 clears the bits of entry 9 while entry 10 keeps them.
        MenuScreen.lockedItems = new int[] {1};
        try {
            MenuScreen.updateUnlockState();
            assertEquals(0, MenuScreen.menuData[9] & 0x3000000);
            assertEquals(0x3000000, MenuScreen.menuData[10] & 0x3000000);
        } finally {
            MenuScreen.lockedItems = new int[] {-1};
        }
    }

    /** Shows d, as an incoming call would, and waits for the canvas to be told. */
    static void show(Displayable d, boolean interrupted) throws Exception {
        Display.getDisplay(Emu.midlet).setCurrent(d);
        // Polls up to 50 times, 20 ms apart, for hideNotify or showNotify to set interrupted.
        for (int i = 0; i < 50 && Emu.canvas.interrupted != interrupted; i++) {
            Thread.sleep(20);
        }
    }

    @Test
    public void whileInterruptedOnlyTheInterruptedSettingChanges() throws Exception {
        MediaPlayerManager sounds = Emu.canvas.soundManager;
        Emu.keys(DOWN, FIRE);
        assertTrue("turning sound off stops the menu's sound", Emu.player(0) != STARTED);
        // Showing a Form hides the canvas, and the manager then reports sound as off.
        show(new Form("call"), true);
        assertFalse(sounds.isEnabled());
        // While interrupted, setEnabled changes only interruptedSoundEnabled, so requestPlay still
        // does not start slot 1.
        sounds.setEnabled(true);
        assertTrue(sounds.isEnabled() && Emu.canvas.interruptedSoundEnabled && !Emu.canvas.soundEnabled);
        sounds.requestPlay(1);
        assertTrue("the normal setting still keeps sound off", Emu.player(1) != STARTED);
        show(Emu.canvas, false);
        // Back on the canvas the normal off setting applies again, and the menu shows Sound Off.
        assertFalse(sounds.isEnabled());
        assertTrue(Emu.frame().contains("Sound Off"));
    }

    @Test
    public void backOnAConfirmNeitherOpensTheLinkNorResets() throws Exception {
        JobsTest.progress(3);
        // BACK on the More games confirmation returns to entry 0, and BACK on the reset
        // confirmation leaves maxUnlockedLevel at 3.
        Emu.keys(DOWN, DOWN, DOWN, DOWN, FIRE, Emu.BACK);
        assertEquals(0, MenuScreen.cursor);
        Emu.keys(DOWN, DOWN, DOWN, DOWN, DOWN, FIRE, Emu.BACK);
        assertEquals(3, GameState.maxUnlockedLevel);
        Emu.keys(DOWN, DOWN, DOWN, DOWN, DOWN, FIRE, FIRE);
        assertEquals("the link was cleared, so Yes resets", 0, GameState.maxUnlockedLevel);
        Emu.restart();
        assertEquals(0, GameState.maxUnlockedLevel);
    }

    @Test
    public void backClosesTextScreensAndAboutFromTheGameReturnsToIt() throws Exception {
        // BACK on Help leaves the cursor at 0, whereas OK returns it to entry 2.
        Emu.keys(DOWN, DOWN, FIRE, Emu.BACK);
        assertEquals(0, MenuScreen.cursor);
        assertFalse(Emu.frame().contains("UP and DOWN choose,"));
        // Play starts level 0, BACK opens the in-game menu, and two DOWNs then FIRE open About. OK
        // there lets closeTextBox return to the level's state 1.
        Emu.keys(FIRE, Emu.BACK, DOWN, DOWN, FIRE);
        assertTrue(Emu.frame().contains("Placeholder texts and art."));
        Emu.keys(FIRE);
        assertEquals(1, GameState.state);
        assertEquals(asList("Level 1"), Emu.frame());
    }
}
