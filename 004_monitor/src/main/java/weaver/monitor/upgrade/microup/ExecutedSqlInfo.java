/*
 * Holds the executed-script history for one database and answers whether a script name appears in
 * it. Records are grouped by type, file records from scanned directories or file lists and SQL
 * records from logged names, and each record carries its own name set, database name and IP. The
 * add methods append a record to the list for its type, and judgeExecuted reduces the queried path
 * to its file name and returns the first record, optionally limited to one type, that holds the
 * name with the same IP.
 */
package weaver.monitor.upgrade.microup;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import weaver.monitor.rule.common.upgrade.util.UpFileUtil;
import weaver.monitor.util.Util;

public class ExecutedSqlInfo {
    /**
     * A type's list exists only after a record of that type was added.
     */
    private Map<RecordTypeEnum, List<ExecutedRecord>> executedRecords = new HashMap<>();

    /**
     * Scans the directory through the record constructor and keeps its path, which judgeExecuted
     * shows as the location; records from the other add methods have no path.
     */
    public void addInitSqlFileRecord(String sqlFileDirPath,String dbname, String dbIp, String filterPath, String message) {
        List<ExecutedRecord> list = executedRecords.get(RecordTypeEnum.FILE_RECORD);
        if(Util.isEmpty(list)){
            list = new ArrayList<>();
        }
        list.add(new ExecutedRecord(sqlFileDirPath, dbname, dbIp, filterPath, message));
        executedRecords.put(RecordTypeEnum.FILE_RECORD,list);
    }
    /**
     * The caller's collection is copied into a new set, so later changes to it, as with the shared
     * sets in ExecuteSqlUtil, are not seen.
     */
    public void addFileRecord(Collection sqlfilenames,String dbname, String dbIp, String message) {
        List<ExecutedRecord> list = executedRecords.get(RecordTypeEnum.FILE_RECORD);
        if(Util.isEmpty(list)){
            list = new ArrayList<>();
        }
        list.add(new ExecutedRecord(sqlfilenames, dbname,dbIp, message, RecordTypeEnum.FILE_RECORD));
        executedRecords.put(RecordTypeEnum.FILE_RECORD,list);
    }

    /**
     * Same copying as addFileRecord, stored under SQL_RECORD.
     */
    public void addSqlRecord(Collection sqlfilenames,String dbname, String dbIp, String message) {
        List<ExecutedRecord> list = executedRecords.get(RecordTypeEnum.SQL_RECORD);
        if(Util.isEmpty(list)){
            list = new ArrayList<>();
        }
        list.add(new ExecutedRecord(sqlfilenames, dbname, dbIp, message, RecordTypeEnum.SQL_RECORD));
        executedRecords.put(RecordTypeEnum.SQL_RECORD,list);
    }

    /**
     * 判断执行脚本是否已经执行
     * @param filename
     */
    public JSONObject judgeExecuted(String filename,String dbIp) {
        // Searches both record types.
        return judgeExecuted(filename, dbIp, null);
    }
    /**
     * 判断执行脚本是否已经执行
     *
     * @param filename       脚本文件名称
     * @param dbIp           数据库IP
     * @param recordTypeEnum 记录类型
     */
    public JSONObject judgeExecuted(String filename, String dbIp, RecordTypeEnum recordTypeEnum) {
        // Only the base name is compared, e.g. "sql/mysql/a.sql" becomes "a.sql".
        filename = UpFileUtil.formatLinuxPath(filename);
        // A null IP compares as an empty string, the same normalisation each record applies to its
        // own IP.
        dbIp = Util.null2String(dbIp);
        if (filename.contains("/")) {
            filename = new File(filename).getName();
        }
        JSONObject res = UpHelper.successed("检查成功");
        // Types are visited in HashMap order, so when a name is in both types, which record is
        // reported is not fixed.
        for (RecordTypeEnum rtEnum : executedRecords.keySet()) {
            if (null != recordTypeEnum && rtEnum != recordTypeEnum) {
                continue;
            }
            for (ExecutedRecord record : executedRecords.get(rtEnum)) {
                // A match needs the name and an exactly equal IP; there is no fallback to 0.0.0.0.
                if (record.getSqlFileNames().contains(filename) && dbIp.equals(record.getDbIp())) {
                    String message = "";
                    String path = UpFileUtil.formatLinuxPath(record.getSqlFileDirPath());
                    if (!Util.isBlank(record.getSqlFileDirPath())){
                        // Shows the path from ecology/ on, e.g. /opt/run/ecology/p/data →
                        // ecology/p/data; without /ecology/ indexOf gives -1, and adding 1 keeps
                        // the whole path.
                        message = "记录位置："+ path.substring(path.indexOf("/ecology/")+1) +" ";
                    }
                    if (!Util.isBlank(record.getDbname())){
                        message += "库名："+ record.getDbname();
                    }
                    res.put("message", "脚本在[" + record.getMessage() + "]中有执行记录["+ (message)+"]");
                    res.put("checkResult", true);
                    // 1 for FILE_RECORD, 2 for SQL_RECORD.
                    res.put("recordType",record.recordType.getCode());
                    return res;
                }
            }
        }
        res.put("message", "历史未执行过该脚本文件");
        res.put("checkResult", false);
        return res;
    }

    /**
     * One source of executed names, with the database, IP and type used for matching and for the
     * result message.
     */
    public static class ExecutedRecord {
        /**
         * 脚本文件名集合
         */
        private Set<String> sqlFileNames = new HashSet<>();
        private String message; // 记录说明
        private String dbname; // 数据库名
        private String dbIp; //数据库IP地址--可以用来区分执行记录来源
        /**
         * 文件路径
         */
        private String sqlFileDirPath;
        private RecordTypeEnum recordType;

        /**
         * Directory-scan form: names come from scanning sqlFileDirPath with filterPath, and the
         * type is always FILE_RECORD.
         */
        public ExecutedRecord(String sqlFileDirPath, String dbname, String dbIp, String filterPath, String message) {
            this.sqlFileDirPath = sqlFileDirPath;
            this.dbname = dbname;
            this.dbIp = Util.null2String(dbIp);
            this.message = message;
            this.recordType = RecordTypeEnum.FILE_RECORD;
            List files = UpFileUtil.getAllFilePath(sqlFileDirPath,
                filterPath, true, true);
            sqlFileNames = new HashSet<>(files);
        }

        /**
         * Collection form: names are copied into a new set and no directory path is set.
         */
        public ExecutedRecord(Collection sqlfilenames, String dbname, String dbIp, String message, RecordTypeEnum recordType) {
            this.dbname = dbname;
            this.dbIp = Util.null2String(dbIp);
            this.message = message;
            this.recordType = recordType;
            this.sqlFileNames = new HashSet<>(sqlfilenames);
        }

        public String getSqlFileDirPath() {
            return sqlFileDirPath;
        }

        public void setSqlFileDirPath(String sqlFileDirPath) {
            this.sqlFileDirPath = sqlFileDirPath;
        }

        public Set<String> getSqlFileNames() {
            return sqlFileNames;
        }

        public void setSqlFileNames(Set<String> sqlFileNames) {
            this.sqlFileNames = sqlFileNames;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public RecordTypeEnum getRecordType() {
            return recordType;
        }

        public void setRecordType(RecordTypeEnum recordType) {
            this.recordType = recordType;
        }

        public String getDbname() {
            return dbname;
        }

        public void setDbname(String dbname) {
            this.dbname = dbname;
        }

        public String getDbIp() {
            return dbIp;
        }

        public void setDbIp(String dbIp) {
            this.dbIp = dbIp;
        }
    }

    /**
     * 记录文件类型
     */
    public enum RecordTypeEnum {
        FILE_RECORD("filerecord", 1),
        SQL_RECORD("sqlrecord", 2);
        private String key;
        private int code;

        RecordTypeEnum(String key, int code) {
            this.code = code;
            this.key = key;
        }

        public int getCode() {
            return code;
        }

        public String getKey() {
            return key;
        }

        /**
         * Returns null for any code other than 1 or 2.
         */
        public static RecordTypeEnum parse(int code) {
            for (RecordTypeEnum enumInstance : RecordTypeEnum.values()) {
                if (enumInstance.getCode() == code) {
                    return enumInstance;
                }
            }
            return null;
        }
    }
}
