/*
 * Pushes front-end multipath and multidomain settings from the global_config table out to every
 * deployed front-end node. Each trigger or rollback entry point first builds a parameter map with
 * getParams, which reads the first global_config row, the first FrontInfo's paths and the
 * module_ele_config rows. It then queues one task per node IP on a shared ten-thread pool through
 * asyncRequest. A node for which MonitorUtil.isMonitor holds is handled in-process by
 * MultiPathService; any other node gets an HTTP POST to the e-monitor-robot-upgrade service. The
 * Nacos property weaver.multipath is rewritten before a full trigger and blanked on rollback, and
 * every entry point answers with a JSON object holding status and msg.
 */
package weaver.monitor.rule.common.ui.services.multipath;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.rule.base.frontend.util.FrontUtil;
import weaver.monitor.rule.base.frontend.util.MonitorUtil;
import weaver.monitor.rule.common.clearCloudUpgrade.FileUtil;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.ui.bean.FrontInfo;
import weaver.monitor.rule.common.ui.services.NacosService;
import weaver.monitor.rule.common.ui.services.OperatorService;
import weaver.monitor.rule.common.ui.services.frontEle.FrontEleService;
import weaver.monitor.rule.common.ui.services.multipath.util.MultiPathLogUtil;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.ui.util.NacosUtil;
import weaver.monitor.rule.common.ui.util.ServiceUtil;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.vo.output.SystemOutOptVO;

public class MultiPathTaskService {
    /**
     * Fetched from the Spring context when the class loads; every SQL statement in this class goes
     * through it.
     */
    private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    private static MultiPathLogUtil logger = MultiPathLogUtil.getInstance();

    private OperatorService operatorService = new OperatorService();

    /**
     * Each instance of this service owns its own pool of ten threads, and further tasks wait in
     * its queue. Callers never see task results, only that the tasks were queued.
     */
    ExecutorService executorService = Executors.newFixedThreadPool(10);

    /**
     * @Description: 增量更新一个工程的前端，是对系统所有部署ip的操作
     */
    public Object triggerTask(Map<String, Object> params) {
        // Status starts as false, so every early return reports failure unless the end of the try
        // block is reached.
        JSONObject result = new JSONObject();
        result.put("status", false);
        try {
            FrontEleService frontEleService = new FrontEleService();
            frontEleService.frontTest();

            // getParams fills and returns the same map it is given. It returns null only when
            // base_project_path is null or no front node exists; an empty global_config table
            // returns the map unchanged.
            Map<String, Object> newParams = getParams(params);

            if (Objects.isNull(newParams)) {
                result.put("msg", "参数获取失败");
                return result;
            }

            // getParams has already overwritten these keys in params with the database values, so
            // these are the stored URLs, not what the caller sent; a missing value becomes "".
            String publicUrlstatic = nullToString(params.get("publicUrlstatic"));
            String publicUrlapi = nullToString(params.get("publicUrlapi"));

            // Nacos is only touched when at least one URL is non-empty; if both are "" the nodes
            // are triggered without any config change.
            if (StringUtils.isNotEmpty(publicUrlapi) || StringUtils.isNotEmpty(publicUrlstatic)) {
                boolean b = nacosConfigUpdate(String.valueOf(publicUrlstatic), String.valueOf(publicUrlapi));
                if (!b) {
                    logger.info("triggerTask nacos push fail");
                    result.put("msg", "nacos修改失败");
                    return result;
                }
            }
            List<FrontInfo> frontInfoList = ServiceUtil.getFrontInfoList();
            // An empty or null node list returns status false with no msg key.
            if (!Objects.nonNull(frontInfoList) || frontInfoList.size() <= 0) {
                return result;
            }
            for (int i = 0; i < frontInfoList.size(); i++) {
                FrontInfo frontInfo = frontInfoList.get(i);
                // Success is reported once every task is queued, not when the nodes finish.
                asyncRequest("triggerTask", frontInfo.getIp(), newParams);
            }
            result.put("msg", "success");
            result.put("status", true);
        } catch (Exception e) {
            logger.error("triggerTask error", e);
            result.put("msg", "出现异常");
        }
        return result;
    }

    /**
     * @Description: 增量更新一个工程的前端，是对某一个ip机器的操作
     */
    public Object triggerTaskByIp(Map<String, Object> params) {

        JSONObject result = new JSONObject();
        result.put("status", false);
        try {
            // Unlike triggerTask, this path neither calls frontTest nor updates Nacos; it only
            // re-sends the stored parameters to one node.
            Map<String, Object> newParams = getParams(params);

            if (Objects.isNull(newParams)) {
                result.put("msg", "参数获取失败");
                return result;
            }

            // The target node comes from the caller's ip entry, which getParams does not
            // overwrite.
            String ip = (String) params.get("ip");
            asyncRequest("triggerTask", ip, newParams);

            result.put("msg", "success");
            result.put("status", true);
        } catch (Exception e) {
            logger.error("triggerTask error", e);
            result.put("msg", "出现异常");
        }
        return result;
    }

    /**
     * @Description: 修改多路由配置内容后执行的操作，对系统所有部署ip按模块触发
     */
    public Object triggerTaskModule(Map<String, Object> params) {
        JSONObject result = new JSONObject();
        result.put("status", false);
        try {
            FrontEleService frontEleService = new FrontEleService();
            frontEleService.frontTest();

            Map<String, Object> newParams = getParams(params);
            // baseProjectPath in params was set by getParams from the first node's build path, so
            // this check fails when that path is null. moduleKey must come from the caller.
            if (Objects.isNull(newParams) || Objects.isNull(params.get("moduleKey"))
                    || Objects.isNull(params.get("baseProjectPath"))) {
                result.put("msg", "参数获取失败");
                return result;
            }
            String moduleKey = (String) params.get("moduleKey");
            // Only keys with the weapp- prefix are accepted: "weapp-x" passes, while "x" returns
            // the same failure message as a missing parameter.
            if (!moduleKey.startsWith("weapp-")) {
                result.put("msg", "参数获取失败");
                return result;
            }

            // newParams is the same map as params, so a key missing from projectToFolderMap is
            // sent unchanged, and a known key is replaced by its folder name.
            if (FrontUtil.projectToFolderMap.containsKey(moduleKey)) {
                newParams.put("moduleKey", FrontUtil.projectToFolderMap.get(moduleKey));
            }

            List<FrontInfo> frontInfoList = ServiceUtil.getFrontInfoList();
            if (!Objects.nonNull(frontInfoList) || frontInfoList.size() <= 0) {
                return result;
            }

            for (int i = 0; i < frontInfoList.size(); i++) {
                FrontInfo frontInfo = frontInfoList.get(i);
                asyncRequest("triggerTaskByModule", frontInfo.getIp(), newParams);
            }

            // When global_config has a row, getParams always stores a string here, with "" for a
            // null column. The column is therefore written on each run, and the next getParams
            // reads it back as wxScriptOld.
            Object wxScript = newParams.get("wxScript");
            if (Objects.nonNull(wxScript)) {
                updateFiledValue("wx_script_old", String.valueOf(wxScript));
            }
            result.put("msg", "success");
            result.put("status", true);
        } catch (Exception e) {
            logger.error("MultiPahtTaskService error ", e);
            result.put("msg", "出现异常");
        }
        return result;
    }

    /**
     * Updates every row of global_config because there is no WHERE clause. filed is concatenated
     * into the SQL text, so it must be a real column name; only value is bound as a parameter.
     */
    public void updateFiledValue(String filed, String value) {
        String sql = "update global_config set " + filed + " = ?";
        jdbcTemplate.update(sql, value);
    }

    /**
     * @Description: 回滚操作，是对系统所有部署ip的回滚操作
     */
    public Object rollback(Map<String, Object> params) {
        JSONObject result = new JSONObject();
        result.put("status", false);
        try {
            Map<String, Object> newParams = getParams(params);
            if (Objects.isNull(newParams)) {
                result.put("msg", "参数获取失败");
                return result;
            }
            // The stored configuration is deleted before Nacos is reset and before any node is
            // told to roll back.
            new GloabalConfigServcice().delete(newParams);
            // The boolean result is not checked; nodes are notified whether or not the Nacos reset
            // succeeded.
            rollbackNacosConfig();
            List<FrontInfo> frontInfoList = ServiceUtil.getFrontInfoList();
            if (!Objects.nonNull(frontInfoList) || frontInfoList.size() <= 0) {
                return result;
            }

            for (int i = 0; i < frontInfoList.size(); i++) {
                FrontInfo frontInfo = frontInfoList.get(i);
                // The rollback action is triggerTaskrollBack, spelled exactly as the node-side
                // endpoint and MultiPathService expect it.
                asyncRequest("triggerTaskrollBack", frontInfo.getIp(), newParams);
            }
            result.put("msg", "success");
            result.put("status", true);
        } catch (Exception e) {
            logger.error("MultiPahtTaskService error ", e);
            result.put("msg", "出现异常");
        }
        return result;
    }

    /**
     * action names both the remote endpoint and the MultiPathService operation. The same newParams
     * map is shared by every task queued in one call.
     */
    public void asyncRequest(String action, String ip, Map<String, Object> newParams) {

        executorService.execute(new Runnable() {
            @Override
            public void run() {
                logger.info("<<<<<<< sync : " + action + JSONObject.toJSONString(newParams));
                // Decides per IP whether the node is this process. When it is, the IP is not used
                // again and MultiPathService runs directly on the parameters.
                boolean monitor = MonitorUtil.isMonitor(ip);
                if (monitor) {
                    new MultiPathService().trigger(newParams, action);
                } else {
                    // The HTTP response is discarded, so a node-side failure only shows in that
                    // node's own logs.
                    HttpClient.doPostSecurityByIp(action, "e-monitor-robot-upgrade", ip, newParams, 600000, 5000);
                }
            }
        });
    }


    /**
     * Unlike the trigger methods, this queries nodes synchronously, one after another, so the
     * total time grows with the node count. It returns a map from IP to the state string each node
     * reports.
     */
    public Object triggerState() {
        JSONObject result = new JSONObject();
        result.put("status", false);
        try {
            String path = "";
            List<FrontInfo> frontInfoList = ServiceUtil.getFrontInfoList();
            if (Objects.isNull(frontInfoList) || frontInfoList.size() <= 0) {
                result.put("msg", "frontInfoList is null");
                return result;
            }
            FrontInfo frontInfo = frontInfoList.get(0);
            Map<String, Object> newParams = new HashMap<String, Object>();
            // Only baseProjectPath is sent, taken from the first node's build path, and it is used
            // for every node.
            newParams.put("baseProjectPath", frontInfo.getBuildPath());
            logger.info("triggerState params: " + JSON.toJSONString(newParams));
            String content = "";
            Map<String, String> resMap = new HashMap<>();
            if (Objects.nonNull(frontInfoList) && frontInfoList.size() > 0) {
                for (int i = 0; i < frontInfoList.size(); i++) {
                    FrontInfo frontInfo1 = frontInfoList.get(i);
                    boolean monitor = MonitorUtil.isMonitor(frontInfo1.getIp());
                    if (monitor) {
                        // A local node's result map must carry a Boolean status; state is recorded
                        // as text through String.valueOf.
                        Map<String, Object> triggerTaskState = new MultiPathService().trigger(newParams, "triggerTaskState");
                        if (Objects.nonNull(triggerTaskState)) {
                            Boolean status = (Boolean) triggerTaskState.get("status");
                            if (status) {
                                resMap.put(frontInfo1.getIp(), String.valueOf(triggerTaskState.get("state")));
                            } else {
                                // The string "2" is recorded whenever a node answers with status
                                // false or gives no answer at all.
                                resMap.put(frontInfo1.getIp(), "2");
                            }
                        } else {
                            resMap.put(frontInfo1.getIp(), "2");
                        }
                    } else {
                        // A remote node's reply is parsed as JSON and read the same way as the
                        // local result: status, then state.
                        content = HttpClient.doPostSecurityByIp("triggerTaskState", "e-monitor-robot-upgrade", frontInfo1.getIp(), newParams, 600000, 5000);
                        if (Objects.nonNull(content)) {
                            JSONObject jsonObject = JSONObject.parseObject(content);
                            Boolean status = jsonObject.getBoolean("status");
                            if (status) {
                                resMap.put(frontInfo1.getIp(), jsonObject.getString("state"));
                            } else {
                                resMap.put(frontInfo1.getIp(), "2");
                            }
                        } else {
                            resMap.put(frontInfo1.getIp(), "2");
                        }
                    }
                }
                result.put("data", resMap);
                result.put("msg", "success");
                result.put("status", true);
            }
        } catch (Exception e) {
            logger.error("MultiPahtTaskService error ", e);
            result.put("msg", "出现异常");
        }
        return result;
    }

    /**
     * @Description: 判断该字段是否为空并转为string
     */
    public String nullToString(Object param) {
        // Maps null to "" and anything else through String.valueOf; for example, Integer 5 becomes
        // "5".
        String paramStr = Objects.isNull(param) ? "" : String.valueOf(param);
        return paramStr;

    }

    /**
     * @Description: 获取全局配置表的参数
     */
    public Map<String, Object> getParams(Map<String, Object> params) {
        // Only the first row is used, so global_config is treated as a single-row table.
        List<Map<String, Object>> list = jdbcTemplate.queryForList("select * from global_config");
        // With no rows the caller's map is returned untouched instead of null, so callers carry on
        // with whatever the caller passed.
        if (Objects.nonNull(list) && list.size() > 0) {
            Map<String, Object> objectMap = list.get(0);
            Object baseProjectPath = objectMap.get("base_project_path");
            if (Objects.isNull(baseProjectPath)) {
                return null;
            }

            List<FrontInfo> frontInfoList = ServiceUtil.getFrontInfoList();
            if (Objects.isNull(frontInfoList) || frontInfoList.size() <= 0) {
                return null;
            }
            FrontInfo frontInfo = frontInfoList.get(0);
            String fileTypes = nullToString(objectMap.get("file_types"));
            String name = nullToString(objectMap.get("name"));
            String publicUrlstatic = nullToString(objectMap.get("public_urlstatic"));
            String systemVerseion = nullToString(objectMap.get("system_verseion"));
            String publicUrlapi = nullToString(objectMap.get("public_urlapi"));
            String publicUrlfileSource = nullToString(objectMap.get("public_urlfile_source"));
            String title = nullToString(objectMap.get("title"));
            String publicDomainapi = nullToString(objectMap.get("public_domainapi"));
            String publicDomainstatic = nullToString(objectMap.get("public_domainstatic"));
            String isMultipath = nullToString(objectMap.get("is_multipath"));
            String isMultidomain = nullToString(objectMap.get("is_multidomain"));
            String wxScript = nullToString(objectMap.get("wx_script"));
            String wxScriptOld = nullToString(objectMap.get("wx_script_old"));
            String publicDomainfileEcode = nullToString(objectMap.get("public_domainfile_ecode"));
            String publicDomainfileLocale = nullToString(objectMap.get("public_domainfile_locale"));
            String publicDomainfileSource = nullToString(objectMap.get("public_domainfile_source"));

            // Writes into the caller's map, replacing any same-named keys. Column names become
            // camelCase keys, and every value except id and enableWx is converted with
            // nullToString.
            params.put("baseProjectPath", frontInfo.getBuildPath());
            params.put("fileTypes", fileTypes);
            params.put("name", name);
            params.put("publicUrlstatic", publicUrlstatic);
            params.put("systemVerseion", systemVerseion);
            params.put("publicUrlfileSource", publicUrlfileSource);
            params.put("publicUrlapi", publicUrlapi);
            params.put("title", title);
            params.put("id", objectMap.get("id"));
            params.put("enableWx", objectMap.get("enable_wx"));
            params.put("publicDomainstatic", publicDomainstatic);
            params.put("publicDomainapi", publicDomainapi);

            params.put("isMultiPath", isMultipath);
            params.put("isMultiDomain", isMultidomain);
            params.put("wxScript", wxScript);
            params.put("wxScriptOld", wxScriptOld);
            params.put("installPath", frontInfo.getInstallPath());
            params.put("publicDomainfileEcode", publicDomainfileEcode);
            params.put("publicDomainfileLocale", publicDomainfileLocale);
            params.put("publicDomainfileSource", publicDomainfileSource);

            try {
                // Keeps modules where at least one of these columns is non-empty. In SQL a NULL
                // column does not satisfy != '', so a row whose five columns are all NULL is
                // skipped.
                String sql = "select * from module_ele_config where (titlebefore != '' or noscriptbefore != '' or scriptafter != '' or uibefore != '' or codedel != '' )";
                List<Map<String, Object>> maps = jdbcTemplate.queryForList(sql);
                if (maps != null && maps.size() > 0) {
                    JSONObject jsonObject = new JSONObject();
                    for (Map<String, Object> map : maps) {
                        // Keyed by the module column, so a second row for the same module replaces
                        // the first.
                        jsonObject.put(map.get("module").toString(), map);
                    }
                    // moduleData is only present when at least one module row matched; receivers
                    // must cope with its absence.
                    params.put("moduleData", jsonObject.toJSONString());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return params;
    }

    /**
     * @Description: 更新多路由状态
     */
    public void updateMultiState(Map<String, Object> params) {
        // Each flag is set to 'y' whenever its key is present, even if the value is ""; both
        // statements update every row.
        Object publicUrlstatic = params.get("publicUrlstatic");
        Object publicDomainstatic = params.get("publicDomainstatic");
        String sql = "update global_config set ";
        if (Objects.nonNull(publicUrlstatic)) {
            String pathSql = sql + " is_multipath = 'y'";
            jdbcTemplate.update(pathSql);
        }
        if (Objects.nonNull(publicDomainstatic)) {
            String domainSql = sql + " is_multidomain = 'y'";
            jdbcTemplate.update(domainSql);
        }
    }

    public boolean nacosConfigUpdate(String front, String back) {
        logger.info("nacosConfigUpdate start " + front + " " + back);
        // In standalone mode the method reports success without reading or writing any Nacos
        // configuration.
        boolean alone = NacosService.isStandAlone();
        if (alone) {
            logger.info("nacosConfigUpdate isStandAlone " + alone);
            return true;
        }

        try {
            logger.info("nacosConfigUpdate operatorService ");

            SystemOutOptVO systemOut = operatorService.getSystemOut();
            JSONObject parJson = new JSONObject();
            JSONObject childJson = new JSONObject();
            childJson.put("fronturl", front);
            childJson.put("backurl", back);
            childJson.put("backdomain", systemOut.getOaOnlineURL());
            // The stored property value is JSON of the form
            // {"global":{"fronturl":...,"backurl":...,"backdomain":...}}, where backdomain is the
            // OA online URL from the system output settings.
            parJson.put("global", childJson);
            Map<String, Object> propMap = new HashMap<>();
            propMap.put("weaver.multipath", parJson.toJSONString());
            String dataId = "weaver-multipath.properties";
            String source = InstallConstant.NACOS_FILE_PATH + "multipath" + File.separator + "source";
            String target = InstallConstant.NACOS_FILE_PATH + "multipath" + File.separator + "target" + File.separator + dataId;
            // Downloads the current weaver-multipath.properties into the source directory; edits
            // are made only on the copy in target.
            NacosUtil.getPropFile(dataId, source);
            String sourcePath = source + File.separator + dataId;
            File sourceFile = new File(sourcePath);
            logger.info("nacosConfigUpdate sourcePath " + sourcePath);
            // A missing download returns false, which makes triggerTask stop with its Nacos
            // failure message before any node is contacted.
            if (!sourceFile.exists()) {
                logger.info("未获取到文件 " + sourcePath);
                return false;
            }
            String content = FileUtils.readFileToString(sourceFile, "UTF-8");
            // An entry that already holds these same URLs counts as success and nothing is written;
            // any other entry is replaced by the new URLs.
            if (StringUtils.isNotBlank(content) && parJson.toJSONString().equals(PropUtil.getProperties(sourcePath, "weaver.multipath"))) {
                return true;
            }
            // The fetched file is copied first so that properties other than weaver.multipath are
            // kept when the target is pushed.
            FileUtil.copyFile(sourceFile, new File(target));
            logger.info("nacosConfigUpdate sourcePath " + sourcePath);
            PropUtil.putSafeObjectProperties(target, propMap);
            boolean nacosPushResult = NacosUtil.push(dataId, target);
            logger.info("nacosConfigUpdate nacosPushResult " + nacosPushResult);
            if (nacosPushResult) {
                return true;
            } else {
                logger.info("推送nacos失败 " + target);
            }
            // Reached only when the push failed, so this returns false.
            return nacosPushResult;
        } catch (Exception e) {
            logger.info("nacosConfigUpdate error " + e.getMessage());
            logger.error("复制文件失败 {}", e);
            return false;
        }
    }

    public boolean rollbackNacosConfig() {
        // Blanks weaver.multipath instead of removing it. Unlike nacosConfigUpdate, there is no
        // standalone check here.
        Map<String, Object> propMap = new HashMap<>();
        propMap.put("weaver.multipath", "");
        String dataId = "weaver-multipath.properties";
        String source = InstallConstant.NACOS_FILE_PATH + "multipath" + File.separator + "source";
        String target = InstallConstant.NACOS_FILE_PATH + "multipath" + File.separator + "target" + File.separator + dataId;

        // 获取nacos配置文件
        try {
            NacosUtil.getPropFile(dataId, source);
            String sourcePath = source + File.separator + dataId;
            File sourceFile = new File(sourcePath);
            if (!sourceFile.exists()) {
                logger.info("docker_install: " + dataId + "文件没获取到");
                return false;
            }
            // Only fetching and copying are inside this try; a failure there returns false before
            // anything is pushed.
            FileUtil.copyFile(sourceFile, new File(target));
        } catch (Exception e) {
            logger.error("复制文件失败", e);
            return false;
        }

        // These calls sit outside the try, so their exceptions reach the caller, where rollback
        // catches them.
        PropUtil.putSafeObjectProperties(target, propMap);
        boolean nacosPushResult = NacosUtil.push(dataId, target);
        if (!nacosPushResult) {
            // A failed push is also written to the nacos_push log through LogUtil before false is
            // returned.
            LogUtil.writeLog("nacos_push", "", "文件路径：" + target + "推送失败");
            return nacosPushResult;
        }
        return true;
    }


}
