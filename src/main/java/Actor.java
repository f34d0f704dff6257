final class Actor {
    int flags;
    static int globalCounter;
    static SpriteSheet[] spriteSheets;
    short spriteId = -1;
    short animation;
    short frame;
    short frameTimer;
    short secondarySpriteId = -1;
    short secondaryAnimation;
    short secondaryFrame;
    short secondaryFrameTimer;
    byte variant;
    int[] rect;
    int[] bounds;
    int linkId;
    int type;
    int posX;
    int posY;
    int posZ;
    int offsetX;
    int offsetY;
    int offsetZ;
    int spread;
    int velX;
    int velY;
    int velZ;
    int range;
    int timer;
    int subTimer;
    int targetX;
    int targetY;
    int targetZ;
    int dirX;
    int dirY;
    int dirZ;
    int halfWidth;
    int halfDepth;
    int halfHeight;
    int angle;
    int targetAngle;
    int turnSpeed;
    int fixedScale = 256;
    int spawnFlags;
    short[] params;
    boolean active;
    boolean enabled;
    int subState;
    int targetIndex;
    int bombTargetSpawn;
    int hitTimer;
    int team;
    int mode;
    int collisionSlot;
    int sightRange;
    int actionParam;
    int spawnIndex;
    int homeIndex;
    int sourceIndex;
    Actor owner;
    int linkSlot;
    int health;
    int maxHealth;
    static Actor lastActor;
    Actor target;
    int[][] path;
    int pathIndex;
    int pathLength;
    static boolean frozen;
    static int cooldown;
    static int chargeLimit;
    static Actor player;
    Actor platform;
    static int groundY;
    static int aggroTimer;
    static int playerKind;
    static int playerScore;
    static int lives = 1;
    static short playerTimer;
    static boolean playerHurt;
    static int stageIndex;
    static int stageCount;
    static short[] itemIds;
    static short[][] inventory;
    static boolean introShown = false;
    static boolean tutorialShown = false;
    static boolean stageCleared = false;
    static int killCount;
    static int spawnCount;
    static short[] spawnTypes;
    static byte[] spawnTargets;
    static byte[] spawnLinkIds;
    static int[] spawnX;
    static int[] spawnY;
    static int[] spawnZ;
    static short[] spawnFlagTable;
    static short[] spawnHalfWidth;
    static short[] spawnHalfDepth;
    static short[][] spawnParams;
    static short[][] spawnExtras;
    static boolean alarm = true;
    static int tickCount;
    static int idleInput;
    static int inactiveCount;
    int animCounter;
    int frameIdx2;
    boolean flipped;
    // per unit kind: nine rows of six values
    static final short[][] unitStats = {{15, 800, 30, 9, 2, 1}, {60, 800, 10, 9, 8, 1}, {200, 1600, 1, 0, 20, 3},
            {0, 800, 1, 0, 4, 1}, {10, 1200, 100, 9, 1, 6}, {15, 1200, 200, 1, 1, 6}, {200, 100, 1, 9, 1, 7},
            {10, 1650, 200, 1, 1, 6}, {100, 1500, 200, 1, 1, 11}};
    static final short[][] unitStatsMid = {{10, 800, 30, 9, 2, 1}, {20, 800, 10, 9, 4, 1}, {200, 1600, 1, 15, 20, 3},
            {0, 800, 1, 0, 4, 1}, {8, 800, 50, 9, 1, 1}, {10, 1200, 200, 1, 1, 6}, {200, 100, 1, 9, 1, 7},
            {8, 1650, 200, 1, 1, 6}, {100, 1500, 200, 1, 1, 11}};
    static final short[][] unitStatsLow = {{8, 800, 30, 9, 2, 1}, {15, 800, 10, 9, 4, 1}, {200, 1600, 1, 15, 20, 3},
            {0, 800, 1, 0, 4, 1}, {5, 800, 50, 9, 1, 1}, {8, 1200, 200, 1, 1, 6}, {200, 100, 1, 9, 1, 7},
            {5, 1650, 200, 1, 1, 6}, {50, 1500, 200, 1, 1, 11}};
    /**
     * Starts at the full table, and unitStatsMid and unitStatsLow share its nine-by-six shape so
     * either can take its place.
     */
    static short[][] currentUnitStats = unitStats;
    static final byte[] unitFlags = {0, 0, 1, 0, 1, 0, 0, 0, 0};
    int movSpeed;
    int power;
    int charge;
    boolean charging;
    int chargeTimer;
    static int frameCounter;
    static int updateCounter;
    static short[] prevActiveSlots = new short[50];
    static int prevActiveCount;
    static short[] activeSlots = new short[50];
    static int[] selectedSlots = new int[50];
    static int selectedCount;
    static boolean selectionLocked;
    static int selectionIndex;
    static Actor selectedActor;
    static int cameraX;
    static int cameraY;
    static int cameraTargetX;
    static int cameraTargetY;
    /**
     * Numbers the eight neighbour cells 0 to 7 clockwise from the top middle, with -1 for the
     * centre. The three grids below share this 3 by 3 shape.
     */
    static int[][] directionGrid = {{7, 0, 1}, {6, -1, 2}, {5, 4, 3}};
    static int[][] dirOffsetX = {{30, 0, -30}, {25, 0, -25}, {30, 0, -30}};
    static int[][] dirOffsetY = {{0, 24, 0}, {0, -30, 0}, {0, -20, 0}};
    static int[][] dirFrames = {{20, 17, 24}, {6, 33, 10}, {36, 33, 40}};
    static int drawCount;
    static int drawStart;
    static int drawEnd;
    static short[] drawOrder = new short[200];
    static int collisionCount;
    /**
     * These three arrays are parallel and indexed by the same collision slot, up to 400 slots.
     */
    static int[][] collisionBoxes = new int[400][];
    static short[] collisionFlags = new short[400];
    static Actor[] collisionOwners = new Actor[400];
    static int freeSlotCount;
    static short[] freeSlots = new short[300];
    static int spawnTotal;
    static short[][] levelGrid;
    static short[][][] levelLayers;
    short[] customBounds;
    int targetSpawn;
    int linkTimer;
    boolean linked;
    static short[][] animFrames;
    static short[][] animDurations;
    static short[][] frameRects;
    static short[][] frameOffsets;
    static short[][] hitBoxes;
    static short[][] attackBoxes;
    static short[][][] spriteParts;
    static short[][] palettes;
    static short[] soundIds;
    static Actor[] actorPool;
    static short[] poolIds;
    static int focusIndex = -1;
    static boolean focusLocked;
    int sortKey;

    Actor(int sprite, int type, int index, int spreadTiles) {
        this.flags = 0;
        this.spriteId = (short) sprite;
        this.type = type;
        this.rect = new int[4];
        // The box holds min X, Y and Z in slots 0 to 2 and max X, Y and Z in slots 3 to 5.
        this.bounds = new int[6];
        this.active = true;
        this.enabled = true;
        this.collisionSlot = -1;
        this.linkSlot = -1;
        this.spawnIndex = index;
        this.homeIndex = index;
        this.sourceIndex = index;
        this.targetSpawn = -1;
        this.targetIndex = -1;
        this.team = -1;
        this.mode = -1;
        this.sightRange = 0;
        // Converts to the 8-bit fixed point used for positions, so 3 becomes 768.
        this.spread = spreadTiles << 8;
        // Actors with a negative index skip every spawn table, so params stays null. Types 7, 8, 0
        // and 9 read params, and case 9, types 100 and 105, and writeState index spawnFlagTable,
        // so these types need a real spawn index.
        if (this.spawnIndex >= 0) {
            if (this.type == 8) {
                // Spawn targets are stored as bytes, and -1 means none. The & 0xff reads the rest
                // as 0..255, so a stored -56 gives target 200, and 255 cannot be used as a target.
                this.bombTargetSpawn = spawnTargets[this.spawnIndex] == -1 ? -1 : spawnTargets[this.spawnIndex] & 0xff;
            } else {
                this.targetSpawn = spawnTargets[this.spawnIndex] == -1 ? -1 : spawnTargets[this.spawnIndex] & 0xff;
            }
            // Link ids follow the same rule as spawn targets: -1 means none, and other values are
            // read as unsigned.
            this.linkId = spawnLinkIds[this.spawnIndex] == -1 ? -1 : spawnLinkIds[this.spawnIndex] & 0xff;
            // Type 104 sits exactly on its spawn point with no scatter.
            if (this.type == 104) {
                this.offsetZ = 0;
                this.offsetY = 0;
                this.offsetX = 0;
            } else {
                // The actor lands at a random offset of up to about half the spread either side of
                // its spawn point, in X and Y only.
                this.offsetX = NetCodes.randomRange(-this.spread / 2, this.spread / 2);
                this.offsetY = NetCodes.randomRange(-this.spread / 2, this.spread / 2);
                this.offsetZ = 0;
            }
            this.posX = spawnX[this.spawnIndex] + this.offsetX;
            this.posY = spawnY[this.spawnIndex] + this.offsetY;
            this.posZ = spawnZ[this.spawnIndex] + this.offsetZ;
            this.spawnFlags = spawnFlagTable[this.spawnIndex];
            // Spawn half sizes are whole units, and the shift puts them in position units, so 10
            // becomes 2560.
            this.halfWidth = spawnHalfWidth[this.spawnIndex] << 8;
            this.halfDepth = spawnHalfDepth[this.spawnIndex] << 8;
            // params is the spawn table's own array, not a copy, so any write through it changes
            // spawnParams for this spawn.
            this.params = spawnParams[this.spawnIndex];
            // Spawn flag bit 0 makes the actor start inactive.
            this.active = (spawnFlagTable[this.spawnIndex] & 1) == 0;
            if (this.type == 4) {
                // Marks this spawn entry with bit 2 in the shared flag table, not on the actor.
                spawnFlagTable[this.spawnIndex] = (short) (spawnFlagTable[this.spawnIndex] | 4);
            }
        }
        switch (this.type) {
            default:
                if (this.spriteId == 40) {
                    this.subState = -1;
                }
                break;
            case 7:
                this.spriteId = this.params[0];
                this.setAnimation(this.params[1]);
                this.fixedScale = this.params[3];
                if (this.spriteId == 20 && this.animation == 0) {
                    this.health = 3000;
                    this.maxHealth = 3000;
                }
                if (this.spriteId == 10) {
                    this.targetZ = findGroundZ(this.posX, this.posY, this.posZ, 256);
                } else {
                    // -2560000 marks "no ground height"
                    this.targetZ = -2560000;
                }
                break;
            case 8:
                // Health is read from params[0] before spriteId is replaced by params[2].
                this.maxHealth = this.health = this.params[0];
                if (this.spriteId == 20 && this.animation == 0) {
                    this.health = 3000;
                    this.maxHealth = 3000;
                }
                this.spriteId = this.params[2];
                this.setAnimation(this.params[3]);
                // A negative health from params sets actor flag 0x200.
                if (this.maxHealth < 0) {
                    this.flags |= 0x200;
                }
                // Turns params[1] from a percentage into an absolute health value once health is
                // final: maxHealth 200 with params[1] 25 gives 50, rounding toward zero. The
                // result lands in the shared spawnParams entry.
                this.params[1] = (short) (this.maxHealth * this.params[1] / 100);
                this.team = this.params[5];
                this.computeBounds();
                // player is read here, in case 50 and in case 106 without a null check, so it must
                // be assigned before such actors are built. The null check at the end of the
                // constructor covers only that last step.
                switch (player.type) {
                    case 20:
                    case 22:
                        // For player kinds 20 and 22, the box is made at least 5125 deep in Y and
                        // flattened to Z 0.
                        if (this.bounds[4] - this.bounds[1] < 5125) {
                            this.bounds[4] = this.bounds[1] + 5125;
                        }
                        this.bounds[5] = 0;
                        this.bounds[2] = 0;
                        break;
                    case 23:
                        // For player kind 23, the box grows 5120 both ways in Z. The actor and its
                        // box then drop together onto ground found within 128000, so the box keeps
                        // its place relative to posZ. -2560000 means no ground was found.
                        this.bounds[2] -= 5120;
                        this.bounds[5] += 5120;
                        int groundZ = findGroundZ(this.posX, this.posY, this.posZ, 128000);
                        if (groundZ != -2560000) {
                            int shiftZ = groundZ - this.posZ;
                            this.posZ = groundZ;
                            this.bounds[2] += shiftZ;
                            this.bounds[5] += shiftZ;
                        }
                        break;
                    default:
                        break;
                }
                // The slot is taken only after the bounds are final, so the registered box
                // includes the adjustments above.
                this.collisionSlot = allocCollisionSlot();
                this.setCollisionBox(this.bounds);
                this.fixedScale = 256;
                // Spawn flag bits 0x10 and 0x20 become collision flags 2 and 8, and bit 0x40
                // becomes actor flag 0x20.
                if ((this.spawnFlags & 0x10) != 0) {
                    collisionFlags[this.collisionSlot] = (short) (collisionFlags[this.collisionSlot] | 2);
                }
                if ((this.spawnFlags & 0x20) != 0) {
                    collisionFlags[this.collisionSlot] = (short) (collisionFlags[this.collisionSlot] | 8);
                }
                if ((this.spawnFlags & 0x40) != 0) {
                    this.flags |= 0x20;
                }
                if (GameUtil.checkFlag(40, this.linkId)) {
                    this.flags |= 0x800;
                }
                break;
            case 0:
                // A linked actor takes its box from computeBounds and keeps no half size of its
                // own.
                if (this.linkId >= 0) {
                    computeBounds();
                    this.halfDepth = 0;
                    this.halfWidth = 0;
                } else {
                    // With spawn bit 0 clear, params[0] moves the X box and params[1] widens it on
                    // each side, while min and max keep the unshifted box inside. Example: at posX
                    // 0 with half width 256, shift 512 and extend 256, X runs from -256 to 1024.
                    // In Z the box spans posZ and posZ plus params[2], whichever way the shift
                    // points.
                    if ((this.spawnFlags & 1) == 0) {
                        int shiftX = this.params[0] << 8;
                        int extendX = this.params[1] << 8;
                        int shiftZ = this.params[2] << 8;
                        this.bounds[0] = Math.min((this.posX - this.halfWidth) + shiftX - extendX, this.posX - this.halfWidth);
                        this.bounds[3] = Math.max((this.posX + this.halfWidth) + shiftX + extendX, this.posX + this.halfWidth);
                        this.bounds[1] = this.posY - this.halfDepth;
                        this.bounds[4] = this.posY + this.halfDepth;
                        this.bounds[2] = Math.min(this.posZ + shiftZ, this.posZ);
                        this.bounds[5] = Math.max(this.posZ + shiftZ, this.posZ);
                    } else {
                        this.bounds[0] = this.posX - this.halfWidth;
                        this.bounds[3] = this.posX + this.halfWidth;
                        this.bounds[1] = this.posY - this.halfDepth;
                        this.bounds[4] = this.posY + this.halfDepth;
                        this.bounds[5] = this.posZ;
                        this.bounds[2] = this.posZ;
                    }
                }
                // posY moves to the far Y edge only after the box has been built from the centre,
                // so swapping the order would shift the box.
                this.posY += this.halfDepth;
                // The actor is always active here, whatever spawn bit 0 asked for at construction.
                this.active = true;
                break;
            case 9:
                // params[0] picks the sub-kind, and any other value leaves sprite and collision
                // untouched.
                switch (this.params[0]) {
                    case 0:
                        this.spriteId = 20;
                        this.setEffectState(0);
                        // The slot comes first because the flag writes below index collisionFlags
                        // by it.
                        this.collisionSlot = allocCollisionSlot();
                        setCollisionBoxFromCoords(this.posX - 12800, this.posY - 12800, this.posZ - 5120, this.posX + 12800, this.posY + 12800, this.posZ + 5120);
                        collisionFlags[this.collisionSlot] = (short) (collisionFlags[this.collisionSlot] | 0x2000);
                        break;
                    case 1:
                        this.spriteId = 48;
                        this.collisionSlot = allocCollisionSlot();
                        setCollisionBoxFromCoords(this.posX - 7680, this.posY - 7680, this.posZ, this.posX + 7680, this.posY + 7680, this.posZ + 27392);
                        collisionFlags[this.collisionSlot] = (short) (collisionFlags[this.collisionSlot] | 0x4000);
                        // -4097 is ~0x1000, so this line clears bit 0x1000 after 0x4000 is set.
                        collisionFlags[this.collisionSlot] = (short) (collisionFlags[this.collisionSlot] & (-4097));
                        // actionParam is -2 when params[2] or params[3] is zero, and only
                        // otherwise is it taken from params[1].
                        if (this.params[2] == 0) {
                            this.actionParam = -2;
                            setEffectState(5);
                            break;
                        } else if (this.params[3] == 0) {
                            this.actionParam = -2;
                            setEffectState(2);
                            break;
                        } else {
                            this.actionParam = this.params[1];
                            setEffectState(2);
                            break;
                        }
                    case 2:
                        this.spriteId = -1;
                        // Spawn bit 1 suppresses the collision box, and collisionSlot then stays
                        // -1.
                        if ((spawnFlagTable[this.spawnIndex] & 2) == 0) {
                            this.collisionSlot = allocCollisionSlot();
                            setCollisionBoxFromCoords(this.posX - (spawnHalfWidth[this.spawnIndex] << 8), this.posY - (spawnHalfDepth[this.spawnIndex] << 8), this.posZ - 5120, this.posX + (spawnHalfWidth[this.spawnIndex] << 8), this.posY + (spawnHalfDepth[this.spawnIndex] << 8), this.posZ + 5120);
                            collisionFlags[this.collisionSlot] = (short) (collisionFlags[this.collisionSlot] | 0x8000);
                            collisionFlags[this.collisionSlot] = (short) (collisionFlags[this.collisionSlot] & (-4097));
                        }
                        // As in case 0, posY moves only after the box has been built around the
                        // spawn centre.
                        this.posY += spawnHalfDepth[this.spawnIndex] << 8;
                        if (this.params[2] == 0) {
                            this.actionParam = -2;
                            setEffectState(10);
                            break;
                        } else {
                            this.actionParam = this.params[1];
                            setEffectState(7);
                            break;
                        }
                    default:
                        break;
                }
                this.fixedScale = 256;
                break;
            case 1:
                this.actionParam = NetCodes.randomRange(0, 6);
                break;
            case 6:
                setDecorState(0);
                break;
            case 10:
                setPlatformState(0);
                computeBounds();
                this.collisionSlot = allocCollisionSlot();
                setCollisionBox(this.bounds);
                break;
            case 20:
                this.spriteId = 1;
                this.health = 1200;
                this.maxHealth = 1200;
                playerTimer = 0;
                playerHurt = false;
                this.mode = 0;
                break;
            case 22:
                this.spriteId = 35;
                this.secondarySpriteId = 10;
                this.health = 1200;
                this.maxHealth = 1200;
                playerTimer = 0;
                playerHurt = false;
                this.mode = 0;
                break;
            case 23:
                this.spriteId = 38;
                this.secondarySpriteId = 10;
                this.health = 6000;
                this.maxHealth = 6000;
                this.velY = 5120;
                this.targetZ = this.posZ;
                playerKind = 7;
                cooldown = 0;
                playerTimer = 0;
                break;
            case 24:
                this.spriteId = 53;
                this.secondarySpriteId = 10;
                this.health = 4000;
                this.maxHealth = 4000;
                this.range = 7680;
                playerKind = 8;
                playerTimer = 0;
                break;
            case 50:
                this.spriteId = 9;
                this.health = 150;
                this.maxHealth = 150;
                this.sightRange = 128000;
                this.team = 2;
                if (player.type == 22) {
                    this.flags |= 0x220;
                } else {
                    setEnemyState(0);
                }
                this.variant = (byte) NetCodes.randomRange(0, 3);
                setEnemyState(0);
                break;
            case 100:
                this.spriteId = 3;
                this.health = 100;
                this.maxHealth = 100;
                this.sightRange = 204800;
                if ((spawnFlagTable[this.spawnIndex] & 2) != 0) {
                    this.flags |= 16;
                }
                this.flags |= 32;
                this.range = 4608;
                this.collisionSlot = allocCollisionSlot();
                this.mode = 3;
                this.team = 3;
                break;
            case 61:
            case 62:
                break;
            case 101:
                this.spriteId = 5;
                this.secondarySpriteId = 0x10;
                setSecondaryAnimation(24);
                this.health = 800;
                this.maxHealth = 800;
                this.sightRange = 204800;
                this.flags |= 32;
                this.range = 2560;
                this.collisionSlot = allocCollisionSlot();
                break;
            case 102:
                this.spriteId = 6;
                this.health = 100;
                this.maxHealth = 100;
                this.sightRange = 256000;
                this.flags |= 32;
                this.collisionSlot = allocCollisionSlot();
                setCollisionBoxFromCoords(this.posX - 6400, this.posY, this.posZ - 5120, this.posX + 6400, this.posY + 5120, this.posZ + 30720);
                break;
            case 103:
                this.spriteId = 4;
                this.health = 150;
                this.maxHealth = 150;
                this.sightRange = 204800;
                this.flags |= 0x4020;
                this.range = 2560;
                this.collisionSlot = allocCollisionSlot();
                break;
            case 104:
                this.spriteId = 19;
                this.health = 5;
                this.maxHealth = 5;
                this.sightRange = 128000;
                this.flags |= 32;
                this.actionParam = -1;
                this.range = 10240;
                setTrapState(0);
                break;
            case 105:
                this.spriteId = 33;
                this.health = 1000;
                this.maxHealth = 1000;
                this.sightRange = 512000;
                if ((spawnFlagTable[this.spawnIndex] & 2) != 0) {
                    this.flags |= 16;
                }
                this.flags |= 32;
                this.collisionSlot = allocCollisionSlot();
                this.fixedScale = 0x400;
                break;
            case 106:
                this.spriteId = 38;
                this.secondarySpriteId = 0x10;
                setSecondaryAnimation(13);
                if (player.type == 23) {
                    this.maxHealth = this.health = 601;
                } else {
                    this.maxHealth = this.health = 200;
                }
                this.sightRange = 128000;
                this.flags |= 32;
                this.range = 10240;
                this.velZ = 0;
                this.velX = 0;
                this.velY = -256;
                this.targetX = this.posX;
                this.targetY = this.posY;
                this.targetZ = this.posZ;
                setChainState(0);
                break;
            case 108:
                this.spriteId = 49;
                this.health = 100;
                this.maxHealth = 100;
                this.range = 5120;
                this.sightRange = 12800;
                this.targetZ = findGroundZ(this.posX, this.posY, this.posZ, 256);
                this.setHazardState(0);
                break;
        }
        if (player != null && (player.type == 24 || player.type == 23)) {
            // This step runs after the switch, so it overrides each case. With player kind 23 or
            // 24, sight range doubles, and type 105 is set to 1536000, three times its own 512000.
            this.sightRange = this.type == 105 ? 1536000 : this.sightRange * 2;
        }
    }

    static boolean isEnemyType(int type) {
        // Type 8 counts as an enemy along with type 50 and the 100-range kinds listed.
        if (type == 50 || type == 100 || type == 101 || type == 103 || type == 102 || type == 104 || type == 108 || type == 105 || type == 106 || type == 8) {
            return true;
        }
        return false;
    }

    // writes this actor's state into bArr at offset and returns the number of bytes written
    final int writeState(byte[] bArr, int offset) {
        // The record has variable length: a reader must apply the same sourceIndex > 0 test, read
        // the customBounds marker byte and know the tail for each type. The fixed part is at least
        // 55 bytes, and nothing checks that bArr has room for it.
        int start = offset;
        // type and spawnIndex go out as shorts, and team, subState and animation as single bytes,
        // so values outside -32768..32767 or -128..127 are truncated.
        int pos = GameUtil.writeShort(bArr, GameUtil.writeShort(bArr, offset, (short) this.type), (short) this.spawnIndex);
        bArr[pos++] = (byte) this.team;
        bArr[pos++] = (byte) (this.active ? 1 : 0);
        bArr[pos++] = (byte) this.subState;
        bArr[pos++] = (byte) this.animation;
        // Health is cast to short, and the largest value the constructor sets is 6000, which fits.
        pos = GameUtil.writeShort(bArr, pos, (short) this.health);
        pos = GameUtil.writeShort(bArr, pos, (short) this.maxHealth);
        pos = GameUtil.writeInt(bArr, pos, this.posX);
        pos = GameUtil.writeInt(bArr, pos, this.posY);
        pos = GameUtil.writeInt(bArr, pos, this.posZ);
        pos = GameUtil.writeInt(bArr, pos, this.flags);
        pos = GameUtil.writeShort(bArr, pos, (short) this.sourceIndex);
        // The spawn flag of sourceIndex is written only for indices above 0, so index 0 leaves out
        // these two bytes.
        if (this.sourceIndex > 0) {
            pos = GameUtil.writeShort(bArr, pos, spawnFlagTable[this.sourceIndex]);
        }
        pos = GameUtil.writeShort(bArr, pos, (short) this.homeIndex);
        pos = GameUtil.writeShort(bArr, pos, spawnFlagTable[this.homeIndex]);
        pos = GameUtil.writeShort(bArr, pos, spawnFlagTable[this.spawnIndex]);
        // spread is stored as a short, so it survives only up to 32767, which is spreadTiles up to
        // 127.
        pos = GameUtil.writeShort(bArr, pos, (short) this.spread);
        pos = GameUtil.writeInt(bArr, pos, this.offsetX);
        pos = GameUtil.writeInt(bArr, pos, this.offsetY);
        pos = GameUtil.writeInt(bArr, pos, this.offsetZ);
        pos = GameUtil.writeInt(bArr, pos, this.actionParam);
        // One marker byte, 1 or 0, is followed by the six bounds shorts only when customBounds is
        // set.
        if (this.customBounds != null) {
            bArr[pos++] = 1;
            for (int i = 0; i < 6; i++) {
                pos = GameUtil.writeShort(bArr, pos, this.customBounds[i]);
            }
        } else {
            bArr[pos++] = 0;
        }
        switch (this.type) {
            case 20:
            case 22:
            case 23:
                // Player kinds append nine item and count short pairs from inventory, then lives,
                // for 38 bytes in all.
                for (int i = 0; i < 9; i++) {
                    pos = GameUtil.writeShort(bArr, GameUtil.writeShort(bArr, pos, inventory[i][0]), inventory[i][1]);
                }
                pos = GameUtil.writeShort(bArr, pos, (short) lives);
                break;
            case 100:
                bArr[pos++] = (byte) this.mode;
                // -1 replaces the collision flags when no slot is held, and the half rect width
                // follows only when a slot exists, so this tail is 3 or 5 bytes.
                pos = GameUtil.writeShort(bArr, pos, this.collisionSlot != -1 ? collisionFlags[this.collisionSlot] : (short) -1);
                if (this.collisionSlot != -1) {
                    pos = GameUtil.writeShort(bArr, pos, (short) ((this.rect[2] - this.rect[0]) >> 1));
                }
                break;
            case 101:
                // Type 101 writes no mode byte, and after the flags it appends its home spawn
                // point as three ints.
                int next = GameUtil.writeShort(bArr, pos, this.collisionSlot != -1 ? collisionFlags[this.collisionSlot] : (short) -1);
                if (this.collisionSlot != -1) {
                    next = GameUtil.writeShort(bArr, next, (short) ((this.rect[2] - this.rect[0]) >> 1));
                }
                pos = GameUtil.writeInt(bArr, GameUtil.writeInt(bArr, GameUtil.writeInt(bArr, next, spawnX[this.homeIndex]), spawnY[this.homeIndex]), spawnZ[this.homeIndex]);
                break;
            case 105:
                bArr[pos++] = (byte) this.mode;
                pos = GameUtil.writeShort(bArr, pos, this.collisionSlot != -1 ? collisionFlags[this.collisionSlot] : (short) -1);
                if (this.collisionSlot != -1) {
                    pos = GameUtil.writeShort(bArr, pos, (short) ((this.rect[2] - this.rect[0]) >> 1));
                }
                break;
            case 103:
                pos = GameUtil.writeShort(bArr, pos, this.collisionSlot != -1 ? collisionFlags[this.collisionSlot] : (short) -1);
                if (this.collisionSlot != -1) {
                    pos = GameUtil.writeShort(bArr, pos, (short) ((this.rect[2] - this.rect[0]) >> 1));
                }
                break;
            default:
                break;
        }
        return pos - start;
    }
}
