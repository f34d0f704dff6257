import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelTest {
    // A level fills the spawn tables and starts the player first, each spawned actor at its point,
    // the triggers and the zones.
    @Test
    public void levelLoadsIntoTablesAndStartsItsActors() {
        Levels.play(1);
        assertEquals(20, Actor.player.kind);
        assertEquals(Actor.targetYs[0], Actor.player.posY);
        Actor soldier = Levels.find(50);
        assertEquals(11, soldier.spawnIndex);
        // A spawned actor stands at its target point plus its own offsetX.
        assertEquals(Actor.targetXs[11] + soldier.offsetX, soldier.posX);
        Actor crate = Levels.find(8);
        assertEquals(200, crate.health);
        assertEquals(100, crate.params[1]);
        assertEquals(5, Actor.activeTriggerCount);
        assertEquals(2, Actor.activeCount);
        assertTrue(GameCanvas.primitiveCounts[0] > 0);
    }

    // The player entering the first trigger's box runs its script: it disables the trigger,
    // enables and spawns soldiers, damages and heals, shows the hint, banner and notice, saves the
    // checkpoint and starts the cutscene, which then plays out and ends.
    @Test
    public void triggerEnteredByThePlayerRunsItsScript() {
        Levels.play(1);
        int soldiers = Levels.count(50);
        Actor.player.posY = Actor.targetYs[21];
        // the tick that sees the player in the box arms the trigger; the next runs its script
        Levels.ticks(2);
        // Bit 1 of the trigger's unitFlags is set once its script has disabled it.
        assertEquals(1, Actor.unitFlags[21] & 1);
        assertTrue(Levels.spawned(28).active);
        assertEquals(soldiers + 1, Levels.count(50));
        assertEquals(100, Actor.hintId);
        assertTrue(Actor.bannerTimer > 0);
        assertEquals(202, GameCanvas.noticeId);
        assertEquals(1, GameCanvas.checkpoint);
        assertTrue(GameCanvas.cutsceneActive);
        // 80 ticks cover the whole cutscene. After it, currentCutscene is back at -1.
        Levels.ticks(80);
        assertFalse(GameCanvas.cutsceneActive);
        assertEquals(-1, Actor.currentCutscene);
    }

    // Reaching the end trigger clears the level (script op 24) and the next level starts.
    @Test
    public void endOfLevelLoadsTheNext() {
        Levels.play(1);
        Actor.player.posY = Actor.targetYs[25];
        Levels.ticks(3);
        assertEquals(2, GameCanvas.levelNumber);
        // Level 2 starts with a player of kind 22, where level 1 has kind 20.
        assertEquals(22, Actor.player.kind);
    }
}
