/*
 * The action key removes an enemy only from the tile next to the player in the direction it faces.
 * At 4,6, two tiles from the start, nothing happens. At 4,5 the alternative action key takes the
 * enemy off the list and the map, adds 50 points and starts the suck effect.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import energy.AnimatedSprite;

import org.junit.Test;

public class SuckTest {
    @Test
    public void theActionKeyRemovesTheEnemyOnTheFacedTileOnly() {
        Host.newGame();
        GameScreen game = Host.game;
        AnimatedSprite enemy = (AnimatedSprite) game.enemies.elementAt(0);
        Host.place(enemy, 4, 6);
        Host.press(game.keyAction);
        assertEquals("two tiles away", 2, game.enemies.size());
        assertEquals(0, game.score);

        Host.place(enemy, 4, 5);
        Host.press(game.keyActionAlt);
        assertEquals(1, game.enemies.size());
        assertEquals(-1, game.enemies.indexOf(enemy));
        assertNull(game.level.getLabel(4, 5, 0));
        assertEquals(50, game.score);
        assertEquals(1, game.suckedTotal);
        assertTrue("the suck effect plays", game.suckTimer > 0);
        Host.until("the effect's end", () -> game.suckTimer <= 0);
    }
}
