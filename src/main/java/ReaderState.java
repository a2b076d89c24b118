/*
 * Holds the mutable state of one read: the current character, text fields, counters, flags,
 * buffers and the input stream, so a single instance can be reused across reads.
 */
import java.io.DataInputStream;

public final class ReaderState {

  public char   currentChar;
  public String text;
  public String title;
  public String label;
  public String name;
  public String value;
  public short  typeCode;
  public short  flags;
  public int    index;
  public int    bufferLength;
  public int    start,end;
  public int    depth;
  public int    charCount;
  public char[] charBuffer;
  public byte[] byteBuffer;
  public DataInputStream stream;
  
  public boolean inTag,closed,hasMore;

  public ReaderState() {
    currentChar = '-';
    charBuffer = new char[512];
  }

  /**
   * Leaves charBuffer, charCount, bufferLength, title and hasMore untouched, so the 512-char
   * buffer is reused rather than reallocated.
   */
  public final void reset() {
    currentChar = '-';
    text = label = name = value = null;
    typeCode = flags = 0;
    stream = null;
    start = end = index = depth = 0;
    inTag = closed = false;
    byteBuffer = null;
  }

}
