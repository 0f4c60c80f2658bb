/*
 * Reads and writes rows of the server_install_task table through a Spring JdbcTemplate, shared as
 * one lazily created instance. Writes insert a task, change its status, deploy, install type or
 * container flag with a fresh update_time, or soft-delete it by setting deleted to 1. Nearly all
 * reads keep to rows with deleted = 0 and pick the newest match by ordering on create_time desc
 * and taking the first row. getHistoryInstallTaskIds reads only deleted rows, and the
 * queryOldTaskId overloads ignore the flag. Depending on the method, an empty result comes back as
 * null, an empty string or an empty list.
 */
package weaver.monitor.rule.common.ui.manage;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.rule.common.entity.install.ServerInstallTask;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.util.SpringContextUtil;

public class ServerInstallTaskManager {

    /**
     * The bean lookup runs once, when this class is first initialized, and every call afterwards
     * uses that same template.
     */
    private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    private ServerInstallTaskManager() {
    }

    /**
     * The JVM initializes this holder only on the first getInstance call, so exactly one manager
     * is built without explicit locking.
     */
    public static class ServerInstallTaskManagerInstance {
        private static final ServerInstallTaskManager serverInstallTaskManager = new ServerInstallTaskManager();
    }

    public static ServerInstallTaskManager getInstance() {
        return ServerInstallTaskManagerInstance.serverInstallTaskManager;
    }

    public boolean saveTask(ServerInstallTask serverInstallTask) {
        String sql = "insert into server_install_task (task_id, install_type, deploy,status,container) values " +
                "(?,?,?,?,?)";
        int update = jdbcTemplate.update(sql, serverInstallTask.getTaskId(), serverInstallTask.getInstallType(),
                serverInstallTask.getDeploy(), serverInstallTask.getStatus(), serverInstallTask.getContainer());
        return update > 0;
    }

    //更新任务信息
    public boolean updateTask(String taskId, Integer status) {
        // DateFormatUtils uses the JVM default time zone here, so update_time is stored as this
        // server's local wall-clock time in text form.
        String updateTime = DateFormatUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss");
        String sql = "update server_install_task set status = ?, update_time = ? where task_id = ?";
        // Returns false when no row has this taskId; no deleted filter is applied, so soft-deleted
        // rows are still updated.
        int update = jdbcTemplate.update(sql, status, updateTime, taskId);
        return update > 0;
    }

    //更新任务信息
    public boolean updateTask(String taskId, Integer status, String deploy, String installType) {
        String updateTime = DateFormatUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss");
        String sql = "update server_install_task set status = ?, update_time = ?,deploy = ?,install_type=? " +
                "where task_id = ?";
        // All four columns are overwritten on every call, so a null deploy or installType is
        // written to the row as SQL NULL.
        int update = jdbcTemplate.update(sql, status, updateTime, deploy, installType, taskId);
        return update > 0;
    }

    //更新任务信息
    public boolean updateContainerTask(String taskId) {
        String updateTime = DateFormatUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss");
        // The container column is set to the literal '1' whatever it held before; status and
        // deploy are left unchanged.
        String sql = "update server_install_task set  container = '1', update_time = ? where task_id = ?";
        int update = jdbcTemplate.update(sql, updateTime, taskId);
        return update > 0;
    }

    //根据taskId删除
    public boolean deleteTask(String taskId) {
        // The row is soft-deleted and stays in the table: queries that filter deleted = 0 skip it,
        // while the history query can still return it.
        String sql = "update server_install_task set deleted = 1 where task_id = ?";
        int update = jdbcTemplate.update(sql, taskId);
        return update > 0;
    }


    //根据taskId查询
    public ServerInstallTask queryByTid(String taskId) {
        // With limit 1, when several live rows share a task_id, only the one with the newest
        // create_time is mapped and returned.
        String sql = "select * from server_install_task where deleted = 0 and task_id = ? order by create_time desc " +
                "limit 1";
        List<ServerInstallTask> tasks = jdbcTemplate.query(sql, new BeanPropertyRowMapper<>(ServerInstallTask.class),
                taskId);
        if (ObjectUtils.isEmpty(tasks)){
            return null;
        }
        return tasks.get(0);
    }


    //获取成功的最新的一条任务记录
    public ServerInstallTask getSuccessTask() {
        // No limit is set, so every matching row is mapped into an object and only the first,
        // newest one is kept.
        String sql = "select * from server_install_task where deleted = 0 and status = 4 and install_type = 'normal' order by create_time desc";
        List<ServerInstallTask> tasks = jdbcTemplate.query(sql, new BeanPropertyRowMapper<>(ServerInstallTask.class));
        if (ObjectUtils.isNotEmpty(tasks)){
            return tasks.get(0);
        }
        return null;
    }


    //获取成功的最新的一条任务记录
    public String getSuccessTaskId() {
        ServerInstallTask successTask = this.getSuccessTask();
        if (successTask != null){
            return successTask.getTaskId();
        }
        return null;
    }

    //获取失败的最新的一条任务记录
    public String getLastFailedTaskId() {
        // Matches status 1 or 5 for any install_type, unlike the neighbouring lookups that are
        // limited to 'normal'.
        String sql = "select task_id from server_install_task where deleted = 0 and (status=1 or status=5) order by create_time desc";
        List<Map<String, Object>> maps = jdbcTemplate.queryForList(sql);
        if (ObjectUtils.isEmpty(maps)) {
            return "";
        }
        Map<String, Object> map = maps.get(0);
        return (String) map.get("task_id");
    }

    //获取最新的一条任务记录
    public String getCurrentTaskId() {
        String sql = "select task_id from server_install_task where deleted = 0 and install_type = 'normal' order by create_time desc";
        List<Map<String, Object>> maps = jdbcTemplate.queryForList(sql);
        if (ObjectUtils.isEmpty(maps)) {
            return "";
        }
        Map<String, Object> map = maps.get(0);
        return (String) map.get("task_id");
    }


    //获取最新的一条任务记录
    public Map<String, Object> getCurrentTask() {
        // Returns the whole newest row as a column map, or null when there is none, where
        // getCurrentTaskId gives an empty string.
        String sql = "select * from server_install_task where deleted = 0 and install_type = 'normal' order by create_time desc";
        List<Map<String, Object>> maps = jdbcTemplate.queryForList(sql);
        if (ObjectUtils.isEmpty(maps)) {
            return null;
        }

        return maps.get(0);
    }

    //返回最后一次安装任务id
    public String getLastInstallTaskId() {
        // Only rows with status 0 are excluded, so rows with status 1, 4 or 5 can all be the
        // newest match.
        String sql = "select task_id from server_install_task where " + "" +
                "deleted = 0 and install_type = 'normal' and status <> 0 order by " +
                "create_time desc";
        List<Map<String, Object>> maps = jdbcTemplate.queryForList(sql);
        if (ObjectUtils.isEmpty(maps)) {
            return "";
        }
        Map<String, Object> map = maps.get(0);
        return (String) map.get("task_id");
    }

    //不存在状态为1或4的normal任务时返回true
    public boolean checkExsitInstallTask() {
        String sql = "select * from server_install_task where deleted = 0 and install_type = 'normal' " +
                "and (status = 1 or status = 4)";
        List<Map<String, Object>> maps = jdbcTemplate.queryForList(sql);
        // For example, one live normal row with status 4 makes the list non-empty, so the method
        // returns false.
        return ObjectUtils.isEmpty(maps);
    }


    //返回任务类型最后一次执行任务id
    public String getCurrentTaskIdByInstallType(String installType) {
        String sql = "select task_id from server_install_task where deleted = 0 and install_type = ? order by " +
                "create_time desc";
        // For "add", rows with status 0 or 4 are skipped, while any other type takes its newest
        // row of any status. A null installType fails the equals check and binds NULL, which
        // matches no rows, so "" is returned.
        if ("add".equals(installType)){
            sql = "select task_id from server_install_task where deleted = 0 and status!=0 and status!=4 and install_type = ? order by create_time desc";
        }

        List<Map<String, Object>> maps = jdbcTemplate.queryForList(sql, installType);
        if (ObjectUtils.isEmpty(maps)) {
            return "";
        }

        Map<String, Object> map = maps.get(0);
        return (String) map.get("task_id");
    }

    public boolean getCurrentStatusIs1ByTaskId(String taskId){
        String sql = "select count(*) from server_install_task where deleted = 0 and status=1 and task_id=?";
        // count(*) always yields exactly one row, so queryForObject returns 0 for an unknown
        // taskId instead of throwing, and the method returns false.
        int count=jdbcTemplate.queryForObject(sql,new Object[]{taskId},Integer.class);
        return count>0;
    }

    public boolean getCurrentAddStatusIs5ByTaskId(String taskId){
        // The row must also have install_type 'add'; a normal task with status 5 gives false.
        String sql = "select count(*) from server_install_task where deleted = 0 and status=5 and install_type='add' and task_id=?";
        int count=jdbcTemplate.queryForObject(sql,new Object[]{taskId},Integer.class);
        return count>0;
    }

    //返回当前的安装任务id
    public String getCurrentInstallTaskId() {
        String sql = "select task_id from server_install_task where " + "" +
                "deleted = 0 and install_type = 'normal' and status = 1 order by " +
                "create_time desc";
        List<Map<String, Object>> maps = jdbcTemplate.queryForList(sql);
        if (ObjectUtils.isEmpty(maps)) {
            return "";
        }
        Map<String, Object> map = maps.get(0);
        return (String) map.get("task_id");
    }

    //返回历史安装任务id
    public List<String> getHistoryInstallTaskIds() {
        List<String> rs = new ArrayList<>();
        // Only soft-deleted rows with status 4 are read here, newest first, and an empty list
        // rather than null is returned when none exist.
        String sql = "select task_id from server_install_task where " + "" +
                "deleted = 1 and status = 4 order by " + "create_time desc";
        List<Map<String, Object>> maps = jdbcTemplate.queryForList(sql);
        if (ObjectUtils.isEmpty(maps)) {
            return rs;
        }

        for (Map<String, Object> map : maps) {
            rs.add((String) map.get("task_id"));
        }
        return rs;
    }

    //返回当前的部署类型
    public String getDeploy() {
        // Uses the same selection as getSuccessTask, the newest live normal row with status 4, and
        // returns null when there is none.
        ServerInstallTask successTask = this.getSuccessTask();
        if (successTask != null){
            return successTask.getDeploy();
        }
        return null;
    }

    //根据status查询ServerInstallTask
    public List<ServerInstallTask> queryByStatus(int status) {
        // Sorted by create_time ascending, so the oldest task comes first, the reverse of the
        // other lookups.
        String sql = "select * from server_install_task where status = ? and deleted = 0 order by create_time";
        return jdbcTemplate.query(sql, new BeanPropertyRowMapper<>(ServerInstallTask.class), status);
    }

    //查询所有任务id
    public List<String> queryAllTaskId() {
        String sql = "select distinct task_id from server_install_task where status > 0 and deleted = 0";
        try {
            // The row mapper reads the first column of each row. On any error the failure is
            // logged and null is returned, so callers must check for null as well as for an empty
            // list.
            return jdbcTemplate.query(sql, (resultSet, i) -> resultSet.getString(1));
        } catch (Exception e) {
            LogUtil.writeErrorLog("查询所有任务id异常，原因：", e);
            return null;
        }
    }

    /**
     * 查询指定状态和部署类型的最新normal任务id
     */
    public String queryFinalyTaskId(int status, String deploy) {
        // With limit 1, a single newest id is returned, or "" when no live normal row matches both
        // status and deploy.
        String sql = "select task_id from server_install_task where deleted = 0 and status = ? and install_type = 'normal' and deploy = ? order by create_time desc limit 1";
        List<Map<String, Object>> mapList = jdbcTemplate.queryForList(sql, status, deploy);
        if (ObjectUtils.isNotEmpty(mapList)) {
            return (String) mapList.get(0).get("task_id");
        } else {
            return "";
        }
    }

    //查询旧的所有任务id
    public List<String> queryOldTaskId(String taskId) {
        // There is no deleted or status filter, so every other distinct id is returned, including
        // soft-deleted ones.
        String sql = "select distinct task_id from server_install_task where task_id <> ? ";
        try {
            return jdbcTemplate.query(sql, (resultSet, i) -> resultSet.getString(1), taskId);
        } catch (Exception e) {
            LogUtil.writeErrorLog("查询所有任务id异常，原因：", e);
            return null;
        }
    }

    //根据当前installerTaskId和deploy，查询所有的旧的installTaskId
    public List<String> queryOldTaskId(String taskId, String deploy) {
        // An id appears when any of its rows has the same deploy and a status other than 4; the
        // deleted flag is not checked.
        String sql = "select distinct task_id from server_install_task where task_id <> ? and deploy = ? and status <> 4";
        try {
            return jdbcTemplate.query(sql, (resultSet, i) -> resultSet.getString(1), taskId, deploy);
        } catch (Exception e) {
            LogUtil.writeErrorLog("查询所有任务id异常，原因：", e);
            return null;
        }
    }

}
