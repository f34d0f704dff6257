final class Actor {
  int flags;
  static int globalFlags;
  static SpriteSheet[] spriteSheets;
  short spriteId = -1;
  short animId;
  short step;
  short delay;
  short nextAnimId = -1;
  short group;
  int kind;
  int posX;
  int posY;
  int posZ;
  int velX;
  int velY;
  int velZ;
  int angleStep;
  int prevX;
  int prevY;
  int prevZ;
  int anchorY;
  int screenX;
  int screenY;
  int scale;
  boolean active;
  int state;
  int mode;
  int scriptId;
  int direction;
  int facing;
  int hitIndex;
  int timer;
  int spawnIndex;
  int anim;
  int slotIndex;
  Actor target;
  int health;
  int maxEnergy;
  static Actor leader;
  Actor child;
  static boolean paused;
  static Actor player;
  Actor platform;
  static int groundY;
  static int updateCount;
  static int level;
  static int prevLevel;
  static short comboCount;
  static boolean alarm;
  static short[] cooldowns;
  static short[][] frameTable;
  static boolean armed = false;
  static boolean fxOn = false;
  static boolean bombPending = false;
  static int aimAngle;
  static int burstLeft;
  static int[] targetXs;
  static int[] targetYs;
  static int[] targetZs;
  static short[] unitFlags;
  static short[][] attackFrames = ((Actor) null).weaponTable;
  int tag;
  static int targetIndex;
  static int lastTarget;
  static int targetCount;
  static boolean locked;
  static int activeCount;
  static int poolCursor;
  static Actor[] actors = new Actor[400];
  static int poolSize;
  static int poolLimit;

  final void update() {
    // Saved before any movement. The collision pass at the end of update reverts to these per
    // axis, so every position change this tick must come after this.
    this.prevX = this.posX;
    this.prevY = this.posY;
    this.prevZ = this.posZ;

    // The script key runs the script and returns before animation advances. Keys are cleared so
    // the same press is not handled again.
    if ((globalFlags & 0x800) != 0 && GameCanvas.isKeyPressed(32)) {
      runScript(this.scriptId);
      GameCanvas.clearKeys();
      GameCanvas.signal(32);
      return;
    }

    advanceFrame();

    if (this.child != null && this.child.advance()) {
      this.child = null;
    }

    // Any non-negative mode skips all input, state and collision handling below. Only mode 11
    // moves the actor.
    if (this.mode >= 0) {
      switch (this.mode) {
        case 11:
          // glide towards the stored waypoint
          if (--this.timer <= 0) {
            this.mode = -1;
            setAction(0);
            return;
          }

          // Each tick covers the remaining distance divided by the ticks left. For a 1000-unit gap
          // with timer starting at 5, the steps are 250, 250, 250 and 250. At timer 1 the divisor
          // is 1, so the glide lands on the waypoint even though integer division truncates.
          this.posX += (targetXs[this.slotIndex] - this.posX) / this.timer;
          this.posY += (targetYs[this.slotIndex] - this.posY) / this.timer;
          this.posZ += (targetZs[this.slotIndex] - this.posZ) / this.timer;
          break;
        default:
          break;
      }
      return;
    }

    // 1040: fire keys
    if (GameCanvas.isKeyHeld(1040) && (frameTable[level][0] > 0 || level == 5) && level != 2) {
      if (aimAngle < 7)
        aimAngle += 1;
      else if (aimAngle == 7)
        aimAngle -= 1;
    }
    else {
      aimAngle = 0;
    }

    this.target = (targetCount > 0 && targetIndex >= 0) ? getCarAt(targetIndex) : null;

    // aim falls back to the cursor. Later code tests aim against the cursor to choose between
    // screen unprojection and world aiming.
    Actor aim = (this.target == null) ? GameCanvas.cursor : this.target;

    // Platform motion is applied before this actor's own movement.
    if (this.platform != null) {
      this.posX += this.platform.velX;
      this.posY += this.platform.velY;
      this.posZ += this.platform.velZ;
    }

    if (this.state != 12) {
      // Passive regeneration of 2 per tick up to maxEnergy, only with no target, outside states
      // 17, 7 and 6, and while alive. The clamp covers health already above maxEnergy.
      if ((this.target == null) && (state != 17) && (state != 7) && (state != 6) && (this.health > 0)) {
        if (this.health < this.maxEnergy)
          this.health += 2;
        if (this.health > this.maxEnergy)
          this.health = this.maxEnergy;
      }

      if ((GameCanvas.isKeyPressed(32)) && ((globalFlags & 0x10) != 0) && (state != 17)) {
        setAction(17);
        GameCanvas.clearKeys();
      }
      else if ((state != 10) && (state != 11) && (state != 13) && (state != 28) && (state != 2) && (state != 8) && (state != 26) && (state != 27) && (state != 25) && (state != 24)) {
        boolean isHit = false;
        if (this.target != null) {
          switch (this.target.kind) {
            case 100:
              // Distances are compared squared: 640000 is 800 squared, and 2560000 further on is
              // 1600 squared.
              if ((GameCanvas.isKeyHeld(1040)) && (distanceSq(this.target) < 640000)) {
                this.target.setPhase2(8);
                setAction(26);
                isHit = true;
              }
              break;
            case 103:
              if ((GameCanvas.isKeyHeld(1040)) && (distanceSq(this.target) < 2560000) && ((this.target.state == 7) || (this.target.animId == 30) || (this.target.animId == 23))) {
                this.target.setActionState(8);
                setAction(27);
                isHit = true;
              }
              break;
            default:
              break;
          }
        }

        if ((frameTable[level][0] > 0) && (!isHit)) {
          if (level == 2) {
            if ((GameCanvas.isKeyPressed(1072)) && (state != 14) && (state != 15) && (state != 16)) {
              fxOn = GameCanvas.isKeyPressed(1040);
              GameCanvas.clearKeys();
              setAction(14);
            }
          }
          else {
            if ((state != 17) && (state != 7) && (GameCanvas.isKeyHeld(1040)))
              setAction((globalFlags & 2) == 0 ? 3 : 9);
            // Action 21 needs level 0 and a positive frameTable[6][1].
            if ((GameCanvas.isKeyPressed(32)) && (level == 0) && (state != 21) && (frameTable[6][1] > 0))
              setAction(21);
          }
        }
      }

      if ((this.flags & 0x400) != 0)
        setAction(22);

      // Precedence is (!paused && bit 0x1000 clear) || state 28. State 28 always takes the
      // ground-following branch.
      if (!paused && (globalFlags & 0x1000) == 0 || state == 28) {
        groundY = computeSurfaceHeight(this.platform, this.posX, this.posY);
        // -2560000 is the "no surface" result. The downward search is a fallback, and posZ is left
        // alone if that also finds nothing.
        if (groundY == -2560000)
          groundY = findGroundBelow(5120);
        if (groundY != -2560000)
          this.posZ = groundY;

        // Velocity loses 64/256, a quarter, per tick. For example, 1000 becomes 750. The long
        // multiply keeps large velocities from overflowing before the shift.
        this.velX -= (int)(this.velX * 64L >> 8);
        this.velY -= (int)(this.velY * 64L >> 8);
        if (this.velX < 4)
          this.velX = 0;
        if (this.velY < 4)
          this.velY = 0;
        this.posX += this.velX;
        this.posY += this.velY;
      }
      else {
        if (state != 24 && state != 25 && (globalFlags & 2) == 0) {
          if (GameCanvas.isKeyPressed(64)) {
            this.facing = 1;
            this.direction = 4;
            updateFacing();
          }
          if (GameCanvas.isKeyPressed(256)) {
            this.facing = 0;
            this.direction = 0;
            updateFacing();
          }
        }
        stepMovement();
        if (state != 24 && state != 25) {
          // Exact compares under mask 0xd000: 4096 needs 0x1000 alone, and 20480 needs 0x1000 and
          // 0x4000 with 0x8000 clear.
          if ((globalFlags & 0xd000) == 4096)
            setAction(24);
          if ((globalFlags & 0xd000) == 20480) {
            setAction(24);
            setSequence(88 + this.facing);
          }
        }
      }

      if (this.health <= 0) {
        setAction(12);
      }
    }

    if ((GameCanvas.isKeyPressed(65536)) && (state != 17) && (state != 14) && (state != 16)) {
      nextSlot();
    }

    if ((comboCount > 0) && (state != 17)) {
      comboCount -= 2;
      if (comboCount < 0)
        comboCount = 0;
    }

    // aim differs from the cursor only when target is non-null, so the dereference below depends
    // on this test coming first. 5760000 is 2400 squared.
    if ((aim != GameCanvas.cursor) && ((this.target.flags & 0x10) != 0) && (distanceSq(this.target) < 5760000) && (GameCanvas.isKeyPressed(32)))
      this.target.flags &= ~0x10;

    // direction bits: 1 up, 2 down, 4 left, 8 right
    int b = 0;
    if (GameCanvas.isKeyHeld(129))
      b = 1;
    if (GameCanvas.isKeyHeld(8194))
      b |= 2;
    if (GameCanvas.isKeyHeld(516))
      b |= 4;
    if (GameCanvas.isKeyHeld(2056))
      b |= 8;
    if ((!paused) || ((globalFlags & 2) != 0)) {
      if (GameCanvas.isKeyHeld(64))
        b |= 5;
      if (GameCanvas.isKeyHeld(256))
        b |= 9;
      if (GameCanvas.isKeyHeld(4096))
        b |= 6;
      if (GameCanvas.isKeyHeld(16384))
        b |= 10;
    }

    boolean walking = false;

    switch (this.state) {
      case 0:
        if (b != 0) {
          setAction(2);
          walking = true;
          break;
        }
        if (frameTable[level][0] <= 0)
          setAction(18);
        if ((globalFlags & 2) != 0)
          setAction(4);
        break;
      case 2:
        walking = true;
        break;
      case 3:
      case 9:
        // Firing continues while the count in frameTable[level][0] is positive and either the
        // sequence is still playing, fire is held, or burst shots remain.
        if (frameTable[level][0] > 0 && (!isSequenceEnd() || GameCanvas.isKeyHeld(1040) || burstLeft > 0)) {
          // Sector choice: rightwards wins when the horizontal gap times 3 exceeds the vertical
          // gap, leftwards uses a factor of 4, and anything else picks the upward sequence.
          if (aim.screenX > this.screenX) {
            if ((aim.screenX - this.screenX) * 3 > Math.abs(aim.screenY - this.screenY))
              setSequence(state == 3 ? 13 : 29);
            else
              setSequence(state == 3 ? 11 : 27);
          }
          else if ((this.screenX - aim.screenX) * 4 > Math.abs(aim.screenY - this.screenY)) {
            setSequence(state == 3 ? 12 : 28);
          }
          else
            setSequence(state == 3 ? 11 : 27);

          // timer is the shot cooldown. It is reset from attackFrames[level][4] after a shot and
          // counts down once per tick.
          if (this.timer <= 0) {
            int x = this.posX;
            int y = this.posY;
            int z = this.posZ;
            int flashX = this.posX;
            int flashY = this.posY + 3840;
            int flashZ = this.posZ;
            int flashType = 2;

            // Per-sprite offsets for the projectile origin and the flash. Positions carry 8
            // fractional bits, so 2560 is 10 whole units.
            switch (this.animId) {
              case 11:
                x += 2560;
                z += 21504;
                flashX += 2560;
                flashZ += 18432;
                break;
              case 12:
                x -= 1536;
                z += 21504;
                flashX += 512;
                flashZ += 19456;
                flashType = 3;
                break;
              case 13:
                x += 7168;
                z += 21504;
                flashX += 4096;
                flashZ += 18432;
                flashType = 1;
                break;
              case 27:
                x += 3328;
                z += 14848;
                flashX += 2560;
                flashZ += 12800;
                break;
              case 28:
                x += 512;
                z += 14848;
                flashX -= 2816;
                flashZ += 14080;
                flashType = 3;
                break;
              case 29:
                x += 7936;
                z += 14848;
                flashX += 5120;
                flashZ += 13056;
                flashType = 1;
                break;
              default:
                break;
            }

            int aimX;
            int aimY;
            int aimZ;
            int aimOffset;
            if (aim == GameCanvas.cursor) {
              // The cursor is unprojected from its screen offset from the view center. For
              // example, offset 10, scale 64 and viewScale 256 give (10*64 << 8) / 256 = 640
              // units, plus viewX. The multiply binds before the shift.
              aimY = (GameCanvas.cursor.scale << 8) + GameCanvas.viewY;
              aimX = ((GameCanvas.cursor.screenX - GameCanvas.viewCenterX) * GameCanvas.cursor.scale << 8) / GameCanvas.viewScale + ResourceStore.random(0, 0) + GameCanvas.viewX;
              // Screen Y grows downward, so it is negated to get height.
              aimZ = -((GameCanvas.cursor.screenY - GameCanvas.viewCenterY) * GameCanvas.cursor.scale << 8) / GameCanvas.viewScale + ResourceStore.random(0, 0);
              aimOffset = GameCanvas.viewZ;
            }
            else {
              int spread = lerp(0, 3840, 0, aimAngle, 7);
              aimX = aim.posX + ResourceStore.random(-spread, spread) + getLiftBias(aim);
              aimY = aim.posY;
              aimZ = aim.posZ + ResourceStore.random(-spread, spread);
              aimOffset = getCollisionRadius(aim);
            }

            createActor(x, y, z, aimX, aimY, aimZ + aimOffset, aim, attackFrames[level][5], attackFrames[level][0], 256 - aimAngle * 4, false);
            burstLeft -= 1;
            create(flashX, flashY, flashZ, this.posZ, flashType);
            frameTable[level][0] -= 1;
            // When the count runs out, the break skips the sound and the cooldown reset.
            if (frameTable[level][0] <= 0) {
              setAction(18);
              break;
            }
            playEvent(attackFrames[level][5]);
            this.timer = attackFrames[level][4];
          }

          // With flag 2 set, diagonal input 9 or 5 nudges scrollSpeed by 256 per tick within ±2560
          // instead of ending the attack.
          if ((globalFlags & 2) != 0 && b == 9 && GameCanvas.scrollMode != 2) {
            if (GameCanvas.scrollSpeed < 2560)
              GameCanvas.scrollSpeed += 256;
          }
          else if ((globalFlags & 2) != 0 && b == 5 && GameCanvas.scrollMode != 2) {
            if (GameCanvas.scrollSpeed > -2560)
              GameCanvas.scrollSpeed -= 256;
          }
          else if (b != 0) {
            setAction(state == 3 ? 2 : 7);
          }
          this.timer -= 1;
          break;
        }
        setAction(state == 3 ? 0 : 6);
        break;
      case 4:
        if (isSequenceEnd())
          setAction(6);
        break;
      case 5:
        if (isSequenceEnd())
          setAction(0);
        break;
      case 6:
        // States 6 and 7 regenerate toward a fixed 1200 rather than maxEnergy: 12 per tick on
        // difficulty 0, otherwise 10.
        if (this.health < 1200) {
          this.health += (GameCanvas.difficulty == 0 ? 12 : 10);
          if (this.health > 1200)
            this.health = 1200;
        }

        // Precedence is (neither key 1 nor key 128 pressed) || flag 8. Otherwise the actor turns
        // to direction 2 and enters action 10.
        if (!GameCanvas.isKeyPressed(1) && !GameCanvas.isKeyPressed(128) || (globalFlags & 8) != 0) {
          if (GameCanvas.isNearEdge(2560)) {
            setAction(8);
            break;
          }
          if (b == 9 && GameCanvas.scrollMode != 2) {
            if (GameCanvas.scrollSpeed < 2560)
              GameCanvas.scrollSpeed += 256;
            break;
          }
          if (b == 5 && GameCanvas.scrollMode != 2) {
            if (GameCanvas.scrollSpeed > -2560)
              GameCanvas.scrollSpeed -= 256;
            break;
          }
          if (b != 0) {
            setAction(7);
            break;
          }
          if ((globalFlags & 2) == 0) {
            setAction(5);
            break;
          }
          if (frameTable[level][0] <= 0)
            setAction(18);
          break;
        }
        this.direction = 2;
        setAction(10);
        break;
      case 7:
        if (this.health < 1200) {
          this.health += (GameCanvas.difficulty == 0 ? 12 : 10);
          if (this.health > 1200)
            this.health = 1200;
        }
        if (GameCanvas.isNearEdge(2560)) {
          setAction(8);
          break;
        }
        this.direction = -1;

        // The down bit takes priority over left and right, so diagonal input moves only vertically
        // here.
        if ((b & 0x2) != 0) {
          this.posY -= 5125;
          this.direction = 3;
        } else if ((b & 0x4) != 0) {
          this.posX -= 3072;
          this.direction = 2;
        } else if ((b & 0x8) != 0) {
          this.posX += 3072;
          this.direction = 0;
        } else if ((GameCanvas.isKeyPressed(129)) && ((globalFlags & 8) == 0)) {
          this.direction = 1;
          setAction(10);
          break;
        }

        if ((b & 0x2) != 0) {
          setAction(5);
        } else if ((globalFlags & 2) == 0) {
          if (b == 0) {
            setAction(5);
          } else {
            setAction(2);
            GameCanvas.follow(this, 5);
            GameCanvas.scrollSpeed = 0;
          }
        } else if (this.direction >= 0)
          setSequence(30 + this.direction);
        else
          setAction(6);

        break;
      case 8:
        if (this.animId == 38) {
          // The bound offsets alternate: on steps 1, 4, 7… they are 0, and on other steps they are
          // 2<<8 and 3<<8.
          GameCanvas.setActorBounds(this, 0, 0 + (((this.step + 2) % 3 == 0 ? 0 : 2) << 8), -4352, -5632 + (((this.step + 2) % 3 == 0 ? 0 : 3) << 8));
        }
        // While the sequence plays, animId dictates the move direction. Once it ends, input
        // direction is used and the timer counts down until b or the timer reaches 0.
        if (isSequenceEnd()) {
          this.timer -= 1;
        } else {
          switch (this.animId) {
            case 36:
              b = 8;
              break;
            case 37:
              b = 9;
              break;
            case 39:
              b = 5;
              break;
            case 40:
              b = 4;
              break;
            default:
              break;
          }
        }

        switch (b) {
          case 1:
            this.posY += 5120;
            this.direction = 2;
            break;
          case 4:
            this.posX -= 5120;
            this.direction = 4;
            break;
          case 5:
            this.posX -= 2560;
            this.posY += 5120;
            this.direction = 3;
            break;
          case 8:
            this.posX += 5120;
            this.direction = 0;
            break;
          case 9:
            this.posX += 2560;
            this.posY += 5120;
            this.direction = 1;
            break;
          default:
            this.direction = -1;
            break;
        }

        if ((b == 0) || (this.timer == 0)) {
          if ((this.animId == 38) || (this.animId == 37) || (this.animId == 39)) {
            if ((globalFlags & 2) == 0) {
              setAction(b != 0 ? 2 : 0);
              GameCanvas.follow(this, 5);
              GameCanvas.scrollSpeed = 0;
            } else {
              setAction(6);
            }
          }
          else
            setAction((globalFlags & 2) == 0 ? 5 : 6);
        }
        else if (this.direction != -1)
          setSequence(36 + this.direction);

        break;
      case 10:
        if (GameCanvas.hasInput()) {
          armed = true;
        }
        if (isSequenceEnd()) {
          if (this.animId == 34) {
            setSequence(35);
          }
          else if ((globalFlags & 1) == 0) {
            if ((armed) && (GameCanvas.isKeyHeld(129))) {
              this.posY += 5120;
              // prevY is moved together with posY so the collision pass does not count this climb
              // step as movement and undo it.
              this.prevY = this.posY;
              setAction(8);
              break;
            }
            setAction(0);
            GameCanvas.follow(this, 5);
            GameCanvas.scrollSpeed = 0;
          }
        }
        if (this.animId == 35) {
          this.posY += 5120;
          this.prevY = this.posY;
        }
        break;
      case 11:
        if (isSequenceEnd()) {
          if (this.animId == 94) {
            setSequence(95);
          } else if ((globalFlags & 1) == 0) {
            setAction(0);
            break;
          }
        }

        if (this.animId == 94) {
          if ((this.step == 2) && (this.delay == 0)) {
            // prevY follows posY here for the same reason as in the climb-down state: a collision
            // revert must not undo the step.
            this.posY -= 5120;
            this.prevY = this.posY;
          } else if ((this.step > 2) && (this.delay >= 0) && ((globalFlags & 1) != 0)) {
            this.posY -= 5120;
            this.prevY = this.posY;
          } else if (this.step > 2) {
            setSequence(95);
          }
        } else if ((this.animId == 95) && ((globalFlags & 1) != 0)) {
          this.posY -= 5119;
          this.prevY = this.posY;
        }

        break;
      case 13:
      case 28:
        if (isSequenceEnd()) {
          setAction((globalFlags & 2) == 0 ? 0 : 6);
          // Half turn on the 8-direction ring, e.g. 6 becomes 2.
          this.direction = ((this.direction + 4) % 8);
        }
        else if ((this.animId == 18) || (this.animId == 19) || (this.animId == 20) || (this.animId == 21)) {
          switch (this.direction) {
            case 0:
              this.posX += 3072;
              break;
            case 1:
              this.posY += 3840;
              this.posX += 3072;
              break;
            case 2:
              this.posY += 3840;
              break;
            case 3:
              this.posY += 3840;
              this.posX -= 3072;
              break;
            case 4:
              this.posX -= 3072;
              break;
            case 5:
              this.posY -= 3840;
              this.posX -= 3072;
              break;
            case 6:
              this.posY -= 3840;
              break;
            case 7:
              this.posY -= 3840;
              this.posX += 3072;
              break;
            default:
              break;
          }

          // Stepping off a ledge while paused is blocked: if posZ is more than 5120 above the
          // highest nearby surface, Y is reverted. The platform's velY is re-added because
          // platform motion was already applied this tick.
          if (paused && computeSurfaceHeight(this.platform, this.posX, this.posY) == -2560000) {
            int surface = maxSurfaceAt(this.posX, this.posY, this.posZ, 24320);
            if ((this.posZ - surface > 5120) && (this.posY != this.prevY)) {
              this.posY = this.prevY;
              if (this.platform != null)
                this.posY += this.platform.velY;
            }
          }
        }

        break;
      case 14:
        if (isSequenceEnd()) {
          if (this.animId == 23) {
            setSequence(50);
          } else if (this.animId == 50) {
            setAction(15);
          }
        }
        break;
      case 15:
        if (isSequenceEnd()) {
          // Refill: when the count hits 0, one unit of frameTable[level][1] restores it to
          // attackFrames[level][2]. With both at 0 the actor switches to action 18.
          if (frameTable[level][0] == 0) {
            if (frameTable[level][1] == 0) {
              setAction(18);
            }
            else {
              frameTable[level][1] -= 1;
              frameTable[level][0] = attackFrames[level][2];
            }
          }

          // 65568 is 65536|32. bombPending records whether 65536 in particular was pressed, and
          // state 16 consumes it.
          if ((GameCanvas.isKeyPressed(65568)) || (b != 0)) {
            bombPending = GameCanvas.isKeyPressed(65536);
            setAction(16);
            break;
          }

          // Precedence is (fire pressed && cooldown done) || fxOn. fxOn is a one-shot flag set on
          // entering state 14 and cleared here.
          boolean bl = GameCanvas.isKeyPressed(1040) && this.timer <= 0 || fxOn;
          fxOn = false;

          if (aim.posX > this.posX) {
            if ((aim.posX - this.posX) * 6 > aim.posY - this.posY) {
              setSequence(bl ? 57 : 54);
            } else {
              setSequence(bl ? 55 : 52);
            }
          }
          else if ((this.posX - aim.posX) * 8 > aim.posY - this.posY) {
            setSequence(bl ? 56 : 53);
          } else {
            setSequence(bl ? 55 : 52);
          }

          if (bl) {
            int i1 = this.posX;
            int i2 = this.posY;
            int i3 = this.posZ;

            switch (this.animId) {
              case 55:
                i1 += 3328;
                i3 += 14848;
                break;
              case 56:
                i1 += 512;
                i3 += 14848;
                break;
              case 57:
                i1 += 7936;
                i3 += 14848;
                break;
              default:
                break;
            }

            // A cursor aim passes a null target to createActor.
            createActor(i1, i2, i3, aim.posX + ResourceStore.random(0, 0) + getLiftBias(aim), aim.posY, aim.posZ + ResourceStore.random(0, 0) + getCollisionRadius(aim), aim == GameCanvas.cursor ? null : aim, attackFrames[level][5], attackFrames[level][0], 256, false);

            frameTable[level][0] -= 1;
            this.timer = attackFrames[level][4];
            playEvent(attackFrames[level][5]);
          }
        }

        this.timer -= 1;

        break;
      case 16:
        if (isSequenceEnd()) {
          if (this.animId == 51) {
            if ((globalFlags & 2) == 0) {
              setSequence(25);
              GameCanvas.follow(this, 5);
              GameCanvas.scrollSpeed = 0;
            } else {
              if (bombPending)
                nextSlot();
              setAction(6);
            }
          } else if (this.animId == 25) {
            if (bombPending) {
              nextSlot();
              setAction(6);
            } else {
              setAction(0);
            }
          }
          // Cleared after any sequence end in state 16, whether or not it was used.
          bombPending = false;
        }

        break;
      case 17:
        // The leader's death ends state 17: level, camera, HUD and cursor are restored and this
        // actor is knocked back into action 13, or action 0 when flag 0x200 is set.
        if (leader.health <= 0) {
          comboCount = 0;
          this.posY -= 3840;
          level = prevLevel;

          leader.setSequence(1);
          spawnEffect(leader.posX, leader.posY, leader.posZ + 55, 192, 0, true);

          leader.active = true;
          leader = null;

          GameCanvas.scrollOffset = 0;
          GameCanvas.scrollSpeed = 0;
          GameCanvas.viewX = this.posX;
          GameCanvas.setCamera(256, 80, 5);
          GameCanvas.follow(this, 5);
          GameCanvas.restoreCamera();
          GameCanvas.setHud(0);
          if (GameCanvas.cameraLimit == -53773) {
            GameCanvas.cameraLimit = -64000;
          }
          GameCanvas.cursor.setMode(0);
          unitFlags[this.slotIndex] |= 1;

          applyDamage(20, leader);
          setAction((this.flags & 0x200) != 0 ? 0 : 13);
          break;
        }

        // Cursor vertical speed changes by 5120 per tick, is clamped to ±10240 and drops to 0
        // without vertical input. Acceleration stops past ±51200.
        if (((b & 0x1) != 0) && (GameCanvas.cursor.posZ < 51200)) {
          GameCanvas.cursor.velZ += 5120;
          if (GameCanvas.cursor.velZ > 10240)
            GameCanvas.cursor.velZ = 10240;
        } else if (((b & 0x2) != 0) && (GameCanvas.cursor.posZ > -51200)) {
          GameCanvas.cursor.velZ -= 5120;
          if (GameCanvas.cursor.velZ < -10240)
            GameCanvas.cursor.velZ = -10240;
        } else
          GameCanvas.cursor.velZ = 0;

        GameCanvas.cursor.posZ += GameCanvas.cursor.velZ;

        if ((b & 0x8) != 0) {
          if (GameCanvas.scrollSpeed < 3328)
            GameCanvas.scrollSpeed += 256;
        } else if (((b & 0x4) != 0) && (GameCanvas.scrollSpeed > -3328)) {
          GameCanvas.scrollSpeed -= 256;
        }

        // pick the target under the cursor
        Actor car = null;
        int i5;
        // Stops at the first target whose box contains the cursor. i5 equal to targetCount means
        // no hit, which gives -1. car still holds the last target fetched, which is why the shot
        // below checks targetIndex.
        for (i5 = 0; i5 < targetCount; i5++) {
          if ((car = getCarAt(i5)) != null) {
            int[] is = getCollisionBox(car, 0);
            if (pointInRect(GameCanvas.cursor.screenX, GameCanvas.cursor.screenY, is))
              break;
          }
        }
        targetIndex = (i5 >= targetCount ? -1 : i5);

        if ((GameCanvas.isKeyHeld(1040)) && (!alarm)) {
          updateIdleTimer();

          int i1;
          int i2;
          int k;
          int aimOffset;

          if (aim == GameCanvas.cursor) {
            k = (GameCanvas.cursor.scale << 8) + GameCanvas.viewY;
            // This state jitters the cursor aim by ±3072, where the other firing states add
            // random(0, 0).
            i2 = ((GameCanvas.cursor.screenX - GameCanvas.viewCenterX) * GameCanvas.cursor.scale << 8) / GameCanvas.viewScale + ResourceStore.random(-3072, 3072) + GameCanvas.viewX;
            i1 = -((GameCanvas.cursor.screenY - GameCanvas.viewCenterY) * GameCanvas.cursor.scale << 8) / GameCanvas.viewScale + ResourceStore.random(-3072, 3072);
            aimOffset = GameCanvas.viewZ;
          }
          else
          {
            int i3 = lerp(3072, 6144, 0, aimAngle, 7);

            i2 = aim.posX + ResourceStore.random(-i3, i3) + getLiftBias(aim);
            k = aim.posY;
            i1 = aim.posZ + ResourceStore.random(-i3, i3);
            aimOffset = getCollisionRadius(aim);
          }
          int aimZ = i1 + aimOffset;

          setSequence(59);

          if (this.timer <= 0) {
            int x = this.posX;
            int l = this.posY;
            int i6 = this.posZ + 17408;

            createActor(x, l, i6, i2, k, aimZ, targetIndex >= 0 ? car : null, attackFrames[level][5], attackFrames[level][0], 256 - aimAngle * 4, false);

            GameCanvas.shake(attackFrames[level][4], 1);

            playEvent(attackFrames[level][5]);

            this.timer = attackFrames[level][4];
          }
        }
        else {
          setSequence(58);
          comboCount -= 2;
          // The alarm clears, with signal 39, once comboCount decays below 50.
          if ((alarm) && (comboCount < 50)) {
            alarm = false;
            GameCanvas.signal(39);
          }
          if (comboCount < 0) {
            comboCount = 0;
          }
        }

        // Key 32 leaves state 17 with the same restoration as the death path, but restores
        // savedHud and applies no damage.
        if (GameCanvas.isKeyPressed(32)) {
          this.posY -= 2560;
          level = prevLevel;
          alarm = false;
          leader.active = true;
          leader = null;

          GameCanvas.scrollOffset = 0;
          GameCanvas.scrollSpeed = 0;
          GameCanvas.viewX = this.posX;
          GameCanvas.setCamera(256, 80, 5);
          GameCanvas.follow(this, 5);
          GameCanvas.restoreCamera();
          GameCanvas.setHud(GameCanvas.savedHud);
          if (GameCanvas.cameraLimit == -53773) {
            GameCanvas.cameraLimit = -64000;
          }
          GameCanvas.cursor.setMode(0);
          setAction(0);
          break;
        }

        this.timer -= 1;

        break;
      case 18:
        if ((this.animId == 51) && (isSequenceEnd()))
          setSequence(64);

        // In state 18 the per-level cooldown counts down each tick. Once it goes below 0, the
        // count is refilled and the actor returns to idle, or to action 6.
        if (--cooldowns[level] < 0) {
          frameTable[level][0] = attackFrames[level][2];
          if (level == 2)
            setAction(6);
          else
            setAction((globalFlags & 2) == 0 ? 0 : 6);
        }
        break;
      case 21:
        // timer works as a frame counter here: at 0 the sequence is chosen, at 1 the shot fires,
        // and at 2 the action ends. Both actors are projected first because the choice uses screen
        // coordinates.
        if (this.timer == 0) {
          aim.projectToScreen();
          projectToScreen();
          if (aim.screenX > this.screenX) {
            if ((aim.screenX - this.screenX) * 3 > aim.screenY - this.screenY)
              setSequence((globalFlags & 2) == 0 ? 67 : 70);
            else
              setSequence((globalFlags & 2) == 0 ? 65 : 68);
          }
          else if ((this.screenX - aim.screenX) * 4 > aim.screenY - this.screenY) {
            setSequence((globalFlags & 2) == 0 ? 66 : 69);
          }
          else
            setSequence((globalFlags & 2) == 0 ? 65 : 68);
        }

        if (this.timer == 1) {
          int i2 = this.posX;
          int k = this.posY;
          int l = this.posZ;

          switch (this.animId) {
            case 65:
              i2 += 2560;
              l += 21504;
              break;
            case 66:
              i2 -= 1536;
              l += 21504;
              break;
            case 67:
              i2 += 7168;
              l += 21504;
              break;
            case 68:
              i2 += 3328;
              l += 14848;
              break;
            case 69:
              i2 += 512;
              l += 14848;
              break;
            case 70:
              i2 += 7936;
              l += 14848;
              break;
            default:
              break;
          }

          int i3;
          int j2;
          int i4;
          int aimOffset;
          if (aim != GameCanvas.cursor) {
            i3 = aim.posX + getLiftBias(aim);
            j2 = aim.posY;
            i4 = aim.posZ;
            aimOffset = getCollisionRadius(aim);
          }
          else {
            j2 = (GameCanvas.cursor.scale << 8) + GameCanvas.viewY;
            i3 = ((GameCanvas.cursor.screenX - GameCanvas.viewCenterX) * GameCanvas.cursor.scale << 8) / GameCanvas.viewScale + ResourceStore.random(0, 0) + GameCanvas.viewX;
            i4 = -((GameCanvas.cursor.screenY - GameCanvas.viewCenterY) * GameCanvas.cursor.scale << 8) / GameCanvas.viewScale + ResourceStore.random(0, 0);
            aimOffset = GameCanvas.viewZ;
          }
          int aimZ = i4 + aimOffset;

          // Consumes the frameTable[6][1] unit that the entry check for action 21 requires to be
          // positive.
          frameTable[6][1] -= 1;
          createActor(i2, k, l, i3, j2, aimZ, aim, 7, 200, 256, false);
          playEvent(7);
        }
        this.timer += 1;

        if ((isSequenceEnd()) || (this.timer == 2))
          setAction((globalFlags & 2) == 0 ? 0 : 6);
        break;
      case 22:
        this.posY -= 3840;
        if (isSequenceEnd())
          setAction(0);
        break;
      case 24:
        // Subtracting facing folds the facing-0 and facing-1 sequences into one case, e.g. animId
        // 79 with facing 1 maps to 78.
        switch (this.animId - this.facing) {
          case 74:
            if (isSequenceEnd())
              setSequence(78 + this.facing);
            break;
          case 78:
            if ((globalFlags & 0x2000) != 0) {
              setSequence(80 + this.facing);
            } else if ((globalFlags & 0x4000) != 0) {
              setSequence(90 + this.facing);
            } else if ((globalFlags & 0x1000) == 0) {
              GameCanvas.follow(this, 5);
              setAction(0);
            }
            break;
          case 80:
          case 92:
            if (isSequenceEnd() && (globalFlags & 0x1000) == 0) {
              GameCanvas.follow(this, 5);
              setAction(0);
            }
            break;
          case 88:
            if (isSequenceEnd())
              setSequence(90 + this.facing);
            break;
          case 90:
            if ((globalFlags & 0x2000) != 0) {
              setSequence(92 + this.facing);
            } else if ((globalFlags & 0x1000) == 0) {
              GameCanvas.follow(this, 5);
              setAction(0);
            }
            break;
          default:
            break;
        }
        break;
      case 26:
      case 27:
        if (isSequenceEnd()) {
          GameCanvas.completeInteraction();
          setAction(0);
        }
        break;
      default:
        break;
    }

    if (walking) {
      if (((globalFlags & 4) != 0) && ((globalFlags & 8) == 0) && ((GameCanvas.isKeyPressed(1)) || (GameCanvas.isKeyPressed(128)))) {
        this.direction = 2;
        setAction(10);
      }
      else if ((globalFlags & 0x1000000) == 0 || !GameCanvas.isKeyPressed(2) && !GameCanvas.isKeyPressed(8192) && !GameCanvas.isKeyHeld(2) && !GameCanvas.isKeyHeld(8192)) {
        switch (b) {
          case 1:
            this.posY += 5125;
            this.direction = 2;
            this.facing = -1;
            break;
          case 2:
            this.posY -= 5125;
            this.direction = 6;
            this.facing = -1;
            break;
          case 4:
            // While paused, a left or right press first turns the actor and only moves it if it
            // already faces that way.
            if ((!paused) || (this.facing == 1))
              this.posX -= 3840;
            this.direction = 4;
            this.facing = 1;
            break;
          case 5:
            this.posY += 5125;
            this.posX -= 3840;
            this.direction = 3;
            this.facing = 1;
            break;
          case 6:
            this.posY -= 5125;
            this.posX -= 3840;
            this.direction = 5;
            this.facing = 1;
            break;
          case 8:
            if ((!paused) || (this.facing == 0))
              this.posX += 3840;
            this.direction = 0;
            this.facing = 0;
            break;
          case 9:
            this.posY += 5125;
            this.posX += 3840;
            this.direction = 1;
            this.facing = 0;
            break;
          case 10:
            this.posY -= 5125;
            this.posX += 3840;
            this.direction = 7;
            this.facing = 0;
            break;
          default:
            this.direction = -1;
            break;
        }

        if ((paused) && (computeSurfaceHeight(this.platform, this.posX, this.posY) == -2560000)) {
          int i4 = maxSurfaceAt(this.posX, this.posY, this.posZ, 24320);
          if ((this.posZ - i4 > 5120) && (this.posY != this.prevY)) {
            this.posY = this.prevY;
            if (this.platform != null) {
              this.posY += this.platform.velY;
            }
          }
        }

        if ((globalFlags & 2) != 0)
          setAction(4);
        else if (this.direction != -1) {
          if (!GameCanvas.isKeyHeld(1040) && burstLeft <= 0 || frameTable[level][0] <= 0 || this.state != 2 || level == 2 || level == 3) {
            this.animId = (short)(3 + this.direction);
          }
          else {
            if (GameCanvas.isKeyPressed(1040))
              burstLeft = 3;
            // Walking fire releases a shot only on even steps with delay 0, i.e. once per two
            // animation steps.
            if ((this.step % 2 == 0) && (this.delay == 0)) {
              int i4 = this.posX;
              int i2 = this.posY;
              int l = this.posZ;
              int i3 = lerp(0, 3840, 0, aimAngle, 7);
              int j2 = aim.posX + ResourceStore.random(-i3, i3) + getLiftBias(aim);
              int i7 = aim.posY;
              int i6 = aim.posZ + ResourceStore.random(-i3, i3) + getCollisionRadius(aim);

              i4 += 2560;
              l += 21504;

              burstLeft -= 1;
              createActor(i4, i2, l, j2, i7, i6, aim, attackFrames[level][5], attackFrames[level][0], 256 - aimAngle * 4, false);
              create(this.posX + 2560, this.posY, this.posZ + 21504, this.posZ, 2);
              frameTable[level][0] -= 1;
              if (frameTable[level][0] <= 0) {
                // The reserve drops only when it is non-negative. When the decrement reaches -1,
                // the reserve was already empty, so it resets to 0 and the slot advances. The
                // count refills when this timer expires.
                if (frameTable[level][1] >= 0 && --frameTable[level][1] == -1) {
                  frameTable[level][1] = 0;
                  nextSlot();
                }
                this.timer = attackFrames[level][3];
              }
              playEvent(attackFrames[level][5]);
            }
            this.animId = (short)(42 + this.direction);
          }
        }
        else if (level != 2 && GameCanvas.isKeyHeld(1040)) {
          setAction(3);
        }
        else {
          setAction(0);
        }

        if (this.timer > 0 && --this.timer == 0) {
          frameTable[level][0] = attackFrames[level][2];
        }
      }
      else {
        this.direction = 6;
        setAction(11);
      }
    }

    int hit;
    // Bit 1 of collideBoxes means the new spot is blocked. Retrying with the old X, then the old
    // Y, finds which axis caused it, so only that axis is undone and the actor slides along the
    // other. If both retries are blocked, both axes are undone.
    if (((hit = collideBoxes(this.posX, this.posY, this.posZ)) & 0x1) != 0) {
      if ((collideBoxes(this.prevX, this.posY, this.posZ) & 0x1) == 0) {
        this.posX = this.prevX;
        this.velX = 0;
        if ((this.posY == this.prevY) && ((globalFlags & 0x1000) == 0) && ((b & 0xC) != 0)) {
          if ((hit & 0x20) == 0)
            this.posY += 1281;
          else
            this.posY -= 1281;
        }
      } else if ((collideBoxes(this.posX, this.prevY, this.posZ) & 0x1) == 0) {
        this.posY = this.prevY;
        this.velY = 0;

        if ((this.posX == this.prevX) && ((globalFlags & 0x1000) == 0) && ((b & 0x3) != 0)) {
          if ((hit & 0x40) == 0)
            this.posX += 960;
          else
            this.posX -= 960;
        }
      } else {
        this.posX = this.prevX;
        this.posY = this.prevY;
        globalFlags = hit;
      }

      // When blocked by another actor, this actor is carried along by that actor's velocity.
      if (this.hitIndex >= 0) {
        this.posX += actors[this.hitIndex].velX;
        this.posY += actors[this.hitIndex].velY;
        this.posZ += actors[this.hitIndex].velZ;
      }

      // The mask includes the damage bits 0x10000 and 0x20000, so landing in a damaging spot also
      // reverts the move.
      if ((collideBoxes(this.posX, this.posY, this.posZ) & 0x30001) != 0) {
        this.posX = this.prevX;
        this.posY = this.prevY;
      }
    }

    // Damage is 200 here or 100 in the next branch, or the full current health when 0x80000 is
    // set. It is scaled by 10% per difficulty level, e.g. 200 at difficulty 2 deals 240.
    if (((globalFlags & 0x10000) != 0) && (state != 28) && (state != 12)) {
      int i3 = (globalFlags & 0x80000) != 0 ? this.health : 200;
      applyDamage(i3 * (100 + GameCanvas.difficulty * 10) / 100, actors[this.hitIndex]);
      setAction(28);
    } else if (((globalFlags & 0x20000) != 0) && (state != 28) && (state != 12)) {
      int i3 = (globalFlags & 0x80000) != 0 ? this.health : 100;
      applyDamage(i3 * (100 + GameCanvas.difficulty * 10) / 100, actors[this.hitIndex]);
      setAction(28);
      if (this.health <= 0) {
        spawnEffect(this.posX, this.posY - 256, this.posZ, 256, 0, true);
      }
    }

    int bounds;
    // In scroll mode 2, bits 0x380 from updateFlags pin X to prevX plus the scroll step, and the
    // bits are kept in globalFlags.
    if ((GameCanvas.scrollMode == 2) && (((bounds = updateFlags(this.screenX, this.posX - this.prevX)) & 0x380) != 0))
    {
      this.posX = (this.prevX + GameCanvas.scrollStep);
      globalFlags = bounds;
    }

    computeClipBox();

    updateCount++;
  }
}
