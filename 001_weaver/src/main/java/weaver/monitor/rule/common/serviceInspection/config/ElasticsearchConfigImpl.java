/*
 * Collects configuration values of a fixed set of microservices for inspection. It resolves the
 * role of user 1 and asks ServerInfoManager for one page of E10_MICRO servers whose names are in
 * needCheckProp. For each server it either greps the local properties files for the ProjectService
 * rule items or, for other server types, reads the matching Nacos data ID and keeps the items it
 * finds. Both paths yield StaticConfig records tagged with the server. Any failure is logged and
 * the list gathered so far is returned.
 */
package weaver.monitor.rule.common.serviceInspection.config;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.MonitorUserRole;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.mapper.MonitorUserRoleMapper;
import weaver.monitor.rule.common.serviceInspection.Config;
import weaver.monitor.rule.common.serviceInspection.enums.ConfigRules;
import weaver.monitor.rule.common.serviceInspection.inspection.StaticConfig;
import weaver.monitor.rule.common.serviceInspection.util.ConfigPraseUtil;
import weaver.monitor.rule.common.serviceInspection.util.ExecShellUtil;
import weaver.monitor.rule.common.ui.util.NacosUtil;
import weaver.monitor.util.SpringContextUtil;

/**
 * 校验服务配置 针对nacos和e10微服务的配置类
 * 进行配置的读取
 *
 */
public class ElasticsearchConfigImpl implements Config {
    private static final Logger log = LoggerFactory.getLogger(ElasticsearchConfigImpl.class);
    /**
     * Service names used as the name filter of the server page query; the static block fills it
     * once and all instances share it.
     */
    private static List<String> needCheckProp = new ArrayList<>();
    /**
     * Resolved from the Spring context when each instance is constructed, so the context must be
     * running before this class is created.
     */
    private MonitorUserRoleMapper monitorUserRoleMapper = SpringContextUtil.getBean(MonitorUserRoleMapper.class);

    static {
        needCheckProp.add("weaver-elog-service");
        needCheckProp.add("weaver-esearch-analysis-service");
        needCheckProp.add("weaver-esearch-data-service");
        needCheckProp.add("weaver-esearch-search-service");
        needCheckProp.add("weaver-workflow-core-service");
    }

    // config 文件所在目录
    public static final String CONFIG_PATH = "webapps/ROOT/WEB-INF/classes/weaver/config";

    @Override
    public String groupName() {
        return null;
    }

    /**
     * cmd grep -r xxxxx
     */
    @Override
    public List<StaticConfig> config() {
        ServerInfoManager manager = ServerInfoManager.getInstance(ActionType.OTHER);
        // Only page 1 with 10 records is requested, so at most ten servers are inspected per call.
        Page<ServerInfo> page = new Page<>(1, 10);
        QueryWrapper<MonitorUserRole> query = new QueryWrapper<>();
        query.eq("user_id", 1);
        // Scopes the server query by the role of user id 1. If no row exists, getRoleId below
        // throws inside the try, the error is logged and an empty list is returned. More than one
        // row makes selectOne throw outside the try.
        MonitorUserRole monitorUserRole = monitorUserRoleMapper.selectOne(query);

        List<StaticConfig> resultList = new ArrayList<>();
        List<String> items = ConfigRules.getItemsByGroupName("ProjectService");
        // cmd 检查内容整合
        StringJoiner joiner = new StringJoiner("\\|", " '", "' ");
        items.forEach(joiner::add);
        try {
            IPage<ServerInfo> serverInfoIPage = manager.getByTypeAndKeywordAndStatusForPage(page, "E10_MICRO", null, needCheckProp, null, null, monitorUserRole.getRoleId(), null);
            List<ServerInfo> serverInfoList = serverInfoIPage.getRecords();
            for (ServerInfo serverInfo : serverInfoList) {
                if (serverInfo.getServertype().equals("E10_MICRO")) {
                    String response = null;
                    // Recursively searches only *.properties files under the server's
                    // weaver/config directory; grep -r prefixes each hit with its file path for
                    // ConfigPraseUtil to parse.
                    String cmd = " grep -r " + joiner.toString() + " " + serverInfo.getServerDir() + File.separator + CONFIG_PATH + " --include '*.properties'";
                    String mark = "grep_r" + serverInfo.getServerDir() + File.separator + CONFIG_PATH;
                    response = ExecShellUtil.execShell(serverInfo, cmd, mark);
                    resultList.addAll(ConfigPraseUtil.praseConfigItems(serverInfo, response));
                } else {
                    // 获取nacos数据根据 Data ID
                    Map<String, Object> nacosMap = NacosUtil.getAllConfigByDataId(serverInfo.getServerName() + ".properties");
                    resultList.addAll(trans(serverInfo, serverInfo.getServerName() + ".properties", items, nacosMap));
                }
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        return resultList;
    }

    /**
     * 转换校验数据
     **/
    private List<StaticConfig> trans(ServerInfo serverInfo, String dataid, List<String> items, Map<String, Object> map) {
        List<StaticConfig> resultList = new ArrayList<>();
        for (String i : items) {
            if (map.containsKey(i)) {
                StaticConfig sc = new StaticConfig(serverInfo.getMachineInfo().getIp(), serverInfo.getServerName(), dataid, i, map.get(i).toString());
                resultList.add(sc);

            } else if (map.containsValue(i)) {
                map.entrySet().stream()
                        .filter(m -> "org.apache.ibatis.logging.stdout.StdOutImpl".equals(m.getValue()))
                        .forEach(m -> {
                            StaticConfig sc = new StaticConfig(serverInfo.getMachineInfo().getIp(), serverInfo.getServerName(), dataid, m.getKey(), i);
                            resultList.add(sc);
                        });
            }
        }
        return resultList;
    }

}
