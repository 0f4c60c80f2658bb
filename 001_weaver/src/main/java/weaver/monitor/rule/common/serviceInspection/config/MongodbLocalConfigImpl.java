/*
 * Collects MongoDB inspection items for the "mongodb检查" group. config() walks every server known
 * to ServerInfoManager, and for each around_server named mongodb it appends the version item from
 * getVersionNumber and then the wiredTigerCacheSizeGB item from loadMongodbConf. Both helpers
 * build a shell command under the server's directory, pass it to ExecShellUtil.execShell, and turn
 * the returned text into StaticConfig entries keyed by the machine IP.
 */
package weaver.monitor.rule.common.serviceInspection.config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.serviceInspection.Config;
import weaver.monitor.rule.common.serviceInspection.inspection.StaticConfig;
import weaver.monitor.rule.common.serviceInspection.util.DataConvertUtil;
import weaver.monitor.rule.common.serviceInspection.util.ExecShellUtil;

/**
 * mongodb 数据库本机配置检查
 */
public class MongodbLocalConfigImpl implements Config {

    /**
     * Appended to the server directory, so a directory of /opt/mongo gives /opt/mongo/bin/mongod
     * --version.
     */
    private static final String GET_VERSION_CMD = "/bin/mongod --version";
    private static final String CONF_PATH = "/conf/mongodb.conf";

    @Override
    public String groupName() {
        return "mongodb检查";
    }

    @Override
    public List<StaticConfig> config() {
        List<StaticConfig> resultList= new ArrayList<>();
        Collection<ServerInfo> allServerInfos = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();
        for (ServerInfo serverInfo : allServerInfos) {
            if(serverInfo.getServertype().equals("around_server")
                    && serverInfo.getServerName().equals("mongodb")){
                //检查mongodb版本
                resultList.addAll(getVersionNumber(serverInfo));
                //加载mongodb配置
                resultList.addAll(loadMongodbConf(serverInfo));
            }
        }

        return resultList;
    }

    public List<StaticConfig> getVersionNumber(ServerInfo serverInfo){
        List<StaticConfig> resultList = new ArrayList<>();
        String serverDir = serverInfo.getServerDir();
        String cmd =  serverDir + GET_VERSION_CMD;
        String mark = "sh";
        String response = ExecShellUtil.execShell(serverInfo, cmd, mark);
        // No output, or output reporting that the path does not exist, yields an empty list rather
        // than an item.
        if(response == null
                || response.isEmpty()
                || response.contains("No such file or directory")){
            return resultList;
        }

        List<String> responseList = Arrays.asList(response.split("\n"));
        //db version v3.6.3
        if(responseList.get(0).contains("db version v")){
            String version = responseList.get(0).replace("db version v", "").trim();
            resultList.add(new StaticConfig(serverInfo.getMachineInfo().getIp(),
                    "-",
                    "-",
                    "mongodb_version",
                    version));
        }

        return resultList;

    }

    public List<StaticConfig> loadMongodbConf(ServerInfo serverInfo){
        String serverDir = serverInfo.getServerDir();
        List<StaticConfig> resultList = new ArrayList<>();
        String cmd = "cat " + serverDir + CONF_PATH;
        String mark = "cat";
        String response = ExecShellUtil.execShell(serverInfo, cmd, mark);

        // An empty read adds nothing. Otherwise exactly one item is added, and a key absent from
        // the parsed map gives a null value.
        if(!StringUtils.isEmpty(response)){
            Map<String, String> mongodbConfs = DataConvertUtil.
                    stringToMap(response, "\n", "=");
            resultList.add(
                    new StaticConfig(
                            serverInfo.getMachineInfo().getIp(),
                            "-",
                            "-",
                            "wiredTigerCacheSizeGB",
                            mongodbConfs.get("wiredTigerCacheSizeGB")));
        }
        return resultList;
    }
}
