import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GameMidlet once in MicroEmulator's headless device, stops its loop so that tests step
 * frames themselves, and presses keys through GameScreen's key handling.
 */
class Play {
  static GameScreen game;
  static Graphics screen;

  static GameScreen game() {
    if (game == null) {
      System.setProperty("java.awt.headless", "true");
      Headless.main(new String[] { "--appclassloader", "system", "GameMidlet" });
      game = ((GameMidlet) MIDletBridge.getCurrentMIDlet()).screen;
      game.running = false;
      screen = Image.createImage(game.getWidth(), game.getHeight()).getGraphics();
    }
    return game;
  }

  /**
   * Display.setCurrent takes effect on MicroEmulator's event thread: waits up to a second for a
   * Displayable of the given type to be current.
   */
  static Displayable current(Class type) throws InterruptedException {
    Displayable shown = null;
    for (int i = 0; i < 100 && !type.isInstance(shown); i++) {
      Thread.sleep(10);
      shown = Display.getDisplay(game.midlet).getCurrent();
    }
    return shown;
  }

  static void key(int action) {
    game.keyPressed(game.getKeyCode(action));
  }

  static GameScreen menu(int focus) {
    game();
    game.show(GameScreen.MENU);
    game.focus = focus;
    return game;
  }

  static GameScreen newGame() {
    menu(0);
    key(Canvas.FIRE);
    return game;
  }

  static void frames(int n) {
    for (int i = 0; i < n; i++) {
      game.update();
      game.paint(screen);
    }
  }
}
