/*
 * Builds and publishes deployable artifacts for each server selected in an upgrade task: a
 * container image, or the server's packed files pushed to a Git repository, Artifactory or Nexus,
 * with extra Git-based CICD paths for the second-development service. productImage finds the task
 * from the request's taskId and calls loadConfigurations to fill the instance fields.
 * processServers then walks the selected server IDs from the task's current index and hands each
 * to the special, second-development or normal handler. For each server it appends a "name
 * repo/prefixname:tag" line to a per-task log. Every step reads the instance fields, which is why
 * productImage is synchronized and must load configuration before processing servers.
 */
package weaver.monitor.upgrade.dockerup.impl;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.maven.wagon.Wagon;
import org.apache.maven.wagon.authentication.AuthenticationInfo;
import org.apache.maven.wagon.providers.http.HttpWagon;
import org.apache.maven.wagon.repository.Repository;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.PushCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.transport.PushResult;
import org.eclipse.jgit.transport.RefSpec;
import org.eclipse.jgit.transport.RemoteRefUpdate;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;
import org.jfrog.artifactory.client.Artifactory;

import weaver.monitor.exception.BusinessException;
import weaver.monitor.infracore.util.MathUtil;
import weaver.monitor.rule.common.commondetect.constant.ConfigPath;
import weaver.monitor.rule.common.commondetect.util.SharedUtility;
import weaver.monitor.rule.common.exception.GitPushException;
import weaver.monitor.rule.common.ui.util.JarToPomUpdater;
import weaver.monitor.rule.common.upgrade.entity.UpServerInfo;
import weaver.monitor.rule.common.util.ArtifactoryUtil;
import weaver.monitor.rule.common.util.CommandUtil;
import weaver.monitor.rule.common.util.ContainerUtil;
import weaver.monitor.rule.common.util.ImageRepositoryUtil;
import weaver.monitor.rule.common.util.LoggerUtil;
import weaver.monitor.rule.netty.entity.WSMsgBody;
import weaver.monitor.upgrade.domain.UpPackageFile;
import weaver.monitor.upgrade.domain.UpProcess;
import weaver.monitor.upgrade.domain.UpTask;
import weaver.monitor.upgrade.entity.DockerState;
import weaver.monitor.upgrade.entity.PackageTypeEnum;
import weaver.monitor.upgrade.entity.UpSettingEnum;
import weaver.monitor.upgrade.microup.GCONSTUClient;
import weaver.monitor.util.Util;

/**
 * 业务说明 ： 制作镜像
 * */
public class DockerProductImageState extends DockerState {

    private final Logger logger = LogManager.getLogger(getClass());
    /**
     * The settings file from which every key in CONFIG_KEYS, and the image repository, skip,
     * integration and kubectl flags, are read.
     */
    private static final String CONFIG_PATH = ConfigPath.DOCKER_CONFIG_PATH;
    /**
     * Default value for each setting key, used whenever the stored value is empty. Flag keys hold
     * "0" or "1" and are only ever tested with "1".equals, so any value other than "1" counts as
     * off.
     */
    private static final Map<String, String> CONFIG_KEYS = new HashMap<String, String>() {{
        put("enableAutoDeploy", "0");
        put("valuesYamlPath", "");
        put("pushDockerfile", "0");
        put("imagePrefix", "");
        put("pushToGit", "0");
        put("gitAddress", "");
        put("branch", "");
        put("enableArtifactory", "0");
        put("artifactoryUserName", "");
        put("artifactoryPassword", "");
        put("artifactoryUrl", "");
        put("artifactoryRepoName", "");
        put("enableSecondDevCICD", "0");
        put("pomParser", "0");
        put("secondDevGitUrl", "");
        put("secondDevGitBranch", "");
        put("gitUsername", "");
        put("gitPassword", "");
        //nexus配置
        put("enableNexus", "0");
        put("nexusUrl", "");
        put("nexusUsername", "");
        put("nexusPassword", "");
        put("nexusRepository", "");
        put("nexusPathPrefix", "");
    }};

    /**
     * Rebuilt from CONFIG_KEYS on every productImage call, so edits to the settings file take
     * effect on the next run or retry.
     */
    private Map<String, String> configValues;
    /**
     * True only when none of pushToGit, enableArtifactory and enableNexus is "1". Only then does
     * the normal path build and push images locally and run the final image cleanup. The flag is
     * also passed to the compression step.
     */
    private boolean isNormalDeploy;
    private String imageRepositoryUrl;
    /**
     * Set from the continueProductImage setting, where "1" skips the whole step.
     */
    private boolean skipImageProduction;
    /**
     * Per-task log of produced image references, one line per project. It is appended to and never
     * truncated, so a resumed run adds lines to the same file.
     */
    private String imageUrlLogPath;
    private UpTask upTask;
    /**
     * Twelve-digit minute timestamp (yyyyMMddHHmm), taken once per productImage call. All servers
     * in one run share it, and a resumed run gets a new one.
     */
    private String imageTag;
    /**
     * Kept as the raw setting string; only "1" triggers the file sync to the mount directory.
     */
    private String isIntegrated;

    /**
     * Entry point for the image step. It finds the task named by the request's taskId attribute,
     * loads settings and applies the two skip switches. It fails when no image repository URL is
     * set, and otherwise processes every selected server. Being synchronized keeps concurrent
     * calls from overwriting the shared instance fields mid-run.
     */
    @Override
    public synchronized JSONObject productImage(HttpServletRequest request) {
        // The taskId arrives as a request attribute, not a parameter, and a blank value fails at
        // once with no state touched.
        String taskId = (String)request.getAttribute("taskId");
        if(StrUtil.isBlank(taskId)){
            return failed("未找到要升级的任务!");
        }
        // The task is stored in a field because loadConfigurations and every per-server handler
        // read it afterwards.
        upTask = taskManager.getUpTaskByTaskId(taskId);
        if (upTask == null) { //本次升级无任务
            return failed("后台未找到本次升级的进程,请重新升级!");
        }
        // 加载配置参数

        loadConfigurations();

        // The one-off skip switch is checked before the persistent continueProductImage flag.
        // Either way the percentage jumps straight to the task's percentBase, so progress stays
        // consistent with a completed step.
        if (UpSettingEnum.SKIP_IMAGE_PRODUCTION_ONCE.encryptEquals("1")){
            upTask.setPercent(upTask.getPercentBase());
            logger.info("本次已配置跳过制作镜像步骤，skipImageProductionOnce is true");
            return successed("跳过制作镜像");
        }



        // 处理跳过制作镜像的逻辑
        if (skipImageProduction) {
            upTask.setPercent(upTask.getPercentBase());
            return successed("跳过制作镜像");
        }


        // ------------------是否跳过制作镜像步骤---------------------------


        // 检查镜像仓库配置
        if (StrUtil.isEmpty(imageRepositoryUrl)) {
            // This check runs before any branch is chosen, so a missing repository URL also blocks
            // runs that only push to Git, Artifactory or Nexus.
            return failed("未配置镜像库链接，无法推送镜像");
        }

        // ----------------是否配置镜像仓库链接----------------------------

        return processServers(request);
    }

    private JSONObject processServers(HttpServletRequest request) {
        // A blank operationType marks a fresh run. Any other value is a resume after a failure,
        // which restarts at the stored currentIndex.
        String operationType = Util.null2String(request.getAttribute("operationType"));
        LinkedList<String> selectedServerIds = new LinkedList<>(upTask.getRunningSelectServerIds());
        int total = selectedServerIds.size();
        // currentIndex is 1-based. For example, with four servers and a stored currentIndex of 3,
        // a resume starts the loop at i = 2, the third server, while a fresh run starts at i = 0.
        int index = Util.isBlank(operationType)?1:upTask.getCurrentIndex();

        upTask.setCurrentIndex(index);
        // Shared work directories are reset once per run, before any server is handled, so
        // leftovers from an earlier run cannot leak into this one.
        organizeDirectory();

        // The 0-based position of the server that is retried on a resume; only that iteration
        // reuses the stored percentage.
        int resumeIndex = index - 1;
        for (int i = index-1; i < total; i++) { // 每台服务器轮询
            String serverId = selectedServerIds.get(i);
            UpProcess upProcess = upTask.getUpProcessById(serverId);
            UpServerInfo serverInfo = upProcess.getUpServerInfo();

            // 统一变量处理
            String serverName = serverInfo.getServerName();
            String projectName = getProjectName(serverInfo);
            String installPath = SharedUtility.formatLinuxPath(serverInfo.getInstallPath());

            // On a resumed pass the percentage is not advanced again for the retried server, so it
            // is not counted twice.
            if (StrUtil.isNotBlank(operationType) && i == resumeIndex){
                percent = upTask.getPercent();
            } else {
                // 进度更新
                percent = MathUtil.floatDivide(1, total) * upTask.getPercentBase() + upTask.getPercent();
                upTask.setPercent(percent);
            }
            // Temporary unzip files from the upgrade are removed first. Failures there are only
            // logged, so they never stop the loop.
            cleanUpgradeTempFiles(upProcess);
            WSMsgBody wsMsgBody = buildWsMsg(serverInfo).change("制作镜像", "", percent, index, total);
            //根据不同服务器类型处理
            processServer(serverInfo, wsMsgBody);

            // 构建结果记录并更新状态
            index++;
            // currentIndex is stored only after the server finished, which makes it the 1-based
            // position of the next server to handle.
            upTask.setCurrentIndex(index);
            // Example: project "foo", repository "reg", prefix "p-" and tag T produce the line
            // "foo reg/p-foo:T".
            String line = StrUtil.format("{} {}/{}:{}\n",
                    projectName,
                    imageRepositoryUrl,
                    configValues.get("imagePrefix") + projectName,
                    imageTag);
            FileUtil.appendString(line, imageUrlLogPath, StandardCharsets.UTF_8);

            // 设置保存的标签
            ImageRepositoryUtil.setTag(projectName, imageTag);

            // 清理临时文件
            upTask.webSocket.send(wsMsgBody.change("制作镜像", "正在清空 " + serverName + " 服务临时文件"), UpTask.targetPage, 2);
            // Clearing the project's staging directory only after the push or upload keeps those
            // steps able to read the packed files.
            FileUtil.clean(ConfigPath.DOCKER_IMAGE_PATH + projectName);

            // 执行文件同步,如果是一体化的话需要同步新增文件到K8S上
            if (Objects.equals(isIntegrated,"1")){
                // Only when isIntegrated is "1", the server's install directory is re-archived
                // into the mount directory after each server.
                syncProjectFiles(serverInfo.getProjectName().toLowerCase(),installPath);
            }
        }


        // 最终清理
        if (isNormalDeploy) {
            // Cleanup of local images is limited to runs that built images on this host.
            ContainerUtil.cleanImages();
        }

        // Reaching this line means every remaining server completed, because any failure throws
        // out of the loop.
        return successed("镜像制作成功！");
    }


    /**
     * Prepares shared directories for one run. It creates the URL log file and its folder, makes
     * sure the image staging folder exists and then empties it, and deletes the Git working area.
     * Deleting GIT_PUSH means each project's repository is freshly initialised or cloned; a JGit
     * clone requires a target directory that is absent or empty.
     */
    private void organizeDirectory(){
        FileUtil.touch(imageUrlLogPath);
        FileUtil.mkdir(ConfigPath.DOCKER_URL_PATH);
        FileUtil.mkdir(ConfigPath.DOCKER_IMAGE_PATH); // 文件夹不存在时才会创建
        FileUtil.clean(ConfigPath.DOCKER_IMAGE_PATH); //清理残留镜像文件
        FileUtil.del(ConfigPath.GIT_PUSH);
    }

    /**
     * 处理单个服务器
     */
    private void processServer(UpServerInfo serverInfo, WSMsgBody wsMsgBody) {
        // Name, project and path are derived again here, the same way the caller derives them, so
        // both use identical values.
        String serverName = serverInfo.getServerName();
        String projectName = getProjectName(serverInfo);
        String installPath = SharedUtility.formatLinuxPath(serverInfo.getInstallPath());

        // 特殊服务器处理
        if (isSpecialServer(serverName)) {
            handleSpecialServer(serverName, projectName, installPath, wsMsgBody);
        } else {
            handleNormalServer(serverName, projectName, installPath, wsMsgBody);
        }
    }

    /**
     * Lower-cases the project name and maps "build" to "weaver-e10-front". For example, "Build"
     * and "build" both yield "weaver-e10-front", and "Foo" yields "foo".
     */
    private String getProjectName(UpServerInfo serverInfo) {
        String projectName = serverInfo.getProjectName().toLowerCase();
        return "build".equals(projectName) ? "weaver-e10-front" : projectName;
    }

    /**
     * Only these two server names, compared ignoring case, take the load-and-build path instead of
     * compressing an install directory.
     */
    private boolean isSpecialServer(String serverName) {
        return "weaver-serverless".equalsIgnoreCase(serverName) ||
                "ecode-ide".equalsIgnoreCase(serverName);
    }

    private void handleSpecialServer(String serverName, String projectName,
                                     String installPath, WSMsgBody wsMsgBody) {
        // When Git push mode is on, special servers are skipped outright: no image is built, no
        // tag is set and no log line is written here.
        if ("1".equals(configValues.get("pushToGit"))){return;}

        upTask.webSocket.send(wsMsgBody.change("制作镜像",
                "正在加载并制作" + serverName + "镜像"), UpTask.targetPage, 100);

        // 特定服务器处理
        switch (serverName) {
            case "weaver-serverless":
                loadAndBuildServerless(installPath);
                break;
            case "ecode-ide":
                loadAndBuildIde(installPath);
                break;
        }


        // 设置镜像TAG
        ImageRepositoryUtil.setTag(projectName, imageTag);

        String line = StrUtil.format("{} {}/{}:{}\n",
                projectName,
                imageRepositoryUrl,
                configValues.get("imagePrefix") + projectName,
                imageTag);
        FileUtil.appendString(line, imageUrlLogPath, StandardCharsets.UTF_8);
    }

    /**
     * Picks one route per server. For the second-development service, CICD wins over pom parsing.
     * For other servers, push targets are tried in the order Git, Artifactory, Nexus, and the
     * image build runs only when none is enabled. Auto-deploy, Dockerfile push and kubectl updates
     * apply only on the image-build route.
     */
    private void handleNormalServer(String serverName, String projectName,
                                    String installPath, WSMsgBody wsMsgBody) {
        if ("weaver-secondev-service".equals(projectName) &&
                "1".equals(configValues.get("enableSecondDevCICD"))) {
            //CICD
            handleSecondDevCICD(serverName, projectName, installPath, wsMsgBody);
        } else if ("weaver-secondev-service".equals(projectName) &&
                "1".equals(configValues.get("pomParser"))) {
            //pom解析
            pomParser(serverName, projectName, installPath, wsMsgBody);
        } else {
            // 普通服务处理逻辑
            if ("1".equals(configValues.get("pushToGit"))) {
                upTask.webSocket.send(wsMsgBody.change("制作镜像",
                        "正在初始化 " + serverName + " Git仓库"), UpTask.targetPage, 2);
                // The local repository under GIT_PUSH is initialised and pulled before
                // compression, and pushGit later commits whatever that folder then holds.
                gitInit(projectName);
            }

            upTask.webSocket.send(wsMsgBody.change("制作镜像",
                    "正在压缩 " + serverName + " 服务基础文件"), UpTask.targetPage, 2);
            // Runs for every push mode. Artifactory and Nexus uploads later read their files from
            // DOCKER_IMAGE_PATH plus the project name.
            ContainerUtil.compressServer(projectName, installPath, isNormalDeploy);

            // 推送基础文件
            if ("1".equals(configValues.get("pushToGit"))) {
                upTask.webSocket.send(wsMsgBody.change("制作镜像",
                        "正在推送 " + serverName + " 服务基础文件至 Git 仓库"), UpTask.targetPage, 2);
                pushGit(projectName);
            } else if ("1".equals(configValues.get("enableArtifactory"))) {
                upTask.webSocket.send(wsMsgBody.change("制作镜像",
                        "正在推送 " + serverName + " 服务基础文件至 Artifactory 仓库"), UpTask.targetPage, 2);
                pushArtifactory(projectName);
            }  else if ("1".equals(configValues.get("enableNexus"))) {
                upTask.webSocket.send(wsMsgBody.change("制作镜像",
                        "正在推送 " + serverName + " 服务基础文件至 Nexus 仓库"), UpTask.targetPage, 2);
                pushNexus(projectName);
            } else {
                upTask.webSocket.send(wsMsgBody.change("制作镜像",
                        "正在制作并推送 " + projectName + " 镜像"), UpTask.targetPage, 2);
                // The image is tagged imageRepositoryUrl/prefix+project:imageTag, the same
                // reference that is written to the URL log.
                ContainerUtil.buildAndPushImage(projectName, imageRepositoryUrl,
                        imageTag, configValues.get("imagePrefix"));

                // Optional: the Dockerfile reference is updated using the Git branch setting.
                if ("1".equals(configValues.get("pushDockerfile"))) {
                    ContainerUtil.updateDockerfile(imageRepositoryUrl, projectName,
                            imageTag, configValues.get("imagePrefix"), configValues.get("branch"));
                }

                // Optional: the image tag is rewritten in the configured values YAML file, and a
                // missing file aborts this server.
                if ("1".equals(configValues.get("enableAutoDeploy"))) {
                    changeDeployImage(projectName, imageTag);
                }
                String imageName = StrUtil.format("{}/{}:{}", imageRepositoryUrl,
                        configValues.get("imagePrefix") + projectName, imageTag);
                // The local copy of the image is removed right after it is pushed, so images do
                // not pile up on the build host across servers.
                ContainerUtil.delImage(imageName);
                // Runs last, so a kubectl update only ever points a deployment at an image that
                // has already been pushed.
                localDeploy(serverName, projectName, wsMsgBody);
            }
        }
    }


    /**
     * Publishes the second-development service through a Git repository. It clones the configured
     * branch and replaces src/main/resources with the installed WEB-INF/classes, keeping files
     * listed in ignore.url. It then rewrites the cloned pom.xml from the upgrade package's jar
     * change lists, commits, pushes and finally triggers the CI webhook. Any failure is rethrown
     * as a RuntimeException carrying only the message text.
     */
    private void pomParser(String serverName, String projectName, String installPath, WSMsgBody wsMsgBody) {
        upTask.webSocket.send(wsMsgBody.change("CICD",
                "正在处理二开服务 " + serverName), UpTask.targetPage, 2);

        String gitUrl = configValues.get("secondDevGitUrl");
        String branch = configValues.get("secondDevGitBranch");
        String username = configValues.get("gitUsername");
        String password = configValues.get("gitPassword");

        // Git credentials may be empty, but the URL is mandatory.
        if (StrUtil.isEmpty(gitUrl)) {
            throw new RuntimeException("二开服务Git仓库地址未配置");
        }

        // 构建本地仓库路径
        Path localPath = Paths.get(ConfigPath.GIT_PUSH, projectName);
        // Each line of ignore.url is a path relative to src/main/resources, written with forward
        // slashes, that survives the cleanup and is not overwritten by the copy.
        Path ignoreFilePath = localPath.resolve("src/main/resources/ignore.url");
        Path classesSourcePath = Paths.get(installPath, "webapps/ROOT/WEB-INF/classes");
        Path classesTargetPath = localPath.resolve("src/main/resources");

        try {
            // 设置Git认证信息
            UsernamePasswordCredentialsProvider credentialsProvider =
                    new UsernamePasswordCredentialsProvider(username, password);

            // 克隆远程仓库
            try (Git git = cloneRepository(gitUrl, branch, localPath.toString(), credentialsProvider)) {
                // 读取忽略文件列表
                List<String> ignoreFiles = Files.exists(ignoreFilePath) ?
                        Files.readAllLines(ignoreFilePath, StandardCharsets.UTF_8) :
                        new ArrayList<>();
                // ignore.url itself is added so that the copy step never overwrites it.
                ignoreFiles.add("ignore.url");

                // 清理目标文件夹（除了ignore文件中指定的文件）
                if (Files.exists(classesTargetPath)) {
                    try (Stream<Path> walk = Files.walk(classesTargetPath)) {
                        // A directory holding an ignored file is not empty when its turn comes, so
                        // Files.deleteIfExists throws there; that failure is only logged and the
                        // walk continues.
                        walk.filter(path -> !path.equals(classesTargetPath)) // 排除根目录
                                .filter(path -> !path.equals(ignoreFilePath))
                                .filter(path -> {
                                    // 将绝对路径转换为相对路径進行比较
                                    String relativePath = classesTargetPath.relativize(path)
                                            .toString()
                                            .replace('\\', '/');
                                    // Matching is exact, with no wildcards. The entry
                                    // "config/a.xml" keeps only that file, not other files in the
                                    // config folder.
                                    return !ignoreFiles.contains(relativePath);
                                })
                                .sorted((p1, p2) -> -p1.compareTo(p2)) // 从子到父排序，确保先删除文件再删除目录
                                .forEach(path -> {
                                    try {
                                        Files.deleteIfExists(path);
                                        logger.debug("Deleted file: {}", path);
                                    } catch (IOException e) {
                                        logger.error("Failed to delete file: " + path, e);
                                    }
                                });
                    }
                }

                // 复制源文件到目标文件夹
                if (Files.exists(classesSourcePath)) {
                    LoggerUtil.writeInfoLog("Copying resources files from {} to {}", classesSourcePath, classesTargetPath);
                    // The same ignore list also stops listed files from being copied over from the
                    // install directory.
                    copyFilesWithExclusions(classesSourcePath, classesTargetPath, ignoreFiles);
                }

                String gitPomPath = localPath.resolve("pom.xml").toAbsolutePath().toString();
                // Only the first upgrade package is used, and an empty package list throws, which
                // is reported as a CICD failure.
                UpPackageFile upPackageFile = upTask.getUpgradePackages().get(0);
                // Example: pgCode X resolves to unzipVersionTempPath +
                // "ecology_X/public/other/weaver-parent-pom.xml", using the platform separator.
                String parentPomPath = GCONSTUClient.unzipVersionTempPath +
                        "ecology_" + upPackageFile.getPgCode()+ File.separator +"public"+File.separator+"other"+File.separator+ "weaver-parent-pom.xml";

                String projectDir = GCONSTUClient.unzipVersionTempPath +
                        "ecology_" + upPackageFile.getPgCode()+ File.separator +projectName+File.separator;

                List<File> delJarFilePath;
                List<File> discardJarFilePath;
                List<File> addFilePath;
                //查找补丁差异文件路径
                if (PackageTypeEnum.SDK_UP == upPackageFile.getPgType()){
                    delJarFilePath = FileUtil.loopFiles(projectDir+"change-info",file -> file.getName().contains("del_his-"));
                    discardJarFilePath = new ArrayList<>();
                    addFilePath = FileUtil.loopFiles(projectDir+"webapps"+File.separator+"ROOT"
                            +File.separator+"WEB-INF"+File.separator+"lib",file -> file.getName().contains("jarList-"));
                }else{
                    delJarFilePath = FileUtil.loopFiles(projectDir, file -> file.getName().equals("deletedFileList.txt"));
                    discardJarFilePath = FileUtil.loopFiles(projectDir, file -> file.getName().equals("discardJarList.txt"));
                    addFilePath = FileUtil.loopFiles(projectDir, file -> file.getName().equals("newAddFileList.txt"));
                }
                // Runs after the resources copy, so the commit contains both the refreshed
                // resources and the rewritten pom.
                updatePomConfiguration(parentPomPath,gitPomPath,delJarFilePath,discardJarFilePath,addFilePath);

                // 提交并推送更改
                commitChanges(git);
                pushChanges(git, branch, credentialsProvider);
            }
            // The webhook fires only after a successful push and after the try-with-resources
            // block has closed the repository.
            callWebhook();
            upTask.webSocket.send(wsMsgBody.change("CICD",
                    serverName + " 二开服务CICD处理完成"), UpTask.targetPage, 2);

        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "二开服务CICD处理失败");
            throw new RuntimeException("二开服务CICD处理失败: " + e.getMessage());
        }
    }

    /**
     * Triggers the pipeline webhook set as webhookUrl in cicd.properties, falling back to a
     * built-in URL when the setting is empty. It sends an empty JSON object with a 5000 ms
     * timeout. Any status other than 200 becomes a BusinessException whose message gains the
     * "网络故障" prefix.
     */
    private void callWebhook() {
        String repositoryUrl = StrUtil.emptyToDefault(SharedUtility.getSetting(ConfigPath.CONFIG_PATH + "cicd.properties", "webhookUrl"),"http://flow-openapi.aliyun.com/pipeline/webhook/YOUR_WEBHOOK_TOKEN");
        HttpResponse response ;
        try{
            response = HttpRequest.post(repositoryUrl)
                    .header("Content-Type", "application/json")
                    .body("{}") // 空的JSON主体
                    .timeout(5000) //单位为毫秒
                    .execute();
            if(response.getStatus() != 200){
                throw new BusinessException("HTTP错误: "+response.getStatus());
            }
        } catch (BusinessException e){
            throw new BusinessException("网络故障: "+e.getMessage());
        }
        LoggerUtil.writeInfoLog("状态码: " + response.getStatus());
        LoggerUtil.writeInfoLog("响应内容: "+ response.body());
    }

    /**
     * Collects the jar names to remove and the files to add, then hands both lists to
     * JarToPomUpdater together with the cloned pom and the parent pom. Null lists are rejected,
     * while empty lists are passed on as empty.
     */
    private void updatePomConfiguration(String parentPomPath, String gitPomPath,
                                        List<File> delJarFilePath,
                                        List<File> discardJarFilePath,
                                        List<File> addFilePath) {
        if (delJarFilePath == null || discardJarFilePath == null || addFilePath == null) {
            throw new IllegalArgumentException("Input file lists cannot be null");
        }

        // Deletion and discard lists are merged and de-duplicated in first-seen order. For
        // example, ["a.jar","b.jar"] and ["b.jar","c.jar"] give ["a.jar","b.jar","c.jar"]. Lines
        // are neither trimmed nor filtered, so blank lines pass through as they are.
        List<String> delJarLines = Stream.concat(delJarFilePath.stream(), discardJarFilePath.stream())
                .map(FileUtil::readUtf8Lines)
                .flatMap(Collection::stream)
                .distinct()
                .collect(Collectors.toList());

        // Additions are merged the same way from every matched list file.
        List<String> addFileLines = addFilePath.stream()
                .map(FileUtil::readUtf8Lines)
                .flatMap(Collection::stream)
                .distinct()
                .collect(Collectors.toList());

        JarToPomUpdater.parsePomFile(gitPomPath, parentPomPath, delJarLines, addFileLines);
    }

    /**
     * Like pomParser, this mirrors resources into a cloned repository. It additionally mirrors
     * WEB-INF/lib jars into src/main/webapp/WEB-INF/lib, leaves pom.xml untouched and calls no
     * webhook. Failures are logged and rethrown with the message only.
     */
    private void handleSecondDevCICD(String serverName, String projectName,
                                     String installPath, WSMsgBody wsMsgBody) {
        upTask.webSocket.send(wsMsgBody.change("CICD",
                "正在处理二开服务 " + serverName), UpTask.targetPage, 2);

        String gitUrl = configValues.get("secondDevGitUrl");
        String branch = configValues.get("secondDevGitBranch");
        String username = configValues.get("gitUsername");
        String password = configValues.get("gitPassword");

        if (StrUtil.isEmpty(gitUrl)) {
            throw new RuntimeException("二开服务Git仓库地址未配置");
        }

        // 构建本地仓库路径
        Path localPath = Paths.get(ConfigPath.GIT_PUSH, projectName);
        Path ignoreFilePath = localPath.resolve("src/main/resources/ignore.url");
        Path classesSourcePath = Paths.get(installPath, "webapps/ROOT/WEB-INF/classes");
        Path classesTargetPath = localPath.resolve("src/main/resources");
        Path libSourcePath = Paths.get(installPath, "webapps/ROOT/WEB-INF/lib");
        Path libTargetPath = localPath.resolve("src/main/webapp/WEB-INF/lib");

        try {
            // 设置Git认证信息
            UsernamePasswordCredentialsProvider credentialsProvider =
                    new UsernamePasswordCredentialsProvider(username, password);

            // 克隆远程仓库
            try (Git git = cloneRepository(gitUrl, branch, localPath.toString(), credentialsProvider)) {
                // 读取忽略文件列表
                List<String> ignoreFiles = Files.exists(ignoreFilePath) ?
                        Files.readAllLines(ignoreFilePath, StandardCharsets.UTF_8) :
                        new ArrayList<>();
                ignoreFiles.add("ignore.url");

                // 清理目标文件夹（除了ignore文件中指定的文件）
                if (Files.exists(classesTargetPath)) {
                    try (Stream<Path> walk = Files.walk(classesTargetPath)) {
                        walk.filter(path -> !path.equals(classesTargetPath)) // 排除根目录
                                .filter(path -> !path.equals(ignoreFilePath))
                                .filter(path -> {
                                    // 将绝对路径转换为相对路径進行比较
                                    String relativePath = classesTargetPath.relativize(path)
                                            .toString()
                                            .replace('\\', '/');
                                    return !ignoreFiles.contains(relativePath);
                                })
                                .sorted((p1, p2) -> -p1.compareTo(p2)) // 从子到父排序，确保先删除文件再删除目录
                                .forEach(path -> {
                                    try {
                                        Files.deleteIfExists(path);
                                        logger.debug("Deleted file: {}", path);
                                    } catch (IOException e) {
                                        logger.error("Failed to delete file: " + path, e);
                                    }
                                });
                    }
                }

                // 复制源文件到目标文件夹
                if (Files.exists(classesSourcePath)) {
                    LoggerUtil.writeInfoLog("Copying resources files from {} to {}", classesSourcePath, classesTargetPath);
                    copyFilesWithExclusions(classesSourcePath, classesTargetPath, ignoreFiles);
                }

                // 获取需要忽略的jar文件列表
                List<String> ignoreJars = getIgnoreJars(libTargetPath);

                // 清理lib目录下的jar文件（除了ignore的jar文件）
                if (Files.exists(libTargetPath)) {
                    try (Stream<Path> walk = Files.walk(libTargetPath)) {
                        walk.filter(Files::isRegularFile)
                                .filter(path -> {
                                    String fileName = path.getFileName().toString();
                                    return fileName.endsWith(".jar") &&
                                            !fileName.startsWith("_") &&
                                            !ignoreJars.contains(fileName);
                                })
                                .forEach(path -> {
                                    try {
                                        Files.deleteIfExists(path);
                                        logger.debug("Deleted file: {}", path);
                                    } catch (IOException e) {
                                        logger.error("Failed to delete file: " + path, e);
                                        throw new RuntimeException("Failed to delete file: " + path, e);
                                    }
                                });
                    }
                }

                // 复制源lib文件到目标lib文件夹
                if (Files.exists(libSourcePath)) {
                    LoggerUtil.writeInfoLog("Copying jar files from {} to {}", libSourcePath, libTargetPath);
                    // Jars are excluded by bare file name, so a protected "foo.jar" in the install
                    // lib folder is not copied over the repository's own copy. The ignore.url list
                    // does not apply here.
                    copyFilesWithExclusions(libSourcePath, libTargetPath, ignoreJars);
                }

                // 提交并推送更改
                commitChanges(git);
                pushChanges(git, branch, credentialsProvider);
            }
            upTask.webSocket.send(wsMsgBody.change("CICD",
                    serverName + " 二开服务CICD处理完成"), UpTask.targetPage, 2);

        } catch (Exception e) {
            logger.error("二开服务CICD处理失败", e);
            throw new RuntimeException("二开服务CICD处理失败: " + e.getMessage());
        }
    }

    /**
     * Lists only the top level of the lib folder, unlike the recursive walk used for deletion. A
     * file "_foo.jar" yields "foo.jar", and a missing folder yields an empty list.
     */
    private List<String> getIgnoreJars(Path libPath) throws IOException {
        if (!Files.exists(libPath)) {
            return new ArrayList<>();
        }

        try (Stream<Path> walk = Files.list(libPath)) {
            return walk.map(Path::getFileName)
                    .map(Path::toString)
                    .filter(name -> name.startsWith("_") && name.endsWith(".jar"))
                    .map(name -> name.substring(1)) // Remove the "_" prefix
                    .collect(Collectors.toList());
        }
    }


    /**
     * Copies every regular file from source to target, keeping the relative layout and overwriting
     * existing files. .jar files are excluded by file name and all other files by forward-slash
     * relative path. For example, "lib/x.jar" is skipped for the entry "x.jar", while "conf/a.xml"
     * is skipped only for the entry "conf/a.xml". The first failed copy aborts the walk, and files
     * copied before it stay in place.
     */
    private void copyFilesWithExclusions(Path sourcePath, Path targetPath, List<String> exclusions)
            throws IOException {
        if (!Files.exists(sourcePath)) {
            logger.warn("Source path does not exist: " + sourcePath);
            return;
        }

        // The target folder is created up front so that an empty source still leaves the folder in
        // place.
        Files.createDirectories(targetPath);

        try (Stream<Path> walk = Files.walk(sourcePath)) {
            walk.filter(Files::isRegularFile)
                    .filter(path -> {
                        String relativePath = sourcePath.relativize(path)
                                .toString()
                                .replace('\\', '/');
                        if (relativePath.endsWith(".jar")) {
                            return !exclusions.contains(path.getFileName().toString());
                        }
                        return !exclusions.contains(relativePath);
                    })
                    .forEach(source -> {
                        try {
                            Path relativePath = sourcePath.relativize(source);
                            Path target = targetPath.resolve(relativePath);
                            Files.createDirectories(target.getParent());
                            Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
                            logger.debug("Copied file: {} to {}", source, target);
                        } catch (IOException e) {
                            logger.error("Failed to copy file: " + source, e);
                            throw new RuntimeException("Failed to copy file: " + source, e);
                        }
                    });
        }
    }

    /**
     * Plain git add in JGit does not stage removals, so an update-only pass is needed for deleted
     * and modified tracked files. A second pass then stages new files. Without both, files removed
     * by the cleanup would stay in the remote repository.
     */
    private void commitChanges(Git git) throws GitAPIException {
        // Stage all changes including deleted files
        git.add()
                .addFilepattern(".")
                .setUpdate(true)  // Handle file deletions
                .call();

        // Add untracked files
        git.add()
                .addFilepattern(".")
                .call();

        // Create commit message
        String commitMessage = "Update from CICD process - " + DateUtil.now();
        String author = StrUtil.emptyToDefault(SharedUtility.getSetting(ConfigPath.CONFIG_PATH + "cicd.properties", "author"),"dev");
        String email = StrUtil.emptyToDefault(SharedUtility.getSetting(ConfigPath.CONFIG_PATH + "cicd.properties", "email"),"dev@email.com");

        // Commit changes
        git.commit()
                .setCommitter(author, email)
                .setMessage(commitMessage)
                .call();
    }

    /**
     * Pushes the local branch to the same-named branch on origin; for branch "main" the refspec is
     * "main:main". An update status of OK or UP_TO_DATE counts as success. Any other status, or
     * any GitAPIException, becomes a GitPushException.
     */
    private void pushChanges(Git git, String branch, UsernamePasswordCredentialsProvider credentialsProvider) {
        try {
            // 配置推送命令
            PushCommand pushCommand = git.push();
            pushCommand.setRemote("origin")
                    .setRefSpecs(new RefSpec(branch + ":" + branch))
                    .setCredentialsProvider(credentialsProvider);

            // 执行推送
            Iterable<PushResult> results = pushCommand.call();

            // 检查推送结果
            for (PushResult result : results) {
                // 检查每个引用更新的状态
                for (RemoteRefUpdate remoteUpdate : result.getRemoteUpdates()) {
                    // 检查是否有错误
                    if (remoteUpdate.getStatus() != RemoteRefUpdate.Status.OK &&
                            remoteUpdate.getStatus() != RemoteRefUpdate.Status.UP_TO_DATE) {
                        String errorMessage = buildErrorMessage(remoteUpdate);
                        throw new GitPushException(errorMessage);
                    }
                }
            }
        } catch (GitAPIException e) {
            throw new GitPushException("Git API error: " + e.getMessage());
        }
    }

    /**
     * Example: a non-fast-forward rejection on refs/heads/main yields the ref line, "Status:
     * REJECTED_NONFASTFORWARD", any remote message, and the hint to pull first.
     */
    private String buildErrorMessage(RemoteRefUpdate remoteUpdate) {
        StringBuilder errorMessage = new StringBuilder();
        errorMessage.append("Push failed for ref: ").append(remoteUpdate.getRemoteName()).append("\n");
        errorMessage.append("Status: ").append(remoteUpdate.getStatus()).append("\n");

        // 添加详细的错误信息
        if (remoteUpdate.getMessage() != null) {
            errorMessage.append("Message: ").append(remoteUpdate.getMessage()).append("\n");
        }

        // 检查是否是非快进更新的问题
        switch (remoteUpdate.getStatus()) {
            case REJECTED_NONFASTFORWARD:
                errorMessage.append("Remote has newer changes. Please pull first.\n");
                break;
            case REJECTED_OTHER_REASON:
                errorMessage.append("Push rejected by remote. Check remote requirements.\n");
                break;
            default:
                errorMessage.append("Unexpected push result.\n");
        }

        return errorMessage.toString();
    }

    // Helper method to clone the repository
    private Git cloneRepository(String gitUrl, String branch, String localPath,
                                UsernamePasswordCredentialsProvider credentialsProvider) throws Exception {
        // Clones into localPath and checks out the given branch; the directory must be absent or
        // empty. The caller closes the returned Git.
        File localDir = new File(localPath);
        return Git.cloneRepository()
                .setURI(gitUrl)
                .setBranch(branch)
                .setDirectory(localDir)
                .setCredentialsProvider(credentialsProvider)
                .call();
    }

    /**
     * 打包项目文件到挂载目录
     * @param projectName 项目名称（用作子目录名）
     * @param installPath 安装路径（其上级目录为打包的工作目录）
     */
    private static void syncProjectFiles(String projectName, String installPath) {
        // The archive lands in MOUNT_FILE_PATH/dockerserver/ecology as projectName.tar.gz. Log,
        // upgrade, SQL-upgrade, common-db and language-pack folders are excluded, each path
        // prefixed with the project name.
        String serverPath = ConfigPath.MOUNT_FILE_PATH + File.separator + "dockerserver" + File.separator + "ecology";

        // 定义需要排除的目录（相对于项目根目录）
        final String[] EXCLUDE_DIRS = {
                "log",
                "logs",
                "versionupgrade",
                "nginx/versionupgrade",
                "webapps/ROOT/WEB-INF/classes/sqlupgrade",
                "webapps/ROOT/WEB-INF/classes/commondb",
                "webapps/ROOT/WEB-INF/classes/languagepack"
        };

        // 构建排除参数
        String excludeParams = Arrays.stream(EXCLUDE_DIRS)
                .map(dir -> String.format("--exclude='%s/%s'", projectName, dir))
                .collect(Collectors.joining(" "));

        // 打包命令（添加_tmp后缀避免覆盖问题）
        String cmd = StrUtil.format("tar {} -czf {}/{}_tmp.tar.gz {} ",
                excludeParams, serverPath, projectName, projectName);


        // 执行命令并处理异常
        try {
            // tar runs in the parent of installPath and archives the folder named projectName, so
            // the install folder's name must equal the lower-cased project name. For example,
            // installPath /opt/x/foo with project "foo" archives /opt/x/foo into foo_tmp.tar.gz.
            CommandUtil.execSystemCommand(cmd,FileUtil.getParent(installPath,1));
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "文件同步失败");
            throw new RuntimeException(projectName + "文件同步失败" + e.getMessage());
        }

        // 替换旧压缩包
        FileUtil.del(serverPath + File.separator + projectName + ".tar.gz");// 删除旧文件
        // The existing archive is replaced only after tar succeeded. A failed tar throws above,
        // leaving the previous archive untouched.
        FileUtil.rename(new File(serverPath + File.separator + projectName + "_tmp.tar.gz"),projectName + ".tar.gz", true); // 重命名临时文件
    }

    /**
     * 修改那 deploymentImages 的内容
     * */
    private void changeDeployImage(String projectName, String imageTag) {
        // Rewrites image tags in the configured values YAML file. A missing or unset path aborts.
        // A copy named with a "-yyyyMMddHHmm" suffix is kept first, then every line containing
        // both "image:" and "/prefix+project:" has its last colon-separated part swapped for the
        // new tag.
        if (StrUtil.isEmpty(configValues.get("valuesYamlPath")) || !FileUtil.exist(configValues.get("valuesYamlPath"))){
            throw new RuntimeException("k8s部署文件未找到");
        }
        String yamlPath = configValues.get("valuesYamlPath");
        String dataStr = DateUtil.format(new Date(), "yyyyMMddHHmm");
        FileUtil.copy(yamlPath, yamlPath + "-" + dataStr, true);
        // The trailing colon keeps "p-foo" from also matching "p-foobar". For example, with prefix
        // "p-" and project "foo", the marker is "/p-foo:".
        String hitPoint = "/" + configValues.get("imagePrefix") + projectName + ":";
        List<String> updatedLines = FileUtil.readUtf8Lines(configValues.get("valuesYamlPath"))
                .stream()
                .map(line -> {
                    if (line.contains("image:") && line.contains(hitPoint)) {
                        String[] split = line.split(":");
                        // Example: "  image: reg:5000/p-foo:old" splits on ":" with last part
                        // "old", which becomes the new tag. The registry port stays because only
                        // the final part is used. String.replace swaps every occurrence of that
                        // text in the line.
                        return line.replace(split[split.length - 1].trim(), imageTag);
                    }
                    return line;
                })
                .collect(Collectors.toList());

        FileUtil.writeUtf8Lines(updatedLines, configValues.get("valuesYamlPath"));
    }

    /**
     * Uploads each file found recursively under the project's staging folder to the configured
     * Artifactory repository, at projectName/fileName. Subfolders are flattened to the file name.
     * Any failed upload aborts the whole push.
     */
    private void pushArtifactory(String projectName){
        try (Artifactory artifactory = ArtifactoryUtil.createArtifactory(
                configValues.get("artifactoryUserName"),
                configValues.get("artifactoryPassword"),
                configValues.get("artifactoryUrl"))) {
            // A null client is turned into an error at once, before any upload is tried.
            if (artifactory == null) {
                throw new RuntimeException("artifactory creation failed");
            }


            List<File> fileList = FileUtil.loopFiles(ConfigPath.DOCKER_IMAGE_PATH + projectName);

            for (File file : fileList) {
                try {

                    ArtifactoryUtil.uploadFile(
                            artifactory,
                            configValues.get("artifactoryRepoName"),
                            projectName + "/" + file.getName(),
                            file.getAbsolutePath()
                    );

                } catch (Exception e) {
                    logger.error("Failed to upload file to Artifactory", e);
                    throw new RuntimeException("artifactory上传失败", e);
                }
            }
        } catch (Exception e) {
            logger.error("Failed to create Artifactory client", e);
            throw new RuntimeException("artifactory客户端创建失败", e);
        }
    }

    /**
     * Prepares GIT_PUSH/projectName as a Git working copy. On first use it runs git init on the
     * configured branch and adds origin as gitAddress/projectName.git; for gitAddress G and
     * project "foo", origin is "G/foo.git". It then checks whether the remote has the branch and,
     * only if so, pulls it at depth 1. Empty ls-remote output or a failed command both count as
     * "branch missing", so a new remote branch is created by the later push.
     */
    private void gitInit(String projectName) {
        FileUtil.mkdir(ConfigPath.GIT_PUSH+projectName);

        //判断是否已经初始化
        boolean isInit = new File(ConfigPath.GIT_PUSH+projectName+File.separator+".git").exists();


        // 如果没有初始化过git仓库,则初始化并关联git仓库
        if (!isInit){
            String initCmd = StrUtil.format("git init -b {}",configValues.get("branch"));
            CommandUtil.execSystemCommand(initCmd, ConfigPath.GIT_PUSH+projectName);// 初始化git仓库
            String remoteCmd = StrUtil.format("git remote add origin {}/{}.git",configValues.get("gitAddress"),projectName);
            CommandUtil.execSystemCommand(remoteCmd, ConfigPath.GIT_PUSH+projectName);// 关联git仓库
        }

        boolean exist = true;

        // 判断远程git仓库是否包含branch分支
        String lsRemoteCmd = StrUtil.format("git ls-remote --heads {}/{}.git {}",configValues.get("gitAddress"),projectName,configValues.get("branch"));
        try {
            List<String> strings = CommandUtil.execSystemCommand(lsRemoteCmd, ConfigPath.GIT_PUSH+projectName,true);
            if (CollectionUtil.isEmpty(strings)){
                exist = false;
            }
        }catch (Exception e){
            e.printStackTrace();
            exist = false;
        }
        if (exist){
            // The shallow pull fetches only the branch tip.
            String pullCmd = StrUtil.format("git pull --force origin {} --depth=1",configValues.get("branch"));
            CommandUtil.execSystemCommand(pullCmd, ConfigPath.GIT_PUSH+projectName);// 拉取branch分支
        }
    }

    /**
     * Commits and pushes the working copy prepared by gitInit. A blank gitAddress aborts with a
     * retry hint. The commit message is fixed, and the push goes to the configured branch on
     * origin.
     */
    private void pushGit(String projectName) {
        if (StrUtil.isEmpty(configValues.get("gitAddress"))){
            throw new RuntimeException("请配置 Git 地址后点击重试升级");
        }
        String addCmd = "git add .";
        CommandUtil.execSystemCommand(addCmd, ConfigPath.GIT_PUSH+projectName);// 添加所有文件
        boolean isPush = true;
        // An empty status means nothing changed, and the commit and push are skipped.
        List<String> status = CommandUtil.execSystemCommand("git status --porcelain", ConfigPath.GIT_PUSH+projectName, true);
        if (CollectionUtil.isEmpty(status)){
            isPush = false;
            logger.info(projectName+"与仓库内容一致，不做推送处理");
        } else {
            String commitCmd = "git commit -m 'artifact commit'";
            CommandUtil.execSystemCommand(commitCmd, ConfigPath.GIT_PUSH+projectName); // 提交
        }
        if (isPush){
            // Reached only when something was committed, so unchanged projects cause no remote
            // traffic.
            String pushCmd = StrUtil.format("git push origin {}",configValues.get("branch"));
            CommandUtil.execSystemCommand(pushCmd, ConfigPath.GIT_PUSH+projectName); // 推送branch分支
        }
    }

    /**
     *  本地部署
     * */
    private void localDeploy(String serverName, String projectName, WSMsgBody wsMsgBody) {
        // Updates a running Kubernetes deployment with kubectl. This happens only when
        // enableKubectl is "1" and a namespace is set; a missing namespace falls back to "0",
        // which means "do nothing".
        String enableKubectl = Util.null2String(SharedUtility.getSetting(ConfigPath.DOCKER_CONFIG_PATH, "enableKubectl"), "0");
        if ("1".equals(enableKubectl)){
            String namespace = Util.null2String(SharedUtility.getSetting(ConfigPath.DOCKER_CONFIG_PATH, "namespace"), "0");
            if ("0".equals(namespace)) {
                return;
            }
            // Example: project "foo", repository R, prefix "p-", tag T and namespace ns give
            // "kubectl set image deployment/foo foo=R/p-foo:T -n ns". On a Linux host
            // File.separator is "/". The deployment and container names must both equal the
            // project name.
            String updateImageCmd = "kubectl set image deployment/"+projectName+" "+projectName+"="+SharedUtility.formatLinuxPath(imageRepositoryUrl)+File.separator+configValues.get("imagePrefix")+projectName+":"+imageTag+" -n "+namespace;
            upTask.webSocket.send(wsMsgBody.change("制作镜像",
                    "正在替换 " + serverName + " deployment镜像"), UpTask.targetPage, 2);
            CommandUtil.execSystemCommand(updateImageCmd, ConfigPath.DOCKER_IMAGE_PATH+projectName);
        }
    }

    /**
     * Loads the base image archive shipped in installPath and builds the Dockerfile there. The
     * result is tagged and pushed as prefix + "weapp-ecode-ide", not under the project name. Any
     * command failure propagates unchanged.
     */
    private void loadAndBuildIde(String installPath){
        String loadCmd = "docker load -i img_ubuntu-amd64.tar";
        CommandUtil.execSystemCommand(loadCmd,installPath);
        String buildCmd = StrUtil.format("docker build -t {}/{}:{} .",imageRepositoryUrl,configValues.get("imagePrefix") + "weapp-ecode-ide",imageTag);
        CommandUtil.execSystemCommand(buildCmd,installPath);
        String pushCmd = StrUtil.format("docker push {}/{}:{}",imageRepositoryUrl,configValues.get("imagePrefix") + "weapp-ecode-ide",imageTag);
        CommandUtil.execSystemCommand(pushCmd,installPath);
    }

    /**
     * Loads every file whose name ends in "tar", searched recursively under installPath. For each,
     * it builds the Dockerfile in that file's folder and pushes the image; the first failure
     * aborts with a step-specific message. The image name depends on the folder name:
     * "javaActuator" gives java-actuator, another name containing "Actuator" gives node-actuator,
     * and anything else gives whisk-scheduler.
     */
    private void loadAndBuildServerless(String installPath) {
        List<File> fileList = FileUtil.loopFiles(installPath,pathname -> pathname.getName().endsWith("tar"));
        for (File file : fileList) {
            String loadCmd = StrUtil.format("docker load -i {}",file.getName());
            try{
                CommandUtil.execSystemCommand(loadCmd, file.getParentFile().getPath());
            }catch (Exception e){
                throw new RuntimeException("加载"+"础镜像："+file.getName()+" 失败");
            }

            String imageName = file.getParentFile().getName();
            imageName = imageName.contains("Actuator")? (imageName.contains("java")?"java-actuator":"node-actuator"):"whisk-scheduler";
            String buildCmd = StrUtil.format("docker build -t {}/{}:{} .",imageRepositoryUrl,configValues.get("imagePrefix") + imageName,imageTag);
            try {
                CommandUtil.execSystemCommand(buildCmd,file.getParentFile().getPath());
            }catch (Exception e){
                throw new RuntimeException("编译"+imageName+"镜像失败");
            }

            String pushCmd = StrUtil.format("docker push {}/{}:{}",imageRepositoryUrl,configValues.get("imagePrefix") + imageName,imageTag);

            try{
                // The push runs without a working directory, because only the image reference is
                // needed.
                CommandUtil.execSystemCommand(pushCmd);
            }catch (Exception e){
                throw new RuntimeException("推送"+imageName+"镜像失败");
            }
        }
    }

    /**
     * Needs upTask already set, because the log path includes the task ID. Each CONFIG_KEYS entry
     * is read from CONFIG_PATH and replaced by its default when empty. The image repository, skip
     * flag, integration flag and tag are then derived.
     */
    private void loadConfigurations() {
        // 加载所有配置项
        configValues = new HashMap<>();
        CONFIG_KEYS.forEach((key, defaultValue) ->
                configValues.put(key, StrUtil.emptyToDefault(SharedUtility.getSetting(CONFIG_PATH, key), defaultValue)));

        // 设置常用标志位
        isNormalDeploy = !"1".equals(configValues.get("pushToGit")) &&
                !"1".equals(configValues.get("enableArtifactory"))&&
                !"1".equals(configValues.get("enableNexus"));
        // An empty result here is what makes productImage fail with the missing-repository
        // message.
        imageRepositoryUrl = StrUtil.emptyToDefault(SharedUtility.getSetting(CONFIG_PATH, "imageRepository"), "");
        // Only "1" skips the step; an unset value counts as "0".
        skipImageProduction = "1".equals(StrUtil.emptyToDefault(SharedUtility.getSetting(CONFIG_PATH, "continueProductImage"), "0"));

        // 生成镜像标签（基于当前时间）
        imageTag = DateUtil.format(new Date(), "yyyyMMddHHmm");
        isIntegrated = StrUtil.emptyToDefault(SharedUtility.getSetting(ConfigPath.DOCKER_CONFIG_PATH, "isIntegrated"), "0");
        // 设置镜像URL日志路径
        imageUrlLogPath = ConfigPath.DOCKER_URL_PATH + "dockerurl-" + upTask.getTaskId() + ".log";
    }

    /**
     * Uploads the first file found under the project's staging folder to Nexus using Maven Wagon
     * over HTTP. The URL, username, password and repository are required. The target is
     * baseUrl/repository/repo/pathPrefix/project/file, and the upload is tried up to three times.
     */
    private void pushNexus(String projectName) {
        String nexusUrl = configValues.get("nexusUrl");
        String username = configValues.get("nexusUsername");
        String password = configValues.get("nexusPassword");
        String repository = configValues.get("nexusRepository");
        String pathPrefix = configValues.get("nexusPathPrefix");

        // 基本参数验证
        if (StrUtil.hasBlank(nexusUrl, username, password, repository)) {
            throw new RuntimeException("Nexus配置信息不完整，请检查配置");
        }

        List<File> files = FileUtil.loopFiles(ConfigPath.DOCKER_IMAGE_PATH + projectName);
        // 只取第一个文件上传
        File warFile = files.isEmpty() ? null : files.get(0);
        if (warFile == null) {
            throw new RuntimeException("未找到要上传的制品文件");
        }

        // 实现重试机制
        int maxRetries = 3;
        int retryCount = 0;

        while (true) {
            try {
                // A fresh Wagon is created for each attempt, so a failed connection never carries
                // over into a retry.
                Wagon wagon = new HttpWagon();
                // 设置超时时间（毫秒）
                wagon.setTimeout(120000); // 2分钟

                // 构建完整的仓库URL
                String baseUrl = nexusUrl.endsWith("/") ? nexusUrl.substring(0, nexusUrl.length() - 1) : nexusUrl;
                // A trailing slash is trimmed first, so "N/" and "N" both give
                // "N/repository/<repo>".
                Repository nexusRepo = new Repository("nexus", baseUrl + "/repository/" + repository);

                // 配置认证信息
                AuthenticationInfo auth = new AuthenticationInfo();
                auth.setUserName(username);
                auth.setPassword(password);

                // 连接到Nexus仓库
                wagon.connect(nexusRepo, auth);

                // The inner finally disconnects even when put fails. A failed disconnect is only
                // logged and does not count as a failed attempt.
                try {
                    // 构建目标路径
                    String targetPath = String.format("%s/%s/%s", pathPrefix, projectName, warFile.getName());
                    // 上传文件
                    wagon.put(warFile, targetPath);

                    // Example: pathPrefix "rel", project "foo" and file "foo.war" give the target
                    // "rel/foo/foo.war". A blank pathPrefix gives "/foo/foo.war".
                    LoggerUtil.writeInfoLog("Successfully uploaded file to Nexus: {}/repository/{}/{}",
                            baseUrl, repository, targetPath);
                } finally {
                    try {
                        wagon.disconnect();
                    } catch (Exception e) {
                        logger.warn("Error disconnecting from Nexus", e);
                    }
                }

                // 成功上传，跳出循环
                break;

            } catch (Exception e) {
                retryCount++;
                // Three attempts in total. The waits are 2000 ms after the first failure and 4000
                // ms after the second, and the third failure throws.
                if (retryCount >= maxRetries) {
                    LoggerUtil.writeErrorLog(e, "Failed to upload file to Nexus after {} attempts", maxRetries);
                    throw new RuntimeException("上传文件到Nexus失败: " + e.getMessage());
                }

                logger.warn("Upload attempt {} failed, retrying...", retryCount, e);

                // 等待一段时间后重试，等待时间随重试次数递增
                try {
                    Thread.sleep(2000L * retryCount);
                } catch (InterruptedException ie) {
                    // The interrupt flag is restored before aborting, so callers can still see the
                    // interruption.
                    Thread.currentThread().interrupt();
                    throw new RuntimeException("上传过程被中断");
                }
            }
        }
    }


    /**
     * Deletes the server's unzip temp folder, whose path comes from GCONSTUClient. Every exception
     * is logged and swallowed, and the method returns success in all cases, so cleanup problems
     * never block the upgrade.
     */
    public JSONObject cleanUpgradeTempFiles(UpProcess upProcess){
        try {
            // 调用方法获取临时文件
            String unzipTempPath = Util.null2String(GCONSTUClient.getUnzipTempPath(upProcess.getUpServerInfo().getServerId()));

            // 创建需要清理的目标路径对象
            File unzipTemp = new File(unzipTempPath);

            // 判断路径是否存在，存在则删除
            if (unzipTemp.exists()) {
                fileUtils.deleteDirectory(unzipTemp); // 确保该方法能够删除目录
            }
        }catch (Exception e){
            e.printStackTrace();
            //失败并不阻塞升级步骤
            uplogger.info("清理升级临时文件失败："+e);
        }
        return successed("删除升级临时文件成功！");
    }

    /**
     * Resuming redoes the whole image step with the same request. The request's operationType
     * attribute decides whether processServers restarts from the first server or from the stored
     * index.
     */
    @Override
    public JSONObject continueExecute(HttpServletRequest request) {
        //继续执行时重新制作镜像
        return productImage(request);
    }
}
