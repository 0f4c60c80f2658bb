package weaver.monitor.rule.common.entity.collect;

import java.util.Date;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class LargeDirectoryInfo {
    private String ip;

    private Date infoTime;

    private Long count;

    private String path;
}
