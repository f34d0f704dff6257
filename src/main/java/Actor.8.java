import javax.microedition.lcdui.Graphics;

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
    int posX;
    int posY;
    int posZ;
    int offsetY;
    int offsetZ;
    int direction3;
    int velX;
    int velZ;
    int angle;
    int angleStep;
    int burstLeft2;
    int prevX;
    int prevY;
    int prevZ;
    int anchorY;
    int screenX;
    int screenY;
    int scale2;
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
    int foundIndex;
    int health;
    static Actor leader;
    Actor child;
    static Actor player;
    static int groundY;
    static int level;
    static short comboCount;
    static boolean alarm;
    static int focusX;
    static int focusY;
    static short[] cooldowns;
    static short[][] frameTable;
    static int aimAngle;
    static byte[] animTable;
    static int[] targetXs;
    static int[] targetYs;
    static int[] targetZs;
    static short[][] attackFrames = ATTACK_DATA;
    static int targetIndex;
    static int targetCount;
    static boolean paused2;
    static Actor[] actors = new Actor[400];

    final void render3(Graphics g) {
        visible = projectToScreen();
        if (visible) {
            int sc = scale2;
            // Scales close to 1.0 are drawn with the unscaled path
            if (sc >= 243 && sc <= 269) {
                sc = 256;
            }
            if (sc == 256) {
                sprites[spriteIndex].drawLayer(g, animId, frameIndex3, screenX, screenY, flags);
            } else {
                sprites[spriteIndex].drawLayerScaled(animId, frameIndex3, sc, sc, screenX, screenY, flags,
                        0);
            }
            if (child != null)
                child.drawMarker();
        }
    }

    final void drawStatusBar(Graphics g) {
        if (state == 11) {
            sprites[52].drawSequence(g, 15, 200, 40, 0);
            int fillRatio = timer;
            int color1 = 0xff0000;
            int color2 = 0xffff00;
            int color3 = 0xff00;
            if (facing == 1) {
                // Facing 1 reverses the fill and swaps the end colours, so the bar reads from the
                // other side.
                fillRatio = 256 - timer;
                color1 = 0xff00;
                color3 = 0xff0000;
            }
            GameCanvas.drawBar(g, 152, 34, 48, 12, color1, color2, true);
            GameCanvas.drawBar(g, 200, 34, 48, 12, color2, color3, true);
            g.setColor(0xffffff);
            // The marker spans 94 pixels of the 96-pixel bar. For example, fillRatio 128 puts it
            // at 152+47=199.
            g.fillRect(152 + (fillRatio * 94 >> 8), 34, 2, 12);
            sprites[targetIndex2].drawLayer(g, effectFrame, group, 200, screenY - 130, 0);
        }
    }

    private void setState2(int iState) {
        int iSequenceIndex = -1;
        switch (iState) {
            case 0:
                resetFrame();
                break;

            case 2:
                globalFlags |= 0x400000;
                iSequenceIndex = 14;
                // The effect in the middle is drawn at twice the size of the two beside it, which
                // sit 25600 units to either side.
                spawnEffect(posX - 25600, posY, posZ, 256, 0, true);
                spawnEffect(posX, posY, posZ, 512, 0, true);
                spawnEffect(posX + 25600, posY, posZ, 256, 0, true);
                angle = 7680;
                velX = 0;
                velZ = 0;
                break;

            case 1:
                timer = focusY;
                // A focusX outside 0..3 leaves the overlay as it was.
                switch (focusX) {
                    case 0:
                        setOverlaySequence(7);
                        break;

                    case 2:
                        setOverlaySequence(9);
                        break;

                    case 3:
                        setOverlaySequence(11);
                        break;

                    case 1:
                        setOverlaySequence(13);
                        break;
                }
                break;
        }
        if (iSequenceIndex != -1)
            setSequence(iSequenceIndex);
        state = iState;
    }

    final void update4() {
        advanceFrame();
        advanceOverlayFrame();
        if (child != null && child.advance())
            child = null;
        // Positions from before this tick's movement, so a collision can put X back where it was.
        prevX = posX;
        prevY = posY;
        prevZ = posZ;
        // Any scripted mode skips the player's controls and physics for this tick.
        if (mode >= 0) {
            switch (mode) {
                case 11:
                    if (--timer <= 0) {
                        mode = -1;
                        setState2(0);
                        break;
                    }
                    // Covers the remaining distance divided by the ticks left, so the last step
                    // lands on the target. Example: 1000 units away with timer 5 gives 4 after the
                    // decrement, so the step is 250. The check above stops at zero before the
                    // division.
                    velX = (targetXs[frameIndex] - posX) / timer;
                    // In this mode angle carries the Y step rather than a rotation.
                    angle = (targetYs[frameIndex] - posY) / timer;
                    velZ = (targetZs[frameIndex] - posZ) / timer;
                    posX += velX;
                    posY += angle;
                    posZ += velZ;
                    break;
            }
            return;
        }
        target = targetCount <= 0 || targetIndex < 0 ? null : getCarAt(targetIndex);
        Actor myTarget = target != null ? target : GameCanvas.defaultTarget;
        if (state != 2) {
            // The short-circuit leaves a zero counter untouched, so the burst stops only once, on
            // the tick it runs out.
            if (burstLeft2 > 0 && --burstLeft2 == 0) {
                angleStep = 0;
                velZ = 0;
            }
            // Skipped while already in state 2, so the dying state is entered only once.
            if (health <= 0)
                setState2(2);
        }
        // angle works as forward (Y) speed, and angleStep accelerates it.
        angle += angleStep;
        posX += velX;
        posY += angle;
        posZ += velZ;
        groundY = 0;
        // Reaching the floor stops vertical motion and forward speed.
        if (posZ <= groundY) {
            posZ = groundY;
            velZ = 0;
            angle = 0;
        }
        switch (state) {
            case 0:
            case 1:
                // Forward speed builds by 768 per tick up to 12800, which takes 17 ticks from
                // rest.
                angle += 768;
                if (angle > 12800)
                    angle = 12800;
                if (GameCanvas.keyDown(8194)) {
                    posZ -= 7680;
                    // Height stays within 19200 to 140800.
                    if (posZ < 19200)
                        posZ = 19200;
                    direction = 3;
                } else if (GameCanvas.keyDown(129)) {
                    posZ += 7680;
                    if (posZ > 140800)
                        posZ = 140800;
                    direction = 1;
                } else {
                    direction = 3;
                }
                // Horizontal speed moves by 7680 per tick, so it reaches ±15360 in two ticks. With
                // no key pressed it slows by the same step and snaps to zero once within ±7680.
                if (GameCanvas.keyDown(516)) {
                    direction = 2;
                    velX -= 7680;
                    if (velX < -15360)
                        velX = -15360;
                } else if (GameCanvas.keyDown(2056)) {
                    direction = 0;
                    velX += 7680;
                    if (velX > 15360)
                        velX = 15360;
                } else if (velX > 7680) {
                    velX -= 7680;
                } else if (velX < -7680) {
                    velX += 7680;
                } else {
                    velX = 0;
                }
                // facing changes only when the turn sequence ends. A turn between facing 2 and
                // direction 0, in either order, goes through facing 3 first. The break skips
                // firing and the state 1 countdown while a turn is in progress.
                if (direction != facing) {
                    if (facing == 2) {
                        if (direction == 2) {
                            facing = direction;
                        } else if (direction == 0) {
                            setSequence(13);
                            if (isSequenceEnd())
                                facing = 3;
                        } else {
                            setSequence(13);
                            if (isSequenceEnd())
                                facing = direction;
                        }
                    } else if (facing == 0) {
                        if (direction == 2) {
                            setSequence(12);
                            if (isSequenceEnd())
                                facing = 3;
                        } else if (direction == 0) {
                            facing = direction;
                        } else {
                            setSequence(12);
                            if (isSequenceEnd())
                                facing = direction;
                        }
                    } else if (direction == 2) {
                        setSequence(11);
                        if (isSequenceEnd())
                            facing = direction;
                    } else if (direction == 0) {
                        setSequence(10);
                        if (isSequenceEnd())
                            facing = direction;
                    } else {
                        facing = direction;
                    }
                    break;
                } else if (GameCanvas.keyDown(1040) && !alarm) {
                    // Once aimAngle reaches 7 it alternates between 6 and 7 as long as fire is
                    // held.
                    if (aimAngle < 7)
                        aimAngle++;
                    else if (aimAngle == 7)
                        aimAngle--;
                    resetAim();
                    if (direction >= 0)
                        setSequence(6 + direction);
                    // Shots go out only on even frames with no delay, which is every other frame
                    // at most.
                    if (frameIndex3 % 2 == 0 && delay == 0) {
                        int ox1 = posX;
                        int oz1 = posZ;
                        int ox2 = posX;
                        int oz2 = posZ;
                        // Muzzle offsets depend on the current firing animation
                        switch (animId) {
                            case 6:
                                ox1 += 512;
                                oz1 += 15360;
                                ox2 += 5376;
                                oz2 += 10240;
                                break;

                            case 7:
                            case 9:
                                ox1 -= 3328;
                                oz1 += 15360;
                                ox2 += 3328;
                                oz2 += 15360;
                                break;

                            case 8:
                                ox1 -= 5632;
                                oz1 += 11008;
                                ox2 -= 768;
                                oz2 += 15872;
                                break;
                        }
                        int spread = lerp(0, 3840, 0, aimAngle, 7);
                        int lx = myTarget.posX + ResourceStore.randomRange(-spread, spread) + getLiftBias(myTarget);
                        int ly = myTarget.posY;
                        int lz = myTarget.posZ + ResourceStore.randomRange(-spread, spread)+ getCollisionRadius(myTarget);
                        // Two shots, one from each muzzle, aim at the same jittered point. The
                        // value 256 - aimAngle*4 drops from 256 to 228 as aim builds.
                        createActor(ox1, posY + 51200, oz1, lx, ly, lz, myTarget, attackFrames[level][5],
                                attackFrames[level][0], 256 - aimAngle * 4, false);
                        createActor(ox2, posY + 51200, oz2, lx, ly, lz, myTarget, attackFrames[level][5],
                                attackFrames[level][0], 256 - aimAngle * 4, false);
                        playEvent(attackFrames[level][5]);
                    }
                } else {
                    // Once fire is released, the combo drains by 1 per tick and never drops below
                    // 0. The alarm clears with sound 39 the first tick the combo is below 50.
                    aimAngle = 0;
                    comboCount--;
                    if (alarm && comboCount < 50) {
                        alarm = false;
                        GameCanvas.playSound(39);
                    }
                    if (comboCount < 0)
                        comboCount = 0;
                    if (direction >= 0)
                        setSequence(2 + direction);
                }
                // State 1 is timed and falls back to state 0 when its timer runs out.
                if (state == 1 && --timer <= 0)
                    setState2(0);
                break;

            case 2:
                if (posZ <= groundY) {
                    // endShown guards the sound, the timer and the full stop, so they run only on
                    // the first tick on the ground.
                    if (!GameCanvas.endShown) {
                        GameCanvas.playSound(6);
                        GameCanvas.startTimer(400);
                        posZ = groundY;
                        angleStep = 0;
                        velZ = 0;
                        velX = 0;
                        angle = 0;
                        GameCanvas.endShown = true;
                        GameCanvas.tick = 1;
                    }
                } else {
                    // The actor falls with vertical speed dropping by 3072 per tick until it
                    // reaches the floor.
                    velZ -= 3072;
                }
                break;
        }
        int collisionFlags = collideWorld(posX, posY, posZ);
        if ((collisionFlags & 1) != 0) {
            // Hitting an actor halves forward speed, never below 0, and always sets that actor's
            // health to 0.
            if (hitIndex >= 0) {
                angle /= 2;
                if (angle < 0)
                    angle = 0;
                applyDamage(100, actors[hitIndex]);
                actors[hitIndex].health = 0;
                spawnEffect(posX, posY, posZ + 20480, 256, 1, true);
            } else if ((collideWorld(prevX, posY, posZ) & 1) != 0) {
                if ((collisionFlags & 0x40) != 0 ? posX > prevX : posX < prevX)
                    posX = prevX;
                // Bit 8 suppresses contact damage. Difficulty 2 raises it from 50 to 4000.
                if ((collisionFlags & 8) == 0) {
                    applyDamage(GameCanvas.difficulty != 2 ? 50 : 4000, this);
                    // Bit 0x800000 limits the contact effect to once per contact. It is cleared on
                    // the first tick without a collision.
                    if ((globalFlags & 0x800000) == 0 && health > 0) {
                        spawnEffect(posX, posY, posZ + 20480, 256, 1, true);
                        globalFlags |= 0x800000;
                    }
                    angle = 7680;
                    GameCanvas.triggerEvent(4, 5);
                }
            } else {
                // Only the sideways step caused the block. X is undone, and when Y did not change
                // while heading left or right, Y slides by a quarter of the forward speed. Bit
                // 0x20 picks which way it slides.
                posX = prevX;
                if (posY == prevY && (direction == 2 || direction == 0))
                    if ((collisionFlags & 0x20) == 0)
                        posY += angle >> 2;
                    else
                        posY -= angle >> 2;
            }
        } else {
            // Clears only bit 0x800000.
            globalFlags &= 0xff7fffff;
        }
        computeClipBox();
    }

    final void drawLockLine(Graphics g) {
        visible = projectToScreen();
        if (visible) {
            if (leader != null && leader.state == 2) {
                int lockTimer = leader.timer;
                int lockStartX = leader.screenX;
                // The line starts above the leader, raised 52 pixels at scale 256 and scaled with
                // it.
                int lockStartY = leader.screenY + (leader.scale2 * -52 >> 8);
                g.setColor(0xff00);
                if (lockTimer > 5) {
                    int lockToX;
                    // Above 10 the end sweeps toward x 390, for example t=20 gives 10 and t=15
                    // gives 200. From 10 down to 5 it moves from 390 to the player, which it
                    // reaches at t=5.
                    if (lockTimer > 10)
                        lockToX = 390 + (380 * (10 - lockTimer)) / 10;
                    else
                        lockToX = player.screenX + ((390 - player.screenX) * (lockTimer - 5)) / 5;
                    // Three lines offset by one pixel draw a line three pixels thick.
                    g.drawLine(lockStartX, lockStartY, lockToX - 1, 235);
                    g.drawLine(lockStartX, lockStartY, lockToX, 235);
                    g.drawLine(lockStartX, lockStartY, lockToX + 1, 235);
                } else if ((lockTimer & 1) != 0) {
                    g.drawLine(lockStartX, lockStartY, screenX - 1, 235);
                    g.drawLine(lockStartX, lockStartY, screenX, 235);
                    g.drawLine(lockStartX, lockStartY, screenX + 1, 235);
                }
            }
            int sc = scale2;
            if (sc >= 250 && sc <= 260)
                sc = 256;
            if (sc == 256)
                sprites[spriteIndex].drawLayer(g, animId, frameIndex3, screenX, screenY, flags);
            else
                sprites[spriteIndex].drawLayerScaled(animId, frameIndex3, scale2, scale2, screenX, screenY, flags,
                        0);
            if ((globalFlags & 0x800000) != 0) {
                int toolFrames = sprites[16].getFrameCount(2);
                sprites[16].drawLayer(g, 2, GameCanvas.tick % toolFrames, screenX, screenY - 45, flags);
            }
            if (child != null)
                child.drawMarker();
            if (state == 1)
                sprites[targetIndex2].drawLayer(g, effectFrame, group, 200, 120, 0);
        }
    }

    private void setAction2(int iAction) {
        int iSequenceIndex = -1;
        switch (iAction) {
            case 0:
                // Bit 0x10000 picks an alternate set of sequences.
                iSequenceIndex = (flags & 0x10000) != 0 ? 38 : 2;
                break;

            case 5:
                iSequenceIndex = 45;
                break;

            case 8:
                iSequenceIndex = 32;
                break;

            case 9:
                iSequenceIndex = (flags & 0x40) == 0 ? 36 : 64;
                health = 0;
                break;

            case 2:
                if ((flags & 0x10000) == 0) {
                    iSequenceIndex = 37;
                    break;
                }
                // Here the script advances before mode is set, so mode keeps its previous value.
                advanceScript();
                return;

            case 6:
            case 7:
                foundIndex = findTarget2();
                // state becomes 4 even when no target is found.
                state = 4;
                if (foundIndex < 0) {
                    advanceScript();
                    return;
                }
                break;

            case 1:
                if ((flags & 0x10000) != 0) {
                    iSequenceIndex = 39;
                    break;
                }
                advanceScript();
                return;
        }
        if (iSequenceIndex != -1)
            setSequence(iSequenceIndex);
        mode = iAction;
    }

    private void setMode2(int iMode) {
        int iSequenceIndex = -1;
        switch (iMode) {
            case 5:
                iSequenceIndex = (flags & 0x40) != 0 ? 64 : 36;
                // Bit 0x2000 starts this mode with its timer already at 0.
                timer = (flags & 0x2000) != 0 ? 0 : 100;
                break;

            case 0:
                iSequenceIndex = 0 + direction;
                // Idle lasts a random 30 to 50 ticks, with a sequence chosen by direction.
                timer = ResourceStore.randomRange(30, 50);
                break;

            case 4:
                timer = 0;
                break;

            case 6:
                // Turns to face the player: sequence 16 when the player is to the right, otherwise
                // 20.
                if (player.posX - posX > 0) {
                    facing = 0;
                    iSequenceIndex = 16;
                } else {
                    facing = 1;
                    iSequenceIndex = 20;
                }
                break;
        }
        if (iSequenceIndex != -1)
            setSequence(iSequenceIndex);
        state = iMode;
    }
}
