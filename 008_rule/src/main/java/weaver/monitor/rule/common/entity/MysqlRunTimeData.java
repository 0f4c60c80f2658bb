package weaver.monitor.rule.common.entity;

import java.util.Date;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class MysqlRunTimeData {
    private Date createTime;
}
