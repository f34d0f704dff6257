import javax.microedition.lcdui.Graphics;

/**
 * Placeholder sprite sheet: the game's art is missing. Every animation has FRAMES frames of
 * DURATION ticks, and every frame is a blank box of WIDTH by HEIGHT pixels standing on its pivot,
 * filled in the sheet's own flat colour. Draw calls without a Graphics draw through context, the
 * Graphics of the paint in progress.
 */
final class SpriteSheet {
    static final int FRAMES = 4;
    static final int DURATION = 2;
    static final int WIDTH = 24;
    static final int HEIGHT = 40;
    /**
     * Must be set before drawLayerScaled, drawFrame, drawQuad or drawSkewedX. Each of them calls
     * it, so a null here throws.
     */
    static Graphics context;
    // width in pixels of the last text line laid out
    static int maxLineWidth;
    int id;
    int paletteIndex;
    int frameIndex;
    int sequenceCount = 8;
    Object[] cellData = new Object[8];
    /**
     * drawFrame takes its size from this entry, not from WIDTH and HEIGHT, so changing it changes
     * drawFrame only.
     */
    int[][] cellBounds = {{WIDTH, HEIGHT}};

    SpriteSheet(int id) {
        this.id = id;
    }

    // Placeholder: there are no decoded images to drop.
    static void releaseImageCache() {
    }

    static void releaseCellCache() {
    }

    int frameCount(int anim) {
        return FRAMES;
    }

    int frameDuration(int anim, int frame) {
        return DURATION;
    }

    void frameBounds(int[] out, int anim, int frame, int x, int y, int flags) {
        // The box is centred on x with its bottom on y. For example, x = 100 and y = 200 give (88,
        // 160) to (112, 200).
        out[0] = x - WIDTH / 2;
        out[1] = y - HEIGHT;
        out[2] = x + WIDTH / 2;
        out[3] = y;
    }

    void animBounds(int[] out, int anim, int x, int y) {
        frameBounds(out, anim, 0, x, y, 0);
    }

    void moduleBounds(int[] out, int module, int x, int y, int flags) {
        frameBounds(out, 0, module, x, y, flags);
    }

    int getFrameIndex() {
        return frameIndex;
    }

    void setFrameIndex(int index) {
        frameIndex = index;
    }

    // a random offset of 0 to n
    int randomOffset(int n) {
        return ResourceStore.randomRange(0, n + 1);
    }

    // the sheet's flat colour, shaded by palette and variant
    private int colour() {
        // The 0x7f7f7f mask keeps each channel of the id term under 128, so 0x30, 0x50 and 0x70
        // plus it stay below 256 with no carry between channels. The & 0xffffff then drops any
        // carry of the shading.
        int c = 0x305070 + (id * 0x2b3d17 & 0x7f7f7f);
        return c + (paletteIndex + frameIndex) * 0x101010 & 0xffffff;
    }

    void drawLayer(Graphics g, int anim, int frame, int x, int y, int flags) {
        g.setColor(colour());
        g.fillRect(x - WIDTH / 2, y - HEIGHT, WIDTH, HEIGHT);
    }

    void drawLayerScaled(int anim, int frame, int scaleX, int scaleY, int x, int y, int flags, int depth) {
        // Scale 256 is 1:1, so scaleX = 128 halves WIDTH to 12. Math.max keeps a scaled-down box
        // at least one pixel wide, so it still draws.
        int w = WIDTH * scaleX >> 8;
        int h = HEIGHT * scaleY >> 8;
        context.setColor(colour());
        context.fillRect(x - w / 2, y - h, Math.max(w, 1), Math.max(h, 1));
    }

    void drawSequence(Graphics g, int seq, int x, int y, int flags) {
        drawLayer(g, seq, 0, x, y, flags);
    }

    void drawFrame(int frame, int scaleX, int scaleY, int x, int y, int flags, int depth) {
        int w = cellBounds[0][0] * scaleX >> 8;
        int h = cellBounds[0][1] * scaleY >> 8;
        context.setColor(colour());
        // Unlike drawLayerScaled, the box is centred on y as well as x.
        context.fillRect(x - w / 2, y - h / 2, Math.max(w, 1), Math.max(h, 1));
    }

    // the frame on a trapezoid: top edge x0..x1 at y0 (= y1), bottom edge x2..x3 at y3
    void drawQuad(int frame, int x0, int y0, int x1, int y1, int x2, int x3, int y3, int flags, int depth) {
        context.setColor(colour());
        // The two triangles split the trapezoid along its diagonal from (x0, y0) to (x3, y3).
        context.fillTriangle(x0, y0, x1, y1, x3, y3);
        context.fillTriangle(x0, y0, x3, y3, x2, y3);
    }

    // the frame on a trapezoid with vertical edges: x0 from y0 to y3, x1 from y1 to y2
    void drawSkewedX(int frame, int x0, int y0, int x1, int y1, int y2, int y3, int flags, int depth) {
        context.setColor(colour());
        context.fillTriangle(x0, y0, x1, y1, x1, y2);
        context.fillTriangle(x0, y0, x1, y2, x0, y3);
    }
}
