/*
 * Compares the files a service runs from against release manifest JSON files in its WEB-INF
 * folder, and reports added, updated and deleted files for each node. When isMasterMonitor is true
 * for a node, the scan runs locally: parseJsonFile builds the expected map, scanDirectoryNew and
 * checkServerLib build the actual map, compareMapsNew diffs them by path and MD5, and
 * compareDataProcess filters the result and turns it into rows. Other nodes are asked over HTTP
 * with the "serviceCompare" action, and their diff goes through the same row step. A second path,
 * checkEcologyXReplace, scans "weaver-*.RELEASE.jar" names and versions and syncs them into
 * secondev_lib_file. All methods share one static JdbcTemplate and a logger.
 */
package weaver.monitor.rule.common.ui.services.secondev;

import cn.hutool.core.io.FileUtil;
import cn.hutool.crypto.digest.DigestUtil;

import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.weaver.common.distribution.genid.IdGenerator;

import java.io.File;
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
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.SystemUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.common.ActionType;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.ServerMachine;
import weaver.monitor.rule.common.ui.TimeUtil;
import weaver.monitor.rule.common.ui.manage.ServerMachineManager;
import weaver.monitor.rule.common.ui.services.dashboard.DashBoardService;
import weaver.monitor.rule.common.ui.services.secondev.constant.SecondevPathConst;
import weaver.monitor.rule.common.ui.services.secondev.entity.SecLibFile;
import weaver.monitor.rule.common.ui.services.secondev.util.SecondevFileLogger;
import weaver.monitor.rule.common.ui.services.secondev.util.SecondevUtil;
import weaver.monitor.util.ContainerUtil;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.VersionUtil;

public class SecondevFileCompareService {

  private static SecondevFileLogger logger = SecondevFileLogger.getInstance();
  /**
   * Sets the thread count of the pool that scanDirectoryNew and scanServerLibDir each create per
   * call. Each pool is shut down when its walk ends.
   */
  private static final int THREAD_POOL_SIZE = Runtime.getRuntime().availableProcessors();
  private static final int BUFFER_SIZE = 128 * 1024; // 缓冲区大小为128KB
  /**
   * Looked up from the Spring context once, during class initialization, so the context must be
   * ready before any member of this class is first touched.
   */
  private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

  /**
   * 比较服务各节点运行包与发布清单的差异
   */
  public static Map<String, Object> serviceCompare(String serviceName) {
    // Every return carries "status". The early return for a disabled version gives status true and
    // empty data, with no "show" or "totalTime" keys.
    long startTime = System.currentTimeMillis();
    Map<String,Object> result = new HashMap<>(); //obj
    result.put("status",true);
    boolean check = SecondevFileCompareService.serCompareCheck();
    if (!check) {
      List<Object> data = new ArrayList<>();
      result.put("data",data);
      return result;
    }
    List<Object> data = new ArrayList<>();
    boolean showInfo = true;
    try {
      boolean containerDeploy = ContainerUtil.isContainerDeploy();
      // Container deployments are handled by serverCompareContainer alone, and its result is
      // returned unchanged, so it has no "totalTime".
      if (containerDeploy) {
        return serverCompareContainer(serviceName);
      }
      List<ServerInfo> serverInfosByServerName = ServerInfoManager.getInstance(ActionType.UPGRADE).getServerInfosByServerName(serviceName);

      for (ServerInfo serverInfo : serverInfosByServerName) {
        boolean isMaster = MachineInfoManager.getInstance().isMasterMonitor(serverInfo.getMachineInfo().getId());
        String installPath = serverInfo.getInstallPath();
        installPath = removeTrailingSeparator(installPath);
        String ip = serverInfo.getMachineInfo().getIp();
        // For example, an install path of "/opt/app/" becomes "/opt/app" and then
        // "/opt/app/webapps/ROOT". Keys built by parseJsonFile and scanDirectoryNew both start
        // from this string, so they line up.
        String rootPath = installPath + File.separator + "webapps" + File.separator + "ROOT";
        List<File> weaverJsonFilesRecursively = null;
        logger.info(ip+isMaster+ "++++++serviceCompare rootPath: " + rootPath);

        //判定是否显示字段
        if (!showInfo) {
          if ("weaver-secondev-service".equals(serverInfo.getServerName())) {
            showInfo = true;
          } else {
            List<ServerInfo> secondevSer = ServerInfoManager.getInstance(ActionType.UPGRADE).getServerInfosByServerName("weaver-secondev-service");
            if (serviceName.equals(secondevSer.get(0).getServerName())) {
              showInfo = true;
            }
          }

        }

        if (isMaster) {
          // Manifests are files directly inside WEB-INF whose names start with the service name
          // and end in ".json". searchFiles looks only at the folder's direct children.
          weaverJsonFilesRecursively = SecondevFileCompareService.findWeaverJsonFilesRecursively(rootPath + File.separator + "WEB-INF",serviceName);
          if (weaverJsonFilesRecursively.size() > 0) {
            Map<String, SecondevFileCompareService.FileInfo> sourceMap = new ConcurrentHashMap<>();
            Map<String, SecondevFileCompareService.FileInfo> targetMap = new ConcurrentHashMap<>();
            //source map
            for(File file : weaverJsonFilesRecursively) {
              // Every manifest adds into the same concurrent map. When two manifests list the same
              // path, the entry put last wins.
              sourceMap = SecondevFileCompareService.parseJsonFile(sourceMap, rootPath,file.getPath());
            }
            //target map
            targetMap = SecondevFileCompareService.scanDirectoryNew(targetMap, rootPath + File.separator + "WEB-INF");
            // Adds jars from installPath/lib whose manifest has the secondev id. Their keys sit
            // outside rootPath, so they never match a manifest key and always come out as added.
            targetMap = SecondevFileCompareService.checkServerLib(installPath,targetMap);

            Map<String, Object> map = SecondevFileCompareService.compareMapsNew(sourceMap, targetMap);
            //add
            Set<String> addSet = (Set<String>) map.get("addList");
            List<String> addList =  new ArrayList<>(addSet);
            //update
            Set<String> upSet = (Set<String>) map.get("updateList");
            List<String> upList = new ArrayList<>(upSet);
            //del
            Set<String> delSet = (Set<String>) map.get("deleteList");
            List<String> deleteList = new ArrayList<>(delSet);

            map.put("addList",addList);
            map.put("updateList",upList);
            map.put("deleteList",deleteList);


            List<Object> objects = SecondevFileCompareService.compareDataProcess(serverInfo, map,showInfo?"1":"0");
            data.addAll(objects);
          }
        } else {
          Map<String,Object> params = new HashMap<>();
          params.put("rootPath",rootPath);
          params.put("installPath",installPath);
          params.put("serverName",serviceName);
          params.put("suffixList", SecondevFileCompareService.suffixList());
          // Remote nodes compute the diff themselves. Their "data" object is expected to carry the
          // same addList, updateList and deleteList keys as the local map. A response that parses
          // to null skips only this node.
          String responseStr = HttpClient.doPostSecurity("serviceCompare", "e-monitor-robot-e10", ip, params, 21600000, 15000);
          JSONObject jsonObject = JSONObject.parseObject(responseStr);
          if (Objects.isNull(jsonObject)) {
            continue;
          }
          JSONObject serverData = jsonObject.getJSONObject("data");
          List<Object> objects = SecondevFileCompareService.compareDataProcess(serverInfo, serverData,showInfo?"1":"0");
          data.addAll(objects);
        }
      }
    } catch (Exception e) {
      // An exception stops the loop over the remaining nodes. Rows already collected are still
      // returned, with status false.
      result.put("status",false);
      e.printStackTrace();
      logger.info("++++++" +serviceName+ " serviceCompare error : " + e.getMessage());
    }

    if(showInfo) {
      result.put("show","y");
    } else {
      result.put("show","n");
    }

    result.put("data",data);
    // Elapsed wall time as text, such as "1532ms".
    result.put("totalTime",System.currentTimeMillis() - startTime + "ms");
    return result;
  }

  /**
   * Returns "y" when the node at this ip still has an added .jar or .class file after the
   * checkAddList filters, and "" otherwise. It is gated both by the version check and by the
   * "compareCheck" setting. Unlike serviceCompare, the local branch does not add jars from
   * installPath/lib.
   */
  public static String serverCompareByIp(String serviceName,String ip) {
    boolean check = serCompareCheck();
    if (!check) {
      return "";
    }
    if ("n".equals(SecondevUtil.getValueByKey("compareCheck"))) {
      return "";
    }
    List<ServerInfo> serverInfosByServerName = ServerInfoManager.getInstance(ActionType.UPGRADE).getServerInfosByServerName(serviceName);
    try {
      for (ServerInfo serverInfo : serverInfosByServerName) {
        if (serverInfo.getMachineInfo().getIp().equals(ip)) {
          boolean isMaster = MachineInfoManager.getInstance().isMasterMonitor(serverInfo.getMachineInfo().getId());
          String installPath = serverInfo.getInstallPath();
          installPath = removeTrailingSeparator(installPath);
          String rootPath = installPath + File.separator + "webapps" + File.separator + "ROOT";
          logger.info("++++++serviceCompare rootPath: " + rootPath);
          if (isMaster) {
            List<File> weaverJsonFilesRecursively = findWeaverJsonFilesRecursively(rootPath + File.separator + "WEB-INF",serviceName);
            if (weaverJsonFilesRecursively.size() > 0) {
              Map<String, FileInfo> sourceMap = new ConcurrentHashMap<>();
              Map<String, FileInfo> targetMap = new ConcurrentHashMap<>();
              //source map
              for(File file : weaverJsonFilesRecursively) {
                sourceMap = parseJsonFile(sourceMap, rootPath,file.getPath());
              }
              //target map
              targetMap = scanDirectoryNew(targetMap, rootPath + File.separator + "WEB-INF");

              Map<String, Object> map = compareMapsNew(sourceMap, targetMap);
              if (Objects.nonNull(map)) {
                Set<String> addSet = (Set<String>) map.get("addList");
                if (addSet.size() > 0) {
                  // The set is copied into a mutable list because checkAddList removes entries
                  // from it.
                  boolean b = checkAddList(addSet.stream().collect(Collectors.toList()), installPath);
                  if (b) {
                    return "y";
                  }
                }
              }
            }
          } else {
            Map<String,Object> params = new HashMap<>();
            params.put("rootPath",rootPath);
            params.put("installPath",installPath);
            params.put("serverName",serviceName);
            params.put("suffixList", suffixList());
            String responseStr = HttpClient.doPostSecurity("serviceCompare", "e-monitor-robot-e10", ip, params, 21600000, 15000);
            JSONObject jsonObject = JSONObject.parseObject(responseStr);

            // A missing or unparsable response raises an exception here, which the catch below
            // turns into "".
            Map<String, Object> data = jsonObject.getObject("data", Map.class);
            if (Objects.nonNull(data)) {

              logger.info(">>>>>>serverCompareByIp map : " + JSONObject.toJSONString(data));

              List<String> addListFromRemote = (List<String>) data.get("addList");
              if(addListFromRemote.size() > 0) {
                boolean b = checkAddList(addListFromRemote,installPath);
                if (b) {
                  return "y";
                }
              }
            }
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return "";
  }

  public static boolean jarMFCheck(File tempFile) {
    // Returns true only when the jar's main manifest has a non-blank "weaver-ecode-seconddev-id".
    // A jar with no manifest, or one that cannot be opened, lands in the catch and gives false.
    try (JarFile jarFile = new JarFile(tempFile);){
      Attributes mainAttributes = jarFile.getManifest().getMainAttributes();
      String value = mainAttributes.getValue("weaver-ecode-seconddev-id");
      if (StringUtils.isNotBlank(value)) {
        return true;
      }
    } catch (Exception e) {
      logger.error("jar File jarMFCheck Error:", e);
    }
    return false;
  }

  /**
   * 过滤二开jar
   * 如果jar已安装/已下架则过滤
   * class文件则提示
   * @return true 存在非法的jar或class文件
   */
  public static boolean checkAddList(List<String> addList,String installPath) {
    // Filters run in this order: whitelist substrings, secondev jars and delete-list entries from
    // SecondevUtil, weaver release jars, then jars recorded as installed. The first removeAll
    // calls change the caller's list, so it must be mutable. Example: for
    // [".../lib/weaver-crm-1.0.0.RELEASE.jar", ".../classes/Foo.class"], the first entry is
    // dropped as a release jar, and the second returns true unless it is whitelisted.
    boolean flag = false;
    if (addList.size() > 0) {
      //过滤白名单,跳过检测
      List<String> whiteList = getWhiteList();
      if (whiteList.size() > 0) {
        // Whitelist entries match as substrings of the full path, not as exact names.
        List<String> collect = addList.stream().filter(a -> whiteList.stream().anyMatch(b -> a.contains(b))).collect(Collectors.toList());
        addList.removeAll(collect);
      }

      String libPath = installPath + File.separator + "webapps" + File.separator + "ROOT" + File.separator + "WEB-INF" + File.separator + "lib";
      //二开包判定
      List<String> secJarList = SecondevUtil.getSecJarList(libPath);
      List<String> delList = SecondevUtil.secDelLst(libPath);
      if(secJarList.size() > 0) {
        addList.removeAll(secJarList);
      }
      if (delList.size() >0) {
        addList.removeAll(delList);
      }
      // 过滤weaver依赖包
      if (Objects.nonNull(addList) && addList.size() > 0) {
        addList = addList.stream().filter(a -> !SecondevFileCompareService.isWeaverReleaseJar(a)).collect(Collectors.toList());
      }
      // 过滤已通过二开服务安装的jar
      if (Objects.nonNull(addList) && addList.size() > 0) {
        addList = addList.stream().filter(a -> !SecondevFileCompareService.checkFileBeforeInstall(a)).collect(Collectors.toList());
      }
      //校验文件中是否有jar、class
      for (String s : addList) {
        if (s.endsWith(".jar") || s.endsWith(".class")) {
          logger.info(">>>>>>>>>>>serverCompareByIp illegal file "+ s);
          // The first remaining .jar or .class ends the check. Other suffixes such as .xml or .jsp
          // never make this true.
          return true;
        }
      }
    }
    return flag;
  }


  /**
   * 校验WEB-INF下的jar包是否已通过二开服务安装
   * @return true 已安装
   */
  public static boolean checkFileBeforeInstall(String filePath) {
    // Only .jar paths under WEB-INF are looked up, and paths containing "_secondev" or "_devLib"
    // are excluded first. A database error is treated as not installed, so the file stays in the
    // report.
    try {
      // 路径含_secondev或_devLib时不视为已安装
      if (filePath.contains("_secondev") || filePath.contains("_devLib")) {
        return false;
      }
      //如果不是jar文件,则不视为已安装
      if (!filePath.endsWith(".jar")) {
        return false;
      }

      if (!filePath.contains("WEB-INF")) {
        return false;
      }
      File file = new File(filePath);
      // Matches the bare file name as a substring of targetjars. Only non-deleted rows of the
      // secondev service with process_status 2 count.
      String tj = "%"+file.getName()+"%";
      String sql = "SELECT id FROM UP_PROCESS WHERE deleted = 0 AND process_status = 2 AND server_name = 'weaver-secondev-service' AND targetjars like ? ";
      List<String> maps = jdbcTemplate.queryForList(sql,String.class,tj);
      if (Objects.nonNull(maps) && maps.size() > 0) {
        return true;
      }
    } catch (Exception e) {
      e.printStackTrace();
      logger.info("checkFileBeforeInstall error "+e.getMessage());
    }
    return false;
  }



  /**
   * Uses only the first ServerInfo for the service, and reads files from a copy under the monitor
   * root rather than the node's install path. An empty server list, or a missing secondev service
   * entry, throws inside the try and gives status false.
   */
  public static Map<String,Object> serverCompareContainer(String serviceName) {
    Map<String,Object> result = new HashMap<>(); //obj
    result.put("status",true);
    List<Object> data = new ArrayList<>();
    // Starts false here. It becomes true only for the secondev service itself, and then passes
    // type "1" to compareDataProcess.
    boolean showInfo = false;
    try {
      List<ServerInfo> serverInfosByServerName = ServerInfoManager.getInstance(ActionType.UPGRADE).getServerInfosByServerName(serviceName);
      ServerInfo serverInfo = serverInfosByServerName.get(0);
      //判定是否显示字段
      if (!showInfo) {
        if ("weaver-secondev-service".equals(serverInfo.getServerName())) {
          showInfo = true;
        } else {
          List<ServerInfo> secondevSer = ServerInfoManager.getInstance(ActionType.UPGRADE).getServerInfosByServerName("weaver-secondev-service");
          if (serviceName.equals(secondevSer.get(0).getServerName())) {
            showInfo = true;
          }
        }
      }
      // Example: service "weaver-crm" resolves to
      // <E_MONITOR_ROOT_PATH>/versionupgrade/dockerserver/ecology/weaver-crm/webapps/ROOT.
      String serverRootPath = RuntimeUtil.E_MONITOR_ROOT_PATH + File.separator + "versionupgrade" + File.separator + "dockerserver"+ File.separator + "ecology" + File.separator + serviceName;
      String rootPath = serverRootPath + File.separator + "webapps" + File.separator + "ROOT";
      logger.info(">>>>>" + rootPath);
      List<File> weaverJsonFilesRecursively = findWeaverJsonFilesRecursively(rootPath + File.separator + "WEB-INF",serviceName);
      logger.info(">>>>> " + weaverJsonFilesRecursively.size());

      if (weaverJsonFilesRecursively.size() > 0) {
        Map<String, FileInfo> sourceMap = new ConcurrentHashMap<>();
        Map<String, FileInfo> targetMap = new ConcurrentHashMap<>();
        //source map
        for(File file : weaverJsonFilesRecursively) {
          sourceMap = parseJsonFile(sourceMap,rootPath,file.getPath());
        }
        logger.info(">>>>>>" + sourceMap.size());
        //target map
        targetMap = scanDirectoryNew(targetMap, rootPath + File.separator + "WEB-INF");
        logger.info(">>>>>>" + targetMap.size());

        Map<String, Object> map = compareMapsNew(sourceMap, targetMap);
        //add
        Set<String> addSet = (Set<String>) map.get("addList");
        List<String> addList =  new ArrayList<>(addSet);
        //update
        Set<String> upSet = (Set<String>) map.get("updateList");
        List<String> upList = new ArrayList<>(upSet);
        //del
        Set<String> delSet = (Set<String>) map.get("deleteList");
        List<String> deleteList = new ArrayList<>(delSet);

        map.put("addList",addList);
        map.put("updateList",upList);
        map.put("deleteList",deleteList);

        List<Object> objects = compareDataProcess(serverInfo, map,showInfo?"1":"0");
        data.addAll(objects);
      }

    } catch (Exception e) {
      result.put("status",false);
      e.printStackTrace();
    }
    if (showInfo) {
      result.put("show","y");
    } else {
      result.put("show","n");
    }

    result.put("data",data);
    return result;
  }

  public static List<File> findWeaverJsonFilesRecursively(String directoryPath,String serverName) {
    List<File> result = new ArrayList<>();
    File directory = new File(directoryPath);

    // A missing folder gives an empty list, and callers then skip the comparison entirely.
    if (!directory.exists()) {
      return result;
    }

    // 搜索目录下的清单文件
    searchFiles(directory, result,serverName);
    return result;
  }

  private static void searchFiles(File directory, List<File> result,String serverName) {
    // listFiles returns null for an unreadable path or a non-folder. That case adds nothing.
    File[] files = directory.listFiles();
    if (files != null) {
      for (File file : files) {
        if (!file.isDirectory()) {
          // 检查文件名和扩展名
          String fileName = file.getName();
          if (fileName.startsWith(serverName) && fileName.endsWith(".json")) {
            result.add(file);
          }
        }
      }
    }
  }

  public static String removeTrailingSeparator(String path) {
    // Null and empty input come back as they are. Only one trailing separator is removed, so
    // "/opt/app//" becomes "/opt/app/".
    if (path == null || path.isEmpty()) {
      return path;
    }
    String separator = File.separator;
    if (path.endsWith(separator)) {
      return path.substring(0, path.length() - separator.length());
    }
    return path;
  }

  // 用于存储文件信息的类
  static class FileInfo {
    String md5;
    long size;

    FileInfo(String md5, long size) {
      this.md5 = md5;
      this.size = size;
    }
  }


  // 解析JSON文件
  private static Map<String, FileInfo> parseJsonFile(Map<String, FileInfo> map, String installPath,String filePath)
      throws Exception {
    // Expects a JSON array of objects with "filePath" and "md5". Entries are written from a
    // parallel stream, so the map passed in must be thread-safe; every caller here passes a
    // ConcurrentHashMap.
    List<String> list = suffixList();
    // 读取JSON文件内容
    String content = new String(Files.readAllBytes(Paths.get(filePath)));
    // 解析JSON数组
    JSONArray jsonArray = new JSONArray(content);
    // 使用并行流处理
    jsonArray.toList().parallelStream()
        .forEach(item -> {
          Map<?, ?> obj = (Map<?, ?>) item;
          String filePaths = (String) obj.get("filePath");

          // json文件是source,拼接路径为ROOT/weaverjson中的文件路径
          // 过滤不在指定目录下的文件
          String path = installPath+filePaths;
          // 使用filePath判定而非路径
          if (!filePaths.contains("commondb") && !filePaths.contains("opt_cache_class_for_load") && !filePaths.contains("sqlupgrade") && !filePaths.contains("sdk_weaver-") && !filePaths.contains("lib_duplicateJar") && (filePaths.startsWith("/WEB-INF/lib") || filePaths.startsWith("/WEB-INF/classes"))) {
            // Suffixes are lowercased but the path is not, so a path ending in ".JAR" does not
            // match ".jar".
            if (list.stream().filter(ext -> ext != null).anyMatch(ext -> filePaths.endsWith(ext.toLowerCase()))) {
              String md5 = (String) obj.get("md5");
              // 兼容windows
              if(SystemUtils.IS_OS_WINDOWS) {
                // On Windows, Paths.get turns the manifest's forward slashes into backslashes, so
                // keys match the strings that Files.walk produces.
                path = Paths.get(path).toString();
              }
              map.put(path, new FileInfo(md5, -1));
            }
          }
        });
    return map;
  }

  // 计算文件MD5
  private static String calculateMD5(Path path) throws Exception {
    // Reads the file in 128 KB chunks and returns lowercase hex, two characters per digest byte,
    // so 32 characters for MD5.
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

  //扫描目标目录
  private static Map<String, FileInfo> scanDirectoryNew(Map<String,FileInfo> resultMap,String dirPath) throws Exception {
    // Walks every regular file under dirPath and hashes each one in a pool task. Keys are
    // path.toString(). A task that throws makes the wait loop below rethrow it wrapped in
    // ExecutionException, which aborts the whole scan.
    List<String> list = suffixList();
    Path root = Paths.get(dirPath);

    ExecutorService executor = Executors.newFixedThreadPool(THREAD_POOL_SIZE);
    ExecutorCompletionService<Void> completionService = new ExecutorCompletionService<>(executor);
    // At most 200 tasks are in flight at once. The walking thread blocks in acquire until a
    // running task releases its permit in finally.
    Semaphore semaphore = new Semaphore(200); // 控制并发任务数

    try (Stream<Path> paths = Files.walk(root)) {
      AtomicInteger submittedTasks = new AtomicInteger();

      paths.filter(Files::isRegularFile)
          .forEach(path -> {
            try {
              semaphore.acquire(); // 获取许可
              completionService.submit(() -> {
                try {
                  // 过滤文件路径,要求位于WEB-INF/classes or lib下
                  if (isInTargetDirectory(path,root)) {
                    String pathString = path.toString();
                    if(!pathString.contains("commondb") && !pathString.contains("opt_cache_class_for_load") && !pathString.contains("sqlupgrade") && !pathString.contains("sdk_weaver-") && !pathString.contains("lib_duplicateJar") && list.stream().filter(ext -> ext != null).anyMatch(ext -> pathString.endsWith(ext.toLowerCase()))) {
                      String md5 = null;
                      try(InputStream is = Files.newInputStream(path)){
                        md5 = DigestUtil.md5Hex(is);
                      }
                      resultMap.put(pathString, new FileInfo(md5, -1));
                    }
                  }
                } finally {
                  semaphore.release(); // 释放许可
                }
                return null;
              });
              // The count rises only after a successful submit. An interrupted acquire submits
              // nothing, so the take loop waits for exactly the tasks that exist.
              submittedTasks.incrementAndGet();
            } catch (InterruptedException e) {
              Thread.currentThread().interrupt();
              logger.info("Interrupted while processing: " + path);
            }
          });

      // 等待所有任务完成
      for (int i = 0; i < submittedTasks.get(); i++) {
        // take() blocks until one more task has finished. get() rethrows that task's failure.
        completionService.take().get();
      }
    } finally {
      executor.shutdown();
    }

    return resultMap;
  }

  // 检查文件是否在目标目录下（classes或lib）
  private static boolean isInTargetDirectory(Path filePath, Path rootPath) {
    // 获取相对路径
    try {
      // relativize throws IllegalArgumentException when the two paths cannot be related, for
      // example one absolute and one relative, and that case counts as outside. Example: root
      // /x/WEB-INF with file /x/WEB-INF/lib/a.jar gives "lib/a.jar", which is true.
      // /x/WEB-INF/web.xml gives "web.xml", which is false.
      Path relativePath = rootPath.relativize(filePath);
      String pathString = relativePath.toString()
          .replace('\\', '/');

      return pathString.startsWith("classes/") ||
          pathString.startsWith("lib/") ||
          pathString.equals("classes") ||
          pathString.equals("lib");
    } catch (IllegalArgumentException e) {
      return false;
    }
  }

  // 比较两个Map
  private static Map<String, Object> compareMapsNew(Map<String, FileInfo> source, Map<String, FileInfo> target) {
    // Classifies keys by path. A key only in target is added, a key only in source is deleted, and
    // a key in both with different md5 is updated. Example: source {a:m1, b:m2} and target {a:m9,
    // c:m3} give added {c}, deleted {b}, updated {a}. Each pass runs on the common pool and is
    // joined before the next starts.
    Map<String, Object> compareMap = new HashMap<>();

    // 使用并发集合存储差异
    Set<String> added = Collections.newSetFromMap(new ConcurrentHashMap<>());
    Set<String> removed = Collections.newSetFromMap(new ConcurrentHashMap<>());

    // 并行处理新增和删除
    ForkJoinPool.commonPool().submit(() -> {
      target.keySet().parallelStream().forEach(key -> {
        if (!source.containsKey(key)) {
          added.add(key);
        }
      });
    }).join();

    ForkJoinPool.commonPool().submit(() -> {
      source.keySet().parallelStream().forEach(key -> {
        if (!target.containsKey(key)) {
          removed.add(key);
        }
      });
    }).join();

    // 并行处理修改
    Set<String> modified = Collections.newSetFromMap(new ConcurrentHashMap<>());
    ForkJoinPool.commonPool().submit(() -> {
      target.keySet().parallelStream().forEach(path -> {
        if (source.containsKey(path)) {
          FileInfo sourceInfo = source.get(path);
          FileInfo targetInfo = target.get(path);
          // 如果targetMap md5为空,则重新计算md5后比较
          if (targetInfo.md5 == null) {
            try {
              String newMd5 = DigestUtil.md5Hex(new File(path));
              if (!sourceInfo.md5.equals(newMd5)) {
                modified.add(path);
              }
              //填充处理
              targetInfo.md5 = newMd5;
            } catch (Exception e) {
              logger.info("Error calculating MD5 for: " + path);
              modified.add(path);
            }
          } else if (!sourceInfo.md5.equals(targetInfo.md5)) {
            modified.add(path);
          }
        }
      });
    }).join();

    compareMap.put("addList", added);
    compareMap.put("updateList", modified);
    compareMap.put("deleteList", removed);
    // The counts are of entries before any filtering, and are included along with the three sets.
    compareMap.put("sourceCount", source.size());
    compareMap.put("targetCount", target.size());

    return compareMap;
  }

  // 通用分片方法
  private static <T> List<List<T>> partition(List<T> list, int size) {
    // Returns consecutive sublist views of the input; for example, 5 items with size 2 give [0,2),
    // [2,4) and [4,5). size must be positive, or the loop never advances.
    List<List<T>> partitions = new ArrayList<>();
    for (int i = 0; i < list.size(); i += size) {
      partitions.add(list.subList(i, Math.min(i + size, list.size())));
    }
    return partitions;
  }

  /**
   * 获取所有程序节点
   */
  public static Map<String,Object> getServerList() {
    ServerMachineManager serverMachineManager = ServerMachineManager.getInstance();
    Map<String,Object> result = new HashMap<>();
    result.put("status",true);
    // Keeps enabled, installed machines whose server type equals "E10_MICRO" ignoring case, then
    // keeps distinct service names in first-seen order, minus the three excluded names.
    List<ServerMachine> serverMachines = serverMachineManager.getAllEnableAndInstalledData().stream().filter(serverMachine -> StringUtils.equalsIgnoreCase(serverMachine.getServerType(), "E10_MICRO")).collect(Collectors.toList());
    List<String> serverNames = serverMachines.stream().map(ServerMachine::getServerName).distinct()
        .collect(Collectors.toList());
    serverNames.removeAll(Arrays.asList("weaver-gateway","weaver-im","weaver-open-gateway"));
    result.put("data",serverNames);
    return result;
  }


  /**
   * Turns a diff map into report rows with filePath, a fresh id, ip, type and level. The three
   * entries must be Lists; a remote JSON array qualifies because fastjson's JSONArray is a List.
   * Only the add list is filtered, and the first removeAll calls change the list held in data.
   */
  public static List<Object> compareDataProcess(ServerInfo serverInfo, Map<String, Object> data,String type) {
    List<Object> list = new ArrayList<>();
    String installPath = serverInfo.getInstallPath();
    installPath = removeTrailingSeparator(installPath);
    String libPath = installPath + File.separator + "webapps" + File.separator + "ROOT" + File.separator + "WEB-INF" +File.separator +"lib";
    List<String> addList = (List<String>) data.get("addList");
    List<String> updateList = (List<String>) data.get("updateList");
    List<String> deleteList = (List<String>) data.get("deleteList");
    logger.info(">>>>> addList " + addList.size());
    logger.info(">>>>> updateList " + updateList.size());
    logger.info(">>>>> deleteList " + deleteList.size());
    String ip = serverInfo.getMachineInfo().getIp();
    // type为1时过滤二开lib包
    if ("1".equals(type)) {
      List<String> secJarList = SecondevUtil.getSecJarList(libPath);
      List<String> delList = SecondevUtil.secDelLst(libPath);
      if(secJarList.size() > 0) {
        addList.removeAll(secJarList);
      }
      if (delList.size() >0) {
        addList.removeAll(delList);
      }
    }

    //过滤白名单,跳过检测
    List<String> whiteList = getWhiteList();
    if (whiteList.size() > 0) {
      List<String> collect = addList.stream().filter(a -> whiteList.stream().anyMatch(b -> a.contains(b))).collect(Collectors.toList());
      addList.removeAll(collect);
    }

    // 过滤weaver依赖包
    if (Objects.nonNull(addList) && addList.size() > 0) {
      addList = addList.stream().filter(a -> !SecondevFileCompareService.isWeaverReleaseJar(a)).collect(Collectors.toList());
    }
    // 过滤已通过二开服务安装的jar
    if (Objects.nonNull(addList) && addList.size() > 0) {
      addList = addList.stream().filter(a -> !SecondevFileCompareService.checkFileBeforeInstall(a)).collect(Collectors.toList());
    }

    // 增量
    if (Objects.nonNull(addList)) {
      for(String str : addList){
        Map<String, Object> map = new HashMap<>();
        map.put("filePath",str);
        map.put("id",String.valueOf(IdGenerator.generate()));
        map.put("ip",ip);
        map.put("type","add");
        // An added .jar or .class is reported as "error". Every other row is "warn". Example:
        // ".../lib/x.jar" gives error, and ".../classes/a.xml" gives warn.
        if (str.endsWith(".jar") || str.endsWith(".class")) {
          map.put("level","error");
        } else {
          map.put("level","warn");
        }
        list.add(map);
      }

    }
    //文件更新
    if (Objects.nonNull(updateList)) {
      for(String str : updateList){
        Map<String, Object> map = new HashMap<>();
        // Updated paths containing "config-center" are left out of the report.
        if (str.contains("config-center")) {
          continue;
        }
        map.put("filePath",str);
        map.put("id",String.valueOf(IdGenerator.generate()));
        map.put("ip",ip);
        map.put("type","update");
        map.put("level","warn");
        list.add(map);
      }

    }
    //文件删除
    if (Objects.nonNull(deleteList)) {
      for(String str : deleteList){
        Map<String, Object> map = new HashMap<>();
        map.put("filePath",str);
        map.put("id",String.valueOf(IdGenerator.generate()));
        map.put("ip",ip);
        map.put("type","delete");
        map.put("level","warn");
        list.add(map);
      }

    }
    return list;
  }


  /**
   * Adds only direct .jar children of installPath/lib whose manifest carries the secondev id, each
   * keyed by its full path. Any exception stops the scan, and the map is returned with whatever
   * was added before it.
   */
  public static Map<String, FileInfo> checkServerLib(String installPath, Map<String, FileInfo> targetMap) {
    try {
      String serverLib = installPath + File.separator + "lib";
      logger.info(">>>checkServerLib " + serverLib);
      File serverLibDir = new File(serverLib);
      if (serverLibDir.exists()) {
        File[] files = serverLibDir.listFiles();
        for (File file : files) {
          if (file.isFile() && file.getName().endsWith(".jar")) {
            boolean mfCheck = jarMFCheck(file);
            if (mfCheck) {
              logger.info("checkServerLib name " + file.getName());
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
      logger.info("checkServerLib error " + e.getMessage());
    }

    return targetMap;
  }

  /**
   * 判断是否是weaver依赖jar包 如:weaver-crm-1.0.0.RELEASE.jar
   */
  public static boolean isWeaverReleaseJar(String filePath) {
    // Example: "weaver-crm-1.0.0.RELEASE.jar" is true. "weaver-crm-1.0.0.jar" (no ".RELEASE.") and
    // "x-weaver-1.RELEASE.jar" (wrong prefix) are false. Only the file name is checked, not the
    // folder.
    try {
      if (filePath == null) {
        return false;
      }
      File file = new File(filePath);
      String fileName = file.getName();
      if (!fileName.startsWith("weaver-") || !fileName.contains(".RELEASE.") || !fileName.endsWith(".jar")) {
        return false;
      }
      return true;
    } catch (Exception e) {
      logger.error("isWeaverReleaseJar", e);
      e.printStackTrace();
      return false;
    }
  }


  public static List<String> suffixList() {
    // These are the default suffixes. A non-empty secondev-suffix.properties under the monitor
    // backup folder replaces them completely. The file is read on every call, so edits take effect
    // on the next scan.
    List<String> list = Arrays.asList(".jar", ".class", ".jsp", ".xml", ".properties", ".java");
    List<String> suffixList = new ArrayList<>();
    String filePath = RuntimeUtil.getWebAppRootPath() + File.separator + SecondevPathConst.monitBackDir +
        File.separator + "secondev-suffix.properties";
    File file = new File(filePath);
    if (file.exists()) {
      String string = FileUtil.readString(file, "UTF-8");
      if (StringUtils.isNotEmpty(string)) {
        // The file content is split on ";" with no trimming. ".jar;.class" gives [".jar",
        // ".class"], but spaces or a trailing newline stay part of a suffix.
        suffixList.addAll(Arrays.asList(string.split(";")));
        return suffixList;
      } else {
        return list;
      }

    }

    return list;
  }

  /**
   * 菜单显示控制: 二开扫描菜单、增量包放行
   */
  public static Map<String,Object> getMenuDisPlay() {
    // The two flags are set independently, each from its own version threshold, and both default
    // to "n".
    Map<String,Object> result = new HashMap<>(); //obj
    result.put("status",true);
    result.put("showMenu","n");
    result.put("showAdmitt","n");


    //开放二开扫描菜单
    boolean check = serCompareCheck();
    if (check) {
      result.put("showMenu","y");
    }

    //增量包放行
    boolean b = serAdmittCheck();
    if (b) {
      result.put("showAdmitt", "y");
    }
    return result;
  }

  /**
   * 检查当前版本是否启用运行包扫描
   * @return true 开放
   */
  public static boolean serCompareCheck() {
    // Fetches the current version through a new DashBoardService on each call. It is enabled only
    // when compareVersion ranks that version above "10.0.2507.01". A null version, or one of
    // length 1 or less, is off.
    String versionEcNow = new DashBoardService().getVersion();
    if (null != versionEcNow && versionEcNow.length() > 1 && VersionUtil.compareVersion(versionEcNow,"10.0.2507.01") > 0 ) {
      //扫描菜单
      return true;
    }
    return false;
  }

  /**
   * 检查当前版本是否启用放行
   * @return true 开放
   */
  public static boolean serAdmittCheck() {
    String versionEcNow = new DashBoardService().getVersion();
    // Same rule as serCompareCheck, with the lower threshold "10.0.2502.01", so admission can be
    // on while scanning is off.
    if (null != versionEcNow && versionEcNow.length() > 1 && VersionUtil.compareVersion(versionEcNow,"10.0.2502.01") > 0 ) {
      return true;
    }
    return false;
  }

  public static List<String> getWhiteList() {
    // Database entries come first, then the built-in ones. A null file_name becomes the text
    // "null". Callers match every entry as a substring of a full path, so a short entry such as
    // "rules" excludes any path containing it.
    List<String> whiteList = new ArrayList<>();
    String sql = "select file_name from secondev_check_white";
    List<Map<String, Object>> maps = jdbcTemplate.queryForList(sql);
    if (Objects.nonNull(maps) && maps.size() > 0) {
      for(Map m : maps) {
        whiteList.add(String.valueOf(m.get("file_name")));
      }
    }
    // 内置白名单
    whiteList.add("applicationContext-secondev-");
    whiteList.add("allinone-merge-rpcservice-realtime");
    whiteList.add("weaver-app-stats");
    whiteList.add("weaver-config-center-ext");
    whiteList.add("application.properties");
    whiteList.add("rules");
    whiteList.add("weaver-common-json");
    whiteList.add("weaver-commpn-security-rules");
    whiteList.add("Calculator.class");
    whiteList.add("javaFuncLib");

    return whiteList;
  }

  public static void addCheckWhite(String fname) {
    // Inserts the name with a generated id only when no row already has exactly that file_name.
    String sql = "select file_name from secondev_check_white where file_name = ?";
    List<Map<String, Object>> maps = jdbcTemplate.queryForList(sql,new Object[]{fname});
    if (!Objects.nonNull(maps) || maps.size() <= 0) {
      String addSql = "insert into secondev_check_white (id, file_name) values (?,?)";
      jdbcTemplate.update(addSql,new Object[]{IdGenerator.generate(),fname});
    }
  }



  /**
   * Walks installPath/webapps/ROOT/WEB-INF/lib. It keeps weaver release jars, splits their names
   * into jar name and version, and stamps each with MD5, server fields and time. Results are keyed
   * by jar name without version, so two versions of one jar leave a single entry. It uses the same
   * semaphore and completion pattern as scanDirectoryNew.
   */
  public static Map<String, SecLibFile> scanServerLibDir(String installPath, ServerInfo serverInfo) throws Exception {
    Map<String, SecLibFile> resultMap = new ConcurrentHashMap<>();
    String rootPath = installPath + File.separator + "webapps" + File.separator + "ROOT" + File.separator + "WEB-INF" +File.separator +"lib";
    Path root = Paths.get(rootPath);

    ExecutorService executor = Executors.newFixedThreadPool(THREAD_POOL_SIZE);
    ExecutorCompletionService<Void> completionService = new ExecutorCompletionService<>(executor);
    Semaphore semaphore = new Semaphore(200); // 控制并发任务数
    String serverName = serverInfo.getServerName();
    String serverId = serverInfo.getId();
    String serverIp = serverInfo.getMachineInfo().getIp();
      try (Stream<Path> paths = Files.walk(root)) {
        AtomicInteger submittedTasks = new AtomicInteger();

        paths.filter(Files::isRegularFile)
            .forEach(path -> {
              try {
                semaphore.acquire(); // 获取许可
                completionService.submit(() -> {
                  try {
                      String pathString = path.toString();
                      //校验jar包数据
                      if (isWeaverReleaseJar(pathString)) {
                        // parseJarFile returns null for a name without a dash, and such files are
                        // skipped.
                        SecLibFile secLibFile = parseJarFile(pathString);
                        if (Objects.nonNull(secLibFile)) {
                          String md5 = null;
                          try(InputStream is = Files.newInputStream(path)){
                            md5 = DigestUtil.md5Hex(is);
                          }
                          // 添加数据
                          secLibFile.setMd5Sum(md5);
                          secLibFile.setServerIp(serverIp);
                          secLibFile.setServerId(serverId);
                          secLibFile.setServerName(serverName);
                          secLibFile.setCreateTime(TimeUtil.getCurrentTimeString());
                          resultMap.put(secLibFile.getJarName(), secLibFile);
                        }
                      }
                  } finally {
                    semaphore.release(); // 释放许可
                  }
                  return null;
                });
                submittedTasks.incrementAndGet();
              } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                logger.info("Interrupted while processing: " + path);
              }
            });

        // 等待所有任务完成
        for (int i = 0; i < submittedTasks.get(); i++) {
          completionService.take().get();
        }
      } finally {
        executor.shutdown();
      }

    return resultMap;
  }

  /**
   * 按最后一个连字符拆分jar名与版本
   * e.g. weaver-crm-1.0.0.RELEASE.jar
   */
  public static SecLibFile parseJarFile(String jarFile) {

    // Example: "weaver-crm-1.0.0.RELEASE.jar" has base name "weaver-crm-1.0.0.RELEASE". The last
    // dash gives name "weaver-crm" and version "1.0.0.RELEASE". A non-jar or a name without a dash
    // returns null.
    if (!jarFile.endsWith(".jar")) {
      return null;
    }
    File file = new File(jarFile);
    String fileName = file.getName();
    String baseName = fileName.substring(0, fileName.length() - 4);
    // 找到最后一个连字符的位置
    int lastDash = baseName.lastIndexOf("-");

    if (lastDash == -1) {
      return null;
    }
    String name = baseName.substring(0, lastDash);
    String version = baseName.substring(lastDash + 1);
        return SecLibFile.builder()
            .jarName(name)
            .jarVersion(version)
            .deleteType(0)
            .build();
  }

  public static  Map<String, SecLibFile> queryServerLibData(ServerInfo serverInfo) {
    // Loads this node's rows with delete_type 0, keyed by jar_name, so compareServerLibProcess can
    // match them against scanned jar names.
    Map<String, SecLibFile> resultMap = new HashMap<>();
    String sql = "select id,jar_name,jar_version,md5sum,server_ip from secondev_lib_file where delete_type = 0 and server_ip = ? and server_id = ? and server_name = ?";
    List<Map<String, Object>> maps = jdbcTemplate.queryForList(sql,new Object[]{serverInfo.getMachineInfo().getIp(),serverInfo.getId(),serverInfo.getServerName()});
    if (Objects.nonNull(maps) && maps.size() > 0) {
      for (Map<String, Object> map : maps) {
        Object jarName = map.get("jar_name");
        Object jarVersion = map.get("jar_version");
        Object md5sum = map.get("md5sum");
        Object serverIp = map.get("server_ip");
        Object serverId = map.get("server_id");
        Object serverName = map.get("server_name");
        Object id = map.get("id");
        SecLibFile secLibFile = SecLibFile.builder()
            .id((Long) id)
            .serverIp(String.valueOf(serverIp))
            .jarName(String.valueOf(jarName))
            .md5Sum(String.valueOf(md5sum))
            .serverName(String.valueOf(serverName))
            .serverId(String.valueOf(serverId))
            .jarVersion(String.valueOf(jarVersion))
            .deleteType(0)
            .build();
        resultMap.put(String.valueOf(jarName),secLibFile);
      }
    }

    return resultMap;
  }



  /**
   * 应用信创替换检查
   */
  public static boolean checkEcologyXReplace(ServerInfo serverInfo) {
    // Returns true only when secondev_lib_file rows were inserted or updated for this node. A lock
    // keyed by the server id plus "ecologyXCheck" stops overlapping runs: when it is already held,
    // the call returns false at once. The locked flag makes finally release only a lock this call
    // acquired.
    boolean isMaster = MachineInfoManager.getInstance().isMasterMonitor(serverInfo.getMachineInfo().getId());
    String installPath = serverInfo.getInstallPath();
    installPath = removeTrailingSeparator(installPath);
    String ip = serverInfo.getMachineInfo().getIp();
    SecondevUtil secondevUtil = new SecondevUtil();
    boolean locked = false;
    try {
      boolean lock = secondevUtil.isLock(serverInfo.getId() + "ecologyXCheck");
      if (lock) {
        logger.info(serverInfo.getId() + " checkEcologyXReplace running " + ip + " 跳过");
        return false;
      }
      //加锁
      secondevUtil.tryLock(serverInfo.getId() + "ecologyXCheck");
      locked = true;
      if (isMaster) {
        Map<String, SecLibFile> localLibs = SecondevFileCompareService.scanServerLibDir(installPath, serverInfo);
        return compareServerLibProcess(serverInfo,localLibs);
      } else {
        Map<String,Object> params = new HashMap<>();
        // 应用路径,节点ip,服务id及名称
        params.put("installPath",installPath);
        params.put("serverIp",ip);
        params.put("serverId",serverInfo.getId());
        params.put("serverName",serverInfo.getServerName());
        // Remote nodes run the same jar scan and return a map keyed by jar name. That map is
        // converted with Jackson before the same database comparison.
        String responseStr = HttpClient.doPostSecurity("scanServerLib", "e-monitor-robot-e10", ip, params, 21600000, 15000);
        JSONObject jsonObject = JSONObject.parseObject(responseStr);
        if (Objects.isNull(jsonObject)) {
          logger.info("获取" + ip + "节点数据失败");
          return false;
        }
        JSONObject serverData = jsonObject.getJSONObject("data");
        if (!Objects.nonNull(serverData)) {
          return false;
        }
        // 类型转换更安全
        Map<String,SecLibFile> remoteLibs = convertTypeSafe(serverData);
        return compareServerLibProcess(serverInfo,remoteLibs);
      }
    } catch (Exception e) {
      e.printStackTrace();
      logger.info("checkEcologyXReplace error"+ e.getMessage());
    } finally {
      //释放锁
      if (locked) {
        secondevUtil.unLock(serverInfo.getId() + "ecologyXCheck");
      }
    }
    return false;
  }

  /**
   * jackson 类型转换
   */
  public static Map<String, SecLibFile> convertTypeSafe(JSONObject jsonObject) {
    // Round-trips the fastjson object through a string into typed SecLibFile values. Any parse or
    // mapping failure, including Jackson's default rejection of unknown properties, returns null.
    ObjectMapper mapper = new ObjectMapper();
    try {
      String jsonString = jsonObject.toString();
      TypeReference<Map<String, SecLibFile>> typeRef = new TypeReference<Map<String, SecLibFile>>() {};
      return mapper.readValue(jsonString, typeRef);
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Jars found in the database are updated only when their version text differs. Jars not found
   * are inserted with a fresh id. When the node has no active rows, every scanned jar is inserted.
   * Rows for jars that are no longer scanned are left untouched. Example: database
   * {weaver-crm:1.0.0.RELEASE} and scan {weaver-crm:1.1.0.RELEASE, weaver-hr:2.0.RELEASE} give one
   * update and one insert, and the method returns true.
   */
  public static boolean compareServerLibProcess(ServerInfo serverInfo,Map<String,SecLibFile> data) {
    logger.info("compareServerLibProcess "+ serverInfo.getMachineInfo().getIp() + " " +data.size());
    List<SecLibFile> updateList = new ArrayList<>();
    List<SecLibFile> addList = new ArrayList<>();
    try {
      Map<String, SecLibFile> dbLibs = queryServerLibData(serverInfo);
      if (dbLibs.size() > 0){
        for (Map.Entry<String, SecLibFile> entry : data.entrySet()) {
          String name = entry.getKey();
          SecLibFile secLibFile = entry.getValue();
          String jarVersion = secLibFile.getJarVersion();
          // 节点上找到配置数据
          if (dbLibs.containsKey(name)) {
            SecLibFile dbSerLib = dbLibs.get(name);
            String dbSerLibJarVersion = dbSerLib.getJarVersion();
            if(!StringUtils.equals(jarVersion,dbSerLibJarVersion)) {
              dbSerLib.setJarVersion(jarVersion);
              dbSerLib.setCreateTime(TimeUtil.getCurrentTimeString());
              updateList.add(dbSerLib);
            }
          } else {
            secLibFile.setId(IdGenerator.generate());
            addList.add(secLibFile);
          }
        }
      } else {
        //全量插入
        for (Map.Entry<String, SecLibFile> entry : data.entrySet()) {
          SecLibFile value = entry.getValue();
          value.setId(IdGenerator.generate());
          addList.add(value);
        }
      }

      if (addList.size() > 0) {
        String sql = "insert into secondev_lib_file (id,jar_name,jar_version,md5sum,server_ip,create_time,server_id,server_name) values (?,?,?,?,?,?,?,?)";
        int batchSize = 200;
        List<List<SecLibFile>> batches = new ArrayList<>();
        for (int i = 0; i < addList.size(); i += batchSize) {
          // Inserts are sent in batches of up to 200 rows, so 450 rows go as 200, 200 and 50.
          batches.add(addList.subList(i, Math.min(i + batchSize, addList.size()))); // 分区处理
        }

        batches.forEach(batch -> {
          List<Object[]> batchArgs = batch.stream()
              .map(secLibFile -> new Object[]{secLibFile.getId(), secLibFile.getJarName(), secLibFile.getJarVersion(), secLibFile.getMd5Sum(), secLibFile.getServerIp(), secLibFile.getCreateTime(), secLibFile.getServerId(), secLibFile.getServerName()})
              .collect(Collectors.toList());

          int[] ints = jdbcTemplate.batchUpdate(sql, batchArgs);
          logger.info("batchUpdate size = " + batch.size() + ", result size = " + ints.length);
        });
      }
      if (updateList.size() > 0){
        String sql = "update secondev_lib_file set jar_version = ? ,create_time = ? where id = ?";
        for (SecLibFile secLibFile : updateList) {
          // Updates are issued one row at a time, by id, changing only the version and the time.
          jdbcTemplate.update(sql,new Object[]{secLibFile.getJarVersion(),secLibFile.getCreateTime(),secLibFile.getId()});
        }
      }
      return addList.size() > 0 || updateList.size() > 0 ? true:false;
    } catch (Exception e) {
      e.printStackTrace();
      logger.info("compareServerLibProcess error " + e.getMessage());
    }
    return false;
  }

}
