package weaver.monitor.rule.common.entity.collect;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SystemTime {
    private String updateTime;

    private String ip;

    private String createTime;

    private Long time;
}
