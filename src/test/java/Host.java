import static org.junit.Assert.fail;

import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Display;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDisplayGraphics;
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
        // Only the first call launches the host; later tests reuse the running MIDlet and must
        // start from whatever state it was left in.
        if (midlet == null) {
            // The system class loader lets the tests reach the MIDlet's own classes and fields;
            // memory record stores start empty in every JVM.
            Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "energyBusterMidlet"});
            attach();
        }
    }

    /** Waits for the MIDlet's exit, then has the host start it again, as at the phone's next start. */
    static void restart() {
        // The MIDlet's exit shows as the host's current MIDlet differing from the one held here.
        until("the MIDlet's exit", () -> MIDletBridge.getCurrentMIDlet() != midlet);
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        attach();
    }

    private static void attach() {
        // The canvas is assigned after the MIDlet appears, so both must be seen before they are
        // taken.
        until("the MIDlet's canvas", () -> MIDletBridge.getCurrentMIDlet() instanceof energyBusterMidlet
            && ((energyBusterMidlet) MIDletBridge.getCurrentMIDlet()).canvas != null);
        midlet = (energyBusterMidlet) MIDletBridge.getCurrentMIDlet();
        canvas = midlet.canvas;
        game = canvas.game;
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
        // Relies on the selection being on the first item of a fresh menu.
        press(game.keyAction);
        until("the Info screen", () -> canvas.state == 1 && game.screenState == 4);
        press(game.keyOk);
        playing();
    }

    /** Ends the level with the back key, and from its summary plays on in the next one. */
    static void skipLevel() {
        // Taken before the key, as the summary shows the index already raised.
        int next = game.levelIndex + 1;
        press(game.keyBack);
        until("the summary", () -> canvas.state == 52 && game.levelIndex == next);
        settle();
        press(game.keyOk);
        playing();
    }

    /** In level 0, from the start: three steps north-east, and the TV in front is switched off. */
    static void switchOffTheTv() {
        // From 4,4 three north-east steps reach 4,1, with the TV at 4,0 in front.
        for (int i = 0; i < 3; i++) {
            step(game.keyCharUp);
        }
        press(game.keyToggle);
        press(game.keyOk);
    }

    /** Waits for play, past the level name shown at the level's start. */
    static void playing() {
        until("play", () -> canvas.state == 2 && game.introPhase <= 0 && game.player != null && !game.player.moving);
        settle();
    }

    static void until(String what, Condition condition) {
        // Polls every 5 ms for up to 60 s; fail then ends the test with an assertion error.
        long end = System.currentTimeMillis() + 60000;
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

    /** Steps through the main menu to the item and chooses it. */
    static void select(String item) {
        for (int i = 0; i < 7 && !item.equals(game.menuItems[game.menuSelection]); i++) {
            press(game.keyOk);
        }
        if (!item.equals(game.menuItems[game.menuSelection])) {
            fail("no menu item " + item);
        }
        press(game.keyAction);
    }

    /** Holds a movement key until the player has taken one step, and waits for the step's end. */
    static void step(int key) {
        int x = game.player.tileX;
        int y = game.player.tileY;
        // Released as soon as the tile changes, which happens when the step starts, so the held
        // key cannot start a second step.
        display().keyPressed(key);
        until("a step", () -> game.player.tileX != x || game.player.tileY != y);
        display().keyReleased(key);
        until("the step's end", () -> !game.player.moving);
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
        // An array, because the lambda can only write to an effectively final variable.
        final boolean[] done = new boolean[1];
        Display.getDisplay(midlet).callSerially(() -> {
            code.run();
            done[0] = true;
        });
        until("the event thread", () -> done[0]);
    }

    /** Lets the events queued so far, and the frame after them, run. */
    static void settle() {
        // The first round trip drains the queued events, the pause lets a frame run, and the
        // second flushes anything that frame queued.
        onEventThread(() -> { });
        pause(120);
        onEventThread(() -> { });
    }

    /**
     * Right after the enemies' move, which comes every 2.4 s and bobs them, moves an enemy the way
     * the game moves it: its map entry first, then its tile.
     */
    static void place(energy.AnimatedSprite enemy, int x, int y) {
        // A change of offsetY marks the enemies' move; acting right after it leaves the longest
        // time before the next.
        int bob = enemy.offsetY;
        until("the enemies' move", () -> enemy.offsetY != bob);
        onEventThread(() -> {
            // The entry is moved from the old tile coordinates, so they must still be the sprite's
            // when moveEntry runs.
            game.level.moveEntry(enemy, enemy.tileX, enemy.tileY, 0, x, y, 0, false);
            enemy.tileX = x;
            enemy.tileY = y;
        });
    }

    /** How many of the screen's pixels are grey, as text drawn in grey on black is. */
    static int greyPixels() {
        J2SEMutableImage screen = (J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        int[] data = new int[screen.getWidth() * screen.getHeight()];
        screen.getRGB(data, 0, screen.getWidth(), 0, 0, screen.getWidth(), screen.getHeight());
        int count = 0;
        for (int i = 0; i < data.length; i++) {
            // Grey means equal red, green and blue, with black and white excluded.
            int red = data[i] >> 16 & 0xff;
            if (red > 0 && red < 255 && red == (data[i] >> 8 & 0xff) && red == (data[i] & 0xff)) {
                count++;
            }
        }
        return count;
    }

    /** Has the host paint one frame, and returns the strings, lines and filled rectangles drawn. */
    static List<String> frame() {
        // Painted into an off-screen image of the 176 by 220 screen, so the real display is left
        // untouched.
        Recorder recorder = new Recorder(new J2SEMutableImage(176, 220));
        onEventThread(() -> display().paint(recorder));
        return recorder.calls;
    }

    /** Draws like the screen's graphics and notes what is drawn. */
    static final class Recorder extends J2SEDisplayGraphics {
        final List<String> calls = new ArrayList<String>();

        Recorder(J2SEMutableImage image) {
            super(whole(image), image);
        }

        static Graphics2D whole(J2SEMutableImage image) {
            Graphics2D graphics = (Graphics2D) image.getImage().getGraphics();
            graphics.setClip(0, 0, image.getWidth(), image.getHeight());
            return graphics;
        }

        public void drawString(String text, int x, int y, int anchor) {
            calls.add(text);
            super.drawString(text, x, y, anchor);
        }

        public void drawLine(int x1, int y1, int x2, int y2) {
            calls.add("line " + x1 + " " + y1 + " " + x2 + " " + y2);
            super.drawLine(x1, y1, x2, y2);
        }

        public void fillRect(int x, int y, int width, int height) {
            // The colour prints without leading zeros: pure green 0x00ff00 becomes "fill ff00".
            calls.add("fill " + Integer.toHexString(getColor()) + " " + x + " " + y + " " + width + " " + height);
            super.fillRect(x, y, width, height);
        }
    }
}
