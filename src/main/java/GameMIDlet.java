import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The start: shows the game screen and runs its loop while the MIDlet is active.
public final class GameMIDlet extends MIDlet {
    private GameCanvas canvas;

    protected void startApp() {
        // startApp runs again on each resume after pauseApp. The canvas and the level are made
        // only on the first start, so a resume goes on where the game stood.
        if (canvas == null) {
            canvas = new GameCanvas();
            GameCanvas.display = Display.getDisplay(this);
            // the level to start on: the system property "level", 1 to GameCanvas.LEVELS
            String level = System.getProperty("level");
            GameCanvas.loadLevel(level == null ? 1 : Integer.parseInt(level));
        }
        GameCanvas.display.setCurrent(canvas);
        canvas.start();
    }

    protected void pauseApp() {
        canvas.stop();
    }

    protected void destroyApp(boolean unconditional) {
        if (canvas != null) {
            canvas.stop();
        }
    }
}
