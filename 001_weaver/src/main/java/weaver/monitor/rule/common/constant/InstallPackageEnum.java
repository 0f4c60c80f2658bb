/*
 * Each constant pairs a directory name in the deployment package with an includeFile, which is
 * empty for every constant, and a minFileSize number that this enum only stores. The setters
 * change the shared constant for every caller in the JVM.
 */
package weaver.monitor.rule.common.constant;

/**
 * 部署包关键目录枚举
 */
public enum InstallPackageEnum {
    /**
     * dirName is a bare name with no separators, such as "data", so callers must join it onto a
     * package root themselves.
     */
    ECOLOGY_DATA("data","",100),
    ECOLOGY_INSTALL("install","",6),
    ECOLOGY_JARINFO("jarinfo","",2),
    ECOLOGY_PROJECT("project","",10),
    ECOLOGY_TOOLS("tools","",11)
    ;
    private InstallPackageEnum(String dirName,String includeFile,int minFileSize){
        this.dirName = dirName;
        this.includeFile = includeFile;
        this.minFileSize = minFileSize;
    }
    private String dirName;
    private String includeFile;
    private int minFileSize;
    public String getDirName() {
        return dirName;
    }

    public void setDirName(String dirName) {
        this.dirName = dirName;
    }

    public String getIncludeFile() {
        return includeFile;
    }

    public void setIncludeFile(String includeFile) {
        this.includeFile = includeFile;
    }

    public int getMinFileSize() {
        return minFileSize;
    }

    public void setMinFileSize(int minFileSize) {
        this.minFileSize = minFileSize;
    }
}
