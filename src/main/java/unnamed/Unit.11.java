package unnamed;

/**
 * A physical body on the battlefield. Positions and velocities are 16.16 fixed point, where 65536
 * is one pixel. The threshold 39321 is about 0.6 of a pixel.
 */
public final class Unit implements Display {
	int type;
	int index;
	int state;
	int flags;
	int posX;
	int posY;
	int speed;
	byte[] stats;
	int[] counters2;
	/**
	 * Pixel offsets from the position in the order left, top, right, bottom. Width is bounds[2] -
	 * bounds[0].
	 */
	byte[] bounds = new byte[4];
	byte mode;
	private byte mode2;
	boolean active;
	static int globalCounter = 0;
	static int globalIndex = 0;
	boolean aggressive;
	private static int tickCount;
	static boolean globalFlag;
	static Unit bonusSprite;
	private static int cachedValue;
	static int stepSize = 1;
	private static int lastValue;
	private static int pendingCount = 0;
	private int localCounter = 0;
	private static int defaultSpeed = Display.DEFAULT_SPEED;
	static int globalOffset = 0;
	int costLevel;
	int targetIndex;
	private int animFrame;
	static byte globalMode = 0;
	static boolean enabledFlag = false;
	private static boolean aggressive2 = false;
	static int sharedX = 0;
	static int sharedY = 0;
	static boolean globalEnabled = true;
	static int globalValue = 0;
	private static int storedValue = 0;
	private static int[] buffer = new int[40];
	// Velocity in 16.16 fixed point.
	int dx;
	int dy;
	private int fixedOne;
	private int friction2;
	private int animMaskA;
	private int animMaskB;
	private static int frameRate = 1;
	private static int attackCooldown = 0;
	private static int bonusTimer = 0;
	boolean visible2;
	private int effectTimer = 0;
	private int deadTimer = 0;

	private final boolean resolveCollision(Unit other, int relDir) {
		switch (type) {
		case 1:
			return false;
		case 7:
			if (other.type != 11 && other.type != 23 && other.type != 24
					&& other.type != 26)
				return false;
			return true;
		case 9:
		case 12:
		case 13:
			return false;
		case 11:
		case 15:
		case 23:
			return true;
		case 27:
			return true;
		case 28:
			return false;
		default: {
			int impulseX, impulseY;
			Unit b1 = other;
			Unit b2 = this;
			switch (relDir) {
			case 0:
			case 1: {
				// Work out the effect of each body's X velocity on the other they
				// would hit.
				int v1 = (int) ((long) b1.dx * b1.fixedOne >> 16);
				int v2 = (int) ((long) b2.dx * b2.fixedOne >> 16);
				// Friction on the cross axis. Anything under 0.6 px per tick snaps to zero so the
				// body does not creep.
				b1.dy = (int) ((long) b1.dy * b1.friction2 >> 16);
				if (Math.abs(b1.dy) < 39321) {
					b1.dy = 0;
				}
				// A zero velocity counts as negative here. If the other body moves the same way
				// and is no faster than this one, no impulse is exchanged.
				if ((v1 > 0 ? 1 : -1) == (v2 > 0 ? 1 : -1)
						&& Math.abs(b1.dx) <= Math.abs(b2.dx)) {
					return true;
				}
				// Large differences are halved by the << 15 >> 16 step, so 131072 (2 px) becomes
				// 65536. Differences under 0.6 px pass unhalved.
				if (Math.abs(v1 - v2) >= 39321) {
					impulseX = (int) ((long) (v1 - v2) << 15 >> 16);
				} else {
					impulseX = v1 - v2;
				}
				impulseY = 0;
				break;
			}
			case 2:
			case 3: {
				// Work out the effect of each body's Y velocity on the other they
				// would hit.
				int v1 = (int) ((long) b1.dy * b1.fixedOne >> 16);
				int v2 = (int) ((long) b2.dy * b2.fixedOne >> 16);
				b1.dx = (int) ((long) b1.dx * b1.friction2 >> 16);
				if (Math.abs(b1.dx) < 39321) {
					b1.dx = 0;
				}
				if ((v1 > 0 ? 1 : -1) == (v2 > 0 ? 1 : -1)
						&& Math.abs(b1.dy) <= Math.abs(b2.dy)) {
					return true;
				}
				if (Math.abs(v1 - v2) >= 39321) {
					impulseY = (int) ((long) (v1 - v2) << 15 >> 16);
				} else {
					impulseY = v1 - v2;
				}
				impulseX = 0;
				break;
			}
			default:
				impulseY = 0;
				impulseX = 0;
				break;
			}
			// Equal and opposite impulses. Each is divided by that body's own fixedOne in
			// applyImpulse.
			b2.applyImpulse(impulseX, impulseY);
			b1.applyImpulse(-impulseX, -impulseY);
			if (Math.abs(b1.dx) + Math.abs(b1.dy) < 39321) {
				b1.clearVelocity();
			}
			if (Math.abs(b2.dx) + Math.abs(b2.dy) < 39321) {
				b2.clearVelocity();
			}
			return true;
		}
		}
	}

	private final void bounceOff(Unit other, int relDir) {
		if (visible2) {
			switch (relDir) {
			case 0:
			case 1:
				// A hit on the x axis reverses dx, scaled by animMaskA. The other axis only gets
				// friction.
				dx = -(int) ((long) dx * animMaskA >> 16);
				dy = (int) ((long) dy * friction2 >> 16);
				break;
			case 2:
			case 3:
				dx = (int) ((long) dx * friction2 >> 16);
				dy = -(int) ((long) dy * animMaskB >> 16);
				break;
			}
		} else {
			switch (relDir) {
			case 0:
			case 1:
				// Determine if we can move this body up or down by a pixel,
				// and if so just apply some friction and
				// maintain our current velocity, otherwise bounce off.
				int displace = dx < 0 ? (-1 * 65536) : 65536;
				if (setPosition(this.posX + displace, this.posY - 65536)) {
					dx = (int) ((long) dx * (this.friction2 * 30 / 32) >> 16);
				} else if (setPosition(this.posX + displace, this.posY
						+ 65536)) {
					dx = (int) ((long) dx * (this.friction2 * 30 / 32) >> 16);
				} else {
					dx = -(int) ((long) dx * animMaskA >> 16);
					dy = (int) ((long) dy * friction2 >> 16);
				}
				break;
			case 2:
			case 3:
				dx = (int) ((long) dx * friction2 >> 16);
				dy = -(int) ((long) dy * animMaskB >> 16);
				break;
			}
			if (Math.abs(dx) + Math.abs(dy) < 39321) {
				clearVelocity();
			}
			if (Math.abs(other.dx) + Math.abs(other.dy) < 39321) {
				other.clearVelocity();
			}
		}
		if (Math.abs(dx) + Math.abs(dy) < 39321) {
			clearVelocity();
		}
		if (Math.abs(other.dx) + Math.abs(other.dy) < 39321) {
			other.clearVelocity();
		}
	}

	final void applyImpulse(int dx, int dy) {
		// Dividing by fixedOne makes heavier bodies change speed less. A zero fixedOne throws
		// ArithmeticException.
		this.dx += (int) (((long) dx << 16) / fixedOne);
		this.dy += (int) (((long) dy << 16) / fixedOne);
	}

	private final boolean applyGravity() {
		// Apply the pull of gravity.
		int multiplier = 65536;
		if (type == 1 && mode == 21) {
			multiplier = 6553;
		} else if (type == 2) {
			multiplier = Game.actionTable[mode2][4];
		}

		// The base pull is half the multiplier. With 65536 this is 32768, or 0.5 px per tick, and
		// it is then scaled by fixedOne. Type 1 in mode 21 uses 6553, about a tenth of that.
		int gravity = (int) (((long) fixedOne * (int) ((32768L
				* multiplier) >> 16)) >> 16);
		// Returns false when the scaled pull rounds to zero, so the caller can tell that nothing
		// was applied.
		if (gravity == 0)
			return false;

		if (type == 27) {
			// Type 27 falls at a fixed speed instead of speeding up. With multiplier 65536 this
			// gives 32768 * 10 = 327680, or 5 px per tick.
			dy = ((int) ((32768L * multiplier) >> 16)) * 10;
			dx = 0;
			// Can't move down.
			if (!canMoveTo(posX, posY + 65536)) {
				// When blocked below, the body slides sideways by Game.gravity instead.
				dx = Game.gravity;
				posX += dx;
			} else {
				dx = 0;
			}
		} else {
			dy += gravity; // Update our velocity.
		}
		return true;
	}

	private final void advanceSprite(int subX, int subY) {
		if (type != 2 && type != 20) {
			clearVelocity();
			return;
		}
		// Converts 16.16 to whole pixels before the action runs.
		performAction(subX >> 16, subY >> 16, mode2);
	}

	private final void performAction(int tx, int ty, int action) {
		// The level flag in stats[9] is cleared once the hint has been shown.
		if (Game.level != null && Game.level.stats[9] == 1 && Battlefield.hintShown)
			Game.level.stats[9] = 0;
		int hitSize = Game.actionTable[action][2];
		int range = Game.actionTable[action][3];
		switch (action) {
		case 4:
			Game.resetInput();
			Game.setCursor(3);
			// With aggressive2 set, action 4 does its own full effect and returns. This skips the
			// fall-through and the shared addEffect/addSprite at the end.
			if (aggressive2) {
				spawnHitEffects(tx, ty, 0);
				spawnCross(tx, ty, hitSize);
				Game.setCursor(3);
				// Three units at offsets -5, 0 and +5 px.
				for (int i = -5; i <= 5; i += 5) {
					Unit bullet = Battlefield.allocateUnit(27);
					if (bullet != null) {
						bullet.setPosition(((tx + i) << 16), (ty << 16));
						bullet.deadTimer = 49;
					}
				}
				if (bonusSprite != null) {
					Battlefield.removeUnit(bonusSprite.index);
					bonusSprite = null;
				}
				Game.playSound(128);
				return;
			}
			Game.playSound(128);
			// fall through
		case 5:
			if (bonusSprite != null) {
				Battlefield.removeUnit(bonusSprite.index);
				bonusSprite = null;
			}
			// fall through
		case 0:
			endAction(true);
			spawnHitEffects(tx, ty, 0);
			Game.setCursor(2);
			Game.playSound(80);
			break;
		case 1:
			spawnHitEffects(tx, ty, 1);
			Game.resetInput();
			Game.setCursor(2);
			Game.playSound(80);
			break;
		case 3:
			spawnHitEffects(tx, ty, 3);
			Game.resetInput();
			Game.setCursor(2);
			Game.playSound(80);
			break;
		case 6:
			spawnHitEffects(tx, ty, 6);
			Game.resetInput();
			Game.setCursor(3);
			spawnRing((byte) 7, tx, ty, 5);
			Game.playSound(128);
			break;
		case 7:
			Battlefield.removeUnit(index);
			spawnHitEffects(tx, ty, 7);
			Game.resetInput();
			Game.setCursor(3);
			Game.playSound(32);
			break;
		case 9:
			endAction(true);
			if (Game.level.stats[15] != 23) {
				spawnHitEffects(tx, ty, 9);
				Game.resetInput();
				Game.setCursor(2);
				Game.playSound(80);
			}
			Game.selected = null;
			Battlefield.advanceStage();
			break;
		case 10:
			Game.speed = 0;
			if (Game.comboCount < Game.level.getLength() - 1)
				Battlefield.advanceStage();
			spawnHitEffects(tx, ty, 10);
			break;
		case 11:
			spawnHitEffects(tx, ty, 11);
			Battlefield.addEffect(tx, ty, hitSize);
			spawnCross(tx, ty, hitSize);
			Game.resetInput();
			Game.setCursor(2);
			Game.playSound(80);
			for (int counter = -15; counter < 15; counter += 10) {
				Unit ent = Battlefield.allocateUnit(27);
				if (ent != null) {
					ent.setPosition((((tx + counter) << 16)), ((ty) << 16));
				}
			}
			Game.playSound(80);
			break;
		case 13:
			Game.comboCount++;
			// Each call counts up. The 31st call (bonusTimer > 30) gives the big hit and a
			// downward dy of 131072, which is 2 px per tick. Returning here skips the shared tail.
			if (bonusTimer > 30) {
				dy = 2097152 / 16;
				bonusTimer = 0;
				endAction(true);
				spawnHitEffects(tx, ty, 13);
				Battlefield.addEffect(tx, ty, 30);
				Game.resetInput();
				Game.setCursor(2);
			} else {
				bonusTimer++;
				Battlefield.addEffect(tx, ty, 10);
				Game.playSound(80);
			}
			Battlefield.addSprite(action, range, tx << 16, ty << 16);
			return;
		case 15:
			Game.resetInput();
			Game.setCursor(3);
			killWormSprites();
			spawnHitEffects(tx, ty, 15);
			Game.playSound(80);
			break;
		case 17:
		case 18:
			spawnHitEffects(tx, ty, 17);
			Game.resetInput();
			Game.setCursor(3);
			if (action == 17) {
				spawnRing((byte) 18, tx, ty, 5);
				Game.playSound(128);
				break;
			}
			Game.playSound(32);
			Battlefield.removeUnit(index);
			break;
		case 20:
		case 23:
			Game.playSound(128);
			spawnHitEffects(tx, ty, 20);
			Game.resetInput();
			Game.setCursor(2);
			break;
		case 21:
			Game.comboCount++;
			spawnHitEffects(posX >> 16, posY >> 16, 21);
			Game.resetInput();
			Game.setCursor(3);
			Battlefield.addEffect(tx, ty, 35);
			animMaskB = 52428;
			Game.playSound(80);
			break;
		case 22:
			endAction(true);
			Game.playSound(32);
			spawnHitEffects(tx, ty, 22);
			Game.resetInput();
			Game.setCursor(3);
			break;
		case 24:
			flags |= 0x40;
			endAction(true);
			spawnHitEffects(tx, ty, 24);
			Game.resetInput();
			Game.setCursor(3);
			Game.playSound(128);
			break;
		case 25:
			spawnHitEffects(tx, ty, 25);
			break;
		case 28:
			spawnHitEffects(tx, ty, 28);
			Game.resetInput();
			Game.setCursor(3);
			break;
		case 29:
			spawnHitEffects(tx, ty, 29);
			Game.resetInput();
			Game.setCursor(3);
			break;
		case 31: {
			Game.playSound(32);
			Unit fireball = Battlefield.allocateUnit(5);
			fireball.setPosition((tx << 16), (ty << 16));
			fireball.setAnimation(3);
			fireball.setFrame(0x14);
			Battlefield.addSprite(action, 25, tx << 16, ty << 16);
			Battlefield.removeUnit(index);
			return;
		}
		case 33:
			spawnHitEffects(tx, ty, 33);
			Game.resetInput();
			Game.setCursor(2);
			Game.playSound(80);
			break;
		case 34:
			// The unit adds a 5-wide effect every 250 ticks. Touching a worm adds 5 extra ticks.
			// After 50 such effects the unit removes itself.
			effectTimer++;
			if (effectTimer >= 250) {
				Battlefield.addEffect(tx, ty, 5);
				effectTimer = 0;
				deadTimer++;
			}
			if (checkWormCollision()) {
				effectTimer += 5;
			}
			if (deadTimer >= 50) {
				Battlefield.removeUnit(index);
			}
			Battlefield.addSprite(23, 10, tx << 16, ty << 16);
			return;
		default:
			break;
		}

		Battlefield.addEffect(tx, ty, hitSize);

		// Action 27 gets no sprite. Actions 2 and 16 shift the sprite by half the range in the
		// direction of stats[5].
		if (action != 27) {
			if (action == 2 || action == 16) {
				tx += (stats[5] * Game.actionTable[action][3]) / 2;
			}
			Battlefield.addSprite(action, range, tx << 16, ty << 16);
		}

		// Scatter units on the ground around the hit area.
		if (action == 28) {
			// Roughly one column in eight gets a unit. A column gets one only if its ground lies
			// no more than hitSize below ty.
			for (int i = tx - hitSize; i < tx + hitSize; i++) {
				int groundY;
				Unit ent;
				if (Game.randomInt(8) == 0
						&& (groundY = findGround(i, ty, false)) <= ty + hitSize
						&& (ent = Battlefield.allocateUnit(27)) != null) {
					ent.setPosition(i << 16, groundY << 16);
				}
			}
		}
	}

	private final void performMappedAction(int action, int tx, int ty) {
		// Only 12 and 30 are mapped. Every other action becomes action 0.
		int mapped = 0;
		if (action == 12) {
			mapped = 10;
		} else if (action == 30) {
			mapped = 23;
		}
		performAction(tx, ty, mapped);
	}

	private final void clearVelocity() {
		dx = dy = 0;
	}

	private final void spawnHitEffects(int x, int y, int action) {
		switch (action) {
		case 10:
		case 20:
		case 23:
		case 25: {
			Unit ent = Battlefield.allocateUnit(5);
			ent.setPosition(x << 16, y << 16);
			ent.setAnimation(7);
			ent.setFrame(1);
			// Integer division, so the speed is 6.
			ent.speed = 32 / 5;
			return;
		}
		default: {
			Unit ent = Battlefield.allocateUnit(5);
			ent.setPosition(x << 16, y << 16);
			ent.setAnimation(7);
			ent.setFrame(0);
			ent.speed = 32 / 5;
			if (Game.level.stats[12] == 1) {
				int x2 = x;
				switch (action) {
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 9:
				case 11:
				case 12:
				case 13:
				case 15:
				case 16:
				case 17:
				case 21:
				case 22:
				case 24:
				case 31:
				case 33:
					// Extra effect units are only added while attackCooldown is below frameRate.
					if (attackCooldown < frameRate) {
						attackCooldown++;
						Unit extra = Battlefield.allocateUnit(32);
						extra.setPosition(x2 << 16, y << 16);
						extra.animFrame = Game.randomRange(0, 4);
						extra.speed = 32 / 5;
					}
					break;
				default:
					break;
				}
			}
			return;
		}
		}
	}

	/**
	 * Markers at the centre and at range to the right, below and to the left.
	 */
	private static final void spawnCross(int x, int y, int range) {
		Unit ent = Battlefield.allocateUnit(5);
		ent.setPosition(x << 16, y << 16);
		ent.setAnimation(7);
		ent.setFrame(4);

		ent = Battlefield.allocateUnit(5);
		ent.setPosition((x + range) << 16, y << 16);
		ent.setAnimation(7);
		ent.setFrame(4);

		ent = Battlefield.allocateUnit(5);
		ent.setPosition(x << 16, (y + range) << 16);
		ent.setAnimation(7);
		ent.setFrame(4);

		ent = Battlefield.allocateUnit(5);
		ent.setPosition((x - range) << 16, y << 16);
		ent.setAnimation(7);
		ent.setFrame(4);
	}

	private static final void spawnRing(byte type, int tx, int ty, int count) {
		for (int counter = 0; counter < 5; counter++) {
			// The first two go left and the other three go right. Each starts at 2–4 px per tick
			// sideways and 3–6 px per tick upward.
			int dir = (counter < 2) ? -1 : 1;
			int lastX = (int) (dir * Game.randomRange(131072, 262144));
			int lastY = -Game.randomRange(196608, 393216);
			Unit missle = Battlefield.allocateUnit(2);
			missle.mode2 = type;
			missle.chooseFrame();
			missle.setPosition(tx << 16, ty << 16);
			missle.dx = lastX;
			missle.dy = lastY;
		}
	}

	private final void resetState() {
		flags |= 0x20;
		costLevel = 10;
		targetIndex = -1;
		animFrame = 3;
		flags &= ~0x40;
		// After this, stats has one element, so reads such as stats[3] or stats[5] throw
		// ArrayIndexOutOfBoundsException.
		stats = new byte[1];
		stats[0] = 0;
		mode = 0;
	}

	private final void setMode(byte mode) {
		if (this.mode == mode)
			return;
		this.mode = mode;
	}

	final boolean checkWormCollision() {
		for (int counter = Battlefield.firstSlot; counter < Battlefield.firstSlot
				+ Battlefield.slotCount; counter++) {
			if (Battlefield.slotActive[counter] == 1
					&& Battlefield.units[counter].type == 1
					&& !Battlefield.units[counter].isDead()) {
				Unit ent = Battlefield.units[counter];

				int x = (posX >> 16) + (bounds[0]);
				int y = (posY >> 16) + (bounds[1]);
				int w = (bounds[2] - bounds[0]);
				int h = (bounds[3] - bounds[1]);

				int ox = (ent.posX >> 16) + (ent.bounds[0]);
				int oy = (ent.posY >> 16) + (ent.bounds[1]);
				int ow = (ent.bounds[2] - ent.bounds[0]);
				int oh = (ent.bounds[3] - ent.bounds[1]);

				// Type 31 returns false at the first live type-1 unit whose stats[3] is nonzero,
				// without checking later slots. Other types test against their box grown by 15 px
				// on every side.
				if (this.type == 31) {
					if (ent.stats[3] != 0)
						return false;
					if (Game.collides(x, y, w, h, ox, oy, ow, oh)) {
						new StringBuffer().append("######## CheckCollisionsWithWorms coin collided with worm:").append(ent.stats[3]).toString();
						return true;
					}
				} else if (Game.collides(x - 15, y - 15, w + 30, h + 30, ox, oy, ow, oh)) {
					return true;
				}
			}
		}
		return false;
	}

	private final void checkCoinCollisions() {

		int x = (posX >> 16) + (bounds[0]);
		int y = (posY >> 16) + (bounds[1]);
		int w = (bounds[2] - bounds[0]);
		int h = (bounds[3] - bounds[1]);

		for (int counter = Battlefield.firstSlot; counter < Battlefield.firstSlot
				+ Battlefield.slotCount; counter++) {
			if (Battlefield.slotActive[counter] == 1) {
				Unit ent = Battlefield.units[counter];
				// This skips the level's own unit, this unit itself, and units already made
				// aggressive. Each unit can therefore be triggered only once.
				if (ent != null && ent.type == 1 && !ent.isDead() &&
						ent.index != Game.level.index &&
						ent != this && ent.aggressive == false)
				{
					int ox = (ent.posX >> 16) + (ent.bounds[0]);
					int oy = (ent.posY >> 16) + (ent.bounds[1]);
					int ow = (ent.bounds[2] - ent.bounds[0]);
					int oh = (ent.bounds[3] - ent.bounds[1]);

					if (Game.collides(x, y, w, h, ox, oy, ow, oh)) {
						ent.active = true;
						ent.aggressive = true;
						ent.counters2[9] = 5;
						ent.setState(72);
						Game.lastHitId = ent.index;
					}
				}
			}
		}
		// Remove the unit once it leaves the map.
		if (posX < 0 || posX >> 16 > Battlefield.mapWidth || posY >> 16 > Battlefield.mapHeight || posY >> 16 < 0)
			Battlefield.removeUnit(index);
	}

	private static final void killWormSprites() {
		// Scans a fixed 150 slots, and every one of them must hold a unit.
		for (int counter = 0; counter < 150; counter++) {
			if (Battlefield.units[counter].type == 18) {
				Battlefield.removeUnit(Battlefield.units[counter].index);
			}
		}
	}
}
