import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EnemyTest {
    // Each enemy, with the player in front of it within its sight range, fires projectiles
    // (kind 60) that hit the player, or blasts it (the mine, 108, which then is gone); the
    // player's fire then takes its health through applyDamage until it dies.
    @Test
    public void enemiesSeeFireHitAndDie() {
        // Each pair is a level and an enemy kind found in it.
        int[][] cases = {{1, 100}, {1, 101}, {1, 102}, {2, 103}, {2, 104}, {3, 105}, {4, 108}, {3, 106}, {1, 50}};
        for (int[] c : cases) {
            Levels.play(c[0]);
            Actor enemy = Levels.find(c[1]);
            Actor player = Actor.player;
            face(enemy, 250);
            int health = player.health;
            // An array, so the lambda can set it.
            boolean[] shot = {false};
            assertTrue("kind " + c[1] + " hits", Levels.until(300, () -> {
                // the enemy stands further into the depth: its shots fly back, against +y
                for (int i = 0; i < GameCanvas.actorCount; i++) {
                    shot[0] |= GameCanvas.actors[i].kind == 60 && GameCanvas.actors[i].velY < 0;
                }
                return player.health < health;
            }));
            // the mine (108) blasts, the chaser (106) rams
            assertTrue("kind " + c[1] + " fires", shot[0] || c[1] == 108 || c[1] == 106);
            // It is cleared again at the end of each case, because the next case's first phase
            // needs the enemy's hits to lower the player's health.
            GameCanvas.damageDisabled = true;
            if (c[1] == 50) {
                // soldiers are no targets of the player's aim: a blast's damage takes them
                enemy.applyDamage(enemy.health, player);
            }
            boolean died = Levels.until(600, () -> {
                // Pressed anew on every tick of the wait.
                Levels.press(16);
                // a soldier lies dead in its action 9 until its script removes it
                return c[1] == 50 ? enemy.mode == 9 : enemy.health <= 0 || GameCanvas.indexOf(enemy) < 0;
            });
            assertTrue("kind " + c[1] + " dies", died);
            GameCanvas.damageDisabled = false;
        }
    }

    // A speed toward -x decays by a quarter a tick as one toward +x does: the players (20, 22)
    // and the enemies (50, 100, 103) pushed that way move that way.
    @Test
    public void pushesTowardMinusXMove() {
        int[][] cases = {{1, 20}, {2, 22}, {1, 50}, {1, 100}, {2, 103}};
        for (int[] c : cases) {
            Levels.play(c[0]);
            Actor actor = Levels.find(c[1]);
            // One tick first, so x is read after the actor's first update rather than at spawn.
            Levels.ticks(1);
            int x = actor.posX;
            actor.velX = -2000;
            Levels.ticks(1);
            assertTrue("kind " + c[1], actor.posX < x);
        }
    }

    // The walker (101) with flag 0x2000 has no death delay: it leaves the list once it dies.
    @Test
    public void walkerWithoutDeathDelayLeaves() {
        Levels.play(1);
        Actor walker = Levels.find(101);
        walker.flags |= 0x2000;
        walker.applyDamage(walker.health, Actor.player);
        assertTrue(Levels.until(100, () -> GameCanvas.indexOf(walker) < 0));
    }

    // The mine (108), raised into view, takes the player beside it, at its own depth, as its
    // target and blasts it.
    @Test
    public void mineBlastsThePlayerBesideIt() {
        Levels.play(4);
        Actor mine = Levels.find(108);
        // Positions are fixed point with 8 fraction bits, so 30 << 8 is 30 units.
        mine.posZ = 30 << 8;
        Actor player = Actor.player;
        // prevX and prevY move with posX and posY, so the previous and current positions agree
        // after the jump.
        player.posX = player.prevX = mine.posX + (60 << 8);
        player.posY = player.prevY = mine.posY;
        GameCanvas.resetView();
        int health = player.health;
        assertTrue(Levels.until(5, () -> player.health < health));
    }

    // The chaser (106) put past its next path node turns back to it.
    @Test
    public void chaserReturnsToANodeBehindIt() {
        Levels.play(3);
        Actor chaser = Levels.find(106);
        Levels.ticks(2);
        // The chaser is placed 100 units past its next node, further than one tick's move.
        int y = chaser.posY = Actor.targetYs[chaser.nextNode] + (100 << 8);
        Levels.ticks(1);
        assertTrue(chaser.posY < y);
    }

    // Puts the player dist units in front of the enemy, facing it.
    static void face(Actor enemy, int dist) {
        Actor player = Actor.player;
        player.posX = player.prevX = enemy.posX;
        // A smaller y puts the player nearer than the enemy, so the enemy's shots fly against +y.
        player.posY = player.prevY = enemy.posY - (dist << 8);
        GameCanvas.resetView();
    }
}
