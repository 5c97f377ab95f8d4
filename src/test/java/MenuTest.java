/*
 * Checks the menu through the Play helper: startup on the menu, the Mode slider stepping between 0
 * and 3 and copying into gameMode, and FIRE toggling Sound. It also checks
 * AnimatedSprite.paintScaled's indexed drawing at two scales and with each flip.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import org.junit.Test;

public class MenuTest {
  @Test
  public void startsOnTheMenu() throws Exception {
    GameScreen game = Play.game();
    assertSame(game, Play.current(GameScreen.class));
    assertEquals(GameScreen.MENU, game.screen);
  }

  @Test
  public void sliderStepsAndStopsAtItsEndsAndFireTogglesSound() {
    GameScreen game = Play.menu(0);
    // Starts the slider at 0 so that each step's value is known.
    game.menu[2].setValue(0);
    // Two DOWNs move focus from row 0 to the Mode slider on row 2.
    Play.key(Canvas.DOWN);
    Play.key(Canvas.DOWN);
    assertTrue(game.menu[2].isFlashing);
    assertFalse(game.menu[0].isFlashing);
    // RIGHT climbs to 3 and holds there; LEFT then falls to 0 and holds.
    int[] right = { 1, 2, 3, 3 };
    for (int i = 0; i < right.length; i++) {
      Play.key(Canvas.RIGHT);
      assertEquals(right[i], GameScreen.gameMode);
    }
    int[] left = { 2, 1, 0, 0 };
    for (int i = 0; i < left.length; i++) {
      Play.key(Canvas.LEFT);
      assertEquals(left[i], GameScreen.gameMode);
    }
    Play.key(Canvas.DOWN);
    boolean sound = game.menu[3].isChecked;
    // FIRE on row 3 toggles Sound and leaves the menu up, since only rows 0 and 1 start a game.
    Play.key(Canvas.FIRE);
    assertEquals(!sound, game.menu[3].isChecked);
    assertEquals(GameScreen.MENU, game.screen);
  }

  /**
   * Pixels 1 0 / 2 3 with index 0 transparent over a white image, painted at 1, 1.
   */
  static int[] paint(int scale, boolean flipX, boolean flipY) {
    AnimatedSprite sprite = new AnimatedSprite();
    sprite.setFrames(Image.createImage(2, 2), 2, 2);
    sprite.pixelData = new byte[][] { { 1, 0, 2, 3 } };
    sprite.palettes = new int[][] { { 0, 0xff0000, 0x00ff00, 0x0000ff } };
    sprite.transparent = new boolean[] { true };
    sprite.scaled = true;
    sprite.scale = scale;
    sprite.flipX = flipX;
    sprite.flipY = flipY;
    Image image = Image.createImage(5, 5);
    sprite.paintScaled(Play.game(), image.getGraphics(), 1, 1);
    int[] rgb = new int[25];
    image.getRGB(rgb, 0, 5, 0, 0, 5, 5);
    // Drops alpha so the arrays compare plain RGB.
    for (int i = 0; i < 25; i++)
      rgb[i] &= 0xffffff;
    return rgb;
  }

  @Test
  public void indexedPixelsAtOneToOneAndOneAndAHalf() {
    int w = 0xffffff, r = 0xff0000, g = 0x00ff00, b = 0x0000ff;
    // At 256, which is 1:1, red lands at (1, 1), green at (1, 2) and blue at (2, 2). Index 0 at
    // (2, 1) leaves the white showing.
    assertArrayEquals(new int[] { w, w, w, w, w, w, r, w, w, w, w, g, b, w, w, w, w, w, w, w, w, w, w, w, w },
        paint(256, false, false));
    assertArrayEquals(new int[] { w, w, w, w, w, w, w, r, w, w, w, b, g, w, w, w, w, w, w, w, w, w, w, w, w },
        paint(256, true, false));
    assertArrayEquals(new int[] { w, w, w, w, w, w, g, b, w, w, w, r, w, w, w, w, w, w, w, w, w, w, w, w, w },
        paint(256, false, true));
    // At 384 the 2 by 2 grid grows to 3 by 3. Source column 0 fills two columns and source row 0
    // fills two rows.
    assertArrayEquals(new int[] { w, w, w, w, w, w, r, r, w, w, w, r, r, w, w, w, g, g, b, w, w, w, w, w, w },
        paint(384, false, false));
  }
}
