/*
 * Collects jstack thread-dump snapshots from a directory of yyyyMMdd date folders that hold
 * thread_HHmmss files ending in .zip or .log. It either parses every snapshot inside a time window
 * into ThreadDump objects through JStackParser, or returns the raw text of the latest snapshot on
 * one day. The overloads that take a machine id ask MachineInfoManager whether that machine is the
 * master monitor. If it is, they read the local disk. If not, they post the request over HTTP to
 * the agent at the machine's IP and unpack its JSON status and data fields. Locally, the steps
 * are: list the date folders, filter by date, list the thread files, take each timestamp from the
 * file name, then read the text, unzipping where needed.
 */
package weaver.monitor.rule.common.warn.ai.util.parser.jstack;

import cn.hutool.core.date.LocalDateTimeUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.log.Logger;
import weaver.monitor.log.LoggerType;
import weaver.monitor.log.LoggerUtil;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;

public class JStackBatchParser {
    protected static Logger logger = LoggerUtil.createNewTypeLog(LoggerType.WARN_LOGGER);

    /**
     * Outside the master monitor, the path and both bounds, formatted as yyyy-MM-dd HH:mm:ss, go
     * to the jstackParser endpoint with timeout arguments of 600000 ms and 5000 ms. A nonzero
     * status converts the data array into ThreadDumps. An empty response or status 0 is logged
     * with the machine IP and yields an empty list.
     */
    public static List<ThreadDump> parse(String snapshotDirPath, LocalDateTime startTime, LocalDateTime endTime,String machineId) throws IOException {

        // The machine record is looked up before the master check, but only the remote branch uses
        // it, for the target IP.
        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(machineId);
        if(MachineInfoManager.getInstance().isMasterMonitor(machineId)){
            return parse(snapshotDirPath, startTime,endTime);
        }else{
            Map<String, Object> rq = new HashMap<>();
            rq.put("path",snapshotDirPath);
            rq.put("startTime",LocalDateTimeUtil.format(startTime,"yyyy-MM-dd HH:mm:ss"));
            rq.put("endTime",LocalDateTimeUtil.format(endTime,"yyyy-MM-dd HH:mm:ss"));
            String response = HttpClient.doPostSecurityByIp("jstackParser","e-monitor-robot-server", machineInfo.getIp(), rq,10*60*1000,5*1000);
            if (StringUtils.isEmpty(response)) {
                logger.error(machineInfo.getIp()+"代理失联", new RuntimeException());
                return new ArrayList<>();
            } else {
                JSONObject jsonObject = JSON.parseObject(response);
                int status = jsonObject.getInteger("status");
                if (status != 0) {
                    return jsonObject.getJSONArray("data").toJavaList(ThreadDump.class);
                } else {
                    logger.error(machineInfo.getIp()+"代理异常", new RuntimeException());
                }
            }
        }
        // Reached only after the agent answered with status 0.
        return new ArrayList<>();
    }


    /**
     * Remote variant of the latest-snapshot lookup. It posts the directory under the key "dir"
     * rather than "path" to the getOneStackContent endpoint, returns the data string on nonzero
     * status, and returns null otherwise.
     */
    public static String getOneStackContent(String snapshotDirPath, LocalDateTime endTime,String machineId) throws IOException {
        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(machineId);
        if(MachineInfoManager.getInstance().isMasterMonitor(machineId)){
            return getOneStackContent(snapshotDirPath, endTime);
        }else{
            Map<String, Object> rq = new HashMap<>();
            rq.put("dir",snapshotDirPath);
            rq.put("endTime",LocalDateTimeUtil.format(endTime,"yyyy-MM-dd HH:mm:ss"));
            String response = HttpClient.doPostSecurityByIp("getOneStackContent","e-monitor-robot-server", machineInfo.getIp(), rq,10*60*1000,5*1000);
            if (StringUtils.isEmpty(response)) {
                logger.error(machineInfo.getIp()+"代理失联", new RuntimeException());
            } else {
                JSONObject jsonObject = JSON.parseObject(response);
                int status = jsonObject.getInteger("status");
                if (status != 0) {
                    return  jsonObject.getString("data");
                } else {
                    logger.error(machineInfo.getIp()+"代理异常", new RuntimeException());
                }
            }
            return null;
        }
    }



    /**
     * Both time bounds are inclusive: date folders outside startDate..endDate are skipped whole,
     * and files outside the exact window are skipped inside them. Results follow listFiles order,
     * which the JDK leaves unspecified, so callers get no ordering by time.
     */
    public static List<ThreadDump> parse(String snapshotDirPath, LocalDateTime startTime, LocalDateTime endTime) throws IOException {
        List<ThreadDump> result = new ArrayList<>();

        // 预处理文件路径集合
        File snapshotDir = new File(snapshotDirPath);
        File[] dateDirs = snapshotDir.listFiles(f ->
            f.isDirectory() && isDateFolder(f.getName()));

        // listFiles returns null when the path is not a readable directory, so a missing snapshot
        // root gives an empty list rather than an exception.
        if (dateDirs == null) return result;

        // 预处理时间边界
        LocalDate startDate = startTime.toLocalDate();
        LocalDate endDate = endTime.toLocalDate();

        // 遍历符合时间范围的文件夹
        for (File dateDir : dateDirs) {
            LocalDate date = parseDateFolder(dateDir.getName());
            if (date.isBefore(startDate) || date.isAfter(endDate)) {
                continue;
            }

            File[] files = dateDir.listFiles(f ->
                isThreadFile(f.getName()));

            if (files == null) continue;

            for (File file : files) {
                // The time of day comes from the name and the date from the folder, so
                // thread_143005.log in a folder gives 14:30:05 on that folder's date. Names whose
                // time can't be read give null and are skipped.
                LocalDateTime fileTime = parseFileTime(file.getName(), date);
                if (fileTime == null ||
                        fileTime.isBefore(startTime) ||
                        fileTime.isAfter(endTime)) {
                    continue;
                }

                String content = readFileContent(file);
                // A null body, such as a zip with no file entries, adds no dump.
                if (content != null) {
                    ThreadDump dump = JStackParser.parse(content, fileTime, file.getName());
                    result.add(dump);
                }
            }
        }

        return result;
    }




    /**
     * Picks the single newest snapshot, by the time in its name, within the folder for endTime's
     * date. Only the date part of endTime is used, so snapshots later that day still win. Returns
     * null when the root, the day folder or any readable thread file is missing.
     */
    public static String getOneStackContent(String snapshotDirPath, LocalDateTime endTime) throws IOException {
        // 预处理文件路径集合
        File snapshotDir = new File(snapshotDirPath);
        File[] dateDirs = snapshotDir.listFiles(file ->
                file.isDirectory() && isDateFolder(file.getName())
        );
        if (dateDirs == null) return null;

        // 预处理时间边界
        LocalDate endDate = endTime.toLocalDate();

        // 筛选结束日期当天的文件夹
        List<File> dayFiles = Arrays.stream(dateDirs)
                .filter(file -> {
                    LocalDate dirDate = parseDateFolder(file.getName());
                    return dirDate.equals(endDate);
                }).collect(Collectors.toList());
        if(dayFiles.isEmpty()){
            return null;
        }
        LocalDate date = parseDateFolder(dayFiles.get(0).getName());
        // Files whose name time can't be parsed are filtered out first, so the comparator never
        // sees null. The descending sort puts the latest file at index 0. requireNonNull throws if
        // the folder can't be listed.
        List<File> sortFiles = Arrays.stream(Objects.requireNonNull(dayFiles.get(0).listFiles(
                        file -> isThreadFile(file.getName())
                                && parseFileTime(file.getName(), date) != null))).sorted((o1, o2) -> {
                    LocalDateTime fileTime1 = parseFileTime(o1.getName(), date);
                    LocalDateTime fileTime2 = parseFileTime(o2.getName(), date);
                    return fileTime2.compareTo(fileTime1);
                })
                .collect(Collectors.toList());
        if(sortFiles.isEmpty()){
            return null;
        }
        return readFileContent(sortFiles.get(0));
    }


    private static boolean isDateFolder(String name) {
        return name.matches("\\d{8}");
    }

    private static LocalDate parseDateFolder(String name) {
        return LocalDate.parse(name, DateTimeFormatter.BASIC_ISO_DATE);
    }

    private static boolean isThreadFile(String name) {
        return name.startsWith("thread_") &&
               (name.endsWith(".zip") || name.endsWith(".log"));
    }

    private static LocalDateTime parseFileTime(String fileName, LocalDate date) {
        try {
            // "thread_" is seven characters, so indexes 7 to 13 are the six time digits. A short
            // name such as thread_1.log, or non-digit or out-of-range text such as 240000, throws,
            // and the method returns null.
            String timeStr = fileName.substring(7, 13); // 提取"HHmmss"
            LocalTime time = LocalTime.parse(timeStr,
                DateTimeFormatter.ofPattern("HHmmss"));
            return LocalDateTime.of(date, time);
        } catch (Exception e) {
            return null;
        }
    }



    /**
     * For a zip, only the first non-directory entry is decoded as UTF-8 and any later entries are
     * ignored. A zip with only directories, or a file that is neither .zip nor .log, returns null.
     */
    private static String readFileContent(File file) throws IOException {
        if (file.getName().endsWith(".zip")) {
            try (ZipInputStream zis = new ZipInputStream(new FileInputStream(file))) {
                ZipEntry entry;
                while ((entry = zis.getNextEntry()) != null) {
                    if (entry.isDirectory()) continue;

                    // 假设zip中只含有一个文件
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    int len;
                    while ((len = zis.read(buffer)) > 0) {
                        baos.write(buffer, 0, len);
                    }
                    // Returning inside the entry loop stops after the first file entry.
                    return baos.toString(StandardCharsets.UTF_8.name());
                }
            }
        } else if (file.getName().endsWith(".log")) {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        }
        return null;
    }

}
