/*
 * Dispatches front-end JSON operations on the `operation` name and wraps each result with
 * `successed` or `failed` from `BaseControl`. It resolves the front monitor URL and the first
 * elasticsearch monitor server id, and forwards warning push requests to the static methods of
 * `MainWarningSocketRule`. It also exports a fixed set of tables, one CSV file per table, under
 * `/opt/e-monitor-backup/mybak`. An operation name that matches no branch yields `null`.
 */
package weaver.monitor.rule.common.ui.control;

import cn.hutool.core.text.csv.CsvUtil;
import cn.hutool.core.text.csv.CsvWriter;
import cn.hutool.core.util.CharsetUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import weaver.monitor.bean.JdbcTemplate;
import weaver.monitor.common.ActionType;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.bus.complexOpe.AroundServerAction;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.BaseControl;
import weaver.monitor.rule.common.ui.dashBoardCards.MainWarningSocketRule;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.services.WeiXinService;
import weaver.monitor.util.SpringContextUtil;

/**
 * @description 控制
 */
public class MainControl extends BaseControl {

    private static final Logger LOGGER = Logger.getLogger(MainControl.class);

    /**
     * Each branch returns on its own, so at most one action runs per call, and `body` is read only
     * by the branches that need request fields.
     */
    @Override
    public Object doPost(String operation, HttpServletRequest requestm, HttpServletResponse response, Map<String, Object> body) {

        if ("getUIMonitorUrl.json".equals(operation)) {
            // The configured property wins over discovery: any non-null value, even an empty one,
            // is returned without looking up servers.
            String e10_domain_name = SystemSetting.getRealProperty("e10-domain-name");
            if (e10_domain_name != null) {
                return successed(e10_domain_name);
            }
            String realServerName = "weaver-front-monitor-service";
            try {
                // If name resolution throws, the literal default service name set above is still
                // used for the lookup.
                realServerName = MicroServerManager.getInstance().getFinalServiceName("weaver-front-monitor-service");
            } catch (Exception e) {
                e.printStackTrace();
            }
            List<ServerInfo> serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(realServerName);
            if (serverInfos == null || serverInfos.size() == 0) {
                    return failed("");
            }
            // Only the first matching server is used; a `null` first element ends in `failed("")`
            // rather than an exception.
            if (serverInfos.get(0) != null) {
                String serverUrl = serverInfos.get(0).getServerUrl();
                return successed(serverUrl);
            }
            return failed("");
        } else if ("main_appLog.json".equals(operation)) {

            List<ServerInfo> serverInfos = AroundServerAction.getInstance().getAvailableMonitorServer("elasticsearch");
            if (serverInfos == null || serverInfos.size() == 0) {
                return failed("");
            }
            if (serverInfos.get(0) != null) {
                // Same pattern as the URL lookup, but it returns the server id of the first
                // available elasticsearch monitor server.
                String id = serverInfos.get(0).getId();
                return successed(id);
            }
            return failed("");

        } else if ("createWarningSocket.json".equals(operation)) {
            String targetPage = (String) body.get("targetPage");
            MainWarningSocketRule.addTargetPage(targetPage);
            return successed(true);
        } else if ("checkWarningReciver.json".equals(operation)) {
            return successed(WeiXinService.getInstance().checkReciver());
        } else if ("delayPushOne.json".equals(operation)) {
            // Concatenation turns a missing id into the string "null" instead of passing `null`
            // on.
            String id = body.get("id") + "";
            MainWarningSocketRule.delayPushOne(id);
            return successed(true);
        } else if ("delayPushAll.json".equals(operation)) {
            MainWarningSocketRule.delayPushAll();
            return successed(true);
        } else if ("clearDelayPushCache.json".equals(operation)) {
            MainWarningSocketRule.clearDelayPushCache();
            return successed(true);
        } else if ("testH2DbBak.json".equals(operation)) {
            String backupDbTables = "server_info,server_machine,machine_info,micro_server,merge_module,monitor_version,monitoragent,server_install_task,server_install,around_server,up_script,up_scriptmatch,up_backuprecord,up_sqlfilematch,up_sqlexecutecache,up_package_file,up_sqlfile,up_sqlexclude,up_upgrade_report,up_microserviceversion,up_task,up_process,up_sqlfilerelation,up_sqlfileloginfo,up_ecologyuplist,up_sqlexecutelog,monitor_version_logs,system_node,system_area,system_info,system_node_priority,system_relation";
            // Tables are exported in the order listed, each into its own `<table>.csv`.
            List<String> tables = new ArrayList<>(Arrays.asList(backupDbTables.split(",")));
            JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
            for (String table : tables) {
                // The column names fetched here set both the CSV header and the order of values in
                // every data row.
                List<Map<String, Object>> columnNameMaps = jdbcTemplate.queryForList("SELECT column_name FROM information_schema.columns where table_name=?", table);
                List<String> columnNames = columnNameMaps.stream().map(m -> (String) m.get("column_name")).collect(Collectors.toList());
                // try-with-resources closes the writer even when a query fails, but an exception
                // still ends the loop, so later tables are not exported.
                try (CsvWriter writer = CsvUtil.getWriter(new File("/opt/e-monitor-backup/mybak", table + ".csv").getAbsolutePath(), CharsetUtil.CHARSET_UTF_8)) {
                    writer.write(new String[][]{columnNames.toArray(new String[0])});
                    // Tables with more than 10,000 rows are read in pages; exactly 10,000 rows
                    // still take the single-query path.
                    long count = jdbcTemplate.queryForObject("select count(*) from " + table, Long.class);
                    if (count > 10_000) {
                        // 分页读取，每页 10000 行
                        for (long pointer = 0; pointer < count; pointer += 10_000) {
                            // For 25,000 rows the pointer takes 0, 10,000 and 20,000, giving three
                            // queries; the last one returns 5,000 rows. Ordering by `_ROWID_`
                            // keeps the pages from overlapping.
                            List<Map<String, Object>> data = jdbcTemplate.queryForList("select * from " + table + " order by _ROWID_ limit " + pointer + "," + 10_000);
                            // `String.valueOf` writes the text "null" for an SQL NULL or an absent
                            // key, so null cells are not empty in the CSV.
                            data.forEach(map -> writer.write(columnNames.stream().map(columnName -> String.valueOf(map.get(columnName))).collect(Collectors.toList()).toArray(new String[0])));
                        }
                    } else {
                        List<Map<String, Object>> data = jdbcTemplate.queryForList("select * from " + table);
                        data.forEach(map -> writer.write(columnNames.stream().map(columnName -> String.valueOf(map.get(columnName))).collect(Collectors.toList()).toArray(new String[0])));
                    }
                }
            }
            return successed(true);
        }
        return null;
    }

}
