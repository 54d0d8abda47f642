package ru.truba.touchgallery.TouchView;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * STAND-IN for the touch-gallery library's progress-reporting input stream: a buffered stream
 * that tells its listener which share of the expected length has been read so far.
 */
public class InputStreamWrapper extends BufferedInputStream {

	/**
	 * Told the share of the stream read so far, from 0 to 1.
	 */
	public interface InputStreamProgressListener {
		void onProgress(float progressValue);
	}

	private final long length;
	private long read = 0;
	private InputStreamProgressListener listener;

	/**
	 * @param in The stream to read
	 * @param length The number of bytes expected, used to compute the progress
	 */
	public InputStreamWrapper(InputStream in, long length) {
		super(in);
		this.length = length;
	}

	public void setProgressListener(InputStreamProgressListener listener) {
		this.listener = listener;
	}

	@Override
	public synchronized int read() throws IOException {
		final int value = super.read();
		if (value >= 0) {
			advance(1);
		}
		return value;
	}

	@Override
	public synchronized int read(byte[] buffer, int offset, int count) throws IOException {
		final int n = super.read(buffer, offset, count);
		if (n > 0) {
			advance(n);
		}
		return n;
	}

	private void advance(int n) {
		read += n;
		// An unknown (zero or negative) length gives no progress.
		if (listener != null && length > 0) {
			listener.onProgress(Math.min(1f, (float) read / length));
		}
	}
}
