package DOND;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class NameEntryTest {
    static String typed() throws Exception {
        return Emu.get("enteredName") + "|" + Emu.get("pendingChar");
    }

    @Test
    public void nameTypedByMultiTapIsOfferedAgainAtTheNextGame() throws Throwable {
        Emu.start();
        Emu.toMenu();
        Emu.set("cash", 5);
        Emu.tap(Canvas.DOWN, Canvas.FIRE);
        assertEquals(17, Emu.i("screenState"));
        // Key 2 twice gives B, still pending; key 6 commits it and starts M.
        Emu.tap('2', '2');
        assertEquals("|B", typed());
        Emu.tap('6');
        assertEquals("B|M", typed());
        // Too short to confirm; '#' drops the pending letter, then the last committed one.
        Emu.tap(Emu.LEFT_SOFT);
        assertEquals(17, Emu.i("screenState"));
        Emu.tap(Emu.POUND);
        assertEquals("B| ", typed());
        // After the dropped M (key 6 has four letters), key 0 cycles through its own two: _ 0 _ 0.
        Emu.tap('0', '0', '0', '0');
        assertEquals("B|0", typed());
        Emu.tap(Emu.POUND);
        Emu.tap(Emu.POUND);
        assertEquals("| ", typed());
        Emu.tap('3', '2', '6', '6');
        Thread.sleep(100);
        assertEquals("DA|N", typed());
        // A second without a key commits the pending letter.
        Emu.set("timerStart", System.currentTimeMillis() - 1001);
        Emu.waitFor("enteredName", "DAN");
        Emu.tap(Emu.LEFT_SOFT);
        assertEquals(8, Emu.i("screenState"));
        // Back to the menu from the quiz's opening text, then New game: the name is offered again.
        Emu.tap(Emu.RIGHT_SOFT);
        Emu.waitFor("slideHalfHeight", 104);
        // Opening the name entry read the credit again from the platform, which gives none.
        Emu.set("cash", 5);
        Emu.tap(Canvas.UP, Canvas.FIRE);
        assertEquals(17, Emu.i("screenState"));
        assertEquals("true DAN", Emu.get("inNameChoice") + " " + Emu.get("enteredName"));
        // "Enter a new name" clears it; the right soft key comes back to the offer.
        Emu.tap(Canvas.FIRE);
        assertEquals("false ", Emu.get("inNameChoice") + " " + Emu.get("enteredName"));
        Emu.tap(Emu.RIGHT_SOFT, Canvas.UP, Canvas.FIRE);
        Emu.waitFor("screenState", 9);
        assertEquals("DAN DAN", Emu.get("enteredName") + " " + Emu.get("lastName"));
    }

    @Test
    public void digitKeysCycleTheirLettersAndCommitOnAnotherKey() throws Exception {
        Emu.start();
        // Key 7 (action 8) cycles P Q R S 7 and wraps.
        for (char c : "PQRS7P".toCharArray()) {
            Emu.call("pressDigitKey", 8);
            assertEquals("|" + c, typed());
        }
        // Key 9 commits the P; key 0 (action 1) commits the W and gives '_'.
        Emu.call("pressDigitKey", 10);
        Emu.call("pressDigitKey", 1);
        assertEquals("PW|_", typed());
        // The ninth letter is the last: the tap that commits it is dropped, and so are later ones.
        Emu.set("enteredName", "PWABCDEF");
        Emu.call("pressDigitKey", 3);
        Emu.call("pressDigitKey", 4);
        assertEquals("PWABCDEF_ true", Emu.get("enteredName") + " " + Emu.get("nameFull"));
        assertEquals(-1, Emu.i("pendingKey"));
    }
}
