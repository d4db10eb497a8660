import static org.junit.Assert.fail;

import javax.microedition.lcdui.Display;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs the game in MicroEmulator's headless host, in this JVM, and drives it the host's way.
 * The emulator is global, so there is one MIDlet per test JVM.
 */
final class Host {
    static energyBusterMidlet midlet;
    static GameCanvas canvas;
    static GameScreen game;

    interface Condition {
        boolean holds();
    }

    /** Starts the MIDlet as the host does; returns at once, while the intro still runs. */
    static synchronized void start() {
        if (midlet == null) {
            Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "energyBusterMidlet"});
            midlet = (energyBusterMidlet) MIDletBridge.getCurrentMIDlet();
            canvas = midlet.canvas;
            game = canvas.game;
        }
    }

    /** Starts the MIDlet and waits for the main menu. */
    static void menu() {
        start();
        until("the main menu", () -> canvas.state == 1);
        settle();
    }

    /** From the fresh main menu: "Neues Spiel", the Info screen, "Weiter", then the level's intro. */
    static void newGame() {
        menu();
        press(game.keyAction);
        until("the Info screen", () -> canvas.state == 1 && game.screenState == 4);
        press(game.keyOk);
        playing();
    }

    /** Waits for play, past the level name shown at the level's start. */
    static void playing() {
        until("play", () -> canvas.state == 2 && game.introPhase <= 0 && game.player != null && !game.player.visible);
        settle();
    }

    static void until(String what, Condition condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("waited in vain for " + what);
            }
            pause(5);
        }
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses and releases a key, and waits until the host has handled both. */
    static void press(int key) {
        display().keyPressed(key);
        display().keyReleased(key);
        settle();
    }

    /** Holds a movement key until the player has taken one step, and waits for the step's end. */
    static void step(int key) {
        int x = game.player.tileX;
        int y = game.player.tileY;
        display().keyPressed(key);
        until("a step", () -> game.player.tileX != x || game.player.tileY != y);
        display().keyReleased(key);
        until("the step's end", () -> !game.player.visible);
        settle();
    }

    /** Holds a key for a third of a second, as against a block. */
    static void hold(int key) {
        display().keyPressed(key);
        pause(330);
        display().keyReleased(key);
        settle();
    }

    /** Runs the code on the host's event thread, between two frames, and waits for it. */
    static void onEventThread(Runnable code) {
        final boolean[] done = new boolean[1];
        Display.getDisplay(midlet).callSerially(() -> {
            code.run();
            done[0] = true;
        });
        until("the event thread", () -> done[0]);
    }

    /** Lets the events queued so far, and the frame after them, run. */
    static void settle() {
        onEventThread(() -> { });
        pause(120);
        onEventThread(() -> { });
    }

    /** Moves a sprite the way the game moves its sprites: its map entry first, then its tile. */
    static void place(energy.AnimatedSprite sprite, int x, int y) {
        onEventThread(() -> {
            game.level.moveEntry(sprite, sprite.tileX, sprite.tileY, 0, x, y, 0, false);
            sprite.tileX = x;
            sprite.tileY = y;
        });
    }

    /** The screen's pixel as 0xRRGGBB. */
    static int pixel(int x, int y) {
        J2SEMutableImage screen = (J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }
}
