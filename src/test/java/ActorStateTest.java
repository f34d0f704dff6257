import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ActorStateTest {
    // An actor built from the spawn tables, written with writeState and read back into a fresh
    // actor of the same spawn, ends with the same state.
    @Test
    public void writtenStateReadsBack() {
        Levels.play(1);
        Actor.weaponSlots[2][0] = 5;
        Actor.weaponSlots[2][1] = 40;
        Actor.ownedWeapons = 3;
        Actor saved = Actor.player;
        saved.posX += 777;
        saved.health = 345;
        saved.flags |= 0x40;
        byte[] record = new byte[200];
        int length = saved.writeState(record, 0);

        // The globals are reset before loading, so the asserts below prove that loadState restores
        // them from the record.
        Actor.weaponSlots = new short[9][2];
        Actor.ownedWeapons = 1;
        assertEquals(20, GameCanvas.readShort(record, 0));
        // The record opens with two shorts, and the first is 20, the player's kind in level 1.
        // They build the actor, and loadState reads on from offset 4 and returns the bytes it
        // read.
        Actor loaded = new Actor(-1, GameCanvas.readShort(record, 0), GameCanvas.readShort(record, 2), 0);
        assertEquals(length - 4, loaded.loadState(record, 4));
        assertEquals(saved.posX, loaded.posX);
        assertEquals(saved.posY, loaded.posY);
        assertEquals(345, loaded.health);
        assertEquals(saved.flags, loaded.flags);
        assertArrayEquals(new short[] {5, 40}, Actor.weaponSlots[2]);
        assertEquals(3, Actor.ownedWeapons);
        assertEquals(loaded, Actor.player);
    }
}
