package org.subethamail.smtp.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Implements an output stream that is threshold aware.  As bytes are
 * written to the stream, the current total (written bytes plus bytes
 * to be written) is compared against the threshold.
 */
public abstract class ThresholdingOutputStream extends OutputStream {

	protected OutputStream output;
	int threshold;
	/**
	 * Counts bytes already handed to the wrapped stream, not bytes requested.
	 */
	int written = 0;
	boolean thresholdReached = false;
	
	public ThresholdingOutputStream(OutputStream base, int thresholdBytes) {
		output = base;
		threshold = thresholdBytes;
	}
	
	/**
	 * @see java.io.OutputStream#close() 
	 */
	public void close() throws IOException {
		output.close();
	}

	/**
	 * @see java.io.OutputStream#flush()
	 */
	public void flush() throws IOException {
		output.flush();
	}

	/**
	 * @see OutputStream#write(byte[], int, int)
	 */
	public void write(byte[] b, int off, int len) throws IOException {
		// The threshold is checked before the write, and the count grows only after the wrapped
		// write returns. A failed write leaves written unchanged.
		checkThreshold(len);
		output.write(b, off, len);
		written += len;
	}

	/**
	 * @see java.io.OutputStream#write(byte[])
	 */
	public void write(byte[] b) throws IOException {
		checkThreshold(b.length);
		output.write(b);
		written += b.length;
	}

	/**
	 * @see java.io.OutputStream#write(int)
	 */
	public void write(int b) throws IOException {
		checkThreshold(1);
		output.write(b);
		written++;
	}

	/**
	 * Checks to see if writing the specified number of bytes would cause
	 * the configured threshold to be exceeded.  
	 * @param count the number of bytes about to be written
	 *
	 */
	protected void checkThreshold(int count) throws IOException {
		// Fires at most once per stream. With threshold 100 and 90 bytes written, a 20-byte write
		// calls thresholdReached(90, 110). A write that lands exactly on 100 does not fire.
		int predicted = written + count;
		if (!thresholdReached && (predicted > threshold)) {
			thresholdReached(written, predicted);
			// The flag is set after the callback. If the callback throws, it stays false and the
			// next write fires the callback again.
			thresholdReached = true;
		}
	}

	/**
	 * @return The configured threshold size
	 */
	public int getThreshold() {
		return threshold;
	}

	/**
	 * Overload to be notified in the event that the threshold was reached.
	 * 
	 * @param currentBytes	The current number of bytes written to the stream.
	 * @param predictedBytes The number of bytes that resulted in the
	 * 	threshold being exceeded.
	 */
	abstract protected void thresholdReached(int currentBytes, int predictedBytes)
		throws IOException;
}
