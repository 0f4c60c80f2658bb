/*
 * Reads and writes the around_server table, its around_server_migration copy, the
 * require_around_service link table and server_machine, all through one Spring JdbcTemplate. Rows
 * are soft-deleted by setting deleted = 1, and every select here filters on deleted = 0. Most
 * results come back as lists of column-name maps; only save takes an AroundServer bean. Callers
 * get the shared instance from getInstance.
 */
package weaver.monitor.rule.common.ui.manage;

import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.rule.common.ui.bean.AroundServer;
import weaver.monitor.util.SpringContextUtil;

public class AroundServerManager {

    //****************************************单例对象*****************************************
    private AroundServerManager() {
    }

    /**
     * Holder class: the JVM creates the single instance once, the first time getInstance touches
     * this class.
     */
    public static class InstallManagerInstance {
        private static final AroundServerManager AROUND_SERVER_MANAGER = new AroundServerManager();
    }

    public static AroundServerManager getInstance() {
        return InstallManagerInstance.AROUND_SERVER_MANAGER;
    }


    /**
     * Static field, looked up from the Spring context when this class initializes, so the context
     * must already hold a JdbcTemplate bean by then.
     */
    private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    public List<Map<String, Object>>  getServiceByTid(String taskId,String type) {
        String sql = "select *  from around_server where  deleted = 0 and task_id = ? and type = ? ";
        List<Map<String, Object>> serviceInfo = jdbcTemplate.queryForList(sql, new Object[]{taskId,type});
        return serviceInfo;
    }

    /**
     * Links a service to a task at most once. If a live link already exists it returns 1 without
     * writing; otherwise it returns the insert's row count.
     */
    public int saveOrUpdate(String taskId,String serviceId) {
        String querySql = "select id from require_around_service where deleted = 0 and task_id =? and service_id =?";
        List<Map<String, Object>> maps = jdbcTemplate.queryForList(querySql, new Object[]{taskId, serviceId});
        if(maps.size() != 0){
            return 1;
        }
        String updateSql = "insert into require_around_service(service_id,task_id) values (?,?)";
         return jdbcTemplate.update(updateSql, new Object[]{serviceId,taskId});
    }

    /**
     * The id comes from the caller, not the database; the method returns true only when exactly
     * one row was inserted.
     */
    public boolean save(AroundServer aroundServer) {
        String sql = "insert into around_server(id, show_name, type, ip, port, username, password,task_id,machine_id,install_type) values (?,?,?,?,?,?,?,?,?,?)";
        int update = jdbcTemplate.update(sql, new Object[]{aroundServer.getId(), aroundServer.getShowName(),
                aroundServer.getType(), aroundServer.getIp(), aroundServer.getPort(), aroundServer.getUsername(),
                aroundServer.getPassword(), aroundServer.getTaskId(),aroundServer.getMachineId(),aroundServer.getInstallType()});

        if (update == 1) {
            return true;
        }
        return false;
    }

    public List<Map<String, Object>> queryByType(String type) {
        String sql = "select * from around_server   where  deleted = 0 and type=?";
        List<Map<String, Object>> maps = jdbcTemplate.queryForList(sql, new Object[]{type});
        return maps;
    }


    public List<Map<String, Object>> queryAll() {
        // Unlike queryAll, queryAllMigration below selects no install_type column.
        String sql = "select id,show_name,type,ip,port,machine_id,username,password,install_type from around_server   where  deleted = 0";
        List<Map<String, Object>> maps = jdbcTemplate.queryForList(sql);
        return maps;
    }

    public List<Map<String, Object>> queryAllMigration() {
        String sql = "select id,show_name,type,ip,port,machine_id,username,password from around_server_migration   where  deleted = 0";
        List<Map<String, Object>> maps = jdbcTemplate.queryForList(sql);
        return maps;
    }

    public List<Map<String, Object>> queryByTypeAndMid(String type, String machineId) {
        String sql = "select id,show_name,type,ip,port,username from around_server where deleted = 0 and  type=? and machine_id=?";
        List<Map<String, Object>> maps = jdbcTemplate.queryForList(sql, new Object[]{type, machineId});
        return maps;
    }


    /**
     * Reads server_machine rather than around_server, keeping only rows whose server_type is
     * 'around_server'.
     */
    public List<Map<String, Object>> queryByTaskandServerName(String taskid, String servername) {

        String sql = "select * from server_machine where deleted = 0  and task_id=?  and " +
                "server_type='around_server'  and server_name=?";
        List<Map<String, Object>> maps = jdbcTemplate.queryForList(sql, new Object[]{taskid, servername});
        return maps;
    }

    /**
     * Marks every row of this type as deleted, across all tasks.
     */
    public void deleteByType(String type) {
        String sql = "update around_server set deleted = 1 where type = ?";
        jdbcTemplate.update(sql, new Object[]{type});
    }

    /**
     * Marks as deleted every live row that belongs to another task and keeps the given task's
     * rows. For example, taskId "7" keeps task 7 rows and deletes task 3 rows. Under SQL's <>
     * rule, rows whose task_id is NULL are also left alone.
     */
    public void deleteAll(String taskId) {
        String sql = "update around_server set deleted = 1 where deleted = 0 and task_id <> ?";
        jdbcTemplate.update(sql,new Object[]{taskId});
    }
}
