/*
 * Reads a packed resource made of a little-endian header (entry count, then each entry's end
 * offset) followed by the entries, and turns entries into images, a 2048-value table, byte
 * sections or sound clips. All state is static and shared: openResource must run before any seek
 * or read, and streamPosition tracks the absolute offset so that seekEntry can skip forward or
 * reopen the stream to go back. Each entry starts with one byte that seekEntry consumes before the
 * payload is read. Sounds loaded into slots play through two Nokia Sound players chosen by
 * channel.
 */
import com.nokia.mid.sound.Sound;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Random;

import javax.microedition.lcdui.Image;

final class SoundBank {
  private static InputStream stream;
  
  private static String resourceName;
  
  private static byte[] buffer;
  
  /**
   * Holds entryCount + 1 values; index 0 is 0 and index i + 1 is the end offset of entry i,
   * relative to the end of the header.
   */
  private static int[] entryOffsets;
  
  private static int entryCount;
  
  private static int headerSize;
  
  private static int[] entrySizes;
  
  static short[] cosTable;
  
  private static Random random;
  
  private static int sectionCount;
  
  public static int currentSound;
  
  /**
   * Absolute byte offset in the current stream. It is -1 after close.
   */
  private static int streamPosition;
  
  private static byte[][] sections;
  
  private static Sound[] players;
  
  private static byte[][] soundData;
  
  public static int soundEnabled;
  
  static long timestamp;
  
  private static int channelCount;
  
  // The resource starts with an entry count followed by the end offset of each entry.
  static boolean openResource(String name) {
    try {
      // Reopening is skipped only when the very same String reference is passed again.
      if (name == resourceName)
        return true; 
      if (stream != null)
        stream.close(); 
      resourceName = name;
      stream = name.getClass().getResourceAsStream(name);
      streamPosition = 0;
      entryCount = readInt();
      // Four bytes for the count, plus four per offset. With 3 entries this comes to 16.
      headerSize = 4;
      entryOffsets = new int[entryCount + 1];
      entrySizes = new int[entryCount];
      entryOffsets[0] = 0;
      for (int i = 0; i < entryCount; i++) {
        entryOffsets[i + 1] = readInt();
        headerSize += 4;
        // One is subtracted for the leading byte that seekEntry skips. Offsets 0 and 10 give a
        // 9-byte payload.
        entrySizes[i] = entryOffsets[i + 1] - entryOffsets[i] - 1;
      } 
      stream.close();
      stream = resourceName.getClass().getResourceAsStream(name);
      streamPosition = 0;
      // After reopening, the stream is placed at the first entry, which matches what seekEntry
      // expects for entry 0.
      skipBytes(headerSize);
      System.gc();
      return true;
    } catch (Throwable throwable) {
      throw sneakyThrow(throwable);
    } 
  }
  
  static void seekEntry(int index) {
    // Absolute file offset of the entry's leading byte.
    int target = entryOffsets[index] + headerSize;
    if (streamPosition == target) {
      readByte();
      return;
    } 
    // A stream cannot move backwards, so the resource is reopened and the full absolute target is
    // skipped from offset 0.
    if (streamPosition > target) {
      stream = resourceName.getClass().getResourceAsStream(resourceName);
      streamPosition = 0;
    } else {
      target -= streamPosition;
    } 
    skipBytes(target);
    // Consumes the entry's leading byte so that the next read starts at its payload.
    readByte();
  }
  
  static void skipBytes(int count) {
    try {
      if (buffer == null)
        buffer = new byte[256]; 
      // Discards data through the shared 256-byte buffer. streamPosition advances by the requested
      // count rather than by the value read() returns.
      while (count > 256) {
        stream.read(buffer, 0, 256);
        streamPosition += 256;
        count -= 256;
      } 
      if (count > 0) {
        stream.read(buffer, 0, count);
        streamPosition += count;
      } 
    } catch (Throwable throwable) {
      throw sneakyThrow(throwable);
    } 
  }
  
  static void close() {
    try {
      if (resourceName != null) {
        if (stream != null) {
          stream.close();
          stream = null;
        } 
        streamPosition = -1;
        resourceName = null;
        System.gc();
      } 
    } catch (Throwable throwable) {
      throw sneakyThrow(throwable);
    } 
  }
  
  private static int readByte() {
    try {
      int value = stream.read();
      // At end of stream read() gives -1, and the position is left unchanged.
      if (value >= 0)
        streamPosition++; 
      return value;
    } catch (Throwable throwable) {
      throw sneakyThrow(throwable);
    } 
  }
  
  private static int readBytes(byte[] data) {
    try {
      int read = stream.read(data);
      streamPosition += read;
      return read;
    } catch (Throwable throwable) {
      throw sneakyThrow(throwable);
    } 
  }
  
  static byte[] readEntry(int index) {
    try {
      if (index < 0 || index >= entryCount)
        return null; 
      seekEntry(index);
      byte[] data = new byte[entrySizes[index]];
      streamPosition += stream.read(data);
      return data;
    } catch (Throwable throwable) {
      throw sneakyThrow(throwable);
    } 
  }
  
  static int readUnsignedByte() {
    return readByte() & 0xFF;
  }
  
  static int readUnsignedShort() {
    // Little-endian: the bytes 0x34 then 0x12 give 0x1234.
    return readByte() & 0xFF | (readByte() & 0xFF) << 8;
  }
  
  private static int readInt() {
    return readByte() & 0xFF | (readByte() & 0xFF) << 8 | (readByte() & 0xFF) << 16 | (readByte() & 0xFF) << 24;
  }
  
  static Image loadImage(int index) {
    byte[] data = readEntry(index);
    Image image = Image.createImage(data, 0, data.length);
    System.gc();
    return image;
  }
  
  static void loadCosTable(int paramInt1, int paramInt2, int paramInt3) {
    // Entry 0 holds 2048 little-endian 16-bit values. The random generator is seeded here as well,
    // so randomInRange needs this call first.
    seekEntry(0);
    cosTable = new short[2048];
    for (int i = 0; i < cosTable.length; i++)
      cosTable[i] = (short)(readByte() & 0xFF | (readByte() & 0xFF) << 8); 
    random = new Random(System.currentTimeMillis());
  }
  
  static int multiplyBy32(int value, int paramInt2) {
    // For example, 3 becomes 96.
    return value << 5;
  }
  
  static int randomInRange(int low, int high) {
    if (high != low) {
      int nextInt = random.nextInt();
      if (nextInt < 0)
        nextInt = -nextInt; 
      // When the bounds differ, the result lies from low up to but not including high. Equal
      // bounds return high.
      return low + nextInt % (high - low);
    } 
    return high;
  }
  
  static void loadSectionTable(int paramInt) {
    clearSections();
    // Entry 2 holds a count, then cumulative end offsets, then all section bytes back to back.
    // Ends 4 and 10 give sections of 4 and 6 bytes. sectionCount stays 0 from clearSections here.
    seekEntry(2);
    int count = readInt();
    sections = new byte[count][];
    int previous = 0;
    for (int i = 0; i < count; i++) {
      int end = readInt();
      sections[i] = new byte[end - previous];
      previous = end;
    } 
    for (int i = 0; i < count; i++)
      readBytes(sections[i]); 
  }
  
  static void loadSectionTableAt(int index) {
    clearSections();
    seekEntry(index);
    sectionCount = readInt();
    sections = new byte[sectionCount][];
    int previous = 0;
    for (int i = 0; i < sectionCount; i++) {
      int end = readInt();
      sections[i] = new byte[end - previous];
      previous = end;
    } 
    for (int i = 0; i < sectionCount; i++)
      readBytes(sections[i]); 
  }
  
  static void clearSections() {
    sectionCount = 0;
    sections = null;
  }
  
  static byte[] getSection(int index) {
    return sections[index];
  }
  
  static String getSectionText(int index) throws UnsupportedEncodingException {
    return new String(sections[index], "UTF-8");
  }
  
  static void initSounds(int paramInt) {
    // Two players, one for channel 1 and one for every other channel, plus eight clip slots.
    // channelCount sets how often stopAll loops.
    players = new Sound[2];
    soundData = new byte[8][];
    channelCount = 8;
  }
  
  static void loadSound(int slot) {
    if (slot < 0)
      return; 
    // Slot 1 takes its data from entry 6. Every other slot reads the entry with the same number,
    // through the currently open resource.
    if (slot == 1) {
      soundData[slot] = readEntry(6);
      return;
    } 
    soundData[slot] = readEntry(slot);
  }
  
  static void releaseSound(int slot) {
    if (slot < 0)
      return; 
    // Both players are stopped before the clip data is dropped.
    stopSound(0);
    stopSound(1);
    soundData[slot] = null;
    System.gc();
  }
  
  static void playSound(int sound, int channel) {
    if (soundEnabled == 0)
      return; 
    // Sound plays only when it is enabled, when currentSound is nonzero or the clock check passes,
    // and when GameLoop.currentState is none of the listed values.
    if (currentSound != 0 || 
      System.currentTimeMillis() >= 33000L)
      if (GameLoop.currentState != 18 && GameLoop.currentState != 64 && GameLoop.currentState != 24 && GameLoop.currentState != 26 && GameLoop.currentState != 54 && GameLoop.currentState != 53) {
        // This stops only the player for this channel. It also sets currentSound to -1 before the
        // new clip is recorded.
        stopSound(channel);
        if (soundData == null || soundData[sound] == null)
          return; 
        // Channel 1 uses players[1], and every other channel value uses players[0]. channel is
        // also passed to play().
        if (channel != 1) {
          players[0] = new Sound(soundData[sound], 1);
          players[0].setGain(40);
          players[0].play(channel);
        } else {
          players[1] = new Sound(soundData[sound], 1);
          players[1].setGain(40);
          players[1].play(channel);
        } 
        currentSound = sound;
      }  
  }
  
  static void stopSound(int channel) {
    int player = channel == 1 ? 1 : 0;
    if (players[player] != null) {
      players[player].stop();
      players[player].release();
      players[player] = null;
    } 
    // Reset even when no player was active.
    currentSound = -1;
  }
  
  static void setEnabled(int enabled) {
    soundEnabled = enabled;
  }
  
  static void stopAll() {
    for (int i = 0; i < channelCount; i++) {
      // Only the first pass finds non-null players, since stopSound clears them.
      stopSound(0);
      stopSound(1);
    } 
    currentSound = -1;
  }
  
  // Rethrows any throwable without declaring checked exceptions.
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
