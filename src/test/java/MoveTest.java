/*
 * Walks the player on level 0 from its start at 4,4 facing SW. After each key it checks the tile,
 * the facing animation, and that the level's player label moved along. A blocked step only turns
 * the player, and the view shifts once the player nears the map's edge.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MoveTest {
    GameScreen game;

    /**
     * Compares position and facing as one string, so a failure shows all three values.
     */
    void at(int x, int y, String facing) {
        assertEquals(x + "," + y + " " + facing, game.player.tileX + "," + game.player.tileY + " " + game.player.getCurrentName());
        assertEquals("player", game.level.getLabel(x, y, 0));
    }

    @Test
    public void theFourKeysTurnAndStepAndBlocksStopThePlayer() {
        Host.newGame();
        game = Host.game;
        at(4, 4, "busterSW");
        for (int i = 0; i < 3; i++) {
            Host.step(game.keyCharUp);
        }
        at(4, 1, "busterNE");
        // Tile 4,0 holds a device, so holding the alternative up key leaves the player at 4,1.
        Host.hold(game.keyCharUpAlt);
        at(4, 1, "busterNE");

        Host.step(game.keyRight);
        Host.step(game.keyRightAlt);
        // viewX is still -3 with the player at 6; the step to 7 moves it to -1.
        assertEquals("the view before the edge", -3, game.level.viewX);
        Host.step(game.keyRight);
        at(7, 1, "busterSE");
        assertEquals("the view re-centred on 6,1", -1, game.level.viewX);
        assertEquals(-6, game.level.viewY);
        Host.hold(game.keyCharUp);
        at(7, 1, "busterNE");

        Host.step(game.keyLeft);
        Host.step(game.keyCharDown);
        at(6, 2, "busterSW");
        // An enemy on 6,3 blocks the step down, so the player stays at 6,2 facing SW.
        Host.place((energy.AnimatedSprite) game.enemies.elementAt(0), 6, 3);
        Host.hold(game.keyCharDownAlt);
        at(6, 2, "busterSW");
        Host.step(game.keyLeftAlt);
        at(5, 2, "busterNW");
    }
}
