/*
 * Serializable request naming a server by id and carrying, all as strings, status switches for
 * agent, APM, memory, thread and jstack, plus periods for memory, thread and jstack.
 */
package weaver.monitor.rule.common.request;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class UpdateApplogSettingReq implements Serializable {

    private String agentStatus;

    private String apmStatus;

    private String memStatus;

    private String threadStatus;

    private String memPeriod;
    private String threadPeriod;

    private String jstackStatus;

    private String jstackPeriod;

    private String serverId;
}
