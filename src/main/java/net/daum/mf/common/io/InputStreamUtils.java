/*
 * Reads a whole stream as text in the given encoding, line by line, and hands the stream to
 * CloseableUtils.closeQuietly in a finally block on both success and failure.
 */
package net.daum.mf.common.io;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class InputStreamUtils {

	private static Log log = LogFactory.getLog(InputStreamUtils.class);
	
	private InputStreamUtils() {}
	
	public static String toString(InputStream inputStream, String encoding, int initialCapacity) {
		StringBuilder resultBuilder = null;
		
		try {
			// A zero or negative capacity falls back to the builder's default size.
			if (initialCapacity > 0) {
				resultBuilder = new StringBuilder(initialCapacity);
			} else {
				resultBuilder = new StringBuilder();
			}
			
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, encoding));
			String buffer;
			
			while ((buffer = bufferedReader.readLine()) != null) {
				// Every line gets a trailing newline, so \r\n endings become \n and a missing
				// final newline is added. For example, "a\r\nb" yields "a\nb\n".
				resultBuilder.append(buffer).append("\n");
			}
			
			return resultBuilder.toString();
			
		} catch (Exception e) {
			// Any exception, including one from an unsupported encoding, is logged and the method
			// returns null.
			log.error(null, e);
		} finally {
			CloseableUtils.closeQuietly(inputStream);
		}
		
		return null;
	}

}
