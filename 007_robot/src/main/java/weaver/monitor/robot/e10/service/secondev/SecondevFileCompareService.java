/*
 * Compares a web application's deployed WEB-INF lib and classes files with the MD5 hashes listed
 * in JSON manifests, reporting added, updated and deleted paths, and separately lists weaver
 * release jars under a server's ROOT lib directory. serviceCompare drives the comparison: it reads
 * every manifest into a path-to-FileInfo source map, walks WEB-INF on a thread pool hashing
 * matching files into a target map, adds marked jars from the install lib directory, then diffs
 * the two maps by key and hash. Both maps are keyed by full path strings, so a file only pairs up
 * when both sides build the identical string. scanServerLibDir reuses the same semaphore-bounded
 * pool pattern to build jar records keyed by name.
 */
package weaver.monitor.robot.e10.service.secondev;

import cn.hutool.crypto.digest.DigestUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import org.apache.commons.lang.SystemUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.robot.core.monitor.common.TimeUtil;

public class SecondevFileCompareService {
    /**
     * Log entries are written under the SecondevRobotService logger name, not this class's.
     */
    private static Logger logger = LogManager.getLogger(SecondevRobotService.class);


    /**
     * Sets the worker count for the fixed pools created by scanDirectoryNew and scanServerLibDir.
     */
    private static final int THREAD_POOL_SIZE = Runtime.getRuntime().availableProcessors();
    /**
     * Chunk size used when calculateMD5 streams a file.
     */
    private static final int BUFFER_SIZE = 128 * 1024; // 128KB buffer




    /**
     * 对比业务文件
     *
     * @param rootPath    本地服务根目录
     * @param installPath Server安装template路径
     * @param suffix      二开过滤文件后缀表
     */
    @SuppressWarnings("unchecked")
    public static JSONObject serviceCompare(String rootPath, String installPath, String serverName, String suffix) {
        // Any exception in the steps below is caught and printed, and the object is returned with
        // no "data" key, so callers must tell that case apart from an empty map.
        JSONObject result = new JSONObject();
        logger.info(">>>>>> rootPath : " + rootPath + " " + suffix);
        try {
            // suffix must be a bracketed list. For "[.jar, .class]" the brackets are dropped and
            // the rest is split on commas plus optional spaces, giving [".jar", ".class"]. A null
            // suffix, or one shorter than two characters, throws here and the result has no data.
            String trimmedString = suffix.substring(1, suffix.length() - 1);
            String[] elements = trimmedString.split(",\\s*");
            List<String> list = Arrays.asList(elements);
            Long time1 = System.currentTimeMillis();
            // searchFiles reads only the direct children of WEB-INF, not its subdirectories.
            List<File> weaverJsonFilesRecursively = findWeaverJsonFilesRecursively(rootPath + File.separator + "WEB-INF", serverName);
            logger.info(">>>>serviceCompare jsonfile: " + (System.currentTimeMillis() - time1));
            Long timeStart = System.currentTimeMillis();
            Map<String, FileInfo> sourceMap = null;
            Map<String, FileInfo> targetMap = null;
            // With no manifest there is nothing to compare against, so no scan runs and data is an
            // empty map.
            if (weaverJsonFilesRecursively.size() > 0) {
                sourceMap = new ConcurrentHashMap<>();
                targetMap = new ConcurrentHashMap<>();
                for (File weaverJsonFile : weaverJsonFilesRecursively) {
                    // Every manifest feeds the same map, and a later manifest overwrites an
                    // earlier entry for the same path. A concurrent map is needed because
                    // parseJsonFile writes from a parallel stream.
                    sourceMap = parseJsonFile(sourceMap, rootPath, weaverJsonFile.getPath(), list);
                }
                Long time2 = System.currentTimeMillis();
                logger.info(">>>>serviceCompare parseJson: " + (time2 - timeStart));
                targetMap = scanDirectoryNew(targetMap, rootPath + File.separator + "WEB-INF", list);
                // The install lib jars are keyed by their install lib path, so they count as added
                // unless a manifest entry yields the identical path string.
                Map<String, FileInfo> stringFileInfoMap = checkServerLib(installPath);
                targetMap.putAll(stringFileInfoMap);
                Long time3 = System.currentTimeMillis();
                logger.info(">>>>serviceCompare scan: " + (time3 - time2));
                Map<String, Object> map = compareMapsNew(sourceMap, targetMap);

                Long time4 = System.currentTimeMillis();
                logger.info(">>>>serviceCompare compare: " + (time4 - time3));
                result.put("data", map);

            } else {
                result.put("data", new HashMap<>());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static Map<String, FileInfo> checkServerLib(String installPath) throws IOException {
        // Lists installPath/lib without descending into it. Jars whose manifest carries the
        // second-development id attribute are hashed, and the map is returned partly filled if
        // anything fails midway.
        Map<String, FileInfo> targetMap = new HashMap<>();
        try {
            String serverLib = installPath + File.separator + "lib";
            File serverLibDir = new File(serverLib);
            if (serverLibDir.exists()) {
                File[] files = serverLibDir.listFiles();
                for (File file : files) {
                    if (file.isFile() && file.getName().endsWith(".jar")) {
                        boolean mfCheck = jarMFCheck(file);
                        if (mfCheck) {
                            String md5 = null;
                            try (InputStream is = Files.newInputStream(file.toPath())) {
                                md5 = DigestUtil.md5Hex(is);
                            }
                            targetMap.put(file.getPath(), new FileInfo(md5, -1));
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.info("checkServerLib erro " + e.getMessage());
        }
        return targetMap;
    }

    /**
     * MF check & 是否是二开jar包
     */
    public static boolean jarMFCheck(File tempFile) {
        // A jar with no manifest makes getManifest return null, and the resulting exception is
        // logged and treated as false. Likewise a blank or absent attribute gives false.
        try (JarFile jarFile = new JarFile(tempFile)) {
            //读取MANIFEST.MF
            Attributes mainAttributes = jarFile.getManifest().getMainAttributes();
            String attribute_test = mainAttributes.getValue("weaver-ecode-seconddev-id");
            if (StringUtils.isNotBlank(attribute_test)) {
                return true;
            }

        } catch (Exception e) {
            logger.error("jar File jarMFCheck Error:", e);
        }
        return false;
    }

    public static List<File> findWeaverJsonFilesRecursively(String directoryPath, String serverName) {
        List<File> result = new ArrayList<>();
        File directory = new File(directoryPath);

        // A missing directory gives an empty list, which serviceCompare treats as "nothing to
        // compare".
        if (!directory.exists()) {
            return result;
        }

        searchFiles(directory, result, serverName);
        return result;
    }

    private static void searchFiles(File directory, List<File> result, String serverName) {
        // listFiles returns null on an I/O error or for a non-directory, and that case yields no
        // matches.
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                if (!file.isDirectory()) {
                    String fileName = file.getName();
                    // The prefix test is case-sensitive. With serverName "app", "app-1.json"
                    // matches, while "App.json" and "app.JSON" do not.
                    if (fileName.startsWith(serverName) && fileName.endsWith(".json")) {
                        result.add(file);
                    }
                }

            }
        }
    }


    /**
     * Pairs a hex MD5 with a size. Every constructor call in this class passes -1 for the size.
     * md5 is left mutable because compareMapsNew fills it in when it is null.
     */
    static class FileInfo {
        String md5;
        long size;

        FileInfo(String md5, long size) {
            this.md5 = md5;
            this.size = size;
        }
    }

    /**
     * 解析业务Json文件
     *
     * @return 解析json
     */
    private static Map<String, FileInfo> parseJsonFile(Map<String, FileInfo> map, String installPath, String filePath, List<String> list) throws Exception {
        // 读取 JSON 文件并解析
        String content = new String(Files.readAllBytes(Paths.get(filePath)));
        // The manifest must be a top-level JSON array of objects carrying "filePath" and "md5",
        // and the file is decoded with the platform default charset.
        JSONArray jsonArray = JSON.parseArray(content);
        // 遍历 JSON 数组并收集符合条件的路径
        jsonArray.parallelStream().forEach(item -> {
            JSONObject obj = (JSONObject) item;
            String filePaths = obj.getString("filePath");
            // 检查路径是否不包含"commondb"且以"/WEB-INF/lib"或"/WEB-INF/classes"开头
            if (!filePaths.contains("commondb") && !filePaths.contains("opt_cache_class_for_load") && !filePaths.contains("sqlupgrade") && !filePaths.contains("sdk_weaver-") && !filePaths.contains("lib_duplicateJar") && (filePaths.startsWith("/WEB-INF/lib") || filePaths.startsWith("/WEB-INF/classes")) && list.stream().filter(e -> e != null).anyMatch(e -> filePaths.endsWith(e.toLowerCase()))) {
                // Manifest paths start with "/", so a root of "/srv/app" gives
                // "/srv/app/WEB-INF/lib/a.jar".
                String path = installPath + filePaths;
                String md5 = obj.getString("md5");
                if (SystemUtils.IS_OS_WINDOWS) {
                    // On Windows, Paths.get rewrites forward slashes as backslashes, so this key
                    // matches the string form that Files.walk produces in scanDirectoryNew.
                    path = Paths.get(path).toString();
                }
                map.put(path, new FileInfo(md5, -1));
            }
        });
        return map;
    }


    /**
     * 扫描目录并返回符合条件的文件信息map
     *
     * @param resultMap 结果map
     * @param dirPath   要扫描的目录路径
     * @return 包含符合条件的文件信息的map
     */
    private static Map<String, FileInfo> scanDirectoryNew(Map<String, FileInfo> resultMap, String dirPath, List<String> list) throws Exception {
        // Walks the whole WEB-INF tree recursively and submits one hashing task per regular file.
        // The results are written into the map passed in and returned.
        Path root = Paths.get(dirPath);
        ExecutorService executor = Executors.newFixedThreadPool(THREAD_POOL_SIZE);
        ExecutorCompletionService<Void> completionService = new ExecutorCompletionService<>(executor);
        // Caps in-flight tasks at 200. The fixed pool's queue is unbounded, so without this the
        // walk would enqueue every file at once. Each task gives its permit back in a finally
        // block, even when hashing throws.
        Semaphore semaphore = new Semaphore(200);
        try (Stream<Path> pathStream = Files.walk(root)) {
            // Counts submissions so that the wait loop below takes exactly one completion per
            // task.
            AtomicInteger submittedTasks = new AtomicInteger();
            pathStream
                    .filter(Files::isRegularFile)
                    .forEach(path -> {
                        try {
                            semaphore.acquire();
                            completionService.submit(() -> {
                                try {
                                    // The walk covers all of WEB-INF, but only files under its
                                    // classes or lib subtrees are hashed.
                                    if (isInTargetDirectory(path, root)) {
                                        String pathString = path.toString();
                                        // 检查路径是否不包含"commondb"且以"lib或classes"
                                        if (!pathString.contains("commondb") && !pathString.contains("opt_cache_class_for_load") && !pathString.contains("sqlupgrade") && !pathString.contains("sdk_weaver-") && !pathString.contains("lib_duplicateJar") && list.stream().filter(e -> e != null).anyMatch(e -> pathString.endsWith(e.toLowerCase()))) {
                                            String md5 = null;
                                            try (InputStream is = Files.newInputStream(path)) {
                                                md5 = DigestUtil.md5Hex(is);
                                            }
                                            resultMap.put(pathString, new FileInfo(md5, -1));
                                        }
                                    }
                                } finally {
                                    semaphore.release();
                                }
                                return null;
                            });
                            submittedTasks.incrementAndGet();
                        } catch (InterruptedException ie) {
                            // Restores the interrupt flag. Each later acquire then throws at once,
                            // so every remaining file is skipped, and take() below also throws.
                            Thread.currentThread().interrupt();
                            logger.warn("Interrupted while processing: " + path);
                        }
                    });

            // 确保所有任务完成
            for (int i = 0; i < submittedTasks.get(); i++) {
                // get() rethrows any task failure wrapped in an ExecutionException. That ends the
                // method with the exception, which serviceCompare catches.
                completionService.take().get();
            }
        } finally {
            // Runs on success and on failure. Queued tasks still finish, but nothing new is
            // accepted, and the pool threads end after that.
            executor.shutdown();
        }
        return resultMap;
    }

    private static boolean isInTargetDirectory(Path filePath, Path rootPath) {
        try {
            // relativize throws IllegalArgumentException when the two paths are of different
            // kinds, for example one absolute and one relative, and that case counts as outside
            // the target.
            Path relativePath = rootPath.relativize(filePath);
            String pathString = relativePath.toString().replace('\\', '/');
            // Backslashes are normalised first, so Windows paths test the same way. "lib/a.jar"
            // and "classes/x/Y.class" match, but "libs/a.jar" and "web.xml" do not.
            return pathString.startsWith("classes/") ||
                    pathString.startsWith("lib/") ||
                    pathString.equals("classes") ||
                    pathString.equals("lib");
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private static String calculateMD5(Path path) throws Exception {
        // Reads the file in 128KB chunks and renders each digest byte as two lowercase hex digits,
        // so a 16-byte MD5 becomes 32 characters.
        try (InputStream is = Files.newInputStream(path)) {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            while ((read = is.read(buffer)) != -1) {
                md.update(buffer, 0, read);
            }
            byte[] digest = md.digest();
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        }
    }

    /**
     * 比较两个 map 然后返回结果 Map
     *
     * @param source Json配置文件
     * @param target 本地文件
     * @return 比较结果 Map
     */
    private static Map<String, Object> compareMapsNew(Map<String, FileInfo> source, Map<String, FileInfo> target) {
        // Runs three parallel passes on the common pool and joins each one before starting the
        // next. added holds target keys missing from source, removed holds source keys missing
        // from target, and modified holds shared keys whose hashes differ. The sets are concurrent
        // because the parallel streams write to them.
        Map<String, Object> compareMap = new HashMap<>();
        Set<String> added = Collections.newSetFromMap(new ConcurrentHashMap<>());
        Set<String> removed = Collections.newSetFromMap(new ConcurrentHashMap<>());
        ForkJoinPool.commonPool().submit(() ->
                target.keySet().parallelStream()
                        .forEach(key -> {
                            if (!source.containsKey(key)) {
                                added.add(key);
                            }
                        })
        ).join();
        // 查找删除的文件
        ForkJoinPool.commonPool().submit(() ->
                source.keySet().parallelStream()
                        .forEach(key -> {
                            if (!target.containsKey(key)) {
                                removed.add(key);
                            }
                        })
        ).join();
        Set<String> modified = Collections.newSetFromMap(new ConcurrentHashMap<>());
        // 查找修改的文件
        ForkJoinPool.commonPool().submit(() ->
                target.keySet().parallelStream().
                        forEach(path -> {
                            if (source.containsKey(path)) {
                                FileInfo sourceInfo = source.get(path);
                                FileInfo targetInfo = target.get(path);
                                // 计算md5(如果尚未计算)
                                if (targetInfo.md5 == null) {
                                    try {
                                        String newMd5 = DigestUtil.md5Hex(new File(path));
                                        // The comparison is exact string equality, so it is
                                        // case-sensitive.
                                        if (!sourceInfo.md5.equals(newMd5)) {
                                            modified.add(path);
                                        }
                                        targetInfo.md5 = newMd5;
                                    } catch (Exception e) {
                                        logger.info("Error calculating MD5 for: " + path);
                                        modified.add(path);
                                    }
                                } else if (!sourceInfo.md5.equals(targetInfo.md5)) {
                                    modified.add(path);
                                }
                            }
                        })
        ).join();
        // Example: source {A, B} and target {B, C}, with B's hashes differing, give addList [C],
        // updateList [B] and deleteList [A].
        compareMap.put("addList", added);
        compareMap.put("updateList", modified);
        compareMap.put("deleteList", removed);
        // 返回结果
        compareMap.put("sourceCount", source.size());
        // targetCount includes the jars merged in from the install lib directory.
        compareMap.put("targetCount", target.size());

        return compareMap;
    }

    private static <T> List<List<T>> partition(List<T> list, int size) {
        // Splits the list into consecutive slices of at most size items: 5 items with size 2 give
        // [0,2), [2,4) and [4,5). Each slice is a subList view backed by the original list.
        List<List<T>> partitions = new ArrayList<>();
        for (int i = 0; i < list.size(); i += size) {
            partitions.add(list.subList(i, Math.min(i + size, list.size())));
        }
        return partitions;
    }


    /**
     * Describes one release jar: its name and version taken from the file name, its MD5, and the
     * identity of the server it came from. scanServerLibDir leaves deleteType at its default of 0.
     */
    static class SecLibFile {

        private String jarName;

        private String jarVersion;

        private String md5Sum;

        private String serverIp;


        private int deleteType = 0;

        private String createTime;

        private String serverId;

        private String serverName;

        public String getServerId() {
            return serverId;
        }

        public void setServerId(String serverId) {
            this.serverId = serverId;
        }

        public String getServerName() {
            return serverName;
        }

        public void setServerName(String serverName) {
            this.serverName = serverName;
        }

        public String getJarName() {
            return jarName;
        }

        public void setJarName(String jarName) {
            this.jarName = jarName;
        }

        public String getJarVersion() {
            return jarVersion;
        }

        public void setJarVersion(String jarVersion) {
            this.jarVersion = jarVersion;
        }

        public String getMd5Sum() {
            return md5Sum;
        }

        public void setMd5Sum(String md5Sum) {
            this.md5Sum = md5Sum;
        }

        public String getServerIp() {
            return serverIp;
        }

        public void setServerIp(String serverIp) {
            this.serverIp = serverIp;
        }

        public int getDeleteType() {
            return deleteType;
        }

        public void setDeleteType(int deleteType) {
            this.deleteType = deleteType;
        }

        public String getCreateTime() {
            return createTime;
        }

        public void setCreateTime(String createTime) {
            this.createTime = createTime;
        }
    }

    public static JSONObject scanServerLibDir(String installPath, String ip, String serverId, String serverName) {

        JSONObject result = new JSONObject();
        Map<String, SecLibFile> resultMap = new ConcurrentHashMap<>();
        // Builds installPath/webapps/ROOT/WEB-INF/lib, and Files.walk descends into every
        // subdirectory below it.
        String rootPath = installPath + File.separator + "webapps" + File.separator + "ROOT" + File.separator + "WEB-INF" + File.separator + "lib";
        logger.info(">>>>scanServerLibDir " + rootPath + " " + ip);
        Path root = Paths.get(rootPath);
        ExecutorService executor = Executors.newFixedThreadPool(THREAD_POOL_SIZE);
        ExecutorCompletionService<Void> completionService = new ExecutorCompletionService<>(executor);
        // Bounds in-flight tasks at 200 in the same way as scanDirectoryNew, and every task
        // releases its permit in finally.
        Semaphore semaphore = new Semaphore(200);
        try (Stream<Path> pathStream = Files.walk(root)) {
            AtomicInteger submittedTasks = new AtomicInteger();
            pathStream
                    .filter(Files::isRegularFile)
                    .forEach(path -> {
                        try {
                            semaphore.acquire();
                            completionService.submit(() -> {
                                try {
                                    String pathString = path.toString();
                                    if (isWeaverReleaseJar(pathString)) {
                                        SecLibFile secLibFile = parseJarFile(pathString);
                                        if (Objects.nonNull(secLibFile)) {
                                            String md5 = null;
                                            try (InputStream is = Files.newInputStream(path)) {
                                                md5 = DigestUtil.md5Hex(is);
                                            }
                                            secLibFile.setMd5Sum(md5);
                                            secLibFile.setServerIp(ip);
                                            secLibFile.setServerId(serverId);
                                            secLibFile.setServerName(serverName);
                                            // The timestamp is taken per jar, when its hash
                                            // finishes.
                                            secLibFile.setCreateTime(TimeUtil.getCurrentTimeString());

                                            // The key is the jar name without its version, so two
                                            // versions of one jar leave a single entry. Which one
                                            // remains depends on which task writes last.
                                            resultMap.put(secLibFile.getJarName(), secLibFile);
                                        }
                                    }
                                } finally {
                                    semaphore.release();
                                }
                                return null;
                            });
                            submittedTasks.incrementAndGet();
                        } catch (InterruptedException ie) {
                            Thread.currentThread().interrupt();
                            logger.info("Interrupted while processing: " + path);
                        }
                    });
            // 确保所有任务完成
            for (int i = 0; i < submittedTasks.get(); i++) {
                completionService.take().get();
            }
        } catch (Exception e) {
            logger.error("scanServerLibDir error: " + rootPath, e);
        } finally {
            executor.shutdown();
        }

        // Any failure, including a missing directory, is logged, and "data" holds whatever was
        // collected.
        result.put("data", resultMap);
        return result;

    }

    /**
     * jar包名称是否为 weaver-xxxx.RELEASE.jar
     */
    public static boolean isWeaverReleaseJar(String filePath) {
        // Looks only at the file name, and every test is case-sensitive.
        // "weaver-hrm-1.0.RELEASE.jar" passes, while "weaver-hrm-1.0.jar" and
        // "weaver-hrm-1.0.release.jar" fail.
        try {
            if (filePath == null) {
                return false;
            }
            File file = new File(filePath);
            String fileName = file.getName();
            if (!fileName.startsWith("weaver-") || !fileName.contains(".RELEASE.") || !fileName.endsWith(".jar")) {
                return false;
            }

        } catch (Exception e) {
            logger.error("isWeaverReleaseJar", e);
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Splits the name at its last dash: "weaver-hrm-service-10.0.RELEASE.jar" gives name
     * "weaver-hrm-service" and version "10.0.RELEASE". The .jar check is case-sensitive, and a
     * name without any dash yields null.
     */
    public static SecLibFile parseJarFile(String jarFile) {
        if (!jarFile.endsWith(".jar")) {
            return null;
        }
        File file = new File(jarFile);
        String fileName = file.getName();

        // 去掉 .jar 后缀
        String baseName = fileName.substring(0, fileName.length() - 4);

        // 找到最后一个 - 的位置
        int lastDash = baseName.lastIndexOf("-");
        if (lastDash == -1) {
            return null; // 如果没找到 - 符号，直接返回 null
        }

        // Everything before the last dash becomes the name, so dashes inside the name stay in it.
        String name = baseName.substring(0, lastDash);
        // A name that ends in a dash, such as "weaver-.jar", gives an empty version string.
        String version = baseName.substring(lastDash + 1);
        SecLibFile secLibFile = new SecLibFile();
        secLibFile.setJarName(name);
        secLibFile.setJarVersion(version);
        return secLibFile;
    }
}
