/*
 * Builds one config-listening warning from the stored core config file change logs. The
 * constructor sets up the shared CoreConfigWarningCommonCache, and getData reads it. getData stops
 * with null on a new container deployment or when no listener config is cached. Otherwise it reads
 * every log row with a non-empty change type and concatenates a line for each DELETE and ADD row
 * into one text. Blank text gives null.
 */
package weaver.monitor.rule.common.dfault.warn;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.cache.CoreConfigWarningCommonCache;
import weaver.monitor.rule.common.entity.MonitorDataSource;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.listening.ServerCoreConfigFileLog;
import weaver.monitor.rule.common.mapper.ServerCoreConfigLogMapper;
import weaver.monitor.rule.common.warn.entity.WarnRawDataList;
import weaver.monitor.util.ContainerUtil;
import weaver.monitor.util.SpringContextUtil;

/**
 * 配置监听告警信息
 */
public class CoreConfigWarning implements WarnData {

    /**
     * The mapper is looked up from the Spring context when the instance is built, so the context
     * must already be running at that point.
     */
    private ServerCoreConfigLogMapper serverCoreConfigLogMapper = SpringContextUtil.getBean(ServerCoreConfigLogMapper.class);

    public CoreConfigWarning() {
        // Cache setup runs here so it is done before any getData call checks configListenerConfig.
        CoreConfigWarningCommonCache.init();
    }

    @Override
    public WarnRawDataList getData(MonitorDataSource monitorDataSource, Map<String, Object> conditions) {
        if (ContainerUtil.isNewContainerDeploy())
            return null;

        if (CoreConfigWarningCommonCache.configListenerConfig.size() == 0) {
            return null;
        }
        // conditions must hold a SERVERID string that matches at least one server; otherwise
        // get(0) throws.
        ServerInfo serverInfo = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID((String) conditions.get("SERVERID")).get(0);
        // The only filter is the non-empty change type, so rows for every file and time are read
        // on each call.
        List<ServerCoreConfigFileLog> serverCoreConfigFileLogs = serverCoreConfigLogMapper.selectList(new LambdaQueryWrapper<ServerCoreConfigFileLog>()
                .ne(ServerCoreConfigFileLog::getChangeType, "")
        );
        StringBuilder stringBuilder = new StringBuilder();
        for (ServerCoreConfigFileLog serverCoreConfigFileLog : serverCoreConfigFileLogs) {
            // Rows of any other change type add nothing. For example, a DELETE row for /a with
            // contents k=1 appends "/a不存在k=1", and pieces are joined with no separator.
            if (serverCoreConfigFileLog.getChangeType().equals("DELETE")) {
                stringBuilder.append(serverCoreConfigFileLog.getFilePath() + "不存在" + serverCoreConfigFileLog.getChangeContents());
            } else if (serverCoreConfigFileLog.getChangeType().equals("ADD")) {
                stringBuilder.append(serverCoreConfigFileLog.getFilePath() + "存在多余内容" + serverCoreConfigFileLog.getChangeContents());
            }
        }
        // Null rather than an empty list when no DELETE or ADD row contributed.
        return StringUtils.isBlank(stringBuilder.toString()) ? null : WarnRawDataList.newWarnRawDataList(stringBuilder.toString());
    }


}
