/*
 * Builds update-server URLs and the user-agent string from a root URL. It picks release or test
 * paths depending on whether the running build is a release.
 */
package de.valrovik.lib.app;

import de.valrovik.lib.version.BuildVersion;

public class UrlBuilder {
    private final de.valrovik.lib.version.VersionInfo versionSource;
    private final boolean isRelease;
    private final String rootUrl;

    public UrlBuilder(String rootUrl) {
        this.rootUrl = rootUrl;
        versionSource = new de.valrovik.lib.version.VersionInfo();
        isRelease = versionSource.getBuildVersion().isRelease();
    }

    public String getRootUrl()                       { return rootUrl; }
    /**
     * Keeps the lowest seven decimal digits, e.g. 123456789 becomes 3456789.
     */
    public int    truncateVersion(int versionCode)   { return versionCode % 10000000; }
    /**
     * The root is joined directly, so it must end with a separator. For target maps a test build
     * yields root + test/maps, and datasetUrl then appends /dataset.xml.
     */
    public String baseUrl(String target)             { return isRelease ? rootUrl+target : rootUrl+"test/"+target; }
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
