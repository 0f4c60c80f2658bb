/*
 * Collects the weaver-config items from each E10_MICRO server's local properties directory, but
 * only when NacosService reports stand-alone mode; otherwise it returns an empty list. One
 * recursive grep per server searches every .properties file under CONFIG_PATH for all item names
 * at once, and ConfigPraseUtil turns the raw output into StaticConfig rows.
 */
package weaver.monitor.rule.common.serviceInspection.config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.serviceInspection.Config;
import weaver.monitor.rule.common.serviceInspection.enums.ConfigRules;
import weaver.monitor.rule.common.serviceInspection.inspection.StaticConfig;
import weaver.monitor.rule.common.serviceInspection.util.ConfigPraseUtil;
import weaver.monitor.rule.common.serviceInspection.util.ExecShellUtil;
import weaver.monitor.rule.common.ui.services.NacosService;

/**
 * 来自weaver.config文件夹的单体本地配置信息捕获和巡检
 */
public class LocalConfigImpl implements Config {

    /**
     * Relative to each server's directory.
     */
    public static final String CONFIG_PATH = "webapps/ROOT/WEB-INF/classes/weaver/config";

    @Override
    public String groupName() {
        return "单体本地配置";
    }

    @Override
    public List<StaticConfig> config() {
        List<StaticConfig> resultList = new ArrayList<>();

        /*
         * 仅单体部署时加载本地配置
         */
        new NacosService();
        // When not stand-alone, the method returns before any shell command runs.
        if (!new NacosService().isStandAlone()){
            return resultList;
        }

        List<String> list = ConfigRules.getItemsByGroupName("weaver-config");

        // For the items a and b this gives " 'a\|b' ". Unlike the JVM query, dashes are not
        // escaped here.
        StringJoiner joiner = new StringJoiner("\\|", " '", "' ");
        list.forEach(joiner::add);

        for (ServerInfo serverInfo : ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos()) {
            if (serverInfo.getServertype().equals("E10_MICRO")) {

                //当前执行的shell命令
                String cmd = null;

                //shell脚本返回结果存储
                String response = null;

                // 拼装命令
                cmd = " grep -r " + joiner.toString() + " " + serverInfo.getServerDir() + File.separator + CONFIG_PATH + " --include '*.properties'";

                // The mark includes the searched directory, so it differs for each server
                // directory.
                String mark = "grep_r" + serverInfo.getServerDir() + File.separator + CONFIG_PATH;

                response = ExecShellUtil.execShell(serverInfo, cmd, mark);

                // The parser gets the raw recursive grep output, in which each line is prefixed
                // with the file it came from.
                List<StaticConfig> singleResult = ConfigPraseUtil.praseConfigItems(serverInfo, response);
                resultList.addAll(singleResult);
            }
        }

        return resultList;
    }

}
