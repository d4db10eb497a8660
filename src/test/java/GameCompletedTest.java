/*
 * Skips through all ten levels with the back key, then checks the last summary. That summary adds
 * the unused time as a bonus, and the name entry that follows stores the score in the high score
 * table and resets the stored level.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameCompletedTest {
    @Test
    public void afterTheLastLevelTheSummaryAndTheNameEntryStoreTheScore() {
        Host.newGame();
        GameScreen game = Host.game;
        // Each of the nine skips waits for state 52 with levelIndex advanced, then presses OK and
        // waits for state 2, so every press lands in the state the loop expects.
        for (int level = 0; level < 9; level++) {
            final int next = level + 1;
            Host.press(game.keyBack);
            Host.until("the summary of level " + level, () -> Host.canvas.state == 52 && game.levelIndex == next);
            Host.press(game.keyOk);
            Host.until("level " + next, () -> Host.canvas.state == 2);
        }
        // The bonus is timeLimit minus lastActionTime; for example, with a limit of 180 and a last
        // action at 3 seconds, the score would rise by 177.
        Host.until("three seconds of the last level", () -> game.elapsedSeconds >= 3);
        int before = game.score;
        Host.press(game.keyBack);
        Host.until("the summary of the game", () -> Host.canvas.state == 52 && Host.canvas.bonusPending);
        long bonus = game.timeLimit - game.lastActionTime;
        assertEquals("the time left as bonus", before + bonus, game.score);
        assertEquals(bonus, Host.canvas.timeBonus);
        assertFalse("the game goes on", Host.canvas.finished);
        Host.press(game.keyOk);
        assertEquals("the name entry", 9, Host.canvas.state);

        // Left wraps to the last of six letters, where up, up, down leaves B; right wraps back to
        // the first letter, where up gives B, so the name reads BAAAAB.
        Host.press(game.keyLeft);
        Host.press(game.keyCharUp);
        Host.press(game.keyCharUp);
        Host.press(game.keyCharDown);
        Host.press(game.keyRight);
        Host.press(game.keyCharUp);
        int score = game.score;
        assertTrue(score > 0);
        Host.press(game.keyOk);

        assertEquals(1, Host.canvas.state);
        assertEquals("Highscore", game.menuItems[game.menuSelection]);
        // The finished game's stored level goes back to 0.
        assertEquals("the stored game is reset", 0, Host.canvas.storage.loadLevel());
        Host.press(game.keyAction);
        Host.until("the Highscore screen", () -> game.screenState == 2 && game.menuRedrawn);
        assertEquals("BAAAAB+" + score, game.highscores[0]);
        assertEquals("BAAAAB+" + score, Host.canvas.storage.loadHighScores()[0]);
        assertEquals(1, Host.canvas.state);
    }
}
