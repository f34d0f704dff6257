import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class GameLoopTest {
    // Ticks of the loop move the level's actors by their kinds' updates, and a frame draws them.
    @Test
    public void ticksMoveActorsOfSeveralKinds() {
        Levels.play(1);
        Actor soldier = Levels.find(50);
        Actor walker = Levels.find(101);
        int soldierX = soldier.posX;
        int walkerY = walker.posY;
        // Read before the ticks. More than two colours shows the actors drawn over the scene.
        int plain = Levels.colours();
        Levels.ticks(60);
        assertNotEquals(soldierX, soldier.posX);
        assertNotEquals(walkerY, walker.posY);
        assertTrue(GameCanvas.frameCount >= 60);
        assertTrue(plain > 2);
    }

    // The up key held moves the player on foot forward, into the depth.
    @Test
    public void heldKeyMovesThePlayer() {
        Levels.play(1);
        int y = Actor.player.posY;
        // getKeyCode turns the game action into this device's key code, which keyPressed takes.
        int up = GameCanvas.instance.getKeyCode(Canvas.UP);
        GameCanvas.instance.keyPressed(up);
        Levels.ticks(20);
        GameCanvas.instance.keyReleased(up);
        assertTrue(Actor.player.posY > y + (20 << 8));
        // After keyReleased no key is left held.
        assertEquals(0, GameCanvas.keyState);
    }

    // The live list stays sorted by depth, which findFirstIndexAtHeight's binary search needs.
    @Test
    public void listStaysSortedByDepth() {
        Levels.play(1);
        // Key bit 16 is held across 30 ticks so the actors move in depth and the order has to be
        // kept up.
        GameCanvas.keyState = 16;
        Levels.ticks(30);
        for (int i = 1; i < GameCanvas.actorCount; i++) {
            assertTrue(GameCanvas.actors[i - 1].posY <= GameCanvas.actors[i].posY);
        }
    }
}
