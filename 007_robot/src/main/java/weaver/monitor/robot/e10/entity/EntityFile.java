package weaver.monitor.robot.e10.entity;

/**
 * Plain holder pairing a file name with a count; fileName starts null and fileCount 0 until set.
 */
public class EntityFile {

    private String fileName;
    private long fileCount;
    
    /**
     * @return Returns the fileName.
     */
    public String getFileName() {
        return fileName;
    }
    /**
     * @return Returns the fileCount.
     */
    public long getFileCount() {
        return fileCount;
    }
    /**
     * @param pFileName The fileName to set.
     */
    public void setFileName(String pFileName) {
        fileName = pFileName;
    }
    /**
     * @param pFileCount The fileCount to set.
     */
    public void setFileCount(long pFileCount) {
        fileCount = pFileCount;
    }
}
