import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the game: one GameScreen, made current, with its loop running. Its Exit command ends
 * the MIDlet.
 */
public class GameMidlet extends MIDlet {
  GameScreen screen;

  protected void startApp() {
    if (screen == null) {
      screen = new GameScreen(this);
      Display.getDisplay(this).setCurrent(screen);
      new Thread(screen).start();
    }
  }

  protected void pauseApp() {
  }

  protected void destroyApp(boolean unconditional) {
    screen.running = false;
  }
}
