/*
 * Stand-in for the Niagara host: a growable byte buffer with stream views.
 */
package javax.baja.nre.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class ByteBuffer
{
  private byte[] bytes = new byte[256];
  private int size;
  private int readPos;

  public int size() { return size; }

  public void write(byte[] b, int off, int len)
  {
    if (size + len > bytes.length) bytes = Arrays.copyOf(bytes, Math.max(bytes.length * 2, size + len));
    System.arraycopy(b, off, bytes, size, len);
    size += len;
  }

  /** Appends everything the stream holds. */
  public ByteBuffer readToEnd(InputStream in) throws IOException
  {
    byte[] chunk = new byte[8192];
    for (int n; (n = in.read(chunk)) > 0; ) write(chunk, 0, n);
    return this;
  }

  /** Reads up to len unread bytes; -1 at the end. */
  public int read(byte[] b, int off, int len)
  {
    if (readPos >= size) return -1;
    int n = Math.min(len, size - readPos);
    System.arraycopy(bytes, readPos, b, off, n);
    readPos += n;
    return n;
  }

  public byte[] toByteArray() { return Arrays.copyOf(bytes, size); }

  public OutputStream getOutputStream()
  {
    return new ByteArrayOutputStream()
    {
      @Override
      public synchronized void write(int b) { ByteBuffer.this.write(new byte[] { (byte)b }, 0, 1); }

      @Override
      public synchronized void write(byte[] b, int off, int len) { ByteBuffer.this.write(b, off, len); }
    };
  }
}
