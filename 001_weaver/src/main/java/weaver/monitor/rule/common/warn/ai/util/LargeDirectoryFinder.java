package weaver.monitor.rule.common.warn.ai.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileStore;
import java.nio.file.FileSystemLoopException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.log.Logger;
import weaver.monitor.log.LoggerType;
import weaver.monitor.log.LoggerUtil;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.collect.LargeDirectoryInfo;
import weaver.monitor.rule.common.util.OshiUtil;

public class LargeDirectoryFinder {

    private static Logger logger = LoggerUtil.createNewTypeLog(LoggerType.WARN_LOGGER);

    private static final Set<Path> SKIPPED_PATHS = ConcurrentHashMap.newKeySet();

    public static List<LargeDirectoryInfo> find(String machineId, String path, long threshold, boolean currentPartitionOnly) {
        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(machineId);
        List<LargeDirectoryInfo> rs = new ArrayList<>();
        // 如果要监察的机器是部署了e-monitor-robot-server的机器,那么直接在本机上监察
        if (MachineInfoManager.getInstance().isMasterMonitor(machineId)) {
            rs = find(path, threshold, currentPartitionOnly);
        } else {
            // 如果要监察的机器不是部署了e-monitor-robot-server的机器,那么远程调用其他机器的e-monitor-robot-server响应指令
            // 构造请求参数
            Map<String, Object> requestParams = new HashMap<>();
            requestParams.put("path", path);
            requestParams.put("threshold", String.valueOf(threshold));
            requestParams.put("currentPartitionOnly", String.valueOf(currentPartitionOnly));

            String response = HttpClient.doPostSecurityByIp("getLargeDirectory", "e-monitor-robot-server", machineInfo.getIp(), requestParams, 1000 * 60 * 10, 5 * 1000);
            if (StringUtils.isEmpty(response)) {
                logger.error(machineInfo.getIp() + "代理失联", new RuntimeException());
            } else {
                // JSON格式响应结构转换
                JSONObject jsonObject = JSON.parseObject(response);
                int status = jsonObject.getInteger("status");
                if (status == 0) {
                    logger.error(machineInfo.getIp() + "代理异常", new RuntimeException());
                } else {
                    rs = jsonObject.getJSONArray("data").toJavaList(LargeDirectoryInfo.class);
                }
            }
        }
        rs.forEach(largeDirectoryInfo -> {
            largeDirectoryInfo.setIp(machineInfo.getIp());
            largeDirectoryInfo.setInfoTime(new Date());
        });
        return rs;
    }

    public static List<LargeDirectoryInfo> find(String path, long threshold, boolean currentPartitionOnly) {
        SKIPPED_PATHS.clear();
        Path startDir;
        try {
            if (SystemUtils.IS_OS_LINUX) {
                startDir = Paths.get(OshiUtil.findMountPoint(path));
            } else {
                startDir = Paths.get(path).toRealPath().getRoot();
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        List<LargeDirectoryInfo> results = new ArrayList<>();
        try {
            Files.walkFileTree(startDir, new SimpleFileVisitor<Path>() {
                private FileStore baseFileStore;

                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                    if (shouldSkipPath(dir)) {
                        SKIPPED_PATHS.add(dir);
                        return FileVisitResult.SKIP_SUBTREE;
                    }
                    // 记录起始分区的 FileStore
                    if (baseFileStore == null && currentPartitionOnly) {
                        baseFileStore = Files.getFileStore(dir);
                    }
                    if (currentPartitionOnly) {
                        // 检查当前目录的 FileStore 是否与基准一致
                        FileStore currentStore = Files.getFileStore(dir);
                        if (!currentStore.equals(baseFileStore)) {
                            return FileVisitResult.SKIP_SUBTREE;
                        }
                    }
                    try {
                        // 统计直接子项数量（文件+目录）
                        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir)) {
                            long count = 0;
                            for (Path entry : stream) {
                                count++;
                            }
                            // 达到阈值就记录下来
                            if (count >= threshold) {
                                results.add(new LargeDirectoryInfo(dir.toString(), count));
                            }
                        }
                    } catch (Exception ex) {
                        System.out.println("无法访问目录: " + dir);
                        return FileVisitResult.SKIP_SUBTREE;
                    }
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                    // 直接跳过已标记的路径
                    if (SKIPPED_PATHS.contains(file.getParent())) {
                        return FileVisitResult.SKIP_SUBTREE; // 短路后续处理
                    }
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFileFailed(Path file, IOException exc) {
                    handleFileError(file, exc);
                    return FileVisitResult.CONTINUE;
                }

                private void handleFileError(Path path, IOException exc) {
                    if (exc instanceof AccessDeniedException) {
                        SKIPPED_PATHS.add(path);
                        System.out.println("[静默跳过] 无权限访问: " + path);
                    } else if (exc instanceof FileSystemLoopException) {
                        System.out.println("[警告] 符号链接循环: " + path);
                    }
                }
            });
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        // 按文件/目录数量降序排序
        results.sort((o1, o2) -> Long.compare(o2.getCount(), o1.getCount()));
        return results;
    }

    private static boolean shouldSkipPath(Path path) {
        String pathStr = path.toString().toLowerCase();
        // 跳过系统目录、虚拟文件系统等
        if (System.getProperty("os.name").toLowerCase().contains("win")) {
            return pathStr.contains("$recycle.bin") ||
                    pathStr.contains("system volume information");
        } else {
            return pathStr.contains("$recycle.bin") ||
                    pathStr.startsWith("/proc") ||
                    pathStr.contains("system volume information");
        }
    }

}
