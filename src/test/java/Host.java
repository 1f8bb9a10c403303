import com.nokia.mid.sound.Sound;
import java.lang.reflect.Field;
import org.microemu.app.Headless;

/** MicroEmulator's host without a window: MIDP's screens and images need it. */
final class Host {
    private static boolean started;

    /** Starts the host, with the game's MIDlet when one is named, as the emulator itself loads it. */
    static synchronized void start(String... midlet) {
        if (!started || midlet.length > 0) {
            started = true;
            String[] args = {"--appclassloader", "system"};
            Headless.main(midlet.length > 0 ? new String[] {args[0], args[1], midlet[0]} : args);
        }
    }

    /** What a SoundBank channel holds on the sound stand-in, null when nothing. */
    static Sound channel(int channel) throws Exception {
        Field players = SoundBank.class.getDeclaredField("players");
        players.setAccessible(true);
        return ((Sound[]) players.get(null))[channel];
    }
}
