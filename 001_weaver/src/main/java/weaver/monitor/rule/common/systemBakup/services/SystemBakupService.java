/*
 * Backs a system-backup feature: it stores and reports the backup switch and rule, checks on the
 * chosen machine that zip is present and that the backup directory can be used, decides whether
 * the current minute is a due run, and measures service sizes to choose which services fit under a
 * configured space cap. Commands run in this process when the target is the master monitor and
 * otherwise go by HTTP to the agent on that machine. diskSpaceCheck works on the ServiceSpaceInfo
 * that calculateServicesSpace builds, which holds per-service sizes and per-class totals. UI
 * results are wrapped by successed and failed as JSON objects carrying a status flag.
 */
package weaver.monitor.rule.common.systemBakup.services;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.date.DateTime;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.text.CharSequenceUtil;
import cn.hutool.core.util.NumberUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.system.SystemUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.model.HttpResponse;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.commondetect.constant.ConfigPath;
import weaver.monitor.rule.common.commondetect.util.SharedUtility;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.systemBakup.entity.SystemBakupProcess;
import weaver.monitor.rule.common.systemBakup.entity.SystemBakupRule;
import weaver.monitor.rule.common.systemBakup.entity.SystemBakupSwtich;
import weaver.monitor.rule.common.systemBakup.entity.SystemRecoveryRecord;
import weaver.monitor.rule.common.systemBakup.mapper.SystemBakupProcessMapper;
import weaver.monitor.rule.common.systemBakup.mapper.SystemBakupRuleMapper;
import weaver.monitor.rule.common.systemBakup.mapper.SystemBakupSwitchMapper;
import weaver.monitor.rule.common.systemBakup.mapper.SystemRecoveryRecordMapper;
import weaver.monitor.rule.common.ui.manage.MergeModuleManager;
import weaver.monitor.rule.common.upgrade.util.UpFileUtil;
import weaver.monitor.rule.common.util.AuthFileManager;
import weaver.monitor.rule.common.util.CommandUtil;
import weaver.monitor.rule.common.util.LoggerUtil;
import weaver.monitor.rule.common.util.RemoteFileUtil;
import weaver.monitor.util.PropUtil;

/**
 * 系统备份服务类
 */
public class SystemBakupService {

    /**
     * Each service instance builds its own mappers; the rule returned by queryRule feeds the
     * submit, config, time, disk-space and server-info methods.
     */
    SystemBakupSwitchMapper systemBakupSwitchMapper = new SystemBakupSwitchMapper();
    SystemBakupRuleMapper systemBakupRuleMapper = new SystemBakupRuleMapper();
    SystemBakupProcessMapper systemBakupProcessMapper = new SystemBakupProcessMapper();
    /**
     * Registry obtained with ActionType.UPGRADE; it supplies the service list for space
     * calculation and the first-entry type lookups in the name-based classifiers, while
     * getSystemBakupServerNames asks for the OTHER instance instead.
     */
    ServerInfoManager serverInfoManager = ServerInfoManager.getInstance(ActionType.UPGRADE);

    /**
     * 返回错误信息到页面上
     */
    public synchronized static JSONObject failed(Object data) {
        // String payloads are passed through HttpResponse.gjhStringBuilder before storing; other
        // payloads are handed to HttpResponse.getResponseGjh, whose return value is dropped, and
        // then stored as given. An exception during wrapping is only printed, so the object still
        // gets status 0 but may lack the data key.
        JSONObject resObj = new JSONObject();
        try {
            if (data instanceof String) {
                resObj.put("data", HttpResponse.gjhStringBuilder((String) data));
            } else {
                HttpResponse.getResponseGjh(data);
                resObj.put("data", data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        resObj.put("status", 0);
        return resObj;
    }

    /**
     * Same string and non-string handling as failed, but with status 1; an exception while
     * wrapping still yields a status-1 object.
     */
    public synchronized static JSONObject successed(Object data) {
        JSONObject resObj = new JSONObject();
        try {
            if (data instanceof String) {
                resObj.put("data", HttpResponse.gjhStringBuilder((String) data));
            } else {
                HttpResponse.getResponseGjh(data);
                resObj.put("data", data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        resObj.put("status", 1);
        return resObj;
    }

    /**
     * 提供查询系统备份开关状态的服务
     *
     * @return
     */
    public JSONObject getSystemBakupSwitchStatus() {
        // The stored status is returned as is; an empty or null status maps to the string "0", so
        // the response carries a status key whenever querySwitch returns a switch.
        JSONObject object = new JSONObject();
        SystemBakupSwtich systemBakupSwtich = systemBakupSwitchMapper.querySwitch();
        String status = systemBakupSwtich.getStatus();
        if (StrUtil.isEmpty(status)) {
            // 默认开关关闭
            object.put("status", "0");
            return object;
        }
        object.put("status", status);
        return object;
    }


    /**
     * 设置备份开关状态
     */
    public JSONObject setSystemBackupStatus(Map<String, Object> requestBody) {
        // Only the exact lowercase values start and stop change the switch; a missing, empty or
        // differently spelled type falls through to the failure response without touching storage.
        String type = (String) requestBody.get("type");
        if (CharSequenceUtil.isNotEmpty(type)) {
            if ("start".equals(type)) {
                systemBakupSwitchMapper.enableBak();
                return successed("开启系统备份成功");
            } else if ("stop".equals(type)) {
                systemBakupSwitchMapper.closeBak();
                return successed("关闭系统备份成功");
            }
        }
        return failed("设置开关状态失败,入参异常");
    }

    /**
     * 查询启用的机器信息
     * @return
     */
    public Object getSystemBakupMachineMsg() {
        // Only machines the manager reports as enabled are listed, one object each with name, IP
        // and id, in the order the manager returns them.
        JSONArray array = new JSONArray();
        MachineInfoManager machineInfoManager = MachineInfoManager.getInstance();
        List<MachineInfo> machineInfo = machineInfoManager.getEnableMachineInfo();
        for (MachineInfo info : machineInfo) {
            JSONObject obj = new JSONObject();
            obj.put("machineName", info.getMachineName());
            obj.put("ip", info.getIp());
            obj.put("machine_id",info.getId());
            array.add(obj);
        }
        return array;
    }

    /**
     * 获取E10_MICRO类型的备份服务名称
     * @return
     */
    public JSONObject getSystemBakupServerNames(){
        // Names are collected into a set, so a service registered on several machines appears
        // once. When the registry returns nothing, the object comes back with no serverNames key
        // at all rather than an empty list.
        List<ServerInfo> infoList=ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();
        JSONObject object=new JSONObject();
        Set<String> serverNameSet=new HashSet<>();
        if(CollUtil.isNotEmpty(infoList)){
            // 过滤E10_MICRO的服务
            for(ServerInfo info:infoList){
                // Exact, case-sensitive match on the type E10_MICRO; other service types are left
                // out.
                if(info.getServertype().equals("E10_MICRO")){
                    serverNameSet.add(info.getServerName());
                }
            }
            object.put("serverNames",serverNameSet);
        }
        return object;
    }

    /**
     * 提交系统备份的详细信息
     * @param requestBody
     * @return
     */
    public JSONObject submitSystemBakup(Map<String, Object> requestBody) {
        // 从请求体中获取请求参数
        String bakTime = getStringValue(requestBody, "bakTime");
        // Checks run in a fixed order and the first failure returns at once: required fields, the
        // cap format, the machine lookup, the zip check, then the backup directory; nothing is
        // written until all of them pass. serverNames and maxOccupiedSpace are optional. The
        // request key is backupCycle while the saved field is bakupCycle.
        String serverNames = getStringValue(requestBody, "serverNames");
        String ip = getStringValue(requestBody, "ip");
        String bakupPath = getStringValue(requestBody, "bakupPath");
        String bakupCycle = getStringValue(requestBody, "backupCycle");
        String maxOccupiedSpace = getStringValue(requestBody, "maxOccupiedSpace");

        // 检查必填参数是否为空
        if (!StrUtil.isAllNotBlank(bakTime, ip, bakupPath, bakupCycle)) {
            return failed("提交失败,请求参数不能为空（备份时间、备份路径、备份周期、备份服务器）");
        }
        // The cap must be a whole number when present: "120" passes, while "12.5" or "abc" is
        // rejected. An empty value skips this check and also leaves the stored cap setting
        // untouched further down.
        if (StrUtil.isNotEmpty(maxOccupiedSpace) && !NumberUtil.isLong(maxOccupiedSpace)) {
            return failed("提交失败,最大占用空间必须为整数");
        }

        // 查询机器信息
        MachineInfoManager machineInfoManager = MachineInfoManager.getInstance();
        // The lookup is by IP; a missing machine and a lookup exception both end the submission.
        // The machine found here is the one the directory check runs on, and its id is saved in
        // the rule.
        MachineInfo machineInfo = null;
        try {
            machineInfo = machineInfoManager.getMachineInfoByIp(ip);
            if (machineInfo == null) {
                return failed("提交失败,未找到指定IP的机器信息");
            }
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "查询机器信息失败, IP: {}", ip);
            return failed("提交失败,查询机器信息时发生异常");
        }

        // 检查zip命令是否安装
        if (SystemUtil.getOsInfo().isLinux()) {
            // The OS test reads the system this service runs on, not the target machine. On Linux
            // every enabled machine, not only the chosen backup machine, must pass the zip check,
            // and all failures are gathered into one newline-joined message so each failing IP is
            // listed.
            try {
                List<MachineInfo> machineInfos = machineInfoManager.getEnableMachineInfo();
                if (machineInfos == null || machineInfos.isEmpty()) {
                    return failed("提交失败,未找到可用的机器信息");
                }
                List<String> errorMessages = new ArrayList<>();
                for (MachineInfo info : machineInfos) {
                    try {
                        // An exception for one machine, such as an unreachable agent, is recorded
                        // as that machine's failure instead of stopping the loop over the others.
                        if (!checkZipInstalled(info)) {
                            errorMessages.add(String.format("%s 服务器未安装 zip 或 unzip 命令，无法进行备份", info.getIp()));
                        }
                    } catch (Exception e) {
                        LoggerUtil.writeErrorLog(e, "检查机器{}的zip命令时发生错误", info.getIp());
                        errorMessages.add(String.format("%s 服务器检查失败，请联系管理员", info.getIp()));
                    }
                }
                if (!errorMessages.isEmpty()) {
                    return failed(String.join("\n", errorMessages));
                }
            } catch (Exception e) {
                LoggerUtil.writeErrorLog(e, "检查zip依赖时发生异常");
                return failed("提交失败,检查系统依赖时发生异常");
            }
        }

        // 检查备份路径是否合法
        SystemBakupRule currentRule = null;
        try {
            currentRule = systemBakupRuleMapper.queryRule();
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "查询当前备份规则失败");
            return failed("提交失败,查询当前备份配置时发生异常");
        }

        // A null rule or one with no path marks first-time setup; currentBakupPath then becomes
        // empty, which never equals the submitted path because blank paths were rejected above.
        boolean isFirstTime = currentRule == null || StrUtil.isEmpty(currentRule.getBakupPath());
        String currentBakupPath = isFirstTime ? "" : currentRule.getBakupPath();

        boolean isBackupDirAvailable = false;
        try {
            // The directory rules live in checkBackupDirAvailable: a missing directory is
            // accepted, and an existing one must be empty unless it is the path already saved.
            isBackupDirAvailable = checkBackupDirAvailable(machineInfo, bakupPath, isFirstTime, currentBakupPath);
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "检查备份目录可用性时发生异常, 路径: {}", bakupPath);
            return failed("提交失败,检查备份目录时发生异常");
        }
        if (!isBackupDirAvailable) {
            // The message depends on whether the saved path was resubmitted: for the saved path
            // the text points at space, for a new or first-time path it points at the directory
            // not being empty.
            if (!isFirstTime && Objects.equals(bakupPath, currentBakupPath)) {
                return failed("提交失败,指定的备份目录不可用或空间不足,请选择一个有足够空间的目录作为备份专用目录");
            } else {
                return failed("提交失败,指定的备份目录不为空或不可用,请选择一个空目录作为备份专用目录");
            }
        }

        try {
            // 保存备份配置
            SystemBakupRule systemBakupRule = SystemBakupRule.builder()
                    .bakupTime(bakTime)
                    .ip(ip)
                    .machineId(machineInfo.getId())
                    .bakupCycle(bakupCycle)
                    .bakupPath(bakupPath)
                    .serverNames(serverNames)
                    .build();

            // insertTable runs before the cap is written, so an exception while writing the
            // setting is reported as a failed save after insertTable has already returned.
            systemBakupRuleMapper.insertTable(systemBakupRule);

            // 如果指定了最大占用空间，也保存
            if (StrUtil.isNotEmpty(maxOccupiedSpace)) {
                Map<String, String> map = new HashMap<>();
                map.put("maxOccupiedSpace", maxOccupiedSpace);
                // The cap lives in the ECOLOGY_BACKUP_PATH settings rather than the rule, and
                // getSystemBakupConfig, diskSpaceCheck and getSystemBakupServerInfo read it from
                // there with 80 as the default.
                PropUtil.putSafeProperties(ConfigPath.ECOLOGY_BACKUP_PATH, map);
            }

            LoggerUtil.writeInfoLog("备份配置提交成功, IP: {}, 路径: {}", ip, bakupPath);
            return successed("提交备份设置成功");

        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "保存备份配置失败, IP: {}, 路径: {}", ip, bakupPath);
            return failed("提交失败,保存备份配置时发生异常,请稍后重试");
        }
    }

    /**
     * 从Map中安全地获取字符串值
     */
    private String getStringValue(Map<String, Object> map, String key) {
        // Any value is converted with String.valueOf; a missing key and the literal text "null"
        // both become null. For example the number 7 becomes "7" and the string "null" becomes
        // null.
        Object value = map.get(key);
        if (value == null) {
            return null;
        }
        String strValue = String.valueOf(value);
        return "null".equals(strValue) ? null : strValue;
    }

    /**
     * 检查zip命令是否安装
     */
    private boolean checkZipInstalled(MachineInfo machineInfo) {
        // 尝试多个zip命令
        String[] commands = {
                "which zip",                    // 检查zip命令位置
                "zip --version",               // 检查zip版本
                "command -v zip",              // POSIX标准方式检查zip
                "type zip"                     // 检查zip类型
        };

        // Commands are tried in order; the first whose output has at least one line, with a first
        // line lacking "not found" in any case, counts as installed. A command with no output
        // moves on to the next, but an exception from one command, such as a failed agent call,
        // reaches the caller instead.
        for (String cmd : commands) {
            List<String> lines = executeCommandOnMachine(machineInfo, cmd);
            if (CollUtil.isNotEmpty(lines) && !lines.get(0).toLowerCase().contains("not found")) {
                return true;
            }
        }
        return false;
    }

    /**
     * 在机器上执行命令
     */
    private List<String> executeCommandOnMachine(MachineInfo machineInfo, String cmd) {
        // For the master monitor the command runs in this process; otherwise it is posted to the
        // execSystemCommand endpoint of the agent at the machine's IP and the output lines come
        // back in the response's data array. A blank response throws, and the callers in this
        // class catch that and turn it into a failure result.
        boolean isMaster = MachineInfoManager.getInstance().isMasterMonitor(machineInfo.getId());
        if (isMaster) {
            return CommandUtil.execSystemCommand(cmd, true);
        }
        String ip = machineInfo.getIp();
        Map<String, Object> params = new HashMap<>();
        params.put("command", cmd);
        String resp = HttpClient.doPostSecurity("execSystemCommand", "e-monitor-robot-server", ip, params, 889032704, 889032704);
        if (StringUtils.isBlank(resp)) {
            throw new RuntimeException(ip + "代理连通异常");
        }
        JSONObject result = JSON.parseObject(resp);
        return result.getJSONArray("data").toJavaList(String.class);
    }

    /**
     * 提供查询系统备份配置的服务
     *
     * @return
     */
    public JSONObject getSystemBakupConfig() {
        // Returns the saved rule fields under the UI's key names, plus the last backup time and
        // the cap read from settings; lastBackupTime is an empty string when none has been
        // recorded.
        JSONObject object = new JSONObject();
        SystemBakupRule systemBakupRule = systemBakupRuleMapper.queryRule();
        object.put("bakTime", systemBakupRule.getBakupTime());
        object.put("serverNames", systemBakupRule.getServerNames());
        object.put("machine_id", systemBakupRule.getMachineId());
        object.put("backupCycle", systemBakupRule.getBakupCycle());
        object.put("ip", systemBakupRule.getIp());
        object.put("bakupPath", systemBakupRule.getBakupPath());
        String lastBackupTime = StrUtil.emptyToDefault(SharedUtility.getSetting(ConfigPath.ECOLOGY_BACKUP_PATH, "lastBackupTime"), "");
        // An unset maxOccupiedSpace is shown as 80 here, the same default the space checks in
        // this class use.
        String maxOccupiedSpace = StrUtil.emptyToDefault(SharedUtility.getSetting(ConfigPath.ECOLOGY_BACKUP_PATH, "maxOccupiedSpace"), "80");
        object.put("maxOccupiedSpace", maxOccupiedSpace);
        object.put("lastBackupTime", lastBackupTime);
        return object;
    }


    /**
     * 获取系统备份进度
     *
     * @param requestBody
     * @return
     */
    public JSONObject getSystemBakupProgress(Map<String, Object> requestBody) {

        // Paging values arrive as strings and are parsed directly, so a missing or non-numeric
        // currentPage or pageSize throws; the mapper returns the page rows under data and the
        // overall count under totalSize, which becomes total.
        JSONArray array = new JSONArray();
        JSONObject obj = new JSONObject();
        Integer currentPage = Integer.valueOf((String) requestBody.get("currentPage"));
        Integer pageSize = Integer.valueOf((String) requestBody.get("pageSize"));

        Map<String, Object> map = systemBakupProcessMapper.queryRule(currentPage, pageSize);
        List<SystemBakupProcess> systemBakupProcessList = (List<SystemBakupProcess>) map.get("data");
        for (SystemBakupProcess bakupProcess : systemBakupProcessList) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("taskId", bakupProcess.getTaskId());
            jsonObject.put("start_time", bakupProcess.getStartTime());
            jsonObject.put("status", bakupProcess.getStatus());
            jsonObject.put("end_time", bakupProcess.getEndTime());
            // The stored fileName is exposed to the UI under the key packageName.
            jsonObject.put("packageName", bakupProcess.getFileName());
            jsonObject.put("process", bakupProcess.getProcess());
            array.add(jsonObject);
        }
        obj.put("total", map.get("totalSize"));
        obj.put("data", array);
        return obj;
    }


    /**
     * 时间检查
     * 判断当前时间是否到达了设置的备份时间、备份周期
     * 以便决定是否开启系统备份任务
     *
     * @return
     */
    public boolean timeCheck() {
        // A run is due only when this is called during the exact configured minute; a call one
        // minute late returns false. bakTime must be in HH:mm form, and backupCycle must parse as
        // a whole number of days once the minute matches.
        SystemBakupRule systemBakupRule = systemBakupRuleMapper.queryRule();
        String backupTime = systemBakupRule.getBakupTime();
        String backupCycleStr = systemBakupRule.getBakupCycle();

        // 获取当前时间
        DateTime nowTime = DateUtil.date();
        // 获取钟点，true为采用24小时制，默认为false
        int nowHour = DateUtil.hour(nowTime, true);
        // 获取分钟
        int nowMinute = DateUtil.minute(nowTime);

        DateTime backuTime = DateUtil.parse(backupTime, "HH:mm");
        // 获取钟点，true为采用24小时制，默认为false
        int backupHour = DateUtil.hour(backuTime, true);
        // 获取分钟
        int backupMinute = DateUtil.minute(backuTime);

        if (nowHour == backupHour && nowMinute == backupMinute) {
            //这里说明当前时间到达了备份时间
            //然后再判断备份的时间是否已经达到了周期
            long backupCycle = Long.parseLong(backupCycleStr);
            //从配置文件中获取上次备份的时间
            String lastBackupTime = StrUtil.emptyToDefault(SharedUtility.getSetting(ConfigPath.ECOLOGY_BACKUP_PATH, "lastBackupTime"), "");
            //非首次备份
            if (StrUtil.isNotEmpty(lastBackupTime)) {
                //检测时间是否到达备份周期
                DateTime lastTime = DateUtil.parseDate(lastBackupTime);
                //获取相差的天数，取绝对值
                long diff = DateUtil.betweenDay(lastTime, nowTime, true);
                // With reset set to true, betweenDay drops the time of day, so whole calendar days
                // are counted. Example: cycle "7" with lastBackupTime five days back gives 5 >= 7,
                // false; seven or more days back gives true.
                return diff >= backupCycle;
            }
            // No recorded lastBackupTime means a first run, which is due at the configured minute
            // regardless of the cycle.
            return true;
        }
        return false;
    }

    /**
     * 磁盘空间检查
     *
     * @return
     */
    public List<ServerInfo> diskSpaceCheck(ServiceSpaceInfo spaceInfo) {
        // Chooses what fits under the cap by falling back in three tiers: every service, then
        // combined plus micro services, then combined services only. It returns an empty list when
        // even the last tier does not fit or when the backup directory cannot be created. Sizes
        // are the KB figures from calculateServicesSpace.
        LoggerUtil.writeInfoLog("开始执行磁盘空间检查...");
        long needBackUpSize = spaceInfo.getTotalNeedBackupSpace();
        long sumCombinedDiskSpace = spaceInfo.getCombinedServicesSpace();
        long sumMicroDiskSpace = spaceInfo.getMicroServicesSpace();
        List<ServerInfo> allServicesAwaitingBackup = spaceInfo.getAllServices();

        // 获取备份配置信息
        SystemBakupRule systemBakupRule = systemBakupRuleMapper.queryRule();
        // The backup machine id, path and IP all come from the saved rule.
        String machineId = systemBakupRule.getMachineId();
        String bakupPath = systemBakupRule.getBakupPath();
        String ip = systemBakupRule.getIp();

        LoggerUtil.writeInfoLog(String.format("备份配置信息 - IP: %s, 路径: %s", ip, bakupPath));

        try {
            // 确保备份目录存在
            RemoteFileUtil.createDir(machineId, bakupPath);
            LoggerUtil.writeInfoLog("成功创建备份目录: " + bakupPath);
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "创建备份目录失败");
            // Failure to create the directory abandons this run with an empty list, the same
            // result as having no room.
            return Collections.emptyList();
        }

        // 获取配置的最大占用空间（单位：GB）
        String maxOccupiedSpace = StrUtil.emptyToDefault(SharedUtility.getSetting(ConfigPath.ECOLOGY_BACKUP_PATH, "maxOccupiedSpace"), "80");
        // The size reported for the backup path is divided by 1024 before it is compared with the
        // KB cap below.
        long usedSpace = RemoteFileUtil.getFileSizeByIp(ip, bakupPath) / 1024;
        // 单位 GB 转成 KB
        long maxOccupiedSpaceSize = Long.parseLong(maxOccupiedSpace) * 1024 * 1024;
        // Free room is the cap minus what the backup path already holds, floored at zero. Example:
        // the default cap 80 gives 80*1024*1024 = 83,886,080 KB; with 10,240 KB already used,
        // freeDiskSpace is 83,875,840 KB.
        long freeDiskSpace = maxOccupiedSpaceSize - usedSpace < 0 ? 0L : maxOccupiedSpaceSize - usedSpace;

        LoggerUtil.writeInfoLog(String.format("磁盘空间情况 - 最大允许占用: %.2f MB, 已使用: %.2f MB, 剩余可用: %.2f MB",
                maxOccupiedSpaceSize / 1024.0,
                usedSpace / 1024.0,
                freeDiskSpace / 1024.0));

        // 空间不足，开始降级备份策略
        if (needBackUpSize > freeDiskSpace) {
            LoggerUtil.writeInfoLog(String.format("剩余磁盘空间不足以备份所有服务(需要: %.2f MB, 可用: %.2f MB)，开始降级备份策略",
                    needBackUpSize / 1024.0,
                    freeDiskSpace / 1024.0));

            // 但可以备份组合服务和微服务,降级备份
            needBackUpSize = sumMicroDiskSpace + sumCombinedDiskSpace;
            // The second tier drops around services: the need becomes the combined plus micro
            // totals, for example 40,000 + 30,000 = 70,000 KB, checked against the same free room.
            if (needBackUpSize > freeDiskSpace) {
                LoggerUtil.writeInfoLog(String.format("剩余空间不足以备份组合服务和微服务(需要: %.2f MB, 可用: %.2f MB)，继续降级",
                        needBackUpSize / 1024.0,
                        freeDiskSpace / 1024.0));

                // 只能备份组合服务,再次降级
                needBackUpSize = sumCombinedDiskSpace;
                // The last tier keeps only combined services; if even they exceed the free room
                // the run is skipped with an empty list.
                if (needBackUpSize > freeDiskSpace) {
                    LoggerUtil.writeInfoLog(String.format("剩余空间不足以备份组合服务(需要: %.2f MB, 可用: %.2f MB)，放弃本次备份",
                            needBackUpSize / 1024.0,
                            freeDiskSpace / 1024.0));

                    return Collections.emptyList();
                } else {
                    // 备份组合服务
                    List<ServerInfo> result = allServicesAwaitingBackup.stream()
                            .filter(this::isCombinedService)
                            .collect(Collectors.toList());
                    // This filter resolves to the ServerInfo overload of isCombinedService, which
                    // also requires type E10_MICRO, whereas combinedServicesSpace was summed with
                    // the name-only overload.
                    LoggerUtil.writeInfoLog("最终决定仅备份组合服务，数量: " + result.size());
                    return result;
                }
            } else {
                // 备份组合+微服务
                List<ServerInfo> result = allServicesAwaitingBackup.stream().filter(
                                s -> isCombinedService(s.getServerName()) || isMicroService(s.getServerName())
                        ).
                        collect(Collectors.toList());
                // This tier classifies by name: combined means MergeModuleManager lists modules
                // for the name, and micro means the first registry entry is not around_server and
                // the name has no merge modules.
                LoggerUtil.writeInfoLog("最终决定备份组合服务和微服务，数量: " + result.size());
                return result;
            }
        }

        // 空间充足，备份所有服务
        LoggerUtil.writeInfoLog("空间充足，将备份所有服务，数量: " + allServicesAwaitingBackup.size());
        // When everything fits, the deduplicated list from calculateServicesSpace is returned as
        // is, around services included; after a failed calculation that list is empty, so nothing
        // is backed up.
        return allServicesAwaitingBackup;
    }

    /**
     * Classification uses the first registry entry for the name, so the registry must return at
     * least one entry or get(0) throws.
     */
    private boolean isAroundService(String serverName) {
        List<ServerInfo> serverInfos = serverInfoManager.getServerInfosByServerName(serverName);
        return isAroundService(serverInfos.get(0));
    }

    private boolean isCombinedService(String serverName) {
        // Name-only test: a service counts as combined whenever MergeModuleManager returns any
        // module for its name, whatever its server type.
        return !CollUtil.isEmpty(MergeModuleManager.getInstance().queryByServiceName(serverName));
    }

    private boolean isMicroService(String serverName) {
        List<ServerInfo> serverInfos = serverInfoManager.getServerInfosByServerName(serverName);
        // Micro means neither around_server by the first registry entry nor listed by
        // MergeModuleManager, so a name counted as micro is counted as neither around nor
        // combined.
        return !serverInfos.get(0).getServertype().equals("around_server") && CollUtil.isEmpty(MergeModuleManager.getInstance().queryByServiceName(serverName));
    }


    /**
     * 是否为周边服务判断
     */
    private boolean isAroundService(ServerInfo serverInfo) {
        // Exact, case-sensitive match on the type string around_server.
        return serverInfo.getServertype().equals("around_server");
    }

    /**
     * 是否为组合服务判断
     */
    private boolean isCombinedService(ServerInfo serverInfo) {
        // Stricter than the name-only overload: the type must be E10_MICRO and MergeModuleManager
        // must list modules for the service name.
        return serverInfo.getServertype().equals("E10_MICRO") && !CollUtil.isEmpty(MergeModuleManager.getInstance().queryByServiceName(serverInfo.getServerName()));
    }

    /**
     * 基于指定字段进行去重
     *
     * @param keyExtractor
     * @param <T>
     * @return
     */
    private static <T> Predicate<T> distinctByKey(Function<? super T, ?> keyExtractor) {
        // The seen set is captured by the returned predicate, so one predicate serves one stream
        // pass. The first element seen for each key passes and later ones with the same key are
        // rejected; the concurrent set lets it work in parallel streams too.
        Set<Object> seen = ConcurrentHashMap.newKeySet();
        return t -> seen.add(keyExtractor.apply(t));
    }

    /**
     * 获取服务占用空间
     *
     * @param serverInfo
     * @return
     */
    public long getServiceOccupiedSpace(ServerInfo serverInfo) {
        // The local path returns KB, as a du block count or a byte sum divided by 1024, and the
        // remote path returns the agent's occupiedSpace field as given. An unreachable agent or a
        // status of 0 yields 0, so that service adds nothing to the totals instead of failing the
        // calculation.
        String path = UpFileUtil.formatLinuxPath(serverInfo.getServerDir());
        String ip = serverInfo.getMachineInfo().getIp();
        String machineId = serverInfo.getMachineInfo().getId();
        boolean isMasterMonitor = MachineInfoManager.getInstance().isMasterMonitor(machineId);
        if (isMasterMonitor) {
            return getLocalServiceOccupiedSpace(path);
        }
        // 代理调用监控端的接口
        Map<String, Object> params = new HashMap<>();
        params.put("path", path);
        // The request goes to the getOccupiedSpace endpoint of the e-monitor-robot-upgrade agent
        // at the service's machine IP, sending the Linux-formatted service directory.
        String resp = HttpClient.doPostSecurity("getOccupiedSpace", "e-monitor-robot-upgrade", ip, params, 889032704, 24 * 60 * 60 * 1000);
        if (StringUtils.isBlank(resp)) {
            LoggerUtil.writeErrorLog(new RuntimeException(ip + "代理连通异常"), "获取服务占用空间失败");
            return 0;
        }
        JSONObject result = JSON.parseObject(resp);
        String status = String.valueOf(result.get("status"));
        if ("0".equals(status)) {
            LoggerUtil.writeInfoLog("获取服务占用空间失败，原因: " + result.getString("message"));
            return 0;
        }
        // fastjson's getLongValue yields 0 when occupiedSpace is missing from the response.
        return result.getLongValue("occupiedSpace");
    }

    /**
     * 本地获取服务占用
     *
     * @param path
     * @return
     */
    private long getLocalServiceOccupiedSpace(String path) {
        // The Windows branch sums file lengths in bytes through PowerShell and divides by 1024;
        // the Linux branch uses du -s, whose default output is in 1 KB blocks. du's excludes skip
        // matching directories and everything under them, while the PowerShell filter drops items
        // whose full path ends in one of those names.
        boolean isWindows = SystemUtil.getOsInfo().isWindows();

        try {
            String cmd;
            if (isWindows) {
                // Errors inside the script print 0, and an empty directory leaves Sum null which
                // also prints 0, so script-level failures surface as size 0 instead of missing
                // output.
                cmd = "powershell -NoProfile -ExecutionPolicy Bypass -Command \"& {$ErrorActionPreference = 'Stop';"
                        + "try {"
                        + "    $size = Get-ChildItem -Path '" + path + "' -Recurse -Force -ErrorAction Stop "
                        + "    | Where-Object { $_.FullName -notmatch '(log|logs|versionupgrade|commondb|sqlupgrade|data|languagepack)$' } "
                        + "    | Measure-Object -Property Length -Sum "
                        + "    | Select-Object -ExpandProperty Sum;"
                        + "    if ($size -eq $null) { Write-Output 0 } else { Write-Output $size }"
                        + "} catch {"
                        + "    Write-Output 0;"
                        + "    Write-Error $_.Exception.Message"
                        + "}}\"";
            } else {
                cmd = "du -s --exclude=log --exclude=logs --exclude=versionupgrade --exclude=commondb --exclude=sqlupgrade --exclude=data --exclude=languagepack " + path;
            }
            LoggerUtil.writeInfoLog("执行获取服务占用空间命令: " + cmd);
            List<String> lines = CommandUtil.execSystemCommand(cmd, true);
            // 处理输出结果
            if (CollUtil.isEmpty(lines)) {
                LoggerUtil.writeInfoLog("命令执行结果为空，返回0");
                return 0L;
            }
            // Only the first output line is parsed. Example: du prints "123456\t/opt/app", which
            // splits to 123456 KB; on Windows "2097152" bytes becomes 2048 KB. A parse or command
            // failure returns 0.
            String result = lines.get(0).trim();
            LoggerUtil.writeInfoLog("命令执行结果: " + result);

            if (isWindows) {
                try {
                    return Long.parseLong(result) / 1024;
                } catch (NumberFormatException e) {
                    LoggerUtil.writeErrorLog(e, "Windows下解析文件大小失败: " + result);
                    return 0;
                }
            } else {
                try {
                    String[] split = result.split("\\s+");
                    return Long.parseLong(split[0]);
                } catch (Exception e) {
                    LoggerUtil.writeErrorLog(e, "Linux下解析文件大小失败: " + result);
                    return 0;
                }
            }
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "获取服务占用空间失败");
            return 0;
        }
    }

    /**
     * 将参数包装为shell单引号字符串
     */
    private static String shellQuote(String value) {
        // Wraps the value in single quotes and replaces each embedded single quote with
        // close-quote, a double-quoted quote, and reopen. Example: ab'c becomes 'ab'"'"'c', which
        // the shell reads back as ab'c.
        return "'" + value.replace("'", "'\"'\"'") + "'";
    }

    /**
     * 转义PowerShell单引号字符串内容（Windows路径中不允许双引号）
     */
    private static String powershellEscape(String value) {
        // Drops every double quote and doubles each single quote, the escape used inside
        // PowerShell single-quoted strings. Example: C:\bak'1 becomes C:\bak''1.
        return value.replace("\"", "").replace("'", "''");
    }

    /**
     * Returns true when the directory does not exist, or exists and either is the saved path or is
     * empty; false only when a first-time or changed path exists with content. Commands are built
     * for the OS this service runs on and executed on the target machine through
     * executeCommandOnMachine.
     */
    private boolean checkBackupDirAvailable(MachineInfo machineInfo, String bakupPath, boolean isFirstTime, String currentBakupPath) {
        String checkExistCmd;
        String checkEmptyCmd;

        if (SystemUtil.getOsInfo().isWindows()) {
            String escapedPath = powershellEscape(bakupPath);
            checkExistCmd = String.format(
                    "powershell -Command \"if (Test-Path '%s') { Write-Output 'Exists' } else { Write-Output 'Not Exists' }\"",
                    escapedPath);

            checkEmptyCmd = String.format(
                    "powershell -Command \"if ((Get-ChildItem -Path '%s' -Force | Measure-Object).Count -eq 0) { Write-Output 'Empty' } else { Write-Output 'Not Empty' }\"",
                    escapedPath);

            // 剩余空间命令，结果未使用
            String.format(
                    "powershell -Command \"(Get-PSDrive -Name (Split-Path -Qualifier '%s')).Free\"",
                    bakupPath);
        } else {
            String quotedPath = shellQuote(bakupPath);
            // 检查目录是否存在
            checkExistCmd = String.format(
                    "[ -d %s ] && echo 'Exists' || echo 'Not Exists'",
                    quotedPath);

            // 检查目录是否为空
            checkEmptyCmd = String.format(
                    "[ \"$(ls -A %s)\" ] && echo \"Not Empty\" || echo \"Empty\"",
                    quotedPath);
            // 获取剩余空间（单位KB），结果未使用
            String.format(
                    "df -k \"%s\" | awk 'NR==2 {print $4}'",
                    bakupPath);
        }

        // 1. 执行存在性检查
        List<String> existResult = executeCommandOnMachine(machineInfo, checkExistCmd);
        // 目录不存在，直接可以使用
        if (!existResult.isEmpty() && "Not Exists".equalsIgnoreCase(existResult.get(0).trim())) {
            // A missing directory is accepted since diskSpaceCheck creates it before a run; empty
            // or unexpected output is not treated as missing and falls through to the emptiness
            // check.
            return true;
        }

        // 2. 检查目录是否为空（仅在首次备份或路径变更时检查）
        if (isFirstTime || !bakupPath.equals(currentBakupPath)) {
            // Resubmitting the saved path skips this check, so a directory already holding earlier
            // backups stays acceptable. Only an explicit Not Empty answer rejects; no output
            // passes.
            List<String> emptyResult = executeCommandOnMachine(machineInfo, checkEmptyCmd);
            // 目录不为空则不可使用
            if (!emptyResult.isEmpty() && "Not Empty".equalsIgnoreCase(emptyResult.get(0).trim())) {
                return false;
            }
        }
        return true;
    }

    /**
     * 计算各类服务占用空间
     *
     * @return
     */
    public ServiceSpaceInfo calculateServicesSpace() {
        // Builds the input diskSpaceCheck consumes: services are deduplicated by name, each size
        // is fetched in parallel, and sizes are summed per class. Any exception yields an all-zero
        // info with an empty service list instead of propagating.
        try {
            // 从服务实例管理器获取所有服务
            List<ServerInfo> allServerInfos = serverInfoManager.getAllServerInfos();
            LoggerUtil.writeInfoLog("获取到所有服务数量: " + allServerInfos.size());
            // 去重
            List<ServerInfo> allServicesAwaitingBackup = allServerInfos.stream().filter(distinctByKey(ServerInfo::getServerName)).collect(Collectors.toList());
            LoggerUtil.writeInfoLog("去重后待备份服务数量: " + allServicesAwaitingBackup.size());
            // 收集每个服务的占用空间，记录详细日志
            Map<String, Long> spaceOccupation = allServicesAwaitingBackup.parallelStream().collect(Collectors.toMap(ServerInfo::getServerName, serverInfo -> {
                long space = getServiceOccupiedSpace(serverInfo);
                LoggerUtil.writeInfoLog(String.format("服务[%s]占用空间: %.2f MB", serverInfo.getServerName(), space / 1024.0));
                return space;
            }, (v1, v2) -> v1, ConcurrentHashMap::new));

            // 计算周边服务总占用空间
            long sumAroundDiskSpace = spaceOccupation.entrySet().stream()
                    .filter(e -> isAroundService(e.getKey()))
                    .mapToLong(Map.Entry::getValue)
                    .sum();
            LoggerUtil.writeInfoLog(String.format("周边服务总占用空间: %.2f MB", sumAroundDiskSpace / 1024.0));

            // 计算组合服务总占用空间
            long sumCombinedDiskSpace = spaceOccupation.entrySet().stream()
                    .filter(e -> isCombinedService(e.getKey()))
                    .mapToLong(Map.Entry::getValue)
                    .sum();
            LoggerUtil.writeInfoLog(String.format("组合服务总占用空间: %.2f MB", sumCombinedDiskSpace / 1024.0));

            // 计算微服务总占用空间
            long sumMicroDiskSpace = spaceOccupation.entrySet().stream()
                    .filter(e -> isMicroService(e.getKey()))
                    .mapToLong(Map.Entry::getValue)
                    .sum();
            LoggerUtil.writeInfoLog(String.format("微服务总占用空间: %.2f MB", sumMicroDiskSpace / 1024.0));

            // 总需要备份的空间
            long totalNeedBackupSpace = sumAroundDiskSpace + sumCombinedDiskSpace + sumMicroDiskSpace;
            // Every name falls in at least one class, since micro covers each name that is neither
            // around nor combined; a name that is both around and combined adds to two totals.
            LoggerUtil.writeInfoLog(String.format("所有服务总计需要备份空间: %.2f MB", totalNeedBackupSpace / 1024.0));
            return ServiceSpaceInfo.builder()
                    .allServices(allServicesAwaitingBackup)
                    .spaceOccupation(spaceOccupation)
                    .aroundServicesSpace(sumAroundDiskSpace)
                    .combinedServicesSpace(sumCombinedDiskSpace)
                    .microServicesSpace(sumMicroDiskSpace)
                    .totalNeedBackupSpace(totalNeedBackupSpace)
                    .build();
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "计算服务占用空间失败");
            // The fallback keeps every field non-null, so diskSpaceCheck on it sees zero need and
            // returns the empty service list.
            return ServiceSpaceInfo.builder()
                    .allServices(Collections.emptyList())
                    .spaceOccupation(Collections.emptyMap())
                    .aroundServicesSpace(0L)
                    .combinedServicesSpace(0L)
                    .microServicesSpace(0L)
                    .totalNeedBackupSpace(0L)
                    .build();
        }
    }

    /**
     * Value object with the deduplicated services, their per-name sizes and the class totals as
     * calculateServicesSpace computed them; its constructor is package-private and this class
     * builds it through builder().
     */
    public static class ServiceSpaceInfo {
        /** 所有需要备份的服务列表 */
        private List<ServerInfo> allServices;
        /** 服务名到占用空间(KB)的映射 */
        private Map<String, Long> spaceOccupation;
        /** 周边服务占用总空间(KB) */
        private long aroundServicesSpace;
        /** 组合服务占用总空间(KB) */
        private long combinedServicesSpace;
        /** 微服务占用总空间(KB) */
        private long microServicesSpace;
        /** 所有需要备份的服务占用总空间(KB) */
        private long totalNeedBackupSpace;

        /**
         * Maps each ServiceType to the matching stored total; ALL returns totalNeedBackupSpace
         * rather than summing the three class fields again.
         */
        public long getSpaceByType(ServiceType serviceType) {
            switch (serviceType) {
                case AROUND:
                    return aroundServicesSpace;
                case COMBINED:
                    return combinedServicesSpace;
                case MICRO:
                    return microServicesSpace;
                case ALL:
                    return totalNeedBackupSpace;
                default:
                    return 0;
            }
        }

        public long getServiceSpace(String serviceName) {
            // Names absent from the map report 0 instead of null.
            return spaceOccupation.getOrDefault(serviceName, 0L);
        }

        // 全参构造函数
        ServiceSpaceInfo(List<ServerInfo> allServices, Map<String, Long> spaceOccupation,
                long aroundServicesSpace, long combinedServicesSpace,
                long microServicesSpace, long totalNeedBackupSpace) {
            this.allServices = allServices;
            this.spaceOccupation = spaceOccupation;
            this.aroundServicesSpace = aroundServicesSpace;
            this.combinedServicesSpace = combinedServicesSpace;
            this.microServicesSpace = microServicesSpace;
            this.totalNeedBackupSpace = totalNeedBackupSpace;
        }

        // 构建器模式实现
        public static ServiceSpaceInfoBuilder builder() {
            return new ServiceSpaceInfoBuilder();
        }

        // Getters
        public List<ServerInfo> getAllServices() {
            return allServices;
        }

        public Map<String, Long> getSpaceOccupation() {
            return spaceOccupation;
        }

        public long getAroundServicesSpace() {
            return aroundServicesSpace;
        }

        public long getCombinedServicesSpace() {
            return combinedServicesSpace;
        }

        public long getMicroServicesSpace() {
            return microServicesSpace;
        }

        public long getTotalNeedBackupSpace() {
            return totalNeedBackupSpace;
        }

        // Setters
        public void setAllServices(List<ServerInfo> allServices) {
            this.allServices = allServices;
        }

        public void setSpaceOccupation(Map<String, Long> spaceOccupation) {
            this.spaceOccupation = spaceOccupation;
        }

        public void setAroundServicesSpace(long aroundServicesSpace) {
            this.aroundServicesSpace = aroundServicesSpace;
        }

        public void setCombinedServicesSpace(long combinedServicesSpace) {
            this.combinedServicesSpace = combinedServicesSpace;
        }

        public void setMicroServicesSpace(long microServicesSpace) {
            this.microServicesSpace = microServicesSpace;
        }

        public void setTotalNeedBackupSpace(long totalNeedBackupSpace) {
            this.totalNeedBackupSpace = totalNeedBackupSpace;
        }

        @Override
        public boolean equals(final Object o) {
            if (o == this) {
                return true;
            } else if (!(o instanceof ServiceSpaceInfo)) {
                return false;
            } else {
                SystemBakupService.ServiceSpaceInfo other = (SystemBakupService.ServiceSpaceInfo) o;
                // canEqual lets a subclass that overrides it refuse equality with this class,
                // which keeps equals symmetric across the hierarchy.
                if (!other.canEqual(this)) {
                    return false;
                } else {
                    Object this$allServices = this.getAllServices();
                    Object other$allServices = other.getAllServices();
                    if (this$allServices == null) {
                        if (other$allServices != null) {
                            return false;
                        }
                    } else if (!this$allServices.equals(other$allServices)) {
                        return false;
                    }

                    Object this$spaceOccupation = this.getSpaceOccupation();
                    Object other$spaceOccupation = other.getSpaceOccupation();
                    if (this$spaceOccupation == null) {
                        if (other$spaceOccupation != null) {
                            return false;
                        }
                    } else if (!this$spaceOccupation.equals(other$spaceOccupation)) {
                        return false;
                    }

                    if (this.getAroundServicesSpace() != other.getAroundServicesSpace()) {
                        return false;
                    } else if (this.getCombinedServicesSpace() != other.getCombinedServicesSpace()) {
                        return false;
                    } else if (this.getMicroServicesSpace() != other.getMicroServicesSpace()) {
                        return false;
                    } else {
                        return this.getTotalNeedBackupSpace() == other.getTotalNeedBackupSpace();
                    }
                }
            }
        }

    protected boolean canEqual(final Object other) {
        return other instanceof SystemBakupService.ServiceSpaceInfo;
    }

    @Override
    public int hashCode() {
        // Fields are combined with multiplier 59, using 43 for a null reference and folding each
        // long's high and low 32 bits with XOR, so objects equal by equals hash alike.
        int PRIME = 59;
        int result = 1;
        Object $allServices = this.getAllServices();
        result = result * 59 + ($allServices == null ? 43 : $allServices.hashCode());
        Object $spaceOccupation = this.getSpaceOccupation();
        result = result * 59 + ($spaceOccupation == null ? 43 : $spaceOccupation.hashCode());
        long $aroundServicesSpace = this.getAroundServicesSpace();
        result = result * 59 + (int) ($aroundServicesSpace >>> 32 ^ $aroundServicesSpace);
        long $combinedServicesSpace = this.getCombinedServicesSpace();
        result = result * 59 + (int) ($combinedServicesSpace >>> 32 ^ $combinedServicesSpace);
        long $microServicesSpace = this.getMicroServicesSpace();
        result = result * 59 + (int) ($microServicesSpace >>> 32 ^ $microServicesSpace);
        long $totalNeedBackupSpace = this.getTotalNeedBackupSpace();
        result = result * 59 + (int) ($totalNeedBackupSpace >>> 32 ^ $totalNeedBackupSpace);
        return result;
    }

    @Override
    public String toString() {
        return "SystemBakupService.ServiceSpaceInfo(allServices=" + this.getAllServices() + ", spaceOccupation=" +
                this.getSpaceOccupation() + ", aroundServicesSpace=" + this.getAroundServicesSpace() +
                ", combinedServicesSpace=" + this.getCombinedServicesSpace() + ", microServicesSpace=" +
                this.getMicroServicesSpace() + ", totalNeedBackupSpace=" + this.getTotalNeedBackupSpace() + ")";
    }

        // Builder类
        public static class ServiceSpaceInfoBuilder {
            /**
             * Unset builder fields stay null for references and 0 for sizes, and build passes them
             * straight to the constructor.
             */
            private List<ServerInfo> allServices;
            private Map<String, Long> spaceOccupation;
            private long aroundServicesSpace;
            private long combinedServicesSpace;
            private long microServicesSpace;
            private long totalNeedBackupSpace;

            ServiceSpaceInfoBuilder() {
            }

            public ServiceSpaceInfoBuilder allServices(List<ServerInfo> allServices) {
                this.allServices = allServices;
                return this;
            }

            public ServiceSpaceInfoBuilder spaceOccupation(Map<String, Long> spaceOccupation) {
                this.spaceOccupation = spaceOccupation;
                return this;
            }

            public ServiceSpaceInfoBuilder aroundServicesSpace(long aroundServicesSpace) {
                this.aroundServicesSpace = aroundServicesSpace;
                return this;
            }

            public ServiceSpaceInfoBuilder combinedServicesSpace(long combinedServicesSpace) {
                this.combinedServicesSpace = combinedServicesSpace;
                return this;
            }

            public ServiceSpaceInfoBuilder microServicesSpace(long microServicesSpace) {
                this.microServicesSpace = microServicesSpace;
                return this;
            }

            public ServiceSpaceInfoBuilder totalNeedBackupSpace(long totalNeedBackupSpace) {
                this.totalNeedBackupSpace = totalNeedBackupSpace;
                return this;
            }

            public ServiceSpaceInfo build() {
                return new ServiceSpaceInfo(allServices, spaceOccupation, aroundServicesSpace,
                        combinedServicesSpace, microServicesSpace, totalNeedBackupSpace);
            }

            @Override
            public String toString() {
                return "SystemBakupService.ServiceSpaceInfo.ServiceSpaceInfoBuilder(allServices=" + this.allServices + ", spaceOccupation=" + this.spaceOccupation + ", aroundServicesSpace=" + this.aroundServicesSpace + ", combinedServicesSpace=" + this.combinedServicesSpace + ", microServicesSpace=" + this.microServicesSpace + ", totalNeedBackupSpace=" + this.totalNeedBackupSpace + ")";
            }
        }
    }

    /**
     * 仅获取备份的服务类型
     */
    public enum ServiceType {
        /**
         * Selectors for getSpaceByType; ALL stands for the total across the three classes.
         */
        AROUND,
        COMBINED,
        MICRO,
        ALL
    }

    /**
     * 从 systemBakupProcess 表读取数据，按 taskId 聚合备份进度
     */
    public JSONObject getSystemBakupProgressByTask(Map<String, Object> requestBody) {
        // Builds one entry per task id from the process table: each task's rows are sorted newest
        // first, the newest start time labels the task, and an overall status, a restore-button
        // flag, any restore history and a per-package list are attached. The tasks are then sorted
        // newest first and returned with the servers a restore can target.
        JSONObject result = new JSONObject();
        // 1. 获取所有备份任务ID
        List<String> allTaskId = systemBakupProcessMapper.getAllTaskId();
        SystemRecoveryRecordMapper recoveryRecordMapper = new SystemRecoveryRecordMapper();
        JSONArray aggregatedTasks = new JSONArray();
        // 2. 遍历每个备份任务ID，聚合其详细信息
        for (String taskId : allTaskId) {
            // 获取该任务的所有记录
            List<SystemBakupProcess> systemBakupProcesses = systemBakupProcessMapper.queryByTaskId(taskId);
            // 将查询结果转为 JSONObject 以便后续处理
            List<JSONObject> taskDetails = new ArrayList<>();
            for (SystemBakupProcess systemBakupProcess : systemBakupProcesses) {
                // Each row is converted with fastjson, so its fields are read back below by bean
                // property names such as startTime, fileName and status.
                JSONObject jsonObject = (JSONObject) JSON.toJSON(systemBakupProcess);
                taskDetails.add(jsonObject);
            }


            // Newest first; rows whose start time is blank or unparseable sort to the end, and two
            // such rows compare equal.
            taskDetails.sort((a, b) -> {
                Long timeA = parseStartTime(a.getString("startTime"));
                Long timeB = parseStartTime(b.getString("startTime"));

                if (timeA == null && timeB == null) return 0;
                if (timeA == null) return 1;
                if (timeB == null) return -1;
                // 降序排列（最新的在前面）
                return Long.compare(timeB, timeA);
            });

            JSONObject taskProgress = new JSONObject();
            // After sorting, index 0 holds the row with the newest parseable start time, which
            // becomes the task's start time.
            JSONObject latestDetail = taskDetails.get(0);
            taskProgress.put("taskId", taskId);
            taskProgress.put("startTime", latestDetail.getString("startTime"));



            // 任务状态判断逻辑：存在失败记录则为异常，所有服务都处于"备份完成"状态则为完成，否则为备份中
            String backupStatus;
            if(taskDetails.isEmpty()){
                backupStatus = "备份完成";
            }else{
                // 1. 检查是否存在任何失败的备份记录
                boolean hasFailure = taskDetails.stream()
                        .anyMatch(detail -> {
                            String status = detail.getString("status");
                            return status != null && status.contains("失败");
                        });

                // Failure wins over progress: one status containing 失败 marks the whole task 备份异常
                // even while others are running. Otherwise the task is 备份完成 only when every row
                // reads exactly 备份完成 and passes isExist, and 备份中 in every other case.
                if (hasFailure) {
                    backupStatus = "备份异常";
                } else {
                    // 2. 检查是否所有备份都完成
                    boolean allCompleted = taskDetails.stream()
                            .allMatch(detail -> "备份完成".equals(detail.getString("status"))
                                    && isExist(detail));

                    backupStatus = allCompleted ? "备份完成" : "备份中";
                }
            }
            taskProgress.put("status", backupStatus);
            // 显示还原按钮的逻辑
            // 条件1: 所有服务都备份完成
            boolean allBackupComplete = taskDetails.stream().allMatch(detail ->
                    "备份完成".equals(detail.getString("status"))
                            && isExist(detail)
            );
            // 条件2: 已获得还原授权
            boolean restoreServer;
            try {
                restoreServer = AuthFileManager.getInstance().isAuthorized();
            } catch (Exception e) {
                LoggerUtil.writeErrorLog(e, "获取还原配置发生错误");
                restoreServer = false;
            }
            // The restore button needs every row completed and a positive AuthFileManager check;
            // an exception from that check hides the button instead of failing the request.
            taskProgress.put("showRecoveryButton", allBackupComplete && restoreServer);



            // 检查并添加还原历史信息
            List<SystemRecoveryRecord> recoveryRecords = recoveryRecordMapper.queryByTaskId(taskId);
            // 设置是否显示历史按钮，如果有记录则为 true
            boolean hasRecoveryHistory = !CollUtil.isEmpty(recoveryRecords);
            // History is attached only when records exist, so recoveryHistoryList is absent rather
            // than empty for tasks never restored.
            taskProgress.put("hasRecoveryHistory", hasRecoveryHistory);

            // 如果有历史记录，则将详细信息打包返回
            if (hasRecoveryHistory) {
                JSONArray recoveryHistoryList = new JSONArray();
                for (SystemRecoveryRecord record : recoveryRecords) {
                    JSONObject historyItem = new JSONObject();
                    historyItem.put("status", record.getStatus());
                    historyItem.put("startTime", record.getStartTime());
                    historyItem.put("endTime", record.getEndTime());
                    historyItem.put("targetIp", record.getTargetIp());
                    historyItem.put("errorMessage", record.getErrorMessage());
                    historyItem.put("serverName", record.getServerName());
                    historyItem.put("serverId", record.getServerId());
                    recoveryHistoryList.add(historyItem);
                }
                taskProgress.put("recoveryHistoryList", recoveryHistoryList);
            }

            // 3. 构建任务下的服务列表，供“查看详情”弹窗使用
            JSONArray packageList = new JSONArray();
            for (JSONObject detail : taskDetails) {
                JSONObject packageInfo = new JSONObject();
                // 使用 "fileName" 作为安装包名称，服务名称为去掉 .zip 后缀的文件名
                packageInfo.put("packageName", detail.getString("fileName"));
                packageInfo.put("process", detail.getString("process"));
                // The server name is the file name with every .zip occurrence removed, for example
                // order.zip becomes order.
                packageInfo.put("serverName", detail.getString("fileName").replace(".zip", ""));
                packageInfo.put("endTime", detail.getString("endTime"));
                packageInfo.put("status", detail.getString("status"));
                packageList.add(packageInfo);
            }
            taskProgress.put("list", packageList);
            aggregatedTasks.add(taskProgress);
        }




// 使用自定义比较器来排序 aggregatedTasks
aggregatedTasks.sort((o13, o21) -> {

    JSONObject taskA = (JSONObject) o13;
    JSONObject taskB = (JSONObject) o21;
    // Tasks are ordered by start time newest first with unparseable times last, the same rule used
    // for rows within each task.
    Long timeA = parseStartTime(taskA.getString("startTime"));
    Long timeB = parseStartTime(taskB.getString("startTime"));

    if (timeA == null && timeB == null) return 0;
    if (timeA == null) return 1;
    if (timeB == null) return -1;

    return Long.compare(timeB, timeA); // 降序排列
});


// 筛选服务类型为 E10_MICRO 或名称为 e10-front 且机器信息有效的 ServerInfo 对象
        List<ServerInfo> allKnownServers = serverInfoManager.getAllServerInfos();
        // Restore targets are E10_MICRO services plus any service named e10-front in any case, and
        // only those whose machine has a non-blank IP, since that IP is used to build ipAndPort.
        List<ServerInfo> matchingServers = allKnownServers.stream()
                .filter(server -> {
                    boolean typeMatch = "E10_MICRO".equals(server.getServertype()) ||
                            "e10-front".equalsIgnoreCase(server.getServerName());
                    boolean hasValidMachineInfo = server.getMachineInfo() != null &&
                            StrUtil.isNotBlank(server.getMachineInfo().getIp());
                    return typeMatch && hasValidMachineInfo;
                })
                .collect(Collectors.toList());
        // 如果有匹配的服务，构建 JSON 数组
        JSONArray array = new JSONArray();
        for (ServerInfo serverInfo : matchingServers) {
            JSONObject object = new JSONObject();
            object.put("serverId", serverInfo.getId());
            object.put("ipAndPort", serverInfo.getMachineInfo().getIp() + ":" + serverInfo.getServerport());
            object.put("serverName", serverInfo.getServerName());
            array.add(object);
       }
        // total is the number of tasks returned; all tasks come back in one response without
        // paging.
        result.put("total", aggregatedTasks.size());
        result.put("data", aggregatedTasks);
        result.put("restoredInfo", array);
        return result;
    }



    /**
     * 解析“备份开始时间”字符串为时间戳
     *
     * @param startTime 时间字符串
     * @return 返回对应的时间戳，若解析失败则返回 null
     */
    private Long parseStartTime(String startTime) {
        // Accepts any format DateUtil.parse recognizes; blank input returns null without logging,
        // while a parse failure is logged and also returns null, so the comparators treat both as
        // missing.
        if (StrUtil.isBlank(startTime)) {
            return null;
        }
        try {
            return DateUtil.parse(startTime).getTime();
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "解析备份开始时间失败: " + startTime);
            return null;
        }
    }

    /**
     * 获取备份服务器信息
     * @return
     */
    public JSONObject getSystemBakupServerInfo() {
        // Reports the backup machine, directory, free disk space, the configured cap and the space
        // the directory already holds as readable sizes; a missing rule or IP, or any exception,
        // returns a failed response.
        JSONObject result = new JSONObject();
        try {
            // 1. 获取备份配置信息
            SystemBakupRule systemBakupRule = systemBakupRuleMapper.queryRule();
            if (systemBakupRule == null || StrUtil.isEmpty(systemBakupRule.getIp())) {
                return failed("未配置备份服务器信息");
            }

            // 2. 获取备份服务器IP和路径
            String ip = systemBakupRule.getIp();
            String bakupPath = systemBakupRule.getBakupPath();

            // 3. 获取备份路径占用的存储空间
            long usedSpace = RemoteFileUtil.getFileSizeByIp(ip, bakupPath);
            // The disk-space figure is multiplied by 1024*1024 before formatting as bytes, while
            // the used size is formatted as returned.
            long availableSpace = RemoteFileUtil.getDiskSpaceByIp(ip, bakupPath) * 1024*1024;

            // 4. 获取配置的最大占用空间（单位：GB）
            String maxOccupiedSpace = StrUtil.emptyToDefault(SharedUtility.getSetting(ConfigPath.ECOLOGY_BACKUP_PATH, "maxOccupiedSpace"), "80");
            // Example: the default cap "80" becomes 80*1024^3 = 85,899,345,920 bytes; the product
            // stays in long because parseLong returns a long.
            long maxOccupiedSpaceSize = Long.parseLong(maxOccupiedSpace) * 1024 * 1024 * 1024; // 转换为字节

            // 5. 计算剩余可用空间
            long freeDiskSpace = maxOccupiedSpaceSize - usedSpace < 0L ? 0L : maxOccupiedSpaceSize - usedSpace;

            // 6. 填充返回结果
            result.put("ip", ip);
            result.put("backupDirectory", bakupPath);


            // 最终返回时统一使用 formatSize 函数
            result.put("availableSpace", formatSize(availableSpace));
            // The cap is echoed as the configured text plus GB rather than passed through
            // formatSize.
            result.put("maxOccupiedSpace", maxOccupiedSpace + " GB"); // 配置项用 GB
            result.put("totalBackupSpace", formatSize(usedSpace)); // 统一单位

            return result;

        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "获取备份服务器信息失败");
            return failed("获取备份服务器信息失败：" + e.getMessage());
        }
    }

    private String formatSize(long size) {
        // Picks the largest 1024-based unit not above the value and keeps at most one decimal with
        // thousands separators. Example: 1,572,864 gives log base 1024 of about 2.06, index 2, and
        // 1.5 MB; 1,000 gives index 0 and 1,000 B. Zero and negative sizes print as 0.
        if (size <= 0) return "0";
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        // 计算单位指数（即选择 KB, MB 等）
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        // 使用 DecimalFormat 格式化，去除多余的 .00
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    /**
     * 校验备份文件是否存在，当前始终返回 true
     */
    public boolean isExist(JSONObject detail) {
        return true;
    }
}
