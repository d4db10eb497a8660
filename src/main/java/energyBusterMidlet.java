/*
 * Starts the game: the first startApp with nothing on the display creates one full-screen
 * GameCanvas and shows it, and later calls keep the current screen. destroyApp drops the canvas
 * and pauseApp does nothing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class energyBusterMidlet extends MIDlet {
   GameCanvas canvas = null;

   protected final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
      try {
         this.canvas = null;
      } catch (Exception e) {
      }

   }

   protected final void pauseApp() {
   }

   protected final void startApp() throws MIDletStateChangeException {
      Displayable current = Display.getDisplay(this).getCurrent();
      if(current == null) {
         if(this.canvas == null) {
            this.canvas = new GameCanvas(this);
            this.canvas.setFullScreenMode(true);
         }

         Display.getDisplay(this).setCurrent(this.canvas);
      }

   }
}
