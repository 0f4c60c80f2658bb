package weaver.monitor.upgrade.domain;

import lombok.Data;

/**
 * One entry of an upgrade package's pre_md5.txt: a file path and its MD5.
 */
@Data
public class FileMD5VO {
    private String filePath;
    private String md5;
}
