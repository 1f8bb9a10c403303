/*
 * Checks that pack entries can be read in any order, and that playSound starts a channel only when
 * the state and the enabled flag allow it.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SoundBankTest {
    @Test
    public void packEntriesAreReadInAnyOrder() {
        SoundBank.openResource("/data");
        assertEquals("segments of the track", 40, SoundBank.readEntry(1)[0]);
        // Entry 0 precedes the entry just read.
        SoundBank.seekEntry(0); // behind the cursor: the pack is opened again
        assertEquals("cos 0", 4096, SoundBank.readUnsignedShort());
        assertNull(SoundBank.readEntry(99));
    }

    @Test
    public void soundKeepsSilentInQuietStatesAndWhenDisabled() throws Exception {
        Host.start();
        GameLoop.setUp();
        GameLoop.currentState = 18;
        SoundBank.playSound(1, 1);
        // In state 18 no channel is created.
        assertNull(Host.channel(1));
        GameLoop.currentState = 68;
        SoundBank.setEnabled(0);
        SoundBank.playSound(1, 1);
        // In state 68, disabling sound still leaves channel 1 empty.
        assertNull(Host.channel(1));
        SoundBank.setEnabled(1);
        SoundBank.playSound(1, 1);
        assertTrue(Host.channel(1).playing);
    }
}
