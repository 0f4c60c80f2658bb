/*
 * Decides whether the Nacos address is consistent across the deployment. It collects the address
 * from the first registered "nacos" around-server record and the config-center address that each
 * E10_MICRO service passes in its JVM arguments, and reports a conflict when more than one
 * distinct value appears. The last run's entries stay in a shared static list readable through
 * getAlarmCheckResults, and a static switch set by close and open lets callers disable the check.
 * All members are static, so this state is shared across the whole process.
 */
package weaver.monitor.rule.common.serviceInspection.otherInspection.nacos;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import weaver.monitor.common.ActionType;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.middleware.MiddlewareContext;
import weaver.monitor.rule.common.serviceInspection.inspection.AlarmCheckResult;
import weaver.monitor.rule.common.ui.manage.AroundServerManager;
import weaver.monitor.rule.common.ui.services.NacosService;
import weaver.monitor.rule.common.util.ContainerUtil;
import weaver.monitor.rule.common.util.StringUtils;

public class NacosIpPortCheck4Alarm {

    private static final Logger logger = Logger.getLogger(NacosIpPortCheck4Alarm.class);
    /**
     * The list is rebuilt on each run that gets past the early exits; a run that exits early
     * leaves the previous run's entries in place.
     */
    private static List<AlarmCheckResult> alarmCheckResults = new ArrayList<>();
    private static boolean openCheck = true;

    /**
     * Returns false only when the collected addresses differ. Container deployments, a closed
     * switch, standalone Nacos, Windows hosts and any exception all yield true.
     */
    public static boolean checkNacosIpPort() {
        if(ContainerUtil.isContainerDeploy()) return true;
        if(!openCheck) return true;
        boolean standAlone = NacosService.isStandAlone();
        if (standAlone) {
            return true;
        }
        try{
            //If Windows, return true
            Properties props=System.getProperties();
            String osName = props.getProperty("os.name");
            if (osName.toLowerCase().startsWith("windows")){
                return true;
            }

            alarmCheckResults.clear();

            Set<String> nacosIpPorts = new HashSet<String>();
            //正确地
            List<Map<String, Object>> nacosDatas = AroundServerManager.getInstance().queryByType("nacos");
            // Only the first nacos record is used. With none, only the services' own values are
            // compared with each other.
            if(!nacosDatas.isEmpty()){
                Map<String, Object> nacosConfig = nacosDatas.get(0);
                String nacosIpPort = nacosConfig.get("ip") + ":" + nacosConfig.get("port");
                // Brackets and surrounding spaces are removed so the reference value has the same
                // shape as the cleaned service values.
                nacosIpPort = nacosIpPort.replace("[", "").replace("]", "").trim();
                nacosIpPorts.add(nacosIpPort);
                alarmCheckResults.add(new AlarmCheckResult("nacos", "", nacosIpPort));
            }


            List<ServerInfo> allServerInfos = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();

            for(ServerInfo serverInfo: allServerInfos){
                if(serverInfo.getServertype().equals("E10_MICRO")){   //Only Check E10_MICRO
                    String nacosIpPort = getServerNacosIpPortConfig(serverInfo);
                    // Services without the JVM setting are skipped, so they never count as a
                    // distinct address.
                    if(StringUtils.isBlank(nacosIpPort)) continue;
                    nacosIpPorts.add(nacosIpPort);
                    alarmCheckResults.add(new AlarmCheckResult(serverInfo.getServerName(), serverInfo.getIpPortServer(), nacosIpPort));
                }
            }

            // The set removes duplicates. With "h1:8848" from the record and "h1:8848" and
            // "h2:8848" from services, the size is 2 and the check fails.
            if(nacosIpPorts.size() > 1) return false;
            
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return true;
        }
        return true;
    }


    /**
     * Returns the shared list itself, so its contents change on the next run.
     */
    public static List<AlarmCheckResult> getAlarmCheckResults(){
        return alarmCheckResults;
    }


    public static void close(){
        openCheck = false;
    }

    public static void open(){
        openCheck = true;
    }
    public static boolean get(){
        return openCheck;
    }

    public static String getServerNacosIpPortConfig(ServerInfo serverInfo) {
        String serverNacosIpPortConfig  = "";

        //env Config
        String serverIp = serverInfo.getMachineInfo().getIp();
        String serverName = serverInfo.getServerName();
        serverNacosIpPortConfig = MiddlewareContext.getServerJvm(serverIp, serverName, "-Dweaver.framework.configcenter.address");
        // Strips the property key and the brackets, leaving only host:port.
        if(StringUtils.isNotBlank(serverNacosIpPortConfig)){
            // 例如:  [:-Dweaver.framework.configcenter.address=172.26.226.157:31975]
            serverNacosIpPortConfig = serverNacosIpPortConfig.replace("-Dweaver.framework.configcenter.address=", "").replace("]","").replace("[","").trim();
        }

        return serverNacosIpPortConfig;
    }
}
