import com.nokia.mid.sound.Sound;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Random;

import javax.microedition.lcdui.Image;

final class SoundBank {
  private static InputStream stream;
  
  private static String resourceName;
  
  private static byte[] buffer;
  
  private static int[] entryOffsets;
  
  private static int entryCount;
  
  private static int headerSize;
  
  private static int[] entrySizes;
  
  static short[] shortTable;
  
  private static Random random;
  
  private static int sectionCount;
  
  public static int currentSound;
  
  private static int streamPosition;
  
  private static byte[][] sections;
  
  private static Sound[] players;
  
  private static byte[][] soundData;
  
  public static int soundEnabled;
  
  static long timestamp;
  
  private static int channelCount;
  
  static {
    String[] contentTypes = {"unknown", "audio/x-wav", "audio/midi", "audio/mpeg", "ott", "audio/amr", "application/x-smaf",
        "audio/basic", "audio/x-vorbis", "audio/3gpp", "audio/amr-wb", "audio/amr-wb+", "audio/x-gsm",
        "audio/x-gsmefr", "audio/qcelp", "audio/spmidi", "audio/x-realaudio", "audio/x-aiff", "audio/x-ms-wma"};
  }
  
  // The resource starts with an entry count followed by the end offset of each entry.
  static boolean openResource(String paramString) {
    try {
      // This compares references, so only the very same String instance counts as already open.
      if (paramString == resourceName)
        return true; 
      if (stream != null)
        stream.close(); 
      resourceName = paramString;
      stream = paramString.getClass().getResourceAsStream(paramString);
      streamPosition = 0;
      entryCount = readInt();
      headerSize = 4;
      if (entryOffsets != null)
        entryOffsets = null; 
      entryOffsets = new int[entryCount + 1];
      if (entrySizes != null)
        entrySizes = null; 
      entrySizes = new int[entryCount];
      entryOffsets[0] = 0;
      for (int b = 0; b < entryCount; b++) {
        entryOffsets[b + 1] = readInt();
        headerSize += 4;
        // Example: offsets 0 and 10 give an entry size of 9, because the first byte is skipped by
        // seekEntry.
        entrySizes[b] = entryOffsets[b + 1] - entryOffsets[b] - 1;
      } 
      stream.close();
      // The header has already been consumed, so the stream is reopened and positioned just past
      // the header. This keeps streamPosition consistent with seekEntry's arithmetic.
      stream = resourceName.getClass().getResourceAsStream(paramString);
      streamPosition = 0;
      skipBytes(headerSize);
      System.gc();
      return true;
    } catch (Throwable throwable) {
      throw sneakyThrow(throwable);
    } 
  }
  
  static void seekEntry(int paramInt) {
    // The absolute stream position is the entry's end-offset base plus the header. With 3 entries
    // the header is 4 + 3*4 = 16 bytes, so an entry at offset 10 starts at byte 26.
    paramInt = entryOffsets[paramInt] + headerSize;
    if (streamPosition == paramInt) {
      readByte();
      return;
    } 
    // The resource stream cannot move backwards, so a target behind the cursor means reopening
    // from byte 0 and skipping forward.
    if (streamPosition > paramInt) {
      stream = resourceName.getClass().getResourceAsStream(resourceName);
      streamPosition = 0;
    } else {
      paramInt -= streamPosition;
    } 
    skipBytes(paramInt);
    // Each entry begins with one leading byte that is consumed here. That is why entry sizes are
    // one less than the offset gap.
    readByte();
  }
  
  static void skipBytes(int paramInt) {
    try {
      if (buffer == null)
        buffer = new byte[256]; 
      // Skips by reading into a 256-byte scratch buffer, one chunk at a time.
      while (paramInt > 256) {
        stream.read(buffer, 0, 256);
        streamPosition += 256;
        paramInt -= 256;
      } 
      if (paramInt > 0) {
        stream.read(buffer, 0, paramInt);
        streamPosition += paramInt;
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
      int i = stream.read();
      if (i >= 0)
        streamPosition++; 
      return i;
    } catch (Throwable throwable) {
      throw sneakyThrow(throwable);
    } 
  }
  
  private static int readBytes(byte[] paramArrayOfbyte) {
    try {
      int i = stream.read(paramArrayOfbyte);
      streamPosition += i;
      return i;
    } catch (Throwable throwable) {
      throw sneakyThrow(throwable);
    } 
  }
  
  static byte[] readEntry(int paramInt) {
    try {
      if (paramInt < 0 || paramInt >= entryCount)
        return null; 
      seekEntry(paramInt);
      byte[] arrayOfByte = new byte[entrySizes[paramInt]];
      paramInt = stream.read(arrayOfByte);
      streamPosition += paramInt;
      return arrayOfByte;
    } catch (Throwable throwable) {
      throw sneakyThrow(throwable);
    } 
  }
  
  static int readUnsignedByte() {
    return readByte() & 0xFF;
  }
  
  static int readUnsignedShort() {
    // Little-endian. The bytes 0x34, 0x12 give 0x1234.
    return readByte() & 0xFF | (readByte() & 0xFF) << 8;
  }
  
  private static int readInt() {
    return readByte() & 0xFF | (readByte() & 0xFF) << 8 | (readByte() & 0xFF) << 16 | (readByte() & 0xFF) << 24;
  }
  
  static Image loadImage(int paramInt) {
    byte[] arrayOfByte = readEntry(paramInt);
    Image image = Image.createImage(arrayOfByte, 0, arrayOfByte.length);
    System.gc();
    return image;
  }
  
  static void loadShortTable(int paramInt1, int paramInt2, int paramInt3) {
    seekEntry(0);
    if (shortTable != null)
      shortTable = null; 
    // Entry 0 is read as 2048 little-endian shorts, which is 4096 bytes.
    shortTable = new short[2048];
    for (int b = 0; b < shortTable.length; b++)
      shortTable[b] = (short)(readByte() & 0xFF | (readByte() & 0xFF) << 8); 
    random = new Random(System.currentTimeMillis());
  }
  
  static int multiplyBy32(int paramInt1, int paramInt2) {
    return paramInt1 << 5;
  }
  
  static int randomInRange(int paramInt1, int paramInt2) {
    if (paramInt2 != paramInt1) {
      int nextInt = random.nextInt();
      if (nextInt < 0)
        nextInt = -nextInt; 
      // When the bounds differ, the result lies from paramInt1 up to but not including paramInt2.
      // Equal bounds return paramInt2.
      return paramInt1 + nextInt % (paramInt2 - paramInt1);
    } 
    return paramInt2;
  }
  
  static void loadSectionTable(int paramInt) {
    clearSections();
    sectionCount = 0;
    sections = null;
    // Entry 2 holds a section count, then one end offset per section, then the section bytes back
    // to back.
    seekEntry(2);
    int j = readInt();
    if (sections != null)
      sections = null; 
    sections = new byte[j][];
    int previous = 0;
    for (int i = 0; i < j; i++) {
      int k = readInt();
      if (sections[i] != null)
        sections[i] = null; 
      // Sizes are differences of consecutive end offsets. Ends 5 and 12 give sections of 5 and 7
      // bytes.
      sections[i] = new byte[k - previous];
      previous = k;
    } 
    for (int i = 0; i < j; i++)
      readBytes(sections[i]); 
  }
  
  static void loadSectionTableAt(int paramInt) {
    clearSections();
    seekEntry(paramInt);
    sectionCount = 0;
    sections = null;
    sectionCount = readInt();
    if (sections != null)
      sections = null; 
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
  
  static byte[] getSection(int paramInt) {
    return sections[paramInt];
  }
  
  static String getSectionText(int paramInt) throws UnsupportedEncodingException {
    return new String(sections[paramInt], "UTF-8");
  }
  
  static void initSounds(int paramInt) {
    players = new Sound[2];
    soundData = new byte[8][];
    channelCount = 8;
  }
  
  static void loadSound(int paramInt) {
    if (paramInt < 0)
      return; 
    if (paramInt == 1) {
      // Slot 1 is filled from entry 6 instead of entry 1.
      soundData[paramInt] = readEntry(6);
      return;
    } 
    soundData[paramInt] = readEntry(paramInt);
  }
  
  static void releaseSound(int paramInt) {
    if (paramInt < 0)
      return; 
    stopSound(0);
    stopSound(1);
    soundData[paramInt] = null;
    System.gc();
  }
  
  static void playSound(int paramInt1, int paramInt2) {
    if (soundEnabled == 0)
      return; 
    if (currentSound != 0 || 
      System.currentTimeMillis() >= 33000L)
      if (GameLoop.currentState != 18 && GameLoop.currentState != 64 && GameLoop.currentState != 24 && GameLoop.currentState != 26 && GameLoop.currentState != 54 && GameLoop.currentState != 53) {
        stopSound(paramInt2);
        if (soundData == null || soundData[paramInt1] == null)
          return; 
        // Channel 1 uses players[1], and every other channel value uses players[0]. paramInt2 is
        // also passed to play().
        if (paramInt2 != 1) {
          players[0] = new Sound(soundData[paramInt1], 1);
          players[0].setGain(40);
          players[0].play(paramInt2);
        } else {
          players[1] = new Sound(soundData[paramInt1], 1);
          players[1].setGain(40);
          players[1].play(paramInt2);
        } 
        currentSound = paramInt1;
      }  
  }
  
  static void stopSound(int paramInt) {
    if (paramInt == 1) {
      paramInt = 1;
    } else {
      paramInt = 0;
    } 
    if (players[paramInt] != null) {
      players[paramInt].stop();
      players[paramInt].release();
      players[paramInt] = null;
    } 
    // Setting -1 here makes the currentSound != 0 test in playSound pass after any stop.
    currentSound = -1;
  }
  
  static void setEnabled(int paramInt) {
    soundEnabled = paramInt;
  }
  
  static void stopAll() {
    for (int i = 0; i < channelCount; i++) {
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
