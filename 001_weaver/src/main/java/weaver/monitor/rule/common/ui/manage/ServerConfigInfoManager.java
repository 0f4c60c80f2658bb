/*
 * Keeps the change history of server configuration entries in server_config_info_history.
 * saveHistoryBatch records a set of entries under one shared random config id.
 * queryLastModifyValue and queryFirstValue read a value back for a data id and key, with the
 * former falling back to the latter. The remaining methods test or count stored file paths or
 * empty the table, and reads skip rows flagged deleted = 1.
 */
package weaver.monitor.rule.common.ui.manage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.ObjectUtils;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.rule.common.ui.bean.ServerConfigInfo;
import weaver.monitor.util.SpringContextUtil;

public class ServerConfigInfoManager {

    private static JdbcTemplate jdbcTemplate;

    static {
        jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
    }

    /**
     * Private, so getInstance is the only way to obtain an instance.
     */
    private ServerConfigInfoManager() {
    }

    public static class ServerConfigInfoManagerInstance {
        private static final ServerConfigInfoManager configInfoManager = new ServerConfigInfoManager();
    }

    public static ServerConfigInfoManager getInstance() {
        return ServerConfigInfoManagerInstance.configInfoManager;
    }

    public boolean saveHistoryBatch(List<ServerConfigInfo> serverConfigInfoList) {
        // One id per call, a random UUID with its dashes removed, is written to config_id on every
        // row of this batch so the rows can be grouped later.
        String configId = UUID.randomUUID().toString().replace("-", "");
        List<Object[]> batchArgs = new ArrayList<>();
        for (ServerConfigInfo serverConfigInfo : serverConfigInfoList) {
            batchArgs.add(new Object[]{serverConfigInfo.getDataId(), serverConfigInfo.getGroup(), serverConfigInfo.getKey(),
                    serverConfigInfo.getValue(), serverConfigInfo.getOldValue(), serverConfigInfo.getType(),
                    serverConfigInfo.getOperation(), configId , serverConfigInfo.getFilePath() ,
                    serverConfigInfo.getLastModifyTime()});
        }
        // Backticks quote group, key and value because those names clash with SQL keywords.
        String sql = "insert into server_config_info_history (data_id, `group`, `key`, `value`,old_value ," +
                "type ,operation ,config_id,file_path,last_modify_time) values (?,?,?,?,?,?,?,?,?,?)";
        int[] ints = jdbcTemplate.batchUpdate(sql, batchArgs);
        // True when the driver returned one count per element; the counts themselves are not
        // checked.
        return serverConfigInfoList.size() == ints.length;
    }

    /**
     * 查询datid和key最后一个history
     */
    public String queryLastModifyValue(String dataId, String key) {
        String sql = "select * from server_config_info_history where deleted = 0 and type <> 0 and data_id = ? and " +
                "`key` = ? order by last_modify_time desc limit 1";
        // Only rows whose type is not 0 are searched, newest last_modify_time first. Example: a
        // type 0 row at 10:00 and type 1 rows at 11:00 and 12:00 give the 12:00 value. If every
        // row is type 0, the 10:00 value comes from queryFirstValue, and with no rows at all the
        // result is null.
        List<Map<String, Object>> mapList = jdbcTemplate.queryForList(sql, dataId, key);
        if(ObjectUtils.isEmpty(mapList)) {
            // 没有一个value不等于old的则默认取最早的一条历史数据
            return queryFirstValue(dataId, key);
        }
        return (String) mapList.get(0).get("value");
    }

    public String queryFirstValue(String dataId, String key) {
        String sql = "select * from server_config_info_history where deleted = 0 and data_id = ? and " +
                "`key` = ? order by last_modify_time  limit 1";
        List<Map<String, Object>> mapList = jdbcTemplate.queryForList(sql, dataId, key);
        if(ObjectUtils.isEmpty(mapList)) {
            return null;
        }
        return (String) mapList.get(0).get("value");
    }

    public boolean checkFileIsExsit(String filePath) {
        String sql = "select * from server_config_info_history where deleted = 0 and file_path = ? limit 1;";
        List<Map<String, Object>> mapList = jdbcTemplate.queryForList(sql, filePath);
        return ObjectUtils.isNotEmpty(mapList);
    }


    public Integer countByPath(String path) {
        // The trailing % makes this a prefix match on file_path, and distinct data_id counts each
        // data id once however many rows it has.
        path = path + "%";
        String sql = "select count(distinct data_id) from server_config_info_history where deleted = 0 and " +
                "file_path like ?";
        Integer count = jdbcTemplate.queryForObject(sql, new Object[]{path}, Integer.class);
        if (count != null) {
            return count;
        }
        return 0;
    }

    public void clean() {
        String sql = "delete from server_config_info_history";
        // Physically removes every row, including those already flagged deleted, instead of
        // setting deleted = 1.
        jdbcTemplate.update(sql);
    }

}
