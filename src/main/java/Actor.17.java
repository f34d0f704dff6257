/**
 * Holds per-unit state plus static level tables. Triggers and scripts look up unitFlags,
 * typeTable, the target and half-size tables and triggerArgs all by the same uid.
 */
final class Actor {

    int flags;
    static int globalFlags;
    short group;
    short cellNo;
    short anim2 = -1;
    short delay;
    short animFrame;
    byte direction2;
    int kind;
    int posX;
    int posY;
    int posZ;
    /**
     * Checkpoints only move forward and are never saved in game mode 2. The player is moved to the
     * checkpoint point before saving so that the save records that point, then put back;
     * reordering these lines would save the current position instead.
     */
    int ticks;
    int offsetX;
    int offsetY;
    int angle;
    int angleStep;
    int burstLeft2;
    int offsetZ;
    int velX;
    int velY;
    int velZ;
    int anim;
    int cooldown;
    short[] params;
    boolean active;
    /**
     * Re-enables the unit in operand 2 only when both operand 0 and operand 1 are enabled, meaning
     * bit 1 is clear on each.
     */
    int targetId;
    /**
     * Re-enables operand 2 unless both operands 0 and 1 are disabled.
     */
    int hitIndex;
    int timer;
    int curTile;
    int mode;
    int health;
    int maxEnergy;
    static boolean paused;
    static int comboTimer;
    static Actor player;
    Actor platform;
    static int focusX;
    static int focusY;
    static short[][] frameTable;
    static short[] typeTable;
    static byte[] animTable;
    static int[] targetXs;
    static int[] targetYs;
    /**
     * Starts a ramp only when none is running and the target is positive; otherwise the angle
     * snaps to the new value at once. Values are shifted by 8, so operand 2 means 512. Example:
     * angle 256, operands 2 and 4 give (2048+256-512)/(256+512) = 2 steps of (512-256)/2 = 128.
     */
    static int[] targetZs;
    /**
     * Does nothing while bit 0x200 is already set, so an active combo is not restarted. The timer
     * is the operand times 1000.
     */
    static short[] unitFlags;
    static short[] halfWidthTable;
    static short[] halfHeightTable;
    static short[][] triggerArgs;
    /**
     * Does nothing while comboTimer is still positive. Unlike case 49, this also plays a sound.
     */
    static boolean canTrigger = true;
    /**
     * Sets or clears bit operand 1 in every box slot whose actor is this unit; actors and
     * itemFlags share the same index. A negative uid is ignored.
     */
    int points;
    /**
     * Every camera position moves by the same offset as the player, so the view does not jump when
     * the player is shifted between the two points.
     */
    static int camShiftX;
    static int camShiftY;
    static boolean levelLoaded;
    static short[] itemFlags = new short[400];
    static Actor[] actors = new Actor[400];
    static int boxCount;
    /**
     * Capacity of the trigger queue; see queueTrigger.
     */
    static short[] activeTriggers = new short[300];
    static int activeTriggerCount;
    static short[][] mapGrid;
    static short[][][] mapLayers;
    short[] effect;
    int lifeTimer;
    int scriptPos;
    boolean needsRedraw;
    static short[][][] frameSets;
    static int currentLevel = -1;
    int hitTimer;

    static void updateTriggers() {
        for (int i = 0; i < activeTriggerCount; i++) {
            short trigger = activeTriggers[i];
            // Triggers with bit 1 set are disabled and skipped entirely.
            if ((unitFlags[trigger] & 1) == 0) {
                short state;
                if (((state = unitFlags[trigger]) & 0x400) == 0) {
                    if ((state & 2) != 0) {
                        if ((state & 8) != 0) {
                            // fires once no living 0x20-flagged unit is left inside the box
                            boolean cleared = true;
                            for (int k = 0; k < GameCanvas.unitCount; k++) {
                                Actor unit;
                                // Box edges are the centre plus or minus the half size shifted by
                                // 8, so a half width of 10 covers 2560 on each side.
                                if ((unit = GameCanvas.units[k]) != null && (unit.flags & 0x20) != 0 && unit.health > 0
                                        && pointInBox(unit.posX, unit.posY,
                                        targetXs[trigger] - (halfWidthTable[trigger] << 8),
                                        targetYs[trigger] - (halfHeightTable[trigger] << 8),
                                        targetXs[trigger] + (halfWidthTable[trigger] << 8),
                                        targetYs[trigger] + (halfHeightTable[trigger] << 8))) {
                                    cleared = false;
                                    break;
                                }
                            }
                            if (cleared) {
                                unitFlags[trigger] |= 0x400;
                            }
                            continue;
                        }
                        if ((state & 4) != 0) {
                            // same, restricted to units of the kind given in the trigger arguments
                            boolean cleared = true;
                            for (int k = 0; k < GameCanvas.unitCount; k++) {
                                Actor unit;
                                if ((unit = GameCanvas.units[k]) != null && (unit.flags & 0x20) != 0 && unit.health > 0
                                        && unit.kind == triggerArgs[trigger][1] && pointInBox(unit.posX, unit.posY,
                                        targetXs[trigger] - (halfWidthTable[trigger] << 8),
                                        targetYs[trigger] - (halfHeightTable[trigger] << 8),
                                        targetXs[trigger] + (halfWidthTable[trigger] << 8),
                                        targetYs[trigger] + (halfHeightTable[trigger] << 8))) {
                                    cleared = false;
                                    break;
                                }
                            }
                            if (cleared) {
                                unitFlags[trigger] |= 0x400;
                            }
                            continue;
                        }
                        // fires when the player enters the box (and its height band, if one is set)
                        if (pointInBox(player.posX, player.posY,
                                targetXs[trigger] - (halfWidthTable[trigger] << 8),
                                targetYs[trigger] - (halfHeightTable[trigger] << 8),
                                targetXs[trigger] + (halfWidthTable[trigger] << 8),
                                targetYs[trigger] + (halfHeightTable[trigger] << 8))
                                && (triggerArgs[trigger][2] == 0 || player.posZ > targetZs[trigger]
                                        && player.posZ < targetZs[trigger] + (triggerArgs[trigger][2] << 8))) {
                            unitFlags[trigger] |= 0x400;
                        }
                    } else if ((state & 0x10) != 0) {
                        // fires when the player leaves the box
                        if (!pointInBox(player.posX, player.posY,
                                targetXs[trigger] - (halfWidthTable[trigger] << 8),
                                targetYs[trigger] - (halfHeightTable[trigger] << 8),
                                targetXs[trigger] + (halfWidthTable[trigger] << 8),
                                targetYs[trigger] + (halfHeightTable[trigger] << 8))) {
                            unitFlags[trigger] |= 0x400;
                        }
                    } else if ((state & 0x20) != 0) {
                        // countdown trigger
                        if ((state & 0x800) == 0) {
                            triggerArgs[trigger][1] = triggerArgs[trigger][0];
                            unitFlags[trigger] |= 0x800;
                        }
                        // Fires on the update where the count reaches zero, so a load of 30 fires
                        // on the 30th update and a load of 0 fires on the first. Clearing 0x800
                        // makes the next arming reload from argument 0.
                        if (--triggerArgs[trigger][1] <= 0) {
                            unitFlags[trigger] |= 0x400;
                            unitFlags[trigger] &= ~0x800;
                        }
                    }
                } else if (animTable[trigger] != -1) {
                    runScript(animTable[trigger] & 0xff);
                }
            }
        }
    }

    /**
     * The array holds 300 entries and does not grow. Returns the slot the trigger was placed in.
     */
    static int queueTrigger(short trigger) {
        activeTriggers[activeTriggerCount++] = trigger;
        return activeTriggerCount - 1;
    }

    private static Actor findUnitByUid(int uid) {
        // Scans from the end, so when several units share a curTile the most recently added one is
        // returned. Returns null when none matches.
        for (int k = GameCanvas.unitCount - 1; k >= 0; --k) {
            if (GameCanvas.units[k] == null || GameCanvas.units[k].curTile != uid) continue;
            return GameCanvas.units[k];
        }
        return null;
    }

    static void runScript(int scriptId) {
        // Scripts are skipped while global flag 0x400000 is set or the player's health is exactly
        // 0. They still run when there is no player.
        if (player != null && ((globalFlags & 0x400000) != 0 || player.health == 0)) {
            return;
        }
        if (scriptId < 0) {
            return;
        }
        // mapGrid holds one opcode per step and mapLayers one operand row per step, at the same
        // index. Unknown opcodes fall to the default case and are skipped.
        short[] opcodes = mapGrid[scriptId];
        short[][] operands = mapLayers[scriptId];
        int total = opcodes.length;
        // Step through each opcode.
        for (int step = 0; step < total; ++step) {
            switch (opcodes[step]) {
            case 0: {
                int uid = operands[step][0];
                unitFlags[uid] = (short)(unitFlags[uid] | 1);
                short type;
                if ((type = typeTable[uid]) == 2) {
                    // Type 2 is reset as well as disabled: clearing 0x400 and 0x800 makes it test
                    // its condition again, and reload any countdown, once it is re-enabled.
                    unitFlags[uid] = (short)(unitFlags[uid] & 0xFFFFFBFF);
                    unitFlags[uid] = (short)(unitFlags[uid] & 0xFFFFF7FF);
                    break;
                }
                Actor unit;
                if (type != 1 && type != 11 && type != 8 && type != 7 && type != 10 && type != 9 || (unit = Actor.findUnitByUid(uid)) == null) break;
                unit.active = false;
                if (unit.hitIndex < 0) break;
                itemFlags[unit.hitIndex] = (short)(itemFlags[unit.hitIndex] | 1);
                break;
            }
            case 1: {
                int uid = operands[step][0];
                unitFlags[uid] = (short)(unitFlags[uid] & 0xFFFFFFFE);
                short type;
                Actor unit;
                if ((type = typeTable[uid]) != 1 && type != 11 && type != 8 && type != 7 && type != 10 && type != 9 || (unit = Actor.findUnitByUid(uid)) == null) break;
                unit.active = true;
                if (unit.hitIndex >= 0) {
                    itemFlags[unit.hitIndex] = (short)(itemFlags[unit.hitIndex] & 0xFFFFFFFE);
                }
                // Only type 9 units with params[0] equal to 1 get the extra item flags and state;
                // the params decide timer -2 or params[1].
                if (type != 9 || unit.params[0] != 1) break;
                itemFlags[unit.hitIndex] = (short)(itemFlags[unit.hitIndex] | 0x4000);
                itemFlags[unit.hitIndex] = (short)(itemFlags[unit.hitIndex] & 0xFFFFEFFF);
                if (unit.params[2] == 0) {
                    unit.timer = -2;
                    unit.setState5(5);
                    break;
                }
                if (unit.params[3] == 0) {
                    unit.timer = -2;
                    unit.setState5(2);
                    break;
                }
                unit.timer = unit.params[1];
                unit.setState5(2);
                break;
            }
            case 2: {
                for (int h = 0; h < operands[step][2]; ++h) {
                    // Spawns a number of units given by operand 2. Operand 3 equal to 0 adds flag
                    // 0x2000, and kind 104 is placed in orbit by its index out of that count.
                    Actor actor = new Actor(-1, operands[step][0], operands[step][1], operands[step][4]);
                    if (operands[step][3] == 0) {
                        int n = actor.flags;
                        actor.flags = n | 0x2000;
                    }
                    GameCanvas.addUnit(actor);
                    if (operands[step][0] != 104) continue;
                    actor.placeInOrbit(operands[step][4], operands[step][2], h);
                }
                break;
            }
            case 3: {
                Actor obj = Actor.findUnitByUid(operands[step][0]);
                if (obj == null) break;
                obj.startScript(operands[step][1]);
                break;
            }
            case 4: {
                Actor target = Actor.findUnitByUid(operands[step][0]);
                if (target == null) break;
                target.flags = target.flags | 0x80;
                if (target.effect == null) {
                    target.effect = new short[6];
                }
                short[] sArray = target.effect;
                // Strength is a percent of maxEnergy: 50 against 300 stores 150.
                int n = operands[step][2] * target.maxEnergy / 100;
                sArray[0] = (short)n;
                target.effect[1] = operands[step][1];
                break;
            }
            case 6: {
                short a = operands[step][0];
                for (int n = 0; n < GameCanvas.unitCount; ++n) {
                    Actor a2;
                    if ((a2 = GameCanvas.units[n]) == null || (a2.flags & 0x20) == 0 || !Actor.pointInBox(a2.posX, a2.posY, Actor.targetXs[a] - (Actor.halfWidthTable[a] << 8), Actor.targetYs[a] - (Actor.halfHeightTable[a] << 8), Actor.targetXs[a] + (Actor.halfWidthTable[a] << 8), Actor.targetYs[a] + (Actor.halfHeightTable[a] << 8))) continue;
                    a2.health = 0;
                }
                break;
            }
            case 7:
                GameCanvas.camera.setTarget(operands[step][0], operands[step][1], operands[step][2]);
                break;
            case 8:
                GameCanvas.camera.targetId = -1;
                break;
            case 16: {
                if (GameCanvas.checkpoint >= operands[step][0] || GameCanvas.gameMode == 2) break;
                GameCanvas.checkpoint = (byte)operands[step][0];
                int tmpX = Actor.player.posX;
                int tmpY = Actor.player.posY;
                int tmpZ = Actor.player.posZ;
                Actor.player.posX = Actor.targetXs[operands[step][1]];
                Actor.player.posY = Actor.targetYs[operands[step][1]];
                Actor.player.posZ = Actor.targetZs[operands[step][1]];
                GameCanvas.saveCheckpoint();
                Actor.player.posX = tmpX;
                Actor.player.posY = tmpY;
                Actor.player.posZ = tmpZ;
                GameCanvas.resetView();
                break;
            }
            case 18: {
                Actor actor = operands[step][0] <= 0 ? player : Actor.findUnitByUid(operands[step][0]);
                if (actor == null || operands[step][1] < 0) break;
                short delta = operands[step][1];
                // An operand 2 of zero or less applies the damage at once. A positive value stores
                // it in effect slots 2 to 4 with that value as the duration. Damage is a percent
                // of maxEnergy, so 25 against 400 removes 100.
                if (operands[step][2] <= 0) {
                    actor.health -= delta * actor.maxEnergy / 100;
                    // The hurt flash is only started when none is running, so repeated hits do not
                    // keep extending it.
                    if (actor == player && delta > 0 && GameCanvas.hurtFlash <= 0) {
                        GameCanvas.hurtFlash = 11;
                    }
                } else {
                    actor.flags = actor.flags | 0x100;
                    if (actor.effect == null) {
                        actor.effect = new short[6];
                    }
                    actor.effect[2] = (short)(delta * actor.maxEnergy / 100);
                    actor.effect[3] = operands[step][2];
                    actor.effect[4] = operands[step][2];
                }
                // A kind 20 unit hit for the full 100% in at most one tick also spawns an effect
                // 256 above its position.
                if (actor.kind != 20 || operands[step][2] > 1 || delta != 100) break;
                Actor.spawnEffect(actor.posX, actor.posY - 256, actor.posZ, 256, 0, true);
                break;
            }
            case 19: {
                // Heals a percent of maxEnergy, capped at maxEnergy. With maxEnergy 200 and
                // operand 30, health rises by 60.
                Actor.player.health += Actor.player.maxEnergy * operands[step][0] / 100;
                if (Actor.player.health <= Actor.player.maxEnergy) break;
                Actor.player.health = Actor.player.maxEnergy;
                break;
            }
            case 20: {
                Actor actor3 = Actor.findUnitByUid(operands[step][0]);
                if (actor3 == null) break;
                actor3.health = 0;
                break;
            }
            case 21: {
                // Sizes of 512 and up are halved and use variant 23 rather than variant 0.
                if (operands[step][1] < 512) {
                    Actor.spawnEffect(Actor.targetXs[operands[step][0]], Actor.targetYs[operands[step][0]], Actor.targetZs[operands[step][0]], operands[step][1], 0, true);
                    break;
                }
                Actor.spawnEffect(Actor.targetXs[operands[step][0]], Actor.targetYs[operands[step][0]], Actor.targetZs[operands[step][0]], operands[step][1] / 2, 23, true);
                break;
            }
            case 22: {
                canTrigger = false;
                player.switchSlot(operands[step][0], operands[step][1]);
                canTrigger = true;
                GameCanvas.playSound(23);
                break;
            }
            case 23: {
                Actor.startBanner(operands[step][0], operands[step][1]);
                break;
            }
            case 24:
                // Both caches are released, with a collection after each, before the level is
                // cleared.
                SpriteSheet.releaseImageCache();
                System.gc();
                SpriteSheet.releaseCellCache();
                System.gc();
                GameCanvas.ready = false;
                GameCanvas.clearLevel();
                GameCanvas.resetView();
                GameCanvas.setScreen(GameCanvas.levelType == 8 ? 31 : 15);
                GameCanvas.frameCount = 0;
                // Eleven zeroed bytes, so no input held before the reload carries into the next
                // screen.
                GameCanvas.inputState = new byte[11];
                break;
            case 27: {
                short idx = operands[step][0];
                boolean shouldReset = operands[step][2] > 0;
                Actor.globalFlags = shouldReset ? Actor.globalFlags | 0x2000000 : Actor.globalFlags & 0xFDFFFFFF;
                if (idx == 24) {
                    // Track 24 is played as track 33. A repeat operand of 0 is treated as 1.
                    GameCanvas.playTrack(33, operands[step][1] == 0 ? 1 : (int)operands[step][1], shouldReset, -1);
                    break;
                }
                GameCanvas.playTrack(idx, operands[step][1] == 0 ? 1 : (int)operands[step][1], shouldReset, -1);
                break;
            }
            case 28:
                if (operands[step][0] >= 0) {
                    GameCanvas.focusCamera(operands[step][0]);
                    break;
                }
                GameCanvas.resetCamera();
                break;
            case 29:
                GameCanvas.showDialog(operands[step][0], 15);
                break;
            case 30: {
                if ((Actor.unitFlags[operands[step][0]] & 1) == 0 && (Actor.unitFlags[operands[step][1]] & 1) == 0) {
                    short n = operands[step][2];
                    Actor.unitFlags[n] = (short)(Actor.unitFlags[n] & 0xFFFFFFFE);
                    break;
                }
                break;
            }
            case 31: {
                if ((Actor.unitFlags[operands[step][0]] & 1) != 0 && (Actor.unitFlags[operands[step][1]] & 1) != 0) break;
                short n = operands[step][2];
                Actor.unitFlags[n] = (short)(Actor.unitFlags[n] & 0xFFFFFFFE);
                break;
            }
            case 32:
                if (operands[step][1] > 0) {
                    GameCanvas.showNotice(operands[step][0], operands[step][1]);
                } else {
                    GameCanvas.noticeTimer = 0;
                }
                break;
            case 33:
                Actor.enterLevel(operands[step][0]);
                break;
            case 37:
                if (operands[step][0] == 0) {
                    GameCanvas.setCountdown(0);
                    GameCanvas.countdown = 0;
                    break;
                }
                GameCanvas.startCountdown(operands[step][1]);
                break;
            case 40:
                GameCanvas.stats[7] = (short)(GameCanvas.stats[7] + operands[step][0]);
                if (operands[step][0] <= 0) break;
                GameCanvas.showNotice(293, 60);
                break;
            case 41:
                SpriteSheet.releaseImageCache();
                System.gc();
                SpriteSheet.releaseCellCache();
                System.gc();
                Actor.startTransition(operands[step][0], operands[step][1], operands[step][2], operands[step][3], operands[step][4], operands[step][5]);
                break;
            case 42:
                Actor.setCameraLock(operands[step][0] == 1);
                break;
            case 45:
                Actor.setHintId(operands[step][0]);
                break;
            case 46:
                Actor.clearHint();
                break;
            case 48: {
                int target = operands[step][1] << 8;
                int now = operands[step][0] << 8;
                if (target > 0 && Actor.player.burstLeft2 <= 0) {
                    // If angle plus now is zero, this division throws ArithmeticException.
                    Actor.player.burstLeft2 = (2 * target + Actor.player.angle - now) / (Actor.player.angle + now);
                    // A step count of zero or less means the ramp is too short to spread, so the
                    // angle jumps straight to the new value.
                    if (Actor.player.burstLeft2 <= 0) {
                        Actor.player.angle = now;
                    } else {
                        Actor.player.angleStep = (now - Actor.player.angle) / Actor.player.burstLeft2;
                    }
                } else {
                    Actor.player.angleStep = 0;
                    Actor.player.angle = now;
                }
                Actor.player.flags &= ~0x8000;
                break;
            }
            case 49: {
                if ((Actor.player.flags & 0x200) != 0) break;
                Actor.player.flags = Actor.player.flags | 0x200;
                Actor.comboTimer = operands[step][0] * 1000;
                break;
            }
            case 50: {
                Actor.frameTable[2][0] = (short)(Actor.frameTable[2][0] + operands[step][0]);
                GameCanvas.playSound(23);
                break;
            }
            case 51: {
                if (operands[step][0] == 0) {
                    GameCanvas.setView(0, -64000, 38400);
                    break;
                }
                GameCanvas.setView(0, -64000, 38400);
                break;
            }
            case 52: {
                if (Actor.player.kind != 23) break;
                Actor.player.setPhase(5);
                break;
            }
            case 53: {
                if (Actor.comboTimer > 0) break;
                Actor.player.flags = Actor.player.flags | 0x200;
                Actor.comboTimer = operands[step][0] * 1000;
                GameCanvas.playSound(21);
                break;
            }
            case 54: {
                if (operands[step][0] < 0) break;
                Actor actor = Actor.findUnitByUid(operands[step][0]);
                if (actor == null) break;
                for (int n = 0; n < Actor.boxCount; ++n) {
                    if (Actor.actors[n] != actor) continue;
                    if (operands[step][2] != 0) {
                        Actor.itemFlags[n] = (short)(Actor.itemFlags[n] | 1 << operands[step][1]);
                        continue;
                    }
                    Actor.itemFlags[n] = (short)(Actor.itemFlags[n] & ~(1 << operands[step][1]));
                }
                break;
            }
            case 55: {
                int dx = Actor.targetXs[operands[step][1]] - Actor.targetXs[operands[step][0]];
                int dy = Actor.targetYs[operands[step][1]] - Actor.targetYs[operands[step][0]];
                int dz = Actor.targetZs[operands[step][1]] - Actor.targetZs[operands[step][0]];
                Actor.player.posX += dx;
                Actor.player.posY += dy;
                Actor.player.posZ += dz;
                GameCanvas.camX += dx;
                GameCanvas.camY += dy;
                GameCanvas.camZ += dz;
                GameCanvas.camTargetX += dx;
                GameCanvas.camTargetY += dy;
                GameCanvas.camTargetZ += dz;
                break;
            }
            default:
                break;
            }
        }
    }

    static void startTransition(int kind, int posX, int posY, int posZ, int yaw, int accel) {
        Actor.focusX = posX;
        Actor.focusY = posY;
        // Kinds other than 0, 3 and 6 to 9 only update the focus point.
        switch (kind) {
            case 0: {
                GameCanvas.enterMainArea();
                player.cachedIndex = yaw;
                player.accel = accel;
                GameCanvas.resetCamera();
                // Sprites 52 and 56 are reloaded from "/4" unless the level type is 5. The store
                // is closed right after loading.
                if (GameCanvas.levelType != 5) {
                    ResourceStore.open("/4");
                    GameCanvas.loadSprite(52, true);
                    GameCanvas.loadSprite(56, true);
                    ResourceStore.close();
                }
                GameCanvas.setScreen(18);
                return;
            }
            case 3: {
                player.setState2(1);
                return;
            }
            case 6: 
            case 7: 
            case 8: 
            case 9: {
                GameCanvas.enterArea(kind);
                player.cachedIndex = yaw;
                player.accel = accel;
                GameCanvas.resetCamera();
                if (GameCanvas.levelType != 5) {
                    ResourceStore.open("/4");
                    GameCanvas.loadSprite(52, true);
                    GameCanvas.loadSprite(56, true);
                    ResourceStore.close();
                }
                GameCanvas.setScreen(19);
                return;
            }
        }
    }

    private void startScript(int scriptId) {
        lifeTimer = scriptId;
        // A position of -1 marks a script that has not started; advanceScript returns true and
        // does not move while it stays negative.
        scriptPos = -1;
        needsRedraw = false;
    }

    private boolean advanceScript() {
        if (lifeTimer < 0 || scriptPos < 0) return true;
        scriptPos = scriptPos + 1;
        needsRedraw = false;
        // Moving past the last step clears lifeTimer to -1, and the method returns true. False
        // means steps remain.
        if (scriptPos >= mapGrid[lifeTimer].length) {
            lifeTimer = -1;
            return true;
        }
        return false;
    }
}
