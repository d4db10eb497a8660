/*
 * Clears level 0 by switching off the TV and sucking up both enemies. It then checks the summary
 * totals, a score of 110 plus the time bonus, and the level, score and euros stored for a resume,
 * before level 1, Wohnzimmer, starts with three enemies.
 */
import static org.junit.Assert.assertEquals;

import energy.AnimatedSprite;

import org.junit.Test;

public class LevelDoneTest {
    @Test
    public void noEnemyAndNoDrainingDeviceEndTheLevelAndStoreTheGame() {
        Host.newGame();
        GameScreen game = Host.game;
        Host.switchOffTheTv();
        Host.place((AnimatedSprite) game.enemies.elementAt(0), 3, 1);
        Host.hold(game.keyLeft);
        Host.press(game.keyAction);
        Host.until("the effect's end", () -> game.suckTimer <= 0);
        // With one enemy gone the level goes on in state 2.
        assertEquals(2, Host.canvas.state);
        Host.place((AnimatedSprite) game.enemies.elementAt(0), 3, 1);
        Host.press(game.keyAction);

        Host.until("the summary", () -> Host.canvas.state == 52 && game.levelIndex == 1);
        Host.settle();
        assertEquals(2, game.suckedTotal);
        assertEquals(1, game.switchedOffTotal);
        // The 110 is 10 for the TV plus 50 for each enemy, as SwitchOffTest and SuckTest show.
        assertEquals(110 + Host.canvas.timeBonus, game.score);
        assertEquals(1, Host.canvas.storage.loadLevel());
        assertEquals(game.score, Host.canvas.storage.loadLastScore());
        // The 30 euros come from switching off the TV.
        assertEquals(30, Host.canvas.storage.loadEuros());
        Host.press(game.keyOk);
        Host.playing();
        assertEquals("Wohnzimmer", game.levelInfo.get("name"));
        assertEquals(3, game.enemies.size());
    }
}
