package weaver.monitor.robot.server.util;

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
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class LargeSizeFinder {
    /**
     * Reports the topN largest files and directories under the walk root as a tree; a directory's
     * size is the sum of file sizes beneath it. Directories in skipPaths are neither descended
     * into nor counted.
     */
    public static String find(String path, int topN, List<LargeDirectoryFinder.DirectoryInfo> skipPaths) {
        StringBuilder rs = new StringBuilder();
        Path startPath;
        try {
            startPath = LargeDirectoryFinder.partitionTop(path);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        final Set<Path> SKIPPED_PATHS = ConcurrentHashMap.newKeySet();
        for (LargeDirectoryFinder.DirectoryInfo directoryInfo : skipPaths) {
            System.out.println("跳过检查存在大量文件的目录" + directoryInfo);
            SKIPPED_PATHS.add(Paths.get(directoryInfo.getPath()));
        }

        Map<Path, Long> dirSizeMap = new ConcurrentHashMap<>();
        List<FileSystemEntry> allEntries = new ArrayList<>();

        try {
            Files.walkFileTree(startPath, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                    // 目录过滤逻辑
                    if (SKIPPED_PATHS.contains(dir)) {
                        return FileVisitResult.SKIP_SUBTREE;
                    }
                    // 平台特定过滤
                    if (shouldSkipPath(dir)) {
                        SKIPPED_PATHS.add(dir);
                        return FileVisitResult.SKIP_SUBTREE;
                    }
                    // Registers every entered directory so empty ones still appear with size 0.
                    dirSizeMap.putIfAbsent(dir, 0L);
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                    // 文件过滤逻辑
                    if (SKIPPED_PATHS.contains(file.getParent())) {
                        return FileVisitResult.CONTINUE;
                    }
                    try {
                        long fileSize = attrs.size();
                        allEntries.add(new FileSystemEntry(file, fileSize, false));
                        updateParentSizes(file, fileSize);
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

                // Every failed path is recorded as skipped, whatever the error.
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

                // Adds the file size to each ancestor up to the root, stopping at the first
                // skipped one; a 10-byte /a/b/c.log adds 10 to /a/b, /a and /.
                private void updateParentSizes(Path file, long fileSize) {
                    Path parent = file.getParent();
                    while (parent != null && !SKIPPED_PATHS.contains(parent)) {
                        dirSizeMap.compute(parent, (k, v) -> v == null ? fileSize : v + fileSize);
                        parent = parent.getParent();
                    }
                }
            });
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        // Files and directories share one list, so Top N ranks both together; the root's total is
        // never smaller than any other entry.
        dirSizeMap.forEach((tmp,size) -> allEntries.add(new FileSystemEntry(tmp, size, true)));

        // 获取全局 Top N
        List<FileSystemEntry> topEntries = allEntries.stream()
                .sorted((a, b) -> Long.compare(b.size, a.size))
                .limit(topN)
                .collect(Collectors.toList());

        // 展示优化
        Set<Path> requiredPaths = new HashSet<>();
        // Each top entry pulls in all its ancestors up to the walk root so the tree stays
        // connected; when the root has no parent the loop ends at null.
        topEntries.forEach(entry -> {
            Path current = entry.getPath();
            while (current != null && !current.equals(startPath.getParent())) {
                requiredPaths.add(current);
                current = current.getParent();
            }
        });

        List<FileSystemEntry> displayEntries = allEntries.stream()
                .filter(e -> requiredPaths.contains(e.getPath()))
                .sorted((a, b) -> {
                    // Shallower entries come first, then larger ones within the same depth.
                    int depthCompare = Integer.compare(getDepth(a.getPath(), startPath), getDepth(b.getPath(), startPath));
                    return depthCompare != 0 ? depthCompare : Long.compare(b.size, a.size);
                })
                .collect(Collectors.toList());
        // 以树状图形式打印
        rs.append("\nTop ").append(topN).append(" 占用空间分布（含层级结构。为避免影响性能，已跳过了对上面存在超多文件/文件夹的目录检查。）:").append("\n");
        printTree(displayEntries, startPath, rs);
        return rs.toString();
    }

    private static boolean shouldSkipPath(Path path) {
        String pathStr = path.toString().toLowerCase();
        if (System.getProperty("os.name").toLowerCase().contains("win")) {
            return pathStr.contains("$recycle.bin") ||
                    pathStr.contains("system volume information");
        }
        // Unlike LargeDirectoryFinder, this also skips System Volume Information on non-Windows
        // systems.
        return pathStr.contains("$recycle.bin") ||
                pathStr.contains("system volume information") ||
                pathStr.equals("/proc") ||
                pathStr.startsWith("/proc/");
    }

    private static int getDepth(Path path, Path basePath) {
        // Number of name elements below basePath; /var/log under / has depth 2.
        return path.getNameCount() - basePath.getNameCount();
    }

    private static void printTree(List<FileSystemEntry> entries, Path basePath, StringBuilder rs) {
        Map<Path, List<FileSystemEntry>> tree = new HashMap<>();
        entries.forEach(entry -> {
            Path parent = entry.getPath().getParent();
            // The walk root has no parent, so it is filed under itself; the printed set stops a
            // second descent into it.
            if (parent == null) parent = basePath;
            tree.computeIfAbsent(parent, k -> new ArrayList<>()).add(entry);
        });

        printNode(basePath, tree, 0, new HashSet<>(), rs);
    }

    private static void printNode(Path current, Map<Path, List<FileSystemEntry>> tree, int level, Set<Path> printed, StringBuilder rs) {
        // Keeps a subtree from being printed twice.
        if (printed.contains(current)) return;
        printed.add(current);

        String indent = createIndent(level);
        List<FileSystemEntry> children = tree.getOrDefault(current, Collections.emptyList());
        // Sorts the list held in the tree map in place, largest first.
        children.sort((a, b) -> Long.compare(b.size, a.size));

        children.forEach(entry -> {
            rs.append(String.format("%s%s %s (%s)\n",
                    indent,
                    entry.isDirectory() ? "├─📁" : "└─📄",
                    entry.getPath().getFileName(),
                    formatSize(entry.size)));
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

    private static String formatSize(long size) {
        // Zero and negative sizes print as "0 B".
        if (size <= 0) return "0 B";
        final String[] units = new String[]{"B", "KB", "MB", "GB", "TB"};
        int unitIndex = 0;
        double currentSize = size;
        // Divides by 1024 up to TB; 1536 gives "1.50 KB", and sizes beyond 1024 TB stay in TB.
        while (currentSize >= 1024 && unitIndex < units.length - 1) {
            currentSize /= 1024;
            unitIndex++;
        }
        return String.format("%.2f %s", currentSize, units[unitIndex]);
    }

    private static String createIndent(int level) {
        // Two spaces per tree level.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < level; i++) {
            sb.append("  ");
        }
        return sb.toString();
    }

}
