package unnamed;

// A game object (player, enemy, projectile or effect) with its per-frame update.
// Positions and velocities are 16.16 fixed point.
public final class Unit implements Display {
  int type;
  int index;
  int costLevel;
  int flags;
  private int counterA;
  int posX, posY, speed;
  long lastTime;
  private long animTime;
  byte[] stats;
  short[] counters;
  int[] counters2;
  byte[] bounds = new byte[4];
  byte mode;
  private byte mode2;
  int health;
  boolean visible;
  private int phase;
  boolean active;
  static int nextId = 0;
  boolean aggressive;
  private int targetIndex = -1;
  static int targetX, targetY;
  static boolean paused;
  static Unit player;
  static int direction = 1;
  static int actionState;
  private static long deadline;
  static int activeCount;
  private static int lastMouseY;
  private static int lastCheck = 0;
  private int actionCounter = 0;
  private static boolean cheat = false;
  private static int defaultSpeed = Display.SCREEN_WIDTH;
  private static int cachedScale = 26 / Unit.scaleDivisor;
  static int mapWidth = 0;
  private int shotTimer = 0;
  int animation;
  int animationId;
  private int animFrame;
  private int frameCount;
  static boolean paused2 = false;
  static boolean gameOver = false;
  private static long timeout = 2000L;
  private static int lastSpawnIndex = -1;
  static int firstIndex = 0;
  static int slotCount = 0;
  static boolean paused3 = false;
  private static int currentIndex = -1;
  static long startTime = 0L;
  private Task pathTarget;
  private static int friction = 7;
  int dx, dy;
  private static int attackCooldown = 0;
  private static int bonusTimer = 0;
  boolean visible2;
  private int spawnCount = 0;

  final void update() {
    // Type 0 or flag 0x08 skips the whole update; type 16 skips only the movement pass.
    if (type != 0 && (this.flags & 8) == 0) {
      if (type != 16) {
        Unit self = this;
        switch (type) {
          case 1:
            {
              if (self.mode == 14) {
                self.moveTo(self.posX, self.posY + self.dy);
                break;
              }
              // Repeats every frame while mode 18 is at frame 7 or later, 15 pixels above the
              // unit.
              if (self.mode == 18 && self.animFrame >= 7) {
                self.performAction(self.posX >> 16, (self.posY >> 16) - 15, 2);
              }
              // Only these modes fall and collide; others stay put this frame.
              if (self.mode != 7 && self.mode != 11 && self.mode != 23 && self.mode != 12 && self.mode != 21
                  && self.mode != 10 && self.mode != 18 && self.mode != 15) {
                break;
              }
              self.applyGravity();
              int[] collisionSide = new int[1];
              Unit other = self.traceTarget(collisionSide);
              // Mode 18 traces but never interacts.
              if (self.mode != 18 && other != null) {
                self.interact(other, collisionSide[0]);
              }
              break;
            }
          case 2:
            {
              // Below mapHeight the projectile only falls by dy, skipping gravity and collisions.
              if (self.posY >> 16 > Battlefield.mapHeight) {
                self.setPosition(self.posX, self.posY + self.dy);
                self.speed = 6;
                break;
              }
              self.applyGravity();
              if (self.type == 2 && self.mode2 != 5) {
                // Wind drift scaled by the projectile's sixth stat as a 16.16 product; homing kind
                // 5 ignores wind.
                self.dx += (int) ((long) Game.projectileStats[self.mode2][5] * Game.wind >> 16);
              }
              // homing projectile: pulled towards the target, speed capped
              if (self.mode2 == 5 && Keys.now() - self.lastTime >= 1000L) {
                // 327680 is 5.0 in 16.16, the pull applied each frame once a second has passed
                // since lastTime. Five seconds after animTime the pull drops to zero and the
                // projectile coasts on its current velocity.
                long pullX = 327680L;
                long pullY = 327680L;
                if (Keys.now() - self.animTime >= 5000L) {
                  pullX = 0L;
                  pullY = 0L;
                }
                int dist = Game.distance(self.posX - (targetX << 16), self.posY - (targetY << 16));
                // Offset over distance makes the pull a vector of length 5.0 pointing at targetX,
                // targetY.
                long stepX = pullX * ((targetX << 16) - self.posX) / dist;
                long stepY = pullY * ((targetY << 16) - self.posY) / dist;
                self.dx = (int) (self.dx + stepX);
                self.dy = (int) (self.dy + stepY);
                int maxSpeed = Game.scaledSpeed(6);
                int oldDx = self.dx;
                int oldDy = self.dy;
                // Only one axis is tested: if dx is over the cap it is clamped and dy follows it,
                // otherwise dy is tested; the rescaled component is not checked again.
                if (Math.abs(oldDx) > maxSpeed) {
                  self.dx = Math.abs(self.dx) / self.dx * maxSpeed;
                  // Scales the other component by the same ratio so the heading is kept, with the
                  // product taken in long before the shift. Example: dx 8.0, dy 4.0 and a cap of
                  // 6.0 give dx 6.0, dy 3.0.
                  self.dy = (int) (((long) (int) ((long) self.dx * self.dy >> 16) << 16) / oldDx);
                } else if (Math.abs(oldDy) > maxSpeed) {
                  self.dy = Math.abs(self.dy) / self.dy * maxSpeed;
                  self.dx = (int) (((long) (int) ((long) self.dy * self.dx >> 16) << 16) / oldDy);
                }
              }
              int[] collisionSide = new int[1];
              Unit other;
              if ((other = self.traceTarget(collisionSide)) != null) {
                // Kind 13 arms bonusTimer on anything but type 7 and zeroes a type-33 target's
                // health, then still interacts below.
                if (self.mode2 == 13 && other.type != 7) {
                  bonusTimer = 50;
                  if (other.type == 33) {
                    other.health = 0;
                  }
                }
                // Kind 21 goes on when resolveCollision returns true, unless the target is type
                // 33; otherwise it explodes, kicks upward by 2.0, rebounds and skips the normal
                // interact.
                if (self.mode2 == 21) {
                  if (other.resolveCollision(self, 3) && other.type != 33) {
                    break;
                  }
                  paused = false;
                  self.performAction(self.posX >> 16, self.posY >> 16, 21);
                  self.applyImpulse(0, -131072);
                  self.bounceOff(other, 3);
                  break;
                }
                self.interact(other, collisionSide[0]);
              }
              break;
            }
          case 9:
          case 11:
          case 13:
          case 15:
          case 20:
          case 24:
          case 26:
          case 27:
          case 31:
          case 33:
          case 34:
            {
              self.applyGravity();
              int[] collisionSide = new int[1];
              Unit other;
              if ((other = self.traceTarget(collisionSide)) != null) {
                self.interact(other, collisionSide[0]);
              }
              break;
            }
          case 12:
            {
              self.applyGravity();
              break;
            }
          default:
            break;
        }
      }
      if (this != Game.localPlayer && type == 1) {
        // Tint for type-1 units other than the local player is set before the sprite update and
        // reset to -1 after it, so it reaches only this unit's frame.
        Animation.setTint(targetIndex);
      }
      Unit self = this;
      // advance the animation frame
      if (animationId >= 0) {
        // 0x40 holds the last frame and 0x80 marks that it was reached; with both set, or with no
        // frame delay left, the sprite is only redrawn. 0x80 is cleared on every counted frame and
        // set again only when the hold is reached.
        if (self.frameCount != 0 && (self.flags & 0xc0) != 192) {
          self.flags &= ~0x80;
          self.frameCount--;
          if (self.frameCount <= 0) {
            Animation anim = Game.animations[self.animation];
            self.animFrame++;
            if (self.animFrame >= anim.frameCount(self.animationId)) {
              // A held animation stays on its last frame instead of wrapping to 0.
              if ((self.flags & 0x40) != 0) {
                self.animFrame--;
                self.flags |= 0x80;
              } else {
                self.animFrame = 0;
              }
            }
            self.updateSprite();
            self.frameCount = anim.frameDelay(self.animationId, self.animFrame);
          }
        } else {
          self.updateSprite();
        }
      }
      if (type == 1) {
        Animation.setTint(-1);
      }
      switch (type) {
        case 1:
          update2();
          return;
        case 2:
          {
            Unit unit = this;
            if (posX >= 0 && unit.posX >> 16 <= Battlefield.mapWidth && unit.posY >> 16 <= Battlefield.limitY) {
              if (unit.mode2 == 22) {
                // Type-22 drops below the map are switched to a straight 2.0 fall once; the dy
                // check lets later frames go on. Other projectiles are reset to that fall every
                // frame while below mapHeight.
                if (unit.posY >> 16 > Battlefield.mapHeight && unit.dy != 131072) {
                  unit.dx = 0;
                  unit.dy = 131072;
                  return;
                }
              } else if (unit.posY >> 16 > Battlefield.mapHeight) {
                unit.dx = 0;
                unit.dy = 131072;
                return;
              }
              unit.counters[0]++;
              int angleFrame;
              // The facing frame changes only while a velocity component is at least one whole
              // pixel, so a nearly stopped projectile keeps its last angle.
              if ((angleFrame = unit.computeAngle(unit.dx, unit.dy)) != -1 && (unit.dx >> 16 != 0 || unit.dy >> 16 != 0)) {
                unit.animFrame = angleFrame;
              }
              unit.updateSprite();
              // These kinds detonate in place after 20 seconds' worth of frames; kind 15 only when
              // fully stopped and after Game.idleCounter, shared by all such projectiles, passes
              // 50.
              if ((unit.mode2 == 31 || unit.mode2 == 1 || unit.mode2 == 6 || unit.mode2 == 17 || unit.mode2 == 15)
                  && unit.counters[0] >= Game.framesPerSecond * 20) {
                if (unit.mode2 == 15 && unit.dx == 0 && unit.dy == 0) {
                  if (++Game.idleCounter > 50) {
                    Game.idleCounter = 0;
                    unit.endAction(true);
                    unit.performAction(unit.posX >> 16, unit.posY >> 16, unit.mode2);
                    return;
                  }
                } else if (unit.mode2 != 15) {
                  unit.endAction(true);
                  unit.performAction(unit.posX >> 16, unit.posY >> 16, unit.mode2);
                }
              }
              return;
            }
            unit.endAction(false);
            if (Game.trainingMode) {
              Battlefield.transitionMode = 3;
              Battlefield.transitionTarget = Game.nextStage;
            }
            return;
          }
        case 5:
          // Removed once flag 0x40 is set and isReady returns true.
          if ((this.flags & 0x40) != 0 && isReady()) {
            break;
          }
          return;
        case 6:
          {
            Unit unit = this;
            int nextX = posX + unit.dx;
            int nextY = unit.posY + unit.dy;
            // left the field: respawn at a random edge
            if (nextX >> 16 < 0 || nextX >> 16 > Battlefield.mapWidth || nextY >> 16 > Battlefield.mapHeight) {
              // The random bound grows with wind strength (wind 1.0 gives 1 + 10), so results
              // above 2, and re-entry from a side, become possible. The side is the left edge for
              // zero or positive wind, the right otherwise.
              if (Game.random(1 + (Math.abs(Game.wind) * 10 >> 16)) <= 2) {
                nextX = Game.random(Battlefield.mapWidth << 16);
                nextY = 0;
              } else {
                if (Game.wind >= 0) {
                  nextX = 0;
                } else {
                  nextX = Battlefield.mapWidth << 16;
                }
                nextY = Game.random(Battlefield.mapHeight << 16);
              }
            }
            unit.setPosition(nextX, nextY);
            return;
          }
        case 9:
          if (posX >= 0 && posX >> 16 < Battlefield.mapWidth && posY >> 16 <= Battlefield.mapHeight) {
            if (animationId != 3 && animationId != 2 && animationId != 4) {
              return;
            }
            this.dx = 0;
            if (isReady()) {
              setFrame(animationId);
              this.flags &= ~0x40;
              return;
            }
            return;
          }
          Battlefield.removeUnit(index);
          return;
        case 10:
          // Rises 3 pixels per frame; lastTime is a frame counter here, ending after 50 frames or
          // at the top.
          posY -= 196608;
          lastTime += 1L;
          if (lastTime <= 50L && posY >= 0) {
            return;
          }
          if (counters2[0] == 3) {
            Game.setFlag(4096);
          }
          Battlefield.removeUnit(index);
          return;
        case 11:
          {
            Unit unit = this;
            if (posX >= 0 && unit.posX >> 16 <= Battlefield.mapWidth && unit.posY >> 16 <= Battlefield.mapHeight && unit.posY >> 16 >= 0) {
              int lifetime = 5000;
              if (unit.stats[2] == 1) {
                lifetime = Game.itemDuration;
              }
              // Age excludes Battlefield.pausedTime so pauses do not use up the lifetime; stats[2]
              // of 1 uses Game.itemDuration instead of 5 seconds.
              if (Keys.now() - (unit.lastTime + Battlefield.pausedTime) >= lifetime) {
                unit.performAction(unit.posX >> 16, unit.posY >> 16, 9);
                return;
              }
              int moveResult;
              // Result 1 walks on, -1 hops, anything else turns around. Game.jumpToggle is shared,
              // and the walk branch clears it, so two random hops never follow each other.
              if ((moveResult = unit.tryMoveAlt(unit.dx, unit.posX, unit.posY)) == 1) {
                int roll = Game.random(5);
                if (!Game.jumpToggle && roll == 0) {
                  Game.jumpToggle = true;
                  unit.dy = -327680;
                  // stats[0] is the facing sign; 327680 / 3 is about 1.67 pixels per frame
                  // forward.
                  unit.dx = unit.stats[0] * 327680 / 3;
                } else {
                  Game.jumpToggle = false;
                  if (unit.dx > 0 && unit.dx != 327680) {
                    unit.dx = 327680;
                  } else if (unit.dx < 0 && Math.abs(unit.dx) != 327680) {
                    unit.dx = -327680;
                  }
                }
                unit.setPosition(unit.counters2[0], unit.counters2[1]);
              } else if (moveResult == -1) {
                if (!Game.jumpToggle) {
                  Game.jumpToggle = true;
                  unit.dy = -327680 - (Game.random(-5) << 16);
                  unit.dx = unit.stats[0] * 327680 / 2;
                }
                unit.setPosition(unit.counters2[0], unit.counters2[1]);
              } else {
                unit.dy = -327680;
                unit.stats[0] = (byte) -unit.stats[0];
                unit.dx = -unit.dx;
              }
              if (unit.stats[0] == 1) {
                unit.animFrame = 82 + Game.frame % 3;
              } else {
                unit.animFrame = 79 + Game.frame % 3;
              }
              unit.updateMovement2();
              return;
            }
            unit.performAction(unit.posX >> 16, unit.posY >> 16, 9);
            return;
          }
        case 12:
          if (health <= 0) {
            performAction(posX >> 16, posY >> 16, 28);
            break;
          }
          return;
        case 13:
          {
            Unit unit = this;
            switch (this.mode) {
              case 0:
                if (unit.checkWormCollision()) {
                  unit.setMode((byte) 1);
                }
                break;
              case 1:
                {
                  int delay = 0;
                  if (unit.stats[0] == 1) {
                    // lastTime is set in the future, so with stats[0] of 1 mode 2 fires four
                    // seconds after contact instead of two.
                    delay = 2000;
                  }
                  unit.lastTime = Keys.now() + delay;
                  unit.setFrame(1);
                  unit.setMode((byte) 2);
                  break;
                }
              case 2:
                if (Keys.now() - unit.lastTime >= 2000L) {
                  unit.performAction(unit.posX >> 16, unit.posY >> 16, 3);
                  Battlefield.removeUnit(unit.index);
                }
                break;
              case 3:
                if (Keys.now() - unit.lastTime >= 2000L) {
                  // Mode 3 rearms the unit two seconds after lastTime.
                  unit.setMode((byte) 0);
                }
                break;
              default:
                break;
            }
            if (unit.posX < 0 || unit.posX >> 16 > Battlefield.mapWidth || unit.posY >> 16 > Battlefield.mapHeight) {
              Battlefield.removeUnit(unit.index);
            }
            return;
          }
        case 15:
          counters[0]++;
          if (posX >= 0 && posX >> 16 <= Battlefield.mapWidth && posY >> 16 <= Battlefield.mapHeight) {
            if (counters[0] >= Game.framesPerSecond * 20) {
              performAction(posX >> 16, posY >> 16, 24);
              return;
            }
            animFrame = 109 + Game.frame % 3;
            return;
          }
          endAction(false);
          return;
        case 17:
          {
            Unit unit = this;
            lastTime += 1L;
            // Emits once every stats[2] frames, counting with lastTime, so stats[2] must be
            // nonzero. stats[1] is the remaining count; stats[3] of 1 keeps emitting and the
            // emitter is never removed.
            if (unit.lastTime % unit.stats[2] == 0L) {
              Unit source = Battlefield.units[unit.counters[0]];
              // Nothing is emitted while the source unit has flag 0x08 or 0x10, but the timer
              // keeps running.
              if ((unit.stats[1] > 0 || unit.stats[3] == 1) && (source.flags & 0x18) == 0) {
                unit.stats[1]--;
                byte pattern = unit.stats[0];
                Unit particle;
                if ((particle = Battlefield.spawnUnit(18)) != null) {
                  particle.setAnimation(3);
                  Unit origin = Battlefield.units[unit.counters[0]];
                  particle.posX = origin.posX;
                  particle.posY = origin.posY;
                  particle.flags |= 0x40;
                  switch (pattern) {
                    case 0:
                      particle.setFrame(14);
                      particle.dx = Game.random(65536);
                      // 4294967296 is 65536 squared, i.e. 1.0 squared in 16.16, so dy is the
                      // remaining leg of a unit vector with dx. Example: dx 0.6 (39321) gives dy
                      // about 0.8 (52429).
                      particle.dy = (int) Game.sqrt(4294967296L - (long) particle.dx * particle.dx);
                      // (random(2) << 1) - 1 maps a result of 0 or 1 to -1 or +1, giving each
                      // component its own sign.
                      particle.dx *= (Game.random(2) << 1) - 1;
                      particle.dy *= (Game.random(2) << 1) - 1;
                      particle.speed = 0;
                      break;
                    case 1:
                      particle.setFrame(15);
                      particle.posY -= Game.random(1310720);
                      particle.posX += Game.random(1310720) * ((Game.random(2) << 1) - 1);
                      particle.dx = 0;
                      particle.dy = -65536;
                      break;
                    case 2:
                      particle.type = 30;
                      particle.setAnimation(7);
                      particle.setFrame(3);
                      particle.dx = Game.random(65536);
                      particle.dy = (int) Game.sqrt(4294967296L - (long) particle.dx * particle.dx);
                      particle.dx *= (Game.random(4) << 1) - 1;
                      particle.dy *= (Game.random(4) << 1) - 1;
                      particle.speed = 5;
                      break;
                    default:
                      break;
                  }
                }
                if (Game.localPlayer.stats[15] == 23) {
                  unit.spawnCount++;
                }
              }
              if (unit.stats[3] == 0 && unit.stats[1] == 0) {
                Battlefield.removeUnit(unit.index);
              }
            }
            return;
          }
        case 30:
          // No break: after the coin check this falls through to the movement and removal of type
          // 18.
          checkCoinCollisions();
        case 18:
          {
            Unit unit = this;
            // Removal does not return, so the unit still moves this frame.
            if (isReady()) {
              Battlefield.removeUnit(unit.index);
            }
            unit.posX += unit.dx;
            unit.posY += unit.dy;
            if (unit.animationId == 15) {
              // Animation 15 accelerates upward by 1.0 every frame.
              unit.dy -= 65536;
            }
            return;
          }
        case 19:
          {
            Unit unit = this;
            // A destroyed target leaves only once ready and lowers remainingTargets once.
            if (health == 0 && unit.isReady()) {
              Battlefield.playEffect((short) 61, unit, false);
              Battlefield.removeUnit(unit.index);
              Battlefield.remainingTargets--;
              Battlefield.playEffect((short) 64, unit, false);
              return;
            }
            if (unit.stats[0] == 1) {
              // stats[0] of 1 relocates: play 48, move to counters2, play 48 again. flags is
              // overwritten with 0x40, dropping every other bit.
              if (unit.animationId == unit.stats[1]) {
                unit.setAnimation(0);
                unit.setFrame(48);
                unit.flags |= 0x40;
                return;
              }
              if (unit.animationId == 48 && unit.isReady()) {
                unit.setAnimation(0);
                unit.animationId = -1;
                unit.setFrame((int) unit.stats[1]);
                unit.stats[0] = 0;
                unit.posX = unit.counters2[0];
                unit.posY = unit.counters2[1];
                unit.setAnimation(0);
                unit.setFrame(48);
                unit.flags = 64;
                return;
              }
            } else if (unit.animationId == 48 && unit.isReady()) {
              unit.setAnimation(0);
              unit.setFrame((int) unit.stats[1]);
              unit.flags &= ~0x40;
            }
            return;
          }
        case 20:
          updateMovement2();
          // The key ends it early only when more than 6 frames have passed since
          // Game.lastKeyFrame.
          if (Keys.isPressed(4112) && Game.frame - Game.lastKeyFrame > 6) {
            performAction(posX >> 16, posY >> 16, 9);
            return;
          }
          // Needs a 10-pixel margin from the sides and top.
          if (posX >> 16 >= 10 && posX >> 16 <= Battlefield.mapWidth - 10 && posY >> 16 <= Battlefield.mapHeight && posY >> 16 >= 10) {
            if (Keys.now() - (lastTime + Battlefield.pausedTime) >= Game.itemDuration) {
              performAction(posX >> 16, posY >> 16, 9);
              return;
            }
            return;
          }
          performAction(posX >> 16, posY >> 16, 9);
          return;
        case 23:
          {
            Unit unit = this;
            int lifetime;
            // Lifetime is 6 seconds on screens wider than 176 pixels, else 5.
            if (Display.SCREEN_WIDTH > 176) {
              lifetime = 6000;
            } else {
              lifetime = 5000;
            }
            if (Keys.now() - (unit.lastTime + Battlefield.pausedTime) < lifetime && unit.posX >= 0 && unit.posX >> 16 <= Battlefield.mapWidth && unit.posY >> 16 <= Battlefield.mapHeight) {
              if (unit.posX >= 0 && unit.posX >> 16 <= Battlefield.mapWidth && unit.posY >> 16 <= Battlefield.mapHeight) {
                unit.posX += unit.dx;
                unit.posY += unit.dy;
                unit.checkCoinCollisions();
                return;
              }
              Game.bounceCount = 200;
              unit.endAction(false);
              killWormSprites();
              return;
            }
            Game.bounceCount = 200;
            killWormSprites();
            unit.spawnCount = 0;
            Battlefield.removeUnit(unit.index);
            if (Game.linkedUnit != null) {
              Battlefield.removeUnit(Game.linkedUnit.index);
            }
            unit.endAction(false);
            Game.heldItem = null;
            return;
          }
        case 24:
          {
            Unit unit = this;
            Battlefield.spawnEffect(19, 13, unit.posX, unit.posY);
            // Game.bounceCount is shared and counts wall turns and worm hits; at 6 the walker
            // explodes and ends.
            if (Game.bounceCount >= 6) {
              Game.bounceCount = 0;
              unit.performAction(unit.posX >> 16, unit.posY >> 16, 33);
              unit.endAction(false);
              return;
            }
            if (unit.posX >= 0 && unit.posX >> 16 <= Battlefield.mapWidth && unit.posY >> 16 <= Battlefield.mapHeight) {
              int moveResult;
              if ((moveResult = unit.tryMoveAlt(unit.dx, unit.posX, unit.posY)) == 1) {
                int roll = Game.random(5);
                if (!Game.jumpToggle && roll == 0) {
                  Game.jumpToggle = true;
                  unit.dy = -131072;
                  unit.dx = unit.stats[0] * 131072 / 3;
                } else {
                  Game.jumpToggle = false;
                  if (unit.dx > 0 && unit.dx != 131072) {
                    unit.dx = 131072;
                  } else if (unit.dx < 0 && Math.abs(unit.dx) != 131072) {
                    unit.dx = -131072;
                  }
                }
                unit.setPosition(unit.counters2[0], unit.counters2[1]);
              } else if (moveResult == -1) {
                if (!Game.jumpToggle) {
                  Game.jumpToggle = true;
                  unit.dy = -131072 - (Game.random(-2) << 16);
                  unit.dx = unit.stats[0] * 131072 / 2;
                }
                unit.setPosition(unit.counters2[0], unit.counters2[1]);
              } else {
                Game.bounceCount++;
                unit.performAction(unit.posX >> 16, unit.posY >> 16, 33);
                // 1966080 is 30 pixels: after exploding the walker is pushed back against its
                // facing, then hops.
                unit.posX += unit.stats[0] == 1 ? -1966080 : 1966080;
                unit.dy = -131072;
              }
              if (unit.checkWormCollision()) {
                unit.performAction(unit.posX >> 16, unit.posY >> 16, 33);
                unit.posX += unit.stats[0] == 1 ? -1966080 : 1966080;
                unit.dy = 0;
                Game.bounceCount++;
                unit.dy = -131072;
              }
              unit.animFrame = 182 + Game.frame % 4;
              if (unit.stats[0] == 1) {
                // Flag bit 1 is kept set exactly while stats[0] is 1.
                unit.flags |= 1;
                return;
              }
              unit.flags &= ~1;
              return;
            }
            Game.bounceCount = 0;
            unit.endAction(false);
            return;
          }
        case 25:
          {
            Unit unit = this;
            Game.controlsEnabled = false;
            if (Battlefield.originY > 0 && (unit.posX < 0 || unit.posX > Battlefield.mapWidth << 16)) {
              Battlefield.removeUnit(unit.index);
              return;
            }
            Game.cutsceneFrames++;
            unit.actionCounter++;
            unit.posX = player.posX;
            // The first 20 frames only keep this unit active; the revive runs from frame 20 and
            // completes at frame 50.
            if (unit.actionCounter >= 20) {
              if (Game.trainingMode) {
                Battlefield.markActive(player.index);
                player.setFrame(46);
                if (unit.actionCounter >= 50) {
                  unit.actionCounter = 0;
                  Battlefield.removeUnit(unit.index);
                  Game.localPlayer.requestState((byte) 0);
                  Game.setState(5);
                  Game.showScreen(24);
                }
                return;
              }
              if (player.isDead()) {
                // revive the fallen unit
                player.health = 1;
                // cheat is static and marks that this revive brought the unit back from death; it
                // selects the death count and the health bonus at frame 50 and is cleared there.
                cheat = true;
                Battlefield.markActive(player.index);
                player.type = 1;
                player.setAnimation(0);
                player.mode = 1;
                player.speed = 2;
                player.active = false;
                player.setLevel(Game.startLevels[player.stats[3]]);
                player.aggressive = false;
                player.setFrame(46);
                // Counted only when both units have stats[3] 0 and outside stages 56 and 59.
                if (player.stats[3] == 0 && Game.localPlayer.stats[3] == 0 && Game.stage != 56 && Game.stage != 59) {
                  Game.reviveCount++;
                }
              } else {
                if (!cheat) {
                  Battlefield.markActive(player.index);
                  player.type = 1;
                  player.mode = 1;
                  player.speed = 2;
                  player.aggressive = false;
                  player.active = false;
                  player.setAnimation(0);
                  player.setFrame(46);
                }
                if (unit.actionCounter >= 50) {
                  if (cheat) {
                    Game.deathCounts[player.stats[3]]++;
                  }
                  unit.actionCounter = 0;
                  if (Game.difficulty == 3) {
                    player.health = 75;
                  } else if (cheat) {
                    cheat = false;
                    // The revive set health to 1, so adding 29 gives the same 30-point result as
                    // the normal branch; difficulty 3 sets 75 outright instead.
                    player.health += 29;
                  } else {
                    player.health += 30;
                  }
                  player.setState((byte) 0);
                  Game.localPlayer.setState((byte) 0);
                  unit.endAction(true);
                  Game.setState(5);
                }
              }
            } else {
              Battlefield.markActive(unit.index);
            }
            if (unit.posX < 0 || unit.actionCounter > 50) {
              Battlefield.removeUnit(unit.index);
            }
            return;
          }
        case 26:
          {
            Unit unit = this;
            shotTimer++;
            if (unit.stats[0] == 1) {
              unit.animFrame = 45;
            } else {
              unit.animFrame = 46;
            }
            unit.posX += unit.dx;
            if (unit.shotTimer <= 6) {
              // look for a living enemy in reach
              boolean hit = false;
              // Only live slots holding living type-1 units other than the local player count; the
              // shot's box is widened by 15 pixels on every side.
              for (int slot = Battlefield.enemyStart; slot < Battlefield.enemyStart + Battlefield.enemyCount; slot++) {
                if (Battlefield.slotStates[slot] != 1 || Battlefield.units[slot].type != 1 || Battlefield.units[slot].isDead() || Battlefield.units[slot].index == Game.localPlayer.index) {
                  continue;
                }
                Unit enemy = Battlefield.units[slot];
                if (Game.intersects((unit.posX >> 16) + unit.bounds[0] - 15, (unit.posY >> 16) + unit.bounds[1] - 15,
                    unit.bounds[2] - unit.bounds[0] + 30, unit.bounds[3] - unit.bounds[1] + 30,
                    (enemy.posX >> 16) + enemy.bounds[0], (enemy.posY >> 16) + enemy.bounds[1], enemy.bounds[2] - enemy.bounds[0],
                    enemy.bounds[3] - enemy.bounds[1])) {
                  hit = true;
                  break;
                }
              }
              // The shot ends on a hit, on its sixth frame, or when canMoveTo returns true.
              if (hit || unit.shotTimer >= 6 || unit.canMoveTo(unit.posX, unit.posY)) {
                unit.performAction(unit.posX >> 16, unit.posY >> 16, 31);
                unit.shotTimer = 0;
                unit.endAction(false);
                Battlefield.removeUnit(unit.index);
                return;
              }
            }
            if (unit.posX < 0 || unit.posX >> 16 > Battlefield.mapWidth || unit.posY >> 16 > Battlefield.mapHeight) {
              unit.shotTimer = 0;
              unit.endAction(false);
              Battlefield.removeUnit(unit.index);
            }
            return;
          }
        case 27:
          performAction(posX >> 16, posY >> 16, 34);
          if (posY >> 16 > Battlefield.mapHeight) {
            break;
          }
          return;
        case 28:
          {
            Unit unit = this;
            // Counts the screen widths posX has covered, plus one. Example: posX 0 on a 240-wide
            // screen gives 1, so cachedScale drops are needed; after the jump to 240 it gives 2,
            // needing twice that in total.
            int screens = (posX >> 16) / defaultSpeed + 1;
            if (Battlefield.originY > 0 && unit.posX > Battlefield.mapWidth << 16) {
              Battlefield.removeUnit(unit.index);
              Game.controlsEnabled = true;
              paused2 = false;
              mapWidth = 0;
              Game.setState(5);
              return;
            }
            // drop a falling projectile every 30 frames
            if (Game.frame % 30 == 0) {
              int maxX = Display.SCREEN_WIDTH - (Display.SCREEN_WIDTH >> 3);
              int minX = Display.SCREEN_WIDTH >> 3;
              int sideSpeed = 196608;
              // + binds tighter than <<, so origin and offset are summed in pixels and then
              // shifted to 16.16. The range keeps drops in the middle three quarters of the
              // screen, e.g. 30 to 210 on a 240-wide screen.
              int startX = Battlefield.originX + Battlefield.randomRange(minX, maxX) << 16;
              int startY = Battlefield.originY << 16;
              int velocityX = ((Battlefield.nextRandom() & 1) == 0 ? 1 : -1) * sideSpeed;
              Unit drop = Battlefield.spawnUnit(2);
              drop.mode2 = 22;
              drop.initProjectile();
              drop.dx = velocityX;
              // 1310720 is 20 pixels per frame downward, with 3 pixels sideways in a random
              // direction.
              drop.dy = 1310720;
              drop.setPosition(startX, startY);
              // mapWidth is the running drop count here; it goes back to 0 when the unit leaves
              // the map.
              mapWidth++;
            }
            Battlefield.markActive(unit.index);
            Game.controlsEnabled = false;
            if (mapWidth >= cachedScale * screens) {
              // Once the quota is met the unit jumps one screen width (defaultSpeed starts as
              // SCREEN_WIDTH) to the right, raising screens next frame.
              unit.posX += defaultSpeed << 16;
              unit.lastTime = Keys.now();
            }
            return;
          }
        case 31:
          {
            Unit unit = this;
            switch (stats[0]) {
              case 0:
                if (unit.checkWormCollision()) {
                  if (unit.stats[0] != 1) {
                    unit.stats[0] = 1;
                  }
                }
                break;
              case 1:
                {
                  // The switch reads stats[0] before contact sets it, so the blast follows on the
                  // next frame.
                  Unit blast = Battlefield.spawnUnitAt(3, unit.posX >> 16, unit.posY >> 16);
                  blast.speed = 6;
                  blast.counters2[1] = 10;
                  Game.shakeScreen(10);
                  Battlefield.removeUnit(unit.index);
                  break;
                }
              default:
                break;
            }
            if (unit.posX < 0 || unit.posX >> 16 > Battlefield.mapWidth || unit.posY >> 16 > Battlefield.mapHeight) {
              Battlefield.removeUnit(unit.index);
            }
            return;
          }
        case 32:
          // Same rise, ending after 20 frames; removal also lowers attackCooldown.
          posY -= 196608;
          lastTime += 1L;
          if (lastTime <= 20L && posY >= 0) {
            return;
          }
          Battlefield.removeUnit(index);
          attackCooldown--;
          return;
        case 33:
          if (health <= 0) {
            performAction(posX >> 16, posY >> 16, 0);
            Battlefield.removeUnit(index);
            for (int i = 0; i < 3; i++) {
              // Clears every tracked slot still holding this index, so the removed unit is not
              // followed.
              if (index == Battlefield.trackedIndices[i]) {
                Battlefield.trackedIndices[i] = -1;
              }
            }
            return;
          }
          return;
        case 34:
          if (posX >= 0 && posX >> 16 <= Battlefield.mapWidth && posY >> 16 <= Battlefield.mapHeight) {
            return;
          }
          break;
        default:
          return;
      }
      // Shared removal for the cases that break: 5, 12, 27 and 34.
      Battlefield.removeUnit(index);
      return;
    }
  }
}
