package weaver.monitor.rule.base.frontend.entity;

import java.sql.Timestamp;

import lombok.Data;

/**
 * A file of a front-end module found on disk by E10FrontFileVManageBiz: its path, module and last
 * modification time.
 */
@Data
public class E10FrontFile {
    private String filePath;
    private String module;
    private Timestamp lastModified;
}
