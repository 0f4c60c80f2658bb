package weaver.monitor.rule.base.frontend.entity;

import java.sql.Timestamp;

import lombok.Data;

/**
 * A packetversion file of a front-end module: its JSON content (the files of that version), path,
 * module and last modification time, newest first in E10FrontFileVManageBiz.
 */
@Data
public class E10FrontPacketVersion {
    private String packetVersion;
    private String filePath;
    private String module;
    private Timestamp lastModified;
}
