/*
 * Restores the services of a finished backup task from zip archives on a storage machine, and
 * reports per-service progress over WebSocket and into recovery records. recovery drives every
 * step. It matches each archive to the registered services it restores and checks the archive and
 * the target disk space. It then stops the services, renames each service directory aside as a
 * pre-recovery copy, stages the archive through a temp directory on the master to the target
 * machine, unzips and copies it into place, puts back configuration items from the pre-recovery
 * copy, and starts the services again. A machine is either the master, handled with local Java
 * file calls, or an agent, reached through RemoteFileUtil, HttpClient and remote shell commands. A
 * failure in the restore phase rolls services back from their pre-recovery copies.
 */
package weaver.monitor.rule.common.systemBakup.services;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.IORuntimeException;
import cn.hutool.core.util.StrUtil;
import cn.hutool.system.SystemUtil;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.common.WebsocetRsStatus;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.model.BaseException;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.bus.complexOpe.ServerAction;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.systemBakup.entity.SystemBakupProcess;
import weaver.monitor.rule.common.systemBakup.entity.SystemBakupRule;
import weaver.monitor.rule.common.systemBakup.entity.SystemRecoveryRecord;
import weaver.monitor.rule.common.systemBakup.mapper.SystemBakupProcessMapper;
import weaver.monitor.rule.common.systemBakup.mapper.SystemBakupRuleMapper;
import weaver.monitor.rule.common.systemBakup.mapper.SystemRecoveryRecordMapper;
import weaver.monitor.rule.common.upgrade.util.UpFileUtil;
import weaver.monitor.rule.common.util.CommandUtil;
import weaver.monitor.rule.common.util.LoggerUtil;
import weaver.monitor.rule.common.util.RemoteFileUtil;
import weaver.monitor.rule.common.util.WindowsHandleUtil;
import weaver.monitor.websocket.SendWsProcessor;

/**
 * Each instance owns its mappers and a five-thread pool. The stop and start tasks of a run share
 * that pool, and recovery shuts the pool down in its finally block, so each recovery call needs a
 * new instance.
 */
public class SystemRecoveryService {

    private final SystemBakupRuleMapper systemBakupRuleMapper;
    private final SystemBakupProcessMapper systemBakupProcessMapper;
    private final SystemRecoveryRecordMapper recoveryRecordMapper;
    private final ServerInfoManager serverInfoManager;
    private final MachineInfoManager machineInfoManager;
    /**
     * Runs the per-service stop and start tasks. With five threads, at most five services are
     * stopped or started at once; further tasks wait in the pool queue in submission order.
     */
    private final ExecutorService executorService;
    private static final String LOG_PREFIX = "SystemRecoveryService: ";
    /**
     * That is 1,800,000 ms. It is passed as both timeouts to HttpClient.doPostSecurity for remote
     * commands and for the agent rename call.
     */
    private static final int HTTP_TIMEOUT_MEDIUM = 1000 * 60 * 30; // 30 minutes
    /**
     * That is 7,200,000 ms. It is used for both timeouts when an archive is downloaded from a
     * storage agent to the master.
     */
    private static final int HTTP_TIMEOUT_LARGE_TRANSFER = 1000 * 60 * 60 * 2; // 2 hours
    /**
     * Written by recovery once the server list is known and read by updateRecoveryProgress,
     * including from pool threads. Being a plain instance field, it holds the count from the
     * latest run on this instance.
     */
    private int totalServicesInTask = 0; // 用于统计任务总服务数
    /**
     * Entry names are decoded as UTF-8 when the master extracts an archive itself in
     * unzipFileNatively.
     */
    private static final Charset ZIP_ENTRY_CHARSET = StandardCharsets.UTF_8;

    /**
     * The mappers are built directly and the managers are shared singletons. The server manager is
     * the instance obtained for ActionType.UPGRADE, and the server lookup and the Java-server
     * check both go through it.
     */
    public SystemRecoveryService() {
        this.systemBakupRuleMapper = new SystemBakupRuleMapper();
        this.systemBakupProcessMapper = new SystemBakupProcessMapper();
        this.recoveryRecordMapper = new SystemRecoveryRecordMapper(); // 初始化 Mapper
        this.serverInfoManager = ServerInfoManager.getInstance(ActionType.UPGRADE);
        this.machineInfoManager = MachineInfoManager.getInstance();
        this.executorService = Executors.newFixedThreadPool(5);
    }

    /**
     * webSocketTargetId is only passed through to progress messages. Throws BaseException for a
     * blank task id, missing task rows, a missing rule or storage machine, a failed archive check,
     * no restorable service, too little disk space, or a restore-phase failure after rollback.
     */
    public void recovery(String backupTaskId, String webSocketTargetId) throws Exception {
        LoggerUtil.writeInfoLog(LOG_PREFIX + "开始为备份任务 ID: {}, WebSocket 目标: {} 执行还原",
                backupTaskId, webSocketTargetId);
        if (StrUtil.isBlank(backupTaskId)) {
            throw new BaseException("500", "备份任务ID不能为空");
        }

        // The key is the full archive path on the storage machine and the value is the registered
        // services restored from it. Later steps find a server's archive by scanning this map.
        Map<String, List<ServerInfo>> backupFileToServersMap = new HashMap<>();
        // Maps a server id to its renamed pre-recovery directory. Only servers whose directory was
        // actually renamed get an entry, and rollback, config restore and cleanup all read it.
        Map<String, String> preRecoveryBackupDirs = new HashMap<>();

        try {
            List<SystemBakupProcess> systemBakupProcesses = systemBakupProcessMapper.queryByTaskId(backupTaskId);
            if (CollUtil.isEmpty(systemBakupProcesses)) {
                throw new BaseException("500", "未找到对应的备份任务详情: " + backupTaskId);
            }

            // Only one rule is read. Its machine id names the storage machine, and its bakupPath
            // is the base under which archives sit as base/serviceName/fileName.
            SystemBakupRule bakupRule = systemBakupRuleMapper.queryRule();
            if (bakupRule == null || StrUtil.isBlank(bakupRule.getMachineId())) {
                throw new BaseException("500", "未找到有效的备份规则或备份服务器信息");
            }
            String backupFileStorageMachineId = bakupRule.getMachineId();
            MachineInfo backupFileStorageMachine = machineInfoManager.getMachineInfoById(backupFileStorageMachineId);
            if (backupFileStorageMachine == null) {
                throw new BaseException("500", "备份文件存储服务器信息未找到: " + backupFileStorageMachineId);
            }
            String backupFileStorageBaseDir = bakupRule.getBakupPath();
            if (StrUtil.isBlank(backupFileStorageBaseDir)) {
                throw new BaseException("500", "备份文件存储路径为空");
            }

            // Each task row names one archive. Rows whose file name starts with config are
            // skipped, and so are names that cannot be parsed; an archive that fails verification
            // aborts the whole run.
            for (SystemBakupProcess process : systemBakupProcesses) {
                if (process.getFileName() != null && process.getFileName().startsWith("config")) {
                    LoggerUtil.writeInfoLog(LOG_PREFIX + "跳过配置备份文件: {}", process.getFileName());
                    continue;
                }

                String serviceNameFromZip = parseServerNameFromFileName(process.getFileName());
                if (StrUtil.isBlank(serviceNameFromZip)) {
                    LoggerUtil.writeInfoLog(LOG_PREFIX + "无法从备份文件: {} 解析服务名称。跳过此文件。", process.getFileName());
                    continue;
                }

                // Example: base /data/bak and file orderservice_12345678.zip give
                // /data/bak/orderservice/orderservice_12345678.zip on the storage machine, built
                // with the local path separator.
                String fullBackupFilePathOnStorage = Paths.get(backupFileStorageBaseDir, serviceNameFromZip, process.getFileName()).toString();
                LoggerUtil.writeInfoLog(LOG_PREFIX + "正在验证备份文件: {} (位于机器 ID: {})", fullBackupFilePathOnStorage, backupFileStorageMachineId);

                // verifyBackupFile either returns true or throws, so a missing or empty archive
                // ends the run here before any service is touched.
                if (verifyBackupFile(backupFileStorageMachineId, fullBackupFilePathOnStorage)) {
                    // An archive with no matching registered service is logged and left out of the
                    // map; the other archives are still processed.
                    List<ServerInfo> serversToRecoverForThisFile = getServersToRecover(process);
                    if (!CollUtil.isEmpty(serversToRecoverForThisFile)) {
                        backupFileToServersMap.put(fullBackupFilePathOnStorage, serversToRecoverForThisFile);
                        for (ServerInfo server : serversToRecoverForThisFile) {
                            LoggerUtil.writeInfoLog(LOG_PREFIX + "服务 '{}' (ID:{}) 位于机器 {} 将从 {} 恢复",
                                    server.getServerName(), server.getId(), server.getMachineInfo().getIp(), fullBackupFilePathOnStorage);
                            // Prepare initial recovery record
                            SystemRecoveryRecord record = SystemRecoveryRecord.builder()
                                    .taskId(backupTaskId)
                                    .serverId(server.getId())
                                    .serverName(server.getServerName())
                                    .sourceIp(backupFileStorageMachine.getIp()) // IP of backup storage
                                    .targetIp(server.getMachineInfo().getIp())
                                    .backupPath(fullBackupFilePathOnStorage)
                                    .recoveryPath(server.getServerDir())
                                    .status("准备中")
                                    .startTime(DateUtil.format(new java.util.Date(), "yyyy-MM-dd HH:mm:ss"))
                                    .build();
                            // One record per server per archive is inserted in the preparing
                            // state. updateRecoveryProgress later updates it by task id and server
                            // name, not by server id.
                            recoveryRecordMapper.insertRecord(record);
                        }
                    } else {
                        LoggerUtil.writeInfoLog(LOG_PREFIX + "未找到活动的服务器来还原备份文件: {}", process.getFileName());
                    }
                } else {
                    throw new BaseException("500", "备份文件验证失败: " + fullBackupFilePathOnStorage);
                }
            }

            // Reached when every row was a config archive, had an unparseable name, or matched no
            // registered service.
            if (backupFileToServersMap.isEmpty()) {
                throw new BaseException("500", "没有找到有效的备份文件或可还原的服务");
            }

            // A server can appear under several archives. distinct relies on ServerInfo equality
            // so that each server is counted and processed once.
            List<ServerInfo> allUniqueServersToRecover = backupFileToServersMap.values().stream()
                    .flatMap(Collection::stream)
                    .distinct()
                    .collect(Collectors.toList());

            // This field belongs to this instance, and its value is sent as "total" with each
            // progress message.
            totalServicesInTask = allUniqueServersToRecover.size(); // 在循环外设置总服务数
            LoggerUtil.writeInfoLog(LOG_PREFIX + "总共需要还原的独立服务数量: {}", allUniqueServersToRecover.size());

            // Disk space is checked for every server before any service is stopped, so a shortage
            // on any target aborts the run before downtime starts. A server with no archive entry
            // only logs a warning.
            for (ServerInfo server : allUniqueServersToRecover) {
                String relevantBackupFile = findBackupFileForServer(backupFileToServersMap, server);
                if (relevantBackupFile != null) {
                    checkDiskSpace(server, relevantBackupFile, backupFileStorageMachineId);
                } else {
                    LoggerUtil.writeInfoLog(LOG_PREFIX + "警告: 无法找到服务 {} 的对应备份文件。", server.getServerName());
                }
            }

            // The sorted list has default-priority services first in name order, then priority 90,
            // then e10-front at 100. Stopping walks the reverse of this list, so e10-front is
            // submitted first for stopping and last for starting.
            List<ServerInfo> sortedServersToRecover = sortServersByDependencies(allUniqueServersToRecover);
            LoggerUtil.writeInfoLog(LOG_PREFIX + "服务还原顺序: {}", sortedServersToRecover.stream().map(ServerInfo::getServerName).collect(Collectors.toList()));

            List<ServerInfo> reversedSortedServers = new ArrayList<>(sortedServersToRecover);
            Collections.reverse(reversedSortedServers);

            LoggerUtil.writeInfoLog(LOG_PREFIX + "正在停止服务...");
            // stopServices does not throw for failed or slow stops. These are reported as
            // progress, and the restore goes on regardless.
            stopServices(webSocketTargetId, backupTaskId, reversedSortedServers);

            // Set only once start-up has finished. The finally block uses it to choose between
            // deleting and keeping the pre-recovery directories.
            boolean overallRestoreSuccess = false;
            try {
                LoggerUtil.writeInfoLog(LOG_PREFIX + "正在备份当前服务目录...");
                // Directories are renamed aside only after every service has been stopped. If this
                // throws for one server, the servers handled earlier already have map entries, so
                // rollback can still restore them.
                for (ServerInfo server : sortedServersToRecover) {
                    updateRecoveryProgress(webSocketTargetId, backupTaskId, server.getServerName(), server.getId(), "备份当前服务", "0", "正在备份当前服务...");
                    String preBackupDir = backupCurrentServiceDirectory(server);
                    if (preBackupDir != null) {
                        preRecoveryBackupDirs.put(server.getId(), preBackupDir);
                    }
                    updateRecoveryProgress(webSocketTargetId, backupTaskId, server.getServerName(), server.getId(), "备份当前服务", "100", "当前服务备份完成。");
                }

                LoggerUtil.writeInfoLog(LOG_PREFIX + "正在还原服务文件...");
                // Servers are processed one at a time in sorted order. The first IOException
                // thrown there sends control to the rollback below.
                restoreServiceFilesForAllServers(webSocketTargetId, backupTaskId, backupFileToServersMap, sortedServersToRecover, backupFileStorageMachineId, preRecoveryBackupDirs);

                LoggerUtil.writeInfoLog(LOG_PREFIX + "正在启动服务...");
                // Start failures are reported per service but do not throw, so the run still
                // counts as successful here even if some services failed to start.
                startServices(webSocketTargetId, backupTaskId, sortedServersToRecover);
                overallRestoreSuccess = true;
                LoggerUtil.writeInfoLog(LOG_PREFIX + "备份任务 ID: {} 的系统还原过程成功完成", backupTaskId);

            } catch (Exception e) {
                // Rollback runs only if at least one directory was renamed aside. Otherwise
                // nothing on disk changed for these servers, and only the records are updated.
                LoggerUtil.writeErrorLog(e, LOG_PREFIX + "在还原阶段发生错误。正在为备份任务 ID: {} 启动回滚", backupTaskId);
                if (!preRecoveryBackupDirs.isEmpty()) {
                    LoggerUtil.writeInfoLog(LOG_PREFIX + "尝试将服务恢复到其还原前状态...");
                    rollbackServices(webSocketTargetId, backupTaskId, sortedServersToRecover, preRecoveryBackupDirs);
                }
                // Only each server's first record is checked. A record that already carries a
                // failure status keeps it, any other record gets a generic failure status, and a
                // server with no record gets a new failure record.
                allUniqueServersToRecover.forEach(s -> {
                    List<SystemRecoveryRecord> records = recoveryRecordMapper.queryByTaskIdAndServerName(backupTaskId, s.getServerName());
                    if (!records.isEmpty() && !records.get(0).getStatus().contains("失败")) {
                        recoveryRecordMapper.updateStatus(backupTaskId, s.getServerName(), "还原失败 (因其他服务故障或还原)", e.getMessage(), DateUtil.now());
                    } else if (records.isEmpty()) {
                        SystemRecoveryRecord failureRecord = SystemRecoveryRecord.builder()
                                .taskId(backupTaskId)
                                .serverName(s.getServerName())
                                .serverId(s.getId())
                                .status("还原失败 (因其他服务故障或还原)")
                                .errorMessage(e.getMessage())
                                .startTime(DateUtil.now())
                                .endTime(DateUtil.now())
                                .build();
                        recoveryRecordMapper.insertRecord(failureRecord);
                    }
                });
                // This wrapped exception is caught again by the outer catch below, which skips
                // servers already marked as failed.
                throw new BaseException("500", "还原阶段失败，已尝试恢复服务: " + e.getMessage(), e);
            } finally {
                // Pre-recovery copies are deleted only after full success. On failure they stay on
                // disk and their paths are logged so they can be used by hand.
                if (!preRecoveryBackupDirs.isEmpty() && overallRestoreSuccess) {
                    LoggerUtil.writeInfoLog(LOG_PREFIX + "正在清理恢复前备份目录...");
                    cleanupPreRecoveryBackups(preRecoveryBackupDirs, allUniqueServersToRecover);
                } else if (!overallRestoreSuccess && !preRecoveryBackupDirs.isEmpty()) {
                    LoggerUtil.writeInfoLog(LOG_PREFIX + "由于恢复失败，保留恢复前备份目录。路径: {}", preRecoveryBackupDirs.values());
                }
                // Waits up to one minute for queued stop and start tasks, then interrupts the
                // rest. After this the pool accepts no new tasks.
                try {
                    executorService.shutdown();
                    if (!executorService.awaitTermination(1, TimeUnit.MINUTES)) {
                        executorService.shutdownNow();
                    }
                } catch (InterruptedException e) {
                    executorService.shutdownNow();
                    Thread.currentThread().interrupt();
                }
            }
        } catch (Exception e) {
            // Catches failures from the preparation steps and the wrapped restore-phase exception.
            // Records are updated only for servers already in the map, so an error before any
            // archive was matched changes no record. The original exception is rethrown.
            LoggerUtil.writeErrorLog(e, LOG_PREFIX + "系统还原过程中发生严重错误，备份任务 ID: {}", backupTaskId);
            backupFileToServersMap.values().stream().flatMap(Collection::stream).distinct().forEach(s -> {
                List<SystemRecoveryRecord> records = recoveryRecordMapper.queryByTaskIdAndServerName(backupTaskId, s.getServerName());
                if (records.isEmpty() || !records.get(0).getStatus().contains("失败")) {
                    recoveryRecordMapper.updateStatus(backupTaskId, s.getServerName(), "还原失败 (系统级错误)", e.getMessage(), DateUtil.now());
                }
            });
            throw e;
        }
    }

    /**
     * Checks that the archive exists and is non-empty on the storage machine. On the master it
     * reads the local file system; on an agent it asks RemoteFileUtil, using the agent's IP for
     * existence and its id for size. Returns true or throws BaseException, never false.
     */
    private boolean verifyBackupFile(String machineId, String backupFileRemotePath) {
        LoggerUtil.writeInfoLog(LOG_PREFIX + "正在验证文件 {} (位于机器 ID {})", backupFileRemotePath, machineId);
        if (StrUtil.isBlank(backupFileRemotePath)) {
            throw new BaseException("500", "备份文件路径为空");
        }

        boolean isBackupOnMaster = machineInfoManager.isMasterMonitor(machineId);

        if (isBackupOnMaster) {
            if (!FileUtil.exist(backupFileRemotePath)) {
                throw new BaseException("500", "备份文件在主节点上不存在: " + backupFileRemotePath);
            }
            long fileSize = FileUtil.size(new File(backupFileRemotePath));
            if (fileSize <= 0) {
                throw new BaseException("500", "备份文件在主节点上大小异常 (<=0): " + backupFileRemotePath);
            }
            LoggerUtil.writeInfoLog(LOG_PREFIX + "主节点上的备份文件验证通过，大小: {} 字节", fileSize);
        } else {
            MachineInfo agentMachine = machineInfoManager.getMachineInfoById(machineId);
            if (agentMachine == null) {
                throw new BaseException("500", "找不到代理 ID: " + machineId + " 的机器信息");
            }
            if (!RemoteFileUtil.existsSafe(backupFileRemotePath, agentMachine.getIp())) {
                throw new BaseException("500", "备份文件在代理 " + agentMachine.getIp() + " 上不存在: " + backupFileRemotePath);
            }
            long fileSize = RemoteFileUtil.getFileSize(machineId, backupFileRemotePath);
            if (fileSize <= 0) {
                throw new BaseException("500", "备份文件在代理 " + agentMachine.getIp() + " 上大小异常 (<=0): " + backupFileRemotePath);
            }
            LoggerUtil.writeInfoLog(LOG_PREFIX + "代理 {} 上的备份文件验证通过，大小: {} 字节", agentMachine.getIp(), fileSize);
        }
        LoggerUtil.writeInfoLog(LOG_PREFIX + "备份文件已验证: {}", backupFileRemotePath);
        return true;
    }

    /**
     * Parses the service name from the archive's file name and filters all known servers by it.
     * Returns an empty list for a null row, a blank or unparseable name, or no known servers.
     */
    private List<ServerInfo> getServersToRecover(SystemBakupProcess bakupProcess) {
        if (bakupProcess == null || StrUtil.isBlank(bakupProcess.getFileName())) {
            LoggerUtil.writeInfoLog(LOG_PREFIX + "备份过程信息为空或文件名为空");
            return Collections.emptyList();
        }

        String backupFileName = bakupProcess.getFileName();
        String serverNameFromZip = parseServerNameFromFileName(backupFileName);

        if (StrUtil.isBlank(serverNameFromZip)) {
            LoggerUtil.writeInfoLog(LOG_PREFIX + "无法从备份文件确定服务名称: {}", backupFileName);
            return Collections.emptyList();
        }

        List<ServerInfo> allKnownServers = serverInfoManager.getAllServerInfos();
        if (CollUtil.isEmpty(allKnownServers)) {
            LoggerUtil.writeInfoLog(LOG_PREFIX + "系统中没有已知的服务");
            return Collections.emptyList();
        }

        // A server qualifies only when three conditions hold: its type is E10_MICRO (or both names
        // are e10-front), its name equals the parsed name ignoring case, and its machine has a
        // non-blank IP. Same-named servers on different machines all match, so one archive can
        // restore several instances.
        List<ServerInfo> matchingServers = allKnownServers.stream()
                .filter(server -> {
                    boolean typeMatch = "E10_MICRO".equals(server.getServertype())
                            || ("e10-front".equalsIgnoreCase(serverNameFromZip) && "e10-front".equalsIgnoreCase(server.getServerName()));
                    boolean nameMatch = server.getServerName().equalsIgnoreCase(serverNameFromZip);
                    boolean hasValidMachineInfo = server.getMachineInfo() != null && StrUtil.isNotBlank(server.getMachineInfo().getIp());

                    return typeMatch && nameMatch && hasValidMachineInfo;
                })
                .collect(Collectors.toList());

        LoggerUtil.writeInfoLog(LOG_PREFIX + "找到 {} 个匹配的服务用于备份文件: {}",
                matchingServers.size(), backupFileName);
        return matchingServers;
    }

    /**
     * Strips .zip, then drops a trailing underscore suffix only if that suffix is eight or more
     * digits. Examples: orderservice_12345678.zip gives orderservice, a_b.zip gives a_b, and
     * _12345678.zip keeps _12345678 because its underscore is at index 0. A name without .zip
     * gives null.
     */
    private String parseServerNameFromFileName(String backupZipFileName) {
        if (StrUtil.isBlank(backupZipFileName) || !backupZipFileName.endsWith(".zip")) {
            return null;
        }
        String baseName = backupZipFileName.substring(0, backupZipFileName.length() - 4);
        int lastUnderscore = baseName.lastIndexOf('_');
        String potentialServerName = baseName;
        if (lastUnderscore > 0) {
            String suffix = baseName.substring(lastUnderscore + 1);
            if (suffix.matches("\\d{8,}")) {
                potentialServerName = baseName.substring(0, lastUnderscore);
            }
        }
        // Any casing of e10-front is returned in lower case, so later comparisons always see the
        // same spelling.
        if ("e10-front".equalsIgnoreCase(potentialServerName)) {
            return "e10-front";
        }
        return potentialServerName;
    }

    /**
     * The target needs free space of 2.5 times the archive size plus the size itself, in total 3.5
     * times the archive. The archive size is read locally or through the storage agent, like in
     * verifyBackupFile.
     */
    private void checkDiskSpace(ServerInfo targetServer, String backupFileOnStorage, String backupFileStorageMachineId) {
        if (targetServer == null || targetServer.getMachineInfo() == null) {
            throw new BaseException("500", "目标服务或其机器信息为空");
        }
        LoggerUtil.writeInfoLog(LOG_PREFIX + "正在为服务 '{}' ({}) 检查磁盘空间，备份文件为 {}", targetServer.getServerName(), targetServer.getMachineInfo().getIp(), backupFileOnStorage);

        long backupFileSize;
        boolean isBackupOnMaster = machineInfoManager.isMasterMonitor(backupFileStorageMachineId);

        if (isBackupOnMaster) {
            File backupFile = new File(backupFileOnStorage);
            if (!backupFile.exists()) {
                throw new BaseException("500", "在主节点上找不到备份文件: " + backupFileOnStorage);
            }
            backupFileSize = FileUtil.size(backupFile);
        } else {
            MachineInfo backupStorageAgent = machineInfoManager.getMachineInfoById(backupFileStorageMachineId);
            if (backupStorageAgent == null) {
                throw new BaseException("500", "找不到备份存储代理的机器信息: " + backupFileStorageMachineId);
            }
            if (!RemoteFileUtil.existsSafe(backupFileOnStorage, backupStorageAgent.getIp())) {
                throw new BaseException("500", "在代理 " + backupStorageAgent.getIp() + " 上找不到备份文件: " + backupFileOnStorage);
            }
            backupFileSize = RemoteFileUtil.getFileSize(backupStorageAgent.getId(), backupFileOnStorage);
        }

        if (backupFileSize <= 0) {
            throw new BaseException("500", "备份文件大小无效 (<=0 B): " + backupFileOnStorage);
        }

        String targetDir = targetServer.getServerDir();
        String targetIp = targetServer.getMachineInfo().getIp(); // 目标服务器的IP
        if (StrUtil.isBlank(targetDir)) {
            throw new BaseException("500", "目标服务 " + targetServer.getServerName() + " 的安装目录为空");
        }

        // The result of getDiskSpaceByIp is scaled by 1024*1024 here, so it is treated as
        // mebibytes. Example: 5000 becomes 5,242,880,000 bytes.
        long availableSpaceOnTargetBytes = RemoteFileUtil.getDiskSpaceByIp(targetIp, targetDir) * 1024L * 1024L;

        // Example: a 1,073,741,824-byte archive gives 2,684,354,560 + 1,073,741,824 =
        // 3,758,096,384 bytes, reported as 3.50 GB. The double product is truncated to long before
        // the addition.
        long requiredSpaceBytes = (long) (backupFileSize * 2.5) + backupFileSize;

        if (availableSpaceOnTargetBytes < requiredSpaceBytes) {
            throw new BaseException("500", String.format(
                    "目标服务器 %s (%s) 磁盘空间不足以还原服务 %s。需要: %.2f GB, 可用: %.2f GB。(备份文件大小: %.2f MB)",
                    targetServer.getMachineInfo().getMachineName(), targetIp, targetServer.getServerName(),
                    (double) requiredSpaceBytes / (1024 * 1024 * 1024),
                    (double) availableSpaceOnTargetBytes / (1024 * 1024 * 1024),
                    (double) backupFileSize / (1024 * 1024)
            ));
        }
        LoggerUtil.writeInfoLog(LOG_PREFIX + "服务 '{}' 在 {} 上的磁盘空间检查通过, 需要 {} GB, 可用 {} GB",
                targetServer.getServerName(), targetIp,
                (double) requiredSpaceBytes / (1024 * 1024 * 1024),
                (double) availableSpaceOnTargetBytes / (1024 * 1024 * 1024));
    }

    /**
     * Sorts by ascending priority, so higher numbers start later. Ties, including all unlisted
     * services at priority 0, are ordered by name ignoring case. Names are lowercased before the
     * lookup, so E10-FRONT still gets 100.
     */
    private List<ServerInfo> sortServersByDependencies(List<ServerInfo> servers) {
        LoggerUtil.writeInfoLog(LOG_PREFIX + "根据依赖关系对 {} 个服务进行排序", servers.size());
        Map<String, Integer> startupPriority = new HashMap<>();
        startupPriority.put("e10-front", 100);
        startupPriority.put("weaver-intunifyauth-backserver", 90);

        List<ServerInfo> sortedList = new ArrayList<>(servers);
        sortedList.sort((s1, s2) -> {
            int priority1 = startupPriority.getOrDefault(s1.getServerName().toLowerCase(), 0);
            int priority2 = startupPriority.getOrDefault(s2.getServerName().toLowerCase(), 0);

            if (priority1 != priority2) {
                return Integer.compare(priority1, priority2);
            }

            return s1.getServerName().compareToIgnoreCase(s2.getServerName());
        });

        LoggerUtil.writeInfoLog(LOG_PREFIX + "服务启动顺序: {}",
                sortedList.stream()
                        .map(server -> String.format("%s(优先级:%d)", server.getServerName(),
                                startupPriority.getOrDefault(server.getServerName().toLowerCase(), 0)))
                        .collect(Collectors.joining(" -> ")));

        LoggerUtil.writeInfoLog(LOG_PREFIX + "服务排序完成");
        return sortedList;
    }

    /**
     * Submits one task per server to the shared pool in list order, then waits up to 20 minutes
     * for all of them. Each task catches its own exceptions and reports them as progress, so the
     * combined future completes normally unless the timeout fires.
     */
    private void stopServices(String webSocketTargetId, String backupTaskId, List<ServerInfo> serversToStop) {
        LoggerUtil.writeInfoLog(LOG_PREFIX + "正在停止 {} 个服务...", serversToStop.size());
        List<CompletableFuture<Void>> futures = new ArrayList<>();

        for (ServerInfo server : serversToStop) {
            futures.add(CompletableFuture.runAsync(() -> {
                try {
                    LoggerUtil.writeInfoLog(LOG_PREFIX + "正在停止服务: {} (位于 {})", server.getServerName(), server.getMachineInfo().getIp());
                    updateRecoveryProgress(webSocketTargetId, backupTaskId, server.getServerName(), server.getId(), "停止中", "0", "正在停止服务...");

                    Map<String, Object> map = new HashMap<>();
                    map.put("id", server.getId());
                    map.put("serverName", server.getServerName());
                    boolean stopped = ServerAction.getInstance().stopServer(map);
                    // A fixed five-second pause follows each stop call, whether or not it
                    // succeeded, before the result is reported.
                    Thread.sleep(5000);
                    if (stopped) {
                        updateRecoveryProgress(webSocketTargetId, backupTaskId, server.getServerName(), server.getId(), "已停止", "100", "服务已停止。");
                        LoggerUtil.writeInfoLog(LOG_PREFIX + "服务 {} 已停止。", server.getServerName());
                    } else {
                        updateRecoveryProgress(webSocketTargetId, backupTaskId, server.getServerName(), server.getId(), "停止失败", "0", "服务停止失败或超时。");
                        LoggerUtil.writeInfoLog(LOG_PREFIX + "未能停止服务 {} 或超时。", server.getServerName());
                        LoggerUtil.writeInfoLog(LOG_PREFIX + "尽管停止失败，将继续对服务 {} 执行还原操作", server.getServerName());
                    }
                } catch (Exception e) {
                    LoggerUtil.writeErrorLog(e, LOG_PREFIX + "停止服务 {} 时发生异常: {}", server.getServerName(), e.getMessage());
                    updateRecoveryProgress(webSocketTargetId, backupTaskId, server.getServerName(), server.getId(), "停止失败", "0", "停止服务时发生错误: " + e.getMessage());
                    LoggerUtil.writeInfoLog(LOG_PREFIX + "尽管停止失败，将继续对服务 {} 执行还原操作", server.getServerName());
                }
            }, executorService));
        }

        try {
            CompletableFuture<Void> allFutures = CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]));
            // A separate scheduler completes the combined future exceptionally after 20 minutes.
            // join then throws a CompletionException whose cause is the TimeoutException. Tasks
            // still running are not cancelled and carry on in the pool.
            ScheduledExecutorService timeoutExecutor = Executors.newSingleThreadScheduledExecutor();
            ScheduledFuture<?> timeoutFuture = timeoutExecutor.schedule(() -> {
                allFutures.completeExceptionally(new TimeoutException("等待服务停止超时"));
            }, 20, TimeUnit.MINUTES);

            try {
                allFutures.join();
                // The pending timeout is cancelled, and its scheduler is shut down in finally, so
                // no scheduler thread from this call stays alive.
                timeoutFuture.cancel(false);
            } finally {
                timeoutExecutor.shutdownNow();
            }
            LoggerUtil.writeInfoLog(LOG_PREFIX + "所有服务停止操作已完成。");
        } catch (CompletionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof TimeoutException) {
                LoggerUtil.writeErrorLog(e, LOG_PREFIX + "等待服务停止时发生超时: {}。继续后续操作。", cause.getMessage());
            } else {
                LoggerUtil.writeErrorLog(e, LOG_PREFIX + "等待服务停止时发生错误: {}。继续后续操作。", e.getMessage());
            }
        }
    }

    /**
     * Moves the live service directory aside instead of copying it, so the original path is gone
     * until replaceServiceContent recreates it. Returns the new path, or null when machine info,
     * the directory path or the directory itself is missing. Every other failure surfaces as an
     * IOException.
     */
    private String backupCurrentServiceDirectory(ServerInfo server) throws IOException {
        if (server == null || server.getMachineInfo() == null) {
            LoggerUtil.writeInfoLog(LOG_PREFIX + "服务或机器信息为空，无法执行备份");
            return null;
        }

        String serviceDirPath = server.getServerDir();
        // For names containing leveldb, the directory two levels above the server dir is used.
        // restoreServiceFilesForAllServers and rollbackServices apply the same adjustment, so all
        // three touch the same directory.
        if(server.getServerName().contains("leveldb")) {
            serviceDirPath = FileUtil.getParent(serviceDirPath,2);
        }
        
        if (StrUtil.isBlank(serviceDirPath)) {
            LoggerUtil.writeInfoLog(LOG_PREFIX + "服务 {} 的目录路径为空", server.getServerName());
            return null;
        }
        
        File serviceDirFile = new File(serviceDirPath);
        String timestamp = DateUtil.format(new java.util.Date(), "yyyyMMddHHmmss");
        // A 14-digit yyyyMMddHHmmss stamp is appended. Two runs for the same directory within one
        // second would therefore produce the same name.
        String preRecoveryBackupDirPath = serviceDirPath + "_recovery_backup_" + timestamp;
        String machineId = server.getMachineInfo().getId();
        String serverIp = server.getMachineInfo().getIp();
        
        LoggerUtil.writeInfoLog(LOG_PREFIX + "正在将机器 {} 上的当前服务目录 {} 重命名备份到 {}", serverIp, serviceDirPath, preRecoveryBackupDirPath);
        
        try {
            // 检查目标路径是否是在主控机器上
            if (machineInfoManager.isMasterMonitor(machineId)) {
                if (!serviceDirFile.exists() || !serviceDirFile.isDirectory()) {
                    LoggerUtil.writeInfoLog(LOG_PREFIX + "服务目录 {} 在主节点 {} 上不存在或不是目录。跳过恢复前备份。", serviceDirPath, serverIp);
                    return null;
                }

                LoggerUtil.writeInfoLog(LOG_PREFIX + "在主节点 {} 上使用重命名方式备份目录 {} 到 {}", serverIp, serviceDirPath, preRecoveryBackupDirPath);
                // A false result from WindowsHandleUtil.safeRenameDirectory aborts. The check
                // below also confirms that the renamed path is a directory.
                boolean renamed = WindowsHandleUtil.safeRenameDirectory(serviceDirPath, preRecoveryBackupDirPath, 3);
                if (!renamed) {
                    throw new IOException("无法重命名目录 " + serviceDirPath + " 为 " + preRecoveryBackupDirPath);
                }
                
                // 确保重命名操作成功
                File preRecoveryBackupDirFile = new File(preRecoveryBackupDirPath);
                if (!preRecoveryBackupDirFile.exists() || !preRecoveryBackupDirFile.isDirectory()) {
                    throw new IOException("重命名后的备份目录不存在或不是目录: " + preRecoveryBackupDirPath);
                }
            } else {
                // 在代理机器上执行重命名操作
                LoggerUtil.writeInfoLog(LOG_PREFIX + "在代理机器 {} 上重命名备份目录 {} 到 {}", serverIp, serviceDirPath, preRecoveryBackupDirPath);
                
                // 检查源目录是否存在
                if (!RemoteFileUtil.existsSafe(serviceDirPath, serverIp)) {
                    LoggerUtil.writeInfoLog(LOG_PREFIX + "服务目录 {} 在代理机器 {} 上不存在。跳过恢复前备份。", serviceDirPath, serverIp);
                    return null;
                }
                
                // 首先尝试使用RemoteFileUtil的moveDirectory方法
                boolean moved = RemoteFileUtil.moveDirectory(serviceDirPath, preRecoveryBackupDirPath, serverIp);
                
                // 如果moveDirectory失败，尝试其他方式
                if (!moved) {
                    LoggerUtil.writeInfoLog(LOG_PREFIX + "RemoteFileUtil.moveDirectory 在代理机 {} 上失败，尝试通过系统命令。", serverIp);
                    
                    // 判断是否为Linux环境
                    boolean isLinux = SystemUtil.getOsInfo().isLinux();
                    // The branch is chosen from SystemUtil's OS info, which describes the machine
                    // running this code. On Linux, mv runs through executeRemoteCommand, which
                    // throws on a non-success response, so reaching the next line means the agent
                    // reported success.
                    if (isLinux) {
                        // 通过代理执行 mv 命令，成功时设置为true
                        executeRemoteCommand(machineId, String.format("mv '%s' '%s'", serviceDirPath, preRecoveryBackupDirPath));
                        moved = true;
                    } else {
                        LoggerUtil.writeInfoLog(LOG_PREFIX + "Windows代理机器环境，尝试通过代理执行句柄处理");
                        
                        // 准备参数
                        Map<String, Object> handleParams = new HashMap<>();
                        // Other systems call the agent's safeRenameDirectory endpoint with the
                        // source and target paths. Any exception here only leaves moved false, and
                        // the check after the branch turns that into an IOException.
                        handleParams.put("sourcePath", serviceDirPath);
                        handleParams.put("targetPath", preRecoveryBackupDirPath);
                        
                        try {
                            // 调用代理的重命名方法
                            String resp = HttpClient.doPostSecurity(
                                    "safeRenameDirectory",
                                    "e-monitor-robot-server",
                                    serverIp,
                                    handleParams,
                                    HTTP_TIMEOUT_MEDIUM,
                                    HTTP_TIMEOUT_MEDIUM
                            );
                            
                            if (StrUtil.isBlank(resp)) {
                                throw new BaseException("500", "代理 " + serverIp + " 通信错误或响应为空");
                            }
                            
                            JSONObject result = JSONObject.parseObject(resp);
                            // Success requires a status field equal to the string 1. Otherwise the
                            // agent's message, or a generic text when nothing could be parsed,
                            // goes into the exception.
                            if (result == null || !result.containsKey("status") || !"1".equals(result.getString("status"))) {
                                String errorMsg = result != null ? result.getString("message") : "来自代理的未知错误。";
                                LoggerUtil.writeInfoLog(LOG_PREFIX + "文件在 {} 上移动失败。响应: {}", serverIp, resp);
                                throw new BaseException("500", "文件移动在 " + serverIp + " 上失败: " + errorMsg);
                            }
                            
                            // 成功时设置为true
                            LoggerUtil.writeInfoLog(LOG_PREFIX + "通过代理机句柄工具成功重命名目录");
                            moved = true;
                        } catch (Exception e) {
                            // 记录错误但不抛出异常，由后续的 moved 检查统一处理
                            LoggerUtil.writeErrorLog(e, LOG_PREFIX + "调用代理机句柄工具失败: {}", e.getMessage());
                        }
                    }
                }
                
                // Single failure point for all three move attempts: the RemoteFileUtil move, the
                // mv command and the agent endpoint.
                if (!moved) {
                    throw new IOException("无法在代理机 " + serverIp + " 上重命名目录 " + serviceDirPath + " 为 " + preRecoveryBackupDirPath);
                }
                
                // 再次确认备份目录存在
                if (!RemoteFileUtil.existsSafe(preRecoveryBackupDirPath, serverIp)) {
                    throw new IOException("重命名后的备份目录在代理机器上不存在: " + preRecoveryBackupDirPath);
                }
                
                // 验证原目录是否还存在(如果存在表示重命名可能不完整)
                if (RemoteFileUtil.existsSafe(serviceDirPath, serverIp)) {
                    LoggerUtil.writeErrorLog(null, LOG_PREFIX + "警告：原目录 {} 在重命名后仍然存在", serviceDirPath);
                }
            }
            
            LoggerUtil.writeInfoLog(LOG_PREFIX + "机器 {} 上的目录 {} 成功备份到 {}", serverIp, serviceDirPath, preRecoveryBackupDirPath);
            return preRecoveryBackupDirPath;
        } catch (Exception e) {
            // Every failure, including BaseException from agent calls, is logged and rethrown as
            // an IOException. recovery's restore-phase catch handles it by rolling back.
            LoggerUtil.writeErrorLog(e, LOG_PREFIX + "备份机器 {} 上的服务目录 {} 失败: {}", serverIp, serviceDirPath, e.getMessage());
            // 重新抛出异常，确保错误传递给调用方
            throw new IOException("备份服务目录失败: " + e.getMessage(), e);
        }
    }

    /**
     * Each server's archive is staged from the storage machine to a master temp dir, then to a
     * target temp dir, an unzipped dir and finally the service dir, one server at a time in sorted
     * order. Progress is 5 at the start, 10 and 25 around the agent download, 30 and 50 around the
     * upload, 55 and 70 around unzipping, 75 for the copy, 85 to 95 for config items and 100 at
     * the end.
     */
    private void restoreServiceFilesForAllServers(String webSocketTargetId, String backupTaskId, Map<String, List<ServerInfo>> backupFileToServersMap, List<ServerInfo> sortedServersToRecover, String backupFileStorageMachineId, Map<String, String> preRecoveryBackupDirs) throws IOException {
        MachineInfo masterMachine = machineInfoManager.getLocalMachine();
        if (masterMachine == null) {
            throw new BaseException("500", "无法获取主控机器信息");
        }
        // There is one master temp directory per task id, under the master's temp dir from
        // RemoteFileUtil. The finally block deletes it whether or not the loop succeeds.
        String masterTempBaseDir = Paths.get(RemoteFileUtil.getRemoteTmpDir(masterMachine.getId()), "emonitor_recovery_master_temp_" + backupTaskId).toString();
        File masterTempBaseDirFile = new File(masterTempBaseDir);

        try {
            FileUtil.mkdir(masterTempBaseDirFile);
            LoggerUtil.writeInfoLog(LOG_PREFIX + "已创建主节点临时目录: {}", masterTempBaseDir);

            for (ServerInfo serverToRestore : sortedServersToRecover) {
                String serverName = serverToRestore.getServerName();
                String serverId = serverToRestore.getId(); // serverId for progress updates
                MachineInfo targetMachine = serverToRestore.getMachineInfo();
                String targetMachineId = targetMachine.getId();
                String targetMachineIp = targetMachine.getIp();
                boolean isTargetMaster = machineInfoManager.isMasterMonitor(targetMachineId);
                // Taken from the OS running this code, not queried from the target machine. It
                // only decides whether the unzip command fallback is tried.
                boolean targetIsWindows = !SystemUtil.getOsInfo().isLinux();

                updateRecoveryProgress(webSocketTargetId, backupTaskId, serverName, serverId, "开始文件传输", "5", "准备传输备份文件...");
                String backupZipFileOnStorage = findBackupFileForServer(backupFileToServersMap, serverToRestore);
                // A server without an archive entry is reported failed and skipped, and the loop
                // goes on with the other servers.
                if (StrUtil.isBlank(backupZipFileOnStorage)) {
                    LoggerUtil.writeErrorLog(null, LOG_PREFIX + "未找到服务 {} 的备份文件。跳过此服务的恢复。", serverName);
                    updateRecoveryProgress(webSocketTargetId, backupTaskId, serverName, serverId, "还原失败", "0", "未找到对应的备份文件。");
                    continue;
                }
                String backupZipFileNameOnly = Paths.get(backupZipFileOnStorage).getFileName().toString();
                String zipFileOnMasterTempPath = Paths.get(masterTempBaseDir, backupZipFileNameOnly).toString();
                File zipFileOnMasterTemp = new File(zipFileOnMasterTempPath);

                // An archive on an agent is downloaded to the master temp dir with two-hour
                // timeouts; a false result, a missing file or zero length aborts with an
                // IOException. An archive on the master is copied into the temp dir unless the
                // normalized paths are equal.
                if (!machineInfoManager.isMasterMonitor(backupFileStorageMachineId)) {
                    LoggerUtil.writeInfoLog(LOG_PREFIX + "备份文件 {} 位于代理 {}。正在下载到主节点临时路径 {}", backupZipFileOnStorage, machineInfoManager.getMachineInfoById(backupFileStorageMachineId).getIp(), zipFileOnMasterTempPath);
                    updateRecoveryProgress(webSocketTargetId, backupTaskId, serverName, serverId, "传输中 (Agent->Master)", "10", "从备份服务器下载文件到主节点...");
                    MachineInfo backupStorageAgent = machineInfoManager.getMachineInfoById(backupFileStorageMachineId);
                    if (backupStorageAgent == null) {
                        throw new BaseException("500", "找不到备份存储代理的机器信息: " + backupFileStorageMachineId);
                    }
                    boolean downloaded = HttpClient.postDownLoadSecurity(backupStorageAgent.getIp(), backupZipFileOnStorage, zipFileOnMasterTempPath, HTTP_TIMEOUT_LARGE_TRANSFER, HTTP_TIMEOUT_LARGE_TRANSFER);
                    if (!downloaded || !zipFileOnMasterTemp.exists() || zipFileOnMasterTemp.length() == 0) {
                        throw new IOException("从代理 " + backupStorageAgent.getIp() + " 下载备份文件 " + backupZipFileOnStorage + " 到主节点失败。");
                    }
                    LoggerUtil.writeInfoLog(LOG_PREFIX + "成功将 {} 下载到主节点的 {}", backupZipFileNameOnly, zipFileOnMasterTempPath);
                    updateRecoveryProgress(webSocketTargetId, backupTaskId, serverName, serverId, "传输中 (Agent->Master)", "25", "文件已下载到主节点。");
                } else {
                    // 比较源文件路径和目标文件路径是否相同（跨平台兼容）
                    Path sourcePath = Paths.get(backupZipFileOnStorage).toAbsolutePath().normalize();
                    Path targetPath = zipFileOnMasterTemp.toPath().toAbsolutePath().normalize();
                    
                    // 只在源文件和目标文件不是同一个时才进行复制
                    if (!sourcePath.equals(targetPath)) {
                        LoggerUtil.writeInfoLog(LOG_PREFIX + "备份文件 {} 位于主节点但不在临时目录中。正在复制到 {}", backupZipFileOnStorage, zipFileOnMasterTempPath);
                        FileUtil.copy(backupZipFileOnStorage, zipFileOnMasterTempPath, true);
                    } else {
                        LoggerUtil.writeInfoLog(LOG_PREFIX + "备份文件 {} 已在主节点临时路径中。", zipFileOnMasterTempPath);
                    }
                    updateRecoveryProgress(webSocketTargetId, backupTaskId, serverName, serverId, "文件就绪 (Master)", "25", "文件已在主节点准备好。");
                }

                String targetTempDirForThisServer; 
                // A master target uses the master temp dir as its base, so its target temp dir is
                // a subdirectory of that; an agent target uses the agent's own temp dir. The name
                // includes the server name and task id, so each server in a task gets its own
                // directory.
                String targetMachineTempBase = isTargetMaster ? masterTempBaseDir : RemoteFileUtil.getRemoteTmpDir(targetMachineId);
                targetTempDirForThisServer = Paths.get(targetMachineTempBase, "emonitor_recovery_target_temp_" + serverName + "_" + backupTaskId).toString();
                File targetTempDirFile = new File(targetTempDirForThisServer);
                
                String zipFileOnTargetMachineTempPath = Paths.get(targetTempDirForThisServer, backupZipFileNameOnly).toString();
                File zipFileOnTargetMachineTemp = new File(zipFileOnTargetMachineTempPath);

                if (isTargetMaster) {
                    FileUtil.mkdir(targetTempDirFile);
                    // 比较源文件路径和目标文件路径是否相同（跨平台兼容）
                    Path sourceZipPath = zipFileOnMasterTemp.toPath().toAbsolutePath().normalize();
                    Path targetZipPath = zipFileOnTargetMachineTemp.toPath().toAbsolutePath().normalize();
                    
                    // 只在源文件和目标文件不是同一个时才进行复制
                    if (!sourceZipPath.equals(targetZipPath)) {
                        FileUtil.copy(zipFileOnMasterTemp, zipFileOnTargetMachineTemp, true);
                    }
                    LoggerUtil.writeInfoLog(LOG_PREFIX + "目标是主节点。文件 {} 已在主节点目标临时路径 {}", backupZipFileNameOnly, zipFileOnTargetMachineTempPath);
                    updateRecoveryProgress(webSocketTargetId, backupTaskId, serverName, serverId, "文件就绪 (Target=Master)", "50", "文件已在目标服务器准备好。");
                } else { // Target is an Agent
                    // The directory is created on the agent before the upload. The upload is
                    // accepted only once the file exists there with a non-zero size.
                    RemoteFileUtil.createDir(targetMachineId, targetTempDirForThisServer);
                    LoggerUtil.writeInfoLog(LOG_PREFIX + "目标机器 {} 是一个代理。正在将 {} 从主节点上传到代理临时路径 {}", targetMachineIp, zipFileOnMasterTempPath, targetTempDirForThisServer);
                    updateRecoveryProgress(webSocketTargetId, backupTaskId, serverName, serverId, "传输中 (Master->Agent)", "30", "从主节点上传文件到目标服务器...");
                    List<String> filesToUpload = Collections.singletonList(zipFileOnMasterTempPath);
                    HttpClient.postUpdateSecurity(targetMachineIp, false, targetTempDirForThisServer, filesToUpload);
                    if (!RemoteFileUtil.existsSafe(zipFileOnTargetMachineTempPath, targetMachineIp) || RemoteFileUtil.getFileSize(targetMachineId, zipFileOnTargetMachineTempPath) == 0) {
                        throw new IOException("从主节点上传备份文件 " + zipFileOnMasterTempPath + " 到代理 " + targetMachineIp + " 失败。");
                    }
                    LoggerUtil.writeInfoLog(LOG_PREFIX + "成功将 {} 上传到代理 {} 的 {}", backupZipFileNameOnly, targetMachineIp, zipFileOnTargetMachineTempPath);
                    updateRecoveryProgress(webSocketTargetId, backupTaskId, serverName, serverId, "传输中 (Master->Agent)", "50", "文件已上传到目标服务器。");
                }

                String unzippedContentDirOnTarget = Paths.get(targetTempDirForThisServer, serverName + "_unzipped").toString();
                File unzippedContentDirFile = new File(unzippedContentDirOnTarget);

                LoggerUtil.writeInfoLog(LOG_PREFIX + "正在目标机器 {} 上将 {} 解压到 {}", targetMachineIp, zipFileOnTargetMachineTempPath, unzippedContentDirOnTarget);
                updateRecoveryProgress(webSocketTargetId, backupTaskId, serverName, serverId, "解压中", "55", "正在目标服务器解压文件...");

                // Extraction on the master uses unzipFileNatively, which rejects entries that
                // resolve outside the destination. On an agent, RemoteFileUtil.unzip2Path is tried
                // first, then unzip -o -q (overwrite, quiet) through the agent, unless the local
                // OS is not Linux.
                if (isTargetMaster) {
                    FileUtil.mkdir(unzippedContentDirFile);
                    // 在主节点上直接使用原生java进行解压（兼容所有操作系统）
                    try {
                        unzipFileNatively(zipFileOnTargetMachineTemp, unzippedContentDirFile);
                    } catch (IOException e) {
                        LoggerUtil.writeErrorLog(e, LOG_PREFIX + "在主节点解压 {} 时出错: {}", zipFileOnTargetMachineTempPath, e.getMessage());
                        throw new IOException("解压文件失败: " + zipFileOnTargetMachineTempPath, e);
                    }
                } else { // Target is an Agent
                    RemoteFileUtil.createDir(targetMachineId, unzippedContentDirOnTarget);
                    
                    // 首先尝试使用RemoteFileUtil的unzip2Path方法
                    boolean unzipped = RemoteFileUtil.unzip2Path(targetMachineId, zipFileOnTargetMachineTempPath, unzippedContentDirOnTarget);
                    
                    // 如果RemoteFileUtil解压失败，尝试使用系统命令
                    if (!unzipped) {
                        LoggerUtil.writeInfoLog(LOG_PREFIX + "使用RemoteFileUtil解压 {} 失败，尝试使用命令行", zipFileOnTargetMachineTempPath);
                        
                        // 检查目标是否为Windows
                        if (targetIsWindows) {
                            throw new IOException("无法在Windows代理上解压文件：" + zipFileOnTargetMachineTempPath);
                        }
                        
                        // Linux系统，使用unzip命令
                        String unzipCommand = String.format("unzip -o -q '%s' -d '%s'", 
                            zipFileOnTargetMachineTempPath, 
                            unzippedContentDirOnTarget
                        );
                        executeRemoteCommand(targetMachineId, unzipCommand);
                    }
                    
                    // 验证解压结果
                    if (!RemoteFileUtil.existsSafe(unzippedContentDirOnTarget, targetMachineIp)) {
                        throw new IOException("在代理 " + targetMachineIp + " 上解压到 " + unzippedContentDirOnTarget + " 失败");
                    }
                }
                
                LoggerUtil.writeInfoLog(LOG_PREFIX + "成功在目标 {} 上解压 {}", targetMachineIp, backupZipFileNameOnly);
                updateRecoveryProgress(webSocketTargetId, backupTaskId, serverName, serverId, "解压完成", "70", "文件解压完成。");

                LoggerUtil.writeInfoLog(LOG_PREFIX + "正在替换 {} (位于 {}) 的服务文件，来源为 {}", serverName, targetMachineIp, unzippedContentDirOnTarget);
                updateRecoveryProgress(webSocketTargetId, backupTaskId, serverName, serverId, "还原文件", "75", "正在替换服务文件...");
                // Same leveldb adjustment as in backupCurrentServiceDirectory, so the files land
                // in the directory that was renamed aside.
                String serverDir = serverToRestore.getServerDir();
                if(serverToRestore.getServerName().contains("leveldb")) {
                    serverDir = FileUtil.getParent(serverDir,2);
                }
                replaceServiceContent(targetMachineId, unzippedContentDirOnTarget, serverDir, serverToRestore, preRecoveryBackupDirs);
                LoggerUtil.writeInfoLog(LOG_PREFIX + "成功替换服务 {} 的文件", serverName);

                // 从恢复前备份中恢复原始配置信息
                String preRecoveryBackupPath = preRecoveryBackupDirs.get(serverToRestore.getId());
                // Configuration items are put back only for Java servers that have a pre-recovery
                // copy. Errors there are logged and never fail the restore.
                boolean isJavaServer = serverInfoManager.isJavaServer(serverToRestore.getId());
                if (StrUtil.isNotBlank(preRecoveryBackupPath) && isJavaServer){
                    try {
                        restoreOriginalConfigFromBackup(targetMachineId, preRecoveryBackupPath, serverDir, serverName, webSocketTargetId, backupTaskId, serverId);
                    } catch (Exception e) {
                        LoggerUtil.writeErrorLog(e, LOG_PREFIX + "恢复服务 {} 的原始配置失败，但继续还原流程: {}", serverName, e.getMessage());
                        // 不影响主流程，只记录错误
                    }
                } else {
                    LoggerUtil.writeInfoLog(LOG_PREFIX + "服务 {} 没有找到恢复前备份，跳过配置恢复", serverName);
                }

                updateRecoveryProgress(webSocketTargetId, backupTaskId, serverName, serverId, "还原完成", "100", "服务文件还原完成。");
                
                LoggerUtil.writeInfoLog(LOG_PREFIX + "正在清理目标机器 {} 上的临时目录 {}", targetMachineIp, targetTempDirForThisServer);
                // A cleanup failure is only logged, so leftover temp files never stop the next
                // server.
                try {
                    cleanupDir(targetMachineId, targetTempDirForThisServer);
                } catch (Exception e) {
                    LoggerUtil.writeErrorLog(e, LOG_PREFIX + "清理目标临时目录失败: {}. 继续处理下一个服务。", e.getMessage());
                }
            }
        } catch (IOException e) {LoggerUtil.writeErrorLog(e, LOG_PREFIX + "在服务文件恢复阶段发生错误: {}", e.getMessage());
            // Only IOException is caught here. BaseException and other runtime errors skip these
            // failure messages and go straight to recovery, though the finally block still runs.
            // Every server in the list, including those already restored, is reported failed
            // before the rethrow.
            sortedServersToRecover.forEach(s -> updateRecoveryProgress(webSocketTargetId, backupTaskId, s.getServerName(), s.getId(), "还原失败", "0", "还原文件时出错: " + e.getMessage()));
            throw new IOException("还原服务文件阶段失败: " + e.getMessage(), e);
        } finally {
            LoggerUtil.writeInfoLog(LOG_PREFIX + "正在清理主节点临时目录: {}", masterTempBaseDir);
            try {
                // FileUtil.del removes the whole tree. A failure is only logged, so it does not
                // replace an exception that is already propagating.
                FileUtil.del(masterTempBaseDirFile);
            } catch (Exception e) {
                LoggerUtil.writeErrorLog(e, LOG_PREFIX + "清理主节点临时目录失败: {}", e.getMessage());
            }
        }
    }

    /**
     * Copies the unzipped content into the service directory, creating that directory first
     * because it was renamed aside. If the pre-recovery copy had log, logs or temp directories,
     * they are recreated empty here; their old contents stay in the pre-recovery copy.
     */
    private void replaceServiceContent(String targetMachineId, String sourceUnzippedDirPath, String targetServiceDirPath, ServerInfo serverInfo, Map<String, String> preRecoveryBackupDirs) throws IOException {
        MachineInfo targetMachine = machineInfoManager.getMachineInfoById(targetMachineId);
        if (targetMachine == null) {
            throw new IOException("找不到目标机器: " + targetMachineId);
        }
        
        String targetIp = targetMachine.getIp();
        boolean isTargetMaster = machineInfoManager.isMasterMonitor(targetMachineId);
        boolean isLinux = SystemUtil.getOsInfo().isLinux();

        File sourceUnzippedDir = new File(sourceUnzippedDirPath);
        File targetServiceDir = new File(targetServiceDirPath);

        LoggerUtil.writeInfoLog(LOG_PREFIX + "正在机器 {} 上将 {} 的内容替换为来自 {} 的内容",
                targetIp, targetServiceDirPath, sourceUnzippedDirPath);

        // 保存的备份目录中存在的目录和文件（需要在恢复后重新创建）
        List<String> existingDirsInBackup = new ArrayList<>();
        // 需要在恢复后重新创建的目录列表
        List<String> commonDirs = Arrays.asList("log", "logs", "temp");
        // Null when the service directory was missing and no pre-recovery copy was made; then no
        // directories are recreated.
        String preRecoveryBackupDir = preRecoveryBackupDirs.get(serverInfo.getId());

        if (isTargetMaster) {
            // 主节点上使用Java API处理
            LoggerUtil.writeInfoLog(LOG_PREFIX + "在主节点 {} 上使用Java API替换服务内容", targetIp);

            if (!sourceUnzippedDir.exists() || !sourceUnzippedDir.isDirectory()) {
                throw new IOException("源目录不存在或不是目录: " + sourceUnzippedDirPath);
            }
            
            // 如果存在备份目录，检查是否有需要保留的目录
            if (StrUtil.isNotBlank(preRecoveryBackupDir)) {
                File backupDir = new File(preRecoveryBackupDir);
                if (backupDir.exists() && backupDir.isDirectory()) {
                    LoggerUtil.writeInfoLog(LOG_PREFIX + "检查备份目录 {} 中需要保留的目录", preRecoveryBackupDir);
                    for (String dir : commonDirs) {
                        File dirInBackup = new File(backupDir, dir);
                        if (dirInBackup.exists()) {
                            existingDirsInBackup.add(dir);
                            LoggerUtil.writeInfoLog(LOG_PREFIX + "在备份中发现目录: {}", dir);
                        }
                    }
                }
            }
            
            // 确保目标目录存在
            try {
                // Any failure here, including the IOException just thrown, becomes a BaseException
                // with a generic message.
                if (!targetServiceDir.exists() && !targetServiceDir.mkdirs()) {
                    throw new IOException("无法创建目标目录: " + targetServiceDirPath);
                }
            } catch (Exception e) {
                throw new BaseException("500", "创建目标目录失败");
            }
            
            // 使用Java API复制文件
            try {
                // hutool的copyContent不复制源目录本身，只复制内容
                FileUtil.copyContent(sourceUnzippedDir, targetServiceDir, true);
            } catch (Exception e) {
                throw new RuntimeException("复制内容失败: " + e.getMessage(), e);
            }
            
            // 重新创建备份中存在的目录
            for (String dir : existingDirsInBackup) {
                try {
                    Path dirPath = Paths.get(targetServiceDir.getAbsolutePath(), dir);
                    if (!Files.exists(dirPath)) {
                        FileUtil.mkdir(dirPath.toString());
                        LoggerUtil.writeInfoLog(LOG_PREFIX + "重新创建在备份中存在的目录: {}", dir);
                    }
                } catch (Exception e) {
                    LoggerUtil.writeErrorLog(e, "重新创建目录失败: " + dir);
                    // 继续处理其他目录
                }
            }
            
            // 验证复制结果
            if (FileUtil.isDirEmpty(targetServiceDir)) {
                // An archive whose content unpacked to nothing leaves the directory empty and
                // fails the restore here.
                throw new IOException("复制后目标目录为空: " + targetServiceDirPath);
            }
        } else {
            // 代理机器上通过RemoteFileUtil处理
            LoggerUtil.writeInfoLog(LOG_PREFIX + "在代理机 {} 上替换服务内容", targetIp);
            
            // 检查备份目录中需要保留的目录
            if (StrUtil.isNotBlank(preRecoveryBackupDir) && RemoteFileUtil.existsSafe(preRecoveryBackupDir, targetIp)) {
                LoggerUtil.writeInfoLog(LOG_PREFIX + "检查备份目录 {} 中需要保留的目录", preRecoveryBackupDir);
                for (String dir : commonDirs) {
                    String dirInBackupPath = Paths.get(preRecoveryBackupDir, dir).toString();
                    if (RemoteFileUtil.existsSafe(dirInBackupPath, targetIp)) {
                        existingDirsInBackup.add(dir);
                        LoggerUtil.writeInfoLog(LOG_PREFIX + "在备份中发现目录: {}", dir);
                    }
                }
            }
            
            // 创建目标目录
            LoggerUtil.writeInfoLog(LOG_PREFIX + "创建目标目录: {}", targetServiceDirPath);
            RemoteFileUtil.createDir(targetMachineId, targetServiceDirPath);
            // RemoteFileUtil copies first. If it reports failure, the shell fallback runs when the
            // local OS is Linux; otherwise an IOException ends this server's restore.
            boolean copied = RemoteFileUtil.copyFileForMachineId(sourceUnzippedDirPath, targetServiceDirPath, targetMachineId);
            if (!copied && isLinux) {
                // 如果RemoteFileUtil复制失败，则使用命令行
                LoggerUtil.writeInfoLog(LOG_PREFIX + "使用RemoteFileUtil复制失败，尝试使用Linux命令");
                ensureTrailingSlash(targetServiceDirPath);
                String safeSourceUnzippedDir = ensureTrailingSlash(sourceUnzippedDirPath);
                // cp -a 复制非隐藏文件，并且尽量保留权限等属性。
                // 重要：这个命令不会复制 safeSourceUnzippedDir 目录本身，而是复制其内部的内容。
                // 所以 targetServiceDirPath 必须预先存在。

                // 确保目标路径存在
                String mkdirCmd = String.format("mkdir -p '%s'", targetServiceDirPath);
                executeRemoteCommand(targetMachineId, mkdirCmd);

                String copyCmd = String.format("cp -a '%s'* '%s'",
                        safeSourceUnzippedDir,
                        targetServiceDirPath);
                executeRemoteCommand(targetMachineId, copyCmd);
            } else if (!copied) {
                throw new IOException("无法在Windows代理上替换服务内容：" + targetServiceDirPath);
            }
            
            // 重新创建备份中存在的目录
            for (String dir : existingDirsInBackup) {
                String dirPath = Paths.get(targetServiceDirPath, dir).toString();
                try {
                    if (!RemoteFileUtil.existsSafe(dirPath, targetIp)) {
                        RemoteFileUtil.createDir(targetMachineId, dirPath);
                        LoggerUtil.writeInfoLog(LOG_PREFIX + "重新创建在备份中存在的目录: {}", dir);
                    }
                } catch (Exception e) {
                    LoggerUtil.writeErrorLog(e, "重新创建目录失败: " + dir);
                    // 继续处理其他目录
                }
            }
            
            // 验证复制结果
            if (!RemoteFileUtil.existsSafe(targetServiceDirPath, targetIp)) {
                throw new IOException("复制后目标目录不存在: " + targetServiceDirPath);
            }
        }
        
        LoggerUtil.writeInfoLog(LOG_PREFIX + "机器 {} 上的 {} 内容替换完成", targetIp, targetServiceDirPath);
    }

    /**
     * 恢复服务的原始配置文件和目录，不影响主还原流程
     * @param targetMachineId 目标机器ID
     * @param preRecoveryBackupDir 恢复前备份目录
     * @param serviceDir 服务目录
     * @param serverName 服务名称
     * @param webSocketTargetId WebSocket目标ID，用于推送进度
     * @param backupTaskId 备份任务ID
     * @param serverId 服务ID
     */
    private void restoreOriginalConfigFromBackup(String targetMachineId, String preRecoveryBackupDir, 
                                               String serviceDir, String serverName, 
                                               String webSocketTargetId, String backupTaskId, String serverId) 
        throws IOException {
        // A missing machine only logs and returns. For each of the six items, what the archive
        // brought is replaced by the version found in the pre-recovery copy.
        MachineInfo targetMachine = machineInfoManager.getMachineInfoById(targetMachineId);
        if (targetMachine == null) {
            LoggerUtil.writeInfoLog(LOG_PREFIX + "找不到目标机器: {}，跳过配置恢复", targetMachineId);
            return;
        }
        
        String targetIp = targetMachine.getIp();
        boolean isTargetMaster = machineInfoManager.isMasterMonitor(targetMachineId);
        boolean isLinux = SystemUtil.getOsInfo().isLinux();
        
        // 需要恢复的目录和文件列表
        List<String> restoreItems = Arrays.asList("conf", "bin", "script", "config", "start.sh", "stop.sh");
        
        LoggerUtil.writeInfoLog(LOG_PREFIX + "正在为服务 {} 检查并恢复原始配置文件和目录", serverName);
        // 进度通知：开始恢复配置
        updateRecoveryProgress(webSocketTargetId, backupTaskId, serverName, serverId, "恢复配置", "85", "正在检查需要恢复的配置项...");
        
        // Progress is 85 plus restoredCount/6 of ten points, truncated. Example: one restored item
        // gives 86, three give 90 and all six give 95. Items absent from the backup, and items
        // skipped on Windows, continue before the update, so only restored or failed items send
        // progress.
        int totalItems = restoreItems.size();
        int restoredCount = 0;
        int currentProgress = 85;
        
        for (String item : restoreItems) {
            String backupItemPath = Paths.get(preRecoveryBackupDir, item).toString();
            String targetItemPath = Paths.get(serviceDir, item).toString();
            
            try {
                // 检查备份中是否存在该项目
                boolean itemExistsInBackup = false;
                if (isTargetMaster) {
                    File backupFile = new File(backupItemPath);
                    itemExistsInBackup = backupFile.exists();
                } else {
                    itemExistsInBackup = RemoteFileUtil.existsSafe(backupItemPath, targetIp);
                }
                
                // Only items present in the pre-recovery copy are touched. For a missing item,
                // whatever the archive brought stays in place.
                if (!itemExistsInBackup) {
                    LoggerUtil.writeInfoLog(LOG_PREFIX + "服务 {} 的备份中不存在: {}，跳过", serverName, item);
                    continue;
                }
                
                LoggerUtil.writeInfoLog(LOG_PREFIX + "正在为服务 {} 恢复 {} 从 {} 到 {}", 
                    serverName, item, backupItemPath, targetItemPath);
                
                // On the master, the archive's version of the item is deleted and replaced:
                // directories through copyContent into the recreated path, files through copy with
                // overwrite. Then 775 is applied recursively, and a chmod failure is only logged.
                if (isTargetMaster) {
                    // 主节点处理：使用Java API
                    File backupFile = new File(backupItemPath);
                    File targetFile = new File(targetItemPath);
                    
                    // 删除目标位置
                    if (targetFile.exists()) {
                        FileUtil.del(targetFile);
                    }
                    
                    // 复制备份到目标位置
                    if (backupFile.isDirectory()) {
                        FileUtil.copyContent(backupFile, targetFile, true);
                    } else {
                        FileUtil.copy(backupItemPath, targetItemPath, true);
                    }
                    
                    LoggerUtil.writeInfoLog(LOG_PREFIX + "成功在主节点 {} 上恢复服务 {} 的 {}", 
                        targetIp, serverName, item);
                    
                    // 为目标文件或目录添加执行权限
                    if (Files.exists(Paths.get(targetItemPath))) {
                        try {
                            UpFileUtil.addRChmod(targetItemPath, "775");
                            LoggerUtil.writeInfoLog(LOG_PREFIX + "为 {} 目录添加执行权限", targetItemPath);
                        } catch (Exception e) {
                            LoggerUtil.writeErrorLog(e, "为目录添加执行权限失败");
                        }
                    }
                } else {
                    // 代理机处理：使用代理命令
                    
                    // 首先删除目标位置
                    if (RemoteFileUtil.existsSafe(targetItemPath, targetIp)) {
                        // On an agent, the current item is deleted before it is copied back from
                        // the pre-recovery copy. If neither RemoteFileUtil nor the Linux cp -a
                        // fallback can be used, the item is skipped without being counted.
                        RemoteFileUtil.deleteFileForMachineId(targetItemPath, targetMachineId);
                    }
                    
                    // 尝试使用RemoteFileUtil复制
                    boolean copied = RemoteFileUtil.copyFileForMachineId(backupItemPath, targetItemPath, targetMachineId);
                    
                    // 如果RemoteFileUtil复制失败，并且是Linux环境，尝试使用命令行
                    if (!copied && isLinux) {
                        LoggerUtil.writeInfoLog(LOG_PREFIX + "使用RemoteFileUtil复制 {} 失败，尝试使用Linux命令", item);
                        
                        // 确保目标父目录存在
                        String targetParent = Paths.get(targetItemPath).getParent().toString();
                        RemoteFileUtil.createDir(targetMachineId, targetParent);
                        
                        // 使用cp命令复制
                        String copyCmd = String.format("cp -a '%s' '%s'", backupItemPath, targetItemPath);
                        executeRemoteCommand(targetMachineId, copyCmd);
                    } else if (!copied) {
                        // 在Windows上跳过
                        LoggerUtil.writeInfoLog(LOG_PREFIX + "无法在Windows代理上恢复 {}，跳过", item);
                        continue;
                    }
                    
                    LoggerUtil.writeInfoLog(LOG_PREFIX + "成功在代理 {} 上恢复服务 {} 的 {}", 
                        targetIp, serverName, item);
                    
                    // 为目标文件或目录添加执行权限
                    if (RemoteFileUtil.existsSafe(targetItemPath, targetIp)) {
                        LoggerUtil.writeInfoLog(LOG_PREFIX + "为 {} 目录添加执行权限", targetItemPath);
                        // RemoteFileUtil.power runs inside the try. An error there is caught by
                        // the per-item handler below, so the item is not counted.
                        RemoteFileUtil.power(targetItemPath, targetMachineId);
                    }
                }
                
                // Counted only when the whole item succeeded. The catch below logs any error and
                // the loop continues.
                restoredCount++;
                
            } catch (Exception e) {
                // 记录错误但继续处理其他项目，不影响主流程
                LoggerUtil.writeErrorLog(e, LOG_PREFIX + "恢复服务 {} 的 {} 失败: {}", 
                    serverName, item, e.getMessage());
            }
            
            // 进度通知：每处理一个项目更新一次进度
            currentProgress = 85 + (int)((double)restoredCount / totalItems * 10.0);
            updateRecoveryProgress(webSocketTargetId, backupTaskId, serverName, serverId, 
                "恢复配置", String.valueOf(currentProgress), 
                String.format("已恢复 %d/%d 配置项", restoredCount, totalItems));
        }
        
        // Both branches report 95, so this step always ends at the same progress value.
        if (restoredCount > 0) {
            // 进度通知：配置恢复完成
            updateRecoveryProgress(webSocketTargetId, backupTaskId, serverName, serverId, 
                "恢复配置", "95", 
                String.format("配置恢复完成，成功恢复 %d 项配置", restoredCount));
            
            LoggerUtil.writeInfoLog(LOG_PREFIX + "服务 {} 的配置恢复完成，成功恢复 {} 项", serverName, restoredCount);
        } else {
            // 进度通知：无配置需要恢复
            updateRecoveryProgress(webSocketTargetId, backupTaskId, serverName, serverId, 
                "恢复配置", "95", "未找到需要恢复的配置项");
            
            LoggerUtil.writeInfoLog(LOG_PREFIX + "服务 {} 没有找到需要恢复的配置项", serverName);
        }
    }

    /**
     * Appends / only when it is missing. Example: /a/b gives /a/b/, and /a/b/ is returned
     * unchanged. A null path is not accepted.
     */
    private String ensureTrailingSlash(String path) {
        return path.endsWith("/") ? path : path + "/";
    }

    /**
     * Works like stopServices: one pool task per server in list order, each catching its own
     * errors, a ten-second pause after each start call, and a 45-minute cap on the combined wait.
     * Failed starts and the timeout are logged rather than thrown.
     */
    private void startServices(String webSocketTargetId, String backupTaskId, List<ServerInfo> serversToStart) {
        LoggerUtil.writeInfoLog(LOG_PREFIX + "正在启动 {} 个服务...", serversToStart.size());
        List<CompletableFuture<Void>> futures = new ArrayList<>();

        for (ServerInfo server : serversToStart) {
            futures.add(CompletableFuture.runAsync(() -> {
                try {
                    LoggerUtil.writeInfoLog(LOG_PREFIX + "正在启动服务: {} (位于 {})", server.getServerName(), server.getMachineInfo().getIp());
                    updateRecoveryProgress(webSocketTargetId, backupTaskId, server.getServerName(), server.getId(), "启动中", "0", "正在启动服务...");

                    Map<String, Object> map = new HashMap<>();
                    map.put("id", server.getId());
                    map.put("serverName", server.getServerName());
                    boolean started = ServerAction.getInstance().startServer(map);
                    Thread.sleep(10000);
                    if (started) {
                        updateRecoveryProgress(webSocketTargetId, backupTaskId, server.getServerName(), server.getId(), "已启动", "100", "服务已启动。");
                        LoggerUtil.writeInfoLog(LOG_PREFIX + "服务 {} 已启动。", server.getServerName());
                    } else {
                        updateRecoveryProgress(webSocketTargetId, backupTaskId, server.getServerName(), server.getId(), "启动失败", "0", "服务启动失败或超时。");
                        LoggerUtil.writeInfoLog(LOG_PREFIX + "未能启动服务 {} 或超时。", server.getServerName());
                        LoggerUtil.writeInfoLog(LOG_PREFIX + "服务 {} 启动失败，但继续处理其他服务", server.getServerName());
                    }
                } catch (Exception e) {
                    LoggerUtil.writeErrorLog(e, LOG_PREFIX + "启动服务 {} 时发生异常: {}", server.getServerName(), e.getMessage());
                    updateRecoveryProgress(webSocketTargetId, backupTaskId, server.getServerName(), server.getId(), "启动失败", "0", "启动服务时发生错误: " + e.getMessage());
                    LoggerUtil.writeInfoLog(LOG_PREFIX + "尽管启动失败，将继续处理其他服务");
                }
            }, executorService));
        }

        try {
            CompletableFuture<Void> allFutures = CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]));
            ScheduledExecutorService timeoutExecutor = Executors.newSingleThreadScheduledExecutor();
            ScheduledFuture<?> timeoutFuture = timeoutExecutor.schedule(() -> {
                allFutures.completeExceptionally(new TimeoutException("等待服务启动超时"));
            }, 45, TimeUnit.MINUTES);

            try {
                allFutures.join();
                timeoutFuture.cancel(false);
            } finally {
                timeoutExecutor.shutdownNow();
            }
            LoggerUtil.writeInfoLog(LOG_PREFIX + "所有服务启动操作已完成。");
        } catch (CompletionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof TimeoutException) {
                LoggerUtil.writeErrorLog(e, LOG_PREFIX + "等待服务启动时发生超时: {}。继续后续操作。", cause.getMessage());
            } else {
                LoggerUtil.writeErrorLog(e, LOG_PREFIX + "等待服务启动时发生错误: {}。继续后续操作。", e.getMessage());
            }
        }
    }

    /**
     * Stops the services again in reverse order, puts each pre-recovery copy back at the live
     * path, then starts everything in sorted order. A server with no copy, or whose copy has
     * vanished, is skipped. For a vanished copy, the continue inside the try means no completion
     * progress is sent.
     */
    private void rollbackServices(String webSocketTargetId, String backupTaskId, List<ServerInfo> serversToRollback, Map<String, String> preRecoveryBackupDirsMap) {
        LoggerUtil.writeInfoLog(LOG_PREFIX + "由于先前的错误，正在为 {} 个服务启动回滚。", serversToRollback.size());
        List<ServerInfo> reversedServersForStop = new ArrayList<>(serversToRollback);
        Collections.reverse(reversedServersForStop);
        stopServices(webSocketTargetId, backupTaskId, reversedServersForStop);

        for (ServerInfo server : serversToRollback) {
            String serverId = server.getId();
            String preRecBackupPath = preRecoveryBackupDirsMap.get(serverId);
            if (StrUtil.isBlank(preRecBackupPath)) {
                LoggerUtil.writeInfoLog(LOG_PREFIX + "未找到服务 {} 的恢复前备份路径。无法回滚此服务。", server.getServerName());
                updateRecoveryProgress(webSocketTargetId, backupTaskId, server.getServerName(), serverId, "回滚失败", "0", "未找到该服务的还原前备份。");
                continue;
            }

            String serviceActualDirPath = server.getServerDir();
            if(server.getServerName().contains("leveldb")) {
                serviceActualDirPath = FileUtil.getParent(serviceActualDirPath,2);
            }
            String machineId = server.getMachineInfo().getId();
            String serverIp = server.getMachineInfo().getIp();
            boolean isTargetMaster = machineInfoManager.isMasterMonitor(machineId);
            boolean isLinux = SystemUtil.getOsInfo().isLinux();

            LoggerUtil.writeInfoLog(LOG_PREFIX + "正在回滚机器 {} 上的服务 {}，将 {} 恢复到 {}",
                    serverIp, server.getServerName(), preRecBackupPath, serviceActualDirPath);
            updateRecoveryProgress(webSocketTargetId, backupTaskId, server.getServerName(), serverId, "回滚中", "0", "正在回滚服务...");

            try {
                // On the master the copy is copied back with copyContent, leaving the pre-recovery
                // directory in place. On an agent it is moved back, with a copy as fallback and
                // then rm -rf plus mv on Linux.
                if (isTargetMaster) {
                    // 主节点处理：使用Java API
                    LoggerUtil.writeInfoLog(LOG_PREFIX + "在主节点 {} 上使用Java API回滚服务 {}", serverIp, server.getServerName());
                    File serviceActualDir = new File(serviceActualDirPath);
                    File preRecBackupDir = new File(preRecBackupPath);

                    if (!preRecBackupDir.exists() || !preRecBackupDir.isDirectory()) {
                        LoggerUtil.writeInfoLog(LOG_PREFIX + "恢复前备份目录 {} 不存在或不是目录", preRecBackupPath);
                        continue;
                    }

                    // 删除当前服务目录
                    if (serviceActualDir.exists()) {
                        FileUtil.del(serviceActualDir);
                    }

                    FileUtil.copyContent(preRecBackupDir, serviceActualDir, true);
                } else {
                    // 代理机处理：使用代理命令
                    LoggerUtil.writeInfoLog(LOG_PREFIX + "在代理机 {} 上回滚服务 {}", serverIp, server.getServerName());

                    // 检查目录是否存在
                    if (!RemoteFileUtil.existsSafe(preRecBackupPath, serverIp)) {
                        LoggerUtil.writeInfoLog(LOG_PREFIX + "恢复前备份目录 {} 在代理 {} 上不存在", preRecBackupPath, serverIp);
                        continue;
                    }

                    // 删除当前服务目录
                    if (RemoteFileUtil.existsSafe(serviceActualDirPath, serverIp)) {
                        RemoteFileUtil.deleteFileForMachineId(serviceActualDirPath, machineId);
                    }

                    // 尝试使用moveFile进行移动操作
                    boolean moved = RemoteFileUtil.moveFile(preRecBackupPath, serviceActualDirPath, machineId);

                    // 如果moveFile失败，尝试使用复制
                    if (!moved) {
                        boolean copied = RemoteFileUtil.copyFileForMachineId(preRecBackupPath, serviceActualDirPath, machineId);

                        // 如果复制失败，并且是Linux环境，尝试使用命令行
                        if (!copied && isLinux) {
                            // 先确保目标不存在
                            String deleteCurrentCmd = String.format("rm -rf '%s'", serviceActualDirPath);
                            String moveBackupCmd = String.format("mv '%s' '%s'", preRecBackupPath, serviceActualDirPath);
                            // The live path is removed again right before mv, so mv renames the
                            // copy into place instead of moving it inside an existing directory.
                            executeRemoteCommand(machineId, deleteCurrentCmd);
                            executeRemoteCommand(machineId, moveBackupCmd);
                        } else if (!copied) {
                            // 在Windows上无法执行命令，抛出错误
                            throw new IOException("无法在Windows代理上回滚服务目录：" + serviceActualDirPath);
                        }
                    }
                }

                updateRecoveryProgress(webSocketTargetId, backupTaskId, server.getServerName(), serverId, "回滚完成", "100", "服务已回滚。");
                LoggerUtil.writeInfoLog(LOG_PREFIX + "成功回滚服务 {}", server.getServerName());
            } catch (Exception e) {
                LoggerUtil.writeErrorLog(e, LOG_PREFIX + "回滚服务 {} 失败: {}", server.getServerName(), e.getMessage());
                // A failure for one server is reported at 50 percent, and the loop continues with
                // the next server.
                updateRecoveryProgress(webSocketTargetId, backupTaskId, server.getServerName(), serverId, "回滚失败", "50", "服务回滚时发生错误: " + e.getMessage());
            }
        }
        LoggerUtil.writeInfoLog(LOG_PREFIX + "回滚操作完成。");

        LoggerUtil.writeInfoLog(LOG_PREFIX + "回滚后尝试重启服务...");
        try {
            // The same sorted order as a normal start is used, so e10-front is again submitted
            // last.
            startServices(webSocketTargetId, backupTaskId, serversToRollback);
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, LOG_PREFIX + "回滚后启动服务失败: {}. 可能需要手动干预。", e.getMessage());
            for (ServerInfo server : serversToRollback) {
                updateRecoveryProgress(webSocketTargetId, backupTaskId, server.getServerName(), server.getId(), "回滚后启动失败", "90", "服务文件已回滚，但启动失败，请检查。");
            }
        }
    }

    /**
     * Walks the server list rather than the map, and deletes each server's pre-recovery directory
     * on its own machine through cleanupDir. A failure for one directory is logged, and the rest
     * are still removed.
     */
    private void cleanupPreRecoveryBackups(Map<String, String> preRecoveryBackupDirsMap, List<ServerInfo> servers) {
        LoggerUtil.writeInfoLog(LOG_PREFIX + "正在清理 {} 个恢复前备份目录...", preRecoveryBackupDirsMap.size());
        for (ServerInfo server : servers) {
            String serverId = server.getId();
            String backupDirToCleanPath = preRecoveryBackupDirsMap.get(serverId);
            if (StrUtil.isNotBlank(backupDirToCleanPath)) {
                String machineId = server.getMachineInfo().getId();
                LoggerUtil.writeInfoLog(LOG_PREFIX + "正在清理机器 {} 上服务 {} 的恢复前备份 {}", server.getMachineInfo().getIp(), server.getServerName(), backupDirToCleanPath);
                try {
                    cleanupDir(machineId, backupDirToCleanPath);
                } catch (Exception e) {
                    LoggerUtil.writeErrorLog(e, LOG_PREFIX + "清理恢复前备份目录 {} 失败: {}", backupDirToCleanPath, e.getMessage());
                }
            }
        }
    }

    /**
     * Matches by server id and returns the first archive path whose list holds that id. HashMap
     * iteration order is not defined, so for a server under several archives, which path is
     * returned is not fixed. Returns null for a null server, a blank id or no match.
     */
    private String findBackupFileForServer(Map<String, List<ServerInfo>> backupFileToServersMap, ServerInfo serverToFind) {
        if (serverToFind == null || StrUtil.isBlank(serverToFind.getId())) {
            LoggerUtil.writeErrorLog(null, LOG_PREFIX + "查找备份文件时服务信息无效");
            return null;
        }
        for (Map.Entry<String, List<ServerInfo>> entry : backupFileToServersMap.entrySet()) {
            if (entry.getValue().stream().anyMatch(s -> s.getId().equals(serverToFind.getId()))) {
                return entry.getKey();
            }
        }
        LoggerUtil.writeErrorLog(null, LOG_PREFIX + "在backupFileToServersMap中找不到服务 {} (ID:{}) 的备份文件条目。",
                serverToFind.getServerName(), serverToFind.getId());
        return null;
    }

    /**
     * Deletes a directory tree on the master with FileUtil.del, or on an agent through
     * RemoteFileUtil with an rm -rf fallback when the local OS is Linux. A blank path, an unknown
     * machine or a missing directory returns quietly; a failed delete surfaces as an IOException.
     */
    private void cleanupDir(String machineId, String dirPath) throws IOException {
        LoggerUtil.writeInfoLog(LOG_PREFIX + "尝试清理机器ID {} 上的目录 {}", machineId, dirPath);
        if (StrUtil.isBlank(dirPath)) {
            LoggerUtil.writeInfoLog(LOG_PREFIX + "目录路径为空，跳过清理");
            return;
        }

        MachineInfo machine = machineInfoManager.getMachineInfoById(machineId);
        if (machine == null) {
            LoggerUtil.writeErrorLog(null, LOG_PREFIX + "无法清理目录，找不到机器ID: {} 的机器信息", machineId);
            return;
        }

        if (machineInfoManager.isMasterMonitor(machineId)) {
            LoggerUtil.writeInfoLog(LOG_PREFIX + "在主节点 {} 上使用Java API清理目录 {}", machine.getIp(), dirPath);
            try {
                File dirToDelete = new File(dirPath);
                if (dirToDelete.exists()) {
                    FileUtil.del(dirToDelete);
                } else {
                    LoggerUtil.writeInfoLog(LOG_PREFIX + "目录 {} 在主节点上不存在，无需清理", dirPath);
                }
            } catch (IORuntimeException e) {
                throw new IOException("在主节点上清理目录 " + dirPath + " 失败: " + e.getMessage(), e);
            }
        } else {
            LoggerUtil.writeInfoLog(LOG_PREFIX + "在代理机 {} 上清理目录 {}", machine.getIp(), dirPath);
            if (!RemoteFileUtil.existsSafe(dirPath, machine.getIp())) {
                LoggerUtil.writeInfoLog(LOG_PREFIX + "目录 {} 在代理 {} 上不存在，无需清理", dirPath, machine.getIp());
                return;
            }
            boolean deleted = RemoteFileUtil.deleteFileForMachineId(dirPath, machineId);
            if (!deleted && SystemUtil.getOsInfo().isLinux()) {
                String command = String.format("rm -rf '%s'", dirPath);
                try {
                    executeRemoteCommand(machineId, command);
                } catch (RuntimeException e) {
                    throw new IOException("在代理机上执行清理目录命令失败 for " + dirPath + ": " + e.getMessage(), e);
                }
            } else if (!deleted) {
                throw new IOException("无法在非Linux代理上清理目录：" + dirPath);
            }
        }
        LoggerUtil.writeInfoLog(LOG_PREFIX + "成功清理机器 {} 上的目录 {}", machine.getIp(), dirPath);
    }

    /**
     * On the master the command runs locally through CommandUtil. On an agent it is posted to the
     * execSystemCommand endpoint with 30-minute timeouts, and a blank response, an unparseable
     * body or a status other than 1 throws BaseException. Callers in this class ignore the
     * returned list.
     */
    private List<String> executeRemoteCommand(String machineId, String command) {
        LoggerUtil.writeInfoLog(LOG_PREFIX + "正在机器ID {} 上执行命令: {}", machineId, command);
        if (StrUtil.isBlank(command)) {
            throw new BaseException("500", "命令不能为空");
        }

        if (machineInfoManager.isMasterMonitor(machineId)) {
            // 记录提示，建议替换为Java API
            LoggerUtil.writeInfoLog(LOG_PREFIX + "在主节点上执行了系统命令: {}。请检查是否可以替换为Java API。", command);
            // 在主节点上直接执行系统命令
            return CommandUtil.execSystemCommand(command, true);
        }

        MachineInfo agentMachine = machineInfoManager.getMachineInfoById(machineId);
        if (agentMachine == null) {
            throw new BaseException("500", "找不到代理ID: " + machineId + " 的机器信息");
        }

        Map<String, Object> params = new HashMap<>();
        params.put("command", command);

        String resp = HttpClient.doPostSecurity(
                "execSystemCommand",
                "e-monitor-robot-server",
                agentMachine.getIp(),
                params,
                HTTP_TIMEOUT_MEDIUM,
                HTTP_TIMEOUT_MEDIUM
        );

        if (StrUtil.isBlank(resp)) {
            throw new BaseException("500", "代理 " + agentMachine.getIp() + " 通信错误或命令 '" + command + "' 的响应为空");
        }
        JSONObject result = JSONObject.parseObject(resp);
        if (result == null || !result.containsKey("status") || !"1".equals(result.getString("status"))) {
            String errorMsg = result != null ? result.getString("message") : "来自代理的未知错误。";
            LoggerUtil.writeErrorLog(null, LOG_PREFIX + "代理命令在 {} 上执行失败。命令: [{}]. 响应: {}", agentMachine.getIp(), command, resp);
            throw new BaseException("500", "代理命令在 " + agentMachine.getIp() + " 上失败: " + errorMsg);
        }
        LoggerUtil.writeInfoLog(LOG_PREFIX + "代理命令在 {} 上成功执行。命令: [{}]. 响应 {}", agentMachine.getIp(), command, resp);
        // The data field is returned as a list of strings only when it is a JSON array; in every
        // other case the result is an empty list.
        return result.containsKey("data") && result.get("data") instanceof List ? result.getJSONArray("data").toJavaList(String.class) : Collections.emptyList();
    }

    /**
     * Sends one WebSocket message and updates the server's record. Every exception is logged and
     * swallowed, so progress reporting never interrupts a restore or a rollback.
     */
    private void updateRecoveryProgress(String webSocketTargetId, String mainBackupTaskId, String serverName, String serverId, String status, String progress, String message) {
        try {
            JSONObject data = new JSONObject();
            // Built from the server name, so it need not equal the archive's actual file name.
            data.put("fileName", serverName + ".zip");
            data.put("status", status);
            data.put("progress", progress);
            data.put("message", message != null ? message : getMessageByStatus(status));
            data.put("statusDisplayFlag", getKeyByStatus(status));
            data.put("timestamp", System.currentTimeMillis());
            data.put("serverName", serverName);
            data.put("serverId", serverId);
            data.put("total", totalServicesInTask); // 添加总服务数量

            WebsocetRsStatus wsStatus = determineWebsocketStatus(status, progress);
            SendWsProcessor.getInstance().sendWebsocket(webSocketTargetId, wsStatus, data);
            LoggerUtil.writeInfoLog(LOG_PREFIX + "已发送服务进度到 {}: {}", webSocketTargetId, data.toJSONString());

            // The end time is set only when the status maps to SUCCESS or FAILURE, so in-progress
            // updates leave it unset.
            String endTime = null;
            if (wsStatus == WebsocetRsStatus.SUCCESS || wsStatus == WebsocetRsStatus.FAILURE) {
                endTime = DateUtil.format(new java.util.Date(), "yyyy-MM-dd HH:mm:ss");
            }
            // The status is stored with its percentage, for example 停止中 (0%). The failure checks
            // in recovery therefore use contains on the stored text rather than equality.
            String dbStatusMessage = status + " (" + progress + "%)";
            String dbErrorMessage = (wsStatus == WebsocetRsStatus.FAILURE) ? message : null;
            recoveryRecordMapper.updateStatus(mainBackupTaskId, serverName, dbStatusMessage, dbErrorMessage, endTime);

        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, LOG_PREFIX + "为服务 {} 发送 WebSocket 进度或更新数据库失败: {}", serverName, e.getMessage());
        }
    }

    /**
     * SUCCESS only for five completion statuses at exactly 100. Any status containing 失败 is
     * FAILURE regardless of progress. Progress strictly between the ends maps to IN_PROGRESS when
     * the enum defines it, and otherwise to UNKNOWN. Examples: 还原完成 at 100 gives SUCCESS, 恢复配置 at
     * 95 gives IN_PROGRESS or UNKNOWN, and 停止中 at 0 gives UNKNOWN.
     */
    private WebsocetRsStatus determineWebsocketStatus(String status, String progress) {
        if (("还原完成".equals(status) || "已启动".equals(status) || "已停止".equals(status) ||
                "备份当前服务".equals(status) || "解压完成".equals(status)) && "100".equals(progress)) {
            return WebsocetRsStatus.SUCCESS;
        } else if (status.contains("失败")) {
            return WebsocetRsStatus.FAILURE;
        } else if (!"0".equals(progress) && !"100".equals(progress) && StrUtil.isNotBlank(progress)) {
            // The constant is looked up by name at run time, so this code works with or without an
            // IN_PROGRESS constant in the enum.
            if (Arrays.stream(WebsocetRsStatus.values()).anyMatch(v -> v.name().equals("IN_PROGRESS"))) {
                return WebsocetRsStatus.valueOf("IN_PROGRESS");
            }
            return WebsocetRsStatus.UNKNOWN;
        } else {
            return WebsocetRsStatus.UNKNOWN;
        }
    }

    /**
     * Fallback text used only when a caller passes a null message. Unknown statuses are returned
     * as their own text, and every call in this class passes a message.
     */
    private String getMessageByStatus(String status) {
        switch (status) {
            case "停止中": return "正在停止服务...";
            case "已停止": return "服务已停止";
            case "传输中": return "正在传输文件...";
            case "解压中": return "正在解压文件...";
            case "还原中": return "正在还原服务...";
            case "启动中": return "正在启动服务...";
            case "还原完成": return "服务还原完成";
            case "还原失败": return "服务还原失败";
            default: return status;
        }
    }

    /**
     * Display flag: fail for any failure status, success only for 还原完成 and 已启动, and normal
     * otherwise. For example, 已停止 at 100 is still normal.
     */
    private String getKeyByStatus(String status){
        if (status.contains("失败")) {
            return "fail";
        } else if (status.equals("还原完成") || status.equals("已启动")) {
            return "success";
        } else {
            return "normal";
        }
    }

    /**
     * Streams each entry through an 8 KiB buffer into the destination, creating directories as
     * needed. Parents are created for file entries too, because an archive may list a file without
     * its directory entry. Files.newOutputStream truncates existing files, so they are
     * overwritten.
     */
    private void unzipFileNatively(File zipFile, File destinationDir) throws IOException {
        if (!zipFile.exists() || !zipFile.isFile()) {
            throw new IOException("压缩文件不存在或不是文件: " + zipFile.getAbsolutePath());
        }
        if (!destinationDir.exists()) {
            if (!destinationDir.mkdirs()) {
                throw new IOException("无法创建目标目录: " + destinationDir.getAbsolutePath());
            }
        } else if (!destinationDir.isDirectory()) {
            throw new IOException("目标路径不是目录: " + destinationDir.getAbsolutePath());
        }

        byte[] buffer = new byte[8192];
        try (InputStream fis = Files.newInputStream(zipFile.toPath());
             BufferedInputStream bis = new BufferedInputStream(fis);
             ZipInputStream zis = new ZipInputStream(bis, ZIP_ENTRY_CHARSET)) {

            ZipEntry zipEntry;
            while ((zipEntry = zis.getNextEntry()) != null) {
                File newFile = newFile(destinationDir, zipEntry);
                if (zipEntry.isDirectory()) {
                    // The isDirectory check comes first, so a repeated directory entry does no
                    // harm even though mkdirs returns false for an existing directory.
                    if (!newFile.isDirectory() && !newFile.mkdirs()) {
                        throw new IOException("无法创建目录: " + newFile.getAbsolutePath());
                    }
                } else {
                    // Ensure parent directory exists
                    File parent = newFile.getParentFile();
                    if (!parent.isDirectory() && !parent.mkdirs()) {
                        throw new IOException("无法创建父目录: " + parent.getAbsolutePath());
                    }

                    // Write file content
                    try (BufferedOutputStream bos = new BufferedOutputStream(Files.newOutputStream(newFile.toPath()))) {
                        int len;
                        // read returns -1 at the end of the current entry, so each file receives
                        // only its own entry's bytes.
                        while ((len = zis.read(buffer)) > 0) {
                            bos.write(buffer, 0, len);
                        }
                    }
                }
                zis.closeEntry();
            }
        }
    }

    /**
     * Resolves an entry against the destination and compares canonical paths. Example: destination
     * /tmp/u and entry ../x resolve to /tmp/x, which lacks the /tmp/u/ prefix and is rejected. An
     * entry that resolves to the destination itself also fails, because the separator is required.
     */
    private File newFile(File destinationDir, ZipEntry zipEntry) throws IOException {
        String destDirPath = destinationDir.getCanonicalPath(); // Get canonical path of target directory
        File destFile = new File(destinationDir, zipEntry.getName());
        String destFilePath = destFile.getCanonicalPath(); // Get canonical path of entry

        // Check if the entry's path is within the target directory to prevent Zip Slip vulnerability
        if (!destFilePath.startsWith(destDirPath + File.separator)) {
            throw new IOException("条目位于目标目录之外: " + zipEntry.getName());
        }

        return destFile;
    }
}
