/*
 * The back key ends level 0 as done with both enemies still there: state 4 draws Kueche
 * geschafft!, then comes the summary with levelIndex 1, and OK starts Wohnzimmer.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SkipLevelTest {
    @Test
    public void theBackKeyEndsTheLevelAsDone() {
        Host.newGame();
        GameScreen game = Host.game;
        Host.press(game.keyBack);
        assertEquals(4, Host.canvas.state);
        assertEquals(2, game.enemies.size());
        assertTrue(Host.frame().contains("Kueche geschafft!"));
        Host.until("the summary", () -> Host.canvas.state == 52 && game.levelIndex == 1);
        Host.press(game.keyOk);
        Host.playing();
        assertEquals("Wohnzimmer", game.levelInfo.get("name"));
    }
}
