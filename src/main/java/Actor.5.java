import javax.microedition.lcdui.Graphics;

final class Actor
{

    int flags;

    static int globalFlags;
    static SpriteSheet[] sprites;
    // Instance fields
    short spriteIndex = (short) -1;
    short animId;
    short frameIndex3;
    short delay;
    short targetIndex2 = (short) -1;
    short group;
    short anim2;
    byte direction2;
    int[] bounds;
    // actor kind id
    int kind;
    int posX, posY, posZ, offsetY;
    int velX, velY;
    int prevY, prevZ;
    int screenX, screenY;
    int scale2;
    short[] params;
    boolean visible;
    int state;
    int cachedIndex;
    int direction;
    int facing;
    int hitIndex;
    int timer;
    int curTile;
    int anim;
    int frameIndex;
    static Actor leader;
    Actor child;
    static boolean paused;
    static Actor player;
    static int level;
    static int multiplier = 1;
    static short comboCount;
    static boolean alarm;
    static short[] cooldowns;
    static short[][] frameTable;
    static byte[] animTable;
    static int[] targetXs;
    static int[] targetYs;
    static int[] targetZs;
    static short[] unitFlags;
    static short[] halfWidthTable;
    static short[] halfHeightTable;
    static boolean canTrigger = true;
    static int cursorX;
    static final byte[] flagTable = {0, 0, 1, 0, 1, 0, 0, 0, 0};
    static int stepCount;
    // room targets scanned by collideBoxes
    static short[] activeList = new short[200];
    static int activeCount;
    // fixture boxes scanned by collideBoxes
    static int[][] boxes = new int[400][];
    static short[] itemFlags = new short[400];
    static Actor[] actors = new Actor[400];
    static int boxCount;


        final void render2(Graphics graphics) {
            visible = projectToScreen();
            if (!visible) {
                return;
            }
            int drawScale;
            // scales close to 1:1 are drawn unscaled
            if ((drawScale = scale2) >= 243 && drawScale <= 269) {
                drawScale = 256;
            }
            if (state == 17) {
                sprites[20].drawLayerScaled(this.animId - 59 + 10, this.frameIndex3, drawScale, drawScale, this.screenX, this.screenY, this.flags, 0);
            }
            if (drawScale == 256) {
                sprites[this.spriteIndex].drawLayer(graphics, this.animId, this.frameIndex3, this.screenX, this.screenY, this.flags);
            } else {
                sprites[this.spriteIndex].drawLayerScaled(this.animId, this.frameIndex3, drawScale, drawScale, this.screenX, this.screenY, this.flags, 0);
            }
            if (this.child != null) {
                this.child.drawMarker();
            }
        }

        /** Tests the point (x, y, z) against the room targets and the fixture boxes and ORs
         *  the resulting hit bits into globalFlags. */
        private int collideBoxes(int x, int y, int z) {
            // The mask clears exactly the bits this method can set (1, 2, 4, 8, 0x10, 0x20, 0x40,
            // 0x800, 0x10000, 0x20000, 0x80000, 0x1000000) and keeps the others, such as 0x80 from
            // updateFlags and 0x400000 from setPhase.
            globalFlags &= 0xfef4f780;
            // Only the box loop below sets hitIndex, so it always indexes actors; -1 means no box
            // was hit.
            hitIndex = -1;
            for (int idx = 0; idx < activeCount; idx++) {
                int slot = activeList[idx];
                int flag = unitFlags[slot];
                if ((flag & 1) != 0) {
                    continue;
                }
                // Half sizes are scaled by 256 to match the coordinates; a half width of 10 spans
                // 2560 on each side of targetXs.
                if (!pointInBox(x, y,
                        targetXs[slot] - (halfWidthTable[slot] << 8),
                        targetYs[slot] - (halfHeightTable[slot] << 8),
                        targetXs[slot] + (halfWidthTable[slot] << 8),
                        targetYs[slot] + (halfHeightTable[slot] << 8))) {
                    continue;
                }
                // The kinds take precedence 0x10, then 2, then 0x80, then solid; only the solid
                // case honours 0x100. Bits 8, 0x20 and 0x40 are added whatever the kind.
                if ((flag & 0x10) != 0) {
                    globalFlags |= 0x10;
                    // When several targets match, the last one leaves its slot here.
                    this.frameIndex = slot;
                } else if ((flag & 2) != 0) {
                    globalFlags |= 2;
                } else if ((flag & 0x80) != 0) {
                    globalFlags |= 0x800;
                    this.frameIndex = slot;
                    int w = animTable[slot];
                    // A byte of -1 stays -1; any other byte is read unsigned, so -2 gives 254.
                    this.cachedIndex = (w == -1) ? -1 : (w & 255);
                } else {
                    // height-limited targets only block below their top
                    if ((flag & 0x100) != 0 && z >= targetZs[slot]) {
                        continue;
                    }
                    globalFlags |= 1;
                }
                if ((flag & 8) != 0) {
                    globalFlags |= 8;
                }
                if ((flag & 0x20) != 0) {
                    globalFlags |= 0x20;
                }
                if ((flag & 0x40) != 0) {
                    globalFlags |= 0x40;
                }
            }
            for (int idx = 0; idx < boxCount; idx++) {
                // The loop reads actors[idx] for every idx below boxCount, so each of those
                // entries must be non-null.
                if ((itemFlags[idx] & 0x401) != 0 || !actors[idx].active) {
                    continue;
                }
                if (pointInBoxRect(x, y, z, boxes[idx])) {
                    if ((itemFlags[idx] & 0x2000) != 0) {
                        // && binds tighter than ||: kind 20 outside state 24, or kind 22 outside
                        // state 12.
                        if (kind == 20 && state != 24 || kind == 22 && state != 12) {
                            actors[idx].setState5(1);
                            // Setting bit 1 makes the loop skip this item from then on, so this
                            // branch fires once per item.
                            itemFlags[idx] |= 1;
                            if ((unitFlags[actors[idx].curTile] & 4) != 0) {
                                globalFlags |= 524288;
                            }
                        }
                    } else if ((itemFlags[idx] & 0x4000) != 0) {
                        if ((itemFlags[idx] & 0x1000) != 0) {
                            globalFlags |= 0x10000;
                            if ((unitFlags[actors[idx].curTile] & 4) != 0) {
                                globalFlags |= 524288;
                            }
                        }
                    } else if ((itemFlags[idx] & 0x8000) != 0) {
                        if ((itemFlags[idx] & 0x1000) != 0) {
                            globalFlags |= 0x20000;
                            if ((unitFlags[actors[idx].curTile] & 4) != 0) {
                                globalFlags |= 524288;
                            }
                        }
                    } else {
                        globalFlags |= 1;
                    }
                    // Set for any box containing the point, even if no flag was added. A later box
                    // or band overwrites it.
                    hitIndex = idx;
                }
                // band just above the box top
                if ((itemFlags[idx] & 2) != 0
                        && boxOverlap(x, y, z, boxes[idx][0], boxes[idx][1] - 5120, boxes[idx][2],
                                       boxes[idx][3], boxes[idx][1], boxes[idx][5])) {
                    globalFlags |= 2;
                    if ((itemFlags[idx] & 8) != 0) {
                        globalFlags |= 8;
                    }
                    hitIndex = idx;
                }
                if ((itemFlags[idx] & 0x800) != 0
                        && boxOverlap(x, y, z, boxes[idx][0], boxes[idx][1] - 5120, boxes[idx][2],
                                       boxes[idx][3], boxes[idx][1], boxes[idx][5])) {
                    globalFlags |= 4;
                    if ((itemFlags[idx] & 8) != 0) {
                        globalFlags |= 8;
                    }
                    hitIndex = idx;
                }
                // band just below the box bottom
                if ((itemFlags[idx] & 0x802) != 0
                        && boxOverlap(x, y, z, boxes[idx][0], boxes[idx][4], boxes[idx][2],
                                       boxes[idx][3], boxes[idx][4] + 5120, boxes[idx][5])) {
                    if ((itemFlags[idx] & 8) == 0) {
                        globalFlags |= 0x1000000;
                    }
                    hitIndex = idx;
                }
            }
            return globalFlags;
        }

        /** Screen edge flag: set when moving out past the left or right edge on stage 2. */
        private static int updateFlags(int x, int y) {
            // Clears 0x100 and 0x200 as well, although only 0x80 is set here.
            globalFlags &= ~0x380;
            if (Game.stage == 2) {
                // Here y gives the horizontal direction, negative near x 30 and positive at x 370
                // or more.
                if ((x < 30 && y < 0) || (x >= 370 && y > 0)) {
                    globalFlags |= 0x80;
                }
            }
            return globalFlags;
        }

        /** Selects a slot (6 selects slot 0) and adds delta to its count. */
        final void switchSlot(int slot, int delta) {
            // Slot 6 sets level 0 but changes the count in frameTable[6], and it sets multiplier
            // bit 6, which the slot walks never visit.
            if (slot == 6) {
                level = 0;
                // Negative counts are never changed.
                if (frameTable[6][1] >= 0) {
                    frameTable[6][1] += delta;
                }
            } else {
                level = slot;
                if (frameTable[level][1] >= 0) {
                    frameTable[level][1] += delta;
                }
            }
            multiplier |= 1 << slot;
            alarm = false;
            if (kind == 20 || kind == 22) {
                sprites[spriteIndex].setFrameIndex(flagTable[level]);
                // Clearing the cells depends on canTrigger here. nextSlot clears them
                // unconditionally.
                if (canTrigger) {
                    for (int k = 0; k < sprites[spriteIndex].sequenceCount; k++) {
                        sprites[spriteIndex].cellData[k] = null;
                    }
                }
            }
        }

        /** Whether another owned slot with a positive count follows the current one. */
        static boolean hasNextSlot() {
            if (player.state == 17 || player.state == 14 || player.state == 16) {
                return false;
            }
            int current = level;
            int next = current;
            // Walks slots 0 to 4 in a cycle, skipping slots that are not owned and slots whose two
            // counts are both zero. At least one slot must qualify or this never ends.
            do {
                next++;
                if (next >= 5) {
                    next = 0;
                }
            } while (((1 << next) & multiplier) == 0
                    || (frameTable[next][1] == 0 && frameTable[next][0] == 0));
            // A slot with count [0] of 0 but a non-zero [1] stops the walk yet yields false.
            return current != next && frameTable[next][0] > 0;
        }

        private void nextSlot() {
            int current = level;
            do {
                level++;
                if (level >= 5) {
                    level = 0;
                }
            } while (((1 << level) & multiplier) == 0
                    || (frameTable[level][1] == 0 && frameTable[level][0] == 0));
            // Effects happen only when the walk lands on a different slot.
            if (current != level) {
                alarm = false;
                if (kind == 20 || kind == 22) {
                    sprites[spriteIndex].setFrameIndex(flagTable[level]);
                    for (int i = 0; i < sprites[spriteIndex].sequenceCount; i++) {
                        sprites[spriteIndex].cellData[i] = null;
                    }
                }
                if (cooldowns[level] > 0) {
                    setAction(18);
                }
                Game.startScene(22);
            }
        }

        /** Counts up to 100; at 100 the alarm is raised and a notice is shown. */
        private static void updateIdleTimer() {
            if (comboCount < 100) {
                comboCount++;
            }
            // In mode 7 the count resets on every call, so the alarm is never raised there.
            if (Game.mode == 7) {
                comboCount = 0;
            }
            // Once at 100 the count stays there, so the notice is repeated on every call until
            // something resets comboCount.
            if (comboCount >= 100) {
                alarm = true;
                Game.showNotice(201, 30);
            }
        }

        /** Switches the camera lock; on locking the player's facing is taken from its direction. */
        private static void setCameraLock(boolean lock) {
            // Acts only on a change, with paused holding the lock state.
            if (paused != lock) {
                Actor o = player;
                if (lock) {
                    // Directions outside 0..7 leave facing unchanged.
                    switch (o.direction) {
                        case 0:
                        case 1:
                        case 7:
                            o.facing = 0;
                            break;
                        case 2:
                        case 6:
                            o.facing = -1;
                            break;
                        case 3:
                        case 4:
                        case 5:
                            o.facing = 1;
                            break;
                        default:
                            break;
                    }
                    Game.setCamera(13312, -68864, 25600);
                } else {
                    Game.setCamera(0, -64000, 38400);
                    // Unlocking also halts the player.
                    o.velX = 0;
                    o.velY = 0;
                }
                Game.cameraOffset = 0;
                paused = lock;
            }
        }

        private static boolean isAttached() {
            // State 8 counts even without bit 2, because && binds before ||. Bit 2 comes from the
            // last collideBoxes call.
            return player.kind == 20 && ((globalFlags & 2) != 0 && player.state != 9
                || player.state == 8);
        }

    static Actor targetBox() {
        // Relies on hitIndex and globalFlags from the player's last collideBoxes call.
        return (player.kind == 20 && player.hitIndex >= 0 && (globalFlags & 2) != 0)
            ? actors[player.hitIndex] : null;
    }

        private static boolean isFree() {
            return !(player.kind == 20 && (globalFlags & 2) != 0
                && player.state != 9 && player.state != 15 && player.state != 17);
        }

        private void setPhase(int newState) {
            int seq = -1;
            switch (newState) {
                case 0:
                    cursorX = -1;
                    resetFrame();
                    break;
                case 4:
                    globalFlags |= 0x400000;
                    seq = 10;
                    Game.forceFlag = true;
                    Game.bossMode = 1;
                    // 5 * 256 * 10 = 12800.
                    velY = 5 * 256 * 10;
                    Game.startScene(6);
                    Game.setTimer(400);
                    // state still holds the previous value here, so entering 4 from 5 keeps the
                    // leader created in state 5.
                    if (state != 5) {
                        leader = new Actor(-1, -1, -1, 0);
        // the new leader starts at this actor's position
        leader.posX = this.posX;
        leader.posY = this.posY;
        leader.posZ = this.posZ;
        Game.attach(leader, 5);
                    }
                    break;
                case 5:
                    globalFlags |= 0x400000;
                    this.timer = 20;
                    // A kind-106 leader is told to change phase before it is replaced.
                    if (leader != null && leader.kind == 106) {
                        leader.setPhase3(6);
                    }
                    leader = new Actor(-1, -1, -1, 0);
        // the new leader starts at this actor's position
        leader.posX = this.posX;
        leader.posY = this.posY;
        leader.posZ = this.posZ;
        Game.attach(leader, 5);
                    break;
            }
            // Only state 4 sets a sequence, number 10.
            if (seq != -1) {
                setSequence(seq);
            }
            state = newState;
        }

}
