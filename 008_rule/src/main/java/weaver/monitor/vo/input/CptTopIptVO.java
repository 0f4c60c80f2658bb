package weaver.monitor.vo.input;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * CPU top 查询：最近 time 小时的前 topNum 台
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CptTopIptVO {
    private Integer time;
    private Integer topNum;
}
