import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void theIntroOpensTheMainMenu() {
        Host.menu();
        assertEquals(1, Host.canvas.state);
        assertEquals(0, Host.game.screenState);
        assertEquals("Neues Spiel", Host.game.menuItems[Host.game.menuSelection]);
    }
}
