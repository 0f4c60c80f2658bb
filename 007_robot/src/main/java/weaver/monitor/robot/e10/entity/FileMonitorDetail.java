package weaver.monitor.robot.e10.entity;

import lombok.Data;

/**
 * MD5 of one monitored file (FileMonitorService): its name and path, the MD5 now and before, and
 * when it was checked.
 */
@Data
public class FileMonitorDetail {
    private String fileName;
    private String filePath;
    private String nowFileMd5;
    private String lastFileMd5;
    private String nowCheckData;
}
