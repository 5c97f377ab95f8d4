/*
 * Drives sea battles through the Play helper. Each test starts a new game and sends the Sail
 * command, then presses keys and steps frames by hand. The tests check setup from the resources,
 * turning and sails, hits and a win, a shot over land, and the tile, angle, distance and parsing
 * helpers. place fixes both ships' positions and headings so that shots travel a known line.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class BattleTest {
  static GameScreen sail() {
    GameScreen game = Play.newGame();
    game.commandAction(game.sailCommand, game);
    return game;
  }

  /**
   * Puts the player's ship at pixel x, y heading east, and holds the rival still at rx, ry.
   */
  static Unit place(GameScreen game, int x, int y, int rx, int ry) {
    // Positions are in 64ths of a pixel, so pixel 100 is stored as 6400.
    Unit rival = GameScreen.rivalShip;
    game.playerShip.posX = x * 64;
    game.playerShip.posY = y * 64;
    game.playerShip.angle = 0;
    game.sails = 0;
    rival.posX = rx * 64;
    rival.posY = ry * 64;
    rival.angle = game.wind = 128;
    rival.minSpeed = rival.maxSpeed = 0;
    return rival;
  }

  @Test
  public void sailBuildsTheBattleFromTheResources() {
    GameScreen game = sail();
    assertEquals(GameScreen.BATTLE, game.screen);
    // Cell (4, 2) of the map resource is tile 1, and cell (0, 0) is empty.
    assertEquals(1, game.seaMap.getCell(4, 2));
    assertEquals(0, game.seaMap.getCell(0, 0));
    Unit player = game.playerShip, rival = GameScreen.rivalShip;
    assertEquals(0, player.typeIndex);
    // 5376 is pixel 84 in 64ths.
    assertEquals(5376, player.posX);
    assertEquals(120, player.health);
    assertEquals(450, player.totalCost());
    // A ship's unitKey is its town's starting cash.
    assertEquals(GameScreen.TOWN_CASH[0], player.unitKey);
    assertEquals(game.nextRival, rival.typeIndex);
    assertEquals(GameScreen.TOWN_CASH[game.nextRival], rival.unitKey);
    assertEquals(game.maxHealth[rival.typeIndex], rival.health);
  }

  @Test
  public void keysTurnTheShipEvenToHeadingZero() {
    GameScreen game = sail();
    // 224 + 32 wraps to 0, the heading the test's name refers to.
    game.playerShip.angle = 224;
    Play.key(Canvas.LEFT);
    Play.frames(4);
    assertEquals(254, game.playerShip.angle);
    assertEquals(-1, game.playerShip.targetAngle);
    // Three presses from 2 stop at the floor of 0.
    Play.key(Canvas.DOWN);
    Play.key(Canvas.DOWN);
    Play.key(Canvas.DOWN);
    assertEquals(0, game.sails);
  }

  @Test
  public void aShotInLineHits() {
    GameScreen game = sail();
    // The rival sits 30 pixels east of the player, on the same row.
    Unit rival = place(game, 100, 180, 130, 180);
    int health = rival.health, power = rival.power;
    Play.key(Canvas.FIRE);
    assertTrue(rival.isAlerted);
    for (int i = 0; i < 12 && rival.health == health; i++)
      Play.frames(1);
    assertTrue(rival.health < health);
    // healthPercent must follow health; for example, 60 of 80 gives 75.
    assertEquals(rival.health * 100 / game.maxHealth[rival.typeIndex], rival.healthPercent);
    assertTrue(rival.power < power);
    assertEquals(GameScreen.BATTLE, game.screen);
  }

  @Test
  public void disablingTheRivalWinsWithASpare() {
    GameScreen game = sail();
    Unit rival = place(game, 100, 180, 130, 180);
    // One above 15% of full health; a rival with 80 gets 13.
    rival.health = game.maxHealth[rival.typeIndex] * 15 / 100 + 1;
    int spare = game.town().spare;
    Play.key(Canvas.FIRE);
    Play.frames(12);
    assertEquals(GameScreen.TOWN, game.screen);
    assertEquals("Battle won", game.message.text);
    // A won battle adds one spare to the player's town.
    assertEquals(spare + 1, game.town().spare);
    assertNull(GameScreen.rivalShip);
    assertFalse(game.battleWon);
  }

  @Test
  public void aShotOverLandHides() {
    GameScreen game = sail();
    // The rival is far off with power 0. The player is at pixel 252, 132, which is column 10, row
    // 5 of the map.
    place(game, 252, 132, 600, 300).power = 0;
    Play.key(Canvas.FIRE);
    Play.frames(17);
    assertTrue(game.shotSprite.isVisible());
    Play.frames(2);
    // The shot is still drawn after 17 frames and hidden after 19, while the ship still holds its
    // child.
    assertNotNull(game.playerShip.child);
    assertFalse(game.shotSprite.isVisible());
  }

  @Test
  public void tilesAnglesAndShipLines() {
    GameScreen game = sail();
    // A ship at pixel 24, tile column 1, row 0, for the occupancy checks.
    Unit other = new Unit(game, 24 * 64, 0, 0, 0, 0, 0, 0, 0);
    assertFalse(game.isFreeTile(4, 2, null));
    assertTrue(game.isFreeTile(0, 0, null));
    assertFalse(game.isFreeTile(-1, 0, null));
    assertFalse(game.isFreeTile(30, 0, null));
    assertFalse(game.isFreeTile(0, 15, null));
    assertTrue(game.isFreeTile(0, 0, other));
    assertFalse(game.isFreeTile(1, 0, other));

    assertEquals(0, game.aimAngle(10, 0, 50, 0, 10, 50));
    // Eighth, quarter, three-eighths and half turns give 32, 64, 96 and 128.
    assertEquals(32, game.aimAngle(10, 0, 100, -100, 10, 141));
    assertEquals(64, game.aimAngle(10, 0, 0, 50, 10, 50));
    assertEquals(96, game.aimAngle(10, 0, -100, 100, 10, 141));
    assertEquals(128, game.aimAngle(10, 0, -50, 0, 10, 50));
    // 46080 squared plus 23040 squared is 2654208000, whose square root is 51519 when rounded
    // down.
    assertEquals(51519, Unit.distance(0, 0, 640 * 72, 640 * 36));

    // From 12;200;1 on, the slots are triples. The first and last value of each fill slotItems and
    // slotLevels, and the middle values sum to 200 + 100 + 50 = 350.
    other.loadFromString("2;100;200;64;3;90;25;75;12;200;1;4;100;2;-1;0;0;-1;0;0;-1;0;0;5;50;1;");
    assertEquals(2, other.typeIndex);
    assertEquals(200, other.posY);
    assertEquals(64, other.angle);
    assertEquals(25, other.power);
    assertEquals(75, other.healthPercent);
    assertArrayEquals(new int[] { 12, 4, -1, -1, -1, 5 }, other.slotItems);
    assertArrayEquals(new int[] { 1, 2, 0, 0, 0, 1 }, other.slotLevels);
    assertEquals(350, other.totalCost());
  }
}
