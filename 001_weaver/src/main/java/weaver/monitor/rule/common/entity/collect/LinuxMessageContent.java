package weaver.monitor.rule.common.entity.collect;

import java.util.Date;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class LinuxMessageContent {
    private String ip;

    private Date info_time;

    private String content;
}
