/*
 * Adds an nginx container on another host by copying an existing nginx node's directory, then
 * lists the new host in each node's upstream block. extend drives the flow: it records the host in
 * server_machine and picks another enabled nginx node as the source. It zips that node's directory
 * remotely, pulls the archive into the local staging folder, pushes it to the target and unzips it
 * there, rewrites e10.conf, and starts the container with the command built by runScript. After
 * the port check passes, it sets the status to 4 and calls updateE10Conf on the other nodes, which
 * adds missing server lines to each node's upstream weapp-re block and pushes the file back with a
 * remote backup.
 */
package weaver.monitor.rule.common.ui.services.aroundInstall;

import cn.hutool.core.util.StrUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.entity.ServerMachine;
import weaver.monitor.rule.common.entity.XcShellResult;
import weaver.monitor.rule.common.env.EnvHelper;
import weaver.monitor.rule.common.middleware.MiddlewareContext;
import weaver.monitor.rule.common.ui.helper.DockerInstallHelper;
import weaver.monitor.rule.common.ui.manage.ServerMachineManager;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.ui.util.SystemUtil;
import weaver.monitor.rule.common.util.XcShellUtils;
import weaver.monitor.rule.common.util.XcUtils;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.SpringContextUtil;

/**
 * Relies on getImageInfo and loadImage from BaseInstallHelper; all remote work goes through
 * XcShellUtils calls keyed by IP.
 */
public class NginxInstallHelper extends BaseInstallHelper {
    private static final Logger log = LoggerFactory.getLogger(NginxInstallHelper.class);

    /**
     * Local staging directory shared by both flows for pulled archives and config copies; it
     * already ends with a separator, so paths later built with another File.separator contain a
     * doubled separator, which java.io.File collapses.
     */
    private static final String extendNginx = InstallConstant.PACKAGE_PATH + File.separator + "extendNginx" + File.separator;

    /**
     * cmd starts empty and is returned empty when the IP has no machine record, when the server
     * name has no record, or when the name is not "nginx"; only nginx gets a command.
     */
    public String runScript(String ip,String serverName) {
        String cmd = "";
        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoByIp(ip);
        if (ObjectUtils.isEmpty(machineInfo)) {
            LogUtil.writeLog("dockerRunCmd", "", "未查询到ip" + ip + "服务器信息");
            return cmd;
        }
        Map<String, Object> serverMachine = ServerMachineManager.getInstance().getByServerName(serverName);
        if (ObjectUtils.isEmpty(serverMachine)) {
            LogUtil.writeLog("dockerRunCmd", "", "未查询到serverName "+serverName+"信息");
            return cmd;
        }
        // installPath and serverPort come from the record returned for the server name alone, with
        // no machine filter, so they are not tied to the IP passed in.
        String installPath = (String) serverMachine.get("installPath");
        String serverPort = (String) serverMachine.get("serverPort");
        boolean isArm = false;
        String machineId = machineInfo.getId();
        Map<String, String> imageInfo = getImageInfo(serverName, machineId);
        String imagePackage = imageInfo.get("imagePackage");
        String imageName = imageInfo.get("imageName");
        String imageTag = imageInfo.get("imageTag");
        // The IP-based check is tried first; if it throws, the machine-id check decides instead,
        // so a failed probe still selects a template.
        try {
            isArm = MiddlewareContext.isArm(ip);
        } catch (Exception e) {
            isArm = SystemUtil.isArm(machineId);
        }

        if ("nginx".equals(serverName)) {
            // ARM hosts get the /opt/nginx container layout and the bare image name; other hosts
            // get the /opt/weaver/slb layout and an image name prefixed with a registry host.
            if (isArm) {
                cmd = "docker run -e TZ=Asia/Shanghai --restart=always -d --name nginx " +
                        "--network=host " +
                        "-v [installPath]/logs:/opt/nginx/logs " +
                        "-v [installPath]/conf.d:/opt/nginx/conf.d " +
                        "-v [installPath]/ssl_file:[installPath]/ssl_file " +
                        "-v [buildPath]/build:/opt/nginx/build " +
                        "-v [nfsPath]:/nfs/data " +
                        "[imageName]:[imageTag]";
            } else {
                cmd = "docker run -e TZ=Asia/Shanghai --restart=always -d --name nginx " +
                        "--network=host " +
                        "-v [installPath]/logs:/opt/weaver/slb/logs " +
                        "-v [installPath]/conf.d:/opt/weaver/slb/conf.d " +
                        "-v [installPath]/ssl_file:[installPath]/ssl_file " +
                        "-v [buildPath]/build:/opt/weapp/release/build " +
                        "-v [nfsPath]:/nfs/data " +
                        "registry.example/e10/[imageName]:[imageTag]";
            }
            // 获取nfs挂载地址，如果nfsPath为空，则取默认值/nfs/data
            String nfsPath = PropUtil.getProperties(InstallConstant.INSTALL_CONFIG_PATH, "nfsPath");
            if (StrUtil.isBlank(nfsPath)) {
                nfsPath = "/nfs/data";
            }
            // nginx的build地址应该和e10-front关联，如果关联则取e10-front获取nginx的地址，未关联则取当前nginx地址
            Map<String, Object> E10_FRONT = ServerMachineManager.getInstance().getByServerName("e10-front");
            String buildPath="";
            if(ObjectUtils.isNotEmpty(E10_FRONT)){
                buildPath =  E10_FRONT.get("installPath") + File.separator + "nginx";
            }else{
                buildPath=installPath;
            }
            // String.replace swaps every occurrence, so [installPath], which appears on both sides
            // of the ssl_file mount, is filled everywhere in one call.
            cmd = cmd.replace("[installPath]", installPath)
                    .replace("[serverPort]", serverPort)
                    .replace("[imageName]", imageName)
                    .replace("[imageTag]", imageTag)
                    .replace("[buildPath]", buildPath)
                    .replace("[nfsPath]", nfsPath);

        }
        LogUtil.writeLog("dockerRunCmd", "", "服务类型 "+serverName+"服务器 " + ip + " 命令：" + cmd);
        return cmd;
    }

    /**
     * synchronized serializes calls on the same helper instance, so two runs cannot interleave
     * their record inserts, zip cleanup or staging files.
     */
    public synchronized String extend(String ip) {
        LogUtil.writeLog("dockerInstall", "", String.format("开始执行nginx扩展流程，目标IP: %s", ip));
        String serverName = "nginx";

        // 1. 验证周边容器化环境
        if (!EnvHelper.isAroundContainer()) {
            String errorMsg = "当前功能仅支持周边容器化";
            LogUtil.writeLog("dockerInstall", "", String.format("[%s] %s", ip, errorMsg));
            return errorMsg;
        }
        LogUtil.writeLog("dockerInstall", "", String.format("[%s] 验证通过，当前环境支持周边容器化", ip));

        // 2. 获取机器信息
        LogUtil.writeLog("dockerInstall", "", String.format("[%s] 开始获取机器信息", ip));
        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoByIp(ip);
        if (machineInfo == null) {
            String errorMsg = "未找到对应IP的机器信息";
            LogUtil.writeLog("dockerInstall", "", String.format("[%s] %s", ip, errorMsg));
            return errorMsg;
        }
        String machineId = machineInfo.getId();
        LogUtil.writeLog("dockerInstall", "", String.format("[%s] 成功获取机器信息，machineId: %s", ip, machineId));

        // 3. 查询nginx服务状态
        LogUtil.writeLog("dockerInstall", "", String.format("[%s] 开始查询已启用的nginx服务", ip));
        List<ServerMachine> nginxs = ServerMachineManager.getInstance().getAllEnableByServerName(serverName);
        LogUtil.writeLog("dockerInstall", "", String.format("[%s] 共查询到%d个已启用的nginx服务", ip, nginxs.size()));

        // 精确匹配: 查找当前机器上的nginx记录
        Optional<ServerMachine> first = nginxs.stream()
                .filter(n -> n.getMachineId().equals(machineId))
                .findFirst();

        // Status 4 counts as finished and stops the flow; any other status, such as the 5 given to
        // records created below, lets a rerun go on to the copy steps.
        if (first.isPresent()) {
            if (first.get().getStatus() == 4) {
                String msg = ip + "节点已经安装过nginx";
                LogUtil.writeLog("dockerInstall", "", String.format("[%s] %s", ip, msg));
                return msg;
            } else {
                LogUtil.writeLog("dockerInstall", "", String.format("[%s] 节点存在nginx记录但未安装完成，状态码: %d", ip, first.get().getStatus()));
            }
        } else {
            // 精确匹配：当前机器上没有nginx记录,需要创建新记录
            LogUtil.writeLog("dockerInstall", "", String.format("[%s] 节点未找到nginx记录，开始创建新记录", ip));

            // An existing enabled record is required because the new record is made from it and
            // keeps its other fields, such as installPath and serverPort.
            if (nginxs.isEmpty()) {
                String errorMsg = "无可用的nginx服务模板，无法创建新记录";
                LogUtil.writeLog("dockerInstall", "", String.format("[%s] %s", ip, errorMsg));
                return errorMsg;
            }

            // The first enabled record is changed in place and inserted under a fresh 32-character
            // hex id, with the current machine and status 5.
            ServerMachine serverMachine = nginxs.get(0);
            String id = UUID.randomUUID().toString().replace("-", "");
            serverMachine.setId(id);
            serverMachine.setMachineId(machineId);
            serverMachine.setStatus(5);
            LogUtil.writeLog("dockerInstall", "", String.format("[%s] 准备插入新nginx记录，id: %s, machineId: %s", ip, id, machineId));

            Boolean succ = ServerMachineManager.getInstance().insertServerMachine(serverMachine);
            if (succ) {
                LogUtil.writeLog("dockerInstall", "", String.format("[%s] 新nginx记录插入成功", ip));
            } else {
                String errorMsg = "数据保存失败";
                LogUtil.writeLog("dockerInstall", "", String.format("[%s] %s", ip, errorMsg));
                return errorMsg;
            }
        }

        // 4. 找到另外的nginx（用来做解压缩来源）
        LogUtil.writeLog("dockerInstall", "", String.format("[%s] 开始查找源nginx节点（非当前机器）", ip));
        // The list is read again after the possible insert; excluding the current machine leaves
        // only nodes that can act as the copy source, and the first one found is used.
        Optional<ServerMachine> otherNginxNode = ServerMachineManager.getInstance().getAllEnableByServerName(serverName).stream()
                .filter(n -> !n.getMachineId().equals(machineId)).findFirst();

        if (!otherNginxNode.isPresent()) {
            String errorMsg = "未找到源nginx";
            LogUtil.writeLog("dockerInstall", "", String.format("[%s] %s", ip, errorMsg));
            return errorMsg;
        }

        ServerMachine serverMachine = otherNginxNode.get();
        String serverPort = serverMachine.getServerPort();
        // The source's install path and port are reused for the target, so the copy is unpacked
        // under the same parent directory and the target is checked on the same port.
        String installPath = serverMachine.getInstallPath();
        String sourceMachineId = serverMachine.getMachineId();
        MachineInfo sourceMachineInfo = MachineInfoManager.getInstance().getMachineInfoById(sourceMachineId);
        String sourceIp = sourceMachineInfo.getIp();
        LogUtil.writeLog("dockerInstall", "", String.format("[%s] 找到源nginx节点，sourceIp: %s, 安装路径: %s, 端口: %s", ip, sourceIp, installPath, serverPort));

        // 5. 检查并安装docker
        DockerInstallHelper dockerInstallHelper = new DockerInstallHelper();
        // Docker is installed only when it is missing and only for a root login; after installing,
        // the flow goes straight on to loading the image.
        if (dockerInstallHelper.checkDockerInstall(ip)) {
            LogUtil.writeLog("dockerInstall", "", String.format("[%s] docker已安装", ip));
        } else {
            // 非root用户无法安装docker
            if (!XcShellUtils.isRoot(ip)) {
                String errorMsg = "非root用户，无法安装docker";
                LogUtil.writeLog("dockerInstall", "", String.format("[%s] %s", ip, errorMsg));
                return errorMsg;
            }
            dockerInstallHelper.install(ip);
        }

        // 6. 加载nginx镜像
        LogUtil.writeLog("dockerInstall", "", String.format("[%s] 开始加载%s镜像", ip, serverName));
        boolean succ = loadImage(ip, "nginx");
        if (!succ) {
            LogUtil.writeLog("dockerInstall", "", String.format("[%s] 加载镜像[%s] 失败，请查看install.log", ip, serverName));
            return "镜像加载失败";
        }
        LogUtil.writeLog("dockerInstall", "", String.format("[%s] %s镜像加载成功", ip, serverName));

        // 7. 生成压缩包（在源机器上执行）
        LogUtil.writeLog("dockerInstall", "", String.format("[%s] 开始处理build,conf.d文件", sourceIp));
        // Example: with installPath /opt/e10/nginx the source runs cd /opt/e10;zip -r
        // nginx_zip_for_extend_node_<yyyyMMddHHmmss>.zip nginx, so the archive holds the directory
        // named nginx in that parent and the timestamp gives each run its own name.
        String suffix = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        String zipName = "nginx_zip_for_extend_node_" + suffix + ".zip";
        String zipScript = "cd " + Paths.get(installPath).getParent() + ";zip -r " + zipName + " nginx";
        LogUtil.writeLog("dockerInstall", "", String.format("[%s] 执行压缩脚本: %s", sourceIp, zipScript));

        // 清理旧的压缩文件
        XcShellUtils.doLinuxShellRemote(sourceIp, "cd " + Paths.get(installPath).getParent() + ";rm -f nginx_zip_for_extend_node*");
        String output = XcShellUtils.doLinuxShellRemote(sourceIp, zipScript);
        String zipPath = Paths.get(installPath).getParent() + File.separator + zipName;
        LogUtil.writeLog("dockerInstall", "", String.format("[%s] 检查压缩文件是否存在: %s", sourceIp, zipPath));
        // Success is judged by the archive existing on the source, not by the zip output, which
        // only goes into the error message.
        boolean remoteFileExist = XcShellUtils.isRemoteFileExist(sourceIp, zipPath);

        if (!remoteFileExist) {
            String errorMsg = zipScript + "压缩nginx失败" + output;
            LogUtil.writeLog("dockerInstall", "", String.format("[%s] %s", sourceIp, errorMsg));
            return errorMsg;
        }
        LogUtil.writeLog("dockerInstall", "", String.format("[%s] 压缩文件存在，准备拉取", sourceIp));

        // 8. 拉取文件到本地
        new File(extendNginx).mkdirs();
        LogUtil.writeLog("dockerInstall", "", String.format("[%s] 开始从源节点拉取文件，目标路径: %s", sourceIp, extendNginx));
        XcShellResult result = XcShellUtils.getFileFromRemote(sourceIp, zipPath, extendNginx);
        if (!result.isSuccess()) {
            String errorMsg = zipPath + "拉取失败" + result.getResult();
            LogUtil.writeLog("dockerInstall", "", String.format("[%s] %s", sourceIp, errorMsg));
            return errorMsg;
        }
        LogUtil.writeLog("dockerInstall", "", String.format("[%s] 文件拉取成功", sourceIp));

        // 9. 发送到当前机器并解压
        String localZipFile = extendNginx + File.separator + zipName;
        String remoteZipDir = Paths.get(installPath).getParent().toString();
        LogUtil.writeLog("dockerInstall", "", String.format("[%s] 发送压缩文件到目标节点，本地文件: %s, 远程目录: %s", ip, localZipFile, remoteZipDir));
        XcShellResult sendResult = XcShellUtils.sendFileRemoteWithResult(ip, localZipFile, remoteZipDir);
        if (!sendResult.isSuccess()) {
            String errorMsg = localZipFile + "发送失败" + sendResult.getResult();
            LogUtil.writeLog("dockerInstall", "", String.format("[%s] %s", ip, errorMsg));
            return errorMsg;
        }

        LogUtil.writeLog("dockerInstall", "", String.format("[%s] 开始解压文件: %s", ip, zipName));
        // The && chain prints unzip_done only when both cd and unzip succeed, so the marker in the
        // output is the success test; -o overwrites files from an earlier attempt without
        // prompting.
        String unzipResult = XcShellUtils.doLinuxShellRemote(ip, "cd " + remoteZipDir + " && unzip -o " + zipName + " && echo unzip_done");
        if (unzipResult == null || !unzipResult.contains("unzip_done")) {
            String errorMsg = zipName + "解压失败" + unzipResult;
            LogUtil.writeLog("dockerInstall", "", String.format("[%s] %s", ip, errorMsg));
            return errorMsg;
        }
        LogUtil.writeLog("dockerInstall", "", String.format("[%s] 文件解压完成", ip));

        // 10. 修改配置文件
        LogUtil.writeLog("dockerInstall", "", String.format("[%s] 开始修改配置文件", ip));
        // Edits the copied e10.conf on the target at the source's installPath; the flow goes on to
        // the start step whatever this returns.
        updateE10Conf(ip, installPath);

        // 11. 生成并执行启动脚本
        LogUtil.writeLog("dockerInstall", "", String.format("[%s] 生成启动脚本", ip));
        // The command is run on the target and its output is only logged; the port check below
        // decides whether the start counts as successful.
        String runScript = runScript(ip, serverName);
        LogUtil.writeLog("dockerInstall", "", String.format("[%s] 执行启动脚本: %s", ip, runScript));
        String start = XcShellUtils.doLinuxShellRemote(ip, runScript);
        LogUtil.writeLog("dockerInstall", "", String.format("[%s] 启动脚本执行结果: %s", ip, start));

        // 12. 检查启动状态
        LogUtil.writeLog("dockerInstall", "", String.format("[%s] 开始检查nginx启动状态，端口: %s", ip, serverPort));
        // The port probe is passed as a lambda so startServerSuccess decides when to call it;
        // serverPort must parse as an integer inside it.
        Boolean startSuc = XcUtils.startServerSuccess(() -> XcUtils.isPortUsing(ip, Integer.valueOf(serverPort)),
                "nginx", machineId, 30);
        LogUtil.writeLog("dockerInstall", "", String.format("[%s] nginx启动结果：脚本执行结果=%s，端口检查结果=%s", ip, start, startSuc));

        if (startSuc) {
            // 启动成功时，更新本地数据库
            JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
            // Keyed by server name and machine id, so the update marks the record found or
            // inserted for the target, not the source.
            String sql = "update server_machine set status = 4 where server_name = 'nginx' and machine_id = ?";
            int update = jdbcTemplate.update(sql, machineId);
            LogUtil.writeLog("dockerInstall", "", String.format("[%s] nginx扩展流程执行完成，更新数据库结果: %s", ip, update));

            // 更新所有节点的配置文件,因为新的nginx已经加入
            ServerMachineManager.getInstance().getAllEnableByServerName(serverName).stream()
                    .filter(n -> !n.getMachineId().equals(machineId))
                    .forEach(n -> {
                        // Every other enabled node's e10.conf is rewritten so its upstream
                        // weapp-re block also lists the new host; the per-node results do not
                        // affect this method's return value.
                        updateE10Conf(MachineInfoManager.getInstance().getMachineInfoById(n.getMachineId()).getIp(), n.getInstallPath());
                    });
        } else {
            String errorMsg = "nginx启动失败";
            LogUtil.writeLog("dockerInstall", "", String.format("[%s] %s", ip, errorMsg));
            return errorMsg;
        }

        LogUtil.writeLog("dockerInstall", "", String.format("[%s] nginx扩展流程执行完成", ip));
        // An empty string is returned only when the port check passed; earlier exits and a failed
        // check return a message.
        return "";
    }

    /**
     * 更新conf.d下的配置文件
     *
     * @param ip 当前机器ip
     * @param nginxPath nginx安装路径
     * @return 配置已更新或无需更新时返回true，失败时返回false
     */
    public boolean updateE10Conf(String ip, String nginxPath) {
        LogUtil.writeLog("dockerInstall", "", String.format("[%s] [%s]开始修改e10.conf配置文件", ip, nginxPath));

        // 1. 拉取 e10.conf 文件到本地
        File e10ConfPath = new File(nginxPath + "/conf.d/e10.conf");
        // getAbsolutePath is computed on the local JVM, so nginxPath is expected to be absolute; a
        // relative path would be resolved against the local working directory before being used on
        // the remote host.
        if (!XcShellUtils.isRemoteFileExist(ip, e10ConfPath.getAbsolutePath())) {
            LogUtil.writeLog("dockerInstall", "", String.format("[%s] [%s] 文件不存在", ip, e10ConfPath.getAbsolutePath()));
            return false;
        }
        LogUtil.writeLog("dockerInstall", "", String.format("[%s] 开始拉取e10.conf配置文件", ip));
        // Each node's copy lands in its own per-IP subfolder of the staging directory, so configs
        // pulled from different nodes do not overwrite one another.
        XcShellResult result = XcShellUtils.getFileFromRemote(ip, e10ConfPath.getAbsolutePath(), extendNginx + File.separator + ip);
        if (!result.isSuccess()) {
            LogUtil.writeLog("dockerInstall", "", String.format("[%s] [%s] 文件拉取失败: %s", ip, e10ConfPath.getAbsolutePath(), result.getResult()));
            return false;
        }
        LogUtil.writeLog("dockerInstall", "", String.format("[%s] 文件拉取成功，开始解析配置", ip));

        // 2. 解析 e10.conf 文件
        String e10Conf = extendNginx + File.separator + ip + File.separator + "e10.conf";
        ArrayList<String> listByLine = XcUtils.getListByLine(e10Conf);
        // Upstream targets come from every in-use nginx record, including the node being edited;
        // distinct drops repeated records.
        List<ServerMachine> nginxs = ServerMachineManager.getInstance().getAllInUse().stream()
                .filter(n -> "nginx".equals(n.getServerName()))
                .distinct()
                .collect(Collectors.toList());
        LogUtil.writeLog("dockerInstall", "", String.format("[%s] 查询到%d个nginx服务", ip, nginxs.size()));

        // 构建完整的配置列表
        List<String> configList = nginxs.stream()
                .map(nginx -> "server " + MachineInfoManager.getInstance().getMachineInfoById(nginx.getMachineId()).getIp() + ":20900;")
                .distinct()
                .collect(Collectors.toList());
        // Each entry is the server line for one host at the fixed port 20900, and distinct removes
        // hosts named by more than one record; example: two records on host A and one on host B
        // give two entries.
        LogUtil.writeLog("dockerInstall", "", String.format("[%s] 需要添加的服务器配置数量: %d", ip, configList.size()));

        // 3. 查找 upstream weapp-re 配置块并更新
        boolean foundUpstream = false;
        // existingServers holds the trimmed server lines already in the block; checkStartLine
        // indexes linesNew, not the input, and marks where new lines go; upstreamEndLine stays -1
        // until the block's closing brace is seen.
        boolean modified = false;
        List<String> linesNew = new ArrayList<>();
        int upstreamStartLine = -1;
        int upstreamEndLine = -1;
        Set<String> existingServers = new HashSet<>();
        int checkStartLine = -1; // 记录check开始行

        for (int i = 0; i < listByLine.size(); i++) {
            String line = listByLine.get(i);

            // 查找 upstream weapp-re 配置块
            if (line.trim().startsWith("upstream weapp-re {")) {
                // Only a trimmed line starting with exactly "upstream weapp-re {" opens the block;
                // once one block has ended, upstreamEndLine is no longer -1, so a later matching
                // block is copied unchanged.
                foundUpstream = true;
                upstreamStartLine = i;
                LogUtil.writeLog("dockerInstall", "", String.format("[%s] 找到upstream weapp-re配置块，开始行: %d", ip, i + 1));
                linesNew.add(line);
                continue;
            }

            // 在 upstream 块内查找 server 配置
            if (foundUpstream && upstreamEndLine == -1) {
                // 记录check开始行
                if (checkStartLine == -1 && line.trim().startsWith("check ")) {
                    // Only the first check line in the block is recorded, so new servers are
                    // placed before it and stay grouped with the existing server lines.
                    checkStartLine = linesNew.size();
                }
                if (line.trim().startsWith("server ")) {
                    // 记录现有的server配置，用于去重
                    String existingServer = line.trim();
                    // Servers are compared in trimmed form but written back with their original
                    // indentation; a line with extra parameters after the address will not equal
                    // the generated form, so that host gets another line.
                    existingServers.add(existingServer);
                    LogUtil.writeLog("dockerInstall", "", String.format("[%s] 发现现有server配置: %s", ip, existingServer));
                    linesNew.add(line);
                } else if (line.trim().equals("}")) {
                    // 找到 upstream 块的结束位置
                    upstreamEndLine = i;
                    LogUtil.writeLog("dockerInstall", "", String.format("[%s] upstream weapp-re配置块结束行: %d", ip, i + 1));

                    // 如果没找到check开始行，则在}前面添加
                    if (checkStartLine == -1) {
                        // With no check line, new servers go just before the closing brace, which
                        // has not been appended yet.
                        checkStartLine = linesNew.size();
                    }

                    // 在 check 配置之前添加新的 server 配置
                    for (String config : configList) {
                        // 添加缩进和去重检查
                        String serverConfig = "        " + config;
                        // Example: the block lists host A and its check line sits at output index
                        // 5; configList holds A and B, so A is skipped and B is inserted at 5,
                        // pushing check to 6, and the increment keeps several new lines in list
                        // order.
                        if (!existingServers.contains(config)) {
                            linesNew.add(checkStartLine, serverConfig);
                            checkStartLine++;
                            LogUtil.writeLog("dockerInstall", "", String.format("[%s] 添加新的server配置: %s", ip, config));
                            modified = true;
                        } else {
                            LogUtil.writeLog("dockerInstall", "", String.format("[%s] 跳过重复的server配置: %s", ip, config));
                        }
                    }
                    // The closing brace follows the inserted lines; with foundUpstream cleared and
                    // upstreamEndLine set, every later line takes the plain copy branch. The first
                    // line that is only a brace ends the block, whatever it closes.
                    linesNew.add(line);
                    foundUpstream = false;
                } else {
                    linesNew.add(line);
                }
            } else {
                linesNew.add(line);
            }
        }

        // 如果没有找到 upstream weapp-re 配置块
        if (upstreamStartLine == -1) {
            // A file without the block reports false even though nothing on the host was changed.
            LogUtil.writeLog("dockerInstall", "", String.format("[%s] 未找到upstream weapp-re配置块，跳过", ip));
            return false;
        }

        // 如果有修改，则写入文件
        if (modified) {
            // 4. 备份原配置文件
            String dataStr = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
            // The backup sits beside e10.conf with a yyyyMMddHHmmss suffix, so each edit keeps its
            // own copy.
            File e10ConfBak = new File(nginxPath, "conf.d/e10.conf_upstream_weapp_re_bak_" + dataStr);
            LogUtil.writeLog("dockerInstall", "", String.format("[%s] 开始备份配置文件: %s -> %s", ip, e10ConfPath.getAbsolutePath(), e10ConfBak.getAbsolutePath()));

            // The original is moved, not copied, so e10.conf is absent on the host until the send
            // below succeeds or the backup is moved back; the backup keeps the pre-edit content.
            String backupResult = XcShellUtils.doLinuxShellRemote(ip, "mv " + e10ConfPath.getAbsolutePath() + " " + e10ConfBak.getAbsolutePath());
            LogUtil.writeLog("dockerInstall", "", String.format("[%s] 备份结果: %s", ip, backupResult));

            // 5. 验证备份成功并写入新配置
            if (XcShellUtils.isRemoteFileExist(ip, e10ConfBak.getAbsolutePath())) {
                // The edited file is sent only after the remote backup is confirmed to exist; if
                // the move did not happen, the original stays in place and false is returned.
                String newE10ConfPath = extendNginx + File.separator + ip + File.separator + "new" + File.separator + "e10.conf";
                LogUtil.writeLog("dockerInstall", "", String.format("[%s] 开始写入修改后的配置文件", ip));

                // 删除旧文件，写入新文件
                new File(newE10ConfPath).delete();
                // The local file is deleted and recreated so the write starts from an empty file;
                // on an IOException the backup is moved back, so the host keeps its original
                // e10.conf.
                try {
                    new File(extendNginx + File.separator + ip + File.separator + "new").mkdirs();
                    new File(newE10ConfPath).createNewFile();
                    XcUtils.writeContent2File(newE10ConfPath, linesNew);
                } catch (IOException e) {
                    LogUtil.writeLog("dockerInstall", "", String.format("[%s] 写入修改后的配置文件失败: %s", ip, XcUtils.getExceptionString(e)));
                    XcShellUtils.doLinuxShellRemote(ip, "mv " + e10ConfBak.getAbsolutePath() + " " + e10ConfPath.getAbsolutePath());
                    return false;
                }

                // The file keeps the name e10.conf, so sending it into conf.d puts it back at the
                // path the backup was moved from; a failed send moves the backup back instead.
                XcShellResult xcShellResult = XcShellUtils.sendFileRemoteWithResult(ip, newE10ConfPath, nginxPath + "/conf.d");
                LogUtil.writeLog("dockerInstall", "", String.format("[%s] 写入结果: %s", ip, xcShellResult.isSuccess() ? "成功" : "失败"));

                if (xcShellResult.isSuccess()) {
                    LogUtil.writeLog("dockerInstall", "", String.format("[%s] upstream weapp-re配置扩展完成，共添加了 %d 个新配置", ip, configList.size() - existingServers.size()));
                    return true;
                } else {
                    LogUtil.writeLog("dockerInstall", "", String.format("[%s] 写入配置文件失败", ip));
                    XcShellUtils.doLinuxShellRemote(ip, "mv " + e10ConfBak.getAbsolutePath() + " " + e10ConfPath.getAbsolutePath());
                    return false;
                }
            } else {
                LogUtil.writeLog("dockerInstall", "", String.format("[%s] 备份配置文件失败，跳过修改", ip));
                return false;
            }
        } else {
            LogUtil.writeLog("dockerInstall", "", String.format("[%s] 无需修改配置文件，所有配置已存在", ip));
            // No new server line means the remote file is left untouched and no backup is made.
            return true;
        }
    }
}
