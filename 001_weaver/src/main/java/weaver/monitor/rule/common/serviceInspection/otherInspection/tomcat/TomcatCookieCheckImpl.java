/*
 * Reports the className attribute of the CookieProcessor element in each Tomcat service's
 * conf/context.xml. Like the other Tomcat checks, it runs only when
 * PlatformConfigHelper.isServicesTomcat() is true. It covers E10_MICRO services other than the
 * gateway, IM and open-gateway ones. On the master node it reads the file locally with XmlUtil.
 * Elsewhere it posts one getTomcatXmlAttribute request to the robot on the service's IP. Each
 * result is a StaticConfig keyed "CookieProcessorClassName" under (ip, service name, "-").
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
 * tomcat CookieProcessor配置检查
 *
 */
public class TomcatCookieCheckImpl implements Config {

    @Override
    public String groupName() {
        return "Tomcat Cookie配置检查";
    }

    @Override
    public List<StaticConfig> config() {
        List<StaticConfig> resultList = new ArrayList<>();
        if (PlatformConfigHelper.isServicesTomcat()) {
            for (ServerInfo serverInfo : ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos()) {
                // A service passes only if its type is E10_MICRO and its name matches none of the
                // three excluded names.
                if (serverInfo.getServertype().equals("E10_MICRO") && !"weaver-gateway".equals(serverInfo.getServerName()) &&
                        !"weaver-im".equals(serverInfo.getServerName()) && !"weaver-open-gateway".equals(serverInfo.getServerName())) {
                    String machineName = serverInfo.getMachineInfo().getMachineName();
                    // tomcat 安装目录
                    String tomcatHome = serverInfo.getServerDir();
                    // context.xml 路径
                    String contextXmlPath = tomcatHome.concat("/conf/context.xml");
                    // A machine name containing the master-node marker selects a direct file read
                    // instead of a remote call.
                    if(machineName.contains("运维平台主节点")){
                        File contextXmlFile=new File(contextXmlPath);
                        // A missing context.xml yields no row for this service, and the service is
                        // still skipped for remote lookup.
                        if(contextXmlFile.exists()){
                            // 获取CookieProcessor节点的className属性值
                            String CookieProcessorClassName = XmlUtil.getAttribute(contextXmlPath, "CookieProcessor", "className");
                            resultList.add(new StaticConfig(serverInfo.getMachineInfo().getIp(), serverInfo.getServerName(), "-", "CookieProcessorClassName", CookieProcessorClassName));
                        }
                        continue;
                    }
                    // The robot receives the file path, the attribute name and the tag name,
                    // matching the local getAttribute arguments.
                    Map<String, Object> paramMap = new HashMap<>();
                    paramMap.put("contextXmlPath", contextXmlPath);
                    paramMap.put("attributeName", "className");
                    paramMap.put("tagName", "CookieProcessor");
                    // The numeric arguments evaluate to 600000 and 5000.
                    String robotResponse=HttpClient.doPostSecurityByIp("getTomcatXmlAttribute","e-monitor-robot-server",serverInfo.getMachineInfo().getIp(),paramMap,10*60*1000,5*1000);
                    // A blank response adds nothing. Any parsed response adds exactly one row: it
                    // holds the data field on the success message, or an empty string otherwise.
                    if(StringUtils.isNotBlank(robotResponse)){
                        JSONObject jsonObject = JSON.parseObject(robotResponse);
                        String msg = jsonObject.getString("msg");
                        if("获取成功".equals(msg)){
                            resultList.add(new StaticConfig(serverInfo.getMachineInfo().getIp(), serverInfo.getServerName(), "-", "CookieProcessorClassName", jsonObject.getString("data")));
                        }else{
                            resultList.add(new StaticConfig(serverInfo.getMachineInfo().getIp(), serverInfo.getServerName(), "-", "CookieProcessorClassName", ""));
                        }
                    }
                }
            }
        }
        return resultList;
    }
}
