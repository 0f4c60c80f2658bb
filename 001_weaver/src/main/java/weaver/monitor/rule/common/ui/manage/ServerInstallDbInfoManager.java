/*
 * Keeps, per install task, the databases with their original name, new name, user and password in
 * server_install_db_info. saveDbInfoBatch replaces a task's list by soft-deleting its rows and
 * then inserting the new ones. The getters read only a task's live rows (deleted = 0): the whole
 * list, the distinct users or new names, or one field found through another. deleteByTid
 * soft-deletes a task's rows.
 */
package weaver.monitor.rule.common.ui.manage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ObjectUtils;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.rule.common.ui.bean.ServerInstallDbInfo;
import weaver.monitor.util.SpringContextUtil;

public class ServerInstallDbInfoManager {
    /**
     * Fetched once from SpringContextUtil at class initialization and used by every method.
     */
    private static JdbcTemplate jdbcTemplate;

    static {
        jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
    }


    /**
     * Lazy holder: the instance is created when getInstance first loads this class.
     */
    public static class ServerInstallDbInfoManagerInstance {
        private static final ServerInstallDbInfoManager serverInstallDbInfoManager = new ServerInstallDbInfoManager();
    }

    public static ServerInstallDbInfoManager getInstance() {
        return ServerInstallDbInfoManagerInstance.serverInstallDbInfoManager;
    }

    public List<ServerInstallDbInfo> getByTid(String taskId) {
        String sql = "select * from server_install_db_info where deleted = 0 and task_id = ?";
        // Columns map to ServerInstallDbInfo properties by name; the list is empty when the task
        // has no live rows.
        return jdbcTemplate.query(sql, new BeanPropertyRowMapper<>(ServerInstallDbInfo.class), taskId);
    }

    public void saveDbInfoBatch (List<ServerInstallDbInfo> serverInstallDbInfoList, String taskId) {
        // The soft delete runs first so that the rows inserted next are the task's only live rows;
        // run after the insert, it would flag the new rows too. An empty list therefore leaves the
        // task with no live rows.
        String deleteSql = "update server_install_db_info set deleted = 1 where task_id = ?";
        jdbcTemplate.update(deleteSql,taskId);
        String sql = "insert into server_install_db_info (db_name, new_db_name, db_user, db_password, task_id) "+
                "values (?,?,?,?,?)";
        List<Object[]> batchArgs = new ArrayList<>();
        for (ServerInstallDbInfo serverInstallDbInfo : serverInstallDbInfoList) {
            // Every row takes taskId from the parameter, not from the bean.
            batchArgs.add(new Object[]{serverInstallDbInfo.getDbName(), serverInstallDbInfo.getNewDbName(),
                    serverInstallDbInfo.getDbUser(), serverInstallDbInfo.getDbPassword(), taskId});
        }
        jdbcTemplate.batchUpdate(sql, batchArgs);
    }

    public List<String> getUserList(String taskId) {
        String sql = "select distinct db_user from server_install_db_info where deleted = 0 and task_id = ?";
        // Reads column 1, db_user, from each row; distinct drops repeats when one user owns
        // several databases.
        return jdbcTemplate.query(sql, (resultSet,i) -> resultSet.getString(1), taskId);
    }

    public List<String> getNewDbList(String taskId) {
        String sql = "select distinct new_db_name from server_install_db_info where deleted = 0 and task_id = ?";
        return jdbcTemplate.query(sql, (resultSet,i) -> resultSet.getString(1), taskId);
    }

    public String getPasswordByUser(String taskId, String dbUser) {
        String sql = "select * from server_install_db_info where deleted =  0 and task_id = ? and db_user = ?";
        List<Map<String, Object>> mapList = jdbcTemplate.queryForList(sql, taskId, dbUser);
        if (ObjectUtils.isNotEmpty(mapList)) {
            // Any live row of the task with this user can supply the password; with several, the
            // SQL does not fix which comes first.
            return (String) mapList.get(0).get("db_password");
        } else {
            return "";
        }
    }

    /**
     * Matches on the original db_name; getUserByNewDb does the same lookup by new_db_name.
     */
    public String getUserByDb(String taskId, String dbName) {
        String sql = "select * from server_install_db_info where deleted =  0 and task_id = ? and db_name = ?";
        List<Map<String, Object>> mapList = jdbcTemplate.queryForList(sql, taskId, dbName);
        if (ObjectUtils.isNotEmpty(mapList)) {
            return (String) mapList.get(0).get("db_user");
        } else {
            return "";
        }
    }

    public String getUserByNewDb(String taskId, String dbName) {
        String sql = "select * from server_install_db_info where deleted =  0 and task_id = ? and new_db_name = ?";
        List<Map<String, Object>> mapList = jdbcTemplate.queryForList(sql, taskId, dbName);
        if (ObjectUtils.isNotEmpty(mapList)) {
            return (String) mapList.get(0).get("db_user");
        } else {
            return "";
        }
    }

    /**
     * getNewDbByDb and getDbByNewDb translate between original and new names within a task. For
     * example, a row with db_name a and new_db_name b gives b for a and a for b, and either
     * returns an empty string when no live row matches.
     */
    public String getNewDbByDb(String taskId, String dbName) {
        String sql = "select * from server_install_db_info where deleted =  0 and task_id = ? and db_name = ?";
        List<Map<String, Object>> mapList = jdbcTemplate.queryForList(sql, taskId, dbName);
        if (ObjectUtils.isNotEmpty(mapList)) {
            return (String) mapList.get(0).get("new_db_name");
        } else {
            return "";
        }
    }

    public String getDbByNewDb(String taskId, String newDb) {
        String sql = "select * from server_install_db_info where deleted =  0 and task_id = ? and new_db_name = ?";
        List<Map<String, Object>> mapList = jdbcTemplate.queryForList(sql, taskId, newDb);
        if (ObjectUtils.isNotEmpty(mapList)) {
            return (String) mapList.get(0).get("db_name");
        } else {
            return "";
        }
    }

    public void deleteByTid(String taskId) {
        // Same soft delete as the first step of saveDbInfoBatch; the rows stay in the table with
        // deleted = 1.
        String deleteSql = "update server_install_db_info set deleted = 1 where task_id = ?";
        jdbcTemplate.update(deleteSql,taskId);
    }

}
