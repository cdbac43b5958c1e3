/*
 * Writes simulation records to a file as big-endian binary through DataOutputStream. Each record
 * starts with a 64-bit header, MAGIC with the record type ORed into its low four bits, then a
 * millisecond timestamp, then a type-specific body padded so the record length is a multiple of 8
 * bytes. The file itself begins with a bare MAGIC and timestamp, read back as type 0. Writers are
 * synchronized so records from different threads don't interleave, and BinaryLog.NULL accepts
 * every call while discarding the bytes.
 */
package milaro.file;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import milaro.Util;
import milaro.sim.Particle;

public class BinaryLog
{
  public static final long MAGIC = 0x73416345732100F0L; // Starts with "milaRo!\0"; the low four bits hold the record type

  /**
   * Record types must fit in the four low bits of MAGIC, which are zero there, so values range
   * from 0 to 15; 0 marks the file header.
   */
  public static final int RECORD_MAGIC = 0;
  public static final int RECORD_REACTION = 1;
  public static final int RECORD_PARTICLECLASSES = 2;
  public static final int RECORD_SNAPSHOT = 3;
  public static final int RECORD_HISTOGRAM = 4;
  public static final int RECORD_FLOATPROPERTY = 13;
  public static final int RECORD_INTPROPERTY = 14;
  public static final int RECORD_STRINGPROPERTY = 15;

  private final DataOutputStream dos;
  
  /**
   * Swallows every byte, so NULL runs the same write code with no file behind it.
   */
  private static class NullOutputStream extends OutputStream {
    public void write(int b) throws IOException {
      // do nothing
    }
  }
  
  /**
   * Returned by create when the file can't be opened, so callers can keep logging without
   * checking.
   */
  public static final BinaryLog NULL = new BinaryLog();

  private BinaryLog()
  {
    dos = new DataOutputStream(new NullOutputStream());
  }

  private BinaryLog(String fileName)
  {
    try
    {
      dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(fileName)));
      try {Thread.sleep(110L);} catch (InterruptedException ie) { /* nothing */ }
      dos.writeLong(MAGIC);
      dos.writeLong(System.currentTimeMillis());      // 1970-01-01 00:00:00 +0000
    } catch (IOException ioe)
    {
      // On failure the user sees the absolute path in an error message, and the
      // IllegalArgumentException tells create to fall back to NULL.
      fileName = new File(fileName).getAbsolutePath();
      Util.showErrorMessage("Binary log file not created", //$NON-NLS-1$
                            "Binary log file " + fileName + "\n" + //$NON-NLS-1$ //$NON-NLS-2$
                            "couldn't be created:" + "\n\n" + //$NON-NLS-1$ //$NON-NLS-2$
                            ioe + "\n\n" + //$NON-NLS-1$
                            "Perhaps running from CD?" + "\n" + //$NON-NLS-1$ //$NON-NLS-2$
                            "Data viewing will not be possible."); //$NON-NLS-1$
      throw new IllegalArgumentException(ioe);
    }
  }

  /**
   * If there is an error, then return <code>BinaryLog.NULL</code>.
   * @param fileName The file name of the Binary Log.
   * @return the requested Binary Log or <code>BinaryLog.NULL</code> if the file couldn't be created.
   */
  public static BinaryLog create(String fileName) {
    try
    {
      return new BinaryLog(fileName);
    } catch (IllegalArgumentException iae)
    {
      return NULL;
    }
  }

  public void close()
  {
    try
    {
      dos.close();
    } catch (IOException ioe)
    {
      System.err.println("ObjectOutputStream.close(): " + ioe); //$NON-NLS-1$
    }
  }

  public void flush()
  {
    try
    {
      dos.flush();
    } catch (IOException ioe)
    {
      System.err.println("ObjectOutputStream.flush(): " + ioe); //$NON-NLS-1$
    }
  }

  private void pad(int length) throws IOException {
    for (int i = 0 ; i < length ; i++) {
      dos.writeByte(0);
    }
  }
  
  /**
   * Pads a body of the given length up to the next multiple of 8 bytes: the table holds (8 -
   * length % 8) % 8, so a length of 13 gets 3 zero bytes and 16 gets none.
   */
  private void padWith(int length) throws IOException {
    final int[] padTable = new int[] {0,7,6,5,4,3,2,1};
    pad(padTable[length % 8]);
  }

  /**
   * Writes a 2-byte length then the UTF-8 bytes and returns the total bytes written, which padWith
   * needs; more than 0x7fff bytes throws IllegalArgumentException, which is not an IOException and
   * so reaches the caller.
   */
  private int writeUTF(String s) throws IOException
  {
    byte[] bs = s.getBytes("UTF-8"); //$NON-NLS-1$
    int length = bs.length;
    if (length > 0x7fff)
    {
      throw new IllegalArgumentException("too long a string, length: " + length); //$NON-NLS-1$
    }
    dos.writeShort(length);
    dos.write(bs);
    return length + 2;
  }

  /**
   * Body is one int per class in the given order; header plus counts is 16 + 4n bytes, so an odd n
   * needs 4 pad bytes to reach a multiple of 8.
   */
  public synchronized void writeParticleClassesRecord(int[] particleCounts) {
    try {
      dos.writeLong(MAGIC | RECORD_PARTICLECLASSES);   // Write 64 bit magic
      dos.writeLong(System.currentTimeMillis());       // 1970-01-01 00:00:00 +0000
      for (int count : particleCounts) {
        dos.writeInt(count);
      }
      if (1 == particleCounts.length % 2) {
        pad(4);
      }
    } catch (IOException ioe) {
      handleIOException(ioe);
    }
  }

  /**
   * Each particle takes 28 bytes: class index, then position x, y, z and velocity x, y, z as
   * floats. Header and count take 20 bytes, so the record is 20 + 28n; for n = 2 that is 76 and 4
   * pad bytes make 80, while for n = 1 it is already 48. An empty array writes nothing.
   */
  public synchronized void writeSnapshot(Particle[] particles) {
    if (particles.length == 0) {
    	return;
    }
    try {
      dos.writeLong(MAGIC | RECORD_SNAPSHOT);   // Write 64 bit magic
      dos.writeLong(System.currentTimeMillis());       // 1970-01-01 00:00:00 +0000
      dos.writeInt(particles.length);
      for (Particle p : particles) {
        dos.writeInt(p.particleClass.getIndex());
        dos.writeFloat(p.position[0]);
        dos.writeFloat(p.position[1]);
        dos.writeFloat(p.position[2]);
        dos.writeFloat(p.velocity[0]);
        dos.writeFloat(p.velocity[1]);
        dos.writeFloat(p.velocity[2]);
      }
      if (0 == particles.length % 2) {
        pad(4);
      }
    } catch (IOException ioe) {
      handleIOException(ioe);
    }
  }

  /**
   * Floats and Integers get their own record types with a 4-byte value; anything else is written
   * as its toString(). The key and value lengths are summed so padWith can bring the body, and
   * with the 16-byte header the record, to a multiple of 8.
   */
  public synchronized void writeProperty(String key, Object value) {
    try {
      int length;
      if (value instanceof Float) {
        dos.writeLong(MAGIC | RECORD_FLOATPROPERTY);
        dos.writeLong(System.currentTimeMillis());     // 1970-01-01 00:00:00 +0000
        length = writeUTF(key) + 4;
        dos.writeFloat(((Float)value).floatValue());
      } else if (value instanceof Integer) {
        dos.writeLong(MAGIC | RECORD_INTPROPERTY);
        dos.writeLong(System.currentTimeMillis());     // 1970-01-01 00:00:00 +0000
        length = writeUTF(key) + 4;
        dos.writeInt(((Integer)value).intValue());
      } else {
        dos.writeLong(MAGIC | RECORD_STRINGPROPERTY);
        dos.writeLong(System.currentTimeMillis());     // 1970-01-01 00:00:00 +0000
        length = writeUTF(key) + writeUTF(value.toString());
      }
      padWith(length);
    } catch (IOException ioe) {
      handleIOException(ioe);
    }
  }

  /**
   * The record is 16 header bytes, four floats, a count and n ints, 36 + 4n bytes, so an even n
   * needs 4 pad bytes; an empty histogram writes nothing.
   */
  public synchronized void writeHistogram(float min, float avg, float max, float top, int[] histogram) {
    if (histogram.length == 0) {
    	return;
    }
    try {
      dos.writeLong(MAGIC | RECORD_HISTOGRAM);
      dos.writeLong(System.currentTimeMillis());
      dos.writeFloat(min);
      dos.writeFloat(avg);
      dos.writeFloat(max);
      dos.writeFloat(top);
      dos.writeInt(histogram.length);
      for (int i : histogram) {
        dos.writeInt(i);
      }
      if (0 == histogram.length % 2) {
        pad(4);
      }
    } catch (IOException ioe) {
      handleIOException(ioe);
    }
  }

  /**
   * Closes the stream and shows an error message; the exception is not rethrown.
   */
  private void handleIOException(IOException ioe) {
    close();
    Util.showErrorMessage("Error writing to binary log file", "Error writing to binary log file:\n" + ioe); //$NON-NLS-1$ //$NON-NLS-2$
  }

}
