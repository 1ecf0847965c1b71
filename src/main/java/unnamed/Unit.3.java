package unnamed;

public final class Unit implements Actor
{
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
	
	byte mode;
	
	private byte mode2;
	
	int health;
	
	boolean active;
	
	static int nextId = 0;
	
	static boolean paused;
	
	static int direction = 1;
	
	static int spawnCount;

	private static int lastCheck = 0;
	
	private static boolean bonus = false;
	
	int animation;
	
	int animationId;
	
	private int animFrame;
	
	private int frameCount;
	
	private static int DEATH_CHANCE = 2000;
	
	private static long COOLDOWN_TIME = 2000;
	
	static int firstIndex = 0;
	
	static int slotCount = 0;
	
	static int counter = 0;
	
	static int frameB = 0;
	
	private static int currentIndex = -1;
	
	static long startTime = 0L;
	
	private Task pathTarget;
	
	private int chosenSlot;
	
	private static int colorSlot = 3;
	
	int dx;
	
	int dy;
	
	static void spawn(int u, int y, int id, int angle, byte goal, boolean pause)
	{
		Unit unit = Battlefield.createUnit(2);
		unit.mode2 = goal;
		unit.chooseFrame();
		unit.dx = id;
		unit.dy = angle;
		unit.setPosition(u, y);
		if (pause)
		{
			Battlefield.addToScene(unit.index);
		}
		
		return;
	}

	final void advance(int amount, int h)
	{
		int i;
		
		switch (type)
		{
			case 1:
				{
					// Flag bits 0x18 make the unit ignore damage.
					if ((flags & 0x18) == 0 && !isDead())
					{
						applyDamage(amount, h);
						// enemyHit is set only when the damaged unit is on a different side from
						// the selected unit and is not the player.
						if (Game.selectedIndex != -1 && !sameSide(stats[3], Battlefield.units[Game.selectedIndex].stats[3]) && Game.player != null && this != Game.player)
						{
							Game.enemyHit = true;
							return;
						}
					}
					break;
				}
			case 13:
			case 27:
				{
					return;
				}
			case 12:
				{
					health -= amount;
					if (health <= 0)
					{
						health = 0;
						return;
					}
					break;
				}
			case 33:
				{
					i = amount;
					health -= i;
					if (health <= 0)
					{
						health = 0;
						return;
					}
					break;
				}
			case 9:
				{
					health = 0;
					Battlefield.removeUnit(index);
					return;
				}
			case 14:
				{
					health = 0;
					Battlefield.removeUnit(index);
					break;
				}
			case 19:
				{
					if ((flags & 0x18) != 0)
					{
						return;
					}
					else
					{
						setAnimation(0);
						animationId = -1;
						setFrame(stats[1]);
						updateSprite();
						health = 0;
						// 0x40 is set after health hits zero and the death frame is shown.
						flags |= 0x40;
						return;
					}
				}
			default:
				break;
		}
	}
	
	final int classifyTarget()
	{
		// Probes one pixel (65536) below the current position.
		if (type == 27 && !canMoveTo(posX, posY + 65536))
		{
			return index;
		}
		
		if (type == 28)
		{
			Battlefield.addToScene(index);
			return 5;
		}
		
		// Checks run in order and the first match wins. The selected type 1 unit in aim mode gets
		// 1 before the later type 1 test can give 3.
		if (type == 1 && Game.aimMode && Game.selectedIndex == index)
		{
			switch (mode)
			{
				case 2:
				case 7:
				case 10:
				case 11:
				case 12:
				case 21:
				case 23:
					return 1;
				default:
					break;
			}
		}
		
		if (type == 11 || type == 20 || (type == 2 && mode2 != 22) || type == 23 || type == 24 || type == 26 || type == 15)
		{
			return 2;
		}
		
		if (type == 1)
		{
			switch (mode)
			{
				case 7:
				case 10:
				case 11:
				case 12:
				case 13:
				case 14:
					return 3;
				default:
					break;
			}
		}
		
		if (type == 13)
		{
			if ((mode == 2) || mode == 1 || (Math.abs(dx) > 0) || (Math.abs(dy) > 0))
			{
				return 4;
			}
		}
		
		if (Game.highlightIndex != -1 && Game.highlightIndex == index)
		{
			if (Battlefield.units[Game.highlightIndex].type == 1)
			{
				if (Battlefield.units[Game.highlightIndex].counters2[9] > 0)
				{
					return 6;
				}
			}
		}
		
		return 200;
	}
	
	private void updateMovement2()
	{
		boolean flag;
		Unit thisUnit;
		int i;
		if (Game.player.stats[12] == 0)
		{
			flag = false;
			thisUnit = this;
			for (i = Battlefield.unitStart; i < Battlefield.unitStart + Battlefield.unitCount; i++)
			{
				if (Battlefield.unitStates[i] == 1)
				{
					Unit u = Battlefield.units[i];
					if (u != null)
					{
						if (u.type != 1 || u.isDead())
						{
							continue;
						}
						
						if (u.stats[3] != 0)
						{
							continue;
						}
						
						// Positions are 16.16 fixed point. This skips units 10 or more pixels away
						// horizontally.
						if (10 <= Math.abs(u.posX - thisUnit.posX) >> 16)
						{
							continue;
						}
						
						flag = true;
						break;
					}
				}
			}
			
			if (flag)
			{
				performAction(this.posX >> 16, posY >> 16, 9);
			}
		}
		else if (type == 11)
		{
			if (Game.frameCounter - Game.lastActionFrame > 6 && Clock.wasPressed(4112))
			{
				if (stats[2] == 0)
				{
					performAction(this.posX >> 16, posY >> 16, 9);
					return;
				}
				else if (stats[2] == 1)
				{
					Unit launched = Battlefield.createUnit(20);
					int u = this.posX;
					// 1572864 is 24 pixels in 16.16, so the launched unit starts 24 pixels above
					// this one.
					int y = posY - 1572864;
					Game.launchStarted = true;
					launched.setPosition(u,y);
					Battlefield.addToScene(launched.index);
					launched.stats[2] = 1;
					// Removed only after the replacement is placed and in the scene; from here on
					// the camera follows the launched unit.
					Battlefield.removeUnit(index);
					Game.followedUnit = launched;
					Game.aimMode = false;
					Game.lastActionFrame = Game.frameCounter;
					return;
				}
			}
		}
		
		if (type == 20 && stats[2] == 1)
		{
			// Same 6-frame gap as the launch press, so one press cannot both launch and fire.
			if (Clock.wasPressed(4112) && Game.frameCounter - Game.lastActionFrame > 6)
			{
				stats[2] = 2;
				dx = 0;
				dy = 0;
				animFrame = 79;
				Battlefield.beginFlight();
				Game.lastActionFrame = Game.frameCounter;
				return;
			}
			boolean flag6 = Clock.isHeld(2565);
			boolean flag7 = Clock.isHeld(40970);
			if (posY > 0)
			{
				bonus = false;
			}
			// bonus latches the first frame spent above y 0, so lastCheck marks when the unit went
			// off the top.
			if (posY < 0)
			{
				if (!bonus)
				{
					lastCheck = Game.frameCounter;
					bonus = true;
				}
			}
			// More than 24 frames above the top ends the flight.
			if (posY < 0 && Game.frameCounter - lastCheck > 8 * 3)
			{
				bonus = false;
				endAction(false);
				return;
			}
			// the aim angle swings back and forth between 0 and 65536, flipping the side at each end
			if (stats[0] == 1)
			{
				if (flag6)
				{
					// 3640 is about 10 degrees once scaled by 180 >> 16.
					counters2[2] += 3640;
				}
				if (flag7)
				{
					counters2[2] -= 3640;
				}
				// Going past an end reflects back into range and flips the side. 70000 becomes
				// 61072, and -3000 becomes 3000.
				if (counters2[2] > 65536)
				{
					stats[0] = (byte) -1;
					counters2[2] = 131072 - counters2[2];
				}
				else if (counters2[2] < 0)
				{
					stats[0] = (byte) -1;
					counters2[2] = -counters2[2];
				}
			}
			else if (stats[0] == -1)
			{
				if (flag6)
				{
					counters2[2] -= 3640;
				}
				if (flag7)
				{
					counters2[2] += 3640;
				}
				if (counters2[2] > 65536)
				{
					stats[0] = (byte) 1;
					counters2[2] = 131072 - counters2[2];
				}
				else if (counters2[2] < 0)
				{
					stats[0] = (byte) 1;
					counters2[2] = -counters2[2];
				}
			}
			// counters2[2] runs 0..65536 and maps to 0..180 degrees, so 32768 gives 90. The
			// products below use long because 393216 times a sine can overflow int.
			i = counters2[2] * 180 >> 16;
			int ang1 = Game.sin(i);
			int ang2 = Game.cos(i);
			// 393216 is 6 in 16.16; stats[0] (1 or -1) picks the horizontal side.
			dx = stats[0] * (int) ((393216L * ang1) >> 16);
			dy = (int) ((393216L * ang2) >> 16);
			// Four frame pairs across the swing plus a two-frame flicker. 65536 gives 147/148,
			// 32768 gives 151/152 and 0 gives 155/156.
			int frame = 147 + (4 - ((counters2[2] << 2) / 65536)) * 2 + Game.frameCounter % 2;
			if (stats[0] == 1)
			{
				flags |= 1;
			}
			else
			{
				flags &= ~1;
			}
			animFrame = frame;
		}
	}
	
	final void draw(Path ctx)
	{
		int anm;
		int u = 0 + (posX >> 16) - Battlefield.cameraX;
		int y = 0 + (posY >> 16) - Battlefield.cameraY;
		
		if (type == 0 || (flags & 0x10) != 0)
		{
			return;
		}
		Overlay.bind(ctx);
		Animation.bind(ctx);
		Animation ani = Game.animations[animation];
		// The low three flag bits are the draw mode passed to every drawFrame call.
		int m = flags & 0x07;
		
		switch (type)
		{
			case 1:
			{   
				render(ctx);
				return;
			}
			case 2:
			case 25:
			{
				// No break here: types 2 and 25 fall into default. Moving right with mode2 22
				// forces the mirror bit.
				if (mode2 == 22 && dx > 0)
				{
					m = 1;
				}
			}
			default:
			{
				if (animation > 0)
				{
					if (animationId >= 0)
					{
						ani.drawSequenceFrame(animationId, animFrame, u, y, m);
					}
					else
					{
						ani.drawFrame(animFrame, u, y, m);
					}
				}
				break;
			}
			case 17:
			case 7:
			{
				return;
			}
			case 4:
			{
				ani.drawFrame(4, u, y, m);
				break;
			}
			case 11:
			case 20:
			{
				ani.drawFrame(animFrame, u, y, m);
				break;
			}
			case 23:
			case 28:
			{
				return;
			}
			case 15:
			{
				ani.drawFrame(animFrame, u, y, m);
				return;
			}
			case 19:
			{
				u = 0 + (posX >> 16) - Battlefield.cameraX;
				y = 0 + (posY >> 16) - Battlefield.cameraY;
				m = flags & 0x7;
				ani = Game.animations[animation];
				ani.drawSequenceFrame(animationId, animFrame, u, y, m);
				break;
			}
			case 26:
			{
				ani.drawFrame(animFrame, u, y, m);
				break;
			}
			case 10:
			{
				if (!Game.hudHidden && !Game.isPaused())
				{
					// HUD text goes to the HUD layer, not ctx, and is hidden while paused.
					Overlay.bind(Game.hudLayer);
					switch (counters2[0])
					{
						case 3:
						{
							Game.textBuffer.clear();
							Game.textBuffer.append(anm = counters2[1]);
							Game.drawText(Game.textBuffer, u - 25, y + 17, 24);
							Game.animations[10].drawFrame(25, u, y + 33, 0);
							break;
						}
						case 0:
						{
							Game.textBuffer.clear();
							Game.textBuffer.append(" + ");
							if (Game.difficulty == 3)
							{
								Game.textBuffer.append(1);
							}
							else
							{
								Game.textBuffer.append(25);
							}
							Game.drawText(Game.textBuffer, u - 25, y, 24);
							Game.animations[10].drawFrame(26, u, y + 15, 0);
							break;
						}
						case 1:
						{
							Game.textBuffer.clear();
							Game.textBuffer.append(" - ");
							Game.textBuffer.append(anm = counters2[1]);
							Game.drawText(Game.textBuffer, u - 25, y, 24);
							Game.animations[10].drawFrame(26, u, y + 15, 0);
							break;
						}
						case 2:
						{
							// itemName is only called for indices 0..35.
							if (counters2[1] >= 36 || counters2[1] < 0)
							{
								break;
							}
							Game.textBuffer.clear();
							Game.textBuffer.append("+ 1X|");
							Game.textBuffer.append(Game.itemName(anm = counters2[1]));
							Game.drawTextAligned(Game.textBuffer, u, y, 100, 1);
							Game.animations[1].drawFrame(anm, u, y + -15, 0);
							break;
						}
						case 4:
						{
							Game.textBuffer.clear();
							if (counters2[1] < 0)
							{
								Game.textBuffer.append(" - ");
								Game.textBuffer.append(" ");
								Game.textBuffer.append(-1 * counters2[1]);
							}
							else
							{
								Game.textBuffer.append(" + ");
								Game.textBuffer.append(" ");
								Game.textBuffer.append(counters2[1]);
							}
							Game.drawText(Game.textBuffer, u - 25, y, 24);
							Game.animations[10].drawFrame(26, u, y + 15, 0);
						}
						default:
							break;
					}
				}
				break;
			}
			case 200:
			{
				animation = 10;
				if (stats[colorSlot] == -1)
				{
					ctx.setColor(1048575);
				}
				else
				{
					ctx.setColor(16711680);
				}
				if (counters[0] > 0)
				{
					ctx.setColor(1044495);
				}
				break;
			}
			case 14:
			{
				ani.drawFrame(4, u, y, m);
				break;
			}
			case 16:
			{
				return;
			}
			case 24:
			{
				ani.drawFrame(animFrame, u, y, m);
				break;
			}
		}
		return;
	}
	
	private int computeAngle(int a, int id)
	{
		int start = 0;
		
		if (mode2 == 9 || mode2 == 24)
		{
			return 30;		
		}
		else if (mode2 == 4)
		{
			if (direction == 1)
			{
				flags |= 1;
			}
			else
			{
				flags &= ~1;
			}
			return 56;
		}
		
		int deg = 0;
		deg = Game.angleAt(a >> 16, id >> 16);
		// |deg| from 0 to 180 gives an offset of 10 down to 0; 90 gives 5.
		start = (180 - Math.abs(deg)) / 17;
		
		int ground = Game.terrainAt(a >> 16, id >> 16);
		if (mode2 != 1)
		{
			// With no ground under a nonzero row, no frame is chosen (-1), except for mode2 1.
			if (ground == 0 && id >> 16 != 0)
			{
				return -1;
			}
		}

		switch (mode2)
		{
			case 6:
			{
				start += 124;
				break;
			}
			case 17:
			{
				start += 85;
				break;
			}
			case 7:
			{
				start = 123;
				break;
			}
			case 18:
			{
				start += 187;
				break;
			}
			case 15:
			{
				start += 96;
				break;
			}
			case 5:
			{
				// For 1000 ms after lastTime the frame cycles 34..41 instead of following the
				// slope.
				if (mode2 == 5 && Clock.now() - lastTime < 1000L)
				{
					start = 34 + Game.frameCounter % 8;
				}
				else
				{
					start += 34;
				}
				if (deg > -1)
				{
					flags |= 1;
				}
				else
				{
					flags &= ~1;
				}
				break;
			}
			case 0:
			case 4:
			{
				start += 45;
				if (deg > -1)
				{
					flags |= 1;
				}
				else
				{
					flags &= ~1;
				}
				break;
			}
			case 11:
			{
				start += 159;
				break;
			}
			case 13:
			{
				start = 158;
				break;
			}
			case 1:
			{
				start += 22;	
				break;
			}
			case 21:
			{
				start = 181;
				break;
			}
			case 22:
			{
				start = 12 + Game.frameCounter % 3;
				break;
			}
		}
		
		return start;
	}
	
	public final void setFrame(int frameId)
	{
		// The same sequence is restarted only when 0x80 forces it; the flag is cleared once it is
		// applied.
		if (frameId == animationId && (flags & 0x80) == 0)
		{
			return;
		}
		animationId = frameId;
		animFrame = 0;
		frameCount = Game.animations[animation].frameDuration(animationId, animFrame);
		
		flags &= ~0x80;
		updateSprite();
		return;
	}
	
	/**
	 * Ready when no sequence is set, the current frame has no duration left, or a restart is
	 * pending.
	 */
	public final boolean isReady()
	{
		if (animationId < 0)
		{
			return true;
		}
		if (frameCount == 0 || (flags & 0x80) != 0)
		{
			return true;
		}
		return false;
	}
	
	final void applyCommand(byte cc)
	{
		Unit unit = this;
		// Ignores units outside the active slot range.
		if (unit.index < Battlefield.unitStart || unit.index > Battlefield.unitStart + Battlefield.unitCount)
		{
			return;
		}
		unit.stats[0] = cc;
		// Every command resets stats[1] to -1 before it is handled.
		unit.stats[1] = (byte) -1;
		switch (unit.stats[0])
		{
			case 35:
			{
				unit.chosenSlot = -1;
				if (Game.player.stats[3] == 1)
				{
					selectTarget(counter);
				}
				else
				{
					selectTarget(frameB);
				}
				unit.pathTarget = null;
				break;
			}
			case 39:
			{
				unit.setState((byte) 4);
				break;
			}
			case 40:
			{
				unit.setState((byte) 25);
				unit.stats[15] = 34;
				unit.lastTime = Clock.now();
				break;
			}
			case 42:
			{
				unit.stats[15] = 14;
				unit.runOrder(14);
				paused = false;
				break;
			}
			case 49:
			{
				DEATH_CHANCE = Game.randomBetween(42500, 43500);
				break;
			}
			case 50:
			{
				COOLDOWN_TIME = Clock.now();
				Game.player.stats[0] = 50;
				break;
			}
		}
		return;
	}
}
