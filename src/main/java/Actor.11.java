import javax.microedition.lcdui.Graphics;

/**
 * Game object whose update and paint methods each drive one behaviour; mode >= 0 means scripted
 * control, and state is the behaviour phase otherwise.
 */
final class Actor {
    static boolean paused2;
    static int chargeLimit;
    static short[] typeTable;
    static int[] targetXs;
    static int[] targetYs;
    static int[] targetZs;
    static short[] unitFlags;
    static short[][] animTable3;
    static short[] itemFlags = new short[400];
    static short[][][] mapLayers;
    static short[][][] frames;
    static int globalFlags;
    static SpriteSheet[] sprites;
    int flags;
    short spriteIndex = -1;
    short animId;
    short frameIndex3;
    short delay;
    short group;
    int[] bounds;
    int kind;
    int posX;
    int posY;
    int posZ;
    int offsetX;
    int offsetY;
    int offsetZ;
    int direction3;
    int velX;
    int velY;
    int velZ;
    int angle;
    int angleStep;
    int burstLeft2;
    int prevX;
    int prevY;
    int prevZ;
    int anchorX;
    int anchorY;
    int anchorZ;
    int screenX;
    int screenY;
    int scale2;
    int fixedScale = 256;
    boolean active;
    boolean visible;
    int state;
    int mode;
    int direction;
    int hitIndex;
    int timer;
    int curTile;
    int anim;
    int frameIndex;
    Actor target;
    int targetId;
    int health;
    Actor child;
    static int aggroTimer;
    static Actor player;
    short[] effect;
    int lifeTimer;
    boolean dirty;

    /**
     * One frame for a ground shooter: scripted mode, death and low-health checks, the state
     * machine, drag, then collision.
     */
    final void updateActor() {
        advanceFrame();
        if (child != null && child.advance()) {
            child = null;
        }

        if (mode >= 0) {
            switch(mode) {
                case 10:
                    // No break: after the script step, case 10 also runs the lifeTimer check and
                    // clip update of the default case.
                    if (timer > 0 && isSequenceEnd() && --timer == 0) {
                        advanceScript();
                    }
                default:
                    if (lifeTimer < 0) {
                        mode = -1;
                    }

                    computeClipBox();
                    return;
            }
        } else {
            int i;
            int z;
            // States 5 and 8 are the dying states; they skip retargeting and the death check, so
            // death is triggered only once.
            if (state != 5 && state != 8) {
                updateTarget();
                if (health <= 0 && (flags & 512) == 0) {
                    if ((flags & 64) == 0) {
                        z = 0;
                        spawnEffect(posX, posY - 256, posZ + 14848, 320, z, true);
                    }

                    if (state != 7) {
                        setActionState(5);
                    } else {
                        setActionState(8);
                    }
                } else if ((player.kind == 20 || player.kind == 22) && health <= 50 && (flags & 512) == 0 && !dirty) {
                    // 153 out of 256 is about a 60% chance, rolled only once because dirty is set
                    // below either way.
                    if ((flags & 16384) != 0 && MathUtil.randomRange(0, 256) < 153) {
                        // The effect sits 7680 lower than the death effect (14848 - 30720 / 4 =
                        // 7168 above posZ).
                        spawnEffect(posX, posY - 256, posZ + 14848 - 30720 / 4, 256, 0, true);
                        setActionState(6);
                    }

                    dirty = true;
                }
            }

            switch(state) {
                case 0:
                    if (target == null && targetId < 0) {
                        if (timer <= 0) {
                            if (!hasFreeTarget()) {
                                timer = MathUtil.randomRange(30, 50);
                            } else {
                                setActionState(1);
                            }
                        }
                    } else {
                        setActionState(2);
                    }

                    if (timer >= 0) {
                        --timer;
                    }
                    break;
                case 1:
                    boolean flag = true;
                    if (target == null && targetId < 0) {
                        flag = false;
                    }

                    if (moveAlongPath(angle, 8)) {
                        if (burstLeft2 > 0) {
                            angle += angleStep;
                            --burstLeft2;
                        }

                        if (flag) {
                            if (timer >= 0) {
                                if (timer < 8) {
                                    animId = (short)(14 + direction);
                                    if (frameIndex3 % 2 == 1 && delay == 0) {
                                        // The first two shots pass their own index (0 or 1) in
                                        // place of 192.
                                        shootAtTarget(-3584, 14080, 2560, 20, timer < 2 ? timer : 192, false);
                                        ++timer;
                                    }
                                } else {
                                    animId = (short)(6 + direction);
                                    // After 8 shots, a negative timer counts back up to 0 as a
                                    // random pause of 0 to 30 frames.
                                    timer = -MathUtil.randomRange(0, 30);
                                }
                            } else {
                                animId = (short)(6 + direction);
                                ++timer;
                            }
                        } else {
                            animId = (short)(6 + direction);
                        }
                    } else if (flag) {
                        setActionState(2);
                    } else {
                        setActionState(0);
                    }
                    break;
                case 2:
                    if (isSequenceEnd()) {
                        setActionState(3);
                    }
                    break;
                case 3:
                    if (target == null && targetId < 0) {
                        setActionState(4);
                        break;
                    }

                    if (isSequenceEnd() && timer >= 7) {
                        // 768 of 1024 gives a 75% chance of an attack sequence once the last
                        // sequence ends and at least 7 shots have gone.
                        if (animId == 3 && (target != null || targetId >= 0) && MathUtil.randomRange(0, 1024) < 768) {
                            if (target != null && !isFree()) {
                                setSequence(5);
                            } else {
                                setSequence(4);
                            }

                            timer = 0;
                        } else {
                            setSequence(3);
                        }
                    }

                    if (animId == 4 && frameIndex3 == 0 && delay == 0) {
                        shootAtTarget(-3584, 14080, 2560, 20, timer < 2 ? timer : 192, false);
                        ++timer;
                    } else if (animId == 5 && frameIndex3 % 2 == 1 && delay == 0) {
                        // The charge shot is allowed when aggroTimer passes chargeLimit, or half
                        // of it if the target has flag 512. Resetting aggroTimer makes it shared
                        // between all actors.
                        if (target != null && target.kind == 8 && (((target.flags & 512) == 0 && aggroTimer > chargeLimit) || ((target.flags & 512) != 0 && aggroTimer > chargeLimit >> 1))) {
                            aggroTimer = 0;
                            createActor(posX - 3584, posY, posZ + 14080, target.posX + MathUtil.randomRange(-7680, 7680), player.posY + MathUtil.randomRange(-1280, 0), target.posZ, target, 10, 200, 256, false);
                            playEvent(10);
                        } else {
                            int num = anchorX;
                            // Over odd frames 1, 3, 5, 7 this gives offsets 1, 0, -1, 2, sweeping
                            // shots sideways by a fraction of the Y gap to the anchor (gap / 16
                            // per step).
                            z = 2 - (frameIndex3 + 1 >> 1) % 4;
                            anchorX += z * (posY - anchorY >> 4);
                            shootAtTarget(-3584, 14080, 2560, 20, timer < 2 ? timer : 192, false);
                            // anchorX is shifted only for this one shot and restored, so the
                            // stored aim point stays put.
                            anchorX = num;
                        }

                        ++timer;
                    }
                    break;
                case 4:
                    if (isSequenceEnd()) {
                        setActionState(0);
                    }
                    break;
                case 5:
                    if (timer > 0 && isSequenceEnd() && --timer == 0) {
                        Game.recycleActor(this);
                    }
                    break;
                case 6:
                    if (isSequenceEnd()) {
                        setActionState(7);
                    }
                    break;
                case 7:
                    i = distance(player);
                    // Contact radius is 12800, widened to 25600 while the player is in state 17;
                    // outside it the actor keeps homing.
                    if ((player.state == 17 || i >= 12800) && (player.state != 17 || i >= 25600)) {
                        setSequence(30);
                        moveAndSlide(player.posX, player.posY, player.posZ, 640, 4, true);
                    } else {
                        Actor impact = new Actor(-1, 62, -1, 0);
                        // Contact deals 100 damage, tripled to 300 when the player is in state 17,
                        // and the actor is used up.
                        player.applyDamage(100 * (player.state == 17 ? 3 : 1), this);
                        if (player.kind == 20) {
                            impact.init(player, 1, MathUtil.randomRange(14, 15), player.posX, player.posY, player.posZ);
                        } else {
                            impact.init(player, 35, MathUtil.randomRange(16, 17), player.posX, player.posY, player.posZ);
                        }

                        spawnEffect(posX, posY, posZ + 2560, fixedScale, 0, true);
                        Game.recycleActor(this);
                    }
                    break;
                case 8:
                    if (isSequenceEnd()) {
                        setActionState(5);
                    }
                    break;
                case 9:
                    if (timer <= 0) {
                        if (hasFreeTarget()) {
                            setActionState(1);
                        } else if (target == null && targetId < 0) {
                            setActionState(0);
                        } else {
                            setActionState(2);
                        }
                    }

                    if (timer >= 0) {
                        --timer;
                    }
            }

            // Drag removes a quarter of the speed each frame (100 becomes 75). The long product
            // keeps large speeds from overflowing.
            velX -= (int)((long)velX * 64L >> 8);
            velY -= (int)((long)velY * 64L >> 8);
            // Anything under 4, negative values included, becomes 0, so these two lines never
            // leave a negative speed.
            if (velX < 4) {
                velX = 0;
            }

            if (velY < 4) {
                velY = 0;
            }

            posX += velX;
            posY += velY;
            computeClipBox();
            if (state != 5 && state != 7) {
                // Half the sprite bounds width in fixed point: a width of 20 gives 10 << 8 = 2560.
                i = bounds[2] - bounds[0] >> 1 << 8;
                collideBox(posX - i, posY, posZ - 2560, posX + i, posY + 5120, posZ + 22272);
            }
        }
    }

    final void paintActor(Graphics graphics) {
        visible = clipFlags(Game.clipFlags);
        // paintMode is set even when the actor is off screen: 1 when dying or dead without flag
        // 64, else 0.
        sprites[spriteIndex].paintMode = state != 5 && (health > 0 || (flags & 64) != 0) ? 0 : 1;
        if (visible) {
            sprites[spriteIndex].drawFrame(animId, frameIndex3, scale2, scale2, screenX, screenY, flags, 0);
            if (child != null) {
                child.drawMarker();
            }

        }
    }

    private void setState4(int i) {
        state = i;
        int i3 = -1;
        switch(state) {
            case 0:
                i3 = 0;
                break;
            case 1:
                i3 = MathUtil.randomRange(0, 2) == 0 ? 1 : 2;
                timer = 0;
                break;
            case 2:
                i3 = 4;
                // Sets bits 2 and 8 of this actor's item slot.
                itemFlags[hitIndex] |= 0xa;
                timer = (flags & 8192) == 0 ? 200 : 0;
                if (!Game.paused) {
                    ++Game.counters[3];
                }
        }

        if (i3 >= 0) {
            setSequence(i3);
        }

    }

    /**
     * One frame for a stationary twin-gun attacker; state 2 is its dying countdown.
     */
    final void updateAttack() {
        int i = 0;
        advanceFrame();
        if (child != null && child.advance()) {
            child = null;
        }

        if (state != 2) {
            updateTarget();
        }

        if (health <= 0 && state != 2) {
            spawnEffect(posX, posY - 256, posZ + 22784, fixedScale, i, true);
            setState4(2);
        }

        switch(state) {
            case 0:
                if (target != null || targetId >= 0) {
                    setState4(1);
                }
                break;
            case 1:
                if (isSequenceEnd()) {
                    setSequence(3);
                }

                i = 8704;
                if (target == null && targetId < 0) {
                    setState4(0);
                    break;
                } else {
                    if (animId != 0) {
                        // Shots wrap every 8, so only shots 0 and 1 of each round pass their index
                        // in place of 256.
                        if (timer == 8) {
                            timer = 0;
                        }

                        // Odd frames fire from the left offset, even frames from the right.
                        if (frameIndex3 % 2 == 1 && delay == 0) {
                            shootAtTarget(-i, 24576, 1792, 20, timer < 2 ? timer : 256, false);
                        }

                        if (frameIndex3 % 2 == 0 && delay == 0) {
                            shootAtTarget(i, 24576, 1792, 20, timer < 2 ? timer : 256, false);
                        }

                        ++timer;
                    }
                    break;
                }
            case 2:
                if (timer == 10) {
                    // With the usual start of 200, the flash comes 10 frames before removal.
                    spawnFlash(posX, posY - 256, posZ + 22784, 256, 16, 12);
                }

                if (--timer == 0) {
                    Actor playerActor = player;
                    if (playerActor.hitIndex == hitIndex) {
                        // Clears bit value 2, then releases the player from this actor if it was
                        // the one holding it.
                        globalFlags &= -3;
                        playerActor.hitIndex = -1;
                        playerActor.setAction(0);
                        Game.linkActor(playerActor, 5);
                        playerActor.applyDamage(100, this);
                        Game.showEvent(6);
                    }

                    Game.recycleActor(this);
                    spawnEffect(posX, posY - 256, posZ + 22784, fixedScale, 0, true);
                }
        }

        computeClipBox();
    }

    final void paintAttacker(Graphics graphics) {
        visible = clipFlags(Game.clipFlags);
        if (visible) {
            // paintMode 1 while dying, 2 with flag 1024, otherwise 0.
            sprites[spriteIndex].paintMode = state == 2 ? 1 : ((flags & 1024) == 0 ? 0 : 2);
            sprites[spriteIndex].drawFrame(animId, frameIndex3, scale2, scale2, screenX, screenY, flags, 0);
            if (child != null) {
                child.drawMarker();
            }

        }
    }

    /**
     * Enters a flying-unit state and starts its sequence. The state field is written last.
     */
    private void setAction3(int state) {
        int seq = -1;
        switch(state) {
            case 0:
                seq = 0;
                timer = MathUtil.randomRange(0, 0);
                // From here velX and velZ are not velocities: the upper bits hold the hover centre
                // (posX, posZ) and the low four bits a random step selector. posX and posZ must
                // fit in 27 signed bits or the shift overflows.
                velX = (posX << 4) + MathUtil.randomRange(0, 15);
                velZ = (posZ << 4) + MathUtil.randomRange(0, 15);
                break;
            case 1:
                int length = animTable3[anim].length;
                int cnt = 0;

                for(int k = 0; k < length; ++k) {
                    if ((unitFlags[animTable3[anim][k]] & 5) == 0 && typeTable[animTable3[anim][k]] == 4) {
                        ++cnt;
                    }
                }

                if (cnt > 0) {
                    int pick = MathUtil.randomRange(0, cnt);

                    int i;
                    // Walks to the pick-th entry that passes the same test as the count. Each
                    // round skips failing entries, then lands on the next match. For [fail, pass,
                    // pass] and pick 1, i ends at 2. pick must be below cnt or the scan runs past
                    // the array.
                    for(i = -1; pick >= 0; ++i) {
                        while((unitFlags[animTable3[anim][i + 1]] & 5) != 0 || typeTable[animTable3[anim][i + 1]] != 4) {
                            ++i;
                        }

                        --pick;
                    }

                    frameIndex = animTable3[anim][i];
                    // Close in X and Y but far apart in Z is treated as a vertical move (direction
                    // -1, sequence 0) rather than a compass heading.
                    if (Math.abs(targetXs[frameIndex] - posX) < 7680 && Math.abs(targetYs[frameIndex] - posY) < 7680 && Math.abs(targetZs[frameIndex] - posZ) > 12800) {
                        direction = -1;
                    } else {
                        this.setHeading(targetXs[frameIndex] - posX, targetYs[frameIndex] - posY, 4);
                    }

                    switch(direction) {
                        case -1:
                            i = 0;
                            break;
                        case 0:
                            i = 7;
                            break;
                        case 1:
                        case 3:
                            i = 2;
                            break;
                        case 2:
                            i = 9;
                            break;
                        default:
                            i = -1;
                    }

                    seq = i;
                    break;
                }

                // With no candidate the actor falls back to hovering. The early return keeps state
                // 0 from the nested call instead of overwriting it with 1.
                this.setAction3(0);
                return;
            case 3:
                int next;
                switch(direction) {
                    case 0:
                        next = 7;
                        break;
                    case 1:
                    case 3:
                        next = 1;
                        break;
                    case 2:
                        next = 9;
                        break;
                    default:
                        next = -1;
                }

                seq = next;
                break;
            case 4:
                seq = 3;
                break;
            case 5:
                seq = 5;
                velX = (posX << 4) + MathUtil.randomRange(0, 15);
                velZ = (posZ << 4) + MathUtil.randomRange(0, 15);
                timer = 0;
                break;
            case 6:
                seq = 4;
                break;
            case 7:
                seq = 11;
                timer = 0;
                // States 0 and 5 store a packed hover centre in velX and velZ, so all three are
                // cleared here; otherwise that packed value would be applied as a falling speed.
                velX = velY = velZ = 0;
                prevZ = groundLevelAt(posX, posY, posZ, 256);
                // -2560000 means no ground was found, so the player's height is used as the floor.
                if (prevZ == -2560000) {
                    prevZ = player.posZ;
                }

                if (!Game.paused) {
                    ++Game.counters[4];
                }
                break;
            case 8:
                seq = 11;
                timer = (flags & 8192) == 0 ? 40 : 0;
                if (player.kind == 23) {
                    timer = 2;
                }
        }

        if (seq >= 0) {
            setSequence(seq);
        }

        this.state = state;
    }

    /**
     * One frame for a hovering flyer: hover, travel to a picked point, attack, fall and bounce on
     * death.
     */
    final void updateMovement() {
        advanceFrame();
        if (child != null && child.advance()) {
            child = null;
        }

        if (mode >= 0) {
            switch(mode) {
                case 10:
                    if (timer > 0 && isSequenceEnd() && --timer == 0) {
                        advanceScript();
                    }
                default:
                    if (lifeTimer < 0) {
                        mode = -1;
                    }
            }
        } else {
            int i;
            if (state != 8) {
                updateTarget();
                if (health <= 0 && state != 7) {
                    i = 0;
                    int effectType = 1;
                    spawnEffect(posX, posY - 256, posZ + 2560, 320, effectType, true);
                    setAction3(7);
                }
            }

            switch(state) {
                case 0: {
                    if (target == null && targetId < 0) {
                        if (timer <= 0) {
                            setAction3(1);
                        }
                    } else {
                        setAction3(4);
                    }

                    if (timer >= 0) {
                        --timer;
                    }

                    // velX and velZ hold the hover centre times 16, with a random offset in the low four bits
                    int centerX = velX >> 4;
                    int centerZ = velZ >> 4;
                    // The low nibble n gives a per-frame step of (n - 7) * 32, so 0..15 maps to
                    // -224..256; n = 10 moves +96 per frame.
                    int stepX = velX - (centerX << 4) - 7 << 5;
                    int stepZ = velZ - (centerZ << 4) - 7 << 5;
                    posX += stepX;
                    posZ += stepZ;
                    if (Math.abs(posX - centerX) > 2560) {
                        // Rewriting the nibble as 14 - n turns step n - 7 into 7 - n, reversing
                        // the drift at equal speed; 10 becomes 4, so +96 becomes -96. The Z band
                        // (1536) is tighter than the X band (2560).
                        velX = (centerX << 4) + (14 - (velX & 15));
                    }

                    if (Math.abs(posZ - centerZ) > 1536) {
                        velZ = (centerZ << 4) + (14 - (velZ & 15));
                    }
                    break;
                }
                case 1:
                    if (isSequenceEnd()) {
                        setAction3(2);
                    }
                    break;
                case 2:
                    if ((flags & 0x8000) == 0 && (target != null || targetId >= 0)) {
                        setAction3(4);
                        break;
                    }

                    if (moveAlongPath(angle, 4)) {
                        if ((flags & 0x8000) != 0) {
                            // Error between the distance to the player and the wanted range
                            // effect[5] * 256; with effect[5] = 100, the wanted range is 25600.
                            i = distance(player) - (effect[5] << 8);
                            if (player.kind == 24) {
                                // Outside a ±51200 dead band, the angle is steered by 1280 a frame
                                // and kept within 7680..25600.
                                if (i > 51200) {
                                    angle -= 1280;
                                    if (angle < 7680) {
                                        angle = 7680;
                                    }
                                } else if (i < -51200) {
                                    angle += 1280;
                                    if (angle > 25600) {
                                        angle = 25600;
                                    }
                                }
                            } else if (player.kind == 23) {
                                int delta;
                                // Tracks Y height above the player against effect[5] * 1024, with
                                // a ±12800 dead band and angle kept within 5120..20480.
                                if ((delta = posY - player.posY - (effect[5] * 4 << 8)) > 12800) {
                                    angle -= 3072;
                                    if (angle < 5120) {
                                        angle = 5120;
                                    }
                                } else if (delta < -12800) {
                                    angle += 3072;
                                    if (angle > 20480) {
                                        angle = 20480;
                                    }
                                }
                            } else if (i > 12800) {
                                // Default tracking steers by 768 a frame, with angle kept within
                                // 2560..12800.
                                angle += 768;
                                if (angle > 12800) {
                                    angle = 12800;
                                }
                            } else if (i < -12800) {
                                angle -= 768;
                                if (angle < 2560) {
                                    angle = 2560;
                                }
                            }
                        } else if (burstLeft2 > 0) {
                            angle += angleStep;
                            --burstLeft2;
                        }

                        if (Math.abs(prevX - posX) < 512 && Math.abs(prevY - posY) < 512 && Math.abs(prevZ - posZ) > 768) {
                            direction = -1;
                        }

                        // Facing changes take effect only at the start of a loop, so a sequence is
                        // never cut mid-frame.
                        if (frameIndex3 == 0) {
                            int seq;
                            switch(direction) {
                                case -1:
                                    seq = 0;
                                    this.setSequence(seq);
                                    break;
                                case 0:
                                    seq = 8;
                                    this.setSequence(seq);
                                    break;
                                case 1:
                                case 3:
                                    seq = 6;
                                    this.setSequence(seq);
                                    break;
                                case 2:
                                    seq = 10;
                                    this.setSequence(seq);
                            }
                        }
                    } else {
                        setAction3(3);
                    }

                    // Auto-targets the player within 128000 unless flag bits 1024 or 2048 are set;
                    // the anchor is the player's position at that moment.
                    if ((flags & 3072) == 0 && target == null && distance(player) < 128000) {
                        target = player;
                        anchorX = target.posX;
                        anchorY = target.posY;
                        anchorZ = target.posZ;
                        if (animId != 5) {
                            setSequence(5);
                        }
                    }

                    if (target != null || targetId >= 0) {
                        // Fires up to 8 paired volleys from ±2304. Once timer reaches 8 it resets,
                        // costing one frame.
                        if (frameIndex3 % 2 == 0 && delay == 0 && timer < 8) {
                            shootAtTarget(-2304, 0, 2560, 2, 204, false);
                            shootAtTarget(2304, 0, 2560, 2, 204, false);
                            ++timer;
                        } else if (timer >= 8) {
                            timer = 0;
                        }
                    }
                    break;
                case 3:
                    if (isSequenceEnd()) {
                        setAction3(0);
                    }
                    break;
                case 4:
                    if (isSequenceEnd()) {
                        setAction3(5);
                    }
                    break;
                case 5:
                    if (target == null && targetId < 0) {
                        setAction3(6);
                    } else {
                        // At each loop start the sequence cycles 4 → 0 → 3 → 5, and only sequence
                        // 5 fires.
                        if (frameIndex3 == 0) {
                            if (animId == 4) {
                                i = 0;
                                this.setSequence(i);
                            } else if (animId == 0) {
                                i = 3;
                                this.setSequence(i);
                            } else if (animId == 3) {
                                i = 5;
                                this.setSequence(i);
                            }
                        }

                        if (animId == 5 && frameIndex3 % 2 == 0 && delay == 0 && timer < 8) {
                            if (target != null && target.kind == 8 && (((target.flags & 512) == 0 && aggroTimer > chargeLimit) || ((target.flags & 512) != 0 && aggroTimer > chargeLimit >> 1))) {
                                aggroTimer = 0;
                                createActor(posX + 2304, posY, posZ + 0, target.posX + MathUtil.randomRange(-7680, 7680), player.posY + MathUtil.randomRange(-1280, 0), target.posZ, target, 10, 200, 256, false);
                                playEvent(10);
                            } else {
                                shootAtTarget(-2304, 0, 2560, 2, 204, false);
                                shootAtTarget(2304, 0, 2560, 2, 204, false);
                            }

                            ++timer;
                        } else if (timer >= 8) {
                            setSequence(4);
                            timer = 0;
                        }

                        int centerX = velX >> 4;
                        int centerZ = velZ >> 4;
                        // Same packed hover as state 0, but shifted by 6, so the step is twice as
                        // large: -448..512 per frame.
                        int stepX = velX - (centerX << 4) - 7 << 6;
                        int stepZ = velZ - (centerZ << 4) - 7 << 6;
                        posX += stepX;
                        posZ += stepZ;
                        if (Math.abs(posX - centerX) > 2560) {
                            velX = (centerX << 4) + (14 - (velX & 15));
                        }

                        if (Math.abs(posZ - centerZ) > 1536) {
                            velZ = (centerZ << 4) + (14 - (velZ & 15));
                        }
                    }
                    break;
                case 6:
                    if (isSequenceEnd()) {
                        setAction3(0);
                    }
                    break;
                case 7:
                    // Gravity of 512 per frame. The first landing bounces once; the second ends in
                    // state 8.
                    velZ -= 512;
                    posX += velX;
                    posY += velY;
                    posZ += velZ;
                    if (posZ <= prevZ) {
                        posZ = prevZ;
                        if (timer == 0) {
                            timer = 1;
                            setSequence(11);
                            // Lifted 1 above the floor so the bounce starts clear of the landing
                            // test.
                            posZ = prevZ + 1;
                            velX = 512;
                            velZ = 768;
                        } else {
                            setAction3(8);
                        }
                    }
                    break;
                case 8:
                    if (timer > 0 && isSequenceEnd() && --timer == 0) {
                        Game.recycleActor(this);
                    }
            }

            computeClipBox();
        }
    }

    /**
     * Places the actor at phase + 1 of period equal steps on a circle around
     * targetXs/Ys/Zs[curTile].
     */
    private void placeInOrbit(int radius, int period, int phase) {
        // The division happens first, so period 3 gives steps of 682, and a period above 2048
        // places every phase at angle 0. Period 0 throws.
        int angle = 2048 / period * (phase + 1);
        int scaledRadius = radius / 8;
        offsetX = MathUtil.sineTable[angle & 2047] * scaledRadius >> 3;
        offsetY = 0;
        // 512 is a quarter turn of the 2048-entry table, so this reads the cosine; the orbit lies
        // in the X-Z plane around the current tile.
        offsetZ = MathUtil.sineTable[512 - angle & 2047] * scaledRadius >> 3;
        posX = targetXs[curTile] + offsetX;
        posY = targetYs[curTile] + offsetY;
        posZ = targetZs[curTile] + offsetZ;
    }

    final void paintMover(Graphics graphics) {
        visible = clipFlags(Game.clipFlags);
        if (visible) {
            sprites[spriteIndex].drawFrame(animId, frameIndex3, scale2, scale2, screenX, screenY, flags, 0);
            if (child != null) {
                child.drawMarker();
            }

        }
    }
}
