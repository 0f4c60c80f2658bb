/*
 * Runs two one-off nginx maintenance jobs on non-Windows hosts, each guarded by a SystemSetting
 * flag so that later scheduled runs skip a finished job. process waits for the JVM to have been up
 * for a while, runs nginxHotfix first, stops if the thread was interrupted there, and runs
 * nginxAccessLog only in the around-container environment. nginxHotfix edits weapp.conf on
 * master-monitor machines and sends other nodes the path to that file, then stops and starts each
 * nginx in turn. nginxAccessLog checks each nginx container's inspect output for a log directory
 * path; where the path is absent, it removes the container and starts it again from a generated
 * run command, either locally or through a remote shell request.
 */
package weaver.monitor.rule.common.scanRobot;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.SystemUtils;
import org.springframework.util.CollectionUtils;

import weaver.monitor.bean.MonitorInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.bus.complexOpe.ServerAction;
import weaver.monitor.rule.common.cluster.MonitorAgentService;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.middleware.MiddlewareContext;
import weaver.monitor.rule.common.template.CronScheduleRuleTemplate;
import weaver.monitor.rule.common.ui.services.InstallAroundContainerService;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.ui.util.ServiceUtil;
import weaver.monitor.rule.common.util.StringUtils;
import weaver.monitor.util.JsonUtil;
import weaver.monitor.util.UtilShell;

public class ScanDockerRun extends CronScheduleRuleTemplate {
    protected final Logger logger = Logger.getLogger(this.getClass());
    /**
     * Used only in nginxAccessLog, to get the master's monitor directory as the working directory
     * for the local docker rm.
     */
    private MonitorAgentService server=new MonitorAgentService();

    @Override
    public  void process(){
        Boolean aroundDocker=false;
        if(!SystemUtils.IS_OS_WINDOWS){
            // JVM uptime is the gate for both jobs, so neither one touches nginx right after the
            // platform starts.
            RuntimeMXBean runtimeMXBean = ManagementFactory.getRuntimeMXBean();
            long uptime= runtimeMXBean.getUptime();
            // Integer division truncates, so 3 min 59 s gives 3, which fails the "> 3" test; both
            // jobs first become eligible at 4 full minutes of uptime.
            long uptimeMinutes=uptime/(1000*60);
            LogUtil.writeLog("nginxHotFix", "", "运维平台启动时间："+uptimeMinutes+" 分钟");
            if(uptimeMinutes>3) {
                try {
                    // Exceptions are caught here so that a failed hotfix does not stop the
                    // access-log check below.
                    nginxHotfix();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // An interrupt during the nginx restarts ends the run here.
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
            // The environment is checked only after the hotfix, and the result is used only for
            // the access-log job.
            aroundDocker= ServiceUtil.isAroundServerContainerEnv();
            if(aroundDocker&&uptimeMinutes>3){
                try {
                    nginxAccessLog();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Runs unless the nginxHotfix setting is exactly "0", so an unset (null) setting also triggers
     * it. Master-monitor machines edit the file locally. Other machines are sent the path. Then,
     * unless a node reports failure, every nginx is restarted and the flag is set.
     */
    private void nginxHotfix(){

            LogUtil.writeLog("nginxHotFix", "", "开始判断是否执行 ::开始检测");
            // The flag is read fresh on each run; only the exact string "0", written at the end of
            // this method, skips the job.
            String nginxHotfix= SystemSetting.getProperty("nginxHotfix");
            if(!"0".equals(nginxHotfix)) {
                // Looked up by server name "nginx"; an empty or null list ends the job without
                // setting the flag, so it is tried again on the next run.
                List<ServerInfo> nginxs = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("nginx");
                if (CollectionUtils.isEmpty(nginxs)) {
                    return;
                }

                for (ServerInfo serverInfo : nginxs) {
                    // The choice between editing locally and sending the path to the node is made
                    // per nginx entry, by the id of the machine that hosts it.
                    if (MachineInfoManager.getInstance().isMasterMonitor(serverInfo.getMachineInfo().getId())) {
                        // Each location flag is 0 before its block is seen, 1 inside the block
                        // while waiting for its rewrite, and 2 once the rewrite has been handled.
                        Integer openserver = 0;
                        Integer openapi = 0;
                        Integer idewhisk = 0;
                        Integer openapiLocation = 0;
                        Integer  foundNum=0;
                        try {
                            //读取weapp.conf文件
                            File catalinaShFile = new File(serverInfo.getInstallPath()+"/conf.d/weapp.conf");
                            // A file patched by an earlier run that was not finished is left as it is.
                            if (new String(Files.readAllBytes(catalinaShFile.toPath())).contains("proxy_set_header fromopenapi 1;")) {
                                continue;
                            }
                            //进行备份
                            try {
                                // The backup is taken before any edit and overwrites an older
                                // weapp.conf_back; if the copy fails, the error is only printed
                                // and the edit still goes ahead.
                                Path source = Paths.get(serverInfo.getInstallPath()+"/conf.d/weapp.conf");
                                Path parentPath = source.getParent();
                                Path destination = parentPath.resolve("weapp.conf_back");
                                Files.copy(source, destination, StandardCopyOption.REPLACE_EXISTING);

                                LogUtil.writeLog("nginxHotFix", "", "文件复制并重命名成功");
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            //遍历修改weapp.conf文件
                            BufferedReader reader = new BufferedReader(new FileReader(catalinaShFile));
                            StringBuilder content = new StringBuilder();
                            String line;
                            // The whole file is rebuilt line by line in memory, and each line is
                            // appended with '\n' whatever its original ending was.
                            while ((line = reader.readLine()) != null) {
                                // A location line must contain both the path followed by a space
                                // and "{", so a brace on the next line is not recognised. A new
                                // location line also resets the shared counter for any block that
                                // is still waiting.
                                if (line.contains("location /openserver ") && line.contains("{")){
                                    openserver=1;
                                    foundNum=0;
                                }
                                if (line.contains("location /papi/openapi ") && line.contains("{")){
                                    openapi=1;
                                    foundNum=0;
                                }
                                if (line.contains("location /idewhisk ") && line.contains("{")){
                                    idewhisk=1;
                                    foundNum=0;
                                }
                                if (line.contains("location /openapi ") && line.contains("{")){
                                    openapiLocation=1;
                                    foundNum=0;
                                }
                                // foundNum counts lines while any flag is 1, starting with the
                                // location line itself. It resets when a rewrite is handled and at
                                // each of the location lines above. With "<=3", the location line is 1, so the
                                // rewrite must be one of the next two lines. A rewrite on the
                                // fourth line of the block is copied unchanged.
                                if (openserver==1||openapi==1||idewhisk==1||openapiLocation==1){
                                    foundNum++;
                                }
                                // Only one branch can apply to a line, and the checks run in this
                                // order, so a line matching two blocks is handled by the first one
                                // only.
                                if (openserver==1&&foundNum<=3&&line.contains("rewrite ^/openserver/(.*)$ /$1 break;")){
                                    LogUtil.writeLog("nginxHotFix", "", "正在调整openserver");
                                    content.append(line).append('\n');
                                    // The header is added as a new line directly after the
                                    // openserver rewrite, which itself is kept.
                                    content.append("   proxy_set_header fromopenapi 1;").append('\n');
                                    openserver=2;
                                    foundNum=0;
                                }else if (openapi==1&&foundNum<=3&&line.contains("rewrite ^/papi/openapi/(.*)$ /$1 break;")){
                                    LogUtil.writeLog("nginxHotFix", "", "正在调整papi/openapi");
                                    content.append(line).append('\n');
                                    content.append("   proxy_set_header fromopenapi 1;").append('\n');
                                    openapi=2;
                                    foundNum=0;
                                }else if (idewhisk==1&&foundNum<=3&&line.contains("rewrite ^/idewhisk/(.*)$ /$1 break;")){
                                    LogUtil.writeLog("nginxHotFix", "", "正在调整idewhisk");
                                     // The regex matches the literal rewrite with any text in the
                                     // capture group and replaces it with one space. For example,
                                     // "    rewrite ^/idewhisk/(.*)$ /$1 break;" becomes "     ",
                                     // so the line stays but the rewrite is gone.
                                     line = line.replaceAll("rewrite \\^/idewhisk/(.*)\\$ /\\$1 break;", " ");
                                    content.append(line).append('\n');
                                    idewhisk=2;
                                    foundNum=0;
                                }else if (openapiLocation==1&&foundNum<=3&&line.contains("rewrite ^/openapi/(.*)$ /$1 break;")){
                                    LogUtil.writeLog("nginxHotFix", "", "正在调整/openapi");
                                    // Same removal as for idewhisk, applied to the /openapi block;
                                    // the header is not added to this block or the idewhisk block.
                                    line = line.replaceAll("rewrite \\^/openapi/(.*)\\$ /\\$1 break;", " ");
                                    content.append(line).append('\n');
                                    openapiLocation=2;
                                    foundNum=0;
                                } else {
                                    content.append(line).append('\n');
                                }
                            }
                            reader.close();

                            //将修改后的内容重新写入weapp.conf文件
                            BufferedWriter writer = new BufferedWriter(new FileWriter(catalinaShFile));
                            writer.write(content.toString());
                            writer.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }


                    } else {
                        try {
                            //将weapp.conf路径推送至对应节点,实现nginx修改

                            Map<String, Object> map = new HashMap<>();
                            // Only the absolute path of weapp.conf is sent; the edit itself runs
                            // on the node that receives it.
                            map.put("weappPath", serverInfo.getInstallPath() + "/conf.d/weapp.conf");
                            // The target is the IP of the machine that hosts this nginx; the
                            // response body must be JSON with a "data" field.
                            String response = HttpClient.doPostSecurityByIp("NGINX_HOTFIX",
                                    "e-monitor-robot-server",
                                    MachineInfoManager.getInstance().getMachineInfoById(serverInfo.getMachineInfo().getId()).getIp(),
                                    map, 6000000, 5000);
                            JSONObject httpJson = JSON.parseObject(response);
                            String datamsg = httpJson.getString("data");
                            // A "false" reply ends the whole method: the remaining entries, all
                            // restarts and the flag are skipped, so everything is retried on the
                            // next run.
                            if ("false".equals(datamsg)){
                                return;
                            }
                        }catch (Exception e){
                            // Request or parse failures are only printed, and the loop goes on, so
                            // restarts and the flag still follow.
                            e.printStackTrace();
                        }
                    }
                }
                LogUtil.writeLog("nginxHotFix", "", "重启nginx");
                // The nginx list is fetched again instead of reusing the first one; restarts cover
                // every nginx entry, whether it was edited here or on its node.
                List<ServerInfo> infoList=ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("nginx");
                boolean interrupted = false;
                for (ServerInfo serverInfo:infoList){
                    // Only the server id is passed to stop and start.
                    HashMap<String,Object> serverInfoMap=new HashMap<>();
                    serverInfoMap.put("id",serverInfo.getId());
                    ServerAction.getInstance().stopServer(serverInfoMap);
                    LogUtil.writeLog("nginxHotFix", "", "stop nginx"+serverInfo.getMachineInfo().getIp());
                   try {
                       // Restarts run one after another with a 10-second pause between stop and
                       // start, so four nginx entries take at least 40 seconds.
                       Thread.sleep(10000);
                   } catch (InterruptedException e) {
                       e.printStackTrace();
                       interrupted = true;
                   }
                    LogUtil.writeLog("nginxHotFix", "", "start nginx"+serverInfo.getMachineInfo().getIp());
                    ServerAction.getInstance().startServer(serverInfoMap);
                    // On an interrupt the nginx just stopped is still started. The flag stays
                    // unset, so the next run does the hotfix again.
                    if (interrupted) {
                        // The interrupt status is restored so that process sees it and skips the
                        // access-log job.
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
                // The flag is set even if an edit threw or a restart failed, so the hotfix is not
                // retried.
                SystemSetting.setProperty("nginxHotfix","0");
            } else {
                LogUtil.writeLog("nginxHotFix", "", "nginxHotfix已存在");
            }

    }

    private void nginxAccessLog(){

        LogUtil.writeLog("nginxRun", "", "开始判断是否执行 ::开始检测");
        // Any value other than the string "1", including null, runs the job.
        String nginxDockerImage= SystemSetting.getProperty("nginxDockerImage");
         if(!"1".equals(nginxDockerImage)) {
             List<ServerInfo> nginxs = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("nginx");
             if (CollectionUtils.isEmpty(nginxs)) {
                 return;
             }
             boolean allChecked = true;
             for (ServerInfo serverInfo : nginxs) {
                 String ip=serverInfo.getMachineInfo().getIp();
                 // The run command is built for each host's IP before the master check, and the
                 // same command is used locally or sent remotely.
                 String nginxRun=new InstallAroundContainerService().generateRunCommands("nginx",ip);
                 LogUtil.writeLog("nginxRun", "", "nginxRun::"+nginxRun);
                 // Master hosts run the docker commands directly on this machine; other hosts get
                 // them through DO_LINUXSHELL requests.
                 boolean isMaster=  MachineInfoManager.getInstance().isMasterMonitor_ByIp(ip);
                 if(isMaster){
                     // ARM hosts are checked for /opt/nginx/logs in the inspect output, and other
                     // hosts for /opt/weaver/slb/logs.
                     if(MiddlewareContext.isArm(ip)) {
                         ArrayList<String> cmdParam = new ArrayList<>();
                         cmdParam = new ArrayList<>();
                         cmdParam.add("/bin/sh");
                         cmdParam.add("-c");
                         cmdParam.add("docker inspect nginx |grep /opt/nginx/logs");
                         String scanResult = UtilShell.getInstance().doLinuxShell(cmdParam, null, "\n", 60000, "");
                         LogUtil.writeLog("nginxRun", "", "scanResult::"+scanResult);
                         // Empty grep output means the path is not in the container's inspect
                         // output, so the container is rebuilt. Non-empty output keeps it and
                         // moves on to the next host.
                         if (StringUtils.isEmpty(scanResult)){
                             cmdParam = new ArrayList<>();
                             cmdParam.add("docker");
                             cmdParam.add("rm");
                             cmdParam.add("-f");
                             cmdParam.add("nginx");
                             MonitorInfo masterMonitor = server.getMasterInfo();
                             // The container is force-removed before the run command starts it
                             // again, so the new container can reuse the name nginx.
                             UtilShell.getInstance().doLinuxShell(cmdParam, new File(masterMonitor.getMonitorDir()), "\n", 60000, "");
                             cmdParam = new ArrayList<>();
                             cmdParam.add("/bin/sh");
                             cmdParam.add("-c");
                             cmdParam.add(nginxRun);
                             // The run command goes through sh -c so that it is parsed as one
                             // shell line.
                             UtilShell.getInstance().doLinuxShell(cmdParam, null, "\n", 60000, "");
                         }else {
                             continue;
                         }
                     } else{
                         ArrayList<String> cmdParam = new ArrayList<>();
                         cmdParam = new ArrayList<>();
                         cmdParam.add("/bin/sh");
                         cmdParam.add("-c");
                         cmdParam.add("docker inspect nginx |grep /opt/weaver/slb/logs");
                         String scanResult = UtilShell.getInstance().doLinuxShell(cmdParam, null, "\n", 60000, "");
                         LogUtil.writeLog("nginxRun", "", "scanResult::"+scanResult);
                         if (StringUtils.isEmpty(scanResult)){
                             cmdParam = new ArrayList<>();
                             cmdParam.add("docker");
                             cmdParam.add("rm");
                             cmdParam.add("-f");
                             cmdParam.add("nginx");
                             MonitorInfo masterMonitor = server.getMasterInfo();
                             UtilShell.getInstance().doLinuxShell(cmdParam, new File(masterMonitor.getMonitorDir()), "\n", 60000, "");
                             cmdParam = new ArrayList<>();
                             cmdParam.add("/bin/sh");
                             cmdParam.add("-c");
                             cmdParam.add(nginxRun);
                             UtilShell.getInstance().doLinuxShell(cmdParam, null, "\n", 60000, "");
                         }else {
                             continue;
                         }
                     }

                 }else {
                     if(MiddlewareContext.isArm(ip)) {
                         Map<String, Object> req = new HashMap<>();
                         req.put("shell", "docker inspect nginx |grep /opt/nginx/logs");
                         // The remote reply is expected to be JSON whose "data" field holds the
                         // grep output.
                         String do_linuxshell = HttpClient.doPostSecurityByIp("DO_LINUXSHELL", ip, req, 6000000, 60000);
                         LogUtil.writeLog("nginxRun", "", "do_linuxshell::"+do_linuxshell);
                         Map<String, Object> resmap = null;
                         try {
                             resmap = JsonUtil.toObjectMap(do_linuxshell);
                         } catch (Exception e) {
                             e.printStackTrace();
                         }
                         // An unreadable reply leaves this host unchecked and stops the flag from
                         // being set, so all hosts are checked again on the next run.
                         if (resmap == null) {
                             allChecked = false;
                             continue;
                         }
                         // A non-string "data" value would fail this cast; a missing or empty
                         // value is treated like empty grep output, and the container is rebuilt.
                         String data=  (String) resmap.get("data") ;
                         if (StringUtils.isEmpty(data)){
                             req=new HashMap<>();
                             req.put("shell", "docker rm -f nginx");
                             // The same request map is reused, and the "shell" key is overwritten
                             // with the run command for the second call; the replies to both calls
                             // are ignored.
                             HttpClient.doPostSecurityByIp("DO_LINUXSHELL", ip, req, 6000000, 60000);
                             req.put("shell", nginxRun);
                             HttpClient.doPostSecurityByIp("DO_LINUXSHELL", ip, req, 6000000, 60000);
                         }
                     } else{
                         Map<String, Object> req = new HashMap<>();
                         req.put("shell", "docker inspect nginx |grep /opt/weaver/slb/logs");
                         String respon= HttpClient.doPostSecurityByIp("DO_LINUXSHELL", ip, req, 6000000, 60000);
                         LogUtil.writeLog("nginxRun", "", "respon::"+respon);
                         Map<String, Object> resmap = null;
                         try {
                             resmap = JsonUtil.toObjectMap(respon);
                         } catch (Exception e) {
                             e.printStackTrace();
                         }
                         if (resmap == null) {
                             allChecked = false;
                             continue;
                         }
                         // As in the ARM branch, missing or empty data triggers the rebuild of the
                         // remote container.
                         String data=  (String) resmap.get("data") ;
                         if (StringUtils.isEmpty(data)){
                             req=new HashMap<>();
                             req.put("shell", "docker rm -f nginx");
                             HttpClient.doPostSecurityByIp("DO_LINUXSHELL", ip, req, 6000000, 60000);
                             req.put("shell", nginxRun);
                             HttpClient.doPostSecurityByIp("DO_LINUXSHELL", ip, req, 6000000, 60000);
                         }
                     }

                     }

             }
             // Set after the loop only when every host's reply could be read, so this whole pass
             // runs at most once while the flag stays "1".
             if (allChecked) {
                 SystemSetting.setProperty("nginxDockerImage","1");
             }
         }
    }



}
