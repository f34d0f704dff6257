import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CheckpointTest {
    // The first trigger saves checkpoint 1 with the player at its point; after the player's death
    // has played out, the actors come back from the record with their position, health, flags
    // and inventory.
    @Test
    public void deathLeadsBackToTheCheckpoint() {
        Levels.play(1);
        Actor crate = Levels.find(8);
        crate.health = 77;
        crate.flags |= 0x1000;
        Actor.weaponSlots[3][0] = 1;
        Actor.weaponSlots[3][1] = 9;
        // Target point 21 lies in the first trigger's box. The two ticks arm the trigger and then
        // run its script.
        Actor.player.posY = Actor.targetYs[21];
        Levels.ticks(2);
        assertEquals(1, GameCanvas.checkpoint);
        // These are changed after the save, so only a reload from the record brings back 9 and 77.
        Actor.weaponSlots[3][1] = 0;
        crate.health = 5;
        Actor dead = Actor.player;
        die();
        assertFalse(GameCanvas.playerDead);
        assertNotSame(dead, Actor.player);
        // The new player stands at target point 24, not where it was when it died.
        assertEquals(Actor.targetYs[24], Actor.player.posY);
        assertTrue(Actor.player.health > 0);
        crate = Levels.find(8);
        assertEquals(77, crate.health);
        assertTrue((crate.flags & 0x1000) != 0);
        assertEquals(9, Actor.weaponSlots[3][1]);
        assertEquals(1, GameCanvas.checkpoint);
    }

    // The player takes a deadly hit; its death plays out over the ticks that follow.
    private static void die() {
        Actor.player.applyDamage(100000, Levels.find(50));
        // The loop is capped at 100 ticks, so a death that never comes fails the assert instead of
        // hanging.
        for (int i = 0; i < 100 && !GameCanvas.playerDead; i++) {
            Levels.ticks(1);
        }
        assertTrue(GameCanvas.playerDead);
        // DEATH_TICKS + 1 lets the death delay run out so the respawn happens.
        Levels.ticks(GameCanvas.DEATH_TICKS + 1);
    }

    // With no checkpoint record yet, a death starts the level again from its data.
    @Test
    public void deathWithoutRecordRestartsTheLevel() {
        Levels.play(1);
        // The player is moved away, so the restart's return to target point 0 shows.
        Actor.player.posY += 100 << 8;
        die();
        assertFalse(GameCanvas.playerDead);
        assertEquals(Actor.targetYs[0], Actor.player.posY);
        assertEquals(1200, Actor.player.health);
        assertEquals(0, GameCanvas.checkpoint);
    }
}
