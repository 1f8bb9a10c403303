import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game's screen and thread: sets the race up, ticks it with the real milliseconds elapsed,
 * paints it and turns the keys into GameLoop.inputKeys.
 */
final class GameCanvas extends Canvas implements Runnable {
    private static volatile boolean running = true;
    private static Thread thread;

    GameCanvas() {
        setFullScreenMode(true);
    }

    public final void run() {
        thread = Thread.currentThread();
        GameLoop.setUp();
        long last = System.currentTimeMillis();
        while (running) {
            // 10 frames a second at most; dt is never 0, which Racer divides by.
            long wait = last + 100 - System.currentTimeMillis();
            if (wait > 0) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                }
            }
            long now = System.currentTimeMillis();
            GameLoop.tick((int) (now - last));
            last = now;
            repaint();
            serviceRepaints();
        }
    }

    protected final void paint(Graphics g) {
        if (GameLoop.player == null) {
            return; // not set up yet
        }
        GameLoop.graphics = g;
        GameLoop.paint();
    }

    protected final void keyPressed(int keyCode) {
        GameLoop.inputKeys[keyIndex(getGameAction(keyCode))] = 1;
    }

    protected final void keyReleased(int keyCode) {
        GameLoop.inputKeys[keyIndex(getGameAction(keyCode))] = 0;
    }

    /** LEFT 3 and RIGHT 4 lean; DOWN 2, FIRE 5, GAME_A 9 and GAME_B 10 brake; 0 is read by nothing. */
    private static int keyIndex(int action) {
        switch (action) {
            case LEFT:
                return 3;
            case RIGHT:
                return 4;
            case DOWN:
                return 2;
            case FIRE:
                return 5;
            case GAME_A:
                return 9;
            case GAME_B:
                return 10;
        }
        return 0;
    }

    /** Ends the game thread, then stops the sounds and closes the pack. */
    static void release() {
        running = false;
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join();
            } catch (InterruptedException e) {
            }
        }
        SoundBank.stopAll();
        SoundBank.close();
    }
}
