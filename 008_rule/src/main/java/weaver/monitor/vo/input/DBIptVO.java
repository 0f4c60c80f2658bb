package weaver.monitor.vo.input;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 数据库监控列表查询请求（无查询条件）
 */
@Data
@NoArgsConstructor
public class DBIptVO {
}
