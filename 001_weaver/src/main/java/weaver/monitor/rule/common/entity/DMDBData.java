/*
 * MyBatis-Plus row of dm_data: connection counts, network traffic, select, insert, delete and
 * update counts, blocking, and one session's query details. Every value is held as a string,
 * whatever its column type.
 */
package weaver.monitor.rule.common.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;
import lombok.NoArgsConstructor;

@TableName("dm_data")
@Data
@NoArgsConstructor
public class DMDBData {
    private String dbName;

    private String currentConnects;

    private String connectAcitve;

    private String connectIdle;

    private String netReceiveMb;

    private String netSendMb;

    private String selectCnt;

    private String insertCnt;

    private String deleteCnt;

    private String updateCnt;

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
