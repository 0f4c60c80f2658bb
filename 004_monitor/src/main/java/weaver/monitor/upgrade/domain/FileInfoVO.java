package weaver.monitor.upgrade.domain;

import lombok.Data;

/**
 * One scanned file of a merged service in a version snapshot: its path relative to the service and
 * its MD5.
 */
@Data
public class FileInfoVO {
    private String filePath;
    private String md5;
}
