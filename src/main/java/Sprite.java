import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One image of the data pack with its frames (rectangles of the image) and animations (frames with
 * durations in game frames). Frames are drawn centred on the point given.
 */
final class Sprite {
    private Image image;
    private short[] frames; // x, y, width, height a frame
    private short[][] anims; // frame, duration a step

    /** Reads the PNG at entry and the frame table at entry + 1. */
    Sprite(int entry) {
        image = SoundBank.loadImage(entry);
        SoundBank.seekEntry(entry + 1);
        frames = new short[SoundBank.readUnsignedByte() * 4];
        for (int i = 0; i < frames.length; i++) {
            frames[i] = (short) SoundBank.readUnsignedByte();
        }
        anims = new short[SoundBank.readUnsignedByte()][];
        for (int a = 0; a < anims.length; a++) {
            anims[a] = new short[SoundBank.readUnsignedByte() * 2];
            for (int i = 0; i < anims[a].length; i++) {
                anims[a][i] = (short) SoundBank.readUnsignedByte();
            }
        }
    }

    final int frameCount(int anim) {
        return anims[anim].length >> 1;
    }

    final int frameDuration(int anim, int frame) {
        return anims[anim][(frame << 1) + 1];
    }

    final void paint(Graphics g, int anim, int frame, int x, int y, int transform, int dx, int dy) {
        paintFrame(g, anims[anim][frame << 1], x, y, transform, dx, dy);
    }

    /** transform is one of the MIDP Sprite transforms (0 draws the frame as it is). */
    final void paintFrame(Graphics g, int frame, int x, int y, int transform, int dx, int dy) {
        int f = frame << 2;
        int w = frames[f + 2];
        int h = frames[f + 3];
        g.drawRegion(image, frames[f], frames[f + 1], w, h, transform, x + dx - (w >> 1), y + dy - (h >> 1),
                Graphics.TOP | Graphics.LEFT);
    }
}
