import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

// Test helper: the game started in the emulator without a window, driven tick by tick.
final class Levels {
    static Image frame;
    // Starts the MIDlet headless once (canvases and images need the emulator's device), stops its
    // loop so that the test runs the ticks, and loads level n.
    static void play(int n) {
        // instance stays set between tests, so later calls skip the start and only reset the game
        // and load the level.
        if (GameCanvas.instance == null) {
            Headless.main(new String[] {"--usesystemclassloader", "--device", "device/device.xml", "GameMIDlet"});
            // Stopped so that the loop's thread and the test never both tick the game.
            GameCanvas.instance.stop();
            try {
                // Lets the stopped loop's thread come to rest before the test starts ticking.
                Thread.sleep(200);
            } catch (InterruptedException e) {
            }
        }
        // Keys held by an earlier test would otherwise stay down.
        GameCanvas.keyState = 0;
        // a tick of the test takes the loop's aim, whatever the started loop last measured
        GameCanvas.frameTime = GameCanvas.TICK;
        // and the same random numbers each run
        ResourceStore.random.setSeed(n);
        GameCanvas.newGame();
        GameCanvas.loadLevel(n);
    }

    // Ticks of the game, each followed by a frame as the game paints it: the actors' screen
    // positions, which the enemies' sight and the reticle read, come from the paint.
    static void ticks(int n) {
        if (frame == null) {
            // Made on first use and reused for every tick's frame.
            frame = Image.createImage(GameCanvas.WIDTH, GameCanvas.HEIGHT);
        }
        for (int i = 0; i < n; i++) {
            GameCanvas.tick();
            GameCanvas.paintGame(frame.getGraphics());
        }
    }

    // ticks until the condition holds, at most n; true when it held
    static boolean until(int n, java.util.function.BooleanSupplier condition) {
        // The condition is checked before each tick. A condition already true takes no tick, and n
        // = 0 just reports it.
        for (int i = 0; i < n && !condition.getAsBoolean(); i++) {
            ticks(1);
        }
        return condition.getAsBoolean();
    }

    // a key of the bits goes down on this tick (keys are held and pressed as keyPressed sets them)
    static void press(int bits) {
        GameCanvas.keyState |= bits;
        // Both are set: keysPressed marks the key as new on this tick. The keyState bit is not
        // cleared here and stays set until something clears it.
        GameCanvas.keysPressed |= bits;
    }

    // the number of live actors of the kind
    static int count(int kind) {
        int n = 0;
        for (int i = 0; i < GameCanvas.actorCount; i++) {
            n += GameCanvas.actors[i].kind == kind ? 1 : 0;
        }
        return n;
    }

    // the actor built from spawn entry uid, or null
    static Actor spawned(int uid) {
        for (int i = 0; i < GameCanvas.actorCount; i++) {
            if (GameCanvas.actors[i].spawnIndex == uid) {
                return GameCanvas.actors[i];
            }
        }
        return null;
    }

    // the first live actor of the kind, or null
    static Actor find(int kind) {
        for (int i = 0; i < GameCanvas.actorCount; i++) {
            if (GameCanvas.actors[i].kind == kind) {
                return GameCanvas.actors[i];
            }
        }
        return null;
    }

    // a frame as the game paints it
    static int[] pixels() {
        // A fresh image on each call, so no pixels from an earlier paint show where this one draws
        // nothing.
        Image image = Image.createImage(GameCanvas.WIDTH, GameCanvas.HEIGHT);
        GameCanvas.paintGame(image.getGraphics());
        int[] pixels = new int[GameCanvas.WIDTH * GameCanvas.HEIGHT];
        image.getRGB(pixels, 0, GameCanvas.WIDTH, 0, 0, GameCanvas.WIDTH, GameCanvas.HEIGHT);
        return pixels;
    }

    // the number of colours in a frame the game paints
    static int colours() {
        int[] pixels = pixels();
        java.util.HashSet<Integer> seen = new java.util.HashSet<Integer>();
        for (int p : pixels) {
            seen.add(p);
        }
        return seen.size();
    }
}
