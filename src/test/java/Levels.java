// Test helper: empty spawn tables of n entries, as a level loader leaves them, and the sprite
// sheets and inventory a new game has.
final class Levels {
    static void tables(int n) {
        Actor.typeTable = new short[n];
        Actor.animTable = new byte[n];
        Actor.spawnLinkIds = new byte[n];
        Actor.targetXs = new int[n];
        Actor.targetYs = new int[n];
        Actor.targetZs = new int[n];
        Actor.unitFlags = new short[n];
        Actor.halfWidthTable = new short[n];
        Actor.halfHeightTable = new short[n];
        Actor.triggerArgs = new short[n][8];
        for (int i = 0; i < n; i++) {
            Actor.animTable[i] = -1;
            Actor.spawnLinkIds[i] = -1;
        }
        Actor.sprites = new SpriteSheet[64];
        for (int i = 0; i < 64; i++) {
            Actor.sprites[i] = new SpriteSheet(i);
        }
        Actor.frameTable = new short[9][2];
        Actor.cooldowns = new short[9];
        GameCanvas.clearLevel();
    }

    // puts spawn point i at whole units (x, y, z)
    static void at(int i, int x, int y, int z) {
        Actor.targetXs[i] = x << 8;
        Actor.targetYs[i] = y << 8;
        Actor.targetZs[i] = z << 8;
    }
}
