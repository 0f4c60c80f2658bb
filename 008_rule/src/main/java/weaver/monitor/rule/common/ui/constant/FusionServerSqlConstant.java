/*
 * Holds two SQL templates that list, for the selected servers, each service included in their
 * merge modules together with that service's display name from micro_server. Each has one %s
 * placeholder that must be replaced with an IN list before the query runs. The outer GROUP BY on
 * service_include and chinese_name folds repeated rows into one per included service.
 */
package weaver.monitor.rule.common.ui.constant;

/**
 * The id query keeps only servers with status 4 that are enabled and not deleted, and joins
 * modules by name alone; the name query instead requires matching task_id and applies no status,
 * enable or deleted filter.
 */
public class FusionServerSqlConstant {

    /**
     * 根据serverId,查询 serverName与includeName
     */
    public static final String SERVER_AND_INCLUDE_SQL = "" +
            "SELECT smmm.*,ms.chinese_name " +
            "FROM(SELECT sm.id smId,sm.server_name,sm.task_id,mm.id mmId,mm.module_name,mm.service_include " +
            "FROM server_machine sm " +
            "INNER JOIN merge_module mm ON sm.server_name = mm.service_name " +
            "WHERE sm.id in (%s) and sm.status=4 and sm.deleted=0 and sm.enable=1 and mm.deleted=0) AS smmm " +
            "LEFT JOIN ( SELECT server_name, chinese_name FROM micro_server where is_merge=0 GROUP BY server_name, chinese_name ) ms ON smmm.service_include = ms.server_name " +
            " GROUP BY service_include,chinese_name";

    /**
     * 根据serverName,查询 serverName与includeName
     */
    public static final String SERVER_AND_INCLUDE_BY_SERVERNAME_SQL = "" +
            "SELECT smmm.*,ms.chinese_name " +
            "FROM(SELECT sm.id smId,sm.server_name,sm.task_id,mm.id mmId,mm.module_name,mm.service_include " +
            "FROM server_machine sm " +
            "INNER JOIN merge_module mm ON sm.server_name = mm.service_name " +
            "WHERE mm.task_id=sm.task_id and sm.server_name in (%s)) AS smmm " +
            "LEFT JOIN ( SELECT server_name, chinese_name FROM micro_server where is_merge=0 GROUP BY server_name, chinese_name ) ms ON smmm.service_include = ms.server_name " +
            " GROUP BY service_include,chinese_name";
}
