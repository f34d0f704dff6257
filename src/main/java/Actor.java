import javax.microedition.lcdui.Graphics;

/**
 * Game entity: players, enemies, projectiles and the other actors of a level. Entity that exists
 * in the 3D world. Contains game logic common to all entities: state handlers, update and draw
 * entry points, and the projectile spawn helper of the actor.
 * <p>
 * A pooled scene object whose update and paint methods each drive one behaviour; updateGunner
 * with paintGunner and updateWalker with paintWalker are two behaviours sharing these fields. state
 * drives the per-tick logic and is the behaviour phase; a non-negative mode overrides it and
 * means scripted control.
 * <p>
 * Holds per-unit state plus static level tables. Triggers and scripts look up unitFlags,
 * typeTable, the target and half-size tables and entryParams all by the same uid.
 */
final class Actor {
    // draw and state flags
    int flags;
    /**
     * Bits read in updateSecondCharacter: 2 allows grabbing, 0x800 lets key 32 run a script, 0x1000
     * selects the airborne branch, 0x2000/0x4000/0x8000 steer jumps, 0x10000 and 0x20000 cause
     * damage, and 0x80000 makes it full health.
     */
    static int globalFlags;
    // sprite resource pool: sprite sheets indexed by spriteIndex
    static SpriteSheet[] sprites;
    // index into sprites for the main animation; -1 = none
    short spriteIndex = -1;
    // current animation id / frame / frame-timer
    short animId;
    short animFrame;
    short animTick;
    // index into sprites for the second animation
    short overlaySprite = -1;
    short overlayAnim;
    short overlayFrame;
    short overlayTick;
    // palette index used when drawing the sprite
    byte paletteVariant;
    // current animation clip: the screen-plane extent of the current model,
    // minX, -maxZ, maxX, -minZ
    int[] bounds;
    // world-space bounding box: min x/y/z, then max x/y/z
    int[] bboxCoords;
    int model;
    // Entity category (actor kind id)
    int kind;
    // World coordinates of the entity (eight fractional bits)
    int posX;
    int posY;
    int posZ;
    int offsetX;
    int offsetY;
    int offsetZ;
    int spreadRange;
    // Velocity x/y/z; x and y are movement speeds, damped every update
    int velX;
    int velY;
    int velZ;
    int angle;
    int angleStep;
    int burstLeft2;
    // Previous world coordinates, saved on each frame
    int prevX;
    int prevY;
    int prevZ;
    // aim point used when a target actor is set
    int anchorX;
    int anchorY;
    int anchorZ;
    int halfWidth;
    int halfHeight;
    // Screen coordinates: projected screen position
    int screenX;
    int screenY;
    // distance from camera, set by projectToScreen()
    int scale;
    // projected size factor (draw scale)
    int projectedScale;
    /**
     * 256 is a scale of 1.0 in the 8.8 fixed point used by the box code.
     */
    int fixedScale = 256;
    int animTimer;
    short[] params;
    boolean active;
    // result of the last clip test in the kind's paint
    boolean visible;
    // state used while mode is negative
    int state;
    // current action; negative when the actor runs on state instead
    int mode;
    int spawnScript;
    int hitTimer;
    // facing/direction index (8 compass directions)
    int direction;
    /**
     * Side relative to player (0 or 1): 0 pairs with +X headings, 1 with -X and -1 with pure Y
     * moves. Jump and meter sequence ids add it to a base.
     */
    int facing;
    // index into itemFlags
    int hitIndex;
    int sightRange;
    // Internal timer: lifetime / countdown
    int timer;
    int spawnIndex;
    int currentNode;
    int nextNode;
    // target actor, or null
    Actor target;
    // index into the target point tables; negative = none
    int targetIndex;
    // hit points
    int health;
    int maxEnergy;
    static Actor leader;
    Actor child;
    int[][] points;
    int style;
    int color;
    static boolean cameraLocked;
    static int cooldown;
    static int chargeLimit;
    static Actor player;
    Actor platform;
    // World Z-coordinate of the ground surface
    static int groundY;
    static int aggroTimer;
    static int weapon;
    static int prevWeapon;
    static int ownedWeapons = 1;
    static short comboCount;
    static boolean alarm;
    static int focusX;
    static int focusY;
    static short[] cooldowns;
    static short[][] weaponSlots;
    static boolean armed = false;
    static boolean fxOn = false;
    static boolean bombPending = false;
    static int aimAngle;
    static int burstLeft;
    static short[] typeTable;
    static byte[] entryScripts;
    static byte[] entryModels;
    // target point coordinates, indexed by targetIndex
    static int[] targetXs;
    static int[] targetYs;
    static int[] targetZs;
    static short[] unitFlags;
    static short[] halfWidthTable;
    static short[] halfHeightTable;
    static short[][] entryParams;
    static short[][] entryLinks;
    static boolean canTrigger = true;
    static int lastConveyorX;
    static int inputCount;
    static int idleTicks;
    int frameCount;
    int lastTick;
    boolean flipped;
    // per weapon slot: nine rows of six values
    static final short[][] weaponStats = {{15, 800, 30, 9, 2, 1}, {60, 800, 10, 9, 8, 1}, {200, 1600, 1, 0, 20, 3},
            {0, 800, 1, 0, 4, 1}, {10, 1200, 100, 9, 1, 6}, {15, 1200, 200, 1, 1, 6}, {200, 100, 1, 9, 1, 7},
            {10, 1650, 200, 1, 1, 6}, {100, 1500, 200, 1, 1, 11}};
    static final short[][] weaponStatsMid = {{10, 800, 30, 9, 2, 1}, {20, 800, 10, 9, 4, 1}, {200, 1600, 1, 15, 20, 3},
            {0, 800, 1, 0, 4, 1}, {8, 800, 50, 9, 1, 1}, {10, 1200, 200, 1, 1, 6}, {200, 100, 1, 9, 1, 7},
            {8, 1650, 200, 1, 1, 6}, {100, 1500, 200, 1, 1, 11}};
    static final short[][] weaponStatsLow = {{8, 800, 30, 9, 2, 1}, {15, 800, 10, 9, 4, 1}, {200, 1600, 1, 15, 20, 3},
            {0, 800, 1, 0, 4, 1}, {5, 800, 50, 9, 1, 1}, {8, 1200, 200, 1, 1, 6}, {200, 100, 1, 9, 1, 7},
            {5, 1650, 200, 1, 1, 6}, {50, 1500, 200, 1, 1, 11}};
    /**
     * Starts at the full table, and weaponStatsMid and weaponStatsLow share its nine-by-six shape
     * so either can take its place. Initially it refers to the same array as weaponStats. Columns
     * read: 5 event id, 0 projectile argument, 2 magazine refill, 3 recovery frames, 4 frames
     * between standing shots.
     */
    static short[][] weaponTable = weaponStats;
    static final byte[] weaponFrames = {0, 0, 1, 0, 1, 0, 0, 0, 0};
    int shotMode;
    int power;
    int chance;
    boolean linked;
    int age;
    static int lockIndex;
    static int aimZ;
    // Visible targets of the previous scan, by object index
    static short[] prevVisible = new short[50];
    static int targetCount;
    // Visible targets of the current scan and their distances
    static short[] scanVisible = new short[50];
    static int[] slotValues = new int[50];
    static int candidateCount;
    static boolean paused2;
    static int wantedKind;
    static Actor markedUnit;
    static int cursorX;
    static int cursorY;
    static int columnIndex;
    static int rowIndex;
    /**
     * Sequence offset by [row][column] of the screen edge. Numbers the eight neighbour cells 0 to
     * 7 clockwise from the top middle, with -1 for the centre. The three grids below share this
     * 3 by 3 shape.
     */
    static int[][] angleOffsets = {{7, 0, 1}, {6, -1, 2}, {5, 4, 3}};
    static int[][] dirXTable = {{30, 0, -30}, {25, 0, -25}, {30, 0, -30}};
    static int[][] dirYTable = {{0, 24, 0}, {0, -30, 0}, {0, -20, 0}};
    static int[][] dirZTable = {{20, 17, 24}, {6, 33, 10}, {36, 33, 40}};
    static int hintId;
    static int bannerTimer;
    static int bannerAction;
    // room targets scanned by collideBoxes
    static short[] activeList = new short[200];
    static int activeCount;
    /**
     * Fixture boxes scanned by collideBoxes. Indexed by hitIndex, like actors and itemFlags.
     * These three arrays are parallel and indexed by the same collision slot, up to 400 slots.
     */
    static int[][] boxes = new int[400][];
    // unit/item state flags, indexed by hitIndex
    static short[] itemFlags = new short[400];
    // Global Actor storage array: fixed pool of 400 shared by all actors; hitIndex values index
    // into it.
    static Actor[] actors = new Actor[400];
    static int slotCount;
    // Capacity of the trigger queue; see queueTrigger.
    static short[] activeTriggers = new short[300];
    static int activeTriggerCount;
    static short[][] scriptOps;
    static short[][][] scriptArgs;
    // [0] health threshold, [1] script started when it is reached
    short[] effect;
    int runningScript;
    int scriptPos;
    boolean needsRedraw;
    static short[][] cutsceneSlots;
    static short[][] cutsceneAfter;
    static short[][] cutsceneStepFlags;
    static short[][] cutsceneSteps;
    static short[][] cutsceneSlotUids;
    static short[][] cutsceneDurations;
    static short[][][] cutsceneArgs;
    static short[][] cutsceneOps;
    static short[] cutsceneNormalSteps;
    static Actor[] cutsceneSlotActors;
    static short[] cutsceneTimers;
    static int currentCutscene = -1;
    static boolean cutsceneStarted;
    int legStartNode;

    Actor(int sprite, int type, int index, int spreadTiles) {
        this.flags = 0;
        this.spriteIndex = (short) sprite;
        this.kind = type;
        this.bounds = new int[4];
        // The box holds min X, Y and Z in slots 0 to 2 and max X, Y and Z in slots 3 to 5.
        this.bboxCoords = new int[6];
        this.active = true;
        this.visible = true;
        this.hitIndex = -1;
        this.targetIndex = -1;
        this.spawnIndex = index;
        this.currentNode = index;
        this.nextNode = index;
        this.runningScript = -1;
        this.mode = -1;
        this.direction = -1;
        this.facing = -1;
        this.sightRange = 0;
        // Converts to the 8-bit fixed point used for positions, so 3 becomes 768.
        this.spreadRange = spreadTiles << 8;
        // Actors with a negative index skip every spawn table, so params stays null. Types 7, 8, 0
        // and 9 read params, and case 9, types 100 and 105, and writeState index unitFlags,
        // so these types need a real spawn index.
        if (this.spawnIndex >= 0) {
            if (this.kind == 8) {
                // Spawn targets are stored as bytes, and -1 means none. The & 0xff reads the rest
                // as 0..255, so a stored -56 gives target 200, and 255 cannot be used as a target.
                this.spawnScript = entryScripts[this.spawnIndex] == -1 ? -1 : entryScripts[this.spawnIndex] & 0xff;
            } else {
                this.runningScript = entryScripts[this.spawnIndex] == -1 ? -1 : entryScripts[this.spawnIndex] & 0xff;
            }
            // Link ids follow the same rule as spawn targets: -1 means none, and other values are
            // read as unsigned.
            this.model = entryModels[this.spawnIndex] == -1 ? -1 : entryModels[this.spawnIndex] & 0xff;
            // Type 104 sits exactly on its spawn point with no scatter.
            if (this.kind == 104) {
                this.offsetZ = 0;
                this.offsetY = 0;
                this.offsetX = 0;
            } else {
                // The actor lands at a random offset of up to about half the spread either side of
                // its spawn point, in X and Y only.
                this.offsetX = ResourceStore.randomRange(-this.spreadRange / 2, this.spreadRange / 2);
                this.offsetY = ResourceStore.randomRange(-this.spreadRange / 2, this.spreadRange / 2);
                this.offsetZ = 0;
            }
            this.posX = targetXs[this.spawnIndex] + this.offsetX;
            this.posY = targetYs[this.spawnIndex] + this.offsetY;
            this.posZ = targetZs[this.spawnIndex] + this.offsetZ;
            this.animTimer = unitFlags[this.spawnIndex];
            // Spawn half sizes are whole units, and the shift puts them in position units, so 10
            // becomes 2560.
            this.halfWidth = halfWidthTable[this.spawnIndex] << 8;
            this.halfHeight = halfHeightTable[this.spawnIndex] << 8;
            // params is the spawn table's own array, not a copy, so any write through it changes
            // entryParams for this spawn.
            this.params = entryParams[this.spawnIndex];
            // Spawn flag bit 0 makes the actor start inactive.
            this.active = (unitFlags[this.spawnIndex] & 1) == 0;
            if (this.kind == 4) {
                // Marks this spawn entry with bit 2 in the shared flag table, not on the actor.
                unitFlags[this.spawnIndex] = (short) (unitFlags[this.spawnIndex] | 4);
            }
        }
        switch (this.kind) {
            default:
                if (this.spriteIndex == 40) {
                    this.state = -1;
                }
                break;
            case 7:
                this.spriteIndex = this.params[0];
                this.setSequence(this.params[1]);
                this.fixedScale = this.params[3];
                if (this.spriteIndex == 20 && this.animId == 0) {
                    this.health = 3000;
                    this.maxEnergy = 3000;
                }
                if (this.spriteIndex == 10) {
                    this.prevZ = maxSurfaceAt(this.posX, this.posY, this.posZ, 256);
                } else {
                    // -2560000 marks "no ground height"
                    this.prevZ = -2560000;
                }
                break;
            case 8:
                // Health is read from params[0] before spriteIndex is replaced by params[2].
                this.maxEnergy = this.health = this.params[0];
                this.spriteIndex = this.params[2];
                this.setSequence(this.params[3]);
                if (this.spriteIndex == 20 && this.animId == 0) {
                    this.health = 3000;
                    this.maxEnergy = 3000;
                }
                // A negative health from params sets actor flag 0x200.
                if (this.maxEnergy < 0) {
                    this.flags |= 0x200;
                }
                // Turns params[1] from a percentage into an absolute health value once health is
                // final: maxEnergy 200 with params[1] 25 gives 50, rounding toward zero. The
                // result lands in the shared entryParams entry.
                this.params[1] = (short) (this.maxEnergy * this.params[1] / 100);
                this.direction = this.params[5];
                this.computeBounds();
                // player is read here, in case 50 and in case 106 without a null check, so it must
                // be assigned before such actors are built. The null check at the end of the
                // constructor covers only that last step.
                switch (player.kind) {
                    case 20:
                    case 22:
                        // For player kinds 20 and 22, the box is made at least 5125 deep in Y and
                        // flattened to Z 0.
                        if (this.bboxCoords[4] - this.bboxCoords[1] < 5125) {
                            this.bboxCoords[4] = this.bboxCoords[1] + 5125;
                        }
                        this.bboxCoords[5] = 0;
                        this.bboxCoords[2] = 0;
                        break;
                    case 23:
                        // For player kind 23, the box grows 5120 both ways in Z. The actor and its
                        // box then drop together onto ground found within 128000, so the box keeps
                        // its place relative to posZ. -2560000 means no ground was found.
                        this.bboxCoords[2] -= 5120;
                        this.bboxCoords[5] += 5120;
                        int groundZ = maxSurfaceAt(this.posX, this.posY, this.posZ, 128000);
                        if (groundZ != -2560000) {
                            int shiftZ = groundZ - this.posZ;
                            this.posZ = groundZ;
                            this.bboxCoords[2] += shiftZ;
                            this.bboxCoords[5] += shiftZ;
                        }
                        break;
                    default:
                        break;
                }
                // The slot is taken only after the bounds are final, so the registered box
                // includes the adjustments above.
                this.hitIndex = allocCollisionSlot();
                this.setCollisionBox(this.bboxCoords);
                this.fixedScale = 256;
                // Spawn flag bits 0x10 and 0x20 become collision flags 2 and 8, and bit 0x40
                // becomes actor flag 0x20.
                if ((this.animTimer & 0x10) != 0) {
                    itemFlags[this.hitIndex] = (short) (itemFlags[this.hitIndex] | 2);
                }
                if ((this.animTimer & 0x20) != 0) {
                    itemFlags[this.hitIndex] = (short) (itemFlags[this.hitIndex] | 8);
                }
                if ((this.animTimer & 0x40) != 0) {
                    this.flags |= 0x20;
                }
                if (GameCanvas.checkFlag(40, this.model)) {
                    this.flags |= 0x800;
                }
                break;
            case 0:
                // A linked actor takes its box from computeBounds and keeps no half size of its
                // own.
                if (this.model >= 0) {
                    computeBounds();
                    this.halfHeight = 0;
                    this.halfWidth = 0;
                } else {
                    // With spawn bit 0 clear, params[0] moves the X box and params[1] widens it on
                    // each side, while min and max keep the unshifted box inside. Example: at posX
                    // 0 with half width 256, shift 512 and extend 256, X runs from -256 to 1024.
                    // In Z the box spans posZ and posZ plus params[2], whichever way the shift
                    // points.
                    if ((this.animTimer & 1) == 0) {
                        int shiftX = this.params[0] << 8;
                        int extendX = this.params[1] << 8;
                        int shiftZ = this.params[2] << 8;
                        this.bboxCoords[0] = Math.min((this.posX - this.halfWidth) + shiftX - extendX, this.posX - this.halfWidth);
                        this.bboxCoords[3] = Math.max((this.posX + this.halfWidth) + shiftX + extendX, this.posX + this.halfWidth);
                        this.bboxCoords[1] = this.posY - this.halfHeight;
                        this.bboxCoords[4] = this.posY + this.halfHeight;
                        this.bboxCoords[2] = Math.min(this.posZ + shiftZ, this.posZ);
                        this.bboxCoords[5] = Math.max(this.posZ + shiftZ, this.posZ);
                    } else {
                        this.bboxCoords[0] = this.posX - this.halfWidth;
                        this.bboxCoords[3] = this.posX + this.halfWidth;
                        this.bboxCoords[1] = this.posY - this.halfHeight;
                        this.bboxCoords[4] = this.posY + this.halfHeight;
                        this.bboxCoords[5] = this.posZ;
                        this.bboxCoords[2] = this.posZ;
                    }
                }
                // posY moves to the far Y edge only after the box has been built from the centre,
                // so swapping the order would shift the box.
                this.posY += this.halfHeight;
                // The actor is always active here, whatever spawn bit 0 asked for at construction.
                this.active = true;
                break;
            case 9:
                // params[0] picks the sub-kind, and any other value leaves sprite and collision
                // untouched.
                switch (this.params[0]) {
                    case 0:
                        this.spriteIndex = 20;
                        this.setHazardState(0);
                        // The slot comes first because the flag writes below index itemFlags
                        // by it.
                        this.hitIndex = allocCollisionSlot();
                        setBoxRaw(this.posX - 12800, this.posY - 12800, this.posZ - 5120, this.posX + 12800, this.posY + 12800, this.posZ + 5120);
                        itemFlags[this.hitIndex] = (short) (itemFlags[this.hitIndex] | 0x2000);
                        break;
                    case 1:
                        this.spriteIndex = 48;
                        this.hitIndex = allocCollisionSlot();
                        setBoxRaw(this.posX - 7680, this.posY - 7680, this.posZ, this.posX + 7680, this.posY + 7680, this.posZ + 27392);
                        itemFlags[this.hitIndex] = (short) (itemFlags[this.hitIndex] | 0x4000);
                        // -4097 is ~0x1000, so this line clears bit 0x1000 after 0x4000 is set.
                        itemFlags[this.hitIndex] = (short) (itemFlags[this.hitIndex] & (-4097));
                        // timer is -2 when params[2] or params[3] is zero, and only
                        // otherwise is it taken from params[1].
                        if (this.params[2] == 0) {
                            this.timer = -2;
                            setHazardState(5);
                            break;
                        } else if (this.params[3] == 0) {
                            this.timer = -2;
                            setHazardState(2);
                            break;
                        } else {
                            this.timer = this.params[1];
                            setHazardState(2);
                            break;
                        }
                    case 2:
                        this.spriteIndex = -1;
                        // Spawn bit 1 suppresses the collision box, and hitIndex then stays
                        // -1.
                        if ((unitFlags[this.spawnIndex] & 2) == 0) {
                            this.hitIndex = allocCollisionSlot();
                            setBoxRaw(this.posX - (halfWidthTable[this.spawnIndex] << 8), this.posY - (halfHeightTable[this.spawnIndex] << 8), this.posZ - 5120, this.posX + (halfWidthTable[this.spawnIndex] << 8), this.posY + (halfHeightTable[this.spawnIndex] << 8), this.posZ + 5120);
                            itemFlags[this.hitIndex] = (short) (itemFlags[this.hitIndex] | 0x8000);
                            itemFlags[this.hitIndex] = (short) (itemFlags[this.hitIndex] & (-4097));
                        }
                        // As in case 0, posY moves only after the box has been built around the
                        // spawn centre.
                        this.posY += halfHeightTable[this.spawnIndex] << 8;
                        if (this.params[2] == 0) {
                            this.timer = -2;
                            setHazardState(10);
                            break;
                        } else {
                            this.timer = this.params[1];
                            setHazardState(7);
                            break;
                        }
                    default:
                        break;
                }
                this.fixedScale = 256;
                break;
            case 1:
                this.timer = ResourceStore.randomRange(0, 6);
                break;
            case 6:
                setReticleState(0);
                break;
            case 10:
                setPlatformState(0);
                computeBounds();
                this.hitIndex = allocCollisionSlot();
                setCollisionBox(this.bboxCoords);
                break;
            case 20:
                this.spriteIndex = 1;
                this.health = 1200;
                this.maxEnergy = 1200;
                comboCount = 0;
                alarm = false;
                this.facing = 0;
                break;
            case 22:
                this.spriteIndex = 35;
                this.overlaySprite = 10;
                this.health = 1200;
                this.maxEnergy = 1200;
                comboCount = 0;
                alarm = false;
                this.facing = 0;
                break;
            case 23:
                this.spriteIndex = 38;
                this.overlaySprite = 10;
                this.health = 6000;
                this.maxEnergy = 6000;
                this.velY = 5120;
                this.prevZ = this.posZ;
                weapon = 7;
                cooldown = 0;
                comboCount = 0;
                break;
            case 24:
                this.spriteIndex = 53;
                this.overlaySprite = 10;
                this.health = 4000;
                this.maxEnergy = 4000;
                this.angle = 7680;
                weapon = 8;
                comboCount = 0;
                break;
            case 50:
                this.spriteIndex = 9;
                this.health = 150;
                this.maxEnergy = 150;
                this.sightRange = 128000;
                this.direction = 2;
                if (player.kind == 22) {
                    this.flags |= 0x220;
                } else {
                    setSoldierState(0);
                }
                this.paletteVariant = (byte) ResourceStore.randomRange(0, 3);
                setSoldierState(0);
                break;
            case 100:
                this.spriteIndex = 3;
                this.health = 100;
                this.maxEnergy = 100;
                this.sightRange = 204800;
                if ((unitFlags[this.spawnIndex] & 2) != 0) {
                    this.flags |= 16;
                }
                this.flags |= 32;
                this.angle = 4608;
                this.hitIndex = allocCollisionSlot();
                this.facing = 3;
                this.direction = 3;
                break;
            case 61:
            case 62:
                break;
            case 101:
                this.spriteIndex = 5;
                this.overlaySprite = 0x10;
                setOverlaySequence(24);
                this.health = 800;
                this.maxEnergy = 800;
                this.sightRange = 204800;
                this.flags |= 32;
                this.angle = 2560;
                this.hitIndex = allocCollisionSlot();
                break;
            case 102:
                this.spriteIndex = 6;
                this.health = 100;
                this.maxEnergy = 100;
                this.sightRange = 256000;
                this.flags |= 32;
                this.hitIndex = allocCollisionSlot();
                setBoxRaw(this.posX - 6400, this.posY, this.posZ - 5120, this.posX + 6400, this.posY + 5120, this.posZ + 30720);
                break;
            case 103:
                this.spriteIndex = 4;
                this.health = 150;
                this.maxEnergy = 150;
                this.sightRange = 204800;
                this.flags |= 0x4020;
                this.angle = 2560;
                this.hitIndex = allocCollisionSlot();
                break;
            case 104:
                this.spriteIndex = 19;
                this.health = 5;
                this.maxEnergy = 5;
                this.sightRange = 128000;
                this.flags |= 32;
                this.timer = -1;
                this.angle = 10240;
                setHoverState(0);
                break;
            case 105:
                this.spriteIndex = 33;
                this.health = 1000;
                this.maxEnergy = 1000;
                this.sightRange = 512000;
                if ((unitFlags[this.spawnIndex] & 2) != 0) {
                    this.flags |= 16;
                }
                this.flags |= 32;
                this.hitIndex = allocCollisionSlot();
                this.fixedScale = 0x400;
                break;
            case 106:
                this.spriteIndex = 38;
                this.overlaySprite = 0x10;
                setOverlaySequence(13);
                if (player.kind == 23) {
                    this.maxEnergy = this.health = 601;
                } else {
                    this.maxEnergy = this.health = 200;
                }
                this.sightRange = 128000;
                this.flags |= 32;
                this.angle = 10240;
                this.velZ = 0;
                this.velX = 0;
                this.velY = -256;
                this.prevX = this.posX;
                this.prevY = this.posY;
                this.prevZ = this.posZ;
                setChaserState(0);
                break;
            case 108:
                this.spriteIndex = 49;
                this.health = 100;
                this.maxEnergy = 100;
                this.angle = 5120;
                this.sightRange = 12800;
                this.prevZ = maxSurfaceAt(this.posX, this.posY, this.posZ, 256);
                this.setMineState(0);
                break;
        }
        if (player != null && (player.kind == 24 || player.kind == 23)) {
            // This step runs after the switch, so it overrides each case. With player kind 23 or
            // 24, sight range doubles, and type 105 is set to 1536000, three times its own 512000.
            this.sightRange = this.kind == 105 ? 1536000 : this.sightRange * 2;
        }
    }

    static boolean isEnemyType(int type) {
        // Type 8 counts as an enemy along with type 50 and the 100-range kinds listed.
        if (type == 50 || type == 100 || type == 101 || type == 103 || type == 102 || type == 104 || type == 108 || type == 105 || type == 106 || type == 8) {
            return true;
        }
        return false;
    }

    // writes this actor's state into data at offset and returns the number of bytes written
    final int writeState(byte[] data, int offset) {
        // The record has variable length: a reader must apply the same nextNode > 0 test, read
        // the effect marker byte and know the tail for each type. The fixed part is at least
        // 55 bytes, and nothing checks that data has room for it.
        int start = offset;
        // kind and spawnIndex go out as shorts, and direction, state and animId as single bytes,
        // so values outside -32768..32767 or -128..127 are truncated.
        int pos = GameCanvas.writeShort(data, GameCanvas.writeShort(data, offset, (short) this.kind), (short) this.spawnIndex);
        data[pos++] = (byte) this.direction;
        data[pos++] = (byte) (this.active ? 1 : 0);
        data[pos++] = (byte) this.state;
        data[pos++] = (byte) this.animId;
        // Health is cast to short, and the largest value the constructor sets is 6000, which fits.
        pos = GameCanvas.writeShort(data, pos, (short) this.health);
        pos = GameCanvas.writeShort(data, pos, (short) this.maxEnergy);
        pos = GameCanvas.writeInt(data, pos, this.posX);
        pos = GameCanvas.writeInt(data, pos, this.posY);
        pos = GameCanvas.writeInt(data, pos, this.posZ);
        pos = GameCanvas.writeInt(data, pos, this.flags);
        pos = GameCanvas.writeShort(data, pos, (short) this.nextNode);
        // The spawn flag of nextNode is written only for indices above 0, so index 0 leaves out
        // these two bytes.
        if (this.nextNode > 0) {
            pos = GameCanvas.writeShort(data, pos, unitFlags[this.nextNode]);
        }
        pos = GameCanvas.writeShort(data, pos, (short) this.currentNode);
        pos = GameCanvas.writeShort(data, pos, unitFlags[this.currentNode]);
        pos = GameCanvas.writeShort(data, pos, unitFlags[this.spawnIndex]);
        // spreadRange is stored as a short, so it survives only up to 32767, which is spreadTiles
        // up to 127.
        pos = GameCanvas.writeShort(data, pos, (short) this.spreadRange);
        pos = GameCanvas.writeInt(data, pos, this.offsetX);
        pos = GameCanvas.writeInt(data, pos, this.offsetY);
        pos = GameCanvas.writeInt(data, pos, this.offsetZ);
        pos = GameCanvas.writeInt(data, pos, this.timer);
        // One marker byte, 1 or 0, is followed by the six bounds shorts only when effect is
        // set.
        if (this.effect != null) {
            data[pos++] = 1;
            for (int i = 0; i < 6; i++) {
                pos = GameCanvas.writeShort(data, pos, this.effect[i]);
            }
        } else {
            data[pos++] = 0;
        }
        switch (this.kind) {
            case 20:
            case 22:
            case 23:
                // Player kinds append nine item and count short pairs from weaponSlots,
                // then ownedWeapons, for 38 bytes in all.
                for (int i = 0; i < 9; i++) {
                    pos = GameCanvas.writeShort(data, GameCanvas.writeShort(data, pos, weaponSlots[i][0]), weaponSlots[i][1]);
                }
                pos = GameCanvas.writeShort(data, pos, (short) ownedWeapons);
                break;
            case 100:
                data[pos++] = (byte) this.facing;
                // -1 replaces the collision flags when no slot is held, and the half bounds width
                // follows only when a slot exists, so this tail is 3 or 5 bytes.
                pos = GameCanvas.writeShort(data, pos, this.hitIndex != -1 ? itemFlags[this.hitIndex] : (short) -1);
                if (this.hitIndex != -1) {
                    pos = GameCanvas.writeShort(data, pos, (short) ((this.bounds[2] - this.bounds[0]) >> 1));
                }
                break;
            case 101:
                // Type 101 writes no facing byte, and after the flags it appends its home spawn
                // point as three ints.
                int next = GameCanvas.writeShort(data, pos, this.hitIndex != -1 ? itemFlags[this.hitIndex] : (short) -1);
                if (this.hitIndex != -1) {
                    next = GameCanvas.writeShort(data, next, (short) ((this.bounds[2] - this.bounds[0]) >> 1));
                }
                pos = GameCanvas.writeInt(data, GameCanvas.writeInt(data, GameCanvas.writeInt(data, next, targetXs[this.currentNode]), targetYs[this.currentNode]), targetZs[this.currentNode]);
                break;
            case 105:
                data[pos++] = (byte) this.facing;
                pos = GameCanvas.writeShort(data, pos, this.hitIndex != -1 ? itemFlags[this.hitIndex] : (short) -1);
                if (this.hitIndex != -1) {
                    pos = GameCanvas.writeShort(data, pos, (short) ((this.bounds[2] - this.bounds[0]) >> 1));
                }
                break;
            case 103:
                pos = GameCanvas.writeShort(data, pos, this.hitIndex != -1 ? itemFlags[this.hitIndex] : (short) -1);
                if (this.hitIndex != -1) {
                    pos = GameCanvas.writeShort(data, pos, (short) ((this.bounds[2] - this.bounds[0]) >> 1));
                }
                break;
            default:
                break;
        }
        return pos - start;
    }

	// Reads the actor's state from data at pos; returns the number of bytes read.
	final int loadState(byte[] data, int pos) {
		int start = pos;
		direction = data[pos++];
		active = data[pos++] != 0;
		state = data[pos++];
		setSequence(data[pos++]);
		health = GameCanvas.readShort(data, pos);
		pos += 2;
		maxEnergy = GameCanvas.readShort(data, pos);
		pos += 2;
		posX = GameCanvas.readInt(data, pos);
		pos += 4;
		posY = GameCanvas.readInt(data, pos);
		pos += 4;
		posZ = GameCanvas.readInt(data, pos);
		pos += 4;
		flags = GameCanvas.readInt(data, pos);
		pos += 4;
		nextNode = GameCanvas.readShort(data, pos);
		pos += 2;
		if (nextNode > 0) {
			unitFlags[nextNode] = GameCanvas.readShort(data, pos);
			pos += 2;
		}
		currentNode = GameCanvas.readShort(data, pos);
		pos += 2;
		unitFlags[currentNode] = GameCanvas.readShort(data, pos);
		pos += 2;
		// spawnIndex is not read from the record; the value goes to whatever spawnIndex already holds.
		unitFlags[spawnIndex] = GameCanvas.readShort(data, pos);
		pos += 2;
		spreadRange = GameCanvas.readShort(data, pos);
		pos += 2;
		offsetX = GameCanvas.readInt(data, pos);
		pos += 4;
		offsetY = GameCanvas.readInt(data, pos);
		pos += 4;
		offsetZ = GameCanvas.readInt(data, pos);
		pos += 4;
		timer = GameCanvas.readInt(data, pos);
		pos += 4;
		// A non-zero marker byte is followed by six shorts for effect.
		if (data[pos++] != 0) {
			effect = new short[6];
			for (int n = 0; n < 6; n++) {
				effect[n] = GameCanvas.readShort(data, pos);
				pos += 2;
			}
		}
		runningScript = -1;
		switch (kind) {
			case 8:
				// A dead actor whose health is not locked keeps its item slot, marked 0x800,
				// unless 0x800 is already in flags. In that case the item is released and the slot
				// cleared.
				if (health <= 0 && (flags & 0x200) == 0) {
					model = params[4];
					if ((flags & 0x800) == 0) {
						itemFlags[hitIndex] &= ~2;
						itemFlags[hitIndex] |= 0x800;
						break;
					}
					freeSlot(hitIndex);
					hitIndex = -1;
				}
				break;
			case 20:
			case 22:
			case 23:
				if (weaponSlots == null) {
					weaponSlots = new short[9][2];
				}
				if (cooldowns == null) {
					cooldowns = new short[9];
				}
				for (int n = 0; n < 9; n++) {
					weaponSlots[n][0] = GameCanvas.readShort(data, pos);
					pos += 2;
					weaponSlots[n][1] = GameCanvas.readShort(data, pos);
					pos += 2;
					cooldowns[n] = 0;
				}
				ownedWeapons = GameCanvas.readShort(data, pos);
				pos += 2;
				// Kinds 20 to 24 make the actor just loaded the player.
				player = this;
				if (kind == 20) {
					setOnFootState(0);
					break;
				}
				if (kind == 22) {
					setSecondCharacterState(0);
					break;
				}
				if (kind == 23) {
					setVehicleState(0);
				}
				break;
			case 24:
				player = this;
				break;
			case 100:
				{
					facing = data[pos++];
					short itemState = GameCanvas.readShort(data, pos);
					pos += 2;
					// An item state of -1 means no move parameter follows either.
					if (itemState != -1) {
						itemFlags[hitIndex] = itemState;
						short moveParam = GameCanvas.readShort(data, pos);
						pos += 2;
						moveTo(posX, posY, moveParam << 8, 2560);
					}
					break;
				}
			case 101:
				{
					short itemState = GameCanvas.readShort(data, pos);
					pos += 2;
					if (itemState != -1) {
						itemFlags[hitIndex] = itemState;
						short moveParam = GameCanvas.readShort(data, pos);
						pos += 2;
						moveTo(posX, posY, moveParam << 8, 2560);
					}
					// These three ints are always present for kind 101, whether or not an item
					// state was stored.
					targetXs[currentNode] = GameCanvas.readInt(data, pos);
					pos += 4;
					targetYs[currentNode] = GameCanvas.readInt(data, pos);
					pos += 4;
					targetZs[currentNode] = GameCanvas.readInt(data, pos);
					pos += 4;
					break;
				}
			case 103:
				{
					short itemState = GameCanvas.readShort(data, pos);
					pos += 2;
					if (itemState != -1) {
						itemFlags[hitIndex] = itemState;
						short moveParam = GameCanvas.readShort(data, pos);
						pos += 2;
						moveTo(posX, posY, moveParam << 8, 2560);
					}
					break;
				}
			case 105:
				{
					facing = data[pos++];
					short itemState = GameCanvas.readShort(data, pos);
					pos += 2;
					if (itemState != -1) {
						itemFlags[hitIndex] = itemState;
						short moveParam = GameCanvas.readShort(data, pos);
						pos += 2;
						moveTo(posX, posY, moveParam << 8, 2560);
					}
					break;
				}
			default:
				break;
		}
		return pos - start;
	}

	// ----- ANIMATION -----
	final void setSequence(int anim) {
		// Setting the current animation again does not restart it.
		if (anim != animId) {
			animId = (short) anim;
			animFrame = 0;
			animTick = 0;
		}
	}

	private void resetFrame() {
		animFrame = 0;
		animTick = 0;
	}

	// True on the last tick of the last frame of the main animation.
	private boolean isSequenceEnd() {
		// A frame with duration 0 counts as finished once it is the last frame.
		if (animFrame != sprites[spriteIndex].frameCount(animId) - 1) {
			return false;
		}
		int duration;
		if ((duration = sprites[spriteIndex].frameDuration(animId, animFrame)) != 0 && animTick != duration - 1) {
			return false;
		}
		return true;
	}

	private void setOverlaySequence(int anim) {
		if (anim != overlayAnim) {
			overlayAnim = (short) anim;
			overlayFrame = 0;
			overlayTick = 0;
		}
	}

	// True on the last tick of the last frame of the second animation.
	private boolean isAnimation2Finished() {
		if (overlayFrame != sprites[overlaySprite].frameCount(overlayAnim) - 1) {
			return false;
		}
		int duration;
		if ((duration = sprites[overlaySprite].frameDuration(overlayAnim, overlayFrame)) != 0 && overlayTick != duration - 1) {
			return false;
		}
		return true;
	}

	private void advanceFrame() {
		if (spriteIndex == -1) {
			return;
		}
		// A negative animTick marks a static image. computeClipBox then uses animation or module
		// bounds instead of frame bounds.
		if (animTick < 0) {
			return;
		}
		if (sprites[spriteIndex] == null) {
			return;
		}
		int duration;
		// A duration of 0 holds the current frame indefinitely.
		if ((duration = sprites[spriteIndex].frameDuration(animId, animFrame)) == 0) {
			return;
		}
		animTick++;
		if (duration > animTick) {
			return;
		}
		animTick = 0;
		animFrame++;
		if (animFrame >= sprites[spriteIndex].frameCount(animId)) {
			animFrame = 0;
		}
	}

	private void advanceOverlayFrame() {
		if (overlaySprite == -1) {
			return;
		}
		if (overlayTick < 0) {
			return;
		}
		if (sprites[overlaySprite] == null) {
			return;
		}
		int duration;
		if ((duration = sprites[overlaySprite].frameDuration(overlayAnim, overlayFrame)) == 0) {
			return;
		}
		overlayTick++;
		if (duration > overlayTick) {
			return;
		}
		overlayTick = 0;
		overlayFrame++;
		if (overlayFrame >= sprites[overlaySprite].frameCount(overlayAnim)) {
			overlayFrame = 0;
		}
	}

	private int[] computeClipBox() {
		if (sprites[spriteIndex] != null) {
			if (animTick >= 0) {
				sprites[spriteIndex].frameBounds(bounds, animId, animFrame, 0, 0, flags);
			} else if (animId >= 0) {
				sprites[spriteIndex].animBounds(bounds, animId, 0, 0);
			} else if (animFrame >= 0) {
				sprites[spriteIndex].moduleBounds(bounds, animFrame, 0, 0, flags);
			}
		}
		return bounds;
	}

	// ----- COLLISION -----
	// Rectangles are {left, top, right, bottom}; boxes are {minX, minY, minZ, maxX, maxY, maxZ}.
	// A box whose minZ equals its maxZ ignores z.
	private static boolean rectsOverlap(int[] rect, int[] other) {
		// Edges are inclusive, so rectangles that only touch count as overlapping.
		if (rect[0] <= other[2] && rect[2] >= other[0] && rect[1] <= other[3] && rect[3] >= other[1]) {
			return true;
		}
		return false;
	}

	private static boolean pointInRect(int x, int y, int[] rect) {
		if (x >= rect[0] && x <= rect[2] && y >= rect[1] && y <= rect[3]) {
			return true;
		}
		return false;
	}

	private static boolean pointInBox(int x, int y, int left, int top, int right, int bottom) {
		if (x >= left && x <= right && y >= top && y <= bottom) {
			return true;
		}
		return false;
	}

	private static boolean pointInBox(int x, int y, int z, int[] box) {
		if (x >= box[0] && x <= box[3] && y >= box[1] && y <= box[4] && (box[2] == box[5] || z >= box[2] && z <= box[5])) {
			return true;
		}
		return false;
	}

	private static boolean pointInRectXY(int x, int y, int[] box) {
		if (x >= box[0] && x <= box[3] && y >= box[1] && y <= box[4]) {
			return true;
		}
		return false;
	}

	private static boolean boxOverlap(int x, int y, int z, int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
		if (x >= minX && x <= maxX && y >= minY && y <= maxY && (minZ == maxZ || z >= minZ && z <= maxZ)) {
			return true;
		}
		return false;
	}

	private static boolean boxOverlaps(int minX, int minY, int minZ, int maxX, int maxY, int maxZ, int[] box) {
		// Only the given box's z extent decides whether z is ignored.
		if (minX <= box[3] && maxX >= box[0] && minY <= box[4] && maxY >= box[1] && (box[5] == box[2] || minZ <= box[5] && maxZ >= box[2])) {
			return true;
		}
		return false;
	}

	// Samples the segment from (x1, y1, z1) to (x2, y2, z2) in 8.8 fixed-point steps.
	private static boolean segmentHitsBox(int x1, int y1, int z1, int x2, int y2, int z2, int[] box) {
		if (!boxOverlaps(Math.min(x1, x2), Math.min(y1, y2), Math.min(z1, z2), Math.max(x1, x2), Math.max(y1, y2), Math.max(z1, z2),
				box)) {
			return false;
		}
		int dx = x2 - x1;
		int dy = y2 - y1;
		int dz = z2 - z1;
		int step;
		// Samples run at t = 0, step, 2*step ... up to 256 (1.0), with step chosen so consecutive
		// samples move no more than the box's y depth. Example: a box 1024 deep and dy = 4096 give
		// step 64, so five points. With dy == 0 the step is 512, so only the start point is
		// tested.
		if ((step = dy == 0 ? 512 : (int) (((long) (box[4] - box[1]) << 8) / Math.abs(dy))) < 1) {
			step = 1;
		}
		int t = 0;
		while (true) {
			int current = t;
			if (t > 256) {
				return false;
			}
			if (pointInBox(x1 + (int) ((long) dx * current >> 8), y1 + (int) ((long) dy * current >> 8),
					z1 + (int) ((long) dz * current >> 8), box)) {
				return true;
			}
			t = current + step;
		}
	}

	// ----- PROJECTION -----
	private boolean projectToScreen() {
		scale = posY - GameCanvas.camY;
		// The 256 lower bound keeps scale >> 8 at 1 or more, so the scale division below cannot divide by
		// zero. Screen coordinates use the fixed-point depth; scale and projectedScale use whole units.
		// Example: a raw depth of 2560 leaves scale 10 and projectedScale 25.6 * focalLength.
		if (scale >= 256 && scale <= GameCanvas.viewDistance << 8) {
			screenX = (posX - GameCanvas.camX) * GameCanvas.focalLength / scale + GameCanvas.screenCenterX;
			screenY = (GameCanvas.camZ - posZ) * GameCanvas.focalLength / scale + GameCanvas.screenCenterY;
			scale >>= 8;
			projectedScale = 256 * GameCanvas.focalLength / scale;
			return true;
		}
		return false;
	}

	private boolean projectToScreenLimited(int maxDistance) {
		scale = posY - GameCanvas.camY;
		// The near limit is 12800, i.e. 50 units, instead of 1.
		if (scale >= 12800 && scale <= maxDistance << 8) {
			screenX = (posX - GameCanvas.camX) * GameCanvas.focalLength / scale + GameCanvas.screenCenterX;
			screenY = (GameCanvas.camZ - posZ) * GameCanvas.focalLength / scale + GameCanvas.screenCenterY;
			scale >>= 8;
			projectedScale = 256 * GameCanvas.focalLength / scale;
			return true;
		}
		return false;
	}

	// ----- BATTLE: DAMAGE -----
	final void applyDamage(int dmg, Actor attacker) {
		// 0x843 selects modes 0, 1, 6 and 11. Hits from those modes never cause knockback.
		boolean attack = attacker != null && attacker.kind == 60 && (1 << attacker.shotMode & 0x843) != 0;
		boolean knockback = attacker != null && !attack;
		// A maxEnergy of zero or less gets no impulse instead of a division by zero. Example:
		// maxEnergy 1200 gives impulse 256.
		int impulse = maxEnergy <= 0 ? 0 : 307200 / maxEnergy;
		switch (kind) {
			case 8:
				if (health <= 0) {
					return;
				}
				impulse = 0;
				break;
			case 20:
				if (GameCanvas.damageDisabled) {
					return;
				}
				// While in state 17, damage is passed on to the leader instead.
				if (state == 17 && leader != null) {
					leader.applyDamage(dmg, attacker);
					return;
				}
				if (isAttached() && (attack || attacker != null && attacker.kind == 60 && attacker.shotMode == 8)
						|| state == 28 && (attacker.kind != 9 || attacker.params[0] != 0) || state == 26 || state == 27) {
					return;
				}
				if (child == null) {
					child = new Actor(-1, 62, -1, 0);
					child.init(this, 1, ResourceStore.randomRange(14, 15), posX, posY, posZ);
				}
				if (health > 0) {
					if (dmg > 0 && GameCanvas.hurtFlash <= 0) {
						// Adds difficulty * 10 percent. Example: level 3 turns 50 into 65.
						// Resetting the timer to 11 stops the bonus from applying again while it
						// stays positive.
						dmg += dmg * (GameCanvas.difficulty * 10) / 100;
						GameCanvas.hurtFlash = 11;
					}
					GameCanvas.playSound(40);
				}
				if (cameraLocked) {
					impulse = 0;
				}
				break;
			case 22:
				if (GameCanvas.damageDisabled) {
					return;
				}
				if (state == 15 && (attacker.kind != 9 || attacker.params[0] != 0) || state == 7 || state == 8) {
					return;
				}
				if (health > 0) {
					if (dmg > 0 && GameCanvas.hurtFlash <= 0) {
						dmg += dmg * (GameCanvas.difficulty * 10) / 100;
						GameCanvas.hurtFlash = 11;
					}
					GameCanvas.playSound(40);
				}
				if (cameraLocked) {
					impulse = 0;
				}
				break;
			case 23:
			case 24:
				if (GameCanvas.damageDisabled) {
					return;
				}
				impulse = 0;
				if (kind == 23 && (globalFlags & 0x1000) != 0) {
					return;
				}
				if (health > 0) {
					if (dmg > 0 && GameCanvas.hurtFlash <= 0) {
						dmg += dmg * (GameCanvas.difficulty * 10) / 100;
						GameCanvas.hurtFlash = 11;
					}
					if (kind != 24) {
						GameCanvas.playSound(40);
					}
				}
				break;
			case 100:
				if (state == 5) {
					timer -= dmg;
					if (timer < 0) {
						timer = 0;
					}
				}
				impulse = 0;
				GameCanvas.playSound(17);
				break;
			case 101:
				if (state != 6 && state != 7 && state != 8) {
					GameCanvas.playSound(17);
					break;
				}
				return;
			case 102:
				if (state == 2 && timer > 20) {
					timer -= dmg;
					if (timer < 20) {
						timer = 20;
					}
				}
				GameCanvas.playSound(17);
				break;
			case 103:
				if (state == 8) {
					return;
				}
				if (state == 1) {
					setShooterState(9);
				}
				if (state == 7) {
					dmg >>= 1;
				}
				GameCanvas.playSound(17);
				break;
			case 104:
				impulse = 0;
				GameCanvas.playSound(17);
				break;
			case 105:
				// Each threshold spawns its effect only on the hit that takes health from above it
				// to below it.
				if (health > 700 && health - dmg < 700) {
					spawnEffect(posX - 56320, posY - 256, posZ + 55296, 256, 0, false);
				}
				if (health > 400 && health - dmg < 400) {
					spawnEffect(posX + 56320, posY - 256, posZ + 55296, 256, 0, false);
				}
				child = new Actor(-1, 62, -1, 0);
				child.init(this, 16, 1, posX, posY, posZ);
				impulse = 0;
				GameCanvas.playSound(17);
				break;
			case 106:
				GameCanvas.playSound(17);
				break;
			default:
				break;
		}
		// Push the actor away from the attacker.
		if (knockback && impulse > 0) {
			int dx = posX - attacker.posX;
			int dy = posY - attacker.posY;
			int dist;
			int dirX;
			int dirY;
			// Distances are 8.8 fixed point. A zero distance falls back to pushing along +y.
			if ((dist = ResourceStore.sqrt((int) ((long) dx * dx >> 8) + (int) ((long) dy * dy >> 8))) <= 0) {
				dirX = 0;
				dirY = 256;
			} else {
				dirX = (int) (((long) dx << 8) / dist);
				dirY = (int) (((long) dy << 8) / dist);
			}
			// Example: impulse 256 with dirX 256 adds 7680 << 8 / 2816 = 698. With dirX 0 it adds
			// 768, and the sign is then positive.
			velX += (int) (((long) (30 * impulse) << 8) / (2560 + Math.abs(dirX))) * (dirX >= 0 ? 1 : -1);
			velY += (int) (((long) (30 * impulse) << 8) / (2560 + Math.abs(dirY))) * (dirY >= 0 ? 1 : -1);
		}
		// 0x200: health is locked; 0x80: run effect[1] once health drops to effect[0].
		if ((flags & 0x200) == 0) {
			// The script starts before health is reduced. Setting 0x200 and clearing 0x80 make it
			// fire once and lock health from then on. effect must be loaded whenever 0x80 is set.
			if ((flags & 0x80) != 0 && health - dmg <= effect[0]) {
				startScript(effect[1]);
				flags |= 0x200;
				flags &= ~0x80;
			}
			health -= dmg;
			if (health < 0) {
				health = 0;
			}
		}
	}

	// ----- RENDER: DRAW FRAME -----
	final void paintSoldier(Graphics g, int index, int textId, int y) {
		// Only the low 16 bits of textId are used, so a negative id maps to 0..65535.
		drawFrame(g, index, ResourceStore.getData(textId & 0xffff), y);
	}

	private void drawFrame(Graphics g, int index, byte[] data, int y) {
		GameCanvas.lineBuffers[index].load(data, 0, data.length);
		int width = SpriteSheet.maxLineWidth;
		// The animation advances once per draw call.
		advanceFrame();
		// Frame animId is drawn left of x = 200 and frame animId + 1 to its right, meeting at the
		// centre.
		sprites[spriteIndex].drawLayer(g, animId, animFrame, 200 - width / 2, y, 0);
		sprites[spriteIndex].drawLayer(g, animId + 1, animFrame, 200 + width / 2, y, 0);
	}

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
        int effectDepth = (depth - minDepth) >> 2;
        int primCount = GameCanvas.primitiveCounts[effectIndex];
        for (int prim = primCount - 1; prim >= 0; prim--) {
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
                    int px1 = (xa * GameCanvas.focalLength / za) + GameCanvas.screenCenterX;
                    int px2 = (xb * GameCanvas.focalLength / zb) + GameCanvas.screenCenterX;
                    int px3 = (xc * GameCanvas.focalLength / zc) + GameCanvas.screenCenterX;
                    int py1 = (ya * GameCanvas.focalLength / za) + GameCanvas.screenCenterY;
                    int py2 = (yb * GameCanvas.focalLength / zb) + GameCanvas.screenCenterY;
                    int py3 = (yc * GameCanvas.focalLength / zc) + GameCanvas.screenCenterY;
                    // Bits 1 and 4 select drawSkewedX, bits 2 and 8 select drawQuad; only with
                    // none of them set is a flat triangle filled.
                    if ((textured & 5) != 0) {
                        // The quad's fourth corner is derived. With bit 1 it is yc projected at
                        // za's depth. Otherwise it completes a parallelogram, yc + ya - yb: with
                        // ya=10, yb=4 and yc=20 that gives 26.
                        int py4 = ((textured & 1) != 0 ? yc * GameCanvas.focalLength / za : (yc + ya - yb) * GameCanvas.focalLength / zc) + GameCanvas.screenCenterY;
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
                            px1 = (xb * GameCanvas.focalLength / zb) + GameCanvas.screenCenterX;
                            px2 = (xa * GameCanvas.focalLength / zc) + GameCanvas.screenCenterX;
                            px3 = (xc * GameCanvas.focalLength / za) + GameCanvas.screenCenterX;
                            px4 = (xb * GameCanvas.focalLength / za) + GameCanvas.screenCenterX;
                            py1 = (ya * GameCanvas.focalLength / zb) + GameCanvas.screenCenterY;
                            py2 = (yb * GameCanvas.focalLength / zc) + GameCanvas.screenCenterY;
                            py3 = (yc * GameCanvas.focalLength / za) + GameCanvas.screenCenterY;
                            py4 = (ya * GameCanvas.focalLength / za) + GameCanvas.screenCenterY;
                        } else {
                            px4 = (xa + xc - xb) * GameCanvas.focalLength / za + GameCanvas.screenCenterX;
                            py4 = (yc * GameCanvas.focalLength / zc) + GameCanvas.screenCenterY;
                        }
                        GameCanvas.textures[color & 0xFF].paletteIndex = tint;
                        if (flip2 != 0) {
                            if (checkSprite)
                                GameCanvas.textures[color & 0xFF].drawQuad(0, px2, py2, px1, py1, px4, px3, py3, checkSprite ? 1 : 0, depth >> 4);
                            else
                                GameCanvas.textures[color & 0xFF].drawQuad(0, px1, py1, px2, py2, px3, px4, py4, checkSprite ? 1 : 0, depth >> 4);
                        } else if (checkSprite)
                            GameCanvas.textures[color & 0xFF].drawQuad(0, px2, py2, px1, py1, px4, px3, py3, 1, (za + zb + zc) / 3);
                        else
                            GameCanvas.textures[color & 0xFF].drawQuad(0, px1, py1, px2, py2, px3, px4, py4, 0, (za + zb + zc) / 3);
                    } else {
                        int minX = (Math.min(px1, Math.min(px2, px3)));
                        int maxX = (Math.max(px1, Math.max(px2, px3)));
                        int minY = (Math.min(py1, Math.min(py2, py3)));
                        int maxY = (Math.max(py1, Math.max(py2, py3)));
                        // Triangles whose screen box lies wholly outside 0..400 by 0..240 are not
                        // filled.
                        if (maxX < 0 || maxY < 0 || minX >= GameCanvas.WIDTH || minY >= GameCanvas.HEIGHT) break;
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
                    int px1 = (x1 * GameCanvas.focalLength / za) + GameCanvas.screenCenterX;
                    int px2 = (x2 * GameCanvas.focalLength / zb) + GameCanvas.screenCenterX;
                    int py1 = (y1 * GameCanvas.focalLength / za) + GameCanvas.screenCenterY;
                    int py2 = (y2 * GameCanvas.focalLength / zb) + GameCanvas.screenCenterY;
                    int pw = GameCanvas.textures[spriteIdx].cellBounds[0][0];
                    int ph = GameCanvas.textures[spriteIdx].cellBounds[0][1];
                    // Scale is 8.8 fixed point: a 64-pixel projected width over a 32-pixel cell
                    // gives 512, twice the cell size. A zero cell width or height would divide by
                    // zero.
                    int sx = (Math.abs(px2 - px1) << 8) / pw;
                    int sy = (Math.abs(py2 - py1) << 8) / ph;
                    GameCanvas.textures[spriteIdx].paletteIndex = tint;
                    if (flip2 != 0)
                        GameCanvas.textures[spriteIdx].drawFrame(0, sx, sy, checkSprite ? Math.max(px1, px2) : (Math.min(px1, px2)), py2, checkSprite ? 1 : 0, depth >> 2);
                    else
                        GameCanvas.textures[spriteIdx].drawFrame(0, sx, sy, checkSprite ? Math.max(px1, px2) : (Math.min(px1, px2)), py2, checkSprite ? 1 : 0, (za + zb) / 2);
                    break;
                }
                default:
                    break;
            }
        }
    }

    final void paintAnimatedModel(Graphics g) {
        drawPrimitives(g, model, 0);
        // Steps through params as a frame list. Passing the end or reaching a negative entry wraps
        // to 0, so a negative value ends a list shorter than the array.
        if (++timer >= params.length || params[timer] < 0) timer = 0;
        drawPrimitives(g, params[timer], 0);
    }

    // compute the model's world-space bounding box into bboxCoords and its screen-plane extent into bounds
    private void computeBounds() {
        int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, minY = Integer.MAX_VALUE, maxY = Integer.MIN_VALUE, minZ = Integer.MAX_VALUE, maxZ = Integer.MIN_VALUE;
        // With no model, both bboxCoords and bounds keep their previous contents.
        if (model < 0) return;
        // Uses the same animTimer bit 2 as checkSprite in drawPrimitives, so the box matches the
        // mirrored drawing.
        boolean flip = (animTimer & 2) != 0;
        int primCount = GameCanvas.primitiveCounts[model];
        for (int t = primCount - 1; t >= 0; t--) {
            switch (GameCanvas.primitives[model][t][0]) {
                case 0:
                    int vx = flip ? -GameCanvas.primitives[model][t][3] : GameCanvas.primitives[model][t][3];
                    int vy = GameCanvas.primitives[model][t][4];
                    int vz = GameCanvas.primitives[model][t][5];
                    if (vx < minX) minX = vx;
                    if (vy < minY) minY = vy;
                    if (vz < minZ) minZ = vz;
                    if (vx > maxX) maxX = vx;
                    if (vy > maxY) maxY = vy;
                    if (vz > maxZ) maxZ = vz;
                    vx = flip ? -GameCanvas.primitives[model][t][6] : GameCanvas.primitives[model][t][6];
                    vy = GameCanvas.primitives[model][t][7];
                    vz = GameCanvas.primitives[model][t][8];
                    if (vx < minX) minX = vx;
                    if (vy < minY) minY = vy;
                    if (vz < minZ) minZ = vz;
                    if (vx > maxX) maxX = vx;
                    if (vy > maxY) maxY = vy;
                    if (vz > maxZ) maxZ = vz;
                    vx = flip ? -GameCanvas.primitives[model][t][9] : GameCanvas.primitives[model][t][9];
                    vy = GameCanvas.primitives[model][t][10];
                    vz = GameCanvas.primitives[model][t][11];
                    if (vx < minX) minX = vx;
                    if (vy < minY) minY = vy;
                    if (vz < minZ) minZ = vz;
                    if (vx > maxX) maxX = vx;
                    if (vy > maxY) maxY = vy;
                    if (vz > maxZ) maxZ = vz;
                    break;
                case 1:
                    vx = flip ? -GameCanvas.primitives[model][t][2] : GameCanvas.primitives[model][t][2];
                    vy = GameCanvas.primitives[model][t][3];
                    vz = GameCanvas.primitives[model][t][4];
                    if (vx < minX) minX = vx;
                    if (vy < minY) minY = vy;
                    if (vz < minZ) minZ = vz;
                    if (vx > maxX) maxX = vx;
                    if (vy > maxY) maxY = vy;
                    if (vz > maxZ) maxZ = vz;
                    vx = flip ? -GameCanvas.primitives[model][t][5] : GameCanvas.primitives[model][t][5];
                    // Sprites carry one depth, so the second corner is taken 30 units past the
                    // first on that axis to give the box some thickness.
                    vy += 30;
                    vz = GameCanvas.primitives[model][t][6];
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
    final void updateCrate() {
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
            model = params[4];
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
            if (spawnScript >= 0) runScript(spawnScript);
        }
    }

    final void paintCrate(Graphics g) {
        if (projectToScreen()) {
            drawPrimitives(g, model, (animTimer & 256) != 0 ? 1 : 0);
            if (child != null) child.drawMarker();
        }
    }

    private void setOnFootState(int action) {
        int animToPlay = -1;
        switch (action) {
            case 0:
                if (cameraLocked) animToPlay = (facing == 0) ? 1 : (facing == 1) ? 2 : 0;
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
                    // Reached only when switching between 3 and 9, so scrollSpeed restarts when
                    // leaving 9 for 3.
                    if (state == 9) GameCanvas.scrollSpeed = 0;
                }
                break;
            case 4:
                animToPlay = 23;
                if (!cameraLocked) GameCanvas.followActorWithOffset(this, 5, 0, -4352, -5632);
                break;
            case 5:
                animToPlay = 25;
                GameCanvas.followActor(this, 5);
                GameCanvas.scrollSpeed = 0;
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
                GameCanvas.playerDead = true;
                GameCanvas.frameCount = 1;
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
                // The combo count restarts whenever a different nextNode is chosen.
                if (currentNode != nextNode) comboCount = 0;
                currentNode = nextNode;
                animToPlay = 58;
                posX = targetXs[entryLinks[nextNode][0]];
                posY = targetYs[entryLinks[nextNode][0]];
                posZ = targetZs[entryLinks[nextNode][0]];
                // prevWeapon must be saved before weapon is overwritten with 5.
                prevWeapon = weapon;
                weapon = 5;
                leader = findUnitByUid(entryLinks[nextNode][0]);
                leader.active = false;
                GameCanvas.savedHud = GameCanvas.baseViewAngle;
                GameCanvas.setHud(0);
                // Only the value -64000 is replaced; any other height is kept.
                if (GameCanvas.cameraLimit == -64000) GameCanvas.cameraLimit = -53773;
                GameCanvas.fadeScreen(256, 80, 5);
                GameCanvas.followActorWithOffset(this, 5, 0, 0, 0);
                GameCanvas.cursor.setReticleState(4);
                GameCanvas.scrollSpeed = 0;
                break;
            case 18:
                // Counts weaponSlots[weapon][1] down; a count already below zero is never changed.
                // Reaching -1 resets it to 0 and advances the slot.
                if (weaponSlots[weapon][1] >= 0 && (--weaponSlots[weapon][1]) == (-1)) {
                    weaponSlots[weapon][1] = 0;
                    nextSlot();
                    animToPlay = (globalFlags & 2) == 0 ? 62 : 63;
                } else
                    animToPlay = state == 15 ? 51 : (globalFlags & 2) == 0 ? 62 : 63;
                timer = weaponTable[weapon][3];
                cooldowns[weapon] = weaponTable[weapon][3];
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
                else if (cameraLocked) {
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
                GameCanvas.scrollSpeed = 0;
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

  final void updateOnFoot() {
    // Saved before any movement. The collision pass at the end of update reverts to these per
    // axis, so every position change this tick must come after this.
    this.prevX = this.posX;
    this.prevY = this.posY;
    this.prevZ = this.posZ;

    // The script key runs the script and returns before animation advances. Keys are cleared so
    // the same press is not handled again.
    if ((globalFlags & 0x800) != 0 && GameCanvas.isKeyPressed(32)) {
      runScript(this.spawnScript);
      GameCanvas.clearKeys();
      GameCanvas.playSound(32);
      return;
    }

    advanceFrame();

    if (this.child != null && this.child.advance()) {
      this.child = null;
    }

    // Any non-negative mode skips all input, state and collision handling below. Only mode 11
    // moves the actor.
    if (this.mode >= 0) {
      switch (this.mode) {
        case 11:
          // glide towards the stored waypoint
          if (--this.timer <= 0) {
            this.mode = -1;
            setOnFootState(0);
            return;
          }

          // Each tick covers the remaining distance divided by the ticks left. For a 1000-unit gap
          // with timer starting at 5, the steps are 250, 250, 250 and 250. At timer 1 the divisor
          // is 1, so the glide lands on the waypoint even though integer division truncates.
          this.posX += (targetXs[this.nextNode] - this.posX) / this.timer;
          this.posY += (targetYs[this.nextNode] - this.posY) / this.timer;
          this.posZ += (targetZs[this.nextNode] - this.posZ) / this.timer;
          break;
        default:
          break;
      }
      return;
    }

    // 1040: fire keys
    if (GameCanvas.isKeyDown(1040) && (weaponSlots[weapon][0] > 0 || weapon == 5) && weapon != 2) {
      if (aimAngle < 7)
        aimAngle += 1;
      else if (aimAngle == 7)
        aimAngle -= 1;
    }
    else {
      aimAngle = 0;
    }

    this.target = (targetCount > 0 && lockIndex >= 0) ? getVisibleTarget(lockIndex) : null;

    // aim falls back to the cursor. Later code tests aim against the cursor to choose between
    // screen unprojection and world aiming.
    Actor aim = (this.target == null) ? GameCanvas.cursor : this.target;

    // Platform motion is applied before this actor's own movement.
    if (this.platform != null) {
      this.posX += this.platform.velX;
      this.posY += this.platform.velY;
      this.posZ += this.platform.velZ;
    }

    if (this.state != 12) {
      // Passive regeneration of 2 per tick up to maxEnergy, only with no target, outside states
      // 17, 7 and 6, and while alive. The clamp covers health already above maxEnergy.
      if ((this.target == null) && (state != 17) && (state != 7) && (state != 6) && (this.health > 0)) {
        if (this.health < this.maxEnergy)
          this.health += 2;
        if (this.health > this.maxEnergy)
          this.health = this.maxEnergy;
      }

      if ((GameCanvas.isKeyPressed(32)) && ((globalFlags & 0x10) != 0) && (state != 17)) {
        setOnFootState(17);
        GameCanvas.clearKeys();
      }
      else if ((state != 10) && (state != 11) && (state != 13) && (state != 28) && (state != 2) && (state != 8) && (state != 26) && (state != 27) && (state != 25) && (state != 24)) {
        boolean isHit = false;
        if (this.target != null) {
          switch (this.target.kind) {
            case 100:
              // Distances are compared squared: 640000 is 800 squared, and 2560000 further on is
              // 1600 squared.
              if ((GameCanvas.isKeyDown(1040)) && (distanceSq(this.target) < 640000)) {
                this.target.setGunnerState(8);
                setOnFootState(26);
                isHit = true;
              }
              break;
            case 103:
              if ((GameCanvas.isKeyDown(1040)) && (distanceSq(this.target) < 2560000) && ((this.target.state == 7) || (this.target.animId == 30) || (this.target.animId == 23))) {
                this.target.setShooterState(8);
                setOnFootState(27);
                isHit = true;
              }
              break;
            default:
              break;
          }
        }

        if ((weaponSlots[weapon][0] > 0) && (!isHit)) {
          if (weapon == 2) {
            if ((GameCanvas.isKeyPressed(1072)) && (state != 14) && (state != 15) && (state != 16)) {
              fxOn = GameCanvas.isKeyPressed(1040);
              GameCanvas.clearKeys();
              setOnFootState(14);
            }
          }
          else {
            if ((state != 17) && (state != 7) && (GameCanvas.isKeyDown(1040)))
              setOnFootState((globalFlags & 2) == 0 ? 3 : 9);
            // Action 21 needs weapon 0 and a positive weaponSlots[6][1].
            if ((GameCanvas.isKeyPressed(32)) && (weapon == 0) && (state != 21) && (weaponSlots[6][1] > 0))
              setOnFootState(21);
          }
        }
      }

      if ((this.flags & 0x400) != 0)
        setOnFootState(22);

      // Precedence is (!cameraLocked && bit 0x1000 clear) || state 28. State 28 always takes the
      // ground-following branch.
      if (!cameraLocked && (globalFlags & 0x1000) == 0 || state == 28) {
        groundY = computeSurfaceHeight(this.platform, this.posX, this.posY);
        // -2560000 is the "no surface" result. The downward search is a fallback, and posZ is left
        // alone if that also finds nothing.
        if (groundY == -2560000)
          groundY = findGroundBelow(5120);
        if (groundY != -2560000)
          this.posZ = groundY;

        // Velocity loses 64/256, a quarter, per tick. For example, 1000 becomes 750. The long
        // multiply keeps large velocities from overflowing before the shift.
        this.velX -= (int)(this.velX * 64L >> 8);
        this.velY -= (int)(this.velY * 64L >> 8);
        if (this.velX < 4 && this.velX > -4)
          this.velX = 0;
        if (this.velY < 4 && this.velY > -4)
          this.velY = 0;
        this.posX += this.velX;
        this.posY += this.velY;
      }
      else {
        if (state != 24 && state != 25 && (globalFlags & 2) == 0) {
          if (GameCanvas.isKeyPressed(64)) {
            this.facing = 1;
            this.direction = 4;
            startJump();
          }
          if (GameCanvas.isKeyPressed(256)) {
            this.facing = 0;
            this.direction = 0;
            startJump();
          }
        }
        updateAirborne();
        if (state != 24 && state != 25) {
          // Exact compares under mask 0xd000: 4096 needs 0x1000 alone, and 20480 needs 0x1000 and
          // 0x4000 with 0x8000 clear.
          if ((globalFlags & 0xd000) == 4096)
            setOnFootState(24);
          if ((globalFlags & 0xd000) == 20480) {
            setOnFootState(24);
            setSequence(88 + this.facing);
          }
        }
      }

      if (this.health <= 0) {
        setOnFootState(12);
      }
    }

    if ((GameCanvas.isKeyPressed(65536)) && (state != 17) && (state != 14) && (state != 16)) {
      nextSlot();
    }

    if ((comboCount > 0) && (state != 17)) {
      comboCount -= 2;
      if (comboCount < 0)
        comboCount = 0;
    }

    // aim differs from the cursor only when target is non-null, so the dereference below depends
    // on this test coming first. 5760000 is 2400 squared.
    if ((aim != GameCanvas.cursor) && ((this.target.flags & 0x10) != 0) && (distanceSq(this.target) < 5760000) && (GameCanvas.isKeyPressed(32)))
      this.target.flags &= ~0x10;

    // direction bits: 1 up, 2 down, 4 left, 8 right
    int dirKeys = 0;
    if (GameCanvas.isKeyDown(129))
      dirKeys = 1;
    if (GameCanvas.isKeyDown(8194))
      dirKeys |= 2;
    if (GameCanvas.isKeyDown(516))
      dirKeys |= 4;
    if (GameCanvas.isKeyDown(2056))
      dirKeys |= 8;
    if ((!cameraLocked) || ((globalFlags & 2) != 0)) {
      if (GameCanvas.isKeyDown(64))
        dirKeys |= 5;
      if (GameCanvas.isKeyDown(256))
        dirKeys |= 9;
      if (GameCanvas.isKeyDown(4096))
        dirKeys |= 6;
      if (GameCanvas.isKeyDown(16384))
        dirKeys |= 10;
    }

    boolean walking = false;

    switch (this.state) {
      case 0:
        if (dirKeys != 0) {
          setOnFootState(2);
          walking = true;
          break;
        }
        if (weaponSlots[weapon][0] <= 0)
          setOnFootState(18);
        if ((globalFlags & 2) != 0)
          setOnFootState(4);
        break;
      case 2:
        walking = true;
        break;
      case 3:
      case 9:
        // Firing continues while the count in weaponSlots[weapon][0] is positive and either the
        // sequence is still playing, fire is held, or burst shots remain.
        if (weaponSlots[weapon][0] > 0 && (!isSequenceEnd() || GameCanvas.isKeyDown(1040) || burstLeft > 0)) {
          // Sector choice: rightwards wins when the horizontal gap times 3 exceeds the vertical
          // gap, leftwards uses a factor of 4, and anything else picks the upward sequence.
          if (aim.screenX > this.screenX) {
            if ((aim.screenX - this.screenX) * 3 > Math.abs(aim.screenY - this.screenY))
              setSequence(state == 3 ? 13 : 29);
            else
              setSequence(state == 3 ? 11 : 27);
          }
          else if ((this.screenX - aim.screenX) * 4 > Math.abs(aim.screenY - this.screenY)) {
            setSequence(state == 3 ? 12 : 28);
          }
          else
            setSequence(state == 3 ? 11 : 27);

          // timer is the shot cooldown. It is reset from weaponTable[weapon][4] after a shot and
          // counts down once per tick.
          if (this.timer <= 0) {
            int x = this.posX;
            int y = this.posY;
            int z = this.posZ;
            int flashX = this.posX;
            int flashY = this.posY + 3840;
            int flashZ = this.posZ;
            int flashType = 2;

            // Per-sprite offsets for the projectile origin and the flash. Positions carry 8
            // fractional bits, so 2560 is 10 whole units.
            switch (this.animId) {
              case 11:
                x += 2560;
                z += 21504;
                flashX += 2560;
                flashZ += 18432;
                break;
              case 12:
                x -= 1536;
                z += 21504;
                flashX += 512;
                flashZ += 19456;
                flashType = 3;
                break;
              case 13:
                x += 7168;
                z += 21504;
                flashX += 4096;
                flashZ += 18432;
                flashType = 1;
                break;
              case 27:
                x += 3328;
                z += 14848;
                flashX += 2560;
                flashZ += 12800;
                break;
              case 28:
                x += 512;
                z += 14848;
                flashX -= 2816;
                flashZ += 14080;
                flashType = 3;
                break;
              case 29:
                x += 7936;
                z += 14848;
                flashX += 5120;
                flashZ += 13056;
                flashType = 1;
                break;
              default:
                break;
            }

            int aimX;
            int aimY;
            int aimZ;
            int aimOffset;
            if (aim == GameCanvas.cursor) {
              // The cursor is unprojected from its screen offset from the view center. For
              // example, offset 10, scale 64 and focalLength 256 give (10*64 << 8) / 256 = 640
              // units, plus camX. The multiply binds before the shift.
              aimY = (GameCanvas.cursor.scale << 8) + GameCanvas.camY;
              aimX = ((GameCanvas.cursor.screenX - GameCanvas.screenCenterX) * GameCanvas.cursor.scale << 8) / GameCanvas.focalLength + ResourceStore.randomRange(0, 0) + GameCanvas.camX;
              // Screen Y grows downward, so it is negated to get height.
              aimZ = -((GameCanvas.cursor.screenY - GameCanvas.screenCenterY) * GameCanvas.cursor.scale << 8) / GameCanvas.focalLength + ResourceStore.randomRange(0, 0);
              aimOffset = GameCanvas.camZ;
            }
            else {
              int spread = lerp(0, 3840, 0, aimAngle, 7);
              aimX = aim.posX + ResourceStore.randomRange(-spread, spread) + getLiftBias(aim);
              aimY = aim.posY;
              aimZ = aim.posZ + ResourceStore.randomRange(-spread, spread);
              aimOffset = getCollisionRadius(aim);
            }

            createActor(x, y, z, aimX, aimY, aimZ + aimOffset, aim, weaponTable[weapon][5], weaponTable[weapon][0], 256 - aimAngle * 4, false);
            burstLeft -= 1;
            create(flashX, flashY, flashZ, this.posZ, flashType);
            weaponSlots[weapon][0] -= 1;
            // When the count runs out, the break skips the sound and the cooldown reset.
            if (weaponSlots[weapon][0] <= 0) {
              setOnFootState(18);
              break;
            }
            playEvent(weaponTable[weapon][5]);
            this.timer = weaponTable[weapon][4];
          }

          // With flag 2 set, diagonal input 9 or 5 nudges scrollSpeed by 256 per tick within ±2560
          // instead of ending the attack.
          if ((globalFlags & 2) != 0 && dirKeys == 9 && GameCanvas.levelType != 2) {
            if (GameCanvas.scrollSpeed < 2560)
              GameCanvas.scrollSpeed += 256;
          }
          else if ((globalFlags & 2) != 0 && dirKeys == 5 && GameCanvas.levelType != 2) {
            if (GameCanvas.scrollSpeed > -2560)
              GameCanvas.scrollSpeed -= 256;
          }
          else if (dirKeys != 0) {
            setOnFootState(state == 3 ? 2 : 7);
          }
          this.timer -= 1;
          break;
        }
        setOnFootState(state == 3 ? 0 : 6);
        break;
      case 4:
        if (isSequenceEnd())
          setOnFootState(6);
        break;
      case 5:
        if (isSequenceEnd())
          setOnFootState(0);
        break;
      case 6:
        // States 6 and 7 regenerate toward a fixed 1200 rather than maxEnergy: 12 per tick on
        // difficulty 0, otherwise 10.
        if (this.health < 1200) {
          this.health += (GameCanvas.difficulty == 0 ? 12 : 10);
          if (this.health > 1200)
            this.health = 1200;
        }

        // Precedence is (neither key 1 nor key 128 pressed) || flag 8. Otherwise the actor turns
        // to direction 2 and enters action 10.
        if (!GameCanvas.isKeyPressed(1) && !GameCanvas.isKeyPressed(128) || (globalFlags & 8) != 0) {
          if (GameCanvas.isNearEdge(2560)) {
            setOnFootState(8);
            break;
          }
          if (dirKeys == 9 && GameCanvas.levelType != 2) {
            if (GameCanvas.scrollSpeed < 2560)
              GameCanvas.scrollSpeed += 256;
            break;
          }
          if (dirKeys == 5 && GameCanvas.levelType != 2) {
            if (GameCanvas.scrollSpeed > -2560)
              GameCanvas.scrollSpeed -= 256;
            break;
          }
          if (dirKeys != 0) {
            setOnFootState(7);
            break;
          }
          if ((globalFlags & 2) == 0) {
            setOnFootState(5);
            break;
          }
          if (weaponSlots[weapon][0] <= 0)
            setOnFootState(18);
          break;
        }
        this.direction = 2;
        setOnFootState(10);
        break;
      case 7:
        if (this.health < 1200) {
          this.health += (GameCanvas.difficulty == 0 ? 12 : 10);
          if (this.health > 1200)
            this.health = 1200;
        }
        if (GameCanvas.isNearEdge(2560)) {
          setOnFootState(8);
          break;
        }
        this.direction = -1;

        // The down bit takes priority over left and right, so diagonal input moves only vertically
        // here.
        if ((dirKeys & 0x2) != 0) {
          this.posY -= 5125;
          this.direction = 3;
        } else if ((dirKeys & 0x4) != 0) {
          this.posX -= 3072;
          this.direction = 2;
        } else if ((dirKeys & 0x8) != 0) {
          this.posX += 3072;
          this.direction = 0;
        } else if ((GameCanvas.isKeyPressed(129)) && ((globalFlags & 8) == 0)) {
          this.direction = 1;
          setOnFootState(10);
          break;
        }

        if ((dirKeys & 0x2) != 0) {
          setOnFootState(5);
        } else if ((globalFlags & 2) == 0) {
          if (dirKeys == 0) {
            setOnFootState(5);
          } else {
            setOnFootState(2);
            GameCanvas.followActor(this, 5);
            GameCanvas.scrollSpeed = 0;
          }
        } else if (this.direction >= 0)
          setSequence(30 + this.direction);
        else
          setOnFootState(6);

        break;
      case 8:
        if (this.animId == 38) {
          // The bound offsets alternate: on steps 1, 4, 7… they are 0, and on other steps they are
          // 2<<8 and 3<<8.
          GameCanvas.followActorWithOffset(this, 0, 0 + (((this.animFrame + 2) % 3 == 0 ? 0 : 2) << 8), -4352, -5632 + (((this.animFrame + 2) % 3 == 0 ? 0 : 3) << 8));
        }
        // While the sequence plays, animId dictates the move direction. Once it ends, input
        // direction is used and the timer counts down until dirKeys or the timer reaches 0.
        if (isSequenceEnd()) {
          this.timer -= 1;
        } else {
          switch (this.animId) {
            case 36:
              dirKeys = 8;
              break;
            case 37:
              dirKeys = 9;
              break;
            case 39:
              dirKeys = 5;
              break;
            case 40:
              dirKeys = 4;
              break;
            default:
              break;
          }
        }

        switch (dirKeys) {
          case 1:
            this.posY += 5120;
            this.direction = 2;
            break;
          case 4:
            this.posX -= 5120;
            this.direction = 4;
            break;
          case 5:
            this.posX -= 2560;
            this.posY += 5120;
            this.direction = 3;
            break;
          case 8:
            this.posX += 5120;
            this.direction = 0;
            break;
          case 9:
            this.posX += 2560;
            this.posY += 5120;
            this.direction = 1;
            break;
          default:
            this.direction = -1;
            break;
        }

        if ((dirKeys == 0) || (this.timer == 0)) {
          if ((this.animId == 38) || (this.animId == 37) || (this.animId == 39)) {
            if ((globalFlags & 2) == 0) {
              setOnFootState(dirKeys != 0 ? 2 : 0);
              GameCanvas.followActor(this, 5);
              GameCanvas.scrollSpeed = 0;
            } else {
              setOnFootState(6);
            }
          }
          else
            setOnFootState((globalFlags & 2) == 0 ? 5 : 6);
        }
        else if (this.direction != -1)
          setSequence(36 + this.direction);

        break;
      case 10:
        if (GameCanvas.hasInput()) {
          armed = true;
        }
        if (isSequenceEnd()) {
          if (this.animId == 34) {
            setSequence(35);
          }
          else if ((globalFlags & 1) == 0) {
            if ((armed) && (GameCanvas.isKeyDown(129))) {
              this.posY += 5120;
              // prevY is moved together with posY so the collision pass does not count this climb
              // step as movement and undo it.
              this.prevY = this.posY;
              setOnFootState(8);
              break;
            }
            setOnFootState(0);
            GameCanvas.followActor(this, 5);
            GameCanvas.scrollSpeed = 0;
          }
        }
        if (this.animId == 35) {
          this.posY += 5120;
          this.prevY = this.posY;
        }
        break;
      case 11:
        if (isSequenceEnd()) {
          if (this.animId == 94) {
            setSequence(95);
          } else if ((globalFlags & 1) == 0) {
            setOnFootState(0);
            break;
          }
        }

        if (this.animId == 94) {
          if ((this.animFrame == 2) && (this.animTick == 0)) {
            // prevY follows posY here for the same reason as in the climb-down state: a collision
            // revert must not undo the step.
            this.posY -= 5120;
            this.prevY = this.posY;
          } else if ((this.animFrame > 2) && (this.animTick >= 0) && ((globalFlags & 1) != 0)) {
            this.posY -= 5120;
            this.prevY = this.posY;
          } else if (this.animFrame > 2) {
            setSequence(95);
          }
        } else if ((this.animId == 95) && ((globalFlags & 1) != 0)) {
          this.posY -= 5119;
          this.prevY = this.posY;
        }

        break;
      case 13:
      case 28:
        if (isSequenceEnd()) {
          setOnFootState((globalFlags & 2) == 0 ? 0 : 6);
          // Half turn on the 8-direction ring, e.g. 6 becomes 2.
          this.direction = ((this.direction + 4) % 8);
        }
        else if ((this.animId == 18) || (this.animId == 19) || (this.animId == 20) || (this.animId == 21)) {
          switch (this.direction) {
            case 0:
              this.posX += 3072;
              break;
            case 1:
              this.posY += 3840;
              this.posX += 3072;
              break;
            case 2:
              this.posY += 3840;
              break;
            case 3:
              this.posY += 3840;
              this.posX -= 3072;
              break;
            case 4:
              this.posX -= 3072;
              break;
            case 5:
              this.posY -= 3840;
              this.posX -= 3072;
              break;
            case 6:
              this.posY -= 3840;
              break;
            case 7:
              this.posY -= 3840;
              this.posX += 3072;
              break;
            default:
              break;
          }

          // Stepping off a ledge while the camera is locked is blocked: if posZ is more than 5120
          // above the highest nearby surface, Y is reverted. The platform's velY is re-added
          // because platform motion was already applied this tick.
          if (cameraLocked && computeSurfaceHeight(this.platform, this.posX, this.posY) == -2560000) {
            int surface = maxSurfaceAt(this.posX, this.posY, this.posZ, 24320);
            if ((this.posZ - surface > 5120) && (this.posY != this.prevY)) {
              this.posY = this.prevY;
              if (this.platform != null)
                this.posY += this.platform.velY;
            }
          }
        }

        break;
      case 14:
        if (isSequenceEnd()) {
          if (this.animId == 23) {
            setSequence(50);
          } else if (this.animId == 50) {
            setOnFootState(15);
          }
        }
        break;
      case 15:
        if (isSequenceEnd()) {
          // Refill: when the count hits 0, one unit of weaponSlots[weapon][1] restores it to
          // weaponTable[weapon][2]. With both at 0 the actor switches to action 18.
          if (weaponSlots[weapon][0] == 0) {
            if (weaponSlots[weapon][1] == 0) {
              setOnFootState(18);
            }
            else {
              weaponSlots[weapon][1] -= 1;
              weaponSlots[weapon][0] = weaponTable[weapon][2];
            }
          }

          // 65568 is 65536|32. bombPending records whether 65536 in particular was pressed, and
          // state 16 consumes it.
          if ((GameCanvas.isKeyPressed(65568)) || (dirKeys != 0)) {
            bombPending = GameCanvas.isKeyPressed(65536);
            setOnFootState(16);
            break;
          }

          // Precedence is (fire pressed && cooldown done) || fxOn. fxOn is a one-shot flag set on
          // entering state 14 and cleared here.
          boolean firing = GameCanvas.isKeyPressed(1040) && this.timer <= 0 || fxOn;
          fxOn = false;

          if (aim.posX > this.posX) {
            if ((aim.posX - this.posX) * 6 > aim.posY - this.posY) {
              setSequence(firing ? 57 : 54);
            } else {
              setSequence(firing ? 55 : 52);
            }
          }
          else if ((this.posX - aim.posX) * 8 > aim.posY - this.posY) {
            setSequence(firing ? 56 : 53);
          } else {
            setSequence(firing ? 55 : 52);
          }

          if (firing) {
            int muzzleX = this.posX;
            int muzzleY = this.posY;
            int muzzleZ = this.posZ;

            switch (this.animId) {
              case 55:
                muzzleX += 3328;
                muzzleZ += 14848;
                break;
              case 56:
                muzzleX += 512;
                muzzleZ += 14848;
                break;
              case 57:
                muzzleX += 7936;
                muzzleZ += 14848;
                break;
              default:
                break;
            }

            // A cursor aim passes a null target to createActor.
            createActor(muzzleX, muzzleY, muzzleZ, aim.posX + ResourceStore.randomRange(0, 0) + getLiftBias(aim), aim.posY, aim.posZ + ResourceStore.randomRange(0, 0) + getCollisionRadius(aim), aim == GameCanvas.cursor ? null : aim, weaponTable[weapon][5], weaponTable[weapon][0], 256, false);

            weaponSlots[weapon][0] -= 1;
            this.timer = weaponTable[weapon][4];
            playEvent(weaponTable[weapon][5]);
          }
        }

        this.timer -= 1;

        break;
      case 16:
        if (isSequenceEnd()) {
          if (this.animId == 51) {
            if ((globalFlags & 2) == 0) {
              setSequence(25);
              GameCanvas.followActor(this, 5);
              GameCanvas.scrollSpeed = 0;
            } else {
              if (bombPending)
                nextSlot();
              setOnFootState(6);
            }
          } else if (this.animId == 25) {
            if (bombPending) {
              nextSlot();
              setOnFootState(6);
            } else {
              setOnFootState(0);
            }
          }
          // Cleared after any sequence end in state 16, whether or not it was used.
          bombPending = false;
        }

        break;
      case 17:
        // The leader's death ends state 17: weapon, camera, HUD and cursor are restored and this
        // actor is knocked back into action 13, or action 0 when flag 0x200 is set.
        if (leader.health <= 0) {
          comboCount = 0;
          this.posY -= 3840;
          weapon = prevWeapon;

          leader.setSequence(1);
          spawnEffect(leader.posX, leader.posY, leader.posZ + 55, 192, 0, true);

          leader.active = true;
          leader = null;

          GameCanvas.scrollOffset = 0;
          GameCanvas.scrollSpeed = 0;
          GameCanvas.camX = this.posX;
          GameCanvas.fadeScreen(256, 80, 5);
          GameCanvas.followActor(this, 5);
          GameCanvas.restoreCamera();
          GameCanvas.setHud(0);
          if (GameCanvas.cameraLimit == -53773) {
            GameCanvas.cameraLimit = -64000;
          }
          GameCanvas.cursor.setReticleState(0);
          unitFlags[this.nextNode] |= 1;

          applyDamage(20, leader);
          setOnFootState((this.flags & 0x200) != 0 ? 0 : 13);
          break;
        }

        // Cursor vertical speed changes by 5120 per tick, is clamped to ±10240 and drops to 0
        // without vertical input. Acceleration stops past ±51200.
        if (((dirKeys & 0x1) != 0) && (GameCanvas.cursor.posZ < 51200)) {
          GameCanvas.cursor.velZ += 5120;
          if (GameCanvas.cursor.velZ > 10240)
            GameCanvas.cursor.velZ = 10240;
        } else if (((dirKeys & 0x2) != 0) && (GameCanvas.cursor.posZ > -51200)) {
          GameCanvas.cursor.velZ -= 5120;
          if (GameCanvas.cursor.velZ < -10240)
            GameCanvas.cursor.velZ = -10240;
        } else
          GameCanvas.cursor.velZ = 0;

        GameCanvas.cursor.posZ += GameCanvas.cursor.velZ;

        if ((dirKeys & 0x8) != 0) {
          if (GameCanvas.scrollSpeed < 3328)
            GameCanvas.scrollSpeed += 256;
        } else if (((dirKeys & 0x4) != 0) && (GameCanvas.scrollSpeed > -3328)) {
          GameCanvas.scrollSpeed -= 256;
        }

        // pick the target under the cursor
        Actor aimed = null;
        int pick;
        // Stops at the first target whose box contains the cursor. pick equal to targetCount means
        // no hit, which gives -1. aimed still holds the last target fetched, which is why the shot
        // below checks lockIndex.
        for (pick = 0; pick < targetCount; pick++) {
          if ((aimed = getVisibleTarget(pick)) != null) {
            int[] box = getCollisionBox(aimed, 0);
            if (pointInRect(GameCanvas.cursor.screenX, GameCanvas.cursor.screenY, box))
              break;
          }
        }
        lockIndex = (pick >= targetCount ? -1 : pick);

        if ((GameCanvas.isKeyDown(1040)) && (!alarm)) {
          updateIdleTimer();

          int targetZ;
          int targetX;
          int targetY;
          int aimOffset;

          if (aim == GameCanvas.cursor) {
            targetY = (GameCanvas.cursor.scale << 8) + GameCanvas.camY;
            // This state jitters the cursor aim by ±3072, where the other firing states add
            // randomRange(0, 0).
            targetX = ((GameCanvas.cursor.screenX - GameCanvas.screenCenterX) * GameCanvas.cursor.scale << 8) / GameCanvas.focalLength + ResourceStore.randomRange(-3072, 3072) + GameCanvas.camX;
            targetZ = -((GameCanvas.cursor.screenY - GameCanvas.screenCenterY) * GameCanvas.cursor.scale << 8) / GameCanvas.focalLength + ResourceStore.randomRange(-3072, 3072);
            aimOffset = GameCanvas.camZ;
          }
          else
          {
            int spread = lerp(3072, 6144, 0, aimAngle, 7);

            targetX = aim.posX + ResourceStore.randomRange(-spread, spread) + getLiftBias(aim);
            targetY = aim.posY;
            targetZ = aim.posZ + ResourceStore.randomRange(-spread, spread);
            aimOffset = getCollisionRadius(aim);
          }
          int aimZ = targetZ + aimOffset;

          setSequence(59);

          if (this.timer <= 0) {
            int x = this.posX;
            int muzzleY = this.posY;
            int muzzleZ = this.posZ + 17408;

            createActor(x, muzzleY, muzzleZ, targetX, targetY, aimZ, lockIndex >= 0 ? aimed : null, weaponTable[weapon][5], weaponTable[weapon][0], 256 - aimAngle * 4, false);

            GameCanvas.shakeScreen(weaponTable[weapon][4], 1);

            playEvent(weaponTable[weapon][5]);

            this.timer = weaponTable[weapon][4];
          }
        }
        else {
          setSequence(58);
          comboCount -= 2;
          // The alarm clears, with signal 39, once comboCount decays below 50.
          if ((alarm) && (comboCount < 50)) {
            alarm = false;
            GameCanvas.playSound(39);
          }
          if (comboCount < 0) {
            comboCount = 0;
          }
        }

        // Key 32 leaves state 17 with the same restoration as the death path, but restores
        // savedHud and applies no damage.
        if (GameCanvas.isKeyPressed(32)) {
          this.posY -= 2560;
          weapon = prevWeapon;
          alarm = false;
          leader.active = true;
          leader = null;

          GameCanvas.scrollOffset = 0;
          GameCanvas.scrollSpeed = 0;
          GameCanvas.camX = this.posX;
          GameCanvas.fadeScreen(256, 80, 5);
          GameCanvas.followActor(this, 5);
          GameCanvas.restoreCamera();
          GameCanvas.setHud(GameCanvas.savedHud);
          if (GameCanvas.cameraLimit == -53773) {
            GameCanvas.cameraLimit = -64000;
          }
          GameCanvas.cursor.setReticleState(0);
          setOnFootState(0);
          break;
        }

        this.timer -= 1;

        break;
      case 18:
        if ((this.animId == 51) && (isSequenceEnd()))
          setSequence(64);

        // In state 18 the per-weapon cooldown counts down each tick. Once it goes below 0, the
        // count is refilled and the actor returns to idle, or to action 6.
        if (--cooldowns[weapon] < 0) {
          weaponSlots[weapon][0] = weaponTable[weapon][2];
          if (weapon == 2)
            setOnFootState(6);
          else
            setOnFootState((globalFlags & 2) == 0 ? 0 : 6);
        }
        break;
      case 21:
        // timer works as a frame counter here: at 0 the sequence is chosen, at 1 the shot fires,
        // and at 2 the action ends. Both actors are projected first because the choice uses screen
        // coordinates.
        if (this.timer == 0) {
          aim.projectToScreen();
          projectToScreen();
          if (aim.screenX > this.screenX) {
            if ((aim.screenX - this.screenX) * 3 > aim.screenY - this.screenY)
              setSequence((globalFlags & 2) == 0 ? 67 : 70);
            else
              setSequence((globalFlags & 2) == 0 ? 65 : 68);
          }
          else if ((this.screenX - aim.screenX) * 4 > aim.screenY - this.screenY) {
            setSequence((globalFlags & 2) == 0 ? 66 : 69);
          }
          else
            setSequence((globalFlags & 2) == 0 ? 65 : 68);
        }

        if (this.timer == 1) {
          int muzzleX = this.posX;
          int muzzleY = this.posY;
          int muzzleZ = this.posZ;

          switch (this.animId) {
            case 65:
              muzzleX += 2560;
              muzzleZ += 21504;
              break;
            case 66:
              muzzleX -= 1536;
              muzzleZ += 21504;
              break;
            case 67:
              muzzleX += 7168;
              muzzleZ += 21504;
              break;
            case 68:
              muzzleX += 3328;
              muzzleZ += 14848;
              break;
            case 69:
              muzzleX += 512;
              muzzleZ += 14848;
              break;
            case 70:
              muzzleX += 7936;
              muzzleZ += 14848;
              break;
            default:
              break;
          }

          int targetX;
          int targetY;
          int targetZ;
          int aimOffset;
          if (aim != GameCanvas.cursor) {
            targetX = aim.posX + getLiftBias(aim);
            targetY = aim.posY;
            targetZ = aim.posZ;
            aimOffset = getCollisionRadius(aim);
          }
          else {
            targetY = (GameCanvas.cursor.scale << 8) + GameCanvas.camY;
            targetX = ((GameCanvas.cursor.screenX - GameCanvas.screenCenterX) * GameCanvas.cursor.scale << 8) / GameCanvas.focalLength + ResourceStore.randomRange(0, 0) + GameCanvas.camX;
            targetZ = -((GameCanvas.cursor.screenY - GameCanvas.screenCenterY) * GameCanvas.cursor.scale << 8) / GameCanvas.focalLength + ResourceStore.randomRange(0, 0);
            aimOffset = GameCanvas.camZ;
          }
          int aimZ = targetZ + aimOffset;

          // Consumes the weaponSlots[6][1] unit that the entry check for action 21 requires to be
          // positive.
          weaponSlots[6][1] -= 1;
          createActor(muzzleX, muzzleY, muzzleZ, targetX, targetY, aimZ, aim, 7, 200, 256, false);
          playEvent(7);
        }
        this.timer += 1;

        if ((isSequenceEnd()) || (this.timer == 2))
          setOnFootState((globalFlags & 2) == 0 ? 0 : 6);
        break;
      case 22:
        this.posY -= 3840;
        if (isSequenceEnd())
          setOnFootState(0);
        break;
      case 24:
        // Subtracting facing folds the facing-0 and facing-1 sequences into one case, e.g. animId
        // 79 with facing 1 maps to 78.
        switch (this.animId - this.facing) {
          case 74:
            if (isSequenceEnd())
              setSequence(78 + this.facing);
            break;
          case 78:
            if ((globalFlags & 0x2000) != 0) {
              setSequence(80 + this.facing);
            } else if ((globalFlags & 0x4000) != 0) {
              setSequence(90 + this.facing);
            } else if ((globalFlags & 0x1000) == 0) {
              GameCanvas.followActor(this, 5);
              setOnFootState(0);
            }
            break;
          case 80:
          case 92:
            if (isSequenceEnd() && (globalFlags & 0x1000) == 0) {
              GameCanvas.followActor(this, 5);
              setOnFootState(0);
            }
            break;
          case 88:
            if (isSequenceEnd())
              setSequence(90 + this.facing);
            break;
          case 90:
            if ((globalFlags & 0x2000) != 0) {
              setSequence(92 + this.facing);
            } else if ((globalFlags & 0x1000) == 0) {
              GameCanvas.followActor(this, 5);
              setOnFootState(0);
            }
            break;
          default:
            break;
        }
        break;
      case 26:
      case 27:
        if (isSequenceEnd()) {
          GameCanvas.refreshStatus();
          setOnFootState(0);
        }
        break;
      default:
        break;
    }

    if (walking) {
      if (((globalFlags & 4) != 0) && ((globalFlags & 8) == 0) && ((GameCanvas.isKeyPressed(1)) || (GameCanvas.isKeyPressed(128)))) {
        this.direction = 2;
        setOnFootState(10);
      }
      else if ((globalFlags & 0x1000000) == 0 || !GameCanvas.isKeyPressed(2) && !GameCanvas.isKeyPressed(8192) && !GameCanvas.isKeyDown(2) && !GameCanvas.isKeyDown(8192)) {
        switch (dirKeys) {
          case 1:
            this.posY += 5125;
            this.direction = 2;
            this.facing = -1;
            break;
          case 2:
            this.posY -= 5125;
            this.direction = 6;
            this.facing = -1;
            break;
          case 4:
            // While the camera is locked, a left or right press first turns the actor and only
            // moves it if it already faces that way.
            if ((!cameraLocked) || (this.facing == 1))
              this.posX -= 3840;
            this.direction = 4;
            this.facing = 1;
            break;
          case 5:
            this.posY += 5125;
            this.posX -= 3840;
            this.direction = 3;
            this.facing = 1;
            break;
          case 6:
            this.posY -= 5125;
            this.posX -= 3840;
            this.direction = 5;
            this.facing = 1;
            break;
          case 8:
            if ((!cameraLocked) || (this.facing == 0))
              this.posX += 3840;
            this.direction = 0;
            this.facing = 0;
            break;
          case 9:
            this.posY += 5125;
            this.posX += 3840;
            this.direction = 1;
            this.facing = 0;
            break;
          case 10:
            this.posY -= 5125;
            this.posX += 3840;
            this.direction = 7;
            this.facing = 0;
            break;
          default:
            this.direction = -1;
            break;
        }

        if ((cameraLocked) && (computeSurfaceHeight(this.platform, this.posX, this.posY) == -2560000)) {
          int surfaceZ = maxSurfaceAt(this.posX, this.posY, this.posZ, 24320);
          if ((this.posZ - surfaceZ > 5120) && (this.posY != this.prevY)) {
            this.posY = this.prevY;
            if (this.platform != null) {
              this.posY += this.platform.velY;
            }
          }
        }

        if ((globalFlags & 2) != 0)
          setOnFootState(4);
        else if (this.direction != -1) {
          if (!GameCanvas.isKeyDown(1040) && burstLeft <= 0 || weaponSlots[weapon][0] <= 0 || this.state != 2 || weapon == 2 || weapon == 3) {
            this.animId = (short)(3 + this.direction);
          }
          else {
            if (GameCanvas.isKeyPressed(1040))
              burstLeft = 3;
            // Walking fire releases a shot only on even steps with delay 0, i.e. once per two
            // animation steps.
            if ((this.animFrame % 2 == 0) && (this.animTick == 0)) {
              int muzzleX = this.posX;
              int muzzleY = this.posY;
              int muzzleZ = this.posZ;
              int spread = lerp(0, 3840, 0, aimAngle, 7);
              int destX = aim.posX + ResourceStore.randomRange(-spread, spread) + getLiftBias(aim);
              int destY = aim.posY;
              int destZ = aim.posZ + ResourceStore.randomRange(-spread, spread) + getCollisionRadius(aim);

              muzzleX += 2560;
              muzzleZ += 21504;

              burstLeft -= 1;
              createActor(muzzleX, muzzleY, muzzleZ, destX, destY, destZ, aim, weaponTable[weapon][5], weaponTable[weapon][0], 256 - aimAngle * 4, false);
              create(this.posX + 2560, this.posY, this.posZ + 21504, this.posZ, 2);
              weaponSlots[weapon][0] -= 1;
              if (weaponSlots[weapon][0] <= 0) {
                // The reserve drops only when it is non-negative. When the decrement reaches -1,
                // the reserve was already empty, so it resets to 0 and the slot advances. The
                // count refills when this timer expires.
                if (weaponSlots[weapon][1] >= 0 && --weaponSlots[weapon][1] == -1) {
                  weaponSlots[weapon][1] = 0;
                  nextSlot();
                }
                this.timer = weaponTable[weapon][3];
              }
              playEvent(weaponTable[weapon][5]);
            }
            this.animId = (short)(42 + this.direction);
          }
        }
        else if (weapon != 2 && GameCanvas.isKeyDown(1040)) {
          setOnFootState(3);
        }
        else {
          setOnFootState(0);
        }

        if (this.timer > 0 && --this.timer == 0) {
          weaponSlots[weapon][0] = weaponTable[weapon][2];
        }
      }
      else {
        this.direction = 6;
        setOnFootState(11);
      }
    }

    int hit;
    // Bit 1 of collideBoxes means the new spot is blocked. Retrying with the old X, then the old
    // Y, finds which axis caused it, so only that axis is undone and the actor slides along the
    // other. If both retries are blocked, both axes are undone.
    if (((hit = collideBoxes(this.posX, this.posY, this.posZ)) & 0x1) != 0) {
      if ((collideBoxes(this.prevX, this.posY, this.posZ) & 0x1) == 0) {
        this.posX = this.prevX;
        this.velX = 0;
        if ((this.posY == this.prevY) && ((globalFlags & 0x1000) == 0) && ((dirKeys & 0xC) != 0)) {
          if ((hit & 0x20) == 0)
            this.posY += 1281;
          else
            this.posY -= 1281;
        }
      } else if ((collideBoxes(this.posX, this.prevY, this.posZ) & 0x1) == 0) {
        this.posY = this.prevY;
        this.velY = 0;

        if ((this.posX == this.prevX) && ((globalFlags & 0x1000) == 0) && ((dirKeys & 0x3) != 0)) {
          if ((hit & 0x40) == 0)
            this.posX += 960;
          else
            this.posX -= 960;
        }
      } else {
        this.posX = this.prevX;
        this.posY = this.prevY;
        globalFlags = hit;
      }

      // When blocked by another actor, this actor is carried along by that actor's velocity.
      if (this.hitIndex >= 0) {
        this.posX += actors[this.hitIndex].velX;
        this.posY += actors[this.hitIndex].velY;
        this.posZ += actors[this.hitIndex].velZ;
      }

      // The mask includes the damage bits 0x10000 and 0x20000, so landing in a damaging spot also
      // reverts the move.
      if ((collideBoxes(this.posX, this.posY, this.posZ) & 0x30001) != 0) {
        this.posX = this.prevX;
        this.posY = this.prevY;
      }
    }

    // Damage is 200 here or 100 in the next branch, or the full current health when 0x80000 is
    // set. It is scaled by 10% per difficulty level, e.g. 200 at difficulty 2 deals 240.
    if (((globalFlags & 0x10000) != 0) && (state != 28) && (state != 12)) {
      int damage = (globalFlags & 0x80000) != 0 ? this.health : 200;
      applyDamage(damage * (100 + GameCanvas.difficulty * 10) / 100, actors[this.hitIndex]);
      setOnFootState(28);
    } else if (((globalFlags & 0x20000) != 0) && (state != 28) && (state != 12)) {
      int damage = (globalFlags & 0x80000) != 0 ? this.health : 100;
      applyDamage(damage * (100 + GameCanvas.difficulty * 10) / 100, actors[this.hitIndex]);
      setOnFootState(28);
      if (this.health <= 0) {
        spawnEffect(this.posX, this.posY - 256, this.posZ, 256, 0, true);
      }
    }

    int scrollBits;
    // In scroll mode 2, bits 0x380 from updateFlags pin X to prevX plus the scroll step, and the
    // bits are kept in globalFlags.
    if ((GameCanvas.levelType == 2) && (((scrollBits = updateFlags(this.screenX, this.posX - this.prevX)) & 0x380) != 0))
    {
      this.posX = (this.prevX + GameCanvas.scrollStep);
      globalFlags = scrollBits;
    }

    computeClipBox();

    aggroTimer++;
  }


        final void paintOnFoot(Graphics graphics) {
            visible = projectToScreen();
            if (!visible) {
                return;
            }
            int drawScale;
            // scales close to 1:1 are drawn unscaled
            if ((drawScale = projectedScale) >= 243 && drawScale <= 269) {
                drawScale = 256;
            }
            if (state == 17) {
                sprites[20].drawLayerScaled(this.animId - 59 + 10, this.animFrame, drawScale, drawScale, this.screenX, this.screenY, this.flags, 0);
            }
            if (drawScale == 256) {
                sprites[this.spriteIndex].drawLayer(graphics, this.animId, this.animFrame, this.screenX, this.screenY, this.flags);
            } else {
                sprites[this.spriteIndex].drawLayerScaled(this.animId, this.animFrame, drawScale, drawScale, this.screenX, this.screenY, this.flags, 0);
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
            // updateFlags and 0x400000 from setVehicleState.
            globalFlags &= 0xfef4f780;
            // Only the box loop below sets hitIndex, so it always indexes actors; -1 means no box
            // was hit.
            hitIndex = -1;
            for (int idx = 0; idx < activeCount; idx++) {
                int slot = activeList[idx];
                int slotFlags = unitFlags[slot];
                if ((slotFlags & 1) != 0) {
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
                if ((slotFlags & 0x10) != 0) {
                    globalFlags |= 0x10;
                    // When several targets match, the last one leaves its slot here.
                    this.nextNode = slot;
                } else if ((slotFlags & 2) != 0) {
                    globalFlags |= 2;
                } else if ((slotFlags & 0x80) != 0) {
                    globalFlags |= 0x800;
                    this.nextNode = slot;
                    int w = entryScripts[slot];
                    // A byte of -1 stays -1; any other byte is read unsigned, so -2 gives 254.
                    this.spawnScript = (w == -1) ? -1 : (w & 255);
                } else {
                    // height-limited targets only block below their top
                    if ((slotFlags & 0x100) != 0 && z >= targetZs[slot]) {
                        continue;
                    }
                    globalFlags |= 1;
                }
                if ((slotFlags & 8) != 0) {
                    globalFlags |= 8;
                }
                if ((slotFlags & 0x20) != 0) {
                    globalFlags |= 0x20;
                }
                if ((slotFlags & 0x40) != 0) {
                    globalFlags |= 0x40;
                }
            }
            for (int idx = 0; idx < slotCount; idx++) {
                // The loop reads actors[idx] for every idx below slotCount, so each of those
                // entries must be non-null.
                if ((itemFlags[idx] & 0x401) != 0 || !actors[idx].active) {
                    continue;
                }
                if (pointInBox(x, y, z, boxes[idx])) {
                    if ((itemFlags[idx] & 0x2000) != 0) {
                        // && binds tighter than ||: kind 20 outside state 24, or kind 22 outside
                        // state 12.
                        if (kind == 20 && state != 24 || kind == 22 && state != 12) {
                            actors[idx].setHazardState(1);
                            // Setting bit 1 makes the loop skip this item from then on, so this
                            // branch fires once per item.
                            itemFlags[idx] |= 1;
                            if ((unitFlags[actors[idx].spawnIndex] & 4) != 0) {
                                globalFlags |= 524288;
                            }
                        }
                    } else if ((itemFlags[idx] & 0x4000) != 0) {
                        if ((itemFlags[idx] & 0x1000) != 0) {
                            globalFlags |= 0x10000;
                            if ((unitFlags[actors[idx].spawnIndex] & 4) != 0) {
                                globalFlags |= 524288;
                            }
                        }
                    } else if ((itemFlags[idx] & 0x8000) != 0) {
                        if ((itemFlags[idx] & 0x1000) != 0) {
                            globalFlags |= 0x20000;
                            if ((unitFlags[actors[idx].spawnIndex] & 4) != 0) {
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
            if (GameCanvas.levelType == 2) {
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
            // Slot 6 sets weapon 0 but changes the count in weaponSlots[6], and it sets
            // ownedWeapons bit 6, which the slot walks never visit.
            if (slot == 6) {
                weapon = 0;
                // Negative counts are never changed.
                if (weaponSlots[6][1] >= 0) {
                    weaponSlots[6][1] += delta;
                }
            } else {
                weapon = slot;
                if (weaponSlots[weapon][1] >= 0) {
                    weaponSlots[weapon][1] += delta;
                }
            }
            ownedWeapons |= 1 << slot;
            alarm = false;
            if (kind == 20 || kind == 22) {
                sprites[spriteIndex].setFrameIndex(weaponFrames[weapon]);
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
            int current = weapon;
            int next = current;
            // Walks slots 0 to 4 in a cycle, skipping slots that are not owned and slots whose two
            // counts are both zero. At least one slot must qualify or this never ends.
            do {
                next++;
                if (next >= 5) {
                    next = 0;
                }
            } while (((1 << next) & ownedWeapons) == 0
                    || (weaponSlots[next][1] == 0 && weaponSlots[next][0] == 0));
            // A slot with count [0] of 0 but a non-zero [1] stops the walk yet yields false.
            return current != next && weaponSlots[next][0] > 0;
        }

        private void nextSlot() {
            int current = weapon;
            do {
                weapon++;
                if (weapon >= 5) {
                    weapon = 0;
                }
            } while (((1 << weapon) & ownedWeapons) == 0
                    || (weaponSlots[weapon][1] == 0 && weaponSlots[weapon][0] == 0));
            // Effects happen only when the walk lands on a different slot.
            if (current != weapon) {
                alarm = false;
                if (kind == 20 || kind == 22) {
                    sprites[spriteIndex].setFrameIndex(weaponFrames[weapon]);
                    for (int i = 0; i < sprites[spriteIndex].sequenceCount; i++) {
                        sprites[spriteIndex].cellData[i] = null;
                    }
                }
                if (cooldowns[weapon] > 0) {
                    setOnFootState(18);
                }
                GameCanvas.playSound(22);
            }
        }

        /** Counts up to 100; at 100 the alarm is raised and a notice is shown. */
        private static void updateIdleTimer() {
            if (comboCount < 100) {
                comboCount++;
            }
            // In mode 7 the count resets on every call, so the alarm is never raised there.
            if (GameCanvas.gameMode == 7) {
                comboCount = 0;
            }
            // Once at 100 the count stays there, so the notice is repeated on every call until
            // something resets comboCount.
            if (comboCount >= 100) {
                alarm = true;
                GameCanvas.showNotice(201, 30);
            }
        }

        /** Switches the camera lock; on locking the player's facing is taken from its direction. */
        private static void setCameraLock(boolean lock) {
            // Acts only on a change, with cameraLocked holding the lock state.
            if (cameraLocked != lock) {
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
                    GameCanvas.setView(13312, -68864, 25600);
                } else {
                    GameCanvas.setView(0, -64000, 38400);
                    // Unlocking also halts the player.
                    o.velX = 0;
                    o.velY = 0;
                }
                GameCanvas.scrollOffset = 0;
                cameraLocked = lock;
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

        private void setVehicleState(int newState) {
            int seq = -1;
            switch (newState) {
                case 0:
                    lastConveyorX = -1;
                    resetFrame();
                    break;
                case 4:
                    globalFlags |= 0x400000;
                    seq = 10;
                    GameCanvas.playerDead = true;
                    GameCanvas.frameCount = 1;
                    // 5 * 256 * 10 = 12800.
                    velY = 5 * 256 * 10;
                    GameCanvas.playSound(6);
                    GameCanvas.vibrate(400);
                    // state still holds the previous value here, so entering 4 from 5 keeps the
                    // leader created in state 5.
                    if (state != 5) {
                        leader = new Actor(-1, -1, -1, 0);
        // the new leader starts at this actor's position
        leader.posX = this.posX;
        leader.posY = this.posY;
        leader.posZ = this.posZ;
        GameCanvas.followActor(leader, 5);
                    }
                    break;
                case 5:
                    globalFlags |= 0x400000;
                    this.timer = 20;
                    // A kind-106 leader is told to change phase before it is replaced.
                    if (leader != null && leader.kind == 106) {
                        leader.setChaserState(6);
                    }
                    leader = new Actor(-1, -1, -1, 0);
        // the new leader starts at this actor's position
        leader.posX = this.posX;
        leader.posY = this.posY;
        leader.posZ = this.posZ;
        GameCanvas.followActor(leader, 5);
                    break;
            }
            // Only state 4 sets a sequence, number 10.
            if (seq != -1) {
                setSequence(seq);
            }
            state = newState;
        }

   final void updateVehicle() {
      this.advanceFrame();
      this.advanceOverlayFrame();
      if (this.child != null && this.child.advance()) {
         this.child = null;
      }

      if (this.mode >= 0) {
         switch (this.mode) {
            case 11:
               if (--this.timer <= 0) {
                  this.mode = -1;
                  this.setVehicleState(0);
                  return;
               }

               // Velocity is the remaining distance divided by the remaining ticks, so the actor
               // lands on the target when timer reaches 1. For example, 1000 units left with timer
               // 4 gives a step of 250. Any remainder from integer division is taken up on the
               // last step. timer is above zero here, so the division is safe.
               this.velX = (targetXs[this.nextNode] - this.posX) / this.timer;
               this.velY = (targetYs[this.nextNode] - this.posY) / this.timer;
               this.velZ = (targetZs[this.nextNode] - this.posZ) / this.timer;
               this.posX += this.velX;
               this.posY += this.velY;
               this.posZ += this.velZ;
               break;
            default:
               break;
         }

         return;
      }

      this.target = targetCount > 0 && lockIndex >= 0 ? getVisibleTarget(lockIndex) : null;
      Actor aimTarget = this.target == null ? GameCanvas.cursor : this.target;
      boolean boosted = false;
      // boosted stays true for the whole frame in which the cooldown was still running at the
      // start, even if it runs out here.
      if (cooldown > 0) {
         boosted = true;
         cooldown -= GameCanvas.frameTime;
         if (cooldown <= 0) {
            player.flags &= ~0x200;
         }
      }

      if ((globalFlags & 0x400000) == 0) {
         if (this.health <= 0) {
            this.setVehicleState(4);
         }

         // Health regenerates 3 per tick only while no target is selected, and is clamped to
         // maxEnergy.
         if (this.health > 0 && this.target == null) {
            if (this.health < this.maxEnergy) {
               this.health += 3;
            }

            if (this.health > this.maxEnergy) {
               this.health = this.maxEnergy;
            }
         }

         this.posX += this.velX;
         this.posY += this.velY;
         this.posZ += this.velZ;
         Actor oldPlatform = this.platform;
         groundY = this.findTargetAbove(25600);
         this.attachToGround(oldPlatform);
         // In falling mode, X speed halves every tick and gravity adds -768 to velZ until the
         // actor drops below the ground of a platform without a model.
         if ((globalFlags & 0x1000) != 0) {
            this.velX >>= 1;
            this.velZ -= 768;
            if (this.posZ < groundY && this.platform.model < 0) {
               this.posZ = groundY;
               globalFlags &= ~0x1000;
               this.setSequence(0);
               GameCanvas.followActor(player, 4);
            }
         } else if (groundY != -2560000) {
            // Leaves the platform when it has no model and the next step would rise more
            // than 1536 above ground. This sets flag 0x1000, the falling mode handled above.
            if (this.platform != null && this.platform.model < 0 && this.velZ > 0 && this.posZ + this.velZ - 1536 > groundY) {
               this.velX /= 2;
               globalFlags |= 0x1000;
               GameCanvas.followActor(player, 20);
               if (this.animFrame == 0) {
                  this.setSequence(11);
               }
            } else {
               this.posZ = groundY;
            }
         }

         if (this.platform != null && this.platform.model >= 0 && this.platform.kind == 0 && GameCanvas.specialPlatform != this.platform && (globalFlags & 0x1000) == 0) {
            GameCanvas.followActorWithOffset(player, 3, 0, -76800, 12800);
         } else {
            // Evaluated left to right. For example, velX 7680 gives 256*7680/2560*3 = 2304.
            GameCanvas.cameraLean = 256 * this.velX / 2560 * 3;
            int cameraMode = this.velY > 12800 ? 5 : 0;
            if ((globalFlags & 0x1000) != 0) {
               if (this.velX != 0) {
                  GameCanvas.followActorWithOffset(player, 2, 0, -76800, 12800);
               }
            } else if (boosted) {
               GameCanvas.followActorWithOffset(player, 5, this.velX, -25600, 6400);
            } else if (GameCanvas.cameraLock == 0) {
               GameCanvas.followActorWithOffset(player, cameraMode, this.velX, 0, 0);
            }
         }
      }

      switch (this.state) {
         case 0: {
            if (this.isAnimation2Finished()) {
               if ((globalFlags & 0x200000) != 0) {
                  this.setOverlaySequence(11);
               } else if ((globalFlags & 0x100000) != 0) {
                  this.setOverlaySequence(9);
               }
            }

            // sideways drift picked up from a moving belt platform
            int drift = 0;
            if (this.platform != null && this.platform.halfHeight > 0 && this.platform.params[1] == 0) {
               // The long casts keep the <<8 from overflowing an int. When posY equals the
               // platform's posY, ratio is 256 and beltX is platform.posX plus the full
               // beltLength.
               int beltLength = this.platform.params[0] << 8;
               int ratio = (int) (((long) (this.posY - this.platform.posY + 2 * this.platform.halfHeight) << 8) / (2 * this.platform.halfHeight));
               int beltX = this.platform.posX + (int) ((long) beltLength * ratio >> 8);
               // -1 marks "no previous belt position", so the first frame on a belt gives zero
               // drift.
               if (lastConveyorX == -1) {
                  lastConveyorX = beltX;
               }

               // Drift is how far the belt point moved since last frame, clamped to ±7680, the
               // same cap as walking speed.
               drift = beltX - lastConveyorX;
               lastConveyorX = beltX;
               if (drift > 7680) {
                  drift = 7680;
               } else if (drift < -7680) {
                  drift = -7680;
               }
            }

            if ((globalFlags & 0x1000) == 0) {
               if (inputCount == 10) {
                  GameCanvas.playSound(20);
               }

               if (GameCanvas.isKeyDown(580)) {
                  ++inputCount;
                  this.direction = 2;
                  this.velX -= 2560;
                  if (this.velX < -7680) {
                     this.velX = -7680;
                  }
               } else if (GameCanvas.isKeyDown(2312)) {
                  ++inputCount;
                  this.direction = 0;
                  this.velX += 2560;
                  if (this.velX > 7680) {
                     this.velX = 7680;
                  }
               } else {
                  this.direction = 1;
                  // Friction of 1280 per tick stops at the belt drift instead of overshooting it.
                  // Speeds within ±640 are left unchanged.
                  if (this.velX > 640) {
                     this.velX -= 1280;
                     if (this.velX < drift) {
                        this.velX = drift;
                     }
                  } else if (this.velX < -640) {
                     this.velX += 1280;
                     if (this.velX > drift) {
                        this.velX = drift;
                     }
                  }
               }

               // While held, velY drops by 1280 a tick but never below 5120. The burst spawns only
               // on ticks that stay at or above that floor.
               if (GameCanvas.isKeyDown(8194)) {
                  this.velY -= 1280;
                  if (this.velY >= 5120) {
                     this.spawnTrail(0, this.prevX, this.prevY, this.prevZ, this.posX, this.posY, this.posZ);
                     if (GameCanvas.isKeyPressed(2) || GameCanvas.isKeyPressed(8192)) {
                        GameCanvas.playSound(20);
                     }
                  } else {
                     this.velY = 5120;
                     idleTicks = 0;
                  }
               } else {
                  int maxSpeed = boosted ? 20480 : 12800;
                  this.velY += 768;
                  // The ++idleTicks runs every tick, so sound 21 plays once, on the seventh tick
                  // after idleTicks was last reset to 0.
                  ++idleTicks;
                  if (this.velY > maxSpeed) {
                     this.velY = maxSpeed;
                  } else if (idleTicks == 7) {
                     GameCanvas.playSound(21);
                     ++idleTicks;
                  }
               }

               if (this.platform != null && this.platform.model > 0) {
                  this.velZ = Math.min(7168, (this.posZ - this.prevZ) * 10 / 10);
               }
            }

            // Turning between facings 2 and 0 always passes through facing 1. facing changes only
            // once the turn sequence has finished, so a turn can take several frames.
            if (this.direction != this.facing) {
               inputCount = 0;
               if (this.facing == 2) {
                  if (this.direction == 2) {
                     this.facing = this.direction;
                  } else if (this.direction == 0) {
                     this.setSequence(7);
                     if (this.isSequenceEnd()) {
                        this.facing = 1;
                     }
                  } else {
                     this.setSequence(7);
                     if (this.isSequenceEnd()) {
                        this.facing = this.direction;
                     }
                  }
               } else if (this.facing == 0) {
                  if (this.direction == 2) {
                     this.setSequence(9);
                     if (this.isSequenceEnd()) {
                        this.facing = 1;
                     }
                  } else if (this.direction == 0) {
                     this.facing = this.direction;
                  } else {
                     this.setSequence(9);
                     if (this.isSequenceEnd()) {
                        this.facing = this.direction;
                     }
                  }
               } else if (this.direction == 2) {
                  this.setSequence(6);
                  if (this.isSequenceEnd()) {
                     this.facing = this.direction;
                  }
               } else if (this.direction == 0) {
                  this.setSequence(8);
                  if (this.isSequenceEnd()) {
                     this.facing = this.direction;
                  }
               } else {
                  this.facing = this.direction;
               }
            } else {
               // weaponSlots[2][0] is the throw count; it is decremented with each throw below.
               boolean throwing = GameCanvas.isKeyDown(32) && weaponSlots[2][0] > 0;
               // timer goes negative after a throw, which blocks firing until the else-branch at
               // the end counts it back up to 0 (30 ticks).
               boolean firing = (GameCanvas.isKeyDown(1040) || throwing) && this.timer >= 0 && !alarm;
               if ((globalFlags & 0x1000) == 0) {
                  if (this.direction == 2) {
                     this.animId = (short) (firing ? 4 : 1);
                  } else if (this.direction == 0) {
                     this.animId = (short) (firing ? 5 : 2);
                  } else {
                     this.animId = (short) (firing ? 3 : 0);
                  }
               }

               if (firing) {
                  updateIdleTimer();
                  // aimAngle climbs to 7, then alternates between 6 and 7 while firing continues.
                  // It also lowers the shot's speed argument from 256 to as little as 228.
                  if (aimAngle < 7) {
                     ++aimAngle;
                  } else if (aimAngle == 7) {
                     --aimAngle;
                  }
               } else {
                  aimAngle = 0;
                  // comboCount decays by 2 per idle tick; alarm clears once it falls below 50.
                  comboCount -= 2;
                  if (alarm && comboCount < 50) {
                     alarm = false;
                     GameCanvas.playSound(39);
                  }

                  if (comboCount < 0) {
                     comboCount = 0;
                  }
               }

               // Shots go out only on even animation frames with no delay, so sustained fire runs
               // at half the frame rate.
               if (firing && this.animFrame % 2 == 0 && this.animTick == 0) {
                  int leftX = this.posX;
                  int leftZ = this.posZ;
                  int rightX = this.posX;
                  int rightZ = this.posZ;
                  // Muzzle offsets for the two barrels in each firing pose, animIds 3 to 5.
                  switch (this.animId) {
                     case 3:
                        leftX -= 5888;
                        leftZ += 15360;
                        rightX += 5888;
                        rightZ += 15360;
                        break;
                     case 4:
                        leftX -= 13312;
                        leftZ += 11008;
                        rightX -= 3328;
                        rightZ += 15872;
                        break;
                     case 5:
                        leftX += 3072;
                        leftZ += 15360;
                        rightX += 13056;
                        rightZ += 10240;
                        break;
                     default:
                        break;
                  }

                  if (throwing) {
                     --weaponSlots[2][0];
                     Actor projectile = createActor(rightX, this.posY, rightZ, aimTarget.posX, aimTarget.posY, aimTarget.posZ, this.target, 3, 300, 256, false);
                     projectile.velX = this.velX;
                     projectile.velY = this.velY + 5120;
                     projectile.velZ = this.velZ + 7680;
                     this.timer = -30;
                     this.playEvent(3);
                  } else if (firing && !throwing) {
                     int spread = lerp(0, 3840, 0, aimAngle, 7);
                     int aimX = aimTarget.posX + ResourceStore.randomRange(-spread, spread) + getLiftBias(aimTarget);
                     int aimY = aimTarget.posY;
                     int aimZ = aimTarget.posZ + ResourceStore.randomRange(-spread, spread) + getCollisionRadius(aimTarget);
                     if (aimTarget == GameCanvas.cursor) {
                        // project the cursor's screen position back into the world
                        aimY = (GameCanvas.cursor.scale << 8) + GameCanvas.camY;
                        aimX = ((GameCanvas.cursor.screenX - GameCanvas.screenCenterX) * GameCanvas.cursor.scale << 8) / GameCanvas.focalLength + ResourceStore.randomRange(-spread, spread) + GameCanvas.camX;
                        aimZ = -((GameCanvas.cursor.screenY - GameCanvas.screenCenterY) * GameCanvas.cursor.scale << 8) / GameCanvas.focalLength + ResourceStore.randomRange(-spread, spread) + GameCanvas.camZ;
                        int surface;
                        // Snap the aim point onto a surface found within 25600 below the raised
                        // probe, if there is one.
                        if ((surface = this.maxSurfaceAt(aimX, aimY, aimZ + 25600, 25600)) != -2560000) {
                           aimZ = surface;
                        }
                     }

                     createActor(leftX, this.posY, leftZ, aimX, aimY, aimZ, aimTarget, weaponTable[weapon][5], 50, 256 - aimAngle * 4, false);
                     createActor(rightX, this.posY, rightZ, aimX, aimY, aimZ, aimTarget, weaponTable[weapon][5], 50, 256 - aimAngle * 4, false);
                     this.playEvent(weaponTable[weapon][5]);
                  }
               } else if (this.timer < 0) {
                  ++this.timer;
               }
            }

            // Trail shards are spawned only when moving fast (velY over 10240) or while falling.
            // frameCount bit 2 suppresses the fast-movement trail.
            if (this.velY > 10240 || (globalFlags & 0x1000) != 0) {
               int trail = (globalFlags & 0x1000) != 0 ? this.angle / 8 : this.velY / 4;
               if ((globalFlags & 0x1000) != 0) {
                  this.spawnShards(2, this.posX, this.posY - trail * 2, this.posZ, this.posX, this.prevY - trail, this.prevZ, trail);
                  this.spawnShards(2, this.posX, this.posY - trail, this.posZ, this.posX, this.prevY - trail, this.prevZ, trail);
               } else if ((GameCanvas.frameCount & 2) == 0) {
                  this.spawnShards(this.velY >= 15360 ? 2 : 1, this.posX, this.posY - trail * 2, this.posZ, this.posX, this.prevY - trail, this.prevZ, trail);
               }
            }

            if (this.animFrame == 0 && (globalFlags & 0x1000) != 0) {
               this.setSequence(11);
            }
            break;
         }
         case 4:
            // Dying motion: X halves each tick and Y damps to 4/5 until the sequence ends. Gravity
            // then pulls the actor down until it rests on the ground.
            this.velX /= 2;
            this.velY = this.isSequenceEnd() ? 0 : this.velY * 4 / 5;
            this.posX += this.velX;
            this.posY += this.velY;
            this.posZ += this.velZ;
            groundY = this.findTargetAbove(25600);
            if (groundY >= this.posZ) {
               this.velZ = 0;
               this.posZ = groundY;
               break;
            }

            this.velZ -= 768;
            break;
         case 5:
            // Counts timer down from weaponTable[weapon][3], set by setSecondCharacterState(5),
            // then switches to phase 4.
            if (--this.timer < 0) {
               this.setVehicleState(4);
               break;
            }

            this.velX /= 2;
            this.velZ -= 768;
            this.posX += this.velX;
            this.posY += this.velY;
            this.posZ += this.velZ;
            break;
         default:
            break;
      }

      int hitFlags;
      // Acts only when the blocked bit 1 is set and bit 0x400000 is clear;
      // setSecondCharacterState(3) sets 0x400000, so from then on nothing is pushed back or
      // damaged.
      if (((hitFlags = this.collideWorld(this.posX, this.posY, this.posZ)) & 0x400001) == 1) {
         if (this.hitIndex >= 0) {
            // Each live item hits once: its health is zeroed even when boosted, but damage and the
            // velY reset apply only when not boosted.
            if (actors[this.hitIndex].health > 0) {
               if (!boosted) {
                  this.velY = 5120;
                  idleTicks = 0;
                  int damage = 500;
                  if (GameCanvas.difficulty == 1) {
                     damage = 625;
                  } else if (GameCanvas.difficulty == 2) {
                     damage = 750;
                  }

                  this.applyDamage(damage, actors[this.hitIndex]);
               }

               actors[this.hitIndex].health = 0;
            }

            if ((itemFlags[this.hitIndex] & 0x2000) != 0) {
               actors[this.hitIndex].setHazardState(1);
               itemFlags[this.hitIndex] |= 1;
            }
         } else if ((this.collideWorld(this.prevX, this.posY, this.posZ) & 1) == 0) {
            this.posX = this.prevX;
            if (this.posY == this.prevY && (this.direction == 2 || this.direction == 0)) {
               if ((hitFlags & 0x20) == 0) {
                  this.posY += this.velY >> 2;
               } else {
                  this.posY -= this.velY >> 2;
               }
            }
         } else if ((this.collideWorld(this.posX, this.prevY, this.posZ) & 1) == 0) {
            this.posY = this.prevY;
            if (this.posX == this.prevX && this.direction == 1) {
               if ((hitFlags & 0x40) == 0) {
                  this.posX += this.velY >> 2;
               } else {
                  this.posX -= this.velY >> 2;
               }
            }
         } else {
            this.posX = this.prevX;
            this.posY = this.prevY;
            // Restore the flags from the first collision test, because the two single-axis retries
            // above overwrote globalFlags.
            globalFlags = hitFlags;
         }
      }

      // Save the resolved position so the next frame's swept item test starts from here.
      this.prevX = this.posX;
      this.prevY = this.posY;
      this.prevZ = this.posZ;
      this.computeClipBox();
   }

   final void paintVehicle(Graphics graphics) {
      // Assigns visible as a side effect; off-screen actors and their child are not drawn.
      if (this.visible = this.projectToScreen()) {
         if (this.state == 4) {
            sprites[1].drawLayerScaled(106, this.animFrame, this.projectedScale, this.projectedScale, this.screenX, this.screenY, this.flags, 0);
            return;
         }

         // Scales from 250 to 260 use the plain draw call rather than drawLayerScaled.
         if (this.projectedScale >= 250 && this.projectedScale <= 260) {
            sprites[38].drawLayer(graphics, this.animId, this.animFrame, this.screenX, this.screenY, this.flags);
            sprites[1].drawLayer(graphics, this.animId + 96, this.animFrame, this.screenX, this.screenY, this.flags);
         } else {
            sprites[38].drawLayerScaled(this.animId, this.animFrame, this.projectedScale, this.projectedScale, this.screenX, this.screenY, this.flags, 0);
            sprites[1].drawLayerScaled(this.animId + 96, this.animFrame, this.projectedScale, this.projectedScale, this.screenX, this.screenY, this.flags, 0);
         }

         if (this.child != null) {
            this.child.drawMarker();
         }
      }
   }

   private int collideWorld(int x, int y, int z) {
      // Clears the per-test result bits before rebuilding them from the objects and items below.
      globalFlags &= ~0x3087f;
      this.hitIndex = -1;
      // Bit 8 starts set and survives only if every overlapping object also has bit 8.
      if ((globalFlags & 8) == 0) {
         globalFlags |= 8;
      }

      for (int index = 0; index < activeCount; index++) {
         short obj = activeList[index];
         short objFlags = unitFlags[obj];
         int[] box = {x + (this.bounds[0] << 8) - 2560, y + (this.bounds[1] / 3 << 8), x + (this.bounds[2] << 8) + 2560,
               y + (this.bounds[3] << 8)};
         int[] objBox = {targetXs[obj] - (halfWidthTable[obj] << 8), targetYs[obj] - (halfHeightTable[obj] << 8), targetXs[obj] + (halfWidthTable[obj] << 8), targetYs[obj] + (halfHeightTable[obj] << 8)};
         if ((objFlags & 1) == 0 && rectsOverlap(box, objBox)) {
            globalFlags |= 1;
            if ((objFlags & 0x20) != 0) {
               globalFlags |= 0x20;
            }

            if ((objFlags & 0x40) != 0) {
               globalFlags |= 0x40;
            }

            if ((objFlags & 8) == 0) {
               globalFlags &= ~8;
            }
         }
      }

      for (int index = 0; index < slotCount; index++) {
         // Items are tested against the swept segment from the previous position, so a fast move
         // cannot pass through one. If several are hit, the last index wins.
         if ((itemFlags[index] & 0x401) == 0 && segmentHitsBox(x, y, z, this.prevX, this.prevY, this.prevZ, boxes[index])) {
            globalFlags |= 1;
            this.hitIndex = index;
         }
      }

      return globalFlags;
   }

   /**
    * sequence -1 keeps the current animation. state is assigned last, so cases such as 2 can still
    * compare against the old state.
    */
   private void setSecondCharacterState(int newState) {
      int sequence = -1;
      switch(newState) {
      case 0:
         if (cameraLocked) {
            if (this.facing == 0) {
               sequence = 70;
            } else if (this.facing == 1) {
               sequence = 71;
            } else {
               sequence = weapon == 4 ? 41 : 0;
            }
         } else {
            sequence = weapon == 4 ? 41 : 0;
         }
         break;
      case 1:
         this.resetFrame();
         this.timer = 0;
         break;
      case 2:
         if (this.state != newState) {
            this.facing = -1;
            this.timer = 0;
            sequence = 10;
         }
         break;
      case 3:
         globalFlags |= 0x400000;
         sequence = 20;
         GameCanvas.playerDead = true;
         GameCanvas.frameCount = 1;
         GameCanvas.playSound(6);
         GameCanvas.vibrate(400);
         this.spawnEffect(this.posX, this.posY - 256, this.posZ, 256, 0, true);
         if (leader != null && leader.kind == 50) {
            leader.setSoldierState(0);
         }
         break;
      case 5:
         // A negative count is left alone. Counting down to -1 resets it to 0 and advances with
         // nextSlot().
         if (weaponSlots[weapon][1] >= 0 && --weaponSlots[weapon][1] == -1) {
            weaponSlots[weapon][1] = 0;
            this.nextSlot();
         }

         this.timer = weaponTable[weapon][3];
         sequence = 35;
         GameCanvas.playSound(41);
         break;
      case 6:
         sequence = 36;
         break;
      case 7:
         sequence = 9;
         break;
      case 8:
         sequence = 9;
         break;
      case 9:
         sequence = 9;
         break;
      case 10:
         sequence = 9;
         break;
      case 11:
         if (leader.posX > this.posX) {
            this.facing = 0;
            sequence = 2;
            this.setOverlaySequence(11);
         } else {
            this.facing = 1;
            sequence = 5;
            this.setOverlaySequence(9);
         }

         this.timer = 128;
         break;
      case 12:
         sequence = 76 + this.facing;
         break;
      case 13:
         sequence = 82 + this.facing;
         break;
      case 14:
         this.timer = 0;
         break;
      case 15:
         switch(this.direction) {
         case 0:
            sequence = 97;
            break;
         case 1:
         case 2:
         case 3:
         case 5:
         case 6:
         case 7:
            sequence = 95;
            break;
         case 4:
            sequence = 96;
         }

         if (this.direction != -1) {
            // Eight-way directions are reversed by adding 4 mod 8; for example, 6 becomes 2.
            this.direction = (this.direction + 4) % 8;
         } else if (cameraLocked) {
            if (this.facing == 0) {
               this.direction = 4;
               sequence = 97;
            } else {
               this.direction = 0;
               sequence = 96;
            }
         } else {
            switch(this.facing) {
            case 0:
               sequence = 97;
               break;
            case 1:
            case 2:
            case 3:
            case 5:
            case 6:
            case 7:
               sequence = 95;
               break;
            case 4:
               sequence = 96;
            }

            this.direction = (this.facing + 4) % 8;
         }

         // Entering this state ends falling mode (0x1000) and clears 0x2000.
         globalFlags &= ~0x3000;
         this.velZ = 0;
         break;
      default:
         break;
      }

      if (sequence != -1) {
         this.setSequence(sequence);
      }

      this.state = newState;
   }

    // Per-frame update: input, state transitions, movement and collision.
    final void updateSecondCharacter() {
        // Save previous position
        prevX = posX;
        prevY = posY;
        prevZ = posZ;

        if ((globalFlags & 0x800) != 0 && GameCanvas.isKeyPressed(32)) {
            runScript(spawnScript);
            GameCanvas.clearKeys();
            return;
        }

        advanceFrame();  // process next animation frame

        if (child != null && child.advance()) {
            child = null;
        }

        // While mode is non-negative the method returns after this block, so input, state logic,
        // ground handling and collision are all skipped. Modes other than 11 simply hold the
        // entity in place.
        if (mode >= 0) {  // interpolate entity position
            switch (mode) {
                case 11:
                    if (--timer <= 0) {
                        mode = -1;
                        setSecondCharacterState(0);
                        return;
                    }
                    // Each frame covers the remaining distance divided by the frames left. timer
                    // was decremented and tested above, so the divisor is at least 1 and the last
                    // step lands exactly on the target. Example: 1000 away with timer 4 moves 250,
                    // then 750/3 = 250, and so on.
                    posX += (targetXs[nextNode] - posX) / timer;
                    posY += (targetYs[nextNode] - posY) / timer;
                    posZ += (targetZs[nextNode] - posZ) / timer;
                    break;
                default: break;
            }

            return;
        }

        // Aim spread grows while firing
        if (state != 11 && GameCanvas.isKeyDown(1040)
            &&
            weaponSlots[weapon][0] > 0) {
            if (weapon != 0) {
                if (aimAngle < 7)
                    aimAngle++;
                else if (aimAngle == 7) aimAngle--;
            } else {
                if (aimAngle < 7)
                    aimAngle++;
                else if (aimAngle == 7) aimAngle = 0;
            }
        } else aimAngle = 0;

        // target stays null unless the target list is non-empty and lockIndex is non-negative.
        target = targetCount > 0 && lockIndex >= 0 ? getVisibleTarget(lockIndex) : null;

        // Aim at the target, or at the player when there is none
        Actor aimTarget = target == null ? GameCanvas.cursor : target;

        // Platform velocity is added before ground and collision handling, so both see the carried
        // position.
        if (platform != null) {
            posX += platform.velX;
            posY += platform.velY;
            posZ += platform.velZ;
        }

        // State 3 is set when health reaches 0 below. It skips regeneration, target handling,
        // ground handling and the health check.
        if (state != 3) {
            // If no target was found, gradually restore health
            if (target == null && health > 0) {
                // Regains 3 per frame and is clamped to maxEnergy. An actor at 0 or below never
                // regains.
                if (health < maxEnergy) health += 3;
                if (health > maxEnergy) health = maxEnergy;
            }

            if (
                weaponSlots[weapon][0] > 0
                    && (globalFlags & 0x1000) == 0
                    && state != 4
                    && state != 5
                    && state != 8
            ) {
                // && binds tighter than ||, so state 11 also enters this block; the inner test
                // keeps the transition from repeating.
                var toStealTransitFrom = findNearestTarget(38400);
                if (toStealTransitFrom != null && toStealTransitFrom.kind == 50 && (toStealTransitFrom.flags & 0x10000) == 0 || state == 11) {
                    if (state != 11 && (globalFlags & 0x1000) == 0) {
                        leader = toStealTransitFrom;
                        setSecondCharacterState(11);
                        leader.setSoldierState(6);
                        GameCanvas.cursor.setReticleState(6);
                    }
                }

                if (state != 11 && GameCanvas.isKeyDown(1040) && !alarm) {
                    if (toStealTransitFrom != null && toStealTransitFrom.kind == 100 && posY < toStealTransitFrom.posY) {
                        if (state != 7) {
                            leader = toStealTransitFrom;
                            setSecondCharacterState(7);
                            leader.angle = 0;
                        }
                    } else {
                        if (target != null && distanceSq(target) < 2560000) {
                            switch (target.kind) {
                                case 50:
                                    if (state != 10) {
                                        leader = target;
                                        setSecondCharacterState(10);
                                    }
                                    break;
                                case 100:
                                    if (state != 7) {
                                        leader = target;
                                        leader.angle = 0;
                                        setSecondCharacterState(7);
                                    }
                                    break;
                                case 103:
                                    if (state != 8) {
                                        if (target.state != 7) {
                                            leader = target;
                                            setSecondCharacterState(8);
                                        } else {
                                            // A kind 103 target already in state 7 is not taken.
                                            // The actor falls back to standing fire unless it is
                                            // already moving, where moving fire takes over.
                                            if (state != 1) setSecondCharacterState(2);
                                        }
                                    }
                                    break;
                                case 104:
                                    if (state != 9) {
                                        leader = target;
                                        if (GameCanvas.gameMode != 3
                                            &&
                                            Math.abs(posZ - target.posZ) < 25600) {
                                            setSecondCharacterState(9);
                                        } else {
                                            if (state != 1) setSecondCharacterState(2);
                                        }

                                    }
                                    break;
                                default:
                                    if (state != 1) setSecondCharacterState(2);
                                    break;
                            }
                        } else {
                            if (state != 1) setSecondCharacterState(2);
                        }
                    }
                }
                if (GameCanvas.isKeyPressed(0x20) && weapon == 0 && state != 14 && state != 2 && state != 1 && weaponSlots[6][1] > 0) {
                    setSecondCharacterState(14);
                }
            }

            // The ground branch runs when the camera is not locked and not airborne, and always in
            // state 15.
            if (!cameraLocked && (globalFlags & 0x1000) == 0 || state == 15) {
                groundY = computeSurfaceHeight(platform, posX, posY);
                // -2560000 marks no surface. If the fallback lookup also fails, posZ is left
                // unchanged.
                if (groundY == -2560000) {
                    groundY = findGroundBelow(0x1400);
                }
                // Grounded
                if (groundY != -2560000) posZ = groundY;
                // Friction: lose a quarter of the velocity each frame
                velX -= (int) (velX * 64L >> 8);
                velY -= (int) (velY * 64L >> 8);
                if (velX < 4 && velX > -4) velX = 0;
                if (velY < 4 && velY > -4) velY = 0;
                posX += (velX);
                posY += (velY);
            } else {  // airborne
                if (!(state == 12
                    ||
                    state == 13
                    || state == 11)
                ) {
                    if (GameCanvas.isKeyPressed(64)) {
                        facing = 1;
                        direction = 4;
                        startJump();
                    }

                    if (GameCanvas.isKeyPressed(256)) {
                        facing = 0;
                        direction = 0;
                        startJump();
                    }
                }

                updateAirborne();

                if (!(state == 12 || state == 13)) {
                    // The mask covers 0x8000, 0x4000 and 0x1000. With only 0x1000 set a jump
                    // starts normally; with 0x1000 and 0x4000 it starts at sequence 0x58, which
                    // leads to 0x5a. Bit 0x8000 blocks both.
                    if ((globalFlags & 0xd000) == 0x1000) setSecondCharacterState(12);
                    if ((globalFlags & 0xd000) == 0x5000) {
                        setSecondCharacterState(12);
                        setSequence(0x58 + facing);
                    }
                }
            }

            // Out of health
            if (health <= 0) setSecondCharacterState(3);
        }

        if (GameCanvas.isKeyPressed(0x10000)) nextSlot();

        if (GameCanvas.isKeyPressed(0x81)
            &&
            (globalFlags & 2) != 0) {
            if (hitIndex >= 0) {
                if (actors[hitIndex].kind == 8) {
                    leader = actors[hitIndex];
                    setSecondCharacterState(6);
                }
            }
        }

        // Direction bits from the held keys
        var direction = 0;
        if (GameCanvas.isKeyDown(0x81))
            direction = 1;
        if (GameCanvas.isKeyDown(0x2002))
            direction |= 2;
        if (GameCanvas.isKeyDown(0x204))
            direction |= 4;
        if (GameCanvas.isKeyDown(0x808))
            direction |= 8;

        if (!cameraLocked) {
            if (GameCanvas.isKeyDown(0x40))
                direction |= 5;
            if (GameCanvas.isKeyDown(0x100))
                direction |= 9;
            if (GameCanvas.isKeyDown(0x1000))
                direction |= 6;
            if (GameCanvas.isKeyDown(0x4000))
                direction |= 10;
        }

        // Opposite directions cancel out
        if ((direction & 0x0c) == 0x0c) direction -= 0x0c;

        if ((direction & 0x03) == 0x03) direction -= 0x03;

        switch (state) {
            // Idle
            case 0:
                if (direction == 0) {
                    if (weaponSlots[weapon][0] <= 0) setSecondCharacterState(5);
                    break;
                }
                setSecondCharacterState(1);
                // moves in the same frame

            // Move
            case 1:
                // Steps are fixed per axis: level 4 uses 1536 in X and 3840 in Y, other levels
                // 3840 and 5120. Diagonals apply both full steps. direction walks the headings in
                // order: 0 is +X, 2 is +Y, 4 is -X, 6 is -Y, and odd values are diagonals.
                switch (direction) {
                    case 1:
                        if (weapon == 4) posY += 3840;
                        else posY += 5120;
                        this.direction = 2;
                        facing = -1;
                        break;
                    case 2:
                        if (weapon == 4) posY -= 3840;
                        else posY -= 5120;
                        this.direction = 6;
                        facing = -1;
                        break;
                    case 4:
                        if (weapon == 4) posX -= 1536;
                        else posX -= 3840;
                        this.direction = 4;
                        facing = 1;
                        break;
                    case 5:
                        if (weapon == 4) posX -= 1536;
                        else posX -= 3840;
                        if (weapon == 4) posY += 3840;
                        else posY += 5120;
                        this.direction = 3;
                        facing = 1;
                        break;
                    case 6:
                        if (weapon == 4) posX -= 1536;
                        else posX -= 3840;
                        if (weapon == 4) posY -= 3840;
                        else posY -= 5120;
                        this.direction = 5;
                        facing = 1;
                        break;
                    case 8:
                        if (weapon == 4) posX += 1536;
                        else posX += 3840;
                        this.direction = 0;
                        facing = 0;
                        break;
                    case 9:
                        if (weapon == 4) posX += 1536;
                        else posX += 3840;
                        if (weapon == 4) posY += 3840;
                        else posY += 5120;
                        this.direction = 1;
                        facing = 0;
                        break;
                    case 10:
                        if (weapon == 4) posX += 1536;
                        else posX += 3840;
                        if (weapon == 4) posY -= 3840;
                        else posY -= 5120;
                        this.direction = 7;
                        facing = 0;
                        break;
                    default:
                        this.direction = -1;
                        break;
                }

                if (this.direction != -1) {
                    // Firing while moving
                    if (GameCanvas.isKeyDown(0x410)
                        &&
                        weapon != 4
                        &&
                        weaponSlots[weapon][0] > 0
                        && state == 1
                        && weapon != 2
                        && weapon != 3) {
                        // Level 0 fires only on every eighth value of animFrame, other levels on
                        // every second, and only while delay is 0.
                        if ((weapon == 0 && animFrame % 8 == 0 || weapon != 0 && animFrame %
                            2
                            == 0) && animTick == 0) {
                            int x = this.posX;
                            int y = this.posY;
                            int z = this.posZ;
                            int jitter = lerp(0, 0x0f00, 0, aimAngle, 7);
                            int targetX = aimTarget.posX + ResourceStore.randomRange(-jitter, jitter) + getLiftBias(aimTarget);
                            int targetY = aimTarget.posY;
                            int targetZ = aimTarget.posZ + ResourceStore.randomRange(-jitter, jitter) + getCollisionRadius(aimTarget);
                            int startX = x + 1536;
                            int startZ = z + 21504;
                            if (weapon == 0) {
                                // Level 0 takes columns 0, 2 and 4 from row 1 of weaponTable but
                                // columns 3 and 5 from its own row, and ignores aimAngle in the
                                // last argument. On other levels that argument falls from 256 to
                                // 228 at aimAngle 7.
                                createActor(startX, y, startZ, targetX, targetY, targetZ, aimTarget, weaponTable[weapon][5],
                                    weaponTable[1][0], 256, false);
                            } else {
                                createActor(startX, y, startZ, targetX, targetY, targetZ, aimTarget, weaponTable[weapon][5],
                                    weaponTable[weapon][0], 256 - aimAngle * 4, false);
                            }
                            create(this.posX + 1536, this.posY, this.posZ + 21504, this.posZ, 2);
                            weaponSlots[weapon][0]--;
                            // When the count runs out, [1] is spent. Passing below 0 pins it at 0
                            // and switches slot, while a negative [1] is left alone. The recovery
                            // timer set here refills [0] when it reaches 0 further down.
                            if (weaponSlots[weapon][0] <= 0) {
                                if (weaponSlots[weapon][1] >= 0) {
                                    if (--weaponSlots[weapon][1] == -1) {
                                        weaponSlots[weapon][1] = 0;
                                        nextSlot();
                                    }
                                }
                                timer = weaponTable[weapon][3];  // fire recovery
                            }

                            playEvent(weaponTable[weapon][5]);
                        }

                        animId = (short) (0x15 + this.direction);  // fire
                    } else {
                        // Run
                        animId = (short) ((weapon == 4 ? 0x2d : 2) + this.direction);
                    }
                } else {
                    if (weapon != 2 && GameCanvas.isKeyDown(0x410)) {
                        setSecondCharacterState(2);
                    } else {
                        if (GameCanvas.isKeyPressed(32)
                            &&
                            weapon == 0
                            &&
                            weaponSlots[6][1] > 0
                        ) {
                            setSecondCharacterState(14);
                        } else {
                            setSecondCharacterState(0);
                        }
                    }
                }

                // Recovering from firing: reload when the timer runs out
                if (timer > 0) {
                    if (--timer == 0) {
                        if (weapon == 0) {
                            weaponSlots[weapon][0] = weaponTable[1][2];
                        } else {
                            weaponSlots[weapon][0] = weaponTable[weapon][2];
                        }
                    }
                }

                break;
            // Standing fire
            case 2: {
                if (isSequenceEnd() && (weaponSlots[weapon][0] <= 0
                    ||
                    (!GameCanvas.isKeyDown(16) && !GameCanvas.isKeyDown(0x400)) || alarm)) {
                    setSecondCharacterState(0);
                    break;
                }

                // Face the aim target
                aimTarget.projectToScreen();
                projectToScreen();
                if (aimTarget.screenX > this.screenX) {
                    // A side sequence needs the horizontal gap to exceed a third of the vertical
                    // gap on the right, but only a quarter on the left. Example: a gap of 10
                    // across and 35 down gives 10 on the right but 11 on the left. Level 4 ids are
                    // 32 higher.
                    if ((aimTarget.screenX - this.screenX) * 3 > Math.abs(aimTarget.screenY -
                        this.screenY)) {
                        setSequence(weapon == 4 ? 44 : 12);
                    } else {
                        setSequence(weapon == 4 ? 42 : 10);
                    }
                } else {
                    if ((this.screenX - aimTarget.screenX) * 4 > Math.abs(aimTarget.screenY -
                        this.screenY)) {
                        setSequence(weapon == 4 ? 43 : 11);
                    } else {
                        setSequence(weapon == 4 ? 42 : 10);
                    }
                }
                if (timer <= 0) {
                    int x, y, z;
                    x = this.posX;
                    y = this.posY;
                    z = this.posZ;
                    int x2, y2, z2;
                    x2 = this.posX;
                    y2 = this.posY + 0xF00;
                    z2 = this.posZ;
                    int type = 2;
                    switch (animId) {
                        case 10:
                        case 42:
                            x += 0x600;
                            z += 0x5400;
                            x2 += 0xA00;
                            z2 += 0x4800;
                            break;
                        case 11:
                        case 43:
                            x -= 0xC00;
                            z += 0x5700;
                            x2 += 0x200;
                            z2 += 0x4C00;
                            type = 3;
                            break;
                        case 12:
                        case 44:
                            x += 0x1600;
                            z += 0x5700;
                            x2 += 0x1000;
                            z2 += 0x4800;
                            type = 1;
                            break;
                        default:
                            break;
                    }

                    // No aim jitter when the aim falls back to GameCanvas.cursor.
                    var x3 = (aimTarget == GameCanvas.cursor) ? 0 : lerp(0, 0x0f00, 0, aimAngle, 7);
                    int targetX = aimTarget.posX + ResourceStore.randomRange(-x3, x3) + getLiftBias(aimTarget);
                    int targetY = aimTarget.posY;
                    int targetZ = aimTarget.posZ + ResourceStore.randomRange(-x3, x3) + getCollisionRadius(aimTarget);
                    if (weapon == 0) {
                        createActor(x, y, z, targetX, targetY, targetZ, aimTarget, weaponTable[weapon][5],
                            weaponTable[1][0], 256, false);
                    } else {
                        createActor(x, y, z, targetX, targetY, targetZ, aimTarget, weaponTable[weapon][5],
                            weaponTable[weapon][0], 256 - aimAngle * 4, false);
                    }
                    create(x2, y2, z2, this.posZ, type);
                    weaponSlots[weapon][0]--;
                    playEvent(weaponTable[weapon][5]);

                    // With column 4 at 5, a shot fires, the decrement below leaves 4, and timer
                    // reaches 0 four frames later, so the next shot comes five frames after this
                    // one.
                    this.timer = weapon == 0 ? weaponTable[1][4] : weaponTable[weapon][4];
                }

                if (direction != 0) setSecondCharacterState(1);

                timer--;
                break;
            }

            case 4:
            case 15: {
                if (isSequenceEnd()) {
                    setSecondCharacterState(0);
                    // The heading is reversed on completion, e.g. 1 becomes 5.
                    this.direction = (this.direction + 4) % 8;
                } else {
                    if (animId == 0x5f || animId == 0x61 || animId == 0x60) {
                        // During these sequences the actor is pushed 3072 in X and 3840 in Y along
                        // direction each frame. On a kind 10 platform, sequence 0x5f undoes the Y
                        // part.
                        int wallY = posY;
                        switch (this.direction) {
                            case 0:
                                posX += 3072;
                                break;
                            case 1:
                                posX += 3072;
                                posY += 3840;
                                break;
                            case 2:
                                posY += 3840;
                                break;
                            case 3:
                                posX -= 3072;
                                posY += 3840;
                                break;
                            case 4:
                                posX -= 3072;
                                break;
                            case 5:
                                posX -= 3072;
                                posY -= 3840;
                                break;
                            case 6:
                                posY -= 3840;
                                break;
                            case 7:
                                posX += 3072;
                                posY -= 3840;
                                break;
                            default:
                                break;
                        }

                        if (platform != null && platform.kind == 10
                            &&
                            animId == 0x5f) posY = wallY;
                    }
                }

                break;
            }

            // Reload
            case 5: {
                --timer;

                // timer is decremented before the test, so a reload started at timer 3 lasts 4
                // frames.
                if (timer < 0) {
                    if (weapon == 0)
                        weaponSlots[weapon][0] = weaponTable[1][2];
                    else
                        weaponSlots[weapon][0] = weaponTable[weapon][2];

                    setSecondCharacterState(0);
                }
                break;
            }

            case 6: {
                // The grab ends when the key is released outside 0x24, or when the leader, its box
                // contact or item flag 0x02 is gone.
                if (animId != 0x24 && !GameCanvas.isKeyDown(0x81)
                    ||
                    leader == null
                    ||
                    leader.hitIndex < 0
                    ||
                    (itemFlags[leader.hitIndex] & 0x02) == 0
                ) {
                    setSequence(0x28);
                    leader = null;
                }

                // Sequences 0x24 to 0x27 loop, with 0x27 returning to 0x25, until the grab ends
                // through 0x28.
                switch (animId) {
                    case 0x24:
                        if (isSequenceEnd())
                            setSequence(0x25);
                        break;
                    case 0x25:
                        // Lift the leader and its collision box
                        leader.posY += 1536;
                        // Entries 1 and 4 of the leader's box shift by the same 1536 as its posY.
                        boxes[leader.hitIndex][1] += 1536;
                        boxes[leader.hitIndex][4] += 1536;
                        if (isSequenceEnd())
                            setSequence(0x26);
                        break;
                    case 0x26:
                        if (isSequenceEnd())
                            setSequence(0x27);
                        break;
                    case 0x27:
                        this.posY += 6144;
                        // Moving prevY along with posY keeps the collision rollback and the ledge
                        // check below from undoing this climb step.
                        prevY = this.posY;
                        if (isSequenceEnd()) setSequence(0x25);
                        break;
                    case 0x28:
                        if (isSequenceEnd()) setSecondCharacterState(0);
                        break;
                    default: break;
                }

                break;
            }

            case 7: {
                if (animId == 9) {
                    // moveStraight returning false ends the approach. Passing the leader in Y
                    // aborts to idle and releases it.
                    var move = moveStraight(leader.posX + 9728, leader.posY - 5120, this.posZ, 2560, 8);
                    if (!move) {
                        this.setSequence(0x3d);
                        leader.setSequence(0x2d);
                    }

                    if (this.posY > leader.posY) {
                        this.setSecondCharacterState(0);
                        leader.setGunnerState(0);
                    }
                } else {
                    if (animId == 0x3d) {
                        if (isSequenceEnd()) {
                            setSequence(0x3e);
                            switchSlot(4, 0);
                            weaponSlots[weapon][0] = weaponTable[weapon][2];
                            leader.health = 0;
                            leader = null;
                            GameCanvas.refreshStatus();
                        }
                    } else if (animId == 0x3e) {
                        if (isSequenceEnd()) setSecondCharacterState(0);
                    }
                }
                break;
            }

            case 8: {
                if (animId == 9) {
                    // In state 8 the leader is finished as soon as the approach ends. States 9 and
                    // 10 wait for their follow-up sequence, and state 10 does not call
                    // refreshStatus.
                    var move = moveStraight(leader.posX, leader.posY - 5120, this.posZ, 5120, 8);
                    if (!move) {
                        setSequence(0x3f);
                        leader.flags |= 0x40;
                        leader.health = 0;
                        leader = null;
                        GameCanvas.refreshStatus();
                    }
                } else {
                    if (animId == 0x3f) {
                        if (isSequenceEnd()) setSecondCharacterState(0);
                    }
                }
                break;
            }

            case 9: {
                if (animId == 9) {
                    var move = moveStraight(leader.posX, leader.posY - 5120, this.posZ, 2560, 8);
                    if (!move) {
                        setSequence(0x40);
                    }
                } else {
                    if (animId == 0x40) {
                        if (isSequenceEnd()) {
                            leader.health = 0;
                            leader = null;
                            GameCanvas.refreshStatus();
                            setSecondCharacterState(0);
                        }
                    }
                }
                break;
            }

            case 10: {
                if (animId == 9) {
                    var move = moveStraight(leader.posX, leader.posY - 5120, this.posZ, 2560, 8);
                    if (!move) {
                        setSequence(0x41);
                    }
                } else {
                    if (animId == 0x41) {
                        if (isSequenceEnd()) {
                            leader.flags |= 0x40;
                            leader.health = 0;
                            leader = null;
                            setSecondCharacterState(0);
                        }
                    }
                }
                break;
            }

            case 11:
                advanceOverlayFrame();

                switch (animId) {
                    case 0x02:
                    case 0x05:
                        if (!moveStraight(leader.posX + (facing == 1 ? 0x3B00 : -0x3B00), leader.posY,
                            leader.posZ, 0xf00, 0x8)) {
                            setSequence(0x42 + facing);
                        }
                        break;

                    // Tapping the key raises the meter, which drains over time
                    case 0x42:
                    case 0x43: {
                        // 0x0808 and 0x0204 are the +X and -X direction keys, matching facing.
                        // Each tap adds 0x33 (51) and every frame drains 10, so tapping every
                        // fifth frame nets +1 over those five frames. Tapping less often lets the
                        // meter fall.
                        if (GameCanvas.isKeyPressed(facing == 0 ? 0x0808 : 0x0204))
                            timer += 0x33;
                        timer -= 10;

                        if (timer >= 0x100) {
                            setSequence(0x44 + facing);
                            timer = 256;
                            GameCanvas.playSound(0x26);
                        }
                        if (timer <= 0) {
                            setSequence(0x48 + facing);
                            timer = 0;
                            GameCanvas.playSound(0x28);
                        }
                        break;
                    }

                    case 0x44:
                    case 0x45:
                        if (isSequenceEnd()) {
                            GameCanvas.cursor.setReticleState(0);
                            setSecondCharacterState(0);
                        }
                        break;
                    case 0x48:
                    case 0x49:
                        if (isSequenceEnd()) {
                            // Failing costs 200 health unless bit 0x200 of this actor's own flags
                            // is set.
                            if ((flags & 0x200) == 0)
                                health -= 200;
                            GameCanvas.cursor.setReticleState(0);
                            setSecondCharacterState(0);
                        }

                        break;
                    default:
                        break;
                }
                break;

            // Jumping
            case 12:
                // Subtracting facing lets one case serve both the facing 0 and facing 1 sequence,
                // e.g. 0x4c and 0x4d.
                switch (animId - facing) {
                    case 0x4c:
                        if (isSequenceEnd())
                            setSequence(0x4e + facing);
                        break;
                    case 0x4e:
                        // While bit 0x1000 of globalFlags is set, updateSecondCharacter takes the
                        // airborne branch. Once it clears, the jump ends with event 5 and idle.
                        if ((globalFlags & 0x2000) != 0) {
                            setSequence(0x50 + facing);
                        } else if ((globalFlags & 0x4000) != 0) {
                            setSequence(0x5a + facing);
                        } else if ((globalFlags & 0x1000) == 0) {
                            GameCanvas.followActor(this, 5);
                            setSecondCharacterState(0);
                        }
                        break;
                    case 0x50:
                    case 0x5c:
                        if (isSequenceEnd()
                            &&
                            (globalFlags & 0x1000) == 0) {
                            GameCanvas.followActor(this, 5);
                            setSecondCharacterState(0);
                        }
                        break;
                    case 0x58:
                        if (isSequenceEnd()) setSequence(0x5a + facing);
                        break;
                    case 0x5a:
                        if ((globalFlags & 0x2000) != 0) {
                            setSequence(0x5c + facing);
                        } else if ((globalFlags & 0x1000) == 0) {
                            GameCanvas.followActor(this, 5);
                            setSecondCharacterState(0);
                        }
                        break;
                    default:
                        break;
                }
                break;

            // Throw
            case 14: {
                if (timer == 0) {
                    aimTarget.projectToScreen();
                    projectToScreen();
                    if (aimTarget.screenX > this.screenX) {
                        // Unlike standing fire, the vertical difference here is signed, so any
                        // negative value picks the side sequence.
                        if (
                            (aimTarget.screenX - this.screenX) * 3
                                >
                                aimTarget.screenY - this.screenY
                        ) {
                            setSequence(0x0f);
                        } else {
                            setSequence(0x0d);
                        }
                    } else {
                        if (
                            (this.screenX - aimTarget.screenX) * 4
                                >
                                aimTarget.screenY - this.screenY
                        ) {
                            setSequence(0x0e);
                        } else {
                            setSequence(0x0d);
                        }
                    }
                }

                // The projectile spawns one frame after the sequence is chosen, offset for that
                // sequence.
                if (timer == 1) {
                    int x = this.posX;
                    int y = this.posY;
                    int z = this.posZ;
                    switch (animId) {
                        case 0x0d:
                            x += 2560;
                            z += 21504;
                            break;
                        case 0x0e:
                            x += -1536;
                            z += 21504;
                            break;
                        case 0x0f:
                            x += 7168;
                            z += 21504;
                            break;
                        default:
                            break;
                    }

                    int targetX;
                    int targetY;
                    int targetZ;
                    int offsetZ;
                    if (aimTarget != GameCanvas.cursor) {
                        targetX = aimTarget.posX + getLiftBias(aimTarget);
                        targetY = aimTarget.posY;
                        targetZ = aimTarget.posZ;
                        offsetZ = getCollisionRadius(aimTarget);
                    } else {
                        // Convert the player's screen position back to world coordinates
                        targetY = (GameCanvas.cursor.scale << 8) + GameCanvas.camY;
                        // Inverts the screen projection: the screen offset times scale times 256,
                        // divided by zoom. The player's scale stands in for depth.
                        targetX = ((GameCanvas.cursor.screenX - GameCanvas.screenCenterX) * GameCanvas.cursor.scale << 8) / GameCanvas.focalLength + ResourceStore.randomRange(0, 0) + GameCanvas.camX;
                        targetZ = -((GameCanvas.cursor.screenY - GameCanvas.screenCenterY) * GameCanvas.cursor.scale << 8) / GameCanvas.focalLength + ResourceStore.randomRange(0, 0);
                        offsetZ = GameCanvas.camZ;
                    }
                    int finalZ = targetZ + offsetZ;

                    weaponSlots[6][1]--;
                    createActor(x, y, z, targetX, targetY, finalZ, aimTarget, 7, 200, 256, false);
                    playEvent(7);
                }
                timer++;

                if (isSequenceEnd()) {
                    setSecondCharacterState(0);
                }

                break;
            }
            default:
                break;
        }

        // With the camera locked, keep entities from walking off a ledge
        if (
            cameraLocked
                &&
                computeSurfaceHeight(platform, posX, posY) == -2560000
        ) {
            var groundZ = maxSurfaceAt(posX, posY, posZ, 0x5F00);
            if (posZ - groundZ > 0x1400 && posY != prevY) {
                posY = prevY;
                if (platform != null) posY += platform.velY;
            }
        }

        int hitFlags;
        // Bit 0x01 of the result means blocked. Each axis is retried on its own so that movement
        // along one axis survives a wall on the other.
        if (((hitFlags = collideBoxes(posX, posY, posZ)) & 0x01) != 0) {
            // Try undoing one axis at a time
            if ((collideBoxes(prevX, posY, posZ) & 0x01) == 0) {
                posX = prevX;
                velX = 0;
                // Slide along the wall
                if (posY == prevY
                    && (globalFlags & 0x1000) == 0 && (direction & 0x0c) != 0) {
                    if ((hitFlags & 0x20) == 0) {
                        posY += 1280;
                    } else {
                        posY -= 1280;
                    }
                }
            } else if ((collideBoxes(posX, prevY, posZ) & 0x01) == 0) {
                posY = prevY;
                velY = 0;

                // Slide along the wall
                if (posX == prevX
                    && (globalFlags & 0x1000) == 0 && (direction & 0x03) != 0) {
                    if ((hitFlags & 0x40) == 0) {
                        posX = posX + 960;
                    } else {
                        posX = posX - 960;
                    }
                }
            } else { // blocked on both axes
                posX = prevX;
                posY = prevY;
                // This replaces every global flag with the hit result. That is how bits 0x10000,
                // 0x20000 and 0x80000 reach the damage check below.
                globalFlags = hitFlags;
            }

            if (hitIndex >= 0) {
                posX += actors[hitIndex].velX;
                posY += actors[hitIndex].velY;
                posZ += actors[hitIndex].velZ;
            }

            // The mask adds bits 0x10000 and 0x20000 to the blocked bit. Only X and Y are
            // restored; Z keeps the carried value.
            if ((collideBoxes(posX, posY, posZ) & 0x30001) != 0) {
                posX = prevX;
                posY = prevY;
            }
        }

        if ((globalFlags & 0x10000) != 0 && state != 15 && state != 3) {
            // Bit 0x80000 makes the damage equal to current health; otherwise it is 200 here and
            // 100 below. Each difficulty step adds 10%: 200 at level 3 becomes 260.
            var damage = (globalFlags & 0x80000) != 0 ? health : 200;
            applyDamage(damage * (100 +

                    GameCanvas.difficulty * 10) / 100,
                actors[hitIndex]);
            setSecondCharacterState(15);
        } else if ((globalFlags & 0x20000) != 0 && state != 15 && state != 3) {
            var damage = (globalFlags & 0x80000) != 0 ? health : 100;
            applyDamage(damage * (100 +
                    GameCanvas.difficulty * 10) / 100,
                actors[hitIndex]);
            setSecondCharacterState(15);
        }

        if (GameCanvas.levelType == 2) {
            // In level type 2, any of bits 0x380 in the result resets X to the previous value plus
            // GameCanvas.scrollStep and replaces the global flags.
            int dotZ = updateFlags(screenX, this.posX - prevX);
            if ((dotZ & 0x380) != 0) {
                posX = prevX + GameCanvas.scrollStep;
                globalFlags = dotZ;
            }
        }

        // Runs last so the box uses the final position of the frame.
        computeClipBox();
    }

    final void paintSecondCharacter(Graphics g) {
        visible = projectToScreen();
        if (visible) {
            int sc = projectedScale;
            // Scales close to 1.0 are drawn with the unscaled path
            if (sc >= 243 && sc <= 269) {
                sc = 256;
            }
            if (sc == 256) {
                sprites[spriteIndex].drawLayer(g, animId, animFrame, screenX, screenY, flags);
            } else {
                sprites[spriteIndex].drawLayerScaled(animId, animFrame, sc, sc, screenX, screenY, flags,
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
            sprites[overlaySprite].drawLayer(g, overlayAnim, overlayFrame, 200, screenY - 130, 0);
        }
    }

    private void setFlyerState(int newState) {
        int sequence = -1;
        switch (newState) {
            case 0:
                resetFrame();
                break;

            case 2:
                globalFlags |= 0x400000;
                sequence = 14;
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
        if (sequence != -1)
            setSequence(sequence);
        state = newState;
    }

    final void updateFlyer() {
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
                        setFlyerState(0);
                        break;
                    }
                    // Covers the remaining distance divided by the ticks left, so the last step
                    // lands on the target. Example: 1000 units away with timer 5 gives 4 after the
                    // decrement, so the step is 250. The check above stops at zero before the
                    // division.
                    velX = (targetXs[nextNode] - posX) / timer;
                    // In this mode angle carries the Y step rather than a rotation.
                    angle = (targetYs[nextNode] - posY) / timer;
                    velZ = (targetZs[nextNode] - posZ) / timer;
                    posX += velX;
                    posY += angle;
                    posZ += velZ;
                    break;
            }
            return;
        }
        target = targetCount <= 0 || lockIndex < 0 ? null : getVisibleTarget(lockIndex);
        Actor myTarget = target != null ? target : GameCanvas.cursor;
        if (state != 2) {
            // The short-circuit leaves a zero counter untouched, so the burst stops only once, on
            // the tick it runs out.
            if (burstLeft2 > 0 && --burstLeft2 == 0) {
                angleStep = 0;
                velZ = 0;
            }
            // Skipped while already in state 2, so the dying state is entered only once.
            if (health <= 0)
                setFlyerState(2);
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
                if (GameCanvas.isKeyDown(8194)) {
                    posZ -= 7680;
                    // Height stays within 19200 to 140800.
                    if (posZ < 19200)
                        posZ = 19200;
                    direction = 3;
                } else if (GameCanvas.isKeyDown(129)) {
                    posZ += 7680;
                    if (posZ > 140800)
                        posZ = 140800;
                    direction = 1;
                } else {
                    direction = 3;
                }
                // Horizontal speed moves by 7680 per tick, so it reaches ±15360 in two ticks. With
                // no key pressed it slows by the same step and snaps to zero once within ±7680.
                if (GameCanvas.isKeyDown(516)) {
                    direction = 2;
                    velX -= 7680;
                    if (velX < -15360)
                        velX = -15360;
                } else if (GameCanvas.isKeyDown(2056)) {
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
                } else if (GameCanvas.isKeyDown(1040) && !alarm) {
                    // Once aimAngle reaches 7 it alternates between 6 and 7 as long as fire is
                    // held.
                    if (aimAngle < 7)
                        aimAngle++;
                    else if (aimAngle == 7)
                        aimAngle--;
                    updateIdleTimer();
                    if (direction >= 0)
                        setSequence(6 + direction);
                    // Shots go out only on even frames with no delay, which is every other frame
                    // at most.
                    if (animFrame % 2 == 0 && animTick == 0) {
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
                        createActor(ox1, posY + 51200, oz1, lx, ly, lz, myTarget, weaponTable[weapon][5],
                                weaponTable[weapon][0], 256 - aimAngle * 4, false);
                        createActor(ox2, posY + 51200, oz2, lx, ly, lz, myTarget, weaponTable[weapon][5],
                                weaponTable[weapon][0], 256 - aimAngle * 4, false);
                        playEvent(weaponTable[weapon][5]);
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
                    setFlyerState(0);
                break;

            case 2:
                if (posZ <= groundY) {
                    // playerDead guards the sound, the timer and the full stop, so they run only on
                    // the first tick on the ground.
                    if (!GameCanvas.playerDead) {
                        GameCanvas.playSound(6);
                        GameCanvas.vibrate(400);
                        posZ = groundY;
                        angleStep = 0;
                        velZ = 0;
                        velX = 0;
                        angle = 0;
                        GameCanvas.playerDead = true;
                        GameCanvas.frameCount = 1;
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
                    GameCanvas.shakeScreen(4, 5);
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

    final void paintFlyer(Graphics g) {
        visible = projectToScreen();
        if (visible) {
            if (leader != null && leader.state == 2) {
                int lockTimer = leader.timer;
                int lockStartX = leader.screenX;
                // The line starts above the leader, raised 52 pixels at scale 256 and scaled with
                // it.
                int lockStartY = leader.screenY + (leader.projectedScale * -52 >> 8);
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
            int sc = projectedScale;
            if (sc >= 250 && sc <= 260)
                sc = 256;
            if (sc == 256)
                sprites[spriteIndex].drawLayer(g, animId, animFrame, screenX, screenY, flags);
            else
                sprites[spriteIndex].drawLayerScaled(animId, animFrame, projectedScale, projectedScale, screenX, screenY, flags,
                        0);
            if ((globalFlags & 0x800000) != 0) {
                int toolFrames = sprites[16].frameCount(2);
                sprites[16].drawLayer(g, 2, GameCanvas.frameCount % toolFrames, screenX, screenY - 45, flags);
            }
            if (child != null)
                child.drawMarker();
            if (state == 1)
                sprites[overlaySprite].drawLayer(g, overlayAnim, overlayFrame, 200, 120, 0);
        }
    }

    private void setSoldierAction(int action) {
        int sequence = -1;
        switch (action) {
            case 0:
                // Bit 0x10000 picks an alternate set of sequences.
                sequence = (flags & 0x10000) != 0 ? 38 : 2;
                break;

            case 5:
                sequence = 45;
                break;

            case 8:
                sequence = 32;
                break;

            case 9:
                sequence = (flags & 0x40) == 0 ? 36 : 64;
                health = 0;
                break;

            case 2:
                if ((flags & 0x10000) == 0) {
                    sequence = 37;
                    break;
                }
                // Here the script advances before mode is set, so mode keeps its previous value.
                advanceScript();
                return;

            case 6:
            case 7:
                targetIndex = findFreeTargetPoint();
                // state becomes 4 even when no target is found.
                state = 4;
                if (targetIndex < 0) {
                    advanceScript();
                    return;
                }
                break;

            case 1:
                if ((flags & 0x10000) != 0) {
                    sequence = 39;
                    break;
                }
                advanceScript();
                return;
        }
        if (sequence != -1)
            setSequence(sequence);
        mode = action;
    }

    private void setSoldierState(int newState) {
        int sequence = -1;
        switch (newState) {
            case 5:
                sequence = (flags & 0x40) != 0 ? 64 : 36;
                // Bit 0x2000 starts this mode with its timer already at 0.
                timer = (flags & 0x2000) != 0 ? 0 : 100;
                break;

            case 0:
                sequence = 0 + direction;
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
                    sequence = 16;
                } else {
                    facing = 1;
                    sequence = 20;
                }
                break;
        }
        if (sequence != -1)
            setSequence(sequence);
        state = newState;
    }

    // runs the action logic while mode >= 0, else the state logic
    final void updateSoldier() {
        advanceFrame();
        // The child is detached when advance() returns true, so paintSoldier stops drawing its
        // marker.
        if (this.child != null && this.child.advance()) {
            this.child = null;
        }
        if (this.mode >= 0) {
            if (this.mode != 9) {
                // The death check is skipped while already in action 9 and for actors with flag
                // 512.
                if (this.health <= 0 && (this.flags & 512) == 0) {
                    this.setSoldierAction(9);
                }
            }
            switch (this.mode) {
                case 0: {
                    // Waits while there is no free target and a non-negative timer is still
                    // counting down. The timer is decremented only on that path, so a negative
                    // timer never blocks. Once past the wait, the action changes only if
                    // advanceScript() returns true.
                    if (!this.hasFreeExit() && this.timer >= 0 && --this.timer > 0 || !this.advanceScript()) break;
                    if (this.findFreeTargetPoint() >= 0) {
                        this.setSoldierAction(6);
                        break;
                    }
                    this.setSoldierAction(4);
                    break;
                }
                case 1: {
                    if (this.isSequenceEnd()) {
                        // Clearing bit 65536 (mask 0xFFFEFFFF) returns the actor to the normal
                        // sequence set. Setting it selects the alternate sequences (37 to 44, 52
                        // to 55).
                        this.flags &= 0xFFFEFFFF;
                        if (this.advanceScript()) {
                            if (this.findFreeTargetPoint() >= 0) {
                                this.setSoldierAction(6);
                                break;
                            }
                            this.setSoldierAction(0);
                        }
                    }
                    break;
                }
                case 2: {
                    if (this.isSequenceEnd()) {
                        this.flags |= 65536;
                        if (this.advanceScript()) {
                            if (this.findFreeTargetPoint() >= 0) {
                                this.setSoldierAction(6);
                                break;
                            }
                            this.setSoldierAction(0);
                        }
                    }
                    break;
                }
                case 3: {
                    // moveAlongPath returns true while still moving, and the walk sequence follows
                    // direction. In the alternate set only two sequences exist, split by the
                    // direction half.
                    if (this.moveAlongPath(2560, 8)) {
                        if ((this.flags & 65536) == 0) {
                            this.setSequence(16 + this.direction);
                            break;
                        }
                        switch (this.direction) {
                            case 0: 
                            case 1: 
                            case 2: 
                            case 7: {
                                this.setSequence(44);
                                break;
                            }
                            case 3: 
                            case 4: 
                            case 5: 
                            case 6: {
                                this.setSequence(43);
                                break;
                            }
                        }
                        break;
                    }
                    if (this.advanceScript()) {
                        if (this.findFreeTargetPoint() >= 0) {
                            this.setSoldierAction(6);
                            break;
                        }
                        this.setSoldierAction(0);
                        break;
                    }
                    break;
                }
                case 4: {
                    if (this.moveAlongPath(3840, 8)) {
                        if ((this.flags & 65536) == 0) {
                            this.setSequence(8 + this.direction);
                            break;
                        }
                        switch (this.direction) {
                            case 0: 
                            case 7: {
                                this.setSequence(53);
                                break;
                            }
                            case 1: 
                            case 2: {
                                this.setSequence(55);
                                break;
                            }
                            case 3: {
                                this.setSequence(54);
                                break;
                            }
                            case 4: 
                            case 5: 
                            case 6: {
                                this.setSequence(52);
                                break;
                            }
                        }
                        break;
                    }
                    if (this.advanceScript()) {
                        if (this.findFreeTargetPoint() >= 0) {
                            this.setSoldierAction(6);
                            break;
                        }
                        this.setSoldierAction(0);
                        break;
                    }
                    break;
                }
                case 5: {
                    if (this.isSequenceEnd()) {
                        if (this.animId == 45) {
                            this.setSequence(46);
                        } else {
                            this.flags &= 0xFFFEFFFF;
                            if (this.advanceScript()) {
                                this.setSoldierAction(4);
                            }
                        }
                    }
                    if (this.animId != 46) break;
                    // Sequence 46 moves the actor 3840 along Y on every update it plays.
                    this.posY += 3840;
                    break;
                }
                case 6: {
                    switch (this.state) {
                        case 0: {
                            this.setSequence((this.flags & 65536) == 0 ? 2 : 38);
                            if (!this.isSequenceEnd()) break;
                            // About 80 in 100 sequence ends go to firing. The rest switch stance:
                            // state 2 from the normal set, state 1 from the alternate set.
                            if (ResourceStore.randomRange(0, 100) < 80) {
                                this.state = 4;
                                break;
                            }
                            this.state = (this.flags & 65536) == 0 ? 2 : 1;
                            break;
                        }
                        case 1: {
                            this.setSequence(39);
                            if (!this.isSequenceEnd()) break;
                            this.flags &= 0xFFFEFFFF;
                            this.state = 4;
                            break;
                        }
                        case 2: {
                            this.setSequence(37);
                            if (!this.isSequenceEnd()) break;
                            this.flags |= 65536;
                            if (ResourceStore.randomRange(0, 100) < 50) {
                                this.state = 4;
                                break;
                            }
                            this.state = 0;
                            break;
                        }
                        case 4: {
                            // Picks the side or middle firing sequence from the target's
                            // direction. The side sequence wins when the horizontal distance times
                            // 6 exceeds targetY - posY. With dx = 1000 and dy = 5000, 6000 > 5000,
                            // so the side sequence is used.
                            if (targetXs[targetIndex] > this.posX) {
                                if ((targetXs[targetIndex] - this.posX) * 6 > targetYs[targetIndex] - this.posY) {
                                    this.setSequence((this.flags & 65536) == 0 ? 25 : 42);
                                } else {
                                    this.setSequence((this.flags & 65536) == 0 ? 26 : 40);
                                }
                            } else if ((this.posX - targetXs[targetIndex]) * 6 > targetYs[targetIndex] - this.posY) {
                                this.setSequence((this.flags & 65536) == 0 ? 27 : 41);
                            } else {
                                this.setSequence((this.flags & 65536) == 0 ? 26 : 40);
                            }
                            // Fires once per loop of the firing sequence, on its first frame with
                            // no delay left. The start point is offset per sequence, and the aim
                            // point is jittered by up to 1280 in X and Z but keeps the exact Y.
                            if (this.animFrame == 0 && this.animTick == 0) {
                                int muzzleX = this.posX;
                                int muzzleY = this.posY;
                                int muzzleZ = this.posZ;
                                switch (this.animId) {
                                    case 25: {
                                        muzzleX += 7680;
                                        muzzleZ += 20736;
                                        break;
                                    }
                                    case 26: {
                                        muzzleX += 2560;
                                        muzzleZ += 21504;
                                        break;
                                    }
                                    case 27: {
                                        muzzleX -= 4352;
                                        muzzleZ += 21504;
                                        break;
                                    }
                                    case 40: {
                                        muzzleX += 2048;
                                        muzzleZ += 17152;
                                        break;
                                    }
                                    case 41: {
                                        muzzleX -= 2304;
                                        muzzleZ += 17152;
                                        break;
                                    }
                                    case 42: {
                                        muzzleX += 6400;
                                        muzzleZ += 17152;
                                    }
                                }
                                createActor(muzzleX, muzzleY, muzzleZ, targetXs[targetIndex] + ResourceStore.randomRange(-1280, 1280), targetYs[targetIndex], targetZs[targetIndex] + ResourceStore.randomRange(-1280, 1280), null, 1, 0, 0, false);
                                if (this.isOnScreen()) {
                                    GameCanvas.playSound(12);
                                }
                            }
                            // After a firing loop there is about a 20 in 100 chance to stop. From
                            // the normal set this always goes to state 2. From the alternate set,
                            // about 70 in 100 go to state 0 and the rest to state 1.
                            if (this.isSequenceEnd() && ResourceStore.randomRange(0, 100) < 20) {
                                int roll = ResourceStore.randomRange(0, 100);
                                if ((this.flags & 65536) == 0) {
                                    this.state = 2;
                                    break;
                                }
                                this.state = roll < 70 ? 0 : 1;
                            }
                        }
                    }
                    // Leaves for action 4 when the countdown runs out while hasFreeExit() holds,
                    // or when bit 1 of unitFlags for the target is set. The timer is only
                    // decremented while hasFreeExit() is true, and nothing changes unless
                    // advanceScript() returns true. Modes 6 and 7 index the target tables with
                    // targetIndex directly, so it must be a valid index here.
                    if ((this.hasFreeExit() && --this.timer <= 0 || (unitFlags[targetIndex] & 1) != 0) && this.advanceScript()) {
                        this.setSoldierAction(4);
                    }
                    break;
                }
                case 7: {
                    switch (this.state) {
                        case 0: {
                            this.setSequence((this.flags & 65536) == 0 ? 2 : 38);
                            if (!this.isSequenceEnd() || ResourceStore.randomRange(0, 100) >= 50) break;
                            this.state = 4;
                            break;
                        }
                        case 4: {
                            if (targetXs[targetIndex] > this.posX) {
                                if ((targetXs[targetIndex] - this.posX) * 6 > targetYs[targetIndex] - this.posY) {
                                    this.setSequence((this.flags & 65536) == 0 ? 25 : 42);
                                } else {
                                    this.setSequence((this.flags & 65536) == 0 ? 26 : 40);
                                }
                            } else if ((this.posX - targetXs[targetIndex]) * 6 > targetYs[targetIndex] - this.posY) {
                                this.setSequence((this.flags & 65536) == 0 ? 27 : 41);
                            } else {
                                this.setSequence((this.flags & 65536) == 0 ? 26 : 40);
                            }
                            if (this.animFrame == 0 && this.animTick == 0) {
                                int muzzleX = this.posX;
                                int muzzleY = this.posY;
                                int muzzleZ = this.posZ;
                                switch (this.animId) {
                                    case 25: {
                                        muzzleX += 7680;
                                        muzzleZ += 20736;
                                        break;
                                    }
                                    case 26: {
                                        muzzleX += 2560;
                                        muzzleZ += 21504;
                                        break;
                                    }
                                    case 27: {
                                        muzzleX -= 4352;
                                        muzzleZ += 21504;
                                        break;
                                    }
                                    case 40: {
                                        muzzleX += 2048;
                                        muzzleZ += 17152;
                                        break;
                                    }
                                    case 41: {
                                        muzzleX -= 2304;
                                        muzzleZ += 17152;
                                        break;
                                    }
                                    case 42: {
                                        muzzleX += 6400;
                                        muzzleZ += 17152;
                                    }
                                }
                                createActor(muzzleX, muzzleY, muzzleZ, targetXs[targetIndex] + ResourceStore.randomRange(-1280, 1280), targetYs[targetIndex], targetZs[targetIndex] + ResourceStore.randomRange(-1280, 1280), null, 1, 0, 0, false);
                                if (this.isOnScreen()) {
                                    GameCanvas.playSound(12);
                                }
                            }
                            if (this.isSequenceEnd() && ResourceStore.randomRange(0, 100) < 20) {
                                this.state = 0;
                            }
                        }
                    }
                    if ((this.hasFreeExit() && --this.timer <= 0 || (unitFlags[targetIndex] & 1) != 0) && this.advanceScript()) {
                        this.setSoldierAction(4);
                    }
                    break;
                }
                case 8: {
                    if (!this.isSequenceEnd()) break;
                    if (--this.timer > 0) {
                        this.setSequence(32);
                        break;
                    }
                    if (this.advanceScript()) {
                        this.setSoldierAction(0);
                        break;
                    }
                    break;
                }
                case 9: {
                    // After the sequence ends, a positive timer counts down once per update. The
                    // actor is removed on the update that takes it from 1 to 0, and only if
                    // advanceScript() returns true. A timer of 0 or less on entry never removes
                    // it.
                    if (this.timer <= 0 || !this.isSequenceEnd() || --this.timer != 0 || !this.advanceScript()) break;
                    GameCanvas.removeActor(this);
                }
            }
            // A negative runningScript with flag 32 set hands the actor over to the state logic
            // from the next update on.
            if (this.runningScript < 0) {
                if ((this.flags & 32) != 0) {
                    this.mode = -1;
                }
            }
        } else {
            // State 5 is the removal countdown, so target search and the health check are skipped
            // there.
            if (this.state != 5) {
                this.updateTarget();
                if (this.health <= 0 && (this.flags & 512) == 0) {
                    this.setSoldierState(5);
                }
            }
            switch (this.state) {
                case 0: {
                    if (this.target == null && this.targetIndex < 0) {
                        if (this.timer <= 0) {
                            this.setSoldierState(3);
                        }
                    } else {
                        this.setSoldierState(4);
                    }
                    if (this.timer < 0) break;
                    --this.timer;
                    break;
                }
                case 3: {
                    if (this.moveAlongPath(3840, 8)) {
                        this.setSequence(8 + this.direction);
                        break;
                    }
                    this.setSoldierState(0);
                    break;
                }
                case 4: {
                    if (this.target == null && this.targetIndex < 0) {
                        this.setSoldierState(0);
                        break;
                    }
                    // A burst lasts while timer is below 7, and each shot adds one to timer. The
                    // first two shots pass 0 as the last argument and later shots pass 256. After
                    // the burst, timer keeps counting from 7 and is reset to 0 once it passes 15.
                    // That gives about ten idle updates before the next burst.
                    if (this.timer < 7) {
                        if (this.animFrame == 0 && this.animTick == 0) {
                            int muzzleX = this.posX;
                            int muzzleY = this.posY;
                            int muzzleZ = this.posZ;
                            // With a target actor, the aim point comes from the anchor plus jitter
                            // and the actor-specific biases. Without one, it comes from the target
                            // point tables.
                            int destX = this.target != null ? this.anchorX + ResourceStore.randomRange(-1280, 1280) + this.getLiftBias(this.target) : targetXs[targetIndex] + ResourceStore.randomRange(-1280, 1280);
                            int destY = this.target != null ? this.anchorY : targetYs[targetIndex];
                            int destZ = this.target != null ? this.anchorZ + ResourceStore.randomRange(-1280, 1280) + getCollisionRadius(this.target) : targetZs[targetIndex] + ResourceStore.randomRange(-1280, 1280);
                            // The heading is set from the aim point before the sequence is chosen,
                            // so the sequence and the start offset both follow the new direction.
                            this.setHeading(destX - this.posX, destY - this.posY, 8);
                            this.setSequence(24 + this.direction);
                            switch (this.direction) {
                                case 0: 
                                case 7: {
                                    muzzleX += 9472;
                                    muzzleZ += 14848;
                                    break;
                                }
                                case 1: {
                                    muzzleX += 7680;
                                    muzzleZ += 20736;
                                    break;
                                }
                                case 2: {
                                    muzzleX += 2560;
                                    muzzleZ += 21504;
                                    break;
                                }
                                case 3: {
                                    muzzleX -= 4352;
                                    muzzleZ += 21504;
                                    break;
                                }
                                case 4: 
                                case 5: 
                                case 6: {
                                    muzzleX -= 11520;
                                    muzzleZ += 15872;
                                }
                            }
                            createActor(muzzleX, muzzleY, muzzleZ, destX, destY, destZ, this.target, 0, 20, this.timer < 2 ? 0 : 256, false);
                            if (this.isOnScreen()) {
                                GameCanvas.playSound(12);
                            }
                            ++this.timer;
                        }
                        break;
                    }
                    this.setSequence(0 + this.direction);
                    if (this.timer > 15) {
                        this.timer = 0;
                        break;
                    }
                    ++this.timer;
                    break;
                }
                case 5: {
                    // Removal needs a positive timer, so a timer of 0 set when entering state 5
                    // leaves the actor in place.
                    if (this.timer <= 0 || !this.isSequenceEnd() || --this.timer != 0) break;
                    GameCanvas.removeActor(this);
                    break;
                }
                case 6: {
                    int playerTimer;
                    switch (this.animId) {
                        case 16: 
                        case 20: {
                            // Walks to a point 15104 to the right (facing 1) or left (facing 0) of
                            // player. On arrival it switches to sequence 69 or 70.
                            if (this.moveStraight(player.posX + (this.facing == 1 ? 15104 : -15104), player.posY, player.posZ, 2560, 8)) break;
                            this.setSequence(69 + this.facing);
                            break;
                        }
                        case 65: 
                        case 66: {
                            if (!this.isSequenceEnd()) break;
                            this.direction = this.facing == 0 ? 0 : 4;
                            this.setSoldierState(0);
                            break;
                        }
                        case 69: 
                        case 70: {
                            // While in 69/70 the actor is pinned to that side point every update.
                            // If player.timer drops to 0 or below, it plays 65/66 and then
                            // returns to state 0 facing direction 0 or 4. At 256 or above it dies
                            // with sequence 67/68. Values in between keep it held.
                            this.posX = player.posX + (this.facing == 1 ? 15104 : -15104);
                            this.posY = player.posY;
                            this.posZ = player.posZ;
                            playerTimer = player.timer;
                            if (player.timer <= 0) {
                                this.setSequence(65 + this.facing);
                                break;
                            }
                            if (playerTimer < 256) break;
                            this.health = 0;
                            this.setSoldierState(5);
                            this.setSequence(67 + this.facing);
                        }
                    }
                }
            }
        }
        // Removes a quarter of each speed per update (64/256), so 400 becomes 300, then 225. The
        // product is taken in long so large speeds cannot overflow int before the shift.
        this.velX -= (int)(((long)this.velX * 64L) >> 8);
        this.velY -= (int)(((long)this.velY * 64L) >> 8);
        if (this.velX < 4 && this.velX > -4) {
            this.velX = 0;
        }
        if (this.velY < 4 && this.velY > -4) {
            this.velY = 0;
        }
        this.posX += this.velX;
        this.posY += this.velY;
        // Recomputed after the position update so the clip box matches this update's position.
        this.computeClipBox();
    }

    // draws the actor's current sprite frame at its projected screen position, then
    // drawMarker() on any attached child. Skipped (visible=false) if the
    // clip test projectToScreenLimited fails.
    final void paintSoldier(Graphics g) {
        this.visible = this.projectToScreenLimited(GameCanvas.drawRange);
        if (this.visible) {
            // The sprite sheets are static and shared by every actor, so the palette index is set
            // just for this draw and put back to 0 after it. Otherwise the next actor drawn from
            // the same sheet would inherit this palette.
            Actor.sprites[this.spriteIndex].paletteIndex = this.paletteVariant;
            Actor.sprites[this.spriteIndex].drawLayerScaled(this.animId, this.animFrame, this.projectedScale, this.projectedScale, this.screenX, this.screenY, this.flags, 0);
            Actor.sprites[this.spriteIndex].paletteIndex = 0;
            if (this.child != null) {
                this.child.drawMarker();
            }
        }
    }

    /**
     * Enters a state and starts its sequence, which is offset by direction. States 1 and 6 have no
     * case here and keep the current sequence.
     */
    private void setGunnerState(int newState) {
        int seq = -1;
        switch (newState) {
            case 0: {
                seq = 0 + this.direction;
                this.timer = ResourceStore.randomRange(10, 20);
                break;
            }
            case 2: {
                seq = 16 + this.direction;
                break;
            }
            case 3: {
                // Chooses at random between sequence 20+direction and 24+direction.
                seq = 20 + this.direction + (ResourceStore.randomRange(0, 2) == 0 ? 0 : 4);
                this.timer = 0;
                break;
            }
            case 4: {
                seq = 32 + this.direction;
                break;
            }
            case 5: {
                seq = 36 + this.direction;
                // Bits 2 and 8 are added to this actor's itemFlags entry, leaving the other bits
                // intact.
                Actor.itemFlags[this.hitIndex] = (short)(Actor.itemFlags[this.hitIndex] | 2 | 8);
                // A timer of 0 (flag 8192) keeps the actor from being removed in state 5. When
                // player.kind is 23, the timer is forced to 2 whatever the flag says.
                this.timer = (this.flags & 8192) != 0 ? 0 : 30;
                if (player.kind == 23) {
                    this.timer = 2;
                }
                // The kill is counted in stats[0] only while scoring is enabled.
                if (!GameCanvas.cutsceneActive) {
                    GameCanvas.stats[0]++;
                    break;
                }
                break;
            }
            case 7: {
                seq = 40 + this.direction;
                this.flags |= 64;
                this.timer = 0;
                break;
            }
            case 8: {
                // Uses one fixed sequence and forces direction 3, whatever the previous direction
                // was.
                seq = 44;
                this.direction = 3;
            }
        }
        if (seq >= 0) {
            this.setSequence(seq);
        }
        this.state = newState;
    }

    final void updateGunner() {
        advanceFrame();
        if(child != null && child.advance())
            child = null;
        if(mode >= 0)
            return;
        if(state != 5) {
            updateTarget();
            if(health <= 0) {
                spawnEffect(posX + 0, posY - 256, posZ + 14848, 320, 0, true);
                setGunnerState(5);
            } else if(health < 20 && (flags & 0x10) != 0 && state != 7) {
                setGunnerState(7);
            }
        }
        switch(state) {
        case 0:
            if(target == null && targetIndex < 0) {
                if(timer <= 0 && hasFreeExit())
                    setGunnerState(1);
            } else {
                setGunnerState(2);
            }
            if(timer >= 0)
                timer--;
            break;

        case 1: {
            boolean engaged = target != null || targetIndex >= 0;
            if(direction != facing) {
                if(isSequenceEnd()) {
                    // the finished turn sequence tells which way the gun now points
                    switch(animId) {
                    case 8:
                    case 9:
                        facing = 1;
                        break;
                    case 10:
                    case 11:
                        facing = 3;
                        break;
                    case 12:
                    case 14:
                        facing = 2;
                        break;
                    case 13:
                    case 15:
                        facing = 0;
                        break;
                    default:
                        break;
                    }
                    if(facing != direction) {
                        // Picks the turn sequence that leads from the current facing toward
                        // direction. When no single turn applies, either way round is taken at
                        // random; for example, direction 0 with facing 2 plays 15 or 13.
                        int turnSeq = -1;
                        switch(direction) {
                        case 0:
                            switch(facing) {
                            case 1:
                                turnSeq = 15;
                                break;
                            case 3:
                                turnSeq = 13;
                                break;
                            default:
                                turnSeq = ResourceStore.randomRange(0, 2) == 0 ? 15 : 13;
                                break;
                            }
                            break;
                        case 1:
                            switch(facing) {
                            case 0:
                                turnSeq = 9;
                                break;
                            case 2:
                                turnSeq = 8;
                                break;
                            default:
                                turnSeq = ResourceStore.randomRange(0, 2) == 0 ? 8 : 9;
                                break;
                            }
                            break;
                        case 2:
                            switch(facing) {
                            case 1:
                                turnSeq = 14;
                                break;
                            case 3:
                                turnSeq = 12;
                                break;
                            default:
                                turnSeq = ResourceStore.randomRange(0, 2) == 0 ? 14 : 12;
                                break;
                            }
                            break;
                        case 3:
                            switch(facing) {
                            case 0:
                                turnSeq = 11;
                                break;
                            case 2:
                                turnSeq = 10;
                                break;
                            default:
                                turnSeq = ResourceStore.randomRange(0, 2) == 0 ? 10 : 11;
                                break;
                            }
                            break;
                        default:
                            break;
                        }
                        if(turnSeq >= 0) {
                            setSequence(turnSeq);
                            // A timer of -1 gives one waiting tick before a firing stance is
                            // chosen below.
                            timer = -1;
                        }
                    }
                }
                break;
            }
            if(moveAlongPath(angle, 4)) {
                if(burstLeft2 > 0) {
                    angle += angleStep;
                    burstLeft2--;
                }
                if(engaged) {
                    if(timer < 0) {
                        // Sequence ids come in blocks of four, one per direction, so animId -
                        // direction recovers the block base. 4 is the waiting pose, 20 and 24 are
                        // the two firing stances, and 28 is the stance that never shoots.
                        setSequence(4 + direction);
                        timer++;
                        if(timer == 0)
                            setSequence((ResourceStore.randomRange(0, 2) == 0 ? 20 : 24) + direction);
                        break;
                    }
                    if(timer < 8) {
                        // Below 60 health the base 20 stance switches to 28. Below 20 health the
                        // base 24 stance does too.
                        if(health < 60 && animId - direction == 20)
                            setSequence(28 + direction);
                        if(health < 20 && animId - direction == 24)
                            setSequence(28 + direction);
                        // One shot per odd frame, fired when the frame delay is zero. The 28 block
                        // is excluded.
                        if((animFrame % 2) == 1 && animTick == 0 && animId - direction != 28) {
                            shootAtTarget(animId - direction == 20 ? -8704 : 8704, 20992, 2560, 20, timer < 2 ? timer : 256, false);
                            timer++;
                        }
                        break;
                    }
                    setSequence(4 + direction);
                    // Eight shots end a burst. A random negative pause of up to about 30 ticks
                    // then counts back up to zero.
                    timer = -ResourceStore.randomRange(0, 30);
                    break;
                }
                setSequence(4 + direction);
                break;
            }
            direction = facing;
            if(engaged)
                setGunnerState(2);
            else
                setGunnerState(0);
            break;
        }

        case 2:
            if(isSequenceEnd())
                setGunnerState(3);
            break;

        case 3:
            // After eight shots the stance drops to the non-firing 28 block and the shot count
            // restarts.
            if(timer >= 8) {
                setSequence(28 + direction);
                timer = 0;
            }
            if(isSequenceEnd())
                setSequence((ResourceStore.randomRange(0, 2) == 0 ? 20 : 24) + direction);
            if(target == null && targetIndex < 0) {
                setGunnerState(4);
                break;
            }
            if(health < 60 && animId - direction == 20)
                setSequence(28 + direction);
            if(health < 20 && animId - direction == 24)
                setSequence(28 + direction);
            if((animFrame % 2) == 1 && animTick == 0 && animId - direction != 28) {
                int muzzleX = animId - direction == 20 ? -8704 : 8704;
                // Against a kind 8 target, once aggroTimer passes chargeLimit (half of it when the
                // target has flag 0x200), a kind 10 actor is sent instead of a normal shot and the
                // shared timer restarts.
                if(target != null && target.kind == 8
                        && ((target.flags & 0x200) == 0 && aggroTimer > chargeLimit || (target.flags & 0x200) != 0 && aggroTimer > chargeLimit >> 1)) {
                    aggroTimer = 0;
                    createActor(posX + muzzleX, posY, posZ + 20992, target.posX + ResourceStore.randomRange(-7680, 7680), player.posY + ResourceStore.randomRange(-1280, 0), target.posZ,
                            target, 10, 200, 256, false);
                    playEvent(10);
                } else {
                    shootAtTarget(muzzleX, 20992, 2560, 20, timer < 2 ? timer : 256, false);
                }
                timer++;
            }
            break;

        case 4:
            if(isSequenceEnd())
                setGunnerState(0);
            break;

        case 5:
            if(timer == 10)
                spawnFlash(posX + 0, posY - 256, posZ + 14848, 256, 16, 12);
            if(--timer == 0) {
                Actor rider = player;
                // A kind 20 player linked to this actor through hitIndex is released before
                // removal: global flag 2 is cleared, its link is reset and it moves to state 22.
                if(rider.kind == 20 && rider.hitIndex == hitIndex) {
                    globalFlags &= ~2;
                    rider.hitIndex = -1;
                    rider.setOnFootState(22);
                    GameCanvas.notifyEvent(6);
                }
                GameCanvas.removeActor(this);
                // Still reads this actor's own position after removeActor.
                spawnEffect(posX + 0, posY - 256, posZ + 14848, 256, 0, true);
            }
            break;

        case 7:
            if(timer > 0 && --timer == 0)
                setGunnerState(0);
            break;

        case 8:
            if(animFrame == 2)
                spawnEffect(posX + 0, posY - 256, posZ + 14848, 320, 0, true);
            if(isSequenceEnd()) {
                health = 0;
                setGunnerState(5);
            }
            break;

        default:
            break;
        }
        // damp the drift by a quarter each tick
        velX -= (int) (velX * 64L >> 8);
        velY -= (int) (velY * 64L >> 8);
        // A drift of less than 4 either way is cleared.
        if(velX < 4 && velX > -4)
            velX = 0;
        if(velY < 4 && velY > -4)
            velY = 0;
        posX += velX;
        posY += velY;
        computeClipBox();
        bounds[1] -= 40;
        if(state != 5) {
            // Subtraction binds before the shifts, giving half the box width times 256. For
            // example, a width of 40 gives 20 << 8 = 5120.
            int hw = bounds[2] - bounds[0] >> 1 << 8;
            setBoxRaw(posX - hw, posY, posZ - 2560, posX + hw, posY + 5120, posZ + 24576);
        }
    }

    final void paintGunner(Graphics g) {
        visible = projectToScreenLimited(GameCanvas.drawRange);
        if(visible) {
            // Palette 1 is used for all of state 5, and for state 8 from frame 3 on, which is the
            // frame after the hit spawned at frame 2.
            sprites[spriteIndex].paletteIndex = (state != 5 && (state != 8 || animFrame <= 2)) ? 0 : 1;
            // The layer at animId + 46 is drawn first, so the body drawn next covers it.
            sprites[spriteIndex].drawLayerScaled(animId + 32 + 13 + 1, animFrame, projectedScale, projectedScale, screenX, screenY, flags, 0);
            sprites[spriteIndex].drawLayerScaled(animId, animFrame, projectedScale, projectedScale, screenX, screenY, flags, 0);
            if(animId == 44)
                sprites[spriteIndex].drawLayerScaled(92, animFrame, projectedScale, projectedScale, screenX, screenY, flags, 0);
            if(child != null)
                child.drawMarker();
        }
    }

    private void setPendingState(int state) {
        int sequence = -1;
        switch(state) {
            default:
                break;

            case 5:
                int hopIndex = -1;
                int linkIndex = 0;
                do {
                    // Takes the first linked node with neither bit 1 nor bit 4 set and a type of
                    // 4. If there is none, the script advances instead of hopping.
                    if(linkIndex >= entryLinks[currentNode].length)
                        break;
                    if((unitFlags[entryLinks[currentNode][linkIndex]] & 1) == 0 && (unitFlags[entryLinks[currentNode][linkIndex]] & 4) == 0 && typeTable[entryLinks[currentNode][linkIndex]] == 4) {
                        hopIndex = linkIndex;
                        break;
                    }
                    linkIndex++;
                } while(true);
                if(hopIndex >= 0) {
                    sequence = 18;
                    nextNode = entryLinks[currentNode][hopIndex];
                    // One step per 10240 units of distance, at least one so the divisions below
                    // never divide by zero. For example, 30720 away gives 3 steps that each cover
                    // a third of the gap.
                    frameCount = distanceTo(targetXs[nextNode], targetYs[nextNode], targetZs[nextNode]) / 10240;
                    if(frameCount <= 0)
                        frameCount = 1;
                    velX = (targetXs[nextNode] - posX) / frameCount;
                    velY = (targetYs[nextNode] - posY) / frameCount;
                    velZ = (targetZs[nextNode] - posZ) / frameCount;
                    offsetY = 0;
                    lastTick = frameCount;
                } else {
                    advanceScript();
                }
                break;

            case 6:
                findTarget();
                sequence = 5;
                break;
        }
        if(sequence != -1)
            setSequence(sequence);
        // A negative runningScript cancels the pending mode, but the sequence chosen above still
        // plays.
        if(runningScript < 0)
            mode = -1;
        else
            mode = state;
    }

    private void setWalkerState(int state) {
        int sequence = -1;
        switch(state) {
        case 0:
            sequence = 0;
            timer = ResourceStore.randomRange(30, 50);
            break;

        case 2:
            sequence = 1;
            break;

        case 3:
            sequence = 4;
            timer = 0;
            break;

        case 4:
            sequence = 2;
            break;

        case 5:
            sequence = 17;
            freeSlot(hitIndex);
            hitIndex = -1;
            // Flag 0x2000 removes the death delay. A kind 0x17 player shortens it to 2 ticks
            // regardless of the flag.
            timer = (flags & 0x2000) == 0 ? 50 : 0;
            if(player.kind == 0x17)
                timer = 2;
            GameCanvas.stats[2]++;
            break;

        case 6:
            sequence = 13;
            // A defeated actor restarts from a fifth of its maximum. Health above zero is kept.
            if(health <= 0)
                health = maxEnergy / 5;
            break;

        case 7:
            sequence = 14;
            timer = 40;
            break;

        case 8:
            sequence = 15;
            break;

        default:
            break;
        }
        if(sequence >= 0)
            setSequence(sequence);
        this.state = state;
    }

    final void updateWalker() {
        advanceFrame();
        if((flags & 0x100000) != 0) {
        	advanceOverlayFrame();
        }
        if(child != null && child.advance())
            child = null;
        // While a mode is pending it replaces the state machine for this tick. Only computeClipBox
        // runs after it, and the hit box is left as it was.
        if(mode >= 0) {
            switch(mode) {
            case 5:
                animFrame = (short)(sprites[spriteIndex].frameCount(animId) - 1);
                posZ -= offsetY;
                // The sine index sweeps from (512 - 1024) & 0x7ff = 1536 on the first step, wraps
                // through 0 at the midpoint and reaches 512 on the last. The height is scaled by
                // lastTick / 3, so longer hops arc higher. The old offset was taken off above, so
                // posZ only ever carries the current one.
                offsetY = (ResourceStore.sineTable[(512 - (1024 * frameCount) / lastTick) & 0x7ff] * lastTick * 10240) / 30720;
                posZ += offsetY;
                posX += velX;
                posY += velY;
                posZ += velZ;
                // The post-decrement lets the hop run one more step after frameCount reaches zero.
                // On landing, the bit 4 mark moves from the old node to the new one, and
                // setPendingState never picks a node carrying that mark.
                if(frameCount-- <= 0) {
                    unitFlags[currentNode] &= -5;
                    currentNode = nextNode;
                    unitFlags[currentNode] |= 4;
                    if(entryScripts[currentNode] != -1)
                        startScript(entryScripts[currentNode] & 0xff);
                    mode = -1;
                }
                break;

            case 10:
                if(timer > 0) {
                    if(isSequenceEnd()) {
                        timer--;
                        if(timer == 0)
                            advanceScript();
                    }
                }
                break;

            case 6:
                // Fires once per tick while the timer was still non-negative before the decrement,
                // so a timer of 3 gives 4 shots before the script advances.
                if(timer-- >= 0) {
                    // A target slot takes precedence over an actor target.
                    if(targetIndex >= 0)
                        target = null;
                    if(targetIndex >= 0 || target != null) {
                        int px = posX;
                        int py = posY;
                        int pz = posZ;
                        int bx;
                        int by;
                        int bz;
                        int spread;
                        if(target != null) {
                            // Aim points scatter by up to 2560 on x and z, and spread adds a
                            // further z offset.
                            bx = target.posX + ResourceStore.randomRange(-2560, 2560) + getLiftBias(target);
                            by = target.posY + 256;
                            bz = target.posZ + ResourceStore.randomRange(-2560, 2560);
                            spread = getCollisionRadius(target);
                        } else {
                            bx = targetXs[targetIndex] + ResourceStore.randomRange(-2560, 2560);
                            by = targetYs[targetIndex];
                            bz = targetZs[targetIndex];
                            spread = ResourceStore.randomRange(-2560, 2560);
                        }
                        createActor(px - 3584, py, pz + 14080, bx, by, bz + spread, target, 8, 200, 256, false);
                        playEvent(8);
                    }
                } else {
                    advanceScript();
                }
                break;

            default:
                break;
            }
            computeClipBox();
            if(runningScript < 0)
                mode = -1;
            return;
        }

        // With flag 0x200000, the platform's velocity moves both this actor and its current node's
        // stored point. The platform is then looked up again at the new position.
        if((flags & 0x200000) != 0) {
            if(platform == null)
                platform = findObjectAt(posX, posY, posZ, 25600);
            if(platform != null) {
                posX += platform.velX;
                posY += platform.velY;
                posZ += platform.velZ;
                targetXs[currentNode] += platform.velX;
                targetYs[currentNode] += platform.velY;
                targetZs[currentNode] += platform.velZ;
            }
            platform = findObjectAt(posX, posY, posZ, 25600);
        } else {
            platform = null;
        }
        switch(state) {
        case 5:
            break;

        default:
            updateTarget();
            // Flag 0x1000 sends the actor into recovery once health falls below a fifth of its
            // maximum, e.g. under 20 of 100. States 6 and 7 are excluded so recovery is not
            // restarted.
            if((flags & 0x1000) != 0 && health < maxEnergy / 5 && state != 6 && state != 7) {
                setWalkerState(6);
                break;
            }
            if(health <= 0) {
                spawnEffect(posX + 0, posY - 256, posZ + (928 << 4), 320, 0, true);
                setWalkerState(5);
            }
            break;
        }
        switch(state) {
        case 0:
            if(target == null && targetIndex < 0) {
                if(timer <= 0) {
                    setWalkerState(1);
                }
            } else {
                setWalkerState(2);
            }
            if(timer >= 0)
                timer--;
            break;

        case 1:
            boolean w = target != null || targetIndex >= 0;
            if(moveAlongPath(angle, 4)) {
                if(burstLeft2 > 0) {
                    angle += angleStep;
                    burstLeft2--;
                }
                if(w) {
                    if(timer < 0) {
                        // Directions 0 and 2 have their own ids; every other direction shares 7
                        // for waiting and 10 for firing.
                        if(direction == 0)
                            animId = 9;
                        else if(direction == 2)
                            animId = 8;
                        else
                            animId = 7;
                        timer++;
                    } else if(timer < 8) {
                        if(direction == 0)
                            animId = 12;
                        else if(direction == 2)
                            animId = 11;
                        else
                            animId = 10;
                        if((animFrame % 2) == 1 && animTick == 0) {
                            shootAtTarget(-3584, 14080, 2560, 20, timer < 2 ? timer : 192, false);
                            timer++;
                        }
                    } else {
                        if(direction == 0)
                            animId = 9;
                        else if(direction == 2)
                            animId = 8;
                        else
                            animId = 7;
                        timer = -ResourceStore.randomRange(0, 30);
                    }
                } else if(direction == 0)
                    animId = 9;
                else if(direction == 2)
                    animId = 8;
                else
                    animId = 7;
            } else {
                if(w)
                    setShooterState(2);
                else
                    setShooterState(0);
            }
            break;

        case 2:
            if(isSequenceEnd())
                setWalkerState(3);
            break;

        case 3:
            if(isSequenceEnd()) {
                // If the target is lost during sequence 4, sequence 6 plays first. State 4 follows
                // only once the current sequence ends.
                if(animId == 4) {
                    setSequence(6);
                } else
                if(target != null || targetIndex >= 0) {
                    setSequence(4);
                    timer = 0;
                }
            }
            if(target == null && targetIndex < 0) {
                if(animId == 4) {
                    setSequence(6);
                    break;
                }
                if(isSequenceEnd())
                    setWalkerState(4);
                break;
            }
            // Sequence 4 fires on odd frames while the frame delay is zero.
            if(animId == 4 && (animFrame % 2) == 1 && animTick == 0) {
                shootAtTarget(-3584, 14080, 2560, 20, 192, false);
            }
            break;

        case 4:
            if(isSequenceEnd())
                setWalkerState(0);
            break;

        case 5:
            timer--;
            if(timer <= 0)
                GameCanvas.removeActor(this);
            break;

        case 6:
            if(isSequenceEnd())
                setWalkerState(7);
            break;

        case 7:
            timer--;
            if(timer <= 0) {
                health = maxEnergy;
                setWalkerState(8);
            } else {
                // Each tick adds 4/5 of maxEnergy spread over the 40 ticks set for state 7, e.g. 2
                // per tick for 100. The assignment above fills any shortfall left by integer
                // division.
                health += (maxEnergy * 4) / 5 / 40;
            }
            break;

        case 8:
            if(animFrame == 0)
                setWalkerState(0);
            break;

        default:
            break;
        }
        computeClipBox();
        if(state != 5) {
            int hw = bounds[2] - bounds[0] >> 1 << 8;
            setBoxRaw(posX - hw, posY, posZ - 2560, posX + hw, posY + 5120, posZ + 22272);
        }
    }

    final void paintWalker(Graphics g) {
        visible = projectToScreenLimited(GameCanvas.drawRange);
        if(visible) {
            sprites[spriteIndex].drawLayerScaled(animId, animFrame, projectedScale, projectedScale, screenX, screenY, flags, 0);
            
            if((flags & 0x100000) != 0) {
            	 sprites[overlaySprite].drawLayerScaled(overlayAnim, overlayFrame, projectedScale, projectedScale, screenX, screenY, flags, 0);
            }
            if(child != null)
                child.drawMarker();
        }
    }

    private void findTarget() {
        target = null;
        int d;
        // The player is taken only within sightRange distance, while this actor's screen point lies
        // strictly inside 400 by 240, and, unless kind is 108, while the player's y is smaller.
        if((d = distance(player)) < sightRange && (isFree() || targetIndex < 0) && (kind == 108 || posY > player.posY) && screenX > 0 && screenX < GameCanvas.WIDTH && screenY > 0 && screenY < GameCanvas.HEIGHT) {
            target = player;
            if(isFree()) {
                // All three anchor values at zero mean no anchor yet, so an anchor exactly at the
                // origin is replaced rather than averaged.
                if(anchorX == 0 && anchorY == 0 && anchorZ == 0) {
                    anchorX = target.posX;
                    anchorY = target.posY;
                    anchorZ = target.posZ;
                } else {
                    // Addition binds before the shift, so the anchor moves halfway toward the
                    // target: 1000 and 3000 give 2000.
                    anchorX = target.posX + anchorX >> 1;
                    anchorY = target.posY + anchorY >> 1;
                    anchorZ = target.posZ + anchorZ >> 1;
                }
                aggroTimer = 0;
            } else if(target.hitIndex >= 0 && (globalFlags & 0x2) != 0) {
                if(anchorX == 0 && anchorY == 0) {
                    anchorX = target.posX;
                    anchorZ = target.posZ;
                }
                anchorY = target.posY;
                target = actors[target.hitIndex];
            }
        }
        // Without a target the anchor is cleared, so the next target starts a fresh one.
        if(target == null){
            anchorX = anchorY = anchorZ = 0;
        }
        targetIndex = findFreeTargetPoint();
    }

    private void setShooterState(int newState) {
        int sequence = -1;
        switch(newState) {
        case 0:
            sequence = 0;
            timer = ResourceStore.randomRange(30, 50);
            break;

        case 1:
            // Sets its sequence directly, so sequence stays -1 and no second setSequence follows.
            setSequence(12);
            timer = 0;
            break;

        case 2:
            sequence = 1;
            break;

        case 3:
            sequence = 4;
            timer = 0;
            break;

        case 4:
            sequence = 2;
            break;

        case 5:
            // Coming from state 8 the current sequence is kept; otherwise flag 0x40 picks 29 over
            // 28.
            if(state != 8) {
                sequence = (flags & 0x40) == 0 ? 28 : 29;
            } else {
                sequence = -1;
            }
            freeSlot(hitIndex);
            hitIndex = -1;
            if((flags & 0x2000) == 0) {
            	timer = 50;
            }else{
            	timer = 0;
            }
            if(player.kind == 0x17) {
                timer = 2;
            }
            // This counter only counts while not muted.
            if(!GameCanvas.cutsceneActive){
            	GameCanvas.stats[1]++;
            }
            break;

        case 6:
            sequence = 25;
            break;

        case 7:
            sequence = 30;
            break;

        case 8:
            sequence = 24;
            health = 0;
            break;

        case 9:
            sequence = 0;
            timer = 2;
            break;

        default:
            break;
        }
        if(sequence >= 0){
            setSequence(sequence);
        }
        state = newState;
    }

    /**
     * One frame for a ground shooter: scripted mode, death and low-health checks, the state
     * machine, drag, then collision.
     */
    final void updateShooter() {
        advanceFrame();
        if (child != null && child.advance()) {
            child = null;
        }

        if (mode >= 0) {
            switch(mode) {
                case 10:
                    // No break: after the script step, case 10 also runs the runningScript check
                    // and clip update of the default case.
                    if (timer > 0 && isSequenceEnd() && --timer == 0) {
                        advanceScript();
                    }
                default:
                    if (runningScript < 0) {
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
                        setShooterState(5);
                    } else {
                        setShooterState(8);
                    }
                } else if ((player.kind == 20 || player.kind == 22) && health <= 50 && (flags & 512) == 0 && !needsRedraw) {
                    // 153 out of 256 is about a 60% chance, rolled only once because needsRedraw is
                    // set below either way.
                    if ((flags & 16384) != 0 && ResourceStore.randomRange(0, 256) < 153) {
                        // The effect sits 7680 lower than the death effect (14848 - 30720 / 4 =
                        // 7168 above posZ).
                        spawnEffect(posX, posY - 256, posZ + 14848 - 30720 / 4, 256, 0, true);
                        setShooterState(6);
                    }

                    needsRedraw = true;
                }
            }

            switch(state) {
                case 0:
                    if (target == null && targetIndex < 0) {
                        if (timer <= 0) {
                            if (!hasFreeExit()) {
                                timer = ResourceStore.randomRange(30, 50);
                            } else {
                                setShooterState(1);
                            }
                        }
                    } else {
                        setShooterState(2);
                    }

                    if (timer >= 0) {
                        --timer;
                    }
                    break;
                case 1:
                    boolean hasTarget = true;
                    if (target == null && targetIndex < 0) {
                        hasTarget = false;
                    }

                    if (moveAlongPath(angle, 8)) {
                        if (burstLeft2 > 0) {
                            angle += angleStep;
                            --burstLeft2;
                        }

                        if (hasTarget) {
                            if (timer >= 0) {
                                if (timer < 8) {
                                    animId = (short)(14 + direction);
                                    if (animFrame % 2 == 1 && animTick == 0) {
                                        // The first two shots pass their own index (0 or 1) in
                                        // place of 192.
                                        shootAtTarget(-3584, 14080, 2560, 20, timer < 2 ? timer : 192, false);
                                        ++timer;
                                    }
                                } else {
                                    animId = (short)(6 + direction);
                                    // After 8 shots, a negative timer counts back up to 0 as a
                                    // random pause of 0 to 30 frames.
                                    timer = -ResourceStore.randomRange(0, 30);
                                }
                            } else {
                                animId = (short)(6 + direction);
                                ++timer;
                            }
                        } else {
                            animId = (short)(6 + direction);
                        }
                    } else if (hasTarget) {
                        setShooterState(2);
                    } else {
                        setShooterState(0);
                    }
                    break;
                case 2:
                    if (isSequenceEnd()) {
                        setShooterState(3);
                    }
                    break;
                case 3:
                    if (target == null && targetIndex < 0) {
                        setShooterState(4);
                        break;
                    }

                    if (isSequenceEnd() && timer >= 7) {
                        // 768 of 1024 gives a 75% chance of an attack sequence once the last
                        // sequence ends and at least 7 shots have gone.
                        if (animId == 3 && (target != null || targetIndex >= 0) && ResourceStore.randomRange(0, 1024) < 768) {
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

                    if (animId == 4 && animFrame == 0 && animTick == 0) {
                        shootAtTarget(-3584, 14080, 2560, 20, timer < 2 ? timer : 192, false);
                        ++timer;
                    } else if (animId == 5 && animFrame % 2 == 1 && animTick == 0) {
                        // The charge shot is allowed when aggroTimer passes chargeLimit, or half
                        // of it if the target has flag 512. Resetting aggroTimer makes it shared
                        // between all actors.
                        if (target != null && target.kind == 8 && (((target.flags & 512) == 0 && aggroTimer > chargeLimit) || ((target.flags & 512) != 0 && aggroTimer > chargeLimit >> 1))) {
                            aggroTimer = 0;
                            createActor(posX - 3584, posY, posZ + 14080, target.posX + ResourceStore.randomRange(-7680, 7680), player.posY + ResourceStore.randomRange(-1280, 0), target.posZ, target, 10, 200, 256, false);
                            playEvent(10);
                        } else {
                            int num = anchorX;
                            // Over odd frames 1, 3, 5, 7 this gives offsets 1, 0, -1, 2, sweeping
                            // shots sideways by a fraction of the Y gap to the anchor (gap / 16
                            // per step).
                            z = 2 - (animFrame + 1 >> 1) % 4;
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
                        setShooterState(0);
                    }
                    break;
                case 5:
                    if (timer > 0 && isSequenceEnd() && --timer == 0) {
                        GameCanvas.removeActor(this);
                    }
                    break;
                case 6:
                    if (isSequenceEnd()) {
                        setShooterState(7);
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
                            impact.init(player, 1, ResourceStore.randomRange(14, 15), player.posX, player.posY, player.posZ);
                        } else {
                            impact.init(player, 35, ResourceStore.randomRange(16, 17), player.posX, player.posY, player.posZ);
                        }

                        spawnEffect(posX, posY, posZ + 2560, fixedScale, 0, true);
                        GameCanvas.removeActor(this);
                    }
                    break;
                case 8:
                    if (isSequenceEnd()) {
                        setShooterState(5);
                    }
                    break;
                case 9:
                    if (timer <= 0) {
                        if (hasFreeExit()) {
                            setShooterState(1);
                        } else if (target == null && targetIndex < 0) {
                            setShooterState(0);
                        } else {
                            setShooterState(2);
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
            // A speed of less than 4 either way becomes 0.
            if (velX < 4 && velX > -4) {
                velX = 0;
            }

            if (velY < 4 && velY > -4) {
                velY = 0;
            }

            posX += velX;
            posY += velY;
            computeClipBox();
            if (state != 5 && state != 7) {
                // Half the sprite bounds width in fixed point: a width of 20 gives 10 << 8 = 2560.
                i = bounds[2] - bounds[0] >> 1 << 8;
                setBoxRaw(posX - i, posY, posZ - 2560, posX + i, posY + 5120, posZ + 22272);
            }
        }
    }

    final void paintShooter(Graphics graphics) {
        visible = projectToScreenLimited(GameCanvas.drawRange);
        // paletteIndex is set even when the actor is off screen: 1 when dying or dead without flag
        // 64, else 0.
        sprites[spriteIndex].paletteIndex = state != 5 && (health > 0 || (flags & 64) != 0) ? 0 : 1;
        if (visible) {
            sprites[spriteIndex].drawLayerScaled(animId, animFrame, projectedScale, projectedScale, screenX, screenY, flags, 0);
            if (child != null) {
                child.drawMarker();
            }

        }
    }

    private void setTwinGunState(int newState) {
        state = newState;
        int sequence = -1;
        switch(state) {
            case 0:
                sequence = 0;
                break;
            case 1:
                sequence = ResourceStore.randomRange(0, 2) == 0 ? 1 : 2;
                timer = 0;
                break;
            case 2:
                sequence = 4;
                // Sets bits 2 and 8 of this actor's item slot.
                itemFlags[hitIndex] |= 0xa;
                timer = (flags & 8192) == 0 ? 200 : 0;
                if (!GameCanvas.cutsceneActive) {
                    ++GameCanvas.stats[3];
                }
        }

        if (sequence >= 0) {
            setSequence(sequence);
        }

    }

    /**
     * One frame for a stationary twin-gun attacker; state 2 is its dying countdown.
     */
    final void updateTwinGun() {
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
            setTwinGunState(2);
        }

        switch(state) {
            case 0:
                if (target != null || targetIndex >= 0) {
                    setTwinGunState(1);
                }
                break;
            case 1:
                if (isSequenceEnd()) {
                    setSequence(3);
                }

                i = 8704;
                if (target == null && targetIndex < 0) {
                    setTwinGunState(0);
                    break;
                } else {
                    if (animId != 0) {
                        // Shots wrap every 8, so only shots 0 and 1 of each round pass their index
                        // in place of 256.
                        if (timer == 8) {
                            timer = 0;
                        }

                        // Odd frames fire from the left offset, even frames from the right.
                        if (animFrame % 2 == 1 && animTick == 0) {
                            shootAtTarget(-i, 24576, 1792, 20, timer < 2 ? timer : 256, false);
                        }

                        if (animFrame % 2 == 0 && animTick == 0) {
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
                        playerActor.setOnFootState(0);
                        GameCanvas.followActor(playerActor, 5);
                        playerActor.applyDamage(100, this);
                        GameCanvas.notifyEvent(6);
                    }

                    GameCanvas.removeActor(this);
                    spawnEffect(posX, posY - 256, posZ + 22784, fixedScale, 0, true);
                }
        }

        computeClipBox();
    }

    final void paintTwinGun(Graphics graphics) {
        visible = projectToScreenLimited(GameCanvas.drawRange);
        if (visible) {
            // paletteIndex 1 while dying, 2 with flag 1024, otherwise 0.
            sprites[spriteIndex].paletteIndex = state == 2 ? 1 : ((flags & 1024) == 0 ? 0 : 2);
            sprites[spriteIndex].drawLayerScaled(animId, animFrame, projectedScale, projectedScale, screenX, screenY, flags, 0);
            if (child != null) {
                child.drawMarker();
            }

        }
    }

    /**
     * Enters a flying-unit state and starts its sequence. The state field is written last.
     */
    private void setHoverState(int state) {
        int seq = -1;
        switch(state) {
            case 0:
                seq = 0;
                timer = ResourceStore.randomRange(0, 0);
                // From here velX and velZ are not velocities: the upper bits hold the hover centre
                // (posX, posZ) and the low four bits a random step selector. posX and posZ must
                // fit in 27 signed bits or the shift overflows.
                velX = (posX << 4) + ResourceStore.randomRange(0, 15);
                velZ = (posZ << 4) + ResourceStore.randomRange(0, 15);
                break;
            case 1:
                int length = entryLinks[currentNode].length;
                int cnt = 0;

                for(int k = 0; k < length; ++k) {
                    if ((unitFlags[entryLinks[currentNode][k]] & 5) == 0 && typeTable[entryLinks[currentNode][k]] == 4) {
                        ++cnt;
                    }
                }

                if (cnt > 0) {
                    int pick = ResourceStore.randomRange(0, cnt);

                    int i;
                    // Walks to the pick-th entry that passes the same test as the count. Each
                    // round skips failing entries, then lands on the next match. For [fail, pass,
                    // pass] and pick 1, i ends at 2. pick must be below cnt or the scan runs past
                    // the array.
                    for(i = -1; pick >= 0; ++i) {
                        while((unitFlags[entryLinks[currentNode][i + 1]] & 5) != 0 || typeTable[entryLinks[currentNode][i + 1]] != 4) {
                            ++i;
                        }

                        --pick;
                    }

                    nextNode = entryLinks[currentNode][i];
                    // Close in X and Y but far apart in Z is treated as a vertical move (direction
                    // -1, sequence 0) rather than a compass heading.
                    if (Math.abs(targetXs[nextNode] - posX) < 7680 && Math.abs(targetYs[nextNode] - posY) < 7680 && Math.abs(targetZs[nextNode] - posZ) > 12800) {
                        direction = -1;
                    } else {
                        this.setHeading(targetXs[nextNode] - posX, targetYs[nextNode] - posY, 4);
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
                this.setHoverState(0);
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
                velX = (posX << 4) + ResourceStore.randomRange(0, 15);
                velZ = (posZ << 4) + ResourceStore.randomRange(0, 15);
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
                prevZ = maxSurfaceAt(posX, posY, posZ, 256);
                // -2560000 means no ground was found, so the player's height is used as the floor.
                if (prevZ == -2560000) {
                    prevZ = player.posZ;
                }

                if (!GameCanvas.cutsceneActive) {
                    ++GameCanvas.stats[4];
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
    final void updateHover() {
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
                    if (runningScript < 0) {
                        mode = -1;
                    }

                    computeClipBox();
            }
        } else {
            int i;
            if (state != 8) {
                updateTarget();
                if (health <= 0 && state != 7) {
                    i = 0;
                    int effectType = 1;
                    spawnEffect(posX, posY - 256, posZ + 2560, 320, effectType, true);
                    setHoverState(7);
                }
            }

            switch(state) {
                case 0: {
                    if (target == null && targetIndex < 0) {
                        if (timer <= 0) {
                            setHoverState(1);
                        }
                    } else {
                        setHoverState(4);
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
                        setHoverState(2);
                    }
                    break;
                case 2:
                    if ((flags & 0x8000) == 0 && (target != null || targetIndex >= 0)) {
                        setHoverState(4);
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
                        if (animFrame == 0) {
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
                        setHoverState(3);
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

                    if (target != null || targetIndex >= 0) {
                        // Fires up to 8 paired volleys from ±2304. Once timer reaches 8 it resets,
                        // costing one frame.
                        if (animFrame % 2 == 0 && animTick == 0 && timer < 8) {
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
                        setHoverState(0);
                    }
                    break;
                case 4:
                    if (isSequenceEnd()) {
                        setHoverState(5);
                    }
                    break;
                case 5:
                    if (target == null && targetIndex < 0) {
                        setHoverState(6);
                    } else {
                        // At each loop start the sequence cycles 4 → 0 → 3 → 5, and only sequence
                        // 5 fires.
                        if (animFrame == 0) {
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

                        if (animId == 5 && animFrame % 2 == 0 && animTick == 0 && timer < 8) {
                            if (target != null && target.kind == 8 && (((target.flags & 512) == 0 && aggroTimer > chargeLimit) || ((target.flags & 512) != 0 && aggroTimer > chargeLimit >> 1))) {
                                aggroTimer = 0;
                                createActor(posX + 2304, posY, posZ + 0, target.posX + ResourceStore.randomRange(-7680, 7680), player.posY + ResourceStore.randomRange(-1280, 0), target.posZ, target, 10, 200, 256, false);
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
                        setHoverState(0);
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
                            setHoverState(8);
                        }
                    }
                    break;
                case 8:
                    if (timer > 0 && isSequenceEnd() && --timer == 0) {
                        GameCanvas.removeActor(this);
                    }
            }

            computeClipBox();
        }
    }

    /**
     * Places the actor at phase + 1 of period equal steps on a circle around
     * targetXs/Ys/Zs[spawnIndex].
     */
    private void placeInOrbit(int radius, int period, int phase) {
        // The division happens first, so period 3 gives steps of 682, and a period above 2048
        // places every phase at angle 0. Period 0 throws.
        int angle = 2048 / period * (phase + 1);
        int scaledRadius = radius / 8;
        offsetX = ResourceStore.sineTable[angle & 2047] * scaledRadius >> 3;
        offsetY = 0;
        // 512 is a quarter turn of the 2048-entry table, so this reads the cosine; the orbit lies
        // in the X-Z plane around the current tile.
        offsetZ = ResourceStore.sineTable[512 - angle & 2047] * scaledRadius >> 3;
        posX = targetXs[spawnIndex] + offsetX;
        posY = targetYs[spawnIndex] + offsetY;
        posZ = targetZs[spawnIndex] + offsetZ;
    }

    final void paintHover(Graphics graphics) {
        visible = projectToScreenLimited(GameCanvas.drawRange);
        if (visible) {
            sprites[spriteIndex].drawLayerScaled(animId, animFrame, projectedScale, projectedScale, screenX, screenY, flags, 0);
            if (child != null) {
                child.drawMarker();
            }

        }
    }

    /**
     * Maps a state number to its animation, timer reload and bit 0x1000 of itemFlags[hitIndex],
     * then stores the state. States 5 and 3 index itemFlags without checking, so hitIndex must be
     * 0 or more when entering them; states 10 and 8 check first.
     */
    private void setHazardState(final int newState) {
        int sequence = -1;
        switch (newState) {
            case 0:
                sequence = 7;
                break;
            case 1:
                sequence = 8;
                break;
            case 6:
                sequence = 1;
                break;
            case 5:
                sequence = 2;
                // A timer of -2 is a hold marker. States 2, 5 and 10 in updateHazard never count
                // it down, so it is left as it is rather than reloaded.
                if (timer != -2) timer = params[2];
                itemFlags[hitIndex] |= 0x1000;
                break;
            case 4:
                sequence = 3;
                break;
            case 3:
                sequence = 0;
                timer = params[3];
                // -4097 is ~0x1000, so this clears only the bit that state 5 sets.
                itemFlags[hitIndex] &= -4097;
                break;
            case 9:
            case 11:
                // Bit 0x2 of the current tile's unitFlags chooses between two animation sets;
                // states 9, 11 and 10 all pick from the same pair.
                sequence = ((unitFlags[spawnIndex] & 0x2) != 0) ? 1 : 3;
                break;
            case 10:
                sequence = ((unitFlags[spawnIndex] & 0x2) != 0) ? 0 : 2;
                if (timer != -2) timer = params[2];
                if (hitIndex >= 0) itemFlags[hitIndex] |= 0x1000;
                break;
            case 2:
                sequence = 0;
                break;
            case 7:
                // An animId of -1 stops advanceFrame in updateHazard and skips drawing in
                // paintHazard.
                animId = -1;
                break;
            case 8:
                animId = -1;
                timer = params[3];
                if (hitIndex >= 0) itemFlags[hitIndex] &= -4097;
                break;
        }
        // anim stays -1 for unlisted states and for 7 and 8, so the current sequence is kept.
        if (sequence >= 0) this.setSequence(sequence);
        state = newState;
    }

    /**
     * Runs two loops. One goes 3 to 6 on a timer, 6 to 5 when the frame wraps, 5 to 4 on a timer,
     * and 4 back to 3 on a wrap. The other goes 7 to 10, 10 to 9, 9 to 8, 8 to 11 and 11 back to
     * 10. State 1 ends the actor, and state 2 feeds into the first loop.
     */
    final void updateHazard() {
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
                    int baseDamage = ((globalFlags & 0x80000) != 0) ? Actor.player.health : 200;
                    int damage = baseDamage * (100 + GameCanvas.difficulty * 10) / 100;
                    player.applyDamage(damage, boss);
                    if (player.kind == 20) {
                        pl.init(player, 1, ResourceStore
                                .randomRange(14, 15), player.posX, player.posY, player.posZ);
                    } else if (player.kind == 22) {
                        pl.init(player, 35, ResourceStore
                                .randomRange(16, 17), player.posX, player.posY, player.posZ);
                    }
                    // The effect is spawned before removeActor, while the position fields still
                    // describe this actor.
                    spawnEffect(posX, posY, posZ + 2560, fixedScale, 0, true);
                    GameCanvas.removeActor(this);
                }
                return;
            case 3:
                --timer;
                if (timer <= 0) {
                    setHazardState(6);
                }
                return;
            case 2:
                // The && short-circuits, so a timer of -2 is never decremented.
                if (timer != -2 && --timer <= 0) {
                    // params[2] and params[3] are the reload values used by setHazardState, so
                    // these adjusted values feed every later hold.
                    params[2] -= sprites[spriteIndex].randomOffset(3);
                    params[3] -= sprites[spriteIndex].randomOffset(1);
                    setHazardState(5);
                }
                return;
            case 5:
                if (timer != -2) {
                    --timer;
                    if (timer <= 0) {
                        setHazardState(4);
                    }
                }
                return;
            case 6:
                // animFrame returning to 0 is taken as the sequence having wrapped; the state
                // only moves on then.
                if (animFrame == 0) {
                    setHazardState(5);
                }
                return;
            case 7:
                --timer;
                if (timer <= 0) {
                    setHazardState(10);
                }
                return;
            case 8:
                --timer;
                if (timer <= 0) {
                    setHazardState(11);
                }
                return;
            case 4:
                if (animFrame == 0) {
                    setHazardState(3);
                }
                return;
            case 9:
                if (animFrame == 0) {
                    setHazardState(8);
                }
                return;
            case 10:
                if (timer != -2) {
                    --timer;
                    if (timer <= 0) {
                        setHazardState(9);
                    }
                }
                return;
            case 11:
                if (animFrame == 0) {
                    setHazardState(10);
                }
                return;
        }
    }

    final void paintHazard() {
        // Sprite sheet 50 is never drawn, and visible is left unchanged for it.
        if (spriteIndex == 50) {
            return;
        }
        visible = projectToScreen();
        if (visible && animId >= 0 && spriteIndex >= 0) {
            sprites[spriteIndex].drawLayerScaled(animId, animFrame, projectedScale, projectedScale,
                    screenX, screenY, flags, 0);
        }
    }

    private void setChaserState(final int newState) {
        int sequence = -1;
        switch (newState) {
            case 3:
                // Direction 1 means the player is to the right. velX is then negative, so the
                // knock-back carries the actor away from the player.
                direction = ((player.posX > posX) ? 1 : 0);
                velX = ((direction == 0) ? 2560 : -2560);
                angle += 1280;
                sequence = ((direction == 0) ? 21 : 19);
                break;
            case 5:
                setSequence(10);
                // When flag 0x2000 is clear, state 5 counts 30 ticks before removing the actor.
                timer = (((flags & 0x2000) == 0x0) ? 30 : 0);
                if (!GameCanvas.cutsceneActive)
                    GameCanvas.stats[5]++;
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
                sequence = 10;
                spawnEffect(posX, posY, posZ, 256, 0, true);
                break;
            case 0:
                sequence = 12;
                // Clears bits 0x100000 and 0x200000 together.
                globalFlags &= ~0x300000;
                break;
            case 1:
                resetFrame();
                break;
        }
        if (sequence >= 0) this.setSequence(sequence);
        state = newState;
    }

    final void updateChaser() {
        advanceFrame();
        if (child != null) {
            if (child.advance()) {
                child = null;
            }
        }
        // While mode is 0 or more, the state machine is skipped; only mode 10 does anything. A
        // negative runningScript hands control back.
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
            if (runningScript < 0) {
                mode = -1;
            }
            return;
        }
        // State 5 is the dying countdown and is never re-entered. State 4 skips target refresh but
        // still falls into state 5 once its health reaches 0.
        if (state != 5) {
            if (state != 4) {
                updateTarget();
            }
            if (health <= 0) {
                spawnEffect(posX, posY - 256, posZ + 6400, 0x140,
                        23, true);
                setChaserState(5);
            }
        }
        switch (state) {
            case 0:
                setChaserState(1);
                if (timer >= 0) --timer;
                break;
            case 3:
                posX += velX;
                posY += velY;
                posZ = maxSurfaceAt(posX, posY, posZ, 24320);
                // The first pass of 21 or 19 halves velX and plays the follow-up sequence 22 or
                // 20; when that wraps, the actor returns to state 1.
                if ((animId == 21 || animId == 19) && animFrame == 0) {
                    velX >>= 1;
                    setSequence((direction == 0) ? 22 : 20);
                } else if (animFrame == 0) {
                    setChaserState(1);
                }
                break;
            case 4:
                --timer;
                // setChaserState(4) set the timer to 6, so health hits 0 after six ticks and the
                // next tick enters state 5.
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
                    setChaserState(0);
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
                    if (!GameCanvas.cutsceneActive && burstLeft2 <= 0) {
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
                            setChaserState(4);
                        } else {
                            setChaserState(3);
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
                    if (!shoot || animFrame % 2 != 0 || animTick != 0) {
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
                    GameCanvas.removeActor(this);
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

    final void paintChaser(final Graphics g) {
        visible = projectToScreenLimited(GameCanvas.drawRange);
        if (visible) {
            sprites[spriteIndex].drawLayerScaled(animId, animFrame, projectedScale, projectedScale, screenX, screenY, flags,
                    0);
            // overlaySprite defaults to -1, so it must be set to a valid sheet before states 3 and
            // 4 are drawn.
            if (state == 3 || state == 4) {
                advanceOverlayFrame();
                sprites[overlaySprite].drawLayerScaled(overlayAnim, overlayFrame, projectedScale, projectedScale, screenX, screenY,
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
    private void setBossState(final int newState) {
        int sequence = -1;
        switch (newState) {
            case 0:
                sequence = 0;
                timer = ResourceStore.randomRange(10, 20);
                break;
            case 2:
                if (player.kind == 24) {
                    sequence = -1;
                    timer = 20;
                    leader = this;
                    break;
                }
                if (health < 400) {
                    this.setBossState(6);
                    return;
                }
                this.setBossState(3);
                return;
            case 3:
                sequence = ((ResourceStore.randomRange(0, 2) != 0) ? 7 : 4);
                timer = 0;
                break;
            case 4:
                this.setBossState(0);
                return;
            case 5:
                sequence = 16;
                // When flag 0x2000 is clear, the actor waits 500 ticks before removal.
                timer = (((flags & 0x2000) == 0x0) ? 500 : 0);
                break;
            case 6:
                sequence = 11;
                timer = 0;
                break;
        }
        if (sequence >= 0) this.setSequence(sequence);
        state = newState;
    }

    final void updateBoss() {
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
            updateTarget();
            if (health <= 0) {
                spawnEffect(posX, posY - 256, posZ + 51200, 832, 0,
                        true);
                spawnEffect(posX + 2560, posY - 256, posZ + 51200 - 2560, 832,
                        0, true);
                spawnEffect(posX - 2560, posY - 256, posZ + 51200 - 2560, 832,
                        0, true);
                setBossState(5);
            } else if ((flags & 0x800) == 0x0 && health <= 700) {
                // Picks the sprite frame set by health: 3 below 400, 2 from 400 to 700, and 0
                // above 700 or when flag 0x800 is set. cellData is cleared only when the set
                // actually changes, so the cells are rebuilt once per switch.
                if (health < 400) {
                    final int prevFrame = sprites[spriteIndex].getFrameIndex();
                    sprites[spriteIndex].setFrameIndex(3);
                    if (prevFrame != 3) {
                        for (int i = 0; i < sprites[spriteIndex].sequenceCount; ++i) {
                            sprites[spriteIndex].cellData[i] = null;
                        }
                    }
                } else {
                    final int prevFrame = sprites[spriteIndex].getFrameIndex();
                    sprites[spriteIndex].setFrameIndex(2);
                    if (prevFrame != 2) {
                        for (int i = 0; i < sprites[spriteIndex].sequenceCount; ++i) {
                            sprites[spriteIndex].cellData[i] = null;
                        }
                    }
                }
            } else {
                final int prevFrame = sprites[spriteIndex].getFrameIndex();
                sprites[spriteIndex].setFrameIndex(0);
                if (prevFrame != 0) {
                    for (int i = 0; i < sprites[spriteIndex].sequenceCount; ++i) {
                        sprites[spriteIndex].cellData[i] = null;
                    }
                }
            }
            // Mode 4 is requested on every tick while bits 0x400 and 0x800 are both clear and no
            // transition is running.
            if ((flags & 0xC00) == 0x0 && !GameCanvas.cutsceneActive) {
                GameCanvas.requestMode(4);
            }
        }
        switch (state) {
            case 0:
                if (target != null || targetIndex >= 0) {
                    this.setBossState(2);
                } else if (timer <= 0) {
                    this.setBossState(1);
                }
                if (timer >= 0) --timer;
                break;
            case 1:
                if (target != null) {
                    this.setBossState(2);
                    break;
                }
                if (moveAlongPath(6144, 2)) {
                    setSequence((direction == 1) ? 1 : 2);
                    break;
                }
                if (targetIndex >= 0) {
                    this.setBossState(2);
                    break;
                }
                // With flag 0x4000 set and the player within range, the actor steps 6144 toward
                // the player's X each tick.
                if ((flags & 0x4000) != 0x0 && isWithin(player, 768000)) {
                    nextNode = -1;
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
                    this.setBossState(0);
                    break;
                }
            case 2:
                if (timer > 0) {
                    --timer;
                    break;
                }
                // The leader slot is released when the hold ends.
                leader = null;
                this.setBossState(3);
                break;
            case 3:
                if (isSequenceEnd()) {
                    setSequence((ResourceStore.randomRange(0, 2) == 0) ? 4 : 7);
                }
                if (target == null && targetIndex < 0) {
                    this.setBossState(4);
                    break;
                }
                if (health < 400) {
                    this.setBossState(6);
                    break;
                }
                // From 400 to 699 health, extra shots are fired at the target on even frame ticks.
                if (health < 700) {
                    if (animId == 3 || animId == 4 || animId == 5) {
                        animId = 9;
                    }
                    if (GameCanvas.frameCount % 2 == 0 && target != null) {
                        createActor(posX + 0, posY, posZ + 45056, target.posX +
                                ResourceStore.randomRange(-2560, 2560) + getLiftBias(target), target.posY +
                                256, target.posZ + ResourceStore.randomRange(-2560, 2560) +
                                getCollisionRadius(target), target, 0, 20, 256, true);
                    }
                }
                if (animId != 9) {
                    final int originX = posX;
                    final int originY = posY;
                    final int originZ = posZ;
                    int destX;
                    int destY;
                    int baseZ;
                    int extraZ;
                    if (target != null) {
                        destX = target.posX + ResourceStore.randomRange(-2560, 2560) + getLiftBias(target);
                        destY = target.posY + 256;
                        baseZ = target.posZ + ResourceStore.randomRange(-2560, 2560);
                        extraZ = getCollisionRadius(target);
                    } else {
                        destX = targetXs[targetIndex] + ResourceStore.randomRange(-2560, 2560);
                        destY = targetYs[targetIndex];
                        baseZ = targetZs[targetIndex];
                        extraZ = ResourceStore.randomRange(-2560, 2560);
                    }
                    final int destZ = baseZ + extraZ;
                    int muzzleX;
                    int muzzleZ;
                    // The muzzle sits on the side the actor is aiming toward
                    if (animId == 3 || animId == 4 || animId == 5) {
                        // The muzzle is 56320 to the side and 55296 up. The aim point's X
                        // distance, banded at ±12800, picks the low, middle or high aim sequence.
                        muzzleX = originX - 56320;
                        muzzleZ = originZ + 55296;
                        if (destX - muzzleX < -12800) {
                            animId = 3;
                        } else if (destX - muzzleX < 12800) {
                            animId = 4;
                        } else {
                            animId = 5;
                        }
                    } else {
                        muzzleX = originX + 56320;
                        muzzleZ = originZ + 55296;
                        if (destX - muzzleX < -12800) {
                            animId = 6;
                        } else if (destX - muzzleX < 12800) {
                            animId = 7;
                        } else {
                            animId = 8;
                        }
                    }
                    // Firing on frame 1 gives one shot per sequence pass. Projectile type 9 is
                    // used when player.kind is 24, and 8 otherwise.
                    if (animFrame == 1) {
                        if (player.kind == 24) {
                            createActor(muzzleX, originY, muzzleZ, destX, destY, destZ, target, 9, 200, 256, false);
                            playEvent(9);
                        } else {
                            createActor(muzzleX, originY, muzzleZ, destX, destY, destZ, target, 8, 200, 256, false);
                            playEvent(8);
                        }
                    }
                }
                break;
            case 4:
                if (isSequenceEnd()) {
                    this.setBossState(0);
                    break;
                }
                break;
            case 6:
                if (isSequenceEnd()) {
                    setSequence(13);
                }
                if (target == null && targetIndex < 0) {
                    this.setBossState(4);
                    break;
                }
                final int originX = posX;
                final int originY = posY;
                final int originZ = posZ;
                int destX;
                int destY;
                int baseZ;
                int extraZ;
                if (target != null) {
                    destX = target.posX + ResourceStore.randomRange(-2560, 2560) + getLiftBias(target);
                    destY = target.posY + 256;
                    baseZ = target.posZ + ResourceStore.randomRange(-2560, 2560);
                    extraZ = getCollisionRadius(target);
                } else {
                    destX = targetXs[targetIndex] + ResourceStore.randomRange(-2560, 2560);
                    destY = targetYs[targetIndex];
                    baseZ = targetZs[targetIndex];
                    extraZ = ResourceStore.randomRange(-2560, 2560);
                }
                final int destZ = baseZ + extraZ;
                final int shotX = originX + 0;
                final int muzzleZ = originZ + 45056;
                // The timer cycles 0 to 46, so a volley fires every 47 ticks. Its shots are spaced
                // 15360 apart on X.
                if (timer >= 47) {
                    timer = 0;
                }
                // Fires a spread of three shots once per cycle
                if (timer == 0) {
                    createActor(shotX, originY, muzzleZ, destX - 15360, destY, destZ, null, 8, 200, 256, false);
                    createActor(shotX, originY, muzzleZ, destX, destY, destZ, null, 8, 200, 256, false);
                    createActor(shotX, originY, muzzleZ, destX + 15360, destY, destZ, null, 8, 200, 256, false);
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
                    GameCanvas.removeActor(this);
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

    final void paintBoss(final Graphics g) {
        visible = projectToScreenLimited(GameCanvas.drawRangeFar);
        if (visible) {
            // fixedScale uses 256 for 1.0. The long cast keeps the product from overflowing int;
            // for example, a projectedScale of 512 with a fixedScale of 128 gives 256.
            sprites[spriteIndex].drawLayerScaled(animId, animFrame, (int) ((long) projectedScale * fixedScale >> 8),
                    (int) ((long) projectedScale * fixedScale >> 8), screenX, screenY, flags, 0);
            if (child != null) {
                child.drawMarker();
            }
        }
    }

    /**
     * Builds a type-60 actor from a start point (x, y, z) and a point taken from the target (destX,
     * destY, destZ), then registers it with GameCanvas.
     */
    private static Actor createActor(final int x, final int y, final int z,
                                                   final int destX,
                                                   final int destY, final int destZ, final Actor target,
                                                   final int mode,
                                                   final int damage, final int hitChance,
                                                   final boolean linked) {
        final Actor shot;
        (shot = new Actor(-1, 60, -1, 0)).setup(x, y, z, destX, destY, destZ, target, mode, damage, hitChance, linked);
        GameCanvas.registerActor(shot);
        return shot;
    }

    /**
     * The static player is read in every mode, so it must be set before this runs. angle serves
     * as speed per frame here, and health as the number of frames left to reach the destination.
     */
    private void setup(int x, int y, int z, int destX, int destY, int destZ, Actor actor, int mode, int damage, int hitChance, boolean linked)
    {
        active = true;
        posX = x;
        posY = y;
        posZ = z;
        prevX = destX;
        prevY = destY;
        prevZ = destZ;
        switch(mode)
        {
        case 0:
            // The shift applies only to the velocity aim. prevY was already stored without it.
            destY += 512;
            // fall through

        default:
            angle = 25600;
            break;

        case 3:
        case 9:
            angle = 12800;
            if(player.kind == 23)
                angle *= 2;
            break;

        case 10:
            timer = 30;
            // fall through

        case 7:
            angle = 12800;
            // Mode 10 falls through to here but keeps its old offset. Only mode 7 resets it.
            if(mode == 7)
                offsetY = 0;
            break;

        case 11:
            angle = 102400;
            break;

        case 4:
        case 5:
            angle = 179200;
            break;

        case 8:
            angle = 12800;
            break;
        }
        // modes 3, 7, 8, 9 and 10 start at the launch point, the others get a random head start
        if((1 << mode & 0x788) == 0)
        {
            int dist = distanceTo(destX, destY, destZ);
            // lead is 75% to 100% of one frame's speed. Example: angle 25600 with a roll of 224
            // gives 22400, applied along the unit direction scaled by 256.
            int lead = (int)((long)angle * ResourceStore.randomRange(192, 256) >> 8);
            posX += (int)(((long)(int)((long)lead * (destX - posX) >> 8) << 8) / dist);
            posY += (int)(((long)(int)((long)lead * (destY - posY) >> 8) << 8) / dist);
            posZ += (int)(((long)(int)((long)lead * (destZ - posZ) >> 8) << 8) / dist);
        }
        // Flight frames, at least 1. Example: 256000 away at speed 25600 gives 10 frames.
        // maxEnergy keeps the starting count for the arc and trail length.
        health = distanceTo(destX, destY, destZ) / angle;
        if(health <= 0)
            health = 1;
        maxEnergy = health;
        if(actor != null && actor.kind == 24)
        {
            // This assigns the parameter, which shadows the field. The last line copies it into the
            // field, so a kind 24 target always ends up linked, whatever the caller passed.
            linked = true;
            // Aims where the target will be after the flight, using its last per-frame move times
            // the frame count, plus 12800 on Y.
            destX += (actor.posX - actor.prevX) * health;
            destY += (actor.posY - actor.prevY) * health + 12800;
            destZ += (actor.posZ - actor.prevZ) * health;
        }
        if(mode != 3 && mode != 9)
        {
            velX = (destX - posX) / health;
            velY = (destY - posY) / health;
            velZ = (destZ - posZ) / health;
            if(player.kind == 23 && actor == GameCanvas.cursor)
                velX += player.velX / 2;
        } else
        {
            // Homing modes start at rest. updateProjectile builds their velocity up under the
            // per-frame turn limits.
            velX = velZ = (velY = 0);
        }
        target = actor;
        shotMode = mode;
        power = damage;
        chance = hitChance;
        this.linked = linked;
    }

    final void updateProjectile()
    {
        if(posY < GameCanvas.camY)
        {
            GameCanvas.removeActor(this);
            return;
        }
        if(shotMode == 3)
        {
            if(target != null)
            {
                // Aims at the target's adjusted centre, not its raw position.
                prevX = target.posX + getLiftBias(target);
                prevY = target.posY;
                prevZ = target.posZ + getCollisionRadius(target);
            }
            // health + 1 keeps the divisor nonzero on the last frame. The velocity change is
            // clamped per frame. Example: velX 0 and stepX 5000 give velX 1280.
            int stepX = (prevX - posX) / (health + 1);
            int stepY = (prevY - posY) / (health + 1);
            int stepZ = (prevZ - posZ) / (health + 1);
            velX = stepX - velX <= 1280 ? stepX - velX >= -1280 ? stepX : velX - 1280 : velX + 1280;
            velY = stepY - velY <= 1792 ? stepY - velY >= -1792 ? stepY : velY - 1792 : velY + 1792;
            velZ = stepZ - velZ <= 1792 ? stepZ - velZ >= -1792 ? stepZ : velZ - 1792 : velZ + 1792;
        } else
        if(shotMode == 8)
        {
            if(target != null)
            {
                prevX = target.posX;
                prevY = target.posY;
                prevZ = target.posZ;
            }
            int stepX = (prevX - posX) / (health + 1);
            int stepY = (prevY - posY) / (health + 1);
            int stepZ = (prevZ - posZ) / (health + 1);
            velX = stepX - velX <= 1280 ? stepX - velX >= -1280 ? stepX : velX - 1280 : velX + 1280;
            velY = stepY - velY <= 1792 ? stepY - velY >= -1792 ? stepY : velY - 1792 : velY + 1792;
            velZ = stepZ - velZ <= 1792 ? stepZ - velZ >= -1792 ? stepZ : velZ - 1792 : velZ + 1792;
        } else
        if(shotMode == 9)
        {
            int aimX;
            int aimY;
            int aimZ;
            int moveX;
            int moveY;
            int moveZ;
            if(target != null)
            {
                aimX = target.posX;
                aimY = target.posY;
                aimZ = target.posZ;
                moveX = aimX - target.prevX;
                moveY = aimY - target.prevY;
                moveZ = aimZ - target.prevZ;
            } else
            {
                aimX = prevX;
                aimY = prevY;
                aimZ = prevZ;
                moveX = moveY = moveZ = 0;
            }
            int dist = distanceTo(aimX, aimY, aimZ);
            if(dist < 25600)
            {
                // Cleared when below the shooter, so the detonation below then skips the
                // direct hit and only explodes.
                if(posY < player.posY)
                    target = null;
                // Zeroing both makes the detonation check below fire on this same call.
                timer = 0;
                health = 0;
            } else
            {
                // lead the target by its movement over the estimated flight time
                int closing = vectorLength(velX - moveX, velY - moveY, velZ - moveZ);
                // Half the estimated frames to close the gap. A zero closing rate falls back to 1
                // to avoid dividing by zero.
                timer = closing == 0 ? 1 : dist / closing >> 1;
                int leadX = aimX + timer * moveX;
                int leadY = aimY + timer * moveY;
                int leadZ = aimZ + timer * moveZ;
                // At least 1 frame, as at launch: a lead point nearer than one frame's travel is
                // reached in one.
                health = distanceTo(leadX, leadY, leadZ) / angle;
                if(health <= 0)
                    health = 1;
                int wantX = (leadX - posX) / health;
                int wantY = (leadY - posY) / health;
                int wantZ = (leadZ - posZ) / health;
                // X turn rate shrinks on lower difficulty: 1280, 960 at level 1, 640 at level 0. Y
                // and Z always use 1792.
                int turn = 1280;
                if(GameCanvas.difficulty == 1)
                    turn = 960;
                else
                if(GameCanvas.difficulty == 0)
                    turn = 640;
                velX = Math.abs(wantX - velX) >= turn ? wantX >= velX ? velX + turn : velX - turn : wantX;
                velY = Math.abs(wantY - velY) >= 1792 ? wantY >= velY ? velY + 1792 : velY - 1792 : wantY;
                velZ = Math.abs(wantZ - velZ) >= 1792 ? wantZ >= velZ ? velZ + 1792 : velZ - 1792 : wantZ;
            }
            if(posY < GameCanvas.camY)
                GameCanvas.removeActor(this);
        } else
        if(shotMode == 7 || shotMode == 10)
        {
            if(health > 0)
            {
                // The old offset is removed before the new one is added, so posZ carries the
                // straight path plus only the current arc height.
                posZ -= offsetY;
                // The height scales with maxEnergy, so longer flights arc higher. Example:
                // maxEnergy 10 multiplies the table value by 10 * 12800 / 20480 = 6.25. The mask
                // keeps the index within 0..2047 when it goes negative.
                offsetY = ResourceStore.sineTable[512 - 1024 * (health - 1) / maxEnergy & 0x7ff] * maxEnergy * 12800 / 20480;
                posZ += offsetY;
            } else
            {
                // Once arrived, it stays fixed at the destination while timer runs. Mode 10 waits
                // 30 frames there.
                posX = prevX;
                posY = prevY;
                posZ = prevZ;
                velX = velY = velZ = 0;
            }
        }
        // Short-circuit: timer only counts down once health is used up, so timer is a delay after
        // arrival. Both are post-decrements, so a flight of health 1 detonates on the second call.
        if(health-- <= 0 && timer-- <= 0)
        {
            switch(shotMode)
            {
            case 0:
                // Hit roll: chance out of 256. Kind 20 in state 17 is damaged without the
                // attachment or screen-box checks.
                if(target != null && ResourceStore.randomRange(0, 256) < chance)
                {
                    int box[] = getCollisionBox(target, 0);
                    if(target.kind != 20 || target.state != 17)
                    {
                        if(isAttached())
                        {
                            Actor other;
                            if((other = targetBox()) != null)
                                other.applyDamage(power, this);
                        } else
                        if(!linked || pointInRect(screenX, screenY, box))
                            target.applyDamage(power, this);
                    } else
                    {
                        target.applyDamage(power, this);
                    }
                }
                if(target == null)
                    (new Actor(-1, 62, -1, 0)).init(null, 16, 3, posX, posY, posZ);
                else
                if(chance == 0)
                    (new Actor(-1, 62, -1, 0)).init(null, 16, 3, posX, posY, posZ);
                break;

            case 1:
            case 6:
            case 11:
                new Actor(-1, 62, -1, 0);
                if(target != null && ResourceStore.randomRange(0, 256) < chance)
                {
                    int box[] = getCollisionBox(target, 0);
                    if(linked && !pointInRect(screenX, screenY, box))
                        break;
                    target.applyDamage(power, this);
                    if(GameCanvas.cursor.state == 4 || GameCanvas.cursor.state == 5)
                    {
                        box = getExpandedBounds(target, 8);
                        // Half the time this deals damage equal to the target's whole health.
                        if(pointInRect(screenX, screenY, box) && ResourceStore.randomRange(0, 512) < 256)
                            target.applyDamage(target.health, this);
                    }
                }
                break;

            case 3:
            case 9:
                spawnEffect(posX, posY, posZ, 256, 23, true);
                if(target != null)
                    target.applyDamage(power, this);
                break;

            case 10:
                aggroTimer = 0;
                // fall through

            case 7:
                spawnEffect(posX, posY, posZ, 256, 0, true);
                for(int i = 0; i < GameCanvas.actorCount; i++)
                {
                    Actor actor;
                    int dist = 0;
                    if((actor = GameCanvas.actors[i]) != null)
                        dist = distanceToOffset(actor, getLiftBias(actor), 0, getCollisionRadius(actor));
                    // Full damage within 25600, then a linear falloff to zero at 38400. Example:
                    // dist 32000 gives power * 6400 / 38400, about a sixth.
                    if(actor != null && dist < 25600)
                        actor.applyDamage(power, this);
                    else
                    if(actor != null && dist < 38400)
                        actor.applyDamage((power * (38400 - dist)) / 38400, this);
                }

                break;

            case 8:
                spawnEffect(posX, posY, posZ, 256, 23, true);
                for(int i = 0; i < GameCanvas.actorCount; i++)
                {
                    Actor actor;
                    // 921600 is 960 squared.
                    if((actor = GameCanvas.actors[i]) != null && distanceSq(actor) < 921600)
                        actor.applyDamage(power, this);
                }

                break;

            case 2:
            case 4:
            case 5:
            default:
                break;
            }
            // Position still advances below after removal.
            GameCanvas.removeActor(this);
        }
        posX += velX;
        posY += velY;
        posZ += velZ;
    }

    final void paintProjectile(Graphics graphics)
    {
        // This also sets screenX and screenY from the current position, which every branch draws
        // at.
        if(!projectToScreen())
            return;
        int depth = posY - GameCanvas.camY;
        // Skips drawing when, allowing for a fifth of the Y velocity, it would be at or behind the
        // camera plane.
        if(depth - velY / 5 <= 0)
            return;
        int focal = GameCanvas.focalLength;
        switch(shotMode)
        {
        case 3:
        {
            sprites[17].drawFrame(6, projectedScale, projectedScale, screenX, screenY, flags, 0);
            // projectToScreen reads the position fields, so the trail moves them temporarily. They
            // must be restored before leaving, and no return may come between.
            int savedX = posX;
            int savedY = posY;
            int savedZ = posZ;
            // The trail grows one ghost per frame flown, up to 4, using frames 8 to 11.
            int trail = maxEnergy - health;
            if(trail > 4)
                trail = 4;
            for(int k = 0; k < trail; k++)
            {
                posX -= velX / 2;
                posY -= velY / 2;
                posZ -= velZ / 2;
                if(projectToScreen())
                    sprites[17].drawFrame(8 + k, projectedScale, projectedScale, screenX, screenY, flags, 0);
            }

            posX = savedX;
            posY = savedY;
            posZ = savedZ;
            break;
        }

        case 7:
        case 10:
            sprites[17].drawFrame(12, projectedScale, projectedScale, screenX, screenY, flags, 0);
            if(health <= 0 && timer > 10)
            {
                // Radius cycles 10..19 as timer falls from 30 to 11. Example: timer 25 gives 15.
                int radius = 10 + (30 - timer) % 10;
                graphics.setColor(0xff0000);
                graphics.drawArc(screenX - radius, screenY - radius, radius * 2, radius * 2, 0, 360);
            }
            break;

        case 8:
        {
            int savedX = posX;
            int savedY = posY;
            int savedZ = posZ;
            int trail = maxEnergy - health;
            if(trail > 4)
                trail = 4;
            // Drawn farthest first so nearer ghosts overlap. The loop ends at k 0, back on the
            // head, so screenX and screenY are correct for frame 7.
            for(int k = trail - 1; k >= 0; k--)
            {
                posX = savedX - (k * velX) / 2;
                posY = savedY - (k * velY) / 2;
                posZ = savedZ - (k * velZ) / 2;
                if(projectToScreen())
                    sprites[17].drawFrame(8 + k, projectedScale, projectedScale, screenX, screenY, flags, 0);
            }

            posX = savedX;
            posY = savedY;
            posZ = savedZ;
            sprites[17].drawFrame(7, projectedScale, projectedScale, screenX, screenY, flags, 0);
            break;
        }

        case 9:
        {
            // Drawn at four times scale with six ghosts, each one full velocity step back.
            sprites[17].drawFrame(7, projectedScale << 2, projectedScale << 2, screenX, screenY, 0, 0);
            int savedX = posX;
            int savedY = posY;
            int savedZ = posZ;
            for(int k = 5; k >= 0; k--)
            {
                posX -= velX;
                posY -= velY;
                posZ -= velZ;
                if(projectToScreen())
                    sprites[17].drawFrame(8, projectedScale << 2, projectedScale << 2, screenX, screenY, 0, 0);
            }

            posX = savedX;
            posY = savedY;
            posZ = savedZ;
            break;
        }

        case 0:
        case 1:
        case 11:
        {
            int tailX;
            int tailY;
            int tailZ;
            int halfWidth;
            int halfLength;
            if(shotMode == 0)
            {
                tailX = velX / 2;
                tailY = velY / 2;
                tailZ = velZ / 2;
                halfWidth = 256;
                halfLength = 1024;
            } else
            {
                tailX = (velX * 3) / 4;
                tailY = (velY * 3) / 4;
                tailZ = (velZ * 3) / 4;
                halfWidth = 512;
                halfLength = 2048;
            }
            int backDepth = depth + halfLength;
            int frontDepth = depth - halfLength;
            // Guards only against division by zero, not against negative depths.
            if(backDepth == 0 || frontDepth == 0)
                return;
            // head of the streak
            int x0 = ((posX - GameCanvas.camX) - halfWidth) * focal / backDepth + GameCanvas.screenCenterX;
            int x1 = ((posX - GameCanvas.camX) + halfWidth) * focal / backDepth + GameCanvas.screenCenterX;
            int x2 = ((posX - GameCanvas.camX) + halfWidth) * focal / frontDepth + GameCanvas.screenCenterX;
            int x3 = ((posX - GameCanvas.camX) - halfWidth) * focal / frontDepth + GameCanvas.screenCenterX;
            int y0 = (GameCanvas.camZ - posZ) * focal / backDepth + GameCanvas.screenCenterY;
            int y1 = (GameCanvas.camZ - posZ) * focal / backDepth + GameCanvas.screenCenterY;
            int y3 = (GameCanvas.camZ - posZ) * focal / frontDepth + GameCanvas.screenCenterY;
            if(shotMode == 0)
                sprites[17].drawQuad(3, x0, y0, x1, y1, x2, x3, y3, 0, 0);
            else
                sprites[17].drawQuad(0, x0, y0, x1, y1, x2, x3, y3, 0, 0);
            // tail of the streak
            int tailDepth;
            if((tailDepth = depth - tailY) == 0)
                return;
            int x4 = ((posX - GameCanvas.camX) - halfWidth) * focal / depth + GameCanvas.screenCenterX;
            int x5 = ((posX - GameCanvas.camX) + halfWidth) * focal / depth + GameCanvas.screenCenterX;
            int x6 = (((posX - tailX) - GameCanvas.camX) + halfWidth) * focal / tailDepth + GameCanvas.screenCenterX;
            int x7 = (((posX - tailX) - GameCanvas.camX) - halfWidth) * focal / tailDepth + GameCanvas.screenCenterX;
            int y4 = (GameCanvas.camZ - posZ) * focal / depth + GameCanvas.screenCenterY;
            int y5 = (GameCanvas.camZ - posZ) * focal / depth + GameCanvas.screenCenterY;
            int y6 = ((GameCanvas.camZ + tailZ) - posZ) * focal / tailDepth + GameCanvas.screenCenterY;
            int y7 = ((GameCanvas.camZ + tailZ) - posZ) * focal / tailDepth + GameCanvas.screenCenterY;
            if(shotMode == 0)
                if(tailY >= 0)
                    sprites[17].drawQuad(4, x4, y4, x5, y5, x6, x7, y7, 0, 0);
                else
                    sprites[17].drawQuad(5, x7, y7, x6, y6, x5, x4, y4, 0, 0);
            else
            if(tailY >= 0)
                sprites[17].drawQuad(1, x4, y4, x5, y5, x6, x7, y7, 0, 0);
            else
                sprites[17].drawQuad(2, x7, y7, x6, y6, x5, x4, y4, 0, 0);
            break;
        }

        case 6:
        {
            int tailX = velX / 4;
            int tailY = velY / 4;
            int tailZ = velZ / 4;
            int backDepth = depth + 2048;
            int frontDepth = depth - 2048;
            if(backDepth == 0 || frontDepth == 0)
                return;
            int x0 = ((posX - GameCanvas.camX) - 512) * focal / backDepth + GameCanvas.screenCenterX;
            int x1 = ((posX - GameCanvas.camX) + 512) * focal / backDepth + GameCanvas.screenCenterX;
            int x2 = ((posX - GameCanvas.camX) + 512) * focal / frontDepth + GameCanvas.screenCenterX;
            int x3 = ((posX - GameCanvas.camX) - 512) * focal / frontDepth + GameCanvas.screenCenterX;
            int y0 = (GameCanvas.camZ - posZ) * focal / backDepth + GameCanvas.screenCenterY;
            int y1 = (GameCanvas.camZ - posZ) * focal / backDepth + GameCanvas.screenCenterY;
            int y3 = (GameCanvas.camZ - posZ) * focal / frontDepth + GameCanvas.screenCenterY;
            sprites[17].drawQuad(0, x0, y0, x1, y1, x2, x3, y3, 0, 0);
            int tailDepth;
            if((tailDepth = depth - tailY) == 0)
                return;
            int x4 = ((posX - GameCanvas.camX) - 512) * focal / depth + GameCanvas.screenCenterX;
            int x5 = ((posX - GameCanvas.camX) + 512) * focal / depth + GameCanvas.screenCenterX;
            int x6 = (((posX - tailX) - GameCanvas.camX) + 512) * focal / tailDepth + GameCanvas.screenCenterX;
            int x7 = (((posX - tailX) - GameCanvas.camX) - 512) * focal / tailDepth + GameCanvas.screenCenterX;
            int y4 = (GameCanvas.camZ - posZ) * focal / depth + GameCanvas.screenCenterY;
            int y5 = (GameCanvas.camZ - posZ) * focal / depth + GameCanvas.screenCenterY;
            int y6 = ((GameCanvas.camZ + tailZ) - posZ) * focal / tailDepth + GameCanvas.screenCenterY;
            int y7 = ((GameCanvas.camZ + tailZ) - posZ) * focal / tailDepth + GameCanvas.screenCenterY;
            if(tailY >= 0)
                sprites[17].drawQuad(1, x4, y4, x5, y5, x6, x7, y7, 0, 0);
            else
                sprites[17].drawQuad(2, x7, y7, x6, y6, x5, x4, y4, 0, 0);
            // second streak, half a step ahead
            int midX = posX + velX / 2;
            int midY = posY + velY / 2;
            int midZ = posZ + velZ / 2;
            int midBack = (midY - GameCanvas.camY) + 2048;
            int midFront = (midY - GameCanvas.camY) - 2048;
            if(midBack == 0 || midFront == 0)
                return;
            int x8 = ((midX - GameCanvas.camX) - 512) * focal / midBack + GameCanvas.screenCenterX;
            int x9 = ((midX - GameCanvas.camX) + 512) * focal / midBack + GameCanvas.screenCenterX;
            int x10 = ((midX - GameCanvas.camX) + 512) * focal / midFront + GameCanvas.screenCenterX;
            int x11 = ((midX - GameCanvas.camX) - 512) * focal / midFront + GameCanvas.screenCenterX;
            int y8 = (GameCanvas.camZ - midZ) * focal / midBack + GameCanvas.screenCenterY;
            int y9 = (GameCanvas.camZ - midZ) * focal / midBack + GameCanvas.screenCenterY;
            int y11 = (GameCanvas.camZ - midZ) * focal / midFront + GameCanvas.screenCenterY;
            sprites[17].drawQuad(0, x8, y8, x9, y9, x10, x11, y11, 0, 0);
            // camera-relative, as depth is for the first streak
            int midDepth = midY - GameCanvas.camY;
            int midTailDepth;
            if((midTailDepth = midDepth - tailY) == 0)
                return;
            int x12 = ((midX - GameCanvas.camX) - 512) * focal / midDepth + GameCanvas.screenCenterX;
            int x13 = ((midX - GameCanvas.camX) + 512) * focal / midDepth + GameCanvas.screenCenterX;
            int x14 = (((midX - tailX) - GameCanvas.camX) + 512) * focal / midTailDepth + GameCanvas.screenCenterX;
            int x15 = (((midX - tailX) - GameCanvas.camX) - 512) * focal / midTailDepth + GameCanvas.screenCenterX;
            int y12 = (GameCanvas.camZ - midZ) * focal / midDepth + GameCanvas.screenCenterY;
            int y13 = (GameCanvas.camZ - midZ) * focal / midDepth + GameCanvas.screenCenterY;
            int y14 = ((GameCanvas.camZ + tailZ) - midZ) * focal / midTailDepth + GameCanvas.screenCenterY;
            int y15 = ((GameCanvas.camZ + tailZ) - midZ) * focal / midTailDepth + GameCanvas.screenCenterY;
            if(tailY >= 0)
                sprites[17].drawQuad(1, x12, y12, x13, y13, x14, x15, y15, 0, 0);
            else
                sprites[17].drawQuad(2, x15, y15, x14, y14, x13, x12, y12, 0, 0);
            break;
        }

        case 4:
        case 5:
        {
            int tailX = velX / 10;
            int tailY = velY / 10;
            int tailZ = velZ / 10;
            // The line runs from the head back a tenth of a velocity step. Mode 4 and mode 5
            // differ only in colour.
            int endX = focal * (posX - tailX - GameCanvas.camX) / (posY - tailY - GameCanvas.camY) + GameCanvas.screenCenterX;
            int endY = focal * (GameCanvas.camZ - posZ + tailZ) / (posY - tailY - GameCanvas.camY) + GameCanvas.screenCenterY;
            graphics.setColor(shotMode == 4 ? 0xfe3827 : 0xff6647);
            graphics.drawLine(screenX, screenY, endX, endY);
            break;
        }

        case 2:
        default:
            // Mode 2 draws nothing.
            return;
        }
    }

    private void init(Actor parent, int sheetId, int anim, int posX, int posY, int posZ) {
        active = true;
        this.spriteIndex = (short) sheetId;
        setSequence(anim);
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
        this.target = parent;
        // A negative age keeps the marker in drawMarker hidden.
        age = -1;
    }

    final boolean advance() {
        if (target != null) {
            posX = target.posX;
            posY = target.posY;
            posZ = target.posZ;
        }
        advanceFrame();
        age--;
        // Removal waits for both the animation to end and age to drop below 0. Attached followers
        // were never registered in init, so only free ones are taken off the canvas list.
        if (isSequenceEnd() && age < 0) {
            if (target == null) {
                GameCanvas.removeActor(this);
            }
            return true;
        }
        return false;
    }

    final void drawMarker() {
        visible = projectToScreen();
        if (visible) {
            sprites[spriteIndex].drawLayerScaled(animId, animFrame, projectedScale, projectedScale, screenX, screenY, flags, 0);
            if (age >= 0 && target != null) {
                bounds = getCollisionBox(target, 0);
                // marker rises above the parent's box, scaled with its size
                int lift = (10 * (int) ((long) target.projectedScale * Math.max(target.fixedScale >> 1, 256) >> 8) >> 8) + 4;
                // The HUD sheet is shared, so its palette is restored right after drawing the
                // marker.
                int savedPalette = GameCanvas.hudSheets[1].paletteIndex;
                GameCanvas.hudSheets[1].paletteIndex = 1;
                // Adding age moves the marker up as age counts down to 0.
                GameCanvas.drawAt(45, 1, bounds[0] + bounds[2] >> 1, bounds[1] - lift - 25 + age, 33);
                GameCanvas.hudSheets[1].paletteIndex = savedPalette;
            }
        }
    }

    private static Actor create(int x, int y, int z, int floor, int variant) {
        Actor shard = new Actor(-1, 66, -1, 0);
        shard.health = 20;
        shard.posX = x;
        shard.posY = y;
        shard.posZ = z;
        shard.velX = ResourceStore.randomRange(1536, 2048);
        shard.velY = ResourceStore.randomRange(-512, 512);
        shard.velZ = ResourceStore.randomRange(0, 1024);
        shard.prevZ = floor;
        shard.facing = variant;
        GameCanvas.registerActor(shard);
        return shard;
    }

    final void updateShard() {
        // Post-decrement lets a shard run 20 moving updates and be removed on the 21st, or earlier
        // once it drops below screen row 240.
        if (health-- > 0 && screenY <= GameCanvas.HEIGHT) {
            if (posZ > prevZ) {
                // gravity, then air drag
                velZ -= 768;
                // Drag removes 25/256, about 10%, of each velocity component per update, after
                // gravity has been applied.
                velX -= (int) (velX * 25L >> 8);
                velY -= (int) (velY * 25L >> 8);
                velZ -= (int) (velZ * 25L >> 8);
                posX += velX;
                posY += velY;
                posZ += velZ;
                // Clamped to the floor; from then on posZ equals prevZ and the shard stays
                // still until its health runs out.
                if (posZ < prevZ) {
                    posZ = prevZ;
                }
            }
            return;
        }
        GameCanvas.removeActor(this);
    }

    final void drawShard(Graphics graphics) {
        if (projectToScreen()) {
            // Variants 1 to 3 draw a two-colour slanted stroke; any other variant draws nothing.
            switch (facing) {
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

    private static void spawnEffect(int x, int y, int z, int size, int anim, boolean withEffects) {
        Actor blast = new Actor(16, 61, -1, 0);
        blast.posX = x;
        blast.posY = y;
        blast.posZ = z;
        blast.fixedScale = size;
        blast.setSequence(anim);
        int playerDistance = blast.distanceTo(player.posX, player.posY, player.posZ);
        // Sound and shake happen only if the blast was actually registered. Within 102400 a sound
        // plays; up to 153600 cue 11, beyond it cue 13.
        if (GameCanvas.registerActor(blast) && withEffects) {
            if (playerDistance < 102400) {
                GameCanvas.playTrack(11, 1, false, 0);
            } else {
                GameCanvas.playSound(playerDistance < 153600 ? 11 : 13);
            }
            int dy;
            // The depth must be at least 256 in front of the camera to keep the divisor clear of
            // zero, and inside the draw distance.
            if ((dy = y - GameCanvas.camY) >= 256 && dy <= GameCanvas.viewDistance << 8) {
                int sx = (x - GameCanvas.camX) * GameCanvas.focalLength / dy + GameCanvas.screenCenterX;
                int sy = (GameCanvas.camZ - z) * GameCanvas.focalLength / dy + GameCanvas.screenCenterY;
                // only shake when the blast is on screen
                if (sx >= 0 && sx < GameCanvas.WIDTH && sy >= 0 && sy < GameCanvas.HEIGHT) {
                    // Size 256 gives an amplitude of 12. The second value falls with distance: 18
                    // at distance 0, and 0 from about 87000 on.
                    GameCanvas.shakeScreen(12 * size >> 8, 92160 / (5120 + playerDistance));
                }
            }
        }
    }

    private static void spawnFlash(int x, int y, int z, int size, int sheet, int anim) {
        Actor effect = new Actor(sheet, 61, -1, 0);
        effect.posX = x;
        effect.posY = y;
        effect.posZ = z;
        effect.fixedScale = size;
        effect.setSequence(anim);
        GameCanvas.registerActor(effect);
    }

    final void updateEffect() {
        advanceFrame();
        if (isSequenceEnd()) {
            GameCanvas.removeActor(this);
        }
    }

    final void drawEffect() {
        // Sheet 55 is never drawn here.
        if (spriteIndex == 55) {
            return;
        }
        visible = projectToScreenLimited(GameCanvas.drawRange);
        if (visible) {
            sprites[spriteIndex].paletteIndex = 0;
            // fixedScale is 8.8 fixed point, so 256 keeps the projected scale unchanged.
            sprites[spriteIndex].drawLayerScaled(animId, animFrame, (int) ((long) projectedScale * fixedScale >> 8), (int) ((long) projectedScale * fixedScale >> 8), screenX, screenY, flags, 0);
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
        short cos = ResourceStore.sineTable[512 - angle & 0x7ff];
        short sin = ResourceStore.sineTable[angle & 0x7ff];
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
        int x0 = (points[0][0] - GameCanvas.camX) * GameCanvas.focalLength / (points[0][1] - GameCanvas.camY) + GameCanvas.screenCenterX;
        int x1 = (points[1][0] - GameCanvas.camX) * GameCanvas.focalLength / (points[1][1] - GameCanvas.camY) + GameCanvas.screenCenterX;
        int x2 = (points[2][0] - GameCanvas.camX) * GameCanvas.focalLength / (points[2][1] - GameCanvas.camY) + GameCanvas.screenCenterX;
        int x3 = (points[3][0] - GameCanvas.camX) * GameCanvas.focalLength / (points[3][1] - GameCanvas.camY) + GameCanvas.screenCenterX;
        int y0 = (GameCanvas.camZ - points[0][2]) * GameCanvas.focalLength / (points[0][1] - GameCanvas.camY) + GameCanvas.screenCenterY;
        int y1 = (GameCanvas.camZ - points[1][2]) * GameCanvas.focalLength / (points[1][1] - GameCanvas.camY) + GameCanvas.screenCenterY;
        int y2 = (GameCanvas.camZ - points[2][2]) * GameCanvas.focalLength / (points[2][1] - GameCanvas.camY) + GameCanvas.screenCenterY;
        int y3 = (GameCanvas.camZ - points[3][2]) * GameCanvas.focalLength / (points[3][1] - GameCanvas.camY) + GameCanvas.screenCenterY;
        // The two triangles 0-1-2 and 1-2-3 together fill the quad.
        graphics.fillTriangle(x0, y0, x1, y1, x2, y2);
        graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
        if (style == 1) {
            int x4 = (points[4][0] - GameCanvas.camX) * GameCanvas.focalLength / (points[4][1] - GameCanvas.camY) + GameCanvas.screenCenterX;
            int x5 = (points[5][0] - GameCanvas.camX) * GameCanvas.focalLength / (points[5][1] - GameCanvas.camY) + GameCanvas.screenCenterX;
            int x6 = (points[6][0] - GameCanvas.camX) * GameCanvas.focalLength / (points[6][1] - GameCanvas.camY) + GameCanvas.screenCenterX;
            int x7 = (points[7][0] - GameCanvas.camX) * GameCanvas.focalLength / (points[7][1] - GameCanvas.camY) + GameCanvas.screenCenterX;
            int y4 = (GameCanvas.camZ - points[4][2]) * GameCanvas.focalLength / (points[4][1] - GameCanvas.camY) + GameCanvas.screenCenterY;
            int y5 = (GameCanvas.camZ - points[5][2]) * GameCanvas.focalLength / (points[5][1] - GameCanvas.camY) + GameCanvas.screenCenterY;
            int y6 = (GameCanvas.camZ - points[6][2]) * GameCanvas.focalLength / (points[6][1] - GameCanvas.camY) + GameCanvas.screenCenterY;
            int y7 = (GameCanvas.camZ - points[7][2]) * GameCanvas.focalLength / (points[7][1] - GameCanvas.camY) + GameCanvas.screenCenterY;
            graphics.fillTriangle(x4, y4, x5, y5, x6, y6);
            graphics.fillTriangle(x5, y5, x6, y6, x7, y7);
        }
    }

    private static void spawnShards(int count, int x1, int y1, int z1, int x2, int y2, int z2, int frame) {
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
                int x0 = (points[index][0] - GameCanvas.camX) * GameCanvas.focalLength / (points[index][1] - GameCanvas.camY) + GameCanvas.screenCenterX;
                int x1 = (points[index + 1][0] - GameCanvas.camX) * GameCanvas.focalLength / (points[index + 1][1] - GameCanvas.camY) + GameCanvas.screenCenterX;
                int y0 = (GameCanvas.camZ - points[index][2]) * GameCanvas.focalLength / (points[index][1] - GameCanvas.camY) + GameCanvas.screenCenterY;
                int y1 = (GameCanvas.camZ - points[index + 1][2]) * GameCanvas.focalLength / (points[index + 1][1] - GameCanvas.camY) + GameCanvas.screenCenterY;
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
        bolt.posY = player.posY + (GameCanvas.viewDistance << 8);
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
            int x = ResourceStore.randomRange(0, GameCanvas.WIDTH);
            int y = ResourceStore.randomRange(0, GameCanvas.HEIGHT);
            graphics.setColor(GameCanvas.blendColor(3432573, 6340863, ResourceStore.randomRange(0, 256)));
            graphics.drawLine(x, y, x - 4, y + 10);
        }
    }

    private static int vectorLength(int x, int y, int z) {
        // Each square is divided by 256 before summing, so the root is a sixteenth of the distance
        // and <<4 restores the scale, dropping the low four bits. A distance of 1600 gives 10000,
        // root 100, back to 1600. The same scaling is used by every distance helper below.
        long sum = ((long) x * x >> 8) + ((long) y * y >> 8) + ((long) z * z >> 8);
        return ResourceStore.sqrt(sum) << 4;
    }

    // Squared planar distance, clamped to the int range.
    private int distanceSq(Actor other) {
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

    private int distance(Actor other) {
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

    private int distanceTo(int x, int y, int z) {
        long sum = ((long) (posX - x) * (posX - x) >> 8) + ((long) (posY - y) * (posY - y) >> 8)
                + ((long) (posZ - z) * (posZ - z) >> 8);
        return ResourceStore.sqrt(sum) << 4;
    }

    private int nodeDistance(int nodeIndex) {
        long sum = ((long) (posX - offsetX - targetXs[nodeIndex]) * (posX - offsetX - targetXs[nodeIndex]) >> 8)
                + ((long) (posY - offsetY - targetYs[nodeIndex]) * (posY - offsetY - targetYs[nodeIndex]) >> 8)
                + ((long) (posZ - offsetZ - targetZs[nodeIndex]) * (posZ - offsetZ - targetZs[nodeIndex]) >> 8);
        return ResourceStore.sqrt(sum) << 4;
    }

    private int distanceToNode2D(int nodeIndex) {
        long sum = ((long) (posX - offsetX - targetXs[nodeIndex]) * (posX - offsetX - targetXs[nodeIndex]) >> 8)
                + ((long) (posY - offsetY - targetYs[nodeIndex]) * (posY - offsetY - targetYs[nodeIndex]) >> 8);
        return ResourceStore.sqrt(sum) << 4;
    }

    static int lerp(int from, int to, int start, int value, int end) {
        // Maps value from start..end onto from..to with truncating integer division. end must
        // differ from start, and the product is formed in int, so large spans can overflow.
        return from + (to - from) * (value - start) / (end - start);
    }

    private boolean hasFreeExit() {
        int length = entryLinks[currentNode].length;
        for (int index = 0; index < length; index++) {
            // An exit is a linked node of kind 4 whose flag bits 1 and 4 are both clear.
            if ((unitFlags[entryLinks[currentNode][index]] & 5) == 0 && typeTable[entryLinks[currentNode][index]] == 4) {
                return true;
            }
        }
        return false;
    }

    private int findFreeTargetPoint() {
        for (int index = 0; index < entryLinks[currentNode].length; index++) {
            // Returns the first linked node of kind 6 with flag bit 1 clear, or -1 if none.
            if (typeTable[entryLinks[currentNode][index]] == 6 && (unitFlags[entryLinks[currentNode][index]] & 1) == 0) {
                return entryLinks[currentNode][index];
            }
        }
        return -1;
    }

    private void updateTarget() {
        target = null;
        int playerDistance;
        // targetIndex here still holds the previous call's result, since it is refreshed only at the
        // end of this method.
        if ((flags & 0xc00) == 0 && (playerDistance = distance(player)) < sightRange && (isFree() || targetIndex < 0)
                && (kind == 108 || posY > player.posY) && screenX > 0 && screenX < GameCanvas.WIDTH && screenY > 0 && screenY < GameCanvas.HEIGHT) {
            target = player;
            if (isFree()) {
                // smooth the aim point towards the player
                if (anchorX == 0 && anchorY == 0 && anchorZ == 0) {
                    anchorX = target.posX;
                    anchorY = target.posY;
                    anchorZ = target.posZ;
                } else {
                    anchorX = target.posX + anchorX >> 1;
                    anchorY = target.posY + anchorY >> 1;
                    anchorZ = target.posZ + anchorZ >> 1;
                }
                aggroTimer = 0;
            } else if (target.hitIndex >= 0 && (globalFlags & 2) != 0) {
                if (anchorX == 0 && anchorY == 0) {
                    anchorX = target.posX;
                    anchorZ = target.posZ;
                }
                anchorY = target.posY;
                target = actors[target.hitIndex];
            }
        }
        // With no target the aim is zeroed, so the next lock starts from the target's exact
        // position.
        if (target == null) {
            anchorX = 0;
            anchorY = 0;
            anchorZ = 0;
        }
        targetIndex = findFreeTargetPoint();
    }

    private boolean isWithin(Actor other, int range) {
        if (distance(other) < range) {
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
            if ((candidate = GameCanvas.actors[index]) != null && candidate.active && candidate.health > 0 && (candidate.flags & 0x220) != 0
                    && candidate.screenY + (candidate.bounds[1] * candidate.projectedScale >> 8) < GameCanvas.HEIGHT && candidate.screenY + (candidate.bounds[3] * candidate.projectedScale >> 8) > 0
                    && (candidateDistance = distance(candidate)) <= range && candidateDistance < nearestDistance) {
                nearest = candidate;
                nearestDistance = candidateDistance;
            }
        }
        return nearest;
    }

    private boolean moveAlongPath(int steps, int speed) {
        if (nextNode < 0) {
            return false;
        }
        int dist;
        if ((dist = nodeDistance(nextNode)) < steps) {
            // Reached target, transition to next
            // Mark current as no longer active (clear 0x04)
            unitFlags[currentNode] &= ~4;
            currentNode = nextNode;
            if (entryScripts[currentNode] != -1) {
                startScript(entryScripts[currentNode] & 0xFF);
            }
            // Mark target as currently active (set 0x04)
            unitFlags[currentNode] |= 4;

            // Find next valid target
            int length = entryLinks[currentNode].length;
            int count = 0;
            for (int idx = 0; idx < length; idx++) {
                if ((unitFlags[entryLinks[currentNode][idx]] & 1) == 0 && ((unitFlags[entryLinks[currentNode][idx]] & 4) == 0 || spreadRange > 0) && (typeTable[entryLinks[currentNode][idx]] == 4 || typeTable[entryLinks[currentNode][idx]] == 10)) {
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
                // Skip entries with bit 1 set, entries with bit 4 set unless spreadRange is
                // positive, and entries whose type is neither 4 nor 10.
                for (; (unitFlags[entryLinks[currentNode][slot]] & 1) != 0 || (unitFlags[entryLinks[currentNode][slot]] & 4) != 0 && spreadRange == 0 || (
                typeTable[entryLinks[currentNode][slot]] != 4 && typeTable[entryLinks[currentNode][slot]] != 10); slot++)
                    ;
            } while (--pick >= 0);
            nextNode = entryLinks[currentNode][slot];

            // Randomize the offset around the next node
            if (kind != 104) {
                offsetX = ResourceStore.randomRange(-spreadRange / 2, spreadRange / 2);
                this.offsetY = ResourceStore.randomRange(-spreadRange / 2, spreadRange / 2);
                offsetZ = 0;
            }
            setHeading(Actor.targetXs[nextNode] - posX - offsetX, Actor.targetYs[nextNode] - posY - this.offsetY, speed);
            dist = nodeDistance(nextNode);
        }
        if (steps != 0) {
            // pixelsPerStep is dist/steps in 8.8, so each delta below equals offset*steps/dist.
            // Example: dist 2000, steps 500 gives pixelsPerStep 1024, and each axis moves a
            // quarter of its remaining offset.
            int pixelsPerStep = (int) (((long) dist << 8) / steps);
            int dx = (int) (((long) (Actor.targetXs[nextNode] - posX + offsetX) << 8) / pixelsPerStep);
            int dy = (int) (((long) (Actor.targetYs[nextNode] - posY + this.offsetY) << 8) / pixelsPerStep);
            int dz = (int) (((long) (Actor.targetZs[nextNode] - posZ + offsetZ) << 8) / pixelsPerStep);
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
        while ((nodeDist = distanceToNode2D(nextNode)) <= 2 * angle) {
            // Node reached: advance to the next node.
            unitFlags[currentNode] &= ~4;
            currentNode = nextNode;
            unitFlags[currentNode] |= 4;
            if (entryScripts[currentNode] != -1) {
                startScript(entryScripts[currentNode] & 0xFF);
            }

            // count the candidate nodes linked to this node.
            int length = entryLinks[currentNode].length;
            int count = 0;
            for (int j = 0; j < length; j++) {
                if ((unitFlags[entryLinks[currentNode][j]] & 5) == 0 && typeTable[entryLinks[currentNode][j]] == 4) {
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
                for (; (unitFlags[entryLinks[currentNode][idx]] & 5) != 0 || typeTable[entryLinks[currentNode][idx]] != 4; idx++)
                    ;
            } while (--pick >= 0);
            nextNode = entryLinks[currentNode][idx];
        }

        // The subtraction happens before the shift. The offset is reduced by 256 before squaring
        // so that tdx*tdx + tdy*tdy stays within int range.
        int tdx = Actor.targetXs[nextNode] - posX >> 8;
        int tdy = Actor.targetYs[nextNode] - posY >> 8;
        int dist;
        if ((dist = ResourceStore.sqrt(tdx * tdx + tdy * tdy)) > 0) {
            velX = (tdx << 8) / dist;
            velY = (tdy << 8) / dist;
        }
        posX += (int) ((long) angle * velX >> 8);
        posY += (int) ((long) angle * velY >> 8);
        setHeading(velX, velY, speed);
        return true;
    }

    private void setHeading(int dx, int dy, int speed) {
        int angleIndex;
        // Rounds the angle, taken on a 2048-unit circle, to the nearest of speed sectors. Adding
        // half a sector (1024/speed) before the wrap does the rounding. Example: speed 8 and a
        // shifted angle of 2000 give (2000+128)&0x7FF = 80, then 80*8/2048 = 0, so it wraps to
        // sector 0.
        direction = ((angleIndex = ResourceStore.atan2(dx, dy) << 3) + 1024 / speed & 0x7FF) * speed / 2048;
    }

    private void shootAtTarget(int dx, int dz, int spread, int speed, int weapon, boolean homing) {
        int startX = posX + dx;
        int baseY = posY;
        int startZ = posZ + dz;
        int tx;
        int ty;
        int tz;
        if (weapon < 2 && target != null) {
            // Blend shot between start and target for early-level targeting.
            int shift = weapon + 1;
            int mask = (1 << shift) - 1;
            tx = startX + mask * (anchorX + ResourceStore.randomRange(-spread, spread) + getLiftBias(target)) >> shift;
            ty = baseY + mask * (anchorY + ResourceStore.randomRange(-spread, spread)) >> shift;
            tz = anchorZ + 256;
            weapon = 0;
        } else if (target != null) {
            tx = anchorX + ResourceStore.randomRange(-spread, spread) + getLiftBias(target);
            ty = anchorY;
            tz = anchorZ + ResourceStore.randomRange(-spread, spread) + getCollisionRadius(target);
            if (target.kind == 20 && (globalFlags & 2) != 0) {
                // Force homing against this target kind.
                homing = true;
            }
        } else {
            tx = Actor.targetXs[targetIndex] + ResourceStore.randomRange(-spread, spread);
            ty = Actor.targetYs[targetIndex];
            tz = Actor.targetZs[targetIndex] + ResourceStore.randomRange(-spread, spread);
        }
        createActor(startX, baseY, startZ, tx, ty, tz, target, 0, speed, weapon, homing);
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
        for (int idx = findFirstIndexAtHeight(posY + 512000 + 1); idx >= 0 && GameCanvas.actors[idx].posY >= posY - 512000; idx--) {
            Actor cand;
            int surf;
            if (((cand = GameCanvas.actors[idx]).kind == 0 || cand.kind == 10) && pointInRectXY(posX, posY, cand.bboxCoords) && (surf = computeSurfaceHeight(cand, posX, posY)) <= posZ + cutoff + cand.velZ && surf > bestY) {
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
        for (int idx = findFirstIndexAtHeight(posY + 512000 + 1); idx >= 0 && GameCanvas.actors[idx].posY >= posY - 512000; idx--) {
            Actor cand;
            int surf;
            if ((cand = GameCanvas.actors[idx]).kind == 0 && pointInRectXY(posX, posY, cand.bboxCoords) && (surf = computeSurfaceHeight(cand, posX, posY)) <= posZ + limit && surf > bestY) {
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
                // Terrain: model >= 0 uses a sloped edge stored in bboxCoords,
                // otherwise a sloped quad from params[0/1/2] and the half extents.
                if (actor.model >= 0) {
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
        for (int idx = findFirstIndexAtHeight(y + 512000 + 1); idx >= 0 && GameCanvas.actors[idx].posY >= y - 512000; idx--) {
            Actor cand;
            int surf;
            if (((cand = GameCanvas.actors[idx]).kind == 0 || cand.kind == 10) && pointInRectXY(x, y, cand.bboxCoords) && (surf = computeSurfaceHeight(cand, x, y)) <= baseZ + range && surf > best) {
                best = surf;
            }
        }
        return best;
    }

    private static Actor findObjectAt(int x, int y, int baseZ, int range) {
        int best = -2560000;
        Actor found = null;
        for (int idx = slotCount - 1; idx >= 0; idx--) {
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
                } else if (groundY - posZ > 5120) {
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
                // Half the bounds height (bounds[1] to bounds[3]) is scaled by projectedScale.
                return (actor.bounds[3] - actor.bounds[1] >> 1) * actor.projectedScale;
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
        for (int idx = 0; idx < slotCount; idx++) {
            // The actor's own box (hitIndex) is skipped so that it never blocks itself.
            if ((itemFlags[idx] & 1025) == 0 && idx != hitIndex && pointInBox(x, y, z, boxes[idx])) {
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
                for (int idx = findFirstIndexAtHeight(ground.posY); idx < GameCanvas.actorCount; idx++) {
                    Actor cand;
                    int cost;
                    if ((cand = GameCanvas.actors[idx]).kind == 0 && (cost = distance(cand)) < bestCost) {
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
     * Relies on GameCanvas.actors[0..actorCount) being sorted by ascending posY. On an exact match
     * it can stop at any equal entry, not necessarily the first.
     */
    private static int findFirstIndexAtHeight(int y) {
        Actor[] sorted = GameCanvas.actors;
        int lo = 0;
        int hi = GameCanvas.actorCount - 1;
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
                if (distanceTo(GameCanvas.camX, GameCanvas.camY, GameCanvas.camZ) < 422400) {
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
                    GameCanvas.playSound(hintId);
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
        GameCanvas.playSound(hint);
    }

    private boolean isOnScreen() {
        // The actor counts as on screen only inside a 400x240 area and with scale under 50.
        if (pointInBox(screenX, screenY, 0, 0, GameCanvas.WIDTH, GameCanvas.HEIGHT) && scale < 50) {
            return true;
        }
        return false;
    }

    final void setReticleState(int mode) {
        state = mode;
        // Mode-specific parameter adjustments
        switch (mode) {
            case 0:
                lockIndex = -1;
                projectedScale = 256;
                paused2 = true;
                return;
            case 1:
                if (getVisibleTarget(lockIndex) != null) {
                    Actor aimed;
                    int aimedY = (aimed = getVisibleTarget(lockIndex)).posZ + getCollisionRadius(aimed);
                    int dist = aimed.posY - GameCanvas.camY;
                    int screenPos;
                    // Projected screen position of the target
                    if ((screenPos = (GameCanvas.camZ - aimedY) * GameCanvas.focalLength / dist + GameCanvas.screenCenterY) > 210) {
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
                posY = weaponTable[7][1] << 8;
                posZ = 12800;
                velZ = 0;
                velY = 0;
                velX = 0;
                break;
        }
    }

	// Target reticle update, driven by the current state
	final void updateReticle() {
		switch (this.state) {
			case 0: {
				updateVisibleList(true, true);
				if (Actor.targetCount > 0) {
					Actor.lockIndex = 0;
					setReticleState(1);
					return;
				}
				this.posX = Actor.player.posX;
				// With no target, the reticle is parked ahead of the player: weaponTable[5][1] <<
				// 8 forward and 12800 above.
				this.posY = Actor.player.posY + (Actor.weaponTable[5][1] << 8);
				this.posZ = Actor.player.posZ + 12800;
				this.projectToScreenLimited(GameCanvas.drawRange);
				this.screenX += 200 - GameCanvas.screenCenterX;
				// Solves screenX = (posX - camX) * focalLength / posZ + screenCenterX for posX.
				// This turns the shifted screen position back into world X.
				this.posX = (((this.screenX - GameCanvas.screenCenterX) * this.posZ) / GameCanvas.focalLength) + GameCanvas.camX;
				return;
			}
			case 1: {
				final Actor aimed;
				if ((aimed = Actor.getVisibleTarget(Actor.lockIndex)) == null) {
					setReticleState(0);
					return;
				}
				int x = aimed.posX + Actor.getLiftBias(aimed);
				final int z;
				final int y = aimed.posZ + Actor.getCollisionRadius(aimed);
				int w = (aimed.posY - GameCanvas.camY);
				x = ((x - GameCanvas.camX) * GameCanvas.focalLength) / w + GameCanvas.screenCenterX;
				z = ((GameCanvas.camZ - y) * GameCanvas.focalLength) / w + GameCanvas.screenCenterY;
				// Eases towards the target for a few frames (aimZ counts them). Once aimZ reaches
				// 3 it snaps exactly and the lock holds.
				if (Actor.aimZ >= 3) {
					this.screenX = x;
					this.screenY = z;
					setReticleState(2);
				} else {
					this.screenX = lerp(this.screenX, x, 0, 1, 2);
					this.screenY = lerp(this.screenY, z, 0, 1, 2);
				}
				Actor.aimZ++;
				break;
			}
			case 2: {
				if (Actor.lockIndex < 0)
					Actor.lockIndex = 0;

				if (player.target != null) {
					final Actor target = player.target;
					int x, y, z, w;
					x = target.posX + Actor.getLiftBias(target);
					z = target.posZ + Actor.getCollisionRadius(target);
					w = (target.posY - GameCanvas.camY);
					x = ((x - GameCanvas.camX) * GameCanvas.focalLength) / w + GameCanvas.screenCenterX;
					y = ((GameCanvas.camZ - z) * GameCanvas.focalLength) / w + GameCanvas.screenCenterY;
					// A locked target that projects below row 210 loses the lock.
					if (y > 210) {
						setReticleState(0);
						return;
					}
					this.screenX = x;
					this.screenY = y;
				}

				boolean scanChanged = updateVisibleList(false, (!GameCanvas.isKeyDown(1040) && Actor.player.state != 18 && Actor.paused2));
				if (scanChanged) {
					Actor.lockIndex = 0;
					setReticleState(1);
				}
				if (Actor.targetCount == 0) {
					setReticleState(0);
				} else if (targetCount > 1 && GameCanvas.isKeyPressed(32768)) {
					Actor.lockIndex++;
					// Cycling wraps, e.g. with 3 targets: 0, 1, 2, 0.
					if (Actor.lockIndex == Actor.targetCount) {
						Actor.lockIndex = 0;
					}
					paused2 = false;
					setReticleState(1);
				}
				break;
			}
			case 4: {
				this.posX = Actor.player.posX;
				this.posY = Actor.player.posY + (Actor.weaponTable[5][1] << 8);
				this.projectToScreenLimited(GameCanvas.drawRange);
				this.screenX += (200 - GameCanvas.screenCenterX);
				this.posX = (((this.screenX - GameCanvas.screenCenterX) * this.posZ) / (GameCanvas.focalLength)) + GameCanvas.camX;
				updateVisibleList(false, true);
				break;
			}
			case 5: {
				updateVisibleList(false, !GameCanvas.isKeyDown(1040));
				return;
			}
			case 6: {
				return;
			}
		}

	}

	final void paintReticle(final Graphics graphics) {
		int angleSequence = 0;
		if (Actor.player.kind == 22 && Actor.weapon == 0) {
			// Maps aimAngle % 8 as 1 -> 2, 2 -> 1, 3..7 -> 0, 0 -> 0. For example aimAngle 9 gives
			// 1, which becomes 2.
			angleSequence = Actor.aimAngle % 8;
			if (angleSequence == 1)
				angleSequence = 2;
			else if (angleSequence == 2)
				angleSequence = 1;
			else if (angleSequence > 2)
				angleSequence = 0;
		} else if (!Actor.alarm && Actor.aimAngle > 0) {
			// Alternates 1, 2, 1, ... for aimAngle 1, 2, 3, ...
			angleSequence = 1 + (Actor.aimAngle - 1) % 2;
		}
		switch (this.state) {
			case 0: {
				Actor.sprites[this.spriteIndex].paletteIndex = Actor.alarm ? 4 : 3;

				if (Actor.player.kind == 24 || Actor.player.kind == 23) {
					return;
				}
				Actor.sprites[this.spriteIndex].drawSequence(graphics, angleSequence + (Actor.player.kind == 22 && Actor.weapon == 4 ? 0 : 3), this.screenX, this.screenY, 0);
				break;
			}
			case 1: {
				final Actor target;
				final int health;
				target = Actor.getVisibleTarget(Actor.lockIndex);
				// Health in thirds: health * 3 / maxEnergy. For example 50 of 100 gives 1. Full
				// health gives 3, which is clamped to palette 2.
				health = (target.health * 3) / target.maxEnergy;
				Actor.sprites[this.spriteIndex].paletteIndex = Actor.alarm ? 4 : ((health > 2) ? 2 : health);
				Actor.sprites[this.spriteIndex].drawSequence(graphics, angleSequence + (Actor.player.kind == 22 && Actor.weapon == 4 ? 0 : 3), this.screenX, this.screenY, 0);
				break;
			}
			case 2: {
				Actor o;

				if ((o = Actor.player.target) == null) {
					Actor.sprites[this.spriteIndex].paletteIndex = Actor.alarm ? 4 : 3;
					Actor.sprites[this.spriteIndex].drawSequence(graphics, angleSequence + (Actor.player.kind == 22 && Actor.weapon == 4 ? 0 : 3), this.screenX + 200 - GameCanvas.screenCenterX, this.screenY, 0);
					break;
				}
				if (Actor.aimAngle == 1) {
					Actor.sprites[this.spriteIndex].paletteIndex = Actor.alarm ? 4 : 3;
				} else {
					final int health;
					health = (o.health * 3) / o.maxEnergy;
					Actor.sprites[this.spriteIndex].paletteIndex = Actor.alarm ? 4 : ((health > 2) ? 2 : health);
				}
				Actor.sprites[this.spriteIndex].drawSequence(graphics, angleSequence + (Actor.player.kind == 22 && Actor.weapon == 4 ? 0 : 3), this.screenX, this.screenY, 0);

				// Pan the camera when the reticle nears a screen edge
				if (Actor.player.kind == 20 && (Actor.globalFlags & 2) != 0 && !GameCanvas.isKeyDown(5) && !GameCanvas.isKeyDown(64) && !GameCanvas.isKeyDown(9) && !GameCanvas.isKeyDown(256)) {
					// The tilt moves in steps of 256 and is held within -2560..2560, which is ten
					// steps each way.
					if (this.screenX < 35 && GameCanvas.scrollSpeed > -2560)
						GameCanvas.scrollSpeed -= 256;
					else if (this.screenX > 365 && GameCanvas.scrollSpeed < 2560)
						GameCanvas.scrollSpeed += 256;
				}

				break;
			}
			case 4:
			case 5: {
				if (this.state != 4) {
					// Position is relative to the player here
					this.posX += Actor.player.posX;
					this.posY += Actor.player.posY;
					this.posZ += Actor.player.posZ;
					this.projectToScreenLimited(GameCanvas.drawRange);
					this.posX -= Actor.player.posX;
					this.posY -= Actor.player.posY;
					this.posZ -= Actor.player.posZ;
				}

				Actor o;

				if ((o = Actor.player.target) == null) {
					Actor.sprites[this.spriteIndex].paletteIndex = Actor.alarm ? 4 : 3;
					Actor.sprites[this.spriteIndex].drawSequence(graphics, angleSequence + 0, this.screenX, this.screenY, 0);
					break;
				}
				if (Actor.aimAngle == 1) {
					Actor.sprites[this.spriteIndex].paletteIndex = Actor.alarm ? 4 : 3;
				} else {
					final int health;
					health = (o.health * 3) / o.maxEnergy;
					Actor.sprites[this.spriteIndex].paletteIndex = Actor.alarm ? 4 : ((health > 2) ? 2 : health);
				}

				Actor.sprites[this.spriteIndex].drawSequence(graphics, angleSequence + 0, this.screenX, this.screenY, 0);

				break;
			}
		}
	}

	final void drawShadow(final Graphics g) {
		if (GameCanvas.cutsceneActive)
			return;

		int pal = GameCanvas.hudSheets[1].paletteIndex;
		switch (this.state) {
			case 0: {
				if ((Actor.player.kind == 22 && Actor.player.visible && (Actor.globalFlags & 0x800) != 0)
						|| (Actor.player.kind == 20 && Actor.player.visible && (Actor.globalFlags & 0x10) != 0 && Actor.player.state != 17)
						|| ((Actor.globalFlags & 0x800) != 0)) {
					// Every case exits with break rather than return, so the palette restore at
					// the end still runs.
					break;
				}
				Actor.sprites[40].drawLayer(g, this.animId, this.animFrame, this.screenX, this.screenY, this.flags);

				GameCanvas.hudSheets[0].paletteIndex = 2;
				GameCanvas.drawAt(GameCanvas.rotationFor(Actor.cursorY << 1), 0, this.screenX + Actor.dirXTable[Actor.rowIndex][Actor.columnIndex], this.screenY + Actor.dirYTable[Actor.rowIndex][Actor.columnIndex], Actor.dirZTable[Actor.rowIndex][Actor.columnIndex]);
				GameCanvas.hudSheets[0].paletteIndex = 0;
				break;
			}
			case 1: {
				if (Actor.markedUnit == null)
					break;
				if (Actor.columnIndex == 1 && Actor.rowIndex == 1)
					break;
				Actor.sprites[40].drawLayer(g, this.animId, this.animFrame, this.screenX, this.screenY, this.flags);
				break;
			}
		}
		GameCanvas.hudSheets[1].paletteIndex = pal;
	}

	// Projects the marker to the screen and clamps it to the edges; false when it stays centred
	private boolean updateScreenPosition() {
		this.scale = this.posY - GameCanvas.camY;
		// Projects only when more than 256 in front of the camera. The depth is then shifted down
		// by 8 bits.
		if (this.scale > 256) {
			this.screenX = ((this.posX - GameCanvas.camX) * GameCanvas.focalLength) / this.scale + GameCanvas.screenCenterX;
			this.screenY = ((GameCanvas.camZ - this.posZ) * GameCanvas.focalLength) / this.scale + GameCanvas.screenCenterY;
			this.scale >>= 8;
		}

		if (Actor.markedUnit != null && Actor.markedUnit.visible && (Actor.markedUnit.flags & 0x40) == 0) {
			int[] coords;
			final int z;
			coords = getCollisionBox(Actor.markedUnit, 7);
			z = (10 * (int) (((long) Actor.markedUnit.projectedScale * Math.max((Actor.markedUnit.fixedScale >> 1), 256)) >> 8)) >> 8;
			this.screenY = coords[1] - z - 4;
		}

		// A target behind the player is projected at the player's depth and pinned to row 220.
		// columnIndex picks the left, middle or right arrow.
		if ((Actor.player.posY - this.posY) > 0) {
			// Behind the player: pin to the bottom edge
			this.scale = Actor.player.posY - GameCanvas.camY;
			this.screenX = ((this.posX - GameCanvas.camX) * GameCanvas.focalLength) / this.scale + GameCanvas.screenCenterX;
			if (this.screenX < 20) {
				this.screenX = 3;
				Actor.columnIndex = 0;
			} else if (this.screenX > 380) {
				this.screenX = 397;
				Actor.columnIndex = 2;
			} else {
				Actor.columnIndex = 1;
			}
			Actor.rowIndex = 2;
			this.screenY = 220;
		} else {
			final int dx = this.posX - Actor.player.posX;
			// Farther than 102400 sideways from the player, or already off the left or right
			// screen edge, the marker is clamped to x 3 or 397.
			if (dx >= -102400 && this.screenX >= 3) {
				if (dx <= 102400 && this.screenX <= 397) {
					Actor.columnIndex = 1;
				} else {
					this.screenX = 397;
					Actor.columnIndex = 2;
				}
			} else {
				this.screenX = 3;
				Actor.columnIndex = 0;
			}

			if (this.screenY < 40) {
				this.screenY = 40;
				Actor.rowIndex = 0;
			} else if (this.screenY <= 220) {
				Actor.rowIndex = 1;
				// The only centred case returns false. Here the marker uses cursorX's sequence and
				// is kept within x 36..364.
				if (Actor.columnIndex == 1) {
					this.setSequence(Actor.cursorX);
					if (this.screenX < 36) {
						this.screenX = 36;
					} else if (this.screenX > 364) {
						this.screenX = 364;
					}
					return false;
				}
				return true;
			} else {
				this.screenY = 220;
				Actor.rowIndex = 2;
			}
		}

		return true;
	}

	// Closest living actor of the wanted kind (0 means any kind from 100 to 199)
	private static Actor findNearestOfKind() {
		int best = Integer.MAX_VALUE;
		Actor nearest = null;
		for (int i = 0; i < GameCanvas.actorCount; i++) {
			int dist;
			// A wantedKind of 0 accepts any kind from 100 to 199 (kind / 100 == 1). The strict <
			// keeps the earlier object on equal distances.
			if (GameCanvas.actors[i] != null && (GameCanvas.actors[i].kind == Actor.wantedKind || Actor.wantedKind == 0 && GameCanvas.actors[i].kind / 100 == 1) && GameCanvas.actors[i].active
					&& GameCanvas.actors[i].health > 0 && (dist = Actor.player.distanceSq(GameCanvas.actors[i])) < best) {
				nearest = GameCanvas.actors[i];
				best = dist;
			}
		}
		return nearest;
	}

	private static int[] getCollisionBox(final Actor aimed, final int pad) {
		final int adjust;
		final int[] c;
		c = new int[4];

		adjust = lerp(0, 10, 0, pad, 7);
		// projectedScale and fixedScale are both 8.8 fixed point, and their product is taken in long
		// before shifting. For example 256 * 256 >> 8 = 256, which leaves the bounds unscaled.
		// Each side gets 2 extra pixels.
		c[0] = aimed.screenX + ((aimed.bounds[0] - adjust) * (int) (((long) aimed.projectedScale * aimed.fixedScale) >> 8) >> 8) - 2;
		c[1] = aimed.screenY + ((aimed.bounds[1] - adjust) * (int) (((long) aimed.projectedScale * aimed.fixedScale) >> 8) >> 8) - 2;
		c[2] = aimed.screenX + ((aimed.bounds[2] + adjust) * (int) (((long) aimed.projectedScale * aimed.fixedScale) >> 8) >> 8) + 2;
		c[3] = aimed.screenY + ((aimed.bounds[3] + adjust) * (int) (((long) aimed.projectedScale * aimed.fixedScale) >> 8) >> 8) + 2;

		return c;
	}

	private static int[] getExpandedBounds(final Actor aimed, final int pad) {
		final int[] bounds = new int[4];
		int[] box = getBoundsFor(aimed);
		bounds[0] = aimed.screenX + ((box[0] - pad) * (int) (((long) aimed.projectedScale * aimed.fixedScale) >> 8) >> 8);
		bounds[1] = aimed.screenY + ((box[1] - pad) * (int) (((long) aimed.projectedScale * aimed.fixedScale) >> 8) >> 8);
		bounds[2] = aimed.screenX + ((box[2] + pad) * (int) (((long) aimed.projectedScale * aimed.fixedScale) >> 8) >> 8);
		bounds[3] = aimed.screenY + ((box[3] + pad) * (int) (((long) aimed.projectedScale * aimed.fixedScale) >> 8) >> 8);
		return bounds;
	}

	// Collects the targets in view, sorted by distance; true when the lock has to be reacquired
	private static boolean updateVisibleList(final boolean resort, final boolean skipReposition) {
		int minX, maxX;
		boolean doResort;
		boolean changed;
		candidateCount = 0;
		if (Actor.player.kind == 20 && (Actor.globalFlags & 2) != 0) {
			minX = 0;
			maxX = GameCanvas.WIDTH;
		} else {
			minX = 35;
			maxX = 365;
		}
		final int lim;
		lim = maxX;
		for (int i = 0; i < GameCanvas.actorCount; i++) {
			Actor obj;
			// Keeps only objects with flag 0x20 set and flag 0x200 clear.
			if ((obj = GameCanvas.actors[i]) == null || (obj.flags & 0x220) != 32) {
				continue;
			}
			// Depth window: strictly in front of the player, and nearer than the current level's
			// weaponTable range.
			if (!obj.active || obj.health <= 0 || obj.posY <= Actor.player.posY || obj.posY >= Actor.player.posY + (Actor.weaponTable[Actor.weapon][1] << 8)) {
				continue;
			}
			// The x test is strict on both sides. The vertical test passes if any part of the
			// scaled bounds overlaps rows 0 to 240.
			if (obj.screenX < lim && obj.screenX > minX && obj.screenY + ((obj.bounds[1] * obj.projectedScale) >> 8) < GameCanvas.HEIGHT && obj.screenY + ((obj.bounds[3] * obj.projectedScale) >> 8) > 0) {
				Actor.scanVisible[candidateCount] = (short) i;
				Actor.slotValues[candidateCount] = player.distanceSq(obj);
				candidateCount++;
			}
		}

		if (candidateCount > 1) {
			// Sorts by distance, so index 0 is always the nearest target.
			sortByKey(Actor.scanVisible, Actor.slotValues, 0, candidateCount - 1);
		}

		doResort = resort;
		changed = false;
		if (!resort) {
			if (Actor.targetCount == candidateCount) {
				for (int i = 0; i < candidateCount; i++) {
					if (Actor.prevVisible[i] != Actor.scanVisible[i]) {
						changed = true;
						break;
					}
				}

				if (changed) {
					// Follow the locked target to its new place in the list
					for (int i = 0; i < candidateCount; i++) {
						// With skipReposition the search only covers positions up to the current
						// index, so the lock can move towards the front of the list but never
						// further back.
						if ((skipReposition && Actor.lockIndex >= i) || (!skipReposition && Actor.lockIndex >= 0)) {
							// prevVisible still holds the previous scan here, so this looks up the
							// old locked target. It must run before the copy below overwrites
							// prevVisible.
							if (Actor.prevVisible[Actor.lockIndex] == Actor.scanVisible[i]) {
								Actor.lockIndex = i;
								break;
							}
						}
					}
				}
			} else {
				for (int i = 0; i < candidateCount; i++) {
					if ((skipReposition && Actor.lockIndex >= i) || (!skipReposition && Actor.lockIndex >= 0)) {
						if (Actor.prevVisible[Actor.lockIndex] == Actor.scanVisible[i]) {
							changed = true;
							Actor.lockIndex = i;
							break;
						}
					}
				}

				// The count changed and the locked target is gone from view, so the caller has to
				// pick a new one.
				if (!changed) {
					doResort = true;
				}
			}
		}

		for (int i = 0; i < candidateCount; i++) {
			Actor.prevVisible[i] = Actor.scanVisible[i];
		}
		targetCount = candidateCount;

		return doResort;
	}

	private static Actor getVisibleTarget(final int idx) {
		// Valid only for 0 <= idx < targetCount. prevVisible holds object indices from the last
		// scan.
		return GameCanvas.actors[Actor.prevVisible[idx]];
	}

	// Quicksort of values by ascending keys
	private static void sortByKey(final short[] values, final int[] keys, final int lo, final int hi) {
		int left, right, pivot;
		left = lo;
		right = hi;
		// Hoare-style partition. Keys and values are swapped together, so each object index stays
		// paired with its distance. Needs lo <= hi; the caller only sorts two or more entries.
		pivot = keys[(lo + hi) / 2];
		do {
			while (keys[left] < pivot)
				left++;
			while (keys[right] > pivot)
				right--;
			if (left <= right) {
				// Swap keys and values
				final short s;
				s = values[left];
				values[left] = values[right];
				values[right] = s;
				final int t;
				t = keys[left];
				keys[left] = keys[right];
				keys[right] = t;
				left++;
				right--;
			}
		} while (left <= right);
		if (lo < right)
			sortByKey(values, keys, lo, right);
		if (left < hi)
			sortByKey(values, keys, left, hi);
	}

	private void applyEvent(final int slot, final int cursor, final int type) {
		switch (type) {
			case 0:
				this.state = 0;
				Actor.cursorX = 8;
				break;
			case 1:
				this.state = 0;
				Actor.cursorX = 9;
				break;
			case 2:
				this.state = 0;
				Actor.cursorX = 10;
				break;
			case 3:
			case 4:
			case 5:
			case 6:
				this.state = 1;
				// Types 3..6 map to cursorX 11..14 and switch to state 1. Unlisted types leave
				// state and cursorX unchanged.
				Actor.cursorX = type - 3 + 11;
				if (type == 3) {
					Actor.cursorX = 11;
				}
				break;
			case 7:
				this.state = 0;
				Actor.cursorX = 15;
				break;
			case 8:
				this.state = 0;
				Actor.cursorX = 16;
				break;
		}

		switch (this.state) {
			case 0: {
				this.posX = Actor.targetXs[slot];
				this.posY = Actor.targetYs[slot];
				// In state 0 the marker sits 25600 above the slot's Z.
				this.posZ = Actor.targetZs[slot] + 25600;
				break;
			}
			case 1: {
				Actor.wantedKind = cursor;
				break;
			}
		}
	}

	final void updateView() {
		if (GameCanvas.cutsceneActive)
			return;

		switch (this.state) {
			case 1:
				if ((Actor.markedUnit = Actor.findNearestOfKind()) == null) {
					break;
				}
				this.posX = Actor.markedUnit.posX;
				this.posY = Actor.markedUnit.posY;
				this.posZ = Actor.markedUnit.posZ;

				Actor.cursorY = this.distance(Actor.player) >> 8;

				// Sequences are only updated at an edge. The centre entry of angleOffsets is never
				// used here, because that case returns false.
				if (this.updateScreenPosition()) {
					this.setSequence(17 + Actor.angleOffsets[Actor.rowIndex][Actor.columnIndex]);
				}
				break;
			case 0:
				Actor.cursorY = this.distanceTo2D(Actor.player) >> 8;
				if (this.updateScreenPosition()) {
					this.setSequence(0 + Actor.angleOffsets[Actor.rowIndex][Actor.columnIndex]);
				}
				break;
		}
	}

	private static void setHintId(final int id) {
		hintId = id;
	}

	static void clearHint() {
		hintId = -1;
	}

	static boolean drawHint(final Graphics g) {
		if (hintId >= 0) {
			GameCanvas.drawHintOverlay(g, hintId);
			return true;
		} else {
			return false;
		}
	}

	private static void startBanner(final int duration, final int action) {
		// Stored as duration * 1500 and shown as bannerTimer / 1000. For example duration 2 gives
		// 3000, which displays as 3.
		bannerTimer = (duration * 1500);
		bannerAction = action;
	}

	// Countdown banner; runs its script when the time is up
	static boolean drawBanner(final Graphics g) {
		if (bannerTimer > 0) {
			Actor.sprites[11].drawSequence(g, 12, 200, 4, 0);
			GameCanvas.hudSheets[0].paletteIndex = 0;
			GameCanvas.drawAt(Text.loadText(GameCanvas.formatTime((long) (bannerTimer / 1000))), 0, 200, 12, 3);
			// The timer only counts down while gameState is 6.
			if (GameCanvas.gameState == 6) {
				bannerTimer -= GameCanvas.frameTime;
			}
			// After the timer reaches zero, the next call returns false. The script therefore runs
			// only on the frame the timer crosses zero.
			if (bannerTimer <= 0) {
				Actor.runScript(bannerAction);
			}
			return true;
		}
		return false;
	}

	static int addToQueue(final short event) {
		// Returns the index the event was stored at.
		activeList[activeCount++] = event;
		return activeCount - 1;
	}

	// Reuses the first freed slot, or appends a new one
	private int allocCollisionSlot() {
		// Scans below slotCount for the first slot flagged 0x400 (freed). If none is found, i
		// ends at slotCount and a new slot is appended. A box array already in the slot is
		// kept and reused.
		int slot;
		for (slot = 0; slot < Actor.slotCount && (Actor.itemFlags[slot] & 0x400) == 0; slot++) {
		}
		Actor.itemFlags[slot] = 0;
		Actor.actors[slot] = this;
		if (Actor.boxes[slot] == null) {
			Actor.boxes[slot] = new int[6];
		}
		if (slot == Actor.slotCount) {
			Actor.slotCount++;
		}
		return slot;
	}

	static void freeSlot(final int idx) {
		if (idx < 0)
			return;

		// Marks the slot freed, then drops any freed slots from the top so slotCount stays
		// just past the last live slot. A negative index is ignored.
		Actor.itemFlags[idx] |= 0x400;
		while (Actor.slotCount > 0 && (Actor.itemFlags[Actor.slotCount - 1] & 0x400) != 0) {
			Actor.slotCount--;
		}
	}

	private void setCollisionBox(final int[] box) {
		Actor.boxes[hitIndex] = box;
	}

	// Box around a centre point with the given half extents
	private void moveTo(final int centreX, final int centreY, final int halfWidth, final int halfHeight) {
		// Z is fixed at 0 on both corners.
		Actor.boxes[hitIndex][0] = centreX - halfWidth;
		Actor.boxes[hitIndex][1] = centreY - halfHeight;
		Actor.boxes[hitIndex][2] = 0;

		Actor.boxes[hitIndex][3] = centreX + halfWidth;
		Actor.boxes[hitIndex][4] = centreY + halfHeight;
		Actor.boxes[hitIndex][5] = 0;
	}

	private void setBoxRaw(final int a0x, final int a0y, final int a0z, final int a1x, final int a1y, final int a1z) {
		Actor.boxes[hitIndex][0] = a0x;
		Actor.boxes[hitIndex][1] = a0y;
		Actor.boxes[hitIndex][2] = a0z;

		Actor.boxes[hitIndex][3] = a1x;
		Actor.boxes[hitIndex][4] = a1y;
		Actor.boxes[hitIndex][5] = a1z;
	}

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
                            for (int k = 0; k < GameCanvas.actorCount; k++) {
                                Actor unit;
                                // Box edges are the centre plus or minus the half size shifted by
                                // 8, so a half width of 10 covers 2560 on each side.
                                if ((unit = GameCanvas.actors[k]) != null && (unit.flags & 0x20) != 0 && unit.health > 0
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
                            for (int k = 0; k < GameCanvas.actorCount; k++) {
                                Actor unit;
                                if ((unit = GameCanvas.actors[k]) != null && (unit.flags & 0x20) != 0 && unit.health > 0
                                        && unit.kind == entryParams[trigger][1] && pointInBox(unit.posX, unit.posY,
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
                                && (entryParams[trigger][2] == 0 || player.posZ > targetZs[trigger]
                                        && player.posZ < targetZs[trigger] + (entryParams[trigger][2] << 8))) {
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
                            entryParams[trigger][1] = entryParams[trigger][0];
                            unitFlags[trigger] |= 0x800;
                        }
                        // Fires on the update where the count reaches zero, so a load of 30 fires
                        // on the 30th update and a load of 0 fires on the first. Clearing 0x800
                        // makes the next arming reload from argument 0.
                        if (--entryParams[trigger][1] <= 0) {
                            unitFlags[trigger] |= 0x400;
                            unitFlags[trigger] &= ~0x800;
                        }
                    }
                } else if (entryScripts[trigger] != -1) {
                    runScript(entryScripts[trigger] & 0xff);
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
        // Scans from the end, so when several units share a spawnIndex the most recently added one is
        // returned. Returns null when none matches.
        for (int k = GameCanvas.actorCount - 1; k >= 0; --k) {
            if (GameCanvas.actors[k] == null || GameCanvas.actors[k].spawnIndex != uid) continue;
            return GameCanvas.actors[k];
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
        // scriptOps holds one opcode per step and scriptArgs one operand row per step, at the same
        // index. Unknown opcodes fall to the default case and are skipped.
        short[] opcodes = scriptOps[scriptId];
        short[][] operands = scriptArgs[scriptId];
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
                    unit.setHazardState(5);
                    break;
                }
                if (unit.params[3] == 0) {
                    unit.timer = -2;
                    unit.setHazardState(2);
                    break;
                }
                unit.timer = unit.params[1];
                unit.setHazardState(2);
                break;
            }
            case 2: {
                for (int h = 0; h < operands[step][2]; ++h) {
                    // Spawns a number of units given by operand 2. Operand 3 equal to 0 adds flag
                    // 0x2000, and kind 104 is placed in orbit by its index out of that count.
                    Actor actor = new Actor(-1, operands[step][0], operands[step][1], operands[step][4]);
                    if (operands[step][3] == 0) {
                        int flagBits = actor.flags;
                        actor.flags = flagBits | 0x2000;
                    }
                    GameCanvas.registerActor(actor);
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
                short[] fx = target.effect;
                // Strength is a percent of maxEnergy: 50 against 300 stores 150.
                int strength = operands[step][2] * target.maxEnergy / 100;
                fx[0] = (short)strength;
                target.effect[1] = operands[step][1];
                break;
            }
            case 6: {
                short a = operands[step][0];
                for (int n = 0; n < GameCanvas.actorCount; ++n) {
                    Actor a2;
                    if ((a2 = GameCanvas.actors[n]) == null || (a2.flags & 0x20) == 0 || !Actor.pointInBox(a2.posX, a2.posY, Actor.targetXs[a] - (Actor.halfWidthTable[a] << 8), Actor.targetYs[a] - (Actor.halfHeightTable[a] << 8), Actor.targetXs[a] + (Actor.halfWidthTable[a] << 8), Actor.targetYs[a] + (Actor.halfHeightTable[a] << 8))) continue;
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
            // Checkpoints only move forward and are never saved in game mode 2. The player is moved
            // to the checkpoint point before saving so that the save records that point, then put
            // back; reordering these lines would save the current position instead.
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
            // Re-enables the unit in operand 2 only when both operand 0 and operand 1 are enabled,
            // meaning bit 1 is clear on each.
            case 30: {
                if ((Actor.unitFlags[operands[step][0]] & 1) == 0 && (Actor.unitFlags[operands[step][1]] & 1) == 0) {
                    short uid = operands[step][2];
                    Actor.unitFlags[uid] = (short)(Actor.unitFlags[uid] & 0xFFFFFFFE);
                    break;
                }
                break;
            }
            // Re-enables operand 2 unless both operands 0 and 1 are disabled.
            case 31: {
                if ((Actor.unitFlags[operands[step][0]] & 1) != 0 && (Actor.unitFlags[operands[step][1]] & 1) != 0) break;
                short uid = operands[step][2];
                Actor.unitFlags[uid] = (short)(Actor.unitFlags[uid] & 0xFFFFFFFE);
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
                Actor.startCutscene(operands[step][0]);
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
            // Starts a ramp only when none is running and the target is positive; otherwise the
            // angle snaps to the new value at once. Values are shifted by 8, so operand 2 means
            // 512. Example: angle 256, operands 2 and 4 give (2048+256-512)/(256+512) = 2 steps of
            // (512-256)/2 = 128.
            case 48: {
                int target = operands[step][1] << 8;
                int now = operands[step][0] << 8;
                if (target > 0 && Actor.player.burstLeft2 <= 0) {
                    // Angle plus now of zero gives no steps, so the angle snaps as below.
                    Actor.player.burstLeft2 = Actor.player.angle + now == 0 ? 0 : (2 * target + Actor.player.angle - now) / (Actor.player.angle + now);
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
            // Does nothing while bit 0x200 is already set, so an active combo is not restarted. The
            // timer is the operand times 1000.
            case 49: {
                if ((Actor.player.flags & 0x200) != 0) break;
                Actor.player.flags = Actor.player.flags | 0x200;
                Actor.cooldown = operands[step][0] * 1000;
                break;
            }
            case 50: {
                Actor.weaponSlots[2][0] = (short)(Actor.weaponSlots[2][0] + operands[step][0]);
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
                Actor.player.setVehicleState(5);
                break;
            }
            // Does nothing while cooldown is still positive. Unlike case 49, this also plays a
            // sound.
            case 53: {
                if (Actor.cooldown > 0) break;
                Actor.player.flags = Actor.player.flags | 0x200;
                Actor.cooldown = operands[step][0] * 1000;
                GameCanvas.playSound(21);
                break;
            }
            // Sets or clears bit operand 1 in every box slot whose actor is this unit; actors and
            // itemFlags share the same index. A negative uid is ignored.
            case 54: {
                if (operands[step][0] < 0) break;
                Actor actor = Actor.findUnitByUid(operands[step][0]);
                if (actor == null) break;
                for (int n = 0; n < Actor.slotCount; ++n) {
                    if (Actor.actors[n] != actor) continue;
                    if (operands[step][2] != 0) {
                        Actor.itemFlags[n] = (short)(Actor.itemFlags[n] | 1 << operands[step][1]);
                        continue;
                    }
                    Actor.itemFlags[n] = (short)(Actor.itemFlags[n] & ~(1 << operands[step][1]));
                }
                break;
            }
            // Every camera position moves by the same offset as the player, so the view does not
            // jump when the player is shifted between the two points.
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
                player.spawnScript = yaw;
                player.hitTimer = accel;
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
                player.setFlyerState(1);
                return;
            }
            case 6: 
            case 7: 
            case 8: 
            case 9: {
                GameCanvas.enterArea(kind);
                player.spawnScript = yaw;
                player.hitTimer = accel;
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
        runningScript = scriptId;
        // A position of -1 marks a script that has not started; advanceScript returns true and
        // does not move while it stays negative.
        scriptPos = -1;
        needsRedraw = false;
    }

    private boolean advanceScript() {
        if (runningScript < 0 || scriptPos < 0) return true;
        scriptPos = scriptPos + 1;
        needsRedraw = false;
        // Moving past the last step clears runningScript to -1, and the method returns true. False
        // means steps remain.
        if (scriptPos >= scriptOps[runningScript].length) {
            runningScript = -1;
            return true;
        }
        return false;
    }

    final void updateScript() {
        if ((flags & 0x100) != 0) {
            // The damage-over-time step adds back last tick's share and then subtracts the new
            // share, so health moves by effect[2]/effect[3] per tick without integer rounding
            // building up. With effect[2]=30, effect[3]=3 and effect[4]=3, the ticks apply 10, 10
            // and 10. effect[3] must not be zero.
            health += (effect[2] * (effect[3] - effect[4])) / effect[3];
            // When the countdown runs out, bit 0x100 is cleared and points is dropped, so the line
            // after this block still subtracts the full total but no particle is spawned.
            if (--effect[4] <= 0) {
                flags &= 0xfffffeff;
                points = null;
            }
            health -= (effect[2] * (effect[3] - effect[4])) / effect[3];
            if (points != null) {
                // Particles are spread by up to ±2560 in X and Y around the actor.
                createActor(
                        points[0][0],
                        points[0][1],
                        points[0][2],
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
        if (runningScript >= 0) {
            short ops[] = scriptOps[runningScript];
            short args[][] = scriptArgs[runningScript];
            if (scriptPos < 0) {
                scriptPos = 0;
            }
            // Runs ops in one go until one sets needsRedraw or runningScript goes negative. Ops 11
            // and 34 set needsRedraw and skip advanceScript, so the script waits at that op until
            // it is advanced from elsewhere, for example by mode 10 in updateDecor.
            while (runningScript >= 0 && !needsRedraw) {
                switch (ops[scriptPos]) {
                    default:
                        break;

                    case 5:
                        GameCanvas.removeActor(this);
                        break;

                    case 9:
                        switch (args[scriptPos][0]) {
                            default:
                                break;

                            case 8:
                                flags &= 0xfffff3ff;
                                break;

                            case 9:
                                flags |= 0x800;
                                break;

                            case 10:
                                flags |= 0x400;
                                break;
                        }
                        break;

                    case 20:
                        // A non-positive size argument falls back to 256.
                        spawnEffect(posX, posY - 256, posZ, args[scriptPos][1] > 0 ? args[scriptPos][1] : 256, 0, true);
                        break;

                    case 10:
                        if (args[scriptPos][0] != 0) {
                            flags |= 0x200;
                        } else {
                            flags &= 0xfffffdff;
                        }
                        break;

                    case 35:
                        if (args[scriptPos][0] != 0) {
                            flags |= 0x1000;
                        } else {
                            flags &= 0xffffefff;
                        }
                        break;

                    case 43:
                        runScript(args[scriptPos][0]);
                        break;

                    case 44:
                        if (args[scriptPos][0] != 0) {
                            // The bit index comes from the script, and Java uses only its low 5
                            // bits.
                            flags |= 1 << args[scriptPos][1];
                        } else {
                            flags &= ~(1 << args[scriptPos][1]);
                        }
                        break;

                    case 11:
                        needsRedraw = true;
                        timer = args[scriptPos][1];
                        setScriptAction(args[scriptPos][0]);
                        break;

                    case 34:
                        needsRedraw = true;
                        setSequence(args[scriptPos][0]);
                        timer = args[scriptPos][1];
                        setScriptAction(10);
                        break;

                    case 39:
                        if (effect == null) {
                            effect = new short[6];
                        }
                        effect[5] = args[scriptPos][0];
                        flags |= 0x8000;
                        break;

                    case 38:
                        int targetAngle = args[scriptPos][0] << 8;
                        int turnTicks;
                        // The target angle uses 256 per unit, like angle itself. With a duration
                        // and no turn already running, the turn is spread over turnTicks ticks: a
                        // target of 90 from 0 over 10 ticks gives an angleStep of 2304. Otherwise
                        // the angle snaps to the target at once.
                        if ((turnTicks = args[scriptPos][1]) > 0 && burstLeft2 <= 0) {
                            angleStep = (targetAngle - angle) / turnTicks;
                            burstLeft2 = turnTicks;
                        } else {
                            angleStep = 0;
                            angle = targetAngle;
                        }
                        // Clears the 0x8000 bit that op 39 sets.
                        flags &= 0xffff7fff;
                        break;

                    case 0:
                        // Bit 0 in unitFlags marks the unit as switched off. For types 1 and 7 to
                        // 11, the live unit is also deactivated and its item entry marked.
                        unitFlags[args[scriptPos][0]] |= 1;
                        Actor unit;
                        switch (typeTable[args[scriptPos][0]]) {
                            default:
                                break;

                            case 1:
                            case 7:
                            case 8:
                            case 9:
                            case 10:
                            case 11:
                                if ((unit = findUnitByUid(args[scriptPos][0])) != null) {
                                    unit.active = false;
                                    if (unit.hitIndex >= 0) {
                                        itemFlags[unit.hitIndex] |= 1;
                                    }
                                }
                                break;

                            case 2:
                                // Type 2 units also lose the 0x400 and 0x800 bits, and op 1 does
                                // not restore them.
                                unitFlags[args[scriptPos][0]] &= -3073;
                                break;
                        }
                        break;

                    case 1:
                        unitFlags[args[scriptPos][0]] &= -2;
                        switch (typeTable[args[scriptPos][0]]) {
                            default:
                                break;

                            case 1:
                            case 7:
                            case 8:
                            case 9:
                            case 10:
                            case 11:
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

    private void setScriptAction(int action) {
        // Only the listed kinds react to a script action. Kind 101 queues a state change, kind 50
        // uses setSoldierAction, and the rest set mode directly.
        switch (kind) {
            default:
                break;

            case 22:
                mode = action;
                break;

            case 24:
                mode = action;
                break;

            case 104:
                mode = action;
                break;

            case 20:
                mode = action;
                break;

            case 106:
                mode = action;
                break;

            case 101:
                setPendingState(action);
                break;

            case 103:
                mode = action;
                break;

            case 7:
                mode = action;
                break;

            case 50:
                setSoldierAction(action);
                break;

            case 23:
                mode = action;
                break;
        }
    }

    // Step state bits: 1 = started, 2 = finished.
    private static boolean runCutsceneSteps(int cutscene, boolean finishing) {
        boolean allDone = true;
        // There are two passes over one step list. The normal pass covers steps [0,
        // cutsceneNormalSteps[cutscene]). The finishing pass covers [cutsceneNormalSteps[cutscene],
        // cutsceneSteps[cutscene].length) and always returns true.
        int stepEnd = finishing ? cutsceneSteps[cutscene].length : cutsceneNormalSteps[cutscene];
        short args[][] = cutsceneArgs[cutscene];
        for (int k = finishing ? cutsceneNormalSteps[cutscene] : 0; k < stepEnd; k++) {
            if ((cutsceneStepFlags[cutscene][k] & 2) != 0) {
                continue;
            }
            // A step that finishes during this call still counts as not done, so the cutscene
            // reports completion on the call after.
            allDone = false;
            // a step waits until the step it depends on has finished
            if (!finishing && cutsceneAfter[cutscene][k] >= 0 && (cutsceneStepFlags[cutscene][cutsceneAfter[cutscene][k]] & 2) == 0) {
                continue;
            }
            if ((cutsceneStepFlags[cutscene][k] & 1) == 0) {
                // The duration countdown is loaded on the step's first run only. The end of the
                // loop then decrements it every tick the step runs.
                cutsceneTimers[k] = cutsceneDurations[cutscene][k];
            }
            switch (cutsceneOps[cutscene][k]) {
                default:
                    break;

                case 1:
                    GameCanvas.messageId = args[k][0];
                    if (cutsceneDurations[cutscene][k] > 0) {
                        if ((cutsceneStepFlags[cutscene][k] & 1) == 0) {
                            GameCanvas.messageTimer = cutsceneDurations[cutscene][k];
                        }
                        // A message step finishes only once its countdown has run out, and only
                        // when it has a positive duration.
                        if (cutsceneTimers[k] <= 0) {
                            cutsceneStepFlags[cutscene][k] |= 2;
                        }
                    }
                    break;

                case 2:
                    if ((cutsceneStepFlags[cutscene][k] & 1) == 0) {
                        if (args[k][0] > 0) {
                            // Level arguments are shifted by 8 to match the 256-per-unit
                            // coordinates. A positive args[0] pans to a fixed position, a positive
                            // args[1] pans to a level actor slot, and anything else stops
                            // following.
                            GameCanvas.panCameraTo(args[k][0], cutsceneDurations[cutscene][k],
                                    args[k][2] << 8,
                                    args[k][3] << 8, args[k][4] << 8);
                        } else if (args[k][1] > 0) {
                            GameCanvas.panCameraToActor(cutsceneSlotActors[args[k][1]], cutsceneDurations[cutscene][k],
                                    args[k][2] << 8,
                                    args[k][3] << 8, args[k][4] << 8);
                        } else {
                            GameCanvas.followActor(null, 0);
                        }
                    }
                    if (GameCanvas.cameraPanTimer <= 0) {
                        cutsceneStepFlags[cutscene][k] |= 2;
                    }
                    break;

                case 3:
                    GameCanvas.showDialog(args[k][0], 15);
                    cutsceneStepFlags[cutscene][k] |= 2;
                    break;

                case 4:
                    spawnEffect(targetXs[args[k][0]] + (args[k][1] << 8), 
                            targetYs[args[k][0]] + (args[k][2] << 8), 
                            targetZs[args[k][0]] + (args[k][3] << 8), 256, 0,
                            true);
                    cutsceneStepFlags[cutscene][k] |= 2;
                    break;

                case 7:
                    if (cutsceneTimers[k] <= 0) {
                        cutsceneStepFlags[cutscene][k] |= 2;
                    }
                    break;

                case 5:
                    Actor unit = cutsceneSlotActors[args[k][0]];
                    // Bit 4 moves from the unit's old anchor index to the new one, so only one
                    // index carries it. The unit is placed at the new anchor's stored position and
                    // detached from any platform.
                    unitFlags[unit.currentNode] &= -5;
                    unit.nextNode = unit.currentNode = unit.spawnIndex = args[k][1];
                    unitFlags[unit.currentNode] |= 4;
                    unit.posX = targetXs[args[k][1]];
                    unit.posY = targetYs[args[k][1]];
                    unit.posZ = targetZs[args[k][1]];
                    unit.platform = null;
                    cutsceneStepFlags[cutscene][k] |= 2;
                    break;

                case 8:
                    unitFlags[args[k][0]] |= 1;
                    if (typeTable[args[k][0]] == 2) {
                        unitFlags[args[k][0]] &= -3073;
                    } else if ((typeTable[args[k][0]] == 1 || typeTable[args[k][0]] == 8
                            || typeTable[args[k][0]] == 7 || typeTable[args[k][0]] == 10 || typeTable[args[k][0]] == 9)
                            && (unit = findUnitByUid(args[k][0])) != null) {
                        unit.active = false;
                    }
                    cutsceneStepFlags[cutscene][k] |= 2;
                    break;

                case 9:
                    unitFlags[args[k][0]] &= -2;
                    if (typeTable[args[k][0]] == 1 || typeTable[args[k][0]] == 8
                            || typeTable[args[k][0]] == 7 || typeTable[args[k][0]] == 10 || typeTable[args[k][0]] == 9) {
                        if ((unit = findUnitByUid(args[k][0])) != null) {
                            unit.active = true;
                        }
                    }
                    cutsceneStepFlags[cutscene][k] |= 2;
                    break;

                case 6:
                    Actor member = cutsceneSlotActors[args[k][0]];
                    // The actor in slot 0 is not removed. Its health is set to 0 instead.
                    if (args[k][0] != 0) {
                        GameCanvas.removeActor(member);
                    } else {
                        member.health = 0;
                    }
                    cutsceneStepFlags[cutscene][k] |= 2;
                    break;

                case 10:
                    runScript(args[k][0]);
                    cutsceneStepFlags[cutscene][k] |= 2;
                    break;

                case 11:
                    if ((cutsceneStepFlags[cutscene][k] & 1) == 0) {
                        player.nextNode = args[k][0];
                        player.timer = cutsceneDurations[cutscene][k];
                        // The player's frame, timer and action are set on the step's first run
                        // only. The step finishes once player.timer drops to 1 or below.
                        if (args[k][1] >= 0) {
                            player.setSequence(args[k][1]);
                        }
                        player.setScriptAction(11);
                    }
                    if (player.timer <= 1) {
                        cutsceneStepFlags[cutscene][k] |= 2;
                    }
                    break;
            }
            cutsceneTimers[k]--;
            cutsceneStepFlags[cutscene][k] |= 1;
        }

        if (!allDone && !finishing) {
            return false;
        }
        return true;
    }

    static void startCutscene(int cutscene) {
        currentCutscene = cutscene;
        cutsceneStarted = true;
        // The camera offsets are folded out of the camera position before being zeroed, so the
        // camera keeps its base position. A camX of 1000 with an offset of 40 becomes 960.
        GameCanvas.camX -= GameCanvas.cameraOffsetX;
        GameCanvas.camY -= GameCanvas.cameraOffsetY;
        GameCanvas.camZ -= GameCanvas.cameraOffsetZ;
        GameCanvas.cameraShake = 0;
        GameCanvas.cameraOffsetX = 0;
        GameCanvas.cameraOffsetY = 0;
        GameCanvas.cameraOffsetZ = 0;
        int count = cutsceneSteps[currentCutscene].length;
        // The shared arrays only grow and are reused across cutscenes, so they may be longer than
        // the current cutscene needs.
        if (cutsceneTimers == null || cutsceneTimers.length < count) {
            cutsceneTimers = new short[count];
        }
        count = cutsceneSlots[currentCutscene].length;
        if (cutsceneSlotActors == null || cutsceneSlotActors.length < count) {
            cutsceneSlotActors = new Actor[count];
        }
        for (int k = 0; k < count; k++) {
            short actorId;
            // A negative actor id maps the slot to the player. Other ids map to whatever
            // findUnitByUid returns.
            if ((actorId = cutsceneSlotUids[currentCutscene][k]) < 0) {
                cutsceneSlotActors[k] = player;
            } else {
                cutsceneSlotActors[k] = findUnitByUid(actorId);
            }
        }

        // Clears all step state bits so every step starts fresh.
        for (int l = cutsceneStepFlags[cutscene].length - 1; l >= 0; l--) {
            cutsceneStepFlags[cutscene][l] = 0;
        }

        GameCanvas.cutsceneActive = true;
    }

    static void stopCutscene() {
        GameCanvas.endCutscene();
        for (int i = 0; i < cutsceneSlotActors.length; i++) {
            cutsceneSlotActors[i] = null;
        }
        int stepCount = cutsceneSteps[currentCutscene].length;
        for (int k = 0; k < stepCount; k++) {
            cutsceneStepFlags[currentCutscene][k] = 0;
        }
        currentCutscene = -1;
        // Cutscene flags are cleared only if no message is still on screen.
        if (GameCanvas.messageTimer <= 0) {
            GameCanvas.cutsceneActive = false;
            GameCanvas.cutsceneSkip = false;
        }
    }

    static void updateCutscene() {
        if (currentCutscene >= 0) {
            // Once every normal step has finished, the remaining steps run once as a finishing
            // pass and the cutscene is stopped in the same tick.
            if (runCutsceneSteps(currentCutscene, false)) {
                runCutsceneSteps(currentCutscene, true);
                stopCutscene();
            }
        }
    }

    final void updateDecor() {
        advanceFrame();
        if (mode >= 0) {
            switch (mode) {
                default:
                    break;

                case 10:
                    // In mode 10, timer counts completed sequence loops, and the script advances
                    // when it reaches zero.
                    if (timer > 0 && isSequenceEnd()
                            && --timer == 0) {
                        advanceScript();
                    }
                    break;
            }
            // Once the script has ended, the actor leaves scripted mode.
            if (runningScript < 0) {
                mode = -1;
            }
        } else {
            computeClipBox();
        }
    }

    final void paintDecor() {
        if (sprites[spriteIndex] == null) {
            return;
        }

        visible = projectToScreen();
        if (visible) {
            int depth = -GameCanvas.camY + posY >> 8;
            sprites[spriteIndex].
                    paletteIndex = params[2];
            // These animations on sheet 10 are drawn unscaled at a height taken from posZ against
            // the horizon, not at screenY, and are skipped in low detail.
            if (spriteIndex == 10 && (animId >= 6 && animId <= 18 || animId > 22 || animId == 1 || animId == 2)) {
                int drawY = (GameCanvas.camZ - posZ >> 8) + GameCanvas.horizonY;
                if (GameCanvas.lowDetail) {
                    return;
                }
                sprites[spriteIndex].drawLayerScaled(animId, animFrame, 256, 256,
                    screenX, drawY, flags, depth);
            } else {
                if (spriteIndex == 55) {
                    return;
                }
                if (spriteIndex == 55) {
                    int drawScale = (int) (((long) projectedScale * fixedScale)
                            >> 8);
                    if (drawScale > 700) {
                        return;
                    }
                }
                // projectedScale is scaled by fixedScale, where 256 means 1.0. The product is taken
                // in long to avoid int overflow, so a projectedScale of 300 with the default
                // fixedScale stays 300.
                sprites[spriteIndex].drawLayerScaled(animId, animFrame, (int) (((long) projectedScale * fixedScale)
                        >> 8), (int) (((long) projectedScale * fixedScale)
                        >> 8), screenX, screenY, flags, depth);
            }
        }
    }

    private void setMineState(int newState) {
        int sequence = -1;
        switch (newState) {
            default:
                break;

            case 0:
                sequence = 0;
                timer = ResourceStore.randomRange(0, 0);
                break;

            case 1:
                sequence = 0;
                break;

            case 2:
                sequence = 1;
                break;
        }
        if (sequence >= 0) {
            setSequence(sequence);
        }
        state = newState;
    }

    final void updateMine() {
        advanceFrame();
        updateTarget();
        // A unit with no health left goes to state 2, so it explodes on this tick.
        if (state != 2 && health <= 0) {
            setMineState(2);
        }
        switch (state) {
            case 0:
                if (target != null) {
                    setMineState(2);
                } else if (timer <= 0) {
                    setMineState(1);
                }
                // The timer stops at -1 instead of running further negative.
                if (timer >= 0) {
                    timer--;
                }
                break;

            case 1:
                if (target != null) {
                    setMineState(2);
                } else if (!moveAlongPath(angle, 4)) {
                    setMineState(0);
                }
                break;

            case 2:
                if (target != null || health <= 0) {
                    // The damage grows 10% per power level: at power 3 the hit is 200*130/100 =
                    // 260. The unit removes itself whether or not it hit a target.
                    spawnEffect(posX, 0 + posY - 256, posZ 
                                    + 45 * 256, 192, 0, true);
                    if (target != null) {
                        target.applyDamage(200 * (100 + GameCanvas.difficulty
                                * 10) / 100, this);
                    }
                    GameCanvas.removeActor(this);
                } else {
                    setMineState(0);
                }
                break;
        }
    }

    final void paintMine() {
        visible = projectToScreenLimited(GameCanvas.drawRange);
        if (visible) {
            sprites[spriteIndex]
                    .drawLayerScaled(animId, animFrame, projectedScale, projectedScale,
                    screenX, screenY, flags, 0);
        }
    }

    private void setPlatformState(int newState) {
        switch (newState) {
            default:
                break;

            case 0:
                timer = entryParams[currentNode][0];
                angle = entryParams[currentNode][1] << 8;
                legStartNode = nextNode;
                break;
        }
        state = newState;
    }

    final void updatePlatform() {
        // The previous position is saved before moving so the velocity below is this tick's
        // displacement.
        prevX = posX;
        prevY = posY;
        prevZ = posZ;
        switch (state) {
            default:
                break;

            case 0:
                if (timer <= 0) {
                    setPlatformState(1);
                }
                if (timer >= 0) {
                    timer--;
                }
                break;

            case 1:
                boolean moved;
                // The leg ends when the move fails or the unit reaches another tile. A positive
                // wait in entryParams snaps the unit to its anchor and waits. Otherwise it keeps
                // moving with the heading reset.
                if (!(moved = moveAlongPath(angle, 4)) || moved && legStartNode
                        != nextNode) {
                    if (entryParams[currentNode][0] > 0) {
                        posX = targetXs[currentNode];
                        posY = targetYs[currentNode];
                        posZ = targetZs[currentNode];
                        setPlatformState(0);
                    } else {
                        legStartNode = nextNode;
                        angle = entryParams[currentNode][1] << 8;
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

    final void paintModel(Graphics g) {
        drawPrimitives(g, model, 0);
    }
}
