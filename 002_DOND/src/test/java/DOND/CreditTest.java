package DOND;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class CreditTest {
    @Test
    public void newGameWithoutCreditEndsTheProgram() throws Exception {
        Emu.start();
        Emu.toMenu();
        assertEquals(0, Emu.i("cash"));
        Emu.keys(Canvas.FIRE);
        for (int i = 0; i < 100 && !Emu.ended(); i++) {
            Thread.sleep(20);
        }
        assertTrue(Emu.ended());
    }
}
