package unnamed;

/**
 * 战场上的单位。
 * 坐标 posX/posY 为 16.16 定点数（posX >> 16 即为像素）。
 */
public final class Unit implements Actor {

	int type;
	int index;
	int costLevel;
	int flags;
	int posX;          // 16.16 定点坐标
	int posY;
	int speed;
	long lastTime;
	private long animTime;
	byte[] stats;
	int[] counters2;
	byte[] bounds = new byte[4];   // 碰撞盒四边（相对 posX >> 16 / posY >> 16）
	byte mode;
	private byte secondaryMode;
	int health;
	boolean visible;
	private int phase;
	boolean active;
	static int nextId = 0;
	static int globalCounter = 0;
	private int targetIndex = -1;
	private static int accumulator;
	static int targetX;
	static int targetY;
	static boolean paused;
	static Unit bonusSprite;
	static Unit followTarget;
	private static int loopIndex;
	static int direction = 1;
	private static long deadline;
	private int actionCounter = 0;
	static int mapWidth = 0;
	int animationId;
	static byte lastKey = 0;
	private static boolean aggressive2 = false;
	private static boolean hasStarted = false;
	static boolean gameOver = false;
	private static long timeout = 2000L;
	private static int lastSpawnIndex = -1;
	static int firstIndex = 0;
	static int slotCount = 0;
	static boolean paused3 = false;
	static int counter = 0;
	private static int currentIndex = -1;
	static long startTime = 0L;
	int dx;            // 每帧位移增量 X（16.16 定点）
	int dy;            // 每帧位移增量 Y（16.16 定点）
	private int animMaskB;
	boolean visible2;
	private int carriedCount = 0;

	/**
	 * 执行一个攻击/技能指令。
	 *
	 * @param attackType 攻击类型。
	 */
	private void runOrder(int attackType) {
		// stats[9] marks the order as already fired. It is set below before any spawning, so a
		// second call does nothing.
		if (stats[9] == 1) {
			return;
		}
		stats[20] = 10;
		stats[9] = 1;

		game.awaitingOrder = false;
		// counters2[5] is a 16.16 fraction of 180 degrees: 32768 (0.5) gives 32768*180>>16 = 90
		// degrees.
		int degree = counters2[5] * 180 >> 16;
		if (attackType == 30) {
			degree += game.randomBetween(-20, 20);
		}
		int attackDistance = game.attackRange(attackType);
		if (game.isPoweredAttack(attackType)) {
			// The long product keeps the multiply from overflowing. The accumulator is a 16.16
			// factor and the result is then divided by 100: with the 327680 (5.0) set by
			// prepareAttack, the range becomes 5% of attackRange.
			attackDistance = (int) ((long) attackDistance * accumulator >> 16) / 100;
		}
		int cos = game.cos(degree);
		int sin = game.sin(degree);
		int L = defaultOffsetFor(attackType);
		// stats[5] multiplies only the X parts, so a negative value mirrors the offset
		// horizontally while Y keeps its sign.
		int Wbz = stats[5] * (int) ((long) L * cos >> 16);
		int Hbz = (int) ((long) L * sin >> 16);

		int sX = stats[5] * (int) ((long) attackDistance * cos >> 16);
		int sY = (int) ((long) attackDistance * sin >> 16);
		int BaseY = getAdjustedY();
		int pX = posX + Wbz;
		int pY = BaseY + Hbz;
		Unit spawned;

		switch (attackType) {
			case 0:
				spawned = battlefield.findNearestUnit(5);
				spawned.setPosition(pX, pY);
				spawned.setAnimation(7);
				spawned.setFrame(1);
				spawn(pX, pY, sX, sY, (byte) 0, true);
				break;
			case 1:
				spawn(pX, pY, sX, sY, (byte) 1, true);
				break;
			case 4:
				spawned = battlefield.findNearestUnit(13);
				// 786432 is 12<<16. Since + binds tighter than >>, the whole sum is truncated to a
				// whole pixel by >> 16 << 16.
				spawned.setPosition(pX + sX + stats[5] * 786432 >> 16 << 16, pY + sY >> 16 << 16);
				spawned.dx = 0;
				spawned.dy = 0;
				spawned.animMaskB = 16384;
				spawned.initMotion();
				spawned.lastTime = clock.now();
				spawned.stats[0] = 1;
				spawned.forceMode((byte) 3);
				game.notifyAttack(4);
				break;
			case 5:
			case 11:
				if (attackType == 5) {
					game.notifyAttack(5);
					aggressive2 = false;
				} else {
					game.notifyAttack(11);
					aggressive2 = true;
				}

				battlefield.clearFollow();

				// 如果存在旧的图标则移除
				if (bonusSprite != null) {
					battlefield.removeUnit(bonusSprite.index);
					bonusSprite = null;
				}

				bonusSprite = battlefield.findNearestUnit(4);
				bonusSprite.setPosition(targetX << 16, targetY << 16);
				bonusSprite.setAnimation(11);
				paused = true;

				int cosLen = game.cos(45);
				int sinLen = game.sin(45);
				int verticalOffset = ((targetY - -60) * (int) (((long) cosLen << 16) / sinLen) >> 16) + 76;

				if (attackType == 11) {
					verticalOffset -= 150;
				}

				// 先生成除中心（3）以外的各段，loopIndex 在选择指令时归零
				while (loopIndex < 5) {
					if (3 != loopIndex) {
						animateStep(loopIndex, sinLen, cosLen, sX, sY, verticalOffset);
					}
					loopIndex++;
				}

				animateStep(3, sinLen, cosLen, sX, sY, verticalOffset);
				break;
			case 6:
				spawned = battlefield.findNearestUnit(5);
				spawned.setPosition(pX, pY);
				spawned.setAnimation(7);
				spawned.setFrame(1);
				spawn(pX, pY, sX, sY, (byte) 5, true);
				game.notifyAttack(6);
				break;
			case 7:
				spawn(pX, pY, sX, sY, (byte) 6, true);
				break;
			case 10:
				game.lastAttackFrame = game.frameCount;
				Unit horse = battlefield.findNearestUnit(11);
				horse.setPosition(pX + sX >> 16 << 16, pY + sY >> 16 << 16);
				battlefield.clearFollow();
				battlefield.followUnit(horse.index);
				horse.stats[2] = 0;
				game.trackedUnit = horse;
				game.notifyAttack(10);
				break;
			case 12:
			case 30:
				// A zero step would never leave the map or hit anything, so this early exit keeps
				// the ray loop below from running forever.
				if (sX == 0 && sY == 0) {
					break;
				}
				spawned = battlefield.findNearestUnit(5);
				// nextId and globalCounter are added to the camera position, so the marker is
				// placed relative to the view, not the ray start.
				spawned.setPosition(nextId + battlefield.cameraX << 16, globalCounter + battlefield.cameraY << 16);
				spawned.setAnimation(7);
				spawned.setFrame(1);
				// 沿射线逐步前进，直到出界、碰到障碍或命中单位
				while (true) {
					pX += sX;
					pY += sY;
					int bx = pX >> 16;
					int by = pY >> 16;
					// The bounds are inclusive, so a step landing exactly on mapWidth or mapHeight
					// still gets tested.
					if (bx < 0 || bx > battlefield.mapWidth || by < 0 || by > battlefield.mapHeight) {
						break;
					}
					if (battlefield.isBlocked(bx, by, 2, 2)) {
						performMappedAction(attackType, bx, by);
						break;
					}
					boolean hit = false;
					for (int i = battlefield.firstSlot; i < battlefield.firstSlot + battlefield.slotCount; i++) {
						if (battlefield.slotStates[i] == 1) {
							Unit u = battlefield.units[i];
							if (u == this) {
								continue;
							}
							if (u.type == 1 && !u.isDead()) {
								if (game.hitsRect((u.posX >> 16) + u.bounds[0], (u.posY >> 16) + u.bounds[1], u.bounds[2] - u.bounds[0],
										u.bounds[3] - u.bounds[1], bx, by, 3)) {
									performMappedAction(attackType, bx, by);
									hit = true;
									break;
								}
							}
						}
					}
					if (hit) {
						break;
					}
				}
				break;
			case 13:
				spawn(pX, pY, sX, sY, (byte) 11, true);
				break;

			case 14:
				if (beginInteract(targetX << 16, targetY << 16)) {
					bonusSprite = battlefield.findNearestUnit(4);
					if (game.selectedUnit.stats[12] == 1) {
						paused = false;
						bonusSprite.setPosition(targetX << 16, targetY << 16);
						bonusSprite.setAnimation(11);
					}
					break;
				}
				// Returning here skips advanceOrder and the action count, so the failed
				// interaction uses no action.
				if (game.selectedUnit.stats[12] != 1) {
					applyCommand((byte) 40);
					return;
				}
				break;
			case 15:
				spawnEffectAt((pX >> 16) + (stats[5] << 2), pY >> 16, 12);
				break;
			case 16:
				game.lastAttackFrame = game.frameCount;
				spawned = battlefield.findNearestUnit(11);
				spawned.setPosition(pX + sX >> 16 << 16, pY + sY >> 16 << 16);
				battlefield.clearFollow();
				battlefield.followUnit(spawned.index);
				spawned.stats[2] = 1;
				game.trackedUnit = spawned;
				game.notifyAttack(16);
				break;
			case 17:
				if (!hasStarted) {
					counters2[3] = targetX << 16;
					counters2[4] = targetY << 16;
					game.setGameState(2);
					battlefield.setInputMode(3);
					deadline = clock.now();
					bonusSprite = battlefield.findNearestUnit(4);
					bonusSprite.setPosition(targetX << 16, targetY << 16);
					bonusSprite.setAnimation(11);
					paused = false;
					hasStarted = true;
					game.notifyAttack(17);
					changeMode((byte) 30);
				}
				break;
			case 18:
				spawned = battlefield.findNearestUnit(33);
				spawned.setPosition(battlefield.units[game.selectedIndex].posX + battlefield.units[game.selectedIndex].stats[5] * (10 << 16),
						battlefield.units[game.selectedIndex].posY);
				for (int i = battlefield.firstSlot; i < battlefield.firstSlot + battlefield.slotCount; i++) {
					if (battlefield.slotStates[i] == 1) {
						Unit u = battlefield.units[i];
						if (u != null && !u.isDead()) {
							u.stats[27] = 1;
						}
					}
				}
				battlefield.teamTargets[stats[3]] = spawned.index;
				changeMode((byte) 2);
				game.notifyAttack(18);
				break;
			case 19:
				spawn(pX, pY, sX, sY, (byte) 15, true);
				break;
			case 21:
				int effectX = pX + (stats[5] << 2);
				spawnEffectAt(effectX >> 16, pY >> 16, 16);
				break;
			case 22:
				game.lastAttackFrame = game.frameCount;
				game.trackCounter = 0;
				spawned = battlefield.findNearestUnit(24);
				spawned.setPosition((pX + sX >> 16) + stats[5] * 20 << 16, pY + sY >> 16 << 16);
				battlefield.resetView();
				battlefield.followUnit(spawned.index);
				spawned.stats[2] = 0;
				game.trackedUnit = spawned;
				game.notifyAttack(22);
				break;
			case 23:
				game.lastAttackFrame = game.frameCount;
				if ((spawned = battlefield.findNearestUnit(23)) != null) {
					int tx = pX + sX >> 16;
					int ty = pY + sY >> 16;
					targetX = posX;
					targetY = posY;
					spawned.setPosition((tx << 16) + stats[5] * 20, ty << 16);
					spawned.dx = sX;
					spawned.dy = sY;
					battlefield.clearFollow();
					battlefield.followUnit(spawned.index);
					game.trackedUnit = spawned;
					carriedCount = 0;
				}
				break;
			case 25:
				spawn(pX, pY, sX, sY, (byte) 17, true);
				break;
			case 27:
				game.lastAttackFrame = game.frameCount;
				spawned = battlefield.findNearestUnit(26);
				spawned.setPosition(pX + (stats[0] == 1 ? -sX : sX) >> 16 << 16, pY + sY >> 16 << 16);
				battlefield.resetView();
				battlefield.followUnit(spawned.index);
				spawned.stats[2] = 0;
				break;
			case 28:
				counters2[3] = targetX << 16;
				counters2[4] = targetY << 16;
				game.setGameState(2);
				battlefield.setInputMode(3);
				deadline = clock.now();
				paused = false;
				changeMode((byte) 31);
				game.notifyAttack(28);
				break;
			case 31:
				battlefield.findNearestUnit(15).setPosition(pX + sX + stats[5] * 786432 >> 16 << 16, pY + sY >> 16 << 16);
				break;
			default:
				break;
		}
		// Type 30 does not advance the order. That lets it repeat, and it also never counts as an
		// action below.
		if (attackType != 30) {
			advanceOrder();
		}
		if (stats[3] != -1 && stats[15] != -1 && attackType != 30 && attackType != 14
				&& attackType != 12 && game.orderUses[stats[3]][stats[15]] != -1) {
			if (game.actionsTaken == 0 || battlefield.unlimitedMoves) {
				releaseSlot();
			}
		}

		// Actions taken during simulation are not counted.
		if (attackType != 30 && attackType != 14 && !game.simulating) {
			game.actionsTaken++;
		}
		// 技能次数已用完：同阵营使用该技能的单位一并清除
		if (stats[15] != -1 && game.orderUses[stats[3]][stats[15]] == 0) {
			for (int i = battlefield.firstSlot; i < battlefield.firstSlot + battlefield.slotCount; i++) {
				if (battlefield.slotStates[i] == 1) {
					Unit u = battlefield.units[i];
					if (u != null && u.type == 1 && !u.isDead() && u.stats[3] == stats[3] && u.stats[15] == stats[15]) {
						u.stats[15] = -1;
					}
				}
			}
			stats[15] = -1;
		}
	}

	/**
	 * 设置动画状态，并按状态清除或设置 0x40 标记位。
	 */
	final void setState(int nv) {
		// When the animation is unchanged, this returns before flag 0x40 is touched.
		if (animationId == nv) {
			return;
		}
		setFrame(nv);
		switch (nv) {
			case 1:
			case 4:
			case 8:
			case 12:
			case 20:
			case 21:
			case 24:
			case 26:
			case 27:
			case 28:
			case 29:
			case 30:
			case 31:
			case 32:
			case 33:
			case 34:
			case 35:
			case 36:
			case 37:
			case 39:
			case 49:
			case 56:
			case 60:
			case 61:
			case 70:
			case 71:
			case 75:
			case 76:
			case 77:
				// The listed states clear 0x40, and every other state sets it.
				flags &= ~0x40;
				return;
			default:
				flags |= 0x40;
				break;
		}
	}

	/**
	 * 绘制单位的图标。
	 *
	 * @param spriteId      图标编号（1000 表示使用默认图标）。
	 * @param x             x 坐标。
	 * @param y             y 坐标。
	 * @param drawToMiniMap 为 true 时按图标编号选择样式，否则按阵营选择。
	 */
	private void drawSprite(int spriteId, int x, int y, boolean drawToMiniMap) {
		if (game.isDrawingSuppressed()) {
			return;
		}

		// When stats[25] is 1, the icon is drawn 30 pixels higher.
		int screenY = y - ((stats[25] == 1) ? 30 : 0);

		game.iconSprite.reset();
		if (spriteId == 1000) {
			game.iconSprite.setImage(Actor.FALLBACK_IMAGE);
		} else {
			game.iconSprite.setImage(spriteId);
		}
		if (drawToMiniMap) {
			// On the minimap, sprite ids up to 20 use the side-1 style and larger ones use the
			// side-2 style.
			if (spriteId <= 20) {
				game.drawIcon(game.iconSprite, x, screenY, 33, game.styleSide1);
			} else {
				game.drawIcon(game.iconSprite, x, screenY, 33, game.styleSide2);
			}
		} else {
			if (game.simulating) {
				return;
			}

			switch (stats[3]) {
				case 0:
					game.drawIcon(game.iconSprite, x, screenY, 33, game.styleSide0);
					break;
				case 1:
					game.drawIcon(game.iconSprite, x, screenY, 33, game.styleSide1);
					break;
				case 2:
					game.drawIcon(game.iconSprite, x, screenY, 33, game.styleSide2);
					break;
				default:
					game.drawIcon(game.iconSprite, x, screenY, 33, game.styleSide0);
					break;
			}
		}
	}

	/**
	 * 受到伤害后，应用伤害值与相关状态的变更。
	 */
	private void applyDamage(int attackType, int health2) {

		// In missions 18 and 19, damage and all its side effects are ignored.
		if (game.currentMission() == 18 || game.currentMission() == 19) {
			return;
		}
		if (game.selectedUnit.stats[12] == 1 && stats[12] == 1) {
			game.specialHit = true;
		}

		if (!game.alertShown && !sameSide(stats[3], game.selectedUnit.stats[3])
				&& game.alertTarget != -1) {
			game.alertShown = true;
			if (game.selectedUnit.index != index && game.selectedUnit.stats[15] != 24) {
				if (game.selectedUnit.stats[12] == 1 && stats[12] == 1) {
					game.alertDouble = true;
					game.alertType = 2;
				} else {
					game.alertDouble = false;
					game.alertType = 2;
				}
			} else {
				game.alertShown = false;
			}
		}
		if (index == game.selectedUnit.index && !game.turnLocked && (stats[15] == 30 || stats[15] == 12)) {
			if (game.actionsTaken <= game.selectedUnit.getMoveCost() - 1) {
				releaseSlot();
				battlefield.refresh();
			}
		}

		// Type 12 replaces the damage with half the current health, at least 1. For example,
		// health 1 gives 0, which becomes 1. Difficulty 3 always forces 1.
		if (attackType == 12) {
			health2 = health / 2;
			if (game.difficulty == 3) {
				health2 = 1;
			}
			if (health2 == 0) {
				health2 = 1;
			}
			setState(38);
			changeMode((byte) 33);
		}

		// This comes after the type-12 branch, so difficulty 4 cancels every damage, including
		// that one.
		if (game.difficulty == 4) {
			health2 = 0;
		}
		// Damage is only accumulated in counters2[9] here. health itself is not changed.
		counters2[9] += health2;

		// When the selected unit is hit, its remaining moves are used up and the turn ends, unless
		// moves are unlimited.
		if (game.selectedUnit.index == index && !battlefield.unlimitedMoves) {
			game.actionsTaken = getMoveCost();
			game.turnEnded = true;
			if (!game.turnLocked) {
				game.setGameState(5);
				battlefield.clearFollow();
			}
		}
	}

	/**
	 * 绘制抛射距离提示点与方向提示图标。
	 *
	 * @param mapx x 坐标。
	 * @param mapy y 坐标。
	 */
	private void drawHealthBar(int mapx, int mapy) {
		if (stats[9] == 1 && game.isPoweredAttack(stats[15])) {
			return;
		}

		int degree = counters2[5] * 180 >> 16;
		int cos = game.cos(degree);
		int sin = game.sin(degree);
		// 4915200 is 75<<16. The final >> 16 turns the offset into pixels.
		int Wbz = stats[5] * (int) (4915200L * cos >> 16) >> 16;
		int Hbz = (int) (4915200L * sin >> 16) >> 16;

		int salut = 0;
		if (stats[9] == 0 && (mode == 4 || mode == 39)) {
			// This is a ceiling division of the accumulator's whole part by 20: 5 gives 1 dot, 41
			// gives 3.
			int number = ((accumulator >> 16) + 20 - 1) / 20;
			for (int i = 0; i < number; i++) {
				game.spriteSets[7].measureFrame(i + 7, 0, 0);
				int rangew12 = game.frameBounds[2] - game.frameBounds[0];
				int L = defaultOffsetFor(stats[15]);
				int dotX = stats[5] * (int) ((long) (L + salut) * cos >> 16) >> 16;
				game.spriteSets[7].drawFrame(i + 7, mapx + dotX, mapy - 12 + ((int) ((long) (L + salut) * sin >> 16) >> 16), 0);
				// Precedence makes this ((w*3)<<16)>>2, which is 0.75 of the frame width in 16.16.
				// For example, width 8 adds 6<<16.
				salut += rangew12 * 3 << 16 >> 2;
			}
		}
		// Directional order 23 gets no arrow.
		if (game.isDirectional(stats[15]) && stats[15] != 23) {
			game.spriteSets[11].drawAnimated(0, game.frameCount / 5 % 4, mapx + Wbz, mapy - 12 + Hbz, 0);
		}
	}

	static boolean isMobileType(int type) {
		if (type >= 11 && type <= 14) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 设置等级，上限为 9。
	 */
	final void setLevel(int level) {
		// Levels of 10 or more are stored as 9. Values below 10, including negatives, are kept as
		// given.
		if (level >= 10) {
			level = 9;
		}
		targetIndex = level;
	}

	static boolean isValidDir(int dir) {
		if (dir >= 0 && dir <= 10) {
			return true;
		}
		return false;
	}

	/**
	 * 获取给定方向与技能对应的图标帧，无图标时返回 -1。
	 */
	static int getIconFrame(int dir, int kind) {
		if (isValidDir(dir)) {
			switch (kind) {
				case -1:
				case 2:
				case 3:
				case 5:
				case 8:
				case 9:
				case 11:
				case 14:
				case 15:
				case 17:
				case 18:
				case 21:
				case 24:
				case 26:
				case 27:
				case 28:
				case 29:
				case 32:
				case 33:
				case 34:
				case 102:
					return -1;
				case 1:
					return dir + 68;
				case 4:
					return 157;
				case 6:
					return dir;
				case 7:
					return dir + 135;
				case 10:
				case 16:
					// This frame cycles over 3 images with the global frame count.
					return 79 + game.frameCount % 3;
				case 12:
					return dir + 11;
				case 13:
					return dir + 198;
				case 19:
					return dir + 209;
				case 22:
					return 182 + game.frameCount % 4;
				case 23:
					return dir + 170;
				case 25:
					return dir + 221;
				case 30:
					return dir + 112;
				case 31:
					return 108;
				default:
					// Each kind without a special case has 11 frames, one for each valid dir from
					// 0 to 10.
					return kind * 11 + dir;
			}
		} else {
			return -1;
		}
	}

	/**
	 * 获取移动花费。
	 */
	final int getMoveCost() {
		if (battlefield.unlimitedMoves) {
			// 10000 stands for an unlimited number of actions. It is compared against
			// actionsTaken.
			return 10000;
		}
		switch (stats[15]) {
			case 12:
				return 2;
			default:
				return 1;
		}
	}

	/**
	 * 为单位选择一个指令，成功时返回 true。
	 */
	final boolean selectOrder(byte order) {
		// These resets run before any check, so a false return still leaves actionsTaken at 0 and
		// bonusSprite removed.
		stats[14] = 0;
		byte previousOrder = stats[15];
		mode = 0;
		game.actionsTaken = 0;
		if (game.isQuickOrder(order)) {
			game.cursorMode = 3;
		}
		if (bonusSprite != null) {
			battlefield.removeUnit(bonusSprite.index);
			bonusSprite = null;
		}
		if (order == 18 && game.isOrderBlocked()) {
			return false;
		}
		// Only a count of exactly 0 rejects the order. The -1 value tested in runOrder passes
		// here.
		if (game.orderUses[stats[3]][order] != 0) {
			stats[15] = order;
			if ((mode == 17 || mode == 25) && order != 24) {
				mode = 1;
			}
			switch (stats[15]) {
				case 0:
				case 1:
				case 7:
				case 13:
				case 25:
					paused = false;
					break;
				case 2:
					stats[16] = 0;
					break;
				case 5:
				case 6:
				case 11:
					targetX = posX >> 16;
					targetY = posY >> 16;
					loopIndex = 0;
					paused = true;
					game.setGameState(3);
					break;
				case 8:
					stats[14] = 1;
					break;
				case 9:
				case 24:
					if (game.simulating) {
						game.selectedUnit.counters2[9] = 0;
					}
					if (bonusSprite != null) {
						battlefield.removeUnit(bonusSprite.index);
						bonusSprite = null;
					}
					paused = true;
					changeMode((byte) 3);
					game.setGameState(13);
					break;
				case 14:
				case 17:
					if (game.selectedUnit.stats[12] == 1) {
						paused = true;
					}
					game.setGameState(3);
					battlefield.setInputMode(1);
					break;
				case 19:
					game.cursorMode = 3;
					break;
				case 20:
					counters2[5] = 32768;
					setState(60);
					break;
				case 21:
					counters2[5] = 32768;
					break;
				case 26:
					counters2[5] = 32768;
					break;
				case 28:
					paused = true;
					visible2 = true;
					counters2[3] = posX >> 16;
					counters2[4] = posY >> 16;
					game.setGameState(3);
					battlefield.setInputMode(1);
					break;
				case 32:
					counters2[5] = 32768;
					setState(62);
					break;
				case 33: {
					byte side = stats[3];
					game.selectedUnit.setChosen(false);
					int chosen = 0;
					// 同阵营中除当前选中单位外的第一个单位被选中，其余取消
					for (int i = battlefield.firstSlot; i < battlefield.firstSlot + battlefield.slotCount; i++) {
						if (battlefield.slotStates[i] == 1) {
							Unit u = battlefield.units[i];
							if (u != null && u.stats[3] == side && !u.isDead()
									&& game.selectedUnit.index != u.index) {
								// Only the first other living unit of the side is chosen. All
								// later ones are cleared.
								if (game.selectedUnit.index != u.index && chosen == 0) {
									chosen = 1;
									u.setChosen(true);
								} else {
									u.setChosen(false);
								}
							}
						}
					}
					advanceOrder();
					game.actionsTaken++;
					game.selectedUnit.releaseSlot();
					game.notifyAttack(33);
					break;
				}
				case 34:
					changeMode((byte) 25);
					break;
				case 35:
					changeMode((byte) 32);
					break;
				case 37:
					// Order 37 keeps the previous order and only raises a request flag.
					stats[15] = previousOrder;
					game.specialRequested = true;
					break;
				default:
					paused = false;
					break;
			}
			// Orders without aiming reset the aim to 32768, which is 90 degrees.
			if (!game.isDirectional(stats[15])) {
				counters2[5] = 32768;
			}
			if (order == 105) {
				battlefield.postEvent((short) 63, this, true);
			} else {
				battlefield.postEvent((short) 63, this, false);
			}
			game.orderChanged = true;
			game.orderTime = clock.now();
			updateOrderAnimation();
			if (game.options[2] == 0) {
				battlefield.refresh();
			}
			return true;
		}
		return false;
	}

	private void updateOrderAnimation() {
		if (clock.hasFlag(10252)) {
			return;
		}
		if (stats[15] == 21) {
			if (game.actionsTaken < getMoveCost()) {
				setState(52);
				return;
			}
		} else if (stats[15] == 15 && game.actionsTaken < getMoveCost()) {
			setState(79);
		}
	}

	final boolean prepareAttack(byte attack) {
		if (!game.canUseAttack(attack)) {
			return false;
		}
		switch (attack) {
			case 0:
			case 1:
			case 7:
			case 13:
			case 19:
			case 25:
				counters2[5] = 32768;
				// 327680 is 5.0 in 16.16.
				accumulator = 327680;
				break;
			default:
				break;
		}
		return true;
	}

	final boolean isDead() {
		// Dead means both bits 0x08 and 0x10 are set, or mode is 13 to 15.
		if ((flags & 0x18) == 24) {
			return true;
		}
		switch (mode) {
			case 13:
			case 14:
			case 15:
				return true;
			default:
				return false;
		}
	}

	/**
	 * 判断单位是否位于屏幕可见范围内。
	 */
	final boolean isOnScreen() {
		int screenX = 0 + (posX >> 16) - battlefield.cameraX;
		int screenY = 0 + (posY >> 16) - battlefield.cameraY;
		// The comparisons are strict, so a unit exactly on pixel 0 or on the screen width or
		// height counts as off screen.
		if (screenX > 0 && screenX < game.screenWidth && screenY > 0 && screenY < game.screenHeight) {
			return true;
		}
		return false;
	}
}
