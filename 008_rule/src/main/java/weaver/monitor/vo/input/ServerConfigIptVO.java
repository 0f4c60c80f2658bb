/*
 * Applies one value to several servers at once: ids lists the targets, and monitor is a boxed flag
 * that may be null.
 */
package weaver.monitor.vo.input;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 给一组服务设置 JVM 参数
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ServerConfigIptVO {
    private List<String> ids;
    private String value;
    private Boolean monitor;
}
