/*
 * Holds the version label as a public, mutable static string.
 */
package com.igaworks.AdPOPcornTracerSDK.cores;

public class ATUpdateLog {

	public static String VERSION = "2.0.0a";	
	
}
