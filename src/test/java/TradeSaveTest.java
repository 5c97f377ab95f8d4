/*
 * Tests the Trade form and the save round trip: OK and Back on the form for good 0, and a turn
 * selling stock. It also tests saving and then continuing after a different new game has replaced
 * the towns, and Continue with no save.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Gauge;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import org.junit.Test;

public class TradeSaveTest {
  static TaggedForm openTrade(GameScreen game) throws Exception {
    game.selected = 0;
    game.commandAction(game.tradeCommand, game);
    return (TaggedForm) Play.current(TaggedForm.class);
  }

  @Test
  public void okSetsTheOrderAndATurnSellsTheGood() throws Exception {
    GameScreen game = Play.newGame();
    Market m = game.town();
    TaggedForm form = openTrade(game);
    // Type 0 trades good 0, so the form's tag is 0.
    assertEquals(0, form.tag);
    ((ChoiceGroup) form.get(0)).setSelectedIndex(1, true);
    ((Gauge) form.get(1)).setValue(10);
    game.commandAction(game.okCommand, form);
    assertSame(game, Play.current(GameScreen.class));
    assertEquals(1, m.flags[0]);
    assertEquals(10, m.rates[0]);
    for (int i = 0; i < 4; i++)
      ((Market) game.towns.elementAt(i)).prices[0] = 11;
    // A home price of 8 against the others' 11 gives an average of 41 / 4 = 10, so a sale price of
    // 7.
    m.prices[0] = 8;
    m.amounts[0] = 400;
    int total = m.total, salePrice = game.averagePrice(0) * 70 / 100;
    GameScreen.gameMode = 0;
    game.nextTurn();
    assertTrue(m.amounts[0] < 400 && m.amounts[0] >= 50);
    // Cash must rise by the sale price for each unit sold.
    assertEquals(total + salePrice * (400 - m.amounts[0]), m.total);
  }

  @Test
  public void backChangesNothing() throws Exception {
    GameScreen game = Play.newGame();
    TaggedForm form = openTrade(game);
    ((ChoiceGroup) form.get(0)).setSelectedIndex(2, true);
    ((Gauge) form.get(1)).setValue(50);
    game.commandAction(game.backCommand, form);
    assertSame(game, Play.current(GameScreen.class));
    assertEquals(0, game.town().flags[0]);
    assertEquals(0, game.town().rates[0]);
  }

  @Test
  public void aSavedGameContinuesAsItWas() {
    GameScreen game = Play.newGame();
    Play.key(Canvas.FIRE);
    game.nextTurn();
    String[] saved = new String[4];
    for (int i = 0; i < 4; i++)
      saved[i] = ((Market) game.towns.elementAt(i)).serialize();
    int mode = GameScreen.gameMode;
    // Saves turn 1 and the four towns; the next new game then replaces them in memory.
    game.commandAction(game.saveCommand, game);
    Play.newGame();
    // A changed mode that continuing must put back.
    GameScreen.gameMode = mode + 1;
    Play.menu(1);
    Play.key(Canvas.FIRE);
    assertEquals(GameScreen.TOWN, game.screen);
    assertEquals(1, game.turn);
    assertEquals(mode, GameScreen.gameMode);
    for (int i = 0; i < 4; i++) {
      Market m = (Market) game.towns.elementAt(i);
      assertEquals(saved[i], m.serialize());
      assertEquals(GameScreen.TOWN_CASH[i], m.startCash);
    }
  }

  @Test
  public void continueWithNoSaveStaysOnTheMenu() {
    GameScreen game = Play.menu(1);
    try {
      // Removing any save makes Continue's open fail.
      RecordStore.deleteRecordStore(GameScreen.SAVE);
    } catch (RecordStoreException e) {
      // Nothing saved yet.
    }
    Play.key(Canvas.FIRE);
    assertEquals(GameScreen.MENU, game.screen);
    assertEquals("No saved game", game.message.text);
  }
}
