import javax.microedition.lcdui.Graphics;

final class Actor {
    int flags;

    static SpriteSheet[] sprites;

    short spriteIndex = -1;

    short animId;

    short frameRef;

    short slot;

    short cachedSprite = -1;

    int bboxCoords[];

    int altitude;

    int kind;

    int posX;

    int posY;

    int posZ;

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

    int halfWidth;

    int halfHeight;

    int screenX;

    int screenY;

    int scale2;

    int fixedScale = 256;

    int animTimer;

    short params[];

    boolean active;

    boolean visible;

    int state;

    int mode;

    int cachedIndex;

    int accel;

    int direction;

    int hitIndex;

    int timer;

    int curTile;

    int anim;

    int frameIndex;

    Actor target;

    int pendingState;

    int health;

    int a2d[][];

    static int sharedValue;

    static Actor player;

    Actor platform;

    static short typeTable[];

    static int targetXs[];

    static int targetYs[];

    static int targetZs[];

    static short unitFlags[];

    static short animTable2[][];

    int auxValue;

    static int targetIndex;

    static int aimZ;

    static boolean paused2;

    static int hintId;

    static int bannerTimer;

    static int bannerAction;

    static short itemFlags[] = new short[400];

    static short mapGrid[][];

    static short mapLayers[][][];

    short effect[];

    int lifeTimer;

    int scriptPos;

    boolean needsRedraw;

    static short levelActorCount[][];

    static short levelTable5[][];

    static short levelTable6[][];

    static short iconTable[][];

    static short levelActorIds[][];

    static short effectTable[][];

    static short frames[][][];

    static short levelOpcodes[][];

    static short levelCounts[];

    static Actor mapGrid0Values[];

    static short mapGrid1Values[];

    static int currentLevel = -1;

    static boolean gameOver;

    int frameIndex2;

    final void updateScript() {
        if ((flags & 0x100) != 0) {
            // The damage-over-time step adds back last tick's share and then subtracts the new
            // share, so health moves by effect[2]/effect[3] per tick without integer rounding
            // building up. With effect[2]=30, effect[3]=3 and effect[4]=3, the ticks apply 10, 10
            // and 10. effect[3] must not be zero.
            health += (effect[2] * (effect[3] - effect[4])) / effect[3];
            // When the countdown runs out, bit 0x100 is cleared and a2d is dropped, so the line
            // after this block still subtracts the full total but no particle is spawned.
            if (--effect[4] <= 0) {
                flags &= 0xfffffeff;
                a2d = null;
            }
            health -= (effect[2] * (effect[3] - effect[4])) / effect[3];
            if (a2d != null) {
                // Particles are spread by up to ±2560 in X and Y around the actor.
                spawnParticle(
                        a2d[0][0],
                        a2d[0][1],
                        a2d[0][2],
                        posX 
                        + ResourceStore.randomRange(0xfffff600, 2560) + getLiftBias(this),
                        posY + ResourceStore.randomRange(0xfffff600, 2560),
                        posZ + getCollisionRadius(this), this, 0, 0, 0, false);
            }
            // The hurt flash is only started for the player taking positive damage, and is not
            // restarted while one is still showing.
            if (this == player && effect[2] > 0
                    && GameCanvas.hurtFlash <= 0) {
                GameCanvas.hurtFlash = 11;
            }
        }
        if (lifeTimer >= 0) {
            short ops[] = mapGrid[lifeTimer];
            short args[][] = mapLayers[lifeTimer];
            if (scriptPos < 0) {
                scriptPos = 0;
            }
            // Runs ops in one go until one sets needsRedraw or lifeTimer goes negative. Ops 11 and
            // 34 set needsRedraw and skip advanceScript, so the script waits at that op until it
            // is advanced from elsewhere, for example by mode 10 in updateState.
            while (lifeTimer >= 0 && !needsRedraw) {
                switch (ops[scriptPos]) {
                    default:
                        break;

                    case 5: // '\005'
                        GameCanvas.removeActor(this);
                        break;

                    case 9: // '\t'
                        switch (args[scriptPos][0]) {
                            default:
                                break;

                            case 8: // '\b'
                                flags &= 0xfffff3ff;
                                break;

                            case 9: // '\t'
                                flags |= 0x800;
                                break;

                            case 10: // '\n'
                                flags |= 0x400;
                                break;
                        }
                        break;

                    case 20: // '\024'
                        // A non-positive size argument falls back to 256.
                        spawnEffect(posX, posY - 256, posZ, args[scriptPos][1] > 0 ? args[scriptPos][1] : 256, 0, true);
                        break;

                    case 10: // '\n'
                        if (args[scriptPos][0] != 0) {
                            flags |= 0x200;
                        } else {
                            flags &= 0xfffffdff;
                        }
                        break;

                    case 35: // '#'
                        if (args[scriptPos][0] != 0) {
                            flags |= 0x1000;
                        } else {
                            flags &= 0xffffefff;
                        }
                        break;

                    case 43: // '+'
                        runScript(args[scriptPos][0]);
                        break;

                    case 44: // ','
                        if (args[scriptPos][0] != 0) {
                            // The bit index comes from the script, and Java uses only its low 5
                            // bits.
                            flags |= 1 << args[scriptPos][1];
                        } else {
                            flags &= ~(1 << args[scriptPos][1]);
                        }
                        break;

                    case 11: // '\013'
                        needsRedraw = true;
                        timer = args[scriptPos][1];
                        setAction5(args[scriptPos][0]);
                        break;

                    case 34: // '"'
                        needsRedraw = true;
                        setSequence(args[scriptPos][0]);
                        timer = args[scriptPos][1];
                        setAction5(10);
                        break;

                    case 39: // '\''
                        if (effect == null) {
                            effect = new short[6];
                        }
                        effect[5] = args[scriptPos][0];
                        flags |= 0x8000;
                        break;

                    case 38: // '&'
                        int i = args[scriptPos][0] << 8;
                        int j;
                        // The target angle uses 256 per unit, like angle itself. With a duration
                        // and no turn already running, the turn is spread over j ticks: a target
                        // of 90 from 0 over 10 ticks gives an angleStep of 2304. Otherwise the
                        // angle snaps to the target at once.
                        if ((j = args[scriptPos][1]) > 0 && burstLeft2 <= 0) {
                            angleStep = (i - angle) / j;
                            burstLeft2 = j;
                        } else {
                            angleStep = 0;
                            angle = i;
                        }
                        // Clears the 0x8000 bit that op 39 sets.
                        flags &= 0xffff7fff;
                        break;

                    case 0: // '\0'
                        // Bit 0 in unitFlags marks the unit as switched off. For types 1 and 7 to
                        // 11, the live unit is also deactivated and its item entry marked.
                        unitFlags[args[scriptPos][0]] |= 1;
                        Actor unit;
                        switch (typeTable[args[scriptPos][0]]) {
                            default:
                                break;

                            case 1: // '\001'
                            case 7: // '\007'
                            case 8: // '\b'
                            case 9: // '\t'
                            case 10: // '\n'
                            case 11: // '\013'
                                if ((unit = findUnitByUid(args[scriptPos][0])) != null) {
                                    unit.active = false;
                                    if (unit.hitIndex >= 0) {
                                        itemFlags[unit.hitIndex] |= 1;
                                    }
                                }
                                break;

                            case 2: // '\002'
                                // Type 2 units also lose the 0x400 and 0x800 bits, and op 1 does
                                // not restore them.
                                unitFlags[args[scriptPos][0]] &= -3073;
                                break;
                        }
                        break;

                    case 1: // '\001'
                        unitFlags[args[scriptPos][0]] &= -2;
                        switch (typeTable[args[scriptPos][0]]) {
                            default:
                                break;

                            case 1: // '\001'
                            case 7: // '\007'
                            case 8: // '\b'
                            case 9: // '\t'
                            case 10: // '\n'
                            case 11: // '\013'
                                if ((unit = findUnitByUid(args[scriptPos][0])) != null) {
                                    unit.active = true;
                                    if (unit.hitIndex >= 0) {
                                        itemFlags[unit.hitIndex] &= -2;
                                    }
                                }
                                break;
                        }
                        break;
                }
                if (!needsRedraw) {
                    advanceScript();
                }
            }
        }
    }

    private void setAction5(int i) {
        // Only the listed kinds react to a script action. Kind 101 queues a state change, kind 50
        // uses setAction2, and the rest set mode directly.
        switch (kind) {
            default:
                break;

            case 22: // '\026'
                mode = i;
                break;

            case 24: // '\030'
                mode = i;
                break;

            case 104: // 'h'
                mode = i;
                break;

            case 20: // '\024'
                mode = i;
                break;

            case 106: // 'j'
                mode = i;
                break;

            case 101: // 'e'
                setPendingState(i);
                break;

            case 103: // 'g'
                mode = i;
                break;

            case 7: // '\007'
                mode = i;
                break;

            case 50: // '2'
                setAction2(i);
                break;

            case 23: // '\027'
                mode = i;
                break;
        }
    }

    // Step state bits: 1 = started, 2 = finished.
    private static boolean runLevelScript(int i, boolean finishing) {
        boolean allDone = true;
        // There are two passes over one step list. The normal pass covers steps [0,
        // levelCounts[i]). The finishing pass covers [levelCounts[i], iconTable[i].length) and
        // always returns true.
        int j = finishing ? iconTable[i].length : levelCounts[i];
        short args[][] = frames[i];
        for (int k = finishing ? levelCounts[i] : 0; k < j; k++) {
            if ((levelTable6[i][k] & 2) != 0) {
                continue;
            }
            // A step that finishes during this call still counts as not done, so the level reports
            // completion on the call after.
            allDone = false;
            // a step waits until the step it depends on has finished
            if (!finishing && levelTable5[i][k] >= 0 && (levelTable6[i][levelTable5[i][k]] & 2) == 0) {
                continue;
            }
            if ((levelTable6[i][k] & 1) == 0) {
                // The duration countdown is loaded on the step's first run only. Line 538 then
                // decrements it every tick the step runs.
                mapGrid1Values[k] = effectTable[i][k];
            }
            switch (levelOpcodes[i][k]) {
                default:
                    break;

                case 1: // '\001'
                    GameCanvas.messageId = args[k][0];
                    if (effectTable[i][k] > 0) {
                        if ((levelTable6[i][k] & 1) == 0) {
                            GameCanvas.messageTimer = effectTable[i][k];
                        }
                        // A message step finishes only once its countdown has run out, and only
                        // when it has a positive duration.
                        if (mapGrid1Values[k] <= 0) {
                            levelTable6[i][k] |= 2;
                        }
                    }
                    break;

                case 2: // '\002'
                    if ((levelTable6[i][k] & 1) == 0) {
                        if (args[k][0] > 0) {
                            // Level arguments are shifted by 8 to match the 256-per-unit
                            // coordinates. A positive args[0] pans to a fixed position, a positive
                            // args[1] pans to a level actor slot, and anything else stops
                            // following.
                            GameCanvas.panCameraTo(args[k][0], effectTable[i][k],
                                    args[k][2] << 8,
                                    args[k][3] << 8, args[k][4] << 8);
                        } else if (args[k][1] > 0) {
                            GameCanvas.panCameraToActor(mapGrid0Values[args[k][1]], effectTable[i][k],
                                    args[k][2] << 8,
                                    args[k][3] << 8, args[k][4] << 8);
                        } else {
                            GameCanvas.followActor((Actor) null, 0);
                        }
                    }
                    if (GameCanvas.cameraPanTimer <= 0) {
                        levelTable6[i][k] |= 2;
                    }
                    break;

                case 3: // '\003'
                    GameCanvas.startEvent(args[k][0], 15);
                    levelTable6[i][k] |= 2;
                    break;

                case 4: // '\004'
                    spawnEffect(targetXs[args[k][0]] + (args[k][1] << 8), 
                            targetYs[args[k][0]] + (args[k][2] << 8), 
                            targetZs[args[k][0]] + (args[k][3] << 8), 256, 0,
                            true);
                    levelTable6[i][k] |= 2;
                    break;

                case 7: // '\007'
                    if (mapGrid1Values[k] <= 0) {
                        levelTable6[i][k] |= 2;
                    }
                    break;

                case 5: // '\005'
                    Actor unit = mapGrid0Values[args[k][0]];
                    // Bit 4 moves from the unit's old anchor index to the new one, so only one
                    // index carries it. The unit is placed at the new anchor's stored position and
                    // detached from any platform.
                    unitFlags[unit.anim] &= -5;
                    unit.frameIndex = unit.anim = unit.curTile = args[k][1];
                    unitFlags[unit.anim] |= 4;
                    unit.posX = targetXs[args[k][1]];
                    unit.posY = targetYs[args[k][1]];
                    unit.posZ = targetZs[args[k][1]];
                    unit.platform = null;
                    levelTable6[i][k] |= 2;
                    break;

                case 8: // '\b'
                    unitFlags[args[k][0]] |= 1;
                    if (typeTable[args[k][0]] == 2) {
                        unitFlags[args[k][0]] &= -3073;
                    } else if ((typeTable[args[k][0]] == 1 || typeTable[args[k][0]] == 8
                            || typeTable[args[k][0]] == 7 || typeTable[args[k][0]] == 10 || typeTable[args[k][0]] == 9)
                            && (unit = findUnitByUid(args[k][0])) != null) {
                        unit.active = false;
                    }
                    levelTable6[i][k] |= 2;
                    break;

                case 9: // '\t'
                    unitFlags[args[k][0]] &= -2;
                    if (typeTable[args[k][0]] == 1 || typeTable[args[k][0]] == 8
                            || typeTable[args[k][0]] == 7 || typeTable[args[k][0]] == 10 || typeTable[args[k][0]] == 9) {
                        if ((unit = findUnitByUid(args[k][0])) != null) {
                            unit.active = true;
                        }
                    }
                    levelTable6[i][k] |= 2;
                    break;

                case 6: // '\006'
                    Actor member = mapGrid0Values[args[k][0]];
                    // The actor in slot 0 is not removed. Its health is set to 0 instead.
                    if (args[k][0] != 0) {
                        GameCanvas.removeActor(member);
                    } else {
                        member.health = 0;
                    }
                    levelTable6[i][k] |= 2;
                    break;

                case 10: // '\n'
                    runScript(args[k][0]);
                    levelTable6[i][k] |= 2;
                    break;

                case 11: // '\013'
                    if ((levelTable6[i][k] & 1) == 0) {
                        player.frameIndex = args[k][0];
                        player.timer = effectTable[i][k];
                        // The player's frame, timer and action are set on the step's first run
                        // only. The step finishes once player.timer drops to 1 or below.
                        if (args[k][1] >= 0) {
                            player.setSequence(args[k][1]);
                        }
                        player.setAction5(11);
                    }
                    if (player.timer <= 1) {
                        levelTable6[i][k] |= 2;
                    }
                    break;
            }
            mapGrid1Values[k]--;
            levelTable6[i][k] |= 1;
        }

        if (!allDone && !finishing) {
            return false;
        }
        return true;
    }

    static void enterLevel(int i) {
        currentLevel = i;
        gameOver = true;
        // The camera offsets are folded out of the camera position before being zeroed, so the
        // camera keeps its base position. A cameraX of 1000 with an offset of 40 becomes 960.
        GameCanvas.cameraX -= GameCanvas.cameraOffsetX;
        GameCanvas.cameraY -= GameCanvas.cameraOffsetY;
        GameCanvas.cameraZ -= GameCanvas.cameraOffsetZ;
        GameCanvas.cameraShake = 0;
        GameCanvas.cameraOffsetX = 0;
        GameCanvas.cameraOffsetY = 0;
        GameCanvas.cameraOffsetZ = 0;
        int j = iconTable[currentLevel].length;
        // The shared arrays only grow and are reused across levels, so they may be longer than the
        // current level needs.
        if (mapGrid1Values == null || mapGrid1Values.length < j) {
            mapGrid1Values = new short[j];
        }
        j = levelActorCount[currentLevel].length;
        if (mapGrid0Values == null || mapGrid0Values.length < j) {
            mapGrid0Values = new Actor[j];
        }
        for (int k = 0; k < j; k++) {
            short actorId;
            // A negative actor id maps the slot to the player. Other ids map to whatever
            // findUnitByUid returns.
            if ((actorId = levelActorIds[currentLevel][k]) < 0) {
                mapGrid0Values[k] = player;
            } else {
                mapGrid0Values[k] = findUnitByUid(actorId);
            }
        }

        // Clears all step state bits so every step starts fresh.
        for (int l = levelTable6[i].length - 1; l >= 0; l--) {
            levelTable6[i][l] = 0;
        }

        GameCanvas.cutsceneActive = true;
    }

    static void exitLevel() {
        GameCanvas.endCutscene();
        for (int i = 0; i < mapGrid0Values.length; i++) {
            mapGrid0Values[i] = null;
        }
        int j = iconTable[currentLevel].length;
        for (int k = 0; k < j; k++) {
            levelTable6[currentLevel][k] = 0;
        }
        currentLevel = -1;
        // Cutscene flags are cleared only if no message is still on screen.
        if (GameCanvas.messageTimer <= 0) {
            GameCanvas.cutsceneActive = false;
            GameCanvas.cutsceneSkip = false;
        }
    }

    static void finishLevel() {
        if (currentLevel >= 0) {
            // Once every normal step has finished, the remaining steps run once as a finishing
            // pass and the level is exited in the same tick.
            if (runLevelScript(currentLevel, false)) {
                int level = currentLevel;
                runLevelScript(level, true);
                exitLevel();
            }
        }
    }

    final void updateState() {
        advanceFrame();
        if (mode >= 0) {
            switch (mode) {
                default:
                    break;

                case 10: // '\n'
                    // In mode 10, timer counts completed sequence loops, and the script advances
                    // when it reaches zero.
                    if (timer > 0 && isSequenceEnd()
                            && --timer == 0) {
                        advanceScript();
                    }
                    break;
            }
            // Once the script has ended, the actor leaves scripted mode.
            if (lifeTimer < 0) {
                mode = -1;
            }
        } else {
            computeClipBox();
        }
    }

    final void drawSprite() {
        if (sprites[spriteIndex] == null) {
            return;
        }

        visible = projectToScreen();
        if (visible) {
            int i = -GameCanvas.cameraY + posY >> 8;
            sprites[spriteIndex].
                    paletteIndex = params[2];
            // These animations on sheet 10 are drawn unscaled at a height taken from posZ against
            // the horizon, not at screenY, and are skipped in low detail.
            if (spriteIndex == 10 && (animId >= 6 && animId <= 18 || animId > 22 || animId == 1 || animId == 2)) {
                int k = (GameCanvas.cameraZ - posZ >> 8) + GameCanvas.horizonY;
                if (GameCanvas.lowDetail) {
                    return;
                }
                sprites[spriteIndex].drawLayerScaled(animId, frameRef, 256, 256,
                    screenX, k, flags, i);
            } else {
                if (spriteIndex == 55) {
                    return;
                }
                if (spriteIndex == 55) {
                    int i1 = (int) (((long) scale2 * (long) fixedScale)
                            >> 8);
                    if (i1 > 700) {
                        return;
                    }
                }
                // scale2 is scaled by fixedScale, where 256 means 1.0. The product is taken in
                // long to avoid int overflow, so a scale2 of 300 with the default fixedScale stays
                // 300.
                sprites[spriteIndex].drawLayerScaled(animId, frameRef, (int) (((long) scale2 * (long) fixedScale)
                        >> 8), (int) (((long) scale2 * (long) fixedScale)
                        >> 8), screenX, screenY, flags, i);
            }
        }
    }

    private void setPhase4(int i) {
        int j = -1;
        switch (i) {
            default:
                break;

            case 0: // '\0'
                j = 0;
                timer = ResourceStore.randomRange(0, 0);
                break;

            case 1: // '\001'
                j = 0;
                break;

            case 2: // '\002'
                j = 1;
                break;
        }
        if (j >= 0) {
            setSequence(j);
        }
        state = i;
    }

    final void updateAI() {
        advanceFrame();
        tickCooldowns();
        // A unit with no health left goes to state 2, so it explodes on this tick.
        if (state != 2 && health <= 0) {
            setPhase4(2);
        }
        switch (state) {
            case 0: // '\0'
                if (target != null) {
                    setPhase4(2);
                } else if (timer <= 0) {
                    setPhase4(1);
                }
                // The timer stops at -1 instead of running further negative.
                if (timer >= 0) {
                    timer--;
                }
                break;

            case 1: // '\001'
                if (target != null) {
                    setPhase4(2);
                } else if (!moveAlongPath(angle, 4)) {
                    setPhase4(0);
                }
                break;

            case 2: // '\002'
                if (target != null || health <= 0) {
                    // The damage grows 10% per power level: at power 3 the hit is 200*130/100 =
                    // 260. The unit removes itself whether or not it hit a target.
                    spawnEffect(posX, 0 + posY - 256, posZ 
                                    + 45 * 256, 192, 0, true);
                    if (target != null) {
                        target.applyDamage(200 * (100 + GameCanvas.powerLevel
                                * 10) / 100, this);
                    }
                    GameCanvas.removeActor(this);
                } else {
                    setPhase4(0);
                }
                break;
        }
    }

    final void drawIfVisible() {
        visible = projectToScreenLimited(GameCanvas.drawRange);
        if (visible) {
            sprites[spriteIndex]
                    .drawLayerScaled(animId, frameRef, scale2, scale2,
                    screenX, screenY, flags, 0);
        }
    }

    private void enterPhase(int i) {
        switch (i) {
            default:
                break;

            case 0: // '\0'
                timer = animTable2[anim][0];
                angle = animTable2[anim][1] << 8;
                frameIndex2 = frameIndex;
                break;
        }
        state = i;
    }

    final void moveStep() {
        // The previous position is saved before moving so the velocity below is this tick's
        // displacement.
        prevX = posX;
        prevY = posY;
        prevZ = posZ;
        switch (state) {
            default:
                break;

            case 0: // '\0'
                if (timer <= 0) {
                    enterPhase(1);
                }
                if (timer >= 0) {
                    timer--;
                }
                break;

            case 1: // '\001'
                boolean moved;
                // The leg ends when the move fails or the unit reaches another tile. A positive
                // wait in animTable2 snaps the unit to its anchor and waits. Otherwise it keeps
                // moving with the heading reset.
                if (!(moved = moveAlongPath(angle, 4)) || moved && frameIndex2
                        != frameIndex) {
                    if (animTable2[anim][0] > 0) {
                        posX = targetXs[anim];
                        posY = targetYs[anim];
                        posZ = targetZs[anim];
                        enterPhase(0);
                    } else {
                        frameIndex2 = frameIndex;
                        angle = animTable2[anim][1] << 8;
                    }
                }
                break;
        }
        velX = posX - prevX;
        velY = posY - prevY;
        velZ = posZ - prevZ;
        // The bounding box is shifted by the same delta, with indices 0/3, 1/4 and 2/5 pairing X,
        // Y and Z, so it stays aligned with the position.
        bboxCoords[0] += velX;
        bboxCoords[3] += velX;
        bboxCoords[1] += velY;
        bboxCoords[4] += velY;
        bboxCoords[2] += velZ;
        bboxCoords[5] += velZ;
    }

    final void paint4(Graphics g) {
        drawPrimitives(g, altitude, 0);
    }
}
