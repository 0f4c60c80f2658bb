/*
 * Lists, deletes and zips server log files, returning each outcome as a result map, mostly built
 * through buildResult. The listing methods turn directory entries into EntityFile records (name
 * and byte size), sort them by a numeric code in desc, and return the page between start and end.
 * The delete methods resolve each requested name under a fixed base folder and act only when
 * isWithin confirms the target lies strictly inside it. createUrgencyLog picks files from today's
 * thread folder by count, by recent minutes or by a time-of-day window, and zips them through
 * compressbyType, compressDir and compressFile. compressFile records truncated logs in the shared
 * messageStr field, which createUrgencyLog resets on each call and reports after the zip is
 * written.
 */
package weaver.monitor.robot.e10.action.log;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigDecimal;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.robot.core.helper.HelperRobot;
import weaver.monitor.robot.core.util.UtilNet;
import weaver.monitor.robot.e10.action.ActionBase;
import weaver.monitor.robot.e10.entity.CreateLogDTO;
import weaver.monitor.robot.e10.entity.CreateLogIptVO;
import weaver.monitor.robot.e10.entity.EntityFile;
import weaver.monitor.robot.e10.entity.EntityInfo;

public class ActionLog extends ActionBase {


    /**
     * fileName is a single name or a comma-separated list and must not be null. When it holds
     * commas, pieces of length 0 or 1 are dropped: "a.log,,x,b.log" yields a.log and b.log. A name
     * without commas is used as is. Each name is tried even after an earlier one fails, so one bad
     * name turns the whole result into a failure without undoing the deletes that did succeed.
     */
    public Map<String, Object> logsDeleteE10(String logPath,String fileName) {
        Map<String,Object> result = new HashMap();
        List<String> listFileName = new ArrayList();
        if(fileName.contains(",")){
            String[] fileNames = fileName.split(",");
            for(String name : fileNames){
                if(null != name && name.length() >1){
                    listFileName.add(name);
                }
            }
        }else{
            listFileName.add(fileName);
        }
        boolean allDeleted = true;
        for(String fileNamePrefix : listFileName){
            String absFilePath = logPath + File.separator + fileNamePrefix;
            File file = new File(absFilePath);
            // Rejects names that climb out of logPath, such as "../x", and also "." or an empty
            // name, because both normalize to logPath itself, which isWithin refuses.
            if(!isWithin(new File(logPath), file)){
                logger.error("------------删除文件时，文件不在日志目录下,/////文件路径信息为:"+absFilePath);
                allDeleted = false;
                continue;
            }
            if(!file.exists()){
                logger.error("------------删除文件时，文件找不到,/////文件路径信息为:"+absFilePath);
                allDeleted = false;
                continue;
            }
            logger.info("--------日志管理delete删除文件:"+absFilePath);
            // File.delete returns false for a non-empty directory, so only files and empty folders
            // can be removed this way.
            if(!file.delete()){
                logger.error("------------删除文件失败,/////文件路径信息为:"+absFilePath);
                allDeleted = false;
            }
        }
        if(!allDeleted){
            return buildResult(0, "删除失败", null);
        }
        // Success is returned as a plain map with string status "0", not through buildResult, so
        // callers see a different shape on success than on failure.
        result.put("status","0");
        result.put("message","删除成功");
        return result;
    }

    /**
     *
     * @param desc 排序
     * @param start 起
     * @param end 止
     * @param type 类型
     * @param ecologyRoot ecology根目录
     * @param resinRoot resin根目录
     * @return 返回
     */
    public Map<String, Object> logsE10(String desc, int start, int end, String type, String ecologyRoot, String resinRoot,String logPath,String fileName) {
        // start and end form a half-open window [start, end) over the sorted list, so an empty or
        // reversed window is rejected before any disk access.
        if (start >= end) {
            return buildResult(0, "logs ecology error: start >= end",null);
        }
        // These defaults are replaced on success; every error path returns a fresh buildResult
        // instead, so the defaults are never returned as they stand.
        Map<String, Object> result = new HashMap<>();
        result.put("recordsTotal", 0);
        result.put("recordsFiltered", 0);
        result.put("data", 0);
        List<EntityFile> data = new ArrayList<>();
        File logDir = new File(logPath);
        // new File never yields null, so only the existence test can fail here.
        if (logDir == null || !logDir.exists()) {
            return buildResult(0, "logs ecology error: " + logDir.getAbsolutePath() + " not exits ",null);
        }
        File[] filerFiles = null;

        // A prefix of one character or less (or null) disables filtering, and the plain listFiles
        // then also returns subdirectories, whose File.length value is not a meaningful size.
        if(null!=fileName && fileName.length()>1){
            filerFiles = logDir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    if (pathname.isFile() && pathname.getName().startsWith(fileName)) {
                        return true;
                    }
                    return false;
                }
            });
        }else{
            filerFiles = logDir.listFiles();
        }
        // listFiles returns null when logPath is not a directory or cannot be read, which is
        // treated the same as an empty folder.
        if (filerFiles != null && filerFiles.length > 0 ) {
            int len = filerFiles.length;
            for (int i = 0; i < len; i++) {
                File filerFile = filerFiles[i];
                EntityFile entityFile = new EntityFile();
                entityFile.setFileName(filerFile.getName());
                entityFile.setFileCount(filerFile.length());
                data.add(entityFile);

            }
        }

        if (data != null && !data.isEmpty()) {
            // desc "1"/"2" sort by name and "3"/"4" by size; any other value keeps the order
            // listFiles gave, which the platform does not define.
            if ("1".equals(desc)) {
                //升序按照文件名称
                data.sort(Comparator.comparing(EntityFile::getFileName));
            } else if ("2".equals(desc)) {
                //降序文件名称
                data.sort(Comparator.comparing(EntityFile::getFileName).reversed());
            } else if ("3".equals(desc)) {
                //升序文件大小
                data.sort(Comparator.comparing(EntityFile::getFileCount));
            } else if ("4".equals(desc)) {
                //降序文件大小
                data.sort(Comparator.comparing(EntityFile::getFileCount).reversed());
            }
            result.put("recordsTotal", data.size());
            result.put("recordsFiltered", data.size());
            // Both bounds are clamped to the list size: with 25 files, start 20 and end 40 give
            // entries 20 to 24, while start 30 gives an empty page that still reports success. The
            // page is a subList view backed by data.
            result.put("data", data.subList(Math.min(start, data.size()), Math.min(end, data.size())));
            return buildResult(1, "logs ecology success",result);
        } else {
            // An existing but empty (or fully filtered) folder is reported as an error, not as an
            // empty page.
            return buildResult(0, "logs ecology error: data == null ",null);

        }

    }

    /**
     *
     * @param desc 排序
     * @param start 起
     * @param end 止
     * @param type 类型
     * @param ecologyRoot ecology根目录
     * @param resinRoot resin根目录
     * @return 返回
     */
    public Map<String, Object> logs(String desc, int start, int end, String type, String ecologyRoot, String resinRoot) {
        // Same paging contract as logsE10; type picks one of four fixed layouts below ecologyRoot
        // or resinRoot, and any other type leaves data empty and ends in the error branch.
        if (start >= end) {
            return buildResult(0, "logs ecology error: start >= end",null);
        }
        Map<String, Object> result = new HashMap<>();
        result.put("recordsTotal", 0);
        result.put("recordsFiltered", 0);
        result.put("data", 0);
        List<EntityFile> data = new ArrayList<>();
        // Only regular files whose names start with "ecology" are listed from ecologyRoot/log.
        if ("ecology".equals(type)) {
            File logDir = new File(ecologyRoot + "/log");
            if (logDir == null || !logDir.exists()) {
                return buildResult(0, "logs ecology error: " + logDir.getAbsolutePath() + " not exits ",null);
            }
            //文件名过滤方法
            FileFilter fileFilter = new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    if (pathname.isFile() && pathname.getName().startsWith("ecology")) {
                        return true;
                    }
                    return false;
                }
            };
            File[] filerFiles = logDir.listFiles(fileFilter);
            if (filerFiles != null && filerFiles.length > 0) {
                int len = filerFiles.length;
                for (int i = 0; i < len; i++) {
                    File filerFile = filerFiles[i];
                    EntityFile entityFile = new EntityFile();
                    entityFile.setFileName(filerFile.getName());
                    entityFile.setFileCount(filerFile.length());
                    data.add(entityFile);

                }
            }

        } else if ("sqllog".equals(type)) {
            // Expects a three-level layout sqllog/A/B/C. Each third-level entry becomes one record
            // named "A-B-C" and sized by FileUtils.sizeOfDirectory, so the C entries must be
            // folders. logsDelete splits that name on "-" to find the folder again.
            String sqlDisk = ecologyRoot + "/WEB-INF/sqllog";
            File sqlYear = new File(sqlDisk);
            if (sqlYear == null || !sqlYear.exists()) {
                return buildResult(0, "logs sqllog error: " + sqlYear.getAbsolutePath() + " not exists",null);
            }
            if (sqlYear.isDirectory()) {
                File[] sqlYears = sqlYear.listFiles();
                for (File sy : sqlYears) {
                    if (sy.isDirectory()) {
                        File[] sqlMon = sy.listFiles();
                        for (File sm : sqlMon) {
                            File[] sqlDay = sm.listFiles();
                            // A second-level entry that is a plain file lists as null and is
                            // skipped, so stray files at that level do not break the scan.
                            if (sqlDay == null) {
                                continue;
                            }
                            for (File sd : sqlDay) {
                                EntityFile entityFile = new EntityFile();
                                entityFile.setFileName(sy.getName() + "-" + sm.getName() + "-" + sd.getName());
                                entityFile.setFileCount(FileUtils.sizeOfDirectory(sd));
                                data.add(entityFile);
                            }
                        }
                    }
                }
            }
        } else if ("integration".equals(type)) {
            // Mirrors the ecology branch for ecologyRoot/log/integration with the "integration"
            // prefix.
            File logDir = new File(ecologyRoot + "/log/integration");
            if (logDir == null || !logDir.exists()) {
                return buildResult(0, "logs integration error: " + logDir.getAbsolutePath() + " not exits ",null);
            }
            //文件名过滤方法
            FileFilter fileFilter = new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    if (pathname.isFile() && pathname.getName().startsWith("integration")) {
                        return true;
                    }
                    return false;
                }
            };
            File[] filerFiles = logDir.listFiles(fileFilter);
            if (filerFiles != null && filerFiles.length > 0) {
                int len = filerFiles.length;
                for (int i = 0; i < len; i++) {
                    File filerFile = filerFiles[i];
                    EntityFile entityFile = new EntityFile();
                    entityFile.setFileName(filerFile.getName());
                    entityFile.setFileCount(filerFile.length());
                    data.add(entityFile);

                }
            }
        } else if ("resinlog".equals(type)) {

            // resinRoot is joined to "log" and "logs" with no separator, so it must already end
            // with one. Entries of both folders are merged unfiltered into one list, so a name can
            // appear twice.
            String logDisk = resinRoot + "log";
            File file = new File(logDisk);
            if (file != null && file.exists()) {
                File[] files = file.listFiles();
                for (int i = 0; i < files.length; i++) {
                    EntityFile entityFile = new EntityFile();
                    entityFile.setFileName(files[i].getName());
                    entityFile.setFileCount(files[i].length());
                    data.add(entityFile);
                }
            }

            String accesslogDisk = resinRoot + "logs";
            File accessFile = new File(accesslogDisk);
            if (accessFile != null && accessFile.exists()) {
                File[] accesss = accessFile.listFiles();
                for (int i = 0; i < accesss.length; i++) {
                    EntityFile entityFile = new EntityFile();
                    entityFile.setFileName(accesss[i].getName());
                    entityFile.setFileCount(accesss[i].length());
                    data.add(entityFile);
                }
            }

        }
        // Sorting and paging match logsE10 exactly, including the error result for an empty list.
        if (data != null && !data.isEmpty()) {
            if ("1".equals(desc)) {
                //升序按照文件名称
                data.sort(Comparator.comparing(EntityFile::getFileName));
            } else if ("2".equals(desc)) {
                //降序文件名称
                data.sort(Comparator.comparing(EntityFile::getFileName).reversed());
            } else if ("3".equals(desc)) {
                //升序文件大小
                data.sort(Comparator.comparing(EntityFile::getFileCount));
            } else if ("4".equals(desc)) {
                //降序文件大小
                data.sort(Comparator.comparing(EntityFile::getFileCount).reversed());
            }
            result.put("recordsTotal", data.size());
            result.put("recordsFiltered", data.size());
            result.put("data", data.subList(Math.min(start, data.size()), Math.min(end, data.size())));
            return buildResult(1, "logs ecology success",result);
        } else {
            return buildResult(0, "logs ecology error: data == null ",null);

        }

    }

    /**
     *
     * @param logNameStr
     * @param type
     * @param ecologyRoot ecology根目录
     * @param resinRoot resin根目录
     * @return
     */
    public Map<String, Object> logsDelete(String logNameStr, String type, String ecologyRoot, String resinRoot) {
        // Unlike logsDeleteE10, names are not length-filtered and failures are not reported:
        // missing, rejected or undeletable names are skipped and the branch still reports success.
        String[] logNames = logNameStr.split(",");
        if ("ecology".equals(type)) {
            for (String logName : logNames) {
                String logDisk = ecologyRoot + File.separator + "log" + File.separator + logName;
                File file = new File(logDisk);
                // isFile keeps this branch from touching directories inside the log folder.
                if (isWithin(new File(ecologyRoot + File.separator + "log"), file) && file.isFile()) {
                    file.delete();
                }
            }
            return buildResult(1, "delete ecology logs success",null);
        } else if ("sqllog".equals(type)) {
            for (String logName : logNames) {
                String sqlDisk = ecologyRoot + File.separator + "WEB-INF" + File.separator + "sqllog";
                // Reverses the "A-B-C" naming used by logs: "A-B-C" becomes sqllog/A/B/C, and a
                // segment equal to "sqllog" is skipped. A shorter name such as "A" resolves to the
                // whole A folder, which deleteDirectory then removes with everything under it.
                String[] diss = logName.split("-");
                for (String dis : diss) {
                    if (!"sqllog".equals(dis)) {
                        sqlDisk += (File.separator + dis);
                    }
                }
                File file = new File(sqlDisk);
                File sqlBase = new File(ecologyRoot + File.separator + "WEB-INF" + File.separator + "sqllog");
                if (isWithin(sqlBase, file) && file.isDirectory()) {
                    try {
                        // An IOException is logged and the loop moves on to the next name; the
                        // branch still reports success.
                        FileUtils.deleteDirectory(file);
                    } catch (IOException e) {
                        logger.error("logsDelete sqllog error : ", e);
                    }
                }
            }
            return buildResult(1, "delete sqllog logs success",null);
        } else if ("integration".equals(type)) {
            for (String logName : logNames) {
                String sqlDisk = ecologyRoot + File.separator + "log" + File.separator + "integration" + File.separator + logName;
                File file = new File(sqlDisk);
                File integrationBase = new File(ecologyRoot + File.separator + "log" + File.separator + "integration");
                if (isWithin(integrationBase, file) && file.isFile()) {
                    file.delete();
                }
            }
            return buildResult(1, "delete integration logs success",null);
        } else if ("resinlog".equals(type)) {
            // The same name is tried in both resin folders, and a match in either (or both) is
            // deleted, matching the merged listing in logs.
            for (String logName : logNames) {
                File file = new File(resinRoot + "log" + File.separator + logName);
                if (isWithin(new File(resinRoot + "log"), file) && file.isFile()) {
                    file.delete();
                }
                File file2 = new File(resinRoot + "logs" + File.separator + logName);
                if (isWithin(new File(resinRoot + "logs"), file2) && file2.isFile()) {
                    file2.delete();
                }
            }
            return buildResult(1, "delete resinlog logs success",null);

        }
        // Reached only for an unknown type; the message text is fixed whatever the type was.
        return buildResult(0, "delete resinlog logs failed",null);

    }

    public Map<String, Object> collect(String reqIptVO,String targetAppIds,String ip) throws Exception {
        // Brackets and colons are replaced so an IPv6 form can be part of a file name: "[::1]"
        // becomes "___1_". A null ip throws here.
        ip = ip.replaceAll("[\\[\\]:]", "_");
        Map<String, Object> req = new HashMap<>();
        req.put("targetAppIds",targetAppIds);
        CreateLogIptVO createLogIptVO = JSONObject.parseObject(reqIptVO,CreateLogIptVO.class);
        // An empty ip falls back to this host's address, which is then trimmed and passed to
        // SystemLogServer along with the parsed request and target app ids.
        if(ip.isEmpty()){
            ip = UtilNet.getHostIp();
        }
        CreateLogDTO createLogDTO = SystemLogServer.getInstance().createLog(createLogIptVO, req, null, null,ip.trim());
        logger.info("日志下载结束：");
        String path = createLogDTO.getFileName();
        logger.info("日志下载路径："+path);
        // The file named in the returned DTO must exist before it is reported.
        if(!new File(path).exists()){
            return buildResult(0,"collect ecology log failed : downLog is not exists", null);
        }
        Map<String, Object> result = new HashMap<>();
        // fileName is the display name built from the ip, while filePath carries the real location
        // used for the later download.
        result.put("fileName",ip.trim() + "downLog.zip");
        result.put("filePath",path);
        result.put("fileSize",createLogDTO.getFileSize());
        return buildResult(1,"collect log success", result);
    }


    /**
     *
     * @param type
     * @param numStr
     * @param startTimeStr
     * @param endTimeStr
     * @param entityInfo
     * @return
     */
    public synchronized Map<String, Object> createUrgencyLog(String type, String numStr,String startTimeStr,String endTimeStr, EntityInfo entityInfo){
        // Reads from the folder named by today's date in the default time zone under the robot
        // root, and fails at once if nothing has created that folder yet.
        String threadPath = helperRobot.getRobotRootPath() + "/collect/monitor-robot-ecology/thread/" + new SimpleDateFormat("yyyyMMdd").format(new Date()) ;
        File file = new File(threadPath);
        if(!file.exists()){
            return buildResult(0,"createUrgencyLog error threadPath not exists", null);
        }
        // messageStr is an instance field of the singleton, so it is reset here and filled by
        // compressFile during this call; synchronized keeps concurrent calls from mixing their
        // entries and from writing the same zip at once.
        messageStr = new StringBuilder("");
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        // "null" or "" counts as 0; other non-numeric text throws NumberFormatException, which is
        // not caught in this method.
        int num = (!"null".equals(numStr) && !"".equals(numStr)) ? Integer.parseInt(numStr) :  0;
        String ip = UtilNet.getHostIp();
        // The zip name depends only on the host address, so each call overwrites the previous
        // archive.
        String outLogPath =  helperRobot.getRobotRootPath() + "/collect/monitor-robot-ecology/downloadlog/" + ip.trim() + "downLog.zip";
        if(!new File(outLogPath).exists()){
            new File(outLogPath).getParentFile().mkdirs();
        }
        List<String> filePath = new ArrayList<String>();

        // type  num 最新的n个文件  numTime 最近n分钟的日志文件 otherTime 自定义相对时间段
        if("num".equals(type)){
            // 获取threadPath下的所有文件
            File[] list = sortFile(file);
            // sortFile puts the newest entries first, so with 10 entries and num 3 the three most
            // recently modified are taken; num 0 produces an empty archive.
            int fileSize = list.length;
            for(int i = 0 ; i < num  && i < fileSize ; i ++){
                filePath.add(list[i].getPath());
            }
        }else if("numTime".equals(type) && num != 0){
            filePath = getTimeFile(file,num);
        }else{
            Date startTime = null;
            Date endTime = null;
            long now = System.currentTimeMillis();
            // Gives the epoch millis of local midnight today. With a +8 h offset (28,800,000 ms)
            // and a local time of 10:30, (now + offset) mod one day is 37,800,000, and subtracting
            // it from now lands on local midnight.
            long dayTime = now - (now + TimeZone.getDefault().getOffset(now)) % (24 * 60 * 60 * 1000);
            // Parsing "HH:mm" in UTC yields a pure offset from midnight, so "09:15" becomes
            // 33,300,000 ms; added to dayTime it marks 09:15 local time today.
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                startTime = sdf.parse(startTimeStr);
                endTime = sdf.parse(endTimeStr);
            } catch (Exception e) {
                logger.error("createUrgencyLog parse startTime ,endTime error ", e);
                return buildResult(0,"createUrgencyLog parse startTime ,endTime error", null);
            }
            // getTimeFile compares strictly, so files modified exactly at either bound are left
            // out, and a window whose start is after its end matches nothing.
            filePath = getTimeFile(file,new Date(startTime.getTime() + dayTime ).getTime(),new Date(endTime.getTime() + dayTime).getTime());

        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(outLogPath);
            ZipOutputStream zos = new ZipOutputStream(fos);
            // Level 1 favours speed over archive size.
            zos.setLevel(1);
            for(int j = 0; j < filePath.size(); j++){
                String fileName = filePath.get(j);
                String basePath = "monitorlog";
                compressbyType(fileName, zos,basePath);
            }
            // Closing the ZipOutputStream writes the zip directory and closes fos too, so the size
            // is read only after both closes.
            try {
                zos.close();
            } catch (Exception e) {
                throw e;
            }
            if (fos != null) {
                fos.close();
            }
            File outLog = new File(outLogPath);
            String fileSize = getFileSize(outLog);
            Map<String, Object> result = new HashMap<>();
            result.put("fileName",ip.trim() + "downLog.zip");
            // fileSize carries the readable size, a comma and the truncated log names, for example
            // "12.5KB,、a.log、b.log"; with nothing truncated it ends in a bare comma.
            result.put("fileSize",fileSize + "," + messageStr);
            return buildResult(1,"createUrgencyLog success", result);
        } catch (Exception e) {
            logger.error("createUrgencyLog error write log error", e);
            return buildResult(0,"createUrgencyLog error write log error", null);
        }
    }

    /**
     * Only checks that the given path exists; the path is returned unchanged with int status 1 in
     * a plain map, not through buildResult.
     */
    public Map<String, Object> collectLoad(String fileName) {
        String path =  fileName;
        if(!new File(path).exists()){
            return buildResult(0,"download ecology log failed : downLog is not exists", null);
        }

        Map<String, Object> result = new HashMap<>();
        result.put("isDownload","true");
        result.put("status", 1);
        result.put("msg", "dumpload success");
        result.put("path", path);
        return result;
    }

    /**
     * Holds "、"-prefixed names of .log files cut down by compressFile during the current
     * createUrgencyLog call.
     */
    private StringBuilder messageStr = new StringBuilder("");

    /**
     * Paths are made absolute and normalized, so "." and ".." are resolved by name alone and
     * symbolic links are not followed. Path.startsWith compares whole name elements, so "/logs2/a"
     * is not inside "/logs". The base itself is rejected, and a path the platform cannot parse
     * returns false.
     */
    private static boolean isWithin(File base, File file) {
        try {
            Path basePath = base.toPath().toAbsolutePath().normalize();
            Path filePath = file.toPath().toAbsolutePath().normalize();
            return filePath.startsWith(basePath) && !filePath.equals(basePath);
        } catch (InvalidPathException e) {
            return false;
        }
    }

    /**
     * 压缩文件
     * @param src
     * @param zos
     * @param baseDir
     */
    private void compressbyType(String src, ZipOutputStream zos, String baseDir) {
        // Missing paths are skipped silently, so files removed between listing and zipping leave
        // no entry.
        File srcFile = new File(src);
        if(!srcFile.exists()){
            return;
        }
        if (srcFile.isFile()) {
            compressFile(srcFile, zos, baseDir);
        } else if (srcFile.isDirectory()) {
            compressDir(srcFile, zos, baseDir);
        }
    }

    /**
     * Goes one level deep: each child is handed to compressFile, and a nested subdirectory fails
     * to open there, so it adds no entry.
     */
    private void compressDir(File dir, ZipOutputStream zos, String baseDir) {
        if(!dir.exists()){
            return;
        }
        File[] files = dir.listFiles();
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            compressFile(file, zos, baseDir + dir.getName() + File.separator);
        }
    }


    /**
     * Any exception, including a duplicate entry name rejected by the zip stream, is caught and
     * ignored, so the archive lacks that file. A failure in the middle of the copy can leave a
     * partial entry behind.
     */
    private void compressFile(File file, ZipOutputStream zos, String baseDir) {
        if (!file.exists()) {
            return;
        }

        try (RandomAccessFile    fileRead =  new RandomAccessFile(file, "r")) {
            long fileLength  = fileRead.length();
            // The limit is 1,073,741,820 bytes. A 1,500,000,000-byte .log file is read from offset
            // 426,258,180 so only its last 1,073,741,820 bytes go in, and its name is added to
            // messageStr. Files with other extensions are copied whole.
            if(file.getName().endsWith(".log") && fileLength > 1024 * 1024 * 1024 - 4){ //日志文件过大时只采集末尾部分
                messageStr.append("、").append(file.getName());
                fileRead.seek(fileLength-(1024*1024*1024-4));
            }else{
                fileRead.seek(0);
            }
            ZipEntry entry = new ZipEntry(baseDir + file.getName());
            zos.putNextEntry(entry);
            // zos的写入
            byte[] buf = new byte[1024];
            int hasRead = 0;
            // Copies in 1 KB chunks until read returns -1 at end of file.
            while ((hasRead = fileRead.read(buf)) != -1) {
                zos.write(buf,0,hasRead);
            }
            fileRead.close();
        } catch (Exception e) {
        }
    }

    //格式化单位
    private String getFileSize(File file) {
        // A missing archive reports "0KB" instead of failing.
        if (!file.exists()) {
            return "0KB";
        }
        long length = file.length();
        // 取2位小数的kb
        BigDecimal bytes = new BigDecimal(Double.toString(length));
        BigDecimal unit = new BigDecimal(Double.toString(1024));
        BigDecimal kilobytes = bytes.divide(unit, 2, BigDecimal.ROUND_HALF_UP); // 精确小数点后两位
        if (kilobytes.floatValue() > 1024f) {
            return kilobytes.divide(unit, 2, BigDecimal.ROUND_HALF_UP).floatValue() + "M";
        } else {
            return kilobytes.floatValue()+ "KB";
        }
    }


    //获取最近 n分钟的日志
    private List<String> getTimeFile(File threadPath,final int num) {
        // Keeps every entry, directories included, modified within the last num minutes: with num
        // 30 the limit is 1,800,000 ms, so a file from 20 minutes ago is kept and one from 40
        // minutes ago is dropped.
        List<String> list = new ArrayList<String>();
        File[] files  = threadPath.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                if(System.currentTimeMillis() -  pathname.lastModified() > num * 1000 * 60L){ //日志采集时间范围
                    return false;
                }else{
                    return true;
                }
            }
        });
        for(File f : files){
            list.add(f.getPath());
        }
        return list;

    }

    //获取指定时间段的日志
    private List<String> getTimeFile(File threadPath, final long start, final long end)  {
        // start and end are epoch millis, and both bounds are exclusive.
        List<String> list = new ArrayList<String>();
        File[] files  = threadPath.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                if(pathname.lastModified() < end && pathname.lastModified()> start){ //日志采集时间范围
                    return true;
                }else{
                    return false;
                }
            }

        });
        for(File f : files){
            list.add(f.getPath());
        }
        return list;
    }


    /**
     * Sorts newest first by last-modified time. Comparing the sign of the long difference avoids
     * the overflow an int cast of that difference could cause.
     */
    private File[] sortFile(File file){
        File[] files = file.listFiles();
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                long diff = f1.lastModified() - f2.lastModified();
                if (diff > 0) {
                    return -1;
                } else if (diff == 0) {
                    return 0;
                } else {
                    return 1; // 降序排列 ,修改时间最新的排在第一个
                }
            }

            @Override
            public boolean equals(Object obj) {
                return true;
            }

        });
        return files;
    }




    /**
     * Supplies the robot root path under which createUrgencyLog finds today's thread folder and
     * writes the download zip.
     */
    private HelperRobot helperRobot = HelperRobot.getInstance();

    /**
     * Only the holder class below creates the instance, so the whole program shares one ActionLog
     * and its messageStr.
     */
    private ActionLog() {
    }


    /**
     * The holder idiom builds the instance on first use, and the JVM's class initialization makes
     * that creation happen once even under concurrent calls.
     */
    public static ActionLog getInstance() {
        return ActionLogHolder.instance;
    }


    private static class ActionLogHolder {
        private static ActionLog instance = new ActionLog();
    }


    private static Logger logger = LogManager.getLogger(ActionLog.class.getName());
}
