/*
 * Reports the shutdown port of Tomcat's Server element in each service's conf/server.xml, looking
 * only for the element whose shutdown attribute equals "SHUTDOWN". It applies to E10_MICRO
 * services, except the three gateway and IM names, when PlatformConfigHelper.isServicesTomcat() is
 * true. On the master node, XmlUtil.getTag finds the element locally and its port attribute is
 * stored. On other hosts a getTomcatXmlTag request, which also carries the expected attribute
 * value, goes to the robot at the service's IP. Results are keyed "shutdownPort" under (ip,
 * service name, "-").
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
import org.w3c.dom.Element;

import weaver.monitor.common.ActionType;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.serviceInspection.Config;
import weaver.monitor.rule.common.serviceInspection.inspection.StaticConfig;
import weaver.monitor.rule.common.serviceInspection.util.XmlUtil;

/**
 * Tomcat关闭Shutdown端口
 *
 */
public class TomcatShutdownCheckImpl implements Config {

    @Override
    public String groupName() {
        return "Tomcat关闭Shutdown端口检查";
    }

    @Override
    public List<StaticConfig> config() {
        List<StaticConfig> resultList = new ArrayList<>();
        if (PlatformConfigHelper.isServicesTomcat()) {
            for (ServerInfo serverInfo : ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos()) {
                if (serverInfo.getServertype().equals("E10_MICRO") && !"weaver-gateway".equals(serverInfo.getServerName()) &&
                        !"weaver-im".equals(serverInfo.getServerName()) && !"weaver-open-gateway".equals(serverInfo.getServerName())) {
                    String machineName = serverInfo.getMachineInfo().getMachineName();
                    // tomcat 安装目录
                    String tomcatHome = serverInfo.getServerDir();
                    // server.xml 路径
                    String serverXmlPath = tomcatHome.concat("/conf/server.xml");
                    // A master-node machine name selects the local file read and then continues,
                    // so no HTTP request is made for it.
                    if(machineName.contains("运维平台主节点")){
                        File serverXmlFile=new File(serverXmlPath);
                        if(serverXmlFile.exists()){
                            // 获取shutdown属性为SHUTDOWN的Server节点
                            Element shutdownTag = XmlUtil.getTag(serverXmlPath, "Server", "shutdown", "SHUTDOWN");
                            // A null tag, meaning no Server element matched that shutdown value,
                            // adds no row locally.
                            if(shutdownTag!=null){
                                String shutdownPort = shutdownTag.getAttribute("port");
                                resultList.add(new StaticConfig(serverInfo.getMachineInfo().getIp(), serverInfo.getServerName(), "-", "shutdownPort", shutdownPort));
                            }
                        }
                        continue;
                    }
                    // Besides path, attribute and tag, this request adds attributeValue, because
                    // the remote side must match an element by value rather than return an
                    // attribute.
                    Map<String, Object> paramMap = new HashMap<>();
                    paramMap.put("contextXmlPath", serverXmlPath);
                    paramMap.put("attributeName", "shutdown");
                    paramMap.put("tagName", "Server");
                    paramMap.put("attributeValue", "SHUTDOWN");
                    // This uses the getTomcatXmlTag action, and its numeric arguments evaluate to
                    // 600000 and 5000.
                    String robotResponse=HttpClient.doPostSecurityByIp("getTomcatXmlTag","e-monitor-robot-server",serverInfo.getMachineInfo().getIp(),paramMap,10*60*1000,5*1000);
                    // A blank response adds nothing. On the success message the robot's data field
                    // is stored as the port value. Any other msg stores an empty string.
                    if(StringUtils.isNotBlank(robotResponse)){
                        JSONObject jsonObject = JSON.parseObject(robotResponse);
                        String msg = jsonObject.getString("msg");
                        if("获取成功".equals(msg)){
                            // The stored value is whatever the robot places in data. In the local
                            // branch, by contrast, the port attribute is read directly.
                            resultList.add(new StaticConfig(serverInfo.getMachineInfo().getIp(), serverInfo.getServerName(), "-", "shutdownPort", jsonObject.getString("data")));
                        }else{
                            resultList.add(new StaticConfig(serverInfo.getMachineInfo().getIp(), serverInfo.getServerName(), "-", "shutdownPort", ""));
                        }
                    }
                }
            }
        }
        return resultList;
    }
}
