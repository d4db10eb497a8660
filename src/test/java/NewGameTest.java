/*
 * Starts a new game from the main menu. On a first start the Info screen comes up before play,
 * with state 1 and the game not yet running. OK then loads level 0, Kueche, with its 180 second
 * limit, a 10x10 map, the player at 4,4, two enemies, two devices and a starting drain of 20.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest {
    @Test
    public void aFirstNewGameShowsTheInfoThenStartsLevelZero() {
        Host.menu();
        Host.press(Host.game.keyAction);
        Host.until("the Info screen", () -> Host.game.screenState == 4);
        assertEquals(1, Host.canvas.state);
        // The Info screen shows while state is still 1 and gameRunning is false.
        assertFalse(Host.canvas.gameRunning);
        assertTrue("the Info screen offers \"Weiter\"", Host.canvas.infoShown);

        Host.press(Host.game.keyOk);
        Host.playing();
        GameScreen game = Host.game;
        assertEquals(0, game.levelIndex);
        assertEquals("Kueche", game.levelInfo.get("name"));
        assertEquals(180, game.timeLimit);
        assertEquals(10, game.level.tiles.getWidth());
        assertEquals(10, game.level.tiles.getHeight());
        assertEquals(4, game.player.tileX);
        assertEquals(4, game.player.tileY);
        assertEquals("player", game.level.getLabel(4, 4, 0));
        assertEquals(2, game.enemies.size());
        assertEquals(2, game.devices.size());
        assertEquals(20, game.energyLoad);
    }
}
