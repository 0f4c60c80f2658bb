/*
 * Builds one nginx config with an upstream of all app nodes and a server block that proxies every
 * path to it. It then writes the config onto the nginx machine and reloads nginx there, all
 * through one root shell batch. confFile and nginxBin are static so the cluster change step can
 * find the same file and binary.
 */
package weaver.monitor.rule.common.ui.deploy;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.rule.common.ui.deploy.vo.DeployHostVo;
import weaver.monitor.rule.common.ui.deploy.vo.DeployMsg;
import weaver.monitor.rule.common.ui.deploy.vo.DeployNginxVo;
import weaver.monitor.rule.common.util.XcShellUtils;

/**
 * 集群部署：nginx把各应用节点（resin，ip:eport）作为一个upstream做负载均衡，监听nport；
 * 配置写入nginx的conf.d/ecology_cluster.conf后校验并重新加载。
 */
public class DeployResinNginx {

    /**
     * The upstream name also names the conf file and is matched by the sed in DeployChange, so
     * renaming it breaks later cluster changes.
     */
    public static final String UPSTREAM = "ecology_cluster";

    private final List<DeployHostVo> hosts;
    private final DeployNginxVo nginx;

    public DeployResinNginx(List<DeployHostVo> hosts, DeployNginxVo nginx) {
        this.hosts = hosts;
        this.nginx = nginx;
    }

    public DeployMsg deploy() {
        StringBuilder conf = new StringBuilder();
        conf.append("upstream ").append(UPSTREAM).append(" {\n");
        // ip_hash / least_conn pick the balance mode; any other value keeps nginx's round robin
        if ("ip_hash".equals(nginx.getMode()) || "least_conn".equals(nginx.getMode())) {
            conf.append("    ").append(nginx.getMode()).append(";\n");
        }
        conf.append(serverLines(hosts));
        conf.append("}\n");
        conf.append("server {\n");
        conf.append("    listen ").append(nginx.getNport()).append(";\n");
        conf.append("    location / {\n");
        conf.append("        proxy_pass http://").append(UPSTREAM).append(";\n");
        conf.append("        proxy_set_header Host $host:$server_port;\n");
        conf.append("        proxy_set_header X-Real-IP $remote_addr;\n");
        conf.append("        proxy_set_header X-Forwarded-For $proxy_add_x_forwarded_for;\n");
        conf.append("    }\n");
        conf.append("}\n");
        String file = confFile(nginx.getPath());
        // The heredoc delimiter is quoted so the shell leaves $host, $remote_addr and the other
        // nginx variables in the text unexpanded; nginx -t checks the new file before -s reload.
        List<String> cmds = Arrays.asList(
                "mkdir -p \"$(dirname '" + file + "')\"",
                "cat > '" + file + "' <<'NGINX_EOF'\n" + conf + "NGINX_EOF",
                nginxBin(nginx.getPath()) + " -t",
                nginxBin(nginx.getPath()) + " -s reload");
        if (!XcShellUtils.doLinuxShellBatch_Root(nginx.getIp(), cmds, DeployShareDisk.LOG_MARK)) {
            return new DeployMsg(false, "nginx" + nginx.getIp() + "配置失败");
        }
        return new DeployMsg(true, "集群部署成功，访问地址：http://" + nginx.getIp() + ":" + nginx.getNport());
    }

    static String serverLines(List<DeployHostVo> hosts) {
        StringBuilder sb = new StringBuilder();
        for (DeployHostVo host : hosts) {
            // Example: hosts a and b with eport 8080 give two lines, "    server a:8080;" and "
            // server b:8080;".
            sb.append("    server ").append(host.getIp()).append(":").append(host.getEport()).append(";\n");
        }
        return sb.toString();
    }

    /** the conf file: under the nginx install path when given, else the system nginx's conf.d */
    public static String confFile(String nginxPath) {
        // Example: "/opt/nginx/" gives /opt/nginx/conf/conf.d/ecology_cluster.conf; a blank path
        // gives /etc/nginx/conf.d/ecology_cluster.conf.
        String dir = StringUtils.isBlank(nginxPath) ? "/etc/nginx/conf.d" : StringUtils.removeEnd(nginxPath, "/") + "/conf/conf.d";
        return dir + "/" + UPSTREAM + ".conf";
    }

    public static String nginxBin(String nginxPath) {
        // A blank path runs nginx from the PATH; otherwise the install's sbin/nginx is used,
        // quoted for paths with spaces.
        return StringUtils.isBlank(nginxPath) ? "nginx" : "'" + StringUtils.removeEnd(nginxPath, "/") + "/sbin/nginx'";
    }
}
