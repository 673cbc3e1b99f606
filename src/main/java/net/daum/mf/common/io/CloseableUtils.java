/*
 * Closes a Closeable, doing nothing for null and ignoring any IOException that close throws.
 */
package net.daum.mf.common.io;

import java.io.Closeable;
import java.io.IOException;

public final class CloseableUtils {

	private CloseableUtils() {}

	public static void closeQuietly(Closeable closeable) {
		if (closeable == null) {
			return;
		}
		try {
			closeable.close();
		} catch (IOException e) {
			// ignored
		}
	}
}
