/*
 * Tests drive DONDMidlet through Emu: each starts a fresh emulator, usually reaches the main menu
 * with Emu.toMenu, presses keys, then waits on the canvas's screenState field. They check what the
 * canvas paints via Emu.screen, or fields read by reflection. screenHas and quits are the shared
 * checks, and Emu.restart is used once to see stored progress survive a new MIDlet start.
 */
package DOND;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The start-up screens and the main menu's screens, driven by keys as a user does. */
public class MenuTest {
    /**
     * Paints the current screen once and checks every text against that one rendering; a failure
     * message carries the whole screen.
     */
    static void screenHas(String... texts) throws Throwable {
        String screen = Emu.screen();
        for (String text : texts) {
            assertTrue(text + " in " + screen, screen.contains(text));
        }
    }

    /**
     * Waits up to 100 checks, 20 ms apart, for the game loop or the MIDlet context to end.
     */
    static void quits() throws Throwable {
        for (int i = 0; i < 100 && !Emu.ended(); i++) {
            Thread.sleep(20);
        }
        assertTrue(Emu.ended());
    }

    @Test
    public void startUpShowsLogoLoadingTextsAndTitle() throws Throwable {
        Emu.start();
        String seen = "";
        String texts = "";
        // Polls the start-up until screenState reaches 6, appending each state to seen when it
        // differs from the last one recorded.
        for (int i = 0; i < 1000 && Emu.i("screenState") != 6; i++) {
            int state = Emu.i("screenState");
            if (!seen.endsWith(" " + state)) {
                seen += " " + state;
                if (state == 1) {
                    assertTrue(Emu.get("logoSprite") != null);
                }
            }
            // Each start-up text is read once drawn, then its 5 seconds are cut short.
            if ((state == 2 || state == 4) && Emu.get("textLines") != null && !texts.endsWith(state + "")) {
                // The state number appended after the screen text marks that text as read, which
                // the next check uses to cut its timer.
                texts += Emu.screen() + state;
            }
            // Zeroing timerStart ends a timed screen at once, but only after the logo sprite is
            // loaded or the text has been read; && binds before ||.
            if (state == 0 && Emu.get("logoSprite") != null || texts.endsWith(state + "")) {
                Emu.set("timerStart", 0L);
            }
            // Setting tickCount to 100 moves state 3 on without waiting out its ticks.
            if (state == 3) {
                Emu.set("tickCount", 100);
            }
            Thread.sleep(5);
        }
        // The loop stops on 6 before recording it, so the order read is 0, 1, 3, 2, 4.
        assertEquals(" 0 1 3 2 4", seen);
        Emu.waitFor("screenState", 6);
        // The loading bar filled up, drawn in colours that show on the black screen.
        assertEquals(100, Emu.i("loadProgress"));
        // Only the RGB bits are compared, so an alpha byte alone does not count as a visible
        // colour.
        assertTrue((Emu.i("barBorderColor") & 0xffffff) != 0 && (Emu.i("barFillColor") & 0xffffff) != 0);
        assertEquals(null, Emu.get("logoSprite"));
        assertTrue(texts, texts.contains("NO REAL MONEY CAN BE WON.") && texts.contains("PICK A BOX, OPEN THE REST"));
        // The title asks for its music as the platform's sound setting says (no audio line here).
        assertEquals(true, Emu.get("soundOn"));
        Emu.set("tickCount", 0);
        screenHas("PRESS ANY KEY");
        Emu.keys(Canvas.FIRE);
        Emu.waitFor("screenState", 7);
    }

    @Test
    public void mainMenuOpensThenSelectionWraps() throws Throwable {
        Emu.start();
        Emu.toMenu();
        screenHas("CREDITS: 0", "NEW GAME", "QUIZ", "SETTINGS", "HELP", "ABOUT", "EXIT");
        // Keys wait until the window has opened again.
        Emu.set("slideHalfHeight", 2);
        // With the window at half-height 2 the DOWN key is ignored, so menuIndex stays 0.
        Emu.keys(Canvas.DOWN);
        assertEquals(0, Emu.i("menuIndex"));
        Emu.waitFor("slideHalfHeight", 104);
        // UP from row 0 wraps to the last row, 6, and DOWN from 6 wraps back to 0.
        Emu.keys(Canvas.UP);
        assertEquals(6, Emu.i("menuIndex"));
        Emu.keys(Canvas.DOWN);
        assertEquals(0, Emu.i("menuIndex"));
        // Key 8 moves down like DOWN: two presses from row 0 give 2.
        Emu.keys('8', '8');
        assertEquals(2, Emu.i("menuIndex"));
    }

    @Test
    public void settingsToggleTheSound() throws Throwable {
        Emu.start();
        Emu.toMenu();
        // Row 2 is SETTINGS; screenState 25 is its screen.
        Emu.keys(Canvas.DOWN, Canvas.DOWN, Canvas.FIRE);
        Emu.waitFor("screenState", 25);
        screenHas("SETTINGS", "SOUND ON", "RESET PROGRESS");
        // FIRE and the left soft key each flip soundOn.
        Emu.keys(Canvas.FIRE);
        assertEquals(false, Emu.get("soundOn"));
        screenHas("SOUND OFF");
        Emu.keys(Emu.LEFT_SOFT);
        assertEquals(true, Emu.get("soundOn"));
        screenHas("SOUND ON");
        // The right soft key leaves to the menu with row 2 still selected.
        Emu.keys(Emu.RIGHT_SOFT);
        Emu.waitFor("screenState", 7);
        assertEquals(2, Emu.i("menuIndex"));
    }

    @Test
    public void resetProgressAsksThenClearsTheRecord() throws Throwable {
        Emu.start();
        Emu.toMenu();
        Emu.keys(Canvas.DOWN, Canvas.DOWN, Canvas.FIRE, Canvas.DOWN);
        // menuIndex 11 is the RESET PROGRESS row here.
        assertEquals(11, Emu.i("menuIndex"));
        Emu.keys(Canvas.FIRE);
        Emu.waitFor("screenState", 27);
        screenHas("RESET ALL PROGRESS?", "YES", "NO");
        // NO returns to settings without clearing anything.
        Emu.keys(Emu.RIGHT_SOFT);
        Emu.waitFor("screenState", 25);
        // This is the canvas's own array, so writing into it and calling accessRecords(true) puts
        // 9 in the records.
        int[] values = (int[]) Emu.get("recentWinnings");
        values[4] = 9;
        Emu.call("accessRecords", true);
        // FIRE asks again, and the left soft key answers YES.
        Emu.keys(Canvas.FIRE, Emu.LEFT_SOFT);
        Emu.waitFor("screenState", 25);
        assertEquals(11, Emu.i("menuIndex"));
        assertEquals(0, values[4]);
        values[4] = 5;
        // Reading back 0 shows the reset cleared the stored records as well as the array.
        Emu.call("accessRecords", false);
        assertEquals(0, values[4]);
    }

    @Test
    public void helpPagesAndControls() throws Throwable {
        Emu.start();
        Emu.toMenu();
        // Four UPs from row 0 wrap to 6 and go on to row 3, HELP.
        Emu.keys(Canvas.UP, Canvas.UP, Canvas.UP, Canvas.UP, Canvas.FIRE);
        Emu.waitFor("screenState", 22);
        screenHas("HELP", "HOW TO PLAY", "CONTROLS");
        Emu.keys(Canvas.FIRE);
        Emu.waitFor("screenState", 23);
        screenHas("[1/5]", "22 SEALED BOXES");
        Emu.keys(Canvas.RIGHT);
        screenHas("[2/5]", "IN EACH ROUND");
        // LEFT twice from page 2 goes to page 1, then wraps to page 5.
        Emu.keys(Canvas.LEFT, Canvas.LEFT);
        screenHas("[5/5]", "IN THE QUIZ");
        Emu.keys(Emu.LEFT_SOFT);
        screenHas("[1/5]");
        Emu.keys(Emu.RIGHT_SOFT);
        Emu.waitFor("screenState", 22);
        Emu.keys(Canvas.DOWN, Canvas.FIRE);
        Emu.waitFor("screenState", 24);
        screenHas("CONTROLS", "MOVE", "SELECT AN ITEM");
        Emu.keys(Emu.RIGHT_SOFT);
        Emu.waitFor("screenState", 22);
        // Leaving CONTROLS keeps its row, 1, selected; leaving HELP returns to menu row 3.
        assertEquals(1, Emu.i("menuIndex"));
        Emu.keys(Emu.RIGHT_SOFT);
        Emu.waitFor("screenState", 7);
        assertEquals(3, Emu.i("menuIndex"));
    }

    @Test
    public void aboutListScrollsByPagesOfEleven() throws Throwable {
        Emu.start();
        Emu.toMenu();
        Emu.keys(Canvas.UP, Canvas.UP, Canvas.UP, Canvas.FIRE);
        Emu.waitFor("screenState", 14);
        screenHas("ABOUT", "PICK A BOX", "240 X 320 EDITION");
        // With the stock text RIGHT leaves aboutTopLine at 0, as it fits on one page.
        Emu.keys(Canvas.RIGHT);
        assertEquals(0, Emu.i("aboutTopLine"));
        String[] lines = new String[23];
        for (int i = 0; i < lines.length; i++) {
            lines[i] = "LINE " + i;
        }
        Emu.set("aboutLines", lines);
        Emu.screen();
        Emu.keys(Canvas.RIGHT);
        screenHas("LINE 11", "LINE 21");
        Emu.keys(Canvas.RIGHT);
        String page = Emu.screen();
        assertTrue(page, page.contains("LINE 22") && !page.contains("LINE 21"));
        Emu.keys(Canvas.RIGHT, Canvas.LEFT);
        assertEquals(11, Emu.i("aboutTopLine"));
        Emu.keys(Emu.RIGHT_SOFT);
        Emu.waitFor("screenState", 7);
        // Leaving ABOUT resets its scroll to the top.
        assertEquals(0, Emu.i("aboutTopLine"));
    }

    @Test
    public void exitAsksThenQuits() throws Throwable {
        Emu.start();
        Emu.toMenu();
        // UP from row 0 wraps to EXIT, row 6.
        Emu.keys(Canvas.UP, Canvas.FIRE);
        Emu.waitFor("screenState", 15);
        screenHas("DO YOU REALLY WANT TO LEAVE THE GAME?", "YES", "NO");
        Emu.keys(Emu.RIGHT_SOFT);
        Emu.waitFor("screenState", 7);
        assertFalse(Emu.ended());
        // FIRE opens the question again; YES on the left soft key quits.
        Emu.keys(Canvas.FIRE, Emu.LEFT_SOFT);
        quits();
    }

    @Test
    public void saveAndExitKeepsTheProgressForTheNextStart() throws Throwable {
        Emu.start();
        Emu.toMenu();
        int[] values = (int[]) Emu.get("recentWinnings");
        // Values written into the running game's array must come back after a restart that keeps
        // the record stores.
        values[0] = 7;
        values[19] = 1000;
        // Two UPs reach row 5, which saves and quits.
        Emu.keys(Canvas.UP, Canvas.UP, Canvas.FIRE);
        quits();
        Emu.restart();
        Emu.toMenu();
        values = (int[]) Emu.get("recentWinnings");
        assertEquals(7, values[0]);
        assertEquals(1000, values[19]);
    }
}
