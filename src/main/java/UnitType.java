/**
 * Describes a building or production type, numbered 0 to 13, with fixed cost, upkeep and output
 * value. consumeResources turns a Market's stock into output. It finds the scarcest input as a
 * percentage of need and draws every input down by that same percentage. It scales output to match
 * and records the percentage in lastEfficiency. The needs and the output are multiplied by scale,
 * which starts at 0, so scale must be set before output can be non-zero.
 */
public class UnitType {
	public int kind;
	public int lastEfficiency = 0;
	int[] resourceIds;

	public int consumeResources(Market m) {
		if (resourceIds != null) {
			int eff = 100;

			for (int i = 0; i < resourceIds.length; i++) {

				// An input that fully covers need leaves eff unchanged. A short one caps eff at
				// its percentage, rounded down. Example: need 150, scale 2, stock 150 gives 150 *
				// 100 / 150 / 2 = 50.
				if (m.amounts[resourceIds[i]] < resourceAmounts[i] * scale) {
					eff = Math.min(eff,
							Math.min(100, m.amounts[resourceIds[i]] * 100
									/ resourceAmounts[i] / scale));
				}
			}
			for (int i = 0; i < resourceIds.length; i++) {
				// Every input is charged at the same eff. In the example 150 * 50 * 2 / 100 = 150
				// is taken, emptying the stock, and the return is 150 * 2 * 50 / 100 = 150.
				m.amounts[resourceIds[i]] -= resourceAmounts[i] * eff * scale
						/ 100;
			}

			lastEfficiency = eff;
			return value * scale * eff / 100;
		} else {
			// Types without inputs always run at full output.
			lastEfficiency = 100;
			return value * scale;

		}

	}

	/**
	 * Multiplier for both the inputs taken and the output; at 0 nothing is consumed and 0 is
	 * returned.
	 */
	public int scale = 0;

	public int value;

	public int typeId;

	public int cost;
	public int upkeep;
	int[] resourceAmounts;
	public int level;

	/**
	 * The cycleLength argument only picks value for types 5 and 7: 50 when it equals typeId, else 45.
	 * resourceIds and resourceAmounts are parallel arrays, null together for types without inputs.
	 * An id outside 0 to 13 leaves every field at its default.
	 */
	public UnitType(int typeId, int cycleLength) {
		this.typeId = typeId;
		switch (typeId) {
		case 0:
			kind = 0;
			resourceAmounts = null;
			resourceIds = null;
			value = 25;
			cost = 900;
			upkeep = 250;
			this.level = 0;
			break;

		case 1:
			kind = 0;
			resourceIds = new int[] { 3 };
			resourceAmounts = new int[] { 150 };
			value = 150;
			cost = 2800;
			upkeep = 150;
			this.level = 0;
			break;
		case 2:
			kind = 3;
			resourceIds = new int[] { 4 };
			resourceAmounts = new int[] { 200 };
			value = 100;
			cost = 1500;
			upkeep = 100;
			this.level = 1;

			break;
		case 3:
			kind = 4;
			resourceAmounts = null;
			resourceIds = null;
			value = 100;
			cost = 750;
			upkeep = 100;
			this.level = 2;
			break;
		case 4:
			kind = 2;
			resourceIds = new int[] { 5 };
			resourceAmounts = new int[] { 200 };
			value = 50;
			cost = 2800;
			upkeep = 300;
			this.level = 0;
			break;
		case 5:
			kind = 5;
			resourceAmounts = null;
			resourceIds = null;
			value = cycleLength == typeId ? 50 : 45;
			cost = 1200;
			upkeep = 150;
			this.level = 1;
			break;
		case 6:
			kind = 6;
			resourceIds = new int[] { 7 };
			resourceAmounts = new int[] { 100 };
			value = 25;
			cost = 7500;
			upkeep = 350;
			this.level = 0;
			break;
		case 7:
			kind = 7;
			resourceAmounts = null;
			resourceIds = null;
			value = cycleLength == typeId ? 50 : 45;
			cost = 3250;
			upkeep = 500;
			this.level = 1;
			break;
		case 8:
			kind = 1;
			resourceAmounts = null;
			resourceIds = null;
			value = 75;
			cost = 1000;
			upkeep = 300;
			this.level = 4;
			break;
		case 9:
			kind = 11;
			resourceIds = new int[] { 1, 9 };
			resourceAmounts = new int[] { 50, 50 };
			value = 50;
			cost = 14500;
			upkeep = 750;
			this.level = 1;
			break;
		case 10:
			kind = 9;
			resourceIds = new int[] { 8, 10 };
			resourceAmounts = new int[] { 100, 50 };
			value = 100;
			cost = 12500;
			upkeep = 950;
			this.level = 2;
			break;
		case 11:
			kind = 8;
			resourceIds = new int[] { 1 };
			resourceAmounts = new int[] { 75 };
			value = 67;
			cost = 5000;
			upkeep = 450;
			this.level = 3;
			break;
		case 12:
			kind = 10;
			resourceAmounts = null;
			resourceIds = null;
			value = 200;
			cost = 18000;
			upkeep = 1450;
			this.level = 4;

			break;
		case 13:
			kind = 12;
			resourceIds = new int[] { 8, 9, 11 };
			resourceAmounts = new int[] { 50, 25, 10 };
			value = 25;
			cost = 25000;
			upkeep = 900;
			this.level = 0;
			break;
		}
	}

}
