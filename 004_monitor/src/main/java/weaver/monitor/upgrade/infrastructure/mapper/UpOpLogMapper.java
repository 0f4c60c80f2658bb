/*
 * Appends one operation log entry per call to the UP_OPLOG table through a JdbcTemplate obtained
 * from the Spring context.
 */
package weaver.monitor.upgrade.infrastructure.mapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

import weaver.monitor.upgrade.infrastructure.dataobject.UpOplogDo;
import weaver.monitor.util.SpringContextUtil;

@Component
public class UpOpLogMapper {

    private JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    public static Map<String,List<String>> sqlmap=new HashMap<String,List<String>>();


    /**
     * Returns true when the insert affected a row; any database error is rethrown as a plain
     * Exception carrying the original error text.
     */
    public boolean insert(UpOplogDo oplog) throws Exception {
        try {
            return  jdbcTemplate.update("insert into UP_OPLOG(taskId,serverId,serverName,showName,serverIp,serverPort,opIp,opDesc,opTime) values(?,?,?,?,?,?,?,?,?)",
                    new Object[]{oplog.getTaskId(), oplog.getServerId(), oplog.getServerName(), oplog.getShowName(), oplog.getServerIp(),
                            oplog.getServerPort(), oplog.getOpIp(), oplog.getOpDesc(), oplog.getOpTime()} )>0;
        }catch (Exception e){
            throw new Exception("数据库执行脚本失败！" + e);
        }
    }


}
