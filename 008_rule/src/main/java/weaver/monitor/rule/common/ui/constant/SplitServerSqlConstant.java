/*
 * Holds one SQL template that lists each service included in the merge modules of the server ids
 * placed in its %s slot, with that service's display name. Unlike FusionServerSqlConstant's id
 * query, it also joins modules on task_id and does not filter on status or enable.
 */
package weaver.monitor.rule.common.ui.constant;

public class SplitServerSqlConstant {

    /**
     * 根据serverId,查询 serverName与includeName
     */
    public static final String SERVER_AND_INCLUDE_SQL = "" +
            "SELECT smmm.*,ms.chinese_name " +
            "FROM(SELECT sm.id smId,sm.server_name,sm.task_id,mm.id mmId,mm.module_name,mm.service_include " +
            "FROM server_machine sm " +
            "INNER JOIN merge_module mm ON sm.server_name = mm.service_name and sm.task_id = mm.task_id " +
            "WHERE sm.id in (%s) and sm.deleted=0 and mm.deleted=0) AS smmm " +
            "LEFT JOIN ( SELECT server_name, chinese_name FROM micro_server where is_merge=0 GROUP BY server_name, chinese_name ) ms ON smmm.service_include = ms.server_name " +
            " GROUP BY service_include,chinese_name";
}
