import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayerTest {
    // Each player kind, in its level, with an enemy ahead aims at it and fires shots that fly
    // into the depth, and steers right with the right key.
    @Test
    public void playersMoveAimAndFire() {
        // level, player kind, the enemy ahead and its distance (the second character takes
        // enemies by hand when they are near)
        int[][] cases = {{1, 20, 100, 300}, {2, 22, 103, 600}, {3, 23, 105, 300}, {4, 24, 104, 300}};
        for (int[] c : cases) {
            Levels.play(c[0]);
            Actor player = Actor.player;
            assertEquals(c[1], player.kind);
            EnemyTest.face(Levels.find(c[2]), c[3]);
            GameCanvas.damageDisabled = true;
            boolean fired = Levels.until(100, () -> {
                Levels.press(16);
                for (int i = 0; i < GameCanvas.actorCount; i++) {
                    if (GameCanvas.actors[i].kind == 60 && GameCanvas.actors[i].velY > 0 && player.target != null) {
                        return true;
                    }
                }
                return false;
            });
            GameCanvas.damageDisabled = false;
            assertTrue("kind " + c[1] + " aims and fires", fired);
            int x = player.posX;
            GameCanvas.keyState = 8;
            Levels.ticks(10);
            GameCanvas.keyState = 0;
            assertTrue("kind " + c[1] + " steers", player.posX > x);
        }
    }

    // The flyer (24) steered into the level's side wall stops at it unharmed: only the sideways
    // step is undone.
    @Test
    public void flyerStopsAtTheWall() {
        Levels.play(4);
        Actor player = Actor.player;
        int health = player.health;
        GameCanvas.keyState = 8;
        Levels.ticks(20);
        GameCanvas.keyState = 0;
        assertEquals(health, player.health);
        assertTrue(player.posX < Actor.targetXs[15] - (Actor.halfWidthTable[15] << 8));
    }

    // Key '#' (65536) switches to the next weapon slot the player owns, round to the first.
    @Test
    public void weaponSlotSwitches() {
        Levels.play(1);
        Actor.ownedWeapons |= 1 << 3;
        Actor.weaponSlots[3][0] = 10;
        Levels.press(65536);
        Levels.ticks(1);
        assertEquals(3, Actor.weapon);
        Levels.ticks(5);
        Levels.press(65536);
        Levels.ticks(1);
        assertEquals(0, Actor.weapon);
    }

    // The reticle lists the targets in view nearest first, and key '*' (32768) moves the lock
    // to the next one.
    @Test
    public void reticleListsTargetsByDistanceAndMovesTheLock() {
        Levels.play(1);
        Actor player = Actor.player;
        player.posY = player.prevY = Actor.targetYs[12] - (150 << 8);
        GameCanvas.resetView();
        GameCanvas.damageDisabled = true;
        assertTrue(Levels.until(30, () -> Actor.targetCount >= 2 && GameCanvas.cursor.state == 2));
        int lock = Actor.lockIndex;
        for (int i = 1; i < Actor.targetCount; i++) {
            assertTrue(distance(GameCanvas.actors[Actor.prevVisible[i - 1]]) <= distance(GameCanvas.actors[Actor.prevVisible[i]]));
        }
        Levels.press(32768);
        Levels.ticks(1);
        GameCanvas.damageDisabled = false;
        assertEquals((lock + 1) % Actor.targetCount, Actor.lockIndex);
        assertNotNull(player);
    }

    private static long distance(Actor a) {
        long dx = a.posX - Actor.player.posX;
        long dy = a.posY - Actor.player.posY;
        long dz = a.posZ - Actor.player.posZ;
        return dx * dx + dy * dy + dz * dz;
    }
}
