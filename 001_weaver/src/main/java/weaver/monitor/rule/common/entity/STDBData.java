/*
 * MyBatis-Plus row of st_data, with the connection, traffic, blocking and session fields of
 * dm_data but without its select, insert, delete and update counts. Every value is a string.
 */
package weaver.monitor.rule.common.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;
import lombok.NoArgsConstructor;

@TableName("st_data")
@Data
@NoArgsConstructor
public class STDBData {
    private String dbName;

    private String currentConnects;

    private String connectAcitve;

    private String connectIdle;

    private String netReceiveMb;

    private String netSendMb;

    private String blockedCnt;

    private String sqlTime;

    private String queryStart;

    private String username;

    private String state;

    private String clientType;

    private String clientAddr;

    private String querySql;

    private String querySql2;

    private String cnt;
}
