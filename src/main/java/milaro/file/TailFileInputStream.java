package milaro.file;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;

/**
 * A <code>FileInputStream</code> like <tt>tail -f</tt> on Unix.
 * 
 *
 */
public class TailFileInputStream extends InputStream {

	/** The time in milliseconds before file changes are checked. */
	public static final int POLL_SLEEP_TIME = 100;
	private final FileInputStream fis;
	private final FileChannel channel;
	private long size = 0L;
	
	/**
     * Creates a tailing stream reading from the given
     * <code>FileInputStream</code>.
     */
    public TailFileInputStream(FileInputStream fis) {
        this.fis = fis;
        channel = fis.getChannel(); 
    }

	/* (non-Javadoc)
	 * @see java.io.InputStream#read()
	 */
	@Override
	public int read() throws IOException {
		// Blocks until data is available and never reports end of stream. Interrupts are
		// swallowed, so only new data ends the wait.
		while (fis.available() < 1) {
			try {
				// file was truncated: start reading from the beginning again
				if (size > channel.size()) {
					channel.position(0);
				}
				// This size is kept for the next poll to detect truncation.
				size = channel.size();
				Thread.sleep(POLL_SLEEP_TIME);
			}
			catch (InterruptedException e) { }
		}
		return fis.read();
	}

	/**
	 * Closes the file, so a read waiting for data fails instead of waiting on.
	 */
	@Override
	public void close() throws IOException {
		fis.close();
	}

}
