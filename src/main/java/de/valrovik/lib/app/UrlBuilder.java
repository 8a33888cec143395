package de.valrovik.lib.app;

import de.valrovik.lib.version.BuildVersion;

public class UrlBuilder {
    private final de.valrovik.lib.version.VersionInfo versionSource;
    private final boolean isRelease;
    private final String appName;

    public UrlBuilder(String appName) {
        this.appName = appName;
        versionSource = new de.valrovik.lib.version.VersionInfo();
        isRelease = versionSource.getBuildVersion().isRelease();
    }

    public String getAppName()                       { return appName; }
    public int    truncateVersion(int versionCode)   { return versionCode % 10000000; }
    public String baseUrl(String target)             { return isRelease ? appName+target : appName+"test/"+target; }
    public String buildUrl(String target, String file) { return baseUrl(target)+'/'+file; }
    public String apkUrl(String target)              { return buildUrl(target, "apk.xml"); }
    public String datasetUrl(String target)          { return buildUrl(target, "dataset.xml"); }

    public String userAgent() {
        BuildVersion buildVersion = versionSource.getBuildVersion();

        return (isRelease ?
                versionSource.getVersion()+'/'+buildVersion.getReleaseVersion() :
                versionSource.getVersion()+"/dev-"+buildVersion.getDevVersion());
    }
}
