package weaver.monitor.rule.common.entity.event;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class ServerEventInfo {
}
