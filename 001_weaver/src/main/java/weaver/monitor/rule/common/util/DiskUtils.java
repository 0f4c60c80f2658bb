/*
 * Decides whether a server has enough disk room, returning false when it does not. Unless the
 * agentUpgrade setting is "http" or finalHttpUpgrade is set, it first checks SSH connectivity and,
 * on Tomcat, runs df over SSH, failing when that check reports anything. In every mode it then
 * runs df through the server's agent over HTTP. It fails when use exceeds 90 percent or available
 * gigabytes fall below minDiskSpace. An unparsable agent reply counts as enough space.
 */
package weaver.monitor.rule.common.util;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.util.CollectionUtils;

import weaver.monitor.common.SystemSetting;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.cluster.CreateServerService;
import weaver.monitor.rule.common.commondetect.util.ServerMachineDetUtil;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.util.JsonUtil;

/**
 * 磁盘工具类
 */
public class DiskUtils {
    private static final Logger logger = Logger.getLogger(DiskUtils.class);

    /**
     * 检测磁盘空间
     *
     * @param ip 服务器IP
     * @return 磁盘空间是否充足
     */
    public static Boolean checkDiskInfo(double minDiskSpace,String ip,String path,Boolean isMaster,Boolean finalHttpUpgrade) {
        /**
         * 日志目录
         */
        String monitorDir = XcUtils.transToDomainsPath(MachineInfoManager.getInstance().getMonitorDir(ip));
        String agentUpgrade = SystemSetting.getProperty("agentUpgrade");//是否采用http下载方式
        if ("http".equals(agentUpgrade) || finalHttpUpgrade) {
            //直接采用http 下载
        } else {
            // The user, password and port in serverInfo are used only by the Tomcat SSH check
            // below.
            HashMap<String, String> serverInfo = XcShellUtils.getServerInfo(ip);

            CreateServerService.AnsibleRs ansibleRs = XcShellUtils.checkConnConfigOnly(ip);
            if(ansibleRs.isFailed()){
                logger.info("服务器," + ip + "服务器SSH连接异常," + ip + ":SSH连接异常");
                return false;
            }

            try {
                if(PlatformConfigHelper.isTomcat()) {
                    //检测磁盘
                    List<String> result = ServerMachineDetUtil.checkMachine(ip, serverInfo.get("user"), serverInfo.get("pass"), serverInfo.get("port"),"df -BG "+ monitorDir);
                    // Any non-empty result list from checkMachine is treated as a disk problem,
                    // logged, and answered with false.
                    if(!CollectionUtils.isEmpty(result)){
                        logger.info("磁盘检测："+JSONObject.toJSONString(result));
                        return false;
                    }
                }
            } catch (Exception e) {
                // An exception in the SSH check is only printed, and the agent check below still
                // runs.
                e.printStackTrace();
            }
        }
        // 通过代理执行 df 命令，使用率超过90%视为空间不足
        Map<String, Object> req = new HashMap<>();
        // The same df command is sent to the agent as a DO_LINUXSHELL request in both SSH and HTTP
        // modes.
        req.put("shell", "df -BG "+ monitorDir);
        String respon= HttpClient.doPostSecurityByIp("DO_LINUXSHELL", ip, req, 6000000,60000);
        Map<String, Object> resmap = null;
        try {
            resmap = JsonUtil.toObjectMap(respon);
        } catch (Exception e) {
            logger.error(">>>>解析代理自定义日志下载返回信息异常：" + e.getMessage());
            // A reply that cannot be parsed returns true, so it is counted as enough space.
            return true;
        }
        String data = (String) resmap.get("data");
        if(!StringUtils.isEmpty(data)){
            try {
                String[] s = data.split(" ");
                // Splitting on single spaces, the second-to-last token is read as Use%: "91%"
                // gives 91, which exceeds 90 and fails, while exactly 90 passes.
                String len = s[s.length-2];
                String[] split = len.split("%");
                if(Integer.parseInt(split[0])>90){
                    return false;
                }
                // The token before Use% is the available space in GB, e.g. "40G" gives 40.
                String[] t = data.trim().split("\\s+");
                if(Double.parseDouble(t[t.length-3].split("G")[0]) < minDiskSpace){
                    return false;
                }
            } catch (Exception e) {
                // A reply that cannot be split or parsed as expected is printed and falls through
                // to true.
                e.printStackTrace();
            }
        }

        return true;
    }
}
