/*
 * Turns the records written by BinaryLog back into tagged lines, one per record plus one per
 * particle, class count or histogram interval. The experiment supplies particle class names, since
 * the log stores only counts and class indexes. Bodies are parsed in the writer's field order,
 * including the same padding to 8-byte multiples, so any change to the format must be made in both
 * classes. Reading stops once an error, a bad header or a failed read closes the log.
 */
package milaro.file;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import milaro.exp.Experiment;
import milaro.exp.ParticleClass;

/*
 * Decodes a binary log into tab separated text lines, following the file as it grows.
 * Decoding runs in its own thread until the log is closed.
 */
public class BinaryLogRetriever {

  /**
   * Selects the record type bits of a header; the other bits must equal BinaryLog.MAGIC.
   */
  public static final long MASK = 0xf;

  private final DataInputStream dis;
  private final PrintStream out;
  private final Experiment experiment;

  /**
   * Starts true and is set false only once the file is open, so a failed constructor leaves a
   * retriever that reads nothing.
   */
  private boolean closed = true;

  public BinaryLogRetriever(String filename, PrintStream out, Experiment experiment) {
    this.out = out == null ? System.out : out;
    DataInputStream dis = null;
    try {
      // Creating an empty file first lets decoding start before the writer has made the log.
      new File(filename).createNewFile();
      dis = new DataInputStream(new TailFileInputStream(new FileInputStream(filename)));
      closed = false;
    } catch (IOException ioe) {
      ioException(ioe);
    }
    // dis stays null if opening failed; close checks for that.
    this.dis = dis;
    this.experiment = experiment;
  }

  // Arguments: experiment file name, then binary log file name.
  public static void main(String[] args) {
    // Defaults used when an argument is missing.
    String logFileName = "milaro.binlog"; //$NON-NLS-1$
    String experimentFileName = "SampleExperiments/DefaultExperiment.xml"; //$NON-NLS-1$
    if (args.length > 0) {
      experimentFileName = args[0];
    }
    if (args.length > 1) {
      logFileName = args[1];
    }
    tail(experimentFileName, logFileName);
  }

  /**
   * Tail the binary log printing results to <code>System.out</code>.
   * @param experimentFileName
   *        the experiment file name (required for particle class data)
   * @param logFileName
   *        the binary log file name (this may not exist)
   */
  public static void tail(String experimentFileName, String logFileName) {
    // The experiment is loaded first because every record that names particles needs its classes;
    // failures are printed to System.err and nothing is decoded.
    Experiment experiment;
    try {
      experiment = new Experiment(new FileReader(experimentFileName));
    } catch (FileNotFoundException fnfe) {
      System.err.println(experimentFileName + " not found"); //$NON-NLS-1$
      return;
    } catch (BadExperimentFileException befe) {
      System.err.println(experimentFileName + " couldn't be validated: " + befe.getMessage()); //$NON-NLS-1$
      return;
    }
    BinaryLogRetriever binaryLog = new BinaryLogRetriever(logFileName, System.out, experiment);
    binaryLog.startDecode();
  }

  private void startDecode() {
    // Keeps calling readRecord; the loop ends only when an error, a bad header or a failed read
    // sets closed.
    new Thread(new Runnable() {
      @Override
      public void run() {
        while (!isClosed()) {
          readRecord();
        }
      }
    }).start();
  }

  private boolean isClosed() {
    return closed;
  }

  /**
   * Prints an ERROR line and ends decoding.
   */
  private void error(String msg) {
    out.println("ERROR\t" + msg);
    close();
  }

  /**
   * Prints a CLOSE line in every case and stops the read loop; an exception from closing the
   * stream is ignored.
   */
  private void close() {
    try {
      if (dis != null) {
        dis.close();
      }
    } catch (IOException ioe) { 
      // Silent drop.
    }
    out.println("CLOSE\t");
    closed = true;
  }

  /**
   * Prints the exception and one STACKTRACE line per frame, then closes.
   */
  private void ioException(IOException ioe) {
    out.println("EXCEPTION\t" + ioe);
    StackTraceElement[] st = ioe.getStackTrace();
    for (int i = 0;i < st.length;i++) {
      out.println("STACKTRACE\t" + st[i]);
    }
    close();
  }

  /**
   * Decodes one record: header, timestamp, then the body chosen by type. Any read failure closes
   * the log.
   */
  private void readRecord() {
    if (closed) {
      return;
    }
    // Class names are found by position in a list built from the experiment's map values, fetched
    // again for each record.
    Map<String,ParticleClass> pcs = experiment.getParticleClasses();
    List<ParticleClass> pcList = new ArrayList<ParticleClass>(pcs.values());
    StringBuilder sb = new StringBuilder();
    try {
      int recordType = getRecordType();
      // getRecordType returns -1 for a bad magic after it has already reported the error and
      // closed the log.
      if (recordType == -1) {
        return;
      }
      long timeStamp = dis.readLong();
      // Formats as date, 'T', time with milliseconds and a 'UTC' suffix; a timestamp of 0 prints
      // 1970-01-01T00:00:00.000UTC.
      String dateTime = String.format("%1$TFT%1$TT.%1$TLUTC", Instant.ofEpochMilli(timeStamp).atZone(ZoneOffset.UTC)); //$NON-NLS-1$
      switch (recordType) {
        case BinaryLog.RECORD_MAGIC:
          out.println(sb.append("LOG_FILE_START\t").append(dateTime));
          break;
        case BinaryLog.RECORD_PARTICLECLASSES: {
          sb.append("PARTICLECLASSES").append('\t').append(dateTime);
          out.println(sb);
          sb.delete(0,sb.length());
          // Reads one count per class known to the experiment, so the experiment must have as many
          // classes as the writer passed counts.
          for (int i = 0;i < pcs.size();i++) {
            String name = pcList.get(i).getName();
            int countInClass = dis.readInt();
            sb.append("PARTICLECLASS").append('\t').append(name).append('\t').append(countInClass);
            out.println(sb);
            sb.delete(0,sb.length());
          }
          // Skips the 4 pad bytes the writer adds after an odd number of counts.
          if (1 == pcs.size() % 2) {
            dis.readInt();
          }
        } break;
        case BinaryLog.RECORD_SNAPSHOT: {
          int particleCount = dis.readInt();
          sb.append("SNAPSHOT").append('\t').append(dateTime).append('\t').append(particleCount);
          out.println(sb);
          sb.delete(0,sb.length());
          for (int i = 0 ; i < particleCount ; i++) {
            // Each particle is a class index followed by six floats, printed in the written order:
            // position x, y, z then velocity x, y, z.
            String name = pcList.get(dis.readInt()).getName();
            sb.append("PARTICLE")
                .append("\t")
                .append(name)
                .append("\t")
                .append(dis.readFloat())
                .append("\t")
                .append(dis.readFloat())
                .append("\t")
                .append(dis.readFloat())
                .append("\t")
                .append(dis.readFloat())
                .append("\t")
                .append(dis.readFloat())
                .append("\t")
                .append(dis.readFloat());
            out.println(sb);
            sb.delete(0,sb.length());
          }
          // An even particle count is followed by 4 pad bytes.
          if (0 == particleCount % 2) {
            dis.readInt();
          }
        } break;
        case BinaryLog.RECORD_HISTOGRAM: {
          float min = dis.readFloat();
          float avg = dis.readFloat();
          float max = dis.readFloat();
          float top = dis.readFloat();
          int size = dis.readInt();
          sb.append("HISTOGRAM").append('\t').append(dateTime).append('\t').append(min).append('\t').append(avg).append('\t').append(max).append('\t').append(top).append('\t').append(size);
          out.println(sb);
          sb.delete(0,sb.length());
          for (int i = 0; i < size ; i++) {
            sb.append("INTERVAL").append('\t').append(dis.readInt());
            out.println(sb);
            sb.delete(0,sb.length());
          }
          // Same rule as the snapshot: an even interval count is followed by 4 pad bytes.
          if (0 == size % 2) {
            dis.readInt();
          }
        } break;
        case BinaryLog.RECORD_FLOATPROPERTY:
        case BinaryLog.RECORD_INTPROPERTY:
        case BinaryLog.RECORD_STRINGPROPERTY: {
          // readUTF consumes the 2-byte length and the bytes that BinaryLog.writeUTF wrote.
          String key = dis.readUTF();
          Object value = recordType == BinaryLog.RECORD_FLOATPROPERTY ? Float.valueOf(dis.readFloat()) : (recordType == BinaryLog.RECORD_INTPROPERTY ? Integer.valueOf(dis.readInt()) : dis.readUTF());
          sb.append("PROPERTY").append('\t').append(dateTime).append('\t').append(key).append('\t').append(value);
          out.println(sb);
          // Recomputes the body length the writer passed to padWith, key plus a string value or a
          // 4-byte number, to skip the same pad bytes.
          int length = getUTFLength(key);
          length += recordType == BinaryLog.RECORD_STRINGPROPERTY ? getUTFLength(value.toString()) : 4;
          int padLength = getPadLength(length);
          for (int i = 0 ;i < padLength;i++) {
            dis.readByte();
          }
        }
          break;
        // The body size of an unknown type can't be known, so decoding stops.
        default:
          error("bad record type " + recordType);
      }
    } catch (IOException ioe) {
      ioException(ioe);
    }
  }

  // Returns the record type from the low four bits, or -1 if the rest doesn't match the magic.
  private int getRecordType() throws IOException {
    long recordType = dis.readLong();
    if (((recordType & (~MASK)) ^ BinaryLog.MAGIC) != 0) {
      error(String.format("bad record type code 0x%x", recordType));
      return -1;
    }
    return (int)(recordType & MASK);
  }
  private int getUTFLength(String s) throws IOException {
    // Same count as BinaryLog.writeUTF returns: UTF-8 byte length plus the 2-byte prefix.
    return s.getBytes("UTF-8").length + 2;
  }
  
  /**
   * Bytes needed to reach the next multiple of 8, mirroring BinaryLog.padWith; e.g. 10 gives 6.
   */
  private int getPadLength(int length) {
    final int[] padTable = new int[] {0,7,6,5,4,3,2,1};
    return padTable[length % 8];
  }

}
