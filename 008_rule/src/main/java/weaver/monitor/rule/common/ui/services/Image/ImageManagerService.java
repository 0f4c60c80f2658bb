/*
 * Lists, pulls, deletes and starts Docker images through one shared DockerClient held by an eager
 * singleton. Listing turns each image into an ImageInfo with a 12-character short ID, its first
 * repo tag and a size in whole megabytes. Deletion takes that short ID and finds the full image ID
 * again before removing it. Pulling blocks the caller until the pull ends or a fixed timeout
 * passes.
 */
package weaver.monitor.rule.common.ui.services.Image;

import cn.hutool.core.util.ArrayUtil;

import com.github.dockerjava.api.DockerClient;
import com.github.dockerjava.api.command.CreateContainerResponse;
import com.github.dockerjava.api.command.ListImagesCmd;
import com.github.dockerjava.api.command.PullImageResultCallback;
import com.github.dockerjava.api.model.HostConfig;
import com.github.dockerjava.api.model.Image;
import com.github.dockerjava.api.model.PortBinding;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import weaver.monitor.rule.common.config.DockerClientFactory;
import weaver.monitor.rule.common.container.ImageInfo;

public class ImageManagerService {
    private static final ImageManagerService instance = new ImageManagerService();
    /**
     * The client is fetched once, when the singleton is built, and every method reuses it.
     */
    private final DockerClient dockerClient = DockerClientFactory.get();

    public static ImageManagerService getInstance() {
        return instance;
    }

    /**
     * 展示镜像
     */
    public List<ImageInfo> displayImage() {
        // withShowAll(true) also returns intermediate images, not only the top-level ones.
        List<Image> images = dockerClient.listImagesCmd().withShowAll(true).exec();
        List<ImageInfo> list = new ArrayList<>();
        for (Image image : images) {
            ImageInfo imageInfo = new ImageInfo();

            // 去掉 "sha256:" 前缀后取 12 位短 ID
            String shortId = image.getId().substring(7, 19);
            String repoTag;
            String[] repoTags = image.getRepoTags();
            // Only the first tag is kept; a null or empty tag array shows as "none".
            if (ArrayUtil.isNotEmpty(repoTags)) {
                repoTag = repoTags[0];
            } else {
                repoTag = "none";
            }
            // Integer division drops the remainder: 157,286,400 bytes gives "150MB", and anything
            // under 1 MiB gives "0MB".
            String size = (image.getSize() / 1024 / 1024) + "MB";

            imageInfo.setId(shortId);
            imageInfo.setRepoTag(repoTag);
            imageInfo.setSize(size);
            imageInfo.setCreated(image.getCreated());

            list.add(imageInfo);
        }

        return list;
    }

    /**
     * 拉取镜像
     *
     * @param repoTag 镜像名
     */
    public void pullImage(String repoTag) throws InterruptedException {
        // awaitCompletion returns false on timeout and throws InterruptedException if the waiting
        // thread is interrupted.
        boolean completed = dockerClient.pullImageCmd(repoTag)
                .exec(new PullImageResultCallback())
                .awaitCompletion(300, TimeUnit.SECONDS);
        if (!completed) {
            throw new IllegalStateException("Pulling image " + repoTag + " did not complete within 300 seconds");
        }
    }

    /**
     * 删除镜像
     */
    public void deleteImage(String repoTag, String id) {
        ListImagesCmd listImagesCmd = dockerClient.listImagesCmd();
        // This listing does not use show-all, so only top-level images can match the short ID.
        List<Image> images = listImagesCmd.exec();
        String fullImageId = null;
        for (Image image : images) {
            // The match is a prefix test, so the first listed image whose ID starts with the given
            // text is removed.
            if (image.getId().startsWith("sha256:" + id)) {
                fullImageId = image.getId();
                break;
            }
        }

        // When nothing matches, the method only prints a message and returns normally.
        if (fullImageId != null) {
            dockerClient.removeImageCmd(fullImageId).exec();
            System.out.println("镜像 " + fullImageId + " 删除成功。");
        } else {
            System.out.println("未找到匹配短 ID " + id + " 的镜像。");
        }
    }
    /**
     * 启动镜像
     *
     * @param repoTag       镜像名称和标签
     * @param containerName 要创建的容器的名称
     * @param mappedPort    主机端口映射，格式为 "hostPort:containerPort"
     */
    public void startImage(String repoTag, String containerName, String mappedPort) {
        // 创建容器配置
        CreateContainerResponse container = dockerClient.createContainerCmd(repoTag)
                .withName(containerName) // 设置容器名称
                .withHostConfig(HostConfig.newHostConfig()
                        .withPortBindings(PortBinding.parse(mappedPort))) // 设置端口映射
                .exec();

        // 启动容器
        dockerClient.startContainerCmd(container.getId()).exec();
    }
}
