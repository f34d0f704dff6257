// A line of HUD text. The game's font is missing: a placeholder of the device font lays the line
// out, SIZE pixels a character.
final class Text {
    static final int SIZE = 6;
    // strings made at run time (countdowns, distances): loadText gives each an id below 0
    static String[] runtimeStrings = new String[8];
    static int nextString;

    void load(byte[] data, int off, int len) {
        SpriteSheet.maxLineWidth = len * SIZE;
    }

    static int loadText(String s) {
        int slot = nextString;
        // A ring of eight strings, so the ninth overwrites the first. An id reads back only until
        // eight more are loaded; slot 0 is id -1 and slot 7 is id -8.
        nextString = (nextString + 1) % runtimeStrings.length;
        runtimeStrings[slot] = s;
        return -1 - slot;
    }

    // the string of a text id: a run-time string, or the placeholder of a text resource
    static String textOf(int id) {
        return id < 0 ? runtimeStrings[-1 - id] : new String(ResourceStore.getData(id));
    }
}
