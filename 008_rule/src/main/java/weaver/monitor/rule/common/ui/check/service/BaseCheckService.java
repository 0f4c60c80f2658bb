/*
 * Base class for environment checks. Each subclass's check appends EnvCheckInfo results to a list
 * the caller supplies. The helpers send each operation one of two ways, chosen by whether the
 * target ip is the master monitor machine. On the master, files are read or copied and shell
 * commands run locally. On any other machine, the same work is requested from that machine's robot
 * server over HTTP.
 */
package weaver.monitor.rule.common.ui.check.service;

import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.check.pojo.EnvCheckInfo;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.util.RemoteFileUtil;
import weaver.monitor.rule.common.util.XcShellUtils;
import weaver.monitor.rule.common.util.XcUtils;

public abstract class BaseCheckService {

    /**
     * Matches when at least one digit appears anywhere in str, so "v2" is true and "abc" is false.
     */
    protected boolean containsNumber(String str){
        return str.matches(".*\\d+.*");
    }

    public abstract void check(List<EnvCheckInfo> envCheckInfoList);

    /**
     * Returns the first unsigned integer or decimal in str, or null when it has no digits. For
     * example, "-Xms4g" gives 4.0, "-Xmx512m" gives 512.0, and "" gives null. A minus sign is not
     * part of the match.
     */
    public static Double getNum(String str){
        Pattern pattern = Pattern.compile("(\\d+(\\.\\d+)?)");
        Matcher matcher = pattern.matcher(str);
        if (matcher.find()) {
            return Double.parseDouble(matcher.group());
        }
        return null;
    }

    protected List<ServerInfo> queryServerInfo(String serverName){
        return ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(serverName);
    }

    /**
     * Reads the file at filePath on machine ip as a list of lines. It reads locally on the master
     * and through the remote file helper on other machines.
     */
    protected List<String> getListByLine(String ip,String filePath){
        List<String> lineContend = new ArrayList<>();
        if(isMaster(ip)){
            lineContend = XcUtils.getListByLine(filePath);
        }else{
            lineContend = RemoteFileUtil.getLineContend(filePath, ip);
        }
        return lineContend;
    }

    /**
     * Fourteen digits, year to second, taken from the clock of the JVM running this code.
     */
    public String dateStr(){
        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
    }

    public boolean isMaster(String ip){
        return MachineInfoManager.getInstance().isMasterMonitor_ByIp(ip);
    }

    /**
     * On the master, the file is copied locally into path. On any other machine, a one-element
     * file list is posted to that machine together with the target path.
     */
    protected void sendFile(String ip,String file,String path){
        if(isMaster(ip)){
            XcUtils.copyFile(file,path);
        }else{
            List<String> files = new ArrayList<>();
            files.add(file);
            HttpClient.postUpdateSecurity(ip, false, path, files);
        }
    }

    /**
     * Assumes a MachineInfo record exists for ip and appends "/package" to that machine's monitor
     * directory.
     */
    protected String getpackagePath(String ip){
        MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoByIp(ip);
        String monitorDir = machineInfoById.getMonitorDir();
        return monitorDir + "/package";
    }

    protected void writeLog(String msg){
        LogUtil.writeLog("envCheck", "", msg);
    }

    /**
     * Runs script on machine ip and returns its output. On a non-master machine, the script text
     * goes out as "shellPath" with timeouts of 300000 ms and 15000 ms, and the response's "data"
     * field is returned. Any exception is printed and "" is returned, so a failed call looks the
     * same as empty output.
     */
    protected String doLinuxShell(String ip,String script){
        if (MachineInfoManager.getInstance().isMasterMonitor_ByIp(ip)) {
            return XcShellUtils.doLinuxShell(script).getResult();
        } else {
            try {
                HashMap<String, Object> paramMap = new HashMap<>();
                paramMap.put("targetMachineIp", ip);
                paramMap.put("shellPath", script);
                String response = HttpClient.doPostSecurity("EXEC_SCRIPT_JAVA",  "e-monitor-robot-server", ip, paramMap, 300 * 1000, 15000);
                JSONObject entries = JSONUtil.parseObj(response);
                String data = entries.getStr("data");
                return data;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return "";
    }

}
