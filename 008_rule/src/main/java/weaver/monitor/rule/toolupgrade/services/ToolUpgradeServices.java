/*
 * Drives tool and JDK upgrades across the monitored servers, and reports the deployed version of
 * every service. An upgrade starts when uploadPackage stores an archive and records it under the
 * taskId of the current upgrade record. startUpgrade then resolves the chosen server IDs and the
 * tool's rule row. It either upgrades per host through upgradeJDKTypeByServer and then stops and
 * starts services by IP, or it stops, upgrades through upgradeJDKByService and restarts one
 * service at a time. The master node copies, unpacks and edits files locally, other nodes are
 * driven through HTTP calls to agent endpoints, and each step is reported to a web socket page
 * through showMsgToWS. Version reporting merges database version rows, members of merged services
 * and front-end versions read from disk or agents, the last cached for five minutes in static
 * fields shared by all instances.
 */
package weaver.monitor.rule.toolupgrade.services;

import com.alibaba.excel.write.handler.CellWriteHandler;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.support.DefaultMultipartHttpServletRequest;

import weaver.monitor.common.ActionType;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.api.service.OutputMessageService;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.bus.complexOpe.ServerAction;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.TimeUtil;
import weaver.monitor.rule.common.ui.bean.MergeModule;
import weaver.monitor.rule.common.ui.bean.ServerVersionModule;
import weaver.monitor.rule.common.ui.bean.SubServerVersionExportDTO;
import weaver.monitor.rule.common.ui.manage.MergeModuleManager;
import weaver.monitor.rule.common.ui.util.ExcelUtils;
import weaver.monitor.rule.common.ui.util.excel.AnyMatchColumnWidthStyleStrategy;
import weaver.monitor.rule.common.upgrade.entity.UpMicroServer;
import weaver.monitor.rule.common.upgrade.entity.UpServerInfo;
import weaver.monitor.rule.common.upgrade.manager.UpMicroServerManager;
import weaver.monitor.rule.common.upgrade.manager.UpServerInfoManager;
import weaver.monitor.rule.common.util.FileUtil;
import weaver.monitor.rule.toolupgrade.entity.FuzzyServerVersionExportDTO;
import weaver.monitor.rule.toolupgrade.entity.ToolUpgradeRecord;
import weaver.monitor.rule.toolupgrade.entity.ToolUpgradeRule;
import weaver.monitor.rule.toolupgrade.entity.UpgradeCheckRule;
import weaver.monitor.rule.toolupgrade.entity.UpgradeEditDetail;
import weaver.monitor.rule.toolupgrade.entity.UploadFileRecord;
import weaver.monitor.rule.toolupgrade.mapper.ToolUpgradeCheckRuleMapper;
import weaver.monitor.rule.toolupgrade.mapper.ToolUpgradeEditDetailMapper;
import weaver.monitor.rule.toolupgrade.mapper.ToolUpgradeRecordMapper;
import weaver.monitor.rule.toolupgrade.mapper.ToolUpgradeRuleMapper;
import weaver.monitor.rule.toolupgrade.mapper.UploadFileRecordMapper;
import weaver.monitor.rule.toolupgrade.upgradeflow.Util.ToolUpgradeFileUtil;
import weaver.monitor.rule.toolupgrade.upgradeflow.Util.ToolUpgradeLogger;
import weaver.monitor.rule.toolupgrade.upgradeflow.Util.ToolUpgradeUtil;
import weaver.monitor.rule.toolupgrade.upgradeflow.Util.ToolUtilShell;
import weaver.monitor.rule.toolupgrade.upgradeflow.Util.WebSocketBody;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.Util;
import weaver.monitor.util.VersionUtil;
import weaver.monitor.util.ZipUtils;
import weaver.monitor.websocket.WebSocketSender;

/**
 * Each instance builds its own mappers, its MergeModuleManager and its JdbcTemplate reference when
 * it is constructed. The upgrade record mapper, the timestamp formatter and the front-end version
 * cache are static and shared by every instance.
 */
public class ToolUpgradeServices {
    private ToolUpgradeRuleMapper ruleMapper = new ToolUpgradeRuleMapper();
    private ToolUpgradeCheckRuleMapper checkRuleMapper = new ToolUpgradeCheckRuleMapper();
    private ToolUpgradeEditDetailMapper editDetailMapper = new ToolUpgradeEditDetailMapper();
    private final static Logger logger = Logger.getLogger(ToolUpgradeServices.class);

    public Map<String, Object> initJDKToolUpgrade(String unitUpgrade) {
        return null;

    }


    /**
     * Builds the plain reply used by the upgrade endpoints: status 0 marks failure and message
     * carries the text shown to the user. Like the other three reply builders it is static
     * synchronized, so all of them take the same class lock, though each call only fills a fresh
     * JSONObject.
     */
    public static synchronized JSONObject failed(String message) {
        JSONObject resObj = new JSONObject();
        resObj.put("status", 0);
        resObj.put("message", message);
        return resObj;
    }

    /**
     * Counterpart of failed with status 1; callers tell the two replies apart only by this status
     * value.
     */
    public static synchronized JSONObject successed(String message) {
        JSONObject resObj = new JSONObject();
        resObj.put("status", 1);
        resObj.put("message", message);
        return resObj;
    }

    /**
     * 获取相关工具的升级信息
     *
     * @param toolName：对应工具的名称
     * @param unitUpgrade:         微服务器，service：微服务，
     *                             server:微服务器
     * @return
     */
    public JSONObject acquireJDKUpgradeMsg(String toolName, String unitUpgrade) {
        // The rule row for toolName is dereferenced directly, so one must exist. Only a non-empty
        // ref_type is required here, and its value does not change what is returned.
        ToolUpgradeRule upgradeRule = ruleMapper.getUpgradeRuleByName(toolName);
        String ref_type = upgradeRule.getRef_type();
        if (null == ref_type || ref_type.length() < 1) {
            ToolUpgradeLogger.info("---- TOOL_UPGRADE_RULE 表缺少核心字段，查询字段名称toolName:" + toolName);
            return failed("TOOL_UPGRADE_RULE缺少" + toolName + "升级信息");
        }
        // Only service or server, in any letter case, are accepted; null or any other value fails
        // before the server list is read.
        if (null == unitUpgrade || !("service".equalsIgnoreCase(unitUpgrade) || "server".equalsIgnoreCase(unitUpgrade))) {
            return failed("未传入正确的升级类型");
        }
        List<ServerInfo> list = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();
        JSONArray array = new JSONArray();
        if (null != list && list.size() > 0) {
            Set<String> serverIpSet = new HashSet<>();
            for (ServerInfo info : list) {
                // Peripheral servers (type containing around in any case) are never offered for
                // upgrade. Neither is the service named exactly IM ignoring case, nor any name
                // containing gateway (case-sensitive). startUpgrade applies the same filter in its
                // service branch.
                if (info.getServertype().toLowerCase().contains("around") || info.getServerName().equalsIgnoreCase("IM")
                        || info.getServerName().contains("gateway"))
                    continue;
                String serverIp = info.getMachineInfo().getIp();
                String servicePort = info.getServerport();
                String serviceName = info.getServerName();
                String serverId = info.getId();
                // Service mode returns one entry per remaining service with its id, port, IP and
                // name, so several entries can share an IP.
                if ("service".equalsIgnoreCase(unitUpgrade)) {
                    JSONObject resultData = new JSONObject();
                    resultData.put("serverId", serverId);
                    resultData.put("servicePort", servicePort);
                    resultData.put("serverIp", serverIp);
                    resultData.put("serviceName", serviceName);
                    array.add(resultData);
                } else if ("server".equalsIgnoreCase(unitUpgrade)) {
                    // Server mode keeps one entry per IP: the first service seen on a host
                    // supplies the serverId and later services on that IP are skipped. For
                    // example, services X then Y on the same host yield a single entry carrying
                    // X's id.
                    if (serverIpSet.size() > 0 && serverIpSet.contains(serverIp)) {
                        ToolUpgradeLogger.info("--去重");
                        continue;
                    }
                    JSONObject resultData = new JSONObject();
                    resultData.put("serverIp", serverIp);
                    resultData.put("serverId", serverId);
                    serverIpSet.add(serverIp);
                    array.add(resultData);
                }
            }
        }
        // Reported as success even when no server remains, in which case data is an empty array.
        JSONObject res = successed("获取成功");
        res.put("data", array);
        return res;

    }


    /**
     * 解析页面上生成的微服务器，或者微服务进行升级相关操作
     *
     * @param toolName
     * @param unitUpgrade
     * @return
     */
    public Map<String, Object> initStartToolUpgrade(String toolName, String unitUpgrade) {
        // Tells the page which step comes next, based on the rule's ref_type. "0" gives steps "2"
        // alone; "1" gives steps "1" with every registered server (id, IP, name, unfiltered) under
        // serverMsg. A missing ref_type, any other value, an empty server list or an exception
        // while reading servers all return null, so callers must handle a null map.
        ToolUpgradeRule upgradeRule = ruleMapper.getUpgradeRuleByName(toolName);
        Map<String, Object> resMap = new HashMap<>();
        String ref_type = upgradeRule.getRef_type();
        if (null == ref_type || ref_type.length() < 1) {
            ToolUpgradeLogger.info("----TOOL_UPGRADE_RULE表缺少核心字段，查询字段名称toolName:" + toolName);
            return null;
        }
        if (("0").equals(ref_type)) {
            resMap.put("steps", "2");
            return resMap;
        } else if (("1".equals(ref_type))) {
            try {
                List<ServerInfo> listServer = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();
                if (null != listServer && listServer.size() > 0) {
                    List<Object> serverList = new ArrayList<>();
                    for (ServerInfo info : listServer) {
                        Map<String, String> map = new HashMap<>();
                        String serverId = info.getId();
                        String serverIp = info.getMachineInfo().getIp();
                        String serverName = info.getServerName();
                        map.put("serverId", serverId);
                        map.put("serverIp", serverIp);
                        map.put("serverName", serverName);
                        serverList.add(map);
                    }
                    resMap.put("steps", "1");
                    resMap.put("serverMsg", serverList);
                    return resMap;
                }
            } catch (Exception e) {
                ToolUpgradeLogger.info("获取服务信息失败initStartToolUpgrade--->ref_type=1////" + e.getMessage());

            }

        } else if ("2".equals(ref_type)) {


        }
        return null;
    }

    /**
     * Static and shared by all instances; uploadPackage uses it to find the upgrade record whose
     * taskId the uploaded file is filed under.
     */
    private static ToolUpgradeRecordMapper recordMapper = new ToolUpgradeRecordMapper();

    /**
     * 获得上传文件信息保存文件
     *
     * @param request
     * @return: JSONObject
     */
    public JSONObject uploadPackage(HttpServletRequest request) {
        // 获取文件
        MultipartFile files = null;
        try {
            // The request must be the multipart wrapper and carry a part named file. Any other
            // request type throws a ClassCastException here, which is caught and turned into the
            // same failure reply as a missing part.
            files = ((DefaultMultipartHttpServletRequest) request).getFile("file");
            if (files == null) {
                return failed("上传失败");
            }
        } catch (Exception e) {
            ToolUpgradeLogger.info("获取上传文件信息失败：e.getMsg" + e.getMessage());
            return failed("上传失败");
        }
        String fileName = files.getOriginalFilename();
        // FilenameUtils.getName strips everything up to the last / or \, so a name carrying any
        // path, such as dir/pack.zip, differs from its stripped form and is refused. Only a bare
        // name reaches the disk path built below.
        if (null == fileName || !fileName.equals(FilenameUtils.getName(fileName))) {
            ToolUpgradeLogger.info("上传失败，上传的文件名不符合要求");
            return failed("上传失败");
        }
        // Suffixes are matched case-sensitively: pack.tar.gz passes through .gz, while PACK.ZIP is
        // refused.
        if (!(fileName.endsWith(".gz") || fileName.endsWith(".zip") || fileName.endsWith(".rar") || fileName.endsWith(".tar"))) {
            ToolUpgradeLogger.info("上传失败，上传的文件后缀名不符合要求");
            return failed("上传失败");
        }
        String emonitor_path = RuntimeUtil.getWebAppRootPath();
        if (!new File(emonitor_path).exists()) {
            ToolUpgradeLogger.info("找不到运维平台部署目录----");
            return failed("上传失败");
        }
        // Packages are kept in upgradeToolPackage under the web application root, created on first
        // use. The path recorded below is this folder joined with the original file name, and the
        // upgrade methods later open exactly that path.
        String uploadUpgradeTool_path = emonitor_path + File.separator + "upgradeToolPackage";
        if (!new File(uploadUpgradeTool_path).exists()) {
            new File(uploadUpgradeTool_path).mkdirs();
        }
        try {
            ToolUpgradeLogger.info("-----上传文件到该目录下uploadUpgradeTool_path:" + uploadUpgradeTool_path);
            boolean uploadResult = FileUtil.uploadFile(request, uploadUpgradeTool_path);
            if (uploadResult) {
                // The upload is tied to whatever record getUpgradeRecord returns; its taskId is
                // what upgradeJDKByService and upgradeJDKTypeByServer later use to find this file.
                // Without a record the file stays on disk, but no row points to it and failure is
                // reported.
                ToolUpgradeRecord record = recordMapper.getUpgradeRecord();
                if (null == record) {
                    ToolUpgradeLogger.info("文件上传成功，但无法获取本次升级的taskId信息，不支持继续操作");
                    return failed("上传失败");
                }
                String taskId = record.getTaskId();
                record.getUpgradeType();
                UploadFileRecord uploadFileRecord = new UploadFileRecord();
                uploadFileRecord.setTaskId(taskId);
                uploadFileRecord.setFileName(fileName);
                uploadFileRecord.setFilePath(uploadUpgradeTool_path + File.separator + fileName);
                uploadFileRecord.setCreate_time(TimeUtil.getCurrentTimeString());
                uploadFileRecord.setIs_delete("0");
                uploadFileRecord.setAgent_node_flag("0");
                // Inserted through a static method, while the upgrade methods read records back
                // through the instance uploadFileRecordMapper field.
                UploadFileRecordMapper.insertIntoRecord(uploadFileRecord);
                ToolUpgradeLogger.info("----保存文件上传记录成功");
                return successed("上传成功");
            } else {
                return failed("上传失败");

            }

        } catch (Exception e) {
            // Any exception from saving the file or writing the record is logged here and falls
            // through to the failure reply below.
            ToolUpgradeLogger.info("上传文件异常，异常信息----" + e.getMessage());

        }
        return failed("上传失败");

    }


    /**
     * 根据ID停止微服务，返回按IP去重后的服务列表
     * 如果当前服务返回执行失败，则停止后续操作
     *
     * @param serverIds
     */
    public List<ServerInfo> stopServerByIds(String serverIds) {
        // result holds the outcome of the most recent stop. The collected list is returned only
        // when that last stop succeeded; every other case returns null, including a null or
        // one-character serverIds.
        boolean result = false;
        List<ServerInfo> serverList = new ArrayList<>();
        // A one-character id such as 7 fails this length test, so nothing is stopped and null is
        // returned.
        if (null != serverIds && serverIds.length() > 1) {
            if (serverIds.contains(",")) {
                String[] argIds = serverIds.split(",");
                // split drops trailing empty strings, so an input like 12, yields one element and
                // is neither stopped nor treated as a single id. At least two parts are needed for
                // this branch to act; ,12 gives an empty part, which is skipped, and 12, which is
                // processed.
                if (argIds.length > 1) {
                    Set<String> ipSet = new HashSet<>();
                    for (String serverId : argIds) {
                        if (null != serverId && serverId.length() > 0) {
                            try {
                                // An unknown id leaves an empty list, so get(0) throws; the catch
                                // logs it and returns null even if earlier services were already
                                // stopped.
                                ServerInfo serverInfo = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(serverId).get(0);
                                // The returned list is deduplicated by IP, keeping the first
                                // service per host, but every listed service is still stopped
                                // below.
                                if (!ipSet.contains(serverInfo.getMachineInfo().getIp())) {
                                    serverList.add(serverInfo);
                                    ipSet.add(serverInfo.getMachineInfo().getIp());
                                }

                                // Stops run one after another in input order. The first failure
                                // returns null at once and leaves later ids untouched, while
                                // services stopped before it stay stopped.
                                result = ServerAction.getInstance().stopServer(serverInfo);
                                if (!result) {
                                    ToolUpgradeLogger.info("----关闭服务失败，不进行下一步,出现问题的服务是:" + serverInfo.getServerName());
                                    return null;
                                } else {
                                    continue;
                                }
                            } catch (Exception e) {
                                ToolUpgradeLogger.info("---无法根据ID获取serverInfo信息，Id为：" + serverId);
                                return null;
                            }
                        }
                    }

                }

            } else {
                // Without a comma the whole string is taken as one id; its stop result alone
                // decides between the one-element list and null.
                try {
                    ServerInfo serverInfo = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(serverIds).get(0);
                    serverList.add(serverInfo);
                    result = ServerAction.getInstance().stopServer(serverInfo);
                } catch (Exception e) {
                    ToolUpgradeLogger.info("---无法根据ID获取serverInfo信息，Id为：" + serverIds);
                    return null;
                }

            }


        }
        if (result && serverList.size() > 0) {
            return serverList;// 返回服务列表
        }

        return null;

    }

    /**
     * 检测当前JDK包和规则描述是否一致
     *
     * @param Filepath:需要检测的文件路径
     * @param upgrade_tool_name：TOOL_UPGRADE_CHECK_RULE对应需要检测的工具名称
     * @return true 代表检测通过，false检测不通过，不能进行下一步
     */
    public boolean checkUpgradePackageTool(String Filepath, String upgrade_tool_name) {
        // Unpacks the package next to itself and runs every check rule of upgrade_tool_name
        // against the unpacked tree. Returns true only when at least one rule exists and each one
        // passes.
        File file = new File(Filepath);
        if (!file.exists()) {
            ToolUpgradeLogger.info("----需要检测的文件不存在----");
            return false;
        }
        // 解压文件
        String fileName = file.getName();
        // The folder name is the file name cut at its first dot, so jdk-11.0.2.tar.gz unpacks into
        // a folder named jdk-11.
        if (fileName.contains(".")) {
            fileName = fileName.substring(0, fileName.indexOf("."));
        }
        File parentDir = file.getParentFile();
        File[] fileArr = parentDir.listFiles();
        if (null != fileArr && fileArr.length > 0) {
            for (File fi : fileArr) {
                if (fi.getName().equalsIgnoreCase(fileName) && fi.isDirectory()) {
                    ToolUpgradeLogger.info("----删除该文件夹");
                    fi.delete();
                }
            }
        }
        try {
            // A failed unzip is only logged; the checks below still run against whatever the
            // target folder holds.
            ZipUtils.unzip(file, parentDir + File.separator + fileName);
        } catch (Exception e) {
            ToolUpgradeLogger.info("----解压文件出错，ZipUtils：" + e.getMessage());
        }
        // 校验是否存在对应的检测项数据
        File sourceCheckDir = new File(parentDir + File.separator + fileName);

        // A tool with no check rules returns false at the end, so a package can only pass when
        // rules are configured.
        List<UpgradeCheckRule> checkRuleList = checkRuleMapper.getUpgradeCheckRules(upgrade_tool_name);
        if (null != checkRuleList && checkRuleList.size() > 0) {
            for (UpgradeCheckRule checkRule : checkRuleList) {
                String check_type = checkRule.getCheck_type();
                String check_fileName = checkRule.getCheck_fileName();
                String check_config_option = checkRule.getCheck_config_Option();
                // check_type must be exactly one character after trimming; a null, empty or longer
                // value stops all checking with false.
                if (null == check_type || check_type.trim().length() != 1) {
                    ToolUpgradeLogger.info("----检测的规则不存在----");
                    return false;
                } else {
                    boolean result = false;
                    // Type "0" asks ToolUpgradeFileUtil.checkFileExists for check_fileName in the
                    // unpacked tree, and type "1" also passes check_config_option to
                    // checkFileOption. Any other single-character type leaves result false and
                    // fails the package.
                    if (("0").equals(check_type)) {
                        result = new ToolUpgradeFileUtil().checkFileExists(sourceCheckDir, check_fileName);
                    } else if (("1").equals(check_type)) {
                        result = new ToolUpgradeFileUtil().checkFileOption(sourceCheckDir, check_fileName, check_config_option);

                    }
                    if (result) {
                        continue;
                    } else {
                        ToolUpgradeLogger.info("----有检测项不存在，停止检测，返回检测失败，check_type：" + check_type + "////check_fileName:" + check_fileName + "///check_config_option:" + check_config_option);
                        return false;
                    }
                }

            }
            ToolUpgradeLogger.info("检测成功，所有检测项目都通过");
            return true;
        }
        return false;

    }

    /**
     * SimpleDateFormat is not thread-safe and this one instance is static, so every use is
     * synchronized on it. The pattern yields the date, an underscore, then the time with
     * milliseconds.
     */
    private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss.SSS");

    /**
     * 向WEBSOCKET页面发送消息
     *
     * @param msg:要发送的消息
     * @param targetPage:对应前端页面传入的Page
     */
    public void showMsgToWS(String msg, String targetPage) {
        // The page receives the message prefixed with the current timestamp, while the upgrade log
        // gets it without the prefix; targetPage is handed to WebSocketSender along with the body.
        WebSocketBody body = new WebSocketBody();
        synchronized (sdf) {
            body.setContent(sdf.format(new Date()) + " " + msg);
        }
        ToolUpgradeLogger.ws_info(msg);
        new WebSocketSender().send(body, targetPage);
    }

    /**
     * All ids are resolved before anything is stopped, so one unknown id throws from get(0) and no
     * service is stopped. The exception is only printed, and true is returned in every case.
     */
    public boolean stopServerByServerId(List<String> listServerId, String targePage) {
        try {
            List<ServerInfo> listInfo = new ArrayList<>();
            for (String serverId : listServerId) {
                ServerInfo serverInfo = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(serverId).get(0);
                listInfo.add(serverInfo);
            }
            if (listInfo.size() > 0) {
                stopServer(listInfo, targePage);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;

    }

    /**
     * 根据IP关闭服务
     *
     * @param ip
     * @param targetPage
     * @return
     */
    public boolean stopServerByIp(String ip, String targetPage) {
        // Returns false only for an empty IP or an exception. The stop outcomes are not returned;
        // they appear only as page messages from stopServer.
        try {
            if (null == ip || ip.length() < 1) {
                return false;
            }
            List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByIp(ip);
            stopServer(infoList, targetPage);
            return true;
        } catch (Exception e) {
            ToolUpgradeLogger.info("----根据IP停服操作异常");
        }

        return false;

    }

    /**
     * 根据IP启动服务
     *
     * @param ip
     * @param targetPage
     */
    public boolean startServerByIp(String ip, String targetPage) {
        // Returns false only for a null or empty IP; an exception is logged and still yields true.
        // The starts themselves run on background threads, so true says nothing about whether
        // services came up.
        try {
            if (null == ip || ip.length() < 1) {
                return false;
            }
            List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByIp(ip);
            startServer(infoList, targetPage);
        } catch (Exception e) {
            ToolUpgradeLogger.info("----根据IP停服操作异常");
        }
        return true;


    }


    /**
     * 启动列表中的服务
     *
     * @param list
     * @param targetPage
     * @return
     */
    public boolean startServer(List<ServerInfo> list, String targetPage) {
        // A null or empty list does nothing. Services with no type, or with a type containing
        // around, are skipped. Each start is announced, followed by a one-second pause, and handed
        // to restart, which returns immediately, so starts on one host can overlap.
        if (null != list && list.size() > 0) {
            for (ServerInfo info : list) {
                Map<String, Object> startPar = new HashMap<>();
                String ip = info.getMachineInfo().getIp();
                String serverName = info.getServerName();
                String serverType = info.getServertype();
                if (null == serverType || serverType.toLowerCase().contains("around"))
                    continue;
                showMsgToWS("开始对:" + ip + "服务器上," + serverName + "启动服务", targetPage);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                startPar.put("id", info.getId());
                restart(startPar);
            }
        }
        return true;

    }

    /**
     * Singleton captured when the instance is built; restart goes through it, while the other
     * methods call ServerAction.getInstance() directly.
     */
    public ServerAction action = ServerAction.getInstance();

    /**
     * 启动服务
     *
     * @param requestMap
     */
    public void restart(Map<String, Object> requestMap) {
        // Each call starts a new thread and returns at once, and an exception from startServer is
        // only printed, so callers never learn whether the service started. requestMap must carry
        // the server id under id.
        Thread thread = new Thread(() -> {
            try {
                action.startServer(requestMap);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        thread.start();
    }


    /**
     * 停止列表中的服务
     *
     * @param list
     * @param targetPage
     */
    public boolean stopServer(List<ServerInfo> list, String targetPage) {
        // list must be non-null. Stops run synchronously in list order, skipping entries with no
        // type or a type containing around. Each result goes only to the page, and true is
        // returned unless an exception escapes.
        for (ServerInfo serverInfo : list) {
            Map<String, Object> stopPar = new HashMap<>();
            stopPar.put("id", serverInfo.getId());
            String ip = serverInfo.getMachineInfo().getIp();
            String serverType = serverInfo.getServertype();
            if (null == serverType || serverType.toLowerCase().contains("around"))
                continue;
            String serverName = serverInfo.getServerName();
            // This passes a map holding the id, unlike stopServerByIds, which passes the
            // ServerInfo itself.
            boolean res = ServerAction.getInstance().stopServer(stopPar);
            if (res) {
                showMsgToWS("对:" + ip + "服务器上," + serverName + "停服成功", targetPage);
            } else {
                showMsgToWS("对:" + ip + "服务器上," + serverName + "停服失败", targetPage);
            }
        }
        return true;

    }


    /**
     * 操作入口方法
     *
     * @param toolName
     * @param unitUpgrade
     * @param targetPage
     * @param chooseMsg：ServerID（逗号分隔的字符串，id1,id2,id3）
     * @param taskId            :本次升级的记录
     * @return
     */
    public JSONObject startUpgrade(String toolName, String unitUpgrade, String targetPage, String chooseMsg, String taskId) {
        // chooseMsg must be non-null. The ids go into a HashSet, so duplicates collapse and
        // processing order follows the set rather than the input: 3,1,3 upgrades ids 1 and 3 once
        // each.
        Set<String> serverIdSet = new HashSet<>();
        List<ServerInfo> infoList = new ArrayList<>();
        if (chooseMsg.contains(",")) {
            String[] args = chooseMsg.split(",");
            for (String serverId : args) {
                if (null != serverId && serverId.length() > 0) {
                    serverIdSet.add(serverId);
                }
            }
        } else {
            // Without a comma the whole value is taken as one id, even an empty string.
            serverIdSet.add(chooseMsg);
        }
        ToolUpgradeLogger.info("---需要升级的信息获取:" + serverIdSet.size());
        for (String serverId : serverIdSet) {
            ToolUpgradeLogger.info("----根据serverId获取serverInfo：" + serverId);
            // An unknown id makes get(0) throw, and nothing here catches it, so the exception
            // leaves startUpgrade before any service is touched.
            ServerInfo info = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(serverId).get(0);
            infoList.add(info);
        }
        // Only the server branch checks ref_type; the service branch uses this rule row just for
        // its success checks.
        ToolUpgradeRule upgradeRule = ruleMapper.getUpgradeRuleByName(toolName);//规则表

        if ("server".equalsIgnoreCase(unitUpgrade)) {
            String ref_type = upgradeRule.getRef_type();
            if (null == ref_type || ref_type.length() < 1) {
                ToolUpgradeLogger.info("----TOOL_UPGRADE_RULE表缺少核心字段，查询字段名称toolName:" + toolName);
                return failed("升级失败,升级规则表不完整");
            }
            // The whole host upgrade finishes before any stop. Services are then stopped for every
            // chosen IP, and only after all stops are they started again. An IP shared by several
            // chosen entries is stopped and started once per entry.
            boolean result = upgradeJDKTypeByServer(infoList, upgradeRule, toolName, taskId, targetPage);
            if (result) {
                showMsgToWS("JDK 升级完成,开始对服务进行启停操作:", targetPage);
                for (ServerInfo info : infoList) {
                    String ip = info.getMachineInfo().getIp();
                    // An entry without an IP aborts with failure, and services already stopped for
                    // earlier entries are left stopped.
                    if (null != ip && ip.length() >= 1) {
                        stopServerByIp(ip, targetPage);
                    } else {
                        ToolUpgradeLogger.info("未找到合法IP,暂停升级");
                        showMsgToWS("根据页面传入升级参数，无法找到合法IP，请联系管理员", targetPage);
                        return failed("未找到合法IP,暂停升级");
                    }
                }
                // startServerByIp runs its starts on background threads, so the success reply
                // below can be sent before the services are up.
                for (ServerInfo info : infoList) {
                    String ip = info.getMachineInfo().getIp();
                    startServerByIp(ip, targetPage);
                }
                return successed("升级完成");

            } else {
                return failed("升级失败,请排查日志");
            }

        } else if ("service".equalsIgnoreCase(unitUpgrade)) {
            // Each service is handled in turn: stop synchronously, upgrade its install folder,
            // pause one second, then restart in the background. A failed upgrade still restarts
            // that service and then returns failure, leaving the remaining services untouched.
            for (ServerInfo serverInfo : infoList) {
                // Same exclusion as acquireJDKUpgradeMsg; a skipped service is only reported to
                // the page.
                if (serverInfo.getServertype().toLowerCase().contains("around") || serverInfo.getServerName().equalsIgnoreCase("IM")
                        || serverInfo.getServerName().contains("gateway")) {
                    showMsgToWS("当前服务属于周边服务,IM ,网关服务不进行JDK升级" + serverInfo.getServerName(), targetPage);
                    continue;
                }
                Map<String, Object> startPar = new HashMap<>();
                startPar.put("id", serverInfo.getId());
                showMsgToWS("JDK 升级开始,对服务进行停服升级操作:" + serverInfo.getIpPortServerName(), targetPage);
                ServerAction.getInstance().stopServer(startPar);//停止服务

                boolean result = upgradeJDKByService(serverInfo, upgradeRule, toolName, taskId, targetPage);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (result) {
                    showMsgToWS("升级成功开始启动服务" + serverInfo.getIpPortServerName(), targetPage);//启动服务

                    restart(startPar);
                    continue;
                } else {
                    showMsgToWS("升级失败，启动服务" + serverInfo.getIpPortServerName(), targetPage);
                    restart(startPar);//   启动服务

                    return failed("升级失败,请排查日志");
                }
            }
            return successed("升级完成");
        } else {
            // Any unitUpgrade other than server or service returns null after the servers have
            // been resolved.
            ToolUpgradeLogger.info("获取到的serverInfo大小：" + infoList.size());
            return null;

        }
    }



    /**
     * Reads the upload record for a taskId; records are written through the static
     * insertIntoRecord in uploadPackage.
     */
    private UploadFileRecordMapper uploadFileRecordMapper = new UploadFileRecordMapper();


    /**
     * Moves a backup folder back under its original name in the same parent. With normalBakDirPath
     * /opt/app/jdk_bak and renameToFileName jdk, an existing /opt/app/jdk is first moved aside to
     * jdk_<millis>_restore_bak, and then jdk_bak becomes jdk. A missing name or backup path
     * reports to the page and returns false, while a backup that is a file returns false without a
     * message.
     */
    public boolean restore(String normalBakDirPath, String renameToFileName, String targetPage) {
        if (null == renameToFileName || renameToFileName.length() < 1 || (null == normalBakDirPath || !new File(normalBakDirPath).exists())) {
            showMsgToWS("未传入正确的路径,无法继续还原操作。", targetPage);
            return false;
        }
        ToolUpgradeLogger.info("--开始进行还原操作");
        showMsgToWS("开始进行还原操作", targetPage);
        File normalPath = new File(normalBakDirPath);
        if (normalPath.isDirectory()) {
            String parentName = normalPath.getParent();
            File renameFile = new File(parentName + File.separator + renameToFileName);
            if (renameFile.exists()) {
                String endPrefix = System.currentTimeMillis() + "_restore_bak";
                ToolUpgradeLogger.info("---文件夹已存在，还原时需要对已有文件夹重命名");
                renameFile.renameTo(new File(parentName + File.separator + renameToFileName + "_" + endPrefix));
                ToolUpgradeLogger.info("---开始重命名备份文件夹为" + parentName + File.separator + renameToFileName);
                normalPath.renameTo(new File(parentName + File.separator + renameToFileName));
                showMsgToWS("还原完成,还原后的文件夹名称为:" + parentName + File.separator + renameToFileName, targetPage);
            } else {
                normalPath.renameTo(renameFile);
                showMsgToWS("还原完成,还原后的文件夹名称为:" + renameFile.getAbsolutePath(), targetPage);

            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * 针对单个服务进行JDK升级
     *
     * @param info
     * @param upgradeRule:规则表对象
     * @param toolName
     * @param taskId
     * @param targetPage
     * @return
     */
    public boolean upgradeJDKByService(ServerInfo info, ToolUpgradeRule upgradeRule, String toolName, String taskId, String targetPage) {
        // Installs a new JDK in one service's install folder and points that service's
        // bin/catalina.sh at it. The master node copies, unpacks, edits and checks locally. Any
        // other node gets the package pushed to it and performs the unpack, edit and check through
        // agent endpoints. Returns false at the first failed step and true otherwise.
        info.getInstallPath();
        boolean isMasterNode = info.isMasterNode();
        // The package comes from the upload record stored under taskId; a null record, or a path
        // shorter than two characters, stops the upgrade.
        UploadFileRecord uploadFileRecord = uploadFileRecordMapper.getUploadRecordByTaskId(taskId);
        if (null == uploadFileRecord || null == uploadFileRecord.getFilePath() || uploadFileRecord.getFilePath().length() < 2) {
            showMsgToWS("无法根据taskId:" + taskId + "获取到上传的文件信息,停止升级", targetPage);
            return false;
        }
        String uploadFileName = uploadFileRecord.getFilePath();
        File copySourceFile = null;
        copySourceFile = new File(uploadFileName);
        if (!copySourceFile.exists()) {
            showMsgToWS("上传的升级包不存在,无法继续升级...上传过程异常", targetPage);
            ToolUpgradeLogger.info("工具的升级包不存在，检查上传文件过程.uploadFileName:" + uploadFileName);
            return false;
        }
        String nameFile = copySourceFile.getName();
        String installpath = info.getInstallPath();
        // isMasterNode decides whether files are handled on this machine or through the agent on
        // the service's host.
        if (isMasterNode) {

            // 拷贝升级包到部署路径
            showMsgToWS("开始拷贝JDK到部署路径下" + installpath, targetPage);
            try {
                // The package is copied into the service's install folder, so unpacking produces
                // the new JDK folder beside bin.
                boolean copyFileFlag = FileUtil.copyFileUsingFileChannels(uploadFileName,
                        installpath + File.separator + nameFile);
                if (!copyFileFlag) {
                    ToolUpgradeLogger.info("----文件拷贝失败----");
                    showMsgToWS("文件拷贝失败", targetPage);
                    return false;
                }

            } catch (Exception e) {
                showMsgToWS("文件拷贝失败", targetPage);
                ToolUpgradeLogger.info("---拷贝文件失败,异常信息为:" + e.getMessage());
                return false;
            }
            // 解压文件
            ToolUpgradeLogger.info("需要解压的文件夹绝对路径:" + installpath + File.separator + nameFile);
            showMsgToWS("正在升级,正在解压升级包...", targetPage);
            String unzipName = "";
            try {
                // 已存在同名目录时先重命名备份
                unzipName = ToolUpgradeUtil.acquireZipName(installpath + File.separator + nameFile);
                // acquireZipName's result is used as the name of the unpacked folder. An existing
                // folder of that name is renamed to <name>_<millis>_bak, so the new files do not
                // land inside an old copy.
                File testExistDir = new File(installpath + File.separator + unzipName);
                if (null != testExistDir && testExistDir.isDirectory()) {
                    testExistDir.renameTo(new File(testExistDir.getAbsoluteFile() + "_" + System.currentTimeMillis() + "_bak"));
                }


                ZipUtils.unzip(new File(installpath + File.separator + nameFile), installpath);
                ToolUpgradeLogger.info("解压后文件夹名称:" + unzipName);
            } catch (Exception e) {
                ToolUpgradeLogger.info("----解压文件出现异常,终止升级");
                showMsgToWS("解压文件出现异常,终止升级...", targetPage);
                return false;
            }

            //重命名原配置文件，再以备份为源写入新的 JAVA_HOME
            String configPath = installpath + File.separator + "bin" + File.separator + "catalina.sh";
            // The live catalina.sh is renamed to catalina.sh_<millis>_bak first. modifyJDKConfig
            // then reads that backup and writes the edited text to the original path, so the
            // backup keeps the old JAVA_HOME for restoring.
            File source_catalina_file = new File(configPath);
            String sourceParent = source_catalina_file.getParent();
            String bakFileName = source_catalina_file.getName() + "_" + System.currentTimeMillis() + "_bak";
            source_catalina_file.renameTo(new File(sourceParent + File.separator + bakFileName));
            String modifyPath = installpath + File.separator + "bin" + File.separator + bakFileName;

            // The new JAVA_HOME is the unpacked folder inside the install folder, for example
            // installpath/jdk-17 when the archive unpacks to jdk-17.
            boolean modifyFlag = modifyJDKConfig(installpath + File.separator + unzipName, modifyPath, configPath);
            if (!modifyFlag) {
                // On failure, whatever file now sits at the original path is moved to
                // catalina.sh_restore.bak and the backup is renamed back, leaving the script as it
                // was before the upgrade.
                showMsgToWS("修改配置失败,开始还原配置", targetPage);
                File modifyedFile = new File(configPath);
                modifyedFile.renameTo(new File(modifyedFile.getAbsolutePath() + "_restore.bak"));
                new File(sourceParent + File.separator + bakFileName).renameTo(new File(configPath));
                showMsgToWS("配置还原完成", targetPage);
                return false;
            }
            showMsgToWS("修改配置文件成功,开始赋权", targetPage);
            // The rewritten catalina.sh is a new file, so execute permission is set again with
            // chmod 755.
            ToolUtilShell.executeCmd("chmod  755 " + configPath, "");
            showMsgToWS("赋权完成,修改配置项结束,开始检测是否升级成功", targetPage);

            // 执行校验是否升级成功
            String check_success_type = upgradeRule.getCheck_success_type();//校验类型
            String httpCurl = upgradeRule.getCheck_success_curl();//http检测
            String commandStr = upgradeRule.getCheck_success_shellCommand();//shell校验命令
            String check_reultMsg = upgradeRule.getCheck_resultMsg();//返回结果字段

            // The rule picks the success check. "0" means an HTTP GET to check_success_curl must
            // answer 200. "1" means check_success_shellCommand, run in the new JDK's bin folder,
            // must print check_resultMsg. When the type is empty, or neither check has its fields
            // filled, no check runs and the upgrade counts as done.
            if (null != check_success_type && check_success_type.length() > 0) {
                // The URL must start with http: after trimming; an https URL or a missing one
                // skips this check and falls through to the next test.
                if (("0").equals(check_success_type) && null != httpCurl && httpCurl.trim().startsWith("http:")) {
                    try {
                        int httpCode = HttpClient.doGetForLicense(httpCurl).statusCode;
                        if (200 == httpCode) {
                            showMsgToWS("检测通过,升级完成...", targetPage);
                            return true;
                        } else {
                            showMsgToWS("http请求未成功，状态码httpCode:" + httpCode + "/////httpCurl:" + httpCurl, targetPage);
                            ToolUpgradeLogger.info("--http请求未成功，状态码httpCode:" + httpCode + "/////httpCurl:" + httpCurl);
                            return false;
                        }
                    } catch (Exception e) {
                        showMsgToWS("http请求未成功", targetPage);
                        return false;
                    }

                }
                if (("1").equals(check_success_type) && null != commandStr && commandStr.length() > 0 && null != check_reultMsg && check_reultMsg.length() > 0) {
                    String directPath = installpath + File.separator + unzipName + File.separator + "bin";
                    File directFile = new File(directPath);

                    ToolUpgradeLogger.info("检测是否升级成功的shell为：" + commandStr + "////检测是否成功的标志信息为check_reultMsg:" + check_reultMsg + "///开始执行shell的路径信息directPath:" + directPath);
                    // 执行shell
                    String result = null;
                    try {
                        // 赋予执行权限
                        ToolUtilShell.executeCmd("chmod -R  755 " + directFile.getParent(), "");
                        result = ToolUtilShell.executeCmd(commandStr, directPath);
                    } catch (Exception e) {
                        ToolUpgradeLogger.info("shell执行失败-----");
                        showMsgToWS("shell执行失败,检查升级后版本异常", targetPage);
                        return false;
                    }
                    ToolUpgradeLogger.info("shell执行成功,返回值信息为:" + result);
                    // The match ignores case and the output's surrounding whitespace: output Build
                    // OK contains the marker ok and passes.
                    if (null != result && result.toLowerCase().trim().contains(check_reultMsg.toLowerCase())) {
                        showMsgToWS("JDK版本已更新", targetPage);
                        return true;
                    } else {
                        ToolUpgradeLogger.info("shell返回信息，没有检测成功的标志，判定为升级失败");
                        showMsgToWS("shell返回信息，没有检测成功的标志，判定为升级失败", targetPage);
                        return false;
                    }
                }
            }
            showMsgToWS("升级完成..", targetPage);
            return true;

        } else {

            // On non-master hosts the package is pushed to the install folder through the host's
            // agent. Three agent endpoints then unpack it, repoint catalina.sh and run the success
            // check. Each reply must carry status 1; any other value aborts, as does a reply
            // without status, whose value becomes the string null.
            String robotIp = info.getMachineInfo().getIp();
            //指定目录，指定某个后台型IP，需要升级的文件是上传的。
            ToolUpgradeLogger.info("开始上传补丁包到代理节点：路径是：" + installpath + "///需要传输包文件绝对路径为uploadFileName:" + uploadFileName);
            showMsgToWS("开始传输补丁包到代理节点:" + robotIp, targetPage);
            List<String> sourceFiles = Arrays.asList(uploadFileName);
            // parseRs accepts only a JSON reply whose status is 1.
            String resp = HttpClient.postUpdateSecurity(robotIp, false, installpath, sourceFiles);
            boolean result = parseRs(resp);
            if (!result) {
                showMsgToWS("开始传输补丁包到代理节点:" + robotIp + "失败", targetPage);
                ToolUpgradeLogger.info("------上传工具升级包到代理节点失败----");
                return false;
            }
            showMsgToWS("开始传输补丁包到代理节点:" + robotIp + "完成", targetPage);

            showMsgToWS("开始解压升级包", targetPage);
            String absZipFilePath = installpath + File.separator + nameFile;
            // An empty renameFileName keeps the unpacked folder under its archive name.
            // zipInnerName is taken from the local copy of the package, which is the same file
            // that was pushed.
            String renameFileName = "";
            String zipInnerName = ToolUpgradeUtil.acquireZipName(uploadFileName);

            Map<String, Object> unzipReq = new HashMap<>();
            unzipReq.put("absZipFilePath", absZipFilePath);
            unzipReq.put("renameFileName", renameFileName);
            unzipReq.put("zipInnerName", zipInnerName);

            String unzipRes = HttpClient.doPostSecurity("toolupgrade_unzipToolUpgradePack", "e-monitor-robot-upgrade", robotIp, unzipReq, 889032704, 86400000);
            JSONObject unzipObj = JSON.parseObject(unzipRes);
            String status = unzipObj.get("status") + "";
            if (!"1".equals(status)) {
                ToolUpgradeLogger.info("重命名文件夹失败,取消升级");
                showMsgToWS("重命名文件夹失败,取消升级", targetPage);
                return false;
            }
            ToolUpgradeLogger.info("解压升级包完成,开始修改配置");
            // 进行配置文件修改
            String configPath = installpath + File.separator + "bin" + File.separator + "catalina.sh";
            // The agent receives the script path plus the unpacked folder to use as the new
            // JAVA_HOME.
            String newJdkPath = installpath + File.separator + zipInnerName;
            Map<String, Object> modifyPar = new HashMap<>();
            modifyPar.put("configPath", configPath);
            modifyPar.put("newJdkPath", newJdkPath);
            String modifyRes = HttpClient.doPostSecurity("toolupgrade_modifyJDKPath", "e-monitor-robot-upgrade", robotIp, modifyPar, 889032704, 86400000);
            JSONObject modifyObj = JSON.parseObject(modifyRes);
            status = modifyObj.get("status") + "";
            if (!"1".equals(status)) {
                ToolUpgradeLogger.info("修改配置失败,取消升级");
                showMsgToWS("修改配置失败,取消升级", targetPage);
                return false;
            }
            ToolUpgradeLogger.info("修改配置结束,开始检测是否升级成功");


            String check_success_type = upgradeRule.getCheck_success_type();//校验类型
            String httpCurl = upgradeRule.getCheck_success_curl();//http检测
            String commandStr = upgradeRule.getCheck_success_shellCommand();//shell校验命令
            String check_reultMsg = upgradeRule.getCheck_resultMsg();//返回结果字段
            // The rule's check values and the new JDK's bin folder go to the agent, and only its
            // reply status decides the outcome.
            String directPath = installpath + File.separator + zipInnerName + File.separator + "bin";

            Map<String, Object> checkParam = new HashMap<>();
            checkParam.put("check_success_type", check_success_type);
            checkParam.put("httpCurl", httpCurl);
            checkParam.put("commandStr", commandStr);
            checkParam.put("check_reultMsg", check_reultMsg);
            checkParam.put("directPath", directPath);
            String checkRes = HttpClient.doPostSecurity("toolupgrade_checkToolUpgradeFlag", "e-monitor-robot-upgrade", robotIp, checkParam, 889032704, 86400000);
            JSONObject checkObj = JSON.parseObject(checkRes);
            status = checkObj.get("status") + "";
            if (!"1".equals(status)) {
                ToolUpgradeLogger.info("检测到升级未成功,取消升级");
                showMsgToWS("检测到升级未成功,取消升级", targetPage);
                return false;
            }

            showMsgToWS("升级完成", targetPage);
            return true;


        }

    }


    /**
     * 按微服务器升级JDK或工具，并提示升级过程中出现问题的步骤
     *
     * @param serverInfos      服务列表
     * @param upgradeRule
     * @param toolName
     * @param taskId
     * @param targetPage
     * @return
     */
    public boolean upgradeJDKTypeByServer(List<ServerInfo> serverInfos, ToolUpgradeRule upgradeRule, String toolName, String taskId, String targetPage) {
        // Replaces a whole folder per host: the install folder, or the Java folder when toolName
        // is jdk, so every service using that folder is affected. Returns false at the first
        // failing host, leaving later hosts untouched. true needs at least one host to finish, so
        // an empty list returns false.
        String is_renameSource = upgradeRule.getIs_renameSource();//是否需要修改文件夹名称
        String unloadShellAbsPath = upgradeRule.getUnloadShellAbsPath();//卸载脚本路径
        String installShellAbsPath = upgradeRule.getInstallShellAbsPath();//安装脚本路径

        boolean upgraded = false;
        for (ServerInfo info : serverInfos) {
            String upgradePath = info.getInstallPath();//需要升级的文件夹
            // Only the name jdk, in any case, switches to the Java path: with javaPath
            // /opt/app/jdk the parent is /opt/app and sourceFileName is jdk.
            if (toolName.equalsIgnoreCase("jdk")) {
                upgradePath = info.getJavaPath();//需要升级的文件夹
            }
            boolean isMasterNode = info.isMasterNode();
            File sourceFileDir = new File(upgradePath);
            String parentDirPath = sourceFileDir.getParent();
            String sourceFileName = sourceFileDir.getName();

            // The upload record is read again for every host, and all hosts get the same package.
            UploadFileRecord uploadFileRecord = uploadFileRecordMapper.getUploadRecordByTaskId(taskId);
            if (null == uploadFileRecord || null == uploadFileRecord.getFilePath() || uploadFileRecord.getFilePath().length() < 2) {
                showMsgToWS("无法根据taskId:" + taskId + "获取到上传的文件信息,停止升级", targetPage);
                return false;
            }
            String uploadFileName = uploadFileRecord.getFilePath();

            File copySourceFile = null;
            copySourceFile = new File(uploadFileName);
            if (!copySourceFile.exists()) {
                showMsgToWS("上传的升级包不存在,无法继续升级...上传过程异常", targetPage);
                ToolUpgradeLogger.info("工具的升级包不存在，检查上传文件过程.uploadFileName:" + uploadFileName);
                return false;
            }
            String nameFile = copySourceFile.getName();

            // On non-master hosts the package goes, through the agent, to the parent of the folder
            // being replaced. The agent then renames the old folder, unpacks and checks, and each
            // reply must have status 1.
            if (!isMasterNode) {
                String robotIp = info.getMachineInfo().getIp();
                //指定目录，指定某个后台型IP，需要升级的文件是上传的。
                ToolUpgradeLogger.info("开始上传补丁包到代理节点：路径是：" + parentDirPath + "///需要传输包文件绝对路径为uploadFileName:" + uploadFileName);
                showMsgToWS("开始传输补丁包到代理节点:" + robotIp, targetPage);
                List<String> sourceFiles = Arrays.asList(uploadFileName);
                String resp = HttpClient.postUpdateSecurity(robotIp, false, parentDirPath, sourceFiles);
                boolean result = parseRs(resp);
                if (!result) {
                    showMsgToWS("开始传输补丁包到代理节点:" + robotIp + "失败", targetPage);
                    ToolUpgradeLogger.info("------上传工具升级包到代理节点失败----");
                    return false;
                }
                showMsgToWS("开始传输补丁包到代理节点:" + robotIp + "完成", targetPage);
                //重命名源文件夹。
                showMsgToWS("代理节点" + robotIp + "开始重命名文件夹", targetPage);
                ToolUpgradeLogger.info("代理节点" + robotIp + "开始重命名文件夹");
                Map<String, Object> requestParam = new HashMap<>();
                requestParam.put("sourceDir", upgradePath);
                String renameRes = HttpClient.doPostSecurity("toolupgrade_renameSourceDir", "e-monitor-robot-upgrade", robotIp, requestParam, 889032704, 86400000);
                JSONObject renameObj = JSON.parseObject(renameRes);
                String status = renameObj.get("status") + "";
                if (!"1".equals(status)) {
                    ToolUpgradeLogger.info("重命名文件夹失败,取消升级");
                    showMsgToWS("重命名文件夹失败,取消升级", targetPage);
                    return false;
                }

                String bakSurcePath = renameObj.get("bakSurcePath") + "";
                ToolUpgradeLogger.info("重命名文件夹成功,开始解压升级包...");
                showMsgToWS("重命名文件夹成功,开始解压升级包...", targetPage);
                String absZipFilePath = parentDirPath + File.separator + nameFile;
                String renameFileName = "";
                // When the archive unpacks to a name other than that of the folder being replaced,
                // the agent is told to rename the result to the old name, so configured paths keep
                // working. Replacing /opt/app/jdk with an archive that unpacks to jdk-17 sends
                // renameFileName jdk; equal names send an empty string.
                String zipInnerName = ToolUpgradeUtil.acquireZipName(uploadFileName);
                if (!sourceFileName.equals(zipInnerName)) {
                    renameFileName = sourceFileName;
                }
                Map<String, Object> unzipReq = new HashMap<>();
                unzipReq.put("absZipFilePath", absZipFilePath);
                unzipReq.put("renameFileName", renameFileName);
                unzipReq.put("zipInnerName", zipInnerName);

                String unzipRes = HttpClient.doPostSecurity("toolupgrade_unzipToolUpgradePack", "e-monitor-robot-upgrade", robotIp, unzipReq, 889032704, 86400000);
                JSONObject unzipObj = JSON.parseObject(unzipRes);
                status = unzipObj.get("status") + "";
                if (!"1".equals(status)) {
                    ToolUpgradeLogger.info("重命名文件夹失败,取消升级");
                    showMsgToWS("重命名文件夹失败,取消升级", targetPage);
                    return false;
                }


                ToolUpgradeLogger.info("解压升级包完成,开始修改配置");
                showMsgToWS("解压升级包完成,开始修改配置...", targetPage);
                ToolUpgradeLogger.info("修改配置完成,开始检测是否升级成功");
                showMsgToWS("修改配置完成,开始检测是否升级成功...", targetPage);
                // 校验是否升级成功
                String check_success_type = upgradeRule.getCheck_success_type();//校验类型
                String httpCurl = upgradeRule.getCheck_success_curl();//http检测
                String commandStr = upgradeRule.getCheck_success_shellCommand();//shell校验命令
                String check_reultMsg = upgradeRule.getCheck_resultMsg();//返回结果字段
                // The check directory is bin under the original Java path, the name the unpacked
                // folder is given back.
                String directPath = info.getJavaPath() + File.separator + "bin";
                Map<String, Object> checkParam = new HashMap<>();
                checkParam.put("check_success_type", check_success_type);
                checkParam.put("httpCurl", httpCurl);
                checkParam.put("commandStr", commandStr);
                checkParam.put("check_reultMsg", check_reultMsg);
                checkParam.put("directPath", directPath);
                String checkRes = HttpClient.doPostSecurity("toolupgrade_checkToolUpgradeFlag", "e-monitor-robot-upgrade", robotIp, checkParam, 889032704, 86400000);
                JSONObject checkObj = JSON.parseObject(checkRes);
                status = checkObj.get("status") + "";
                if (!"1".equals(status)) {
                    ToolUpgradeLogger.info("检测到升级未成功,取消升级");
                    showMsgToWS("检测到升级未成功,取消升级", targetPage);
                    return false;
                }
                showMsgToWS("升级完成", targetPage);
                // A successful host sets upgraded, and the loop moves on to the next one.
                upgraded = true;
                continue;


            } else {
                // On the master host the package is copied next to the folder being replaced, into
                // its parent.
                try {
                    showMsgToWS("开始拷贝JDK升级包到原路径下parentDirPath：" + parentDirPath, targetPage);
                    boolean copyFileFlag = FileUtil.copyFileUsingFileChannels(uploadFileName,
                            parentDirPath + File.separator + nameFile);
                    if (!copyFileFlag) {
                        ToolUpgradeLogger.info("----文件拷贝失败----");
                        showMsgToWS("文件拷贝失败", targetPage);
                        return false;
                    }
                } catch (Exception e) {
                    showMsgToWS("文件拷贝失败", targetPage);
                    ToolUpgradeLogger.info("---拷贝文件失败,异常信息为:" + e.getMessage());
                    return false;
                }
                // Only when is_renameSource is "1" is the old folder replaced. Otherwise the
                // master host just receives the copied package, and the loop goes on without
                // marking it upgraded.
                if (null != is_renameSource && "1".equals(is_renameSource)) {// 开始重命名原文件夹

                    if (!sourceFileDir.exists()) {
                        ToolUpgradeLogger.info("请检查源文件路径是否正确-----" + "upgradePath：" + upgradePath);
                        return false;
                    }
                    String bakSurcePath = "";
                    try {
                        showMsgToWS("正在升级,开始重命名原文件夹", targetPage);
                        // The backup is named toolName_ plus TimeUtil.getDateString of now.
                        // deleteFileByName is called for that name and a remaining folder of that
                        // name is deleted, so a run that produces the same string replaces the
                        // earlier backup.
                        String dayMsg = TimeUtil.getDateString(new Date());
                        String bakFileName = toolName + "_" + dayMsg;
                        ToolUpgradeFileUtil.deleteFileByName(parentDirPath, bakFileName);
                        bakSurcePath = parentDirPath + File.separator + bakFileName;
                        if (new File(bakSurcePath).exists()) {
                            ToolUpgradeLogger.info("---已有同名历史备份，删除");
                            FileUtils.deleteDirectory(new File(bakSurcePath));
                        }
                        // A failed rename aborts before unpacking, so the old folder is still in
                        // place.
                        boolean renameFlag = sourceFileDir.renameTo(new File(bakSurcePath));
                        if (!renameFlag) {
                            ToolUpgradeLogger.info("重命名文件夹失败,终止升级");
                            return false;
                        }
                    } catch (Exception e) {
                        ToolUpgradeLogger.info("重命名原文夹失败----:" + e.getMessage());
                        return false;
                    }

                    // 卸载脚本暂不执行
                    if (null != unloadShellAbsPath && unloadShellAbsPath.length() > 1) {
                    }
                    // 解压服务器上的升级文件包
                    try {
                        ToolUpgradeLogger.info("需要解压的文件夹绝对路径:" + parentDirPath + File.separator + copySourceFile.getName());
                        showMsgToWS("正在升级,正在解压升级包...", targetPage);

                        // The archive is unpacked into the parent folder, beside the renamed
                        // backup.
                        ZipUtils.unzip(new File(parentDirPath + File.separator + nameFile), parentDirPath);
                        String unzipName = ToolUpgradeUtil.acquireZipName(parentDirPath + File.separator + nameFile);
                        ToolUpgradeLogger.info("解压后的路径parentDirPath:" + parentDirPath + "///解压后文件夹名称:" + unzipName);
                        File unzipFileNow = new File(parentDirPath + File.separator + unzipName);
                        // If no folder exists under the derived name after unpacking, the backup
                        // is moved back under the original name before failing.
                        if (null == unzipName || !unzipFileNow.exists()) {
                            showMsgToWS("解压后的文件夹信息对应不上，停止升级...", targetPage);
                            ToolUpgradeLogger.info("----解压后的文件夹信息对应不上，停止升级");
                            //还原操作
                            restore(bakSurcePath, sourceFileName, targetPage);
                            return false;
                        } else if (!unzipName.equals(sourceFileName)) {
                            showMsgToWS("解压后和解压前的文件名不一致，重命名文件夹名称为原名称..", targetPage);
                            ToolUpgradeLogger.info("---解压后和解压前的文件名不一致，重命名文件夹名称");
                            unzipFileNow.renameTo(new File(parentDirPath + File.separator + sourceFileName));
                        }

                    } catch (Exception e) {
                        ToolUpgradeLogger.info("----解压文件出现异常,终止升级");
                        showMsgToWS("解压文件出现异常,终止升级...", targetPage);
                        return false;
                    }

                    showMsgToWS("文件解压完成,开始验证是否需要修改配置..", targetPage);
                    // 安装脚本暂不执行
                    if (null != installShellAbsPath && installShellAbsPath.length() > 1) {
                    }
                    showMsgToWS("配置修改检测完成,开始执行校验是否升级成功..", targetPage);

                    // 校验是否升级成功
                    String check_success_type = upgradeRule.getCheck_success_type();//校验类型
                    String httpCurl = upgradeRule.getCheck_success_curl();//http检测
                    String commandStr = upgradeRule.getCheck_success_shellCommand();//shell校验命令
                    String check_reultMsg = upgradeRule.getCheck_resultMsg();//返回结果字段


                    // Same success checks as upgradeJDKByService. Here every failed check first
                    // calls restore, which moves the new folder aside as
                    // <name>_<millis>_restore_bak and puts the backup back.
                    if (null != check_success_type && check_success_type.length() > 0) {
                        if (("0").equals(check_success_type) && null != httpCurl && httpCurl.trim().startsWith("http:")) {
                            try {
                                int httpCode = HttpClient.doGetForLicense(httpCurl).statusCode;
                                if (200 == httpCode) {
                                    showMsgToWS("检测通过,升级完成...", targetPage);
                                    upgraded = true;
                                    continue;
                                } else {
                                    showMsgToWS("http请求未成功，状态码httpCode:" + httpCode + "/////httpCurl:" + httpCurl, targetPage);
                                    restore(bakSurcePath, sourceFileName, targetPage);

                                    ToolUpgradeLogger.info("--http请求未成功，状态码httpCode:" + httpCode + "/////httpCurl:" + httpCurl);
                                    return false;
                                }
                            } catch (Exception e) {
                                showMsgToWS("http请求未成功", targetPage);
                                restore(bakSurcePath, sourceFileName, targetPage);

                                return false;
                            }
                        } else if (("1").equals(check_success_type) && null != commandStr && commandStr.length() > 0 && null != check_reultMsg && check_reultMsg.length() > 0) {
                            // The shell check always runs in bin under the Java path, also for
                            // tools other than jdk.
                            String directPath = info.getJavaPath() + File.separator + "bin";
                            File directFile = new File(directPath);

                            ToolUpgradeLogger.info("检测是否升级成功的shell为：" + commandStr + "////检测是否成功的标志信息为check_reultMsg:" + check_reultMsg + "///开始执行shell的路径信息directPath:" + directPath);
                            String result = null;
                            try {
                                // 赋予执行权限
                                ToolUtilShell.executeCmd("chmod -R  755 " + directFile.getParent(), "");

                                result = ToolUtilShell.executeCmd(commandStr, directPath);
                            } catch (Exception e) {
                                ToolUpgradeLogger.info("shell执行失败-----");
                                showMsgToWS("shell执行失败,检查升级后版本异常", targetPage);

                                //还原操作
                                restore(bakSurcePath, sourceFileName, targetPage);
                                return false;
                            }
                            ToolUpgradeLogger.info("shell执行成功,返回值信息为:" + result);
                            if (null != result && result.toLowerCase().trim().contains(check_reultMsg.toLowerCase())) {
                                showMsgToWS("JDK版本已更新", targetPage);
                                upgraded = true;
                                continue;
                            } else {
                                ToolUpgradeLogger.info("shell返回信息，没有检测成功的标志，判定为升级失败");
                                showMsgToWS("shell返回信息，没有检测成功的标志，判定为升级失败", targetPage);
                                //还原操作
                                restore(bakSurcePath, sourceFileName, targetPage);
                                return false;
                            }

                        }
                    }
                    // When no check applies, the host counts as upgraded.
                    showMsgToWS("升级完成..", targetPage);
                    upgraded = true;
                    continue;


                }
            }

        }
        return upgraded;

    }

    /**
     * Copies the eight edit-detail fields of each row into a fresh string map under the same
     * names. Null fields stay as null values, and an empty input gives an empty list.
     */
    private List<Map<String, String>> conversionUpgradeDetailList(List<UpgradeEditDetail> details) {
        List<Map<String, String>> list = new ArrayList<>();
        for (UpgradeEditDetail detail : details) {
            Map<String, String> map = new HashMap<>();
            map.put("upgrade_rule_name", detail.getUpgrade_rule_name());
            map.put("edit_type", detail.getEdit_type());
            map.put("sourceFile", detail.getSourceFile());
            map.put("targetFile", detail.getTargetFile());
            map.put("keyName", detail.getKeyName());
            map.put("valueUpdate", detail.getValueUpdate());
            map.put("replaceTarget", detail.getReplaceTarget());
            map.put("replaceContent", detail.getReplaceContent());
            list.add(map);
        }
        return list;
    }

    /**
     * Flattens a rule row into a string map keyed by the rule's column names, one entry per
     * getter, null values included.
     */
    private Map<String, String> conversionUpgradeRuleToJson(ToolUpgradeRule upgradeRule) {
        Map<String, String> upgradeRuleMap = new HashMap<String, String>();
        upgradeRuleMap.put("name", upgradeRule.getName());
        upgradeRuleMap.put("has_cluster", upgradeRule.getHas_cluster());
        upgradeRuleMap.put("ref_type", upgradeRule.getRef_type());
        upgradeRuleMap.put("is_renameSource", upgradeRule.getIs_renameSource());
        upgradeRuleMap.put("renameDirAbsPath", upgradeRule.getRenameDirAbsPath());
        upgradeRuleMap.put("unloadShellAbsPath", upgradeRule.getUnloadShellAbsPath());
        upgradeRuleMap.put("installShellAbsPath", upgradeRule.getInstallShellAbsPath());
        upgradeRuleMap.put("check_success_type", upgradeRule.getCheck_success_type());
        upgradeRuleMap.put("check_success_shellCommand", upgradeRule.getCheck_success_shellCommand());
        upgradeRuleMap.put("check_success_curl", upgradeRule.getCheck_success_curl());
        upgradeRuleMap.put("check_resultMsg", upgradeRule.getCheck_resultMsg());
        upgradeRuleMap.put("is_delete", upgradeRule.getIs_delete());
        upgradeRuleMap.put("recordDate", upgradeRule.getRecordDate());
        return upgradeRuleMap;
    }

    /**
     * Returns true only for a parseable JSON reply whose status is the integer 1. A null reply,
     * bad JSON or a missing status all give false; for a missing status, unboxing the null Integer
     * throws and the catch returns false.
     */
    private boolean parseRs(String resp) {
        try {
            if (resp == null) {
                return false;
            }
            JSONObject obj = JSON.parseObject(resp);
            if (obj.getInteger("status") == 1) {
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }

    }


    /**
     * 修改配置继续操作
     *
     * @param newJdkPath
     * @param sourceConfigPath
     * @param newConfigPath
     * @return
     */
    private boolean modifyJDKConfig(String newJdkPath, String sourceConfigPath, String newConfigPath) {
        // Reads sourceConfigPath, which must be an existing file, and writes the edited lines to
        // newConfigPath. upgradeJDKByService passes the backup as the source and the original path
        // as the target.
        if (null == sourceConfigPath || !new File(sourceConfigPath).isFile()) {
            ToolUpgradeLogger.info("传入需要修改的配置文件路径不对configPath:" + sourceConfigPath);
            return false;
        }
        List<String> configFileListStr = ToolUpgradeUtil.acuqireFileToStr(sourceConfigPath);
        // The pattern spans an export of JAVA_HOME through its = and the rest of the line, and the
        // replacement is a full line. With newJdkPath /opt/app/jdk-17, export
        // JAVA_HOME=/opt/app/jdk becomes export JAVA_HOME=/opt/app/jdk-17. How lines are matched
        // and written is left to ToolUpgradeUtil.modifyFileByRegex.
        String regex = "(export.*?JAVA_HOME.*?=).*";
        String replaceContent = "export JAVA_HOME=" + newJdkPath;
        return ToolUpgradeUtil.modifyFileByRegex(configFileListStr, regex, newConfigPath, replaceContent);


    }

    /**
     * Applies the tool's edit-detail rows to modifyDirPath, taking source files from
     * bakSourceDirPath. Type "0" moves the target aside as <target>_bak, replacing an older one,
     * then copies the source over it. The first successful copy returns true and skips the
     * remaining rows, a failed copy moves to the next row, and an exception returns false. Other
     * types change nothing, and running out of rows returns true.
     */
    private boolean modifyConfigMethod(String modifyDirPath, String bakSourceDirPath, String toolName) {
        // 根据升级的工具名称查询配置修改明细
        List<UpgradeEditDetail> editDetailList = editDetailMapper.getUpgradeEditDetails(toolName);
        if (null != editDetailList && editDetailList.size() > 0) {
            for (UpgradeEditDetail editDetail : editDetailList) {
                String edit_type = editDetail.getEdit_type();
                String sourceFile = "";
                String targetFile = "";
                if (null == edit_type || edit_type.length() <= 0) continue;

                if (("0").equals(edit_type)) {//覆盖文件
                    try {
                        sourceFile = editDetail.getSourceFile();
                        targetFile = editDetail.getTargetFile();
                        File coverTargetFile = new File(modifyDirPath + File.separator + targetFile);
                        File bak_coverTargetFile = new File(modifyDirPath + File.separator + targetFile + "_" + "bak");
                        if (bak_coverTargetFile.exists()) {
                            bak_coverTargetFile.delete();
                        }
                        coverTargetFile.renameTo(bak_coverTargetFile);
                        boolean coverFlag = FileUtil.copyFileUsingFileChannels(bakSourceDirPath + File.separator + sourceFile, modifyDirPath + File.separator + targetFile);
                        if (!coverFlag) {
                            continue;
                        } else {
                            return true;
                        }
                    } catch (Exception e) {
                        ToolUpgradeLogger.info("根据规则表修改配置失败,终止升级--e:" + e.getMessage());
                        return false;
                    }
                } else if (("1").equals(edit_type)) {

                } else if (("2").equals(edit_type)) {
                } else if (("3").equals(edit_type)) {
                    String sourceBinFile = modifyDirPath + File.separator + "bin" + editDetail.getSourceFile();
                } else {

                }
            }
        }
        return true;
    }

    /**
     * 根据规则表中的配置信息进行升级
     *
     * @param toolName
     * @param serverInfos
     * @return
     */
    public String upgradeByTableSteps(String toolName, List<ServerInfo> serverInfos) {
        // Fails with a message when the rule row for toolName lacks ref_type; the row itself must
        // exist.
        ToolUpgradeRule upgradeRule = ruleMapper.getUpgradeRuleByName(toolName);//规则表
        String ref_type = upgradeRule.getRef_type();
        if (null == ref_type || ref_type.length() < 1) {
            ToolUpgradeLogger.info("----TOOL_UPGRADE_RULE表缺少核心字段，查询字段名称toolName:" + toolName);
            return "升级失败,TOOL_UPGRADE_RULE数据缺失";
        }

        if (toolName.toLowerCase().contains("jdk")) {

        }

        return "升级完成";


    }


    /**
     * 获取服务节点，版本信息
     *
     * @return Object
     */
    public Object acquireVersionByServerNameObj(String serverName) {
        // Returns a one-element array holding the name, the highest recorded version and its
        // operation time. When no version row exists, version holds the no-record marker string.
        // An exception leaves the array empty.
        JSONArray array = new JSONArray();
        try {
            JSONObject jsonObject = new JSONObject();
            String version = getSingleMaxVersionByServerName(serverName);
            String updateTime = getOperationTime(serverName, version);
            jsonObject.put("serverName", serverName);
            jsonObject.put("updateTime", updateTime);
            jsonObject.put("version", version);
            array.add(jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
            ToolUpgradeLogger.info("--获取版本信息抛出异常：" + e.toString());

        }
        return array;
    }

    public List<String> getAllWebAppName() {
        return null;

    }

    /**
     * Names of services flagged is_merge = '1', or null rather than an empty list when there are
     * none.
     */
    public List<String> getAllInOneService() {
        String sql = "select server_name from micro_server where is_merge ='1'";
        List<String> allInOneList = jdbcTemplate.queryForList(sql, null, String.class);
        if (null != allInOneList && allInOneList.size() > 0) return allInOneList;
        else
            return null;

    }

    /**
     * Front-end version cache shared by all instances; queryTime is the epoch millisecond of the
     * last completed rebuild.
     */
    private static Long queryTime = 0l;
    private static List<Map<String, String>> frontVersionList = null;

    /**
     * Distinct undeleted service names starting with weapp-, used to add front-end entries that
     * are known only from version records.
     */
    private String query_webapp_sql = " select distinct single_service_name from up_microserviceversion where single_service_name like 'weapp-%' and deleted=0";

    /**
     * Returns null instead of an empty set when no rows match; a null column value would enter the
     * set as the string null.
     */
    private Set<String> getUpMicroWeappSet() {
        List<Map<String, Object>> mapList = jdbcTemplate.queryForList(query_webapp_sql);
        if (null != mapList && mapList.size() > 0) {
            Set<String> weappSets = new HashSet<>();
            for (Map<String, Object> map : mapList) {
                String single_service_name = (map.get("single_service_name") + "");
                weappSets.add(single_service_name);
            }
            return weappSets;

        } else
            return null;

    }

    /**
     * 获取前端服务版本信息，结果缓存5分钟
     *
     * @return
     * @throws Exception
     */
    public synchronized List<Map<String, String>> gete10frontVersion() throws Exception {
        // Cached results are reused for five minutes (300000 ms). After a rebuild at time T, a
        // call at T+299999 reuses the list and one at T+300000 rebuilds it. An empty result is
        // never served from the cache, so it is rebuilt on every call.
        if (null != frontVersionList && frontVersionList.size() > 0 && System.currentTimeMillis() < queryTime + 1000 * 60 * 5) {
            return frontVersionList;
        }
        UpServerInfoManager upServerInfoManager = new UpServerInfoManager();
        // Cleared before rebuilding, so if the rebuild throws, the next call rebuilds again rather
        // than serving an old list.
        frontVersionList = null;
        // Every host of the front-end server is scanned. A name found on an earlier host is not
        // added again, so the first host reporting a name wins.
        List<UpServerInfo> listSerInfo = upServerInfoManager.getServerInfosByServerName("e10-front");
        List<Map<String, String>> mapList = new ArrayList<>();
        Set<String> serverNameSet = new HashSet<>();
        for (UpServerInfo info : listSerInfo) {
            String installPath = info.getInstallPath();
            // Builds <installPath>/nginx/build/ without doubling the separator when installPath
            // already ends with one.
            if (installPath.endsWith(File.separator)) {
                installPath = installPath + "nginx" + File.separator + "build" + File.separator;
            } else {
                installPath = installPath + File.separator + "nginx" + File.separator + "build" + File.separator;

            }
            // When the cloud flag file exists, a fixed path replaces the built one for every host.
            if (checkEnvironmentCloud()) {
                installPath = "/opt/weapp/build/";
            }

            String robotIp = info.getMachineInfo().getIp();
            // Hosts other than the master monitor are read through their agent, which answers with
            // data entries of serverName and serverVersion. A reply that fails to parse is logged,
            // and that host adds nothing.
            if (!MachineInfoManager.getInstance().isMasterMonitor(info.getMachineInfo().getId())) {

                Map<String, Object> modifyPar = new HashMap<>();
                modifyPar.put("installPath", installPath);
                // 由代理节点读取前端版本
                String result = HttpClient.doPostSecurity("toolupgrade_acquireE10frontVersion", "e-monitor-robot-upgrade", robotIp,
                        modifyPar, 889032704, 24 * 60 * 60 * 1000);
                if (null != result && null != JSON.parseObject(result)) {
                    try {
                        JSONArray dataArr = (JSONArray) JSON.parseObject(result).get("data");
                        if (null != dataArr && dataArr.size() > 0) {
                            for (Object object : dataArr) {
                                Map<String, String> serverMap = new HashMap<>();
                                String serverName = ((JSONObject) object).getString("serverName");
                                String serverVersion = ((JSONObject) object).getString("serverVersion");
                                if (null != serverNameSet && serverNameSet.contains(serverName))
                                    continue;
                                serverMap.put("serverName", serverName);
                                serverMap.put("serverVersion", serverVersion);
                                mapList.add(serverMap);
                                serverNameSet.add(serverName);
                            }
                        }

                    } catch (Exception e) {
                        ToolUpgradeLogger.info("解析代理节点返回的前端版本信息失败" + e.toString());
                        e.printStackTrace();

                    }


                }


            } else {
                // On the master monitor the build folder is read directly, scanning each
                // subfolder's version folder. A file counts when its name contains the subfolder
                // name and VersionUtil.pickUpVersionStr finds a version in it, and the highest
                // such version is kept.
                File e10FrontDir = new File(installPath);
                if (null != e10FrontDir && e10FrontDir.isDirectory()) {
                    // 本机直接读取版本目录
                    File[] files = e10FrontDir.listFiles();
                    for (File file : files) {
                        try {
                            if (!file.isDirectory())
                                continue;
                            File versionDir = new File(file.getAbsolutePath() + File.separator + "version" + File.separator);
                            if (!versionDir.exists() || !versionDir.isDirectory())
                                continue;
                            File[] versionList = versionDir.listFiles();
                            List<String> list = new ArrayList<>();
                            for (File version : versionList) {
                                String v = VersionUtil.pickUpVersionStr(version.getName());
                                if (version.getName().contains(file.getName()) && !Util.isBlank(v)) {
                                    list.add(v);
                                }
                            }
                            if (list.size() > 0) {
                                String maxVersion = VersionUtil.getMaxVersion(list);
                                Map<String, String> serverMap = new HashMap<>();
                                String frontName = "";
                                // Subfolder names gain a weapp- prefix unless they already contain
                                // weapp: portal becomes weapp-portal, while weapp-crm stays as is.
                                if (!file.getName().contains("weapp")) {
                                    frontName = "weapp-" + file.getName();
                                } else {
                                    frontName = file.getName();
                                }
                                if (null != serverNameSet && serverNameSet.contains(frontName))
                                    continue;
                                serverMap.put("serverName", frontName);
                                serverMap.put("serverVersion", maxVersion);
                                mapList.add(serverMap);
                                serverNameSet.add(frontName);
                            }
                        } catch (Exception e) {
                            ToolUpgradeLogger.info("获取前端服务版本出现异常:" + e.toString());
                            e.printStackTrace();

                        }


                    }


                } else {
                    ToolUpgradeLogger.info("根据部署路径无法查询到E10前端部署路径installPath:" + installPath);
                }

            }

        }
        // Names known only from version records are added last, with their highest recorded
        // version, skipping any already found on disk or through agents.
        Set<String> weappUpMicroSet = getUpMicroWeappSet();
        if (null != weappUpMicroSet && weappUpMicroSet.size() > 0) {
            for (String webappName : weappUpMicroSet) {
                if (serverNameSet.contains(webappName))
                    continue;
                String version = OutputMessageService.getSingleMaxVersionByServerName(webappName);
                Map<String, String> serverMap = new HashMap<>();
                serverMap.put("serverName", webappName);
                serverMap.put("serverVersion", version);
                mapList.add(serverMap);
                serverNameSet.add(webappName);


            }

        }

        // The cache is stamped only after a full rebuild.
        queryTime = System.currentTimeMillis();
        frontVersionList = mapList;
        return mapList;

    }

    private MergeModuleManager mmm = new MergeModuleManager();

    /**
     * 获取合并服务文件的各个版本值
     *
     * @return
     */
    public JSONArray AssembVersionObj(String allinoneServerName, String searchValue) {
        // Lists the members of a merged service with their version and update time. In the cloud
        // environment every member shows the merged service's own version; otherwise each member
        // shows its own. Members with no version record, members not matching searchValue and
        // repeated names are dropped.
        JSONArray array = new JSONArray();
        Set<String> serverNameDistinct = new HashSet<>();
        List<MergeModule> mergeModuleList = mmm.queryByServiceName(allinoneServerName);
        logger.info("allinoneServerName" + allinoneServerName + "//mergeModuleList:" + mergeModuleList.size());

        if (null != mergeModuleList && mergeModuleList.size() > 0) {
            for (MergeModule module : mergeModuleList) {

                String single_service_name = module.getServiceInclude();//合并服务下，单个服务名称
                String version = "";
                if (checkEnvironmentCloud()) {
                    version = getSingleMaxVersionByServerName(allinoneServerName);
                } else {
                    version = getSingleMaxVersionByServerName(single_service_name);
                }

                logger.info("AssembVersionObj--->single_service_name1:" + single_service_name + "//version:" + version);

                if ("没有升级记录".equals(version)) {
                    ToolUpgradeLogger.info("获取版本信息异常:" + single_service_name);
                    continue;
                }
                // The member name is lowercased but searchValue is not, so hr finds HRM-core while
                // HR finds nothing. A null or empty searchValue keeps every member.
                if (null != searchValue && searchValue.length() > 0 && !single_service_name.toLowerCase().contains(searchValue)) {
                    continue;
                }
                if (null != serverNameDistinct && serverNameDistinct.size() > 0 && serverNameDistinct.contains(single_service_name)) {
                    ToolUpgradeLogger.info("--去重，已统计该服务single_service_name:" + single_service_name);
                    continue;
                }
                serverNameDistinct.add(single_service_name);
                String updateTime = getOperationTime(single_service_name, version);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("serverName", single_service_name);
                jsonObject.put("updateTime", updateTime);
                jsonObject.put("version", version);
                array.add(jsonObject);


            }

        }
        return array;


    }

    /**
     * 获取所有服务的版本信息
     *
     * @param pageSizeStr
     * @param currentPageStr
     * @return
     */
    public Object acquireVersionObj(String pageSizeStr, String currentPageStr) {
        // Pages over all registered services. Both page arguments must parse as integers,
        // otherwise parseInt throws. With pageSize 10 and currentPage 3 the slice is indexes 20 to
        // 30, clamped to the total, so 25 entries give items 20 to 24.
        List<ServerInfo> list = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();
        Set<String> serverIdSet = new HashSet<>();
        Set<String> singleServerNameSet = new HashSet<>();
        int currentPage = Integer.parseInt(currentPageStr);
        int pageSize = Integer.parseInt(pageSizeStr);
        int start = (currentPage - 1) * pageSize;
        int end = currentPage * pageSize;

        int total = 0;
        JSONArray array = new JSONArray();
        for (ServerInfo info : list) {
            String serverId = info.getId();

            if (serverIdSet.contains(serverId))
                continue;
            // Here around is matched case-sensitively, unlike the lowercase tests elsewhere in
            // this class.
            if (info.getServertype().contains("around"))
                continue;
            try {
                String serverName = info.getServerName();
                // The exact name compared here is left out of the list.
                if (serverName.equals("E10")) {
                    continue;
                } else if (serverName.contains("allinone")) {
                    if (null != singleServerNameSet && singleServerNameSet.contains(serverName))
                        continue;
                    singleServerNameSet.add(serverName);
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("serverName", serverName);
                    jsonObject.put("updateTime", "");
                    jsonObject.put("assemblageFlag", "1");
                    jsonObject.put("version", "");
                    jsonObject.put("assemblageData", AssembVersionObj(serverName, null));
                    array.add(jsonObject);
                } else {
                    // Services with no version record are left out.
                    String version = getSingleMaxVersionByServerName(serverName);
                    if ("没有升级记录".equals(version)) {
                        continue;
                    }
                    String updateTime = getOperationTime(serverName, version);
                    if (null != singleServerNameSet && singleServerNameSet.contains(serverName))
                        continue;
                    singleServerNameSet.add(serverName);
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("serverName", serverName);
                    jsonObject.put("updateTime", updateTime);
                    jsonObject.put("assemblageFlag", "0");
                    jsonObject.put("version", version);
                    array.add(jsonObject);
                }
                // The id is remembered only when its entry was handled without an exception.
                serverIdSet.add(serverId);
            } catch (Exception e) {
                e.printStackTrace();
                ToolUpgradeLogger.info("--获取版本信息抛出异常：" + e.toString());


            }

        }
        try {
            // 获取E10前端版本信息
            List<Map<String, String>> listMap = gete10frontVersion();
            // Front-end entries are appended after all services, without a time or assemblageFlag
            // and without checking for names already listed. A failure here only drops them.
            if (null != listMap && listMap.size() > 0) {
                for (Map<String, String> map : listMap) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("serverName", map.get("serverName"));
                    jsonObject.put("version", map.get("serverVersion"));
                    array.add(jsonObject);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (null != array && array.size() > 0) {
            total = array.size();
            // subList clamps both ends to total, so a page past the end yields an empty list while
            // total still reports the full count.
            Object returnObj = array.subList(start > total ? total : start, end > total ? total : end);
            return successed(returnObj, total);

        } else {
            return successed(array, total);
        }
    }

    /**
     * Paged reply with status 0; data and total use the same keys as successed(Object, int).
     */
    public static synchronized JSONObject failed(Object message, int total) {
        JSONObject resObj = new JSONObject();
        resObj.put("status", 0);
        resObj.put("data", message);
        resObj.put("total", total);
        return resObj;
    }

    /**
     * Paged reply: data holds the current slice, and total the size before slicing.
     */
    public static synchronized JSONObject successed(Object data, int total) {
        JSONObject resObj = new JSONObject();
        resObj.put("status", 1);
        resObj.put("data", data);
        resObj.put("total", total);
        return resObj;
    }

    /**
     * 获取所有已安装服务的名称，合并服务展开为其包含的单个服务
     *
     * @return
     */
    public Set<String> getAllInstallServerName() {
        // Selects each distinct enabled, non-peripheral server name that has an undeleted
        // micro_server row.
        String sql = "select  s.server_name,m.is_merge from (select distinct  server_name from server_info where server_type !='around_server' and ENABLE =1 ) s  join micro_server m on s.server_name=m.server_name where m.deleted='0' ";
        List<Map<String, Object>> infoSqlList = jdbcTemplate.queryForList(sql);
        List<String> mergeServiceList = new ArrayList<>();
        List<String> normalServiceList = new ArrayList<>();
        Set<String> distictSet = new HashSet<>();
        if (null != infoSqlList && infoSqlList.size() > 0) {
            for (Map<String, Object> map : infoSqlList) {
                String server_name = (String) map.get("server_name");
                // is_merge is read as an Integer and compared as the text 1. Anything else,
                // including null (which becomes the string null), is treated as a normal service.
                String merge = (Integer) map.get("is_merge") + "";
                // Rows repeating a name from the join are skipped, so each name is classified
                // once.
                if (null != distictSet && distictSet.size() > 0 && distictSet.contains(server_name))
                    continue;
                distictSet.add(server_name);
                if (null != merge && "1".equals(merge.trim())) {
                    mergeServiceList.add(server_name);
                } else {
                    normalServiceList.add(server_name);
                }
            }
        }
        Set<String> resultServerNameSet = new HashSet<>();
        try {
            if (null != mergeServiceList && mergeServiceList.size() > 0) {
                ToolUpgradeLogger.info("--getAllInstallServerName单体或者合并服务:" + Arrays.toString(mergeServiceList.toArray()));
                for (String serverName : mergeServiceList) {
                    // A merged service contributes its member names, not its own. Members without
                    // a version record are absent because AssembVersionObj drops them.
                    JSONArray assembArr = AssembVersionObj(serverName, "");
                    ToolUpgradeLogger.info("assembArr:" + assembArr);
                    if (null != assembArr && assembArr.size() > 0) {
                        for (Object object : assembArr) {
                            JSONObject jsonObject = (JSONObject) object;
                            resultServerNameSet.add(jsonObject.getString("serverName"));
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ToolUpgradeLogger.info("getAllInstallServerName查询单体或者合并服务版本信息抛出异常:" + e.toString());
        }
        try {
            if (null != normalServiceList && normalServiceList.size() > 0) {
                for (String serverName : normalServiceList) {
                    resultServerNameSet.add(serverName);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ToolUpgradeLogger.info("查询普通服务信息版本信息抛出异常:" + e.toString());
        }
        return resultServerNameSet;
    }


    /***
     * 根据数据库字段，获取产品名称本字段（产品名称）
     * @param serverName
     * @return
     */
    public String getProductByServerName(String serverName) {
        // Takes the first micro_server row for serverName. A package_name containing .war is
        // returned without that suffix (hr.war becomes hr); otherwise product_name is returned as
        // text. No row or an exception returns serverName itself, and a null product_name comes
        // back as the string null.
        try {

            String sql = "select product_name,main_db,package_name from micro_server where server_name=? ";
            List<Map<String, Object>> packageNameList = jdbcTemplate.queryForList(sql, serverName);
            if (null == packageNameList || packageNameList.size() <= 0) {
                return serverName;
            }
            Map<String, Object> mapMicro = packageNameList.get(0);
            if (null == mapMicro || mapMicro.size() <= 0) {
                return serverName;
            }
            String product_name = (mapMicro.get("package_name") + "");
            if (null != product_name && product_name.length() > 0 && product_name.contains(".war")) {
                return product_name.replace(".war", "");
            }

            return (mapMicro.get("product_name") + "");

        } catch (Exception e) {
            e.printStackTrace();
        }
        return serverName;
    }

    /**
     * 根据服务名称，获取服务最新版本
     *
     * @param serverName
     * @return
     */
    public String getSingleMaxVersionByServerName(String serverName) {
        // Returns the highest version found by VersionUtil.getMaxVersion, or the fixed no-record
        // marker, which callers compare against before using the value. The cloud environment
        // reads its own table, matching either the service name or the name from
        // getProductByServerName.
        String sql = "select single_service_version   from up_microserviceversion where   single_service_name=? and deleted =0";
        if (checkEnvironmentCloud()) {
            String gitName = getProductByServerName(serverName);
            sql = " select versionNo from  cloudup_ecologyuplist where projectName in (?,?)";
            List<String> versionList = jdbcTemplate.queryForList(sql, new Object[]{serverName, gitName}, String.class);
            if (versionList.size() == 0) {
                return "没有升级记录";
            }
            String serviceVersion = VersionUtil.getMaxVersion(versionList);//获取每个服务中最大值
            return serviceVersion;
        }

        List<String> versionList = jdbcTemplate.queryForList(sql, new Object[]{serverName}, String.class);
        if (versionList.size() == 0) {
            return "没有升级记录";
        }
        String serviceVersion = VersionUtil.getMaxVersion(versionList);//获取每个服务中最大值
        return serviceVersion;
    }

    /**
     * 获取当前是否为云端环境
     *
     * @return
     */
    public boolean checkEnvironmentCloud() {
        // The cloud environment is recognised only by the presence of cloudFlag.properties under
        // cloudversionupgrade/config in the monitor root. The file is checked on every call,
        // including once per member inside the version loops.
        try {
            File cloudFlag = new File(RuntimeUtil.E_MONITOR_ROOT_PATH + File.separatorChar + "cloudversionupgrade" + File.separator + "config" +
                    File.separator + "cloudFlag.properties");
            if (!cloudFlag.exists()) {
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            ToolUpgradeLogger.info("获取是否云端环境抛出异常:" + e.toString());
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 根据服务名称和版本获取升级时间
     *
     * @param serverName
     * @param version
     * @return
     */
    public String getOperationTime(String serverName, String version) {
        // Returns the operation_time of the first row for that name and version. Returns an empty
        // string when version is null or empty, or when no row matches.
        if (null != version && !version.equals("") && version.length() >= 1) {
            String sql = "select operation_time from up_microserviceversion where single_service_name=? and  single_service_version=? ";
            List<String> list = jdbcTemplate.queryForList(sql,
                    new Object[]{serverName, version}, String.class);
            if (null != list && list.size() > 0) {
                return list.get(0);
            } else {
                return "";
            }
        }
        return "";
    }

    /**
     * Fetched from the Spring context when the instance is built, so instances must be created
     * after the context is up. Field initialisers run before any method, so the methods above see
     * it set.
     */
    private JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    /**
     * Writes every service version to an Excel sheet on the given stream. It asks
     * fuzzyServerVersion for page 1 of size 10000 with an empty search, which matches every name.
     * Each entry becomes a row marked 是 for merged groups or 否 otherwise. Returns null once the
     * sheet is written.
     */
    public Object fuzzyServerVersionExport(ServletOutputStream servletOutputStream) {
        JSONObject jsonObject = fuzzyServerVersion("10000", "1", "");
        // data is a List slice, so it is serialised back to JSON text and parsed into DTOs.
        List<FuzzyServerVersionExportDTO> fuzzyServerVersionExportDTO = JSONObject.parseArray(jsonObject.get("data").toString(),FuzzyServerVersionExportDTO.class);
        String fileName = InstallConstant.MERGE_UPDOWN_PATH + "fuzzyServerVersionExport.xlsx";
        Map<String, List<ServerVersionModule>> map = new LinkedHashMap<>();
        List<ServerVersionModule> result = new ArrayList<>();
        for (FuzzyServerVersionExportDTO serverVersionExportDTO:fuzzyServerVersionExportDTO){
            ServerVersionModule serverVersionModule = new ServerVersionModule();
            if("1".equals(serverVersionExportDTO.getAssemblageFlag())){
                serverVersionModule.setAssemblageFlag("是");
                serverVersionModule.setServerName(serverVersionExportDTO.getServerName());
                serverVersionModule.setAssemblageData(serverVersionExportDTO.getAssemblageData());
            } else {
                serverVersionModule.setAssemblageFlag("否");
                serverVersionModule.setServerName(serverVersionExportDTO.getServerName());
                serverVersionModule.setUpdateTime(serverVersionExportDTO.getUpdateTime());
                serverVersionModule.setVersion(serverVersionExportDTO.getVersion());
            }
            result.add(serverVersionModule);
        }
        // ListIterator.add inserts each member after the current group row and before the
        // following one. The cursor moves past the inserted rows, so they are not revisited: [G,
        // S] with members m1, m2 becomes [G, m1, m2, S].
        ListIterator<ServerVersionModule> iterator = result.listIterator();
        while(iterator.hasNext()){
            ServerVersionModule next = iterator.next();
            if("是".equals(next.getAssemblageFlag())){
                List<SubServerVersionExportDTO> assemblageData = next.getAssemblageData();
                for (SubServerVersionExportDTO assemblageDatum : assemblageData) {
                    iterator.add(ServerVersionModule.builder().version(assemblageDatum.getVersion()).serverName(assemblageDatum.getServerName()).updateTime(assemblageDatum.getUpdateTime()).build());
                }
            }
        }
        map.put("服务版本",result);
        // Four width values handed to the column-width strategy, one per exported column.
        AnyMatchColumnWidthStyleStrategy strategy = new AnyMatchColumnWidthStyleStrategy(new int[]{30, 45, 45, 27});
        ExcelUtils.exportExcelToOutputStream(servletOutputStream, ServerVersionModule.class, map,Arrays.asList(new CellWriteHandler[]{strategy}));
        return null;
    }

    /**
     * 模糊分页查询版本
     *
     * @param pageSizeStr    每页限制个数
     * @param currentPageStr 当前页
     * @param searchValue    过滤值
     * @return 分页数据
     */
    public JSONObject fuzzyServerVersion(String pageSizeStr, String currentPageStr, String searchValue) {
        // Pages over services grouped from the up-server records: merged groups first, then normal
        // services, then front-end entries, all filtered by searchValue. Each entry carries a
        // fresh random uuid, so uuids differ between calls.
        Set<String> mergeServiceList = new HashSet<>();
        Set<String> normalServiceList = new HashSet<>();
        UpServerInfoManager usim = new UpServerInfoManager();
        UpMicroServerManager umsm = new UpMicroServerManager();
        try {

            // Micro-server rows are keyed by name. The merge function keeps the first of duplicate
            // names, where Collectors.toMap would otherwise throw IllegalStateException.
            Map<String, UpMicroServer> upMicroServerMap = umsm.getMicroServerList().stream().collect(Collectors.toMap(UpMicroServer::getServerName, Function.identity(),(o1,o2)->o1));

            List<UpServerInfo> list = usim.getE10ServerInfoList();
            for (UpServerInfo usi : list) {
                // Records with includeEb 1 are listed under their parent name as normal services.
                // Other records count as merged when their micro-server row has isMerge 1.
                if (usi.getIncludeEb() == 1) {
                    normalServiceList.add(usi.getServerNameParent());
                    continue;
                }
                UpMicroServer ums = upMicroServerMap.get(usi.getServerName());
                if (null != ums && ums.getIsMerge() == 1) {
                    mergeServiceList.add(usi.getServerName());
                } else {
                    normalServiceList.add(usi.getServerName());
                }
            }
        } catch (Exception e) {
            // A failure while classifying is only printed, leaving whatever names were collected
            // so far.
            e.printStackTrace();
        }
        Set<String> singleServerNameSet = new HashSet<>();
        int currentPage = Integer.parseInt(currentPageStr);
        int pageSize = Integer.parseInt(pageSizeStr);
        int start = (currentPage - 1) * pageSize;
        int end = currentPage * pageSize;

        int total = 0;
        JSONArray array = new JSONArray();
        logger.info("normalServiceList:" + normalServiceList);

        try {
            // 获取合并服务版本信息
            if (null != mergeServiceList && mergeServiceList.size() > 0) {
                logger.info("--单体或者合并服务:" + Arrays.toString(mergeServiceList.toArray()));
                for (String serverName : mergeServiceList) {
                    JSONArray assembArr = AssembVersionObj(serverName, searchValue);
                    logger.info("assembArr:" + assembArr);

                    // A merged group is listed only when at least one member survives the filters;
                    // in the cloud environment it also shows its own highest version.
                    if (null != assembArr && assembArr.size() > 0) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("serverName", serverName);
                        jsonObject.put("updateTime", "");
                        jsonObject.put("uuid", UUID.randomUUID());
                        jsonObject.put("assemblageFlag", "1");
                        if (checkEnvironmentCloud()) {
                            jsonObject.put("version", getSingleMaxVersionByServerName(serverName));
                        } else {
                            jsonObject.put("version", "");

                        }
                        jsonObject.put("assemblageData", assembArr);
                        array.add(jsonObject);
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            ToolUpgradeLogger.info("查询单体或者合并服务版本信息抛出异常:" + e.toString());
        }
        try {
            // 获取普通服务版本
            if (null != normalServiceList && normalServiceList.size() > 0) {

                for (String serverName : normalServiceList) {
                    // A null or empty searchValue keeps every normal service; otherwise the name
                    // must contain it, case-sensitively.
                    if (null == searchValue || searchValue.length() <= 0 || serverName.contains(searchValue)) {
                        String version = getSingleMaxVersionByServerName(serverName);
                        if ("没有升级记录".equals(version)) {
                            continue;
                        }
                        String updateTime = getOperationTime(serverName, version);
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("serverName", serverName);
                        jsonObject.put("uuid", UUID.randomUUID());
                        jsonObject.put("updateTime", updateTime);
                        jsonObject.put("assemblageFlag", "0");
                        jsonObject.put("version", version);
                        array.add(jsonObject);
                    }

                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            ToolUpgradeLogger.info("查询普通服务信息版本信息抛出异常:" + e.toString());
        }
        try {
            // 获取E10前端版本信息
            List<Map<String, String>> listMap = gete10frontVersion();
            if (null != listMap && listMap.size() > 0) {
                for (Map<String, String> map : listMap) {
                    if (null != singleServerNameSet && singleServerNameSet.contains(map.get("serverName")))
                        continue;
                    singleServerNameSet.add(map.get("serverName"));
                    // An empty searchValue matches every front-end name. A null one makes contains
                    // throw, and the catch then drops all front-end entries.
                    if (null != map.get("serverName") && map.get("serverName").contains(searchValue)) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("serverName", map.get("serverName"));
                        jsonObject.put("uuid", UUID.randomUUID());
                        jsonObject.put("assemblageFlag", "0");
                        jsonObject.put("version", map.get("serverVersion"));
                        array.add(jsonObject);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ToolUpgradeLogger.info("查询前端版本抛出异常:" + e.toString());
        }

        if (null != array && array.size() > 0) {
            total = array.size();
            // Same clamped slicing as acquireVersionObj: a page past the end gives an empty slice,
            // while total still counts every entry.
            Object returnObj = array.subList(start > total ? total : start, end > total ? total : end);
            return successed(returnObj, total);

        } else {
            return successed(array, total);
        }
    }


}
