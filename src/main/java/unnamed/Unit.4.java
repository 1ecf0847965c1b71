package unnamed;

/**
 * Positions and vertical speed are 16.16 fixed point, so 65536 is one pixel and posX >> 16 gives
 * whole pixels.
 */
public final class Unit implements Actor {
	int type;
	int index;
	int costLevel;
	int flags;
	int posX;
	int posY;
	int speed;
	long lastTime;
	byte[] stats;
	short[] counters;
	int[] counters2;
	byte[] scratch = new byte[4];
	byte mode;
	int health;
	private int count;
	private int phase;
	boolean active;
	static int nextId = 0;
	static int sharedCounter = 0;
	boolean aggressive;
	private int targetIndex = -1;
	private static int accumulator;
	static int targetX;
	static int targetY;
	static boolean cursorVisible;
	static Unit player;
	static Unit bonusSprite;
	static int direction = 1;
	static int auxCounter;
	static int fallDamage;
	private static int lastMouseY;
	private int actionCounter = 0;
	private static int ratio = 26 / Unit.divisor;
	static int mapWidth = 0;
	int animation;
	int animationId;
	private int animFrame;
	static byte savedMode = 0;
	static boolean gameOver = false;
	static boolean frozen = false;
	static int kills = 0;
	static int markerX = 0;
	static int markerY = 0;
	static boolean dismissed = false;
	static boolean locked = false;
	static int[] slots = new int[4];
	private static int currentIndex = -1;
	private static int bodyCount = 0;
	private Effect pathTarget;
	private static int hungerCounter = 106;
	private static int gravity = 220;
	int dy;
	private int animMaskA;
	private int animMaskB;
	private static int bonusTimer = 0;
	boolean visible;

	/**
	 * The loop re-runs a transition when a state redirects with continue, and it is left only by
	 * return or break. Units whose type is not 1 never change state here.
	 */
	final void setState(byte newState) {
		while (type == 1) {
			// State 15 is final: once entered, no call leaves it. This also means the teamCounts
			// decrement in case 15 happens only once per unit.
			if (mode == newState || mode == 15) {
				return;
			}
			// Only units whose index lies in activeStart..activeStart+activeCount, both ends
			// included, may change state.
			if (index < Level.activeStart || index > Level.activeStart + Level.activeCount) {
				return;
			}
			// leave the previous state
			switch (mode) {
			case 10:
				visible = false;
				break;
			case 12:
				animMaskB = 13107;
				animMaskA = 43690;
				break;
			case 17:
				speed = 2;
				break;
			case 22:
				advanceOrder();
				releaseSlot();
				Level.rebuildOrder();
				break;
			case 23:
				Game.endSequence();
				break;
			default:
				break;
			}

			mode = newState;
			stats[2] = 0;
			// States 4 and 5 break out of this switch into the shared tail below. Every other
			// state returns or redirects.
			switch (mode) {
			case 1:
				if (Game.viewOnly) {
					switch (phase) {
					case 21:
						Game.showHint(8);
						break;
					default:
						break;
					}
				}

				clearPending();
				if (Game.stage != 14) {
					playAnimation(7);
				}

				if (this != Game.activeUnit && !active) {
					stats[4] = 0;
					counters[0] = (short) Game.randomBetween(40, 280);
					return;
				}

				updateHint();
				return;
			case 2:
				if (Level.syncEnabled) {
					Level.sync(Game.syncValue);
				}
				return;
			case 3:
				// When enough points are already spent, the unit goes to state 0 instead, through
				// the loop.
				if (Game.spentPoints >= getMoveCost()) {
					newState = 0;
					continue;
				}
				stats[9] = 0;
				accumulator = 0;
				if (stats[5] == 1) {
					flags |= 1;
				}
				if (stats[15] == 34 && stats[12] == 1) {
					// This is a nested transition. After it returns, mode is 25. The 35 check
					// below cannot also match, because stats[15] cannot be both 34 and 35.
					setState((byte) 25);
				}
				if (stats[15] == 35 && stats[12] == 1) {
					newState = 32;
					continue;
				}
				return;
			case 4:
				break;
			case 5: {
				int delay;
				if (Game.activeUnit.stats[15] == 12) {
					delay = 2;
				} else {
					delay = 8;
				}
				// This gives 14 when delay is 2 and 44 when delay is 8.
				count = (delay + 1) * 5 - 1;
				break;
			}
			case 7:
				stats[8] = 0;
				// probe the ground below for a fall
				if (Level.castRay(posX, posY, posX, posY + Actor.PROBE_NEAR - 65536, false, 0) == 0) {
					playAnimation(23);
					// This records the Y position where the fall starts. Case 8 measures the drop
					// from it.
					lastMouseY = posY;
					fallDamage = 0;
					if (Level.castRay(posX, posY + Actor.PROBE_NEAR, posX, posY + Actor.PROBE_FAR, false, 0) == 0) {
						stats[8] = 1;
					}
					return;
				}
				playAnimation(21);
				return;
			case 8:
				if (animationId == 24) {
					// Only movement beyond FALL_THRESHOLD counts. An upward move that large gives
					// a non-positive result, which is raised to 1.
					if (Math.abs(posY - lastMouseY) > Actor.FALL_THRESHOLD) {
						int drop;
						if ((drop = posY - lastMouseY) > Actor.FALL_MAX) {
							drop = Actor.FALL_MAX;
						}
						// scale the fall height to a damage of 1..30
						if ((fallDamage = (int) (((long) (drop * 30) << 16) / Actor.FALL_MAX) >> 16) <= 0) {
							fallDamage = 1;
						}
						if (fallDamage > 30) {
							fallDamage = 30;
						}
					} else {
						fallDamage = 0;
					}
					if (stats[8] == 1) {
						playAnimation(38);
						return;
					}
					playAnimation(25);
					return;
				}
				playAnimation(22);
				return;
			case 9:
				if (Level.syncEnabled) {
					Level.sync(Game.syncValue);
				}

				counters2[2] = posY;
				if (stats[7] == 0) {
					playAnimation(3);
					return;
				}
				playAnimation(10);
				return;
			case 10:
				visible = true;
				return;
			case 11:
				playAnimation(12);
				return;
			case 12:
				animMaskB = 21845;
				animMaskA = 13107;
				playAnimation(1);
				counters2[2] = posY;
				return;
			case 13:
				visible = true;
				if (Game.activeUnit != null && Game.activeUnit.stats[12] == 1) {
					if (stats[3] == 0) {
						if (!sameSide(Game.activeUnit.stats[3], stats[3]) && !Game.isDemo()) {
							Game.teamKills++;
						}
					} else if (!Game.isDemo()) {
						Game.enemyKills++;
					}
				}

				if (Game.activeUnit.stats[15] != 24) {
					Game.roundOver = true;
					if (stats[12] == 1) {
						Game.playerWon = true;
						Game.result = 1;
					} else {
						Game.playerWon = false;
						Game.result = 1;
					}
				}

				playAnimation(9);
				return;
			case 14:
				if (!Game.roundOver) {
					Game.roundOver = true;
					if (stats[12] == 1) {
						Game.playerWon = true;
						Game.result = 1;
					} else {
						Game.playerWon = false;
						Game.result = 0;
					}
				}

				visible = true;
				playAnimation(26);
				speed = 6;
				clearPending();
				// 131072 is 2.0 in fixed point.
				dy = 131072;
				if (posY >> 16 > Level.floorY && posY >> 16 < Level.floorY + 10) {
					return;
				}
				return;
			case 15:
				visible = true;
				animation = 6;
				flags &= ~0x40;
				setAnimation(Game.deathAnimations[stats[3]]);
				speed = 2;
				performAction(posX >> 16, posY >> 16, 29);
				active = false;
				aggressive = false;
				counters2[9] = 0;
				Level.spawnEffect((short) 61, this, false);
				Game.teamCounts[stats[3]]--;
				return;
			case 16:
				stats[10] = 1;
				return;
			case 17:
				playAnimation(7);
				speed = 6;
				Game.setState(3);
				return;
			case 18:
				Game.spentPoints++;
				releaseSlot();
				playAnimation(19);
				return;
			case 19:
				playAnimation(53);
				return;
			case 20:
				playAnimation(54);
				return;
			case 21:
				phase = 21;
				playAnimation(45);
				dy = 0;
				// The count changes only when it is neither -1 nor 0. Both of those values are
				// left as they are.
				if (Game.teamItems[stats[3]][8] != -1 && Game.teamItems[stats[3]][8] != 0) {
					Game.teamItems[stats[3]][8]--;
					Game.useItem(this, 8);
				}

				stats[14] = 0;
				return;
			case 22:
				Game.spentPoints++;
				lastTime = Keys.currentTime();
				return;
			case 23:
				phase = 23;
				return;
			case 24:
				if (!Game.isPaused()) {
					gameOver = true;
				}

				setAnimation(Game.downAnimations[stats[3]]);
				flags &= ~0x40;
				return;
			case 25:
				playAnimation(49);
				return;
			case 26:
				Game.spentPoints++;
				releaseSlot();
				playAnimation(71);
				lastTime = Keys.currentTime();
				return;
			case 27: {
				if (stats[15] == 9) {
					setState((byte) 0);
					Game.showHint(9);
					Game.setTimer(450, -1);
					Game.setState(2);
					advanceOrder();
					Game.spentPoints++;
				} else {
					Level.clearTarget();
					playAnimation(41);
					Game.setTimer(450, -1);
				}

				// Any previous bonus sprite is removed first, so at most one exists at a time.
				if (bonusSprite != null) {
					Level.removeActor(bonusSprite.index);
					bonusSprite = null;
				}

				if (Game.activeUnit.stats[12] == 0) {
					targetX = Level.actors[currentIndex].posX;
					targetY = Level.actors[currentIndex].posY;
					player = Level.actors[currentIndex];
				}

				bonusSprite = Level.createActor(4);
				bonusSprite.moveTo(targetX << 16, targetY << 16);
				bonusSprite.selectAnimation(11);
				cursorVisible = false;
				if (stats[15] == 9) {
					player.stats[25] = 1;
					player.stats[26] = 0;
					return;
				}

				Unit marker = Level.createActor(25);
				marker.posX = targetX;
				marker.flags |= 1;
				marker.selectAnimation(3);
				marker.setAnimation(21);
				int height;
				if (Actor.SCREEN_HEIGHT > 220) {
					height = 200;
				} else {
					height = 120;
				}
				// The marker starts 200 pixels above the player on screens taller than 220, and
				// 120 pixels above otherwise.
				marker.posY = player.posY - (height << 16);
				return;
			}
			case 28:
				return;
			case 29:
				playAnimation(46);
				flags &= ~0x40;
				return;
			case 30:
				Game.scrollOffset = 0;
				spawn(counters2[3], 0, -100, 1, (byte) 13, true);
				Game.setState(5);
				Level.setPhase(3);
				bonusTimer = 0;
				return;
			case 31:
				cursorVisible = false;
				spawn(counters2[3], 0, -50, 1, (byte) 21, true);
				Level.setPhase(3);
				cursorVisible = false;
				Game.setState(5);
				return;
			case 32:
				playAnimation(70);
				return;
			case 33:
				if (isReady()) {
					playAnimation(7);
					newState = 1;
					continue;
				}

				return;
			case 34:
				if (Game.activeUnit.stats[12] == 1) {
					Game.notifyRespawn();
				}

				visible = true;
				animation = 0;
				playAnimation(47);
				Level.sendEvent((short) index, (byte) 1, (byte) 20, (byte) 1);
				flags |= 0x40;
				speed = 2;
				active = false;
				aggressive = false;
				counters2[9] = 0;
				stats[24]++;
				// Health after respawn is 10 per respawn, capped at 60. For example, the 3rd
				// respawn gives 30, and the 7th or later gives 60.
				if (stats[24] <= 6) {
					health = stats[24] * 10;
				} else {
					health = 60;
				}

				// This nested call switches to state 1 before findFreePosition runs.
				setState((byte) 1);
				findFreePosition();
				return;
			default:
				return;
			}

			Game.setTimer(450, -1);
			// 327680 is 5.0 in fixed point.
			accumulator = 327680;
			stats[9] = 0;
			// If the move is still affordable, the loop ends here. Otherwise the loop runs again
			// with state 0.
			if (Game.spentPoints < getMoveCost()) {
				break;
			}
			newState = 0;
		}
	}

	final void render(Screen screen) {
		// These are screen coordinates relative to the camera. The low 3 bits of flags select the
		// facing.
		int x = (posX >> 16) - Level.cameraX;
		int y = (posY >> 16) - Level.cameraY;
		int facing = flags & 7;
		SpriteSheet sheet = Game.sheets[animation];
		if (animationId < 0) {
			return;
		}

		if (!Game.viewOnly) {
			if (this != Game.activeUnit && type == 1 || mode == 24) {
				SpriteSheet.setPalette(targetIndex);
			}
		} else if (index != Game.activeUnit.index) {
			SpriteSheet.setPalette(0);
		}

		SpriteSheet.colorIndex = -1;
		if (type == 1) {
			SpriteSheet.colorIndex = stats[15];
		}

		sheet.drawAnimationFrame(animationId, animFrame, x, y, facing);
		if (stats[15] == 23 && mode == 1 && mode == 3 && mode == 4) {
			Game.sheets[2].drawFrame(232, x, y, facing);
		}

		draw: switch (mode) {
		case 1:
		case 3:
		case 38:
			if (stats[15] == 26) {
				// 32768 and 16384 are 0.5 and 0.25 in fixed point, so this picks one of three
				// frames by the size of counters2[5].
				if (counters2[5] > 32768) {
					Game.sheets[0].drawFrame(277, x, y, facing);
				} else if (counters2[5] > 16384) {
					Game.sheets[0].drawFrame(278, x, y, facing);
				} else {
					Game.sheets[0].drawFrame(279, x, y, facing);
				}
			}

			if ((Game.stage != 9 || index == Game.focusIndex || Game.showAll) && Game.getView() != 4 && !Game.isPaused() && (!Game.aiming || Level.actors[Level.selected] != this)) {
				if (Game.displayMode == 4) {
					drawSprite(1000, x, y - 34, false);
				} else if (Game.displayMode == 3) {
					drawSprite(1, x, y - 34, false);
				} else {
					drawSprite(health, x, y - 34, false);
				}
			}

			switch (stats[15]) {
			case 5:
			case 11:
				if (cursorVisible) {
					int frame = direction == -1 ? 2 : 1;
					Game.sheets[11].drawFrame(frame, Level.cursorX - Level.cameraX, Level.cursorY - Level.cameraY, 0);
				}
				// break draw skips the health-bar check after this inner switch. Case 32 uses a
				// plain break, so it still reaches that check.
				break draw;
			case 6:
				if (cursorVisible) {
					int flip = direction == -1 ? 1 : 0;
					Game.sheets[11].drawFrame(0, Level.cursorX - Level.cameraX, Level.cursorY - Level.cameraY, flip);
					break draw;
				}
				if (mode != 3 && mode != 38) {
					break draw;
				}
				drawHealthBar(x, y);
				break draw;
			case 9:
			case 18:
			case 24:
			case 33:
			case 35:
				break draw;
			case 14:
				if (cursorVisible) {
					int flip = direction == -1 ? 1 : 0;
					int frame = 0;
					if (isWithinReach(Level.cursorX << 16, Level.cursorY << 16)) {
						frame = 4;
					}
					Game.sheets[11].drawFrame(frame, Level.cursorX - Level.cameraX, Level.cursorY - Level.cameraY, flip);
				}
				break draw;
			case 17:
			case 28:
				if (cursorVisible) {
					int flip = direction == -1 ? 1 : 0;
					Game.sheets[11].drawFrame(0, Level.cursorX - Level.cameraX, Level.cursorY - Level.cameraY, flip);
				}
				break draw;
			case 20:
				if (!Keys.isHeld(10252)) {
					playAnimation(60);
				}
				break draw;
			case 27:
				if (!Keys.isHeld(10252)) {
					playAnimation(78);
				}
				break draw;
			case 32:
				if (!Keys.isHeld(10252)) {
					playAnimation(62);
				}
				break;
			case 102:
				if (cursorVisible) {
					Game.sheets[11].drawFrame(4, (targetX >> 16) - Level.cameraX, (targetY >> 16) - Level.cameraY, 0);
				}
				break draw;
			default:
				break;
			}

			if (mode != 3 && mode != 38 && mode != 5) {
				break;
			}
			drawHealthBar(x, y);
			break;
		case 4:
		case 5:
			switch (stats[15]) {
			case -1:
			case 5:
			case 8:
			case 9:
			case 11:
			case 14:
			case 17:
			case 18:
			case 24:
			case 28:
			case 29:
			case 33:
			case 102:
				break;
			default:
				drawHealthBar(x, y);
				break;
			}
			break;
		case 17:
			Game.sheets[12].drawFrame(0, Actor.SCREEN_WIDTH / 2, Actor.SCREEN_HEIGHT / 2, 0);
			break;
		case 23:
			drawSprite(counters2[7] >> 16, x, y - 40, true);
			break;
		default:
			break;
		}

		if (mode == 3 && !Keys.isHeld(10252)) {
			switch (stats[15]) {
			case 10:
				Game.sheets[0].drawFrame(281, x, y, facing);
				break;
			case 22:
				Game.sheets[0].drawFrame(280, x, y, facing);
				break;
			default:
				break;
			}
		}

		if (stats[25] == 1 && !isDead()) {
			Game.sheets[3].drawAnimationFrame(22, stats[26], x, y - 50, 0);
			stats[26]++;
			// This cycles stats[26] through frames 0..11.
			stats[26] %= 12;
		}

		if (type == 1) {
			SpriteSheet.setPalette(-1);
		}

		if (Game.viewOnly) {
			return;
		}

		// blinking marker above the unit
		if (((!Game.aiming || Level.actors[Level.selected] != this) && type == 1 && stats[19] == 1 || type == 1 && stats[21] > 0) && (Game.blinkCounter & 1) == 0) {
			Game.sheets[5].drawAnimationFrame(10, Game.animTick % 5, x, y - 65, 0);
		}
	}

	static void handleKeys() {
		if (Keys.isPressed(2052)) {
			// Each press scrolls by a third of scrollRange.
			Game.scrollOffset -= Game.scrollRange / 3;
		}

		if (Keys.isPressed(8200)) {
			Game.scrollOffset += Game.scrollRange / 3;
		}

		if (Keys.isPressed(32)) {
			restart();
		}

		if (Keys.isPressed(8912960)) {
			frozen = false;
			gameOver = false;
			// playTime and levelIndex are saved and written back after Game.setState(5), so they
			// keep the values they had before that call.
			long playTime = Game.playTime;
			int levelIndex = Game.levelIndex;
			Game.setState(5);
			Game.playTime = playTime;
			Game.levelIndex = levelIndex;
			// This branch sets scrollOffset from kills and skips the clamping below.
			Game.scrollOffset = kills;
			Game.setMenu(7);
			Game.menuOpen = false;
		} else {
			// This keeps scrollOffset within ±(scrollRange - 10).
			if (Game.scrollOffset > Game.scrollRange - 10) {
				Game.scrollOffset = Game.scrollRange - 10;
			}

			if (Game.scrollOffset < -(Game.scrollRange - 10)) {
				Game.scrollOffset = -Game.scrollRange + 10;
			}

		}
	}

	/**
	 * This does the same as the key path in handleKeys, except that it does not set scrollOffset.
	 */
	public static void restart() {
		frozen = false;
		gameOver = false;
		long playTime = Game.playTime;
		int levelIndex = Game.levelIndex;
		Game.setState(5);
		Game.playTime = playTime;
		Game.levelIndex = levelIndex;
		Game.setMenu(7);
		Game.menuOpen = false;
	}
}
