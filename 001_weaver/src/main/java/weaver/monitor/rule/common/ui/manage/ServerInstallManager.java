/*
 * Keeps per-task installation records in server_install and answers the questions the install flow
 * asks about them. Most reads join server_install to micro_server by server_name, keeping only
 * micro_server rows with deleted = 0, and filter by task, merge_status and if_merge. Writes insert
 * records, set merge_status singly, by module or in batches, and soft-delete merged standalone
 * services in server_machine. A single instance comes from getInstance(), and every method runs
 * through one JdbcTemplate taken from the Spring context. Methods that take isEteams narrow
 * results by whether main_db is 'eteams'.
 */
package weaver.monitor.rule.common.ui.manage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.bean.PageInfo;
import weaver.monitor.common.PlatformDBType;
import weaver.monitor.core.PlatformDBHelper;
import weaver.monitor.netty.util.StringUtil;
import weaver.monitor.util.JdbcTemplateUtil;
import weaver.monitor.util.SpringContextUtil;

public class ServerInstallManager {
    /**
     * Resolved once, when the class is initialised, and shared by every call. The Spring context
     * must therefore be ready before the first use of this class.
     */
    private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    /**
     * Holder idiom: the nested class, and so the instance, is only created on the first
     * getInstance() call, and the JVM's class initialisation makes that creation happen once.
     */
    public static class ServerInstallManagerInstance {
        private static final ServerInstallManager serverInstallManager = new ServerInstallManager();
    }

    public static ServerInstallManager getInstance() {
        return ServerInstallManagerInstance.serverInstallManager;
    }

    /**
     * 批量保存安装的服务及其模块
     */
    public boolean saveInstallBatch(List<Object[]> batchArgs) {
        String sql = "insert into server_install(id,server_name,task_id,module) values (?,?,?,?)";
        // batchUpdate returns one entry per argument array, each holding that statement's row
        // count.
        int[] ints = jdbcTemplate.batchUpdate(sql, batchArgs);
        // Success is judged only by the number of entries returned, not by the row counts inside
        // them. For example, three argument arrays giving {1, 0, 1} still return true.
        if (ints.length == batchArgs.size()) return true;
        return false;
    }

    /**
     * 删除任务已保存的安装信息
     */
    public void deleteInstall(String taskId) {
        String sql = "delete from server_install where task_id = ?";
        // Returns nothing, so the caller cannot tell whether any rows were removed.
        jdbcTemplate.update(sql, taskId);
    }

    public boolean updateInstallBatch(List<Object[]> batchArgs) {
        // Each argument array must be ordered {merge_status, task_id, server_name} to match the
        // placeholders.
        String sql = "update server_install set merge_status = ? where task_id = ? and server_name = ?";
        int[] ints = jdbcTemplate.batchUpdate(sql, batchArgs);
        if (ints.length == batchArgs.size()) return true;
        return false;
    }

    public boolean resetInstallMergeStatus(String task_id) {
        String sql = "update server_install set merge_status = 0 where task_id = ?";
        // Returns false both when the update fails to match and when the task simply has no
        // install rows.
        int update = jdbcTemplate.update(sql, task_id);
        if (update > 0) return true;
        return false;
    }

    public boolean deleteMicServiceByTaskId(String task_id) {
        String sql = "delete from micro_server where task_id = ? ";
        // Works on micro_server, not server_install. It returns false when the task owns no micro
        // services.
        int update = jdbcTemplate.update(sql, task_id);
        if (update > 0) return true;
        return false;
    }


    /**
     * 按模块更新合并状态
     */
    public boolean updateByModule(String taskId, String moudle, int status) {
        String sql = "update server_install set merge_status = ? where task_id = ? and module = ?";
        // Binding order status, taskId, moudle follows the placeholders. Every row of the task in
        // that module gets the same status.
        int update = jdbcTemplate.update(sql, status,taskId, moudle);
        if (update > 0) return true;
        return false;
    }

    public boolean updateInstallModuleBatch(List<Object[]> batchArgs) {
        // Each argument array must be ordered {merge_status, module, task_id, server_name}. This
        // lets one pass move a service to a module and set its status together.
        String sql = "update server_install set merge_status = ?,module = ? where task_id = ? and server_name = ?";
        int[] ints = jdbcTemplate.batchUpdate(sql, batchArgs);
        if (ints.length == batchArgs.size()) return true;
        return false;
    }


    /**
     * 将任务中合并状态为0的安装记录更新为1
     */
    public void updateAloneInstall(String taskId) {
        // Only rows still at 0 change. Rows at other statuses, and rows whose status is null, are
        // left as they are.
        String sql = "update server_install set merge_status = 1 where task_id = ? and merge_status = 0";
        jdbcTemplate.update(sql, taskId);
    }

    public PageInfo<Map<String, Object>> queryServerInstallForPage(String taskId, Integer page, Integer size) {
        // Ordering by server_name gives pages a stable order. page and size are passed unchanged
        // to the paging helper.
        String sql = "select server_name,merge_status from server_install where   task_id = ? order by server_name";
        return JdbcTemplateUtil.queryListForPage(sql, new Object[]{taskId}, page, size);
    }

    public void restInstallServices(String taskId) {
        //删除数据库中 属于合并安装的单体服务
        String sql = "update server_machine sm set sm.deleted=1  where sm.server_type='E10_MICRO' and sm.deleted=0  and sm.task_id = ? "
                + " and sm.server_name in (select service_include from merge_module mm where mm.deleted=0 and mm.task_id=sm.task_id)";
        jdbcTemplate.update(sql, taskId);

    }



    public List<String> queryServerInstallAlone(String taskId) {
        // Under SQL comparison rules, rows whose merge_status is null also fail "<> 1" and are
        // left out of the result.
        String sql = "select server_name from server_install where task_id = ? and merge_status <> 1";
        List<String> serverNameList = jdbcTemplate.query(sql, (resultSet, i) -> {
            return resultSet.getString(1);
        }, taskId);

        return serverNameList;

    }

    public List<String> queryAllInstalledService(String taskId) {
        // Includes every status, and may hold the same name more than once if the task has
        // duplicate install rows.
        String sql = "select server_name from server_install where task_id = ? ";
        List<String> serverNameList = jdbcTemplate.query(sql, (resultSet, i) -> {
            return resultSet.getString(1);
        }, taskId);

        return serverNameList;

    }

    /**
     * 根据taskId、server_name 统计安装记录数
     */
    public Integer queryServerInstallByServerName(String taskId, String serverName) {
        String sql = "select count(*) from server_install where   task_id = ? and server_name = ? ";
        // count(*) always yields one row, so queryForObject gets a value even when nothing
        // matches. A missing record reads as 0 rather than an exception.
        return jdbcTemplate.queryForObject(sql, new Object[]{taskId, serverName}, Integer.class);
    }


    public boolean isExsits(String taskId, String serverName) {
        // Only whether any row exists matters here.
        String sql = "select server_name from server_install where task_id = ? and server_name = ?";
        List<String> serverNames = jdbcTemplate.query(sql, (resultSet, i) -> {
            return resultSet.getString(1);
        }, taskId, serverName);
        // True as soon as at least one matching row exists, whatever the number of duplicates.
        if (serverNames != null && serverNames.size() != 0) return true;
        return false;
    }

    /**
     * 获取合并安装的服务
     */
    public List<Map<String, Object>> getMergeMicroInfoByTid(String taskId) {
        // Returns one map per install row joined to each live micro_server row of the same name. A
        // name present twice in micro_server therefore gives two maps.
        String sql = "select sl.server_name,ms.package_name,ms.data_id,ms.product_name,ms.main_db,ms.module\n" +
                "from server_install sl,\n" +
                "     micro_server ms\n" +
                "where sl.server_name = ms.server_name\n" +
                "  and ms.deleted = 0\n" +
                "  and sl.task_id = ? and merge_status = 1 ";
        List<Map<String, Object>> maps = jdbcTemplate.queryForList(sql, taskId);
        return maps;
    }

    /**
     *  获取单独安装的模块信息
     */
    public List<Map<String, Object>> getAloneMicroInfoByTid(String taskId) {
        // Reads server_machine, not server_install. It returns every micro_server column for live
        // machines of the task that match enable = 1, status = 0 and if_merge = 'X'.
        String sql = "select ms.*\n" +
                "from server_machine sm,\n" +
                "     micro_server ms\n" +
                "where sm.deleted = 0\n" +
                "  and ms.deleted = 0\n" +
                "  and sm.server_name = ms.server_name\n" +
                "  and enable = 1\n" +
                "  and status = 0\n" +
                "  and sm.task_id = ?\n" +
                "  and if_merge = 'X'";
        List<Map<String, Object>> maps = jdbcTemplate.queryForList(sql, taskId);
        return maps;
    }


    public List<Map<String, Object>> queryByProjectNameAndTid(String taskId, String projectName) {
        // The product filter applies to micro_server.product_name, while module and merge_status
        // come from the install record.
        String sql = "select si.server_name,si.module,merge_status\n" +
                "from server_install si,\n" +
                "     micro_server ms\n" +
                "where si.server_name = ms.server_name\n" +
                "  and ms.deleted = 0\n" +
                "  and si.task_id = ?\n"
                +"and ms.product_name = ?";
        return jdbcTemplate.queryForList(sql, taskId,projectName);
    }

    public List<Map<String, Object>> queryInstallInfo(String taskId) {
        String sql = "";
        // The database type picks the string-aggregation function. wm_concat is used for Oracle
        // and string_agg with ',' for PostgreSQL. Any other type falls to group_concat. All three
        // queries otherwise return the same columns per si.module.
        if (PlatformDBHelper.getDbType() == PlatformDBType.ORACLE) {
            // Example: if module A holds services x and y with init_xmx 512 and 1024, it yields
            // serviceName "x,y", serviceCount 2 and memory 1536. serviceCount is not distinct, so
            // duplicate install rows raise it while serviceName lists each name once.
            sql = "select si.module,\n" +
                    "       wm_concat(distinct ms.server_name) serviceName,\n" +
                    "       count(ms.server_name)                 serviceCount,\n" +
                    "       sum(init_xmx)                         memory,\n" +
                    "       wm_concat(distinct main_db)        dbName\n" +
                    "from server_install si,\n" +
                    "     micro_server ms\n" +
                    "where si.server_name = ms.server_name\n" +
                    "  and ms.deleted = 0\n" +
                    "  and si.task_id = ?\n" +
                    "group by si.module";
        } else if (PlatformDBHelper.getDbType() == PlatformDBType.PG) {
            sql = "select si.module,\n" +
                    "       string_agg(distinct ms.server_name,',') serviceName,\n" +
                    "       count(ms.server_name)                 serviceCount,\n" +
                    "       sum(init_xmx)                         memory,\n" +
                    "       string_agg(distinct main_db,',')        dbName\n" +
                    "from server_install si,\n" +
                    "     micro_server ms\n" +
                    "where si.server_name = ms.server_name\n" +
                    "  and ms.deleted = 0\n" +
                    "  and si.task_id = ?\n" +
                    "group by si.module";

        } else {
            sql = "select si.module,\n" +
                    "       group_concat(distinct ms.server_name) serviceName,\n" +
                    "       count(ms.server_name)                 serviceCount,\n" +
                    "       sum(init_xmx)                         memory,\n" +
                    "       group_concat(distinct main_db)        dbName\n" +
                    "from server_install si,\n" +
                    "     micro_server ms\n" +
                    "where si.server_name = ms.server_name\n" +
                    "  and ms.deleted = 0\n" +
                    "  and si.task_id = ?\n" +
                    "group by si.module";
        }

        return jdbcTemplate.queryForList(sql, taskId);
    }

    public List<String> queryServerInstallModule(String taskId, Integer status) {
        // A null isEteams means no main_db filter is added.
        return queryServerInstallModule(taskId, status, null);
    }

    public List<String> queryServerInstallModule(String taskId, Integer status, Integer isEteams) {
        // Returns the micro service's own module (ms.module) for merge-eligible services at the
        // given status. queryMergeModule returns the install record's module instead.
        String sql = "select distinct ms.module\n" +
                "from server_install si,\n" +
                "     micro_server ms\n" +
                "where si.server_name = ms.server_name\n" +
                "  and ms.deleted = 0\n" +
                "  and si.task_id = ?\n" +
                "  and merge_status = ?\n" +
                "  and if_merge = 'Y'";
        // isEteams 0 excludes main_db 'eteams' and 1 keeps only it. null or any other value adds
        // no clause. No extra parameter is bound because the literal is part of the SQL.
        if (isEteams != null) {
            if (isEteams == 0) sql += " and ms.main_db <> 'eteams'";
            if (isEteams == 1) sql += " and ms.main_db = 'eteams'";
        }
        return jdbcTemplate.query(sql, (resultSet, i) -> {
            return resultSet.getString(1);
        }, taskId, status);
    }

    public List<String> queryMergeModule(String taskId, Integer status, Integer isEteams) {
        // Same filters as queryServerInstallModule, but the result is si.module. This is the
        // module a service was assigned on install, which updateInstallModuleBatch can change.
        String sql = "select distinct si.module\n" +
                "from server_install si,\n" +
                "     micro_server ms\n" +
                "where si.server_name = ms.server_name\n" +
                "  and ms.deleted = 0\n" +
                "  and si.task_id = ?\n" +
                "  and merge_status = ?\n" +
                "  and if_merge = 'Y'";
        if (isEteams != null) {
            if (isEteams == 0) sql += " and ms.main_db <> 'eteams'";
            if (isEteams == 1) sql += " and ms.main_db = 'eteams'";
        }
        return jdbcTemplate.query(sql, (resultSet, i) -> {
            return resultSet.getString(1);
        }, taskId, status);
    }

    public List<String> queryMergeModule2(String taskId, Integer status, Integer isEteams) {
        // Reads micro_server only: modules of live services marked is_merge = 1 for the task. No
        // DISTINCT is applied, so one module can appear once per service. The status argument is
        // not bound.
        String sql = "select module from micro_server where deleted = 0 and is_merge =1 and task_id = ?";
        if (isEteams != null) {
            if (isEteams == 0) sql += " and main_db <> 'eteams'";
            if (isEteams == 1) sql += " and main_db = 'eteams'";
        }
        return jdbcTemplate.query(sql, (resultSet, i) -> {
            return resultSet.getString(1);
        }, taskId);
    }

    public List<String> queryMergeService(String taskId, Integer status, Integer isEteams) {
        // Like queryMergeModule2 but returns service names. It likewise binds only taskId.
        String sql = "select server_name from micro_server where deleted = 0 and is_merge =1 and task_id = ?";
        if (isEteams != null) {
            if (isEteams == 0) sql += " and main_db <> 'eteams'";
            if (isEteams == 1) sql += " and main_db = 'eteams'";
        }
        return jdbcTemplate.query(sql, (resultSet, i) -> {
            return resultSet.getString(1);
        }, taskId);
    }

    public List<Map<String, Object>> queryByModule(String taskId, String module, Integer status) {
        // Delegates with isEteams null, so no main_db filter is added.
        return queryByModule(taskId, module, status, null);
    }

    public List<Map<String, Object>> queryByModule(String taskId, String module, Integer status, Integer isEteams) {
        // Filters on the micro service's own module (ms.module). queryByMergeModule filters on the
        // installed module instead. Bind order taskId, status, module follows the placeholders,
        // because the eteams clause adds none.
        String sql = "select  si.server_name,ms.main_db,ms.chinese_name,ms.desc\n" +
                "from server_install si,\n" +
                "     micro_server ms\n" +
                "where si.server_name = ms.server_name\n" +
                "  and ms.deleted = 0\n" +
                "  and si.task_id = ?\n" +
                "  and merge_status = ?\n" +
                "  and if_merge = 'Y'\n" +
                "and ms.module = ?";
        if (isEteams != null) {
            if (isEteams == 0) sql += " and ms.main_db <> 'eteams'";
            if (isEteams == 1) sql += " and ms.main_db = 'eteams'";
        }
        return jdbcTemplate.queryForList(sql, taskId, status, module);
    }

    public List<Map<String, Object>> queryByMergeModule(String taskId, String module, Integer status) {
        // Delegates with isEteams null, so no main_db filter is added.
        return queryByMergeModule(taskId, module, status, null);
    }

    public List<Map<String, Object>> queryByMergeModule(String taskId, String module, Integer status, Integer isEteams) {
        // Same shape as queryByModule, but matches si.module, the module assigned in
        // server_install. ms.module is returned so callers can compare it with the assigned one.
        String sql = "select  si.server_name,ms.chinese_name,ms.desc,ms.module\n" +
                "from server_install si,\n" +
                "     micro_server ms\n" +
                "where si.server_name = ms.server_name\n" +
                "  and ms.deleted = 0\n" +
                "  and si.task_id = ?\n" +
                "  and merge_status = ?\n" +
                "  and if_merge = 'Y'\n" +
                "and si.module = ?";
        if (isEteams != null) {
            if (isEteams == 0) sql += " and ms.main_db <> 'eteams'";
            if (isEteams == 1) sql += " and ms.main_db = 'eteams'";
        }
        return jdbcTemplate.queryForList(sql, taskId, status, module);
    }

    public List<Map<String, Object>> queryServiceIncludeInfo(String taskId, String serviceName, Integer isEteams) {
        // Expands a merged service into the services it includes. It goes through merge_module
        // rows, where service_name is the merged service and service_include names each member,
        // both live.
        String sql = "select ms.server_name,ms.chinese_name,ms.desc,ms.module\n" +
                "from merge_module mm,\n" +
                "     micro_server ms\n" +
                "where mm.deleted = 0\n" +
                "  and ms.deleted = 0\n" +
                "  and mm.service_include = ms.server_name\n" +
                "  and mm.task_id = ?\n" +
                "  and mm.service_name = ?";
        if (isEteams != null) {
            if (isEteams == 0) sql += " and ms.main_db <> 'eteams'";
            if (isEteams == 1) sql += " and ms.main_db = 'eteams'";
        }
        return jdbcTemplate.queryForList(sql, taskId, serviceName);
    }

    /**
     * 查询已安装的微服务，不包括自身，主数据库相同&所属模块相同的其他微服务
     */
    public List<String> queryByMainDBAndModule(String taskId, Integer status, String serverName, String module) {
        // serverName is bound twice, once to exclude itself and once in the subquery that finds
        // its main_db. The subquery expects one main_db per live service name. If the service has
        // no live micro_server row, the comparison matches nothing and the list is empty.
        String sql = "select si.server_name\n" +
                "from server_install si,\n" +
                "     micro_server ms\n" +
                "where si.server_name = ms.server_name\n" +
                "  and ms.deleted = 0\n" +
                "  and si.task_id = ?\n" +
                " and si.server_name <> ?" +
                "  and merge_status = ?\n" +
                "  and if_merge = 'Y'\n" +
                "  and si.module = ?\n" +
                "  and main_db = (select distinct main_db from micro_server where deleted = 0 and server_name = ?)";
        // Bind order taskId, serverName, status, module, serverName follows the five placeholders
        // in the SQL.
        return jdbcTemplate.query(sql, (resultSet, row) -> {
            return resultSet.getString(1);
        }, taskId, serverName, status, module, serverName);
    }

    /**
     * 查询已安装的(跟微服务 相同主数据库)微服务中的所有所属模块
     */
    public List<String> queryModuleByMainDB(String taskId, Integer status, String serverName) {
        // Like queryByMainDBAndModule but without the module filter. It returns each distinct
        // module among the other installed services that share the main_db.
        String sql = "select  distinct ms.module\n" +
                "from server_install si,\n" +
                "     micro_server ms\n" +
                "where si.server_name = ms.server_name\n" +
                "  and ms.deleted = 0\n" +
                "  and si.task_id = ?\n" +
                " and si.server_name <> ?" +
                "  and merge_status = ?\n" +
                "  and if_merge = 'Y'\n" +
                "and main_db = (select distinct main_db from micro_server where deleted = 0 and server_name = ?)";
        return jdbcTemplate.query(sql, (resultSet, i) -> {
            return resultSet.getString(1);
        }, taskId, serverName, status, serverName);
    }

    public List<String> queryAllEteams(String taskId, String serviceName, String eteams) {
        // merge_status is fixed at 0, so only services not yet merged are returned. The third
        // argument is compared for equality with main_db, which gives the services that share that
        // database, excluding serviceName.
        String sql = "select si.server_name\n" +
                "from server_install si,\n" +
                "     micro_server ms\n" +
                "where si.server_name = ms.server_name\n" +
                "  and ms.deleted = 0\n" +
                "  and si.task_id = ?\n" +
                "  and si.server_name <> ?\n" +
                "  and merge_status = 0\n" +
                "  and if_merge = 'Y'\n" +
                "  and main_db = ?";
        return jdbcTemplate.query(sql, (resultSet, i) -> {
            return resultSet.getString(1);
        }, taskId, serviceName, eteams);
    }

    public List<String> queryNoEteams(String taskId, String serviceName, String eteams) {
        // The mirror of queryAllEteams. It returns unmerged, merge-eligible services whose main_db
        // differs from the third argument.
        String sql = "select si.server_name\n" +
                "from server_install si,\n" +
                "     micro_server ms\n" +
                "where si.server_name = ms.server_name\n" +
                "  and ms.deleted = 0\n" +
                "  and si.task_id = ?\n" +
                "  and si.server_name <> ?\n" +
                "  and merge_status = 0\n" +
                "  and if_merge = 'Y'\n" +
                "  and main_db <> ?";
        return jdbcTemplate.query(sql, (resultSet, i) -> {
            return resultSet.getString(1);
        }, taskId, serviceName, eteams);
    }


    public List<String> queryNotMergeService(String taskId) {
        // Installed services that are not merged (is_merge <> 1), marked all-in-one (if_allinone =
        // 'Y') and not merge-eligible (if_merge <> 'Y'). DISTINCT removes duplicates from repeated
        // install rows.
        String sql = "select distinct si.server_name from server_install si ,micro_server ms where ms.deleted = 0 and si.server_name = ms.server_name and si.task_id = ? and is_merge <> 1 and if_allinone = 'Y' and if_merge <> 'Y'";
        return jdbcTemplate.query(sql, (resultSet, i) -> {
            return resultSet.getString(1);
        }, taskId);
    }




    public List<String> querySelectdModule(String taskId) {
        // An empty taskId returns null rather than an empty list, so callers must handle both.
        if (StringUtil.isEmpty(taskId)) return null;
        String sql = "select distinct ms.module\n" +
                "from server_install si,\n" +
                "     micro_server ms\n" +
                "where si.server_name = ms.server_name\n" +
                "  and ms.deleted = 0\n" +
                "  and si.task_id = ?";
        List<String> modules = new ArrayList<>();
        try {
            modules = jdbcTemplate.query(sql, (resultSet, i) -> {
                return resultSet.getString(1);
            }, taskId);
        } catch (Exception e) {
            // On any query exception, modules still holds the initial empty list, so errors reach
            // the caller as "no modules" and not as a failure.
            return modules;
        }
        return modules;
    }
}
