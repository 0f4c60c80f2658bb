/*
 * Raises a high-level warning when a flagged server running the weaver-secondev-service is found.
 * Outside container deployments, getData walks the servers matched by that service name, skips
 * those whose display name holds the "【" marker, and looks up the key "sec_" plus the server IP in
 * the secondev_config table through getValueByKey. The first server whose stored value is exactly
 * "y" produces a single WarnRawData. Its message says that illegal files exist on that server and
 * names the maintenance page that lists them. Otherwise the result is null.
 */
package weaver.monitor.rule.common.dfault.warn;

import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.common.ActionType;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.ServerShowNameManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.MonitorDataSource;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.warn.WarnLevel;
import weaver.monitor.rule.common.warn.entity.WarnRawData;
import weaver.monitor.rule.common.warn.entity.WarnRawDataList;
import weaver.monitor.util.ContainerUtil;
import weaver.monitor.util.SpringContextUtil;

public class SecServerFileWarning implements WarnData {

    /**
     * Unlike the Redis checks, this field is per instance and holds Spring's own JdbcTemplate.
     */
    private JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    private Logger logger = Logger.getLogger(SecServerFileWarning.class);

    @Override
    public WarnRawDataList getData(MonitorDataSource monitorDataSource, Map<String, Object> ruleArgsMap) {

        boolean containerDeploy = ContainerUtil.isContainerDeploy();
        // Container deployments skip the check entirely.
        if(containerDeploy){
            return null;
        }
        logger.info(">>>>>SecServerFileWarning start");
        // The lookup may return servers whose name only includes the service name, so the loop
        // below keeps exact matches only.
        List<ServerInfo> restartServer = ServerInfoManager.getInstance(ActionType.UPGRADE).getServerInfoByServerNameOrServerInclude("weaver-secondev-service");
        for(ServerInfo serverInfo : restartServer){
            if(!"weaver-secondev-service".equals(serverInfo.getServerName())){
                continue;
            }
            String serverShowName = ServerShowNameManager.getServerShowName(serverInfo.getId(), serverInfo.getServerName());
            if(serverShowName.contains("【")){
                continue;
            }
            String ip = serverInfo.getMachineInfo().getIp();

            String valueByKey = getValueByKey("sec_" + ip);
            logger.info(">>>>>SecServerFileWarning " + valueByKey);
            // Only the exact lowercase "y" triggers; an empty string from a missing key, "Y" or
            // any other value does not.
            if("y".equals(valueByKey)){
                WarnRawDataList rs = WarnRawDataList.newWarnRawDataList();
                // The warning carries the IP, HIGH level and a message built from the server name
                // and IP.
                WarnRawData build = WarnRawData.builder().ip(ip).warnLevel(WarnLevel.HIGH).data(serverInfo.getServerName()+"在" +ip + " 服务器上存在非法文件，请到【日常维护】>【系统&配置】>【业务服务非标准文件检测】查看详情，对非法文件进行处理").build();
                rs.addData(build);
                // Returns on the first flagged server, so one call reports at most one server.
                return rs;
            }

        }
        return null;
    }
    /**
     * Returns the first datavalue stored under the key, or an empty string when there is none. A
     * null datavalue comes back as the text "null" through String.valueOf.
     */
    public String getValueByKey(String key){
        String sql = "select datavalue from secondev_config where datakey = ?";
        List<String> list = jdbcTemplate.queryForList(sql, String.class, key);
        if (list != null && list.size() > 0) {
            return String.valueOf(list.get(0));
        }
        return "";
    }
}
