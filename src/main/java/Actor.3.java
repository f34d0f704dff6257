import javax.microedition.lcdui.Graphics;

final class Actor {

    int flags;
    static int globalFlags;
    static Sprite[] sprites;
    short spriteIndex = -1;
    short spriteFrame;
    short altSpriteIndex = -1;
    short altSpriteFrame;
    // screen-plane extent of the current model: minX, -maxZ, maxX, -minZ
    int[] bounds;
    // world-space bounding box: min x/y/z, then max x/y/z
    int[] bboxCoords;
    int altitude;
    int posX;
    int posY;
    int posZ;
    int velX;
    int velZ;
    int velY;
    int speed;
    int animTimer;
    short[] params;
    boolean active;
    int state;
    int cachedIndex;
    int direction;
    int facing;
    int hitIndex;
    int timer;
    int maxTimer;
    int anim;
    int frameIndex;
    Actor target;
    int health;
    static Actor leader;
    Actor child;
    static boolean paused;
    static Actor player;
    static int level;
    static int prevLevel;
    static short comboCount;
    static short[] cooldowns;
    static short[][] frameTable;
    static boolean armed = false;
    static int burstLeft;
    static short[] itemKinds;
    static int[] targetXs;
    static int[] targetYs;
    static int[] targetZs;
    static short[][] animTable3;
    static short[][] attackFrames = Actor.baseAttackFrames;
    static int activeCount;
    static short[] itemFlags = new short[400];
    static int itemCursor;

    final void drawPrimitives(Graphics g, int effectIndex, int tint) {
        if (effectIndex < 0) return;
        // Bits 4 or 8 of animTimer select the wider far clip; bit 8 alone (flip2) also makes the
        // draws below use the whole-model depth instead of per-primitive averages.
        int flip = (animTimer & 12) != 0 ? 1 : 0;
        int flip2 = (animTimer & 8) != 0 ? 1 : 0;
        // Positions are fixed point with 8 fractional bits; >>8 gives whole units relative to the
        // camera. posY is the depth axis and posZ the vertical one.
        int screenX = ((-GameCanvas.camX + posX) >> 8);
        int depth = ((-GameCanvas.camY + posY) >> 8);
        int screenY = ((GameCanvas.camZ - posZ) >> 8);
        boolean checkSprite = (animTimer & 2) != 0;
        // Depth below 1 is at or behind the camera and would make the perspective divide zero or
        // negative, so the whole model is skipped.
        if (depth < 1) return;
        if (flip != 0) {
            if (depth > GameCanvas.farClipWide) return;
        } else if (depth > GameCanvas.farClip) return;
        if (screenX < -1800 || screenX > 1800) return;
        int base = GameCanvas.fogColor();
        int minDepth = (GameCanvas.fogStart);
        int effectDepth = (depth - minDepth) >> 4;
        int nPrimitives = GameCanvas.primitiveCounts[effectIndex];
        for (int prim = nPrimitives - 1; prim >= 0; prim--) {
            int xa, xb, xc;
            int za, zb, zc;
            GameCanvas.primitivesDrawn++;
            switch (GameCanvas.primitives[effectIndex][prim][0]) {
                case 0: {   /* triangle, fill color */
                    za = depth + GameCanvas.primitives[effectIndex][prim][4];
                    zb = depth + GameCanvas.primitives[effectIndex][prim][7];
                    zc = depth + GameCanvas.primitives[effectIndex][prim][10];
                    // Each vertex is divided by its own depth below, so one vertex at depth < 1
                    // drops the whole triangle.
                    if (za < 1 || zb < 1 || zc < 1) break;
                    // Fields 1 and 2 are the high and low 16 bits of the color. For textured
                    // primitives only its low byte is used, as the texture index.
                    int color = ((GameCanvas.primitives[effectIndex][prim][1] & 0xFFFF) << 16) |
                            (GameCanvas.primitives[effectIndex][prim][2] & 0xFFFF);
                    if (checkSprite) {
                        xa = screenX + (-GameCanvas.primitives[effectIndex][prim][3]);
                        xb = screenX + (-GameCanvas.primitives[effectIndex][prim][6]);
                        xc = screenX + (-GameCanvas.primitives[effectIndex][prim][9]);
                    } else {
                        xa = screenX + GameCanvas.primitives[effectIndex][prim][3];
                        xb = screenX + GameCanvas.primitives[effectIndex][prim][6];
                        xc = screenX + GameCanvas.primitives[effectIndex][prim][9];
                    }
                    int ya = screenY + (-GameCanvas.primitives[effectIndex][prim][5]);
                    int yb = screenY + (-GameCanvas.primitives[effectIndex][prim][8]);
                    int yc = screenY + (-GameCanvas.primitives[effectIndex][prim][11]);
                    short textured = GameCanvas.primitives[effectIndex][prim][12];
                    int px1 = (xa * GameCanvas.focalLength / za) + GameCanvas.centerX;
                    int px2 = (xb * GameCanvas.focalLength / zb) + GameCanvas.centerX;
                    int px3 = (xc * GameCanvas.focalLength / zc) + GameCanvas.centerX;
                    int py1 = (ya * GameCanvas.focalLength / za) + GameCanvas.centerY;
                    int py2 = (yb * GameCanvas.focalLength / zb) + GameCanvas.centerY;
                    int py3 = (yc * GameCanvas.focalLength / zc) + GameCanvas.centerY;
                    // Bits 1 and 4 select drawSkewedX, bits 2 and 8 select drawSkewedY; only with
                    // none of them set is a flat triangle filled.
                    if ((textured & 5) != 0) {
                        // The quad's fourth corner is derived. With bit 1 it is yc projected at
                        // za's depth. Otherwise it completes a parallelogram, yc + ya - yb: with
                        // ya=10, yb=4 and yc=20 that gives 26.
                        int py4 = ((textured & 1) != 0 ? yc * GameCanvas.focalLength / za : (yc + ya - yb) * GameCanvas.focalLength / zc) + GameCanvas.centerY;
                        GameCanvas.textures[color & 0xFF].paletteIndex = tint;
                        if (flip2 != 0) {
                            if (checkSprite)
                                GameCanvas.textures[color & 0xFF].drawSkewedX(0, px2, py2, px1, py1, py4, py3, checkSprite ? 1 : 0, depth >> 2);
                            else
                                GameCanvas.textures[color & 0xFF].drawSkewedX(0, px1, py1, px2, py2, py3, py4, checkSprite ? 1 : 0, depth >> 2);
                        } else if (checkSprite)
                            GameCanvas.textures[color & 0xFF].drawSkewedX(0, px2, py2, px1, py1, py4, py3, checkSprite ? 1 : 0, (za + zb + zc) / 3);
                        else
                            GameCanvas.textures[color & 0xFF].drawSkewedX(0, px1, py1, px2, py2, py3, py4, checkSprite ? 1 : 0, (za + zb + zc) / 3);
                    } else if ((textured & 10) != 0) {
                        int px4, py4;
                        if ((textured & 2) != 0) {
                            px1 = (xb * GameCanvas.focalLength / zb) + GameCanvas.centerX;
                            px2 = (xa * GameCanvas.focalLength / zc) + GameCanvas.centerX;
                            px3 = (xc * GameCanvas.focalLength / za) + GameCanvas.centerX;
                            px4 = (xb * GameCanvas.focalLength / za) + GameCanvas.centerX;
                            py1 = (ya * GameCanvas.focalLength / zb) + GameCanvas.centerY;
                            py2 = (yb * GameCanvas.focalLength / zc) + GameCanvas.centerY;
                            py3 = (yc * GameCanvas.focalLength / za) + GameCanvas.centerY;
                            py4 = (ya * GameCanvas.focalLength / za) + GameCanvas.centerY;
                        } else {
                            px4 = (xa + xc - xb) * GameCanvas.focalLength / za + GameCanvas.centerX;
                            py4 = (yc * GameCanvas.focalLength / zc) + GameCanvas.centerY;
                        }
                        GameCanvas.textures[color & 0xFF].paletteIndex = tint;
                        if (flip2 != 0) {
                            if (checkSprite)
                                GameCanvas.textures[color & 0xFF].drawSkewedY(0, px2, py2, px1, py1, px4, px3, py3, checkSprite ? 1 : 0, depth >> 4);
                            else
                                GameCanvas.textures[color & 0xFF].drawSkewedY(0, px1, py1, px2, py2, px3, px4, py4, checkSprite ? 1 : 0, depth >> 4);
                        } else if (checkSprite)
                            GameCanvas.textures[color & 0xFF].drawSkewedY(0, px2, py2, px1, py1, px4, px3, py3, 1, (za + zb + zc) / 3);
                        else
                            GameCanvas.textures[color & 0xFF].drawSkewedY(0, px1, py1, px2, py2, px3, px4, py4, 0, (za + zb + zc) / 3);
                    } else {
                        int minX = (Math.min(px1, Math.min(px2, px3)));
                        int maxX = (Math.max(px1, Math.max(px2, px3)));
                        int minY = (Math.min(py1, Math.min(py2, py3)));
                        int maxY = (Math.max(py1, Math.max(py2, py3)));
                        // Triangles whose screen box lies wholly outside 0..400 by 0..240 are not
                        // filled.
                        if (maxX < 0 || maxY < 0 || minX >= 400 || minY >= 240) break;
                        // Triangles whose color has every bit of 0xFF2A00 set are never drawn.
                        if ((color & 0xFF2A00) == 0xFF2A00) break;
                        // blend toward the fog color by distance
                        int colorDepth = flip2 != 0 ? effectDepth : ((za + zb + zc) / 3 - minDepth) >> 2;
                        if (colorDepth > 0) {
                            int fc;
                            // At 255 or more the color is replaced by the fog color outright.
                            if (colorDepth >= 255) fc = base;
                            else {
                                fc = 0xFF000000;
                                for (int mask = 0xFF0000; mask != 0; mask >>>= 8)
                                    fc |= (((base & mask) * colorDepth + (color & mask) * (256 - colorDepth)) >> 8) & mask;
                            }
                            color = fc;
                        }
                        g.setColor(color);
                        g.fillTriangle(px1, py1, px2, py2, px3, py3);
                    }
                    break;
                }
                case 1: {   /* textured rect/sprite */
                    int spriteIdx = GameCanvas.primitives[effectIndex][prim][1] & 0xFF;
                    int x1 = screenX + (checkSprite ? -GameCanvas.primitives[effectIndex][prim][2] : GameCanvas.primitives[effectIndex][prim][2]);
                    za = depth + GameCanvas.primitives[effectIndex][prim][3];
                    int y1 = screenY + (-GameCanvas.primitives[effectIndex][prim][4]);
                    int x2 = screenX + (checkSprite ? -GameCanvas.primitives[effectIndex][prim][5] : GameCanvas.primitives[effectIndex][prim][5]);
                    // Both corners share the depth offset in field 3, so zb always equals za and
                    // the sprite stays flat to the view.
                    zb = depth + GameCanvas.primitives[effectIndex][prim][3];
                    int y2 = screenY + (-GameCanvas.primitives[effectIndex][prim][6]);
                    if (za < 1) break;
                    // Far clipping per sprite applies only when flip2 is clear; otherwise only the
                    // model-wide check at the top applies.
                    if (flip2 == 0) {
                        if (flip != 0) {
                            if (za > GameCanvas.farClipWide) break;
                        } else if (za > GameCanvas.farClip) break;
                    }
                    int px1 = (x1 * GameCanvas.focalLength / za) + GameCanvas.centerX;
                    int px2 = (x2 * GameCanvas.focalLength / zb) + GameCanvas.centerX;
                    int py1 = (y1 * GameCanvas.focalLength / za) + GameCanvas.centerY;
                    int py2 = (y2 * GameCanvas.focalLength / zb) + GameCanvas.centerY;
                    int pw = GameCanvas.textures[spriteIdx].cellBounds[0][0];
                    int ph = GameCanvas.textures[spriteIdx].cellBounds[0][1];
                    // Scale is 8.8 fixed point: a 64-pixel projected width over a 32-pixel cell
                    // gives 512, twice the cell size. A zero cell width or height would divide by
                    // zero.
                    int sx = (Math.abs(px2 - px1) << 8) / pw;
                    int sy = (Math.abs(py2 - py1) << 8) / ph;
                    GameCanvas.textures[spriteIdx].paletteIndex = tint;
                    if (flip2 != 0)
                        GameCanvas.textures[spriteIdx].drawScaled(0, sx, sy, checkSprite ? Math.max(px1, px2) : (Math.min(px1, px2)), py2, checkSprite ? 1 : 0, depth >> 2);
                    else
                        GameCanvas.textures[spriteIdx].drawScaled(0, sx, sy, checkSprite ? Math.max(px1, px2) : (Math.min(px1, px2)), py2, checkSprite ? 1 : 0, (za + zb) / 2);
                    break;
                }
                default:
                    break;
            }
        }
    }

    final void render(Graphics g) {
        drawPrimitives(g, altitude, 0);
        // Steps through params as a frame list. Passing the end or reaching a negative entry wraps
        // to 0, so a negative value ends a list shorter than the array.
        if (++timer >= params.length || params[timer] < 0) timer = 0;
        drawPrimitives(g, params[timer], 0);
    }

    // compute the model's world-space bounding box into bboxCoords and its screen-plane extent into bounds
    private void updateBounds() {
        int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, minY = Integer.MAX_VALUE, maxY = Integer.MIN_VALUE, minZ = Integer.MAX_VALUE, maxZ = Integer.MIN_VALUE;
        // With no model, both bboxCoords and bounds keep their previous contents.
        if (altitude < 0) return;
        // Uses the same animTimer bit 2 as checkSprite in drawPrimitives, so the box matches the
        // mirrored drawing.
        boolean flip = (animTimer & 2) != 0;
        int n = GameCanvas.primitiveCounts[altitude];
        for (int t = n - 1; t >= 0; t--) {
            switch (GameCanvas.primitives[altitude][t][0]) {
                case 0:
                    int vx = flip ? -GameCanvas.primitives[altitude][t][3] : GameCanvas.primitives[altitude][t][3];
                    int vy = GameCanvas.primitives[altitude][t][4];
                    int vz = GameCanvas.primitives[altitude][t][5];
                    if (vx < minX) minX = vx;
                    if (vy < minY) minY = vy;
                    if (vz < minZ) minZ = vz;
                    if (vx > maxX) maxX = vx;
                    if (vy > maxY) maxY = vy;
                    if (vz > maxZ) maxZ = vz;
                    vx = flip ? -GameCanvas.primitives[altitude][t][6] : GameCanvas.primitives[altitude][t][6];
                    vy = GameCanvas.primitives[altitude][t][7];
                    vz = GameCanvas.primitives[altitude][t][8];
                    if (vx < minX) minX = vx;
                    if (vy < minY) minY = vy;
                    if (vz < minZ) minZ = vz;
                    if (vx > maxX) maxX = vx;
                    if (vy > maxY) maxY = vy;
                    if (vz > maxZ) maxZ = vz;
                    vx = flip ? -GameCanvas.primitives[altitude][t][9] : GameCanvas.primitives[altitude][t][9];
                    vy = GameCanvas.primitives[altitude][t][10];
                    vz = GameCanvas.primitives[altitude][t][11];
                    if (vx < minX) minX = vx;
                    if (vy < minY) minY = vy;
                    if (vz < minZ) minZ = vz;
                    if (vx > maxX) maxX = vx;
                    if (vy > maxY) maxY = vy;
                    if (vz > maxZ) maxZ = vz;
                    break;
                case 1:
                    vx = flip ? -GameCanvas.primitives[altitude][t][2] : GameCanvas.primitives[altitude][t][2];
                    vy = GameCanvas.primitives[altitude][t][3];
                    vz = GameCanvas.primitives[altitude][t][4];
                    if (vx < minX) minX = vx;
                    if (vy < minY) minY = vy;
                    if (vz < minZ) minZ = vz;
                    if (vx > maxX) maxX = vx;
                    if (vy > maxY) maxY = vy;
                    if (vz > maxZ) maxZ = vz;
                    vx = flip ? -GameCanvas.primitives[altitude][t][5] : GameCanvas.primitives[altitude][t][5];
                    // Sprites carry one depth, so the second corner is taken 30 units past the
                    // first on that axis to give the box some thickness.
                    vy += 30;
                    vz = GameCanvas.primitives[altitude][t][6];
                    if (vx < minX) minX = vx;
                    if (vy < minY) minY = vy;
                    if (vz < minZ) minZ = vz;
                    if (vx > maxX) maxX = vx;
                    if (vy > maxY) maxY = vy;
                    if (vz > maxZ) maxZ = vz;
                    break;
            }
        }
        // Model offsets are whole units; shifting by 8 puts them into the same fixed-point scale
        // as posX/posY/posZ.
        bboxCoords[0] = posX + (minX << 8);
        bboxCoords[3] = posX + (maxX << 8);
        bboxCoords[1] = posY + (minY << 8);
        bboxCoords[4] = posY + (maxY << 8);
        bboxCoords[2] = posZ + (minZ << 8);
        bboxCoords[5] = posZ + (maxZ << 8);
        bounds[0] = minX;
        // Vertical values are negated because screen y grows downward (screenY is camZ - posZ in
        // drawPrimitives).
        bounds[1] = -maxZ;
        bounds[2] = maxX;
        bounds[3] = -minZ;
    }

    // per-frame update: advances the child and the animation, and handles health reaching zero
    final void tickState() {
        if (child != null && child.advance()) child = null;
        // params[1] is the upper bound for health; values above it or below zero skip animation
        // and death handling.
        if (health < 0 || health > params[1]) return;
        if (sprites[spriteIndex] != null) advanceFrame();
        // death
        if (health == 0) {
            int z = 0;
            // The effect spawns at height 0 unless the player's kind is 23, in which case it sits
            // 30 units below this actor's box top.
            if (player.kind == 23) z = bboxCoords[5] - (30 << 8);
            spawnEffect(posX, posY, z, 256, (animTimer & 128) != 0 ? 23 : 0, true);
            if (player.hitIndex == hitIndex && (globalFlags & 2) != 0) {
                player.flags |= 1024;
                GameCanvas.notifyEvent(2);
            }
            altitude = params[4];
            // Without flag 2048 the item entry is kept and retagged (bit 2 off, bit 2048 on); with
            // it the slot is freed.
            if ((flags & 2048) == 0) {
                itemFlags[hitIndex] &= ~2;
                itemFlags[hitIndex] |= 2048;
            } else {
                freeSlot(hitIndex);
                // Cleared right after freeing so nothing later uses the released slot through this
                // actor.
                hitIndex = -1;
            }
            // Setting -1 makes the health < 0 guard above return on later ticks, so this death
            // block runs once per actor.
            health = -1;
            if (cachedIndex >= 0) runScript(cachedIndex);
        }
    }

    final void renderIfReady(Graphics g) {
        if (projectToScreen()) {
            drawPrimitives(g, altitude, (animTimer & 256) != 0 ? 1 : 0);
            if (child != null) child.drawMarker();
        }
    }

    private void setAction(int action) {
        int animToPlay = -1;
        switch (action) {
            case 0:
                if (paused) animToPlay = (facing == 0) ? 1 : (facing == 1) ? 2 : 0;
                else animToPlay = 0;
                break;
            case 2:
                resetFrame();
                timer = 0;
                break;
            case 3:
            case 9:
                // Burst, facing and timer are reset only when entering 3 or 9, not when the same
                // action repeats.
                if (state != action) {
                    burstLeft = 3;
                    facing = -1;
                    timer = 0;
                    animToPlay = action == 3 ? 11 : 27;
                    // Reached only when switching between 3 and 9, so actionTimer restarts when
                    // leaving 9 for 3.
                    if (state == 9) GameCanvas.actionTimer = 0;
                }
                break;
            case 4:
                animToPlay = 23;
                if (!paused) GameCanvas.followActorWithOffset(this, 5, 0, -4352, -5632);
                break;
            case 5:
                animToPlay = 25;
                GameCanvas.followActor(this, 5);
                GameCanvas.actionTimer = 0;
                break;
            case 8:
                if (GameCanvas.keyState == 4 || GameCanvas.keyState == 512) animToPlay = 40;
                else if (GameCanvas.keyState == 8 || GameCanvas.keyState == 2048) animToPlay = 36;
                else if (GameCanvas.keyState == 1 || GameCanvas.keyState == 128) animToPlay = 38;
                else if (GameCanvas.keyState == 64) animToPlay = 39;
                else if (GameCanvas.keyState == 256) animToPlay = 37;
                timer = 3;
                break;
            case 11:
                animToPlay = 94;
                break;
            case 12:
                globalFlags |= 4194304;
                animToPlay = 22;
                GameCanvas.levelEnded = true;
                GameCanvas.endingType = 1;
                GameCanvas.playSound(6);
                GameCanvas.vibrate(400);
                break;
            case 13:
                if (state == 17) animToPlay = 18;
                break;
            case 14:
                animToPlay = (globalFlags & 2) == 0 ? 23 : 50;
                break;
            case 17:
                // The combo count restarts whenever a different frameIndex is chosen.
                if (anim != frameIndex) comboCount = 0;
                anim = frameIndex;
                animToPlay = 58;
                posX = targetXs[animTable3[frameIndex][0]];
                posY = targetYs[animTable3[frameIndex][0]];
                posZ = targetZs[animTable3[frameIndex][0]];
                // prevLevel must be saved before level is overwritten with 5.
                prevLevel = level;
                level = 5;
                leader = findUnitByUid(animTable3[frameIndex][0]);
                leader.active = false;
                GameCanvas.viewAngle = GameCanvas.baseViewAngle;
                GameCanvas.setViewMode(0);
                // Only the value -64000 is replaced; any other height is kept.
                if (GameCanvas.cameraHeight == -64000) GameCanvas.cameraHeight = -53773;
                GameCanvas.fadeScreen(256, 80, 5);
                GameCanvas.followActorWithOffset(this, 5, 0, 0, 0);
                GameCanvas.focusActor.requestAction(4);
                GameCanvas.actionTimer = 0;
                break;
            case 18:
                // Counts frameTable[level][1] down; a count already below zero is never changed.
                // Reaching -1 resets it to 0 and advances the slot.
                if (frameTable[level][1] >= 0 && (--frameTable[level][1]) == (-1)) {
                    frameTable[level][1] = 0;
                    nextSlot();
                    animToPlay = (globalFlags & 2) == 0 ? 62 : 63;
                } else
                    animToPlay = state == 15 ? 51 : (globalFlags & 2) == 0 ? 62 : 63;
                timer = attackFrames[level][3];
                cooldowns[level] = attackFrames[level][3];
                GameCanvas.playSound(41);
                break;
            case 16:
                animToPlay = 51;
                break;
            case 15:
                animToPlay = 52;
                break;
            case 6:
                animToPlay = 24;
                break;
            case 10:
                animToPlay = 34;
                armed = false;
                break;
            case 28:
                switch (direction) {
                    case 0:
                        animToPlay = 20;
                        break;
                    case 1:
                    case 2:
                    case 3:
                    case 5:
                    case 6:
                    case 7:
                        animToPlay = 19;
                        break;
                    case 4:
                        animToPlay = 21;
                        break;
                }
                // Adds 4 modulo 8 to face the opposite one of eight directions, for example 6
                // becomes 2. -1 means no direction, and one is then taken from facing.
                if (direction != (-1)) direction = (direction + 4) % 8;
                else if (paused) {
                    if (facing == 0) {
                        direction = 4;
                        animToPlay = 20;
                    } else {
                        direction = 0;
                        animToPlay = 21;
                    }
                } else {
                    switch (facing) {
                        case 0:
                            animToPlay = 20;
                            break;
                        case 1:
                        case 2:
                        case 3:
                        case 5:
                        case 6:
                        case 7:
                            animToPlay = 19;
                            break;
                        case 4:
                            animToPlay = 21;
                            break;
                    }
                    direction = (facing + 4) % 8;
                }
                globalFlags &= (~12288);
                velZ = 0;
                break;
            case 21:
                timer = 0;
                break;
            case 22:
                // Clears flag bits 2 and 1024 together (1026).
                flags &= (~1026);
                animToPlay = 25;
                GameCanvas.followActor(this, 5);
                GameCanvas.actionTimer = 0;
                applyDamage(400, this);
                break;
            case 24:
                // Relies on facing being a small non-negative offset from the base animation.
                animToPlay = 74 + facing;
                break;
            case 27:
                animToPlay = target.posX >= posX ? 71 : 72;
                break;
            case 25:
                animToPlay = 82 + facing;
                break;
            case 26:
                animToPlay = 73;
                break;
        }
        if (animToPlay != (-1)) setSequence(animToPlay);
        // state is assigned only here, after the switch, so every test of state above (state !=
        // action, state == 9, 15 or 17) sees the previous action, not the one being started.
        state = action;
    }

}
