/*
 * Reports the maxPostSize attribute of the Connector element in each Tomcat service's
 * conf/server.xml. It applies to the same Tomcat-only, E10_MICRO, non-gateway services as the
 * other Tomcat checks. On the master node XmlUtil reads the file directly. Elsewhere a
 * getTomcatXmlAttribute request goes to the robot at the service's IP. Each value is stored under
 * "tomcatMaxPostSize" with (ip, service name, "-").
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
 * tomcat maxPostSize配置 （设置最大上传大小）
 *
 */
public class TomcatMaxPostSizeCheckImpl implements Config {

    @Override
    public String groupName() {
        return "Tomcat上传文件大小限制检查";
    }

    @Override
    public List<StaticConfig> config() {
        List<StaticConfig> resultList = new ArrayList<>();
        if (PlatformConfigHelper.isServicesTomcat()) {
            for (ServerInfo serverInfo : ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos()) {
                // Services named weaver-gateway, weaver-im or weaver-open-gateway are excluded.
                if (serverInfo.getServertype().equals("E10_MICRO") && !"weaver-gateway".equals(serverInfo.getServerName()) &&
                        !"weaver-im".equals(serverInfo.getServerName()) && !"weaver-open-gateway".equals(serverInfo.getServerName())) {
                    String machineName = serverInfo.getMachineInfo().getMachineName();
                    // tomcat 安装目录
                    String tomcatHome = serverInfo.getServerDir();
                    // server.xml 路径
                    String serverXmlPath = tomcatHome.concat("/conf/server.xml");
                    if(machineName.contains("运维平台主节点")){
                        File serverXmlFile=new File(serverXmlPath);
                        // The local read happens only if server.xml exists. With no file, no row
                        // is added and the continue still skips the remote call.
                        if(serverXmlFile.exists()){
                            // 获取Connector节点的maxPostSize属性值
                            String maxPostSize = XmlUtil.getAttribute(serverXmlPath, "Connector", "maxPostSize");
                            resultList.add(new StaticConfig(serverInfo.getMachineInfo().getIp(), serverInfo.getServerName(), "-", "tomcatMaxPostSize", maxPostSize));
                        }
                        continue;
                    }
                    Map<String, Object> paramMap = new HashMap<>();
                    // The robot parameter is named contextXmlPath but carries the server.xml path
                    // here. The robot reads whichever file this key names.
                    paramMap.put("contextXmlPath", serverXmlPath);
                    paramMap.put("attributeName", "maxPostSize");
                    paramMap.put("tagName", "Connector");
                    // The numeric arguments evaluate to 600000 and 5000.
                    String robotResponse=HttpClient.doPostSecurityByIp("getTomcatXmlAttribute","e-monitor-robot-server",serverInfo.getMachineInfo().getIp(),paramMap,10*60*1000,5*1000);
                    // A blank response adds no row. A parsed response adds the data field on
                    // success, or an empty string on any other msg.
                    if(StringUtils.isNotBlank(robotResponse)){
                        JSONObject jsonObject = JSON.parseObject(robotResponse);
                        String msg = jsonObject.getString("msg");
                        if("获取成功".equals(msg)){
                            resultList.add(new StaticConfig(serverInfo.getMachineInfo().getIp(), serverInfo.getServerName(), "-", "tomcatMaxPostSize", jsonObject.getString("data")));
                        }else{
                            resultList.add(new StaticConfig(serverInfo.getMachineInfo().getIp(), serverInfo.getServerName(), "-", "tomcatMaxPostSize", ""));
                        }
                    }
                }
            }
        }
        return resultList;
    }
}
