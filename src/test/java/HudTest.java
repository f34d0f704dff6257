import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HudTest {
    // The hint, the banner's countdown and the notice each draw into their part of the screen
    // while they are on.
    @Test
    public void hintBannerAndNoticeDraw() {
        Levels.play(1);
        GameCanvas.damageDisabled = true;
        Actor.player.posY = Actor.targetYs[21];
        Levels.ticks(2);
        // each frame takes one of them off: what differs is its drawing
        int[] all = Levels.pixels();
        Actor.clearHint();
        int[] noHint = Levels.pixels();
        Actor.bannerTimer = 0;
        int[] noBanner = Levels.pixels();
        GameCanvas.noticeTimer = 0;
        int[] none = Levels.pixels();
        // Rectangles are x, y, width and height in pixels and must lie inside WIDTH by HEIGHT.
        // Otherwise changed reads into the next row or past the array.
        assertTrue("hint", changed(all, noHint, 40, 180, 320, 24));
        assertTrue("banner", changed(noHint, noBanner, 180, 0, 40, 24));
        assertTrue("notice", changed(noBanner, none, 170, 60, 60, 14));
        // The top 60 rows across 400 pixels stay the same, so the notice draws only below them.
        assertTrue(equal(noBanner, none, 0, 0, 400, 60));
        GameCanvas.damageDisabled = false;
    }

    // The first trigger's script opens a dialog and starts the countdown: both draw while they
    // are on, the countdown runs down by the tick's milliseconds and stops at 0, a key press takes
    // the dialog away, and the cutscene's dialog step opens the next one.
    @Test
    public void dialogAndCountdownDraw() {
        Levels.play(1);
        GameCanvas.damageDisabled = true;
        Actor.player.posY = Actor.targetYs[21];
        Levels.ticks(2);
        assertEquals(206, GameCanvas.dialogId);
        int left = GameCanvas.countdown;
        Levels.ticks(4);
        // TICK is the milliseconds one tick takes off the countdown, so four ticks take 4 * TICK.
        assertEquals(left - 4 * GameCanvas.TICK, GameCanvas.countdown);
        int[] all = Levels.pixels();
        GameCanvas.dialogId = -1;
        int[] noDialog = Levels.pixels();
        GameCanvas.countdown = 0;
        int[] none = Levels.pixels();
        assertTrue("dialog", changed(all, noDialog, 40, 100, 320, 40));
        assertTrue("countdown", changed(noDialog, none, 330, 0, 70, 24));
        // With half a tick left, the next tick stops the countdown at 0, not below it.
        GameCanvas.countdown = GameCanvas.TICK / 2;
        Levels.ticks(2);
        assertEquals(0, GameCanvas.countdown);

        // The reopened dialog stays through a tick with no key pressed.
        GameCanvas.dialogId = 206;
        Levels.ticks(1);
        assertEquals(206, GameCanvas.dialogId);
        Levels.press(32768);
        Levels.ticks(1);
        assertEquals(-1, GameCanvas.dialogId);
        assertTrue(Levels.until(80, () -> GameCanvas.dialogId == 207));
        GameCanvas.damageDisabled = false;
    }

    // The second character taking a soldier by hand shows the tap meter, the status bar, whose
    // marker rises with the taps.
    @Test
    public void statusBarDrawsTheTapMeter() {
        Levels.play(2);
        GameCanvas.damageDisabled = true;
        Actor player = Actor.player;
        EnemyTest.face(Levels.spawned(14), 100);
        assertTrue(Levels.until(30, () -> player.state == 11));
        // The result is ignored. The pixel comparison below is what checks the meter.
        Levels.until(30, () -> player.animId >= 0x42);
        int[] meter = Levels.pixels();
        // The state is put back to 11 after the plain frame, so the taps below run while the meter
        // is up.
        player.state = 0;
        int[] plain = Levels.pixels();
        player.state = 11;
        assertTrue(changed(plain, meter, 152, 34, 96, 12));
        int timer = player.timer;
        for (int i = 0; i < 6; i++) {
            // Which key counts as a tap depends on the facing.
            Levels.press(player.facing == 0 ? 8 : 4);
            Levels.ticks(1);
        }
        assertTrue(player.timer > timer);
        assertEquals(11, player.state);
        GameCanvas.damageDisabled = false;
    }

    private static boolean equal(int[] a, int[] b, int x, int y, int w, int h) {
        return !changed(a, b, x, y, w, h);
    }

    // true when the two frames differ inside the rectangle
    private static boolean changed(int[] a, int[] b, int x, int y, int w, int h) {
        // Row-major, with index row * WIDTH + col, as getRGB fills it with scan length WIDTH.
        for (int row = y; row < y + h; row++) {
            for (int col = x; col < x + w; col++) {
                if (a[row * GameCanvas.WIDTH + col] != b[row * GameCanvas.WIDTH + col]) {
                    return true;
                }
            }
        }
        return false;
    }
}
