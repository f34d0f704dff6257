import javax.microedition.lcdui.Graphics;

final class Actor {
    int flags;
    static int globalFlags;
    static SpriteSheet[] sheets;
    short sheetId = -1;
    short spriteState;
    short spriteFrame;
    short frameIndex;
    short spriteState2 = -1;
    short delay;
    int[] bounds;
    int[] auxBounds;
    int type;
    int posX;
    int posY;
    int posZ;
    int originX;
    int originY;
    int originZ;
    int dmgX;
    int dmgY;
    int dmgZ;
    int dmgSpin;
    int ivelY;
    int ivelZ;
    int despawnDepth;
    int aimX;
    int aimY;
    int aimZ;
    int depth;
    int screenX;
    int screenY;
    int scale;
    int fixedScale = 256;
    boolean active;
    boolean visible;
    int variant;
    int linkedIndex;
    int aggroRange;
    int timer;
    int node;
    Actor parent;
    int freeLink;
    int health;
    Actor child;
    int[][] points;
    int style;
    int color;
    static Actor player;
    static int lockCounter;
    static short[][] nodeGrid;
    static short[] nodeKinds;
    static byte[] nodeStates;
    static int[] nodeX;
    static int[] nodeY;
    static int[] nodeZ;
    static short[] nodeFlags;
    static short[][] nodeLinks;
    int age;
    static int tick;
    static int phase;
    static Actor[] actors = new Actor[400];

    private void attach(Actor parent, int sheetId, int anim, int posX, int posY, int posZ) {
        active = true;
        this.sheetId = (short) sheetId;
        setAnim(anim);
        if (parent == null) {
            this.posX = posX;
            this.posY = posY;
            this.posZ = posZ;
            // Only unparented actors are registered; a parented one is driven through its parent's
            // child link, which this overwrites.
            GameCanvas.registerActor(this);
        } else {
            this.posX = parent.posX;
            this.posY = parent.posY;
            this.posZ = parent.posZ;
            parent.child = this;
        }
        this.parent = parent;
        // A negative age keeps the marker in drawFollower hidden.
        age = -1;
    }

    final boolean updateFollower() {
        if (parent != null) {
            posX = parent.posX;
            posY = parent.posY;
            posZ = parent.posZ;
        }
        advanceFrame();
        age--;
        // Removal waits for both the animation to end and age to drop below 0. Attached followers
        // were never registered in attach, so only free ones are taken off the canvas list.
        if (isExpired() && age < 0) {
            if (parent == null) {
                GameCanvas.removeActor(this);
            }
            return true;
        }
        return false;
    }

    final void drawFollower() {
        visible = projectToScreen();
        if (visible) {
            sheets[sheetId].drawLayerScaled(spriteState, spriteFrame, scale, scale, screenX, screenY, flags, 0);
            if (age >= 0 && parent != null) {
                bounds = getCollisionBox(parent, 0);
                // marker rises above the parent's box, scaled with its size
                int lift = (10 * (int) ((long) parent.scale * Math.max(parent.fixedScale >> 1, 256) >> 8) >> 8) + 4;
                // The HUD sheet is shared, so its palette is restored right after drawing the
                // marker.
                int savedPalette = GameCanvas.hudActors[1].paletteIndex;
                GameCanvas.hudActors[1].paletteIndex = 1;
                // Adding age moves the marker up as age counts down to 0.
                GameCanvas.drawSpriteAt(45, 1, bounds[0] + bounds[2] >> 1, bounds[1] - lift - 25 + age, 33);
                GameCanvas.hudActors[1].paletteIndex = savedPalette;
            }
        }
    }

    private static Actor spawnShard(int x, int y, int z, int floor, int variant) {
        Actor shard = new Actor(-1, 66, -1, 0);
        shard.health = 20;
        shard.posX = x;
        shard.posY = y;
        shard.posZ = z;
        shard.dmgX = ResourceStore.randomRange(1536, 2048);
        shard.dmgY = ResourceStore.randomRange(-512, 512);
        shard.dmgZ = ResourceStore.randomRange(0, 1024);
        shard.despawnDepth = floor;
        shard.variant = variant;
        GameCanvas.registerActor(shard);
        return shard;
    }

    final void updateShard() {
        // Post-decrement lets a shard run 20 moving updates and be removed on the 21st, or earlier
        // once it drops below screen row 240.
        if (health-- > 0 && screenY <= 240) {
            if (posZ > despawnDepth) {
                // gravity, then air drag
                dmgZ -= 768;
                // Drag removes 25/256, about 10%, of each velocity component per update, after
                // gravity has been applied.
                dmgX -= (int) (dmgX * 25L >> 8);
                dmgY -= (int) (dmgY * 25L >> 8);
                dmgZ -= (int) (dmgZ * 25L >> 8);
                posX += dmgX;
                posY += dmgY;
                posZ += dmgZ;
                // Clamped to the floor; from then on posZ equals despawnDepth and the shard stays
                // still until its health runs out.
                if (posZ < despawnDepth) {
                    posZ = despawnDepth;
                }
            }
            return;
        }
        GameCanvas.removeActor(this);
    }

    final void drawShard(Graphics graphics) {
        if (projectToScreen()) {
            // Variants 1 to 3 draw a two-colour slanted stroke; any other variant draws nothing.
            switch (variant) {
                case 1:
                    graphics.setColor(1182474);
                    graphics.drawLine(screenX + 1, screenY - 2, screenX - 1, screenY + 2);
                    graphics.setColor(2760219);
                    graphics.drawLine(screenX + 2, screenY - 2, screenX, screenY + 2);
                    break;
                case 2:
                    graphics.setColor(1182474);
                    graphics.drawLine(screenX - 1, screenY - 2, screenX - 1, screenY + 2);
                    graphics.setColor(2760219);
                    graphics.drawLine(screenX, screenY - 2, screenX, screenY + 2);
                    break;
                case 3:
                    graphics.setColor(1182474);
                    graphics.drawLine(screenX - 1, screenY - 2, screenX + 1, screenY + 2);
                    graphics.setColor(2760219);
                    graphics.drawLine(screenX, screenY - 2, screenX + 2, screenY + 2);
                    break;
                default:
                    return;
            }
        }
    }

    private static void spawnExplosion(int x, int y, int z, int size, int anim, boolean withEffects) {
        Actor blast = new Actor(16, 61, -1, 0);
        blast.posX = x;
        blast.posY = y;
        blast.posZ = z;
        blast.fixedScale = size;
        blast.setAnim(anim);
        int playerDistance = blast.distanceToPoint(player.posX, player.posY, player.posZ);
        // Sound and shake happen only if the blast was actually registered. Within 102400 a sound
        // plays; up to 153600 cue 11, beyond it cue 13.
        if (GameCanvas.registerActor(blast) && withEffects) {
            if (playerDistance < 102400) {
                GameCanvas.playSound(11, 1, false, 0);
            } else {
                GameCanvas.playCue(playerDistance < 153600 ? 11 : 13);
            }
            int dy;
            // The depth must be at least 256 in front of the camera to keep the divisor clear of
            // zero, and inside the draw distance.
            if ((dy = y - GameCanvas.camY) >= 256 && dy <= GameCanvas.drawDistance << 8) {
                int sx = (x - GameCanvas.camX) * GameCanvas.FOCAL / dy + GameCanvas.SCREEN_CX;
                int sy = (GameCanvas.camZ - z) * GameCanvas.FOCAL / dy + GameCanvas.SCREEN_CY;
                // only shake when the blast is on screen
                if (sx >= 0 && sx < 400 && sy >= 0 && sy < 240) {
                    // Size 256 gives an amplitude of 12. The second value falls with distance: 18
                    // at distance 0, and 0 from about 87000 on.
                    GameCanvas.shakeScreen(12 * size >> 8, 92160 / (5120 + playerDistance));
                }
            }
        }
    }

    private static void spawnEffect(int x, int y, int z, int size, int sheet, int anim) {
        Actor effect = new Actor(sheet, 61, -1, 0);
        effect.posX = x;
        effect.posY = y;
        effect.posZ = z;
        effect.fixedScale = size;
        effect.setAnim(anim);
        GameCanvas.registerActor(effect);
    }

    final void updateEffect() {
        advanceFrame();
        if (isExpired()) {
            GameCanvas.removeActor(this);
        }
    }

    final void drawEffect() {
        // Sheet 55 is never drawn here.
        if (sheetId == 55) {
            return;
        }
        visible = projectToScreenLimited(GameCanvas.gameFlags);
        if (visible) {
            sheets[sheetId].paletteIndex = 0;
            // fixedScale is 8.8 fixed point, so 256 keeps the projected scale unchanged.
            sheets[sheetId].drawLayerScaled(spriteState, spriteFrame, (int) ((long) scale * fixedScale >> 8), (int) ((long) scale * fixedScale >> 8), screenX, screenY, flags, 0);
        }
    }

    private static void spawnTrail(int style, int x1, int y1, int z1, int x2, int y2, int z2) {
        Actor trail = new Actor(-1, 67, -1, 0);
        trail.style = style;
        // Style 1 is removed on its 101st update, other styles on their 3rd.
        trail.health = style == 1 ? 100 : 2;
        // The midpoint is taken as x1 + (x2 - x1) / 2 rather than a sum of both ends.
        trail.posX = x1 + (x2 - x1) / 2;
        trail.posY = y1 + (y2 - y1) / 2;
        trail.posZ = z1 + (z2 - z1) / 2;
        // The mask shows a 2048-step turn. Adding 512, a quarter turn, makes the strip width
        // perpendicular to the travel direction, and 512 - angle reads the cosine from the sine
        // table.
        int angle = (ResourceStore.atan2(x2 - x1, y2 - y1) << 3) + 512;
        short cos = ResourceStore.sinTable[512 - angle & 0x7ff];
        short sin = ResourceStore.sinTable[angle & 0x7ff];
        int halfX = 1280 * sin / 2048 >> 1;
        int halfY = 1280 * cos / 2048 >> 1;
        int offsetX = 0;
        int offsetY = 0;
        if (style == 1) {
            // style 1 draws two parallel strips
            offsetX = 7680 * sin / 2048 >> 1;
            offsetY = 7680 * cos / 2048 >> 1;
        }
        // Style 0 allocates 4 corners and style 1 allocates 8; drawTrail reads exactly those.
        trail.points = new int[4 << style][];
        trail.points[0] = new int[3];
        trail.points[0][0] = x1 + offsetX + halfX;
        trail.points[0][1] = y1 + offsetY + halfY;
        trail.points[0][2] = z1;
        trail.points[1] = new int[3];
        trail.points[1][0] = x1 + offsetX - halfX;
        trail.points[1][1] = y1 + offsetY - halfY;
        trail.points[1][2] = z1;
        trail.points[2] = new int[3];
        trail.points[2][0] = x2 + offsetX + halfX;
        trail.points[2][1] = y2 + offsetY + halfY;
        trail.points[2][2] = z2;
        trail.points[3] = new int[3];
        trail.points[3][0] = x2 + offsetX - halfX;
        trail.points[3][1] = y2 + offsetY - halfY;
        trail.points[3][2] = z2;
        if (style == 1) {
            trail.points[4] = new int[3];
            trail.points[4][0] = x1 - offsetX + halfX;
            trail.points[4][1] = y1 - offsetY + halfY;
            trail.points[4][2] = z1;
            trail.points[5] = new int[3];
            trail.points[5][0] = x1 - offsetX - halfX;
            trail.points[5][1] = y1 - offsetY - halfY;
            trail.points[5][2] = z1;
            trail.points[6] = new int[3];
            trail.points[6][0] = x2 - offsetX + halfX;
            trail.points[6][1] = y2 - offsetY + halfY;
            trail.points[6][2] = z2;
            trail.points[7] = new int[3];
            trail.points[7][0] = x2 - offsetX - halfX;
            trail.points[7][1] = y2 - offsetY - halfY;
            trail.points[7][2] = z2;
        }
        GameCanvas.registerActor(trail);
    }

    final void updateTrail() {
        if (health-- <= 0) {
            GameCanvas.removeActor(this);
            return;
        }
    }

    final void drawTrail(Graphics graphics) {
        graphics.setColor(4078907);
        // Every corner's depth is used as a divisor and must differ from camY.
        int x0 = (points[0][0] - GameCanvas.camX) * GameCanvas.FOCAL / (points[0][1] - GameCanvas.camY) + GameCanvas.SCREEN_CX;
        int x1 = (points[1][0] - GameCanvas.camX) * GameCanvas.FOCAL / (points[1][1] - GameCanvas.camY) + GameCanvas.SCREEN_CX;
        int x2 = (points[2][0] - GameCanvas.camX) * GameCanvas.FOCAL / (points[2][1] - GameCanvas.camY) + GameCanvas.SCREEN_CX;
        int x3 = (points[3][0] - GameCanvas.camX) * GameCanvas.FOCAL / (points[3][1] - GameCanvas.camY) + GameCanvas.SCREEN_CX;
        int y0 = (GameCanvas.camZ - points[0][2]) * GameCanvas.FOCAL / (points[0][1] - GameCanvas.camY) + GameCanvas.SCREEN_CY;
        int y1 = (GameCanvas.camZ - points[1][2]) * GameCanvas.FOCAL / (points[1][1] - GameCanvas.camY) + GameCanvas.SCREEN_CY;
        int y2 = (GameCanvas.camZ - points[2][2]) * GameCanvas.FOCAL / (points[2][1] - GameCanvas.camY) + GameCanvas.SCREEN_CY;
        int y3 = (GameCanvas.camZ - points[3][2]) * GameCanvas.FOCAL / (points[3][1] - GameCanvas.camY) + GameCanvas.SCREEN_CY;
        // The two triangles 0-1-2 and 1-2-3 together fill the quad.
        graphics.fillTriangle(x0, y0, x1, y1, x2, y2);
        graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
        if (style == 1) {
            int x4 = (points[4][0] - GameCanvas.camX) * GameCanvas.FOCAL / (points[4][1] - GameCanvas.camY) + GameCanvas.SCREEN_CX;
            int x5 = (points[5][0] - GameCanvas.camX) * GameCanvas.FOCAL / (points[5][1] - GameCanvas.camY) + GameCanvas.SCREEN_CX;
            int x6 = (points[6][0] - GameCanvas.camX) * GameCanvas.FOCAL / (points[6][1] - GameCanvas.camY) + GameCanvas.SCREEN_CX;
            int x7 = (points[7][0] - GameCanvas.camX) * GameCanvas.FOCAL / (points[7][1] - GameCanvas.camY) + GameCanvas.SCREEN_CX;
            int y4 = (GameCanvas.camZ - points[4][2]) * GameCanvas.FOCAL / (points[4][1] - GameCanvas.camY) + GameCanvas.SCREEN_CY;
            int y5 = (GameCanvas.camZ - points[5][2]) * GameCanvas.FOCAL / (points[5][1] - GameCanvas.camY) + GameCanvas.SCREEN_CY;
            int y6 = (GameCanvas.camZ - points[6][2]) * GameCanvas.FOCAL / (points[6][1] - GameCanvas.camY) + GameCanvas.SCREEN_CY;
            int y7 = (GameCanvas.camZ - points[7][2]) * GameCanvas.FOCAL / (points[7][1] - GameCanvas.camY) + GameCanvas.SCREEN_CY;
            graphics.fillTriangle(x4, y4, x5, y5, x6, y6);
            graphics.fillTriangle(x5, y5, x6, y6, x7, y7);
        }
    }

    private static void spawnTracers(int count, int x1, int y1, int z1, int x2, int y2, int z2, int frame) {
        Actor tracers = new Actor(-1, 68, -1, 0);
        tracers.health = 2;
        tracers.color = GameCanvas.blendColor(930416, 14417407, ResourceStore.randomRange(0, 255));
        int dx = x2 - x1;
        int dy = y2 - y1;
        int dz = z2 - z1;
        // Lines start five deltas behind the first point. The extension past the second point is
        // dropped entirely after frame 54.
        int startX = x1 - dx * 5;
        int startY = y1 - dy * 5;
        int startZ = z1 - dz * 5;
        if (frame > 54) {
            dz = 0;
            dy = 0;
            dx = 0;
        } else if (frame > 19) {
            dx = lerp(0, dx, 13824, frame, 19);
            dy = lerp(0, dy, 13824, frame, 19);
            dz = lerp(0, dz, 13824, frame, 19);
        }
        int endX = x2 + dx;
        int endY = y2 + dy;
        int endZ = z2 + dz;
        tracers.points = new int[count << 1][];
        for (int index = 0; index < tracers.points.length; index += 2) {
            // Both ends of a pair share one spread, so each line is the base line shifted sideways
            // and upwards.
            int spreadX = ResourceStore.randomRange(-25600, 25600);
            int spreadZ = ResourceStore.randomRange(0, 76800);
            tracers.points[index] = new int[3];
            tracers.points[index][0] = startX + spreadX;
            tracers.points[index][1] = startY;
            tracers.points[index][2] = startZ + spreadZ;
            tracers.points[index + 1] = new int[3];
            tracers.points[index + 1][0] = endX + spreadX;
            tracers.points[index + 1][1] = endY;
            tracers.points[index + 1][2] = endZ + spreadZ;
        }
        GameCanvas.registerActor(tracers);
    }

    final void updateTracers() {
        if (health-- <= 0) {
            GameCanvas.removeActor(this);
            return;
        }
        // Tracers follow the player every update, so the drawn lines move with the player.
        posX = player.posX;
        posY = player.posY;
        posZ = player.posZ;
    }

    final void drawTracers(Graphics graphics) {
        for (int index = 0; index < points.length; index += 2) {
            // Pairs with an end at the camera depth are skipped, since that depth is the divisor.
            if (points[index][1] != GameCanvas.camY && points[index + 1][1] != GameCanvas.camY) {
                int x0 = (points[index][0] - GameCanvas.camX) * GameCanvas.FOCAL / (points[index][1] - GameCanvas.camY) + GameCanvas.SCREEN_CX;
                int x1 = (points[index + 1][0] - GameCanvas.camX) * GameCanvas.FOCAL / (points[index + 1][1] - GameCanvas.camY) + GameCanvas.SCREEN_CX;
                int y0 = (GameCanvas.camZ - points[index][2]) * GameCanvas.FOCAL / (points[index][1] - GameCanvas.camY) + GameCanvas.SCREEN_CY;
                int y1 = (GameCanvas.camZ - points[index + 1][2]) * GameCanvas.FOCAL / (points[index + 1][1] - GameCanvas.camY) + GameCanvas.SCREEN_CY;
                graphics.setColor(color);
                graphics.drawLine(x0, y0, x1, y1);
            }
        }
    }

    // Fills out with a jagged path towards the target, jitter shrinking near the end.
    private static void buildBolt(int[] out, int offset, int segments, int x, int y, int targetX, int targetY) {
        // Walks step from segments-1 down to 0 and moves 1/(step+1) of the remaining gap each
        // time, so the last step (divisor 1, jitter 0) lands exactly on the target. The start
        // point itself is never written. out needs 2*segments free slots from offset. With 40
        // segments the first jitter is (39<<8)/40 = 249.
        for (int step = segments - 1; step >= 0; step--) {
            int jitter = (step << 8) / segments;
            x += (targetX - x + ResourceStore.randomRange(-jitter, jitter)) / (step + 1);
            y += (targetY - y + ResourceStore.randomRange(-jitter, jitter)) / (step + 1);
            out[offset++] = x;
            out[offset++] = y;
        }
    }

    static void spawnLightning(int startY, int endY) {
        Actor bolt = new Actor(-1, 69, -1, 0);
        bolt.timer = 1;
        bolt.points = new int[1][];
        // 80 slots hold 40 x,y pairs, matching the 40 segments passed to buildBolt.
        bolt.points[0] = new int[80];
        buildBolt(bolt.points[0], 0, 40, ResourceStore.randomRange(20, 380), startY, ResourceStore.randomRange(20, 380), endY);
        bolt.posY = player.posY + (GameCanvas.drawDistance << 8);
        GameCanvas.registerActor(bolt);
    }

    final void drawLightning(Graphics graphics) {
        graphics.setColor(16777215);
        // Starts at 76 so that index+3 reaches the last slot, 79; this draws 39 segments through
        // 40 points.
        for (int index = 76; index >= 0; index -= 2) {
            graphics.drawLine(points[0][index], points[0][index + 1], points[0][index + 2], points[0][index + 3]);
        }
    }

    final void updateLightning() {
        if (timer-- <= 0) {
            GameCanvas.removeActor(this);
        }
    }

    static void spawnRain() {
        Actor rain = new Actor(-1, 70, -1, 0);
        rain.posY = player.posY;
        GameCanvas.registerActor(rain);
    }

    static void drawRain(Graphics graphics) {
        // Drops are random each frame and never stored, so rain keeps no state between frames.
        for (int drop = 99; drop >= 0; drop--) {
            int x = ResourceStore.randomRange(0, 400);
            int y = ResourceStore.randomRange(0, 240);
            graphics.setColor(GameCanvas.blendColor(3432573, 6340863, ResourceStore.randomRange(0, 256)));
            graphics.drawLine(x, y, x - 4, y + 10);
        }
    }

    private static int length3(int x, int y, int z) {
        // Each square is divided by 256 before summing, so the root is a sixteenth of the distance
        // and <<4 restores the scale, dropping the low four bits. A distance of 1600 gives 10000,
        // root 100, back to 1600. The same scaling is used by every distance helper below.
        long sum = ((long) x * x >> 8) + ((long) y * y >> 8) + ((long) z * z >> 8);
        return ResourceStore.sqrt(sum) << 4;
    }

    // Squared planar distance, clamped to the int range.
    private int distanceSq2D(Actor other) {
        // This is the squared planar distance divided by 256, not the true square, so thresholds
        // compared with it must use the same scale.
        long sum = ((long) (posX - other.posX) * (posX - other.posX) >> 8) + ((long) (posY - other.posY) * (posY - other.posY) >> 8);
        if (sum > 2147483647L) {
            return Integer.MAX_VALUE;
        }
        if (sum < -2147483648L) {
            return Integer.MIN_VALUE;
        }
        return (int) sum;
    }

    private int distanceTo(Actor other) {
        long sum = ((long) (posX - other.posX) * (posX - other.posX) >> 8) + ((long) (posY - other.posY) * (posY - other.posY) >> 8)
                + ((long) (posZ - other.posZ) * (posZ - other.posZ) >> 8);
        return ResourceStore.sqrt(sum) << 4;
    }

    private int distanceToOffset(Actor other, int offsetX, int offsetY, int offsetZ) {
        long sum = ((long) (posX - other.posX - offsetX) * (posX - other.posX - offsetX) >> 8)
                + ((long) (posY - other.posY - offsetY) * (posY - other.posY - offsetY) >> 8)
                + ((long) (posZ - other.posZ - offsetZ) * (posZ - other.posZ - offsetZ) >> 8);
        return ResourceStore.sqrt(sum) << 4;
    }

    private int distanceTo2D(Actor other) {
        long sum = ((long) (posX - other.posX) * (posX - other.posX) >> 8) + ((long) (posY - other.posY) * (posY - other.posY) >> 8);
        return ResourceStore.sqrt(sum) << 4;
    }

    private int distanceToPoint(int x, int y, int z) {
        long sum = ((long) (posX - x) * (posX - x) >> 8) + ((long) (posY - y) * (posY - y) >> 8)
                + ((long) (posZ - z) * (posZ - z) >> 8);
        return ResourceStore.sqrt(sum) << 4;
    }

    private int distanceToNode(int nodeIndex) {
        long sum = ((long) (posX - originX - nodeX[nodeIndex]) * (posX - originX - nodeX[nodeIndex]) >> 8)
                + ((long) (posY - originY - nodeY[nodeIndex]) * (posY - originY - nodeY[nodeIndex]) >> 8)
                + ((long) (posZ - originZ - nodeZ[nodeIndex]) * (posZ - originZ - nodeZ[nodeIndex]) >> 8);
        return ResourceStore.sqrt(sum) << 4;
    }

    private int distanceToNode2D(int nodeIndex) {
        long sum = ((long) (posX - originX - nodeX[nodeIndex]) * (posX - originX - nodeX[nodeIndex]) >> 8)
                + ((long) (posY - originY - nodeY[nodeIndex]) * (posY - originY - nodeY[nodeIndex]) >> 8);
        return ResourceStore.sqrt(sum) << 4;
    }

    static int lerp(int from, int to, int start, int value, int end) {
        // Maps value from start..end onto from..to with truncating integer division. end must
        // differ from start, and the product is formed in int, so large spans can overflow.
        return from + (to - from) * (value - start) / (end - start);
    }

    private boolean hasOpenExit() {
        int length = nodeLinks[node].length;
        for (int index = 0; index < length; index++) {
            // An exit is a linked node of kind 4 whose flag bits 1 and 4 are both clear.
            if ((nodeFlags[nodeLinks[node][index]] & 5) == 0 && nodeKinds[nodeLinks[node][index]] == 4) {
                return true;
            }
        }
        return false;
    }

    private int findFreeLink() {
        for (int index = 0; index < nodeLinks[node].length; index++) {
            // Returns the first linked node of kind 6 with flag bit 1 clear, or -1 if none.
            if (nodeKinds[nodeLinks[node][index]] == 6 && (nodeFlags[nodeLinks[node][index]] & 1) == 0) {
                return nodeLinks[node][index];
            }
        }
        return -1;
    }

    private void acquireTarget() {
        parent = null;
        int playerDistance;
        // freeLink here still holds the previous call's result, since it is refreshed only at the
        // end of this method.
        if ((flags & 0xc00) == 0 && (playerDistance = distanceTo(player)) < aggroRange && (isAimAssisted() || freeLink < 0)
                && (type == 108 || posY > player.posY) && screenX > 0 && screenX < 400 && screenY > 0 && posY > player.posY) {
            parent = player;
            if (isAimAssisted()) {
                // smooth the aim point towards the player
                if (aimX == 0 && aimY == 0 && aimZ == 0) {
                    aimX = parent.posX;
                    aimY = parent.posY;
                    aimZ = parent.posZ;
                } else {
                    aimX = parent.posX + aimX >> 1;
                    aimY = parent.posY + aimY >> 1;
                    aimZ = parent.posZ + aimZ >> 1;
                }
                lockCounter = 0;
            } else if (parent.linkedIndex >= 0 && (globalFlags & 2) != 0) {
                aimY = parent.posY;
                if (aimX == 0 && aimY == 0) {
                    aimX = parent.posX;
                    aimZ = parent.posZ;
                }
                parent = actors[parent.linkedIndex];
            }
        }
        // With no target the aim is zeroed, so the next lock starts from the target's exact
        // position.
        if (parent == null) {
            aimX = 0;
            aimY = 0;
            aimZ = 0;
        }
        freeLink = findFreeLink();
    }

    private boolean isWithin(Actor other, int range) {
        if (distanceTo(other) < range) {
            return true;
        }
        return false;
    }

    private Actor findNearestTarget(int range) {
        Actor nearest = null;
        int nearestDistance = Integer.MAX_VALUE;
        for (int index = 0; index < GameCanvas.actorCount; index++) {
            Actor candidate;
            int candidateDistance;
            // A candidate needs a flag from 0x220 and its box must reach rows 0..240. Range is
            // inclusive, and on a tie the earlier actor in the list is kept. bounds must be set on
            // every such candidate.
            if ((candidate = GameCanvas.actorList[index]) != null && candidate.active && candidate.health > 0 && (candidate.flags & 0x220) != 0
                    && candidate.screenY + (candidate.bounds[1] * candidate.scale >> 8) < 240 && candidate.screenY + (candidate.bounds[3] * candidate.scale >> 8) > 0
                    && (candidateDistance = distanceTo(candidate)) <= range && candidateDistance < nearestDistance) {
                nearest = candidate;
                nearestDistance = candidateDistance;
            }
        }
        return nearest;
    }
}
