import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TriggerTest {
    // The leave trigger fires when the player walks out of its box, the area-cleared trigger
    // once no live target stands in its box, and the countdown trigger when its ticks run out;
    // each runs its script.
    @Test
    public void leaveClearedAndCountdownTriggersFire() {
        Levels.play(1);
        GameCanvas.damageDisabled = true;
        Levels.ticks(3);
        assertEquals(0, Actor.unitFlags[30] & 1);
        Actor.player.posY = Actor.targetYs[30] + (Actor.halfHeightTable[30] + 10 << 8);
        Levels.ticks(2);
        assertEquals(1, Actor.unitFlags[30] & 1);
        assertEquals(205, GameCanvas.noticeId);

        assertEquals(0, GameCanvas.stats[7]);
        for (int i = 0; i < GameCanvas.actorCount; i++) {
            Actor a = GameCanvas.actors[i];
            if ((a.flags & 0x20) != 0 && Math.abs(a.posY - Actor.targetYs[22]) <= Actor.halfHeightTable[22] << 8) {
                a.health = 0;
            }
        }
        Levels.ticks(2);
        assertEquals(10, GameCanvas.stats[7]);
        assertEquals(293, GameCanvas.noticeId);

        int left = Actor.entryParams[23][1];
        assertTrue(left > 0);
        Levels.ticks(left + 1);
        assertEquals(1, Actor.unitFlags[23] & 1);
        assertEquals(203, GameCanvas.noticeId);
        GameCanvas.damageDisabled = false;
    }

    // The first trigger's camera and banner: the camera turns to the point, and when the banner's
    // countdown runs out its script lets the camera go and clears the hint.
    @Test
    public void bannerRunsOutAndItsScriptRuns() {
        Levels.play(1);
        GameCanvas.damageDisabled = true;
        Actor.player.posY = Actor.targetYs[21];
        Levels.ticks(2);
        assertEquals(24, GameCanvas.camera.targetId);
        assertEquals(100, Actor.hintId);
        int ticks = Actor.bannerTimer / GameCanvas.frameTime;
        Levels.ticks(ticks + 2);
        assertEquals(0, Actor.bannerTimer > 0 ? 1 : 0);
        assertEquals(-1, Actor.hintId);
        assertEquals(-1, GameCanvas.camera.targetId);
        GameCanvas.damageDisabled = false;
    }

    // Op 48 ramps the vehicle's speed; from rest to a speed of 0 there is nothing to spread, so
    // the speed is set at once.
    @Test
    public void speedRampFromRestToRestIsSetAtOnce() {
        Levels.play(3);
        Actor.player.angle = 0;
        Actor.scriptOps[1] = new short[] {48};
        Actor.scriptArgs[1] = new short[][] {{0, 2}};
        Actor.runScript(1);
        assertEquals(0, Actor.player.angle);
        assertEquals(0, Actor.player.angleStep);
    }
}
