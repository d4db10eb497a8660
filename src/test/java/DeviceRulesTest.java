/*
 * Drives GameScreen.updateDevices directly at chosen elapsed times to check the device rule: a
 * switched-off device comes back on only once ten seconds have passed and only while enemies
 * remain, and each such switch costs 15 points.
 */
import static org.junit.Assert.assertEquals;

import java.util.Vector;

import energy.Marker;

import org.junit.Test;

public class DeviceRulesTest {
    GameScreen game;

    /**
     * Counts the devices whose Marker speed is above zero, which is how these tests tell that a
     * device is on.
     */
    int devicesOn() {
        int on = 0;
        for (int i = 0; i < game.devices.size(); i++) {
            if (((Marker) game.devices.elementAt(i)).speed > 0) {
                on++;
            }
        }
        return on;
    }

    /**
     * Sets the clock and runs one device update in the same event-thread call, so the time and the
     * update change together.
     */
    void update(long elapsedSeconds) {
        Host.onEventThread(() -> {
            game.elapsedSeconds = elapsedSeconds;
            game.updateDevices();
        });
    }

    @Test
    public void enemiesSwitchOneDeviceBackOnOnlyAfterTenSeconds() {
        Host.newGame();
        game = Host.game;
        // The pause keeps the game loop from moving the clock (PauseTest shows the clock stands
        // still), so only these update calls move time.
        Host.press(game.keyPause);
        Marker tv = (Marker) game.devices.elementAt(0);
        Host.onEventThread(() -> {
            tv.speed = 0;
            game.score = 30;
        });
        // At 10 seconds no device is back on and the load is 0; at 20 one device is back and the
        // score drops from 30 to 15.
        update(10);
        assertEquals(0, devicesOn());
        assertEquals(0, game.energyLoad);
        update(20);
        assertEquals(1, devicesOn());
        assertEquals(15, game.score);

        Host.onEventThread(() -> {
            tv.speed = 0;
            ((Marker) game.devices.elementAt(1)).speed = 0;
            game.enemies = new Vector();
        });
        update(40);
        assertEquals("no enemy is left to do it", 0, devicesOn());
    }
}
