/*
 * Query for MySQL slow SQL by ip and one point in time; dateTime is not parsed here.
 */
package weaver.monitor.vo.input;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * MySQL 慢 SQL 查询条件
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MysqlDataIptVO {
    private String ip;
    /** yyyy-MM-dd HH:mm:ss */
    private String dateTime;
}
