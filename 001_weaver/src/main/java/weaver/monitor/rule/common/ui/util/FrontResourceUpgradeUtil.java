/*
 * Marks the resources of upgraded front-end modules as deleted, rebuilds the merge manifests and
 * builds merged resource packs, then copies every written file to each front node.
 * updateConfigFileAfterUpgrade runs the soft delete first, which also bumps the update time of
 * affected pages, then writes the top-level manifest.json, then one manifest.json per page in a
 * directory named by the MD5 of the page URL. handleCompressFrontResource joins listed files into
 * one pack file, and handleGetFileSizeBatch reports file sizes. All writes go through
 * handleWriteFile, and isWithin rejects request paths whose normalized absolute form leaves the
 * given base directory.
 */
package weaver.monitor.rule.common.ui.util;

import cn.hutool.core.io.FileUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.util.CollectionUtils;

import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.commondetect.constant.ConfigPath;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.FrontResource;
import weaver.monitor.rule.common.entity.FrontResourcePageList;
import weaver.monitor.rule.common.service.FrontResourcePageListService;
import weaver.monitor.rule.common.service.FrontResourceService;
import weaver.monitor.rule.common.ui.bean.FrontInfo;
import weaver.monitor.rule.common.ui.vo.FrontResourceCompressConfig;
import weaver.monitor.util.ContainerUtil;
import weaver.monitor.util.SpringContextUtil;

public class FrontResourceUpgradeUtil {

    private static final FrontResourceService frontResourceService = SpringContextUtil.getBean(FrontResourceService.class);

    protected static final Logger logger = Logger.getLogger(FrontResourceUpgradeUtil.class);
    private static final FrontResourcePageListService frontResourcePageListService = SpringContextUtil.getBean(FrontResourcePageListService.class);
    private static final String LOCAL_MERGE_RESOURCE_PATH = ConfigPath.DOCKER_SERVER_PATH + File.separator
            + "front" + File.separator + "nginx" + File.separator + "build" + File.separator + ".merge-dist";


    // 升级后更新配置文件
    public static void updateConfigFileAfterUpgrade(List<String> frontModuleList) {
        // Order matters: both manifests read DELETE_TYPE and UPDATE_TIME, so the soft delete must
        // land first. Any exception is only logged, and a failure in one step skips the steps
        // after it.
        try {
            processModuleRelatedData(frontModuleList);
            updatePageConfigFile();
            updatePageResourceConfigFile();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }


    /**
     * 处理模块相关数据，包括更新资源删除状态和页面资源列表更新时间
     *
     * @param resourceModules 资源模块列表
     */
    public static void processModuleRelatedData(List<String> resourceModules) {
        // Page URLs are collected before the soft delete below, because the query keeps only
        // DELETE_TYPE 0 rows and would match nothing once those rows are marked 1.
        List<String> pageUrls = frontResourceService.list((Wrapper<FrontResource>) new QueryWrapper<FrontResource>()
                        .select("DISTINCT PAGE_URL").eq("DELETE_TYPE", 0)
                        .in("RESOURCE_MODULE", resourceModules))
                .stream()
                .map(FrontResource::getPageUrl)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());

        frontResourceService.lambdaUpdate()
                .set(FrontResource::getDeleteType, 1)
                .in(FrontResource::getResourceModule, resourceModules)
                .eq(FrontResource::getDeleteType, 0).update();
        logger.info("resourceModules: {}", resourceModules);
        logger.info("pageUrls: {}", pageUrls);
        // If the modules had no live resources, no page list rows are touched.
        if (pageUrls.isEmpty()) {
            return;
        }
        // A new update time changes the page's "random" value in manifest.json, which is built
        // from the update time in epoch milliseconds, e.g. 1700000000000 becomes "1700000000000".
        frontResourcePageListService.lambdaUpdate()
                .set(FrontResourcePageList::getUpdateTime, new Date())
                .in(FrontResourcePageList::getPageUrl, pageUrls)
                .eq(FrontResourcePageList::getDeleteType, 0).update();

    }

    /**
     * Hashes the input's bytes in the platform default charset and returns 32 lowercase hex
     * digits, two per digest byte. The same value names each page's directory under .merge-dist.
     */
    public static String getMD5(String input) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");

            byte[] messageDigest = md.digest(input.getBytes());

            StringBuilder hexString = new StringBuilder();

            for (byte b : messageDigest) {
                // Masking with 0xFF turns a negative byte into 0 to 255, e.g. -1 becomes 255 and
                // prints "ff". A single digit such as "a" for 10 is padded to "0a" by the check
                // below.
                String hex = Integer.toHexString(0xFF & b);
                if (hex.length() == 1) {
                    hexString.append('0');
                }
                hexString.append(hex);
            }

            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so the checked exception is only wrapped as an
            // unchecked one.
            throw new RuntimeException(e);
        }
    }

    public static void updatePageConfigFile() {
        logger.info("开始更新merge-dist/manifest.json");
        // Each live page URL is first added with a null value, and WriteMapNullValue keeps those
        // nulls in the JSON. So a listed page with no live resources still appears, with null
        // config.
        Map<String, Map<String, String>> pageConfigMap = new HashMap<>();
        Map<String, Object> resultMap = new HashMap<>();
        // 页面和随机hash映射
        List<FrontResourcePageList> pageLists = frontResourcePageListService.list(new LambdaQueryWrapper<FrontResourcePageList>()
                .eq(FrontResourcePageList::getDeleteType, 0)
                .orderByDesc(FrontResourcePageList::getUpdateTime));
        if (!CollectionUtils.isEmpty(pageLists)) {
            pageLists.forEach(pageList -> pageConfigMap.put(pageList.getPageUrl(), null));
        }
        // For duplicate page URLs the merge keeps the row that comes later in the descending list,
        // which is the one with the earlier update time.
        Map<String, FrontResourcePageList> reourcePageMap = pageLists.stream()
                .collect(Collectors.toMap(
                        FrontResourcePageList::getPageUrl,
                        pageList -> pageList,
                        (existing, replacement) -> replacement // 如果存在重复key，保留新值
                ));
        // 查询所有前端文件，解析出所有页面
        List<FrontResource> frontResources = frontResourceService.list((Wrapper<FrontResource>)new QueryWrapper<FrontResource>().
                select(("DISTINCT PAGE_URL")).eq("DELETE_TYPE", 0));
        if (!CollectionUtils.isEmpty(frontResources)) {
            List<String> frontResourcePageUrlList = frontResources.stream().map(FrontResource::getPageUrl)
                    .collect(Collectors.toList());

            for (String pageUrl : frontResourcePageUrlList) {
                // Only pages present in both the page list and the live resources get a config, so
                // resources whose page is not listed are ignored here.
                if (pageConfigMap.containsKey(pageUrl)) {
                    pageConfigMap.put(pageUrl, new HashMap<String, String>() {
                        {
                            // The hash matches the directory name used by
                            // updatePageResourceConfigFile, which ties this entry to that page's
                            // own manifest.
                            put("hash", getMD5(pageUrl));
                            // Yields null when the page has no row or its update time is null.
                            put("random", Optional.of(reourcePageMap)
                                    .map(pageMap -> pageMap.get(pageUrl))
                                    .map(FrontResourcePageList::getUpdateTime)
                                    .map(Date::getTime)
                                    .map(String::valueOf)
                                    .orElse(null));
                        }
                    });
                }
            }
        }

        resultMap.put("pageConfigMap", pageConfigMap);
        resultMap.put("maintainDomain", FrontResourceCompressConfig.maintainDomain);
        Map<String, Object> paramMap = new HashMap<>();
        // An empty fileDir places this manifest directly under .merge-dist.
        paramMap.put("fileDir", "");
        paramMap.put("fileName", "manifest.json");
        paramMap.put("fileContent", JSON.toJSONString(resultMap, SerializerFeature.WriteMapNullValue));

        handleWriteFile(paramMap);
    }

    public static void updatePageResourceConfigFile() {
        logger.info("开始更新dist/xxxxx(页面的md5)/manifest.json");
        List<FrontResource> allFrontResources = frontResourceService.list(new LambdaQueryWrapper<FrontResource>()
                .eq(FrontResource::getDeleteType, 0));
        // pageUrl->资源类型->合并包路径->资源url?v=资源hash 列表
        Map<String, Map<String, Map<String, List<String>>>> allFrontResourcesMap = allFrontResources.stream().collect(Collectors.groupingBy(
                FrontResource::getPageUrl,
                Collectors.groupingBy(FrontResource::getResourceType,
                        Collectors.groupingBy(resource -> "/build/.merge-dist/" + getMD5(resource.getPageUrl()) + "/" + resource.getResourceType() + "/" + resource.getAllinonePackName(),
                                Collectors.mapping(resource -> "/" + resource.getResourceUrl() + "?v=" + resource.getResourceHash(), Collectors.toList())))));
        // One map is reused for every page, and each loop overwrites its keys. A write failure
        // throws and stops the pages that are left.
        Map<String, Object> paramMap = new HashMap<>();
        allFrontResourcesMap.forEach((pageUrl, configMap) -> {
            paramMap.put("fileDir", getMD5(pageUrl) + File.separator);
            paramMap.put("fileName", "manifest.json");
            paramMap.put("fileContent", JSONObject.toJSONString(configMap));
            handleWriteFile(paramMap);
        });
        logger.info("更新dist/xxxxx(页面的md5)/manifest.json结束");
    }

    /**
     * "files" is a comma-separated list of paths relative to "dirPath". Each failing entry is
     * logged and left out, so the result {"data": {path: size}} may be partial. A null "files"
     * throws before the loop.
     */
    public static String handleGetFileSizeBatch(Map<String, Object> paramMap) {
        JSONObject jsonObject = new JSONObject();
        String filePaths = (String)paramMap.get("files");
        String dirPath = (String) paramMap.get("dirPath");
        Map<String, Long> fileSizeMap = new HashMap<>();
        String finalDirPath = dirPath;
        Arrays.stream(filePaths.split(",")).forEach(filePathStr -> {
            try {
                Path filePath = Paths.get(finalDirPath).resolve(filePathStr);
                // Example: dirPath "/a" with entry "../b" resolves to "/b", which is outside "/a"
                // and is skipped.
                if (!isWithin(Paths.get(finalDirPath), filePath)) {
                    throw new IOException("Path is outside of directory " + finalDirPath + ": " + filePathStr);
                }
                fileSizeMap.put(filePathStr, FileUtil.size(filePath.toFile()));
            } catch (Exception e) {
                LogUtil.writeErrorLog("File read exception for: " + filePathStr, e);
            }
        });
        jsonObject.put("data", fileSizeMap);
        return jsonObject.toJSONString();
    }

    /**
     * On success the result is "{}". Only a failure adds status 0 and a message.
     */
    public static String handleCompressFrontResource(Map<String, Object> paramMap) {
        JSONObject jsonObject = new JSONObject();
        String dirPath = (String) paramMap.get("dirPath");
        // 解析待压缩文件列表
        String filePaths = (String) paramMap.get("files");
        String fileType = (String) paramMap.get("fileType");
        String packName = (String) paramMap.get("packName");
        String pageHash = (String) paramMap.get("pageHash");
        try {
            Path mergeDistBase = Paths.get(String.join(File.separator, dirPath, "build", ".merge-dist"));
            Path packPath = Paths.get(String.join(File.separator, dirPath, "build", ".merge-dist", pageHash, fileType, packName));
            // Also rejects a pack path that normalizes to the base itself, e.g. pageHash, fileType
            // and packName all ".", since the pack must be a file inside it.
            if (!isWithin(mergeDistBase, packPath) || mergeDistBase.toAbsolutePath().normalize().equals(packPath.toAbsolutePath().normalize())) {
                throw new IOException("Pack path is outside of " + mergeDistBase + ": " + packPath);
            }
            // Creates the pack locally under dirPath, separate from the copies handleWriteFile
            // writes to the nodes. An existing file is not truncated here.
            File packFile = createFileWithDirs(dirPath, "build", ".merge-dist", pageHash, fileType, packName);
            logger.info("生成压缩包名称： " + packFile.getAbsolutePath());

            StringBuilder builder = new StringBuilder();

            for (String filePathStr : filePaths.split(",")) {
                // Strips a version suffix of exactly eight lowercase letters or digits, e.g.
                // "a/b.js?v=1a2b3c4d" becomes "a/b.js". Any other query form stays, so that file
                // is not found and is skipped.
                Path filePath = Paths.get(dirPath).resolve(filePathStr.replaceAll("\\?v=([0-9a-z]{8})", ""));
                if (!isWithin(Paths.get(dirPath), filePath)) {
                    logger.error("Front-end resource is outside of directory, path: {}", filePathStr);
                    continue;
                }
                File file = filePath.toFile();
                // Missing or out-of-directory files are skipped, and the pack is still written
                // without them.
                if (!file.exists()) {
                    logger.error("Front-end resource does not exist, path: {}", file.getAbsolutePath());
                    continue;
                }
                // The header keeps the original entry, including its ?v= suffix. Lines are
                // rejoined with "\n", so line endings become "\n".
                builder.append("/*").append(filePathStr).append("*/").append("\n");

                // FileReader decodes with the platform default charset.
                try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        builder.append(line).append("\n");
                    }
                } catch (IOException e) {
                    LogUtil.writeErrorLog("Error reading file: " + file.getAbsolutePath(), e);
                }
            }
            // Only JS packs get the loader callback, which reports the pack URL and its member
            // files.
            if ("js".equals(fileType)) {
                String append = generateJsAppend(filePaths, pageHash, fileType, packName);
                builder.append(append).append("\n");
            }

            Map<String, Object> writeFileParamMap = new HashMap<>();
            // 目录名: 页面hash + 文件类型 + 包名
            writeFileParamMap.put("fileDir", pageHash + File.separator + fileType + File.separator);
            writeFileParamMap.put("fileName", packName);
            writeFileParamMap.put("fileContent", builder.toString());
            logger.info("写文件方法执行参数： " + writeFileParamMap);
            handleWriteFile(writeFileParamMap);
        } catch (Exception e) {
            LogUtil.writeErrorLog("Error compressing front resource", e);
            jsonObject.put("status", 0);
            jsonObject.put("message", "Error compressing front resource: " + e.getMessage());
        }
        return jsonObject.toJSONString();
    }

    private static void handleWriteFile(Map<String, Object> paramMap) {
        String fileDir = (String) paramMap.get("fileDir");
        String fileName = (String) paramMap.get("fileName");
        String fileContent = (String) paramMap.get("fileContent");
        try {
            // With no front nodes the loop does nothing, and the call returns without writing or
            // reporting an error.
            List<FrontInfo> frontInfoList = Optional.ofNullable(ServiceUtil.getFrontInfoList()).orElse(new ArrayList<>());
            // 是否是容器方式部署，容器方式部署 直接通过写入挂载nfs目录生成文件
            String basePath = ContainerUtil.isNewContainerDeploy() ? "/nfs/data/ecodestatic/build/.merge-dist/" : null;
            String relativePath = fileDir + fileName;
            Exception failure = null;
            for (FrontInfo frontInfo : frontInfoList) {
                try {
                    boolean isMaster = MachineInfoManager.getInstance().isMasterMonitor(frontInfo.getMachineId());
                    String fullPath = basePath != null ? basePath + relativePath :
                            frontInfo.getBuildPath() + File.separator + ".merge-dist" + File.separator + relativePath;
                    // 主监控节点或容器方式部署 直接写入文件
                    if (isMaster || ContainerUtil.isNewContainerDeploy()) {
                        weaver.monitor.util.FileUtil.writeForPodOrLinux(fullPath, fileContent, frontInfo.getPodName());
                    } else {
                        // 其他节点通过http远程写文件
                        paramMap.put("filePath", fullPath);
                        // Both timeout arguments are 1800 * 1000 = 1,800,000.
                        HttpClient.doPostSecurity("writeFile", "e-monitor-robot-server", frontInfo.getIp(),
                                paramMap, 1800 * 1000, 1800 * 1000);
                    }
                } catch (Exception e) {
                    LogUtil.writeErrorLog("Error writing file to node " + frontInfo.getIp(), e);
                    // Every node is still tried. Only the last failure is kept and rethrown after
                    // the loop, wrapped as a RuntimeException.
                    failure = e;
                }
            }
            if (failure != null) {
                throw failure;
            }
        } catch (Exception e) {
            LogUtil.writeErrorLog("Error writing file", e);
            throw new RuntimeException("Error writing file", e);
        }
    }

    private static boolean isWithin(Path base, Path target) {
        Path normalizedBase = base.toAbsolutePath().normalize();
        Path normalizedTarget = target.toAbsolutePath().normalize();
        // Path.startsWith compares whole name elements, so "/a/bc" is not within "/a/b". normalize
        // removes "." and ".." by text alone.
        return normalizedTarget.startsWith(normalizedBase);
    }

    private static File createFileWithDirs(String... paths) throws IOException {
        File file = new File(String.join(File.separator, paths));
        // The result of mkdirs is not checked. If it fails, createNewFile below throws
        // IOException.
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        if (!file.exists()) {
            file.createNewFile();
        }
        return file;
    }

    private static String generateJsAppend(String filePaths, String pageHash, String fileType, String packName) {
        // The List's toString yields a JavaScript array literal, e.g. "a.js?v=1a2b3c4d,b.css"
        // gives ["/a.js?v=1a2b3c4d", "/b.css"], with suffixes kept.
        List<String> fileNames = Arrays.stream(filePaths.split(","))
                .map(name -> "\"/" + name + "\"")
                .collect(Collectors.toList());

        return "if (window.webpackIntercepter && window.webpackIntercepter.jsonpLoadCallback) {\n" +
                "  window.webpackIntercepter.jsonpLoadCallback.call(null, \"/build/.merge-dist/" + pageHash + "/" + fileType + "/" + packName + "\", " + fileNames + ");\n" +
                "}";
    }

}
