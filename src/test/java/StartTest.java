/*
 * Samples introPhase every 2 ms while state is 0. The intro must pass through phases 0 to 5 in
 * order and load the logo and intro images. It must then reach the main menu with Neues Spiel
 * selected.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class StartTest {
    @Test
    public void theIntroRunsItsPhasesInOrderThenOpensTheMainMenu() {
        Host.start();
        List<Integer> phases = new ArrayList<Integer>();
        while (Host.canvas.state == 0) {
            int phase = Host.game.introPhase;
            // Only a change of phase is recorded, so the list holds the order of phases, not how
            // long each lasted.
            if (phases.isEmpty() || phases.get(phases.size() - 1) != phase) {
                phases.add(phase);
            }
            Host.pause(2);
        }
        assertEquals("[0, 1, 2, 3, 4, 5]", phases.toString());
        assertNotNull("the logo /iecom.png was shown", Host.game.logoImage);
        assertNotNull("/uba.png was shown", Host.game.introImage);
        Host.menu();
        assertEquals(1, Host.canvas.state);
        assertEquals("Neues Spiel", Host.game.menuItems[Host.game.menuSelection]);
    }
}
