/*
 * Process-wide singleton holding one mutable build mode, which starts as distribution and can be
 * changed at any time through setBuildSettingType. The is* queries compare that mode against the
 * three constants. isDev is true for anything other than distribution, so debug, release and
 * unrecognized values all count as dev.
 */
package net.daum.mf.common;

public final class BuildSettings {

	private static BuildSettings instance = new BuildSettings();
	
	private int buildSettingType = BUILD_SETTINGS_TYPE_DISTRIBUTION;
	
	public static final int BUILD_SETTINGS_TYPE_DEBUG = 0;
	public static final int BUILD_SETTINGS_TYPE_RELEASE = 100;
	public static final int BUILD_SETTINGS_TYPE_DISTRIBUTION = 200;
	
	private BuildSettings() {
	}

	public static BuildSettings getInstance() {
		return instance;
	}
	
	public int getBuildSettingType() {
		return buildSettingType;
	}

	public boolean isDebug() {
		return buildSettingType == BUILD_SETTINGS_TYPE_DEBUG;
	}
	
	public boolean isDev() {
		return isDistribution() == false;
	}
	
	public boolean isDistribution() {
		return buildSettingType == BUILD_SETTINGS_TYPE_DISTRIBUTION;
	}

	public boolean isRelease() {
		return buildSettingType == BUILD_SETTINGS_TYPE_RELEASE;
	}

	public void setBuildSettingType(int buildSettingType) {
		this.buildSettingType = buildSettingType;
	}

	/**
	 * An unrecognized value matches no branch, which gives the unclosed text "build settings (".
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();

		builder.append("build settings (");

		if (isDebug()) {
			builder.append("Debug)");
		} else if (isRelease()) {
			builder.append("Release)");
		} else if (isDistribution()) {
			builder.append("Distribution)");
		}

		return builder.toString();
	}

	
}
