/*
 * Plain holder for a channel id and three independent flags for PC connection, channel activity
 * and push activity; the id starts null, every flag starts false, and no setter checks or changes
 * any other field.
 */
package net.daum.android.air.domain;

public class AirPrivateChannelInfo {
	private String channelId = null;
	private boolean isPcConnected = false;
	private boolean isChannelActive = false;
	private boolean isChannelPushActive = false;
	
	public String getChannelId() {
		return channelId;
	}
	public void setChannelId(String channelId) {
		this.channelId = channelId;
	}
	public boolean isPcConnected() {
		return isPcConnected;
	}
	public void setPcConnected(boolean isPcConnected) {
		this.isPcConnected = isPcConnected;
	}
	public boolean isChannelActive() {
		return isChannelActive;
	}
	public void setChannelActive(boolean isChannelActive) {
		this.isChannelActive = isChannelActive;
	}
	public boolean isChannelPushActive() {
		return isChannelPushActive;
	}
	public void setChannelPushActive(boolean isChannelPushActive) {
		this.isChannelPushActive = isChannelPushActive;
	}
	
	
}
