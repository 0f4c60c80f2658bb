package weaver.monitor.robot.server.action;

import cn.hutool.core.util.ReUtil;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.netty.api.sendmsg.SendMsgProcessor;
import weaver.monitor.robot.core.util.PropUtil;
import weaver.monitor.robot.core.util.RuntimeUtil;
import weaver.monitor.robot.server.entity.system.event.SystemLogEvent;
import weaver.monitor.robot.server.entity.system.event.SystemLogEventOption;

public class SystemEventService {

    private SystemEventService() {
    }

    private static Logger logger = LogManager.getLogger(SystemEventService.class.getName());


    /**
     * Holder idiom: the instance is created when getInstance is first called, without locking.
     */
    private static class SystemEventListenerHolder {
        private static final SystemEventService HOLDER = new SystemEventService();
    }

    public static SystemEventService getInstance() {
        return SystemEventListenerHolder.HOLDER;
    }

    /**
     * Rebuilt from config on every watch. Keys are log paths, values are every option that watches
     * that path.
     */
    private static Map<String, List<SystemLogEventOption>> optionsCache = new HashMap<>();

    /**
     * Byte offsets already scanned, per path. These are kept across watches, unlike optionsCache.
     */
    static Map<String, Long> lastIndexMap = new ConcurrentHashMap<>();


    public void watch() {
        updateCache();
        restartListener();
    }

    private void restartListener() {
        for (String logFilePath : optionsCache.keySet()) {
            try {
                Path logFile = Paths.get(logFilePath);
                if (!Files.exists(logFile)) {
                    continue;
                }
                long fileLength = Files.size(Paths.get(logFilePath));
                // A path with no recorded offset throws on unboxing here, and the outer catch
                // skips that file.
                if (fileLength == lastIndexMap.get(logFilePath)) {
                    continue;
                }
                // updateCache already resets shrunken files to 0. This branch only runs if the
                // file shrank in between: 5000 shrinking to 3000 resumes at 2000.
                if (fileLength < lastIndexMap.get(logFilePath)) {
                    if (fileLength > 1000) {
                        lastIndexMap.put(logFilePath, fileLength - 1000);
                    } else {
                        lastIndexMap.put(logFilePath, 0L);
                    }
                }
                try (RandomAccessFile raf = new RandomAccessFile(logFile.toFile(), "r")) {
                    raf.seek(lastIndexMap.get(logFilePath));
                    String line;
                    // readLine turns each byte into one char, so the line is decoded back from
                    // its bytes as UTF-8 before matching.
                    while ((line = raf.readLine()) != null) {
                        String finalLine = new String(line.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                        // Keywords are regex patterns. A line that matches several options sends
                        // one event per option.
                        optionsCache.get(logFilePath).forEach(option -> {
                            if (finalLine != null &&
                                    (ReUtil.contains(option
                                            .getCatchKeywords(), finalLine))) {
                                SystemLogEvent systemLogEvent = SystemLogEvent.builder().optionId(option.getId()).logDetail(finalLine).build();
                                SendMsgProcessor.getInstance().sendDataToServer("server", "SystemEventPacketHandler", systemLogEvent);
                                logger.info("操作系统事件监控：{}", option);
                            }
                        });
                    }
                    // The offset advances only after reading to the end. If an exception occurs
                    // first, the offset is kept and those lines are read again next time.
                    lastIndexMap.put(logFilePath, raf.getFilePointer());
                } catch (Exception e)  {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void updateCache() {
        optionsCache = new HashMap<>();
        // A null parse result leaves optionsCache empty, so nothing is scanned.
        List<SystemLogEventOption> systemLogEventOptions = JSON.parseArray(PropUtil.getProperties(new File(RuntimeUtil.getAppConfPath(), "system-event-options.properties").getAbsolutePath(), "systemLogEventOptions"), SystemLogEventOption.class);
        if (systemLogEventOptions == null) {
            return;
        }
        for (SystemLogEventOption systemLogEventOption : systemLogEventOptions) {
            // Options whose log file is missing are dropped until a later watch finds the file.
            if (!new File(systemLogEventOption.getSystemLogPath()).exists()) {
                continue;
            }
            List<SystemLogEventOption> systemLogEventOptionsByPath = new ArrayList<>();
            if (optionsCache.containsKey(systemLogEventOption.getSystemLogPath())) {
                systemLogEventOptionsByPath = optionsCache.get(systemLogEventOption.getSystemLogPath());
            }
            systemLogEventOptionsByPath.add(systemLogEventOption);
            optionsCache.put(systemLogEventOption.getSystemLogPath(), systemLogEventOptionsByPath);
            // A first-seen file starts at its current size, so existing content is never reported.
            if (lastIndexMap.get(systemLogEventOption.getSystemLogPath()) == null) {
                try {
                    lastIndexMap.put(systemLogEventOption.getSystemLogPath(), Files.size(Paths.get(systemLogEventOption.getSystemLogPath())));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // 如果日志文件重新创建、日志文件重命名、日志文件滚动等情况可能导致实际的日志文件大小小于原来的大小
        List<String> needRestart = optionsCache.keySet().stream().filter(path -> {
            long realLines = 0L;
            try {
                realLines = Files.size(Paths.get(path));
            } catch (IOException e) {
                e.printStackTrace();
            }
            return lastIndexMap.get(path) != null
                    && realLines < lastIndexMap.get(path);
        }).collect(Collectors.toList());
        for (String logPath : needRestart) {
            lastIndexMap.put(logPath, 0L);
        }
    }

}
