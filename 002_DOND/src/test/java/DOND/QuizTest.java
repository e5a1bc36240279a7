package DOND;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class QuizTest {
    /** Opens the question with the fire key and picks the right box, or the one after it. */
    static void answer(boolean right) throws Throwable {
        Emu.waitFor("bandOpening", false);
        Emu.tap(Canvas.FIRE);
        int box = ((int[]) Emu.get("correctAnswer"))[Emu.i("currentQuestion")];
        box = right ? box : box % 4 + 1;
        // The selection starts on box 1; up and down switch boxes 1 and 3, left and right 1 and 2.
        if (box > 2) {
            Emu.tap(Canvas.UP);
        }
        if (box % 2 == 0) {
            Emu.tap(Canvas.LEFT);
        }
        assertEquals(box, Emu.i("selectedBox"));
        Emu.tap(Canvas.FIRE);
        Emu.waitFor("answering", true);
    }

    static int row() throws Exception {
        return Emu.i("levelGridRow");
    }

    @Test
    public void levelWonInTheQuizOpensAGameWhoseResultIsTheLevelsBest() throws Throwable {
        Emu.start();
        Emu.toMenu();
        Emu.set("cash", 5);
        Emu.tap(Canvas.DOWN, Canvas.FIRE, '3', '2', '6', '6', '2', Emu.LEFT_SOFT);
        // The opening text of the first run, then the level grid.
        assertEquals("8 2", Emu.i("screenState") + " " + Emu.i("subState"));
        Emu.tap(Canvas.FIRE);
        assertEquals(1, Emu.i("subState"));
        // Only the first row is open: moving down, or up round to the last row, is refused.
        Emu.tap(Canvas.DOWN);
        Emu.tap(Canvas.UP);
        assertEquals(0, row());
        // Keys 1 9 7 3 # 3 open every row; 1 1 9 7 3 # shows the right answers.
        Emu.tap('1', '9', '7', '3', '#', '3');
        Emu.tap(Canvas.UP);
        assertEquals(3, row());
        Emu.tap(Canvas.DOWN);
        assertEquals(0, row());
        Emu.tap('1', '1', '9', '7', '3', '#');
        assertEquals(true, Emu.get("answerCheatOn"));
        // Level 1: its rule, loading, then two wrong answers end the quiz.
        Emu.tap(Canvas.FIRE);
        assertEquals(3, Emu.i("subState"));
        Emu.tap(Canvas.FIRE);
        Emu.waitFor("subState", 5);
        answer(false);
        answer(false);
        assertEquals("6 false", Emu.i("subState") + " " + Emu.get("quizWon"));
        Emu.tap(Canvas.FIRE);
        assertEquals(1, Emu.i("subState"));
        // Four right answers of five win; the episode's target follows, and then its game.
        Emu.tap(Canvas.FIRE, Canvas.FIRE);
        Emu.waitFor("subState", 5);
        for (int i = 0; i < 4; i++) {
            answer(true);
        }
        assertEquals("6 true", Emu.i("subState") + " " + Emu.get("quizWon"));
        Emu.tap(Canvas.FIRE);
        assertEquals(7, Emu.i("subState"));
        assertTrue(Arrays.toString((String[]) Emu.get("textLines")).contains("1,000"));
        Emu.tap(Canvas.FIRE);
        GameTest.play(true, new ArrayList<Integer>());
        // The game ends back at the grid, which holds the deal as the level's best and moves on.
        Emu.waitFor("screenState", 8);
        assertEquals(1, Emu.i("subState"));
        int best = ((int[]) Emu.get("levelBests"))[0];
        assertEquals(Emu.i("winnings") / 100, best);
        assertTrue(best >= 1000);
        assertEquals("0 1", row() + " " + Emu.i("levelGridCol"));
    }

    @Test
    public void levelNumbersAndQuestionPicks() throws Exception {
        Emu.start();
        // Rows of five: row 0 holds levels 1-5, row 3 levels 16-20; rows wrap at both ends.
        assertEquals(1, Emu.call("levelNumber", 0, 0));
        assertEquals(20, Emu.call("levelNumber", 3, 4));
        assertEquals(18, Emu.call("levelNumber", -1, 2));
        assertEquals(1, Emu.call("levelNumber", 4, 0));
        // Picks are distinct and avoid the first excludedCount entries of the history.
        int[] picks = (int[]) Emu.call("pickDistinct", 5, 8, new int[] {0, 1, 2, 3}, 3);
        Arrays.sort(picks);
        assertEquals("[3, 4, 5, 6, 7]", Arrays.toString(picks));
    }
}
