/*
 * Drives the game through a Phone built from an empty manifest: keys are pressed, frames are run
 * and the canvas and stage fields are read by name to check screen ids, stage state and the stored
 * results. Each test starts fresh, reaches the main menu and plays the first level. Results are
 * int arrays on the canvas with one entry per level, where -1 means no result. Scores are checked
 * against progress * 100 / 3 as computed by the score helper.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.DOWN;
import static unnamed.Phone.FIRE;
import static unnamed.Phone.LEFT_SOFT;
import static unnamed.Phone.RIGHT_SOFT;
import static unnamed.Phone.UP;

import org.junit.Test;

/** The title, the levels, their results and the pause menu. */
public class StageTest
{

    @Test
    public void soundAnswerShowsTheTitleAndAKeyOpensTheMainMenu() throws Exception
    {
        // These two presses answer the sound prompt. Sound must then be on, with screen 0 and
        // stage state 11 shown until any key leads to main menu screen 25 and state 0.
        Phone phone = new Phone("").press(FIRE).press(LEFT_SOFT);
        assertTrue(Assets.isSoundOn());
        assertEquals(0, phone.screen());
        assertEquals(11, phone.stage().state);
        phone.press(FIRE);
        assertEquals(25, phone.screen());
        assertEquals(0, phone.stage().state);
    }

    @Test
    public void levelPlayedToItsGoalIsRecordedAndOffersTheNext() throws Exception
    {
        // With no level finished, screen 1 offers a single entry, and bestScores[0] still holds
        // -1.
        Phone phone = new Phone("").toMainMenu().press(FIRE);
        assertEquals(1, phone.screen());
        assertEquals(1, phone.menu().length);
        assertEquals(-1, results(phone, "bestScores")[0]);
        phone.press(FIRE);
        Stage stage = phone.stage();
        assertEquals(1, stage.state);
        // Playing moves the stage from state 1 to 2, and the right soft key reads 4 during play.
        phone.play();
        assertEquals(2, stage.state);
        assertEquals(4, ((Integer)Phone.get(phone.canvas, "rightSoftKey")).intValue());
        // the player starts in the top left corner: up is no move
        phone.press(UP);
        // The stage reaches state 3 and moves equal the counted presses, so the earlier UP press
        // was not counted as a move.
        int presses = phone.walkWhilePlaying(2);
        assertEquals(3, stage.state);
        int moves = ((Integer)Phone.get(stage, "moves")).intValue();
        assertEquals(presses, moves);
        // Time is kept in whole seconds with truncation, so for example a timeMillis of 2999 is
        // stored as 2.
        assertEquals(100, results(phone, "bestScores")[0]);
        assertEquals(3, results(phone, "bestProgress")[0]);
        assertEquals(moves, results(phone, "bestMoves")[0]);
        assertEquals(((Integer)Phone.get(stage, "timeMillis")).intValue() / 1000, results(phone, "bestTimes")[0]);
        phone.press(LEFT_SOFT);
        assertEquals(1, phone.screen());
        // After a finished level the menu grows to two entries, and the cursor lands on index 1.
        assertEquals(2, phone.menu().length);
        assertEquals(1, ((Byte)Phone.get(phone.canvas, "cursor")).intValue());
        // Restarting without finishing leaves the recorded score and moves as they were.
        phone.restart();
        assertEquals(100, results(phone, "bestScores")[0]);
        assertEquals(moves, results(phone, "bestMoves")[0]);
    }

    @Test
    public void losingAllLivesRecordsALowerScoreAndKeepsTheBest() throws Exception
    {
        Phone phone = new Phone("").toMainMenu().play();
        // Walking to 2 and then playing on ends the run early, so progress stays below 3. For
        // example, progress 2 scores 66, below 100.
        phone.walkTo(2);
        phone.walkWhilePlaying(1);
        int first = score(phone);
        assertTrue(first < 100);
        assertEquals(first, results(phone, "bestScores")[0]);
        // A second run is played, and only the higher of the two scores may be kept.
        phone.press(LEFT_SOFT).press(UP).play().walkWhilePlaying(1);
        assertEquals(Math.max(first, score(phone)), results(phone, "bestScores")[0]);
        // After the second run, bestMoves equals the current stage's move count.
        assertEquals(((Integer)Phone.get(phone.stage(), "moves")).intValue(), results(phone, "bestMoves")[0]);
        assertEquals(Short.valueOf((short)-6), Phone.get(phone.canvas, "lives"));
        assertEquals(Short.valueOf((short)6), Phone.get(phone.canvas, "bombs"));
    }

    @Test
    public void pauseMenuResumesRestartsAndQuits() throws Exception
    {
        // Right soft during play opens pause screen 26. Fire resumes play on screen 0 and restores
        // right soft key 4.
        Phone phone = new Phone("").toMainMenu().play().press(RIGHT_SOFT);
        assertEquals(26, phone.screen());
        phone.press(FIRE);
        assertEquals(0, phone.screen());
        assertEquals(4, ((Integer)Phone.get(phone.canvas, "rightSoftKey")).intValue());
        // This path reaches screen 79, where left soft restarts the level with moves back to 0.
        phone.press(DOWN).press(RIGHT_SOFT).press(DOWN).press(FIRE);
        assertEquals(79, phone.screen());
        phone.press(LEFT_SOFT);
        assertEquals(0, phone.screen());
        assertEquals(0, ((Integer)Phone.get(phone.stage(), "moves")).intValue());
        phone.play();
        // a frame more than 2 s late
        synchronized(phone.canvas)
        {
            Phone.pause(2100);
        }
        phone.frames(2);
        assertEquals(26, phone.screen());
        // Up then fire reaches screen 80. Left soft confirms it, returning to main menu 25 with
        // state 0.
        phone.press(UP).press(FIRE);
        assertEquals(80, phone.screen());
        phone.press(LEFT_SOFT);
        assertEquals(25, phone.screen());
        assertEquals(0, phone.stage().state);
        phone.press(DOWN).press(FIRE);
        // Down and fire from the main menu opens a menu that must list exactly these six entries.
        assertArrayEquals(new short[] {27, 28, 29, 1, 32, 8}, phone.menu());
    }

    @Test
    public void resetProgressClearsEveryResultOnYesOnly() throws Exception
    {
        Phone phone = new Phone("").toMainMenu().play();
        phone.walkWhilePlaying(2);
        phone.press(LEFT_SOFT).press(RIGHT_SOFT);
        // After a level is recorded, this path reaches screen 78. There, right soft backs out to
        // screen 27 and keeps the score.
        phone.press(DOWN).press(FIRE).press(DOWN, 4).press(FIRE);
        assertEquals(78, phone.screen());
        phone.press(RIGHT_SOFT);
        assertEquals(27, phone.screen());
        assertTrue(results(phone, "bestScores")[0] >= 0);
        // Left soft on the same question clears all four levels' scores to -1, and the level menu
        // falls back to one entry.
        phone.press(DOWN, 4).press(FIRE).press(LEFT_SOFT);
        assertEquals(27, phone.screen());
        assertArrayEquals(new int[] {-1, -1, -1, -1}, results(phone, "bestScores"));
        phone.press(RIGHT_SOFT).press(FIRE);
        assertEquals(1, phone.menu().length);
    }

    /**
     * Reads the named int array of the canvas, with one entry per level.
     */
    private static int[] results(Phone phone, String name)
    {
        return (int[])Phone.get(phone.canvas, name);
    }

    private static int score(Phone phone)
    {
        // Integer division gives 0, 33, 66 or 100 for progress 0 to 3.
        return ((Integer)Phone.get(phone.stage(), "progress")).intValue() * 100 / 3;
    }
}
