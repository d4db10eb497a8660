/*
 * Exercises the main menu before any game starts. It covers wrapping selection with the previous
 * and next keys and the sound item that cycles through three stored modes. It also covers the high
 * score screen that sorts entries and publishes the best, the help screen, and the bounded
 * scrolling of the info text.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The main menu and its screens, before any game: one MIDlet for all. */
public class MenuTest {
    GameScreen game;

    /**
     * Every test starts from the main menu with screenState 0.
     */
    @Before
    public void mainMenu() {
        Host.menu();
        game = Host.game;
        assertEquals(0, game.screenState);
    }

    @Test
    public void previousAndNextWrapAtBothEndsAndTheActionKeySelects() {
        // OK moves the selection on, so pressing it until index 0 puts the cursor on the first
        // item whatever an earlier test left.
        while (game.menuSelection != 0) {
            Host.press(game.keyOk);
        }
        // From index 0, one OK and two ups wrap backward to the last item, Sichern & Beenden; the
        // alternative right key then wraps forward to Neues Spiel at index 0.
        Host.press(game.keyOk);
        Host.press(game.keyUp);
        Host.press(game.keyUp);
        assertEquals("Sichern & Beenden", game.menuItems[game.menuSelection]);
        Host.press(game.keyRightAlt);
        assertEquals("Neues Spiel", game.menuItems[game.menuSelection]);
        // Right and OK step forward to index 2, and the alternative left key steps back to 1,
        // Musik.
        Host.press(game.keyRight);
        Host.press(game.keyOk);
        Host.press(game.keyLeftAlt);
        assertEquals("Musik", game.menuItems[game.menuSelection]);
        Host.press(game.keyOk);
        Host.press(game.keyOk);
        Host.press(game.keyLeft);
        Host.press(game.keyOk);
        // The action key opens the selected item, so Hilfe gives screenState 3, and OK returns to
        // the menu.
        Host.press(game.keyAction);
        assertEquals("Hilfe", game.menuItems[game.menuSelection]);
        assertEquals(3, game.screenState);
        Host.press(game.keyOk);
    }

    @Test
    public void theSoundItemCyclesIsStoredAndPlaysOnlyItsOwnCategory() {
        String[] modes = {"Musik", "Soundeffekte", "Sound Aus"};
        // Each selection moves soundMode to mode%3, giving 1, 2, 0 over the three rounds. The item
        // then shows the next mode's name, and the stored value matches each time.
        for (int mode = 1; mode <= 3; mode++) {
            Host.select(modes[mode - 1]);
            assertEquals(mode % 3, game.soundMode);
            assertEquals("read back at the next start", mode % 3, Host.canvas.storage.loadSound());
            assertEquals(modes[mode % 3], game.menuItems[1]);
            // In mode 1 a call whose last argument is 0 leaves the player object unchanged while
            // one with 1 replaces it, so only the matching category plays.
            if (mode == 1) {
                MusicPlayer sound = game.sound;
                Object track = sound.player;
                Host.onEventThread(() -> game.playSound("/title.mid", 1, 0));
                assertSame("music is silent in the effects mode", track, sound.player);
                Host.onEventThread(() -> game.playSound("/suck.mid", 1, 1));
                assertNotSame(track, sound.player);
            }
        }
    }

    @Test
    public void theHighscoreListsTheEntriesBestFirstAndPublishesTheBest() {
        // A table made only of ENERGY+0 entries has nothing to publish, so Up leaves state 1.
        Host.canvas.storage.saveHighScores(new String[] {"ENERGY+0", "ENERGY+0", "ENERGY+0", "ENERGY+0", "ENERGY+0",
            "ENERGY+0", "ENERGY+0", "ENERGY+0", "ENERGY+0", "ENERGY+0"});
        Host.onEventThread(game::loadHighscores);
        Host.select("Highscore");
        Host.until("the Highscore screen", () -> game.screenState == 2 && game.menuRedrawn);
        Host.press(game.keyUp);
        assertEquals("no publishing without a score", 1, Host.canvas.state);
        Host.press(game.keyOk);

        // After loading, the entries are sorted by the number after the plus sign, highest first.
        Host.canvas.storage.saveHighScores(new String[] {"ANNA+120", "BEN+900", "CARL+5", "DORA+0", "EMIL+450",
            "FINN+77", "GRETA+300", "HANS+12", "IDA+600", "JAN+1"});
        Host.onEventThread(game::loadHighscores);
        Host.select("Highscore");
        Host.until("the Highscore screen", () -> game.screenState == 2 && game.menuRedrawn);
        assertArrayEquals(new String[] {"BEN+900", "IDA+600", "EMIL+450", "GRETA+300", "ANNA+120", "FINN+77", "HANS+12",
            "CARL+5", "JAN+1", "DORA+0"}, game.highscores);

        // With a best of 900, Up switches to state 50 with that value and a code text of X
        // followed by 900 XOR 0x657 in decimal.
        Host.press(game.keyUp);
        assertEquals(50, Host.canvas.state);
        assertEquals(900, Host.canvas.highscoreValue);
        assertEquals("X" + (900 ^ 0x657), game.codeText);
        Host.press(game.keyOk);
        assertEquals(1, Host.canvas.state);
        Host.press(game.keyOk);
        assertEquals(0, game.screenState);
    }

    @Test
    public void theHelpShowsTheKeysAndOkReturns() {
        // The grey pixel count tells the help text apart from the plain menu: under 100 before and
        // after, over 1000 while shown.
        assertTrue(Host.greyPixels() < 100);
        Host.select("Hilfe");
        assertEquals(3, game.screenState);
        assertTrue("the help text is drawn", Host.greyPixels() > 1000);
        Host.press(game.keyOk);
        assertEquals(0, game.screenState);
        assertTrue(Host.greyPixels() < 100);
    }

    @Test
    public void theInfoTextScrollsWithinItsBoundsAndOkReturns() {
        // The wait also needs textOffset above 0, since the scroll bounds below are computed from
        // it.
        Host.select("Info");
        Host.until("the Info screen", () -> game.screenState == 4 && game.textOffset > 0);
        // Scrolling up at the top keeps helpScroll at 0; the alternative down key makes it
        // negative.
        Host.press(game.keyScrollUp);
        assertEquals("not past the top", 0, game.helpScroll);
        Host.press(game.keyScrollDownAlt);
        assertTrue(game.helpScroll < 0);
        // Presses down textOffset/scrollStep+2 times, more than the text needs, to show that
        // scrolling stops within one step above -textOffset and does not reach it.
        for (int i = 0; i < game.textOffset / game.scrollStep + 2; i++) {
            Host.press(game.keyScrollDown);
        }
        assertTrue("at the end", game.helpScroll <= -game.textOffset + game.scrollStep);
        assertTrue("the last lines stay", game.helpScroll > -game.textOffset);
        Host.press(game.keyScrollUpAlt);
        assertTrue(game.helpScroll > -game.textOffset + game.scrollStep);
        // OK leaves the Info screen and resets helpScroll to 0.
        Host.press(game.keyOk);
        assertEquals(0, game.screenState);
        assertEquals(0, game.helpScroll);
        assertEquals(1, Host.canvas.state);
    }
}
