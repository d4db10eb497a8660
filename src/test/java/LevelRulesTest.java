/*
 * On level 1, removes every enemy and switches off the second device. Play then goes on while the
 * stereo still drains alongside the device that must stay on. The level ends once only that
 * device's drain of 5 is left.
 */
import static org.junit.Assert.assertEquals;

import energy.AnimatedSprite;
import energy.Marker;

import org.junit.Test;

public class LevelRulesTest {
    @Test
    public void aLevelIsDoneWhenOnlyTheDevicesThatMustStayOnDrain() {
        Host.newGame();
        GameScreen game = Host.game;
        Host.skipLevel();
        assertEquals(1, Host.canvas.mustStayOnCount);
        Host.onEventThread(() -> {
            // Each enemy is removed from both the level map and the list, so neither keeps an
            // entry the other lacks.
            while (game.enemies.size() > 0) {
                game.level.removeEntry((AnimatedSprite) game.enemies.elementAt(0));
                game.enemies.removeElementAt(0);
            }
            ((Marker) game.devices.elementAt(1)).speed = 0;
        });
        Host.until("the drain of the fridge and the stereo", () -> game.energyLoad == 20);
        // The half second gives the game time to end the level, if it were going to, before state
        // 2 is asserted.
        Host.pause(500);
        assertEquals("the stereo drains on", 2, Host.canvas.state);
        Host.onEventThread(() -> ((Marker) game.devices.elementAt(2)).speed = 0);
        Host.until("the level's end", () -> Host.canvas.state == 4);
        assertEquals(5, game.energyLoad);
    }
}
