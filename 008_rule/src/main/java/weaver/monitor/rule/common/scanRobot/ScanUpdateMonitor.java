/*
 * Runs as a scheduled rule that, when the autoUpgrade setting holds a value, waits a random few
 * seconds and then builds an update package and passes its file name to the batch update for the
 * master and robots. It also checks versions. The local version is the name of the newest file in
 * the conf/version directory under the monitor root. Each agent reports its own version over HTTP
 * at /version.json. The per-IP check yields true, false or null, and the no-argument check
 * combines those results over the first page of agents.
 */
package weaver.monitor.rule.common.scanRobot;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

import weaver.monitor.bean.MonitorInfo;
import weaver.monitor.bean.PageInfo;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.rule.common.cluster.MonitorAgentService;
import weaver.monitor.rule.common.mapper.MonitorVersionLogsMapper;
import weaver.monitor.rule.common.request.BatchUpdateReq;
import weaver.monitor.rule.common.template.CronScheduleRuleTemplate;
import weaver.monitor.rule.common.ui.dto.UpdateMonitorDTO;
import weaver.monitor.rule.common.ui.services.MasterMonitorService;
import weaver.monitor.rule.common.ui.util.MonitorUpdateUtils;
import weaver.monitor.util.SpringContextUtil;

public class ScanUpdateMonitor extends CronScheduleRuleTemplate {
    private static   MonitorVersionLogsMapper monitorVersionLogsMapper = SpringContextUtil.getBean(MonitorVersionLogsMapper.class);
         private String masterAndAgentPackagePath = RuntimeUtil.getWebAppRootPath() + File.separator + "updateMasterAndAgent" + File.separator;
        private MasterMonitorService masterMonitorService = new MasterMonitorService();
    /**
     * Monitor root with a trailing separator, to which getMonitorVersion appends the conf/version
     * subpath.
     */
    final String MonitorPath = String.format("%s%s", RuntimeUtil.E_MONITOR_ROOT_PATH, File.separator);
    /**
     * Agent service that the no-argument check uses to list deployed agents.
     */
    private MonitorAgentService server = new MonitorAgentService();



    @Override
    public void process()  {

        //查看自动升级配置
        String autoUpgradeValue = SystemSetting.getProperty("autoUpgrade");
        // Any non-empty value other than the literal text null turns the upgrade on, and the
        // value's content is not otherwise read here.
        if (StringUtils.isEmpty(autoUpgradeValue) || "null".equals(autoUpgradeValue)) {
            logger.info("定时版本升级，未开启");
            return;
        }
        //随机等待 0~10 秒后再升级
        try {
            Random rd = new Random();
            // nextInt(10000) gives a wait of 0 to 9999 ms. If the wait is interrupted, the stack
            // trace is printed and the upgrade still goes ahead.
            Thread.sleep(rd.nextInt(10000));
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        logger.info("定时版本升级，开始");
        // A default DTO is used, and the returned file name is handed straight to the batch update
        // request.
        String nameFile = MonitorUpdateUtils.updateMonitor(UpdateMonitorDTO.builder().build());
        masterMonitorService.updateMasterAndRobot(BatchUpdateReq.builder().fileName(nameFile).build());


    }
    public Boolean checkMonitorVersion(){
        //遍历升级ip
        PageInfo<MonitorInfo> pageMS =  server.getPageMSForNewContainerDeploy(null, 1, 100);
        for(MonitorInfo monitorInfo : pageMS.getContent()){
            // Stops at the first agent whose version differs from the local one or cannot be read.
            if(!Boolean.TRUE.equals(checkMonitorVersion(monitorInfo.getIp()))){
                return false;
            }
        }
        // Also reached when the page has no agents.
        return true;
    }
    //对应监控版本与当前版本一致返回true，不一致返回false，失败返回null
    public Boolean checkMonitorVersion(String ip) {
        // This is read before the try block, so a missing or empty version directory throws to the
        // caller instead of becoming null.
        String monitorVersion = getMonitorVersion();
        CloseableHttpClient httpclient = HttpClients.createDefault();
            try {
                MonitorAgentService  service = new MonitorAgentService();
                Map<String, Object> monitoragent = service.getAgentDataByIp(ip);
                // The port comes from the agent record stored for this IP.
                HttpGet httpGet = new HttpGet("http://" + ip + ":" + monitoragent.get("port") + "/version.json");
                // Connect and socket read timeouts of 10 s each stop an unresponsive agent from
                // blocking indefinitely.
                httpGet.setConfig(RequestConfig.custom().setSocketTimeout(10000).setConnectTimeout(10000).build());
                CloseableHttpResponse response = httpclient.execute(httpGet);
                try {
                    Map<String, Object> result = new HashMap<>();
                    int code = response.getStatusLine().getStatusCode();
                    result.put("code", code);
                    // Only status 200 is parsed, and any other code falls through to the final
                    // return of null.
                    if (code == 200) {
                        HttpEntity httpEntity = response.getEntity();
                        String respContent = EntityUtils.toString(httpEntity, Charset.forName("utf-8"));
                        // 创建 ObjectMapper 实例
                        ObjectMapper objectMapper = new ObjectMapper();
                        // 解析 JSON 字符串
                        JsonNode jsonNode = objectMapper.readTree(respContent);
                        // 获取 "message" 属性的值
                        String version = jsonNode.get("message").asText();

                        // The agent's message text must equal the local newest file name exactly,
                        // and a reply without a message field throws and becomes null.
                        return  monitorVersion.equals(version)?true:false;
                    }
                } finally {
                    // The response is closed here before the outer finally closes the client.
                    response.close();
                }
            } catch (Exception e){
                // Any failure in lookup, connection, reading or JSON parsing maps to null, meaning
                // the version is unknown.
                return null;
            } finally {
                try {
                    httpclient.close();
                } catch (IOException e) {
                }
            }
            return null;
    }
    /**
     * Expects the directory to exist and hold at least one entry, because listFiles returns null
     * for a missing directory and files[0] needs a first element.
     */
    public String getMonitorVersion(){
        String dirPath = MonitorPath + "/conf/version";
        File dir = new File(dirPath);
        File[] files = dir.listFiles();

        // 按照最后修改时间降序排序
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                // Arguments are reversed so the newest file sorts first, so modification times
                // 300, 100 and 200 end up ordered 300, 200, 100.
                return Long.compare(f2.lastModified(), f1.lastModified());
            }
        });

        // 获取最近修改的文件
        File latestFile = files[0];
        System.out.println("最近的文件是：" + latestFile.getName());
        // The file name itself serves as the version string and is compared verbatim with agent
        // replies.
        return latestFile.getName();
    }
}
