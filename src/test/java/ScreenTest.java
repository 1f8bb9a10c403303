/*
 * Runs the game headless and checks what it paints by reading the pixels of a 128 by 160 image.
 * The paint helper points GameLoop's graphics at a fresh image before each paint, so every frame
 * starts blank. The test ticks the loop, checks sky, player car, road, opponent, arrow and HUD
 * colours at fixed spots or rows, then ticks again to see the HUD change. Finally it moves the
 * player and checks the road centre shifts left up the screen.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import org.junit.Test;

public class ScreenTest {
    private static int[] paint() {
        Image screen = Image.createImage(128, 160);
        GameLoop.graphics = screen.getGraphics();
        GameLoop.paint();
        int[] pixels = new int[128 * 160];
        screen.getRGB(pixels, 0, 128, 0, 0, 128, 160);
        for (int i = 0; i < pixels.length; i++) {
            // Masking off the alpha byte lets pixels compare equal to plain 0xRRGGBB constants.
            pixels[i] &= 0xffffff;
        }
        return pixels;
    }

    private static int count(int[] pixels, int colour, int fromRow, int toRow) {
        int n = 0;
        // Rows run from fromRow up to but not including toRow, each 128 pixels wide.
        for (int i = fromRow * 128; i < toRow * 128; i++) {
            n += pixels[i] == colour ? 1 : 0;
        }
        return n;
    }

    /** The mean x of the road's grey in a row. */
    private static int roadCentre(int[] pixels, int row) {
        int sum = 0;
        int n = 0;
        for (int x = 0; x < 128; x++) {
            int p = pixels[row * 128 + x];
            // Either of the two road greys counts.
            if (p == 0x707070 || p == 0x686868) {
                sum += x;
                n++;
            }
        }
        // A row with no road grey gives n of zero, and the division throws ArithmeticException.
        return sum / n;
    }

    @Test
    public void drawsSkyRoadCarsAndHud() {
        Host.start();
        GameLoop.setUp();
        for (int i = 0; i < 20; i++) {
            GameLoop.tick(100);
        }
        int[] first = paint();
        assertEquals("sky", 0x60a0e0, first[50 * 128 + 64]);
        assertEquals("the player's car", 0xd02020, first[132 * 128 + 64]);
        int road = first[155 * 128 + 64];
        assertTrue("road under it", road == 0x707070 || road == 0x686868);
        assertTrue("the opponent ahead", count(first, 0x2040e0, 60, 120) > 0);
        assertTrue("its place arrow", count(first, 0xffe000, 40, 120) > 0);
        assertTrue("HUD text", count(first, 0xffffff, 0, 26) > 20);
        for (int i = 0; i < 10; i++) {
            GameLoop.tick(100);
        }
        int[] later = paint();
        boolean changed = false;
        // Only the top 26 rows are compared, the same band counted as HUD text above.
        for (int i = 0; i < 26 * 128; i++) {
            changed |= first[i] != later[i];
        }
        assertTrue("the HUD figures change", changed);

        GameLoop.player.place(1, 4, 0, 0); // segments 5..9 bend left
        GameLoop.player.offset = 0;
        int[] bend = paint();
        // Row 70 lies farther up the screen than row 150, so centres of 50 and 64 pass because 50
        // is less than 60.
        assertTrue("the road bends left ahead", roadCentre(bend, 70) < roadCentre(bend, 150) - 4);
    }
}
