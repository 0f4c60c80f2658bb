/*
 * Runs a MongoDB backup command on a remote server and reports the outcome as a
 * MongoDbBackupResult. executeBackup rejects a blank command, then sends container deployments
 * through a docker status check and virtual or Windows machines straight to the command. Both
 * paths run the command through a retry loop that judges success from its text output, then stamp
 * on the output path parsed from the command's -o argument and the deployment type. executeBackup
 * adds the elapsed time, and each level turns exceptions into failed results, so callers always
 * get a result object.
 */
package weaver.monitor.rule.backup.mongodb.executor;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.rule.backup.mongodb.detector.MongoDbDeploymentDetector;
import weaver.monitor.rule.backup.mongodb.entity.MongoDbBackupResult;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.util.CommandUtil;
import weaver.monitor.rule.common.util.LoggerUtil;

/**
 * Holds no instance fields; each call works only on its arguments and the static constants.
 */
public class MongoDbBackupExecutor {
    private static final int BACKUP_TIMEOUT_MINUTES = 60;
    
    /**
     * Used both as the number of attempts in the retry loop and in the log and failure messages.
     */
    private static final int COMMAND_RETRY_COUNT = 3;
    
    public MongoDbBackupResult executeBackup(ServerInfo serverInfo, 
                                             MongoDbDeploymentDetector.BackupCommand backupCommand, 
                                             String backupFileName) {
        LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]开始执行备份，部署类型：%s", 
                serverInfo.getMachineInfo().getIp(), backupCommand.getDeploymentType().getDescription()));
        
        long startTime = System.currentTimeMillis();
        
        try {
            
            // Checked before dispatch because the path extraction calls indexOf on the command and
            // would throw on null.
            if (StringUtils.isBlank(backupCommand.getCommand())) {
                return MongoDbBackupResult.createFailedResult("备份命令为空，无法执行备份", backupCommand.getDeploymentType());
            }
            
            // 根据部署类型执行不同的备份逻辑
            MongoDbBackupResult result;
            // Virtual and Windows machines share one path; only containers get the extra running
            // check first.
            switch (backupCommand.getDeploymentType()) {
                case CONTAINER:
                    result = executeContainerBackup(serverInfo, backupCommand, backupFileName);
                    break;
                case VIRTUAL_MACHINE:
                case WINDOWS_MACHINE:
                    result = executeVirtualMachineBackup(serverInfo, backupCommand, backupFileName);
                    break;
                default:
                    result = MongoDbBackupResult.createFailedResult("未知的部署类型：" + backupCommand.getDeploymentType(), backupCommand.getDeploymentType());
                    break;
            }
            
            // The time covers the whole backup, including any 10-second waits between retries.
            long executionTime = System.currentTimeMillis() - startTime;
            result.setExecutionTimeMs(executionTime);
            
            // Integer division truncates, so 1999 ms is logged as 1 second.
            LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]备份执行完成，耗时：%d秒，结果：%s", 
                    serverInfo.getMachineInfo().getIp(), 
                    executionTime / 1000,
                    result.isSuccess() ? "成功" : "失败"));
            
            return result;
            
        } catch (Exception e) {
            // The exception path still records elapsed time, so failed results carry a duration
            // too.
            long executionTime = System.currentTimeMillis() - startTime;
            LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]备份执行异常：%s", 
                    serverInfo.getMachineInfo().getIp(), e.getMessage()));
            
            MongoDbBackupResult result = MongoDbBackupResult.createFailedResult(
                    "备份执行异常：" + e.getMessage(), 
                    backupCommand.getDeploymentType());
            result.setExecutionTimeMs(executionTime);
            return result;
        }
    }
    
    private MongoDbBackupResult executeContainerBackup(ServerInfo serverInfo, 
                                                       MongoDbDeploymentDetector.BackupCommand backupCommand, 
                                                       String backupFileName) {
        LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]执行容器备份", 
                serverInfo.getMachineInfo().getIp()));
        
        try {
            
            // 1. 检查容器是否运行
            if (!checkContainerStatus(serverInfo, backupCommand.getContainerName())) {
                // If docker cannot be queried, the status check returns false, so that case is
                // also reported as a container not running.
                return MongoDbBackupResult.createFailedResult(
                        String.format("MongoDB容器[%s]未运行", backupCommand.getContainerName()), 
                        backupCommand.getDeploymentType());
            }
            
            // 2. 从备份命令中提取实际的备份路径
            String fullBackupPath = extractBackupPathFromCommand(backupCommand.getCommand());
            
            // 3. 直接执行备份命令
            MongoDbBackupResult result = executeBackupCommandWithRetry(serverInfo, backupCommand.getCommand());
            
            // 4. 设置真实的备份路径信息
            result.setBackupPath(fullBackupPath);
            // The retry loop builds its result with a null deployment type, so it is filled in
            // here.
            result.setDeploymentType(backupCommand.getDeploymentType());
            return result;
            
        } catch (Exception e) {
            LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]容器备份异常：%s", 
                    serverInfo.getMachineInfo().getIp(), e.getMessage()));
            return MongoDbBackupResult.createFailedResult(
                    "容器备份异常：" + e.getMessage(), 
                    backupCommand.getDeploymentType());
        }
    }
    
    private MongoDbBackupResult executeVirtualMachineBackup(ServerInfo serverInfo, 
                                                           MongoDbDeploymentDetector.BackupCommand backupCommand, 
                                                           String backupFileName) {
        LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]执行虚拟机备份", 
                serverInfo.getMachineInfo().getIp()));
        
        try {
            // 从备份命令中提取实际的备份路径
            String fullBackupPath = extractBackupPathFromCommand(backupCommand.getCommand());
            
            // 直接执行备份命令
            MongoDbBackupResult result = executeBackupCommandWithRetry(serverInfo, backupCommand.getCommand());
            
            // 设置真实的备份路径信息
            result.setBackupPath(fullBackupPath);
            result.setDeploymentType(backupCommand.getDeploymentType());
            return result;
            
        } catch (Exception e) {
            LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]虚拟机备份异常：%s", 
                    serverInfo.getMachineInfo().getIp(), e.getMessage()));
            return MongoDbBackupResult.createFailedResult(
                    "虚拟机备份异常：" + e.getMessage(), 
                    backupCommand.getDeploymentType());
        }
    }
    
    private boolean checkContainerStatus(ServerInfo serverInfo, String containerName) {
        try {
            // The container name is inserted unquoted into the docker name filter.
            String command = String.format("docker ps --filter name=%s --format '{{.Status}}'", containerName);
            List<String> resultList = CommandUtil.executeRemoteCommand(serverInfo.getMachineInfo().getId(), command);
            String result = String.join("\n", resultList);
            
            // The match is case-insensitive, so a status such as "Up 3 hours" counts as running,
            // while empty output (no matching container) does not.
            boolean isRunning = StringUtils.isNotBlank(result) && result.toLowerCase().contains("up");
            LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]容器[%s]状态检查：%s", 
                    serverInfo.getMachineInfo().getIp(), containerName, isRunning ? "运行中" : "未运行"));
            
            return isRunning;
        } catch (Exception e) {
            LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]检查容器状态失败：%s", 
                    serverInfo.getMachineInfo().getIp(), e.getMessage()));
            // Any failure of the remote call is treated as not running, not rethrown.
            return false;
        }
    }
    
    private String extractBackupPathFromCommand(String command) {
        // 从命令中提取 -o 参数后的路径
        int oIndex = command.indexOf(" -o ");
        // Only " -o " with a space on both sides is found, so a command ending in "-o" or using
        // "-o=path" falls back to the fixed default path.
        if (oIndex == -1) {
            // 如果找不到 -o 参数，返回默认路径
            return "/tmp/mongodb_backup";
        }
        
        // Skips the four characters of " -o " so parsing starts at the value.
        String afterO = command.substring(oIndex + 4);
        
        // 使用正则表达式匹配路径，处理各种引号情况
        // 匹配带引号的路径或不带引号的路径
        String pathPattern = "\\s*(?:\"([^\"]*)\"|\\\\\"([^\"]*)\\\\\"|([^\\s]+))";
        // The three alternatives are a plain double-quoted path, a path in backslash-escaped
        // quotes, or a run of non-space characters. Example: "mongodump --db app -o /data/bk
        // --gzip" leaves "/data/bk --gzip", and group 3 yields "/data/bk".
        Pattern pattern = Pattern.compile(pathPattern);
        Matcher matcher = pattern.matcher(afterO);
        
        // Exactly one group is non-null after a match, whichever alternative matched first at the
        // earliest position.
        if (matcher.find()) {
            // 检查哪个分组匹配了内容
            if (matcher.group(1) != null) {
                // 匹配到普通引号内的路径 "/path/to/backup"
                return matcher.group(1);
            } else if (matcher.group(2) != null) {
                // 匹配到转义引号内的路径 \"/path/to/backup\"
                return matcher.group(2);
            } else if (matcher.group(3) != null) {
                // 匹配到不带引号的路径
                return matcher.group(3);
            }
        }
        
        // 如果正则匹配失败，尝试简单处理
        String trimmed = afterO.trim();
        // Manual fallback: a leading quote takes the text up to the next quote, otherwise the
        // first space-delimited token; empty input gives an empty string.
        if (trimmed.startsWith("\"")) {
            int endQuote = trimmed.indexOf("\"", 1);
            if (endQuote != -1) {
                return trimmed.substring(1, endQuote);
            }
        }
        
        // 默认情况：取第一个空格前的内容
        int spaceIndex = trimmed.indexOf(' ');
        if (spaceIndex != -1) {
            return trimmed.substring(0, spaceIndex);
        }
        
        return trimmed;
    }
    

    
    private String adjustBackupCommand(String originalCommand, String fullBackupPath) {
        String[] parts = originalCommand.split("\\s+");
        StringBuilder adjustedCommand = new StringBuilder();
        
        for (int i = 0; i < parts.length; i++) {
            if ("-o".equals(parts[i]) && i + 1 < parts.length) {
                // 替换备份输出路径为完整路径
                adjustedCommand.append("-o ").append(fullBackupPath).append(" ");
                i++; // 跳过原来的路径参数
            } else {
                adjustedCommand.append(parts[i]).append(" ");
            }
        }
        
        return adjustedCommand.toString().trim();
    }
    
    /**
     * Returns success on the first attempt whose output passes the text check. Deployment type and
     * backup path are left for the caller to set.
     */
    private MongoDbBackupResult executeBackupCommandWithRetry(ServerInfo serverInfo, String command) {
        LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]执行备份命令（支持%d次重试）", 
                serverInfo.getMachineInfo().getIp(), COMMAND_RETRY_COUNT));
        
        Exception lastException = null;
        
        // Attempts are numbered from 1 so the last one can be recognised by comparing with
        // COMMAND_RETRY_COUNT.
        for (int attempt = 1; attempt <= COMMAND_RETRY_COUNT; attempt++) {
            try {
                LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]第%d次尝试执行备份", 
                        serverInfo.getMachineInfo().getIp(), attempt));
                
                List<String> resultList = CommandUtil.executeRemoteCommand(serverInfo.getMachineInfo().getId(), command);
                String result = String.join("\n", resultList);
                
                // 检查命令执行结果
                if (isBackupSuccessful(result)) {
                    LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]备份命令执行成功", 
                            serverInfo.getMachineInfo().getIp()));
                    // Returns at once; later attempts are not run.
                    return MongoDbBackupResult.createSuccessResult("备份执行成功", null);
                } else {
                    LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]备份命令执行可能失败，输出：%s", 
                            serverInfo.getMachineInfo().getIp(), 
                            StringUtils.isBlank(result) ? "无输出" : result));
                    
                    // A failure judged from the output retries immediately with no wait, and the
                    // last one returns with the raw output in the message.
                    if (attempt == COMMAND_RETRY_COUNT) {
                        // 最后一次尝试也失败了
                        return MongoDbBackupResult.createFailedResult("备份命令执行失败：" + result, null);
                    }
                }
                
            } catch (Exception e) {
                lastException = e;
                LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]第%d次备份尝试失败：%s", 
                        serverInfo.getMachineInfo().getIp(), attempt, e.getMessage()));
                
                // Only exceptions from the remote call wait 10 seconds, and not after the final
                // attempt, so three exceptions take about 20 seconds of waiting.
                if (attempt < COMMAND_RETRY_COUNT) {
                    try {
                        TimeUnit.SECONDS.sleep(10);
                    } catch (InterruptedException ie) {
                        // Restores the interrupt flag for callers and stops retrying, falling
                        // through to the generic failure result.
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
        }
        
        // 所有重试都失败了
        return MongoDbBackupResult.createFailedResult(
                "备份命令执行失败（已重试" + COMMAND_RETRY_COUNT + "次）：" + 
                (lastException != null ? lastException.getMessage() : "未知错误"), null);
    }
    
    /**
     * Judges success from output text only. Blank output counts as success.
     */
    private boolean isBackupSuccessful(String commandOutput) {
        if (StringUtils.isBlank(commandOutput)) {
            return true; // 没有输出通常表示成功
        }
        
        // Error words are checked before success words, so output such as "completed with errors"
        // is a failure; output with neither kind of word is a success.
        String output = commandOutput.toLowerCase();
        
        // 检查常见的错误指示词
        if (output.contains("error") || output.contains("failed") || output.contains("exception")) {
            return false;
        }
        
        // 检查常见的成功指示词
        if (output.contains("done") || output.contains("completed") || output.contains("success")) {
            return true;
        }
        
        // 对于MongoDB工具，如果没有错误输出，通常表示成功
        return true;
    }

}
