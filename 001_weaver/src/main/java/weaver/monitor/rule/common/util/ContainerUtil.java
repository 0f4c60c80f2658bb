package weaver.monitor.rule.common.util;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import weaver.monitor.rule.common.commondetect.constant.ConfigPath;
import weaver.monitor.rule.common.commondetect.util.SharedUtility;
import weaver.monitor.rule.common.entity.XcShellResult;
import weaver.monitor.rule.common.ui.util.LogUtil;

/**
 * The container deploy as the rules see it: whether the services run in containers (see
 * weaver.monitor.util.ContainerUtil), whether the platform itself does, and the image repository.
 */
public class ContainerUtil {

    public static boolean isContainerDeploy() {
        return weaver.monitor.util.ContainerUtil.isContainerDeploy();
    }

    public static boolean isNewContainerDeploy() {
        return weaver.monitor.util.ContainerUtil.isNewContainerDeploy();
    }

    /**
     * Whether the platform itself runs in a container (docker or kubernetes).
     */
    public static boolean isContainerEm() {
        if (new File("/.dockerenv").exists() || System.getenv("KUBERNETES_SERVICE_HOST") != null) {
            return true;
        }
        try {
            String cgroup = new String(Files.readAllBytes(Paths.get("/proc/1/cgroup")), StandardCharsets.UTF_8);
            return cgroup.contains("docker") || cgroup.contains("kubepods") || cgroup.contains("containerd");
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A container deploy whose platform runs outside the containers.
     */
    public static boolean isContainerOut() {
        return isContainerDeploy() && !isContainerEm();
    }

    /**
     * The image repository of the container deploy (imageRepository of the docker settings); ""
     * when not set.
     */
    public static String getImageUrl() {
        String url = SharedUtility.getSetting(ConfigPath.DOCKER_CONFIG_PATH, "imageRepository");
        return url == null ? "" : url;
    }
    private static String quote(String s) {
        return "'" + s.replace("'", "'\\''") + "'";
    }

    private static XcShellResult docker(String cmd) {
        XcShellResult rs = XcShellUtils.doLinuxShell(cmd);
        LogUtil.writeLog("docker", "", cmd + " -> " + rs.isSuccess());
        return rs;
    }

    /** Where docker keeps its images on this host; "" when docker does not answer. */
    public static String ScanDockerRoot() {
        XcShellResult rs = docker("docker info -f '{{.DockerRootDir}}'");
        return rs.isSuccess() && rs.getResult() != null ? rs.getResult().trim() : "";
    }

    /** Throws when the docker of this host does not answer. */
    public static void checkConnection() {
        XcShellResult rs = docker("docker info");
        if (!rs.isSuccess()) {
            throw new IllegalStateException("docker 连接失败:" + rs.getResult());
        }
    }

    /** Removes the dangling images left by the builds. */
    public static void cleanImages() {
        new DockerUtils().xcClearnImages();
    }

    public static boolean delImage(String imageName) {
        return docker("docker rmi " + quote(imageName)).isSuccess();
    }

    /** Loads the base image (docker save archive) the Dockerfiles in dockerFilePath build on. */
    public static void loadBaseImage(String imagePath, String dockerFilePath) {
        XcShellResult rs = docker("cd " + quote(dockerFilePath) + ";docker load -i " + quote(imagePath));
        if (!rs.isSuccess()) {
            throw new IllegalStateException("docker load 失败:" + rs.getResult());
        }
    }

    /**
     * Builds the image of the project from its folder under the docker server path and pushes it
     * as repository/prefix+project:tag. Throws when either step fails.
     */
    public static void buildAndPushImage(String projectName, String repositoryUrl, String tag, String prefix) {
        String image = repositoryUrl + "/" + (prefix == null ? "" : prefix) + projectName + ":" + tag;
        XcShellResult build = docker("cd " + quote(ConfigPath.DOCKER_SERVER_PATH + projectName) + ";docker build -t " + quote(image) + " .");
        if (!build.isSuccess()) {
            throw new IllegalStateException(projectName + " 镜像构建失败:" + build.getResult());
        }
        XcShellResult push = docker("docker push " + quote(image));
        if (!push.isSuccess()) {
            throw new IllegalStateException(projectName + " 镜像推送失败:" + push.getResult());
        }
    }

    /** Makes the images of the services of those ids (the container deploy of the XC platforms). */
    public static boolean makingImages(List<String> serverIds) {
        return DockerUtils.updateDockerConfigOnly(serverIds) && new DockerUtils().doGenerateDockerImage();
    }

    /** Makes the images of all the services. */
    public static boolean makingImages() {
        return new DockerUtils().doGenerateDockerImage();
    }

    /**
     * Packs the service's files (logs, upgrade folders and language packs left out) as
     * projectName.tar.gz where its image is made: the image build folder (DOCKER_SERVER_PATH) for
     * a plain deploy, else the folder whose files are pushed to Git/Artifactory/Nexus
     * (DOCKER_IMAGE_PATH). The old archive is replaced only when packing succeeded.
     */
    public static void compressServer(String projectName, String installPath, boolean isNormalDeploy) {
        File home = new File(installPath);
        String target = (isNormalDeploy ? ConfigPath.DOCKER_SERVER_PATH : ConfigPath.DOCKER_IMAGE_PATH) + projectName;
        new File(target).mkdirs();
        String name = home.getName();
        StringBuilder excludes = new StringBuilder();
        for (String dir : new String[]{"log", "logs", "versionupgrade", "nginx/versionupgrade", "webapps/ROOT/WEB-INF/classes/sqlupgrade",
                "webapps/ROOT/WEB-INF/classes/commondb", "webapps/ROOT/WEB-INF/classes/languagepack"}) {
            excludes.append(" --exclude=").append(quote(name + "/" + dir));
        }
        String tmp = target + File.separator + projectName + "_tmp.tar.gz";
        XcShellResult rs = docker("cd " + quote(home.getParent()) + ";tar" + excludes + " -czf " + quote(tmp) + " " + quote(name));
        if (!rs.isSuccess()) {
            new File(tmp).delete();
            throw new IllegalStateException(projectName + " 压缩服务文件失败:" + rs.getResult());
        }
        File archive = new File(target, projectName + ".tar.gz");
        archive.delete();
        if (!new File(tmp).renameTo(archive)) {
            throw new IllegalStateException(projectName + " 压缩包重命名失败");
        }
    }

    /**
     * Makes the image build folder (DOCKER_SERVER_PATH) and puts the Dockerfiles of each project
     * (DOCKER_FILE_PATH/&lt;project&gt;) into its folder there, over older ones.
     */
    public static void prepareImageBuildEnvironment() {
        File server = new File(ConfigPath.DOCKER_SERVER_PATH);
        if (!server.isDirectory() && !server.mkdirs()) {
            throw new IllegalStateException("无法创建镜像制作目录:" + server);
        }
        File[] projects = new File(ConfigPath.DOCKER_FILE_PATH).listFiles(File::isDirectory);
        if (projects == null) {
            return;
        }
        for (File project : projects) {
            XcShellResult rs = docker("mkdir -p " + quote(ConfigPath.DOCKER_SERVER_PATH + project.getName()) + ";cp -rf "
                    + quote(project.getPath()) + "/. " + quote(ConfigPath.DOCKER_SERVER_PATH + project.getName()));
            if (!rs.isSuccess()) {
                throw new IllegalStateException(project.getName() + " Dockerfile 拷贝失败:" + rs.getResult());
            }
        }
    }

    /**
     * Points the project's Dockerfile at the image just pushed (repository/prefix+project:tag): its
     * FROM line is rewritten in the image build folder (DOCKER_SERVER_PATH) and in the Dockerfile
     * source it is copied from (DOCKER_FILE_PATH), so the next build starts from that image.
     * branch names the Git branch of the pushed files; the Dockerfiles here are local.
     */
    public static void updateDockerfile(String repositoryUrl, String projectName, String tag, String prefix, String branch) {
        String image = repositoryUrl + "/" + (prefix == null ? "" : prefix) + projectName + ":" + tag;
        boolean found = false;
        for (String dir : new String[]{ConfigPath.DOCKER_SERVER_PATH, ConfigPath.DOCKER_FILE_PATH}) {
            File dockerfile = new File(dir + projectName, "Dockerfile");
            if (!dockerfile.isFile()) {
                continue;
            }
            found = true;
            try {
                List<String> lines = Files.readAllLines(dockerfile.toPath(), StandardCharsets.UTF_8);
                for (int i = 0; i < lines.size(); i++) {
                    if (lines.get(i).trim().toUpperCase().startsWith("FROM ")) {
                        lines.set(i, "FROM " + image);
                        break;
                    }
                }
                Files.write(dockerfile.toPath(), lines, StandardCharsets.UTF_8);
            } catch (java.io.IOException e) {
                throw new IllegalStateException(projectName + " Dockerfile 更新失败:" + e.getMessage(), e);
            }
        }
        if (!found) {
            throw new IllegalStateException(projectName + " Dockerfile 不存在");
        }
        LogUtil.writeLog("docker", "", projectName + " Dockerfile -> " + image + (branch == null ? "" : " (" + branch + ")"));
    }
}
