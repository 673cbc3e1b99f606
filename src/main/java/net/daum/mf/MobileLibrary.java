/*
 * Provides one shared instance, created when the class loads, that reports the library version
 * from a generated metadata class; initializing it only logs that version, and finalizing does
 * nothing.
 */
package net.daum.mf;

import net.daum.mf.gen.MobileLibraryAndroidMeta;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

final public class MobileLibrary {

	private static final MobileLibrary	instance	= new MobileLibrary() ;
	private static final Log log = LogFactory.getLog(MobileLibrary.class);

	private MobileLibrary() {

	}

	public static MobileLibrary getInstance() {
		return instance;
	}

	public void finalizeLibrary() {

	}

	public String getVersion() {
		return MobileLibraryAndroidMeta.getVersion() ;
	}

	public void initializeLibrary() {
		log.info("[MobileLibrary] Version : " + getVersion()) ;
	}

}
