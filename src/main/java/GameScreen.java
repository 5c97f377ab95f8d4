/*
 * Runs the whole game on one Canvas. The midlet's thread calls run, which calls update and then
 * repaint after each 50 ms pause, while key presses and commands change the same fields. update,
 * paint, keyPressed and commandAction are synchronized on the screen, so a frame never sees a
 * half-applied key or command. The screen field picks the active view, and show switches it and
 * swaps the soft commands. startGame fills towns with the player's town at index 0, which the TOWN
 * and BATTLE views read, and a battle's ships are loaded by startBattle and dropped by endBattle.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * The game's Canvas: state, placeholder art, drawing helpers, the game loop and the three
 * screens, menu, town and sea battle. Images are blank placeholders made in code.
 */
public class GameScreen extends Canvas implements Runnable, CommandListener {
  /**
   * Values of the screen field. paint and keyPressed test for MENU and TOWN, and any other value
   * falls to their battle branch.
   */
  static final int MENU = 0, TOWN = 1, BATTLE = 2;
  /**
   * Name of the record store holding the single save record, written by saveGame and read back as
   * record 1 by continueGame.
   */
  static final String SAVE = "save";
  /**
   * Each town's starting cash, also its key: a ship finds its town by startCash.
   */
  static final int[] TOWN_CASH = { 20000, 15000, 12000, 10000 };

  /**
   * Static, so the value belongs to the class rather than to one screen. keyPressed copies the
   * Mode slider into it, and continueGame overwrites it from the save.
   */
  static int gameMode;
  /**
   * Loaded by startBattle and set to null by endBattle.
   */
  static Unit rivalShip;

  /**
   * One turn of the circle in 256 steps, scaled to plus or minus 127. Entry 64 is 127 and entry
   * 192 is -127, so the cosine of step i is read as entry (i + 64) % 256.
   */
  int[] sineTable = new int[256];
  AnimatedSprite shotSprite;
  TiledLayer seaMap;
  AnimatedSprite[] shipSprites = new AnimatedSprite[4];
  /**
   * Full health for each ship type, indexed by the ship number that loadShip takes.
   */
  int[] maxHealth = { 120, 80, 100, 140 };
  Unit playerShip;
  /**
   * Market objects in TOWN_CASH order; index 0 is the player's town, as town() returns.
   */
  Vector towns = new Vector();
  boolean battleWon;
  int frameCounter;
  Image[] checkboxImages;
  Image[] iconImages;
  Image knobImage, cellImage;
  /**
   * Fifty colours running from pure green at index 0 to pure red at 49; for example, index 49
   * gives 255 << 16 with green 0.
   */
  int[] colorRamp = new int[50];
  Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  int lineHeight = font.getHeight();
  int screenWidth = getWidth();
  int screenHeight = getHeight();

  GameMidlet midlet;
  boolean running = true;
  /**
   * One of MENU, TOWN or BATTLE. Change it through show so that the soft commands follow.
   */
  int screen = MENU;
  /**
   * Focused menu row, 0 to 3.
   */
  int focus;
  /**
   * Selected building type, 0 to 13. It is shared by the icon row, the town labels, the build key
   * and the Trade form.
   */
  int selected;
  int turn;
  int nextRival;
  /**
   * Wind heading on the 256-step circle, drawn anew for each battle.
   */
  int wind;
  /**
   * Player's sail setting, kept in the range 0..2 by the UP and DOWN keys.
   */
  int sails = 2;
  AnimatedSprite titleSprite = new AnimatedSprite();
  Widget[] menu;
  Widget[] icons = new Widget[14];
  Widget[] labels = new Widget[5];
  Widget message;
  Widget healthBar;
  Widget shipLabel;
  Command exitCommand = new Command("Exit", Command.EXIT, 1);
  Command tradeCommand = new Command("Trade", Command.SCREEN, 1);
  Command saveCommand = new Command("Save", Command.SCREEN, 2);
  Command sailCommand = new Command("Sail", Command.SCREEN, 3);
  Command townCommand = new Command("Town", Command.SCREEN, 1);
  Command okCommand = new Command("OK", Command.OK, 1);
  Command backCommand = new Command("Back", Command.BACK, 1);

  public GameScreen(GameMidlet midlet) {
    this.midlet = midlet;
    // Adding 0.5 before floor rounds to the nearest value: i = 32 gives 127 * 0.7071 = 89.8,
    // stored as 90.
    for (int i = 0; i < 256; i++)
      sineTable[i] = (int) Math.floor(127 * Math.sin(2 * Math.PI * i / 256) + 0.5);
    for (int i = 0; i < 50; i++)
      colorRamp[i] = (i * 255 / 49) << 16 | (255 - i * 255 / 49) << 8;

    checkboxImages = new Image[] { flat(9, 9, 1, 0xffffff), flat(9, 9, 1, 0x30c030) };
    iconImages = new Image[] { flat(5, 9, 1, 0xffff40), flat(5, 9, 1, 0xffff40), flat(7, 4, 1, 0xc0c0c0),
        flat(7, 4, 1, 0xc0c0c0), flat(5, 9, 1, 0x707070), flat(5, 9, 1, 0x707070) };
    knobImage = flat(7, 9, 1, 0xe0a020);
    cellImage = flat(24, 24, 1, 0x506070);
    shotSprite = new AnimatedSprite(flat(10, 10, 6, 0x202020), 10, 10);
    for (int i = 0; i < shipSprites.length; i++)
      shipSprites[i] = new AnimatedSprite(flat(16, 16, 8, 0x804020 + i * 0x302810), 16, 16);

    // The title picture: placeholder indexed pixels, all index 1, stretched to the screen's width.
    titleSprite.setFrames(Image.createImage(64, 24), 64, 24);
    titleSprite.pixelData = new byte[][] { new byte[64 * 24] };
    for (int i = 0; i < 64 * 24; i++)
      titleSprite.pixelData[0][i] = 1;
    titleSprite.palettes = new int[][] { { 0, 0xc09030 } };
    titleSprite.transparent = new boolean[] { true };
    titleSprite.scaled = true;
    // Fixed point with 256 as 1:1, so a 176-pixel screen gives 704, a 2.75 times stretch of the
    // 64-pixel picture.
    titleSprite.scale = screenWidth * 256 / 64;

    menu = new Widget[] { new Widget(this, "New game", screenWidth / 2, 80, 100, 0xffffff, Graphics.TOP | Graphics.HCENTER),
        new Widget(this, "Continue", screenWidth / 2, 96, 100, 0xffffff, Graphics.TOP | Graphics.HCENTER),
        new Widget(this, "Mode", 12, 112, screenWidth - 24, 0xffffff, 80, gameMode, 3, false, false),
        new Widget(this, "Sound", 12, 128, screenWidth - 24, 0xffffff, true, false, false) };
    menu[2].hasValueLabel = true;
    // Highlights the focused row, which is row 0 at start.
    flash(menu, focus);
    // Two rows of seven icons, 24 pixels apart across and 30 down; icon 8 sits at x 28, y 32.
    for (int i = 0; i < 14; i++)
      icons[i] = new Widget(this, 4 + i % 7 * 24, 2 + i / 7 * 30, flat(14, 14, 1, 0x404040 + i * 0x0c0a08), 0, true, false, false);
    // Rows stack one pixel apart below y 62, each as tall as the font.
    for (int i = 0; i < labels.length; i++)
      labels[i] = new Widget(this, "", 2, 62 + i * (lineHeight + 1), screenWidth - 4, 0xffffff, Graphics.TOP | Graphics.LEFT);
    // message and shipLabel share the bottom line. paint draws message outside a battle and
    // shipLabel only inside one.
    message = new Widget(this, "", 2, screenHeight - lineHeight - 2, screenWidth - 4, 0xffff80, Graphics.TOP | Graphics.LEFT);
    healthBar = new Widget(this, 2, 2, 80, 100, 100);
    shipLabel = new Widget(this, "", 2, screenHeight - lineHeight - 2, screenWidth - 4, 0xffffff, Graphics.TOP | Graphics.LEFT);
    setCommandListener(this);
    // Starts on the menu with Exit as the only command.
    show(MENU);
  }

  /**
   * A blank placeholder: frames frames of w by h side by side, all one colour.
   */
  static Image flat(int w, int h, int frames, int color) {
    // A mutable image starts white, so the fill is what gives the single colour.
    Image image = Image.createImage(w * frames, h);
    Graphics g = image.getGraphics();
    g.setColor(color);
    g.fillRect(0, 0, w * frames, h);
    return image;
  }

  /**
   * Marks only the widget at index. An index of -1, or any index past the end, clears every
   * widget.
   */
  static void flash(Widget[] widgets, int index) {
    for (int i = 0; i < widgets.length; i++)
      widgets[i].isFlashing = i == index;
  }

  Market town() {
    return (Market) towns.elementAt(0);
  }

  void show(int newScreen) {
    screen = newScreen;
    // Removes every view's own commands first, so a switch never keeps one from the view before.
    // Exit is added again on each call.
    removeCommand(tradeCommand);
    removeCommand(saveCommand);
    removeCommand(sailCommand);
    removeCommand(townCommand);
    addCommand(exitCommand);
    if (screen == TOWN) {
      addCommand(tradeCommand);
      addCommand(saveCommand);
      addCommand(sailCommand);
      // Re-highlights the icon of the kept selection on each return to town.
      flash(icons, selected);
    } else if (screen == BATTLE)
      addCommand(townCommand);
  }

  public void run() {
    // Cleared by destroyApp, or by the tests' Play helper, which then steps frames itself.
    while (running) {
      update();
      repaint();
      try {
        // A 50 ms pause after each frame's work, so there are at most 20 frames a second.
        Thread.sleep(50);
      } catch (InterruptedException e) {
      }
    }
  }

  synchronized void update() {
    frameCounter++;
    // Every 200th frame, about ten seconds, is a market turn. Turns are skipped until startGame
    // has made towns.
    if (!towns.isEmpty() && frameCounter % 200 == 0)
      nextTurn();
    if (screen != BATTLE)
      return;
    // The rival moves first with a fixed sail of 2, then the player moves with the sails setting.
    // updateChild runs only after both ships have moved.
    rivalShip.acquireTarget(playerShip);
    rivalShip.advance(wind, 2, playerShip);
    playerShip.advance(wind, sails, rivalShip);
    rivalShip.updateChild(playerShip);
    playerShip.updateChild(rivalShip);
    // A win is tested before a loss. The player loses when playerShip's unitKey reaches 0.
    if (battleWon)
      endBattle("Battle won");
    else if (playerShip.unitKey == 0)
      endBattle("Battle lost");
  }

  void nextTurn() {
    turn++;
    // The first flag is true only for index 0, the player's town.
    for (int i = 0; i < towns.size(); i++)
      ((Market) towns.elementAt(i)).advanceTurn(i == 0, true, turn, false);
  }

  /**
   * Makes the four towns, the player's first; save, when given, holds their serialize() strings.
   */
  void startGame(DataInputStream save) throws IOException {
    // Empties the list so that a new game or a continue never keeps towns from the game before.
    towns.removeAllElements();
    for (int i = 0; i < TOWN_CASH.length; i++) {
      Market m = new Market(this, (byte) i, (byte) gameMode, TOWN_CASH[i]);
      // Starting cash is also the opening balance; town 0 begins with 20000.
      m.total = TOWN_CASH[i];
      m.fillItems();
      // Reads one string per town, in the order saveGame wrote them. Without a save, towns 1 to 3
      // get random amounts and the player's town is not randomized.
      if (save != null)
        m.deserialize(save.readUTF());
      else if (i > 0)
        m.randomizeAmounts();
      towns.addElement(m);
    }
    // Clears any earlier text, such as "No saved game".
    message.setText("", 0);
    show(TOWN);
  }

  void saveGame() throws IOException, RecordStoreException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    // Record layout: turn, then gameMode, then one writeUTF string per town. continueGame reads
    // them back in this order.
    out.writeInt(turn);
    out.writeInt(gameMode);
    // writeUTF throws if a string encodes to more than 65535 bytes, and commandAction then shows
    // "Cannot save".
    for (int i = 0; i < towns.size(); i++)
      out.writeUTF(((Market) towns.elementAt(i)).serialize());
    try {
      // Deleting first leaves a fresh store holding one record, so the save is record 1 for
      // continueGame.
      RecordStore.deleteRecordStore(SAVE);
    } catch (RecordStoreException e) {
      // No earlier save to replace.
    }
    RecordStore store = RecordStore.openRecordStore(SAVE, true);
    store.addRecord(bytes.toByteArray(), 0, bytes.size());
    store.closeRecordStore();
    message.setText("Game saved", 0);
  }

  void continueGame() throws IOException, RecordStoreException {
    // With false, a missing save throws RecordStoreNotFoundException, which keyPressed reports as
    // "No saved game".
    RecordStore store = RecordStore.openRecordStore(SAVE, false);
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
    // getRecord returns a copy of the bytes, so the store can close before parsing.
    store.closeRecordStore();
    turn = in.readInt();
    // turn and mode are set before startGame. startGame passes gameMode to each Market and leaves
    // turn as it is.
    gameMode = in.readInt();
    startGame(in);
  }

  String readResource(String name) {
    StringBuffer text = new StringBuffer();
    try {
      InputStream in = getClass().getResourceAsStream(name);
      // Each byte becomes one char, so the resource is read as single-byte text.
      for (int c = in.read(); c != -1; c = in.read())
        text.append((char) c);
      in.close();
    } catch (IOException e) {
      throw new RuntimeException(e.toString());
    }
    return text.toString();
  }

  /**
   * Ship n is line n of ships.txt, of type n, sailing for town n: the player's is 0.
   */
  Unit loadShip(String ships, int n) {
    String line = ships;
    // Cuts one line per step; n = 2 drops the text up to and including the second newline.
    for (int i = 0; i < n; i++)
      line = line.substring(line.indexOf('\n') + 1);
    // The last argument is town n's startCash, which the tests read back as the ship's unitKey.
    Unit ship = new Unit(this, 0, 0, 0, n, 64, 160, maxHealth[n], ((Market) towns.elementAt(n)).startCash);
    ship.loadFromString(line);
    return ship;
  }

  void startBattle() {
    String map = readResource("/map.txt");
    // A grid of 30 by 15 cells of 24 pixels, 720 by 360 pixels in all, drawn from 12 placeholder
    // tiles.
    seaMap = new TiledLayer(30, 15, flat(24, 24, 12, 0x40a040), 24, 24);
    // Each map row is 30 hex digits plus a line break, hence 31 characters per row. Digit 0 leaves
    // a cell empty.
    for (int row = 0; row < 15; row++)
      for (int col = 0; col < 30; col++)
        seaMap.setCell(col, row, Character.digit(map.charAt(row * 31 + col), 16));
    // Cycles the rival through ships 1, 2, 3, 1 and so on, starting at 1. Ship 0 is the player's
    // and never comes up.
    nextRival = nextRival % 3 + 1;
    String ships = readResource("/ships.txt");
    playerShip = loadShip(ships, 0);
    rivalShip = loadShip(ships, nextRival);
    wind = RandomUtil.nextInt(256);
    // Each battle starts at full sail.
    sails = 2;
    show(BATTLE);
  }

  void endBattle(String text) {
    // Resetting the flag here means the next battle starts without a win.
    battleWon = false;
    rivalShip = null;
    message.setText(text, 0);
    show(TOWN);
  }

  int averagePrice(int good) {
    int sum = 0;
    for (int i = 0; i < towns.size(); i++)
      sum += ((Market) towns.elementAt(i)).prices[good];
    // Integer mean over all towns, rounded down. It needs at least one town.
    return sum / towns.size();
  }

  /**
   * The unsigned angle between the two vectors, 0 to 128 of the 256-step circle, read from the
   * sine table.
   */
  int aimAngle(int vx, int vy, int dx, int dy, int vLen, int dLen) {
    // The dot and cross products are scaled by the lengths to the table's 127. The pair then lies
    // near the point (sineTable[i + 64], sineTable[i]) for the angle i.
    long lengths = (long) vLen * dLen;
    long cos = ((long) vx * dx + (long) vy * dy) * 127 / lengths;
    // abs folds the sign of the cross product, so the search needs only half the circle.
    long sin = Math.abs((long) vx * dy - (long) vy * dx) * 127 / lengths;
    int best = 0;
    long bestError = Long.MAX_VALUE;
    // The nearest table point wins. v = (10, 0) and d = (100, -100) with lengths 10 and 141 give
    // cos 90 and sin 90, which match entry 32 exactly.
    for (int i = 0; i <= 128; i++) {
      long c = sineTable[(i + 64) % 256] - cos, s = sineTable[i] - sin;
      if (c * c + s * s < bestError) {
        bestError = c * c + s * s;
        best = i;
      }
    }
    return best;
  }

  /**
   * Anything outside the 30 by 15 map is not free.
   */
  boolean isFreeTile(int col, int row, Unit other) {
    if (col < 0 || row < 0 || col >= 30 || row >= 15)
      return false;
    int cell = seaMap.getCell(col, row);
    // Tiles 1 to 12 are blocked. Positions are in 64ths of a pixel, so posX / 64 / 24 is the
    // column; for example, 1536 is column 1.
    return (cell < 1 || cell > 12)
        && (other == null || other.posX / 64 / 24 != col || other.posY / 64 / 24 != row);
  }

  void playSound(int kind, int value) {
    // Silent unless the menu's Sound box is ticked.
    if (menu[3].isChecked)
      try {
        // Plays note value % 128, within playTone's 0..127 range, for kind * 100 ms at volume 60.
        Manager.playTone(value % 128, 100 * kind, 60);
      } catch (MediaException e) {
        // No tone on this device.
      }
  }

  void requestRedraw() {
    repaint();
  }

  void drawTextAt(Graphics g, String s, int x, int y, int color, int anchor) {
    g.setFont(font);
    g.setColor(color);
    g.drawString(s, x, y, anchor);
  }

  int textWidth(String s) {
    return font.stringWidth(s);
  }

  void drawIndexedImage(Graphics g, byte[] pixels, boolean transparent, int w, int h, int[] palette, int px,
      int py, boolean flipX, boolean flipY, int x1, int y1, int x2, int y2) {
    // Unscaled drawing is the scaled case with the target size equal to the source size.
    drawIndexedImageScaled(g, pixels, transparent, w, h, palette, px, py, w, h, flipX, flipY, x1, y1, x2, y2);
  }

  /**
   * Draws w by h indexed pixels stretched to xx by yy at px, py, only inside x1..x2, y1..y2.
   * MicroEmulator's drawRGB copies alpha instead of blending it, so the pixels go through an RGB
   * image.
   */
  void drawIndexedImageScaled(Graphics g, byte[] pixels, boolean transparent, int w, int h, int[] palette,
      int px, int py, int xx, int yy, boolean flipX, boolean flipY, int x1, int y1, int x2, int y2) {
    // One ARGB entry per pixel of the clip rectangle. An entry stays 0, fully transparent,
    // wherever the source index is transparent.
    int[] rgb = new int[(x2 - x1) * (y2 - y1)];
    for (int y = y1; y < y2; y++)
      for (int x = x1; x < x2; x++) {
        // Maps each target pixel back to a source pixel; w = 2 stretched to 3 gives sx 0, 0, 1 for
        // x - px of 0, 1, 2. The clip rectangle must lie inside the stretched image, or the index
        // leaves pixels.
        int sx = (x - px) * w / xx;
        int sy = (y - py) * h / yy;
        // A flip mirrors the source coordinate, and & 0xff reads the byte unsigned, so palette
        // indices run up to 255.
        int index = pixels[(flipY ? h - 1 - sy : sy) * w + (flipX ? w - 1 - sx : sx)] & 0xff;
        if (!transparent || index != 0)
          rgb[(y - y1) * (x2 - x1) + x - x1] = 0xff000000 | palette[index];
      }
    // Passing true keeps alpha, so transparent pixels show whatever was drawn underneath.
    g.drawImage(Image.createRGBImage(rgb, x2 - x1, y2 - y1, true), x1, y1, Graphics.TOP | Graphics.LEFT);
  }

  protected synchronized void paint(Graphics g) {
    g.setColor(screen == BATTLE ? 0x2050a0 : 0x203040);
    g.fillRect(0, 0, screenWidth, screenHeight);
    if (screen == MENU) {
      titleSprite.paintScaled(this, g, 0, 4);
      for (int i = 0; i < menu.length; i++)
        menu[i].draw(g);
    } else if (screen == TOWN) {
      Market m = town();
      UnitType type = (UnitType) m.items.elementAt(selected);
      // The labels are rebuilt on each paint from the player's town and the selected type.
      labels[0].setText("Turn " + turn + "  Cash " + m.total + " (" + m.delta + ")", 0xffffff);
      labels[1].setText("Pop " + m.population + "  Tier " + m.activeCount + "/" + m.limit + "  Spare " + m.spare, 0xffffff);
      labels[2].setText("Type " + selected + " level " + m.getItemLevel((byte) selected) + " eff " + m.getItemEfficiency(selected) + "%", 0xffffff);
      labels[3].setText("Cost " + type.cost + "  upkeep " + type.upkeep, 0xffffff);
      labels[4].setText("Good " + type.kind + ": stock " + m.amounts[type.kind] + " price " + m.prices[type.kind], 0xffffff);
      for (int i = 0; i < 14; i++) {
        icons[i].value = m.getItemEfficiency(i);
        icons[i].draw(g);
      }
      for (int i = 0; i < labels.length; i++)
        labels[i].draw(g);
    } else {
      // Centres the view on the player, clamped to the 720 by 360 map. For a 176-pixel screen with
      // the ship at pixel 84, min(0, 4) gives 0, then max(-544, 0) gives offset 0.
      int offsetX = Math.max(screenWidth - 720, Math.min(0, screenWidth / 2 - playerShip.posX / 64));
      int offsetY = Math.max(screenHeight - 360, Math.min(0, screenHeight / 2 - playerShip.posY / 64));
      seaMap.setPosition(offsetX, offsetY);
      seaMap.paint(g);
      Unit[] ships = { playerShip, rivalShip };
      for (int i = 0; i < 2; i++) {
        ships[i].draw(g, offsetX, offsetY);
        if (ships[i].child != null)
          ships[i].child.draw(g, offsetX, offsetY);
      }
      healthBar.progress = playerShip.healthPercent;
      healthBar.draw(g);
      shipLabel.setText("Health " + playerShip.health + " power " + playerShip.power + " cost " + playerShip.totalCost(), 0xffffff);
      shipLabel.draw(g);
    }
    // During a battle the bottom line belongs to shipLabel.
    if (screen != BATTLE)
      message.draw(g);
  }

  /**
   * Canvas game actions become the key bits that Widget.onKey reads: LEFT 16, FIRE 32, RIGHT 64.
   */
  protected synchronized void keyPressed(int keyCode) {
    // In battle, LEFT aims 32 steps, an eighth of the circle, from the current heading and RIGHT
    // aims 224, the same eighth the other way; heading 224 with LEFT aims at 0. UP and DOWN step
    // the sails within 0..2. FIRE, GAME_A and GAME_B launch with 0, 2 and 5, and the rival is
    // alerted only when the launch succeeds.
    int action = getGameAction(keyCode);
    if (screen == MENU) {
      // Adding 3 steps back one row in a ring of four, so focus 0 with UP goes to 3.
      if (action == UP || action == DOWN)
        flash(menu, focus = (focus + (action == UP ? 3 : 1)) % 4);
      else if (action == FIRE && focus < 2) {
        try {
          if (focus == 1)
            continueGame();
          else {
            // A new game restarts the turn count; continueGame sets it from the save instead.
            turn = 0;
            startGame(null);
          }
        } catch (RecordStoreNotFoundException e) {
          message.setText("No saved game", 0);
        } catch (Exception e) {
          message.setText("Cannot continue: " + e, 0);
        }
      } else {
        // Keys other than LEFT, RIGHT and FIRE pass as 0. gameMode follows the slider after every
        // key, whichever row has focus.
        menu[focus].onKey(action == LEFT ? 16 : action == RIGHT ? 64 : action == FIRE ? 32 : 0);
        gameMode = menu[2].value;
      }
    } else if (screen == TOWN) {
      Market m = town();
      // Adding 13 steps back one type in the ring of 14.
      if (action == LEFT || action == RIGHT)
        flash(icons, selected = (selected + (action == LEFT ? 13 : 1)) % 14);
      else if (action == GAME_A)
        m.decrementLevel(selected);
      else if (action == FIRE && m.total >= ((UnitType) m.items.elementAt(selected)).cost) {
        // The cash taken is the cost of the item that buildItem returns.
        m.total -= m.buildItem(selected).cost;
        message.setText("Built type " + selected, 0);
      } else if (action == FIRE)
        message.setText("Not enough cash to build", 0);
    } else if (action == LEFT || action == RIGHT)
      playerShip.targetAngle = (playerShip.angle + (action == LEFT ? 32 : 224)) % 256;
    else if (action == UP || action == DOWN)
      sails = Math.max(0, Math.min(2, sails + (action == UP ? 1 : -1)));
    else if ((action == FIRE || action == GAME_A || action == GAME_B)
        && playerShip.launchProjectile(action == GAME_A ? 2 : action == GAME_B ? 5 : 0))
      rivalShip.isAlerted = true;
    // Redraws at once, so a key shows without waiting for the loop.
    repaint();
  }

  public synchronized void commandAction(Command c, Displayable d) {
    if (c == exitCommand) {
      // destroyApp stops the loop before the MIDlet reports itself destroyed.
      midlet.destroyApp(true);
      midlet.notifyDestroyed();
    } else if (c == tradeCommand) {
      int good = ((UnitType) town().items.elementAt(selected)).kind;
      // The form carries the good's index, so OK writes to that good whatever is selected later.
      TaggedForm form = new TaggedForm("Trade good " + good, good);
      ChoiceGroup order = new ChoiceGroup("Order", Choice.EXCLUSIVE, new String[] { "None", "Sell", "Buy" }, null);
      // Index 0 is None, 1 is Sell and 2 is Buy, kept as the town's flag for this good.
      order.setSelectedIndex(town().flags[good], true);
      form.append(order);
      // An interactive gauge from 0 to 100 holding the town's rate for this good.
      form.append(new Gauge("Keep % of storage", true, 100, town().rates[good]));
      form.addCommand(okCommand);
      form.addCommand(backCommand);
      form.setCommandListener(this);
      Display.getDisplay(midlet).setCurrent(form);
    } else if (c == okCommand || c == backCommand) {
      // OK and Back are added only to the trade form, so d is that form.
      TaggedForm form = (TaggedForm) d;
      if (c == okCommand) {
        // Back skips this step and leaves flags and rates as they were.
        town().flags[form.tag] = (byte) ((ChoiceGroup) form.get(0)).getSelectedIndex();
        town().rates[form.tag] = ((Gauge) form.get(1)).getValue();
      }
      Display.getDisplay(midlet).setCurrent(this);
    } else if (c == saveCommand) {
      try {
        saveGame();
      } catch (Exception e) {
        message.setText("Cannot save: " + e, 0);
      }
    } else if (c == sailCommand)
      startBattle();
    else if (c == townCommand)
      endBattle("Back in town");
  }
}
