/*
 * Result of a file access check; parentWritable is boxed, so unlike the other flags it can be
 * null.
 */
package weaver.monitor.robot.server.entity;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode
@ToString
public class FileAccessCheckResponse {
    private boolean exists;
    private boolean parentExists;
    private Boolean parentWritable;
    private boolean readable;
    private boolean writable;
    private String detail;
    private FileAccessIssueType issueType;
}
