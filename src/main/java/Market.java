/*
 * Simulates trade in 13 commodities for one market, one turn at a time. The constructor rolls
 * starting prices around baseCosts, and fillItems must then add the 14 UnitType entries that
 * serialize, deserialize and advanceTurn index directly. advanceTurn buys stock, runs the items,
 * sells stock, lets the population consume the commodities of its active slots, and then grows or
 * shrinks the population. The peak population picks the tier that sets the slot count, the stock
 * limit and the multiplier. Each turn's cash change is kept in delta and added to total.
 */
import java.util.Vector;

public class Market {
  /**
   * Commodity index for each consumption slot; slot 3 uses commodity 6.
   */
  public static final int[] slotIndexes = {0, 1, 2, 6, 9, 11, 12};
  /**
   * Peak-population thresholds; advanceTurn reads only the first four.
   */
  public static final int[] tierLimits = {150, 500, 1000, 2500, 5000, 10000, 20000, 50000};
  public int averageScore = 0;
  public int limit = 500;
  public int delta = 0;
  public int multiplier = 1;
  public int startCash;
  public int population;
  public int peakPopulation = 0;
  public int activeCount;
  public int spare = 0;
  public int stage;
  public int mode;
  public int spareCount;
  public int reserve;
  public int total;
  public int cycleLength;
  public int[] amounts = new int[13];
  public int[] prices = null;
  /**
   * Reference prices: they seed the starting prices, bound how far prices drift and set the price
   * of what the population consumes.
   */
  public int[] baseCosts = new int[] { 12, 7, 22, 6, 2, 3, 69, 12, 16, 31, 9, 63, 171 };
  /**
   * Target stock for each commodity, as a percent of limit, used by both trading phases.
   */
  public int[] rates = new int[13];
  /**
   * Per slot, stock as a percent of demand, capped at 100.
   */
  public int[] ratios = new int[] { 100, 100, 0, 0, 0, 0, 0 };
  /**
   * Per slot, demand as a percent of population.
   */
  public int[] weights = new int[] { 40, 40, 20, 10, 5, 8, 1 };
  /**
   * In volatile turns only commodities flagged 2 are bought and only those flagged 1 are sold.
   */
  public byte[] flags = new byte[13];
  public Vector items = new Vector();
  GameScreen game;

  public Market(GameScreen game, byte stage, byte mode, int cash) {
    this.game = game;

    this.stage = stage;
    this.mode = mode;
    this.startCash = cash;
    this.activeCount = 2;

    if (RandomUtil.nextInt(2) == 0)
    {
      this.cycleLength = 7;
    }
    else
    {
      this.cycleLength = 5;
    }

    this.prices = new int[13];

    for (int i = 0; i < this.prices.length; ++i)
    {
      // The base cost times a random percent that starts at 80 in game mode 2 and at 90 otherwise;
      // base 2 at 80 percent rounds down to 1, which the next step lifts to 2.
      this.prices[i] = (this.baseCosts[i] * ((GameScreen.gameMode == 2 ? 80 : 90) + RandomUtil.nextInt(GameScreen.gameMode == 2 ? 40 : 20)) / 100);

      if (this.prices[i] != 1) {
        continue;
      }
      this.prices[i] += 1;
    }

    if (GameScreen.gameMode == 2) {
      for (int i = 0; i < 13; ++i)
      {
        // In game mode 2 the market starts with random stock bounded by 200 minus the base cost,
        // tripled for the last commodity.
        this.amounts[i] = RandomUtil.nextInt(200 - this.baseCosts[i]);

        if (i == 12)
          this.amounts[i] *= 3;
      }
    }
    this.peakPopulation = 0;
  }

  /**
   * Must run once before serialize, deserialize or the item methods, which all index 14 items.
   */
  public void fillItems() {
    for (int i = 0; i < 14; ++i)
      this.items.addElement(new UnitType(i, this.cycleLength));
  }

  /**
   * Seven scalars, then 13 amounts, prices, rates and flags, 7 ratios and 14 item scales, each
   * ended by ';'.
   */
  public String serialize()
  {
    String res = "";

    res = res + this.total + ";";
    res = res + this.population + ";";
    res = res + this.peakPopulation + ";";
    res = res + this.cycleLength + ";";
    res = res + this.activeCount + ";";
    res = res + this.multiplier + ";";
    res = res + this.limit + ";";

    for (int i = 0; i < this.amounts.length; ++i)
    {
      res = res + this.amounts[i] + ";";
    }

    for (int i = 0; i < this.prices.length; ++i) {
      res = res + this.prices[i] + ";";
    }

    for (int i = 0; i < this.rates.length; ++i) {
      res = res + this.rates[i] + ";";
    }

    for (int i = 0; i < this.flags.length; ++i) {
      res = res + this.flags[i] + ";";
    }

    for (int i = 0; i < this.ratios.length; ++i) {
      res = res + this.ratios[i] + ";";
    }

    for (int i = 0; i < 14; ++i)
    {
      res = res + ((UnitType)this.items.elementAt(i)).scale + ";";
    }
    return res;
  }

  /**
   * Reads the number before the first ';'; a missing ';' or non-numeric text throws.
   */
  public int parseField(String value)
  {
    return Integer.valueOf(value.substring(0, value.indexOf(";"))).intValue();
  }

  /**
   * Reads fields in exactly the order serialize writes them; stage, mode, startCash, delta and
   * averageScore are not restored.
   */
  public void deserialize(String field)
  {
    this.total = parseField(field);
    field = field.substring(field.indexOf(";") + 1);

    this.population = parseField(field);
    field = field.substring(field.indexOf(";") + 1);

    this.peakPopulation = parseField(field);
    field = field.substring(field.indexOf(";") + 1);

    this.cycleLength = parseField(field);
    field = field.substring(field.indexOf(";") + 1);

    this.activeCount = parseField(field);
    field = field.substring(field.indexOf(";") + 1);

    this.multiplier = parseField(field);
    field = field.substring(field.indexOf(";") + 1);

    this.limit = parseField(field);
    field = field.substring(field.indexOf(";") + 1);

    for (int i = 0; i < this.amounts.length; ++i)
    {
      this.amounts[i] = parseField(field);
      field = field.substring(field.indexOf(";") + 1);
    }

    for (int i = 0; i < this.prices.length; ++i)
    {
      this.prices[i] = parseField(field);
      field = field.substring(field.indexOf(";") + 1);
    }

    for (int i = 0; i < this.rates.length; ++i)
    {
      this.rates[i] = parseField(field);
      field = field.substring(field.indexOf(";") + 1);
    }

    for (int i = 0; i < this.flags.length; ++i)
    {
      this.flags[i] = (byte)parseField(field);
      field = field.substring(field.indexOf(";") + 1);
    }

    for (int i = 0; i < this.ratios.length; ++i)
    {
      this.ratios[i] = parseField(field);
      field = field.substring(field.indexOf(";") + 1);
    }

    for (int i = 0; i < 14; ++i)
    {
      ((UnitType)this.items.elementAt(i)).scale = parseField(field);
      field = field.substring(field.indexOf(";") + 1);
    }
  }

  public void randomizeAmounts()
  {
    for (int i = 0; i < 13; ++i)
    {
      this.amounts[i] = RandomUtil.nextInt(30);
    }
  }

  public UnitType buildItem(int idx)
  {
    UnitType item = (UnitType)this.items.elementAt(idx);
    // Building raises the item's scale by one.
    item.scale += 1;
    return item;
  }

  /**
   * Lowers the item's scale by one, never below zero.
   */
  public void decrementLevel(int idx)
  {
    ((UnitType)this.items.elementAt(idx)).scale = Math.max(0, ((UnitType)this.items.elementAt(idx)).scale - 1);
  }

  public int getItemEfficiency(int idx)
  {
    return ((UnitType)this.items.elementAt(idx)).lastEfficiency;
  }

  public int getItemLevel(byte idx)
  {
    return ((UnitType)this.items.elementAt(idx)).scale;
  }

  public void advanceTurn(boolean applyVolatility, boolean useRates, int turn, boolean boost)
  {
    int maxLevel = 0;

    this.delta = 0;

    if (useRates)
    {
      // Trades only commodities below the rival ship's type index plus one, or all 13 when there
      // is no rival ship.
      if (GameScreen.rivalShip == null) maxLevel = 13; else {
        maxLevel = GameScreen.rivalShip.typeIndex + 1;
      }
      for (int i = 0; i < maxLevel; ++i)
      {
        int quantity = this.limit / 20 + RandomUtil.nextInt(this.limit / 20);
        int bonus = 100;

        if (applyVolatility)
        {
          // Volatile buying only tops up flag-2 commodities that are below target: rate 50 with
          // limit 500 gives a target of 250, so a stock of 200 can take at most 50.
          if ((this.flags[i] == 2) && (this.rates[i] * this.limit / 100 > this.amounts[i]))
          {
            int priceFactor = this.game.averagePrice(i) * (100 + RandomUtil.nextInt(20)) / 100;

            if (priceFactor > this.prices[i]) {
              // Each unit above the price cuts 6 points; 17 over removes the whole bonus.
              bonus -= Math.min(100, (priceFactor - this.prices[i]) * 6);
            }

            quantity = Math.min(Math.max(0, this.rates[i] * this.limit / 100 - this.amounts[i]), quantity * bonus / 100);
          }
          else bonus = 0;
        }

        // Non-volatile turns buy every commodity in range; volatile turns skip any commodity that
        // did not qualify or whose bonus fell to zero.
        if (((this.flags[i] != 2) || (bonus <= 0)) && (applyVolatility))
        {
          continue;
        }
        this.amounts[i] += quantity;

        // Buying costs the quantity times the current price.
        this.delta -= quantity * this.prices[i];

        int newPrice = this.prices[i] + RandomUtil.nextInt(3);

        // Volatile turns leave prices alone; otherwise the price rises by a small random step,
        // capped at 140 percent of base, or 120 in game mode 3.
        if (applyVolatility)
          continue;
        this.prices[i] = Math.min(this.baseCosts[i] * (GameScreen.gameMode == 3 ? 120 : 140) / 100, newPrice);
      }

    }

    // In game mode 2 a random draw sometimes raises every stock by 10 percent, so 50 becomes 55.
    if ((GameScreen.gameMode == 2) && (RandomUtil.nextInt(10) < 2)) {
      for (int i = 0; i < 13; ++i)
      {
        this.amounts[i] = (this.amounts[i] * 110 / 100);
      }
    }
    // Items run by level from 4 down to 0, so each call sees stock already changed by the items
    // before it; items with zero scale or a level outside 0 to 4 never run.
    for (int i = 4; i >= 0; --i) {
      for (int j = 0; j < this.items.size(); ++j) {
        UnitType item = (UnitType)this.items.elementAt(j);

        if ((item.level != i) || (item.scale <= 0)) {
          continue;
        }
        this.amounts[item.kind] += item.consumeResources(this);
        this.delta -= item.upkeep * item.scale;
      }

    }

    if (useRates) {
      if (GameScreen.rivalShip == null) maxLevel = 13; else {
        maxLevel = GameScreen.rivalShip.typeIndex + 1;
      }
      for (int i = 0; i < maxLevel; ++i)
      {
        // Volatile selling uses a fixed lot of limit/10.
        int quantity = applyVolatility ? this.limit / 10 : this.limit / 20 + RandomUtil.nextInt(this.limit / 20);

        int bonus = 100;

        if ((applyVolatility) && (this.flags[i] == 1))
        {
          int bonusLimit = this.game.averagePrice(i) * (100 + RandomUtil.nextInt(30)) / 100;
          int salePrice = this.game.averagePrice(i) * 70 / 100;

          int range = bonusLimit - salePrice;

          // The lot shrinks as the price nears the bonus limit: average 100 gives a sale price of
          // 70, a bonus limit of 120 gives a range of 50, and price 80 keeps (50-10)*100/50 = 80
          // percent, so a lot of 50 becomes 40.
          int adjusted = quantity * ((range - (this.prices[i] - salePrice)) * 100 / range) / 100;

          // Only stock above target is sold, and it is paid at the sale price, not at the market
          // price.
          quantity = Math.min(Math.max(0, this.amounts[i] - this.limit * this.rates[i] / 100), adjusted);

          this.delta += salePrice * quantity;
        }

        // bonus stays 100 in this loop, so volatile turns sell only flag-1 commodities.
        if (((this.flags[i] != 1) || (bonus <= 0)) && (applyVolatility))
        {
          continue;
        }
        this.amounts[i] = Math.max(this.amounts[i] - quantity, 0);

        int newPrice = this.prices[i] - RandomUtil.nextInt(3);

        if (applyVolatility)
          continue;
        // Non-volatile selling lowers the price by a small random step, floored at 60 percent of
        // base, or 80 in game mode 3.
        this.prices[i] = Math.max(this.baseCosts[i] * (GameScreen.gameMode == 3 ? 80 : 60) / 100, newPrice);
      }

    }

    // Percent taken off the base cost paid for consumed goods: turn 60 gives 2, turns before 36
    // give a negative value that raises the price instead, and from turn 120 it stays at 7.
    int cap = Math.min(7, -3 + turn / 12);
    for (int i = 0; i < this.activeCount; ++i) {
      // Stock as a percent of demand; population 200 and weight 40 give demand 80, and stock 40
      // gives 50.
      this.ratios[i] = Math.min(100, this.amounts[slotIndexes[i]] * 100 / Math.max(1, this.population * this.weights[i] / 100));

      // The population takes up to its demand, limited by stock, and the market is paid for it.
      int quantity = Math.min(this.population * this.weights[i] / 100, this.amounts[slotIndexes[i]]);

      this.delta += quantity * (this.baseCosts[slotIndexes[i]] * (100 - cap) / 100);

      this.amounts[slotIndexes[i]] -= quantity;
    }

    // Every stock is clamped to the tier's limit after trading and consumption.
    for (int i = 0; i < 13; ++i) {
      this.amounts[i] = Math.min(this.limit, this.amounts[i]);
    }
    this.averageScore = 0;

    boolean surplus = true;
    for (int i = 0; i < this.activeCount; ++i)
    {
      this.averageScore += this.ratios[i];

      // Surplus holds only if every active slot has some stock and slot 0 is fully met.
      if ((this.ratios[i] == 0) || (this.ratios[0] < 100)) {
        surplus = false;
      }
    }
    this.averageScore /= Math.max(1, this.activeCount);

    // With an average of 20 or more, a surplus and no boost, the population grows by up to 5
    // percent and at least 1, so 200 at average 100 becomes 210 and 10 at average 60 still becomes
    // 11. Otherwise a short slot 0 shrinks it, to 80 percent at ratio 60, and a full slot 0 leaves
    // it unchanged. Below average 20, a slot 0 at ratio 0 keeps 67 percent.
    if (this.averageScore >= 20) {
      if ((surplus) && (!boost))
        this.population = Math.max(this.population * (10000 + 500 * (this.averageScore - 20) / 80) / 10000, this.population + 1);
      else if (this.ratios[0] < 100)
        this.population = (this.population * (50 + (this.ratios[0] >> 1)) / 100);
    } else if (this.ratios[0] < 100)
      this.population = (this.population * (67 + this.ratios[0] / 3) / 100);
    else
      this.population = (this.population * (9500 + 500 * this.averageScore / 20) / 10000);

    // Tiers follow peakPopulation, which never falls here, so they never step down.
    this.peakPopulation = Math.max(this.population, this.peakPopulation);

    // A peak under 150 gives two slots and limit 500; a peak of 600 gives 4 slots, limit 2000 and
    // multiplier 7; 2500 or more opens all 7 slots.
    if (this.peakPopulation < tierLimits[0]) {
      this.activeCount = 2;
      this.limit = 500;
      this.multiplier = 1;
    } else if (this.peakPopulation < tierLimits[1]) {
      this.activeCount = 3;
      this.limit = 1000;
      this.multiplier = 5;
    } else if (this.peakPopulation < tierLimits[2]) {
      this.activeCount = 4;
      this.limit = 2000;
      this.multiplier = 7;
    }
    else if (this.peakPopulation < tierLimits[3]) {
      this.activeCount = 5;
      this.limit = 5000;
      this.multiplier = 10;
    } else {
      this.activeCount = 7;
      this.limit = 12000;
      this.multiplier = 12;
    }

    this.total += this.delta;
  }
}
