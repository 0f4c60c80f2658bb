/*
 * Describes one package: its name, its full path, the full path of its decrypted copy, its
 * version, its root directory and its download id. The fields are private, and each is reached
 * only through a getter and setter that store and return the value unchanged.
 */
package weaver.monitor.cloudupgrade.mappertable.entity;

public class CloudUpPackage {
    private String packageName;
    private String packageFullPath;
    /**
     * This is kept apart from packageFullPath so both paths can be held at once. Neither path is
     * derived from the other in this class.
     */
    private String decryptPackageFullPath;
    private String packageVersion;
    private String rootDir;
    /**
     * CloudHuaWeiYun and CloudUpgrade also carry a string field named downloadId.
     */
    private String downloadId;

    public String getDownloadId() {
        return downloadId;
    }

    public void setDownloadId(String downloadId) {
        this.downloadId = downloadId;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getPackageFullPath() {
        return packageFullPath;
    }

    public void setPackageFullPath(String packageFullPath) {
        this.packageFullPath = packageFullPath;
    }

    public String getDecryptPackageFullPath() {
        return decryptPackageFullPath;
    }

    public void setDecryptPackageFullPath(String decryptPackageFullPath) {
        this.decryptPackageFullPath = decryptPackageFullPath;
    }

    public String getPackageVersion() {
        return packageVersion;
    }

    public void setPackageVersion(String packageVersion) {
        this.packageVersion = packageVersion;
    }

    public String getRootDir() {
        return rootDir;
    }

    public void setRootDir(String rootDir) {
        this.rootDir = rootDir;
    }
}
