/*
 * Copies memory and thread log files from agents into the local download directory, only when the
 * dockerEnv setting is "1". Each node on the first page of up to 100 needs readable agent
 * properties and at least one ServerInfo, and the first server name picks the local folder
 * download/<serverName>/applog/<type>. copyLogFile tells the agent which files that folder already
 * holds and gets back a zip path when the reply status is 1. It then downloads and unpacks that
 * zip into the folder and asks the agent to delete it.
 */
package weaver.monitor.rule.common.scanRobot;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.bean.MonitorInfo;
import weaver.monitor.bean.PageInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.cluster.MonitorAgentService;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.template.CronScheduleRuleTemplate;
import weaver.monitor.rule.common.util.RemoteFileUtil;
import weaver.monitor.util.JsonUtil;
import weaver.monitor.util.ZipUtils;

public class ScanDockerLog extends CronScheduleRuleTemplate {


    private MonitorAgentService server = new MonitorAgentService();
    private String downloadPath = RuntimeUtil.getWebAppRootPath() + File.separator + "download" + File.separator;
    public void process() {
        String dockerEnv = SystemSetting.getProperty("dockerEnv");
        // Only the exact value "1" enables the scan; a missing or different value does nothing.
        if(!StringUtils.isEmpty(dockerEnv) && "1".equals(dockerEnv)){
            PageInfo<MonitorInfo> pageMS = this.server.getPageMSForNewContainerDeploy(null, 1, 100);
            for(MonitorInfo monitorInfo: pageMS.getContent()){
                JSONObject propAllDTO = RemoteFileUtil.getPropAll("e-monitor-robot",monitorInfo.getIp());
                // Nodes whose properties cannot be read are skipped with an info log.
                if (propAllDTO == null) {
                    logger.info(monitorInfo.getIp() + "代理systemSetting获取失败");
                    continue;
                }
                // 代理日志路径
                String appLogPath = (String)propAllDTO.get("appLogPath");

                List<ServerInfo> serverInfosByIp = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByIp(monitorInfo.getIp());
                if (serverInfosByIp == null || serverInfosByIp.isEmpty()) {
                    logger.info(monitorInfo.getIp() + "未找到对应的ServerInfo");
                    continue;
                }
                // When several ServerInfo rows share the IP, only the first one's name is used for
                // the local folder.
                String serverName = serverInfosByIp.get(0).getServerName();
                // mem and thread are copied in separate calls that each catch their own errors, so
                // a failed mem copy does not stop the thread copy.
                copyLogFile(monitorInfo,serverName,"mem");
                copyLogFile(monitorInfo,serverName,"thread");
            }
        }
    }

    private void copyLogFile(MonitorInfo monitorInfo,String serverName,String filePath) {
        try {
            // Local folder for this log type, e.g. download/<serverName>/applog/mem.
            File file = new File(downloadPath + serverName+File.separator+"applog"+File.separator + filePath);
            File[] files = file.listFiles();
            List<String> fileList = new ArrayList<>();
            // listFiles returns null when the folder does not exist yet; an empty name list is
            // then sent.
            if(files != null){
                for(File file1 : files){
                    fileList.add(file1.getName());
                }
            }
            Map<String, Object> req = new HashMap<String, Object>();
            req.put("fileName", JSONObject.toJSONString(fileList));
            req.put("type", filePath);
            // The agent receives the names already held locally as a JSON array plus the type; the
            // reply's status and data decide what happens next.
            String respon = HttpClient.doPostSecurityByIp("CHECKFILE", monitorInfo.getIp(), req, 0x5b8d80, 60000);
            Map<String, Object> resmap = null;
            try {
                resmap = JsonUtil.toObjectMap(respon);
            } catch (IOException e) {
                logger.error(monitorInfo.getIp() + " CHECKFILE response parse failed", e);
                return;
            }

            Integer status = (Integer)resmap.get("status");
            String zipFilePath = null;
            // Only status 1 yields a zip path; any other status, or a null path, ends the copy
            // with nothing downloaded.
            if (status == 1) {
                zipFilePath = (String)resmap.get("data");
            }

            if(zipFilePath == null){
                return;
            }

            MonitorAgentService service = new MonitorAgentService();
            Map<String, Object> data = new HashMap<String, Object>();
            data.put("action", "COLLECTSELFLOADFORCOPY");
            data.put("pluginId", "e-monitor-robot-e10");
            data.put("fileName", zipFilePath);

            Map<String, Object> monitoragent = service.getAgentDataByIp(monitorInfo.getIp());
            // The download goes straight to the agent's port from its record, at the /robot path,
            // rather than through doPostSecurityByIp.
            String url = "http://" + monitorInfo.getIp() + ":" + monitoragent.get("port") + "/robot";
            String s = UUID.randomUUID().toString();
            // A random UUID name keeps each download from overwriting another zip in the applog
            // folder.
            String filepath = downloadPath + serverName+File.separator+"applog"+File.separator + s + ".zip";
            file = new File(filepath);
            File parentDir = file.getParentFile();
            // Creates the applog folder on the first copy for this server.
            if(!parentDir.exists()){
                parentDir.mkdirs();
            }
            HttpClient.postDownLoadSecurity(url,data,filepath,0x1b7740,60000,null);
            File fileUUID = new File(filepath);
            // Unpacks into the type folder alongside the files already there, then the temporary
            // zip is deleted.
            ZipUtils.unpack( fileUUID,
                    new File(downloadPath + serverName + File.separator +"applog"+ File.separator + filePath + File.separator));
            fileUUID.delete();
            // Reuses req, so the delete request still carries the type; fileName is now the
            // agent's zip path and delete is 1.
            req.put("fileName", zipFilePath);
            req.put("delete", 1);
            HttpClient.doPostSecurityByIp("CHECKFILE", monitorInfo.getIp(), req, 0x5b8d80, 60000);
        }catch(Exception e){
            // Any failure, including download or unpack errors, is logged with the IP and type and
            // ends only this copy.
            logger.error(monitorInfo.getIp() + " copy " + filePath + " log failed", e);
        }
    }
}
