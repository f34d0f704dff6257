// Entity that exists in the 3D world. Contains game logic common
// to all entities.
final class Actor {
    int flags;
    /**
     * Bits read in advance: 2 allows grabbing, 0x800 lets key 32 run a script, 0x1000 selects the
     * airborne branch, 0x2000/0x4000/0x8000 steer jumps, 0x10000 and 0x20000 cause damage, and
     * 0x80000 makes it full health.
     */
    static int globalFlags;
    static SpriteSheet[] sprites;
    short animId;
    short frameIndex3;
    short delay;
    short targetIndex2 = -1;
    short immune;
    byte variant;
    // Entity category
    int kind;
    // World coordinates of the entity (eight fractional bits)
    int posX;
    int posY;
    int posZ;
    int curTile;
    // Velocity x/y/z
    int velX;
    int velY;
    int velZ;
    int angle;
    // Previous world coordinates, saved on each frame
    int prevX;
    int prevY;
    int prevZ;
    int angle2;
    // Screen coordinates
    int screenX;
    int screenY;
    int scale;
    int state;
    int mode;
    int cachedIndex;
    int direction3;
    /**
     * 0 pairs with +X headings, 1 with -X and -1 with pure Y moves. Jump and meter sequence ids
     * add it to a base.
     */
    int facing;
    int hitIndex;
    int frameIndex;
    // Internal timer
    int timer;
    int animClock;
    int animLength;
    int pathIndex;
    Actor target;
    int health;
    int maxEnergy;
    static Actor leader;
    Actor child;
    static boolean paused;
    static Actor focus;
    Actor platform;
    // World Z-coordinate of the ground surface
    static int groundY;
    static int level;
    static boolean alarm;
    static short[] slotIds;
    static short[][] frameTable;
    static int spread;
    static int[] targetXs;
    static int[] targetYs;
    static int[] targetZs;
    /**
     * Refers to the same array as weaponTable. Columns read: 5 event id, 0 projectile argument, 2
     * magazine refill, 3 recovery frames, 4 frames between standing shots.
     */
    static short[][] attackFrames = Actor.weaponTable;
    int stateCounter;
    static int targetIndex;
    static int enemyIndex;
    static int targetCount;
    /**
     * Indexed by hitIndex, like actors and itemFlags; all three hold 400 entries.
     */
    static int[][] boxes = new int[400][];
    static short[] itemFlags = new short[400];
    // Global Actor storage array
    static Actor[] actors = new Actor[400];
    static int temp;

    // Per-frame update: input, state transitions, movement and collision.
    final void advance() {
        // Save previous position
        prevX = posX;
        prevY = posY;
        prevZ = posZ;

        if ((globalFlags & 0x800) != 0 && Game.keyPressed(32)) {
            runScript(cachedIndex);
            Game.suspend();
            return;
        }

        advanceFrame();  // process next animation frame

        if (child != null && child.isFinished()) {
            child = null;
        }

        // While mode is non-negative the method returns after this block, so input, state logic,
        // ground handling and collision are all skipped. Modes other than 11 simply hold the
        // entity in place.
        if (mode >= 0) {  // interpolate entity position
            switch (mode) {
                case 11:
                    if (--timer <= 0) {
                        mode = -1;
                        setState(0);
                        return;
                    }
                    // Each frame covers the remaining distance divided by the frames left. timer
                    // was decremented and tested above, so the divisor is at least 1 and the last
                    // step lands exactly on the target. Example: 1000 away with timer 4 moves 250,
                    // then 750/3 = 250, and so on.
                    posX += (targetXs[pathIndex] - posX) / timer;
                    posY += (targetYs[pathIndex] - posY) / timer;
                    posZ += (targetZs[pathIndex] - posZ) / timer;
                    break;
                default: break;
            }

            return;
        }

        // Aim spread grows while firing
        if (state != 11 && Game.keyHeld(1040)
            &&
            frameTable[level][0] > 0) {
            if (level != 0) {
                if (spread < 7)
                    spread++;
                else if (spread == 7) spread--;
            } else {
                if (spread < 7)
                    spread++;
                else if (spread == 7) spread = 0;
            }
        } else spread = 0;

        // target stays null unless the target list is non-empty and targetIndex is non-negative.
        target = targetCount > 0 && targetIndex >= 0 ? getCarAt(targetIndex) : null;

        // Aim at the target, or at the player when there is none
        Actor aActor = target == null ? Game.player : target;

        // Platform velocity is added before ground and collision handling, so both see the carried
        // position.
        if (platform != null) {
            posX += platform.velX;
            posY += platform.velY;
            posZ += platform.velZ;
        }

        // State 3 is set when health reaches 0 below. It skips regeneration, target handling,
        // ground handling and the health check.
        if (state != 3) {
            // If no target was found, gradually restore health
            if (target == null && health > 0) {
                // Regains 3 per frame and is clamped to maxEnergy. An actor at 0 or below never
                // regains.
                if (health < maxEnergy) health += 3;
                if (health > maxEnergy) health = maxEnergy;
            }

            if (
                frameTable[level][0] > 0
                    && (globalFlags & 0x1000) == 0
                    && state != 4
                    && state != 5
                    && state != 8
            ) {
                // && binds tighter than ||, so state 11 also enters this block; the inner test
                // keeps the transition from repeating.
                var toStealTransitFrom = findNearest(38400);
                if (toStealTransitFrom != null && toStealTransitFrom.kind == 50 && (toStealTransitFrom.flags & 0x10000) == 0 || state == 11) {
                    if (state != 11 && (globalFlags & 0x1000) == 0) {
                        leader = toStealTransitFrom;
                        setState(11);
                        leader.setLinkMode(6);
                        Game.player.setMode(6);
                    }
                }

                if (state != 11 && Game.keyHeld(1040) && !alarm) {
                    if (toStealTransitFrom != null && toStealTransitFrom.kind == 100 && posY < toStealTransitFrom.posY) {
                        if (state != 7) {
                            leader = toStealTransitFrom;
                            setState(7);
                            leader.angle = 0;
                        }
                    } else {
                        if (target != null && distanceSq(target) < 2560000) {
                            switch (target.kind) {
                                case 50:
                                    if (state != 10) {
                                        leader = target;
                                        setState(10);
                                    }
                                    break;
                                case 100:
                                    if (state != 7) {
                                        leader = target;
                                        leader.angle = 0;
                                        setState(7);
                                    }
                                    break;
                                case 103:
                                    if (state != 8) {
                                        if (target.state != 7) {
                                            leader = target;
                                            setState(8);
                                        } else {
                                            // A kind 103 target already in state 7 is not taken.
                                            // The actor falls back to standing fire unless it is
                                            // already moving, where moving fire takes over.
                                            if (state != 1) setState(2);
                                        }
                                    }
                                    break;
                                case 104:
                                    if (state != 9) {
                                        leader = target;
                                        if (Game.gameMode != 3
                                            &&
                                            Math.abs(posZ - target.posZ) < 25600) {
                                            setState(9);
                                        } else {
                                            if (state != 1) setState(2);
                                        }

                                    }
                                    break;
                                default:
                                    if (state != 1) setState(2);
                                    break;
                            }
                        } else {
                            if (state != 1) setState(2);
                        }
                    }
                }
                if (Game.keyPressed(0x20) && level == 0 && state != 14 && state != 2 && state != 1 && frameTable[6][1] > 0) {
                    setState(14);
                }
            }

            // The ground branch runs when not paused and not airborne, and always in state 15.
            if (!paused && (globalFlags & 0x1000) == 0 || state == 15) {
                groundY = computeSurfaceHeight(platform, posX, posY);
                // -2560000 marks no surface. If the fallback lookup also fails, posZ is left
                // unchanged.
                if (groundY == -2560000) {
                    groundY = findGroundBelow(0x1400);
                }
                // Grounded
                if (groundY != -2560000) posZ = groundY;
                // Friction: lose a quarter of the velocity each frame
                velX -= (int) (velX * 64L >> 8);
                velY -= (int) (velY * 64L >> 8);
                if (velX < 4) velX = 0;
                if (velY < 4) velY = 0;
                posX += (velX);
                posY += (velY);
            } else {  // airborne
                if (!(state == 12
                    ||
                    state == 13
                    || state == 11)
                ) {
                    if (Game.keyPressed(64)) {
                        facing = 1;
                        direction3 = 4;
                        startJump();
                    }

                    if (Game.keyPressed(256)) {
                        facing = 0;
                        direction3 = 0;
                        startJump();
                    }
                }

                updateAirborne();

                if (!(state == 12 || state == 13)) {
                    // The mask covers 0x8000, 0x4000 and 0x1000. With only 0x1000 set a jump
                    // starts normally; with 0x1000 and 0x4000 it starts at sequence 0x58, which
                    // leads to 0x5a. Bit 0x8000 blocks both.
                    if ((globalFlags & 0xd000) == 0x1000) setState(12);
                    if ((globalFlags & 0xd000) == 0x5000) {
                        setState(12);
                        setSequence(0x58 + facing);
                    }
                }
            }

            // Out of health
            if (health <= 0) setState(3);
        }

        if (Game.keyPressed(0x10000)) nextSlot();

        if (Game.keyPressed(0x81)
            &&
            (globalFlags & 2) != 0) {
            if (hitIndex >= 0) {
                if (actors[hitIndex].kind == 8) {
                    leader = actors[hitIndex];
                    setState(6);
                }
            }
        }

        // Direction bits from the held keys
        var direction = 0;
        if (Game.keyHeld(0x81))
            direction = 1;
        if (Game.keyHeld(0x2002))
            direction |= 2;
        if (Game.keyHeld(0x204))
            direction |= 4;
        if (Game.keyHeld(0x808))
            direction |= 8;

        if (!paused) {
            if (Game.keyHeld(0x40))
                direction |= 5;
            if (Game.keyHeld(0x100))
                direction |= 9;
            if (Game.keyHeld(0x1000))
                direction |= 6;
            if (Game.keyHeld(0x4000))
                direction |= 10;
        }

        // Opposite directions cancel out
        if ((direction & 0x0c) == 0x0c) direction -= 0x0c;

        if ((direction & 0x03) == 0x03) direction -= 0x03;

        switch (state) {
            // Idle
            case 0:
                if (direction == 0) {
                    if (frameTable[level][0] <= 0) setState(5);
                    break;
                }
                setState(1);
                // moves in the same frame

            // Move
            case 1:
                // Steps are fixed per axis: level 4 uses 1536 in X and 3840 in Y, other levels
                // 3840 and 5120. Diagonals apply both full steps. direction3 walks the headings in
                // order: 0 is +X, 2 is +Y, 4 is -X, 6 is -Y, and odd values are diagonals.
                switch (direction) {
                    case 1:
                        if (level == 4) posY += 3840;
                        else posY += 5120;
                        direction3 = 2;
                        facing = -1;
                        break;
                    case 2:
                        if (level == 4) posY -= 3840;
                        else posY -= 5120;
                        direction3 = 6;
                        facing = -1;
                        break;
                    case 4:
                        if (level == 4) posX -= 1536;
                        else posX -= 3840;
                        direction3 = 4;
                        facing = 1;
                        break;
                    case 5:
                        if (level == 4) posX -= 1536;
                        else posX -= 3840;
                        if (level == 4) posY += 3840;
                        else posY += 5120;
                        direction3 = 3;
                        facing = 1;
                        break;
                    case 6:
                        if (level == 4) posX -= 1536;
                        else posX -= 3840;
                        if (level == 4) posY -= 3840;
                        else posY -= 5120;
                        direction3 = 5;
                        facing = 1;
                        break;
                    case 8:
                        if (level == 4) posX += 1536;
                        else posX += 3840;
                        direction3 = 0;
                        facing = 0;
                        break;
                    case 9:
                        if (level == 4) posX += 1536;
                        else posX += 3840;
                        if (level == 4) posY += 3840;
                        else posY += 5120;
                        direction3 = 1;
                        facing = 0;
                        break;
                    case 10:
                        if (level == 4) posX += 1536;
                        else posX += 3840;
                        if (level == 4) posY -= 3840;
                        else posY -= 5120;
                        direction3 = 7;
                        facing = 0;
                        break;
                    default:
                        direction3 = -1;
                        break;
                }

                if (direction3 != -1) {
                    // Firing while moving
                    if (Game.keyHeld(0x410)
                        &&
                        level != 4
                        &&
                        frameTable[level][0] > 0
                        && state == 1
                        && level != 2
                        && level != 3) {
                        // Level 0 fires only on every eighth value of frameIndex3, other levels on
                        // every second, and only while delay is 0.
                        if ((level == 0 && frameIndex3 % 8 == 0 || level != 0 && frameIndex3 %
                            2
                            == 0) && delay == 0) {
                            int x = this.posX;
                            int y = this.posY;
                            int z = this.posZ;
                            int jitter = lerp(0, 0x0f00, 0, spread, 7);
                            int targetX = aActor.posX + Rng.range(-jitter, jitter) + anchorXY(aActor);
                            int targetY = aActor.posY;
                            int targetZ = aActor.posZ + Rng.range(-jitter, jitter) + anchorZ(aActor);
                            int startX = x + 1536;
                            int startZ = z + 21504;
                            if (level == 0) {
                                // Level 0 takes columns 0, 2 and 4 from row 1 of attackFrames but
                                // columns 3 and 5 from its own row, and ignores spread in the last
                                // argument. On other levels that argument falls from 256 to 228 at
                                // spread 7.
                                createActor(startX, y, startZ, targetX, targetY, targetZ, aActor, attackFrames[level][5],
                                    attackFrames[1][0], 256, false);
                            } else {
                                createActor(startX, y, startZ, targetX, targetY, targetZ, aActor, attackFrames[level][5],
                                    attackFrames[level][0], 256 - spread * 4, false);
                            }
                            create(this.posX + 1536, this.posY, this.posZ + 21504, this.posZ, 2);
                            frameTable[level][0]--;
                            // When the count runs out, [1] is spent. Passing below 0 pins it at 0
                            // and switches slot, while a negative [1] is left alone. The recovery
                            // timer set here refills [0] when it reaches 0 further down.
                            if (frameTable[level][0] <= 0) {
                                if (frameTable[level][1] >= 0) {
                                    if (--frameTable[level][1] == -1) {
                                        frameTable[level][1] = 0;
                                        nextSlot();
                                    }
                                }
                                timer = attackFrames[level][3];  // fire recovery
                            }

                            playEvent(attackFrames[level][5]);
                        }

                        animId = (short) (0x15 + direction3);  // fire
                    } else {
                        // Run
                        animId = (short) ((level == 4 ? 0x2d : 2) + direction3);
                    }
                } else {
                    if (level != 2 && Game.keyHeld(0x410)) {
                        setState(2);
                    } else {
                        if (Game.keyPressed(32)
                            &&
                            level == 0
                            &&
                            frameTable[6][1] > 0
                        ) {
                            setState(14);
                        } else {
                            setState(0);
                        }
                    }
                }

                // Recovering from firing: reload when the timer runs out
                if (timer > 0) {
                    if (--timer == 0) {
                        if (level == 0) {
                            frameTable[level][0] = attackFrames[1][2];
                        } else {
                            frameTable[level][0] = attackFrames[level][2];
                        }
                    }
                }

                break;
            // Standing fire
            case 2: {
                if (movementComplete() && (frameTable[level][0] <= 0
                    ||
                    (!Game.keyHeld(16) && !Game.keyHeld(0x400)) || alarm)) {
                    setState(0);
                    break;
                }

                // Face the aim target
                aActor.projectToScreen();
                projectToScreen();
                if (aActor.screenX > this.screenX) {
                    // A side sequence needs the horizontal gap to exceed a third of the vertical
                    // gap on the right, but only a quarter on the left. Example: a gap of 10
                    // across and 35 down gives 10 on the right but 11 on the left. Level 4 ids are
                    // 32 higher.
                    if ((aActor.screenX - this.screenX) * 3 > Math.abs(aActor.screenY -
                        this.screenY)) {
                        setSequence(level == 4 ? 44 : 12);
                    } else {
                        setSequence(level == 4 ? 42 : 10);
                    }
                } else {
                    if ((this.screenX - aActor.screenX) * 4 > Math.abs(aActor.screenY -
                        this.screenY)) {
                        setSequence(level == 4 ? 43 : 11);
                    } else {
                        setSequence(level == 4 ? 42 : 10);
                    }
                }
                if (timer <= 0) {
                    int x, y, z;
                    x = this.posX;
                    y = this.posY;
                    z = this.posZ;
                    int x2, y2, z2;
                    x2 = this.posX;
                    y2 = this.posY + 0xF00;
                    z2 = this.posZ;
                    int type = 2;
                    switch (animId) {
                        case 10:
                        case 42:
                            x += 0x600;
                            z += 0x5400;
                            x2 += 0xA00;
                            z2 += 0x4800;
                            break;
                        case 11:
                        case 43:
                            x -= 0xC00;
                            z += 0x5700;
                            x2 += 0x200;
                            z2 += 0x4C00;
                            type = 3;
                            break;
                        case 12:
                        case 44:
                            x += 0x1600;
                            z += 0x5700;
                            x2 += 0x1000;
                            z2 += 0x4800;
                            type = 1;
                            break;
                        default:
                            break;
                    }

                    // No aim jitter when the aim falls back to Game.player.
                    var x3 = (aActor == Game.player) ? 0 : lerp(0, 0x0f00, 0, spread, 7);
                    int targetX = aActor.posX + Rng.range(-x3, x3) + anchorXY(aActor);
                    int targetY = aActor.posY;
                    int targetZ = aActor.posZ + Rng.range(-x3, x3) + anchorZ(aActor);
                    if (level == 0) {
                        createActor(x, y, z, targetX, targetY, targetZ, aActor, attackFrames[level][5],
                            attackFrames[1][0], 256, false);
                    } else {
                        createActor(x, y, z, targetX, targetY, targetZ, aActor, attackFrames[level][5],
                            attackFrames[level][0], 256 - spread * 4, false);
                    }
                    create(x2, y2, z2, this.posZ, type);
                    frameTable[level][0]--;
                    playEvent(attackFrames[level][5]);

                    // With column 4 at 5, a shot fires, the decrement below leaves 4, and timer
                    // reaches 0 four frames later, so the next shot comes five frames after this
                    // one.
                    this.timer = level == 0 ? attackFrames[1][4] : attackFrames[level][4];
                }

                if (direction != 0) setState(1);

                timer--;
                break;
            }

            case 4:
            case 15: {
                if (movementComplete()) {
                    setState(0);
                    // The heading is reversed on completion, e.g. 1 becomes 5.
                    direction3 = (direction3 + 4) % 8;
                } else {
                    if (animId == 0x5f || animId == 0x61 || animId == 0x60) {
                        // During these sequences the actor is pushed 3072 in X and 3840 in Y along
                        // direction3 each frame. On a kind 10 platform, sequence 0x5f undoes the Y
                        // part.
                        int wallY = posY;
                        switch (direction3) {
                            case 0:
                                posX += 3072;
                                break;
                            case 1:
                                posX += 3072;
                                posY += 3840;
                                break;
                            case 2:
                                posY += 3840;
                                break;
                            case 3:
                                posX -= 3072;
                                posY += 3840;
                                break;
                            case 4:
                                posX -= 3072;
                                break;
                            case 5:
                                posX -= 3072;
                                posY -= 3840;
                                break;
                            case 6:
                                posY -= 3840;
                                break;
                            case 7:
                                posX += 3072;
                                posY -= 3840;
                                break;
                            default:
                                break;
                        }

                        if (platform.kind == 10
                            &&
                            animId == 0x5f) posY = wallY;
                    }
                }

                break;
            }

            // Reload
            case 5: {
                --timer;

                // timer is decremented before the test, so a reload started at timer 3 lasts 4
                // frames.
                if (timer < 0) {
                    if (level == 0)
                        frameTable[level][0] = attackFrames[1][2];
                    else
                        frameTable[level][0] = attackFrames[level][2];

                    setState(0);
                }
                break;
            }

            case 6: {
                // The grab ends when the key is released outside 0x24, or when the leader, its box
                // contact or item flag 0x02 is gone.
                if (animId != 0x24 && !Game.keyHeld(0x81)
                    ||
                    leader == null
                    ||
                    leader.hitIndex < 0
                    ||
                    (itemFlags[leader.hitIndex] & 0x02) == 0
                ) {
                    setSequence(0x28);
                    leader = null;
                }

                // Sequences 0x24 to 0x27 loop, with 0x27 returning to 0x25, until the grab ends
                // through 0x28.
                switch (animId) {
                    case 0x24:
                        if (movementComplete())
                            setSequence(0x25);
                        break;
                    case 0x25:
                        // Lift the leader and its collision box
                        leader.posY += 1536;
                        // Entries 1 and 4 of the leader's box shift by the same 1536 as its posY.
                        boxes[leader.hitIndex][1] += 1536;
                        boxes[leader.hitIndex][4] += 1536;
                        if (movementComplete())
                            setSequence(0x26);
                        break;
                    case 0x26:
                        if (movementComplete())
                            setSequence(0x27);
                        break;
                    case 0x27:
                        this.posY += 6144;
                        // Moving prevY along with posY keeps the collision rollback and the ledge
                        // check below from undoing this climb step.
                        prevY = this.posY;
                        if (movementComplete()) setSequence(0x25);
                        break;
                    case 0x28:
                        if (movementComplete()) setState(0);
                        break;
                    default: break;
                }

                break;
            }

            case 7: {
                if (animId == 9) {
                    // moveStraight returning false ends the approach. Passing the leader in Y
                    // aborts to idle and releases it.
                    var move = moveStraight(leader.posX + 9728, leader.posY - 5120, this.posZ, 2560, 8);
                    if (!move) {
                        this.setSequence(0x3d);
                        leader.setSequence(0x2d);
                    }

                    if (this.posY > leader.posY) {
                        this.setState(0);
                        leader.setMode2(0);
                    }
                } else {
                    if (animId == 0x3d) {
                        if (movementComplete()) {
                            setSequence(0x3e);
                            switchSlot(4, 0);
                            frameTable[level][0] = attackFrames[level][2];
                            leader.health = 0;
                            leader = null;
                            Game.refreshStatus();
                        }
                    } else if (animId == 0x3e) {
                        if (movementComplete()) setState(0);
                    }
                }
                break;
            }

            case 8: {
                if (animId == 9) {
                    // In state 8 the leader is finished as soon as the approach ends. States 9 and
                    // 10 wait for their follow-up sequence, and state 10 does not call
                    // refreshStatus.
                    var move = moveStraight(leader.posX, leader.posY - 5120, this.posZ, 5120, 8);
                    if (!move) {
                        setSequence(0x3f);
                        leader.flags |= 0x40;
                        leader.health = 0;
                        leader = null;
                        Game.refreshStatus();
                    }
                } else {
                    if (animId == 0x3f) {
                        if (movementComplete()) setState(0);
                    }
                }
                break;
            }

            case 9: {
                if (animId == 9) {
                    var move = moveStraight(leader.posX, leader.posY - 5120, this.posZ, 2560, 8);
                    if (!move) {
                        setSequence(0x40);
                    }
                } else {
                    if (animId == 0x40) {
                        if (movementComplete()) {
                            leader.health = 0;
                            leader = null;
                            Game.refreshStatus();
                            setState(0);
                        }
                    }
                }
                break;
            }

            case 10: {
                if (animId == 9) {
                    var move = moveStraight(leader.posX, leader.posY - 5120, this.posZ, 2560, 8);
                    if (!move) {
                        setSequence(0x41);
                    }
                } else {
                    if (animId == 0x41) {
                        if (movementComplete()) {
                            leader.flags |= 0x40;
                            leader.health = 0;
                            leader = null;
                            setState(0);
                        }
                    }
                }
                break;
            }

            case 11:
                advanceOverlayFrame();

                switch (animId) {
                    case 0x02:
                    case 0x05:
                        if (!moveStraight(leader.posX + (facing == 1 ? 0x3B00 : -0x3B00), leader.posY,
                            leader.posZ, 0xf00, 0x8)) {
                            setSequence(0x42 + facing);
                        }
                        break;

                    // Tapping the key raises the meter, which drains over time
                    case 0x42:
                    case 0x43: {
                        // 0x0808 and 0x0204 are the +X and -X direction keys, matching facing.
                        // Each tap adds 0x33 (51) and every frame drains 10, so tapping every
                        // fifth frame nets +1 over those five frames. Tapping less often lets the
                        // meter fall.
                        if (Game.keyPressed(facing == 0 ? 0x0808 : 0x0204))
                            timer += 0x33;
                        timer -= 10;

                        if (timer >= 0x100) {
                            setSequence(0x44 + facing);
                            timer = 256;
                            Game.playSound(0x26);
                        }
                        if (timer <= 0) {
                            setSequence(0x48 + facing);
                            timer = 0;
                            Game.playSound(0x28);
                        }
                        break;
                    }

                    case 0x44:
                    case 0x45:
                        if (movementComplete()) {
                            Game.player.setMode(0);
                            setState(0);
                        }
                        break;
                    case 0x48:
                    case 0x49:
                        if (movementComplete()) {
                            // Failing costs 200 health unless bit 0x200 of this actor's own flags
                            // is set.
                            if ((flags & 0x200) == 0)
                                health -= 200;
                            Game.player.setMode(0);
                            setState(0);
                        }

                        break;
                    default:
                        break;
                }
                break;

            // Jumping
            case 12:
                // Subtracting facing lets one case serve both the facing 0 and facing 1 sequence,
                // e.g. 0x4c and 0x4d.
                switch (animId - facing) {
                    case 0x4c:
                        if (movementComplete())
                            setSequence(0x4e + facing);
                        break;
                    case 0x4e:
                        // While bit 0x1000 of globalFlags is set, advance takes the airborne
                        // branch. Once it clears, the jump ends with event 5 and idle.
                        if ((globalFlags & 0x2000) != 0) {
                            setSequence(0x50 + facing);
                        } else if ((globalFlags & 0x4000) != 0) {
                            setSequence(0x5a + facing);
                        } else if ((globalFlags & 0x1000) == 0) {
                            Game.emit(this, 5);
                            setState(0);
                        }
                        break;
                    case 0x50:
                    case 0x5c:
                        if (movementComplete()
                            &&
                            (globalFlags & 0x1000) == 0) {
                            Game.emit(this, 5);
                            setState(0);
                        }
                        break;
                    case 0x58:
                        if (movementComplete()) setSequence(0x5a + facing);
                        break;
                    case 0x5a:
                        if ((globalFlags & 0x2000) != 0) {
                            setSequence(0x5c + facing);
                        } else if ((globalFlags & 0x1000) == 0) {
                            Game.emit(this, 5);
                            setState(0);
                        }
                        break;
                    default:
                        break;
                }
                break;

            // Throw
            case 14: {
                if (timer == 0) {
                    aActor.projectToScreen();
                    projectToScreen();
                    if (aActor.screenX > this.screenX) {
                        // Unlike standing fire, the vertical difference here is signed, so any
                        // negative value picks the side sequence.
                        if (
                            (aActor.screenX - this.screenX) * 3
                                >
                                aActor.screenY - this.screenY
                        ) {
                            setSequence(0x0f);
                        } else {
                            setSequence(0x0d);
                        }
                    } else {
                        if (
                            (this.screenX - aActor.screenX) * 4
                                >
                                aActor.screenY - this.screenY
                        ) {
                            setSequence(0x0e);
                        } else {
                            setSequence(0x0d);
                        }
                    }
                }

                // The projectile spawns one frame after the sequence is chosen, offset for that
                // sequence.
                if (timer == 1) {
                    int x = this.posX;
                    int y = this.posY;
                    int z = this.posZ;
                    switch (animId) {
                        case 0x0d:
                            x += 2560;
                            z += 21504;
                            break;
                        case 0x0e:
                            x += -1536;
                            z += 21504;
                            break;
                        case 0x0f:
                            x += 7168;
                            z += 21504;
                            break;
                        default:
                            break;
                    }

                    int targetX;
                    int targetY;
                    int targetZ;
                    int offsetZ;
                    if (aActor != Game.player) {
                        targetX = aActor.posX + anchorXY(aActor);
                        targetY = aActor.posY;
                        targetZ = aActor.posZ;
                        offsetZ = anchorZ(aActor);
                    } else {
                        // Convert the player's screen position back to world coordinates
                        targetY = (Game.player.scale << 8) + Game.aimOffsetY;
                        // Inverts the screen projection: the screen offset times scale times 256,
                        // divided by zoom. The player's scale stands in for depth.
                        targetX = ((Game.player.screenX - Game.cameraX) * Game.player.scale << 8) / Game.zoom + Rng.range(0, 0) + Game.aimOffsetX;
                        targetZ = -((Game.player.screenY - Game.cameraY) * Game.player.scale << 8) / Game.zoom + Rng.range(0, 0);
                        offsetZ = Game.aimOffsetZ;
                    }
                    int finalZ = targetZ + offsetZ;

                    frameTable[6][1]--;
                    createActor(x, y, z, targetX, targetY, finalZ, aActor, 7, 200, 256, false);
                    playEvent(7);
                }
                timer++;

                if (movementComplete()) {
                    setState(0);
                }

                break;
            }
            default:
                break;
        }

        // Keep paused entities from walking off a ledge
        if (
            paused
                &&
                computeSurfaceHeight(platform, posX, posY) == -2560000
        ) {
            var groundZ = maxSurfaceAt(posX, posY, posZ, 0x5F00);
            if (posZ - groundZ > 0x1400 && posY != prevY) {
                posY = prevY;
                if (platform != null) posY += platform.velY;
            }
        }

        int hitFlags;
        // Bit 0x01 of the result means blocked. Each axis is retried on its own so that movement
        // along one axis survives a wall on the other.
        if (((hitFlags = collideBoxes(posX, posY, posZ)) & 0x01) != 0) {
            // Try undoing one axis at a time
            if ((collideBoxes(prevX, posY, posZ) & 0x01) == 0) {
                posX = prevX;
                velX = 0;
                // Slide along the wall
                if (posY == prevY
                    && (globalFlags & 0x1000) == 0 && (direction & 0x0c) != 0) {
                    if ((hitFlags & 0x20) == 0) {
                        posY += 1280;
                    } else {
                        posY -= 1280;
                    }
                }
            } else if ((collideBoxes(posX, prevY, posZ) & 0x01) == 0) {
                posY = prevY;
                velY = 0;

                // Slide along the wall
                if (posX == prevX
                    && (globalFlags & 0x1000) == 0 && (direction & 0x03) != 0) {
                    if ((hitFlags & 0x40) == 0) {
                        posX = posX + 960;
                    } else {
                        posX = posX - 960;
                    }
                }
            } else { // blocked on both axes
                posX = prevX;
                posY = prevY;
                // This replaces every global flag with the hit result. That is how bits 0x10000,
                // 0x20000 and 0x80000 reach the damage check below.
                globalFlags = hitFlags;
            }

            if (hitIndex >= 0) {
                posX += actors[hitIndex].velX;
                posY += actors[hitIndex].velY;
                posZ += actors[hitIndex].velZ;
            }

            // The mask adds bits 0x10000 and 0x20000 to the blocked bit. Only X and Y are
            // restored; Z keeps the carried value.
            if ((collideBoxes(posX, posY, posZ) & 0x30001) != 0) {
                posX = prevX;
                posY = prevY;
            }
        }

        if ((globalFlags & 0x10000) != 0 && state != 15 && state != 3) {
            // Bit 0x80000 makes the damage equal to current health; otherwise it is 200 here and
            // 100 below. Each damageLevel step adds 10%: 200 at level 3 becomes 260.
            var damage = (globalFlags & 0x80000) != 0 ? health : 200;
            applyDamage(damage * (100 +

                    Game.damageLevel * 10) / 100,
                actors[hitIndex]);
            setState(15);
        } else if ((globalFlags & 0x20000) != 0 && state != 28 && state != 3) {
            var damage = (globalFlags & 0x80000) != 0 ? health : 100;
            applyDamage(damage * (100 +
                    Game.damageLevel * 10) / 100,
                actors[hitIndex]);
            setState(15);
        }

        if (Game.levelType == 2) {
            // In level type 2, any of bits 0x380 in the result resets X to the previous value plus
            // Game.pushX and replaces the global flags.
            int dotZ = updateFlags(screenX, this.posX - prevX);
            if ((dotZ & 0x380) != 0) {
                posX = prevX + Game.pushX;
                globalFlags = dotZ;
            }
        }

        // Runs last so the box uses the final position of the frame.
        computeClipBox();
    }
}
