/*
 * Manages an upgrade maintenance notice and switches front-end nginx servers into or out of a
 * maintenance redirect. The notice text, the enable flag, a timestamp and a config id live in one
 * properties file, which is written one key at a time under a lock through a temp file and a move.
 * A per-process cache of the page text is refreshed from that file when its modification time
 * changes. Turning maintenance on backs up each front's weapp.conf under a new config id, rewrites
 * every server block that does not listen on 9081 into a 302 redirect, then restarts the fronts.
 * Turning it off copies that backup back, and a failure on any front makes every front restore its
 * backup.
 */
package weaver.monitor.upgrade.microup.tools;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.util.CollectionUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.core.RuleRecorder;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.bus.complexOpe.ServerAction;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.util.ServiceUtil;
import weaver.monitor.rule.common.upgrade.entity.UpMachineInfo;
import weaver.monitor.rule.common.upgrade.entity.UpServerInfo;
import weaver.monitor.rule.common.upgrade.manager.UpServerInfoManager;
import weaver.monitor.rule.common.upgrade.util.UpFileUtil;
import weaver.monitor.rule.common.util.RemoteShellUtils;
import weaver.monitor.upgrade.microup.GCONSTUClient;
import weaver.monitor.upgrade.microup.UpCheckServerUtil;
import weaver.monitor.upgrade.microup.UpHelper;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.Util;

/**
 * Singleton whose static fields hold the notice file state and cache shared by every caller in the
 * process.
 */
public class UpMaintenanceTools {
    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile UpMaintenanceTools upMaintenanceTools = null;
    /**
     * Lists all servers when collecting fronts; enableMaintenanceMode and disableMaintenanceMode
     * create their own local manager instead.
     */
    private static final UpServerInfoManager usim = new UpServerInfoManager();
    private static final MachineInfoManager machineInfoManager = MachineInfoManager.getInstance();

    private static Logger logger = LogManager.getLogger(UpMaintenanceTools.class);

    /**
     * Serializes the read-modify-write in writePropertyAtomic, so two writes of different keys in
     * this JVM cannot drop each other's change.
     */
    private static final ReentrantLock CFG_LOCK = new ReentrantLock();
    /**
     * Same path PropUtil reads from, so values written here are the ones getUpMaintenanceInfo and
     * changeUpMaintenanceMode read back.
     */
    private static final Path CFG_FILE = Paths.get(GCONSTUClient.upgradeMaintenanceNoticePath);
    private static final Charset UTF8 = StandardCharsets.UTF_8;

    /**
     * Used by both restart4Thread overloads to stop and then start a front service.
     */
    public ServerAction action = ServerAction.getInstance();

    /**
     * Text served by showUpMaintenancePage; starts empty until the first reload.
     */
    private static final AtomicReference<String> CACHED_CONTENT = new AtomicReference<>("");
    /**
     * Modification time, in ms, of the file the cache was built from; -1 means the file was absent
     * at load time or nothing has been loaded yet.
     */
    private static final AtomicLong CACHED_MTIME = new AtomicLong(-1);
    /**
     * System.nanoTime of the last mtime check, used with CHECK_INTERVAL_NANOS to limit checks to
     * about one per second.
     */
    private static final AtomicLong LAST_CHECK_NANOS = new AtomicLong(0);
    private static final long CHECK_INTERVAL_NANOS = TimeUnit.SECONDS.toNanos(1);
    /**
     * Held while re-checking mtime and reloading, so concurrent callers that all saw a change
     * reload the file only once.
     */
    private static final ReentrantLock RELOAD_LOCK = new ReentrantLock();


    private UpCheckServerUtil upCheckServerUtil = new UpCheckServerUtil();

    private UpMaintenanceTools() {
    }

    /**
     * Lazy double-checked singleton. initialLoad runs once, inside the class lock, when the
     * instance is first built, so the cache is filled before the first page request. Both branches
     * return the same field.
     */
    public static UpMaintenanceTools getInstance() {
        if (upMaintenanceTools == null) {
            synchronized (UpMaintenanceTools.class) {
                if (upMaintenanceTools == null) {
                    upMaintenanceTools = new UpMaintenanceTools();
                    initialLoad();
                }
            }
        } else {
            return upMaintenanceTools;
        }
        return upMaintenanceTools;
    }


    /**
     * Reads the three keys straight from the file through PropUtil, not from the cache. Defaults
     * when a key is missing: empty content (trimmed), enable "0", empty timestamp.
     */
    public JSONObject getUpMaintenanceInfo(HttpServletRequest request) {
        String maintenanceContent = Util.null2String(PropUtil.getProperties(GCONSTUClient.upgradeMaintenanceNoticePath, "maintenanceContent"), "").trim();
        String maintenanceEnable = Util.null2String(PropUtil.getProperties(GCONSTUClient.upgradeMaintenanceNoticePath, "maintenanceEnable"), "0");
        String lastModifiedTime = Util.null2String(PropUtil.getProperties(GCONSTUClient.upgradeMaintenanceNoticePath, "lastModifiedTime"), "");
        JSONObject result = UpHelper.successed("获取维护通知信息成功");
        result.put("maintenanceContent", maintenanceContent);
        result.put("maintenanceEnable", maintenanceEnable);
        result.put("lastModifiedTime", lastModifiedTime);
        return result;
    }

    /**
     * Takes the text from a request attribute and saves only the text and the timestamp; the
     * enable flag is left as it is. The response echoes the value read back from the file,
     * trimmed.
     */
    public JSONObject saveUpMaintenanceInfo(HttpServletRequest request) {
        JSONObject result = UpHelper.successed("保存维护通知信息成功");
        try {
            String maintenanceContent = Util.null2String(request.getAttribute("maintenanceContent"));
            if (Util.isBlank(maintenanceContent)) {
                return UpHelper.failed("保存维护通知信息失败，维护通知内容不能为空。");
            }

            // Length counts Java chars, so text of 2001 chars is rejected and text of 2000 is
            // accepted.
            if(maintenanceContent.length() > 2000){
                return UpHelper.failed("维护通知内容过长。");
            }

            String lastModifiedTime = Util.getCurrentTimeString();
            File configFile = new File(GCONSTUClient.upgradeMaintenanceNoticePath);
            if(!configFile.exists()){
                UpFileUtil.createNewFile(configFile);
            }

            // Each call re-reads and replaces the whole file, so these are two separate
            // replacements; a reader between them sees the new text with the previous timestamp.
            writePropertyAtomic("maintenanceContent", maintenanceContent);
            writePropertyAtomic("lastModifiedTime", lastModifiedTime);

            maintenanceContent = Util.null2String(PropUtil.getProperties(GCONSTUClient.upgradeMaintenanceNoticePath, "maintenanceContent"), "").trim();

            result.put("maintenanceContent", maintenanceContent);
        } catch (Exception e) {
            e.printStackTrace();
            result = UpHelper.failed("保存维护通知信息失败：" + e.getMessage());
        }
        return result;
    }

    /**
     * Both attributes are required, even for a disable. If the requested flag equals the stored
     * one, it returns at once without touching nginx. Otherwise it stores the flag and the
     * timestamp, picks the config id, changes each front one by one, then either restarts all
     * fronts (no failures) or restores every front from its backup. Any other value than "1" or
     * "0" passes the same-state check and fails per front in changeNginxConfig, which leads to the
     * rollback.
     */
    public JSONObject changeUpMaintenanceMode(HttpServletRequest request) {
        String maintenanceContent = Util.null2String(request.getAttribute("maintenanceContent"));
        String maintenanceEnable = Util.null2String(request.getAttribute("maintenanceEnable"));
        Util.getCurrentTimeString();
        String configId = "";
        if (StringUtils.isAnyBlank(maintenanceContent, maintenanceEnable)) {
            return UpHelper.failed("变更升级维护模式失败，参数不能为空。");
        }
        String ts = Util.getCurrentTimeString();

        String enableNow = Util.null2String(PropUtil.getProperties(GCONSTUClient.upgradeMaintenanceNoticePath, "maintenanceEnable"), "0");
        if ("1".equals(maintenanceEnable)) {
            if ("1".equals(enableNow)) {
                return UpHelper.successed("已切换到升级维护模式！");
            }
        } else if ("0".equals(maintenanceEnable)) {
            if ("0".equals(enableNow)) {
                return UpHelper.successed("已切换到正常模式！");
            }
        }

        try {
            // The length limit is checked for a disable too, even though the text is only stored
            // on an enable.
            if(maintenanceContent.length() > 2000){
                return UpHelper.failed("维护通知内容过长！");
            }

            // The flag is written before any nginx change. If any front fails, the rollback path
            // below resets it.
            writePropertyAtomic("maintenanceEnable", maintenanceEnable);
            writePropertyAtomic("lastModifiedTime", ts);

            if("1".equals(maintenanceEnable)){
                // A fresh id per enable, so each enable backs up to its own file
                // weapp.conf_<configId>. It is stored before any nginx change because the disable
                // path and the rollback read it to find that backup.
                configId = Util.date(4) + "_" + Util.getUUID();

                writePropertyAtomic("maintenanceContent", maintenanceContent);
                writePropertyAtomic("configId", configId);
            }else{
                // A disable reuses the id saved by the last enable; if none was saved it is empty,
                // and disableMaintenanceMode then rejects it.
                configId = Util.null2String(PropUtil.getProperties(GCONSTUClient.upgradeMaintenanceNoticePath, "configId"), "");
            }
        } catch (Exception e) {
            e.printStackTrace();
            return UpHelper.failed("变更升级维护模式失败：" + e.getMessage());
        }

        List<UpServerInfo> fronts = new ArrayList<>();
        try {
            // Fronts are the servers whose name equals e10-front, ignoring case.
            List<UpServerInfo> e10ServerInfoList = usim.getAllServerInfos();
            for (UpServerInfo e10ServerInfo : e10ServerInfoList) {
                if (e10ServerInfo.getServerName().equalsIgnoreCase("e10-front")) {
                    fronts.add(e10ServerInfo);
                }
            }
            if (CollectionUtils.isEmpty(fronts)) {
                // Caught by the outer catch at the end of this method, which returns a failure.
                throw new RuntimeException("未找到任何前端服务器");
            }

            //配置开启升级维护模式的地址
            String configContent = PropUtil.getProperties(GCONSTUClient.upgradeMaintenanceNoticePath, "configContent");
            // The redirect target comes from the configContent key if set; otherwise it is derived
            // from this request's scheme and host.
            if (Util.isBlank(configContent)) {
                configContent = buildDefaultMaintenanceUrl(request);
            }

            JSONArray successes = new JSONArray();
            JSONArray failures  = new JSONArray();

            // 2) 逐台执行修改nginx配置，记录结果
            for (UpServerInfo s : fronts) {
                logger.info("开始修改前端服务器：" + s.getMachineInfo().getIp() + "的升级维护模式enable：" + maintenanceEnable + "，配置内容：" + configContent);
                JSONObject bakInfoRes = null;
                try {
                    // Fronts are changed one after another. A status of 1 is a success; a null
                    // result or any other status is rethrown into the catch below, which records
                    // it and moves on, so every front is tried.
                    bakInfoRes = changeNginxConfig(s, configId, configContent, maintenanceEnable);
                    if (bakInfoRes != null && bakInfoRes.getIntValue("status") == 1) {
                        successes.add(s.getMainInfoMsg());
                    } else {
                        throw new RuntimeException(bakInfoRes == null ? "空响应" : "返回信息：" + JSON.toJSONString(bakInfoRes));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    String errMsg = ("1".equals(maintenanceEnable) ? "开启" : "关闭") + "升级维护模式失败，" + e.getMessage();
                    failures.add(s.getMainInfoMsg() + " -> " + errMsg);
                    logger.info(errMsg);
                }
            }

            // 3) 全成功：并发重启所有前端服务
            if (failures.isEmpty()) {
                // Worker count is min(fronts, max(1, CPUs)); for example 3 fronts on 8 cores give
                // 3 threads, and 10 fronts on 4 cores give 4.
                int workers = Math.min(
                        fronts.size(),
                        Math.max(1, Runtime.getRuntime().availableProcessors())
                );
                ExecutorService pool = Executors.newFixedThreadPool(workers);
                try {
                    List<CompletableFuture<Void>> list = new ArrayList<>();
                    for (UpServerInfo s : fronts) {
                        try {
                            Map<String, Object> map = new HashMap<>();
                            // Only id is set, so the serverName that restart4Thread logs is null
                            // here.
                            map.put("id", s.getServerId());
                            list.add(restart4Thread(map, pool)); // 返回 CompletableFuture
                        } catch (Exception e) {
                            e.printStackTrace();
                            logger.info("重启nginx失败：" + s.getMainInfoMsg() + " -> " + e);
                            // Leaves the inner try as a RuntimeException, not a
                            // CompletionException, so it passes the catch below, the pool is still
                            // shut down in finally, and the outer catch returns a failure.
                            throw new RuntimeException(e);
                        }
                    }

                    // 等待本批全部完成
                    CompletableFuture.allOf(list.toArray(new CompletableFuture[0])).join();
                } catch (CompletionException ce) {
                    // restart4Thread catches its own exceptions, so a future normally completes
                    // even when a stop or start fails.
                    ce.printStackTrace();
                    logger.info("并发重启过程中发生异常->"+ ce.getCause());
                } finally {
                    pool.shutdown();
                }

                // Success is reported once every restart task has finished, whatever each stop or
                // start returned.
                return UpHelper.successed(("1".equals(maintenanceEnable) ? "开启" : "关闭") + "升级维护模式成功");
            }

            // 4) 有失败：立即回滚至 maintenanceEnable=0
            boolean rolledBack = true;
            // Every front is restored from the backup for configId, including the fronts that
            // failed. For an enable that failed before its backup was made, the restore finds no
            // backup and counts as not rolled back.
            for (UpServerInfo s : fronts) {
                Map<String, Object> map = new HashMap<>();
                map.put("serverId", s.getServerId());
                map.put("configId", configId);
                try {
                    JSONObject roolbackRes = changeNginxConfig(s, configId, configContent, "0");
                    // A null result from the agent path fails here and lands in the catch below,
                    // which also counts as not rolled back.
                    if(roolbackRes.getIntValue("status") == 1){
                        // 该机器已回滚，更新配置为 0
                        writePropertyAtomic("maintenanceEnable", "0");
                    }else{
                        rolledBack = false;
                        logger.error("回滚失败: " + s.getMainInfoMsg() + " -> " + roolbackRes.getString("message"));
                    }

                } catch (Exception ex) {
                    rolledBack = false;
                    logger.error("回滚失败: " + s.getMainInfoMsg(), ex);
                    // 记录但继续尝试其他机器
                }
            }

            JSONObject res = UpHelper.failed("部分机器变更失败，已尝试回滚。" + failures.toString());
            // The stored flag is 0 after any failure, unless a disable could not be rolled back on
            // every front; then it stays 1 so a retry reaches nginx. No restart follows the rollback.
            writePropertyAtomic("maintenanceEnable", "0".equals(maintenanceEnable) && !rolledBack ? "1" : "0");
            res.put("failures", failures);
            return res;
        } catch (Exception e) {
            e.printStackTrace();
            return UpHelper.failed("开启升级维护模式失败失败：" + e.getMessage());
        }
    }

    /**
     * Builds one parameter map and either handles it in this process, when the front's machine is
     * the master monitor, or posts it to the changeNginxConfig action of the
     * e-monitor-robot-upgrade service on the front's IP. The map carries the flag, redirect
     * target, server id, config id and the full server info for the agent side. The result is a
     * JSON object with status, or null when the HTTP call throws.
     */
    public JSONObject changeNginxConfig(UpServerInfo frontServer, String configId, String configContent, String maintenanceEnable) {
        UpMachineInfo frontMachine = frontServer.getMachineInfo();
        String ip = frontMachine.getIp();
        JSONObject resObj = null;

        Map<String, Object> params = new HashMap<>();
        params.put("maintenanceEnable", maintenanceEnable);
        params.put("configContent", configContent);
        params.put("serverId", frontServer.getServerId());
        params.put("configId", configId);
        params.put("upServerInfo", frontServer.toJSONObject());

        if (machineInfoManager.isMasterMonitor(frontMachine.getId())) {
            try {
                if ("1".equals(maintenanceEnable)) {
                    //enable nginx config
                    resObj = enableMaintenanceMode(params);
                } else if ("0".equals(maintenanceEnable)) {
                    //disable nginx config
                    resObj = disableMaintenanceMode(params);
                } else {
                    // Any flag other than "1" or "0" is reported as a failure, not thrown.
                    resObj = UpHelper.failed("未知的维护模式参数！");
                }
            } catch (Exception e) {
                e.printStackTrace();
                return UpHelper.failed(frontServer.getMainInfoMsg() + "changeNginxConfig方法执行失败！" + e.getMessage());
            }
        } else {
            try {
                String resp = HttpClient.doPostSecurity("changeNginxConfig", "e-monitor-robot-upgrade", ip, params, 180000, 180000);
                logger.info("服务" + frontServer.getServerName() + "ip" + ip + "参数" + params + ",调用代理修改nginx配置返回信息：" + resp);
                // An empty reply becomes a failure object.
                if (Util.isBlank(resp)) {
                    resObj = UpHelper.failed("调用代理服务失败,请检查代理后重试！");
                } else {
                    try {
                        // A reply that is not JSON is turned into a failure object carrying the
                        // raw text.
                        resObj = JSON.parseObject(resp);
                    } catch (Exception e) {
                        e.printStackTrace();
                        String errorMsg = frontServer.getMainInfoMsg() + "调用代理changeNginxConfig失败,无法解析的结果：" + resp + "，异常信息：" + e;
                        logger.info(errorMsg);
                        resObj = UpHelper.failed("调用代理服务失败,无法解析的结果：" + resp);
                    }
                }
            } catch (Exception e) {
                // An exception from the HTTP call is only logged, so resObj stays null;
                // changeUpMaintenanceMode treats null as a failure.
                e.printStackTrace();
                logger.info(e.getMessage());
            }
        }
        return resObj;
    }


    /**
     * Served from the cache, not by reading the file on each call, so the text may be up to about
     * a second stale.
     */
    public JSONObject showUpMaintenancePage(HttpServletRequest request) {
        String maintenanceContent = loadContentIfNeeded();
        JSONObject res = UpHelper.successed("获取维护通知信息成功");
        res.put("maintenanceContent", maintenanceContent);
        return res;
    }


    /**
     * firstLoad only suppresses the refresh log line.
     */
    private static void initialLoad() {
        reloadFromFile(true);
    }

    /**
     * At most one caller per interval wins the compareAndSet and checks the file; the others
     * return the cached text. For example, after a check at 0 s, calls at 0.2 s and 0.5 s skip it
     * and a call at 1.1 s checks again. If the cached text is blank, every call tries a refresh,
     * but tryRefresh still reloads only when mtime has changed.
     */
    private static String loadContentIfNeeded() {
        long now = System.nanoTime();
        long last = LAST_CHECK_NANOS.get();
        // compareAndSet from the value just read lets only one of several threads that pass the
        // time test go on to check.
        if (now - last > CHECK_INTERVAL_NANOS && LAST_CHECK_NANOS.compareAndSet(last, now)) {
            tryRefresh();
        }
        String v = CACHED_CONTENT.get();
        if (Util.isBlank(v)) {//防止程序刚启动的时候，没有获取到值
            tryRefresh();
            v = CACHED_CONTENT.get();
        }
        return v;
    }

    /**
     * Checks mtime without the lock, then again under RELOAD_LOCK, so several callers that saw the
     * same change reload only once. A missing file counts as mtime -1, so while the file stays
     * missing after a load, no reload happens until it appears. On IOException the old cache is
     * kept.
     */
    private static void tryRefresh() {
        try {
            long mtime = Files.exists(CFG_FILE)
                    ? Files.getLastModifiedTime(CFG_FILE).toMillis()
                    : -1L;

            if (mtime != CACHED_MTIME.get()) {
                RELOAD_LOCK.lock();
                try {
                    long recheckedMtime = Files.exists(CFG_FILE)
                            ? Files.getLastModifiedTime(CFG_FILE).toMillis()
                            : -1L;
                    if (recheckedMtime != CACHED_MTIME.get()) {
                        reloadFromFile(false);
                    }
                } finally {
                    RELOAD_LOCK.unlock();
                }
            }
        } catch (IOException e) {
            logger.warn("检查维护文件mtime失败，将继续使用缓存", e);
        }
    }

    /**
     * With no file, the cache gets the default maintenance text and mtime -1. With the flag at
     * "1", it gets the stored text, or the default text if the key is absent; with any other flag
     * it gets a fixed normal-operation message. A read error leaves both cached values unchanged.
     */
    private static void reloadFromFile(boolean firstLoad) {
        try {
            String maintenanceContent = "";
            long m = -1L;
            if (Files.exists(CFG_FILE)) {
                Properties p = new Properties();
                try (BufferedReader br = Files.newBufferedReader(CFG_FILE, UTF8)) {
                    p.load(br);
                }
                //去除缓存,直接更新
                if ("1".equals(p.getProperty("maintenanceEnable"))) {
                    maintenanceContent = Util.null2String(p.getProperty(
                            "maintenanceContent", "系统正在维护升级，请稍后再试。"
                    ));
                } else {
                    maintenanceContent = "当前系统已恢复正常运行。";
                }
                // Recorded so the next tryRefresh compares against this file version.
                m = Files.getLastModifiedTime(CFG_FILE).toMillis();
            } else {
                maintenanceContent = "系统正在维护升级，请稍后再试。";
            }
            // Text and mtime are set as two separate atomics, so a reader can briefly see the new
            // text before the new mtime.
            CACHED_CONTENT.set(maintenanceContent);
            CACHED_MTIME.set(m);
            if (!firstLoad) {
                logger.info("维护内容已刷新，mtime={}", m);
            }
        } catch (IOException e) {
            logger.error("读取维护文件失败，保留旧缓存", e);
        }
    }


    private static final Pattern HOSTPORT =
            Pattern.compile("^(?:[a-zA-Z0-9.-]+|\\[[0-9a-fA-F:]+\\])(:(\\d{1,5}))?$");

    private static String buildDefaultMaintenanceUrl(HttpServletRequest req) {
        String scheme = StringUtils.defaultIfBlank(req.getHeader("X-Forwarded-Proto"), req.getScheme());
        scheme = StringUtils.defaultIfBlank(scheme, "http").toLowerCase();
        // 结果会写入 nginx 配置，只接受 http/https
        if (!"http".equals(scheme) && !"https".equals(scheme)) {
            // Any other forwarded scheme is replaced by the request's own scheme, reduced to http
            // or https.
            scheme = "https".equalsIgnoreCase(req.getScheme()) ? "https" : "http";
        }

        String hostPort = StringUtils.trimToEmpty(req.getHeader("X-Forwarded-Host"));
        if (StringUtils.isBlank(hostPort)) {
            hostPort = StringUtils.trimToEmpty(req.getHeader("Host")); // HTTP/1.1 MUST
        }
        if (StringUtils.contains(hostPort, ",")) { // 可能有多个转发，取第一个
            hostPort = StringUtils.substringBefore(hostPort, ",").trim();
        }

        // Only a value matching HOSTPORT reaches the nginx return line; anything else is replaced
        // by the server name and port.
        if (!HOSTPORT.matcher(hostPort).matches()) {
            // 兜底：没拿到 Host 就用服务器名与端口
            String serverName = req.getServerName();
            int p = req.getServerPort(); // 可能是内部端口
            boolean needPort =
                    (p > 0) &&
                            !((p == 80 && "http".equals(scheme)) || (p == 443 && "https".equals(scheme)));
            hostPort = serverName + (needPort ? ":" + p : "");
        }

        return scheme + "://" + hostPort + "/#/upgradeMaintenFront";
    }

    /**
     * Needs a redirect target and a config id. The config file is derived from the server's
     * install path: its parent directory plus conf.d/weapp.conf, so /opt/front/nginx gives
     * /opt/front/conf.d/weapp.conf. The file is backed up before parsing, so a parse error still
     * leaves a backup that disable and rollback can restore. Errors are returned as a failure
     * object, never thrown. The new file is written in place, and nginx is not reloaded here.
     */
    public JSONObject enableMaintenanceMode(Map<String, Object> params) {
        try {
            String serverId = (String) params.get("serverId");
            String configContent = (String) params.get("configContent");
            String configId = (String) params.get("configId");

            if (Util.isEmpty(configContent)) {
                throw new Exception("configContent不能为空！");
            }
            if (Util.isEmpty(configId)) {
                throw new Exception("configId不能为空！");
            }

            // 1) 读取前端 Nginx 配置文件
            UpServerInfoManager usim = new UpServerInfoManager();
            List<UpServerInfo> usiList = usim.getServerInfosByID(serverId);
            if (Util.isEmpty(usiList)) {
                throw new Exception("未找到前端nginx配置所需的服务信息,无法自动配置nginx！");
            }
            UpServerInfo usi = usiList.get(0);
            String installPath = UpFileUtil.formatLinuxPath(usi.getInstallPath());
            File frontConfigF = new File(Paths.get(installPath).getParent() + "/conf.d/weapp.conf");
            if (!frontConfigF.exists()) {
                throw new Exception(usi.getMainInfoMsg() + "前端配置文件" + frontConfigF.getAbsolutePath() + "不存在！无法自动配置nginx！");
            }

            // 2) 备份当前配置
            File bakupF = resolveNginxBakFile(configId);
            if (!bakupF.getParentFile().exists() && !bakupF.getParentFile().mkdirs()) {
                throw new Exception("创建备份目录失败：" + bakupF.getParent());
            }
            UpFileUtil.copyFile(frontConfigF, bakupF);

            // 3) 先读入文本，并做语法安全的 server 块解析
            String content = new String(Files.readAllBytes(frontConfigF.toPath()), StandardCharsets.UTF_8);
            // Ranges come back in text order and do not overlap, which is what lets the cursor
            // copy the text between them.
            List<BlockRange> servers = findAllServerBlocks(content);
            if (servers.isEmpty()) {
                throw new Exception("未在配置文件中找到任何server块！");
            }

            // 4) 逐块重建
            StringBuilder rebuilt = new StringBuilder(content.length() + 1024);
            // Invariant: content[0, cursor) has already been copied or rewritten into rebuilt.
            int cursor = 0;

            for (BlockRange srv : servers) {
                // 4.1 追加 server 之前的文本
                if (cursor < srv.start) {
                    rebuilt.append(content, cursor, srv.start);
                }

                String serverBlock = content.substring(srv.start, srv.end);
                int braceOpen = serverBlock.indexOf('{');
                // lastIndexOf finds the block's own closing brace, because each range ends one
                // past the matching brace.
                int braceClose = serverBlock.lastIndexOf('}');
                if (braceOpen < 0 || braceClose < 0 || braceClose <= braceOpen) {
                    throw new Exception("检测到损坏的server块（花括号不匹配）！");
                }

                // 4.2 保留缩进以便美化
                String leading = leadingWhitespace(serverBlock);
                String inner = serverBlock.substring(braceOpen + 1, braceClose);

                // 判断是否为需要豁免的 server 块：存在 9081 的 listen => 原样保留
                String listenLines = extractListenLines(inner);
                // Blocks with a listen on port 9081 are copied unchanged.
                boolean  is9081 = hasListen9081(inner);

                if (is9081) {
                    // 原样追加这个 server 块
                    rebuilt.append(serverBlock);
                } else {
                    // 4.3 重写非 9081 的 server 块
                    String indent = leading + "    ";

                    // 构造新的 inner
                    StringBuilder newInner = new StringBuilder();

                    // 保留 listen 行（原样）
                    if (!Util.isEmpty(listenLines)) {
                        // Only listen and ssl directives survive a rewrite. Every other directive and
                        // location in the block is replaced by the redirect below.
                        newInner.append(trimKeepTrailingNewline(listenLines));
                        if (newInner.length() == 0 || newInner.charAt(newInner.length()-1) != '\n') {
                            newInner.append('\n');
                        }
                    }

                    // 空行 + server_name
                    newInner.append('\n');
                    // Replaces all original server_name values with one fixed name.
                    newInner.append(indent).append("server_name 0.0.0.0;\n\n");

                    // 禁缓存（破 308/301 永久缓存）
                    newInner.append(indent).append("# 禁止缓存重定向（避免命中历史 301/302）\n");
                    newInner.append(indent).append("add_header Cache-Control \"no-store, no-cache, must-revalidate, max-age=0\" always;\n");
                    newInner.append(indent).append("add_header Pragma \"no-cache\" always;\n");
                    newInner.append(indent).append("add_header Expires \"0\" always;\n\n");

                    // 以 302 返回
                    newInner.append(indent).append("# 自定义维护页面重定向\n");
                    // The target is trimmed and written unquoted, so it must not contain a
                    // semicolon or whitespace that nginx would read as a split.
                    newInner.append(indent).append("return 302 ").append(configContent.trim()).append(";\n");

                    // 重新拼 server 块
                    rebuilt.append(leading).append("server {\n");
                    rebuilt.append(newInner);
                    rebuilt.append(leading).append("}\n");
                }

                cursor = srv.end; // 移动游标到该 server 块末尾
            }

            // 4.4 追加剩余末尾
            if (cursor < content.length()) {
                rebuilt.append(content, cursor, content.length());
            }

            // 5) 写回
            Files.write(frontConfigF.toPath(), rebuilt.toString().getBytes(StandardCharsets.UTF_8));

            logger.info(usi.getMainInfoMsg() + "成功配置nginx维护模式，已对非9081的server块注入302跳转到：" + configContent);

            // 6) 返回成功
            return UpHelper.successed("配置nginx成功！");
        } catch (Exception e) {
            e.printStackTrace();
            return UpHelper.failed("配置nginx失败：" + e.getMessage());
        }
    }


    /**
     * Needs only the config id. It copies the backup weapp.conf_<configId> over the live
     * weapp.conf and keeps the backup file. Errors are returned as a failure object, never thrown.
     */
    public JSONObject disableMaintenanceMode(Map<String, Object> params) {
        try {
            String serverId = (String) params.get("serverId");
            String configId = (String) params.get("configId");
            if (Util.isEmpty(configId)) {
                throw new Exception("configId不能为空！");
            }

            // 1) 定位 nginx 配置
            UpServerInfoManager usim = new UpServerInfoManager();
            List<UpServerInfo> usiList = usim.getServerInfosByID(serverId);
            if (Util.isEmpty(usiList)) {
                throw new Exception("未找到前端nginx配置所需的服务信息,无法自动还原nginx！");
            }
            UpServerInfo usi = usiList.get(0);

            String installPath = UpFileUtil.formatLinuxPath(usi.getInstallPath());
            // Same path derivation as enableMaintenanceMode, so both touch the same file for a
            // given server.
            File frontConfigF = new File(Paths.get(installPath).getParent() + "/conf.d/weapp.conf");
            if (!frontConfigF.exists()) {
                throw new Exception(usi.getMainInfoMsg() + "前端配置文件" + frontConfigF.getAbsolutePath() + "不存在！无法还原！");
            }

            // 2) 直接用备份覆盖
            File bakupF = resolveNginxBakFile(configId);
            if (!bakupF.exists()) {
                throw new Exception("未找到备份文件：" + bakupF.getAbsolutePath());
            }
            UpFileUtil.copyFile(bakupF, frontConfigF);

            logger.info(usi.getMainInfoMsg() + "已从备份恢复nginx配置（configId=" + configId + "），维护模式关闭。");

            return UpHelper.successed("禁用维护模式成功！");
        } catch (Exception e) {
            e.printStackTrace();
            return UpHelper.failed("禁用维护模式失败：" + e.getMessage());
        }
    }



    /** 解析 nginx 备份文件路径，要求其位于备份目录内 */
    private static File resolveNginxBakFile(String configId) throws IOException {
        // The check compares the canonical parent of the backup file with the backup directory. An
        // id such as ../x resolves to a different parent, and a/b gives a subdirectory as parent;
        // both are rejected with IOException before any file is touched.
        File bakDir = new File(GCONSTUClient.bakRecordPath + "nginxBak/");
        File bakFile = new File(bakDir, "weapp.conf_" + configId);
        File parent = bakFile.getCanonicalFile().getParentFile();
        if (parent == null || !parent.equals(bakDir.getCanonicalFile())) {
            throw new IOException("configId不合法：" + configId);
        }
        return bakFile;
    }

    /** 一个最小的 server 块区间：半开区间 [start, end) */
    private static class BlockRange {
        final int start, end; // [start, end)
        BlockRange(int s, int e) { this.start = s; this.end = e; }
    }

    /** 判断字符是否为单词边界（避免把 xserver 等误判为 server） */
    private boolean isWordBoundary(char ch) {
        return !(Character.isLetterOrDigit(ch) || ch == '_');
    }
    /**
     * True only when word occurs at i with a non-word char or a text edge on both sides.
     * Underscore counts as a word char, so server_name and xserver do not match, while server {
     * and server# do.
     */
    private boolean isWordAt(String s, int i, String word) {
        if (i < 0 || i + word.length() > s.length()) return false;
        if (!s.regionMatches(i, word, 0, word.length())) return false;
        boolean leftOk = (i == 0) || isWordBoundary(s.charAt(i - 1));
        boolean rightOk = (i + word.length() >= s.length()) || isWordBoundary(s.charAt(i + word.length()));
        return leftOk && rightOk;
    }

    /** 从 from 向后寻找下一个“可见的 '{'”（跳过字符串、注释、regex 内部）；找不到返回 -1 */
    private int findNextBraceOpen(String s, int from) {
        // Comments run from # to the end of the line. Quotes end at a matching quote not preceded
        // by a backslash. A regex starts after ~ or ~*, skipping whitespace and *, and ends at
        // whitespace, ) or ;. For location ~* \.(js)$ {, the regex ends at the space before the
        // brace, and that brace is returned.
        boolean inDQ = false, inSQ = false, inComment = false;
        boolean inRegex = false, waitingRegexStart = false;
        for (int i = Math.max(0, from); i < s.length(); i++) {
            char c = s.charAt(i);
            char prev = (i > 0) ? s.charAt(i - 1) : '\0';

            if (inComment) {
                if (c == '\n' || c == '\r') inComment = false;
                continue;
            }
            if (inDQ) {
                if (c == '"' && prev != '\\') inDQ = false;
                continue;
            }
            if (inSQ) {
                if (c == '\'' && prev != '\\') inSQ = false;
                continue;
            }

            // 注释
            if (c == '#') { inComment = true; continue; }

            // regex 触发：'~' 或 '~*'
            if (!inRegex) {
                if (waitingRegexStart) {
                    if (Character.isWhitespace(c) || c == '*') continue;
                    // The first regex char is not skipped with continue, so it still reaches the
                    // quote and brace checks below.
                    inRegex = true; waitingRegexStart = false; // 已进入 regex，但此字符不作为结束符
                } else if (c == '~') {
                    waitingRegexStart = true; continue;
                }
            } else {
                // regex 中：跳过转义，使用空白、')' 或 ';' 作为粗略结束
                if (c == '\\') { i++; continue; }
                if (!Character.isWhitespace(c) && c != ')' && c != ';') continue;
                inRegex = false;
            }

            // 字符串边界
            if (c == '"') { inDQ = true; continue; }
            if (c == '\'') { inSQ = true; continue; }

            if (c == '{') return i;
        }
        return -1;
    }

    /** 给定 openIdx 处的 '{', 返回匹配到的 '}' 下标；失败返回 -1 */
    private int findMatchingBrace(String s, int openIdx) {
        if (openIdx < 0 || openIdx >= s.length() || s.charAt(openIdx) != '{') return -1;
        int depth = 0;
        boolean inDQ = false, inSQ = false, inComment = false, inRegex = false, waitingRegexStart = false;

        for (int i = openIdx; i < s.length(); i++) {
            char c = s.charAt(i);
            char prev = (i > 0) ? s.charAt(i - 1) : '\0';

            if (inComment) { if (c=='\n'||c=='\r') inComment=false; continue; }
            if (inDQ) { if (c=='"' && prev!='\\') inDQ=false; continue; }
            if (inSQ) { if (c=='\'' && prev!='\\') inSQ=false; continue; }

            if (c == '#') { inComment = true; continue; }

            // 进入/处理 regex（与上函数一致）
            if (!inRegex) {
                if (waitingRegexStart) {
                    if (Character.isWhitespace(c) || c=='*') continue;
                    inRegex = true; waitingRegexStart = false;
                } else if (c == '~') {
                    waitingRegexStart = true; continue;
                }
            } else {
                // Skips the escaped char as well, so an escaped ) or ; does not end the regex.
                if (c=='\\') { i++; continue; }
                if (!Character.isWhitespace(c) && c!=')' && c!=';') continue;
                inRegex=false;
            }

            if (c == '"') { inDQ = true; continue; }
            if (c == '\'') { inSQ = true; continue; }

            if (c == '{') depth++;
            else if (c == '}') {
                depth--;
                if (depth == 0) return i;
            }
        }
        return -1;
    }

    /** 扫描全文，返回所有顶层 server {...} 的区间（不嵌套） */
    private List<BlockRange> findAllServerBlocks(String text) throws Exception {
        // Has its own lexer state, separate from the two helpers. After each block, i jumps to its
        // closing brace, so any server word inside a block is never examined. Only server blocks
        // reached by this outer scan are returned.
        List<BlockRange> ranges = new ArrayList<>();

        // 简化：在简单文本级别做扫描，但通过 findNextBraceOpen/findMatchingBrace 跳过注释/字符串/regex
        boolean inDQ = false, inSQ = false, inComment = false, inRegex = false, waitingRegexStart = false;

        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            char prev = (i > 0) ? text.charAt(i - 1) : '\0';

            if (inComment) {
                if (c=='\n'||c=='\r') inComment=false;
                continue;
            }
            if (inDQ) {
                if (c=='"' && prev!='\\') inDQ=false;
                continue;
            }
            if (inSQ) {
                if (c=='\'' && prev!='\\') inSQ=false;
                continue;
            }
            if (c=='#') { inComment=true; continue; }

            // regex
            if (!inRegex) {
                if (waitingRegexStart) {
                    if (!Character.isWhitespace(c) && c!='*') {
                        inRegex = true; waitingRegexStart = false; // 已进入，但当前字符不是结束符
                        continue;
                    }
                } else if (c=='~') {
                    waitingRegexStart = true; continue;
                }
            } else {
                if (c=='\\') { i++; continue; }
                // The char that ends a regex is consumed here, unlike in the two helper scanners.
                if (Character.isWhitespace(c) || c==')' || c==';') { inRegex=false; continue; }
                continue; // 其他字符继续吞
            }

            // 命中 "server"（单词边界检查）
            if (isWordAt(text, i, "server")) {
                int next = i + "server".length();
                while (next < text.length() && Character.isWhitespace(text.charAt(next))) next++;
                // A server followed by anything other than a brace or a comment is a directive,
                // such as an upstream member, and is skipped.
                if (next < text.length() && text.charAt(next) != '{' && text.charAt(next) != '#') continue;
                // The search starts right after the word, so a brace that follows a comment is
                // found past the comment.
                int braceOpen = findNextBraceOpen(text, i + "server".length());
                // Any other unquoted, uncommented occurrence of the word server without a following
                // brace aborts the whole rewrite before anything is written.
                if (braceOpen < 0) throw new Exception("检测到server但找不到'{'！");
                int braceClose = findMatchingBrace(text, braceOpen);
                if (braceClose < 0) throw new Exception("server块花括号不匹配！");
                // The range starts at the s of server, not at the start of its line.
                ranges.add(new BlockRange(i, braceClose + 1)); // [start, end)
                i = braceClose; // 跳过该块
            }
        }
        return ranges;
    }

    /** 检测 server 块内是否包含 listen 9081（直接对 inner 文本做正则） */
    private boolean hasListen9081(String inner) {
        Pattern p = Pattern.compile(
                "(?mi)^\\s*listen\\s+[^;\\n]*?(?:\\b|:|\\[::\\]:)9081\\b[^;\\n]*;" );
        return p.matcher(inner).find();
    }

    /** 从 inner 中抽取所有 listen 及 ssl 指令行（用于重建时保留） */
    private String extractListenLines(String inner) {
        // Keeps single-line directives named listen, ssl or ssl_ followed by a word that end with
        // a semicolon, together with their indentation. Each match ends with a newline. Directives
        // split over several lines are not matched and are dropped by the rewrite.
        Pattern p = Pattern.compile(
                "(?mi)^\\s*(?:listen|ssl(?:_\\w+)?)\\s+[^;\\r\\n]*;[ \\t]*");
        Matcher m = p.matcher(inner);
        StringBuilder sb = new StringBuilder();
        while (m.find()) { sb.append(m.group()); if (sb.length()>0 && sb.charAt(sb.length()-1)!='\n') sb.append('\n'); }
        return sb.toString();
    }

    /** 读取 block 的缩进（取第一行前导空白） */
    private String leadingWhitespace(String block) {
        int i = 0;
        while (i < block.length()) {
            char c = block.charAt(i);
            if (c == ' ' || c == '\t') i++;
            else break;
        }
        return i == 0 ? "" : block.substring(0, i);
    }

    /** trim 但保留末尾是否有换行的偏好 */
    private String trimKeepTrailingNewline(String s) {
        if (s == null) return "";
        String trimmed = s.trim();
        return (s.endsWith("\n") || s.endsWith("\r\n")) ? (trimmed + "\n") : trimmed;
    }


    /**
     * A simpler brace matcher than the instance one: it has no regex handling and tracks escapes
     * with a flag, so in a quoted "a\\" the second backslash is not treated as escaping the
     * closing quote. Calls with a String argument resolve to the String overload above.
     */
    private static int findMatchingBrace(CharSequence text, int openBraceIdx) {
        int n = text.length();
        int depth = 0;
        boolean inSingle = false, inDouble = false;
        boolean inLineComment = false;
        boolean escaped = false;

        for (int i = openBraceIdx; i < n; i++) {
            char c = text.charAt(i);

            if (inLineComment) {
                if (c == '\n' || c == '\r') inLineComment = false;
                continue;
            }
            if (inSingle) {
                if (c == '\'' && !escaped) inSingle = false;
                escaped = (c == '\\') && !escaped;
                continue;
            }
            if (inDouble) {
                if (c == '"' && !escaped) inDouble = false;
                escaped = (c == '\\') && !escaped;
                continue;
            }

            // not inside quotes or comments
            if (c == '#') { inLineComment = true; continue; }
            if (c == '\'') { inSingle = true; escaped = false; continue; }
            if (c == '"') { inDouble = true; escaped = false; continue; }

            if (c == '{') { depth++; continue; }
            if (c == '}') {
                depth--;
                if (depth == 0) return i;
            }
        }
        return -1; // no matching close
    }

    /** 原子写入单个属性 */
    private static void writePropertyAtomic(String key, String value) throws IOException {
        // Re-reads the whole file, sets one key, stores all keys to a temp file in the same
        // directory, then moves it over the original. Other readers therefore see either the old
        // or the new file, never a partial one. Properties.store does not keep key order and adds
        // a comment and date header. Every call changes mtime, which triggers the next cache
        // reload.
        CFG_LOCK.lock();
        try {
            // 读旧
            Properties p = new Properties();
            if (Files.exists(CFG_FILE)) {
                try (BufferedReader in = Files.newBufferedReader(CFG_FILE, UTF8)) {
                    p.load(in);
                }
            }
            // 改动
            p.setProperty(key, value);

            // 写临时文件
            Path tmp = Files.createTempFile(CFG_FILE.getParent(), "cfg", ".tmp");
            try (BufferedWriter out = Files.newBufferedWriter(tmp, UTF8, StandardOpenOption.TRUNCATE_EXISTING)) {
                p.store(out, "upgrade maintenance");
            }

            // 原子替换（ATOMIC_MOVE 在同分区会成功）
            Files.move(tmp, CFG_FILE, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            CFG_LOCK.unlock();
        }
    }

    /**
     * Acts only when exactly one nginx service is registered; with none or several it returns
     * false. The reload command depends on a Docker deployment and, for Docker, on the result of
     * isArm. The command runs on the nginx machine with a 60 s limit. It returns true once the
     * command has run; the command output is only logged.
     */
    private static boolean reloadAllNginx() {
        try {
            List<ServerInfo> nginxs = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("nginx");
            if (nginxs.size() == 1) {
                for (ServerInfo nginxServer : nginxs) {
                    MachineInfo ngMachineInfo = nginxServer.getMachineInfo();
                    String reloadCmd = "nginx -s reload";
                    if (ServiceUtil.isDockerDeploy(nginxServer.getServerName())) {
                        if(isArm(nginxServer.getMachineInfo().getId())){
                            reloadCmd = "docker exec -it nginx /opt/nginx/sbin/nginx -s reload";
                        }else{
                            reloadCmd = "docker exec -it nginx /opt/weaver/slb/sbin/nginx -s reload";
                        }
                    }
                    logger.info("nginx reload 执行命令：{}", reloadCmd);
                    String ngReloadRs = RemoteShellUtils.executeCommand(nginxServer.getServerDir(), reloadCmd, "nginx -s reload", 60 * 1000L, ngMachineInfo.getId());
                    logger.info("nginx reload 执行结果：{}", ngReloadRs);
                }
            } else {
                logger.info("nginx服务数量：{}", nginxs.size());
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }


    /**
     * Runs on the given executor: stop, then start only if stop returned true. Exceptions are
     * caught and logged, so the future completes normally and the result of startServer is not
     * checked. The serverName and serverId locals are not used for the calls; the whole map is
     * passed to ServerAction.
     */
    CompletableFuture<Void> restart4Thread(Map<String, Object> requestMap, Executor executor) {
        return CompletableFuture.runAsync(() -> {
            String serverName = (String) requestMap.get("serverName");
            String serverId = (String) requestMap.get("id");
            try {
                boolean restartRes = action.stopServer(requestMap);
                if (restartRes) {
                    logger.info("执行启动服务" + requestMap.get("serverName") + "动作", true);
                    action.startServer(requestMap);
                } else {
                    logger.info("启动服务" + requestMap.get("serverName") + "失败", true);
                }
            } catch (Exception e) {
                e.printStackTrace();
                logger.info("启动服务" + requestMap.get("serverName") + "出现异常" + e, true);
            }
        }, executor);
    }


    /**
     * Same stop-then-start sequence on a new unmanaged thread, with no handle returned to wait on.
     */
    public void restart4Thread(Map<String, Object> requestMap) {
        Thread thread = new Thread(() -> {
            String serverName = (String) requestMap.get("serverName");
            String serverId = (String) requestMap.get("id");
            try {
                boolean restartRes = action.stopServer(requestMap);
                if (restartRes) {
                    logger.info("执行启动服务" + requestMap.get("serverName") + "动作", true);
                    action.startServer(requestMap);
                } else {
                    logger.info("启动服务" + requestMap.get("serverName") + "失败", true);
                }
            } catch (Exception e) {
                e.printStackTrace();
                logger.info("启动服务" + requestMap.get("serverName") + "出现异常" + e, true);
            }
        });
        thread.start();
    }

    /**
     * Loads InstallBaseService through the classloader of the latest rule-ui rule, builds an
     * instance with its no-arg constructor and calls its isArm(String) by reflection. Any failure
     * is printed and yields null, not false.
     */
    public static Boolean isArm(String machineId) {
        Class<?> classInstance = null;
        String classname = "weaver.monitor.rule.common.ui.services.InstallBaseService";
        Method method = null;
        Boolean rs = null;
        try {
            // 1. 初始加载类和方法
            if (classInstance == null) {
                classInstance = RuleRecorder.getInstance().getLatestRule("rule-ui")
                        .getRuleClassloader().loadClass(classname);
                method = classInstance.getMethod("isArm", String.class);

            }
            Object instance = classInstance.newInstance();
            // 2. 直接调用方法
            rs = (Boolean) method.invoke(instance, machineId);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return rs;
    }

}
