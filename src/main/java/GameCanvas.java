import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The game screen: key state, the camera, the list of live actors and the game loop that updates
 * and draws them by kind, the HUD and the level flow. Almost everything is static, as the actors
 * reach it from anywhere; the one instance is the MIDP Canvas that shows it.
 */
final class GameCanvas extends Canvas implements Runnable {
    // ----- screen and projection -----
    static final int WIDTH = 400;
    static final int HEIGHT = 240;
    // milliseconds a tick aims at
    static final int TICK = 50;
    static int camX;
    static int camY;
    static int camZ;
    static int focalLength = 200;
    static int screenCenterX = WIDTH / 2;
    static int screenCenterY = HEIGHT / 2;
    static int horizonY = HEIGHT / 2;
    // far limits in whole units
    static int viewDistance = 2400;
    static int drawRange = 2000;
    static int drawRangeFar = 3000;
    static int farClip = 1600;
    static int farClipWide = 2400;
    static int fogStart = 600;
    static boolean lowDetail;
    static int primitivesDrawn;
    // 3-D models of the level: primitives[model][prim][field]
    static short[][][] primitives = new short[0][][];
    static int[] primitiveCounts = new int[0];
    static SpriteSheet[] textures = new SpriteSheet[256];

    // ----- camera -----
    static int camTargetX;
    static int camTargetY;
    static int camTargetZ;
    static int cameraOffsetX;
    static int cameraOffsetY;
    static int cameraOffsetZ;
    static int cameraShake;
    static int cameraShakeTicks;
    /**
     * Matches the default viewY, so restoreCamera returns the rig to the view a level starts with.
     */
    static int cameraLimit = -64000;
    static int cameraLean;
    static int cameraLock;
    static int cameraPanTimer;
    static int scrollSpeed;
    static int scrollOffset;
    static int scrollStep;
    static Actor specialPlatform;
    static Camera camera = new Camera();
    // the camera rig: where the camera sits from the actor it follows (setView)
    static int viewX = 0;
    /**
     * These are fixed point, 256 to a unit: the camera sits 250 units back in depth and 150 units
     * up.
     */
    static int viewY = -64000;
    static int viewZ = 38400;
    static Actor followed;
    static int followSpeed;
    static int followX;
    static int followY;
    static int followZ;
    // goal of a cutscene pan, and its ticks
    static int panX;
    static int panY;
    static int panZ;
    // the HUD mode (setHud), and the one saved while on the mounted gun
    static int baseViewAngle;
    static int savedHud;

    // ----- keys -----
    static int keyState;
    static int keysPressed;
    static byte[] inputState = new byte[11];

    // ----- actors -----
    static Actor[] actors = new Actor[400];
    static int actorCount;
    static Actor cursor;
    // actors removed during the tick in progress
    static Actor[] removals = new Actor[400];
    static int removalCount;
    static boolean ticking;

    // ----- game state -----
    static int frameCount;
    static int frameTime = TICK;
    static int hurtFlash;
    static int difficulty;
    static boolean playerDead;
    static boolean damageDisabled;
    static boolean cutsceneActive;
    static boolean cutsceneSkip;
    static short[] stats = new short[8];
    static int gameMode;
    static int gameState;
    static int levelType;
    static boolean ready;
    static int screen;
    static byte checkpoint;
    static int countdown;
    static int noticeId = -1;
    static int noticeTimer;
    static int messageId;
    static int messageTimer;
    static int dialogId = -1;
    static int mode;
    static SpriteSheet[] hudSheets = {new SpriteSheet(100), new SpriteSheet(101)};
    static Text[] lineBuffers = {new Text(), new Text(), new Text(), new Text()};
    static long[] flagSets = new long[64];
    static Display display;
    static GameCanvas instance;
    private volatile boolean running;

    GameCanvas() {
        instance = this;
        setFullScreenMode(true);
    }

    // ----- the loop -----
    void start() {
        running = true;
        new Thread(this).start();
    }

    void stop() {
        running = false;
    }

    public void run() {
        long last = System.currentTimeMillis();
        while (running) {
            long now = System.currentTimeMillis();
            // This is the real time since the last tick, which the millisecond countdown is
            // counted down by.
            frameTime = (int) (now - last);
            last = now;
            tick();
            repaint();
            serviceRepaints();
            // A tick that overran its 50 ms still sleeps 5 ms before the next one.
            long rest = TICK - (System.currentTimeMillis() - now);
            try {
                Thread.sleep(rest > 5 ? rest : 5);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    // One tick of the game: triggers, the cutscene, every live actor, then the camera and timers.
    static synchronized void tick() {
        // tick and paint both lock GameCanvas.class, so a level never loads while a frame is being
        // painted.
        if (levelPending) {
            loadLevel(levelNumber);
        }
        if (playerDead && frameCount > DEATH_TICKS) {
            restart();
        }
        if (Actor.player == null) {
            return;
        }
        // a key pressed since the last tick takes the dialog away
        if (keysPressed != 0) {
            dialogId = -1;
        }
        ticking = true;
        Actor.updateTriggers();
        Actor.updateCutscene();
        // Actors spawn others while they update: those are appended and first updated next tick.
        int count = actorCount;
        // count is fixed at the start, and the second bound stops the loop if the list grows
        // shorter during the tick.
        for (int i = 0; i < count && i < actorCount; i++) {
            Actor a = actors[i];
            // An actor queued for removal earlier in this tick is not updated again.
            if (removing(a)) {
                continue;
            }
            if (a.active) {
                update(a);
            }
            // Scripts run even for inactive actors.
            a.updateScript();
        }
        ticking = false;
        // The reticle's list of targets holds indices into the actor list: they follow their
        // actors through the removals and the sort.
        Actor[] targets = new Actor[Actor.targetCount];
        for (int i = 0; i < targets.length; i++) {
            targets[i] = actors[Actor.prevVisible[i]];
        }
        for (int i = 0; i < removalCount; i++) {
            removeActor(removals[i]);
            removals[i] = null;
        }
        removalCount = 0;
        if (weather && ResourceStore.randomRange(0, 100) == 0) {
            Actor.spawnLightning(0, horizonY);
        }
        sortActors();
        for (int i = 0; i < targets.length; i++) {
            int at = indexOf(targets[i]);
            // A target whose actor has left the list falls back to index 0.
            Actor.prevVisible[i] = (short) (at >= 0 ? at : 0);
        }
        if (cursor != null) {
            cursor.updateReticle();
        }
        updateCamera();
        if (hurtFlash > 0) {
            hurtFlash--;
        }
        if (noticeTimer > 0) {
            noticeTimer--;
        }
        if (messageTimer > 0) {
            messageTimer--;
        }
        // the countdown is in milliseconds, as the banner's timer, and stops at 0
        if (countdown > 0) {
            // For example, 1000 left with a 50 ms tick leaves 950. A tick longer than what is left
            // stops the countdown at 0, not below it.
            countdown = Math.max(countdown - frameTime, 0);
        }
        if (cameraShakeTicks > 0 && --cameraShakeTicks == 0) {
            cameraShake = 0;
        }
        frameCount++;
        // Presses are seen by exactly one tick. keyPressed locks the same class as tick, so a
        // press during a tick waits and lands in the next one.
        keysPressed = 0;
    }

    // the update of each kind (kinds 0, 1, 4, 70 and -1 have none)
    static void update(Actor a) {
        switch (a.kind) {
            case 20: a.updateOnFoot(); break;
            case 22: a.updateSecondCharacter(); break;
            case 23: a.updateVehicle(); break;
            case 24: a.updateFlyer(); break;
            case 50: a.updateSoldier(); break;
            case 60: a.updateProjectile(); break;
            case 61: a.updateEffect(); break;
            case 62: a.advance(); break;
            case 66: a.updateShard(); break;
            case 67: a.updateTrail(); break;
            case 68: a.updateTracers(); break;
            case 69: a.updateLightning(); break;
            case 100: a.updateGunner(); break;
            case 101: a.updateWalker(); break;
            case 102: a.updateTwinGun(); break;
            case 103: a.updateShooter(); break;
            case 104: a.updateHover(); break;
            case 105: a.updateBoss(); break;
            case 106: a.updateChaser(); break;
            case 108: a.updateMine(); break;
            case 9: a.updateHazard(); break;
            case 8: a.updateCrate(); break;
            case 7: a.updateDecor(); break;
            case 10: a.updatePlatform(); break;
            default: break;
        }
    }

    // the paint of each kind
    static void paint(Actor a, Graphics g) {
        switch (a.kind) {
            case 20: a.paintOnFoot(g); break;
            case 22: a.paintSecondCharacter(g); break;
            case 23: a.paintVehicle(g); break;
            case 24: a.paintFlyer(g); break;
            case 50: a.paintSoldier(g); break;
            case 60: a.paintProjectile(g); break;
            case 61: a.drawEffect(); break;
            case 62: a.drawMarker(); break;
            case 66: a.drawShard(g); break;
            case 67: a.drawTrail(g); break;
            case 68: a.drawTracers(g); break;
            case 69: a.drawLightning(g); break;
            case 70: Actor.drawRain(g); break;
            case 100: a.paintGunner(g); break;
            case 101: a.paintWalker(g); break;
            case 102: a.paintTwinGun(g); break;
            case 103: a.paintShooter(g); break;
            case 104: a.paintHover(g); break;
            case 105: a.paintBoss(g); break;
            case 106: a.paintChaser(g); break;
            case 108: a.paintMine(); break;
            case 9: a.paintHazard(); break;
            case 8: a.paintCrate(g); break;
            case 7: a.paintDecor(); break;
            case 10:
            case 0: a.paintModel(g); break;
            case 1: a.paintAnimatedModel(g); break;
            default: break;
        }
    }

    protected void paint(Graphics g) {
        synchronized (GameCanvas.class) {
            paintGame(g);
        }
    }

    // the actors far to near, then the HUD
    static void paintGame(Graphics g) {
        g.setClip(0, 0, WIDTH, HEIGHT);
        // The fog colour fills the screen first, and with no player it is all that shows.
        g.setColor(fogColor());
        g.fillRect(0, 0, WIDTH, HEIGHT);
        if (Actor.player == null) {
            return;
        }
        SpriteSheet.context = g;
        primitivesDrawn = 0;
        // far to near: the list is sorted by ascending posY, the depth axis
        for (int i = actorCount - 1; i >= 0; i--) {
            paint(actors[i], g);
        }
        if (Actor.player.kind == 22) {
            Actor.player.drawStatusBar(g);
        }
        if (cursor != null) {
            cursor.paintReticle(g);
        }
        Actor.drawHint(g);
        Actor.drawBanner(g);
        if (noticeTimer > 0) {
            drawAt(noticeId, 0, WIDTH / 2, 60, Graphics.HCENTER | Graphics.TOP);
        }
        if (messageTimer > 0) {
            drawAt(messageId, 0, WIDTH / 2, HEIGHT - 40, Graphics.HCENTER | Graphics.TOP);
        }
        if (countdown > 0) {
            // 75000 ms left is 75 s and shows as "1:15".
            drawAt(Text.loadText(formatTime(countdown / 1000)), 0, WIDTH - 8, 4, Graphics.RIGHT | Graphics.TOP);
        }
        if (dialogId >= 0) {
            g.setColor(0x000000);
            g.fillRect(40, HEIGHT / 2 - 20, WIDTH - 80, 40);
            drawAt(dialogId, 0, WIDTH / 2, HEIGHT / 2 - 6, Graphics.HCENTER | Graphics.TOP);
        }
    }

    // ----- actors -----
    static int indexOf(Actor a) {
        for (int i = 0; i < actorCount; i++) {
            if (actors[i] == a) {
                return i;
            }
        }
        return -1;
    }

    // Adds a at the end of the list; the tick sorts it into place by posY.
    static boolean registerActor(Actor a) {
        // A full list or an actor already listed is refused with false.
        if (actorCount >= actors.length || indexOf(a) >= 0) {
            return false;
        }
        actors[actorCount++] = a;
        return true;
    }

    // During a tick the actor leaves the list only at the tick's end, so the indices that the
    // reticle and the player keep into the list hold for the whole tick.
    static void removeActor(Actor a) {
        if (ticking) {
            // The queue holds at most 400, and an actor queued twice in one tick is recorded once.
            if (removalCount < removals.length && !removing(a)) {
                removals[removalCount++] = a;
            }
            return;
        }
        int i = indexOf(a);
        if (i < 0) {
            return;
        }
        // Shifting the tail down keeps the list in its posY order.
        System.arraycopy(actors, i + 1, actors, i, actorCount - i - 1);
        actors[--actorCount] = null;
    }

    static boolean removing(Actor a) {
        for (int i = 0; i < removalCount; i++) {
            if (removals[i] == a) {
                return true;
            }
        }
        return false;
    }

    // insertion sort by posY: the list is nearly sorted from the tick before
    static void sortActors() {
        for (int i = 1; i < actorCount; i++) {
            Actor a = actors[i];
            int j = i;
            // A strict comparison leaves actors of equal posY in their current order.
            while (j > 0 && actors[j - 1].posY > a.posY) {
                actors[j] = actors[j - 1];
                j--;
            }
            actors[j] = a;
        }
    }

    // ----- camera -----
    static void followActor(Actor a, int speed) {
        followActorWithOffset(a, speed, 0, 0, 0);
    }

    static void followActorWithOffset(Actor a, int speed, int dx, int dy, int dz) {
        followed = a;
        followSpeed = speed;
        followX = dx;
        followY = dy;
        followZ = dz;
    }

    static void setView(int x, int height, int dist) {
        viewX = x;
        viewY = height;
        viewZ = dist;
    }

    static void focusCamera(int id) {
        if (id >= 0) {
            // The camera takes 5 ticks to close in, with no lift. A negative id leaves the camera
            // as it is.
            camera.setTarget(id, 5, 0);
        }
    }

    static void resetCamera() {
        camera.targetId = -1;
        cameraPanTimer = 0;
        followActor(Actor.player, 5);
        scrollSpeed = 0;
    }

    static void restoreCamera() {
        setView(0, cameraLimit, 38400);
    }

    // Puts the camera on its goal at once.
    static void resetView() {
        // This snaps with no easing, so after a load the camera does not glide in from where it
        // was.
        updateCameraGoal();
        camX = camTargetX;
        camY = camTargetY;
        camZ = camTargetZ;
    }

    static void panCameraTo(int node, int ticks, int dx, int dy, int dz) {
        pan(Actor.targetXs[node] + dx, Actor.targetYs[node] + dy, Actor.targetZs[node] + dz, ticks);
    }

    static void panCameraToActor(Actor a, int ticks, int dx, int dy, int dz) {
        pan(a.posX + dx, a.posY + dy, a.posZ + dz, ticks);
    }

    private static void pan(int x, int y, int z, int ticks) {
        panX = x;
        panY = y;
        panZ = z;
        // A pan of 0 ticks or fewer still takes one tick, and so jumps straight to the goal.
        cameraPanTimer = Math.max(ticks, 1);
    }

    static void shakeScreen(int amplitude, int duration) {
        cameraShake = amplitude;
        // Duration is at least one tick, so the shake always ends and its amplitude returns to 0.
        cameraShakeTicks = Math.max(duration, 1);
    }

    // Placeholder transition: the screen is not faded, the camera just settles again.
    static void fadeScreen(int a, int b, int c) {
    }

    static void setHud(int mode) {
        baseViewAngle = mode;
    }

    // true when the player is within margin of the screen's side edges
    static boolean isNearEdge(int margin) {
        Actor p = Actor.player;
        // This is the half width of the view at the player's depth. With focalLength 200, a player
        // 51200 (200 units) ahead of the camera gives half = 51200, so 200 units either side.
        int half = (p.posY - camY) * (WIDTH / 2) / focalLength;
        return p.posX - camX < -half + margin || p.posX - camX > half - margin;
    }

    private static void updateCameraGoal() {
        if (camera.targetId >= 0 && Actor.targetXs != null) {
            camTargetX = Actor.targetXs[camera.targetId] + viewX;
            camTargetY = Actor.targetYs[camera.targetId] + viewY;
            // lift is in whole units and becomes fixed point here: lift 2 adds 512. The follow
            // offsets and scroll do not apply while on a spawn point.
            camTargetZ = Actor.targetZs[camera.targetId] + viewZ + (camera.lift << 8);
        } else if (followed != null) {
            camTargetX = followed.posX + viewX + followX + scrollOffset;
            camTargetY = followed.posY + viewY + followY;
            camTargetZ = followed.posZ + viewZ + followZ;
        }
    }

    static void updateCamera() {
        int speed;
        if (cameraPanTimer > 0) {
            // The timer itself is the divisor, so the divisor shrinks each tick and the last tick
            // divides by 1. Over 3 ticks the camera covers 1/3 of the way, then half the rest,
            // then the rest, and lands exactly on the goal.
            speed = cameraPanTimer--;
            camTargetX = panX;
            camTargetY = panY;
            camTargetZ = panZ;
        } else {
            updateCameraGoal();
            speed = camera.targetId >= 0 ? camera.speed : followSpeed;
        }
        // scrollSpeed is in sixteenths of a position step per tick.
        scrollOffset += scrollSpeed >> 4;
        // Last tick's shake and lean are taken off before easing. Without this the random offsets
        // would pile up in the camera's position.
        camX -= cameraOffsetX;
        camY -= cameraOffsetY;
        camZ -= cameraOffsetZ;
        // Speeds of 0 or 1 snap to the goal, which also keeps the division below from dividing by
        // zero.
        if (speed <= 1) {
            camX = camTargetX;
            camY = camTargetY;
            camZ = camTargetZ;
        } else {
            // Each tick closes 1/speed of the remaining gap. At speed 5 and 1000 away, the camera
            // moves 200 and has 800 left.
            camX += (camTargetX - camX) / speed;
            camY += (camTargetY - camY) / speed;
            camZ += (camTargetZ - camZ) / speed;
        }
        // the shake and the lean displace the camera for this tick only
        cameraOffsetX = (cameraShake == 0 ? 0 : ResourceStore.randomRange(-cameraShake, cameraShake + 1) << 8) + cameraLean;
        cameraOffsetZ = cameraShake == 0 ? 0 : ResourceStore.randomRange(-cameraShake, cameraShake + 1) << 8;
        cameraOffsetY = 0;
        camX += cameraOffsetX;
        camZ += cameraOffsetZ;
    }

    static int fogColor() {
        return 0x6080a0;
    }

    // ----- keys -----
    // Key bits: 1 up, 2 down, 4 left, 8 right, 16 fire, 32 key 0, 64 << (n - 1) key n for 1..9,
    // 32768 '*' and 65536 '#'.
    int keyBit(int keyCode) {
        // MIDP number key codes are the consecutive character codes '1' to '9'. Key 3 gives 64 <<
        // 2 = 256, and key 9 gives 16384.
        if (keyCode >= KEY_NUM1 && keyCode <= KEY_NUM9) {
            return 64 << (keyCode - KEY_NUM1);
        }
        switch (keyCode) {
            case KEY_NUM0: return 32;
            case KEY_STAR: return 32768;
            case KEY_POUND: return 65536;
            default: break;
        }
        int action;
        try {
            // getGameAction throws for a code that is no key, and such codes map to no bit.
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return 0;
        }
        switch (action) {
            case UP: return 1;
            case DOWN: return 2;
            case LEFT: return 4;
            case RIGHT: return 8;
            case FIRE: return 16;
            default: return 0;
        }
    }

    // Keys arrive on the emulator's event thread: between ticks, so that no press is lost.
    protected void keyPressed(int keyCode) {
        int bit = keyBit(keyCode);
        // The lock keeps a key bit from being set between tick reading keysPressed and clearing
        // it.
        synchronized (GameCanvas.class) {
            keyState |= bit;
            keysPressed |= bit;
        }
    }

    protected void keyReleased(int keyCode) {
        int bit = keyBit(keyCode);
        synchronized (GameCanvas.class) {
            // Only the held state is cleared: a key pressed and released between ticks still shows
            // in keysPressed.
            keyState &= ~bit;
        }
    }

    static boolean isKeyDown(int mask) {
        return (keyState & mask) != 0;
    }

    static boolean isKeyPressed(int mask) {
        return (keysPressed & mask) != 0;
    }

    static void clearKeys() {
        keysPressed = 0;
    }

    static boolean hasInput() {
        return (keyState | keysPressed) != 0;
    }

    // ----- sound and vibration: the game's sounds are missing, so these play nothing -----
    static void playSound(int id) {
    }

    static void playTrack(int id, int loops, boolean flag, int param) {
    }

    static void vibrate(int ms) {
        if (display != null) {
            display.vibrate(ms);
        }
    }

    // ----- HUD -----
    static void showNotice(int textId, int ticks) {
        noticeId = textId;
        noticeTimer = ticks;
    }

    // The dialog shows over the game until a key is pressed or the next one replaces it. Both
    // callers pass 15 as param; nothing in the code says what it means, and nothing reads it.
    static void showDialog(int id, int param) {
        dialogId = id;
    }

    static void drawHintOverlay(Graphics g, int hintId) {
        g.setColor(0x000000);
        g.fillRect(40, HEIGHT - 60, WIDTH - 80, 24);
        drawAt(hintId, 0, WIDTH / 2, HEIGHT - 56, Graphics.HCENTER | Graphics.TOP);
    }

    // Draws text (a text id, or a run-time string from Text.loadText) with the placeholder font.
    static void drawAt(int text, int font, int x, int y, int anchor) {
        Graphics g = SpriteSheet.context;
        g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
        g.setColor(hudSheets[font].paletteIndex == 0 ? 0xffffff : 0xffff00);
        // the MIDP text anchors take no VCENTER: centre on the baseline instead
        if ((anchor & Graphics.VCENTER) != 0) {
            anchor = anchor & ~Graphics.VCENTER | Graphics.BASELINE;
        }
        g.drawString(Text.textOf(text), x, y, anchor);
    }

    static int rotationFor(int n) {
        return Text.loadText(Integer.toString(n));
    }

    static String formatTime(long seconds) {
        long s = seconds % 60;
        // 75 gives "1:15" and 5 gives "0:05".
        return seconds / 60 + (s < 10 ? ":0" : ":") + s;
    }

    // a bar of width w that blends from color1 at its left to color2 at its right
    static void drawBar(Graphics g, int x, int y, int w, int h, int color1, int color2, boolean flag) {
        for (int i = 0; i < w; i++) {
            // t runs from 0 to 256 across the bar: with w = 3 it takes 0, 128 and 256. A bar 1
            // wide is all color1.
            g.setColor(blendColor(color1, color2, w > 1 ? i * 256 / (w - 1) : 0));
            g.fillRect(x + i, y, 1, h);
        }
    }

    static int blendColor(int c1, int c2, int t) {
        // Each channel moves t/256 of the way from c1 to c2. Blue 0x00 to 0xff at t 128 gives
        // 0x7f.
        int r = (c1 >> 16 & 0xff) + (((c2 >> 16 & 0xff) - (c1 >> 16 & 0xff)) * t >> 8);
        int gr = (c1 >> 8 & 0xff) + (((c2 >> 8 & 0xff) - (c1 >> 8 & 0xff)) * t >> 8);
        int b = (c1 & 0xff) + (((c2 & 0xff) - (c1 & 0xff)) * t >> 8);
        return r << 16 | gr << 8 | b;
    }

    // ----- events of the game flow -----
    static void notifyEvent(int id) {
    }

    // a kill was scored; stats already counts it
    static void refreshStatus() {
    }

    static void requestMode(int mode) {
        GameCanvas.mode = mode;
    }

    static void endCutscene() {
        cutsceneActive = false;
        cutsceneSkip = false;
    }

    static void setCountdown(int v) {
        countdown = v;
    }

    static void startCountdown(int v) {
        countdown = v;
    }

    // flags kept across a level's restarts; no level sets any yet
    static boolean checkFlag(int set, int index) {
        // A negative index reads as unset. Masking with 63 keeps the shift within the long, and
        // set must be 0 to 63.
        return index >= 0 && (flagSets[set] & 1L << (index & 63)) != 0;
    }

    // ----- levels -----
    // the level being played, 1 to LEVELS; the next one loads at the start of the next tick once
    // a level has ended
    static final int LEVELS = 4;
    // ticks the player's death plays for, counted by frameCount from 1
    static final int DEATH_TICKS = 60;
    static final String CHECKPOINTS = "checkpoint";
    static int levelNumber = 1;
    static boolean levelPending;
    // rain, with lightning now and then (settings ... rain)
    static boolean weather;

    static void loadSprite(int id, boolean flag) {
        Actor.sprites[id] = new SpriteSheet(id);
    }

    static void clearLevel() {
        for (int i = 0; i < actorCount; i++) {
            actors[i] = null;
        }
        actorCount = 0;
    }

    // Screens 15 and 31 follow a cleared level: the next level starts.
    static void setScreen(int id) {
        screen = id;
        if (id == 15 || id == 31) {
            // The record belongs to the level just left, so it is dropped before the next one
            // starts.
            deleteCheckpoint();
            checkpoint = 0;
            // Levels run 1 to 4 and wrap: after level 4 comes level 1.
            levelNumber = levelNumber % LEVELS + 1;
            levelPending = true;
        }
    }

    // A level is one area: the transitions of script op 41 have nothing to load.
    static void enterMainArea() {
    }

    static void enterArea(int kind) {
    }

    /**
     * Writes the checkpoint record into the record store: the checkpoint number, the level, the
     * count of actors, then each live actor with a spawn entry (the player first), as writeState
     * writes it. Actors without a spawn entry (effects, projectiles) are not saved.
     */
    static void saveCheckpoint() {
        // Layout: byte 0 the checkpoint, byte 1 the level, bytes 2 and 3 the count, then the
        // actors. Each actor has 128 bytes of room.
        byte[] record = new byte[4 + actorCount * 128];
        record[0] = checkpoint;
        record[1] = (byte) levelNumber;
        int pos = 4;
        int count = 0;
        // i = -1 writes the player first. In the list itself the player is skipped so it is not
        // written twice.
        for (int i = -1; i < actorCount; i++) {
            Actor a = i < 0 ? Actor.player : actors[i];
            if (a.spawnIndex >= 0 && (i < 0 || a != Actor.player) && !removing(a)) {
                pos += a.writeState(record, pos);
                count++;
            }
        }
        writeShort(record, 2, (short) count);
        try {
            RecordStore store = RecordStore.openRecordStore(CHECKPOINTS, true);
            // The store keeps one record. In a new store the first record added gets id 1, which
            // setRecord and getRecord use afterwards.
            if (store.getNumRecords() == 0) {
                store.addRecord(record, 0, pos);
            } else {
                store.setRecord(1, record, 0, pos);
            }
            // On a record-store error no checkpoint is written and play goes on.
            store.closeRecordStore();
        } catch (RecordStoreException e) {
        }
    }

    // the record saved at the last checkpoint of this level, or null
    static byte[] readCheckpoint() {
        try {
            RecordStore store = RecordStore.openRecordStore(CHECKPOINTS, true);
            byte[] record = store.getNumRecords() == 0 ? null : store.getRecord(1);
            store.closeRecordStore();
            // The level is kept as one byte. A record from another level counts as none.
            return record != null && record[1] == levelNumber ? record : null;
        } catch (RecordStoreException e) {
            // A record-store error counts as no checkpoint.
            return null;
        }
    }

    // frees the collision slots of every actor
    static void clearSlots() {
        Actor.slotCount = 0;
        for (int i = 0; i < Actor.actors.length; i++) {
            Actor.actors[i] = null;
            Actor.boxes[i] = null;
            Actor.itemFlags[i] = 0;
        }
    }

    static void deleteCheckpoint() {
        try {
            RecordStore.deleteRecordStore(CHECKPOINTS);
        } catch (RecordStoreException e) {
        }
    }

    // Once the player's death has played out: the level again, with its actors rebuilt from the
    // last checkpoint when there is one.
    static void restart() {
        // This is read before loadLevel, since a first load runs newGame, which deletes the
        // record.
        byte[] record = readCheckpoint();
        loadLevel(levelNumber);
        if (record == null) {
            return;
        }
        checkpoint = record[0];
        // The actors loadLevel just built are dropped, so only the saved ones come back.
        clearLevel();
        clearSlots();
        int pos = 4;
        for (int n = readShort(record, 2); n > 0; n--) {
            // loadState makes a player kind the player, before the kinds that read it are built
            Actor a = new Actor(-1, readShort(record, pos), readShort(record, pos + 2), 0);
            pos += 4 + a.loadState(record, pos + 4);
            registerActor(a);
        }
        sortActors();
        resetCamera();
        resetView();
    }

    // What a new game starts with: the sheets, and weapon slot 0 owned, its magazine full and its
    // reserve without end (a count below zero is never counted down).
    static void newGame() {
        Actor.sprites = new SpriteSheet[64];
        for (int i = 0; i < Actor.sprites.length; i++) {
            Actor.sprites[i] = new SpriteSheet(i);
        }
        for (int i = 0; i < textures.length; i++) {
            textures[i] = new SpriteSheet(i + 64);
        }
        Actor.weaponSlots = new short[9][2];
        Actor.weaponSlots[0][0] = Actor.weaponTable[0][2];
        Actor.weaponSlots[0][1] = -1;
        Actor.cooldowns = new short[9];
        Actor.ownedWeapons = 1;
        Actor.weapon = 0;
        checkpoint = 0;
        deleteCheckpoint();
    }

    /**
     * Reads level n from /levels/n.txt into Actor's tables, builds the player (entry 0) first,
     * then the other actors, and queues the triggers (type 2) and zones (type 3). The file is
     * lines of whole numbers, '#' starting a comment:
     *   settings levelType [rain]
     *   entry type kind script model x y z flags halfWidth halfHeight spread [params ...] [links ...]
     *   script id / one line "op operands..." a step / end
     *   cutscene id normalSteps [slots uid ...] / "step op after duration operands..." / end
     *   model id / "tri colour x y z x y z x y z mode" a triangle / end
     * kind -1 builds no actor. Positions are whole units (x across, y depth, z up).
     */
    static void loadLevel(int n) {
        // The first load of a run sets up a new game.
        if (Actor.sprites == null) {
            newGame();
        }
        levelNumber = n;
        levelPending = false;
        clearLevel();
        Actor.player = null;
        Actor.activeCount = 0;
        Actor.activeTriggerCount = 0;
        clearSlots();
        Actor.currentCutscene = -1;
        Actor.targetCount = 0;
        Actor.bannerTimer = 0;
        Actor.hintId = -1;
        Actor.globalFlags = 0;
        camera.targetId = -1;
        cutsceneActive = false;
        playerDead = false;
        noticeTimer = 0;
        messageTimer = 0;
        countdown = 0;
        dialogId = -1;
        frameCount = 0;
        Vector entries = new Vector();
        Vector scripts = new Vector();
        Vector cutscenes = new Vector();
        Vector models = new Vector();
        Vector block = null;
        String text = readResource("/levels/" + n + ".txt");
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end);
            start = end + 1;
            int hash = line.indexOf('#');
            // '#' ends the useful part of a line, and a line with no words is skipped.
            String[] words = split(hash >= 0 ? line.substring(0, hash) : line);
            if (words.length == 0) {
                continue;
            }
            String word = words[0];
            // "end" closes any open block. A stray "end" outside a block does nothing.
            if (word.equals("end")) {
                block = null;
            } else if (block != null) {
                block.addElement(words);
            } else if (word.equals("settings")) {
                levelType = Integer.parseInt(words[1]);
                weather = words.length > 2 && words[2].equals("rain");
            } else if (word.equals("entry")) {
                entries.addElement(words);
            } else {
                block = new Vector();
                block.addElement(words);
                (word.equals("script") ? scripts : word.equals("cutscene") ? cutscenes : models).addElement(block);
            }
        }
        readEntries(entries);
        readScripts(scripts);
        readCutscenes(cutscenes);
        readModels(models);
        // kinds 8, 50 and 106 read the player in their constructor
        Actor.player = new Actor(-1, Integer.parseInt(((String[]) entries.elementAt(0))[2]), 0, 0);
        // the player's first move starts where it stands, not from the origin
        Actor.player.prevX = Actor.player.posX;
        Actor.player.prevY = Actor.player.posY;
        Actor.player.prevZ = Actor.player.posZ;
        registerActor(Actor.player);
        if (weather) {
            Actor.spawnRain();
        }
        for (int i = 1; i < entries.size(); i++) {
            String[] w = (String[]) entries.elementAt(i);
            // Kind -1 builds no actor, but the entry still counts as a spawn point, trigger or
            // zone below.
            if (Integer.parseInt(w[2]) >= 0) {
                // Word 11 is the spread.
                registerActor(new Actor(-1, Integer.parseInt(w[2]), i, Integer.parseInt(w[11])));
            }
            if (Actor.typeTable[i] == 2) {
                Actor.queueTrigger((short) i);
            } else if (Actor.typeTable[i] == 3) {
                Actor.addToQueue((short) i);
            }
        }
        // the reticle draws with the HUD sheet 11
        cursor = new Actor(11, 6, -1, 0);
        setView(0, -64000, 38400);
        cameraLimit = -64000;
        resetCamera();
        resetView();
        gameState = 6;
        ready = true;
    }

    private static void readEntries(Vector entries) {
        int n = entries.size();
        Actor.typeTable = new short[n];
        Actor.entryScripts = new byte[n];
        Actor.entryModels = new byte[n];
        Actor.targetXs = new int[n];
        Actor.targetYs = new int[n];
        Actor.targetZs = new int[n];
        Actor.unitFlags = new short[n];
        Actor.halfWidthTable = new short[n];
        Actor.halfHeightTable = new short[n];
        Actor.entryParams = new short[n][];
        Actor.entryLinks = new short[n][];
        for (int i = 0; i < n; i++) {
            String[] w = (String[]) entries.elementAt(i);
            Actor.typeTable[i] = (short) Integer.parseInt(w[1]);
            Actor.entryScripts[i] = (byte) Integer.parseInt(w[3]);
            Actor.entryModels[i] = (byte) Integer.parseInt(w[4]);
            // Whole units become fixed point, 256 to a unit: 10 becomes 2560.
            Actor.targetXs[i] = Integer.parseInt(w[5]) << 8;
            Actor.targetYs[i] = Integer.parseInt(w[6]) << 8;
            Actor.targetZs[i] = Integer.parseInt(w[7]) << 8;
            Actor.unitFlags[i] = (short) Integer.parseInt(w[8]);
            Actor.halfWidthTable[i] = (short) Integer.parseInt(w[9]);
            Actor.halfHeightTable[i] = (short) Integer.parseInt(w[10]);
            int links = indexOf(w, "links");
            int params = indexOf(w, "params");
            // Each list runs to the other's keyword or to the line's end. "params 3 4 links 7"
            // gives params {3, 4} and links {7}. A missing keyword gives an empty list.
            Actor.entryParams[i] = numbers(w, params + 1, links > params ? links : w.length);
            Actor.entryLinks[i] = numbers(w, links + 1, params > links ? params : w.length);
        }
    }

    private static void readScripts(Vector scripts) {
        // Ids may skip numbers, and the arrays keep null for ids with no block.
        int count = countOf(scripts);
        Actor.scriptOps = new short[count][];
        Actor.scriptArgs = new short[count][][];
        for (int i = 0; i < scripts.size(); i++) {
            Vector steps = (Vector) scripts.elementAt(i);
            int id = idOf(scripts, i);
            // Element 0 is the block's header line, not a step.
            Actor.scriptOps[id] = new short[steps.size() - 1];
            Actor.scriptArgs[id] = new short[steps.size() - 1][];
            for (int k = 1; k < steps.size(); k++) {
                String[] w = (String[]) steps.elementAt(k);
                Actor.scriptOps[id][k - 1] = (short) Integer.parseInt(w[0]);
                Actor.scriptArgs[id][k - 1] = numbers(w, 1, w.length);
            }
        }
    }

    private static void readCutscenes(Vector cutscenes) {
        int count = countOf(cutscenes);
        Actor.cutsceneSteps = new short[count][];
        Actor.cutsceneNormalSteps = new short[count];
        Actor.cutsceneOps = new short[count][];
        Actor.cutsceneAfter = new short[count][];
        Actor.cutsceneDurations = new short[count][];
        Actor.cutsceneArgs = new short[count][][];
        Actor.cutsceneStepFlags = new short[count][];
        Actor.cutsceneSlots = new short[count][];
        Actor.cutsceneSlotUids = new short[count][];
        for (int i = 0; i < cutscenes.size(); i++) {
            Vector steps = (Vector) cutscenes.elementAt(i);
            String[] head = (String[]) steps.elementAt(0);
            int id = Integer.parseInt(head[1]);
            int t = steps.size() - 1;
            Actor.cutsceneNormalSteps[id] = (short) Integer.parseInt(head[2]);
            // With no "slots" word, indexOf gives -1, so the start is 0 and the list is empty.
            Actor.cutsceneSlotUids[id] = numbers(head, indexOf(head, "slots") + 1, head.length);
            Actor.cutsceneSlots[id] = new short[Actor.cutsceneSlotUids[id].length];
            Actor.cutsceneSteps[id] = new short[t];
            Actor.cutsceneOps[id] = new short[t];
            Actor.cutsceneAfter[id] = new short[t];
            Actor.cutsceneDurations[id] = new short[t];
            Actor.cutsceneStepFlags[id] = new short[t];
            Actor.cutsceneArgs[id] = new short[t][];
            for (int k = 0; k < t; k++) {
                String[] w = (String[]) steps.elementAt(k + 1);
                // Word 0 of a step line is "step", so the fields start at word 1.
                Actor.cutsceneOps[id][k] = (short) Integer.parseInt(w[1]);
                Actor.cutsceneAfter[id][k] = (short) Integer.parseInt(w[2]);
                Actor.cutsceneDurations[id][k] = (short) Integer.parseInt(w[3]);
                Actor.cutsceneArgs[id][k] = numbers(w, 4, w.length);
            }
        }
    }

    private static void readModels(Vector models) {
        int count = countOf(models);
        primitives = new short[count][][];
        primitiveCounts = new int[count];
        for (int i = 0; i < models.size(); i++) {
            Vector prims = (Vector) models.elementAt(i);
            int id = idOf(models, i);
            primitives[id] = new short[prims.size() - 1][];
            primitiveCounts[id] = prims.size() - 1;
            for (int k = 1; k < prims.size(); k++) {
                String[] w = (String[]) prims.elementAt(k);
                // a triangle: type 0, the colour's high and low halves, three corners, the mode
                int colour = Integer.parseInt(w[1], 16);
                short[] prim = new short[13];
                prim[1] = (short) (colour >> 16);
                prim[2] = (short) colour;
                // Words 2 to 11 are the nine corner numbers and the mode. Corners stay in whole
                // units, unlike entry positions.
                System.arraycopy(numbers(w, 2, 12), 0, prim, 3, 10);
                primitives[id][k - 1] = prim;
            }
        }
    }

    // one more than the highest id of the blocks
    private static int countOf(Vector blocks) {
        int count = 0;
        for (int i = 0; i < blocks.size(); i++) {
            count = Math.max(count, idOf(blocks, i) + 1);
        }
        return count;
    }

    private static int idOf(Vector blocks, int i) {
        return Integer.parseInt(((String[]) ((Vector) blocks.elementAt(i)).elementAt(0))[1]);
    }

    private static int indexOf(String[] words, String word) {
        for (int i = 0; i < words.length; i++) {
            if (words[i].equals(word)) {
                return i;
            }
        }
        return -1;
    }

    // the numbers words[from..to) as shorts; none when from is 0 (a list that is not there)
    private static short[] numbers(String[] words, int from, int to) {
        // A start of 0 or below stands for a list that is absent, since a found keyword is never
        // word 0 here.
        short[] out = new short[from <= 0 ? 0 : to - from];
        for (int i = 0; i < out.length; i++) {
            out[i] = (short) Integer.parseInt(words[from + i]);
        }
        return out;
    }

    private static String[] split(String line) {
        Vector words = new Vector();
        int i = 0;
        while (i < line.length()) {
            // Every character up to the space counts as blank, so tabs and the '\r' of CRLF lines
            // split words too.
            while (i < line.length() && line.charAt(i) <= ' ') {
                i++;
            }
            int j = i;
            while (j < line.length() && line.charAt(j) > ' ') {
                j++;
            }
            if (j > i) {
                words.addElement(line.substring(i, j));
            }
            i = j;
        }
        String[] out = new String[words.size()];
        words.copyInto(out);
        return out;
    }

    static String readResource(String path) {
        InputStream in = GameCanvas.class.getResourceAsStream(path);
        if (in == null) {
            throw new IllegalStateException("missing resource " + path);
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // read returns -1 at the end of the stream, which ends the loop.
            for (int r; (r = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, r);
            }
            in.close();
            return new String(out.toByteArray());
        } catch (IOException e) {
            throw new IllegalStateException(path + ": " + e);
        }
    }

    // ----- bytes -----
    static int writeShort(byte[] b, int off, short v) {
        // The high byte comes first.
        b[off] = (byte) (v >> 8);
        b[off + 1] = (byte) v;
        return off + 2;
    }

    static int writeInt(byte[] b, int off, int v) {
        return writeShort(b, writeShort(b, off, (short) (v >> 16)), (short) v);
    }

    static short readShort(byte[] b, int off) {
        // The mask stops the low byte from sign-extending: 0x01 0xff reads as 511.
        return (short) (b[off] << 8 | b[off + 1] & 0xff);
    }

    static int readInt(byte[] b, int off) {
        // The mask keeps the low half from filling the high half with ones: 0x0001 0xffff reads as
        // 131071.
        return readShort(b, off) << 16 | readShort(b, off + 2) & 0xffff;
    }
}
