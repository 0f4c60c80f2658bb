/*
 * Turns the nginx access log on or off, shows a config file, or overwrites one, either locally or
 * through a robot service on the target machine. Each editing or viewing method picks its route by
 * asking MachineInfoManager whether the server's IP maps to the master monitor. On that machine
 * the file is read and written with java.nio; otherwise a request goes to the robot at that IP.
 * The edit method follows every change with an nginx syntax test and reloads only if that test
 * passes. viewNginxConfig and editCustom first require the path to lie under the server directory.
 * Results are plain strings returned as Object.
 */
package weaver.monitor.rule.common.ui.services.performance;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.common.ActionType;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.serviceInspection.util.ExecShellUtil;

/**
 *
 * 操作NGINX配置文件
 *
 */
public class NginxConfigService {
    /**
     * Appended to serverDir as text to form the file that edit rewrites, for example
     * "/data/software/nginx/conf.d/weapp.conf".
     */
    public static final String NGINX_CONFIG_PATH = "/conf.d/weapp.conf";
    /**
     * Any line containing this text, commented out or not, is treated by edit as the access-log
     * directive.
     */
    public static final String NGINX_ACCESS_CONFIG = "access_log";
    //nginx -t
    public static final String NGINX_CONFIG_TEST_CMD = "/sbin/./nginx -t";
    //nginx -s reload
    public static final String NGINX_RELOAD_CMD = "/sbin/./nginx -s reload";
    /**
     * Private, so the holder's instance is the only one; the holder class, and with it the
     * instance, is initialised on the first getInstance call.
     */
    private NginxConfigService(){}
    /** 单例 */
    private static class NginxConfigServiceHolder {
        private static final NginxConfigService NGINX_CONFIG_SERVICE = new NginxConfigService();
    }

    public static NginxConfigService getInstance() {
        return NginxConfigServiceHolder.NGINX_CONFIG_SERVICE;
    }

    /**
     * 打开NGINX的access日志配置
     */
    public Object open() {
        String result = "";
       // Every server of type around_server named nginx is edited in turn. Result is overwritten
       // each time, so the caller sees only the last matching server's outcome, or an empty string
       // when none match.
       for(ServerInfo serverInfo : ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos()){
            if(serverInfo.getServertype().equals("around_server")&&serverInfo.getServerName().equals("nginx")){
                String serverDir = serverInfo.getServerDir();
                result = (String) NginxConfigService.getInstance().edit(serverInfo, serverDir, true);
            }
        }
        return result;
    }

    /**
     * 关闭NGINX的access日志配置
     */
    public Object close() {
        String result = "";
        // Mirrors open but passes false, so matching lines become commented out.
        for(ServerInfo serverInfo : ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos()){
            if(serverInfo.getServertype().equals("around_server")&&serverInfo.getServerName().equals("nginx")){
                String serverDir = serverInfo.getServerDir();
                result = (String) NginxConfigService.getInstance().edit(serverInfo, serverDir, false);
            }
        }
        return result;
    }

    /**
     * 编辑NGINX配置文件
     * @param serverInfo 服务器对象
     * @param serverDir nginx的服务器目录地址，例如：/data/software/nginx
     * @param status true为访问路由的编辑，false为关闭路由的编辑
     *
     */
    public Object edit(ServerInfo serverInfo, String serverDir, boolean status) {
        // Plain concatenation; the nginx -t and reload commands below are built from serverDir the
        // same way.
        String nginxConfPath = serverDir + NGINX_CONFIG_PATH;
        String result = "";
        //判断该服务器是否为监控服务器，是则在本机进行配置文件读取和生效，不是则通过机器人在其服务器上进行配置文件读取和生效。
        if (MachineInfoManager.getInstance().isMasterMonitor(MachineInfoManager.getInstance().getMachineIdByIp(serverInfo.getMachineInfo().getIp()))) {
            try {
                List<String> lines = Files.readAllLines(Paths.get(nginxConfPath));
                List<String> modifiedLines = lines.stream().map(line -> {
                    // On enabling, the whole line is replaced, so any indentation, other log path
                    // or other format on that line is lost.
                    if (org.apache.commons.lang3.StringUtils.isNotBlank(line) && line.contains(NGINX_ACCESS_CONFIG)&&status) {
                        return "access_log logs/access.log main;"; // 取消注释
                    }else if(line.trim().contains(NGINX_ACCESS_CONFIG)&&!status) {
                        return "#access_log logs/access.log main;"; // 添加注释
                    }
                    return line;
                }).collect(Collectors.toList());
                // The file is overwritten before the syntax test. If the test fails, the original
                // lines are written back.
                Files.write(Paths.get(nginxConfPath), modifiedLines);
                //测试配置文件有效性
                String cmdTest =  serverDir + NGINX_CONFIG_TEST_CMD;
                // Success is judged only by the substring "test is successful" in the command
                // output.
                String cmdResult = ExecShellUtil.execShell(serverInfo, cmdTest,"sh");
                //如果测试配置有效，则重新加载
                if(cmdResult.contains("test is successful")){
                    cmdTest = serverDir + NGINX_RELOAD_CMD;
                    String execResult = ExecShellUtil.execShell(serverInfo, cmdTest,"sh");
                    // Non-blank reload output is passed back to the caller as the result, instead
                    // of the success message.
                    if(org.apache.commons.lang3.StringUtils.isNotBlank(execResult)){
                        result = execResult;
                    }else{
                        result = "nginx.conf has been modified successfully.";
                    }
                }else {
                    // Puts back the lines read before the edit, so a config that fails the test
                    // does not stay on disk.
                    Files.write(Paths.get(nginxConfPath), lines);
                    result = "nginx.conf has been modified failure.";
                }
            } catch (IOException e) {
                e.printStackTrace();
                return "nginx.conf has been modified failure.";
            }
        } else {
            // The robot receives the path and the flag and edits the file on its machine. Its
            // reply is not parsed; a blank or null reply counts as failure.
            Map<String, Object> paramMap = new HashMap<>();
            paramMap.put("nginxConfPath", nginxConfPath);
            paramMap.put("editStatus", status);
            String robotResponse = HttpClient.doPostSecurityByIp("editNginxConfig", "e-monitor-robot-server", serverInfo.getMachineInfo().getIp(), paramMap, 600000, 5000);
            if (org.apache.commons.lang3.StringUtils.isNotBlank(robotResponse) ) {
                //测试配置文件有效性
                String cmdTest =  serverDir + NGINX_CONFIG_TEST_CMD;
                // Same test-then-reload sequence as the local branch, without the restore step.
                String cmdResult = ExecShellUtil.execShell(serverInfo, cmdTest,"sh");
                //如果测试配置有效，则重新加载
                if(cmdResult.contains("test is successful")){
                    cmdTest = serverDir + NGINX_RELOAD_CMD;
                    String execResult = ExecShellUtil.execShell(serverInfo, cmdTest,"sh");
                    if(org.apache.commons.lang3.StringUtils.isNotBlank(execResult)){
                        result = execResult;
                    }else{
                        result = "nginx.conf has been modified successfully.";
                    }
                }else {
                    result = "nginx.conf has been modified failure.";
                }
            } else {
                result = "nginx.conf has been modified failure.";
            }
        }
        return result;
    }
    /**
     * 查看NGINX配置文件，保持和编辑NGINX的编辑一样，编辑之前就可以查看NGINX配置内容,不编辑。
     * @param serverInfo 服务器对象
     * @param nginxConfPath NGINX配置文件的全路径
     *
     */
    public Object viewNginxConfig(ServerInfo serverInfo, String nginxConfPath) {
        String result = "";
        // The check runs before either branch; a rejected path gets the same failure string the
        // edit methods use.
        if (!isInsideServerDir(serverInfo, nginxConfPath)) {
            return "nginx.conf has been modified failure.";
        }
        //判断该服务器是否为监控服务器，是则在本机进行配置文件读取和生效，不是则通过机器人在其服务器上进行配置文件读取和生效。
        if (MachineInfoManager.getInstance().isMasterMonitor(MachineInfoManager.getInstance().getMachineIdByIp(serverInfo.getMachineInfo().getIp()))) {
            try {
                List<String> lines = Files.readAllLines(Paths.get(nginxConfPath));
                // List.toString gives "[line1, line2, ...]", so commas inside lines cannot be told
                // apart from separators.
                result = lines.toString();
            }catch (IOException e) {
                e.printStackTrace();
                result = "nginx.conf has been modified failure.";
            }
        } else {
            Map<String, Object> paramMap = new HashMap<>();
            paramMap.put("nginxConfPath", nginxConfPath);
            String robotResponse = HttpClient.doPostSecurityByIp("viewNginxConfig", "e-monitor-robot-server", serverInfo.getMachineInfo().getIp(), paramMap, 600000, 5000);
            if (org.apache.commons.lang3.StringUtils.isNotBlank(robotResponse) ) {
                // The robot's reply is read as JSON and its "data" field is returned, which is
                // null when that field is absent.
                JSONObject jsonObject = JSON.parseObject(robotResponse);
                String fileContent = jsonObject.getString("data");
                result = fileContent;
            } else {
                result = "nginx.conf has been modified failure.";
            }
        }
        return result;
    }

    /**
     * 编辑自定义NGINX配置文件
     * @param serverInfo 服务器对象
     * @param nginxConfPath NGINX配置文件的全路径
     *
     */
    public Object editCustom(ServerInfo serverInfo, String nginxConfPath, String content) {
        String result = "";
        if (!isInsideServerDir(serverInfo, nginxConfPath)) {
            return "nginx.conf has been modified failure.";
        }
        //判断该服务器是否为监控服务器，是则在本机进行配置文件读取和生效，不是则通过机器人在其服务器上进行配置文件读取和生效。
        if (MachineInfoManager.getInstance().isMasterMonitor(MachineInfoManager.getInstance().getMachineIdByIp(serverInfo.getMachineInfo().getIp()))) {
            try {
                // Content is split at every comma into lines, so "a,b" becomes two lines, and a
                // comma inside a directive splits that directive.
                List<String> modifiedLines = Arrays.asList(content.split(","));
                Files.write(Paths.get(nginxConfPath), modifiedLines);
                // The file is read back so the result shows what was actually stored, in the same
                // bracketed form viewNginxConfig uses.
                List<String> linesAfterEdit = Files.readAllLines(Paths.get(nginxConfPath));
                result = linesAfterEdit.toString();
            }catch (IOException e) {
                e.printStackTrace();
                result = "nginx.conf has been modified failure.";
            }
        } else {
            Map<String, Object> paramMap = new HashMap<>();
            paramMap.put("nginxConfPath", nginxConfPath);
            paramMap.put("nginxConfContent", content);
            // Same robot action as edit, but sends nginxConfContent instead of editStatus; no
            // syntax test or reload follows, here or locally.
            String robotResponse = HttpClient.doPostSecurityByIp("editNginxConfig", "e-monitor-robot-server", serverInfo.getMachineInfo().getIp(), paramMap, 600000, 5000);
            if (org.apache.commons.lang3.StringUtils.isNotBlank(robotResponse) ) {
                JSONObject jsonObject = JSON.parseObject(robotResponse);
                String fileContent = jsonObject.getString("data");
                result = fileContent;
            } else {
                result = "nginx.conf has been modified failure.";
            }
        }
        return result;
    }

    /**
     * 判断配置文件路径是否位于该nginx服务器目录之下
     */
    private static boolean isInsideServerDir(ServerInfo serverInfo, String confPath) {
        if (confPath == null) {
            return false;
        }
        // A missing server directory becomes "", which resolves to the process's working
        // directory.
        String serverDir = serverInfo.getServerDir() == null ? "" : serverInfo.getServerDir();
        try {
            // normalize removes "." and ".." by text alone, so "/data/nginx/../etc/x" becomes
            // "/data/etc/x" and fails the check.
            Path base = Paths.get(serverDir).toAbsolutePath().normalize();
            Path target = Paths.get(confPath).toAbsolutePath().normalize();
            // Path.startsWith compares whole name elements, so "/data/nginx2/a.conf" does not
            // count as inside "/data/nginx".
            return target.startsWith(base);
        } catch (InvalidPathException e) {
            return false;
        }
    }

}
