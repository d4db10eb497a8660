/*
 * Walks to the devices of levels 0 and 1 and uses the toggle key on each. The draining TV is
 * switched off with a popup, 10 points and 30 euros, and its tile code changes. The lamp is
 * already off, so it gives a different popup and no points. The fridge only shows its own text and
 * keeps draining.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import energy.Marker;

import org.junit.Test;

public class SwitchOffTest {
    GameScreen game;

    /**
     * Finds a device by the part of its name after an underscore and fails the test if none
     * matches.
     */
    Marker device(String type) {
        for (int i = 0; i < game.devices.size(); i++) {
            Marker device = (Marker) game.devices.elementAt(i);
            if (device.name.endsWith("_" + type)) {
                return device;
            }
        }
        throw new AssertionError("no " + type);
    }

    @Test
    public void theToggleKeySwitchesOffADrainingDeviceOnly() {
        Host.newGame();
        game = Host.game;
        Marker tv = device("Fernseher");
        for (int i = 0; i < 3; i++) {
            Host.step(game.keyCharUp);
        }
        // The TV's tile at 4,0 goes from code 104 to 112 when switched off, while the fridge's
        // tile keeps 104.
        assertEquals(104, game.level.tiles.getTile(0, 4, 0));
        Host.press(game.keyToggle);
        // The toggle sets state 49 and a popup ending in the device name for a device it switches
        // off. It sets 51 for one already off, and 48 with the device's own text for the fridge.
        assertEquals(49, Host.canvas.state);
        assertTrue(Host.canvas.popupText.endsWith("_Fernseher"));
        assertEquals(0, tv.speed);
        assertEquals(10, game.score);
        assertEquals(30, Host.canvas.euroSavings);
        assertEquals(30, Host.canvas.savedEuros);
        assertEquals(112, game.level.tiles.getTile(0, 4, 0));
        Host.press(game.keyOk);
        assertEquals(2, Host.canvas.state);

        Host.step(game.keyLeft);
        Host.step(game.keyLeft);
        Host.hold(game.keyCharUp);
        Host.press(game.keyToggle);
        assertEquals("the lamp is off already", 51, Host.canvas.state);
        assertEquals(10, game.score);
        Host.press(game.keyOk);

        Host.skipLevel();
        Marker fridge = device("Kuehlschrank");
        int score = game.score;
        for (int i = 0; i < 3; i++) {
            Host.step(game.keyCharUp);
        }
        // The scanner reading of 5, the fridge's speed, shows the player is next to the fridge
        // before the key is pressed.
        Host.until("the fridge's drain on the scanner", () -> game.nearbyDrain == 5);
        Host.press(game.keyToggle);
        Host.until("the fridge's text", () -> Host.canvas.state == 48);
        assertEquals(fridge.text, Host.canvas.popupText);
        assertEquals(5, fridge.speed);
        assertEquals(score, game.score);
        assertEquals(104, game.level.tiles.getTile(0, 4, 0));
        Host.press(game.keyOk);
        assertEquals(2, Host.canvas.state);
    }
}
