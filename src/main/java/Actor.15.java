final class Actor {
    int flags;
    static int globalFlags;
    short animId;
    short cellIndex;
    short slotIndex;
    short linkNext = -1;
    short lastIndex;
    int[] bounds;
    int[] bboxCoords;
    int altitude;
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
    int prevY;
    int anchorX;
    int anchorY;
    int anchorZ;
    int halfWidth;
    int halfHeight;
    int screenX;
    int screenY;
    int scale;
    int scale2;
    short[] params;
    boolean visible;
    int state;
    int direction;
    int facing;
    int hitIndex;
    int anim;
    int frameIndex;
    Actor target;
    int refIndex;
    int health;
    int maxEnergy;
    static Actor leader;
    Actor child;
    static Actor player;
    Actor platform;
    static int groundY;
    static short comboCount;
    static short[] cooldowns;
    static short[] typeTable;
    static byte[] animTable;
    static int[] targetXs;
    static int[] targetYs;
    static int[] targetZs;
    static short[] unitFlags;
    static short[] halfWidthTable;
    static short[] halfHeightTable;
    static short[][] animTable3;
    static short[][] attackFrames = Actor.unitDefs;
    int timer;
    static int targetIndex;
    static int aimZ;
    static boolean paused2;
    static short[] activeList = new short[200];
    static int activeCount;
    static int[][] boxes = new int[400][];
    static short[] itemFlags = new short[400];
    static Actor[] actors = new Actor[400];
    static int boxCount;
    static short[][][] mapLayers;

    private boolean moveAlongPath(int steps, int speed) {
        if (frameIndex < 0) {
            return false;
        }
        int dist;
        if ((dist = nodeDistance(frameIndex)) < steps) {
            // Reached target, transition to next
            // Mark current as no longer active (clear 0x04)
            unitFlags[anim] &= ~4;
            anim = frameIndex;
            if (animTable[anim] != -1) {
                startScript(animTable[anim] & 0xFF);
            }
            // Mark target as currently active (set 0x04)
            unitFlags[anim] |= 4;

            // Find next valid target
            int length = animTable3[anim].length;
            int count = 0;
            for (int idx = 0; idx < length; idx++) {
                if ((unitFlags[animTable3[anim][idx]] & 1) == 0 && ((unitFlags[animTable3[anim][idx]] & 4) == 0 || direction3 > 0) && (typeTable[animTable3[anim][idx]] == 4 || typeTable[animTable3[anim][idx]] == 10)) {
                    count++;
                }
            }
            if (count <= 0) {
                return false;
            }
            int pick = ResourceStore.randomRange(0, count);
            int slot = -1;
            // Advances slot to the (pick+1)-th entry that passes the same test used for counting
            // above. The skip condition in the inner loop must stay the exact negation of that
            // test, or the scan runs past the matching entries.
            do {
                // Pick random valid target
                slot++;
                // Skip entries with bit 1 set, entries with bit 4 set unless direction3 is
                // positive, and entries whose type is neither 4 nor 10.
                for (; (unitFlags[animTable3[anim][slot]] & 1) != 0 || (unitFlags[animTable3[anim][slot]] & 4) != 0 && direction3 == 0 || (
                typeTable[animTable3[anim][slot]] != 4 && typeTable[animTable3[anim][slot]] != 10); slot++)
                    ;
            } while (--pick >= 0);
            frameIndex = animTable3[anim][slot];

            // Randomize the offset around the next node
            if (kind != 104) {
                offsetX = ResourceStore.randomRange(-direction3 / 2, direction3 / 2);
                this.offsetY = ResourceStore.randomRange(-direction3 / 2, direction3 / 2);
                offsetZ = 0;
            }
            setHeading(Actor.targetXs[frameIndex] - posX - offsetX, Actor.targetYs[frameIndex] - posY - this.offsetY, speed);
            dist = nodeDistance(frameIndex);
        }
        if (steps != 0) {
            // pixelsPerStep is dist/steps in 8.8, so each delta below equals offset*steps/dist.
            // Example: dist 2000, steps 500 gives pixelsPerStep 1024, and each axis moves a
            // quarter of its remaining offset.
            int pixelsPerStep = (int) (((long) dist << 8) / steps);
            int dx = (int) (((long) (Actor.targetXs[frameIndex] - posX + offsetX) << 8) / pixelsPerStep);
            int dy = (int) (((long) (Actor.targetYs[frameIndex] - posY + this.offsetY) << 8) / pixelsPerStep);
            int dz = (int) (((long) (Actor.targetZs[frameIndex] - posZ + offsetZ) << 8) / pixelsPerStep);
            posX += dx;
            posY += dy;
            posZ += dz;
        }
        return true;
    }

    private boolean moveStraight(int targetX, int targetY, int targetZ, int distance, int speed) {
        return moveAndSlide(targetX, targetY, targetZ, distance, speed, false);
    }

    private boolean moveAndSlide(int targetX, int targetY, int targetZ, int distance, int speed, boolean slide) {
        if (distance <= 0) {
            return true;
        }
        int dist;
        int steps;
        // steps is the remaining distance divided by the per-call distance, in 8.8 fixed point, so
        // 256 means exactly one call's worth. Example: distance to target 1000, distance 250 gives
        // steps 1024, and each delta below becomes a quarter of the offset to the target.
        if ((steps = (int) (((long) (dist = distanceTo(targetX, targetY, targetZ)) << 8) / distance)) <= 0) {
            return false;
        }
        int dx = (int) (((long) (targetX - posX + offsetX) << 8) / steps);
        int dy = (int) (((long) (targetY - posY + this.offsetY) << 8) / steps);
        int dz = (int) (((long) (targetZ - posZ + offsetZ) << 8) / steps);
        // optional collision avoidance: try alternative paths when blocked.
        Actor self;
        int newZ;
        if (slide) {
            int nx = posX + dx;
            int ny = posY + dy;
            int nz = posZ + dz;
            int hit;
            if (((hit = collectCollisions(nx, ny, nz)) & 0x20000) != 0) {
                // Path blocked, try sidestepping
                if ((collectCollisions(posX, ny, nz) & 0x20000) == 0) {
                    if (posY <= targetY) {
                        posY += distance >> 2;
                    } else {
                        posY -= distance >> 2;
                    }
                } else if ((collectCollisions(nx, posY, nz) & 0x20000) == 0) {
                    if ((hit & 524288) == 0) {
                        posX += distance >> 2;
                    } else {
                        posX -= distance >> 2;
                    }
                } else {
                    // Fully blocked: keep the collision flags.
                    flags = hit;
                }
            } else {
                posX = nx;
                posY = ny;
                self = this;
                newZ = nz;
                self.posZ = newZ;
            }
        } else {
            // Just move
            posX += dx;
            posY += dy;
            self = this;
            newZ = self.posZ + dz;
            self.posZ = newZ;
        }

        // Update direction from the step
        setHeading(dx, dy, speed);

        // Still more than one step away
        return steps > 256;
    }

    private boolean seekTarget(int speed) {
        int nodeDist;
        // This is a loop, so several nodes can be consumed in one call when they lie within
        // 2*angle of each other. Mask 5 excludes nodes with bit 1 or bit 4 set.
        while ((nodeDist = nodeDistanceFlat(frameIndex)) <= 2 * angle) {
            // Node reached: advance to the next node.
            unitFlags[anim] &= ~4;
            anim = frameIndex;
            unitFlags[anim] |= 4;
            if (animTable[anim] != -1) {
                startScript(animTable[anim] & 0xFF);
            }

            // count the candidate nodes linked to this node.
            int length = animTable3[anim].length;
            int count = 0;
            for (int j = 0; j < length; j++) {
                if ((unitFlags[animTable3[anim][j]] & 5) == 0 && typeTable[animTable3[anim][j]] == 4) {
                    count++;
                }
            }
            if (count <= 0) {
                return false;
            }
            int pick = ResourceStore.randomRange(0, count);
            int idx = -1;
            do {
                idx++;
                for (; (unitFlags[animTable3[anim][idx]] & 5) != 0 || typeTable[animTable3[anim][idx]] != 4; idx++)
                    ;
            } while (--pick >= 0);
            frameIndex = animTable3[anim][idx];
        }

        // The subtraction happens before the shift. The offset is reduced by 256 before squaring
        // so that tdx*tdx + tdy*tdy stays within int range.
        int tdx = Actor.targetXs[frameIndex] - posX >> 8;
        int tdy = Actor.targetYs[frameIndex] - posY >> 8;
        int dist;
        if ((dist = ResourceStore.integerSqrt(tdx * tdx + tdy * tdy)) > 0) {
            velX = (tdx << 8) / dist;
            velY = (tdy << 8) / dist;
        }
        posX += (int) ((long) angle * velX >> 8);
        // Math.abs makes the Y step non-negative, so this movement never decreases posY.
        posY += Math.abs((int) ((long) angle * velY >> 8));
        setHeading(velX, velY, speed);
        return true;
    }

    private void setHeading(int dx, int dy, int speed) {
        int angleIndex;
        // Rounds the angle, taken on a 2048-unit circle, to the nearest of speed sectors. Adding
        // half a sector (1024/speed) before the wrap does the rounding. Example: speed 8 and a
        // shifted angle of 2000 give (2000+128)&0x7FF = 80, then 80*8/2048 = 0, so it wraps to
        // sector 0.
        direction = ((angleIndex = ResourceStore.angleOf(dx, dy) << 3) + 1024 / speed & 0x7FF) * speed / 2048;
    }

    private void shootAtTarget(int dx, int dz, int spread, int speed, int level, boolean homing) {
        int startX = posX + dx;
        int baseY = posY;
        int startZ = posZ + dz;
        int tx;
        int ty;
        int tz;
        if (level < 2 && target != null) {
            // Blend shot between start and target for early-level targeting.
            int shift = level + 1;
            int mask = (1 << shift) - 1;
            tx = startX + mask * (anchorX + ResourceStore.randomRange(-spread, spread) + getLiftBias(target)) >> shift;
            ty = baseY + mask * (anchorY + ResourceStore.randomRange(-spread, spread)) >> shift;
            tz = anchorZ + 256;
            level = 0;
        } else if (target != null) {
            tx = anchorX + ResourceStore.randomRange(-spread, spread) + getLiftBias(target);
            ty = anchorY;
            tz = anchorZ + ResourceStore.randomRange(-spread, spread) + getCollisionRadius(target);
            if (target.kind == 20 && (globalFlags & 2) != 0) {
                // Force homing against this target kind.
                homing = true;
            }
        } else {
            tx = Actor.targetXs[refIndex] + ResourceStore.randomRange(-spread, spread);
            ty = Actor.targetYs[refIndex];
            tz = Actor.targetZs[refIndex] + ResourceStore.randomRange(-spread, spread);
        }
        createActor(startX, baseY, startZ, tx, ty, tz, target, 0, speed, level, homing);
        playEvent(0);
    }

    private int findGroundBelow(int limit) {
        Actor best = null;
        int bestY = -2560000;
        // Gravity (1024) is subtracted only after this search in updateAirborne, so the reach is
        // reduced by the coming fall. Adding the candidate's own velZ lets surfaces that move up
        // this tick still be caught.
        int cutoff = limit - (velZ + 1024);
        // The scan starts just past posY+512000 in the Y-sorted list and walks down until
        // posY-512000, so only actors within that Y window are tested.
        for (int idx = findFirstIndexAtHeight(posY + 512000 + 1); idx >= 0 && Game.sortedActors[idx].posY >= posY - 512000; idx--) {
            Actor cand;
            int surf;
            if (((cand = Game.sortedActors[idx]).kind == 0 || cand.kind == 10) && pointInRectXY(posX, posY, cand.bboxCoords) && (surf = computeSurfaceHeight(cand, posX, posY)) <= posZ + cutoff + cand.velZ && surf > bestY) {
                best = cand;
                bestY = surf;
            }
        }
        // platform becomes null and the result is -2560000 when nothing qualifies.
        platform = best;
        return bestY;
    }

    private int findTargetAbove(int limit) {
        Actor best = null;
        int bestY = -2560000;
        for (int idx = findFirstIndexAtHeight(posY + 512000 + 1); idx >= 0 && Game.sortedActors[idx].posY >= posY - 512000; idx--) {
            Actor cand;
            int surf;
            if ((cand = Game.sortedActors[idx]).kind == 0 && pointInRectXY(posX, posY, cand.bboxCoords) && (surf = computeSurfaceHeight(cand, posX, posY)) <= posZ + limit && surf > bestY) {
                best = cand;
                bestY = surf;
            }
        }
        platform = best;
        return bestY;
    }

    private static int computeSurfaceHeight(Actor actor, int x, int y) {
        if (actor == null) {
            // No actor: return invalid height.
            return -2560000;
        }
        switch (actor.kind) {
            case 0:
                // Terrain: altitude >= 0 uses a sloped edge stored in bboxCoords,
                // otherwise a sloped quad from params[0/1/2] and the half extents.
                if (actor.altitude >= 0) {
                    int[] box;
                    // Interpolates the height linearly in Y from (box[1], box[2]) to (box[4],
                    // box[5]). Example: y halfway between box[1] and box[4] gives t=128, so the
                    // height is midway between box[2] and box[5].
                    return (box = actor.bboxCoords)[2] + (int) ((long) (box[5] - box[2]) * (int) (((long) (y - box[1]) << 8) / (box[4] - box[1])) >> 8);
                } else {
                    int baseX = actor.params[0] << 8;
                    int baseW = actor.params[1] << 8;
                    int baseH = actor.params[2] << 8;
                    // Interpolation factor along Y (8.8 fixed-point)
                    int t = (int) (((long) (y - actor.posY + 2 * actor.halfHeight) << 8) / (2 * actor.halfHeight));
                    // Check if position is within terrain bounds
                    if (actor.posY >= y && actor.posY - 2 * actor.halfHeight <= y && actor.posX - actor.halfWidth + (int) ((long) (baseX - baseW) * t >> 8) <= x && actor.posX + actor.halfWidth + (int) ((long) (baseX + baseW) * t >> 8) >= x) {
                        // Return Z-coordinate: base height + interpolated offset
                        return actor.posZ + (int) ((long) baseH * t >> 8);
                    }
                    break;
                }
            case 10:
                // Object: return top of its collision box
                if ((itemFlags[actor.hitIndex] & 1025) == 0 && pointInRectXY(x, y, actor.bboxCoords)) {
                    return boxes[actor.hitIndex][5] + 1;
                }
                break;
            default:
                break;
        }
        return -2560000;
    }

    private static int maxSurfaceAt(int x, int y, int baseZ, int range) {
        int best = -2560000;
        for (int idx = findFirstIndexAtHeight(y + 512000 + 1); idx >= 0 && Game.sortedActors[idx].posY >= y - 512000; idx--) {
            Actor cand;
            int surf;
            if (((cand = Game.sortedActors[idx]).kind == 0 || cand.kind == 10) && pointInRectXY(x, y, cand.bboxCoords) && (surf = computeSurfaceHeight(cand, x, y)) <= baseZ + range && surf > best) {
                best = surf;
            }
        }
        return best;
    }

    private static Actor findObjectAt(int x, int y, int baseZ, int range) {
        int best = -2560000;
        Actor found = null;
        for (int idx = boxCount - 1; idx >= 0; idx--) {
            Actor cand;
            int top;
            if ((cand = actors[idx]).kind == 10 && (itemFlags[cand.hitIndex] & 1025) == 0 && pointInRectXY(x, y, cand.bboxCoords) && (top = boxes[cand.hitIndex][5] + 1) <= baseZ + range && top > best) {
                best = top;
                found = cand;
            }
        }
        return found;
    }

    private void updateAirborne() {
        // Check if currently jumping/in air (bit 12)
        if ((Actor.globalFlags & 4096) != 0) {
            // Update position based on velocity
            posX += velX;
            posY += velY;
            posZ += velZ;

            // Remember the previous ground height.
            int prevGround = groundY;

            // Find ground just below, slightly above feet.
            groundY = findGroundBelow(12160);

            // Apply gravity
            velZ -= 1024;

            // Check for high-speed fall conditions
            if (velZ < 0 && posZ + velZ * 4 + 10240 <= groundY) {
                Actor.globalFlags |= 8192; // Set flag 13
            }

            if (velZ < -5376) {
                Actor.globalFlags |= 16384; // Set flag 14
            }

            // Determine jump outcome based on landing level change
            if (groundY - prevGround > 5120) {
                // Landed on significantly higher ground
                if (groundY - posZ >= 5120 && groundY - posZ < 24320 && Math.abs(velY) < 5120) {
                    return;
                } else if (groundY - posZ < 5120 && groundY - posZ > 5120) {
                    // Bounce off side
                    velX = 0;
                    groundY = prevGround;
                    return;
                }
            } else if (posZ <= groundY) {
                // Consider landing check.
                posZ = groundY;

                // Clear jump info
                Actor.globalFlags &= ~0x7000;

                // Check for fall damage
                int abs;
                if ((abs = Math.abs(velZ)) > 9472) {
                    // Hard fall: apply damage
                    applyDamage(1200 * (abs - 9472) / 5888, platform);
                }
            }
        } else {
            // On ground: find the surface height
            // Ground contact case: fall through if no solid below.
            groundY = computeSurfaceHeight(platform, posX, posY);
            if (groundY == -2560000) {
                groundY = findGroundBelow(5120);
            }
            // Check if walked off edge, start falling
            if (posZ - groundY > 5120) {
                velX = facing == 0 ? 1792 : -1792;
                velY = 0;
                velZ = 0;
                // 20480 is 4096|16384, and -32769 is ~32768.
                Actor.globalFlags |= 20480; // Set jump + moving flags
                Actor.globalFlags &= -32769; // Clear flag 15
                return;
            }

            // Snap to ground
            posZ = groundY;
        }
    }

    private void startJump() {
        Actor self;
        int value;
        Actor self1;
        int value1;
        // Set horizontal velocity from facing direction.
        // Cardinal directions get speed 1 on an axis; diagonals get speed 1 on both
        switch (direction) {
            case 0:
                // East: move right
                velX = 1;
                self = this;
                value = 0;
                self.velY = value;
                break;
            case 1:
                // Northeast: move diagonally
                velX = 1;
                self = this;
                value = 1;
                self.velY = value;
                break;
            case 2:
                // North: move up
                velX = 0;
                self = this;
                value = 1;
                self.velY = value;
                break;
            case 3:
                // Northwest: move back diagonally
                velX = -1;
                self = this;
                value = 1;
                self.velY = value;
                break;
            case 4:
                // West: move left
                velX = -1;
                self = this;
                value = 0;
                self.velY = value;
                break;
            case 5:
                // Southwest: move diagonally back
                self1 = this;
                value1 = -1;
                self1.velX = value1;
                self = this;
                value = -1;
                self.velY = value;
                break;
            case 6:
                // South: move down
                self1 = this;
                value1 = 0;
                self1.velX = value1;
                self = this;
                value = -1;
                self.velY = value;
                break;
            case 7:
                // Southeast: move diagonally down
                self1 = this;
                value1 = 1;
                self1.velX = value1;
                self = this;
                value = -1;
                self.velY = value;
                break;
            default:
                break;
        }

        // Evaluate landing height ahead.
        int surface;
        // Probes 12800 ahead while velX/velY are still -1, 0 or 1, and takes surfaces up to
        // posZ+21760. Ground more than 5120 above posZ slows the jump to 1280; no surface
        // (-2560000) keeps 3840.
        int lowClearance = (surface = maxSurfaceAt(posX + velX * 12800, posY + velY * 12800, posZ - 2560, 24320)) - posZ > 5120 ? 1 : 0;

        // Scale horizontal speed based on clearance
        velX *= lowClearance != 0 ? 1280 : 3840;
        velY *= lowClearance != 0 ? 1280 : 3840;

        // Set upward velocity (little jump)
        velZ = 5376;

        // Set jump flag
        Actor.globalFlags |= 4096;
    }

    private static int getLiftBias(Actor actor) {
        switch (actor.kind) {
            case 3:
            case 50:
                return 0;
            case 6:
                return 0;
            case 20:
                return 0;
            case 22:
                return 0;
            case 100:
                return 0;
            case 101:
                return 0;
            case 102:
                return 0;
            case 103:
                return 0;
            case 104:
                return 0;
            case 105:
                if (actor.health > 700) {
                    // Only kind 105 gets a non-zero bias: health above 700 gives -56320, 400 to
                    // 700 gives +56320, and below 400 gives 0.
                    return -56320;
                } else if (actor.health < 400) {
                    return 0;
                } else {
                    return 56320;
                }
            case 106:
                return 0;
            default:
                return 0;
        }
    }

    private static int getCollisionRadius(Actor actor) {
        switch (actor.kind) {
            case 3:
                if ((Actor.globalFlags & 2) == 0) {
                    return 13568;
                } else {
                    return 9216;
                }
            case 6:
                return 0;
            case 8:
                return 9216;
            case 20:
                return 13568;
            case 22:
                return 13568;
            case 23:
                return 13568;
            case 50:
                return 13568;
            case 100:
                return 18688;
            case 101:
                if (actor.animId != 14 && actor.animId != 16 && actor.animId != 17) {
                    return 14848;
                } else {
                    return 2560;
                }
            case 102:
                return 26112;
            case 103:
                if (actor.animId != 23 && actor.animId != 28 && actor.animId != 29 && actor.animId != 30) {
                    return 14848;
                } else {
                    return 2560;
                }
            case 104:
                return 2560;
            case 105:
                if (actor.health > 700) {
                    return 55296;
                } else if (actor.health < 400) {
                    return 51200;
                } else {
                    return 55296;
                }
            case 106:
                return 10240;
            default:
                // Half the bounds height (bounds[1] to bounds[3]) is scaled by scale2.
                return (actor.bounds[3] - actor.bounds[1] >> 1) * actor.scale2;
        }
    }

    private static int[] getBoundsFor(Actor actor) {
        // Fixed bounds per actor kind.
        int[] box = new int[4];
        int[] alias;
        int index;
        int value;
        switch (actor.kind) {
            case 100:
                box[0] = -1;
                box[1] = -88;
                box[2] = 1;
                alias = box;
                index = 3;
                value = -86;
                break;
            case 101:
                box[0] = -1;
                box[1] = -84;
                box[2] = 1;
                alias = box;
                index = 3;
                value = -82;
                break;
            case 102:
                box[0] = -1;
                box[1] = -102;
                box[2] = 1;
                alias = box;
                index = 3;
                value = -100;
                break;
            case 103:
                box[0] = -1;
                box[1] = -84;
                box[2] = 1;
                alias = box;
                index = 3;
                value = -82;
                break;
            case 105:
                box[0] = 0;
                box[1] = -50;
                box[2] = 0;
                alias = box;
                index = 3;
                value = -50;
                break;
            default:
                box[0] = 0;
                box[1] = 0;
                box[2] = 0;
                alias = box;
                index = 3;
                value = 0;
                break;
        }
        alias[index] = value;
        return box;
    }

    private int collectCollisions(int x, int y, int z) {
        // Bits 17-19 are cleared first so that results from an earlier probe never carry over. Bit
        // 17 means blocked, and bits 18 and 19 copy slot flags 32 and 64.
        flags &= ~0xe0000;
        for (int idx = 0; idx < activeCount; idx++) {
            short slot = activeList[idx];
            short slotFlags;
            if (((slotFlags = unitFlags[slot]) & 1) == 0 && pointInBox(x, y, targetXs[slot] - (halfWidthTable[slot] << 8), targetYs[slot] - (halfHeightTable[slot] << 8), targetXs[slot] + (halfWidthTable[slot] << 8), targetYs[slot] + (halfHeightTable[slot] << 8))) {
                flags |= 131072;
                if ((slotFlags & 32) != 0) {
                    flags |= 262144;
                }
                if ((slotFlags & 64) != 0) {
                    flags |= 524288;
                }
            }
        }
        for (int idx = 0; idx < boxCount; idx++) {
            // The actor's own box (hitIndex) is skipped so that it never blocks itself.
            if ((itemFlags[idx] & 1025) == 0 && idx != hitIndex && pointInBoxRect(x, y, z, boxes[idx])) {
                flags |= 131072;
            }
        }
        return flags;
    }

    private void attachToGround(Actor ground) {
        // Find nearby ground if none is attached.
        if (this.platform == null && ground != null && ground.kind == 0) {
            // If we're above the given platform, search for a better one.
            if (posY > ground.posY) {
                Actor best = null;
                int bestCost = Integer.MAX_VALUE;
                // Walks upward in Y from the given ground and keeps the closest kind-0 actor by
                // distance(). The walk stops once a candidate exists and actors are more than
                // 512000 beyond posY.
                for (int idx = findFirstIndexAtHeight(ground.posY); idx < Game.actorCount; idx++) {
                    Actor cand;
                    int cost;
                    if ((cand = Game.sortedActors[idx]).kind == 0 && (cost = distance(cand)) < bestCost) {
                        best = cand;
                        bestCost = cost;
                    }
                    if (best != null && cand.posY - posY > 512000) {
                        break;
                    }
                }
                ground = best;
            }
            // Confirm the platform is valid.
            if (ground != null && ground.halfHeight > 0) {
                this.platform = ground;
                groundY = computeSurfaceHeight(this.platform, posX, posY);
            }
        }
        // Keep the actor inside the platform’s extents.
        if (this.platform != null && this.platform.halfHeight > 0) {
            int px = this.platform.params[0] << 8;
            int pw = this.platform.params[1] << 8;
            int t = (int) (((long) (posY - this.platform.posY + 2 * this.platform.halfHeight) << 8) / (2 * this.platform.halfHeight));
            // The allowed X range is inset 10240 from both edges at the current depth t. Clamping
            // applies only while velX does not already point back inside, so an actor moving
            // inward is not stopped.
            int lo = this.platform.posX - this.platform.halfWidth + (int) ((long) (px - pw) * t >> 8) + 10240;
            int hi = this.platform.posX + this.platform.halfWidth + (int) ((long) (px + pw) * t >> 8) - 10240;
            // Keep x inside the clamped range.
            if (posX < lo && velX <= 0) {
                posX = lo;
                velX = 0;
            }
            if (hi < posX && velX >= 0) {
                posX = hi;
                velX = 0;
            }
        }
    }

    /**
     * Relies on Game.sortedActors[0..actorCount) being sorted by ascending posY. On an exact match
     * it can stop at any equal entry, not necessarily the first.
     */
    private static int findFirstIndexAtHeight(int y) {
        Actor[] sorted = Game.sortedActors;
        int lo = 0;
        int hi = Game.actorCount - 1;
        // Binary search locates the first actor at or below the queried Y.
        search: while (true) {
            int end = hi;
            while (lo < end) {
                int mid = (lo + end) / 2;
                if (sorted[mid].posY > y) {
                    hi = mid;
                    continue search;
                } else if (sorted[mid].posY < y) {
                    lo = mid + 1;
                    continue;
                }
                end = mid;
                lo = mid;
            }
            return lo;
        }
    }

    private void playEvent(int event) {
        int hint;
        switch (event) {
            case 0:
                // Only event 0 is gated by camera distance; the other events show their hint
                // unconditionally.
                if (distanceTo(Game.camX, Game.camY, Game.camZ) < 422400) {
                    int hintId;
                    // trigger nearby hints based on actor type
                    switch (kind) {
                        case 100:
                        case 102:
                        case 104:
                            hintId = 15;
                            break;
                        case 101:
                        case 103:
                        case 106:
                            return;
                        case 105:
                            hintId = 16;
                            break;
                        default:
                            return;
                    }
                    Game.showHint(hintId);
                    return;
                }
                return;
            case 1:
                hint = player.kind == 22 ? 19 : 25;
                break;
            case 3:
            case 8:
            case 9:
                hint = 18;
                break;
            case 6:
                hint = player.kind == 23 ? 14 : 27;
                break;
            case 7:
            case 10:
                hint = 26;
                break;
            case 11:
                hint = 14;
                break;
            default:
                return;
        }
        Game.showHint(hint);
    }

    private boolean isOnScreen() {
        // The actor counts as on screen only inside a 400x240 area and with scale under 50.
        if (pointInBox(screenX, screenY, 0, 0, 400, 240) && scale < 50) {
            return true;
        }
        return false;
    }

    final void setMode(int mode) {
        state = mode;
        // Mode-specific parameter adjustments
        switch (mode) {
            case 0:
                targetIndex = -1;
                scale2 = 256;
                paused2 = true;
                return;
            case 1:
                if (getCarAt(targetIndex) != null) {
                    Actor car;
                    int carY = (car = getCarAt(targetIndex)).posZ + getCollisionRadius(car);
                    int dist = car.posY - Game.camY;
                    int screenPos;
                    // Projected screen position of the target
                    if ((screenPos = (Game.camZ - carY) * Game.projScale / dist + Game.projOffset) > 210) {
                        state = 0;
                    }
                }
                aimZ = 0;
                return;
            case 2:
                return;
            case 5:
                // Spawning: reset spawn position
                posX = 0;
                // The spawn Y is a table value converted to 8.8 units.
                posY = attackFrames[7][1] << 8;
                posZ = 12800;
                velZ = 0;
                velY = 0;
                velX = 0;
                break;
        }
    }
}
