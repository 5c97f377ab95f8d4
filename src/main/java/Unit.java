/*
 * Models both a ship and its cannon shot. The five-argument constructor marks a Unit as a shot,
 * which a ship holds in child while it flies. Positions are in 1/64-pixel units, and a tile is 24
 * pixels, or 1536 units. Headings run 0 to 255 as indexes into world.sineTable, with the cosine
 * read at angle + 64. acquireTarget picks targetAngle and pendingAction, and advance moves the
 * ship, turns it toward that heading and fires through launchProjectile once aligned. draw
 * computes a shot's screenX and screenY, and updateChild reads them for its hit test, so a shot
 * only hits after it has been drawn.
 */
import javax.microedition.lcdui.Graphics;

public class Unit {

	public int posX;
	public int health;
	public int posY;
	public boolean isProjectile = false;
	int screenX;
	int screenY;
	public int range = 2;
	public int lockedAt = 0;
	public int speed;
	public int maxSpeed;
	public int minSpeed;
	public int angle;
	public int power;
	public int level;
	public int typeIndex;
	/**
	 * Three parallel per-slot arrays, where item -1 marks an empty slot. Slot 0 starts holding
	 * item 12 at cost 0.
	 */
	public int[] slotItems = { 12, -1, -1, -1, -1, -1 }, slotCosts = { 0, 0, 0,
			0, 0, 0 }, slotLevels = { 0, 0, 0, 0, 0, 0 };

	public int targetAngle = -1;
	public int turnStep = 0;
	public int maxTurn;
	/**
	 * 0 means no shot is queued. 2 fires toward heading + 64 and 5 toward heading - 64, and
	 * launchProjectile keeps the heading for any other value.
	 */
	public int pendingAction = 0;
	public int angleToTarget = -1;
	public int unitKey = 0;
	/**
	 * Frame at which a random escape turn began, or 0 when none is cooling down; acquireTarget
	 * stays idle while it is non-zero.
	 */
	public int lastTick = 0;
	public int healthPercent = 100;
	GameScreen world;
	public Unit child;

	/**
	 * Builds a ship. angle and power stay 0, so launchProjectile refuses to fire until power is
	 * set, for instance by loadFromString.
	 */
	public Unit(GameScreen gameScreen, int posX, int posY, int level, int typeIndex,
			int minSpeed, int maxSpeed, int health, int unitKey) {
		this.posX = posX;
		this.posY = posY;
		this.level = level;
		this.typeIndex = typeIndex;
		this.world = gameScreen;
		this.minSpeed = minSpeed;
		this.maxSpeed = maxSpeed;
		this.health = health;
		this.unitKey = unitKey;
	}

	/**
	 * Builds a shot. Its range starts at 2 and grows by one on each updateChild call of its owner.
	 */
	public Unit(GameScreen gameScreen, int posX, int posY, int angle, int power) {
		isProjectile = true;
		this.posX = posX;
		this.posY = posY;
		world = gameScreen;
		this.angle = angle;
		this.power = power;

	}

	/**
	 * Reads the integer before the first ';' of rest, so a token with no ';' after it throws
	 * instead of parsing.
	 */
	public int parseToken(final String rest) {
		return Integer.valueOf(rest.substring(0, rest.indexOf(";")));
	}

	/**
	 * Expects 26 ';'-terminated integers: typeIndex, posX, posY, angle, level, health, power and
	 * healthPercent, then an item, cost and level for each of the six slots. minSpeed, maxSpeed
	 * and unitKey are left unchanged.
	 */
	public void loadFromString(final String line) {
		String rest = line;
		typeIndex = parseToken(rest);
		rest = rest.substring(rest.indexOf(";") + 1);
		posX = parseToken(rest);
		rest = rest.substring(rest.indexOf(";") + 1);
		posY = parseToken(rest);
		rest = rest.substring(rest.indexOf(";") + 1);
		angle = parseToken(rest);
		rest = rest.substring(rest.indexOf(";") + 1);
		level = parseToken(rest);
		rest = rest.substring(rest.indexOf(";") + 1);
		health = parseToken(rest);
		rest = rest.substring(rest.indexOf(";") + 1);
		power = parseToken(rest);
		rest = rest.substring(rest.indexOf(";") + 1);
		healthPercent = parseToken(rest);
		rest = rest.substring(rest.indexOf(";") + 1);
		for (int i = 0; i < slotItems.length; i++) {
			slotItems[i] = parseToken(rest);
			rest = rest.substring(rest.indexOf(";") + 1);
			slotCosts[i] = parseToken(rest);
			rest = rest.substring(rest.indexOf(";") + 1);
			slotLevels[i] = parseToken(rest);
			rest = rest.substring(rest.indexOf(";") + 1);
		}
	}

	public void draw(final Graphics g, final int offsetX, final int offsetY) {

		if (isProjectile) {
			// Each step of range moves the shot 270 units along its heading at full sine. Travel
			// stops at 19 steps, or at lockedAt once locked. Example: range 10 at angle 0 puts it
			// 2700 units, about 42 pixels, right of posX.
			screenX = posX
					+ Math.min(19, lockedAt != 0 ? Math.min(lockedAt, range)
							: range)
					* (world.sineTable[(angle + 64) % 256] * 270 / 127);
			screenY = posY
					- Math.min(19, lockedAt != 0 ? Math.min(lockedAt, range)
							: range)
					* (world.sineTable[angle] * 270 / 127);

			if (lockedAt == 0) {
				if (range <= 19) {
					world.shotSprite.setFrame(0);
				} else {

					// Past range 19 the shot is falling. Over a map cell with an id from 1 to 12
					// it is hidden, and frames 1 and 2 play as range runs from 20 to 24.
					int colX = (screenX / 64 - 5) / 24;
					int colY = (screenY / 64 - 5) / 24;

					if (colX >= 0 && colX < 30 && colY >= 0 && colY < 15) {

						int cellId = world.seaMap.getCell(colX, colY);

						if (cellId > 0 && cellId < 13) {
							world.shotSprite.setVisible(false);
						}
					}
					world.shotSprite.setFrame((range - 19) / 3 + 1);
				}
			} else {
				// A locked shot lives for lockedAt + 1 to lockedAt + 8, which maps to frames 3 to
				// 5.
				world.shotSprite.setFrame((range - lockedAt) / 3 + 3);
			}

			world.shotSprite.drawAt(g, screenX / 64 + offsetX - 5, screenY / 64
					+ offsetY - 5);

		} else {
			// Eight frames of 32 steps each, shifted by 16 so each frame is centred on its
			// heading. Angles 240 to 255 and 0 to 15 give frame 0.
			int ang = (angle + 16) % 256;
			world.shipSprites[typeIndex].setFrame(ang / 32);

			world.shipSprites[typeIndex].setPosition(posX / 64 + offsetX
					- world.shipSprites[typeIndex].getFrameWidth() / 2, posY
					/ 64 + offsetY
					- world.shipSprites[typeIndex].getFrameHeight() + 15);
			world.shipSprites[typeIndex].draw(g);
		}
	}

	public boolean launchProjectile(int action) {
		// A ship has only one shot in flight at a time.
		if (child == null && power > 0) {
			world.playSound(1, 211);
			int newAngle = angle;
			if (action == 2)
				newAngle = (angle + 64) % 256;
			else if (action == 5)
				newAngle = (angle + 256 - 64) % 256;
			child = new Unit(world, posX, posY, newAngle, power);
			world.shotSprite.setVisible(true);
			return true;
		}
		return false;
	}

	public boolean isAlerted = false;

	/**
	 * Shortest way round the 256-step circle, from 0 to 128. Example: 250 and 10 give 240, folded
	 * to 16.
	 */
	int angleDifference(int angle, int angle2) {
		int dx = Math.abs(angle - angle2);

		if (dx >= 128)
			dx = 256 - dx;

		return dx;
	}

	public void advance(int windAngle, int sails, Unit other) {

		int windOffset = Math.abs(angle - windAngle);
		if (windOffset > 128)
			windOffset = 256 - windOffset;

		// speed is the step length. Within 64 steps it rises linearly from minSpeed to
		// maxSpeed. Example: min 100, max 300, difference 32 and sails 2 give 200.
		if (windOffset <= 64) {
			speed = (windOffset * (maxSpeed - minSpeed) / 64 + minSpeed) * (6 + sails * 2) / 10;

		}

		else {
			// Falls from maxSpeed at 64 to 0 at 96 and beyond, where the floor of 42 takes over.
			int dx = Math.max(
					0,
					(64 - windOffset) * maxSpeed / 32
							+ maxSpeed);

			speed = Math.max(dx * (6 + sails * 2) / 10, 42);
		}

		// The next position is clamped to the map rectangle before the tile test, so a ship at an
		// edge keeps pressing against it instead of leaving.
		int nextX = Math.min(640 * 72, Math.max(0, posX + speed
				* world.sineTable[(angle + 64) % 256] / 127));
		int nextY = Math.min(640 * 36, Math.max(0, posY - speed
				* world.sineTable[angle] / 127));

		// canMove is kept for acquireTarget, which treats a blocked ship as stuck.
		canMove = world.isFreeTile(nextX / 64 / 24, nextY / 64 / 24, other);

		if (canMove) {
			posX = nextX;
			posY = nextY;
		}

		// Turns 10 steps per call in the shorter direction. Within 10 steps the target is cleared
		// without snapping. Any pending shot then goes to whichever side faces the player ship.
		if (targetAngle >= 0) {
			maxTurn = 10;
			angleToTarget = angleDifference(angle, targetAngle);

			if (angleToTarget <= maxTurn) {

				if (pendingAction > 0) {
					Unit playerShip = world.playerShip;
					int targetDx = playerShip.posX - posX;
					int targetDy = playerShip.posY - posY;
					int targetDistance = distance(posX, posY, playerShip.posX,
							playerShip.posY);
					int weaponAngle1 = world.aimAngle(10, 0, targetDx,
							targetDy, 10, targetDistance);
					if (playerShip.posY > posY)
						weaponAngle1 = 256 - weaponAngle1;

					// Adding the shortest difference lands on the bearing only when the player
					// lies within half a turn above the heading, which picks side 2.
					if ((angle + (angleDifference(weaponAngle1, angle))) % 256 == weaponAngle1)
						pendingAction = 2;
					else
						pendingAction = 5;
					launchProjectile(pendingAction);
					pendingAction = 0;
				}

				targetAngle = angleToTarget = -1;
				return;
			}

			// Same direction test. Example: heading 250 and target 20 differ by 26, and 250 + 26
			// wraps to 20, so the turn is +10, giving 4; otherwise 246 acts as -10.
			if ((angle + angleToTarget) % 256 == targetAngle)
				turnStep = maxTurn;
			else
				turnStep = 256 - maxTurn;

			angle = (angle + turnStep) % 256;
		}

	}

	boolean canMove = false;

	// integer square root, one result bit per step
	static final int isqrt(long input) {
		// Builds the root from bit 15 downward; each step subtracts (2n + i) * i, the gain from (n
		// + i) squared over n squared. Example: 100 gives 10. Results never exceed 65535.
		long n = 0, i = 0x8000L;
		int logBit = 0x0F;

		do {
			int s = logBit--;
			long step = ((n << 1) + i) << s;
			if (input >= step) {
				n += i;
				input -= step;
			}
		} while ((i >>= 1) > 0);
		return (int) n;
	}

	public static int distance(int posX, int posY, int posX2, int posY2) {
		// Squares are taken in long because a full map width of 46080 units squared is close to
		// the int limit.
		return isqrt(((long) (posX - posX2) * (posX - posX2) + (long) (posY - posY2)
				* (posY - posY2)));
	}

	public void acquireTarget(Unit player) {
		// A random turn blocks new decisions for more than 40 frames, after which the cooldown is
		// cleared.
		if (world.frameCounter - lastTick > 40
				&& lastTick != 0)
			lastTick = 0;

		// A stopped or blocked ship turns away by 100 steps plus a random amount, more than a
		// quarter circle.
		if ((speed == 0 || !canMove) && lastTick == 0) {
			targetAngle = (angle + 100 + RandomUtil.nextInt(56)) % 256;
			lastTick = world.frameCounter;
			return;
		}
		if (lastTick != 0)
			return;

		// Only an alerted ship with no turn under way and a random draw below 10 chooses a new
		// course.
		if (targetAngle == -1
				&& RandomUtil.nextInt(isAlerted ? 20 : 50) < 10 && isAlerted) {
			int dx = player.posX - posX;
			int dy = player.posY - posY;
			int distance = distance(player.posX, player.posY, posX, posY);

			if (distance == 0)
				return;

			// aimAngle's result is treated as an offset from the heading. Of heading plus and
			// minus that offset, the one within 2 steps of the direct bearing, weaponAngle, is
			// kept.
			targetAngle = world.aimAngle(world.sineTable[(angle + 64) % 256]
					* speed / 127, -world.sineTable[angle] * speed / 127,
					dx, dy, speed, distance);
			int weaponAngle = world.aimAngle(1, 0,
					dx, dy, 1, distance);

			if (dy > 0)
				weaponAngle = 256 - weaponAngle;

			if (Math.abs((angle + targetAngle) % 256 - weaponAngle) < 2)
				targetAngle = (angle + targetAngle) % 256;
			else
				targetAngle = (angle - targetAngle + 256) % 256;

			// Usually a broadside is queued. Side 2 fires at heading + 64, so the ship steers to
			// target + 192 to put that side on the target; side 5 uses + 64.
			if (RandomUtil.nextInt(12) < 9)
			{
				pendingAction = (RandomUtil.nextInt(2) == 0) ? 2 : 5;
				targetAngle = (targetAngle + (pendingAction == 2 ? 192 : 64)) % 256;
				return;
			}

			// Otherwise a stronger player makes the ship head the opposite way; if not, it keeps
			// the intercept course.
			if (player.health > health) {
				targetAngle = (targetAngle + 128) % 256;
				return;
			}

		}
	}

	public int totalCost() {
		int result = 0;
		for (int i = 0; i < slotItems.length; i++)
			if (slotItems[i] != -1)
				result += slotCosts[i];
		return result;
	}

	public boolean updateChild(Unit target) {
		if (child == null)
			return false;

		child.range++;
		boolean hit = false;

		// The hit radius is 960 units, 15 pixels. Only an unlocked shot still flying below range
		// 19 can hit, and it then freezes one step back.
		if (target != null
				&& distance(target.posX, target.posY, child.screenX,
						child.screenY) < 960 && child.lockedAt == 0
				&& child.range < 19) {
			hit = true;
			child.lockedAt = child.range - 1;
		}

		// A hit sets lockedAt to range - 1, so this removal cannot fire on the same call, and
		// child.power is still readable below.
		if (child.range > 24 || child.lockedAt != 0
				&& child.range > child.lockedAt + 8)
			child = null;

		if (target == null)
			return false;

		if (hit) {

			world.playSound(1, 230);
			// Health loses 30 % plus a random share of the shot's power. Example: power 100 with a
			// draw of 20 costs 50 health. Power loses a further 5 % plus a random share.
			target.health = Math.max(0, target.health - child.power
					* (30 + RandomUtil.nextInt(60)) / 100);
			target.healthPercent = target.health * 100
					/ world.maxHealth[target.typeIndex];
			target.power = Math.max(0, target.power - child.power
					* (5 + RandomUtil.nextInt(10)) / 100);

			if (!world.battleWon
					&& (target.health <= world.maxHealth[target.typeIndex] * 15 / 100 || target.power == 0)) {
				// Credits one spare, up to 20, to the first town whose startCash equals the
				// shooter's unitKey, then clears the target's key.
				for (int i = 0; i < world.towns.size(); i++) {
					Market m = (Market) world.towns.elementAt(i);
					if (m.startCash == unitKey) {
						m.spare = Math.min(m.spare + 1, 20);
						break;
					}
				}
				target.unitKey = 0;

				// battleWon is set only for units other than the player ship.
				if (target == world.playerShip || world.battleWon)
					return hit;

				world.battleWon = true;

				world.requestRedraw();

				return hit;
			}
		}

		return hit;
	}
}
