/*
 * Plays one level into a time-out. The test skips to a level, scores a hit, then moves the time
 * limit to just past the elapsed time on the event thread. It checks the time-out screen, then
 * checks that a key press reloads that same level with its stored score.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import energy.AnimatedSprite;

import org.junit.Test;

public class TimeOutTest {
    @Test
    public void pastTheLimitTheLevelIsLostAndRestartsFromItsStoredScore() {
        Host.newGame();
        GameScreen game = Host.game;
        Host.skipLevel();
        int stored = Host.canvas.storage.loadLastScore();
        assertEquals(stored, game.score);
        // Placing the first enemy at 4, 5 and pressing action must add exactly 50, so the check
        // after the reload can show the hit was dropped.
        Host.place((AnimatedSprite) game.enemies.elementAt(0), 4, 5);
        Host.press(game.keyAction);
        assertEquals(stored + 50, game.score);

        // The limit is set on the event thread, so it does not race the game loop, and it runs out
        // about one second later.
        Host.onEventThread(() -> game.timeLimit = game.elapsedSeconds + 1);
        Host.until("the time-out", () -> Host.canvas.state == 3);
        assertTrue(game.timedOut);
        assertTrue(Host.frame().contains("Zeit abgelaufen"));
        assertTrue("the game-over track", game.gameOver);

        Host.press(game.keyAction);
        if (Host.canvas.state == 3) {
            // The loop may see the old limit once more while the level reloads: one more key.
            Host.press(game.keyAction);
        }
        assertEquals(1, Host.canvas.state);
        assertEquals(1, game.levelIndex);
        assertEquals(stored, game.score);
        assertEquals(3, game.enemies.size());
        assertEquals(180, game.timeLimit);
        Host.select("Weiter");
        Host.playing();
        assertEquals("Wohnzimmer", game.levelInfo.get("name"));
    }
}
