/*
 * Holds a proxy address split into ip, port and path; port is a string, not a number.
 */
package weaver.monitor.vo.input;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 代理地址
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MonitorInfoIptVO {
    private String ip;
    private String port;
    private String path;
}
