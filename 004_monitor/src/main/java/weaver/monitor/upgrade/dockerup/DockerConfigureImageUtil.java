/*
 * Manages the image repository settings behind the docker upgrade: the main repository and its
 * name go in the DOCKER_CONFIG_PATH file, and named repositories go in the IMAGE_INFOS_PATH file.
 * getImageRepositories reads both files into one JSON reply. setMainRepository stores a new main
 * repository and, when PlatformConfigHelper.withJar is set, also rewrites the "url" entry of
 * DockerUtils.DOCKER_CONFIG. addImageRepository makes the first added repository the main one when
 * none is set yet. Every method returns a UpHelper success or failure object and does not throw.
 */
package weaver.monitor.upgrade.dockerup;

import cn.hutool.core.io.FileUtil;
import cn.hutool.setting.Setting;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.rule.common.commondetect.constant.ConfigPath;
import weaver.monitor.rule.common.commondetect.util.SharedUtility;
import weaver.monitor.rule.common.upgrade.util.UpFileUtil;
import weaver.monitor.rule.common.util.DockerUtils;
import weaver.monitor.upgrade.microup.UpHelper;
import weaver.monitor.util.Util;

public class DockerConfigureImageUtil {

    /**
     * Both settings are loaded once when the class initializes and are later changed and stored
     * through these shared static instances.
     */
    static Setting dockerConfigSetting = new Setting(ConfigPath.DOCKER_CONFIG_PATH);
    static Setting imageInfosSetting = new Setting(ConfigPath.IMAGE_INFOS_PATH);

    private static Logger logger = LogManager.getLogger(DockerConfigureImageUtil.class);

    public static JSONObject getImageRepositories(HttpServletRequest request) {
        // 判断配置文件是否已经存在
        File file = new File(ConfigPath.DOCKER_CONFIG_PATH);
        // A missing config file is created empty and the call still fails, so the user is asked to
        // configure a repository.
        if (!file.exists()) {
            // 不存在则创建，并提示配置
            FileUtil.touch(file);
            logger.info("DOCKER_CONFIG_PATH不存在，已自动创建");
            return UpHelper.failed("请配置镜像库链接");
        }

        // 查询默认镜像库
        String imageRepository = Util.null2String(SharedUtility.getSetting(ConfigPath.DOCKER_CONFIG_PATH, "imageRepository"), "0");
        // A missing value for either key becomes "0". Only imageRepository is checked, so
        // defaultName can come back as "0".
        String imageName = Util.null2String(SharedUtility.getSetting(ConfigPath.DOCKER_CONFIG_PATH, "imageName"), "0");

        if ("0".equals(imageRepository)) {
            logger.info("配置镜像库链接未配置");
            return UpHelper.failed("请配置镜像库链接");
        }

        JSONObject object = UpHelper.successed("查询镜像库成功");
        object.put("defaultRepository", imageRepository);
        object.put("defaultName", imageName);

        // 查询配置的所有镜像库
        Setting setting = new Setting(ConfigPath.IMAGE_INFOS_PATH);
        // Each key in the image infos file is an image name and its value is the repository URL,
        // and each key becomes one {imageName, imageRepository} entry.
        Set<String> keyList = setting.keySet();
        JSONArray allImageRepository = new JSONArray();
        for (String key : keyList) {
            String value = setting.get(key);
            JSONObject obj = new JSONObject();
            obj.put("imageName", key);
            obj.put("imageRepository", value);
            allImageRepository.add(obj);
        }
        object.put("data", allImageRepository);

        return object;
    }

    public static JSONObject setMainRepository(HttpServletRequest request) {
        // 切换主镜像库
        // 1.修改DOCKER_CONFIG_PATH配置
        // 2.修改docker.config配置
        String imageRepository = Util.null2String(request.getAttribute("imageRepository"));
        String imageName = Util.null2String(request.getAttribute("imageName"));
        // At this point the main config file has already been written, so a failure in the withJar
        // branch below still leaves the new repository stored there.
        dockerConfigSetting.set("imageRepository", imageRepository);
        dockerConfigSetting.set("imageName", imageName);
        dockerConfigSetting.store(ConfigPath.DOCKER_CONFIG_PATH);

        if (PlatformConfigHelper.withJar){
            Properties properties = new Properties();
            try {
                new DockerUtils();
                File file = new File(DockerUtils.DOCKER_CONFIG);
                // When the docker config file is missing, the call fails and that file is left
                // untouched.
                if (file.exists()){
                    // 文件存在时读取其中的配置
                    try(FileInputStream fileInputStream = new FileInputStream(DockerUtils.DOCKER_CONFIG)) {
                        properties.load(fileInputStream);
                    }
                } else {
                    return UpHelper.failed("切换主镜像库失败，不存在信创docker.config文件！");
                }
            } catch (IOException e) {
                e.printStackTrace();
                return UpHelper.failed("切换主镜像库失败——Xc！");
            }
            // Only "url" is replaced. Properties.store then rewrites the whole file, so comments
            // in the original file are dropped and a timestamp comment is added.
            properties.setProperty("url", imageRepository);
            try(FileOutputStream fileOutputStream = new FileOutputStream(DockerUtils.DOCKER_CONFIG)) {
                properties.store(fileOutputStream, null);
            } catch (IOException e) {
                e.printStackTrace();
                return UpHelper.failed("切换主镜像库失败——Xc！");
            }
        }

        return UpHelper.successed("切换主镜像库成功！");
    }

    public static JSONObject addImageRepository(HttpServletRequest request) {
        // 查询是否已经配置了主库，未配置时先设置主库
        String url = Util.null2String(SharedUtility.getSetting(ConfigPath.DOCKER_CONFIG_PATH, "imageRepository"), "0");
        // With no main repository yet, the same request attributes are first stored as the main
        // repository, so the first repository added becomes the default. The result of that call
        // is ignored.
        if ("0".equals(url)) {
            setMainRepository(request);
        }

        String imageRepository = Util.null2String(request.getAttribute("imageRepository"));
        String imageName = Util.null2String(request.getAttribute("imageName"));

        // 判断配置文件是否已经存在
        File file = new File(ConfigPath.IMAGE_INFOS_PATH);
        // If creating the file fails, the error is only printed and the store below is still
        // tried.
        if (!file.exists()) {
            try {
                UpFileUtil.createNewFile(file);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // 添加镜像库
        imageInfosSetting.set(imageName, imageRepository);
        // The image name is the key, so adding a name that already exists replaces its previous
        // URL.
        imageInfosSetting.store(ConfigPath.IMAGE_INFOS_PATH);

        return UpHelper.successed("添加镜像库成功！");
    }
}
