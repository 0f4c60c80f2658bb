/*
 * Records and re-checks MD5 digests of monitored files, keeping one FileMonitorDetail row per file
 * through the shared static detailMapper. A first scan walks a path and inserts a row for every
 * matching file. A normal scan computes each file's current digest and looks up the stored row by
 * server ID and absolute path. It then marks that row changed or unchanged, inserts rows for files
 * it has not seen before, and removes each matched row ID from a caller-supplied set. The gateway
 * variants look only at .jar files directly inside one directory, while the general variants
 * recurse and filter names with checkFileType.
 */
package weaver.monitor.rule.common.ui.fileMonitor.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.digest.DigestUtils;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.rule.common.ui.TimeUtil;
import weaver.monitor.rule.common.ui.fileMonitor.entity.FileMonitorDetail;
import weaver.monitor.rule.common.ui.fileMonitor.mapper.FileMonitorDetailMapper;
import weaver.monitor.rule.toolupgrade.upgradeflow.Util.ToolUpgradeLogger;
import weaver.monitor.util.SpringContextUtil;

public class FileMonitorUtil {

    public static void startFileListener() {
        new File("");
    }


    /**
     * @description：判断是否为需要监控的文件类型
     */
    public static boolean checkFileType(String fileName) {
        // Matching is on the name's tail and is case-sensitive: "Foo.class" and "index.jsp" pass,
        // while "App.JAR", "readme.txt" and "data.json" fail, since none of the listed suffixes
        // ends those names.
        if (fileName.endsWith(".class") || fileName.endsWith(".properties") ||
                fileName.endsWith(".xml") || fileName.endsWith(".yml") || fileName.endsWith(".jar") || fileName.endsWith(".jsp") || fileName.endsWith(".js")) {
            return true;
        } else {
            return false;
        }
    }

    // set before detailMapper: the mapper's table check, run as it is created, reads it
    private static JdbcTemplate jdbcTemplate=SpringContextUtil.getBean(JdbcTemplate.class);
    /**
     * Shared by every scan method below and built once, when the class is first loaded.
     */
    private static FileMonitorDetailMapper detailMapper = new FileMonitorDetailMapper();



    /**
     * @param serverId
     * @param deleteIdSet   删除id对应的集合
     * @description：定时的常规扫描md5记录
     */
    public static void normalScannedGatWayFileMd5(String path, String serverId, String serverName,Set<String> deleteIdSet) throws IOException {
        ToolUpgradeLogger.info("特殊服务gateway相关服务只检测jar包变动，没有class等文件");
        // Only entries directly inside path are examined, and subdirectories are skipped; a
        // missing path or a plain file leaves the database untouched.
        File gateWayDir = new File(path);
        if (gateWayDir.exists() && gateWayDir.isDirectory()) {
            File[] listFile = gateWayDir.listFiles();
            if (null != listFile && listFile.length > 0) {
                for (File file : listFile) {
                    // This .jar test is case-sensitive and separate from checkFileType, so gateway
                    // scans ignore .class, .xml and the other monitored types.
                    if (null!=file && file.isFile() && file.getName().endsWith(".jar")){
                        String md5Str = geneMd5(file);
                        // The lookup key is server ID plus absolute path, so the same jar path
                        // under two servers keeps two separate rows.
                        FileMonitorDetail historyDetail = detailMapper.queryDetailByFilePathAndServerId(serverId,file.getAbsolutePath());
                        // A stored row with an empty digest counts as no history, so the file goes
                        // to the insert branch as if it were new.
                        if (null != historyDetail && historyDetail.getMd5().length()>0){
                            // Removing each matched ID means that when the scan finishes,
                            // deleteIdSet holds only IDs of stored rows that no scanned file
                            // matched; an ID that is already absent is only logged.
                            if (deleteIdSet.contains(historyDetail.getId())){
                                deleteIdSet.remove(historyDetail.getId());
                            }else{
                                ToolUpgradeLogger.info("比较严重问题，查询的总ID对应集合里没有该文件的:"+file.getAbsolutePath()+"///ID:"+historyDetail.getId());
                            }
                            String hisMd5 = historyDetail.getMd5();
                            // The comparison is exact string equality between the freshly computed
                            // lowercase hex digest and the stored value.
                            if (!md5Str.equals(hisMd5)){
                                detailMapper.updateRecordNotFoundById(historyDetail.getId());
                            }else{
                                detailMapper.updateRecordNoChangeById(historyDetail.getId());
                            }
                        }else{
                            // 没有比对到，入库
                            FileMonitorDetail detail = new FileMonitorDetail();
                            detail.setMd5(md5Str);
                            detail.setServerName(serverName);
                            detail.setServerId(serverId);
                            detail.setCheckData(TimeUtil.getCurrentTimeString());
                            // Files first seen during a normal scan are written with status "3"
                            // and both flags "1", unlike the "0" values the first-scan methods
                            // write.
                            detail.setStatus("3");
                            detail.setCompareFlag("1");
                            detail.setBakField1("1");
                            detail.setFileName(file.getName());
                            detail.setFilePath(file.getAbsolutePath());
                            detailMapper.insertData(detail);
                        }
                    }
                }
            }
        }
    }


    /**
     * @param path
     * @param serverId
     * @description：首次扫描gateway，只记录目录下的jar包
     */
    public static void firstScannedGatWayFileMd5(String path, String serverId, String serverName) throws IOException {
        ToolUpgradeLogger.info("特殊服务gateway相关服务只检测jar包变动，没有class等文件");
        File gateWayDir = new File(path);
        if (gateWayDir.exists() && gateWayDir.isDirectory()) {
            File[] listFile = gateWayDir.listFiles();
            if (null != listFile && listFile.length > 0) {
                for (File file : listFile) {
                    // Same jar filter as the normal gateway scan, but no existing rows are read,
                    // so each call inserts a fresh row for every jar it finds.
                    if (null!=file && file.isFile() && file.getName().endsWith(".jar")){
                        String md5Str = geneMd5(file);
                        FileMonitorDetail detail = new FileMonitorDetail();
                        detail.setMd5(md5Str);
                        detail.setServerName(serverName);
                        detail.setServerId(serverId);
                        detail.setCheckData(TimeUtil.getCurrentTimeString());
                        detail.setStatus("0");
                        detail.setCompareFlag("0");
                        detail.setBakField1("0");
                        detail.setFileName(file.getName());
                        detail.setFilePath(file.getAbsolutePath());
                        detailMapper.insertData(detail);
                    }
                }
            }
        }
    }


    /**
     * @param serverId
     * @description：定时的常规扫描md5记录
     */
    public static void normalScannedMd5(String path, String serverId, String serverName,Set<String> deleteIdSet) throws Exception {
        File dirNameFile = new File(path);
        // A path naming a single file is checked on its own; any other path is treated as a
        // directory and walked.
        if (dirNameFile.isFile()) {
            if (checkFileType(dirNameFile.getName())) {
                String md5Str = geneMd5(dirNameFile);
                FileMonitorDetail detail = new FileMonitorDetail();
                FileMonitorDetail historyDetail = detailMapper.queryDetailByFilePathAndServerId(serverId,dirNameFile.getAbsolutePath());
                if (null != historyDetail && historyDetail.getMd5().length()>0){
                    if (deleteIdSet.contains(historyDetail.getId())){
                        deleteIdSet.remove(historyDetail.getId());
                    }else{
                        ToolUpgradeLogger.info("比较严重问题，查询的总ID对应集合里没有该文件的:"+dirNameFile.getAbsolutePath()+"///ID:"+historyDetail.getId());
                    }
                    String hisMd5 = historyDetail.getMd5();
                    if (!md5Str.equals(hisMd5)){
                        detailMapper.updateRecordNotFoundById(historyDetail.getId());
                    }else{
                        detailMapper.updateRecordNoChangeById(historyDetail.getId());
                    }
                }else{
                    // 没有比对到，入库
                    detail.setMd5(md5Str);
                    detail.setServerName(serverName);
                    detail.setServerId(serverId);
                    detail.setCheckData(TimeUtil.getCurrentTimeString());
                    detail.setFileName(dirNameFile.getName());
                    detail.setFilePath(dirNameFile.getAbsolutePath());
                    detail.setStatus("3");
                    detail.setCompareFlag("1");
                    detail.setBakField1("1");
                    detailMapper.insertData(detail);
                }
            }
        } else {
            // listFiles returns null for a path that does not exist or cannot be listed, so such a
            // path adds and updates nothing.
            File[] files = dirNameFile.listFiles();
            if (null != files && files.length > 0) {
                for (File file : files) {
                    if (file.isFile()) {
                        if (checkFileType(file.getName())) {
                            String md5Str = geneMd5(file);
                            // detail is filled and inserted only when no usable history row exists
                            // for this file.
                            FileMonitorDetail detail = new FileMonitorDetail();
                            FileMonitorDetail historyDetail = detailMapper.queryDetailByFilePathAndServerId(serverId,file.getAbsolutePath());
                            if (null != historyDetail && historyDetail.getMd5().length()>0){
                                if (deleteIdSet.contains(historyDetail.getId())){
                                    deleteIdSet.remove(historyDetail.getId());
                                }else{
                                    ToolUpgradeLogger.info("比较严重问题，查询的总ID对应集合里没有该文件的:"+file.getAbsolutePath()+"///ID:"+historyDetail.getId());
                                }
                                String hisMd5 = historyDetail.getMd5();
                                if (!md5Str.equals(hisMd5)){
                                    detailMapper.updateRecordNotFoundById(historyDetail.getId());
                                }else{
                                    detailMapper.updateRecordNoChangeById(historyDetail.getId());
                                }
                            }else{
                                // 没有比对到，入库
                                detail.setMd5(md5Str);
                                detail.setServerName(serverName);
                                detail.setServerId(serverId);
                                detail.setCheckData(TimeUtil.getCurrentTimeString());
                                detail.setFileName(file.getName());
                                detail.setFilePath(file.getAbsolutePath());
                                detail.setStatus("3");
                                detail.setCompareFlag("1");
                                detail.setBakField1("1");
                                detailMapper.insertData(detail);
                            }
                        }
                    } else {
                        // Subdirectories are scanned depth-first with the same server and the same
                        // deleteIdSet, so IDs matched anywhere below path are removed from one
                        // shared set.
                        normalScannedMd5(file.getAbsolutePath(), serverId,serverName,deleteIdSet);
                    }
                }
            }
        }

    }


    /**
     * @param path
     * @param serverId
     * @description：首次扫描，记录文件md5
     */
    public static void firstScannedMd5(String path, String serverId, String serverName) throws IOException {
        File dirNameFile = new File(path);
        // Walks paths the same way as normalScannedMd5, but inserts every matching file with
        // status and flags "0" and never reads existing rows.
        if (dirNameFile.isFile()) {
            if (checkFileType(dirNameFile.getName())) {
                String md5Str = geneMd5(dirNameFile);
                FileMonitorDetail detail = new FileMonitorDetail();
                detail.setMd5(md5Str);
                detail.setServerName(serverName);
                detail.setServerId(serverId);
                detail.setCheckData(TimeUtil.getCurrentTimeString());
                detail.setFileName(dirNameFile.getName());
                detail.setFilePath(dirNameFile.getAbsolutePath());
                detail.setStatus("0");
                detail.setCompareFlag("0");
                detail.setBakField1("0");
                detailMapper.insertData(detail);
            }
        } else {
            File[] files = dirNameFile.listFiles();
            if (null != files && files.length > 0) {
                for (File file : files) {
                    if (file.isFile()) {
                        if (checkFileType(file.getName())) {
                            String md5Str = geneMd5(file);
                            FileMonitorDetail detail = new FileMonitorDetail();
                            detail.setMd5(md5Str);
                            detail.setServerName(serverName);
                            detail.setServerId(serverId);
                            detail.setCheckData(TimeUtil.getCurrentTimeString());
                            detail.setFileName(file.getName());
                            detail.setFilePath(file.getAbsolutePath());
                            detail.setStatus("0");
                            detail.setCompareFlag("0");
                            detail.setBakField1("0");
                            detailMapper.insertData(detail);
                        }
                    } else {
                        // Recursion passes the same server ID and name down, so every file in the
                        // tree is recorded under one server.
                        firstScannedMd5(file.getAbsolutePath(), serverId,serverName);
                    }
                }
            }
        }

    }


    public static String geneMd5(File file) throws IOException {
        // try-with-resources closes the stream even when reading fails. md5Hex reads the whole
        // file and returns 32 lowercase hex characters, the form that the normal scans compare
        // against stored digests.
        try (FileInputStream inputStream = new FileInputStream(file)) {
            return DigestUtils.md5Hex(inputStream);
        }
    }




    public static boolean checkTableExists(String tableName){
        // schema() limits the match to the connection's current database. UPPER on both sides
        // makes the name test case-insensitive, so "abc" and "ABC" find the same table.
        String checkSql = "select 1 from information_schema.Tables where UPPER(Table_Name)=UPPER(?) and table_schema = schema() ";
        String upperTableName = tableName.toUpperCase();
        try{
            List<Map<String, Object>> mapList = jdbcTemplate.queryForList(checkSql, upperTableName);
            // Any returned row means the table exists in the current schema.
            if (mapList.size()>0){
                return true;
            }else{
               return false;
            }
        }catch (Exception e){
            // Any query failure is printed and then reported as false, so a failed check cannot be
            // told apart from a missing table.
            e.printStackTrace();
        }
        return false;
    }


}
