package milaro.app.gui;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.LinkedList;

import milaro.exp.Experiment;
import milaro.file.BinaryLog;
import milaro.file.TailFileInputStream;

/**
 * ViewDataModel is the data model for tracking loading a reporting binary log
 * from "milaro" simulation application. It is the data model for the
 * {@link ViewDataFrame} GUI component.
 * 
 */
public class ViewDataModel extends ChangeSupport implements Runnable {

	/**
	 * Data source identification. 
	 */
	public static enum Source {
		ParticleClasses,
		Reactions,
		Measurements,
		Histogram,
		OtherData,
		NewExperiment
	};

	/**
	 * Base of data elements.
	 */
	private abstract static class Data {
		public final long timeStamp;
		public final String dateTime;
		public Data(long timeStamp, String dateTime) {
			this.timeStamp = timeStamp;
			this.dateTime = dateTime;
		}
	}
	
	/**
	 * Reaction data elements.
	 */
	public static class ReactionData extends Data {
		public final int reactionIndex;
		public ReactionData(long timeStamp, String dateTime, int reactionIndex) {
			super(timeStamp, dateTime);
			this.reactionIndex = reactionIndex;
		}
	}
	
	/**
	 * Particle data elements.
	 */
	public static class ParticleData extends Data {
		public final int totalCount;
		public final int[] counts;
		public ParticleData(long timeStamp, String dateTime, int totalCount, int[] counts) {
			super(timeStamp, dateTime);
			this.totalCount = totalCount;
			this.counts = counts;
		}
	}
	
	/**
	 * Histogram data elements.
	 */
	public static class Histogram extends Data {
		public final float min;
		public final float avg;
		public final float max;
		public final float top;
		public final int[] histogram;
		public Histogram(long timeStamp, String dateTime, float min, float avg, float max, float top, int[] histogram) {
			super(timeStamp, dateTime);
			this.min = min;
			this.avg = avg;
			this.max = max;
			this.top = top;
			this.histogram = histogram;
		}
	}
	
	/**
	 * Temperature data elements.
	 */
	public static class Temperature extends Data {
		public final float temperature;
		public Temperature(long timeStamp, String dateTime, float temperature) {
			super(timeStamp, dateTime);
			this.temperature = temperature;
		}
	}

	/**
	 * Pressure data elements.
	 */
	public static class Pressure extends Data {
		public final float pressure;
		public Pressure(long timeStamp, String dateTime, float pressure) {
			super(timeStamp, dateTime);
			this.pressure = pressure;
		}
	}

	private static final long MASK = 0xfL;

	/**
	 * Until setExperiment runs, otherDataText and the lists are null and no reader thread exists.
	 */
	private Experiment experiment = Experiment.NULL;
	private DataInputStream dis;
	private Thread readerThread;
	private String dateTime = "";
	private StringBuilder otherDataText;
	private LinkedList<ReactionData> reactionData;
	private LinkedList<ParticleData> particleData;
	private LinkedList<Histogram> histograms;
	private LinkedList<Temperature> temperatures;
	private LinkedList<Pressure> pressures;
	private int maxTotalParticleCount;
	private float maxTemperature, maxPressure;

	
	/** 
	 * Gets the current experiment.
	 * @return the current experiment
	 */
	public Experiment getExperiment() {
		return experiment;
	}
	
	/**
	 * Creates a new data model for NULL experiment. This initially listens to
	 * no input. Create experiment instance to run file loading.
	 */
	public ViewDataModel() {
	}
	/**
	 * Creates a new data model for the specified experiment and start file
	 * loading.
	 * @param experiment experiment specification
	 */
	public ViewDataModel(Experiment experiment) {
		setExperiment(experiment);
	}
	
	/**
	 * Sets a new experiment specification. This will start to read the current
	 * binary log file in a background thread.
	 * Open binary log file <code>experiment.getString("BinaryLog","milaro.binlog")</code>
	 * for reading.
	 * @param experiment experiment specification
	 */
	public void setExperiment(Experiment experiment) {
		// Stops the previous reader and closes its log, and waits until it has ended, before the
		// fields it reads into are replaced.
		Thread previousReader = readerThread;
		if (previousReader != null) {
			close();
			try {
				previousReader.join();
			} catch (InterruptedException ie) {
			}
		}
		this.experiment = experiment;
		this.otherDataText = new StringBuilder();
		this.reactionData = new LinkedList<ReactionData>();
		this.particleData = new LinkedList<ParticleData>();
		this.histograms = new LinkedList<Histogram>();
		this.temperatures = new LinkedList<Temperature>();
		this.pressures = new LinkedList<Pressure>();
		// Stays -1 until the first particle count record. The temperature and pressure maxima only
		// increase from 0.01, so they never report less than 0.01.
		this.maxTotalParticleCount = -1;
		this.maxTemperature = 0.01F;
		this.maxPressure = 0.01F;
		try {
			String file = experiment.getString("BinaryLog", "milaro.binlog");
			dis = new DataInputStream(new TailFileInputStream(new FileInputStream(file)));
		} catch (IOException ioe) {
			ioException(ioe);
		}
		readerThread = new Thread(this);
		readerThread.start();
		fireStateChanged(Source.NewExperiment);
	}
	
	/**
	 * Get date and time of the last record read.
	 * @return date and time of the last record read
	 */
	public String getDateTime() {
		return dateTime;
	}

	/**
	 * Gets the string of the other data table.
	 * @return other data string
	 */
	public String getOtherDataText() {
		return otherDataText.toString();
	}
	/**
	 * Gets the reaction data table.
	 * @return list of reaction data
	 */
	public LinkedList<ReactionData> getReactionData() {
		return reactionData;
	}	
	/**
	 * Gets the particle data table, one row for each time stamp.
	 * @return list of particle data
	 */
	public LinkedList<ParticleData> getParticleData() {
		return particleData;
	}
	/**
	 * Gets the histogram data table.
	 * @return list of histograms
	 */
	public LinkedList<Histogram> getHistograms() {
		return histograms;
	}
	/**
	 * Gets the temperature data table.
	 * @return list of temperatures
	 */
	public LinkedList<Temperature> getTemperatures() {
		return temperatures;
	}
	/**
	 * Gets the pressure data table.
	 * @return list of pressures
	 */
	public LinkedList<Pressure> getPressures() {
		return pressures;
	}
	/**
	 * Gets the maximum total particle count field read.
	 * @return maximum total particle count
	 */
	public float getMaxTotalParticleCount() {
		return maxTotalParticleCount;
	}
	/**
	 * Gets the maximum pressure.
	 * @return maximum pressure
	 */
	public float getMaxPressure() {
		return maxPressure;
	}
	/**
	 * Gets the maximum temperature.
	 * @return maximum temperature
	 */
	public float getMaxTemperature() {
		return maxTemperature;
	}
	/**
	 * Method by interface {@link Runnable}, intended to be run in a background thread.
	 * Reads records from the binary file until the thread is interrupted.<br>
	 * Each record read immediately results in a model change notification.
	 */
	public void run() {
		// wait a short time before reading
		try {
			Thread.sleep(250);
		} catch (InterruptedException ie) {
			// Sleep cleared the interrupt flag; it is set again so the loop does not start.
			Thread.currentThread().interrupt();
		}
		while (!Thread.interrupted()) {
			readRecord();
		}
		// A newer reader may already have taken the field.
		if (readerThread == Thread.currentThread()) {
			readerThread = null;
		}
	}
	/**
	 * Records exception and close binary log.
	 * @param ioe I/O exception
	 */
	private void ioException(IOException ioe) {
		otherDataText.append('\t').append("IOEXCEPTION").append('\t').append(ioe).append('\n');
		close();
	}
	/**
	 * Records error and close binary log.
	 * @param msg error message
	 */
	private void error(String msg) {
		otherDataText.append('\t').append("ERROR").append('\t').append(msg).append('\n');
		close();
	}
	/**
	 * Closes the binary log file and stops the reader thread.
	 */
	private void close() {
		otherDataText.append("\tCLOSE\tBinary log file closed\n");
		if (dis != null) {
			try {
				dis.close();
			} catch (IOException ioe) {
			}
		}
		fireStateChanged(Source.OtherData);
		if (readerThread != null) {
			readerThread.interrupt();
		}
	}
	/**
	 * Gets type of next record. The four lsb are the record type. If the
	 * signature bits (all other msb) are not present, an error is recorded
	 * and -1 will be returned. -1 is also returned if no file is open.
	 * @return -1 or record type in four lsb of long
	 * @throws IOException if read failed
	 */
	private int getRecordType() throws IOException {
		// With no open file, readRecord gets -1 and sleeps, so the reader thread polls instead of
		// failing.
		if (dis == null) return -1;
		long recordType = dis.readLong();
		// check signature: every type long must be MAGIC | type, with the type 0..15 in the low 4
		// bits. Any difference above the type bits is rejected.
		if (((recordType & ~MASK) ^ BinaryLog.MAGIC) != 0) {
			// error() closes the log and interrupts the reader thread, so no further records are
			// read.
			error(String.format("bad record type code 0x%016xL", recordType));
			return -1;
		}
		return (int)(recordType & MASK);
	}
	/**
	 * Reads one record. Each record starts with the record type and a time stamp.
	 * Record types:
	 * <li> 0 (LOG_FILE_START): no body<br>
	 * <li> 2 (particle count): body contains int[particle class count]<br>
	 * <li> 3 (snapshot with particle count): body contains int particle count, then per particle int particle class and six floats<br>
	 * <li> 4 (histogram): body contains float min, avg, max, top, int size, and int[size]<br>
	 * <li> 13 (float measurement): body contains String identifier, float value<br>
	 * <li> 14 (int measurement): body contains String identifier, int value<br>
	 * <li> 15 (String measurement): body contains String identifier, String value<br>
	 * <br>
	 * Record is padded for divisor of 8.<br>
	 */
	private void readRecord() {
		// particle class array size
		int pcCount = experiment.getParticleClassesCount();
		// Any read failure, including EOFException at end of stream, ends up in ioException, which
		// closes the log.
		try {
			int recordType = getRecordType();
			// return if no record type (due to end of data or when experiment is terminated)
			if (recordType == -1) {
				// Wait 100 ms before the next poll so an empty or closed source does not spin.
				try {
					Thread.sleep(100);
					return;
				} catch (InterruptedException ie) {
					// The interrupt is kept, so the reader loop stops.
					Thread.currentThread().interrupt();
					return;
				}
			}
			long timeStamp = dis.readLong();
			// timeStamp is milliseconds since the epoch, formatted in UTC as date 'T' time '.'
			// milliseconds, so 0 gives 1970-01-01T00:00:00.000UTC.
			dateTime = String.format("%1$TFT%1$TT.%1$TLUTC", Instant.ofEpochMilli(timeStamp).atZone(ZoneOffset.UTC));
			switch (recordType) {
				
				case BinaryLog.RECORD_MAGIC:   // LOG_FILE_START
					otherDataText.append(dateTime).append('\t').append("LOG_FILE_START").append('\n');
					fireStateChanged(Source.OtherData);
					break;
					
				case BinaryLog.RECORD_PARTICLECLASSES:   // particle count
					// Determine real size of int[] particleCount.
					// Must contain either 2*n or 2*n-1 fields, the difference not being stored.
					int[] counts = new int[pcCount];
					int totalCount = 0;
					for (int i = 0; i < pcCount; i++) {
						counts[i] = dis.readInt();
						totalCount += counts[i];
					}
					if (maxTotalParticleCount < totalCount) {
						maxTotalParticleCount = totalCount;
					}
					particleData.add(new ParticleData(timeStamp, dateTime, totalCount, counts));
					fireStateChanged(Source.ParticleClasses);
					// The body is 4 * pcCount bytes after the 16-byte header, and an odd count
					// leaves it 4 bytes short of 8-byte alignment. With 3 classes: 12 + 4 padding
					// = 16.
					if (1 == pcCount % 2) {
						dis.readInt();   // for 8-byte padding
					}
					break;

				case BinaryLog.RECORD_SNAPSHOT:   // snapshot with particle count
					int particleCount = dis.readInt();
					otherDataText.append(dateTime).append('\t').append("Snapshot ParticleCount").append('\t').append(particleCount).append('\n');
					for (int i = 0; i < particleCount; i++) {
						int pcIndex = dis.readInt();
						String pcName = experiment.getParticleClass(pcIndex).getName();
						otherDataText.append('\t').append(pcName).append('\t').
								append(dis.readFloat()).append('\t').append(dis.readFloat()).append('\t').append(dis.readFloat()).append('\t').
								append(dis.readFloat()).append('\t').append(dis.readFloat()).append('\t').append(dis.readFloat()).append('\n');
					}
					// The body is 4 + 28 * particleCount bytes (a class int plus six floats each).
					// An even count leaves a remainder of 4: with 2 particles, 60 + 4 = 64, while
					// 1 particle gives 32 with no padding.
					if (0 == particleCount % 2) {
						dis.readInt();   // for 8-byte padding
					}
					break;
					
				// Histogram tabs.
				case BinaryLog.RECORD_HISTOGRAM:
					final float min = dis.readFloat();
					final float avg = dis.readFloat();
					final float max = dis.readFloat();
					final float top = dis.readFloat();
					final int n = dis.readInt();
					int[] histogram = new int[n];
					for (int i = 0; i < n; i++) {
						histogram[i] = dis.readInt();
					}
					histograms.add(new Histogram(timeStamp, dateTime, min, avg, max, top, histogram));
					fireStateChanged(Source.Histogram);
					// The body is 16 bytes of floats, 4 for n and 4 * n, so an even n leaves a
					// remainder of 4. With n = 4: 36 + 4 = 40.
					if (0 == n % 2) {
						dis.readInt();   // for 8-byte padding
					}
					break;

				case BinaryLog.RECORD_FLOATPROPERTY:   // float measurement
				case BinaryLog.RECORD_INTPROPERTY:   // int measurement
				case BinaryLog.RECORD_STRINGPROPERTY:   // String measurement
					String key = dis.readUTF();
					Object value = (recordType == BinaryLog.RECORD_FLOATPROPERTY ? Float.valueOf(dis.readFloat()) :
						             (recordType == BinaryLog.RECORD_INTPROPERTY ? Integer.valueOf(dis.readInt()) :
						            	 dis.readUTF()));
					// Only float records named Temperature or Pressure feed the tables. Every
					// measurement still goes to the other data text.
					if (key.equals("Temperature") && recordType == BinaryLog.RECORD_FLOATPROPERTY) {
						float temper = (Float)value;
						temperatures.add(new Temperature(timeStamp, dateTime, temper));
						if (temper > maxTemperature) {
							maxTemperature = temper;
						}
						fireStateChanged(Source.Measurements);
					}
					if (key.equals("Pressure") && recordType == BinaryLog.RECORD_FLOATPROPERTY) {
						float pressure = (Float)value;
						pressures.add(new Pressure(timeStamp, dateTime, pressure));
						if (pressure > maxPressure) {
							maxPressure = pressure;
						}
						fireStateChanged(Source.Measurements);
					}
					otherDataText.append(dateTime).append('\t').append(key).append('\t').append(value).append('\n');
					fireStateChanged(Source.OtherData);
					// The body is the key's UTF length plus 4 for a float or int, or plus the
					// value's UTF length for a String. For key "Temperature": 13 + 4 = 17, so 7
					// padding bytes make 24.
					int length = getUTFLength(key);
					length += (recordType == BinaryLog.RECORD_STRINGPROPERTY ? getUTFLength(value.toString()) : 4);
					int padLength = getPadLength(length);
					for (int i = 0; i < padLength; i++) {
						dis.readByte();
					}
					break;
					
				default:
					// Types 1 and 5..12 go here, and the log is closed.
					error("bad record type " + recordType);
					break;
			}
		} catch (IOException ioe) {
			ioException(ioe);
		}
	}
	/**
	 * Gets the length of a UTF-8 string plus 2 bytes for the encoded length.
	 * @param s the UTF-8 string
	 * @return length including two bytes of encoding the string length
	 * @throws IOException on I/O error
	 */
	private int getUTFLength(String s) throws IOException {
		return s.getBytes("UTF-8").length + 2;
	}
	/**
	 * Gets the number of padding bytes required for 8-byte alignment of data.
	 * @param length length preceding padding
	 * @return number of padding bytes
	 */
	private int getPadLength(int length) {
		// Equals (8 - length % 8) % 8, e.g. 17 gives 7 and 24 gives 0. length must not be
		// negative.
		final int[] table = { 0, 7, 6, 5, 4, 3, 2, 1 };
		return table[length % 8];
	}

}
