package unnamed;

public final class Unit implements Actor {
    
    

    static int nextId = 0;
    
    int         type;
    int         index;
    
    int         costLevel;
    
    int         flags;
    int                posX, posY;          // posición en coordenadas fixed-point espaciales
    int                lastGroundY;
    long               lastTime;
    byte[]              stats;
  int[]              counters2;
    byte                mode;
    private byte                mode2;
    private int                count;
    boolean            visible;
    private int                phase;
    boolean            active;
    
  private static int accumulator;
  static int targetX;
    
    static Unit    followTarget;
  static int direction = 1;
    
  private Effect pathTarget;
    

  static int actionState;
  private static long deadline;
  static int firstIndex = 0;
  
  static boolean paused3 = false;
  
  static int[] keyState = new int[4];
  private static byte currentType = 0;
  private static int currentIndex = -1;
  static int counter2 = 0;
  private static int bodyCount = 0;
  private static int lastHitId = 0;
  // Distance thresholds used by selectTarget
  private static int maxSpeed = 66;
  private static int hungerCounter = 106;
  private static int gravity = 220;
    
  /**
   * Picks a target for the player by action 0–3. The chosen action goes in player.stats[15] and
   * the follow-up code in stats[0]. That code is 43 only when a route exists, the target is within
   * the case's threshold and the action is not 24; otherwise it is 45.
   */
  private static void selectTarget(int action) {
    bodyCount = 0;
    lastHitId = 0;
    switch (action) {
      case 0:
        currentIndex = findNearestUnit(game.player.index);
        int dx = game.player.posX - battlefield.units[currentIndex].posX;
        int dy = game.player.posY - battlefield.units[currentIndex].posY;
        // Deltas are shifted to whole units before squaring so the sum stays in int range: a
        // 100-unit gap squared raw in 16.16 overflows, but 100*100 is 10000.
        int len = (int)Math.sqrt((dx>>16)*(dx>>16)+(dy>>16)*(dy>>16));
        clearRouteBuffer();
        if (tryRouteBetween(game.player.index, -1, currentIndex)) {
          if (len < hungerCounter) {
            paused3 = false;
            currentType = chooseAction(action, (byte)0);
            game.player.stats[15] = currentType;
            if (currentType == 24) { game.player.stats[0]=45; return; }
            // actionState 1 means the player is right of the target, 2 means left or level.
            if (game.player.posX > battlefield.units[currentIndex].posX) actionState = 1;
            else actionState = 2;
            game.player.stats[0]=43;
            return;
          }
          currentType = chooseAction(action, (byte)1);
          game.player.stats[15] = currentType;
          game.player.stats[0]=45;
          return;
        }
        currentType = chooseAction(action, (byte)1);
        game.player.stats[15] = currentType;
        game.player.stats[0]=45;
        return;
      case 1:
        currentIndex = -1;
        // Takes the first living unit listed in keyState; the distance step after the loop indexes
        // with currentIndex, so one of the first teamSizes[0] entries must be alive.
        for (int i=0; i<game.teamSizes[0]; i++) {
          if (!battlefield.units[keyState[i]].isDead()) { currentIndex = keyState[i]; break; }
        }
        dx = game.player.posX - battlefield.units[currentIndex].posX;
        dy = game.player.posY - battlefield.units[currentIndex].posY;
        len = (int)Math.sqrt((dx>>16)*(dx>>16)+(dy>>16)*(dy>>16));
        clearRouteBuffer();
        if (tryRouteBetween(game.player.index, -1, currentIndex)) {
          if (len < maxSpeed) {
            paused3 = false;
            currentType = chooseAction(action, (byte)0);
            game.player.stats[15] = currentType;
            if (currentType == 24) { game.player.stats[0]=45; return; }
            if (game.player.posX > battlefield.units[currentIndex].posX) actionState = 1;
            else actionState = 2;
            game.player.stats[0]=43;
            return;
          }
          currentType = chooseAction(action, (byte)1);
          game.player.stats[15] = currentType;
          game.player.stats[0]=45;
          return;
        }
        currentType = chooseAction(action, (byte)1);
        game.player.stats[15] = currentType;
        game.player.stats[0]=45;
        return;
      case 2:
        currentIndex=-1;
        search:
        for (int i=battlefield.firstEnemy; i<5; i++) {
          if (!battlefield.units[i].isDead()) {
            for (int j=battlefield.firstEnemy; j<5; j++) {
              if (j==i||battlefield.units[j].isDead()) continue;
              int gapX = (battlefield.units[i].posX>>16)-(battlefield.units[j].posX>>16);
              int gapY = (battlefield.units[i].posY>>16)-(battlefield.units[j].posY>>16);
              if ((int)Math.sqrt(gapX*gapX+gapY*gapY)<45) { currentIndex=i; break search; }
            }
          }
        }
        if (currentIndex==-1) {
          int sel=-1;
          // Otherwise random picks repeat until one is alive and has neither flag bit 0x10 nor
          // 0x08.
          do {
            int idx = battlefield.firstEnemy + game.randomInt(game.teamSizes[0]);
            if (!battlefield.units[idx].isDead()&&(battlefield.units[idx].flags&0x18)==0) {
              sel = idx;
            }
          } while (sel == -1);
          currentIndex = sel;
        }
        dx = game.player.posX - battlefield.units[currentIndex].posX;
        dy = game.player.posY - battlefield.units[currentIndex].posY;
        len = (int)Math.sqrt((dx>>16)*(dx>>16)+(dy>>16)*(dy>>16));
        clearRouteBuffer();
        if (tryRouteBetween(game.player.index, -1, currentIndex)) {
          if (len < hungerCounter) {
            paused3 = false;
            currentType = chooseAction(action, (byte)0);
            game.player.stats[15] = currentType;
            if (currentType == 24) { game.player.stats[0]=45; return; }
            if (game.player.posX > battlefield.units[currentIndex].posX) actionState=1;
            else actionState=2;
            game.player.stats[0]=43;
            return;
          }
          currentType = chooseAction(action, (byte)1);
          game.player.stats[15] = currentType;
          game.player.stats[0]=45;
          return;
        }
        // Only cases 2 and 3 treat an unreachable target beyond gravity (220) apart, passing 2 to
        // chooseAction instead of 1.
        if (len > gravity) {
          currentType = chooseAction(action, (byte)2);
          game.player.stats[15] = currentType;
          game.player.stats[0]=45;
          return;
        }
        currentType = chooseAction(action, (byte)1);
        game.player.stats[15] = currentType;
        game.player.stats[0]=45;
        return;
      case 3:
        int t1 = game.teamSizes[0]+1;
        int t2 = game.teamSizes[0]+game.teamSizes[1]+1;
        // Applies when the player is in [t1, t1+teamSizes[1]) or [t2, t2+teamSizes[2]).
        if (game.player.index>=t1 && game.player.index<t1+game.teamSizes[1]) {
          int ti=game.player.index, cnt=0, firstAlive=-1;
          // firstAlive ends as the last living entry; when cnt is teamSizes[0]-1 it is the only
          // one and is targeted directly.
          for(int i=0;i<game.teamSizes[0];i++){
            if(battlefield.units[keyState[i]].isDead()) cnt++;
            else firstAlive=keyState[i];
          }
          int team=game.teamSizes[0]+1;
          if(cnt==game.teamSizes[0]-1) currentIndex=firstAlive;
          else {
            currentIndex=-1;
            // The first two members claim with 1 and the next two with 2, each pair skipping
            // entries the other pair claimed, so the pairs spread over different units.
            if(ti==team||ti==team+1) {
              for(int i=0;i<keyState.length;i++) {
                if(!battlefield.units[keyState[i]].isDead()&&Actor.firstTeamClaims[i]!=2) { Actor.firstTeamClaims[i]=1; currentIndex=keyState[i]; break; }
              }
            } else if(ti==team+2||ti==team+3) {
              for(int i=0;i<keyState.length;i++) {
                if(!battlefield.units[keyState[i]].isDead()&&Actor.firstTeamClaims[i]!=1) { Actor.firstTeamClaims[i]=2; currentIndex=keyState[i]; break; }
              }
            }
          }
        } else if (game.player.index>=t2&&game.player.index<t2+game.teamSizes[2]) {
          int ti=game.player.index, cnt=0, firstAlive=-1;
          for(int i=0;i<game.teamSizes[0];i++){
            if(battlefield.units[keyState[i]].isDead()) cnt++;
            else firstAlive=keyState[i];
          }
          int team=game.teamSizes[0]+game.teamSizes[1]+1;
          if(cnt==game.teamSizes[0]-1) currentIndex=firstAlive;
          else {
            currentIndex=-1;
            if(ti==team||ti==team+1) {
              for(int i=0;i<keyState.length;i++) {
                if(!battlefield.units[keyState[i]].isDead()&&Actor.secondTeamClaims[i]!=2) { Actor.secondTeamClaims[i]=1; currentIndex=keyState[i]; break; }
              }
            } else if(ti==team+2||ti==team+3) {
              for(int i=0;i<keyState.length;i++) {
                if(!battlefield.units[keyState[i]].isDead()&&Actor.secondTeamClaims[i]!=1) { Actor.secondTeamClaims[i]=2; currentIndex=keyState[i]; break; }
              }
            }
          }
        }
        dx = game.player.posX - battlefield.units[currentIndex].posX;
        dy = game.player.posY - battlefield.units[currentIndex].posY;
        len = (int)Math.sqrt((dx>>16)*(dx>>16)+(dy>>16)*(dy>>16));
        clearRouteBuffer();
        if (tryRouteBetween(game.player.index, -1, currentIndex)) {
          if (len < hungerCounter) {
            paused3 = false;
            currentType = chooseAction(action, (byte)0);
            game.player.stats[15] = currentType;
            if (currentType==24) { game.player.stats[0]=45; return; }
            if (game.player.posX > battlefield.units[currentIndex].posX) actionState=1;
            else actionState=2;
            game.player.stats[0]=43;
            return;
          }
          currentType = chooseAction(action, (byte)1);
          game.player.stats[15] = currentType;
          game.player.stats[0]=45;
          return;
        }
        if (len > gravity) {
          currentType = chooseAction(action, (byte)2);
          game.player.stats[15] = currentType;
          game.player.stats[0]=45;
          return;
        }
        currentType = chooseAction(action, (byte)1);
        game.player.stats[15] = currentType;
        game.player.stats[0]=45;
        return;
    }
  }
 
  static void resetActionState(){
    actionState = 0;
  }
  
  
  /**
   * Bits 0x1 and 0x2 follow held keys and clear on release; 0x40 and 0x80 are only set by this
   * method, never cleared.
   */
  final void updateFlags() {
    if (game.inputLocked) return;
    if (keys.isHeld(2052)) actionState |= 0x1;
    else actionState &= ~(0x1);
    if (keys.isHeld(8200)) actionState |= 0x2;
    else actionState &= ~0x2;
    if (keys.isHeld(513)) actionState |= 0x40;
    if (keys.isHeld(32770)) actionState |= 128;
    // Bits 0x4 and 0x8 are suppressed in modes 21 and 23 and while key 65536 is pressed.
    if(keys.isPressed(256) && mode!=21 && mode!=23 && !keys.isPressed(65536)) actionState |= 0x4;
    if(keys.isPressed(1024) && mode!=21 && mode!=23 && !keys.isPressed(65536)) actionState |= 0x8;
    if(keys.isPressed(4112)&&!game.actionLocked&&stats[15]!=-1&&game.playPhase==2) {
      // Priority: an unlocked selection gives 0x200, modes 22/23 give 0x20, else 0x10 unless
      // action 35 is taken in mode 2.
      if (game.selection!=null&&!game.selectionLocked) { actionState |= 0x200; } 
      else if(mode==22||mode==23) actionState |= 0x20; 
      else if (stats[15]!=35||mode!=2) actionState |= 0x10;
    }
    if(keys.isPressed(262144)&&stats[9]==0&&mode==3&&game.canCharge(stats[15])) {
      if(battlefield.currentSide==game.playerSide&&stats[15]!=31)  {
        game.chargeLevel++;
        if(game.player != null) game.player.stats[22] = 40;
        // chargeLevel cycles 1..5: a press at 5 gives 6, reset to 1.
        if(game.chargeLevel>5) game.chargeLevel=1;
      }
    }
  }
  private void move() {
    // 131072 is 2.0 in 16.16 per point of stats[5], so stats[5]=3 moves 6 units a call; mode 22
    // doubles it once counters2[5] reaches 32768 (0.5).
    int force = 131072 * stats[5];
    if (mode==22 && counters2[5] >= 32768) {
      force <<= 1;
    }
    int result;
    // Action 20 in mode 22 advances zero but still runs the wall and ground checks.
    if (mode==22 && stats[15] == 20) {
      result = tryMove(0, this.posX, this.posY);
    }else{
      result = tryMove(force, this.posX, this.posY);
    }
    if (result == -1) {
      // Mode 22 with no ground returns before moveTo, leaving the position unchanged.
      if (mode == 22) {
        setState((byte)0);
        return;
      }
      if (stats[14] == 0) setState((byte)7);
      else setState((byte)21);
    }
    if (result == 1) {
      if (mode != 2 && mode != 22) setState((byte)2);
      Unit self = this;
      // Active units of type 9 or 31 are tested against the position before moveTo applies the
      // step.
      for (int i = 0; i < battlefield.unitCount; i++) {
        if (battlefield.unitStates[i] != 1) continue;
        boolean inPool = battlefield.units[i].type == 9 || battlefield.units[i].type == 31;
        if (inPool && self.canTarget(battlefield.units[i], self.posX, self.posY)) {
          self.interact(battlefield.units[i], 0);
        }
      }
    } else if (mode == 2 || mode == 3) {
      setState((byte)0);
    }
     // Runs for every result: after 0 counters2 holds the start point, after -1 the advanced x
     // with the old y.
     moveTo(counters2[0], counters2[1]);
  }
  /**
   * canMoveTo is true on solid tiles. Returns 1 with the new spot in counters2, 0 when a wall over
   * four steps high blocks (counters2 left at the start), -1 when no ground lies within eight
   * steps below.
   */
  private int tryMove(int dx, int x, int y) {
    counters2[0] = x;
    counters2[1] = y;
    int nx = counters2[0] + dx;
    int ny = counters2[1];
    int step = 65536;
    if (this.canMoveTo(nx, ny)) {
      // Blocked: try to climb up to four steps
      for (int i = 0; i < 4; ++i) {
        if (this.canMoveTo(nx, ny -= step)) continue;
        counters2[0] = nx;
        counters2[1] = ny;
        // A one-step rise leaves stats[6] as it was; only climbs of two or more steps set 1.
        if (i > 0) {
          stats[6] = 1;
        }
        return 1;
      }
      return 0;
    }
    // Free: look for ground within eight steps below
    for (int i = 0; i < 8; ++i) {
      if (this.canMoveTo(nx, ny + step)) {
        counters2[0] = nx;
        counters2[1] = ny;
        // stats[6] becomes -1 when the unit dropped at least one step and the next column is also
        // open two steps down.
        if (i > 0 && !this.canMoveTo(nx + dx, ny + (step << 1))) {
          stats[6] = -1;
        } else {
          stats[6] = 0;
        }
        return 1;
      }
      ny += step;
    }
    counters2[0] = nx;
    return -1;
  }
  /**
   * Same stepping rules as tryMove, but the slope goes to stats[1] instead of stats[6].
   */
  private int tryMoveAlt(int dx, int x, int y) {
    counters2[0] = x;
    counters2[1] = y;
    int nx = counters2[0] + dx;
    int ny = counters2[1];
    int step = 65536;
    if (this.canMoveTo(nx, ny)) {
      for (int i = 0; i < 4; ++i) {
        if (this.canMoveTo(nx, ny -= step)) continue;
        counters2[0] = nx;
        counters2[1] = ny;
        if (i > 0) {
          stats[1] = 1;
        }
        return 1;
      }
      return 0;
    }
    for (int i = 0; i < 8; ++i) {
      if (this.canMoveTo(nx, ny + step)) {
        counters2[0] = nx;
        counters2[1] = ny;
        if (i > 0 && !this.canMoveTo(nx + dx, ny + (step << 1))) {
          stats[1] = -1;
        } else {
          stats[1] = 0;
        }
        return 1;
      }
      ny += step;
    }
    counters2[0] = nx;
    return -1;
  }

  
  final boolean canMoveTo(int x, int y) {
// Lookup en la spatial terrain map: true si el tile en (x,y) es sólido.
    return isSolidAt(battlefield.terrain, x, y);
  }

  
  final boolean moveTo(int newX, int newY) {
    // The bottom edge is handled like leaving through a side: arrival, or state 34 in game mode 5
    // for units with stats[3] set and stats[23] == 1.
    if (newY >= battlefield.bottomEdge << 16) {
      if (game.gameMode == 5 && (stats[3] != 0)) {
        if (stats[23] == 1) {
          this.setState((byte)34);
        }
      } else {
        updateArrival();
      }
      return true;
    }
    // 1572864 is 24 units below waterLevel; units flagged 0x8000 are removed there, others enter
    // state 14 and still move.
    if (newY >= (battlefield.waterLevel << 16) + 1572864) {
      if ((this.flags & 0x8000) != 0) {
        battlefield.removeUnit(this.index);
        return true;
      }
      this.setState((byte)14);
    }
    // Both side bounds are exclusive. The only false return is a solid destination, which keeps
    // the position.
    if (newX > 0 && newX < battlefield.width << 16) {
      if (canMoveTo(newX, newY)) {
        if (mode != 12 && mode != 11) {
          clearVelocity();
        }
        if (isDead()) this.setState((byte)15);
        return false;
      }
      int oldX = this.posX;
      int oldY = this.posY;
      this.posX = newX;
      this.posY = newY;
      // updatePosition gets the old coordinates and is skipped when stats[3] is nonzero.
      if (stats[3] == 0) {
        battlefield.updatePosition(this, oldX, oldY);
      }
      if (followTarget != null && this == game.player) {
        followTarget.posX = this.posX;
        followTarget.posY = this.posY;
      }
      return true;
    }
    if (game.gameMode == 5 && (stats[3] != 0)) {
      if (stats[23] == 1) {
        this.setState((byte)34);
      }
      return true;
    }
    updateArrival();
    return true;
    
    
  }

  

  /**
   * Succeeds only on an open tile; the spot is stored in counters2[3..4] before the state changes,
   * and deadline starts now.
   */
  final boolean beginInteract(int x, int y) {
    if (!canMoveTo(x, y)) {
      this.counters2[3] = x;
      this.counters2[4] = y;
      game.changeState(2);
      battlefield.changeState(3);
      deadline = keys.now();
      this.releaseSlot();
      this.setState((byte)16);
      return true;
    }
    return false;
  }


  private void animateStep(int flagA, int magnitude, int speedVal, int dx, int dy, int spawnOffset) {
    int colOffset = flagA * 30;
    int spawnX = 0;
    int spawnY = -60;
    // 524288 is 8.0 in 16.16; the long product avoids int overflow, e.g. magnitude 32768 (0.5)
    // gives vy 262144 (4.0).
    int vy = (int)(524288L * magnitude >> 16);
    if (direction == 1) {
      spawnX = targetX + spawnOffset - colOffset;
      // The dx argument is overwritten for direction ±1. flagA shifts the spawn 30 units per point
      // back toward targetX: direction 1, targetX 300, spawnOffset 50, flagA 1 gives spawnX 320.
      dx = -(int)(524288L * speedVal >> 16);
    } else if (direction == -1) {
      spawnX = targetX - spawnOffset + colOffset;
      dx = (int)(524288L * speedVal >> 16);
    }
    // Walk the spawn point back along its path until it lies inside the field
    if (direction == 1) {
      while (spawnX > battlefield.width) {
        spawnX += dx >> 16;
        spawnY += vy >> 16;
      }
    } else {
      while (spawnX < 0) {
        spawnX += dx >> 16;
        spawnY += vy >> 16;
      }
    }
    // Coordinates are whole units here and go back to 16.16 for spawn.
    Unit.spawn(spawnX << 16, spawnY << 16, dx, vy, (byte)4, false);
  }

}
