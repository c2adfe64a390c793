import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the host starts: it keeps itself in midlet and creates the canvas once.
 */
public class GameMidlet extends MIDlet {
    public static GameMidlet midlet;
    private GameCanvas canvas;

    protected void startApp() {
        // startApp can run again after a pause; the canvas is built only the first time.
        if (this.canvas == null) {
            midlet = this;
            this.canvas = new GameCanvas(this);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
