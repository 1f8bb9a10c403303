import static org.junit.Assert.*;

import com.nokia.mid.sound.Sound;
import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class MidletTest {
    @Test
    public void startsRunsOnItsThreadTakesKeysAndEnds() throws Exception {
        Host.start("GloftREDR");
        long end = System.currentTimeMillis() + 20000;
        while (GameLoop.frameCounter < 5 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue("the game thread ticks", GameLoop.frameCounter >= 5);
        GameCanvas screen = GloftREDR.screen;
        screen.keyPressed(screen.getKeyCode(Canvas.LEFT));
        assertEquals(1, GameLoop.inputKeys[3]);
        Thread.sleep(500);
        assertTrue("leans left", GameLoop.cursorY3 < 0);
        screen.keyReleased(screen.getKeyCode(Canvas.LEFT));
        assertEquals(0, GameLoop.inputKeys[3]);
        Sound music = Host.channel(0);
        assertTrue("the music loops", music.playing && music.loop == 0);
        GloftREDR.instance.destroyApp(true);
        int frames = GameLoop.frameCounter;
        Thread.sleep(300);
        assertEquals("the thread has ended", frames, GameLoop.frameCounter);
        assertFalse("the music has stopped", music.playing);
    }
}
