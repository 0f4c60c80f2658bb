/*
 * Lombok generates accessors, equals/hashCode, toString, a builder and no-arg and all-arg
 * constructors, and nothing checks or defaults a field.
 */
package weaver.monitor.robot.e10.entity;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * async-profiler 采样任务的请求
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AsyncIptVO {
    private String taskId;
    private String serverName;
    private String path;
    /** result files */
    private List<String> files;
}
