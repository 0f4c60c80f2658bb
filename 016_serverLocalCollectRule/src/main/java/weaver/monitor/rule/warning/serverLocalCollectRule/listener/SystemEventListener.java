/*
 * Tails the log files named by enabled event options and stores a SystemLogEvent for each newly
 * appended line that matches an option's keyword pattern. watch() first rebuilds optionsCache,
 * which maps each existing log path to its options, and then scans every cached path from the byte
 * offset kept in lastIndexMap. Offsets outlive cache rebuilds, so each scan resumes where the
 * previous one stopped. A path seen for the first time starts at its current size, so only text
 * written after that point is examined. One call does one pass, and the caller has to repeat it to
 * keep following the files.
 */
package weaver.monitor.rule.warning.serverLocalCollectRule.listener;

import cn.hutool.core.util.ReUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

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
import java.util.concurrent.ExecutorService;

import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.entity.system.event.SystemLogEvent;
import weaver.monitor.rule.common.entity.system.event.SystemLogEventOption;
import weaver.monitor.rule.common.mapper.SystemLogEventMapper;
import weaver.monitor.rule.common.mapper.SystemLogEventOptionMapper;
import weaver.monitor.util.SpringContextUtil;

public class SystemEventListener {
	
     /* 单例模式 静态内部类 */
    private SystemEventListener() {
    }

    private static final Logger logger = Logger.getLogger(SystemEventListener.class);

    /**
     * The holder class is initialised only on the first getInstance call, and JVM class
     * initialisation creates exactly one instance even under concurrent first calls.
     */
    private static class SystemEventListenerHolder {
        private static final SystemEventListener HOLDER = new SystemEventListener();
    }

    public static SystemEventListener getInstance() {
        return SystemEventListenerHolder.HOLDER;
    }

    /**
     * Both mappers are looked up when the singleton is built, so the Spring context must already
     * be available at the first getInstance call.
     */
    private SystemLogEventOptionMapper systemLogEventOptionMapper = SpringContextUtil.getBean(SystemLogEventOptionMapper.class);
    private SystemLogEventMapper systemLogEventMapper = SpringContextUtil.getBean(SystemLogEventMapper.class);

    /**
     * Groups the enabled options by log path, so several options on one file share a single read
     * of it.
     */
    private static Map<String, List<SystemLogEventOption>> optionsCache = new HashMap<>();


    ExecutorService executor;
    /**
     * Holds, per log path, the byte position just past the last line handled.
     */
    static Map<String,Long> lastIndexMap = new ConcurrentHashMap<>();

    /**
     * updateCache runs first because restartListener reads offsets that updateCache seeds for new
     * paths.
     */
    public void watch(){
        updateCache();
             restartListener();

    }

    private void restartListener(){
                 for (String logFilePath : optionsCache.keySet()) {
                     try {
                         Path logFile = Paths.get(logFilePath);
                         if (!Files.exists(logFile)){
                             continue;
                         }
                         // Shrinkage counts as truncation. For example, with a saved offset of
                         // 5000 and a size now of 3000, reading restarts at 2000 and rereads the
                         // last 1000 bytes; at a size of 600 it restarts at 0.
                         long fileLength = Files.size(Paths.get(logFilePath));
                         if (fileLength == lastIndexMap.get(logFilePath)){
                             // 文件无变化
                             continue;
                         }else if (fileLength < lastIndexMap.get(logFilePath)){
                             // 日志文件被截断或重建
                             if (fileLength > 1000){
                                 lastIndexMap.put(logFilePath, fileLength - 1000);
                             }else{
                                 lastIndexMap.put(logFilePath, 0L);
                             }
                         }

                         // 读取日志文件
                         try (RandomAccessFile raf = new RandomAccessFile(logFile.toFile(), "r")) {
                             raf.seek(lastIndexMap.get(logFilePath)); // 设置起始位置
                             String line;
                             // RandomAccessFile.readLine turns each byte into one char, so
                             // the line is decoded back from its bytes as UTF-8 before matching.
                             while ((line = raf.readLine()) != null) {
                                 String finalLine = new String(line.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                                 // Each option on the path is tested against the line, so one line
                                 // can store several events.
                                 optionsCache.get(logFilePath).forEach(option -> {
                                     // ReUtil.contains treats catchKeywords as a regular
                                     // expression and succeeds on a match anywhere in the line,
                                     // not only a whole-line match.
                                     if (finalLine != null && ReUtil.contains(option.getCatchKeywords() , finalLine)){
                                         systemLogEventMapper.insert(
                                                 SystemLogEvent.builder()
                                                         .optionId(option.getId())
                                                         .machineId("4a2d64d6-458d-4b37-98fd-045fd4ad22a5")
                                                         .logDetail(finalLine)
                                                         .build()
                                         );
                                         logger.info("操作系统事件监控：{}", option);
                                     }
                                 });
                                 // The offset advances after every line, so if reading fails
                                 // partway, the next pass resumes after the last line already
                                 // processed instead of repeating it.
                                 lastIndexMap.put(logFilePath, raf.getFilePointer());
                             }

                             // 更新最后读取位置
                             lastIndexMap.put(logFilePath, raf.getFilePointer());

                         } catch (Exception e) {
                             e.printStackTrace();
                         }
                         } catch (Exception e) {
                             e.printStackTrace();
                         }
                 }

    }

    /**
     * Rebuilds the path grouping from the enabled options only; options whose log file does not
     * exist are left out until a later call finds the file.
     */
    public void updateCache(){
                // A new map is assigned rather than the old one cleared, so options that were
                // disabled or deleted disappear from the next scan.
                optionsCache = new HashMap<>();
                List<SystemLogEventOption> systemLogEventOptions = systemLogEventOptionMapper.selectList(
                        new LambdaQueryWrapper<SystemLogEventOption>().eq(SystemLogEventOption::getEnable, 1));
                if (systemLogEventOptions == null){
                    return;
                }
                for (SystemLogEventOption systemLogEventOption : systemLogEventOptions) {
                    if (!new File(systemLogEventOption.getSystemLogPath()).exists()){
                        continue;
                    }
                    List<SystemLogEventOption> systemLogEventOptionsByPath = new ArrayList<>();
                    if (optionsCache.containsKey(systemLogEventOption.getSystemLogPath())) {
                        systemLogEventOptionsByPath = optionsCache.get(systemLogEventOption.getSystemLogPath());
                    }
                    systemLogEventOptionsByPath.add(systemLogEventOption);
                    optionsCache.put(systemLogEventOption.getSystemLogPath(), systemLogEventOptionsByPath);

                    // Only a path with no saved offset gets a baseline. If reading the size fails,
                    // no entry is stored.
                    if (lastIndexMap.get(systemLogEventOption.getSystemLogPath())== null){
                        try {
                            lastIndexMap.put(systemLogEventOption.getSystemLogPath(), Files.size(Paths.get(systemLogEventOption.getSystemLogPath())));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

    }

}
