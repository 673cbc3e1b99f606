/*
 * Process-wide singleton that gates client creation behind a one-time initialization step.
 * initializeLibrary must run before newClientWithListener, which otherwise logs and returns null
 * instead of throwing. The initialized flag is only ever set to true, and finalizeLibrary does
 * nothing, so the library stays usable once it has been initialized.
 */
package net.daum.mf.code;

import net.daum.mf.code.gen.MobileCodeLibraryAndroidMeta;
import net.daum.mf.code.impl.CodeClientImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class MobileCodeLibrary {

	private final static Log _log = LogFactory.getLog(MobileCodeLibrary.class);
	private final static MobileCodeLibrary _instance = new MobileCodeLibrary();
	private boolean _initialized = false;

	public static MobileCodeLibrary getInstance() {
		return _instance;
	}

	public void initializeLibrary() {
		if (_initialized) {
			_log.info("Already initialized");
			return;
		}
		_log.info("[MobileCodeLibrary] Version : " + getVersion());
		_initialized = true;
	}

	public void finalizeLibrary() {
	}

	public String getVersion() {
		return MobileCodeLibraryAndroidMeta.getVersion();
	}

	public CodeClient newClientWithListener(CodeClientListener listener) throws IllegalArgumentException {
		if (!_initialized) {
			_log.info("Call initializeLibrary first");
			return null;
		}
		// A null listener is rejected with an exception, but only after the initialization check
		// has passed.
		if (listener == null) {
			throw new IllegalArgumentException("CodeClientListener has to be provided...");
		}
		return new CodeClientImpl(listener);
	}
	
}
