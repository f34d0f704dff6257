import javax.microedition.lcdui.Graphics;

// State handlers, update and draw entry points, and the projectile spawn helper of the actor.
// The remaining members of the class are declared alongside in the rest of the class.
final class Actor {

    int flags;

    static int globalFlags;

    static SpriteSheet[] sprites;

    short spriteIndex = -1;

    short animId;

    short frameIndex3;

    short delay;

    short targetIndex2 = -1;

    short effectFrame;

    short group;

    int[] intValues;

    int kind;

    int posX;

    int posY;

    int posZ;

    int offsetY;

    int velX;

    int velY;

    int velZ;

    int angle;

    int angleStep;

    int burstLeft2;

    int prevY;

    int prevZ;

    int anchorX;

    int anchorY;

    int screenX;

    int screenY;

    int scale2;

    int fixedScale = 256;

    short[] params;

    boolean visible;

    int state;

    int mode;

    int direction;

    int facing;

    int hitIndex;

    int auxCounter;

    int timer;

    int curTile;

    int frameIndex;

    Actor target;

    int targetSlot;

    int health;

    static Actor leader;

    Actor child;

    static Actor player;

    static boolean alarm;

    static byte[] animTable;

    static int[] targetXs;

    static int[] targetYs;

    static int[] targetZs;

    static short[] unitFlags;

    static boolean paused2;

    static short[] slotFlags = new short[400];

    static short[][][] shapeTables;

    short[] effect;

    int lifeTimer;

    /**
     * Maps a state number to its animation, timer reload and bit 0x1000 of slotFlags[hitIndex],
     * then stores the state. States 5 and 3 index slotFlags without checking, so hitIndex must be
     * 0 or more when entering them; states 10 and 8 check first.
     */
    private void setState5(final int n) {
        int anim = -1;
        switch (n) {
            case 0:
                anim = 7;
                break;
            case 1:
                anim = 8;
                break;
            case 6:
                anim = 1;
                break;
            case 5:
                anim = 2;
                // A timer of -2 is a hold marker. States 2, 5 and 10 in updateState3 never count
                // it down, so it is left as it is rather than reloaded.
                if (timer != -2) timer = params[2];
                slotFlags[hitIndex] |= 0x1000;
                break;
            case 4:
                anim = 3;
                break;
            case 3:
                anim = 0;
                timer = params[3];
                // -4097 is ~0x1000, so this clears only the bit that state 5 sets.
                slotFlags[hitIndex] &= -4097;
                break;
            case 9:
            case 11:
                // Bit 0x2 of the current tile's unitFlags chooses between two animation sets;
                // states 9, 11 and 10 all pick from the same pair.
                anim = ((unitFlags[curTile] & 0x2) != 0) ? 1 : 3;
                break;
            case 10:
                anim = ((unitFlags[curTile] & 0x2) != 0) ? 0 : 2;
                if (timer != -2) timer = params[2];
                if (hitIndex >= 0) slotFlags[hitIndex] |= 0x1000;
                break;
            case 2:
                anim = 0;
                break;
            case 7:
                // An animId of -1 stops advanceFrame in updateState3 and skips drawing in
                // drawSprite2.
                animId = -1;
                break;
            case 8:
                animId = -1;
                timer = params[3];
                if (hitIndex >= 0) slotFlags[hitIndex] &= -4097;
                break;
        }
        // anim stays -1 for unlisted states and for 7 and 8, so the current sequence is kept.
        if (anim >= 0) this.setSequence(anim);
        state = n;
    }

    /**
     * Runs two loops. One goes 3 to 6 on a timer, 6 to 5 when the frame wraps, 5 to 4 on a timer,
     * and 4 back to 3 on a wrap. The other goes 7 to 10, 10 to 9, 9 to 8, 8 to 11 and 11 back to
     * 10. State 1 ends the actor, and state 2 feeds into the first loop.
     */
    final void updateState3() {
        if (animId >= 0) {
            advanceFrame();
        }
        switch (state) {
            case 1:
                if (isSequenceEnd()) {
                    Actor boss = this;
                    Actor pl = new Actor(-1, 62, -1, 0);
                    // With bit 0x80000 set, the base damage is the player's current health;
                    // otherwise it is 200. Scaling adds 10% per difficulty step, so at difficulty
                    // 2, 200 * 120 / 100 = 240.
                    int n = ((globalFlags & 0x80000) != 0) ? Actor.player.health : 200;
                    int damage = n * (100 + Game.difficulty * 10) / 100;
                    player.applyDamage(damage, boss);
                    if (player.kind == 20) {
                        pl.init(player, 1, Util
                                .randomRange(14, 15), player.posX, player.posY, player.posZ);
                    } else if (player.kind == 22) {
                        pl.init(player, 35, Util
                                .randomRange(16, 17), player.posX, player.posY, player.posZ);
                    }
                    // The effect is spawned before removeActor, while the position fields still
                    // describe this actor.
                    spawnEffect(posX, posY, posZ + 2560, fixedScale, 0, true);
                    Game.removeActor(this);
                }
                return;
            case 3:
                --timer;
                if (timer <= 0) {
                    setState5(6);
                }
                return;
            case 2:
                // The && short-circuits, so a timer of -2 is never decremented.
                if (timer != -2 && --timer <= 0) {
                    // params[2] and params[3] are the reload values used by setState5, so these
                    // adjusted values feed every later hold.
                    params[2] -= sprites[spriteIndex].randomOffset(3);
                    params[3] -= sprites[spriteIndex].randomOffset(1);
                    setState5(5);
                }
                return;
            case 5:
                if (timer != -2) {
                    --timer;
                    if (timer <= 0) {
                        setState5(4);
                    }
                }
                return;
            case 6:
                // frameIndex3 returning to 0 is taken as the sequence having wrapped; the state
                // only moves on then.
                if (frameIndex3 == 0) {
                    setState5(5);
                }
                return;
            case 7:
                --timer;
                if (timer <= 0) {
                    setState5(10);
                }
                return;
            case 8:
                --timer;
                if (timer <= 0) {
                    setState5(11);
                }
                return;
            case 4:
                if (frameIndex3 == 0) {
                    setState5(3);
                }
                return;
            case 9:
                if (frameIndex3 == 0) {
                    setState5(8);
                }
                return;
            case 10:
                if (timer != -2) {
                    --timer;
                    if (timer <= 0) {
                        setState5(9);
                    }
                }
                return;
            case 11:
                if (frameIndex3 == 0) {
                    setState5(10);
                }
                return;
        }
    }

    final void drawSprite2() {
        // Sprite sheet 50 is never drawn, and visible is left unchanged for it.
        if (spriteIndex == 50) {
            return;
        }
        visible = projectToScreen();
        if (visible && animId >= 0 && spriteIndex >= 0) {
            sprites[spriteIndex].drawLayerScaled(animId, frameIndex3, scale2, scale2,
                    screenX, screenY, flags, 0);
        }
    }

    private void setPhase3(final int n) {
        int anim = -1;
        switch (n) {
            case 3:
                // Direction 1 means the player is to the right. velX is then negative, so the
                // knock-back carries the actor away from the player.
                direction = ((player.posX > posX) ? 1 : 0);
                velX = ((direction == 0) ? 2560 : -2560);
                angle += 1280;
                anim = ((direction == 0) ? 21 : 19);
                break;
            case 5:
                setSequence(10);
                // When flag 0x2000 is clear, state 5 counts 30 ticks before removing the actor.
                timer = (((flags & 0x2000) == 0x0) ? 30 : 0);
                if (!Game.transitioning)
                    Game.statCounts[5]++;
                break;
            case 4:
                health = 1;
                timer = 6;
                target = null;
                // -32769 is ~0x8000. With that bit cleared, state 1 steps its angle by bursts
                // instead of tracking the player's Y distance.
                flags &= -32769;
                direction = ((player.posX > posX) ? 1 : 0);
                velX = ((direction == 0) ? 7680 : -7680);
                // State 4 recomputes this every tick, so it keeps pace with the player at twice
                // the player's speed.
                velY = player.velY << 1;
                anim = 10;
                spawnEffect(posX, posY, posZ, 256, 0, true);
                break;
            case 0:
                anim = 12;
                // Clears bits 0x100000 and 0x200000 together.
                globalFlags &= ~0x300000;
                break;
            case 1:
                resetFrame();
                break;
        }
        if (anim >= 0) this.setSequence(anim);
        state = n;
    }

    final void updateMovement2() {
        advanceFrame();
        if (child != null) {
            if (child.advance()) {
                child = null;
            }
        }
        // While mode is 0 or more, the state machine is skipped; only mode 10 does anything. A
        // negative lifeTimer hands control back.
        if (mode >= 0) {
            switch (mode) {
                case 10:
                    // The timer only drops when a sequence ends, so each unit is one full pass of
                    // the animation.
                    if (timer > 0 && isSequenceEnd()) {
                        --timer;
                        if (timer == 0) {
                            advanceScript();
                        }
                    }
                    break;
            }
            if (lifeTimer < 0) {
                mode = -1;
            }
            return;
        }
        // State 5 is the dying countdown and is never re-entered. State 4 skips target refresh but
        // still falls into state 5 once its health reaches 0.
        if (state != 5) {
            if (state != 4) {
                refreshTargets();
            }
            if (health <= 0) {
                spawnEffect(posX, posY - 256, posZ + 6400, 0x140,
                        23, true);
                setPhase3(5);
            }
        }
        switch (state) {
            case 0:
                setPhase3(1);
                if (timer >= 0) --timer;
                break;
            case 3:
                posX += velX;
                posY += velY;
                posZ = maxSurfaceAt(posX, posY, posZ, 24320);
                // The first pass of 21 or 19 halves velX and plays the follow-up sequence 22 or
                // 20; when that wraps, the actor returns to state 1.
                if ((animId == 21 || animId == 19) && frameIndex3 == 0) {
                    velX >>= 1;
                    setSequence((direction == 0) ? 22 : 20);
                } else if (frameIndex3 == 0) {
                    setPhase3(1);
                }
                break;
            case 4:
                --timer;
                // setPhase3(4) set the timer to 6, so health hits 0 after six ticks and the next
                // tick enters state 5.
                if (timer <= 0) {
                    health = 0;
                }
                velY = player.velY << 1;
                posX += velX;
                posY += velY;
                posZ = maxSurfaceAt(posX, posY, posZ, 24320);
                break;
            case 1:
                // State 1 only continues while player.kind is 23 and seekTarget succeeds.
                // Otherwise it drops to 0, which re-enters 1 on the next tick.
                if (player.kind != 23 || !seekTarget(16)) {
                    setPhase3(0);
                    break;
                }
                if ((flags & 0x8000) != 0x0) {
                    // effect[5] << 8 scales the offset by 256. Beyond ±12800, the angle moves 1024
                    // per tick and is clamped to the range 2560 to 20480.
                    final int diff = posY - player.posY - (effect[5] << 8);
                    if (diff > 12800) {
                        angle += 1024;
                        if (angle > 20480) {
                            angle = 20480;
                        }
                    } else if (diff < -12800) {
                        angle -= 1024;
                        if (angle < 2560) {
                            angle = 2560;
                        }
                    }
                } else if (burstLeft2 > 0) {
                    angle += angleStep;
                    --burstLeft2;
                }
                if (player.kind == 23) {
                    final int z = maxSurfaceAt(posX, posY, posZ, 24320);
                    // -2560000 means no surface was found, so posZ is kept.
                    if (z != -2560000) {
                        posZ = z;
                    }
                    if (!Game.transitioning && burstLeft2 <= 0) {
                        if (player.posY < posY) {
                            angle -= 256;
                        } else {
                            angle += 256;
                        }
                        // While the player is further along Y, the angle is never allowed below
                        // the player's velY.
                        if (player.posY > posY && angle < player.velY) {
                            angle = player.velY;
                        }
                    }
                    // The hit zone is posY strictly between player.posY and player.posY + 7680,
                    // with |dx| under 10240. Each hit costs 50 health. At 1 or less the actor
                    // enters state 4, which forces health to 1 and starts a 6-tick countdown;
                    // otherwise it is knocked back in state 3.
                    if (posY > player.posY && posY < player.posY + 7680 && Math.abs(posX - player.posX) < 10240) {
                        health -= 50;
                        spawnEffect(posX, posY, posZ, 256, 1, true);
                        if (health <= 1) {
                            setPhase3(4);
                        } else {
                            setPhase3(3);
                        }
                        break;
                    }
                }
                // The mask 0xF00 covers directions 8 to 11, and 0xE001 covers 0, 13, 14 and 15.
                // Turning from one group to the other plays a turn sequence and lands on facing 12
                // first. In Java, 1 << n uses n & 31.
                if (direction != facing) {
                    if (((0xF00 & 1 << facing) != 0x0)) {
                        if (((0xF00 & 1 << direction) != 0x0)) {
                            facing = direction;
                        } else if (((0xE001 & 1 << direction) != 0x0)) {
                            setSequence(20);
                            if (isSequenceEnd()) {
                                facing = 12;
                            }
                        } else {
                            setSequence(20);
                            if (isSequenceEnd()) {
                                facing = direction;
                            }
                        }
                    } else if (((0xE001 & 1 << facing) != 0x0)) {
                        if (((0xF00 & 1 << direction) != 0x0)) {
                            setSequence(22);
                            if (isSequenceEnd()) {
                                facing = 12;
                            }
                        } else if (((0xE001 & 1 << direction) != 0x0)) {
                            facing = direction;
                        } else {
                            setSequence(22);
                            if (isSequenceEnd()) {
                                facing = direction;
                            }
                        }
                    } else if (((0xF00 & 1 << direction) != 0x0)) {
                        setSequence(19);
                        if (isSequenceEnd()) {
                            facing = direction;
                        }
                    } else if (((0xE001 & 1 << direction) != 0x0)) {
                        setSequence(21);
                        if (isSequenceEnd()) {
                            facing = direction;
                        }
                    } else {
                        facing = direction;
                    }
                } else {
                    // Shots fire only while a target is set and timer is below 8, on even frames
                    // with delay 0. Each volley is two shots ±2304 apart on X and adds 1 to timer,
                    // so eight volleys are fired. After that, timer runs 8 to 15 as an eight-tick
                    // pause and then resets to 0.
                    final boolean shoot = target != null && timer < 8;
                    if (((0xF00 & 1 << direction) != 0x0)) {
                        animId = (short) (shoot ? 17 : 14);
                    } else if (((0xE001 & 1 << direction) != 0x0)) {
                        animId = (short) (shoot ? 18 : 15);
                    } else {
                        animId = (short) (shoot ? 16 : 13);
                    }
                    if (!shoot || frameIndex3 % 2 != 0 || delay != 0) {
                        if (timer >= 8 && timer++ >= 15) {
                            timer = 0;
                        }
                        break;
                    }
                    shootAtTarget(-2304, 0, 2560, 5, 204, false);
                    shootAtTarget(2304, 0, 2560, 5, 204, false);
                    ++timer;
                    break;
                }
                break;
            case 5:
                --timer;
                if (timer == 0) {
                    Game.removeActor(this);
                    break;
                }
                break;
            case 6:
                // In the falling state, velX halves every tick and velZ loses 768 every tick.
                velX /= 2;
                velZ -= 768;
                posX += velX;
                posY += velY;
                posZ += velZ;
                break;
        }
        computeClipBox();
    }

    final void paint3(final Graphics g) {
        visible = projectToScreenLimited(Game.cullMaskA);
        if (visible) {
            sprites[spriteIndex].drawLayerScaled(animId, frameIndex3, scale2, scale2, screenX, screenY, flags,
                    0);
            // targetIndex2 defaults to -1, so it must be set to a valid sheet before states 3 and
            // 4 are drawn.
            if (state == 3 || state == 4) {
                advanceOverlayFrame();
                sprites[targetIndex2].drawLayerScaled(effectFrame, group, scale2, scale2, screenX, screenY,
                        (direction == 0) ? 2 : 3, 0);
            }
            if (child != null) {
                child.drawMarker();
            }
        }
    }

    /**
     * States 2 and 4 mostly redirect. State 4 always becomes 0. State 2 becomes 6 below 400 health
     * and 3 otherwise, unless player.kind is 24; then the actor holds for 20 ticks as leader.
     * After a redirect, the inner call has already stored the state, so the method returns.
     */
    private void setAction4(final int n) {
        int anim = -1;
        switch (n) {
            case 0:
                anim = 0;
                timer = Util.randomRange(10, 20);
                break;
            case 2:
                if (player.kind == 24) {
                    anim = -1;
                    timer = 20;
                    leader = this;
                    break;
                }
                if (health < 400) {
                    this.setAction4(6);
                    return;
                }
                this.setAction4(3);
                return;
            case 3:
                anim = ((Util.randomRange(0, 2) != 0) ? 7 : 4);
                timer = 0;
                break;
            case 4:
                this.setAction4(0);
                return;
            case 5:
                anim = 16;
                // When flag 0x2000 is clear, the actor waits 500 ticks before removal.
                timer = (((flags & 0x2000) == 0x0) ? 500 : 0);
                break;
            case 6:
                anim = 11;
                timer = 0;
                break;
        }
        if (anim >= 0) this.setSequence(anim);
        state = n;
    }

    final void updateLogic() {
        advanceFrame();
        if (child != null) {
            if (child.advance()) {
                child = null;
            }
        }
        if (mode >= 0) {
            return;
        }
        if (state != 5) {
            refreshTargets();
            if (health <= 0) {
                spawnEffect(posX, posY - 256, posZ + 51200, 832, 0,
                        true);
                spawnEffect(posX + 2560, posY - 256, posZ + 51200 - 2560, 832,
                        0, true);
                spawnEffect(posX - 2560, posY - 256, posZ + 51200 - 2560, 832,
                        0, true);
                setAction4(5);
            } else if ((flags & 0x800) == 0x0 && health <= 700) {
                // Picks the sprite frame set by health: 3 below 400, 2 from 400 to 700, and 0
                // above 700 or when flag 0x800 is set. cellData is cleared only when the set
                // actually changes, so the cells are rebuilt once per switch.
                if (health < 400) {
                    final int n = sprites[spriteIndex].getFrameIndex();
                    sprites[spriteIndex].setFrameIndex(3);
                    if (n != 3) {
                        for (int i = 0; i < sprites[spriteIndex].sequenceCount; ++i) {
                            sprites[spriteIndex].cellData[i] = null;
                        }
                    }
                } else {
                    final int n = sprites[spriteIndex].getFrameIndex();
                    sprites[spriteIndex].setFrameIndex(2);
                    if (n != 2) {
                        for (int i = 0; i < sprites[spriteIndex].sequenceCount; ++i) {
                            sprites[spriteIndex].cellData[i] = null;
                        }
                    }
                }
            } else {
                final int n = sprites[spriteIndex].getFrameIndex();
                sprites[spriteIndex].setFrameIndex(0);
                if (n != 0) {
                    for (int i = 0; i < sprites[spriteIndex].sequenceCount; ++i) {
                        sprites[spriteIndex].cellData[i] = null;
                    }
                }
            }
            // Mode 4 is requested on every tick while bits 0x400 and 0x800 are both clear and no
            // transition is running.
            if ((flags & 0xC00) == 0x0 && !Game.transitioning) {
                Game.requestMode(4);
            }
        }
        switch (state) {
            case 0:
                if (target != null || targetSlot >= 0) {
                    this.setAction4(2);
                } else if (timer <= 0) {
                    this.setAction4(1);
                }
                if (timer >= 0) --timer;
                break;
            case 1:
                if (target != null) {
                    this.setAction4(2);
                    break;
                }
                if (moveAlongPath(6144, 2)) {
                    setSequence((direction == 1) ? 1 : 2);
                    break;
                }
                if (targetSlot >= 0) {
                    this.setAction4(2);
                    break;
                }
                // With flag 0x4000 set and the player within range, the actor steps 6144 toward
                // the player's X each tick.
                if ((flags & 0x4000) != 0x0 && isWithin(player, 768000)) {
                    frameIndex = -1;
                    if (player.posX < posX) {
                        setSequence(1);
                        posX -= 6144;
                        break;
                    }
                    if (player.posX > posX) {
                        setSequence(2);
                        posX += 6144;
                        break;
                    }
                    break;
                } else {
                    this.setAction4(0);
                    break;
                }
            case 2:
                if (timer > 0) {
                    --timer;
                    break;
                }
                // The leader slot is released when the hold ends.
                leader = null;
                this.setAction4(3);
                break;
            case 3:
                if (isSequenceEnd()) {
                    setSequence((Util.randomRange(0, 2) == 0) ? 4 : 7);
                }
                if (target == null && targetSlot < 0) {
                    this.setAction4(4);
                    break;
                }
                if (health < 400) {
                    this.setAction4(6);
                    break;
                }
                // From 400 to 699 health, extra shots are fired at the target on even frame ticks.
                if (health < 700) {
                    if (animId == 3 || animId == 4 || animId == 5) {
                        animId = 9;
                    }
                    if (Game.frameTick % 2 == 0 && target != null) {
                        final Actor ld = createActor(posX + 0, posY, posZ + 45056, target.posX +
                                Util.randomRange(-2560, 2560) + getLiftBias(target), target.posY +
                                256, target.posZ + Util.randomRange(-2560, 2560) +
                                getCollisionRadius(target), target, 0, 20, 256, true);
                    }
                }
                if (animId != 9) {
                    final int n = posX;
                    final int n2 = posY;
                    final int n3 = posZ;
                    int n4;
                    int n5;
                    int n6;
                    int n7;
                    if (target != null) {
                        n4 = target.posX + Util.randomRange(-2560, 2560) + getLiftBias(target);
                        n5 = target.posY + 256;
                        n6 = target.posZ + Util.randomRange(-2560, 2560);
                        n7 = getCollisionRadius(target);
                    } else {
                        n4 = targetXs[targetSlot] + Util.randomRange(-2560, 2560);
                        n5 = targetYs[targetSlot];
                        n6 = targetZs[targetSlot];
                        n7 = Util.randomRange(-2560, 2560);
                    }
                    final int n8 = n6 + n7;
                    int n9;
                    int n10;
                    // The muzzle sits on the side the actor is aiming toward
                    if (animId == 3 || animId == 4 || animId == 5) {
                        // The muzzle is 56320 to the side and 55296 up. The aim point's X
                        // distance, banded at ±12800, picks the low, middle or high aim sequence.
                        n9 = n - 56320;
                        n10 = n3 + 55296;
                        if (n4 - n9 < -12800) {
                            animId = 3;
                        } else if (n4 - n9 < 12800) {
                            animId = 4;
                        } else {
                            animId = 5;
                        }
                    } else {
                        n9 = n + 56320;
                        n10 = n3 + 55296;
                        if (n4 - n9 < -12800) {
                            animId = 6;
                        } else if (n4 - n9 < 12800) {
                            animId = 7;
                        } else {
                            animId = 8;
                        }
                    }
                    // Firing on frame 1 gives one shot per sequence pass. Projectile type 9 is
                    // used when player.kind is 24, and 8 otherwise.
                    if (frameIndex3 == 1) {
                        if (player.kind == 24) {
                            final Actor ld = createActor(n9, n2, n10, n4, n5, n8, target, 9, 200, 256, false);
                            playEvent(9);
                        } else {
                            final Actor ld = createActor(n9, n2, n10, n4, n5, n8, target, 8, 200, 256, false);
                            playEvent(8);
                        }
                    }
                }
                break;
            case 4:
                if (isSequenceEnd()) {
                    this.setAction4(0);
                    break;
                }
                break;
            case 6:
                if (isSequenceEnd()) {
                    setSequence(13);
                }
                if (target == null && targetSlot < 0) {
                    this.setAction4(4);
                    break;
                }
                final int n = posX;
                final int n2 = posY;
                final int n3 = posZ;
                int n4;
                int n5;
                int n6;
                int n7;
                if (target != null) {
                    n4 = target.posX + Util.randomRange(-2560, 2560) + getLiftBias(target);
                    n5 = target.posY + 256;
                    n6 = target.posZ + Util.randomRange(-2560, 2560);
                    n7 = getCollisionRadius(target);
                } else {
                    n4 = targetXs[targetSlot] + Util.randomRange(-2560, 2560);
                    n5 = targetYs[targetSlot];
                    n6 = targetZs[targetSlot];
                    n7 = Util.randomRange(-2560, 2560);
                }
                final int n8 = n6 + n7;
                final int n11 = n + 0;
                final int n10 = n3 + 45056;
                // The timer cycles 0 to 46, so a volley fires every 47 ticks. Its shots are spaced
                // 15360 apart on X.
                if (timer >= 47) {
                    timer = 0;
                }
                // Fires a spread of three shots once per cycle
                if (timer == 0) {
                    final Actor ld = createActor(n11, n2, n10, n4 - 15360, n5, n8, null, 8, 200, 256, false);
                    final Actor ld2 = createActor(n11, n2, n10, n4, n5, n8, null, 8, 200, 256, false);
                    final Actor ld3 = createActor(n11, n2, n10, n4 + 15360, n5, n8, null, 8, 200, 256, false);
                    playEvent(8);
                }
                ++timer;
                break;
            case 5:
                // The flash appears ten ticks before removal.
                if (timer == 10) {
                    spawnFlash(posX + 0, posY - 256, posZ + 51200, 256, 16, 12);
                }
                --timer;
                if (timer == 0) {
                    Game.removeActor(this);
                    // The effect uses position fields that still hold after removeActor.
                    spawnEffect(posX + 0, posY - 256, posZ + 51200, 256, 0, true);
                    break;
                }
                break;
        }
        computeClipBox();
        if (state != 5) {
            // While alive, this box of ±86016 on X, ±10240 on Y, and -2560 to +71680 on Z replaces
            // the one from computeClipBox.
            setBoxRaw(posX - 86016, posY - 10240, posZ - 2560, posX +
                    86016, posY + 10240, posZ + 71680);
        }
    }

    final void paintScaled(final Graphics g) {
        visible = projectToScreenLimited(Game.cullMaskB);
        if (visible) {
            // fixedScale uses 256 for 1.0. The long cast keeps the product from overflowing int;
            // for example, a scale2 of 512 with a fixedScale of 128 gives 256.
            sprites[spriteIndex].drawLayerScaled(animId, frameIndex3, (int) ((long) scale2 * fixedScale >> 8),
                    (int) ((long) scale2 * fixedScale >> 8), screenX, screenY, flags, 0);
            if (child != null) {
                child.drawMarker();
            }
        }
    }

    /**
     * Builds a type-60 actor from a start point (n to n3) and a point taken from the target (n4 to
     * n6), then registers it with Game.
     */
    private static Actor createActor(final int n, final int n2, final int n3,
                                                   final int n4,
                                                   final int n5, final int n6, final Actor target,
                                                   final int n7,
                                                   final int n8, final int n9,
                                                   final boolean b) {
        final Actor ld;
        (ld = new Actor(-1, 60, -1, 0)).setup(n, n2, n3, n4, n5, n6, target, n7, n8, n9, b);
        Game.addActor(ld);
        return ld;
    }

}
