package de.valrovik.lib.version;

/**
 * Version of a build. The build date is "yyyy-MM-dd" and the build time "HH:mm:ss".
 */
public class BuildVersion {

	/**
	 * All fields are final and set once in the constructor; the class has no setters.
	 */
	private final String version;
	private final boolean release;
	private final String buildDate;
	private final String buildTime;
	private final String branch;
	private final String releaseVersion;
	private final String devVersion;

	public BuildVersion(String version, boolean release, String buildDate, String buildTime,
			String branch, String releaseVersion, String devVersion) {
		this.version = version;
		this.release = release;
		this.buildDate = buildDate;
		this.buildTime = buildTime;
		this.branch = branch;
		this.releaseVersion = releaseVersion;
		this.devVersion = devVersion;
	}

	public String getVersion() {
		return version;
	}

	public boolean isRelease() {
		return release;
	}

	/**
	 * With the largest unit first and zero-padded fields, comparing date then time as strings
	 * follows time order.
	 */
	public String getBuildDate() {
		return buildDate;
	}

	public String getBuildTime() {
		return buildTime;
	}

	public String getBranch() {
		return branch;
	}

	/** The version a release build reports to the update server. */
	public String getReleaseVersion() {
		return releaseVersion;
	}

	/** The version a development build reports to the update server. */
	public String getDevVersion() {
		return devVersion;
	}

}
