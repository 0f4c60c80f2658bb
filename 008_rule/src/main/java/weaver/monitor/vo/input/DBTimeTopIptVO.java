package weaver.monitor.vo.input;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 数据库耗时 top 查询：最近 time 小时的前 topNum 个
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DBTimeTopIptVO {
    private Integer time;
    private Integer topNum;
}
