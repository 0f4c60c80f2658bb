package weaver.monitor.rule.common.warn.ai.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileSystemLoopException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.log.Logger;
import weaver.monitor.log.LoggerType;
import weaver.monitor.log.LoggerUtil;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.collect.LargeDirectoryInfo;
import weaver.monitor.rule.common.entity.collect.LargeFileStatisticsInfo;
import weaver.monitor.rule.common.util.OshiUtil;

/**
 * @description:某个目录磁盘的空间占用
 */
public class LargeSizeFinder {

    private static Logger logger = LoggerUtil.createNewTypeLog(LoggerType.WARN_LOGGER);

    public static LargeFileStatisticsInfo find(String machineId, String path, int topN, List<LargeDirectoryInfo> skipPaths) throws IOException {
        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(machineId);
        LargeFileStatisticsInfo largeFileStatisticsInfo = new LargeFileStatisticsInfo();
        // 如果要监察的机器是部署了e-monitor-robot-server的机器,那么直接在本机上监察
        if (MachineInfoManager.getInstance().isMasterMonitor(machineId)) {
            largeFileStatisticsInfo = find(path, topN, skipPaths);
        } else {
            // 如果要监察的机器不是部署了e-monitor-robot-server的机器,那么远程调用其他机器的e-monitor-robot-server响应指令
            // 构造请求参数
            Map<String, Object> requestParams = new HashMap<>();
            requestParams.put("path", path);
            requestParams.put("topN", String.valueOf(topN));
            // 将要跳过的路径转为字符串
            requestParams.put("skipPaths", JSON.toJSONString(skipPaths));

            String response = HttpClient.doPostSecurityByIp("getLargeSize", "e-monitor-robot-server", machineInfo.getIp(), requestParams, 1000 * 60 * 10, 5 * 1000);
            if (StringUtils.isEmpty(response)) {
                logger.error(machineInfo.getIp() + "代理失联", new RuntimeException());
            } else {
                // JSON格式响应结构转换
                JSONObject jsonObject = JSON.parseObject(response);
                int status = jsonObject.getInteger("status");
                if (status == 0) {
                    logger.error(machineInfo.getIp() + "代理异常", new RuntimeException());
                } else {
                    largeFileStatisticsInfo = new LargeFileStatisticsInfo(jsonObject.getString("data"));
                }
            }
        }
        largeFileStatisticsInfo.setIp(machineInfo.getIp());
        largeFileStatisticsInfo.setInfoTime(new Date());
        return largeFileStatisticsInfo;
    }

    public static LargeFileStatisticsInfo find(String path, int topN, List<LargeDirectoryInfo> skipPaths) throws IOException {
        StringBuilder rs = new StringBuilder();

        Path startPath;
        try {
            if (SystemUtils.IS_OS_LINUX) {
                startPath = Paths.get(OshiUtil.findMountPoint(path));
            } else {
                startPath = Paths.get(path).toRealPath().getRoot();
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        final Set<Path> SKIPPED_PATHS = ConcurrentHashMap.newKeySet();
        for (LargeDirectoryInfo directoryInfo : skipPaths) {
            System.out.println("跳过检查存在大量文件的目录" + directoryInfo);
            SKIPPED_PATHS.add(Paths.get(directoryInfo.getPath()));
        }

        Map<Path, Long> dirSizeMap = new ConcurrentHashMap<>();
        List<FileSystemEntry> allEntries = new ArrayList<>();

        Files.walkFileTree(startPath, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                // 跳过已标记的目录（包括存在大量文件的目录）
                if (SKIPPED_PATHS.contains(dir)) {
                    return FileVisitResult.SKIP_SUBTREE;
                }
                // 跳过系统目录、虚拟文件系统等
                if (shouldSkipPath(dir)) {
                    SKIPPED_PATHS.add(dir);
                    return FileVisitResult.SKIP_SUBTREE;
                }
                // 仅处理非根目录
                if (dir.getFileName() == null || StringUtils.isBlank(String.valueOf(dir.getFileName()))) {
                    return FileVisitResult.CONTINUE;
                }
                dirSizeMap.putIfAbsent(dir, 0L);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                if (SKIPPED_PATHS.contains(file.getParent())) {
                    return FileVisitResult.CONTINUE;
                }
                try {
                    long fileSize = attrs.size();
                    allEntries.add(new FileSystemEntry(file, fileSize, false));

                    // 更新各级父目录大小
                    Path parent = file.getParent();
                    if (parent != null) {
                        updateParentSizes(file, fileSize);
                    }
                } catch (Exception e) {
                    SKIPPED_PATHS.add(file);
                }
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFileFailed(Path file, IOException exc) {
                handleFileError(file, exc);
                return FileVisitResult.CONTINUE;
            }

            private void handleFileError(Path path, IOException exc) {
                SKIPPED_PATHS.add(path);
                if (exc instanceof AccessDeniedException) {
                    System.err.println("[静默跳过] 无权限访问: " + path);
                } else if (exc instanceof FileSystemLoopException) {
                    System.err.println("[警告] 符号链接循环: " + path);
                } else {
                    System.err.println("[警告] 异常跳过检查: " + path);
                }
            }

            private void updateParentSizes(Path file, long fileSize) {
                Path parent = file.getParent();
                // 向上逐级累加，遇到根或已跳过的目录时停止
                while (parent != null && !SKIPPED_PATHS.contains(parent)) {
                    dirSizeMap.compute(parent, (k, v) ->
                            v == null ? fileSize : v + fileSize);
                    parent = parent.getParent();
                }
            }
        });

        // 合并目录统计条目
        dirSizeMap.forEach((dirPath, dirSize) ->
                allEntries.add(new FileSystemEntry(dirPath, dirSize, true)));

        // 排序并筛选TopN
        List<FileSystemEntry> topEntries = allEntries.stream()
                .sorted((a, b) -> Long.compare(b.size, a.size))
                .limit(topN)
                .collect(Collectors.toList());

        // 获取所有父目录路径
        Set<Path> requiredPaths = new HashSet<>();
        topEntries.forEach(entry -> {
            Path current = entry.getPath();
            while (current != null && !current.equals(startPath.getParent())) {
                requiredPaths.add(current);
                current = current.getParent();
            }
        });

        // 过滤并构建树形结构
        List<FileSystemEntry> displayEntries = allEntries.stream()
                .filter(e -> requiredPaths.contains(e.getPath()))
                .sorted((a, b) -> {
                    // 按路径层级排序：父目录在前，子目录在后
                    int depthCompare = Integer.compare(
                            getDepth(a.getPath(), startPath),
                            getDepth(b.getPath(), startPath)
                    );
                    return depthCompare != 0 ? depthCompare : Long.compare(b.size, a.size);
                })
                .collect(Collectors.toList());

        rs.append("\n").append("Top ").append(topN).append(" 占用空间分布（含层级结构。为避免影响性能，已跳过了对上面存在超多文件/文件夹的目录检查。）:").append("\n");
        printTree(displayEntries, startPath, rs);

        return new LargeFileStatisticsInfo(rs.toString());
    }

    private static boolean shouldSkipPath(Path path) {
        String pathStr = path.toString().toLowerCase();
        if (SystemUtils.IS_OS_WINDOWS) {
            return pathStr.contains("$recycle.bin") ||
                    pathStr.contains("system volume information");
        } else {
            return pathStr.contains("$recycle.bin") ||
                    pathStr.contains("system volume information") ||
                    pathStr.startsWith("/proc");
        }
    }

    // 辅助方法：获取路径深度
    private static int getDepth(Path path, Path basePath) {
        return path.getNameCount() - basePath.getNameCount();
    }

    // 辅助方法：打印树形结构
    private static void printTree(List<FileSystemEntry> entries, Path basePath, StringBuilder rs) {
        Map<Path, List<FileSystemEntry>> tree = new HashMap<>();

        // 构建树形结构
        entries.forEach(entry -> {
            Path parent = entry.getPath().getParent();
            if (parent == null) parent = basePath;
            tree.computeIfAbsent(parent, k -> new ArrayList<>()).add(entry);
        });

        // 递归打印
        printNode(basePath, tree, 0, new HashSet<>(), rs);
    }

    private static void printNode(Path current, Map<Path, List<FileSystemEntry>> tree, int level, Set<Path> printed, StringBuilder rs) {
        if (printed.contains(current)) return;
        printed.add(current);

        String indent = createIndent(level);
        List<FileSystemEntry> children = tree.getOrDefault(current, Collections.emptyList());

        // 排序子节点
        children.sort((a, b) -> Long.compare(b.size, a.size));
        children.forEach(entry -> {
            Path path = entry.getPath();
            String fileName = path.toString().equals("/") ? "/" : path.getFileName().toString();
            rs.append(String.format("%s%s %s (%s)\n", indent, (entry.isDirectory() ? "├─📁" : "└─📄"), fileName, formatSize(entry.getSize())));

            if (entry.isDirectory()) {
                printNode(entry.getPath(), tree, level + 1, printed, rs);
            }
        });
    }

    static class FileSystemEntry {
        private Path path;
        private long size;
        private boolean isDirectory;

        public FileSystemEntry(Path path, long size, boolean isDirectory) {
            this.path = path;
            this.size = size;
            this.isDirectory = isDirectory;
        }

        public Path getPath() {
            return path;
        }

        public long getSize() {
            return size;
        }

        public boolean isDirectory() {
            return isDirectory;
        }
    }

    // 格式化文件大小
    private static String formatSize(long size) {
        if (size <= 0) return "0 B";
        final String[] units = new String[]{"B", "KB", "MB", "GB", "TB"};
        int unitIndex = 0;
        double currentSize = size;
        while (currentSize >= 1024 && unitIndex < units.length - 1) {
            currentSize /= 1024;
            unitIndex++;
        }
        return String.format("%.2f %s", currentSize, units[unitIndex]);
    }

    // 生成层级缩进
    private static String createIndent(int level) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < level; i++) {
            sb.append("  ");  // 每层两个空格缩进
        }
        return sb.toString();
    }


}
