/*
 * Builds, pushes and records a container image for each server selected in an upgrade task; every
 * other upgrade step in this state returns null. productImage walks the task's running server list
 * from a stored 1-based index. For each server it cleans temporary files, reloads the shared
 * static Docker config and skips listed services. It then advances the progress, compresses the
 * files, prepares image config, builds and pushes the image, deletes the local copy and updates
 * the deployment image. Because currentIndex only moves after a server finishes, continueExecute
 * can re-enter productImage and resume at the server that failed.
 */
package weaver.monitor.upgrade.dockerup.impl;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import weaver.monitor.infracore.util.MathUtil;
import weaver.monitor.rule.common.commondetect.constant.ConfigPath;
import weaver.monitor.rule.common.commondetect.util.SharedUtility;
import weaver.monitor.rule.common.entity.ResultDTO;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.upgrade.entity.UpServerInfo;
import weaver.monitor.rule.common.upgrade.util.FileUtils;
import weaver.monitor.rule.common.util.ContainerUtil;
import weaver.monitor.rule.common.util.DockerUtils;
import weaver.monitor.rule.common.util.ImageRepositoryUtil;
import weaver.monitor.rule.common.util.StringUtils;
import weaver.monitor.rule.common.util.XcUtils;
import weaver.monitor.rule.netty.entity.WSMsgBody;
import weaver.monitor.rule.netty.handler.WebSocketUtil;
import weaver.monitor.upgrade.domain.UpProcess;
import weaver.monitor.upgrade.domain.UpTask;
import weaver.monitor.upgrade.entity.DockerState;
import weaver.monitor.upgrade.microup.GCONSTUClient;
import weaver.monitor.util.Util;

public class XcDockerProductImageState extends DockerState {
    /**
     * Read once when the instance is created and defaults to "0"; only the exact value "1" makes
     * each built server also run localDeploy.
     */
    String enableAutoDeploy = StrUtil.emptyToDefault(SharedUtility.getSetting(ConfigPath.DOCKER_CONFIG_PATH, "enableAutoDeploy"), "0");
    /**
     * Prepended to the project name in each line of the per-task image log; empty unless
     * configured.
     */
    String imagePrefix = StrUtil.emptyToDefault(SharedUtility.getSetting(ConfigPath.DOCKER_CONFIG_PATH, "imagePrefix"), "");

    @Override
    public JSONObject createTask(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject startUpgrade(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject stopUpgrade(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject uploadPackage(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject weaverPackageUpNext(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject verifyCheckCode(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject getAllServers(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject selectServers(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject transferPackage(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject checkDB(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject customerVerifyDbBak(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject unzipPackage(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject bakFiles(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject bakDB(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject overwriteFile(HttpServletRequest request) {
        return null;
    }

    /**
     * Synchronized on this instance, so a continueExecute call waits for any productImage run
     * already in progress on the same object rather than advancing the same task index at the same
     * time.
     */
    @Override
    public synchronized JSONObject productImage(HttpServletRequest request) {
        // A blank operationType starts from the first server; a non-blank one resumes at the
        // task's stored currentIndex and keeps its stored percent for that server.
        String operationType = Util.null2String(request.getAttribute("operationType"));
        String taskId = (String) request.getAttribute("taskId");
        if (StrUtil.isBlank(taskId)) {
            return this.failed("未找到要升级的任务!");
        }
        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
        if (upTask == null) {
            return this.failed("后台未找到本次升级的进程,请重新升级!");
        }
        // When this setting is "1", no image is built: progress is set straight to the task's
        // percent base and the step reports success.
        String continueProductImage = StrUtil.emptyToDefault(SharedUtility.getSetting(ConfigPath.DOCKER_CONFIG_PATH, "continueProductImage"), "0");
        if ("1".equals(continueProductImage)) {
            upTask.setPercent(upTask.getPercentBase());
            return this.successed("跳过制作镜像");
        }
        // Needed both for the image log lines and for auto-deploy, so the step fails before
        // touching any server when it is missing.
        String imageUrl = StrUtil.emptyToDefault(SharedUtility.getSetting(ConfigPath.DOCKER_CONFIG_PATH, "imageRepository"), "");
        if (StrUtil.isEmpty(imageUrl)) {
            return this.failed("未配置镜像库链接，无法推送镜像");
        }
        WebSocketUtil webSocket = upTask.webSocket;
        // Copied so the loop reads a fixed list; total is taken from this copy.
        LinkedList<String> selectedServerIds = new LinkedList<>(upTask.getRunningSelectServerIds());
        final int total = selectedServerIds.size();

        // 继续执行时从上次的位置开始
        int index = Util.isBlank(operationType) ? 1 : upTask.getCurrentIndex();
        // The index is 1-based and stored on the task, while the loop below uses index - 1 as the
        // list position.
        upTask.setCurrentIndex(index);
        FileUtil.mkdir(ConfigPath.DOCKER_URL_PATH);
        // One log file per task; it is created if absent and gets one line appended for each
        // successfully built server, across resumed runs too.
        String imageUrlLogPath = ConfigPath.DOCKER_URL_PATH + "dockerurl-" + taskId + ".log";
        FileUtil.touch(imageUrlLogPath);
        DockerUtils dockerUtils = new DockerUtils();
        // 更新版本号
        dockerUtils.updateVersion();
        // 首次执行时备份
        if (index == 1) {
            // Backup runs only when index is 1, so a resumed run that starts further in does not
            // back up again.
            dockerUtils.bak();
        }

        dockerUtils.xcCleanPackage();
        // 创建统一的tag文件
        File tagFile = new File(DockerUtils.IMAGE_TAGS_PATH);
        // A failure to create the tag file is only logged; image building still goes on.
        if (!tagFile.exists()) {
            try {
                tagFile.createNewFile();
            } catch (IOException e) {
                LogUtil.writeLog("docker", "", "创建tag文件imageTags.setting失败");
            }
        }
        // Marks the first loop position of this run, which is the server a resumed run retries.
        int resumeIndex = index - 1;
        for (int i = index - 1; i < total; i++) {
            // 选中的服务uuid
            String serverId = selectedServerIds.get(i);
            // If no process is found for the id, the next line throws NullPointerException and the
            // run stops.
            UpProcess upProcess = upTask.getUpProcessById(serverId);
            UpServerInfo serverInfo = upProcess.getUpServerInfo();
            String serverName = serverInfo.getServerName();
            String projectName = serverInfo.getProjectName().toLowerCase();

            String installPath = SharedUtility.formatLinuxPath(serverInfo.getInstallPath());
            // 清理临时目录
            cleanUpgradeTempFiles(upProcess);
            XcUtils.getPropertiesParamMap(DockerUtils.DOCKER_CONFIG);

            // Assigned to a static field on every iteration, so every user of
            // DockerUtils.dockerConfig sees the config as reloaded for the current server.
            DockerUtils.dockerConfig = dockerUtils.getDockerConfig();
            LogUtil.writeLog("docker", "", DockerUtils.dockerConfig.toString());
            String imageTag = DockerUtils.dockerConfig.getVersion();
            LogUtil.writeLog("docker", "", "upgradeVersion=" + imageTag);

            // 跳过配置中列出的服务
            String skip = DockerUtils.dockerConfig.getSkip();
            if (StringUtils.isNotEmpty(skip)) {
                // Entries are matched exactly, without trimming: a skip value "a, b" does not skip
                // server "b" because the entry is " b".
                List<String> skipServices = Arrays.asList(skip.split(","));
                if (skipServices.contains(serverName)) {
                    // A skipped server advances the index but adds nothing to percent, so the
                    // final percent stays below the full base when services are skipped.
                    index++;
                    upTask.setCurrentIndex(index);

                    LogUtil.writeLog("docker", "", "跳过" + serverName);
                    continue;
                }
            }

            // 计算进度 如果有operationType的 则沿用当前进度
            if (!Util.isBlank(operationType) && i == resumeIndex) {
                // A resumed run keeps the stored percent unchanged for the retried server, so it
                // is not counted twice.
                percent = upTask.getPercent();

            } else {
                // 计算进度每一个镜像占总进度百分比
                percent = MathUtil.floatDivide(1, total) * upTask.getPercentBase() + upTask.getPercent();
                // Each server adds an equal share of the base. For example, with 4 servers, a base
                // of 40 and a current percent of 10, and floatDivide(1, 4) giving 0.25, the new
                // percent is 0.25 * 40 + 10 = 20.
                upTask.setPercent(percent);
            }
            WSMsgBody wsMsgBody = buildWsMsg(serverInfo).change("制作镜像", "", percent, index, total);
            // 1.压缩文件

            webSocket.send(wsMsgBody.change("制作镜像", "正在压缩 " + serverName + " 服务基础文件"), UpTask.targetPage, 2);

            String workDir = ConfigPath.EMONITOR_ROOT_PATH + "docker";
            // Any failure returns at once with currentIndex still pointing at this server, so a
            // later continueExecute retries it.
            ResultDTO<Object> resultDTO = dockerUtils.xcCompress(serverInfo, workDir, DockerUtils.dockerConfig);
            if (!resultDTO.isSuccess()) {
                return this.failed(resultDTO.getMessage());
            }
            webSocket.send(wsMsgBody.change("制作镜像", "正在处理 " + serverName + " 制作镜像相关文件"), UpTask.targetPage, 2);

            resultDTO = dockerUtils.dealImagesConfig(serverInfo, workDir);
            // 处理前端镜像相关配置
            if ((serverName.equals("build") || serverName.equals("e10-front")) && !DockerUtils.dockerConfig.getFrontSlbMerge()) {
                ResultDTO<Object> frontResultDTO = dockerUtils.dealFrontImagesConfig(serverInfo, workDir, DockerUtils.dockerConfig);
                // The front-end result replaces the general one only when the general step
                // succeeded, so a general failure message is the one reported.
                if (!frontResultDTO.isSuccess() && resultDTO.isSuccess()) {
                    resultDTO = frontResultDTO;
                }
            }
            if (!resultDTO.isSuccess()) {
                webSocket.send(wsMsgBody.change("制作镜像", "处理" + serverName + " 镜像相关文件失败"), UpTask.targetPage, 2);
                return this.failed(resultDTO.getMessage());
            }
            webSocket.send(wsMsgBody.change("制作镜像", "处理" + serverName + " 镜像相关文件完成"), UpTask.targetPage, 2);

            String workingDir = ConfigPath.EMONITOR_ROOT_PATH + "docker";
            webSocket.send(wsMsgBody.change("制作镜像", "开始制作并推送" + serverName + "镜像"), UpTask.targetPage, 2);

            resultDTO = dockerUtils.makeAndPushImages(serverInfo, workingDir, imageTag);
            if (!resultDTO.isSuccess()) {
                return this.failed(resultDTO.getMessage());
            }
            // The image repository name comes from the last segment of the install path. For
            // example, "/opt/app/build" gives "build", which is stored as "front".
            String name = new File(installPath).getName();
            if ("build".equals(name)) {
                name = "front";
            }
            // 清除本地镜像
            String imageName = StrUtil.format("{}/{}:{}", DockerUtils.dockerConfig.getUrl(), name, imageTag);
            // The local image tag is rebuilt as url/name:tag from the Docker config, matching what
            // makeAndPushImages is expected to push.
            ContainerUtil.delImage(imageName);
            LogUtil.writeLog("docker", "", "清理本地镜像" + imageName);
            // 更新部署镜像版本
            String kubeE10Install = DockerUtils.dockerConfig.getKubeE10Path();
            // The deployment image version is updated for every built server; only the actual
            // replacement below depends on enableAutoDeploy.
            dockerUtils.changeDeployImage(kubeE10Install, serverName, imageTag);
            if ("1".equals(enableAutoDeploy)) {
                webSocket.send(wsMsgBody.change("制作镜像", "正在替换 " + serverName + " deployment镜像"), UpTask.targetPage, 2);
                dockerUtils.localDeploy(imageUrl, serverInfo, imageTag);
            }

            // The index moves past this server only after all its steps are done.
            index++;
            upTask.setCurrentIndex(index);
            // For example, project "crm", repository "repo", prefix "p-" and tag "1.0" append the
            // line "crm repo/p-crm:1.0".
            String line = StrUtil.format("{} {}/{}:{}\n", projectName, imageUrl, imagePrefix + projectName, imageTag);
            FileUtil.appendString(line, imageUrlLogPath, StandardCharsets.UTF_8);

            // 记录镜像仓库最新tag
            ImageRepositoryUtil.setTag(projectName, imageTag);
        }
        // 生成服务信息
        dockerUtils.generateServiceInfo();
        // 清理镜像
        dockerUtils.xcClearnImages();
        // 清理升级包
        dockerUtils.xcCleanPackage();
        // Service info, image cleanup and package cleanup run only once the whole list has been
        // walked; an early failure return skips them.
        return this.successed("镜像制作成功！");
    }

    /**
     * Deletes this server's unzip temp directory if it exists; errors are only logged, and the
     * method always returns success, so productImage never stops here.
     */
    public JSONObject cleanUpgradeTempFiles(UpProcess upProcess) {
        try {
            // 清除升级临时文件夹(解压目录)
            String unzipTempPath = Util.null2String(GCONSTUClient.getUnzipTempPath(upProcess.getUpServerInfo().getServerId()));
            File unzipTemp = new File(unzipTempPath);
            if (unzipTemp.exists()) {
                FileUtils.deleteDirectory(unzipTemp);
            }
        } catch (Exception e) {
            e.printStackTrace();
            uplogger.info("清理升级临时文件失败：" + e);
        }
        return this.successed("删除升级临时文件成功！");
    }

    @Override
    public JSONObject executeSql(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject continueExecute(HttpServletRequest request) {
        // Re-enters productImage with the same request; the request's operationType decides
        // whether the run resumes from the stored index.
        return productImage(request);
    }

    @Override
    public JSONObject lastWork(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject upgradeSuccess(HttpServletRequest request) {
        return null;
    }
}
