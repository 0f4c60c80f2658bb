/*
 * Runs a pre-upgrade self-check of the E10 server cluster for one upgrade task, and can also
 * record the cluster snapshot that later checks compare against. check first builds a map from
 * server name to instances, each carrying a per-microservice version map gathered locally on the
 * master or through a remote robot call. It then runs a cluster check and a dataId check against
 * the snapshot JSON under upgradeCenterPath/sqlexecute/public/upClusterInfo. writeUpCluster2Json
 * produces that snapshot and getHistoryServerInfos reads it, so the comparisons have a baseline
 * only after a snapshot has been written. Collecting versions also archives and deletes
 * version_*.properties files that are superseded or outside the included services.
 */
package weaver.monitor.upgrade.microup;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.io.File;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.infracore.logger.UpgradeLogger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.ui.systemMigration.mapper.ClusterChangeMsgMapper;
import weaver.monitor.rule.common.upgrade.entity.UpServerInfo;
import weaver.monitor.rule.common.upgrade.manager.UpServerInfoManager;
import weaver.monitor.rule.common.upgrade.util.FileUtils;
import weaver.monitor.rule.common.upgrade.util.UpFileUtil;
import weaver.monitor.upgrade.domain.UpServerVer;
import weaver.monitor.upgrade.domain.UpTask;
import weaver.monitor.upgrade.domain.VersionOverview;
import weaver.monitor.upgrade.entity.Status;
import weaver.monitor.upgrade.entity.UpSettingEnum;
import weaver.monitor.upgrade.infrastructure.dataobject.UpTaskDo;
import weaver.monitor.upgrade.infrastructure.mapper.UpTaskMapper;
import weaver.monitor.util.Util;
import weaver.monitor.util.VersionUtil;

/**
 * E10 服务集群一致性检查
 */
public class UpE10ServerInfosCheck {

    /**
     * Log4j logger, used here for the exception raised by the checks in check and for a failed
     * snapshot write; other messages go to the upgrade log.
     */
    private static Logger logger = LogManager.getLogger(UpE10ServerInfosCheck.class);
    /**
     * Upgrade log shared by every method in this class; most progress and check-result messages
     * are written to it.
     */
    private static UpgradeLogger uplogger = new UpgradeLogger();
    /**
     * Shared static mapper, read by checkValidClusterChange to get the latest cluster change
     * record.
     */
    private static ClusterChangeMsgMapper clusterChangeMsgMapper = new ClusterChangeMsgMapper();

    /**
     * Instance-synchronized, so concurrent calls on one object run one at a time; the static
     * methods below lock on the class instead, so this lock does not exclude writeUpCluster2Json.
     * Returns the first blocking failure, or a success object when both checks pass, are skipped
     * or are configured not to block.
     */
    public synchronized JSONObject check(String taskId) {
        // 集群实例信息
        Map<String, List<UpServerInfo>> currMap = null;
        try {
            // A null map means the task disappeared while versions were being collected; null and
            // empty are both returned as success, so neither the cluster nor the dataId check
            // runs.
            currMap = generateAllE10ServerInfo(taskId);
            // 当服务信息为空时，表示没有任何服务信息。不做E10服务自检
            if (currMap == null || currMap.isEmpty()) {
                String msg = "生成服务总览信息失败，没有找到任何服务信息。本次不做E10服务自检。";
                uplogger.info(msg);
                return UpHelper.successed(msg);
            }
        } catch(Exception e) {
            e.printStackTrace();
            // Only exceptions from collecting instance information end here; exceptions from the
            // two checks are caught by the block further down.
            return UpHelper.failed("生成服务总览信息异常：" + e.getMessage());
        }

        try {
            // 集群一致性检查
            if (UpSettingEnum.DONT_CHECK_UP_CLUSTER.encryptEquals("1")) {
                uplogger.info("使用快速秘钥跳过集群信息检查，本次不检查集群信息。");
            } else {
                JSONObject result = checkClusterInfo(currMap, taskId);
                int status = result.getIntValue("status");
                String message = result.getString("message");
                // Any status other than 0 is treated as a pass and only logged.
                if (status == 0) {
                    // 表示检测不通过
                    boolean dontBlock = "1".equals(UpSettingEnum.DONT_BLOCK_E10_SYSTEM_CHECK.getPropVal("0"));
                    if (dontBlock) {
                        uplogger.info("注意：集群节点检查不通过！检查结果："
                                + result.getString("message") + "【本次配置为不阻断，将继续往下执行升级程序！！！】");
                    } else {
                        // 检查不通过，但是是合法变更（有服务器节点变动） —— 不属于异常
                        boolean hasValidChange = checkValidClusterChange(result);
                        if (!hasValidChange) {
                            // 检测不通过，且不是合法变更 —— 打印检测结果，并阻断本次升级
                            uplogger.info("集群节点检查不通过！检查结果：" + message);
                            return result;
                        } else {
                            // 检测不通过，但是是合法变更 —— 打印检测结果。本次升级将继续往下执行。
                            uplogger.info("检测到集群信息变动，但是变动是因为有服务器的合法变更导致，只做记录，不做报错处理。检测出的集群变动信息为：" + message);
                        }
                    }

                } else {
                    uplogger.info(">>>集群节点检查通过！检查结果：" + result.getString("message"));
                }

            }

            // dataId一致性检查
            if (UpSettingEnum.DONT_CHECK_DATA_ID_CHANGE.encryptEquals("1")) {
                uplogger.info("使用快速秘钥跳过dataId检测，本次不检查dataId信息。");
            } else {
                JSONObject result = checkDataIdInfo(currMap, taskId);
                if (result.getIntValue("status") == 0) {
                    boolean dontBlock = "1".equals(UpSettingEnum.DONT_BLOCK_E10_SYSTEM_CHECK.getPropVal("0"));
                    if (dontBlock) {
                        uplogger.info("注意：dataId检测不通过！检查结果："
                                + result.getString("message") + "【本次配置为不阻断，将继续往下执行升级程序！！！】");
                    } else {
                        // Unlike the cluster check, a dataId failure has no valid-change
                        // exemption: with blocking on, it is returned unchanged.
                        return result;
                    }
                } else {
                    uplogger.info(">>>dataId检测通过！检测结果：" + result.getString("message"));
                }
            }
            return UpHelper.successed("E10服务自检完成！");
        } catch (Exception e) {
            // A failure inside either check goes to log4j rather than the upgrade log and is
            // turned into a failed result.
            logger.error(e);
            return UpHelper.failed("E10服务自检异常：" + e.getMessage());
        }
    }

    /**
     * 根据集群是否发生变化，判断是否是合法的变更。需要和上次升级成功时间进行比较。
     * 合法的变更：读取集群变动记录，只有变动记录的时间不早于上次成功升级的时间，才认为是合法的变动记录。
     *
     * @param result 集群检查结果
     * @return true：合法变更，false：非法变更或无变更
     */
    private boolean checkValidClusterChange(JSONObject result) {
        // Decides whether a failed cluster check can be excused by a recorded cluster change. It
        // returns true only when the record has changeStatus "1" and a non-blank changeTime, a
        // snapshot file is found, a last succeeded task exists, and the change day is not before
        // that task's day; every other path, including any parse or query exception, returns
        // false.
        try {
            // 读取集群变动记录
            Map<String, String> clusterChangeMsg = clusterChangeMsgMapper.getClusterChangeMsg();
            if (clusterChangeMsg == null || clusterChangeMsg.isEmpty()) {
                return false;
            }
            uplogger.info("开始调用getClusterChangeMsg集群信息变动记录，得到结果：" + clusterChangeMsg.toString());


            // A missing changeStatus defaults to "0", which counts as no recorded change.
            String changeStatus = Util.null2String(clusterChangeMsg.get("changeStatus"), "0");
            String changeTime = clusterChangeMsg.get("changeTime");

            // 记录变动信息
            String changeMsg = Util.null2String(clusterChangeMsg.get("changeMsg"), "发生变动，但没获取到具体的变动内容");
            if (!"1".equals(changeStatus) || Util.isBlank(changeTime)) {
                // 没有记录变动记录，或者字段为空
                return false;
            }

            // 读取历史集群信息文件路径
            String upClusterInfoHisPath = getLastupClusterInfoHisPath();
            if (Util.isBlank(upClusterInfoHisPath)) {
                return false;
            }

            // 比较上次成功升级的时间和上次集群变动时间
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            Date changeDate = sdf.parse(changeTime);

            File hisFile = new File(upClusterInfoHisPath);
            if (!hisFile.exists()) {
                uplogger.info("集群变更历史文件不存在: " + hisFile.getName());
                return false;
            }

            UpTaskMapper upTaskMapper = new UpTaskMapper();
            // 查询上次成功的升级任务
            UpTaskDo upTaskDo = upTaskMapper.queryLastSucceedTask();
            if (upTaskDo == null) {
                uplogger.info("没有找到任何成功任务，无合法变动。");
                return false;
            }
            // 上次成功升级的时间
            String lastSuccessUpgradeTime = Util.isBlank(upTaskDo.getUpdateTime()) ? upTaskDo.getCreateTime() : upTaskDo.getUpdateTime();
            Date hisDate = sdf.parse(lastSuccessUpgradeTime);

            // 记录的时间在上一次成功升级时间之后（取等），则是合法的变动记录
            boolean isValidChange = changeDate.compareTo(hisDate) >= 0;
            if (isValidChange) {
                uplogger.info("检测到合法的集群变更记录: " + changeMsg + " (变更时间: " + changeTime + ")");
                uplogger.info("检查到的集群变动信息为（当前仅做记录）：" + result.getString("message"));
            }
            return isValidChange;
        } catch (Exception e) {
            e.printStackTrace();
            uplogger.info("集群信息变动检查异常：" + e.getMessage());
            return false;
        }
    }

    /**
     * 根据taskId生成所有服务的版本信息总览集合 <br/>
     *
     * Map&lt;serverName, List&lt;UpServerInfo&gt;&gt;
     */
    public static synchronized Map<String, List<UpServerInfo>> generateAllE10ServerInfo(String taskId)
            throws Exception {
        // For each registered instance, confirms the task still exists and looks up the services
        // to check in VersionOverview. It fills the instance's version map, either by running
        // compressAndFillVersionInfo4OneServer directly on the master monitor or by posting the
        // same parameters to the robot on the instance's machine, then appends the instance to its
        // server-name group. Any exception is printed and rethrown.
        Map<String, List<UpServerInfo>> map = new HashMap<String, List<UpServerInfo>>();
        try {
            UpServerInfoManager usim = new UpServerInfoManager();
            List<UpServerInfo> serverInfoList = usim.getAllServerInfos();
            VersionOverview versionOverview = VersionOverview.getInstance();
            for (UpServerInfo usi : serverInfoList) {
                // The task is looked up again for every instance, so a cancellation partway
                // through stops the loop; the null return tells check to skip the self-check.
                UpTask upTask = TaskManager.getInstance().getUpTaskByTaskId(taskId);
                // 中途任务被取消，直接停止，返回 null
                if (upTask == null) {
                    return null;
                }

                Map<String, Object> params = new HashMap<String, Object>();
                params.put("taskId", taskId);
                params.put("serverId", usi.getServerId());
                params.put("upServerInfo", usi.toJSONObject());
                UpServerVer upServerVer = versionOverview.getServerVer(usi.getServerId(), usi.getServerName());
                // An instance without a VersionOverview entry gets an empty include list and so an
                // empty version map, but it still appears in the result.
                List<String> serviceInclude = upServerVer != null ? upServerVer.getServiceInclude() : new ArrayList<>();

                // 是否为 master 实例
                boolean isMaster = MachineInfoManager.getInstance().isMasterMonitor(usi.getMachineInfo().getId());
                // 解析后的版本信息
                Map<String, String> versionMap = new HashMap<>();
                // 单个服务获取版本信息
                if (!Util.isEmpty(serviceInclude)) {
                    // The include list is sent as one comma-joined string;
                    // compressAndFillVersionInfo4OneServer appends a trailing comma and searches
                    // it for each service name followed by a comma.
                    params.put("serviceInclude", Util.join(serviceInclude.iterator(), ','));
                    if (isMaster) {
                        // master 实例，直接判断
                        versionMap = compressAndFillVersionInfo4OneServer(params);
                    } else {
                        // 非 master 实例，需要调用该实例所在机器的 robot 获取结果
                        String resp = HttpClient.doPostSecurity("compressAndFillVersionInfo4OneServer",
                                "e-monitor-robot-upgrade", /*调用实例*/ usi.getMachineInfo().getIp(),
                                params, 889032704, 86400000);

                        if (Util.isBlank(resp)) {
                            throw new Exception("服务" + usi.getMainInfoMsg()+ "版本信息处理失败，请检查代理是否正常！");
                        }
                        JSONObject jsonObj = JSON.parseObject(resp);
                        if (jsonObj.containsKey("versionMap")) {
                            versionMap = jsonObj.getJSONObject("versionMap").toJavaObject(Map.class);
                        }
                    }
                } else {
                    uplogger.info("服务" + usi.getMainInfoMsg() + "" + serviceInclude.toString() + "不做版本检查，跳过。");
                }
                // 设置版本信息
                usi.setVersionMap(versionMap);
                // Grouping keeps the order of getAllServerInfos within each server name, so the
                // first instance of a group is the one the checks use as reference.
                if (map.containsKey(usi.getServerName())) {
                    map.get(usi.getServerName()).add(usi);
                } else {
                    List<UpServerInfo> list = new ArrayList<UpServerInfo>();
                    list.add(usi);
                    map.put(usi.getServerName(), list);
                }
            }
            uplogger.info("生成服务总览信息完成！");
            return map;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }

    }

    /**
     * 获取返回的dataId信息，并与历史做比对
     */
    public JSONObject checkDataIdInfo(Map<String, List<UpServerInfo>> currMap, String taskId) {
        // Compares each server's current dataId with the snapshot's, using only the first instance
        // of each group on both sides. A server without current instances or without a history
        // entry is logged and skipped; with no snapshot at all the whole check passes.
        Map<String, List<UpServerInfo>> hisMap = getHistoryServerInfos();
        if (hisMap.isEmpty()) {
            return UpHelper.successed("没有找到历史dataId信息文件,本次不做集群信息与历史信息的对比。");
        }

        List<String> errorMsgList = new ArrayList<>();
        // 检查当前节点的dataId信息
        for (String serverName : currMap.keySet()) {
            String errorMsgTmp = "";    // 单个服务的错误信息
            List<UpServerInfo> serverInfos = currMap.get(serverName);
            if (Util.isEmpty(serverInfos)) {
                uplogger.info("服务" + serverName + "无实体信息，跳过dataId检测。");
                continue;
            }

            // 当前环境的dataId信息
            String dataIdNow = Util.null2String(serverInfos.get(0).getDataId());
            List<UpServerInfo> serverInfosHis = hisMap.get(serverName);
            if (Util.isEmpty(serverInfosHis)) {
                uplogger.info("检测到服务" + serverName + "没有历史dataId记录，当前环境为：" + dataIdNow
                        + "。可能为补充安装导致，不做阻断处理。");
                continue;
            }
            String dataIdHis = Util.null2String(serverInfosHis.get(0).getDataId());

            // 当前环境的dataId信息与历史记录比对。
            // 判断条件：如果两个dataId不一致，且dataId中不包含历史的dataId，则再做报错提示。
            if (dataIdNow.equals(dataIdHis) || dataIdNow.contains(dataIdHis)) {
                uplogger.info("服务" + serverName + "对应dataId信息一致。");
            } else {
                errorMsgTmp = "检测到服务" + serverName + "对应dataId发生变化，历史记录为：" + dataIdHis + "，当前环境为：" + dataIdNow;
                errorMsgList.add(errorMsgTmp);
            }
        }

        JSONObject result;
        if (errorMsgList.isEmpty()) {
            // 当前环境的dataId信息与历史记录一致
            result = UpHelper.successed("dataId信息校验成功！");
        } else {
            // Mismatches from all servers are collected first and reported together, with the list
            // rendered by its default toString inside the message.
            result = UpHelper.failed("dataId信息校验不通过！" + errorMsgList);
        }
        return result;
    }

    /**
     * 获取返回的集群实例，并与历史实例做比对
     * @param currMap 当前环境的集群实例信息
     * @param taskId 任务id
     * @return JSONObject
     */
    public JSONObject checkClusterInfo(Map<String, List<UpServerInfo>> currMap, String taskId) {
        // Runs two checks per server name and gathers their messages into one result: the first
        // compares version maps across the instances of one server, the second compares the set of
        // server IDs with the snapshot. An exception in the first step is printed and swallowed,
        // so the second still runs for that server.
        Map<String, List<UpServerInfo>> hisMap = getHistoryServerInfos();
        List<String> errorMsgList = new ArrayList<>();
        for (String serverName : currMap.keySet()) {
            List<UpServerInfo> serverInfos = currMap.get(serverName);
            if (serverInfos == null) {
                serverInfos = new ArrayList<>();
            }
            try {
                //-------------------【1.校验集群版本信息是否一致】-------------------
                // 当前服务的所有集群环境的versionMap是否一致，为true说明，所有服务的versionMap都相等
                boolean isAllVersionMapEqual = true;
                // A single instance has nothing to compare against, so it counts as consistent.
                if (serverInfos.size() == 1) {
                    // 单实例安装情况，不用做对比，直接返回一致
                    uplogger.info("服务" + serverName + "当前处于单节点，不做集群间的服务版本校验。");
                    isAllVersionMapEqual = true;
                } else {
                    // The first instance's map is the reference; each other map must be fully
                    // equal to it, and one mismatch is enough to mark the group inconsistent.
                    Map<String, String> versionMap = serverInfos.get(0).getVersionMap();
                    for (int i = 1; i < serverInfos.size(); i++) {
                        UpServerInfo usiTmp = serverInfos.get(i);
                        Map<String, String> versionMapTmp = usiTmp.getVersionMap();
                        if (!versionMap.equals(versionMapTmp)) {
                            isAllVersionMapEqual = false;
                        }
                    }
                }

                // 只有集群内版本不一致才做对比，如果版本都一样，没必要遍历
                if (!isAllVersionMapEqual) {
                    // Maps each microservice name to its ip-to-version pairs across the instances
                    // that reported any versions. Instances with an empty map are left out of both
                    // diffMap and clusterNum, and two instances on one IP share a single entry,
                    // with the later one overwriting.
                    Map<String, Map<String, String>> diffMap = new HashMap<>(); // serviceName - 不一致的ip-version
                    int clusterNum = 0;     // 集群中存在版本信息文件的机器数量
                    for (UpServerInfo usi : serverInfos) {
                        Map<String, String> versionMapTmp = usi.getVersionMap();
                        String ip = usi.getMachineInfo().getIp();
                        if (versionMapTmp == null || versionMapTmp.isEmpty()) {
                            continue;
                        }
                        clusterNum++;
                        for (String key : versionMapTmp.keySet()) {
                            String value = versionMapTmp.get(key);
                            if (diffMap.containsKey(key)) {
                                Map<String, String> map = diffMap.get(key);
                                map.put(ip, value);
                            } else {
                                Map<String, String> map = new HashMap<>();
                                map.put(ip, value);
                                diffMap.put(key, map);
                            }
                        }
                    }
                    Iterator<String> iterator = diffMap.keySet().iterator();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        Map<String, String> map = diffMap.get(key);
                        // A microservice is dropped only when every counted instance reports it
                        // with the same version. With clusterNum 3, a service seen as a, a, a is
                        // removed; one seen as a, b, a stays; and one seen as a, a on only two IPs
                        // also stays, because its count of 2 is not 3.
                        if (map.values().stream().distinct().count() == 1 && map.values().size() == clusterNum) {
                            iterator.remove();
                        }
                    }

                    String errorMsgTmp = "";
                    if (!diffMap.isEmpty()) {
                        errorMsgTmp = "服务" + serverName + "集群间版本信息检测不通过，检测到" + diffMap.size()
                                + "个微服务版本不一致，请下载升级日志，查看差异详情";
                        uplogger.info(errorMsgTmp);
                        uplogger.info("服务" + serverName + "集群间版本信息不一致的微服务版本信息：" + JSONObject.toJSONString(diffMap, true));
                    }
                    // 下面对errorMsgList的处理，会根据errorMsgTmp判定是否加入到errorMsgList中
                    //-------------------【校验微服务版本信息 end】-------------------

                    // 存在版本不一致的地方，此时需要判断当前是否有未完成的升级任务，如果有，则跳过本次警告
                    UpTaskMapper upTaskMapper = new UpTaskMapper();
                    // Whether the mismatch becomes an error depends on the tasks recorded after
                    // the last successful one. If any of them is past the package-transfer stage,
                    // every mismatch of this server is excused; if none is, the message is added;
                    // if the query returns no tasks, the message is only logged and not added.
                    List<UpTaskDo> upTaskDoList = upTaskMapper.queryAllTaskAfterLastSuccessTask();
                    if (!Util.isEmpty(upTaskDoList)) {
                        List<String> excludeTaskIds = new ArrayList<>();
                        for (UpTaskDo upTaskDo : upTaskDoList) {
                            // Status.keyOf maps the stored status to the enum, and the comparison
                            // uses the enum's numeric values, so the order of those values decides
                            // which tasks count as in progress.
                            if (Status.keyOf(upTaskDo.getStatus()).getValue() > Status.TRANSFER_PACKAGE.getValue()) {
                                // 状态在传输升级包之后的任务，视为正在升级的任务，跳过本次警告。
                                excludeTaskIds.add(upTaskDo.getTaskId());
                            }
                        }
                        if (!Util.isEmpty(excludeTaskIds)) {
                            uplogger.info("检测到有未完成的升级任务，任务号为：" + excludeTaskIds + "，本次虽然检测到服务"+ serverName+"不一致的微服务版本信息，但不做阻断处理。");
                        } else {
                            // 检查不通过，表明集群之间的版本不一致。
                            if (Util.isNotBlank(errorMsgTmp)) {
                                errorMsgList.add(errorMsgTmp);
                            }
                        }
                    }
                } else {
                    uplogger.info("检测服务" + serverName + "集群信息和微服务版本一致。");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


            // -------------------【校验集群实例信息是否一致】 -------------------
            if (!hisMap.isEmpty()) {
                String errorMsgTmp = "";    // 单个服务的错误信息
                List<UpServerInfo> serverInfosHis = hisMap.get(serverName);
                // 历史记录不存在，则不检测
                if (!Util.isEmpty(serverInfosHis)) {
                    // 历史记录存在，则对比当前环境的集群信息与历史记录是否一致
                    Set<String> serverIdsHis = serverInfosHis.stream().map(UpServerInfo::getServerId).collect(Collectors.toSet());
                    Set<String> serverIdsNow = serverInfos.stream().map(UpServerInfo::getServerId).collect(Collectors.toSet());
                    if (serverIdsHis.equals(serverIdsNow)) {
                        // 当前环境的集群信息与历史记录完全一致
                        uplogger.info("服务" + serverName + "集群形态未发生变动，检查通过。");
                        // continue only ends this server's iteration; nothing else follows it
                        // inside the loop.
                        continue;
                    } else if (serverIdsNow.containsAll(serverIdsHis)) {
                        // 当前环境节点比历史记录中多一些节点，说明是新增节点
                        uplogger.info("服务" + serverName + "集群形态发生变化，新增节点："
                                + serverIdsNow.stream().filter(serverId -> !serverIdsHis.contains(serverId)).collect(Collectors.toList()));
                    } else {
                        // 当前环境缺少历史记录中的部分节点
                        String hisStr = serverInfosHis.stream().map(serverInfo -> serverInfo.getServerId()
                                + "(" + serverInfo.getMachineInfo().getIp() + ")").collect(Collectors.joining(","));
                        String nowStr = serverInfos.stream().map(serverInfo -> serverInfo.getServerId()
                                + "(" + serverInfo.getMachineInfo().getIp() + ")").collect(Collectors.joining(","));
                        errorMsgTmp = "检测到服务" + serverName + "集群形态发生变化,历史记录集群信息为："
                                + hisStr + "，当前环境集群信息为：" + nowStr;
                        errorMsgList.add(errorMsgTmp);
                    }

                }
            }
            // ------------------- 校验集群实例信息 end -------------------
        }

        JSONObject result;
        if (errorMsgList.isEmpty()) {
            // 当前环境的集群信息与历史记录完全一致
            result = UpHelper.successed("集群信息校验成功！");
        } else {
            // Messages are joined with the "、 " separator inside brackets, in the key order of
            // currMap.
            result = UpHelper.failed("集群信息校验不通过！[" + errorMsgList.stream().collect(Collectors.joining("、 ")) + "]");
        }
        return result;
    }

    /**
     * Returns the first listed path whose file name starts with upClusterInfo and ends with .json,
     * in whatever order the directory listing yields, or an empty string when nothing matches.
     */
    public String getLastupClusterInfoHisPath() {
        List<String> files = UpFileUtil.getAllFilePathUnderDirectory(GCONSTUClient.upgradeCenterPath
                + "sqlexecute" + File.separator + "public" + File.separator + "upClusterInfo", false);
        String upClusterInfoHisPath = "";
        // 遍历所有文件，取第一个文件名以 upClusterInfo 开头的 json 文件
        for (String file : files) {
            String fileName = Paths.get(file).getFileName().toString();
            if (fileName.startsWith("upClusterInfo") && fileName.endsWith(".json")) {
                upClusterInfoHisPath = file;
                break;
            }
        }
        return upClusterInfoHisPath;
    }

    /**
     * 解析 upClusterInfo.json，将upClusterInfo.json转换后的map对象返回
     */
    private Map<String, List<UpServerInfo>> getHistoryServerInfos() {
        // Reads the snapshot found by getLastupClusterInfoHisPath into the same
        // server-name-to-instances shape that generateAllE10ServerInfo builds. A missing path or
        // file, blank content, a parse failure or an empty result all land in the catch block,
        // which logs the message and yields an empty map that callers read as no baseline.
        Map<String, List<UpServerInfo>> hisMap = new HashMap<>();
        try {
            UpFileUtil.getAllFilePathUnderDirectory(GCONSTUClient.upgradeCenterPath
                    + "sqlexecute" + File.separator + "public" + File.separator + "upClusterInfo", false);
            String upClusterInfoHisPath = getLastupClusterInfoHisPath();
            if (Util.isBlank(upClusterInfoHisPath) || !new File(upClusterInfoHisPath).exists()) {
                throw new Exception("没有找到历史集群信息文件,本次不做集群信息与历史信息的对比。");
            }
            String jsonStr = UpFileUtil.readJsonFile(new File(upClusterInfoHisPath));
            if (Util.isBlank(jsonStr)) {
                throw new Exception("upCluserInfo.json信息内容为空，无法和历史信息进行对比。");
            }
            // The anonymous TypeReference subclass carries the generic type, so each list holds
            // UpServerInfo objects instead of plain JSON objects.
            hisMap = JSON.parseObject(jsonStr, new TypeReference<Map<String, List<UpServerInfo>>>() {
            });
            if (hisMap == null || hisMap.isEmpty()) {
                throw new Exception("upCluserInfo.json信息内容转换为空，无法和历史信息进行对比。");
            }
        } catch (Exception e) {
            e.printStackTrace();
            uplogger.info(e.getMessage());
            hisMap = new HashMap<>();
        }
        return hisMap;
    }

    /**
     * Writes the collected map as pretty-printed JSON into the upClusterInfo directory and copies
     * it into upClusterInfoHis. The file name joins the current date string and the taskId, so
     * snapshots of different tasks keep distinct names in the history directory. An empty map is
     * refused and no file is touched.
     */
    public static synchronized JSONObject writeUpCluster2Json(Map<String, List<UpServerInfo>> map, String taskId) {
        // 写入文件路径
        FileUtils fu = new FileUtils();
        String upClusterInfoName = "upClusterInfo_" + Util.getCurrentDateString() + "_" + taskId + ".json";
        String upClusterInfoPath = GCONSTUClient.upgradeCenterPath + "sqlexecute" + File.separator
                + "public" + File.separator + "upClusterInfo" + File.separator + upClusterInfoName;
        String upClusterInfoHisPath = GCONSTUClient.upgradeCenterPath + "sqlexecute" + File.separator
                + "public" + File.separator + "upClusterInfoHis" + File.separator + upClusterInfoName;
        try {
            // 当服务信息为空时，表示没有任何服务信息。不写入文件
            if (map.isEmpty()) {
                String msg = "服务总览信息为空，没有找到任何服务信息。写入失败";
                uplogger.info(msg);
                return UpHelper.failed(msg);
            }
            // 删除 upClusterInfo 目录下的旧文件
            UpFileUtil.deleteFileWithForce(Paths.get(upClusterInfoPath).getParent().toString(), true);

            String pretty = JSON.toJSONString(map, true);
            fu.write(new File(upClusterInfoPath), pretty, "UTF-8");
            // 同时复制一份到历史路径
            UpFileUtil.copyFile(new File(upClusterInfoPath), new File(upClusterInfoHisPath));
        } catch (Exception e) {
            e.printStackTrace();
            logger.info(e.getMessage());
            return UpHelper.failed("服务总览信息写入失败：" + upClusterInfoHisPath + e.getMessage());
        }
        return UpHelper.successed("服务总览信息写入成功：" + upClusterInfoHisPath);
    }

    /**
     * Returns microservice-to-version pairs read from the instance's version_*.properties files,
     * keeping one file per microservice, the one with the highest version. For back-end servers it
     * also drops files of microservices outside serviceInclude. Each dropped file name is appended
     * to a hisVersion JSON in its version directory, the file is deleted, and that JSON is copied
     * under versionInfoHisPath. An exception before the final loop yields an empty map.
     */
    private static synchronized Map<String, String> compressAndFillVersionInfo4OneServer(
            Map<String, Object> params) {
        Map<String, String> resultMap = new HashMap<String, String>();
        UpServerInfoManager usim = new UpServerInfoManager();
        try {
            String taskId = (String) params.get("taskId");
            String serverId = (String) params.get("serverId");
            // The trailing comma lets each name be searched as name plus comma, so the last name
            // in the list matches too.
            String serviceInclude = params.get("serviceInclude") + ",";
            UpServerInfo usi = usim.getServerInfosByID(serverId).get(0);
            if (usi == null) {
                return resultMap;
            }
            Map<String, VersionProperties> versionMap = new HashMap<String, VersionProperties>();
            List<String> versionDirList = new ArrayList<>();
            // e10-front keeps one project per subdirectory of its install path, each with its own
            // version directory; folders whose names contain a dot or META-INF, or end in bak in
            // any case, are skipped. Other servers have a single version directory under the
            // install path.
            if (usi.getServerName().equals("e10-front")) {
                File f = new File(usi.getInstallPath());
                if (f.exists() && f.isDirectory()) {
                    File[] files = f.listFiles();
                    for (File file : files) {
                        String filename = file.getName();
                        if (!file.isDirectory() || filename.contains(".") || filename.contains("META-INF")
                                || filename.toLowerCase().endsWith("bak")) {
                            continue;
                        } else {
                            File versionDir = new File(UpFileUtil
                                    .formatLinuxPath(file.getAbsolutePath() + File.separator + "version" + File.separator));
                            if (versionDir.exists() && versionDir.isDirectory()) {
                                versionDirList.add(versionDir.getAbsolutePath());
                            }
                        }
                    }
                }
            } else {
                versionDirList.add(
                        UpFileUtil.formatLinuxPath(usi.getInstallPath() + File.separator + "version"));
            }
            for (String versionDir : versionDirList) {
                // The folder that holds the version directory: the project folder for e10-front,
                // the install folder otherwise. It names the microservice for e10-front and forms
                // part of the archive file name.
                String serverDirName = Paths.get(versionDir).getParent().getFileName().toString();
                if (!new File(versionDir).exists()) {
                    continue;
                }
                File[] versionFileNames = new File(versionDir).listFiles();
                List<String> waitCompressFiles = new ArrayList<String>();
                if (versionFileNames != null && versionFileNames.length > 0) {
                    for (File f : versionFileNames) {
                        String fileName = f.getName();
                        if (f.isFile() && fileName.startsWith("version_") && fileName.endsWith(".properties")) {
                            // 版本数字
                            String version = VersionUtil.pickUpVersionStr(fileName);
                            // 获取微服务名
                            String singleServiceName = null;
                            if (usi.getServerName().equals("e10-front")) { // 如果是前端 项目名作为微服务名
                                singleServiceName = serverDirName;
                            } else { // 如果是后台 去掉文件名 version_ 前缀、.properties 后缀及最后一段 _xxx
                                // For example, version_aa_bb_cc.properties becomes aa_bb_cc once
                                // the prefix and suffix are stripped, and the regex then removes
                                // the last underscore segment, giving aa_bb; a name without an
                                // underscore stays unchanged.
                                singleServiceName = fileName
                                        .substring("version_".length(), fileName.indexOf(".properties"))
                                        .replaceAll("\\_[^_]+$", "");
                            }
                            // serviceInclude不包含singleServiceName时：后端直接移入待压缩文件list；
                            // 前端仅在serviceInclude包含首个前端项目时移入，否则不做清理
                            if (!serviceInclude.contains(singleServiceName + ",")) {
                                // For a microservice outside serviceInclude, back-end files are
                                // always archived. e10-front files are archived only when
                                // serviceInclude contains the key of the first entry returned by
                                // UpTask.projectToFolderMap's iterator; otherwise the file is
                                // logged and still recorded below as a version.
                                if (!usi.getServerName().equals("e10-front")
                                        || serviceInclude.contains((CharSequence) ((Map.Entry) UpTask.projectToFolderMap
                                        .entrySet().iterator().next()).getKey())) {
                                    // 不校验该服务，移入待压缩文件list
                                    waitCompressFiles.add(f.getAbsolutePath());
                                    continue;
                                }
                                uplogger.info("服务" + usi.getMainInfoMsg() + "不包含指定前端，不做清理。");
                            }
                            // 将版本写入map
                            VersionProperties vp_new = new VersionProperties(singleServiceName, version,
                                    f.getAbsolutePath());
                            // Keeps one file per microservice. The older or equal entry goes to
                            // the archive list and the new file replaces it, so with equal
                            // versions the file met later wins; an existing entry with a higher
                            // version stays, and the current file is archived.
                            if (versionMap.containsKey(singleServiceName)) {
                                VersionProperties vp_old = versionMap.get(singleServiceName);
                                if (VersionUtil.compareVersion(vp_old.getVersion(), version) <= 0) {
                                    // 新版本可以大于旧版本，也可以等于旧版本（前后端服务等存在同微服务不同版本信息文件的情况不做处理）
                                    waitCompressFiles.add(vp_old.getFilePath());
                                    versionMap.put(singleServiceName, vp_new);
                                } else {
                                    waitCompressFiles.add(f.getAbsolutePath());
                                }
                            } else {
                                versionMap.put(singleServiceName, vp_new);
                            }
                        }
                    }
                } else {
                    uplogger.info("服务" + usi.getMainInfoMsg()
                            + "没有版本信息文件，跳过。");
                }
                // 压缩版本和删除源文件操作
                if (!waitCompressFiles.isEmpty()) {
                    // The archive name combines the time to the second with the directory name and
                    // taskId, so runs on one directory within the same second append to one file,
                    // one archived file name per line.
                    String timeStr = new SimpleDateFormat("yyyy-MM-dd-HHmmss")
                            .format(Calendar.getInstance().getTime());
                    File versionJsonFile = new File(
                            versionDir + File.separator + "hisVersion_" + timeStr + "_" + serverDirName
                                    + "_" + taskId + ".json");
                    for (String filePath : waitCompressFiles) {
                        File f = new File(filePath);
                        try {
                            // The name is written before the delete, and a write failure skips the
                            // delete for that file, so no file is removed without its name being
                            // recorded.
                            FileUtils.write(versionJsonFile, f.getName() + "\n", "UTF-8", true);
                            if (f.exists()) {
                                f.delete();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            uplogger.info(
                                    "缩版本文件：" + filePath + "失败：" + e.getMessage());
                            continue;
                        }
                    }
                    if (versionJsonFile.exists()) {
                        try {
                            // e10-front archives are copied into a build subfolder of
                            // versionInfoHisPath, the others directly into it.
                            if (usi.getServerName().equals("e10-front")) {
                                UpFileUtil.copyFile(versionJsonFile,
                                        new File(GCONSTUClient.versionInfoHisPath + "build" + File.separator
                                                + versionJsonFile.getName()));
                            } else {
                                UpFileUtil.copyFile(versionJsonFile,
                                        new File(GCONSTUClient.versionInfoHisPath + versionJsonFile.getName()));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            uplogger.info(
                                    "复制版本文件：" + versionJsonFile.getName()
                                            + "到服务目录失败：" + e.getMessage());
                            continue;
                        }
                    }
                }
            }
            // Only the versions are returned; the file paths stay in VersionProperties.
            for (Map.Entry<String, VersionProperties> entry : versionMap.entrySet()) {
                resultMap.put(entry.getKey(), entry.getValue().getVersion());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resultMap;
    }

    /**
     * Holds the chosen version file per microservice while compressAndFillVersionInfo4OneServer
     * searches for the highest version, keeping the path so that a replaced entry can be archived.
     */
    public static class VersionProperties {
        private String singleServiceName;
        private String version;
        private String filePath;

        public VersionProperties(String singleServiceName, String version, String filePath) {
            super();
            this.singleServiceName = singleServiceName;
            this.version = version;
            this.filePath = filePath;
        }

        public String getSingleServiceName() {
            return singleServiceName;
        }

        public void setSingleServiceName(String singleServiceName) {
            this.singleServiceName = singleServiceName;
        }

        public String getVersion() {
            return version;
        }

        public void setVersion(String version) {
            this.version = version;
        }

        public String getFilePath() {
            return filePath;
        }

        public void setFilePath(String filePath) {
            this.filePath = filePath;
        }
    }
}
