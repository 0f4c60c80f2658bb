/*
 * Builds container images for the deployed services. It archives each service's install tree on
 * the machine that hosts it over a remote shell, pulls the archive into a local staging directory,
 * adds Dockerfile and run.sh templates, then runs docker build and either pushes the image to a
 * registry or saves it as a tar or tar.xz file. Settings come from the docker.config properties
 * file; getDockerConfig loads them into the static dockerConfig, which most later steps read, so
 * it must be loaded first. doGenerateDockerImage drives the full batch through generateDockerImage
 * and makeImages, writing one JSON record per service and a summary at the end. The public
 * per-server methods xcCompress, dealImagesConfig or dealFrontImagesConfig, and makeAndPushImages
 * form a second, step-by-step path that stages under a work directory supplied by the caller.
 */
package weaver.monitor.rule.common.util;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONUtil;
import cn.hutool.setting.Setting;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import lombok.Data;
import org.apache.commons.lang3.ObjectUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.CollectionUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.config.AnsibleConfig;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.commondetect.constant.ConfigPath;
import weaver.monitor.rule.common.commondetect.util.SharedUtility;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.entity.DockerConfig;
import weaver.monitor.rule.common.entity.ResultDTO;
import weaver.monitor.rule.common.entity.XcShellResult;
import weaver.monitor.rule.common.entity.install.MicroServerDetail;
import weaver.monitor.rule.common.entity.install.ServerInstallTask;
import weaver.monitor.rule.common.middleware.MiddlewareContext;
import weaver.monitor.rule.common.ui.bean.MergeModule;
import weaver.monitor.rule.common.ui.bean.ServerMachine;
import weaver.monitor.rule.common.ui.manage.AroundServerManager;
import weaver.monitor.rule.common.ui.manage.MergeModuleManager;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.manage.ServerInstallTaskManager;
import weaver.monitor.rule.common.ui.manage.ServerMachineManager;
import weaver.monitor.rule.common.ui.services.MicroServerDetailService;
import weaver.monitor.rule.common.ui.services.impl.MicroServerDetailServiceImpl;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.upgrade.entity.UpMachineInfo;
import weaver.monitor.rule.common.upgrade.entity.UpServerInfo;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.Util;

public class DockerUtils {
    /**
     * Root of all local staging for the batch path, under the monitor root and ending in a
     * separator, so workDir + "result" and workDir + "server.info" need no extra separator. bak
     * moves it aside and recreates it before each full run, and the info records, result.info,
     * server.info, server2.info and the pulled robot tree all live beneath it.
     */
    private static String workDir = AnsibleConfig.E_MONITOR_ROOT_PATH + File.separator + "docker" + File.separator;
    private static String resultDir = workDir + "result";
    /**
     * Holds the base image tars, templates and tool archives, and ends with a separator. The
     * constants below add another separator, and java.io.File collapses the doubled one when these
     * paths are opened.
     */
    public static final String XC_DOCKER = InstallConstant.PACKAGE_PATH + "xc_docker" + File.separator;
    public static final String DOCKER_CONFIG = XC_DOCKER + File.separator + "docker.config";
    /**
     * Filled by decideImages with the base image files that match the configured keys and the CPU
     * architecture. checkAndLoad and xcCompress read it, so decideImages must have succeeded
     * first; until then it is null.
     */
    public static File[] BASE_IMAGE_LIST = null;
    private static String tenginePackage = XC_DOCKER + File.separator + "front" + File.separator + "tengine-2.3.3"
            + ".tar";
    private static String emonitorRobot = XC_DOCKER + File.separator + "e-monitor-robot.tar";
    /**
     * The middleware-type subdirectory comes from PlatformConfigHelper.ServicesMidType(), which is
     * read once when the class loads, so a later change to that setting does not move this path.
     */
    private static String e10_micro_conf = XC_DOCKER + File.separator + PlatformConfigHelper.ServicesMidType()
            + File.separator + "e10-micro.conf";
    private static String e10_gateway_micro_conf =
            XC_DOCKER + File.separator + "gateway" + File.separator + "e10-micro.conf";
    private static String gatewayjdk = XC_DOCKER + File.separator + "jdk-8u201-linux-x64.tar.gz";
    private static String filebeat_yml = XC_DOCKER + File.separator + PlatformConfigHelper.ServicesMidType()
            + File.separator + "filebeat.yml";
    private static String e_monitor_robot_conf = XC_DOCKER + File.separator + "e-monitor-robot.conf";
    private static String front_change_sh = XC_DOCKER + File.separator + "front" + File.separator + "change.sh";
    private static String front_Docker_file = XC_DOCKER + File.separator + "front" + File.separator + "Dockerfile";
    private static String front_run_sh = XC_DOCKER + File.separator + "front" + File.separator + "run.sh";
    private static String front_micro_conf = XC_DOCKER + File.separator + "front" + File.separator + "e10-micro.conf";
    private static String nginxTargzArm = XC_DOCKER + File.separator + "nginx-aarch64.tar.gz";
    private static String nginxTargzX86 = XC_DOCKER + File.separator + "nginx-x64.tar.gz";


    /**
     * Hutool Setting file that maps a service name to its image tag; xcSetTag writes to it and
     * xcGetTag reads it back.
     */
    public static final String IMAGE_TAGS_PATH = XC_DOCKER + "imageTags.setting";
    private static String jdk8 = XC_DOCKER + File.separator + PlatformConfigHelper.ServicesMidType() + File.separator + "jdk8.tar";

    /**
     * Busy flag that rejects a second doGenerateDockerImage while one is running. It is volatile
     * so that other threads see the change at once; the lock below guards the actual work.
     */
    public static volatile boolean dockerLoading = false;
    /**
     * Shared by every instance because it is static. doGenerateDockerImage and makeAndPushImages
     * replace it from the file. makeImages, copyImageFiles, changeDataDockerfile, decideImages and
     * generateEmonitorZip read it, so one of the loaders must run before them.
     */
    public static DockerConfig dockerConfig;

    public static Thread dockerThread = null;
    /**
     * Taken with tryLock, so a concurrent caller returns false at once instead of waiting for the
     * running batch.
     */
    private static Lock lock = new ReentrantLock();
    /**
     * Only written to the log at the start of doGenerateDockerImage. It is separate from the image
     * version, and several methods declare a local named version that hides it.
     */
    private static String version = "20250827-镜像压缩";

    /**
     * Stores the registry settings for later builds. The scheme and one trailing slash are
     * removed, and the project is appended: a repository of repo:5000 with an http or https scheme
     * and a trailing slash, plus project e10, gives url repo:5000/e10. push is forced to true.
     * version becomes v followed by twelve digits of year, month, day, hour and minute. Returns
     * false only when building or writing the values throws.
     */
    public static boolean updateDockerConfig(String imageRepository, String projectName, String user, String password) {
        try {
            // On platforms where isXC() is false this reports success without touching the file.
            if (!PlatformConfigHelper.isXC()) {
                return true;
            }
            HashMap<String, String> hashMap = new HashMap<>();
            hashMap.put("push", "true");
            String url = imageRepository.replace("https://", "").replace("http://", "");
            if (url.endsWith("/")) {
                url = url.substring(0, url.length() - 1);
            }
            url = url + "/" + projectName;
            hashMap.put("url", url);
            String version = new SimpleDateFormat("yyyyMMddHHmm").format(new Date());
            hashMap.put("projectName", projectName);
            hashMap.put("version", "v" + version);
            hashMap.put("user", user);
            hashMap.put("password", password);
            PropUtil.putSafeProperties(DOCKER_CONFIG, hashMap);
            // 日志中不输出密码
            HashMap<String, String> logMap = new HashMap<>(hashMap);
            logMap.put("password", "******");
            LogUtil.writeLog("docker", "", "全量容器化更新配置成功!" + logMap);
            return true;
        } catch (Exception e) {
            LogUtil.writeLog("docker", "", "全量容器化更新配置异常" + XcUtils.getExceptionString(e));
            return false;
        }
    }


    /**
     * Limits the next batch to the given server ids. It writes the last directory name of each
     * matching install path under the key only, which makeImages compares with each service's
     * directory name. For example, install paths ending in weaver-gateway and weaver-im give
     * only=weaver-gateway,weaver-im. If no id matches, an empty value is written, and makeImages
     * treats an empty only as no restriction.
     */
    public static boolean updateDockerConfigOnly(List<String> serverIdList) {
        try {
            if (!PlatformConfigHelper.isXC()) {
                return true;
            }
            ServerInfoManager serverInfoManager = ServerInfoManager.getInstance(ActionType.UPGRADE);
            List<weaver.monitor.rule.common.entity.ServerInfo> serverInfos = serverInfoManager.getAllServerInfos();
            Iterator<weaver.monitor.rule.common.entity.ServerInfo> iterator = serverInfos.iterator();
            // Filters the fetched list in place through its iterator, keeping only entries whose
            // id is in serverIdList.
            while (iterator.hasNext()) {
                weaver.monitor.rule.common.entity.ServerInfo si = iterator.next();
                if (!serverIdList.contains(si.getId())) {
                    iterator.remove();
                }
            }
            // Blank install paths are dropped before the file name is taken, so a service without
            // a path adds nothing to the joined value.
            String nameStr = serverInfos.stream().map(weaver.monitor.rule.common.entity.ServerInfo::getInstallPath).filter(installPath -> StringUtils.isNoneBlank(installPath)).map(s -> new File(s).getName()).collect(Collectors.joining(","));
            PropUtil.putSafeProperties(DOCKER_CONFIG, "only", nameStr);
            LogUtil.writeLog("docker", "", "全量容器化更新配置成功!only->" + nameStr);
            return true;
        } catch (Exception e) {
            LogUtil.writeLog("docker", "", "全量容器化更新配置异常" + XcUtils.getExceptionString(e));
            return false;
        }
    }

    /**
     * 更新docker config version
     */
    public void updateVersion() {
        // Each call writes a fresh version. Without env the value is v plus twelve timestamp
        // digits. With env, for example test, it is v-test- plus the digits. If docker.config is
        // missing, nothing is written and the event is only logged.
        if (new File(DOCKER_CONFIG).exists()) {
            //配置中增加版本号 当前日期
            String version = new SimpleDateFormat("yyyyMMddHHmm").format(new Date());
            //解析docker config 出env
            HashMap<String, String> propertiesParamMap = XcUtils.getPropertiesParamMap(DOCKER_CONFIG);
            String env = propertiesParamMap.get("env");
            if (StringUtils.isBlank(env)) {
                //没有env字段
                PropUtil.putSafeProperties(DOCKER_CONFIG, "version", "v" + version);
                LogUtil.writeLog("docker", "", "更新" + DOCKER_CONFIG + " version v" + version + "成功");
            } else {
                PropUtil.putSafeProperties(DOCKER_CONFIG, "version", "v-" + env + "-" + version);
                LogUtil.writeLog("docker", "", "更新" + DOCKER_CONFIG + " version v-" + env + "-" + version + "成功");
            }
        } else {
            LogUtil.writeLog("docker", "", "更新" + DOCKER_CONFIG + " version时 " + DOCKER_CONFIG + "不存在");
        }
    }

    /**
     * The default is the full batch, which also builds the robot package before the images.
     */
    public boolean doGenerateDockerImage() {
        return doGenerateDockerImage(false);
    }

    /**
     * Order matters. The platform check comes first, then updateVersion, then getDockerConfig, so
     * the new version is the one read back unless a non-blank tag overrides it. decideImages runs
     * before the busy check and fills BASE_IMAGE_LIST for checkAndLoad. onlyMicroService is
     * unboxed, so it must not be null. Returns true only when generateDockerImage reports no
     * failed service.
     */
    public boolean doGenerateDockerImage(Boolean onlyMicroService) {
        LogUtil.writeLog("docker", "", "版本 = " + version);
        if (!PlatformConfigHelper.isXC()) {
            LogUtil.writeLog("docker", "", "非信创");
            return false;
        }
        //初始化配置项
        updateVersion();
        dockerConfig = getDockerConfig();
        // Failing to find any base image file for this architecture ends the run before the flag
        // or lock is touched.
        if (!decideImages()) {
            LogUtil.writeLog("docker", "", dockerConfig.getImages() + "镜像获取失败，请确定" + XC_DOCKER + "下已放置基础镜像");
            return false;
        }
        LogUtil.writeLog("docker", "", "version-" + version);
        LogUtil.writeLog("docker", "", dockerConfig.toString());
        // Quick rejection while another run holds the flag. The flag is set just below and cleared
        // either in the finally block or after a failed tryLock.
        if (dockerLoading) {
            LogUtil.writeLog("docker", "", "正在处理，请勿重复请求");
            return false;
        }
        dockerLoading = true;
        // If the lock is already held, control falls through to the reset below and the call
        // returns false without doing any work.
        if (lock.tryLock()) {
            try {
                // bak runs first, killing leftover tar or scp processes that use the work
                // directory and moving the old directory away. After a successful move the info
                // directory read by getServerMachines starts empty in this run.
                bak();
                if (onlyMicroService) {
                    LogUtil.writeLog("docker", "", "############开始生成镜像############");
                    boolean succ = generateDockerImage();
                    if (!succ) return false;
                    LogUtil.writeLog("docker", "", "完成");
                    return true;
                } else {
                    LogUtil.writeLog("docker", "", "############开始打包代理节点############");
                    // The return value of the robot packaging is ignored, so the image batch still
                    // runs when no robot tar could be produced.
                    generateEmonitorRobotZip();
                    LogUtil.writeLog("docker", "", "############开始生成镜像############");
                    boolean succ = generateDockerImage();
                    if (!succ) {
                        return false;
                    }
                    LogUtil.writeLog("docker", "", "完成");
                    return true;
                }
            } catch (Exception e) {
                LogUtil.writeLog("docker", "", "执行异常" + XcUtils.getExceptionString(e));
                return false;
            } finally {
                dockerLoading = false;
                lock.unlock();
            }
        }
        dockerLoading = false;
        return false;
    }

    /**
     * Missing boolean keys parse as false. version takes tag when tag is non-blank, otherwise
     * version. images is lowercased so that matching against lowercased file names and docker
     * images output ignores case, for example Base1,Base2 becomes base1,base2. specialImage and
     * excludeFile are split on commas and become null when blank.
     */
    public DockerConfig getDockerConfig() {
        HashMap<String, String> propertiesParamMap = XcUtils.getPropertiesParamMap(DOCKER_CONFIG);
        return DockerConfig.builder()
                .push(Boolean.valueOf(propertiesParamMap.get("push")))
                .buildx(Boolean.valueOf(propertiesParamMap.get("buildx")))
                .url(propertiesParamMap.get("url"))
                .version(StringUtils.isNotBlank(propertiesParamMap.get("tag")) ? propertiesParamMap.get("tag") : propertiesParamMap.get("version"))
                .env(propertiesParamMap.get("env"))
                .tag(propertiesParamMap.get("tag"))
                .skip(propertiesParamMap.get("skip"))
                .only(propertiesParamMap.get("only"))
                .images(StringUtils.isNotBlank(propertiesParamMap.get("images")) ? propertiesParamMap.get("images").toLowerCase() : "")
                .specialImage(StringUtils.isNotBlank(propertiesParamMap.get("specialImage")) ? Arrays.asList(propertiesParamMap.get("specialImage").split(",")) : null)
                .projectName(propertiesParamMap.get("projectName"))
                .file(propertiesParamMap.get("file"))
                .excludeHead(Boolean.parseBoolean(propertiesParamMap.get("excludeHead")))
                .excludeFile(StringUtils.isNotBlank(propertiesParamMap.get("excludeFile")) ? Arrays.asList(propertiesParamMap.get("excludeFile").split(",")) : null)
                .delImage(Boolean.parseBoolean(propertiesParamMap.get("delImage")))
                .imageCompress(Boolean.parseBoolean(propertiesParamMap.get("imageCompress")))
                .kubeE10Path(propertiesParamMap.get("kubeE10Path"))
                .frontSlbMerge(Boolean.parseBoolean(propertiesParamMap.get("frontSlbMerge"))).build();
    }

    /**
     * Any arch output without x86_64 is treated as aarch64. A file in XC_DOCKER is accepted only
     * if its name contains that architecture string and, after lowercasing, at least one
     * comma-separated images key. With images jdk,nginx on x86_64, jdk-x86_64.tar is accepted and
     * jdk-aarch64.tar is not. An empty images value splits to one empty key, which every name
     * contains, so every file for the architecture is accepted.
     */
    private Boolean decideImages() {
        // 过滤出包含指定字符串的文件
        String arch = XcShellUtils.doLinuxShellLocal("arch");
        if (arch.contains("x86_64")) {
            arch = "x86_64";
        } else {
            arch = "aarch64";
        }
        String finalArch = arch;
        String images = dockerConfig.getImages();
        String[] imageList = images.split(",");
        BASE_IMAGE_LIST = new File(XC_DOCKER).listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                if (!name.contains(finalArch)) return false;
                for (String image : imageList) {
                    if (name.toLowerCase().contains(image)) {
                        return true;
                    }
                }
                return false;
            }
        });
        // listFiles returns null when XC_DOCKER is missing, and that counts as failure, just like
        // an empty match.
        boolean succ = BASE_IMAGE_LIST != null && BASE_IMAGE_LIST.length > 0;
        if (succ) {
            LogUtil.writeLog("docker", "",
                    "基础镜像列表：" + Arrays.stream(BASE_IMAGE_LIST).map(f -> f.getAbsolutePath()).collect(Collectors.joining(",")));
        }
        return succ;
    }

    /**
     * 打包本机+各个远程机器上所有的e10服务程序-》拉取到本地-》生成docker镜像tar.gz-》x86|aarch64
     */
    public boolean generateDockerImage() {
        // Builds every pending service in one batch. It collects the services, resolves the nacos
        // address and the two gateway ports once because every generated run.sh needs them, runs
        // makeImages machine by machine, then writes result.info and the service info files.
        // Returns true only when no collected record failed. An exception anywhere outside the
        // per-machine loop returns false.
        LogUtil.writeLog("docker", "", "#######################" + new Date() + "######################");
        try {
            //1.拿到所有e10服务list
            ArrayList<ServerMachine> serverMachines = getServerMachines();
            //新建info文件夹
            new File(workDir + File.separator + "info").mkdirs();


            // Groups the services by machine id. Each entry, one machine with its services, is
            // handed to makeImages in turn, so the remote work happens one machine at a time.
            Map<String, List<ServerMachine>> serverMachinesByMachine = serverMachines.stream().collect(Collectors.groupingBy(ServerMachine::getMachineId));
            int size = serverMachinesByMachine.size();
            // Total number of services across all machines. makeImages decrements it only to log
            // progress.
            AtomicInteger total = new AtomicInteger(serverMachines.size());
            new CountDownLatch(size);
            new HashMap<>();
            Iterator<Map.Entry<String, List<ServerMachine>>> iterator = serverMachinesByMachine.entrySet().iterator();
            String nacosIp = "";
            String nacosPort = "";
            String weaverOpenGatewayPort = "";
            String weaverGatewayPort = "";
            // Prefers the nacos entry recorded by AroundServerManager. If there is none, it falls
            // back to the around_server row of the last successful install task and turns that
            // row's machine_id into an IP. If either the IP or the port is still empty, the whole
            // batch stops.
            List<Map<String, Object>> nacosMaps = AroundServerManager.getInstance().queryByType("nacos");
            if (nacosMaps == null || nacosMaps.size() == 0) {
                //如果全量升级nacos没有升级，可直接从老库找。如果有升级，使用升级后nacos
                String taskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
                List<Map<String, Object>> mapList = ServerMachineManager.getInstance().queryByTypeAndName(taskId, "around_server", "nacos");
                if (mapList == null || mapList.size() == 0) {
                    LogUtil.writeLog("docker", "", "未查询到nacos配置");
                    return false;
                }
                nacosIp = MachineInfoManager.getInstance().getMachineInfoById(((String) mapList.get(0).get("machine_id"))).getIp();
                nacosPort = (String) mapList.get(0).get("server_port");
            } else {
                //nacos使用的是升级的
                //不升级，会用原来的
                nacosIp = (String) nacosMaps.get(0).get("ip");
                nacosPort = (String) nacosMaps.get(0).get("port");
            }
            if (StringUtils.isEmpty(nacosIp) || StringUtils.isEmpty(nacosPort)) {
                LogUtil.writeLog("docker", "", "未查询到nacos配置");
                return false;
            }
            // Both gateway ports are required. The first matching entry in list order supplies the
            // port, and a missing gateway aborts the batch before any image is built.
            Optional<ServerMachine> weaver_gateway = serverMachines.stream().filter(s -> "weaver-gateway".equals(s.getServerName())).findFirst();
            if (!weaver_gateway.isPresent()) {
                LogUtil.writeLog("docker", "", "未查询到weaver-gateway配置");
                return false;
            } else {
                weaverGatewayPort = weaver_gateway.get().getServerPort();
            }
            Optional<ServerMachine> weaver_open_gateway = serverMachines.stream().filter(s -> "weaver-open-gateway".equals(s.getServerName())).findFirst();
            if (!weaver_open_gateway.isPresent()) {
                LogUtil.writeLog("docker", "", "未查询到weaver-open-gateway配置");
                return false;
            } else {
                weaverOpenGatewayPort = weaver_open_gateway.get().getServerPort();
            }
            LogUtil.writeLog("docker", "", "nacosIP=" + nacosIp + ",nacosPort=" + nacosPort);
            // Collects one DockerInfo per service that makeImages reaches, whether it succeeded,
            // failed or was skipped.
            CopyOnWriteArrayList<DockerInfo> resultList = new CopyOnWriteArrayList<>();
            new File(resultDir).mkdirs();
            while (iterator.hasNext()) {
                Map.Entry<String, List<ServerMachine>> next = iterator.next();
                // Catching per machine lets the other machines continue. Services that come after
                // the failing point on that machine get no record, so the summary counts them
                // neither as successes nor as failures.
                try {
                    makeImages(workDir, next, nacosIp, nacosPort,
                            weaverGatewayPort, weaverOpenGatewayPort, resultList, total);
                } catch (Exception e) {
                    LogUtil.writeLog("docker", "", "生成镜像异常" + e.getMessage());
                    LogUtil.writeLog("docker", "", "生成镜像异常" + XcUtils.getExceptionString(e));
                }
            }
            // Skipped services carry success=true, so they count as successes here.
            List<DockerInfo> successList = resultList.stream().filter(info -> info.isSuccess()).collect(Collectors.toList());
            // Failures, key 0, sort before successes, key 1. The stream sort is stable, so within
            // each group the services keep the order in which they were processed.
            List<DockerInfo> result = resultList.stream().sorted(Comparator.comparingInt(o -> o.isSuccess() ? 1 : 0)).collect(Collectors.toList());
            String resultInfo = workDir + "result.info";
            int failSize = resultList.size() - successList.size();
            LogUtil.writeLog("docker", "",
                    "生成完毕，版本[" + dockerConfig.getVersion() + "]，成功" + successList.size() + "条，失败" + failSize + "条," +
                            "详细信息查看" + resultInfo);
            XcUtils.writeContent2File(resultInfo, JSONUtil.toJsonPrettyStr(result));
            LogUtil.writeLog("docker", "", "############开始生成服务信息############");
            // Written after the images. generateServiceInfo only logs its own IO errors, so it
            // cannot change this method's result.
            generateServiceInfo();
            if (failSize == 0) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.writeLog("docker", "", "出现异常" + XcUtils.getExceptionString(e));
            return false;
        } finally {
            LogUtil.writeLog("docker", "", "完成");
        }
    }


    /**
     * Takes services in status 4, or in status 0 when there are none. It normalizes and
     * deduplicates install paths, leaves out any ip---path pair that a previous info record marks
     * as successful, and finally appends the e10-front around server if one exists.
     */
    private ArrayList<ServerMachine> getServerMachines() {
        List<ServerMachine> allServerMachines = MicroServerManager.getInstance().queryAllServerByStatus(4);

        //添加全量容器化部分------仅供全量升级前容器化使用
        if (CollectionUtils.isEmpty(allServerMachines)) {
            LogUtil.writeLog("docker", "", "容器化环境安装包切换查询server_machine status 为 0 的信息");
            allServerMachines = MicroServerManager.getInstance().queryAllServerByStatus(0);
        }

        //考虑到有一个程序打包过程中意外中断，会导致里面文件损坏无法执行后续操作 ,先把生成的info搞出来判断一下
        File infoDir = new File(workDir + File.separator + "info");
        // Reads the records that writeInfo left behind, so that a run which stopped halfway can
        // skip the services it already finished. The key ip---E10InstallPath matches the one built
        // below, because E10InstallPath is set from the normalized install path.
        File[] files = infoDir.listFiles();
        HashSet<String> hasSuccessSet = new HashSet<>();

        if (files != null && files.length != 0) {
            for (File file : files) {
                try {
                    // An unreadable record is logged and skipped, so that service is simply built
                    // again.
                    DockerInfo dockerInfo = JSONUtil.toBean(XcUtils.readContent2String(file.getAbsolutePath()), DockerInfo.class);
                    if (dockerInfo.isSuccess()) {
                        hasSuccessSet.add(dockerInfo.getIp() + "---" + dockerInfo.getE10InstallPath());
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    LogUtil.writeLog("docker", "", "跳过失败" + file.getName() + "---" + e.getMessage());
                }
            }
        }

        HashSet<String> installPathSet = new HashSet<>();
        ArrayList<ServerMachine> serverMachines = new ArrayList<>();
        for (ServerMachine serverMachine : allServerMachines) {
            // Paths.get drops trailing and doubled separators, so /opt/x/ and /opt/x count as the
            // same install path.
            String installPath = Paths.get(serverMachine.getInstallPath()).toString();
            if (!installPathSet.contains(installPath)) {
                installPathSet.add(installPath);
                // Every service needs a machine entry for this id, because the IP is needed to
                // build the skip key.
                String ip = MachineInfoManager.getInstance().getMachineInfoById(serverMachine.getMachineId()).getIp();
                String serverInfo = ip + "---" + installPath;
                if (hasSuccessSet.contains(serverInfo)) {
                    LogUtil.writeLog("docker", "", "已经成功打包过" + serverInfo + ",跳过");
                    continue;
                }
                serverMachine.setInstallPath(installPath);
                serverMachines.add(serverMachine);
            }
        }
        //处理以微服务方式安装的前端情况
        List<ServerMachine> aroundServer = MicroServerManager.getInstance().queryAllAroundServerByStatus
                (4);
        // The front entry is added without the deduplication or skip-record checks applied to the
        // other services.
        if (!CollectionUtils.isEmpty(aroundServer)) {
            //处理前端信息
            Optional<ServerMachine> front =
                    aroundServer.stream().filter(a -> a.getServerName().equals("e10-front")).findFirst();
            if (front.isPresent()) {
                serverMachines.add(front.get());
                LogUtil.writeLog("docker", "", "处理front");
            } else {
                LogUtil.writeLog("docker", "", "未查找到front");
            }
        }
        return serverMachines;
    }

    /**
     * Same source query as getServerMachines, but it has no status-0 fallback, no deduplication
     * and no skip records; it only normalizes each install path.
     */
    private ArrayList<ServerMachine> upgradeGetServerMachines() {
        List<ServerMachine> allServerMachines = MicroServerManager.getInstance().queryAllServerByStatus(4);

        ArrayList<ServerMachine> serverMachines = new ArrayList<>();
        for (ServerMachine serverMachine : allServerMachines) {
            String installPath = Paths.get(serverMachine.getInstallPath()).toString();
            serverMachine.setInstallPath(installPath);
            serverMachines.add(serverMachine);
        }
        return serverMachines;
    }

    /**
     * Kills with -9 every process whose ps line contains workDir, renames workDir to its own path
     * plus a fourteen-digit timestamp, and recreates it empty. It then keeps only the three newest
     * siblings whose names contain docker202. The backups are named docker plus a timestamp, so
     * sorting by name puts the oldest first: with five backups, the first two are deleted.
     */
    public void bak() {
        // 先kill占用docker目录的进程 bzip2/tar.../scp
        XcShellUtils.doLinuxShellLocal("ps -ef | grep " + workDir + " | grep -v grep |awk '{print $2}' | xargs " +
                " kill -9");
        File file = new File(workDir);
        LogUtil.writeLog("docker", "", "删除原始文件" + workDir);
        // The move happens only when the directory is named docker. Paths.get strips the trailing
        // separator, so the timestamp is appended directly to the name.
        if (file.getName().equals("docker")) {
            XcShellUtils.doLinuxShellLocal("mv " + workDir + " " + Paths.get(workDir) + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
        }
        file.mkdirs();
        File[] docker202s = new File(AnsibleConfig.E_MONITOR_ROOT_PATH).listFiles(f -> f.getName().contains("docker202"));
        Arrays.sort(docker202s, Comparator.comparing(File::getName));
        if (docker202s.length > 3) {
            for (int i = 0; i < docker202s.length - 3; i++) {
                LogUtil.writeLog("docker", "", "删除文件节省磁盘 " + docker202s[i].getAbsolutePath());
                XcUtils.deleteFile(docker202s[i].getAbsolutePath());
            }
        }
    }

    /**
     * Writes one pretty-printed JSON record under workDir/info, which getServerMachines reads back
     * on the next batch. A write error is only logged, so the build carries on without a record.
     */
    private void writeInfo(DockerInfo dockerInfo, String name) {
        String json = JSONUtil.toJsonPrettyStr(dockerInfo);
        try {
            XcUtils.writeContent2File(workDir + File.separator + "info" + File.separator + name, json);
        } catch (IOException e) {
            LogUtil.writeLog("docker", "", name + "生成记录异常" + XcUtils.getExceptionString(e));
        }
    }

    /**
     * Same nacos and gateway lookup as generateDockerImage, but nothing aborts: missing gateway
     * ports are left out of the map. When the fallback finds no nacos row, an empty map is
     * returned. The nacos values are stored as found, even when empty.
     */
    public Map<String, String> getNacosAndGatewayInfo() {
        ArrayList<ServerMachine> serverMachines = getServerMachines();
        String nacosIp = "";
        String nacosPort = "";
        String weaverOpenGatewayPort = "";
        String weaverGatewayPort = "";
        Map<String, String> nacosAndGatewayMap = new HashMap<>();
        List<Map<String, Object>> nacosMaps = AroundServerManager.getInstance().queryByType("nacos");
        if (nacosMaps == null || nacosMaps.size() == 0) {
            //如果全量升级nacos没有升级，可直接从老库找。如果有升级，使用升级后nacos
            String taskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
            List<Map<String, Object>> mapList = ServerMachineManager.getInstance().queryByTypeAndName(taskId, "around_server", "nacos");
            if (mapList == null || mapList.size() == 0) {
                LogUtil.writeLog("docker", "", "未查询到nacos配置");
                return nacosAndGatewayMap;
            }
            nacosIp = MachineInfoManager.getInstance().getMachineInfoById(((String) mapList.get(0).get("machine_id"))).getIp();
            nacosPort = (String) mapList.get(0).get("server_port");
        } else {
            //nacos使用的是升级的
            //不升级，会用原来的
            nacosIp = (String) nacosMaps.get(0).get("ip");
            nacosPort = (String) nacosMaps.get(0).get("port");
        }

        nacosAndGatewayMap.put("nacosIp", nacosIp);
        nacosAndGatewayMap.put("nacosPort", nacosPort);
        if (StringUtils.isEmpty(nacosIp) || StringUtils.isEmpty(nacosPort)) {
            LogUtil.writeLog("docker", "", "未查询到nacos配置");
        }
        Optional<ServerMachine> weaver_gateway = serverMachines.stream().filter(s -> "weaver-gateway".equals(s.getServerName())).findFirst();
        if (!weaver_gateway.isPresent()) {
            LogUtil.writeLog("docker", "", "未查询到weaver-gateway配置");
        } else {
            weaverGatewayPort = weaver_gateway.get().getServerPort();
            nacosAndGatewayMap.put("weaverGatewayPort", weaverGatewayPort);
        }
        Optional<ServerMachine> weaver_open_gateway = serverMachines.stream().filter(s -> "weaver-open-gateway".equals(s.getServerName())).findFirst();
        if (!weaver_open_gateway.isPresent()) {
            LogUtil.writeLog("docker", "", "未查询到weaver-open-gateway配置");
        } else {
            weaverOpenGatewayPort = weaver_open_gateway.get().getServerPort();
            nacosAndGatewayMap.put("weaverOpenGatewayPort", weaverOpenGatewayPort);
        }
        LogUtil.writeLog("docker", "", "nacosIP=" + nacosIp + ",nacosPort=" + nacosPort);
        return nacosAndGatewayMap;
    }

    /**
     * First step of the per-server path. It checks the required files, archives the service tree
     * on its host, and pulls the tar into workDir/ip/name_docker/name.tar. If that local tar
     * already exists, it returns success at once. decideImages reads the static dockerConfig, not
     * the parameter, so the static field must already be loaded; the parameter supplies only
     * excludeFile and frontSlbMerge.
     */
    public ResultDTO<Object> xcCompress(UpServerInfo serverInfo, String workDir, DockerConfig dockerConfig) {
        if (!decideImages()) {
            return ResultDTO.buildFailed(dockerConfig.getImages() + "镜像获取失败，请确定" + DOCKER_CONFIG + "下已放置基础镜像");
        }
        //检测依赖文件
        List<String> files = new ArrayList<>();
        files.add(DOCKER_CONFIG);
        files.add(e10_micro_conf);
        files.add(e10_gateway_micro_conf);
        // After a successful decideImages the base image files are part of the checked set, and a
        // missing file ends the step with a failure.
        if (BASE_IMAGE_LIST != null) {
            files.addAll(Arrays.stream(BASE_IMAGE_LIST).map(f -> f.getAbsolutePath()).collect(Collectors.toList()));
        }
        for (String file : files) {
            if (!new File(file).exists()) {
                LogUtil.writeLog("docker", "", file + "不存在，请先检查");
                return ResultDTO.buildFailed("信创制作镜像所需相关文件不存在或不完整");
            }
        }
        CopyOnWriteArrayList<DockerInfo> resultList = new CopyOnWriteArrayList<>();
        UpMachineInfo machineInfo = serverInfo.getMachineInfo();
        String machineId = machineInfo.getId();
        MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
        String monitorDir = machineInfoById.getMonitorDir();
        String ip = machineInfoById.getIp();
        String machineWorkDir = workDir + File.separator + ip;
        String projectName = serverInfo.getProjectName();
        new File(machineWorkDir).mkdirs();
        try {
            //不存在就制作docker 包
            DockerInfo dockerInfo = new DockerInfo();
            resultList.add(dockerInfo);
            dockerInfo.setIp(ip);
            dockerInfo.setSuccess(false);
            //D:\e-mobile\front
            String installPath = serverInfo.getInstallPath();
            dockerInfo.setE10InstallPath(installPath);

            String serverPackagePath = "";
            serverPackagePath = ServerNameUtil.getE10ServerPath(installPath);
            String name = new File(installPath).getName();
            // The directory names build, front and e10-front all map to front. That name selects
            // the front tar layout and turns off the default exclusion of ecology/front.
            if (name.equals("build") || name.equals("front") || name.equals("e10-front")) {
                name = "front";
            }


            // Before archiving, the remote weaver-im tree gets db/leveldb and log directories and
            // is made executable, so those entries exist in the tar.
            if ("weaver-im".equals(name)) {
                LogUtil.writeLog("docker", "", "weaver-im特殊处理开始");
                LogUtil.writeLog("docker", "",
                        "weaver-im特殊处理1  " + XcShellUtils.doLinuxShellRemote2(ip, "mkdir -p " + installPath
                                + "/db/leveldb"));
                LogUtil.writeLog("docker", "",
                        "weaver-im特殊处理2  " + XcShellUtils.doLinuxShellRemote2(ip, "mkdir -p " + installPath
                                + "/log"));
                LogUtil.writeLog("docker", "",
                        "weaver-im特殊处理3  " + XcShellUtils.doLinuxShellRemote2(ip, "chmod -R +x " + installPath));
            }

            if ("weaver-im-leveldb".equals(name)) {
                LogUtil.writeLog("docker", "", "weaver-im-leveldb特殊处理开始");
                LogUtil.writeLog("docker", "",
                        "weaver-im-leveldb特殊处理1  " + XcShellUtils.doLinuxShellRemote2(ip, "mkdir -p " + installPath
                                + "/log"));
                //修复由于路径辨认问题无法输出db/leveldb目录的问题
                if (installPath.contains("weaver-im-leveldb-install")) {
                    String[] split = installPath.split("weaver-im-leveldb-install");
                    if (split.length >= 2) {
                        String leveldbInstallDir = split[0] + "weaver-im-leveldb-install";
                        LogUtil.writeLog("docker", "", "---" + leveldbInstallDir);
                        LogUtil.writeLog("docker", "",
                                "weaver-im-leveldb特殊处理2  " + XcShellUtils.doLinuxShellRemote2(ip, "mkdir -p " + leveldbInstallDir +
                                        "/db/leveldb"));
                        LogUtil.writeLog("docker", "",
                                "weaver-im-leveldb特殊处理3  " + XcShellUtils.doLinuxShellRemote2(ip, "chmod -R +x " + leveldbInstallDir));
                    }
                }

                //服务包路径截取到weaver-im-leveldb-install目录
                if (serverPackagePath.contains("weaver-im-leveldb-install")) {
                    String separator = "weaver-im-leveldb-install";
                    serverPackagePath = serverPackagePath.substring(0, serverPackagePath.indexOf(separator) + separator.length()) + "/";
                    LogUtil.writeLog("docker", "", "处理完weaver-im-leveldb-install的路径,处理后的值为" + serverPackagePath);
                }
            }


            dockerInfo.setName(name);

            String dockerWorkDir = machineWorkDir + File.separator + name + "_docker";
            String serverPathZip = dockerWorkDir + File.separator + name + ".tar";

            // Record file name: dots and slashes in name, IP and package path all become
            // underscores. For example, svc with path /opt/e10 ends in _opt_e10, and the dots in
            // the IP are replaced too.
            String infoName = (name + ip + serverPackagePath).replace(".", "_").replace("/", "_");
            String serverPackagePathZip = "";
            // A tar from an earlier attempt is reused, which skips both the remote archive and the
            // pull.
            if (!new File(serverPathZip).exists()) {
                if (!XcShellUtils.isRemoteFileExist(ip, serverPackagePath)) {
                    LogUtil.writeLog("docker", "", ip + "上的" + serverPackagePath + "文件不存在");
                    dockerInfo.setSuccess(false);
                    dockerInfo.setReason(ip + "上的" + serverPackagePath + "文件不存在");
                    writeInfo(dockerInfo, infoName);

                    return ResultDTO.buildFailed(projectName + "拉取文件失败," + ip + "上的文件不存在");
                }
                // The remote staging directory is monitorDir/package/xcDocker, and the tar is
                // written there as name.tar.
                String parentPath = monitorDir + "/package/xcDocker";
                serverPackagePathZip = parentPath + "/" + name + ".tar";
                XcShellUtils.doLinuxShellRemote(ip, "mkdir -p " + parentPath);
                LogUtil.writeLog("docker", "", ip + "开始压缩文件" + name);
                // Splitting the path into parent and last element lets tar -C par serverName store
                // entries that start with serverName, which is the prefix the --exclude patterns
                // below use.
                String par = new File(serverPackagePath).getParentFile().getAbsolutePath();
                String serverName = new File(serverPackagePath).getName();
                String exclude = "";

                // Excludes other services nested inside this tree. Each status-4 install path on
                // the same machine has its base prefix replaced by serverName. The result is
                // excluded when it still contains serverName, is not serverName itself, and does
                // not contain this service's name. If the base of /opt/ecology/svc-b is
                // /opt/ecology and serverName is ecology, then svc-a gets --exclude=ecology/svc-b.
                List<ServerMachine> allServerMachines = MicroServerManager.getInstance().queryAllServerByStatus(4);
                List<String> exLsit = allServerMachines.stream().filter(s -> s.getMachineId().equals(machineId))
                        .map(s -> Paths.get(s.getInstallPath()).toString()).collect(Collectors.toList());
                for (String insPath : exLsit) {
                    String e10ServerInstallPath = Paths.get(ServerNameUtil.getE10ServerInstallPath(insPath)).toString();
                    String replace = insPath.replace(e10ServerInstallPath, serverName);
                    if (!replace.contains(name) && replace.contains(serverName) && !replace.equals(serverName)) {
                        exclude += " --exclude=" + replace + " ";
                        // On the new deploy type the same service is also excluded under
                        // serverName/middleware/ plus the domain fragment.
                        if (PlatformConfigHelper.isNewDeployType()) {
                            exclude += " --exclude=" + replace.replace(serverName, serverName + "/middleware/" + MiddlewareContext.getDomainDirFragment()).replace("//", "/");
                        }
                    }
                }
                exclude = exclude.replace("//", "/");
                LogUtil.writeLog("docker", "", "exclude---" + exclude);
                //停服务
                XcShellUtils.doLinuxShellRemote2(ip, installPath + "/script/stop.sh");
                XcShellUtils.doLinuxShellRemote2(ip, "nohup ps -ef |grep " + name + "|grep " + installPath +
                        "|awk '{print $2}'|xargs kill -9");
                //添加excludeFile参数整合失效格式
                if (!CollectionUtils.isEmpty(dockerConfig.getExcludeFile())) {
                    for (String exFile : dockerConfig.getExcludeFile()) {
                        exclude += " --exclude=ecology/" + exFile + " ";
                    }
                }
                // Every package except front leaves out ecology/front.
                exclude += "front".equals(name) ? "" : " --exclude=ecology/front ";//默认排除多余的前端包
                // For services that are not weaver-im, an exclude of the nested leveldb service is
                // widened to the whole weaver-im-leveldb-install directory.
                if (!name.contains("weaver-im")) {
                    exclude = exclude.replace("ecology/weaver-im-leveldb-install/weaver-im/weaver-im-leveldb", "ecology/weaver-im-leveldb-install");
                }
                XcShellResult result;
                // In merge mode the front archive holds only nginx/build under the part of the
                // install path up to the first front. For example, /opt/e10/front/x gives
                // /opt/e10/front/.
                if (name.equals("front") && dockerConfig.getFrontSlbMerge()) {
                    String separator = "front";
                    String frontPath = installPath.substring(0, installPath.indexOf(separator) + separator.length()) + "/";
                    result = XcShellUtils.doLinuxShellRemote2(ip, "cd " + parentPath + ";tar -cvf " + name + ".tar " +
                            "-C " + frontPath + "/nginx build");
                } else {
                    result = XcShellUtils.doLinuxShellRemote2(ip, "cd " + parentPath + ";tar "+exclude+" -cvf " + name + ".tar -C " + par + " " + serverName);
                }
                // The single retry always uses the generic command, even when the first attempt
                // used the front merge layout.
                if (!result.isSuccess()) {
                    LogUtil.writeLog("docker", "", ip + "第一次压缩文件异常,尝试重新压缩" + name);
                    result = XcShellUtils.doLinuxShellRemote2(ip, "cd " + parentPath + ";tar " + exclude + " -cvf " +
                            name + ".tar -C " + par + " " + serverName);
                }
                if (!result.isSuccess()) {
                    LogUtil.writeLog("docker", "", ip + "压缩文件失败!!!" + name);
                    dockerInfo.setReason(ip + "压缩文件失败!!!" + name);
                    dockerInfo.setSuccess(false);
                    writeInfo(dockerInfo, infoName);
                    return ResultDTO.buildFailed(projectName + "压缩文件失败");
                }
                LogUtil.writeLog("docker", "", ip + "压缩文件成功" + name);
                LogUtil.writeLog("docker", "", ip + "开始拉取文件" + serverPackagePathZip + "到--->" + dockerWorkDir);
                // The result of the pull is only logged. Success is decided by whether name.tar
                // now exists in dockerWorkDir.
                XcShellResult fileFromRemote = XcShellUtils.getFileFromRemote(ip, serverPackagePathZip,
                        dockerWorkDir);
                if (!XcUtils.fileExist(serverPathZip)) {
                    LogUtil.writeLog("docker", "", "从" + ip + "开始拉取文件失败" + fileFromRemote);
                    dockerInfo.setReason("从" + ip + "开始拉取文件失败" + fileFromRemote);
                    dockerInfo.setSuccess(false);
                    writeInfo(dockerInfo, infoName);
                    return ResultDTO.buildFailed(projectName + "拉取文件失败");
                }
                LogUtil.writeLog("docker", "", ip + "拉取文件成功" + serverPathZip);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.writeLog("dockASDer", "", XcUtils.getExceptionString(e));
            return ResultDTO.buildFailed(projectName + "压缩文件失败");
        }
        return ResultDTO.buildSuccess("压缩成功");
    }

    /**
     * Second step for a non-front service. It copies the templates into name_docker, renames
     * Dockerfile to dataDockerfile, and lets changeDataDockerfile rewrite it. copyImageFiles and
     * changeDataDockerfile read the static dockerConfig. Only build is mapped to front here.
     */
    public ResultDTO<Object> dealImagesConfig(UpServerInfo serverInfo, String workDir) {
        UpMachineInfo machineInfo = serverInfo.getMachineInfo();
        String machineId = machineInfo.getId();
        MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
        String ip = machineInfoById.getIp();
        String machineWorkDir = workDir + File.separator + ip;
        new File(machineWorkDir).mkdirs();
        try {
            String installPath = serverInfo.getInstallPath();
            String name = new File(installPath).getName();
            if (name.equals("build")) {
                name = "front";
            }
            String dockerWorkDir = machineWorkDir + File.separator + name + "_docker";
            copyImageFiles(name, dockerWorkDir);
            // 将dockerFile 改为 dataDockerFile
            new File(dockerWorkDir + File.separator + "Dockerfile").renameTo(new File(dockerWorkDir + File.separator + "dataDockerfile"));
            // 更改dataDockerFile
            changeDataDockerfile(serverInfo, dockerWorkDir);
        } catch (Exception e) {
            e.printStackTrace();
            return ResultDTO.buildFailed("文件处理失败");
        }
        return ResultDTO.buildSuccess("文件处理成功");
    }

    /**
     * Second step for front. Without slb merge, it unpacks front.tar, runs change.sh inside
     * front/nginx/conf.d together with server.info, and packs the front directory again. With
     * merge, it prepares either the tengine base image or an architecture-specific nginx archive,
     * then copies the front templates. In both cases it finishes by renaming Dockerfile to
     * dataDockerfile.
     */
    public ResultDTO<Object> dealFrontImagesConfig(UpServerInfo serverInfo, String workDir, DockerConfig dockerConfig) {
        UpMachineInfo machineInfo = serverInfo.getMachineInfo();
        String machineId = machineInfo.getId();
        MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
        String ip = machineInfoById.getIp();
        String machineWorkDir = workDir + File.separator + ip;
        new File(machineWorkDir).mkdirs();
        if (!dockerConfig.getFrontSlbMerge()) {
            try {
                String name = "front";
                String dockerWorkDir = machineWorkDir + File.separator + name + "_docker";
                //补充前端差异点处理
                for (String f : Arrays.asList(workDir + File.separator + "server.info", front_Docker_file,
                        front_run_sh)) {
                    // These copies run before the existence check below, which still requires
                    // workDir/server.info and the front.tar pulled by xcCompress.
                    XcUtils.copyFile(f, dockerWorkDir);
                }
                // 将dockerFile 改为 dataDockerFile
                File DockerFile = new File(dockerWorkDir + File.separator + "Dockerfile");
                DockerFile.renameTo(new File(dockerWorkDir + File.separator + "dataDockerfile"));
                File frontTar = new File(dockerWorkDir + "/" + name + ".tar");
                File server_Info = new File(workDir + "/server.info");
                File change_sh = new File(front_change_sh);
                if (!server_Info.exists() || !change_sh.exists() || !frontTar.exists()) {
                    LogUtil.writeLog("docker", "", "缺少制作前端镜像的文件");
                    return ResultDTO.buildFailed("处理前端镜像相关文件失败");
                } else {
                    // The paths that follow assume the archive unpacks into a front directory
                    // inside dockerWorkDir.
                    XcShellUtils.doLinuxShellLocal("cd " + dockerWorkDir + ";tar -xvf " + name + ".tar");
                }
                for (String f : Arrays.asList(front_change_sh, workDir + "/server.info")) {
                    XcUtils.copyFile(f, dockerWorkDir + "/front/nginx/conf.d");
                }
                String confDdir = dockerWorkDir + "/front/nginx/conf.d/";
                XcShellUtils.doLinuxShellLocal("cd " + confDdir + ";chmod +x " + confDdir + "change.sh;" + confDdir +
                        "change.sh");
                //删除原tar包
                if (frontTar.exists()) {
                    frontTar.delete();
                }
                //重新生成tar包
                XcShellUtils.doLinuxShellLocal("cd " + dockerWorkDir + ";tar -cvf " + name + ".tar front");
                File FrontTar = new File(dockerWorkDir + File.separator + name + ".tar");
                if (FrontTar.exists()) {
                    LogUtil.writeLog("docker", "", ip + "重新生成处理过的" + name + "tar文件成功");
                } else {
                    LogUtil.writeLog("docker", "", ip + "重新生成处理过的" + name + "tar文件失败");
                    return ResultDTO.buildFailed("重新生成处理后的前端包失败");
                }
            } catch (Exception e) {
                e.printStackTrace();
                return ResultDTO.buildFailed("处理前端镜像相关文件失败");
            }
        } else {
            String name = "front";
            String dockerWorkDir = machineWorkDir + File.separator + name + "_docker";
            File frontMicroConf = new File(front_micro_conf);
            //先判断下载下来的包里面有没有e10-micro.conf 有表示为新文件结构  没有表示为老文件结构
            if (!frontMicroConf.exists()) {//老的
                //判断基础镜像tengine是否存在
                String imagesText = XcShellUtils.doLinuxShell("docker images").getResult();
                //不存在就导入基础镜像tengine
                if (!imagesText.contains("tengine")) {
                    //先检查用来制作前端基础镜像需要的配置文件
                    for (String file : Arrays.asList(tenginePackage, front_run_sh, front_Docker_file)) {
                        if (!new File(file).exists()) {
                            LogUtil.writeLog("docker", "", file + "不存在，请先检查");
                            return ResultDTO.buildFailed("信创环境制作镜像需要的" + file + "配置文件不存在，退出");
                        }
                    }
                    String tengineTar = new File(tenginePackage).getName();
                    String cmd = "cd " + new File(tenginePackage).getParent() + ";docker load -i " + tengineTar;
                    XcShellResult result = XcShellUtils.doLinuxShell(cmd);
                    //导入完成后判断
                    imagesText = XcShellUtils.doLinuxShell("docker images").getResult();
                    // A load is counted as failed only if tengine still does not appear in the
                    // listing afterwards; the load's own result is only used in the message.
                    if (!imagesText.contains("tengine")) {
                        String msg = dockerWorkDir + "基础镜像" + tengineTar + "导入失败" + result.getResult();
                        LogUtil.writeLog("docker", "", msg);
                        return ResultDTO.buildFailed("基础镜像tengine导入失败");
                    }
                }
            } else {//新的
                // The arch output is normalized to exactly one of the two values, so exactly one
                // of the blocks below runs.
                String Arch = XcShellUtils.doLinuxShellLocal("arch");
                if (Arch.contains("x86_64")) {
                    Arch = "x86_64";
                } else {
                    Arch = "aarch64";
                }
                if (Arch.contains("x86_64")) {
                    for (String file : Arrays.asList(front_Docker_file, front_micro_conf, front_run_sh, nginxTargzX86)) {
                        if (!new File(file).exists()) {
                            LogUtil.writeLog("docker", "", file + "不存在，请先检查");
                            return ResultDTO.buildFailed("制作front镜像需要的" + file + "配置文件不存在，退出");
                        }
                    }
                    XcUtils.copyFile(nginxTargzX86, dockerWorkDir);
                    File nginxTargzX86_File = new File(dockerWorkDir + File.separator + "nginx-x64.tar.gz");
                    // Both architectures end up with the same file name, nginx.tar.gz, in the
                    // build directory.
                    nginxTargzX86_File.renameTo(new File(dockerWorkDir + File.separator + "nginx.tar.gz"));
                }
                if (Arch.contains("aarch64")) {
                    for (String file : Arrays.asList(front_Docker_file, front_micro_conf, front_run_sh, nginxTargzArm)) {
                        if (!new File(file).exists()) {
                            LogUtil.writeLog("docker", "", file + "不存在，请先检查");
                            return ResultDTO.buildFailed("制作front镜像需要的" + file + "配置文件不存在，退出");
                        }
                    }
                    XcUtils.copyFile(nginxTargzArm, dockerWorkDir);
                    File nginxArm_File = new File(dockerWorkDir + File.separator + "nginx-aarch64.tar.gz");
                    nginxArm_File.renameTo(new File(dockerWorkDir + File.separator + "nginx.tar.gz"));
                }
            }
            for (String f : Arrays.asList(front_Docker_file, front_run_sh, front_micro_conf)) {
                XcUtils.copyFile(f, dockerWorkDir);
            }
            // 将dockerFile 改为 dataDockerFile
            File DockerFile = new File(dockerWorkDir + File.separator + "Dockerfile");
            DockerFile.renameTo(new File(dockerWorkDir + File.separator + "dataDockerfile"));
        }
        return ResultDTO.buildSuccess("处理前端镜像相关文件成功");
    }

    /**
     * Final per-server step. It reloads dockerConfig from docker.config, makes sure the base
     * images are loaded, stores imageTag as this service's tag, builds, and then pushes or saves.
     * Base image loading uses BASE_IMAGE_LIST, so decideImages must have run earlier, for example
     * inside xcCompress.
     */
    public ResultDTO<Object> makeAndPushImages(UpServerInfo serverInfo, String workDir, String imageTag) {
        dockerConfig = getDockerConfig();
        CopyOnWriteArrayList<DockerInfo> resultList = new CopyOnWriteArrayList<>();
        UpMachineInfo machineInfo = serverInfo.getMachineInfo();
        String machineId = machineInfo.getId();
        MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
        String ip = machineInfoById.getIp();
        String machineWorkDir = workDir + File.separator + ip;
        new File(machineWorkDir).mkdirs();
        //不存在就制作docker 包
        DockerInfo dockerInfo = new DockerInfo();
        resultList.add(dockerInfo);
        dockerInfo.setIp(ip);
        dockerInfo.setSuccess(false);
        //D:\e-mobile\front
        String installPath = serverInfo.getInstallPath();
        dockerInfo.setE10InstallPath(installPath);

        String serverPackagePath = "";
        serverPackagePath = ServerNameUtil.getE10ServerPath(installPath);
        String name = new File(installPath).getName();
        if (name.equals("build") || name.equals("front") || name.equals("e10-front")) {
            name = "front";
        }
        String skip = dockerConfig.getSkip();
        if (StringUtils.isNotEmpty(skip)) {
            List<String> skipServices = Arrays.asList(skip.split(","));
            if (skipServices.contains(name)) {
                LogUtil.writeLog("docker", "", "跳过" + name);
            }
        }
        dockerInfo.setName(name);

        String dockerWorkDir = machineWorkDir + File.separator + name + "_docker";
        String serverPathZip = dockerWorkDir + File.separator + name + ".tar";

        String infoName = (name + ip + serverPackagePath).replace(".", "_").replace("/", "_");
        // 检查基础镜像 并load到当前机器
        if (!checkAndLoad(dockerConfig, dockerInfo, dockerWorkDir, infoName)) return ResultDTO.buildFailed("基础镜像导入失败");
        // 保存并读取镜像标签
        xcSetTag(name, imageTag); // 保存镜像标签
        String version = xcGetTag(name);  // 获取镜像标签
        String cmd = "";
        File tarFile = new File(serverPathZip);
        // Service archives are renamed to e10-server0.tar. front keeps front.tar.
        if (!name.equals("front") && !name.equals("build")) {
            tarFile.renameTo(new File(dockerWorkDir + File.separator + "e10-server0.tar"));
        }
        // With push, buildx builds for amd64 and arm64 and pushes in one command, except for
        // weaver-im services and front, which use a plain build followed by a separate push.
        // Without push, the image is tagged name:version locally. Image names go through
        // shellQuote.
        if (dockerConfig.isPush()) {
            //weaver-im和前端不使用buildx
            if (dockerConfig.isBuildx() && !name.contains("weaver-im") && !name.equals("front")) {
                cmd = "cd " + dockerWorkDir + ";docker buildx build " +
                        "--platform linux/amd64,linux/arm64 " +
                        "-t " + shellQuote(dockerConfig.getUrl() + "/" + name + ":" + version) + " -f dataDockerfile . --push";
            } else {
                cmd = "cd " + dockerWorkDir + ";docker build -t " + shellQuote(dockerConfig.getUrl() + "/" + name + ":" + version) +
                        " -f dataDockerfile .";
            }
        } else {
            cmd = "cd " + dockerWorkDir + ";docker build -t " + shellQuote(name + ":" + version) + " -f dataDockerfile .";
        }
        LogUtil.writeLog("docker", "", "开始生成镜像" + cmd);
        XcShellResult result = XcShellUtils.doLinuxShell(cmd);
        if (!result.isSuccess()) {
            dockerInfo.setSuccess(false);
            dockerInfo.setReason("生成镜像失败(" + cmd + ")" + result.getResult());
            LogUtil.writeLog("docker", "", dockerWorkDir + "生成镜像失败" + result.getResult());
            writeInfo(dockerInfo, infoName);
            return ResultDTO.buildFailed("生成镜像失败");
        } else {

            if (dockerConfig.isPush()) {
                //buildx构建时已推送
                if (dockerConfig.isBuildx() && !name.contains("weaver-im") && !name.equals("front")) {
                    dockerInfo.setSuccess(true);
                    dockerInfo.setReason("buildx构建推送镜像成功" + result.getResult());
                    LogUtil.writeLog("docker", "", "buildx构建推送镜像成功" + result.getResult());
                    writeInfo(dockerInfo, infoName);
                    // Removes staged files whose names start with the first hyphen segment of the
                    // service name, plus the robot tar. For example, weaver-gateway leads to rm
                    // -rf weaver*. Names without a hyphen, such as front, delete nothing.
                    String[] split = name.split("-");
                    if (split.length >= 2 && split[0].length() >= 2 && !split[0].contains("/"))
                        XcShellUtils.doLinuxShell("cd " + dockerWorkDir + ";rm -rf  " + split[0] + "* e-monitor-robot" +
                                ".tar");
                } else {
                    String pushCmd = "docker push " + shellQuote(dockerConfig.getUrl() + "/" + name + ":" + version);
                    LogUtil.writeLog("docker", "", name + "生成镜像成功, 开始推送镜像" + pushCmd);
                    result = XcShellUtils.doLinuxShell(pushCmd);
                    if (!result.isSuccess()) {
                        dockerInfo.setSuccess(false);
                        dockerInfo.setReason(pushCmd + "推送镜像失败" + result.getResult());
                        LogUtil.writeLog("docker", "", pushCmd + "推送镜像失败" + result.getResult());
                        writeInfo(dockerInfo, infoName);
                        return ResultDTO.buildFailed("推送镜像失败");
                    }
                    LogUtil.writeLog("docker", "", pushCmd + "镜像推送成功");
                    dockerInfo.setSuccess(true);
                    dockerInfo.setImagePath(pushCmd);
                    writeInfo(dockerInfo, infoName);
                    String[] split = name.split("-");
                    if (split.length >= 2 && split[0].length() >= 2 && !split[0].contains("/"))
                        XcShellUtils.doLinuxShell("cd " + dockerWorkDir + ";rm -rf  " + split[0] + "* e-monitor-robot" +
                                ".tar");
                }


            } else {
                LogUtil.writeLog("docker", "", name + "生成镜像成功, 开始导出镜像");
                // Without push, the image is saved under dockerWorkDir/result, either as name.tar
                // or, with imageCompress, piped through xz using 8 threads into name.tar.xz.
                String resultPath = dockerWorkDir + "/result";
                new File(resultPath).mkdirs();
                //镜像名
                String tarName = dockerConfig.getImageCompress() ? name + ".tar.xz" : name + ".tar";
                //判断是否进行包体压缩
                if (dockerConfig.getImageCompress()) {
                    result = XcShellUtils.doLinuxShell("cd " + resultPath + ";docker save " + shellQuote(name + ":" + version) + " | xz -T 8 > " + tarName);
                } else {
                    result = XcShellUtils.doLinuxShell("cd " + resultPath + ";docker save -o " + name + ".tar  " + shellQuote(name + ":" + version));
                }
                if (!result.isSuccess()) {
                    dockerInfo.setSuccess(false);
                    dockerInfo.setReason(dockerWorkDir + "导出镜像失败" + result.getResult());
                    LogUtil.writeLog("docker", "", dockerWorkDir + "导出镜像失败" + result.getResult());
                    writeInfo(dockerInfo, infoName);
                    return ResultDTO.buildFailed("制作并推送镜像失败，导出镜像失败");
                }
                String tarPath = resultPath + File.separator + tarName;
                // The command can report success without producing the file, so the output file
                // must also exist.
                if (!XcUtils.fileExist(tarPath)) {
                    LogUtil.writeLog("docker", "", tarPath + "镜像生成失败");
                    dockerInfo.setSuccess(false);
                    dockerInfo.setReason(dockerWorkDir + "导出镜像失败" + result.getResult());
                    return ResultDTO.buildFailed("导出镜像失败");
                }
                LogUtil.writeLog("docker", "", tarPath + "镜像生成成功");
                dockerInfo.setSuccess(true);
                dockerInfo.setImagePath(tarPath);
                //删除多余tar包
                String[] split = name.split("-");
                if (split.length >= 2 && split[0].length() >= 2 && !split[0].contains("/")) {
                    XcShellUtils.doLinuxShell("cd " + dockerWorkDir + ";rm -rf  " + split[0] + "* e-monitor-robot.tar");
                }
                writeInfo(dockerInfo, infoName);
            }
        }
        return ResultDTO.buildSuccess("制作并推送镜像成功");
    }

    /**
     * Runs only when enableAutoDeploy in the shared docker setting is 1. It rewrites the tag on
     * image: lines of dep/server.yml, or of front/front.yaml for front and build. A matching line
     * must contain /, the imagePrefix, the server name and a colon. Every occurrence of the old
     * tag text on that line is replaced with imageTag.
     */
    public void changeDeployImage(String kubeE10Path, String servername, String imageTag) {

        String enableAutoDeploy = StrUtil.emptyToDefault(SharedUtility.getSetting(ConfigPath.DOCKER_CONFIG_PATH,
                "enableAutoDeploy"), "0");
        String imagePrefix = StrUtil.emptyToDefault(SharedUtility.getSetting(ConfigPath.DOCKER_CONFIG_PATH,
                "imagePrefix"), "");

        //开启自动部署时，替换dep yml文件里的镜像版本
        if ("1".equals(enableAutoDeploy)) {
            String DepYmlFile = kubeE10Path + File.separator + "dep" + File.separator + servername + ".yml";
            if (servername.contains("front") || servername.equals("build")) {
                // The name is reset before hitPoint is built, so front deployments match a /front:
                // reference.
                servername = "front";
                DepYmlFile = kubeE10Path + File.separator + "front" + File.separator + "front.yaml";
            }

            File depYmlFile = new File(DepYmlFile);
            if (depYmlFile.exists()) {
                List<String> lines = FileUtil.readUtf8Lines(DepYmlFile);
                String hitPoint = "/" + imagePrefix + servername + ":";
                //替换标签
                List<String> list = new ArrayList<>();
                for (String line : lines) {
                    if (line.contains("image:") && line.contains(hitPoint)) {
                        // Splitting on colons handles an optional registry port. For image:
                        // repo:5000/e10/svc:v1, part 2 is 5000/e10/svc, which contains the name,
                        // so the tag is part 3, v1. For image: repo/e10/svc:v1, part 2 is already
                        // v1.
                        String[] split = line.split(":");
                        String tag = split[2].trim();
                        if (tag.contains(servername)) {
                            tag = split[3].trim();
                        }
                        line = line.replace(tag, imageTag);
                    }
                    list.add(line);
                }
                FileUtil.writeUtf8Lines(list, DepYmlFile);
                LogUtil.writeLog("docker", "", "修改" + DepYmlFile + "中的镜像版本号成功");
            } else {
                LogUtil.writeLog("docker", "", DepYmlFile + "不存在,无法更换yml文件");
            }

        }
    }


    /**
     * Does nothing unless namespace is set in the shared docker setting; the default 0 disables
     * it. It runs kubectl set image on deployment/name with the container name=imageUrl/name:tag
     * in that namespace, quoting each argument. File.separator is the slash on Linux. The result
     * is only logged.
     */
    public void localDeploy(String imageUrl, UpServerInfo serverInfo, String imageTag) {
        String installPath = serverInfo.getInstallPath();
        String name = new File(installPath).getName();
        if (name.equals("build")) {
            name = "front";
        }
        String namespace =
                Util.null2String(SharedUtility.getSetting(ConfigPath.DOCKER_CONFIG_PATH, "namespace"), "0");
        if ("0".equals(namespace)) {
            //不启用本地部署
            return;
        }
        String updateImageCmd =
                "kubectl set image " + shellQuote("deployment/" + name) + " " + shellQuote(name + "=" + SharedUtility.formatLinuxPath(imageUrl) +
                        File.separator + name + ":" + imageTag) + " -n " + shellQuote(namespace);
        XcShellResult result = XcShellUtils.doLinuxShell(updateImageCmd);
        if (result.isSuccess()) {
            LogUtil.writeLog("docker", "", "本地更新" + name + "镜像成功");
        } else {
            LogUtil.writeLog("docker", "", "本地更新" + name + "镜像失败");
        }
    }

    /**
     * Wraps the value in single quotes and turns each embedded quote into '\'', so the shell reads
     * it as one literal word. For example, a'b becomes 'a'\''b'. A null value becomes the quoted
     * text null.
     */
    private static String shellQuote(String value) {
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }

    /**
     * Builds one machine's services in turn: filter by only or skip, archive and pull if needed,
     * fill the run.sh and dataDockerfile templates, load base images, build, then push or save.
     * Every outcome goes into resultList and most also go to writeInfo, and a failure moves on to
     * the next service with continue. It returns true after the loop, so callers learn about
     * failures only from resultList.
     */
    private boolean makeImages(String workDir, Map.Entry<String, List<ServerMachine>> next, String finalNacosIp,
                               String finalNacosPort, String weaverGatewayPort, String weaverOpenGatewayPort,
                               CopyOnWriteArrayList<DockerInfo> resultList, AtomicInteger total) {
        String machineId = next.getKey();
        List<ServerMachine> serverMachineList = next.getValue();
        MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
        String monitorDir = machineInfoById.getMonitorDir();
        String ip = machineInfoById.getIp();
        boolean isMasterIp = MachineInfoManager.getInstance().isMasterMonitor(machineId);
        // The workDir passed in from generateDockerImage ends with a separator, so adding the IP
        // directly gives a per-machine subdirectory.
        String machineWorkDir = workDir + ip;
        new File(machineWorkDir).mkdirs();
        //循环事项
        for (ServerMachine serverMachine : serverMachineList) {
            // The progress line is logged before the decrement, so the count shown still includes
            // the current service.
            LogUtil.writeLog("docker", "", "剩余打包项目数量" + total);
            total.getAndDecrement();
            //不存在就制作docker 包
            DockerInfo dockerInfo = new DockerInfo();
            resultList.add(dockerInfo);
            dockerInfo.setIp(ip);
            dockerInfo.setSuccess(false);
            //D:\e-mobile\front
            String installPath = serverMachine.getInstallPath();
            dockerInfo.setE10InstallPath(installPath);
            // Value put in place of ${e10InstallPath}. It is the full install path unless
            // ServerNameUtil finds a server name in it.
            String e10InstallPath = installPath;
            if (ServerNameUtil.containsServerName(installPath)) {
                e10InstallPath = ServerNameUtil.getE10ServerInstallPath(installPath);
            }


            String serverPackagePath = "";
            if (PlatformConfigHelper.OnetoMany) {
                serverPackagePath = ServerNameUtil.getE10ServerInstallPath(installPath);
            } else {
                //按domain目录截取服务包路径
                serverPackagePath = Paths.get(installPath.split(MiddlewareContext.getDomainDirFragment())[0]).toString();
            }
            File file = new File(serverPackagePath);
            String name = new File(installPath).getName();
            if ("weaver-im".equals(name)) {
                LogUtil.writeLog("docker", "", "weaver-im特殊处理开始");
                LogUtil.writeLog("docker", "", "weaver-im特殊处理1  " + XcShellUtils.doLinuxShellRemote2(ip, "mkdir -p "
                        + installPath + "/db/leveldb"));
                LogUtil.writeLog("docker", "", "weaver-im特殊处理2  " + XcShellUtils.doLinuxShellRemote2(ip, "mkdir -p "
                        + installPath + "/log"));
                LogUtil.writeLog("docker", "", "weaver-im特殊处理3  " + XcShellUtils.doLinuxShellRemote2(ip, "chmod -R "
                        + "+x " + installPath));
            }

            if ("weaver-im-leveldb".equals(name)) {
                LogUtil.writeLog("docker", "", "weaver-im-leveldb特殊处理开始");
                LogUtil.writeLog("docker", "",
                        "weaver-im-leveldb特殊处理1  " + XcShellUtils.doLinuxShellRemote2(ip, "mkdir -p " + installPath
                                + "/log"));
                //修复由于路径辨认问题无法输出db/leveldb目录的问题
                if (installPath.contains("weaver-im-leveldb-install")) {
                    String[] split = installPath.split("weaver-im-leveldb-install");
                    if (split.length >= 2) {
                        String leveldbInstallDir = split[0] + "weaver-im-leveldb-install";
                        LogUtil.writeLog("docker", "", "---" + leveldbInstallDir);
                        LogUtil.writeLog("docker", "", "weaver-im-leveldb特殊处理2  " + XcShellUtils.doLinuxShellRemote2(ip, "mkdir -p " + leveldbInstallDir + "/db/leveldb"));
                        LogUtil.writeLog("docker", "", "weaver-im-leveldb特殊处理3  " + XcShellUtils.doLinuxShellRemote2(ip, "chmod -R +x " + leveldbInstallDir));
                    }
                }

            }

            // When only is set, skip is ignored. A service must match an only entry exactly: with
            // only=weaver-im, weaver-im-leveldb is skipped. Skipped services are marked success
            // without an info record, so they count as successes in the summary.
            String only = dockerConfig.getOnly();
            dockerInfo.setName(name);
            if (StringUtils.isNotEmpty(only)) {
                List<String> onlyServices = Arrays.asList(only.split(","));
                if (!onlyServices.contains(name)) {
                    LogUtil.writeLog("docker", "", "只打包" + only + "，跳过" + name);
                    dockerInfo.setSuccess(true);
                    dockerInfo.setReason("只打包" + only + "，跳过" + name);
                    continue;
                }
            } else {
                //整合-添加镜像跳过推送
                String skip = dockerConfig.getSkip();
                if (StringUtils.isNotEmpty(skip)) {
                    List<String> skipServices = Arrays.asList(skip.split(","));
                    if (skipServices.contains(name)) {
                        dockerInfo.setSuccess(true);
                        dockerInfo.setReason("跳过" + name);
                        LogUtil.writeLog("docker", "", "跳过" + name);
                        continue;
                    }
                }
            }

            String nameZip = name + ".tar";
            String dockerWorkDir = machineWorkDir + File.separator + name + "_docker";
            String serverPath = dockerWorkDir + File.separator + name;
            String serverPathZip = dockerWorkDir + File.separator + name + ".tar";
            String infoName = (name + ip + serverPackagePath).replace(".", "_").replace("/", "_");
            String serverPackagePathZip = "";
            // A name.tar pulled earlier is reused, and the build goes ahead without touching the
            // remote host.
            if (!new File(serverPathZip).exists()) {
                if (!XcShellUtils.isRemoteFileExist(ip, serverPackagePath)) {
                    LogUtil.writeLog("docker", "", ip + "上的" + serverPackagePath + "文件不存在");
                    dockerInfo.setSuccess(false);
                    dockerInfo.setReason(ip + "上的" + serverPackagePath + "文件不存在");
                    writeInfo(dockerInfo, infoName);
                    continue;
                } else {
                    if (PlatformConfigHelper.OnetoMany) {
                        String parentPath = monitorDir + "/package/xcDocker";
                        serverPackagePathZip = parentPath + "/" + name + ".tar";
                        XcShellUtils.doLinuxShellRemote(ip, "mkdir -p " + parentPath);
                        LogUtil.writeLog("docker", "", ip + "开始压缩文件" + name);
                        String par = new File(serverPackagePath).getParentFile().getAbsolutePath();
                        String serverName = new File(serverPackagePath).getName();
                        String exclude = "";
                        //未执行升级的服务  取status =0
                        List<ServerMachine> allServerMachines =
                                MicroServerManager.getInstance().queryAllServerByStatus(4);
                        if (CollectionUtils.isEmpty(allServerMachines)) {
                            allServerMachines = MicroServerManager.getInstance().queryAllServerByStatus(0);
                        }
                        List<String> exLsit = allServerMachines.stream().filter(s -> s.getMachineId().equals(machineId))
                                .map(s -> Paths.get(s.getInstallPath()).toString()).collect(Collectors.toList());
                        for (String insPath : exLsit) {
                            String e10ServerInstallPath = Paths.get(ServerNameUtil.getE10ServerInstallPath(insPath)).toString();
                            String replace = insPath.replace(e10ServerInstallPath, serverName);
                            if (!replace.contains(name) && replace.contains(serverName) && !replace.equals(serverName)) {
                                exclude += " --exclude=" + replace + " ";
                                if (PlatformConfigHelper.isNewDeployType()) {
                                    exclude += " --exclude=" + replace.replace(serverName, serverName + "/middleware/" + MiddlewareContext.getDomainDirFragment()).replace("//", "/");
                                }
                            }
                        }
                        exclude = exclude.replace("//", "/");
                        LogUtil.writeLog("docker", "", "exclude---" + exclude);
                        LogUtil.writeLog("docker", "", "allServerMachines---" + exLsit);
                        // The old remote tar is removed first, so a tar found afterwards can only
                        // come from this attempt.
                        if (serverPackagePathZip.contains("xcDocker")) {
                            XcShellUtils.doLinuxShellRemote(ip, "rm -f " + serverPackagePathZip);
                        }
                        //停服务
                        XcShellUtils.doLinuxShellRemote2(ip, installPath + "/script/stop.sh");
                        //添加excludeFile参数整合失效格式
                        if (!CollectionUtils.isEmpty(dockerConfig.getExcludeFile())) {
                            for (String exFile : dockerConfig.getExcludeFile()) {
                                exclude += " --exclude=ecology/" + exFile + " ";
                            }
                        }
                        exclude += "front".equals(name) ? "" : " --exclude=ecology/front ";//默认排除多余的前端包
                        if (!name.contains("weaver-im")) {
                            exclude = exclude.replace("ecology/weaver-im-leveldb-install/weaver-im/weaver-im-leveldb", "ecology/weaver-im-leveldb-install");
                        }
                        XcShellResult result;
                        //添加head 排除参数
                        if (dockerConfig.getExcludeHead()) {
                            //exclude参数放前面
                            String script = "front".equals(name) ? (
                                    !par.contains("versionupgrade/dockerserver") ?
                                            "cd " + parentPath + ";tar " + exclude + " -cvf front.tar -C " + par + "/front/nginx build" :
                                            "cd " + parentPath + ";tar " + exclude + " -cvf front.tar -C " + par + "/ecology/front/nginx build"
                            ) : "cd " + parentPath + ";tar " + exclude + " -cvf " + name + ".tar -C " + par + " " + serverName;
                            result = XcShellUtils.doLinuxShellRemote2(ip, script);
                        } else {
                            //exclude参数放后面
                            String script = "front".equals(name) ? (
                                    !par.contains("versionupgrade/dockerserver") ?
                                            "cd " + parentPath + ";tar -cvf front.tar -C " + par + "/front/nginx build" + exclude :
                                            "cd " + parentPath + ";tar -cvf front.tar -C " + par + "/ecology/front/nginx build" + exclude
                            ) : "cd " + parentPath + ";tar -cvf " + name + ".tar -C " + par + " " + serverName + exclude;
                            result = XcShellUtils.doLinuxShellRemote2(ip, script);
                        }
                        // tar may exit non-zero, for example when files change while it reads, and
                        // still leave an archive. Only a failed command with no remote tar counts
                        // as a failure.
                        if (!result.isSuccess() && !XcShellUtils.isRemoteFileExist(ip, serverPackagePathZip)) {
                            LogUtil.writeLog("docker", "", ip + "压缩文件失败!!!" + name);
                            dockerInfo.setReason(ip + "压缩文件失败!!!" + name);
                            dockerInfo.setSuccess(false);
                            writeInfo(dockerInfo, infoName);
                            continue;
                        }
                        LogUtil.writeLog("docker", "", ip + "压缩文件成功" + name);
                    } else {
                        // Archives the service directory next to itself as name.tar. The pull
                        // below fetches serverPackagePath + .tar, so the two match only when the
                        // package path's last element is name.
                        String parentPath = file.getParentFile().getAbsolutePath();
                        serverPackagePathZip = serverPackagePath + ".tar";
                        LogUtil.writeLog("docker", "", ip + "开始压缩文件" + name);
                        XcShellResult result = XcShellUtils.doLinuxShellRemote2(ip, "cd " + parentPath + ";tar " +
                                "-cvf "
                                + name + ".tar " + name);

                        if (!result.isSuccess()) {
                            LogUtil.writeLog("docker", "", ip + "压缩文件失败!!!" + name);
                            dockerInfo.setReason(ip + "压缩文件失败!!!" + name);
                            dockerInfo.setSuccess(false);
                            writeInfo(dockerInfo, infoName);
                            continue;
                        }
                        LogUtil.writeLog("docker", "", ip + "压缩文件成功" + name);
                    }
                    LogUtil.writeLog("docker", "", ip + "开始拉取文件" + serverPackagePathZip + "到--->" + dockerWorkDir);
                    XcShellResult fileFromRemote = XcShellUtils.getFileFromRemote(ip, serverPackagePathZip,
                            dockerWorkDir);
                    // As elsewhere, whether the pull succeeded is judged by the local file, not by
                    // the command result.
                    if (!XcUtils.fileExist(serverPathZip)) {
                        LogUtil.writeLog("docker", "", "从" + ip + "开始拉取文件失败" + fileFromRemote);
                        dockerInfo.setReason("从" + ip + "开始拉取文件失败" + fileFromRemote);
                        dockerInfo.setSuccess(false);
                        writeInfo(dockerInfo, infoName);
                        continue;
                    }
                    LogUtil.writeLog("docker", "", ip + "拉取文件成功" + serverPathZip);
                }
            }
            // The two gateways take their admin port from the server ports found earlier.
            // Integer.valueOf throws on a non-numeric port, and the per-machine catch in
            // generateDockerImage then ends this machine's loop. Other services read the port from
            // the mydomain domain under the staged service path.
            int adminPort;
            if ("weaver-gateway".equals(name)) {
                adminPort = Integer.valueOf(weaverGatewayPort);
            } else if ("weaver-open-gateway".equals(name)) {
                adminPort = Integer.valueOf(weaverOpenGatewayPort);
            } else {
                adminPort = MiddlewareContext.getAdminPort(serverPath + "/aas/domains/mydomain");
            }
            LogUtil.writeLog("docker", "", ip + "---e10InstallPath=" + e10InstallPath);
            LogUtil.writeLog("docker", "", ip + "---serverPkgName=" + name);
            LogUtil.writeLog("docker", "", ip + "---nacosIp=" + finalNacosIp);
            LogUtil.writeLog("docker", "", ip + "---nacosPort=" + finalNacosPort);
            LogUtil.writeLog("docker", "", ip + "---weaverGatewayPort=" + weaverGatewayPort);
            LogUtil.writeLog("docker", "", ip + "---weaverOpenGatewayPort=" + weaverOpenGatewayPort);
            LogUtil.writeLog("docker", "", ip + "---adminPort=" + adminPort);
            e10InstallPath = Paths.get(e10InstallPath).toString();
            //拷贝文件
            copyImageFiles(name, dockerWorkDir);
            //根据替换run.sh
            String runsh = MiddlewareContext.getDockerRunShTemplate(name);
            String dockerFile = MiddlewareContext.getDockerFileTemplate(name, dockerConfig.getSpecialImage());
            LogUtil.writeLog("docker", "", "读取run.sh完毕");
            // Literal placeholder replacement. For example, ${adminPort} with port 8080 becomes
            // 8080. Placeholders that the template does not contain are simply not changed.
            // ${serverIp} is filled only in run.sh, not in dataDockerfile.
            String runshNew = runsh.replace("${e10InstallPath}", e10InstallPath)
                    .replace("${serverPkgName}", name)
                    .replace("${emonitorPath}", AnsibleConfig.E_MONITOR_ROOT_PATH)
                    .replace("${serverIp}", ip)
                    .replace("${nacosIp}", finalNacosIp)
                    .replace("${nacosPort}", finalNacosPort)
                    .replace("${adminPort}", adminPort + "");
            try {
                String runShFilePath = dockerWorkDir + File.separator + "run.sh";
                XcUtils.writeContent2File(runShFilePath, runshNew);
                XcShellUtils.doLinuxShellLocal("chmod -R 777 " + runShFilePath);
            } catch (IOException e) {
                LogUtil.writeLog("docker", "", dockerWorkDir + "写出run.sh失败" + e.getMessage());
                dockerInfo.setSuccess(false);
                dockerInfo.setReason(dockerWorkDir + "写出run.sh失败" + e.getMessage());
                writeInfo(dockerInfo, infoName);
                continue;
            }
            String dataDockerfileNew = dockerFile.replace("${e10InstallPath}", e10InstallPath)
                    .replace("${serverPkgName}", name)
                    .replace("${emonitorPath}", AnsibleConfig.E_MONITOR_ROOT_PATH)
                    .replace("${nacosIp}", finalNacosIp)
                    .replace("${nacosPort}", finalNacosPort)
                    .replace("${adminPort}", adminPort + "");
            try {
                XcUtils.writeContent2File(dockerWorkDir + File.separator + "dataDockerfile", dataDockerfileNew);
            } catch (IOException e) {
                LogUtil.writeLog("docker", "", dockerWorkDir + "写出dataDockerfile失败" + e.getMessage());
                dockerInfo.setSuccess(false);
                dockerInfo.setReason(dockerWorkDir + "写出dataDockerfile失败" + e.getMessage());
                writeInfo(dockerInfo, infoName);
                continue;
            }
            LogUtil.writeLog("docker", "", "写出run.sh完毕");
            //检查镜像是否有基础镜像，没有就导入
            if (!checkAndLoad(dockerConfig, dockerInfo, dockerWorkDir, infoName)) continue;
            String version = dockerConfig.getVersion();
            LogUtil.writeLog("docker", "", "镜像版本" + version);
            //生成镜像并push
            String cmd = "";
            // Only the OnetoMany layout renames the tar: front to front.tar and the rest to
            // e10-server0.tar. The other layout keeps name.tar.
            if (PlatformConfigHelper.OnetoMany) {
                File tarFile = new File(serverPathZip);
                if ("front".equals(name)) {
                    tarFile.renameTo(new File(dockerWorkDir + File.separator + "front.tar"));
                } else {
                    tarFile.renameTo(new File(dockerWorkDir + File.separator + "e10-server0.tar"));
                }
            }
            // Unlike makeAndPushImages, buildx here is used for every service when enabled,
            // including front and weaver-im.
            if (dockerConfig.isPush()) {
                if (dockerConfig.isBuildx()) {
                    cmd = "cd " + dockerWorkDir + ";docker buildx build " +
                            "--platform linux/amd64,linux/arm64 " +
                            "-t " + shellQuote(dockerConfig.getUrl() + "/" + name + ":" + version) + " -f dataDockerfile . --push";
                } else {
                    cmd = "cd " + dockerWorkDir + ";docker build -t " + shellQuote(dockerConfig.getUrl() + "/" + name + ":" + version) + " -f dataDockerfile .";
                }
            } else {
                cmd = "cd " + dockerWorkDir + ";docker build -t " + shellQuote(name + ":" + version) + " -f dataDockerfile .";
            }
            LogUtil.writeLog("docker", "", "开始生成镜像" + cmd);
            //生成镜像使用root权限执行
            XcShellResult result = XcShellUtils.doLinuxShell_Root(cmd);
            if (!result.isSuccess()) {
                dockerInfo.setSuccess(false);
                dockerInfo.setReason("生成镜像失败(" + cmd + ")" + result.getResult());
                LogUtil.writeLog("docker", "", dockerWorkDir + "生成镜像失败" + result.getResult());
                writeInfo(dockerInfo, infoName);

            } else {
                LogUtil.writeLog("docker", "", name + "生成镜像成功" + result.getResult());
                if (dockerConfig.isPush()) {
                    //buildx构建时已推送
                    if (dockerConfig.isBuildx()) {
                        dockerInfo.setSuccess(true);
                        dockerInfo.setReason("buildx构建推送镜像成功" + result.getResult());
                        LogUtil.writeLog("docker", "", "buildx构建推送镜像成功" + result.getResult());
                        writeInfo(dockerInfo, infoName);
                    } else {
                        String imageName = dockerConfig.getUrl() + "/" + name + ":" + dockerConfig.getVersion();
                        String pushCmd = "docker push " + shellQuote(imageName);
                        LogUtil.writeLog("docker", "", name + "生成镜像成功, 开始推送镜像" + pushCmd);
                        result = XcShellUtils.doLinuxShell_Root(pushCmd);
                        if (!result.isSuccess()) {
                            dockerInfo.setSuccess(false);
                            dockerInfo.setReason(pushCmd + "推送镜像失败" + result.getResult());
                            LogUtil.writeLog("docker", "", pushCmd + "推送镜像失败" + result.getResult());
                            writeInfo(dockerInfo, infoName);
                        } else {
                            LogUtil.writeLog("docker", "", pushCmd + "镜像推送成功");
                            dockerInfo.setSuccess(true);
                            dockerInfo.setImagePath(pushCmd);
                            writeInfo(dockerInfo, infoName);
                            String[] split = name.split("-");
                            if (split.length >= 2 && split[0].length() >= 2 && !split[0].contains("/"))
                                XcShellUtils.doLinuxShell("cd " + dockerWorkDir + ";rm -rf  " + split[0] + "* e-monitor" +
                                        "-robot.tar");
                            //是否删除本地镜像
                            if (dockerConfig.getDelImage()) {
                                XcShellResult removeResult = XcShellUtils.doLinuxShell_Root("docker rmi " + shellQuote(imageName));
                                LogUtil.writeLog("docker", "", "删除镜像" + imageName + "，节省磁盘" + removeResult.getResult());
                            }
                        }
                    }

                } else {
                    LogUtil.writeLog("docker", "", name + "生成镜像成功, 开始导出镜像");
                    String resultPath = dockerWorkDir + "/result";
                    new File(resultPath).mkdirs();
                    //镜像名
                    String tarName = dockerConfig.getImageCompress() ? name + ".tar.xz" : name + ".tar";
                    //判断是否进行包体压缩
                    if (dockerConfig.getImageCompress()) {
                        // The compressed form pipes docker save into xz with 8 threads and writes
                        // name.tar.xz.
                        result = XcShellUtils.doLinuxShell("cd " + resultPath + ";docker save " + shellQuote(name + ":" + dockerConfig.getVersion()) + " | xz -T 8 > " + name + ".tar.xz");
                    } else {
                        result = XcShellUtils.doLinuxShell_Root("cd " + resultPath + ";docker save -o " + name + ".tar" + "  " + shellQuote(name + ":" + dockerConfig.getVersion()));
                    }
                    if (!result.isSuccess()) {
                        dockerInfo.setSuccess(false);
                        dockerInfo.setReason(dockerWorkDir + "导出镜像失败" + result.getResult());
                        LogUtil.writeLog("docker", "", dockerWorkDir + "导出镜像失败" + result.getResult());
                        writeInfo(dockerInfo, infoName);

                    } else {
                        String tarPath = resultPath + File.separator + tarName;
                        if (!XcUtils.fileExist(tarPath)) {
                            LogUtil.writeLog("docker", "", tarPath + "镜像生成失败");
                            dockerInfo.setSuccess(false);
                            dockerInfo.setReason(dockerWorkDir + "导出镜像失败" + result.getResult());
                        } else {
                            LogUtil.writeLog("docker", "", tarPath + "镜像生成成功");
                            // Each successful image moves to the shared resultDir, and imagePath
                            // records where it ended up.
                            XcUtils.moveFile(tarPath, resultDir);
                            dockerInfo.setSuccess(true);
                            dockerInfo.setImagePath(resultDir + File.separator + tarName);
                            //删除多余tar包
                            String[] split = name.split("-");
                            if (split.length >= 2 && split[0].length() >= 2 && !split[0].contains("/")) {
                                XcShellUtils.doLinuxShell("cd " + dockerWorkDir + ";rm -rf  " + split[0] + "* e-monitor" +
                                        "-robot.tar");
                            }
                        }
                        writeInfo(dockerInfo, infoName);
                    }
                }
            }
        }

        return true;
    }

    /**
     * Collects the files each build directory needs: the comma-separated extra names from the file
     * setting, resolved under XC_DOCKER; the middleware conf, Dockerfile and run.sh templates for
     * this name; filebeat.yml; the IM config files; and, depending on architecture, a JDK for
     * gateways or nginx for front. An arch output matching neither x86_64 nor aarch64 adds no JDK
     * or nginx.
     */
    private void copyImageFiles(String name, String dockerWorkDir) {
        List<String> fileList = new ArrayList<>();
        if (StringUtils.isNotBlank(dockerConfig.getFile())) {
            String[] split = dockerConfig.getFile().split(",");
            for (String s : split) {
                fileList.add(XC_DOCKER + s);
            }
        }
        fileList.addAll(Arrays.asList(MiddlewareContext.getDockerE10MicroPath(name),
                MiddlewareContext.getDockerFilePath(name), MiddlewareContext.getDockerRunShPath(name),
                filebeat_yml));
        if ("weaver-im".equals(name)) {
            fileList.add(XC_DOCKER + File.separator + "weaver-im" + File.separator + "weaver-im.conf");
            fileList.add(XC_DOCKER + File.separator + "weaver-im" + File.separator + "im.conf");
        }
        if ("weaver-im-leveldb".equals(name)) {
            fileList.add(XC_DOCKER + File.separator + "weaver-im-leveldb" + File.separator + "weaver-im-leveldb.conf");
        }
        String arch = XcShellUtils.doLinuxShellLocal("arch");
        // contains matches both weaver-gateway and weaver-open-gateway.
        if (name.contains("gateway")) {
            if (arch.contains("x86_64")) {
                fileList.add(XC_DOCKER + File.separator + "jdk-8u201-linux-x64.tar.gz");
            } else if (arch.contains("aarch64")) {
                fileList.add(XC_DOCKER + File.separator + "jdk-8u412-linux-aarch64.tar.gz");
            }
        }
        if (name.contains("front")) {
            if (arch.contains("x86_64")) {
                fileList.add(XC_DOCKER + File.separator + "nginx-x64.tar.gz");
            } else if (arch.contains("aarch64")) {
                fileList.add(XC_DOCKER + File.separator + "nginx-aarch64.tar.gz");
            }
        }
        for (String f : fileList) {
            XcUtils.copyFile(f, dockerWorkDir);
        }
        LogUtil.writeLog("docker", "", "拷贝完毕");
    }

    /**
     * For each images key missing from the lowercased docker images listing, it loads the first
     * BASE_IMAGE_LIST file whose name contains the key, then lists again. With jdk,nginx and only
     * jdk present, the nginx file is loaded. findFirst().get() throws NoSuchElementException when
     * no file matches. An empty key is contained in any listing, so it never triggers a load.
     */
    private boolean checkAndLoad(DockerConfig dockerConfig, DockerInfo dockerInfo, String dockerWorkDir,
                                 String infoName) {
        String imagesText = XcShellUtils.doLinuxShell_Root("docker images").getResult().toLowerCase();
        String images = dockerConfig.getImages();
        String[] imageList = images.split(",");
        for (String image : imageList) {
            if (!imagesText.contains(image)) {
                File imageFile = Arrays.stream(BASE_IMAGE_LIST).filter(f -> f.getName().toLowerCase().contains(image)).findFirst().get();
                String base_image = imageFile.getName();
                String cmd = "cd " + XC_DOCKER + ";docker load -i " + base_image;
                XcShellResult loadResult = XcShellUtils.doLinuxShell_Root(cmd);
                imagesText = XcShellUtils.doLinuxShell_Root("docker images").getResult().toLowerCase();
                // Success means the key shows up in a fresh listing; the result of docker load
                // itself is only used in the message.
                if (!imagesText.contains(image)) {
                    String msg = dockerWorkDir + "基础镜像" + base_image + "导入失败" + loadResult.getResult();
                    LogUtil.writeLog("docker", "", msg);
                    dockerInfo.setSuccess(false);
                    dockerInfo.setReason(dockerWorkDir + msg);
                    writeInfo(dockerInfo, infoName);
                    return false;
                }
            }
        }
        return true;
    }


    /**
     * docker image prune -f removes dangling images only; the result is just logged.
     */
    public void xcClearnImages() {
        String deleteDanglingImage = "docker image prune -f";
        XcShellResult result = XcShellUtils.doLinuxShell(deleteDanglingImage);
        if (!result.isSuccess()) {
            LogUtil.writeLog("docker", "", "清理本地镜像失败" + result.getResult());
        } else {
            LogUtil.writeLog("docker", "", "清理本地镜像成功" + result.getResult());
        }
    }


    /**
     * Clears the build cache with docker builder prune -f. name is used only in the log message.
     */
    public void xcClearnBuilder(String name) {
        String deleteDanglingImage = "docker builder prune -f";
        XcShellResult result = XcShellUtils.doLinuxShell(deleteDanglingImage);
        if (!result.isSuccess()) {
            LogUtil.writeLog("docker", "", name + "服务镜像推送后清理构建缓存失败" + result.getResult());
        } else {
            LogUtil.writeLog("docker", "", name + "服务镜像推送后清理构建缓存成功" + result.getResult());
        }
    }

    /**
     * A new Setting is built on every call, so the value always reflects the file. A missing key
     * returns null.
     */
    public String xcGetTag(String imageName) {
        Setting setting = new Setting(IMAGE_TAGS_PATH);
        String tag = setting.get(imageName);
        return tag;
    }

    /**
     * Setting.store writes every entry back to the same file, so tags for other services are kept.
     */
    public void xcSetTag(String imageName, String value) {
        Setting setting = new Setting(IMAGE_TAGS_PATH);
        setting.set(imageName, value);
        setting.store(IMAGE_TAGS_PATH);
    }

    /**
     * Uses the server name instead of the directory name, and fills only ${serverPkgName}.
     * weaver-intunifyauth-backserver becomes weaver-intunifyauth-backserver-service, while names
     * that already contain service stay unchanged. A write error is only logged.
     */
    public void changeDataDockerfile(UpServerInfo serverInfo, String dockerWorkDir) {
        String name = serverInfo.getServerName();
        String dockerFile = MiddlewareContext.getDockerFileTemplate(name, dockerConfig.getSpecialImage());

        if (name.contains("weaver-intunifyauth-backserver") && !name.contains("service"))
            name = "weaver-intunifyauth-backserver-service";
        String dataDockerfileNew = dockerFile.replace("${serverPkgName}", name);
        try {
            XcUtils.writeContent2File(dockerWorkDir + File.separator + "dataDockerfile", dataDockerfileNew);
        } catch (IOException e) {
            LogUtil.writeLog("docker", "", dockerWorkDir + "写出dataDockerfile失败" + e.getMessage());
        }
    }

    /**
     * Builds monitorDir/package/xcDocker for each known machine, but checks and empties that path
     * on the local filesystem only. FileUtil.clean deletes the contents and keeps the directory.
     */
    public void xcCleanPackage() {
        List<MachineInfo> machineInfos = MachineInfoManager.getInstance().getMachineInfos();
        for (MachineInfo machineInfo : machineInfos) {
            String ip = machineInfo.getIp();
            String monitorDir = machineInfo.getMonitorDir();
            String packagePath = monitorDir + File.separator + "package/xcDocker";
            File PackageDir = new File(packagePath);
            if (PackageDir.exists()) {
                FileUtil.clean(packagePath);
                LogUtil.writeLog("docker", "", ip + "清空压缩包目录xcDocker" + packagePath);
            }
        }
    }

    /**
     * Reuses an existing robot tar in XC_DOCKER. Otherwise it needs at least two machines, copies
     * the monitor directory of the first machine not named as the platform master node into
     * workDir, removes package and the middleware package, and tars the e-monitor-robot tree into
     * XC_DOCKER. findFirst().get() throws if every machine carries the master name.
     */
    public boolean generateEmonitorRobotZip() {

        //判断是否已经有了包就不再执行
        if (new File(emonitorRobot).exists()) {
            LogUtil.writeLog("docker", "", "，无需重复压缩，已存在" + emonitorRobot);
            return true;
        }


        List<MachineInfo> machineInfos = MachineInfoManager.getInstance().getMachineInfos();
        if (CollectionUtils.isEmpty(machineInfos) || machineInfos.size() == 1) {
            LogUtil.writeLog("docker", "", "没有可用的代理节点");
            return false;
        }
        MachineInfo machineInfo =
                machineInfos.stream().filter(m -> !"运维平台主节点".equals(m.getMachineName())).findFirst().get();
        // The steps that follow assume the copied directory arrives as workDir/e-monitor-robot.
        XcShellUtils.getFileFromRemote(machineInfo.getIp(), machineInfo.getMonitorDir(), workDir);

        // 删除排除文件
        for (String aPackage : Arrays.asList("package", MiddlewareContext.getMiddlewarePkgName())) {
            String pathname = workDir + File.separator + "e-monitor-robot" + File.separator + aPackage;
            if (new File(pathname).exists()) {
                XcUtils.deleteFile(pathname);
            }
        }

        String tarOutput = XcShellUtils.doLinuxShellLocal("cd " + workDir + ";tar -cvf e-monitor-robot.tar e-monitor-robot");
        if (new File(workDir + File.separator + "e-monitor-robot.tar").exists()) {
            LogUtil.writeLog("docker", "", "拉取代理成功");
            // The rename's return value is not used; whether the target file exists decides the
            // result.
            new File(workDir + "/e-monitor-robot.tar").renameTo(new File(emonitorRobot));
            if (!new File(emonitorRobot).exists()) {
                LogUtil.writeLog("docker", "", emonitorRobot + "没有代理节点包");
                return false;
            }
            return true;
        } else {
            LogUtil.writeLog("docker", "", "拉取代理失败" + tarOutput);
            return false;
        }
    }

    /**
     * Builds workDir/emonitorAndMid.tar from a fresh unzip of e-monitor.zip, overlaid with the
     * live app.properties, package/config, spring config and web.xml, plus the monitor middleware
     * directory. It then unpacks that tar in workDir, resets the log directory, sets three
     * properties and packs it again without the old logs. Finally it writes emonitor.info.
     * excludeHead is read from the static dockerConfig.
     */
    public void generateEmonitorZip() {
        //workdir中已经存在了就删除
        String emonitorAndMid = workDir + "emonitorAndMid.tar";
        String emonitorAndMid_bak = emonitorAndMid + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        String eMonitorRootPath = AnsibleConfig.E_MONITOR_ROOT_PATH;
        String monitorMidRootPath = PlatformConfigHelper.monitorMidPath;
        String eMonitorName = Paths.get(eMonitorRootPath).getFileName().toString();
        String monitorMidName = Paths.get(monitorMidRootPath).getFileName().toString();
        String par = Paths.get(eMonitorRootPath).getParent().toString();
        String e_monitor_workdir = par + "/e_monitor_workdir";
        File file = new File(emonitorAndMid);
        // Any tar left from a previous run is deleted before packing.
        if (file.exists()) {
            LogUtil.writeLog("docker", "", "备份原先运维平台tar包");
            file.delete();
        }

        String e_monitor_zip = par + "/e-monitor.zip";
        // Without e-monitor.zip next to the monitor root, the method returns without packing and
        // without writing emonitor.info.
        if (!new File(e_monitor_zip).exists()) {
            LogUtil.writeLog("docker", "", e_monitor_zip + "未找到原始包");
            return;
        }
        // The unzip target is recreated empty each time, so leftovers from earlier runs do not
        // leak into the package.
        XcUtils.deleteFile(e_monitor_workdir);
        new File(e_monitor_workdir).mkdirs();
        XcShellUtils.doLinuxShellLocal("cd " + par + ";unzip e-monitor.zip -d " + e_monitor_workdir);
        //app.properties
        //package/config
        //app/WEB-INF/classes/spring
        XcUtils.copyFile(eMonitorRootPath + "/app.properties", e_monitor_workdir + "/e-monitor");
        XcUtils.copyFile(eMonitorRootPath + "/package/config", e_monitor_workdir + "/e-monitor/package");
        XcUtils.copyFile(eMonitorRootPath + "/app/WEB-INF/classes/spring", e_monitor_workdir + "/e-monitor/app/WEB-INF/classes/");
        XcUtils.copyFile(eMonitorRootPath + "/app/WEB-INF/web.xml", e_monitor_workdir + "/e-monitor/app/WEB-INF/");


        // Each entry becomes --exclude=entry. The last entry turns the absolute log path into one
        // relative to the middleware name: a log path /opt/mid/logs with middleware name mid gives
        // mid/logs.
        String exclude =
                Arrays.asList(eMonitorName + "/package", eMonitorName + "/docker", eMonitorName + "/transfer*",
                        eMonitorName + "/ecology", eMonitorName + "/app/upgradeCenter",
                        eMonitorName + "/docker/emonitorAndMid.tar",
                        eMonitorName + "/db/monitordb.mv.db.bak", MiddlewareContext.getMonitorLogPath().substring(MiddlewareContext.getMonitorLogPath().indexOf(monitorMidName)))
                        .stream().map(s -> " --exclude="+s).collect(Collectors.joining());
        String script =
                "cd " + par + ";tar -cvf emonitorAndMid.tar -C " + e_monitor_workdir + " " + eMonitorName + " " +
                        (StringUtils.isEmpty(monitorMidRootPath) ? "" : " -C " + par + " " + monitorMidName + " ") +
                        exclude + ";mv emonitorAndMid.tar " + workDir;
        // As in makeImages, excludeHead only moves the --exclude options in front of -cvf.
        if (dockerConfig.getExcludeHead()) {
            //exclude参数放前面
            script = "cd " + par + ";tar "+exclude+" -cvf emonitorAndMid.tar -C " + e_monitor_workdir + " " + eMonitorName + " " + (StringUtils.isEmpty(monitorMidRootPath)?"":" -C " + par + " " + monitorMidName + " ") + ";mv emonitorAndMid.tar " + workDir;
        } else {
            script = "cd " + par + ";tar -cvf emonitorAndMid.tar -C " + e_monitor_workdir + " " + eMonitorName + " " + (StringUtils.isEmpty(monitorMidRootPath)?"":" -C " + par + " " + monitorMidName + " ") + exclude + ";mv emonitorAndMid.tar " + workDir;
        }
        //排除运维平台相关目录
        LogUtil.writeLog("docker", "", "开始打包运维平台使用的中间件及其本身" + script);
        XcShellUtils.doLinuxShellLocal(script);
        if (new File(workDir + "/emonitorAndMid.tar").exists()) {
            LogUtil.writeLog("docker", "", "打包运维平台使用的中间件及其本身完毕,开始写出信息");
            XcShellUtils.doLinuxShellLocal("cd " + workDir + ";tar -xvf emonitorAndMid.tar");
            // Maps the middleware log path into the unpacked copy by replacing the middleware root
            // with the middleware name. Any doubled slashes this creates do not affect the shell.
            String logPath = workDir + "/" + MiddlewareContext.getMonitorLogPath().replace(PlatformConfigHelper.monitorMidPath, "/" + monitorMidName + "/");
            // Existing logs move into bak and an empty server.log is created, so the package
            // starts with no logs. The re-pack below excludes bak.
            XcShellUtils.doLinuxShellLocal("mkdir -p " + logPath + ";cd " + logPath + ";mkdir bak;mv ./* bak;touch " +
                    "server.log");
            // These values are written only into the packaged copy of systemSetting.properties,
            // not into the running instance.
            Map<String, String> updateParam = new HashMap<>();
            updateParam.put("machine.check", "0");
            updateParam.put("allow-scanning-into-storage", "1");
            updateParam.put("allow-scanning-into-install-storage", "1");
            PropUtil.putSafeProperties(workDir + "/" + eMonitorName + "/app/config/systemSetting.properties"
                    , updateParam);
            // Overwrites emonitorAndMid.tar in workDir with the edited tree.
            if (dockerConfig.getExcludeHead()) {
                XcShellUtils.doLinuxShellLocal("cd " + workDir + ";tar --exclude=" + MiddlewareContext.getMonitorLogPath().replace(PlatformConfigHelper.monitorMidPath, monitorMidName) + "/bak" + " -cvf  emonitorAndMid.tar " + eMonitorName + " " + monitorMidName);
            } else {
                XcShellUtils.doLinuxShellLocal("cd " + workDir + ";tar -cvf  emonitorAndMid.tar " + eMonitorName + " " + monitorMidName + " --exclude=" + MiddlewareContext.getMonitorLogPath().replace(PlatformConfigHelper.monitorMidPath, monitorMidName) + "/bak");
            }

        } else {
            LogUtil.writeLog("docker", "", "打包运维平台使用的中间件及其本身失败--->" + script);
        }

        // The info file is written even when packing failed; only its own write error returns
        // early.
        try {
            XcUtils.writeContent2File(workDir + "emonitor.info",
                    JSONUtil.toJsonPrettyStr(new EmonitorInfo(eMonitorRootPath, monitorMidRootPath)));
        } catch (IOException e) {
            LogUtil.writeLog("docker", "",
                    "打包运维平台使用的中间件及其本身完毕，写出信息失败" + XcUtils.getExceptionString(e));
            return;
        }
        LogUtil.writeLog("docker", "", "打包运维平台使用的中间件及其本身完毕，写出信息成功");
    }

    /**
     * 生成服务信息方便其他脚本引用
     */
    public void generateServiceInfo() {
        // The first half of the UNION ALL gives one row per E10_MICRO service that has merge
        // modules, with modules being a comma-joined list of service_include values. The second
        // half gives every E10_MICRO service whose name starts with weaver, with its own name as
        // the only module. A weaver service that has modules therefore appears twice. The rows go
        // to workDir/server.info, and then getServiceMapping writes server2.info.
        try {
            JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
            final String sql = "SELECT " +
                    " product_name, " +
                    " server_name, " +
                    " ip, " +
                    " server_port, " +
                    " install_path, " +
                    " modules " +
                    " FROM " +
                    " ( " +
                    " SELECT " +
                    "  sm.server_name, " +
                    "  sm.product_name, " +
                    "  sm.install_path, " +
                    "  mi.ip, " +
                    "  sm.server_port, " +
                    "  group_concat( mm.service_include ) AS modules  " +
                    "  FROM " +
                    "  server_machine sm " +
                    " JOIN merge_module mm " +
                    " JOIN machine_info mi " +
                    " WHERE " +
                    "  sm.server_type = 'E10_MICRO'   " +
                    " AND sm.deleted = 0   " +
                    " AND mm.deleted = 0  " +
                    " AND mm.module_name = sm.server_name   " +
                    " AND sm.machine_id = mi.id  " +
                    "  GROUP BY " +
                    "  sm.server_name,sm.product_name,sm.install_path,mi.ip,sm.server_port UNION ALL " +
                    " SELECT " +
                    "  sm.server_name, " +
                    "  sm.product_name, " +
                    "  sm.install_path, " +
                    "  mi.ip, " +
                    "  sm.server_port, " +
                    "  sm.server_name AS modules  " +
                    "  FROM " +
                    "  server_machine sm  " +
                    " LEFT JOIN machine_info mi ON sm.machine_id = mi.id" +
                    "  WHERE " +
                    "  sm.server_type = 'E10_MICRO'   " +
                    " AND sm.deleted = 0   " +
                    " AND sm.machine_id = mi.id " +
                    " AND sm.server_name LIKE 'weaver%' " +
                    "  ) t ";
            String taskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
            List<Map<String, Object>> maps = jdbcTemplate.queryForList(sql);
            ArrayList<LinkedHashMap<String, Object>> result = new ArrayList<>();
            for (Map<String, Object> map : maps) {
                // String.valueOf turns a missing column into the text null instead of failing.
                String server_name = String.valueOf(map.get("server_name"));
                String product_name = String.valueOf(map.get("product_name"));
                String install_path = String.valueOf(map.get("install_path"));
                String ip = String.valueOf(map.get("ip"));
                String server_port = String.valueOf(map.get("server_port"));
                String modules = String.valueOf(map.get("modules"));

                LinkedHashMap<String, Object> serverInfo = new LinkedHashMap<>();
                serverInfo.put("serverName", server_name);
                serverInfo.put("productName", product_name);
                // warName is the last element of the install path, and serverList splits modules
                // on commas, so a,b becomes two entries.
                serverInfo.put("warName", Paths.get(install_path).getFileName().toString());
                serverInfo.put("ip", ip);
                serverInfo.put("serverPort", server_port);
                serverInfo.put("serverList", Arrays.asList(modules.split(",")));
                result.add(serverInfo);
            }
            XcUtils.writeContent2File(workDir + "server.info", JSONUtil.toJsonPrettyStr(result));

            getServiceMapping();

        } catch (IOException e) {
            LogUtil.writeLog("docker", "", "导出服务信息失败" + XcUtils.getExceptionString(e));
        }

    }

    /**
     * 生成server2.info服务映射文件
     */
    public void getServiceMapping() {
        // Writes workDir/server2.info with one entry per server_machine row. A row is left out
        // when a MicroServerDetail exists with a groupName other than 0, or when its install task
        // is missing or in status 0 or 5. serverList holds the task's merge modules for that
        // server, or only the server name when there are none. The IP is looked up before the skip
        // checks.
        try {
            ArrayList<LinkedHashMap<String, Object>> result = new ArrayList<>();
            LinkedHashMap<String, Object> serverInfo = new LinkedHashMap<>();
            List<Map<String, Object>> maps = ServerMachineManager.getInstance().getServerMachineList();
            // An empty result returns early, and any older server2.info is left as it was.
            if (ObjectUtils.isEmpty(maps)) {
                LogUtil.writeLog("docker", "", "docker2 没有查到服务map");
                return;
            }
            for (Map<String, Object> map : maps) {
                LinkedHashMap<String, Object> serverEntry = new LinkedHashMap<>();
                String server_name = (String) map.get("server_name");
                String product_name = (String) map.get("product_name");
                String taskId = (String) map.get("task_id");
                String install_path = (String) map.get("install_path");
                String serverPort = (String) map.get("server_port");
                String machineId = (String) map.get("machine_id");
                serverEntry.put("serverName", server_name);
                serverEntry.put("productName", product_name);
                serverEntry.put("warName", Paths.get(install_path).getFileName().toString());
                serverEntry.put("ip", MachineInfoManager.getInstance().getMachineInfoById(machineId).getIp());
                serverEntry.put("serverPort", serverPort);
                ArrayList<String> modules = new ArrayList<>();
                MicroServerDetailService detailService = new MicroServerDetailServiceImpl();
                MicroServerDetail detail = detailService.selectByServerId(machineId);
                //处理老的平台整合节点信息，默认groupname为0
                if (detail != null && !"0".equals(detail.getGroupName())) {
                    continue;
                }
                ServerInstallTask serverInstallTask =
                        ServerInstallTaskManager.getInstance().queryByTid(taskId);
                if (serverInstallTask == null || serverInstallTask.getStatus() == 0 || serverInstallTask.getStatus() == 5) {
                    continue;
                } else {
                    List<MergeModule> mergeModuleList =
                            MergeModuleManager.getInstance().queryByServiceName(taskId, server_name);
                    //无合并模块补充唯一服务
                    if (ObjectUtils.isEmpty(mergeModuleList)) {
                        modules.add(server_name);
                    } else {
                        for (MergeModule mergeModule : mergeModuleList) {
                            modules.add(mergeModule.getServiceInclude());
                        }
                    }
                    serverEntry.put("serverList", modules);
                    result.add(serverEntry);
                }
            }
            XcUtils.writeContent2File(workDir + "server2.info", JSONUtil.toJsonPrettyStr(result));
        } catch (IOException e) {
            LogUtil.writeLog("docker", "", "导出服务信息2失败" + XcUtils.getExceptionString(e));
        }
    }

    @Data
    class ServerInfo {
        private String serverName;
        private String productName;
        private String ip;
        private String serverPort;
        private List<String> serverList;

        public ServerInfo() {
        }
    }

    /**
     * Outcome record for one service. It is serialized with JSONUtil into the info files and
     * result.info, and read back by getServerMachines. success, ip and E10InstallPath together
     * decide whether a later batch skips the service.
     */
    @Data
    class DockerInfo {

        private String ip;
        private boolean success;
        private String name;
        private String reason;
        private String E10InstallPath;
        private String imagePath;

        public DockerInfo() {
        }
    }

    /**
     * Records the monitor root and the middleware path. generateEmonitorZip serializes it to
     * emonitor.info.
     */
    @Data
    class EmonitorInfo {
        private String EmonitorPath;
        private String MidPath;

        public EmonitorInfo(String emonitorPath, String midPath) {
            EmonitorPath = emonitorPath;
            MidPath = midPath;
        }

    }
}
