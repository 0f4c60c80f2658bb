package weaver.monitor.robot.e10.entity;

import lombok.Data;

/**
 * Outcome of a start or stop of the managed server: status 1 success, 0 failure, and its message.
 */
@Data
public class EntityStatus {
    private int status;
    private String msg;
}
