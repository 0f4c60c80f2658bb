/*
 * Outcome categories for a file access check, with NONE included.
 */
package weaver.monitor.robot.server.entity;

public enum FileAccessIssueType {
    NONE,
    NOT_FOUND,
    NO_READ,
    NO_WRITE,
    NO_PARENT_WRITE,
    AGENT_ERROR,
    UNKNOWN
}
