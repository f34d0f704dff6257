import javax.microedition.lcdui.Graphics;

/**
 * A pooled scene object. updateGunner with paintBody and updateFrame with paintParts are two
 * behaviours sharing these fields. state drives the per-tick logic, and a non-negative mode
 * overrides it.
 */
final class Actor {

    int flags;
    static int globalFlags;
    static SpriteSheet sprites[];
    short spriteIndex = -1;
    short animId;
    short frameIndex3;
    short delay;
    short targetIndex2 = -1;
    short effectFrame;
    short group;
    short anim2;
    int bounds[];
    int kind;
    int posX;
    int posY;
    int posZ;
    int offsetX;
    int offsetY;
    int offsetZ;
    int velX;
    int velY;
    int velZ;
    int angle;
    int angleStep;
    int burstLeft2;
    int halfWidth;
    int anchorX;
    int anchorY;
    int anchorZ;
    int prevY;
    int screenX;
    int screenY;
    int scale2;
    boolean active;
    boolean visible;
    int state;
    int mode;
    int direction;
    int facing;
    int hitIndex;
    int bonus;
    int timer;
    int anim;
    int frameIndex;
    Actor target;
    int targetSlot;
    int health;
    int maxEnergy;
    Actor child;
    static int aggroLimit;
    static Actor player;
    Actor platform;
    static int aggroTimer;
    static short typeTable[];
    static byte animTable[];
    static int targetXs[];
    static int targetYs[];
    static int targetZs[];
    static short unitFlags[];
    static short animTable3[][];
    int frameCount;
    int lastTick;
    static boolean halted;
    /**
     * Fixed pool of 400 shared by all actors; hitIndex values index into it.
     */
    static Actor actors[] = new Actor[400];
    static short sequenceTable[][][];
    int lifeTimer;

    final void updateGunner() {
        advanceFrame();
        if(child != null && child.advance())
            child = null;
        if(mode >= 0)
            return;
        if(state != 5) {
            refreshTarget();
            if(health <= 0) {
                spawnHitAt(posX + 0, posY - 256, posZ + 14848, 320, 0, true);
                setGunnerState(5);
            } else if(health < 20 && (flags & 0x10) != 0 && state != 7) {
                setGunnerState(7);
            }
        }
        switch(state) {
        case 0:
            if(target == null && targetSlot < 0) {
                if(timer <= 0 && readyToTurn())
                    setGunnerState(1);
            } else {
                setGunnerState(2);
            }
            if(timer >= 0)
                timer--;
            break;

        case 1: {
            boolean engaged = target != null || targetSlot >= 0;
            if(direction != facing) {
                if(isSequenceEnd()) {
                    // the finished turn sequence tells which way the gun now points
                    switch(animId) {
                    case 8:
                    case 9:
                        facing = 1;
                        break;
                    case 10:
                    case 11:
                        facing = 3;
                        break;
                    case 12:
                    case 14:
                        facing = 2;
                        break;
                    case 13:
                    case 15:
                        facing = 0;
                        break;
                    default:
                        break;
                    }
                    if(facing != direction) {
                        // Picks the turn sequence that leads from the current facing toward
                        // direction. When no single turn applies, either way round is taken at
                        // random; for example, direction 0 with facing 2 plays 15 or 13.
                        int turnSeq = -1;
                        switch(direction) {
                        case 0:
                            switch(facing) {
                            case 1:
                                turnSeq = 15;
                                break;
                            case 3:
                                turnSeq = 13;
                                break;
                            default:
                                turnSeq = ResourceStore.randomRange(0, 2) == 0 ? 15 : 13;
                                break;
                            }
                            break;
                        case 1:
                            switch(facing) {
                            case 0:
                                turnSeq = 9;
                                break;
                            case 2:
                                turnSeq = 8;
                                break;
                            default:
                                turnSeq = ResourceStore.randomRange(0, 2) == 0 ? 8 : 9;
                                break;
                            }
                            break;
                        case 2:
                            switch(facing) {
                            case 1:
                                turnSeq = 14;
                                break;
                            case 3:
                                turnSeq = 12;
                                break;
                            default:
                                turnSeq = ResourceStore.randomRange(0, 2) == 0 ? 14 : 12;
                                break;
                            }
                            break;
                        case 3:
                            switch(facing) {
                            case 0:
                                turnSeq = 11;
                                break;
                            case 2:
                                turnSeq = 10;
                                break;
                            default:
                                turnSeq = ResourceStore.randomRange(0, 2) == 0 ? 10 : 11;
                                break;
                            }
                            break;
                        default:
                            break;
                        }
                        if(turnSeq >= 0) {
                            setSequence(turnSeq);
                            // A timer of -1 gives one waiting tick before a firing stance is
                            // chosen below.
                            timer = -1;
                        }
                    }
                }
                break;
            }
            if(isInView2(angle, 4)) {
                if(burstLeft2 > 0) {
                    angle += angleStep;
                    burstLeft2--;
                }
                if(engaged) {
                    if(timer < 0) {
                        // Sequence ids come in blocks of four, one per direction, so animId -
                        // direction recovers the block base. 4 is the waiting pose, 20 and 24 are
                        // the two firing stances, and 28 is the stance that never shoots.
                        setSequence(4 + direction);
                        timer++;
                        if(timer == 0)
                            setSequence((ResourceStore.randomRange(0, 2) == 0 ? 20 : 24) + direction);
                        break;
                    }
                    if(timer < 8) {
                        // Below 60 health the base 20 stance switches to 28. Below 20 health the
                        // base 24 stance does too.
                        if(health < 60 && animId - direction == 20)
                            setSequence(28 + direction);
                        if(health < 20 && animId - direction == 24)
                            setSequence(28 + direction);
                        // One shot per odd frame, fired when the frame delay is zero. The 28 block
                        // is excluded.
                        if((frameIndex3 % 2) == 1 && delay == 0 && animId - direction != 28) {
                            shootAtTarget(animId - direction == 20 ? -8704 : 8704, 20992, 2560, 20, timer < 2 ? timer : 256, false);
                            timer++;
                        }
                        break;
                    }
                    setSequence(4 + direction);
                    // Eight shots end a burst. A random negative pause of up to about 30 ticks
                    // then counts back up to zero.
                    timer = -ResourceStore.randomRange(0, 30);
                    break;
                }
                setSequence(4 + direction);
                break;
            }
            direction = facing;
            if(engaged)
                setGunnerState(2);
            else
                setGunnerState(0);
            break;
        }

        case 2:
            if(isSequenceEnd())
                setGunnerState(3);
            break;

        case 3:
            // After eight shots the stance drops to the non-firing 28 block and the shot count
            // restarts.
            if(timer >= 8) {
                setSequence(28 + direction);
                timer = 0;
            }
            if(isSequenceEnd())
                setSequence((ResourceStore.randomRange(0, 2) == 0 ? 20 : 24) + direction);
            if(target == null && targetSlot < 0) {
                setGunnerState(4);
                break;
            }
            if(health < 60 && animId - direction == 20)
                setSequence(28 + direction);
            if(health < 20 && animId - direction == 24)
                setSequence(28 + direction);
            if((frameIndex3 % 2) == 1 && delay == 0 && animId - direction != 28) {
                int muzzleX = animId - direction == 20 ? -8704 : 8704;
                // Against a kind 8 target, once aggroTimer passes aggroLimit (half of it when the
                // target has flag 0x200), a kind 10 actor is sent instead of a normal shot and the
                // shared timer restarts.
                if(target != null && target.kind == 8
                        && ((target.flags & 0x200) == 0 && aggroTimer > aggroLimit || (target.flags & 0x200) != 0 && aggroTimer > aggroLimit >> 1)) {
                    aggroTimer = 0;
                    createActor(posX + muzzleX, posY, posZ + 20992, target.posX + ResourceStore.randomRange(-7680, 7680), player.posY + ResourceStore.randomRange(-1280, 0), target.posZ,
                            target, 10, 200, 256, false);
                    playEvent(10);
                } else {
                    shootAtTarget(muzzleX, 20992, 2560, 20, timer < 2 ? timer : 256, false);
                }
                timer++;
            }
            break;

        case 4:
            if(isSequenceEnd())
                setGunnerState(0);
            break;

        case 5:
            if(timer == 10)
                spawnBurst(posX + 0, posY - 256, posZ + 14848, 256, 16, 12);
            if(--timer == 0) {
                Actor rider = player;
                // A kind 20 player linked to this actor through hitIndex is released before
                // removal: global flag 2 is cleared, its link is reset and it moves to state 22.
                if(rider.kind == 20 && rider.hitIndex == hitIndex) {
                    globalFlags &= ~2;
                    rider.hitIndex = -1;
                    rider.changeState(22);
                    GameCanvas.notifyEvent(6);
                }
                GameCanvas.removeActor(this);
                // Still reads this actor's own position after removeActor.
                spawnHitAt(posX + 0, posY - 256, posZ + 14848, 256, 0, true);
            }
            break;

        case 7:
            if(timer > 0 && --timer == 0)
                setGunnerState(0);
            break;

        case 8:
            if(frameIndex3 == 2)
                spawnHitAt(posX + 0, posY - 256, posZ + 14848, 320, 0, true);
            if(isSequenceEnd()) {
                health = 0;
                setGunnerState(5);
            }
            break;

        default:
            break;
        }
        // damp the drift by a quarter each tick
        velX -= (int) (velX * 64L >> 8);
        velY -= (int) (velY * 64L >> 8);
        // Anything below 4 is cleared, negative values included.
        if(velX < 4)
            velX = 0;
        if(velY < 4)
            velY = 0;
        posX += velX;
        posY += velY;
        computeClipBox();
        bounds[1] -= 40;
        if(state != 5) {
            // Subtraction binds before the shifts, giving half the box width times 256. For
            // example, a width of 40 gives 20 << 8 = 5120.
            int hw = bounds[2] - bounds[0] >> 1 << 8;
            setBoxRaw(posX - hw, posY, posZ - 2560, posX + hw, posY + 5120, posZ + 24576);
        }
    }

    final void paintBody(Graphics g) {
        visible = isInView(GameCanvas.cullBits);
        if(visible) {
            // Palette 1 is used for all of state 5, and for state 8 from frame 3 on, which is the
            // frame after the hit spawned at frame 2.
            sprites[spriteIndex].paletteIndex = (state != 5 && (state != 8 || frameIndex3 <= 2)) ? 0 : 1;
            // The layer at animId + 46 is drawn first, so the body drawn next covers it.
            sprites[spriteIndex].drawLayerScaled(animId + 32 + 13 + 1, frameIndex3, scale2, scale2, screenX, screenY, flags, 0);
            sprites[spriteIndex].drawLayerScaled(animId, frameIndex3, scale2, scale2, screenX, screenY, flags, 0);
            if(animId == 44)
                sprites[spriteIndex].drawLayerScaled(92, frameIndex3, scale2, scale2, screenX, screenY, flags, 0);
            if(child != null)
                child.drawMarker();
        }
    }

    private void setPendingState(int state) {
        int em = -1;
        switch(state) {
            default:
                break;

            case 5:
                int j1 = -1;
                int k1 = 0;
                do {
                    // Takes the first linked node with neither bit 1 nor bit 4 set and a type of
                    // 4. If there is none, the script advances instead of hopping.
                    if(k1 >= animTable3[anim].length)
                        break;
                    if((unitFlags[animTable3[anim][k1]] & 1) == 0 && (unitFlags[animTable3[anim][k1]] & 4) == 0 && typeTable[animTable3[anim][k1]] == 4) {
                        j1 = k1;
                        break;
                    }
                    k1++;
                } while(true);
                if(j1 >= 0) {
                    em = 18;
                    frameIndex = animTable3[anim][j1];
                    // One step per 10240 units of distance, at least one so the divisions below
                    // never divide by zero. For example, 30720 away gives 3 steps that each cover
                    // a third of the gap.
                    frameCount = distanceTo(targetXs[frameIndex], targetYs[frameIndex], targetZs[frameIndex]) / 10240;
                    if(frameCount <= 0)
                        frameCount = 1;
                    velX = (targetXs[frameIndex] - posX) / frameCount;
                    velY = (targetYs[frameIndex] - posY) / frameCount;
                    velZ = (targetZs[frameIndex] - posZ) / frameCount;
                    offsetY = 0;
                    lastTick = frameCount;
                } else {
                    advanceScript();
                }
                break;

            case 6:
                findTarget();
                em = 5;
                break;
        }
        if(em != -1)
            setSequence(em);
        // A negative lifeTimer cancels the pending mode, but the sequence chosen above still
        // plays.
        if(lifeTimer < 0)
            mode = -1;
        else
            mode = state;
    }

    private void setState3(int state) {
        int j = -1;
        switch(state) {
        case 0:
            j = 0;
            timer = ResourceStore.randomRange(30, 50);
            break;

        case 2:
            j = 1;
            break;

        case 3:
            j = 4;
            timer = 0;
            break;

        case 4:
            j = 2;
            break;

        case 5:
            j = 17;
            freeSlot(hitIndex);
            hitIndex = -1;
            // Flag 0x2000 removes the death delay. A kind 0x17 player shortens it to 2 ticks
            // regardless of the flag.
            timer = (flags & 0x2000) == 0 ? 50 : 0;
            if(player.kind == 0x17)
                timer = 2;
            GameCanvas.counters[2]++;
            break;

        case 6:
            j = 13;
            // A defeated actor restarts from a fifth of its maximum. Health above zero is kept.
            if(health <= 0)
                health = maxEnergy / 5;
            break;

        case 7:
            j = 14;
            timer = 40;
            break;

        case 8:
            j = 15;
            break;

        default:
            break;
        }
        if(j >= 0)
            setSequence(j);
        this.state = state;
    }

    final void updateFrame() {
        advanceFrame();
        if((flags & 0x100000) != 0) {
        	advanceOverlayFrame();
        }
        if(child != null && child.advance())
            child = null;
        // While a mode is pending it replaces the state machine for this tick. Only computeClipBox
        // runs after it, and the hit box is left as it was.
        if(mode >= 0) {
            switch(mode) {
            case 5:
                frameIndex3 = (short)(sprites[spriteIndex].getFrameCount(animId) - 1);
                posZ -= offsetY;
                // The sine index sweeps from (512 - 1024) & 0x7ff = 1536 on the first step, wraps
                // through 0 at the midpoint and reaches 512 on the last. The height is scaled by
                // lastTick / 3, so longer hops arc higher. The old offset was taken off above, so
                // posZ only ever carries the current one.
                offsetY = (ResourceStore.sineTable[(512 - (1024 * frameCount) / lastTick) & 0x7ff] * lastTick * 10240) / 30720;
                posZ += offsetY;
                posX += velX;
                posY += velY;
                posZ += velZ;
                // The post-decrement lets the hop run one more step after frameCount reaches zero.
                // On landing, the bit 4 mark moves from the old node to the new one, and
                // setPendingState never picks a node carrying that mark.
                if(frameCount-- <= 0) {
                    unitFlags[anim] &= -5;
                    anim = frameIndex;
                    unitFlags[anim] |= 4;
                    if(animTable[anim] != -1)
                        startScript(animTable[anim] & 0xff);
                    mode = -1;
                }
                break;

            case 10:
                if(timer > 0) {
                    if(isSequenceEnd()) {
                        timer--;
                        if(timer == 0)
                            advanceScript();
                    }
                }
                break;

            case 6:
                // Fires once per tick while the timer was still non-negative before the decrement,
                // so a timer of 3 gives 4 shots before the script advances.
                if(timer-- >= 0) {
                    // A target slot takes precedence over an actor target.
                    if(targetSlot >= 0)
                        target = null;
                    if(targetSlot >= 0 || target != null) {
                        int px = posX;
                        int py = posY;
                        int pz = posZ;
                        int bx;
                        int by;
                        int bz;
                        int spread;
                        if(target != null) {
                            // Aim points scatter by up to 2560 on x and z, and spread adds a
                            // further z offset.
                            bx = target.posX + ResourceStore.randomRange(-2560, 2560) + distanceOffset(target);
                            by = target.posY + 256;
                            bz = target.posZ + ResourceStore.randomRange(-2560, 2560);
                            spread = getCollisionRadius(target);
                        } else {
                            bx = targetXs[targetSlot] + ResourceStore.randomRange(-2560, 2560);
                            by = targetYs[targetSlot];
                            bz = targetZs[targetSlot];
                            spread = ResourceStore.randomRange(-2560, 2560);
                        }
                        createActor(px - 3584, py, pz + 14080, bx, by, bz + spread, target, 8, 200, 256, false);
                        playEvent(8);
                    }
                } else {
                    advanceScript();
                }
                break;

            default:
                break;
            }
            computeClipBox();
            if(lifeTimer < 0)
                mode = -1;
            return;
        }

        // With flag 0x200000, the platform's velocity moves both this actor and its current node's
        // stored point. The platform is then looked up again at the new position.
        if((flags & 0x200000) != 0) {
            if(platform == null)
                platform = findObjectAt(posX, posY, posZ, 25600);
            if(platform != null) {
                posX += platform.velX;
                posY += platform.velY;
                posZ += platform.velZ;
                targetXs[anim] += platform.velX;
                targetYs[anim] += platform.velY;
                targetZs[anim] += platform.velZ;
            }
            platform = findObjectAt(posX, posY, posZ, 25600);
        } else {
            platform = null;
        }
        switch(state) {
        case 5:
            break;

        default:
            refreshTarget();
            // Flag 0x1000 sends the actor into recovery once health falls below a fifth of its
            // maximum, e.g. under 20 of 100. States 6 and 7 are excluded so recovery is not
            // restarted.
            if((flags & 0x1000) != 0 && health < maxEnergy / 5 && state != 6 && state != 7) {
                setState3(6);
                break;
            }
            if(health <= 0) {
                spawnHitAt(posX + 0, posY - 256, posZ + (928 << 4), 320, 0, true);
                setState3(5);
            }
            break;
        }
        switch(state) {
        case 0:
            if(target == null && targetSlot < 0) {
                if(timer <= 0) {
                    setState3(1);
                }
            } else {
                setState3(2);
            }
            if(timer >= 0)
                timer--;
            break;

        case 1:
            boolean w = target != null || targetSlot >= 0;
            if(isInView2(angle, 4)) {
                if(burstLeft2 > 0) {
                    angle += angleStep;
                    burstLeft2--;
                }
                if(w) {
                    if(timer < 0) {
                        // Directions 0 and 2 have their own ids; every other direction shares 7
                        // for waiting and 10 for firing.
                        if(direction == 0)
                            animId = 9;
                        else if(direction == 2)
                            animId = 8;
                        else
                            animId = 7;
                        timer++;
                    } else if(timer < 8) {
                        if(direction == 0)
                            animId = 12;
                        else if(direction == 2)
                            animId = 11;
                        else
                            animId = 10;
                        if((frameIndex3 % 2) == 1 && delay == 0) {
                            shootAtTarget(-3584, 14080, 2560, 20, timer < 2 ? timer : 192, false);
                            timer++;
                        }
                    } else {
                        if(direction == 0)
                            animId = 9;
                        else if(direction == 2)
                            animId = 8;
                        else
                            animId = 7;
                        timer = -ResourceStore.randomRange(0, 30);
                    }
                } else if(direction == 0)
                    animId = 9;
                else if(direction == 2)
                    animId = 8;
                else
                    animId = 7;
            } else {
                if(w)
                    setActionState(2);
                else
                    setActionState(0);
            }
            break;

        case 2:
            if(isSequenceEnd())
                setState3(3);
            break;

        case 3:
            if(isSequenceEnd()) {
                // If the target is lost during sequence 4, sequence 6 plays first. State 4 follows
                // only once the current sequence ends.
                if(animId == 4) {
                    setSequence(6);
                } else
                if(target != null || targetSlot >= 0) {
                    setSequence(4);
                    timer = 0;
                }
            }
            if(target == null && targetSlot < 0) {
                if(animId == 4) {
                    setSequence(6);
                    break;
                }
                if(isSequenceEnd())
                    setState3(4);
                break;
            }
            // Sequence 4 fires on odd frames while the frame delay is zero.
            if(animId == 4 && (frameIndex3 % 2) == 1 && delay == 0) {
                shootAtTarget(-3584, 14080, 2560, 20, 192, false);
            }
            break;

        case 4:
            if(isSequenceEnd())
                setState3(0);
            break;

        case 5:
            timer--;
            if(timer == 0)
                GameCanvas.removeActor(this);
            break;

        case 6:
            if(isSequenceEnd())
                setState3(7);
            break;

        case 7:
            timer--;
            if(timer <= 0) {
                health = maxEnergy;
                setState3(8);
            } else {
                // Each tick adds 4/5 of maxEnergy spread over the 40 ticks set for state 7, e.g. 2
                // per tick for 100. The assignment above fills any shortfall left by integer
                // division.
                health += (maxEnergy * 4) / 5 / 40;
            }
            break;

        case 8:
            if(frameIndex3 == 0)
                setState3(0);
            break;

        default:
            break;
        }
        computeClipBox();
        if(state != 5) {
            int hw = bounds[2] - bounds[0] >> 1 << 8;
            setBoxRaw(posX - hw, posY, posZ - 2560, posX + hw, posY + 5120, posZ + 22272);
        }
    }

    final void paintParts(Graphics g) {
        visible = isInView(GameCanvas.cullBits);
        if(visible) {
            sprites[spriteIndex].drawLayerScaled(animId, frameIndex3, scale2, scale2, screenX, screenY, flags, 0);
            
            if((flags & 0x100000) != 0) {
            	 sprites[targetIndex2].drawLayerScaled(effectFrame, group, scale2, scale2, screenX, screenY, flags, 0);
            }
            if(child != null)
                child.drawMarker();
        }
    }

    private void findTarget() {
        target = null;
        int d;
        // The player is taken only within bonus distance, while this actor's screen point lies
        // strictly inside 400 by 240, and, unless kind is 108, while the player's y is smaller.
        if((d = distance(player)) < bonus && (isFree() || targetSlot < 0) && (kind == 108 || posY > player.posY) && screenX > 0 && screenX < 400 && screenY > 0 && screenY < 240) {
            target = player;
            if(isFree()) {
                // All three anchor values at zero mean no anchor yet, so an anchor exactly at the
                // origin is replaced rather than averaged.
                if(anchorX == 0 && anchorY == 0 && anchorZ == 0) {
                    anchorX = target.posX;
                    anchorY = target.posY;
                    anchorZ = target.posZ;
                } else {
                    // Addition binds before the shift, so the anchor moves halfway toward the
                    // target: 1000 and 3000 give 2000.
                    anchorX = target.posX + anchorX >> 1;
                    anchorY = target.posY + anchorY >> 1;
                    anchorZ = target.posZ + anchorZ >> 1;
                }
                aggroTimer = 0;
            } else if(target.hitIndex >= 0 && (globalFlags & 0x2) != 0) {
                anchorY = target.posY;
                if(anchorX == 0 && anchorY == 0) {
                    anchorX = target.posX;
                    anchorZ = target.posZ;
                }
                target = actors[target.hitIndex];
            }
        }
        // Without a target the anchor is cleared, so the next target starts a fresh one.
        if(target == null){
            anchorX = anchorY = anchorZ = 0;
        }
        targetSlot = findTarget2();
    }

    private void setActionState(int i) {
        int n = -1;
        switch(i) {
        case 0:
            n = 0;
            timer = ResourceStore.randomRange(30, 50);
            break;

        case 1:
            // Sets its sequence directly, so n stays -1 and no second setSequence follows.
            setSequence(12);
            timer = 0;
            break;

        case 2:
            n = 1;
            break;

        case 3:
            n = 4;
            timer = 0;
            break;

        case 4:
            n = 2;
            break;

        case 5:
            // Coming from state 8 the current sequence is kept; otherwise flag 0x40 picks 29 over
            // 28.
            if(state != 8) {
                n = (flags & 0x40) == 0 ? 28 : 29;
            } else {
                n = -1;
            }
            freeSlot(hitIndex);
            hitIndex = -1;
            if((flags & 0x2000) == 0) {
            	timer = 50;
            }else{
            	timer = 0;
            }
            if(player.kind == 0x17) {
                timer = 2;
            }
            // This counter only counts while not muted.
            if(!GameCanvas.muted){
            	GameCanvas.counters[1]++;
            }
            break;

        case 6:
            n = 25;
            break;

        case 7:
            n = 30;
            break;

        case 8:
            n = 24;
            health = 0;
            break;

        case 9:
            n = 0;
            timer = 2;
            break;

        default:
            break;
        }
        if(n >= 0){
            setSequence(n);
        }
        state = i;
    }
}
