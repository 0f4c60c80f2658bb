package weaver.monitor.rule.common.entity.e10LogLength;

import java.util.Date;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class ServerLogLength {
    private String logManagerId;

    private Date infoTime;

    private String logFileLengthJson;

    private Long logDirLength;
}
