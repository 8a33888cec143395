/*
 * Immutable snapshot of package name, native ABI, signing fingerprint, version code and last
 * update time, assembled through the nested Builder. The constructor is private, so build is the
 * only way to get an instance; ValrovikApplication.getAppInfo fills the builder from
 * PackageManager.
 */
package de.valrovik.lib.app;

public class AppInfo {

    /**
     * Package name and ABI are required up front; signature, version code and update time stay
     * null, 0 and 0 unless their setters run, which is what getAppInfo leaves when the package
     * lookup fails. Each setter returns the builder for chaining.
     */
    public static class Builder {
        private final String abi;
        private String signature = null;
        private int versionCode = 0;
        private long lastUpdateTime = 0L;
        private final String packageName;


        public Builder(String packageName, String abi) {
            this.packageName = packageName;
            this.abi = abi;
        }


        public AppInfo build() {
            return new AppInfo(packageName, abi, signature, versionCode, lastUpdateTime);
        }

        public Builder setLastUpdateTime(long last_update_time) {
            lastUpdateTime = last_update_time;
            return this;
        }


        public Builder setSignature(String signature) {
            this.signature = signature;
            return this;
        }


        public Builder setVersionCode(int versionCode) {
            this.versionCode = versionCode;
            return this;
        }
    }

    private final String packageName;

    private final String abi;
    private final String signature;
    private final int versionCode;
    private final long lastUpdateTime;

    private AppInfo(String packageName, String abi, String signature, int versionCode, long lastUpdateTime) {
        this.packageName = packageName;
        this.abi = abi;
        this.signature = signature;
        this.versionCode = versionCode;
        this.lastUpdateTime = lastUpdateTime;
    }

    public String getAbi() {
        return this.abi;
    }

    public long getLastUpdateTime() {
        return this.lastUpdateTime;
    }

    public String getPackageName() {
        return this.packageName;
    }

    /**
     * Colon-separated lowercase MD5 hex of the first signing certificate, or null when none was
     * set.
     */
    public String getSignature() {
        return this.signature;
    }

    public int getVersionCode() {
        return this.versionCode;
    }
}
