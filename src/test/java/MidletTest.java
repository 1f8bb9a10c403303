/*
 * Starts the host with the game's MIDlet and checks the game thread end to end: after a second of
 * set-up the frame counter must rise, a LEFT press must fill slot 3 of GameLoop.inputKeys and lean
 * the player left, and release must clear it. Destroying the app must leave the frame count still
 * and the music channel silent.
 */
import static org.junit.Assert.*;

import com.nokia.mid.sound.Sound;
import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class MidletTest {
    @Test
    public void startsRunsOnItsThreadTakesKeysAndEnds() throws Exception {
        Host.start("GloftREDR");
        GameCanvas screen = GloftREDR.screen;
        Thread.sleep(1000); // the race is set up on the game thread
        int start = GameLoop.frameCounter;
        Thread.sleep(500);
        assertTrue("the game thread ticks", GameLoop.frameCounter > start);
        screen.keyPressed(screen.getKeyCode(Canvas.LEFT));
        assertEquals(1, GameLoop.inputKeys[3]);
        Thread.sleep(500);
        assertTrue("leans left", GameLoop.lean < 0);
        screen.keyReleased(screen.getKeyCode(Canvas.LEFT));
        assertEquals(0, GameLoop.inputKeys[3]);
        Sound music = Host.channel(0);
        assertTrue("the music loops", music.playing && music.loop == 0);
        GloftREDR.instance.destroyApp(true);
        int frames = GameLoop.frameCounter;
        Thread.sleep(300);
        // 300 ms is three times the 100 ms frame budget, so an unchanged count means the run loop
        // has left.
        assertEquals("the thread has ended", frames, GameLoop.frameCounter);
        assertFalse("the music has stopped", music.playing);
    }
}
