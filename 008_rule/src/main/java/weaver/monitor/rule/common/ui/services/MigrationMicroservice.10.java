package weaver.monitor.rule.common.ui.services;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.apache.commons.lang3.StringUtils;
import org.springframework.util.CollectionUtils;
import weaver.monitor.common.ActionType;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.model.BaseException;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.cluster.RcBaseService;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.install.ServerInstallTask;
import weaver.monitor.rule.common.mapper.ServerMachineMapper;
import weaver.monitor.rule.common.middleware.MiddlewareContext;
import weaver.monitor.rule.common.ui.manage.ServerInstallTaskManager;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.util.ServerNameUtil;
import weaver.monitor.rule.common.util.XcShellUtils;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.vo.input.ServerConfigIptVO;

public class MigrationMicroservice extends RcBaseService {

    private ServerMachineMapper serverMachineMapper = (ServerMachineMapper) SpringContextUtil.getBean(ServerMachineMapper.class);

    public List<String> batchConfigUpdate(ServerConfigIptVO serverConfigIptVO) {
        List<String> resultStr = new ArrayList<>();
        String value = serverConfigIptVO.getValue();
        String query = null;
        String[] split = value.split("=");
        if (split.length > 2) {
            throw new BaseException("500", "不支持多项修改");
        }
        if (value.startsWith("-Xmx")) {
            query = "-Xmx";
        } else if (value.startsWith("-Xms")) {
            query = "-Xms";
        } else if (value.startsWith("-Dweaver.framework.registrycenter.register=")) {
            query = "-Dweaver.framework.registrycenter.register=";
        } else if (value.startsWith("-Dweaver.framework.registrycenter.registermode=")) {
            query = "-Dweaver.framework.registrycenter.registermode=";
        } else if (value.startsWith("-Dweaver.framework.configcenter.address")){
            query = "-Dweaver.framework.configcenter.address=";
        } else if (value.startsWith("-Dweaver.remote.discovery.server-addr")){
            query = "-Dweaver.remote.discovery.server-addr=";
        } else if (value.startsWith("-Dweaver.framework.configcenter.type=")){
            query = "-Dweaver.framework.configcenter.type=";
        } else if (value.startsWith("-Dweaver.framework.configcenter.enabled")){
            query = "-Dweaver.framework.configcenter.enabled=";
        } else if (value.startsWith("-Dweaver.framework.registrycenter.instanceport")){
            query = "-Dweaver.framework.registrycenter.instanceport=";
        } else if (value.startsWith("-Dweaver.framework.registrycenter.address")){
            query = "-Dweaver.framework.registrycenter.address=";
        } else if (value.startsWith("-Dweaver.framework.registrycenter.type")){
            query = "-Dweaver.framework.registrycenter.type=";
        } else if (value.startsWith("-Dweaver.framework.registrycenter.enabled")){
            query = "-Dweaver.framework.registrycenter.enabled=";
        } else if (value.startsWith("-DisUseAsyncCacheFactoryBean")){
            query = "-DisUseAsyncCacheFactoryBean=";
        } else if (value.startsWith("-DisAopFilter")){
            query = "-DisAopFilter=";
        } else if (value.startsWith("-DisBeanLazy")){
            query = "-DisBeanLazy=";
        } else if (value.startsWith("-DisBeanCache")){
            query = "-DisBeanCache=";
        } else if (value.startsWith("-DisUseBindTypeCache")){
            query = "-DisUseBindTypeCache=";
        } else if (value.startsWith("-DisUseCacheFilterType")){
            query = "-DisUseCacheFilterType=";
        } else if (value.startsWith("-DisUseParallelSmartSingleton")){
            query = "-DisUseParallelSmartSingleton=";
        } else if (value.startsWith("-DisUseParallelAddMapper")){
            query = "-DisUseParallelAddMapper=";
        }else if (value.startsWith("-DisUseParallelMybatisParse")){
            query = "-DisUseParallelMybatisParse=";
        }else if (value.startsWith("-DisUseParallelRunner")){
            query = "-DisUseParallelRunner=";
        }else if (value.startsWith("-agentlib:jdwp=transport=dt_socket,server=y,suspend=n,address=")){
            query = "-agentlib:jdwp=transport=dt_socket,server=y,suspend=n,address=";
        } else if(value.startsWith("-Dweaver.log4j.limit.flag=")){
            query = "-Dweaver.log4j.limit.flag=";
        } else if(value.startsWith("-Dweaver.log4j.limit.slice=")){
            query = "-Dweaver.log4j.limit.slice=";
        } else if(value.startsWith("-Dweaver.log4j.limit.warning=")){
            query = "-Dweaver.log4j.limit.warning=";
        } else if(value.startsWith("-Dweaver.log4j.limit.error=")){
            query = "-Dweaver.log4j.limit.error=";
        }   else {
            query = split[0] + "=";
        }

        List<ServerInfo> result = new ArrayList<>();
        //获取要修改的服务器
        List<String> ids = serverConfigIptVO.getIds();
        if (serverConfigIptVO.getMonitor() != null && serverConfigIptVO.getMonitor() == true) {
            //修改监控Tomcat配置
            for (String ip : ids) {
                String monitorDir = MachineInfoManager.getInstance().getMonitorDir(ip);
                String catalinaPath = monitorDir + File.separator + "bin" + File.separator + "catalina.sh";
                boolean isMaster = MachineInfoManager.getInstance().isMasterMonitor_ByIp(ip);
                resultStr.add(ip + "已修改配置为" + value);
                if (isMaster) {
                    try {
                        File catalinaShFile = new File(catalinaPath);
                        BufferedReader reader = new BufferedReader(new FileReader(catalinaShFile));
                        String line;
                        StringBuilder content = new StringBuilder();
                        Boolean querySuccess = false;
                        /**
                         * 先修改已存在的配置
                         */
                        while ((line = reader.readLine()) != null) {
                            if (line.contains(query)) {
                                querySuccess = true;
                                // 使用正则表达式替换占位符为新值
                                line = line.replaceAll(query + "[A-Za-z0-9_]*", value);
                            }
                            content.append(line).append('\n');
                        }
                        reader.close();
                        BufferedWriter writer = new BufferedWriter(new FileWriter(catalinaShFile));
                        writer.write(content.toString());
                        writer.close();
                        /**
                         * 未找到配置项新增配置到JAVA_OPTS后
                         */
                        if(querySuccess == false){
                            catalinaShFile = new File(catalinaPath);
                            reader = new BufferedReader(new FileReader(catalinaShFile));
                            content = new StringBuilder();
                            while ((line = reader.readLine()) != null) {
                                if(line.trim().startsWith("JAVA_OPTS") && querySuccess == false){
                                    querySuccess = true;
                                    //需要写入到最后一"前面例如：JAVA_OPTS_MON="-Xms256m -Xmx1024m"
                                    line = line.substring(0,line.length()-1)+" "+value+"\"";
                                }
                                content.append(line).append('\n');
                            }
                            reader.close();
                            writer = new BufferedWriter(new FileWriter(catalinaShFile));
                            writer.write(content.toString());
                            writer.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    Map<String, Object> map = new HashMap<>();
                    map.put("catalinaPath", catalinaPath);
                    map.put("value", value);
                    String response = HttpClient.doPostSecurityByIp("UPDATE_CONFIG", "e-monitor-robot-server", ip, map, 6000000, 5000);
                    JSONObject httpJson = JSON.parseObject(response);
                    String datamsg = httpJson.getString("data");
                    if ("false".equals(datamsg)) {
                    }
                }
            }
        } else {
            for (String server : ids) {
                List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(server);

                if (!CollectionUtils.isEmpty(infoList)) {
                    result.addAll(infoList);
                }
            }
            for (ServerInfo serverInfo : result) {
                boolean isMaster = MachineInfoManager.getInstance().isMasterMonitor(serverInfo.getMachineInfo().getId());
                if (!PlatformConfigHelper.isTomcat()) {
                    String serverName = Paths.get(serverInfo.getInstallPath()).getFileName().toString();
                    String e10ServerInstallPath = ServerNameUtil.getE10ServerInstallPath(serverInfo.getInstallPath());
                    //find config jvm
                    List<String> serverJvms = MiddlewareContext.getServerJvms(serverInfo.getMachineInfo().getIp(), serverInfo.getServerName());
                    String server = null;
                    for (String serverJvm : serverJvms) {
                        if (serverJvm.startsWith(query)) {
                            server = serverJvm;
                        }
                    }
                    String delShell = MiddlewareContext.getServerDelJvmSh(e10ServerInstallPath, serverName, server);
                    String updateShell = MiddlewareContext.getServerCreateJvmSh(e10ServerInstallPath, serverName, value);
                    String delResult = null;
                    String updateResult = null;

                    if (isMaster) {
                        delResult = XcShellUtils.doLinuxShellLocal(delShell, "update_xc_jvms");
                        updateResult = XcShellUtils.doLinuxShellLocal(updateShell, "update_xc_jvms");
                    } else {
                        delResult = XcShellUtils.doLinuxShellRemoteWithMachineId(serverInfo.getMachineInfo().getId(), delShell, "update_xc_jvms");
                        updateResult = XcShellUtils.doLinuxShellRemoteWithMachineId(serverInfo.getMachineInfo().getId(), updateShell, "update_xc_jvms");
                    }
                    LogUtil.writeLog("update_xc_jvms", "", serverName + "删除命令执行完毕" + delResult);
                    LogUtil.writeLog("update_xc_jvms", "", serverName + "更新命令执行完毕" + updateResult);
                    String queryJVM = MiddlewareContext.getServerJvm(serverInfo.getMachineInfo().getIp(), serverInfo.getServerName(), value);
                    if (PlatformConfigHelper.isServicesBes()) {
                        resultStr.add(serverInfo.getServerName() + "已修改配置为" + value);
                    } else {
                        resultStr.add(serverInfo.getServerName() + "已修改配置为" + queryJVM);
                    }
                } else {
                    // catalina.sh
                    String catalinaPath = serverInfo.getInstallPath() + File.separator + "bin" + File.separator + "catalina.sh";
                    resultStr.add(serverInfo.getServerName() + "已修改配置为" + value);
                    if (isMaster) {
                        try {
                            File catalinaShFile = new File(catalinaPath);
                            BufferedReader reader = new BufferedReader(new FileReader(catalinaShFile));
                            String line;
                            StringBuilder content = new StringBuilder();
                            Boolean querySuccess = false;
                            /**
                             * 先修改已存在的配置
                             */
                            while ((line = reader.readLine()) != null) {
                                if (line.contains(query)) {
                                    querySuccess = true;
                                    // 使用正则表达式替换占位符为新值
                                    if(query.equals("-Dweaver.remote.discovery.server-addr=")){
                                        line = line.replaceAll(query + "[A-Za-z0-9_\\\\.\\\\-\\\\:\\\\/\\\\?\\\\=\\\\&,]+", value);
                                    } else {
                                        line = line.replaceAll(query + "[A-Za-z0-9_\\\\.\\\\-\\\\:\\\\/\\\\?\\\\=\\\\&]+", value);
                                    }
                                }
                                content.append(line).append('\n');
                            }
                            reader.close();
                            BufferedWriter writer = new BufferedWriter(new FileWriter(catalinaShFile));
                            writer.write(content.toString());
                            writer.close();
                            /**
                             * 未找到配置项新增配置到JAVA_OPTS后
                             */
                            if(querySuccess == false){
                                catalinaShFile = new File(catalinaPath);
                                reader = new BufferedReader(new FileReader(catalinaShFile));
                                content = new StringBuilder();
                                while ((line = reader.readLine()) != null) {
                                    if(line.trim().startsWith("JAVA_OPTS") && querySuccess == false){
                                        querySuccess = true;
                                        //需要写入到最后一"前面例如：JAVA_OPTS_MON="-Xms256m -Xmx1024m"
                                        line = line.substring(0,line.length()-1)+" "+value+"\"";
                                    }
                                    content.append(line).append('\n');
                                }
                                reader.close();
                                writer = new BufferedWriter(new FileWriter(catalinaShFile));
                                writer.write(content.toString());
                                writer.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        Map<String, Object> map = new HashMap<>();
                        map.put("catalinaPath", catalinaPath);
                        map.put("value", value);
                        String response = HttpClient.doPostSecurityByIp("UPDATE_CONFIG", "e-monitor-robot-server", serverInfo.getMachineInfo().getIp(), map, 6000000, 5000);
                        JSONObject httpJson = JSON.parseObject(response);
                        String datamsg = httpJson.getString("data");
                        if ("false".equals(datamsg)) {
                        }
                    }
                }
            }
        }
        return resultStr;
    }

    public static String getConfigValue(ServerConfigIptVO serverConfigIptVO) {
        List<String> resultStr = new ArrayList<>();
        if(StringUtils.isEmpty(serverConfigIptVO.getValue())){
            serverConfigIptVO.setValue("-Dweaver.framework.registrycenter.registermode=");
        }
        String value = serverConfigIptVO.getValue();
        String query = value;
        List<ServerInfo> result = new ArrayList<>();
        //获取要查询的服务器
        List<String> ids = serverConfigIptVO.getIds();
        for (String server : ids) {
            List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(server);

            if (!CollectionUtils.isEmpty(infoList)) {
                result.addAll(infoList);
            }
        }
        for (ServerInfo serverInfo : result) {
            String catalinaPath = serverInfo.getInstallPath() +  File.separator+"bin"+File.separator+ "catalina.sh";
            boolean isMaster = MachineInfoManager.getInstance().isMasterMonitor(serverInfo.getMachineInfo().getId());
            if (isMaster) {
                try {
                    File catalinaShFile = new File(catalinaPath);
                    BufferedReader reader = new BufferedReader(new FileReader(catalinaShFile));
                    String line;
                    StringBuilder content = new StringBuilder();
                    Boolean querySuccess = false;
                    while ((line = reader.readLine()) != null) {
                        if (line.contains(query)) {
                            querySuccess = true;
                            // 使用正则表达式取出配置项的值
                            String regex = query + "([^\\s]+)";
                            Pattern pattern = Pattern.compile(regex);
                            Matcher matcher = pattern.matcher(line);

                            if (matcher.find()) {
                                return matcher.group(1);
                            }
                        }
                    }
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                Map<String, Object> map = new HashMap<>();
                map.put("catalinaPath", catalinaPath);
                map.put("value", value);
                String response = HttpClient.doPostSecurityByIp("GET_CONFIG_VALUE", "e-monitor-robot-server", serverInfo.getMachineInfo().getIp(), map, 600000, 5000);
                JSONObject httpJson = JSON.parseObject(response);
                String datamsg = httpJson.getString("data");
                return datamsg;
            }
        }
        return null;
    }

    //E10应用服务修改server.xml的端口配置
    public Object updateTomcatServer() {
        String fileBeatInit = SystemSetting.getProperty("updateTomcatServer");
        if (!"0".equals(fileBeatInit)) {
           if(PlatformConfigHelper.isTomcat()){
               List<ServerInstallTask> serverInstallTasks = ServerInstallTaskManager.getInstance().queryByStatus(4);
               for (ServerInstallTask serverInstallTask : serverInstallTasks) {
                   Map<String, Object> queryMap = new HashMap<>();
                   queryMap.put("deleted", "0");
                   queryMap.put("status", "4");
                   queryMap.put("task_id", serverInstallTask.getTaskId());
                   queryMap.put("server_type", "E10_MICRO");
                   List<weaver.monitor.rule.common.entity.ServerMachine> serverMachines = serverMachineMapper.selectByMap(queryMap);
                   for (weaver.monitor.rule.common.entity.ServerMachine serverMachine : serverMachines) {
                       LogUtil.writeLog("updateToncatServer", "", serverMachine.getServerName() + serverMachine.getInstallPath() + serverMachine.getMachineId());

                       boolean isMaster = MachineInfoManager.getInstance().isMasterMonitor(serverMachine.getMachineId());
                       if (isMaster) {
                           try {
                               File catalinaShFile = new File(serverMachine.getInstallPath() + "/conf/server.xml");
                               try {
                                   Path source = Paths.get(serverMachine.getInstallPath() + "/conf/server.xml");
                                   Path parentPath = source.getParent();
                                   Path destination = parentPath.resolve("server.xml_back");
                                   Files.copy(source, destination, StandardCopyOption.REPLACE_EXISTING);
                                   System.out.println("文件复制并重命名成功。");
                               } catch (IOException e) {
                                   // 捕获并处理可能的 IO 异常
                                   e.printStackTrace();
                               }
                               BufferedReader reader = new BufferedReader(new FileReader(catalinaShFile));
                               String line;
                               StringBuilder content = new StringBuilder();
                               while ((line = reader.readLine()) != null) {
                                   if (line.contains("<Server port=")) {
                                       line = line.replaceAll("port=\"\\d+\"", "port=\"-1\"");
                                       line = line.replaceAll("shutdown=\"([^\"]*)\"", "shutdown=\"-1\"");
                                   }
                                   content.append(line).append('\n');
                               }
                               reader.close();
                               BufferedWriter writer = new BufferedWriter(new FileWriter(catalinaShFile));
                               writer.write(content.toString());
                               writer.close();
                           } catch (IOException e) {
                               e.printStackTrace();
                           }
                       } else {
                           try {
                               Map<String, Object> map = new HashMap<>();
                               map.put("catalinaPath", serverMachine.getInstallPath() + "/conf/server.xml");
                               String response = HttpClient.doPostSecurityByIp("UPDATE_CONFIG_TOMCAT", "e-monitor-robot-server", MachineInfoManager.getInstance().getMachineInfoById(serverMachine.getMachineId()).getIp(), map, 6000000, 5000);
                               JSONObject httpJson = JSON.parseObject(response);
                               String datamsg = httpJson.getString("data");
                               if ("false".equals(datamsg)) {
                               }
                           } catch (Exception e) {
                               e.printStackTrace();
                           }

                       }
                   }
               }

           }
            SystemSetting.setProperty("updateTomcatServer", "0");
            }
        return null;
    }
}
