package weaver.monitor.robot.core.entity;

import lombok.Data;

/**
 * Result of a script run: whether it exited with 0, and its output.
 */
@Data
public class XcShellResult {

    private boolean success;

    private String result;
}
