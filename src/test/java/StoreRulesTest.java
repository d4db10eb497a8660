/*
 * Checks ScoreStore in two steps that run in name order. The first covers the defaults and shows
 * that every value saved through one store is read back by another. The second shows that the name
 * entry writes a score into the high score table in place of the lowest entry it beats.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The record stores, and the high score table the name entry writes to them: in this order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoreRulesTest {
    @Test
    public void aFirstStartHasDefaultsAndEveryValueRoundTrips() {
        Host.menu();
        ScoreStore store = Host.canvas.storage;
        for (String entry : store.loadHighScores()) {
            assertEquals("ENERGY+0", entry);
        }
        assertEquals(0, store.loadLevel());
        assertEquals(0, store.loadSound());
        assertEquals(0, store.loadEuros());
        assertEquals(0, store.loadLastScore());

        // A second ScoreStore reads back what the first saved, so the round trip cannot rest on
        // fields of one object.
        ScoreStore reader = new ScoreStore();
        store.saveEuros(42);
        store.saveLevel(7);
        store.saveSound("2");
        store.saveLastScore(1234);
        // An entry with no plus sign is read back as ENERGY+0, and parseScore gives 0 for it.
        store.saveHighScores(new String[] {"ANNA+1", "NOBODY", "B+2", "C+3", "D+4", "E+5", "F+6", "G+7", "H+8", "I+9"});
        assertEquals(42, reader.loadEuros());
        assertEquals(7, reader.loadLevel());
        assertEquals(2, reader.loadSound());
        assertEquals(1234, reader.loadLastScore());
        assertArrayEquals(new String[] {"ANNA+1", "ENERGY+0", "B+2", "C+3", "D+4", "E+5", "F+6", "G+7", "H+8", "I+9"},
            reader.loadHighScores());
        assertEquals(42, store.parseScore("ENERGY+42"));
        assertEquals(0, store.parseScore("NOBODY"));
    }

    /**
     * Sets the score and jumps to state 9, the name entry that GameCompletedTest reaches; OK then
     * accepts the default name, which the table shows as AAAAAA.
     */
    void enterName(int score) {
        GameScreen game = Host.game;
        Host.onEventThread(() -> {
            game.score = score;
            Host.canvas.state = 9;
        });
        Host.settle();
        Host.press(game.keyOk);
        assertEquals(1, Host.canvas.state);
    }

    @Test
    public void theNameEntryReplacesTheLowestEntryTheScoreBeatsAndNoneItBeatsNot() {
        Host.menu();
        String[] table = {"A+500", "B+100", "C+300", "D+50", "E+700", "F+200", "G+400", "H+600", "I+800", "J+900"};
        Host.canvas.storage.saveHighScores(table.clone());
        Host.onEventThread(Host.game::loadHighscores);
        // 250 beats 50, 100 and 200, so the lowest of these, D+50 at index 3, is replaced and the
        // rest keep their places; afterwards 90 beats no entry, so the table stays as it was.
        enterName(250);
        table[3] = "AAAAAA+250";
        assertArrayEquals(table, Host.canvas.storage.loadHighScores());
        enterName(90);
        assertArrayEquals(table, Host.canvas.storage.loadHighScores());
    }
}
