/*
 * Removes older versions of one jar artifact from a single directory, keeping only the version
 * that sorts highest. cleanLowerVersionJars validates its inputs, parses the target file name with
 * PATTERN into a name and version, and calls scanJarFiles to group every jar in the directory by
 * parsed name. cleanJarGroup then sorts the target's group with compareVersion, which weighs
 * dotted base numbers first and SUFFIX_PRIORITY second. It passes every entry after the first to
 * deleteJarFile, which may call backupFile first. Problems are recorded in a CleanResult rather
 * than thrown, and the instance's CleanerConfig decides between dry run, deletion and backup.
 */
package weaver.monitor.rule.common.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public class JarVersionCleaner {

    // 编译正则表达式
    private static final Pattern PATTERN = Pattern.compile("^(?:.*?/)?(.+?)-(\\d.+)\\.jar$");

    // 版本后缀优先级映射
    private static final Map<String, Integer> SUFFIX_PRIORITY = new ConcurrentHashMap<>();

    static {
        SUFFIX_PRIORITY.put("SNAPSHOT", 1);
        SUFFIX_PRIORITY.put("ALPHA", 2);
        SUFFIX_PRIORITY.put("BETA", 3);
        SUFFIX_PRIORITY.put("RC", 4);
        SUFFIX_PRIORITY.put("FINAL", 6);
        SUFFIX_PRIORITY.put("RELEASE", 6);
        SUFFIX_PRIORITY.put("", 5); // 无后缀的版本优先级较高
    }

    /**
     * Holds the per-instance switches, all off and with no backup directory by default.
     * enableBackup and disableBackup change the flag and the directory together, while the
     * individual setters change one value each; all of them return this so calls can be chained.
     */
    public static class CleanerConfig {

        private boolean dryRun = false; // 是否为模拟运行
        private boolean backupBeforeDelete = false; // 删除前是否备份
        private String backupDirectory = null; // 备份目录

        public CleanerConfig() {
        }

        public CleanerConfig(boolean dryRun, boolean backupBeforeDelete, String backupDirectory) {
            this.dryRun = dryRun;
            this.backupBeforeDelete = backupBeforeDelete;
            this.backupDirectory = backupDirectory;
        }

        // 静态工厂方法 - 创建默认配置
        public static CleanerConfig defaultConfig() {
            return new CleanerConfig();
        }

        // 链式配置方法
        public CleanerConfig enableBackup(String backupDir) {
            this.backupBeforeDelete = true;
            this.backupDirectory = backupDir;
            return this;
        }

        public CleanerConfig disableBackup() {
            this.backupBeforeDelete = false;
            this.backupDirectory = null;
            return this;
        }

        // Getter方法
        public boolean isDryRun() {
            return dryRun;
        }

        public boolean isBackupBeforeDelete() {
            return backupBeforeDelete;
        }

        public String getBackupDirectory() {
            return backupDirectory;
        }

        // Setter方法
        public CleanerConfig setDryRun(boolean dryRun) {
            this.dryRun = dryRun;
            return this;
        }

        /**
         * Turning backup on here without setting a directory makes backupFile return without
         * copying, and the delete still goes ahead.
         */
        public CleanerConfig setBackupBeforeDelete(boolean backupBeforeDelete) {
            this.backupBeforeDelete = backupBeforeDelete;
            return this;
        }

        public CleanerConfig setBackupDirectory(String backupDirectory) {
            this.backupDirectory = backupDirectory;
            return this;
        }

        @Override
        public String toString() {
            return String.format("CleanerConfig{dryRun=%s, backupBeforeDelete=%s, backupDirectory='%s'}",
                    dryRun, backupBeforeDelete, backupDirectory);
        }
    }

    /**
     * Kept by reference, so changing the passed config after construction changes how later cleans
     * behave.
     */
    private final CleanerConfig config;

    /**
     * 构造函数
     *
     * @param config 清理配置
     */
    public JarVersionCleaner(CleanerConfig config) {
        // A null config means the defaults: real deletion with no backup.
        this.config = config != null ? config : CleanerConfig.defaultConfig();
    }


    /**
     * Lists the parsed jars directly inside the directory, without descending into subdirectories.
     * A missing path, a non-directory or an IOException while listing all give an empty list, and
     * files whose names don't match PATTERN are left out.
     */
    public static List<JarInfo> listAllJars(String directoryPath) {
        List<JarInfo> result = new ArrayList<>();
        try {
            Path directory = Paths.get(directoryPath);
            if (!Files.exists(directory) || !Files.isDirectory(directory)) {
                return result;
            }

            // An instance is needed only to reach the private isJarFile and parseJarName; the
            // config plays no part in listing.
            JarVersionCleaner cleaner = new JarVersionCleaner(CleanerConfig.defaultConfig());

            try (Stream<Path> files = Files.list(directory)) {
                files.filter(cleaner::isJarFile).forEach(path -> {
                    String fileName = path.getFileName().toString();
                    JarInfo jarInfo = cleaner.parseJarName(fileName);
                    if (jarInfo != null) {
                        result.add(jarInfo);
                    }
                });
            }

        } catch (IOException e) {
            // 忽略异常，返回空结果
        }
        return result;
    }

    /**
     * 检查目录中是否存在需要清理的重复jar包
     *
     * @param directoryPath 目录路径
     * @return true如果存在重复的jar包
     */
    public static boolean hasDuplicateJars(String directoryPath) {
        try {
            JarVersionCleaner cleaner = new JarVersionCleaner(CleanerConfig.defaultConfig());
            Path directory = Paths.get(directoryPath);

            if (!Files.exists(directory) || !Files.isDirectory(directory)) {
                return false;
            }

            Map<String, List<JarInfo>> jarGroups = cleaner.scanJarFiles(directory);

            // A duplicate means two or more files with the same parsed name, whatever their
            // versions; listing errors yield false rather than an exception.
            return jarGroups.values().stream()
                    .anyMatch(list -> list.size() > 1);

        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Demonstration run: cleans one fixed directory with backup enabled and prints the result's
     * summary.
     */
    public static void main(String[] args) {

        System.out.println("\n=== 示例3: 带备份的清理 ===");
        CleanerConfig configWithBackup = CleanerConfig.defaultConfig()
                .enableBackup("/Users/demo/Desktop/backup/");

        JarVersionCleaner cleanerWithBackup = new JarVersionCleaner(configWithBackup);
        CleanResult result3 = cleanerWithBackup.cleanLowerVersionJars("/Users/demo/Desktop/test/", "docker-java-3.3.8.jar");
        System.out.println(result3);

    }

    /**
     * 便捷方法：模拟运行清理
     *
     * @param directoryPath 目录路径
     * @param targetJarName 目标jar包名称
     * @return 模拟清理结果
     */
    public static CleanResult previewClean(String directoryPath, String targetJarName) {
        // Dry run: the group is reported and the lower versions land in the would-delete list,
        // with no file touched. The backup directory is not created because this config has backup
        // off.
        JarVersionCleaner cleaner = new JarVersionCleaner(CleanerConfig.defaultConfig().setDryRun(true));
        return cleaner.cleanLowerVersionJars(directoryPath, targetJarName);
    }

    /**
     * 便捷方法：快速清理（无备份）
     *
     * @param directoryPath 目录路径
     * @param targetJarName 目标jar包名称
     * @return 清理结果
     */
    public static CleanResult quickClean(String directoryPath, String targetJarName) {
        // Default config, so lower versions are deleted for real and nothing is copied first.
        JarVersionCleaner cleaner = new JarVersionCleaner(CleanerConfig.defaultConfig());
        return cleaner.cleanLowerVersionJars(directoryPath, targetJarName);
    }

    /**
     * 清理低版本的jar包
     *
     * @param directoryPath 目录路径
     * @param targetJarName 目标jar包名称（如：json-20240303.jar）
     * @return 清理结果
     */
    public CleanResult cleanLowerVersionJars(String directoryPath, String targetJarName) {
        // Every outcome, validation failures included, is returned in this object instead of being
        // thrown.
        CleanResult result = new CleanResult();

        try {
            // 参数验证
            if (directoryPath == null || directoryPath.trim().isEmpty() ||
                    targetJarName == null || targetJarName.trim().isEmpty()) {
                result.addError("目录路径和目标jar包名称不能为空");
                return result;
            }

            // 解析目标jar包名称和版本
            JarInfo targetJar = parseJarName(targetJarName.trim());
            // The target name only has to parse; the file itself need not exist in the directory,
            // since it is used solely to pick the name group.
            if (targetJar == null) {
                result.addError("无法解析目标jar包名称: " + targetJarName);
                return result;
            }

            Path directory = Paths.get(directoryPath.trim());
            if (!Files.exists(directory)) {
                result.addError("目录不存在: " + directoryPath);
                return result;
            }

            if (!Files.isDirectory(directory)) {
                result.addError("路径不是目录: " + directoryPath);
                return result;
            }

            // 创建备份目录（如果需要）
            if (config.isBackupBeforeDelete() && config.getBackupDirectory() != null) {
                // This runs before any dry-run check, so a dry run with backup enabled still
                // creates the directory; an existing directory is reused as is.
                Path backupDir = Paths.get(config.getBackupDirectory());
                if (!Files.exists(backupDir)) {
                    try {
                        Files.createDirectories(backupDir);
                        result.addInfo("创建备份目录: " + config.getBackupDirectory());
                    } catch (IOException e) {
                        result.addError("创建备份目录失败: " + e.getMessage());
                        return result;
                    }
                }
            }

            // 获取目录下所有jar文件并按名称分组
            Map<String, List<JarInfo>> jarGroups = scanJarFiles(directory);

            // 查找同名jar包
            List<JarInfo> sameNameJars = jarGroups.get(targetJar.name);
            // Groups are keyed by parsed name, so json-1.0.jar and json-2.0.jar share one. With a
            // single file there is nothing lower to remove, even if that file is older than the
            // target.
            if (sameNameJars == null || sameNameJars.size() <= 1) {
                result.addInfo("没有找到同名的其他版本jar包");
                return result;
            }

            // 处理同名jar包
            cleanJarGroup(directory, sameNameJars, targetJar, result);

        } catch (Exception e) {
            // Any other exception, such as an IOException while listing the directory, ends the
            // run with an error entry; deletions made before it are not undone.
            result.addError("处理过程中发生异常: " + e.getMessage());
        }

        return result;
    }

    /**
     * 扫描目录中的jar文件并按名称分组
     */
    private Map<String, List<JarInfo>> scanJarFiles(Path directory) throws IOException {
        // The scan runs in parallel, so the map and each group list must accept concurrent adds;
        // computeIfAbsent on a ConcurrentHashMap creates each group list once per name.
        Map<String, List<JarInfo>> jarGroups = new ConcurrentHashMap<>();

        try (Stream<Path> files = Files.list(directory)) {
            // Files.list gives only direct entries, so jars in subdirectories are not considered,
            // and the parallel stream leaves the order within each group unspecified.
            files.parallel()
                    .filter(this::isJarFile)
                    .forEach(path -> {
                        String fileName = path.getFileName().toString();
                        JarInfo jarInfo = parseJarName(fileName);
                        if (jarInfo != null) {
                            jarGroups.computeIfAbsent(jarInfo.name, k -> Collections.synchronizedList(new ArrayList<>()))
                                    .add(jarInfo);
                        }
                    });
        }

        return jarGroups;
    }

    /**
     * 判断是否为jar文件
     */
    private boolean isJarFile(Path path) {
        // The extension check ignores case, but PATTERN requires a lower-case .jar, so a file
        // named like Foo-1.0.JAR passes here and is then dropped by parseJarName.
        return Files.isRegularFile(path) &&
                path.getFileName().toString().toLowerCase().endsWith(".jar");
    }

    /**
     * 清理同名jar包组
     */
    private void cleanJarGroup(Path directory, List<JarInfo> sameNameJars,
                               JarInfo targetJar, CleanResult result) {
        // 对同名jar包按版本排序
        synchronized (sameNameJars) {
            // The arguments are swapped to sort newest first, and locking on the list matches the
            // lock Collections.synchronizedList uses. Example: 2.0, 1.10 and 1.9 sort as 2.0,
            // 1.10, 1.9, because parts are compared as numbers.
            sameNameJars.sort((j1, j2) -> compareVersion(j2.version, j1.version));
        }

        result.addInfo("发现同名jar包 " + targetJar.name + " 的版本:");
        sameNameJars.forEach(jar -> result.addInfo("  - " + jar.fullName + " (版本: " + jar.version + ")"));

        // 找出最高版本
        JarInfo highestVersion = sameNameJars.get(0);
        // The entry that sorts first is kept whether or not it is the target, so a target with a
        // newer copy beside it is itself deleted. Versions that compare equal, such as 1.0 and
        // 1.0.0, keep the order the scan produced.
        result.addInfo("最高版本: " + highestVersion.fullName);

        // 删除所有非最高版本的jar包
        for (int i = 1; i < sameNameJars.size(); i++) {
            JarInfo jarToDelete = sameNameJars.get(i);

            // In dry-run mode nothing on disk is touched; the file is only recorded under
            // would-delete.
            if (config.isDryRun()) {
                // 模拟运行
                result.addInfo("[DRY-RUN] 将删除: " + jarToDelete.fullName);
                result.addWouldDelete(jarToDelete.fullName);
            } else {
                // 实际删除
                deleteJarFile(directory, jarToDelete, result);
            }
        }
    }

    /**
     * 删除jar文件
     */
    private void deleteJarFile(Path directory, JarInfo jarToDelete, CleanResult result) {
        // fullName is the bare file name from the scan, so resolving it against the directory
        // gives the path that was listed.
        Path fileToDelete = directory.resolve(jarToDelete.fullName);

        try {
            // 检查文件是否存在
            if (!Files.exists(fileToDelete)) {
                result.addWarning("文件不存在，跳过删除: " + jarToDelete.fullName);
                return;
            }

            // 检查文件是否可写
            if (!Files.isWritable(fileToDelete)) {
                result.addWarning("文件为只读，无法删除: " + jarToDelete.fullName);
                return;
            }

            // 备份文件（如果需要）
            if (config.isBackupBeforeDelete()) {
                // If the copy fails, backupFile throws, the catch below records the error and this
                // file is not deleted.
                backupFile(fileToDelete, result);
            }

            // 删除文件
            Files.delete(fileToDelete);
            result.addDeleted(jarToDelete.fullName);
            result.addInfo("已删除: " + jarToDelete.fullName);

        } catch (IOException e) {
            result.addError("删除文件失败: " + jarToDelete.fullName + ", 原因: " + e.getMessage());
        }
    }

    /**
     * 备份文件
     */
    private void backupFile(Path sourceFile, CleanResult result) throws IOException {
        // With no directory set no copy is made, and the caller goes on to delete the file anyway.
        if (config.getBackupDirectory() == null) {
            return;
        }

        Path backupDir = Paths.get(config.getBackupDirectory());
        String fileName = sourceFile.getFileName().toString();
        Path backupFile = backupDir.resolve(fileName);

        try {
            // A backup with the same file name from an earlier run is overwritten.
            Files.copy(sourceFile, backupFile, StandardCopyOption.REPLACE_EXISTING);
            result.addInfo("已备份: " + fileName + " -> " + backupFile);
        } catch (IOException e) {
            throw new IOException("备份文件失败: " + e.getMessage(), e);
        }
    }

    /**
     * 解析jar包名称，提取名称和版本
     */
    private JarInfo parseJarName(String jarName) {
        // Null or blank names yield null, which the scanners skip and cleanLowerVersionJars
        // reports as an error.
        if (jarName == null || jarName.trim().isEmpty()) {
            return null;
        }

        Matcher matcher = PATTERN.matcher(jarName.trim());
        if (matcher.matches()) {
            // fullName keeps the trimmed input as given; name and version are the two PATTERN
            // groups.
            return new JarInfo(jarName.trim(), matcher.group(1), matcher.group(2));
        }
        return null;
    }

    /**
     * 比较两个版本号
     */
    private int compareVersion(String version1, String version2) {
        // A null version sorts below any non-null one, and equal strings return 0 without parsing.
        if (version1 == null && version2 == null) return 0;
        if (version1 == null) return -1;
        if (version2 == null) return 1;
        if (version1.equals(version2)) return 0;

        // Example: 1.2-RC1 against 1.2 gives base versions 1.2 and 1.2, which tie, so suffix ranks
        // 4 and 5 decide and the RC sorts lower. Digits after a suffix are not compared, so
        // 1.2-RC1 and 1.2-RC2 tie.
        VersionInfo v1 = parseVersionInfo(version1);
        VersionInfo v2 = parseVersionInfo(version2);

        // 首先比较基础版本号
        int baseCompare = compareBaseVersion(v1.baseVersion, v2.baseVersion);
        if (baseCompare != 0) return baseCompare;

        // 基础版本号相同，比较后缀优先级
        return Integer.compare(v1.suffixPriority, v2.suffixPriority);
    }

    /**
     * 解析版本信息
     */
    private VersionInfo parseVersionInfo(String version) {
        if (version == null) {
            // Null maps to base 0 with the no-suffix rank.
            return new VersionInfo("0", SUFFIX_PRIORITY.getOrDefault("", 5));
        }

        String baseVersion = version;
        int suffixPriority = SUFFIX_PRIORITY.getOrDefault("", 5);

        // 检查是否包含已知后缀
        for (Map.Entry<String, Integer> entry : SUFFIX_PRIORITY.entrySet()) {
            String suffix = entry.getKey();
            // The empty key is the default rank, not a suffix to match.
            if (suffix.isEmpty()) continue;

            // 匹配 -后缀 或 -后缀数字 的模式
            Pattern suffixPattern = Pattern.compile("^(.+?)-" + suffix + "(\\d*)$", Pattern.CASE_INSENSITIVE);
            // The match ignores case and is anchored at the end, so 3.0-snapshot or 3.0-Beta2
            // match, but 3.0.RELEASE, with a dot, does not and is compared whole as a base
            // version. No two keys can match the same string, so the map's iteration order does
            // not change the result.
            Matcher matcher = suffixPattern.matcher(version);

            if (matcher.matches()) {
                baseVersion = matcher.group(1);
                suffixPriority = entry.getValue();
                break;
            }
        }

        return new VersionInfo(baseVersion, suffixPriority);
    }

    /**
     * 比较基础版本号
     */
    private int compareBaseVersion(String version1, String version2) {
        if (version1 == null && version2 == null) return 0;
        if (version1 == null) return -1;
        if (version2 == null) return 1;

        // Example: 1.10.2 against 1.9 splits into 1, 10, 2 and 1, 9; the second parts compare as
        // numbers, 10 > 9, so the first is higher, where plain text comparison would say the
        // opposite.
        String[] parts1 = version1.split("\\.");
        String[] parts2 = version2.split("\\.");

        int maxLength = Math.max(parts1.length, parts2.length);

        for (int i = 0; i < maxLength; i++) {
            // Missing parts count as 0, so 1.0 and 1.0.0 compare equal, and 2.0.1 is above 2.0.
            String part1 = i < parts1.length ? parts1[i] : "0";
            String part2 = i < parts2.length ? parts2[i] : "0";

            // 尝试数字比较
            Integer num1 = tryParseInt(part1);
            Integer num2 = tryParseInt(part2);

            // If either part isn't an int, both are compared as text, so 1.x against 1.2 puts x
            // above 2 by character code.
            if (num1 != null && num2 != null) {
                int numCompare = Integer.compare(num1, num2);
                if (numCompare != 0) return numCompare;
            } else {
                // 字符串比较
                int strCompare = part1.compareTo(part2);
                if (strCompare != 0) return strCompare;
            }
        }

        return 0;
    }

    /**
     * 安全地解析整数
     */
    private Integer tryParseInt(String str) {
        // Blank, non-numeric or out-of-range parts, such as 2147483648, give null so the caller
        // falls back to text comparison; a date-like 20240303 still fits in an int.
        if (str == null || str.trim().isEmpty()) {
            return null;
        }
        try {
            return Integer.parseInt(str.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Jar包信息类
     */
    public static class JarInfo {
        /**
         * fullName is the file name as parsed, name is the grouping key and version is the text
         * after the first hyphen-digit split.
         */
        public final String fullName;
        public final String name;
        public final String version;

        public JarInfo(String fullName, String name, String version) {
            this.fullName = fullName;
            this.name = name;
            this.version = version;
        }

        @Override
        public String toString() {
            return String.format("JarInfo{fullName='%s', name='%s', version='%s'}",
                    fullName, name, version);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            JarInfo jarInfo = (JarInfo) o;
            // Entries are equal only when all three strings are, so the same artifact under
            // different file names stays distinct.
            return Objects.equals(fullName, jarInfo.fullName) &&
                    Objects.equals(name, jarInfo.name) &&
                    Objects.equals(version, jarInfo.version);
        }

        @Override
        public int hashCode() {
            return Objects.hash(fullName, name, version);
        }
    }

    /**
     * 版本信息内部类
     */
    private static class VersionInfo {
        final String baseVersion;
        final int suffixPriority;

        VersionInfo(String baseVersion, int suffixPriority) {
            this.baseVersion = baseVersion != null ? baseVersion : "0";
            this.suffixPriority = suffixPriority;
        }
    }

    /**
     * 清理结果类
     */
    public static class CleanResult {
        /**
         * Synchronized lists let results be added from several threads; each add method drops null
         * or blank text, so none of these lists holds empty entries.
         */
        private final List<String> deletedFiles = Collections.synchronizedList(new ArrayList<>());
        private final List<String> wouldDeleteFiles = Collections.synchronizedList(new ArrayList<>());
        private final List<String> errors = Collections.synchronizedList(new ArrayList<>());
        private final List<String> warnings = Collections.synchronizedList(new ArrayList<>());
        private final List<String> infos = Collections.synchronizedList(new ArrayList<>());

        public void addDeleted(String fileName) {
            if (fileName != null && !fileName.trim().isEmpty()) {
                deletedFiles.add(fileName);
            }
        }

        public void addWouldDelete(String fileName) {
            if (fileName != null && !fileName.trim().isEmpty()) {
                wouldDeleteFiles.add(fileName);
            }
        }

        public void addError(String error) {
            if (error != null && !error.trim().isEmpty()) {
                errors.add(error);
            }
        }

        public void addWarning(String warning) {
            if (warning != null && !warning.trim().isEmpty()) {
                warnings.add(warning);
            }
        }

        public void addInfo(String info) {
            if (info != null && !info.trim().isEmpty()) {
                infos.add(info);
            }
        }

        public List<String> getDeletedFiles() {
            // Getters return snapshots, so callers can't alter the result through them.
            return new ArrayList<>(deletedFiles);
        }

        public List<String> getWouldDeleteFiles() {
            return new ArrayList<>(wouldDeleteFiles);
        }

        public List<String> getErrors() {
            return new ArrayList<>(errors);
        }

        public List<String> getWarnings() {
            return new ArrayList<>(warnings);
        }

        public List<String> getInfos() {
            return new ArrayList<>(infos);
        }

        public boolean hasErrors() {
            return !errors.isEmpty();
        }

        public boolean hasWarnings() {
            return !warnings.isEmpty();
        }

        /**
         * Success depends on errors only; warnings such as a skipped read-only file don't count.
         */
        public boolean isSuccessful() {
            return errors.isEmpty();
        }

        public int getDeletedCount() {
            return deletedFiles.size();
        }

        public int getWouldDeleteCount() {
            return wouldDeleteFiles.size();
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            // Sections appear in a fixed order (deleted, would-delete, errors, warnings, details),
            // and empty ones are left out.
            sb.append("=== JAR清理结果 ===\n");

            if (!deletedFiles.isEmpty()) {
                sb.append("已删除文件 (").append(deletedFiles.size()).append("个):\n");
                deletedFiles.forEach(file -> sb.append("  ✓ ").append(file).append("\n"));
            }

            if (!wouldDeleteFiles.isEmpty()) {
                sb.append("将要删除文件 (").append(wouldDeleteFiles.size()).append("个):\n");
                wouldDeleteFiles.forEach(file -> sb.append("  - ").append(file).append("\n"));
            }

            if (!errors.isEmpty()) {
                sb.append("错误信息:\n");
                errors.forEach(error -> sb.append("  ✗ ").append(error).append("\n"));
            }

            if (!warnings.isEmpty()) {
                sb.append("警告信息:\n");
                warnings.forEach(warning -> sb.append("  ⚠ ").append(warning).append("\n"));
            }

            if (!infos.isEmpty()) {
                sb.append("详细信息:\n");
                infos.forEach(info -> sb.append("  ℹ ").append(info).append("\n"));
            }

            return sb.toString();
        }
    }
}
