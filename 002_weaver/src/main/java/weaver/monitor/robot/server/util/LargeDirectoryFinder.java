package weaver.monitor.robot.server.util;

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
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Data;
import lombok.EqualsAndHashCode;

public class LargeDirectoryFinder {
    /**
     * Static, and cleared at the start of each call to find.
     */
    private static final Set<Path> SKIPPED_PATHS = ConcurrentHashMap.newKeySet();

    /**
     * Lists directories whose direct entry count (files and subdirectories, not recursive) is at
     * least threshold, largest count first; a threshold of 0 or less lists every directory
     * reached.
     */
    public static List<DirectoryInfo> find(String path, long threshold, boolean currentPartitionOnly) {
        SKIPPED_PATHS.clear();
        Path startDir;
        try {
            // The walk starts at the top of the partition that holds path, as the platform's own
            // finder starts at its mount point.
            startDir = partitionTop(path);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        List<DirectoryInfo> results = new ArrayList<>();
        try {
            Files.walkFileTree(startDir, new SimpleFileVisitor<Path>() {
                private FileStore baseFileStore;

                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                    if (shouldSkipPath(dir)) {
                        SKIPPED_PATHS.add(dir);
                        return FileVisitResult.SKIP_SUBTREE;
                    }
                    // 第一次进入根目录时记录初始分区
                    if (baseFileStore == null && currentPartitionOnly) {
                        baseFileStore = Files.getFileStore(dir);
                    }
                    // 分区检查
                    if (currentPartitionOnly) {
                        FileStore currentStore = Files.getFileStore(dir);
                        if (!currentStore.equals(baseFileStore)) {
                            return FileVisitResult.SKIP_SUBTREE;
                        }
                    }
                    try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir)) {
                        long count = 0;
                        for (Path entry : stream) {
                            count++;
                        }
                        if (count >= threshold) {
                            results.add(new DirectoryInfo(dir.toString(), count));
                        }
                    } catch (Exception e) {
                        System.out.println("无法访问目录: " + dir);
                        return FileVisitResult.SKIP_SUBTREE;
                    }
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                    // Returned from visitFile, SKIP_SUBTREE behaves the same as CONTINUE.
                    if (SKIPPED_PATHS.contains(file.getParent())) {
                        return FileVisitResult.SKIP_SUBTREE;
                    }
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFileFailed(Path file, IOException exc) {
                    handleFileError(file, exc);
                    return FileVisitResult.CONTINUE;
                }

                // Only access-denied paths are recorded; loops are just logged and other errors
                // pass without output.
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

        // 按文件数量降序排序
        results.sort((o1, o2) ->
                Long.compare(
                        o2.getCount(),
                        o1.getCount()
                )
        );
        return results;
    }

    static Path partitionTop(String path) throws IOException {
        Path top = Paths.get(path).toRealPath();
        FileStore store = Files.getFileStore(top);
        while (top.getParent() != null && Files.getFileStore(top.getParent()).equals(store)) {
            top = top.getParent();
        }
        return top;
    }

    private static boolean shouldSkipPath(Path path) {
        String pathStr = path.toString().toLowerCase();
        if (System.getProperty("os.name").toLowerCase().contains("win")) {
            return pathStr.contains("$recycle.bin") ||
                    pathStr.contains("system volume information");
        }
        // The "/proc/" prefix matches entries under /proc but not /proc itself, so /proc's own
        // entry count is still taken.
        return pathStr.contains("$recycle.bin") || pathStr.startsWith("/proc/");
    }

    @Data
    @EqualsAndHashCode
    public static class DirectoryInfo {
        private final String path;
        private final long count;

        public DirectoryInfo(String path, long count) {
            this.path = path;
            this.count = count;
        }

        public String getPath() {
            return path;
        }

        public long getCount() {
            return count;
        }
    }


}
