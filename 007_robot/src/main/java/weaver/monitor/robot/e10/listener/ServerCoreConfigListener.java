/*
 * Watches configured server configuration files for edits and reports each changed block of lines.
 * run reloads the rules and resolves every add and delete path against the directory of each
 * server that has rules. execute registers each file's parent directory with one WatchService,
 * caches the file's text and then loops, rereading a file on each modify event.
 * compareAndPrintDiff diffs the old and new text by line and sends one ServerCoreConfigFileLog per
 * deleted or inserted block through SendMsgProcessor.
 */
package weaver.monitor.robot.e10.listener;

import com.github.difflib.DiffUtils;
import com.github.difflib.patch.AbstractDelta;
import com.github.difflib.patch.DeltaType;
import com.github.difflib.patch.Patch;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.netty.api.sendmsg.SendMsgProcessor;
import weaver.monitor.robot.core.base.scan.manager.ServerInfoManager;
import weaver.monitor.robot.e10.entity.ServerCoreConfigFileLog;

/**
 * 服务器的一些核心配置  监听  这些配置的改动 监控到以及上报
 */
public class ServerCoreConfigListener implements ListeningTask {

    private static final Logger logger = LogManager.getLogger(ServerCoreConfigListener.class);

    @Override
    public void run() {
        // Reloading first makes the lookups below use the current properties file rather than the
        // one read at class load.
        CoreConfigWarningCommonCache.init();

        List<File> configFiles = new ArrayList<>();

        // A server named in both maps adds its add paths and then its delete paths, so a path
        // listed in both appears twice in the list.
        ServerInfoManager.getInstance().getAllServerInfos().stream().filter(serverInfo -> CoreConfigWarningCommonCache.watchAddOption.containsKey(serverInfo.getServerName()) || CoreConfigWarningCommonCache.watchDeleteOption.containsKey(serverInfo.getServerName())).forEach(serverInfo -> {
            try {
                if (CoreConfigWarningCommonCache.watchAddOption.containsKey(serverInfo.getServerName())) {
                    // A server directory /srv/a with path conf/app.xml gives the file
                    // /srv/a/conf/app.xml.
                    configFiles.addAll(CoreConfigWarningCommonCache.watchAddOption.get(serverInfo.getServerName()).keySet().stream().map(path -> new File(serverInfo.getServerDir(), path)).collect(Collectors.toList()));
                }
                if (CoreConfigWarningCommonCache.watchDeleteOption.containsKey(serverInfo.getServerName())) {
                    configFiles.addAll(CoreConfigWarningCommonCache.watchDeleteOption.get(serverInfo.getServerName()).keySet().stream().map(path -> new File(serverInfo.getServerDir(), path)).collect(Collectors.toList()));
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        });

        // The watch loop in execute has no break, so after a normal start this call keeps the
        // thread.
        execute(configFiles);
    }

    /**
     * 监控文件
     */
    private void execute(List<File> files) {
        try (WatchService watchService = FileSystems.getDefault().newWatchService()) {
            // Last known text per absolute path; it is the diff baseline and lets events whose
            // text has not changed be ignored.
            Map<String, String> fileContents = new HashMap<>();

            for (File file : files) {
                try {
                    // Watching works per directory, so events arrive for every entry of the parent
                    // and are filtered by path below. If the read fails, the file stays in the
                    // list with no cached text.
                    Paths.get(file.getAbsolutePath()).getParent().register(watchService, StandardWatchEventKinds.ENTRY_MODIFY);
                    logger.info("监听服务配置文件： " + file);
                    fileContents.put(file.getAbsolutePath(), new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            while (true) {
                WatchKey key = null;
                try {
                    key = watchService.take();
                    for (WatchEvent<?> event : key.pollEvents()) {
                        WatchEvent.Kind<?> kind = event.kind();
                        @SuppressWarnings("unchecked")
                        WatchEvent<Path> ev = (WatchEvent<Path>) event;
                        Path fileName = ev.context();
                        // The event context is a name relative to the watched directory, which is
                        // absolute here, so the resolved string can be compared with
                        // getAbsolutePath.
                        String fullPath = ((Path) key.watchable()).resolve(fileName).toString();

                        for (File file : files) {
                            try {
                                if (kind == StandardWatchEventKinds.ENTRY_MODIFY && file.getAbsolutePath().equals(fullPath)) {
                                    String currentContent = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                                    String previousContent = fileContents.get(fullPath);
                                    // Skipping unchanged text also keeps a file listed twice from
                                    // being reported twice, since the first match updates the
                                    // cache.
                                    if (previousContent != null && previousContent.equals(currentContent)) continue;
                                    logger.info("监听服务配置文件：{} 发生变动", file);
                                    compareAndPrintDiff(fullPath, previousContent, currentContent);
                                    // This runs even when reporting failed, so the next event is
                                    // diffed against this version.
                                    fileContents.put(fullPath, currentContent);
                                }
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                // reset lets the key queue further events for its directory; an unreset key
                // delivers nothing more.
                key.reset();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports DELETE and INSERT deltas. A CHANGE delta (lines edited in place) is reported as a
     * DELETE of the old lines and an INSERT of the new lines.
     */
    private void compareAndPrintDiff(String fullPath, String previousContent, String currentContent) {
        try {
            // With no baseline nothing is diffed or sent; the caller then caches the current text,
            // so the next change is reported.
            if (previousContent == null) {
                logger.info("监听服务配置文件：{} Previous content is empty", fullPath);
            } else {
                // 将文件内容转换为行列表
                List<String> previousLines = new ArrayList<>(Arrays.asList(previousContent.split("\\r?\\n")));
                List<String> currentLines = new ArrayList<>(Arrays.asList(currentContent.split("\\r?\\n")));

                // 计算差异
                Patch<String> patch = DiffUtils.diff(previousLines, currentLines);

                // 打印差异
                for (AbstractDelta<String> delta : patch.getDeltas()) {
                    // 如果是删除
                    if (delta.getType() == DeltaType.DELETE || delta.getType() == DeltaType.CHANGE) {
                        List<String> lines = delta.getSource().getLines();
                        // The separator is the two characters backslash and n, not a line break,
                        // so a block is logged and sent as one line.
                        String lineString = String.join("\\n", lines);
                        logger.info("监听服务配置文件：{} 改动:{}", fullPath, lineString);
                        // Zero-based index of the block's first line in the old text; the INSERT
                        // branch uses the index in the new text.
                        String lineNums = String.valueOf(delta.getSource().getPosition());

                        // 封装上报数据
                        ServerCoreConfigFileLog serverCoreConfigFileLog = ServerCoreConfigFileLog.builder().id(UUID.randomUUID().toString()).fileName(new File(fullPath).getName()).filePath(fullPath).changeTime(new Date()).lineNums(lineNums).changeType(DeltaType.DELETE.name()).changeContents(lineString).build();

                        // 发送上报数据
                        SendMsgProcessor.getInstance().sendDataToServer("ListeningRule", "ListeningServerConfigPacketHandler", serverCoreConfigFileLog);
                    }
                    // 如果是新增
                    if (delta.getType() == DeltaType.INSERT || delta.getType() == DeltaType.CHANGE) {
                        List<String> lines = delta.getTarget().getLines();
                        String lineString = String.join("\\n", lines);
                        logger.info("监听服务配置文件：{} 改动:{}", fullPath, lineString);
                        String lineNums = String.valueOf(delta.getTarget().getPosition());

                        // 封装上报数据
                        ServerCoreConfigFileLog serverCoreConfigFileLog = ServerCoreConfigFileLog.builder().id(UUID.randomUUID().toString()).fileName(new File(fullPath).getName()).filePath(fullPath).changeTime(new Date()).lineNums(lineNums).changeType(DeltaType.INSERT.name()).changeContents(lineString).build();

                        // 发送上报数据
                        SendMsgProcessor.getInstance().sendDataToServer("ListeningRule", "ListeningServerConfigPacketHandler", serverCoreConfigFileLog);
                    }
                }
            }
        } catch (Throwable throwable) {
            // Failures are printed and swallowed, so the watch loop keeps running.
            throwable.printStackTrace();
        }
    }
}
