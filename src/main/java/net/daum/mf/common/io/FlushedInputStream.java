/*
 * Wraps a stream so that skip keeps going until n bytes are passed or the end of the stream is
 * reached, instead of stopping at the first short skip.
 */
package net.daum.mf.common.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FlushedInputStream extends FilterInputStream {
	public FlushedInputStream(InputStream inputStream) {
		super(inputStream);
	}

	@Override
	public long skip(long n) throws IOException {
		long totalBytesSkipped = 0L;

		while (totalBytesSkipped < n) {
			long bytesSkipped = in.skip(n - totalBytesSkipped);

			// When the underlying skip makes no progress, reading one byte either advances by one
			// or detects the end of the stream, which ends the loop.
			if (bytesSkipped == 0L) {
				int data = read();

				if (data < 0) {
					break; // we are at the EOF
				} else {
					bytesSkipped = 1; // we read one byte
				}
			}

			totalBytesSkipped += bytesSkipped;
		}

		return totalBytesSkipped;
	}
}
