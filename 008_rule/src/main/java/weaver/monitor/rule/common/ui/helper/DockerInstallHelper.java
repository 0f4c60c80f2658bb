/*
 * Installs Docker on a remote machine found by IP. It sends and unzips a packaged installer,
 * writes its install.conf, runs install.sh as root, and then checks the output of "docker ps -a".
 * install wraps installDocker so that any exception becomes a logged false. On ARM hosts a docker
 * tgz and a compose file are also sent. If the check still fails on a loongarch64 host, a
 * yum-based command sequence is tried. The dockerd port is stored per machine in a properties
 * file, so repeated runs reuse the same port.
 */
package weaver.monitor.rule.common.ui.helper;

import cn.hutool.core.date.DateUtil;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ObjectUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.constant.InstallConfigConstant;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.constant.InstallDockerConstant;
import weaver.monitor.rule.common.entity.XcShellResult;
import weaver.monitor.rule.common.middleware.MiddlewareContext;
import weaver.monitor.rule.common.ui.services.InstallBaseService;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.util.RemoteFileUtil;
import weaver.monitor.rule.common.util.XcShellUtils;
import weaver.monitor.rule.common.util.XcUtils;
import weaver.monitor.util.PropUtil;

public class DockerInstallHelper extends InstallBaseService {


    /**
     * True only when the path has at least two characters and at least two slashes, e.g.
     * "/opt/jdk" gives true and "/opt" gives false; a null path throws NullPointerException.
     */
    private Boolean checkJdkPath(String path) {
        int count = 0;
        for (int i = 0; i < path.length(); i++) {
            if (path.charAt(i) == '/') {
                count++;
            }
        }
        return path.length() >= 2 && count >= 2;
    }

    /**
     * The result ends with a separator, so callers append "xcDocker" directly to get the remote
     * install directory.
     */
    @Override
    public String getPackagePath(String ip) {
        MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoByIp(ip);
        return machineInfoById.getMonitorDir() + File.separator + "package" + File.separator;
    }

    /**
     * Any exception thrown by installDocker is logged with its full text and reported as false.
     */
    public boolean install(String ip) {

        boolean succ = false;
        try {
            succ = installDocker(ip);
        } catch (Exception e) {
            log(ip, "安装过程出现异常:" + XcUtils.getExceptionString(e));
        }
        return succ;
    }

    public boolean installDocker(String ip) {
        //获取服务器信息
        MachineInfo machineInfoByIp = MachineInfoManager.getInstance().getMachineInfoByIp(ip);
        // ObjectUtils.isEmpty is also true for null, so an unknown IP stops here with a log entry.
        if (ObjectUtils.isEmpty(machineInfoByIp)) {
            log(ip, "未查询到" + ip + "信息");
            return false;
        }
        String machineId = machineInfoByIp.getId();
        // A machine whose docker already answers counts as success, and nothing is sent or run.
        if(this.checkDockerInstall(ip)){
            return true;
        }
        String installPath = this.getPackagePath(ip) + "xcDocker";
        Path docker = XcUtils.getPackageName("docker");
        XcShellUtils.sendFileRemote(ip, docker.toString(), installPath);
        // Unzip runs with -o, so a repeated install overwrites the files left by an earlier
        // attempt.
        XcShellUtils.doLinuxShellRemote2(ip, "cd " + installPath + ";unzip -o " + docker.getFileName());
        //判断ip所在机器是arm还是x86
        boolean isArm = MiddlewareContext.isArm(ip);
        //拷贝docker对应版本的安装包到指定目录下
        if(isArm) {
            String dockerPkgDir = InstallConstant.XC_TOOLS + "/xc/docker/arm";
            Path dockerPath = XcUtils.getPackageName(new File(dockerPkgDir),"docker","tgz");
            Path dockerComposePath = XcUtils.getPackageName(new File(dockerPkgDir),"docker","compose");
            // The architecture folder is checked first; if either file is not found there, both
            // paths are taken from the flat docker folder instead.
            if(dockerPath == null || dockerComposePath == null) {
                //兼容没有按照架构把上传的path进行放置的情况
                dockerPath = Paths.get(InstallConstant.XC_TOOLS + "/xc/docker/docker-29.1.3.tgz");
                // The first tgz name is used when that file exists; otherwise the second name is
                // tried.
                if(!dockerPath.toFile().exists()) {
                    dockerPath = Paths.get(InstallConstant.XC_TOOLS + "/xc/docker/docker-20.10.9.tgz");
                }
                dockerComposePath = Paths.get(InstallConstant.XC_TOOLS + "/xc/docker/docker-compose");
            }
            // Both files must exist on the local side, or the install stops before any script
            // runs.
            if(dockerPath == null || dockerComposePath == null
                    || !dockerPath.toFile().exists() || !dockerComposePath.toFile().exists()) {
                log(ip, "未找到arm下的docker安装包");
                return false;
            }
            sendFile(ip, dockerPath.toString(), installPath);
            sendFile(ip, dockerComposePath.toString(), installPath);
        }
        // Opens permissions on everything unpacked, so install.sh and the sent binaries can be
        // run.
        XcShellUtils.doLinuxShellRemote(ip, "chmod -R 777 " + installPath);
        //配置install.conf
        configInstallConf(machineId, ip);
        //执行脚本
        String output = XcShellUtils.doLinuxShellRemote_Root(ip, "cd " + installPath + ";./install.sh");
        log(ip, "脚本安装结果：" + output);
        //查询是否安装成功成功
        boolean succ = this.checkDockerInstall(ip);
        log(ip, "安装结果:" + succ);
        // The yum fallback is tried only after the packaged script fails, and only on loongarch64
        // hosts.
        if(!succ && MiddlewareContext.isLoongarch64(ip)){
            return this.installDockerLoongarch64(machineId, ip);
        }
        return succ;
    }

    /**
     * Builds INSTALL_DIR and INSTALL_PORT into install.conf. For example, a blank e10_install_path
     * gives INSTALL_DIR "/opt/weaver/dockerInstall/docker" on Linux. On the master monitor the
     * file is edited locally; on any other machine it is edited remotely.
     */
    private String configInstallConf(String machineId, String ip) {
        String configPath = this.getPackagePath(ip) + "xcDocker/install.conf";
        boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor_ByIp(ip);
        Map<String, String> configMap = new HashMap<>();
        String installPath = PropUtil.getProperties(InstallConfigConstant.INSTALL_CONFIG_PATH, "e10_install_path");
        if(StringUtils.isBlank(installPath)){
            installPath = "/opt/weaver/dockerInstall";
        }
        configMap.put("INSTALL_DIR", installPath + File.separator + "docker");
        String dockerPort = getDockerPort(machineId, ip);
        configMap.put("INSTALL_PORT", String.valueOf(dockerPort));

        if (masterMonitor) {
            PropUtil.putSafeProperties(configPath, configMap);
        } else {
            RemoteFileUtil.updatePropFile(configPath, configMap, ip);
        }
        return installPath;
    }

    /**
     * Returns true only if the output is non-blank and contains "CONTAINER", the header that
     * docker ps prints. An error message or "command not found" output therefore counts as not
     * installed.
     */
    public boolean checkDockerInstall(String ip) {
        String cmd = "docker ps -a";
        log(ip, "检测是否安装过docker，执行命令：" + cmd);
        XcShellResult result = XcShellUtils.doLinuxShellByJava(ip, cmd);
        String text = result.getResult();
        log(ip, "检测结果：" + text);
        if(StringUtils.isNotBlank(text) && text.contains("CONTAINER")){
            return true;
        }
        return false;
    }

    /**
     * Reports only whether the transfer succeeded; the file lands in dest on the remote host.
     */
    private boolean sendFile(String ip, String source, String dest) {
        XcShellResult result = XcShellUtils.sendFileRemoteWithResult(ip, source, dest);
        boolean success = result.isSuccess();
        return success;
    }

    /**
     * Every step writes to a per-IP log named docker_install_xc.
     */
    private void log(String ip, String msg) {
        LogUtil.writeLogForIp("docker_install_xc", ip, msg);
    }

    /**
     * Installs Docker from an offline rpm bundle. The bundle is looked up under docker/kylin by
     * the name fragments docker, zip and aarch64 or x86. If that install still fails the docker
     * check, a plain yum install is tried next.
     */
    private boolean installDockerKylin(String machineId, String ip) {
        log(ip, "开始安装麒麟docker...");
        Path dockerPath = null;
        String[] fragment = new String[3];
        fragment[0] = "docker";
        fragment[1] = "zip";
        if (MiddlewareContext.isKylin_arm(ip)) {
            fragment[2] = "aarch64";
        } else {
            fragment[2] = "x86";
        }
        dockerPath = XcUtils.getPackageName(new File(InstallConstant.XC_TOOLS_XC + "docker/kylin"), fragment);
        if (dockerPath == null) {
            log(ip, "未找到docker安装包");
            return false;
        }
        String dockerPort = getDockerPort(machineId, ip);
        String packagePath = getPackagePath(ip);
        log(ip, "发送docker安装包，路径:" + packagePath);
        String installPath = this.getPackagePath(ip) + "xcDocker";
        //发送docker安装包到安装目录下
        boolean sent = sendFile(ip, dockerPath.toString(), installPath);
        log(ip, "发送docker安装包结果:" + sent);
        //执行安装脚本
        ArrayList<String> scriptList = new ArrayList<>();
        // Creates the docker0 bridge and its address before dockerd starts, because the edited
        // ExecStart line binds to that address.
        scriptList.add("ip link add name docker0 type bridge");
        scriptList.add("ip addr add 172.17.0.1/17 dev docker0");
        scriptList.add("ip link set docker0 up");
        scriptList.add("yum remove docker-runc");
        // Renames any earlier extracted docker folder with a timestamp, so the unzip below starts
        // from an empty folder.
        scriptList.add("cd "+installPath+";mv docker docker" + DateUtil.format(new Date(), "yyyyMMddHHmmss"));
        scriptList.add("cd "+installPath+";unzip -o "+dockerPath.getFileName());
        scriptList.add("cd "+installPath+"/docker;yum -y install *.rpm");
        // Rewrites ExecStart so dockerd listens on TCP at the bridge address using the stored
        // port, plus the unix socket, with the systemd cgroup driver.
        scriptList.add("sed -i \"s#^ExecStart=/usr/bin/dockerd.*#ExecStart=/usr/bin/dockerd -H tcp://172.17.0.1:"+dockerPort+" -H unix:///var/run/docker.sock --exec-opt native.cgroupdriver=systemd#g\" /usr/lib/systemd/system/docker.service");
        // daemon-reload is needed after editing the unit file, or start would use the old
        // ExecStart.
        scriptList.add("systemctl daemon-reload");
        scriptList.add("systemctl start docker");
        // Adds the remote login user to the docker group so that user can reach the socket.
        scriptList.add("groupadd docker");
        scriptList.add("gpasswd -a " + XcShellUtils.whoAmI(ip) + " docker");
        for (String script : scriptList) {
            XcShellUtils.doLinuxShellRemote_Root(ip, script, "docker_install");
        }
        boolean installRe = this.checkDockerInstall(ip);
        log(ip, "安装完成，结果：" + installRe);
        if (!installRe) {
            // 使用yum安装
            log(ip, "使用yum安装");
            // The list is reused for the yum path; the bridge commands are not repeated because
            // the bridge already exists.
            scriptList.clear();
            scriptList.add("yum -y install docker");
            scriptList.add("sed -i \"s#^ExecStart=/usr/bin/dockerd.*#ExecStart=/usr/bin/dockerd -H tcp://172.17.0.1:" + dockerPort + " -H unix:///var/run/docker.sock --exec-opt native.cgroupdriver=systemd#g\" /usr/lib/systemd/system/docker.service");
            scriptList.add("systemctl daemon-reload");
            scriptList.add("systemctl start docker");
            for (String script : scriptList) {
                XcShellUtils.doLinuxShellRemote_Root(ip, script, "docker_install");
            }
            installRe = this.checkDockerInstall(ip);
        }
        return installRe;
    }

    /**
     * Uses the key machineId + "_dockerPort". When it is blank, a port is chosen via checkPort
     * starting from DOCKERPORT and saved, so later runs and the config file get the same value.
     */
    private String getDockerPort(String machineId, String ip) {
        String dockerPort = PropUtil.getProperties(InstallDockerConstant.DOCKER_CONFIG, machineId + "_dockerPort");
        if (StringUtils.isBlank(dockerPort)) {
            Integer dockerPortInt = checkPort(ip, InstallDockerConstant.DOCKERPORT);
            dockerPort = String.valueOf(dockerPortInt);
            PropUtil.putSafeProperties(InstallDockerConstant.DOCKER_CONFIG, machineId + "_dockerPort", dockerPort);
        }
        return dockerPort;
    }

    /**
     * Same command sequence as the Kylin path, but packages come only from yum and nothing is sent
     * first.
     */
    private boolean installDockerLoongarch64(String machineId, String ip) {
        log(ip, "开始安装龙芯docker...");
        String dockerPort = getDockerPort(machineId, ip);
        //执行安装脚本
        ArrayList<String> scriptList = new ArrayList<>();
        scriptList.add("ip link add name docker0 type bridge");
        scriptList.add("ip addr add 172.17.0.1/17 dev docker0");
        scriptList.add("ip link set docker0 up");
        scriptList.add("yum -y install docker docker-ce docker-ce-cli containerd.io docker-compose");
        scriptList.add("sed -i \"s#^ExecStart=/usr/bin/dockerd.*#ExecStart=/usr/bin/dockerd -H tcp://172.17.0.1:" + dockerPort + " -H unix:///var/run/docker.sock --exec-opt native.cgroupdriver=systemd#g\" /usr/lib/systemd/system/docker.service");
        scriptList.add("systemctl daemon-reload");
        scriptList.add("systemctl start docker");
        scriptList.add("groupadd docker");
        scriptList.add("gpasswd -a " + XcShellUtils.whoAmI(ip) + " docker");
        // Each command runs separately as root; a failing command does not stop the ones after it,
        // and only the final docker check decides the result.
        for (String script : scriptList) {
            XcShellUtils.doLinuxShellRemote_Root(ip, script, "docker_install");
        }
        boolean installRe = this.checkDockerInstall(ip);
        log(ip, "安装完成，结果：" + installRe);
        return installRe;
    }
}
