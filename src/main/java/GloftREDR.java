/*
 * Entry point that builds one GameCanvas on first start, shows it and runs it on its own thread,
 * re-shows that same canvas on later starts, and calls GameCanvas.release before signalling
 * destruction.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftREDR extends MIDlet {
    static GloftREDR instance;
    static GameCanvas screen = null;
    private static Display display = null;

    public GloftREDR() {
        instance = this;
    }

    public final void startApp() {
        if (display == null) {
            display = Display.getDisplay(this);
        }
        // Creating the canvas only when null means a resume after pause shows the existing canvas
        // instead of starting a second game thread.
        if (screen == null) {
            screen = new GameCanvas();
            display.setCurrent(screen);
            new Thread(screen).start();
        } else {
            display.setCurrent(screen);
        }
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
        if (screen != null) {
            GameCanvas.release();
        }
        super.notifyDestroyed();
    }

}
