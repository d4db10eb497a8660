/*
 * Records one HUD frame at a time and checks its draw calls against the game state: the clock, the
 * score, the drain bar, the scanner line, the enemy count and the level name. The checks follow
 * the player as it walks to the TV, switches it off and sucks an enemy.
 */
import static org.junit.Assert.assertTrue;

import java.util.List;

import energy.AnimatedSprite;

import org.junit.Test;

public class HudTest {
    GameScreen game;

    /**
     * Builds the HUD clock text; for example, 125 seconds gives Zeit: 2:05 and 130 gives Zeit:
     * 2:10.
     */
    static String clock(long seconds) {
        return "Zeit: " + seconds / 60 + (seconds % 60 < 10 ? ":0" : ":") + seconds % 60;
    }

    void shows(String... drawn) {
        // A second may pass while the frame is taken, so the check accepts the clock for the time
        // left either before or after the frame.
        long before = game.timeLimit - game.elapsedSeconds;
        List<String> frame = Host.frame();
        long after = game.timeLimit - game.elapsedSeconds;
        assertTrue(frame.toString(), frame.contains(clock(before)) || frame.contains(clock(after)));
        for (String call : drawn) {
            assertTrue(call + " in " + frame, frame.contains(call));
        }
    }

    @Test
    public void theHudShowsTimeScoreEnergyDrainEnemiesAndLevel() {
        Host.newGame();
        game = Host.game;
        shows("Punkte: 0", "fill ff0000 60 184 5 6", "line 150 214 140 202", "2", "Kueche");

        for (int i = 0; i < 3; i++) {
            Host.step(game.keyCharUp);
        }
        Host.until("the scanner", () -> game.nearbyDrain == 20);
        // Next to the TV the scanner reads a drain of 20, and the end of the scanner line moves
        // from x 140 to 160.
        shows("Punkte: 0", "fill ff0000 60 184 5 6", "line 150 214 160 202", "2");

        Host.press(game.keyToggle);
        Host.press(game.keyOk);
        Host.until("no drain", () -> game.energyLoad == 0);
        shows("Punkte: 10", "fill ff00 60 184 0 6", "line 150 214 140 202", "2");

        Host.place((AnimatedSprite) game.enemies.elementAt(0), 3, 1);
        Host.hold(game.keyLeft);
        Host.press(game.keyAction);
        Host.until("the effect's end", () -> game.suckTimer <= 0);
        shows("Punkte: 60", "1", "Kueche");
    }
}
