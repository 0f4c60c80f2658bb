/*
 * Turns requested log categories and date ranges into file paths on the local server, and packs
 * the matching files into one zip archive. createLog is the entry point. It expands each request
 * entry into a list of days, turns the entries into keys with the list form of getLogType, and
 * asks transitionE10 for the candidate paths of each key and day. Each path then goes, with a
 * folder name inside the zip, to ZipUtils.compressbyType. The other path helpers (transition with
 * the two map forms of getLogType, getDownLoadFileName, getDownlogDefinePathList) build similar
 * path lists from explicit base directories. The single instance from getInstance keeps needCheck
 * and messageStr as fields that every createLog call overwrites, and the static ip resolved at
 * class load feeds the per-machine system paths.
 */
package weaver.monitor.robot.e10.action.log;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.Writer;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.Deflater;
import java.util.zip.ZipOutputStream;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.robot.core.base.entity.BaseException;
import weaver.monitor.robot.core.base.scan.manager.ServerInfoManager;
import weaver.monitor.robot.core.entity.ServerInfo;
import weaver.monitor.robot.core.helper.HelperRobot;
import weaver.monitor.robot.core.util.PropUtil;
import weaver.monitor.robot.core.util.RuntimeUtil;
import weaver.monitor.robot.core.util.SpringContextUtil;
import weaver.monitor.robot.core.util.UtilFile;
import weaver.monitor.robot.e10.entity.CreateLogDTO;
import weaver.monitor.robot.e10.entity.CreateLogIptVO;
import weaver.monitor.robot.e10.entity.EntityInfo;
import weaver.monitor.robot.e10.util.ZipUtils;

/**
 * Per-call results live in locals, except needCheck, messageStr and ZipUtils.logString, which
 * createLog resets on each run; every caller of the shared instance shares those.
 */
public class SystemLogServer {

    //判断Resin日志在不在的开关
    private Boolean needCheck = false;

    /**
     * Picks the subset of the key-to-path map named by a comma-separated selector list, for
     * example "sql,security" yields the keys sql, sqllog and security. Unknown selectors are
     * skipped. A requested key absent from logtype is still put, with a null value. A repeated
     * selector only rewrites the same entries.
     */
    private Map<String, String> getLogType(String logTypeStr, Map<String, String> logtype) {
        Map<String, String> resultmap = new HashMap<>();
        // Items are compared with equals and are not trimmed, so " sql" after a comma matches
        // nothing.
        String[] strs = logTypeStr.split(",");
        for (int i = 0; i < strs.length; i++) {
            String str = strs[i];
            // "monitor" expands to the whole monitoring group, including the robot-collected,
            // config-file and per-module memory and thread keys.
            if (str.equals("monitor")) {
                resultmap.put("thread", logtype.get("thread"));
                resultmap.put("runtime", logtype.get("runtime"));
                resultmap.put("mem", logtype.get("mem"));
                resultmap.put("sql", logtype.get("sql"));
                resultmap.put("conn", logtype.get("conn"));
                resultmap.put("status", logtype.get("status"));
                resultmap.put("monitorevent", logtype.get("monitorevent"));
                resultmap.put("monitorPool", logtype.get("monitorPool"));
                resultmap.put("monitorcpu", logtype.get("monitorcpu"));
                resultmap.put("resinconf", logtype.get("resinconf"));
                resultmap.put("resinProp", logtype.get("resinProp"));
                resultmap.put("resinXml", logtype.get("resinXml"));
                resultmap.put("webxml", logtype.get("webxml"));
                resultmap.put("monitorconcurrent", logtype.get("monitorconcurrent"));
                resultmap.put("monitorconnetwork", logtype.get("monitorconnetwork"));
                resultmap.put("monitoruserexp", logtype.get("monitoruserexp"));
                resultmap.put("monitoruserexpbase", logtype.get("monitoruserexpbase"));
                resultmap.put("monitorsqlana", logtype.get("monitorsqlana"));
                resultmap.put("monitornetstat", logtype.get("monitornetstat"));
                resultmap.put("monitorneEnv", logtype.get("monitorneEnv"));
                resultmap.put("sqlCache", logtype.get("sqlCache"));
                resultmap.put("sqlMem", logtype.get("sqlMem"));
                resultmap.put("monitorRedis", logtype.get("monitorRedis"));
                resultmap.put("ecoloyweaver", logtype.get("ecoloyweaver"));
                resultmap.put("monitorlog", logtype.get("monitorlog"));
                /**
                 * 三个模块内存的日志
                 */
                resultmap.put("mobileMem", logtype.get("mobileMem"));
                resultmap.put("mobileThread", logtype.get("mobileThread"));
                resultmap.put("ebridgeMem", logtype.get("ebridgeMem"));
                resultmap.put("ebridgeThread", logtype.get("ebridgeThread"));
                resultmap.put("em7Mem", logtype.get("em7Mem"));
                resultmap.put("em7Thread", logtype.get("em7Thread"));
                resultmap.put("systemLog", logtype.get("systemLog"));
            }
            // "monitorThread" is only reachable as its own selector; the "monitor" expansion above
            // does not include it.
            if (str.equals("monitorThread")) {
                resultmap.put("monitorThread", logtype.get("monitorThread"));
            }
            // The entry is stored under "Resin" whatever the server type, but its path comes from
            // the entry for the matching serverType. When serverType is none of the three values,
            // no "Resin" entry is added at all.
            if (str.equals("Resin")) {
                if (EntityInfo.serverType.equals("Tomcat")) {
                    resultmap.put("Resin", logtype.get("Tomcat"));
                } else if (EntityInfo.serverType.equals("Resin")) {
                    resultmap.put("Resin", logtype.get("Resin"));
                } else if (EntityInfo.serverType.equals("Tong")) {
                    resultmap.put("Resin", logtype.get("Tong"));
                }
            }
            if (str.equals("security")) {
                resultmap.put("security", logtype.get("security"));
            }
            if (str.equals("ecology")) {
                resultmap.put("ecology", logtype.get("ecology"));
            }
            if (str.equals("hrmkq")) {
                resultmap.put("hrmkq", logtype.get("hrmkq"));
            }
            // "sql" also pulls in "sqllog", so both the counter files and the sqllog tree are
            // collected.
            if (str.equals("sql")) {
                resultmap.put("sql", logtype.get("sql"));
                resultmap.put("sqllog", logtype.get("sqllog"));
            }
            if (str.equals("integration")) {
                resultmap.put("integration", logtype.get("integration"));
            }

        }
        return resultmap;
    }

    //startDate endDate 时间转为天数

    private List<String> getDateList(String startDate, String endDate) {
        // Returns every day from startDate to endDate inclusive, as yyyy-MM-dd strings. A start
        // equal to the end gives one entry, and a start later than the end gives an empty list. A
        // parse failure is printed and the list built so far, which is empty, is returned rather
        // than thrown.
        List<String> list = new ArrayList<>();
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            Date start = sdf.parse(startDate);
            Date end = sdf.parse(endDate);
            Calendar tempStart = Calendar.getInstance();
            tempStart.setTime(start);
            // The loop compares against the parsed end at midnight. Adding one calendar day per
            // pass handles month and year rollovers, so a range crossing a month end lists each
            // day once.
            while (start.getTime() <= end.getTime()) {
                list.add(sdf.format(tempStart.getTime()));
                tempStart.add(Calendar.DAY_OF_YEAR, 1);
                start = tempStart.getTime();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    //判断是不是今天

    private boolean isToDay(String date) {
        // Compares text, not dates. The argument counts as today only if it is in exactly the
        // yyyy-MM-dd form of the current day in the JVM default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String toDay = sdf.format(new Date());
        return date.equals(toDay);
    }

    /**
     * Maps one log key, its base path and one day to the candidate file names holding that day's
     * data. The paths are built without checking that the files exist, except for "sqllog".
     * getDateStr(date) turns YYYY-MM-DD into YYYYMMDD, while some keys keep the dashed form, so
     * each pattern must match how that log is named on disk. isToDay chooses the live file name
     * over the rolled, dated one for keys that roll over. Keys without a branch, or with an empty
     * one, return an empty list.
     */
    public List<String> transition(String key, String path, String date, boolean isToDay) {
        List<String> list = new ArrayList<>();
        if ("thread".equals(key)) {
            // "thread" names a per-day directory: the base path plus the dashed day.
            list.add(path + File.separator + date);
        } else if ("mem".equals(key)) {
            list.add(path + File.separator + "memory_" + date + ".log");
        } else if ("conn".equals(key)) {
            list.add(path + File.separator + "conn_" + date + ".log");
        } else if ("status".equals(key)) {
            list.add(path + File.separator + "status_" + date + ".log");
        } else if ("webxml".equals(key)) {
            // Single fixed files like web.xml ignore the day, so every day in the range adds the
            // same path again.
            list.add(path);
        } else if ("sqlMem".equals(key)) {
            list.add(path + File.separator + date + ".log");
        } else if ("ecology".equals(key)) {
            // Today's ecology log has no date suffix. Other days use the compact form, such as
            // ecology_YYYYMMDD.log.
            if (isToDay) {
                list.add(path + File.separator + "ecology");
            } else {
                list.add(path + File.separator + "ecology" + "_" + getDateStr(date) + ".log");
            }
        } else if ("hrmkq".equals(key)) {
            if (isToDay) {
                list.add(path + File.separator + "hrmkq.log");
            } else {
                // Past hrmkq logs keep the ".log_" infix before the compact day, as in
                // hrmkq.log_YYYYMMDD.log.
                list.add(path + File.separator + "hrmkq" + ".log_" + getDateStr(date) + ".log");
            }
        } else if ("sql".equals(key)) {
            // Each day yields two files, a count file and a time file, both with the dashed day.
            list.add(path + File.separator + "sqlcount_" + date + ".log");
            list.add(path + File.separator + "sqltime_" + date + ".log");
        } else if ("integration".equals(key)) {
            if (isToDay) {
                list.add(path + File.separator + "integration.log");
            } else {
                list.add(path + File.separator + "integration" + ".log_" + getDateStr(date) + ".log");
            }
        } else if ("security".equals(key)) {
            // The security log names glue the dashed day directly onto the prefix, with no
            // separator character.
            list.add(path + File.separator + "systemRunInfo" + date + ".log");
            list.add(path + File.separator + "systemSecurity" + date + ".log");
        } else if ("Resin".equals(key)) {
            // For the "Resin" key the set of files depends on EntityInfo.serverType. Today gets
            // the live names, and past days get the dated or archived names. Past "Tong" archives
            // use the dashed day, while past "Resin" archives use the compact day.
            if (isToDay) {
                if (EntityInfo.serverType.equals("Resin")) {
                    list.add(path + File.separator + "stdout.log");
                    list.add(path + File.separator + "stderr.log");
                } else if (EntityInfo.serverType.equals("Tong")) {
                    list.add(path + File.separator + "server.log");
                } else if (EntityInfo.serverType.equals("Tomcat")) {
                    list.add(path + File.separator + "catalina.out");
                }
            } else {
                if (EntityInfo.serverType.equals("Resin")) {
                    list.add(path + File.separator + "stdout-" + getDateStr(date) + ".log.gz");
                    list.add(path + File.separator + "stderr-" + getDateStr(date) + ".log.gz");
                } else if (EntityInfo.serverType.equals("Tong")) {
                    //默认打包压缩后都是zip
                    list.add(path + File.separator + "server_" + date + ".zip");
                } else if (EntityInfo.serverType.equals("Tomcat")) {
                    list.add(path + File.separator + "catalina." + date + ".log");
                }
            }
            // These are appended whatever isToDay is. The Tomcat names carry the dashed day.
            if (EntityInfo.serverType.equals("Resin")) {
                list.add(path + File.separator + "watchdog-manager.log");
                list.add(path + File.separator + "jvm-default.log");
            } else if (EntityInfo.serverType.equals("Tomcat")) {
                list.add(path + File.separator + "host-manager." + date + ".log");
                list.add(path + File.separator + "localhost."  + date + ".log");
                list.add(path + File.separator + "localhost_access_log." + date + ".txt");
            }

        } else if ("sqllog".equals(key)) {
            // "sqllog": for today only, every file in the directory tree whose name contains the
            // dashed day is added. For every day, the nested day path from getSqlPathByDate is
            // added too, for example YYYY/MM/DD under path.
            File sqllogs = new File(path + File.separator);
            if (isToDay && sqllogs.exists() && sqllogs.isDirectory()) {
                List<File> fileList = new ArrayList<>();
                findFileList(sqllogs, fileList);
                for (File file : fileList) {
                    if (file.getName().contains(date)) {
                        list.add(file.getAbsolutePath());
                    }
                }
            }
            list.add(path + File.separator + getSqlPathByDate(date));
        } else if ("monitorevent".equals(key)) {
        } else if ("monitorPool".equals(key)) {
            // Pool and cpu data are offered as both a plain .log and a .zip of the same
            // compact-day name, whichever of the two is present on disk.
            list.add(path + File.separator + "pool_" + getDateStr(date)  + "_ecology.log");
            list.add(path + File.separator + "pool_" + getDateStr(date)  + "_ecology.zip");
        } else if ("monitorlog".equals(key)) {
            if (isToDay) {
                list.add(path + File.separator + "stdout.log");
                list.add(path + File.separator + "stderr.log");
            } else {
                list.add(path + File.separator + "stdout-" + getDateStr(date) + ".log.gz");
                list.add(path + File.separator + "stderr-" + getDateStr(date) + ".log.gz");
            }
        } else if ("monitorconcurrent".equals(key)) {
        } else if ("monitorcpu".equals(key)) {
            list.add(path + File.separator + "cpu_" + getDateStr(date)  + ".log");
            list.add(path + File.separator + "cpu_" + getDateStr(date)  + ".zip");
        }

        // These later if chains are separate from the first chain. The key sets do not overlap, so
        // for any key at most one branch across all chains adds entries.
        if ("monitorThread".equals(key)) {
            list.add(path + File.separator + getDateStr(date));
        }

        if ("monitorsqlana".equals(key)) {
        }
        if ("monitornetstat".equals(key)) {
        } else if ("monitorneEnv".equals(key)) {
            // Environment and cache property files are whole files taken as they are, with no day
            // in the name.
            list.add(path);
        } else if ("sqlCache".equals(key)) {
            list.add(path);
        }
        if ("monitorconnetwork".equals(key)) {
            // The network file keeps the dashed day, unlike most robot-side names here.
            list.add(path + File.separator + "network_" + date + ".log");
        }
        if ("monitoruserexp".equals(key)) {
            list.add(path + File.separator + "userexp_" + getDateStr(date)  + ".log");
        } else if ("resinconf".equals(key)) {
            list.add(path);
        } else if ("ecoloyweaver".equals(key)) {
            // Side effect: writes a masked copy of weaver.properties beside it as
            // weaversecurity.properties and returns the copy's path, so the collected file never
            // holds the stored password value. path is joined without a separator, so it must end
            // in one, as the "ecoloyweaver" entry of the map-building getLogType does.
            dealWidthWeaverProp(path + "weaver.properties", new File(path + "weaversecurity.properties"));
            list.add(path + "weaversecurity.properties");
        } else if ("monitorRedis".equals(key)) {
        } else if ("mobileMem".equals(key)) {
            list.add(path + File.separator + "mem_" + getDateStr(date)  + ".log");
        } else if ("mobileThread".equals(key)) {
            // Module thread dumps are directories named by the compact day.
            list.add(path + File.separator + getDateStr(date));
        } else if ("ebridgeMem".equals(key)) {
            list.add(path + File.separator + "mem_" + getDateStr(date)  + ".log");
        } else if ("ebridgeThread".equals(key)) {
            list.add(path + File.separator + getDateStr(date));
        } else if ("em7Mem".equals(key)) {
            list.add(path + File.separator + "mem_" + getDateStr(date)  + ".log");
        } else if ("em7Thread".equals(key)) {
            list.add(path + File.separator + getDateStr(date));
        } else if ("systemLog".equals(key)) {
            list.add(path);
        } else if ("runtime".equals(key)) {
            // "runtime" uses underscores, so YYYY-MM-DD becomes YYYY_MM_DD.
            list.add(path + File.separator + getDateStr(date, "_"));
        }
        return list;
    }

    /**
     * Depth-first walk that appends every regular file under dir to fileNames, including files in
     * nested subdirectories; directories themselves are never added. A missing path, or a dir that
     * is a plain file, adds nothing. The caller owns fileNames, and any entries already in it are
     * kept.
     */
    public static void findFileList(File dir, List<File> fileNames) {
        if (!dir.exists() || !dir.isDirectory()) {// 判断是否存在目录
            return;
        }
        String[] files = dir.list();// 读取目录下的所有目录文件信息
        for (int i = 0; i < files.length; i++) {// 循环，添加文件名或回调自身
            File file = new File(dir, files[i]);
            if (file.isFile()) {// 如果文件
                fileNames.add(file);// 添加文件全路径名
            } else {// 如果是目录
                findFileList(file, fileNames);// 回调自身继续查询
            }
        }

    }

    /**
     * Copies the properties file at path to outFile, with "ecology.password" replaced by a fixed
     * mask; every other key is written back as loaded. A missing source returns without creating
     * outFile. Properties.store writes its own format, so the source's comments and key order are
     * not kept, and a header line holding the store time is added. Errors are printed, not thrown.
     */
    private void dealWidthWeaverProp(String path, File outFile) {
        File file = new File(path);
        if (!file.exists()) {
            return;
        }
        InputStreamReader reader = null;
        Writer outWriter = null;
        try {
            if (!file.exists()) {
                file.createNewFile();
            }
            Properties registerProp = new Properties();
            // With no charset given, the reader decodes with the platform default encoding, so
            // non-ASCII values depend on the JVM's setting.
            reader = new InputStreamReader(new FileInputStream(file));
            registerProp.load(reader);
            reader.close();

            outWriter = new FileWriter(outFile);


            // put adds the key even when the source lacks it, so the copy always carries a masked
            // password entry.
            registerProp.put("ecology.password", "***********");

            registerProp.store(outWriter, "");
            outWriter.close();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {

                // The finally block closes again to cover the exception path. Closing a reader or
                // writer that is already closed has no further effect.
                if (reader != null) {

                    reader.close();
                }
                if (outWriter != null) {
                    outWriter.close();
                }
            } catch (Exception e2) {
            }
        }
    }

    /**
     * Turns YYYY-MM-DD into YYYY/MM/DD with the platform separator, the nested folder layout used
     * under the sqllog directory.
     */
    private String getSqlPathByDate(String date) {
        return date.replace("-", File.separator);
    }

    /**
     * Formats a file length as kilobytes with two decimals, rounding half up, and switches to
     * megabytes once the kilobyte value passes 1024; a missing file gives "0KB". For example,
     * 1,572,864 bytes is 1536.00 KB, which is over 1024, so it is divided again to 1.50 and
     * printed as "1.5M". 2,048 bytes prints "2.0KB", because floatValue drops trailing zeros.
     */
    public String getFileSize(File file) {
        if (!file.exists()) {
            return "0KB";
        }
        long length = file.length();

        BigDecimal bytes = new BigDecimal(Double.toString(length));
        BigDecimal unit = new BigDecimal(Double.toString(1024));
        BigDecimal kilobytes = bytes.divide(unit, 2, BigDecimal.ROUND_HALF_UP);
        // The test is strictly greater than, so exactly 1024.00 KB stays as "1024.0KB".
        if (kilobytes.floatValue() > 1024) {

            return kilobytes.divide(unit, 2, BigDecimal.ROUND_HALF_UP).floatValue() + "M";
        }
        return kilobytes.floatValue() + "KB";
    }
    /**
     * replaceAll treats "-" as a regex and rp as a replacement string, so a '$' or '\' in rp would
     * be interpreted rather than inserted literally.
     */
    private String getDateStr(String date, String rp) {

        date = date.replaceAll("-", rp);

        return date;
    }
    /**
     * Compact form, where YYYY-MM-DD becomes YYYYMMDD; most dated file names in this file use it.
     */
    private String getDateStr(String date) {

        date = date.replaceAll("-", "");

        return date;
    }

    /**
     * Replaced with an empty builder at the start of each createLog call. As an instance field of
     * the shared instance, it is shared by all callers.
     */
    private StringBuilder messageStr = new StringBuilder("");

    /**
     * Reports whether the text looks like a private IPv4 address: a 192.168 prefix, 172.16 through
     * 172.31, or a 10 prefix, each followed by the remaining octets. Each octet accepts 0 to 255.
     * find() is used, so the 192.168 and 172 forms match anywhere inside a longer string. The 10
     * form is anchored to the start and allows only non-digit characters before it. Loopback
     * counts only as the exact literal.
     */
    public static boolean innerIP(String ip) {
        String pattern = "((192\\.168|172\\.([1][6-9]|[2]\\d|3[01]))(\\.([2][0-4]\\d|[2][5][0-5]|[01]?\\d?\\d)){2}|^(\\D)*10(\\.([2][0-4]\\d|[2][5][0-5]|[01]?\\d?\\d)){3})";
        Pattern reg = Pattern.compile(pattern);
        Matcher match = reg.matcher(ip);
        return match.find() || "127.0.0.1".equals(ip);
    }

    /**
     * Expands each request entry's log type into the keys transitionE10 understands. "Resin" stays
     * a single key, "monitor" becomes the machine-level, robot-collected and application keys
     * below, and any other type adds nothing. The order follows the request list. createLog builds
     * this list once per target app and drives both of its loops from it.
     */
    private List getLogType(List<CreateLogDTO> logList) {
        List<String> resultList = new ArrayList<>();
        for (CreateLogDTO createLogDTO : logList) {
            String str = createLogDTO.getLogType();
            if (str.equals("Resin")) {
                resultList.add("Resin");
            }
            if (str.equals("monitor")) {
                resultList.add("systemLog");
                // The upper-case keys name per-machine files the robot keeps under
                // data/system/<ip>, while lower-case "cpu" and "mem" name different files. The
                // case matters both in transitionE10 and in createLog's choice of zip folder.
                resultList.add("CPU");
                resultList.add("FILEHANDLER");
                resultList.add("IO");
                resultList.add("LOADAVG");
                resultList.add("MEM");
                resultList.add("NET");
                resultList.add("PORT");
                resultList.add("THREAD");
                resultList.add("thread");
                resultList.add("mem");
                resultList.add("cpu");
                resultList.add("system_mem");
                resultList.add("monitorevent");
                resultList.add("monitorconcurrent");
                resultList.add("monitorconnetwork");
                resultList.add("monitoruserexp");
                resultList.add("monitoruserexpbase");
                resultList.add("monitorsqlana");
                resultList.add("monitornetstat");
                resultList.add("monitorneEnv");

                resultList.add("monitorlog");
                resultList.add("monitorThread");
            }
        }
        return resultList;
    }

    /**
     * 获取某路径下指定的文件所有集合
     *
     * @param dirPath
     * @return
     */
    public List<String> getDownLoadFileName(String dirPath, String prefixName, String date, boolean isToDay) {
        // Lists the plain files directly inside dirPath, without recursion, that belong to one
        // day, optionally narrowed to names containing prefixName. For a past day a name must
        // contain the dashed date. For today a name passes if it contains today's date or does not
        // contain the current year at all. So app.log and app-YYYY-MM-DD.log pass, but a name
        // dated on another day of this year fails; a name dated in another year also passes.
        List list = new ArrayList();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String toDay = sdf.format(new Date());
        File fileDir = new File(dirPath);
        // A missing path or a plain file returns null, not an empty list, so callers must tell the
        // two results apart.
        if (!fileDir.isDirectory()) {
            logger.error(">>>>无法获取路径对应文件夹 dirPath:" + dirPath);
            return null;
        }
        File[] files = fileDir.listFiles();
        // The 5000 limit counts every entry, directories included. Past it, the method returns an
        // empty list rather than a partial one.
        if (files.length > 5000) {
            logger.error(">>>>该路径下的文件数量超 5000，不建议后缀迭代获取，请选择删除部分历史文件获取选择全路径文件名下载");
            return list;
        } else {
            //可以进行迭代
            for (File file : files) {
                String fileName = file.getName();
                String absFilePath = file.getAbsolutePath();
                boolean isFile = file.isFile();
                if (null != prefixName && prefixName.length() > 0) {
                    if (isToDay) {
                        if (isFile && fileName.contains(prefixName)) {
                            // toDay.substring(0, 4) is the year part of the yyyy-MM-dd string,
                            // used to tell dated names from undated ones.
                            if (fileName.contains(toDay)) {
                                list.add(absFilePath);
                            } else if (!fileName.contains(toDay.substring(0, 4))) {
                                list.add(absFilePath);
                            }
                        }
                    } else {
                        // For past days both the prefix and the dashed date must appear somewhere
                        // in the name; their order and position do not matter.
                        if (isFile && fileName.contains(prefixName) && fileName.contains(date)) {
                            list.add(absFilePath);
                        }
                    }
                } else {
                    if (isFile) {
                        if (isToDay) {
                            if (fileName.contains(toDay)) {
                                list.add(absFilePath);
                            } else if (!fileName.contains(toDay.substring(0, 4))) {
                                list.add(absFilePath);
                            }
                        } else {
                            // Without a prefix, every plain file in the folder is tested by the
                            // date rule alone.
                            if (fileName.contains(date)) {
                                list.add(absFilePath);
                            }
                        }
                    }
                }
            }
        }
        return list;
    }
    // 获取本机ip
    private static String ip;
    /**
     * Log4j logger for this class, assigned in the static block below.
     */
    private static Logger logger;

    static {
        // Resolves the machine IP once, at class load, from the first local server entry. If that
        // lookup throws, ip stays null and the data/system paths in transitionE10 contain "null"
        // as the folder name. The logger is assigned after the try, so it is set even when the
        // lookup fails.
        try {
            ip = ServerInfoManager.getInstance().getLocalServerInfos().get(0).getMachineInfo().getIp();
        } catch (Exception e) {
            e.printStackTrace();
        }
        logger = LogManager.getLogger(SystemLogServer.class.getName());
    }
    /**
     * Builds the candidate paths for one key on one target app and day. The app's ServerInfo is
     * looked up by appId and the first entry is used, so the id must resolve to at least one
     * server; createLog checks this before calling. Application logs sit under the server
     * directory, and machine and robot data under helperRobot's root plus the class-wide ip. Paths
     * are returned whether or not the files exist, except for servers listed by name. Keys without
     * a branch return an empty list.
     */
    public List<String> transitionE10(String key, String appId, String date, boolean isToDay) {
        List<String> list = new ArrayList<>();
       ServerInfo serverInfo =  ServerInfoManager.getInstance().getServerInfosByID(appId).get(0);
        if ("thread".equals(key)) {
            // "thread" collects two folders. The first is the robot's copy, named by the compact
            // day and built with literal "/". The second is the server's own applog/thread folder,
            // named by the dashed day.
            list.add(helperRobot.getRobotRootPath() + "/collect" + "/" + "monitor-robot-ecology" + "/" + "thread" + "/" + getDateStr(date));
            list.add(serverInfo.getServerDir() + File.separator  + "applog" + File.separator  + "thread" + File.separator  + date);
        } else if ("mem".equals(key)) {
            // Server memory logs live in applog/memlog and are named with the dashed day.
            list.add(serverInfo.getServerDir() + File.separator  + "applog" + File.separator  + "memlog" + File.separator  +  "mem_" + date + ".log");
        } else if ("Resin".equals(key)) {
            // For servers whose name contains "weaver-im", the log folder is listed and files are
            // kept by name. Other servers get a fixed set of files under logs. After either case,
            // the eight addFileNameLogAndGz prefixes are added for every server, and gateway
            // servers also get <serverName>.log in the server directory.
            logger.info("redin日志：" + serverInfo.getServerDir() + File.separator + "logs" + File.separator + "server.log" );
            if (isToDay) {
                if (serverInfo.getServerName().contains("weaver-im")){
                    // For today, a file is kept when its name contains one of the service tokens
                    // and is either a rolled archive of that day (contains the dashed date and
                    // ends in gz) or a live log ending in the suffix given for that token. Every
                    // matching branch returns true, so the chain acts as a plain OR, and
                    // reordering the branches changes nothing. Overlapping tokens, such as
                    // "connect" inside "api-connector-http", only widen the match.
                    File[] files = new File(serverInfo.getServerDir() + File.separator + "log").listFiles();
                    // A null listing, meaning the folder is missing or unreadable, returns the
                    // list empty. That also skips the sys prefixes and gateway file added further
                    // down.
                    if (files == null) {
                        return list;
                    }
                    List<File> logFiles = Arrays.stream(files)
                            .filter(x -> {
                                if (x.getName().contains("api-connector-http") && x.getName().contains(date) && x.getName().endsWith("gz") || x.getName().contains("api-connector-http") && x.getName().endsWith("log")) {
                                    return true;
                                } else if (x.getName().contains("ai-server-") && x.getName().contains(date) && x.getName().endsWith("gz") || x.getName().contains("ai-server-") && x.getName().endsWith("log")) {
                                    return true;
                                } else if (x.getName().contains("apns-push") && x.getName().contains(date) && x.getName().endsWith("gz") || x.getName().contains("apns-push") && x.getName().endsWith("log")) {
                                    return true;
                                } else if (x.getName().contains("connect") && x.getName().contains(date) && x.getName().endsWith("gz") || x.getName().contains("connect") && x.getName().endsWith("log")) {
                                    return true;
                                } else if (x.getName().contains("connect-ws") && x.getName().contains(date) && x.getName().endsWith("gz") || x.getName().contains("connect-ws") && x.getName().endsWith("log")) {
                                    return true;
                                } else if (x.getName().contains("data-server") && x.getName().contains(date) && x.getName().endsWith("log")){
                                    return true;
                                } else if (x.getName().contains("data-server") && x.getName().contains(date) && x.getName().endsWith("gz") || x.getName().contains("data-server") && x.getName().endsWith("go.log")) {
                                    return true;
                                } else if (x.getName().contains("db-proxy") && x.getName().contains(date) && x.getName().endsWith("gz") || x.getName().contains("db-proxy") && x.getName().endsWith(".log")){
                                    return true;
                                } else if (x.getName().contains("group-server-") && x.getName().contains(date) && x.getName().endsWith("log")){
                                    return true;
                                } else if (x.getName().contains("group-server") && x.getName().contains(date) && x.getName().endsWith("gz") || x.getName().contains("group-server") && x.getName().endsWith("-go.log")) {
                                    return true;
                                } else if (x.getName().contains("helper-server-") && x.getName().contains(date) && x.getName().endsWith("gz") || x.getName().contains("helper-server-") && x.getName().endsWith("-go.log")){
                                    return  true;
                                } else if (x.getName().contains("hook-server") && x.getName().contains(date) && x.getName().endsWith("gz") || x.getName().contains("hook-server") && x.getName().endsWith(".log")) {
                                    return  true;
                                } else if (x.getName().contains("im-async") && x.getName().contains(date) && x.getName().endsWith("gz") || x.getName().contains("im-async") && x.getName().endsWith(".log")) {
                                    return  true;
                                } else if (x.getName().contains("login-server") && x.getName().contains(date) && x.getName().endsWith(".log")){
                                    return true;
                                } else if (x.getName().contains("login-server-") && x.getName().contains(date) && x.getName().endsWith("gz") || x.getName().contains("login-server-") && x.getName().endsWith("-go.log")){
                                    return true;
                                } else if (x.getName().contains("msg-handle") && x.getName().contains(date) && x.getName().endsWith("gz") || x.getName().contains("msg-handle") && x.getName().endsWith(".log")){
                                    return true;
                                } else if (x.getName().contains("nosql-middle") && x.getName().contains(date) && x.getName().endsWith("gz") || x.getName().contains("nosql-middle") && x.getName().endsWith(".log")){
                                    return true;
                                } else if (x.getName().contains("ppchat-server") && x.getName().contains(date) && x.getName().endsWith(".log") || x.getName().contains("ppchat-server") && x.getName().endsWith("-go.log")){
                                    return true;
                                } else if (x.getName().contains("ppchat-server") && x.getName().contains(date) && x.getName().endsWith(".gz")){
                                    return true;
                                } else if (x.getName().contains("proxy") && x.getName().contains(date) && x.getName().endsWith("gz") || x.getName().contains("proxy") && x.getName().endsWith(".log")) {
                                    return  true;
                                } else if (x.getName().contains("push-server") && x.getName().contains(date) && x.getName().endsWith("gz") || x.getName().contains("push-server") && x.getName().endsWith(".log")) {
                                    return  true;
                                } else if (x.getName().contains("sql-middle") && x.getName().contains(date) && x.getName().endsWith("gz") || x.getName().contains("sql-middle") && x.getName().endsWith(".log")){
                                    return true;
                                } else if (x.getName().contains("state-server") && x.getName().contains(date) && x.getName().endsWith("gz") || x.getName().contains("state-server") && x.getName().endsWith(".log")){
                                    return true;
                                } else if (x.getName().contains("sysmsg-server-") && x.getName().contains(date) && x.getName().endsWith("log") || x.getName().contains("sysmsg-server-") && x.getName().endsWith("go.log")){
                                    return true;
                                } else if (x.getName().contains("sysmsg-server-") && x.getName().contains(date) && x.getName().endsWith("gz")){
                                    return true;
                                } else if (x.getName().contains("third-party") && x.getName().contains(date) && x.getName().endsWith("gz") || x.getName().contains("third-party") && x.getName().endsWith(".log")){
                                    return true;
                                } else if (x.getName().contains("user-center") && x.getName().contains(date) && x.getName().endsWith("gz") || x.getName().contains("user-center") && x.getName().endsWith(".log")){
                                    return true;
                                } else if (x.getName().contains("weaver-im-leveldb-master-g") && x.getName().contains(date) && x.getName().endsWith("gz") || x.getName().contains("weaver-im-leveldb-master-g") && x.getName().endsWith(".log")){
                                    return true;
                                } else if (x.getName().contains("weaver-im-leveldb-master-p") && x.getName().contains(date) && x.getName().endsWith("gz") || x.getName().contains("weaver-im-leveldb-master-p") && x.getName().endsWith(".log")){
                                    return true;
                                } else if (x.getName().contains("weaver-im-leveldb-slave-g") && x.getName().contains(date) && x.getName().endsWith("gz") || x.getName().contains("weaver-im-leveldb-slave-g") && x.getName().endsWith(".log")){
                                    return true;
                                } else if (x.getName().contains("weaver-im-leveldb-slave-p") && x.getName().contains(date) && x.getName().endsWith("gz") || x.getName().contains("weaver-im-leveldb-slave-p") && x.getName().endsWith(".log")){
                                    return true;
                                } else if (x.getName().contains("weaver-im") && x.getName().contains(date) && x.getName().endsWith("gz") || x.getName().contains("weaver-im") && x.getName().endsWith(".log")){
                                    return true;
                                } else if (x.getName().contains("wrap-server-") && x.getName().endsWith(".log")){
                                    return true;
                                } else if (x.getName().contains("im-import") && x.getName().contains(date) && x.getName().endsWith("gz") || x.getName().contains("im-import") && x.getName().endsWith(".log")) {
                                    return  true;
                                }
                                return false;
                            })
                            .collect(Collectors.toList());
                    // File's natural order compares pathnames, so reverse order gives descending
                    // name order. Among names that share a prefix and carry dated suffixes, later
                    // suffixes come first.
                    List<File> sortedLogFiles = logFiles.stream()
                            .sorted(Comparator.reverseOrder())
                            .collect(Collectors.toList());
                    for (File file : sortedLogFiles){
                        // Only the name is kept and joined back onto the server's log folder,
                        // which gives the same location the listing returned.
                        list.add(serverInfo.getServerDir() + File.separator + "log" + File.separator + file.getName());
                    }
                } else{
                    list.add(serverInfo.getServerDir() + File.separator + "logs" + File.separator + "sys-sharding.log");
                    list.add(serverInfo.getServerDir() + File.separator + "logs" + File.separator + "server.log");
                    list.add(serverInfo.getServerDir() + File.separator + "logs" + File.separator + "sys-http.log");
                    list.add(serverInfo.getServerDir() + File.separator + "logs" + File.separator + "sys-seconddev-err.log");
                }
            } else {
                // For past days only names containing the dashed date qualify. Most tokens also
                // need a gz ending. "data-server", "group-server-", "login-server" and
                // "wrap-server-" accept any suffix, and "ppchat-server" and "sysmsg-server-"
                // accept a log or gz ending.
                if (serverInfo.getServerName().contains("weaver-im")) {
                    File[] files = new File(serverInfo.getServerDir() + File.separator + "log").listFiles();
                    if (files == null){
                        return list;
                    }
                    List<File> logFiles = Arrays.stream(new File(serverInfo.getServerDir() + File.separator + "log").listFiles())
                            .filter(x -> {
                                if (x.getName().contains("api-connector-http") && x.getName().contains(date) && x.getName().endsWith("gz")) {
                                    return true;
                                } else if (x.getName().contains("ai-server-") && x.getName().contains(date) && x.getName().endsWith("gz")) {
                                    return true;
                                } else if (x.getName().contains("apns-push") && x.getName().contains(date) && x.getName().endsWith("gz")) {
                                    return true;
                                } else if (x.getName().contains("connect") && x.getName().contains(date) && x.getName().endsWith("gz")) {
                                    return true;
                                } else if (x.getName().contains("connect-ws") && x.getName().contains(date) && x.getName().endsWith("gz")) {
                                    return true;
                                } else if (x.getName().contains("data-server") && x.getName().contains(date)){
                                    return true;
                                } else if (x.getName().contains("data-server") && x.getName().contains(date) && x.getName().endsWith("gz")) {
                                    return true;
                                } else if (x.getName().contains("db-proxy") && x.getName().contains(date) && x.getName().endsWith("gz")){
                                    return true;
                                } else if (x.getName().contains("group-server-") && x.getName().contains(date)){
                                    return true;
                                } else if (x.getName().contains("group-server") && x.getName().contains(date) && x.getName().endsWith("gz")) {
                                    return true;
                                } else if (x.getName().contains("helper-server-") && x.getName().contains(date) && x.getName().endsWith("gz")){
                                    return  true;
                                } else if (x.getName().contains("hook-server") && x.getName().contains(date) && x.getName().endsWith("gz")) {
                                    return  true;
                                } else if (x.getName().contains("im-async") && x.getName().contains(date) && x.getName().endsWith("gz")) {
                                    return  true;
                                } else if (x.getName().contains("login-server") && x.getName().contains(date)){
                                    return true;
                                } else if (x.getName().contains("login-server-") && x.getName().contains(date) && x.getName().endsWith("gz")){
                                    return true;
                                } else if (x.getName().contains("msg-handle") && x.getName().contains(date) && x.getName().endsWith("gz")){
                                    return true;
                                } else if (x.getName().contains("nosql-middle") && x.getName().contains(date) && x.getName().endsWith("gz")){
                                    return true;
                                } else if (x.getName().contains("ppchat-server") && x.getName().contains(date) && x.getName().endsWith(".log")){
                                    return true;
                                } else if (x.getName().contains("ppchat-server") && x.getName().contains(date) && x.getName().endsWith(".gz")){
                                    return true;
                                } else if (x.getName().contains("proxy") && x.getName().contains(date) && x.getName().endsWith("gz")) {
                                    return  true;
                                } else if (x.getName().contains("push-server") && x.getName().contains(date) && x.getName().endsWith("gz")) {
                                    return  true;
                                } else if (x.getName().contains("sql-middle") && x.getName().contains(date) && x.getName().endsWith("gz")){
                                    return true;
                                } else if (x.getName().contains("state-server") && x.getName().contains(date) && x.getName().endsWith("gz")){
                                    return true;
                                } else if (x.getName().contains("sysmsg-server-") && x.getName().contains(date) && x.getName().endsWith("log")){
                                    return true;
                                } else if (x.getName().contains("sysmsg-server-") && x.getName().contains(date) && x.getName().endsWith("gz")){
                                    return true;
                                } else if (x.getName().contains("third-party") && x.getName().contains(date) && x.getName().endsWith("gz")){
                                    return true;
                                } else if (x.getName().contains("user-center") && x.getName().contains(date) && x.getName().endsWith("gz")){
                                    return true;
                                } else if (x.getName().contains("weaver-im-leveldb-master-g") && x.getName().contains(date) && x.getName().endsWith("gz")){
                                    return true;
                                } else if (x.getName().contains("weaver-im-leveldb-master-p") && x.getName().contains(date) && x.getName().endsWith("gz")){
                                    return true;
                                } else if (x.getName().contains("weaver-im-leveldb-slave-g") && x.getName().contains(date) && x.getName().endsWith("gz")){
                                    return true;
                                } else if (x.getName().contains("weaver-im-leveldb-slave-p") && x.getName().contains(date) && x.getName().endsWith("gz")){
                                    return true;
                                } else if (x.getName().contains("wrap-server-") && x.getName().contains(date)){
                                    return true;
                                }
                                return false;
                            })
                            .collect(Collectors.toList());
                    List<File> sortedLogFiles = logFiles.stream()
                            .sorted(Comparator.reverseOrder())
                            .collect(Collectors.toList());
                    for (File file : sortedLogFiles){
                        list.add(serverInfo.getServerDir() + File.separator + "log" + File.separator + file.getName());
                    }
                } else {
                    // Past days also list the live names. The dated copies for those prefixes come
                    // from the addFileNameLogAndGz calls below.
                    list.add(serverInfo.getServerDir() + File.separator + "logs" + File.separator + "sys-err.log");
                    list.add(serverInfo.getServerDir() + File.separator + "logs" + File.separator + "sys-common.log");
                    list.add(serverInfo.getServerDir() + File.separator + "logs" + File.separator + "sys-http.log");
                    list.add(serverInfo.getServerDir() + File.separator + "logs" + File.separator + "sys-sharding.log");
                    list.add(serverInfo.getServerDir() + File.separator + "logs" + File.separator + "sys-seconddev-err.log");
                }
            }
            // Each call adds three names under the server's logs folder for one prefix.
            // addFileNameLogAndGz decides the today and past-day forms.
            addFileNameLogAndGz(date, list, serverInfo, "sys", isToDay);
            addFileNameLogAndGz(date, list, serverInfo, "sys-seconddev", isToDay);
            addFileNameLogAndGz(date, list, serverInfo, "sys-err", isToDay);
            addFileNameLogAndGz(date, list, serverInfo, "catalina", isToDay);
            addFileNameLogAndGz(date, list, serverInfo, "sys-common", isToDay);
            addFileNameLogAndGz(date, list, serverInfo, "sys-sharding", isToDay);
            addFileNameLogAndGz(date, list, serverInfo, "sys-seconddev-err", isToDay);
            addFileNameLogAndGz(date, list, serverInfo, "sys-http", isToDay);
            if (serverInfo.getServerName().contains("gateway")){
                list.add(serverInfo.getServerDir() + File.separator + serverInfo.getServerName() + ".log");
            }

        } else if ("systemLog".equals(key)) {
            // "systemLog" ignores both the app and the day, and always names the operating
            // system's /var/log/messages.
            list.add(File.separator + "var" + File.separator + "log" + File.separator + "messages");
        } else if ("CPU".equals(key)) {
            // Machine-level keys read files the robot writes per IP, named
            // <root>/data/system/<ip>/<TYPE>_YYYYMMDD.log. The "THREAD" key further down maps to a
            // PROCESS_ file, not a THREAD_ one.
            list.add(helperRobot.getRobotRootPath() + File.separator + "data" + File.separator + "system" + File.separator + ip + File.separator + "CPU_" + getDateStr(date)  + ".log");
        } else if ("cpu".equals(key)) {
            // Lower-case "cpu" reads the robot's collect folder, not the per-IP data/system CPU_
            // file that upper-case "CPU" reads.
            list.add(helperRobot.getRobotRootPath() + File.separator + "collect" + File.separator + "monitor-robot-server" + File.separator + "cpu" + File.separator + "cpu_" + getDateStr(date)  + ".log");
        } else if ("system_mem".equals(key)) {
            list.add(helperRobot.getRobotRootPath() + File.separator + "collect"+ File.separator + "monitor-robot-server" + File.separator + "system_mem" + File.separator + "system_mem_" + getDateStr(date) + ".log");
        } else if ("FILEHANDLER".equals(key)) {
            list.add(helperRobot.getRobotRootPath() + File.separator + "data" + File.separator + "system" + File.separator + ip + File.separator + "FILEHANDLER_" + getDateStr(date)  + ".log");
        } else if ("IO".equals(key)) {
            list.add(helperRobot.getRobotRootPath() + File.separator + "data" + File.separator + "system" + File.separator  + ip + File.separator + "IO_" + getDateStr(date)  + ".log");
        } else if ("LOADAVG".equals(key)) {
            list.add(helperRobot.getRobotRootPath() + File.separator + "data" + File.separator + "system" + File.separator + ip  + File.separator + "LOADAVG_" + getDateStr(date)  + ".log");
        } else if ("MEM".equals(key)) {
            list.add(helperRobot.getRobotRootPath() + File.separator + "data" + File.separator + "system" + File.separator + ip  + File.separator + "MEM_" + getDateStr(date)  + ".log");
        } else if ("NET".equals(key)) {
            list.add(helperRobot.getRobotRootPath() + File.separator + "data" + File.separator + "system"+ File.separator  + ip  + File.separator + "NET_" + getDateStr(date)  + ".log");
        } else if ("PORT".equals(key)) {
            list.add(helperRobot.getRobotRootPath() + File.separator + "data" + File.separator + "system"+ File.separator  + ip  + File.separator + "PORT_" + getDateStr(date)  + ".log");
        } else if ("THREAD".equals(key)) {
            list.add(helperRobot.getRobotRootPath() + File.separator + "data" + File.separator + "system"+ File.separator + ip  + File.separator + "PROCESS_" + getDateStr(date)  + ".log");
        } else if ("monitorevent".equals(key)) {
        } else if ("monitorlog".equals(key)) {
            if (isToDay) {
                // Robot logs follow the same pattern as "monitorlog" in transition: live
                // stdout/stderr for today, and gzip archives named by the compact day for past
                // days.
                list.add(helperRobot.getRobotRootPath() + File.separator + "log" + File.separator + "stdout.log");
                list.add(helperRobot.getRobotRootPath() + File.separator + "log" + File.separator + "stderr.log");
            } else {
                list.add(helperRobot.getRobotRootPath() + File.separator + "log" + File.separator + "stdout-" + getDateStr(date) + ".log.gz");
                list.add(helperRobot.getRobotRootPath() + File.separator + "log" + File.separator + "stderr-" + getDateStr(date) + ".log.gz");
            }
        } else if ("monitorconcurrent".equals(key)) {
            // Concurrency data is offered as both a .log and a .zip of the same compact-day name.
            list.add(helperRobot.getRobotRootPath() + File.separator + "data" + File.separator + "concurrent" + File.separator + "concurrent_" + getDateStr(date)  + ".log");
            list.add(helperRobot.getRobotRootPath() + File.separator + "data" + File.separator + "concurrent" + File.separator + "concurrent_" + getDateStr(date)  + ".zip");
        } else if ("monitorcpu".equals(key)) {
            list.add(helperRobot.getRobotRootPath() + File.separator + "data" + File.separator + "cpu" + File.separator + "cpu_" + getDateStr(date)  + ".log");
            list.add(helperRobot.getRobotRootPath() + File.separator + "data" + File.separator + "cpu" + File.separator + "cpu_" + getDateStr(date)  + ".zip");
        }

        if ("monitorThread".equals(key)) {
            // Robot thread dumps are kept per server, in a folder named <serverName>-<port>, and
            // inside it per compact day.
            String serverNamePort = serverInfo.getServerName()+ "-"+serverInfo.getServerport();
            list.add(helperRobot.getRobotRootPath() + File.separator + "collect" + File.separator + "monitor-robot-ecology" + File.separator + "thread" + File.separator + serverNamePort + File.separator + getDateStr(date));
        }

        if ("monitorsqlana".equals(key)) {
            // SQL-analysis and netstat data are whole per-day directories named by the compact
            // day.
            list.add(helperRobot.getRobotRootPath()+ File.separator + "data" + File.separator + "sqlana"  + File.separator + getDateStr(date));
        }
        if ("monitornetstat".equals(key)) {
            list.add(helperRobot.getRobotRootPath()+ File.separator + "data" + File.separator + "autoNetstat"  + File.separator +getDateStr(date));
        } else if ("monitorneEnv".equals(key)) {
            // The robot's env.properties is the same file for every day requested.
            list.add(helperRobot.getRobotRootPath()+ File.separator + "config" + File.separator + "env.properties");
        }
        if ("monitorconnetwork".equals(key)) {
            // The network log keeps the dashed day in its name, unlike the userexp files, which
            // use the compact form.
            list.add(helperRobot.getRobotRootPath()+ File.separator + "data" + File.separator + "network"  + File.separator + "network_" + date + ".log");
        }
        if ("monitoruserexp".equals(key)) {
            list.add(helperRobot.getRobotRootPath() +  File.separator + "data" + File.separator + "userexp"  + File.separator + "userexp_" + getDateStr(date) + ".log");
        }
        if ("monitoruserexpbase".equals(key)) {
            // "monitoruserexpbase" reads from the userexpbase folder, but its files carry the same
            // userexp_ prefix as "monitoruserexp".
            list.add(helperRobot.getRobotRootPath() +  File.separator + "data" + File.separator + "userexpbase"  + File.separator + "userexp_" + getDateStr(date) + ".log");
        }
        return list;
    }

    /**
     * 获取自定义路径，例如webapps\data\logs等目录
     * @param defineLogPaths
     * @return
     */
    public List<String> getDownlogDefinePathList(String defineLogPaths) {
        // Splits a comma-separated list of extra paths and drops empty items, so "a,,b" gives [a,
        // b]. Null, empty, or any text containing "null" anywhere, even inside a real path name,
        // yields an empty list. Items are not trimmed, so a space after a comma stays in the path.
        List<String> downDefineList = new ArrayList<>();
        if (null != defineLogPaths && defineLogPaths.length() > 0 && !defineLogPaths.contains("null")) {
            if (defineLogPaths.contains(",")) {
                String[] logPathArr = defineLogPaths.split(",");
                for (String path : logPathArr) {
                    if (null != path && path.length() > 0) {
                        downDefineList.add(path);
                    }
                }
            } else {
                downDefineList.add(defineLogPaths);
            }
        }
        return downDefineList;
    }

    /**
     * Appends three names for one log prefix under <serverDir>/logs. Today gives the live
     * <prefix>.log plus today's -*.log.gz and -*.out.gz forms, and a past day D gives
     * <prefix>-D-*.log.gz, <prefix>-D-*.log and <prefix>-D-*.out.gz. The '*' stays in the strings,
     * so they name a pattern rather than a single file. isToDay is a boxed Boolean that is unboxed
     * here, so it must not be null.
     */
    private void addFileNameLogAndGz(String date, List list, ServerInfo serverInfo, String fileName, Boolean isToDay) {
        if (isToDay){
            list.add(serverInfo.getServerDir() + File.separator + "logs" + File.separator + fileName +  ".log");
            list.add(serverInfo.getServerDir() + File.separator + "logs" + File.separator + fileName +  "-" + date + "-*.log.gz");
            list.add(serverInfo.getServerDir() + File.separator + "logs" + File.separator + fileName +  "-" + date + "-*.out.gz");
        } else {
            list.add(serverInfo.getServerDir() + File.separator + "logs" + File.separator + fileName +  "-" + date + "-*.log.gz");
            list.add(serverInfo.getServerDir() + File.separator + "logs" + File.separator + fileName +  "-" + date + "-*.log");
            list.add(serverInfo.getServerDir() + File.separator + "logs" + File.separator + fileName +  "-" + date + "-*.out.gz");
        }
    }

    /**
     * Builds one zip for a log request. Each request entry gets its own list of days from its
     * start and end, and the target servers come from req's "targetAppIds". For every app that
     * resolves, "monitor" keys are zipped in parallel on the "logDownloadExecutor" bean, one day's
     * batch at a time, and the "Resin" key is then zipped in the calling thread. The returned DTO
     * carries the archive path and an "<ip>downLog.zip(<size>)" label.
     */
    public CreateLogDTO createLog(CreateLogIptVO createLogIptVO, Map<String, Object> req, String ecologyPath, String ResinPath, String ip) throws Exception {
        List<CreateLogDTO> createLogDTOs = createLogIptVO.getLogList();
        // toMap throws IllegalStateException when two entries share a log type, so each type may
        // appear at most once per request.
        Map<String, CreateLogDTO> logListMap = createLogDTOs.stream().collect(Collectors.toMap(CreateLogDTO::getLogType, Function.identity()));
        Map<String, List<String>> dates = new HashMap<>();
        for (CreateLogDTO createLogDTO : createLogDTOs) {
            dates.put(createLogDTO.getLogType(), getDateList(createLogDTO.getStartDate(), createLogDTO.getEndDate()));
        }
        //初始化结果集
        StringBuffer downlowdUrls = new StringBuffer();
        // needCheck ends true only when the "Resin" day list has exactly one day while its start
        // and end strings differ. It is false otherwise, including when there is no "Resin" entry.
        needCheck = false;
        if (dates.get("Resin") != null && dates.get("Resin").size() == 1){
            needCheck = true;
        }
        CreateLogDTO resin = logListMap.get("Resin");
        if (resin != null && resin.getStartDate().equals(resin.getEndDate())){
            needCheck = false;
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Concatenating with "" turns a missing request value into the text "null", so an absent
        // "targetAppIds" becomes the single id "null".
        String logTypeStr = req.get("loytype") + "";
        String startStr = req.get("startDate") + "";
        String endStr = req.get("endDate") + "";
        String targetAppIds = req.get("targetAppIds") + "";
        String[] targetAppIdArr = targetAppIds.split(",");
        messageStr = new StringBuilder("");
        // 输出最新文件
        String outLogPath = helperRobot.getRobotRootPath() + "/collect/monitor-robot-ecology/downloadlog/" + UUID.randomUUID() + "/";
        if (!new File(outLogPath).exists()) {
            new File(outLogPath).mkdirs();
        }
        // The archive name starts with the ip parameter, which shadows the class-wide ip field.
        outLogPath = outLogPath + File.separator + ip + "downLog.zip";
        UtilFile.delete(outLogPath);
        FileOutputStream fos = null;
        try {
            // If the output file cannot be opened, the failure is logged and rethrown, wrapped in
            // a plain Exception, before any zip work starts.
            fos = new FileOutputStream(outLogPath);
        } catch (FileNotFoundException e) {
            logger.error("磁盘空间已满");
            e.printStackTrace();
            throw new Exception(e);
        }
        ZipOutputStream zos = new ZipOutputStream(fos);
        // BEST_SPEED trades archive size for compression speed, which matters when many large logs
        // are packed per request.
        zos.setLevel(Deflater.BEST_SPEED);

        List<CompletableFuture<Object>> result = new ArrayList<>();

        // The executor is looked up by bean name on every call, so a bean must be registered as
        // "logDownloadExecutor".
        Executor logDownloadExecutor = SpringContextUtil.getBean("logDownloadExecutor", Executor.class);
        int len = targetAppIdArr.length;
        for (int n = 0; n < len; n++) {
            // App ids that resolve to no server are skipped without error. An id whose first entry
            // is null aborts the whole call with a BaseException.
            if (ServerInfoManager.getInstance().getAllServerInfos() != null && ServerInfoManager.getInstance().getServerInfosByID(targetAppIdArr[n])!= null && ServerInfoManager.getInstance().getServerInfosByID(targetAppIdArr[n]).size()  >= 1){
                ServerInfo serverInfo = ServerInfoManager.getInstance().getServerInfosByID(targetAppIdArr[n]).get(0);
                if (serverInfo == null) {
                    throw new BaseException("500", "获取服务信息异常请联系管理员");
                }
                // The same key list serves both loops below; each loop keeps only the keys it
                // handles.
                List<String> logList = getLogType(createLogDTOs);
                for (String key : logList) {
                    // Keys are zipped for the monitor days only when the request has a "monitor"
                    // entry. The "Resin" key still passes through here and is dropped inside its
                    // task.
                    if (dates.get("monitor") == null) {
                        continue;
                    }
                    for (int i=0;i<dates.get("monitor").size(); i++) {
                        String date = dates.get("monitor").get(i);
                        boolean isToDay = isToDay(date);
                        List<String> fileNames = transitionE10(key, serverInfo.getId(), date, isToDay);

                        //如果是这个，就读取配置文件中的日志地址，然后替换到fileName中
                        File containerFile = new File(RuntimeUtil.getAppConfPath(), "systemSetting.properties");
                        //如果是的走下面的，不是的话就走旧的
                        String appLogPath = null;
                        // When systemSetting.properties exists in the app config folder and sets
                        // appLogPath, paths containing "/applog/" are moved under that root.
                        if (containerFile.exists()){
                            appLogPath = PropUtil.getProperties(containerFile.getAbsolutePath(), "appLogPath");
                        }
                        for (String fileName : fileNames) {
                            if (!StringUtils.isEmpty(appLogPath)){
                                // Only the first "/applog/" is used, and it stays in the result:
                                // with appLogPath "/data", <serverDir>/applog/memlog/mem_D.log
                                // becomes /data/applog/memlog/mem_D.log. The search uses a literal
                                // "/", so paths built with another separator are left unchanged.
                                int index = fileName.indexOf("/applog/");
                                if (index != -1) {
                                    fileName = appLogPath + fileName.substring(index);
                                }
                            }
                            // The lambda needs an effectively final copy because fileName may be
                            // reassigned above.
                            String finalFileName = fileName;
                            // Each file becomes its own task on the executor, and all the tasks
                            // write into the same zos.
                            CompletableFuture<Object> objectCompletableFuture = CompletableFuture.supplyAsync(() -> {
                                if (StringUtils.isEmpty(finalFileName) || finalFileName.equals("null")) {
                                    return null;
                                }
                                String basePath;
                                /**
                                 * 跟据不同类型的日志存放位置不一样，来自定日志地址
                                 */
                                 basePath = serverInfo.getServerName() + "-" + serverInfo.getServerport() + File.separator  +   "applog" + File.separator + date + File.separator;
                                // basePath is the folder inside the zip, by default
                                // <serverName>-<port>/applog/<day>/. "thread" and "monitorThread"
                                // move to their own subfolders. Event, monitorlog, sqlana, netstat
                                // and redis keys append a subfolder to the default. The
                                // machine-level keys switch to system/<day>/.
                                if ("thread".equals(key)) {
                                    basePath = serverInfo.getServerName() + "-" + serverInfo.getServerport() + File.separator  + "applog" + File.separator +  date + File.separator + "thread" + File.separator;
                                }
                                if ("mem".equals(key)) {
                                    basePath = serverInfo.getServerName() + "-" + serverInfo.getServerport() + File.separator  + "applog" + File.separator +  date + File.separator;
                                }
                                if ("cpu".equals(key)) {
                                    basePath = serverInfo.getServerName() + "-" + serverInfo.getServerport() + File.separator  + "applog" + File.separator +  date + File.separator;
                                }
                                if ("monitorevent".equals(key)) {
                                    basePath = basePath + "event" + File.separator ;
                                }
                                if ("monitorlog".equals(key)) {
                                    basePath = basePath + "monitorlog" + File.separator ;
                                }


                                if ("monitorThread".equals(key)) {
                                    basePath = serverInfo.getServerName() + "-" + serverInfo.getServerport() + File.separator  + "applog" + File.separator + date + File.separator + "monitorThread" + File.separator;
                                }

                                if ("monitorsqlana".equals(key)) {
                                    basePath = basePath + "monitorSqlAna" + File.separator ;
                                }
                                if ("monitornetstat".equals(key)) {
                                    basePath = basePath + "monitorNetStat" + File.separator ;
                                }


                                if ("monitorRedis".equals(key)) {
                                    basePath = basePath + "monitorRedis" + File.separator ;
                                }

                                // "systemLog" goes to system/<day>/systemLog/, apart from the
                                // other machine-level files, which sit directly in system/<day>/.
                                if ("systemLog".equals(key)) {
                                    basePath =  "system" + File.separator + date + File.separator;
                                    basePath = basePath + "systemLog" + File.separator ;
                                }

                                if ("app".equals(key)) {
                                    basePath = basePath + "app" + File.separator ;
                                }

                                if ("mysql".equals(key)) {
                                    basePath = basePath + "mysql" + File.separator ;
                                }


                                if ("redis".equals(key)) {
                                    basePath = basePath + "redis" + File.separator ;
                                }

                                if ("CPU".equals(key)) {
                                    basePath =  "system" + File.separator + date + File.separator;
                                }

                                if ("FILEHANDLER".equals(key)) {
                                    basePath =  "system" + File.separator + date + File.separator;
                                }

                                if ("IO".equals(key)) {
                                    basePath =  "system" + File.separator + date + File.separator;
                                }
                                if ("LOADAVG".equals(key)) {
                                    basePath =  "system" + File.separator + date + File.separator;
                                }
                                if ("MEM".equals(key)) {
                                    basePath =  "system" + File.separator + date + File.separator;
                                }
                                if ("NET".equals(key)) {
                                    basePath =  "system" + File.separator + date + File.separator;
                                }
                                if ("PORT".equals(key)) {
                                    basePath =  "system" + File.separator + date + File.separator;
                                }
                                if ("THREAD".equals(key)) {
                                    basePath =  "system" + File.separator + date + File.separator;
                                }

                                // Returning here leaves "Resin" files to the second loop, which
                                // zips them under a middleware folder with the "Resin" date range.
                                if ("Resin".equals(key)) {
                                    return null;
                                }
                                try {
                                    // The date bounds passed on are those of the "monitor" entry,
                                    // which exists whenever this loop runs, because dates and
                                    // logListMap share their keys. A compression failure is
                                    // printed and skipped, so one bad file does not stop the
                                    // others.
                                    ZipUtils.compressbyType(needCheck, finalFileName, zos, basePath, logListMap.get("monitor").getStartDate(), logListMap.get("monitor").getEndDate(), key);
                                } catch (Exception e1) {
                                    // 这里的错误直接无视处理就行了
                                    e1.printStackTrace();
                                }
                                return null;
                            }, logDownloadExecutor);
                            result.add(objectCompletableFuture);


                        }
                        // Joining every future before the next day begins means each day's batch
                        // finishes first. It also means no task is still writing to zos when the
                        // "Resin" loop and the close below run. result keeps earlier futures, but
                        // joining one that has completed returns at once.
                        List<Object> collect = result.stream().map(CompletableFuture::join)
                                .filter(Objects::nonNull)
                                .collect(Collectors.toList());
                    }
                }

                // The second pass walks the key list again for the "Resin" days but acts only on
                // the "Resin" key. It zips in the calling thread, one file after another.
                for (String key : logList) {
                    if (dates.get("Resin") == null) {
                        continue;
                    }
                    for (int i=0; i< dates.get("Resin").size(); i++) {
                        String date = dates.get("Resin").get(i);
                        // Today's date picks the live middleware file names in transitionE10, and
                        // past days pick the dated ones.
                        boolean isToDay = isToDay(date);
                        List<String> fileNames = transitionE10(key, serverInfo.getId(), date, isToDay);
                        for (String fileName : fileNames) {

                            // An empty or "null" path here ends createLog with a null result
                            // rather than skipping the entry.
                            if (StringUtils.isEmpty(fileName) || fileName.equals("null")) {
                                return null;
                            }

                            if ("Resin".equals(key)) {
                                String basePath;
                                basePath = serverInfo.getServerName() + "-" + serverInfo.getServerport() + File.separator +  "applog" + File.separator + date + File.separator;
                                // Middleware logs go to <serverName>-<port>/middleware/<day>/ in
                                // the archive; this assignment replaces the applog value on the
                                // line above.
                                basePath = serverInfo.getServerName() + "-" + serverInfo.getServerport() + File.separator +  "middleware" + File.separator + date + File.separator;
                                try {
                                    ZipUtils.compressbyType(needCheck, fileName, zos, basePath, logListMap.get("Resin").getStartDate(), logListMap.get("Resin").getEndDate(), key);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }

            }
        }

        // Closing zos writes the zip's central directory, so it must come after every task has
        // finished, which the per-day join guarantees.
        zos.close();

        // zos.close already closed fos through the wrapped stream; closing it again has no further
        // effect.
        if (fos != null) {
            fos.close();
        }
        // The size is measured after both streams are closed, so it covers the complete archive.
        File outLog = new File(outLogPath);
        String fileSize = getFileSize(outLog);
        downlowdUrls.append(ip + "downLog" + ".zip(" + fileSize + ")");
        // ZipUtils.logString is static state held by ZipUtils. Replacing it with an empty set
        // after each archive lets the next run start from nothing, and concurrent runs share that
        // one set.
        ZipUtils.logString = new HashSet<>();// 归零
        return CreateLogDTO.builder().fileName(outLogPath).fileSize(downlowdUrls.toString()).build();
    }



    /**
     * Lists the entries in threadPath modified within the last num minutes; an entry exactly num
     * minutes old is kept. For num 30 the limit is 1,800,000 ms. num * 1000 is computed as an int
     * before the 60L widens it, so the window is exact only while num * 1000 fits in an int.
     * threadPath must be a readable directory.
     */
    private List<String> getTimeFile(File threadPath, int num) {
        List<String> list = new ArrayList<>();
        File[] files = threadPath.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                if ((System.currentTimeMillis() - pathname.lastModified()) > (num * 1000 * 60L)) {
                    return false;
                }
                return true;
            }
        });
        for (File f : files) {
            list.add(f.getPath());
        }
        return list;
    }

    /**
     * Keeps entries whose lastModified lies strictly between start and end, both in epoch
     * milliseconds; an entry stamped exactly at either bound is left out. threadPath must be a
     * readable directory.
     */
    private List<String> getTimeFile(File threadPath, long start, long end) {
        List<String> list = new ArrayList<>();
        File[] files = threadPath.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                if (pathname.lastModified() < end && pathname.lastModified() > start) {
                    return true;
                }
                return false;
            }
        });
        for (File f : files) {
            list.add(f.getPath());
        }
        return list;
    }

    /**
     * 给文件排序
     *
     * @param file
     * @return
     */
    private File[] sortFile(File file) {
        // Returns the directory's entries newest first by lastModified. Arrays.sort on objects is
        // stable, so entries with equal times keep their listing order. file must be a directory.
        File files[] = file.listFiles();
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                // Returning only the sign of the long difference avoids casting it to int. The
                // sign is inverted, so larger timestamps sort first.
                long diff = f1.lastModified() - f2.lastModified();
                if (diff > 0)
                    return -1;
                else if (diff == 0)
                    return 0;
                else
                    return 1;
            }

            @Override
            public boolean equals(Object obj) {
                return true;
            }
        });
        return files;
    }

    /**
     * Builds the key-to-base-path map that the selector form of getLogType filters and transition
     * expands. ecologyPath and ResinPath are joined directly to "log", "WEB-INF" and "conf", so
     * both must end with a separator for those entries. The "Resin" entry exists only for the
     * three serverType values. Robot paths hang off helperRobot's root.
     */
    private Map<String, String> getLogType(String ecologyPath, String ResinPath) {
        String robotDir = helperRobot.getRobotRootPath();
        // The anonymous HashMap subclass fills itself in an instance initializer. serialVersionUID
        // is declared because HashMap is Serializable.
        Map<String, String> logtype = new HashMap<String, String>() {
            private static final long serialVersionUID = 1L;

            {
                put("thread", ecologyPath + "log" + File.separator + "thread");
                put("runtime", ecologyPath + File.separator + "log" + File.separator + "runtime_log");
                put("mem", ecologyPath + "log" + File.separator + "mem");
                put("ecology", ecologyPath + "log");
                put("hrmkq", ecologyPath + File.separator + "log" + File.separator + "hrmkq");
                put("conn", ecologyPath + "log" + File.separator + "conn");
                put("status", ecologyPath + "log" + File.separator + "status");
                put("sql", ecologyPath + "log" + File.separator + "sql");
                put("sqllog", ecologyPath + "WEB-INF" + File.separator + "sqllog");
                put("webxml", ecologyPath + "WEB-INF" + File.separator + "web.xml");
                put("security", ecologyPath + "WEB-INF" + File.separator + "securitylog");
                if (EntityInfo.serverType.equals("Tomcat")) {
                    put("Resin", ResinPath + File.separator + "logs");
                } else if (EntityInfo.serverType.equals("Resin")) {
                    put("Resin", ResinPath + File.separator + "log");
                } else if (EntityInfo.serverType.equals("Tong")) {
                    put("Resin", ResinPath + File.separator + "logs");
                }
                put("integration", ecologyPath + "log" + File.separator + "integration");
                put("sqlCache", ecologyPath + "WEB-INF" + File.separator + "prop" + File.separator + "initCache.properties");
                put("sqlMem", ecologyPath + "log" + File.separator + "sqlMem");
                put("monitorPool", robotDir + File.separator + "collect"+ File.separator + "monitor-robot-ecology" + File.separator +  "pool" );
                put("monitorcpu", robotDir + File.separator + "collect" + File.separator + "monitor-robot-server"+ File.separator + "cpu");
                put("monitorThread", robotDir + File.separator + "collect" + File.separator + "monitor-robot-ecology" + File.separator + "thread");
                // "systemLog" is a fixed absolute path, independent of both parameters.
                put("systemLog", "/var" + File.separator + "log" + File.separator + "messages");
                put("resinconf", ResinPath + "conf" + File.separator + "resin.conf");
                put("resinProp", ResinPath + "conf" + File.separator + "resin.properties");
                put("resinXml", ResinPath + "conf" + File.separator + "resin.xml");
                // Ends in a separator because transition appends "weaver.properties" and
                // "weaversecurity.properties" to it directly.
                put("ecoloyweaver", ecologyPath + "WEB-INF" + File.separator + "prop" + File.separator);
            }
        };
        return logtype;
    }

    /**
     * Supplies the robot's root directory for every robot-side path built in this class; it is
     * fetched once, when the instance is constructed.
     */
    private HelperRobot helperRobot = HelperRobot.getInstance();

    /**
     * Holder idiom: the JVM creates the single instance when getInstance first touches this class.
     * Class initialization runs once, so concurrent first calls still get one instance.
     */
    private static class SystemLogServerHolder {
        private final static SystemLogServer monitor_interface = new SystemLogServer();
    }

    /**
     * Returns the shared instance. All its callers share needCheck and messageStr.
     */
    public static SystemLogServer getInstance() {
        return SystemLogServerHolder.monitor_interface;
    }
}
