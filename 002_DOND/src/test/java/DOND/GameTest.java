package DOND;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class GameTest {
    static int closedCases() throws Exception {
        int n = 0;
        for (boolean open : (boolean[]) Emu.get("caseOpened")) {
            n += open ? 0 : 1;
        }
        return n;
    }

    /**
     * Plays the started game with the fire key until it ends, the first case chosen holding the
     * top amount. With deal set, the first offer is taken. Returns the dealMode (and dirY) values
     * seen; closedAtOffer gets the closed cases at each offer.
     */
    static Set<String> play(boolean deal, List<Integer> closedAtOffer) throws Throwable {
        Set<String> seen = new TreeSet<String>();
        for (int i = 0; i < 3000 && (Emu.i("screenState") == 16 || Emu.i("screenState") == 9); i++) {
            int mode = Emu.i("dealMode");
            int dirY = ((Number) Emu.get("dirY")).intValue();
            seen.add(mode + (mode == 4 ? "." + dirY : ""));
            if (mode == 2 && Emu.i("ownAmountIndex") == -1) {
                int[] values = (int[]) Emu.get("caseAmountIndex");
                int own = ((int[][]) Emu.get("caseGrid"))[Emu.i("gridRow")][Emu.i("gridCol")] - 1;
                int top = 0;
                while (values[top] != 21) {
                    top++;
                }
                values[top] = values[own];
                values[own] = 21;
            }
            if (Emu.get("headlineSliding").equals(true)) {
                // The round's title slides in at 60 ms a step; this puts it in place.
                Emu.set("headlineX", 240);
            }
            if (mode == 4 && dirY == 7) {
                // The offer is revealed a digit every 30 ticks; this skips the waits.
                Emu.set("tickCount", 30);
            }
            if (mode == 4 && dirY == 8 && closedAtOffer.size() < Emu.i("roundNumber") - 1) {
                closedAtOffer.add(closedCases());
                if (deal) {
                    Emu.tap(Canvas.LEFT);
                }
            }
            Emu.tap(Canvas.FIRE);
        }
        return seen;
    }

    @Test
    public void gamePlayedToTheLastTwoCasesPaysTheKeptCase() throws Throwable {
        Emu.start();
        Emu.toMenu();
        Emu.set("cash", 5);
        Emu.tap(Canvas.FIRE, '3', '2', '6', '6', '2', Emu.LEFT_SOFT);
        List<Integer> closedAtOffer = new ArrayList<Integer>();
        Set<String> seen = play(false, closedAtOffer);
        // intro, names, board, amounts, own case text, offer, declined, panel, final swap, result
        assertTrue(seen.toString(), seen.containsAll(Arrays.asList("0", "1", "2", "3", "4.1", "4.8", "4.9", "7", "4.10", "9")));
        assertEquals("[16, 13, 10, 7, 4, 1]", closedAtOffer.toString());
        Emu.waitFor("screenState", 7);
        // The kept case held £100,000: the result, the last of the saved results, the best and the bank.
        assertEquals(10000000, Emu.i("winnings"));
        assertEquals(100000, ((int[]) Emu.get("recentWinnings"))[19]);
        assertEquals(10000000, Emu.i("highestCaseWin"));
        assertEquals(100000, ((Number) Emu.get("bankTotal")).intValue());
    }

    /** Opens every case but the ones listed (case numbers 1..22); amountOpened marks their amounts taken. */
    static void openAllBut(int... closed) throws Exception {
        boolean[] open = (boolean[]) Emu.get("caseOpened");
        boolean[] amountTaken = (boolean[]) Emu.get("amountOpened");
        int[] values = (int[]) Emu.get("caseAmountIndex");
        Arrays.fill(open, true);
        Arrays.fill(amountTaken, true);
        for (int c : closed) {
            open[c - 1] = false;
            amountTaken[values[c - 1]] = false;
        }
    }

    @Test
    public void offerIsTheCutAverageOfTheAmountsLeft() throws Exception {
        Emu.start();
        int[] values = (int[]) Emu.get("caseAmountIndex");
        for (int i = 0; i < 22; i++) {
            values[i] = i;
        }
        // Own £100,000 (its amount is taken when it is chosen) and 1P left: 10,000,000P / 2, less 5%.
        Emu.set("ownAmountIndex", 21);
        openAllBut(1);
        Emu.set("offerCutPercent", 5);
        Emu.set("bestOffer", 0);
        assertEquals(4750000, Emu.call("computePrice"));
        // Each offer cuts one percent more, and bestOffer keeps the best offer made.
        assertEquals(4700000, Emu.call("computePrice"));
        assertEquals(4750000, Emu.i("bestOffer"));
        // Own 50P with 10P and £1 left: each third truncates, 16 + 3 + 33 = 52, less 7% = 49.
        Emu.set("ownAmountIndex", 2);
        openAllBut(2, 4);
        assertEquals(49, Emu.call("computePrice"));
        // Over 100P the offer drops to whole pounds: own £5 and £25 left, (250 + 1250) less 8% = 1380.
        Emu.set("ownAmountIndex", 4);
        openAllBut(7);
        assertEquals(1300, Emu.call("computePrice"));
    }

    /** A key on the case board, as the tick loop hands it to handleKey. */
    static void boardKey(int action) throws Exception {
        Emu.set("keyAction", action);
        Emu.call("handleKey");
    }

    @Test
    public void cursorPassesOverOpenedCases() throws Exception {
        Emu.start();
        Emu.stop();
        Emu.call("initScreen");
        Emu.set("gameStage", 2);
        // Rows of the board: cases 1-4, 5-9, 10-13, 14-18, 19-22.
        openAllBut(2, 4, 5, 7, 19);
        Emu.set("gridRow", 0);
        Emu.set("gridCol", 1);
        // Right, twice: along the row to the next closed case, wrapping at its end.
        boardKey(16);
        assertEquals(3, Emu.i("gridCol"));
        boardKey(16);
        assertEquals(1, Emu.i("gridCol"));
        // Down a row to the nearest closed case: from case 2 (x 72) past case 6 (x 53) to case 7 (x 100).
        boardKey(14);
        assertEquals("1 2", Emu.i("gridRow") + " " + Emu.i("gridCol"));
        // Rows with no closed case are passed over: down to case 19, up again to case 5, the nearest.
        boardKey(14);
        assertEquals("4 0", Emu.i("gridRow") + " " + Emu.i("gridCol"));
        boardKey(13);
        assertEquals("1 0", Emu.i("gridRow") + " " + Emu.i("gridCol"));
        openAllBut(9);
        for (int i = 0; i < 5; i++) {
            Emu.call("pickRandomTile");
            assertEquals("1 4", Emu.i("gridRow") + " " + Emu.i("gridCol"));
        }
    }
}
