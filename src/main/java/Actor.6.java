import javax.microedition.lcdui.Graphics;

final class Actor {
   int drawFlags;
   static int globalFlags;
   static SpriteSheet[] sprites;
   short animId;
   short frameIndex3;
   short delay;
   short targetIndex2 = -1;
   short group;
   short anim2;
   int[] bounds;
   int altitude;
   int kind;
   int posX;
   int posY;
   int posZ;
   int auxValue;
   int velX;
   int velY;
   int velZ;
   int angle;
   int burstLeft2;
   int prevX;
   int prevY;
   int prevZ;
   int anchorY;
   int halfLength;
   int screenX;
   int screenY;
   int depth;
   int scale;
   short[] params;
   boolean visible;
   int state;
   int mode;
   int direction;
   int facing;
   int hitIndex;
   int offsetY;
   int timer;
   int curTile;
   int anim;
   int frameIndex;
   Actor target;
   int health;
   int maxEnergy;
   static Actor leader;
   Actor child;
   static boolean paused;
   static int cooldown;
   static Actor player;
   Actor platform;
   static int groundY;
   static int level;
   static short comboCount;
   static boolean alarm;
   static short[] cooldowns;
   static short[][] frameTable;
   static int aimAngle;
   static int[] targetXs;
   static int[] targetYs;
   static int[] targetZs;
   static short[] targetFlags;
   static short[] targetHalfWidths;
   static short[] targetHalfDepths;
   static int lastConveyorX;
   static int inputCount;
   static int idleTicks;
   static short[][] attackFrames = Actor.attackFrameDefs;
   int auxIndex;
   static int targetIndex;
   static int targetLock;
   static int targetCount;
   static short[] activeList = new short[200];
   static int activeCount;
   static int[][] itemBoxes = new int[400][];
   static short[] itemFlags = new short[400];
   static Actor[] actors = new Actor[400];
   static int itemCount;
   static short[][] extraTable;

   final void update2() {
      this.advanceFrame();
      this.advanceOverlayFrame();
      if (this.child != null && this.child.advance()) {
         this.child = null;
      }

      if (this.mode >= 0) {
         switch (this.mode) {
            case 11:
               if (--this.timer <= 0) {
                  this.mode = -1;
                  this.setPhase(0);
                  return;
               }

               // Velocity is the remaining distance divided by the remaining ticks, so the actor
               // lands on the target when timer reaches 1. For example, 1000 units left with timer
               // 4 gives a step of 250. Any remainder from integer division is taken up on the
               // last step. timer is above zero here, so the division is safe.
               this.velX = (targetXs[this.frameIndex] - this.posX) / this.timer;
               this.velY = (targetYs[this.frameIndex] - this.posY) / this.timer;
               this.velZ = (targetZs[this.frameIndex] - this.posZ) / this.timer;
               this.posX += this.velX;
               this.posY += this.velY;
               this.posZ += this.velZ;
               break;
            default:
               break;
         }

         return;
      }

      this.target = targetCount > 0 && targetIndex >= 0 ? getCarAt(targetIndex) : null;
      Actor aimTarget = this.target == null ? GameCanvas.cursor : this.target;
      boolean boosted = false;
      // boosted stays true for the whole frame in which the cooldown was still running at the
      // start, even if it runs out here.
      if (cooldown > 0) {
         boosted = true;
         cooldown -= GameCanvas.frameTime;
         if (cooldown <= 0) {
            player.drawFlags &= ~0x200;
         }
      }

      if ((globalFlags & 0x400000) == 0) {
         if (this.health <= 0) {
            this.setPhase(4);
         }

         // Health regenerates 3 per tick only while no target is selected, and is clamped to
         // maxEnergy.
         if (this.health > 0 && this.target == null) {
            if (this.health < this.maxEnergy) {
               this.health += 3;
            }

            if (this.health > this.maxEnergy) {
               this.health = this.maxEnergy;
            }
         }

         this.posX += this.velX;
         this.posY += this.velY;
         this.posZ += this.velZ;
         Actor oldPlatform = this.platform;
         groundY = this.findTargetAbove(25600);
         this.attachToGround(oldPlatform);
         // In falling mode, X speed halves every tick and gravity adds -768 to velZ until the
         // actor drops below a negative-altitude platform's ground.
         if ((globalFlags & 0x1000) != 0) {
            this.velX >>= 1;
            this.velZ -= 768;
            if (this.posZ < groundY && this.platform.altitude < 0) {
               this.posZ = groundY;
               globalFlags &= ~0x1000;
               this.setSequence(0);
               GameCanvas.setCameraMode(player, 4);
            }
         } else if (groundY != -2560000) {
            // Leaves the platform when it has negative altitude and the next step would rise more
            // than 1536 above ground. This sets flag 0x1000, the falling mode handled above.
            if (this.platform != null && this.platform.altitude < 0 && this.velZ > 0 && this.posZ + this.velZ - 1536 > groundY) {
               this.velX /= 2;
               globalFlags |= 0x1000;
               GameCanvas.setCameraMode(player, 20);
               if (this.frameIndex3 == 0) {
                  this.setSequence(11);
               }
            } else {
               this.posZ = groundY;
            }
         }

         if (this.platform != null && this.platform.altitude >= 0 && this.platform.kind == 0 && GameCanvas.specialPlatform != this.platform && (globalFlags & 0x1000) == 0) {
            GameCanvas.moveCamera(player, 3, 0, -76800, 12800);
         } else {
            // Evaluated left to right. For example, velX 7680 gives 256*7680/2560*3 = 2304.
            GameCanvas.cameraLean = 256 * this.velX / 2560 * 3;
            int cameraMode = this.velY > 12800 ? 5 : 0;
            if ((globalFlags & 0x1000) != 0) {
               if (this.velX != 0) {
                  GameCanvas.moveCamera(player, 2, 0, -76800, 12800);
               }
            } else if (boosted) {
               GameCanvas.moveCamera(player, 5, this.velX, -25600, 6400);
            } else if (GameCanvas.cameraLock == 0) {
               GameCanvas.moveCamera(player, cameraMode, this.velX, 0, 0);
            }
         }
      }

      switch (this.state) {
         case 0: {
            if (this.isOverlaySequenceEnd()) {
               if ((globalFlags & 0x200000) != 0) {
                  this.setOverlaySequence(11);
               } else if ((globalFlags & 0x100000) != 0) {
                  this.setOverlaySequence(9);
               }
            }

            // sideways drift picked up from a moving belt platform
            int drift = 0;
            if (this.platform != null && this.platform.halfLength > 0 && this.platform.params[1] == 0) {
               // The long casts keep the <<8 from overflowing an int. When posY equals the
               // platform's posY, ratio is 256 and beltX is platform.posX plus the full
               // beltLength.
               int beltLength = this.platform.params[0] << 8;
               int ratio = (int) (((long) (this.posY - this.platform.posY + 2 * this.platform.halfLength) << 8) / (2 * this.platform.halfLength));
               int beltX = this.platform.posX + (int) ((long) beltLength * ratio >> 8);
               // -1 marks "no previous belt position", so the first frame on a belt gives zero
               // drift.
               if (lastConveyorX == -1) {
                  lastConveyorX = beltX;
               }

               // Drift is how far the belt point moved since last frame, clamped to ±7680, the
               // same cap as walking speed.
               drift = beltX - lastConveyorX;
               lastConveyorX = beltX;
               if (drift > 7680) {
                  drift = 7680;
               } else if (drift < -7680) {
                  drift = -7680;
               }
            }

            if ((globalFlags & 0x1000) == 0) {
               if (inputCount == 10) {
                  GameCanvas.playSound(20);
               }

               if (GameCanvas.isKeyDown(580)) {
                  ++inputCount;
                  this.direction = 2;
                  this.velX -= 2560;
                  if (this.velX < -7680) {
                     this.velX = -7680;
                  }
               } else if (GameCanvas.isKeyDown(2312)) {
                  ++inputCount;
                  this.direction = 0;
                  this.velX += 2560;
                  if (this.velX > 7680) {
                     this.velX = 7680;
                  }
               } else {
                  this.direction = 1;
                  // Friction of 1280 per tick stops at the belt drift instead of overshooting it.
                  // Speeds within ±640 are left unchanged.
                  if (this.velX > 640) {
                     this.velX -= 1280;
                     if (this.velX < drift) {
                        this.velX = drift;
                     }
                  } else if (this.velX < -640) {
                     this.velX += 1280;
                     if (this.velX > drift) {
                        this.velX = drift;
                     }
                  }
               }

               // While held, velY drops by 1280 a tick but never below 5120. The burst spawns only
               // on ticks that stay at or above that floor.
               if (GameCanvas.isKeyDown(8194)) {
                  this.velY -= 1280;
                  if (this.velY >= 5120) {
                     this.spawnBurst(0, this.prevX, this.prevY, this.prevZ, this.posX, this.posY, this.posZ);
                     if (GameCanvas.isKeyPressed(2) || GameCanvas.isKeyPressed(8192)) {
                        GameCanvas.playSound(20);
                     }
                  } else {
                     this.velY = 5120;
                     idleTicks = 0;
                  }
               } else {
                  int maxSpeed = boosted ? 20480 : 12800;
                  this.velY += 768;
                  // The ++idleTicks runs every tick, so sound 21 plays once, on the seventh tick
                  // after idleTicks was last reset to 0.
                  ++idleTicks;
                  if (this.velY > maxSpeed) {
                     this.velY = maxSpeed;
                  } else if (idleTicks == 7) {
                     GameCanvas.playSound(21);
                     ++idleTicks;
                  }
               }

               if (this.platform != null && this.platform.altitude > 0) {
                  this.velZ = Math.min(7168, (this.posZ - this.prevZ) * 10 / 10);
               }
            }

            // Turning between facings 2 and 0 always passes through facing 1. facing changes only
            // once the turn sequence has finished, so a turn can take several frames.
            if (this.direction != this.facing) {
               inputCount = 0;
               if (this.facing == 2) {
                  if (this.direction == 2) {
                     this.facing = this.direction;
                  } else if (this.direction == 0) {
                     this.setSequence(7);
                     if (this.isSequenceEnd()) {
                        this.facing = 1;
                     }
                  } else {
                     this.setSequence(7);
                     if (this.isSequenceEnd()) {
                        this.facing = this.direction;
                     }
                  }
               } else if (this.facing == 0) {
                  if (this.direction == 2) {
                     this.setSequence(9);
                     if (this.isSequenceEnd()) {
                        this.facing = 1;
                     }
                  } else if (this.direction == 0) {
                     this.facing = this.direction;
                  } else {
                     this.setSequence(9);
                     if (this.isSequenceEnd()) {
                        this.facing = this.direction;
                     }
                  }
               } else if (this.direction == 2) {
                  this.setSequence(6);
                  if (this.isSequenceEnd()) {
                     this.facing = this.direction;
                  }
               } else if (this.direction == 0) {
                  this.setSequence(8);
                  if (this.isSequenceEnd()) {
                     this.facing = this.direction;
                  }
               } else {
                  this.facing = this.direction;
               }
            } else {
               // frameTable[2][0] is the throw count; it is decremented with each throw below.
               boolean throwing = GameCanvas.isKeyDown(32) && frameTable[2][0] > 0;
               // timer goes negative after a throw, which blocks firing until the else-branch at
               // the end counts it back up to 0 (30 ticks).
               boolean firing = (GameCanvas.isKeyDown(1040) || throwing) && this.timer >= 0 && !alarm;
               if ((globalFlags & 0x1000) == 0) {
                  if (this.direction == 2) {
                     this.animId = (short) (firing ? 4 : 1);
                  } else if (this.direction == 0) {
                     this.animId = (short) (firing ? 5 : 2);
                  } else {
                     this.animId = (short) (firing ? 3 : 0);
                  }
               }

               if (firing) {
                  updateIdleTimer();
                  // aimAngle climbs to 7, then alternates between 6 and 7 while firing continues.
                  // It also lowers the shot's speed argument from 256 to as little as 228.
                  if (aimAngle < 7) {
                     ++aimAngle;
                  } else if (aimAngle == 7) {
                     --aimAngle;
                  }
               } else {
                  aimAngle = 0;
                  // comboCount decays by 2 per idle tick; alarm clears once it falls below 50.
                  comboCount -= 2;
                  if (alarm && comboCount < 50) {
                     alarm = false;
                     GameCanvas.playSound(39);
                  }

                  if (comboCount < 0) {
                     comboCount = 0;
                  }
               }

               // Shots go out only on even animation frames with no delay, so sustained fire runs
               // at half the frame rate.
               if (firing && this.frameIndex3 % 2 == 0 && this.delay == 0) {
                  int leftX = this.posX;
                  int leftZ = this.posZ;
                  int rightX = this.posX;
                  int rightZ = this.posZ;
                  // Muzzle offsets for the two barrels in each firing pose, animIds 3 to 5.
                  switch (this.animId) {
                     case 3:
                        leftX -= 5888;
                        leftZ += 15360;
                        rightX += 5888;
                        rightZ += 15360;
                        break;
                     case 4:
                        leftX -= 13312;
                        leftZ += 11008;
                        rightX -= 3328;
                        rightZ += 15872;
                        break;
                     case 5:
                        leftX += 3072;
                        leftZ += 15360;
                        rightX += 13056;
                        rightZ += 10240;
                        break;
                     default:
                        break;
                  }

                  if (throwing) {
                     --frameTable[2][0];
                     Actor projectile = this.createActor(rightX, this.posY, rightZ, aimTarget.posX, aimTarget.posY, aimTarget.posZ, this.target, 3, 300, 256, false);
                     projectile.velX = this.velX;
                     projectile.velY = this.velY + 5120;
                     projectile.velZ = this.velZ + 7680;
                     this.timer = -30;
                     this.playEvent(3);
                  } else if (firing && !throwing) {
                     int spread = lerp(0, 3840, 0, aimAngle, 7);
                     int aimX = aimTarget.posX + ResourceStore.random(-spread, spread) + getLiftBias(aimTarget);
                     int aimY = aimTarget.posY;
                     int aimZ = aimTarget.posZ + ResourceStore.random(-spread, spread) + getCollisionRadius(aimTarget);
                     if (aimTarget == GameCanvas.cursor) {
                        // project the cursor's screen position back into the world
                        aimY = (GameCanvas.cursor.depth << 8) + GameCanvas.viewOriginY;
                        aimX = ((GameCanvas.cursor.screenX - GameCanvas.screenCenterX) * GameCanvas.cursor.depth << 8) / GameCanvas.focalLength + ResourceStore.random(-spread, spread) + GameCanvas.viewOriginX;
                        aimZ = -((GameCanvas.cursor.screenY - GameCanvas.screenCenterY) * GameCanvas.cursor.depth << 8) / GameCanvas.focalLength + ResourceStore.random(-spread, spread) + GameCanvas.viewOriginZ;
                        int surface;
                        // Snap the aim point onto a surface found within 25600 below the raised
                        // probe, if there is one.
                        if ((surface = this.maxSurfaceAt(aimX, aimY, aimZ + 25600, 25600)) != -2560000) {
                           aimZ = surface;
                        }
                     }

                     this.createActor(leftX, this.posY, leftZ, aimX, aimY, aimZ, aimTarget, attackFrames[level][5], 50, 256 - aimAngle * 4, false);
                     this.createActor(rightX, this.posY, rightZ, aimX, aimY, aimZ, aimTarget, attackFrames[level][5], 50, 256 - aimAngle * 4, false);
                     this.playEvent(attackFrames[level][5]);
                  }
               } else if (this.timer < 0) {
                  ++this.timer;
               }
            }

            // Trail shards are spawned only when moving fast (velY over 10240) or while falling.
            // effectFlags bit 2 suppresses the fast-movement trail.
            if (this.velY > 10240 || (globalFlags & 0x1000) != 0) {
               int trail = (globalFlags & 0x1000) != 0 ? this.angle / 8 : this.velY / 4;
               if ((globalFlags & 0x1000) != 0) {
                  this.spawnShards(2, this.posX, this.posY - trail * 2, this.posZ, this.posX, this.prevY - trail, this.prevZ, trail);
                  this.spawnShards(2, this.posX, this.posY - trail, this.posZ, this.posX, this.prevY - trail, this.prevZ, trail);
               } else if ((GameCanvas.effectFlags & 2) == 0) {
                  this.spawnShards(this.velY >= 15360 ? 2 : 1, this.posX, this.posY - trail * 2, this.posZ, this.posX, this.prevY - trail, this.prevZ, trail);
               }
            }

            if (this.frameIndex3 == 0 && (globalFlags & 0x1000) != 0) {
               this.setSequence(11);
            }
            break;
         }
         case 4:
            // Dying motion: X halves each tick and Y damps to 4/5 until the sequence ends. Gravity
            // then pulls the actor down until it rests on the ground.
            this.velX /= 2;
            this.velY = this.isSequenceEnd() ? 0 : this.velY * 4 / 5;
            this.posX += this.velX;
            this.posY += this.velY;
            this.posZ += this.velZ;
            groundY = this.findTargetAbove(25600);
            if (groundY >= this.posZ) {
               this.velZ = 0;
               this.posZ = groundY;
               break;
            }

            this.velZ -= 768;
            break;
         case 5:
            // Counts timer down from attackFrames[level][3], set by setState(5), then switches to
            // phase 4.
            if (--this.timer < 0) {
               this.setPhase(4);
               break;
            }

            this.velX /= 2;
            this.velZ -= 768;
            this.posX += this.velX;
            this.posY += this.velY;
            this.posZ += this.velZ;
            break;
         default:
            break;
      }

      int hitFlags;
      // Acts only when the blocked bit 1 is set and bit 0x400000 is clear; setState(3) sets
      // 0x400000, so from then on nothing is pushed back or damaged.
      if (((hitFlags = this.collideWorld(this.posX, this.posY, this.posZ)) & 0x400001) == 1) {
         if (this.hitIndex >= 0) {
            // Each live item hits once: its health is zeroed even when boosted, but damage and the
            // velY reset apply only when not boosted.
            if (actors[this.hitIndex].health > 0) {
               if (!boosted) {
                  this.velY = 5120;
                  idleTicks = 0;
                  int damage = 500;
                  if (GameCanvas.difficulty == 1) {
                     damage = 625;
                  } else if (GameCanvas.difficulty == 2) {
                     damage = 750;
                  }

                  this.applyDamage(damage, actors[this.hitIndex]);
               }

               actors[this.hitIndex].health = 0;
            }

            if ((itemFlags[this.hitIndex] & 0x2000) != 0) {
               actors[this.hitIndex].setState5(1);
               itemFlags[this.hitIndex] |= 1;
            }
         } else if ((this.collideWorld(this.prevX, this.posY, this.posZ) & 1) == 0) {
            this.posX = this.prevX;
            if (this.posY == this.prevY && (this.direction == 2 || this.direction == 0)) {
               if ((hitFlags & 0x20) == 0) {
                  this.posY += this.velY >> 2;
               } else {
                  this.posY -= this.velY >> 2;
               }
            }
         } else if ((this.collideWorld(this.posX, this.prevY, this.posZ) & 1) == 0) {
            this.posY = this.prevY;
            if (this.posX == this.prevX && this.direction == 1) {
               if ((hitFlags & 0x40) == 0) {
                  this.posX += this.velY >> 2;
               } else {
                  this.posX -= this.velY >> 2;
               }
            }
         } else {
            this.posX = this.prevX;
            this.posY = this.prevY;
            // Restore the flags from the first collision test, because the two single-axis retries
            // above overwrote globalFlags.
            globalFlags = hitFlags;
         }
      }

      // Save the resolved position so the next frame's swept item test starts from here.
      this.prevX = this.posX;
      this.prevY = this.posY;
      this.prevZ = this.posZ;
      this.updateBounds();
   }

   final void draw(Graphics graphics) {
      // Assigns visible as a side effect; off-screen actors and their child are not drawn.
      if (this.visible = this.isOnScreen()) {
         if (this.state == 4) {
            sprites[1].drawScaled(106, this.frameIndex3, this.scale, this.scale, this.screenX, this.screenY, this.drawFlags, 0);
            return;
         }

         // Scales from 250 to 260 use the plain draw call rather than drawScaled.
         if (this.scale >= 250 && this.scale <= 260) {
            sprites[38].draw(graphics, this.animId, this.frameIndex3, this.screenX, this.screenY, this.drawFlags);
            sprites[1].draw(graphics, this.animId + 96, this.frameIndex3, this.screenX, this.screenY, this.drawFlags);
         } else {
            sprites[38].drawScaled(this.animId, this.frameIndex3, this.scale, this.scale, this.screenX, this.screenY, this.drawFlags, 0);
            sprites[1].drawScaled(this.animId + 96, this.frameIndex3, this.scale, this.scale, this.screenX, this.screenY, this.drawFlags, 0);
         }

         if (this.child != null) {
            this.child.render();
         }
      }
   }

   private int collideWorld(int x, int y, int z) {
      // Clears the per-test result bits before rebuilding them from the objects and items below.
      globalFlags &= ~0x3087f;
      this.hitIndex = -1;
      // Bit 8 starts set and survives only if every overlapping object also has bit 8.
      if ((globalFlags & 8) == 0) {
         globalFlags |= 8;
      }

      for (int index = 0; index < activeCount; index++) {
         short obj = activeList[index];
         short objFlags = targetFlags[obj];
         int[] box = {this.posX + (this.bounds[0] << 8) - 2560, this.posY + (this.bounds[1] / 3 << 8), this.posX + (this.bounds[2] << 8) + 2560,
               this.posY + (this.bounds[3] << 8)};
         int[] objBox = {targetXs[obj] - (targetHalfWidths[obj] << 8), targetYs[obj] - (targetHalfDepths[obj] << 8), targetXs[obj] + (targetHalfWidths[obj] << 8), targetYs[obj] + (targetHalfDepths[obj] << 8)};
         if ((objFlags & 1) == 0 && overlaps(box, objBox)) {
            globalFlags |= 1;
            if ((objFlags & 0x20) != 0) {
               globalFlags |= 0x20;
            }

            if ((objFlags & 0x40) != 0) {
               globalFlags |= 0x40;
            }

            if ((objFlags & 8) == 0) {
               globalFlags &= ~8;
            }
         }
      }

      for (int index = 0; index < itemCount; index++) {
         // Items are tested against the swept segment from the previous position, so a fast move
         // cannot pass through one. If several are hit, the last index wins.
         if ((itemFlags[index] & 0x401) == 0 && segmentHitsBox(x, y, z, this.prevX, this.prevY, this.prevZ, itemBoxes[index])) {
            globalFlags |= 1;
            this.hitIndex = index;
         }
      }

      return globalFlags;
   }

   /**
    * sequence -1 keeps the current animation. state is assigned last, so cases such as 2 can still
    * compare against the old state.
    */
   private void setState(int newState) {
      int sequence = -1;
      switch(newState) {
      case 0:
         if (paused) {
            if (this.facing == 0) {
               sequence = 70;
            } else if (this.facing == 1) {
               sequence = 71;
            } else {
               sequence = level == 4 ? 41 : 0;
            }
         } else {
            sequence = level == 4 ? 41 : 0;
         }
         break;
      case 1:
         this.resetFrame();
         this.timer = 0;
         break;
      case 2:
         if (this.state != newState) {
            this.facing = -1;
            this.timer = 0;
            sequence = 10;
         }
         break;
      case 3:
         globalFlags |= 0x400000;
         sequence = 20;
         GameCanvas.playerDead = true;
         GameCanvas.effectFlags = 1;
         GameCanvas.playSound(6);
         GameCanvas.startCountdown(400);
         this.spawnHit(this.posX, this.posY - 256, this.posZ, 256, 0, true);
         if (leader != null && leader.kind == 50) {
            leader.setMode2(0);
         }
         break;
      case 5:
         // A negative count is left alone. Counting down to -1 resets it to 0 and advances with
         // nextSlot().
         if (frameTable[level][1] >= 0 && --frameTable[level][1] == -1) {
            frameTable[level][1] = 0;
            this.nextSlot();
         }

         this.timer = attackFrames[level][3];
         sequence = 35;
         GameCanvas.playSound(41);
         break;
      case 6:
         sequence = 36;
         break;
      case 7:
         sequence = 9;
         break;
      case 8:
         sequence = 9;
         break;
      case 9:
         sequence = 9;
         break;
      case 10:
         sequence = 9;
         break;
      case 11:
         if (leader.posX > this.posX) {
            this.facing = 0;
            sequence = 2;
            this.setOverlaySequence(11);
         } else {
            this.facing = 1;
            sequence = 5;
            this.setOverlaySequence(9);
         }

         this.timer = 128;
         break;
      case 12:
         sequence = 76 + this.facing;
         break;
      case 13:
         sequence = 82 + this.facing;
         break;
      case 14:
         this.timer = 0;
         break;
      case 15:
         switch(this.direction) {
         case 0:
            sequence = 97;
            break;
         case 1:
         case 2:
         case 3:
         case 5:
         case 6:
         case 7:
            sequence = 95;
            break;
         case 4:
            sequence = 96;
         }

         if (this.direction != -1) {
            // Eight-way directions are reversed by adding 4 mod 8; for example, 6 becomes 2.
            this.direction = (this.direction + 4) % 8;
         } else if (paused) {
            if (this.facing == 0) {
               this.direction = 4;
               sequence = 97;
            } else {
               this.direction = 0;
               sequence = 96;
            }
         } else {
            switch(this.facing) {
            case 0:
               sequence = 97;
               break;
            case 1:
            case 2:
            case 3:
            case 5:
            case 6:
            case 7:
               sequence = 95;
               break;
            case 4:
               sequence = 96;
            }

            this.direction = (this.facing + 4) % 8;
         }

         // Entering this state ends falling mode (0x1000) and clears 0x2000.
         globalFlags &= ~0x3000;
         this.velZ = 0;
         break;
      default:
         break;
      }

      if (sequence != -1) {
         this.setSequence(sequence);
      }

      this.state = newState;
   }
}
