/*
 * Collects Zookeeper inspection facts from each server the ServerInfoManager reports whose server
 * type is "around_server" and whose name is "zookeeper". For each such server, config() calls five
 * probes in a fixed order. Each probe runs one shell command on that server through ExecShellUtil
 * and turns the output into zero or one StaticConfig, keyed by the machine IP with "-" for server
 * name and file name. The lists are concatenated, so the result is grouped per server in the order
 * version, admin.enableServer, process user, heap line, JAVA_HOME line.
 */
package weaver.monitor.rule.common.serviceInspection.config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.serviceInspection.Config;
import weaver.monitor.rule.common.serviceInspection.inspection.StaticConfig;
import weaver.monitor.rule.common.serviceInspection.util.ExecShellUtil;

public class ZookeeperConfigImpl implements Config {
    /**
     * These paths are appended to the server's install directory, so each starts with a slash; a
     * directory /opt/zk gives /opt/zk/bin/zkEnv.sh.
     */
    private final static String GET_VERSION_CMD = "/bin/zookeeper-server --version";
    private final static String SH_PATH = "/bin/zkEnv.sh";
    private final static String CONF_PATH = "/conf/zoo.cfg";

    @Override
    public String groupName() {
        return "Zookeeper检查";
    }
    @Override
    public List<StaticConfig> config() {
        List<StaticConfig> resultList = new ArrayList<>();
        // A probe with no usable output adds nothing, so a server can contribute fewer than five
        // items, and with no matching servers the list comes back empty.
        for (ServerInfo serverInfo : ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos()) {
            if (serverInfo.getServertype().equals("around_server")) {
                if(serverInfo.getServerName().equals("zookeeper")){
                    resultList.addAll(getVersionNumber(serverInfo));
                    resultList.addAll(loadZookeeperConf(serverInfo)); //执行conf/zoo.cfg上admin.enableServer的值
                    resultList.addAll(loadPidUser(serverInfo)); //zookeeper.pid.user
                    resultList.addAll(loadZookeeperSH(serverInfo)); //export ZK_SERVER_HEAP
                    resultList.addAll(loadZookeeperJavaHome(serverInfo)); //export JAVA_HOME=
                }
            }
        }
        return resultList;
    }


    /**
     * Runs the version command with mark "sh" and keeps a value only when the output is non-empty,
     * has no "No such file or directory" and its first line contains "db version v". That prefix
     * is removed and the rest trimmed, so a first line "db version v1.2" yields "1.2"; later lines
     * are ignored.
     */
    public List<StaticConfig> getVersionNumber(ServerInfo serverInfo){
        List<StaticConfig> resultList = new ArrayList<>();
        String serverDir = serverInfo.getServerDir();
        String cmd = serverDir + GET_VERSION_CMD;
        String mark = "sh";
        String response = ExecShellUtil.execShell(serverInfo,cmd,mark);
        if (null != response && !response.isEmpty() && !response.contains("No such file or directory")) {
            List<String> responseList = Arrays.asList(response.split("\n"));
            if(responseList.get(0).contains("db version v")){
                String version = responseList.get(0).replace("db version v","").trim();
                resultList.add(new StaticConfig(serverInfo.getMachineInfo().getIp(), "-", "-", "zookeeper_version", version));
            }
        }
        return resultList;
    }

    //获取带有ZK_SERVER_HEAP的那行
    public List<StaticConfig> loadZookeeperSH(ServerInfo serverInfo){
        String serverDir = serverInfo.getServerDir();
        List<StaticConfig> resultList = new ArrayList<>();
        // Whatever the grep prints is stored untrimmed as the value, so a match spanning several
        // lines keeps all of them.
        String cmd = "cat " + serverDir +  SH_PATH + " | grep export ZK_SERVER_HEAP=";
        String mark = "cat";
        String response = ExecShellUtil.execShell(serverInfo,cmd,mark);
        if(!StringUtils.isEmpty(response)){
            resultList.add(new StaticConfig(serverInfo.getMachineInfo().getIp(),
                    "-","-","export ZK_SERVER_HEAP",response));
        }
        return resultList;
    }

    //获取带有JAVA_HOME的那行
    public List<StaticConfig> loadZookeeperJavaHome(ServerInfo serverInfo){
        String serverDir = serverInfo.getServerDir();
        List<StaticConfig> resultList = new ArrayList<>();
        // Same shape as loadZookeeperSH but against the JAVA_HOME export, stored under the item
        // name zookeeper.javahome.
        String cmd = "cat " + serverDir +  SH_PATH + " | grep export JAVA_HOME=";
        String mark = "cat";
        String response = ExecShellUtil.execShell(serverInfo,cmd,mark);
        if(!StringUtils.isEmpty(response)){
            resultList.add(new StaticConfig(serverInfo.getMachineInfo().getIp(),
                    "-","-","zookeeper.javahome",response));
        }
        return resultList;
    }

    /**
     * Reads zoo.cfg rather than zkEnv.sh; any line containing admin.enableServer, including a
     * commented-out one, is returned whole as the value.
     */
    public List<StaticConfig> loadZookeeperConf(ServerInfo serverInfo){
        String serverDir = serverInfo.getServerDir();
        List<StaticConfig> resultList = new ArrayList<>();
        String cmd = "cat " + serverDir +  CONF_PATH + " | grep admin.enableServer";
        String mark = "cat";
        String response = ExecShellUtil.execShell(serverInfo,cmd,mark);
        if(!StringUtils.isEmpty(response)){
            resultList.add(new StaticConfig(serverInfo.getMachineInfo().getIp(),
                    "-","-","admin.enableServer",response));
        }
        return resultList;
    }

    public List<StaticConfig> loadPidUser(ServerInfo serverInfo){
        List<StaticConfig> resultList = new ArrayList<>();
        // "user=" with an empty header suppresses the ps header line, so the output is only the
        // owning user name, trimmed before storing; the pid comes from the ServerInfo record, not
        // from the server.
        String cmd = "ps -o user= -p " + serverInfo.getPid();
        String mark = "ps";
        String response = ExecShellUtil.execShell(serverInfo,cmd,mark);
        if(!StringUtils.isEmpty(response)){
            resultList.add(new StaticConfig(serverInfo.getMachineInfo().getIp(),
                    "-","-","zookeeper.pid.user",response.trim()));
        }
        return resultList;
    }

}
