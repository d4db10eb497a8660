/*
 * Pauses a game with the pause key, which gives state 10, a volume of 0 and the Pause... text on
 * screen. For 1.5 seconds neither the clock nor the player moves. The up key then resumes in state
 * 2 at the volume taken from layout[11][0], 70, and the clock runs again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest {
    @Test
    public void theExtraKeyPausesMutedAndAnyKeyResumes() {
        Host.newGame();
        GameScreen game = Host.game;
        Host.press(game.keyPause);
        assertEquals(10, Host.canvas.state);
        assertEquals(0, game.sound.volume);
        assertTrue(Host.frame().contains("Pause..."));
        long elapsed = game.elapsedSeconds;
        Host.pause(1500);
        assertEquals("the clock stands", elapsed, game.elapsedSeconds);
        assertEquals(4, game.player.tileY);

        Host.press(game.keyCharUp);
        assertEquals(2, Host.canvas.state);
        assertEquals(game.layout[11][0], game.sound.volume);
        assertEquals(70, game.sound.volume);
        Host.until("the clock", () -> game.elapsedSeconds > elapsed);
    }
}
