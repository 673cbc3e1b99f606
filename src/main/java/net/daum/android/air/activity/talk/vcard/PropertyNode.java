package net.daum.android.air.activity.talk.vcard;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * One property of a vCard record, as VDataBuilder collects it.
 */
public class PropertyNode {
	/** Upper-case name, e.g. "TEL". */
	public String propName;

	/** Decoded value; the components of structured values (N, ORG, ...) joined with ';'. */
	public String propValue = "";

	/** Upper-case TYPE parameter values in the order they appear, e.g. CELL, VOICE. */
	public Set<String> paramMap_TYPE = new LinkedHashSet<String>();
}
