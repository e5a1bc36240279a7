/*
 * Drives the emulated game through its pause menus with key presses, and checks state fields and
 * on-screen text. The shared helper play starts the emulator, reaches the menu, sets credit, picks
 * a menu item and enters a name before play starts. Each test then opens a pause menu with a soft
 * key, moves through it, and waits for the state that follows. One test also checks that leaving
 * through the exit question writes recentWinnings into the "AMT" record store.
 */
package DOND;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The pause menu of a game (dealMode 5) and of the quiz (screen 20). */
public class PauseMenuTest {
    /** From the menu item to the first screen of play: credit, a name, the loading screen. */
    static void play(int... toItem) throws Throwable {
        Emu.start();
        Emu.toMenu();
        Emu.set("cash", 5);
        // No keys picks the first menu item; QuizTest's run passes DOWN to reach the quiz.
        Emu.keys(toItem);
        Emu.keys(Canvas.FIRE);
        // The name is typed only after screenState 17 is reached, or the keys would go to the
        // previous screen.
        Emu.waitFor("screenState", 17);
        Emu.keys('2', '3', '4', '5', Emu.LEFT_SOFT);
    }

    @Test
    public void pauseMenuContinuesTogglesSoundHelpsAndQuits() throws Throwable {
        play();
        Emu.waitFor("screenState", 9);
        Emu.waitFor("dealMode", 0);
        Emu.keys(Emu.LEFT_SOFT);
        Emu.waitFor("dealMode", 5);
        // The pause menu opens on index 16, the first of its five items.
        assertEquals(16, Emu.i("menuIndex"));
        MenuTest.screenHas("CONTINUE", "SOUND ON", "HELP", "MAIN MENU", "EXIT");
        Emu.keys(Canvas.DOWN, Canvas.FIRE);
        Emu.waitFor("dealMode", 0);
        // Reopens the menu and moves four items up before toggling the sound.
        Emu.keys(Emu.LEFT_SOFT, Canvas.UP, Canvas.UP, Canvas.UP, Canvas.UP, Canvas.FIRE);
        assertEquals(false, Emu.get("soundOn"));
        MenuTest.screenHas("SOUND OFF");
        Emu.keys(Canvas.DOWN, Canvas.FIRE);
        Emu.waitFor("screenState", 22);
        Emu.keys(Emu.RIGHT_SOFT);
        Emu.waitFor("screenState", 9);
        assertEquals(5, Emu.i("dealMode"));
        // Help returns to the same pause menu, now at index 19.
        assertEquals(19, Emu.i("menuIndex"));
        Emu.keys(Canvas.DOWN, Canvas.FIRE);
        Emu.waitFor("dealMode", 6);
        MenuTest.screenHas("QUIT TO MAIN MENU?", "YES", "NO");
        // Right soft declines the quit question and leaves the game paused.
        Emu.keys(Emu.RIGHT_SOFT);
        Emu.waitFor("dealMode", 5);
        Emu.keys(Canvas.FIRE, Emu.LEFT_SOFT);
        // Screen 19 comes between the quit and the main menu at screen 7.
        Emu.waitFor("screenState", 19);
        Emu.waitFor("screenState", 7);
    }

    @Test
    public void pauseMenuExitAsksAndItsImageItemSavesThenExits() throws Throwable {
        play();
        Emu.waitFor("screenState", 9);
        Emu.keys(Emu.LEFT_SOFT, Canvas.UP, Canvas.FIRE);
        Emu.waitFor("screenState", 15);
        Emu.keys(Emu.RIGHT_SOFT);
        Emu.waitFor("screenState", 9);
        assertEquals(5, Emu.i("dealMode"));
        ((int[]) Emu.get("recentWinnings"))[2] = 3;
        Emu.keys(Canvas.DOWN, Canvas.FIRE);
        MenuTest.quits();
        RecordStore store = RecordStore.openRecordStore("AMT", false);
        // Byte 16 of record 1 must hold the 3 set above.
        assertEquals(3, store.getRecord(1)[16]);
        store.closeRecordStore();
    }

    @Test
    public void quizPauseMenuContinuesAndQuits() throws Throwable {
        play(Canvas.DOWN);
        // The quiz: its intro, the level grid, the level's rules, then the first question.
        Emu.waitFor("screenState", 8);
        Emu.keys(Canvas.FIRE, Canvas.FIRE, Canvas.FIRE);
        Emu.waitFor("subState", 5);
        Emu.waitFor("bandOpening", false);
        Emu.keys(Emu.RIGHT_SOFT);
        Emu.waitFor("screenState", 20);
        MenuTest.screenHas("CONTINUE", "MAIN MENU");
        Emu.keys(Canvas.DOWN, Canvas.FIRE);
        Emu.waitFor("screenState", 8);
        // A second pause, moved to the quit item, asks its question on screen 21.
        Emu.keys(Emu.RIGHT_SOFT, Canvas.UP, Canvas.UP, Canvas.FIRE);
        Emu.waitFor("screenState", 21);
        MenuTest.screenHas("QUIT TO MAIN MENU?");
        Emu.keys(Emu.LEFT_SOFT);
        Emu.waitFor("screenState", 7);
    }
}
