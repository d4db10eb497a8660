/*
 * Draws a prompt into a Recorder on a 176x220 image and checks how drawPrompt wraps text. The
 * screen is cleared first and each $ starts a new line. The escaped two-character mark leaves an
 * empty line, and long text breaks so that each line is narrower than the width minus 3 in the
 * given font.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import javax.microedition.lcdui.Font;

import org.junit.Test;
import org.microemu.device.j2se.J2SEMutableImage;

public class TextRulesTest {
    @Test
    public void wrappedTextBreaksAtEachDollarAndLeavesAGapAtTheParagraphMark() {
        Host.menu();
        GameScreen game = Host.game;
        Host.Recorder recorder = new Host.Recorder(new J2SEMutableImage(176, 220));
        String text = "Erste Zeile $ Zweite Zeile \u00c2\u0141 Dritter Absatz mit so vielen Worten, dass er auf"
            + " dem kleinen Bildschirm in mehreren Zeilen stehen muss.";
        Host.onEventThread(() -> {
            game.textShown = false;
            game.drawPrompt(recorder, text, "");
        });
        // The recorded calls are the clearing fill, then one string per line up to the Weiter
        // label.
        List<String> lines = recorder.calls.subList(1, recorder.calls.indexOf("Weiter"));
        assertEquals("the screen is cleared first", "fill 0 0 0 176 220", recorder.calls.get(0));
        assertEquals("Erste Zeile ", lines.get(0));
        assertEquals("Zweite Zeile ", lines.get(1));
        assertEquals("", lines.get(2));
        assertTrue(lines.get(3).startsWith(" Dritter Absatz"));
        assertTrue(lines.size() > 5);
        StringBuilder rest = new StringBuilder();
        for (String line : lines) {
            assertFalse(line.contains("$") || line.contains("\u0141"));
            assertTrue(line, Font.getFont(32, 1, 8).stringWidth(line) < 176 - 3);
            rest.append(line);
        }
        // The joined lines end in stehen muss. followed by a space, so no word is lost at the end.
        assertTrue(rest.toString().endsWith("stehen muss. "));
    }
}
