/*
 * Checks that choosing New game or Quiz from the main menu with zero credit ends the MIDlet,
 * driving keys through the emulator's display.
 */
package DOND;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class CreditTest {
    /** Chooses a main-menu row (moved to with DOWN) without credit, and expects the program to end. */
    static void endsWithoutCredit(int down) throws Exception {
        Emu.start();
        Emu.toMenu();
        assertEquals(0, Emu.i("cash"));
        for (int i = 0; i < down; i++) {
            Emu.keys(Canvas.DOWN);
        }
        Emu.keys(Canvas.FIRE);
        // Ending happens on the game loop's own thread, so this polls up to 100 times, 20 ms
        // apart, before asserting.
        for (int i = 0; i < 100 && !Emu.ended(); i++) {
            Thread.sleep(20);
        }
        assertTrue(Emu.ended());
    }

    @Test
    public void newGameWithoutCreditEndsTheProgram() throws Exception {
        endsWithoutCredit(0);
    }

    @Test
    public void quizWithoutCreditEndsTheProgram() throws Exception {
        endsWithoutCredit(1);
    }
}
