import java.util.Random;

// Shared utilities of the game: random numbers, the fixed-point trigonometry tables and the
// resource archive.
final class ResourceStore {
    // 2048 steps a turn: 512 is a quarter turn, and the values run from -2048 to 2048.
    static short[] sineTable = new short[2048];
    static Random random = new Random();
    // Placeholder: the game's texts are missing. Each text id gives its own id in brackets, so the
    // text boxes still get a width.
    static byte[] getData(int id) {
        return ("[" + id + "]").getBytes();
    }

    static {
        for (int i = 0; i < 2048; i++) {
            // Rounded to the nearest integer. For example, i = 512 gives sin(π/2) · 2048 = 2048,
            // and i = 1024 gives 0.
            sineTable[i] = (short) Math.floor(Math.sin(i * Math.PI / 1024) * 2048 + 0.5);
        }
    }

    // uniform in [lo, hi): the upper bound is never returned, and an empty range gives lo
    static int randomRange(int lo, int hi) {
        // nextInt needs a positive bound, which is why hi <= lo is caught first. For example,
        // randomRange(3, 7) gives 3 to 6.
        return hi <= lo ? lo : lo + random.nextInt(hi - lo);
    }

    // floor of the square root
    static int sqrt(long v) {
        if (v <= 0) {
            return 0;
        }
        long r = (long) Math.sqrt((double) v);
        // The double root can be one off for large v, and the two loops correct it either way. For
        // example, v = 15 gives 3.
        while (r * r > v) {
            r--;
        }
        while ((r + 1) * (r + 1) <= v) {
            r++;
        }
        return (int) r;
    }

    // Angle of (x, y) on a 256-step circle: 0 along +y, 64 along +x.
    static int atan2(int x, int y) {
        // The & 0xff wraps negative angles onto the circle. (-1, 0) gives -64, stored as 192, and
        // (0, -1) gives 128.
        return (int) Math.floor(Math.atan2(x, y) * 128 / Math.PI + 0.5) & 0xff;
    }

    // Placeholder: the game's resource archive (its sprite sheets) is missing, so there is
    // nothing to open or close; GameCanvas.loadSprite makes blank sheets.
    static void open(String path) {
    }

    static void close() {
    }
}
