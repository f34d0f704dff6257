import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class WorldTest {
    // The effects appear where play spawns them and end: shells (66), hit markers (62) and
    // explosions (61) in the on-foot level's fire fight, the trail (67) of the braking vehicle
    // and its speed lines (68), the lightning (69) of the rainy level, whose rain (70) stays.
    @Test
    public void effectsAppearAndEnd() {
        Levels.play(1);
        EnemyTest.face(Levels.find(100), 300);
        GameCanvas.damageDisabled = true;
        assertEffects(16, 400, 61, 62, 66);
        Levels.play(3);
        GameCanvas.keyState = 1;
        Levels.ticks(20);
        assertEffects(2, 60, 67, 68);
        Levels.play(4);
        assertEquals(1, Levels.count(70));
        assertEffects(0, 300, 69);
        assertEquals(1, Levels.count(70));
        GameCanvas.damageDisabled = false;
    }

    // Runs the ticks with the keys held and pressed, and sees an actor of each kind appear and,
    // later, leave the list.
    private static void assertEffects(int keys, int ticks, int... kinds) {
        Set<Actor> seen = new HashSet<Actor>();
        for (int i = 0; i < GameCanvas.actorCount; i++) {
            seen.add(GameCanvas.actors[i]);
        }
        Set<Actor> effects = new HashSet<Actor>();
        for (int t = 0; t < ticks; t++) {
            Levels.press(keys);
            Levels.ticks(1);
            for (int i = 0; i < GameCanvas.actorCount; i++) {
                if (seen.add(GameCanvas.actors[i])) {
                    effects.add(GameCanvas.actors[i]);
                }
            }
        }
        GameCanvas.keyState = 0;
        for (int kind : kinds) {
            boolean appeared = false;
            boolean ended = false;
            for (Actor a : effects) {
                appeared |= a.kind == kind;
                ended |= a.kind == kind && GameCanvas.indexOf(a) < 0;
            }
            assertTrue("kind " + kind + " appears", appeared);
            assertTrue("kind " + kind + " ends", ended);
        }
    }

    // The player on foot falls to the ground, rides the moving platform (kind 10) it lands on,
    // is stopped by the level's wall zones, and its fire destroys the kind 8 object, whose death
    // script runs and which leaves its wreck.
    @Test
    public void playerStandsOnGroundAndPlatformCollidesAndDestroys() {
        Levels.play(1);
        GameCanvas.damageDisabled = true;
        Actor player = Actor.player;
        player.posZ += 50 << 8;
        assertTrue(Levels.until(30, () -> player.posZ == 0));
        Actor platform = Levels.find(10);
        Levels.ticks(12);
        player.posX = player.prevX = platform.posX;
        player.posY = player.prevY = platform.posY + (30 << 8);
        player.posZ = player.prevZ = platform.posZ + (25 << 8);
        player.platform = null;
        Levels.ticks(2);
        assertEquals(platform, player.platform);
        int x = player.posX;
        Levels.ticks(5);
        assertEquals(x + 5 * platform.velX, player.posX);
        assertTrue(player.posZ > 20 << 8);
        player.posX = player.prevX = 0;
        player.posY = player.prevY = Actor.targetYs[26];
        player.posZ = player.prevZ = 0;
        player.platform = null;
        GameCanvas.keyState = 8;
        Levels.ticks(60);
        GameCanvas.keyState = 0;
        assertTrue(player.posX < Actor.targetXs[27] - (Actor.halfWidthTable[27] << 8));
        Actor crate = Levels.find(8);
        EnemyTest.face(crate, 200);
        assertTrue(Levels.until(600, () -> {
            Levels.press(16);
            return crate.health <= 0;
        }));
        Levels.ticks(5);
        assertEquals(201, GameCanvas.noticeId);
        assertEquals(crate.params[4], crate.model);
        // one drawn with sprite 20, sequence 0, holds 3000
        crate.params[2] = 20;
        assertEquals(3000, new Actor(-1, 8, crate.spawnIndex, 0).health);
        GameCanvas.damageDisabled = false;
    }
}
