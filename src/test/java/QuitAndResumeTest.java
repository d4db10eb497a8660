import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The quit, then the next start of the MIDlet: in this order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class QuitAndResumeTest {
    /**
     * Set by the first test and read by the second; it stays 0 if the second runs alone.
     */
    static int storedScore;

    @Test
    public void quitScrollsTheEndImageAndExits() {
        Host.newGame();
        GameScreen game = Host.game;
        Host.switchOffTheTv();
        Host.skipLevel();
        storedScore = game.score;
        Host.press(game.keyMenu);
        Host.select("Sichern & Beenden");
        // The test waits for state 99 as the end scroll; after the restart, the old canvas must
        // have no thread and no game.
        Host.until("the end scroll", () -> Host.canvas.state == 99);
        GameCanvas canvas = Host.canvas;
        Host.restart();
        assertNull("the loop has ended", canvas.thread);
        assertNull(canvas.game);
    }

    @Test
    public void resumeOffersWeiterWithTheStoredScoreAndEuros() {
        Host.menu();
        GameScreen game = Host.game;
        Host.until("the menu of a game", () -> game.menuItems.length == 7);
        assertEquals("Weiter", game.menuItems[0]);
        assertEquals(1, game.levelIndex);
        assertTrue(storedScore > 10);
        assertEquals(storedScore, game.score);
        // The 30 euros come from switching off the TV.
        assertEquals(30, Host.canvas.savedEuros);
        Host.select("Weiter");
        Host.until("the Info screen", () -> game.screenState == 4);
        Host.press(game.keyOk);
        Host.playing();
        assertEquals("Wohnzimmer", game.levelInfo.get("name"));
        assertEquals(storedScore, game.score);
    }
}
