package weaver.monitor.robot.core.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Result of the access check of a service: the error message when it can't be reached.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CheckAccessResult {

    private String msg;
}
