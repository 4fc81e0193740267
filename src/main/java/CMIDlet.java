/*
 * Creates a single Game the first time the MIDlet starts, reuses it on each later start, and shows
 * it; destroyApp releases Game's static state.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CMIDlet extends MIDlet {
    public static Game game;
    public static CMIDlet instance;

    public CMIDlet() {
        instance = this;
    }

    public void startApp() {
        if (game == null) {
            game = new Game();
        }

        Display.getDisplay(instance).setCurrent(game);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean b) {
        Game.destroy();
        game = null;
    }
}
