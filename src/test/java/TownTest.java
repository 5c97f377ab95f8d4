/*
 * Exercises the town economy through the Market objects of a fresh new game. The tests cover the
 * four starting towns, building and demolishing by key, the turn update, and Market's production,
 * tier and population rules.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class TownTest {
  @Test
  public void newGameMakesFourTownsWithTheirCash() {
    GameScreen game = Play.menu(2);
    game.menu[2].setValue(0);
    // Two RIGHTs on the slider from 0 give mode 2, which every town receives.
    Play.key(Canvas.RIGHT);
    Play.key(Canvas.RIGHT);
    Play.newGame();
    assertEquals(GameScreen.TOWN, game.screen);
    assertEquals(4, game.towns.size());
    for (int i = 0; i < 4; i++) {
      Market m = (Market) game.towns.elementAt(i);
      assertEquals(GameScreen.TOWN_CASH[i], m.startCash);
      assertEquals(m.startCash, m.total);
      assertEquals(2, m.mode);
      assertEquals(14, m.items.size());
      // Only towns 1 to 3 get random amounts, so the player's town is skipped.
      for (int j = 0; i > 0 && j < 13; j++)
        assertTrue(m.amounts[j] < 30);
    }
  }

  @Test
  public void buildPaysTheCostAndDemolishStopsAtZero() {
    GameScreen game = Play.newGame();
    Market m = game.town();
    game.selected = 0;
    // Selects type 1, which costs 2800.
    Play.key(Canvas.RIGHT);
    assertTrue(game.icons[1].isFlashing);
    Play.key(Canvas.FIRE);
    assertEquals(20000 - 2800, m.total);
    assertEquals(1, m.getItemLevel((byte) 1));
    // One below the cost, so FIRE must neither build nor charge.
    m.total = 2799;
    Play.key(Canvas.FIRE);
    assertEquals(2799, m.total);
    assertEquals(1, m.getItemLevel((byte) 1));
    Play.key(Canvas.GAME_A);
    // Two demolitions of a level-1 building still end at level 0.
    Play.key(Canvas.GAME_A);
    assertEquals(0, m.getItemLevel((byte) 1));
  }

  @Test
  public void aTurnAddsEachTownsDelta() {
    GameScreen game = Play.newGame();
    Play.key(Canvas.FIRE);
    int[] before = new int[4];
    for (int i = 0; i < 4; i++)
      before[i] = ((Market) game.towns.elementAt(i)).total;
    // update's increment makes 200, the first turn frame.
    game.frameCounter = 199;
    game.update();
    assertEquals(1, game.turn);
    int sum = 0;
    for (int i = 0; i < 4; i++) {
      Market m = (Market) game.towns.elementAt(i);
      assertEquals(before[i] + m.delta, m.total);
      sum += m.prices[5];
    }
    // averagePrice is the mean of the four towns, rounded down.
    assertEquals(sum / 4, game.averagePrice(5));
  }

  @Test
  public void inputsShareTheLowestEfficiency() {
    Market m = Play.newGame().town();
    UnitType type = (UnitType) m.items.elementAt(9);
    // With scale 2 and stocks of 50 and 80, the test expects 50 to be taken from each, leaving 0
    // and 30, at efficiency 50.
    type.scale = 2;
    m.amounts[1] = 50;
    m.amounts[9] = 80;
    assertEquals(50, type.consumeResources(m));
    assertEquals(50, type.lastEfficiency);
    assertEquals(0, m.amounts[1]);
    assertEquals(30, m.amounts[9]);
  }

  @Test
  public void higherLevelsProduceFirst() {
    Market m = Play.newGame().town();
    m.buildItem(11);
    m.buildItem(8);
    m.amounts[1] = 0;
    m.amounts[8] = 0;
    m.advanceTurn(false, false, 0, false);
    assertEquals(100, m.getItemEfficiency(11));
    assertEquals(67, m.amounts[8]);
    assertEquals(0, m.amounts[1]);
  }

  @Test
  public void tierStepsWhenPeakPassesALimit() {
    Market m = Play.newGame().town();
    // A peak of 149 keeps 2 active with limit 500; 150 moves to 3 active with limit 1000.
    m.peakPopulation = 149;
    m.advanceTurn(false, false, 0, false);
    assertEquals(2, m.activeCount);
    assertEquals(500, m.limit);
    m.peakPopulation = 150;
    m.advanceTurn(false, false, 0, false);
    assertEquals(3, m.activeCount);
    assertEquals(1000, m.limit);
    assertEquals(5, m.multiplier);
  }

  @Test
  public void anUnmetFirstNeedShrinksTheTownByHalfItsShortfall() {
    Market m = Play.newGame().town();
    GameScreen.gameMode = 0;
    // Population 200 with 40 of good 0; the test expects ratio 50 and a fall of 50, to 150.
    m.population = 200;
    m.amounts[0] = 40;
    m.amounts[1] = 80;
    m.advanceTurn(false, false, 0, false);
    assertEquals(50, m.ratios[0]);
    assertEquals(150, m.population);
  }
}
