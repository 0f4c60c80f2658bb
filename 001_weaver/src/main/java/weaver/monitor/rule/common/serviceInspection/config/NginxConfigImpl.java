/*
 * Collects Nginx inspection entries for each server registered as an "around_server" named
 * "nginx", by running shell commands on that server through ExecShellUtil and wrapping what they
 * print in StaticConfig entries. config() visits each matching server and appends, in order, the
 * parsed weapp.conf entries, selected nginx.conf lines, the OpenSSL build value and the upstream
 * module flags. Every entry is keyed by the machine IP, with "-" in the two middle fields. Paths
 * are built by appending the relative constants below to the server's own install directory.
 */
package weaver.monitor.rule.common.serviceInspection.config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.serviceInspection.Config;
import weaver.monitor.rule.common.serviceInspection.enums.ConfigRules;
import weaver.monitor.rule.common.serviceInspection.inspection.StaticConfig;
import weaver.monitor.rule.common.serviceInspection.util.ExecShellUtil;
import weaver.monitor.rule.common.serviceInspection.util.NginxConfigUtil;

public class NginxConfigImpl implements Config {
    //weaapp配置文件路径
    public static final String WEAPP_CONFIG_PATH = "/conf.d/weapp.conf";
    //nginx配置文件路径
    public static final String NGINX_CONFIG_PATH = "/conf/nginx.conf";
    //查询nginx编译参数
    public static final String NGINX_STICKY_CMD = "nginx -V 2>&1 | grep 'configure arguments'";


    @Override
    public String groupName() {
        return "Nginx缓存配置";
    }

    @Override
    public List<StaticConfig> config() {
        List<StaticConfig> resultList = new ArrayList<>();
        // Servers whose type or name do not match are skipped, so a list with no Nginx server
        // yields an empty result.
        List<ServerInfo> allServerInfos = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();
        for (ServerInfo serverInfo : allServerInfos) {
            if (!serverInfo.getServertype().equals("around_server") || !serverInfo.getServerName().equals("nginx")) {
                continue;
            }
            resultList.addAll(loadWeappConf(serverInfo));
            resultList.addAll(loadNginxConf(serverInfo));
            resultList.addAll(loadOpensslVersion(serverInfo));
            resultList.addAll(loadNginxSticky(serverInfo));
        }
        return resultList;
    }

    /**
     * Reads weapp.conf from the server directory and hands the whole text to NginxConfigUtil for
     * parsing. An empty or missing response adds nothing.
     */
    public List<StaticConfig> loadWeappConf(ServerInfo serverInfo) {
        List<StaticConfig> resultList = new ArrayList<>();
        String response = null;
        String filePath = serverInfo.getServerDir() + WEAPP_CONFIG_PATH;
        String cmd = "cat " + filePath;
        String mark = "cat";
        response = ExecShellUtil.execShell(serverInfo, cmd, mark);
        if (!StringUtils.isEmpty(response)) {
            //解析nginx配置文件
            resultList.addAll(NginxConfigUtil.parseNginxConfig(serverInfo, filePath, response));
        }
        return resultList;
    }


    /**
     * Each grep returns the whole matching line of nginx.conf, comment markers included, and that
     * raw text becomes the entry value. If a directive is absent, its entry is left out, except
     * client_max_body_size.
     */
    public List<StaticConfig> loadNginxConf(ServerInfo serverInfo) {
        List<StaticConfig> resultList = new ArrayList<>();
        String serverDir = serverInfo.getServerDir();
        String response = null;
        String cmd = "cat " + serverDir + NGINX_CONFIG_PATH + "|grep 'server_tokens'";
        String mark = "cat";
        response = ExecShellUtil.execShell(serverInfo, cmd, mark);
        if (!StringUtils.isEmpty(response)) {
            resultList.add(new StaticConfig(serverInfo.getMachineInfo().getIp(), "-", "-", "nginx.server_tokens", response));
        }
        cmd = "cat " + serverDir + NGINX_CONFIG_PATH + "|grep 'server_tag'";
        response = ExecShellUtil.execShell(serverInfo, cmd, mark);
        if (!StringUtils.isEmpty(response)) {
            resultList.add(new StaticConfig(serverInfo.getMachineInfo().getIp(), "-", "-", "nginx.server_tag", response));
        }
        cmd = "cat " + serverDir + NGINX_CONFIG_PATH + "|grep 'worker_connections'";
        response = ExecShellUtil.execShell(serverInfo, cmd, mark);
        if (!StringUtils.isEmpty(response)) {
            resultList.add(new StaticConfig(serverInfo.getMachineInfo().getIp(), "-", "-", "nginx.worker_connections", response));
        }

        cmd = "cat " + serverDir + NGINX_CONFIG_PATH + "|grep 'client_max_body_size'";
        response = ExecShellUtil.execShell(serverInfo, cmd, mark);
        if (!StringUtils.isEmpty(response)) {
            resultList.add(new StaticConfig(serverInfo.getMachineInfo().getIp(), "-", "-", "nginx.client_max_body_size", response));
        }else{//默认1m
            resultList.add(new StaticConfig(serverInfo.getMachineInfo().getIp(), "-", "-", "nginx.client_max_body_size", "未配置client_max_body_size"));
        }

        // After the fixed directives, every item listed for the "NginxService" group in
        // ConfigRules is checked by specifyConfigCheck. This adds one entry per item whether or
        // not it is found.
        List<String> nginxServiceItems = ConfigRules.getItemsByGroupName("NginxService");
        for (String item : nginxServiceItems){
            specifyConfigCheck(item,serverInfo,resultList);
        }

        return resultList;
    }

    /**
     * Reports whether three upstream modules were compiled in, as "true" or "false" entries. If
     * the command prints nothing, no entries are added at all.
     */
    public List<StaticConfig> loadNginxSticky(ServerInfo serverInfo) {
        List<StaticConfig> resultList = new ArrayList<>();
        String response = null;
        String cmd = NGINX_STICKY_CMD;
        String mark = "sh";
        response = ExecShellUtil.execShell(serverInfo, cmd, mark);
        if (!StringUtils.isEmpty(response)) {
            // Splits the configure arguments on spaces and joins only the --add-module tokens. For
            // example, "--add-module=/src/nginx-sticky-module-ng" makes the sticky check below
            // true, while the same name passed under another option would not count.
            List<String> configList = Arrays.asList(response.split(" "));
            String modules = "";
            for (String config:configList) {
                if(StringUtils.isNotBlank(config)&&config.startsWith("--add-module")){
                    modules+=config;
                }
            }
            if(modules.contains("nginx_upstream_check_module-master")){
                resultList.add(new StaticConfig(serverInfo.getMachineInfo().getIp(), "-", "-", "nginx_upstream_check_module-master","true"));
            }else {
                resultList.add(new StaticConfig(serverInfo.getMachineInfo().getIp(), "-", "-", "nginx_upstream_check_module-master","false"));
            }
            if(modules.contains("nginx-sticky-module-ng")){
                resultList.add(new StaticConfig(serverInfo.getMachineInfo().getIp(), "-", "-", "nginx-sticky-module-ng","true"));
            }else {
                resultList.add(new StaticConfig(serverInfo.getMachineInfo().getIp(), "-", "-", "nginx-sticky-module-ng","false"));
            }
            if(modules.contains("ngx_http_upstream_session_sticky_module")){
                resultList.add(new StaticConfig(serverInfo.getMachineInfo().getIp(), "-", "-", "ngx_http_upstream_session_sticky_module","true"));
            }else {
                resultList.add(new StaticConfig(serverInfo.getMachineInfo().getIp(), "-", "-", "ngx_http_upstream_session_sticky_module","false"));
            }
        }
        return resultList;
    }



    /**
     * Removes the "nginx." prefix to get the directive name to grep for, e.g.
     * "nginx.keepalive_timeout" becomes "keepalive_timeout". The entry keeps the full item name.
     * trimToEmpty turns a null or blank response into an empty value, so an entry is always added.
     */
    private void specifyConfigCheck(String item, ServerInfo serverInfo, List<StaticConfig> resultList) {
        String configName = item.replace("nginx.","");
        String serverDir = serverInfo.getServerDir();
        String response = null;
        String cmd = "cat " + serverDir + NGINX_CONFIG_PATH + "| grep '"+configName+"'";
        String mark = "cat";
        response = ExecShellUtil.execShell(serverInfo, cmd, mark);
        resultList.add(new StaticConfig(serverInfo.getMachineInfo().getIp(), "-", "-", item,StringUtils.trimToEmpty(response)));
    }


    /**
     * 获取nginx openssl配置版本
     * @param serverInfo
     * @return
     */
    private List<StaticConfig> loadOpensslVersion(ServerInfo serverInfo) {
        List<StaticConfig> resultList = new ArrayList<>();
        String serverDir = serverInfo.getServerDir();
        String response = null;
        // Runs the nginx binary under the server directory, unlike the sticky check, and keeps
        // only output lines that contain --with-openssl.
        String cmd = serverDir+ "/sbin/./nginx -V 2>&1 | grep -- '--with-openssl'";
        String mark = "sh";
        response = ExecShellUtil.execShell(serverInfo, cmd, mark);
        if (!StringUtils.isEmpty(response)) {
            List<String> configList = Arrays.asList(response.split(" "));
            for (String config:configList) {
                if(config.contains("--with-openssl")){
                    // The value is the text between the first and second "openssl" in the token,
                    // with every hyphen stripped. A token that contains "openssl" only once, at
                    // its very end, leaves no second part to take.
                    String opensslVersion = config.split("openssl")[1].replace("-", "");
                    resultList.add(new StaticConfig(serverInfo.getMachineInfo().getIp(), "-", "-", "nginx.openssl.version",opensslVersion));
                }
            }
        }
        return resultList;
    }

}
