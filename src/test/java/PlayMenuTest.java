/*
 * Opens the menu during play after one step. The menu offers seven items with Weiter selected:
 * Weiter continues with the player still on row 3, and Neues Spiel restarts level 0 with the
 * player on row 4, two enemies and a score of 0.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PlayMenuTest {
    @Test
    public void theMenuDuringPlayResumesOrStartsANewGame() {
        Host.newGame();
        GameScreen game = Host.game;
        Host.step(game.keyCharUp);
        Host.press(game.keyMenu);
        assertEquals(1, Host.canvas.state);
        // The seven-item menu may not be in place as soon as state is 1, so the test waits for it.
        Host.until("the menu of a game", () -> game.menuItems.length == 7);
        assertEquals("Weiter", game.menuItems[game.menuSelection]);
        assertEquals("Neues Spiel", game.menuItems[6]);

        Host.select("Weiter");
        assertEquals(2, Host.canvas.state);
        assertEquals("the game goes on", 3, game.player.tileY);
        Host.press(game.keyMenu);
        Host.select("Neues Spiel");
        assertEquals(2, Host.canvas.state);
        Host.playing();
        assertEquals(0, game.levelIndex);
        assertEquals(4, game.player.tileY);
        assertEquals(2, game.enemies.size());
        assertEquals(0, game.score);
    }
}
