/*
 * Follows the two enemies of level 0 through play. They step on their own and stay keyed under
 * their new tile in the level's position map. The player blocks one that tries to step into it.
 * After more than ten seconds they switch the player's switched-off TV back on, and that cost
 * cannot push the score below zero. On level 2 a red enemy is listed first, and the other enemy
 * still steps without a red animation.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import energy.AnimatedSprite;
import energy.Marker;

import org.junit.Test;

public class EnemiesTest {
    @Test
    public void enemiesWanderStrikeAndSwitchADeviceBackOnAfterTenSeconds() {
        Host.newGame();
        GameScreen game = Host.game;
        AnimatedSprite green = (AnimatedSprite) game.enemies.elementAt(0);
        AnimatedSprite red = (AnimatedSprite) game.enemies.elementAt(1);
        // Packs a tile into one int as x*100+y, so a change in either coordinate changes the
        // value, as long as y stays below 100.
        int greenAt = green.tileX * 100 + green.tileY;
        int redAt = red.tileX * 100 + red.tileY;
        Host.until("a step of the enemies",
            () -> green.tileX * 100 + green.tileY != greenAt || red.tileX * 100 + red.tileY != redAt);
        // The entriesByPos key is x_y_layer with layer 0, so this proves the map entry moved along
        // with the sprite.
        assertEquals(green, game.level.entriesByPos.get(green.tileX + "_" + green.tileY + "_0"));
        assertEquals(red, game.level.entriesByPos.get(red.tileX + "_" + red.tileY + "_0"));

        Marker tv = (Marker) game.devices.elementAt(0);
        Host.switchOffTheTv();
        assertEquals(0, tv.speed);
        assertEquals(10, game.score);

        // Puts the green enemy at 4,2, facing NE with five steps left, so that its next step runs
        // into the player on row 1.
        Host.place(green, 4, 2);
        Host.onEventThread(() -> {
            green.setCurrent("enemyNE");
            green.stepsLeft = 5;
        });
        // The tests read a set starTimer as the strike having happened.
        Host.until("the strike", () -> GameScreen.starTimer > 0);
        assertEquals("the player blocks the enemy", 2, green.tileY);
        assertEquals(1, game.player.tileY);

        Host.until("a device switched back on", () -> tv.speed > 0 || ((Marker) game.devices.elementAt(1)).speed > 0);
        assertTrue(game.elapsedSeconds > 10);
        // A switch back on costs 15 points, as DeviceRulesTest shows, so a score of 10 is held at
        // 0.
        assertEquals("never below 0", 0, game.score);

        // Two skips lead to level 2.
        Host.skipLevel();
        Host.skipLevel();
        assertTrue("level 2 lists its red enemy first",
            ((AnimatedSprite) game.enemies.elementAt(0)).getCurrentName().startsWith("enemyred"));
        AnimatedSprite plain = (AnimatedSprite) game.enemies.elementAt(1);
        int plainAt = plain.tileX * 100 + plain.tileY;
        Host.until("a step of the plain enemy", () -> plain.tileX * 100 + plain.tileY != plainAt);
        assertEquals(-1, plain.getCurrentName().indexOf("red"));
    }
}
