/*
 * Lifecycle entry that creates one GameScreen, runs it on its own thread and shows it on the
 * display.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class TS extends MIDlet {
    public static long instanceCount = 2306707302802587649L;
    public static TS instance;
    static GameScreen game;

    public TS() {
        instance = this;
        instanceCount += 1L;
    }

    @Override
    public final void startApp() {
        // Only the first start builds the game; a start after a pause just shows it again.
        if (game == null) {
            game = new GameScreen();
            new Thread(game).start();
        }
        Display.getDisplay(this).setCurrent(game);
    }

    @Override
    public final void pauseApp() {
        notifyPaused();
    }

    @Override
    public final void destroyApp(boolean unconditional) {
        notifyDestroyed();
        // game is cleared so that a later startApp would build a new GameScreen.
        GameScreen.changeState(0);
        game = null;
    }
}
