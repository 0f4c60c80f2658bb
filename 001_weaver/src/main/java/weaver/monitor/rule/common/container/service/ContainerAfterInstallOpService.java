/*
 * Runs the installation that follows a passed container check: it prepares the Kubernetes host and
 * then deploys the E10 application with helm. afterInstallOp runs the cluster stage (unzip the
 * weaver-k8s zip, install the kube-plugin tools, docker login) and then the application stage
 * (optional storage claim, values.yml rewrite, helm install, wait for pods and admin init). Each
 * step can be turned off through ContainerAfterInstallContent.needSkip and returns a
 * ContainerAfterInstallOpResult. A stage stops at the first failed step, and a thrown exception
 * becomes a failed result. Shell steps echo their exit status after the '#checkRs#' marker and
 * pass only when "#checkRs#0" appears.
 */
package weaver.monitor.rule.common.container.service;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.thread.ThreadUtil;
import cn.hutool.core.util.ZipUtil;
import cn.hutool.http.HttpUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;
import cn.hutool.setting.Setting;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.core.RuleRecorder;
import weaver.monitor.k8s.BaseTools;
import weaver.monitor.k8s.K8s;
import weaver.monitor.model.BaseException;
import weaver.monitor.rule.common.commondetect.constant.ConfigPath;
import weaver.monitor.rule.common.container.context.ContainerAfterInstallContent;
import weaver.monitor.rule.common.container.context.ContainerAfterInstallOpResult;
import weaver.monitor.rule.common.ui.manage.AroundServerManager;
import weaver.monitor.rule.common.ui.services.NacosService;
import weaver.monitor.rule.common.upgrade.util.UpDBUtils;
import weaver.monitor.util.ContainerUtil;
import weaver.monitor.util.UtilShell;
import weaver.monitor.util.YamlUtil;
import weaver.monitor.vo.output.SystemOutOptVO;

/**
 * @description: 容器环境检测完毕后的，安装部署操作
 */
public class ContainerAfterInstallOpService {

    /**
     * Private so that the only instance comes from the holder below.
     */
    private ContainerAfterInstallOpService(){

    }

    /**
     * Holder idiom: the JVM creates HOLDER once, on the first call to getInstance, and class
     * initialisation makes that creation thread-safe without locking.
     */
    private static class ContainerAfterInstallOpServiceHolder {
        private static final ContainerAfterInstallOpService HOLDER = new ContainerAfterInstallOpService();
    }

    public static ContainerAfterInstallOpService getInstance() {
        return ContainerAfterInstallOpService.ContainerAfterInstallOpServiceHolder.HOLDER;
    }

    /**
     * Maps a server name from the dockerurl log to the colon-separated values.yml path of its
     * image. For example, "weaver-im" writes to IM:im_image. A server not listed here goes under
     * additionalDeployments:<server>:image.
     */
    private static final Map<String, String> specialServerConfigImageMap = new HashMap<String, String>() {
        {
            put("weaver-im", "IM:im_image");
            put("weaver-e10-front", "front:image");
            put("weaver-gateway", "additionalDeployments_jar:weaver-gateway:image");
            put("weaver-open-gateway", "additionalDeployments_jar:weaver-open-gateway:image");
            put("e10", "additionalDeployments:weaver-e10:image");
        }
    };


    /**
     * The ALL skip flag short-circuits everything. The application stage runs only when the
     * cluster stage succeeded. If both succeed, a new summary success is returned; otherwise the
     * caller gets the first failed result unchanged, message and exception included.
     */
    public static ContainerAfterInstallOpResult afterInstallOp(String taskId, String targetPage) {
        if (ContainerAfterInstallContent.needSkip(ContainerAfterInstallContent.ContainerAfterInstallStep.ALL)) {
            return ContainerAfterInstallOpResult.success("容器环境安装后操作已跳过");
        }
        ContainerAfterInstallOpResult result = k8sClusterOperation(targetPage);
        if (result.isSuccess()) {
            result = deployE10Application(targetPage);
            if (result.isSuccess()) {
                return ContainerAfterInstallOpResult.success("容器环境安装后操作执行成功");
            }
        }
        return result;
    }

    /**
     * On the XC platform this reports success at once without touching the cluster. The three
     * steps run in a fixed order because the kube-plugin directory only exists once the zip has
     * been extracted, and the registry login needs the installed tools in place.
     */
    public static ContainerAfterInstallOpResult k8sClusterOperation(String targetPage) {
        if (PlatformConfigHelper.isXC()) {
            return ContainerAfterInstallOpResult.success("信创暂不支持");
        }
        // The monitor directory is both where the weaver-k8s zip is looked for and where
        // e10-k8s-release ends up after extraction.
        File monitorDir = new File(RuntimeUtil.getMonitorPath());
        // 解压weaver-k8s-xxx.zip
        try {
            ContainerAfterInstallOpResult rs = unzipWeaverK8sZip(monitorDir);
            if (!rs.isSuccess()) {
               return rs;
            }
        } catch (Exception e) {
            return ContainerAfterInstallOpResult.failed("解压部署脚本异常", e);
        }
        // 部署helm以及kubernetes插件
        try {
            ContainerAfterInstallOpResult rs = copyKubePlugin(monitorDir);
            if (!rs.isSuccess()) {
                return rs;
            }
        } catch (Exception e) {
            return ContainerAfterInstallOpResult.failed("部署helm以及kubernetes插件异常", e);
        }
        // 登录镜像仓库
        try {
            ContainerAfterInstallOpResult rs = createSecret();
            if (!rs.isSuccess()) {
                return rs;
            }
        } catch (Exception e) {
            return ContainerAfterInstallOpResult.failed("配置镜像仓库secret异常", e);
        }
        return ContainerAfterInstallOpResult.success("K8S集群操作成功");
    }

    /**
     * Chooses the path by what the docker config holds. With neither storageclass nor pvc it
     * returns success without deploying anything. With storageclass alone it edits and applies
     * weaver-storage.yaml first. When pvc is set, with or without storageclass, the storage yaml
     * is left alone. Later steps run only while earlier ones succeed.
     */
    public static ContainerAfterInstallOpResult deployE10Application(String targetPage) {
        // 跳过部署e10应用
        if (ContainerAfterInstallContent.needSkip(ContainerAfterInstallContent.ContainerAfterInstallStep.DEPLOY_E10_APPLICATION)) {
            return ContainerAfterInstallOpResult.success("正式部署e10应用已跳过");
        }
        // 判断docker_config配置文件是否存在storageClass和pvc
        Setting dockerConfigSetting = new Setting(ConfigPath.DOCKER_CONFIG_PATH);
        String storageClass = dockerConfigSetting.get("storageclass");
        String pvc = dockerConfigSetting.get("pvc");
        boolean storageClassExist = StringUtils.isNotBlank(storageClass);
        boolean pvcExist = StringUtils.isNotBlank(pvc);
        if (!storageClassExist && !pvcExist) {
            return ContainerAfterInstallOpResult.success("未配置storageClass和pvc，不执行部署");
        }
        if (storageClassExist && !pvcExist) {
            // Resolves to <monitor>/e10-k8s-release/weaver-storage.yaml. The edit and the apply
            // both use this same path, so the applied file is the edited one.
            String weaverStorageYamlPath= Paths.get(RuntimeUtil.getMonitorPath(), "e10-k8s-release/weaver-storage.yaml").normalize().toString();
            // 修改weaver-storage.yaml storageClass
            try {
                ContainerAfterInstallOpResult rs = editWeaverStorageYaml(weaverStorageYamlPath, storageClass);
                if (!rs.isSuccess()) {
                    return rs;
                }
            } catch (Exception e) {
                return ContainerAfterInstallOpResult.failed("修改weaver-storage.yaml异常", e);
            }
            // kubectl apply -f weaver-storage.yaml 并校验
            try {
                ContainerAfterInstallOpResult rs = kubectlApplyStorage(weaverStorageYamlPath, storageClass);
                if (!rs.isSuccess()) {
                    return rs;
                }
            } catch (Exception e) {
                return ContainerAfterInstallOpResult.failed("kubectl apply -f weaver-storage.yaml创建共享存储异常", e);
            }
        }
        // 修改values.yml文件
        try {
            ContainerAfterInstallOpResult rs = editValuesYaml(pvc);
            if (!rs.isSuccess()) {
                return rs;
            }
        } catch (Exception e) {
            return ContainerAfterInstallOpResult.failed("修改valuesYaml异常", e);
        }
        // helm install weaver-e10 -f values.yaml
        try {
            // helm reads the values file from disk, so it must come after editValuesYaml has
            // written it.
            ContainerAfterInstallOpResult rs = helmInstall();
            if (!rs.isSuccess()) {
                return rs;
            }
        } catch (Exception e) {
            return ContainerAfterInstallOpResult.failed("helm install weaver-e10 -f values.yaml安装e10微服务异常", e);
        }
        // 等待所有pod都变为1/1代表启动完成
        try {
            ContainerAfterInstallOpResult rs = waitPodReadyAndInit();
            if (!rs.isSuccess()) {
                return rs;
            }
        } catch (Exception e) {
            return ContainerAfterInstallOpResult.failed("等待所有pod都变为1/1 代表启动完成异常", e);
        }
        return ContainerAfterInstallOpResult.success("e10应用部署成功");
    }

    public static void pageMonitor() {
    }

    /**
     * Polls for at most 60 rounds of 5 seconds each. A round passes only when every pod reports
     * ready and the admin-init endpoint answers with code 200 and the expected message. It then
     * reads the init_admin_info row from sys_config. If the rounds run out, it still returns
     * success, with a timeout message, so the deployment is reported as successful.
     */
    private static ContainerAfterInstallOpResult waitPodReadyAndInit() {
        if (ContainerAfterInstallContent.needSkip(ContainerAfterInstallContent.ContainerAfterInstallStep.CHECK_POD_READY)) {
            return ContainerAfterInstallOpResult.success("等待所有pod都变为1/1 代表启动完成已跳过");
        }
        // The first snapshot is taken before the loop. Each waiting branch sleeps and then takes a
        // new snapshot for the next round.
        List<BaseTools.PodInfo> podInfos = K8s.K8S_COMMON_TOOLS.getPodInfos(null,60000L, null);
        // 最多60次等待时间5min
        int n = 60;
        for (int i =0; i < n ; i++) {
            // An empty pod list counts as not ready, so the loop cannot pass before any pod
            // exists. Only the exact trimmed text "1/1" counts, so a pod reporting "2/2" keeps the
            // loop waiting.
            if (podInfos.isEmpty() || !podInfos.stream().allMatch(podInfo -> StringUtils.isNotBlank(podInfo.getReady()) && podInfo.getReady().trim().equals("1/1"))) {
                ThreadUtil.sleep(5000L);
                podInfos = K8s.K8S_COMMON_TOOLS.getPodInfos(null,60000L, null);
                ContainerAfterInstallOpResult.success("等待所有pod启动中...");
                continue;
            }
            // 等待sysadmin初始化完成后，从数据库查询密码
            // 获取服务器信息
            SystemOutOptVO systemOutOptVO;
            try {
                String classname="weaver.monitor.rule.common.ui.services.OperatorService";
                // OperatorService is loaded through the classloader of the latest "rule-ui" rule
                // and called by reflection. getInstance is static, so it is invoked with a null
                // target, and getSystemOut is then called on the returned object.
                Class<?> classInstance = RuleRecorder.getInstance().getLatestRule("rule-ui").getRuleClassloader().loadClass(classname);
                Method method = classInstance.getMethod("getInstance");
                Object operatorService = method.invoke(null);
                Method getSystemOutMethod = classInstance.getMethod("getSystemOut");
                systemOutOptVO = (SystemOutOptVO) getSystemOutMethod.invoke(operatorService);
            } catch (Exception e) {
                // BaseException is thrown from a method with no throws clause, so it is unchecked.
                // deployE10Application catches it and turns it into a failed result.
                throw new BaseException("500", "获取系统信息异常");
            }
            String url = systemOutOptVO.getOaPrivateURL() + "/papi/passport/init/systemAdminInit";
            Integer code = null;
            String msg = null;
            try {
                // An HTTP or JSON error leaves code null, and the check below treats that like any
                // other not-yet-successful answer.
                String result = HttpUtil.get(url);
                JSONObject jsonObject = JSONUtil.parseObj(result);
                code = jsonObject.getInt("code");
                msg = jsonObject.getStr("msg");
            } catch (Exception e) {
                // 接口尚未就绪，继续等待
            }
            // All three conditions must hold, and msg must equal the literal exactly. Otherwise
            // the round sleeps, takes a new pod snapshot and counts toward the 60.
            if (code == null || code != 200 || !StringUtils.equals("接口返回成功", msg)) {
                ThreadUtil.sleep(5000L);
                podInfos = K8s.K8S_COMMON_TOOLS.getPodInfos(null,60000L, null);
                ContainerAfterInstallOpResult.success("等待所有pod启动中...");
                continue;
            }
            UpDBUtils rs = new UpDBUtils();
            // Only the row whose type is init_admin_info and whose delete_type is 0 is read, and
            // getString takes its value column.
            rs.executeCommondbSql("select value from sys_config where type = 'init_admin_info' and delete_type = 0", true);
            String value = rs.getString("value");
            ContainerAfterInstallOpResult.success("初始化sysadmin账号成功，从数据库查账号密码:" + value);
            return ContainerAfterInstallOpResult.success("等待所有pod都变为1/1 代表启动完成。初始化sysadmin账号成功！");
        }
        return ContainerAfterInstallOpResult.success("等待所有pod启动超时跳过！请检查");
    }

    /**
     * In standalone mode values-simple.yml is copied over values.yml (overwrite on), and helm is
     * always run with values.yml. For each name, a missing .yml file falls back to the same name
     * ending in .yaml. This is the same file choice editValuesYaml makes, so the edited content is
     * what gets installed.
     */
    private static ContainerAfterInstallOpResult helmInstall() {
        if (ContainerAfterInstallContent.needSkip(ContainerAfterInstallContent.ContainerAfterInstallStep.HELM_INSTALL)) {
            return ContainerAfterInstallOpResult.success("helm install weaver-e10已跳过");
        }
        String valuesYamlPath = Paths.get(RuntimeUtil.getMonitorPath(), "e10-k8s-release/weaver-e10",
                NacosService.isStandAlone() ? "values-simple.yml" : "values.yml").normalize().toString();
        if (!new File(valuesYamlPath).exists()) {
            valuesYamlPath = valuesYamlPath.replace(".yml", ".yaml");
        }

        //单体使用simple
        if (NacosService.isStandAlone()) {
            String vp = Paths.get(RuntimeUtil.getMonitorPath(), "e10-k8s-release/weaver-e10", "values.yml").normalize().toString();
            if (!new File(vp).exists()) {
                vp = vp.replace(".yml", ".yaml");
            }
            FileUtil.copy(valuesYamlPath, vp, true);
            valuesYamlPath = vp;
        }

        String weaverE10Path = Paths.get(RuntimeUtil.getMonitorPath(), "e10-k8s-release/weaver-e10").normalize().toString();
        // Installs release weaver-e10 from the chart directory e10-k8s-release/weaver-e10. The
        // trailing echo prints the exit status of helm, because the shell runs it after helm
        // whether or not helm succeeded.
        String cmd = String.format("helm install weaver-e10 -f %s %s ; echo '#checkRs#'$?", valuesYamlPath, weaverE10Path);
        String helmInstall = UtilShell.getInstance().doLinuxShell(CollectionUtil.newArrayList("/bin/sh", "-c", cmd), null, "\n", 60 * 1000L, "helmInstall");
        // CHECK_RS + 0 is "#checkRs#0". Any other status, such as "#checkRs#1", fails the step,
        // and the full output goes into the message.
        if (!helmInstall.contains(CHECK_RS + 0)) {
            return ContainerAfterInstallOpResult.failed("helm install weaver-e10失败:" + helmInstall);
        }
        return ContainerAfterInstallOpResult.success("helm install weaver-e10完成");
    }

    /**
     * Applies every change in memory through one builder and writes the file once at the end. The
     * Nacos, image and port updates read the builder's current contents, so each one sees the
     * edits made before it. Nacos details come from the first record the AroundServerManager query
     * returns for type "nacos", and the registry details come from the docker config.
     */
    private static ContainerAfterInstallOpResult editValuesYaml(String pvc) {
        if (ContainerAfterInstallContent.needSkip(ContainerAfterInstallContent.ContainerAfterInstallStep.SET_VALUES_YAML)) {
            return ContainerAfterInstallOpResult.success("编辑values.yaml已跳过");
        }
        String valuesYamlPath = Paths.get(RuntimeUtil.getMonitorPath(), "e10-k8s-release/weaver-e10",
                NacosService.isStandAlone() ? "values-simple.yml" : "values.yml").normalize().toString();
        List<Map<String, Object>> maps = AroundServerManager.getInstance().queryByType("nacos");
        if (maps.isEmpty()) {
            // Checked before the values file is read, so a missing Nacos record leaves the file
            // untouched.
            throw new BaseException("500", "未查询到nacos信息");
        }
        File valuesYamlFile = new File(valuesYamlPath);
        if (!valuesYamlFile.exists()) {
            valuesYamlPath = valuesYamlPath.replace(".yml", ".yaml");
        }
        String nacosIp = (String) maps.get(0).get("ip");
        String nacosPort = (String) maps.get(0).get("port");
        String nacosPassword = (String) maps.get(0).get("password");
        // 获取docker信息
        Setting dockerConfigSetting = new Setting(ConfigPath.DOCKER_CONFIG_PATH);
        String imageRepository = dockerConfigSetting.get("imageRepository");
        String user = dockerConfigSetting.get("user");
        String password = dockerConfigSetting.get("password");
        String srcContent = FileUtil.readString(valuesYamlPath, "utf-8");
        YamlUtil.YamlUpdateBuilder yamlUpdateBuilder = YamlUtil.YamlUpdateBuilder.newBuilder(srcContent)
                .updateByPath("global:namespace", ContainerUtil.getK8sNamespace())
                .updateByPath("imageCredentials:registry", imageRepository)
                .updateByPath("imageCredentials:username", user)
                .updateByPath("imageCredentials:password", password)
                .updateByPath("nacos_addr", nacosIp + ":" + nacosPort);
        updateNacosPassword(nacosPassword, "other_jvm_args", yamlUpdateBuilder);
        updateNacosPassword(nacosPassword, "other_jar_args", yamlUpdateBuilder);
        // 设置各个服务的镜像
        updateImageConf(yamlUpdateBuilder);
        // 检查端口是否被占用
        checkNodePort(yamlUpdateBuilder);

        String targetContent = yamlUpdateBuilder.builder();
        FileUtil.copyFile(valuesYamlPath, valuesYamlPath + "_bak_" + DateUtil.currentSeconds());
        FileUtil.writeString(targetContent, valuesYamlPath, "utf-8");
        return ContainerAfterInstallOpResult.success("编辑values.yaml完成");
    }

    /**
     * Splits the flattened value under key on runs of whitespace. In each token that starts with
     * the configcenter or registrycenter password option, the value is replaced, and the tokens
     * are joined with single spaces. For example, "-Xmx2g
     * -Dweaver.framework.configcenter.password=old" becomes "-Xmx2g
     * -Dweaver.framework.configcenter.password=<nacosPassword>". A blank or absent key writes
     * nothing. Otherwise the value is rewritten even when no token changed, which collapses extra
     * whitespace.
     */
    private static void updateNacosPassword(String nacosPassword, String key, YamlUtil.YamlUpdateBuilder yamlUpdateBuilder) {
        Map<String, String> flattenedMap = YamlUtil.parseYamlToFlattenedMap(yamlUpdateBuilder.getContents());
        String otherJvmArgs = flattenedMap.get(key);
        if (StringUtils.isNotBlank(otherJvmArgs)) {
            List<String> otherJvmArgsList = Arrays.asList(otherJvmArgs.split("\\s+"));
            otherJvmArgsList = otherJvmArgsList.stream().map(arg -> {
                if (arg.trim().startsWith("-Dweaver.framework.configcenter.password=")) {
                    return "-Dweaver.framework.configcenter.password=" + nacosPassword;
                }
                if (arg.trim().startsWith("-Dweaver.framework.registrycenter.password=")) {
                    return "-Dweaver.framework.registrycenter.password=" + nacosPassword;
                }
                return arg;
            }).collect(Collectors.toList());
            otherJvmArgs = String.join(" ", otherJvmArgsList);
            yamlUpdateBuilder.updateByPath(key, otherJvmArgs);
        }
    }

    /**
     * Reads the newest dockerurl-<yyyy-MM-dd_HH:mm:ss>.log file in ConfigPath.DOCKER_URL_PATH.
     * Each line holding a space is taken as "server image", and that image is written to the
     * server's path. A line "weaver-gateway repo/gw:1" sets
     * additionalDeployments_jar:weaver-gateway:image to "repo/gw:1". If a server name appears
     * twice, Collectors.toMap throws IllegalStateException, and deployE10Application turns that
     * into a failed result.
     */
    private static void updateImageConf(YamlUtil.YamlUpdateBuilder yamlUpdateBuilder) {
        File dockerUrlDir = new File(ConfigPath.DOCKER_URL_PATH);
        if (!dockerUrlDir.exists()) {
            throw new BaseException("500", "未找到" + ConfigPath.DOCKER_URL_PATH + "目录");
        }
        // 按时间倒序，取最新的dockerurl日志
        List<File> logFiles = Arrays.stream(Objects.requireNonNull(dockerUrlDir.listFiles())).filter((file) -> {
            return file.getName().startsWith("dockerurl-") && file.getName().endsWith(".log");
        }).sorted((o1, o2) -> {
            String t1 = o1.getName().replace("dockerurl-", "").replace(".log", "");
            String t2 = o2.getName().replace("dockerurl-", "").replace(".log", "");
            long l1 = DateUtil.parse(t1, "yyyy-MM-dd_HH:mm:ss").getTime();
            long l2 = DateUtil.parse(t2, "yyyy-MM-dd_HH:mm:ss").getTime();
            // Comparing l2 to l1 sorts newest first, so index 0 is the latest log.
            return Long.compare(l2, l1);
        }).collect(Collectors.toList());
        if (logFiles.isEmpty()) {
            throw new BaseException("500", ConfigPath.DOCKER_URL_PATH + "目录下未找到dockerurl日志文件");
        }
        File lastFile = logFiles.get(0);
        List<String> logLines = FileUtil.readLines(lastFile, "utf-8");
        // Only the first two space-separated tokens are used, and any further tokens on the line
        // are ignored.
        Map<String, String> serverImages = (Map) logLines.stream().filter((line) -> {
            return line.contains(" ") && StringUtils.isNotBlank(line);
        }).collect(Collectors.toMap((line) -> {
            return line.split(" ")[0];
        }, (line) -> {
            return line.split(" ")[1];
        }));
        Iterator<String> serverIterator = serverImages.keySet().iterator();

        while(serverIterator.hasNext()) {
            String server = serverIterator.next();
            String image = serverImages.get(server);
            if (specialServerConfigImageMap.containsKey(server)) {
                yamlUpdateBuilder.updateByPath(specialServerConfigImageMap.get(server), image);
            } else {
                yamlUpdateBuilder.updateByPath("additionalDeployments:" + server + ":image", image);
            }
        }
    }

    /**
     * Looks at keys of exactly the form nodePort:<name>_port, for example nodePort:web_port, and
     * then at the top-level contain_log_port. When a port is taken, it draws random ports until
     * one is free and writes that one. The outer while checks the replacement again, so the loop
     * ends only on a port that checkPortUsed reports as free. Values come from the builder
     * contents as they stand after the image updates.
     */
    private static void checkNodePort(YamlUtil.YamlUpdateBuilder yamlUpdateBuilder) {
        String contents = yamlUpdateBuilder.getContents();
        Map<String, String> flattenedMap = YamlUtil.parseYamlToFlattenedMap(contents);
        List<String> keys = (List)flattenedMap.keySet().stream().filter((k) -> {
                     return k.startsWith("nodePort:") && k.split(":").length == 2 && k.split(":")[1].endsWith("_port");
        }).collect(Collectors.toList());
        Iterator<String> keyIterator = keys.iterator();

        String nodePort;
        while(keyIterator.hasNext()) {
            String key = keyIterator.next();
            nodePort = flattenedMap.get(key);
            if (!StringUtils.isBlank(nodePort)) {
                while(checkPortUsed(nodePort)) {
                    int min = 30000;
                    int max = 32767;
                    // nextInt(2768) returns 0..2767, so adding 30000 gives 30000..32767 inclusive,
                    // the default Kubernetes NodePort range.
                    int randomNum = (new Random()).nextInt(max - min + 1) + min;
                    while(checkPortUsed(String.valueOf(randomNum))) {
                        randomNum = (new Random()).nextInt(max - min + 1) + min;
                    }
                    yamlUpdateBuilder.updateByPath(key, String.valueOf(randomNum));
                    ContainerAfterInstallOpResult.success(key + ":" + nodePort + "已被使用，已切换端口为:" + randomNum);
                    nodePort = String.valueOf(randomNum);
                }
            }
        }

        // Same replacement loop as above, for the single top-level contain_log_port key.
        nodePort = flattenedMap.get("contain_log_port");
        if (StringUtils.isNotBlank(nodePort)) {
            while(checkPortUsed(nodePort)) {
                int min = 30000;
                int max = 32767;
                int randomNum = (new Random()).nextInt(max - min + 1) + min;
                while(checkPortUsed(String.valueOf(randomNum))) {
                    randomNum = (new Random()).nextInt(max - min + 1) + min;
                }
                yamlUpdateBuilder.updateByPath("contain_log_port", String.valueOf(randomNum));
                ContainerAfterInstallOpResult.success("contain_log_port:" + nodePort + "已被使用，已切换端口为:" + randomNum);
                nodePort = String.valueOf(randomNum);
            }
        }
    }

    /**
     * Lists services in all namespaces, filters them with grep, and treats the port as used when
     * the port text appears anywhere in the output.
     */
    private static boolean checkPortUsed(String port) {
        String cmd = String.format("kubectl get svc -A | grep  %s", port);
        String kubectlGetSvc = UtilShell.getInstance().doLinuxShell(CollectionUtil.newArrayList("/bin/sh", "-c", cmd), null, "\n", 60 * 1000L, "kubectlGetSvc");
        return kubectlGetSvc.contains(port);
    }

    /**
     * Applies the storage yaml, then lists PVCs in the configured namespace and requires a line
     * with both the storage class name and "Bound". Both commands must first exit 0 through the
     * CHECK_RS marker.
     */
    private static ContainerAfterInstallOpResult kubectlApplyStorage(String weaverStorageYamlPath, String storageClass) {
        if (ContainerAfterInstallContent.needSkip(ContainerAfterInstallContent.ContainerAfterInstallStep.APPLY_STORAGE_YAML)) {
            return ContainerAfterInstallOpResult.success("kubectl apply storage已跳过");
        }
        String cmd = String.format("kubectl apply -f %s ; echo '#checkRs#'$?", weaverStorageYamlPath);
        String kubectlApply = UtilShell.getInstance().doLinuxShell(CollectionUtil.newArrayList("/bin/sh", "-c", cmd), null, "\n", 60 * 1000L, "kubectlApply");
        if (!kubectlApply.contains(CHECK_RS + 0)) {
            return ContainerAfterInstallOpResult.failed("kubectl apply storage失败:" + kubectlApply);
        }
        // 检查是否创建pvc成功
        String checkCmd = String.format("kubectl get pvc -n %s ; echo '#checkRs#'$?", ContainerUtil.getK8sNamespace());
        String checkPvc = UtilShell.getInstance().doLinuxShell(CollectionUtil.newArrayList("/bin/sh", "-c", checkCmd), null, "\n", 60 * 1000L, "kubectlApply");
        if (!checkPvc.contains(CHECK_RS + 0)) {
            return ContainerAfterInstallOpResult.failed("kubectl apply storage失败,getPvc:" + checkPvc);
        }
        List<String> pvcLines = Arrays.stream(checkPvc.split("\n")).collect(Collectors.toList());
        // A line must contain both the storage class name and "Bound". A claim still Pending
        // right after apply is queried again every 5 seconds for at most 60 rounds (5 minutes),
        // as the pod wait does, and fails this step only when it is still not bound then.
        for (int i = 0; i < 60 && pvcLines.stream().noneMatch(line -> line.contains(storageClass) && line.contains("Bound")); i++) {
            ThreadUtil.sleep(5000L);
            checkPvc = UtilShell.getInstance().doLinuxShell(CollectionUtil.newArrayList("/bin/sh", "-c", checkCmd), null, "\n", 60 * 1000L, "kubectlApply");
            pvcLines = Arrays.stream(checkPvc.split("\n")).collect(Collectors.toList());
        }
        // The final check after polling. Empty output or no Bound line for this class fails the
        // step and includes the last listing.
        if (pvcLines.isEmpty() || pvcLines.stream().noneMatch(line -> line.contains(storageClass) && line.contains("Bound"))) {
            return ContainerAfterInstallOpResult.failed("kubectl apply storage失败,getPvc:" + checkPvc);
        }
        return ContainerAfterInstallOpResult.success("kubectl apply storage完成");
    }

    /**
     * Sets the storage-class annotation under metadata:annotations. The key keeps its dots because
     * only ':' separates levels. As in editValuesYaml, a timestamped backup is written before the
     * file is overwritten.
     */
    private static ContainerAfterInstallOpResult editWeaverStorageYaml(String weaverStorageYamlPath, String storageClass) {
        if (ContainerAfterInstallContent.needSkip(ContainerAfterInstallContent.ContainerAfterInstallStep.SET_STORAGE_CLASS)) {
            return ContainerAfterInstallOpResult.success("编辑weaver-storage.yaml已跳过");
        }
        String srcContent = FileUtil.readString(weaverStorageYamlPath, "utf-8");
        String targetContent = YamlUtil.updateByPath(srcContent, "metadata:annotations:volume.beta.kubernetes.io/storage-class", storageClass);
        FileUtil.copyFile(weaverStorageYamlPath, weaverStorageYamlPath + "_bak_" + DateUtil.currentSeconds());
        FileUtil.writeString(targetContent, new File(weaverStorageYamlPath), "utf-8");
        return ContainerAfterInstallOpResult.success("编辑weaver-storage.yaml完成");
    }

    /**
     * Logs the host's docker client into the configured registry. Each value is single-quoted by
     * shellQuote before it goes into the /bin/sh command line. The password follows -p with no
     * space, and success is judged by the CHECK_RS status of docker login.
     */
    private static ContainerAfterInstallOpResult createSecret() {
        if (ContainerAfterInstallContent.needSkip(ContainerAfterInstallContent.ContainerAfterInstallStep.SECRET)) {
            return ContainerAfterInstallOpResult.success("创建secret已跳过");
        }
        Setting dockerConfigSetting = new Setting(ConfigPath.DOCKER_CONFIG_PATH);
        String imageRepository = dockerConfigSetting.get("imageRepository");
        String user = dockerConfigSetting.get("user");
        String password = dockerConfigSetting.get("password");
        String dockerLoginCmd = String.format("docker login %s -u %s -p%s ; echo '#checkRs#'$?", shellQuote(imageRepository), shellQuote(user), shellQuote(password));
        String dockerLogin = UtilShell.getInstance().doLinuxShell(CollectionUtil.newArrayList("/bin/sh", "-c", dockerLoginCmd), null, "\n", 60 * 1000L, "dockerLogin");
        if (!dockerLogin.contains(CHECK_RS + 0)) {
            return ContainerAfterInstallOpResult.failed("登录docker registry失败:" + dockerLogin);
        }
        return ContainerAfterInstallOpResult.success("登录docker registry完成");
    }


    /**
     * Needs e10-k8s-release/kube-plugin/ under the monitor directory, which unzipWeaverK8sZip
     * provides. Every file there is passed to the project FileUtil.power and then copied into
     * /usr/bin, replacing existing files. Running helm version afterwards confirms that helm can
     * now be called from the shell.
     */
    private static ContainerAfterInstallOpResult copyKubePlugin(File monitorDir) {
        if (ContainerAfterInstallContent.needSkip(ContainerAfterInstallContent.ContainerAfterInstallStep.DEPLOY_HELM)) {
            return ContainerAfterInstallOpResult.success("部署helm以及kubernetes插件已跳过");
        }
        // 赋予kube-plugin下的命令执行权限并拷贝到/usr/bin/
        File kubePluginDir = new File(monitorDir.getAbsolutePath(), "e10-k8s-release/kube-plugin/");
        if (!kubePluginDir.exists()) {
            // Thrown rather than returned; k8sClusterOperation catches it and reports the plugin
            // step as failed.
            throw new BaseException("500", "未找到e10-k8s-release/kube-plugin/目录");
        }
        for (File file : kubePluginDir.listFiles()) {
            weaver.monitor.util.FileUtil.power(file);
        }
        for (File file : kubePluginDir.listFiles()) {
            FileUtil.copy(file, new File("/usr/bin"), true);
        }
        String helmVersionCmd = "helm version ; echo '#checkRs#'$?";
        String helmVersion = UtilShell.getInstance().doLinuxShell(CollectionUtil.newArrayList("/bin/sh", "-c", helmVersionCmd), null, "\n", 60 * 1000L, "helmVersion");
        if (!helmVersion.contains(CHECK_RS + 0)) {
            return ContainerAfterInstallOpResult.failed("部署helm以及kubernetes插件失败:" + helmVersion);
        }
        return ContainerAfterInstallOpResult.success("部署helm以及kubernetes插件完成");
    }

     /**
      * Extracts every file in the monitor directory whose name starts with weaver-k8s- and ends in
      * .zip into that same directory. If listFiles returns null, requireNonNull throws, and the
      * caller turns that into a failed result.
      */
     private static ContainerAfterInstallOpResult unzipWeaverK8sZip(File monitorDir) {
         if (ContainerAfterInstallContent.needSkip(ContainerAfterInstallContent.ContainerAfterInstallStep.UNZIP)) {
             return ContainerAfterInstallOpResult.success("解压部署脚本已跳过");
         }
         for (File file : Objects.requireNonNull(monitorDir.listFiles())) {
             if (file.getName().startsWith("weaver-k8s-") && file.getName().endsWith(".zip")) {
                 ZipUtil.unzip(file, monitorDir);
             }
         }
         return ContainerAfterInstallOpResult.success("解压部署脚本完成");
     }

    /**
     * Marker that the shell commands echo just before their exit status; "#checkRs#0" means
     * success.
     */
    private static final String CHECK_RS = "#checkRs#";

    /**
     * The same suffix that the command strings in this class spell out inline.
     */
    private static final String CHECK_RS_CMD = " ; echo '#checkRs#'$?";

    /**
     * Wraps a value in single quotes so /bin/sh takes it literally, and turns each inner quote
     * into '\''. For example, a'b becomes 'a'\''b'. A null value becomes 'null' through
     * String.valueOf.
     */
    private static String shellQuote(String value) {
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }

}
