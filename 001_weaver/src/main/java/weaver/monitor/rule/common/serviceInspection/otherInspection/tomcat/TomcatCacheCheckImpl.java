/*
 * Reports the cachingAllowed and cacheMaxSize attributes of the Resources element in each Tomcat
 * service's conf/context.xml. The check runs only when PlatformConfigHelper.isServicesTomcat() is
 * true. It covers E10_MICRO services except three gateway and IM service names. On the platform's
 * master node the file is read directly with XmlUtil. On any other host a getTomcatXmlAttribute
 * request is posted, once per attribute, to the robot at that host's IP, and the reply becomes a
 * row. Every row is (ip, service name, "-", attribute key, value).
 */
package weaver.monitor.rule.common.serviceInspection.otherInspection.tomcat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.common.ActionType;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.serviceInspection.Config;
import weaver.monitor.rule.common.serviceInspection.inspection.StaticConfig;
import weaver.monitor.rule.common.serviceInspection.util.XmlUtil;

/**
 * tomcat cacheMaxSize和cachingAllowed配置检查
 *
 */
public class TomcatCacheCheckImpl implements Config {

    @Override
    public String groupName() {
        return "Tomcat缓存配置检查";
    }

    @Override
    public List<StaticConfig> config() {
        List<StaticConfig> resultList = new ArrayList<>();
        // When services are not Tomcat-based, the empty list is returned.
        if (PlatformConfigHelper.isServicesTomcat()) {
            for (ServerInfo serverInfo : ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos()) {
                // The gateway, IM and open-gateway services are skipped by name. The equals calls
                // are written constant-first, so a null server name simply passes this test.
                if (serverInfo.getServertype().equals("E10_MICRO") && !"weaver-gateway".equals(serverInfo.getServerName()) &&
                        !"weaver-im".equals(serverInfo.getServerName()) && !"weaver-open-gateway".equals(serverInfo.getServerName())) {
                    String machineName = serverInfo.getMachineInfo().getMachineName();
                    // tomcat 安装目录
                    String tomcatHome = serverInfo.getServerDir();
                    // context.xml 路径
                    String contextXmlPath = tomcatHome.concat("/conf/context.xml");
                    // 运维平台主节点使用Java获取context.xml相关配置
                    if(machineName.contains("运维平台主节点")){
                        File contextXmlFile=new File(contextXmlPath);
                        // If the file is absent, no row is added for this service. Either way, the
                        // continue below keeps it off the remote path.
                        if(contextXmlFile.exists()){
                            // 获取Resources节点的cachingAllowed属性值
                            String cachingAllowed = XmlUtil.getAttribute(contextXmlPath, "Resources", "cachingAllowed");
                            // 获取Resources节点的cacheMaxSize属性值
                            String cacheMaxSize = XmlUtil.getAttribute(contextXmlPath, "Resources", "cacheMaxSize");
                            resultList.add(new StaticConfig(serverInfo.getMachineInfo().getIp(), serverInfo.getServerName(), "-", "cachingAllowed", cachingAllowed));
                            resultList.add(new StaticConfig(serverInfo.getMachineInfo().getIp(), serverInfo.getServerName(), "-", "cacheMaxSize", cacheMaxSize));
                        }
                        // The continue means a master-node service never goes through the HTTP
                        // branch.
                        continue;
                    }
                    // The tag and attribute names sent here mirror the arguments used in the local
                    // XmlUtil.getAttribute call above.
                    Map<String, Object> paramMap = new HashMap<>();
                    paramMap.put("contextXmlPath", contextXmlPath);
                    paramMap.put("attributeName", "cachingAllowed");
                    paramMap.put("tagName", "Resources");
                    // The two numeric arguments evaluate to 600000 and 5000.
                    String robotResponse=HttpClient.doPostSecurityByIp("getTomcatXmlAttribute","e-monitor-robot-server",serverInfo.getMachineInfo().getIp(),paramMap,10*60*1000,5*1000);
                    // A blank response adds no row. A response whose msg is anything other than
                    // the success text adds a row with an empty value, so readers can tell an
                    // unreachable robot from a failed read.
                    if(StringUtils.isNotBlank(robotResponse)){
                        JSONObject jsonObject = JSON.parseObject(robotResponse);
                        String msg = jsonObject.getString("msg");
                        if("获取成功".equals(msg)){
                            resultList.add(new StaticConfig(serverInfo.getMachineInfo().getIp(), serverInfo.getServerName(), "-", "cachingAllowed", jsonObject.getString("data")));
                        }else{
                            resultList.add(new StaticConfig(serverInfo.getMachineInfo().getIp(), serverInfo.getServerName(), "-", "cachingAllowed", ""));
                        }
                    }
                    // The same map is cleared and refilled, so the second request carries only the
                    // cacheMaxSize parameters.
                    paramMap.clear();
                    paramMap.put("contextXmlPath", contextXmlPath);
                    paramMap.put("attributeName", "cacheMaxSize");
                    paramMap.put("tagName", "Resources");
                    // The second request has the same shape, except for the attribute name and a
                    // different service-name argument.
                    robotResponse=HttpClient.doPostSecurityByIp("getTomcatXmlAttribute","e-monitor-robot-e10",serverInfo.getMachineInfo().getIp(),paramMap,10*60*1000,5*1000);
                    if(StringUtils.isNotBlank(robotResponse)){
                        JSONObject jsonObject = JSON.parseObject(robotResponse);
                        String msg = jsonObject.getString("msg");
                        if("获取成功".equals(msg)){
                            resultList.add(new StaticConfig(serverInfo.getMachineInfo().getIp(), serverInfo.getServerName(), "-", "cacheMaxSize", jsonObject.getString("data")));
                        }else{
                            resultList.add(new StaticConfig(serverInfo.getMachineInfo().getIp(), serverInfo.getServerName(), "-", "cacheMaxSize", ""));
                        }
                    }
                }
            }
        }
        return resultList;
    }
}
