package weaver.monitor.robot.upgrade.toolupgrade.entity;

import lombok.Data;

/**
 * One edit of a tool upgrade rule (ConversionUtil): the edit type, source and target files, the
 * key and its new value, or a text to replace and its replacement.
 */
@Data
public class UpgradeEditDetail {
    private String edit_type;
    private String sourceFile;
    private String targetFile;
    private String keyName;
    private String valueUpdate;
    private String replaceTarget;
    private String replaceContent;
}
