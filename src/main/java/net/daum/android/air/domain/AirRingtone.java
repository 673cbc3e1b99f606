/*
 * An immutable ringtone descriptor of type, name and resource URI, with an index that is -1 when
 * built through the three-argument constructor.
 */
package net.daum.android.air.domain;

public class AirRingtone {
	private final int mType;
	private int mIndex = -1;
	private final String mName;
	private final String mResourceUri;
	
	public AirRingtone(final int type, final int index, final String name, final String resourceUri) {
		mType = type;
		mIndex = index;
		mName = name;
		mResourceUri = resourceUri;
	}
	
	public AirRingtone(final int type, final String name, final String resourceUri) {
		this(type, -1, name, resourceUri);
	}
	
	public int getType() {
		return mType;
	}
	
	public int getIndex() {
		return mIndex;
	}
	
	public String getName() {
		return mName;
	}
	
	public String getResourceUri() {
		return mResourceUri;
	}
}
